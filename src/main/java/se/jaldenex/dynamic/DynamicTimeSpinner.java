package se.jaldenex.dynamic;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is a compound JComponent, showing a time
 * hour : minute. Where hour and minute is implemented as
 * JSpinner.
 * 
 * Hour and minute are padded with leading 0:s to the
 * lengths HOUR_LENGTH and MINUTE_LENGTH.
 * 
 * Features:
 * - Possible to define if hour and minute is continous (SpinnerNumberModel) or only certain values (SpinnerListModel)
 * - An entered time is moved to the nearest supported time. If the hour stays the same
 *   the previous time is restored instead.
 */
public class DynamicTimeSpinner extends JPanel implements ChangeListener, ActionListener
{
	private static final long serialVersionUID = 1581717174212492744L;

	// Staticlengths
	private static final int MINUTE_COLS = 2;
	
	// Constants for hour and minute length (to add 0:s)
	private static final int HOUR_LENGTH = 1;
	/**
	 * Hours are not padded beyond one digit. Minutes are padded to two, so 9:05 shows "9" and
	 * "05".
	 */
	private static final int MINUTE_LENGTH = 2;
	
	/**
	 *  List of ActionListener (attach an ActionListener here).
	 */
	private final LinkedList<ActionListener> listeners;
	
	// Properties valid for the class
	private final boolean continousHours;
	private final boolean continousMinutes;
	
	// Visual components.
	private final JSpinner hourSpinner;
	private final JSpinner minuteSpinner;
	
	/**
	 * True while this object listens to both spinners and their text fields. It starts false so
	 * that the constructor's single toggle attaches them.
	 */
	private boolean hasListeners;
	
	// NULL means not used
	private Integer outerMin;
	/**
	 * In minutes from 0:00 (hours*60+minutes), like every combined value here. Each is set only
	 * when narrower than the model bound.
	 */
	private Integer outerMax;
	
	// Correct and validated value (by setValue) - used for compare
	// when we restore
	private int oldValue;

	/**
	 * A popup value is used in combination with a
	 * SpinnerListModel, to add leading 0:s automatically.
	 */
	private class PopupValue
	{
		private final int value;
		private final int length;
		
		public PopupValue(int length, int value)
		{
			this.length  = length;
			this.value   = value;
		}
		
		public int getValue()
		{
			return value;
		}
		
		/**
		 * Pads on the left to length and never truncates: 5 with length 2 gives "05", and 123
		 * stays "123".
		 */
		public String toString()
		{
			String valueString = Integer.toString(value);
			
			if(valueString.length() < length)
			{
				StringBuilder tempStringBuilder = new StringBuilder();
				
				for (int loop = 0; loop < (length - valueString.length()) ; loop++)
				{
					tempStringBuilder.append("0");
				}
				tempStringBuilder.append(valueString);
				valueString = tempStringBuilder.toString();
			}
			return valueString;
		}
		
