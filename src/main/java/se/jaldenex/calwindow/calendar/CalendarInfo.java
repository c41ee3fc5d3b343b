/*
 * Builds and runs a status bar for a calendar window: a panel with left- and right-aligned message
 * labels and an optional search field with a label or icon, all coloured from the window's
 * ColorPrefs. updateItems applies an XML update: it sets the texts, shows or hides the search
 * field, sets the search options, and for a recognised kind starts a colour fade that steps from
 * that kind's colours back to the normal ones on each fadeTimer tick. Edits in the search field
 * restart a one-second timer. Enter, that timer or loss of focus call submitSearch, which sends
 * the text to the window as an info event. lastSubmitValue is shared state that keeps unchanged or
 * code-set text from being sent again.
 */
package se.jaldenex.calwindow.calendar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.jaldenex.calwindow.CalendarWindow;
import se.jaldenex.calwindow.color.ColorPrefs;
import se.jaldenex.general.MouseEventUtil;
import se.jaldenex.general.TimeEditTimer;
import se.jaldenex.main.TimeEditMain;
import se.jaldenex.window.border.TimeEditBorder;
import se.jaldenex.xml.XMLNode;

public class CalendarInfo implements ActionListener, MouseListener, FocusListener, DocumentListener {


    private final static int TIMER = 50;
    private final static int INITIAL_STEPS = 40;
    /**
     * Number of colours in each fade: 50 * 40 / 100 = 20. After the first colour is painted, the
     * remaining 19 are painted one per fadeTimer tick.
     */
    private final static int FADE_STEPS = TIMER * INITIAL_STEPS / 100;
    /**
     * Delay after the last edit before the auto search fires; each edit restarts the timer, so
     * steady typing holds it off.
     */
    private final static int AUTO_SEARCH_TIMEOUT = 1000; // Milliseconds
    private final static int SEARCH_FIELD_COLUMNS = 10;

    // Constants for submitSearch
    private final static int SEARCH_RETURN = 0;
    /**
     * SEARCH_RETURN always sends the text. SEARCH_TAB and SEARCH_AUTO send only when the text
     * differs from lastSubmitValue, and SEARCH_AUTO is also dropped while auto search is off.
     */
    private final static int SEARCH_TAB = 1;
    private final static int SEARCH_AUTO = 2;

    private final Color BORDER_COLOR;
    private final Color SEARCH_BACKGROUND;
    private final Color SEARCH_FOREGROUND;
    private final Color BACKGROUND;
    private final Color FOREGROUND;
    private final Color ERROR_BG;
    private final Color ERROR_FG;
    private final Color WARNING_BG;
    private final Color WARNING_FG;
    private final Color INFO_BG;
    private final Color INFO_FG;
    private final Color CONFIRMATION_BG;
    private final Color CONFIRMATION_FG;

    private TimeEditMain main;
    private CalendarWindow window;
    private Calendar calendar;

    private final JPanel view;            // The inner view
    private final JPanel mainPanel;       // The inner view = mainPanel + textPanel
    private final JPanel textPanel;       // The panel for the search field
    private final JLabel infoLeft;
    private final JLabel infoRight;
    private final JLabel searchLabel;
    private final JTextField searchField; // The search field

    /**
     * Fires submitSearch(SEARCH_AUTO) through actionPerformed. A Swing Timer repeats by default,
     * but submitSearch stops it, so it fires once per pause in typing.
     */
    private final Timer autoSearchTimer;
    private final TimeEditTimer fadeTimer;

    /**
     * fadeIndex is the next colour to paint from fadeBackground/fadeForeground, which both hold
     * FADE_STEPS colours. Clearing fade makes the next fadeTimer tick stop the timer.
     */
    private int fadeIndex;
    private Color[] fadeBackground;
    private Color[] fadeForeground;
    private boolean fade;

    /**
     * displaySearchField tracks whether textPanel is in view; the three other flags are set from
     * the search element's attributes in updateItems.
     */
    private boolean displaySearchField;
    private boolean autoSearchField;
    private boolean autoSelectSearchField;
    private boolean clearSearchFieldOnLosingFocus;

