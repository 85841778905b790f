/*
 * Reads vehicle positions from XML with a pull parser. The root must be SAGAsystem, and the
 * children of its first child element are iterated. VehicleUnit elements become Vehicle models,
 * and every other element is skipped together with its descendants. parseVehicle reads the known
 * child tags through readTagText, which leaves the parser on the element's end tag so each loop
 * can continue with next().
 */
package app.ticket.parse;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import no.dalletro.mobileticket.data.model.Vehicle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VehicleParser {

	public static ArrayList<Vehicle> parseVehicles(String s) throws IOException, ParseException, XmlPullParserException {
		ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
		
		// The string is turned back into bytes so it can be given to the parser as a stream
		// declared as UTF-8.
		InputStream in = new ByteArrayInputStream(s.getBytes());
        XmlPullParser parser = Xml.newPullParser();
        
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, "UTF-8");
        // nextTag moves onto the root start tag, and require throws XmlPullParserException if the
        // root is not SAGAsystem. The second nextTag moves onto the root's first child, whose
        // children the loop below iterates.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "SAGAsystem");
        parser.nextTag();
        
        // The loop ends at the first END_TAG returned by next(), which is the enclosing element's
        // end, because every child start tag is fully consumed by parseVehicle or skipElement.
        // Text and other events are ignored.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
            	continue;
            }
            
            String name = parser.getName();
            // Starts by looking for the VehicleUnit tag
            if (name.equals("VehicleUnit")) {
            	Vehicle vehicle = parseVehicle(parser);
                vehicles.add(vehicle);
            } else {
                skipElement(parser);
            }
        }
        
		return vehicles;
	}
	
	/**
	 * Expects the parser on a VehicleUnit start tag and returns with it on the matching end tag.
	 * Fields whose tags are absent keep Vehicle's initial values.
	 */
	private static Vehicle parseVehicle(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
		Vehicle vehicle = new Vehicle();
		
		parser.require(XmlPullParser.START_TAG, null, "VehicleUnit");
		
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        if (name.equals("Plate")) {
	        	// Only the plate is trimmed here. Empty or non-numeric values of the numeric tags
	        	// throw NumberFormatException out of parseVehicles.
	        	vehicle.plate = readTagText(parser, name).trim();
	        } else if (name.equals("LastGPStime")) {
	        	String vehicleGpsTime = readTagText(parser, name);
	        
	        	// The time is read in GMT with "kk" (hours 1–24) and formatted in the device's
	        	// default zone with "HH". For example, 12:30 GMT shows as 13:30 on a device one
	        	// hour ahead.
	        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm");
	            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); 
	            Calendar cal = Calendar.getInstance();
	            // Text that does not match the pattern throws ParseException, which aborts the
	            // whole vehicle list.
	            cal.setTime(dateFormat.parse(vehicleGpsTime));
	            dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	            
	            vehicle.lastGpsTime = dateFormat.format(cal.getTime());
	        } else if (name.equals("LastLatitude")) {
	        	vehicle.lastLatitude = Double.parseDouble(readTagText(parser, name));
	        } else if (name.equals("LastLongitude")) {
	        	vehicle.lastLongitude = Double.parseDouble(readTagText(parser, name));
	        } else if (name.equals("LastSpeed")) {
	        	vehicle.lastSpeed = Double.parseDouble(readTagText(parser, name));
	        } else if (name.equals("LastCourse")) {
	        	vehicle.lastCourse = Double.parseDouble(readTagText(parser, name));
	        } else {
	            skipElement(parser);
	        }
	    }
		
		return vehicle;
	}
	
	// Skips the current element including all nested elements
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Throws IllegalStateException unless called on a start tag. depth counts open elements:
        // for <a><b/></a>, start b gives 2, end b gives 1, end a gives 0, and the parser is left
        // on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
    
    /**
     * Besides the text, this checks that the parser ends on the same tag's end; an element
     * containing a child element makes the second require throw XmlPullParserException.
     */
    private static String readTagText(XmlPullParser parser, String tagname) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tagname);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, tagname);
        return text;
    }
    
    /**
     * For an empty element such as <Plate/>, next() returns END_TAG directly, so "" is returned
     * and the parser already sits on the end tag. With text present, nextTag steps from the text
     * onto the end tag.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = "";
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        return text;
    }
}
