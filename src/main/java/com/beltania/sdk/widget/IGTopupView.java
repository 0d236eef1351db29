/*
 * Opens the web topup page by posting the session token, game id and the item, transaction, cert
 * and server values. It also keeps those values, so a close without an answer can report them with
 * status -3008, a null token, a null order id and price 0.0. topupComplete hands the page's values
 * to the listener through finishWith, at most once. sms lays a native SMS panel over the page and,
 * when the panel completes, calls the page's smsComplete.
 */
package com.beltania.sdk.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Res;
import com.beltania.sdk.util.Properties;

import org.json.JSONObject;

/**
 * The SDK's web topup page. The page answers through window.igsdk:
 * topupComplete(itemcode, txn_id, trans_token, cert, serverid, status, orderid, price) and
 * sms(channel, data), whose result comes back to the page as smsComplete(channel, trx).
 */
public class IGTopupView extends IGWebFormView {

	public interface WebTopupComplete {
		void onWebTopupComplete(String itemcode, String txn_id, String trans_token, String cert,
				String serverid, int status, String orderid, Double price);
	}

	private final WebTopupComplete nListener;
	/**
	 * Saved by show so that onClosed can report them; they stay null if show never ran.
	 */
	private String nItemcode = null;
	private String nTxnId = null;
	private String nCert = null;
	private String nServerId = null;
	private IGSMSView nSMSView = null;

	public IGTopupView(Context context, WebTopupComplete listener) {
		super(context);
		nListener = listener;
	}

	public void show(String itemcode, String txn_id, String cert, String serverid) {
		nItemcode = itemcode;
		nTxnId = txn_id;
		nCert = cert;
		nServerId = serverid;
		open(Properties.getAPIWebTopupURL(),
				"sessionid", CacheVariable.getLastToken(),
				"game", Properties.getGameID(),
				"itemcode", itemcode,
				"txn_id", txn_id,
				"cert", cert,
				"serverid", serverid);
	}

	@JavascriptInterface
	public void topupComplete(final String itemcode, final String txn_id, final String trans_token,
			final String cert, final String serverid, final int status, final String orderid, final double price) {
		finishWith(new Runnable() {
			@Override
			public void run() {
				nListener.onWebTopupComplete(itemcode, txn_id, trans_token, cert, serverid, status, orderid, price);
			}
		});
	}

	@JavascriptInterface
	public void sms(final String channel, final String data) {
		// Bridge calls arrive off the main thread, so the view work is posted to the main looper.
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// Any earlier panel is removed first, so a second sms call replaces it instead of
				// stacking a new one on top.
				hideSMS();
				// The channel is matched exactly against a single literal to choose one layout;
				// every other value, null included, gets the other layout.
				int layout = "digi".equals(channel) ? Res.ig_sms_digi : Res.ig_sms_maxis;
				View view = LayoutInflater.from(getContext()).inflate(layout, null);
				nSMSView = new IGSMSView(getContext(), view, new IGSMSView.Listener() {
					@Override
					public void onComplete(String pChannel, String pTrx) {
						hideSMS();
						// Both values are JSON-quoted, so quotes inside them are escaped and
						// cannot end the string literal early; for example, a"b becomes "a\"b".
						nWebView.evaluateJavascript("smsComplete(" + JSONObject.quote(pChannel) + ","
								+ JSONObject.quote(pTrx) + ")", null);
					}
				}, channel);
				nMainLayout.addView(nSMSView, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				nSMSView.show(data);
			}
		});
	}

	private void hideSMS() {
		if (nSMSView != null) {
			nSMSView.hide();
			nMainLayout.removeView(nSMSView);
			nSMSView = null;
		}
	}

	@Override
	public void dismiss() {
		// The panel is removed before the base dismiss, which then reports -3008 through onClosed
		// if the page has not answered yet.
		hideSMS();
		super.dismiss();
	}

	@Override
	protected void onClosed() {
		nListener.onWebTopupComplete(nItemcode, nTxnId, null, nCert, nServerId, -3008, null, 0.0);
	}
}
