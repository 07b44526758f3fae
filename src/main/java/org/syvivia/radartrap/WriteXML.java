package org.syvivia.radartrap;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Writes the speed camera database as a XML file
 * 
 * @category org.syvivia.radartrap
 */

public class WriteXML {
	
	//-----------------------------
	// VARIABLES
	//-----------------------------
	StringBuilder content;
	
	//-----------------------------
	// CONSTRUCTOR
	//-----------------------------
	/**
	 * Default constructor for the class, creates the StringBuilder
	 */
	public WriteXML() {
		// The builder is a field so writeElement can append to it. run replaces it after each
		// flush.
		content = new StringBuilder();
	}
	
	//-----------------------------
	// FUNCTIONS
	//-----------------------------
	
	/**
	 * Creates and writes the XML file
	 * 
	 * @param radarList
	 * 					The ArrayList with all the speed cameras
	 * @param type
	 * 				The type of file -> radars (0) or userRadars (1)
	 */
	public void run(ArrayList<Radar> radarList, int type){
		File myFile = null;
		
		if(type == 0)
			myFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Radar Trap/radars.xml");
		else if(type == 1)
			myFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Radar Trap/userRadars.xml");
		
		// Deleted first because every write appends; otherwise the new document would follow the
		// old one.
		if(myFile.exists())
			myFile.delete();
		
		try {
			// A missing "Radar Trap" folder is made first. If the file still cannot be made, the
			// trace is printed and the later writes fail the same way.
			myFile.getParentFile().mkdirs();
			myFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		content.append("\n");
		content.append("<radars>");
		content.append("\n");
		
		int i = 0;
		
		for(Radar r : radarList) {
			
			content.append("<radar>");
			content.append("\n");
			
			writeElement("latitude", Double.toString(r.getLat()));
			writeElement("longitude", Double.toString(r.getLon()));
			writeElement("speed", Integer.toString(r.getSpeed()));
			
			// units 0 is written as kph and type 0 as fixed. Any other value gives the other word.
			if(r.getUnits() == 0)
				writeElement("units", "kph");
			else
				writeElement("units", "mph");
			
			if(r.getType() == 0)
				writeElement("type", "fixed");
			else
				writeElement("type", "hidden");
			
			content.append("</radar>");
			content.append("\n");
			
			i++;
			
			// Flush to the file every 10 speed cameras
			if(i == 10) {
				writeToFile(myFile, content);
				// A fresh builder keeps radars already written from being written again. With 25
				// radars, writes happen after 10 and 20, then the last 5 go out with the closing
				// tag.
				content = new StringBuilder();
				i = 0;
			}
		}
		
		content.append("</radars>");
		content.append("\n");
		
		writeToFile(myFile, content);
		content = new StringBuilder();
	}
	
	/**
	 * Write a new text in the .xml file
	 * @param tag
	 * 			The tag of the element
	 * @param text
	 * 			That element text
	 */
	public void writeElement(String tag, String text) {
		content.append("<").append(tag).append(">")
		.append(text)
		.append("</").append(tag).append(">");
		content.append("\n");
	}
	
	/**
	 * Erases the XML file
	 */
	public void erase(){
		// Only userRadars.xml is removed. radars.xml is left alone.
		File myFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Radar Trap/userRadars.xml");
		
		if(myFile.exists())
			myFile.delete();
	}
	
	/**
	 * Writes the String builder content in the file
	 * @param myFile
	 * 				The XML file
	 * @param content
	 * 				The temporary variable with the XML params initialized
	 */
	private void writeToFile(File myFile, StringBuilder content) {
		try {
			// true opens the file in append mode, so each chunk follows the previous one.
			FileOutputStream output = new FileOutputStream(myFile, true);
			OutputStreamWriter writer = new OutputStreamWriter(output);
			writer.write(content.toString());
			writer.flush();
			writer.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
