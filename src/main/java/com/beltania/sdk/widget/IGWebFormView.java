package com.beltania.sdk.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.beltania.common.util.Res;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Full-screen dialog of an SDK web page that answers through the JavaScript interface "igsdk"
 * (the subclass's @JavascriptInterface methods). It answers once: with the page's result or,
 * closed without one, with onClosed().
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
abstract class IGWebFormView extends Dialog {

	protected final FrameLayout nMainLayout;
	protected final WebView nWebView;
	private final Handler nHandler = new Handler(Looper.getMainLooper());
	// true while no request is open. Dismissing a dialog that never opened, or that already
	// answered, reports nothing.
	private boolean nDone = true;

	IGWebFormView(Context context) {
		super(context);
		nMainLayout = new FrameLayout(context);

		nWebView = new WebView(context);
		nWebView.getSettings().setJavaScriptEnabled(true);
		nWebView.setWebViewClient(new WebViewClient());
		// Every @JavascriptInterface method of the subclass can be called from any page loaded
		// here.
		nWebView.addJavascriptInterface(this, "igsdk");
		nMainLayout.addView(nWebView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ImageView close = new ImageView(context);
		close.setImageResource(Res.ig_sdk_res_close_l13);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
		nMainLayout.addView(close, closeParams);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which otherwise throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(nMainLayout);
		Window window = getWindow();
		// A default dialog wraps its content; these params make the window fill the screen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
	}

	/** Posts the name/value pairs form-encoded to url and shows the dialog. */
	protected void open(String url, String... params) {
		StringBuilder body = new StringBuilder();
		try {
			// Reads name/value pairs; an odd last name is skipped. Only values are URL-encoded,
			// and a null value is sent empty.
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is never reached.
			throw new IllegalStateException(e);
		}
		// Cleared before show(), so from now on a close reports through onClosed.
		nDone = false;
		nWebView.postUrl(url, body.toString().getBytes(StandardCharsets.UTF_8));
		show();
	}

	/** JavaScript calls arrive off the main thread. */
	protected void runOnUi(Runnable action) {
		nHandler.post(action);
	}

	/** Closes the dialog and runs report, unless the dialog has already answered. */
	protected void finishWith(final Runnable report) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// A close or an earlier answer has already set nDone, so this later answer is
				// dropped.
				if (nDone) {
					return;
				}
				nDone = true;
				// nDone is already true here, so dismiss() does not also call onClosed.
				dismiss();
				report.run();
			}
		});
	}

	/** Closed (close button, back, dismiss) before the page answered. */
	protected abstract void onClosed();

	@Override
	public void dismiss() {
		// Only dismissing an open, unanswered request calls onClosed. nDone is set first, so
		// onClosed runs once even if dismiss() is called again.
		boolean closed = !nDone;
		nDone = true;
		super.dismiss();
		if (closed) {
			onClosed();
		}
	}
}
