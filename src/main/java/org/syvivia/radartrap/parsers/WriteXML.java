/*
 * Writes a radar list as XML, a radars root holding one radar element per Radar with latitude,
 * longitude, speed, units and type children, to radars.xml for mode 0 or userRadars.xml for mode 1
 * in the "Radar Trap" folder of external storage. The text is built in the shared content buffer,
 * which writeElement fills and writeToFile appends to the file. erase deletes only the user file.
 */
package org.syvivia.radartrap.parsers;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.syvivia.radartrap.Radar;

public class WriteXML {
    
    StringBuilder content = new StringBuilder();

    public WriteXML(){
    	content = new StringBuilder();
    }
    
    public void run(ArrayList<Radar> fixedRadars, int mode){
    	
    	File xmlFile = null;
    	
    	if(mode == 0)
    		xmlFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Radar Trap/radars.xml");
    	else if(mode == 1)
    		xmlFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Radar Trap/userRadars.xml");
    	
    	// writeToFile always opens the file in append mode, so the old file must go before the new
    	// document is written.
    	if(xmlFile.exists()){
    		xmlFile.delete();
    	}
        try {
        	xmlFile.createNewFile();
        } catch (IOException e1) {
        	e1.printStackTrace();
        }
        
        content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        content.append("\n");
        content.append("<radars>");
        content.append("\n");
                
        int i = 0;
        for(Radar radar : fixedRadars){
        	
            content.append("<radar>");
            content.append("\n");
            
            writeElement("latitude",Double.toString(radar.getLat()));
            writeElement("longitude",Double.toString(radar.getLon()));
            writeElement("speed",Integer.toString(radar.getSpeed()));
            
            // A units code of 0 is written as "kph" and a type code of 0 as "fixed"; every other
            // code gives "mph" or "hidden".
            if(radar.getUnits() == 0){
            	writeElement("units","kph");
            }
            else
            	writeElement("units","mph");
            
	        if(radar.getType() == 0){
            	writeElement("type","fixed");
            }
            else
            	writeElement("type","hidden");
	        
            content.append("</radar>");
            content.append("\n");
            
        	i++;
        	// Every ten radars the buffer is appended to the file and replaced, so 25 radars take
        	// three writes: after the tenth, after the twentieth, and at the end with the last
        	// five and the closing tag.
        	if(i == 10){
        		/* flush file */
        		this.writeToFile(xmlFile,content);
        		content = new StringBuilder();
                i = 0;
        	}
        }
        content.append("</radars>");
        content.append("\n");
        
        this.writeToFile(xmlFile,content);
        // content is a field, so it is reset here or the next run would write this document again.
        content = new StringBuilder();
    }
    
    public void writeElement(String element, String data){
    	content.append("<").append(element).append(">").append(data).append("</").append(element).append(">");
    	content.append("\n");
    }
    
    private void writeToFile(File xmlFile, StringBuilder buffer){
        try {
        	FileOutputStream fOut = new FileOutputStream(xmlFile,true);
        	OutputStreamWriter myOutWriter =  new OutputStreamWriter(fOut);
            myOutWriter.write(buffer.toString());
            myOutWriter.flush();
            myOutWriter.close();
        } catch(IOException e) {
             e.printStackTrace();
        }
    }
    
    public void erase(){
    	File xmlFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Radar Trap/userRadars.xml");
        
    	if(xmlFile.exists()){
    		xmlFile.delete();
    	}
    }
}
