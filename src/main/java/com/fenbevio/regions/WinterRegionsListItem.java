/*
 * Holds one winter region row: identity, lift counts, position and distance, snow heights,
 * temperatures, weather, new snow and display values. The constructor stores the raw values and
 * derives three more: a keyword string, a combined lift sort key and a snow height sort key.
 * Comparators in this package read the derived snow key, the new-snow fields, the forecast and the
 * fine-weather value, while toString exposes the keyword string.
 */
package com.fenbevio.regions;

public class WinterRegionsListItem {
    /**
     * region ID
     */
    private String id;
    /**
     * region name
     */
    private String name;
    /**
     * open lifts
     */
    private int liftsOpen;
    /**
     * total amount of lifts
     */
    private int liftsTotal;
    /**
     * beautified lifts count
     */
    private String liftsFormatted;
    /**
     * all relevant properties for filtering listed here
     */
    private String keywords;
    /**
     * Position
     */
    private double latitude, longitude;
    /**
     * distance from own position to region's position
     */
    private float distance;
    /**
     * beautified distance
     */
    private String distanceFormatted;
    /**
     * color showing whether the region is closed
     */
    private int isClosedColor;
    /**
     * priority/priority number
     */
    private int priority;
    /**
     * snow heights
     */
    private int snowHeight, snowHeightMin, snowHeightMax;
    /**
     * minimum temperature
     */
    private int temperatureMin;

    /**
     * maximum temperature
     */
    private int temperatureMax;

    /**
     * weather icon int
     */
    private int weatherIcon;

    /**
     * new snow height
     */
    private int newSnowHeight;

    /**
     * date of new snow
     */
    private String newSnowDate;

    /**
     * formatted date of new snow
     */
    private String newSnowDateFormatted;

    /**
     * highlight color of the new snow height
     */
    private int newSnowHighlightColor;

    /**
     * fine weather value
     */
    private int fineWeatherValue;

    /**
     * snow height forecast
     */
    private int snowHeightForecast;

    /**
     * region type
     */
    private String type;

    /**
     * url to details page
     */
    private String url;

    /**
     * avalanche warning level icon
     */
    private int avalancheWarningLevelIcon;

    /**
     * snow condition
     */
    private String snowCondition;

    /**
     * lift count to sort regions
     */
    private int liftCountSorting;

    /**
     * snow height sorting
     */
    private int snowHeightSorting;

    /**
     * All 28 values are supplied at once and stored as given; the class has no setters, so none of
     * them change afterwards.
     */
    public WinterRegionsListItem(String id, String name, int liftsOpen,
            int liftsTotal, String liftsFormatted, String keywords,
            double latitude, double longitude, float distance,
            String distanceFormatted, int isClosedColor, int priority,
            int snowHeight, int snowHeightMin, int snowHeightMax,
            int temperatureMin, int temperatureMax, int weatherIcon,
            int newSnowHeight, String newSnowDate, String newSnowDateFormatted,
            int newSnowHighlightColor, int fineWeatherValue,
            int snowHeightForecast, String type, String url,
            int avalancheWarningLevelIcon, String snowCondition) {
        this.id = id;
        this.name = name;
        this.liftsOpen = liftsOpen;
        this.liftsTotal = liftsTotal;
        this.liftsFormatted = liftsFormatted;

        // The name is put in front of the passed keywords, so text matched through toString
        // includes the region name: "Alpine" and "glacier" give "Alpine glacier", and a null
        // keywords argument becomes "Alpine null".
        this.keywords = this.name + " " + keywords;

        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.distanceFormatted = distanceFormatted;
        this.isClosedColor = isClosedColor;
        this.priority = priority;
        this.snowHeight = snowHeight;
        this.snowHeightMin = snowHeightMin;
        this.snowHeightMax = snowHeightMax;
        this.temperatureMin = temperatureMin;
        this.temperatureMax = temperatureMax;
        this.weatherIcon = weatherIcon;
        this.newSnowHeight = newSnowHeight;
        this.newSnowDate = newSnowDate;
        this.newSnowDateFormatted = newSnowDateFormatted;
        this.newSnowHighlightColor = newSnowHighlightColor;
        this.fineWeatherValue = fineWeatherValue;
        this.snowHeightForecast = snowHeightForecast;
        this.type = type;
        this.url = url;
        this.avalancheWarningLevelIcon = avalancheWarningLevelIcon;
        this.snowCondition = snowCondition;

        if (liftsOpen == 0) { // no open lifts: sort by total lifts only
            this.liftCountSorting = liftsTotal;
        } else { // otherwise sort first by open lifts, then by total lifts
            // Open lifts are weighted by 1000, so the open count decides before the total: 5 open
            // of 12 gives 5012, 4 open of 40 gives 4040, and 0 open of 30 gives 30. Any region
            // with an open lift then outranks every region with none, but this order holds only
            // while liftsTotal stays below 1000.
            this.liftCountSorting = (liftsOpen * 1000) + liftsTotal;
        }

        // The larger of the current and the maximum height is kept, so a region with snowHeight 40
        // and snowHeightMax 120 sorts as 120; WinterRegionsListComparatorSnow and
        // WinterRegionsListComparatorSnowSimpleISKIFreerideRegionsList read this value.
        this.snowHeightSorting = Math.max(snowHeightMax, snowHeight);
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getLiftsOpen() {
        return this.liftsOpen;
    }

    public int getLiftsTotal() {
        return this.liftsTotal;
    }

    public String getLiftsFormatted() {
        return this.liftsFormatted;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public float getDistance() {
        return this.distance;
    }

    public String getDistanceFormatted() {
        return this.distanceFormatted;
    }

    public int getIsClosedColor() {
        return this.isClosedColor;
    }

    public int getSnowHeight() {
        return snowHeight;
    }

    public int getSnowHeihgtMin() {
        return this.snowHeightMin;
    }

    public int getSnowHeightMax() {
        return this.snowHeightMax;
    }

    public int getTemperatureMin() {
        return this.temperatureMin;
    }

    public int getTemperatureMax() {
        return this.temperatureMax;
    }

    public int getWeatherIcon() {
        return this.weatherIcon;
    }

    public int getNewSnowHeight() {
        return newSnowHeight;
    }

    public String getNewSnowDate() {
        return newSnowDate;
    }

    public String getNewSnowDateFormatted() {
        return newSnowDateFormatted;
    }

    public int getNewSnowHighlightColor() {
        return newSnowHighlightColor;
    }

    public int getFineWeatherValue() {
        return fineWeatherValue;
    }

    public int getSnowHeightForecast() {
        return snowHeightForecast;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public int getAvalancheWarningLevelIcon() {
        return avalancheWarningLevelIcon;
    }

    public String getSnowCondition() {
        return snowCondition;
    }

    /**
     * Returns the combined key built in the constructor, for example 5012 for 5 open of 12, not a
     * plain lift count.
     */
    public int getLiftCountSorting() {
        return liftCountSorting;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Returns the maximum of snowHeight and snowHeightMax, which can differ from the raw value
     * that getSnowHeight returns.
     */
    public int getSnowHeightSorting() {
        return snowHeightSorting;
    }

    /**
     * Returns the name-prefixed keyword string rather than the name alone, so any code that
     * renders or filters items through toString works on that combined text.
     */
    public String toString() {
        return this.keywords;
    }
}
