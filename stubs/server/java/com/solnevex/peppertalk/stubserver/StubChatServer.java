/*
 * Stand-in for the chat server the library talks to: token endpoints, WebSocket router, image
 * upload; not the real server. Plain Java on NanoHTTPD/NanoWSD and Gson, all state in memory,
 * every answer computed from that state and the request. Runs standalone (see main) or in-process
 * from tests (constructor, start(), stop() and the inspection methods).
 *
 * Everything is under http://127.0.0.1:<port>/api/v1 (see baseUrl()):
 *   GET  /get_access_token?grant_type=client_credentials  Basic clientId:clientSecret -> client token
 *   POST /get_access_token   {"grant_type":"password",...} or an SSO token          -> user token
 *   PUT  /add_user           Bearer <client token>, {"username","password"}          -> user token
 *   POST /images             multipart/form-data with a part "image"                  -> {"url"}
 *   GET  /images/<id>.jpg    the uploaded bytes
 *   GET  /websocket          WebSocket upgrade with Bearer <user token>, subprotocol "hashtalk"
 * The application id is the client id; a user's password is base64(userId + ":" + appId).
 * Tokens last 3600 s. Users are one namespace shared by all configured clients.
 *
 * SSO token form: the host app's sign-in backend is not part of this stub. A POST to
 * /get_access_token whose body is not a JSON object with "grant_type":"password" is taken as an
 * SSO token, and the only form accepted is the plain text "sso:<userId>" (userId non-empty,
 * surrounding whitespace ignored). It signs that user in, creating the user if absent; anything
 * else gets 401. There is no signature: whoever can reach the stub can claim any user.
 *
 * Image upload: POST /images takes multipart/form-data with a part named "image" (its filename
 * and content type are ignored), at most 20 MB, no authorization needed. The bytes are kept in
 * memory under a new random id and the answer is {"url": baseUrl() + "/images/<id>.jpg"}. A GET on
 * that URL serves the same bytes as image/jpeg, whatever they are; an unknown id gets 404.
 */
