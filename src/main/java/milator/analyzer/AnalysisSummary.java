/*
 * Holds one TrackAnalysisEntry with a day's totals, and writes or reads it in the entry's own
 * binary form.
 */
package milator.analyzer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import milator.analyzersimple.TrackAnalysisEntry;

/**
 * Summary of a day's tracks (day.sum): their figures together.
 */
public class AnalysisSummary
{
	private TrackAnalysisEntry _total = new TrackAnalysisEntry();

	public AnalysisSummary()
	{
	}

	public void serialize(DataOutputStream dos) throws IOException
	{
		_total.serialize(dos);
	}

	public void unserialize(DataInputStream dis) throws IOException
	{
		// Reading goes into a fresh entry, so no field of the previous total survives a read.
		_total = new TrackAnalysisEntry();
		_total.unserialize(dis);
	}
}
