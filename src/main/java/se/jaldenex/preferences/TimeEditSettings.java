package se.jaldenex.preferences;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.ToolTipManager;

import se.jaldenex.application.TimeEditApplication;
import se.jaldenex.application.TimeEditApplicationAdapter;
import se.jaldenex.application.TimeEditApplicationLoader;
import se.jaldenex.general.JavaInfo;
import se.jaldenex.general.LookAndFeelInformer;
import se.jaldenex.general.OperatingSystem;
import se.jaldenex.general.ResourceHelper;
import se.jaldenex.main.TimeEditApplicationStarter;
import se.jaldenex.main.TimeEditMainFrame;
import se.jaldenex.window.TimeEditLAF;
import se.jaldenex.window.TimeEditLAFManager;

/**
 * This class implements user settings including those that affects how the user interface is presented
 */
public class TimeEditSettings implements LookAndFeelInformer {
  // default server id
  private static final String DEFAULT_SERVER_NAME = "";

  // server default host name if no host url is used
  private static final String DEFAULT_SERVER_HOST = "localhost";

  // default server port number
  private static final int DEFAULT_SERVER_PORT = 41250;

  // whether to always use desktop or depends on OS
  private static final boolean USE_DESKTOP_ALWAYS = false;

  private String aboutMenuName;                 // about in application menu
  private boolean aboutMenuEnabled;             // about in application menu
  private String preferencesMenuName;           // preferences in application menu
  private boolean preferencesMenuEnabled;       // preferences in application menu
  private String logoutMenuName;                // logout in application menu
  private String restoreMenuName;               // restore in application menu for applet
  private String quitMenuName;                  // quit in application menu
  /**
   * This is not set in the constructor, so it stays null until seReportAProblemMenuName is called.
   */
  private String reportAProblemMenuName;        // report a problem in application menu
  private String applicationMenuName;           // application menu
  private String fileMenuName;                  // file menu
  private String editMenuName;                  // edit menu
  private String helpMenuName;                  // help menu
  private String windowMenuName;                // window menu
  private String minimizeMenuName;              // minimize menu item in window menu
  private String zoomMenuName;                  // zoom menu item in window menu
  private String closeMenuName;                 // close menu item in window menu
  private String adjustMenuName;                // adjust menu item in window menu

  // possible image file extensions
  private static final String[] IMAGE_EXTENSIONS = {
    "png", "jpg", "gif", "PNG", "JPG", "GIF"
  };

  // resource folder name for extra images in client
  private static final String JAVA_IMAGES_FOLDER = "se.jaldenex.images";

  // default servers file folder in client (resource path)
  private static final String DEFAULT_SERVERS_FILE_FOLDER = "se.jaldenex.serverinfo";

  // default servers file name
  private static final String DEFAULT_SERVERS_FILE_NAME = "defaultservers.txt";

  // encoding of default servers file
  private static final String DEFAULT_SERVERS_FILE_ENCODING = "UTF-8";

  // name of folder for preferences in client
  private static final String FOLDER_NAME = "preferences";

  // name of local config file for user specific preferences
  private static final String CONFIG_FILE = "preferences.xml";

  // name of local config file for managing several servers
  private static final String CONFIG_SERVERS_FILE = "servers.xml";

  // name of local config file for managing user certificates
  private static final String CONFIG_CERT_FILE = "cert.xml";

  /**
   * Name of local config file for managing available languages (zipped file)
   */
  public static final String CONFIG_LANGUAGES_FILE = "languages.zip";

  // name of local image archive (zip-file) with images from server(s)
  private static final String IMAGES_FILE = "images.zip";


  // graphic files for different purposes

  // button images
  private static final String BUTTON_ADD_IMAGE_NAME             = "button_add";             // +
  private static final String BUTTON_REMOVE_IMAGE_NAME          = "button_remove";          // -
  private static final String BUTTON_ADD_DISABLED_IMAGE_NAME    = "button_add_disabled";    // +
  private static final String BUTTON_REMOVE_DISABLED_IMAGE_NAME = "button_remove_disabled"; // -

  // small search button images
  private static final String SEARCH_SMALL_IMAGE_NAME           = "search_small";           // used in toolbars button on all OS but Mac
  private static final String SEARCH_SMALL_MAC_IMAGE_NAME       = "search_small_mac";       // used in toolbars button on Mac OS X

  // expander images
  private static final String EXPANDER_EXPAND_IMAGE_NAME        = "expander_expand";        // expand
  private static final String EXPANDER_COLLAPSE_IMAGE_NAME      = "expander_collapse";      // collapse

  // search field images
  private static final String SEARCH_CLEAR_IMAGE_NAME           = "search_clear";           // cancel in search field
  private static final String SEARCH_SEARCH_IMAGE_NAME          = "search_search";          // search in search field (all OSs but Mac)
  private static final String SEARCH_SEARCH_MAC_IMAGE_NAME      = "search_search_mac";      // search in search field (Mac OS X)
  private static final String SEARCH_POPUP_IMAGE_NAME           = "search_popup";           // popup in search field

  // traffic light images
  private static final String TRAFFIC_LIGHT_RED_IMAGE_NAME      = "light_red";              // red
  private static final String TRAFFIC_LIGHT_YELLOW_IMAGE_NAME   = "light_yellow";           // yellow
  private static final String TRAFFIC_LIGHT_GREEN_IMAGE_NAME    = "light_green";            // green
  private static final String TRAFFIC_LIGHT_GRAY_IMAGE_NAME     = "light_gray";             // gray

  // other images
  private static final String TE_TITLE_BAR_IMAGE_NAME           = "te_titlebar";
  private static final String TE_DESKTOP_IMAGE_NAME             = "te_desktop";
  private static final String TE_TOP_LEFT_IMAGE_NAME            = "te_top_left";

  /**
   * Desktop colours are static and shared by all instances.
   */
  private static final Color DESKTOP_BACKGROUND                 = new Color(70, 100, 180);
  private static final Color DESKTOP_FOREGROUND                 = Color.WHITE;

