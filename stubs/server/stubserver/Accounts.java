/*
 * Replaces the accounts part of the app's REST backend (https://shop.example/api/), which can't be
 * reached here: sign-up, sign-in, social login, the _sid session, profiles and settings, codes
 * sent to the mail outbox (verification, email change, phone), forgotten password and username,
 * two-factor sign-in (a texted code or an authenticator's TOTP code) and push tokens. Social
 * login takes the provider's token as the identity the provider vouches for; the providers
 * themselves are not rebuilt.
 */
package stubserver;

import static stubserver.StubServer.cut;
import static stubserver.StubServer.failIf;
import static stubserver.StubServer.now;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StubServer.Call;

final class Accounts {
    /** Fields only their owner sees. */
    private static final String[] PRIVATE = {"email", "pending_email", "old_emails", "old_usernames",
            "preferences", "provider_id"};
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PARTNER = Pattern.compile("[?&]partner=(\\d{1,10})");

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();     // user id -> salted hash
    private final Map<String, String> codes = new HashMap<>();         // user id -> mailed code
    private final Map<String, String[]> phoneCodes = new HashMap<>();  // user id -> {number, code}
    private final Map<String, String> phones = new HashMap<>();        // verified number -> user id
    private final Map<String, String> socials = new HashMap<>();       // provider:token -> user id
    private final Map<String, String> sessions = new HashMap<>();      // _sid -> user id
    private final Map<String, String[]> pushTokens = new HashMap<>();  // token -> {user id, install id}
    private final Map<String, String> twoFactor = new HashMap<>();     // user id -> "phone" or "totp"
    private final Map<String, byte[]> totpKeys = new HashMap<>();      // user id -> authenticator key
    private final Map<String, String> challengeCodes = new HashMap<>(); // user id -> texted code
    private int seq;

    Accounts(StubServer server) {
        this.server = server;
    }

    /** The signed-in user's id, or null. */
    String userId(Call c) {
        return sessions.get(c.sid());
    }

    /** The signed-in user; 401 Unauthorized without a session. */
    JsonObject me(Call c) {
        String id = userId(c);
        failIf(id == null, 401, "Unauthorized");
        return users.get(id);
    }

    /** A user as the app reads it; others don't see the private fields. */
    JsonObject view(String id, boolean self) {
        JsonObject v = users.get(id).deepCopy();
        v.addProperty("trade_count", server.trades.count(id));
        for (String key : self ? new String[0] : PRIVATE) {
            v.remove(key);
        }
        return v;
    }

    /** Sends a notification's text by mail and push, as the user's preferences allow. */
    void deliver(String userId, String text) {
        JsonObject u = users.get(userId);
        if (wants(u, "email") && !str(u, "email").isEmpty()) {
            server.mail(str(u, "email"), text);
        }
        for (Map.Entry<String, String[]> e : pushTokens.entrySet()) {
            if (e.getValue()[0].equals(userId) && wants(u, "mobile")) {
                System.out.println("[push to " + e.getKey() + "] " + text);
            }
        }
    }

    JsonElement signup(Call c) {
        String username = c.b("username").trim();
        String email = c.b("email").trim();
        failIf(username.isEmpty() || c.b("password").isEmpty(), 400, "Username and password are required");
        failIf(find(username) != null, 409, "That username is taken");
        checkEmail(email);
        JsonObject u = newUser(username, email, "email");
        String id = str(u, "id");
        passwords.put(id, hash(id, c.b("password")));
        sendCode(u, email);
        startSession(c, id);
        return obj("id", id);
    }

    /**
     * The app sends what was typed in the username-or-email field as "email". With two-factor on,
     * a sign-in without "challenge_code" answers {"challenge": {"method", "phone"}} (and a "phone"
     * challenge texts a new code); the session comes only with the right code.
     */
    JsonElement signin(Call c) {
        JsonObject u = find(c.b("email").trim());
        String id = u == null ? "" : str(u, "id");
        failIf(u == null || !hash(id, c.b("password")).equals(passwords.get(id)),
                401, "Wrong username or password");
        String method = twoFactor.get(id);
        String code = c.b("challenge_code").trim();
        if (method != null && code.isEmpty()) {
            if (method.equals("phone")) {
                challengeCodes.put(id, newCode());
                server.mail(phoneOf(id), "Your Traderflip security code is " + challengeCodes.get(id));
            }
            return obj("challenge", obj("method", method, "phone", phoneOf(id)));
        }
        failIf(method != null && !(method.equals("phone") ? code.equals(challengeCodes.get(id))
                : totp(totpKeys.get(id), code)), 401, "Wrong security code");
        challengeCodes.remove(id);
        u.addProperty("online", now());
        startSession(c, id);
        return view(id, true);
    }

