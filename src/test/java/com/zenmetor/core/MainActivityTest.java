/*
 * Drives MainActivity in Robolectric after the loading screen has been launched and its permission
 * request granted, then checks the bottom tabs, the playlist and its refresh, the side drawer
 * items and the rotating banners. Each test calls start() first, which sets main; text, tab and
 * logs then read a label, click a bottom tab and flush the main looper, and count exact log lines.
 * Tests edit the inherited station and settings() data before start() so the app reads the changed
 * values. Waits go through host.runUntil, whose boolean result is asserted wherever the condition
 * must be reached.
 */
package com.zenmetor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Map;

/**
 * The tabs, the side menu and the app banners in MainActivity, started from LoadingActivity against
 * the BBridge stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /**
     * Null until start() runs, so every helper that reads views needs start() first.
     */
    private MainActivity main;

    private void start() throws Exception {
        // The launched activity gets its permission request answered with a grant, and follow()
        // takes the activity it went on to start; the cast fails if loading led anywhere but
        // MainActivity.
        host.answerPermissions(host.launch(), true);
        main = (MainActivity) host.follow();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void tab(int id) {
        main.findViewById(R.id.bottom_nav).findViewById(id).performClick();
        // Idling the main looper runs the posted fragment work, so the new tab's views exist
        // before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long logs(String text) {
        // Matches whole messages only, so tests compare counts before and after a step to see
        // whether a banner was shown again.
        return ShadowLog.getLogsForTag("SURFER: MainActivity").stream().filter(l -> l.msg.equals(text)).count();
    }

    @Test
    public void tabsShowHomePlaylistNewestFirstAndInfo() throws Exception {
        start();
        View home = main.findViewById(R.id.homeFragmentBackgrouond);
        // The home background becomes a BitmapDrawable only once its image has loaded, so this
        // waits on the load rather than on a fixed time.
        assertTrue(host.runUntil(() -> home.getBackground() instanceof BitmapDrawable));

        tab(R.id.bottom_nav_playlist);
        assertEquals("Playlist", text(R.id.toolbar_message));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.playlistRecycler);
        // The adapter is attached asynchronously, so both the null check and the count of four are
        // polled.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
        // Not asserted; it only gives layout time to bind the first rows before they are read.
        host.runUntil(() -> list.findViewHolderForAdapterPosition(2) != null);
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Long Way Home", ((TextView) newest.findViewById(R.id.plSongTitle)).getText().toString());
        assertEquals("Marta Quill", ((TextView) newest.findViewById(R.id.plArtistName)).getText().toString());
        assertEquals("08:14 AM", ((TextView) newest.findViewById(R.id.plPlayedTime)).getText().toString());
        // A row whose song has no purchase link hides the link view entirely (GONE) rather than
        // leaving it blank.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.plAmazonLink).getVisibility());
        newest.findViewById(R.id.plAmazonLink).performClick();
        assertEquals("https://music-store.example/album/1004", host.next().getDataString());
        // with no app for the link, the tap does nothing
        shadowOf(host.app).checkActivities(true);
        newest.findViewById(R.id.plAmazonLink).performClick();
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        shadowOf(host.app).checkActivities(false);

        // swipe to refresh with no answer from the service
        host.server.stop();
        // The playlist fragment is found by its tag, and calling onRefresh directly takes the
        // place of the swipe gesture.
        PlaylistFragment playlist = (PlaylistFragment) main.getSupportFragmentManager().findFragmentByTag("fragment2");
        playlist.onRefresh();
        // With the server stopped the fetch fails, the empty-playlist message is shown and the
        // list is made INVISIBLE.
        assertTrue(host.runUntil(() -> main.getString(R.string.no_at_playlist_available).equals(text(R.id.tvNoDataMessage))));
        assertEquals(View.INVISIBLE, list.getVisibility());

        tab(R.id.bottom_nav_info);
        assertEquals("More Info", text(R.id.toolbar_message));
        assertTrue(main.findViewById(R.id.fragment_container).isShown());
        tab(R.id.bottom_nav_home);
        assertEquals("Now Playing", text(R.id.toolbar_message));

        // a fetch that ends after the activity is gone
        host.current.pause().stop().destroy();
        // The test passes only if the finish callback accepts a null result after the activity is
        // destroyed without throwing.
        playlist.processGetPlaylistCVFinish(null);
    }

    @Test
    public void playlistRowWithoutACoverStillShows() throws Exception {
        // An empty cover string must not stop a row from binding; the first row must still get its
        // title.
        station.getJSONArray("songs").getJSONObject(3).put("coverlarge", "");
        start();
        tab(R.id.bottom_nav_playlist);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.playlistRecycler);
        assertTrue(host.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null));
        assertEquals("Long Way Home", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.plSongTitle)).getText().toString());
    }

    @Test
    public void recreatedActivityShowsOneHomeScreen() throws Exception {
        start();
        main = (MainActivity) host.current.recreate().get();
        // The fragment manager restores fragments on recreate, so the activity must not add a
        // second home fragment; exactly one with the home tag is expected.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> "fragment1".equals(f.getTag())).count());
    }

    @Test
    public void playlistTabShowsOnlyWithNowPlaying() throws Exception {
        // Turning hasAT off must hide the playlist tab before start() builds the bottom bar.
        settings().put("hasAT", false);
        start();
        assertEquals(View.GONE, main.findViewById(R.id.bottom_nav).findViewById(R.id.bottom_nav_playlist).getVisibility());
    }

    /** Picks a side menu item as a tap does and returns what it opened. */
    private Intent pick(Menu menu, int id) throws Exception {
        // performIdentifierAction runs the same selection handling as a tap, with no flags;
        // host.next() returns the intent it started.
        menu.performIdentifierAction(id, 0);
        return host.next();
    }

    @Test
    public void sideMenuOpensWhatEachItemNames() throws Exception {
        start();
        NavigationView side = (NavigationView) main.findViewById(R.id.side_nav);
        assertEquals("version 1.0", ((TextView) side.getHeaderView(0).findViewById(R.id.txtAppVersionName)).getText().toString());
        Menu menu = side.getMenu();

        assertEquals("https://www.wzmr.example", pick(menu, R.id.nav_website).getDataString());
        assertEquals("tel:555-0142", pick(menu, R.id.nav_callus).getDataString());
        assertEquals("sms:55.123", pick(menu, R.id.nav_textus).getDataString());
        assertEquals("https://www.facebook.com/wzmrradio", pick(menu, R.id.nav_facebook).getDataString());
        assertEquals("https://twitter.com/wzmrradio", pick(menu, R.id.nav_twitter).getDataString());
        assertEquals("https://www.instagram.com/wzmrradio", pick(menu, R.id.nav_instagram).getDataString());
        assertEquals("https://www.snapchat.com/add/wzmrradio", pick(menu, R.id.nav_snapchat).getDataString());
        assertEquals("https://www.youtube.com/wzmrradio", pick(menu, R.id.nav_youtube).getDataString());
        assertEquals("https://skills.example/wzmr-radio", pick(menu, R.id.nav_alexa).getDataString());

        assertEquals("Request a Song", menu.findItem(R.id.nav_emailus).getTitle().toString());
        // The email item starts a wrapper intent whose EXTRA_INTENT holds the email itself; the
        // address is its data's scheme-specific part, without the scheme.
        Intent email = pick(menu, R.id.nav_emailus).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("requests@wzmr.example", email.getData().getSchemeSpecificPart());
        assertEquals("Song request", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // The custom links are a submenu; pick(links, 1) uses item id 1 and opens the link of the
        // item at index 1, so here the ids follow the items' order.
        Menu links = menu.findItem(R.id.nav_customlinkscontainer).getSubMenu();
        assertTrue(menu.findItem(R.id.nav_customlinkscontainer).isVisible());
        assertEquals("Contests", links.getItem(1).getTitle().toString());
        assertEquals("https://www.wzmr.example/contests", pick(links, 1).getDataString());

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ViewGroup toolbar = (ViewGroup) main.findViewById(R.id.toolbar);
        // The drawer toggle is found as any Button child of the toolbar, and clicking each one
        // opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof Button) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // the drawer slides in as frames are drawn
        assertTrue(host.runUntil(() -> {
            // computeScroll is called by hand on each poll to advance the slide, which nothing
            // else steps here.
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        }));
    }

    @Test
    public void sideMenuItemsShowOnlyWhenSet() throws Exception {
        // Empty strings hide the video and call items, the facebook value replaces the default
        // link, and an empty request subject and title make the code fall back to defaults.
        settings().put("facebook", "https://facebook.example/station").put("youtube", "").put("phone", "")
                .put("requestEmailSubject", "").put("requestEmailButtonTitle", "");
        start();
        Menu menu = ((NavigationView) main.findViewById(R.id.side_nav)).getMenu();
        assertFalse(menu.findItem(R.id.nav_youtube).isVisible());
        assertFalse(menu.findItem(R.id.nav_callus).isVisible());
        assertTrue(menu.findItem(R.id.nav_twitter).isVisible());
        // The fallback title is the app's own nav_emailus string.
        assertEquals(main.getString(R.string.nav_emailus), menu.findItem(R.id.nav_emailus).getTitle().toString());
        assertEquals("https://facebook.example/station", pick(menu, R.id.nav_facebook).getDataString());
        Intent email = pick(menu, R.id.nav_emailus).getParcelableExtra(Intent.EXTRA_INTENT);
        // An empty subject setting gives this default subject instead.
        assertEquals("From WZMR Android app", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void bannersRotateOnHomeOnlyAndATapOpensAndReports() throws Exception {
        // Banner index 1 loses its click target; it is the banner with ID 602, which the steps
        // below show.
        station.getJSONArray("banners").getJSONObject(1).put("CompBannerClickTarget", "");
        start();
        // Banner 602 is the first one logged as shown.
        assertTrue(host.runUntil(() -> logs("Displaying AppBanner ID: 602") == 1));
        // Ten seconds is one rotation step, bringing banner 601.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, logs("Displaying AppBanner ID: 601"));

        main.findViewById(R.id.imgAppBanner).performClick();
        assertEquals("https://sponsor.example/one", host.next().getDataString());
        // The tap also sends a report to the server; it carries the banner's ID, the click flag
        // and the report type, checked below.
        assertTrue(host.runUntil(() -> host.server.reports().size() == 1));
        Map<String, String> report = host.server.reports().get(0);
        assertEquals("601", report.get("adid"));
        assertEquals("1", report.get("click"));
        assertEquals("1", report.get("rtype"));
        // the next banner has no target and takes no tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The next rotation brings 602 back, and tapping a banner with an empty target starts
        // nothing.
        assertEquals(2, logs("Displaying AppBanner ID: 602"));
        main.findViewById(R.id.imgAppBanner).performClick();
        assertNull(shadowOf(host.app).peekNextStartedActivity());

        tab(R.id.bottom_nav_info);
        // On the Info tab the rotation stops: thirty seconds pass with no new 602.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, logs("Displaying AppBanner ID: 602"));
        tab(R.id.bottom_nav_home);
        // Returning home shows a banner at once (601 for the second time), and the next ten
        // seconds bring 602.
        assertEquals(2, logs("Displaying AppBanner ID: 601"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, logs("Displaying AppBanner ID: 602"));

        // banners looked up again on resume, fewer than before
        station.getJSONArray("banners").remove(1);
        // Pause and resume fetch the banners again; with 602 removed only 601 is left, so it is
        // shown a third time.
        host.current.pause().resume();
        assertTrue(host.runUntil(() -> logs("Displaying AppBanner ID: 601") == 3));
    }
}
