/*
 * Stand-in for the app's backend at app.example (not available here): a JDK
 * HTTP server on a loopback port, reached through http.proxyHost/proxyPort.
 * It keeps its users in memory and computes each answer from the request.
 */
package app.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a JDK HTTP server on an ephemeral loopback port and sets the http.proxyHost and
 * http.proxyPort system properties to it, so plain-HTTP requests that use the JVM's default proxy
 * settings reach it. Each request is logged in requests and routed by path: updateUser stores the
 * posted data JSON in users by device_id, getAdsDetails finds an ad only for stored devices, ad
 * images are solid-colour 320x50 PNGs, and other paths get 404.
 */
public class Backend {

	public static final String BASE = "http://app.example";
	public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	/** Starts the server and points the JVM's HTTP proxy at it. */
	public Backend() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		if (path.equals("/api/user/updateUser")) {
			String data = form(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).get("data");
			send(exchange, "application/json", updateUser(data == null ? new JSONObject() : new JSONObject(data)));
		} else if (path.equals("/API/getAdsDetails.php")) {
			send(exchange, "application/json", adsDetails(query.get("deviceid"), query.get("networktype")));
		} else if (path.startsWith("/API/ads/") && path.endsWith(".png")) {
			BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
			Color color = path.contains("wifi") ? Color.BLUE : path.contains("mobile") ? Color.GREEN : Color.GRAY;
			Graphics graphics = image.getGraphics();
			graphics.setColor(color);
			graphics.fillRect(0, 0, 320, 50);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(exchange, "image/png", png.toByteArray());
		} else if (path.equals("/API/landing.php")) {
			send(exchange, "text/html", "<html><body><h1>Welcome</h1></body></html>");
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
	}

	private String updateUser(JSONObject data) throws JSONException {
		String deviceId = data.optString("device_id"), registrationId = data.optString("registration_id");
		if (deviceId.isEmpty() || registrationId.isEmpty()) {
			String missing = deviceId.isEmpty() ? "device_id" : "registration_id";
			return new JSONObject().put("status", 400).put("message", missing + " is missing").toString();
		}
		boolean known = users.put(deviceId, data) != null;
		return new JSONObject().put("status", 200).put("message", known ? "User updated" : "User added").toString();
	}

	private String adsDetails(String deviceId, String networkType) throws Exception {
		if (deviceId == null || !users.containsKey(deviceId)) {
			return new JSONObject().put("errorCode", 404).put("message", "Unknown device " + deviceId).toString();
		}
		String ad = "2".equals(networkType) ? "wifi" : "mobile";
		JSONObject adsData = new JSONObject().put("imageURL", BASE + "/API/ads/" + ad + ".png")
				.put("clickURL", BASE + "/API/click.php?ad=" + ad + "&deviceid=" + URLEncoder.encode(deviceId, "UTF-8"));
		return new JSONObject().put("errorCode", 200).put("message", "Ad found").put("adsData", adsData).toString();
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return fields;
	}

	private static void send(HttpExchange exchange, String type, String body) throws IOException {
		send(exchange, type, body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}
}
