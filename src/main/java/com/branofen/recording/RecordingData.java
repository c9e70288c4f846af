/*
 * Carries one snapshot of recording values (distance, altitude and speed figures plus a position
 * fix with its accuracy) and can be passed between components as a Parcelable. The full
 * constructor sets every field. The Parcel constructor and CREATOR rebuild an instance by reading
 * the fields in exactly the order writeToParcel wrote them. The getters expose the values
 * read-only.
 */
package com.branofen.recording;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordingData implements Parcelable {
	private float distance;
	private float distanceUp;
	private float distanceDown;
	private double altitude;
	private double altitudeUp;
	private double altitudeDown;
	private float speed;
	private float speedAvg;
	private float speedMax;
	private double latitude;
	private double longitude;
	private float accuracy;

	public RecordingData(float distance, float distanceUp, float distanceDown, double altitude, double altitudeUp, double altitudeDown, float speed, float speedAvg, float speedMax, double latitude, double longitude, float accuracy){
		this.distance = distance;
		this.distanceUp = distanceUp;
		this.distanceDown = distanceDown;
		this.altitude = altitude;
		this.altitudeUp = altitudeUp;
		this.altitudeDown = altitudeDown;
		this.speed = speed;
		this.speedAvg = speedAvg;
		this.speedMax = speedMax;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
	}

	/**
	 * Used by CREATOR.createFromParcel, and relies on readFromParcel consuming the parcel from its
	 * current read position.
	 */
	public RecordingData(Parcel in) {
		this.readFromParcel(in);
	}

	@Override
	public int describeContents() {
		// Zero, because the parcel holds only primitive values and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeFloat(distance);
		out.writeFloat(distanceUp);
		out.writeFloat(distanceDown);
		out.writeDouble(altitude);
		out.writeDouble(altitudeUp);
		out.writeDouble(altitudeDown);
		out.writeFloat(speed);
		out.writeFloat(speedAvg);
		out.writeFloat(speedMax);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeFloat(accuracy);
	}

	public void readFromParcel(Parcel in) {
		distance = in.readFloat();
		distanceUp = in.readFloat();
		distanceDown = in.readFloat();
		altitude = in.readDouble();
		altitudeUp = in.readDouble();
		altitudeDown = in.readDouble();
		speed = in.readFloat();
		speedAvg = in.readFloat();
		speedMax = in.readFloat();
		latitude = in.readDouble();
		longitude = in.readDouble();
		accuracy = in.readFloat();
	}

	/**
	 * Parcel looks for this static field by name when unmarshalling a RecordingData.
	 */
	public static final Parcelable.Creator<RecordingData> CREATOR = new Parcelable.Creator<RecordingData>() {
		public RecordingData createFromParcel(Parcel in) {
			return new RecordingData(in);
		}

		public RecordingData[] newArray(int size) {
			return null;
		}
	};

	public float getDistance(){
		return distance;
	}

	public float getDistanceUp(){
		return distanceUp;
	}

	public float getDistanceDown(){
		return distanceDown;
	}

	public double getAltitude(){
		return altitude;
	}

	public double getAltitudeUp(){
		return altitudeUp;
	}

	public double getAltitudeDown(){
		return altitudeDown;
	}

	public float getSpeed(){
		return speed;
	}

	public float getSpeedAvg(){
		return speedAvg;
	}

	public float getSpeedMax(){
		return speedMax;
	}

	public double getLatitude(){
		return latitude;
	}

	public double getLongitude(){
		return longitude;
	}

	public float getAccuracy(){
		return accuracy;
	}
}