  // interface to current application
  private final TimeEditApplicationStarter applicationStarter;

  // look and feel info
  private final TimeEditLAFManager lafManager;

  // desktop window environment
  private final boolean isDesktop;

  // whether to display input in application or applet
  private final boolean displayInput;

  // whether to display output in application or applet
  private final boolean displayOutput;

  // whether we are in debug mode
  private final boolean isDebugMode;

  // save session dump info (folder)
  private final File sessionDumpFolder;

  // delay in ms for messages (text or dialog) popping up after an event
  private final int messageDelay;

  // default build-in application
  private final TimeEditApplication application;

  // main window frame
  private TimeEditMainFrame mainFrame;

  // save servers file on exit
  private boolean saveServers;

  // object that handles all servers
  private final Servers servers;

  // saved data about user preferences
  private final TimeEditWindowPrefs prefs;

  // images to be used to display data received from server(s)
  private final ImageZipMap serverImageMap;

  // top left image in main and child frames
  private final ImageIcon topLeftImage;

  // title bar icon for child frames
  private final ImageIcon titleBarIcon;

  // image for desktop
  private final ImageIcon desktopIcon;

  // small icon for search buttons
  private final ImageIcon searchSmallImage;

  // small icon for search button on Mac OS X
  private final ImageIcon searchSmallMacImage;

  // expand pane images
  private final ImageIcon[] expandPaneImages;

  // traffic light images
  private final ImageIcon[] trafficLightImages;

  // search field images
  private final ImageIcon[] searchFieldImages;

  // button images (add, remove)
  private final ImageIcon[] buttonImages;

  // button disabled images (add, remove)
  private final ImageIcon[] buttonDisabledImages;

  // whether image files are good
  private final boolean hasImages;

  // object that handles what language to use
  public final Languages languages;

  // default language object
  public Language language;

  /**
   * This is filled lazily by getProxy from the servers object.
   */
  private Proxy proxy;