    /** Social login: the same provider token is the same user, a new one a new user. */
    JsonElement login(Call c) {
        String provider = c.b("provider");
        String token = c.header("X-Auth-Token");
        failIf(provider.isEmpty() || token.isEmpty(), 400, "A provider and an X-Auth-Token are required");
        String id = socials.get(provider + ":" + token);
        if (id == null) {
            JsonObject u = newUser("", "", provider);
            u.addProperty("verified", true);
            id = str(u, "id");
            socials.put(provider + ":" + token, id);
        }
        users.get(id).addProperty("online", now());
        startSession(c, id);
        return obj("me", id);
    }

    /** Ends the session and drops the push tokens this install registered for the user. */
    JsonElement signout(Call c) {
        String id = sessions.remove(c.sid());
        String install = c.header("X-Traderflip-Install-Id");
        for (Iterator<String[]> it = pushTokens.values().iterator(); it.hasNext(); ) {
            String[] owner = it.next();
            if (owner[0].equals(id) && owner[1].equals(install)) {
                it.remove();
            }
        }
        return new JsonObject();
    }

    /** A profile by id, or "me" for the signed-in user. */
    JsonElement user(Call c, String id) {
        if (id.equals("me")) {
            id = str(me(c), "id");
        }
        failIf(!users.containsKey(id), 404, "User not found");
        return view(id, id.equals(userId(c)));
    }

    JsonElement updateMe(Call c) {
        JsonObject u = me(c);
        if (c.body.has("display_name")) {
            String name = c.b("display_name").trim();
            u.addProperty("display_name", name.isEmpty() ? str(u, "username") : name);
        }
        if (c.body.has("about")) {
            u.addProperty("about", cut(c.b("about").trim(), 1000));
        }
        if (c.body.has("account_ids")) {
            JsonElement ids = c.body.get("account_ids");
            ids = ids.isJsonPrimitive() ? JsonParser.parseString(ids.getAsString()) : ids;
            failIf(!ids.isJsonObject(), 400, "account_ids must be an object");
            JsonObject kept = new JsonObject();
            for (String key : ids.getAsJsonObject().keySet()) {
                String value = str(ids.getAsJsonObject(), key).trim();
                if (!value.isEmpty()) {
                    kept.addProperty(key, value);
                }
            }
            u.add("account_ids", kept);
        }
        return saved(u);
    }

    JsonElement online(Call c) {
        JsonObject u = me(c);
        u.addProperty("online", now());
        return view(str(u, "id"), true);
    }

    /** The Steam id comes from the trade URL's partner number (a 32-bit account id). */
    JsonElement steamTradeUrl(Call c) {
        JsonObject u = me(c);
        String url = c.b("trade_url").trim();
        String steamId = "";
        if (!url.isEmpty()) {
            Matcher m = PARTNER.matcher(url);
            failIf(!m.find(), 400, "That is not a Steam trade URL");
            steamId = String.valueOf(76561197960265728L + Long.parseLong(m.group(1)));
        }
        u.addProperty("steam_trade_url", url);
        u.addProperty("steam_id", steamId);
        return saved(u);
    }

    /** Mails a new code to the pending email, or else to the account's email. */
    JsonElement sendVerification(Call c) {
        JsonObject u = me(c);
        String pending = str(u, "pending_email");
        sendCode(u, pending.isEmpty() ? str(u, "email") : pending);
        return new JsonObject();
    }

    /** A change of email: the new address gets a code, and the change waits for it. */
    JsonElement requestEmail(Call c, String key) {
        JsonObject u = me(c);
        String email = c.b(key).trim();
        checkEmail(email);
        u.addProperty("pending_email", email);
        sendCode(u, email);
        return saved(u);
    }

    /** The mailed code verifies the account and completes a pending change of email. */
    JsonElement verifyCode(Call c) {
        JsonObject u = me(c);
        String id = str(u, "id");
        String code = c.b("code").replace(" ", "");
        failIf(code.isEmpty() || !code.equals(codes.get(id)), 400, "Wrong verification code");
        codes.remove(id);
        String pending = str(u, "pending_email");
        if (!pending.isEmpty()) {
            if (!str(u, "email").isEmpty()) {
                u.getAsJsonArray("old_emails").add(str(u, "email"));
            }
            u.addProperty("email", pending);
            u.addProperty("pending_email", "");
        }
        u.addProperty("verified", true);
        return saved(u);
    }

