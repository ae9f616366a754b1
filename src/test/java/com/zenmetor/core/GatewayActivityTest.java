/*
 * Drives GatewayActivity from a real launch. Each run starts LoadingActivity, allows permissions
 * and follows into the gateway. Checks come through three channels: reports received by the
 * BBridge server, the window's keep-screen-on flag and GatewayActivity's log lines. Tests change
 * the station JSON or the adman.answer property to steer which gateway plays and how it ends, and
 * every path must end in a start of MainActivity.
 */
package com.zenmetor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.Map;

/**
 * The pre-roll gateway, from LoadingActivity with GatewayLookupEnabled true, against the BBridge
 * stand-in and the player and ad SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayActivityTest extends AppTest {


    /**
     * Without this setting LoadingActivity opens MainActivity directly, as LoadingActivityTest
     * shows.
     */
    @Before
    public void lookUpGateways() throws Exception {
        settings().put("GatewayLookupEnabled", true);
    }

    @After
    public void clearAdAnswer() {
        // adman.answer is a JVM-wide property, so it is removed to keep one test's ad answer from
        // reaching the next.
        System.clearProperty("adman.answer");
    }

    private Activity startGateway() throws Exception {
        LoadingActivity loading = host.launch();
        host.answerPermissions(loading, true);
        // The activity followed after the permissions are allowed is the gateway screen.
        return host.follow();
    }

    private boolean mainStarted() throws Exception {
        // next() returns null after about 10 s without a start, which fails the check below.
        Intent next = host.next();
        return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
    }

    private static long count(String text) {
        // The log builds up over the whole test, so callers compare counts before and after an
        // action instead of testing for presence.
        return ShadowLog.getLogsForTag("SURFER: GatewayActivity").stream().filter(l -> l.msg.equals(text)).count();
    }

    private boolean logged(String text) throws Exception {
        return host.runUntil(() -> count(text) > 0);
    }

    private void instreamatic(int siteId) throws Exception {
        // The test below expects the training id 77 to be used, not the site id given here.
        settings().put("instreamatic_enabled", true).put("instreamatic_siteid", siteId).put("instreamatic_training_siteid", 77);
    }

    @Test
    public void stationGatewayPlaysReportsAndOpensMain() throws Exception {
        Activity gateway = startGateway();
        // The first report is the impression, with click 0.
        assertTrue(host.runUntil(() -> host.server.reports().size() == 1));
        Map<String, String> impression = host.server.reports().get(0);
        assertEquals("501", impression.get("adid"));
        assertEquals("0", impression.get("vid"));
        assertEquals("2", impression.get("rtype"));
        assertEquals("0", impression.get("click"));
        assertEquals("WZMR", impression.get("call"));

        int keepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The flag is set on play, so this waits for playback to begin before tapping.
        assertTrue(host.runUntil(() -> (gateway.getWindow().getAttributes().flags & keepScreenOn) != 0));
        // A tap on the player view must produce a second report with click 1 for the same adid.
        gateway.findViewById(R.id.jwplayer).performClick();
        assertTrue(host.runUntil(() -> host.server.reports().size() == 2));
        assertEquals("1", host.server.reports().get(1).get("click"));
        assertEquals("501", host.server.reports().get(1).get("adid"));

        assertTrue(mainStarted());
        // Once MainActivity is started the flag is clear again, showing that playback ended
        // through pause, completion or error.
        assertEquals(0, gateway.getWindow().getAttributes().flags & keepScreenOn);
    }

    @Test
    public void gatewayThatCannotPlayOpensMain() throws Exception {
        // The same gateway object is edited three times, so the failures build up: the missing
        // file first, then the missing file plus flv, then both plus no ReplacementType.
        JSONObject gateway = station.getJSONArray("gateways").getJSONObject(0);
        gateway.put("AdFileUrlHTML5", "{server}/files/missing.mp3");
        startGateway();
        assertTrue(mainStarted());

        gateway.put("MediaType", "flv");
        startGateway();
        assertTrue(mainStarted());

        gateway.remove("ReplacementType");
        startGateway();
        assertTrue(mainStarted());
    }

    @Test
    public void noGatewayOrFailedLookupGoesStraightToMain() throws Exception {
        // With an empty gateway list nothing plays, so no report reaches the server.
        station.put("gateways", new JSONArray());
        startGateway();
        assertTrue(mainStarted());
        assertTrue(host.server.reports().isEmpty());

        // the lookup itself fails, and GetAppGateways hands on null
        LoadingActivity loading = host.launch();
        host.answerPermissions(loading, true);
        Intent gateway = host.next();
        // The gateway intent is taken without following it, and the server is stopped before the
        // activity is built, so its lookup fails.
        host.server.stop();
        Robolectric.buildActivity(GatewayActivity.class, gateway).setup();
        assertTrue(mainStarted());
    }

    @Test
    public void instreamaticPrerollPlaysAndRecordsTheCustomPlay() throws Exception {
        // No station gateways are left, so only the Instreamatic ad can play.
        station.put("gateways", new JSONArray());
        instreamatic(55);
        // more than 24 hours since the first launch: the custom preroll (action 1) is due
        try (FileOutputStream out = host.app.openFileOutput("custompreroll.json", Context.MODE_PRIVATE)) {
            out.write(("{\"CampaignComplete\": false, \"InitialAppLaunch\": \"2020-01-01 00:00:00\", \"CustomPrerollPlay1\": \"\","
                    + " \"CustomPrerollPlay2\": \"\", \"PermissionRequested\": \"\"}").getBytes());
        }
        startGateway();
        assertTrue(logged("using SiteID: 77"));
        assertTrue(logged("onAdmanEvent: COMPLETED"));
        assertTrue(mainStarted());
        java.io.FileInputStream in = host.app.openFileInput("custompreroll.json");
        byte[] data = new byte[in.available()];
        in.read(data);
        in.close();
        // The stored play time must be filled in, not left as the empty string written above.
        assertTrue(new JSONObject(new String(data, "UTF-8")).getString("CustomPrerollPlay1").startsWith("20"));
    }

    @Test
    public void instreamaticMissFallsBackToTheStationGateway() throws Exception {
        instreamatic(55);
        for (String answer : new String[] {"FAILED", "NONE", "SKIPPED"}) {
            System.setProperty("adman.answer", answer);
            // both sources are there, so the lottery picks one: start again until it picks Instreamatic
            long backups = count("trying station gateway as backup");
            // Each try reports one station gateway play, picked either by the lottery or as the
            // backup. Up to 20 tries run until the backup line count rises.
            for (int tries = 0; tries < 20 && count("trying station gateway as backup") == backups; tries++) {
                int reports = host.server.reports().size();
                startGateway();
                assertTrue(answer, host.runUntil(() -> host.server.reports().size() == reports + 1));
                assertTrue(mainStarted());
            }
            // The loop stops at the first backup, so exactly one backup is counted for each
            // answer.
            assertEquals(answer, backups + 1, count("trying station gateway as backup"));
        }

        // adman.answer is still SKIPPED from the last loop pass, and with no station gateway there
        // is no backup, so the app goes straight to MainActivity.
        station.put("gateways", new JSONArray());
        startGateway();
        assertTrue(logged("onAdmanEvent: SKIPPED"));
        assertTrue(mainStarted());
    }

    @Test
    public void withBothSourcesTheLotteryPicksOne() throws Exception {
        instreamatic(55);
        startGateway();
        // Exactly one pick line must appear; the branch that follows checks the matching outcome.
        assertTrue(host.runUntil(() -> count("STATION gateway was picked") + count("INSTREAMATIC gateway was picked") == 1));
        if (count("STATION gateway was picked") == 1) {
            assertTrue(host.runUntil(() -> host.server.reports().size() == 1));
        } else {
            assertTrue(logged("onAdmanEvent: COMPLETED"));
        }
        assertTrue(mainStarted());
    }
}
