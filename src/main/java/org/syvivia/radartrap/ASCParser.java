package org.syvivia.radartrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A .asc file parser
 * 
 * @category org.syvivia.radartrap
 */

public class ASCParser {
	
	public ASCParser() {}
	
	/**
	 * Returns an empty list for a name not ending in ".asc", or when any line fails to parse, so a
	 * file is taken whole or not at all. fileUnits 0 means kph, any other value mph.
	 */
	public ArrayList<Radar> run(String file, int fileUnits) {
		
		ArrayList<Radar> radars = new ArrayList<Radar>();
		
		if(!file.endsWith(".asc")) {
			radars.clear();
		} else {
			File inputFile = new File(file);
			try (InputStreamReader inputreader = new InputStreamReader(new FileInputStream(inputFile))) {
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line;
				
				while (( line = buffreader.readLine()) != null) {
					// Skip comments and empty lines
					if(!line.startsWith(";") && !line.equals("")) {
						
						System.out.println("---------------");
						
						// Print the line
						System.out.println(line);
						
						// Remove the blank spaces
						line = line.replace(" ", "");
						// After spaces are removed, fields split on bare commas: longitude,
						// latitude, then a code field.
						System.out.println(line);
						
						// Read the line's elements
						String[] content = line.split(",");
						
						// Get the coords
						double lon = Double.parseDouble(content[0]);
						double lat = Double.parseDouble(content[1]);
						
						// Skip entries located at 0,0
						if(lon != 0 || lat != 0) {
						
							// Get the speed
							int speed = Integer.parseInt(content[2].substring(2, 5));
							
							// Get the type
							char type = content[2].charAt(1);
							
							// Index 1 of the code field is the type and indices 2 to 4 the speed.
							// A code field shorter than five characters throws and empties the
							// list.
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
							
						} else {
							
							continue;
						}
					}
				}
			} catch (Exception e) {
				
				e.printStackTrace();
				// Radars parsed before the failing line are dropped too.
				radars.clear();
			}
			
		}

		return radars;
	}
}
