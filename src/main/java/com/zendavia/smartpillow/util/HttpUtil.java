/*
 * Sends form-encoded or JSON requests through HttpURLConnection and returns the body decoded as
 * UTF-8. sendPost and sendGet pass through doCommen, or go straight to request, which rewrites the
 * host, attaches the session token, writes any body and reads the full response.
 */
package com.zendavia.smartpillow.util;

import android.text.TextUtils;

import com.zendavia.smartpillow.cofig.GlobalInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 云端请求。带上GlobalInfo的TOKEN(Authorization: Bearer)并保留Cookie(图片验证码的会话)；非2xx抛出IOException。
 * 系统属性smartpillow.server(如http://127.0.0.1:18080)替换每个URL的协议、主机和端口。
 */
public class HttpUtil {

	private static final String SERVER_PROPERTY = "smartpillow.server";
	private static final String UTF8 = "UTF-8";

	static {
		// Installed once per process so that every HttpURLConnection shares stored cookies and
		// keeps the captcha session across requests; an existing handler is left in place.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		}
	}

	public static String sendPost(String url, HashMap<String, String> params) throws IOException {
		return new String(doCommen("POST", url, params), UTF8);
	}

	public static String sendPost(String url, JSONObject json) throws IOException {
		return new String(request("POST", url, "application/json; charset=UTF-8", json.toString()), UTF8);
	}

	public static String sendGet(String url, HashMap<String, String> params) throws IOException {
		return new String(doCommen("GET", url, params), UTF8);
	}

	/**
	 * Null params send no fields, and null values are sent as empty strings; GET puts the form
	 * into the query, while other methods send it as the body.
	 */
	public static byte[] doCommen(String method, String url, HashMap<String, String> params) throws IOException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(e.getKey(), UTF8)).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), UTF8));
			}
		}
		if ("GET".equals(method)) {
			// For example, url a?x=1 with params {y:2} becomes a?x=1&y=2.
			if (form.length() > 0) url += (url.contains("?") ? "&" : "?") + form;
			return request(method, url, null, null);
		}
		return request(method, url, "application/x-www-form-urlencoded; charset=UTF-8", form.toString());
	}

	private static byte[] request(String method, String url, String type, String body) throws IOException {
		String server = System.getProperty(SERVER_PROPERTY);
		if (!TextUtils.isEmpty(server)) {
			int pathStart = url.indexOf('/', url.indexOf("//") + 2);
			url = server + (pathStart < 0 ? "" : url.substring(pathStart));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod(method);
			String token = GlobalInfo.getTOKEN();
			if (!TextUtils.isEmpty(token)) {
				conn.setRequestProperty("Authorization", "Bearer " + token);
			}
			// GET passes a null body, so no output stream is opened and no Content-Type is sent.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", type);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes(UTF8));
				out.close();
			}
			int code = conn.getResponseCode();
			// The error body is not read; callers see only the status code, method and URL in the
			// message.
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + method + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) {
				data.write(buf, 0, n);
			}
			in.close();
			return data.toByteArray();
		} finally {
			// Runs even when an exception is thrown, releasing the connection.
			conn.disconnect();
		}
	}
}
