package se.jaldenex.window;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * A minmal implementation of a look and feel manager.
 * 
 */
public class TimeEditLAFManager {

    private final TimeEditLAF[] availableLAFs;
    private final boolean       isMacintosh;
    private final boolean       isDesktop;
    private final boolean       isApplet;
    private final boolean       allowMultipleLAFs;
    private final TimeEditLAF      defaultLAF;
    private TimeEditLAF            currentLAF;


    /**
     * Creates a new TimeEditLAFManager.
     * 
     * @param isMacintosh
     *            if true, the underlying OS platform is MacOS
     * @param isDesktop
     *            if true, this TimeEditLAFManager manages look and feel of desktop
     *            applications
     * @param isApplet
     *            true if the managed application is an applet
     * @param allowMultipleLAFs
     *            if true, the user is allowed to use different look and feel
     *            other than default
     * @param defaultLAF
     *            the default look and feel, or null for <code>TimeEditLAF.SYSTEM</code>
     */
    public TimeEditLAFManager(boolean isMacintosh,
            boolean isDesktop,
            boolean isApplet,
            boolean allowMultipleLAFs,
            TimeEditLAF defaultLAF) {
        this.isMacintosh = isMacintosh;
        this.isDesktop = isDesktop;
        this.isApplet = isApplet;
        this.allowMultipleLAFs = allowMultipleLAFs;
        
        // The default goes first, then each supported LAF not already equal to one in the list.
        // Duplicates are detected with equals, so differing names do not prevent a match.
        ArrayList list = new ArrayList();
        if (defaultLAF != null) {
            list.add(defaultLAF);
        }
        for (int i = 0; i < TimeEditLAF.supportedLAFs.length; i++) {
            if (list.indexOf(TimeEditLAF.supportedLAFs[i]) == -1) {
                list.add(TimeEditLAF.supportedLAFs[i]);
            }
        }
        
        this.availableLAFs = new TimeEditLAF[list.size()];
        Iterator iterator = list.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            this.availableLAFs[i] = (TimeEditLAF) iterator.next();
            i++;
        }
        
        // Try installing each look and feel; mark the ones that fail as unsupported.
        if (this.allowMultipleLAFs) {
            for (int j = 0; j < this.availableLAFs.length; j++) {
                if (! this.setLAF(this.availableLAFs[j])) {
                    this.availableLAFs[j].setSupportedLookAndFeel(false);
                }
            }
        }
        
        // A null current LAF makes the equals check in setLookAndFeel fail. That forces the
        // default to be reinstalled after the probing above.
        this.currentLAF = null;
        if (defaultLAF == null) {
            this.defaultLAF = TimeEditLAF.SYSTEM;
        }
        else {
            this.defaultLAF = defaultLAF;
        }
        this.setLookAndFeel(this.defaultLAF);
    }
    
    /**
     * Returns the look and feels available to this TimeEditLAFManager.
     * 
     * @return the available look and feels, or null if this TimeEditLAFManager
     *         does not allow multiple look and feels
     */
    public TimeEditLAF[] getLookAndFeels() {
        if (this.allowMultipleLAFs) {
            // This is the manager's own array, not a copy.
            return this.availableLAFs;
        }
        else {
            return null;
        }
    }
    
    public TimeEditLAF getCurrent() {
        return this.currentLAF;
    }
    
    /**
     * Any exception counts as failure, and UIManager may already be partly changed by then.
     */
    private boolean setLAF(TimeEditLAF laf) {
        try {
            if (laf.getTheme() != null) {
                MetalLookAndFeel.setCurrentTheme(laf.getTheme());
                UIManager.put("swing.boldMetal", Boolean.FALSE);
            }
            UIManager.setLookAndFeel(laf.getClassName());
            UIManager.put("InternalFrame.useTaskBar", Boolean.FALSE);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Sets the look and feel, falling back to the system look and feel if it
     * cannot be installed.
     * 
     * @param laf the look and feel
     */
    public void setLookAndFeel(TimeEditLAF laf) {
        // A null argument throws here. An LAF equal to the current one is not reapplied.
        if (! laf.equals(this.currentLAF)) {
            this.currentLAF = laf;
            // If the fallback to SYSTEM also fails, that failure is ignored and currentLAF still
            // becomes SYSTEM.
            if (! this.setLAF(this.currentLAF)) {
                this.currentLAF = TimeEditLAF.SYSTEM;
                this.setLAF(this.currentLAF);
            }
            // Desktop applications keep menus in the window, and other applications use the screen
            // menu bar. Applets are left alone.
            if (this.isMacintosh && (! this.isApplet)) {
                if (this.isDesktop) {
                    System.setProperty("apple.laf.useScreenMenuBar", "false");
                }
                else {
                    System.setProperty("apple.laf.useScreenMenuBar", "true");
                }
            }
        }
    }
    
    /**
     * Returns true if the current look and feel is the system look and feel.
     * 
     * @return true if the system look and feel is in use
     */
    public boolean isSystemLookAndFeel() {
        // Any current LAF with the same class name and no theme also counts as the system LAF.
        return TimeEditLAF.SYSTEM.equals(this.currentLAF);
    }
    
}
