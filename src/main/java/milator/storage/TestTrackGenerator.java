package milator.storage;

/**
 * Debug generator of test tracks; only its listener is used.
 */
public class TestTrackGenerator
{
	public interface TestTrackGeneratorListener
	{
		void allTestTracksGenerated(boolean err, String errStr);
	}
}
