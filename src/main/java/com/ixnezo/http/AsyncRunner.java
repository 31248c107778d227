package com.ixnezo.http;

import android.content.Context;

import java.io.IOException;

/**
 * Runs a packet's request on a thread of its own and reports the outcome to a RequestListener,
 * on that thread.
 */
public class AsyncRunner {
	private HttpPacket packet;
	private Context context;

	public AsyncRunner(HttpPacket packet) {
		this.packet = packet;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Starts the request and returns at once; exactly one of the listener's methods is called
	 * when it ends.
	 */
	public void request(final String url, final HttpParameters params, final String httpMethod,
			final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String response = packet.request(context, url, params, httpMethod);
					listener.onComplete(response);
				} catch (DsProtocolException e) {
					listener.onError(e);
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}

	public interface RequestListener {
		/** The server answered with status 200; response is the body. */
		public void onComplete(String response);

		/** The server could not be reached or its reply not read. */
		public void onIOException(IOException e);

		/** The server answered with an error. */
		public void onError(DsProtocolException e);
	}
}