  /**
   * Constructor for the class.
   * @param applicationStarter interface to the current environment
   */
  public TimeEditSettings(TimeEditApplicationStarter applicationStarter) {
    // This sets the shared ToolTipManager, so the 1.5 s initial delay applies to every tooltip in
    // the process.
    ToolTipManager.sharedInstance().setInitialDelay(1500); // affects tooltips

    // This must be assigned before any getProperty call below, because every property read goes
    // through the starter.
    this.applicationStarter = applicationStarter;
    // This stays null until setMainFrame is called.
    mainFrame = null;
    aboutMenuName             = "About TimeEdit";
    aboutMenuEnabled          = false;
    preferencesMenuName       = "Preferences";
    preferencesMenuEnabled    = false;
    logoutMenuName            = "Logout";
    restoreMenuName           = "Restore";
    quitMenuName              = "Quit";
    applicationMenuName       = "TimeEdit";
    fileMenuName              = "File";
    editMenuName              = "Edit";
    helpMenuName              = "Help";
    windowMenuName            = "Window";
    minimizeMenuName          = "Minimize";
    zoomMenuName              = "Zoom";
    closeMenuName             = "Close";
    adjustMenuName            = "Adjust";
    proxy                     = null;

    // whether to use a single window on Mac
    final boolean useSingleWindowOnMac = getProperty("se.jaldenex.useSingleWindowOnMac", false);

    // whether to display input
    displayInput = getProperty("se.jaldenex.displayInput", false);

    // whether to display output
    displayOutput = getProperty("se.jaldenex.displayOutput", false);

    // whether we are in debug mode
    isDebugMode = getProperty("se.jaldenex.debugMode", false);

    // read user specific look and feel
    final String lookAndFeelClassName      = getProperty("se.jaldenex.lookAndFeelClassName", (String)null);
    final String lookAndFeelThemeClassName = getProperty("se.jaldenex.lookAndFeelThemeClassName", (String)null);
    TimeEditLAF laf = null;
    // A look and feel is built only when a class name is given. A theme class name on its own is
    // ignored, and laf stays null.
    if(lookAndFeelClassName != null) {
      laf = new TimeEditLAF("Standard", lookAndFeelClassName, lookAndFeelThemeClassName); // only one look and feel
    }

    // initiate look and feel
    final OperatingSystem os = this.applicationStarter.getOS();
    if(this.applicationStarter.isApplication()) {
      // On a non-Mac OS this is always true. On Mac it is true only when a single window is
      // requested or a look and feel other than SYSTEM is given. With no properties set on Mac it
      // is false, and the native application is asked for.
      boolean useDesktop = USE_DESKTOP_ALWAYS
                           || useSingleWindowOnMac
                           || !os.isMacintosh()
                           || laf != null && !laf.equals(TimeEditLAF.SYSTEM);
      // The fallback below compares the exact class. A subclass of TimeEditApplicationAdapter
      // keeps the non-desktop mode.
      application = TimeEditApplicationLoader.getApplication(os, useDesktop, false, false);
      // fall back to desktop when only the plain adapter is available
      if(!useDesktop && application.getClass().equals(TimeEditApplicationAdapter.class)) {
        useDesktop = true;
      }
      isDesktop = useDesktop;
    }
    else {
      // In an applet there is no application object, so every about and preferences menu setter
      // below does nothing. The desktop is always used.
      application = null;
      isDesktop = true;
    }
    // This needs isDesktop, so it must come after the application and desktop decision above.
    lafManager = new TimeEditLAFManager(os.isMacintosh(), isDesktop, isApplet(), false, laf);

    // create and read preferences
    prefs = new TimeEditWindowPrefs(this.applicationStarter.isApplication() && isDesktop);

    // create and read languages
    Languages languages = null;
    // If loading fails, the process ends here with status 0. this.languages is therefore never
    // null once the constructor returns.
    try {
      languages = Languages.newInstance();
    } catch(LanguageException e) {
      // use System.out, GUI not working yet
      System.out.println(e.getMessage());
      System.exit(0);
    }
    this.languages = languages;
    // read default language
    this.language = this.languages.getLanguage(this.applicationStarter.getLocale()); // default language

    // read preferences from local folder
    InputStream is = this.applicationStarter.getClientPrefsLocalFile(CONFIG_FILE);
    // A missing local file (null stream) keeps the defaults that prefs was built with. An
    // IOException is ignored and startup continues.
    try {
      if(is != null) {
        prefs.setPreferences(is);
        is.close();
      }
    } catch(IOException e) {
    }

    // create servers object
    final String    signatureUserName = this.applicationStarter.getCurrUserName(); // could be null
    final String    defaultServerName = this.applicationStarter.getDefaultName();
    // A null name from the starter becomes DEFAULT_SERVER_NAME.
    final String    defaultServerId   = defaultServerName == null ? DEFAULT_SERVER_NAME : defaultServerName;
    final URL       url               = this.applicationStarter.getDefaultHost();
    // Only the host part of the URL is used. The port always comes from getDefaultPort, falling
    // back to 41250.
    final String    defaultServerHost = url      == null            ? DEFAULT_SERVER_HOST : url.getHost();
    final Integer   defaultServerPort = this.applicationStarter.getDefaultPort();
    final int       port              = defaultServerPort == null  ? DEFAULT_SERVER_PORT : defaultServerPort.intValue();
    final String    signature         = this.applicationStarter.getDefaultSignature(); // could be null
    servers = new Servers(signatureUserName, defaultServerId, defaultServerHost, port, signature, isApplication());
    saveServers = false;

    // read standard images
    titleBarIcon   = getClientImage(TE_TITLE_BAR_IMAGE_NAME);
    desktopIcon    = getClientImage(TE_DESKTOP_IMAGE_NAME);
    topLeftImage   = getClientImage(TE_TOP_LEFT_IMAGE_NAME);
    searchSmallImage = getClientImage(SEARCH_SMALL_IMAGE_NAME);
    searchSmallMacImage = getClientImage(SEARCH_SMALL_MAC_IMAGE_NAME);
    // Index 0 is expand and 1 is collapse, as getExpandPaneImage documents.
    expandPaneImages = new ImageIcon[2];
    expandPaneImages[0] = getClientImage(EXPANDER_EXPAND_IMAGE_NAME);
    expandPaneImages[1] = getClientImage(EXPANDER_COLLAPSE_IMAGE_NAME);
    // Indexes 0 to 3 are red, yellow, green and gray, matching getTrafficLightImage.
    trafficLightImages = new ImageIcon[4];
    trafficLightImages[0] = getClientImage(TRAFFIC_LIGHT_RED_IMAGE_NAME);
    trafficLightImages[1] = getClientImage(TRAFFIC_LIGHT_YELLOW_IMAGE_NAME);
    trafficLightImages[2] = getClientImage(TRAFFIC_LIGHT_GREEN_IMAGE_NAME);
    trafficLightImages[3] = getClientImage(TRAFFIC_LIGHT_GRAY_IMAGE_NAME);
    // The index order here is clear, search, popup, search mac. It differs from the order of the
    // constants, and getSearchFieldImage callers depend on these indexes.
    searchFieldImages = new ImageIcon[4];
    searchFieldImages[0] = getClientImage(SEARCH_CLEAR_IMAGE_NAME);
    searchFieldImages[1] = getClientImage(SEARCH_SEARCH_IMAGE_NAME);
    searchFieldImages[2] = getClientImage(SEARCH_POPUP_IMAGE_NAME);
    searchFieldImages[3] = getClientImage(SEARCH_SEARCH_MAC_IMAGE_NAME);
    buttonImages = new ImageIcon[2];
    buttonImages[0] = getClientImage(BUTTON_ADD_IMAGE_NAME);
    buttonImages[1] = getClientImage(BUTTON_REMOVE_IMAGE_NAME);
    buttonDisabledImages = new ImageIcon[2];
    buttonDisabledImages[0] = getClientImage(BUTTON_ADD_DISABLED_IMAGE_NAME);
    buttonDisabledImages[1] = getClientImage(BUTTON_REMOVE_DISABLED_IMAGE_NAME);
    // Only these fifteen icons decide hasImages. The title bar, desktop and top-left icons and
    // searchFieldImages[3] may be null while hasImages is still true.
    hasImages = checkImages(searchSmallImage, searchSmallMacImage, expandPaneImages[0], expandPaneImages[1],
                            trafficLightImages[0], trafficLightImages[1], trafficLightImages[2], trafficLightImages[3],
                            searchFieldImages[0], searchFieldImages[1], searchFieldImages[2],
                            buttonImages[0], buttonImages[1],
                            buttonDisabledImages[0], buttonDisabledImages[1]);

    // create local buffer for images
    serverImageMap = new ImageZipMap();
    // read previous images
    try {
      is = this.applicationStarter.getClientPrefsLocalFile(IMAGES_FILE);
      // Any failure while loading the stored image zip is ignored, so startup never stops on a
      // damaged buffer.
      if(is != null) {
        serverImageMap.add(is, null, null);
      }
    } catch(Exception e) {
    }

    // use sessionDumpFolder only in application
    File file = null;
    // An applet never gets a session dump folder. In an application, an empty path or a path that
    // is not an existing directory also gives null.
    if(this.applicationStarter.isApplication()) {
      final String folderName = getProperty("se.jaldenex.sessionDumpFolder");
      if(folderName != null && !folderName.equals("")) {
        file = new File(folderName);
        if(!file.isDirectory()) {
          file = null;
        }
      }
    }
    sessionDumpFolder = file;

    // read message delay time
    int delay = 0;
    try {
      // A missing property reaches parseInt as null and throws, so the delay stays 0. A
      // non-numeric value does the same. For example, "250" gives 250, "-5" is clamped to 0 and
      // "abc" gives 0.
      delay = Integer.parseInt(getProperty("se.jaldenex.messageDelay"));
      if(delay < 0) {
        delay = 0;
      }
    } catch(Exception e) {
    }
    messageDelay = delay;
  }

