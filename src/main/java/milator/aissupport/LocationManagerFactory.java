package milator.aissupport;

import android.content.Context;

import milator.storage.TrackStorePreferences;

/**
 * Picks the location source from the geolocator type: 0 is the built-in receiver, 1 is GPS over
 * NMEA.
 */
public class LocationManagerFactory
{
	/*
	 * Get an instance of the location manager object
	 * (0 = built in receiver, 1 = GPS over NMEA)
	 */
	static LocationManagerInterface getLocationManager(Context context, int geolocatorType)
	{
		// Returns null for any other type; the overload below maps such values to 0 before calling
		// this.
		if (geolocatorType == 0)
			return LocationManagerBuiltin.getLocationManager(context);
		else if (geolocatorType == 1)
			return LocationManagerNmea.getLocationManager();
		else
			return null;
	}

	/*
	 * Get an instance of the right location manager object 
	 * depending on the setting in the preferences
	 */
	
	public static LocationManagerInterface getLocationManager(Context context)
	{
		int geolocatorType = TrackStorePreferences.getInstance().getGeolocatorType();
		if ((geolocatorType != 0) && 
			(geolocatorType != 1))
		{
			// Fall back to the built in receiver for unknown values
			geolocatorType = 0;
		}

		return getLocationManager(context, geolocatorType);
	}

}
