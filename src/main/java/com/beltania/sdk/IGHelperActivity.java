/*
 * Runs one SDK flow chosen by the launching intent's flags value (login, a topup purchase,
 * fetching the item code list, checkAndConsume, or item code selection) and returns the outcome to
 * the caller through setResult and finish. onCreate builds the SDK object and, for each topup
 * flow, asks it for a topup manager. Topup outcomes arrive through the IGTopupManagerCallback
 * methods, which pack them into an Intent under the "result" key. Start, stop and back go to
 * LoginHelper only when the login flow created one, while activity results and destruction go to
 * the SDK. The intent's extras and flags are saved with the instance state under "FLAG" and
 * rebuilt in onCreate.
 */
package com.beltania.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.common.util.Res;
import com.beltania.sdk.callback.IGTopupManagerCallback;
import com.beltania.sdk.model.IGItemCode;
import com.beltania.sdk.model.IGItemcodeResult;
import com.beltania.sdk.model.IGItemcodeSelected;
import com.beltania.sdk.model.IGTopup;
import com.beltania.sdk.model.IGTopupResult;
import com.beltania.sdk.util.Properties;

import java.util.ArrayList;

/**
 * Helper activity that runs the login and topup flows selected by the intent flags
 * and hands the results back to the caller.
 */
public class IGHelperActivity extends Activity implements IGTopupManagerCallback {

    /**
     * Created in onCreate. It supplies the topup manager for every topup flow and also receives
     * the forwarded activity results and the destroy call.
     */
    SDK sdk = null;

    @Override
    public void onResume() {
        super.onResume();
        // Facebook is initialised and app activation is logged on every resume, not only at
        // creation, using the app ID read from Properties.
        FacebookSdk.sdkInitialize(this);
        AppEventsLogger.activateApp(this, Properties.getFacebookAppID());
    }

    /**
     * Gathers topup results across onPaymentComplete calls for the life of this activity. The
     * whole list is sent back as the "result" extra when the activity finishes.
     */
    private ArrayList<IGTopupResult> payment_result = new ArrayList<IGTopupResult>();
    /**
     * Set only by the login flow. While it is null, back, start, stop and destroy skip login
     * handling.
     */
    private LoginHelper loginHelper = null;
    /**
     * Holds the parameters of the item code selection flow. The plain TOPUP flow reads its
     * parameters into a local variable instead.
     */
    private IGTopup params = null;

