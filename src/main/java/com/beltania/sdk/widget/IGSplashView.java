/*
 * Shows web content in a full-screen dialog with a loading spinner and a close button at the top
 * right. The popupType given to the constructor picks the behaviour. "sdk" shows the close button
 * at once and closes the dialog on load errors. Any other type hands link navigations to an
 * external app and keeps the close button hidden until the page calls splashCloseCountdown through
 * the "common" JavaScript interface. show(url, popupType) then either posts session data or loads
 * the URL before showing. The close button, error handlers, window close and second back press
 * dismiss the dialog and destroy the WebView.
 */
package com.beltania.sdk.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.common.util.Res;
import com.beltania.sdk.SDK;
import com.beltania.sdk.util.Properties;

import org.apache.http.util.EncodingUtils;

@SuppressLint("SetJavaScriptEnabled")
public class IGSplashView extends Dialog {
	
	final static boolean DISABLE_SSL_CHECK_FOR_TESTING = false;
	
	private FrameLayout nMainLayout = null;
	private WebView nWebView = null;
	private ProgressBar nProgressBar = null;
	private ImageView close = null;
	/**
	 * Set by the first back press and never cleared, so every later back press closes the dialog.
	 */
	private boolean backButton = false;
		
	public IGSplashView(final Context context, String popupType) {
		super(context);
		
		WebChromeClient wcc = new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				
				// Progress values 0 to 98 show the spinner; 99 and 100 hide it.
				if(newProgress < 99) {
					showProgress(true);
				}else {
					showProgress(false);
				}				
			}
			@Override
			public void onCloseWindow(WebView window) {
				// Runs when the page asks to close its window; the dialog closes and the WebView
				// is destroyed, so neither is used again.
				dismiss();
				nWebView.removeAllViews();
				nWebView.destroy();
			}
		};
		
		nMainLayout = new FrameLayout(context);
		nMainLayout.removeAllViews();
		
		
		nWebView = new WebView(context);
		nWebView.getSettings().setJavaScriptEnabled(true);
		nWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		nWebView.getSettings().setSupportMultipleWindows(true);
		nWebView.getSettings().setLoadWithOverviewMode(true);
		nWebView.getSettings().setUseWideViewPort(true);
		// Exposes this dialog to page scripts as "common"; only methods marked
		// @JavascriptInterface, here splashCloseCountdown, are meant to be callable.
		nWebView.addJavascriptInterface(this, "common");
		nWebView.setWebChromeClient(wcc);

		// The same popupType check also picks the close button's image and initial visibility
		// below.
		if("sdk".equals(popupType)){
			nWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
		
					Toast.makeText(context, "Error " + description, Toast.LENGTH_SHORT).show();
					Console.e("webview debug ---- receive error " + errorCode);
					// A destroyed WebView cannot load again, so after this path the dialog cannot
					// be reopened.
					dismiss();
					nWebView.removeAllViews();
					nWebView.destroy();
				}
		
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler,
						SslError error) {
					
					super.onReceivedSslError(view, handler, error);
					
					handler.cancel();
					dismiss();
					nWebView.removeAllViews();
					nWebView.destroy();
				}	
			});
			
		}else {
			nWebView.setWebViewClient(new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
					Intent browserIntent=new Intent();
					browserIntent.setAction(Intent.ACTION_VIEW);
					browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					
					browserIntent.setData(Uri.parse(url));

					try {
						getContext().startActivity(browserIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					
	
					// Returning true keeps the WebView on its current page while the link opens in
					// whatever app handles the URL; when none does, the ActivityNotFoundException
					// is only printed.
					return true;
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
		
					Toast.makeText(context, "Error " + description, Toast.LENGTH_SHORT).show();
					dismiss();
					nWebView.removeAllViews();
					nWebView.destroy();
				}
		
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler,
						SslError error) {
					
					super.onReceivedSslError(view, handler, error);
					
					handler.cancel();
					dismiss();
					nWebView.removeAllViews();
					nWebView.destroy();
				}		
			});
			
		}
		
		
		
        FrameLayout.LayoutParams oLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        nMainLayout.addView(nWebView, oLayoutParams);
		
		
		nProgressBar = new ProgressBar(context);
		nProgressBar.setIndeterminate(true);
        FrameLayout.LayoutParams oLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        oLayoutParams2.gravity = Gravity.CENTER;
        nMainLayout.addView(nProgressBar, oLayoutParams2);
        
        close = new ImageView(context);
        
        if("sdk".equals(popupType)){
        	close.setImageResource(Res.getResid("ig_sdk_res_close_l13", Res.Type.drawable));	
        }else {
        	close.setImageResource(Res.getResid("ig_sdk_res_close", Res.Type.drawable));
        }
        
        close.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				dismiss();
				nWebView.removeAllViews();
				nWebView.destroy();
			}
		});
        
        FrameLayout.LayoutParams oLayoutParams3 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        oLayoutParams3.gravity = Gravity.TOP|Gravity.RIGHT;
        // Added last so the close button draws above both the page and the spinner.
        nMainLayout.addView(close, oLayoutParams3);
        
        if("sdk".equals(popupType)){
        	close.setVisibility(View.VISIBLE);	
        }else {
        	close.setVisibility(View.GONE);
        }
        
        
	}

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Must precede setContentView, as in any Dialog, or Android throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(nMainLayout);
    	// set fill size
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
    }

    private void showProgress(boolean enable) {
    	
		
		if(nProgressBar != null) {
			
			if(enable) {
				nProgressBar.setVisibility(View.VISIBLE);	
			}else {
				nProgressBar.setVisibility(View.INVISIBLE);	
			}		
		}
	}
	
	public void show(String url, String popupType) {
		
		if("splash_screen".equals(popupType)){
			
			// Form-style body carrying the cached session token, game id and local IP address,
			// sent with POST.
			String data = "sessionid=" + CacheVariable.getLastToken()
					+ "&gameid=" + Properties.getGameID() 
					+ "&ip=" + SDK.getLocalIpAddress();
			
			// The load starts before show() displays the dialog; show() runs onCreate on first
			// display, which attaches the layout.
			nWebView.postUrl(url, EncodingUtils.getBytes(data,"BASE64"));
			show();
			
		}else {
			nWebView.loadUrl(url);
			show();
		}
		

	}
	
	@JavascriptInterface
	public void splashCloseCountdown() {
		
		Handler uiHandler = nMainLayout.getHandler();
	    // Script bridge calls arrive off the UI thread, so the change is posted through the
	    // layout's handler, which exists only while the layout is attached.
	    uiHandler.post(new Runnable() {
	      @Override
	      public void run() {
	      //update the user interface here
	    	  close.setVisibility(View.VISIBLE);
	      }
	    }); 
	    
		
	}
	
	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent event) {
	    
	    // The first back press is consumed without closing; the second closes and destroys the
	    // WebView, then falls through to the default handling.
	    if ((nKeyCode == KeyEvent.KEYCODE_BACK) && !backButton) {
	    	backButton = true;
	    	return true;
	    	
	    }else if((nKeyCode == KeyEvent.KEYCODE_BACK) && backButton){
	    	dismiss();
	    	nWebView.removeAllViews();
	    	nWebView.destroy();
	    }
	    return super.onKeyDown(nKeyCode, event);
	}
}
