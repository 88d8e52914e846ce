package milator.analyzersimple;

import java.util.Enumeration;

import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.MathUtil;

/**
 * Distance, time, speed and altitude figures of a track. Positions closer than
 * TOO_CLOSE_METRES to the last counted one are GPS jitter: they add no distance.
 */
public class TrackAnalyzerBasic
{
	private static final double TOO_CLOSE_METRES = 2.0;
	/** Below this speed (m/s) an interval counts as standing still. */
	private static final double MIN_MOVING_SPEED = 0.5;

	private static TrackAnalyzerBasic _singleton = null;

	public static TrackAnalyzerBasic getInstance()
	{
		if (_singleton == null)
			_singleton = new TrackAnalyzerBasic();
		return _singleton;
	}

	public static boolean getTooCloseToLastPoint(float lat1, float lon1, float lat2, float lon2)
	{
		return MathUtil.distanceLatLongAccurate(lat1, lon1, lat2, lon2) < TOO_CLOSE_METRES;
	}

	/**
	 * Adds the figures of track to entry. The segments of one track are analysed one after the
	 * other into the same entry, each carrying on from where the one before ended.
	 */
	public void analyzeTrack(Track track, TrackAnalysisEntry entry)
	{
		long startTime = track.getTrackHeader().getStartTime();
		for (Enumeration e = track.getTrackPointsEnumeration(); e.hasMoreElements();)
		{
			GpsPosition pos = (GpsPosition)e.nextElement();
			long time = startTime + pos.getTimeOffset();
			boolean first = (entry.numpoints == 0);
			entry.addAltitude(pos._altitude);
			if (first)
			{
				entry.max_speed = Math.max(entry.max_speed, pos._speed);
				setLastCounted(entry, pos, time);
				continue;
			}
			if (time > entry.last_time)
				entry.totaltime += time - entry.last_time;
			entry.last_time = time;
			double d = MathUtil.distanceLatLongAccurate(entry.last_lat, entry.last_lon,
					pos.latitude, pos.longitude);
			if (d < TOO_CLOSE_METRES)
				continue;
			long dt = time - entry.last_counted_time;
			double speed = pos._speed;
			if (dt > 0)
			{
				double computed = d * 1000.0 / dt;
				if (computed >= MIN_MOVING_SPEED)
					entry.movingtime += dt;
				if (speed <= 0)
					speed = computed;
			}
			entry.distance += d;
			entry.max_speed = Math.max(entry.max_speed, speed);
			setLastCounted(entry, pos, time);
		}
		entry.updateAverageSpeed();
	}

	private static void setLastCounted(TrackAnalysisEntry entry, GpsPosition pos, long time)
	{
		entry.last_lat = pos.latitude;
		entry.last_lon = pos.longitude;
		entry.last_counted_time = time;
		entry.last_time = time;
	}
}
