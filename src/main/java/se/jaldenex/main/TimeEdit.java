/*
 * Entry point for the desktop client. With no arguments it builds, on the Swing event dispatch
 * thread, an object that gathers the user name, home folder, running jar, working folder, locale,
 * time zone and a preferences folder. It then passes itself to TimeEditSettings and TimeEditFrame
 * as the TimeEditApplicationStarter they query. With arguments it instead prints help, version,
 * language or system property text and opens no window. Preference files are plain files in the
 * folder chosen by getTimeEditFolder, and reads and writes return null when that folder is null.
 */
package se.jaldenex.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.SwingUtilities;

import se.jaldenex.general.JavaInfo;
import se.jaldenex.general.OperatingSystem;
import se.jaldenex.preferences.Language;
import se.jaldenex.preferences.LanguageException;
import se.jaldenex.preferences.Languages;
import se.jaldenex.preferences.TimeEditHelpUrl;
import se.jaldenex.preferences.TimeEditSettings;
import se.jaldenex.preferences.TimeEditVersion;

public class TimeEdit implements TimeEditApplicationStarter {

    private final OperatingSystem os;
    private final String currUserName;
    /**
     * Null when the user.home folder does not exist; getTimeEditFolder then cannot build a system
     * location.
     */
    private final File currUserHome;
    /**
     * Folder of the jar, or else the user.dir folder, moved up to the folder that holds a macOS
     * .app bundle; null when the chosen folder does not exist.
     */
    private final File currUserDir;
    /**
     * Set only when the class was loaded from an existing file whose name ends in .jar; running
     * from a classes folder leaves it null.
     */
    private final File currJarFile;
    private final Locale locale;
    private final TimeZone timezone;
    private final JavaInfo javaInfo;
    /**
     * Null when no folder was found or created; the stream and size methods then return null or
     * -1.
     */
    private final File timeeditPreferencesFolder;
    


    public TimeEdit() {
        os = OperatingSystem.getInstance();
        currUserName =  System.getProperty("user.name");

        File f = new File(System.getProperty("user.home"));
        if (f.exists()){
            currUserHome = f;
        } else {
            currUserHome = null;
        }

        File cf = null;
        try {
            // toURI throws URISyntaxException for a badly encoded location, and the File
            // constructor throws IllegalArgumentException for a non-file URI; both leave cf null.
            cf = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
        } catch (IllegalArgumentException e) {
        }
        if (cf != null && cf.exists() && cf.getAbsolutePath().toLowerCase().endsWith(".jar")) {
            currJarFile = cf;
        } else {
            currJarFile = null;
        }

        f = null;
        if (currJarFile != null) {
            f = currJarFile.getParentFile();
        }
        
        // Falls back to the process working directory when there is no jar or the jar has no
        // parent folder.
        if (f == null) {
            f = new File(System.getProperty("user.dir"));
        }
        if (f.exists()){
            try {
                // If the jar is inside an app bundle (<MyBundle>.app/Contents/Java),
                // set user path to the folder containing the bundle.
                if (os.isMacintosh() && f.getName().equals("Java")){
                    // Example: /Apps/X.app/Contents/Java/a.jar gives f = .../Java; stepping up
                    // through Contents and X.app reaches /Apps, which is used only if it is a
                    // directory. A null parent throws inside the try, and the catch keeps the jar
                    // folder.
                    File fc = f.getParentFile();
                    if (fc.getName().equals("Contents")){
                        fc = fc.getParentFile();
                        if (fc.getName().toLowerCase().endsWith(".app")){
                            fc = fc.getParentFile();
                            if (fc.isDirectory()){
                                f = fc;
                            }
                        }
                    }
                }
            } catch(Exception e){}
            currUserDir = f;
        } else {
            currUserDir = null;
        }
        
        locale = Locale.getDefault();
        timezone = TimeZone.getDefault();
        javaInfo = JavaInfo.getInstance();

        // Runs after currUserDir and currUserHome are set, because it reads both. Every final
        // field is assigned before this is passed on below, so any getter the settings or frame
        // call returns its final value.
        timeeditPreferencesFolder = getTimeEditFolder(currUserDir, currUserHome, TimeEditSettings.getFolderName());

        TimeEditSettings s = new TimeEditSettings(this);

        // The frame is not kept here; it receives this starter and the settings.
        new TimeEditFrame(this,s);
    }
    
