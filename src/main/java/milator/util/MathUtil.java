/*
 * Static geometry helpers for latitude and longitude in degrees. There are two distances: a
 * haversine on a sphere of EarthRadiusInMetres, and a faster flat approximation. Longitude deltas
 * feed getApproxRect, which writes a box into the caller's float[4] as left, bottom, right, top.
 * find_long_delta(float,int) caches its last whole-degree latitude in static fields, so every
 * caller shares that state. The remaining methods wrap Math or test points and rectangles.
 */
package milator.util;

public class MathUtil {

	/**
	 * Degrees of latitude per 100 m, scaled by metres in the five-argument getApproxRect;
	 * LAT_DELTA is the fixed half-height used by the three-argument one.
	 */
	private static final float LAT_DELTA_100M = (float) 0.0009043717;
	private static final float LAT_DELTA = (float) 0.00023;

	public static final double LOG10 = Math.log(10);
	public static final double SQRT3 = Math.sqrt(3.0);
	public static final double EVal = Math.E;
	public static final double LOGdiv2 = Math.log(0.5);

	/**
	 * Radius of earth in meters
	 */
	public static final double EarthRadiusInMetres = 6.3710072e6;

	private MathUtil() {
	}

	public static double acos(double a) {		
		return Math.acos(a);
	}

	public static double asin(double a) {
		return Math.asin(a);
	}

	public static double atan(double a) {
		return Math.atan(a);
	}

	public static double log(double a) {
		return Math.log(a);
	}

	public static double pow(double a, double b) {
		return Math.pow(a, b);
	}

	/**
	 * Negating Integer.MIN_VALUE overflows back to itself, so that one input is returned
	 * unchanged; the long version behaves the same for Long.MIN_VALUE.
	 */
	public static final int abs(int value) {
		return (value < 0) ? -value : value;
	}

	public static final long abs(long value) {
		return (value < 0 ? -value : value);
	}

	public static final double abs(double value) {
		return Math.abs(value);
	}

	public static String formatDouble(double value) {
		// The long cast truncates toward zero at six decimals, so 1.23456789 gives "1.234567" and
		// -1.23456789 gives "-1.234567".
		double rounded = ((long)(value*1000000))/1000000.0;
		return String.valueOf(rounded);
	}

	public static double distanceLatLongAccurate(double lat1,double lng1, double lat2, double lng2) {
		double radians_per_degree = 0.017453292519943295;
		
		double dlat1=lat1*(radians_per_degree);
		double dlong1=lng1*(radians_per_degree);
		double dlat2=lat2*(radians_per_degree);
		double dlong2=lng2*(radians_per_degree);
		
		double lon_diff = dlong1-dlong2;
		
		// Haversine: 2R·asin(sqrt(sin²(Δlat/2) + cos lat1·cos lat2·sin²(Δlon/2))). The int literal
		// 2 selects the pow(double,int) overload below. One degree along a meridian gives about
		// 111,195 m.
		double distance = asin(
				Math.sqrt(
						pow((Math.sin((dlat1-dlat2)/2.000000000000)),2) +
						Math.cos(dlat1)*Math.cos(dlat2)*pow((Math.sin(lon_diff/2.000000000000)),2)
				) 		
		)*2.000000000000*EarthRadiusInMetres;
		
		return distance;
	}

	// input lat long is in degrees
	public static double distanceLatLong(float lat1,float long1, float lat2, float long2) {
		// Flat approximation: the longitude difference is shrunk by the cosine of the first
		// point's latitude only, then the degree distance is multiplied by 111195.18 m. For
		// example, both points at 60° and one degree apart in longitude gives 0.5 degrees, about
		// 55,598 m.
		double lat_frac = lat1 - lat2; 
		double long_frac = long1 - long2;

		// correct long frac to compensate for longitude effects
		double lat_angle = Math.abs(lat1);
		// degrees to radians
		lat_angle = lat_angle* 0.0174532925;
		
		long_frac = long_frac * Math.cos(lat_angle);
					
		// Compute distance between the two points
		double r_square = (lat_frac * lat_frac) + (long_frac * long_frac);
		double dist_traveled = Math.sqrt(r_square);
		dist_traveled = dist_traveled * 111195.18;
		return dist_traveled;
	}
	
	/**
	 * Cache key for find_long_delta(float,int); it starts at MIN_VALUE, so the first call with any
	 * real latitude recomputes.
	 */
	private static int lat_deg = Integer.MIN_VALUE;
	private static float one_hunderd_meter_lon_delta; 
	
