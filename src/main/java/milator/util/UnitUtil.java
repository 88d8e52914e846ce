/*
 * Unit codes, conversion factors and converters for length, speed, weight, volume and time. Most
 * length and speed converters truncate to two decimals by casting to long. Coordinate helpers turn
 * signed decimal degrees into degree-minute(-second) text with a hemisphere letter. They also
 * parse user-entered degree, degree-minute and degree-minute-second strings back to signed
 * degrees, and report every invalid input as an IOException with a readable message. Fuel helpers
 * map codes 0 and 1 to display names. Codes overlap across families, so a code means something
 * only together with the preference that stores it.
 */
package milator.util;

import java.io.IOException;
import java.util.Locale;

public class UnitUtil {
	
	public static final String COORDINATES_TYPE = "Coordinates Type:";
	
	/**
	 * Depth codes are FT 0, METER 1 and FATHOM 2; distance codes are KM 0, MI 1 and NM 2, which
	 * reuse the same numbers.
	 */
	public static final int FT_UNIT = 0;
	public static final int MI_UNIT = 1;
	public static final int KM_UNIT = 0;
	public static final int NM_UNIT = 2;
	
	public static final int METER_UNIT = 1;
	public static final int FATHOM_UNIT = 2;

	/**
	 * Fuel codes double as indexes into _supportedFuelUnits: 0 is "Liters" and 1 is "Gallons".
	 */
	public static final int LITER_UNIT = 0;
	public static final int GALLON_UNIT = 1;		
	
	public static final int NUM_VOLUME_UNITS = 2;
	public static final int NUM_DEPTH_UNITS = 3;

	public static final int DEFAULT_METRIC_UNIT = 0; 

	
	/**
	 * Divisors for centimetresToMetres and centimetresToFeet.
	 */
	private static final float CMS_IN_METRE = 100;
	private static final float CMS_IN_FEET = 30.48f;

	public static double metresToMiles(double metres) {
        // Truncates toward zero rather than rounding: 2000 m is 1.24274 miles, which becomes 124
        // hundredths and returns 1.24.
        return ((long) ((metres/METERS_IN_MILE) * 100)) / 100.0;
    }

    public static double metrespersecondTomilesperhour(double metrespersecond) {
        // Example: 10 m/s × 3600 / 1609.344 ≈ 22.369, which returns 22.36.
        return ((long) ((metrespersecond*SECOND_IN_HOUR/METERS_IN_MILE) * 100)) / 100.0;
    }

    public static double metresToKm(double metres) {
        return ((long) ((metres/METERS_IN_KM) * 100)) / 100.0;
    }
	
	static double METERS_IN_FATHOM = 1.8288; 
	
	/**
	 * Unlike the other length converters, the fathom converters keep full precision: 10 m gives
	 * about 5.468 fathoms.
	 */
	public static double fathomToMetres(double fathom) {
		return fathom*METERS_IN_FATHOM;
	}

	public static double metresToFathom(double metres) {
		return metres/METERS_IN_FATHOM;
	}
	
	public static double metresToFeet(double metres) {
        // 1 m gives 3.2808399 ft, which returns 3.28.
        return ((long) ((metres*FEET_IN_METRE) * 100)) / 100.0;
	}

    public static double metrespersecondToKmperhour(double metrespersecond) {
        return ((long) ((metrespersecond*SECOND_IN_HOUR/METERS_IN_KM) * 100)) / 100.0;
    }
	
    public static double milliSecToMinutes(long milliSecs) {
    	// No rounding: 90,000 ms returns 1.5.
    	return ((double)milliSecs/1000.0)/60.0;
    }
    
    public static final double FEET_IN_METRE = 3.2808399;
    public static final double LBS_IN_KG = 2.20462262;
    public static final double KGS_IN_LB = 0.45359237;
    public static final double METERS_IN_MILE = 1609.344;
    public static final double METERS_IN_KM = 1000;
    public static final int SECOND_IN_HOUR = 3600;
    public static final double METERS_IN_NAUTICALMILE = 1852.000;
    
