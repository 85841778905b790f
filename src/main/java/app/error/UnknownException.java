/*
 * Checked exception with no message or extra fields; only its type carries meaning.
 */
package app.error;

public class UnknownException extends Exception {
}
