/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package app.error;

public class ConfigException extends RuntimeException {

	private static final long serialVersionUID = -6031863210486494461L;

	public ConfigException(String detailMessage) {
        super(detailMessage);
    }



}
