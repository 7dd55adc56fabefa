/*
 * Holds the app's remote configuration as one shared instance: categories, genres, featured
 * sections, fees, invite and tracking settings, and client version data. Construction reads shared
 * preferences to choose live or test hosts, then loads config JSON from a file in the cache
 * directory, or from a raw resource bundled with the app when that file cannot be read.
 * updateConfigFromNetwork fetches a fresh config and waits up to ten seconds for it, parses it
 * into the same fields and writes it back to the cache file with a refresh time one hour ahead.
 * parseConfig alone turns the JSON "data" sections into the fields the getters return, and the
 * lookup methods scan those fields linearly.
 */
package com.obderen.traderflip.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.obderen.traderflip.R;
import com.obderen.traderflip.model.CategoryObject;
import com.obderen.traderflip.model.FeaturedObject;
import com.obderen.traderflip.model.FeaturedSection;
import com.obderen.traderflip.model.GameModel;
import com.obderen.traderflip.model.InviteConfig;
import com.obderen.traderflip.model.PlatformObject;
import com.obderen.traderflip.model.SearchFeaturedObject;
import com.obderen.traderflip.model.TransferFeeProvider;
import com.obderen.traderflip.model.WiringFee;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through the static getInstance methods; the constructor is private, so a config is
 * always loaded, from cache or resource, before any getter can run.
 */
public class TFConfig {

    /* SINGLETON */
    private static TFConfig mInstance = null;

    private long refreshDate = 0;
    /* Context */
    private static Context mContext = null;
    private static final String TAG = "TFConfig";

    /**
     * The fields below are filled only by parseConfig and stay null when the parsed config has no
     * matching section.
     */
    private List<GameModel> mGameList;
    private List<CategoryObject> mCategoryList;
    private List<PlatformObject> mGamePlatformList;
    private List<WiringFee> mWiringFees;
    private List<TransferFeeProvider> mTransferFeeProvider;
    private InviteConfig mInviteConfig;

    /* SHOP VARIABLES */
    private List<PlatformObject> mGenreList;
    /**
     * Built from the "featured" section; each entry keeps the JSON order of the items array.
     */
    private List<FeaturedSection> mFeaturedList;

    /* PRODUCTION HOST URLs */
    private String mApiHostUrl       = "https://shop.example/api/";
    private String mImgHostUrl       = "https://shop.example/";
    private String mGFAppUrl         = "https://shop.example";

    private String mStoreUrl;
    private boolean mDigitalEnabled;

    private int mVersion;

    /**
     * Maps each key of the tracking section's items object to its string value.
     */
    private Map<String, String> mCarrierUrl;
    /**
     * Empty string when the APP_UUID preference has never been written.
     */
    private String mUUID;

    /**
     * Taken from the default locale once, at construction; isInternational and the network request
     * URL depend on it.
     */
    private String mCountryCode;
    private String mCurrencyCode;
    private Locale mCurrencyLocale;

    /**
     * File name inside the directory built by getConfigFile.
     */
    private static final String CONFIG_FILE = "tf_config.json";

    /* Static instance function to be called by other classes */
    public synchronized static TFConfig getInstance(Context ctx) {
        // After the first call the context argument is ignored, because the existing instance is
        // returned unchanged.
        return getInstance(ctx, false);
    }

    /**
     * Returns null until one of the context-taking overloads has created the instance.
     */
    public synchronized static TFConfig getInstance() {
        return mInstance;
    }

    /* Static instance function to be called by other classes */
    public synchronized static TFConfig getInstance(Context ctx,boolean reset) {
        // A reset builds a new instance, which re-reads the preferences and reloads the config
        // from cache or resource.
        if (mInstance == null || reset) {
            /* If there's no instance yet, create one with the given context */
            mInstance = new TFConfig(ctx);
        }
        return mInstance;
    }

    /**
     * The context is stored before initialize, which needs it for preferences, the cache directory
     * and resources.
     */
    private TFConfig(Context ctx) {
        mContext = ctx;
        initialize();
    }

    /**
     * Linear scan returning the first category whose id equals the argument, or null when none
     * does.
     */
    public CategoryObject getCategory(String id) {
        for (CategoryObject category : mCategoryList) {
            if (category.getId().equals(id)) {
                return category;
            }
        }
        return null;
    }

    public List<CategoryObject> getCategoryList() {
        return mCategoryList;
    }

