/*
 * Lists and loads resources inside a Java package, whether this class was loaded from a directory
 * or from a jar. getResourcesInPackage finds where this class came from: a directory is walked
 * down the package path, and any other location is read entry by entry as a jar. The loading
 * methods build an absolute classpath path such as "/se/x/file.png" and resolve it through this
 * class, and getResourceImage tries image extensions in turn when the name has none.
 */
package se.jaldenex.general;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.swing.ImageIcon;

public class ResourceHelper {
    
    /**
     * Tried in this order for a name without an extension; lower and upper case are both listed
     * because a resource lookup may match names case sensitively.
     */
    private static final String[] VALID_IMAGE_EXTENSIONS = new String[]{"png", "jpg", "gif", "PNG", "JPG", "GIF"};
    
    public static List<String> getResourcesInPackage(String packageName){
        return getResourcesInPackage(packageName, null);
    }
    
    /**
     * Returns bare file names lying directly in the package, not in subpackages, filtered by
     * extension without regard to case when one is given. Null means the package name was null or
     * empty or the package was not found; an empty list means it was found with nothing matching.
     */
    public static List<String> getResourcesInPackage(String packageName, String extension){
        
        List<String> filenames = new LinkedList<String>();
        boolean finished = false;
        
        if(packageName == null || packageName.equals("")){
            return null;
        }
        
        String lowercaseExt = null;
        // "png" becomes ".png", so "a.PNG" matches and "apng" does not.
        if(extension!=null && !extension.equals("")) {
            lowercaseExt = "." + extension.toLowerCase();
        }
        
        File file = null;
        try{
            URL location = ResourceHelper.class.getProtectionDomain().getCodeSource().getLocation();
            File startFile = new File(location.toURI());
            // Only a directory code source is walked here; a jar, or a location that throws one of
            // the caught exceptions, goes to the jar branch.
            if(startFile.isDirectory()) {
                file = startFile;
            }
        }catch(IllegalArgumentException iae) {
        }catch(SecurityException se) {
        }catch(URISyntaxException use) {
        }
        if(file != null) {
            File f = file;
            // "a.b" descends into a and then b; the loop stops at the first missing level, so the
            // check after it fails and finished stays false.
            for(String dir : packageName.split("\\.")){
                f = new File(f, dir);
                if(!f.isDirectory()) {
                    break;
                }
            }
            // finished is set even when no file matches, which makes an existing package give an
            // empty list instead of null.
            if(f.isDirectory()){
                finished = true;
                for(String name : f.list()) {
                    File root = new File(f, name);
                    if((root).isFile()) {
                        if(lowercaseExt==null || name.toLowerCase().endsWith(lowercaseExt)) {
                            filenames.add(name);
                        }
                    }
                }
            }
        }else{
            try{
                JarInputStream jar = null;
                
                URL url = null;
                try{
                    if(url == null){
                        url = ResourceHelper.class.getProtectionDomain().getCodeSource().getLocation();
                    }
                }catch(SecurityException se){
                }
                
                try{
                    if(url == null){
                        // This builds the path of this class file; for a class in a jar the file
                        // part looks like "file:/app/lib.jar!/se/x/C.class", and the text before
                        // "!" is the jar URL "file:/app/lib.jar".
                        String resource = "/" + ResourceHelper.class.getName().replaceAll("\\.", "/") + ".class";
                        String path = ResourceHelper.class.getResource(resource).getFile();
                        int location = path.indexOf('!');
                        if(location != -1){
                            url = new URL(path.substring(0, location));
                        }
                    }
                }catch(MalformedURLException mue){
                }
                
                if(url != null) {
                    jar = new JarInputStream(url.openStream());
                    
                    // The trailing slash keeps "se/time" from matching entries under
                    // "se/jaldenex".
                    String packageNameSlashed = packageName.replaceAll("\\.", "/") + "/";
                    JarEntry entry = null;
                    while((entry = jar.getNextJarEntry()) != null) {
                        String entryName = entry.getName();
                        // Any entry under the prefix, the package's own directory entry included,
                        // marks the package as found, so a package with no matching files gives an
                        // empty list.
                        if(entryName.startsWith(packageNameSlashed)){
                            finished = true;
                            if(!entry.isDirectory()){
                                String filename = entryName.substring(packageNameSlashed.length());
                                // A slash left after the prefix means the entry lies in a
                                // subpackage, so it is skipped: "se/x/sub/a.png" under "se/x/"
                                // leaves "sub/a.png".
                                if(filename.indexOf('/') == -1) {
                                    if(lowercaseExt==null || filename.toLowerCase().endsWith(lowercaseExt)) {
                                        filenames.add(filename);
                                    }
                                }
                            }
                        }
                    }
                    jar.close();
                }
            }catch(IOException ioe){
            }
        }
        // Null tells the caller the package was not found, which differs from an empty list of
        // matches.
        if(finished){
            return filenames;
        }else{
            return null;
        }
    }

    public static InputStream getResourceAsStream(String packageName, String filename, String ext){
        StringBuilder builder = new StringBuilder();
        builder.append(filename);
        builder.append(".");
        builder.append(ext);
        return getResourceAsStream(packageName, builder.toString());
    }

    /**
     * Any exception while building or resolving the path, such as from a null package name, is
     * swallowed and gives null, the same result as a missing resource.
     */
    public static InputStream getResourceAsStream(String packageName, String filename){
        InputStream is = null;
        try{
            StringBuilder path = new StringBuilder();
            path.append("/");
            path.append(packageName.replaceAll("\\.", "/"));
            path.append("/");
            path.append(filename);
            is = ResourceHelper.class.getResourceAsStream(path.toString());
        }catch(Exception ex){}
        return is;
    }
    
    public static URL getResource(String packageName, String filename, String ext){
        return getResource(packageName, filename + "." + ext);
    }
    
    public static URL getResource(String packageName, String filename){
        URL url = null;
        try{
            StringBuilder path = new StringBuilder();
            path.append("/");
            path.append(packageName.replaceAll("\\.", "/"));
            path.append("/");
            path.append(filename);
            url = ResourceHelper.class.getResource(path.toString());
        }catch(Exception ex){}
        return url;
    }
    
    public static ImageIcon getResourceImage(String packageName, String imageFilename){
        URL url = null;
        // A name without a dot gets each extension tried in order and the first hit wins: "logo"
        // tries logo.png, logo.jpg, logo.gif, then the upper-case forms. A name with any dot, such
        // as "my.logo", is looked up unchanged.
        if(imageFilename.lastIndexOf('.')==-1) {
            for(String ext : VALID_IMAGE_EXTENSIONS) {
                url = getResource(packageName, imageFilename, ext);
                if(url!=null) {
                    break;
                }
            }
        } else {
            url = getResource(packageName, imageFilename);
        }
        if(url != null){
            return new ImageIcon(url);
        }
        return null;
    }
}
