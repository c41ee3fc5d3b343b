/*
 * Notified by TimeEditModalDialog when its dialog window opens and closes.
 */
package se.jaldenex.window;

public interface TimeEditModalDialogListener {

    public void dialogOpened( TimeEditModalDialogEvent event );
    public void dialogClosed( TimeEditModalDialogEvent event );
}
