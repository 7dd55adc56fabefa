/*
 * Holds one item-search filter and turns it into the forms the app and server exchange: a URL
 * query string to run a search, a JSON body of non-default values to save it, a list of JSON Patch
 * style operations to update a saved copy, a full JSON dump, and an Android Parcel to pass between
 * components. A filter starts empty, is read from server JSON (parseSearchObject unwraps a "data"
 * array of them) or a Parcel, or is copied, and setters then adjust it. Unset values use sentinels
 * that the output methods test: empty strings and lists, "any", "poor", -1, and the
 * PRICE_MIN..PRICE_MAX range. constructSearchQuery also rewrites the derived category field, so
 * getCategory reflects the last query built.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.TFUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable lets a filter travel in Android intents and bundles through writeToParcel and
 * CREATOR; Cloneable backs the shallow clone at the end of the class.
 */
public class SearchFilterObject implements Parcelable, Cloneable {

    private static final String TAG = "SearchFilterObject";

    /**
     * Key names used by the JSON forms and, with a leading slash, as patch paths; the query string
     * built by constructSearchQuery uses its own parameter names instead.
     */
    public static final String KEYWORDS = "search_term";
    public static final String OWNER_ID = "search_owner";
    public static final String PLATFORM = "search_platform";
    public static final String CATEGORY = "search_category";
    public static final String SORT_BY = "search_sort_by";
    public static final String MIN_PRICE = "min_price";
    public static final String MAX_PRICE = "max_price";
    public static final String PRICE_RANGE = "search_price_range";
    public static final String GENRE = "search_genre";
    public static final String CONDITION_MIN = "search_condition_min";
    public static final String SHIPPING_PAID_BY = "search_shipping_paid_by";
    public static final String AVAILABILITY = "search_status";
    public static final String DIGITAL = "search_digital";
    public static final String DIGITAL_DELIVERABLE = "search_digital_deliverable";
    public static final String SHIPS_WITHIN_DAYS_RANGE = "search_ships_within_days_range";
    public static final String UPC = "search_upc";
    public static final String NOTIFY_ME = "notify_me";
    public static final String LABEL = "label";
    public static final String CREATED = "created";

    /**
     * Sort values in the server's field:direction form. A sortBy list whose first entry is
     * relevance counts as no sort in constructParams, getPatchParams, constructSearchQuery and
     * countSetting.
     */
    public static final String SORT_BY_RELEVANCE = "_score:desc";
    public static final String SORT_BY_MOST_RECENT = "onsale:desc";
    public static final String SORT_BY_LOWEST_PRICE = "price:asc";
    public static final String SORT_BY_HIGHEST_PRICE = "price:desc";

    public static final String CATEGORY_ANY = "any";
    public static final String PAID_BY_ANY = "any";
    public static final String PAID_BY_BUYER = "buyer";
    public static final String PAID_BY_SELLER = "seller";
    public static final String AVAILABILITY_ANY = "any";
    public static final String AVAILABILITY_ONSALE = "onsale";
    public static final String AVAILABILITY_SOLD = "sold";

    /**
     * Tri-state media filter; outside ANY_MEDIA it goes out as the string "true" for any value
     * above zero and "false" otherwise.
     */
    public static final int ANY_MEDIA = -1;
    public static final int PHYSICAL_MEDIA = 0;
    public static final int DIGITAL_MEDIA = 1;
    
    /**
     * Choices accepted by setDigitalDeliverableMethod, which stores a deliverable value and a
     * shipping window derived from them rather than these names.
     */
    public static final String DIGITAL_DELIVERABLE_METHOD_ANY = "any";
    public static final String DIGITAL_DELIVERABLE_METHOD_BOT_TRADE = "bot_trade";
    public static final String DIGITAL_DELIVERABLE_METHOD_AUTO_DELIVERY = "auto_delivery";
    public static final String DIGITAL_DELIVERABLE_METHOD_MANUAL_DELIVERY = "manual_delivery";
    public static final String DIGITAL_DELIVERABLE_METHOD_COORD_TRANSFER = "coordinated_transfer";

    /**
     * Values for the "op" member built by getParamPatchObject.
     */
    public static final String OP_REPLACE = "replace";
    public static final String OP_REMOVE = "remove";

    /**
     * Bounds of the default price range; a range equal to both is treated as no price filter by
     * constructSearchQuery and countSetting.
     */
    public static final int PRICE_MIN = 0;
    public static final int PRICE_MAX = Integer.MAX_VALUE;

    protected String keywords = "";
    protected String ownerId = "";
    /**
     * Not read from JSON, Parcel or the copy constructor; constructSearchQuery overwrites it with
     * the comma-joined category list, and its later blocks read it back.
     */
    protected String category = "";
    protected List<String> categoryList;
    protected List<String> platformList;
    protected List<String> genre;
    protected List<String> sortBy;
    /**
     * Two slots, [min, max]; the output code reads indices 0 and 1 directly, so replacing it
     * through setPriceRange with a shorter array breaks them.
     */
    protected int[] priceRange;
    protected String conditionMin = "poor";
    protected String shippingPaidBy = "any";
    protected String availability = "any";
    protected int digital = ANY_MEDIA;  // 0 = physical, 1 = digital, -1 = any
    protected String digitalDeliverable = "";
    /**
     * Two slots, [min days, max days]; -1 in a slot means that bound is unset, and the whole range
     * counts as set once either slot differs from -1.
     */
    protected int[] shipsWithinDaysRange;
    /**
     * Carried only by the copy constructor and its accessors; the JSON, Parcel and query forms all
     * use upcList.
     */
    protected String upc = "";
    protected List<String> upcList;
    protected boolean notifyMe = true;
    protected String label = "";
    /**
     * Exchanged as a string through Helper, both in JSON and in the Parcel; getSearchId returns
     * its formatted form.
     */
    protected Date created;
    /**
     * These four are read only by constructSearchQuery and the copy constructor; they are absent
     * from the JSON and Parcel forms, so a parceled filter comes back with them null.
     */
    protected String target;
    protected String itemId;
    protected String paint;
    protected String certification;

