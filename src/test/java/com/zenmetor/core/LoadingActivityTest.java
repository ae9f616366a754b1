package com.zenmetor.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Test
    public void startsFromTheLauncherAndShowsProgress() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.zenmetor.core");
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
        assertEquals("Checking permissions...",
                ((TextView) activity.findViewById(R.id.progress_bar_text)).getText().toString());
    }
}
