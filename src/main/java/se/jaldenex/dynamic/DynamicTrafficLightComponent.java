package se.jaldenex.dynamic;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;

import se.jaldenex.xml.XMLNode;

/**
 * Dynamic component showing a traffic light.
 */
public class DynamicTrafficLightComponent extends DynamicAbstractComponent
{
	private static final String TAG_NAME = "trafficlight";
	
	private final DynamicTrafficLight trafficLight;
	
	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param rootComponent
	 * @param xml
	 */
	private DynamicTrafficLightComponent(DynamicComponent parent, Object rootComponent, XMLNode xml)
	{
		super(parent, rootComponent, xml);
		
		// Bulb value 0 shows root image 3, and values 1 to 3 show root images 0 to 2. Bulbs
		// without a value therefore show root image 3.
		ImageIcon[] images = new ImageIcon[4];
		images[0] = getDynamicRootComponent().getTrafficLightImage(3);
		images[1] = getDynamicRootComponent().getTrafficLightImage(0);
		images[2] = getDynamicRootComponent().getTrafficLightImage(1);
		images[3] = getDynamicRootComponent().getTrafficLightImage(2);
		
		// Defaults are 3 bulbs, vertical, spacing 5.
		int size = DynamicUtilities.getSize(xml, 3);
		boolean vertical = DynamicUtilities.getIsVertical(xml, true);
		int space = DynamicUtilities.getSpacing(xml, 5);
		
		trafficLight = new DynamicTrafficLight(images, size, vertical, getDynamicRootComponent().getBackgroundColor(), space);
		
		// Without a value every bulb stays at image 0.
		int[] cfg = DynamicUtilities.getValueArray(xml, 0, null);
		
		if (cfg != null)
		{
			trafficLight.set(cfg);
		}
		
		int[] insets = DynamicUtilities.getInsets(xml);
		
		if (insets != null)
		{
			// createEmptyBorder takes top, left, bottom, right. The array needs at least four
			// entries.
			trafficLight.setBorder(BorderFactory.createEmptyBorder(insets[0], insets[1], insets[2], insets[3]));
		}
		
		setComponent(trafficLight);
	}
	/**
	 * Free resources
	 */
	public void free()
	{
		super.free();
		trafficLight.free();
	}
	/**
	 * This component cannot handle focus
	 */
	public boolean focusComponent()
	{
		return false;
	}
	/**
	 * Clears the focus variable
	 */
	public void clearFocus()
	{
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
	 * @return FALSE
	 */
	public boolean isSubmitParent(Object rootComponent)
	{
		return false;
	}
	/**
	 * This component cannot receive events
	 * @return NULL
	 */
	public XMLNode getEventXML(Object rootComponent, DynamicEvent e)
	{
		return null;
	}
	/**
	 * This component sends no value
	 * @return NULL
	 */
	public XMLNode getComponentXML(DynamicSubmit submit, boolean createComponentWrapper)
	{
		return null;
	}
	/**
	 * This component cannot be an parent
	 * @return NULL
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
		// Only the bulbs change on update. Size, orientation, spacing and insets are fixed at
		// construction.
		int[] cfg = DynamicUtilities.getValueArray(xml, 0, null);
		
		if (cfg != null)
			trafficLight.set(cfg);
		
		// Always reports success, even when no value was given.
		return true;
	}
	/**
	 * Returns a new DynamicTrafficLightComponent, if possible
	 * @param rootComponent Client root component
	 * @param xml XML to parse
	 * @return A new DynamicTrafficLightComponent if applicable
	 */
	public static DynamicComponent getDynamicComponent(DynamicComponent parent, Object rootComponent, DynamicComponent componentRoot, XMLNode xml)
	{
		if (!isEqualToTag(TAG_NAME, xml))
			return null;

		return new DynamicTrafficLightComponent(parent, rootComponent, xml);
	}
}
