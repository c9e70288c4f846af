/*
 * Holds the settings of one button as plain values. The constructor takes the fields every button
 * has, while setHeader and setItemsTitle add optional ones afterwards. Nothing is validated or
 * derived, and each getter returns the stored value as given.
 */
package com.fenbevio.main;

public class ButtonHome {
    private String icon;
    private String title;
    private String url;
    private String type;
    private int backgroundColor;
    private int activeButton;
    private boolean usesLocation;
    /**
     * -1 here and null in the three header strings below remain until setHeader is called, so a
     * caller can test for them to detect a button with no header settings.
     */
    private int headerHeight = -1;
    private String headerBackgroundImage = null;
    private String headerType = null;
    private String headerUrl = null;
    /**
     * Empty rather than null when setItemsTitle is never called, so getItemsTitle returns null
     * only if null was passed in.
     */
    private String itemsTitle = "";

    public ButtonHome(String icon, String title, String url, String type, int backgroundColor, int activeButton, boolean usesLocation) {
        this.icon = icon;
        this.title = title;
        this.url = url;
        this.type = type;
        this.backgroundColor = backgroundColor;
        this.activeButton = activeButton;
        this.usesLocation = usesLocation;
    }

    /**
     * Replaces all four header values at once, so passing -1 or null puts the matching field back
     * to its unset value.
     */
    public void setHeader(int headerHeight, String headerBackgroundImage, String headerType, String headerUrl) {
        this.headerHeight = headerHeight;
        this.headerBackgroundImage = headerBackgroundImage;
        this.headerType = headerType;
        this.headerUrl = headerUrl;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getActiveButton() {
        return activeButton;
    }

    public boolean getUsesLocation() { return usesLocation; };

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

    public void setItemsTitle(String itemsTitle) {
        this.itemsTitle = itemsTitle;
    }

    public String getItemsTitle() {
        return itemsTitle;
    }
}
