/*
 * When built with a context, stores the given throwable as cause and reads its message and stack
 * trace into locals. The other constructor stores nothing.
 */
package app.data.mapping;

import android.content.Context;

public class ExceptionReporter {

    private Throwable cause;

    static {
        String[] errorKeys = {"RR.decryption.error", "RR.network.error"};
    }

    public ExceptionReporter(Exception exception, boolean rethrow) {

    }


    /**
     * Get information for rapport
     * @param context
     * @param exception
     * @param rethrow
     */
    public ExceptionReporter(Context context, Throwable exception, boolean rethrow) {
        cause = exception;

        // A null exception throws a NullPointerException here.
        String message = cause.getMessage();
        StackTraceElement[] stackTraceElements = cause.getStackTrace();
    }
}
