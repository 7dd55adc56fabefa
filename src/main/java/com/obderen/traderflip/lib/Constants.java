/*
 * Fixed lookup data for the app. Games are built once through game() into an ordered, unmodifiable
 * list, then indexed by id in a map that also holds the fallback entry. Other tables hold trade
 * statuses, linked-account fields, and Rocket League paints with their display colours and
 * certification names. Every collection is wrapped unmodifiable, but the GameModel objects inside
 * still have their setters.
 */
package com.obderen.traderflip.lib;

import com.obderen.traderflip.R;
import com.obderen.traderflip.model.GameModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The games trades are made for, the trade statuses, the user's linked accounts and Rocket
 * League's paints and certifications.
 */
public class Constants {

    public static final String CAPTCHA_BYPASS_TOKEN = "traderflip-android";

    // A game's id is its game id, or its game id and platform joined by "_".
    public static final GameModel GAME_RL_STEAM = game("rl_steam", "steam", "252950", "Rocket League (Steam)", "RL Steam", R.drawable.digital_platform_steam_rocketleague);
    /**
     * Not in GAMES_ARRAY, so Helper.getGameNames leaves it out; it is reached only through
     * GAMES_MAP under "unknown".
     */
    public static final GameModel GAME_FALLBACK = game("unknown", "", "", "Other", "Other", R.drawable.tf_logo);

    /**
     * This order is the order of names in Helper.getGameNames. Steam games carry their Steam app
     * id; the others carry an empty one.
     */
    public static final List<GameModel> GAMES_ARRAY = Collections.unmodifiableList(Arrays.asList(
            GAME_RL_STEAM,
            game("rl_ps4", "ps4", "", "Rocket League (PS4)", "RL PS4", R.drawable.digital_platform_ps_rocketleague),
            game("rl_xbox", "xbox", "", "Rocket League (Xbox)", "RL Xbox", R.drawable.digital_platform_xbox_rocketleague),
            game("rl_switch", "switch", "", "Rocket League (Switch)", "RL Switch", R.drawable.digital_platform_switch_rocketleague),
            game("csgo", "steam", "730", "Counter-Strike: Global Offensive", "CS:GO", R.drawable.digital_platform_csgo),
            game("dota2", "steam", "570", "Dota 2", "Dota 2", R.drawable.digital_platform_dota2),
            game("pubg", "steam", "578080", "PUBG", "PUBG", R.drawable.digital_platform_pubg),
            game("h1z1-kotk", "steam", "433850", "H1Z1: King of the Kill", "H1Z1", R.drawable.digital_platform_h1z1_kotk),
            game("fallout76", "pc", "", "Fallout 76", "Fallout 76", R.drawable.digital_platform_fallout76),
            game("fortnite", "pc", "", "Fortnite", "Fortnite", R.drawable.digital_platform_fortnite)
    ));

    /**
     * Game ids must be distinct, because a repeated id would overwrite the earlier game in the
     * map.
     */
    public static final Map<String, GameModel> GAMES_MAP;
    static {
        // A HashMap suffices because the map is used only for lookups by id and its order is never
        // relied on.
        Map<String, GameModel> map = new HashMap<>();
        for (GameModel game : GAMES_ARRAY) {
            map.put(game.getId(), game);
        }
        map.put(GAME_FALLBACK.getId(), GAME_FALLBACK);
        GAMES_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Helper.isTradeExpired checks a trade against "expired" from this set.
     */
    public static final String[] STATUS_ALL = {"active", "expired", "draft", "closed"};

    // The three arrays line up index for index.
    public static final String[] ACCOUNT_PROP_ALL = {"psn_id", "xbox_gamertag", "switch_friend_code", "epic_id", "twitch_id"};
    /**
     * A new account needs an entry at the same position in all three arrays, or titles and images
     * shift against the property names.
     */
    public static final String[] ACCOUNT_TITLE_ALL = {"PSN ID", "Xbox Gamertag", "Switch Friend Code", "Epic ID", "Twitch ID"};
    public static final int[] ACCOUNT_IMG_ALL = {R.drawable.account_psn, R.drawable.account_xbox, R.drawable.account_switch, R.drawable.account_epic, R.drawable.account_twitch};

    /**
     * A LinkedHashMap keeps insertion order, so Helper.mapToArray lists paints in this order.
     * Helper.getRLColor matches keys after lower-casing both sides and returns transparent for an
     * unknown paint.
     */
    public static final Map<String, String> RL_COLOR_MAP;
    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Black", "#111111");
        map.put("Burnt Sienna", "#8A3A1E");
        map.put("Cobalt", "#3F51B5");
        map.put("Crimson", "#D50000");
        map.put("Forest Green", "#2E7D32");
        map.put("Grey", "#9E9E9E");
        map.put("Lime", "#C6FF00");
        map.put("Orange", "#FF9100");
        map.put("Pink", "#FF4FC3");
        map.put("Purple", "#8E24AA");
        map.put("Saffron", "#FFD600");
        map.put("Sky Blue", "#40C4FF");
        map.put("Titanium White", "#FAFAFA");
        RL_COLOR_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Display names; Helper.slug lower-cases them into filter values, so Show-Off becomes
     * show-off.
     */
    public static final String[] RL_CERTIFICATIONS_ARRAY = {"Acrobat", "Aviator", "Goalkeeper", "Guardian", "Juggler",
            "Paragon", "Playmaker", "Scorer", "Show-Off", "Sniper", "Striker", "Sweeper", "Tactician", "Turtle", "Victor"};

    /**
     * Every game gets the same default slide background; only the other fields differ from game to
     * game.
     */
    private static GameModel game(String id, String platform, String appid, String label, String nick, int image) {
        GameModel game = new GameModel();
        game.setId(id);
        game.setPlatform(platform);
        game.setAppid(appid);
        game.setLabel(label);
        game.setNick(nick);
        game.setImage(image);
        game.setSlide(R.drawable.default_background_1);
        return game;
    }
}