    JsonElement changeUsername(Call c) {
        JsonObject u = me(c);
        String name = c.b("new_username").trim();
        failIf(name.isEmpty(), 400, "The username is empty");
        JsonObject other = find(name);
        failIf(other != null && other != u, 409, "That username is taken");
        if (!str(u, "username").isEmpty()) {
            u.getAsJsonArray("old_usernames").add(str(u, "username"));
        }
        u.addProperty("username", name);
        return saved(u);
    }

    /** Social users have no password yet; they may set one without the old. */
    JsonElement changePassword(Call c) {
        String id = str(me(c), "id");
        failIf(passwords.containsKey(id) && !hash(id, c.b("old_password")).equals(passwords.get(id)),
                400, "Wrong password");
        failIf(c.b("new_password").isEmpty(), 400, "The new password is empty");
        passwords.put(id, hash(id, c.b("new_password")));
        return new JsonObject();
    }

    /** The password screen's change: the account is the name signed in with; the old password proves the user. */
    JsonElement passwd(Call c, String name) {
        JsonObject u = find(name);
        failIf(u == null, 404, "User not found");
        checkPassword(str(u, "id"), c.b("old_password"));
        failIf(c.b("new_password").isEmpty(), 400, "The new password is empty");
        passwords.put(str(u, "id"), hash(str(u, "id"), c.b("new_password")));
        return new JsonObject();
    }

    /** {"group": "notifications", "pref": {"email": bool, "mobile": bool}} */
    JsonElement changePreferences(Call c) {
        JsonObject u = me(c);
        JsonElement pref = c.body.get("pref");
        failIf(c.b("group").isEmpty() || pref == null || !pref.isJsonObject(), 400, "Group and pref are required");
        u.getAsJsonObject("preferences").add(c.b("group"), pref);
        return saved(u);
    }

    /** Mails a new password to the account found by email or username, or texts it ("send_as": "text"). */
    JsonElement forgotPassword(Call c) {
        JsonObject u = find(c.b("email").trim());
        failIf(u == null || str(u, "email").isEmpty(), 404, "No account uses that email");
        String to = c.b("send_as").equals("text") ? phoneOf(str(u, "id")) : str(u, "email");
        failIf(to.isEmpty(), 400, "The account has no verified phone number");
        String password = Long.toString(Math.abs(random.nextLong()), 36);
        passwords.put(str(u, "id"), hash(str(u, "id"), password));
        server.mail(to, "Your new Traderflip password is " + password);
        return new JsonObject();
    }

    /** Two-factor sign-in by "phone" (a verified number needed), "totp" or "" (off); the password proves the user. */
    JsonElement challengeMethod(Call c, String id) {
        checkPassword(id, c.b("password"));
        String method = c.b("challenge_method");
        failIf(!method.matches("phone|totp|"), 400, "The challenge method is phone, totp or empty");
        failIf(method.equals("phone") && phoneOf(id).isEmpty(), 400, "Verify a phone number first");
        if (method.equals("totp") && !totpKeys.containsKey(id)) {
            resetChallengeSecret(c, id);
        }
        if (method.isEmpty()) {
            twoFactor.remove(id);
        } else {
            twoFactor.put(id, method);
        }
        return obj("challenge_method", method);
    }