    /**
     * Filters a new list; the shared category list is not changed.
     */
    public List<CategoryObject> getCategoryListByType(String type) {
        List<CategoryObject> categoryList = new ArrayList<>();

        for (CategoryObject category : mCategoryList) {
            // A null type throws here, since a switch on a null String throws
            // NullPointerException.
            switch (type) {
                case "digital":
                    if (category.isDigitalEnabled()) categoryList.add(category);
                    break;
                // Any type other than "digital" falls through to this branch; for example "foo"
                // keeps every category except DIGITAL_INGAME, while "digital" keeps only
                // categories flagged digital-enabled.
                case "physical":
                default:
                    if (!category.getId().equals("DIGITAL_INGAME")) categoryList.add(category);
                    break;
            }
        }

        return categoryList;
    }

    /**
     * First section whose id equals the argument, or null.
     */
    public FeaturedSection getFeaturedSection(String id) {
        for (FeaturedSection featuredSection : mFeaturedList) {
            if (featuredSection.getId().equals(id)) {
                return featuredSection;
            }
        }
        return null;
    }

    public List<FeaturedSection> getFeaturedSections() {
        return mFeaturedList;
    }

    /**
     * The argument must be non-null because equals is called on it; genre ids from populateGenres
     * are never null, since optString defaults to an empty string.
     */
    public PlatformObject getGenreById(String id) {
        for (int i = 0; i < mGenreList.size(); i++) {
            if (id.equals(mGenreList.get(i).getId())) {
                return mGenreList.get(i);
            }
        }
        return null;
    }

    public List<PlatformObject> getGenreList() { return mGenreList; }

    public String getApiHostUrl() {
        return mApiHostUrl;
    }

    public String getImgHostUrl() {
        return mImgHostUrl;
    }

    public List<WiringFee> getWiringFees() {
        return mWiringFees;
    }

    public List<TransferFeeProvider> getTransferFeeProvider() {
        return mTransferFeeProvider;
    }

    public InviteConfig getInviteConfig() {
        return mInviteConfig;
    }

    /**
     * Same value as getApiHostUrl; request paths are appended to it directly, so the host is
     * expected to end with a slash.
     */
    public String getBaseUrl() {
        return mApiHostUrl;
    }

    public String getGFAuthUrl() {
        return mApiHostUrl + "gfauth";
    }

    public Map<String,String> getCarrierURL() {
        return mCarrierUrl;
    }

    public String getUUID() {
        return mUUID;
    }

    public int getVersion() {
        return mVersion;
    }

    public String getStoreUrl() {
        return mStoreUrl;
    }

    public String getGFAppUrl() {
        return mGFAppUrl;
    }

    public boolean getDigitalEnabled() {
        return mDigitalEnabled;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /**
     * True for any country other than "US", including an empty country code from a locale that has
     * none.
     */
    public boolean isInternational() {
        return !mCountryCode.equals("US");
    }

    public Locale getCurrencyLocale() {
        return mCurrencyLocale;
    }

    /**
     * Host choice and locale fields are set first; the config load does not depend on them, but
     * the network update later builds its URL from them.
     */
    private void initialize() {

        SharedPreferences settings = mContext.getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);

        Log.d(TAG, "Determine host url");
        // The default of true means a device with no stored preference uses the production hosts.
        boolean liveEnv = settings.getBoolean("ENV_LIVE", true);
        if (!liveEnv) {
            // Only the API host can be overridden by a preference; the image and app hosts are
            // fixed test values.
            mApiHostUrl       = settings.getString("API_HOST_URL", "http://192.168.168.252:8080/api/");
            mImgHostUrl       = "https://test.shop.example/";
            mGFAppUrl         = "https://test.shop.example";
        }

        Log.d(TAG, "Determine Stripe key");

        mUUID = settings.getString("APP_UUID", "");

        // The country follows the device locale, while currency code and currency locale are US
        // values regardless of that country.
        mCountryCode = Locale.getDefault().getCountry();
        mCurrencyCode = "USD";
        mCurrencyLocale = new Locale("en", "US");

        Log.d(TAG, "Getting config");

        // The cached file wins whenever it exists and parses; the bundled resource is read only
        // otherwise.
        if (!loadConfigFromFile()) {
            /* Load default config file */
            loadPrepackagedConfigFile();
        }

    }

