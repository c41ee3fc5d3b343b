package se.jaldenex.main;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import se.jaldenex.general.JavaInfo;
import se.jaldenex.general.OperatingSystem;

/**
 * Interface between the Starter and the rest of the program.
 */
public interface TimeEditApplicationStarter {

    
    /**
     * Quit status codes for saveExit. The same four values are declared in TimeEditMainFrame, and
     * TimeEditFrame.saveExit compares against that copy. A change to any value here must be made
     * there too, or a status may be read as a different quit kind.
     */
    static final public int QUIT_STATUS_FORCE = 0;
    /**
     * Only QUIT_STATUS_FORCE (0) is treated specially by TimeEditFrame.saveExit, which then skips
     * saving the main window bounds. WINDOW, MENU and PLAIN all save the bounds when running as a
     * desktop.
     */
    static final public int QUIT_STATUS_WINDOW = 1;
    static final public int QUIT_STATUS_MENU = 2;
    static final public int QUIT_STATUS_PLAIN = 3;

   
    /**
     * @return Default program name.
     */
    public String getDefaultName();

    /**
     * @return Default host.
     */
    public URL getDefaultHost();

    /**
     * @return Default port.
     */
    public Integer getDefaultPort();

    /**
     * @return Default signature.
     */
    public String getDefaultSignature();


    /**
     * Is our program running as an Application?
     * 
     * @return True if we are running as an Application.
     */
    public boolean isApplication();
    
    /**
     * Is our program running as an Applet?
     * 
     * @return True if we are running as an Applet.
     */
    public boolean isApplet();
    
    /**
     * Restore the Applet.
     */
    public void restoreApplet();
    
    /**
     * @return The current operating system.
     */
    public OperatingSystem getOS();

    /**
     * Implementation dependant.
     * @param key Name of the property.
     * @return Value of the property.
     */
    public String getProperty(String key);

    /**
     * Get name of the current user.
     * 
     * @return Name of the current user.
     */
    public String getCurrUserName();

    /**
     * Get the file object representing current user's home directory.
     * 
     * @return File object representing user's home directory.
     */
    public File getCurrUserHome();

    /**
     * Get the file object representing the current user directory.
     * 
     * @return File object representing the current user directory.
     */
    public File getCurrUserDir();

    /**
     * Declared without a description. Like the other directory getters, what it returns depends on
     * the implementation.
     */
    public File getPrefsDir();
    
    /**
     * @return Return the File object representing the JAR file program was run from.
     */
    public File getCurrJarFile();



    /**
     * Get the locale that we are working with.
     * 
     * @return The locale that we are working with.
     */
    public Locale getLocale();


    
    /**
     * @return The TimeZone to use.
     */
    public TimeZone getTimeZone();


    
    
    /**
     * Query the Starter for the current Java info.
     * 
     * @return A JavaInfo object representing the current Java Virtual Machine.
     */
    public JavaInfo getJavaInfo();


    /**
     * Query the Starter for information on what browser we believe we are running in.
     * 
     * @return String representing what browser we believe we are running in.
     */
    public String getBrowserInfo();

    
    
    
    
    /**
     * Show a copyright credit.
     * The text given is a suggestion of what to show in the copyright credit.
     */
    public void setCopyrightInfo(String text);

    
    
    /**
     * Get an InputStream linked to client (TimeEdit user) preferences file.
     * 
     * @param filename Name of file.
     * @return InputStream to file.
     */
    public InputStream getClientPrefsFile(String filename);
    
    /**
     * Get an OutputStream linked to client (TimeEdit user) preferences file.
     * 
     * @param filename Name of file.
     * @return OutputStream to file.
     */
    public OutputStream setClientPrefsFile(String filename);

    
    
    
    
    /**
     * Get an InputStream linked to a local client (TimeEdit user) preferences file.
     * 
     * @param filename Name of file.
     * @return InputStream to file.
     */
    public InputStream getClientPrefsLocalFile(String filename);


    
    
    /**
     * Get a File object linked to a given client preferences file.
     * 
     * @param filename Name of file.
     * @return File object for the file.
     */
    public File getClientPrefsLocalAsFile(String filename);
    
    
    /**
     * Get the file size of a given client preferences file.
     * 
     * @param filename Name of file.
     * @return Size of the file.
     */
    public long getClientPrefsLocalFileSize(String filename);

    
    
    
    
    
    /* Exit methods. */

    /**
     * Exit, saving preferences and other data first.
     */
    public void saveExit(int quitStatus);
    
    /**
     * Exit without saving.
     */
    public boolean exit(int status);


    

}
