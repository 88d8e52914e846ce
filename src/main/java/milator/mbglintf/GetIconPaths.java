/*
 * Gives fixed asset-relative image paths for map markers and icons, each paired with a density
 * factor that callers pass along with the image. Most markers use 3.0, the ball uses 1.0 and the
 * predicted path uses 2.0. Several roles share one image file, so changing a shared file path
 * affects all of them.
 */
package milator.mbglintf;

public class GetIconPaths {
	static String get_ball_icon_path()
	{
		return "styles/naut_images/ball.png";
	}
	static float get_ball_density()
	{
		return 1.0f;
	}
	static String get_alongroutepoint_icon_path()
	{
		return "styles/naut_images/orange_marker.png";
	}
	static float get_alongroutepoint_density()
	{
		return 3.0f;
	}
	static String get_active_current_station_icon_path()
	{
		return "styles/naut_images/darkviolet_marker.png";
	} 
	static float get_active_current_station_density()
	{
		return 3.0f;
	}
	static String get_mylocation_icon_path()
	{
		return "styles/naut_images/myloc.png";
	}
	static float get_mylocation_density()
	{
		return 3.0f;
	}
	static String get_targetroutepoint_icon_path()
	{
		return "styles/naut_images/darkred_marker.png";
	}
	static float get_targetroutepoint_density()
	{
		return 3.0f;
	}
	static String get_onroutepoint_icon_path()
	{
		return "styles/naut_images/darkviolet_marker.png";
	}
	static float get_onroutepoint_density()
	{
		return 3.0f;
	}	
	static String get_geotagged_photo_icon_path()
	{
		return "styles/naut_images/red_marker.png";
	}
	static float get_geotagged_photo_density()
	{
		return 3.0f;
	}
	static String get_default_marker_icon_path()
	{
		return "styles/naut_images/darkred_marker.png";
	}
	static float get_default_marker_density()
	{
		return 3.0f;
	}
	public static String get_search_result_icon_path()
	{
		return "styles/naut_images/red_marker.png";
	}
	public static float get_search_result_density()
	{
		return 3.0f;
	}	
	static String get_high_low_tide_station_icon_path()
	{
		return "styles/naut_images/darkred_marker.png";
	}
	static float get_high_low_tide_station_density()
	{
		return 3.0f;
	}
	static String get_tidal_current_station_icon_path()
	{
		return "styles/naut_images/darkgreen_marker.png";
	}
	static float get_tidal_current_station_density()
	{
		return 3.0f;
	}
	static String get_predictedpath_icon_path()
	{
		return "styles/naut_images/predicted_path.png";
	}
	static float get_predictedpath_density()
	{
		return 2.0f;
	}
	/**
	 * Points to a text file, not an image, so it has no density partner.
	 */
	static String get_s57obj_type_desc_file_path()
	{
		return "styles/s57types.txt";
	}
	static String get_wind_direction_icon_path()
	{
		return "styles/naut_images/wind_direction.png";
	}
	static float get_wind_direction_density()
	{
		return 3.0f;
	}
	static String get_longtouch_for_object_query_icon_path()
	{
		return "styles/naut_images/purple_marker.png";
	}
	static float get_longtouch_for_object_query_density()
	{
		return 3.0f;
	}
	
	/**
	 * Builds a path from a bare icon name: "buoy" becomes "styles/naut_images/imak/buoy.png", with
	 * no check on the name.
	 */
	static String get_imak_icon_path(String icon)
	{
		return "styles/naut_images/imak/"+icon+".png";
	}
}
