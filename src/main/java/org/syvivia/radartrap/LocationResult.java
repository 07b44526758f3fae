/*
 * Carries one set of readings as six ints (speed, heading, radar distance, radar heading, radar
 * speed and a GPS indicator) and makes them Parcelable so they can be passed between components.
 * writeToParcel and the private Parcel constructor must write and read the fields in the same
 * order, because a Parcel has no field names. CREATOR wires that constructor into the platform.
 */
package org.syvivia.radartrap;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationResult implements Parcelable {

	private int speed			= 0;
	private int heading			= 0;
	private int radarDistance	= 0;
	private int radarHeading	= 0;
	private int radarSpeed		= 0;
	/**
	 * Stored as an int rather than a boolean, so it travels as a plain writeInt.
	 */
	private int isGPS			= 0;

	public LocationResult(int speed, int heading, int radarDistance, int radarHeading, int radarSpeed, int isGPS) {
		this.speed = speed;
		this.heading = heading;
		this.radarDistance = radarDistance;
		this.radarHeading = radarHeading;
		this.radarSpeed = radarSpeed;
		this.isGPS = isGPS;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in exactly the order writeToParcel writes, so adding a field means changing both.
	 */
	private LocationResult(Parcel in) {
		speed			= in.readInt();
		heading			= in.readInt();
		radarDistance	= in.readInt();
		radarHeading	= in.readInt();
		radarSpeed		= in.readInt();
		isGPS			= in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(speed);
		dest.writeInt(heading);
		dest.writeInt(radarDistance);
		dest.writeInt(radarHeading);
		dest.writeInt(radarSpeed);
		dest.writeInt(isGPS);
	}

	public static final Parcelable.Creator<LocationResult> CREATOR = new Parcelable.Creator<LocationResult>() {
		public LocationResult createFromParcel(Parcel in) {
			return new LocationResult(in);
		}

		public LocationResult[] newArray(int size) {
			return new LocationResult[size];
		}
	};

	/**
	 * Leaves every field at 0.
	 */
	public LocationResult() {
		super();
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getHeading() {
		return heading;
	}

	public void setHeading(int heading) {
		this.heading = heading;
	}

	public int getRadarDistance() {
		return radarDistance;
	}

	public void setRadarDistance(int radarDistance) {
		this.radarDistance = radarDistance;
	}

	public int getRadarHeading() {
		return radarHeading;
	}

	public void setRadarHeading(int radarHeading) {
		this.radarHeading = radarHeading;
	}

	public void setRadarSpeed(int radarSpeed) {
		this.radarSpeed = radarSpeed;
	}
	
	public int getRadarSpeed() {
		return this.radarSpeed;
	}
	
	public void setIsGPS (int isGPS) {
		this.isGPS = isGPS;
	}
	
	public int getIsGPS () {
		return this.isGPS;
	}

}
