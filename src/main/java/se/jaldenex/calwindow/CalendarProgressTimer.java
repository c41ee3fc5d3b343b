/*
 * One-shot timer with several selectable delays. restart stops the running timer and starts the
 * chosen one, and when it fires, every registered listener receives a new event whose source is
 * this object. Only the most recently started timer is tracked, and index is -1 only before the
 * first restart or after stop.
 */
package se.jaldenex.calwindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Timer;

public class CalendarProgressTimer implements ActionListener
{
    private final Timer[] timers;
    private final LinkedList<ActionListener> listeners;
    private int index;

    public CalendarProgressTimer(int ... delayMillis)
    {
        timers = new Timer[delayMillis.length];
        for (int i = 0; i < timers.length; i++)
        {
            timers[i] = new Timer(delayMillis[i], this);
            timers[i].setRepeats(false);
        }

        listeners = new LinkedList<ActionListener>();
        index = -1;
    }

    public CalendarProgressTimer(ActionListener initialActionListener, int ... delayMillis)
    {
        this(delayMillis);
        addActionListener(initialActionListener);
    }

    public void addActionListener(ActionListener actionListener)
    {
        listeners.add(actionListener);
    }

    public void removeActionListener(ActionListener actionListener)
    {
        listeners.remove(actionListener);
    }

    public void restart()
    {
        restart(0);
    }

    /**
     * An index outside the delays array throws ArrayIndexOutOfBoundsException after the previous
     * timer has been stopped. restart(true) therefore needs at least two delays.
     */
    public void restart(int index)
    {
        stop();

        this.index = index;
        timers[this.index].start();
    }

    public void restart(boolean useSecondaryTimer)
    {
        restart(useSecondaryTimer ? 1 : 0);
    }

    public void stop()
    {
        if (index != -1)
        {
            timers[index].stop();
            index = -1;
        }
    }

    public void actionPerformed(ActionEvent evt)
    {
        // The Swing timer's event is not passed on: listeners see this object as the source and an
        // empty command string.
        ActionEvent evt1 = new ActionEvent(this, ActionEvent.ACTION_FIRST, "");
        for (ActionListener actionListener : listeners)
            actionListener.actionPerformed(evt1);
    }
}
