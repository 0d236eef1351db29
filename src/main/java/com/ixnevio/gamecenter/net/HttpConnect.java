package com.ixnevio.gamecenter.net;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpConnect {

	/** POSTs to url off the main thread; the body, or null on failure, goes to callBack on the main thread. */
	public void post(final String url, final CallBack callBack) {
		// The handler is bound to the main looper, so callBack runs on the main thread even when
		// post is called from a worker thread.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each request gets a new thread and a new client; nothing is shared between
				// requests.
				final String body = execute(new HttpPost(url));
				main.post(new Runnable() {
					@Override
					public void run() {
						if (callBack != null) {
							callBack.callBack(body);
						}
					}
				});
			}
		}, "HttpConnect").start();
	}

	/** The body of a 2xx answer to post, or null. */
	public static String execute(HttpPost post) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(post);
			int code = response.getStatusLine().getStatusCode();
			// A non-2xx status is treated like a network failure and yields null.
			return code >= 200 && code < 300 ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
