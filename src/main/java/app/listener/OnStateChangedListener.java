package app.listener;

public interface OnStateChangedListener {

	void onToggled(boolean toggleState);
	void onReset();
}
