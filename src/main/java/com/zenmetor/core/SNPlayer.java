/*
 * Plays a network audio stream inside a media browser service. A bound client calls SetupPlayer
 * with a URL, which builds a MediaPlayer and prepares it synchronously, and the onPrepared
 * callback then starts playback, takes audio focus and the wake and Wi-Fi locks, and activates the
 * media session. The player callbacks rewrite the shared currentStatus string and send it to the
 * activity as a local "snplayerupdate" broadcast; onCompletion and some onError cases tear the
 * player down and rebuild it after 500 ms. While the service is in the foreground, a handler task
 * asks GetLastAT for track data every 60 seconds during playback. processGetLastATFinish writes
 * that data into static MainActivity fields, then a Picasso load fetches the cover and refreshes
 * the foreground notification.
 */
package com.zenmetor.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenmetor.bbridge.GetLastAT;
import com.zenmetor.utils.Network;
import com.zenmetor.utils.Output;
import com.zenmetor.utils.SettingsFileHandler;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/*
* SNPlayer is a bound and started service that plays the stream and polls the current AT information.
 */
public class SNPlayer extends MediaBrowserServiceCompat implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener, GetLastAT.GetLastATInterface<JSONObject> {

    /**
     * Log tag built from the class name, giving "SURFER: SNPlayer" on every log line.
     */
    private static final String TAG = "SURFER: " + SNPlayer.class.getSimpleName();

    /**
     * Static, and replaced by a new object on each SetupPlayer call; DestroyPlayer releases it but
     * leaves the reference set.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * True after startForeground has run in SwitchSNPlayerToForeground, false again after
     * stopForeground in ReverseSNPlayerToBackground.
     */
    private boolean isServiceInForeground = false;
    /**
     * Read by onCompletion: when true, the end of the stream only reports "Stopped"; when false,
     * the player is rebuilt. It is public, and onPrepared resets it to false each time playback
     * starts.
     */
    public boolean mediaPlayerStoppedByUser = false;

    /**
     * Kept so onCompletion and onError can call SetupPlayer again with the same source;
     * SetupPlayer overwrites it from its parameter.
     */
    public String streamURL = "";

    /**
     * The notification id passed to startForeground and notify.
     */
    private static final int NOTIFICATION_ID = 973;
    /**
     * Channel id shared by onCreate and the notification builders; on Android O and later, a
     * notification posted on it needs the channel to exist first.
     */
    private static final String NOTIFICATION_Service_CHANNEL_ID = "service_channel";
    private NotificationManager notificationManager;

    private AudioManager mAudioManager;
    /**
     * Music stream volume cached by GetCurrentVolume and written back by RestoreStream.
     */
    int streamVolume = 0;
    final int streamMutedVolume = 0;
    /**
     * mFocusGranted holds the outcome of the latest RequestAudioFocus call; mFocusChanged becomes
     * true once any focus change arrives.
     */
    private boolean mFocusGranted, mFocusChanged;
    private AudioFocusChangeListenerImpl mAudioFocusChangeListener;

    NotificationChannel channel;
    PowerManager mgr;

    /**
     * Binder handed to local clients; getService gives them the running service so they can call
     * SetupPlayer, DestroyPlayer and the foreground switches directly.
     */
    public class SNPlayerBinder extends Binder {
        SNPlayer getService() {
            return SNPlayer.this;
        }
    }
    private final IBinder mBinder = new SNPlayerBinder();

    public SNPlayer() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // One service serves two kinds of binding. A media browser connects with SERVICE_INTERFACE
        // and gets the browser-service binder from the superclass; any other intent gets
        // SNPlayerBinder for direct calls.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            // Setup audio session
            mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            mAudioFocusChangeListener = new AudioFocusChangeListenerImpl();

            // Reading the volume here also raises a zero music volume to the stream maximum before
            // any playback starts.
            GetCurrentVolume();