  /**
   * Init settings object.
   * Reads the server files
   */
  public void init() {
    // read server files
    InputStream isServers = applicationStarter.getClientPrefsFile(CONFIG_SERVERS_FILE);
    InputStream isCerts = null;
    // Certificates are never read for an applet. servers.init then receives null for them.
    if(!isApplet()) {
      isCerts = applicationStarter.getClientPrefsFile(CONFIG_CERT_FILE);
    }
    // Either stream may be null. They are closed here after init returns, not by servers.init.
    servers.init(isServers, isCerts, isApplet());
    // close streams with servers files
    if(isServers != null) {
      try {
        isServers.close();
      } catch(IOException e) {
      }
    }
    if(isCerts != null) {
      try {
        isCerts.close();
      } catch(IOException e) {
      }
    }

    // add additional possible default hosts to list
    final InputStream is = ResourceHelper.getResourceAsStream(DEFAULT_SERVERS_FILE_FOLDER, DEFAULT_SERVERS_FILE_NAME);
    if(is != null) {
      servers.addDefaultServers(is, DEFAULT_SERVERS_FILE_ENCODING);
      try {
        is.close();
      } catch(IOException e) {
      }
    }
  }

  /**
   * Check images
   * @param images the images
   * @return true if all images are ok, otherwise false
   */
  private static boolean checkImages(ImageIcon... images) {
    // Stops at the first null. An empty argument list gives true.
    for(int i = 0 ; i < images.length ; i++) {
      if(images[i] == null) {
        return false;
      }
    }
    return true;
  }


  /**
   * This is the same default host the servers object was built from, and it may be null.
   */
  public URL getAppletURL() {
    return applicationStarter.getDefaultHost();
  }

  /**
   * Used to restore the applet in the browser
   */
  public void restoreApplet() {
    applicationStarter.restoreApplet();
  }

  /**
   * Set main frame.
   * Have to call this after main frame is available
   * @param mainFrame main frame
   */
  public void setMainFrame(TimeEditMainFrame mainFrame) {
    // Until this is called, mainFrame is null. The debug methods tolerate that, but exit does not.
    this.mainFrame = mainFrame;
  }

  /**
   * Get the languages object
   * @return the languages
   */
  public Languages getLanguages() {
    return languages;
  }

  /**
   * Read property about a boolean value
   * @param key the name of the property that is to be tested
   * @param defaultValue the default value if property does not exist
   * @return boolean value
   */
  private boolean getProperty(String key, boolean defaultValue) {
    // The default decides how a value is read. With default true, anything except "false" (any
    // case) gives true. With default false, only "true" (any case) gives true. For example, "yes"
    // gives true when the default is true and false when it is false. A missing or empty value, or
    // any exception while reading, returns the default.
    boolean result = defaultValue;
    try {
      final String value = getProperty(key);
      if(value != null && !value.equals("")) {
        if(defaultValue) {
          result = !value.toLowerCase().equals("false");
        }
        else {
          result = value.toLowerCase().equals("true");
        }
      }
    } catch(Exception e) {
    }
    return result;
  }

  /**
   * Read property about a string value
   * @param key the name of the property that is to be tested
   * @param defaultValue the default value if property does not exist
   * @return property value, otherwise the default value
   */
  private String getProperty(String key, String defaultValue) {
    // An empty value counts as missing and gives the default.
    String result = defaultValue;
    try {
      final String value = getProperty(key);
      if(value != null && !value.equals("")) {
        result = value;
      }
    } catch(Exception e) {
    }
    return result;
  }

  /**
   * Read property or null
   * @param key the name of the property that is to be tested
   * @return property value or null
   */
  private String getProperty(String key) {
    // Every property lookup in this class goes through this call. It may return null.
    return applicationStarter.getProperty(key);
  }

  /**
   * Has all images
   * @return true if all images are present
   */
  public boolean hasImages() {
    return hasImages;
  }

  /**
   * Get title bar icon.
   * Used for child frames
   * @return the icon
   */
  public ImageIcon getTitleBarIcon() {
    return titleBarIcon;
  }

  /**
   * Get top left icon.
   * Used for child and main frames
   * @return the icon
   */
  public ImageIcon getTopLeftIcon() {
    return topLeftImage;
  }

  /**
   * Get desktop icon.
   * Used for desktop
   * @return the icon
   */
  public ImageIcon getDesktopIcon() {
    return desktopIcon;
  }

  /**
   * Get button add icon
   * @return the icon
   */
  public ImageIcon getButtonAddIcon() {
    return buttonImages[0];
  }

  /**
   * Get button remove icon
   * @return the icon
   */
  public ImageIcon getButtonRemoveIcon() {
    return buttonImages[1];
  }

  /**
   * Get button add disabled icon
   * @return the icon
   */
  public ImageIcon getButtonAddDisabledIcon() {
    return buttonDisabledImages[0];
  }

  /**
   * Get button remove disabled icon
   * @return the icon
   */
  public ImageIcon getButtonRemoveDisabledIcon() {
    return buttonDisabledImages[1];
  }

  /**
   * Get small search icon.
   * Used for search buttons on all OSs but Mac
   * @return the icon
   */
  public ImageIcon getSearchSmallIcon() {
    return searchSmallImage;
  }

  /**
   * Get small mac search icon.
   * Used for search buttons on Mac OS X
   * @return the icon
   */
  public ImageIcon getSearchSmallMacIcon() {
    return searchSmallMacImage;
  }

  /**
   * Get small expand pane icon
   * @param index 0 for expand image, 1 for collapse image
   * @return the icon
   */
  public ImageIcon getExpandPaneImage(int index) {
    // An index outside 0..1 throws ArrayIndexOutOfBoundsException. The element is null when the
    // image resource was not found.
    return expandPaneImages[index];
  }

