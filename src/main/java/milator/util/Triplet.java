package milator.util;

/**
 * Three values held together in public fields.
 */
public class Triplet {
	public Object first;
	public Object second;
	public Object third;

	public Triplet(Object first, Object second, Object third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
