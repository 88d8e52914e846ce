package milator.grid;

/**
 * A WGS84 position in degrees. The constructor takes latitude first.
 */
public class WGS84Position implements GridPosition {
	public double latitude;
	public double longitude;

	public WGS84Position(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public WGS84Position getAsWGS84Position() {
		return this;
	}
}
