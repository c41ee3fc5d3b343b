/*
 * Mac implementation that reports an application menu whose About and Preferences items follow the
 * constructor flags, and routes the Desktop About, Preferences and Quit handlers to the callback
 * manager. Browser launch prefers the inherited Desktop path. When that is unavailable it falls
 * back to a static openURL on com.apple.eio.FileManager, found by reflection. The menu setters do
 * nothing, so visibility and enablement stay fixed from construction.
 */
package se.jaldenex.application.mac;

import java.awt.Desktop;
import java.lang.reflect.Method;
import java.net.URI;

import se.jaldenex.application.TimeEditApplicationAdapter;

public class TimeEditApplicationMac extends TimeEditApplicationAdapter
{
    private final Method openURL;

    public TimeEditApplicationMac(boolean hasDesktop, boolean showAbout, boolean showPreferences)
    {
        super(hasDesktop, showAbout, showPreferences);

        Method localOpenURL = null;
        try
        {
            Class<?> fileManagerClass = Class.forName("com.apple.eio.FileManager");
            // Looked up by name so there is no compile-time dependency on the class; if it is
            // absent, openURL stays null.
            Method openUrlMethod = fileManagerClass.getMethod("openURL", new Class[] { String.class });

            localOpenURL = openUrlMethod;
        }
        catch (Exception exception)
        {
        }

        openURL = localOpenURL;

        // The application menu's About, Preferences and Quit reach the handlers below. Quit is
        // left to the client, which exits once it has closed its session.
        if (Desktop.isDesktopSupported())
        {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.APP_ABOUT))
                desktop.setAboutHandler(event -> handleAbout());
            if (desktop.isSupported(Desktop.Action.APP_PREFERENCES))
                desktop.setPreferencesHandler(event -> handlePreferences());
            if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER))
                desktop.setQuitHandler((event, response) -> {
                    handleQuit();
                    // The quit is cancelled even when no callback manager is set, and in that case
                    // Quit has no effect at all.
                    response.cancelQuit();
                });
        }
    }

    public boolean hasApplicationMenu()
    {
        return true;
    }

    public boolean isVisibleAboutMenu()
    {
        // Visible and enabled both mirror showAbout, which setAboutMenu does not change.
        return showAbout;
    }

    public boolean isEnabledAboutMenu()
    {
        return showAbout;
    }

    public boolean isVisiblePreferencesMenu()
    {
        return showPreferences;
    }

    public boolean isEnabledPreferencesMenu()
    {
        return showPreferences;
    }

    public void setAboutMenu(boolean isVisible, boolean isEnabled)
    {
    }

    public void setPreferencesMenu(boolean isVisible, boolean isEnabled)
    {
    }

    public boolean supportsLaunchWebBrowser()
    {
        // True if either the Desktop path or the FileManager path exists.
        if (super.supportsLaunchWebBrowser())
            return true;

        return openURL != null;
    }

    public boolean launchWebBrowser(String url)
    {
        // The Desktop path wins whenever it is supported. If it fails, this returns false without
        // trying openURL.
        if (super.supportsLaunchWebBrowser())
            return super.launchWebBrowser(url);

        try
        {
            if (openURL != null)
            {
                // The URI round trip rejects a malformed URL by throwing, which is caught below
                // and gives false, before the string reaches openURL.
                openURL.invoke(null, new Object[] { (new URI(url)).toString() });

                return true;
            }
        }
        catch (Exception exception)
        {
        }

        return false;
    }

    // Mac specific

    public void handleAbout()
    {
        // Ignored while no callback manager is set; the same holds for the two handlers below.
        if (callbackManager != null)
            callbackManager.menuAbout();
    }

    public void handlePreferences()
    {
        if (callbackManager != null)
            callbackManager.menuPreferences();
    }

    public void handleQuit()
    {
        if (callbackManager != null)
            callbackManager.menuQuit();
    }
}
