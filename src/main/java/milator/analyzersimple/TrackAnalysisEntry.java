package milator.analyzersimple;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Figures of one or more analysed tracks: distance in metres, times in milliseconds, speeds in
 * metres per second, altitudes in metres. The average speed is over the moving time.
 */
public class TrackAnalysisEntry
{
	private static final int VERSION = 1;

	public double distance = 0;
	public long totaltime = 0;
	public long movingtime = 0;
	public double max_speed = 0;
	public double avg_speed = 0;
	public float max_altitude = 0;
	public float min_altitude = 0;
	/** Number of positions seen; the altitudes and the last position are unset while it is 0. */
	public int numpoints = 0;
	/** Where the analysis stopped, so that the next segment of the same track carries on from it. */
	double last_lat = 0;
	double last_lon = 0;
	long last_counted_time = 0;
	long last_time = 0;

	public TrackAnalysisEntry()
	{
	}

	void addAltitude(float altitude)
	{
		if (numpoints == 0 || altitude > max_altitude)
			max_altitude = altitude;
		if (numpoints == 0 || altitude < min_altitude)
			min_altitude = altitude;
		numpoints++;
	}

	void updateAverageSpeed()
	{
		avg_speed = (movingtime > 0) ? distance * 1000.0 / movingtime : 0;
	}

	/** Adds the figures of another track to this one. */
	public void merge(TrackAnalysisEntry other)
	{
		if (other == null)
			return;
		distance += other.distance;
		totaltime += other.totaltime;
		movingtime += other.movingtime;
		max_speed = Math.max(max_speed, other.max_speed);
		if (other.numpoints > 0)
		{
			if (numpoints == 0 || other.max_altitude > max_altitude)
				max_altitude = other.max_altitude;
			if (numpoints == 0 || other.min_altitude < min_altitude)
				min_altitude = other.min_altitude;
		}
		numpoints += other.numpoints;
		updateAverageSpeed();
	}

	public void serialize(DataOutputStream dos) throws IOException
	{
		dos.writeInt(VERSION);
		dos.writeDouble(distance);
		dos.writeLong(totaltime);
		dos.writeLong(movingtime);
		dos.writeDouble(max_speed);
		dos.writeDouble(avg_speed);
		dos.writeFloat(max_altitude);
		dos.writeFloat(min_altitude);
		dos.writeInt(numpoints);
		dos.writeDouble(last_lat);
		dos.writeDouble(last_lon);
		dos.writeLong(last_counted_time);
		dos.writeLong(last_time);
	}

	/** Throws EOFException when the stream ends before the entry. */
	public void unserialize(DataInputStream dis) throws IOException
	{
		int version = dis.readInt();
		if (version != VERSION)
			throw new IOException("Unknown analysis entry version " + version);
		distance = dis.readDouble();
		totaltime = dis.readLong();
		movingtime = dis.readLong();
		max_speed = dis.readDouble();
		avg_speed = dis.readDouble();
		max_altitude = dis.readFloat();
		min_altitude = dis.readFloat();
		numpoints = dis.readInt();
		last_lat = dis.readDouble();
		last_lon = dis.readDouble();
		last_counted_time = dis.readLong();
		last_time = dis.readLong();
	}
}