    /**
     * First looks for an existing folder named folderName inside usedir, and never creates it
     * there. Otherwise it builds system folder, then a fixed folder, then client, then folderName
     * under home, creating each missing level. The system folder is Library/Application Support on
     * macOS, or Application Data or AppData (its Local subfolder when present) on Windows. Other
     * systems, and a null home, give null. Example on Windows where only AppData\Local exists:
     * home\AppData\Local plus the three levels.
     */
    private File getTimeEditFolder(File usedir, File home, String folderName){
        // Check use dir
        if (usedir != null){
            File d = new File(usedir, folderName);
            if (d.isDirectory()) {
                return d;
            }
        }
        // Append system settings path
        try {
            if (home == null) {
                return null;
            }
            File f = null;
            if (os.isMacintosh()) {
                File lib = new File(home, "Library");
                if (lib.isDirectory()) {
                    lib = new File(lib, "Application Support");
                    if (lib.isDirectory()) {
                        f = lib;
                    }
                }
            } else if (os.isWindows()) {
                File appData = new File(home, "Application Data");
                if (!appData.isDirectory()) {
                    appData = new File(home, "AppData");
                }
                if (appData.isDirectory()) {
                    f = appData;
                    File l = new File(f, "Local");
                    if (l.isDirectory()) {
                        f = l;
                    }
                }
            }
            if (f == null) {
                return null;
            }
            // Each level can fail to be created, so a null at any step returns null rather than
            // creating deeper levels elsewhere.
            f = mkDir(f, "TimeEdit");
            if (f == null) {
                return null;
            }
            f = mkDir(f, "client");
            if (f == null) {
                return null;
            }
            f = mkDir(f, folderName);
            if (f == null) {
                return null;
            }
            return f;
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * mkdir creates one level only, so dir must already exist. The method returns the subfolder
     * when it is a directory afterwards; otherwise it returns null, including when a plain file of
     * that name is in the way.
     */
    private File mkDir(File dir, String name){
        if (dir != null) {
            File d = new File(dir, name);
            if (!d.isDirectory()) {
                d.mkdir();
            }
            if (d.isDirectory()) {
                return d;
            }
        }
        return null;
    }

    @Override
    public OperatingSystem getOS() {
        return os;
    }

    @Override
    public boolean isApplication() {
        return true;
    }

    @Override
    public boolean isApplet() {
        return false;
    }

    @Override
    public void restoreApplet() {
    }


    @Override
    public String getProperty(String key) {
        // In application mode keys are JVM system properties; the applet starter answers the same
        // call from applet parameters.
        return System.getProperty(key);
    }

    @Override
    public String getCurrUserName() {
        return currUserName;
    }

    @Override
    public File getCurrUserHome() {
        return currUserHome;
    }

    @Override
    public File getCurrUserDir() {
        return currUserDir;
    }

    @Override
    public File getPrefsDir() {
        return timeeditPreferencesFolder;
    }
    
    @Override
    public File getCurrJarFile() {
        return currJarFile;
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
        return null;
    }

    @Override
    public void setCopyrightInfo(String extrainfo) {
    }

    /**
     * Any failure, such as a missing file, yields null rather than an exception. The caller owns
     * and must close a returned stream.
     */
    private InputStream getFile(File folder, String name){
        try {
            if (folder == null){
                return null;
            }
            return new FileInputStream(new File(folder,name));
        } catch (Exception e){
            return null;
        }
    }

    @Override
    public InputStream getClientPrefsFile(String name) {
        return getFile(timeeditPreferencesFolder, name);
    }

    /**
     * Creates or truncates the file. Returns null when it cannot be opened, for example when the
     * name denotes a directory.
     */
    private OutputStream setFile(File file){
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public OutputStream setClientPrefsFile(String name) {
        try {
            // With a null folder there is nowhere to write, the same as for reads.
            if (timeeditPreferencesFolder == null){
                return null;
            }
            return setFile(new File(timeeditPreferencesFolder, name));
        } catch (Exception e){
            return null;
        }
    }

    @Override
    public InputStream getClientPrefsLocalFile(String name) {
        // Local and general preference files share the same folder in application mode.
        return getClientPrefsFile(name);
    }

    @Override
    public File getClientPrefsLocalAsFile(String name){
        return new File(timeeditPreferencesFolder, name);
    }

    @Override
    public long getClientPrefsLocalFileSize(String name){
        // With no preferences folder nothing is stored, which -1 tells the caller.
        if (timeeditPreferencesFolder == null){
            return -1L;
        }
        File file = new File(timeeditPreferencesFolder, name);
        // A missing file or a directory gives 0; an existing file gives its byte length, which can
        // also be 0.
        if (file.isFile()){
            return file.length();
        }
        return 0L;
    }

    @Override
    public String getDefaultName(){
        return null;
    }

    @Override
    public URL getDefaultHost(){
        return null;
    }

    @Override
    public Integer getDefaultPort(){
        return null;
    }

    @Override
    public String getDefaultSignature(){
        return null;
    }

    @Override
    public void saveExit(int exitCode) {
    }

    @Override
    public boolean exit(int exitCode) {
        // Ends the JVM with exitCode.
        System.exit(exitCode);
        return true;
    }

    private static void main(){

        // Construction is deferred to the event dispatch thread, and this method returns at once.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new TimeEdit();
            }
        });
    }

