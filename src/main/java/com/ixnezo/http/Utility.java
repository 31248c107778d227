package com.ixnezo.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP with java.net.HttpURLConnection.
 */
public class Utility {
	private static final int TIMEOUT = 15 * 1000;	// ms, for connecting and for reading

	/**
	 * Sends a request and returns the body of the reply, read as UTF-8. GET puts the parameters
	 * in the query; any other method sends them form-encoded in the body.
	 * 
	 * @throws DsProtocolException the server answered with a status other than 200
	 * @throws IOException the server could not be reached or the reply not read
	 */
	public static String openUrl(Context context, String url, String method, HttpParameters params)
			throws DsProtocolException, IOException {
		String query = params.encodeUrl();
		if (method.equals("GET") && query.length() > 0) {
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			if (!method.equals("GET")) {
				byte[] body = query.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new DsProtocolException(status, "HTTP " + status + " " + conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
