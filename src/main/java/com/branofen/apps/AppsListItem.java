/*
 * Holds one app entry: its text fields and installed flag are set in the constructor, while the
 * icon bytes and a loaded flag are filled in later by the icon task in Apps.
 */
package com.branofen.apps;

public class AppsListItem {

    private String name;
    private String launchUrl;
    private String storeUrl;
    private String iconUrl;
    private String packageName;
    private boolean installed;
    // image
    private byte[] imageData = null;
    /**
     * Set to true by the icon task whether or not bytes arrived, and never reset.
     */
    private boolean imageDataLoaded = false;

    public AppsListItem(final String name, final String launchUrl, final String storeUrl, final String iconUrl,
                        final String packageName, final boolean installed) {
        this.name = name;
        this.launchUrl = launchUrl;
        this.storeUrl = storeUrl;
        this.iconUrl = iconUrl;
        this.packageName = packageName;
        this.installed = installed;
    }

    public String getName() {
        return name;
    }

    /**
     * Apps uses this as the activity class name inside getPackageName when launching.
     */
    public String getLaunchUrl() {
        return launchUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isInstalled() {
        return installed;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public boolean isImageLoaded() {
        return imageDataLoaded;
    }

    public void setImageData(final byte[] imageData) {
        this.imageData = imageData;
    }

    public void setImageDataLoaded() {
        imageDataLoaded = true;
    }
}
