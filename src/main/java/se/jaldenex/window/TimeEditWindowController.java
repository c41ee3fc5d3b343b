/*
 * Tracks the application's open windows in front-to-back order and counts running processes per
 * menu item, and uses both to decide which menus are enabled. Windows register through addWindow
 * and removeWindow, and setFrontmostWindow moves one to the front. The first window that is
 * visible and not minimized supplies the menu bar handed to TimeEditWindowMain. processAdded and
 * processRemoved adjust the per-item and overall counts and then call updateAllMenus, which asks
 * isMenuEnabled about each limited item. setEnabledAllMenus nests disable requests with a counter,
 * so menus come back only after a matching number of enable calls.
 */
package se.jaldenex.window;

import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;

public class TimeEditWindowController
{
   /**
    * Keys into the process maps; the constructor gives about and preferences a per-item limit of
    * one.
    */
   public static final String ABOUT_MENU_ITEM = "about";
   public static final String PREFERENCES_MENU_ITEM = "preferences";
   public static final String REPORT_PROBLEM_MENU_ITEM = "report_a_problem";

   private final TimeEditWindowMain      main;
   /**
    * Index 0 is the window most recently added or brought to the front; menuWindows keeps only
    * windows whose kind shows in menus, in the order they were added.
    */
   private final ArrayList<TimeEditWindow>              windows;
   private final ArrayList<TimeEditWindow>              menuWindows;

   /**
    * Counts only processes of items listed in include.
    */
   private       int                     numberOfProcessesAll;
   /**
    * -1 means no overall limit has been set yet; 0 means the overall limit is off, since
    * isMenuEnabled skips the check then.
    */
   private       int                     maxProcessesAll;

   private       HashMap<String,Integer> maxProcesses;
   /**
    * An item with no entry has zero running; processRemoved drops an entry when it reaches zero.
    */
   private       HashMap<String,Integer> numberOfProcesses;

   /**
    * Items whose processes count toward maxProcessesAll.
    */
   private       ArrayList<String>       include;

   private       boolean                 aboutEnabled;
   private       boolean                 preferencesEnabled;

   /**
    * Depth of nested disable requests from setEnabledAllMenus; menus are re-enabled only when it
    * returns to zero.
    */
   private       int                     enabledCount;


   public TimeEditWindowController(TimeEditWindowMain main)
   {
      this.main = main;

      enabledCount = 0;

      windows                 = new ArrayList<TimeEditWindow>();
      menuWindows             = new ArrayList<TimeEditWindow>();

      numberOfProcessesAll    = 0;
      maxProcessesAll         = -1;

      maxProcesses            = new HashMap<String,Integer>();
      numberOfProcesses       = new HashMap<String,Integer>();

      include                 = new ArrayList<String>();

      aboutEnabled            = false;
      preferencesEnabled      = false;

      // Neither item is put in include, so neither counts toward the overall limit; later calls
      // for these items are ignored because the first registration wins.
      setMaxProcesses(ABOUT_MENU_ITEM,       1, false);
      setMaxProcesses(PREFERENCES_MENU_ITEM, 1, false);
   }

   public void setEnabledAboutMenu(boolean enabled)
   {
      // The flag is stored so updateAllMenus and setEnabledAllMenus can combine it with the
      // process limit; the call to main here passes it through without that limit.
      aboutEnabled = enabled;
      main.setEnabledAboutMenu(aboutEnabled);
   }

   public void setEnabledPreferencesMenu(boolean enabled)
   {
      preferencesEnabled = enabled;
      main.setEnabledPreferencesMenu(preferencesEnabled);
   }

   //------------------------------------------------
   // windows
   //------------------------------------------------

   void setFrontmostWindow(TimeEditWindow frame)
   {
      int n = windows.indexOf(frame);
      // Only a window that is already registered moves to index 0; an unknown window is ignored
      // rather than added.
      if (n != -1)
      {
         windows.remove(n);
         windows.add(0, frame);
      }
   }

   void addWindow(TimeEditWindow window)
   {
      // New windows go to the front of windows but to the end of menuWindows.
      windows.add(0, window);
      if (window.getWindowKind().showInMenu())
         menuWindows.add(window);
   }

   void removeWindow(TimeEditWindow window)
   {
      windows.remove(window);
      if (window.getWindowKind().showInMenu())
         menuWindows.remove(window);
   }

   /**
    * Climbs the parent chain to the nearest JInternalFrame or JFrame and matches it against
    * registered windows with isFrame. It returns null when no such ancestor exists, when no window
    * matches, or on any exception.
    */
   public TimeEditWindow getWindow(Container frame)
   {
      try
      {
         Container subframe = frame;
         while (subframe != null && !(subframe instanceof JInternalFrame) && !(subframe instanceof JFrame))
            subframe = subframe.getParent();
         if (!(subframe instanceof JInternalFrame) && !(subframe instanceof JFrame))
            return null;

         Iterator it = windows.iterator();
         while (it.hasNext())
         {
            TimeEditWindow window = (TimeEditWindow)it.next();
            if (window.isFrame(subframe))
               return window;
         }
         return null;
      }
      catch (Exception e)
      {
         return null;
      }
   }