    public static double kphTometrespersecond(double kmperhour) {
        // Example: 36 km/h × 1000 / 3600 gives 10 m/s.
        return (kmperhour*METERS_IN_KM/SECOND_IN_HOUR);
    }

    public static double mphTometrespersecond(double milesperhour) {
        return (milesperhour*METERS_IN_MILE/SECOND_IN_HOUR);
    }

    /**
     * The values match the positions in DEGREE_UNITS, so a format code indexes its label directly.
     */
    public static final int DEGREES_MIN_SEC = 1;
    public static final int DEGREES_MIN = 2;
    public static final int DEGREES = 0;
    
    
    public static final String DEGREE_UNITS[] = {"Degrees", "Deg. Min. Sec.", "Deg. Min." };
    
    public static final String HEMIS_FOR_LATITUDE[] = {"North", "South"};
    /**
     * The hemisphere indexes match the positions in HEMIS_FOR_LATITUDE and HEMIS_FOR_LONGITUDE and
     * are what degreeMinuteStringToDouble expects.
     */
    public static final int NORTH_HEMISPHERE = 0;
    public static final int SOUTH_HEMISPHERE = 1;
    
    public static final String HEMIS_FOR_LONGITUDE[] = {"East", "West"};
    public static final int EAST_HEMISPHERE = 0;
    public static final int WEST_HEMISPHERE = 1;
    
    public static String degreesToDegreesMinSec(double degrees, boolean showDecimalsForSec, boolean isLatitude) {
    	String retVal = "";
            String hemi = "";
    	try {
    		// The sign picks the hemisphere letter, and zero counts as N or E.
    		if (isLatitude) {
    			if (degrees >= 0) {
    				hemi = "N";
    			}
    			else {
    				hemi = "S";
    			}
    		}
    		else {
 			if (degrees >= 0) {
    				hemi = "E";
    			}
    			else {
    				hemi = "W";
    			}   			
    		}

    		degrees = Math.abs(degrees);
    		// Whole degrees first; the fractional remainder times 60 becomes minutes.
    		int degreesVal = (int) Math.floor(degrees);
    		
    		degrees = degrees - degreesVal;
    		degrees = degrees*60;
    		if (showDecimalsForSec) {
    			// The true branch shows decimal minutes truncated to two places with no seconds,
    			// so 12.5 as latitude gives 12°30.0'N.
    			degrees = ((double)((long)(degrees*100)))/100;    			
    			retVal = degreesVal + "\u00b0" + degrees + "'" + hemi;
    		}
    		else {
	    		// Whole minutes, then the leftover fraction times 60 floored to whole seconds:
	    		// 12.5625 as latitude gives 12°33'45"N.
	    		int minutesVal = (int) Math.floor(degrees);
			degrees = degrees - minutesVal;
    			degrees = degrees * 60;
   			retVal = degreesVal + "\u00b0" + minutesVal + "'" + (int) Math.floor(degrees) + "\"" + hemi;	    			
    		}
    	}
        catch (Exception e) {
            // Falls back to the plain number held in degrees, which may already have been made
            // positive or reduced by the steps above.
            retVal = "" + degrees;
        }
    	return retVal;
    }
    
    /**
     * Parses a signed decimal degree and checks it against an inclusive ±90 or ±180 range.
     * NumberFormatException is rewrapped, so callers catch only IOException.
     */
    public static final double degreeStringToDouble(String degreesVal, boolean isLatitude) throws IOException {
    	double retVal = 0.0;

        try {
            if (degreesVal == null || degreesVal.equals("")) {
            	throw new IOException("Empty degree string");
            }
            
            retVal = Double.parseDouble(degreesVal);
            if (isLatitude) {
            	if (retVal < -90.0 || retVal > 90.0) {
                	throw new IOException("Latitude degrees should be between -90\u00b0 and 90\u00b0");            		
            	}
            }
            else {
            	if (retVal < -180.0 || retVal > 180.0) {
                	throw new IOException("Longitude degrees should be between -180\u00b0 and 180\u00b0");            		            		
            	}
            }
            
        } catch (NumberFormatException nfe) {
            throw new IOException(nfe.toString());
        }   
        return retVal;
    }

