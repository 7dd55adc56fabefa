/*
 * Replaces the trades part of the app's REST backend (https://shop.example/api/), which can't be
 * reached here: trades (draft, update, publish, close, bump, delete, read, search with paging),
 * their comments, the notifications comments create, feedback, and the user's trades as the
 * listings whose expiry the app's reminders are set for.
 */
package stubserver;

import static stubserver.StubServer.cut;
import static stubserver.StubServer.failIf;
import static stubserver.StubServer.hasWords;
import static stubserver.StubServer.norm;
import static stubserver.StubServer.now;
import static stubserver.StubServer.number;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.slice;
import static stubserver.StubServer.str;
import static stubserver.StubServer.time;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Call;

final class Trades {
    /** Days an active trade lasts after it is published or bumped. */
    private static final int DAYS = 14;
    private static final int COMMENT_PAGE = 5;
    private static final int MAX_ITEMS = 8;

    private final StubServer server;
    /** Least recently touched first: lists run it backwards, so a bumped trade comes first. */
    private final Map<String, JsonObject> trades = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> comments = new HashMap<>();
    private final Map<String, JsonObject> notifications = new LinkedHashMap<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private int seq;

    Trades(StubServer server) {
        this.server = server;
    }

    /** How many trades a user has out of draft. */
    int count(String owner) {
        int n = 0;
        for (JsonObject t : trades.values()) {
            n += owner.equals(str(t, "owner")) && !str(t, "status").equals("draft") ? 1 : 0;
        }
        return n;
    }

    /** A new draft: {"game", "platform"}. */
    JsonElement create(Call c) {
        String owner = str(server.accounts.me(c), "id");
        server.catalogue.checkGame(c.b("game"), c.b("platform"));
        String id = "t" + (++seq);
        String now = now();
        JsonObject t = obj("id", id, "owner", owner, "have_items", new JsonArray(),
                "want_items", new JsonArray(), "comment_count", 0, "category", "", "game", c.b("game"),
                "platform", c.b("platform"), "description", "", "status", "draft",
                "expired", time(DAYS), "created", now, "updated", now);
        trades.put(id, t);
        return t;
    }

    JsonElement get(Call c, String id) {
        return find(c, id);
    }

    /** The whole trade from the editor, or only {"status": "closed"}; "active" publishes. */
    JsonElement update(Call c, String id) {
        JsonObject t = own(c, id);
        for (String side : new String[] {"have_items", "want_items"}) {
            if (c.body.has(side)) {
                t.add(side, items(c.body.get(side)));
            }
        }
        if (c.body.has("description")) {
            t.addProperty("description", cut(c.b("description").trim(), 500));
        }
        String status = c.b("status");
        if (!status.isEmpty()) {
            failIf(!Arrays.asList("draft", "active", "closed").contains(status), 400, "Unknown status");
            failIf(status.equals("active") && t.getAsJsonArray("have_items").size() == 0,
                    400, "Add an item you have first");
            if (status.equals("active") && !str(t, "status").equals("active")) {
                t.addProperty("expired", time(DAYS));
            }
            t.addProperty("status", status);
        }
        return touch(t);
    }

    /** Moves the trade to the top of the lists; an active one lasts from now. */
    JsonElement bump(Call c, String id) {
        JsonObject t = own(c, id);
        if (str(t, "status").equals("active")) {
            t.addProperty("expired", time(DAYS));
        }
        return touch(t);
    }

    JsonElement delete(Call c, String id) {
        own(c, id);
        trades.remove(id);
        comments.remove(id);
        notifications.values().removeIf(n -> str(n, "trade_id").equals(id));
        return new JsonObject();
    }

