/*
 * Pairs a name with an int image value; the no-argument constructor leaves the name null and the
 * image 0 until the setters run.
 */
package com.obderen.traderflip.model;

public class ItemImageSelector
{
    private String mName;
    private int mImage;

    public ItemImageSelector(){

    }

    public ItemImageSelector(String name, int imageId) {
        mName = name;
        mImage = imageId;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setImage(int mImage) {
        this.mImage = mImage;
    }

    public String getName() {
        return mName;
    }

    public int getImage() {
        return mImage;
    }
}