    /**
     * The degrees text must be non-negative; the sign comes only from hemisphereIdx (0 or 1), and
     * any other index is rejected.
     */
    public static final double degreeMinuteStringToDouble(String degreesVal, String minutesVal, int hemisphereIdx, boolean isLatitude) throws IOException {
    	double degrees = 0.0;
    	double minutes = 0.0;
    	double finalVal = 0.0;
    	int hemiSign = 1;

        try {
            if (degreesVal == null || degreesVal.equals("")) {
            	throw new IOException("Empty degree string");
            }
            degrees = Double.parseDouble(degreesVal);
            
            if (isLatitude) {
            	if (degrees < 0) {
            	throw new IOException("Instead of negative degrees, please select south under hemisphere.");
            	}
            	
            	if (degrees > 90.0) {
            		throw new IOException("Latitude degrees cannot be higher than 90\u00b0.");
            	}
            	
            	if (hemisphereIdx == SOUTH_HEMISPHERE) {
            		hemiSign = -1;
            	}
            	else if (hemisphereIdx == NORTH_HEMISPHERE) {
            		hemiSign = 1;
            	}
            	else {
            		throw new IOException("Invalid hemisphere selected for Latitude.");
            	}
            }
            else {
            	if (degrees < 0) {
            		throw new IOException("Instead of negative degrees, please select west under hemisphere.");
            	}
                if (degrees > 180.0) {
            		throw new IOException("Longitude degrees cannot be higher than 180\u00b0.");
            	}
            	
                if (hemisphereIdx == WEST_HEMISPHERE) {
                	hemiSign = -1;
                }
            	else if (hemisphereIdx == EAST_HEMISPHERE) {
            		hemiSign = 1;
            	}
            	else {
            		throw new IOException("Invalid hemisphere selected for Longitude.");
            	}
            }
            
            
        } catch (NumberFormatException nfe) {
            throw new IOException(nfe.toString());
        }

        try {
            // Minutes are checked separately from degrees and must lie in 0 to 60, both inclusive.
            if (minutesVal == null || minutesVal.equals("")) {
            	throw new IOException("Empty minute string");
            }
            minutes = Double.parseDouble(minutesVal);
            if (minutes < 0 || minutes > 60) {
            	throw new IOException("Minutes should be between 0 and 60.");
            }            
        } catch (NumberFormatException nfe) {
            throw new IOException(nfe.toString());
        }
        
        minutes = minutes/60.00000;
        
        // Example: "33", "30", SOUTH_HEMISPHERE as latitude gives -(33 + 0.5) = -33.5. The final
        // range check catches inputs whose parts pass alone, such as "90" and "30", which gives
        // 90.5.
        finalVal = hemiSign*(degrees +minutes);
    	
        if (isLatitude) {
	    	if (finalVal < -90 || finalVal > 90) {
	    		throw new IOException("Latitude in degrees evaluates to " + finalVal + " which is outside -90\u00b0 and 90\u00b0");
	    	}
        }
        else {
        	if (finalVal < - 180 || finalVal > 180) {
        		throw new IOException("Longitude in degrees evaluates to " + finalVal + " which is outside -180\u00b0 and 180\u00b0");
        	}
        }        
        return finalVal;
    }

