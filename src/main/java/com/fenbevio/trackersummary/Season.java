package com.fenbevio.trackersummary;

/**
 * The tracker totals of one season, shown by FragmentTrackerSummary when its season button is
 * selected.
 */
public class Season {

    private int altitudeDown;
    private double distanceDown;
    private int lifts;
    private double speedMax;
    private int resorts;
    private int skiDays;
    private String title;
    /**
     * Shown in front of the maximum speed: "> " when the server capped the value, otherwise "".
     */
    private String speedMaxRestricted = "";

    /**
     * The capped mark is not a constructor argument. Every season starts with speedMaxRestricted
     * "", only setSpeedMaxRestricted changes it, and nothing sets it back.
     */
    public Season(int altitudeDown, double distanceDown, int lifts, double speedMax, int resorts, int skiDays, String title) {
        this.altitudeDown = altitudeDown;
        this.distanceDown = distanceDown;
        this.lifts = lifts;
        this.speedMax = speedMax;
        this.resorts = resorts;
        this.skiDays = skiDays;
        this.title = title;
    }

    public int getAltitudeDown() {
        return altitudeDown;
    }

    public double getDistanceDown() {
        return distanceDown;
    }

    public int getLifts() {
        return lifts;
    }

    /**
     * Only the plain number; a display puts getSpeedMaxRestricted() in front of it, e.g. "> " and
     * 120.0 give "> 120.0".
     */
    public double getSpeedMax() {
        return speedMax;
    }

    public int getResorts() {
        return resorts;
    }

    public int getSkiDays() {
        return skiDays;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Marks the maximum speed as capped, so it is shown as "> " plus the value.
     */
    public void setSpeedMaxRestricted() {
        speedMaxRestricted = "> ";
    }

    public String getSpeedMaxRestricted() {
        return speedMaxRestricted;
    }
}
