/*
 * UserSocket callbacks enter through opened, closed and onFrame. onFrame acks each frame to its
 * sender, then hands it to route, acknowledged or request. Every frame the server produces leaves
 * through deliver, which writes to the user's open sockets or appends the serialized JSON to that
 * user's queue. opened must run once a socket is ready, because it is the only place a queue is
 * drained. Requests are dispatched by command to handlers that either return fields for the
 * response or throw Fail, which request turns into the response code and text. Text frames are
 * remembered so that their first recipient ack produces a delivery receipt.
 */
package com.solnevex.peppertalk.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The WebSocket side of the stub server: users, groups, open sockets, offline queues, and the
 * handling of every frame a user sends. All state lives in memory behind this object's lock, so
 * frames are handled one at a time and each user gets frames in the order they were produced.
 */
final class ChatRouter {

    /**
     * The sender id of every ack, error and request response; group notices come from the group id
     * instead, and receipts come from the acking user.
     */
    static final String ROUTER = "router@chat.example";

    private static final class User {
        final String id;
        String name;
        String photo;
        /**
         * Ids whose routed frames this user never gets; filled and emptied by block and unblock
         * requests.
         */
        final List<String> blocked = new ArrayList<>();
        /**
         * Changed only by mute and unmute requests and reported back in userFields; routing does
         * not read it.
         */
        final List<String> muted = new ArrayList<>();
        final Map<String, String> devices = new LinkedHashMap<>(); // device id -> push token
        final List<String> commands = new ArrayList<>();           // request commands, in order

        User(String id) { this.id = id; }
    }

    private static final class Group {
        final String id;
        String name;
        String photo;
        /**
         * The creating user; only this id may delete the group.
         */
        String owner;
        boolean isPublic;
        boolean isOpen;
        /**
         * Ordered ids; createGroup and joinGroup add no duplicates, and a sender must be listed
         * here for route to accept its group frames.
         */
        final List<String> members = new ArrayList<>();

        Group(String id) { this.id = id; }
    }

    /** A routed "text" frame, remembered so that the first recipient ack sends one receipt. */
    private static final class SentText {
        final String sender;
        final Set<String> recipients = new LinkedHashSet<>();
        /**
         * Set by the first ack from a recipient, so a group text acked by three members still
         * sends only one receipt.
         */
        boolean receiptSent;

        SentText(String sender) { this.sender = sender; }
    }

    /** A failed request: code is the 4xx answered, the message becomes the response text. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * The response body's code, for example 404 for an unknown group; the message becomes the
         * response frame's text.
         */
        final int code;