    /**
     * Strips any number of leading dashes before comparing, so h, -h and --help all match; the
     * comparison is case sensitive.
     */
    private static boolean checkArg(String arg, String shortArg, String longArg){
        while (arg.length() != 0 && arg.charAt(0) == '-') {
            arg = arg.substring(1);
        }
        return arg.equals(shortArg) || arg.equals(longArg);
    }

    /**
     * Only args[0] selects the action, and branches are tested in the order below, so the first
     * match wins. args[1] is read only when exactly two arguments are given; with three or more,
     * null is passed as the optional value.
     */
    private static void handleArgs(String[] args) throws LanguageException {
        if (checkArg(args[0], "h", "help")) {
            System.out.println("Usage: java -jar TimeEdit.jar [OPTIONS]");
            System.out.println("   Option                   Argument         Description");
            System.out.println("   -h,  -help                                Display this help and exit");
            System.out.println("   -v,  -version                             Display version info and exit");
            System.out.println("   -vc, -version_client                      Display client version info and exit");
            System.out.println("   -vl, -version_language                    Display language version info and exit");
            System.out.println("   -hu, -help_urls          [lang-country]   Display client help URLs and exit");
            System.out.println("   -l,  -language           [lang-country]   Display language xml and exit");
            System.out.println("   -ll, -language_list                       Display list of available languages and exit");
            System.out.println("   -lx, -language_xml       [lang list]      Create language XML for missing strings, with an optional");
            System.out.println("                                             language list separated by comma and exit");
            System.out.println("   -la, -language_all       [lang list]      Create language XML for all strings, with an optional language");
            System.out.println("                                             list separated by comma, and exit");
            System.out.println("   -lp, -language_props                      Display properties for system language and exit");
            System.out.println("   -p,  -properties                          Display java system properties and exit");
        } else if (checkArg(args[0], "v", "version")) {
            System.out.println("Version: " + TimeEditVersion.CURRENT.getVersionString());
            System.out.println("Language: " + TimeEditVersion.CURRENT.getLangVersionString());
        } else if (checkArg(args[0], "vc", "version_client")) {
            System.out.println(TimeEditVersion.CURRENT.getVersionString());
        } else if (checkArg(args[0], "vl", "version_language")) {
            System.out.println(TimeEditVersion.CURRENT.getLangVersionString());
        } else if (checkArg(args[0], "hu", "help_urls")) {
            String name = null;
            if (args.length == 2) {
                name = args[1];
            }
            // With no second argument, null is passed through to Languages as the name.
            Language lang = Languages.newLanguage(name);
            TimeEditHelpUrl.printUrls(System.out, lang);
        } else if (checkArg(args[0], "l", "language")) {
            String name = null;
            if (args.length == 2) {
                name = args[1];
            }
            Languages.printLanguageXml(System.out, name);
        } else if (checkArg(args[0], "ll", "language_list")) {
            Languages.printSupportedLanguages(System.out);
        } else if (checkArg(args[0], "lx", "language_xml") || checkArg(args[0], "la", "language_all")) {
            String[] s = null;
            if (args.length == 2) {
                // Example: "en,sv" gives {"en", "sv"}; spaces around commas are kept.
                s = args[1].split(",");
            }
            Languages.printLanguageXml(System.out, s, checkArg(args[0], "la", "language_all"));
        } else if (checkArg(args[0], "lp", "language_props")) {
            Languages.printLanguageProperties(System.out, null);
        } else if (checkArg(args[0], "p", "properties")) {
            ArrayList<String> p = new ArrayList<String>();
            // Keys are cast to String and sorted in natural String order before printing, so the
            // output is stable from run to run.
            for (Iterator<Object> i = System.getProperties().keySet().iterator(); i.hasNext();) {
                String s = (String) i.next();
                p.add(s);
            }
            Collections.sort(p);
            for (String s : p) {
                System.out.println(s + "=" + System.getProperty(s));
            }
        } else {
            System.out.println("Invalid argument "+args[0]+". Use option -h for command line help.");
        }
    }

    public static void main(String[] args) throws IOException {
        // Start the client, or handle command line options
        if (args.length == 0) {
            main();
        } else {
            try {
                // A LanguageException from an option is printed as its message instead of ending
                // with a stack trace.
                handleArgs(args);
            } catch (LanguageException e){
                System.out.println(e.getMessage());
            }
        }
    }

}
