/*
 * Reads a comma-separated .asc list into Radar objects, one per line, skipping lines that start
 * with ';', blank lines and entries whose two coordinates are both zero. A path without the .asc
 * ending returns an empty list without opening anything. Any exception while opening, reading or
 * parsing is printed and empties the list, so one malformed line yields no radars at all.
 */
package org.syvivia.radartrap.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.syvivia.radartrap.Radar;

public class ASCParser {
	
	public ArrayList<Radar> run(String filePath, int units){
        ArrayList<Radar> fixedRadars = new ArrayList<Radar>();
        File file;

        if(!filePath.endsWith(".asc")){
        	fixedRadars.clear();
        	return fixedRadars;
        }
        
        file = new File(filePath);
        try (InputStreamReader is = new InputStreamReader(new FileInputStream(file))) {
	        BufferedReader reader = new BufferedReader(is);
	        String line = "";
	        while ((line = reader.readLine()) != null){

	        	/* Comment, not a real Radar */
	        	if (line.startsWith(";") || line.equals(""))
	        		continue;
	        	
	        	System.out.println("---------------");
	        	System.out.println(line);
	        	
	        	/* remove spaces */
	        	line = line.replace(" ","");
	        	
	        	/* 10.309,4.975,CK080 -> parse it*/
	        	
	        	System.out.println(line);
	        	
	        	String splittedLine[] = line.split(",");
	        	
	        	double longitude = Double.parseDouble(splittedLine[0]);
	        	double latitude = Double.parseDouble(splittedLine[1]);
	        	
	        	if(longitude == 0 && latitude == 0) continue;
	        	
	        	// For "10.309,4.975,CK080" the third field gives substring(2,5) "080", so speed
	        	// 80, and its second character 'K' is not 'M', so the type is "fixed"; a code
	        	// shorter than five characters throws and empties the result.
	        	int speed = Integer.parseInt(splittedLine[2].substring(2,5));
	        	
	        	String type = (splittedLine[2].charAt(1) == 'M')? "hidden" : "fixed";
	        	
	        	String unitMeasurement = (units == 0) ? "kph" : "mph";
	        	
	        	fixedRadars.add(new Radar(latitude, longitude, type, speed, unitMeasurement));
	        }
        }
        catch (Exception e){
            e.printStackTrace();
        	fixedRadars.clear();
        }
        return fixedRadars;
	}
}
