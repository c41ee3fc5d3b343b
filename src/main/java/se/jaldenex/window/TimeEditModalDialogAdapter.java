/*
 * Empty dialogOpened and dialogClosed, for subclasses that override only one.
 */
package se.jaldenex.window;

public class TimeEditModalDialogAdapter implements TimeEditModalDialogListener {

    public void dialogOpened( TimeEditModalDialogEvent event ) {}
    public void dialogClosed( TimeEditModalDialogEvent event ) {}
}
