/*
 * Builds a Swing panel that holds at most one dynamic child, created from the children of a
 * "singlepane" XML node and placed by DynamicSinglePaneLayout according to the node's alignment
 * attributes. The static factory checks the tag first. When the previous component matches the
 * node, the factory hands it to the constructor so that its child can be offered to the child
 * factory for reuse. Focus, freeing, updates and XML generation are passed on to the single child,
 * while separator decisions are passed up to the parent.
 */
package se.jaldenex.dynamic;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import se.jaldenex.xml.XMLNode;

//############################################################
//# Dynamisk komponent
//############################################################

public class DynamicSinglePaneComponent extends DynamicAbstractComponent {
    /** Komponentens tag-namn. */
    private static final String TAG_NAME = "singlepane";

    /** Dynamisk barnkomponent. */
    private final DynamicComponent child;

    /** Huvudpanelen. */
    private final JPanel panel;

    /**
     * Konstruktor.
     */
    private DynamicSinglePaneComponent(final DynamicComponent parent, final Object parentSubComponent, final XMLNode node, final DynamicSinglePaneComponent oldComponent) {
        super(parent, parentSubComponent, node);
        final DynamicRootComponent root = getDynamicRootComponent();
        root.addToGroups(node, this);
        DynamicComponent oldChild = null;
        if (oldComponent != null) oldChild = oldComponent.child;
        // The child is built from the node's children, with the old child passed along so the
        // factory can reuse it; the result may be null, and every later use of child checks for
        // that.
        this.child = DynamicRootComponent.getDynamicComponent(this, null, oldChild, node.getChildren());
        final Color backgroundColor = root.getBackgroundColor();
        final String debugColorString = DynamicUtilities.getDebugColor(node);
        Color debugColor = null;
        // An empty or "0" debug value means no debug border; any other value is parsed with
        // Color.BLACK given as the fallback colour.
        if (debugColorString != null && !debugColorString.equals("") && !debugColorString.equals("0")) debugColor = DynamicUtilities.getColorFromString(debugColorString, Color.BLACK);
        // The node's alignment attributes are mapped onto the layout constants; since LEFT equals
        // TOP and RIGHT equals BOTTOM, the same numbers mean different sides per axis.
        final int hAlign = DynamicUtilities.getHorizontalAlignment(node, DynamicSinglePaneLayout.LEFT, DynamicSinglePaneLayout.CENTER, DynamicSinglePaneLayout.RIGHT, DynamicSinglePaneLayout.FILL, DynamicSinglePaneLayout.FILL);
        final int vAlign = DynamicUtilities.getVerticalAlignment(node, DynamicSinglePaneLayout.TOP, DynamicSinglePaneLayout.CENTER, DynamicSinglePaneLayout.BOTTOM, DynamicSinglePaneLayout.FILL, DynamicSinglePaneLayout.FILL);
        this.panel = new JPanel();
        // The panel paints a background only when the root has a colour; with a null colour it
        // stays transparent.
        this.panel.setOpaque(backgroundColor != null);
        this.panel.setBackground(backgroundColor);
        this.panel.setLayout(new DynamicSinglePaneLayout(hAlign, vAlign));
        // A 1-pixel line border in the debug colour outlines the pane; otherwise any border is
        // cleared.
        if (debugColor != null) this.panel.setBorder(BorderFactory.createLineBorder(debugColor, 1)); else this.panel.setBorder(null);
        if (this.child != null) this.panel.add(this.child.getComponent());
        super.setComponent(this.panel);
    }

    /**
     * Rensa komponent.
     */
    @Override
    public void free() {
        // The superclass is freed first, then the child, and finally the panel is emptied so the
        // child's Swing component is detached.
        super.free();
        if (this.child != null) this.child.free();
        if (this.panel != null) this.panel.removeAll();
    }

    /**
     * Fäst fokus.
     */
    @Override
    public boolean focusComponent() {
        return this.child != null ? this.child.focusComponent() : false;
    }

    /**
     * Rensa fokus.
     */
    @Override
    public void clearFocus() {
        if (this.child != null) this.child.clearFocus();
    }

    /**
     * Avgör om övre avgränsare ska ritas, frågar föräldern.
     */
    @Override
    public boolean drawTopSeparator(final Object subComponent, final DynamicComponent component) {
        // Both arguments are ignored: the question is passed to the parent about this whole pane,
        // so the pane adds no separator logic of its own.
        return getDynamicParentComponent().drawTopSeparator(getDynamicParentSubComponent(), this);
    }

    /**
     * Avgör om komponenten är submit-förälder.
     */
    @Override
    public boolean isSubmitParent(final Object subComponent) {
        return false;
    }

    /**
     * Skriv XML-data.
     */
    @Override
    public XMLNode getEventXML(final Object subComponent, final DynamicEvent event) {
        return null;
    }

    /**
     * Skapa XML-data för komponent.
     */
    @Override
    public XMLNode getComponentXML(final DynamicSubmit submit, final boolean show) {
        if (this.child != null) {
            // The child is told to show itself when show is already true or when this pane belongs
            // to one of the submit's groups; for example, show false plus membership gives the
            // child true.
            XMLNode childXML = this.child.getComponentXML(submit, submit.isMember(show, this));
            // A wrapper node is returned only if the child produced XML, so a pane with no child
            // data yields null.
            if (childXML != null) {
                final XMLNode xml = createNewXML();
                DynamicUtilities.addChild(xml, childXML);
                return xml;
            }
        }
        return null;
    }

    /**
     * Skapa XML-data med omslutande förälder.
     */
    @Override
    public XMLNode getParentXML(final Object parentSubComponent, final XMLNode value) {
        // Wraps a descendant's XML in a new node for this pane, building the chain of parent nodes
        // around a value.
        final XMLNode xml = createNewXML();
        xml.addChild(value);
        return xml;
    }

    /**
     * Avgör om denna komponent liknar XML-data.
     */
    @Override
    public boolean isEqualToNode(final XMLNode node) {
        return isEqualTo(node);
    }

    /**
     * Uppdatera komponent.
     */
    @Override
    public boolean update(final XMLNode node) {
        // Succeeds only when the node matches this pane and its first child is accepted by the
        // existing child's update; a node without children goes to updateComponent, which returns
        // false.
        if (isEqualTo(node)) {
            XMLNode childNode = node.getFirstChild();
            if (childNode != null) {
                if (this.child != null && this.child.update(childNode)) return true;
                return false;
            }
            return updateComponent(node);
        }
        return false;
    }

    /**
     * Uppdatera komponenten, utan barnkomponent.
     */
    private boolean updateComponent(@SuppressWarnings("unused") final XMLNode node) {
        return false;
    }

    /**
     * Skapa komponent.
     */
    static public DynamicComponent getDynamicComponent(final DynamicComponent parent, final Object parentSubComponent, final DynamicComponent oldComponent, final XMLNode node) {
        if (!DynamicAbstractComponent.isEqualToTag(TAG_NAME, node)) return null;
        DynamicSinglePaneComponent oldSinglePaneComponent = null;
        // The old component is reused only when it reports equality with the new node, and it is
        // then cast to this class.
        if (oldComponent != null) if (oldComponent.isEqualToNode(node)) oldSinglePaneComponent = (DynamicSinglePaneComponent) oldComponent;
        return new DynamicSinglePaneComponent(parent, parentSubComponent, node, oldSinglePaneComponent);
    }
}
