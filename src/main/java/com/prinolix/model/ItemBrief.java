/*
 * Holds seven string fields of a movie and sends them through an Intent as a Parcelable.
 * writeToParcel writes the fields in one fixed order, and the Parcel constructor reads them back
 * in that same order.
 */
package com.prinolix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The short form of a movie shown as a poster; handed to DetailActivity as the extra "BRIEF".
 */
public class ItemBrief implements Parcelable {
    private String cate;
    private String name;
    private String key;
    private String localImg;
    private String img;
    private String url;
    private String type;

    public ItemBrief() {

    }

    /**
     * Reads must follow writeToParcel's order exactly. A new field has to go at the same position
     * in both places, or every later field shifts into the wrong slot.
     */
    protected ItemBrief(Parcel in) {
        cate = in.readString();
        name = in.readString();
        key = in.readString();
        localImg = in.readString();
        img = in.readString();
        url = in.readString();
        type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so unset fields come back as null after the round trip.
        dest.writeString(cate);
        dest.writeString(name);
        dest.writeString(key);
        dest.writeString(localImg);
        dest.writeString(img);
        dest.writeString(url);
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Android looks up this public static field by name to rebuild the object from a Parcel, so it
     * must stay public static final.
     */
    public static final Creator<ItemBrief> CREATOR = new Creator<ItemBrief>() {
        @Override
        public ItemBrief createFromParcel(Parcel in) {
            return new ItemBrief(in);
        }

        @Override
        public ItemBrief[] newArray(int size) {
            return new ItemBrief[size];
        }
    };

    public String getCate() {
        return cate;
    }

    public void setCate(String cate) {
        this.cate = cate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLocalImg() {
        return localImg;
    }

    public void setLocalImg(String localImg) {
        this.localImg = localImg;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
