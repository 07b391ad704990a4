/*
 * Hosts a drawer-driven browser: each drawer item builds a BrowserFragment for a fixed URL and
 * swaps it into the container, while the drawer stays locked open until the first pick. The
 * fragment field tracks what the container shows, so Back can first ask the page to go back and
 * then fall through to the fragment back stack. A banner ad loads once. An interstitial is
 * reloaded after each close or failed load, and is shown at most once a minute, either from drawer
 * picks or from every fourteenth enqueued click. At startup a status request may replace this
 * activity with BlockedActivity.
 */
package net.velsatro.jw;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private FragmentManager fragmentManager;
    /**
     * Fragment currently in the container. It is set by navigate, refreshed by the back stack
     * listener and read by onBackPressed.
     */
    private Fragment fragment;
    private ActionBarDrawerToggle drawerToggle;

    private InterstitialAd mInterstitialAd;
    /**
     * True only between onAdLoaded and the next show, so showInter never calls show() on an
     * interstitial that has not loaded.
     */
    private boolean mInterReady=false;
    /**
     * Counts enqueueClick calls since the last show attempt; it is reset to 0 on every attempt,
     * whether or not the ad appears.
     */
    private int clicks=0;
    /**
     * Set when a show attempt is refused, so the next enqueueClick retries at once instead of
     * waiting for 14 more clicks.
     */
    private boolean isAdPending=false;
    /**
     * Wall-clock time in ms of the last shown interstitial; the initial 0 lets the first ready ad
     * show straight away.
     */
    private long lastShowMilis=0;

    private boolean isClearingBackstack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fragmentManager = getSupportFragmentManager();

        //Drawer
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        navigationView = (NavigationView)findViewById(R.id.navigation_drawer);
        navigationView.setNavigationItemSelectedListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.abc_action_bar_up_description, R.string.abc_action_bar_up_description);
        drawerLayout.setDrawerListener(drawerToggle);
        // Locked open so the first screen is the menu; onNavigationItemSelected and onBackPressed
        // unlock it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);

        //Default page
        navigate("http://www.jw.org/en/", false);

        // After a pop the container holds an earlier fragment, so fragment is re-read here to keep
        // Back aimed at the visible page.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                fragment = fragmentManager.findFragmentById(R.id.container);
            }
        });

        //ADS
        AdView mAdView = (AdView) findViewById(R.id.main_ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        //Interstitial
        mInterstitialAd = new InterstitialAd(this);
        // A close or a failed load starts a new request, so one interstitial is always being
        // loaded, and mInterReady turns true only once one has loaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mInterReady = true;
            }

            @Override
            public void onAdClosed() {
                loadInter();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loadInter();
            }
        });
        mInterstitialAd.setAdUnitId(getString(R.string.admob_inter_id));
        loadInter();

        checkBlock();
    }

    private void loadInter(){
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    public void navigate(Fragment navigateTo, boolean back){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Only entries added here can be popped by Back or by clearBackStack.
        if (back)
            ft.addToBackStack(null);

        ft.replace(R.id.container, navigateTo);

        ft.commit();

        drawerLayout.closeDrawer(navigationView);

        fragment = navigateTo;
    }

    /**
     * Example: on the 14th call 14%14==0, so clicks resets and showInter runs; if that is refused,
     * say 30 s after the last show, isAdPending stays true and every later call retries until more
     * than 60000 ms have passed and an ad is loaded.
     */
    public void enqueueClick(){
        clicks++;
        if (clicks%14==0 || isAdPending){
            clicks=0;
            showInter();
        }
    }

    private void showInter(){
        long curr = new Date().getTime();
        // Both must hold, more than 60000 ms since the last show and a loaded ad; otherwise the
        // attempt is deferred through isAdPending.
        if(curr - lastShowMilis > 60000 && mInterReady) {
            mInterReady=false;
            isAdPending=false;
            lastShowMilis=curr;
            mInterstitialAd.show();
        }else{
            isAdPending=true;
        }
    }

    /**
     * Queries a status endpoint with this package name on a new Volley queue; only a JSON body
     * with blocked true has any effect, and network errors are ignored so the app keeps running.
     */
    private void checkBlock(){
        String pn = getApplicationContext().getPackageName();

        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        String url = "https://status-server.example/getstatus?package="+pn;

        // Request a JSON response from the provided URL.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null,
        new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.optBoolean("blocked", false)){
                        // When blocked, it opens BlockedActivity with the new package and name
                        // from the response, then finishes this activity. A missing key throws and
                        // is swallowed, so the user stays here.
                        // The application context is used because this runs in a Volley callback
                        // after onCreate has returned.
                        Intent intent = new Intent(getApplicationContext(), BlockedActivity.class);
                        intent.putExtra("package",response.getString("newPackage"));
                        intent.putExtra("name",response.getString("newName"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }catch (Exception ex){}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Add the request to the RequestQueue.
        queue.add(jsonRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button only once the drawer is unlocked.
        if (drawerLayout.getDrawerLockMode(navigationView) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the activity's restore makes the toggle icon match the drawer; the drawer
        // is then opened so the menu shows at start.
        drawerToggle.syncState();
        drawerLayout.openDrawer(navigationView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // The first pick unlocks the drawer, and the back stack is emptied so each menu page sits
        // alone above the start page; popping it returns to the start page.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        clearBackStack(false);

        // Handle navigation view item clicks here.
        switch (menuItem.getItemId()){
            case R.id.action_bible:
                navigate("http://www.jw.org/en/bible-teachings/");
                break;
            case R.id.action_publications:
                navigate("http://www.jw.org/en/publications/");
                break;
            case R.id.action_news:
                navigate("http://www.jw.org/en/news/");
                break;
            case R.id.action_about:
                navigate("http://www.jw.org/en/jehovahs-witnesses");
                break;
            case R.id.action_broadcast:
                navigate("http://tv.jw.org/#en/home");
                break;
            case R.id.action_watchtower:
                navigate("http://wol.jw.org");
                break;
            // After the stack was cleared the container shows the start page, so closing the
            // drawer is enough to reveal it.
            case R.id.action_home:
                drawerLayout.closeDrawer(navigationView);
                break;
        }

        // Every drawer pick tries the interstitial directly, under the same one-minute and loaded
        // checks.
        showInter();
        // Returning false leaves the picked item unmarked as selected in the NavigationView.
        return false;
    }

    private void navigate(String url){
        navigate(url, true);
    }

    /**
     * The URL goes in as the "url" argument of a new BrowserFragment; backStack decides whether
     * Back can return to the previous page.
     */
    private void navigate(String url, boolean backStack){
        Fragment newFragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        newFragment.setArguments(args);

        navigate(newFragment, backStack);
    }

    /**
     * Pops entries synchronously until none remain, so the stack is empty when the loop ends; the
     * return value is true only if at least one entry was popped.
     */
    private boolean clearBackStack(boolean sync){
        isClearingBackstack=!sync;
        boolean result = false;
        while (fragmentManager.getBackStackEntryCount()!=0){
            fragmentManager.popBackStackImmediate();
            result=true;
        }
        isClearingBackstack=false;
        return result;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(navigationView)) {
            // Closing the drawer with Back also unlocks it, so the toggle or the menu key can
            // reopen it later.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerLayout.closeDrawer(navigationView);
        }else{
            // Back goes to the browser page first. Only when fragment is null, is not a
            // BrowserFragment, or goBack() returns false is the first menu item checked and the
            // default handling run, which pops the back stack or leaves the activity.
            if (fragment==null || !(fragment instanceof BrowserFragment) || !((BrowserFragment)fragment).goBack()) {
                navigationView.getMenu().getItem(0).setChecked(true);
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawerLayout.getDrawerLockMode(navigationView) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                } else {
                    drawerLayout.openDrawer(navigationView);
                }
            }

            // The menu key is consumed even while the drawer is locked, so it does nothing in that
            // state.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