  /**
   * Get traffic light image at index, from 0 (red) to 3 (gray)
   * @param index which image to return
   * @return traffic light image
   */
  public ImageIcon getTrafficLightImage(int index) {
    // An index outside 0..3 throws ArrayIndexOutOfBoundsException. The element may be null.
    return trafficLightImages[index];
  }

  /**
   * Get search field image at index, from 0 (clear) to 3 (search mac)
   * @param index which image to return
   * @return search field image
   */
  public ImageIcon getSearchFieldImage(int index) {
    // An index outside 0..3 throws ArrayIndexOutOfBoundsException. The element may be null.
    return searchFieldImages[index];
  }

  /**
   * Get image for button
   * @param index which button to get image for (0 - add, 1 - remove)
   * @return the image
   */
  public ImageIcon getButtonImage(int index) {
    // An index outside 0..1 throws ArrayIndexOutOfBoundsException.
    return buttonImages[index];
  }

  /**
   * Get disabled image for button
   * @param index which button to get image for (0 - add, 1 - remove)
   * @return the image
   */
  public ImageIcon getButtonDisabledImage(int index) {
    // An index outside 0..1 throws ArrayIndexOutOfBoundsException.
    return buttonDisabledImages[index];
  }

  /**
   * Get name of about menu
   * @return the name
   */
  public String getAboutMenuName() {
    return aboutMenuName;
  }

  /**
   * Get enable status of about menu
   * @return true if enabled, otherwise false
   */
  public boolean isAboutMenuEnabled() {
    return aboutMenuEnabled;
  }

  /**
   * Set about menu
   * @param name new name
   * @param enabled new enabled status
   */
  public void setAboutMenu(String name, boolean enabled) {
    aboutMenuName = name;
    aboutMenuEnabled = enabled;
  }

  /**
   * Get name of preferences menu
   * @return the name
   */
  public String getPreferencesMenuName() {
    return preferencesMenuName;
  }

  /**
   * Get enable status of preferences menu
   * @return true if enabled, otherwise false
   */
  public boolean isPreferencesMenuEnabled() {
    return preferencesMenuEnabled;
  }

  /**
   * Set preferences menu
   * @param name new name
   * @param enabled new enabled status
   */
  public void setPreferencesMenu(String name, boolean enabled) {
    preferencesMenuName = name;
    preferencesMenuEnabled = enabled;
  }

  /**
   * Get name of logout menu
   * @return the name
   */
  public String getLogoutMenuName() {
    return logoutMenuName;
  }

  /**
   * Get name of restore menu. Exists in application menu for applet just like logout.
   * @return the name or null if not applet
   */
  public String getRestoreMenuName() {
    // The name is returned only for an applet, though setRestoreMenuName stores it in every mode.
    return isApplet() ? restoreMenuName : null;
  }

  /**
   * Set logout menu
   * @param name new text
   */
  public void setLogoutMenuName(String name) {
    // null is stored as given.
    logoutMenuName = name;
  }

  /**
   * Set restore menu (only applet)
   * @param name new text
   */
  public void setRestoreMenuName(String name) {
    restoreMenuName = name;
  }

  /**
   * Get name of quit menu
   * @return the name
   */
  public String getQuitMenuName() {
    return quitMenuName;
  }

  /**
   * Set quit menu
   * @param name new text
   */
  public void setQuitMenuName(String name) {
    quitMenuName = name;
  }

  /**
   * Get name of report a problem menu
   * @return the name
   */
  public String getReportAProblemMenuName() {
    return reportAProblemMenuName;
  }

  /**
   * Set report a problem menu
   * @param name new text
   */
  public void seReportAProblemMenuName(String name) {
    reportAProblemMenuName = name;
  }

  /**
   * Get name of application menu
   * @return the name
   */
  public String getApplicationMenuName() {
    return applicationMenuName;
  }

  /**
   * Get proxy to use to get connection
   * @return the proxy
   */
  public Proxy getProxy() {
    // A non-null proxy is cached and never read again from servers. A null result is asked for
    // again on the next call.
    if(proxy == null) {
      proxy = getServers().getProxy();
    }
    return proxy;
  }

  /**
   * Set application menu
   * @param name if null, than ignore change in text
   */
  public void setApplicationMenuName(String name) {
    // null is ignored here, while the logout, restore, quit and report-a-problem setters store
    // null as given.
    if(name != null) applicationMenuName = name;
  }

  /**
   * Get name of file menu
   * @return the name
   */
  public String getFileMenuName() {
    return fileMenuName;
  }

  /**
   * Set file menu
   * @param name if null, than ignore change in text
   */
  public void setFileMenuName(String name) {
    if(name != null) fileMenuName = name;
  }

  /**
   * Get name of edit menu
   * @return the name
   */
  public String getEditMenuName() {
    return editMenuName;
  }

  /**
   * Set edit menu
   * @param name if null, than ignore change in text
   */
  public void setEditMenuName(String name) {
    if(name != null) editMenuName = name;
  }

  /**
   * Get name of help menu
   * @return the name
   */
  public String getHelpMenuName() {
    return helpMenuName;
  }

  /**
   * Set help menu
   * @param name if null, than ignore change in text
   */
  public void setHelpMenuName(String name) {
    if(name != null) helpMenuName = name;
  }

  /**
   * Get name of window menu
   * @return the name
   */
  public String getWindowMenuName() {
    return windowMenuName;
  }

  /**
   * Set window menu
   * @param name if null, than ignore change in text
   */
  public void setWindowMenuName(String name) {
    if(name != null) windowMenuName = name;
  }

  /**
   * Get name of minimize menu
   * @return the name
   */
  public String getMinimizeMenuName() {
    return minimizeMenuName;
  }

