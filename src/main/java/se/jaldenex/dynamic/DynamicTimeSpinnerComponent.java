package se.jaldenex.dynamic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.LinkedList;

import javax.swing.Timer;

import se.jaldenex.general.OperatingSystem;
import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.xml.XMLNode;

/**
 * Dynamic component wrapping a time spinner.
 */
public class DynamicTimeSpinnerComponent extends DynamicAbstractComponent implements DynamicGroupModificationListener, ActionListener
{
	private static final String TAG_NAME = "timespinner";
	private static final int SUBMIT_DELAY = 200;
	
	private final DynamicTimeSpinner timeSpinner;
	private DynamicSubmit submit;
	private final boolean sendModificationEvent;
	private boolean focus;
	private int outerMin;
	private int outerMax;
	private final Timer eventTimer;
	
	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param rootComponent
	 * @param xml
	 */
	private DynamicTimeSpinnerComponent(DynamicComponent parent, Object rootComponent, XMLNode xml)
	{
		super(parent, rootComponent, xml);
		
		// The timer is one-shot and is restarted on every change, so a submit fires only after
		// SUBMIT_DELAY ms (200) with no further change.
		eventTimer = new Timer(SUBMIT_DELAY, this);
		eventTimer.setRepeats(false);
		sendModificationEvent = getDynamicRootComponent().addToGroups(xml, this);
		this.submit = getDynamicRootComponent().getSubmit(xml, this, null);
		boolean enable = getDynamicRootComponent().getEnabled(xml, this);
		this.focus 	= DynamicUtilities.getFocus(xml);
		
		// These defaults (0 to Integer.MAX_VALUE) apply until an outer limit is given. Later
		// updates without one reapply the last parsed pair.
		outerMin = 0;
		outerMax = Integer.MAX_VALUE;
		
		// Create time spinner 
		timeSpinner = new DynamicTimeSpinner(DynamicUtilities.getIsContinousHour(xml, true), DynamicUtilities.getIsContinousMinute(xml, true), true, ":");
		timeSpinner.setEnabled(enable);
		
		setHourLimit(DynamicUtilities.getHour(xml));
		setMinuteLimit(DynamicUtilities.getMinute(xml));
		setOuterLimit(DynamicUtilities.getOuterLimit(xml));
		
		// Set value
		timeSpinner.setValue(DynamicUtilities.getValueAsInt(xml, 0));
		
		// The listener is only attached when a modification event or a submit would use it.
		// Otherwise actionPerformed never runs.
		if (sendModificationEvent || this.submit != null)
		{
			timeSpinner.addActionListener(this);
		}
		
		// Set component
		setComponent(timeSpinner);
	}
	
