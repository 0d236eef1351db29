/*
 * Opens the item select page by posting the session token, game id and promo flag as form fields.
 * It turns the page's answer into one listener call: the chosen item code with status 1, or null
 * with -3008 when the dialog closes first. Both paths go through the base class, which answers at
 * most once.
 */
package com.beltania.sdk.widget;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.beltania.common.util.CacheVariable;
import com.beltania.sdk.util.Properties;

/**
 * The SDK's item select page. The page answers through window.igsdk.itemSelected(itemcode).
 */
public class IGTopupSelectItemView extends IGWebFormView {

	public interface WebItemcodeSelected {
		void onWebItemcodeSelected(String itemcode, int status);
	}

	private final WebItemcodeSelected nListener;

	public IGTopupSelectItemView(Context context, WebItemcodeSelected listener) {
		super(context);
		nListener = listener;
	}

	public void show(int showPromo) {
		open(Properties.getAPIItemSelectURL(),
				"sessionid", CacheVariable.getLastToken(),
				"game", Properties.getGameID(),
				"promo", String.valueOf(showPromo));
	}

	@JavascriptInterface
	public void itemSelected(final String itemcode) {
		finishWith(new Runnable() {
			@Override
			public void run() {
				nListener.onWebItemcodeSelected(itemcode, 1);
			}
		});
	}

	@Override
	protected void onClosed() {
		nListener.onWebItemcodeSelected(null, -3008);
	}
}
