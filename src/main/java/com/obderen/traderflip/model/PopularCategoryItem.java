/*
 * Simple holder pairing a category id with an image URL, with no serialisation logic.
 */
package com.obderen.traderflip.model;

public class PopularCategoryItem {
    private String mImageUrl;
    private String mId;

    /**
     * Starts both fields as "" so the getters return non-null, whereas the two-argument
     * constructor stores whatever it is given, including null.
     */
    public PopularCategoryItem() {
        mImageUrl = "";
        mId = "";
    }

    public PopularCategoryItem(String id, String imageUrl) {
        this.mId = id;
        this.mImageUrl = imageUrl;
    }

    //
    // Setters / Getters
    //

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getId() {
        return mId;
    }
};
