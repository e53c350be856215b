/*
 * A channel record that can travel between Android components as a Parcelable. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so adding or reordering
 * a field means changing both. CREATOR rebuilds instances and arrays from a Parcel.
 */
package com.example.jphd.coredata;

import android.os.Parcel;
import android.os.Parcelable;

public class Channel implements Parcelable {
    public String videoId;              //视频ID
    public String videoName;            //视频名称
    public String url;                  //直播源地址
    public String link;
    public String epgUrl;               //第三方EPG
    public String playbackUrl;          //回看拼接地址
    public String epg;                  //原EPG
    public String category;             //频道类别
    /**
     * Plain int, so it is written with writeInt rather than as a string.
     */
    public int indexInCategory;         //频道在类别中序号

    public Channel(){

    }

    /**
     * Read order must mirror writeToParcel; any string field may come back null.
     */
    public Channel(Parcel in){
        videoId = in.readString();
        videoName = in.readString();
        url = in.readString();
        link = in.readString();
        epgUrl = in.readString();
        playbackUrl = in.readString();
        epg = in.readString();
        category = in.readString();
        indexInCategory = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeString(videoName);
        dest.writeString(url);
        dest.writeString(link);
        dest.writeString(epgUrl);
        dest.writeString(playbackUrl);
        dest.writeString(epg);
        dest.writeString(category);
        dest.writeInt(indexInCategory);
    }

    /**
     * Parcelable requires this static field to unmarshal instances.
     */
    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
