/*
 * Acts as a second phone in tests: login gets a client token, derives the user's password from it,
 * obtains a user token (adding the user if the server refuses the password grant) and opens a
 * WebSocket with that token. onText gathers fragments into whole JSON frames, records each one in
 * received and acknowledges every frame that is not itself an acknowledge. The send helpers build
 * frames with a fresh uuid, sender and timestamp, and find and ofType let tests wait for
 * particular frames.
 */
package com.solnevex.peppertalk.testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The other phone: a plain WebSocket client that logs in through the same HTTP endpoints as the
 * library and answers as a phone would, acknowledging every frame it receives.
 */
public class PhoneClient implements WebSocket.Listener {

    public final String userId;
    /**
     * A copy-on-write list, so test threads can iterate it while the WebSocket listener appends to
     * it.
     */
    public final List<JsonObject> received = new CopyOnWriteArrayList<>();
    /**
     * Holds the fragments of a text message until the last part arrives; it is only used inside
     * onText.
     */
    private final StringBuilder partial = new StringBuilder();
    private WebSocket socket;

    private PhoneClient(String userId) {
        this.userId = userId;
    }

    public static PhoneClient login(String base, String clientId, String clientSecret, String userId) {
        try {
            HttpClient http = HttpClient.newHttpClient();
            // Client credentials go as HTTP Basic, meaning base64 of clientId:clientSecret.
            String basic = b64(clientId + ":" + clientSecret);
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(base + "/get_access_token?grant_type=client_credentials"))
                    .header("Authorization", "Basic " + basic).GET().build(), HttpResponse.BodyHandlers.ofString());
            String clientToken = JsonParser.parseString(response.body()).getAsJsonObject().get("access_token").getAsString();
            // The client token is base64; its decoded text up to the first ':' is used as the app
            // id.
            String appId = new String(Base64.getDecoder().decode(clientToken), StandardCharsets.UTF_8).split(":")[0];
            // The user's password is base64 of userId:appId, so a phone and the library arrive at
            // the same password for the same user.
            String password = b64(userId + ":" + appId);

            JsonObject grant = new JsonObject();
            grant.addProperty("grant_type", "password");
            grant.addProperty("client_id", clientId);
            grant.addProperty("client_secret", clientSecret);
            grant.addProperty("username", userId);
            grant.addProperty("password", password);
            response = http.send(HttpRequest.newBuilder(URI.create(base + "/get_access_token"))
                    .POST(HttpRequest.BodyPublishers.ofString(grant.toString())).build(), HttpResponse.BodyHandlers.ofString());
            // A 401 on the password grant is taken to mean the user does not exist yet; the user
            // is then added with the client token, and the add_user response supplies the user
            // token.
            if (response.statusCode() == 401) {
                JsonObject user = new JsonObject();
                user.addProperty("username", userId);
                user.addProperty("password", password);
                response = http.send(HttpRequest.newBuilder(URI.create(base + "/add_user"))
                        .header("Authorization", "Bearer " + clientToken)
                        .PUT(HttpRequest.BodyPublishers.ofString(user.toString())).build(), HttpResponse.BodyHandlers.ofString());
            }
            String userToken = JsonParser.parseString(response.body()).getAsJsonObject().get("access_token").getAsString();

