package com.fenbevio.mapgps;

import android.graphics.Bitmap;

/**
 * A map element of a MapGps category, placed at x/y in pixels of the full map image (-1 or less
 * when its position is unknown). statusColor and defaultColor are -1 when not given; icon may be
 * null. ImageZoomView draws it.
 */
public class Element {
    private String title;
    private String subTitle;
    private String type;
    private String url;
    /**
     * -1 means "not given". Because -1 is also opaque white as an ARGB int, white cannot be given
     * as a colour.
     */
    private int statusColor;
    private int defaultColor;
    private Bitmap icon;
    private String number;
    /**
     * x and y are pixels of the full map image. ImageZoomView skips an element when either is
     * negative.
     */
    private int x;
    private int y;

    public Element(String title, String subTitle, String type, String url, int statusColor, int defaultColor, Bitmap icon, String number, int x, int y) {
        this.title = title;
        this.subTitle = subTitle;
        this.type = type;
        this.url = url;
        this.statusColor = statusColor;
        this.defaultColor = defaultColor;
        this.icon = icon;
        this.number = number;
        this.x = x;
        this.y = y;
    }

    public int getStatusColor() {
        return statusColor;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getNumber() {
        return number;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