  /**
   * Set minimize menu
   * @param name if null, than ignore change in text
   */
  public void setMinimizeMenuName(String name) {
    if(name != null) minimizeMenuName = name;
  }

  /**
   * Get name of zoom menu
   * @return the name
   */
  public String getZoomMenuName() {
    return zoomMenuName;
  }

  /**
   * Set zoom menu
   * @param name if null, than ignore change in text
   */
  public void setZoomMenuName(String name) {
    if(name != null) zoomMenuName = name;
  }

  /**
   * Get name of close menu
   * @return the name
   */
  public String getCloseMenuName() {
    return closeMenuName;
  }

  /**
   * Set close menu
   * @param name if null, than ignore change in text
   */
  public void setCloseMenuName(String name) {
    if(name != null) closeMenuName = name;
  }

  /**
   * Get name of adjust menu
   * @return the name
   */
  public String getAdjustMenuName() {
    return adjustMenuName;
  }

  /**
   * Set adjust menu
   * @param name if null, than ignore change in text
   */
  public void setAdjustMenuName(String name) {
    if(name != null) adjustMenuName = name;
  }

  /**
   * Get operating system info
   * @return operating system info
   */
  public OperatingSystem getOS() {
    return applicationStarter.getOS();
  }

  /**
   * Get application state
   * @return true if running as an application
   */
  public boolean isApplication() {
    return applicationStarter.isApplication();
  }

  /**
   * Used to indicate that running applet in a browser
   * @return true if applet is used (started by a browser)
   */
  public boolean isApplet() {
    return applicationStarter.isApplet();
  }

  /**
   * Set enabled status for about menu
   * @param enabled new enabled status
   */
  public void setEnabledAboutMenu(boolean enabled) {
    // Keeps the current visibility and changes only enabled. The aboutMenuName and
    // aboutMenuEnabled fields are not touched by this.
    if(application != null) {
      application.setAboutMenu(application.isVisibleAboutMenu(), enabled);
    }
  }

  /**
   * Set about menu
   * @param visible new visible status
   * @param enabled new enabled status
   */
  public void setVisibleAboutMenu(boolean visible, boolean enabled) {
    if(application != null) {
      application.setAboutMenu(visible, enabled);
    }
  }

  /**
   * Set enabled status for preferences menu menu
   * @param enabled new enabled status
   */
  public void setEnabledPreferencesMenu(boolean enabled) {
    // Keeps the current visibility. This does nothing when there is no application.
    if(application != null) {
      application.setPreferencesMenu(application.isVisiblePreferencesMenu(), enabled);
    }
  }

  /**
   * Set preferences menu menu
   * @param visible new visible status
   * @param enabled new enabled status
   */
  public void setVisiblePreferencesMenu(boolean visible, boolean enabled) {
    if(application != null) {
      application.setPreferencesMenu(visible, enabled);
    }
  }

  /**
   * Get current user name if any
   * @return current user name or null if not available
   */
  public String getCurrUserName() {
    return applicationStarter.getCurrUserName();
  }

  /**
   * Get file to class with jar file if possible
   * @return the file object or null if information not available
   */
  public File getCurrJarFile() {
    return applicationStarter.getCurrJarFile();
  }

  /**
   * Get current user directory if any
   * @return current user's home directory or null if not available
   */
  public File getCurrUserDir() {
    return applicationStarter.getCurrUserDir();
  }

  /**
   * Get current preferences directory if any
   * @return current preferences directory or null if not available
   */
  public File getPrefsDir() {
    return applicationStarter.getPrefsDir();
  }

  /**
   * Get current user's locale info
   * @return current user's locale info
   */
  public Locale getCurrUserLocale() {
    return applicationStarter.getLocale();
  }

  /**
   * Get current user's time zone info
   * @return current user's time zone info
   */
  public TimeZone getCurrUserTimeZone() {
    return applicationStarter.getTimeZone();
  }

  /**
   * Get java info
   * @return the java info
   */
  public JavaInfo getJavaInfo() {
    return applicationStarter.getJavaInfo();
  }

  /**
   * Get web browser info
   * @return the web browser info
   */
  public String getBrowserInfo() {
    return applicationStarter.getBrowserInfo();
  }

  /**
   * Set copyright info
   * @param copyrightInfo copyright info
   */
  public void setCopyrightInfo(String copyrightInfo) {
    applicationStarter.setCopyrightInfo(copyrightInfo);
  }

  /**
   * Get language object
   * @return the language
   */
  public Language getLanguage() {
    return language;
  }


  /**
   * Set main language
   * @param languageCode new language
   * @param variantCode new variant
   */
  public void setLanguage(String languageCode, String variantCode) {
    language = languages.getLanguage(languageCode, variantCode, this.language);
  }

  /**
   * Get image from client with resource name
   * @param fileName file name for resource (no extensions and folder)
   * @return the icon or null if resource not found
   */
  private ImageIcon getClientImage(String fileName) {
    return ResourceHelper.getResourceImage(JAVA_IMAGES_FOLDER, fileName);
  }

  /**
   * Get image from server images with name
   * @param fileName image file name
   * @param useURI not used
   * @return ImageIcon object or null if no image is found
   */
  public ImageIcon getImage(String fileName, boolean useURI) {
    return serverImageMap.get(fileName);
  }

  /**
   * Write received image file to local buffer, replacing existing one
   * @param data the file content
   * @param start first byte in data to use
   * @param length file data length
   */
  public void addServerImages(byte[] data, int start, int length) {
    try {
      // The stream may be null. It is still passed to add and is closed only when non-null. Any
      // exception is ignored.
      final OutputStream os = applicationStarter.setClientPrefsFile(IMAGES_FILE);
      serverImageMap.add(data, start, length, os);
      if(os != null) {
        os.close();
      }
    } catch(Exception e) {
    }
  }

