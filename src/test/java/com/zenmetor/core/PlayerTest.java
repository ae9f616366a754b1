/*
 * Starts the app through to MainActivity with the SNPlayer service running and checks the player's
 * state label and control button, its reaction to MediaPlayer callbacks, audio focus changes, the
 * foreground notification while backgrounded, the now-playing views and the media browser root.
 * startMain runs before each test; state() reads the label and waitForState polls it through
 * host.runUntil, returning false if it never matches. Stream events are simulated by calling the
 * service's listener methods directly with the static SNPlayer.mediaPlayer. The button's tag holds
 * the drawable id the code last set, so icons are checked through it.
 */
package com.zenmetor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;

/**
 * The live stream, now playing and the media browser service: MainActivity with the SNPlayer
 * service, started from LoadingActivity against the BBridge stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTest {

    /**
     * Set afresh before each test by startMain.
     */
    private MainActivity main;

    @Before
    public void startMain() throws Exception {
        host.answerPermissions(host.launch(), true);
        main = (MainActivity) host.follow();
    }

    private String state() {
        return ((TextView) main.findViewById(R.id.txtPlayerState)).getText().toString();
    }

    private boolean waitForState(String state) throws Exception {
        return host.runUntil(() -> state.equals(state()));
    }

    private ImageButton button() {
        return (ImageButton) main.findViewById(R.id.imgPlayerControl);
    }

    /**
     * Log tags are the prefix "SURFER: " followed by the class name passed in.
     */
    private static long logs(String tag, String text) {
        return ShadowLog.getLogsForTag("SURFER: " + tag).stream().filter(l -> l.msg.equals(text)).count();
    }

    @Test
    public void streamPlaysAndTheButtonStopsAndStartsIt() throws Exception {
        assertTrue(waitForState("PLAYING"));
        assertTrue(host.player.IsPlayerPlaying());
        assertEquals(R.drawable.ic_player_stop_white, (int) button().getTag());
        // a playing stream that fills its buffer still plays
        host.player.onBufferingUpdate(SNPlayer.mediaPlayer, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PLAYING", state());

        TextView song = (TextView) main.findViewById(R.id.smSongTitle);
        assertTrue(host.runUntil(() -> "Long Way Home".contentEquals(song.getText())));
        button().performClick();
        assertTrue(waitForState("STOPPED"));
        // Stopping clears the small song title, shows the play icon and leaves the button enabled.
        assertEquals("", song.getText().toString());
        assertFalse(host.player.IsPlayerPlaying());
        assertEquals(R.drawable.ic_player_play_white, (int) button().getTag());
        assertTrue(button().isEnabled());

        // The loop only advances the clock until more than 2000 ms of elapsed realtime have passed
        // since the stop; its result isn't asserted.
        long clicked = android.os.SystemClock.elapsedRealtime();
        host.runUntil(() -> android.os.SystemClock.elapsedRealtime() - clicked > 2000);
        button().performClick();
        assertTrue(waitForState("PLAYING"));

        // BUFFERING_START shows the buffering label while keeping the stop icon and an enabled
        // button.
        host.player.onInfo(SNPlayer.mediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertTrue(waitForState("BUFFERING..."));
        assertTrue(button().isEnabled());
        assertEquals(R.drawable.ic_player_stop_white, (int) button().getTag());

        host.current.pause().stop().destroy();
        // Destroying the activity must leave no bound service connection.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void droppedStreamReconnectsAndOnlyRestartableErrorsRestart() throws Exception {
        assertTrue(waitForState("PLAYING"));
        // Completion of a live stream reconnects instead of stopping.
        host.player.onCompletion(SNPlayer.mediaPlayer);
        assertTrue(waitForState("PLAYING"));
        assertTrue(host.player.IsPlayerPlaying());

        // Each of these three error codes restarts the stream, checked one after another.
        int[] restartable = {MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT};
        for (int what : restartable) {
            host.player.onError(SNPlayer.mediaPlayer, what, 0);
            assertTrue(waitForState("PLAYING"));
        }

        // An IO error is not restarted: the state never returns to PLAYING and ends at STOPPED.
        host.player.onError(SNPlayer.mediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
        assertFalse(waitForState("PLAYING"));
        assertEquals("STOPPED", state());

        // Setting the player up again with the live stream URL brings it back to PLAYING.
        host.player.SetupPlayer(host.server.baseUrl() + "/files/live.mp3");
        assertTrue(waitForState("PLAYING"));
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network even a server-died error, which restarts above, is not restarted.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.player.onError(SNPlayer.mediaPlayer, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertFalse(waitForState("PLAYING"));
    }

    /** A media player whose stream can't be prepared, as when the stream is gone. */
    @Implements(MediaPlayer.class)
    public static class UnpreparableMediaPlayer extends ShadowMediaPlayer {
        /**
         * Replaces MediaPlayer.prepare for tests configured with this shadow, so every prepare
         * fails.
         */
        @Implementation
        @Override
        protected void prepare() {
            // prepare declares no checked exception, so raise is used to throw the IOException
            // unchanged, as a stream that can't be reached does.
            PlayerTest.<RuntimeException>raise(new IOException("stream not available"));
        }
    }

    /**
     * The cast to E is unchecked and erased, so the Throwable leaves a method that only declares
     * E, here RuntimeException.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void raise(Throwable e) throws E {
        throw (E) e;
    }

    @Test
    @Config(shadows = UnpreparableMediaPlayer.class)
    public void streamThatCannotBePreparedStartsAgainFromLoading() throws Exception {
        // When the stream can't be prepared the app starts LoadingActivity again and the label
        // reads RESTARTING.
        Intent next = host.next();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("RESTARTING", state());
    }

    @Test
    public void audioFocusLossStopsTransientLossMutesGainRestores() throws Exception {
        assertTrue(waitForState("PLAYING"));
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the last audio focus request the player made.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        ShadowMediaPlayer player = shadowOf(SNPlayer.mediaPlayer);

        // A transient loss mutes the player (volume 0), a gain restores volume 1, and a full loss
        // stops playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(0f, player.getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(waitForState("STOPPED"));
        assertFalse(host.player.IsPlayerPlaying());
    }

    @Test
    public void pausedActivityPutsThePlayerInTheForegroundUntilResumed() throws Exception {
        assertTrue(waitForState("PLAYING"));
        // Not asserted; it waits until the song's artist is known, so the notification has
        // something to show.
        host.runUntil(() -> MainActivity.currentArtistName.length() > 0);

        // Pausing and stopping the activity marks the app as in the background and makes the
        // service post a foreground notification.
        host.current.pause().stop();
        assertTrue(MyApplication.isAppInBackground);
        Notification notification = shadowOf(host.player).getLastForegroundNotification();
        assertNotNull(notification);
        // The service then fetches now-playing itself, logged under its own tag, and updates the
        // notification's text and title.
        assertTrue(host.runUntil(() -> logs("SNPlayer", "Getting last AT...") > 0));
        assertTrue(host.runUntil(() -> "Marta Quill".equals(
                shadowOf(host.player).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT))));
        assertEquals("Long Way Home", shadowOf(host.player).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // Restart and resume clear the background flag and take the service out of the foreground.
        host.current.restart().resume();
        assertFalse(MyApplication.isAppInBackground);
        assertTrue(shadowOf(host.player).isForegroundStopped());
    }

    @Test
    public void nowPlayingShowsTheSongRefreshesAndOpensThePurchaseLink() throws Exception {
        assertTrue(waitForState("PLAYING"));
        assertTrue(host.runUntil(() -> "Long Way Home".contentEquals(((TextView) main.findViewById(R.id.lgSongTitle)).getText())));
        assertEquals("Long Way Home", ((TextView) main.findViewById(R.id.smSongTitle)).getText().toString());
        assertEquals("Marta Quill", ((TextView) main.findViewById(R.id.smArtistName)).getText().toString());
        assertEquals("Marta Quill", ((TextView) main.findViewById(R.id.lgArtistName)).getText().toString());

        View link = main.findViewById(R.id.lgAmazonLink);
        assertEquals(View.VISIBLE, link.getVisibility());

        // the expanded view, sized to the cover, shows the large title and the purchase link over it
        ImageButton expand = (ImageButton) main.findViewById(R.id.imgExpandContractPlayerToolbar);
        // Expanding swaps the button's tag to the collapse icon; one second of idling lets the
        // large view finish appearing.
        expand.performClick();
        assertEquals(R.drawable.ic_player_collapse_white, (int) expand.getTag());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ctnATLarge).getVisibility());
        Rect seen = new Rect();
        assertTrue(main.findViewById(R.id.lgSongTitle).getGlobalVisibleRect(seen));
        assertTrue(link.getGlobalVisibleRect(seen));
        // The link's visible height equals its full height, so nothing clips it in the expanded
        // view.
        assertEquals(link.getHeight(), seen.height());
        link.performClick();
        assertEquals("https://music-store.example/album/1004", host.next().getDataString());
        expand.performClick();
        assertEquals(R.drawable.ic_player_expand_white, (int) expand.getTag());

        // a minute later (ATRefreshDurationInMinutes) the song is asked for again; an "err" answer leaves it blank
        station.put("songs", new JSONArray());
        // The fetch count is taken before the refresh, so a new fetch shows as a higher count
        // afterwards.
        long asked = logs("MainActivity", "Getting last AT...");
        // Sixty-one seconds pass the one-minute refresh interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(host.runUntil(() -> ((TextView) main.findViewById(R.id.smSongTitle)).getText().length() == 0
                && logs("MainActivity", "UpdatedUiWithAT Result:  - ") > 0));
        assertTrue(logs("MainActivity", "Getting last AT...") > asked);
        assertEquals("", ((TextView) main.findViewById(R.id.lgArtistName)).getText().toString());
        // With no song the purchase link is made INVISIBLE.
        assertEquals(View.INVISIBLE, link.getVisibility());
    }

    @Test
    public void mediaBrowserServesOnlyTheAppItself() throws Exception {
        ComponentName component = new ComponentName(host.app, SNPlayer.class);
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        // Tying the browser service intent to the service's onBind result lets MediaBrowserCompat
        // connect to it in Robolectric.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent, component, host.player.onBind(intent));
        // An array so the anonymous callback can set the flag.
        boolean[] connected = new boolean[1];
        MediaBrowserCompat browser = new MediaBrowserCompat(host.app, component, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }
        }, null);
        browser.connect();
        assertTrue(host.runUntil(() -> connected[0]));
        // For the app itself the root id is the app name, and the browser gets the service's own
        // session token.
        assertEquals(host.app.getString(R.string.app_name), browser.getRoot());
        assertEquals(host.player.getSessionToken(), browser.getSessionToken());
        assertNotNull(browser.getSessionToken());
        // Any other package is refused with a null root.
        assertNull(host.player.onGetRoot("com.other.app", 0, null));
    }
}
