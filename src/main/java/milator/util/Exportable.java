package milator.util;

import java.io.IOException;
import java.io.OutputStream;

import milator.storage.TrackEmptyException;

/**
 * Something that can be written out as GPX: a recorded track, a route or a waypoint collection.
 */
public interface Exportable {
	public String getName();
	public void serializeGpx(OutputStream os, Object extraData) throws IOException, TrackEmptyException;
	public boolean getTrackExported();
	public void setTrackExported(boolean exported);
}
