package com.zenmetor.jwplayer;

import android.content.Context;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.events.DisplayClickEvent;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.zenmetor.core.GatewayActivity;
import com.zenmetor.utils.Output;

/**
 * Handles taps on the playing station gateway: each tap sends a click report through
 * GatewayActivity, using the shared report record that GatewayActivity filled.
 */
public class JWEventHandler implements VideoPlayerEvents.OnDisplayClickListener {

    private static final String TAG = "SURFER: " + JWEventHandler.class.getSimpleName();

    public JWEventHandler(JWPlayerView playerView, Context context) {
        // The handler registers itself on the view here. Two handlers on one view would send two
        // click reports for each tap.
        playerView.addOnDisplayClickListener(this);
    }

    @Override
    public void onDisplayClick(DisplayClickEvent displayClickEvent) {
        Output.OutputToConsole(TAG, "onDisplayClick: sending gateway click report", 0, null);
        try {
            // The report record is static in GatewayActivity, so a new instance sends the current
            // values, the same way its own listeners reach ProcessGatewayEnd.
            new GatewayActivity().ReportingGatewayClick();
        } catch (Exception e) {
            // A failed report is only logged. The tap has no other effect, and playback goes on.
            Output.OutputToConsole(TAG, "onDisplayClick ERROR: " + e.getMessage(), 2, e);
        }
    }
}
