/*
 * Picks the platform implementation by operating system. On Macintosh or Windows it loads the
 * matching subclass by name and calls its three-boolean constructor through reflection, so
 * platform classes load only on their own system. Any other system, or any failure, falls back to
 * the plain adapter, so the method does not return null.
 */
package se.jaldenex.application;

import java.lang.reflect.Constructor;

import se.jaldenex.general.OperatingSystem;

public class TimeEditApplicationLoader
{
    public static TimeEditApplication getApplication(OperatingSystem os, boolean hasDesktop, boolean showAbout, boolean showPreferences)
    {
        TimeEditApplication application = null;

        try
        {
            Class<?> applicationClass = null;

            if (os.isMacintosh())
                applicationClass = Class.forName("se.jaldenex.application.mac.TimeEditApplicationMac");
            else if (os.isWindows())
                applicationClass = Class.forName("se.jaldenex.application.win.TimeEditApplicationWin");

            if (applicationClass != null)
            {
                Constructor<?> applicationConstructor = applicationClass.getConstructor(new Class[] { boolean.class, boolean.class, boolean.class });

                application = (TimeEditApplication) applicationConstructor.newInstance(new Object[] { new Boolean(hasDesktop), new Boolean(showAbout), new Boolean(showPreferences) });
            }
        }
        catch (Exception exception)
        {
        }

        // Covers both an unmatched operating system and a load or construction error swallowed
        // above.
        if (application == null)
            application = new TimeEditApplicationAdapter(hasDesktop, showAbout, showPreferences);

        return application;
    }
}
