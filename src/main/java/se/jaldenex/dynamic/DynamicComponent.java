package se.jaldenex.dynamic;

import java.util.List;

import javax.swing.JComponent;

import se.jaldenex.xml.XMLNode;

/**
 * Contract shared by all dynamic components. getDynamicParentComponent links each one to its
 * parent, and following that chain leads to getDynamicRootComponent.
 */
public interface DynamicComponent{

	/**
	 * Should always return the component
	 * 
	 * @return the main component
	 */
	public JComponent getComponent();

	/**
	 * Should only be called from Event Thread
	 * 
	 * @return true if focus component could be gained
	 */
	public boolean focusComponent();

	/**
	 * Should only be called from Event Thread
	 */
	public void clearFocus();

	public boolean drawTopSeparator(Object owner,
			final DynamicComponent firstComponent);

	public DynamicRootComponent getDynamicRootComponent();

	public DynamicComponent getDynamicParentComponent();

	public Object getDynamicParentSubComponent();

	/**
	 * Return true if this object should submit a DynamicSubmit with
	 * getComponentXML if reference has been clicked or it DynamicComponent has
	 * focus and enter is pressed
	 * 
	 * @param reference
	 *            The object that we want to get information about
	 * @return true if reference wants DynamicSubmit
	 */
	public boolean isSubmitParent(final Object reference);

	/**
	 * Returns XML with all the properties the reference should have during the
	 * event.
	 * 
	 * @param reference
	 *            The object that fired the event
	 * @param event
	 *            The event
	 * @return XML, For example used in CONNECTION events
	 */
	public XMLNode getEventXML(final Object reference, final DynamicEvent event);

	public boolean isSlowEvent();

	/**
	 * In DynamicAbstractComponent the slow title is appended to the given list, and the slow
	 * message is returned.
	 */
	public String getSlowMessage(final List<String> messageTypes);

	public XMLNode getParentXML(final Object reference, final XMLNode xml);

	public XMLNode getComponentXML(final DynamicSubmit submit, boolean top);

	public boolean isEqualToNode(final XMLNode xml);

	public boolean update(final XMLNode xml);

	/**
	 * In DynamicAbstractComponent this clears the parent and component references, so the getters
	 * return null afterwards.
	 */
	public void free();
}
