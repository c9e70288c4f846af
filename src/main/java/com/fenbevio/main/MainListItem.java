/*
 * Describes one row of the main list: icon, title, type and url, plus an optional radius, button
 * index, header settings, colors and a location flag. The four constructors differ only in whether
 * radius and activeButton are supplied, and an omitted one is stored as -1. Each color setter also
 * raises a matching flag. MainListItemListAdapter reads those flags to decide whether a row uses
 * the item's own color or the adapter's resource default. Without the flags, a color of 0 could
 * not be told apart from one that was never set.
 */
package com.fenbevio.main;

import android.graphics.drawable.Drawable;

public class MainListItem {
    private Drawable icon;
    private String title;
    private String type;
    private String url;
    private int radius;
    private int activeButton;

    /**
     * These follow the same unset convention as ButtonHome: -1 and nulls until setHeader is
     * called.
     */
    private int headerHeight = -1;
    private String headerBackgroundImage = null;
    private String headerType = null;
    private String headerUrl = null;

    /**
     * These three colors count only when the matching ...Set flag is true. Otherwise they hold
     * Java's default 0, and the adapter ignores them.
     */
    private int backgroundColor;
    private int fontColor;
    private int plainIconColor;
    private boolean backgroundColorSet = false;
    private boolean fontColorSet = false;
    private boolean plainIconColorSet = false;

    /**
     * False unless setUsesLocation is called, because no constructor takes it.
     */
    private boolean usesLocation = false;

    public MainListItem(int activeButton, Drawable icon, String title, String type, String url) {
        this.icon = icon;
        this.title = title;
        this.type = type;
        this.url = url;
        // -1 stands for "no radius given". The constructors without a radius parameter store it
        // the same way.
        this.radius = -1;
        this.activeButton = activeButton;
    }

    public MainListItem(int activeButton, Drawable icon, String title, String type, String url, int radius) {
        this.icon = icon;
        this.title = title;
        this.type = type;
        this.url = url;
        this.radius = radius;
        this.activeButton = activeButton;
    }

    /**
     * With no button index, activeButton becomes -1 here, just as radius does.
     */
    public MainListItem(Drawable icon, String title, String type, String url) {
        this.icon = icon;
        this.title = title;
        this.type = type;
        this.url = url;
        this.radius = -1;
        this.activeButton = -1;
    }

    public MainListItem(Drawable icon, String title, String type, String url, int radius) {
        this.icon = icon;
        this.title = title;
        this.type = type;
        this.url = url;
        this.radius = radius;
        this.activeButton = -1;
    }

    public void setHeader(int headerHeight, String headerBackgroundImage, String headerType, String headerUrl) {
        this.headerHeight = headerHeight;
        this.headerBackgroundImage = headerBackgroundImage;
        this.headerType = headerType;
        this.headerUrl = headerUrl;
    }

    /**
     * A color cannot be unset: the flag stays true, so the adapter keeps using this value even if
     * it is later set to 0.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.backgroundColorSet = true;
    }
    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
        this.fontColorSet = true;
    }
    public void setPlainIconColor(int plainIconColor) {
        this.plainIconColor = plainIconColor;
        this.plainIconColorSet = true;
    }
    public Drawable getIcon() {
        return icon;
    }
    public String getTitle() {
        return title;
    }
    public String getType() { return type; }
    public String getUrl() { return url; }
    public int getRadius() { return radius; }
    public int getActiveButton() { return activeButton; }

    public int getHeaderHeight() {
        return headerHeight;
    }
    public String getHeaderBackgroundImage() {
        return headerBackgroundImage;
    }
    public String getHeaderType() {
        return headerType;
    }
    public String getHeaderUrl() {
        return headerUrl;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
    public int getFontColor() {
        return fontColor;
    }
    public int getPlainIconColor() {
        return plainIconColor;
    }
    public boolean isBackgroundColorSet() {
        return backgroundColorSet;
    }
    public boolean isFontColorSet() {
        return fontColorSet;
    }
    public boolean isPlainIconColorSet() {
        return plainIconColorSet;
    }
    public void setUsesLocation(boolean usesLocation) {
        this.usesLocation = usesLocation;
    }
    public boolean getUsesLocation() { return usesLocation; };

}