    /** A new authenticator key, as the otpauth URI an authenticator app reads. */
    JsonElement resetChallengeSecret(Call c, String id) {
        checkPassword(id, c.b("password"));
        byte[] key = new byte[20];
        random.nextBytes(key);
        totpKeys.put(id, key);
        BigInteger bits = new BigInteger(1, key);
        StringBuilder base32 = new StringBuilder();
        for (int shift = 155; shift >= 0; shift -= 5) {
            base32.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt(bits.shiftRight(shift).intValue() & 31));
        }
        return obj("totp_uri", "otpauth://totp/Traderflip:" + str(users.get(id), "username") + "?secret=" + base32
                + "&issuer=Traderflip");
    }

    /** Texts the username to a verified phone number. */
    JsonElement findUsername(Call c, String number) {
        String id = phones.get(phone(number));
        failIf(id == null, 404, "No account uses that phone number");
        server.mail(phone(number), "Your Traderflip username is " + str(users.get(id), "username"));
        return new JsonObject();
    }

    /** {"number"} texts a code; {"number", "call_me": "true"} gives it by a call (also logged). */
    JsonElement verifyPhone(Call c) {
        String id = str(me(c), "id");
        String number = phone(c.b("number"));
        failIf(phones.containsKey(number), 409, "That number is already verified");
        String[] pending = phoneCodes.get(id);
        String code = pending != null && pending[0].equals(number) ? pending[1] : newCode();
        phoneCodes.put(id, new String[] {number, code});
        String how = c.b("call_me").equals("true") ? "(call) " : "";
        server.mail(number, how + "Your Traderflip verification code is " + code);
        return obj("number", number);
    }

    JsonElement confirmPhone(Call c, String number) {
        JsonObject u = me(c);
        String[] pending = phoneCodes.get(str(u, "id"));
        failIf(pending == null || !pending[0].equals(phone(number))
                || !pending[1].equals(c.b("code").replace(" ", "")), 400, "Wrong verification code");
        phoneCodes.remove(str(u, "id"));
        phones.put(pending[0], str(u, "id"));
        u.addProperty("verified", true);
        return saved(u);
    }

    /** A push token belongs to one user at a time, the last one who registered it. */
    JsonElement subscribe(Call c) {
        String id = str(me(c), "id");
        failIf(c.b("key").isEmpty(), 400, "The token (key) is empty");
        pushTokens.put(c.b("key"), new String[] {id, c.header("X-Traderflip-Install-Id")});
        return new JsonObject();
    }

    String pushUser(String token) {
        String[] owner = pushTokens.get(token);
        return owner == null ? null : owner[0];
    }

    private JsonObject newUser(String username, String email, String provider) {
        String id = "u" + (++seq);
        String now = now();
        JsonObject u = obj("id", id, "username", username, "email", email, "pending_email", "",
                "old_emails", new JsonArray(), "old_usernames", new JsonArray(), "display_name", "",
                "about", "", "avatar", "", "background", "", "steam_id", "", "steam_name", "",
                "steam_trade_url", "", "account_ids", new JsonObject(),
                "preferences", obj("notifications", obj("email", true, "mobile", true)),
                "provider", provider, "role", "user", "verified", false, "banned", false,
                "online", now, "created", now, "updated", now);
        users.put(id, u);
        return u;
    }

    /** The user with this username or email, case ignored, or null. */
    private JsonObject find(String name) {
        for (JsonObject u : users.values()) {
            if (!name.isEmpty() && (name.equalsIgnoreCase(str(u, "username"))
                    || name.equalsIgnoreCase(str(u, "email")))) {
                return u;
            }
        }
        return null;
    }

    private void checkPassword(String id, String password) {
        failIf(!passwords.containsKey(id) || !hash(id, password).equals(passwords.get(id)), 401, "Wrong password");
    }

    /** The user's verified phone number, or "". */
    private String phoneOf(String id) {
        for (Map.Entry<String, String> e : phones.entrySet()) {
            if (e.getValue().equals(id)) {
                return e.getKey();
            }
        }
        return "";
    }

    /** RFC 6238: HMAC-SHA1 of the 30-second step, 6 digits; the steps next to it count too. */
    private static boolean totp(byte[] key, String code) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            long step = System.currentTimeMillis() / 30000;
            for (long t = step - 1; t <= step + 1; t++) {
                byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(t).array());
                int o = h[h.length - 1] & 15;
                int n = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
                if (String.format("%06d", n % 1000000).equals(code)) {
                    return true;
                }
            }
            return false;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void checkEmail(String email) {
        failIf(!EMAIL.matcher(email).matches(), 400, "That is not an email address");
        failIf(find(email) != null, 409, "That email is already registered");
    }

    private JsonObject saved(JsonObject u) {
        u.addProperty("updated", now());
        return view(str(u, "id"), true);
    }

    private void startSession(Call c, String id) {
        String token = new BigInteger(128, random).toString(16);
        sessions.put(token, id);
        c.cookie = "_sid=" + token + "; Path=/; HttpOnly";
    }

    private void sendCode(JsonObject u, String address) {
        String code = newCode();
        codes.put(str(u, "id"), code);
        server.mail(address, "Your Traderflip verification code is " + code);
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    /** A phone number as +digits; 400 when it can't be one. */
    private static String phone(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        failIf(digits.length() < 7 || digits.length() > 15, 400, "That is not a phone number");
        return "+" + digits;
    }

    private static boolean wants(JsonObject u, String channel) {
        JsonElement n = u.getAsJsonObject("preferences").get("notifications");
        JsonElement v = n != null && n.isJsonObject() ? n.getAsJsonObject().get(channel) : null;
        return v == null || !v.isJsonPrimitive() || v.getAsBoolean();
    }

    private static String hash(String id, String password) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha.digest((id + ":" + password).getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, digest).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
