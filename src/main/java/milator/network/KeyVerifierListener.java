package milator.network;

/**
 * Told once, from the worker's thread, whether the store accepted the activation key.
 */
public interface KeyVerifierListener {
	public void keyVerified(boolean succ, String msg);
}
