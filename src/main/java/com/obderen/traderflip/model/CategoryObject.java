/*
 * Describes one category with its label, flags, image references, sort order and a list of
 * PlatformObject sub-categories, and converts it to and from JSON and a Parcel.
 * parseCategoryObject reads each field with opt getters and builds the sub-category list through
 * PlatformObject.parsePlatformObject. toJSONObject writes the same keys back, including each
 * sub-category via PlatformObject.toJSONObject. The Parcel layout is a fixed sequence of strings,
 * three flag bytes, an int, a typed PlatformObject array and two more strings. writeToParcel and
 * the Parcel constructor must keep that order.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryObject implements Parcelable
{
    /**
     * Category id values exposed for callers; this class itself does not check ids against them.
     */
    public static final String CATEGORY_GAMES = "GAMES";
    public static final String CATEGORY_DIGITAL_INGAME = "DIGITAL_INGAME";
    public static final String CATEGORY_STATUSES = "STATUSES";

    private String id;
    private String label;
    private boolean scanEnabled;
    private boolean digitalEnabled;
    private boolean digitalOnly;
    private String image;
    private String imageOrange;
    private int order;
    /**
     * Starts as an empty list so toJSONObject can iterate it even when the JSON had no
     * sub-categories; setSubCategories replaces the reference rather than copying.
     */
    private List<PlatformObject> subCategories;
    /**
     * Serialized under the JSON key platform, not under a key named after the field.
     */
    private String subCategoriesId;
    private String subCategoriesLabel;

    public CategoryObject()
    {
        // Default state is empty strings, false flags, order 0 and an empty sub-category list,
        // which parseCategoryObject then overwrites field by field.
        id = "";
        label = "";
        scanEnabled = false;
        digitalEnabled = false;
        digitalOnly = false;
        image = "";
        imageOrange = "";
        order = 0;
        subCategories = new ArrayList<PlatformObject>();
        subCategoriesId = "";
        subCategoriesLabel = "";
    }


    CategoryObject(Parcel in) {
        this();
        id = in.readString();
        label = in.readString();
        // Booleans travel as single bytes, 1 for true and 0 for false, so any nonzero byte reads
        // as true.
        scanEnabled = in.readByte() != 0;
        digitalEnabled = in.readByte() != 0;
        digitalOnly = in.readByte() != 0;
        image = in.readString();
        imageOrange = in.readString();
        order = in.readInt();
        // Reads the typed array written by writeToParcel and wraps it in an ArrayList, since the
        // list from Arrays.asList is fixed-size and later additions would fail.
        PlatformObject[] platforms = in.createTypedArray(PlatformObject.CREATOR);
        subCategories = new ArrayList<PlatformObject>(Arrays.asList(platforms));
        subCategoriesId = in.readString();
        subCategoriesLabel = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CategoryObject> CREATOR = new Creator<CategoryObject>() {
        @Override
        public CategoryObject createFromParcel(Parcel in) {
            return new CategoryObject(in);
        }

        @Override
        public CategoryObject[] newArray(int size) {
            return new CategoryObject[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(label);
        parcel.writeByte((byte) (scanEnabled ? 1 : 0));
        parcel.writeByte((byte) (digitalEnabled ? 1 : 0));
        parcel.writeByte((byte) (digitalOnly ? 1 : 0));
        parcel.writeString(image);
        parcel.writeString(imageOrange);
        parcel.writeInt(order);
        // Converts the list to an array for writeTypedArray; the flags are passed on to each
        // PlatformObject.
        parcel.writeTypedArray(subCategories.toArray(new PlatformObject[0]), i);
        parcel.writeString(subCategoriesId);
        parcel.writeString(subCategoriesLabel);
    }

    public JSONObject toJSONObject() {
        // Returns null instead of a partial object if any put throws JSONException.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", getId());
            jsonObject.put("label", getLabel());
            jsonObject.put("order", getOrder());
            jsonObject.put("scan_enabled", isScanEnabled());
            jsonObject.put("digital_enabled", isDigitalEnabled());
            jsonObject.put("digital_only", isDigitalOnly());
            jsonObject.put("image", getImage());
            jsonObject.put("image_orange", getImageOrange());
            // Key platform holds subCategoriesId and subcategory_label holds subCategoriesLabel,
            // matching what parseCategoryObject reads.
            jsonObject.put("platform", getSubCategoriesId());
            jsonObject.put("subcategory_label", getSubCategoriesLabel());

            JSONArray jsonArray = new JSONArray();

            for (PlatformObject p: getSubCategories()) {
                jsonArray.put(p.toJSONObject());
            }

            jsonObject.put("subcategories", jsonArray);
        } catch (JSONException e) {
            jsonObject = null;
        }

        return jsonObject;
    }

    public static CategoryObject parseCategoryObject(JSONObject item) {
        // Absent keys fall back to opt defaults: empty strings, order 0 and false flags.
        CategoryObject categoryObject = new CategoryObject();

        categoryObject.setId(item.optString("id"));
        categoryObject.setLabel(item.optString("label"));
        categoryObject.setOrder(item.optInt("order"));
        categoryObject.setScanEnabled(item.optBoolean("scan_enabled"));
        categoryObject.setDigitalEnabled(item.optBoolean("digital_enabled"));
        categoryObject.setDigitalOnly(item.optBoolean("digital_only"));
        categoryObject.setImage(item.optString("image"));
        categoryObject.setImageOrange(item.optString("image_orange"));
        categoryObject.setSubCategoriesId(item.optString("platform"));
        categoryObject.setSubCategoriesLabel(item.optString("subcategory_label"));

        JSONArray jsonArray = item.optJSONArray("subcategories");

        if(jsonArray != null) {
            // Sub-categories collect into a local list and are set only after every element
            // parses; a JSONException leaves the empty default list rather than a partial one.
            ArrayList<PlatformObject> platforms = new ArrayList<PlatformObject>();

            try {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    PlatformObject p = PlatformObject.parsePlatformObject(jsonArray.getJSONObject(i));

                    platforms.add(p);
                }

                categoryObject.setSubCategories(platforms);
            } catch (JSONException e) {
                // Ignore
            }
        }

        return categoryObject;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isScanEnabled() {
        return scanEnabled;
    }

    public void setScanEnabled(boolean scanEnabled) {
        this.scanEnabled = scanEnabled;
    }

    public boolean isDigitalEnabled() {
        return digitalEnabled;
    }

    public void setDigitalEnabled(boolean digitalEnabled) {
        this.digitalEnabled = digitalEnabled;
    }

    public boolean isDigitalOnly() {
        return digitalOnly;
    }

    public void setDigitalOnly(boolean digitalOnly) {
        this.digitalOnly = digitalOnly;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageOrange() {
        return imageOrange;
    }

    public void setImageOrange(String imageOrange) {
        this.imageOrange = imageOrange;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<PlatformObject> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(List<PlatformObject> subCategories) {
        // Stores the given list itself, so later changes by the caller show up here.
        this.subCategories = subCategories;
    }

    public String getSubCategoriesId() {
        return subCategoriesId;
    }

    public void setSubCategoriesId(String subCategoriesId) {
        this.subCategoriesId = subCategoriesId;
    }

    public String getSubCategoriesLabel() {
        return subCategoriesLabel;
    }

    public void setSubCategoriesLabel(String subCategoriesLabel) {
        this.subCategoriesLabel = subCategoriesLabel;
    }

}
