package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;
import java.util.HashMap;

/**
 * Maps integer property keys to entry properties, with one fallback default. get returns null only
 * if the default itself is null, because put never stores a null value.
 */
public class CalendarTableEntryProperties
{
    private final HashMap<Integer, CalendarTableEntryProperty> properties = new HashMap<Integer, CalendarTableEntryProperty>();
    private final CalendarTableEntryProperty defaultProperty;

    /**
     * Create new instance.
     * 
     * @param defaultProperty
     *            The default cell property to use if no property has been set
     *            for a requested integer.
     */
    public CalendarTableEntryProperties(CalendarTableEntryProperty defaultProperty)
    {
        // Not checked for null; a null default makes get return null for every key that has no
        // entry.
        this.defaultProperty = defaultProperty;
    }

    /**
     * All cell entries must have a property. An property integer is an unique
     * integer associated to one and only one {@link CalendarTableEntryProperty}.
     * Use the method {@link #get(int)} to quickly extract the associated
     * CalendarTableEntryProperty object form an integer.<br>
     * A <b>null</b> value removes any older property object, after which
     * {@link #get(int)} will give the default property instead.
     * 
     * @see #get(int)
     * @param property
     *            An integer representing the property to be added
     */
    public void put(int property, CalendarTableEntryProperty cellProperty)
    {
        // A null value removes the key rather than storing null, so a missing key and a cleared
        // key both fall back to the default in get.
        if (cellProperty != null)
            properties.put(new Integer(property), cellProperty);
        else
            properties.remove(new Integer(property));
    }

    /**
     * All cell entries must have a property. An property integer is an unique
     * integer associated to one and only one {@link CalendarTableEntryProperty}.
     * Use the method {@link #get(int)} to quickly extract the associated
     * CalendarTableEntryProperty object form an integer.<br>
     * If no property associated with the given integer exists the default
     * property will be returned instead.
     * 
     * @see #put(int,CalendarTableEntryProperty)
     * @param property
     *            An integer representing the property to be loaded
     * @return Associated cell property or the default property
     */
    public CalendarTableEntryProperty get(int property)
    {
        // The key is boxed with a fresh Integer. This works because HashMap matches keys by equals
        // and hashCode, not by identity.
        CalendarTableEntryProperty cellProperty = properties.get(new Integer(property));

        if (cellProperty != null)
            return cellProperty;
        else
            return defaultProperty;
    }

    /**
     * Only the explicit entries are dropped. The default stays, so every get afterwards returns
     * it.
     */
    public void clear()
    {
        properties.clear();
    }

    //
    // Default calendar properties.
    //

    private static final Color NONE = null;
    /**
     * These Color fields must stay declared above DEFAULT_PROPERTIES. Static fields initialize in
     * textual order, and createDefaultProperties reads them, so moving them below would make them
     * null at that point.
     */
    private static final Color WHITE = Color.WHITE;
    private static final Color BLACK = Color.BLACK;
    private static final Color RED = Color.RED;

    private static final Color LINE_BLACK = Color.BLACK;
    private static final Color LINE_DARK_GRAY = new Color(150, 150, 150);
    private static final Color LINE_GRAY = new Color(178, 178, 178);
    private static final Color LINE_LIGHT_GRAY = new Color(188, 188, 188);
    private static final Color LINE_RED = new Color(255, 0, 0);
    private static final Color LINE_DARK_RED = new Color(188, 0, 0);
    private static final Color LINE_LIGHT_RED = new Color(255, 51, 51);

    /**
     * Status codes tested by getColorForStatus. They are compile-time constants, so their position
     * does not affect static initialization.
     */
    private static final int STANDARD = 0;
    private static final int REQUESTED = 1;
    private static final int REJECTED = 2;
    private static final int INCOMPLETE = 3;

    /** State properties, used as backup. */
    private static final CalendarTableEntryProperties DEFAULT_PROPERTIES = createDefaultProperties();

    //
    // Public method for loading specific colors.
    //

