/*
 * Checked exception that carries a message, or another exception's toString() text.
 */
package milator.tracker;

public class TrackManagerException extends Exception {
    public TrackManagerException(String msg) {
        super(msg);
    }

    public TrackManagerException(Exception e) {
        super(e.toString());
    }
}
