/*
 * Replacement of the vehicle-tracking (GPRS) server and of the reverse geocoder, which can't be had
 * here: a small HTTP server on the JDK's own com.sun.net.httpserver, on 127.0.0.1 at a given port,
 * computing its answers from the plain data file stubs/data.txt. The tests start it themselves, and
 * so does the app's start (README); `java stubs/server/replacement/TrackingServer.java PORT DATA`
 * runs it alone.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class TrackingServer {
	/** How far, in metres, a place may lie from the asked position and still be its address. */
	static final double PLACE_RADIUS = 500;

	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> names = new LinkedHashMap<>();
	private final Map<String, String> owners = new HashMap<>();
	private final List<String[]> fixes = new ArrayList<>();
	private final List<String[]> places = new ArrayList<>();
	private HttpServer server;

	TrackingServer(Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "account": passwords.put(f[1], f[2]); break;
			case "vehicle": names.put(f[1], f[2]); owners.put(f[1], f[3]); break;
			case "fix": fixes.add(f); break;
			case "place": places.add(f); break;
			default: throw new IOException("unknown record: " + line);
			}
		}
		fixes.sort((a, b) -> a[2].compareTo(b[2]));
	}

	public static TrackingServer start(int port, Path data) throws IOException {
		TrackingServer replacement = new TrackingServer(data);
		replacement.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		replacement.server.setExecutor(Executors.newCachedThreadPool());
		replacement.server.createContext("/", replacement::handle);
		replacement.server.start();
		return replacement;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		String[] h = query.getOrDefault("h", "").split(",", -1);
		String body;
		switch (exchange.getRequestURI().getPath()) {
		case "/gprs/httphgapp.ashx":
			body = h.length >= 2 && signedIn(h[0], h[1]) ? vehicles(h[0], null) : refused();
			break;
		case "/gprs/httphgapp1.ashx":
			body = h.length >= 3 && signedIn(h[0], h[1]) ? vehicles(h[0], h[2]) : refused();
			break;
		case "/gprs/httphgapplog.ashx":
			body = h.length >= 6 && signedIn(h[4], h[5]) ? track(h[4], h[0], h[1], h[2], h[3]) : refused();
			break;
		case "/maps/api/geocode/json":
			body = address(query.getOrDefault("latlng", ""));
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private boolean signedIn(String user, String password) {
		return password.equals(passwords.get(user));
	}

	private static String refused() {
		return "{\"state\":\"error\",\"gps\":[]}";
	}

	/**
	 * Each of the user's vehicles with its latest fix, or only the one whose id, less its first four
	 * characters, is shortId.
	 */
	private String vehicles(String user, String shortId) {
		List<String> gps = new ArrayList<>();
		for (String id : names.keySet()) {
			if (!owners.get(id).equals(user) || shortId != null && !id.substring(4).equals(shortId))
				continue;
			String[] latest = null;
			for (String[] fix : fixes)
				if (fix[1].equals(id))
					latest = fix;
			if (latest != null)
				gps.add(fix(latest));
		}
		return "{\"state\":\"ok\",\"gps\":[" + String.join(",", gps) + "]}";
	}

	/** One of the user's vehicles' fixes of one day (yyyyMMdd) from hour start to hour end, both included, in time order. */
	private String track(String user, String shortId, String date, String start, String end) {
		int from = Integer.parseInt(start), to = Integer.parseInt(end);
		String day = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8);
		List<String> gps = new ArrayList<>();
		for (String[] fix : fixes) {
			int hour = Integer.parseInt(fix[2].substring(11, 13));
			if (owners.get(fix[1]).equals(user) && fix[1].substring(4).equals(shortId) && fix[2].startsWith(day)
					&& hour >= from && hour <= to)
				gps.add(fix(fix));
		}
		return "{\"state\":\"ok\",\"gps\":[" + String.join(",", gps) + "]}";
	}

	private String fix(String[] f) {
		return "{\"id\":" + quote(f[1]) + ",\"name\":" + quote(names.get(f[1])) + ",\"gpstime\":" + quote(f[2])
				+ ",\"rectime\":" + quote(f[3]) + ",\"lat\":" + f[4] + ",\"lng\":" + f[5] + ",\"speed\":" + f[6]
				+ ",\"dir\":" + f[7] + ",\"acc\":" + quote(f[8]) + ",\"v\":" + quote(f[9]) + ",\"t\":" + quote(f[10])
				+ ",\"cp\":" + quote(f[11]) + ",\"gps\":" + quote(f[12]) + "}";
	}

	/** The nearest place within PLACE_RADIUS of "LAT,LNG", as the geocoder answers. */
	private String address(String latlng) {
		String[] ll = latlng.split(",");
		String found = null;
		double nearest = PLACE_RADIUS;
		try {
			double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
			for (String[] place : places) {
				double north = (Double.parseDouble(place[1]) - lat) * 111320;
				double east = (Double.parseDouble(place[2]) - lng) * 111320 * Math.cos(Math.toRadians(lat));
				double distance = Math.hypot(north, east);
				if (distance <= nearest) {
					nearest = distance;
					found = place[3];
				}
			}
		} catch (RuntimeException e) {
			return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
		}
		if (found == null)
			return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
		return "{\"status\":\"OK\",\"results\":[{\"formatted_address\":" + quote(found) + "}]}";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