    /**
     * Returns a color specific for the given status.
     * 
     * @param status
     *            The status integer specific for the current booking
     * @return A color specific for the incoming status or default if not found.
     */
    public static final Color getColorForStatus(int status)
    {
        // STANDARD yields null rather than a color, so callers must handle null. Each known status
        // returns a new Color instance on every call.
        if (status == STANDARD)
            return NONE;
        else if (status == REQUESTED)
            return new Color(246, 212, 22);
        else if (status == REJECTED)
            return new Color(204, 27, 44);
        else if (status == INCOMPLETE)
            return new Color(32, 138, 213);

        // Any status outside 0 to 3, including negatives, falls through to black.
        return BLACK;
    }

    //
    // Private method for creating default properties.
    //

    /**
     * Creates all default properties. Colors, text, properties, etc.
     * 
     * @return A default initiated CalendarTableEntryProperties instance. Note
     *         that a separate default property is used if no other property
     *         was initiated for a requested integer.
     */
    private static CalendarTableEntryProperties createDefaultProperties()
    {
        // Argument order is background, foreground, line color, isCurrent, isForeground,
        // hasToolTip. Keys with no entry below get this black-on-white look with a red line.
        CalendarTableEntryProperty defaultProperty = new CalendarTableEntryProperty(WHITE, BLACK, RED, false, true, false);
        CalendarTableEntryProperties properties = new CalendarTableEntryProperties(defaultProperty);

        // Keys are grouped in numbered blocks, and the gaps (8 to 10, 24 to 30, 40 to 49, 53 to
        // 99) fall back to the default. The fourth Color argument is alpha: 255 is opaque and 96
        // is about 38 percent.
        properties.put(1, new CalendarTableEntryProperty(new Color(152, 186, 241, 255), BLACK, LINE_BLACK, true, true, true));
        properties.put(2, new CalendarTableEntryProperty(new Color(197, 217, 245, 225), BLACK, LINE_DARK_GRAY, false, true, true));
        properties.put(3, new CalendarTableEntryProperty(new Color(185, 193, 244, 96), BLACK, LINE_LIGHT_GRAY, false, false, true));
        // end

        // start
        properties.put(4, new CalendarTableEntryProperty(new Color(255, 250, 167, 225), BLACK, LINE_GRAY, false, true, true));
        properties.put(5, new CalendarTableEntryProperty(new Color(254, 255, 221, 100), BLACK, LINE_LIGHT_GRAY, false, false, true));
        // end

        // connected begin and end
        properties.put(6, new CalendarTableEntryProperty(new Color(213, 219, 228, 153), BLACK, LINE_LIGHT_GRAY, false, true, false));
        properties.put(7, new CalendarTableEntryProperty(new Color(213, 219, 228, 96), BLACK, LINE_LIGHT_GRAY, false, false, false));
        // end

        // nearest
        properties.put(11, new CalendarTableEntryProperty(new Color(152, 186, 241, 255), BLACK, LINE_BLACK, true, true, true));
        properties.put(12, new CalendarTableEntryProperty(new Color(197, 217, 245, 225), BLACK, LINE_DARK_GRAY, false, true, true));
        properties.put(13, new CalendarTableEntryProperty(new Color(185, 193, 244, 96), BLACK, LINE_LIGHT_GRAY, false, false, true));

        // start
        properties.put(14, new CalendarTableEntryProperty(new Color(255, 250, 167, 225), BLACK, LINE_GRAY, false, true, true));
        // Same fill, text and line as key 5, but without a tooltip. Keys 11 to 14 repeat keys 1 to
        // 4 exactly.
        properties.put(15, new CalendarTableEntryProperty(new Color(254, 255, 221, 100), BLACK, LINE_LIGHT_GRAY, false, false, false));
        // end
        // end

        // normal
        properties.put(16, new CalendarTableEntryProperty(new Color(152, 186, 241, 255), BLACK, LINE_BLACK, false, true, true));
        properties.put(17, new CalendarTableEntryProperty(new Color(114, 204, 154, 255), BLACK, LINE_BLACK, true, true, true));
        properties.put(18, new CalendarTableEntryProperty(new Color(124, 204, 164, 204), BLACK, LINE_DARK_GRAY, false, true, true));
        properties.put(19, new CalendarTableEntryProperty(new Color(149, 255, 149, 255), BLACK, LINE_BLACK, true, true, true));
        properties.put(20, new CalendarTableEntryProperty(new Color(159, 255, 159, 204), BLACK, LINE_DARK_GRAY, false, true, true));
        properties.put(21, new CalendarTableEntryProperty(new Color(235, 85, 85, 255), BLACK, LINE_BLACK, true, true, true));
        properties.put(22, new CalendarTableEntryProperty(new Color(235, 85, 85, 204), BLACK, LINE_DARK_GRAY, false, true, true));
        properties.put(23, new CalendarTableEntryProperty(new Color(235, 85, 85, 40), BLACK, LINE_LIGHT_GRAY, false, false, true));
        // end
        // reservation
        properties.put(31, new CalendarTableEntryProperty(new Color(152, 186, 241, 255), BLACK, LINE_RED, true, true, true));
        // Together with key 31, the 31 to 39 block reuses the fills of keys 1 to 5 and 17 to 20
        // but outlines them in the red line colors.
        properties.put(32, new CalendarTableEntryProperty(new Color(197, 217, 245, 225), BLACK, LINE_DARK_RED, false, true, true));
        properties.put(33, new CalendarTableEntryProperty(new Color(185, 193, 244, 96), BLACK, LINE_LIGHT_RED, false, false, true));
        // start
        properties.put(34, new CalendarTableEntryProperty(new Color(255, 250, 167, 225), BLACK, LINE_DARK_RED, false, true, true));
        properties.put(35, new CalendarTableEntryProperty(new Color(254, 255, 221, 100), BLACK, LINE_LIGHT_RED, false, false, true));
        // end
        // normal
        properties.put(36, new CalendarTableEntryProperty(new Color(114, 204, 154, 255), BLACK, LINE_DARK_RED, true, true, true));
        properties.put(37, new CalendarTableEntryProperty(new Color(124, 204, 164, 204), BLACK, LINE_LIGHT_RED, false, true, true));
        properties.put(38, new CalendarTableEntryProperty(new Color(149, 255, 149, 255), BLACK, LINE_DARK_RED, true, true, true));
        properties.put(39, new CalendarTableEntryProperty(new Color(159, 255, 159, 204), BLACK, LINE_LIGHT_RED, false, true, true));
        // end
        // end

        // begin and end markers
        properties.put(50, new CalendarTableEntryProperty(NONE, BLACK, NONE, false, false, false, CalendarTableEntryProperty.RIGHT, CalendarTableEntryProperty.LARGE));
        // Marker keys use the longer constructor: right-aligned, LARGE text, TOP vertical
        // alignment, and a null line color. Key 50 also has a null background, so renderers must
        // accept null colors.
        properties.put(51, new CalendarTableEntryProperty(new Color(113, 156, 203, 30), BLACK, NONE, false, false, false, CalendarTableEntryProperty.RIGHT, CalendarTableEntryProperty.LARGE));
        properties.put(52, new CalendarTableEntryProperty(new Color(113, 156, 203, 80), BLACK, NONE, false, false, false, CalendarTableEntryProperty.RIGHT, CalendarTableEntryProperty.LARGE));
        // end begin and end markers

        properties.put(100, new CalendarTableEntryProperty(NONE, BLACK, NONE, false, false, false));

        // This instance becomes the shared DEFAULT_PROPERTIES, so put or clear on it affects every
        // user of getDefault.
        return properties;
    }

    /**
     * Get default properties.
     *
     * @return CalendarTableEntryProperties default instance.
     */
    public static CalendarTableEntryProperties getDefault()
    {
        // Always returns the same shared instance, not a copy.
        return DEFAULT_PROPERTIES;
    }
}
