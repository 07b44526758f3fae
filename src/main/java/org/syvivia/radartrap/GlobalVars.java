/*
 * Holds process-wide state shared between the app's components as static fields: the radar lists,
 * a sparse int-to-int map, GPS file settings, the latest location and LocationResult, and flags
 * for service shutdown, first run, data presence and mute. The lists, the map and the
 * destroyService and firstTime flags go through accessors synchronized on the GlobalVars class, so
 * reads and writes of those references are ordered across threads. The public fields are plain
 * statics accessed without that lock. Setters store the caller's object itself, so later changes
 * to a list are seen by every reader.
 */
package org.syvivia.radartrap;

import android.location.Location;
import android.util.SparseIntArray;

import java.util.List;

public class GlobalVars {

	private static List<Radar>	radarList			= null;
	private static List<Radar>	userRadarList		= null;
	private static List<Radar>	allRadarList		= null;
	private static List<Radar>  showRadarList       = null;
	private static SparseIntArray mapRadarPosition  = null;
	
	public static String fileType = "";
	public static String gpsFile;
	public static String gpsFolder;
	public static boolean deleteGPSFile = false;
	public static int onTapRadarOverlay;
	
	// Location and LocationResult
	public static Location currentLocation		= null;
	public static LocationResult currentLocationResult = null;
	
	private static boolean destroyService		= false;
	/**
	 * Starts true, while every other boolean here starts false.
	 */
	private static boolean firstTime			= true;
	public static boolean hasData				= false;
	
	public static int fileUnits;
	
	// MUTE
	public static boolean soundMute = false;

	/**
	 * Returns null until a setter has run.
	 */
	public synchronized static List<Radar> getRadarList() {
		return radarList;
	}

	public synchronized static void setRadarList(List<Radar> radarList) {
		GlobalVars.radarList = radarList;
	}

	public synchronized static List<Radar> getUserRadarList() {
		return userRadarList;
	}

	public synchronized static void setUserRadarList(List<Radar> userRadarList) {
		GlobalVars.userRadarList = userRadarList;
	}

	public synchronized static List<Radar> getAllRadarList() {
		return allRadarList;
	}

	public synchronized static void setAllRadarList(List<Radar> allRadarList) {
		GlobalVars.allRadarList = allRadarList;
	}

	public synchronized static boolean isFirstTime() {
		return firstTime;
	}

	public synchronized static void setFirstTime(boolean firstTime) {
		GlobalVars.firstTime = firstTime;
	}

	public synchronized static boolean getDestroyService() {
		return destroyService;
	}

	public synchronized static void setDestroyService(boolean destroyService) {
		GlobalVars.destroyService = destroyService;
	}

	public synchronized static List<Radar> getShowRadarList() {
		return showRadarList;
	}

	public synchronized static void setShowRadarList(List<Radar> showRadarList) {
		GlobalVars.showRadarList = showRadarList;
	}

	public synchronized static SparseIntArray getMapRadarPosition() {
		return mapRadarPosition;
	}

	public synchronized static void setMapRadarPosition(SparseIntArray mapRadarPosition) {
		GlobalVars.mapRadarPosition = mapRadarPosition;
	}
	
}
