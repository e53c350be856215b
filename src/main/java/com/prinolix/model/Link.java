/*
 * Holds one playable file as ten strings and two ints. As a Parcelable it crosses Intents by
 * writing the ten strings and then width and height, and the Parcel constructor reads them back in
 * exactly that order.
 */
package com.prinolix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playable file of a detail (a movie or an episode): the film id and servers that vodStart
 * takes, its name, duration in milliseconds and size. Passed to PlayActivity in a list.
 */
public class Link implements Parcelable {
    private String servertype;
    private String filmid;
    private String filmname;
    private String format;
    private String type;
    private String vodid;
    private String server1;
    private String server2;
    private String server3;
    /**
     * Duration is kept as text, and callers convert it themselves.
     */
    private String duration;
    /**
     * Width and height are primitives, so a Link with nothing set carries 0 for both, not null.
     */
    private int width;
    private int height;

    public Link() {

    }

    /**
     * Reads the strings first and then the two ints, matching writeToParcel; reordering either
     * side shifts every later field and mixes up the values.
     */
    protected Link(Parcel in) {
        servertype = in.readString();
        filmid = in.readString();
        filmname = in.readString();
        format = in.readString();
        type = in.readString();
        vodid = in.readString();
        server1 = in.readString();
        server2 = in.readString();
        server3 = in.readString();
        duration = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(servertype);
        dest.writeString(filmid);
        dest.writeString(filmname);
        dest.writeString(format);
        dest.writeString(type);
        dest.writeString(vodid);
        dest.writeString(server1);
        dest.writeString(server2);
        dest.writeString(server3);
        dest.writeString(duration);
        // The ints are written after all the strings; a new field must take the same slot here and
        // in the Parcel constructor.
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Android finds this public static field by name when it unparcels a Link, including each
     * element of a parcelled list of Links.
     */
    public static final Creator<Link> CREATOR = new Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel in) {
            return new Link(in);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };

    /**
     * Several fields, this one among them, have a setter and no getter; their values still travel
     * through the Parcel.
     */
    public void setServertype(String servertype) {
        this.servertype = servertype;
    }

    public String getFilmid() {
        return filmid;
    }

    public void setFilmid(String filmid) {
        this.filmid = filmid;
    }

    public String getFilmname() {
        return filmname;
    }

    public void setFilmname(String filmname) {
        this.filmname = filmname;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVodid(String vodid) {
        this.vodid = vodid;
    }

    public String getServer1() {
        return server1;
    }

    public void setServer1(String server1) {
        this.server1 = server1;
    }

    public void setServer2(String server2) {
        this.server2 = server2;
    }

    public void setServer3(String server3) {
        this.server3 = server3;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