  /**
   * Check if local languages file needs to be replaced by server file
   * @param size zip file size from server
   * @return true if a local file exists and has another size, otherwise false
   */
  public boolean needsLangaugesFileUpdate(int size) {
    long fileSize;
    // check if update file is available and if it does have another size
    return (fileSize = applicationStarter.getClientPrefsLocalFileSize(CONFIG_LANGUAGES_FILE)) < 0
            ? false
            : fileSize != size;
  }

  /**
   * Write received languages file to local buffer, replacing existing one
   * @param data update file data
   */
  public void writeLanguagesFile(byte[] data) {
    final OutputStream os = applicationStarter.setClientPrefsFile(CONFIG_LANGUAGES_FILE);
    if(os != null) {
      try {
        // A write or close failure is ignored.
        os.write(data);
        os.close();
      } catch(IOException e) {}
    }
  }

  /**
   * Check if client version of local image buffer needs to be replaced by server buffer
   * @param size first value from server
   * @param version second value from server
   * @return true if images need to be updated, otherwise false
   */
  public boolean needsServerImagesUpdate(int size, int version) {
    return serverImageMap.needsUpdate(size, version);
  }

  /**
   * Get info about version of server images (current data)
   * @return the info
   */
  public String getServerImagesVersion() {
    return serverImageMap.getInfo();
  }

  /**
   * Get desktop window environment
   * @return true if used, otherwise false
   */
  public boolean isDesktop() {
    // This is always true for an applet.
    return isDesktop;
  }

  /**
   * Get any application associated with the settings
   * @return the application or null
   */
  public TimeEditApplication getApplication() {
    return application;
  }

  /**
   * Get servers
   * @return the servers
   */
  public Servers getServers() {
    return servers;
  }

  /**
   * Set to save on exit
   * @param flag used to control whether to save servers file
   */
  public void saveServers(boolean flag) {
    saveServers = flag;
  }

  /**
   * Get selected server
   * @return the server
   */
  public Server getServer() {
    return servers.getSelectedServer();
  }

  /**
   * Get (current) user
   * @return the user
   */
  public User getUser() {
    // This relies on a selected server existing. The same holds for setUser.
    return servers.getSelectedServer().getUser();
  }

  /**
   * Set new (current) user
   * @param user new user
   */
  public void setUser(User user) {
    servers.getSelectedServer().getUser().setUser(user);
  }

  /**
   * Get root user name
   * @return the user name
   */
  public String getRootUserName() {
    return servers.getRootUserName();
  }

  /**
   * Set root user name
   * @param rootUserName new root user name
   */
  public void setRootUserName(String rootUserName) {
    servers.setRootUserName(rootUserName);
  }

  /**
   * Get window preferences
   * @return the window preferences
   */
  public Window getWindowPreferences() {
    return prefs.getWindow();
  }

  /**
   * Get folder name where (user specific) preferences are saved
   * @return the folder name
   */
  public static String getFolderName() {
    return FOLDER_NAME;
  }

  /**
   * Get desktop background color. Used for desktop
   * @return the color
   */
  public static Color getDesktopBackground() {
    return DESKTOP_BACKGROUND;
  }

  /**
   * Get desktop foreground color. Used for desktop
   * @return the color
   */
  public static Color getDesktopForeground() {
    return DESKTOP_FOREGROUND;
  }

  /**
   * Get image extensions to use when searching for images. Note case sensitive within each extension.
   * @return the list of extensions
   */
  public static String[] getImageExtensions() {
    // The same array instance is returned on every call, so a change by a caller is seen by all
    // others. The upper-case entries exist because each extension is matched case-sensitively.
    return IMAGE_EXTENSIONS;
  }

  /**
   * Is standard look and feel used?
   * @return true if standard is used
   */
  public boolean isSystemLookAndFeel() {
    return lafManager.isSystemLookAndFeel();
  }

  /**
   * Get all available look and feels
   * @return the look and feels
   */
  public TimeEditLAF[] getLookAndFeels() {
    return lafManager.getLookAndFeels();
  }

  /**
   * Get current look and feel
   * @return current look and feel
   */
  public TimeEditLAF getCurrentLookAndFeel() {
    return lafManager.getCurrent();
  }

  /**
   * Set look and feel
   * @param current the new look and feel
   */
  public void setLookAndFeel(TimeEditLAF current) {
    lafManager.setLookAndFeel(current);
  }

  /**
   * Whether to display input
   * @return true to display input, otherwise false
   */
  public boolean displayInput() {
    return displayInput;
  }

  /**
   * Whether to display output
   * @return true to display output, otherwise false
   */
  public boolean displayOutput() {
    return displayOutput;
  }

  /**
   * Get server timeout value
   * @return timeout value
   */
  public int getServerTimeout() {
    return servers.getTimeout();
  }

  /**
   * Get dialog timeout value
   * @return dialog timeout value
   */
  public int getServerDialogTimeout() {
    return servers.getDialogTimeout();
  }

  /**
   * Get server connect timeout value
   * @return timeout value when waiting for connection with server
   */
  public int getServerConnectTimeout() {
    return servers.getConnectTimeout();
  }

  /**
   * Get server max connect attempts
   * @return number of connection attempts
   */
  public int getServerConnectAttempts() {
    return servers.getConnectAttempts();
  }

  /**
   * Get server connection attempt dialog timeout value
   * @return dialog timeout value when waiting for user reaction
   */
  public int getServerConnectDialogTimeout() {
    return servers.getConnectDialogTimeout();
  }

  /**
   * Get server reconnect timeout value
   * @return timeout value when waiting for re-connection with server
   */
  public int getServerReconnectTimeout() {
    return servers.getReconnectTimeout();
  }

  /**
   * Get server reconnect max attempts
   * @return number of re-connection attempts
   */
  public int getServerReconnectAttempts() {
    return servers.getReconnectAttempts();
  }

  /**
   * Get server timeout value for signature
   * @return timeout value when waiting for signature
   */
  public int getServerSignatureTimeout() {
    return servers.getSignatureTimeout();
  }

