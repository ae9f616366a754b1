package com.zenmetor.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.zenmetor.stubs.BBridgeServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric: brings up the BBridge stand-in and points the app's
 * SOAP calls at it, registers the stream with Robolectric's media player, sets up Picasso's
 * provider and the player service binding, and follows the activities that the app starts.
 */
public class AppHost {

    public static final File STATION = new File("stubs/data/station.json");

    public final Application app = RuntimeEnvironment.getApplication();
    public final BBridgeServer server;
    public final SNPlayer player;
    /** The activity on top, as the app's last start left it. */
    public ActivityController<? extends Activity> current;

    public AppHost(JSONObject station) throws Exception {
        server = BBridgeServer.start(station);
        // The app's SOAP calls go to the URL in this property. stop() clears it so it does not
        // carry over into the next test.
        System.setProperty("soap.server", server.baseUrl());
        Robolectric.setupContentProvider(PicassoProvider.class);

        String stream = station.getJSONObject("settings").optString("streamSrc").replace("{server}", server.baseUrl());
        // Robolectric's media player fails on sources it has no info for. This one lasts 3,600,000
        // ms, one hour, and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));

        player = Robolectric.setupService(SNPlayer.class);
        // Any bind to SNPlayer gets this instance's binder, so the activities and the host share
        // one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SNPlayer.class), player.onBind(new Intent(app, SNPlayer.class)));
    }

    public static JSONObject station() throws Exception {
        return BBridgeServer.load(STATION);
    }

    public void stop() {
        server.stop();
        System.clearProperty("soap.server");
    }

    /**
     * Runs the main looper, its clock keeping pace with the real one while the app's background
     * tasks and downloads go on, until the condition holds (10 s at most).
     */
    public boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms looper time give 10 s on the looper clock. The 20 ms real sleep in
        // each round lets background threads and downloads progress alongside.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Starts the app as the launcher does. */
    public LoadingActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, LoadingActivity.class));
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class, launcher).setup();
        current = loading;
        return loading.get();
    }

    /** Answers the activity's last permission request, if it made one, as a user does: granted (Allow) or denied. */
    public void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        // This gives one result per requested permission, all the same, because a user answers the
        // whole request at once.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            // Permissions are granted before the callback, so checks made inside
            // onRequestPermissionsResult already see them granted.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Waits for the next activity that the app starts (the system's permission dialog aside); null when none comes. */
    public Intent next() throws InterruptedException {
        while (runUntil(() -> shadowOf(app).peekNextStartedActivity() != null)) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Permission requests show up as started activities. They are dropped, and the loop
            // keeps waiting for the next real screen.
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Waits for the next activity that the app starts and starts it over the one on top, which is
     * paused and stopped as the system does; null when none comes.
     */
    public Activity follow() throws Exception {
        Intent intent = next();
        if (intent == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Order follows the system: the covered activity pauses, the new one comes up, and only
        // then does the covered one stop. This keeps MyApplication's started count above zero
        // throughout.
        ActivityController<? extends Activity> covered = current;
        covered.pause();
        current = Robolectric.buildActivity(cls, intent).setup();
        covered.stop();
        return current.get();
    }
}
