/*
 * Holds a user's browse filter: a map of categories keyed by id, a price range, a minimum
 * condition and an availability value. The JSON constructor and parseBrowsePreference read the
 * same keys with the same defaults. toJSONObject writes those keys back. A Parcel carries the
 * category map inside a Bundle ahead of four primitive fields. Category ids are map keys, so a
 * second category with the same id replaces the first.
 */
package com.obderen.traderflip.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowsePreference implements Parcelable
{
    /**
     * Keyed by CategoryObject.getId(); HashMap iteration order is not defined, so the category
     * array from toJSONObject can differ in order from the input.
     */
    private HashMap<String, CategoryObject> categories;
    private int minPrice;
    private int maxPrice;
    private String conditionMin;
    private String availability;

    // Default constructor
    public BrowsePreference() {
        // Defaults match the fallbacks used when JSON lacks the keys, so a fresh object and one
        // parsed from an empty JSON object hold the same values.
        categories = new HashMap<String, CategoryObject>();
        minPrice = 0;
        maxPrice = Integer.MAX_VALUE; // Max int
        conditionMin = "poor";
        availability = "any";
    }

    public BrowsePreference(Parcel in) {
        // Reads the Bundle that writeToParcel writes first, passing the CategoryObject class
        // loader so the map's values can be resolved.
        categories = (HashMap)in.readBundle(CategoryObject.class.getClassLoader()).getSerializable("categories");
        minPrice = in.readInt();
        maxPrice = in.readInt();
        conditionMin = in.readString();
        availability = in.readString();
    }

    public BrowsePreference(JSONObject jsonObject)
    {
        categories = new HashMap<String, CategoryObject>();

        setMinPrice(jsonObject.optInt("min_price", 0));
        setMaxPrice(jsonObject.optInt("max_price", Integer.MAX_VALUE));
        setConditionMin(jsonObject.optString("search_condition_min", "poor"));
        setAvailability(jsonObject.optString("search_status", "any"));

        JSONArray jsonArray = jsonObject.optJSONArray("categories");

        if(jsonArray != null)
        {
            try
            {
                // A JSONException from any element ends the loop, keeping categories added before
                // it and dropping the rest.
                for(int i = 0; i < jsonArray.length(); ++i)
                {
                    CategoryObject c = CategoryObject.parseCategoryObject(jsonArray.getJSONObject(i));

                    categories.put(c.getId(), c);
                }
            }
            catch(JSONException e)
            {
                // Ignore
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order here must match the Parcel constructor: Bundle, min price, max price, condition,
        // availability.
        Bundle bundle = new Bundle();
        bundle.putSerializable("categories",categories);
        parcel.writeBundle(bundle);
        parcel.writeInt(minPrice);
        parcel.writeInt(maxPrice);
        parcel.writeString(conditionMin);
        parcel.writeString(availability);
    }

    public static final Creator<BrowsePreference> CREATOR = new Creator<BrowsePreference>() {
        public BrowsePreference createFromParcel(Parcel in) {
            return new BrowsePreference(in);
        }

        public BrowsePreference[] newArray(int size) {
            return new BrowsePreference[size];
        }
    };

    public JSONObject toJSONObject()
    {
        // Returns null when any put throws JSONException, rather than a partial object.
        JSONObject jsonObject = new JSONObject();

        try
        {
            JSONArray jsonArray = new JSONArray();

            Iterator<String> iter = categories.keySet().iterator();

            while(iter.hasNext())
            {
                String id = iter.next();

                CategoryObject category = categories.get(id);

                jsonArray.put(category.toJSONObject());
            }

            // Keys written here are the same ones the parsers read, so this output parses back
            // into the same set of fields.
            jsonObject.put("categories", jsonArray);
            jsonObject.put("min_price", minPrice);
            jsonObject.put("max_price", maxPrice);
            jsonObject.put("search_condition_min", conditionMin);
            jsonObject.put("search_status", availability);
        }
        catch (JSONException e)
        {
            jsonObject = null;
        }

        return jsonObject;
    }

    public static BrowsePreference parseBrowsePreference(JSONObject item)
    {
        // Gives the same result as the JSON constructor, but routed through the setters and
        // putCategory.
        BrowsePreference browsePref = new BrowsePreference();

        browsePref.setAvailability(item.optString("search_status", "any"));
        browsePref.setConditionMin(item.optString("search_condition_min", "poor"));
        browsePref.setMaxPrice(item.optInt("max_price", Integer.MAX_VALUE));
        browsePref.setMinPrice(item.optInt("min_price", 0));

        JSONArray jsonArray = item.optJSONArray("categories");

        if(jsonArray != null)
        {
            try
            {
                for(int i = 0; i < jsonArray.length(); ++i)
                {
                    CategoryObject c = CategoryObject.parseCategoryObject(jsonArray.getJSONObject(i));

                    browsePref.putCategory(c);
                }
            }
            catch(JSONException e)
            {
                // Ignore
            }
        }

        return browsePref;
    }

    public void putCategory(CategoryObject category)
    {
        categories.put(category.getId(), category);
    }

    public CategoryObject getCategory(String id)
    {
        // Returns null when no category has that id.
        return categories.get(id);
    }


    public int getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(int minPrice) {
        this.minPrice = minPrice;
    }

    public int getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(int maxPrice) {
        this.maxPrice = maxPrice;
    }

    public String getConditionMin() {
        return conditionMin;
    }

    public void setConditionMin(String conditionMin) {
        this.conditionMin = conditionMin;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    @Override
    public String toString()
    {
        return toJSONObject().toString();
    }
}
