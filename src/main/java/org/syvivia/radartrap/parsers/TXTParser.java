/*
 * Reads a .txt radar list into Radar objects from lines of latitude, longitude, type code and
 * speed, skipping any line containing "Direction" or "DirType" as a header. Other extensions
 * return an empty list, and any exception is printed and empties it.
 */
package org.syvivia.radartrap.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.syvivia.radartrap.Radar;

public class TXTParser {
	
	public ArrayList<Radar> run(String filePath, int units){
        ArrayList<Radar> fixedRadars = new ArrayList<Radar>();
        File file;

        if(!filePath.endsWith(".txt")){
        	fixedRadars.clear();
        	return fixedRadars;
        }
        
        file = new File(filePath);
        try (InputStreamReader is = new InputStreamReader(new FileInputStream(file))) {
	        BufferedReader reader = new BufferedReader(is);
	        String line = "";
	        while ((line = reader.readLine()) != null){

	        	/* Header, not a real Radar */
	        	if (line.contains("Direction") || line.contains("DirType"))
	        		continue;
	        	
	        	String splittedLine[] = line.split(",");
	        	
	        	double latitude = Double.parseDouble(splittedLine[0]);
	        	double longitude = Double.parseDouble(splittedLine[1]);
	        	int speed = Integer.parseInt(splittedLine[3]);
	        	
	        	// Only the code "5" marks a hidden radar: "45.1,9.2,5,50" gives a hidden radar
	        	// with speed 50, and any other code gives a fixed one.
	        	String type = (splittedLine[2].equals("5"))? "hidden" : "fixed";
	        	
	        	String unitMeasurement = (units == 0)? "kph" : "mph";
	        	
	        	fixedRadars.add(new Radar(longitude, latitude, type, speed, unitMeasurement));
	        }
        }
        catch (Exception e){
            e.printStackTrace();
        	fixedRadars.clear();
        }
        return fixedRadars;
	}
}
