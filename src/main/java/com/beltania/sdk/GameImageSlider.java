/*
 * Each show call builds a fresh WebView with JavaScript on and loads the URL. Its plain
 * WebViewClient keeps link navigation inside the view instead of handing it to a browser. An
 * AlertDialog wraps the view with the stored message and an OK button that only dismisses.
 */
package com.beltania.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog of a message and a web page (the maintenance "more games" page).
 * Closing it while SDK.app_end is set finishes the activity.
 */
public class GameImageSlider {

    private final Activity context;
    private final String message;

    public GameImageSlider(Activity context, String message) {
        this.context = context;
        this.message = message;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void show(String url) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        new AlertDialog.Builder(context)
                .setMessage(message)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // app_end is read when the dialog closes, not when show ran, so a flag set
                        // while the dialog is open still finishes the activity.
                        if (SDK.app_end) {
                            context.finish();
                        }
                    }
                })
                .show();
    }
}
