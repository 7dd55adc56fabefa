/*
 * Holds a name, content text and an image given either as an int or as a URL string, and moves all
 * four across a Parcel in a fixed order. getImageChoice picks between the two image forms,
 * preferring the URL whenever it is non-empty.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemDetails implements Parcelable {
    private String mName;
    private String mContent;
    private int mImage;
    private String mImageUrl;

    public ItemDetails() {
        mName = "";
        mContent = "";
        mImage = 0;
        mImageUrl = "";
    }

    public ItemDetails(String name, String content, int image) {
        mName = name;
        mContent = content;
        mImage = image;
        mImageUrl = "";
    }

    public ItemDetails(String name, String content, String imageUrl) {
        mName = name;
        mContent = content;
        // mImage is not assigned here, so it keeps Java's default of 0.
        mImageUrl = imageUrl;
    }

    protected ItemDetails(Parcel in) {
        // Defaults run first, then every field is overwritten in the order writeToParcel uses:
        // name, content, int image, URL.
        this();
        mName = in.readString();
        mContent = in.readString();
        mImage = in.readInt();
        mImageUrl = in.readString();
    }

    public static final Creator<ItemDetails> CREATOR = new Creator<ItemDetails>() {
        @Override
        public ItemDetails createFromParcel(Parcel in) {
            return new ItemDetails(in);
        }

        @Override
        public ItemDetails[] newArray(int size) {
            return new ItemDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mContent);
        dest.writeInt(mImage);
        dest.writeString(mImageUrl);
    }

    public Object getImageChoice()
    {
        // Returns the URL string when it is non-empty, otherwise the int boxed as an Integer; for
        // example an empty URL and image 5 give Integer 5, so callers must check the runtime type.
        return mImageUrl.isEmpty() ? mImage : mImageUrl;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setContent(String mContent) {
        this.mContent = mContent;
    }

    public void setImage(int mImage) {
        this.mImage = mImage;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getName() {
        return mName;
    }

    public String getContent() {
        return mContent;
    }

    public int getImage() {
        return mImage;
    }

    public String getImageUrl()
    {
        return mImageUrl;
    }

}