            // On O and later the channel must exist before startForeground posts on it; on older
            // versions notificationManager stays null until SetupPlayer assigns it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = new NotificationChannel(
                        NOTIFICATION_Service_CHANNEL_ID, "Sync Service",
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("");
                notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }

            // Initialize stuff
            InitializeMediaSessionCompatStuff();


            Output.OutputToConsole(TAG, "mediaPlayer - Playback service created", 0, null);
        }
        catch (Exception e) {
            // Any failure in creation is only logged, so the service still comes up even if the
            // session or channel setup threw.
            Output.OutputToConsole(TAG, "onCreate ERROR : " + e.getMessage(), 2, e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The player is torn down first. The polling task is then unscheduled so it is not
            // posted again after the service is gone, and the session is released after the
            // superclass shutdown.
            this.DestroyPlayer();
            mSNServiceHandler.removeCallbacks(mSNServiceHandlerTask);

            super.onDestroy();
            mMediaSessionCompat.release();
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "onDestroy ERROR : " + e.getMessage(), 2, e);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task from recents stops the service instead of leaving playback
        // running.
        this.stopSelf();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Media button intents from MediaButtonReceiver are handed to the session, which
        // dispatches them to mMediaSessionCallback; other start intents pass straight to the
        // superclass.
        MediaButtonReceiver.handleIntent(mMediaSessionCompat, startIntent);
        return super.onStartCommand(startIntent, flags, startId);
    }

    public void SwitchSNPlayerToForeground() {
        try {
            Output.OutputToConsole(TAG, "in SwitchSNPlayerToForeground", 0, null);
            // The notification must be built before startForeground can use it.
            Notification currentNotification = BuildMediaStyleNotification();
            Output.OutputToConsole(TAG, "SwitchSNPlayerToForeground - notification: " + currentNotification, 0, null);
            // BuildMediaStyleNotification returns null if building threw; that case ends in the
            // catch below without entering the foreground.
            startForeground(NOTIFICATION_ID, currentNotification);

            // Start AT updates
            mSNServiceHandlerTask.run();

            // Running the task directly polls once now and schedules the next poll 60 seconds
            // later. Each call starts its own chain, so this is meant to alternate with
            // ReverseSNPlayerToBackground, whose removeCallbacks clears every pending copy.
            isServiceInForeground = true;
            // Tell calling activity we are ready to roll
            SendPlayerUpdate(currentStatus);
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "SwitchSNPlayerToForeground ERROR : " + e.getMessage(), 2, e);
        }
    }
    public void ReverseSNPlayerToBackground() {
        try {
            Output.OutputToConsole(TAG, "in ReverseSNPlayerToBackground", 0, null);

            // Passing true also removes the foreground notification.
            stopForeground(true);
            mSNServiceHandler.removeCallbacks(mSNServiceHandlerTask);

            isServiceInForeground = false;

            // Tell calling activity we are ready to roll in the background
            SendPlayerUpdate(currentStatus);
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "ReverseSNPlayerToBackground ERROR : " + e.getMessage(), 2, e);
        }
    }

    /**
     * Builds a notification from the custom collapsed layout, filled with the title and artist
     * from MainActivity's static fields. Tapping it brings an existing MainActivity forward
     * instead of starting a new one.
     */
    private Notification BuildStandardNotification()
    {
        // Using RemoteViews to bind custom layouts into Notification

        RemoteViews notificationView = new RemoteViews(this.getPackageName(),R.layout.notification_collapsed);

        notificationView.setTextViewText(R.id.notification_songtitle, MainActivity.currentSongTitle);
        notificationView.setTextViewText(R.id.notification_artistname, MainActivity.currentArtistName);

        Intent receiveIntent = new Intent(this, MainActivity.class);
        receiveIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, receiveIntent, 0);

        //Build android notification
        NotificationCompat.Builder notificationBuilder = null;

        // Creating a channel with an id that already exists is accepted by the platform, so this
        // works whether or not onCreate already made it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_Service_CHANNEL_ID, "Sync Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("");
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_Service_CHANNEL_ID);
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        // setAutoCancel dismisses the notification on tap, and setOnlyAlertOnce keeps later
        // updates under the same id from alerting again.
        notificationBuilder =  notificationBuilder
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle(MainActivity.currentSongTitle)
                .setContentText(MainActivity.currentArtistName)
                .setCustomContentView(notificationView)
                .setCustomBigContentView(notificationView)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        Notification notification = notificationBuilder.build();

        // TextUtils.isEmpty is true for both null and "", so either skips the image load and
        // leaves the layout's own icon.
        if (!TextUtils.isEmpty(MainActivity.currentAlbumCoverUrl)) {
            // Picasso redraws the notification with NOTIFICATION_ID once the image arrives.
            Picasso.get().load(MainActivity.currentAlbumCoverUrl).into(notificationView, R.id.notification_iconlarge, NOTIFICATION_ID, notification);
        }

        return notification;
    }

    /**
     * Builds the foreground notification in media style and ties it to the session token, so
     * system controls follow the session's playback state. The large icon is mAlbumCover, which
     * stays null until the first cover load succeeds; if building throws, null is returned.
     */
    private Notification BuildMediaStyleNotification() {
        Notification notification = null;

        try {
            // Uses the channel constructor on every version; the channel itself is only created on
            // O and later, where it is required.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_Service_CHANNEL_ID);
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            builder
                    .setContentTitle(MainActivity.currentSongTitle)
                    .setContentText(MainActivity.currentArtistName)
                    .setLargeIcon(mAlbumCover)
                    .setContentIntent(pendingIntent)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.ic_action_name)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(mMediaSessionCompat.getSessionToken()));

            notification = builder.build();
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "BuildMediaStyleNotification ERROR : " + e.getMessage(), 2, e);
        }

        return notification;
    }

    /**
     * Builds on SNMediaStyleHelper's builder and adds one play/pause action whose pending intent
     * sends a media-button broadcast, which onStartCommand routes into the session.
     * setShowActionsInCompactView(0) shows that first action when collapsed. Nothing is posted if
     * the helper returns null.
     */
    private void BuildMediaStyleNotification2() {
        NotificationCompat.Builder builder =
                SNMediaStyleHelper.from(this, mMediaSessionCompat);
        if (builder == null) {
            return;
        }
        builder.addAction(new NotificationCompat.Action(
                android.R.drawable.ic_media_pause, "Pause",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE)));
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0)
                .setMediaSession(mMediaSessionCompat.getSessionToken()));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        // Posts under id 1, which is separate from the foreground notification with NOTIFICATION_ID.
        NotificationManagerCompat.from(this).notify(1, builder.build());
    }

    /**
     * Returns the helper's builder built as is, or null when the helper gives no builder; no
     * action or style is added here.
     */
    private Notification BuildMediaStyleNotification3() {
        Notification notification = null;
        NotificationCompat.Builder builder =
                SNMediaStyleHelper.from(this, mMediaSessionCompat);
        if (builder == null) {
            return notification;
        }

        notification = builder.build();

        return notification;
    }

    /**
     * Status shared by every callback and broadcast to the activity. The values used are
     * "Stopped", "Loading", "Restarting", "Playing", "Buffering..." and "Reconnecting", so any
     * receiver that matches on them has to follow changes here.
     */
    public String currentStatus = "Stopped";

    /**
     * Called after each track update and each successful cover load, so the notification text and
     * large icon reflect the newest static fields and mAlbumCover.
     */
    private void UpdateNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Reuses NOTIFICATION_ID, so the existing foreground notification is replaced rather than
        // a second one added.
        notificationManager.notify(NOTIFICATION_ID, BuildMediaStyleNotification());
    }

    /*
    * Snippet to grab AT information from the BBridge
     */
    Handler mSNServiceHandler = new Handler();
    /**
     * Self-rescheduling poll. It requests track data only while the player is actually playing,
     * and it reposts itself every 60 seconds regardless, even after an exception. Polling stops
     * only when removeCallbacks runs in ReverseSNPlayerToBackground or onDestroy.
     */
    Runnable mSNServiceHandlerTask = new Runnable()
    {
        @Override
        public void run() {
            try {
                if (IsPlayerPlaying()) {
                    Output.OutputToConsole(TAG, "Getting last AT...", 0, null);
                    // This service is passed as the GetLastATInterface listener, whose
                    // processGetLastATFinish receives the JSON; the two string resources are the
                    // request arguments.
                    new GetLastAT(SNPlayer.this).execute(getString(R.string.call), getString(R.string.call_accesskey));
                } else {
                    Output.OutputToConsole(TAG, "No AT update needed", 0, null);
                }
            }
            catch (Exception e)
            {
                Output.OutputToConsole(TAG, "mSNServiceHandlerTask ERROR : " + e.getMessage(), 2, e);
            }

            mSNServiceHandler.postDelayed(mSNServiceHandlerTask, 60000);
        }
    };

    /**
     * Last cover bitmap Picasso delivered. Every media-style notification reuses it until a new
     * load succeeds, so a failed load keeps the previous cover.
     */
    Bitmap mAlbumCover;

    @Override
    public void processGetLastATFinish(JSONObject output){

        // All four static fields are cleared, and the notification refreshed, before parsing. A
        // response with an error or missing keys therefore leaves blank text rather than the
        // previous track.
        MainActivity.currentSongTitle = "";
        MainActivity.currentArtistName = "";
        MainActivity.currentAlbumCoverUrl = "";
        MainActivity.currentAmazonLinkUrl = "";

        UpdateNotification();

        try {
            // A null output throws here and lands in the outer catch, leaving every field blank;
            // the cover load below still runs.
            if (TextUtils.isEmpty(output.toString())) {
                // Data is empty
                Output.OutputToConsole(TAG, "processGetLastATFinish returned EMPTY!", 1, null);
            } else
            {
                // When the response has an "err" key, it is logged and no track keys are read,
                // even if they are present.
                if (output.has("err")) {
                    try {
                        Output.OutputToConsole(TAG, "processGetLastATFinish ERROR 1: " + output.getString("err"), 2, null);
                    } catch (Exception e) {
                        Output.OutputToConsole(TAG, "processGetLastATFinish ERROR 2: " + e.getMessage(), 2, e);
                    }
                } else
                {
                    // Artist nodes
                    if (output.has("Artist")) {
                        try {
                            MainActivity.currentArtistName = output.getString("Artist");
                        }
                        catch (Exception e) {
                            Output.OutputToConsole(TAG, "processGetLastATFinish ERROR 3 (Artist): " + e.getMessage(), 2, e);
                        }
                    }
                    // Title nodes.
                    if (output.has("Title")) {
                        try {
                            MainActivity.currentSongTitle = output.getString("Title");
                        } catch (Exception e) {
                            Output.OutputToConsole(TAG, "processGetLastATFinish ERROR 4 (Title): " + e.getMessage(), 2, e);
                        }
                    }
                    // Cover nodes
                    if (output.has("coverlarge")) {
                        try {
                            MainActivity.currentAlbumCoverUrl = output.getString("coverlarge");
                        }
                        catch (Exception e) {
                            Output.OutputToConsole(TAG, "processGetLastATFinish ERROR 5 (Cover): " + e.getMessage(), 2, e);
                        }
                    }

                    // Amazon App node
                    if (output.has("amazonapp")) {
                        try {
                            MainActivity.currentAmazonLinkUrl = output.getString("amazonapp");
                        }
                        catch (Exception e) {
                            Output.OutputToConsole(TAG, "processGetLastATFinish ERROR 6 (Amazon link): " + e.getMessage(), 2, e);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "processGetLastATFinish ERROR 7: " + e.getMessage(), 2, e);
        }

        Output.OutputToConsole(TAG, "processGetLastATFinish (Artist): " + MainActivity.currentArtistName, 0, null);
        Output.OutputToConsole(TAG, "processGetLastATFinish (Title): " + MainActivity.currentSongTitle, 0, null);
        Output.OutputToConsole(TAG, "processGetLastATFinish (Cover): " + MainActivity.currentAlbumCoverUrl, 0, null);

        // Runs after parsing whatever the outcome, so the cover or logo is fetched even when the
        // fields stayed blank.
        GetAlbumCoverAsBitmap();
    }

    // Picasso holds its target weakly, so the service keeps it until the cover arrives
    private Target target;

    /**
     * Chooses the track cover URL, or else the "logo" value from settings, and loads it into a new
     * Target that stores the bitmap and redraws the notification.
     */
    private void GetAlbumCoverAsBitmap() {
        String loadURL = "";

        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Output.OutputToConsole(TAG, "GetAlbumCoverAsBitmap - album cover load OK", 0, null);
                // loading of the bitmap was a success
                mAlbumCover = bitmap;
                UpdateNotification();
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // On failure mAlbumCover keeps its earlier value, so the notification keeps the
                // last cover it had.
                Output.OutputToConsole(TAG, "GetAlbumCoverAsBitmap ERROR 1: " + e.getMessage(), 2, e);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // Fall back to the station logo when there is no album cover
        if (!TextUtils.isEmpty(MainActivity.currentAlbumCoverUrl)) {
            loadURL = MainActivity.currentAlbumCoverUrl;
        }
        else {
            if (!TextUtils.isEmpty(SettingsFileHandler.GetSettingsKey(this, "logo"))) {
                loadURL = SettingsFileHandler.GetSettingsKey(this, "logo");
            }
        }

        Picasso.get()
                .load(loadURL)
                .into(target);

    }



    /*
    * Code for setting up media player
     */
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;

    /**
     * Each call creates and acquires a new partial wake lock and stores it for ReleaseWakeLock.
     * The Wi-Fi lock is created only once and acquired only if not already held. Each lock has its
     * own try, so a failure on one does not stop the other.
     */
    private void RequestWakeLock() {
        // get a wake lock to stop the cpu going to sleep
        try {
            mgr = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mainactivity:mywakelock");
            wakeLock.acquire();

            Output.OutputToConsole(TAG, "RequestWakeLock - Wake Lock AQUIRED", 0, null);
        }
        catch (Exception e)
        {
            Output.OutputToConsole(TAG, "RequestWakeLock ERROR 1:", 2, e);
        }

        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiLock == null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
            }
            // Without reference counting, a single release frees the Wi-Fi lock no matter how many
            // times acquire ran.
            wifiLock.setReferenceCounted(false);
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }

            Output.OutputToConsole(TAG, "RequestWakeLock - Wi-Fi Lock AQUIRED", 0, null);
        }
        catch (Exception e)
        {
            Output.OutputToConsole(TAG, "RequestWakeLock ERROR 2:", 2, e);
        }
    }

    /**
     * wakeLock is set to null after release, so a second call skips it. The Wi-Fi lock object is
     * kept and released only while held, so the next RequestWakeLock can acquire it again.
     */
    private void ReleaseWakeLock() {
        try
        {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;

                Output.OutputToConsole(TAG, "ReleaseWakeLock - Wake Lock RELEASED", 0, null);
            }
        }
        catch(Exception e)
        {
            Output.OutputToConsole(TAG, "ReleaseWakeLock ERROR 1:", 2, e);
        }

        try {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();

                    Output.OutputToConsole(TAG, "ReleaseWakeLock - Wi-Fi Lock RELEASED", 0, null);
                }
            }
        }
        catch(Exception e)
        {
            Output.OutputToConsole(TAG, "ReleaseWakeLock ERROR 2", 2, e);
        }
    }

    /**
     * Reports "Loading", builds the player with this service as its prepared, buffering,
     * completion, error and info listener, sets the source and prepares on the calling thread,
     * which blocks until the stream can play. onPrepared, registered here, is the only place shown
     * that starts playback.
     */
    public void SetupPlayer(String streamURL) {

        currentStatus = "Loading";
        SendPlayerUpdate(currentStatus);

        mediaPlayer = new MediaPlayer();
        // The player holds its own partial wake lock while playing, alongside the one
        // RequestWakeLock takes in onPrepared.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);

        this.streamURL = streamURL;

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try
        {
            Output.OutputToConsole(TAG, "SetupPlayer - streamURL: " + streamURL, 0, null);
            this.mediaPlayer.setDataSource(this.streamURL);
        }
        catch (IOException e)
        {
            Output.OutputToConsole(TAG, "SetupPlayer ERROR 1: Possible empty stream URL was provided", 2, null);
        }
        catch (Exception e)
        {
            Output.OutputToConsole(TAG, "SetupPlayer ERROR 2: " + e.getMessage(), 2, e);
        }
        try
        {
            // Synchronous prepare
            this.mediaPlayer.prepare();
        }
        catch (IOException e)
        {
            Output.OutputToConsole(TAG, "SetupPlayer ERROR 3: Improper stream URL was provided OR stream no longer available.", 2, null);

            // Leaves the foreground first and then releases the player; DestroyPlayer broadcasts
            // "Stopped" before the delayed "Restarting" follows.
            ReverseSNPlayerToBackground();
            DestroyPlayer();

            // new Handler() binds to the calling thread's Looper, so SetupPlayer must be called
            // from a thread that has one, such as the main thread. The delayed task only
            // broadcasts "Restarting"; it does not call SetupPlayer itself.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    Output.OutputToConsole(TAG, "Stream must not longer be available - restarting...", 1, null);

                    currentStatus = "Restarting";
                    SendPlayerUpdate(currentStatus);
                }
            }, 1000);
        }
        catch (Exception e)
        {
            Output.OutputToConsole(TAG, "SetupPlayer ERROR 4: " + e.getMessage(), 2, e);
        }

        // Listen for headphones being disconnected
        try
        {
            // Registered on each SetupPlayer call and unregistered in DestroyPlayer, so the two
            // calls need to stay paired.
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(mNoisyReceiver, intentFilter);
        }
        catch (Exception e)
        {
            Output.OutputToConsole(TAG, "SetupPlayer ERROR 5: " + e.getMessage(), 2, e);
        }
    }

    /**
     * Releases the player, reports "Stopped", gives up audio focus, drops both locks and
     * unregisters the receiver, in that order inside one try. If an earlier step throws, the later
     * steps are skipped and only the error is logged.
     */
    public void DestroyPlayer() {
        try {
            Output.OutputToConsole(TAG, "DestroyPlayer", 0, null);

            // Also free the MediaPlayer object
            mediaPlayer.release();

            // "Stopped" also makes the MainActivity on screen clear its song display
            currentStatus = "Stopped";
            SendPlayerUpdate(currentStatus);


            RelinquishAudioFocus();
            ReleaseWakeLock();

            unregisterReceiver(mNoisyReceiver);
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "SetupPlayer ERROR:" + e.getMessage(), 2, e);
        }
    }

    /**
     * Sends the status as the "msg" extra of a local "snplayerupdate" broadcast, but only while
     * MyApplication marks the app as not in the background. Updates sent while backgrounded are
     * dropped, not queued; currentStatus still holds the latest value.
     */
    private void SendPlayerUpdate(String messageToSend) {
        /* Send a local broadcast to main activity */
        try {
            if (MyApplication.isAppInBackground == false) {
                Intent intent = new Intent("snplayerupdate");
                // add data
                intent.putExtra("msg", messageToSend);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            else
                {
                    Output.OutputToConsole(TAG, "SendPlayerUpdate - app in bacground, do not send update." , 0, null);
                }
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "SendPlayerUpdate ERROR:" + e.getMessage(), 2, e);
        }
    }

    /**
     * Returns false when no player exists and also when isPlaying throws, so callers get a
     * definite answer in every state.
     */
    public Boolean IsPlayerPlaying() {
        try {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "IsPlayerPlaying ERROR:" + e.getMessage(), 2, e);
            return false;
        }
    }

    /**
     * Caches the music stream volume. A zero reading is raised to the stream maximum and read
     * again, so the cache matches what the system applied; for example, 0 becomes 15 on a device
     * whose maximum is 15.
     */
    private void GetCurrentVolume() {
        try {
            streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (streamVolume == 0) {
                Output.OutputToConsole(TAG, "OOPS, streamVolume is: " + streamVolume, 1, null);
                Output.OutputToConsole(TAG, "setting streamVolume to MAX", 0, null);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            Output.OutputToConsole(TAG, "streamVolume is now: " + streamVolume, 0, null);
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "GetCurrentVolume ERROR:" + e.getMessage(), 2, e);
        }
    }

    /**
     * Silences only this player's own gain with setVolume(0,0). The system stream volume is left
     * untouched, so other apps are unaffected and RestoreStream can undo it.
     */
    public void MuteStream() {
        try {
            Output.OutputToConsole(TAG, "Muting stream...", 0, null);

            mediaPlayer.setVolume(0,0);
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "MuteStream ERROR:" + e.getMessage(), 2, e);
        }
    }

    /**
     * Reads the system volume again (raising zero to the maximum) and writes it back, then sets
     * the player's gain to full (1,1) to undo MuteStream.
     */
    public void RestoreStream() {
        try {
            Output.OutputToConsole(TAG, "Restoring stream volume...", 0, null);
            GetCurrentVolume();
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
            mediaPlayer.setVolume(1,1);
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "RestoreStream ERROR:" + e.getMessage(), 2, e);
        }
    }



    /* Media Player Events */
    // Called when media is loaded and ready to start
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Does nothing if already playing, so a repeated prepared event cannot request focus and
        // locks a second time. Otherwise it starts playback, clears the user-stop flag, takes
        // focus and locks, reports "Playing" and activates the session.
        if (this.IsPlayerPlaying() == false) {
            try {
                SendPlayerUpdate(currentStatus);
                Output.OutputToConsole(TAG, "onPrepared - starting player", 0, null);

                mediaPlayer.start();

                mediaPlayerStoppedByUser = false;

                GetCurrentVolume();

                RequestAudioFocus();
                RequestWakeLock();

                // Update player status
                currentStatus = "Playing";
                SendPlayerUpdate(currentStatus);

                // Media Style Notification
                mMediaSessionCompat.setActive(true);
                // STATE_PLAYING makes setMediaPlaybackState advertise the play/pause and pause
                // actions to controllers and the media-style notification.
                setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            }
            catch (Exception e) {
                Output.OutputToConsole(TAG, "onPrepared ERROR:" + e.getMessage(), 2, e);
            }
        }
    }




    /**
     * The percent argument is not used; only whether playback is running decides the status.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        try {
            // A stream that plays keeps filling its buffer; only a stalled one is buffering
            // (onInfo tells when playback stalls and resumes).
            if (!IsPlayerPlaying()) {
                currentStatus = "Buffering...";
                SendPlayerUpdate(currentStatus);
            }
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "onBufferingUpdate ERROR:" + e.getMessage(), 2, e);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        //Invoked when playback of a media source has completed.
        try {
            // A stream that ends without the user stopping it is treated as a dropped connection.
            // The status then goes "Stopped", "Stopped" again from DestroyPlayer, then
            // "Reconnecting", and SetupPlayer runs again with the saved streamURL after 500 ms.
            currentStatus = "Stopped";
            SendPlayerUpdate(currentStatus);

            if (mediaPlayerStoppedByUser == true) {
                Output.OutputToConsole(TAG, "mediaPlayerStoppedByUser is TRUE - do nothing", 0, null);
            }
            else {
                Output.OutputToConsole(TAG, "mediaPlayerStoppedByUser is FALSE - implement NSD!", 1, null);

                DestroyPlayer();
                currentStatus = "Reconnecting";
                SendPlayerUpdate(currentStatus);

                // Delay the SetupPlayer call by 0.5 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SetupPlayer(streamURL );
                    }
                }, 500);
            }
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "onCompletion ERROR:" + e.getMessage(), 2, e);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        //Invoked when there has been an error during an asynchronous operation.

        String errorMsg = "";
        Boolean bolRestartStream = false;

        // Always tears the player down first, and returns true, which tells MediaPlayer the error
        // was handled so onCompletion is not also called. Server death, unknown errors and
        // timeouts are treated as retryable. With a network available, "Loading" is broadcast and
        // SetupPlayer runs again after 500 ms; other codes, and retryable ones without a network,
        // end at "Stopped".
        DestroyPlayer();
        currentStatus = "Stopped";
        SendPlayerUpdate(currentStatus);

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                errorMsg = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorMsg = "MEDIA_ERROR_SERVER_DIED";
                bolRestartStream = true;
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                errorMsg = "MEDIA_ERROR_UNKNOWN [1]";
                bolRestartStream = true;
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                errorMsg = "MEDIA_ERROR_IO";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorMsg = "MEDIA_ERROR_TIMED_OUT";
                bolRestartStream = true;
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                errorMsg = "MEDIA_ERROR_UNSUPPORTED";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                errorMsg = "MEDIA_ERROR_MALFORMED";
                break;
            default:
                errorMsg = "MEDIA_ERROR_UNKNOWN [N/A]";
        }

        Output.OutputToConsole(TAG, "mediaPlayer onError ERROR:" + errorMsg, 2, null);
        Output.OutputToConsole(TAG, "bolRestartStream:" + bolRestartStream, 0, null);

        if (bolRestartStream == true) {
            if (Network.isNetworkAvailable(SNPlayer.this)) {
                Output.OutputToConsole(TAG, "mediaPlayer onError - networks available - RESTARTING player", 2, null);

                DestroyPlayer();
                currentStatus = "Loading";
                SendPlayerUpdate(currentStatus);

                // Delay the SetupPlayer call by 0.5 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SetupPlayer(streamURL);
                    }
                }, 500);
            } else {
                Output.OutputToConsole(TAG, "mediaPlayer onError - No networks available - loading LoadingActivity", 2, null);
                currentStatus = "Stopped";
                SendPlayerUpdate(currentStatus);
            }
        } else {
            Output.OutputToConsole(TAG, "mediaPlayer onError - Not going to restart the stream!", 2, null);
        }

        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Invoked to communicate some info.
        String messageToUser = "";

        // Only buffering start and end change the state: start reports "Buffering..." and end
        // restores "Playing". Every other code is only logged, and the method returns true in all
        // cases.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                messageToUser = "MEDIA_INFO_BAD_INTERLEAVING";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                currentStatus = "Playing";
                SendPlayerUpdate(currentStatus);
                messageToUser = "MEDIA_INFO_BUFFERING_END";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                currentStatus = "Buffering...";
                SendPlayerUpdate(currentStatus);
                messageToUser = "MEDIA_INFO_BUFFERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                messageToUser = "MEDIA_INFO_METADATA_UPDATE";
                break;
            case 703: // MEDIA_INFO_NETWORK_BANDWIDTH (hidden in the SDK)
                messageToUser = "MEDIA_INFO_NETWORK_BANDWIDTH (" + extra + ")";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                messageToUser = "MEDIA_INFO_NOT_SEEKABLE";
                break;
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                messageToUser = "MEDIA_INFO_SUBTITLE_TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                messageToUser = "MEDIA_INFO_UNKNOWN [1]";
                break;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                messageToUser = "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                messageToUser = "MEDIA_INFO_VIDEO_RENDERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                messageToUser = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                break;
            default:
                messageToUser = "MEDIA_INFO_UNKNOWN [N/A]";
        }
        Output.OutputToConsole(TAG, "mediaPlayer onInfo: " + messageToUser, 1, null);
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Invoked indicating the completion of a seek operation.

    }


    /**
     * Requests long-lived focus on the music stream; later changes arrive in
     * AudioFocusChangeListenerImpl through the same listener object.
     */
    private void RequestAudioFocus() {
        final int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        switch (result)
        {
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                mFocusGranted = true;
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                mFocusGranted = false;
                break;
        }

        Output.OutputToConsole(TAG, "RequestAudioFocus: " + mFocusGranted, 0, null);
    }

    private void RelinquishAudioFocus() {
        // Passes the same listener object that was registered so the system can match it and drop
        // it; the result is only logged.
        final int result = mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);

        switch (result)
        {
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                Output.OutputToConsole(TAG, "RelinquishAudioFocus FAILED", 0, null);
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                Output.OutputToConsole(TAG, "RelinquishAudioFocus GRANTED", 0, null);
                break;
        }
    }

    /**
     * Permanent loss destroys the player. Transient loss, including the duck case, mutes this
     * player rather than lowering it, and regaining focus restores the volume through
     * RestoreStream.
     */
    private class AudioFocusChangeListenerImpl implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            String message = "Unknown";
            mFocusChanged = true;

            switch ( focusChange ) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    message = "AUDIOFOCUS_LOSS";
                    DestroyPlayer();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    message = "AUDIOFOCUS_LOSS_TRANSIENT";
                    MuteStream();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    message = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                    MuteStream();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    message = "AUDIOFOCUS_GAIN";
                    RestoreStream();
                    break;
                default:
            }

            Output.OutputToConsole(TAG, "onAudioFocusChange: " + message, 0, null);
        }
    }

    /**
     * The single receiver instance that SetupPlayer registers for ACTION_AUDIO_BECOMING_NOISY and
     * that DestroyPlayer unregisters.
     */
    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /*
    * MediaSessionCompat setup for the MediaBrowserServiceCompat
    * */
    private MediaSessionCompat mMediaSessionCompat;

    /**
     * Creates the session, routes its callbacks to mMediaSessionCallback and points media buttons
     * at MediaButtonReceiver, whose intents come back through onStartCommand. It then publishes
     * the session token to the browser service so connecting controllers can find the session.
     */
    private void InitializeMediaSessionCompatStuff() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);
        mMediaSessionCompat.setCallback(mMediaSessionCallback);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        mMediaSessionCompat.setMediaButtonReceiver(pendingIntent);

        try {
            // Setting the session token a second time throws, so it is only set here when the service has none
            if (getSessionToken() == null) {
                setSessionToken(mMediaSessionCompat.getSessionToken());
            } else {
                Output.OutputToConsole(TAG, "InitializeMediaSessionCompatStuff - SessionToken already set", 0, null);
            }
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "InitializeMediaSessionCompatStuff ERROR:" + e.getMessage(), 2, e);
        }
    }

    /**
     * Does the same session setup as InitializeMediaSessionCompatStuff, without the session-token
     * step.
     */
    private void initMediaSession() {
        try {
            ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
            mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);

            mMediaSessionCompat.setCallback(mMediaSessionCallback);
            mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
            mMediaSessionCompat.setMediaButtonReceiver(pendingIntent);
        }
        catch (Exception e) {
            Output.OutputToConsole(TAG, "initMediaSession ERROR:" + e.getMessage(), 2, e);
        }
    }

    /**
     * When playing, the state advertises play/pause and pause; in any other state it advertises
     * play/pause and play. The position is reported as unknown and the speed as 0.
     */
    private void setMediaPlaybackState(int state) {
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
        if( state == PlaybackStateCompat.STATE_PLAYING ) {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE);
        } else {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY);
        }
        playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mMediaSessionCompat.setPlaybackState(playbackstateBuilder.build());
    }

    /**
     * These handlers only log and call the superclass defaults, so play and pause requests from
     * buttons or controllers leave mediaPlayer unchanged.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback()
    {
        @Override
        public void onPlay()
        {
            super.onPlay();
            Output.OutputToConsole(TAG, "MediaSessionCompat.Callback - onPlay", 0, null);
        }

        @Override
        public void onPause()
        {
            super.onPause();
            Output.OutputToConsole(TAG, "MediaSessionCompat.Callback - onPause", 0, null);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras)
        {
            super.onPlayFromMediaId(mediaId, extras);
            Output.OutputToConsole(TAG, "MediaSessionCompat.Callback - onPlayFromMediaId", 0, null);
        }
    };

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only this app's own package may browse
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            // Returns a root ID that clients can use with onLoadChildren() to retrieve
            // the content hierarchy.
            return new BrowserRoot(getString(R.string.app_name), null);
        }
            /*
             * Browsing not allowed
             */
        return null;
    }

    @Override
    public void onLoadChildren( String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
      /*
      * No browsable content, the result is always null
      */
        result.sendResult(null);
    }


}
