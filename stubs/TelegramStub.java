/*
 * Stand-in for the Telegram Bot API, which can't be reached here. It takes sendMessage
 * (POST /bot<token>/sendMessage with the form fields chat_id and text) and prints each text it gets.
 *
 * Run: java stubs/TelegramStub.java [PORT]   (8081 by default, the back end's telegram.api-url)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TelegramStub {

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            final Map<String, String> fields = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                final String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            // This stub accepts any token and never requires chat_id, unlike the Telegram Bot API,
            // which rejects both.
            final boolean ok = exchange.getRequestURI().getPath().endsWith("/sendMessage") && fields.containsKey("text");
            if (ok) {
                System.out.println("[telegram chat " + fields.get("chat_id") + "]\n" + fields.get("text"));
            }
            final byte[] answer = ("{\"ok\":" + ok + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(ok ? 200 : 400, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Telegram stand-in listening on port " + port);
    }
}
