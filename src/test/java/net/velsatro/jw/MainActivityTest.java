/*
 * Drives MainActivity under Robolectric. launch can serve a moved-apps table from a local HTTPS
 * status server, builds the activity, waits for the server's answer and drains the main looper.
 * Helpers pick drawer items, draw frames so drawer animations finish, fetch the shown WebView and
 * count interstitial "load" and "show" log lines. Tests cover the drawer locked open at start,
 * navigation, back handling, menu toggling, interstitial cadence on followed links and the
 * blocked-app redirect.
 */
package net.velsatro.jw;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import status.StatusServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    HttpsServer server;
    MainActivity activity;
    DrawerLayout drawer;
    NavigationView nav;

    @After
    public void stopServer() {
        // stop(0) closes at once; clearing the field lets launch and its final assertion treat the
        // server as absent.
        if (server != null) server.stop(0);
        server = null;
    }

    /**
     * A null table starts no server, so the status request finds nothing, as when the server is
     * down; otherwise the table goes to a temp file that the server rereads on every request.
     */
    void launch(String table) throws Exception {
        if (table != null) {
            File file = File.createTempFile("moved", ".json");
            Files.write(file.toPath(), table.getBytes("UTF-8"));
            server = StatusServer.start(file);
        }
        // Snapshot of the shared counter, so the wait below sees only this launch's answer.
        int answered = StatusServer.answered.get();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        nav = (NavigationView) activity.findViewById(R.id.navigation_drawer);
        // Polls at most 300 times 10 ms, about 3 s, and not at all without a server.
        for (int i = 0; i < 300 && server != null && StatusServer.answered.get() == answered; i++) Thread.sleep(10);
        // The answer comes in on a server thread; idling the main looper 50 times lets whatever it
        // posts to the main thread run.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(server == null || StatusServer.answered.get() > answered);
    }

    /** Draws a second of frames, which moves the drawer; returns the last. */
    static Bitmap frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // 60 steps of 16 ms make about one second at 60 frames a second, each drawn into the same
        // bitmap.
        for (int i = 0; i < 60; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    private void pick(int id) {
        // Acts as a tap on that drawer item, then lets the drawer settle.
        nav.getMenu().performIdentifierAction(id, 0);
        frames(activity);
    }

    private WebView page() {
        return (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private int interstitials(String call) {
        int count = 0;
        // Adds one for each log line with that exact message under the interstitial's tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) count += item.msg.equals(call) ? 1 : 0;
        return count;
    }

    @Test
    public void launchShowsDrawerLockedOpenOverDefaultPageWithAdsAndBlockCheck() throws Exception {
        // An empty table means the app is not listed, so it is not blocked.
        launch("{}");
        frames(activity);
        assertTrue(drawer.isDrawerOpen(nav));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(nav));
        assertEquals("http://www.jw.org/en/", shadowOf(page()).getLastLoadedUrl());
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.main_ad_view)).getText().toString());
        // One interstitial load is requested at start.
        assertEquals(1, interstitials("load"));
    }

    @Test
    public void drawerItemsOpenPagesOnAnEmptyBackStackAndHomeOnlyCloses() throws Exception {
        launch(null);
        pick(R.id.action_news);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(nav));
        assertFalse(drawer.isDrawerOpen(nav));
        pick(R.id.action_watchtower);
        assertEquals("http://wol.jw.org", shadowOf(page()).getLastLoadedUrl());
        // After two picks the back stack holds one entry, not two.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        drawer.openDrawer(nav);
        pick(R.id.action_home);
        assertFalse(drawer.isDrawerOpen(nav));
        assertEquals("http://www.jw.org/en/", shadowOf(page()).getLastLoadedUrl());
        // Only the first pick comes a minute after the last show.
        assertEquals(1, interstitials("show"));
    }

    @Test
    public void backClosesDrawerThenWalksBrowserHistoryThenBackStack() throws Exception {
        launch(null);
        // The first back press only closes and unlocks the drawer, which starts locked open.
        activity.onBackPressed();
        frames(activity);
        assertFalse(drawer.isDrawerOpen(nav));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(nav));
        pick(R.id.action_bible);
        // Gives the page history, so back goes to the WebView first.
        shadowOf(page()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(page()).getGoBackInvocations());
        shadowOf(page()).setCanGoBack(false);
        // With no page history, back pops the back stack to the home page and its drawer item is
        // checked again.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("http://www.jw.org/en/", shadowOf(page()).getLastLoadedUrl());
        assertTrue(nav.getMenu().getItem(0).isChecked());
        assertFalse(activity.isFinishing());
        // Nothing left to pop, so back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuKeyAndHomeButtonToggleDrawerOnlyWhenUnlocked() throws Exception {
        launch(null);
        RoboMenuItem home = new RoboMenuItem(android.R.id.home);
        // While locked open, the menu key and home button are consumed but the drawer stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, null));
        activity.onOptionsItemSelected(home);
        frames(activity);
        assertTrue(drawer.isDrawerOpen(nav));
        // Back unlocks and closes the drawer; after that both inputs toggle it.
        activity.onBackPressed();
        frames(activity);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, null));
        frames(activity);
        assertTrue(drawer.isDrawerOpen(nav));
        assertTrue(activity.onOptionsItemSelected(home));
        frames(activity);
        assertFalse(drawer.isDrawerOpen(nav));
    }

    /** Follows links, each of which stays in the page. */
    private void follow(int links) {
        WebView web = page();
        // Calls the client as a link click would; each call counts one click towards the next
        // interstitial.
        for (int i = 0; i < links; i++) assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://wol.jw.org"));
    }

    private void minutePasses() throws Exception {
        // Moves the last-show time back by just over a minute through reflection, so the
        // one-minute gap no longer holds a show back.
        Field last = MainActivity.class.getDeclaredField("lastShowMilis");
        last.setAccessible(true);
        last.setLong(activity, last.getLong(activity) - 60001);
    }

    @Test
    public void everyFourteenthFollowedLinkShowsALoadedInterstitial() throws Exception {
        launch(null);
        // 13 links are one short; the 14th shows the ad loaded at start and requests another load.
        follow(13);
        assertEquals(0, interstitials("show"));
        follow(1);
        assertEquals(1, interstitials("show"));
        assertEquals(2, interstitials("load"));
        // The next ad has not loaded: the 14th link waits, and the next shows it.
        minutePasses();
        follow(14);
        // Runs the pending loaded callback for the second load.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, interstitials("show"));
        follow(1);
        assertEquals(2, interstitials("show"));
        // Once shown, the count restarts.
        shadowOf(getMainLooper()).idle();
        minutePasses();
        // Thirteen links after the restart are one short again, so the show count stays at 2.
        follow(13);
        assertEquals(2, interstitials("show"));
    }

    @Test
    public void blockedAnswerOpensBlockedActivityWithTheStorePage() throws Exception {
        // An entry with newPackage and newName, to which the server adds blocked:true.
        launch("{\"net.allinone.jwallinone\": {\"newPackage\": \"net.velsatro.newapp\", \"newName\": \"New App\"}}");
        // A blocked answer finishes the main screen and starts BlockedActivity, whose extras carry
        // the new name and package.
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlockedActivity.class.getName(), started.getComponent().getClassName());
        BlockedActivity blocked = Robolectric.buildActivity(BlockedActivity.class, started).setup().get();
        assertEquals("This app has moved to New App.", ((TextView) blocked.findViewById(R.id.blocked_text)).getText().toString());
        blocked.findViewById(R.id.blocked_button).performClick();
        assertEquals("market://details?id=net.velsatro.newapp", shadowOf(blocked).getNextStartedActivity().getDataString());
    }

    @Test
    public void appStaysWhenNotBlockedOrAnswerLacksNewPackageOrServerIsDown() throws Exception {
        // Not listed, listed without newPackage, and no server; none may finish the activity or
        // start another.
        for (String table : new String[] {"{}", "{\"net.allinone.jwallinone\": {\"newName\": \"New App\"}}", null}) {
            launch(table);
            // Stopped inside the loop so the next launch can bind port 443 again.
            stopServer();
            assertFalse(activity.isFinishing());
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        }
    }
}
