package milator.util;

/**
 * State of a background job: 0 not active, 1 running, 2 done, 3 failed, with a message (the
 * failure reason).
 */
public class JobStatus {
	private short _status;
	private String _message;

	public JobStatus() {
		_status = 0;
		_message = "";
	}

	public short getStatus() {
		return _status;
	}

	public void setStatus(short status) {
		_status = status;
	}

	public String getMessage() {
		return _message;
	}

	public void setMessage(String message) {
		_message = message;
	}
}
