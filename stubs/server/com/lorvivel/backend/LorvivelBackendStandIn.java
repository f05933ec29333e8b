/*
 * Stand-in for the Lorvivel backend, the server the SDK talks to and that commands devices by push,
 * which can't be had here. It is not that server rebuilt: it is a plain HTTP server (the JDK's
 * com.sun.net.httpserver, on the loopback interface) that answers every endpoint the SDK calls
 * from what it was sent, and keeps what it was sent in memory:
 * - registration (api/v2/users/silent) makes a user with a lorvivelId and a request code; the
 *   token request (api/v2/users/silent/tokens) sends that device its tokens by push;
 * - token refresh, upgrade and delete; forget me (DELETE v1/access_tokens) forgets the user;
 * - subscriptions created, listed and deleted per user; user details from the registration;
 * - attributes, external ids, events, feedback, uploads and logs stored per user; an event whose
 *   name the user subscribed to is pushed to the user's device;
 * - daily summary, sleep profile and situation worked out from the events the device posted;
 * - route discovery (GET discover) answers with this server's own address (no environment: the
 *   SDK keeps the one it asked for);
 * - pushCommand commands a signed-in device by push (the tests call it);
 * - any other path answers 404.
 * Pushes reach the device through the Firebase messaging stand-in
 * (FirebaseMessaging.deliverMessage), posted to the device's main looper, as FCM delivers them:
 * data messages with "lorvivel_push" = "tokens" (code, lorvivel_id, sdk_token, access_token,
 * access_token_expires_at, refresh_token, refresh_token_expires_at; times in seconds), "event"
 * (event_name, identifier, timestamp, test, metadata) or "command" (command: the command's JSON).
 * Requests need "Authorization: Bearer <token>" with a token this server gave and that is still
 * valid; otherwise 401. It lives in stubs/server, a test source root: the app never carries it.
 */
