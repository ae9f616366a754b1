/*
 * Checks LoadingActivity's start-up chain against the BBridge server. It covers the permission
 * request and rationale dialog, saving the settings and choosing the next screen, and the
 * not-available screen. Each failure is produced by changing the station JSON, the network state
 * or the custom preroll file before launching. The screens are checked through their heading,
 * message and code texts and the visibility of the retry and report buttons.
 */
package com.zenmetor.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenmetor.utils.SettingsFileHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Start-up checks, the not-available screen and the permission dialog, run from LoadingActivity
 * against the BBridge stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest extends AppTest {

    /**
     * With no campaign step due, only location is requested.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * This request is made when the custom preroll campaign reaches its microphone step, or after
     * the rationale dialog is accepted.
     */
    private static final String[] LOCATION_AND_MIC = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};


    /** Launches the app, allows the permissions it asks for and returns the next screen's intent. */
    private Intent launchAndAllow() throws Exception {
        // Allowing permissions lets the chain move past the permission step.
        LoadingActivity loading = host.launch();
        host.answerPermissions(loading, true);
        return host.next();
    }

    /**
     * Every id passed here must be a TextView, or the cast throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The heading is given as a string resource and compared as text; the message and code are
     * compared literally, and an empty code means no code is shown.
     */
    private void assertNotAvailable(Activity screen, int heading, String message, String code) {
        assertEquals(screen.getString(heading), text(screen, R.id.tvNotAvailableHeading));
        assertEquals(message, text(screen, R.id.tvNotAvailableMessage));
        assertEquals(code, text(screen, R.id.tvErrorCode));
    }

    @Test
    public void startsFromTheLauncherAndShowsProgress() {
        LoadingActivity activity = host.launch();
        // Before any permission answer the progress text still shows the permission step.
        assertEquals("Checking permissions...", text(activity, R.id.progress_bar_text));
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void startUpSavesTheSettingsAndOpensTheNextScreen() throws Exception {
        Intent next = launchAndAllow();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The saved stream URL has the server base URL in place of the {server} placeholder.
        assertEquals(host.server.baseUrl() + "/files/live.mp3", SettingsFileHandler.GetSettingsKey(host.app, "streamSrc"));
        // each read of a setting closes the file
        boolean[] closed = {false};
        // This wrapper marks when the stream opened for the settings file is closed.
        Context reader = new ContextWrapper(host.app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public void close() throws IOException {
                        closed[0] = true;
                        super.close();
                    }
                };
            }
        };
        assertEquals("WZMR", SettingsFileHandler.GetSettingsKey(reader, "call"));
        assertTrue(closed[0]);
        // The app logs the listener IP it looked up, and the local server gives the loopback
        // address.
        assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("SURFER: LoadingActivity").stream()
                .anyMatch(l -> l.msg.equals("ListenerIP: 127.0.0.1"))));

        // With the gateway lookup on, the same chain opens GatewayActivity instead.
        settings().put("GatewayLookupEnabled", true);
        assertEquals(GatewayActivity.class.getName(), launchAndAllow().getComponent().getClassName());
    }

    @Test
    public void noNetworkShowsRetryThatStartsAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, isNetworkAvailable returns false and LoadingActivity shows the
        // network error screen.
        shadowOf(cm).setActiveNetworkInfo(null);

        LoadingActivity loading = host.launch();
        host.answerPermissions(loading, true);
        Activity screen = host.follow();
        // The network error has no code, only a retry button.
        assertNotAvailable(screen, R.string.err_heading_network_error, screen.getString(R.string.err_msg_no_network_connections), "");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnNotAvailableRetry).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnNotAvailableReportIssue).getVisibility());

        // The network is restored before the retry, so the new LoadingActivity gets through to
        // MainActivity.
        shadowOf(cm).setActiveNetworkInfo(network);
        screen.findViewById(R.id.btnNotAvailableRetry).performClick();
        assertTrue(host.follow() instanceof LoadingActivity);
        assertEquals(MainActivity.class.getName(), host.next().getComponent().getClassName());
    }

    @Test
    public void failedSettingsDownloadOffersAnIssueReport() throws Exception {
        // An appid the server does not accept makes the settings download return 401 with its
        // message.
        station.put("appid", "another-app");
        Activity screen = launchAndFollow();
        assertNotAvailable(screen, R.string.err_heading_download_error, "Invalid appid or key", "401");
        assertEquals(View.GONE, screen.findViewById(R.id.btnNotAvailableRetry).getVisibility());

        screen.findViewById(R.id.btnNotAvailableReportIssue).performClick();
        // The report button starts a chooser, and the email intent sits in its EXTRA_INTENT.
        Intent email = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The recipient is the scheme-specific part of the mailto URI.
        assertEquals(screen.getString(R.string.report_issue_email), email.getData().getSchemeSpecificPart());
        assertEquals("From  Android app", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // With the server down, the error code shows the exception's class as its text.
        host.server.stop();
        screen = launchAndFollow();
        assertEquals(screen.getString(R.string.err_heading_download_error), text(screen, R.id.tvNotAvailableHeading));
        assertEquals("class java.net.ConnectException", text(screen, R.id.tvErrorCode));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnNotAvailableReportIssue).getVisibility());
    }

    private Activity launchAndFollow() throws Exception {
        // follow() pauses and stops the screen on top, as the system would, before starting the
        // next one.
        host.answerPermissions(host.launch(), true);
        return host.follow();
    }

    @Test
    public void eachFailedStatusCheckShowsItsScreen() throws Exception {
        // Each check is tried in turn, and the setting that failed is repaired before the next
        // one.
        settings().put("AppEnabled", false);
        Activity screen = launchAndFollow();
        assertNotAvailable(screen, R.string.err_heading_app_disabled, screen.getString(R.string.err_msg_app_disabled), "APPNA");

        settings().put("AppEnabled", true);
        station.put("geolocation", new JSONObject().put("AccessAllowed", false).put("Message", "Not in your area"));
        assertNotAvailable(launchAndFollow(), R.string.err_heading_stream_disabled, "Not in your area", "");

        station.put("geolocation", new JSONObject().put("AccessAllowed", true).put("Message", ""));
        // Each pair is an encoder status from the server and the code the screen shows for it;
        // only Idle has its own message.
        String[][] encoder = {{"Idle", "IDL"}, {"Warn", "WRN"}, {"Offline", "OL"}, {"InternalError", "INTERR"}, {"Error", "ERR"}};
        for (String[] status : encoder) {
            station.put("encoder", status[0]);
            screen = launchAndFollow();
            int message = status[0].equals("Idle") ? R.string.err_msg_encoder_idle : R.string.err_msg_encoder_other;
            assertNotAvailable(screen, R.string.err_heading_stream_not_available, screen.getString(message), status[1]);
        }
    }

    @Test
    public void microphoneRequestIsRecordedAndTheChainGoesOn() throws Exception {
        // both custom preroll plays are long past: the campaign's next step asks for the microphone
        try (FileOutputStream out = host.app.openFileOutput("custompreroll.json", Context.MODE_PRIVATE)) {
            // With both custom plays done and no permission asked yet, the campaign's next step is
            // the microphone request.
            out.write(("{\"CampaignComplete\": false, \"InitialAppLaunch\": \"2020-01-01 00:00:00\", \"CustomPrerollPlay1\":"
                    + " \"2020-01-02 00:00:00\", \"CustomPrerollPlay2\": \"2020-01-10 00:00:00\", \"PermissionRequested\": \"\"}").getBytes());
        }
        LoadingActivity loading = host.launch();
        assertArrayEquals(LOCATION_AND_MIC, shadowOf(loading).getLastRequestedPermission().requestedPermissions);
        // Even a denial completes the campaign and stamps PermissionRequested, and the chain still
        // goes on to MainActivity.
        host.answerPermissions(loading, false);

        // The file is read back straight after the answer, because the record is written by the
        // permission result itself.
        JSONObject record = new JSONObject(read("custompreroll.json"));
        assertTrue(record.getBoolean("CampaignComplete"));
        assertTrue(record.getString("PermissionRequested").startsWith("20"));
        assertEquals(MainActivity.class.getName(), host.next().getComponent().getClassName());
    }

    @Test
    public void rationaleDialogAllowAsksForBothAndDenyGoesOn() throws Exception {
        // With a rationale due, LoadingActivity shows its own dialog first instead of asking at
        // once.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);

        LoadingActivity loading = host.launch();
        // The wait result is not used; the assertion on the next line decides.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The lambda needs an effectively final reference to the activity.
        final LoadingActivity asked = loading;
        host.runUntil(() -> shadowOf(asked).getLastRequestedPermission() != null);
        assertArrayEquals(LOCATION_AND_MIC, shadowOf(loading).getLastRequestedPermission().requestedPermissions);

        // The first dialog is kept so that the second launch's dialog can be told apart from it.
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        host.launch();
        host.runUntil(() -> ShadowDialog.getLatestDialog() != first);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), host.next().getComponent().getClassName());
    }

    private String read(String file) throws Exception {
        java.io.FileInputStream in = host.app.openFileInput(file);
        // For a local file, available() gives the remaining length, so the buffer holds the whole
        // file.
        byte[] data = new byte[in.available()];
        in.read(data);
        in.close();
        return new String(data, "UTF-8");
    }
}
