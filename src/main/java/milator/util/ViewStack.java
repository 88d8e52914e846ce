package milator.util;

import java.util.Stack;
import java.util.Vector;

/**
 * Stack of shown view indices (Integers), the shown one on top.
 */
public class ViewStack extends Stack {

	/**
	 * Shows the view with the given tag. If it is already on the stack, the views above it are
	 * popped into poppedOut (top first) and it becomes the top again; otherwise it is pushed.
	 * poppedOut is cleared first.
	 */
	public void pushNewView(int tag, Vector poppedOut) {
		poppedOut.removeAllElements();
		Integer tagObj = Integer.valueOf(tag);
		if (contains(tagObj)) {
			while (!peek().equals(tagObj)) {
				poppedOut.addElement(pop());
			}
		} else {
			push(tagObj);
		}
	}
}
