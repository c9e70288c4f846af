/*
 * Carries five strings from construction to display, and through a Parcel between screens; the
 * parcel constructor and writeToParcel must handle the fields in the same order (title, subTitle,
 * icon, url, type), or values land in the wrong fields.
 */
package com.fenbevio.booking;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An offer of a booking list entry. TypeManager passes offers to BookingDetail as intent extras
 * ("offer0", "offer1", ...), hence Parcelable.
 */
public class Offer implements Parcelable {
	private String title;
	private String subTitle;
	private String icon;
	private String url;
	private String type;
	
	
	public Offer(String title, String subTitle, String icon, String url, String type) {
		this.title = title;
		this.subTitle = subTitle;
		this.icon = icon;
		this.url = url;
		this.type = type;
	}
	
	
	/**
	 * Reads the fields in exactly the order writeToParcel wrote them, so a new field has to be
	 * added at the same place in both.
	 */
	public Offer(Parcel in) {
		this.title = in.readString();
		this.subTitle = in.readString();
		this.icon = in.readString();
		this.url = in.readString();
		this.type = in.readString();
	}
	
	
	public String getTitle() {
		return title;
	}
	
	
	public String getSubTitle() {
		return subTitle;
	}
	
	
	public String getIcon() {
		return icon;
	}
	
	
	public String getUrl() {
		return url;
	}
	
	
	public String getType() {
		return type;
	}
	
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}
	
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(subTitle);
		out.writeString(icon);
		out.writeString(url);
		out.writeString(type);
	}
	
	
	/**
	 * The framework uses this to rebuild offers from intent extras.
	 */
	public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>() {
		public Offer createFromParcel(Parcel in) {
			return new Offer(in);
		}
		
		public Offer[] newArray(int size) {
			return new Offer[size];
		}
	};

}
