/*
 * REPLACEMENT for the VTC web server and the place-name (reverse-geocoding) service, which can't
 * be had here. A small working server, in memory, on 127.0.0.1 at a port chosen at start, for the
 * tests and the example. It serves what the SDK sends and reads: live operations, ring, live ack,
 * play, channel stop, mobile config, a user's live video, picture upload, and place names from a
 * small table of regions. The SDK does not log in itself: the server is told at start which user
 * its client is.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VtcServer {

	/** What the server knows of one video. */
	public static class Video {
		public final int id;
		public final String owner;
		/** The op start form, as posted. */
		public final Map<String, List<String>> start;
		public boolean live = true;
		public boolean paused;
		public boolean deleted;
		public boolean channelStopped;
		/** Pause and resume ops, in order. */
		public final List<String> ops = new ArrayList<String>();
		/** Heartbeat queries ("op=stream&postSeq=0&…", "op=KeepPause"), in order. */
		public final List<String> beats = new ArrayList<String>();
		/** People rung, as "userId:X" or "nickname:X". */
		public final List<String> rung = new ArrayList<String>();
		public String group;
		/** Answers to it: "<user> <ackAction>". */
		public final List<String> acks = new ArrayList<String>();
		public int plays;

		Video(int id, String owner, Map<String, List<String>> start) {
			this.id = id;
			this.owner = owner;
			this.start = start;
		}

		public String field(String name) {
			return first(start, name);
		}

		public String url() {
			return "live/" + id + "/live.m3u8";
		}

		public String rtspUrl() {
			return "rtsp://" + HOST + ":8554/cvid=" + id;
		}

		public String image() {
			return "/images/" + id + ".jpg";
		}
	}

	public static final String HOST = "127.0.0.1";
	private static final int RTP_PORT = 5004;

	/** Regions known to the place-name service: south, west, north, east, country, area. */
	private static final Object[][] REGIONS = {
			{ 39.4, 115.4, 41.1, 117.5, "China", "Beijing" },
			{ 30.7, 120.8, 31.9, 122.0, "China", "Shanghai" },
			{ 35.5, 138.9, 35.9, 139.9, "Japan", "Tokyo" },
			{ 48.1, 1.4, 49.3, 3.6, "France", "Ile-de-France" },
			{ 32.5, -124.5, 42.0, -114.1, "United States", "California" } };

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private String clientUser;
	private int nextVideoId = 1000;
	private final Map<Integer, Video> videos = new LinkedHashMap<Integer, Video>();
	private final Map<String, JSONObject> mobileConfigs = new HashMap<String, JSONObject>();
	private final Set<String> bannedAddresses = new HashSet<String>();
	private int capacity = Integer.MAX_VALUE;
	private int bandwidth = Integer.MAX_VALUE;
	private final List<String> configRequests = new ArrayList<String>();
	private final Map<String, List<Integer>> pictures = new HashMap<String, List<Integer>>();

	/**
	 * Starts at a free port, with clientUser as the logged-in user of its client.
	 */
	public VtcServer(String clientUser) throws IOException {
		this.clientUser = clientUser;
		server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The client's session ends: live operations then answer without a video. */
	public synchronized void logout() {
		clientUser = null;
	}

	/** How many videos may be live at once; op start answers result 1 beyond it. */
	public synchronized void setCapacity(int videos) {
		capacity = videos;
	}

	/** The highest rate (kbit/s) a live video may ask for; op start answers SERVERERR above. */
	public synchronized void setBandwidth(int rate) {
		bandwidth = rate;
	}

	/** Live videos from this address are refused with result 2. */
	public synchronized void banAddress(String address) {
		bannedAddresses.add(address);
	}

	/** Encoder settings to hand to phones of this model. */
	public synchronized void storeMobileConfig(String model, JSONObject settings) {
		mobileConfigs.put(model, settings);
	}

	/** The models that asked for their encoder settings, in order. */
	public synchronized List<String> getConfigRequests() {
		return new ArrayList<String>(configRequests);
	}

	/** Starts a live video of another user, as that user's phone would. */
	public synchronized Video startLiveOf(String user, String title) {
		Map<String, List<String>> form = new HashMap<String, List<String>>();
		form.put("title", Collections.singletonList(title));
		return newVideo(user, form);
	}

	/** The byte counts of the pictures the user uploaded, in order. */
	public synchronized List<Integer> picturesOf(String user) {
		return new ArrayList<Integer>(pictures.getOrDefault(user, Collections.<Integer>emptyList()));
	}

	public synchronized Video getVideo(int id) {
		return videos.get(id);
	}

	/** The newest video of the user, live or not, or null. */
	public synchronized Video lastVideoOf(String user) {
		Video last = null;
		for (Video video : videos.values()) {
			if (video.owner.equals(user) && !video.deleted)
				last = video;
		}
		return last;
	}

	/** A reverse-geocoding URL for the place-name service. */
	public String geocodeUrl(double latitude, double longitude) {
		return "http://" + HOST + ":" + getPort() + "/geocode/json?latlng=" + latitude + ","
				+ longitude;
	}

	private Video newVideo(String user, Map<String, List<String>> form) {
		Video video = new Video(nextVideoId++, user, form);
		videos.put(video.id, video);
		return video;
	}

	private Video liveVideoOf(String user) {
		if (user == null)
			return null;
		for (Video video : videos.values()) {
			if (video.live && video.owner.equals(user))
				return video;
		}
		return null;
	}

	private int liveCount() {
		int count = 0;
		for (Video video : videos.values()) {
			if (video.live)
				count++;
		}
		return count;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		try {
			Map<String, List<String>> form = parse(exchange.getRequestURI().getRawQuery());
			byte[] body = readBody(exchange.getRequestBody());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				form.putAll(parse(new String(body, StandardCharsets.UTF_8)));
			}
			String address = exchange.getRemoteAddress().getAddress().getHostAddress();
			String path = exchange.getRequestURI().getPath();
			synchronized (this) {
				answer = route(path, form, address, exchange.getRequestURI().getRawQuery(), body);
			}
			if (answer == null) {
				status = 404;
				answer = "not found";
			}
		} catch (SecurityException e) {
			status = 403;
			answer = e.getMessage();
		} catch (RuntimeException | JSONException e) {
			status = 500;
			answer = "SERVERERR";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String route(String path, Map<String, List<String>> form, String address, String query,
			byte[] body) throws JSONException {
		switch (path) {
		case "/live.do":
			return liveOperation(form, address, query);
		case "/broadcast.do":
			return ring(form);
		case "/liveAck.do":
			return liveAck(form);
		case "/play.do":
			return play(form);
		case "/channelStop.do":
			return channelStop();
		case "/mobileConfig.do":
			return mobileConfig(form);
		case "/uploadPicture.do":
			return uploadPicture(body);
		case "/viewLiveOfUser.do":
			return viewLiveOfUser(first(form, "user.userId"));
		case "/geocode/json":
			return geocode(first(form, "latlng"));
		default:
			return null;
		}
	}

	private String liveOperation(Map<String, List<String>> form, String address, String query)
			throws JSONException {
		String op = first(form, "op");
		Video video = liveVideoOf(clientUser);
		if ("start".equals(op)) {
			if (clientUser == null)
				return new JSONObject().put("result", 3).put("message", "login required").toString();
			if (video != null)
				return "ISSTREAMING";
			if (bannedAddresses.contains(address))
				return new JSONObject().put("result", 2).put("message", "address refused").toString();
			if (liveCount() >= capacity)
				return new JSONObject().put("result", 1).put("message", "no free channel").toString();
			String rate = first(form, "rate");
			if (rate == null || Integer.parseInt(rate) > bandwidth)
				return "SERVERERR";
			video = newVideo(clientUser, form);
			JSONObject answer = new JSONObject();
			answer.put("result", 0);
			answer.put("rtphost", HOST);
			answer.put("rtpport", RTP_PORT);
			answer.put("video", new JSONObject().put("videoId", video.id).put("uRL", video.url())
					.put("rtspURL", video.rtspUrl()));
			return answer.toString();
		}
		if (video == null)
			return "NOVIDEO";
		if ("pause".equals(op) || "resume".equals(op)) {
			video.paused = "pause".equals(op);
			video.ops.add(op);
		} else if ("stream".equals(op) || "KeepPause".equals(op)) {
			video.beats.add(query);
		} else if ("end".equals(op)) {
			video.live = false;
			video.deleted = "true".equals(first(form, "delete"));
		} else {
			return "BADOP";
		}
		return "OK";
	}

	private String ring(Map<String, List<String>> form) {
		Video video = liveVideoOf(clientUser);
		if (video == null)
			return "NOVIDEO";
		for (int i = 0;; i++) {
			String userId = first(form, "friends[" + i + "].userId");
			String nickname = first(form, "friends[" + i + "].nickname");
			if (userId == null && nickname == null)
				break;
			video.rung.add(userId != null ? "userId:" + userId : "nickname:" + nickname);
		}
		video.group = first(form, "groupname");
		return "OK";
	}

	private String liveAck(Map<String, List<String>> form) {
		String rtspUrl = first(form, "rtspUrl");
		Video video = rtspUrl == null ? null : videos.get(videoIdOf(rtspUrl));
		if (video == null)
			return "NOVIDEO";
		video.acks.add(clientUser + " " + first(form, "ackAction"));
		return "OK";
	}

	private String play(Map<String, List<String>> form) {
		Video video = videos.get(videoIdOf("=" + first(form, "video.videoId")));
		if (video == null)
			return "NOVIDEO";
		video.plays++;
		return "OK";
	}

	private String channelStop() {
		Video video = lastVideoOf(clientUser == null ? "" : clientUser);
		if (video == null)
			return "NOVIDEO";
		video.channelStopped = true;
		video.live = false;
		return "OK";
	}

	private String uploadPicture(byte[] picture) {
		if (clientUser == null)
			throw new SecurityException("login required");
		pictures.computeIfAbsent(clientUser, k -> new ArrayList<Integer>()).add(picture.length);
		return "OK";
	}

	private String mobileConfig(Map<String, List<String>> form) {
		String model = first(form, "mobile.model");
		configRequests.add(model);
		JSONObject settings = mobileConfigs.get(model);
		return settings == null ? "{}" : settings.toString();
	}

	private String viewLiveOfUser(String user) throws JSONException {
		if (user == null)
			return new JSONObject().put("result", "No user").toString();
		Video video = liveVideoOf(user);
		if (video == null)
			return new JSONObject().put("result", "Not living").toString();
		return new JSONObject().put("result", "OK").put("rtspURL", video.rtspUrl())
				.put("URL", video.url()).put("image", video.image()).toString();
	}

	private String geocode(String latlng) throws JSONException {
		String[] parts = latlng.split(",");
		double latitude = Double.parseDouble(parts[0].trim());
		double longitude = Double.parseDouble(parts[1].trim());
		JSONArray results = new JSONArray();
		for (Object[] region : REGIONS) {
			if (latitude >= (Double) region[0] && longitude >= (Double) region[1]
					&& latitude <= (Double) region[2] && longitude <= (Double) region[3]) {
				results.put(new JSONObject().put("address_components", new JSONArray()
						.put(component((String) region[5], "administrative_area_level_1"))
						.put(component((String) region[4], "country"))));
				results.put(new JSONObject().put("address_components",
						new JSONArray().put(component((String) region[4], "country"))));
				break;
			}
		}
		return new JSONObject().put("results", results)
				.put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").toString();
	}

	private static JSONObject component(String name, String type) throws JSONException {
		return new JSONObject().put("long_name", name).put("short_name", name)
				.put("types", new JSONArray().put(type).put("political"));
	}

	private static int videoIdOf(String url) {
		try {
			return Integer.parseInt(url.substring(url.lastIndexOf('=') + 1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String first(Map<String, List<String>> form, String name) {
		List<String> values = form.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static Map<String, List<String>> parse(String encoded) {
		Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
		if (encoded == null || encoded.isEmpty())
			return form;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			form.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
		}
		return form;
	}

	private static byte[] readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
