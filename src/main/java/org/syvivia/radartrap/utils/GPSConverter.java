package org.syvivia.radartrap.utils;

/**
 * Converts coordinates to signed decimal degrees: north and east positive, south and west
 * negative.
 */
public class GPSConverter {

	/* North, East -> positive numbers */
	/* South, West -> negative numbers */
	private static String south = new String("S");
	private static String west = new String("W");
	
	/* convert DMS to decimal degrees */
	public static float getDegreeDMS(String axe, int deg, int min, int sec){
		float ddVal = 1;
		float degrees = 0;

		// For example, 40°26'46" gives 40 + 26/60 + 46/3600 ≈ 40.4461.
		degrees = deg + ((float) min / 60) + ((float) sec / 3600);

		// Only an exact "S" or "W" negates the value; "N", "E", lower case or anything else stays
		// positive.
		if(axe.equals(south) || axe.equals(west)) 
			ddVal = -1;
		
		degrees = ddVal * degrees;
		
		return degrees;
	}
	
	/* convert DMM to decimal degrees */
	public static float getDegreeGPS(String axe, int deg, int min, int dec){
		float ddVal = 1;
		float degrees = 0;

		// dec counts thousandths of a minute, so each unit is 0.06 s. For example, 40°26.767'
		// gives 40 + 26/60 + 767*0.06/3600 ≈ 40.4461.
		degrees = deg + ((float) min / 60) + ((float) dec * 0.06f / 3600);

		if(axe.equals(south) || axe.equals(west)) 
			ddVal = -1;
		
		degrees = ddVal * degrees;
		
		return degrees;
	}
}