   public TimeEditWindow getFrontmostWindow()
   {
      Iterator it = windows.iterator();
      while (it.hasNext())
      {
         TimeEditWindow window = (TimeEditWindow)it.next();
         // Scans front to back, so the most recently fronted window that is shown wins.
         if (window.isVisible() && !window.isMinimized())
            return window;
      }

      return null;
   }

   /**
    * Skips the first shown window. For example, with A minimized, then B and C visible, B is
    * skipped and C is returned.
    */
   public TimeEditWindow getSecondFrontmostWindow()
   {
      boolean first = true;
      TimeEditWindow window;

      Iterator it = windows.iterator();
      while (it.hasNext())
      {
         window = (TimeEditWindow)it.next();
         if (window.isVisible() && !window.isMinimized())
            if (first)
               first = false;
            else
               return window;
      }

      return null;
   }

   /**
    * The frontmost window's menu bar. Falls back to the main menu bar when no window is visible
    * and not minimized, and when the frontmost window has no menu (the console).
    */
   private TimeEditMenuBar getCurrentMenu()
   {
      TimeEditWindow window = getFrontmostWindow();
      TimeEditMenuBar menuBar = null;
      if (window != null)
         menuBar = window.getMenu();
      if (menuBar == null)
         menuBar = main.getMainMenu();
      return menuBar;
   }

   public void setCurrentMenu()
   {
      TimeEditMenuBar menuBar = getCurrentMenu();
      // getCurrentMenu is null only when main.getMainMenu returns null.
      if (menuBar != null)
      {
         main.setCurrentMenu(menuBar);
         menuBar.updateWindowMenu();
      }
   }

   public void updateAllMenus()
   {
      // Each item is enabled only when both the caller's flag and its process limit allow it.
      main.setEnabledAboutMenu(aboutEnabled && isMenuEnabled(ABOUT_MENU_ITEM));
      main.setEnabledPreferencesMenu(preferencesEnabled && isMenuEnabled(PREFERENCES_MENU_ITEM));

      Iterator it = windows.iterator();
      while (it.hasNext())
      {
         TimeEditWindow window = (TimeEditWindow)it.next();
         // The console window has no menu.
         if (window.getMenu() != null)
            window.getMenu().updateEnabled();
      }

      main.getMainMenu().updateEnabled();
   }

   private int getNumberOfWindows()
   {
      return windows.size();
   }

   private ArrayList<TimeEditWindow> getWindows()
   {
      return new ArrayList<TimeEditWindow>(windows);
   }

   ArrayList<TimeEditWindow> getMenuWindows()
   {
      return new ArrayList<TimeEditWindow>(menuWindows);
   }

   public void closeAllWindows()
   {
      // Iterates over a copy, so the loop is unaffected if close changes windows.
      Iterator it = getWindows().iterator();
      while (it.hasNext())
      {
         TimeEditWindow window = (TimeEditWindow)it.next();
         window.doDefaultCloseAction();
         window.close();
      }
   }

   public void updateLAF()
   {
      Iterator it = windows.iterator();
      while (it.hasNext())
      {
         ((TimeEditWindow)it.next()).updateUI();
      }
   }

   //------------------------------------------------
   // processes
   //------------------------------------------------

   public void setMaxProcesses(int maxProcesses)
   {
      // Only the first call takes effect; negative values clamp to 0, which turns the overall
      // limit off.
      if (maxProcessesAll == -1)
         maxProcessesAll = Math.max(0, maxProcesses);
   }

   public void setMaxProcesses(String menuItem, int maxProcesses, boolean in)
   {
      // The first registration for an item wins, and a null item is ignored; in adds the item to
      // include so it counts toward the overall limit.
      if (menuItem != null && this.maxProcesses.get(menuItem) == null)
      {
         this.maxProcesses.put(menuItem, new Integer(maxProcesses));
         if (in)
            include.add(menuItem);
      }
   }

   public void processAdded(String menuItem)
   {
      if (menuItem != null)
      {
         // For example, starting a third "x" stores 3 for "x" and adds one to the overall count if
         // "x" is included.
         if (include.indexOf(menuItem) != -1)
            numberOfProcessesAll++;
         Integer n = numberOfProcesses.get(menuItem);
         int nn = n != null ? (int)n : 0;
         nn++;
         numberOfProcesses.put(menuItem, new Integer(nn));

         updateAllMenus();
      }
   }

   public void processRemoved(String menuItem)
   {
      if (menuItem != null)
      {
         if (include.indexOf(menuItem) != -1)
            numberOfProcessesAll--;
         Integer n = numberOfProcesses.get(menuItem);
         int nn = n != null ? (int)n : 0;
         nn--;
         // A removal with no recorded count gives -1, which is not zero, so -1 is stored.
         if (nn != 0)
            numberOfProcesses.put(menuItem, new Integer(nn));
         else
            numberOfProcesses.remove(menuItem);

         updateAllMenus();
      }
   }

