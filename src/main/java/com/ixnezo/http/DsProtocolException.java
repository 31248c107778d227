package com.ixnezo.http;

/**
 * A request that reached the server and failed there: an HTTP status other than 200, or an
 * error that the server's reply reports. getStatus gives the HTTP status, 0 for an error found in
 * the reply.
 */
public class DsProtocolException extends Exception {
	private static final long serialVersionUID = 1L;
	private int status = 0;

	public DsProtocolException(String message) {
		super(message);
	}

	public DsProtocolException(int status, String message) {
		super(message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
