/*
 * Represents a promotion read from the server's JSON and passed between Android components as a
 * Parcel. The JSON constructor and parsePromotions build instances from server data, parsing start
 * and end times with the private parseDateTime. writeToParcel formats those times into the same
 * UTC text pattern, which the Parcel constructor parses again. Both list fields are created in
 * every constructor, so they are non-null after construction, and isPromoUnlimited treats one
 * reserved maximum-usage value as meaning no limit.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionObject implements Parcelable {
    private static final String TAG = "PromotionObject";

    public static final String ID                       = "id";
    public static final String NAME                     = "name";
    public static final String DESCRIPTION              = "description";
    public static final String BANNER_URL               = "banner_url";
    public static final String START_DATETIME           = "start_datetime";
    public static final String END_DATETIME             = "end_datetime";
    public static final String PROMOTION_SUBJECT        = "promotion_subject";
    public static final String CONDITION                = "condition";
    public static final String PRICE_MIN                = "price_min";
    public static final String REWARD_AMOUNT            = "reward_amount";
    public static final String REWARD_EXPIRES           = "reward_expire_in_days";
    public static final String ELIGIBILITY_COUNT        = "eligibility_count";
    public static final String PROMOTION_MAX_USAGE      = "promotion_max_usage";
    public static final String USAGE_COUNT              = "usage_count";
    public static final String QUALIFIED_CATEGORIES     = "qualified_categories";
    public static final String UPCS                     = "upcs";
    public static final String CREATED                  = "created";
    public static final String UPDATED                  = "updated";

    public static final String PROMO_BUYER              = "buyer";
    public static final String PROMO_SELLER             = "seller";

    // Special case of max promo usage (unlimited promotion)
    private static final long PROMO_UNLIMITED_USAGE     = (Long.MAX_VALUE) >> 1;

    private String id;
    private String name;
    private String description;
    private String bannerUrl;
    private Date startDatetime;
    private Date endDatetime;
    private String promotionSubject;
    private String condition;
    private int priceMin;
    private int rewardAmount;
    private int rewardExpiresInDays;
    private int eligibilityCount;
    /**
     * Held as a long so it can carry the reserved unlimited value, which is far beyond int range.
     */
    private long promotionMaxUsage;
    private int usageCount;
    private ArrayList<String> qualifiedCategories;
    private ArrayList<String> upcs;
    private Date created;
    private Date updated;

    /**
     * Only creates the two lists; the Parcel constructor calls this first because readStringList
     * fills an existing list and would fail on a null one.
     */
    public PromotionObject() {
        qualifiedCategories = new ArrayList<>();
        upcs = new ArrayList<>();
    }

    /**
     * Missing scalar keys give an empty string or zero, and dates pass through parseDateTime,
     * which yields null for missing or malformed text. This constructor does not call this(), so
     * it creates both lists itself below.
     */
    public PromotionObject(JSONObject jsonObject) {
        setId(jsonObject.optString(ID));
        setName(jsonObject.optString(NAME));
        setDescription(jsonObject.optString(DESCRIPTION));
        setBannerUrl(jsonObject.optString(BANNER_URL));
        setStartDatetime(parseDateTime(jsonObject.optString(START_DATETIME)));
        setEndDatetime(parseDateTime(jsonObject.optString(END_DATETIME)));
        setPromotionSubject(jsonObject.optString(PROMOTION_SUBJECT));
        setCondition(jsonObject.optString(CONDITION));
        setPriceMin(jsonObject.optInt(PRICE_MIN));
        setRewardAmount(jsonObject.optInt(REWARD_AMOUNT));
        setRewardExpiresInDays(jsonObject.optInt(REWARD_EXPIRES));
        setEligibilityCount(jsonObject.optInt(ELIGIBILITY_COUNT));
        setPromotionMaxUsage(jsonObject.optLong(PROMOTION_MAX_USAGE));
        setUsageCount(jsonObject.optInt(USAGE_COUNT));

        // getJSONArray throws when the key is missing or not an array; the exception is caught and
        // printed, leaving the list empty or holding the items added before it was thrown.
        qualifiedCategories = new ArrayList<>();
        try {
            JSONArray qualifiedCatsJSON =
                    jsonObject.getJSONArray(QUALIFIED_CATEGORIES);
            for (int i = 0; i < qualifiedCatsJSON.length(); i++) {
                qualifiedCategories.add(qualifiedCatsJSON.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same pattern as the category list: any failure leaves upcs empty or partly filled, never
        // null.
        upcs = new ArrayList<>();
        try {
            JSONArray upcJSON = jsonObject.getJSONArray(UPCS);
            for (int i = 0; i < upcJSON.length(); i++) {
                upcs.add(upcJSON.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected PromotionObject(Parcel in) {
        this();
        id = in.readString();
        name = in.readString();
        description = in.readString();
        bannerUrl = in.readString();
        // Dates come back as formatted strings, and the empty string written for a null date
        // parses back to null.
        startDatetime = parseDateTime(in.readString());
        endDatetime = parseDateTime(in.readString());
        promotionSubject = in.readString();
        condition = in.readString();
        priceMin = in.readInt();
        rewardAmount = in.readInt();
        rewardExpiresInDays = in.readInt();
        eligibilityCount = in.readInt();
        promotionMaxUsage = in.readLong();
        usageCount = in.readInt();
        // readStringList clears the given list and fills it in place, in the order writeStringList
        // wrote it.
        in.readStringList(qualifiedCategories);
        in.readStringList(upcs);
    }

    public static final Parcelable.Creator<PromotionObject> CREATOR = new Parcelable.Creator<PromotionObject>() {
        @Override
        public PromotionObject createFromParcel(Parcel in) {
            return new PromotionObject(in);
        }

        @Override
        public PromotionObject[] newArray(int size) {
            return new PromotionObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(bannerUrl);

        // Same pattern and UTC zone as parseDateTime, so the strings parse back on the other side;
        // the pattern has no milliseconds, so a time carrying milliseconds returns truncated to
        // the second. The quoted Z is literal text, which is why the zone is set explicitly.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("Zulu"));
        // Writing an empty string keeps the slot, so later reads stay aligned, and parseDateTime
        // turns it back into null.
        if (startDatetime != null) {
            dest.writeString(df.format(startDatetime));
        } else {
            dest.writeString("");
        }
        if (endDatetime != null) {
            dest.writeString(df.format(endDatetime));
        } else {
            dest.writeString("");
        }

        dest.writeString(promotionSubject);
        dest.writeString(condition);
        dest.writeInt(priceMin);
        dest.writeInt(rewardAmount);
        dest.writeInt(rewardExpiresInDays);
        dest.writeInt(eligibilityCount);
        dest.writeLong(promotionMaxUsage);
        dest.writeInt(usageCount);
        dest.writeStringList(qualifiedCategories);
        dest.writeStringList(upcs);
    }

    /**
     * A non-object element makes getJSONObject throw, which ends the loop, so the returned list
     * holds only the promotions before that element; an empty array gives an empty list.
     */
    public static List<PromotionObject> parsePromotions(JSONArray data) {
        ArrayList<PromotionObject> list = new ArrayList<>();
        try {
            int length = data.length();
            for (int i = 0; i < length; i++) {
                PromotionObject promotion = new PromotionObject(data.getJSONObject(i));
                list.add(promotion);
            }
        } catch (JSONException e) {
            Log.d(TAG, e.toString(), e);
        }
        return list;
    }

    /**
     * True only on an exact match with PROMO_UNLIMITED_USAGE, which is Long.MAX_VALUE shifted
     * right one bit: 9223372036854775807 >> 1 = 4611686018427387903. Any other value, larger or
     * smaller, counts as limited here.
     */
    public boolean isPromoUnlimited() {
        return promotionMaxUsage == PROMO_UNLIMITED_USAGE;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public Date getStartDatetime() {
        return startDatetime;
    }

    public void setStartDatetime(Date startDatetime) {
        this.startDatetime = startDatetime;
    }

    public Date getEndDatetime() {
        return endDatetime;
    }

    public void setEndDatetime(Date endDatetime) {
        this.endDatetime = endDatetime;
    }

    public String getPromotionSubject() {
        return promotionSubject;
    }

    public void setPromotionSubject(String promotionSubject) {
        this.promotionSubject = promotionSubject;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public int getPriceMin() {
        return priceMin;
    }

    public void setPriceMin(int priceMin) {
        this.priceMin = priceMin;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public void setRewardAmount(int rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    public int getRewardExpiresInDays() {
        return rewardExpiresInDays;
    }

    public void setRewardExpiresInDays(int rewardExpiresInDays) {
        this.rewardExpiresInDays = rewardExpiresInDays;
    }

    public int getEligibilityCount() {
        return eligibilityCount;
    }

    public void setEligibilityCount(int eligibilityCount) {
        this.eligibilityCount = eligibilityCount;
    }

    public long getPromotionMaxUsage() {
        return promotionMaxUsage;
    }

    public void setPromotionMaxUsage(long promotionMaxUsage) {
        this.promotionMaxUsage = promotionMaxUsage;
    }

    public int getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(int usageCount) {
        this.usageCount = usageCount;
    }

    /**
     * Returns the field itself, so a caller's changes to the list are seen by this object and by
     * the next writeToParcel.
     */
    public ArrayList<String> getQualifiedCategories() {
        return qualifiedCategories;
    }

    public void setQualifiedCategories(ArrayList<String> qualifiedCategories) {
        this.qualifiedCategories = qualifiedCategories;
    }

    public ArrayList<String> getUpcs() {
        return upcs;
    }

    public void setUpcs(ArrayList<String> upcs) {
        this.upcs = upcs;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * Returns null for null or empty input and for text that does not match the pattern, printing
     * the ParseException. A new formatter is made on each call, so no SimpleDateFormat instance is
     * shared between calls. The text must end in a literal Z, so a numeric offset such as +02:00
     * fails to parse.
     */
    private Date parseDateTime(String ts) {
        Date d = null;
        if (ts != null && !ts.isEmpty()) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            df.setTimeZone(TimeZone.getTimeZone("Zulu"));
            try {
                d = df.parse(ts);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return d;
    }
}
