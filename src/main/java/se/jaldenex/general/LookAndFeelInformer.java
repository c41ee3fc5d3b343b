/*
 * Reports whether the look and feel in use is macOS or Windows.
 */
package se.jaldenex.general;

public interface LookAndFeelInformer {
    
    public boolean isMacOSXLAF();
    
    public boolean isWindowsLAF();
}
