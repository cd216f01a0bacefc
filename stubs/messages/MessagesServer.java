// Stands in for the onboard messages server (and the ship test URL) that com.belteno.messages talks to.
package messages;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * java stubs/messages/MessagesServer.java [port] [token]   (by default 18090, the app's, and "secret")
 *
 * HEAD /ping                 the ship test URL: 200.
 * GET  /messages             Basic mailbox:token; any mailbox with the server's token, else 401.
 *                            {"next": n, "messages": [...]}: the whole mailbox.
 * GET  /messages?after=n     the same, held until the mailbox holds more than n messages (at most
 *                            25 s), then the messages from n on.
 * POST /post?mailbox=m       the operator: form fields (title, body, type, deliverTime, read, id,
 *                            link, ...) make one message for mailbox m; created ("yyyy-MM-dd'T'HH:mm",
 *                            UTC) is given when absent. Answers the message.
 */
public class MessagesServer {
    private static final long HOLD = 25000;
    private final Map<String, List<String>> mailboxes = new HashMap<>();
    private final HttpServer server;
    private final String token;

    public static void main(String[] args) throws IOException {
        final MessagesServer server = new MessagesServer(args.length > 0 ? Integer.parseInt(args[0]) : 18090,
                args.length > 1 ? args[1] : "secret");
        System.out.println("Messages stand-in on http://127.0.0.1:" + server.port());
    }

    public MessagesServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/ping", exchange -> answer(exchange, 200, null));
        server.createContext("/messages", this::messages);
        server.createContext("/post", this::post);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void messages(HttpExchange exchange) throws IOException {
        final String mailbox = mailbox(exchange.getRequestHeaders().getFirst("Authorization"));
        if (mailbox == null) {
            answer(exchange, 401, "{\"error\":\"refused\"}");
            return;
        }
        final String query = exchange.getRequestURI().getQuery();
        final int after = query != null && query.startsWith("after=") ? Integer.parseInt(query.substring(6)) : 0;
        final List<String> messages = list(mailbox);
        final StringBuilder json = new StringBuilder();
        synchronized (messages) {
            final long until = System.currentTimeMillis() + HOLD;
            while (query != null && messages.size() <= after && System.currentTimeMillis() < until) {
                try {
                    messages.wait(until - System.currentTimeMillis());
                } catch (InterruptedException e) {
                    return;
                }
            }
            json.append("{\"next\":").append(messages.size()).append(",\"messages\":[")
                    .append(String.join(",", messages.subList(Math.min(after, messages.size()), messages.size())))
                    .append("]}");
        }
        answer(exchange, 200, json.toString());
    }

    private void post(HttpExchange exchange) throws IOException {
        final Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        final Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"POST".equals(exchange.getRequestMethod()) || query.get("mailbox") == null) {
            answer(exchange, 400, "{\"error\":\"POST /post?mailbox=...\"}");
            return;
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        fields.putIfAbsent("created", format.format(new Date()));
        final StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(quote(field.getKey())).append(':').append(quote(field.getValue()));
        }
        final String message = json.append('}').toString();
        final List<String> messages = list(query.get("mailbox"));
        synchronized (messages) {
            messages.add(message);
            messages.notifyAll();
        }
        System.out.println("Message for " + query.get("mailbox") + ": " + message);
        answer(exchange, 201, message);
    }

    private String mailbox(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        final String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        final int colon = credentials.indexOf(':');
        if (colon < 1 || !credentials.substring(colon + 1).equals(token)) return null;
        return credentials.substring(0, colon);
    }

    private synchronized List<String> list(String mailbox) {
        return mailboxes.computeIfAbsent(mailbox, m -> new ArrayList<>());
    }

    private static Map<String, String> form(String encoded) {
        final Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String quote(String s) {
        final StringBuilder quoted = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < ' ') quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        final boolean empty = bytes.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, empty ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!empty) out.write(bytes);
        }
    }
}
