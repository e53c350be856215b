/*
 * Holds the parsed detail of a movie or series: scalar strings plus a list of Link episodes, all
 * filled through setters. Unlike ItemBrief and Link it is not Parcelable, so it cannot be put into
 * an Intent as it is.
 */
package com.prinolix.model;

import java.util.List;

/**
 * A movie's or series' detail XML: its texts, its poster key and its links (episodes).
 */
public class ItemDetail {
    /**
     * Every scalar field is a String kept exactly as set; nothing here parses or validates it, so
     * a date or a rating keeps whatever text it was given.
     */
    private String name;
    private String taskid;
    private String vtype;
    private String releasedate;
    private String actor;
    private String director;
    private String country;
    private String description;
    private String key;
    private String img;
    private String language;
    private String rating;
    /**
     * setLinks stores the caller's list itself, not a copy, so later changes to that list show
     * through getLinks.
     */
    private List<Link> links;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public String getVtype() {
        return vtype;
    }

    public void setVtype(String vtype) {
        this.vtype = vtype;
    }

    public String getReleasedate() {
        return releasedate;
    }

    public void setReleasedate(String releasedate) {
        this.releasedate = releasedate;
    }

    public String getActor() {
        return actor;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    /**
     * Returns the director field that setDirector fills.
     */
    public String getDirect() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
