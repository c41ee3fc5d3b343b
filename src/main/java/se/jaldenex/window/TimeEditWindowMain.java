/*
 * Defines what the hosting application supplies to the window package: the controller, desktop and
 * screen properties, application state, look-and-feel choice, handlers for quit, preferences and
 * about, and the main menu bar. TimeEditWindowController drives menu state through
 * setEnabledAboutMenu, setEnabledPreferencesMenu, getMainMenu and setCurrentMenu.
 */
package se.jaldenex.window;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;

public interface TimeEditWindowMain
{
   /**
    * Integer codes for calendar variants, numbered from 0 to 4.
    */
   public static final int CALENDAR_NORMAL = 0;
   public static final int CALENDAR_META_RELATION = 1;
   public static final int CALENDAR_PERIOD = 2;
   public static final int CALENDAR_STARTUP_ITEMS = 3;
   public static final int CALENDAR_ADMIN = 4;

   //------------------------------------------------
   // TimeEditWindowController
   //------------------------------------------------

   public TimeEditWindowController getWindowController();

   //------------------------------------------------
   // properties
   //------------------------------------------------

   public boolean isDesktop();

   public JDesktopPane getDesktopPane();

   public Point getTopLeft();

   public Dimension getScreenSize();

   public boolean isMacintosh();

   public boolean isSystemLookAndFeel();

   public boolean isApplicationOpen();

   public boolean isApplicationClosed();

   public boolean isApplicationTerminated();
   
   public void  updateLAF();

   public TimeEditLAF[] getLookAndFeels();

   public TimeEditLAF getCurrentLookAndFeel();

   public void setLookAndFeel(TimeEditLAF look);

   public void setEnabledAboutMenu(boolean enabled);

   public void setEnabledPreferencesMenu(boolean enabled);

   //------------------------------------------------
   // menu add-ons
   //------------------------------------------------

   public void menuQuit();
   public void menuPreferences();
   public void menuAbout();

   //------------------------------------------------
   // main menu
   //------------------------------------------------

   public ImageIcon getTitleBarIcon();

   /**
    * The controller falls back to this bar when the frontmost window has no menu or no window is
    * visible and not minimized.
    */
   public TimeEditMenuBar getMainMenu();

   /**
    * Receives the bar chosen by the controller, which then asks that bar to update its window
    * menu.
    */
   void setCurrentMenu(TimeEditMenuBar window);
}
