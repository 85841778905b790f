/*
 * Callback that receives a changed Line and whether its stops should be shown.
 */
package app.listener;

import no.dalletro.mobileticket.data.model.Line;

public interface OnLineChangedListener {
	void onLineChanged(Line line, boolean showStops);
}
