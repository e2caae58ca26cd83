package com.taltavel.luckbaby.https;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one stored record file (a "_fhr.json" or an ".mp3") into a local file. The call blocks,
 * so it runs on the caller's worker thread; the caller reports the outcome through its own handler,
 * so nothing is posted here.
 */
public class FileDownload {

	/**
	 * @return 0 when the whole file was written, -1 when the server answered with an error, -2 on
	 *         a network or file error
	 */
	public static int fileDownloading(Context context, Handler handler, File target, String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -1;
			}
			File dir = target.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -2;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
