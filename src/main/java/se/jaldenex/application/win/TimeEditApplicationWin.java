/*
 * Windows implementation that uses the inherited Desktop browse when available and otherwise
 * starts rundll32 with the URL protocol handler, so browser launch always reports as supported.
 */
package se.jaldenex.application.win;

import java.net.URI;

import se.jaldenex.application.TimeEditApplicationAdapter;

public class TimeEditApplicationWin extends TimeEditApplicationAdapter
{
    public TimeEditApplicationWin(boolean hasDesktop, boolean showAbout, boolean showPreferences)
    {
        super(hasDesktop, showAbout, showPreferences);
    }

    public boolean supportsLaunchWebBrowser()
    {
        if (super.supportsLaunchWebBrowser())
            return true;

        // Both branches give true, so this never reports browser launch as unsupported.
        return true;
    }

    public boolean launchWebBrowser(String url)
    {
        if (super.supportsLaunchWebBrowser())
            return super.launchWebBrowser(url);

        try
        {
            // Run rundll32 directly so shell characters such as '&' in the URL are not interpreted
            String[] command =
            {
                "rundll32",
                "url.dll,FileProtocolHandler",
                (new URI(url)).toString()
            };

            // Returns as soon as the process starts and its exit status is not checked, so true
            // only means the launch happened.
            Runtime.getRuntime().exec(command);

            return true;
        }
        catch (Exception exception)
        {
        }

        return false;
    }
}
