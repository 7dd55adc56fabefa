package com.obderen.traderflip.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.Toast;

import com.obderen.traderflip.R;
import com.obderen.traderflip.model.GameModel;
import com.obderen.traderflip.model.ItemModel;
import com.obderen.traderflip.model.TradeModel;
import com.obderen.traderflip.model.UserModel;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers: the API's URLs and session, dates, text, validation, dialogs and the games'
 * items and prices.
 */
public class Helper {
    /**
     * The server's timestamps: ISO-8601 in UTC, to the second.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String STEAM_CONNECT_URL = "https://steamcommunity.com/my/tradeoffers/privacy";
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_.-]{3,20}");
    private static final Pattern CSGO_WEAR = Pattern.compile("\\(([^()]+)\\)\\s*$");
    public static final int PASSWORD_MIN = 9;
    public static final int PASSWORD_MAX = 60;
    private static final int COUNT_MAX = 99;
    private static final int THUMBNAIL_DP = 64;

    // Session / network

    public static String apiUrl(Context context, String endpoint) {
        return TFGlobal.getInstance(context).getConfig().getApiHostUrl() + endpoint;
    }

    public static boolean isLogged() {
        TFUser user = TFUser.getInstance();
        return user != null && !user.isGuest() && user.getAccessToken() != null;
    }

    public static boolean isVerified() {
        TFUser user = TFUser.getInstance();
        return user != null && user.getUserProfile() != null && user.getUserProfile().getVerified();
    }

    public static String getUserAgent() {
        return "TraderFlip/Android " + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    /**
     * The token the app sends where the web site asks for a captcha.
     */
    public static String getBypassToken() {
        return Constants.CAPTCHA_BYPASS_TOKEN;
    }

