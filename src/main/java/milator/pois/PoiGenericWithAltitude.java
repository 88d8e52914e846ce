/*
 * Adds an altitude to the generic POI. The altitude follows the base fields in binary form, comes
 * as a fourth text line with the count raised by one, and appears as the ele element in GPX
 * output.
 */
package milator.pois;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;

class PoiGenericWithAltitude extends PoiGeneric {
	
    private float _altitude;

    public PoiGenericWithAltitude(float latitude, float longitude, float altitude) {
    	super(latitude, longitude);
    	this._altitude = altitude;
    }

    
    public int getType() {
    	return 1;
    }
    
    public float getAltitude() {
        return _altitude;
    }
    
    public void setAltitude(float altitude) {
        _altitude = altitude;
    }
    
    public void serialize(DataOutputStream dos) throws IOException {
	    super.serialize(dos);
	    dos.writeFloat(_altitude);
    }

    public String toString()	{
	    return super.toString() + "altitude=" + getAltitude();
    }
	     
    public void unserialize(DataInputStream dis) throws IOException {
	    super.unserialize(dis);
	    _altitude  = dis.readFloat();
    }    


    public void serializeAsWayPoint(OutputStream dos)  throws IOException {
		writeWayPointString(getLatitude(), getLongitude(), _altitude, getName(), dos);
    }

    
    /**
     * getNumMandatoryFields still returns 3, so the count is raised here; the record written is
     * "4", longitude, latitude, name, altitude.
     */
    public void serializeAsText(PrintStream ps) throws IOException {
	    int numFields = getNumMandatoryFields();
	    ++numFields;
	    ps.println(numFields);

	    super.serializeMandatoryFieldsAsText(ps);
	    ps.println(_altitude);
    }


    public void unserializeFromText(LineNumberReader reader) 
    throws IOException {
	    // Parsed outside any try, so a bad count line surfaces as NumberFormatException instead of
	    // IOException.
	    String line = reader.readLine();
    	int numFields = Integer.parseInt(line);
	    super.unserializeMandatoryFieldsFromText(reader);

	    // An unparseable or missing altitude line sets NaN instead of failing the record.
	    try {
	    	line = reader.readLine();
		    _altitude = Float.parseFloat(line);
	    }
	    catch(Exception ex) {
	    	_altitude = Float.NaN;
	    }
	    
	    try {
		    int numOtherFields = numFields - getNumMandatoryFields();
		    // Example: count 4 gives 4 - 3 - 1 = 0 lines skipped; count 6 skips 2.
		    --numOtherFields; //Altitude has been unserialized
		    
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
}
