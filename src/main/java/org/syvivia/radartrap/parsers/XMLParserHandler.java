/*
 * SAX handler that turns radar elements with latitude, longitude, speed, type and units children,
 * or KML Placemark elements whose description packs speed, units and type, into a list of Radar
 * objects. startElement and endElement pass the trimmed local name to checkTag, which opens a new
 * Radar, raises the flag of the field being read, or on the end tag parses that field's buffer
 * into the current Radar. characters appends text to the buffer whose flag is raised.
 */
package org.syvivia.radartrap.parsers;

import java.util.ArrayList;

import org.syvivia.radartrap.Radar;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParserHandler extends DefaultHandler {

	// Flags telling which element is currently being read
	private boolean inLatitude = false;
	private boolean inLongitude = false;
	private boolean inSpeed = false;
	private boolean inType = false;
	private boolean inUnits = false;
	
	// kml format
	private boolean inDescription = false;
	
	private StringBuffer tmpLatitude = new StringBuffer();
	private StringBuffer tmpLongitude = new StringBuffer();
	private StringBuffer tmpSpeed = new StringBuffer();
	private StringBuffer tmpType = new StringBuffer();
	private StringBuffer tmpUnits = new StringBuffer();
	
	// kml format
	private StringBuffer tmpDescription = new StringBuffer();
	
	// Current Radar Instance
	private Radar currentRadar;
	
	private ArrayList<Radar> result = new ArrayList<Radar>();
	
	private void checkTag(String elem, boolean isStartTag){
		// Field tags write into currentRadar, so they are expected inside a radar or Placemark
		// element; the Radar joins the result only at its end tag.
		if(elem.equals("Placemark") || elem.equals("radar")){
			if(isStartTag)
				currentRadar = new Radar();
			else
				result.add(currentRadar);
		}
		else if(elem.equals("latitude")){
			inLatitude = isStartTag;
			// Each buffer is replaced after being parsed so the next element of the same name
			// starts empty.
			if(!isStartTag){
				currentRadar.setLat(Double.parseDouble(tmpLatitude.toString()));
				tmpLatitude = new StringBuffer();
			}
		}
		else if(elem.equals("longitude")){
			inLongitude = isStartTag;
			if(!isStartTag){
				currentRadar.setLon(Double.parseDouble(tmpLongitude.toString()));
				tmpLongitude = new StringBuffer();
			}
		}
		else if(elem.equals("speed")){
			inSpeed = isStartTag;
			if(!isStartTag){
				currentRadar.setSpeed(Integer.parseInt(tmpSpeed.toString()));
				tmpSpeed = new StringBuffer();
			}
		}
		else if(elem.equals("type")){
			inType = isStartTag;
			if(!isStartTag){
				currentRadar.setType(tmpType.toString());
				tmpType = new StringBuffer();
			}
		}
		else if(elem.equals("units")){
			inUnits = isStartTag;
			if(!isStartTag){
				currentRadar.setUnits(tmpUnits.toString());
				tmpUnits = new StringBuffer();
			}
		}
		else if(elem.equals("description")){
			/*
			 * FORMAT description (kml):
			 *    <![CDATA[speed=45;units=kph;type=fixed]]>
			 */
			inDescription = isStartTag;
			if(!isStartTag){
				// Fields are taken by position, not by key: "speed=45;units=kph;type=fixed" gives
				// speed 45, units "kph" and type "fixed", and fewer than three parts throws.
				String tmp[] = tmpDescription.toString().split(";");
				int speed = Integer.parseInt(tmp[0].split("=")[1]);
				String units = tmp[1].split("=")[1];
				String type = tmp[2].split("=")[1];
				currentRadar.setSpeed(speed);
				currentRadar.setUnits(units);
				currentRadar.setType(type);
				tmpDescription = new StringBuffer();
			}
		}
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts){
		checkTag(localName.trim(), true);
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName){
		checkTag(localName.trim(), false);
	}

    @Override
    public void characters(char[] ch, int start, int length) {
        // A parser may deliver one element's text over several calls, which is why the text is
        // appended to the buffer rather than assigned.
        String chars = (new String(ch).substring(start, start + length));
        if (inLatitude) {
        	tmpLatitude.append(chars);
        } 
        else if (inLongitude) {
        	tmpLongitude.append(chars);
        }
        else if (inSpeed) {
        	tmpSpeed.append(chars);
        }
        else if (inType) {
        	tmpType.append(chars);
        }
        else if (inUnits) {
        	tmpUnits.append(chars);
        }
        else if (inDescription) {
        	tmpDescription.append(chars);
        }
    }

    public ArrayList<Radar> getRadars(){
        // No radars gives null, not an empty list, so callers must check for null.
        if(result.size() == 0){
        	return null;
        }
        else{
        	return result;
        }
    }
}
