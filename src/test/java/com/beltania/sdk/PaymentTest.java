/*
 * Tests the SDK's top-up, item code and pending-purchase flows under Robolectric. A WebView shadow
 * keeps the last posted page and body. Play records billing requests and owns the purchases it is
 * given. A lifecycle callback collects every IGHelperActivity so that lastResult can read what the
 * newest one returned. Tests drive the game through Start.step, switch the local SDK server off
 * and on to force failures, and then check results, dialogs, page posts and billing calls.
 */
package com.beltania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.beltania.common.util.Base64;
import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Res;
import com.beltania.sdk.callback.IGTopupManagerCallback;
import com.beltania.sdk.model.IGItemCode;
import com.beltania.sdk.model.IGItemcodeResult;
import com.beltania.sdk.model.IGItemcodeSelected;
import com.beltania.sdk.model.IGTopupResult;
import com.beltania.sdk.util.Properties;
import com.beltania.sdk.widget.IGTopupView;
import com.ixnevio.gamecenter.GameCenterActivity;
import com.ixnevio.gamecenter.Start;
import com.ixnevio.standin.GameServer;
import com.ixnevio.standin.SdkServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentTest.PostedWebView.class)
public class PaymentTest {

    /**
     * Item code used throughout; the fetched item code list begins with it.
     */
    private static final String ITEM = "sggo.gems.30.adr";
    private final List<Activity> helpers = new ArrayList<>();

    /** Robolectric's WebView drops postUrl; this keeps the last post. */
    @Implements(WebView.class)
    public static class PostedWebView extends ShadowWebView {
        /**
         * Static, so a test can read the latest post after the call; each postUrl overwrites all
         * three.
         */
        static PostedWebView last;
        static String url;
        static String body;

        @Implementation
        protected void postUrl(String postUrl, byte[] postData) {
            last = this;
            url = postUrl;
            // Decoded as UTF-8 so it compares directly with the expected form string.
            body = new String(postData, StandardCharsets.UTF_8);
        }
    }

    /** Play billing that records the items asked for and owns the purchases added, until they are consumed. */
    static class Play extends StandInBillingService.Unpaid {
        /**
         * Each sku getBuyIntent was asked for, in call order.
         */
        final List<String> skus = new ArrayList<>();
        /**
         * Purchase JSON strings reported as owned; consumePurchase removes them by token.
         */
        final List<String> owned = new ArrayList<>();

        Play() {
            super(RuntimeEnvironment.getApplication());
            // Binds the Play Store billing intent to this instance in place of the one the
            // application bound at start, so it must be created before the flow that buys.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", StandInBillingService.class.getName()), this);
        }

        @Override
        public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
            skus.add(sku);
            return super.getBuyIntent(version, pkg, sku, type, payload);
        }

        @Override
        public Bundle getPurchases(int version, String pkg, String type, String token) {
            Bundle purchases = super.getPurchases(version, pkg, type, token);
            // Adds the owned purchases to the lists the parent returned, with one empty signature
            // for each so both lists keep the same length.
            purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST").addAll(owned);
            owned.forEach(p -> purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(""));
            return purchases;
        }

