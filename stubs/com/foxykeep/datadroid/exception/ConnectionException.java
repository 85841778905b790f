/*
 * Stand-in for DataDroid's ConnectionException (DataDroid is not served): the server could not be
 * reached or answered with an error status. Unchecked, as the app throws it without declaring it.
 */
package com.foxykeep.datadroid.exception;

public class ConnectionException extends RuntimeException {
    private final int statusCode;

    public ConnectionException() {
        this(null, -1);
    }

    public ConnectionException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public ConnectionException(Throwable cause) {
        super(cause);
        statusCode = -1;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
