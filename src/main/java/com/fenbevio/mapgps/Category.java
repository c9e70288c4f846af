package com.fenbevio.mapgps;

import java.util.List;

/**
 * A MapGps category: the drawable id of its button icon, its map elements and the style
 * ImageZoomView draws them in.
 */
public class Category {
    private String title;
    private int icon;
    private List<Element> elements;
    private String style;

    /**
     * The elements list is stored as passed, so later changes by the caller show through
     * getElements().
     */
    public Category(String title, int icon, List<Element> elements, String style) {
        this.title = title;
        this.icon = icon;
        this.elements = elements;
        this.style = style;
    }

    /**
     * A drawable resource id.
     */
    public int getIcon() {
        return icon;
    }

    public List<Element> getElements() {
        return elements;
    }

    public String getStyle() {
        return style;
    }
}
