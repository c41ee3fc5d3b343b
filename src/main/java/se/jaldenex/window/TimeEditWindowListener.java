/*
 * Callbacks for a window's lifecycle and activation changes; each receives an event naming the
 * window concerned.
 */
package se.jaldenex.window;

public interface TimeEditWindowListener
{
  void windowOpened(TimeEditWindowEvent e);
  void windowClosing(TimeEditWindowEvent e);
  void windowClosed(TimeEditWindowEvent e);
  void windowIconified(TimeEditWindowEvent e);
  void windowDeiconified(TimeEditWindowEvent e);
  void windowActivated(TimeEditWindowEvent e);
  void windowDeactivated(TimeEditWindowEvent e);
}
