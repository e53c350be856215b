/*
 * A mutable holder of eight string fields for one search hit. It is filled and read through paired
 * getters and setters that add no logic.
 */
package com.prinolix.model;

/**
 * One item of the search answer, as SearchActivity shows it.
 */
public class ItemSearchResult {
    /**
     * Every field starts null until its setter runs; no getter supplies a default.
     */
    private String name;
    private String cate;
    private String localImg;
    private String img;
    /**
     * The URL is stored as given, without parsing or checking.
     */
    private String url;
    private String actor;
    private String releasedate;
    /**
     * The accessors for this field are getVType and setVType, with a capital V.
     */
    private String vType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCate() {
        return cate;
    }

    public void setCate(String cate) {
        this.cate = cate;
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

    public String getActor() {
        return actor;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public String getReleasedate() {
        return releasedate;
    }

    public void setReleasedate(String releasedate) {
        this.releasedate = releasedate;
    }

    public String getVType() {
        return vType;
    }

    public void setVType(String vType) {
        this.vType = vType;
    }
}
