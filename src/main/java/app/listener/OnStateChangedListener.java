/*
 * Callback for a profile update's outcome; a failure reports whether the discount code was
 * invalid.
 */
package app.listener;

public interface OnStateChangedListener {

	void onProfileUpdateFailed(boolean invalidDiscountCode);
	void onProfileUpdated();
}
