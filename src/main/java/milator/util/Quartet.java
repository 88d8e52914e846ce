package milator.util;

/**
 * Four values held together in public fields.
 */
public class Quartet {
	public Object first;
	public Object second;
	public Object third;
	public Object fourth;

	public Quartet(Object first, Object second, Object third, Object fourth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}
}
