/*
 * Tracks whether any of the app's activities is on screen by counting activity starts minus stops.
 * The application registers itself for lifecycle callbacks, and only the start and stop callbacks
 * change state. isAppInBackground is static, so any code can read it without a reference to the
 * application.
 */
package com.zenmetor.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps isAppInBackground true while none of the app's activities is shown.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public static boolean isAppInBackground = true;
    /**
     * Going from activity A to B, B starts before A stops, so the count goes 1, 2, 1 and the flag
     * stays false.
     */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Without this registration no callback below fires, and isAppInBackground keeps its
        // initial true.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        isAppInBackground = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        isAppInBackground = startedActivities == 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
