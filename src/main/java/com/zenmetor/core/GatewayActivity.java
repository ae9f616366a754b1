package com.zenmetor.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.instreamatic.adman.Adman;
import com.instreamatic.adman.AdmanRequest;
import com.instreamatic.adman.IAdman;
import com.instreamatic.adman.Region;
import com.instreamatic.adman.Type;
import com.instreamatic.adman.event.AdmanEvent;
import com.instreamatic.adman.view.IAdmanView;
import com.instreamatic.adman.view.generic.DefaultAdmanView;
import com.instreamatic.adman.voice.AdmanVoice;
import com.instreamatic.adman.voice.VoiceEvent;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.configuration.LogoConfig;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.events.ErrorEvent;
import com.longtailvideo.jwplayer.events.FullscreenEvent;
import com.longtailvideo.jwplayer.events.PlaylistCompleteEvent;
import com.longtailvideo.jwplayer.events.PlaylistEvent;
import com.longtailvideo.jwplayer.events.SetupErrorEvent;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;
import com.zenmetor.bbridge.AdReporting;
import com.zenmetor.bbridge.AdReportingRecord;
import com.zenmetor.bbridge.GetAppGateways;
import com.zenmetor.instreamatic.CustomPreroll;
import com.zenmetor.instreamatic.VoiceAdmanView;
import com.zenmetor.jwplayer.JWEventHandler;
import com.zenmetor.jwplayer.KeepScreenOnHandler;
import com.zenmetor.utils.JSONHandler;
import com.zenmetor.utils.Output;
import com.zenmetor.utils.Randomizer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one pre-roll gateway before MainActivity. It fetches the station gateways, then chooses a
 * station ad, an Instreamatic ad, both by lottery, or neither.
 */
