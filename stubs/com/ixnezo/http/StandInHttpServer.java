package com.ixnezo.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * STAND-IN for the HTTP servers that the app's URLs name (banner, update download, about page),
 * which can't be had here. It listens on 127.0.0.1 and is started by whatever runs the job (a test,
 * the start example); start() points the JVM's http.proxyHost / http.proxyPort at it, so the
 * app's URLs stay as written and each request arrives here with its full URL.
 */
public class StandInHttpServer {
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) throws IOException {
					answer(ex);
				}
			});
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Routes by the request's host and path; anything else is 404. */
	private static void answer(HttpExchange ex) throws IOException {
		String host = ex.getRequestURI().getHost();
		if (host == null)
			host = ex.getRequestHeaders().getFirst("Host");
		String path = ex.getRequestURI().getPath();
		byte[] body = null;
		String type = "text/plain";
		if (body == null) {
			send(ex, 404, type, ("no such page: " + host + path).getBytes("UTF-8"));
			return;
		}
		send(ex, 200, type, body);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