    /**
     * The starting state means no filtering. The JSON and Parcel constructors call this first so
     * their loops have lists to add to and two-slot arrays to write into.
     */
    public SearchFilterObject() {
        genre = new ArrayList<>();
        priceRange = new int[] {PRICE_MIN, PRICE_MAX};
        platformList = new ArrayList<>();
        categoryList = new ArrayList<>();
        sortBy = new ArrayList<>();
        upcList = new ArrayList<>();
        shipsWithinDaysRange = new int[] {-1, -1};
    }

    /**
     * Each getter returns the field itself, so the copy shares the same lists and arrays as obj;
     * adding to a list or writing a range slot through one filter is seen by the other. The
     * derived category field is not copied.
     */
    public SearchFilterObject(SearchFilterObject obj) {
        keywords = obj.getKeywords();
        ownerId = obj.getOwnerId();
        categoryList = obj.getCategoryList();
        platformList = obj.getPlatformList();
        genre = obj.getGenre();
        sortBy = obj.getSortBy();
        priceRange = obj.getPriceRange();
        conditionMin = obj.getConditionMin();
        shippingPaidBy = obj.getShippingPaidBy();
        availability = obj.getAvailability();
        digital = obj.getDigital();
        digitalDeliverable = obj.getDigitalDeliverable();
        shipsWithinDaysRange = obj.getShipsWithinDaysRange();
        upc = obj.getUpc();
        upcList = obj.getUpcList();
        notifyMe = obj.isNotifyMe();
        label = obj.getLabel();
        created = obj.getCreated();
        target = obj.getTarget();
        itemId = obj.getItemId();
        paint = obj.getPaint();
        certification = obj.getCertification();
    }