    /** The app's filters: game, platform, status, owner, expired, term, item_id with target
     *  (have/want), paint, certification; limit and page. Others' drafts never show. */
    JsonElement list(Call c) {
        String viewer = server.accounts.userId(c);
        int limit = Math.max(1, Math.min(200, number(c.q("limit"), 20)));
        int page = Math.max(1, number(c.q("page"), 1));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject t : trades.values()) {
            if (matches(t, c, viewer)) {
                hits.add(t);
            }
        }
        Collections.reverse(hits);
        return obj("list", slice(hits, (page - 1) * limit, page * limit), "total", hits.size());
    }

    /** Newest first, five a page; the cursor "next" (top level) is the offset of the next page. */
    JsonElement comments(Call c, String id) {
        find(c, id);
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject comment : comments.getOrDefault(id, new ArrayList<JsonObject>())) {
            all.add(0, commentView(comment));
        }
        int from = Math.max(0, number(c.q("next"), 0));
        int next = from + COMMENT_PAGE;
        c.reply.addProperty("next", next < all.size() ? String.valueOf(next) : "");
        return slice(all, from, next);
    }

    /** {"note"}; the trade's owner gets a notification. */
    JsonElement comment(Call c, String id) {
        JsonObject me = server.accounts.me(c);
        JsonObject t = find(c, id);
        String note = cut(c.b("note").trim(), 1000);
        failIf(note.isEmpty(), 400, "The comment is empty");
        String now = now();
        JsonObject comment = obj("id", "c" + (++seq), "owner", str(me, "id"), "trade_id", id,
                "note", note, "created", now, "updated", now);
        comments.computeIfAbsent(id, k -> new ArrayList<JsonObject>()).add(comment);
        t.addProperty("comment_count", t.get("comment_count").getAsInt() + 1);

        String name = str(me, "display_name").isEmpty() ? str(me, "username") : str(me, "display_name");
        String text = name + " commented on your trade: " + cut(note, 100);
        JsonObject n = obj("id", "n" + (++seq), "owner", str(t, "owner"), "sender", str(me, "id"),
                "type", "trade_comment", "trade_id", id, "text", text, "is_read", false,
                "created", now, "updated", now);
        notifications.put(str(n, "id"), n);
        server.accounts.deliver(str(t, "owner"), text);
        return commentView(comment);
    }

    /** The signed-in user's notifications, newest first. */
    JsonElement notifications(Call c) {
        String me = str(server.accounts.me(c), "id");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject n : notifications.values()) {
            if (str(n, "owner").equals(me)) {
                mine.add(0, n);
            }
        }
        return slice(mine, 0, mine.size());
    }

    JsonElement readNotification(Call c, String id) {
        JsonObject n = myNotification(c, id);
        n.addProperty("is_read", true);
        n.addProperty("updated", now());
        return n;
    }

    JsonElement deleteNotification(Call c, String id) {
        myNotification(c, id);
        notifications.remove(id);
        return new JsonObject();
    }

    /** The user's trades as listings: an active one is "onsale" until it expires, a closed one
     *  "sold"; filtered by status, newest first, at most limit. */
    JsonElement listings(Call c) {
        String me = str(server.accounts.me(c), "id");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject t : trades.values()) {
            String status = str(t, "status");
            status = status.equals("closed") ? "sold" : !status.equals("active") ? status
                    : str(t, "expired").compareTo(now()) < 0 ? "expired" : "onsale";
            if (str(t, "owner").equals(me) && (c.q("status").isEmpty() || c.q("status").equals(status))) {
                mine.add(0, obj("id", str(t, "id"), "owner", me, "name", str(t, "description"), "status", status,
                        "expiration", str(t, "expired"), "created", str(t, "created"), "updated", str(t, "updated")));
            }
        }
        return slice(mine, 0, Math.max(1, number(c.q("limit"), 20)));
    }

    /** Kept in memory and mailed to the "support" address. */
    JsonElement feedback(Call c) {
        failIf(c.b("note").trim().isEmpty(), 400, "The message is empty");
        String user = server.accounts.userId(c);
        JsonObject f = obj("id", "f" + (++seq), "user", user, "email", c.b("email"),
                "subject", c.b("subject"), "ref", c.b("ref"), "note", c.b("note").trim(),
                "info", c.b("info"), "created", now());
        feedback.add(f);
        server.mail("support", f.toString());
        return obj("id", str(f, "id"));
    }

    private boolean matches(JsonObject t, Call c, String viewer) {
        if (!visible(t, viewer)) {
            return false;
        }
        for (String key : new String[] {"owner", "game", "platform", "status"}) {
            if (!c.q(key).isEmpty() && !c.q(key).equals(str(t, key))) {
                return false;
            }
        }
        boolean expired = str(t, "expired").compareTo(now()) < 0;
        if (!c.q("expired").isEmpty() && expired != c.q("expired").equals("true")) {
            return false;
        }
        String text = str(t, "description");
        for (String side : new String[] {"have_items", "want_items"}) {
            for (JsonElement item : t.getAsJsonArray(side)) {
                text += " " + str(item.getAsJsonObject(), "name");
            }
        }
        return hasWords(text, c.q("term")) && hasItem(t, c);
    }

    /** item_id, paint and certification must meet in one item, on the target side if given. */
    private static boolean hasItem(JsonObject t, Call c) {
        String id = c.q("item_id");
        String paint = norm(c.q("paint"));
        String cert = norm(c.q("certification"));
        if (id.isEmpty() && paint.isEmpty() && cert.isEmpty()) {
            return true;
        }
        for (String side : new String[] {"have", "want"}) {
            if (!c.q("target").isEmpty() && !c.q("target").equals(side)) {
                continue;
            }
            for (JsonElement e : t.getAsJsonArray(side + "_items")) {
                JsonObject item = e.getAsJsonObject();
                if ((id.isEmpty() || id.equals(str(item, "id")))
                        && (paint.isEmpty() || paint.equals(norm(str(item, "paint"))))
                        && (cert.isEmpty() || cert.equals(norm(str(item, "certification"))))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Drafts are seen by their owner only. */
    private static boolean visible(JsonObject t, String viewer) {
        return !str(t, "status").equals("draft") || str(t, "owner").equals(viewer);
    }

    private JsonObject find(Call c, String id) {
        JsonObject t = trades.get(id);
        failIf(t == null || !visible(t, server.accounts.userId(c)), 404, "Trade not found");
        return t;
    }

    private JsonObject own(Call c, String id) {
        String me = str(server.accounts.me(c), "id");
        JsonObject t = find(c, id);
        failIf(!str(t, "owner").equals(me), 403, "That is not your trade");
        return t;
    }

    private JsonObject touch(JsonObject t) {
        t.addProperty("updated", now());
        trades.remove(str(t, "id"));
        trades.put(str(t, "id"), t);
        return t;
    }

    private JsonObject myNotification(Call c, String id) {
        JsonObject n = notifications.get(id);
        String me = str(server.accounts.me(c), "id");
        failIf(n == null || !str(n, "owner").equals(me), 404, "Notification not found");
        return n;
    }

    /** The comment with its author's profile in "owner", as the app reads it. */
    private JsonObject commentView(JsonObject comment) {
        JsonObject v = comment.deepCopy();
        v.add("owner", server.accounts.view(str(comment, "owner"), false));
        return v;
    }

    /** A side of a trade: an array of item objects (or the text of one), at most eight. */
    private static JsonArray items(JsonElement value) {
        JsonElement e = value.isJsonPrimitive() ? JsonParser.parseString(value.getAsString()) : value;
        failIf(!e.isJsonArray() || e.getAsJsonArray().size() > MAX_ITEMS, 400, "At most 8 items a side");
        for (JsonElement item : e.getAsJsonArray()) {
            failIf(!item.isJsonObject(), 400, "An item must be an object");
        }
        return e.getAsJsonArray();
    }
}
