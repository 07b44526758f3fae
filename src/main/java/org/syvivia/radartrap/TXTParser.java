package org.syvivia.radartrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A .txt file parser
 * 
 * @category org.syvivia.radartrap
 */

public class TXTParser {
	
	//-----------------------------
	// CONSTRUCTOR
	//-----------------------------
	
	public TXTParser() {}
	
	//-----------------------------
	// FUNCTIONS
	//-----------------------------
	
	/**
	 * Parses the file and returns an ArrayList of speed cameras
	 * @param file
	 * 			The .txt file
	 * @param fileUnits
	 * 			The units used in this file
	 * @return
	 * 		An ArrayList with all the speed cameras in this file
	 */
	public ArrayList<Radar> run(String file, int fileUnits) {
		
		ArrayList<Radar> radars = new ArrayList<Radar>();
		
		if(!file.endsWith(".txt")) {
			radars.clear();
		} else {
			File inputFile = new File(file);
			try (InputStreamReader inputreader = new InputStreamReader(new FileInputStream(inputFile))) {
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line;
				
				while (( line = buffreader.readLine()) != null) {
					// Skip the header line
					if(!line.contains("Direction") && !line.contains("DirType")) {
						
						// Fields are longitude, latitude, type and speed, split on bare commas.
						// Spaces are kept, so the speed must be a bare integer.
						String[] content = line.split(",");
						
						// Get the coords
						double lon = Double.parseDouble(content[0]);
						double lat = Double.parseDouble(content[1]);
						
						// Get the speed
						int speed = Integer.parseInt(content[3]);
						
						// Get the type
						String type = content[2];
						
						String sType;
						String units;
						
						// Only type "5" exactly is hidden. Every other value, including a padded
						// one, is fixed.
						if(type.equals("5"))
							sType = "hidden";
						else
							sType = "fixed";
						
						// Get the units
						if(fileUnits == 0)
							units = "kph";
						else
							units = "mph";
						
						// Create the list
						radars.add(new Radar(lat, lon, sType, speed, units));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a line with fewer than four fields, empties the whole
				// list.
				radars.clear();
			}
		}
		
		return radars;
	}
}
