package milator.network;

/**
 * Adds up the time spent downloading (type 0), unzipping (1) and waiting for the server (2):
 * update(type, false) starts a timer, update(type, true) stops it.
 */
public class DownloadTimeStats {
	private static final String[] NAMES = { "download", "unzip", "backoff" };
	private long[] _start = new long[3];
	private long[] _total = new long[3];

	public DownloadTimeStats() {
	}

	public void update(short type, boolean end) {
		if (type < 0 || type >= NAMES.length) {
			return;
		}
		long now = System.currentTimeMillis();
		if (!end) {
			_start[type] = now;
		} else if (_start[type] != 0) {
			_total[type] += now - _start[type];
			_start[type] = 0;
		}
	}

	public String getTimeStats() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < NAMES.length; i++) {
			sb.append(" " + NAMES[i] + "=" + (_total[i] / 1000.0) + "s");
		}
		return sb.toString();
	}
}
