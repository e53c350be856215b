package com.prinolix.model;

/**
 * One VOD category of the root XML: its name, the URL pattern of its pages, its type and the
 * folder name ("cate") its movies are filed under.
 */
public class Category {
    /**
     * A plain bean filled through setters. Any field that is never set stays null.
     */
    private String name;
    private String url;
    private String type;
    private String cate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getCate() {
        return cate;
    }

    public void setCate(String cate) {
        this.cate = cate;
    }
}
