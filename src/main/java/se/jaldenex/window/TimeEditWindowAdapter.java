/*
 * Implements every TimeEditWindowListener callback as an empty method, so a subclass overrides
 * only the window events it handles.
 */
package se.jaldenex.window;

public class TimeEditWindowAdapter implements TimeEditWindowListener {

    public void windowOpened( TimeEditWindowEvent event ) {}
    public void windowClosing( TimeEditWindowEvent event ) {}
    public void windowClosed( TimeEditWindowEvent event ) {}
    public void windowIconified( TimeEditWindowEvent event ) {}
    public void windowDeiconified( TimeEditWindowEvent event ) {}
    public void windowActivated( TimeEditWindowEvent event ) {}
    public void windowDeactivated( TimeEditWindowEvent event ) {}
}
