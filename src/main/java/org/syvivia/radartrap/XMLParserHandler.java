/*
 * Builds a list of Radar objects from XML through SAX callbacks, where each radar is a "Placemark"
 * or "radar" element. Opening such an element creates the current Radar, and closing it appends
 * that Radar to the result. While a child field element is open, its flag routes text from
 * characters into the matching buffer. On close, the buffer is parsed into the current Radar and
 * replaced. getRadars is meant to be read after parsing ends.
 */
package org.syvivia.radartrap;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParserHandler extends DefaultHandler
{
	private boolean inLatitude = false;
	private boolean inLongitude = false;
	private boolean inSpeed = false;
	private boolean inType = false;
	private boolean inUnits = false;
	private boolean inDescription = false;
	private StringBuffer tmpLatitude = new StringBuffer();
	private StringBuffer tmpLongitude = new StringBuffer();
	private StringBuffer tmpSpeed = new StringBuffer();
	private StringBuffer tmpType = new StringBuffer();
	private StringBuffer tmpUnits = new StringBuffer();
	private StringBuffer tmpDescription = new StringBuffer();
	private ArrayList<Radar> result = new ArrayList<Radar>();
	private Radar currentRadar;

	/**
	 * Shared by startElement (newValue true) and endElement (false), so each field flag is raised
	 * on open and lowered on close.
	 */
	private void checkTag(String tag, boolean newValue)
	{
		if ((tag.equals("Placemark")) || (tag.equals("radar")))
		{
			if (newValue)
			{
				currentRadar = new Radar();
			}
			else
			{
				result.add(currentRadar);
			}
		}
		else if (tag.equals("latitude"))
		{
			inLatitude = newValue;
			if (!newValue)
			{
				// Only text seen while the flag was set is parsed, so an empty or non-numeric
				// value throws NumberFormatException.
				currentRadar.setLat(Double.parseDouble(tmpLatitude.toString()));
				// A fresh buffer keeps the next radar's text from being appended to this one.
				tmpLatitude = new StringBuffer();
			}
		}
		else if (tag.equals("longitude"))
		{
			inLongitude = newValue;
			if (!newValue)
			{
				currentRadar.setLon(Double.parseDouble(tmpLongitude.toString()));
				tmpLongitude = new StringBuffer();
			}
		}
		else if (tag.equals("speed"))
		{
			inSpeed = newValue;
			if (!newValue)
			{
				currentRadar.setSpeed(Integer.parseInt(tmpSpeed.toString()));
				tmpSpeed = new StringBuffer();
			}
		}
		else if (tag.equals("type"))
		{
			inType = newValue;
			if (!newValue)
			{
				currentRadar.setType(tmpType.toString());
				tmpType = new StringBuffer();
			}
		}
		else if (tag.equals("units"))
		{
			inUnits = newValue;
			if (!newValue)
			{
				currentRadar.setUnits(tmpUnits.toString());
				tmpUnits = new StringBuffer();
			}
		}
		else if (tag.equals("description"))
		{
			inDescription = newValue;
			if (!newValue)
			{
				// Description holds "key=value" pairs separated by ';': speed, units, type
				String[] v = tmpDescription.toString().split(";");
				// Fields are taken by position, not key: "speed=50;units=km/h;type=fixed" gives
				// 50, "km/h" and "fixed". Fewer than three parts throws
				// ArrayIndexOutOfBoundsException.
				int speed = Integer.parseInt(v[0].split("=")[1]);
				String units = v[1].split("=")[1];
				String type = v[2].split("=")[1];
				currentRadar.setSpeed(speed);
				currentRadar.setUnits(units);
				currentRadar.setType(type);
				tmpDescription = new StringBuffer();
			}
		}
	}

	public void startElement(String uri, String name, String qName, Attributes atts)
	{
		String elementName = name.trim();
		checkTag(elementName, true);
	}

	public void endElement(String uri, String name, String qName)
	{
		String elementName = name.trim();
		checkTag(elementName, false);
	}

	public void characters(char[] ch, int start, int length)
	{
		// SAX may split one element's text over several calls, which is why each piece is
		// appended.
		String s = new String(ch);
		String content = s.substring(start, start + length);
		if (inLatitude)
		{
			tmpLatitude.append(content);
		}
		else if (inLongitude)
		{
			tmpLongitude.append(content);
		}
		else if (inSpeed)
		{
			tmpSpeed.append(content);
		}
		else if (inType)
		{
			tmpType.append(content);
		}
		else if (inUnits)
		{
			tmpUnits.append(content);
		}
		else if (inDescription)
		{
			tmpDescription.append(content);
		}
	}
	
	public ArrayList<Radar> getRadars()
	{
		// No radars yields null rather than an empty list, so callers must check for null.
		return (result.size() == 0) ? null : result;
	}
}