    /**
     * Missing keys fall back to org.json defaults: optString gives "" and optBoolean gives false,
     * so conditionMin and availability become "" rather than "poor" and "any", which
     * constructParams and getPatchParams treat as unset just the same.
     */
    public SearchFilterObject(JSONObject obj) {
        this(); // invoke constructor

        setKeywords(obj.optString(KEYWORDS));

        JSONArray categoryListJson = obj.optJSONArray(CATEGORY);
        if (categoryListJson != null) {
            for (int j = 0; j < categoryListJson.length(); j++) {
                categoryList.add(categoryListJson.optString(j));
            }
        }

        JSONArray platformListJson = obj.optJSONArray(PLATFORM);
        if (platformListJson != null) {
            for (int j = 0; j < platformListJson.length(); j++) {
                platformList.add(platformListJson.optString(j));
            }
        }

        JSONArray genreListJson = obj.optJSONArray(GENRE);
        if (genreListJson != null) {
            for (int j = 0; j < genreListJson.length(); j++) {
                genre.add(genreListJson.optString(j));
            }
        }

        // Entries are written by index into the two-slot array from this(); a non-numeric entry
        // becomes PRICE_MAX, so ["10","abc"] gives [10, PRICE_MAX].
        JSONArray priceRangeListJson = obj.optJSONArray(PRICE_RANGE);
        if (priceRangeListJson != null) {
            for (int j = 0; j < priceRangeListJson.length(); j++) {
                priceRange[j] = priceRangeListJson.optInt(j, PRICE_MAX);
            }
        }

        JSONArray sortByArray = obj.optJSONArray(SORT_BY);
        if (sortByArray != null) {
            for (int j = 0; j < sortByArray.length(); j++) {
                sortBy.add(sortByArray.optString(j));
            }
        }

        setOwnerId(obj.optString(OWNER_ID));
        setConditionMin(obj.optString(CONDITION_MIN));
        setShippingPaidBy(obj.optString(SHIPPING_PAID_BY));
        setAvailability(obj.optString(AVAILABILITY));

        JSONArray upcListJson = obj.optJSONArray(UPC);
        if (upcListJson != null) {
            for (int j = 0; j < upcListJson.length(); j++) {
                upcList.add(upcListJson.optString(j));
            }
        }

        // org.json getBoolean accepts a boolean or the strings "true"/"false"; true gives
        // DIGITAL_MEDIA, false PHYSICAL_MEDIA, and a missing key or any other value throws and
        // lands on ANY_MEDIA.
        try {
            digital = obj.getBoolean(DIGITAL) ? DIGITAL_MEDIA : PHYSICAL_MEDIA;
        } catch (JSONException e) {
            digital = ANY_MEDIA;
        }

        setDigitalDeliverable(obj.optString(DIGITAL_DELIVERABLE));

        JSONArray shipsWithinDaysRangeJson = obj.optJSONArray(SHIPS_WITHIN_DAYS_RANGE);
        if (shipsWithinDaysRangeJson != null) {
            for (int j = 0; j < shipsWithinDaysRangeJson.length(); j++) {
                // Using -1 as the fallback keeps a non-numeric entry as an unset bound instead of
                // a zero-day window.
                shipsWithinDaysRange[j] = shipsWithinDaysRangeJson.optInt(j, -1);
            }
        }

        setNotifyMe(obj.optBoolean(NOTIFY_ME));
        setLabel(obj.optString(LABEL));

        setCreated(Helper.parseDateTime(obj.optString(CREATED)));
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; a change to either method
     * must be mirrored in the other or every later field is read from the wrong position.
     */
    SearchFilterObject(Parcel in) {
        this(); // invoke constructor

        keywords = in.readString();
        in.readStringList(categoryList);
        in.readStringList(platformList);
        in.readStringList(genre);
        in.readIntArray(priceRange);
        in.readStringList(sortBy);
        ownerId = in.readString();
        conditionMin = in.readString();
        shippingPaidBy = in.readString();
        availability = in.readString();
        digital = in.readInt();
        digitalDeliverable = in.readString();
        in.readIntArray(shipsWithinDaysRange);
        in.readStringList(upcList);
        notifyMe = in.readByte() != 0;
        label = in.readString();

        // An empty string here stands for a null created date, as written by writeToParcel.
        created = Helper.parseDateTime(in.readString());
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order below is the contract read back by the Parcel constructor.
     */
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeString(keywords);
        parcel.writeStringList(categoryList);
        parcel.writeStringList(platformList);
        parcel.writeStringList(genre);
        parcel.writeIntArray(priceRange);
        parcel.writeStringList(sortBy);
        parcel.writeString(ownerId);
        parcel.writeString(conditionMin);
        parcel.writeString(shippingPaidBy);
        parcel.writeString(availability);
        parcel.writeInt(digital);
        parcel.writeString(digitalDeliverable);
        parcel.writeIntArray(shipsWithinDaysRange);
        parcel.writeStringList(upcList);
        parcel.writeByte((byte) (notifyMe ? 1 : 0));
        parcel.writeString(label);

        // Writes "" in place of a null date so the reader always finds a string in this position.
        if (created != null) {
            parcel.writeString(Helper.formatDate(created));
        } else {
            parcel.writeString("");
        }
    }

    /**
     * Required by Android to rebuild filters and arrays of filters from a Parcel.
     */
    public static final Parcelable.Creator<SearchFilterObject> CREATOR
            = new Parcelable.Creator<SearchFilterObject>() {
        public SearchFilterObject createFromParcel(Parcel in) {
            return new SearchFilterObject(in);
        }

        public SearchFilterObject[] newArray(int size) {
            return new SearchFilterObject[size];
        }
    };

    /**
     * Unlike constructParams, writes every field, defaults included, and writes digital as its raw
     * int (-1, 0 or 1) rather than as "true"/"false".
     */
    public JSONObject searchFilterJSON() {
        JSONObject retval = new JSONObject();
        try {
            retval.put(KEYWORDS, keywords);
            retval.put(SORT_BY, new JSONArray(sortBy));
            retval.put(CATEGORY, new JSONArray(categoryList));
            retval.put(PLATFORM, new JSONArray(platformList));
            retval.put(GENRE, new JSONArray(genre));
            retval.put(OWNER_ID, ownerId);

            retval.put(PRICE_RANGE, new JSONArray(priceRange));
            retval.put(CONDITION_MIN, conditionMin);
            retval.put(SHIPPING_PAID_BY, shippingPaidBy);
            retval.put(NOTIFY_ME, notifyMe);
            retval.put(LABEL, label);

            retval.put(AVAILABILITY, availability);
            retval.put(DIGITAL, digital);
            retval.put(DIGITAL_DELIVERABLE, digitalDeliverable);
            retval.put(SHIPS_WITHIN_DAYS_RANGE, new JSONArray(shipsWithinDaysRange));
            retval.put(UPC, new JSONArray(upcList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Expects {"data":[ ... ]}. A JSONException is logged and the filters parsed so far are
     * returned, so a missing "data" key gives an empty list and a bad third element gives the
     * first two.
     */
    public static List<SearchFilterObject> parseSearchObject(JSONObject jsonObj) {
        List<SearchFilterObject> returnVal = new ArrayList<>();
        try {
            JSONArray searchArray = jsonObj.getJSONArray("data");

            for (int idx = 0, count = searchArray.length(); idx < count; idx++) {
                SearchFilterObject o = new SearchFilterObject(searchArray.getJSONObject(idx));
                returnVal.add(o);
            }

        } catch (JSONException e) {
            Log.d(TAG, e.toString(), e);
        }
        return returnVal;
    }

    /**
     * Builds the save body from non-default values only, plus notify_me, which is always present.
     * A new filter gives {"search_price_range":[0,2147483647],"notify_me":true}, because the price
     * range is sent whenever it has slots, default bounds included.
     */
    public JSONObject constructParams() {
        JSONObject retval = new JSONObject();

        try {
            if (!keywords.isEmpty()) {
                retval.put(KEYWORDS, keywords);
            }

            if (!categoryList.isEmpty()) {
                JSONArray a = new JSONArray();
                for (String category : categoryList) {
                    a.put(category);
                    category.equals("DIGITAL_INGAME");
                }
                retval.put(CATEGORY, a);
            }

            if (!platformList.isEmpty()) {
                JSONArray a = new JSONArray();
                for (String platform : platformList) {
                    // Empty platform strings are skipped, but the key is still written, so a list
                    // of only empty strings gives an empty array.
                    if (!platform.isEmpty()) {
                        a.put(platform);
                    }
                }
                retval.put(PLATFORM, a);
            }

            if (!genre.isEmpty()) {
                retval.put(GENRE, new JSONArray(genre));
            }

            if (!availability.isEmpty() && !availability.equals(AVAILABILITY_ANY)) {
                retval.put(AVAILABILITY, availability);
            }

            if (!upcList.isEmpty()) {
                JSONArray a = new JSONArray();
                for (String upcStr : upcList) {
                    a.put(upcStr);
                }
                retval.put(UPC, a);
            }

            // 0 = physical, 1 = digital, -1 = any
            if (digital != ANY_MEDIA) {
                retval.put(DIGITAL, digital > 0 ? "true" : "false");
            }

            if (!conditionMin.isEmpty() && !conditionMin.equals("poor")) {
                retval.put(CONDITION_MIN, conditionMin);
            }

            if (!shippingPaidBy.isEmpty() && !shippingPaidBy.equals(PAID_BY_ANY)) {
                retval.put(SHIPPING_PAID_BY, shippingPaidBy);
            }

            if (!ownerId.isEmpty()) {
                retval.put(OWNER_ID, ownerId);
            }

            if (!digitalDeliverable.isEmpty()) {
                retval.put(DIGITAL_DELIVERABLE, digitalDeliverable);
            }

            if (!isShipsWithinDaysRangeEmpty()) {
                retval.put(SHIPS_WITHIN_DAYS_RANGE, new JSONArray(shipsWithinDaysRange));
            }

            if (priceRange.length > 0) {
                JSONArray a = new JSONArray();
                a.put(priceRange[0]);
                a.put(priceRange[1]);
                retval.put(PRICE_RANGE, a);
            }

            // Sort entries are mapped through the known constants; any other string adds nothing,
            // and a list starting with relevance sends no sort at all.
            if (!sortBy.isEmpty() && sortBy.size() > 0
                    && !sortBy.get(0).equals(SORT_BY_RELEVANCE)) {
                JSONArray a = new JSONArray();
                for (int i = 0; i < sortBy.size(); i++) {
                    switch (sortBy.get(i)) {
                        case SORT_BY_LOWEST_PRICE:
                            a.put(SORT_BY_LOWEST_PRICE); // price:asc
                            break;
                        case SORT_BY_HIGHEST_PRICE:
                            a.put(SORT_BY_HIGHEST_PRICE); // price:desc
                            break;
                        case SORT_BY_MOST_RECENT:
                            a.put(SORT_BY_MOST_RECENT); // onsale:desc
                            break;
                    }
                    retval.put(SORT_BY, a);
                }
            }

            if (!label.isEmpty()) {
                retval.put(LABEL, label);
            }

            retval.put(NOTIFY_ME, notifyMe);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Returns the operations that turn compare into this filter. For each field: remove when this
     * has it unset and compare has it set, replace with this value when this has it set and it
     * differs, otherwise nothing. For example, keywords "zelda" against "" gives replace
     * /search_term "zelda", and "" against "mario" gives remove /search_term.
     */
    public JSONArray getPatchParams(SearchFilterObject compare) {
        JSONArray retval = new JSONArray();
        if (this.keywords.isEmpty() && !compare.getKeywords().isEmpty()) {
            retval.put(getParamPatchObject(OP_REMOVE, KEYWORDS, null));
        } else if (!this.keywords.isEmpty()
                && !this.keywords.equals(compare.getKeywords())) {
            retval.put(getParamPatchObject(OP_REPLACE,
                    KEYWORDS, this.keywords));
        }

        if (this.categoryList.isEmpty() && !compare.getCategoryList().isEmpty()) {
            retval.put(getParamPatchObject(OP_REMOVE,
                    CATEGORY, null));
        } else if (!this.categoryList.isEmpty()
                && !this.categoryList.equals(compare.getCategoryList())) {
            JSONArray a = new JSONArray();
            for (String category : this.categoryList) {
                a.put(category);
            }
            retval.put(getParamPatchObject(OP_REPLACE,
                    CATEGORY, a));
        }

        if (this.genre.isEmpty() && !compare.getGenre().isEmpty()) {
            retval.put(getParamPatchObject(OP_REMOVE,
                    GENRE, null));
        } else if (!this.genre.isEmpty() && !this.genre.equals(compare.getGenre())) {
            retval.put(getParamPatchObject(OP_REPLACE,
                    GENRE, new JSONArray(this.genre)));
        }

        // Both "" and "any" count as no availability filter, on either side.
        if ((this.availability.isEmpty() || this.availability.equals(AVAILABILITY_ANY))
                && !compare.getAvailability().isEmpty() && !compare.getAvailability().equals(AVAILABILITY_ANY)) {
            retval.put(getParamPatchObject(OP_REMOVE,
                    AVAILABILITY, null));
        } else if (!this.availability.isEmpty()
                && !this.availability.equals(AVAILABILITY_ANY)
                && !this.availability.equals(compare.getAvailability())) {
            retval.put(getParamPatchObject(OP_REPLACE,
                    AVAILABILITY, this.availability));
        }

        if (this.upcList.isEmpty() && !compare.getUpcList().isEmpty()) {
            retval.put(getParamPatchObject(OP_REMOVE,
                    UPC, null));
        } else if (!this.upcList.isEmpty() && !this.upcList.equals(compare.getUpcList())) {
            JSONArray a = new JSONArray();
            for (String upc : this.upcList) {
                a.put(upc);
            }
            retval.put(getParamPatchObject(OP_REPLACE,
                    UPC, a));
        }

        // The replace value is the string "true" or "false", matching constructParams.
        if (this.digital == ANY_MEDIA && compare.getDigital() != ANY_MEDIA) {
            retval.put(getParamPatchObject(OP_REMOVE,
                    DIGITAL, null));
        } else if (this.digital != ANY_MEDIA
               && this.digital != compare.getDigital()) {
            retval.put(getParamPatchObject(OP_REPLACE,
                    DIGITAL, this.digital > 0 ? "true" : "false"));
        }

        if (this.conditionMin.isEmpty() && !compare.getConditionMin().isEmpty()) {
            retval.put(getParamPatchObject(OP_REMOVE,
                    CONDITION_MIN, null));
        } else if (!this.conditionMin.isEmpty()
                && !this.conditionMin.equals(compare.getConditionMin())) {
            retval.put(getParamPatchObject(OP_REPLACE,
                    CONDITION_MIN, this.conditionMin));
        }

        if ((this.shippingPaidBy.isEmpty() || this.shippingPaidBy.equals(PAID_BY_ANY))
                && !compare.getShippingPaidBy().isEmpty() && !compare.getShippingPaidBy().equals(PAID_BY_ANY)) {
            retval.put(getParamPatchObject(OP_REMOVE,
                    SHIPPING_PAID_BY, null));
        } else if (!this.shippingPaidBy.isEmpty()
                && !this.shippingPaidBy.equals(PAID_BY_ANY)
                && !this.shippingPaidBy.equals(compare.getShippingPaidBy())) {
            retval.put(getParamPatchObject(OP_REPLACE,
                    SHIPPING_PAID_BY, this.shippingPaidBy));
        }

        if (this.ownerId.isEmpty() && !compare.getOwnerId().isEmpty()) {
            retval.put(getParamPatchObject(OP_REMOVE,
                    OWNER_ID, null));
        } else if (!this.ownerId.isEmpty() && !this.ownerId.equals(compare.getOwnerId())) {
            retval.put(getParamPatchObject(OP_REPLACE,
                    OWNER_ID, this.ownerId));
        }

        if (this.digitalDeliverable.isEmpty() && !compare.getDigitalDeliverable().isEmpty()) {
            retval.put(getParamPatchObject(OP_REMOVE,
                    DIGITAL_DELIVERABLE, null));
        } else if (!this.digitalDeliverable.isEmpty()
                && !this.digitalDeliverable.equals(compare.getDigitalDeliverable())) {
            retval.put(getParamPatchObject(OP_REPLACE,
                    DIGITAL_DELIVERABLE, this.digitalDeliverable));
        }

        // Here the range counts as set when either slot is not -1, and any difference in either
        // slot sends both slots.
        if (this.isShipsWithinDaysRangeEmpty() && !compare.isShipsWithinDaysRangeEmpty()) {
            retval.put(getParamPatchObject(OP_REMOVE,
                    SHIPS_WITHIN_DAYS_RANGE, null));
        } else if (!this.isShipsWithinDaysRangeEmpty()) {
            if (!Arrays.equals(this.shipsWithinDaysRange, compare.getShipsWithinDaysRange())) {
                JSONArray a = new JSONArray();
                a.put(shipsWithinDaysRange[0]);
                a.put(shipsWithinDaysRange[1]);
                retval.put(getParamPatchObject(OP_REPLACE,
                        SHIPS_WITHIN_DAYS_RANGE, a));
            }
        }

        // Reads compare.priceRange directly; both sides normally have two slots, so in practice
        // this only emits a replace when the bounds differ.
        if (this.priceRange.length == 0 && compare.priceRange.length > 0) {
            retval.put(getParamPatchObject(OP_REMOVE, PRICE_RANGE,
                    null));
        } else if (this.priceRange.length > 0
                && !Arrays.equals(this.priceRange, compare.priceRange)) {
            JSONArray a = new JSONArray();
            a.put(this.priceRange[0]);
            a.put(this.priceRange[1]);
            retval.put(getParamPatchObject(OP_REPLACE,
                    PRICE_RANGE, a));
        }

        // An empty list and a list led by relevance both count as no sort; a replace sends only
        // the entries that match a known sort constant.
        if ((this.sortBy.isEmpty() || this.sortBy.get(0).equals(SORT_BY_RELEVANCE))
                && !compare.getSortBy().isEmpty() && !compare.getSortBy().get(0).equals(SORT_BY_RELEVANCE)) {
            retval.put(getParamPatchObject(OP_REMOVE, SORT_BY,
                    null));
        } else if (this.sortBy.size() > 0 && !this.sortBy.get(0).equals(SORT_BY_RELEVANCE)
                && !compare.getSortBy().equals(this.sortBy)){
            JSONArray a = new JSONArray();

            for (int i = 0; i < this.sortBy.size(); i++) {
                switch (this.sortBy.get(i)) {
                    case SORT_BY_LOWEST_PRICE:
                        a.put(SORT_BY_LOWEST_PRICE); // price:asc
                        break;
                    case SORT_BY_HIGHEST_PRICE:
                        a.put(SORT_BY_HIGHEST_PRICE); // price:desc
                        break;
                    case SORT_BY_MOST_RECENT:
                        a.put(SORT_BY_MOST_RECENT); // onsale:desc
                        break;
                }
            }
            retval.put(getParamPatchObject(OP_REPLACE, SORT_BY, a));
        }

        if (this.label.isEmpty() && !compare.getLabel().isEmpty()) {
            retval.put(getParamPatchObject(OP_REMOVE,
                    LABEL, null));
        } else if (!this.label.isEmpty()
                && !this.label.equals(compare.getLabel())) {
            retval.put(getParamPatchObject(OP_REPLACE,
                    LABEL, this.label));
        }

        // always add at the end
        retval.put(getParamPatchObject(OP_REPLACE,
                NOTIFY_ME, this.notifyMe));
        // The notify_me replace is appended last on every call, even when the value is unchanged.
        return retval;
    }

    // Helper
    private static JSONObject getParamPatchObject(String op, String fieldName, @Nullable Object value) {
        // Builds one operation shaped as {"op", "path", "value"}, with path "/" plus the key, e.g.
        // {"op":"replace","path":"/search_term","value":"zelda"}; a null value omits "value",
        // which is how remove operations are written.
        JSONObject returnVal = new JSONObject();
        try {
            returnVal.put("op", op);
            returnVal.put("path", "/" + fieldName);

            if (null != value) {
                returnVal.put("value", value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnVal;
    }

    /**
     * Builds the search query string. It starts with "limit=" and every other part begins with
     * "&", so parts can be appended in any combination. A new filter with resultsPerPage 50 gives
     * "limit=50"; adding keywords "red car" gives "limit=50&term=red+car".
     */
    public String constructSearchQuery(int resultsPerPage) {

        String retval, limitQuery, termQuery, ownerQuery, categoryQuery, platformQuery, genreQuery,
        priceQuery, sortQuery, statusQuery, digitalQuery, itemIdQuery, targetQuery, paintQuery, certQuery;
        // Each part defaults to "" so that the final concatenation can include all of them
        // unconditionally.
        platformQuery = termQuery = ownerQuery = categoryQuery = genreQuery = priceQuery = sortQuery = statusQuery
                = digitalQuery = itemIdQuery = targetQuery = paintQuery = certQuery = "";
        // Cleared first, so a category from an earlier search does not outlive an emptied list.
        category = "";

        // Out-of-range sizes fall back to 100: 0 or 250 gives 100, 50 stays 50.
        resultsPerPage = (resultsPerPage > 0 && resultsPerPage <= 200) ? resultsPerPage : 100;
        limitQuery = "limit=" + String.valueOf(resultsPerPage);

        // The whole block is skipped when the first entry is "any", even if later entries name
        // categories; otherwise "any" and empty entries are dropped and the rest joined with
        // commas, e.g. ["A","","B"] gives "A,B".
        if (categoryList != null && !categoryList.isEmpty()
                && !categoryList.get(0).equals(CATEGORY_ANY)) {
            String categoryQueries = "";
            String query;
            for (int j = 0; j < categoryList.size(); j++) {
                if (!categoryList.get(j).equals(CATEGORY_ANY) && !categoryList.get(j).isEmpty()) {
                    if (!categoryQueries.isEmpty()) {
                        categoryQueries += ",";
                    }
                    categoryQueries += categoryList.get(j);
                }
            }
            try {
                // The joined value is stored before encoding because the platform and owner blocks
                // below compare it with "STATUSES", so this block must run before them.
                category = categoryQueries;
                query = URLEncoder.encode(categoryQueries, "UTF-8");
                categoryQuery = "&category=" + query;

            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.toString());
            }
        }

        if (genre != null && !genre.isEmpty()) {
            // Genre values are joined with commas as they are, without URL encoding.
            genreQuery = "&genre=";
            for (int i = 0; i < genre.size(); i++) {
                genreQuery += genre.get(i);
                if (i < genre.size() - 1) {
                    genreQuery += ",";
                }
            }
        }

        if (platformList != null && !platformList.isEmpty()
                && !platformList.get(0).equals(CATEGORY_ANY)) {
            // The platform list is sent as status values under the "STATUSES" category and as game
            // values otherwise.
            if (category.equals("STATUSES")) {
                platformQuery = "&status=";
            } else {
                platformQuery = "&game=";
            }

            // This check runs after the choice above and wins over it, keyed on the first category
            // entry only.
            if (categoryList != null && !categoryList.isEmpty()
                    && categoryList.get(0).equals("DIGITAL_INGAME")) {
                platformQuery = "&upc=";
            }

            String platformQueries = "";

            for (int j = 0; j < platformList.size(); j++) {
                if (!platformList.get(j).equals(CATEGORY_ANY) && !platformList.get(j).isEmpty()) {
                    if (!platformQueries.isEmpty()) {
                        platformQueries += ",";
                    }
                    platformQueries += platformList.get(j);
                }
            }

            try {
                String delim = "_"; //used as a delimiter in retrieval
                // In each entry the part before the first "_" is the value. A second part, only when
                // there are exactly two, becomes a platform filter. For example "abc_pc" under a
                // non-status category gives "&game=abc&platform=pc", and "abc_pc,def_ps4" gives
                // "&game=abc,def&platform=pc,ps4".
                String platforms = "";
                String[] entries = platformQueries.split(",");
                platformQueries = "";
                for (String entry : entries) {
                    String[] parts = entry.split(delim);
                    platformQueries += (platformQueries.isEmpty() ? "" : ",") + parts[0];
                    if (parts.length == 2) {
                        platforms += (platforms.isEmpty() ? "" : ",") + parts[1];
                    }
                }

                // Only a joined value of exactly "expired" or "active" is rewritten; under
                // STATUSES, "expired" gives "&status=active&expired=true" and is not URL-encoded
                // or split into platforms.
                if (platformQueries.equals("expired")) {
                    platformQuery += "active&expired=true";
                } else if (platformQueries.equals("active")) {
                    platformQuery += "active&expired=false";
                } else {
                    platformQuery += URLEncoder.encode(platformQueries, "UTF-8");

                    if (!platforms.isEmpty()) {
                        platformQuery += "&platform=" + URLEncoder.encode(platforms, "UTF-8");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.toString());
            }
        }

        if (keywords != null && !keywords.isEmpty()) {
            String encodedKeywords = keywords;
            try {
                encodedKeywords = URLEncoder.encode(keywords, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.toString());
            }
            termQuery = "&term=" + encodedKeywords;
        }

        // For the "STATUSES" category the search is limited to the current user's own entries,
        // read from the TFUser singleton.
        if (category.equals("STATUSES")) {
            ownerQuery = "&owner=" + TFUser.getInstance().getUserId();
        }

        if (conditionMin != null && !conditionMin.isEmpty()
                && !this.conditionMin.equals("poor")) { // no effect
            String conditionMinQuery = "&condition_min=" + conditionMin;
        }

        if (shippingPaidBy != null && !shippingPaidBy.isEmpty()
                && !this.shippingPaidBy.equals(PAID_BY_ANY)) {
            String shippingPaidByQuery = "&shipping_paid_by=" + shippingPaidBy;
        }

        // Availability goes out under the same "status" name that the platform block can use under
        // STATUSES.
        if (availability != null && !availability.isEmpty()
                && !availability.equals(AVAILABILITY_ANY)) {
            statusQuery = "&status=" + availability;
        }

        // A range narrower than PRICE_MIN..PRICE_MAX goes out as "&price=min,max".
        if (priceRange != null && priceRange.length == 2
                && (priceRange[0] != PRICE_MIN || priceRange[1] != PRICE_MAX)) {
            priceQuery = "&price=" + priceRange[0] + "," + priceRange[1];
        }

        // 0 = physical, 1 = digital, -1 = any; sent as "true"/"false", as in constructParams.
        if (digital != ANY_MEDIA) {
            digitalQuery = "&digital=" + (digital > 0 ? "true" : "false");
        }

        if (digitalDeliverable != null && !digitalDeliverable.isEmpty()) { // no effect
            String digitalDeliverableQuery = "&digital_deliverable=" + digitalDeliverable;
        }

        if (!isShipsWithinDaysRangeEmpty()) {
            String shipsWithinDaysQuery = "&shipping_within_days=";
            shipsWithinDaysQuery += String.valueOf(shipsWithinDaysRange[0]);
            shipsWithinDaysQuery += "," + String.valueOf(shipsWithinDaysRange[1]);
        }

        // Entries are joined with commas in list order, e.g. [price:asc, onsale:desc] gives
        // "&sort=price:asc,onsale:desc"; a list led by relevance sends no sort part.
        if (sortBy != null && !sortBy.isEmpty() && sortBy.size() > 0
                && !sortBy.get(0).equals(SORT_BY_RELEVANCE)) {
            sortQuery = "&sort=";
            for (int i = 0; i < sortBy.size(); i++) {
                switch (sortBy.get(i)) {
                    case SORT_BY_LOWEST_PRICE:
                        sortQuery += SORT_BY_LOWEST_PRICE; // price:asc
                        break;
                    case SORT_BY_HIGHEST_PRICE:
                        sortQuery += SORT_BY_HIGHEST_PRICE; // price:desc
                        break;
                    case SORT_BY_MOST_RECENT:
                        sortQuery += SORT_BY_MOST_RECENT; // onsale:desc
                        break;

                }
                if (i < sortBy.size() - 1) {
                    sortQuery += ",";
                }
            }
        }

        // Each of these is added URL-encoded only when Helper.notEmpty accepts it; an encoding
        // failure leaves the parts that were not yet assigned at "".
        try {
            targetQuery = Helper.notEmpty(target) ? "&target=" + URLEncoder.encode(target, "UTF-8") : "";
            itemIdQuery = Helper.notEmpty(itemId) ? "&item_id=" + URLEncoder.encode(itemId, "UTF-8") : "";
            paintQuery = Helper.notEmpty(paint) ? "&paint=" + URLEncoder.encode(paint, "UTF-8") : "";
            certQuery = Helper.notEmpty(certification) ? "&certification=" + URLEncoder.encode(certification, "UTF-8") : "";
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
        }

        // Parts are joined in a fixed order, so the same filter always yields the same string.
        retval = limitQuery + termQuery + ownerQuery + categoryQuery + platformQuery + genreQuery + priceQuery + statusQuery
                + digitalQuery + sortQuery + itemIdQuery + targetQuery + paintQuery + certQuery;

        Log.d(TAG, "Search query: " + retval);
        return retval;
    }

    /**
     * Maps a delivery method to the deliverable value and shipping window the search needs: auto
     * delivery means code within 0..0 days, manual delivery code within 1..9 days, bot trade code
     * with no window, coordinated transfer "transfer" with no window, and "any" or an unknown name
     * clears both.
     */
    public void setDigitalDeliverableMethod(String deliverableMethod) {
        switch (deliverableMethod) {
            case DIGITAL_DELIVERABLE_METHOD_BOT_TRADE:
                digitalDeliverable = "code";
                setShipsWithinDaysEmpty();
                break;
            case DIGITAL_DELIVERABLE_METHOD_AUTO_DELIVERY:
                digitalDeliverable = "code";
                // Writes into the existing array, so a filter that shares it through the copy
                // constructor sees the new window too.
                shipsWithinDaysRange[0] = 0;
                shipsWithinDaysRange[1] = 0;
                break;
            case DIGITAL_DELIVERABLE_METHOD_MANUAL_DELIVERY:
                digitalDeliverable = "code";
                shipsWithinDaysRange[0] = 1;
                shipsWithinDaysRange[1] = 9;
                break;
            case DIGITAL_DELIVERABLE_METHOD_COORD_TRANSFER:
                digitalDeliverable = "transfer";
                setShipsWithinDaysEmpty();
                break;
            case DIGITAL_DELIVERABLE_METHOD_ANY:
            default:
                digitalDeliverable = "";
                setShipsWithinDaysEmpty();
                break;
        }
    }

    /**
     * Treats the range as unset only when every slot is -1; an array with no slots also counts as
     * unset.
     */
    public boolean isShipsWithinDaysRangeEmpty() {
        boolean retval = true;
        for (int bound : shipsWithinDaysRange) {
            if (bound != -1) {
                // at least one bound is set
                retval = false;
                break;
            }
        }
        return retval;
    }

    /**
     * Resets slots in place rather than allocating, keeping the same array instance.
     */
    public void setShipsWithinDaysEmpty() {
        for (int i = 0; i < shipsWithinDaysRange.length; i++) {
            shipsWithinDaysRange[i] = -1;
        }
    }

    // Getters and Setters
    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String val) {
        keywords = val;
    }

    public List<String> getSortBy() {
        return sortBy;
    }

    /**
     * Replaces the list reference, while the String overload below clears and refills the current
     * list in place, which a filter sharing that list also sees.
     */
    public void setSortBy(List<String> val) {
        sortBy = val;
    }

    public void setSortBy(String val) {
        sortBy.clear();
        sortBy.add(val);
    }

    public void addSortBy(String val) {
        sortBy.add(val);
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String val) {
        ownerId = val;
    }

    public String getCategory() {
        return category;
    }

    public List<String> getCategoryList() {
        return categoryList;
    }

    /**
     * Appends to the current list; duplicates are kept and each is sent again by the output
     * methods.
     */
    public void addCategoryList(String category) {
        categoryList.add(category);
    }

    public void setCategoryList(List<String> categoryList) {
        this.categoryList = categoryList;
    }

    /**
     * Clears then adds, leaving exactly one entry, which constructSearchQuery skips entirely if it
     * is "any".
     */
    public void setCategoryList(String val) {
        categoryList.clear();
        categoryList.add(val);
    }

    public List<String> getPlatformList() {
        return platformList;
    }

    public void setPlatformList(String val) {
        platformList.clear();
        platformList.add(val);
    }

    public void addPlatformList(String platform) {
        platformList.add(platform);
    }

    public void setPlatformList(List<String> platformList) {
        this.platformList = platformList;
    }

    public List<String> getGenre() {
        return genre;
    }

    public void setGenre(List<String> genre) {
        this.genre = genre;
    }

    public int[] getPriceRange() {
        return priceRange;
    }

    public void setPriceRange(int[] priceRange) {
        this.priceRange = priceRange;
    }

    public String getConditionMin() {
        return conditionMin;
    }

    public void setConditionMin(String val) {
        conditionMin = val;
    }

    public String getShippingPaidBy() {
        return shippingPaidBy;
    }

    public void setShippingPaidBy(String val) {
        shippingPaidBy = val;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String val) {
        availability = val;
    }

    public int getDigital() {
        return digital;
    }

    public void setDigital(int val) {
        digital = val;
    }

    public String getDigitalDeliverable() {
        return digitalDeliverable;
    }

    public void setDigitalDeliverable(String val) {
        digitalDeliverable = val;
    }

    public int[] getShipsWithinDaysRange() {
        return shipsWithinDaysRange;
    }

    public void setShipsWithinDaysRange(int[] shipsWithinDaysRange) {
        this.shipsWithinDaysRange = shipsWithinDaysRange;
    }

    public boolean isNotifyMe() {
        return notifyMe;
    }

    public void setNotifyMe(boolean val) {
        notifyMe = val;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String val) {
        label = val;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date val) {
        created = val;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String val) {
        upc = val;
    }

    public List<String> getUpcList() {
        return upcList;
    }

    public void setUpcList(List<String> upcList) {
        this.upcList = upcList;
    }

    /**
     * The id is the formatted created date, or "" when no date is set, as for a filter that has
     * never been saved.
     */
    public String getSearchId() {
        String retval = "";
        if (created != null) {
            retval = Helper.formatDate(created);
        }
        return retval;
    }

    public void setTarget(String val) {
        target = val;
    }

    public void setItemId(String val) {
        itemId = val;
    }

    public void setPaint(String val) {
        paint = val;
    }

    public void setCertification(String val) {
        certification = val;
    }

    public String getTarget() {
        return target;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPaint() {
        return paint;
    }

    public String getCertification() {
        return certification;
    }

    /**
     * Counts how many of seven settings differ from their defaults; category, platform, genre, UPC
     * and delivery settings are not counted. For example, digital 1 plus keywords "x" with
     * everything else at defaults gives 2.
     */
    public int countSetting() {
        int retval = 0;
        if (digital != ANY_MEDIA) { // 0=physical; 1=digital
            retval++;
        }

        if (shippingPaidBy != null && !shippingPaidBy.equals(PAID_BY_ANY)) {
            retval++;
        }

        if (availability != null && !availability.equals(AVAILABILITY_ANY)) {
            retval++;
        }

        if (priceRange != null && priceRange.length == 2
                && (priceRange[0] != PRICE_MIN || priceRange[1] != PRICE_MAX)) {
            retval++;
        }

        if (sortBy != null && sortBy.size() > 0 && !sortBy.get(0).equals(SORT_BY_RELEVANCE)) {
            retval++;
        }

        if (conditionMin != null && !conditionMin.isEmpty() && !conditionMin.equals("poor")) {
            retval++;
        }

        if (keywords != null && !keywords.isEmpty()) {
            retval++;
        }
        return retval;
    }

    /**
     * Object.clone copies field references, so the clone shares lists and arrays with this filter
     * just as the copy constructor does.
     */
    public Object clone() throws CloneNotSupportedException{
        return super.clone();
    }
}
