/*
 * Abstract base for dynamic components that keeps the state they all share: the parent component
 * and parent sub-component, the XML tag name and id, the Swing component, and the slow-event flag,
 * message and title, all read from an XMLNode when the object is built. Subclasses build their
 * Swing component and hand it over through setComponent. Root lookup is passed up through the
 * parent chain. Focus, separator drawing, submit handling, XML building, node comparison and
 * update are left abstract. free drops the parent and component links but keeps the final
 * XML-derived values.
 */
package se.jaldenex.dynamic;

import java.util.List;

import javax.swing.JComponent;

import se.jaldenex.xml.XMLNode;

/**
 * Implements the shared DynamicComponent methods; the abstract ones are re-declared so each
 * concrete subclass must supply them.
 */
public abstract class DynamicAbstractComponent implements DynamicComponent{
	private DynamicComponent parentComponent;
	private Object           parentSubComponent;
	private final String     id;
	private final String     tagName;
	private JComponent       component;
	private final boolean    isSlowEvent;
	private final String     slowMessage;
	private final String     slowTitle;

	/**
	 * Normal Constructor.
	 * 
	 * @param parentComponent
	 * @param parentSubComponent
	 * @param node
	 */
	public DynamicAbstractComponent(final DynamicComponent parentComponent, final Object parentSubComponent, final XMLNode node){
		this.parentComponent = parentComponent;
		this.parentSubComponent = parentSubComponent;
		// A null node still yields a usable object: the tag name becomes empty instead of
		// throwing.
		if (node != null){
			this.tagName = node.getName();
		}else{
			this.tagName = "";
		}
		// The same node, possibly null, is handed to DynamicUtilities for the id and the
		// slow-event settings, so null handling for those lies there.
		this.id = DynamicUtilities.getId(node);
		this.isSlowEvent = DynamicUtilities.getIsSlow(node);
		this.slowMessage = DynamicUtilities.getSlowMessage(node);
		this.slowTitle = DynamicUtilities.getSlowTitle(node);
		// getComponent returns null until a subclass calls setComponent.
		this.component = null;
	}

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#free()
	 */
	public void free(){
		// After free, getDynamicRootComponent and getComponent return null, while the tag, id and
		// slow settings stay readable.
		this.parentComponent = null;
		this.parentSubComponent = null;
		this.component = null;
	}

	protected final String getTagName(){
		return this.tagName;
	}

	protected final String getId(){
		return this.id;
	}

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#getComponent()
	 */
	public final JComponent getComponent(){
		return this.component;
	}

	protected final void setComponent(final JComponent component){
		this.component = component;
	}

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#getDynamicRootComponent()
	 */
	public final DynamicRootComponent getDynamicRootComponent(){
		// Recurses up through each parent; a component with no parent, or one already freed,
		// yields null.
		if (this.parentComponent != null){
			return this.parentComponent.getDynamicRootComponent();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#getDynamicParentComponent()
	 */
	public final DynamicComponent getDynamicParentComponent(){
		return this.parentComponent;
	}

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#getDynamicParentSubComponent()
	 */
	public final Object getDynamicParentSubComponent(){
		return this.parentSubComponent;
	}

	/**
	 * The new node carries only the tag name and id; subclass content is added by the caller.
	 */
	protected XMLNode createNewXML(){
		return DynamicUtilities.createNode(this.tagName, this.id);
	}

	/**
	 * Matches on tag name and id only, so two nodes with the same tag and id but different content
	 * count as equal here.
	 */
	protected boolean isEqualTo(final XMLNode node){
		return DynamicUtilities.compareTagAndId(this.tagName, this.id, node);
	}

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#isSlowEvent()
	 */
	public boolean isSlowEvent(){
		return this.isSlowEvent;
	}

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#getSlowMessage(java.util.List)
	 */
	public String getSlowMessage(final List<String> titles){
		// The title is appended to the caller's list, so one list can collect titles from several
		// components; a null list skips that and the message is still returned.
		if (titles != null){
			titles.add(this.slowTitle);
		}
		return this.slowMessage;
	}

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#focusComponent()
	 */
	public abstract boolean focusComponent();

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#clearFocus()
	 */
	public abstract void clearFocus();

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#drawTopSeparator(java.lang.Object, se.jaldenex.dynamic.DynamicComponent)
	 */
	public abstract boolean drawTopSeparator(Object owner, final DynamicComponent firstComponent);

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#isSubmitParent(java.lang.Object)
	 */
	public abstract boolean isSubmitParent(Object reference);

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#getEventXML(java.lang.Object, se.jaldenex.dynamic.DynamicEvent)
	 */
	public abstract XMLNode getEventXML(Object reference, DynamicEvent event);

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#getParentXML(java.lang.Object, se.jaldenex.xml.XMLNode)
	 */
	public abstract XMLNode getParentXML(Object reference, XMLNode xml);

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#getComponentXML(se.jaldenex.dynamic.DynamicSubmit, boolean)
	 */
	public abstract XMLNode getComponentXML(final DynamicSubmit submit, boolean top);

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#isEqualToNode(se.jaldenex.xml.XMLNode)
	 */
	@Override
	public abstract boolean isEqualToNode(XMLNode xml);

	/* (non-Javadoc)
	 * @see se.jaldenex.dynamic.DynamicComponent#update(se.jaldenex.xml.XMLNode)
	 */
	public abstract boolean update(XMLNode xml);
	
	/**
	 * Static form that compares only a tag name, for use without an instance.
	 */
	protected static boolean isEqualToTag(final String tagName, final XMLNode node){
		return DynamicUtilities.compareTag(tagName, node);
	}
}
