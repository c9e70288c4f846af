/*
 * Holds the configuration of one tab: name, icon, header image and url, logo placement, type
 * strings, and the MainListItem rows it shows. The constructor takes the fixed parts. Header
 * height, header background image, url, font and grid colors, border width and the fixed-header
 * flag are set afterwards through setters. Until set, these keep defaults: -1 for header height
 * and border width, 0 for both colors, null for the background image and url, and false for the
 * fixed header.
 */
package com.fenbevio.main;

import android.graphics.drawable.Drawable;

import java.util.List;

public class Tab {
    private String name;
    private Drawable icon;
    private String headerUrl;
    private String url;
    private Drawable headerImage;
    private int headerHeight = -1;
    private String headerBackgroundImage = null;
    /**
     * 0 doubles as the unset value, because no separate flag records whether setFontColor or
     * setGridColor was called.
     */
    private int fontColor = 0;
    private int gridColor = 0;
    private int borderWidth = -1;
    private boolean headerFixedPosition;
    /**
     * Stored by reference, not copied, so later changes the caller makes to the list show through
     * getMainListItems.
     */
    private List<MainListItem> mainListItems;
    private String type;
    private String headerType;
    private String logoImage;
    private String logoAlignment;
    /**
     * The three logo integers are stored as given, with no unit or range checked.
     */
    private int logoHorizontalMargin;
    private int logoVerticalMargin;
    private int logoWidth;

    public Tab(String name, Drawable icon, String headerUrl, Drawable headerImage, List<MainListItem> mainListItems, String type, String headerType, String logoImage, String logoAlignment, int logoHorizontalMargin, int logoVerticalMargin, int logoWidth) {
        this.name = name;
        this.icon = icon;
        this.headerUrl = headerUrl;
        this.headerImage = headerImage;
        this.mainListItems = mainListItems;
        this.type = type;
        this.headerType = headerType;
        this.logoImage = logoImage;
        this.logoAlignment = logoAlignment;
        this.logoHorizontalMargin = logoHorizontalMargin;
        this.logoVerticalMargin = logoVerticalMargin;
        this.logoWidth = logoWidth;
    }
    /**
     * Overrides the -1 default. The constructor has no header height parameter, so this must be
     * called for a tab to carry a header height.
     */
    public void setHeaderHeight(int height) {
        this.headerHeight = height;
    }
    public void setHeaderBackgroundImage(String backgroundImage) {
        this.headerBackgroundImage = backgroundImage;
    }
    public String getName() {
        return name;
    }
    public Drawable getIcon() {
        return icon;
    }
    public String getHeaderUrl() {
        return headerUrl;
    }
    public Drawable getHeaderImage() {
        return headerImage;
    }
    public int getHeaderHeight() {
        return headerHeight;
    }
    public String getHeaderBackgroundImage() { return headerBackgroundImage; }
    public List<MainListItem> getMainListItems() {
        return mainListItems;
    }
    public String getType() { return type; }
    public String getHeaderType() { return headerType; }
    public String getLogoImage() { return logoImage; }
    public String getLogoAlignment() { return logoAlignment; }

    public int getLogoHorizontalMargin() {
        return logoHorizontalMargin;
    }

    public int getLogoVerticalMargin() {
        return logoVerticalMargin;
    }

    public int getLogoWidth() { return logoWidth; }

    public void setUrl(String url) {
        this.url = url;
    }
    public String getUrl() {
        return url;
    }
    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }
    public int getFontColor() {
        return fontColor;
    }
    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }
    public int getGridColor() {
        return gridColor;
    }
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }
    public int getBorderWidth() {
        return borderWidth;
    }
    public void setHeaderFixedPosition(boolean headerFixedPosition){ this.headerFixedPosition = headerFixedPosition; }
    public boolean getHeaderFixedPosition(){ return headerFixedPosition; }
}
