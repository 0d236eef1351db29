/*
 * Acts as a static front door for a game: startup config fetch, interstitial ads, runtime
 * permissions, login and top-up flows, local notifications, analytics events, outbound links,
 * sharing and maintenance screens. Most static methods reach the app through StaticHolder's
 * context, so onCreate(Application) must run first. Ad behaviour depends on flags and IDs read
 * from CacheVariable, which onCreate may refresh from the server response. initAds must run before
 * showInterstitial has anything to show, and the two share the ad objects and error flag held in
 * static fields. An SDK instance per activity holds that activity weakly, creates the auth and
 * top-up managers lazily and must be fed onActivityResult and onDestroy by its host.
 */
package com.beltania.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.beltania.common.app.StaticHolder;
import com.beltania.common.notification.LocalNotification;
import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.common.util.HttpPostObject;
import com.beltania.common.util.Res;
import com.beltania.common.util.Sqlite;
import com.beltania.common.util.Util;
import com.beltania.sdk.badgers.ShortcutBadger;
import com.beltania.sdk.callback.IGAuthManagerCallback;
import com.beltania.sdk.callback.IGTopupManagerCallback;
import com.beltania.sdk.model.IGLogin;
import com.beltania.sdk.model.IGTopup;
import com.beltania.sdk.util.Properties;
import com.beltania.sdk.widget.IGSplashView;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDK {
    /**
     * Throttle deadline for Facebook ad loads in cacheInterstitialAd: a load is tried only once
     * the clock passes it, and it is then moved to now plus 100 ms.
     */
    public static long timmer = 0L;
    /**
     * Refreshed from the cached Facebook ads timer value on each cacheInterstitialAd pass while
     * Facebook ads are active.
     */
    public static long fbTimmer = 0l;
    public static String TAG = "igi.sdk";
    /**
     * Starts true but is overwritten by the constructor with the host app's debuggable flag.
     */
    public static boolean debug = true;
    public static Context context;
    public static final String BROADCAST_PAYMENT_COMPLETE =
            "BROADCAST_PAYMENT_COMPLETE";
    /**
     * Request codes that callers can pass as REQUEST_CODE so results can be told apart when they
     * return through onActivityResult.
     */
    public static final int REQUEST_CODE_LOGIN = 6254;
    public static final int REQUEST_CODE_TOPUP = 6255;
    public static final int REQUEST_CODE_TOPUP_ITEMCODES = 6256;
    public static final int REQUEST_CODE_TOPUP_RETRY = 6257;
    public static final int REQUEST_CODE_TOPUP_ITEMCODES_SELECT = 6258;
    public static final int REQUEST_CODE_GO_BACK_TO_GAME = 6259;
    public static final int REQUEST_CODE_CLOSE_GAME = 6260;
    public static final int REQUEST_CODE_REQUEST_PERMISSION = 6263;
    public static CallbackManager callbackManager;
    /**
     * Name of the last screen reported by analytic_screenStart; analytic_screenEnd sends a hit
     * only for this same name.
     */
    private static String lastScreen = "";
    /**
     * Percent chance, 0 to 100, that showInterstitial tries Facebook instead of AdMob; re-read
     * from the cache on every call.
     */
    public static int adsPercentage = 0;
    /**
     * Set by the Facebook ad's onError callback and not reset by this class; while true, no
     * Facebook loads are started and showInterstitial always uses AdMob.
     */
    public static boolean facebookAdsError = false;
    /**
     * Set true when the slider opens from the in-game exit dialog and false when it opens through
     * webImageSliderSDK, so readers can tell which path opened it.
     */
    public static boolean app_end = false;
    private static String gameMaintenance =
            "System maintenance. Your friends are also playing:";
    private static String gameMaintenanceInGame = "Had fun? There's more! ";
    /**
     * Keeps the splash view created by the last webviewLoad call referenced.
     */
    private static IGSplashView splash = null;
    /**
     * Ensures only the first initAds call triggers the initial ad preload.
     */
    public static boolean adsInit = false;
    /**
     * Holds the outcome of the most recent checkPermission call.
     */
    private static boolean result = false;
    /**
     * Activity passed to initAds; when set, AdMob requests carry AdColony mediation extras.
     */
    public static Activity contextAds;
    public static AdRequest adRequest;
    private static GameImageSlider gameImageSlider;
    private IGAuthManager authManager = null;
    private IGTopupManager topupManager = null;
    /**
     * Weak reference to the host activity, so this object does not keep a finished activity alive.
     */
    private WeakReference<Activity> mContext = null;
    /**
     * Google interstitial, named by its full class name because the simple name InterstitialAd
     * refers to the Facebook type imported above.
     */
    public static com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    /**
     * Facebook interstitial; inside this class the bare name InterstitialAd in an expression means
     * this field, while after "new" it means the imported Facebook type.
     */
    public static InterstitialAd InterstitialAd;

    /**
     * Returns whatever CacheVariable.clear reports after wiping cached values.
     */
    public static boolean logout() {
        return CacheVariable.clear();
    }


    /**
     * Stops analytics before StaticHolder is torn down, because analytic_onStop takes its context
     * from StaticHolder.
     */
    public static void onTerminate() {
        analytic_onStop(StaticHolder.getContext());
        StaticHolder.onDestroy();
    }

    /**
     * Must be called from Application.onCreate before any other static method, since it installs
     * the context that StaticHolder hands out everywhere. It starts Google Analytics and its
     * session, then, only when a connection exists, posts the game ID, device type, local IP, app
     * version and alternate-APK value to the top-up switch URL.
     */
    public static void onCreate(Application application) {
        StaticHolder.setContext(application);
        GoogleAnalyticHelper.googleAnalyticInitialize(StaticHolder.getContext());
        Bundle bundle = new Bundle();
        bundle.putString("version", "v4.1");
        Console.e("NEW JAR v4.1.0 (2017/6/6)");
        analytic_onStart(StaticHolder.getContext());
        CacheVariable.getMagicNumberExp();
        // With no connection no request is sent, and values cached by earlier runs stay as they
        // were.
        if (Util.hasConnection()) {
            HttpPostObject.HttpResponseCallback httpResponseCallback = new HttpPostObject.HttpResponseCallback() {
                @Override
                public void onHttpResponse(HttpPostObject httpPostObject, String response, int code) {
                    JSONObject json = null;
                    if (response != null) {
                        try {
                            json = new JSONObject(response);
                            switch (json.getInt("err_code")) {
                                case 1:
                                    CacheVariable.setSdkValue(json);
                                    break;
                            }
                        } catch (JSONException e) {
                            Console.e("Error getdata " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            };

            String gid = Properties.getGameID();
            String appVersion = Integer.toString(Properties.getAppVersion());
            HttpPostObject httpPostObject = new HttpPostObject(Properties.getAPITopupSwitchURL(), httpResponseCallback, "");
            httpPostObject.putParam("game", gid);
            httpPostObject.putParam("device", "android");
            // May send null, since getLocalIpAddress returns null when no non-loopback address is
            // found.
            httpPostObject.putParam("ip", getLocalIpAddress());
            httpPostObject.putParam("appVersion", appVersion);
            httpPostObject.putParam("otherAPK", Properties.getOtherApk());
            Util.httpPost(httpPostObject);
        }
    }

    /**
     * Does nothing unless KEY_ADS_ACTIVE is cached true. It builds the AdMob interstitial when an
     * AdMob ID is cached, then the Facebook interstitial when its flag and placement ID are
     * cached, each in its own try so one network failing leaves the other set up. Calling it again
     * rebuilds both ad objects and their listeners, but the initial preload runs only once.
     */
    public static void initAds(Activity context) {
        Boolean adsActive = CacheVariable.getBoolean(CacheVariable.KEY_ADS_ACTIVE, false);
        if (adsActive) {
            if (CacheVariable.getString(CacheVariable.KEY_ADMOB_ID,
                    null) != null) {
                try {
                    // Stored before any load is requested, so cacheInterstitialAd sees it and adds
                    // AdColony extras to the AdMob request.
                    contextAds = context;
                    mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(
                            StaticHolder.getContext());
                    mInterstitialAd.setAdUnitId(CacheVariable.getString(CacheVariable.KEY_ADMOB_ID, null));
                    // On close the listener reloads through cacheInterstitialAd, so the next
                    // showInterstitial has an ad ready. Failures are reported to Google Analytics
                    // with the error code as label, and openings are reported as well.
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            if (!(mInterstitialAd.isLoaded()) || mInterstitialAd ==
                                    null) {
                                cacheInterstitialAd();
                            }
                            GoogleAnalyticHelper.googleAnalyticEvent(
                                    "admob", "closed", null, 1);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorcode) {
                            GoogleAnalyticHelper.googleAnalyticEvent(
                                    "admob", "error_", String.valueOf(errorcode), 1);
                        }

                        @Override
                        public void onAdOpened() {
                            GoogleAnalyticHelper.googleAnalyticEvent(
                                    "admob", "opened", null, 1);
                        }

                    });
                } catch (Exception e) {
                    Console.e("initAds exception " + e.getMessage() + " " + e.getLocalizedMessage());
                }
            }

            if (CacheVariable.getBoolean(CacheVariable.KEY_FB_ADS_ACTIVE, false)) {
                if (CacheVariable.getString(CacheVariable.KEY_ADS_FB_ID, null) != null) {
                    try {
                        // The cache lookup uses "" as its default, but this line is reached only
                        // after the ID was found non-null.
                        InterstitialAd = new InterstitialAd(StaticHolder.getContext(), CacheVariable.getString(CacheVariable.KEY_ADS_FB_ID,
                                ""));
                        if (InterstitialAd != null) {
                            Console.e("ads fb inters " + InterstitialAd.getPlacementId());
                        } else {
                            Console.e("ads fb inters null");
                        }
                        // Registers this device as a Facebook test device, using the MD5 of
                        // ANDROID_ID in upper case as its ID.
                        String android_id = Settings.Secure.getString(StaticHolder.getContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        String deviceId = Util.md5(android_id).toUpperCase();
                        List<String> testDevices = new ArrayList<>();
                        testDevices.add(deviceId);
                        AdSettings.addTestDevices(testDevices);
                        // Dismissal triggers a reload. An error is logged to analytics and sets
                        // facebookAdsError, which blocks later Facebook loads and routes
                        // showInterstitial to AdMob.
                        InterstitialAd.setAdListener(new AbstractAdListener() {
                            @Override
                            public void onInterstitialDismissed(Ad ad) {
                                Console.e("facebook ads close");
                                cacheInterstitialAd();
                            }

                            @Override
                            public void onError(Ad ad, AdError adError) {
                                Console.e(
                                        "facebook ads error  " + adError.getErrorCode() + " " + adError.getErrorMessage() + " ");
                                int ads_error = adError.getErrorCode();
                                GoogleAnalyticHelper.googleAnalyticEvent(
                                        "Ads", "facebook ads", "error " + ads_error + "_" + adError.getErrorMessage(), 1);
                                facebookAdsError = true;
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                // Interstitial ad is loaded and ready to be displayed
                            }

                        });
                    } catch (Exception e) {
                        Console.e("fb initAds exception "+e.getLocalizedMessage());
                    }
                }
            }

            // Triggers the first preload after both ad objects exist, so it can load either of
            // them.
            if (!adsInit) {
                cacheInterstitialAd();
                adsInit = true;
            }
        }
    }


    /**
     * Preloads ads for the next show. AdMob loads only when its ad exists and is not already
     * loaded. Facebook loads only when its flag is on, the 100 ms throttle has passed, no ad is
     * loaded and no Facebook error has occurred. Any exception is logged and swallowed, so callers
     * never see a load failure.
     */
    private static void cacheInterstitialAd() {
        boolean adsActive = CacheVariable.getBoolean(CacheVariable.KEY_ADS_ACTIVE, false);
        try {
            if (adsActive) {
                if (mInterstitialAd != null && !mInterstitialAd.isLoaded()) {
                    Console.d("ads track get intersitial ads cache");
                    // With an activity known, AdColony is configured and its bundle is attached so
                    // the AdMob request can mediate through AdColony; otherwise a plain request is
                    // built.
                    if (contextAds != null) {
                        AdColony.configure(contextAds, "", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
                        adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build()).build();

                    } else {
                        adRequest = new AdRequest.Builder().build();
                    }
                    mInterstitialAd.loadAd(adRequest);
                }

                if (CacheVariable.getBoolean(CacheVariable.KEY_FB_ADS_ACTIVE, false)) {
                    fbTimmer = CacheVariable.getLong(CacheVariable.KEY_FACEBOOK_ADS_TIMMER, 0L);
                    // timmer starts at 0, so the first call passes. If that call runs at time T,
                    // it sets timmer to T+100, and a call at T+40 skips the Facebook load while
                    // one at T+150 may load again.
                    if ((System.currentTimeMillis() > timmer)) {
                        timmer = System.currentTimeMillis() + 100L;
                        if (!InterstitialAd.isAdLoaded() && facebookAdsError == false) {
                            InterstitialAd.loadAd();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Console.e("get intersitial ads fail "+e.getLocalizedMessage());
        }
    }


    /**
     * Returns true only when show() was called on a loaded ad. Ads must be active and the
     * connection allowed: Wi-Fi needs KEY_NETWORK_WIFI, and a mobile connection needs
     * KEY_NETWORK_4G. A random value in [0,100) is then compared with adsPercentage. With 30%, a
     * roll of 12.5 gives 12.5−30<0 and picks Facebook, while 45 picks AdMob; a percentage of 0
     * always picks AdMob. If the chosen network has no loaded ad, a reload starts and false is
     * returned without trying the other network.
     */
    public static Boolean showInterstitial() {
        boolean is3g = false;
        boolean isWifi = false;

        // If the connectivity query throws, both flags stay false and the network gate below
        // returns false.
        try {
            ConnectivityManager connManager = (ConnectivityManager) StaticHolder.getContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            is3g = mobile != null && mobile.isConnectedOrConnecting();
            isWifi = wifi != null && wifi.isConnectedOrConnecting();
        } catch (Exception e) {
            Console.d("network check exception " + e);
        }

        Console.e("ads function call");
        double randomNum = Math.random() * 100;
        adsPercentage = CacheVariable.getInt(CacheVariable.KEY_ADS_FB_SWITCH_PERCENTAGE, 0);
        Boolean badsActive = CacheVariable.getBoolean(CacheVariable.KEY_ADS_ACTIVE, false);
        Boolean adsShowResult = false;

        if (badsActive) {
            Boolean bSupportWifi = CacheVariable.getBoolean(CacheVariable.KEY_NETWORK_WIFI, false);
            Boolean bSupport4g = CacheVariable.getBoolean(CacheVariable.KEY_NETWORK_4G, false);

            // Any connected or connecting TYPE_MOBILE network satisfies the 4G setting, whatever
            // its generation.
            if ((bSupportWifi && isWifi) || ((bSupport4g && is3g))) {

                Console.e("ads function call network checking " + facebookAdsError + " " + randomNum);
                if ((facebookAdsError == false) && (((randomNum - adsPercentage) < 0) && (adsPercentage != 0))) {
                    try {
                        if (InterstitialAd != null && InterstitialAd.isAdLoaded()) {
                            GoogleAnalyticHelper.googleAnalyticEvent(
                                    "Ads", "facebook", "show_true", 1);
                            Console.e("ads fb show - true");
                            InterstitialAd.show();
                            adsShowResult = true;
                        } else {
                            GoogleAnalyticHelper.googleAnalyticEvent(
                                    "Ads", "facebook", "show_false", 1);
                            Console.e("ads show false - null");
                            cacheInterstitialAd();
                            adsShowResult = false;
                        }
                    } catch (Exception e) {
                        Console.e("ads show fale " + e.getMessage());
                        adsShowResult = false;
                    }
                } else {
                    try {
                        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                            GoogleAnalyticHelper.googleAnalyticEvent(
                                    "Ads", "Admob", "show_true", 1);
                            mInterstitialAd.show();
                            adsShowResult = true;
                        } else {
                            Console.e("ads admob null");
                            cacheInterstitialAd();
                            GoogleAnalyticHelper.googleAnalyticEvent(
                                    "Ads", "Admob", "show_false", 1);
                            adsShowResult = false;
                        }
                    } catch (Exception e) {
                        Console.e("ads admob " + e.getMessage() + " " + e.getLocalizedMessage());
                        adsShowResult = false;
                    }
                }
            } else {
                Console.e("ads no internet setting");
                adsShowResult = false;
            }
        } else {
            Console.e("ads no active");
            adsShowResult = false;
        }
        return adsShowResult;
    }

    /**
     * Works on a "license" directory under the app's internal files dir. When
     * Properties.getOtherApk() != "Default" holds, the directory is created if absent and true is
     * returned. Otherwise it returns whether the directory exists, and if it does,
     * KEY_ALTERNATE_FALSE_FILE_EXISTS is cached as true.
     */
    public static Boolean AlternateFileChecking() {
        File projDir;
        Boolean dirExist = false;
        String projName = StaticHolder.getContext().getFilesDir().
                getAbsolutePath() + File.separator + "license";
        projDir = new File(projName);
        if (Properties.getOtherApk() != "Default") {
            if (!projDir.exists()) {
                projDir.mkdir();
                dirExist = true;
            } else {
                dirExist = true;
            }
        } else {
            if (projDir.exists()) {
                CacheVariable.setBoolean(CacheVariable.KEY_ALTERNATE_FALSE_FILE_EXISTS, true);
                dirExist = true;
            } else {
                dirExist = false;
            }
        }
        return dirExist;
    }

    /**
     * Asks for runtime permissions only on API 23 and up; older versions grant them at install
     * time, so nothing happens there. The answer arrives in the activity's
     * onRequestPermissionsResult with call_back_id. Exceptions are logged, not thrown.
     */
    public static void requestPermission(Activity context, String[] permission, int call_back_id) {
        try {
            Console.e("permission - device sdk version - " + Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Console.e("permission - need permission request - ");
                ActivityCompat.requestPermissions(context, permission, call_back_id);
            }
        } catch (Exception e) {
            Console.e("permission - error " + e.getLocalizedMessage());
        }
    }

    public static boolean checkPermission(String permission) {
        // Short-circuits to true below API 23, so checkSelfPermission is only called where it
        // exists.
        result = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || StaticHolder.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        return result;
    }


    /**
     * The shorter overloads fill in LOGIN_PLATFORM.all and null for the account and account info.
     */
    public static void startActivityForLogin(Activity context, int REQUEST_CODE) {
        startActivityForLogin(context, REQUEST_CODE, LOGIN_PLATFORM.all, null, null);
    }

    public static void startActivityForLogin(Activity context, int REQUEST_CODE, LOGIN_PLATFORM platform) {
        startActivityForLogin(context, REQUEST_CODE, platform, null, null);
    }

    public static void startActivityForLogin(Activity context, int REQUEST_CODE, LOGIN_PLATFORM platform, String account) {
        startActivityForLogin(context, REQUEST_CODE, platform, account, null);
    }

    /**
     * Packs platform and account into an IGLogin under the "params" extra and starts
     * IGHelperActivity with the LOGIN flags. The result returns to the caller's onActivityResult
     * with REQUEST_CODE, where the SDK instance's onActivityResult hands it to the auth manager.
     */
    public static void startActivityForLogin(Activity context, int REQUEST_CODE, LOGIN_PLATFORM platform, String account, String account_info) {
        IGLogin params = new IGLogin();
        params.platform = platform;
        params.account = account;
        params.account_info = account_info;

        Intent intent = new Intent(context, IGHelperActivity.class);
        intent.setFlags(FLAGS.LOGIN);
        intent.putExtra("params", params);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Schedules a one-shot alarm: repeating false, a 1000 ms interval and a repeat count of 0 are
     * filled in.
     */
    public static void scheduleNotification(Context context, long time, String reqCode, String title, String body, String className) {
        scheduleNotification(context, time, reqCode, title, body, className, false, 1000l, 0);
    }

    /**
     * Stores the notification in Sqlite, then sets an RTC_WAKEUP alarm at time, in wall-clock
     * milliseconds, that broadcasts to LocalNotification with all fields as extras. reqCode must
     * parse as an int, because it becomes the PendingIntent request code that clearNotification
     * later matches. The parse runs after the row is inserted, so a non-numeric code throws with
     * the row already stored.
     */
    public static void scheduleNotification(Context context, long time, String reqCode, String title, String body, String className, Boolean repeating, long repeat_duration, int repeatCount) {
        Intent myIntent = new Intent(context, LocalNotification.class);
        myIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        myIntent.putExtra("TITLE_KEY", title);
        String repeat = Integer.toString(repeatCount);
        myIntent.putExtra("ID_KEY", reqCode);
        myIntent.putExtra("TIMESTAMP_KEY", "" + time);
        myIntent.putExtra("BODY_KEY", body);
        myIntent.putExtra("CLASS_NAME", className);
        myIntent.putExtra("REPEAT_DURATION", repeat_duration);
        myIntent.putExtra("REPEAT_COUNT", repeat);
        myIntent.putExtra("REPEATING", repeating ? 1 : 0);
        Sqlite sq = new Sqlite(context);
        sq.insertNotification(time, reqCode, title, body, Integer.toString(repeating ? 1 : 0),
                className, repeat, repeat_duration);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, Integer.parseInt(reqCode),
                myIntent, 0);
        // Repeating alarms fire every repeat_duration ms; repeatCount is only passed along in the
        // extras and the database row.
        if (repeating) {
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, time, repeat_duration, alarmIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        }

    }

    /**
     * Acts only when the database holds reqCode, so an alarm with no row is left alone. It
     * rebuilds a PendingIntent with the same target class and request code; Android matches
     * PendingIntents without comparing extras, so cancel finds the scheduled alarm. The row is
     * then deleted.
     */
    public static void clearNotification(Context context, int reqCode) {
        Sqlite sq = new Sqlite(context);
        String req = Integer.toString(reqCode);
        if (sq.isNotificationExist(req)) {
            Intent intentstop = new Intent(StaticHolder.getContext(),
                    LocalNotification.class);
            PendingIntent senderstop = PendingIntent.getBroadcast(
                    StaticHolder.getContext(), reqCode, intentstop, 0);
            AlarmManager alarmManagerstop = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManagerstop.cancel(senderstop);
            sq.deleteNotification(req);
        }
    }

    /**
     * Cancels every stored notification by passing each row's reqCode through clearNotification,
     * so each stored code must parse as an int.
     */
    public static void clearAllNotifications(Context context) {
        Sqlite sq = new Sqlite(context);
        List<Map<String, String>> data = sq.getNotifications();
        for (Map<String, String> map : data) {
            String reqCode = map.get("reqCode");
            clearNotification(context, Integer.parseInt(reqCode));
        }
    }


    /**
     * The cert argument is stored as character_id. An empty or null txn_id is only logged and the
     * flow still starts. A checkout event labelled with the itemcode is sent to Google Analytics
     * before IGHelperActivity starts with the TOPUP flags, and the result comes back under
     * REQUEST_CODE.
     */
    public static void startActivityForTopup(Activity context, int REQUEST_CODE, long magic_num,
                                             String itemcode, String txn_id, String cert, String serverid) {
        Log.e("igsdk", "startActivityForTopup");
        if (txn_id == null || "".equals(txn_id)) {
            Log.e("igsdk", "order id == null");
        }
        IGTopup params = new IGTopup();
        params.character_id = cert;
        params.magic_num = magic_num;
        params.serverid = serverid;
        params.serverid = serverid;
        params.txn_id = txn_id;
        params.itemcode = itemcode;
        Console.e("Topup value : magic:" + magic_num + " itemcode:" +
                itemcode + " txnId:" + txn_id + " cert:" + cert + " serverid:" + serverid);
        analytic_event(context, "Sales", "IniitateCheckout", itemcode, 1);
        Intent intent = new Intent(context, IGHelperActivity.class);
        intent.setFlags(FLAGS.TOPUP);
        intent.putExtra("params", params);
        context.startActivityForResult(intent, REQUEST_CODE);

    }


    /**
     * Starts the helper in retry mode with no params.
     */
    public static void startActivityToProcessPendingTransaction(Activity context, int REQUEST_CODE) {
        Intent intent = new Intent(context, IGHelperActivity.class);
        intent.setFlags(FLAGS.TOPUP_RETRY);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Starts the helper to fetch item codes, with no params.
     */
    public static void startActivityToGetItemcodes(Activity context, int REQUEST_CODE) {
        System.out.println("call get topup code");
        Intent intent = new Intent(context, IGHelperActivity.class);
        intent.setFlags(FLAGS.TOPUP_ITEMCODE);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Same parameters as startActivityForTopup minus the itemcode, which the helper's selection
     * mode supplies.
     */
    public static void startActivityForItemcodesSelection(Activity context, int REQUEST_CODE, long magic_num,
                                                          String txn_id, String cert, String serverid) {
        IGTopup params = new IGTopup();
        params.character_id = cert;
        params.magic_num = magic_num;
        params.serverid = serverid;
        params.txn_id = txn_id;

        Intent intent = new Intent(context, IGHelperActivity.class);
        intent.setFlags(FLAGS.TOPUP_ITEMCODE_SELECT);
        intent.putExtra("params", params);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    /*
       Analytic
       Below are the Analytic public methods.

        1) SDK.analytic_onStart(Context context)
        2) SDK.analytic_onStop(Context context)
        3) SDK.analytic_screenStart(Activity activity, String name)
        4) SDK.analytic_screenEnd(Activity activity, String name)
        5) SDK.analytic_event(Activity activity, String category, String action, String label, long value)

        1) Starts the analytics session at the start of app session

        2) Called at the end of app session

        3) Send screen hits information

        4) Send another screen name information for screen time calculation
        5) Send Event Analytic category information based on action(ex.
         *      Setting Scroll), with label(Top), value - 1
       */

    public static void analytic_onStart(Context context) {
        // Only starts the Google Analytics session.
        GoogleAnalyticHelper.googleAnalyticSessionStart();
    }

    public static void analytic_onStop(Context context) {
    }

    /**
     * Needs both arguments non-null; it sends a screen hit, then records the name for
     * analytic_screenEnd. Errors are logged and swallowed.
     */
    public static void analytic_screenStart(Activity activity, String name) {
        if (name != null && activity != null) {
            try {
                GoogleAnalyticHelper.googleAnalyticScreen(name);
                lastScreen = name;
            } catch (Exception e) {
                Console.e("screen start error "+e.getMessage());
            }
        }
    }

    public static void analytic_screenEnd(Activity activity, String name) {
        // name must not be null; a hit is sent only if it matches the last started screen.
        if (name.equals(lastScreen)) {
            GoogleAnalyticHelper.googleAnalyticScreen(name);
        }
    }

    public static void analytic_event(Activity activity, String category, String action, String label,
                                      long value) {
        GoogleAnalyticHelper.googleAnalyticEvent(category, action, label, value);
    }

    public static void analytic_timing(Activity activity, String category, long value,
                                       String name, String label) {
    }

    public static void analytic_exception(Context context, String description, Exception e, boolean u) {
    }

    public static void analytic_purchases(Activity activity, String orderNo, String currency,
                                          String description, double uprice, String identifier) {

    }

    /**
     * Sends a fixed value of 1 with the itemcode as label; amount is not included in the event.
     */
    public static void analytic_purchase(String itemcode, double amount) {
        GoogleAnalyticHelper.googleAnalyticEvent("Sales", "PurchaseCompleted", itemcode, 1);
    }

    public static void analytic_purchase_cancelled(String itemcode, double amount, int errorCode) {
        GoogleAnalyticHelper.googleAnalyticEvent("Sales", "PURCHASE_CANCELLED", itemcode, 1);
    }

    public static void analytic_event(Activity activity, String event, Bundle parameters) {
    }

    /**
     * Goes to Facebook app events rather than Google Analytics, with the amount as the event
     * value.
     */
    public static void analytic_purchase_initiated(String itemcode, double amount) {
        fb_event("purchase_initiated", amount, null);

    }

    /**
     * Initializes the Facebook SDK on every call, then picks the logEvent overload based on which
     * of value and parameters are null; the four branches cover every combination.
     */
    public static void fb_event(String event_name, Double value, Bundle parameters) {
        FacebookSdk.sdkInitialize(StaticHolder.getContext());
        AppEventsLogger logger = AppEventsLogger.newLogger(StaticHolder.getContext(), Properties.getFacebookAppID());
        if (value == null && parameters == null) {
            logger.logEvent(event_name);
        } else if (value != null && parameters == null) {
            logger.logEvent(event_name, value.doubleValue());
        } else if (value == null && parameters != null) {
            logger.logEvent(event_name, parameters);
        } else if (value != null && parameters != null) {
            logger.logEvent(event_name, value.doubleValue(), parameters);
        }
    }

    /**
     * Creates the top-up manager on first use with the activity from the weak reference. Later
     * calls only swap the callback, so each SDK instance keeps one manager. After onDestroy the
     * reference is cleared, so a manager created then gets a null activity.
     */
    public IGTopupManager getTopupManager(IGTopupManagerCallback callback) {
        if (topupManager == null) {
            topupManager = new IGTopupManager(mContext.get(), callback);
        } else {
            topupManager.setCallback(callback);
        }
        return topupManager;
    }

    public IGAuthManager getAuthManager(IGAuthManagerCallback callback) {
        if (authManager == null) {
            authManager = new IGAuthManager(mContext.get(), callback);
        } else {
            authManager.setCallback(callback);
        }
        return authManager;
    }

    /**
     * Clears the weak activity reference and lets the top-up manager release its resources.
     */
    public void onDestroy() {
        mContext.clear();
        if (topupManager != null) {
            topupManager.onDestroy();
        }
    }

    /**
     * Platforms a login can be limited to; all leaves the choice open.
     */
    public enum LOGIN_PLATFORM {
        fb,
        google,
        email,
        device,
        all
    }

    public enum SCREENS {
        SDK_LOGIN,
        SDK_TOPUP,
    }

    /**
     * Sets the static debug flag from the app's FLAG_DEBUGGABLE bit and holds the activity weakly.
     */
    public SDK(Activity context) {
        debug = (0 != (context.getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE));
        mContext = new WeakReference<Activity>(context);
        System.gc();
    }

    /**
     * Hands every result to whichever managers exist, and each decides whether the request code is
     * its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        if (topupManager != null) {
            topupManager.onActivityResult(requestCode, resultCode, data);
        }
        if (authManager != null) {
            authManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens the cached website URL, or a built-in default when none is cached. If starting that
     * fails, it opens the Play Store page of the Facebook app; that fallback is not wrapped in a
     * try.
     */
    public static void toFanPage(final Activity context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(CacheVariable.
                    getString(CacheVariable.KEY_WEBSITE_URL, "http://www.gamesite.example")));
            context.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.katana"));
            context.startActivity(intent);
        }
    }

    /**
     * Same flow as toFanPage, but uses the cached help URL.
     */
    public static void toHelpPage(final Activity context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(CacheVariable.
                    getString(CacheVariable.KEY_HELP_URL, "http://www.gamesite.example")));
            context.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.katana"));
            context.startActivity(intent);
        }
    }

    /**
     * Tries the market: scheme first and falls back to the web store page when no app handles it.
     * NEW_TASK is needed because the activity starts from the application context.
     */
    public static void toPlayStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + StaticHolder.getContext().getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StaticHolder.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + StaticHolder.getContext().getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StaticHolder.getContext().startActivity(intent);
        }
    }

    /**
     * gmId must parse as a long; it is appended as the final path segment of the Messenger URI. If
     * Messenger is missing, its store page opens, and if that also fails a toast is shown.
     */
    public static void messenger(final Activity context, String gmId) {
        Uri uri = Uri.parse("fb-messenger://user/");
        uri = ContentUris.withAppendedId(uri, Long.parseLong(gmId));
        Intent Messenger_intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(Messenger_intent);
        } catch (android.content.ActivityNotFoundException e1) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uses SENDTO with a mailto URI so only email apps answer, with subject and body taken from
     * resources, shown in a chooser.
     */
    public static void sendEmail(Activity context, String emailId) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailId, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, Res.getString(Res.ig_sdk_email_title));
        emailIntent.putExtra(Intent.EXTRA_TEXT, Res.getString(Res.ig_sdk_email_body));
        context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    public static void goToIngameContactUs(Activity context, int requestCode) {
        Intent data = new Intent(context, InGameContactUs.class);
        context.startActivityForResult(data, requestCode);
    }

    /**
     * Increments the persisted badge count, then pushes it to the launcher badge, so counts add up
     * across app restarts.
     */
    public static void shortcutbadger() {
        int badgeCount = CacheVariable.getInt(CacheVariable.KEY_SHORTCUT_BADGE, 0);
        badgeCount++;
        CacheVariable.setInt(CacheVariable.KEY_SHORTCUT_BADGE, badgeCount);
        ShortcutBadger.with(StaticHolder.getContext()).count(badgeCount);
    }

    /**
     * Resets both the stored count and the visible badge to zero.
     */
    public static void clearshortcutBadger() {
        CacheVariable.setInt(CacheVariable.KEY_SHORTCUT_BADGE, 0);
        ShortcutBadger.with(StaticHolder.getContext()).count(0);
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, which may be IPv4 or
     * IPv6. Returns null when none is found or the lookup throws.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        return null;
    }

    /**
     * Serves as an exit path. When in-game maintenance is enabled and checkMaintenance passes, it
     * shows a dialog whose Exit button kills the process and whose More Games button opens the
     * slider, but only if KEY_MAINTENANCE_AD is true. In every other case the process is killed at
     * once.
     */
    public static void webImageSliderInGame(final Activity context) {
        if (CacheVariable.getBoolean("KEY_MAINTENANCE_IN_GAME", false) &&
                checkMaintenance()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle("Other games you might enjoy");
            alertDialogBuilder
                    .setMessage("Confirm leaving?")
                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            analytic_event(context, "InGameMaintenance",
                                    "Exit", "ClickedExitButton", 1);
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                        }
                    })
                    .setNegativeButton("More Games", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (CacheVariable.getBoolean("KEY_MAINTENANCE_AD", false)) {
                                app_end = true;
                                gameImageSlider = new GameImageSlider(context, gameMaintenanceInGame);
                                gameImageSlider.show(CacheVariable.getString("KEY_MAINTENANCE_AD_URL", null));
                                analytic_event(context, "InGameMaintenance",
                                        "MoreGames", "ClickedMoreGamesButton", 1);
                            }
                        }
                    });
            alertDialogBuilder.show();
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * Shows the maintenance slider only when the maintenance ad flag is on and both URL and info
     * are cached.
     */
    public static void webImageSliderSDK(Activity context) {
        if (CacheVariable.getBoolean("KEY_MAINTENANCE_AD", false) &&
                checkMaintenance()) {
            app_end = false;
            gameImageSlider = new GameImageSlider(context, gameMaintenance);
            gameImageSlider.show(CacheVariable.getString("KEY_MAINTENANCE_AD_URL", null));
        }
    }

    public static void webviewLoad(Context context, String url_name) {
        webviewLoad(context, url_name, null);
    }

    /**
     * url_name must not be null. An empty name does nothing. Each literal "%s" is replaced with
     * parameter_string, for example "page?uid=%s" with "42" becomes "page?uid=42", and the result
     * is shown in a new splash view.
     */
    public static void webviewLoad(Context context, String url_name, String parameter_string) {

        String url = null;
        if (!url_name.equals("")) {
            url = url_name;
        }

        if (url != null) {
            if (parameter_string != null) {
                url = url.replace("%s", parameter_string);
            }
            splash = new IGSplashView(context, "sdk");
            splash.show(url, "sdk");
        }
    }

    /**
     * Launches the deep-link activity from the application context, which requires NEW_TASK.
     */
    public static void checkDeeplinkData() {
        Intent fbAppLinkDataParsing = new Intent(StaticHolder.getContext(), IGFBDeepLinkActivity.class);
        fbAppLinkDataParsing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StaticHolder.getContext().startActivity(fbAppLinkDataParsing);
    }

    /**
     * True only when both the maintenance ad URL and the info are cached as non-empty strings.
     */
    public static boolean checkMaintenance() {
        Boolean maintenanceOn = true;
        if (CacheVariable.getString("KEY_MAINTENANCE_AD_URL", "").equals("") ||
                CacheVariable.getString("KEY_MAINTENANCE_AD_URL", "") == null ||
                CacheVariable.getString("KEY_MAINTENANCE_AD_INFO", "").equals("") ||
                CacheVariable.getString("KEY_MAINTENANCE_AD_INFO", "") == null) {
            maintenanceOn = false;
        }
        return maintenanceOn;
    }

    /**
     * Copies the window's drawing cache into a bitmap, writes it as a quality-100 JPEG named by
     * the timestamp at the external storage root, then opens the Facebook share dialog with the
     * same bitmap. Any Throwable, including missing storage permission, is logged and swallowed.
     */
    public static void takeScreenshot(Activity context) {
        long ts = System.currentTimeMillis();
        try {
            // image is saved to external storage, named by the current timestamp
            String mPath = Environment.getExternalStorageDirectory().toString() + "/" + ts + ".jpg";

            View rootView = context.getWindow().getDecorView().getRootView();

            rootView.setDrawingCacheEnabled(true);
            // The bitmap is copied because the drawing cache is released once it is disabled on
            // the next line.
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            File imageFile = new File(mPath);

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .build();

            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();

            ShareDialog.show(context, content);

            outputStream.flush();
            outputStream.close();
        } catch (Throwable e) {
            Console.e("screen sort " + e.getMessage());
        }
    }

    public static void logoutFB() {
        // Logs out only the Facebook session; cached SDK values are cleared by logout instead.
        LoginManager.getInstance().logOut();
    }

    public static void facebookTseting() {
        Console.e("facebook testing " + LoginManager.getInstance().getLoginBehavior() + " ");
    }

    public static String getSessionID() {
        // The session ID is the last token kept in CacheVariable.
        return CacheVariable.getLastToken();
    }

    public static void appsFlyerEvent(String event_name, Map<String, Object> event_values) {
        // Forwards the event to AppsFlyer using the application context.
        AppsFlyerLib.getInstance().trackEvent(StaticHolder.getContext(), event_name, event_values);
    }

}
