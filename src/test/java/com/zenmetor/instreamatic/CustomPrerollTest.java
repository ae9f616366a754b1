/*
 * Tests CustomPreroll's schedule, which keeps its state in the private file custompreroll.json and
 * returns an action code from the time since each recorded step. record and save read and write
 * that file directly, so tests can backdate timestamps with hoursAgo instead of waiting. The
 * expected codes are 0 while waiting, 1 once the wait after launch or after the first play has
 * passed, and 2 after the second play.
 */
package com.zenmetor.instreamatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The custom preroll campaign: the record in custompreroll.json and the action that the hours
 * since each step give.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomPrerollTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String hoursAgo(int hours) {
        // Uses the same format as the stored timestamps; the L suffix keeps the product in long,
        // where 200 hours is 720,000,000 ms.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - hours * 3600000L));
    }

    private JSONObject record() throws Exception {
        try (FileInputStream in = context.openFileInput("custompreroll.json")) {
            // available() is taken as the whole file length and read in one call.
            byte[] data = new byte[in.available()];
            in.read(data);
            return new JSONObject(new String(data, "UTF-8"));
        }
    }

    private void save(JSONObject record) throws Exception {
        try (FileOutputStream out = context.openFileOutput("custompreroll.json", Context.MODE_PRIVATE)) {
            out.write(record.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void firstLaunchWritesTheRecordAndWaitsADay() throws Exception {
        // The first call creates the record and returns 0; a second call right after still returns
        // 0.
        assertEquals(0, CustomPreroll.GetCustomPrerollAction(context));
        JSONObject record = record();
        assertFalse(record.getBoolean("CampaignComplete"));
        assertEquals("", record.getString("CustomPrerollPlay1"));
        assertEquals(0, CustomPreroll.GetCustomPrerollAction(context));

        // Twenty-five hours since launch is past the one-day wait, giving action 1.
        save(record.put("InitialAppLaunch", hoursAgo(25)));
        assertEquals(1, CustomPreroll.GetCustomPrerollAction(context));
    }

    @Test
    public void playsThenPermissionRequestFollowTheSchedule() throws Exception {
        // Launch is set well in the past with no plays recorded, so the schedule turns on the play
        // timestamps.
        save(new JSONObject().put("CampaignComplete", false).put("InitialAppLaunch", hoursAgo(200))
                .put("CustomPrerollPlay1", "").put("CustomPrerollPlay2", "").put("PermissionRequested", ""));

        // Recording a play stamps the first play with the current time, so the action is 0 until
        // the stamp is pushed back 97 hours.
        CustomPreroll.RecordCustomPrerollPlayback(context);
        assertEquals(0, CustomPreroll.GetCustomPrerollAction(context));
        save(record().put("CustomPrerollPlay1", hoursAgo(97)));
        assertEquals(1, CustomPreroll.GetCustomPrerollAction(context));

        CustomPreroll.RecordCustomPrerollPlayback(context);
        // The second play is stamped in the same date format, so its text starts with the year.
        assertTrue(record().getString("CustomPrerollPlay2").startsWith("20"));
        assertEquals(0, CustomPreroll.GetCustomPrerollAction(context));
        save(record().put("CustomPrerollPlay2", hoursAgo(97)));
        assertEquals(2, CustomPreroll.GetCustomPrerollAction(context));

        // Recording the permission request marks the campaign complete.
        CustomPreroll.RecordPermissionRequest(context);
        assertTrue(record().getBoolean("CampaignComplete"));
        // once the campaign is complete there is nothing more to do
        save(record().put("CustomPrerollPlay2", hoursAgo(200)));
        // Even with the second play long past, a complete campaign gives action 0.
        assertEquals(0, CustomPreroll.GetCustomPrerollAction(context));
    }
}
