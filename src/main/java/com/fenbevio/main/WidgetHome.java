/*
 * Holds one widget's size, widget url, target url, type and button index. It also has two mutable
 * fields: an index assigned after construction and an error flag.
 */
package com.fenbevio.main;

public class WidgetHome {
    /**
     * 0 until setIndex is called, because the constructor never sets it.
     */
    private int index;
    private String size;
    private String widgetUrl;
    private String url;
    private String type;
    private boolean error;
    private int activeButton;

    public WidgetHome(String size, String widgetUrl, String url, String type, int activeButton) {
        this.size = size;
        this.widgetUrl = widgetUrl;
        this.url = url;
        this.type = type;
        // Starts false, and only setError changes it afterwards.
        this.error = false;
        this.activeButton = activeButton;
    }

    public String getSize() {
        return size;
    }

    public String getWidgetUrl() {
        return widgetUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean getError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public int getActiveButton() {
        return activeButton;
    }
}
