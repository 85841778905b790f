/*
 * Stand-in for DataDroid's CustomRequestException (DataDroid is not served): an error the app's
 * RequestService turns into a bundle for its listeners. Unchecked, as the app throws it without
 * declaring it.
 */
package com.foxykeep.datadroid.exception;

public abstract class CustomRequestException extends RuntimeException {

    public CustomRequestException(String message) {
        super(message);
    }

    public CustomRequestException(Throwable cause) {
        super(cause);
    }

    public CustomRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