	public static float find_long_delta(float lat,int distance_in_meters) {
		// perf reasons, dont go through too many sqrts, etc every time when delta is needed for several 
		// points in the same area
		int temp_lat = (int) lat;
		if ((temp_lat != lat_deg) ) {
			lat_deg = temp_lat;
			// need to recalc
			double angle = ((double)lat_deg)*Math.PI/180.0;
			
			// earth is assumed as a perfect sphere
			// meters for 1 deg of longitude at this latitude = cos(angle) * (half circumference in meters) / 180
			// the delta for 100 meters is 100 / (meters for 1 deg)
			one_hunderd_meter_lon_delta = 100.0f / (float)(Math.cos(angle) * 2.0037508342789244E07 / 180.0); 
		}
		return ((float)distance_in_meters)* one_hunderd_meter_lon_delta/(float)100.0;
	}
	public static void getApproxRect(float lon_pos, float lat_pos, float[] current_rect) {
		// This overload uses the latitude-bucketed delta, not a distance in metres.
		float left = lon_pos - find_long_delta(lat_pos);
		float right = lon_pos + find_long_delta(lat_pos);
		current_rect[0] = left;
		current_rect[1] = lat_pos - LAT_DELTA;
		current_rect[2] = right;
		current_rect[3] = lat_pos + LAT_DELTA;
	}
	public static void getApproxRect(float lon_pos, float lat_pos, float[] current_rect, int lat_delta_in_meters, int lon_delta_in_meters) {		
		// Example: 500 m gives 500 × 0.0009043717 / 100 ≈ 0.0045219 degrees each side of lat_pos.
		float computed_lat_delta = (float)lat_delta_in_meters * LAT_DELTA_100M / (float)100;
		float left = lon_pos - find_long_delta(lat_pos,lon_delta_in_meters);
		float right = lon_pos + find_long_delta(lat_pos,lon_delta_in_meters);
		current_rect[0] = left;
		current_rect[1] = lat_pos - computed_lat_delta;
		current_rect[2] = right;
		current_rect[3] = lat_pos + computed_lat_delta;
	}
	
	/**
	 * Buckets by absolute latitude: up to and including 30 gives 0.00025, 45 gives 0.00035, and 75
	 * or -75 gives 0.00080.
	 */
	public static float find_long_delta(float lat_pos){
		if (lat_pos <0) {
			lat_pos = -lat_pos;
		}		    		    	
	    if (lat_pos <= 30.0f) {
	    	return (float) 0.00025;
	    } else if (lat_pos <40.0f) {
	    	return (float) 0.00030;
	    } else if (lat_pos <50.0f) {
	    	return (float)0.00035; 
	    } else if (lat_pos <60.0f) {
	    	return (float)0.00050;
	    } else if (lat_pos <60.0f) {
	    	return (float)0.00075; 
	    } else {
	    	return (float)0.00080;
	    }	    
	}
	
	public static boolean getPointInRectangle(int left, int top, int w, int h,
		int point_x, int point_y) {
		
		// Half-open on both axes: with left 10 and w 5, x values 10 to 14 fit and 15 does not; a
		// zero or negative width or height matches nothing.
		boolean x_fits = (point_x >= left && point_x < (left+w));
		
		boolean y_fits = (point_y >= top && point_y < (top+h));
		
		if (x_fits && y_fits) {
			return true;
		} else {
			return false;
		}
	}
	
	
	public static double pow(double x, int y) {
		double z = 1;
		 
		boolean neg = y < 0;
		  
		// Multiplies x in y times, so y = 0 returns 1 and y = 3 returns x·x·x.
		for(; y > 0; --y) {
			z *= x;
		}
		  
		if(neg) { z = 1 / z; }
		  
		return z;
	}

	public static boolean rectangleContainsPoint(
	float rectangleX1, float rectangleY1, float rectangleX2, float rectangleY2, float pointX, float pointY) {
		// Closed on all edges and assumes X1 ≤ X2 and Y1 ≤ Y2; if a pair is reversed, no point can
		// satisfy both comparisons.
		boolean xWithinRectangle =  (pointX >= rectangleX1 && pointX <= rectangleX2);
		boolean yWithinRectangle =  (pointY >= rectangleY1 && pointY <= rectangleY2);
		return (xWithinRectangle && yWithinRectangle);
	}

	public static boolean two_rects_intersect(float r1x1, float r1y1, float r1x2, float r1y2, 
			float r2x1, float r2y1, float r2x2, float r2y2) {
		boolean result = false;		
		// Edges that only touch count as overlapping: x ranges [0,1] and [1,2] intersect.
		boolean xOverlaps = (r1x2 >= r2x1) && (r1x1 <= r2x2);
		boolean yOverlaps = (r1y2 >= r2y1) && (r1y1 <= r2y2);
		
		if (xOverlaps && yOverlaps)
			result = true;
		return result;
	}

}
