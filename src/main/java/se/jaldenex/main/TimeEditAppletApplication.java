/*
 * Starter used by the applet. It answers TimeEditSettings through the same interface as the
 * desktop starter, but is backed by the applet and its code base URL. Preference files are read as
 * URLs under a folder beside the code base and are never written. User, folder and local-file
 * queries return null, or -1 for size. exit shows an exit page chosen from the exitPage parameter,
 * or exit.html beside the code base.
 */
package se.jaldenex.main;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import se.jaldenex.general.JavaInfo;
import se.jaldenex.general.OperatingSystem;
import se.jaldenex.preferences.TimeEditSettings;

public class TimeEditAppletApplication implements
        TimeEditApplicationStarter {

    private final TimeEditApplet applet;

    private final OperatingSystem os;

    private final Locale locale;

    private final TimeZone timezone;

    private final JavaInfo javaInfo;

    private final URL timeeditPreferencesFolder;

    private final URL exitUrl;

    private TimeEditSettings timeEditSettings;

    public TimeEditAppletApplication(final TimeEditApplet applet) {
        super();
        this.applet = applet;
        os = OperatingSystem.getInstance();
        locale = Locale.getDefault();
        timezone = TimeZone.getDefault();
        javaInfo = JavaInfo.getInstance();
        timeeditPreferencesFolder = getFolderURL(this.applet.getCodeBase(),
                TimeEditSettings.getFolderName());

        // Applet output
        exitUrl = getExitURL();

        // Created last because it receives this starter; the applet takes it through getSettings.
        timeEditSettings = new TimeEditSettings(this);
    }

    private URL getExitURL() {
        URL exitURL = null;
        String exitPage = null;
        try {
            exitPage = this.applet.getExitPage();
            if (exitPage != null) {
                exitURL = new URL(exitPage);
            }
        } catch (final Exception e) {
            try {
                if (exitPage != null) {
                    exitURL = new URL(this.applet.getCodeBase(), exitPage);
                }
            } catch (final Exception e1) {
            }
        }
        try {
            if (exitURL == null) {
                exitURL = new URL(this.applet.getCodeBase(), "exit.html");
            }
        } catch (final Exception e) {
        }
        return exitURL;
    }

    private URL getFolderURL(final URL base, final String folder) {
        try {
            // The trailing slash makes file names resolve inside the folder; without it,
            // resolution would replace the folder name.
            return new URL(base, folder + "/");
        } catch (final Exception e) {
            return null;
        }
    }

    private URL getFileURL(final URL base, final String file) {
        try {
            return new URL(base, file);
        } catch (final Exception e) {
            return null;
        }
    }

    public TimeEditSettings getSettings() {
        return timeEditSettings;
    }

    // Server information

    @Override
    public String getDefaultName() {
        return null;
    }

    @Override
    public URL getDefaultHost() {
        try {
            return applet.getCodeBase();
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public Integer getDefaultPort() {
        return null;
    }

    @Override
    public String getDefaultSignature() {
        return applet.getDefaultServerSignature();
    }

    // Operating System data getters

    @Override
    public OperatingSystem getOS() {
        return os;
    }

    @Override
    public boolean isApplication() {
        return false;
    }

    @Override
    public boolean isApplet() {
        return true;
    }

    @Override
    public String getProperty(final String key) {
        // Keys are applet parameter names here, not system properties.
        return applet.getParameter(key);
    }

    @Override
    public String getCurrUserName() {
        return null;
    }

    @Override
    public File getCurrUserHome() {
        return null;
    }

    @Override
    public File getCurrUserDir() {
        return null;
    }

    @Override
    public File getPrefsDir() {
        return null;
    }

    @Override
    public File getCurrJarFile() {
        return null;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public TimeZone getTimeZone() {
        return timezone;
    }

    @Override
    public JavaInfo getJavaInfo() {
        return javaInfo;
    }

    @Override
    public String getBrowserInfo() {
        try {
            final String s = applet.getBrowserInfo();
            if (s == null) {
                return null;
            }
            return s;
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public void setCopyrightInfo(final String extrainfo) {
        applet.setCopyrightInfo(extrainfo);
    }

    private InputStream getFile(final URL folder, final String fileName) {
        try {
            // A random int from 0 to Integer.MAX_VALUE - 1 is appended as a query, so each read
            // requests a different URL and a cached copy of an earlier request is not reused. Any
            // failure, including a null folder, gives null.
            return getFileURL(folder, fileName + "?random="
                    + (int) (Math.random() * Integer.MAX_VALUE)).openStream();
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public InputStream getClientPrefsFile(final String name) {
        return getFile(timeeditPreferencesFolder, name);
    }

    @Override
    public OutputStream setClientPrefsFile(final String name) {
        return null;
    }

    @Override
    public InputStream getClientPrefsLocalFile(final String name) {
        return null;
    }

    @Override
    public File getClientPrefsLocalAsFile(final String name) {
        return null;
    }

    @Override
    public long getClientPrefsLocalFileSize(final String name) {
        return -1L;
    }

    @Override
    public void saveExit(final int exitCode) {
    }

    @Override
    public void restoreApplet() {
        applet.restoreApplet();
    }

    @Override
    public boolean exit(final int exitCode) {
        // Restores the applet before the page is left. Returns false without navigating when no
        // exit URL could be built.
        if (exitUrl != null) {
            applet.restoreApplet();
            applet.getAppletContext().showDocument(exitUrl);
            return true;
        }
        return false;
    }

}