    private final ImageIcon searchIcon;
    /**
     * The text last sent, or last set by code. Focus-loss and auto submits are skipped while the
     * field still equals it.
     */
    private String lastSubmitValue;

    /**
     * Builds the component tree: view holds mainPanel in the centre, and textPanel joins its east
     * side only when the search field is shown. displayLabelLeft puts searchLabel before or after
     * the field, with a 4-pixel gap on the side facing it.
     */
    public CalendarInfo(CalendarWindow window, TimeEditMain main, Calendar calendar, ImageIcon searchIcon,
                        boolean displayLabelLeft) {
        this.window = window;
        this.main = main;
        this.calendar = calendar;
        this.searchIcon = searchIcon;

        ColorPrefs colorPrefs = this.window.getColorPrefs();
        this.BORDER_COLOR = colorPrefs.getInfoBorderColor();
        this.SEARCH_BACKGROUND = colorPrefs.getInfoSearchBackground();
        this.SEARCH_FOREGROUND = colorPrefs.getInfoSearchForeground();
        this.BACKGROUND = colorPrefs.getInfoBackground();
        this.FOREGROUND = colorPrefs.getInfoForeground();
        this.ERROR_BG = colorPrefs.getInfoErrorBackground();
        this.ERROR_FG = colorPrefs.getInfoErrorForeground();
        this.WARNING_BG = colorPrefs.getInfoWarningBackground();
        this.WARNING_FG = colorPrefs.getInfoWarningForeground();
        this.INFO_BG = colorPrefs.getInfoInfoBackground();
        this.INFO_FG = colorPrefs.getInfoInfoForeground();
        this.CONFIRMATION_BG = colorPrefs.getInfoConfirmationBackground();
        this.CONFIRMATION_FG = colorPrefs.getInfoConfirmationForeground();

        this.view = new JPanel();
        this.view.setOpaque(true);
        this.view.setBackground(BACKGROUND);
        this.view.setLayout(new BorderLayout());
        this.view.setBorder(new TimeEditBorder(BORDER_COLOR, 1, 0, 0, 0));
        this.view.setFocusable(false);
        this.view.addMouseListener(this);

        this.mainPanel = new JPanel();
        this.mainPanel.setOpaque(true);
        this.mainPanel.setBackground(BACKGROUND);
        this.mainPanel.setLayout(new BorderLayout());
        this.mainPanel.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
        this.mainPanel.setFocusable(false);

        // Starts as a single space, as setLeft and setRight also use for empty text, because a
        // JLabel with empty text and no icon collapses to no text height.
        this.infoLeft = new JLabel(" ");
        // The sizeVariant client property asks look and feels that support it to draw the
        // component in a smaller size.
        this.infoLeft.putClientProperty("JComponent.sizeVariant", "small");
        this.infoLeft.setOpaque(false);
        this.infoLeft.setForeground(FOREGROUND);
        this.infoLeft.setFocusable(false);
        this.mainPanel.add(infoLeft, BorderLayout.CENTER);

        this.infoRight = new JLabel(" ", SwingConstants.RIGHT);
        this.infoRight.putClientProperty("JComponent.sizeVariant", "small");
        this.infoRight.setOpaque(false);
        this.infoRight.setForeground(FOREGROUND);
        this.infoRight.setFocusable(false);
        this.mainPanel.add(infoRight, BorderLayout.EAST);

        this.textPanel = new JPanel();
        this.textPanel.setOpaque(true);
        this.textPanel.setBackground(SEARCH_BACKGROUND);
        this.textPanel.setLayout(new BorderLayout());
        this.textPanel.setBorder(BorderFactory.createCompoundBorder(
                new TimeEditBorder(BORDER_COLOR, 0, 1, 0, 0),
                BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        this.textPanel.addMouseListener(this);

        this.searchLabel = new JLabel("");
        this.searchLabel.putClientProperty("JComponent.sizeVariant", "small");
        this.searchLabel.setOpaque(false);
        this.searchLabel.setForeground(SEARCH_FOREGROUND);
        this.searchLabel.setFocusable(false);
        if (displayLabelLeft) {
            this.searchLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
            this.textPanel.add(this.searchLabel, BorderLayout.WEST);
        } else {
            this.searchLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
            this.textPanel.add(this.searchLabel, BorderLayout.EAST);
        }

        // Starts empty to match the empty field, so nothing is sent until the text changes.
        this.lastSubmitValue = "";
        this.searchField = new JTextField(SEARCH_FIELD_COLUMNS);
        this.searchField.putClientProperty("JComponent.sizeVariant", "small");
        this.searchField.setBorder(null);
        this.searchField.setBackground(SEARCH_BACKGROUND);
        this.searchField.setForeground(SEARCH_FOREGROUND);
        this.searchField.addFocusListener(this);
        this.searchField.addActionListener(this);
        this.searchField.getDocument().addDocumentListener(this);
        this.textPanel.add(this.searchField, BorderLayout.CENTER);

        this.autoSearchTimer = new Timer(AUTO_SEARCH_TIMEOUT, this);

        this.autoSearchField = true;
        this.autoSelectSearchField = true;

        // Its ticks reach actionPerformed with fadeTimer as the source. startFade starts it and
        // actionPerformed stops it.
        this.fadeTimer = new TimeEditTimer(this, TIMER, 2000);
        this.fadeIndex = 0;
        this.fadeBackground = null;
        this.fadeForeground = null;
        this.fade = false;

        this.displaySearchField = false;
        this.clearSearchFieldOnLosingFocus = true;

        this.view.add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Stops both timers, detaches this object from every component it listens to, and drops its
     * references. window and calendar are null afterwards, so the instance must not be used again.
     */
    public void free() {
        autoSearchTimer.stop();
        fadeTimer.stop();
        fade = false;
        searchField.removeFocusListener(this);
        searchField.removeActionListener(this);
        searchField.getDocument().removeDocumentListener(this);
        textPanel.removeMouseListener(this);
        view.removeMouseListener(this);
        main = null;
        window = null;
        calendar = null;
        textPanel.removeAll();
        mainPanel.removeAll();
        view.removeAll();
    }

    /**
     * Modifies this.displaySearchField accordingly, and updates the view
     * @param displaySearchField Show the search field (yes/no)
     * @param searchFieldColumns Number of columns in the search field
     */
    private void setDisplaySearchField(boolean displaySearchField, int searchFieldColumns) {
        // Acts only on a change of visibility. A new column count is applied only when the field
        // goes from hidden to shown, so a repeated display_search with another number leaves the
        // width as it is.
        if (this.displaySearchField != displaySearchField) {
            this.displaySearchField = displaySearchField;
            // Clearing through setSearchField also resets lastSubmitValue. The auto submit started
            // by the clearing edit then finds no change and sends nothing.
            setSearchField(""); // Clear the search field first
            if (this.displaySearchField) {
                // Zero keeps the current width, so display_search="0" shows the field at its
                // existing column count.
                if (searchFieldColumns != 0)
                    this.searchField.setColumns(searchFieldColumns);
                this.view.add(textPanel, BorderLayout.EAST);
            } else {
                this.view.remove(textPanel);
            }
            this.view.invalidate();
        }
    }


    private void selectAllSearchFieldText() {
        // Selects the whole text by placing the caret at 0 and moving it to the end, so the next
        // keystroke replaces it. Any exception from the caret calls is ignored.
        if (autoSelectSearchField) {
            try {
                this.searchField.setCaretPosition(0);
                this.searchField.moveCaretPosition(this.searchField.getText().length());
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Blanks both labels with a space rather than an empty string, which keeps their height. The
     * search field is left as it is.
     */
    public void deactivate() {
        this.infoLeft.setText(" ");
        this.infoRight.setText(" ");
    }

    public void activate() {
    }

    public JPanel getView() {
        return view;
    }

    /**
     * A null text leaves the label unchanged, so an update can omit a side. Empty text becomes a
     * space so the label keeps its height.
     */
    private void setLeft(String left) {
        if (left != null) {
            if (left.equals("")) {
                left = " ";
            }
            this.infoLeft.setText(left);
        }
    }

    /**
     * Same rules as setLeft, for the right-aligned label.
     */
    private void setRight(String right) {
        if (right != null) {
            if (right.equals("")) {
                right = " ";
            }
            this.infoRight.setText(right);
        }
    }


    /**
     * An empty name shows the search icon instead of text when an icon was supplied. Otherwise the
     * text is replaced only if it differs, and any icon is cleared; with no icon, an empty name
     * likewise clears differing text.
     */
    private void setSearchLabel(String name) {
        if (name != null) {
            if (name.equals("") && this.searchIcon != null) {
                this.searchLabel.setText(null);
                this.searchLabel.setIcon(searchIcon);
            } else if (!name.equals(this.searchLabel.getText())) {
                this.searchLabel.setIcon(null);
                this.searchLabel.setText(name);
                this.view.invalidate();
            }
        }
    }

    /**
     * lastSubmitValue is set before the text. setText fires document events that start the
     * auto-search timer, and the timer then finds nothing new to send.
     */
    private void setSearchField(String value) {
        this.lastSubmitValue = value;
        this.searchField.setText(value);
        selectAllSearchFieldText();
    }

    private void setEditableSearchField(boolean editable) {
        this.searchField.setEditable(editable);
    }

    /**
     * Example: kind="Warning" is lower-cased to "warning" and selects the warning colours. A
     * missing or unknown kind leaves bg and fg null, which at the end stops any fade and restores
     * the normal colours.
     */
    public void updateItems(XMLNode update, String viewName, String calendarName) {
        Color bg = null;
        Color fg = null;
        String kind = update.getAttribute("kind");
        if (kind != null && !kind.equals("")) {
            kind = kind.toLowerCase();
            if (kind.equals("error")) {
                bg = ERROR_BG;
                fg = ERROR_FG;
            } else if (kind.equals("warning")) {
                bg = WARNING_BG;
                fg = WARNING_FG;
            } else if (kind.equals("info")) {
                bg = INFO_BG;
                fg = INFO_FG;
            } else if (kind.equals("confirmation")) {
                bg = CONFIRMATION_BG;
                fg = CONFIRMATION_FG;
            }
        }

        // A number shows the field with that many columns. Any other text hides it, and a missing
        // attribute leaves it as it is. This runs before the search element, so the clearing done
        // on show or hide cannot wipe the new value.
        String num = update.getAttribute("display_search");
        if (num != null) {
            boolean displaySearchField = false;
            int searchFieldColumns = 0;
            try {
                searchFieldColumns = Integer.parseInt(num);
                displaySearchField = true;
            } catch (Exception ignored) {
            }
            setDisplaySearchField(displaySearchField, searchFieldColumns);
        }

        // The flags are set before setSearchField, so the new auto_select decides whether the new
        // text is selected. auto_search, auto_select and auto_clear are on only for "1"; editable
        // is off only for "0".
        XMLNode search = update.findChild("search");
        if (search != null) {
            String autoSearch = search.getAttribute("auto_search");
            if (autoSearch != null) {
                this.autoSearchField = autoSearch.equals("1");
            }
            String autoSelect = search.getAttribute("auto_select");
            if (autoSelect != null) {
                this.autoSelectSearchField = autoSelect.equals("1");
            }
            String autoClear = search.getAttribute("auto_clear");
            if (autoClear != null) {
                this.clearSearchFieldOnLosingFocus = autoClear.equals("1");
            }
            String editable = search.getAttribute("editable");
            if (editable != null) {
                setEditableSearchField(!editable.equals("0"));
            }
            String name = search.getAttribute("label");
            if (name != null) {
                setSearchLabel(name);
            }
            setSearchField(search.getValue());
        }

        XMLNode left = update.findChild("left");
        if (left != null) {
            setLeft(left.getValue());
        }
        XMLNode right = update.findChild("right");
        if (right != null) {
            setRight(right.getValue());
        }

        // Both colours come only from a recognised kind. Otherwise the fade flag is cleared, the
        // next fadeTimer tick stops the timer, and the normal colours are set at once.
        if (bg != null && fg != null) {
            startFade(bg, fg);
        } else {
            stopFade();
            mainPanel.setBackground(BACKGROUND);
            infoLeft.setForeground(FOREGROUND);
            infoRight.setForeground(FOREGROUND);
        }
    }


    /**
     * Stops any running fade before replacing the colour arrays. It then paints colour 0, the
     * kind's colours, at once; each later tick paints the next step toward BACKGROUND and
     * FOREGROUND on mainPanel and the two labels.
     */
    private void startFade(Color background, Color foreground) {
        fade = true;
        fadeTimer.stop();
        fadeBackground = generateColors(FADE_STEPS, background, BACKGROUND);
        fadeForeground = generateColors(FADE_STEPS, foreground, FOREGROUND);
        fadeIndex = 0;
        updateColors(true);
        fadeTimer.start();
    }

    /**
     * Only clears the flag; actionPerformed stops fadeTimer on its next tick.
     */
    private void stopFade() {
        fade = false;
    }

    /**
     * Paints the colour at fadeIndex, then advances the index. start forces painting at index 0;
     * calls from ticks always run with fadeIndex of 1 or more.
     */
    private void updateColors(boolean start) {
        if (fadeIndex > 0 || start) {
            int index = Math.max(0, fadeIndex);
            mainPanel.setBackground(fadeBackground[index]);
            infoLeft.setForeground(fadeForeground[index]);
            infoRight.setForeground(fadeForeground[index]);
        }
        fadeIndex++;
    }


    public void actionPerformed(ActionEvent e) {
        // A tick first checks that a fade is active with arrays of equal length, and stops the
        // timer otherwise. With 20 colours, the tick that paints index 19 leaves fadeIndex at 20,
        // so the second check stops the timer in that same tick.
        if (e.getSource() == fadeTimer) {
            if (!fade || fadeBackground == null || fadeForeground == null || fadeBackground.length != fadeForeground.length) {
                fade = false;
                fadeTimer.stop();
                return;
            }
            if (fadeIndex < fadeBackground.length) {
                updateColors(false);
            }
            if (fadeIndex >= fadeBackground.length) {
                fadeTimer.stop();
                return;
            }
        } else if (e.getSource() == autoSearchTimer) {
            submitSearch(SEARCH_AUTO);
        } else if (e.getSource() == searchField) {
            submitSearch(SEARCH_RETURN);
        }
    }

    public void mouseClicked(MouseEvent e) {
        MouseEventUtil.updateMousePosition(e);
        // A click around the search field focuses the field; a click anywhere else on the bar
        // returns focus to the calendar.
        if (e.getSource() == textPanel) {
            searchField.requestFocusInWindow();
        } else {
            calendar.requestFocusInWindow();
        }
    }

    public void mousePressed(MouseEvent e) {
        MouseEventUtil.updateMousePosition(e);
    }
    public void mouseReleased(MouseEvent e) {
        MouseEventUtil.updateMousePosition(e);
    }
    public void mouseEntered(MouseEvent e) {
        MouseEventUtil.updateMousePosition(e);
    }
    public void mouseExited(MouseEvent e) {
        MouseEventUtil.updateMousePosition(e);
    }

    public void focusGained(FocusEvent e) {
        // Unused
    }

    /**
     * Submits before clearing, so text typed and then left by tabbing or clicking away is still
     * sent. Clearing also resets lastSubmitValue, so the auto submit from the removal sees no
     * change.
     */
    public void focusLost(FocusEvent e) {
        submitSearch(SEARCH_TAB);
        if (clearSearchFieldOnLosingFocus) {
            lastSubmitValue = "";
            searchField.setText("");
        }
    }

    /**
     * Each insertion restarts the one-second timer, so the auto search runs only after typing
     * pauses. With auto search off, edits start nothing.
     */
    public void insertUpdate(DocumentEvent e) {
        if (autoSearchField) {
            if (autoSearchTimer.isRunning()) {
                autoSearchTimer.restart();
            } else {
                autoSearchTimer.start();
            }
        }
    }

    /**
     * Same restart as insertUpdate, for deletions.
     */
    public void removeUpdate(DocumentEvent e) {
        if (autoSearchField) {
            if (autoSearchTimer.isRunning()) {
                autoSearchTimer.restart();
            } else {
                autoSearchTimer.start();
            }
        }
    }

    public void changedUpdate(DocumentEvent e) {
        // Unused
    }


    /**
     * Any pending auto submit is cancelled first, since this call handles the current text.
     * Nothing is sent while the field is hidden, and auto submits are dropped once auto_search is
     * off, even if the timer was already running.
     */
    private void submitSearch(int kind) {
        if (autoSearchTimer.isRunning()) {
            autoSearchTimer.stop();
        }
        if (displaySearchField && (autoSearchField || kind != SEARCH_AUTO)) {
            // Enter always sends, even unchanged text. Focus-loss and auto submits send only when
            // the text differs from lastSubmitValue, with null read as empty.
            boolean send = kind == SEARCH_RETURN;
            String value = searchField.getText();
            if (!send) {
                String v1 = value;
                String v2 = lastSubmitValue;
                if (v1 == null) {
                    v1 = "";
                }
                if (v2 == null) {
                    v2 = "";
                }
                if (!v1.equals(v2)) {
                    send = true;
                }
            }
            if (send) {
                lastSubmitValue = value;
                // Auto submits leave the selection alone, so a user still typing does not have the
                // text replaced by the next keystroke.
                if (kind != SEARCH_AUTO) {
                    selectAllSearchFieldText();
                }

                // The text goes out as an info element with a search child. It is added to the
                // window's pending output message, which is then sent.
                XMLNode calendarEvent = new XMLNode("info");
                calendarEvent.addChild("search", value);
                window.getOutputMessage().addCalendarEvent(calendarEvent);
                window.sendOutputMessage(true);
            }
        }

    }


    /**
     * Builds steps colours from endColor at index 0 to baseColor at the last index, interpolating
     * each channel, alpha included, with integer division. Example with 20 steps, base red 255 and
     * end red 200: index 1 gets 255 + (-55 * 18) / 19 = 255 - 52 = 203, and index 18 gets 255 +
     * (-55 * 1) / 19 = 253. steps must be at least 2 for both ends to survive.
     */
    private static Color[] generateColors(int steps, Color endColor, Color baseColor) {
        int r0 = baseColor.getRed();
        int g0 = baseColor.getGreen();
        int b0 = baseColor.getBlue();
        int a0 = baseColor.getAlpha();
        int r1 = endColor.getRed();
        int g1 = endColor.getGreen();
        int b1 = endColor.getBlue();
        int a1 = endColor.getAlpha();
        Color[] color = new Color[steps];
        color[0] = endColor;
        // Equal colours skip the arithmetic and fill the middle with baseColor.
        if (endColor.equals(baseColor)) {
            for (int i = 1; i < steps - 1; i++) {
                color[i] = baseColor;
            }
        } else {
            for (int i = 1; i < steps - 1; i++) {
                int r = r0 + (r1 - r0) * (steps - i - 1) / (steps - 1);
                int g = g0 + (g1 - g0) * (steps - i - 1) / (steps - 1);
                int b = b0 + (b1 - b0) * (steps - i - 1) / (steps - 1);
                int a = a0 + (a1 - a0) * (steps - i - 1) / (steps - 1);
                color[i] = new Color(r, g, b, a);
            }
        }
        color[steps - 1] = baseColor;
        return color;
    }
}
