/*
 * Reads a .csv radar list into Radar objects, taking the first field as latitude, the second as
 * longitude and a code in the third whose characters 2 to 4 give the speed and whose 'M' at index
 * 1 marks a hidden radar. Other extensions return an empty list, and any exception is printed and
 * empties it.
 */
package org.syvivia.radartrap.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.syvivia.radartrap.Radar;

public class CSVParser {
	
	public ArrayList<Radar> run(String filePath, int units){
        ArrayList<Radar> fixedRadars = new ArrayList<Radar>();
        File file;

        if(!filePath.endsWith(".csv")){
        	fixedRadars.clear();
        	return fixedRadars;
        }
        
        file = new File(filePath);
        try (InputStreamReader is = new InputStreamReader(new FileInputStream(file))) {
	        BufferedReader reader = new BufferedReader(is);
	        String splittedLine[];
	        String inputLine;
	        while ((inputLine = reader.readLine()) != null){
	        	// Fields must be separated by a comma and a space; with bare commas the first
	        	// field keeps the whole line, so parsing it throws and the list is emptied, as it
	        	// also is for a blank line.
	        	splittedLine = inputLine.split(", ");
	        	
	        	double latitude = Double.parseDouble(splittedLine[0]);
	        	double longitude = Double.parseDouble(splittedLine[1]);
	        	int speed = Integer.parseInt(splittedLine[2].substring(2,5));
	        	String type = (splittedLine[2].charAt(1) == 'M')? "hidden" : "fixed";
	        	
	        	String unitMeasurement = (units == 0) ? "kph" : "mph";
	        	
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
