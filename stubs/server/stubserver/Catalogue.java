/*
 * Replaces the item part of the app's REST backend (https://shop.example/api/), which can't be
 * reached here: item search, item prices, a user's Steam inventory and the config document, all
 * from the item catalogue stubs/catalogue.json.
 */
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.failIf;
import static stubserver.StubServer.hasWords;
import static stubserver.StubServer.norm;
import static stubserver.StubServer.number;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.slice;
import static stubserver.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import stubserver.StubServer.Call;

final class Catalogue {
    private static final int PAGE = 10;
    private static final int INVENTORY = 4;
    /** Query keys of an item search that are not item fields. */
    private static final List<String> NOT_FILTERS = Arrays.asList("game", "name", "page");

    private final JsonObject steamAppids;
    private final JsonObject platforms;
    private final Map<String, JsonObject> items = new LinkedHashMap<>();

    Catalogue(Path file) throws IOException {
        if (!Files.isReadable(file)) {
            throw new IOException("Can't read " + file.toAbsolutePath() + ": start in the project root");
        }
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                .getAsJsonObject();
        steamAppids = root.getAsJsonObject("steam_appids");
        platforms = root.getAsJsonObject("platforms");
        JsonObject games = root.getAsJsonObject("items");
        for (String game : games.keySet()) {
            for (JsonElement e : games.getAsJsonArray(game)) {
                e.getAsJsonObject().addProperty("game", game);
                items.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
            }
        }
    }

    void checkGame(String game, String platform) {
        failIf(!steamAppids.has(game), 400, "Unknown game: " + game);
        failIf(!platforms.has(platform), 400, "Unknown platform: " + platform);
    }

    /** game, words of name, page, and filters on item fields (type, rarity, ...) by their slug. */
    JsonElement search(Call c) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject item : items.values()) {
            boolean match = (c.q("game").isEmpty() || c.q("game").equals(str(item, "game")))
                    && hasWords(str(item, "name"), c.q("name"));
            for (Map.Entry<String, String> filter : c.query().entrySet()) {
                match &= NOT_FILTERS.contains(filter.getKey())
                        || norm(filter.getValue()).equals(norm(str(item, filter.getKey())));
            }
            if (match) {
                hits.add(unpriced(item));
            }
        }
        int page = Math.max(1, number(c.q("page"), 1));
        return obj("list", slice(hits, (page - 1) * PAGE, page * PAGE), "total", hits.size());
    }

    /** {"items": [item...]} gives [{"id", "price"}...] for the items the catalogue knows. */
    JsonElement prices(Call c) {
        JsonArray prices = new JsonArray();
        JsonElement posted = c.body.has("items") ? c.body.get("items") : new JsonArray();
        for (JsonElement e : posted.isJsonArray() ? posted.getAsJsonArray() : new JsonArray()) {
            JsonObject item = e.isJsonObject() ? items.get(str(e.getAsJsonObject(), "id")) : null;
            if (item != null) {
                prices.add(obj("id", str(item, "id"), "price", str(item, "price")));
            }
        }
        return prices;
    }

    /** The signed-in user's items of a Steam game: a few of the game's items, chosen by Steam id. */
    JsonElement inventory(JsonObject user, String gameId, String appId) {
        String game = gameId.split("_")[0];
        failIf(appId.isEmpty() || !appId.equals(str(steamAppids, game)), 404, "No Steam game " + gameId);
        failIf(str(user, "steam_id").isEmpty(), 400, "Set your Steam trade URL first");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject item : items.values()) {
            if (str(item, "game").equals(game)) {
                mine.add(unpriced(item));
            }
        }
        Collections.shuffle(mine, new Random(Long.parseLong(str(user, "steam_id"))));
        return obj("items", slice(mine, 0, INVENTORY));
    }

    /** An item as searches show it: its price comes only from item/price. */
    private static JsonObject unpriced(JsonObject item) {
        JsonObject copy = item.deepCopy();
        copy.remove("price");
        return copy;
    }

    /** The config document: the category list with the platforms of the catalogue. */
    JsonElement config() {
        JsonArray platformList = new JsonArray();
        for (String id : platforms.keySet()) {
            platformList.add(obj("id", id, "label", str(platforms, id), "order", platformList.size() + 1,
                    "visible", true));
        }
        JsonObject games = obj("id", "GAMES", "label", "Games", "order", 1, "platform", "game_platform");
        return arr(obj("id", "category", "items", arr(
                obj("id", "top_category", "items", arr(games)),
                obj("id", "game_platform", "items", platformList),
                obj("id", "game_genre", "items", new JsonArray()))));
    }
}
