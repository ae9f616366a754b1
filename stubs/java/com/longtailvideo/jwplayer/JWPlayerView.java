// Stand-in for the video player SDK's player view: shows the item title and simulates playback.
package com.longtailvideo.jwplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.events.*;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents.*;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class JWPlayerView extends FrameLayout {
    /**
     * Every item plays for this fixed time in this stub, whatever the media, unlike the SDK's
     * player, which plays the file for its real length; onPause and onResume carry the rest over
     * in remaining.
     */
    private static final long PLAY_MS = 3000;
    private static final int TIMEOUT_MS = 5000;

    private final List<OnFullscreenListener> fullscreenListeners = new ArrayList<>();
    private final List<OnPlaylistListener> playlistListeners = new ArrayList<>();
    private final List<OnPlaylistCompleteListener> playlistCompleteListeners = new ArrayList<>();
    private final List<OnSetupErrorListener> setupErrorListeners = new ArrayList<>();
    private final List<OnErrorListener> errorListeners = new ArrayList<>();
    private final List<OnPlayListener> playListeners = new ArrayList<>();
    private final List<OnPauseListener> pauseListeners = new ArrayList<>();
    private final List<OnCompleteListener> completeListeners = new ArrayList<>();
    private final List<OnDisplayClickListener> displayClickListeners = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView titleView;
    private boolean fullscreen, playing, paused, held;
    private long remaining, startedAt;
    // Bumped by setup and onDestroy so a stale URL check is ignored.
    private int generation;

    private final Runnable completion = () -> {
        playing = false;
        for (OnCompleteListener l : completeListeners) l.onComplete(new CompleteEvent());
        for (OnPlaylistCompleteListener l : playlistCompleteListeners) l.onPlaylistComplete(new PlaylistCompleteEvent());
    };

    public JWPlayerView(Context context) {
        this(context, null);
    }

    public JWPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(v -> {
            if (playing) for (OnDisplayClickListener l : displayClickListeners) l.onDisplayClick(new DisplayClickEvent());
        });
    }

    public void addOnFullscreenListener(OnFullscreenListener l) { fullscreenListeners.add(l); }
    public void addOnPlaylistListener(OnPlaylistListener l) { playlistListeners.add(l); }
    public void addOnPlaylistCompleteListener(OnPlaylistCompleteListener l) { playlistCompleteListeners.add(l); }
    public void addOnSetupErrorListener(OnSetupErrorListener l) { setupErrorListeners.add(l); }
    public void addOnErrorListener(OnErrorListener l) { errorListeners.add(l); }
    public void addOnPlayListener(OnPlayListener l) { playListeners.add(l); }
    public void addOnPauseListener(OnPauseListener l) { pauseListeners.add(l); }
    public void addOnCompleteListener(OnCompleteListener l) { completeListeners.add(l); }
    public void addOnDisplayClickListener(OnDisplayClickListener l) { displayClickListeners.add(l); }

    public void setup(PlayerConfig config) {
        cancel();
        List<PlaylistItem> list = config.getPlaylist();
        PlaylistItem item = list == null || list.isEmpty() ? null : list.get(0);
        titleView.setText(item == null ? "" : item.getTitle());
        if (item == null || TextUtils.isEmpty(item.getFile())) {
            for (OnSetupErrorListener l : setupErrorListeners) l.onSetupError(new SetupErrorEvent("No playable item"));
            return;
        }
        for (OnPlaylistListener l : playlistListeners) l.onPlaylist(new PlaylistEvent());
        // With autostart off nothing ever plays, as this stub has no public play method, unlike
        // the SDK's view.
        if (config.getAutostart()) check(item.getFile());
    }

    // Plays only if the file URL answers HTTP 200; the request runs off the main thread.
    private void check(final String file) {
        // Unlike the SDK's player, which loads and decodes the media, this stub only sends a
        // request for the URL and counts any HTTP 200 as playable; any other code or exception
        // goes to OnErrorListener instead.
        final int gen = generation;
        new Thread(() -> {
            String error = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(file).openConnection();
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                try {
                    int code = c.getResponseCode();
                    if (code != 200) error = "HTTP " + code;
                } finally {
                    c.disconnect();
                }
            } catch (Exception e) {
                error = String.valueOf(e);
            }
            final String err = error;
            handler.post(() -> {
                if (gen != generation) return;
                if (err != null) {
                    for (OnErrorListener l : errorListeners) l.onError(new ErrorEvent(err));
                    return;
                }
                remaining = PLAY_MS;
                paused = true;
                if (!held) play();
            });
        }).start();
    }

    private void play() {
        paused = false;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(completion, remaining);
        for (OnPlayListener l : playListeners) l.onPlay(new PlayEvent());
    }

    private void cancel() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        playing = paused = false;
    }

    public void onResume() {
        held = false;
        if (paused) play();
    }

    public void onPause() {
        held = true;
        if (!playing) return;
        handler.removeCallbacks(completion);
        remaining = Math.max(0, remaining - (SystemClock.uptimeMillis() - startedAt));
        playing = false;
        paused = true;
        for (OnPauseListener l : pauseListeners) l.onPause(new PauseEvent());
    }

    public void onDestroy() {
        cancel();
    }

    /**
     * Only stores the flag and tells listeners; allowRotation is ignored and the layout is left
     * unchanged, unlike the SDK's player, which switches its display to full screen.
     */
    public void setFullscreen(boolean fullscreen, boolean allowRotation) {
        this.fullscreen = fullscreen;
        for (OnFullscreenListener l : fullscreenListeners) l.onFullscreen(new FullscreenEvent(fullscreen));
    }

    public boolean getFullscreen() {
        return fullscreen;
    }
}
