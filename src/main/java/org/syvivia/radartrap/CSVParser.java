/*
 * Reads a .csv speed camera list, one camera per line, into Radar objects. A name without .csv
 * gives an empty list, and any read or parse failure clears the list, so callers get all cameras
 * or none.
 */
package org.syvivia.radartrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CSVParser {
	
	public CSVParser() {}

	public ArrayList<Radar> run(String file, int fileUnits) {
		
		ArrayList<Radar> radars = new ArrayList<Radar>();
		
		if(!file.endsWith(".csv")) {
			radars.clear();
		} else {
			File inputFile = new File(file);
			try (InputStreamReader inputreader = new InputStreamReader(new FileInputStream(inputFile))) {
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line;
				
				while (( line = buffreader.readLine()) != null) {
					
					// Fields split on comma plus space. In the third field, index 1 holds the type
					// letter and indexes 2 to 4 the speed, so digits "050" there give 50.
					String[] content = line.split(", ");
					
					// Get the coords
					double lon = Double.parseDouble(content[0]);
					double lat = Double.parseDouble(content[1]);
					
					// Get the speed
					int speed = Integer.parseInt(content[2].substring(2, 5));
					
					// Get the type
					char type = content[2].charAt(1);
					
					String sType;
					String units;
					
					if(type == 'M')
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
			} catch (Exception e) {
				e.printStackTrace();
				radars.clear();
			}
		}
		
		return radars;
	}
}
