/*
 * Runs the whole app once from the launcher and keeps what it shows. It loads the station file,
 * allows the first permission request, then follows each started activity and takes a screenshot
 * of every screen until MainActivity appears or nothing more starts. On MainActivity it waits for
 * playback to settle and prints the player state. The app log is written to disk even when a step
 * throws.
 */
package com.zenmetor.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zenmetor.stubs.BBridgeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start: runs the app under Robolectric as the launcher does, against the BBridge stand-in with
 * the station data file named by -Dstation (default stubs/data/station.json). It follows each
 * activity that the app starts until MainActivity plays, and writes a screenshot of each screen and
 * the app's log to target/run. Not a test: `mvn -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LaunchApp {

    /**
     * Screenshots and app.log are written to this directory.
     */
    private final File out = new File("target/run");
    /**
     * This counter numbers the screenshots in the order the screens were shown.
     */
    private int screens = 0;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        // The -Dstation system property picks the data file, with AppHost.STATION as the fallback.
        AppHost host = new AppHost(BBridgeServer.load(new File(System.getProperty("station", AppHost.STATION.getPath()))));
        try {
            Activity activity = host.launch();
            // The permission answer is given only when LoadingActivity actually asked.
            if (shadowOf(activity).getLastRequestedPermission() != null) {
                host.answerPermissions(activity, true);
            }
            screenshot(host, activity);
            // The loop ends on MainActivity, or when follow() returns null after nothing starts
            // within about 10 s; null skips the block below.
            while (!(activity instanceof MainActivity) && (activity = host.follow()) != null) {
                screenshot(host, activity);
            }
            if (activity != null) {
                final View state = activity.findViewById(R.id.txtPlayerState);
                final View song = activity.findViewById(R.id.smSongTitle);
                // This waits until the player is playing, a song title is shown and the state
                // reads PLAYING, for 10 s at most. The result is not checked, so the screenshot
                // and printout show whatever state was reached.
                host.runUntil(() -> host.player.IsPlayerPlaying()
                        && ((android.widget.TextView) song).getText().length() > 0
                        && "PLAYING".contentEquals(((android.widget.TextView) state).getText()));
                screenshot(host, activity);
                System.out.println("LaunchApp: playing=" + host.player.IsPlayerPlaying() + ", state="
                        + ((android.widget.TextView) state).getText() + ", song=" + MainActivity.currentSongTitle
                        + " / " + MainActivity.currentArtistName);
            }
        } finally {
            // This runs in finally, so the log is also kept for a run that failed partway.
            try (PrintWriter log = new PrintWriter(new File(out, "app.log"), "UTF-8")) {
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    log.println(item.type + " " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " (" + item.throwable + ")"));
                }
            }
            host.stop();
        }
    }

    /** Lets the screen's images arrive, then draws it into target/run/NN-Screen.png. */
    private void screenshot(AppHost host, Activity activity) throws Exception {
        // The wait uses wall-clock time: runUntil keeps idling the looper for 1.5 s so images can
        // load, well under its 10 s limit.
        long until = System.currentTimeMillis() + 1500;
        host.runUntil(() -> System.currentTimeMillis() > until);
        View root = activity.getWindow().getDecorView();
        // The size comes from the w360dp-h640dp qualifiers, and NATIVE graphics mode lets draw()
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the first screen is saved as 01-LoadingActivity.png.
        File file = new File(out, String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("LaunchApp: screen " + file);
    }
}
