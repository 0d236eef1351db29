/*
 * Runs a Facebook OAuth login inside a full-screen dialog and reports the outcome through the
 * callback's onConnected method. show() loads the OAuth dialog URL in the embedded WebView. The
 * WebViewClient watches for navigations to the fbconnect redirect, parses the token or error from
 * the redirect's query and fragment, reports it and dismisses. nIsComplete is shared by that
 * client, show() and dismiss(): it is set before any dismiss that follows a reported result, so
 * dismiss() reports the -3008 code itself only when the dialog closes without one, such as on the
 * back key.
 */
package com.beltania.sdk.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.beltania.common.util.Console;
import com.beltania.sdk.callback.IGAuthManagerCallback;
import com.beltania.sdk.util.Properties;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

@SuppressLint("SetJavaScriptEnabled")
public class IGFacebookView extends Dialog {
	
	final static boolean DISABLE_SSL_CHECK_FOR_TESTING = false;
	
	private IGAuthManagerCallback nEvent = null;
	private FrameLayout nMainLayout = null;
	private WebView nWebView = null;
	private ProgressBar nProgressBar = null;
	/**
	 * True once a success, error or cancel redirect has been reported; show() clears it so each
	 * new attempt starts unreported.
	 */
	private boolean nIsComplete = false;
		
	public IGFacebookView(Context pContext, IGAuthManagerCallback pEvent) {
		super(pContext);
		
		Console.d("IGFacebookView: generating view");
		
		nEvent = pEvent;
		nMainLayout = new FrameLayout(pContext);
		nMainLayout.removeAllViews();
		
		
		nWebView = new WebView(pContext);
		nWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		nWebView.getSettings().setJavaScriptEnabled(true);
		nWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// query and fragment may carry the access token, keep them out of the log
				Console.d("IGFacebookView: " + url.split("[?#]")[0]);
				
				// Returning true stops the WebView from trying to load the fbconnect redirect
				// itself; every other URL returns false and loads normally inside the login flow.
				boolean oRes = true;
				if(url.startsWith("fbconnect://success")) {
	
					// Set before dismiss() so the dismiss override does not send a second, cancel
					// result after this one.
					nIsComplete = true;
					
					// process the info
					Bundle oBundle = parseUrl(url);
					
					if(oBundle.containsKey("access_token")) {
						nEvent.onConnected(null, oBundle.getString("access_token"), 1, null);
					} else {
						
						// Two key spellings are tried for both the error name and the message;
						// either can stay null and is then logged as "null".
						String oError = oBundle.getString("error");
						if(oError == null) oError = oBundle.getString("error_type");
						String oErrorMsg = oBundle.getString("error_msg");
						if(oErrorMsg == null) oErrorMsg = oBundle.getString("error_description");

						Console.e("Facebook return error : [" + oError + "][" + oErrorMsg + "]");
						
						
						// report the error
						nEvent.onConnected(null, null, -3999, null);
					}
					
					// close
					dismiss();
					
				} else if(url.startsWith("fbconnect://cancel")) {
					
					// Marked complete for the same reason as the success path, so the cancel is
					// reported once.
					nIsComplete = true;
					
					// cancel
					nEvent.onConnected(null, null, -3008, null);
					dismiss();
					
				} else {
					oRes = false;
				}

				return oRes;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				
				if(nProgressBar != null) {
					// Hidden when each page finishes; onPageStarted shows it again for the next
					// navigation, including redirects within the login flow.
					nProgressBar.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
				if(nProgressBar != null) {
					nProgressBar.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				
				super.onReceivedSslError(view, handler, error);
				
				// Cancelling refuses the load, so a page with a certificate error is not shown and
				// the login cannot continue on it.
				handler.cancel();
			}
				
			
		});
		FrameLayout.LayoutParams oLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // The WebView is added first and the spinner second; FrameLayout draws later children on
        // top, so the spinner sits centred over the page.
        nMainLayout.addView(nWebView, oLayoutParams);
		
		
		nProgressBar = new ProgressBar(pContext);
		nProgressBar.setIndeterminate(true);
        FrameLayout.LayoutParams oLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        oLayoutParams2.gravity = Gravity.CENTER;
        nMainLayout.addView(nProgressBar, oLayoutParams2);
	}
	
	@Override
	public void dismiss() {
		
		// Reports cancel only when no redirect result was reported yet, e.g. when the user closes
		// the dialog mid-login.
		if(!nIsComplete && nEvent != null) {
			nEvent.onConnected(null, null, -3008, null);
		}
		
		Console.d("IGFacebookView: dialog closed");
		
		super.dismiss();
	}
	
	@Override
	public void show() {
		// Dialog.show() runs onCreate on first display, which sets the content view; the flag
		// reset and the URL load follow it.
		super.show();
		
		nIsComplete = false;
		
		if(nProgressBar != null) {
			nProgressBar.setVisibility(View.VISIBLE);
		}
		
		Bundle parameters = new Bundle();
		parameters.putString("redirect_uri", "fbconnect://success");
		parameters.putString("client_id", Properties.getFacebookAppID());
		parameters.putString("scope", "publish_actions user_friends public_profile email");
		parameters.putString("display", "touch");
		parameters.putString("response_type", "token");
		parameters.putString("type", "user_agent");
		
		Uri uri = buildUri("m.facebook.com", "dialog/oauth", parameters);
		nWebView.loadUrl(uri.toString());
	}
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// requestWindowFeature has to come before setContentView, otherwise Android throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(nMainLayout);
    	// set fill size
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getWindow();
		lp.copyFrom(window.getAttributes());
		// The current attributes are copied first so that only width and height change, making the
		// dialog fill the screen.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
    }
	
	/**
	 * Reloads the current page of the login flow; it leaves nIsComplete untouched.
	 */
	public void refresh() {
		if(nWebView != null) {
			nWebView.reload();
		}
	}
    
    private Uri buildUri(String authority, String path, Bundle parameters) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(authority);
        builder.path(path);
        // Only String values become query parameters; any other type in the bundle is skipped.
        // Parameter order follows the bundle's key set.
        for (String key : parameters.keySet()) {
            Object parameter = parameters.get(key);
            if (parameter instanceof String) {
                builder.appendQueryParameter(key, (String) parameter);
            }
        }
        return builder.build();
    }

	private Bundle parseUrl(String url) {
	    // hack to prevent MalformedURLException			
		url = url.replace("fbconnect", "http");
		try {
			URL u = new URL(url);
			Bundle b = decodeUrl(u.getQuery());
			// Fragment values are added after query values, so a key present in both keeps its
			// fragment value.
			b.putAll(decodeUrl(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
			
			
		}
		// A malformed URL yields an empty bundle, which the caller treats as an error because it
		// has no access_token.
		return new Bundle();
	}

    private Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s != null) {
            // Splits on & and then on =. Example: "a=1&flag&b=x=y" gives a="1" and flag="", while
            // b=x=y has three parts and is dropped. A repeated key keeps its last value.
            String array[] = s.split("&");
            for (String parameter : array) {
                String v[] = parameter.split("=");
                try {
                    if(v.length == 2) {
                    	// Key and value are both URL-decoded, so %20 and + become spaces.
                    	params.putString(URLDecoder.decode(v[0], "UTF-8"), URLDecoder.decode(v[1], "UTF-8"));	
                    } else if(v.length == 1) {
                    	params.putString(URLDecoder.decode(v[0], "UTF-8"), "");
                    }
                } catch (UnsupportedEncodingException e) {
                // shouldn't happen
                }
            }
        }
        return params;
    }
}