    /**
     * The value of a cookie the server set, from the response headers the request put into the
     * answer; "" when it set none.
     */
    public static String getCookie(String name, JSONObject headers) {
        Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase("Set-Cookie")) {
                for (String part : headers.optString(key).split(";")) {
                    part = part.trim();
                    if (part.startsWith(name + "=")) {
                        return part.substring(name.length() + 1);
                    }
                }
            }
        }
        return "";
    }

    /**
     * "?key=value&..." with the values URL-encoded, or "" when there are none.
     */
    public static String paramsToQuery(JSONObject params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                query.append(query.length() == 0 ? "?" : "&").append(key).append("=");
                try {
                    query.append(URLEncoder.encode(params.optString(key), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return query.toString();
    }

    /**
     * The web address of a page of the site, e.g. getRoute("trade/%1$s", id) for a trade.
     */
    public static String getRoute(String pattern, String arg) {
        return TFConfig.getInstance().getGFAppUrl() + "/" + String.format(pattern, arg);
    }

    public static String now() {
        return formatDate(new Date());
    }

    public static long ms() {
        return System.currentTimeMillis();
    }

    public static boolean isThrottled(Date last, int cooldown) {
        return ms() - last.getTime() < cooldown;
    }

    // Dialogs and toasts

    public static void toast(final Context context, final int resId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static void showConfirmDialog(Context context, final DialogCallback callback) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.confirm_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.positive();
                        callback.always();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.negative();
                        callback.always();
                    }
                })
                .show();
    }

    public static void showSuccessDialog(Context context, String message, final DialogCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.success)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.positive();
                        callback.always();
                    }
                })
                .show();
    }

    public static void showInfoDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void showImageDialog(Context context, String imageUrl) {
        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        Picasso.with(context).load(imageUrl).placeholder(R.drawable.item_photo_bg_320).into(image);
        new AlertDialog.Builder(context)
                .setView(image)
                .setPositiveButton(R.string.done, null)
                .show();
    }

    /**
     * Opens Steam's page that shows the user's trade URL, which connects the account here.
     */
    public static void showSteamConnect(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STEAM_CONNECT_URL)));
    }

    // Text

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean notEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * A real value: not empty and not the "none" that custom items carry.
     */
    public static boolean exists(String s) {
        return notEmpty(s) && !s.equals("none");
    }

    public static String cut(String s, int max) {
        return s != null && s.length() > max ? s.substring(0, max) : s;
    }

    public static String firstCap(String s) {
        return isEmpty(s) ? s : s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
    }

    /**
     * The stored value of a label such as "Titanium White": its words in lower case.
     */
    public static String uneveryCap(String s) {
        return s.toLowerCase(Locale.US);
    }

    /**
     * The filter value of a spinner's label; for paints and certifications the same as the value
     * stored on items.
     */
    public static String slug(String label) {
        return uneveryCap(label.trim());
    }

    public static String[] mapToArray(Map<String, String> map, boolean keys) {
        return (keys ? map.keySet() : map.values()).toArray(new String[0]);
    }

    /**
     * The games' names in the order of Constants.GAMES_ARRAY.
     */
    public static String[] getGameNames() {
        String[] names = new String[Constants.GAMES_ARRAY.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = Constants.GAMES_ARRAY.get(i).getLabel();
        }
        return names;
    }

    // Dates

    private static SimpleDateFormat dateFormat() {
        // SimpleDateFormat keeps state, so each call gets its own.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * null for a missing or unreadable timestamp.
     */
    public static Date parseDateTime(String iso) {
        if (isEmpty(iso)) {
            return null;
        }
        try {
            return dateFormat().parse(iso);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        return dateFormat().format(date);
    }

    public static String formatDateToString(Date date) {
        return date == null ? "" : formatDate(date);
    }

    /**
     * How long ago, e.g. "5 minutes ago"; "" for a missing or unreadable timestamp.
     */
    public static String timePassed(String iso) {
        Date date = parseDateTime(iso);
        if (date == null) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), ms(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String getOnlineTime(UserModel user) {
        return timePassed(user.getOnline());
    }

    // Validation: "" when valid, else the message to show

    public static String validateEmail(Context context, String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches() ? "" : context.getString(R.string.invalid_email);
    }

    public static String validateUsername(Context context, String name) {
        return USERNAME.matcher(name).matches() ? "" : context.getString(R.string.invalid_username);
    }

    public static String validatePassword(Context context, String password) {
        return password.length() >= PASSWORD_MIN && password.length() <= PASSWORD_MAX
                ? "" : context.getString(R.string.invalid_password_length_error);
    }

    /**
     * An item's count, kept within 1 and 99.
     */
    public static int validateCount(int count) {
        return Math.max(1, Math.min(COUNT_MAX, count));
    }

    // Trades, items and games

    public static GameModel getGame(TradeModel trade) {
        return trade.getGameModel();
    }

    public static boolean isTradeExpired(TradeModel trade) {
        return parseDateTime(trade.getExpired()) != null && trade.isTradeStatus("expired");
    }

    public static boolean isRL(String game) {
        return "rl".equals(game);
    }

    public static int getRLColor(String paint) {
        for (Map.Entry<String, String> entry : Constants.RL_COLOR_MAP.entrySet()) {
            if (uneveryCap(entry.getKey()).equals(uneveryCap(paint))) {
                return Color.parseColor(entry.getValue());
            }
        }
        return Color.TRANSPARENT;
    }

    /**
     * The exterior a CS:GO item's name ends with, e.g. "Field-Tested" for
     * "AK-47 | Redline (Field-Tested)"; "" when there is none.
     */
    public static String getCSGOWear(ItemModel item) {
        Matcher matcher = CSGO_WEAR.matcher(item.getName());
        return matcher.find() ? matcher.group(1) : "";
    }

    public static int getItemThumbnailWidth(Context context) {
        return (int) (THUMBNAIL_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The item's image: its own address, or one on the image host for a relative path; null when
     * it has none, which shows the placeholder.
     */
    public static String itemImageUrl(ItemModel item, String tradeId) {
        String image = item.getImage();
        if (isEmpty(image)) {
            return null;
        }
        return image.startsWith("http") ? image : TFConfig.getInstance().getImgHostUrl() + image;
    }

    /**
     * The item's photo on the image host; the backup is the same photo as JPEG.
     */
    public static String itemPhotoUrl(String id, ItemModel item, boolean backup) {
        return TFConfig.getInstance().getImgHostUrl() + "items/" + item.getGame() + "/" + id + (backup ? ".jpg" : ".png");
    }

    /**
     * The marketplace's search for the item, on the trade's platform.
     */
    public static String gfItemUrl(ItemModel item, TradeModel trade) {
        try {
            return TFConfig.getInstance().getGFAppUrl() + "/search?term=" + URLEncoder.encode(item.getName(), "UTF-8")
                    + "&platform=" + URLEncoder.encode(trade.getPlatform(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One of each priced item; custom items have no price.
     */
    public static List<ItemModel> uniqueItems(List<ItemModel> items) {
        Map<String, ItemModel> unique = new LinkedHashMap<>();
        for (ItemModel item : items) {
            if (!item.getIsCustom() && notEmpty(item.getId())) {
                unique.put(item.getId(), item);
            }
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Every item on the trades, both sides.
     */
    private static List<ItemModel> tradeItems(List<TradeModel> trades) {
        List<ItemModel> items = new ArrayList<>();
        for (TradeModel trade : trades) {
            items.addAll(trade.getHaveItems());
            items.addAll(trade.getWantItems());
        }
        return items;
    }

    public static List<ItemModel> uniqueTradeItems(List<TradeModel> trades) {
        return uniqueItems(tradeItems(trades));
    }

    /**
     * Puts the prices of item/price's answer, [{"id", "price"}...], on the trades' items.
     */
    public static void mapPricesToTradeItems(JSONArray prices, List<TradeModel> trades) {
        Map<String, String> byId = new LinkedHashMap<>();
        for (int i = 0; i < prices.length(); i++) {
            JSONObject price = prices.optJSONObject(i);
            if (price != null) {
                byId.put(price.optString("id"), price.optString("price"));
            }
        }
        for (ItemModel item : tradeItems(trades)) {
            if (byId.containsKey(item.getId())) {
                item.setPrice(byId.get(item.getId()));
            }
        }
    }
}
