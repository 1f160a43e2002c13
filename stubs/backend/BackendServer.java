/*
 * Stand-in for the app's backend server, and for Twitter's OAuth and status endpoints, which can't
 * be had here. A JDK-only program (com.sun.net.httpserver) that keeps accounts, entries and their
 * uploaded files in memory and answers in the form the app reads. Run it alone with
 *     java stubs/backend/BackendServer.java [port]
 * The tests start it in-process on PORT, the port of the api_url setting.
 */
package backend;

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
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final int PORT = 8089;
    public static final int PAGE_SIZE = 12;

    private final HttpServer server;
    private final List<Map<String, Object>> users = new ArrayList<>();
    /** Oldest first. */
    private final List<Map<String, Object>> entries = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** Twitter: request token to {secret, callback, verifier}, and access token to secret. */
    private final Map<String, String[]> requestTokens = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final List<String> tweets = new ArrayList<>();
    private int nextId = 1;

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new BackendServer(port);
        System.out.println("Backend stand-in listening on http://localhost:" + port + "/");
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every account, entry, file, token and tweet. */
    public synchronized void reset() {
        users.clear();
        entries.clear();
        files.clear();
        requestTokens.clear();
        accessTokens.clear();
        tweets.clear();
    }

    /** The statuses tweeted so far, oldest first. */
    public synchronized List<String> getTweets() {
        return new ArrayList<>(tweets);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            if (path.startsWith("/static/")) {
                byte[] file = files.get(path.substring("/static/".length()));
                respond(exchange, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
            } else if (path.startsWith("/api/")) {
                Map<String, Object> answer = api(path.substring("/api/".length()), exchange.getRequestMethod(), params);
                int status = answer.containsKey("status") ? (Integer) answer.remove("status") : 200;
                respond(exchange, status, "application/json", json(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                twitter(exchange, path, params);
            }
        } catch (RuntimeException e) {
            respond(exchange, 500, "application/json", json(error(500, String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> api(String path, String method, Map<String, String> p) {
        switch (path) {
            case "login": {
                Map<String, Object> user = find(users, "email", p.get("email"));
                boolean ok = user != null && user.get("password").equals(p.get("password"));
                return ok ? loggedIn(user) : map("loginResult", false, "message", "Wrong email or password");
            }
            case "facebooklogin": {
                Map<String, Object> user = find(users, "email", p.get("email"));
                return user != null ? loggedIn(user) : map("loginResult", false, "message", "Account not registered");
            }
            case "confirmaccount": {
                String problem = accountProblem(p);
                return problem == null ? map("confirmAccountResult", true) : map("confirmAccountResult", false, "message", problem);
            }
            case "signup": {
                String problem = accountProblem(p);
                if (problem != null) {
                    return map("loginResult", false, "message", problem);
                }
                Map<String, Object> user = map("_id", "u" + nextId++, "username", p.get("username"),
                        "email", p.get("email"), "password", p.get("password"));
                users.add(user);
                return loggedIn(user);
            }
            case "entries":
                return list(p.getOrDefault("type", "all"), p.getOrDefault("query", ""), p.get("page"));
            case "post":
                return post(p);
            case "ranking": {
                List<Map<String, Object>> ranked = newestFirst(entries);
                ranked.sort((a, b) -> (Integer) b.get("iineCount") - (Integer) a.get("iineCount"));
                return map("entries", ranked);
            }
            default:
                break;
        }
        Map<String, Object> entry = find(entries, "_id", p.get("entry_id"));
        if (entry == null) {
            return error(404, "Entry not found");
        }
        if (path.equals("iine") && method.equals("POST")) {
            entry.put("iineCount", (Integer) entry.get("iineCount") + 1);
        }
        if (path.equals("iine")) {
            return map("count", entry.get("iineCount"));
        } else if (path.equals("like")) {
            @SuppressWarnings("unchecked")
            List<String> likes = (List<String>) entry.get("likes");
            boolean liked = !likes.remove(p.get("user_id"));
            if (liked) {
                likes.add(p.get("user_id"));
            }
            return map("liked", liked ? 1 : 0, "iineCount", entry.get("iineCount"));
        } else if (path.equals("delete")) {
            entries.remove(entry);
            files.remove(entry.get("audioUploadPath"));
            files.remove(entry.get("imageUploadPath"));
            return map("deleted", true);
        }
        return error(404, "No such call: " + path);
    }

    /** Email is checked before username. */
    private String accountProblem(Map<String, String> p) {
        if (find(users, "email", p.get("email")) != null) {
            return "Email already exists";
        } else if (find(users, "username", p.get("username")) != null) {
            return "Username already exists";
        }
        return null;
    }

    private Map<String, Object> loggedIn(Map<String, Object> user) {
        return map("loginResult", true, "user", map("_id", user.get("_id"), "username", user.get("username"),
                "email", user.get("email")));
    }

    /**
     * A page of the entries of one kind, newest first: all, lookupWord (containing the query,
     * any case), username, user_id (liked by that user) and myvoice (posted by that user id, which
     * answers as username with the user's name so that its next page follows).
     */
    private Map<String, Object> list(String type, String query, String page) {
        List<Map<String, Object>> matches = new ArrayList<>();
        if (type.equals("myvoice")) {
            Map<String, Object> user = find(users, "_id", query);
            type = "username";
            query = user == null ? "" : (String) user.get("username");
        }
        for (Map<String, Object> entry : newestFirst(entries)) {
            boolean match;
            if (type.equals("lookupWord")) {
                match = ((String) entry.get("lookupWord")).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
            } else if (type.equals("username")) {
                match = entry.get("username").equals(query);
            } else if (type.equals("user_id")) {
                match = ((List<?>) entry.get("likes")).contains(query);
            } else {
                type = "all";
                match = true;
            }
            if (match) {
                matches.add(entry);
            }
        }
        int pageNumber = page == null || page.isEmpty() ? 1 : Integer.parseInt(page);
        int totalPages = Math.max(1, (matches.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int from = Math.min(matches.size(), (pageNumber - 1) * PAGE_SIZE);
        return map("type", type, "query", query, "pageNumber", pageNumber, "totalPages", totalPages,
                "entries", matches.subList(from, Math.min(matches.size(), from + PAGE_SIZE)));
    }

    /** A new entry of the signed-in user, with its audio and picture sent in base64. */
    private Map<String, Object> post(Map<String, String> p) {
        Map<String, Object> user = find(users, "_id", p.get("user_id"));
        String id = "e" + nextId++;
        Map<String, Object> entry = map("_id", id, "user", user.get("_id"), "username", user.get("username"),
                "lookupWord", p.get("lookupWord"), "comment", p.getOrDefault("comment", ""),
                "audioUploadPath", "uploads/" + id + ".aac", "imageUploadPath", "uploads/" + id + ".jpg",
                "likes", new ArrayList<String>(), "iineCount", 0);
        if (p.containsKey("prURL")) {
            entry.put("prURL", p.get("prURL"));
        }
        files.put((String) entry.get("audioUploadPath"), Base64.getDecoder().decode(p.getOrDefault("audio", "")));
        files.put((String) entry.get("imageUploadPath"), Base64.getDecoder().decode(p.getOrDefault("image", "")));
        entries.add(entry);
        return map("entry", entry);
    }

    /**
     * Twitter's OAuth 1.0a endpoints and status update. Authenticating in the browser is taken as
     * the user's consent: it sends the browser back to the app's callback with a verifier.
     */
    private void twitter(HttpExchange exchange, String path, Map<String, String> p) throws IOException {
        // Header parameters are read, but oauth_signature and the consumer key are never checked
        // here, so any request gets a token, whereas Twitter rejects with 401 a request whose
        // signature does not verify.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        while (m.find()) {
            p.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        String token = p.get("oauth_token");
        if (path.equals("/oauth/request_token")) {
            String newToken = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            requestTokens.put(newToken, new String[] { secret, p.get("oauth_callback"), UUID.randomUUID().toString() });
            respondText(exchange, 200, "oauth_token=" + newToken + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authenticate") && requestTokens.containsKey(token)) {
            String[] request = requestTokens.get(token);
            exchange.getResponseHeaders().set("Location", request[1] + "?oauth_token=" + token + "&oauth_verifier=" + request[2]);
            respondText(exchange, 302, "");
        } else if (path.equals("/oauth/access_token") && requestTokens.containsKey(token)
                && requestTokens.get(token)[2].equals(p.get("oauth_verifier"))) {
            requestTokens.remove(token);
            String newToken = nextId++ + "-" + UUID.randomUUID();
            String secret = UUID.randomUUID().toString();
            accessTokens.put(newToken, secret);
            // Twitter's access_token answer also carries user_id and screen_name; this one gives
            // only the token and its secret.
            respondText(exchange, 200, "oauth_token=" + newToken + "&oauth_token_secret=" + secret);
        } else if (path.equals("/1.1/statuses/update.json") && accessTokens.containsKey(token)) {
            // Every status is accepted here, repeats included, whereas Twitter refuses a status
            // that duplicates a recent one.
            tweets.add(p.get("status"));
            // Twitter answers with a full Tweet object; here only id and text come back.
            Map<String, Object> status = map("id", tweets.size(), "text", p.get("status"));
            respond(exchange, 200, "application/json", json(status).getBytes(StandardCharsets.UTF_8));
        } else {
            // Twitter fills errors with a code and message for each problem; this list is always
            // empty.
            respond(exchange, 401, "application/json", json(map("errors", new ArrayList<>())).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> list) {
        List<Map<String, Object>> result = new ArrayList<>(list);
        java.util.Collections.reverse(result);
        return result;
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
        for (Map<String, Object> item : list) {
            if (item.get(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static Map<String, Object> error(int status, String message) {
        return map("status", status, "message", message);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return out.append('}').toString();
        } else if (value instanceof Collection) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (Collection<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        } else if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void respondText(HttpExchange exchange, int status, String text) throws IOException {
        respond(exchange, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
