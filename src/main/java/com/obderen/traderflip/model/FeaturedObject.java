/*
 * Holds one featured entry: a label, an image URL, a query string and a nested
 * SearchFeaturedObject. A Parcel carries the three strings and then the nested object as a
 * Parcelable. The accessors named for a search filter object read and replace that nested
 * SearchFeaturedObject.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FeaturedObject implements Parcelable
{
    private String mLabel;
    private String mImageURL;
    private String mQuery;
    private SearchFeaturedObject mSearchFeaturedObject;

    public FeaturedObject() {
        mLabel = "";
        mImageURL = "";
        mQuery = "";
        // The nested object starts as a fresh instance, so a default-built entry never returns
        // null from getSearchFilterObject.
        mSearchFeaturedObject = new SearchFeaturedObject();
    }

    public FeaturedObject(Parcel in) {
        this();
        mLabel = in.readString();
        mImageURL = in.readString();
        mQuery = in.readString();
        // The nested object is read back with the app's class loader, which knows
        // SearchFeaturedObject. It must stay last to match writeParcelable's position.
        mSearchFeaturedObject = in.readParcelable(SearchFeaturedObject.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FeaturedObject> CREATOR = new Creator<FeaturedObject>() {
        @Override
        public FeaturedObject createFromParcel(Parcel in) {
            return new FeaturedObject(in);
        }

        @Override
        public FeaturedObject[] newArray(int size) {
            return new FeaturedObject[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order must match the Parcel constructor: label, image URL, query, then the nested
        // object.
        parcel.writeString(mLabel);
        parcel.writeString(mImageURL);
        parcel.writeString(mQuery);
        // writeParcelable records the object's class so readParcelable can find its CREATOR when
        // reading.
        parcel.writeParcelable(mSearchFeaturedObject, i);
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String mLabel) {
        this.mLabel = mLabel;
    }

    public String getImageURL() {
        return mImageURL;
    }

    public void setImageURL(String mImageURL) {
        this.mImageURL = mImageURL;
    }

    public String getQuery() {
        return mQuery;
    }

    public void setQuery(String mQuery) {
        this.mQuery = mQuery;
    }

    public SearchFeaturedObject getSearchFilterObject() {
        return mSearchFeaturedObject;
    }

    public void setSearchFilterObject(SearchFeaturedObject mSearchFilterObject) {
        this.mSearchFeaturedObject = mSearchFilterObject;
    }
}
