/*
 * Builds a search filter from a server JSON object by filling values and collections inherited
 * from SearchFilterObject, after the superclass constructor has read the same object. Some keys
 * accept either one string or an array, while others are read only as arrays. Parceling is left
 * wholly to the superclass, and this class only supplies a creator of its own type.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFeaturedObject extends SearchFilterObject {
    private static final String TAG = "SearchFeaturedObject";

    /**
     * The keyword text comes from the term key and availability from the status key.
     */
    public static final String KEYWORDS             = "term";
    public static final String CATEGORY             = "category";
    public static final String PLATFORM             = "platform";
    public static final String GENRE                = "genre";
    public static final String PRICE_RANGE          = "price";
    public static final String SORT_BY              = "sort_by";
    public static final String OWNER_ID             = "owner";
    public static final String CONDITION_MIN        = "condition_min";
    public static final String AVAILABILITY         = "status";
    public static final String SHIPPING_PAID_BY     = "shipping_paid_by";
    public static final String UPC                  = "upc";
    public static final String DIGITAL              = "digital";

    public SearchFeaturedObject() {
    }

    /**
     * Values are appended to the inherited lists, so anything super(jsonObject) already put there
     * is kept. A category given as a string becomes a one-item list, an array is copied element by
     * element, and any other type is ignored.
     */
    public SearchFeaturedObject(JSONObject jsonObject) {
        super(jsonObject);
        setKeywords(jsonObject.optString(KEYWORDS));
        if (jsonObject.opt(CATEGORY) instanceof JSONArray) {
            JSONArray categoryListJSON = jsonObject.optJSONArray(CATEGORY);
            if (categoryListJSON != null) {
                for (int i = 0; i < categoryListJSON.length(); i++) {
                    categoryList.add(categoryListJSON.optString(i));
                }
            }
        }
        else if (jsonObject.opt(CATEGORY) instanceof String)
        {
            String category = jsonObject.optString(CATEGORY);
            categoryList.add(category);
        }
        JSONArray platformListJSON = jsonObject.optJSONArray(PLATFORM);
        if (platformListJSON != null) {
            for (int i = 0; i < platformListJSON.length(); i++) {
                platformList.add(platformListJSON.optString(i));
            }
        }

        JSONArray genreListJSON = jsonObject.optJSONArray(GENRE);
        if (genreListJSON != null) {
            for (int i = 0; i < genreListJSON.length(); i++) {
                genre.add(genreListJSON.optString(i));
            }
        }

        // Copies into the inherited priceRange array by position; a null or non-numeric entry
        // becomes Integer.MAX_VALUE, so [10, null] gives 10 and then Integer.MAX_VALUE.
        JSONArray priceRangeJSON = jsonObject.optJSONArray(PRICE_RANGE);
        if (priceRangeJSON != null) {
            for (int i = 0; i < priceRangeJSON.length(); i++) {
                priceRange[i] = priceRangeJSON.optInt(i, Integer.MAX_VALUE);
            }
        }

        JSONArray sortByJSON = jsonObject.optJSONArray(SORT_BY);
        if (sortByJSON != null) {
            for (int i = 0; i < sortByJSON.length(); i++) {
                sortBy.add(sortByJSON.optString(i));
            }
        }
        setOwnerId(jsonObject.optString(OWNER_ID));
        setConditionMin(jsonObject.optString(CONDITION_MIN));
        setShippingPaidBy(jsonObject.optString(SHIPPING_PAID_BY));
        setAvailability(jsonObject.optString(AVAILABILITY));
        setUpc(jsonObject.optString(UPC));
        jsonObject.optJSONArray(UPC);
        // The upc value may come as a single string or as a list
        if (jsonObject.opt(UPC) instanceof JSONArray) {
            JSONArray upcListJSON = jsonObject.optJSONArray(UPC);
            if (upcListJSON != null) {
                for (int i = 0; i < upcListJSON.length(); i++) {
                    upcList.add(upcListJSON.optString(i));
                }
            }
        }
        else if (jsonObject.opt(UPC) instanceof String)
        {
            String upc = jsonObject.optString(UPC);
            upcList.add(upc);
        }

        // 1 = digital, 0 = physical, -1 = not specified
        try {
            // getBoolean throws for a missing key, or for a value that is neither a boolean nor
            // the text true or false, and the catch turns that into ANY_MEDIA.
            digital = jsonObject.getBoolean(DIGITAL) ? DIGITAL_MEDIA : PHYSICAL_MEDIA;
        } catch (JSONException e) {
            digital = ANY_MEDIA;
        }
    }

    /**
     * Delegates entirely to the superclass; writeToParcel writes nothing extra, so both sides stay
     * aligned.
     */
    SearchFeaturedObject(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
    }

    /**
     * Its own creator makes unparceled objects SearchFeaturedObject instances rather than the
     * superclass type.
     */
    public static final Parcelable.Creator<SearchFeaturedObject> CREATOR = new Parcelable.Creator<SearchFeaturedObject>() {
        @Override
        public SearchFeaturedObject createFromParcel(Parcel in) {
            return new SearchFeaturedObject(in);
        }

        @Override
        public SearchFeaturedObject[] newArray(int size) {
            return new SearchFeaturedObject[size];
        }
    };
}
