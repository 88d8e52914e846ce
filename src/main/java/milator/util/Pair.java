package milator.util;

/**
 * Two values held together. The fields are public and may be reassigned.
 */
public class Pair<A, B> {
	public A first;
	public B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
