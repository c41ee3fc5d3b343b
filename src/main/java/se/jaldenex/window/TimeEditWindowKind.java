/*
 * Describes how a window is presented: a kind code, whether it appears in window menus, whether it
 * can be resized, and an optional location, size, maximized flag and minimum size. The string
 * constructor parses text settings. The other constructors give defaults: centered, sized
 * automatically, resizable and not maximized.
 */
package se.jaldenex.window;

import java.awt.Dimension;
import java.awt.Point;

public class TimeEditWindowKind
{
   /**
    * Kind codes returned by getKind.
    */
   public static final int PLAIN       = 0;
   public static final int CALENDAR    = 1;
   public static final int ABOUT       = 2;
   public static final int PREFERENCES = 3;
   public static final int CONSOLE     = 4;

   private final int     kind;
   private final boolean showInMenu;
   private final boolean resizable;

   private final Point location;
   private final Dimension size;
   private final boolean maximized;
   private final Dimension minimumSize;


   public TimeEditWindowKind()
   {
      kind        = PLAIN;
      showInMenu  = true;
      location    = null;
      size        = null;
      maximized   = false;
      minimumSize = null;
      resizable   = true;
   }

   public TimeEditWindowKind(int kind, boolean showInMenu)
   {
      this.kind = kind;
      this.showInMenu = showInMenu;

      location    = null;
      size        = null;
      maximized   = false;
      minimumSize = null;
      resizable   = true;
   }

   /**
    * The kind comes from the first matching substring, checked in the order calendar, about,
    * preferences; so "about_no_menu" gives ABOUT with showInMenu false. This constructor never
    * yields CONSOLE.
    */
   public TimeEditWindowKind(String kindString,
                             String location, String size, String maximizedString, String minimumSize, String resizableString)
   {
      if (kindString != null)
      {
         if (kindString.contains("calendar"))
            kind = CALENDAR;
         else
         if (kindString.contains("about"))
            kind = ABOUT;
         else
         if (kindString.contains("preferences"))
            kind = PREFERENCES;
         else
            kind = PLAIN;
         showInMenu = !kindString.contains("no_menu");
      }
      else
      {
         kind = PLAIN;
         showInMenu = true;
      }

      // Only exactly "1" maximizes, and only exactly "0" turns off resizing, so null stays
      // resizable.
      maximized = "1".equals(maximizedString);
      resizable = !"0".equals(resizableString);

      Point location2 = null;
      if (location != null)
      {
         try
         {
            // Expects two integers separated by one space, so "100 50" becomes (100, 50). Extra
            // parts are ignored, and any parse failure or missing part leaves null, which reads as
            // centered or automatic.
            String[] s = location.split(" ");
            location2 = new Point(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
         }
         catch (Exception e)
         {
         }
      }
      this.location = location2;

      Dimension size2 = null;
      if (size != null)
      {
         try
         {
            String[] s = size.split(" ");
            size2 = new Dimension(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
         }
         catch (Exception e)
         {
         }
      }
      this.size = size2;

      Dimension minimumSize2 = null;
      if (minimumSize != null)
      {
         try
         {
            String[] s = minimumSize.split(" ");
            minimumSize2 = new Dimension(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
         }
         catch (Exception e)
         {
         }
      }
      this.minimumSize = minimumSize2;
   }

   public int getKind()
   {
      return kind;
   }

   public boolean showInMenu()
   {
      return showInMenu;
   }

   public Point getLocation()
   {
      return location;
   }

   /**
    * A null location means the window is centered.
    */
   public boolean isLocationCenter()
   {
      return location == null;
   }

   public Dimension getSize()
   {
      return size;
   }

   public boolean isSizeAuto()
   {
      return size == null;
   }

   public Boolean getMaximized()
   {
      return maximized;
   }

   public Dimension getMinimumSize()
   {
      return minimumSize;
   }

   public boolean getResizable()
   {
      return resizable;
   }
}
