/*
 * Defines the background map source API: source keys, style and JSON URLs, saved JSON files, and
 * an asynchronous refresh reported through BaseMapSourcesRefreshListener. getInstance lazily
 * creates a single BaseMapSourcesImpl and then reuses it.
 */
package milator.backgroundmaps;

import java.io.IOException;
import java.util.Vector;

import milator.util.Cancellable;

public abstract class BaseMapSources implements Cancellable
{
	private static BaseMapSourcesImpl s_baseMapSources = null;
	public static final String REFRESH_AVAIL_SOURCES_KEY = "refresh_avail_sources";

	public static BaseMapSources getInstance() {
		if (s_baseMapSources == null) {
			s_baseMapSources = new BaseMapSourcesImpl();
		}
		return s_baseMapSources;
	}
	public abstract Vector getAvailableSourceKeys();
	
	public abstract String getBaseMapJsonUrl(String basemapSourceKey);
	
	public abstract String getStyleUrl(String basemapSourceKey);
	
	abstract void saveJsonForBasemapSource(String json, String basemapSourceKey) throws IOException;
	
	abstract String getFileUrlForBasemapSource(String basemapSourceKey);

	public String getMbglFileUrlForBasemapSource(String basemapSourceKey) {
		return "file://" + getFileUrlForBasemapSource(basemapSourceKey);
	}

	public abstract Vector getSourceKeysToDelete();
	
	public abstract boolean isBaseMapVector(String basemapSourceKey);
	
	public interface BaseMapSourcesRefreshListener
	{
		/**
		 * Receives the new source list, or null with err true and a message when the refresh
		 * fails.
		 */
		public void basemapSourcesRefreshed(Vector sourcesV, boolean err, String errStr);
	}

	public abstract void refreshAvailableSources(BaseMapSourcesRefreshListener listener);

}
