/*
 * Mutable int holder that starts at 0 and can be shared and updated.
 */
package app.ui.args;

public class Counter {
	public int count;
}
