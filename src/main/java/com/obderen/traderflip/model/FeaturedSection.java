/*
 * Groups FeaturedObject entries under a section id and label. A Parcel carries the group as two
 * strings followed by a typed FeaturedObject array. The setter copies entries into the section's
 * own list, while the getter hands out that list itself.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeaturedSection implements Parcelable
{
    private String mId;
    private String mLabel;
    private ArrayList<FeaturedObject> mFeaturedList;

    public FeaturedSection() {
        mId = "";
        mLabel = "";
        mFeaturedList = new ArrayList<FeaturedObject>();
    }

    public FeaturedSection(Parcel in) {
        mId = in.readString();
        mLabel = in.readString();
        FeaturedObject[] featuredItems = in.createTypedArray(FeaturedObject.CREATOR);
        // Wrapped in an ArrayList because the list from Arrays.asList is fixed-size and the setter
        // later clears and refills this list.
        mFeaturedList = new ArrayList<FeaturedObject>(Arrays.asList(featuredItems));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FeaturedSection> CREATOR = new Creator<FeaturedSection>() {
        @Override
        public FeaturedSection createFromParcel(Parcel in) {
            return new FeaturedSection(in);
        }

        @Override
        public FeaturedSection[] newArray(int size) {
            return new FeaturedSection[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mId);
        parcel.writeString(mLabel);
        parcel.writeTypedArray(mFeaturedList.toArray(new FeaturedObject[0]), i);
    }

    public List<FeaturedObject> getFeaturedObjects() {
        // Returns the internal list, so callers that add or remove entries change the section
        // directly.
        return mFeaturedList;
    }


    public void setFeaturedObjects(List<FeaturedObject> listFeatured) {
        // clear runs before addAll, so the argument must be a list other than the one
        // getFeaturedObjects returns.
        this.mFeaturedList.clear();
        this.mFeaturedList.addAll(listFeatured);
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }

}
