/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package app.error;

public class RequestException extends Exception {

	private static final long serialVersionUID = -6032863210486494461L;

	public RequestException(String detailMessage) {
		super(detailMessage);
	}

}
