package se.jaldenex.general;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is an implementation of a Timer. The timer will call the given
 * ActionListener's actionPerformed() method after the given delay and will
 * continue to do so in given delay intervals if repeat is set to true.
 * <p>
 * An implementation example:
 * <pre>
 * class A implements ActionListener
 * {
 *    TimeEditTimer timer;
 *    A() {
 *       timer = new TimeEditTimer(this, 60000, true);
 *    }
 *    
 *    public void start() { timer.start(); }
 *    public void stop() { timer.stop(); }
 *    
 *    // This method is called every minute
 *    public void actionPerformed(ActionEvent event)
 *    {
 *       ...
 *    }
 * }
 * </pre>
 */
public class TimeEditTimer implements Runnable
{
	/**
	 * Replaced on each start(). The old thread is only interrupted, not waited for.
	 */
	private Thread mThread;
	private final ActionListener mActionListener;
	private final ActionEvent mActionEvent;
	private final long mDelayMillis;
	private final long mInitialDelay;
	private final boolean mRepeat;
	private final AtomicBoolean mIsRunning;

	/**
	 * Creates a new repeating timer. If the timer is started, it will call the given
    * ActionListener's actionPerformed() method after the given delay and will
    * continue to do so in given delay intervals. The delay
    * given must be in milliseconds.
	 * 
	 * @param actionListener the ActionListener that will be called after delay.
	 * @param delayMillis an interval in millieseconds defined as an acceptable
	 * delay.
	 */
	public TimeEditTimer(ActionListener actionListener, long delayMillis)
	{
		this (actionListener, delayMillis, 0, true);
	}
	
   /**
    * Creates a new repeating timer. If the timer is started, it will call the given
    * ActionListener's actionPerformed() method after the given delay and will
    * continue to do so in given delay intervals.
    * 
    * @param actionListener the ActionListener that will be called after delay.
    * @param delayMillis an interval in millieseconds defined as an acceptable
    * delay.
    * @param initialDelay the delay before the first call; if not positive,
    * delayMillis is used instead.
    */
   public TimeEditTimer(ActionListener actionListener, long delayMillis, long initialDelay)
   {
      this (actionListener, delayMillis, initialDelay, true);
   }
   
	/**
	 * Creates a new timer. If the timer is started, it will call the given
    * ActionListener's actionPerformed() method after the given delay and will
    * continue to do so in given delay intervals if repeat is set to true. The delay
    * given must be in milliseconds.
	 * 
	 * @param actionListener the ActionListener that will be called after delay.
	 * @param delayMillis an interval in millieseconds defined as an acceptable
	 * delay.
	 * @param repeat if true the timer will call the ActionListener repeatedly
	 * with given intervals.
	 */
	public TimeEditTimer(ActionListener actionListener, long delayMillis, boolean repeat)
	{
		this (actionListener, delayMillis, 0, repeat);
	}
   
   /**
    * Creates a new timer. If the timer is started, it will call the given
    * ActionListener's actionPerformed() method after the given delay and will
    * continue to do so in given delay intervals if repeat is set to true.
    * 
    * @param actionListener the ActionListener that will be called after delay.
    * @param delayMillis an interval in millieseconds defined as an acceptable
    * delay.
    * @param initialDelay the delay before the first call; if not positive,
    * delayMillis is used instead.
    * @param repeat if true the timer will call the ActionListener repeatedly
    * with given intervals.
    */
   public TimeEditTimer(ActionListener actionListener, long delayMillis, long initialDelay, boolean repeat)
   {
      mActionListener = actionListener;
      mDelayMillis = delayMillis;
      mInitialDelay = initialDelay;
      mRepeat = repeat;
      
      // One event object, with this timer as source, is reused for every call.
      mActionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
      mThread = null;
      mIsRunning = new AtomicBoolean(false);
   }
   
   /**
    * If the timer is started, it will call the given ActionListener's
    * actionPerformed() method after the given delay and will continue to do so
    * in given delay intervals if repeat is set to true.
    */
   public synchronized void start()
   {
      // Interrupting ends the old thread's wait and its loop. A callback already in progress still
      // finishes.
      if (mThread != null)
      {
         try
         {
            mThread.interrupt();
         }
         catch (Exception e)
         {}
      }
		
      mThread = new Thread(this);
      mThread.start();
   }
	
   /**
    * If the timer is started, it will stop timing and/or ticking.
    */
   public synchronized void stop()
   {
      if (mThread != null)
      {
         try
         {
            mThread.interrupt();
         }
         catch (Exception e)
         {}
			
         mThread = null;
      }
   }
   
   /**
    * True from thread entry until it exits, waits included.
    */
   public synchronized boolean isRunning()
   {
      return this.mIsRunning.get();
   }
	
	/**
	 * Synchronized because wait() needs this monitor. wait() releases it, so start() and stop()
	 * can run while the timer waits. The listener runs on this thread while the monitor is held,
	 * so start(), stop() and isRunning() block until the callback returns.
	 */
	public synchronized void run()
	{
      this.mIsRunning.set(true);
      
      try
      {
         // An initial delay of 0 or less falls back to the regular delay. wait(0) has no timeout,
         // so a delay of 0 waits until a notify or an interrupt.
         if (mInitialDelay > 0)
            wait(mInitialDelay);
         else
            wait(mDelayMillis);
			
         mActionListener.actionPerformed(mActionEvent);
			
         // In repeat mode only an interrupt ends the loop. An interrupt during a callback makes
         // the next wait throw at once.
         while (mRepeat)
         {
            wait(mDelayMillis);
            mActionListener.actionPerformed(mActionEvent);
         }
      }
      catch (InterruptedException e) {}
      finally
      {
         // A thread replaced by a newer start() leaves the flag to the newer thread.
         if (mThread == null || mThread == Thread.currentThread())
            this.mIsRunning.set(false);
      }
	}
   
}
