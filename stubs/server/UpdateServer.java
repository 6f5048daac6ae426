/*
 * Stand-in for the product's update and feedback server, which can't be had here. It answers the
 * plain HTTP protocol of com.dalvara.base.util.net.NetworkHandler:
 *   GET  /ping      "0" and a description
 *   GET  /version   the content of the file "version" in the folder
 *   GET  /history   the content of the file "history" in the folder
 *   POST /feedback  a form (articleId, name, email, webpage, comment), appended to the file
 *                   "feedback.txt" in the folder; a feedback without a name is refused with "1"
 *
 * Start: java stubs/server/UpdateServer.java PORT FOLDER   (port 0 takes a free one)
 * It prints the port it listens on, on the loopback address only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

	public static void main(String[] args) throws IOException {
		Path folder = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/ping", exchange -> answer(exchange, 200, "0\nThe server is reachable."));
		server.createContext("/version", exchange -> answerFile(exchange, folder.resolve("version")));
		server.createContext("/history", exchange -> answerFile(exchange, folder.resolve("history")));
		server.createContext("/feedback", exchange -> feedback(exchange, folder));
		server.start();
		System.out.println("Listening on port " + server.getAddress().getPort());
	}

	private static void feedback(HttpExchange exchange, Path folder) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, "Use POST");
			return;
		}
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		if (form.getOrDefault("name", "").isBlank()) {
			answer(exchange, 200, "1\nPlease enter your name.");
			return;
		}
		String line = form.getOrDefault("articleId", "") + "\t" + form.get("name") + "\t" + form.getOrDefault("email", "") + "\t"
				+ form.getOrDefault("webpage", "") + "\t" + form.getOrDefault("comment", "").replace('\n', ' ') + "\n";
		synchronized (UpdateServer.class) {
			Files.writeString(folder.resolve("feedback.txt"), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		answer(exchange, 200, "0\nThank you for your feedback.");
	}

	private static void answerFile(HttpExchange exchange, Path file) throws IOException {
		if (Files.isRegularFile(file)) {
			answer(exchange, 200, Files.readString(file, StandardCharsets.UTF_8));
		} else {
			answer(exchange, 404, "No such file: " + file.getFileName());
		}
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
