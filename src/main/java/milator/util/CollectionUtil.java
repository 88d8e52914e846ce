package milator.util;

import java.util.Collections;
import java.util.Vector;

public class CollectionUtil {

	private CollectionUtil() {
	}

	/** Reverses the order of the elements in place. */
	public static void reverse(Vector v) {
		Collections.reverse(v);
	}
}
