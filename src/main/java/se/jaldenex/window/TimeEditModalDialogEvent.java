/*
 * Carries the TimeEditModalDialog that fired an open or close notification.
 */
package se.jaldenex.window;

public class TimeEditModalDialogEvent {

    private final TimeEditModalDialog dialog;

    TimeEditModalDialogEvent( TimeEditModalDialog dialog ) {
        this.dialog = dialog;
    }

    public TimeEditModalDialog getDialog() {
        return dialog;
    }
}
