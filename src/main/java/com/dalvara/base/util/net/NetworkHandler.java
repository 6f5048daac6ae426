package com.dalvara.base.util.net;

import com.dalvara.base.Starter;
import com.dalvara.base.constants.AppConstants;
import com.dalvara.base.constants.PrefConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Talks to the application's server over plain HTTP: GET "ping", "version" and "history", and
 * POST "feedback" as a form, each below the server's base URL. Ping and feedback answer a result
 * code on the first line (0 is success) and its description on the following ones.
 * <p>
 * The base URL is {@link AppConstants#SERVER_URL}, unless the system property
 * "com.dalvara.base.util.net.NetworkHandler.serverURL" names another one.
 */
public class NetworkHandler {

	public static final String SERVER_URL_PROPERTY = "com.dalvara.base.util.net.NetworkHandler.serverURL";

	/**
	 * In milliseconds, for connecting and again for each read, so a request may take longer in
	 * all.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * The proxy every request goes through; null until it is first needed or set
	 */
	private static Proxy proxy = null;

	/**
	 * The answer of the server to a ping or a feedback.
	 */
	public static class Result {

		private final int resultCode;

		private final String resultDescription;

		public Result(int resultCode, String resultDescription) {
			this.resultCode = resultCode;
			this.resultDescription = resultDescription;
		}

		/**
		 * @return 0 for success
		 */
		public int getResultCode() {
			return this.resultCode;
		}

		public String getResultDescription() {
			return this.resultDescription;
		}
	}

	public static Result pingServer() throws IOException {
		return toResult(request("ping", null));
	}

	/**
	 * @return the latest version of the application
	 */
	public static Double getLatestApplicationVersion() throws IOException {
		// trim removes the line end, so "1.25\n" gives 1.25; anything not a number becomes an
		// IOException.
		String version = request("version", null).trim();
		try {
			return Double.valueOf(version);
		} catch (NumberFormatException e) {
			throw new IOException("Invalid version \"" + version + "\"", e);
		}
	}

	/**
	 * @return the version history, one change a line
	 */
	public static String getLatestApplicationVersionHistory() throws IOException {
		return request("history", null);
	}

	public static Result postFeedback(int articleId, String name, String email, String webpage, String comment) throws IOException {
		// Only articleId goes unencoded; a null field is sent as an empty value.
		String form = "articleId=" + articleId
				+ "&name=" + encode(name)
				+ "&email=" + encode(email)
				+ "&webpage=" + encode(webpage)
				+ "&comment=" + encode(comment);
		return toResult(request("feedback", form));
	}

	public static synchronized void setProxy(Proxy newProxy) {
		proxy = newProxy;
	}

	/**
	 * Synchronized with setProxy so that concurrent first requests share one proxy.
	 */
	private static synchronized Proxy getProxy() {
		// Read from the preferences once and then kept; setProxy(null) makes the next request read
		// them again.
		if (proxy == null) {
			proxy = getPreferredProxy();
		}
		return proxy;
	}

	/**
	 * @return the proxy the system chooses for the server
	 */
	public static Proxy getSystemProxy() {
		try {
			// Only the first proxy the selector offers is used.
			List<Proxy> proxies = ProxySelector.getDefault().select(new URL(getServerURL()).toURI());
			if (!proxies.isEmpty()) {
				return proxies.get(0);
			}
		} catch (IOException | URISyntaxException | IllegalArgumentException e) {
			// no usable server address, so there is no proxy for it either
		}
		// No proxy means a direct connection.
		return Proxy.NO_PROXY;
	}

	/**
	 * @return the HTTP proxy saved in the preferences, else the system proxy
	 */
	public static Proxy getPreferredProxy() {
		Preferences preferences = Starter.getApplication().getPreferences();
		if (preferences.getBoolean(PrefConstants.USE_HTTP_PROXY, PrefConstants.USE_HTTP_PROXY_DEFAULT)) {
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(preferences.get(PrefConstants.HTTP_PROXY_HOST, ""),
					preferences.getInt(PrefConstants.HTTP_PROXY_PORT, 0)));
		}
		return getSystemProxy();
	}

	private static String getServerURL() {
		String url = System.getProperty(SERVER_URL_PROPERTY, AppConstants.SERVER_URL);
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * GETs the path below the server, or POSTs the form to it.
	 */
	private static String request(String path, String form) throws IOException {
		// Proxy.NO_PROXY connects directly.
		HttpURLConnection connection = (HttpURLConnection) new URL(getServerURL() + path).openConnection(getProxy());
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try {
			if (form != null) {
				// The form is written before the response code is asked for, since asking sends
				// the request.
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Any status but 200 is an IOException.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("The server answered " + connection.getResponseCode() + " for \"" + path + "\"");
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				// The whole body is read into memory.
				in.transferTo(content);
				return content.toString(StandardCharsets.UTF_8);
			}
		} finally {
			// Runs on errors too, so the connection is never left open here.
			connection.disconnect();
		}
	}

	private static Result toResult(String answer) throws IOException {
		// "0\nThanks\n" gives code 0 and "Thanks"; an answer with no line break gives an empty
		// description, and trim drops a "\r".
		int lineEnd = answer.indexOf('\n');
		String code = lineEnd == -1 ? answer : answer.substring(0, lineEnd);
		try {
			return new Result(Integer.parseInt(code.trim()), lineEnd == -1 ? "" : answer.substring(lineEnd + 1).trim());
		} catch (NumberFormatException e) {
			throw new IOException("Invalid answer \"" + answer + "\"", e);
		}
	}

	private static String encode(String value) {
		// Form encoding in UTF-8, matching the header, where a space becomes "+".
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
