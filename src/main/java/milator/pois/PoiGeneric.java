/*
 * Models a point of interest as a longitude, a latitude and a name, plus canvas coordinates
 * projected for a zoom level. It has three output forms: binary (longitude, latitude, UTF name),
 * line-based text led by a field count, and a GPX wpt element. The text reader reads the fields it
 * knows and skips the remaining lines the count announces, so records with extra fields can still
 * be read. Subclasses change getType, altitude handling and the text field count.
 */
package milator.pois;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;

import milator.map.CanvasPoint;
import milator.util.FileUtil;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;

class PoiGeneric implements Poi {

    private float _latitude;
    private float _longitude;
    private String _name;

    /**
     * These stay 0 until setXY or setXYDirect runs; compare checks them, so two equal positions
     * compare unequal until both are projected at the same zoom.
     */
    private int _x;
    private int _y;
    
    /**
     * The constructor takes latitude first, while setLonLat takes longitude first.
     */
    public PoiGeneric(float latitude,
		   float longitude) {
	this._latitude = latitude;
	this._longitude = longitude;
	this._name = "";
    }

	public String getName() {
		return _name;
	}
	
	public void setName(String name) {
		_name = name;
	}

	public float getLatitude() {
		return _latitude;
	}
	
    public void setLonLat(float longitude, float latitude) {
    	_longitude = longitude; _latitude = latitude;
    }

   	public void setXYDirect(int x, int y) {
   		_x = x;
   		_y = y;
   	}
   	
	public float getLongitude() {
		return _longitude;
	}

   	public int getX() {
   		return _x;
   	}
	
   	public int getY() {
   		return _y;
   	}
   	
    /**
     * The result depends on zoom, so it must be recomputed whenever the zoom changes.
     */
    public void setXY(int zoom) {
	    CanvasPoint canvasPoint = 
    		ProjectionUtil.toCanvasPoint(getLatitude(), 
    									 getLongitude(), zoom);
	    _x = canvasPoint.X;
	    _y = canvasPoint.Y;
    }
        
    /**
     * Writes longitude, latitude, then name; unserialize reads in the same order, and the subclass
     * appends its altitude after these.
     */
    public void serialize(DataOutputStream dos) throws IOException {
	    dos.writeFloat(_longitude);
	    dos.writeFloat(_latitude);

	    dos.writeUTF(_name);
    }

    public String toString()	{
	    String retValue = "type=" + getType() +
	       ":name=" + getName() +
	       ":lat=" + getLatitude() +
	       ":lon=" + getLongitude() +
	       ":desc=";

	    return retValue;
    }
	     
    public void unserialize(DataInputStream dis) throws IOException {
	    _longitude = dis.readFloat();
	    _latitude  = dis.readFloat();
	    
	    _name = dis.readUTF();
    }    


    /**
     * A NaN altitude omits the ele element, and the CDATA section lets the name carry & and <
     * without escaping.
     */
    public static void writeWayPointString(float lat, float lon, float alt,
    									   String name, OutputStream os)
    throws IOException {
    	String sAlt = "";
    	if(!Float.isNaN(alt)) {
    		sAlt =  "<ele>" + alt + "</ele>";
    	}
    	
    	String s = "<wpt lat=\"" +
				   MathUtil.formatDouble(lat) + "\" lon=\"" +	
			       MathUtil.formatDouble(lon) + "\" >" + 
			       "<name><![CDATA[" + name + "]]></name>" +
			       sAlt +
			       " <sym>Circle, Blue</sym>" +
			       "</wpt>\r\n";

    	FileUtil.writeStringToOutputStream(s, os);
    }
    
    //as GPX Xml format
    public void serializeAsWayPoint(OutputStream os)  throws IOException {
    	writeWayPointString(_latitude, _longitude, Float.NaN, _name, os);
    }
    
    public void serializeMandatoryFieldsAsText(PrintStream ps) throws IOException {
	    ps.println(_longitude);
	    ps.println(_latitude);
	    
	    ps.println(_name);
    }
    
    /**
     * Example: a POI named Cafe writes four lines: "3", its longitude, its latitude, "Cafe".
     */
    public void serializeAsText(PrintStream ps) throws IOException {
	    int numFields = getNumMandatoryFields();
	    ps.println(numFields);

	    serializeMandatoryFieldsAsText(ps);
    }
    
    public void unserializeMandatoryFieldsFromText(LineNumberReader reader) 
    throws IOException {
	    try {
	    	_longitude = Float.parseFloat(reader.readLine());
		    _latitude = Float.parseFloat(reader.readLine());
		    // The name is one whole line, so it ends at the first line break.
		    _name = reader.readLine();
	    }
	    catch(Exception ex) {
	    	throw new IOException(ex.toString());
	    }
    }

    public void unserializeFromText(LineNumberReader reader) 
    throws IOException {
	    try {
	    	String line = reader.readLine();
	    	int numFields = Integer.parseInt(line);
		    unserializeMandatoryFieldsFromText(reader);
		    
		    // Example: a four-field record from the altitude subclass has its three known fields
		    // read and one line skipped here, so the altitude is dropped but the reader lands on
		    // the next record.
		    int numOtherFields = numFields - getNumMandatoryFields();
		    
		    int i = 0;
		    while(i < numOtherFields) {
		    	reader.readLine();
		    	++i;
		    }	
	    }
	    catch(Exception ex) {
	    	throw new IOException(ex.toString());
	    }
    }

    /**
     * Floats are compared exactly, type and category must match, and the name must be non-null.
     */
    public boolean compare(Poi poi) {
	    if(getType() != poi.getType())
	        return false;

	    if(getCategory() != poi.getCategory())
	        return false;

	    if(getLongitude() != poi.getLongitude()) 
	        return false;

	    if(getLatitude() != poi.getLatitude()) 
	        return false;

	    if(getX() != poi.getX()) 
	        return false;

	    if(getY() != poi.getY()) 
	        return false;

	    if(!getName().equals(poi.getName()))
	        return false;

	    return true;
    }

    public boolean equals(Object obj) {
	    return compare((Poi)obj);
    }

    /**
     * Equal POIs share a name, so hashing the name alone stays consistent with equals.
     */
    public int hashCode() {
	    return _name.hashCode();
    }
    
    /**
     * Type 0 here and 1 in the altitude subclass, so compare never matches a plain POI against one
     * with altitude.
     */
    public int getType() {
    	return 0;
    }
    
    public int getCategory() {
    	return -1;
    }
    
    public float getAltitude() {
        return Float.NaN;
    }
    
    public void setAltitude(float altitude) {
        //No altitude stored.
    }
    
    /**
     * The number of lines serializeMandatoryFieldsAsText writes; it is used both in the header
     * count and when skipping extra lines.
     */
    public int getNumMandatoryFields() {
	    return 3;
    }

}
