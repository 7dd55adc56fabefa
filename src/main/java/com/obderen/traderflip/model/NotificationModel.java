/*
 * Represents one notification record: ids of owner, sender and trade, a type, text, a read flag
 * and created/updated strings. It is filled from a JSON object, from a Parcel, or through setters.
 * parseNotifications converts a JSON array of such objects into a list. writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationModel implements Parcelable
{
    private final static String TAG = "NotificationModel";

    public final static String ID = "id";
    public final static String OWNER = "owner";
    public final static String SENDER = "sender";
    public final static String TYPE = "type";
    public final static String TRADE_ID = "trade_id";
    public final static String TRADE_COMMENT = "trade_comment";
    public final static String SITE_INFO = "site_info";
    public final static String TEXT = "text";
    public final static String IS_READ = "is_read";
    public final static String CREATED = "created";
    public final static String UPDATED = "updated";

    /**
     * Empty-string defaults keep the getters non-null for a freshly built model. A setter given
     * null, or a Parcel holding null, can still put null back.
     */
    private String id = "";
    private String owner = "";
    private String sender = "";
    private String type = "";
    private String tradeId = "";
    private String text = "";
    private boolean isRead = false;
    private String created = "";
    private String updated = "";

    public NotificationModel()
    {

    }

    /**
     * Field order mirrors writeToParcel exactly. isRead comes back from a single byte, where any
     * non-zero value means true.
     */
    protected NotificationModel(Parcel in) {
        this.id = in.readString();
        this.owner = in.readString();
        this.sender = in.readString();
        this.type = in.readString();
        this.tradeId = in.readString();
        this.text = in.readString();
        this.isRead = in.readByte() != 0;
        this.created = in.readString();
        this.updated = in.readString();
    }

    /**
     * optString gives "" for a missing key, and optBoolean gives false when is_read is absent. A
     * partial JSON object therefore still produces a usable model.
     */
    public NotificationModel(JSONObject jsonObject)
    {
        this.id = jsonObject.optString(ID);
        this.owner = jsonObject.optString(OWNER);
        this.sender = jsonObject.optString(SENDER);
        this.type = jsonObject.optString(TYPE);
        this.tradeId = jsonObject.optString(TRADE_ID);
        this.text = jsonObject.optString(TEXT);
        this.isRead = jsonObject.optBoolean(IS_READ);
        this.created = jsonObject.optString(CREATED);
        this.updated = jsonObject.optString(UPDATED);
    }

    public String getId()
    {
        return this.id;
    }

    public String getOwner()
    {
        return this.owner;
    }

    public String getSender()
    {
        return this.sender;
    }

    public String getType()
    {
        return this.type;
    }

    public String getTradeId()
    {
        return this.tradeId;
    }

    public String getText()
    {
        return this.text;
    }

    public boolean getIsRead()
    {
        return this.isRead;
    }

    public String getCreated()
    {
        return this.created;
    }

    public String getUpdated()
    {
        return this.updated;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    public void setSender(String sender)
    {
        this.sender = sender;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setTradeId(String tradeId)
    {
        this.tradeId = tradeId;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setIsRead(boolean isRead)
    {
        this.isRead = isRead;
    }

    public void setCreated(String created)
    {
        this.created = created;
    }

    public void setUpdated(String updated)
    {
        this.updated = updated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.owner);
        dest.writeString(this.sender);
        dest.writeString(this.type);
        dest.writeString(this.tradeId);
        dest.writeString(this.text);
        // The boolean is packed as 1 or 0 so the Parcel constructor can decode it with readByte()
        // != 0.
        dest.writeByte((byte) (this.isRead ? 1 : 0));
        dest.writeString(this.created);
        dest.writeString(this.updated);
    }

    public static final Creator<NotificationModel> CREATOR = new Creator<NotificationModel>() {
        @Override
        public NotificationModel createFromParcel(Parcel source) {
            return new NotificationModel(source);
        }

        @Override
        public NotificationModel[] newArray(int size) {
            return new NotificationModel[size];
        }
    };

    /**
     * Elements are converted in array order. If one element is not a JSON object, getJSONObject
     * throws and the loop stops, and the exception is logged at debug level. The list built so far
     * is returned; for example, [obj, obj, "x", obj] gives two models. The array itself must be
     * non-null.
     */
    public static List<NotificationModel> parseNotifications(JSONArray data)
    {
        ArrayList<NotificationModel> list = new ArrayList<>();

        try
        {
            int length = data.length();
            for (int i = 0; i < length; i++)
            {
                NotificationModel notification = new NotificationModel(data.getJSONObject(i));
                list.add(notification);
            }
        }
        catch (JSONException je)
        {
            Log.d(TAG, je.toString(), je);
        }

        return list;
    }
}