    /**
     * Returns the parse result; the stream is closed by loadConfigFromStream.
     */
    private boolean loadPrepackagedConfigFile() {
        Log.d(TAG, "Read default prepackaged config file");
        /* Load default config file */
        InputStream is = mContext.getResources().openRawResource(R.raw.category_config);
        return loadConfigFromStream(is);
    }

    /**
     * Returns false when the file does not exist, cannot be opened, or fails to parse, leaving the
     * caller to choose a fallback.
     */
    public boolean loadConfigFromFile() {
        Log.d(TAG, "Read saved config file " + CONFIG_FILE);
        boolean success = false;
        /* Read config file */
        File configFile = getConfigFile();
        try {
            if (configFile.exists()) {
                // Ownership of this stream passes to loadConfigFromStream, which closes it.
                FileInputStream is = new FileInputStream(configFile);
                success = loadConfigFromStream(is);
            }
        }
        catch (IOException e) {
            Log.e(TAG, "Cannot read default config file: " + configFile.toString(), e);
        }
        return success;
    }

    /**
     * Sizes the buffer with available() and fills it with one read call, then decodes the bytes as
     * UTF-8 JSON; returns true only when parseConfig finishes, and always closes the stream.
     */
    private boolean loadConfigFromStream(InputStream is) {
        Log.d(TAG, "Loading config from local storage");
        boolean success = false;
        try {
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            String json = "";

            json = new String(buffer, "UTF-8");
            // Try to parse the config file
            Log.d(TAG, "Parse config json");
            Log.d(TAG, json);
            JSONObject config = new JSONObject(json);
            // A JSONException from parseConfig lands in the catch below, so success stays false.
            parseConfig(config);
            success = true;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Cannot read config file", e);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        return success;
    }

    /**
     * Writes the JSON text as UTF-8 and, only if the write and close both succeed, records the
     * next refresh time; any IOException skips the preference update and returns false.
     */
    private boolean saveConfigToFile(JSONObject config) {
        boolean success = false;

        try {
            Log.d(TAG, "Save config file " + CONFIG_FILE);

            File configFile = getConfigFile();
            OutputStream output = new BufferedOutputStream(new FileOutputStream(configFile));

            byte[] b = config.toString().getBytes("UTF-8");

            try {
                output.write(b, 0, b.length);
            } finally {
                // Closing in finally releases the file even when the write fails.
                output.close();
            }

            SharedPreferences settings = mContext.getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Stored in seconds, not milliseconds; for example, at 1,700,000,000 seconds the
            // stored value is 1,700,003,600.
            editor.putLong("CONFIG_REFRESH_TIME", (System.currentTimeMillis() / 1000) + (60 * 60)); // 1 hour
            editor.apply();

            success = true;

        } catch (IOException e) {
            Log.e(TAG, "Cannot save config to file: " +e.getMessage(), e);
        }

        return success;
    }

    /**
     * Nests a directory named after the package code path under the cache directory and returns
     * the config file inside it.
     */
    private File getConfigFile() {

        String path = mContext.getCacheDir().getPath();

        File cacheDir = new File(path + File.separator + mContext.getPackageCodePath());
        if (!cacheDir.exists()) {
            // A failed mkdirs is only logged; opening the file afterwards then throws an
            // IOException that the callers catch.
            if (!cacheDir.mkdirs()) {
                Log.e(TAG, "Cannot create directory: " + cacheDir);
            }
        }

        return new File(cacheDir, CONFIG_FILE);

    }

    /**
     * Blocks the calling thread for up to ten seconds while the request runs on the shared request
     * queue.
     */
    public void updateConfigFromNetwork() {
        Log.d(TAG, "Getting config from network");

        // Country is added only outside the US. For example, with a default locale country of "CA"
        // the request becomes getBaseUrl() + "config?country=CA".
        String requestUrl = getBaseUrl() + "config" + (isInternational() ? "?country=" + mCountryCode : "");

        /* Use futures for parsing */
        TFRequestFuture<JSONObject> futureReq = TFRequestFuture.newFuture();
        // The future is passed as both success and error listener, so either outcome completes the
        // wait below.
        TFJsonObjectRequest req = new TFJsonObjectRequest(mContext, Request.Method.GET, requestUrl, futureReq, futureReq);
        req.setForceMaxAge(60 * 60); // cache for 1 hour
        req.setPriority(Request.Priority.HIGH);
        TFGlobal.getInstance(mContext).getRequestQueue().add(req);
        try {
            // Throws on timeout, interruption or a delivered request error, all handled by the
            // outer catch.
            JSONObject response = futureReq.get(10, TimeUnit.SECONDS);

            Log.d(TAG, response.toString());

            try {
                String status = response.getString("status");
                // Any other status leaves the current config in place and writes nothing.
                if (status.equals("SUCCESS")) {
                    parseConfig(response);

                    // Saving comes after parsing, so only a response that parsed without a
                    // JSONException is written to the cache.
                    saveConfigToFile(response);
                }
            } catch (JSONException e) {
                Log.i(TAG, "Failed to parse config", e);
                // parseConfig has already cleared the lists, so the saved config, or else the
                // prepackaged one, is loaded again.
                if (!loadConfigFromFile()) {
                    loadPrepackagedConfigFile();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Timeout or Interrupted while getting config: " + e.toString(), e);
            Log.d(TAG, "Using preloaded file");
            loadPrepackagedConfigFile();
        }

    }

    /**
     * Fetches the "data" array before clearing any field, so a config without it throws and leaves
     * the previous values intact; after that point a failure leaves fields cleared or only partly
     * filled.
     */
    private void parseConfig(JSONObject config) throws JSONException {
        // Add sub categories to it's parent's category
        Map<String, List<PlatformObject>> subCatMap = new HashMap<>();

        JSONArray sections = config.getJSONArray("data");

        // mTransferFeeProvider is not reset here, so a config without a transfer_fee section keeps
        // the list from the previous parse.
        mCategoryList = null;
        mGenreList = null;
        mFeaturedList = null;
        mWiringFees = null;
        mInviteConfig = null;
        mCarrierUrl = null;
        mGamePlatformList = null;

        // Manually create DIGITAL_INGAME menu
        JSONObject digitalIngameJSON = new JSONObject();
        JSONObject digitalIngamePlatform = new JSONObject();

        try
        {
            digitalIngameJSON.put("id", "DIGITAL_INGAME");
            digitalIngameJSON.put("label", "Steam Games");
            digitalIngameJSON.put("platform", "steam_games");
            digitalIngameJSON.put("digital_only", true);
            digitalIngameJSON.put("digital_enabled", true);
            digitalIngameJSON.put("scan_enabled", false);
            digitalIngameJSON.put("order", 5);

            JSONArray digitalIngamePlatformJSON = new JSONArray();


            JSONObject csgo = new JSONObject("{\"id\":\"094922417596\",\"label\":\"CS:GO\",\"platform\":\"steam\",\"visible\":true,\"order\":1,\"steam_app_id\":730,\"escrow\":true,\"image\":\"\"}");
            digitalIngamePlatformJSON.put(csgo);

            JSONObject dota = new JSONObject("{\"id\":\"111111111111\",\"label\":\"Dota 2\",\"platform\":\"steam\",\"visible\":true,\"order\":2,\"steam_app_id\":570,\"escrow\":true,\"image\":\"\"}");
            digitalIngamePlatformJSON.put(dota);

            JSONObject tf = new JSONObject("{\"id\":\"014633098693\",\"label\":\"TF 2\",\"platform\":\"steam\",\"visible\":true,\"order\":3,\"steam_app_id\":440,\"escrow\":true,\"image\":\"\"}");
            digitalIngamePlatformJSON.put(tf);

            JSONObject rust = new JSONObject("{\"id\":\"000000252490\",\"label\":\"Rust\",\"platform\":\"steam\",\"visible\":true,\"order\":4,\"steam_app_id\":252490,\"escrow\":true,\"image\":\"\"}");
            digitalIngamePlatformJSON.put(rust);

            JSONObject h1z1 = new JSONObject("{\"id\":\"000000433850\",\"label\":\"H1Z1: KotK\",\"platform\":\"steam\",\"visible\":true,\"order\":5,\"steam_app_id\":433850,\"escrow\":true,\"image\":\"\"}");
            digitalIngamePlatformJSON.put(h1z1);

            JSONObject steam = new JSONObject("{\"id\":\"steam\",\"label\":\"Steam\",\"platform\":\"steam\",\"visible\":false,\"order\":99,\"escrow\":false}");
            digitalIngamePlatformJSON.put(steam);

            SharedPreferences settings = mContext.getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
            boolean liveEnv = settings.getBoolean("ENV_LIVE", true);
            if (!liveEnv) {
                JSONObject rocketleague = new JSONObject("{\"id\":\"812872018928\",\"label\":\"Rocket League - PS4\",\"platform\":\"playstation_4\",\"visible\":true,\"order\":6,\"escrow\":false,\"editable\":true,\"image\":\"\"}");
                digitalIngamePlatformJSON.put(rocketleague);

                JSONObject rocketleaguexb1 = new JSONObject("{\"id\":\"812872018935\",\"label\":\"Rocket League - Xbox One\",\"platform\":\"xbox_one\",\"visible\":true,\"order\":7,\"escrow\":false,\"editable\":true,\"image\":\"\"}");
                digitalIngamePlatformJSON.put(rocketleaguexb1);

                JSONObject rocketleaguest = new JSONObject("{\"id\":\"023171037943\",\"label\":\"Rocket League - Steam\",\"platform\":\"steam\",\"visible\":true,\"order\":8,\"escrow\":false,\"editable\":true,\"image\":\"\"}");
                digitalIngamePlatformJSON.put(rocketleaguest);

                JSONObject pubgsteam = new JSONObject("{\"id\":\"000000578080\",\"label\":\"PlayerUnknown's Battlegrounds\",\"platform\":\"steam\",\"visible\":true,\"order\":9,\"steam_app_id\":578080,\"escrow\":true,\"image\":\"\"}");
                digitalIngamePlatformJSON.put(pubgsteam);
            }

            new JSONObject(steamAppIds());

            digitalIngamePlatform.put("id", "steam_games");
            digitalIngamePlatform.put("label", "Steam Games");
            digitalIngamePlatform.put("items", digitalIngamePlatformJSON);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Sections are handled by their id; ids not named in the switch are skipped.
        for (int i = 0, m = sections.length(); i < m; i++) {

            JSONObject section = sections.getJSONObject(i);
            // A section without an id throws JSONException and ends the parse with the fields in
            // whatever state they have reached.
            String key = section.getString("id");
            Log.d(TAG, key);
            switch (key) {
                case "category":
                    // Parse categories
                    JSONArray categories = section.getJSONArray("items");
                    // Top Category
                    for (int j = 0; j < categories.length(); j++) {
                        // optString returns an empty string for a missing id, which matches no
                        // case and is skipped by the empty check in the default branch.
                        String cat = categories.optJSONObject(j).optString("id");
                        switch (cat) {
                            case "top_category":
                                // Categories
                                mCategoryList = parseCategories(categories.optJSONObject(j).optJSONArray("items"));
                                for (CategoryObject category : mCategoryList) {
                                    if (category.getId().equals("DIGITAL_INGAME")) {
                                        break;
                                    }
                                }
                                break;
                            case "game_genre":
                                // Genres
                                mGenreList = populateGenres(categories.optJSONObject(j).optJSONArray("items"));
                                break;
                            default:
                                // Every other named group is parsed as a sub-category list and
                                // stored by id; a repeated id replaces the earlier list in the
                                // map.
                                if (!cat.isEmpty()) {
                                    // Sub Categories
                                    List<PlatformObject> subCategories = parseSubCategories(categories.optJSONObject(j).optJSONArray("items"));
                                    // The game_platform group is also kept on its own for
                                    // getGamePlatformById.
                                    if (cat.equals("game_platform")) {
                                        mGamePlatformList = subCategories;
                                    }
                                    subCatMap.put(cat, subCategories);
                                }
                                break;
                        }
                    }
                    break;
                case "featured":
                    JSONArray featured = section.getJSONArray("items");
                    mFeaturedList = parseFeaturedSections(featured);
                    break;
                case "transfer":
                    JSONArray fees = section.getJSONArray("items");
                    mWiringFees = WiringFee.parseWiringFee(fees);
                    break;
                case "transfer_fee":
                    // This section is read from its "provider" object, unlike the others, which
                    // use "items".
                    mTransferFeeProvider = TransferFeeProvider.parseTransferProviderList(section.getJSONObject("provider"));
                    break;
                case "invite":
                    JSONObject invite = section.getJSONObject("items");
                    mInviteConfig = new InviteConfig(invite);
                    break;
                case "tracking":
                    JSONObject trackingCarrierId = section.getJSONObject("items");
                    mCarrierUrl = parseCarrierUrl(trackingCarrierId);
                    break;
                case "client":
                    JSONObject clientUrl = section.getJSONObject("items");
                    // Sets the version, store URL and digital-selling flag directly on this
                    // instance.
                    parseClientInfo(clientUrl);
                    break;
            }
        }

        /* Assign Sub Categories */
        for (CategoryObject cat : mCategoryList) {

            String subCatId = cat.getSubCategoriesId();

            List<PlatformObject> subCat = null;

            if (null != subCatId) {
                subCat = subCatMap.get(subCatId);
            }

            if (null != subCat) {
                cat.setSubCategories(subCat);
            }
        }

    }

    /**
     * Parses each item, sets "Platform" as every category's sub-category label and sorts ascending
     * by order; for example orders 5, 1, 3 end up as 1, 3, 5.
     */
    private List<CategoryObject> parseCategories(JSONArray categories) {

        ArrayList<CategoryObject> categoryObjectList = new ArrayList<>();
        for (int j = 0; j < categories.length(); j++) {
            JSONObject item = categories.optJSONObject(j);

            CategoryObject categoryObject = CategoryObject.parseCategoryObject(item);
            categoryObject.setSubCategoriesLabel("Platform");
            categoryObjectList.add(categoryObject);

        }

        // Sort by order
        Collections.sort(categoryObjectList, new Comparator<CategoryObject>() {
            @Override
            public int compare(CategoryObject c1, CategoryObject c2) {
                return c1.getOrder() - c2.getOrder();
            }
        });
        return categoryObjectList;
    }

    /**
     * Sorts by order and breaks ties by label; for example two items with order 1 labelled "Xbox"
     * and "PS4" end up as "PS4", then "Xbox".
     */
    private List<PlatformObject> parseSubCategories(JSONArray categories) {
        List<PlatformObject> platformObjectList = new ArrayList<>();
        for (int j = 0; j < categories.length(); j++) {
            JSONObject item = categories.optJSONObject(j);
            PlatformObject platformObject = PlatformObject.parsePlatformObject(item);
            platformObjectList.add(platformObject);
        }
        // Sort by order, then by label
        Collections.sort(platformObjectList, new Comparator<PlatformObject>() {
            @Override
            public int compare(PlatformObject c1, PlatformObject c2) {
                int comp = c1.getOrder() - c2.getOrder();
                // When either label is null the items compare equal, and Collections.sort is
                // stable, so they keep their JSON order.
                if (comp == 0 && c1.getLabel() != null && c2.getLabel() != null) {
                    comp = c1.getLabel().compareTo(c2.getLabel());
                }
                return comp;
            }
        });
        return platformObjectList;
    }

    /**
     * Builds one FeaturedSection per item; a section without an "items" array gets an empty object
     * list instead of failing the whole parse.
     */
    private List<FeaturedSection> parseFeaturedSections(JSONArray sections) {
        List<FeaturedSection> featuredList = new ArrayList<>();
        for (int j = 0, m = sections.length(); j < m; j++) {
            JSONObject item = sections.optJSONObject(j);
            FeaturedSection section = new FeaturedSection();
            section.setId(item.optString("id"));
            section.setLabel(item.optString("label"));
            ArrayList<FeaturedObject> objects = new ArrayList<FeaturedObject>();
            try {
                JSONArray featuredArray = item.getJSONArray("items");
                for (int i = 0, l = featuredArray.length(); i < l; i++) {
                    JSONObject featuredItem = featuredArray.optJSONObject(i);
                    FeaturedObject obj = new FeaturedObject();
                    obj.setLabel(featuredItem.optString("text"));
                    obj.setImageURL(featuredItem.optString("image"));
                    obj.setQuery(featuredItem.optString("query"));
                    // A search filter is attached only when "search" is a JSON object; otherwise
                    // the object has only text, image and query.
                    if (featuredItem.optJSONObject("search") != null) {
                        obj.setSearchFilterObject(new SearchFeaturedObject(featuredItem.optJSONObject("search")));
                    }
                    objects.add(obj);
                }
            } catch (JSONException ignored) {
            }
            section.setFeaturedObjects(objects);
            featuredList.add(section);
        }
        return featuredList;
    }

    /**
     * Missing fields fall back to an empty string, 0 or false, and the list keeps JSON order
     * because it is not sorted.
     */
    private List<PlatformObject> populateGenres(JSONArray categories) {
        List<PlatformObject> platformObjectList = new ArrayList<>();
        for (int j = 0; j < categories.length(); j++) {
            JSONObject item = categories.optJSONObject(j);
            PlatformObject platformObject = new PlatformObject();
            platformObject.setId(item.optString("id"));
            platformObject.setLabel(item.optString("label"));
            platformObject.setOrder(item.optInt("order"));
            platformObject.setVisible(item.optBoolean("visible"));
            platformObjectList.add(platformObject);
        }
        return platformObjectList;
    }

    /**
     * Copies every key to its string value; if getString fails for one key the copy stops there
     * and the entries read so far are returned.
     */
    private Map<String,String> parseCarrierUrl(JSONObject jsonObject){
        Map<String,String> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        try {
        while(keys.hasNext() ){
            String key = keys.next();
            map.put(key,jsonObject.getString(key));
        }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Same result as getCategory: the first matching category or null.
     */
    public CategoryObject getCategoryById(String id){
        CategoryObject categoryObject = null;
        for (int i=0; i < mCategoryList.size(); i++) {
            if(mCategoryList.get(i).getId().equals(id)){
                categoryObject = mCategoryList.get(i);
                break;
            }
        }
        return categoryObject;
    }

    /**
     * Builds a fixed table on every call rather than reading the parsed config, so each caller
     * gets its own map.
     */
    public static Map<String, String> steamAppIds() {
        Map<String, String> steamAppId = new HashMap<>();
        steamAppId.put("000000578080", "578080");
        steamAppId.put("000000433850", "433850");
        steamAppId.put("000000295110", "295110");

        // CSGO App ID 730
        steamAppId.put("094922417596", "730");

        // Dota 570
        steamAppId.put("111111111111", "570");

        return steamAppId;
    }

    /**
     * Returns an empty PlatformObject rather than null when no id matches; mGamePlatformList is
     * set only when the config has a game_platform group.
     */
    public PlatformObject getGamePlatformById(String platformId){
        for (int i=0; i<mGamePlatformList.size(); i++) {
            if(mGamePlatformList.get(i).getId().equals(platformId)){
                return  mGamePlatformList.get(i);
            }
        }

        return new PlatformObject();
    }

    /**
     * Searches only the sub-categories of the DIGITAL_INGAME category and stops after that
     * category; an empty PlatformObject is returned when nothing matches.
     */
    public PlatformObject getInGamePlatformById(String upc) {
        for (int i=0; i<mCategoryList.size(); i++) {
            if (mCategoryList.get(i).getId().equals("DIGITAL_INGAME")) {
                CategoryObject c = mCategoryList.get(i);

                for (int j=0; j<c.getSubCategories().size(); j++) {
                    if (c.getSubCategories().get(j).getId().equals(upc)) {
                        return c.getSubCategories().get(j);
                    }
                }
                break;
            }
        }

        return new PlatformObject();
    }

    /**
     * An unmatched UPC yields whatever app id an empty PlatformObject reports.
     */
    public String getSteamAppId(String upc) {
        PlatformObject item = getInGamePlatformById(upc);
        return item.getSteamAppId();
    }

    /**
     * Reverse of getSteamAppId: finds the DIGITAL_INGAME sub-category whose app id equals the
     * argument and returns its id, or an empty string when none matches.
     */
    public String getSteamUPC(String appId) {
        for (int i=0; i<mCategoryList.size(); i++) {
            if (mCategoryList.get(i).getId().equals("DIGITAL_INGAME")) {
                CategoryObject c = mCategoryList.get(i);
                for (int j=0; j<c.getSubCategories().size(); j++) {
                    if (c.getSubCategories().get(j).getSteamAppId().equals(appId)) {
                        return c.getSubCategories().get(j).getId();
                    }
                }
                break;
            }
        }

        return "";
    }

    /**
     * Each field is assigned as soon as it is read, so a failure on a later key leaves the earlier
     * ones updated; a version such as "42" becomes 42, while a non-numeric one throws
     * NumberFormatException, which is not a JSONException.
     */
    private void parseClientInfo(JSONObject object) throws JSONException {
        JSONObject android = object.getJSONObject("google");
        mVersion = Integer.parseInt(android.getString("version"));
        mStoreUrl = android.getString("url");
        mDigitalEnabled = android.getBoolean("digital_selling");
    }
}
