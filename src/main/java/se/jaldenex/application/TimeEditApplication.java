/*
 * Platform hooks the client calls to query and set application-menu items, open a URL in a browser
 * and exit, with menu selections coming back through the registered callback manager.
 */
package se.jaldenex.application;

public interface TimeEditApplication
{
    public void setCallbackManager(TimeEditCallbackManger callbackManager);

    public boolean hasApplicationMenu();
    public boolean isVisibleAboutMenu();
    public boolean isEnabledAboutMenu();
    public boolean isVisiblePreferencesMenu();
    public boolean isEnabledPreferencesMenu();

    public void setAboutMenu(boolean isVisible, boolean isEnabled);
    public void setPreferencesMenu(boolean isVisible, boolean isEnabled);

    public boolean supportsLaunchWebBrowser();
    public boolean launchWebBrowser(String url);

    public void exit();
}
