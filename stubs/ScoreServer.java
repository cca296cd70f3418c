// Stand-in for the game's score server, for local runs only: a small program on the JDK's HTTP
// server that takes the score upload (a form POST on rxscadd.php), prints each score that it
// receives with its player, and answers with a status line. It stores nothing.
// Start: java stubs/ScoreServer.java [port]   (default port 8765, on this machine only)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/rxscadd.php", ScoreServer::handle);
		server.start();
		System.out.println("score server listening on http://localhost:" + port + "/");
	}

	static void handle(HttpExchange exchange) throws IOException {
		String reply;
		int code;
		if (!"POST".equals(exchange.getRequestMethod())) {
			code = 405;
			reply = "405 POST only";
		} else {
			Map<String, String> form = new HashMap<>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			if (form.containsKey("pid") && form.containsKey("score")) {
				code = 200;
				reply = "200 score " + form.get("score") + " saved for " + form.get("pid");
				System.out.println("score " + form.get("score") + " from player " + form.get("pid")
						+ " (game " + form.get("gid") + ", digits " + form.get("scp") + ", " + form.get("dump") + ")");
			} else {
				code = 400;
				reply = "400 missing pid or score";
			}
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
