/*
 * Static helpers around a map view and its hosting Activity. syncHDLUnits reads the
 * TrackStorePreferences singleton afresh on each call and pushes length, depth, height, depth
 * offset and depth-shading settings onto the given MapView. keepScreenOn toggles the window's
 * keep-screen-on flag. PointsToPixels scales by the device density factor. A single static flag is
 * shared by every caller through its setter and getter.
 */
package milator.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.mapbox.mapboxsdk.maps.MapView;

import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;

public class MGLMapHelper {

	/**
	 * Static, so one value is shared by every caller; it starts false and changes only through
	 * setRestartMapAfterItAppears.
	 */
	private static boolean s_restartAfterAppears = false;
	
	public MGLMapHelper() {
	}

	public static void syncHDLUnits(MapView mglMapView) {

		TrackStorePreferences prefs = TrackStorePreferences.getInstance();

		int metricUnits = prefs.getMetric();
		// Distance codes share numbers with depth codes (KM_UNIT and FT_UNIT are both 0), so this
		// must compare against the distance constants only: 1 maps to 4, 2 maps to 5 and 0 maps to
		// 3, and any other stored value leaves the view's length unit as it was.
		if (metricUnits == UnitUtil.MI_UNIT || metricUnits == UnitUtil.NM_UNIT) {
			
			if (metricUnits == UnitUtil.MI_UNIT) {
				mglMapView.setLengthUnit(4);
			}
			
			if (metricUnits == UnitUtil.NM_UNIT) {
				mglMapView.setLengthUnit(5);
			}
		}
		else if (metricUnits == UnitUtil.KM_UNIT) {
			mglMapView.setLengthUnit(3);
		}

		int depthUnit = prefs.getDepthUnit();
		// Depth and height always get the same code: 0, 1 and 2 pass through unchanged, and any
		// other value leaves both untouched.
		if (depthUnit == UnitUtil.FT_UNIT) {
			mglMapView.setDepthUnit(0);
			mglMapView.setHeightUnit(0);
		}
		else if (depthUnit == UnitUtil.METER_UNIT) {
			mglMapView.setDepthUnit(1);
			mglMapView.setHeightUnit(1);
		}
		else if (depthUnit == UnitUtil.FATHOM_UNIT) {
			mglMapView.setDepthUnit(2);	
			mglMapView.setHeightUnit(2);
		}
		
		// Offset and shading are applied whatever units were chosen above.
		mglMapView.setDepthOffset(prefs.getDepthOffset());
		// custom depth shading setup
		mglMapView.setCustomDepthShadingEnabled(prefs.getCustomDepthShadingEnabled());
		mglMapView.setCustomShadingDepths(prefs.getShallowShadingDepth(), prefs.getSafetyShadingDepth(), prefs.getDeepShadingDepth());
	}

	public static void keepScreenOn(boolean keepScreenOn, Activity activity) {		
		// A null activity or a null window makes the call a no-op.
		if (activity == null)
			return;

		Window window = activity.getWindow();
		if (window == null) {
			return;
		}
		if (keepScreenOn) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	// returns the pixels equivalent of the given number of points, based on the device scale factor
	public static int PointsToPixels(float points) {
		// Rounds up, so a fraction of a pixel still counts: 1.1 points at scale 1.5 is 1.65,
		// giving 2 pixels.
		return (int) Math.ceil(points * DeviceContext.getDensityScaleFactor());
	}

	public static void setRestartMapAfterItAppears(boolean restartMapAfterItAppears) {
		MGLMapHelper.s_restartAfterAppears = restartMapAfterItAppears;
	}

	public static boolean getRestartMapAfterItAppears() {
        return MGLMapHelper.s_restartAfterAppears;
    }
}