  /**
   * Get server signature connect timeout value
   * @return timeout value when waiting for signature connection with server
   */
  public int getServerSignatureConnectTimeout() {
    return servers.getSignatureConnectTimeout();
  }

  /**
   * Get server signature max connect attempts
   * @return number of signature connection attempts
   */
  public int getServerSignatureConnectAttempts() {
    return servers.getSignatureConnectAttempts();
  }

  /**
   * Get server signature connection dialog timeout value
   * @return signature dialog timeout value when waiting for user reaction
   */
  public int getServerSignatureConnectDialogTimeout() {
    return servers.getSignatureConnectDialogTimeout();
  }

  /**
   * Get url for root login
   * @return url if any, otherwise null
   */
  public String getRootLoginUrl() {
    return servers.getRootLoginUrl();
  }

  /**
   * Get allow root login info
   * @return true to allow, false to not allow
   */
  public boolean allowRootLogin() {
    return servers.allowRootLogin();
  }

  /**
   * Get root login certificate if any
   * @return the certificate, otherwise null
   */
  public byte[] getRootLoginCert() {
    return servers.getRootLoginCert();
  }

  /**
   * Get root login password if any
   * @return the password, otherwise null
   */
  public char[] getRootLoginPassword() {
    return servers.getRootLoginPassword();
  }

  /**
   * Whether we are in debug mode
   * @return true if we are in debug mode, false otherwise
   */
  public boolean isDebugMode() {
    return isDebugMode;
  }

  /**
   * Return session dump folder to use
   * @return folder or null if not to be used
   */
  public File getSessionDumpFolder() {
    return sessionDumpFolder;
  }

  /**
   * Return message delay time in ms
   * @return message delay time in ms
   */
  public int getMessageDelay() {
    return messageDelay;
  }

  /**
   * Save preferences if any
   */
  public void savePrefs() {
    // save modified user preferences
    if(prefs.isModified()) {
      // Preferences are written only when modified. A null stream from the starter skips the
      // write.
      final OutputStream os = applicationStarter.setClientPrefsFile(CONFIG_FILE);
      try {
        if(os != null) {
          prefs.write(os);
          os.close();
        }
      } catch(IOException e) {
      }
    }

    // save modified servers
    if(saveServers && servers.isModified()) {
      // Servers are written only after saveServers(true) has been called and the servers report
      // changes. The flag starts false in the constructor.
      OutputStream os = null;
      try {
        os = applicationStarter.setClientPrefsFile(CONFIG_SERVERS_FILE);
        if(os != null) {
          servers.write(os);
          os.close();
        }
       } catch(Exception e) {
       }
    }
  }

  /**
   * Exit from application with right type.
   * @param dataExport database object
   * @param exitType exit type (0 exits without saving preferences)
   * @param normalType exit code passed on to the application starter
   * @return true if successful exit otherwise false
   */
  public boolean exit(Database dataExport, int exitType, int normalType) {
    // Both saveExit calls run for every exit type, including 0, so mainFrame must already be set
    // through setMainFrame. Otherwise this throws a NullPointerException.
    mainFrame.saveExit(exitType);
    applicationStarter.saveExit(exitType);
    // Exit type 0 stops after the saveExit calls. It writes no preferences, does not call
    // application.exit and always returns true.
    if(exitType != 0) {
      // save modified preferences
      savePrefs();
      // exit application
      if(application != null) {
        application.exit();
      }
      return applicationStarter.exit(normalType);
    }
    else {
      return true;
    }
  }

  // methods for LookAndFeelInformer

  /**
   * Is Mac OS X Look and Feel
   * @return true if Mac OS X Look and Feel
   */
  @Override
  public boolean isMacOSXLAF() {
    // Mac OS X look and feel needs both a Mac OS and the system look and feel being active.
    return getOS().isMacintosh() && lafManager.isSystemLookAndFeel();
  }

  /**
   * Is Windows Look and Feel
   * @return true if Windows Look and Feel
   */
  @Override
  public boolean isWindowsLAF() {
    // Windows look and feel needs both a Windows OS and the system look and feel being active.
    return getOS().isWindows() && lafManager.isSystemLookAndFeel();
  }

  /**
   * Set debug info, removing old one if any
   * @param object object to handle
   * @return true if successful, otherwise false
   */
  public boolean setDebug(Object object) {
    // With no main frame, or when the frame does not accept the text, the text goes to standard
    // output after a separator, and false is returned.
    final String text = createString(object);
    if(mainFrame != null && mainFrame.setDebugText(text)) {
      return true;
    }
    else {
      System.out.println();
      System.out.println("****************************************");
      System.out.println();
      System.out.println(text);
      return false;
    }
  }

  /**
   * Add debug info, appending to old one if any
   * @param object object to handle
   * @return true if successful, otherwise false
   */
  public boolean appendDebug(Object object) {
    final String text = createString(object);
    // Falls back to standard output without a separator when no frame takes the text.
    if(mainFrame != null && mainFrame.appendDebugText(text)) {
      return true;
    }
    else {
      System.out.println(text);
      return false;
    }
  }


  /**
   * Create full string message for object
   * @param object object to handle
   * @return the text
   */
  private static String createString(Object object) {
    // A String is returned as it is. An Exception gives its toString and then one "    at" line
    // per stack frame of that exception only. Any other non-null object, an Error included, gives
    // toString. null gives "null".
    String text;
    if(object instanceof String) {
      text = (String)object;
    }
    else if(object instanceof Exception) {
      final Exception e = (Exception)object;
      final StringBuilder sb = new StringBuilder();
      final StackTraceElement[] elements = e.getStackTrace();
      sb.append(e.toString());
      for(int i = 0 ; i < elements.length ; i++) {
        sb.append("\n    at " + elements[i]);
      }
      text = sb.toString();
    }
    else if(object != null){
      text = object.toString();
    }
    else {
      text = "null";
    }
    return text;
  }

}
