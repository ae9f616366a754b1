/*
 * Runs the app's main screen for a streaming player service (SNPlayer) and drives the UI around
 * it. onStart binds to the service; once it connects, the stream named by the "streamSrc" setting
 * is set up at once. While the screen is resumed, "snplayerupdate" local broadcasts carry player
 * state strings into UpdatedUiWithPlayerState, which sets the play/stop button and the status
 * text. When the "hasAT" setting is "true", a self-rescheduling handler task fetches the last AT
 * record while playing and shows title, artist, cover and purchase link. Three tab fragments share
 * one container, and app banners rotate on a second handler only while the home tab is active;
 * onPause stops both timers and onResume starts them again.
 */
package com.zenmetor.core;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;
import com.zenmetor.bbridge.AdReporting;
import com.zenmetor.bbridge.AdReportingRecord;
import com.zenmetor.bbridge.GetAppBanners;
import com.zenmetor.bbridge.GetLastAT;
import com.zenmetor.utils.JSONHandler;
import com.zenmetor.utils.Messages;
import com.zenmetor.utils.Output;
import com.zenmetor.utils.ResizeAnimation;
import com.zenmetor.utils.SettingsFileHandler;
import com.zenmetor.utils.SocialMediaHelper;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements three callback interfaces, so this instance is passed to GetLastAT, GetAppBanners and
 * AdReporting, and their results come back through processGetLastATFinish,
 * processGetAppBannersFinish and processAdReportingFinish.
 */
