package se.jaldenex.dynamic;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.jaldenex.general.OperatingSystem;
import se.jaldenex.general.TimeEditDefaultTextFilter;
import se.jaldenex.general.TimeEditDocumentFilter;
import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.xml.XMLNode;

/**
 * This class handles elements of the XML file which has an UI interface.
 * 
 * This class handles element of type space, label, button, checkbox, radiobutton,
 * textfield, passwordfield, textarea, slider, spinner and datespinner.
 */
public class DynamicElementComponent extends DynamicAbstractComponent
                                     implements ActionListener,
                                                ChangeListener,
                                                DocumentListener,
                                                DynamicElementPasswordFieldListener,
                                                DynamicGroupModificationListener {
    /**
     * Creates the XML content for the current element
     * XML_COMPLETE - the XML code describes the current state of the component
     */
    private static final int XML_COMPLETE = 0;
    /**
     * Creates the XML content for the current element
     * XML_SUBMIT - the XML code describes the current state of the component
     * when user has made an event and the submit tag has been activated
     */
    private static final int XML_SUBMIT = 1;
    /**
     * Creates the XML content for the current element
     * XML_VALUE - the XML code describes the current state of the component when
     * the user has made an event and a not submit element has been activated
     */
    private static final int XML_VALUE = 2;
    /**
     * Delay before events of spinner or datespinner elements are activated
     */
    private static final int SUBMIT_DELAY = 200;
    /**
     * The XML element type
     */
    private final ELEMENT elementType;
    /**
     * The component which is connected to the element type and can render itself
     */
    private JComponent component;
    /**
     * The scroll pane for component if the scoll pane exists otherwise null
     */
    private JScrollPane scrollPane;
    /**
     * The submit for the current element
     */
    private DynamicSubmit submit;
    /**
     * Send a modification event when something has been changed
     */
    private final boolean sendModificationEvent;
    /**
     * true if the element wants focus otherwise false
     */
    private boolean focus;
    /**
     * true if the field is enabled (the user can change the value of the field) otherwise false
     */
    private boolean enabled;
    /**
     * Delay the event so that multiple changes only generates one event
     */
    private javax.swing.Timer eventTimer;
    /**
     * The text filter which can be used for constrain user input
     */
    private TimeEditDefaultTextFilter textFilter;
    /**
     * All possible types for a element. The values are represented of the type of element to string.
     */
    private enum ELEMENT {
        SPACE("space"),
        LABEL("label"),
        BUTTON("button"),
        CHECKBOX("checkbox"),
        RADIOBUTTON("radiobutton"),
        TEXTFIELD("textfield"),
        PASSWORDFIELD("passwordfield"),
        TEXTAREA("textarea"),
        SLIDER("slider"),
        SPINNER("spinner"),
        DATESPINNER("datespinner");
    
        private final String tag;
    
        ELEMENT(String tag) {
            this.tag = tag;
        }
        
        public String getTag() {
            return tag;
        }
    }
    /**
     * Create the element.
     * 
     * @param dynamicComponent Passed on to the super class
     * @param data Passed on to the super class
     * @param rootNodeUI The XML code describes the element and its components
     */
    private DynamicElementComponent(DynamicComponent dynamicComponent, Object data, final XMLNode rootNodeUI) {
        super(dynamicComponent, data, rootNodeUI);
        elementType = getElementType(getTagName());
        // submit, sendModificationEvent and enabled must be set before newComponent runs, because
        // newComponent reads submit and sendModificationEvent to decide which listeners to attach.
        sendModificationEvent = getDynamicRootComponent().addToGroups(rootNodeUI, this);
        submit = getDynamicRootComponent().getSubmit(rootNodeUI, this, null);
        enabled = getDynamicRootComponent().getEnabled(rootNodeUI, this);
        focus = DynamicUtilities.getFocus(rootNodeUI);
        // newComponent assigns the filter for the three text elements. Every other type keeps null
        // here.
        textFilter = null;
        // Out parameter for newComponent. It receives at most one scroll pane and stays empty when
        // the component is shown without one.
        final ArrayList<JScrollPane> scrollPaneArray = new ArrayList<JScrollPane>(1);
        component = newComponent(rootNodeUI, scrollPaneArray);
        if (scrollPaneArray.size() != 0) {
            scrollPane = scrollPaneArray.get(0);
        } else {
            scrollPane = null;
        }
        component.setEnabled(enabled);
        // The timer delivers its ticks to actionPerformed, which tells them apart from user
        // actions by comparing the event source with eventTimer. Listeners attached in
        // newComponent only fire after construction, and by then the timer exists.
        eventTimer = new Timer(SUBMIT_DELAY, this);
        if (scrollPane == null) {
            setComponent(component);
        } else {
            setComponent(scrollPane);
        }
        // Labels never take keyboard focus, even when they can be clicked.
        if (elementType == ELEMENT.LABEL) component.setFocusable(false);
    }
    /**
     * Free all resources previously allocated by this object
     */
    @Override
    public void free() {
        // Releases the component and the submit after the superclass. All of these fields become
        // null, so methods that use component must not run after this.
        super.free();
        scrollPane = null;
        freeComponent(component);
        component = null;
        if (submit != null) {
            submit.free();
            submit = null;
        }
        eventTimer = null;
    }
    /**
     * Free the component
     * 
     * @param component A parameter of the component which should be freed
     */
    private static void freeComponent(JComponent component) {
        // Only these component classes have a free method. Standard Swing components are left as
        // they are.
        if (component != null) {
            if (component instanceof DynamicElementSpace) {
                ((DynamicElementSpace)component).free();
            } else if (component instanceof DynamicElementButton) {
                ((DynamicElementButton)component).free();
            } else if (component instanceof DynamicElementImageButton) {
                ((DynamicElementImageButton)component).free();
            } else if (component instanceof DynamicElementPasswordField) {
                ((DynamicElementPasswordField)component).free();
            }
        }
    }
    /**
     * Return the element type for the dynamic element.
     * 
     * @param check Check to see which element type this is. If the string is not
     *              valid then null is returned otherwise the element type is returned.
     * @return The element type
     */
    private static ELEMENT getElementType(String check) {
        // Returns null for a tag that matches no type. getDynamicComponent rejects such tags
        // before an element is constructed.
        for (ELEMENT elements : ELEMENT.values()) {
            if (elements.getTag().equals(check)) return elements;
        }
        return null;
    }
    /**
     * Create a new component.
     * 
     * @param rootNodeUI The XML code describes the element and its components
     * @param newScrollPane If the component needs a scroll pane, the scroll pane
     *                      wrapping the component is added to this list
     * @return The JComponent of the type specified in elementType field
     */
    private JComponent newComponent(final XMLNode rootNodeUI, final ArrayList<JScrollPane> newScrollPane) {
        JComponent component = null;
        // callResize only decides whether the root background colour is applied at the end. A
        // label with its own background, and all text components, keep their own colour.
        boolean callResize = true;
        Boolean tabFocusable = null;
        // Start values are the "never" scroll bar policies, which mean no scroll pane is wanted.
        // See the check after the component is built.
        int vScroll = 21;
        int hScroll = 31;
        if (elementType == ELEMENT.LABEL) {
            component = new DynamicElementLabel(DynamicUtilities.getTitle(rootNodeUI));
            Color newColor;
            newColor = DynamicUtilities.getColorFromString(DynamicUtilities.getBackgroundColor(rootNodeUI), null);
            if (newColor != null) {
                ((DynamicElementLabel)component).setOpaque(true);
                ((DynamicElementLabel)component).setBackground(newColor);
                callResize = false;
            }
            newColor = DynamicUtilities.getColorFromString(DynamicUtilities.getForegroundColor(rootNodeUI), null);
            if (newColor != null) {
                ((DynamicElementLabel)component).setForeground(newColor);
            }
            ((DynamicElementLabel)component).setURL(getDynamicRootComponent(), DynamicUtilities.getURL(rootNodeUI, null));
            ((DynamicElementLabel)component).setEmail(getDynamicRootComponent(), DynamicUtilities.getEmail(rootNodeUI, null));

            // Labels can only submit. They never report a modification.
            if (submit != null) ((DynamicElementLabel)component).addActionListener(this);
        } else if (elementType == ELEMENT.BUTTON) {
            ImageIcon enabledImage = null;
            ImageIcon disabledImage = null;
            String imageName = DynamicUtilities.getImage(rootNodeUI);
            // A button without an image is a text button. Only text buttons can become the default
            // button of the root pane.
            if (imageName == null || imageName.equals("")) {
                component = new DynamicElementButton(DynamicUtilities.getTitle(rootNodeUI),
                                                     DynamicUtilities.getIsBevelButton(rootNodeUI));
                if (DynamicUtilities.getIsDefault(rootNodeUI, false)) {
                    final JRootPane rootPane = getDynamicRootComponent().getRootPane();
                    // The root pane can be null, and then no default button is set.
                    if (rootPane != null) {
                        rootPane.setDefaultButton((JButton)component);
                    }
                }
            } else {
                enabledImage = getDynamicRootComponent().getImage(imageName);
                // Image buttons are left out of keyboard focus traversal.
                tabFocusable = Boolean.valueOf(false);
                imageName = DynamicUtilities.getImageDisabled(rootNodeUI);
                if (imageName != null && ! imageName.equals("")) {
                    disabledImage = getDynamicRootComponent().getImage(imageName);
                }
                component = new DynamicElementImageButton(enabledImage, disabledImage);
            }
            // Buttons, checkboxes and radio buttons send both modifications and submits through
            // actionPerformed.
            if (submit != null || sendModificationEvent) {
                ((JButton)component).addActionListener(this);
            }
        } else if (elementType == ELEMENT.CHECKBOX) {
            component = new JCheckBox(DynamicUtilities.getTitle(rootNodeUI),
                                      DynamicUtilities.getValueAsBoolean(rootNodeUI, false));
            ((JCheckBox)component).setOpaque(false);
    
            if (submit != null || sendModificationEvent) {
                ((JCheckBox)component).addActionListener(this);
            }
        } else if (elementType == ELEMENT.RADIOBUTTON) {
            component = new JRadioButton(DynamicUtilities.getTitle(rootNodeUI),
                                         DynamicUtilities.getValueAsBoolean(rootNodeUI, false));
            // Radio buttons are grouped by their group name under the "rb" kind. The ButtonGroup
            // lets only one button of a group be selected.
            final ButtonGroup buttonGroup = getDynamicRootComponent().getButtonGroup("rb",
                                                                                     DynamicUtilities.getButtonGroup(rootNodeUI));
            buttonGroup.add((JRadioButton)component);
    
            if (submit != null || sendModificationEvent) {
                ((JRadioButton)component).addActionListener(this);
            }
        } else if (elementType == ELEMENT.TEXTFIELD) {
            component = new DynamicElementTextField(DynamicUtilities.getValue(rootNodeUI));
            // Each text element keeps its own filter, so updateComponent can change the limits
            // later. Negative lengths from the XML are raised to 0.
            textFilter = new TimeEditDefaultTextFilter();
            textFilter.setLength(DynamicUtilities.getLengthEncoding(rootNodeUI, "UTF-8"),
                                 Math.max(0, DynamicUtilities.getMin(rootNodeUI, 0)),
                                 Math.max(0, DynamicUtilities.getMax(rootNodeUI, 0)));
            int min, max;
            min = Math.max(0, DynamicUtilities.getMinChar(rootNodeUI, 0));
            max = Math.max(0, DynamicUtilities.getMaxChar(rootNodeUI, 0));
            // The character limits are only set when at least one of them is non-zero. With 0 and
            // 0 the filter keeps its own setting.
            if (min != 0 || max != 0) {
                textFilter.setCharLength(min, max);
            }
            textFilter.setValidPattern(DynamicUtilities.getValid(rootNodeUI, ""));
            textFilter.setReplacePattern(DynamicUtilities.getPattern(rootNodeUI, null),
                                         DynamicUtilities.getReplace(rootNodeUI, null));
            // The document filter object is not stored. Only textFilter is kept, and later updates
            // go through it.
            new TimeEditDocumentFilter((JTextField)component, textFilter);
            ((DynamicElementTextField)component).setURL(getDynamicRootComponent(), DynamicUtilities.getIsURL(rootNodeUI, false));
            ((DynamicElementTextField)component).setEmail(getDynamicRootComponent(), DynamicUtilities.getIsEmail(rootNodeUI, false));
            callResize = false;
    
            // Enter submits. Typing only reports modifications, through the document listener.
            if (submit != null) ((JTextField)component).addActionListener(this);
            if (sendModificationEvent) ((JTextField)component).getDocument().addDocumentListener(this);
        } else if (elementType == ELEMENT.PASSWORDFIELD) {
            Boolean containsPassword;
            String newPassword;

            containsPassword = DynamicUtilities.getContainsPassword(rootNodeUI);
            newPassword = DynamicUtilities.getValue(rootNodeUI, null);

            // The constructor used depends on which of the two attributes the XML contains.
            if (containsPassword != null && newPassword != null) {
                component = new DynamicElementPasswordField(containsPassword.booleanValue(), newPassword);
            } else if (containsPassword != null) {
                component = new DynamicElementPasswordField(containsPassword.booleanValue());
            } else if (newPassword != null) {
                component = new DynamicElementPasswordField(newPassword);
            } else {
                component = new DynamicElementPasswordField();
            }
            textFilter = new TimeEditDefaultTextFilter();
            textFilter.setLength(DynamicUtilities.getLengthEncoding(rootNodeUI, "UTF-8"),
                                 Math.max(0, DynamicUtilities.getMin(rootNodeUI, 0)),
                                 Math.max(0, DynamicUtilities.getMax(rootNodeUI, 0)));
            int min, max;
            min = Math.max(0, DynamicUtilities.getMinChar(rootNodeUI, 0));
            max = Math.max(0, DynamicUtilities.getMaxChar(rootNodeUI, 0));
            if (min != 0 || max != 0) {
                textFilter.setCharLength(min, max);
            }
            textFilter.setValidPattern(DynamicUtilities.getValid(rootNodeUI, ""));
            textFilter.setReplacePattern(DynamicUtilities.getPattern(rootNodeUI, null),
                                         DynamicUtilities.getReplace(rootNodeUI, null));
            new TimeEditDocumentFilter((DynamicElementPasswordField)component, textFilter);
            callResize = false;

            // The password field reports edits through its own listener interface instead of a
            // document listener.
            if (submit != null) ((DynamicElementPasswordField)component).addActionListener(this);
            if (sendModificationEvent) ((DynamicElementPasswordField)component).addDynamicElementPasswordFieldListener(this);
        } else if (elementType == ELEMENT.TEXTAREA) {
            vScroll = DynamicUtilities.getVScroll(rootNodeUI, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            hScroll = DynamicUtilities.getHScroll(rootNodeUI, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            // Rows and columns of 0 leave the size to the layout. The caret is put at 0 so the
            // start of a long text is visible.
            component = new JTextArea(rootNodeUI.getValue(), 0, 0);
            ((JTextArea)component).setCaretPosition(0);
            final boolean activeLineWrap = DynamicUtilities.getLineWrap(rootNodeUI, true);
            // Monospaced takes precedence. Under the Windows look and feel, the area otherwise
            // takes the text field font so both kinds of field look alike.
            if (DynamicUtilities.getMonospaced(rootNodeUI, false)) {
                ((JTextArea)component).setFont(new Font("Monospaced", Font.PLAIN, 11));
            } else if (getDynamicRootComponent().isWindowsLAF()) {
                final Font textFont = UIManager.getFont("TextField.font");
                if (textFont != null) {
                    ((JTextArea)component).setFont(textFont);
                }
            }
            if (! DynamicUtilities.getOpaque(rootNodeUI, true)) {
                ((JTextArea)component).setOpaque(false);
            }
            ((JTextArea)component).setLineWrap(activeLineWrap);
            ((JTextArea)component).setWrapStyleWord(activeLineWrap);
            final boolean allowTab = DynamicUtilities.getAllowTab(rootNodeUI, false);
            final int tabSize = DynamicUtilities.getTabSize(rootNodeUI, 0);
            // Without allowTab, Tab is consumed so it is not inserted as text, and focus moves on
            // as in other fields. The tab width is only applied when tabs may be typed.
            if (! allowTab) {
                ((JTextArea)component).addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent keyEvent) {
                        if (keyEvent.getKeyCode() == KeyEvent.VK_TAB && ! keyEvent.isShiftDown()) {
                            keyEvent.consume();
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                        }
                        if (keyEvent.getKeyCode() == KeyEvent.VK_TAB && keyEvent.isShiftDown()) {
                            keyEvent.consume();
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
                        }
                    }
                });
            } else if (tabSize != 0) {
                ((JTextArea)component).setTabSize(tabSize);
            }

            textFilter = new TimeEditDefaultTextFilter();
            textFilter.setLength(DynamicUtilities.getLengthEncoding(rootNodeUI, "UTF-8"),
                                 Math.max(0, DynamicUtilities.getMin(rootNodeUI, 0)),
                                 Math.max(0, DynamicUtilities.getMax(rootNodeUI, 0)));
            int min, max;
            min = Math.max(0, DynamicUtilities.getMinChar(rootNodeUI, 0));
            max = Math.max(0, DynamicUtilities.getMaxChar(rootNodeUI, 0));
            if (min != 0 || max != 0) {
                textFilter.setCharLength(min, max);
            }
            textFilter.setValidPattern(DynamicUtilities.getValid(rootNodeUI, ""));
            textFilter.setReplacePattern(DynamicUtilities.getPattern(rootNodeUI, null),
                                         DynamicUtilities.getReplace(rootNodeUI, null));
            new TimeEditDocumentFilter((JTextArea)component, textFilter);

            callResize = false;
            if (sendModificationEvent) ((JTextArea)component).getDocument().addDocumentListener(this);
        } else if (elementType == ELEMENT.SLIDER) {
            int sliderMin = DynamicUtilities.getMin(rootNodeUI, 0);
            int sliderMax = DynamicUtilities.getMax(rootNodeUI, 100);
            // An inverted range collapses to a single value, so min 10 and max 5 becomes 10 to 10.
            // The start value is then clamped into the range, because the slider model throws
            // IllegalArgumentException for a value outside it.
            if (sliderMax < sliderMin) sliderMax = sliderMin;
            int sliderValue = DynamicUtilities.getValueAsInt(rootNodeUI, sliderMin);
            if (sliderValue < sliderMin) sliderValue = sliderMin;
            if (sliderValue > sliderMax) sliderValue = sliderMax;
            int minorTick = DynamicUtilities.getMinorTick(rootNodeUI, 0);
            int majorTick = DynamicUtilities.getMajorTick(rootNodeUI, 0);
            JSlider slider;
            slider = new JSlider(DynamicUtilities.getHorizontal(rootNodeUI, true) ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL,
                                 sliderMin, sliderMax, sliderValue);
            slider.setPaintTrack(true);
            // A tick value of 0 or less means no ticks of that kind. Snapping is only read when
            // some ticks are painted.
            if (majorTick > 0) slider.setMajorTickSpacing(majorTick);
            if (minorTick > 0) slider.setMinorTickSpacing(minorTick);
            if (minorTick > 0 || majorTick > 0) {
                slider.setPaintTicks(true);
                slider.setSnapToTicks(DynamicUtilities.getSnapToTicks(rootNodeUI, false));
            }
            // Labels are only considered when major ticks exist. Without them the slider keeps its
            // default label setting.
            if (majorTick > 0) {
                if (DynamicUtilities.getPaintLabels(rootNodeUI, false)) {
                    int fontSize = DynamicUtilities.getFontSize(rootNodeUI);
                    Hashtable<Integer,JLabel> labelTable = new Hashtable<Integer,JLabel>();
                    JLabel label;
                    int i = sliderMin;
                    // A do-while, so there is always at least one label, at the minimum. Example:
                    // range 0 to 90 with major tick 25 gives labels 0, 25, 50 and 75. The maximum
                    // gets a label only when it lies a whole number of ticks from the minimum.
                    do {
                        label = new JLabel(Integer.toString(i));
                        DynamicUtilities.resizeComponent(fontSize, getDynamicRootComponent(), label);
                        labelTable.put(Integer.valueOf(i), label);
                        i += majorTick;
                    } while (i <= sliderMax);
                    slider.setLabelTable(labelTable);
                    slider.setPaintLabels(true);
                } else {
                    slider.setPaintLabels(false);
                }
            }
            component = slider;
    
            if (submit != null || sendModificationEvent) {
                ((JSlider)component).addChangeListener(this);
            }
        } else if (elementType == ELEMENT.SPINNER) {

            int spinnerMin = DynamicUtilities.getMin(rootNodeUI, 0);
            int spinnerMax = DynamicUtilities.getMax(rootNodeUI, 100);
            // Same clamping as the slider. SpinnerNumberModel throws IllegalArgumentException when
            // the value lies outside minimum and maximum.
            if (spinnerMin > spinnerMax) spinnerMax = spinnerMin;
            int spinnerValue = DynamicUtilities.getValueAsInt(rootNodeUI, spinnerMin);
            if (spinnerValue < spinnerMin) spinnerValue = spinnerMin;
            if (spinnerValue > spinnerMax) spinnerValue = spinnerMax;
            int step = DynamicUtilities.getStep(rootNodeUI, 1);
            SpinnerNumberModel model;
            model = new SpinnerNumberModel(spinnerValue, spinnerMin, spinnerMax, step);
            // The editor pattern shows plain digits, with a leading minus for negatives and no
            // grouping separators.
            component = new JSpinner(model);
            ((JSpinner)component).setEditor(new JSpinner.NumberEditor(((JSpinner)component), "#########;-#########"));
            if (submit != null || sendModificationEvent) {
                ((JSpinner)component).addChangeListener(this);
                // Enter in the editor's text field goes to actionPerformed, which commits the
                // typed text.
                final JComponent editor = ((JSpinner)component).getEditor();
                if (editor instanceof JSpinner.DefaultEditor) {
                    ((JSpinner.DefaultEditor)editor).getTextField().addActionListener(this);
                }
            }
        } else if (elementType == ELEMENT.DATESPINNER) {
            Date spinnerMinDate;
            int spinnerMin = DynamicUtilities.getMin(rootNodeUI, -1);
            // A negative or missing bound becomes null, which SpinnerDateModel treats as
            // unbounded.
            if (spinnerMin < 0) {
                spinnerMinDate = null;
            } else {
                spinnerMinDate = DynamicUtilities.timeEditDaysToDate(spinnerMin);
            }
            Date spinnerMaxDate;
            int spinnerMax = DynamicUtilities.getMax(rootNodeUI, -1);
            if (spinnerMax < 0) {
                spinnerMaxDate = null;
            } else {
                spinnerMaxDate = DynamicUtilities.timeEditDaysToDate(spinnerMax);
            }
            Date spinnerValueDate;
            int spinnerValue = DynamicUtilities.getValueAsInt(rootNodeUI, -1);
            spinnerValueDate = DynamicUtilities.timeEditDaysToDate(spinnerValue);
            if (spinnerMinDate != null && spinnerValueDate.before(spinnerMinDate)) spinnerValueDate = spinnerMinDate;
            if (spinnerMaxDate != null && spinnerValueDate.after(spinnerMaxDate)) spinnerValueDate = spinnerMaxDate;
            String dateFormat = DynamicUtilities.getDateFormat(rootNodeUI);
            // A missing or empty format falls back to year-month-day with a four-digit year.
            if (dateFormat == null || dateFormat.equals("")) {
                dateFormat = "yyyy-MM-dd";
            }
            SpinnerDateModel model;
            // Each arrow step moves the date by one day. The constructor requires the value to lie
            // between start and end where these are set.
            model = new SpinnerDateModel(spinnerValueDate, spinnerMinDate, spinnerMaxDate, Calendar.DAY_OF_MONTH);
            if (spinnerMinDate != null) {
                model.setStart(spinnerMinDate);
            }
            if (spinnerMaxDate != null) {
                model.setEnd(spinnerMaxDate);
            }
            model.setValue(spinnerValueDate);

            component = new JSpinner(model);
            JSpinner.DateEditor editor;
            editor = new JSpinner.DateEditor(((JSpinner)component), dateFormat);
            ((JSpinner)component).setEditor(editor);
            if (submit != null || sendModificationEvent) {
                ((JSpinner)component).addChangeListener(this);
                editor.getTextField().addActionListener(this);
            }
        } else {
            // Any other element becomes a space. This includes a null elementType for a tag that
            // matches no type.
            component = new DynamicElementSpace(rootNodeUI, getDynamicRootComponent().getBorderLineColor());
        }
        if (component != null) {
            if (tabFocusable != null) {
                component.setFocusable(tabFocusable.booleanValue());
            }
            // Font size and XML attributes go to the inner component before it is wrapped in a
            // scroll pane.
            DynamicUtilities.resizeComponent(DynamicUtilities.getFontSize(rootNodeUI), getDynamicRootComponent(), component);
            DynamicUtilities.addAttributes(rootNodeUI, component);
            if (callResize && getDynamicRootComponent().getBackgroundColor() != null) {
                component.setBackground(getDynamicRootComponent().getBackgroundColor());
            }
            // 21 and 31 are ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER and
            // HORIZONTAL_SCROLLBAR_NEVER, and the pair is used here to mean "no scroll pane". Only
            // the textarea branch changes them, so every other element is returned without a
            // scroll pane.
            if (vScroll != 21 || hScroll != 31) {
                vScroll = DynamicUtilities.getVScroll(rootNodeUI, vScroll);
                hScroll = DynamicUtilities.getHScroll(rootNodeUI, hScroll);
                // The XML can still ask for no scroll bars in both directions. In that case the
                // text area is placed directly and the list stays empty.
                if (vScroll != 21 || hScroll != 31) {
                    final JScrollPane scrollPane;
                    scrollPane = new JScrollPane(component, vScroll, hScroll);
                    scrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
                    newScrollPane.add(scrollPane);
                }
            }
        }
        return component;
    }
    /**
     * Request focus for the component if the element wants focus
     * 
     * @return the result of the focus request if the element wants focus otherwise false
     */
    @Override
    public boolean focusComponent() {
        // Focus is only requested while the flag is set. clearFocus resets it after focus has been
        // applied, and a label update reads it again from the XML.
        if (focus) return component.requestFocusInWindow();
        return false;
    }
    /**
     * Marks that this component has applied focus
     */
    @Override
    public void clearFocus() {
        focus = false;
    }
    /**
     * This method is called before a DynamicComponent is drawn.
     * 
     * @param data information passed from the previous component
     * @param parentComponent The parent component
     * @return always true
     */
    @Override
    public boolean drawTopSeparator(Object data, DynamicComponent parentComponent) {
        return true;
    }
    /**
     * Send the event to belongs to this component.
     * 
     * @param actionEvent The event which will decode into the dynamic event
     */
    private void doEvent(AWTEvent actionEvent) {
        doEvent(actionEvent, null);
    }
    /**
     * Send the event to belongs to this component
     * 
     * @param elementEvent The event which will decode into the dynamic event
     */
    private void doEvent(EventObject elementEvent) {
        doEvent(null, elementEvent);
    }
    /**
     * Send the event to belongs to this component
     * 
     * @param actionEvent The event which will decode into the dynamic event
     * @param elementEvent The event which will decode into the dynamic event
     */
    private void doEvent(AWTEvent actionEvent, EventObject elementEvent) {
        int eventType;
        // Text elements send SUBMIT, the checkbox sends CHECK or UNCHECK, and everything else
        // sends CLICK.
        if (elementType == ELEMENT.LABEL) {
            eventType = DynamicEvent.CLICK;
        } else if (elementType == ELEMENT.BUTTON) {
            eventType = DynamicEvent.CLICK;
        } else if (elementType == ELEMENT.CHECKBOX) {
            // The checkbox state is read after the click, so CHECK means the box is now selected.
            if (((JCheckBox)component).isSelected())
                eventType = DynamicEvent.CHECK;
            else
                eventType = DynamicEvent.UNCHECK;
        } else if (elementType == ELEMENT.RADIOBUTTON) {
            eventType = DynamicEvent.CLICK;
        } else if (elementType == ELEMENT.TEXTFIELD) {
            eventType = DynamicEvent.SUBMIT;
        } else if (elementType == ELEMENT.PASSWORDFIELD) {
            eventType = DynamicEvent.SUBMIT;
        } else if (elementType == ELEMENT.TEXTAREA) {
            eventType = DynamicEvent.SUBMIT;
        } else if (elementType == ELEMENT.SLIDER) {
            eventType = DynamicEvent.CLICK;
        } else if (elementType == ELEMENT.SPINNER) {
            eventType = DynamicEvent.CLICK;
        } else if (elementType == ELEMENT.DATESPINNER) {
            eventType = DynamicEvent.CLICK;
        } else {
            eventType = DynamicEvent.CLICK;
        }

        TimeEditModifier modifier = null;
        // Only action events carry modifier keys. Change events pass no modifier.
        if(actionEvent instanceof ActionEvent) {
            modifier = new TimeEditModifier(OperatingSystem.getInstance().isMacintosh(),
                                            (ActionEvent)actionEvent);
        }
        getDynamicRootComponent().dynamicEventOccurred(this, null, eventType, submit, modifier);
    }
    // Interfaces for components
    /**
     * actionPerformed is invoked when a button is clicked, the Enter key is
     * pressed or the event timer fires. This method sends a modification event
     * if sendModificationEvent is true and then the submit event. For spinners
     * the edited value is committed and the submit event is sent when the
     * event timer fires.
     * 
     * @param newStateChange The ActionEvent
     */
    @Override
    public void actionPerformed(final ActionEvent newStateChange) {
        // Timer ticks also arrive here. With sendModificationEvent set, a spinner reports a
        // modification on the change and again when the timer fires.
        if (sendModificationEvent && getDynamicRootComponent() != null) {
            getDynamicRootComponent().modificationOccurred(this);
        }
        if (submit != null) {
            // Timer tick. A javax.swing.Timer repeats by default, so it is stopped here to give
            // one event for each burst of spinner changes.
            if (newStateChange.getSource() == eventTimer) { // Does not wait focus event before eventTimer event occurs
                if (eventTimer.isRunning()) {
                    eventTimer.stop();
                }
                doEvent(newStateChange);
            } else {                        // Wait focus event before event occurs
                // For spinners, Enter in the editor only commits the typed text. If the value
                // changes, stateChanged restarts the timer, and the event is sent by the timer
                // tick instead of here. Text that does not parse is dropped silently and the last
                // valid value stays.
                if (elementType == ELEMENT.DATESPINNER || elementType == ELEMENT.SPINNER) {
                    try {
                        final JComponent editor = ((JSpinner)component).getEditor();
                        if (editor instanceof JSpinner.DefaultEditor) {
                            ((JSpinner.DefaultEditor)editor).commitEdit();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    doEvent(newStateChange);
                }
            }
        }
    }
    /**
     * stateChanged is called when the value of a slider, spinner or date
     * spinner changes. For spinners the event is delayed by the event timer.
     *
     * @param newChangeEvent The ChangeEvent
     */
    @Override
    public void stateChanged(final ChangeEvent newChangeEvent) {
        if (sendModificationEvent) {
            getDynamicRootComponent().modificationOccurred(this);
        }
        if (submit != null) {
            if (elementType == ELEMENT.DATESPINNER || elementType == ELEMENT.SPINNER) {
                // Each change restarts the SUBMIT_DELAY timer. Holding an arrow key for ten steps
                // in a row gives a single event, 200 ms after the last step.
                eventTimer.restart();
            } else {
                // Sliders send an event on every value change, including each step while the thumb
                // is dragged.
                doEvent(newChangeEvent);
            }
        }
    }
    /**
     * modificationOccurred is also invoked when the text is modified in the
     * passwordfield.
     */
    @Override
    public void modificationOccurred(DynamicElementPasswordField passwordField) {
        if (sendModificationEvent) {
            getDynamicRootComponent().modificationOccurred(this);
        }
    }
    /**
     * insertUpdate is invoked when the text is modified in the textfield and
     * textarea when the text is modified.
     * @param documentEvent The DocumentEvent
     */
    @Override
    public void insertUpdate(final DocumentEvent documentEvent) {
        if (sendModificationEvent) {
            getDynamicRootComponent().modificationOccurred(this);
        }
    }
    /**
     * removeUpdate is invoked when the text is modified in the textfield and
     * textarea when the text is modified.
     * @param documentEvent The DocumentEvent
     */
    @Override
    public void removeUpdate(final DocumentEvent documentEvent) {
        if (sendModificationEvent) {
            getDynamicRootComponent().modificationOccurred(this);
        }
    }
    /**
     * changedUpdate is invoked when the text is modified in the textfield and
     * textarea when the text is modified.
     * @param documentEvent The DocumentEvent
     */
    @Override
    public void changedUpdate(final DocumentEvent documentEvent) {
        if (sendModificationEvent) {
            getDynamicRootComponent().modificationOccurred(this);
        }
    }
    /**
     * Create the XML content for the current element
     * 
     * @param xmlType There are three cases when the element can make
     * element.toXML(XML_COMPLETE): The XML code describes the current state of the component
     * element.toXML(XML_SUBMIT): The XML code describes the current state of the component
     *                             when user has made an event and the submit tag has
     *                             been activated
     * element.toXML(XML_VALUE): The XML code describes the current state of the component
     *                           when the user has made an event and a not submit
     *                           element has been activated
     * @return The XML description for the current component
     */
    public XMLNode toXML(int xmlType) {
        // A space only yields a node for XML_COMPLETE. For XML_SUBMIT and XML_VALUE it falls
        // through to null, and a label also yields null for XML_VALUE.
        if (xmlType == XML_COMPLETE && elementType == ELEMENT.SPACE) {
            return createNewXML();
        } else if (xmlType != XML_VALUE && elementType == ELEMENT.LABEL) {
            final XMLNode xmlNode = createNewXML();
            if (xmlType == XML_SUBMIT) {
                xmlNode.addAttribute("value", 1);
            } else {
                xmlNode.addAttribute("title", ((JLabel)component).getText());
            }
            return xmlNode;
        } else if (elementType == ELEMENT.BUTTON) {
            // A button gives a bare node for XML_COMPLETE. It adds value 1 when it caused the
            // submit, and its enabled state when collected for another element's submit.
            final XMLNode xmlNode = createNewXML();
            if (xmlType == XML_SUBMIT) {
                xmlNode.addAttribute("value", 1);
            } else if (xmlType == XML_VALUE) {
                xmlNode.addAttribute("enabled", component.isEnabled() ? 1 : 0);
            }
            return xmlNode;
        } else if (elementType == ELEMENT.CHECKBOX) {
            final XMLNode xmlNode = createNewXML();
            xmlNode.addAttribute("value", ((JCheckBox)component).isSelected() ? 1 : 0);
            return xmlNode;
        } else if (elementType == ELEMENT.RADIOBUTTON) {
            final XMLNode xmlNode = createNewXML();
            xmlNode.addAttribute("value", ((JRadioButton)component).isSelected() ? 1 : 0);
            return xmlNode;
        } else if (elementType == ELEMENT.TEXTFIELD) {
            final XMLNode xmlNode = createNewXML();
            xmlNode.addAttribute("value", ((JTextField)component).getText());
            return xmlNode;
        } else if (elementType == ELEMENT.PASSWORDFIELD) {
            final XMLNode xmlNode = createNewXML();
            final char password[] = ((DynamicElementPasswordField)component).getPassword();
            // No value attribute is written when the field returns no password.
            if (password != null) {
                xmlNode.addAttribute("value", new String(password));
            }
            return xmlNode;
        } else if (elementType == ELEMENT.TEXTAREA) {
            final XMLNode xmlNode = createNewXML();
            // The text area content goes into the node text, not a value attribute.
            // updateComponent reads it back the same way.
            xmlNode.setValue(((JTextArea)component).getText());
            return xmlNode;
        } else if (elementType == ELEMENT.SLIDER) {
            final XMLNode xmlNode = createNewXML();
            xmlNode.addAttribute("value", ((JSlider)component).getValue());
            return xmlNode;
        } else if (elementType == ELEMENT.SPINNER) {
            final XMLNode xmlNode = createNewXML();
            xmlNode.addAttribute("value", ((JSpinner)component).getValue());
            return xmlNode;
        } else if (elementType == ELEMENT.DATESPINNER) {
            final XMLNode xmlNode = createNewXML();
            // The date is sent back as a day number, the same unit the XML uses for min, max and
            // value.
            xmlNode.addAttribute("value", DynamicUtilities.dateToTimeEditDays((Date)((JSpinner)component).getValue()));
            return xmlNode;
        } else {
            return null;
        }
    }
    // Interfaces for DynamicGroupComponent
    /**
     * Called when a group this element belongs to has been modified. The
     * current component will be enabled.
     *
     * @param parentComponent The component where the modification occurred
     * @param data information passed from the previous component
     */
    @Override
    public void modificationOccurred(DynamicComponent parentComponent, Object data) {
        // A group modification only ever enables the component. Nothing in this method disables
        // it.
        enabled = true;
        component.setEnabled(enabled);
    }
    // Interfaces DynamicParentComponent
    /**
     * This element is never a submit parent.
     *
     * @return always false
     */
    @Override
    public boolean isSubmitParent(Object data) {
        return false;
    }
    /**
     * Get the XML event code for the current element, which is
     * toXML(XML_SUBMIT).
     * 
     * @param data information passed from the previous component
     * @param dynamicEvent The event that occurred
     * @return XML-code for the event that has been called
     */
    @Override
    public XMLNode getEventXML(Object data, final DynamicEvent dynamicEvent) {
        // Every event from this element is reported with the XML_SUBMIT content.
        return toXML(XML_SUBMIT);
    }
    /**
     * When the parent component is a submit and is going to collect XML data from
     * the group, then this method is called.
     * 
     * @param submit If this element is a member of the submit then its data is requested
     * @param memberFlag If this is the group representing the submit then send all the members or just the submit member
     * @return The XML value of this element if it is a member of the submit otherwise null
     */
    @Override
    public XMLNode getComponentXML(final DynamicSubmit submit, final boolean memberFlag) {
        if (submit.isMember(memberFlag, this)) {
            // Text typed into a spinner but not yet committed is committed first, so the collected
            // value matches what is shown. If the text does not parse, the last valid value is
            // sent.
            try {
                if (component instanceof JSpinner) {
                    ((JSpinner)component).commitEdit();
                }
            } catch (ParseException pe) {
            }
            return toXML(XML_VALUE);
        } else {
            return null;
        }
    }
    /**
     * This element adds nothing to the parent XML.
     * 
     * @param data information passed from the previous component
     * @param xmlNode The XML node received so far
     * @return always null
     */
    @Override
    public XMLNode getParentXML(Object data, XMLNode xmlNode) {
        return null;
    }
    // Interfaces DynamicComponent
    /**
     * Test to see if the component is equal to the XML. This element always
     * returns false.
     *
     * @param xmlNode The XML node for a component in the tag 'td'
     */
    @Override
    public boolean isEqualToNode(XMLNode xmlNode) {
        return false;
    }
    /**
     * This method will create the XML node for this DynamicComponent
     *
     * @return The XML node for this component
     */
     public XMLNode toXML() {
        return toXML(XML_COMPLETE);
     }
     /**
     * If the xml nodes of the tag 'td' has changed, then this method is called.
     * The component is updated if the node matches this element.
     *
     * @param td The XML node for the component tag 'td'
     * @return true if the component was updated otherwise false
     */
    @Override
    public boolean update(XMLNode td) {
        if (isEqualTo(td)) {
            return updateComponent(td);
        } else {
            return false;
        }
    }
    /**
     * The component will be updated with attributes from the td node
     * 
     * @param td The XML node for the component tag 'td'
     * @return true if the updated was successful otherwise false	
     */
    private boolean updateComponent(XMLNode td) {
        if (elementType == ELEMENT.LABEL) {
            enabled = getDynamicRootComponent().getEnabled(td, this, enabled);
            focus = DynamicUtilities.getFocus(td);
            component.setEnabled(enabled);
            // A title missing from the XML leaves the current text unchanged. The same rule holds
            // for the other attributes read in this method.
            String newText = DynamicUtilities.getTitle(td);
            if (newText != null) {
                ((JLabel)component).setText(newText);
            }
            DynamicUtilities.setToolTip(component, td);
            ((DynamicElementLabel)component).setURL(getDynamicRootComponent(), DynamicUtilities.getURL(td, ((DynamicElementLabel)component).getURL()));
            ((DynamicElementLabel)component).setEmail(getDynamicRootComponent(), DynamicUtilities.getEmail(td, ((DynamicElementLabel)component).getEmail()));
        } else if (elementType == ELEMENT.BUTTON) {
            enabled = getDynamicRootComponent().getEnabled(td, this, enabled);
            component.setEnabled(enabled);
            DynamicUtilities.setToolTip(component, td);
            if (component instanceof DynamicElementButton) {
                String newText = DynamicUtilities.getTitle(td);
                if (newText != null) {
                    ((DynamicElementButton)component).setText(newText);
                }
            }
            if (component instanceof DynamicElementImageButton) {
                String imageName = DynamicUtilities.getImage(td);
                if (imageName != null && !imageName.equals("")) {
                    ImageIcon enabledImage = getDynamicRootComponent().getImage(imageName);
                    if (enabledImage != null) {
                        ImageIcon disabledImage = null;
                        imageName = DynamicUtilities.getImageDisabled(td);
                        if (imageName != null && ! imageName.equals("")) {
                            disabledImage = getDynamicRootComponent().getImage(imageName);
                        }
                        ((DynamicElementImageButton)component).setIcon(enabledImage, disabledImage);
                    }
                }
            }
        } else if (elementType == ELEMENT.CHECKBOX) {
            enabled = getDynamicRootComponent().getEnabled(td, this, enabled);
            component.setEnabled(enabled);
            String newText = DynamicUtilities.getTitle(td);
            if (newText != null) {
                ((JCheckBox)component).setText(newText);
            }
            // setSelected only runs on a real change. Selecting a radio button this way makes its
            // ButtonGroup deselect the others.
            boolean oldValue = ((JCheckBox)component).isSelected();
            boolean newValue = DynamicUtilities.getValueAsBoolean(td, oldValue);
            if (newValue != oldValue) {
                ((JCheckBox)component).setSelected(newValue);
            }
            DynamicUtilities.setToolTip(component, td);
        } else if (elementType == ELEMENT.RADIOBUTTON) {
            enabled = getDynamicRootComponent().getEnabled(td, this, enabled);
            component.setEnabled(enabled);
            String newText = DynamicUtilities.getTitle(td);
            if (newText != null) {
                ((JRadioButton)component).setText(newText);
            }
            boolean oldValue = ((JRadioButton)component).isSelected();
            boolean newValue = DynamicUtilities.getValueAsBoolean(td, oldValue);
            if (newValue != oldValue) {
                ((JRadioButton)component).setSelected(newValue);
            }
            DynamicUtilities.setToolTip(component, td);
        } else if (elementType == ELEMENT.TEXTFIELD) {
            // The listener is detached while the value is set from XML, so text put in from the
            // XML is not reported as a user modification. It is attached again at the end of this
            // branch.
            if (sendModificationEvent) ((JTextField)component).getDocument().removeDocumentListener(this);
            enabled = getDynamicRootComponent().getEnabled(td, this, enabled);
            component.setEnabled(enabled);
            // When the XML does not say, the field keeps its current editable state.
            boolean editable = DynamicUtilities.getIsEditable(td, ((JTextField)component).isEditable());
            ((JTextField)component).setEditable(editable);
            ((JTextField)component).setFocusable(enabled);
            String newText = DynamicUtilities.getValue(td, null);
            if (newText != null) {
                // The filter is switched off during setText, so a value coming from the XML is not
                // rejected or rewritten by the length and pattern rules meant for user input.
                if (textFilter != null) {
                    textFilter.setEnabled(false);
                }
                ((JTextField)component).setText(newText);
                if (textFilter != null) {
                    textFilter.setEnabled(true);
                }
            }

            // The constraints are set after the new text, so they only govern later user edits.
            if (textFilter != null) {
                textFilter.setLength(DynamicUtilities.getLengthEncoding(td, "UTF-8"),
                                     Math.max(0, DynamicUtilities.getMin(td, 0)),
                                     Math.max(0, DynamicUtilities.getMax(td, 0)));
                int min, max;
                min = Math.max(0, DynamicUtilities.getMinChar(td, 0));
                max = Math.max(0, DynamicUtilities.getMaxChar(td, 0));
                if (min != 0 || max != 0) {
                    textFilter.setCharLength(min, max);
                }
                textFilter.setValidPattern(DynamicUtilities.getValid(td, ""));
                textFilter.setReplacePattern(DynamicUtilities.getPattern(td, null),
                                             DynamicUtilities.getReplace(td, null));
            }
            DynamicUtilities.setToolTip(component, td);
            ((DynamicElementTextField)component).setURL(getDynamicRootComponent(), DynamicUtilities.getIsURL(td, ((DynamicElementTextField)component).isURL()));
            ((DynamicElementTextField)component).setEmail(getDynamicRootComponent(), DynamicUtilities.getIsEmail(td, ((DynamicElementTextField)component).isEmail()));
            if (sendModificationEvent) ((JTextField)component).getDocument().addDocumentListener(this);
        } else if (elementType == ELEMENT.PASSWORDFIELD) {
            if (sendModificationEvent) ((DynamicElementPasswordField)component).removeDynamicElementPasswordFieldListener(this);
            enabled = getDynamicRootComponent().getEnabled(td, this, enabled);
            component.setEnabled(enabled);
            // Unlike the text field and the text area, the password field only takes focus when it
            // is both enabled and editable.
            boolean editable = DynamicUtilities.getIsEditable(td, ((DynamicElementPasswordField)component).isEditable());
            ((DynamicElementPasswordField)component).setEditable(editable);
            ((DynamicElementPasswordField)component).setFocusable(enabled && editable);
            Boolean containsPassword;
            String newPassword;

            containsPassword = DynamicUtilities.getContainsPassword(td);
            newPassword = DynamicUtilities.getValue(td, null);

            if (containsPassword != null && newPassword != null) {
                ((DynamicElementPasswordField)component).setPassword(containsPassword.booleanValue(), newPassword);
            } else if (containsPassword != null) {
                ((DynamicElementPasswordField)component).setPassword(containsPassword.booleanValue());

            } else if (newPassword != null) {
                ((DynamicElementPasswordField)component).setPassword(newPassword);
            }
            if (textFilter != null) {
                textFilter.setLength(DynamicUtilities.getLengthEncoding(td, "UTF-8"),
                                     Math.max(0, DynamicUtilities.getMin(td, 0)),
                                     Math.max(0, DynamicUtilities.getMax(td, 0)));
                int min, max;
                min = Math.max(0, DynamicUtilities.getMinChar(td, 0));
                max = Math.max(0, DynamicUtilities.getMaxChar(td, 0));
                if (min != 0 || max != 0) {
                    textFilter.setCharLength(min, max);
                }
                textFilter.setValidPattern(DynamicUtilities.getValid(td, ""));
                textFilter.setReplacePattern(DynamicUtilities.getPattern(td, null),
                                             DynamicUtilities.getReplace(td, null));
            }
            DynamicUtilities.setToolTip(component, td);
            if (sendModificationEvent) ((DynamicElementPasswordField)component).addDynamicElementPasswordFieldListener(this);
        } else if (elementType == ELEMENT.TEXTAREA) {
            if (sendModificationEvent) ((JTextArea)component).getDocument().removeDocumentListener(this);
            enabled = getDynamicRootComponent().getEnabled(td, this, enabled);
            component.setEnabled(enabled);
            boolean editable = DynamicUtilities.getIsEditable(td, ((JTextArea)component).isEditable());
            ((JTextArea)component).setEditable(editable);
            ((JTextArea)component).setFocusable(enabled);
            // The text area reads the node text, matching what toXML writes.
            String newText = td.getValue();
            if (newText != null) {
                if (textFilter != null) {
                    textFilter.setEnabled(false);
                }
                ((JTextArea)component).setText(newText);
                ((JTextArea)component).setCaretPosition(0);
                if (textFilter != null) {
                    textFilter.setEnabled(true);
                }
            }
            if (textFilter != null) {
                textFilter.setLength(DynamicUtilities.getLengthEncoding(td, "UTF-8"),
                                     Math.max(0, DynamicUtilities.getMin(td, 0)),
                                     Math.max(0, DynamicUtilities.getMax(td, 0)));
                int min, max;
                min = Math.max(0, DynamicUtilities.getMinChar(td, 0));
                max = Math.max(0, DynamicUtilities.getMaxChar(td, 0));
                if (min != 0 || max != 0) {
                    textFilter.setCharLength(min, max);
                }
                textFilter.setValidPattern(DynamicUtilities.getValid(td, ""));
                textFilter.setReplacePattern(DynamicUtilities.getPattern(td, null),
                                             DynamicUtilities.getReplace(td, null));
            }
            DynamicUtilities.setToolTip(component, td);
            if (sendModificationEvent) ((JTextArea)component).getDocument().addDocumentListener(this);
        } else if (elementType == ELEMENT.SLIDER) {
            enabled = getDynamicRootComponent().getEnabled(td, this, enabled);
            component.setEnabled(enabled);

            int oldMin = ((JSlider)component).getMinimum();
            int oldMax = ((JSlider)component).getMaximum();
            int oldValue = ((JSlider)component).getValue();
            int newValue = DynamicUtilities.getValueAsInt(td, oldValue );
            // Only the value is updated. A value outside the slider's current minimum and maximum
            // is ignored, and the bounds are never changed after creation.
            if (newValue >= oldMin && newValue <= oldMax) {
                if (newValue != oldValue) {
                    // setValue fires stateChanged. The listener is removed around it so the update
                    // does not produce a submit.
                    if (submit != null || sendModificationEvent) {
                        ((JSlider)component).removeChangeListener(this);
                    }
                    ((JSlider)component).setValue(newValue);
                    if (submit != null || sendModificationEvent) {
                        ((JSlider)component).addChangeListener(this);
                    }
                }
            }
            DynamicUtilities.setToolTip(component, td);
        } else if (elementType == ELEMENT.SPINNER) {
            if (sendModificationEvent) ((JSpinner)component).removeChangeListener(this);
            enabled = getDynamicRootComponent().getEnabled(td, this, enabled);
            component.setEnabled(enabled);
            // The casts rely on the model built in newComponent, which holds Integer values.
            int oldMin = ((Integer)((SpinnerNumberModel)((JSpinner)component).getModel()).getMinimum()).intValue();
            int newMin = DynamicUtilities.getMin(td, oldMin);
            int oldMax = ((Integer)((SpinnerNumberModel)((JSpinner)component).getModel()).getMaximum()).intValue();
            int newMax = DynamicUtilities.getMax(td, oldMax);
            int oldStep = ((Integer)((SpinnerNumberModel)((JSpinner)component).getModel()).getStepSize()).intValue();
            int newStep = DynamicUtilities.getStep(td, oldStep);
            int oldValue = ((Integer)((JSpinner)component).getValue()).intValue();
            int newValue = DynamicUtilities.getValueAsInt(td, oldValue);
            // An inverted range collapses to the minimum, and a step below 1 becomes 1. The model
            // is therefore never given an inverted range or a zero or negative step.
            if (newMax < newMin) newMax = newMin;
            if (newStep < 1) newStep = 1;
            // A new value outside the new range falls back to the current value, and if that is
            // also outside, to the new minimum. Example: range 0 to 10 with current 5 and an XML
            // value of 20 keeps 5. A new range of 20 to 30 with current 5 gives 20.
            if (newValue < newMin || newValue > newMax) {
                newValue = oldValue;
            }
            if (newValue < newMin || newValue > newMax) {
                newValue = newMin;
            }
            // The listener is detached while the model changes, so changes made from the XML do
            // not start the timer or send a submit.
            if (oldMin != newMin || oldMax != newMax || oldStep != newStep || oldValue != newValue) {
                if (submit != null || sendModificationEvent) {
                    ((JSpinner)component).removeChangeListener(this);
                }
                // Each setter runs only for a field that actually changed.
                if (oldMin != newMin) {
                    ((SpinnerNumberModel)((JSpinner)component).getModel()).setMinimum(newMin);
                }
                if (oldMax != newMax) {
                    ((SpinnerNumberModel)((JSpinner)component).getModel()).setMaximum(newMax);
                }
                if (oldStep != newStep) {
                    ((SpinnerNumberModel)((JSpinner)component).getModel()).setStepSize(newStep);
                }
                if (oldValue != newValue) {
                    ((JSpinner)component).setValue(new Integer(newValue));
                }
                if (submit != null && ! sendModificationEvent) {
                    ((JSpinner)component).addChangeListener(this);
                }
            }
            DynamicUtilities.setToolTip(component, td);
            if (sendModificationEvent) ((JSpinner)component).addChangeListener(this);
        } else if (elementType == ELEMENT.DATESPINNER) {
            if (sendModificationEvent) ((JSpinner)component).removeChangeListener(this);
            enabled = getDynamicRootComponent().getEnabled(td, this, enabled);
            component.setEnabled(enabled);
            int oldMin = DynamicUtilities.dateToTimeEditDays((Date)((SpinnerDateModel)((JSpinner)component).getModel()).getStart());
            // A negative day number (or no bound, -1) leaves that side unbounded, as in newComponent.
            int newMin = DynamicUtilities.getMin(td, oldMin);

            int oldMax = DynamicUtilities.dateToTimeEditDays((Date)((SpinnerDateModel)((JSpinner)component).getModel()).getEnd());
            int newMax = DynamicUtilities.getMax(td, oldMax);

            int oldValue = DynamicUtilities.dateToTimeEditDays((Date)((JSpinner)component).getValue());
            int newValue = DynamicUtilities.getValueAsInt(td, oldValue);
            // Same fallback as the spinner: an out-of-range value uses the current value, then the
            // minimum (or the maximum when there is no minimum).
            final int low = (newMin < 0) ? Integer.MIN_VALUE : newMin;
            if (newMax >= 0 && newMax < low) newMax = newMin;
            final int high = (newMax < 0) ? Integer.MAX_VALUE : newMax;
            if (newValue < low || newValue > high) {
                newValue = oldValue;
            }
            if (newValue < low || newValue > high) {
                newValue = (newMin >= 0) ? newMin : newMax;
            }
            // Listeners are detached around the model changes, as for the number spinner.
            if (oldMin != newMin || oldMax != newMax || oldValue != newValue) {
                if (submit != null || sendModificationEvent) {
                    ((JSpinner)component).removeChangeListener(this);
                }
                if (oldMin != newMin) {
                    ((SpinnerDateModel)((JSpinner)component).getModel()).setStart((newMin < 0) ? null : DynamicUtilities.timeEditDaysToDate(newMin));
                }
                if (oldMax != newMax) {
                    ((SpinnerDateModel)((JSpinner)component).getModel()).setEnd((newMax < 0) ? null : DynamicUtilities.timeEditDaysToDate(newMax));
                }
                if (oldValue != newValue) {
                    ((JSpinner)component).setValue(DynamicUtilities.timeEditDaysToDate(newValue));
                }
                if (submit != null && ! sendModificationEvent) {
                    ((JSpinner)component).addChangeListener(this);
                }
            }
            DynamicUtilities.setToolTip(component, td);
            if (sendModificationEvent) ((JSpinner)component).addChangeListener(this);
        } else {
            // Space elements have nothing to update and report false.
            return false;
        }
        return true;
    }
    /**
     * Use toXML().toString() instead of super.toString()
     *
     * @return The XML content in a string
     */
    @Override
    public String toString() {
        // Builds the complete XML on every call.
        return toXML().toString();
    }
    /**
     * Get the dynamic component for the current sub-element in XML file which has an UI
     * interface or components for page or groups.
     *
     * @param rootComponent This is the root component
     * @param data Information passed from the previous component
     * @param parentComponent This is the parent component
     * @param node The XML node that contains data about the element
     * @return The dynamic component only if node element is a valid tag name otherwise null is returned
     */
    public static DynamicComponent getDynamicComponent(DynamicComponent rootComponent,
                                                       Object data,
                                                       DynamicComponent parentComponent,
                                                       final XMLNode node) {
        // Every ELEMENT tag is tried. An unknown tag returns null and no element is created.
        boolean isError = true;
        for (final ELEMENT value : ELEMENT.values()) {
            if (DynamicUtilities.compareTag(value.getTag(), node)) {
                isError = false;
            }
        }

        if (isError) {
            return null;
        } else {
            return new DynamicElementComponent(rootComponent, data, node);
        }
    }
}