public class GatewayActivity extends AppCompatActivity
        implements
            VideoPlayerEvents.OnFullscreenListener,
            VideoPlayerEvents.OnPlaylistListener,
            VideoPlayerEvents.OnPlaylistCompleteListener,
            VideoPlayerEvents.OnSetupErrorListener,
            VideoPlayerEvents.OnErrorListener,
            GetAppGateways.GetAppGatewaysInterface<JSONArray>,
            AdReporting.AdReportingInterface<String>,
            AdmanEvent.Listener,
            VoiceEvent.Listener
{

    private IAdman adman;
    private DefaultAdmanView admanView;
    private JWPlayerView mPlayerView;
    private CoordinatorLayout mCoordinatorLayout;
    private JWEventHandler mEventHandler;
    /**
     * Static, so StartMainActivity can launch from the last activity instance that ran onCreate.
     */
    private static Context mContext;
    private static final String TAG = "SURFER: " + GatewayActivity.class.getSimpleName();
    /**
     * Static and shared; ProcessGatewayTag fills it, and the impression and click reports send its
     * current field values.
     */
    private static AdReportingRecord objARR;

    /**
     * Holds the raw array from GetAppGateways. ProcessGatewayTag reads entry 0 from it, and it is
     * null after a failed count.
     */
    JSONArray arrGateways;//used globally such that ProcessGatewayTag() can access the variable for the selected ad

    //instreamatic variables
    Boolean bolInstreamaticEnabled = false;
    Integer intInstreamaticSiteID = 0;
    Integer intInstreamaticTrainingSiteID = 0;
    Integer intStationGatewayCount = 0;
    Boolean bolReportCustomPrerollPlayback = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway);
        // Assigned before any async work starts, because the later callbacks use this context to
        // start MainActivity.
        mContext = this;

        // lookup and hold onto the JWPlayerView
        mPlayerView = findViewById(R.id.jwplayer);
        mCoordinatorLayout = findViewById(R.id.activity_jwplayerview);

        // Assign some player listeners to the JWPlayerView
        mPlayerView.addOnFullscreenListener(this);
        mPlayerView.addOnPlaylistListener(this);
        mPlayerView.addOnPlaylistCompleteListener(this);
        mPlayerView.addOnSetupErrorListener(this);
        mPlayerView.addOnErrorListener(this);

        // Keep the screen on during playback
        new KeepScreenOnHandler(mPlayerView, getWindow());

        // Assign some player listeners for a more advanced Activity lifecycle
        mEventHandler = new JWEventHandler(mPlayerView, getBaseContext());

        //call service to see if Instreamatic should be used and return site id
        bolInstreamaticEnabled = CustomPreroll.IsServiceEnabled(this);

        // A site id of 0 counts as "no Instreamatic account" in GatewayDirector, even if the
        // service is enabled.
        intInstreamaticSiteID = CustomPreroll.GetSiteID(this);//return the SiteID of the Instreamatic account

        intInstreamaticTrainingSiteID = CustomPreroll.GetTrainingSiteID(this);//return the training SiteID of the Instreamatic account

        // A new record is made on each onCreate; its fields stay at their defaults until
        // ProcessGatewayTag runs.
        objARR = new AdReportingRecord();//AdReportingRecord in BBridge package

        //all station approved gateways - retrieved by the GetAppGateways class
        // Runs off the UI thread; the decision logic only continues in
        // processGetAppGatewaysFinish.
        new GetAppGateways(this).execute(getString(R.string.call), getString(R.string.call_accesskey));
    }

    /*
     * This method picks which gateway to show, based on the station gateway count and the Instreamatic availability
     */
    private void GatewayDirector() {

        //path one - no station gateway, but ready to show instreamatic preroll
        if (intStationGatewayCount == 0 && bolInstreamaticEnabled == true && intInstreamaticSiteID > 0) {
            // Path one: no station gateway, and Instreamatic is enabled with a positive site id.
            Output.OutputToConsole(TAG, "no station gateway, OK try Instreamatic", 1, null);
            InitializingAdMan();
        }

        //path two - gateway was returned, but no Instreamatic preroll ready to show
        else if (intStationGatewayCount > 0 && (bolInstreamaticEnabled == false || intInstreamaticSiteID == 0)) {
            // Path two: station gateways exist, but Instreamatic is disabled or has a site id of
            // 0.
            Output.OutputToConsole(TAG, "station gateway found, not OK try Instreamatic", 1, null);
            ProcessGatewayTag();
        }

        //path three - no station gateway and no Instreamatic preroll ready to show
        else if (intStationGatewayCount == 0 && (bolInstreamaticEnabled == false || intInstreamaticSiteID == 0)) {
            // Path three: nothing to show, so go straight to the main screen.
            Output.OutputToConsole(TAG, "neither station or Instreamtic are available", 1, null);
            StartMainActivity();
        }

        //path four - both station gateway and Instreamatic preroll ready to show...use randomizer/lotto picker
        else if (intStationGatewayCount > 0 && bolInstreamaticEnabled == true && intInstreamaticSiteID > 0) {
            Output.OutputToConsole(TAG, "both station and Instreamtic are available", 1, null);

            // Expected to be 0 or 1, giving each source an even chance. Any other value falls
            // through to the anomaly branch and skips the gateway.
            Integer intLottoNumber = Randomizer.ReturnRandomNumber(2);

            if (intLottoNumber == 0) {
                Output.OutputToConsole(TAG, "STATION gateway was picked", 1, null);
                ProcessGatewayTag();
            } else if (intLottoNumber == 1) {
                Output.OutputToConsole(TAG, "INSTREAMATIC gateway was picked", 1, null);
                InitializingAdMan();
            } else {
                Output.OutputToConsole(TAG, "ANOMALY pick!", 1, null);
                StartMainActivity();
            }
        } else {
            //reached only with negative counts or site ids
            Output.OutputToConsole(TAG, "unknown condition", 1, null);
            StartMainActivity();
        }
    }

    /*
     * OVERRIDE - interface from GetAppGateways class where a response is received from 'response from an asyncronous task'
     *
     * This method receives the JSONArray response from the async call for all possible gateways associated with the app, the method
     * then counts the entries and hands over to GatewayDirector.
     */
    @Override
    public void processGetAppGatewaysFinish(JSONArray getAppGatewaysFinish) {

        //check for validity before saving
        JSONArray objJSONArray = JSONHandler.JsonOutputAsArray(String.valueOf(getAppGatewaysFinish));

        //save the returned array to a global class variable
        arrGateways = getAppGatewaysFinish;

        // isEmpty on toString catches an array that prints as empty text; an empty array "[]"
        // still passes and gets counted below.
        if (getAppGatewaysFinish != null && !TextUtils.isEmpty(getAppGatewaysFinish.toString()))
        {
            try
            {
                Output.OutputToConsole(TAG, "processGetGatewaysFinish result:", 0, null);
                Output.OutputToConsole(TAG, getAppGatewaysFinish.toString(), 0, null);

                //get count
                intStationGatewayCount = JSONHandler.JsonGetArrayLength(getAppGatewaysFinish.toString(), "AdID");

                //pick the gateway to play
                GatewayDirector();
            }
            catch (Exception e)
            {
                //log the error
                Output.OutputToConsole(TAG, "processGetGatewaysFinish ERROR: " + e.getMessage(), 2, e);

                //set count to 0
                arrGateways = null;
                // Clearing both keeps later code from reading a half-processed array. A count of 0
                // also makes the director skip ProcessGatewayTag.
                intStationGatewayCount = 0;

                //activate director
                GatewayDirector();
            }
        }
        else
        {
            Output.OutputToConsole(TAG, "processGetGatewaysFinish: result is NULL or EMPTY!", 1, null);

            //set count to 0
            intStationGatewayCount = 0;

            //activate director
            GatewayDirector();
        }
    }



    /*
     * This method takes the first station gateway from arrGateways, fills the ad reporting record
     * and starts playback of the gateway.
     */
    private void ProcessGatewayTag() {
        try {

            Output.OutputToConsole(TAG, "Gateway count: " + intStationGatewayCount, 0, null);

            // Always the first gateway. With several station gateways, only entry 0 is ever
            // played.
            Integer intAdArrayPosition = 0;
            Output.OutputToConsole(TAG, "Station gateway picked: " + intAdArrayPosition, 0, null);



            JSONObject results = arrGateways.getJSONObject(intAdArrayPosition);

            String strAppName = results.getString("AdClient");
            String strAdName = results.getString("AdName");

            String strMediaType = results.getString("MediaType");
            String strPlaybackUrl = "";



            // Only "mp4" and "mp3" set a URL. Any other MediaType leaves the URL empty, and the
            // player then gets an empty file.
            if (strMediaType.equals("mp4"))
            {
                strPlaybackUrl = results.getString("AdFileUrlDASH");
            }
            else if (strMediaType.equals("mp3"))
            {
                strPlaybackUrl = results.getString("AdFileUrlHTML5");
            }

            Output.OutputToConsole(TAG, "mPlaybackUrl: " + strPlaybackUrl, 0, null);

            String strMediaImage = results.getString("CampBannerUrl");
            String strMediaTarget = results.getString("CompBannerClickTarget");

            //ad reporting data
            objARR.reportingenabled = Boolean.parseBoolean(results.getString("ReportingEnabled"));
            objARR.call = getString(R.string.call);
            objARR.accesskey = getString(R.string.call_accesskey);
            objARR.adid = Integer.parseInt(results.getString("AdID"));

            // JSON null comes back from getString as the text "null", so that text is mapped to
            // vendor id 0 instead of failing parseInt.
            if (!"null".equals(results.getString("VendorId")))
            {
                objARR.vid = Integer.parseInt(results.getString("VendorId"));
            }
            else
            {
                objARR.vid = 0;
            }

            objARR.success = "True";
            // ReplacementType must be numeric text; otherwise NumberFormatException is caught
            // below, nothing plays and the main activity starts.
            objARR.rtype = Integer.parseInt(results.getString("ReplacementType"));
            // The report values from here on are fixed for station gateways and do not depend on
            // the JSON entry.
            objARR.requestonly = true;
            objARR.errmsg = "";
            objARR.debug = false;

            // Runs only after every report field is set, so the impression fired by onPlaylist
            // sends a complete record.
            PlayStationGateway(strPlaybackUrl, strAdName, strMediaTarget, strMediaImage);

        } catch (Exception e) {
            Output.OutputToConsole(TAG, "ProcessGatewayTag ERROR: " + e.getMessage(), 2, e);

            // a gateway that can't be read is skipped
            StartMainActivity();
        }
    }


    /*
     * METHOD - Called from ProcessGatewayTag() to set up the player with the selected station gateway.
     */
    private void PlayStationGateway(String strPlaybackUrl, String strAdName, String strMediaTarget, String strMediaImage) {

        try
        {
            //Set gateway details
            Output.OutputToConsole(TAG, "Playing Station Gateway: " + strAdName, 0, null);
            Output.OutputToConsole(TAG, "Station Gateway URL: " + strPlaybackUrl, 0, null);
            Output.OutputToConsole(TAG, "Companion Banner Click URL: " + strMediaTarget, 0, null);
            Output.OutputToConsole(TAG, "Companion Banner URL: " + strMediaImage, 0, null);

            PlaylistItem mediaItem = new PlaylistItem.Builder()
                    .file(strPlaybackUrl)
                    .title(strAdName)
                    .description("")
                    .image(strMediaImage)
                    .build();
            List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
            playlist.add(mediaItem);

            // Built on every call, but only used when there is a click target; the icon links to
            // that target.
            LogoConfig logoConfig = new LogoConfig.Builder()
                    .file(getString(R.string.gateway_open_link_icon))
                    .hide(false)
                    .link(strMediaTarget)
                    .position("top-right")
                    .margin(20)
                    .build();

            PlayerConfig config;

            // With no click target, the logo overlay is left out so the user is not shown a link
            // that goes nowhere.
            if(!TextUtils.isEmpty(strMediaTarget))
            {
                config = new PlayerConfig.Builder()
                        .playlist(playlist)
                        .displayTitle(true)
                        .logoConfig(logoConfig)
                        .autostart(true)
                        .build();

            }
            else
            {
                config = new PlayerConfig.Builder()
                        .playlist(playlist)
                        .displayTitle(true)
                        .autostart(true)
                        .build();
            }

            // With autostart on, playback starts on setup; loading the playlist then fires
            // onPlaylist, which sends the impression.
            mPlayerView.setup(config);
        }
        catch (Exception e)
        {
            Output.OutputToConsole(TAG, "PlayStationGateway ERROR: " + e.getMessage(), 2, e);
        }
    }

    /*
     * PUBLIC METHOD - Called from event handler when JWPlayer determines that the media has finished playing
     */
    public void ProcessGatewayEnd() {

        StartMainActivity();
    }

    /**
     * click 0 marks an impression; this runs as its own async task with the current objARR values.
     */
    public void ReportingGatewayImpression() {

        //set click indicator
        objARR.click = 0;

        new AdReporting(this).execute(objARR);
    }

    /**
     * click 1 marks a click; it reuses the same shared record, so every field except click is the
     * same as in the impression.
     */
    public void ReportingGatewayClick() {
        //set click indicator
        objARR.click = 1;

        new AdReporting(this).execute(objARR);
    }

    /*
     * OVERRIDE - interface from AdReporting class where a response is received from 'response from an asyncronous task'
     *
     * This method receives the response from the async call and logs it.
     */
    @Override
    public void processAdReportingFinish(String adReportingFinish) {

        Output.OutputToConsole(TAG, "processAdReportingFinish result: " + adReportingFinish, 0, null);
    }

    /*
     * Method to start up MainActivity
     */
    public void StartMainActivity() {

        try
        {
            // Uses the static context instead of this, because the listeners below call this
            // method on a new GatewayActivity object.
            Intent sIntent = new Intent(mContext, MainActivity.class);
            mContext.startActivity(sIntent);
        }
        catch (Exception e)
        {
            Output.OutputToConsole(TAG, "StartMainActivity ERROR: " + e.getMessage(), 2, e);
        }
    }

    /**
     * Player lifecycle method stubs. Forward these calls from the Activity to
     * the corresponding events in the JWPlayerView.
     */

    @Override
    protected void onResume() {
        super.onResume();
        mPlayerView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlayerView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPlayerView.onDestroy();
    }

    /**
     * Handle configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //rebuild the Instreamatic ad view on activity rotation
        if (adman != null) {
            ((IAdmanView) adman.getModule("view")).rebuild();
        }

        // Landscape forces fullscreen and portrait leaves it, so rotating the device is enough to
        // switch modes.
        boolean fs = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        mPlayerView.setFullscreen(fs, true);
    }

    /**
     * Handle back button in fullscreen mode.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While fullscreen, Back only exits fullscreen and the key is not passed on, so the
        // activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && mPlayerView.getFullscreen()) {
            mPlayerView.setFullscreen(false, false);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * JWPlayer Listener implementation methods
     */

    @Override
    public void onPlaylist(PlaylistEvent playlistEvent) {
        //if reporting is enabled, then fire reporting object
        if (objARR.reportingenabled == true)
        {
            Output.OutputToConsole(TAG, "calling ReportingGatewayImpression", 0, null);
            //notify hit to endpoint
            ReportingGatewayImpression();
        }

    }

    @Override
    public void onPlaylistComplete(PlaylistCompleteEvent playlistCompleteEvent) {
        //return to main activity after gateway has completed
        GatewayActivity objGW = new GatewayActivity();
        objGW.ProcessGatewayEnd();
    }

    @Override
    public void onSetupError(SetupErrorEvent setupErrorEvent) {
        //return to main activity after gateway has errored
        GatewayActivity objGW = new GatewayActivity();
        objGW.StartMainActivity();
    }

    @Override
    public void onError(ErrorEvent errorEvent) {
        //return to main activity after gateway has errored
        GatewayActivity objGW = new GatewayActivity();
        objGW.StartMainActivity();
    }

    @Override
    public void onFullscreen(FullscreenEvent event) {
        // When the player enters/exits fullscreen,
        // this shows/hides the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (event.getFullscreen()) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
        // In fullscreen the layout stops fitting the system windows, so the video can cover the
        // status bar area.
        mCoordinatorLayout.setFitsSystemWindows(!event.getFullscreen());
    }


    /*
     ** This method uses the Instreamatic SDK to initialize the AdMan object for use with the RequestAd() method used later on
     * to trigger the web service call to Instreamatic SDK.  The method is called from GatewayDirector().
     */
    protected void InitializingAdMan() {
        try
        {
            Output.OutputToConsole(TAG, "Initializing AdMan (" + Type.ANY + ")", 0, null);

            //siteID value
            Integer intSiteID = 0;

            //test for custom_preroll_action and use the correct siteID
            if (CustomPreroll.GetCustomPrerollAction(this) == 1)
            {
                intSiteID = intInstreamaticTrainingSiteID;

                //set playback reporting trigger
                bolReportCustomPrerollPlayback = true;
            }
            else
            {
                intSiteID = intInstreamaticSiteID;
            }

            //log siteID
            Output.OutputToConsole(TAG, "using SiteID: " + intSiteID.toString(), 0, null);

            AdmanRequest request = new AdmanRequest.Builder()
                    .setSiteId(intSiteID)
                    .setRegion(Region.GLOBAL)
                    .setType(Type.ANY)
                    .build();

            // The voice view and voice modules must be bound before preload, and listeners added
            // before any event can fire.
            adman = new Adman(this, request);
            adman.bindModule(new VoiceAdmanView(this));
            adman.bindModule(new AdmanVoice(this));
            adman.getDispatcher().addListener(AdmanEvent.TYPE, this);
            adman.getDispatcher().addListener(VoiceEvent.TYPE, this);
            adman.preload();

            //while preloading, call SendCanShow() to send request for readiness status back on first call
            adman.sendCanShow();
        }
        catch (Exception e)
        {
            Output.OutputToConsole(TAG, "InitializingAdMan (AUDIO) ERROR: " + e.getMessage(), 2, e);
        }
    }


    /*
     ** This method monitors the phase of the Instreamatic SDK and calls the next method on the UI thread.
     */
    @Override
    public void onAdmanEvent(final AdmanEvent event) {
        try
        {
            // SDK events may arrive on other threads; the UI thread is needed to touch the player
            // and start activities.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Output.OutputToConsole(TAG, "onAdmanEvent: " + event.getType().name(), 0, null);

                    switch (event.getType()) {
                        case READY:
                            //start ad playback
                            RequestAd();
                            break;
                        case COMPLETED:
                            //test Instreamatic status and perform reporting as needed
                            if (bolReportCustomPrerollPlayback)
                            {
                                CustomPreroll.RecordCustomPrerollPlayback(GatewayActivity.this);
                            }

                            //go to main activity
                            StartMainActivity();
                            break;
                        // FAILED, NONE and SKIPPED all fall back to the station gateway when one
                        // exists, so an Instreamatic miss still shows a station ad.
                        case FAILED:
                        case NONE:
                        case SKIPPED:
                            //attempt to run station gateway if player failed for Instreamatic
                            if(intStationGatewayCount > 0) {
                                Output.OutputToConsole(TAG, "trying station gateway as backup", 0, null);

                                ProcessGatewayTag();

                            } else {
                                //go to main activity
                                StartMainActivity();
                            }
                            break;
                    }
                }
            });
        }
        catch (Exception e)
        {
            Output.OutputToConsole(TAG, "onAdmanEvent ERROR: " + e.getMessage(), 2, e);
        }
    }

    @Override
    public void onVoiceEvent(VoiceEvent event) {
        switch (event.getType()) {
            case UPDATE:
                Output.OutputToConsole(TAG, "onVoiceEvent: " + event.getType().name() + " -- " + event.getTranscript(), 0, null);
                break;
            case RESPONSE:
                // getResponse is only read for RESPONSE events; other types may carry no response.
                Output.OutputToConsole(TAG, "onVoiceEvent: " + event.getType().name() + " -- " + event.getResponse().action, 0, null);
                break;
            default:
                Output.OutputToConsole(TAG, "onVoiceEvent: " + event.getType().name(), 0, null);
                break;
        }
    }

    /*
     ** This method requests audio or video from Instreamatic using the AdMan class object.  The method uses the adman.play() method to
     * initiate playback.
     */
    protected void RequestAd() {
        try
        {
            Output.OutputToConsole(TAG, "Requesting ad...", 0, null);
            // Called only after READY, so adman is already set up and preloaded.
            adman.play();
        }
        catch (Exception e)
        {
            Output.OutputToConsole(TAG, "RequestAd ERROR: " + e.getMessage(), 2, e);
        }
    }

}
