package org.syvivia.radartrap;

/**
 * Converts the DMS or GPS coordinates into degrees
 * 
 * @category org.syvivia.radartrap
 */

public class GPSConverter {

	private static String south = new String("S");
	private static String west = new String("W");

	/**
	 * Converts DMS coordinates (N 41°15'32.78'') into decimal degrees
	 * @param heading the compass heading
	 * @param degrees
	 * @param minutes
	 * @param seconds
	 * @return decimal degrees
	 */
	public static float getDegreeDMS(String heading, int degrees, int minutes, int seconds) {
		
		int signal = 1;
		
		// Only "S" and "W", exact and case-sensitive, give a negative result. Any other heading is
		// positive.
		if(heading.equals(south) || heading.equals(west))
			signal = -1;
		
		// e.g. N 41°15'32" gives 41 + 15/60 + 32/3600 ≈ 41.2589. Seconds are whole, so fractions
		// of a second cannot be passed.
		return signal * (degrees + (minutes / 60.0f) + (seconds / 3600.0f));
	}
	
	
	/**
	 * Converts GPS coordinates (N 41°15.0383') into decimal degrees
	 * @param heading
	 * @param degrees
	 * @param minutes
	 * @param decMinutes
	 * @return decimal degrees
	 */
	public static float getDegreeGPS(String heading, int degrees, int minutes, int decMinutes) {
		
		int signal = 1;
		
		if(heading.equals(south) || heading.equals(west))
			signal = -1;
		
		return signal * (degrees + (minutes / 60.0f) + (0.06f * decMinutes / 3600.0f));
	}
}
