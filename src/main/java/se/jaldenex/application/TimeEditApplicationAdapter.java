/*
 * Default platform hooks, used when no platform subclass loads: no application menu, menu setters
 * and exit do nothing, and URLs open through java.awt.Desktop found by reflection. The constructor
 * looks up Desktop once. If the class, its support check or its browse method is unavailable, both
 * cached references stay null and browser launch reports unsupported. Subclasses read the
 * protected flags and the callback manager.
 */
package se.jaldenex.application;

import java.lang.reflect.Method;
import java.net.URI;

public class TimeEditApplicationAdapter implements TimeEditApplication
{
    /**
     * Stored as given; this class never reads the three flags itself, and subclasses may.
     */
    protected final boolean hasDesktop;
    protected final boolean showAbout;
    protected final boolean showPreferences;
    /**
     * Null until setCallbackManager is called, so subclasses check for null before forwarding menu
     * events.
     */
    protected TimeEditCallbackManger callbackManager;
    private final Object desktop;
    private final Method browse;

    public TimeEditApplicationAdapter(boolean hasDesktop, boolean showAbout, boolean showPreferences)
    {
        this.hasDesktop = hasDesktop;
        this.showAbout = showAbout;
        this.showPreferences = showPreferences;
        this.callbackManager = null;

        Object localDesktop = null;
        Method localBrowse = null;
        try
        {
            Class<?> desktopClass = Class.forName("java.awt.Desktop");

            Method isDesktopSupported = desktopClass.getMethod("isDesktopSupported");
            // The instance and the browse method are fetched only when Desktop reports support;
            // otherwise both stay null.
            boolean isBrowseSupported = (Boolean) isDesktopSupported.invoke(null);

            if (isBrowseSupported)
            {
                Method getDesktop = desktopClass.getMethod("getDesktop");
                localDesktop = getDesktop.invoke(null);

                localBrowse = desktopClass.getMethod("browse", new Class[] { URI.class });
            }
        }
        catch (Exception exception)
        {
        }

        // Any reflection failure leaves both locals null, so the constructor does not throw and
        // supportsLaunchWebBrowser returns false.
        desktop = localDesktop;
        browse = localBrowse;
    }

    public void setCallbackManager(TimeEditCallbackManger callbackManager)
    {
        this.callbackManager = callbackManager;
    }

    public boolean hasApplicationMenu()
    {
        return false;
    }

    public boolean isVisibleAboutMenu()
    {
        return false;
    }

    public boolean isEnabledAboutMenu()
    {
        return false;
    }

    public boolean isVisiblePreferencesMenu()
    {
        return false;
    }

    public boolean isEnabledPreferencesMenu()
    {
        return false;
    }

    public void setAboutMenu(boolean isVisible, boolean isEnabled)
    {
    }

    public void setPreferencesMenu(boolean isVisible, boolean isEnabled)
    {
    }

    public boolean supportsLaunchWebBrowser()
    {
        return desktop != null && browse != null;
    }

    public boolean launchWebBrowser(String url)
    {
        try
        {
            if (desktop == null || browse == null)
                return false;

            // A malformed URL makes the URI constructor throw, and a failure inside browse arrives
            // wrapped in an InvocationTargetException; both are caught below and give false.
            browse.invoke(desktop, new Object[] { new URI(url) });

            return true;
        }
        catch (Exception exception)
        {
        }

        return false;
    }

    public void exit()
    {
    }
}
