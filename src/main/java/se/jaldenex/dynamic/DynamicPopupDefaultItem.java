/*
 * Immutable popup entry holding an id, title, tooltip and selected, enabled, italic and bold
 * flags, built from an XML node through DynamicUtilities lookups, from explicit values, or as a
 * zero-filled prototype. A null title makes the entry a separator. toXML writes only the id under
 * the "item" tag, and toString renders that node.
 */
package se.jaldenex.dynamic;

import se.jaldenex.xml.XMLNode;

public class DynamicPopupDefaultItem implements DynamicPopupItem
{
    private final Object id;
    private final String title;
    private final String toolTip;
    private final boolean selected;
    private final boolean enabled;
    private final boolean italic;
    private final boolean bold;

    private final static String TAG_NAME = "item";

    /**
     * Title is prototypeValue zeros, so 3 gives "000". Zero or a negative count gives an empty
     * title, which is still non-null, so the item is not a separator.
     */
    public static DynamicPopupDefaultItem newPrototypeValue(final int prototypeValue)
    {
        final StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < prototypeValue; i++)
            stringBuilder.append("0");
        return new DynamicPopupDefaultItem(null, stringBuilder.toString(), false);
    }

    public DynamicPopupDefaultItem(final XMLNode xmlNode)
    {
        id = DynamicUtilities.getId(xmlNode);
        title = DynamicUtilities.getTitle(xmlNode);
        toolTip = DynamicUtilities.getToolTip(xmlNode);
        // When the XML lacks these values, the item is unselected and enabled.
        selected = DynamicUtilities.getValueAsBoolean(xmlNode, false);
        enabled = DynamicUtilities.getIsEnabled(xmlNode, true);
        italic = DynamicUtilities.getIsItalic(xmlNode);
        bold = DynamicUtilities.getIsBold(xmlNode);
    }

    public DynamicPopupDefaultItem(final Object id, final String title, final boolean selected)
    {
        this(id, title, null, selected, true, false, false);
    }

    public DynamicPopupDefaultItem(final Object id, final String title, final boolean selected, final boolean enabled)
    {
        this(id, title, null, selected, enabled, false, false);
    }

    public DynamicPopupDefaultItem(final Object id, final String title, final String toolTip, final boolean selected, final boolean enabled, final boolean italic, final boolean bold)
    {
        this.id = id;
        this.title = title;
        this.toolTip = toolTip;
        this.selected = selected;
        this.enabled = enabled;
        this.italic = italic;
        this.bold = bold;
    }

    /**
     * The title is left null, so this instance reports itself as a separator.
     */
    public DynamicPopupDefaultItem()
    {
        this.id = null;
        this.title = null;
        this.toolTip = null;
        this.selected = false;
        this.enabled = true;
        this.italic = false;
        this.bold = false;
    }

    public Object getId()
    {
        return id;
    }

    public boolean isSelected()
    {
        return selected;
    }

    /**
     * Separator status comes only from a null title, not from any flag.
     */
    public boolean isSeparator()
    {
        return title == null;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isItalic()
    {
        return italic;
    }

    public boolean isBold()
    {
        return bold;
    }

    public String getTitle()
    {
        return title;
    }

    public String getToolTip()
    {
        return toolTip;
    }

    /**
     * Title, tooltip and flags are not written. A null id becomes a null node value.
     */
    public XMLNode toXML()
    {
        if(id != null)
            return DynamicUtilities.createNode(TAG_NAME, id.toString());
        else
            return DynamicUtilities.createNode(TAG_NAME, null);
    }

    /**
     * Two items with the same id print identically.
     */
    public String toString()
    {
        return toXML().toString();
    }
}