    @Override
    public void onBackPressed() {
        // During login, back is left to LoginHelper. Otherwise the activity finishes without
        // calling setResult, so the caller receives RESULT_CANCELED.
        if (loginHelper != null) {
            loginHelper.onBackPressed();
        } else {
            Console.d("finished with onBackPressed");
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (loginHelper != null) {
            loginHelper.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loginHelper != null) {
            loginHelper.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sdk != null) {
            sdk.onDestroy();
        }
        if (loginHelper != null) {
            loginHelper.onDestroy();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sdk = new SDK(this);

        Intent intent = getIntent();

        FacebookSdk.sdkInitialize(this);

        //try to restore intent from the saved state
        if (intent == null && savedInstanceState != null) {
            // Reached only when there is no launching intent but saved state exists. The extras
            // and the "FLAG" value written by onSaveInstanceState are rebuilt into a fresh Intent.
            intent = new Intent();
            intent.putExtras(savedInstanceState);
            intent.setFlags(savedInstanceState.getInt("FLAG"));
        }
        if (intent != null) {
            // Each flow is chosen by comparing the whole flags value for equality, not by testing
            // single bits.
            if (intent.getFlags() == FLAGS.LOGIN) {
                // Login first caches the SIM readiness and starts AppsFlyer tracking, then hands
                // the intent to LoginHelper.
                getSIMState(this);
                initAppFlyer();
                loginHelper = new LoginHelper(this);
                loginHelper.handleLogin(intent);
            }

            // The TOPUP and selection flows read an IGTopup from the "params" extra, and each is
            // skipped when the intent has no extras.
            if (intent.getFlags() == FLAGS.TOPUP && intent.getExtras() != null) {
                IGTopupManager manager = sdk.getTopupManager(this);

                IGTopup params = (IGTopup) intent.getExtras().get("params");

                // No branch here finishes the activity. It stays open until a callback below sets
                // the result or the user backs out.
                manager.topup(params.magic_num, params.itemcode, params.txn_id, params.character_id, params.serverid);
            }

            if (intent.getFlags() == FLAGS.TOPUP_ITEMCODE) {
                IGTopupManager manager = sdk.getTopupManager(this);
                manager.getTopupCodeList();
            }

            if (intent.getFlags() == FLAGS.TOPUP_RETRY) {
                IGTopupManager manager = sdk.getTopupManager(this);
                // Unlike TOPUP and TOPUP_ITEMCODE_SELECT, this flow reads nothing from the
                // intent's extras.
                manager.checkAndConsume();
            }

            if (intent.getFlags() == FLAGS.TOPUP_ITEMCODE_SELECT && intent.getExtras() != null) {
                IGTopupManager manager = sdk.getTopupManager(this);

                params = (IGTopup) intent.getExtras().get("params");
                manager.showItemcodeSelection(params.magic_num);

            }


        } else {
            // With neither an intent nor saved state there is no flow to run, so the activity ends
            // at once without a result.
            Console.e("onCreate, nothing pass from caller, donno what to do, finishing...");
            finish();
        }

    }

    /**
     * Caches the device ID when READ_PHONE_STATE is granted and the ID is non-null. It then starts
     * AppsFlyer with the cached AppsFlyer ID if that is non-empty, otherwise with the key string
     * written below. Tracking starts whether or not the permission was granted.
     */
    public void initAppFlyer() {
        // init appsFlyer
        if (SDK.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mngr.getDeviceId() != null) {
                CacheVariable.setString(CacheVariable.KEY_DEVICE_ID, mngr.getDeviceId());
            }
            AppsFlyerLib.getInstance().setImeiData(mngr.getDeviceId());
        }

        if (!CacheVariable.getString(CacheVariable.KEY_APPSFLYER_ID, "").equals("")) {
            AppsFlyerLib.getInstance().startTracking(this.getApplication(), CacheVariable.getString(CacheVariable.KEY_APPSFLYER_ID, ""));
        } else {

            AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
        }
        Console.e("initAppFlyer : " + AppsFlyerLib.getInstance().getSdkVersion());
    }

    /**
     * Copies the launching intent's extras and flags into the saved state so onCreate can rebuild
     * the intent later. Any exception is logged and not rethrown.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Console.d("onSaveInstanceState");
        try {
            // save extra from intent
            Intent intent = getIntent();
            if (intent != null && outState != null) {
                // add back old extras to outState Bundle
                outState.putAll(intent.getExtras());
                outState.putInt("FLAG", intent.getFlags());
            }
        } catch (Exception e) {
            Console.e("onSaveInstanceState error " + e.getMessage());
        }
    }

    //forward activity results to the SDK
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Console.d("onActivityResult:" + requestCode + ":" + resultCode);
        // Results are forwarded only once onCreate has built the SDK.
        if (sdk != null) {
            sdk.onActivityResult(requestCode, resultCode, data);
        }
    }

    //for topup callback
    @Override
    public void onPaymentComplete(String trans_token, String txn_id, String itemcode, String cert, String serverid, int status, int returnTransaction , int totalTransaction ) {
        // Each call builds one IGTopupResult, storing the cert value as character_id and looking
        // up the game point from the item code.
        IGTopupResult rtv = new IGTopupResult();
        rtv.character_id = cert;
        rtv.server_id = serverid;
        rtv.trans_token = trans_token;
        rtv.txn_id = txn_id;
        rtv.itemcode = itemcode;
        rtv.status = status;
        rtv.point = IGTopupManager.getGamePointFromItemcode(itemcode);

        Console.e("Topup value3: cert:" + rtv.character_id + " txnId:" + rtv.txn_id + " itemCode:"+ rtv.itemcode);

        // The result is recorded unless the call has status 1 together with a null trans_token.
        if (trans_token != null || status != 1) {
            payment_result.add(rtv);
        }
        // For -3026 a localized error toast is shown, and processing continues with the checks
        // below.
        if (status == -3026) {
            Toast.makeText(IGHelperActivity.this, Res.getString("ig_sdk_text_msg_err_3025"), Toast.LENGTH_LONG).show();
        }

        // For -3027 and -3028, a dialog waits for OK before returning the collected list and
        // finishing. These two statuses take precedence over the transaction count check.
        if (status == -3027) {
            AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("Topup")
                    .setMessage("Reported a fault topup transaction to server.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                Intent data = new Intent();
                                data.putExtra("result", payment_result);
                                setResult(RESULT_OK, data);
                                finish();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            AlertDialog a = b.create();
            a.show();
        } else if (status == -3028) {
            AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("Topup")
                    .setMessage("Failed to report fault topup.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                Intent data = new Intent();
                                data.putExtra("result", payment_result);
                                setResult(RESULT_OK, data);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            AlertDialog a = b.create();
            a.show();
        } else if (totalTransaction <= returnTransaction) {
            Intent data = new Intent();
            data.putExtra("result", payment_result);
            setResult(RESULT_OK, data);
            finish();
        }

        // build topup report parameters
        try {
            // This runs even after finish() above, because finish only schedules the close. The
            // status, transaction fields and current time in milliseconds are collected into a
            // Bundle, and any exception is only logged.
            Long currentTime = System.currentTimeMillis();
            Bundle params = new Bundle();
            params.putString("Topup_status", Integer.toString(status));
            params.putString("Topup_transToken", trans_token);
            params.putString("Topup_txnId", txn_id);
            params.putString("Topup_itemCode", itemcode);
            params.putString("Topup_charaterId", cert);
            params.putString("Topup_timer", currentTime.toString());
        } catch (Exception e) {
            Console.e("Topup firebase error " + e.getMessage());
        }
    }

    @Override
    public void onTopupCodeListReturns(IGItemCode[] topupcodes, int status) {
        Intent i = getIntent();
        // only answer when launched to fetch the item code list
        if (i == null || i.getFlags() != FLAGS.TOPUP_ITEMCODE) {
            return;
        }

        // Packs the codes and status into an IGItemcodeResult, which is returned under "result".
        IGItemcodeResult rtv = new IGItemcodeResult();
        rtv.itemcodes = topupcodes;
        rtv.status = status;
        Intent data = new Intent();
        data.putExtra("result", rtv);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onItemCodeSelected(String itemcode, int status) {
        // Unlike the item code list callback, this one checks no flag and finishes whenever it is
        // called.
        IGItemcodeSelected rtv = new IGItemcodeSelected();
        rtv.itemcode = itemcode;
        rtv.status = status;

        Log.e("igsdk", "finished with onItemCodeSelected:" + itemcode + ":status=" + status);

        Intent data = new Intent();
        data.putExtra("result", rtv);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Only SIM_STATE_READY counts as ready. Every other state, listed or not, caches false, so
     * KEY_SIM_STATE is rewritten on each login.
     */
    private static void getSIMState(Context c) {
        TelephonyManager telMgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        Boolean simReady = false;
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                break;
            case TelephonyManager.SIM_STATE_READY:
                simReady = true;
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                break;
        }
        if (simReady) {
            Console.d("telco state " + simReady);
            CacheVariable.setBoolean(CacheVariable.KEY_SIM_STATE, true);
        } else {
            Console.d("telco state " + simReady);
            CacheVariable.setBoolean(CacheVariable.KEY_SIM_STATE, false);
        }
    }
}
