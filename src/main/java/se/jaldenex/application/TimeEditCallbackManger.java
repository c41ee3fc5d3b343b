/*
 * Receives the About, Preferences and Quit selections from the application menu, as forwarded by
 * platform code.
 */
package se.jaldenex.application;

public interface TimeEditCallbackManger
{
    public void menuAbout();
    public void menuPreferences();
    public void menuQuit();
}
