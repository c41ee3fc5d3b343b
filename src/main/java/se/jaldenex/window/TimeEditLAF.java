/*
 * Describes one selectable Swing look and feel by display name, look-and-feel class name and an
 * optional Metal theme built by reflection. Five shared constants are collected in supportedLAFs.
 * Each entry starts out supported, and same-package code can clear that flag. Equality ignores the
 * display name and compares the class name and the theme's class.
 */
package se.jaldenex.window;

import javax.swing.UIManager;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalTheme;
import javax.swing.plaf.metal.OceanTheme;

/**
 * A TimeEditLAF is a look and feel which is used by TimeEditLAFManager.
 * 
 */
public class TimeEditLAF {
    
    /**
     * The default system look and feel of the underlying platform.
     */
    public static final TimeEditLAF SYSTEM = new TimeEditLAF(
        "Plattform",
        UIManager.getSystemLookAndFeelClassName()
        );
    
    /**
     * The JAVA Metal look and feel with the DefaultMetalTheme.
     */
    public static final TimeEditLAF JAVA_METAL = new TimeEditLAF(
        "Java Metal",
        "javax.swing.plaf.metal.MetalLookAndFeel",
        "javax.swing.plaf.metal.DefaultMetalTheme"
        );
    
    /**
     * The JAVA Metal look and feel with the OceanTheme.
     */
    public static final TimeEditLAF JAVA_OCEAN = new TimeEditLAF(
        "Java Ocean",
        "javax.swing.plaf.metal.MetalLookAndFeel",
        OceanTheme.class.getName()
        );
    
    /**
     * The GTK look and feel.
     */
    public static final TimeEditLAF GTK = new TimeEditLAF(
        "GTK",
        "com.sun.java.swing.plaf.gtk.GTKLookAndFeel"
        );
    
    /**
     * The Motif look and feel.
     */
    public static final TimeEditLAF MOTIF = new TimeEditLAF(
        "Motif",
        "com.sun.java.swing.plaf.motif.MotifLookAndFeel"
        );
    
    /**
     * List of supported look and feel.
     */
    public static final TimeEditLAF[] supportedLAFs = new TimeEditLAF[] {
        TimeEditLAF.SYSTEM,
        TimeEditLAF.JAVA_METAL,
        TimeEditLAF.JAVA_OCEAN,
        TimeEditLAF.GTK,
        TimeEditLAF.MOTIF
        };
    
    private final String name;
    private final String className;
    private final MetalTheme theme;
    private boolean isSupportedLookAndFeel;
    
    
    public TimeEditLAF(String name,
            String className) {
        this(name, className, null);
    }
    
    public TimeEditLAF(String name,
            String className,
            String themeClassName) {
        this.name = name;
        this.className = className;
        
        MetalTheme theme = null;
        try {
            if (themeClassName != null && ! themeClassName.equals("")) {
                // The theme class needs a public no-argument constructor and must be a MetalTheme;
                // otherwise the exception is swallowed and the theme stays null.
                theme = (MetalTheme) Class.forName(themeClassName).getConstructor().newInstance();
            }
            // Constant order matters here. While SYSTEM is built, JAVA_METAL is still null, so
            // this lookup throws, and the catch leaves SYSTEM without a theme. Any later Metal
            // entry given no theme gets a DefaultMetalTheme.
            if ((theme == null) && TimeEditLAF.JAVA_METAL.getClassName().equals(this.className)) {
                theme = new DefaultMetalTheme();
            }
        }
        catch (Exception e) {
        }
        this.theme = theme;
        // Every entry starts as supported and is only marked unsupported later through
        // setSupportedLookAndFeel.
        this.isSupportedLookAndFeel = true;
    }
    
    public String getName() {
        return this.name;
    }
    
    public boolean isSupportedLookAndFeel() {
        return this.isSupportedLookAndFeel;
    }
    
    protected void setSupportedLookAndFeel(boolean isSupportedLookAndFeel) {
        this.isSupportedLookAndFeel = isSupportedLookAndFeel;
    }

    protected String getClassName() {
        return this.className;
    }
    
    protected MetalTheme getTheme() {
        return this.theme;
    }
    
    public boolean equals(Object o) {
        if (o instanceof TimeEditLAF) {
            TimeEditLAF laf = (TimeEditLAF) o;
            // Entries are equal when both have no theme and the same class name, or both have
            // themes of the same class and the same class name. A themed entry never equals an
            // unthemed one, and a null className never matches. For example, new TimeEditLAF("x",
            // "javax.swing.plaf.metal.MetalLookAndFeel") gets a DefaultMetalTheme at construction,
            // so it equals JAVA_METAL.
            boolean equals = ((this.className != null) &&
                 ((this.theme == null) && (laf.theme == null))) ?
                this.className.equals(laf.className) : (
                        ((this.className != null) && (this.theme != null) && (laf.theme != null)) ?
                        (this.className.equals(laf.className) &&
                                (this.theme.getClass().equals(laf.theme.getClass())) ) :
                                false
                    );
            return equals;
        }
        else {
            return false;
        }
    }
    
    /**
     * The theme's class name is appended only when a theme is present, as in "Java Ocean:
     * javax.swing.plaf.metal.MetalLookAndFeel (javax.swing.plaf.metal.OceanTheme)".
     */
    public String toString() {
        return (this.theme == null) ? 
            (this.name + ": " + this.className) :
            (this.name + ": " + this.className + " (" + this.theme.getClass().getName() + ")");
    }

}
