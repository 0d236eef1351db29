/*
 * Covers the rest of the SDK under Robolectric: contact-us, interstitial ads, maintenance sliders,
 * install referrer and deep link sources, APK download, permissions, screenshots, analytics,
 * badges and the Play Store link. SDK keeps its ad state in static fields, so they are reset
 * before and after each test, and both servers are stopped after each. Ad and slider tests put
 * values into the local SDK server's config and then call launchWithConfig so the SDK reads them.
 * Analytics are checked through the GA log tag, and badges through the last broadcast intent.
 */
package com.beltania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beltania.common.app.StaticHolder;
import com.beltania.common.util.CacheVariable;
import com.facebook.FacebookActivity;
import com.firebase.jobdispatcher.JobParameters;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.ixnevio.gamecenter.GameCenterActivity;
import com.ixnevio.gamecenter.Start;
import com.ixnevio.standin.GameServer;
import com.ixnevio.standin.SdkServer;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /**
     * A format string: webviewLoad fills %s with a game code when given one and otherwise loads
     * the text as it is.
     */
    private static final String MORE = "http://127.0.0.1:18081/more?game=%s";
    /**
     * Robolectric gives each test a new application, so this field belongs to the running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetSdkStatics() {
        // Static fields carry over from one test to the next, so each is set back to its starting
        // value.
        SDK.adsInit = false;
        SDK.facebookAdsError = false;
        SDK.mInterstitialAd = null;
        SDK.InterstitialAd = null;
        SDK.contextAds = null;
        SDK.timmer = 0L;
        SDK.app_end = false;
    }

    @After
    public void stop() {
        GameServer.stop();
        SdkServer.stop();
        // Reset again afterwards, so a test that showed ads passes no ad state on.
        resetSdkStatics();
    }

    @Test
    public void contactUsOpensTheConfigsPagesAndCancelReturnsTrue() throws Exception {
        launchWithConfig();
        // The contact-us screen shows the config's fan page, Messenger id and email; each press
        // returns the intent it started.
        Start.step("SDK.goToIngameContactUs(a,6259)");
        Activity contactUs = Start.front();
        assertEquals("http://www.gamesite.example/", press("ig_sdk_button_fanPage_ingame").getDataString());
        assertEquals("fb-messenger://user/100000000000002", press("ig_sdk_button_messenger_ingame").getDataString());
        Intent email = press("ig_sdk_button_contact_email_ingame").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@gamesite.example", email.getData().getSchemeSpecificPart());
        // Cancel goes back to the game and returns true under result.
        Start.step("ig_sdk_button_cancel_layout");
        assertTrue(contactUs instanceof InGameContactUs && Start.front() instanceof GameCenterActivity);
        assertTrue(shadowOf(contactUs).getResultIntent().getBooleanExtra("result", false));
    }

    @Test
    public void adsOnShowFacebookAtFullPercentageOverWifi() throws Exception {
        // 100 sends every interstitial to Facebook.
        adsOn(100);
        launchWithConfig();
        // network_wifi is on in the config, so ads show only while wifi is connected.
        wifi(true);
        Start.step("SDK.initAds(a)");
        assertTrue(SDK.showInterstitial());
        // The GA line records network, category and outcome of the show.
        assertTrue(ga().contains("&ea=facebook, &ec=Ads, &el=show_true"));
    }

    @Test
    public void adsNeedTheAllowedNetworkZeroPercentShowsAdMobAndOffShowsNothing() {
        // 0 sends none to Facebook, so AdMob shows instead.
        adsOn(0);
        SDK.initAds(launchWithConfig());
        wifi(false);
        assertFalse(SDK.showInterstitial());
        wifi(true);
        assertTrue(SDK.showInterstitial());
        assertTrue(ga().contains("&ea=Admob, &ec=Ads, &el=show_true"));
        assertFalse(ga().contains("&ea=facebook"));
        // Turning ads off in the cache stops the show even over wifi.
        CacheVariable.setBoolean(CacheVariable.KEY_ADS_ACTIVE, false);
        assertFalse(SDK.showInterstitial());
    }

    @Test
    public void adsWithoutAdMobIdStillLoadFacebook() {
        adsOn(100);
        Activity game = launchWithConfig();
        // Facebook still loads and shows when no AdMob id is stored.
        CacheVariable.setString(CacheVariable.KEY_ADMOB_ID, null);
        SDK.initAds(game);
        wifi(true);
        assertTrue(SDK.showInterstitial());
    }

    @Test
    public void adsShowOverWifiOnADeviceWithoutMobileRadio() {
        adsOn(100);
        SDK.initAds(launchWithConfig());
        wifi(true);
        // A device with no mobile network info must still pass the wifi check.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertTrue(SDK.showInterstitial());
    }

    @Test
    public void maintenanceSliderAndWebviewLoad() throws Exception {
        // These four values turn on both sliders and supply their page and info text.
        SdkServer.setConfig("maintenance_ad", true);
        SdkServer.setConfig("maintenance_in_game", true);
        SdkServer.setConfig("maintenance_ad_url", MORE);
        SdkServer.setConfig("maintenance_ad_info", "More games");
        Activity game = launchWithConfig();
        Start.step("SDK.webImageSliderSDK(a)");
        // The SDK slider's message is fixed, and its WebView loads the config URL unformatted.
        AlertDialog slider = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("System maintenance. Your friends are also playing:", shadowOf(slider).getMessage());
        assertEquals(MORE, shadowOf((WebView) shadowOf(slider).getView()).getLastLoadedUrl());
        slider.dismiss();
        Start.step("SDK.webImageSliderInGame(a)");
        assertFalse(game.isFinishing());
        assertEquals("Other games you might enjoy", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        // button2 is the negative button; it opens a second slider, and closing that one finishes
        // the game once the main looper runs.
        Start.step("button2");
        slider = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Had fun? There's more! ", shadowOf(slider).getMessage());
        slider.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());

        // With empty info text the SDK slider is not shown, so the latest dialog is still the one
        // closed above.
        CacheVariable.setString(CacheVariable.KEY_MAINTENANCE_AD_INFO, "");
        SDK.webImageSliderSDK(game);
        assertSame(slider, ShadowDialog.getLatestDialog());

        // With a game code %s is filled in; without one the URL loads as given.
        SDK.webviewLoad(app, MORE, "sggo");
        assertEquals("http://127.0.0.1:18081/more?game=sggo", splashUrl());
        SDK.webviewLoad(app, MORE);
        assertEquals(MORE, splashUrl());
    }

    @Test
    public void installReferrerSourceIsTrackedForANewUser() throws Exception {
        Start.launch();
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "http://sggo.example/open?campaign=spring");
        // The referrer carries Facebook app link data; the query of its target URL with
        // _InstallTracker appended becomes the source, so campaign=spring gives
        // campaign=spring_InstallTracker.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("al_applink_data", appLink));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("campaign=spring_InstallTracker", CacheVariable.getString(CacheVariable.KEY_SOURCE, ""));
        Start.step("login");
        Start.step("ig_sdk_button_playnow");
        // The source goes out with the track call of the new user's first login.
        assertTrue(SdkServer.calls().toString(), SdkServer.calls().stream().anyMatch(
                call -> call.startsWith("track?") && call.contains("source=campaign=spring_InstallTracker&")));
    }

    /**
     * Keeps the intent instead of running Google Analytics campaign tracking.
     */
    @Implements(CampaignTrackingReceiver.class)
    public static class Campaign {
        static Intent last;

        @Implementation
        protected void onReceive(Context context, Intent intent) {
            last = intent;
        }
    }

    /**
     * instrumentedPackages lets Robolectric apply the Campaign shadow to that library's class.
     */
    @Test
    @Config(shadows = Campaign.class, instrumentedPackages = "com.google.android.gms.analytics")
    public void installReferrerWithoutAppLinkStillReachesCampaignTracking() {
        // Without app link data the referrer intent is passed on to campaign tracking unchanged.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=spring"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=spring", Campaign.last.getStringExtra("referrer"));
    }

    @Test
    public void deepLinkWithoutLinkFinishesAndStoresNothing() {
        Start.launch();
        // With no link the deep link activity starts, finishes by itself and stores no source.
        SDK.checkDeeplinkData();
        assertEquals(IGFBDeepLinkActivity.class.getName(),
                shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        Start.settle();
        assertTrue(Start.front() instanceof GameCenterActivity);
        assertEquals("", CacheVariable.getString(CacheVariable.KEY_SOURCE, ""));
    }

    @Test
    public void deferredAppLinkSourceIsTrackedForANewUser() throws Exception {
        // The test supplies the deferred link through this property and clears it in finally so no
        // other test sees it.
        System.setProperty("appLink", "http://sggo.example/open?campaign=autumn");
        try {
            Start.launch();
            Start.step("SDK.checkDeeplinkData()");
            // Without referrer data the source is the query alone, with no _InstallTracker suffix.
            assertEquals("campaign=autumn", CacheVariable.getString(CacheVariable.KEY_SOURCE, ""));
            Start.step("login");
            Start.step("ig_sdk_button_playnow");
            assertTrue(SdkServer.calls().toString(), SdkServer.calls().stream().anyMatch(
                    call -> call.startsWith("track?") && call.contains("source=campaign=autumn&")));
        } finally {
            System.clearProperty("appLink");
        }
    }

    @Test
    public void apkDownloadCompletionOpensTheInstaller() {
        Start.launch();
        StaticHolder.downloadAPK("http://127.0.0.1:18080/update.apk");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The newest request's id is the request count minus one.
        long id = shadowOf(dm).getRequestCount() - 1;
        String file = shadowOf(shadowOf(dm).getRequest(id)).getDestination().getLastPathSegment();

        // A completion for another id opens nothing; only the download's own id starts the
        // installer.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer opens the same file the request saved to.
        assertEquals(file, install.getData().getLastPathSegment());
    }

    @Test
    public void restOfTheSurface() {
        Activity game = Start.launch();
        String camera = android.Manifest.permission.CAMERA;
        // Runtime permissions apply at this SDK level, so the camera starts out denied.
        assertFalse(SDK.checkPermission(camera));
        shadowOf(app).grantPermissions(camera);
        assertTrue(SDK.checkPermission(camera));
        SDK.requestPermission(game, new String[] {camera}, SDK.REQUEST_CODE_REQUEST_PERMISSION);
        assertEquals(SDK.REQUEST_CODE_REQUEST_PERMISSION, shadowOf(game).getLastRequestedPermission().requestCode);

        // The screenshot is saved as one jpg in external storage and handed to a FacebookActivity
        // started for result.
        SDK.takeScreenshot(game);
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(1, Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".jpg")).length);

        // The check passes once a license directory exists in the files dir, and the outcome is
        // also cached under KEY_ALTERNATE_FALSE_FILE_EXISTS.
        assertFalse(SDK.AlternateFileChecking());
        assertTrue(new File(app.getFilesDir(), "license").mkdir());
        assertTrue(SDK.AlternateFileChecking());
        assertTrue(CacheVariable.getBoolean(CacheVariable.KEY_ALTERNATE_FALSE_FILE_EXISTS, false));

        CacheVariable.setCacheToken("s1");
        assertEquals("s1", SDK.getSessionID());
        // logout drops the cached session.
        assertTrue(SDK.logout());
        assertNull(SDK.getSessionID());

        SDK.analytic_event(game, "Shop", "open", "gems", 1);
        SDK.analytic_screenStart(game, "Shop");
        SDK.analytic_screenEnd(game, "Shop");
        assertTrue(ga().contains("&ea=open, &ec=Shop, &el=gems, &ev=1"));
        // Screen start and end each log &cd=Shop once; split with -1 keeps trailing pieces, so
        // "a&cd=Shopb&cd=Shop" gives 3 pieces, that is 2 matches.
        assertEquals(2, ga().split("&cd=Shop", -1).length - 1);

        SDK.shortcutbadger();
        SDK.shortcutbadger();
        // Each shortcutbadger call raises the count by one, and clearing sends 0.
        assertEquals(2, badge());
        SDK.clearshortcutBadger();
        assertEquals(0, badge());

        // A JobService returning false from onStartJob leaves no work running, and true from
        // onStopJob asks for the job again.
        Notification job = Robolectric.setupService(Notification.class);
        JobParameters params = new JobParameters() {
            public Object getTrigger() {
                return null;
            }

            public boolean isRecurring() {
                return false;
            }
        };
        assertFalse(job.onStartJob(params));
        assertTrue(job.onStopJob(params));
    }

    @Test
    public void permissionsBelowMarshmallowAreGrantedAtInstall() {
        int sdk = Build.VERSION.SDK_INT;
        assertFalse(SDK.checkPermission(android.Manifest.permission.CAMERA));
        // Below Marshmallow permissions are granted at install, so the check passes; finally
        // restores SDK_INT for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertTrue(SDK.checkPermission(android.Manifest.permission.CAMERA));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void playStoreLinkOpensTheStoreAppWithoutABrowser() {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        // With checkActivities on, a start that no activity handles fails, so the market intent
        // has to match the store's filter.
        shadowOf(app).checkActivities(true);
        SDK.toPlayStore();
        // The link is a market URL carrying this app's package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    // The app's start may fetch the config before Start.launch starts the servers: fetch it again.
    private Activity launchWithConfig() {
        // SDK.onCreate reads the config again from the running server, and settle waits for it.
        Activity game = Start.launch();
        SDK.onCreate(app);
        Start.settle();
        return game;
    }

    private static Intent press(String idName) {
        Activity front = Start.front();
        // Ids are resolved by name at run time because the test names them as strings.
        front.findViewById(front.getResources().getIdentifier(idName, "id", front.getPackageName())).performClick();
        return shadowOf(front).getNextStartedActivity();
    }

    private static void adsOn(int facebookPercentage) {
        SdkServer.setConfig("ads_active", true);
        SdkServer.setConfig("fb_ads_active", true);
        SdkServer.setConfig("network_wifi", true);
        // Share, in percent, of interstitials that go to Facebook.
        SdkServer.setConfig("ads_fb_switch_percentage", facebookPercentage);
    }

    private void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the wifi info as available, with its state and connected flag following the
        // argument.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private static String ga() {
        // Every GA log message joined by newlines, so contains checks look across all of them.
        return ShadowLog.getLogsForTag("GA").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    private int badge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast counts and it must be a badge update; -1 means it carried no
        // count.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", last.getAction());
        return last.getIntExtra("badge_count", -1);
    }

    private static String splashUrl() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The splash WebView sits two levels below the dialog's content view.
        return shadowOf((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getLastLoadedUrl();
    }
}
