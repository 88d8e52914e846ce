package milator.analyzer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import milator.analyzersimple.TrackAnalysisEntry;
import milator.analyzersimple.TrackAnalyzerBasic;
import milator.storage.FeatureAttributesTable;
import milator.tracker.Track;

/**
 * Splits a track into runs. The run in progress is kept (seg.las) so that it can continue in the
 * next segment of the same track; a finished run is appended to the run file as a
 * TrackAnalysisEntry, the record that unserializeRunFromFile reads back.
 */
public class SegmentAnalyzer
{
	private FeatureAttributesTable _attributes = null;
	private DataOutputStream _runFile = null;
	private TrackAnalysisEntry _currentRun = new TrackAnalysisEntry();

	public SegmentAnalyzer()
	{
	}

	public SegmentAnalyzer(FeatureAttributesTable attributes)
	{
		_attributes = attributes;
	}

	public void setFeatureAttributesTable(FeatureAttributesTable attributes)
	{
		_attributes = attributes;
	}

	public void setRunFile(DataOutputStream runFile)
	{
		_runFile = runFile;
	}

	/** Adds the positions of track to the run in progress. */
	void addTrack(Track track)
	{
		TrackAnalyzerBasic.getInstance().analyzeTrack(track, _currentRun);
	}

	/** Writes the run in progress to the run file and starts a new one. */
	public void flushCurrentRun() throws IOException
	{
		if (_currentRun.numpoints > 0 && _runFile != null)
			_currentRun.serialize(_runFile);
		_currentRun = new TrackAnalysisEntry();
	}

	public void serialize(DataOutputStream dos) throws IOException
	{
		_currentRun.serialize(dos);
	}

	public void unserialize(DataInputStream dis) throws IOException
	{
		_currentRun = new TrackAnalysisEntry();
		_currentRun.unserialize(dis);
	}

	/** The runs of a run file, as TrackAnalysisEntry objects in the order written. */
	public static Vector unserializeRunFromFile(DataInputStream dis) throws IOException
	{
		Vector runs = new Vector();
		try
		{
			while (true)
			{
				TrackAnalysisEntry run = new TrackAnalysisEntry();
				run.unserialize(dis);
				runs.addElement(run);
			}
		}
		catch (EOFException ex)
		{
		}
		return runs;
	}
}