		/**
		 * Compares only the number. A numeric String matches too, so "05" equals the value 5, and
		 * unparseable text matches nothing.
		 */
		public boolean equals(Object rhs)
		{
			if (rhs instanceof PopupValue)
			{
				return (value == ((PopupValue)rhs).value);
			}
			else if (rhs instanceof String)
			{
				try
				{
					return (value == Integer.parseInt((String)rhs));
				}
				catch (Exception e)
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Just a overrided SpinnerListModel. Used to convert edited
	 * text into a PopupValue.
	 */
	private class DynamicSpinnerListModel extends SpinnerListModel
	{
		private static final long serialVersionUID = 1762672041413906514L;
		
		private final int length;
		
		public DynamicSpinnerListModel(int length)
		{
			this.length = length;
		}
		
		/**
		 * Typed text becomes a PopupValue so the list lookup can match it. Unparseable text stays
		 * a String, matches no entry, and the superclass rejects it with IllegalArgumentException.
		 */
		public void setValue(Object o) throws IllegalArgumentException
		{
			// Edited value - convert input posted to a correct PopupValue
			if (o instanceof String)
			{
				try
				{
					o = new PopupValue(length, Integer.parseInt((String)o));
				}
				catch (Exception e)
				{
					// Ignore - error handled by SpinnerListModel
				}
			}
			super.setValue(o);
		}
	}
	
	public DynamicTimeSpinner(boolean continousHours, boolean continousMinutes, boolean smallSize, String separator)
	{
		// Save flags
		this.continousHours = continousHours;
		this.continousMinutes = continousMinutes;
		outerMin = null;
		outerMax = null;
		
		// Create hour spinner
		if (this.continousHours)
		{
			// SpinnerNumberModel() starts with no minimum or maximum. setHourLimit(min, max,
			// stepSize) must run before getMinValue, getMaxValue, setValue or any edit, because
			// those read the bounds.
			hourSpinner = new JSpinner(new SpinnerNumberModel());
			StringBuilder tempStringBuilder = new StringBuilder();
			for (int loop = 0 ; loop < HOUR_LENGTH ; loop++)
			{
				tempStringBuilder.append("0");
			}
			String formatString = tempStringBuilder.toString();
			// The pattern "0" shows hours unpadded. The editor must be replaced before
			// toggleListeners, which attaches to the current editor's text field.
			hourSpinner.setEditor(new JSpinner.NumberEditor(hourSpinner, formatString));
		}
		else
		{
			// The list model starts without PopupValue entries. setHourLimit(Collection) must run
			// before any value is read or corrected.
			hourSpinner = new JSpinner(new DynamicSpinnerListModel(HOUR_LENGTH));
			
			// Change alignment of the text field to the right
			((JSpinner.DefaultEditor)hourSpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.RIGHT);
		}
		
		// Change to smallsize of the hour spinner if we should
		if (smallSize)
		{
			hourSpinner.putClientProperty("JComponent.sizeVariant", "small");
			((JSpinner.DefaultEditor)hourSpinner.getEditor()).getTextField().putClientProperty("JComponent.sizeVariant", "small");
		}
		
		// Create minute spinner
		if (this.continousMinutes)
		{
			minuteSpinner = new JSpinner(new SpinnerNumberModel());
			StringBuilder tempStringBuilder = new StringBuilder();
			for (int loop = 0 ; loop < MINUTE_LENGTH ; loop++)
			{
				tempStringBuilder.append("0");
			}
			String formatString = tempStringBuilder.toString();
			// The pattern "00" pads continuous minutes, so 7 shows "07".
			minuteSpinner.setEditor(new JSpinner.NumberEditor(minuteSpinner, formatString));
		}
		else
		{
			minuteSpinner = new JSpinner(new DynamicSpinnerListModel(MINUTE_LENGTH));
			
			// Change alignment of the text field to the right
			((JSpinner.DefaultEditor)minuteSpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.RIGHT);
		}
		
		// Change to smallsize of the minute spinner if we should
		if (smallSize)
		{
			minuteSpinner.putClientProperty("JComponent.sizeVariant", "small");
			((JSpinner.DefaultEditor)minuteSpinner.getEditor()).getTextField().putClientProperty("JComponent.sizeVariant", "small");
		}
		((JSpinner.DefaultEditor)minuteSpinner.getEditor()).getTextField().setColumns(MINUTE_COLS);
		
		// Setup layout
		GridBagLayout gridBagLayout = new GridBagLayout();
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		
		setLayout(gridBagLayout);
		setOpaque(false);
		
		// Add hour time to layout
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		
		// No extra space next to the spinner
		gridBagConstraints.insets.left = 0;
		gridBagConstraints.insets.right = 0;
		gridBagLayout.setConstraints(hourSpinner, gridBagConstraints);
		add(hourSpinner);
		
		// Add separator to layout
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		
		// Add some default space next to the label
		gridBagConstraints.insets.left = 2;
		gridBagConstraints.insets.right = 2;
		JLabel separatorLabel = new JLabel(separator);
		separatorLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		if (smallSize)
		{
			separatorLabel.putClientProperty("JComponent.sizeVariant", "small");
		}
		gridBagLayout.setConstraints(separatorLabel, gridBagConstraints);
		add(separatorLabel);

		
		// Add minute time to layout
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		
		// No extra space next to the spinner
		gridBagConstraints.insets.left = 0;
		gridBagConstraints.insets.right = 0;
		gridBagLayout.setConstraints(minuteSpinner, gridBagConstraints);
		add(minuteSpinner);
		
		// Initilize listeneres
		listeners = new LinkedList<ActionListener>();
		hasListeners = false;
		
		oldValue = 0;
		
		// Add listener to this component. The ActionEvent is fired by stateChanged and actionPerformed.
		toggleListeners();
	}
	
	/**
	 * Attach a listener to this class.
	 * @param listener
	 */
	public void addActionListener(ActionListener listener)
	{
		// Duplicates are kept, so a listener added twice gets every event twice, and each remove
		// drops one occurrence.
		listeners.add(listener);
	}
	
	/**
	 * Remove a listener from this class.
	 * @param listener
	 */
	public void removeActionListener(ActionListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Is hours continous.
	 * @return
	 */
	public boolean hasContinousHours()
	{
		return continousHours;
	}
	
	/**
	 * Are minutes continous.
	 * @return
	 */
	public boolean hasContinousMinutes()
	{
		return continousMinutes;
	}
	
	/**
	 * Switch listeners on / off for this class.
	 */
	private void toggleListeners()
	{
		// Get new listener state.
		hasListeners = !hasListeners;
		
		// Every call flips the state, so callers must pair an off call with an on call. An
		// unpaired call leaves the spinners unheard.
		if (hasListeners)
		{
			// Attach listeners.
			hourSpinner.addChangeListener(this);
			JComponent hEditor = hourSpinner.getEditor();
		    if (hEditor instanceof JSpinner.DefaultEditor)
		    {
		      ((JSpinner.DefaultEditor)hEditor).getTextField().addActionListener(this);
		    }
			minuteSpinner.addChangeListener(this);
			JComponent mEditor = minuteSpinner.getEditor();
		    if (mEditor instanceof JSpinner.DefaultEditor)
		    {
		      ((JSpinner.DefaultEditor)mEditor).getTextField().addActionListener(this);
		    }
		}
		else
		{
			// Remove listeners.
			hourSpinner.removeChangeListener(this);
			JComponent hEditor = hourSpinner.getEditor();
		    if (hEditor instanceof JSpinner.DefaultEditor)
		    {
		      ((JSpinner.DefaultEditor)hEditor).getTextField().removeActionListener(this);
		    }
			minuteSpinner.removeChangeListener(this);
			JComponent mEditor = minuteSpinner.getEditor();
		    if (mEditor instanceof JSpinner.DefaultEditor)
		    {
		      ((JSpinner.DefaultEditor)mEditor).getTextField().removeActionListener(this);
		    }
		}
	}
	
	/**
	 * Set the limit for the houres. Only used if we have continous hours.
	 * @param min
	 * @param max
	 * @param stepSize
	 */
	public void setHourLimit(int min, int max, int stepSize)
	{
		// If we have continous hours - update the SpinnerNumberModel
		if (continousHours)
		{
			// Reset potential outer limit
			outerMin = null;
			outerMax = null;
			
			// Instead of holding events during this update, switch listener off and on.
			toggleListeners();
			
			// Update model with new settings
			SpinnerNumberModel snm = (SpinnerNumberModel)hourSpinner.getModel();
			// Each setter can fire a change event. With listeners detached, no correction or
			// action event runs on a half-updated model.
			snm.setMinimum(min);
			snm.setMaximum(max);
			snm.setStepSize(stepSize);
			
			// Toggle listeneres.
			toggleListeners();
			
			// Change column length of the hour to the length of max
			((JSpinner.DefaultEditor)hourSpinner.getEditor()).getTextField().setColumns(Integer.toString(max).length());
		}
	}
	
	/**
	 * Set the limit for the minutes. Only used if we have continous minutes.
	 * @param min
	 * @param max
	 * @param stepSize
	 */
	public void setMinuteLimit(int min, int max, int stepSize)
	{
		// If we have continous minutes - update the SpinnerNumberModel
		if (continousMinutes)
		{
			// Reset potential outer limit
			outerMin = null;
			outerMax = null;
			
			// Instead of holding events during this update, switch listener off and on.
			toggleListeners();
			
			// Update model with new settings
			SpinnerNumberModel snm = (SpinnerNumberModel)minuteSpinner.getModel();
			snm.setMinimum(min);
			snm.setMaximum(max);
			snm.setStepSize(stepSize);
			
			// Toggle listeneres.
			toggleListeners();
		}
	}
	
	/**
	 * Set the allowed hours. Only used if we do not have continous hours.
	 * @param hourValues
	 */
	public void setHourLimit(Collection<Integer> hourValues)
	{
		// If we do not have continous hours - update the SpinnerListModel
		if (!continousHours)
		{
			// Reset potential outer limit
			outerMin = null;
			outerMax = null;
			
			// Instead of holding events during this update, switch listener off and on.
			toggleListeners();

			// Update model with new settings
			LinkedList<PopupValue> popupList = new LinkedList<PopupValue>();
			int maxIntLength = 0;
			// The given order is kept. getMinValue takes the first entry, getMaxValue the last,
			// and getCorrectValue scans in order, so the values must be ascending.
			for (Iterator<Integer> it = hourValues.iterator() ; it.hasNext() ;)
			{
				int hourValue = it.next();
				popupList.add(new PopupValue(HOUR_LENGTH,hourValue));
				// The column width fits the longest value: {8, 9, 10} gives 2 columns.
				maxIntLength = Math.max(maxIntLength, Integer.toString(hourValue).length());
			}
			SpinnerListModel slm = (SpinnerListModel)hourSpinner.getModel();
			slm.setList(popupList);
			
			// Toggle listeneres.
			toggleListeners();
			
			// Change column length of the hour to the longest value
			((JSpinner.DefaultEditor)hourSpinner.getEditor()).getTextField().setColumns(maxIntLength);
		}
	}
	
	/**
	 * Set the allowed minutes. Only used if we do not have continous minutes.
	 * @param minuteValues
	 */
	public void setMinuteLimit(Collection<Integer> minuteValues)
	{
		// If we do not have continous minutes - update the SpinnerListModel
		if (!continousMinutes)
		{
			// Reset potential outer limit
			outerMin = null;
			outerMax = null;
			
			// Instead of holding events during this update, switch listener off and on.
			toggleListeners();

			// Update model with new settings
			LinkedList<PopupValue> popupList = new LinkedList<PopupValue>();
			// These must be ascending as well, and at most 59, so that combined times rise through
			// the scan.
			for (Iterator<Integer> it = minuteValues.iterator() ; it.hasNext() ;)
			{
				int minuteValue = it.next();
				popupList.add(new PopupValue(MINUTE_LENGTH, minuteValue));
			}
			SpinnerListModel slm = (SpinnerListModel)minuteSpinner.getModel();
			slm.setList(popupList);
			
			// Toggle listeneres.
			toggleListeners();
		}
	}
	
	/**
	 * Set an outer limit at the standard limit already set.
	 * @param min
	 * @param max
	 */
	public void setOuterLimit(int min, int max)
	{
		outerMin = null;
		// outerMin is cleared first so the comparison uses the model bound. Since the limit
		// setters reset the outer limits, set these afterwards. Example: with bounds 480..1020,
		// setOuterLimit(600, 1200) keeps only outerMin = 600.
		if (min > getMinValue())
		{
			outerMin = min;
		}
		outerMax = null;
		if (max < getMaxValue())
		{
			outerMax = max;
		}
	}
	
	/**
	 * Get current minimum value (this might include outer limit)
	 * @return
	 */
	public int getMinValue()
	{
		// If we have a outer limit - use that as minimum
		if (outerMin != null)
		{
			return outerMin;
		}
		
		// Otherwise just use current limit
		int hours = 0;
		if (continousHours)
		{
			SpinnerNumberModel snm = (SpinnerNumberModel)hourSpinner.getModel();
			hours = (Integer)snm.getMinimum();
		}
		else
		{
			SpinnerListModel slm = (SpinnerListModel)hourSpinner.getModel();
			List list = (List)slm.getList();
			hours = ((PopupValue)list.get(0)).getValue();
		}
		int minutes = 0;
		if (continousMinutes)
		{
			SpinnerNumberModel snm = (SpinnerNumberModel)minuteSpinner.getModel();
			minutes = (Integer)snm.getMinimum();
		}
		else
		{
			SpinnerListModel slm = (SpinnerListModel)minuteSpinner.getModel();
			List list = (List)slm.getList();
			minutes = ((PopupValue)list.get(0)).getValue();
		}
		
		// 8:30 gives 8*60+30 = 510.
		return (hours*60+minutes);
	}
	
	/**
	 * Get current maximum value (this might include outer limit)
	 * @return
	 */
	public int getMaxValue()
	{
		// If we have a outer limit - use that as maximum
		if (outerMax != null)
		{
			return outerMax;
		}
		
		// Otherwise just use current limit
		int hours = 0;
		if (continousHours)
		{
			SpinnerNumberModel snm = (SpinnerNumberModel)hourSpinner.getModel();
			hours = (Integer)snm.getMaximum();
		}
		else
		{
			SpinnerListModel slm = (SpinnerListModel)hourSpinner.getModel();
			List list = (List)slm.getList();
			hours = ((PopupValue)list.get(list.size()-1)).getValue();
		}
		int minutes = 0;
		if (continousMinutes)
		{
			SpinnerNumberModel snm = (SpinnerNumberModel)minuteSpinner.getModel();
			minutes = (Integer)snm.getMaximum();
		}
		else
		{
			SpinnerListModel slm = (SpinnerListModel)minuteSpinner.getModel();
			List list = (List)slm.getList();
			minutes = ((PopupValue)list.get(list.size()-1)).getValue();
		}
		
		return (hours*60+minutes);
	}
	
	
	/**
	 * Calculate a combined value - this value will try to coordinate with
	 * a supported hour:minute setting. This is used for the value parameter
	 * in setValue() and for the value read from the gui in
	 * actionPerformed().
	 * (Including the out limit)
	 */
	private int getCorrectValue(final int value)
	{
		// Limit minimum value.
		int correctValue = value;
		// The value is clamped into the outer range before it is matched to a supported time.
		if (outerMin != null && correctValue < outerMin)
		{
			correctValue = outerMin;
		}
		
		// Limit maximum value.
		if (outerMax != null && correctValue > outerMax)
		{
			correctValue = outerMax;
		}

		// Get all values supported for hours
		int[] supportedHours = null;
		if (continousHours)
		{
			SpinnerNumberModel snm = (SpinnerNumberModel)hourSpinner.getModel();
			int min = ((Integer)snm.getMinimum()).intValue();
			int max = ((Integer)snm.getMaximum()).intValue();
			// Every integer from min to max counts, and the step size is ignored. Hours 0..23 give
			// 24 entries.
			supportedHours = new int[1 + max - min];
			for (int loop = 0 ; loop < supportedHours.length ; loop++)
			{
				supportedHours[loop] = min+loop;
			}
		}
		else
		{
			SpinnerListModel slm = (SpinnerListModel)hourSpinner.getModel();
			List list = (List)slm.getList();
			supportedHours = new int[list.size()];
			int pos = 0;
			for (Iterator it = list.iterator() ; it.hasNext() ;)
			{
				supportedHours[pos++] = ((PopupValue)it.next()).getValue();
			}
		}
		
		// Get all values supported for minutes
		int[] supportedMinutes = null;
		if (continousMinutes)
		{
			SpinnerNumberModel snm = (SpinnerNumberModel)minuteSpinner.getModel();
			int min = ((Integer)snm.getMinimum()).intValue();
			int max = ((Integer)snm.getMaximum()).intValue();
			supportedMinutes = new int[1 + max - min];
			for (int loop = 0 ; loop < supportedMinutes.length ; loop++)
			{
				supportedMinutes[loop] = min+loop;
			}
		}
		else
		{
			SpinnerListModel slm = (SpinnerListModel)minuteSpinner.getModel();
			List list = (List)slm.getList();
			supportedMinutes = new int[list.size()];
			int pos = 0;
			for (Iterator it = list.iterator() ; it.hasNext() ;)
			{
				supportedMinutes[pos++] = ((PopupValue)it.next()).getValue();
			}
		}
		
		// Find a correct value
		int previousValue = -1;
		// Times are scanned in rising order. -1 marks that no in-range time below the value has
		// been seen, so the first time above it is taken directly.
		boolean foundValue = false;
		for (int hourIndex = 0 ; hourIndex < supportedHours.length ; hourIndex++)
		{
			for (int minuteIndex = 0 ; minuteIndex < supportedMinutes.length ; minuteIndex++)
			{
				// Calculate actually time to test
				int currentTime = 60*supportedHours[hourIndex]+supportedMinutes[minuteIndex];
				
				// Check if time in allowed interval
				if ((outerMin != null && outerMin > currentTime) ||
					(outerMax != null && outerMax < currentTime))
				{
					// Times outside the outer range are skipped and never become previousValue.
					continue;
				}
				
				// If we have found a exact value - set this
				if (correctValue == currentTime)
				{
					foundValue = true;
				}
				
				// If we have found a correct, but first we have to check
				// which is closest - the currentTime or previousValue.
				else if (correctValue < currentTime && previousValue == -1)
				{
					correctValue = currentTime;
					foundValue = true;
				}
				else if (correctValue < currentTime)
				{
					// Compare difference
					if (Math.abs(correctValue-previousValue) < Math.abs(correctValue-currentTime))
					{
						// The nearer neighbour wins, and a tie goes to the later time. With hours
						// {8,9} and minutes {0,30}, 555 lies 15 from both 540 and 570, giving 570.
						// 500 gives 510.
						correctValue = previousValue;
					}
					else
					{
						correctValue = currentTime;
					}
					
					// Set the correct flag
					foundValue = true;
				}
				
				// If we reached the last supported time without a match...then set it
				else if (hourIndex == supportedHours.length-1 && minuteIndex == supportedMinutes.length-1)
				{
					// A value above every supported time takes the last one, but only if that time
					// lies within the outer range.
					correctValue = currentTime;
					foundValue = true;
				}
				
				// Save current time as previous
				if (!foundValue)
				{
					previousValue = currentTime;
				}
				else
				{
					break;
				}
			}
			if (foundValue)
			{
				break;
			}
		}
		
		// If we did not find any correct value - find first posible correct value
		// we can select
		if (!foundValue)
		{
			// The last in-range time below the value is taken. If none was seen, this fallback
			// is not checked against the outer limits.
			correctValue = (previousValue != -1) ? previousValue : supportedHours[0]*60+supportedMinutes[0];
		}
		
		return correctValue;
	}
	
	/**
	 * Set a new value in the gui without launching events.
	 * @param value  (hours*60+minutes)
	 */
	private void setValue2Gui(final int value)
	{
		// Calculate hour and minute part.
		int hours = value/60;
		// 545 splits into 9 hours and 5 minutes.
		int minutes = value%60;
		
		// toggle listeners to avoid manipulated values
		toggleListeners();
		
		// First update hours
		if (continousHours)
		{
			// Listeners are detached, so these sets cause neither correction nor an action event.
			hourSpinner.setValue(hours);
		}
		else
		{
			hourSpinner.setValue(new PopupValue(HOUR_LENGTH, hours));
		}
		
		// Second update minutes
		if (continousMinutes)
		{
			minuteSpinner.setValue(minutes);
		}
		else
		{
			minuteSpinner.setValue(new PopupValue(MINUTE_LENGTH, minutes));
		}

		// toggle listeners to reget normal listener state
		toggleListeners();
	}
	
	/**
	 * Update value without launching an ActionEvent.
	 * The value is first moved to a supported hour:minute.
	 * @param value
	 */
	public void setValue(int value)
	{
		// The corrected value becomes the restore target for later edits.
		oldValue = getCorrectValue(value);
		setValue2Gui(oldValue);
	}
	
	/**
	 * Commit the edited text of both the hour and minute spinner.
	 * @throws ParseException
	 */
	public void commitEdit() throws ParseException
	{
		hourSpinner.commitEdit();
		minuteSpinner.commitEdit();
	}
	
	/**
	 * Calculate a combined time
	 * (hour*60+minute) from the used
	 * values.
	 * @return
	 */
	public int getValue()
	{
		// Setup time (hour)
		int hours = 0;
		if (continousHours)
		{
			// This reads the model, so typed text counts only after it is committed (commitEdit or
			// Enter).
			hours = ((Integer)hourSpinner.getValue()).intValue();
		}
		else
		{
			hours = ((PopupValue)hourSpinner.getValue()).getValue();
		}
		
		// Get minutes
		int minutes = 0;
		if (continousMinutes)
		{
			minutes = ((Integer)minuteSpinner.getValue()).intValue();
		}
		else
		{
			minutes = ((PopupValue)minuteSpinner.getValue()).getValue();
		}
		
		// Calculate correct time
		return (minutes + 60 * hours);
	}
	
	/**
	 * Update Enable flag of both hour and minute
	 * spinner.
	 */
	public void setEnabled(boolean enabled)
	{
		hourSpinner.setEnabled(enabled);
		minuteSpinner.setEnabled(enabled);
	}
	
	/**
	 * Return true only if both hour and minute is enabled.
	 */
	public boolean isEnabled()
	{
		return (hourSpinner.isEnabled() && minuteSpinner.isEnabled());
	}
	
	private void actionPerformed()
	{
		// posted time, correct time and restore time.
		int postedValue = getValue();
		int correctValue = getCorrectValue(postedValue);
		// A corrected value inside the hour of the last accepted value restores that value and
		// sends no event. Example: with outerMax 570 and old value 540, spinning minutes to 45
		// posts 585 and corrects to 570. Both are hour 9, so 9:00 returns.
		int restoreValue = oldValue;
		
		// See if we will  "restore" or "move"
		if (postedValue!= correctValue && (correctValue/60 == restoreValue/60))
		{
			// Restore
			setValue2Gui(restoreValue);
		}
		else
		{
			// Update the correct value - if this correct value is not the same as
			// posted value
			if (postedValue != correctValue)
			{
				setValue2Gui(correctValue);
			}
			
			// Post event to listeners.
			oldValue = correctValue;
			// Listeners are notified in the order added, with an empty command. This also happens
			// when the value equals the previous one.
			ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
			for (Iterator it = listeners.iterator() ; it.hasNext() ;)
			{
				((ActionListener)it.next()).actionPerformed(event);
			}
		}
	}
	
	/**
	 * Called whenever a change is done in the hourSpinner or minuteSpinner component.
	 */
	public void stateChanged(ChangeEvent e)
	{
		// Any model change, including arrow clicks, runs the correction. While listeners are
		// detached, this is not called.
		actionPerformed();
	}
	
	/**
	 * Called whenever return is pushed in the hourSpinner or minuteSpinner component.
	 */
	public void actionPerformed(ActionEvent e)
	{
		actionPerformed();
	}
}
