// Stand-in for the app's own cloud (api.pillowcloud.example, api.sleepcloud.example) on the JDK's HTTP
// server: users, verification codes, captchas, tokens, devices and bindings live in memory while it runs.
// Codes and captchas are printed on the console in place of being sent. Start: java stubs/cloud/CloudServer.java PORT
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CloudServer {

	static class User {
		int id;
		String phone, email, name, password, city;
		final List<String> devices = new ArrayList<>();
	}

	/** Seven-segment masks of the digits 0-9 (bit 0 top .. bit 6 middle) and each segment's x, y, w, h. */
	private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
	private static final int[][] SEGMENTS = {{0, 0, 14, 3}, {11, 0, 3, 12}, {11, 12, 3, 12}, {0, 21, 14, 3},
			{0, 12, 3, 12}, {0, 0, 3, 12}, {0, 11, 14, 3}};
	private static final Pattern JSON_STRING = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final List<User> users = new ArrayList<>();
	private final Map<String, String> codes = new HashMap<>(); // "phoneOrEmail/action" -> code
	private final Map<String, String> lastCodes = new HashMap<>();
	private final Map<String, String> captchas = new HashMap<>(); // session cookie -> captcha
	private String lastCaptcha;
	private final Map<String, User> tokens = new HashMap<>();
	private final Map<String, String> devices = new HashMap<>(); // bare mac -> device JSON

	public CloudServer(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (RuntimeException e) {
				e.printStackTrace();
				text(ex, 500, String.valueOf(e));
			}
		});
	}

	public static void main(String[] args) throws IOException {
		CloudServer cloud = new CloudServer(Integer.parseInt(args[0])).start();
		System.out.println("cloud stand-in on http://127.0.0.1:" + cloud.port());
	}

	public CloudServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The last verification code printed for this phone or email. */
	public synchronized String lastCode(String phoneOrEmail) {
		return lastCodes.get(phoneOrEmail);
	}

	/** The last captcha printed. */
	public synchronized String lastCaptcha() {
		return lastCaptcha;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> p = type != null && type.contains("json") ? json(body) : form(body);
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		User me = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Matcher sid = Pattern.compile("SID=(\\w+)").matcher(cookie == null ? "" : cookie);
		String session = sid.find() ? sid.group(1) : null;
		Matcher bind = Pattern.compile("/api/device/(\\w+)/bindMe").matcher(path);

		if (path.equals("/login/captcha")) {
			if (session == null || !captchas.containsKey(session)) {
				session = digits(24);
				ex.getResponseHeaders().add("Set-Cookie", "SID=" + session + "; Path=/");
			}
			lastCaptcha = digits(4);
			captchas.put(session, lastCaptcha);
			System.out.println("captcha for session " + session + ": " + lastCaptcha);
			reply(ex, 200, "image/png", captchaPng(lastCaptcha));
		} else if (path.equals("/api/verifyCode")) {
			String target = blank(p.get("phone")) ? p.get("email") : p.get("phone");
			if (blank(target)) {
				text(ex, 200, "phone or email required");
				return;
			}
			String code = digits(6);
			codes.put(target + "/" + p.get("action"), code);
			lastCodes.put(target, code);
			System.out.println("verification code for " + target + ", action " + p.get("action") + ": " + code);
			text(ex, 200, "success");
		} else if (path.equals("/api/user/register")) {
			String target = blank(p.get("phone")) ? p.get("email") : p.get("phone");
			String reason = blank(target) ? "phone or email required"
					: find(p.get("phone")) != null ? "phone already registered"
					: find(p.get("email")) != null ? "email already registered"
					: blank(p.get("password")) ? "password required"
					: !String.valueOf(p.get("verifyCode")).equals(codes.get(target + "/1")) ? "wrong verification code" : null;
			if (reason != null) {
				text(ex, 200, obj("message", reason));
				return;
			}
			codes.remove(target + "/1");
			User user = new User();
			user.id = users.size() + 1;
			user.phone = p.get("phone");
			user.email = p.get("email");
			user.name = p.get("name");
			user.city = p.get("city");
			user.password = p.get("password");
			users.add(user);
			text(ex, 200, "success");
		} else if (path.equals("/login")) {
			String captcha = session == null ? null : captchas.get(session);
			User user = find(p.get("nameOrEmailOrPhone"));
			if (captcha == null || !captcha.equalsIgnoreCase(p.get("captcha"))) {
				text(ex, 200, "wrong captcha");
			} else if (user == null || !user.password.equals(p.get("password"))) {
				text(ex, 200, "wrong account or password");
			} else {
				String token = digits(32);
				tokens.put(token, user);
				text(ex, 200, obj("token", token, "accountId", user.id, "accountName", account(user), "expired", 2592000));
			}
		} else if (path.equals("/api/device/upload")) {
			String mac = p.get("mac");
			if (blank(mac)) {
				text(ex, 400, "mac required");
				return;
			}
			devices.put(mac, obj("mac", mac, "model", p.get("model"), "sn", p.get("sn"), "ver", p.get("ver"),
					"netType", p.get("netType")));
			text(ex, 200, devices.get(mac));
		} else if (path.equals("/api/user/me/forgetPassword")) {
			User user = byPhone(p.get("phone"));
			String key = p.get("phone") + "/3";
			if (user == null || blank(p.get("newpassword"))) {
				text(ex, 200, "unknown phone or empty password");
			} else if (!codes.containsKey(key) || !codes.get(key).equals(p.get("verificationcode"))) {
				text(ex, 200, "wrong verification code");
			} else {
				codes.remove(key);
				user.password = p.get("newpassword");
				text(ex, 200, "success");
			}
		} else if (me == null) {
			text(ex, path.startsWith("/api/") ? 401 : 404, "not logged in or not found");
		} else if (path.equals("/api/user/me")) {
			text(ex, 200, obj("id", me.id, "account", account(me), "name", me.name, "phone", me.phone,
					"email", me.email, "city", me.city));
		} else if (path.equals("/api/user/me/bind/devices")) {
			List<String> list = new ArrayList<>();
			for (String mac : me.devices) list.add(devices.get(mac));
			text(ex, 200, "[" + String.join(",", list) + "]");
		} else if (path.equals("/api/user/me/password")) {
			User user = byPhone(p.get("phone"));
			if (user == null) {
				text(ex, 200, "unknown phone");
			} else if (user != me || !user.password.equals(p.get("oldPassword")) || blank(p.get("newPassword"))) {
				text(ex, 200, "wrong old password");
			} else {
				user.password = p.get("newPassword");
				text(ex, 200, "success");
			}
		} else if (bind.matches()) {
			if (!devices.containsKey(bind.group(1))) {
				text(ex, 200, "device not registered");
				return;
			}
			if (!me.devices.contains(bind.group(1))) me.devices.add(bind.group(1));
			text(ex, 200, "ok");
		} else {
			text(ex, 404, "not found");
		}
	}

	private User find(String nameOrEmailOrPhone) {
		for (User u : users) {
			if (!blank(nameOrEmailOrPhone) && (nameOrEmailOrPhone.equals(u.phone)
					|| nameOrEmailOrPhone.equals(u.email) || nameOrEmailOrPhone.equals(u.name))) {
				return u;
			}
		}
		return null;
	}

	private User byPhone(String phone) {
		User u = find(phone);
		return u != null && phone.equals(u.phone) ? u : null;
	}

	/** The account is the phone the user registered with, or its email when it has none. */
	private static String account(User u) {
		return blank(u.phone) ? u.email : u.phone;
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
		return sb.toString();
	}

	private byte[] captchaPng(String code) throws IOException {
		BufferedImage img = new BufferedImage(24 * code.length() + 12, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xEEF2F7));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(new Color(0x1F3A68));
		for (int i = 0; i < code.length(); i++) {
			int mask = DIGITS[code.charAt(i) - '0'];
			for (int s = 0; s < 7; s++) {
				int[] r = SEGMENTS[s];
				if ((mask >> s & 1) != 0) g.fillRect(10 + i * 24 + r[0], 8 + r[1], r[2], r[3]);
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> form(String body) {
		Map<String, String> map = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	/** The string members of a flat JSON object, which is all the app sends. */
	private static Map<String, String> json(String body) {
		Map<String, String> map = new HashMap<>();
		Matcher m = JSON_STRING.matcher(body);
		while (m.find()) {
			StringBuilder sb = new StringBuilder();
			String v = m.group(2);
			for (int i = 0; i < v.length(); i++) {
				char c = v.charAt(i);
				if (c == '\\' && v.charAt(i + 1) == 'u') {
					sb.append((char) Integer.parseInt(v.substring(i + 2, i + 6), 16));
					i += 5;
				} else if (c == '\\') {
					sb.append(v.charAt(++i));
				} else {
					sb.append(c);
				}
			}
			map.put(m.group(1), sb.toString());
		}
		return map;
	}

	/** A JSON object of key/value pairs: numbers stay numbers, anything else is a string. */
	private static String obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (i > 0) sb.append(',');
			sb.append('"').append(kv[i]).append("\":");
			if (v instanceof Number) sb.append(v);
			else sb.append('"').append(String.valueOf(v == null ? "" : v).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return sb.append('}').toString();
	}

	private static void text(HttpExchange ex, int status, String text) throws IOException {
		reply(ex, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}
}
