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
		if ("www.vendor.example".equals(host) && path.equals("/about/index.html")) {
			body = aboutPage(ex.getRequestURI().getQuery());
			type = "text/html; charset=utf-8";
		}
		if ("download.example".equals(host) && path.matches("/soft/android/i\\+007\\.[0-9.]+\\.apk")) {
			body = updateApk(path.substring(path.lastIndexOf('/') + 1));
			type = "application/vnd.android.package-archive";
		}
		if ("www.banner-server.example".equals(host) && path.equals("/cgi-bin/banner")) {
			body = bannerList(ex.getRequestURI().getRawQuery());
			type = "application/json";
		}
		if ("www.banner-server.example".equals(host) && path.matches("/banner/[^/]+/banner\\.png")) {
			body = bannerImage();
			type = "image/png";
		}
		if (body == null) {
			send(ex, 404, type, ("no such page: " + host + path).getBytes("UTF-8"));
			return;
		}
		send(ex, 200, type, body);
	}

	/** The about page, showing the app, device, vendor and version that the query names */
	private static byte[] aboutPage(String query) throws IOException {
		java.util.Map<String, String> q = new java.util.HashMap<String, String>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), pair.substring(eq + 1).replaceAll("[<>&\"]", ""));
		}
		String html = "<html><head><title>About</title></head><body><h1>SmartHome</h1>"
				+ "<p>App version " + q.get("version") + " for " + q.get("clientype") + "</p>"
				+ "<p>Device " + q.get("devsn") + ", vendor " + q.get("vendorid") + "</p></body></html>";
		return html.getBytes("UTF-8");
	}

	/**
	 * The update package: a small archive in APK form, built here. It carries no signature, so the
	 * app's check of the download refuses it.
	 */
	private static byte[] updateApk(String name) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
		zip.putNextEntry(new java.util.zip.ZipEntry("AndroidManifest.xml"));
		zip.write(("stand-in update " + name + "\n").getBytes("UTF-8"));
		zip.closeEntry();
		zip.putNextEntry(new java.util.zip.ZipEntry("classes.dex"));
		zip.write(new byte[16 * 1024]);
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	/** The banner list for the vendor that the query names: one banner, whose image is banner.png */
	private static byte[] bannerList(String query) throws IOException {
		String vendorid = "";
		String version = "";
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith("vendorid="))
				vendorid = java.net.URLDecoder.decode(pair.substring(9), "UTF-8");
			if (pair.startsWith("version="))
				version = java.net.URLDecoder.decode(pair.substring(8), "UTF-8");
		}
		try {
			org.json.JSONObject banner = new org.json.JSONObject().put("img", "banner.png").put("color", "#FFFFFF").put("url", "");
			return new org.json.JSONObject().put("result", 0).put("version", version).put("vendorid", vendorid)
					.put("count", 1).put("bannerlist", new org.json.JSONArray().put(banner)).toString().getBytes("UTF-8");
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
	}

	/** The banner image: a solid blue band, 480 x 120, as PNG */
	private static byte[] bannerImage() throws IOException {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(480, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, 0x1E88E5);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", bytes);
		return bytes.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