package com.lorvivel.backend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class LorvivelBackendStandIn {

    /** System property with the port to listen on; without it a free port is taken. */
    public static final String PORT_PROPERTY = "lorvivel.backend.port";

    /** The paths the SDK uploads data and logs to: channels, device states, Wi-Fi, debug logs, monitoring, engagements. */
    private static final List<String> UPLOAD_PATHS = Arrays.asList("api/channels", "api/logging/device_states",
            "api/logging/wifi", "api/logging/debug_logs", "api/logging/monitoring", "api/v1.1/logging/user_engagements");

    /** Lifetimes of the tokens it gives, in seconds (settings of the server). */
    public volatile long accessTokenLifetime = 3600;
    public volatile long refreshTokenLifetime = 30L * 24 * 3600;

    private final Context device;
    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, String> appSecrets = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<Map<String, String>> pushes = new ArrayList<>();
    private JSONObject remoteConfiguration;

    /** One anonymous user: a device of an app. */
    public static final class User {
        public final String lorvivelId;
        public final String appUid;
        public final JSONObject registration;
        public String requestCode;
        public String sdkToken;
        public String externalId;
        public final JSONObject attributes = new JSONObject();
        public final Map<String, JSONObject> subscriptions = new LinkedHashMap<>();
        public final List<JSONObject> events = new ArrayList<>();
        public final Map<String, List<JSONObject>> uploads = new HashMap<>();

        User(String lorvivelId, String appUid, JSONObject registration) {
            this.lorvivelId = lorvivelId;
            this.appUid = appUid;
            this.registration = registration;
        }
    }

    private static final class Token {
        final User user;
        final String kind; // sdk, access or refresh
        final long expiresAt; // seconds; 0 = no expiry

        Token(User user, String kind, long expiresAt) {
            this.user = user;
            this.kind = kind;
            this.expiresAt = expiresAt;
        }
    }

    private LorvivelBackendStandIn(Context device) throws IOException {
        this.device = device.getApplicationContext();
        int port = Integer.getInteger(PORT_PROPERTY, 0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "LorvivelBackendStandIn");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts the server on the loopback interface; its pushes go to the given device (the app's
     * context). Point the SDK at url() through EnvironmentRouter's saved route.
     */
    public static LorvivelBackendStandIn start(Context device) throws IOException {
        return new LorvivelBackendStandIn(device);
    }

    /** The base url, ending in "/", e.g. for EnvironmentRouter.saveRoute. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The remote configuration it sends with the preferences (null: none). */
    public synchronized void setRemoteConfiguration(JSONObject configuration) {
        remoteConfiguration = configuration;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users);
    }

    /** What a token is to this server now: "sdk", "access", "refresh", or null (unknown, revoked or expired). */
    public synchronized String tokenKind(String token) {
        Token known = token != null ? tokens.get(token) : null;
        return known == null || expired(known) ? null : known.kind;
    }

    /**
     * Pushes a command to the device of a signed-in user, as the server commands devices: the
     * command's JSON ({"command": code, ...}, the form CommandFactory reads).
     */
    public synchronized void pushCommand(User user, JSONObject command) {
        if (!users.contains(user) || user.sdkToken == null) {
            throw new IllegalStateException("the user is not signed in");
        }
        Map<String, String> push = new LinkedHashMap<>();
        push.put("lorvivel_push", "command");
        push.put("command", command.toString());
        push(push);
    }

    /** The pushes sent so far, oldest first. */
    public synchronized List<Map<String, String>> pushes() {
        return new ArrayList<>(pushes);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            path = path.startsWith("/") ? path.substring(1) : path;
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JSONObject body = readBody(exchange);
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            bearer = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : null;
            Object[] result;
            synchronized (this) {
                result = route(exchange.getRequestMethod(), path, query, body, bearer);
            }
            status = (Integer) result[0];
            answer = (JSONObject) result[1];
        } catch (JSONException | IOException e) {
            status = 400;
            answer = message("malformed body: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = message(String.valueOf(e));
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status != 204) {
                out.write(bytes);
            }
        }
    }

    private Object[] route(String method, String path, Map<String, String> query, JSONObject body, String bearer)
            throws JSONException {
        // without a sign-in
        if (path.equals("discover") && method.equals("GET")) {
            return new Object[]{200, new JSONObject().put("api_url", url()).put("logging_url", url())};
        }
        if (path.equals("api/v2/users/silent") && method.equals("POST")) {
            return register(body);
        }
        if (path.equals("api/v2/users/silent/tokens") && method.equals("POST")) {
            return sendTokens(body.optString("code"));
        }
        if (path.equals("api/v1/token/refresh") && method.equals("POST")) {
            return refresh(body);
        }
        if (path.equals("api/v1/token/upgrade") && method.equals("POST")) {
            // an old SDK or access token of the user, even an expired one, is upgraded to a new pair
            Token old = tokens.get(bearer);
            if (old == null || old.kind.equals("refresh")) {
                return fail(401, "AuthFailureError");
            }
            return ok(200, issueTokens(old.user));
        }

        User user = authorize(bearer);
        if (user == null) {
            return fail(401, "AuthFailureError");
        }
        if (path.equals("api/v1/token") && method.equals("DELETE")) {
            Token token = tokens.get(query.get("token"));
            if (token == null || token.user != user) {
                return fail(404, "unknown token");
            }
            tokens.remove(query.get("token"));
            return ok(204, null);
        }
        if (path.equals("v1/access_tokens") && method.equals("DELETE")) {
            forget(user);
            return ok(204, null);
        }
        if (path.equals("v1/subscriptions")) {
            if (method.equals("POST")) {
                return subscribe(user, body);
            }
            JSONArray items = new JSONArray();
            int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : Integer.MAX_VALUE;
            for (JSONObject subscription : user.subscriptions.values()) {
                if (items.length() < pageSize) {
                    items.put(subscription);
                }
            }
            return ok(200, new JSONObject().put("items", items));
        }
        if (path.startsWith("v1/subscriptions/") && method.equals("DELETE")) {
            String identifier = path.substring("v1/subscriptions/".length());
            return user.subscriptions.remove(identifier) != null ? ok(204, null) : fail(404, "unknown subscription");
        }
        if (path.equals("v1/users/@bearer") && method.equals("GET")) {
            JSONObject meta = user.registration.optJSONObject("userMetaData");
            meta = meta != null ? meta : new JSONObject();
            return ok(200, new JSONObject().put("lorvivelId", user.lorvivelId).put("name", meta.optString("name"))
                    .put("email", meta.optString("email")).put("imageUrl", meta.optString("imageUrl")));
        }
        if (path.equals("v1/users/current/attributes") && !method.equals("GET")) {
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.attributes.put(key, body.get(key));
            }
            return ok(200, new JSONObject(user.attributes.toString()));
        }
        if (path.equals("api/v1/users/current/external_ids") && method.equals("POST")) {
            if (body.optString("value").isEmpty()) {
                return fail(400, "missing value");
            }
            user.externalId = body.getString("value");
            return ok(200, new JSONObject().put("value", user.externalId));
        }
        if (path.equals("api/events") && method.equals("POST")) {
            return postEvent(user, body);
        }
        if (path.startsWith("api/events/") && path.endsWith("/feedbacks") && method.equals("POST")) {
            String eventId = path.substring("api/events/".length(), path.length() - "/feedbacks".length());
            JSONObject event = findEvent(user, eventId);
            if (event == null) {
                return fail(404, "unknown event");
            }
            event.put("feedback", body);
            return ok(201, body);
        }
        if (path.equals("v1/users/profile/daily_summary") && method.equals("GET")) {
            return dailySummary(user, query.get("date"));
        }
        if (path.equals("v1/users/profile/sleep") && method.equals("GET")) {
            return sleepProfile(user, query.get("start_date"), query.get("end_date"));
        }
        if (path.equals("v1/users/@bearer/situations") && method.equals("GET")) {
            return situation(user, query.get("timestamp"));
        }
        if (path.equals("api/users/preferences/v3") && method.equals("GET")) {
            JSONObject android = new JSONObject();
            if (remoteConfiguration != null) {
                android.put("remote_configuration", new JSONObject(remoteConfiguration.toString()));
            }
            return ok(200, new JSONObject().put("android", android));
        }
        if (path.equals("api/v2/significant_nodes") && method.equals("GET")) {
            JSONArray items = new JSONArray();
            if (user.registration.has("node")) {
                items.put(user.registration.getJSONObject("node"));
            }
            for (List<JSONObject> uploads : user.uploads.values()) {
                for (JSONObject upload : uploads) {
                    JSONArray nodes = upload.optJSONArray("nodes");
                    for (int i = 0; nodes != null && i < nodes.length(); i++) {
                        items.put(nodes.get(i));
                    }
                }
            }
            return ok(200, new JSONObject().put("items", items));
        }
        if (UPLOAD_PATHS.contains(path) && method.equals("POST")) {
            // uploads and logs: kept per user and path
            List<JSONObject> stored = user.uploads.get(path);
            if (stored == null) {
                stored = new ArrayList<>();
                user.uploads.put(path, stored);
            }
            stored.add(body);
            return ok(200, new JSONObject().put("received", stored.size()));
        }
        return fail(404, "no such endpoint: " + method + " " + path);
    }

    // ---------------------------------------------------------------- sign-in and tokens

    private Object[] register(JSONObject body) throws JSONException {
        String appUid = body.optString("clientUid");
        String secret = body.optString("clientSecret");
        if (appUid.isEmpty() || secret.isEmpty() || body.optString("pushToken").isEmpty()) {
            return fail(400, "clientUid, clientSecret and pushToken are required");
        }
        String knownSecret = appSecrets.get(appUid);
        if (knownSecret != null && !knownSecret.equals(secret)) {
            return fail(401, "AuthFailureError");
        }
        appSecrets.put(appUid, secret);
        // the same device of the same app stays the same user
        User user = null;
        for (User u : users) {
            if (u.appUid.equals(appUid) && u.registration.optString("uniqueDeviceId").equals(body.optString("uniqueDeviceId"))) {
                user = u;
            }
        }
        if (user == null) {
            user = new User(newId(), appUid, body);
            users.add(user);
        } else {
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.registration.put(key, body.get(key));
            }
        }
        user.requestCode = newId();
        if (body.has("externalId")) {
            user.externalId = body.getString("externalId");
        }
        return ok(201, new JSONObject().put("code", user.requestCode)
                .put("user", new JSONObject().put("lorvivelId", user.lorvivelId)));
    }

    /** The push request: the user that the code belongs to gets its tokens by push. */
    private Object[] sendTokens(String code) throws JSONException {
        User user = null;
        for (User u : users) {
            if (code.equals(u.requestCode)) {
                user = u;
            }
        }
        if (user == null) {
            return fail(404, "unknown code");
        }
        if (user.sdkToken == null) {
            user.sdkToken = newId();
            tokens.put(user.sdkToken, new Token(user, "sdk", 0));
        }
        JSONObject issued = issueTokens(user);
        Map<String, String> push = new LinkedHashMap<>();
        push.put("lorvivel_push", "tokens");
        push.put("code", code);
        push.put("lorvivel_id", user.lorvivelId);
        push.put("sdk_token", user.sdkToken);
        push.put("access_token", issued.getJSONObject("accessToken").getString("token"));
        push.put("access_token_expires_at", String.valueOf(issued.getJSONObject("accessToken").getLong("expirationTime")));
        push.put("refresh_token", issued.getJSONObject("refreshToken").getString("token"));
        push.put("refresh_token_expires_at", String.valueOf(issued.getJSONObject("refreshToken").getLong("expirationTime")));
        push(push);
        return ok(200, new JSONObject().put("pushed", true));
    }

    private Object[] refresh(JSONObject body) throws JSONException {
        Token refresh = tokens.get(body.optString("refreshToken"));
        if (refresh == null || !refresh.kind.equals("refresh") || expired(refresh)
                || !refresh.user.appUid.equals(body.optString("clientUid"))
                || !body.optString("clientSecret").equals(appSecrets.get(refresh.user.appUid))) {
            return fail(401, "AuthFailureError");
        }
        // a refresh token is used once
        tokens.remove(body.getString("refreshToken"));
        return ok(200, issueTokens(refresh.user));
    }

    /** A new access and refresh token pair, in the shape the token endpoints answer with. */
    private JSONObject issueTokens(User user) throws JSONException {
        long now = now();
        String access = newId();
        String refresh = newId();
        tokens.put(access, new Token(user, "access", now + accessTokenLifetime));
        tokens.put(refresh, new Token(user, "refresh", now + refreshTokenLifetime));
        return new JSONObject()
                .put("accessToken", new JSONObject().put("token", access).put("expirationTime", now + accessTokenLifetime))
                .put("refreshToken", new JSONObject().put("token", refresh).put("expirationTime", now + refreshTokenLifetime));
    }

    private User authorize(String bearer) {
        Token token = bearer != null ? tokens.get(bearer) : null;
        if (token == null || token.kind.equals("refresh") || expired(token)) {
            return null;
        }
        return token.user;
    }

    private void forget(User user) {
        users.remove(user);
        tokens.values().removeIf(token -> token.user == user);
    }

    // ---------------------------------------------------------------- subscriptions and events

    private Object[] subscribe(User user, JSONObject body) throws JSONException {
        String eventName = body.optString("event_name");
        if (eventName.isEmpty()) {
            return fail(400, "event_name is required");
        }
        String identifier = body.optString("identifier", eventName);
        String method = body.optString("method", "PUSH");
        if (!method.equals("PUSH") && body.optString("webhook_id").isEmpty()) {
            return fail(400, "webhook_id is required for method " + method);
        }
        if (user.subscriptions.containsKey(identifier)) {
            return fail(400, "subscription identifier already exists");
        }
        JSONObject subscription = new JSONObject(body.toString())
                .put("identifier", identifier).put("method", method).put("lorvivel_id", user.lorvivelId);
        user.subscriptions.put(identifier, subscription);
        return ok(201, subscription);
    }

    /** Stores the event and pushes it to the user's device for each PUSH subscription to its name. */
    private Object[] postEvent(User user, JSONObject body) throws JSONException {
        String name = body.optString("name");
        if (name.isEmpty()) {
            return fail(400, "name is required");
        }
        JSONObject event = new JSONObject(body.toString()).put("id", newId());
        if (!event.has("timestamp")) {
            event.put("timestamp", now());
        }
        user.events.add(event);
        for (JSONObject subscription : user.subscriptions.values()) {
            String method = subscription.optString("method");
            if (name.equals(subscription.optString("event_name")) && (method.equals("PUSH") || method.equals("ALL"))) {
                Map<String, String> push = new LinkedHashMap<>();
                push.put("lorvivel_push", "event");
                push.put("event_name", name);
                push.put("identifier", subscription.getString("identifier"));
                push.put("timestamp", String.valueOf(event.getLong("timestamp")));
                push.put("test", String.valueOf(event.optBoolean("test")));
                if (event.optJSONObject("metadata") != null) {
                    push.put("metadata", event.getJSONObject("metadata").toString());
                }
                push(push);
            }
        }
        return ok(201, event);
    }

    private static JSONObject findEvent(User user, String idOrName) {
        JSONObject found = null;
        for (JSONObject event : user.events) {
            if (idOrName.equals(event.optString("id")) || idOrName.equals(event.optString("name"))) {
                found = event;
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- insights from the events

    private Object[] dailySummary(User user, String date) throws JSONException {
        if (date == null) {
            return fail(400, "date is required");
        }
        SimpleDateFormat day = dayFormat(user);
        JSONArray events = new JSONArray();
        for (JSONObject event : user.events) {
            if (date.equals(day.format(event.getLong("timestamp") * 1000L))) {
                events.put(new JSONObject().put("name", event.getString("name")).put("timestamp", event.getLong("timestamp")));
            }
        }
        return ok(200, new JSONObject().put("date", date).put("events", events));
    }

    /** Nights from each going-to-sleep event to the next waking-up event in the days asked for. */
    private Object[] sleepProfile(User user, String startDate, String endDate) throws JSONException {
        if (startDate == null || endDate == null) {
            return fail(400, "start_date and end_date are required");
        }
        SimpleDateFormat day = dayFormat(user);
        JSONArray nights = new JSONArray();
        long asleep = 0;
        for (JSONObject event : user.events) {
            long time = event.getLong("timestamp");
            String date = day.format(time * 1000L);
            if (date.compareTo(startDate) < 0 || date.compareTo(endDate) > 0) {
                continue;
            }
            String name = event.getString("name");
            if (name.equals("userIsAboutToGoToSleep") || name.equals("userWentToSleep")) {
                asleep = time;
            } else if ((name.equals("userWokeUp") || name.equals("userGotUp")) && asleep > 0) {
                nights.put(new JSONObject().put("sleep_start", asleep).put("sleep_end", time).put("duration", time - asleep));
                asleep = 0;
            }
        }
        return ok(200, new JSONObject().put("start_date", startDate).put("end_date", endDate).put("nights", nights));
    }

    /** The last event the device posted at or before the time asked for. */
    private Object[] situation(User user, String timestamp) throws JSONException {
        if (timestamp == null) {
            return fail(400, "timestamp is required");
        }
        long time = Long.parseLong(timestamp);
        JSONObject last = null;
        for (JSONObject event : user.events) {
            if (event.getLong("timestamp") <= time && (last == null || event.getLong("timestamp") >= last.getLong("timestamp"))) {
                last = event;
            }
        }
        JSONObject data = new JSONObject().put("timestamp", time);
        if (last != null) {
            data.put("situation", last.getString("name")).put("since", last.getLong("timestamp"));
        }
        return ok(200, data);
    }

    // ---------------------------------------------------------------- helpers

    /** Delivers a data message to the device on its main looper, as FCM does. */
    private void push(Map<String, String> data) {
        pushes.add(data);
        final Map<String, String> message = new HashMap<>(data);
        new Handler(Looper.getMainLooper()).post(() -> FirebaseMessaging.deliverMessage(device, message));
    }

    private SimpleDateFormat dayFormat(User user) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(user.registration.optString("timezone", "UTC")));
        return format;
    }

    private boolean expired(Token token) {
        return token.expiresAt != 0 && now() >= token.expiresAt;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private String newId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }

    /** {"status_code", "status": "success", "timestamp", "data"}: the shape the SDK parses. */
    private static Object[] ok(int status, JSONObject data) throws JSONException {
        if (status == 204) {
            return new Object[]{204, null};
        }
        JSONObject answer = new JSONObject().put("status_code", status).put("status", "success").put("timestamp", now());
        if (data != null) {
            answer.put("data", data);
            if (data.has("items")) {
                answer.put("items", data.get("items"));
            }
            if (data.has("android")) {
                answer.put("android", data.get("android"));
            }
        }
        return new Object[]{status, answer};
    }

    private static Object[] fail(int status, String text) {
        return new Object[]{status, message(text)};
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("status", "error").put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        byte[] raw = readAll(exchange.getRequestBody());
        // the SDK marks its requests gzip even when they carry no body
        if (raw.length > 0 && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            raw = readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
        }
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