   /**
    * A null item is always enabled. Per-item limits of 0 and 1 impose no per-item cap; a limit of
    * 3 with 3 running disables the item. The overall check applies only to included items while
    * maxProcessesAll is not 0. It is skipped for a single-instance item with one running: with an
    * overall limit of 2 and 2 running, such an item stays enabled.
    */
   public boolean isMenuEnabled(String menuItem)
   {
      boolean res = true;
      if (menuItem != null)
      {
         Integer p = maxProcesses.get(menuItem);
         int maxPerItem = p != null ? (int)p : 0;
         Integer q = numberOfProcesses.get(menuItem);
         int nowPerItem = q != null ? (int)q : 0;

         if (maxPerItem != 0 && maxPerItem != 1)
            if (nowPerItem >= maxPerItem)
               res = false;

         // a single running instance of a single-instance item does not count against the overall limit
         if (nowPerItem == 1 && maxPerItem == 1)
            ;
         else
            if (include.indexOf(menuItem) != -1 && maxProcessesAll != 0)
               if (numberOfProcessesAll >= maxProcessesAll)
                  res = false;
      }
      return res;
   }

   /**
    * Only a single-instance item with exactly one process yields a window: the frontmost one whose
    * action id equals the item. Otherwise this returns null.
    */
   public TimeEditWindow getSingleProcessMenuWindow(String menuItem)
   {
      if (menuItem != null)
      {
         Integer p = maxProcesses.get(menuItem);
         int maxPerItem = p != null ? (int)p : 0;

         if (maxPerItem == 1)
         {
            Integer q = numberOfProcesses.get(menuItem);
            if ((q != null ? (int)q : 0) == 1)
            {
               for (TimeEditWindow window : windows)
               {
                  if (menuItem.equals(window.getActionId()))
                     return window;
               }
            }
         }
      }
      return null;
   }

   public void setEnabledRestoreMenu(boolean b)
   {
      TimeEditWindow window;

      // A failure on one menu, such as a window without a menu, is swallowed and the loop goes on.
      Iterator it = getMenuWindows().iterator();
      while (it.hasNext())
      {
         window = (TimeEditWindow)it.next();
         try
         {
            window.getMenu().setEnabledRestoreMenu(b);
         }
         catch (Exception e)
         {
         }
      }

      try
      {
         main.getMainMenu().setEnabledRestoreMenu(b);
      }
      catch (Exception e)
      {
      }
   }

   /**
    * For example, two calls with false raise the counter to 2. One call with true brings it to 1,
    * and menus stay off; a second true brings it to 0 and re-enables them. Extra true calls stay
    * clamped at 0.
    */
   public void setEnabledAllMenus(boolean b)
   {
      if (b)
         enabledCount = Math.max(0, enabledCount - 1);
      else
         enabledCount = Math.max(0, enabledCount + 1);

      if (enabledCount == 0)
      {
         TimeEditWindow window;

         // Re-enabling reaches every menu window's bar and the main bar, then recomputes about and
         // preferences from their flags and process limits.
         Iterator it = getMenuWindows().iterator();
         while (it.hasNext())
         {
            window = (TimeEditWindow)it.next();
            try
            {
               window.getMenu().setEnabledAllMenus(true);
            }
            catch (Exception e)
            {
            }
         }
         try
         {
            main.getMainMenu().setEnabledAllMenus(true);
         }
         catch (Exception e)
         {
         }
         try
         {
            main.setEnabledAboutMenu(aboutEnabled && isMenuEnabled(ABOUT_MENU_ITEM));
         }
         catch (Exception e)
         {
         }
         try
         {
            main.setEnabledPreferencesMenu(preferencesEnabled && isMenuEnabled(PREFERENCES_MENU_ITEM));
         }
         catch (Exception e)
         {
         }
      }
      else
      {
         try
         {
            // Disabling touches only the bar currently in use, plus the about and preferences
            // items.
            TimeEditMenuBar mainMenu = getCurrentMenu();
            if (mainMenu != null)
               mainMenu.setEnabledAllMenus(false);
         }
         catch (Exception e)
         {
         }
         try
         {
            main.setEnabledAboutMenu(false);
         }
         catch (Exception e)
         {
         }
         try
         {
            main.setEnabledPreferencesMenu(false);
         }
         catch (Exception e)
         {
         }
      }
   }

   @Override
   public String toString()
   {
      // Dumps the overall and per-item limits and counts, one per line.
      String s = "MaxAll: " + maxProcessesAll + "\n" +
                 "CurrentAll: " + numberOfProcessesAll + "\n";
      s += "Max: " + maxProcesses + "\n" +
                 "Current: " + numberOfProcesses + "\n";
      return s;
   }
}