    public static final double degreeMinuteSecondStringToDouble(String degreesVal, String minutesVal, String secondsVal, int hemisphereIdx, boolean isLatitude) throws IOException {
    	double finalVal = 0.0;
    	double seconds = 0.0;
    	
        // Reuses the degree-minute parse for validation and sign, strips the sign, adds
        // seconds/3600, then reapplies it: "33", "30", "36", south gives -33.51. Double.compare
        // treats -0.0 as below 0.0, so "0", "0", south still yields a negative result once seconds
        // are added.
        finalVal = UnitUtil.degreeMinuteStringToDouble(degreesVal, minutesVal, hemisphereIdx, isLatitude);
        
        int sign = 1;
        if(Double.compare(finalVal, 0.0) < 0)
            sign = -1;

        finalVal = Math.abs(finalVal);

        try {
            if (secondsVal == null || secondsVal.equals("")) {
            	throw new IOException("Empty seconds string");
            }
            seconds = Double.parseDouble(secondsVal);
            if (seconds < 0 || seconds > 60) {
            	throw new IOException("Seconds should be between 0 and 60.");
            }            
        } catch (NumberFormatException nfe) {
            throw new IOException(nfe.toString());
        }
        
        seconds = seconds/3600.00000;
       
        finalVal = sign*(finalVal +seconds);
        
        if (isLatitude) {
	    	if (finalVal < -90 || finalVal > 90) {
	    		throw new IOException("Latitude in degrees evaluates to " + finalVal + " which is outside -90\u00b0 and 90\u00b0");
	    	}
        }
        else {
        	if (finalVal < - 180 || finalVal > 180) {
        		throw new IOException("Longitude in degrees evaluates to " + finalVal + " which is outside -180\u00b0 and 180\u00b0");
        	}
        }        

    	return finalVal;
    }

    public static final String ScaleAsString(float value) {
        // NaN gives an empty string; anything else is truncated, so 25000.7 gives "1:25000".
        if(Float.isNaN(value))//NaN condition
            return "";
        return "1:"+(long)value;
    }
    
    public static double metresToNauticalMiles(double metres) {
        return ((long) ((metres/METERS_IN_NAUTICALMILE) * 100)) / 100.0;
    }

    public static double metrespersecondToKnots(double metrespersecond) {
        return ((long) ((metrespersecond*SECOND_IN_HOUR/METERS_IN_NAUTICALMILE) * 100)) / 100.0;
    }
    
    public static double knotsTometrespersecond(double knots) {
    	return knots*METERS_IN_NAUTICALMILE/SECOND_IN_HOUR;
    }

    public static final int NUM_SUPPORTED_UNITS = 3;
    
    static String _supportedFuelUnits[] = {
        "Liters", "Gallons"
    };
    public static String getFuelUnitAsText(int unitVal) {
        String retVal = "";

        // Codes outside the array give an empty string instead of throwing.
        if (unitVal >=0 && unitVal < _supportedFuelUnits.length) {
            retVal = _supportedFuelUnits[unitVal];
        }
        return retVal;
    }
    
    public static boolean isValidFuelUnit(int val) {
        boolean retVal = false;
        if (val >= 0 && val < NUM_VOLUME_UNITS) {
            retVal = true;
        }
        return retVal;
    }

	public static double poundsToKg(double pounds) {
		return pounds*KGS_IN_LB;
	}

	public static double kgsToPound(double kgs) {
		return kgs*LBS_IN_KG;
	}
	
	public static final double LITERS_PER_GALLON = 3.78541;    
	
	
	public static double gallonToLiters(double gallons) {
		return gallons* LITERS_PER_GALLON;
	}

	public static double litersToGallon(double liters) {
		return liters/LITERS_PER_GALLON;
	}

	public static float centimetresToMetres(float cms) {
		return ((long) ((cms/CMS_IN_METRE) * 100)) / 100.0f;
	}
	
	public static float centimetresToFeet(float cms) {
		return ((long) ((cms/CMS_IN_FEET) * 100)) / 100.0f;
	}
		
	public static double feetToMetres(double feet) {
		return (feet/FEET_IN_METRE);
	}
	
	public static String[] getSupportedFuelUnits() {
		// Returns the shared array itself, so a caller writing into it changes the labels seen by
		// getFuelUnitAsText afterwards.
		return _supportedFuelUnits;  
	}

	public static String getFuelVolumeAsText(double volume, int fuelUnit) {
		// the given volume is converted to liters when liters are the selected unit
		if (fuelUnit == UnitUtil.LITER_UNIT) {
			volume = UnitUtil.gallonToLiters(volume);
		}
		return String.format(Locale.US,"%.2f", volume);
	}
	public static String getFuelConsumptionUnitAsText(int unitVal) {
		// Example: 1 gives "Gallons per hour", while an invalid code gives " per hour".
		return getFuelUnitAsText(unitVal) +" per hour";
	}
}
