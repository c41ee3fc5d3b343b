/*
 * Builds the root of a tree of dynamic Swing components from a "dynamic" XML node and picks the
 * single child's type by trying each component factory in turn. Child components call back into
 * this root for look-and-feel, colors, images, drag and drop and browser launching; these requests
 * are forwarded to the container or the color preferences. The root also keeps button groups and
 * DynamicGroups by id, turns "submit" and "enabled" attributes into submit objects and group
 * listeners, and wraps component events in an XML event document for the container. After free(),
 * most forwarding methods dereference a null container.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;

import se.jaldenex.calwindow.color.ColorPrefs;
import se.jaldenex.general.LookAndFeelInformer;
import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.window.dnd.DragAndDropDefaultImageView;
import se.jaldenex.window.dnd.DragAndDropObject;
import se.jaldenex.window.dnd.DragAndDroppable;
import se.jaldenex.xml.XMLNode;

public class DynamicRootComponent implements DynamicComponent, LookAndFeelInformer, DynamicUrlOpener
{
  /**
   * Codes for the "submit" attribute. getSubmit compares the attribute against the same literal
   * strings rather than these constants.
   */
  public static final String SUBMIT_NOTHING = "";
  public static final String SUBMIT_NO_VALUE = "0";
  public static final String SUBMIT_SELF_VALUE = "1";
  public static final String SUBMIT_ALL_VALUES = "2";
  public static final String TAG_NAME = "dynamic";
  /**
   * Not final because free() clears it. getImage and dynamicEventOccurred check it for null; the
   * other forwarding methods do not.
   */
  private DynamicContainer dynamicContainer;
  private final String id;
  /**
   * Keys are either a bare prefix or "prefix_id". getButtonGroup fills this map lazily.
   */
  private final HashMap<String, ButtonGroup> buttonGroups;
  /**
   * Filled lazily by getGroup and searched by linear scan on id, so the order of insertion is the
   * order of lookup.
   */
  private final ArrayList<DynamicGroup> groups;
  private ColorPrefs colorPrefs;
  private Color background;
  private DynamicComponent component;
  
  /**
   * The previous root's child is passed on as the old component so the factories can reuse it. The
   * static getDynamicComponent has already dropped a previous root whose tag and id do not match.
   */
  private DynamicRootComponent(DynamicContainer dynamicContainer, XMLNode dynamic, ColorPrefs colorPrefs, Color background, DynamicRootComponent previous)
  {
    this.dynamicContainer = dynamicContainer;
    this.id = dynamic.getAttribute("id");
    this.buttonGroups = new HashMap();
    this.groups = new ArrayList(0);
    this.colorPrefs = colorPrefs;
    this.background = background;
    // The child does not exist until the next statement returns. Callbacks made while the children
    // are being built therefore see a null component, which the focus and update methods guard
    // against.
    this.component = null;
    
    DynamicComponent previousComponent = null;
    if (previous != null) {
      previousComponent = previous.component;
    }
    // Only the children of the dynamic node are used. The parent is this root, with no sub
    // component.
    this.component = getDynamicComponent(this, null, previousComponent, dynamic.getChildren());
  }
  
  /**
   * Clears every reference the root holds. Each group is freed before the list that holds them is
   * released, and the child tree is freed last.
   */
  public void free()
  {
    this.dynamicContainer = null;
    this.colorPrefs = null;
    this.background = null;
    DynamicUtilities.free(this.buttonGroups);
    for (DynamicGroup group : this.groups) {
      if (group != null) {
        group.free();
      }
    }
    DynamicUtilities.free(this.groups);
    if (this.component != null) {
      this.component.free();
    }
    this.component = null;
  }
  
  public boolean isMacOSXLAF()
  {
    return this.dynamicContainer.isMacOSXLAF();
  }
  
  public boolean isWindowsLAF()
  {
    return this.dynamicContainer.isWindowsLAF();
  }
  
  public Color getBackgroundColor()
  {
    return this.background;
  }
  
  public Color getBorderLineColor()
  {
    return this.colorPrefs.getBorderLineColor();
  }
  
  public Color getTabBackgroundColor()
  {
    return this.colorPrefs.getTabBackground();
  }
  
  public Color getTabForegroundColor()
  {
    return this.colorPrefs.getTabForeground();
  }
  
  public Color getTabSelectedBackgroundColor()
  {
    return this.colorPrefs.getTabSelectedBackground();
  }
  
  public Color getTabSelectedForegroundColor()
  {
    return this.colorPrefs.getTabSelectedForeground();
  }
  
  public Color getTabSelectedLineColor()
  {
    return this.colorPrefs.getTabSelectedLineColor();
  }
  
  public Color getExpandSeparatorColor()
  {
    return this.colorPrefs.getExpandSeparatorColor();
  }
  
  public Color getExpandHeaderBackgroundColor()
  {
    return this.colorPrefs.getExpandBackground();
  }
  
  public Color getExpandHeaderForegroundColor()
  {
    return this.colorPrefs.getExpandForeground();
  }
  
  public Color getListAltBackgroundColor()
  {
    return this.colorPrefs.getListAltBackground();
  }
  
  public Color getSearchFieldBorderColor()
  {
    return this.colorPrefs.getSearchFieldBorderColor();
  }
  
  public Color getSearchFieldSideBackgroundColor()
  {
    return this.colorPrefs.getSearchFieldSideBackground();
  }
  
  public final Color getListDragBorderColor()
  {
    return this.colorPrefs.getListDragBorderColor();
  }
  
  public final Color getListDragBackgroundColor()
  {
    return this.colorPrefs.getListDragBackgroundColor();
  }
  
  public final Color getListDragForegroundColor()
  {
    return this.colorPrefs.getListDragForegroundColor();
  }
  
  public ImageIcon getImage(String name)
  {
    if (this.dynamicContainer != null) {
      return this.dynamicContainer.getImage(name);
    }
    return null;
  }
  
  public ImageIcon getImage(Object object, String[] images, int index)
  {
    return this.dynamicContainer.getImage(object, images, index);
  }
  
  public ImageIcon getExpandPaneImage(int i)
  {
    return this.dynamicContainer.getExpandPaneImage(i);
  }
  
  public ImageIcon getTrafficLightImage(int i)
  {
    return this.dynamicContainer.getTrafficLightImage(i);
  }
  
  public ImageIcon getSearchFieldImage(int i)
  {
    return this.dynamicContainer.getSearchFieldImage(i);
  }
  
  public ImageIcon getButtonImage(int i)
  {
    return this.dynamicContainer.getButtonImage(i);
  }
  
  public ImageIcon getButtonDisabledImage(int i)
  {
    return this.dynamicContainer.getButtonDisabledImage(i);
  }
  
  /**
   * Collects the matching keys first and removes them afterwards, because removing from the
   * HashMap while iterating its keySet would throw ConcurrentModificationException. The match is a
   * plain prefix test, so startId "tab" removes "tab", "tab_1" and also "table".
   */
  public void clearButtonGroups(String startId)
  {
    LinkedList<String> remove = new LinkedList();
    for (String groupId : this.buttonGroups.keySet()) {
      if (groupId.startsWith(startId)) {
        remove.add(groupId);
      }
    }
    for (String r : remove) {
      this.buttonGroups.remove(r);
    }
  }
  
  /**
   * Builds the key as "prefix_id", or just the prefix when id is null or empty; for example prefix
   * "r" with id "7" gives "r_7". Every caller using the same key gets the same ButtonGroup, which
   * makes those buttons mutually exclusive.
   */
  public ButtonGroup getButtonGroup(String prefix, String id)
  {
    String buttonGroupId = prefix;
    if ((id != null) && (!id.equals(""))) {
      buttonGroupId = buttonGroupId + "_" + id;
    }
    ButtonGroup buttonGroup = this.buttonGroups.get(buttonGroupId);
    if (buttonGroup == null)
    {
      buttonGroup = new ButtonGroup();
      this.buttonGroups.put(buttonGroupId, buttonGroup);
    }
    return buttonGroup;
  }
  
  /**
   * If several groups match the id, the last one in the list wins. An unknown id creates and
   * registers a new group, so this never returns null.
   */
  private DynamicGroup getGroup(String id)
  {
    DynamicGroup group = null;
    for (DynamicGroup g : this.groups) {
      if (g.equalsId(id)) {
        group = g;
      }
    }
    if (group == null)
    {
      group = new DynamicGroup(id);
      this.groups.add(group);
    }
    return group;
  }
  
  /**
   * Splits on ";", so "a;b" yields groups a and b, each created if missing. String.split drops
   * trailing empty strings, so "a;" gives only a, but "a;;b" passes an empty id to getGroup.
   */
  private List<DynamicGroup> getGroups(String ids)
  {
    List<DynamicGroup> ret = new LinkedList();
    String[] idsSplitted = ids.split(";");
    for (String id : idsSplitted) {
      ret.add(getGroup(id));
    }
    return ret;
  }
  
  /**
   * Keeps going after the first hit so the listener is detached from every group. Returns true if
   * at least one group held it.
   */
  private boolean removeGroupModificationListener(DynamicGroupModificationListener listener)
  {
    boolean ret = false;
    for (DynamicGroup group : this.groups) {
      if (group.removeModificationListener(listener)) {
        ret = true;
      }
    }
    return ret;
  }
  
  /**
   * Skips null and empty names. Returns true only when the component was added to at least one
   * group.
   */
  private boolean addToGroups(String[] groups, DynamicComponent component, Object subComponent)
  {
    boolean ret = false;
    if (groups != null) {
      for (int i = 0; i < groups.length; i++) {
        if ((groups[i] != null) && (!groups[i].equals("")))
        {
          getGroup(groups[i]).add(component, subComponent);
          ret = true;
        }
      }
    }
    return ret;
  }
  
  public boolean addToGroups(XMLNode component, DynamicComponent dynamicComponent)
  {
    return addToGroups(component, dynamicComponent, null);
  }
  
  /**
   * Group names are read from the XML node by DynamicUtilities. The sub component identifies a
   * part of the component, and null means the component as a whole.
   */
  public boolean addToGroups(XMLNode component, DynamicComponent dynamicComponent, Object subComponent)
  {
    String[] groups = DynamicUtilities.getGroups(component);
    return addToGroups(groups, dynamicComponent, subComponent);
  }
  
  public DynamicSubmit getSubmit(XMLNode submit, DynamicComponent dynamicComponent, Object subComponent)
  {
    return getSubmit(submit, dynamicComponent, subComponent, getSubmitNothing());
  }
  
  /**
   * A missing node or attribute gives defaultSubmit. "" gives null, meaning nothing is submitted.
   * "0" gives a submit without values, "1" submits this component's value, and "2" submits the
   * whole tree through a group holding the root. Any other value is read as ";"-separated group
   * ids; for example "sel;opt" submits groups sel and opt.
   */
  public DynamicSubmit getSubmit(XMLNode submit, DynamicComponent dynamicComponent, Object subComponent, DynamicSubmit defaultSubmit)
  {
    String submitValue = null;
    if (submit != null) {
      submitValue = submit.getAttribute("submit");
    }
    if (submitValue == null) {
      return defaultSubmit;
    }
    if (submitValue.equals("")) {
      return getSubmitNothing();
    }
    if (submitValue.equals("0")) {
      return getSubmitNoValue();
    }
    if (submitValue.equals("1")) {
      return getSubmitValue(dynamicComponent, subComponent);
    }
    if (submitValue.equals("2")) {
      return getSubmitAll();
    }
    return getSubmitGroup(getGroups(submitValue));
  }
  
  /**
   * A null submit means no event is sent, because dynamicEventOccurred drops events whose submit
   * is null.
   */
  private DynamicSubmit getSubmitNothing()
  {
    return null;
  }
  
  public DynamicSubmit getSubmitNoValue()
  {
    return new DynamicSubmit();
  }
  
  public DynamicSubmit getSubmitValue(DynamicComponent dynamicComponent, Object subComponent)
  {
    // The group has an empty id, so getGroup never finds it; it exists only to carry this single
    // component and sub component.
    return new DynamicSubmit(new DynamicGroup("", dynamicComponent, subComponent));
  }
  
  private DynamicSubmit getSubmitAll()
  {
    // The single member is the root itself with no sub component, which stands for every component
    // below it.
    return new DynamicSubmit(new DynamicGroup("", this, null));
  }
  
  private DynamicSubmit getSubmitGroup(Collection<DynamicGroup> groups)
  {
    return new DynamicSubmit(groups);
  }
  
  /**
   * The two-argument form keeps existing group listeners and defaults to enabled. The
   * three-argument form first detaches the listener from all groups and uses the caller's default.
   */
  public boolean getEnabled(XMLNode part, DynamicGroupModificationListener listener)
  {
    return getEnabled(part, listener, false, true);
  }
  
  public boolean getEnabled(XMLNode part, DynamicGroupModificationListener listener, boolean defaultEnabled)
  {
    return getEnabled(part, listener, true, defaultEnabled);
  }
  
  /**
   * A null part or a missing or empty attribute gives defaultEnabled. "1" gives true and "0" gives
   * false. Any other value is a group id: the listener is registered on that group, created if
   * needed, and false is returned for now. With removeOldGroups set, the old listener is detached
   * before the value is checked, so it is also dropped when the new value is "1" or "0".
   */
  private boolean getEnabled(XMLNode part, DynamicGroupModificationListener listener, boolean removeOldGroups, boolean defaultEnabled)
  {
    if (part != null)
    {
      String value = part.getAttribute("enabled");
      if ((value != null) && (!value.equals("")))
      {
        if (removeOldGroups) {
          removeGroupModificationListener(listener);
        }
        if (value.equals("1")) {
          return true;
        }
        if (value.equals("0")) {
          return false;
        }
        getGroup(value).addModificationListener(listener);
        
        return false;
      }
    }
    return defaultEnabled;
  }
  
  public void modificationOccurred(DynamicComponent parentDynamicComponent)
  {
    modificationOccurred(parentDynamicComponent, null);
  }
  
  /**
   * Only groups that contain this exact component and sub pair are told about the change. The
   * one-argument form passes a null sub component.
   */
  public void modificationOccurred(DynamicComponent parentDynamicComponent, Object subComponent)
  {
    for (DynamicGroup group : this.groups) {
      if (group.isMember(parentDynamicComponent, subComponent)) {
        group.modificationOccurred(parentDynamicComponent, subComponent);
      }
    }
  }
  
  public boolean setAsDragAndDroppable(DragAndDroppable control)
  {
    return this.dynamicContainer.setAsDragAndDroppable(control);
  }
  
  public boolean exportAsDrag(DragAndDroppable control, DragAndDropObject<XMLNode> object, InputEvent inputEvent, int action, Point grabPoint, DragAndDropDefaultImageView imageView)
  {
    return this.dynamicContainer.exportAsDrag(control, object, inputEvent, action, grabPoint, imageView);
  }
  
  public boolean supportsLaunchWebBrowser()
  {
    return this.dynamicContainer.supportsLaunchWebBrowser();
  }
  
  public boolean launchWebBrowser(String url)
  {
    return this.dynamicContainer.launchWebBrowser(url);
  }
  
  public boolean supportsOpenFile()
  {
    return this.dynamicContainer.supportsOpenFile();
  }
  
  public void dynamicEventOccurred(DynamicComponent source, Object sourceSub, int eventNumber, DynamicSubmit submit)
  {
    dynamicEventOccurred(source, sourceSub, eventNumber, submit, null);
  }
  
  /**
   * Events without a submit are dropped, and so are events after free() has cleared the container.
   * Otherwise the container receives a new DynamicEvent carrying the modifier, which may be null.
   */
  public void dynamicEventOccurred(DynamicComponent source, Object sourceSub, int eventNumber, DynamicSubmit submit, TimeEditModifier modifier)
  {
    if ((submit != null) && (this.dynamicContainer != null)) {
      this.dynamicContainer.dynamicEventOccurred(new DynamicEvent(source, sourceSub, submit, eventNumber, modifier));
    }
  }
  
  /**
   * The root is always treated as a submit parent, whatever sub component is given.
   */
  public boolean isSubmitParent(Object subComponent)
  {
    return true;
  }
  
  /**
   * Walks up from the source's parent, stopping at null or at the root. Each ancestor wraps the
   * XML built so far using the sub component through which its child hangs under it; that sub
   * component is read one level below before moving up. For source S under pane P under the root,
   * the result is P's XML wrapping S's XML. The root itself is left out because getEventXML builds
   * the dynamic node.
   */
  private static XMLNode getParentsXML(DynamicComponent dynamicComponent, XMLNode child)
  {
    DynamicComponent parentDynamicComponent = dynamicComponent.getDynamicParentComponent();
    Object parentSubComponent = dynamicComponent.getDynamicParentSubComponent();
    
    XMLNode ret = child;
    for (; 
        
        (parentDynamicComponent != null) && (!(parentDynamicComponent instanceof DynamicRootComponent)); parentDynamicComponent = parentDynamicComponent.getDynamicParentComponent())
    {
      ret = parentDynamicComponent.getParentXML(parentSubComponent, ret);
      parentSubComponent = parentDynamicComponent.getDynamicParentSubComponent();
    }
    return ret;
  }
  
  /**
   * The result is a dynamic node carrying this id, the event name and, when non-empty, a modifier
   * attribute. Its "src" child holds the source's XML nested inside its ancestors. Its "extra"
   * child holds the submitted values, but only when the submit has values and the tree produces
   * XML for them.
   */
  public XMLNode getEventXML(DynamicEvent event)
  {
    XMLNode ret = DynamicUtilities.createNode("dynamic", this.id);
    ret.addAttribute("event", event.getEventName());
    
    TimeEditModifier modifier = event.getModifier();
    if ((modifier != null) && (!modifier.getAttributeValue().equals(""))) {
      ret.addAttribute("modifier", modifier.getAttributeValue());
    }
    XMLNode src = ret.addChild("src");
    
    XMLNode child = event.getSource().getEventXML(event.getSourceSub(), event);
    
    src.addChild(getParentsXML(event.getSource(), child));
    if (event.getSubmit().hasValues())
    {
      // Starts with ignore set to false, so getComponentXML decides membership from the submit
      // alone.
      XMLNode submit = getComponentXML(event.getSubmit(), false);
      if (submit != null) {
        ret.addChild("extra").addChild(submit);
      }
    }
    return ret;
  }
  
  public boolean isSlowEvent(DynamicEvent event)
  {
    return event.getSource().isSlowEvent();
  }
  
  public String getSlowMessage(DynamicEvent event, List<String> loadWords)
  {
    return event.getSource().getSlowMessage(loadWords);
  }
  
  /**
   * Tries to take focus only when moving forward, but clears focus in both directions. Returns
   * whether focus was taken.
   */
  public boolean handleFocus(boolean forward)
  {
    boolean ret = false;
    if (forward) {
      ret = focusComponent();
    }
    clearFocus();
    return ret;
  }
  
  /**
   * Dereferences the child without a check. It is null when the dynamic node had no children and
   * after free().
   */
  public JComponent getComponent()
  {
    return this.component.getComponent();
  }
  
  public JFrame getFrame()
  {
    return this.dynamicContainer.getFrame();
  }
  
  public JRootPane getRootPane()
  {
    return this.dynamicContainer.getRootPane();
  }
  
  public boolean focusComponent()
  {
    if (this.component != null) {
      return this.component.focusComponent();
    }
    return false;
  }
  
  public void clearFocus()
  {
    if (this.component != null) {
      this.component.clearFocus();
    }
  }
  
  public boolean drawTopSeparator(Object subComponent, DynamicComponent component)
  {
    return false;
  }
  
  public DynamicRootComponent getDynamicRootComponent()
  {
    return this;
  }
  
  public DynamicComponent getDynamicParentComponent()
  {
    return null;
  }
  
  public Object getDynamicParentSubComponent()
  {
    return null;
  }
  
  public XMLNode getEventXML(Object subComponent, DynamicEvent event)
  {
    return null;
  }
  
  public boolean isSlowEvent()
  {
    return false;
  }
  
  public String getSlowMessage(List<String> loadWords)
  {
    return null;
  }
  
  /**
   * The child is told whether the root itself is a member of the submit. This is what lets a
   * submit of all values, which holds the root, include the whole tree.
   */
  public XMLNode getComponentXML(DynamicSubmit submit, boolean ignore)
  {
    if (this.component != null) {
      return this.component.getComponentXML(submit, submit.isMember(ignore, this));
    }
    return null;
  }
  
  /**
   * Wraps the child's XML in a dynamic node that carries this root's id, matching the outer node
   * built by getEventXML.
   */
  public XMLNode getParentXML(Object subComponent, XMLNode child)
  {
    XMLNode ret = DynamicUtilities.createNode("dynamic", this.id);
    ret.addChild(child);
    return ret;
  }
  
  public boolean isEqualToNode(XMLNode node)
  {
    return DynamicUtilities.compareTagAndId("dynamic", this.id, node);
  }
  
  /**
   * Delegates to the single child. Returns false when there is no child or no node.
   */
  public boolean update(XMLNode node)
  {
    if ((this.component != null) && (node != null)) {
      return this.component.update(node);
    }
    return false;
  }
  
  public static void free(DynamicRootComponent oldDynamicRootComponent)
  {
    if (oldDynamicRootComponent != null) {
      oldDynamicRootComponent.free();
    }
  }
  
  /**
   * Applies only nodes whose event attribute is "update", passing each child node to the root's
   * update. Returns true for any update node, even if no child matched.
   */
  public static boolean update(XMLNode node, DynamicRootComponent component)
  {
    if ((component != null) && (node != null))
    {
      String eventName = node.getAttribute("event");
      if ((eventName != null) && (eventName.equals("update")))
      {
        for (int i = 0; i < node.getNumberOfChildren(); i++) {
          component.update(node.getChild(i));
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * The old root is reused only when its tag and id match the new node. Otherwise it is discarded
   * here without being freed, which is left to the caller.
   */
  public static DynamicRootComponent getDynamicComponent(DynamicContainer dynamicContainer, XMLNode node, DynamicRootComponent oldDynamicRootComponent, ColorPrefs colorPrefs, Color background)
  {
    if ((oldDynamicRootComponent != null) && (!oldDynamicRootComponent.isEqualToNode(node))) {
      oldDynamicRootComponent = null;
    }
    return new DynamicRootComponent(dynamicContainer, node, colorPrefs, background, oldDynamicRootComponent);
  }
  
  /**
   * No children gives a null component. With exactly one child, the factories are tried in the
   * listed order and the first non-null result wins, so the order matters when two factories could
   * accept the same node. If none accepts it, an invalid component is built from the child. More
   * than one child gives an invalid component with a message; for example, three children give
   * "This component contains 3 components". Any exception while building is wrapped in an invalid
   * component instead of being thrown.
   */
  public static DynamicComponent getDynamicComponent(DynamicComponent parentDynamicComponent, Object parentSubComponent, DynamicComponent oldDynamicComponent, ArrayList<XMLNode> children)
  {
    try
    {
      if (children.size() == 0) {
        return null;
      }
      if (children.size() == 1)
      {
        XMLNode child = children.get(0);
        
        DynamicComponent ret = null;
        
        ret = DynamicElementComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        if (ret == null) {
          ret = DynamicListComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicPopupComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicSearchFieldComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicTrafficLightComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicImageComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicPopupListComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicFileButtonComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicTimeSpinnerComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicTextPopupComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicTablePaneComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicExpandPaneComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicTabPaneComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicScrollPaneComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicSinglePaneComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicFlowPaneComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret == null) {
          ret = DynamicTreeComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
        }
        if (ret != null) {
          return ret;
        }
        return DynamicInvalidComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, child);
      }
      return DynamicInvalidComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, "This component contains " + children.size() + " components");
    }
    catch (Exception e)
    {
      return DynamicInvalidComponent.getDynamicComponent(parentDynamicComponent, parentSubComponent, oldDynamicComponent, e);
    }
  }
  
  /**
   * Null or empty input returns false. A value without the "mailto:" prefix gets it prepended
   * before being passed to the browser launcher.
   */
  public boolean openEmail(String email)
  {
    if ((email != null) && (!email.equals("")))
    {
      if (!email.startsWith("mailto:")) {
        email = "mailto:" + email;
      }
      return launchWebBrowser(email);
    }
    return false;
  }
  
  public boolean openURL(String url)
  {
    if ((url != null) && (!url.equals("")))
    {
      if (!url.contains("://")) {
        url = "http://" + url;
      }
      return launchWebBrowser(url);
    }
    return false;
  }
}
