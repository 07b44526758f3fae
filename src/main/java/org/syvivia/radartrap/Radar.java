/*
 * Models one radar point: coordinates, type, speed limit, units, a step number and an optional
 * description, with a Location kept alongside lat and lon. Type and unit strings are mapped to int
 * codes. "fixed" and "kph" are the only recognised values; anything else falls to HIDDEN and MPH.
 * updateFromDescription fills speed, units and type by parsing the description text. Parcel
 * transfer carries the six numeric fields and rebuilds the Location from lat and lon.
 */
package org.syvivia.radartrap;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class Radar implements Parcelable {

	private double		lat			= 0.0;
	private double		lon			= 0.0;
	private int			type		= 0;
	private int			speed		= 0;
	private int			units		= 0;
	private String		description	= null;
	private int			step		= 0;
	private Location	location	= null;

	// Types
	private final int	FIXED	= 0;	// fixed
	private final int	HIDDEN	= 1;	// mobile

	// Units
	private final int	KPH		= 0;	// kph
	private final int	MPH		= 1;	// mph

	public Radar() {
		super();
        // The Location has no coordinates set here, while lat and lon stay 0.0.
        location = new Location("");
	}

	public Radar(double lat, double lon, String type, int speed, String units) {
		super();
		this.lat = lat;
		this.lon = lon;
		// The match is case-sensitive, so any other string, including "Fixed", becomes HIDDEN; a
		// null type throws NullPointerException.
		if (type.equals("fixed")) {
			this.type = FIXED;
		} else {
			this.type = HIDDEN;
		}
		this.speed = speed;
		if (units.equals("kph")) {
			this.units = KPH;
		} else {
			this.units = MPH;
		}
        location = new Location("");
		location.setLatitude(lat);
		location.setLongitude(lon);
		step = 0;
	}
	
	// Radar from parcel (Parcelable)
	public Radar(Parcel in) {
		this.lat   = in.readDouble();
		this.lon   = in.readDouble();
		this.type  = in.readInt();
		this.speed = in.readInt();
		this.units = in.readInt();
		// Description is not in the parcel, so it is null after unparceling.
		this.step  = in.readInt();
		location = new Location("");
		location.setLatitude(lat);
		location.setLongitude(lon);
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Replaces the Location without touching lat and lon, so the two can differ afterwards.
	 */
	public void setLocation(Location location) {
		this.location = location;
	}

	public double getLat() {
		return lat;
	}

	/**
	 * Keeps location in step with lat; this needs a non-null location, which every constructor
	 * creates.
	 */
	public void setLat(double lat) {
		this.lat = lat;
		this.location.setLatitude(lat);
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
		location.setLongitude(lon);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setType(String type) {
		if (type.equals("fixed")) {
			this.type = FIXED;
		} else {
			this.type = HIDDEN;
		}
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getUnits() {
		return units;
	}

	public void setUnits(int units) {
		this.units = units;
	}

	public void setUnits(String units) {
		if (units.equals("kph")) {
			this.units = KPH;
		} else {
			this.units = MPH;
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void updateFromDescription() {
		// speed=50;units=kph;type=fixed
		String[] aux = description.split(";");
		int speed = Integer.parseInt(aux[0].split("=")[1]);
		String units = aux[1].split("=")[1];
		String type = aux[2].split("=")[1];
		this.setSpeed(speed);
		this.setUnits(units);
		this.setType(type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match Radar(Parcel).
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeInt(type);
		dest.writeInt(speed);
		dest.writeInt(units);
		dest.writeInt(step);
	}

	public static final Parcelable.Creator<Radar> CREATOR = new Parcelable.Creator<Radar>() {
		public Radar createFromParcel(Parcel in) {
			return new Radar(in);
		}

		public Radar[] newArray(int size) {
			return new Radar[size];
		}
	};
}
