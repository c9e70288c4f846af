/*
 * Holds six values describing one entry: a title, an int icon, a type, a url, a favorite type and
 * a favorite title. All are set once in the constructor and only read through getters, since there
 * are no setters.
 */
package com.fenbevio.ibexroutes;

public class Element {

    private String title;
    private int icon;
    private String type;
    private String url;
    private String favoriteType;
    private String favoriteTitle;

    public Element(String title, int icon, String type, String url, String favoriteType, String favoriteTitle) {
        this.title = title;
        this.icon = icon;
        this.type = type;
        this.url = url;
        this.favoriteType = favoriteType;
        this.favoriteTitle = favoriteTitle;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getFavoriteType() {
        return favoriteType;
    }

    public String getFavoriteTitle() {
        return favoriteTitle;
    }

}
