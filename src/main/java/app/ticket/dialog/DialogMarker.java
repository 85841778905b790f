package app.ticket.dialog;

/**
 * A marker interface for dialogs.
 */
public interface DialogMarker {
}
