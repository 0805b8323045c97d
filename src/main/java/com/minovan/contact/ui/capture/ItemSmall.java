package com.minovan.contact.ui.capture;

import com.google.gson.annotations.SerializedName;

public class ItemSmall implements Item {
    @SerializedName("image")
    public String mImageUrl;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("name")
    // 本地path
    private final String mName;
    @SerializedName("showTitle")
    private final Boolean mShowTitle;


    public ItemSmall(String imageUrl, String title, String name, Boolean showTitle) {
        mImageUrl = imageUrl;
        mTitle = title;
        mName = name;
        mShowTitle = showTitle;
    }
    public String getTitle() {
        return mTitle;
    }

    public String getName() {
        return mName;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public Boolean getShowTitle() {
        return mShowTitle;
    }

    @Override
    public int getType() {
        return ItemHolderFactory.ITEM_SMALL;
    }
}