public class MainActivity extends AppCompatActivity
        implements
        GetLastAT.GetLastATInterface<JSONObject>,
        GetAppBanners.GetAppBannersInterface<JSONArray>,
        AdReporting.AdReportingInterface<String> {

    private static final String TAG = "SURFER: " + MainActivity.class.getSimpleName();
    /**
     * Non-null only between a registration in onResume and the unregister in onPause, so onPause
     * uses it as the "receiver is registered" flag and never unregisters twice.
     */
    LocalBroadcastManager lbm;

    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected; until the connection
     * arrives (some time after onStart) it is null, which is why onResume, mHandlerTask and
     * UpdatedUiWithPlayerState check for null or catch the exception.
     */
    private SNPlayer mSNPlayerService;
    public static String jsonStationSettings = "";
    /**
     * Static, so it is shared by every instance of the activity; it holds the bindService result
     * from onStart and is cleared after the unbind in onDestroy.
     */
    public static boolean mIsBound = false;

    private DrawerLayout drawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private TextView mTextMessage;
    private TextView mPlayerState;

    private BottomNavigationView navigation;
    private NavigationView sidenavigation;

    private ConstraintLayout slidingContainer;
    /**
     * The three tab fragments are created with the activity and tagged "fragment1" to "fragment3"
     * in every transaction, so changeFragment can find them again by tag, and the banner code
     * compares active with fragment1 by identity.
     */
    final Fragment fragment1 = new HomeFragment();
    final Fragment fragment2 = new PlaylistFragment();
    final Fragment fragment3 = new InfoFragment();
    final FragmentManager fm = getSupportFragmentManager();
    /**
     * Starts as the home fragment because onCreate adds fragment1 to the container without going
     * through changeFragment.
     */
    Fragment active = fragment1;

    /**
     * Refresh period of the AT timer in milliseconds, computed in onCreate from a minutes setting,
     * for example "5" gives 5 * 60 * 1000 = 300000.
     */
    public static int AT_REFRESH_INTERVAL;

    /**
     * Both handlers are built on the thread that creates the activity, the main thread, so the
     * timer tasks they post may touch views; separate handlers let onPause and changeFragment
     * cancel each timer on its own.
     */
    Handler mHandler                = new Handler();
    Handler mHandlerAppBanner       = new Handler();

    /**
     * Time of the last accepted play/stop tap on the elapsedRealtime clock; starting at 0 lets the
     * first tap pass the 2000 ms check.
     */
    long lastClickTime              = 0;

    public static String currentSongTitle = "";
    public static String currentArtistName = "";
    public static String currentAlbumCoverUrl = "";
    public static String currentAmazonLinkUrl = "";

    JSONArray arrAppBanners;
    PlaylistAdapter.CustomItemClickListener customAmazonLinklistener;

    /**
     * Registered only while the activity is resumed; a broadcast without a "msg" extra passes
     * null, which UpdatedUiWithPlayerState treats like an empty string and answers by reading the
     * service's current status.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String message = intent.getStringExtra("msg");
                Output.OutputToConsole(TAG, "MESSAGE RECEIVED: "+ message, 2, null);
                UpdatedUiWithPlayerState(message);
            }
        }
    };

    /**
     * Pixel heights for the large AT panel; the same two values go to ResizeAnimation in one order
     * for expand and in swapped order for collapse, and the target is replaced on each expand by
     * the large cover's measured height minus 1.
     */
    Integer mSlidingLargeATViewCollapsedHeight = 1;
    Integer SlidingLargeATViewTargetHeight = 470;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab fragments are this instance's own (fragment1..3, compared by identity), so none is
        // restored from a saved state: onCreate adds the home fragment anew each time.
        super.onCreate(null);
        // Must come before every findViewById call below, since ConfigureAppUI and the status text
        // lookups need the inflated layout.
        setContentView(R.layout.activity_main);

        Output.OutputToConsole(TAG, "in onCreate", 2, null);

        try {
            // The setting is read as whole minutes; a missing or non-numeric value throws and
            // falls back to one minute, for example "3" gives 180000 ms and "abc" gives 60000 ms.
            AT_REFRESH_INTERVAL = Integer.parseInt(SettingsFileHandler.GetSettingsKey(this,"ATRefreshDurationInMinutes")) * 60 * 1000;

        } catch (Exception ex) {
            AT_REFRESH_INTERVAL = 60 * 1000; // One minute
            Output.OutputToConsole(TAG, "ATRefreshDurationInMinutes could nt be loaded, defaulting to 1 MINUTE", 2, null);
        }
        // Used only for the log line; toMinutes truncates, so 90000 ms would log as 1 minute.
        long ATInterValInMinutes = TimeUnit.MILLISECONDS.toMinutes(AT_REFRESH_INTERVAL);
        Output.OutputToConsole(TAG, "AT_REFRESH_INTERVAL set to: " + ATInterValInMinutes + " MINUTE(S)", 0, null);

        mTextMessage = findViewById(R.id.message);

        // Must be looked up before ConfigureAppUI, whose first call to
        // UpdatedUiWithPlayerState("Loading") writes into mPlayerState.
        mPlayerState = findViewById(R.id.txtPlayerState);

        // Runs before ConfigueAppByStation because SetupSideNavBar reads the header through the
        // sidenavigation field that ConfigureAppUI assigns.
        ConfigureAppUI();
        ConfigueAppByStation();

        // ONLY ALLOW AT HANDLING IF THE STATION ACTUALLY HAS AT SETUP
        if ("true".equals(SettingsFileHandler.GetSettingsKey(this, "hasAT"))) {
            // One fetch at creation, made whether or not the player is streaming; the repeating
            // fetches start from onResume and run only while playing.
            GetLastAT();
        }

        // The "fragment1" tag lets changeFragment find this instance by tag and attach it again
        // instead of adding a second copy.
        fm.beginTransaction().add(R.id.fragment_container, fragment1, "fragment1").commit();

        SetupFragmentListener();
    }

    @Override
    protected void onPause() {
        // Runs on every pause, so it undoes the registration and timers that onResume sets up.
        super.onPause();

        Output.OutputToConsole(TAG, "in onPause", 2, null);

        // Unregister since the activity is not visible
        try {
            // The manager is a per-process singleton, so getInstance returns the same object the
            // receiver was registered with.
            if (lbm != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
                lbm = null;
                Output.OutputToConsole(TAG, "LocalBroadcastManager unregistered", 0, null);
            }
        } catch (Exception e) {
            Output.OutputToConsole(TAG, "onPause ERROR 1: "+ e.getMessage(), 2, e);
        }

        try {
            // While playback is running, the service is switched to the foreground before the
            // screen goes away; onResume switches it back with ReverseSNPlayerToBackground.
            if (mSNPlayerService.IsPlayerPlaying()) {
                mSNPlayerService.SwitchSNPlayerToForeground();
            }
        } catch (Exception e) {
            Output.OutputToConsole(TAG, "onPause ERROR 2: "+ e.getMessage(), 2, e);
        }

        try {
            Output.OutputToConsole(TAG, "Stopping GetLastAT TIMER", 0, null);
            // Both timer tasks post themselves again on every run, so without removing their
            // pending callbacks they would keep firing while the activity is paused.
            mHandler.removeCallbacks(mHandlerTask);
            mHandlerAppBanner.removeCallbacks(mHandlerAppBannerTask);
        } catch (Exception ex) {
            Output.OutputToConsole(TAG, "onPause ERROR 3: "+ ex.getMessage(), 2, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Output.OutputToConsole(TAG, "in onResume", 2, null);

        try {
            // Register to receive messages.
            // We are registering an observer (receiver) to receive Intents
            // with actions named "snplayerupdate".
            lbm = LocalBroadcastManager.getInstance(this);
            // Only broadcasts with the action "snplayerupdate" reach the receiver, and only from
            // this process's LocalBroadcastManager.
            lbm.registerReceiver(receiver, new IntentFilter("snplayerupdate"));
            Output.OutputToConsole(TAG, "LocalBroadcastManager registered", 0, null);

            // State broadcasts sent while paused were missed, so an empty state asks
            // UpdatedUiWithPlayerState to read the service's status and catch the UI up.
            UpdatedUiWithPlayerState("");
        } catch (Exception e) {
            Output.OutputToConsole(TAG, "onResume ERROR 1: "+e.getMessage(), 2, e);
        }

        try {
            if (mSNPlayerService != null) {
                if (mSNPlayerService.IsPlayerPlaying()) {
                    mSNPlayerService.ReverseSNPlayerToBackground();
                }
            } else {
                Output.OutputToConsole(TAG, "mSNPlayerService is NULL (for now)", 1, null);
            }

        } catch (Exception e) {
            Output.OutputToConsole(TAG, "onResume ERROR 2: "+ e.getMessage(), 2, e);
        }

        try {
            if ("true".equals(SettingsFileHandler.GetSettingsKey(this, "hasAT"))) {
                Output.OutputToConsole(TAG, "(Re)Starting up GetLastAT TIMER", 0, null);
                // Calling run directly fetches at once (if playing) and posts the next run after
                // AT_REFRESH_INTERVAL; onPause removed the previous pending run, so only one chain
                // is alive after this.
                mHandlerTask.run();
            }
        } catch (Exception ex) {
            Output.OutputToConsole(TAG, "onResume ERROR 3: "+ ex.getMessage(), 2, ex);
        }

        // A new banner lookup is made on every resume; its result restarts the rotation in
        // processGetAppBannersFinish.
        CheckForAppBanners();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Output.OutputToConsole(TAG, "in onStart", 2, null);

        try {
            Output.OutputToConsole(TAG, "Attempting to bind to Service SNPLayer...", 0, null);
            // BIND_AUTO_CREATE creates the service if it is not running; a true result means the
            // bind was accepted, and the service object arrives later in
            // mConnection.onServiceConnected.
            mIsBound = bindService(new Intent(this, SNPlayer.class), mConnection, Context.BIND_AUTO_CREATE);
            Output.OutputToConsole(TAG, "mIsBound is: "+mIsBound, 0, null);
        } catch (Exception e) {
            Output.OutputToConsole(TAG, "onStart ERROR 1: "+e.getMessage(), 2, e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Output.OutputToConsole(TAG, "in onStop", 2, null);
    }

    @Override
    protected void onDestroy() {
        // Stops the player service together with the activity; the unbind below drops this
        // activity's binding as well.
        stopService(new Intent(this, SNPlayer.class));
        // One unbind releases every bind that onStart made with this connection.
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        super.onDestroy();
        Output.OutputToConsole(TAG, "in onDestroy", 2, null);
    }

    @Override
    public void onBackPressed() {
        // this brings the app in the BACKGROUND when the "back" key is pressed from the app's HOME
        moveTaskToBack(true);
    }

    /**
     * Wires the bottom and side navigation, the drawer, the play/stop button and, for stations
     * with AT, the expand/collapse control of the large now-playing panel.
     */
    protected void ConfigureAppUI() {
        // "Loading" goes through the non-empty branch, which never touches mSNPlayerService, so it
        // is safe to call before the service is bound.
        UpdatedUiWithPlayerState("Loading");

        navigation = findViewById(R.id.bottom_nav);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        sidenavigation = findViewById(R.id.side_nav);
        sidenavigation.setNavigationItemSelectedListener(mOnSideNavigationItemSelectedListener);

        // side navigation bar settings
        drawer = findViewById(R.id.drawer_layout);
        slidingContainer = findViewById(R.id.sliding_container);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toggle is subclassed so the options menu is rebuilt on open and close and the main
        // content slides with the drawer.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView,slideOffset);
                // Shifts the content by the drawer's visible width, for example offset 0.5 on a
                // 600 px drawer moves it 300 px, so the drawer pushes the screen rather than
                // covering it.
                slidingContainer.setTranslationX(slideOffset * drawerView.getWidth());
                drawer.bringChildToFront(drawerView);
                drawer.requestLayout();
            }
        };
        drawer.setDrawerListener(mDrawerToggle);
        // Puts the toolbar's drawer icon in step with the drawer's current open or closed state.
        mDrawerToggle.syncState();

        // A transparent scrim leaves the pushed content undimmed while the drawer is open.
        drawer.setScrimColor(ContextCompat.getColor(
                getApplicationContext(), android.R.color.transparent));


        // Play button (small) settings
        final ImageButton _btnPlayerControl = findViewById(R.id.imgPlayerControl);
        // The button's tag holds the drawable id it currently shows, and that tag, set only by
        // UpdatedUiWithPlayerState, decides whether a tap plays or stops.
        _btnPlayerControl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // check if clicked twice too fast
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // Disable button to avoid double-click
                _btnPlayerControl.setEnabled(false);
                // ImageView alpha runs from 0 to 255, so 64 shows the disabled button at about a
                // quarter opacity; only a later player state from UpdatedUiWithPlayerState enables
                // it again.
                _btnPlayerControl.setAlpha(64);

                // PLAY
                if ((int) _btnPlayerControl.getTag() == R.drawable.ic_player_play_white) {

                    // set Loading message
                    UpdatedUiWithPlayerState("Loading");

                    // Let Player UI LOAD...and then connect/stream
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String streamSrc = SettingsFileHandler.GetSettingsKey(MainActivity.this, "streamSrc");
                            mSNPlayerService.SetupPlayer(streamSrc);
                        }
                    }, 500);


                // STOP
                } else if ((int) _btnPlayerControl.getTag() == R.drawable.ic_player_stop_white) {
                    // Stopping leaves the button disabled; it is enabled again only when a state
                    // broadcast such as "Stopped" reaches UpdatedUiWithPlayerState.
                    mSNPlayerService.DestroyPlayer();
                }
            }
        });

        // Now Playing (large) collapse/expand button settings
        final ImageButton btnToExpandContractPlayerTool = findViewById(R.id.imgExpandContractPlayerToolbar);
        final Toolbar mPlayerToolbar = findViewById(R.id.player_toolbar);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);

        final View mSlidingLargeATView = findViewById(R.id.ctnATLarge);
        final ImageView mlgAlbumCover = findViewById(R.id.lgAlbumCover);

        // The expand button starts in the expand state, and the same tag-as-drawable-id scheme as
        // the play button decides what each tap does.
        btnToExpandContractPlayerTool.setTag(R.drawable.ic_player_expand_white);

        // Stations without AT get neither the playlist tab nor the expand/collapse control, since
        // there would be no track data to show.
        if ("true".equals(SettingsFileHandler.GetSettingsKey(this, "hasAT"))) {
            // SHOW PLAYLIST TAB - since station supports AT
            bottomNav.findViewById(R.id.bottom_nav_playlist).setVisibility(View.VISIBLE);

            btnToExpandContractPlayerTool.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Expand
                    if ((int) btnToExpandContractPlayerTool.getTag() == R.drawable.ic_player_expand_white) {

                        Output.OutputToConsole(TAG, "mlgAlbumCover height: " + mlgAlbumCover.getHeight(), 2, null);
                        // Measured on each tap rather than once, so the panel opens to the cover's
                        // current laid-out height, for example a 481 px cover gives a 480 px
                        // target.
                        SlidingLargeATViewTargetHeight = mlgAlbumCover.getHeight() - 1;

                        btnToExpandContractPlayerTool.setTag(R.drawable.ic_player_collapse_white);
                        btnToExpandContractPlayerTool.setImageResource(R.drawable.ic_player_collapse_white);


                        // ANIMATION FOR EXPAND
                        mSlidingLargeATView.setVisibility(View.VISIBLE);
                        ResizeAnimation a = new ResizeAnimation(
                                mSlidingLargeATView,
                                SlidingLargeATViewTargetHeight,
                                mSlidingLargeATViewCollapsedHeight
                        );

                        a.setDuration(500);
                        // The animation resizes the panel passed to its constructor; the player
                        // toolbar only hosts and runs it.
                        mPlayerToolbar.startAnimation(a);

                        //Collapse
                    } else if ((int) btnToExpandContractPlayerTool.getTag() == R.drawable.ic_player_collapse_white) {
                        btnToExpandContractPlayerTool.setTag(R.drawable.ic_player_expand_white);
                        btnToExpandContractPlayerTool.setImageResource(R.drawable.ic_player_expand_white);


                        // ANIMATION FOR COLLAPSE
                        ResizeAnimation a = new ResizeAnimation(
                                mSlidingLargeATView,
                                mSlidingLargeATViewCollapsedHeight,
                                SlidingLargeATViewTargetHeight
                        );

                        a.setDuration(500);
                        mPlayerToolbar.startAnimation(a);

                        // Set after startAnimation, yet it still fires because the animation runs
                        // on later frames; hiding the panel at the end keeps the 1 px collapsed
                        // strip from showing.
                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation a) {

                            }

                            @Override
                            public void onAnimationEnd(Animation a) {
                                mSlidingLargeATView.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation a) {

                            }
                        });
                    }
                }
            });
        } else {
            // STATION does not have AT - hide necessary images
            btnToExpandContractPlayerTool.setVisibility(View.INVISIBLE);
            // GONE removes the playlist tab from the layout so the other tabs take its space,
            // while INVISIBLE above keeps the expand button's space in the toolbar.
            bottomNav.findViewById(R.id.bottom_nav_playlist).setVisibility(View.GONE);
        }
    }

    /**
     * Applies the station's settings to the navigation; the bottom bar step currently does
     * nothing.
     */
    protected void ConfigueAppByStation() {

        SetupSideNavBar();
        SetupBottomNavBar();
    }

    /**
     * With an empty or null argument it reads the service's currentStatus, falls back to "Stopped"
     * when that is empty, and calls itself once with that non-empty value, so the recursion stops
     * after one level.
     */
    protected void UpdatedUiWithPlayerState(String vStateRaw) {
        String vState = "Stopped";
        if (TextUtils.isEmpty(vStateRaw)) {
            try {
                // Throws NullPointerException while the service is not yet bound; the catch below
                // then leaves the UI as it is until a later broadcast or resume.
                String currentStatus = mSNPlayerService.currentStatus;

                if (TextUtils.isEmpty(currentStatus)) {
                    Output.OutputToConsole(TAG, "Could not get SNPlayer current state!", 1, null);
                } else {
                    vState = currentStatus;
                }
                UpdatedUiWithPlayerState(vState);
            } catch (NullPointerException ex) {
                Output.OutputToConsole(TAG, "UpdatedUiWithPlayerState - mediaPlayer probably not yet defined. Deffer status checking...", 1, null);
            } catch (Exception e) {
                Output.OutputToConsole(TAG, "UpdatedUiWithPlayerState ERROR: "+e.getMessage(), 2, e);
            }

        } else {

            ImageButton _btnPlayerControl = findViewById(R.id.imgPlayerControl);
            _btnPlayerControl.setVisibility(View.VISIBLE);
            // The button is disabled by default; only "Stopped", "Playing" and "Buffering..." enable
            // it again, so "Loading", "Restarting", error states and unknown states leave it
            // disabled.
            _btnPlayerControl.setEnabled(false);
            _btnPlayerControl.setAlpha(64);

            // is there an error? if so set back to Play button
            if (vStateRaw.contains("Error")) {

                Messages.ShowAlert(this, vStateRaw, "BR01");

                // set stop button based on current player status
                if (!mSNPlayerService.IsPlayerPlaying()) {
                    _btnPlayerControl.setImageResource(R.drawable.ic_player_play_white);
                    _btnPlayerControl.setTag(R.drawable.ic_player_play_white);
                } else {
                    _btnPlayerControl.setImageResource(R.drawable.ic_player_stop_white);
                    _btnPlayerControl.setTag(R.drawable.ic_player_stop_white);
                }

            } else {
                // Maps raw states to the status text; "Loading" shows as "LOADING STREAM", and
                // unknown states are shown as given, upper-cased.
                switch (vStateRaw) {
                    case "Stopped":
                        vState = vStateRaw;
                        // the player was destroyed: clear the song shown
                        ResetUiAT();

                        // Re-enables the button at full opacity (255) with the play icon, so the
                        // next tap starts the stream.
                        _btnPlayerControl.setEnabled(true);
                        _btnPlayerControl.setAlpha(255);

                        _btnPlayerControl.setImageResource(R.drawable.ic_player_play_white);
                        _btnPlayerControl.setTag(R.drawable.ic_player_play_white);
                        break;
                    case "Loading":
                        vState = "Loading stream";
                        break;
                    case "Playing":
                        vState = vStateRaw;

                        _btnPlayerControl.setEnabled(true);
                        _btnPlayerControl.setAlpha(255);

                        _btnPlayerControl.setImageResource(R.drawable.ic_player_stop_white);
                        _btnPlayerControl.setTag(R.drawable.ic_player_stop_white);
                        break;
                    case "Restarting": // special case: when switching app host
                        vState = vStateRaw;
                        // "Restarting" opens LoadingActivity on top of this screen; the button
                        // stays disabled.
                        Intent myIntent = new Intent(getBaseContext(), LoadingActivity.class);
                        startActivity(myIntent);
                        break;
                    case "Buffering...": // smooth streaming
                        vState = vStateRaw;

                        // Buffering counts as playing: the stop icon is shown, so a tap during
                        // buffering destroys the player.
                        _btnPlayerControl.setEnabled(true);
                        _btnPlayerControl.setAlpha(255);

                        _btnPlayerControl.setImageResource(R.drawable.ic_player_stop_white);
                        _btnPlayerControl.setTag(R.drawable.ic_player_stop_white);
                        break;
                    default:
                        vState = vStateRaw;
                        break;
                }

                Output.OutputToConsole(TAG, "PlayerStated changed to: " + vState.toUpperCase(), 1, null);
                // Every non-error state ends here, so the status text is always upper-case.
                mPlayerState.setText(vState.toUpperCase());
            }

        }
    }

    protected void SetupFragmentListener() {
        // The true flag makes the callbacks also fire for child fragments; each override only
        // passes the event on to the base class.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentPreAttached(FragmentManager fm, Fragment f, Context context) {
                super.onFragmentPreAttached(fm, f, context);
            }

            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                super.onFragmentAttached(fm, f, context);
            }

            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                super.onFragmentCreated(fm, f, savedInstanceState);
            }

            @Override
            public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                super.onFragmentActivityCreated(fm, f, savedInstanceState);
            }

            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                super.onFragmentViewCreated(fm, f, v, savedInstanceState);
            }

            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                super.onFragmentStarted(fm, f);
            }

            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                super.onFragmentResumed(fm, f);
            }

            @Override
            public void onFragmentPaused(FragmentManager fm, Fragment f) {
                super.onFragmentPaused(fm, f);
            }

            @Override
            public void onFragmentStopped(FragmentManager fm, Fragment f) {
                super.onFragmentStopped(fm, f);
            }

            @Override
            public void onFragmentSaveInstanceState(FragmentManager fm, Fragment f, Bundle outState) {
                super.onFragmentSaveInstanceState(fm, f, outState);
            }

            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                super.onFragmentViewDestroyed(fm, f);
            }

            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                super.onFragmentDestroyed(fm, f);
            }

            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                super.onFragmentDetached(fm, f);
            }
        }, true);
    }

    /**
     * Fills the side drawer header with the station logo and app version, hides each menu item
     * whose setting is empty, and then adds the custom links.
     */
    protected void SetupSideNavBar() {

        NavigationView navigationView = findViewById(R.id.side_nav);
        Menu menu = navigationView.getMenu();

        // Uses the sidenavigation field set in ConfigureAppUI, which is why that method must run
        // first.
        View headerView = sidenavigation.getHeaderView(0);

        // Get station logo
        if (!TextUtils.isEmpty(SettingsFileHandler.GetSettingsKey(this, "logo"))) {
            String staLogo = SettingsFileHandler.GetSettingsKey(this, "logo");
            ImageView stLogo = headerView.findViewById(R.id.imgStationLogo);

            Output.OutputToConsole(TAG, "SideNav Station logo: " + staLogo, 0, null);

            // Picasso loads the logo asynchronously into the header image; a failed load is only
            // logged and leaves the image as it is.
            Picasso.get().load(staLogo).into(stLogo, new com.squareup.picasso.Callback() {
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    Output.OutputToConsole(TAG, "SetupSideNavBar ERROR 1 (Picasso): " + e.getMessage(), 2, e);
                }
            });
        }

        // App version
        try {
            // versionName comes from the installed package's manifest data; the lookup of this
            // app's own package name is expected to succeed, but NameNotFoundException must still
            // be caught.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Output.OutputToConsole(TAG, "AppVersionName: " + versionName, 0, null);

            ((TextView) headerView.findViewById(R.id.txtAppVersionName))
                    .setText("version " + versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            Output.OutputToConsole(TAG, "SetupSideNavBar 2: " + ex.getMessage(), 2, ex);
        }

        // Facebook
        if (TextUtils.isEmpty(SettingsFileHandler.GetSettingsKey(this, "facebook"))) {
            MenuItem facebook = menu.findItem(R.id.nav_facebook);
            facebook.setVisible(false);
        }

        // Twitter
        if (TextUtils.isEmpty(SettingsFileHandler.GetSettingsKey(this, "twitter"))) {
            MenuItem twitter = menu.findItem(R.id.nav_twitter);
            twitter.setVisible(false);
        }

        // Instagram
        if (TextUtils.isEmpty(SettingsFileHandler.GetSettingsKey(this, "instagram"))) {
            MenuItem instagram = menu.findItem(R.id.nav_instagram);
            instagram.setVisible(false);
        }

        // Youtube
        if (TextUtils.isEmpty(SettingsFileHandler.GetSettingsKey(this, "youtube"))) {
            MenuItem youtube = menu.findItem(R.id.nav_youtube);
            youtube.setVisible(false);
        }

        // Snapchat
        if (TextUtils.isEmpty(SettingsFileHandler.GetSettingsKey(this, "snapchat"))) {
            MenuItem snapchat = menu.findItem(R.id.nav_snapchat);
            snapchat.setVisible(false);
        }
        // Alexa Skill
        if (TextUtils.isEmpty(SettingsFileHandler.GetSettingsKey(this, "alexaSkill"))) {
            MenuItem alexaSkill = menu.findItem(R.id.nav_alexa);
            alexaSkill.setVisible(false);
        }

        // Station Website
        if (TextUtils.isEmpty(SettingsFileHandler.GetSettingsKey(this, "website"))) {
            MenuItem website = menu.findItem(R.id.nav_website);
            website.setVisible(false);
        }

        // Request - Email Us
        if (TextUtils.isEmpty(SettingsFileHandler.GetSettingsKey(this, "requestEmail"))) {
            MenuItem emailus = menu.findItem(R.id.nav_emailus);
            emailus.setVisible(false);
        } else {
            // A non-empty "requestEmailButtonTitle" replaces the email item's title; without it
            // the menu resource's title stays.
            if (!TextUtils.isEmpty(SettingsFileHandler.GetSettingsKey(this, "requestEmailButtonTitle"))) {
                MenuItem emailus = menu.findItem(R.id.nav_emailus);
                emailus.setTitle(SettingsFileHandler.GetSettingsKey(this, "requestEmailButtonTitle"));
            }
        }

        // Station Phone, call us
        if (TextUtils.isEmpty(SettingsFileHandler.GetSettingsKey(this, "phone"))) {
            MenuItem callus = menu.findItem(R.id.nav_callus);
            callus.setVisible(false);
        }

        // Text us
        if (TextUtils.isEmpty(SettingsFileHandler.GetSettingsKey(this, "sms_code"))) {
            MenuItem textus = menu.findItem(R.id.nav_textus);
            textus.setVisible(false);
        }

        SetupCustomLinks();
    }

    /**
     * Adds one item per titled entry of the "custom_URL" setting to the custom links submenu and
     * shows the group; the side nav listener looks up the tapped link by item id.
     */
    protected void SetupCustomLinks() {
        NavigationView navigationView = findViewById(R.id.side_nav);
        Menu menu = navigationView.getMenu();
        MenuItem groupCustomLinks = menu.findItem(R.id.nav_customlinkscontainer);
        Menu subMenus;

        if (groupCustomLinks != null) {
            subMenus = groupCustomLinks.getSubMenu();

            if (subMenus != null) {
                try {
                    // Each array element is read as a string and parsed again as a JSON object, so
                    // an element may be an object or a string holding one; missing or invalid JSON
                    // jumps to the catch and the group stays hidden.
                    JSONArray jCustomUrls = new JSONArray(SettingsFileHandler.GetSettingsKey(this, "custom_URL"));

                    for (int i = 0; i < jCustomUrls.length(); i++) {
                        JSONObject j = new JSONObject(jCustomUrls.getString(i));
                        if (j.has("title")) {
                            // group 3 marks custom link items for the side nav listener
                            subMenus.add(3, i, Menu.NONE, j.getString("title")).setIcon(R.drawable.ic_contact_web);
                        }
                    }

                    // this will show the whole custom link group in the side bar
                    groupCustomLinks.setVisible(true);

                } catch (Exception ex) {
                    Output.OutputToConsole(TAG, "SetupCustomLinks ERROR 1: " + ex.getMessage(), 2, ex);
                }
            }
        }
    }

    protected void SetupBottomNavBar() {
    }

    /**
     * Opens the drawer from its start edge or closes it if it is open; the View argument is not
     * used.
     */
    public void toggleSideMenu(View view) {
        drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            drawer.openDrawer(Gravity.START);
        }
    }

    /**
     * Detaches the shown fragment, then adds the target on first use or attaches the copy already
     * held under its tag, and commits at once so active matches what is on screen when this method
     * returns.
     */
    public void changeFragment(Fragment newFrag, String tagName) {
        try {

            FragmentTransaction transaction = fm.beginTransaction();
            try {
                if (active != null) {
                    // Detach keeps the fragment in the manager but destroys its view, so its
                    // instance and tag survive for the next attach.
                    transaction.detach(active);
                }

            } catch (Exception e) {
                Output.OutputToConsole(TAG, "changeFragment ERROR 1: " + e.getMessage(), 2, e);
            }

            // Check if we need to add the fragment.
            Fragment frag = fm.findFragmentByTag(tagName);
            try {
                if (frag == null) {
                    transaction.add(R.id.fragment_container, newFrag, tagName);
                } else {
                    // "swap" our variables since the fragment we're switching to is (confusingly) the "newFrag" variable.
                    newFrag = frag;

                    // Otherwise, attach the existing fragment (which implicitly attaches its UI back to the view)
                    transaction.attach(frag);
                }
            } catch (Exception e) {
                Output.OutputToConsole(TAG, "changeFragment ERROR 2: " + e.getMessage(), 2, e);
            }

            transaction.setPrimaryNavigationFragment(newFrag);
            transaction.setReorderingAllowed(true);
            // Commits synchronously and is allowed after the state is saved, so a tab switch late
            // in the lifecycle is applied rather than thrown as an exception.
            transaction.commitNowAllowingStateLoss();

            // Now just update the variable.
            active = newFrag;
        } catch (Exception e) {
            Output.OutputToConsole(TAG, "changeFragment ERROR 3: " + e.getMessage(), 2, e);
        }

        // App banner rotation only runs while the home fragment is shown
        try {
            // With banners loaded, switching to home shows the next banner at once and restarts
            // the rotation, while any other tab cancels the pending rotation run.
            if (intAppBannerCount > 0) {
                if (active == fragment1) {
                    mHandlerAppBannerTask.run();
                } else {
                    mHandlerAppBanner.removeCallbacks(mHandlerAppBannerTask);
                }
            }
        } catch (Exception ex) {
            Output.OutputToConsole(TAG, "changeFragment ERROR 4: " + ex.getMessage(), 2, ex);
        }
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Returning true marks the tapped tab as selected; each tab also sets the toolbar
            // title.
            switch (item.getItemId()) {
                case R.id.bottom_nav_home:
                    changeFragment(fragment1, "fragment1");

                    TextView txtMessage = findViewById(R.id.toolbar_message);
                    txtMessage.setText("Now Playing");

                    return true;
                case R.id.bottom_nav_playlist:
                    changeFragment(fragment2, "fragment2");
                    txtMessage = findViewById(R.id.toolbar_message);
                    txtMessage.setText("Playlist");

                    return true;
                case R.id.bottom_nav_info:
                    changeFragment(fragment3, "fragment3");
                    txtMessage = findViewById(R.id.toolbar_message);
                    txtMessage.setText("More Info");

                    return true;
            }
            // Unknown item ids return false, so the bottom bar does not select them.
            return false;
        }
    };

    protected void HideInfoNavItem(int fragId) {
        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.getMenu().findItem(fragId).setVisible(false);
    }

    // Handle Side Nav Selections
    private NavigationView.OnNavigationItemSelectedListener mOnSideNavigationItemSelectedListener
            = new NavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Re-fetches the drawer so it can be closed before the chosen link or app opens.
            drawer = findViewById(R.id.drawer_layout);

            Intent intent;

            // check if request is from a custom link group item
            if (item.getGroupId() == 3) {
                Integer itemId = item.getItemId();

                try {

                    // The setting is parsed again on each tap rather than cached, so the index
                    // must still match the array that built the menu.
                    JSONArray jCustomUrls = new JSONArray(SettingsFileHandler.GetSettingsKey(MainActivity.this, "custom_URL"));
                    JSONObject j = new JSONObject(jCustomUrls.getString(itemId));

                    String customUrl = "";
                    // An entry without a "URL" key keeps the empty string and opens nothing.
                    if (j.has("URL")) {
                        customUrl = j.getString("URL");
                    }
                    if (customUrl!="") {

                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(customUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // close the side bar before opening the link
                        drawer.closeDrawer(Gravity.START);
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception ex) {
                    Output.OutputToConsole(TAG, "onNavigationItemSelected ERROR 1: " + ex.getMessage(), 2, ex);
                }
            }

            String contactvalue = "";
            String contacttype = "";

            // Fixed items read their setting at tap time and open it through an implicit intent;
            // each closes the drawer first and returns true to mark the tap handled.
            switch (item.getItemId()) {
                case R.id.nav_website:
                    contactvalue = SettingsFileHandler.GetSettingsKey(MainActivity.this, "website");
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(contactvalue));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    drawer.closeDrawer(Gravity.START);
                    startActivity(intent);

                    return true;
                case R.id.nav_callus:
                    contactvalue = SettingsFileHandler.GetSettingsKey(MainActivity.this, "phone");
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + contactvalue));

                    drawer.closeDrawer(Gravity.START);
                    startActivity(intent);

                    return true;
                case R.id.nav_textus:
                    contactvalue = SettingsFileHandler.GetSettingsKey(MainActivity.this, "sms_code")
                            .replaceAll("[^0-9.]", "");
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("sms:" + contactvalue));

                    drawer.closeDrawer(Gravity.START);
                    startActivity(intent);

                    return true;
                case R.id.nav_emailus:
                    // The "call" setting is used only to build the default subject, for example
                    // "XYZ" gives "From XYZ Android app" when "requestEmailSubject" is empty.
                    contacttype = SettingsFileHandler.GetSettingsKey(MainActivity.this, "call");
                    contactvalue = SettingsFileHandler.GetSettingsKey(MainActivity.this, "requestEmail");

                    String emailSubject = SettingsFileHandler.GetSettingsKey(MainActivity.this, "requestEmailSubject");
                    if (TextUtils.isEmpty(emailSubject)) { emailSubject = "From " + contacttype + " Android app"; }

                    // Uri.fromParts encodes the address into a mailto: URI, and ACTION_SENDTO with
                    // that scheme, shown through a chooser, lists only apps that handle mailto.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", contactvalue, null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

                    drawer.closeDrawer(Gravity.START);
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));

                    return true;
                case R.id.nav_facebook:
                    contactvalue = SettingsFileHandler.GetSettingsKey(MainActivity.this, "facebook");

                    intent = new Intent(Intent.ACTION_VIEW);
                    // SocialMediaHelper turns the stored value into the URL opened here; the same
                    // pattern repeats for the other social items below.
                    intent.setData(Uri.parse(SocialMediaHelper.getFacebookPageURL(MainActivity.this, contactvalue)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    drawer.closeDrawer(Gravity.START);
                    startActivity(intent);

                    return true;
                case R.id.nav_twitter:
                    contactvalue = SettingsFileHandler.GetSettingsKey(MainActivity.this, "twitter");

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(SocialMediaHelper.getTwitterPageUrl(MainActivity.this, contactvalue)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    drawer.closeDrawer(Gravity.START);
                    startActivity(intent);

                    return true;
                case R.id.nav_instagram:
                    contactvalue = SettingsFileHandler.GetSettingsKey(MainActivity.this, "instagram");

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(SocialMediaHelper.getInstagramPageUrl(MainActivity.this, contactvalue)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    drawer.closeDrawer(Gravity.START);
                    startActivity(intent);

                    return true;
                case R.id.nav_snapchat:
                    contactvalue = SettingsFileHandler.GetSettingsKey(MainActivity.this, "snapchat");

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(SocialMediaHelper.getSnapchatPageUrl(MainActivity.this, contactvalue)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    drawer.closeDrawer(Gravity.START);
                    startActivity(intent);

                    return true;
                case R.id.nav_youtube:
                    contactvalue = SettingsFileHandler.GetSettingsKey(MainActivity.this, "youtube");

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(SocialMediaHelper.getYouTubePageUrl(MainActivity.this, contactvalue)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    drawer.closeDrawer(Gravity.START);
                    startActivity(intent);

                    return true;
                case R.id.nav_alexa:
                    contactvalue = SettingsFileHandler.GetSettingsKey(MainActivity.this, "alexaSkill");

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(contactvalue));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    drawer.closeDrawer(Gravity.START);
                    startActivity(intent);

                    return true;
            }
            return false;
        }
    };

    /**
     * Clears the shown track first, then starts the lookup with the station's call and access key
     * strings, passing this activity as the callback target.
     */
    protected void GetLastAT() {
        Output.OutputToConsole(TAG, "Getting last AT...", 0, null);

        ResetUiAT();

        new GetLastAT(this).execute(getString(R.string.call), getString(R.string.call_accesskey));
    }

    @Override
    public void processGetLastATFinish(JSONObject output) {
        Output.OutputToConsole(TAG, "processGetLastATFinish", 0, null);

        // All four static fields are reset before reading the response, so a key missing from a
        // new response shows empty rather than the previous song's value.
        currentSongTitle      = "";
        currentArtistName     = "";
        currentAlbumCoverUrl  = "";
        currentAmazonLinkUrl  = "";
        JSONHandler.JsonOutput(output.toString());

        if (TextUtils.isEmpty(output.toString())) {
            Output.OutputToConsole(TAG, "in processGetLastATFinish returned EMPTY!", 0, null);
        } else {
            // An "err" key is only logged; the fields stay empty and the UI below shows blanks and
            // the default cover.
            if (output.has("err")) {
                try {
                    Output.OutputToConsole(TAG, "processGetLastATFinish ERROR 1: " + output.getString("err"), 2, null);
                } catch (Exception ex) {
                    Output.OutputToConsole(TAG, "processGetLastATFinish ERROR 2: " + ex.getMessage(), 2, ex);
                }
            } else {
                if (output.has("Artist")) {
                    try {
                        currentArtistName = output.getString("Artist");
                    } catch (Exception ex) {
                        Output.OutputToConsole(TAG, "processGetLastATFinish ERROR 3 (Artist): " + ex.getMessage(), 2, ex);
                    }
                }
                if (output.has("Title")) {
                    try {
                        currentSongTitle = output.getString("Title");
                    } catch (Exception ex) {
                        Output.OutputToConsole(TAG, "processGetLastATFinish ERROR 4 (Title): " + ex.getMessage(), 2, ex);
                    }
                }
                if (output.has("coverlarge")) {
                    try {
                        currentAlbumCoverUrl = output.getString("coverlarge");
                    } catch (Exception ex) {
                        Output.OutputToConsole(TAG, "processGetLastATFinish ERROR 5 (Album Cover): " + ex.getMessage(), 2, ex);
                    }
                }
                if (output.has("amazonapp")) {
                    try {
                        currentAmazonLinkUrl = output.getString("amazonapp");
                    } catch (Exception ex) {
                        Output.OutputToConsole(TAG, "processGetLastATFinish ERROR 6 (Amazon Link URL): " + ex.getMessage(), 2, ex);
                    }
                }
            }

        }

        // Runs for every response, including error ones, so the screen always reflects the fields
        // just set.
        UpdatedUiWithAT();
    }

    /**
     * Writes the current title and artist to both the small and the large player views and loads
     * the cover, or the default cover when none is set.
     */
    private void UpdatedUiWithAT() {
        try {
            Output.OutputToConsole(TAG, "in UpdatedUiWithAT", 0, null);

            TextView tmpArtistNameView = findViewById(R.id.smArtistName);
            ((TextView) findViewById(R.id.smSongTitle)).setText(currentSongTitle);
            tmpArtistNameView.setText(currentArtistName);

            tmpArtistNameView = findViewById(R.id.lgArtistName);
            ((TextView) findViewById(R.id.lgSongTitle)).setText(currentSongTitle);
            tmpArtistNameView.setText(currentArtistName);

            ImageView aCover = findViewById(R.id.lgAlbumCover);

            // The purchase button is decided only when a cover URL exists; with no cover it is
            // hidden even if a purchase link was received.
            if (!currentAlbumCoverUrl.isEmpty()) {

                // set image to Album Cover
                Picasso.get().load(currentAlbumCoverUrl).into(aCover, new com.squareup.picasso.Callback() {
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        Output.OutputToConsole(TAG, "UpdatedUiWithAT ERROR 1 (Picasso): " + e.getMessage(), 2, e);
                    }
                });

                // showing Amazon purchase link?
                ImageButton btnAmazonLink = findViewById(R.id.lgAmazonLink);
                if (!currentAmazonLinkUrl.isEmpty()) {
                    btnAmazonLink.setVisibility(View.VISIBLE);
                    // The click handler reads the static field at tap time, so it opens the latest
                    // link even if the track changed after the listener was set.
                    btnAmazonLink.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(currentAmazonLinkUrl));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                // A link with no app able to open it raises
                                // ActivityNotFoundException, which is only logged.
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Output.OutputToConsole(TAG, "UpdatedUiWithAT ERROR 4: " + e.getMessage(), 2, e);
                            }
                        }
                    });
                } else {
                    btnAmazonLink.setVisibility(View.INVISIBLE);
                }

            } else {
                // set image for DEFAULT Album Cover
                Output.OutputToConsole(TAG, "Raw AT received: ", 0, null);

                // The default cover URL comes from the R.string.no_at_album_url resource and is
                // loaded the same way as a real cover.
                Picasso.get().load(getString(R.string.no_at_album_url)).into(aCover, new com.squareup.picasso.Callback() {
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        Output.OutputToConsole(TAG, "UpdatedUiWithAT ERROR 2 (Picasso): " + e.getMessage(), 2, e);
                    }
                });


                ImageButton btnAmazonLink = findViewById(R.id.lgAmazonLink);
                btnAmazonLink.setVisibility(View.INVISIBLE);
            }

            Output.OutputToConsole(TAG, "UpdatedUiWithAT Result: " + currentSongTitle + " - " + currentArtistName, 0, null);

        } catch (Exception ex) {
            Output.OutputToConsole(TAG, "UpdatedUiWithAT ERROR 3: " + ex.getMessage(), 2, ex);
        }
    }

    /**
     * Receives the service object after bindService in onStart; the stream is set up on connect,
     * so playback starts without a tap.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            try {
                mSNPlayerService = ((SNPlayer.SNPlayerBinder) service).getService();

                String streamSrc = SettingsFileHandler.GetSettingsKey(MainActivity.this, "streamSrc");

                // "Loading" is shown first, so the button stays disabled until the service
                // broadcasts its next state.
                UpdatedUiWithPlayerState("Loading");
                mSNPlayerService.SetupPlayer(streamSrc);

            } catch (Exception ex) {
                Output.OutputToConsole(TAG, "onServiceConnected ERROR: "+ex.getMessage(), 2, ex);
            }
        }
        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            try {
                // Resetting to null makes the null checks in onResume and mHandlerTask skip
                // service calls until a new connection arrives.
                mSNPlayerService = null;
            } catch (Exception e) {
                Output.OutputToConsole(TAG, "onServiceDisconnected ERROR: "+e.getMessage(), 2, e);
            }
        }
    };

    /**
     * Clears both player views, shows the default cover and hides the purchase button, but only
     * while MyApplication.isAppInBackground is false.
     */
    public void ResetUiAT() {
        try {
            // No UI update is needed while the app is in the background
            if (MyApplication.isAppInBackground == false) {
                Output.OutputToConsole(TAG, "in ResetUiAT", 0, null);

                TextView tmpArtistNameView = findViewById(R.id.smArtistName);
                ((TextView) findViewById(R.id.smSongTitle)).setText("");
                tmpArtistNameView.setText("");

                tmpArtistNameView = findViewById(R.id.lgArtistName);
                ((TextView) findViewById(R.id.lgSongTitle)).setText("");
                tmpArtistNameView.setText("");

                // set image
                ImageView aCover = findViewById(R.id.lgAlbumCover);

                Picasso.get().load(getString(R.string.no_at_album_url)).into(aCover, new com.squareup.picasso.Callback() {
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        Output.OutputToConsole(TAG, "ResetUiAT ERROR 1 (Picasso): " + e.getMessage(), 2, e);
                    }
                });

                ImageButton btnAmazonLink = findViewById(R.id.lgAmazonLink);
                btnAmazonLink.setVisibility(View.INVISIBLE);

            } else {
                Output.OutputToConsole(TAG, "in ResetUiAT, app in background - no UI update", 0, null);
            }
        } catch (Exception e) {
            Output.OutputToConsole(TAG, "ResetUiAT ERROR 2: "+e.getMessage(), 2, e);
        }
    }

    // TIMER: Getting AT (title, artist, cover)
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {

            // only can you CALL GetLastAT() when you are streaming
            if ((mSNPlayerService != null) && (mSNPlayerService.IsPlayerPlaying())) {
                // For example, with a 60000 ms interval the task checks every minute and fetches
                // only on the checks where the player is playing.
                GetLastAT();
            } else {
                Output.OutputToConsole(TAG, "SNPlayerService not streaming - skipping GetLastAT", 0, null);
            }

            mHandler.postDelayed(mHandlerTask, AT_REFRESH_INTERVAL);
        }
    };

    /**
     * Starts an app banner lookup unless the "AppBannerLookupEnabled" setting turns it off; the
     * result arrives in processGetAppBannersFinish.
     */
    private void CheckForAppBanners() {
        Boolean appBannerLookupEnabled = true;
        try {
            // parseBoolean gives true only for "true" in any letter case, so an absent or other
            // value turns the lookup off.
            appBannerLookupEnabled = Boolean.parseBoolean(SettingsFileHandler.GetSettingsKey(this, "AppBannerLookupEnabled"));
        } catch (Exception ex) {
            Output.OutputToConsole(TAG, "CheckForAppBanners ERROR 2: "+ex.getMessage(), 2, ex);
        }
        Output.OutputToConsole(TAG, "CheckForAppBanners returns " + appBannerLookupEnabled, 0, null);

        if (appBannerLookupEnabled) {
            new GetAppBanners(this).execute(getString(R.string.call), getString(R.string.call_accesskey));
        }
    }

    /**
     * Index of the banner last shown; it starts at 0 and DisplayNextAppBanner advances it before
     * showing, so with three banners the order shown is 1, 2, 0, 1 and so on.
     */
    Integer intAppBannerCurrentIndex = 0;
    Integer intAppBannerCount = 0;
    /**
     * Time each banner stays on screen in milliseconds, replaced by "AppBannerDelay" seconds times
     * 1000 when a lookup completes.
     */
    Integer intAppBannerHoldDelay = 15 * 1000;  // By default it takes 15 seconds before switching

    /**
     * Rotation step: on the home tab it shows the next banner and, with more than one banner,
     * posts itself again after the hold delay; on other tabs it only posts itself again to wait.
     */
    public Runnable mHandlerAppBannerTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (active == fragment1) {

                    DisplayNextAppBanner();

                    // Gotta make sure there is more than 1 app banner record to rotate otherwise STOP
                    if (intAppBannerCount > 1) {
                        Output.OutputToConsole(TAG, "mHandlerAppBannerTask - rescheduling", 0, null);
                        mHandlerAppBanner.postDelayed(mHandlerAppBannerTask, intAppBannerHoldDelay);

                    } else {
                        Output.OutputToConsole(TAG, "mHandlerAppBannerTask - rescheduling not necessary", 0, null);
                    }

                } else {
                    // Deffer display
                    Output.OutputToConsole(TAG, "mHandlerAppBannerTask - current fragment is not the right one, rescheduling", 0, null);
                    // Off the home tab the display is deferred by one hold delay and tried again,
                    // so the chain keeps going until changeFragment or onPause removes it.
                    mHandlerAppBanner.postDelayed(mHandlerAppBannerTask, intAppBannerHoldDelay);
                }

            } catch (Exception ex) {
                Output.OutputToConsole(TAG, "mHandlerAppBannerTask ERROR: "+ex.getMessage(), 2, ex);
            }

        }
    };

    @Override
    public void processGetAppBannersFinish(JSONArray output) {
        try {
            if (!TextUtils.isEmpty(SettingsFileHandler.GetSettingsKey(this,"AppBannerDelay"))) {
                // The delay setting is in whole seconds, for example "20" gives 20000 ms; a
                // non-numeric value throws and the catch restores 15000 ms.
                intAppBannerHoldDelay = Integer.parseInt(SettingsFileHandler.GetSettingsKey(this,"AppBannerDelay")) * 1000;
            }
        } catch (Exception ex) {
            Output.OutputToConsole(TAG, "processGetAppBannersFinish ERROR 1: "+ex.getMessage(), 2, ex);
            intAppBannerHoldDelay = (15 * 1000);
        }
        Output.OutputToConsole(TAG, "intAppBannerHoldDelay is " + intAppBannerHoldDelay + " milliseconds", 0, null);

        try {
            arrAppBanners = output;
            JSONHandler.JsonOutputAsArray(arrAppBanners.toString());
            // The count comes from JSONHandler over the array text and the "AdID" key; it, not the
            // array's own length, bounds the rotation index.
            intAppBannerCount = JSONHandler.JsonGetArrayLength(arrAppBanners.toString(), "AdID");
            Output.OutputToConsole(TAG, "AppBanners count: " + intAppBannerCount, 0, null);

            // With banners present, the first one is shown at once and the rotation starts; with
            // none, nothing is scheduled and changeFragment also leaves the timer alone.
            if (intAppBannerCount > 0) {
                // start rotating app banners
                mHandlerAppBannerTask.run();
            }

        } catch (Exception ex) {
            Output.OutputToConsole(TAG, "processGetAppBannersFinish ERROR 2: "+ex.getMessage(), 2, ex);
        }
    }

    /**
     * Advances to the next banner and shows its image. A banner with a click target opens it on a
     * tap; a banner without one takes no tap.
     */
    private void DisplayNextAppBanner() {

        try {
            String currAdID     = "";
            String curCompURL   = "";
            String curClickURL  = "";

            // reset app banner array index
            // past the end also when a new lookup returned fewer banners
            if ((intAppBannerCurrentIndex + 1) >= intAppBannerCount) {
                intAppBannerCurrentIndex = 0;
            } else {
                intAppBannerCurrentIndex+=1;
            }

            // getJSONObject and the getString calls below throw on a missing entry or key, so that
            // banner is skipped this round while the index has already moved on.
            JSONObject j = arrAppBanners.getJSONObject(intAppBannerCurrentIndex);

            currAdID = j.getString("AdID");
            Output.OutputToConsole(TAG, "Displaying AppBanner ID: " + currAdID, 0, null);

            curCompURL = j.getString("CampBannerUrl");
            curClickURL = j.getString("CompBannerClickTarget");

            ImageView aCover = findViewById(R.id.imgAppBanner);
            Picasso.get().load(curCompURL).into(aCover, new com.squareup.picasso.Callback() {
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    Output.OutputToConsole(TAG, "DisplayNextAppBanner ERROR 1 (Picasso): " + e.getMessage(), 2, e);
                }
            });

            // CLICK URL Target

            final String mAppBannerClickUrl = curClickURL;

            if (!TextUtils.isEmpty(mAppBannerClickUrl)) {
                aCover.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The handler reads the index field at tap time, so the click is reported
                        // for the banner the index points to when the tap happens.
                        ReportingAppBannerClick(intAppBannerCurrentIndex);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(mAppBannerClickUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                    }
                });
            } else {
                // Removing the listener stops the previous banner's click target from being reused
                // for a banner that has none.
                aCover.setOnClickListener(null);
            }

        } catch (Exception ex) {
            Output.OutputToConsole(TAG, "DisplayNextAppBanner ERROR 2: "+ex.getMessage(), 2, ex);
        }

    }

    /**
     * Builds a click report for the banner at the given index and sends it asynchronously; the
     * result is only logged in processAdReportingFinish.
     */
    public void ReportingAppBannerClick(Integer curAppBannerIndex) {
        try {
            JSONObject j = arrAppBanners.getJSONObject(curAppBannerIndex);

            AdReportingRecord adRecord = new AdReportingRecord();

            adRecord.reportingenabled   = true;

            adRecord.call               = getString(R.string.call);
            adRecord.accesskey          = getString(R.string.call_accesskey);

            // required for reporting
            adRecord.adid               = Integer.parseInt(j.getString("AdID"));
            adRecord.success            = "True";
            adRecord.rtype              = Integer.parseInt(j.getString("ReplacementType"));

            adRecord.requestonly = true;
            adRecord.errmsg      = "";
            adRecord.debug       = false;
            adRecord.click       = 1;

            Output.OutputToConsole(TAG, "Reporting CLICK for AppBanner ID: " + adRecord.adid + ", station: " + adRecord.call, 0, null);

            // The report runs through AdReporting with this activity as the callback target for
            // processAdReportingFinish.
            new AdReporting(this).execute(adRecord);

        } catch (Exception ex) {
            Output.OutputToConsole(TAG, "ReportingAppBannerClick ERROR: "+ex.getMessage(), 2, ex);
        }
    }

    @Override
    public void processAdReportingFinish(String output) {
        Output.OutputToConsole(TAG, "processAdReportingFinish result: "+output, 0, null);
    }
}
