/*
 * Stand-in for DataDroid's DataException (DataDroid is not served): the answer could not be read.
 * Unchecked, as the app throws it without declaring it.
 */
package com.foxykeep.datadroid.exception;

public class DataException extends RuntimeException {

    public DataException() {
    }
}