	/**
	 * Format is "min-max", for example "480-1020" gives outerMin 480 and outerMax 1020. Text
	 * without '-' throws StringIndexOutOfBoundsException. Null keeps the current pair.
	 */
	private void setOuterLimit(String text)
	{
		if (text != null)
		{
			int i = text.indexOf('-');
			
			outerMin = Integer.parseInt(text.substring(0, i));
			outerMax = Integer.parseInt(text.substring(i + 1));
		}
		
		timeSpinner.setOuterLimit(outerMin, outerMax);
	}
	/**
	 * Sets the allowed hours
	 * @param text Hour string
	 */
	private void setHourLimit(String text)
	{
		if (text != null)
		{
			// Set hour restriction
			if (timeSpinner.hasContinousHours())
			{
				// Continuous format is "value-min+max", for example "8-6+22" gives hour 8, min 6
				// and max 22. A missing '-' or '+' throws.
				int m1 = text.indexOf('-');
				int m2 = text.indexOf('+');
				
				int hour = Integer.parseInt(text.substring(0, m1));
				int minHour = Integer.parseInt(text.substring(m1 + 1, m2));
				int maxHour = Integer.parseInt(text.substring(m2 + 1));
						
				timeSpinner.setHourLimit(hour, minHour, maxHour);
			}
			else
			{
				// Otherwise the text is a space-separated list of allowed hours, such as "8 10
				// 12". Doubled spaces give an empty token and a NumberFormatException.
				String[] hours = text.split(" ");
				LinkedList<Integer> hoursInt = new LinkedList<Integer>();
				
				for (int h = 0; h < hours.length; h++)
					hoursInt.add(Integer.parseInt(hours[h]));
				
				timeSpinner.setHourLimit(hoursInt);
			}
		}
	}
	/**
	 * Sets the allowed minutes
	 * @param text Minute string
	 */
	private void setMinuteLimit(String text)
	{
		if (text != null)
		{
			// Set minute restriction
			if (timeSpinner.hasContinousMinutes())
			{
				// Same "value-min+max" format as the hours, for example "15-0+45".
				int m1 = text.indexOf('-');
				int m2 = text.indexOf('+');
				
				int minute = Integer.parseInt(text.substring(0, m1));
				int minMinute = Integer.parseInt(text.substring(m1 + 1, m2));
				int maxMinute = Integer.parseInt(text.substring(m2 + 1));
				
				timeSpinner.setMinuteLimit(minute, minMinute, maxMinute);
			}
			else
			{
				String[] minutes = text.split(" ");
				LinkedList<Integer> minutesInt = new LinkedList<Integer>();
				
				for (int h = 0; h < minutes.length; h++)
					minutesInt.add(Integer.parseInt(minutes[h]));
				
				timeSpinner.setMinuteLimit(minutesInt);
			}
		}
	}
	/**
	 * Destroy the component
	 */
	public void free()
	{
		// Nulling submit makes a timer tick still pending after free do nothing, because
		// actionPerformed checks for null.
		super.free();
		
		if (submit != null)
		{
			submit.free();
			submit = null;
		}
	}
	/**
	 * Focus on the component
	 * @return TRUE if focus is possible
	 */
	public boolean focusComponent()
	{
		// The focus flag comes from the XML. After clearFocus this returns false until an update
		// reads the flag again.
		if (focus)
			return timeSpinner.requestFocusInWindow();
		else
			return false;
	}
	/**
	 * Clears the focus variable
	 */
	public void clearFocus()
	{
		focus = false;
	}
	/**
	 * Always draws a top separator
	 * @param rootComponent Client root component
	 * @param parent Parent component
	 * @return TRUE
	 */
	public boolean drawTopSeparator(Object rootComponent, DynamicComponent parent)
	{
		return true;
	}
	/**
	 * This component cannot be a parent to a submit
	 */
	public boolean isSubmitParent(Object rootComponent)
	{
		return false;
	}
	/**
	 * Returns a new XML node for this component
	 */
	public XMLNode getEventXML(Object rootComponent, DynamicEvent e)
	{
		return createNewXML();
	}
	/**
	 * Commits the edited time and returns it as XML, or null when this component is not in the submit
	 */
	public XMLNode getComponentXML(DynamicSubmit submit, boolean createComponentWrapper)
	{
		if (!submit.isMember(createComponentWrapper, this))
			return null;
		try
		{
			// Commits typed text so getValue reflects it. A ParseException is ignored and whatever
			// value the spinner holds is sent.
			timeSpinner.commitEdit();
		}
		catch (ParseException e)
		{
			
		}
		
		XMLNode xml = createNewXML();
		xml.addAttribute("value", timeSpinner.getValue());
		
		return xml;
	}
	/**
	 * This component cannot be an parent
	 */
	public XMLNode getParentXML(Object rootComponent, XMLNode xml)
	{
		return null;
	}
	/**
	 * Test if XML equals the name of the component
	 * @param xml XML to test
	 * @return TRUE if XML represents this component
	 */
	public boolean isEqualToNode(XMLNode xml)
	{
		return isEqualTo(xml);
	}
	/**
	 * Updates the component if the XML represents it
	 * @param xml XML to test
	 * @return TRUE if the component was updated
	 */
	public boolean update(XMLNode xml)
	{
		if (isEqualTo(xml))
			return updateComponent(xml);	
		else
			return false;
	}
	
	/**
	 * Updates the component using new information in the XML 
	 * @param xml Node to parse
	 * @return TRUE if we could parse the XML correctly
	 */
	private boolean updateComponent(XMLNode xml)
	{
		// The current enabled state is the fallback when the XML does not specify one.
		boolean enabled			= getDynamicRootComponent().getEnabled(xml, this, timeSpinner.isEnabled());
		this.focus 				= DynamicUtilities.getFocus(xml);
		
		timeSpinner.setEnabled(enabled);
		
		setHourLimit(DynamicUtilities.getHour(xml));
		setMinuteLimit(DynamicUtilities.getMinute(xml));
		setOuterLimit(DynamicUtilities.getOuterLimit(xml));
		
		// Without a value in the XML the spinner is set to 0, not left unchanged.
		timeSpinner.setValue(DynamicUtilities.getValueAsInt(xml, 0));
		
		return true;
	}
	/**
	 * Called when value is changed. May update internal elements in the component
	 * @param evt Event
	 */
	public void actionPerformed(ActionEvent evt)
	{
		// Modification events go out on every change, while the submit is deferred through
		// eventTimer.
		if (evt.getSource() == timeSpinner)
		{
			// Notify modification of time spinner
			if (sendModificationEvent && getDynamicRootComponent() != null)
				getDynamicRootComponent().modificationOccurred(this);
			
			// Notify submit if submit is needed
			eventTimer.restart();
		}
		else if (evt.getSource() == eventTimer)
		{
			// The submit may have been freed between the restart and this tick.
			if (submit != null)
				getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.SELECT, submit, new TimeEditModifier(OperatingSystem.getInstance().isMacintosh(), evt));
		}
	}
	/**
	 * Returns a new DynamicTimeSpinnerComponent, if possible
	 * @param rootComponent Client root component
	 * @param xml XML to parse
	 * @return A new DynamicTimeSpinnerComponent if applicable
	 */
	public static DynamicComponent getDynamicComponent(DynamicComponent parent, Object rootComponent, DynamicComponent componentRoot, XMLNode xml)
	{
		if (!isEqualToTag(TAG_NAME, xml))
			return null;

		return new DynamicTimeSpinnerComponent(parent, rootComponent, xml);
	}

	//-------------------------------------------------------
	// Implements DynamicGroupModificationListener
	//-------------------------------------------------------
	/**
	 * Reverses disable action
	 */
	public void modificationOccurred(DynamicComponent rootComponent, Object modifiedComponent)
	{
		// Enable when the group has been modified
		timeSpinner.setEnabled(true);
	}
}
