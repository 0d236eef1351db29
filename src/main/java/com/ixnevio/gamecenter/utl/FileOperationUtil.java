package com.ixnevio.gamecenter.utl;

import com.ixnevio.gamecenter.net.CallBack;
import com.ixnevio.gamecenter.net.HttpConnect;

import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class FileOperationUtil {

	/** Uploads the file as multipart part "file" off the main thread; the body, or null on failure, goes to callBack on that thread. */
	public static void uploadFilePic(final String url, final String filePath, final CallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				// A missing path or a directory skips the request but still calls back, with null.
				if (new File(filePath).isFile()) {
					HttpPost post = new HttpPost(url);
					post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", new File(filePath)).build());
					body = HttpConnect.execute(post);
				}
				// Unlike HttpConnect.post, the callback runs on the upload thread, so it has to
				// post to the main thread before touching views.
				if (callBack != null) {
					callBack.callBack(body);
				}
			}
		}, "FileOperationUtil").start();
	}
}