package com.solnevex.peppertalk.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubChatServer {

    private static final String API = "/api/v1";
    private static final String PROTOCOL = "hashtalk";
    private static final long TOKEN_SECONDS = 3600;
    private static final int MAX_BODY = 20 * 1024 * 1024;
    private static final Pattern PART_NAME =
            Pattern.compile("(?im)^content-disposition:.*?[;\\s]name=\"([^\"]*)\"");

    /** An access token: owner is the client id (client tokens) or the user id (user tokens). */
    private static final class Token {
        final String owner;
        final long expiresAtMillis = System.currentTimeMillis() + TOKEN_SECONDS * 1000;

        Token(String owner) { this.owner = owner; }
    }

    private final Map<String, String> clients;
    private final ChatRouter router = new ChatRouter();
    private final Map<String, Token> clientTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> userTokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Http http;

    /** port 0 picks a free port; clients maps clientId -> clientSecret. */
    public StubChatServer(int port, Map<String, String> clients) {
        this.clients = new LinkedHashMap<>(clients);
        this.http = new Http(port);
    }

    /** Binds 127.0.0.1; socket read timeout 0 so idle WebSockets are not dropped; daemon threads. */
    public void start() throws IOException {
        http.start(0, true);
    }

    public void stop() {
        http.stop();
    }

    public int getPort() {
        return http.getListeningPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + API;
    }

    /** Device id -> push token, as registered by add_device. */
    public Map<String, String> devices(String userId) {
        return router.devices(userId);
    }

    /** The request commands received from that user, in order. */
    public List<String> commands(String userId) {
        return router.commands(userId);
    }

    /** Closes that user's open sockets (close frame "going away"), as a dropped connection. */
    public void dropConnections(String userId) {
        router.dropConnections(userId);
    }

    public boolean isOnline(String userId) {
        return router.isOnline(userId);
    }

    /** Forgets users, groups, tokens and images and closes every socket, between tests. */
    public void reset() {
        router.reset();
        clientTokens.clear();
        userTokens.clear();
        images.clear();
    }

    /** Args: port, then one or more clientId:clientSecret. Prints the base URL, runs until killed. */
    public static void main(String[] args) throws Exception {
        Map<String, String> clients = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            if (colon > 0) clients.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        if (clients.isEmpty() || clients.size() != args.length - 1) {
            System.err.println("usage: StubChatServer <port> <clientId:clientSecret>...");
            System.exit(2);
        }
        StubChatServer server = new StubChatServer(Integer.parseInt(args[0]), clients);
        server.start();
        System.out.println(server.baseUrl());
        Thread.currentThread().join(); // the server threads are daemons: keep the JVM alive
    }

    static void log(String line) {
        System.out.println("[stub] " + line);
    }

    private final class Http extends NanoWSD {
        /** The user of the WebSocket being opened, handed from serve() to openWebSocket(). */
        private final ThreadLocal<String> handshakeUser = new ThreadLocal<>();

        Http(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession s) {
            Response r;
            String user = null;
            try {
                if (!isWebsocketRequested(s)) {
                    r = serveApi(s);
                } else if (!s.getUri().equals(API + "/websocket")) {
                    r = error(Status.NOT_FOUND, "not_found");
                } else if ((user = userOf(s)) == null) {
                    r = error(Status.UNAUTHORIZED, "invalid_token");
                } else {
                    handshakeUser.set(user);
                    try {
                        r = super.serve(s); // checks the handshake, calls openWebSocket
                    } finally {
                        handshakeUser.remove();
                    }
                    // NanoWSD 2.3.1 itself echoes the first offered protocol under this lowercase
                    // name; overwrite that one entry, as a second header would fail the client.
                    String offered = s.getHeaders().getOrDefault("sec-websocket-protocol", "");
                    for (String p : offered.split(",")) {
                        if (r.getStatus() == Status.SWITCH_PROTOCOL && p.trim().equals(PROTOCOL)) {
                            r.addHeader("sec-websocket-protocol", PROTOCOL);
                        }
                    }
                }
            } catch (RuntimeException e) {
                log("HTTP error: " + e);
                r = error(Status.INTERNAL_ERROR, "server_error");
            }
            log("HTTP " + s.getMethod() + " " + s.getUri() + " -> " + r.getStatus().getRequestStatus()
                    + (user != null ? " (" + user + ")" : ""));
            return r;
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return new UserSocket(handshake, handshakeUser.get(), router);
        }

        @Override
        protected boolean useGzipWhenAccepted(Response r) {
            return false; // keep the wire plain
        }
    }

    private Response serveApi(IHTTPSession s) {
        byte[] body;
        try {
            body = readBody(s);
        } catch (IOException | NumberFormatException e) {
            Response r = error(Status.BAD_REQUEST, "body unreadable or too large: " + e.getMessage());
            r.closeConnection(true); // the unread rest of the body would spoil the connection
            return r;
        }
        String path = s.getUri().startsWith(API + "/") ? s.getUri().substring(API.length()) : "";
        Method m = s.getMethod();
        switch (path) {
            case "/get_access_token":
                return m == Method.GET ? clientToken(s) : m == Method.POST ? userToken(body) : notAllowed();
            case "/add_user":
                return m == Method.PUT ? addUser(s, body) : notAllowed();
            case "/images":
                return m == Method.POST ? upload(s, body) : notAllowed();
            default:
                byte[] img = path.startsWith("/images/") && path.endsWith(".jpg") && m == Method.GET
                        ? images.get(path.substring(8, path.length() - 4)) : null;
                return img == null ? error(Status.NOT_FOUND, "not_found")
                        : NanoHTTPD.newFixedLengthResponse(Status.OK, "image/jpeg",
                                new ByteArrayInputStream(img), img.length);
        }
    }

    /** GET get_access_token: the client credentials grant. */
    private Response clientToken(IHTTPSession s) {
        String clientId = basicClient(s.getHeaders().get("authorization"));
        if (clientId == null) return error(Status.UNAUTHORIZED, "invalid_client");
        if (!Arrays.asList("client_credentials").equals(s.getParameters().get("grant_type"))) {
            return error(Status.BAD_REQUEST, "unsupported_grant_type");
        }
        // the client reads its application id back out of the token: base64(appId:random)
        String token = Base64.getEncoder().encodeToString(
                (clientId + ":" + randomHex()).getBytes(StandardCharsets.UTF_8));
        clientTokens.put(token, new Token(clientId));
        return json(Status.OK, tokenJson(token));
    }

    /** POST get_access_token: the password grant, or else an SSO token. */
    private Response userToken(byte[] body) {
        JsonObject o = ChatRouter.parseObject(new String(body, StandardCharsets.UTF_8));
        if (o != null && "password".equals(ChatRouter.str(o, "grant_type"))) {
            String clientId = ChatRouter.str(o, "client_id");
            String user = ChatRouter.str(o, "username");
            String secret = clientId == null ? null : clients.get(clientId);
            if (secret == null || !secret.equals(ChatRouter.str(o, "client_secret"))) {
                return error(Status.UNAUTHORIZED, "invalid_client");
            }
            if (user == null || !router.hasUser(user)) {
                return error(Status.UNAUTHORIZED, "unknown_user"); // the client then calls add_user
            }
            if (!password(user, clientId).equals(ChatRouter.str(o, "password"))) {
                return error(Status.UNAUTHORIZED, "invalid_grant");
            }
            return userTokenResponse(user);
        }
        String sso = new String(body, StandardCharsets.UTF_8).trim();
        if (!sso.startsWith("sso:") || sso.length() == 4) return error(Status.UNAUTHORIZED, "invalid_grant");
        router.addUser(sso.substring(4)); // no-op if the user exists
        return userTokenResponse(sso.substring(4));
    }

    /** PUT add_user with a client token. */
    private Response addUser(IHTTPSession s, byte[] body) {
        Token client = bearer(s, clientTokens);
        if (client == null) return error(Status.UNAUTHORIZED, "invalid_token");
        JsonObject o = ChatRouter.parseObject(new String(body, StandardCharsets.UTF_8));
        String user = ChatRouter.str(o, "username");
        if (user == null || user.isEmpty()
                || !password(user, client.owner).equals(ChatRouter.str(o, "password"))) {
            return error(Status.BAD_REQUEST, "invalid_password");
        }
        if (!router.addUser(user)) return error(Status.BAD_REQUEST, "user_exists");
        return userTokenResponse(user);
    }

    private Response userTokenResponse(String user) {
        String token = randomHex();
        userTokens.put(token, new Token(user));
        JsonObject o = tokenJson(token);
        o.addProperty("resource_owner", user);
        return json(Status.OK, o);
    }

    private static JsonObject tokenJson(String token) {
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", TOKEN_SECONDS);
        return o;
    }

    private Response upload(IHTTPSession s, byte[] body) {
        byte[] img = multipartPart(body, s.getHeaders().get("content-type"), "image");
        if (img == null) return error(Status.BAD_REQUEST, "multipart/form-data with an image part expected");
        String id = randomHex();
        images.put(id, img);
        JsonObject o = new JsonObject();
        o.addProperty("url", baseUrl() + "/images/" + id + ".jpg");
        return json(Status.OK, o);
    }

    /** The user id of a valid "Authorization: Bearer <user token>", else null. */
    private String userOf(IHTTPSession s) {
        Token t = bearer(s, userTokens);
        return t == null ? null : t.owner;
    }

    private static Token bearer(IHTTPSession s, Map<String, Token> tokens) {
        String auth = s.getHeaders().get("authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        Token t = tokens.get(auth.substring(7).trim());
        return t != null && System.currentTimeMillis() < t.expiresAtMillis ? t : null;
    }

    /** The client id of a valid "Authorization: Basic base64(clientId:clientSecret)", else null. */
    private String basicClient(String auth) {
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        String id = colon < 0 ? null : pair.substring(0, colon);
        return id != null && pair.substring(colon + 1).equals(clients.get(id)) ? id : null;
    }

    private static String password(String user, String appId) {
        return Base64.getEncoder().encodeToString((user + ":" + appId).getBytes(StandardCharsets.UTF_8));
    }

    private String randomHex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /**
     * Reads exactly Content-Length bytes, on every request: NanoHTTPD would otherwise read a body
     * left unread as the start of the next request on that connection.
     */
    private static byte[] readBody(IHTTPSession s) throws IOException {
        int n = Integer.parseInt(s.getHeaders().getOrDefault("content-length", "0").trim());
        if (n < 0 || n > MAX_BODY) throw new IOException("body too large");
        byte[] body = s.getInputStream().readNBytes(n);
        if (body.length < n) throw new IOException("body cut short");
        return body;
    }

    /** The content of the multipart/form-data part with that name, or null. */
    static byte[] multipartPart(byte[] body, String contentType, String name) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null || boundary.isEmpty()) return null;
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        while (pos >= 0) {
            int start = pos + first.length; // followed by "--" (the end) or CRLF and part headers
            int contentStart = indexOf(body, headersEnd, start) + 4;
            boolean last = body.length >= start + 2 && body[start] == '-' && body[start + 1] == '-';
            if (contentStart < 4 || last) return null;
            int end = indexOf(body, next, contentStart);
            if (end < 0) return null;
            String headers = new String(body, start, contentStart - start, StandardCharsets.ISO_8859_1);
            Matcher m = PART_NAME.matcher(headers);
            if (m.find() && m.group(1).equals(name)) return Arrays.copyOfRange(body, contentStart, end);
            pos = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private Response json(Status status, JsonObject o) {
        return NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", gson.toJson(o));
    }

    private Response error(Status status, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return json(status, o);
    }

    private Response notAllowed() {
        return error(Status.METHOD_NOT_ALLOWED, "method_not_allowed");
    }
}
