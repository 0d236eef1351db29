package com.ixnevio.gamecenter.utl;

import com.ixnevio.gamecenter.net.CallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class FileOperationUtil {

	/** Uploads the file as multipart part "file" off the main thread; the body, or null on failure, goes to callBack on that thread. */
	public static void uploadFilePic(final String url, final String filePath, final CallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = upload(url, filePath);
				if (callBack != null) {
					callBack.callBack(body);
				}
			}
		}, "FileOperationUtil").start();
	}

	private static String upload(String url, String filePath) {
		HttpURLConnection conn = null;
		try {
			File file = new File(filePath);
			if (url == null || !file.isFile()) {
				return null;
			}
			HttpEntity entity = MultipartEntityBuilder.create().addBinaryBody("file", file).build();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			OutputStream out = conn.getOutputStream();
			entity.writeTo(out);
			out.close();
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