        Fail(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    // serializeNulls: a field without a value goes out as null rather than being left out
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    /**
     * A user may have several sockets; the user's key is removed when the last one goes, so
     * isOnline is just a key check.
     */
    private final Map<String, List<UserSocket>> sockets = new HashMap<>();
    /**
     * Serialized frames waiting for a user with no working socket, oldest first; only opened
     * drains them.
     */
    private final Map<String, Deque<String>> queues = new HashMap<>();
    /**
     * Filled by route for direct frames in both directions, and read by updateUser to find whom to
     * tell about a profile change.
     */
    private final Map<String, Set<String>> partners = new HashMap<>(); // direct chat partners
    /**
     * Entries stay until reset, so an ack for an old text still finds its entry.
     */
    private final Map<String, SentText> texts = new HashMap<>();       // by text frame uuid

    synchronized boolean hasUser(String id) {
        return users.containsKey(id);
    }

    /** Creates the user; false if it already exists. */
    synchronized boolean addUser(String id) {
        // putIfAbsent keeps an existing user's data; the new User is then just discarded.
        return users.putIfAbsent(id, new User(id)) == null;
    }

    /** A socket finished its handshake: register it and hand it everything queued meanwhile. */
    synchronized void opened(UserSocket s) {
        // Registered before the queue is drained. The lock keeps deliver from running in between,
        // so queued frames reach this socket before any new one.
        sockets.computeIfAbsent(s.userId(), k -> new ArrayList<>()).add(s);
        Deque<String> queue = queues.remove(s.userId());
        while (queue != null && !queue.isEmpty()) {
            // Peeks, and polls only after a successful send, so a failed frame stays at the head:
            // with [a, b, c] and b failing, [b, c] is put back.
            if (!s.sendText(queue.peek())) {
                queues.put(s.userId(), queue); // keep the rest for the next socket
                // The socket that failed is dropped from the registry so that deliver stops
                // writing to it.
                unregister(s);
                return;
            }
            queue.poll();
        }
    }

    synchronized void closed(UserSocket s) {
        unregister(s);
    }

    synchronized boolean isOnline(String userId) {
        // True while at least one socket is registered, since unregister removes the key together
        // with the last one.
        return sockets.containsKey(userId);
    }

    synchronized void dropConnections(String userId) {
        // Removed from the map first, so a later closed call for these sockets finds no list and
        // unregister does nothing.
        List<UserSocket> list = sockets.remove(userId);
        if (list != null) {
            for (UserSocket s : list) s.drop();
        }
    }

    /** Forgets everything and closes every socket, as a freshly started server. */
    synchronized void reset() {
        for (List<UserSocket> list : new ArrayList<>(sockets.values())) {
            for (UserSocket s : list) s.drop();
        }
        sockets.clear();
        users.clear();
        groups.clear();
        queues.clear();
        partners.clear();
        texts.clear();
    }

    synchronized Map<String, String> devices(String userId) {
        User u = users.get(userId);
        // Returns a copy, so callers cannot change the user's devices; an unknown user gives an
        // empty map, never null.
        return u == null ? new LinkedHashMap<>() : new LinkedHashMap<>(u.devices);
    }

    synchronized List<String> commands(String userId) {
        User u = users.get(userId);
        // Copied like devices. Failed requests are listed too, because request records the command
        // before handling it.
        return u == null ? new ArrayList<>() : new ArrayList<>(u.commands);
    }

    private void unregister(UserSocket s) {
        List<UserSocket> list = sockets.get(s.userId());
        // remove returns false for a socket that is not listed, so a second closed call for the
        // same socket leaves the map alone.
        if (list != null && list.remove(s) && list.isEmpty()) sockets.remove(s.userId());
    }

    /**
     * The one way anything reaches a user: sent on every open socket of that user, or queued in
     * order until a socket opens if none is open (or every send failed).
     */
    private void deliver(String userId, JsonObject frame) {
        // Serialized once, so every socket and the queue get the same text; serializeNulls keeps
        // null fields in it.
        String json = gson.toJson(frame);
        boolean sent = false;
        // Iterates over a copy because unregister removes from the very list being walked.
        for (UserSocket s : new ArrayList<>(sockets.getOrDefault(userId, Collections.emptyList()))) {
            if (s.sendText(json)) sent = true;
            else unregister(s);
        }
        // Queued only when no socket took the frame, so one working socket among several is enough
        // and a frame is never both sent and queued. This also covers users with no socket at all,
        // including ids never added as users.
        if (!sent) {
            Deque<String> queue = queues.computeIfAbsent(userId, k -> new ArrayDeque<>());
            queue.add(json);
            StubChatServer.log("WS queued for " + userId + " (" + queue.size() + " waiting)");
        }
    }

    /** Handles one text frame that user u sent. */
    synchronized void onFrame(String u, String raw) {
        // A malformed frame gives null; str then returns null for type, so the frame is skipped
        // without an ack.
        JsonObject f = parseObject(raw); // null if malformed, see below
        String type = str(f, "type");
        if (type == null) {
            StubChatServer.log("WS skip " + u + ": malformed frame (not a JSON object with a type)");
            return;
        }
        // Every frame but an ack is acked first, so the sender's ack goes out ahead of any error,
        // response or receipt that its frame causes; acks themselves are never acked, so acks
        // cannot bounce back and forth.
        if (!type.equals("acknowledge")) {
            JsonObject ack = frame("acknowledge", ROUTER, u, "ack");
            // A frame without a uuid gets ref_uuid null, which is written out as null.
            ack.addProperty("ref_uuid", str(f, "uuid"));
            // deepCopy gives the ack its own tree, separate from f, which route forwards.
            ack.add("ref_msg", f.deepCopy());
            deliver(u, ack);
        }
        switch (type) {
            case "text":
            case "plugin":
            case "status":
                // The three types share routing; only "text" is also tracked for a receipt.
                route(u, f, type);
                break;
            case "acknowledge":
                acknowledged(u, str(f, "ref_uuid"));
                break;
            case "request":
                request(u, f);
                break;
            default:
                // "connection" (idle true/false) and any other type: the ack is all
                break;
        }
    }

    /** Routes a frame unchanged to a user, or to the other members of a group. */
    private void route(String u, JsonObject f, String type) {
        String to = str(f, "to");
        String uuid = str(f, "uuid");
        List<String> recipients = new ArrayList<>();
        boolean toGroup = isGroupId(to);
        if (toGroup) {
            // a frame no group member can get is answered with a system "error" frame (the
            // client marks that message failed) instead of vanishing
            Group g = groups.get(to);
            // An unknown group answers 404 and a sender outside the group 403; in both cases
            // nothing is routed.
            if (g == null || !g.members.contains(u)) {
                error(u, uuid, g == null ? 404 : 403, g == null ? "unknown group" : "not a member");
                return;
            }
            // The sender is left out, so a group frame never comes back to its author.
            recipients.addAll(others(g.members, u));
        } else if (to == null || to.isEmpty()) {
            // A frame with no recipient is answered with 400.
            error(u, uuid, 400, "missing recipient");
            return;
        } else {
            // A direct recipient need not be a known user: deliver queues the frame under that id
            // until a socket for it opens.
            recipients.add(to);
        }
        // Only text frames with a uuid are tracked; computeIfAbsent means a resent uuid keeps its
        // first sender and receipt state.
        SentText sent = type.equals("text") && uuid != null
                ? texts.computeIfAbsent(uuid, k -> new SentText(u)) : null;
        for (String r : recipients) {
            User ru = users.get(r);
            // Dropped without telling the sender, and before partners and recipients are recorded,
            // so a blocked sender never gets a receipt from this user.
            if (ru != null && ru.blocked.contains(u)) {
                StubChatServer.log("WS drop " + type + " " + uuid + ": " + r + " blocked " + u);
                continue;
            }
            // Direct frames only, never to oneself: both users become each other's partners.
            if (!toGroup && !r.equals(u)) {
                partners.computeIfAbsent(u, k -> new LinkedHashSet<>()).add(r);
                partners.computeIfAbsent(r, k -> new LinkedHashSet<>()).add(u);
            }
            if (sent != null) sent.recipients.add(r);
            // Forwarded unchanged, so the recipient sees the sender's uuid, which is what its ack
            // names in ref_uuid.
            deliver(r, f);
        }
    }

    /** A client acked a frame it got; the first recipient ack of a routed text sends a receipt. */
    private void acknowledged(String u, String refUuid) {
        SentText t = refUuid == null ? null : texts.get(refUuid);
        // Ignored unless the uuid is a tracked text, no receipt has gone out yet, and u was a
        // recipient. For a text to a group with members b and c, b's ack sends the receipt and c's
        // later ack is ignored.
        if (t == null || t.receiptSent || !t.recipients.contains(u)) return;
        t.receiptSent = true;
        // The receipt comes from the acking user, not from ROUTER, and carries code 200.
        JsonObject receipt = frame("system", u, t.sender, "delivered");
        receipt.addProperty("ref_uuid", refUuid);
        receipt.add("sys_msg", sysMsg("delivery_receipt", 200));
        deliver(t.sender, receipt);
    }

    /** Tells u a frame could not be routed; the client marks that message failed. */
    private void error(String u, String refUuid, int code, String reason) {
        // Sent back to the sender from ROUTER, with the reason as text and the code in sys_msg.
        JsonObject err = frame("system", ROUTER, u, reason);
        err.addProperty("ref_uuid", refUuid);
        err.add("sys_msg", sysMsg("error", code));
        deliver(u, err);
    }

    private void request(String u, JsonObject f) {
        // A missing or non-object request becomes empty, so command is null and the request is
        // answered with 400 unknown command.
        JsonObject req = f.get("request") instanceof JsonObject ? f.getAsJsonObject("request") : new JsonObject();
        String command = str(req, "command");
        User me = users.get(u);
        // Recorded before handling, so commands() also lists commands that failed.
        if (command != null) me.commands.add(command);
        JsonObject body = new JsonObject();
        body.addProperty("command", command);
        String text = "ok";
        try {
            JsonObject fields;
            // A null command is switched as the empty string, since switching on a null String
            // throws; it falls through to default.
            switch (command == null ? "" : command) {
                case "info":
                    fields = info(req, f);
                    break;
                case "create_group":
                    fields = createGroup(u, req);
                    break;
                case "update_group":
                    fields = updateGroup(u, group(f, req), req);
                    break;
                case "join_group":
                    fields = joinGroup(u, group(f, req), req);
                    break;
                case "leave_group":
                    fields = leaveGroup(u, group(f, req), req);
                    break;
                case "delete_group":
                    fields = deleteGroup(u, group(f, req));
                    break;
                case "update_user":
                    fields = updateUser(me, req, str(f, "uuid"));
                    break;
                case "add_device":
                    fields = addDevice(me, req);
                    break;
                case "remove_device":
                    fields = removeDevice(me, req);
                    break;
                case "block_participant":
                    fields = changeList(me, me.blocked, req, true);
                    break;
                case "unblock_participant":
                    fields = changeList(me, me.blocked, req, false);
                    break;
                case "mute_participant":
                    fields = changeList(me, me.muted, req, true);
                    break;
                case "unmute_participant":
                    fields = changeList(me, me.muted, req, false);
                    break;
                default:
                    throw new Fail(400, "unknown command");
            }
            // 201 for a new group and 200 for every other success; the handler's fields are then
            // merged into the same body beside command and code.
            body.addProperty("code", command.equals("create_group") ? 201 : 200);
            body.asMap().putAll(fields.asMap());
        } catch (Fail e) {
            // A failure answers only command and code, with the Fail message as the frame's text.
            body.addProperty("code", e.code);
            text = e.getMessage();
        }
        JsonObject resp = frame("response", ROUTER, u, text);
        // The request's uuid in ref_uuid lets the client match this response to its request.
        resp.addProperty("ref_uuid", str(f, "uuid"));
        resp.add("response", body);
        deliver(u, resp);
    }

    private JsonObject info(JsonObject req, JsonObject f) throws Fail {
        // The request's id wins over the frame's to. A group id gives the group's fields; any
        // other id must be a known user, or the answer is 404.
        String id = str(req, "id") != null ? str(req, "id") : str(f, "to");
        if (id != null && groups.containsKey(id)) return groupFields(groups.get(id));
        User user = id == null ? null : users.get(id);
        if (user == null) throw new Fail(404, "not found");
        JsonObject o = new JsonObject();
        o.addProperty("user_id", user.id);
        o.addProperty("name", user.name);
        o.addProperty("profile_photo", user.photo);
        // online reflects the sockets registered at this moment.
        o.addProperty("online", sockets.containsKey(user.id));
        return o;
    }

    private JsonObject createGroup(String u, JsonObject req) throws Fail {
        String id = str(req, "group_id");
        String name = str(req, "name");
        List<String> members = strings(req, "members");
        // isGroupId also rejects a null id.
        if (!isGroupId(id)) throw new Fail(400, "group_id missing or not starting with grp:");
        if (name == null) throw new Fail(400, "name missing");
        if (members.isEmpty()) throw new Fail(400, "members missing");
        // Checked after the other fields, so a malformed request for an existing id gets 400, not
        // 409.
        if (groups.containsKey(id)) throw new Fail(409, "group exists");
        Group g = new Group(id);
        g.name = name;
        g.photo = str(req, "profile_photo");
        g.owner = u;
        g.isPublic = bool(req, "public_group");
        g.isOpen = bool(req, "open_group");
        // The creator joins the members, and the LinkedHashSet drops repeats while keeping
        // first-seen order: a creating with ["b","a","b"] ends with members [b, a].
        members.add(u);
        g.members.addAll(new LinkedHashSet<>(members));
        groups.put(id, g);
        // The creator learns the result from the response; only the other members get the notice.
        notifyGroup(g, "added_to_group", u + " added you to " + name, others(g.members, u));
        return groupFields(g);
    }

    private JsonObject updateGroup(String u, Group g, JsonObject req) throws Fail {
        // Any member may update the group; being the owner is not required.
        if (!g.members.contains(u)) throw new Fail(403, "not a member");
        // only values given change: the client sends profile_photo null when it has none
        if (str(req, "name") != null) g.name = str(req, "name");
        if (str(req, "profile_photo") != null) g.photo = str(req, "profile_photo");
        // The updater gets only the response; the other members get group_updated with the new
        // fields.
        notifyGroup(g, "group_updated", u + " updated " + g.name, others(g.members, u));
        return groupFields(g);
    }

    private JsonObject joinGroup(String u, Group g, JsonObject req) throws Fail {
        List<String> members = strings(req, "members");
        if (members.isEmpty()) throw new Fail(400, "members missing");
        // Captured before any addition, so old members and newcomers get different notices. In [a,
        // b], a adding [c, b] adds only c: c gets added_to_group, and b gets group_updated saying
        // a added c.
        List<String> existing = others(g.members, u);
        List<String> added = new ArrayList<>();
        for (String m : members) {
            if (!g.members.contains(m)) {
                g.members.add(m);
                added.add(m);
            }
        }
        if (!added.isEmpty()) { // nobody new: nothing changed, nobody to tell
            // others drops u, so a user who adds themselves gets no notice of it.
            notifyGroup(g, "added_to_group", u + " added you to " + g.name, others(added, u));
            String who = String.join(", ", added);
            notifyGroup(g, "group_updated", u + " added " + who + " to " + g.name, existing);
        }
        return groupFields(g);
    }

    private JsonObject leaveGroup(String u, Group g, JsonObject req) throws Fail {
        List<String> members = strings(req, "members");
        if (members.isEmpty()) throw new Fail(400, "members missing");
        // Every listed id must be a member; otherwise nothing is removed.
        if (!g.members.containsAll(members)) throw new Fail(400, "not a member");
        // removeAll drops every occurrence of each listed id.
        g.members.removeAll(members);
        // The leavers plus those remaining are told, minus the requester: from [a, b, c], a
        // removing b tells b and c.
        Set<String> told = new LinkedHashSet<>(members);
        told.addAll(g.members);
        notifyGroup(g, "left_group", String.join(", ", new LinkedHashSet<>(members)) + " left " + g.name,
                others(told, u));
        return groupFields(g);
    }

    private JsonObject deleteGroup(String u, Group g) throws Fail {
        // An owner that is null matches no one.
        if (!u.equals(g.owner)) throw new Fail(403, "only the owner can delete the group");
        // The group is removed first, but the notice and the response still use the fields of the
        // removed object, including its last members.
        groups.remove(g.id);
        notifyGroup(g, "delete_group", u + " deleted " + g.name, others(g.members, u));
        return groupFields(g);
    }

    private JsonObject updateUser(User me, JsonObject req, String requestUuid) {
        // Only values that are given change, as in updateGroup.
        if (str(req, "name") != null) me.name = str(req, "name");
        if (str(req, "profile_photo") != null) me.photo = str(req, "profile_photo");
        // contacts: direct chat partners plus the members of every group of mine
        Set<String> told = new LinkedHashSet<>(partners.getOrDefault(me.id, Collections.emptySet()));
        // Contacts are this user's direct partners plus the members of every group that includes
        // them; the set gives each contact one notice even when it is reached both ways.
        for (Group g : groups.values()) {
            if (g.members.contains(me.id)) told.addAll(g.members);
        }
        // Removed last, because each of the user's groups put the user's own id into the set.
        told.remove(me.id);
        for (String c : told) {
            // Sent from the user's own id, so contacts see the change as coming from that user.
            JsonObject fr = frame("system", me.id, c, me.id + " updated their profile");
            JsonObject sys = sysMsg("profile_update", null);
            sys.addProperty("user_id", me.id);
            sys.addProperty("name", me.name);
            sys.addProperty("profile_photo", me.photo);
            fr.add("sys_msg", sys);
            deliver(c, fr);
        }
        JsonObject o = userFields(me);
        // The request's uuid is also echoed inside the body.
        o.addProperty("uuid", requestUuid);
        return o;
    }

    private JsonObject addDevice(User me, JsonObject req) throws Fail {
        if (str(req, "id") == null) throw new Fail(400, "device id missing");
        // Adding the same device id again replaces its token; a missing token is stored as null.
        me.devices.put(str(req, "id"), str(req, "token"));
        return new JsonObject();
    }

    private JsonObject removeDevice(User me, JsonObject req) throws Fail {
        String id = str(req, "id");
        if (id == null) throw new Fail(400, "device id missing");
        me.devices.remove(id); // a device already gone is fine: the user is logging out
        return new JsonObject();
    }

    /** block/unblock/mute/unmute: adds (without duplicates) or removes ids in one of my lists. */
    private JsonObject changeList(User me, List<String> list, JsonObject req, boolean add) throws Fail {
        List<String> ids = strings(req, "participants");
        if (ids.isEmpty()) throw new Fail(400, "participants missing");
        for (String id : ids) {
            // List.remove drops one occurrence, and adding never makes a second one, so one remove
            // is enough.
            if (!add) list.remove(id);
            else if (!list.contains(id)) list.add(id);
        }
        // The response holds both lists after the change.
        return userFields(me);
    }

    /** The group a group request is about: frame "to", else request "group_id"; 404 if unknown. */
    private Group group(JsonObject f, JsonObject req) throws Fail {
        // The frame's to counts only when it is a group id; otherwise the request's group_id is
        // used.
        String id = isGroupId(str(f, "to")) ? str(f, "to") : str(req, "group_id");
        Group g = id == null ? null : groups.get(id);
        if (g == null) throw new Fail(404, "unknown group");
        return g;
    }

    private void notifyGroup(Group g, String command, String text, Collection<String> to) {
        for (String m : to) {
            // Sent from the group id, one frame per member, each with its own uuid.
            JsonObject fr = frame("system", g.id, m, text);
            JsonObject sys = sysMsg(command, null);
            // sys_msg carries the command and the group's current fields, but no code.
            sys.asMap().putAll(groupFields(g).asMap());
            fr.add("sys_msg", sys);
            deliver(m, fr);
        }
    }

    /** Never a key named "type" in here: the client maps "type" differently. */
    private static JsonObject groupFields(Group g) {
        JsonObject o = new JsonObject();
        o.addProperty("group_id", g.id);
        o.addProperty("name", g.name);
        o.add("members", array(g.members));
        o.addProperty("owner", g.owner);
        o.addProperty("profile_photo", g.photo);
        // Written as public and open, not as public_group and open_group, the keys createGroup
        // reads.
        o.addProperty("public", g.isPublic);
        o.addProperty("open", g.isOpen);
        return o;
    }

    private static JsonObject userFields(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("profile_photo", u.photo);
        o.add("blocked_participants", array(u.blocked));
        o.add("muted_participants", array(u.muted));
        return o;
    }

    /** A frame made by the server: always uuid, from, to, type, text and timestamp. */
    private static JsonObject frame(String type, String from, String to, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", UUID.randomUUID().toString());
        o.addProperty("from", from);
        o.addProperty("to", to);
        o.addProperty("type", type);
        o.addProperty("text", text);
        // Milliseconds since the epoch, from the server's clock.
        o.addProperty("timestamp", System.currentTimeMillis());
        return o;
    }

    private static JsonObject sysMsg(String command, Integer code) {
        JsonObject o = new JsonObject();
        o.addProperty("command", command);
        // Left out when null: profile and group notices carry no code, while receipts and errors
        // do.
        if (code != null) o.addProperty("code", code);
        return o;
    }

    private static List<String> others(Collection<String> ids, String u) {
        List<String> list = new ArrayList<>(ids);
        // Removes only the first occurrence of u.
        list.remove(u);
        return list;
    }

    static boolean isGroupId(String id) {
        // Group ids are told apart by this prefix alone, so "grp:x" counts as a group id even when
        // no such group exists, and route then answers 404.
        return id != null && id.startsWith("grp:");
    }

    /** The JSON object in text; null if text is not JSON or not an object. */
    static JsonObject parseObject(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            // JSON that is not an object, such as "[1]" or "5", also gives null.
            return e instanceof JsonObject ? (JsonObject) e : null;
        } catch (JsonParseException malformed) {
            return null;
        }
    }

    /** A string (or number/boolean as string) field; null if absent, null or not a primitive. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // getAsString turns 5 into "5" and true into "true"; JSON null, arrays and objects give
        // null.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Only a JSON boolean true counts; the string "true", the number 1 and a missing key all
        // give false.
        return e instanceof JsonPrimitive && ((JsonPrimitive) e).isBoolean() && e.getAsBoolean();
    }

    /** The string elements of an array field; empty if absent or not an array. */
    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (o.get(key) instanceof JsonArray) {
            for (JsonElement x : o.getAsJsonArray(key)) {
                // Non-primitive elements are skipped, and numbers come back as strings: [1, {},
                // "b"] gives ["1", "b"].
                if (x.isJsonPrimitive()) list.add(x.getAsString());
            }
        }
        return list;
    }

    private static JsonArray array(Collection<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) a.add(id);
        return a;
    }
}
