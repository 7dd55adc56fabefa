/*
 * Describes one photo: an id, a status string, view and manage URLs, and a display order.
 * Instances come from constructors, from a JSON object plus a separately supplied id, or from a
 * Parcel. The static toJSON writes all five fields back out. Parcel writing and reading use the
 * same fixed field order.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoObject implements Parcelable
{
    public final static String PHOTO_ID                     = "id";
    public final static String PHOTO_STATUS                 = "status";
    public final static String PHOTO_PENDING                = "pending";
    public final static String PHOTO_VIEW_URL               = "view_url";
    public final static String PHOTO_MANAGE_URL             = "manage_url";
    public final static String PHOTO_DISPLAY_ORDER          = "display_order";

    /**
     * With the no-argument or String-only constructors these stay null, and displayOrder stays 0.
     */
    private String id;
    private String status;
    private String viewURL;
    private String manageURL;
    private int displayOrder;

    public PhotoObject ()
    {

    }

    public PhotoObject(String id, String status, String viewURL, String manageURL)
    {
        this.id = id;
        this.status = status;
        this.viewURL = viewURL;
        this.manageURL = manageURL;
    }

    /**
     * The id is taken from the argument, not from the JSON object, even though toJSON writes it
     * under "id". A missing display_order becomes -1, while the String constructors leave it at 0.
     * Missing string keys become "".
     */
    public PhotoObject(JSONObject jsonObject, String id)
    {
        this.id = id;
        this.status = jsonObject.optString(PHOTO_STATUS);
        this.viewURL = jsonObject.optString(PHOTO_VIEW_URL);
        this.manageURL = jsonObject.optString(PHOTO_MANAGE_URL);
        this.displayOrder = jsonObject.optInt(PHOTO_DISPLAY_ORDER, -1);
    }

    public PhotoObject(String id, String status, String viewURL)
    {
        this.id = id;
        this.status = status;
        this.viewURL = viewURL;
    }

    /**
     * Package-private and used by CREATOR. Reads id, status, viewURL, manageURL and displayOrder
     * in the order writeToParcel writes them.
     */
    PhotoObject(Parcel in)
    {
        this.id = in.readString();
        this.status = in.readString();
        this.viewURL = in.readString();
        this.manageURL = in.readString();
        this.displayOrder = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.id);
        parcel.writeString(this.status);
        parcel.writeString(this.viewURL);
        parcel.writeString(this.manageURL);
        parcel.writeInt(this.displayOrder);
    }

    /**
     * photoObject must be non-null. A JSONException discards the partly built object and returns
     * null, so callers must handle a null result.
     */
    public static JSONObject toJSON(PhotoObject photoObject)
    {
        JSONObject jsonObject;

        try
        {
            jsonObject = new JSONObject();

            jsonObject.put(PHOTO_ID, photoObject.getId());
            jsonObject.put(PHOTO_STATUS, photoObject.getStatus());
            jsonObject.put(PHOTO_VIEW_URL, photoObject.getViewURL());
            jsonObject.put(PHOTO_MANAGE_URL, photoObject.getManageURL());
            jsonObject.put(PHOTO_DISPLAY_ORDER, photoObject.getDisplayOrder());

        }
        catch (JSONException je)
        {
            jsonObject = null;
        }

        return jsonObject;
    }

    public String getId()
    {
        return this.id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getStatus()
    {
        return this.status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getViewURL()
    {
        return this.viewURL;
    }

    public void setViewURL(String viewURL)
    {
        this.viewURL = viewURL;
    }

    public String getManageURL()
    {
        return this.manageURL;
    }

    public void setManageURL(String manageURL)
    {
        this.manageURL = manageURL;
    }

    public int getDisplayOrder()
    {
        return this.displayOrder;
    }

    public void setDisplayOrder(int displayOrder)
    {
        this.displayOrder = displayOrder;
    }

    public static final Creator<PhotoObject> CREATOR = new Creator<PhotoObject>() {
        @Override
        public PhotoObject createFromParcel(Parcel in) {
            return new PhotoObject(in);
        }

        @Override
        public PhotoObject[] newArray(int size) {
            return new PhotoObject[size];
        }
    };
}
