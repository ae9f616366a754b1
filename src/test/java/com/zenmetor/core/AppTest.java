package com.zenmetor.core;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that run the app against the BBridge stand-in with the shipped station data,
 * which a test may change while the stand-in answers from it.
 */
public abstract class AppTest {

    protected JSONObject station;
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        // Each test gets fresh station data, so changes a test makes never reach the next one.
        station = AppHost.station();
        host = new AppHost(station);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    protected JSONObject settings() throws Exception {
        return station.getJSONObject("settings");
    }
}