        @Override
        public int consumePurchase(int version, String pkg, String token) {
            // A purchase is consumed only when its JSON holds this exact token; any other token
            // gives RESULT_ITEM_NOT_OWNED and changes nothing.
            return owned.removeIf(p -> p.contains("\"purchaseToken\":\"" + token + "\""))
                    ? StandInBillingService.RESULT_OK : StandInBillingService.RESULT_ITEM_NOT_OWNED;
        }
    }

    @Before
    public void watchHelpers() {
        // Helpers are recorded at creation, in start order, so the last one in the list is the
        // newest.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { if (a instanceof IGHelperActivity) helpers.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    @After
    public void stop() {
        GameServer.stop();
        SdkServer.stop();
    }

    private Object lastResult() {
        // The newest helper must already be finishing, so the result read here is the one it
        // returned.
        Activity helper = helpers.get(helpers.size() - 1);
        assertTrue(helper.isFinishing());
        return shadowOf(helper).getResultIntent().getSerializableExtra("result");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void paymentButtonBelowMagicNumberBuysThroughGooglePlayAndReachesGameCancelled() throws Exception {
        Start.launch();
        // Paying before the goods list is fetched only shows a message dialog and starts no
        // helper.
        Start.step("payment");
        AlertDialog noList = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("没有商品列表信息，请先获取商品列表", shadowOf(noList).getMessage());
        assertTrue(helpers.isEmpty());

        // After login, server choice and the goods list, payment goes to billing; the
        // application's unpaid billing answers, so the game gets -3008 and no top-up page opens.
        for (String step : new String[] {"login", "ig_sdk_button_playnow", "server", "quickLogin", "getGoodsList()", "payment"}) {
            Start.step(step);
        }
        assertTrue(Start.front() instanceof GameCenterActivity);
        // No IGTopupView was shown at any point, so the purchase went to billing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof IGTopupView));
        assertEquals(-3008, ((List<IGTopupResult>) lastResult()).get(0).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void googlePlayIsAskedForTheChosenItemAndCancelReturnsItsOrder() throws Exception {
        Start.launch();
        Play play = new Play();
        // After the request code come amount, item code, order, character id and server id, as the
        // cancelled result below shows.
        Start.step("SDK.startActivityForTopup(Activity,6255,10," + ITEM + ",O5,1,9)");
        IGTopupResult cancelled = ((List<IGTopupResult>) lastResult()).get(0);
        assertEquals("O5 " + ITEM + " 1 9 -3008", cancelled.txn_id + " " + cancelled.itemcode + " "
                + cancelled.character_id + " " + cancelled.server_id + " " + cancelled.status);

        // A direct IGTopupManager has to ask billing for the same item; settle runs its pending
        // setup before topup is called.
        IGTopupManager manager = new IGTopupManager(Start.front(), new IGTopupManagerCallback() {
            public void onPaymentComplete(String token, String txn, String item, String cert, String server, int status, int r, int t) { }
            public void onTopupCodeListReturns(IGItemCode[] codes, int status) { }
            public void onItemCodeSelected(String itemcode, int status) { }
        });
        Start.settle();
        manager.topup(10, ITEM, "O6", "1", "9");
        // One buy request from each path, both for the chosen item.
        assertEquals(Arrays.asList(ITEM, ITEM), play.skus);
    }

    @Test
    public void pendingPurchaseWithoutRecordIsConsumedOnlyOnceTheServerTookItsReport() throws Exception {
        Start.launch();
        CacheVariable.setCacheToken("s1");
        Play play = new Play();
        // A purchase with token pt1 that matches no stored record; consumePurchase looks for pt1.
        play.owned.add("{\"orderId\":\"GPA.1\",\"purchaseToken\":\"pt1\",\"developerPayload\":\"gone\",\"productId\":\"" + ITEM + "\"}");
        // With the server down the report fails, and the purchase must stay owned.
        SdkServer.stop();
        Start.step("SDK.startActivityToProcessPendingTransaction(Activity,6257)");
        assertEquals("Failed to report fault topup.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertEquals(1, play.owned.size());
        // button1 closes the failure dialog before the retry.
        Start.step("button1");

        SdkServer.start();
        Start.step("SDK.startActivityToProcessPendingTransaction(Activity,6257)");
        assertEquals("Reported a fault topup transaction to server.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Only once the server has taken the report is the purchase consumed, which empties owned.
        assertTrue(play.owned.isEmpty());
    }

    @Test
    public void roleAtMagicNumberPostsTopupPageAndReturnsPaidItemToGame() throws Exception {
        Start.launch();
        // The role info given before buy sets character 777 and server 9, and the purchase then
        // goes to the web top-up page rather than billing.
        for (String step : new String[] {"login", "ig_sdk_button_playnow", "server", "quickLogin", "getGoodsList()",
                "gameRoleInfo(777,GuanYu,20,9,Luoyang,none)", "buy(" + ITEM + ")"}) {
            Start.step(step);
        }
        // The order is everything after the first bar of the get_change_order message; the split
        // limit of 2 keeps its own bars, so "...: get_change_order|9|item|100001|x" gives
        // "9|item|100001|x".
        String order = Start.unity().stream().filter(m -> m.contains(": get_change_order|")).findFirst().get().split("\\|", 2)[1];
        assertTrue(order, order.startsWith("9|" + ITEM + "|100001|"));
        assertEquals(Properties.getAPIWebTopupURL(), PostedWebView.url);
        // The order contains bars, so it appears URL-encoded in the form body while the other
        // values go in as they are.
        assertEquals("sessionid=" + CacheVariable.getLastToken() + "&game=sggo&itemcode=" + ITEM + "&txn_id="
                + URLEncoder.encode(order, "UTF-8") + "&cert=777&serverid=9", PostedWebView.body);

        // The page's script bridge reports the finished top-up; its arguments fill the result
        // fields checked below.
        Start.step("igsdk.topupComplete(" + ITEM + "," + order + ",W100001,777,9,1,W100001,4.2)");
        @SuppressWarnings("unchecked")
        List<IGTopupResult> results = (List<IGTopupResult>) lastResult();
        assertEquals(1, results.size());
        IGTopupResult paid = results.get(0);
        assertEquals(order + " " + ITEM + " W100001 777 9 1", paid.txn_id + " " + paid.itemcode + " " + paid.trans_token
                + " " + paid.character_id + " " + paid.server_id + " " + paid.status);
        // point is 30.0, not the 4.2 passed in the call.
        assertEquals(30.0, paid.point, 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void failedClosedOrRepeatedTopupReturnsItsStatus() throws Exception {
        Start.launch();
        final List<Integer> statuses = new ArrayList<>();
        IGTopupManager manager = new IGTopupManager(Start.front(), new IGTopupManagerCallback() {
            public void onPaymentComplete(String token, String txn, String item, String cert, String server, int status, int r, int t) {
                statuses.add(status);
            }
            public void onTopupCodeListReturns(IGItemCode[] codes, int status) { }
            public void onItemCodeSelected(String itemcode, int status) { }
        });
        // O1 fails with -3002 from the page, O2 is closed with back and gives -3008, and O1 a
        // second time is refused with -3014.
        manager.topup(30, ITEM, "O1", "1", "9");
        Start.step("igsdk.topupComplete(" + ITEM + ",O1,null,1,9,-3002,null,0)");
        manager.topup(30, ITEM, "O2", "1", "9");
        Start.step("back");
        manager.topup(30, ITEM, "O1", "1", "9");
        assertEquals("[-3002, -3008, -3014]", statuses.toString());

        // The activity path behaves the same way: O3 ends with -3008, and a second O3 at once
        // returns -3014 from a new helper without opening another dialog.
        Start.step("SDK.startActivityForTopup(Activity,6255,30," + ITEM + ",O3,1,9)");
        Start.step("igsdk.topupComplete(" + ITEM + ",O3,null,1,9,-3008,null,0)");
        assertEquals(-3008, ((List<IGTopupResult>) lastResult()).get(0).status);
        int dialogs = ShadowDialog.getShownDialogs().size();
        Start.step("SDK.startActivityForTopup(Activity,6255,30," + ITEM + ",O3,1,9)");
        // Two helpers in all, and the repeat left the shown-dialog count unchanged.
        assertTrue(helpers.size() == 2 && dialogs == ShadowDialog.getShownDialogs().size());
        assertEquals(-3014, ((List<IGTopupResult>) lastResult()).get(0).status);
    }

    @Test
    public void smsPaymentSendsTextAndHandsReplyBackToPage() throws Exception {
        Start.launch();
        Start.step("SDK.startActivityForTopup(Activity,6255,30," + ITEM + ",O4,1,9)");
        // The page passes the SMS details as Base64 JSON: target number, text and amount.
        String data = Base64.encode("{\"target_to\":\"32728\",\"sms_text\":\"IG SGGO 10\",\"amount\":\"10.00\"}".getBytes());
        // maxis gets its own confirm text; digi, shown next in the same dialog, uses the general
        // one.
        Start.step("igsdk.sms(maxis," + data + ")");
        android.app.Dialog page = ShadowDialog.getLatestDialog();
        TextView charge = page.findViewById(Res.ig_sms_charge_message);
        assertEquals(String.format(Res.getString(Res.ig_sdk_sms_maxis_confirm), "10.00"), charge.getText().toString());
        Start.step("igsdk.sms(digi," + data + ")");
        charge = page.findViewById(Res.ig_sms_charge_message);
        assertEquals(String.format(Res.getString(Res.ig_sdk_sms_confirm), "10.00"), charge.getText().toString());

        Start.step("ig_sms_btn_yes");
        // Yes sends the given text to the given number.
        assertEquals("32728 IG SGGO 10", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress()
                + " " + shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        Intent reply = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The reply arrives as an SMS_RECEIVED broadcast whose PDU carries the serial code and
        // PIN.
        reply.putExtra("pdus", new Object[] {deliverPdu("serial code: 123456789012,PIN: 987654321098")});
        RuntimeEnvironment.getApplication().sendBroadcast(reply);
        Start.settle();
        // Escaped slashes are turned back into plain ones before the prefix check.
        String js = PostedWebView.last.getLastEvaluatedJavascript().replace("\\/", "/");
        assertTrue(js, js.startsWith("smsComplete(\"digi\",\""));
        // Cuts the 20 characters of smsComplete("digi"," from the front and the closing quote and
        // parenthesis from the end, leaving the Base64 of the transaction JSON.
        String trx = new String(Base64.decode(js.substring(20, js.length() - 2)), StandardCharsets.UTF_8);
        assertTrue(trx, trx.contains("\"sno\":\"123456789012\"") && trx.contains("\"pin\":\"987654321098\""));
        // The SMS path leaves the helper open so the page can carry on.
        assertFalse(helpers.get(0).isFinishing());
    }

    /** A GSM SMS-DELIVER PDU of text in UCS-2. */
    private static byte[] deliverPdu(String text) {
        // Big-endian UTF-16 gives the UCS-2 bytes; their count goes into the single last header
        // byte, which holds at most 255.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // no SMSC, SMS-DELIVER, from 32728, PID 0, UCS-2, timestamp, length
        byte[] head = {0, 0x04, 5, (byte) 0x81, 0x23, 0x27, (byte) 0xf8, 0, 0x08, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) body.length};
        // Header followed by body in one array.
        byte[] pdu = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        return pdu;
    }

    @Test
    public void itemCodesComeFromServerThenFromCacheUntilExpiry() throws Exception {
        Start.launch();
        Start.step("login");
        Start.step("ig_sdk_button_playnow");
        // After a login the list comes from the server and is cached with an expiry in the future.
        Start.step("SDK.startActivityToGetItemcodes(Activity,6256)");
        IGItemcodeResult fetched = (IGItemcodeResult) lastResult();
        assertEquals(1, fetched.status);
        assertEquals(ITEM, fetched.itemcodes[0].itemcode);
        assertTrue(CacheVariable.getItemCodeListExp() > System.currentTimeMillis());

        // With the server down the still-valid cache answers, and it holds three item codes.
        SdkServer.stop();
        Start.step("SDK.startActivityToGetItemcodes(Activity,6256)");
        assertEquals(3, ((IGItemcodeResult) lastResult()).itemcodes.length);
        // Once the expiry is in the past the cache no longer answers, and with the server down the
        // fetch fails with -3005.
        CacheVariable.setLong("KEY_ITEMCODE_LIST_EXP", System.currentTimeMillis() - 1);
        Start.step("SDK.startActivityToGetItemcodes(Activity,6256)");
        assertEquals(-3005, ((IGItemcodeResult) lastResult()).status);
        // Without a session at all the status is -3006.
        Start.step("SDK.logout()");
        Start.step("SDK.startActivityToGetItemcodes(Activity,6256)");
        assertEquals(-3006, ((IGItemcodeResult) lastResult()).status);
    }

    @Test
    public void itemSelectionReturnsChosenItemOrClosedStatus() throws Exception {
        Start.launch();
        // Selection posts to the item selection page, with a body that ends in promo=1.
        Start.step("SDK.startActivityForItemcodesSelection(Activity,6258,30,T1,1,9)");
        assertEquals(Properties.getAPIItemSelectURL(), PostedWebView.url);
        assertTrue(PostedWebView.body, PostedWebView.body.endsWith("&promo=1"));
        Start.step("igsdk.itemSelected(" + ITEM + ")");
        IGItemcodeSelected chosen = (IGItemcodeSelected) lastResult();
        assertEquals(ITEM + " 1", chosen.itemcode + " " + chosen.status);

        Start.step("SDK.startActivityForItemcodesSelection(Activity,6258,30,T2,1,9)");
        // Back closes the page with no choice: null item and -3008.
        Start.step("back");
        IGItemcodeSelected closed = (IGItemcodeSelected) lastResult();
        assertEquals("null -3008", closed.itemcode + " " + closed.status);
    }

    @Test
    public void pendingTransactionsWithNothingPendingReturnEmptyResult() throws Exception {
        Start.launch();
        Start.step("SDK.startActivityToProcessPendingTransaction(Activity,6257)");
        // When nothing is pending the result is an empty list, not a missing one.
        assertTrue(((List<?>) lastResult()).isEmpty());
    }
}
