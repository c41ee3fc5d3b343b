/*
 * Carries the window that a TimeEditWindowListener callback refers to; only this package can
 * create one.
 */
package se.jaldenex.window;

public class TimeEditWindowEvent
{
   private final TimeEditWindow window;


   TimeEditWindowEvent(TimeEditWindow window)
   {
      this.window = window;
   }

   public TimeEditWindow getWindow()
   {
      return window;
   }
}
