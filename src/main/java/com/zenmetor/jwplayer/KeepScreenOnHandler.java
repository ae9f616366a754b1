/*
 * Holds the screen on while the player plays. It listens to four player events on one view and
 * sets or clears the keep-screen-on flag of the window it was given. Play sets the flag; pause,
 * completion and error clear it, so whichever event comes last decides.
 */
package com.zenmetor.jwplayer;

import android.view.Window;
import android.view.WindowManager;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.events.CompleteEvent;
import com.longtailvideo.jwplayer.events.ErrorEvent;
import com.longtailvideo.jwplayer.events.PauseEvent;
import com.longtailvideo.jwplayer.events.PlayEvent;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.zenmetor.utils.Output;

/**
 * Keeps the screen on while the gateway plays, and lets it turn off again once playback stops
 * (pause, complete or error).
 */
public class KeepScreenOnHandler
        implements
            VideoPlayerEvents.OnPlayListener,
            VideoPlayerEvents.OnPauseListener,
            VideoPlayerEvents.OnCompleteListener,
            VideoPlayerEvents.OnErrorListener
{
    private static final String TAG = "SURFER: " + KeepScreenOnHandler.class.getSimpleName();

    /**
     * This is the window of the activity hosting the player, and the flag only acts while that
     * window is shown.
     */
    private final Window mWindow;

    /**
     * The four listeners are registered here, so no separate start call is needed after
     * construction.
     */
    public KeepScreenOnHandler(JWPlayerView playerView, Window window) {
        mWindow = window;
        playerView.addOnPlayListener(this);
        playerView.addOnPauseListener(this);
        playerView.addOnCompleteListener(this);
        playerView.addOnErrorListener(this);
    }

    /**
     * No wake lock is taken; only the window flag changes, and it is dropped with the window.
     */
    private void updateWakeLock(boolean enable) {
        Output.OutputToConsole(TAG, "keep screen on: " + enable, 0, null);
        if (enable) {
            // Adding a flag that is already set, or clearing one that is absent, leaves the window
            // as it was.
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPlay(PlayEvent playEvent) {
        updateWakeLock(true);
    }

    @Override
    public void onPause(PauseEvent pauseEvent) {
        updateWakeLock(false);
    }

    @Override
    public void onComplete(CompleteEvent completeEvent) {
        updateWakeLock(false);
    }

    @Override
    public void onError(ErrorEvent errorEvent) {
        // Logged at level 1, a warning.
        Output.OutputToConsole(TAG, "onError: " + errorEvent.getMessage(), 1, null);
        updateWakeLock(false);
    }
}