            PhoneClient client = new PhoneClient(userId);
            client.socket = http.newWebSocketBuilder().header("Authorization", "Bearer " + userToken)
                    .subprotocols("hashtalk").buildAsync(URI.create(base.replaceFirst("^http", "ws") + "/websocket"), client).join();
            return client;
        } catch (Exception e) {
            // Any failure in these steps, including a body without access_token, surfaces as one
            // exception naming the user.
            throw new IllegalStateException("login of " + userId + " failed", e);
        }
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        // A frame can arrive in several parts; parsing waits for the part marked last.
        partial.append(data);
        if (last) {
            JsonObject frame = JsonParser.parseString(partial.toString()).getAsJsonObject();
            // Cleared right after parsing, so the next frame starts from empty.
            partial.setLength(0);
            received.add(frame);
            // Acknowledges are not answered, which stops two clients from acknowledging each
            // other's acknowledgements without end.
            if (!"acknowledge".equals(frame.get("type").getAsString())) {
                // The acknowledge copies the received frame and replaces its uuid, type, text and
                // timestamp; ref_uuid points back at the original uuid.
                JsonObject ack = frame.deepCopy();
                ack.addProperty("uuid", UUID.randomUUID().toString());
                ack.addProperty("type", "acknowledge");
                ack.addProperty("text", "ack");
                ack.addProperty("timestamp", System.currentTimeMillis());
                ack.addProperty("ref_uuid", frame.get("uuid").getAsString());
                send(ack);
            }
        }
        // The Java WebSocket delivers the next message only after request, so leaving this out
        // would stop all further onText calls.
        webSocket.request(1);
        return null;
    }

    /**
     * Synchronized so that acknowledgements sent from the listener and sends from the test thread
     * never overlap, since the Java WebSocket rejects a send while another is still pending; join
     * waits until this one has gone out.
     */
    public synchronized void send(JsonObject frame) {
        socket.sendText(frame.toString(), true).join();
    }

    private JsonObject frame(String to, String type, String text) {
        JsonObject frame = new JsonObject();
        frame.addProperty("uuid", UUID.randomUUID().toString());
        frame.addProperty("from", userId);
        frame.addProperty("to", to);
        frame.addProperty("type", type);
        frame.addProperty("text", text);
        frame.addProperty("timestamp", System.currentTimeMillis());
        return frame;
    }

    /**
     * Sends a text; a null topic is the default topic of the two participants. Returns its uuid.
     */
    public String sendText(String to, String text, String topicId, String topicTitle) {
        JsonObject frame = frame(to, "text", text);
        // Without a topic id no topic fields are sent, and the receiver files the text under the
        // default topic of the two participants.
        if (topicId != null) {
            frame.addProperty("topic_id", topicId);
            frame.addProperty("topic_title", topicTitle);
        }
        send(frame);
        return frame.get("uuid").getAsString();
    }

    public void sendTyping(String to, String topicId, boolean on) {
        // A status frame whose status object holds the typing command and an on or off boolean
        // state.
        JsonObject frame = frame(to, "status", on ? "Typing on.." : "Typing off..");
        JsonObject status = new JsonObject();
        status.addProperty("command", "typing");
        status.addProperty("state", on);
        frame.add("status", status);
        if (topicId != null) frame.addProperty("topic_id", topicId);
        send(frame);
    }

    /**
     * Tells the sender of a received text that it was read, as the library's own receipts do.
     */
    public void sendReadReceipt(JsonObject text) {
        String sender = text.get("from").getAsString();
        JsonObject frame = frame(sender, "status", "Read receipt");
        frame.addProperty("from", sender);
        JsonObject status = new JsonObject();
        status.addProperty("command", "read_receipt");
        frame.add("status", status);
        frame.addProperty("ref_uuid", text.get("uuid").getAsString());
        send(frame);
    }

    public String sendPlugin(String to, JsonObject plugin) {
        JsonObject frame = frame(to, "plugin", "plugin");
        frame.add("plugin", plugin);
        send(frame);
        return frame.get("uuid").getAsString();
    }

    /**
     * Sends a request frame for the command with the given fields; returns its uuid.
     */
    public String request(String to, String command, JsonObject fields) {
        JsonObject frame = frame(to, "request", command);
        // The caller's fields are copied, so adding command does not change the object that was
        // passed in.
        JsonObject request = fields == null ? new JsonObject() : fields.deepCopy();
        request.addProperty("command", command);
        frame.add("request", request);
        send(frame);
        return frame.get("uuid").getAsString();
    }

    /**
     * The first received frame that matches, or null.
     */
    public JsonObject find(Predicate<JsonObject> match) {
        for (JsonObject frame : received) {
            // Frames are checked in arrival order, so the earliest match wins.
            if (match.test(frame)) return frame;
        }
        return null;
    }

    public static Predicate<JsonObject> ofType(String type) {
        // Fails if the frame has no type field.
        return frame -> type.equals(frame.get("type").getAsString());
    }

    public void close() {
        // Sends a normal closure and waits until it has been sent.
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
    }
}
