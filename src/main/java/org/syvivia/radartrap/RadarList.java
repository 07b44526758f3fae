/*
 * Wraps a list of Radar objects so the whole list can be sent through a Parcel in one piece, with
 * writeTypedList and readTypedList using Radar.CREATOR for each element.
 */
package org.syvivia.radartrap;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class RadarList implements Parcelable {

	private List<Radar> radars;

	public RadarList() {
		radars = new ArrayList<Radar>();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each radar goes through Radar.writeToParcel, so restored radars carry no description.
		dest.writeTypedList(radars);
	}

	public static final Parcelable.Creator<RadarList> CREATOR = new Parcelable.Creator<RadarList>() {
		@Override
		public RadarList[] newArray(int size) {
			return new RadarList[size];
		}

		@Override
		public RadarList createFromParcel(Parcel in) {
			return new RadarList(in);
		}
	};

	private RadarList(Parcel in) {
		radars = new ArrayList<>();
		// Fills the fresh list in the order the elements were written.
		in.readTypedList(radars, Radar.CREATOR);
	}

	public void add(Radar rd) {
		radars.add(rd);
	}

	/**
	 * Stores the caller's list itself, and getRadars hands back the same live list, so changes
	 * made through either side are shared.
	 */
	public void setList(List<Radar> radars) {
		this.radars = radars;

	}

	public List<Radar> getRadars() {
		return radars;
	}
}
