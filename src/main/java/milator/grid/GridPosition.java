package milator.grid;

/**
 * A position on the earth, whatever grid it is given in.
 */
public interface GridPosition {
	public WGS84Position getAsWGS84Position();
}
