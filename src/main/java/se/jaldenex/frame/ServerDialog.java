/*
 * Shows a modal dialog for picking, adding, removing and editing the server entries held in a
 * Servers object, with a second card of connection timing spinners and a proxy field. showDialog
 * builds the dialog and calls getResult, which blocks in setVisible until the dialog closes. It
 * then writes the text fields back into the selected server and returns a TimeEditModifier if
 * Connect or a double-click ended it, or null otherwise. The Servers object is the only shared
 * state: the list model reads it directly, text fields are copied into the selected Server on
 * focus loss, selection change, add and close, and check boxes and spinners write their settings
 * at once. Editing listeners and the advanced card exist only when servers.isEditable() is true.
 */
package se.jaldenex.frame;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.jaldenex.general.MouseEventUtil;
import se.jaldenex.general.TimeEditDefaultTextFilter;
import se.jaldenex.general.TimeEditDocumentFilter;
import se.jaldenex.preferences.Language;
import se.jaldenex.preferences.Server;
import se.jaldenex.preferences.Servers;
import se.jaldenex.window.TimeEditModifier;

/**
 * Registers itself on its own widgets and tells them apart in each callback by comparing the event
 * source with the fields below.
 */
public class ServerDialog implements ActionListener, ListSelectionListener,
    FocusListener, ChangeListener, MouseListener {

  /**
   * Light grey-blue used for the content pane and the check boxes, so the check boxes are painted
   * opaque in the same colour; the constant is non-null, so every BACKGROUND != null test below
   * holds.
   */
  private static final Color BACKGROUND = new Color(213, 219, 228);
  private final JDialog dialog;
  private final ClickableLabel advancedPrefsLabel;
  private final ClickableLabel standardPrefsLabel;
  private final JTextField name;
  private final JTextField serverField;
  /**
   * Attached to serverField through a TimeEditDocumentFilter; pattern and maximum length come from
   * Servers, and setSelectedValue switches it off while loading stored text.
   */
  private final TimeEditDefaultTextFilter serverSignatureFilter;
  private final JButton connect;
  private final JButton quit;
  private final JButton add;
  private final JButton remove;
  private final JCheckBox connectAutomatically;
  private final JCheckBox saveUser;
  private final JCheckBox savePassword;

  private final JScrollPane listScrollPane;
  /**
   * Shows servers through listModel with single selection; its selected index is kept equal to
   * servers.getSelected() by setSelectedValue.
   */
  private final JList<Server> list;
  /**
   * The eleven spinners for signature, connection and reconnection timing; stateChanged copies all
   * of them into servers whenever any one changes.
   */
  private final JSpinner signatureInitialTimeout;
  private final JSpinner signatureInitialAttempts;
  private final JSpinner signatureConnectionTimeout;
  private final JSpinner signatureInitialDialog;
  private final JSpinner connectionInitialTimeout;
  private final JSpinner connectionInitialAttempts;
  private final JSpinner connectionInitialDialog;
  private final JSpinner connectionConnectionTimeout;
  private final JSpinner connectionConnectionDialog;
  private final JSpinner reconnectionInitialTimeout;
  private final JSpinner reconnectionInitialAttempts;
  private final JTextField proxy;

  private final JButton resetAdvancedPrefs;

  private final Servers servers;
  private final ServerListModel listModel;
  private final UrlLabel help;
  /**
   * Chooses Meta instead of Ctrl for the close shortcuts and is passed to TimeEditModifier and
   * DialogSize.
   */
  private final boolean isMacintosh;

  /**
   * Set to true only by connect(); while false getResult returns null, which is how Quit, Escape
   * and the window close button report a cancel.
   */
  private boolean ok;

  /**
   * Card container with the cards "simple" and "advanced", switched by the two clickable labels;
   * both fields stay null when servers are not editable.
   */
  private final JPanel MainContainer;
  private final CardLayout MainCardLayout;
  /**
   * Result handed out by getResult; filled in by connect().
   */
  private TimeEditModifier modifier;

  /**
   * Number spinner whose model starts at value, bounded by minimum and maximum, stepping by 1.
   */
  private class Spinner extends JSpinner {
    private static final long serialVersionUID = 4661031193305668743L;

    public Spinner(final int value, final int minimum, final int maximum,
        final int stepSize) {
      super(new SpinnerNumberModel(value, minimum, maximum, 1));
    }
  }

  /**
   * Bound to the close shortcuts; it calls close() without touching ok, so a shortcut ends the
   * dialog the same way Quit does.
   */
  protected class KeyAction extends AbstractAction {
    private static final long serialVersionUID = -6960827967875671398L;
    private final ServerDialog Window;

    protected KeyAction(final ServerDialog Window) {
      this.Window = Window;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      Window.close();
    }

  }

  /**
   * Live view over the Servers list with no copy of its own: size and elements are read from
   * servers on each call, so after changing servers the matching fire method must be called or the
   * JList shows stale rows.
   */
  protected class ServerListModel extends AbstractListModel<Server> {
    private static final long serialVersionUID = 4340655434083920990L;
    private final ServerDialog Window;

    public ServerListModel(final ServerDialog Window) {
      this.Window = Window;
    }

    @Override
    public int getSize() {

      return Window.servers.size();
    }

    @Override
    public Server getElementAt(final int index) {
      return Window.servers.get(index);
    }

    /**
     * Single-row versions of the AbstractListModel notifications, passing the same index as both
     * ends of the range.
     */
    public void fireContentsChanged(final int index) {
      fireContentsChanged(this, index, index);
    }

    public void fireIntervalAdded(final int index) {
      fireIntervalAdded(this, index, index);
    }

    public void
        fireIntervalRemoved(final int index) {
      fireIntervalRemoved(this, index, index);
    }

  }

  /**
   * Private; callers go through showDialog. Builds every widget first, then the panels that place
   * them, then the JDialog around them, and only at the end selects the first server and starts
   * listening to list selection.
   */
  private ServerDialog(final Servers servers, final JDesktopPane Frame,
      final boolean isMacintosh, final ImageIcon addIcon,
      final ImageIcon removeIcon, final ImageIcon addIconRollOver,
      final ImageIcon removeIconRollOver, final Language language,
      final UrlLabelLaunchWebBrowser browser, final String helpUrl) {
    this.servers = servers;
    this.isMacintosh = isMacintosh;

    final String title = language.get("SERVER_WINDOW_TITLE");
    final String listToolTip = language.get("SERVER_LIST_TOOL_TIP");
    final String nameToolTip = language.get("SERVER_NAME_TOOL_TIP");
    final String connectTitle = language.get("SERVER_CONNECT_TITLE");
    final String connectToolTip = language.get("SERVER_CONNECT_TOOL_TIP");
    final String quitTitle = language.get("SERVER_QUIT_TITLE");
    final String quitToolTip = language.get("SERVER_QUIT_TOOL_TIP");
    final String connectAutomaticallyTitle =
        language.get("SERVER_AUTO_CONNECT_TITLE");
    final String connectAutomaticallyToolTip =
        language.get("SERVER_AUTO_CONNECT_TOOL_TIP");
    final String saveUserTitle = language.get("SERVER_SAVE_USER_TITLE");
    final String saveUserToolTip = language.get("SERVER_SAVE_USER_TOOL_TIP");
    final String savePasswordTitle =
        language.get("SERVER_SAVE_PASSWORD_TITLE");
    final String savePasswordToolTip =
        language.get("SERVER_SAVE_PASSWORD_TOOL_TIP");
    final String addToolTip = language.get("SERVER_ADD_TOOL_TIP");
    final String removeToolTip = language.get("SERVER_REMOVE_TOOL_TIP");
    final String signatureToolTip = language.get("SERVER_SIGNATURE_TOOL_TIP");
    final String helpTitle = language.get("SERVER_HELP_TITLE");
    final String helpToolTip = language.get("SERVER_HELP_TOOL_TIP");

    final String advancedPrefsTitle =
        language.get("SERVER_ADVANCED_PREFS_TITLE");
    final String advancedPrefsToolTip =
        language.get("SERVER_ADVANCED_PREFS_TOOLTIP");
    final String standardPrefsTitle =
        language.get("SERVER_STANDARD_PREFS_TITLE");
    final String standardPrefsToolTip =
        language.get("SERVER_STANDARD_PREFS_TOOLTIP");
    final String resetPrefsTitle = language.get("SERVER_RESET_PREFS_TITLE");
    final String resetPrefsToolTip = language.get("SERVER_RESET_PREFS_TOOLTIP");
    final String signatureInitialTimeoutToolTip =
        language.get("SERVER_SIGNATURE_INITIAL_TIMEOUT_TOOLTIP");
    final String signatureInitialAttemptsToolTip =
        language.get("SERVER_SIGNATURE_INITIAL_ATTEMPTS_TOOLTIP");
    final String signatureConnectionTimeoutToolTip =
        language.get("SERVER_SIGNATURE_CONNECTION_TIMEOUT_TOOLTIP");
    final String connectionInitialTimeoutToolTip =
        language.get("SERVER_CONNECTION_INITIAL_TIMEOUT_TOOLTIP");
    final String connectionInitialAttemptsToolTip =
        language.get("SERVER_CONNECTION_INITIAL_ATTEMPTS_TOOLTIP");
    final String connectionConnectionTimeoutToolTip =
        language.get("SERVER_CONNECTION_CONNECTION_TIMEOUT_TOOLTIP");
    final String reconnectionInitialTimeoutToolTip =
        language.get("SERVER_RECONNECTION_INITIAL_TIMEOUT_TOOLTIP");
    final String reconnectionInitialAttemptsToolTip =
        language.get("SERVER_RECONNECTION_INITIAL_ATTEMPTS_TOOLTIP");
    final String proxyToolTip = language.get("SERVER_PROXY_TOOLTIP");
    final String signatureInitialDialogTimeoutToolTip =
        language.get("SERVER_SIGNATURE_INITIAL_DIALOG_TOOLTIP");
    final String connectionInitialDialogTimeoutToolTip =
        language.get("SERVER_CONNECTION_INITIAL_DIALOG_TOOLTIP");
    final String connectionConnectionDialogTimeoutToolTip =
        language.get("SERVER_CONNECTION_CONNECTION_TIMEOUT_DIALOG_TOOLTIP");

    // The two labels switch between the simple and advanced cards in actionPerformed; the tool tip
    // is set only when the text is non-empty.
    advancedPrefsLabel = new ClickableLabel(advancedPrefsTitle);
    if (advancedPrefsToolTip != null && !advancedPrefsToolTip.equals(""))
      advancedPrefsLabel.setToolTipText(advancedPrefsToolTip);
    advancedPrefsLabel.addActionListener(this);

    standardPrefsLabel = new ClickableLabel(standardPrefsTitle);
    if (standardPrefsToolTip != null && !standardPrefsToolTip.equals(""))
      standardPrefsLabel.setToolTipText(standardPrefsToolTip);
    standardPrefsLabel.addActionListener(this);

    // Falls back to a plain text button when no icon was supplied; the rollover icon is used only
    // with the image button.
    if (addIcon == null)
      add = new JButton("+");
    else
      add = new ImageButton(addIcon, addIconRollOver);
    add.setFocusable(false);
    // The listener is attached only for editable servers, so on a read-only list the button is
    // shown but does nothing.
    if (this.servers.isEditable()) add.addActionListener(this);
    if (addToolTip != null) add.setToolTipText(addToolTip);

    if (removeIcon == null)
      remove = new JButton("-");
    else
      remove = new ImageButton(removeIcon, removeIconRollOver);
    remove.setFocusable(false);
    if (this.servers.isEditable()) remove.addActionListener(this);
    if (removeToolTip != null) remove.setToolTipText(removeToolTip);

    // Text of the selected server's name; focus loss copies it into the Server through focusLost.
    name = new JTextField(20);
    name.addFocusListener(this);
    if (nameToolTip != null) name.setToolTipText(nameToolTip);

    // One column only so its preferred width stays small; the layout stretches it to the width of
    // the details column.
    serverField = new JTextField(1);
    serverField.addFocusListener(this);
    if (signatureToolTip != null) serverField.setToolTipText(signatureToolTip);

    serverSignatureFilter = new TimeEditDefaultTextFilter();
    serverSignatureFilter.setValidPattern(Servers.getSignatureFilter(true));
    serverSignatureFilter
        .setMaximumCharLength(Servers.getSignatureMaxLength());
    // Wraps serverField's document so typed text must match the signature pattern and length
    // limit.
    new TimeEditDocumentFilter(serverField, serverSignatureFilter);

    listModel = new ServerListModel(this);
    list = new JList<Server>(listModel);
    list.setFocusable(true);
    list.setVisibleRowCount(10);
    // Single selection keeps one current server, which is what servers.getSelected() holds.
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setDragEnabled(false);
    list.addMouseListener(this);
    if (listToolTip != null) list.setToolTipText(listToolTip);

    listScrollPane =
        new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    // Backing-store mode scrolls through an off-screen copy of the view instead of repainting
    // every row.
    listScrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);

    connectAutomatically = new JCheckBox(connectAutomaticallyTitle,
        this.servers.getAutoConnect());
    connectAutomatically.setEnabled(this.servers.isEditable());
    if (this.servers.isEditable()) connectAutomatically.addActionListener(this);
    if (connectAutomaticallyToolTip != null)
      connectAutomatically.setToolTipText(connectAutomaticallyToolTip);

    // Opaque with the dialog colour so the check box does not show a different default background.
    connectAutomatically.setOpaque(BACKGROUND != null);

    if (BACKGROUND != null) connectAutomatically.setBackground(BACKGROUND);

    saveUser =
        new JCheckBox(saveUserTitle, this.servers.getSaveUser());
    saveUser.setEnabled(this.servers.isEditable());
    if (this.servers.isEditable()) saveUser.addActionListener(this);
    if (saveUserToolTip != null) saveUser.setToolTipText(saveUserToolTip);

    saveUser.setOpaque(BACKGROUND != null);

    if (BACKGROUND != null) saveUser.setBackground(BACKGROUND);

    savePassword =
        new JCheckBox(savePasswordTitle, this.servers.getSavePassword());

    // Saving the password is offered only while saving the user is on; the saveUser branch of
    // actionPerformed keeps this in step afterwards.
    savePassword
        .setEnabled(this.servers.isEditable() && this.servers.getSaveUser());
    if (this.servers.isEditable()) savePassword.addActionListener(this);
    if (savePasswordToolTip != null)
      savePassword.setToolTipText(savePasswordToolTip);

    savePassword.setOpaque(BACKGROUND != null);

    if (BACKGROUND != null) savePassword.setBackground(BACKGROUND);

    // Bounds per spinner: initial timeouts 1 to 30, attempts 1 to 10, dialog timeouts 0 to 30,
    // connection timeouts 0 to 90. A stored value outside its range leaves the spinner at its
    // minimum, for example 0 for a 1 to 30 spinner shows 1.
    signatureInitialTimeout =
        createSpinner(1, 30, this.servers.getSignatureConnectTimeout(),
            signatureInitialTimeoutToolTip);
    signatureInitialAttempts =
        createSpinner(1, 10, this.servers.getSignatureConnectAttempts(),
            signatureInitialAttemptsToolTip);
    signatureInitialDialog =
        createSpinner(0, 30,
            this.servers.getSignatureConnectDialogTimeout(),
            signatureInitialDialogTimeoutToolTip);
    signatureConnectionTimeout =
        createSpinner(0, 90, this.servers.getSignatureTimeout(),
            signatureConnectionTimeoutToolTip);
    connectionInitialTimeout =
        createSpinner(1, 30, this.servers.getConnectTimeout(),
            connectionInitialTimeoutToolTip);
    connectionInitialAttempts =
        createSpinner(1, 10, this.servers.getConnectAttempts(),
            connectionInitialAttemptsToolTip);
    connectionInitialDialog =
        createSpinner(0, 30, this.servers.getConnectDialogTimeout(),
            connectionInitialDialogTimeoutToolTip);
    connectionConnectionTimeout =
        createSpinner(0, 90, this.servers.getTimeout(),
            connectionConnectionTimeoutToolTip);
    connectionConnectionDialog =
        createSpinner(0, 30, this.servers.getDialogTimeout(),
            connectionConnectionDialogTimeoutToolTip);

    reconnectionInitialTimeout =
        createSpinner(1, 30, this.servers.getReconnectTimeout(),
            reconnectionInitialTimeoutToolTip);
    // Unlike the other attempt spinners, reconnection attempts may be set to 0.
    reconnectionInitialAttempts =
        createSpinner(0, 10, this.servers.getReconnectAttempts(),
            reconnectionInitialAttemptsToolTip);

    // The proxy text is stored on focus loss, where servers may rewrite it before it is shown
    // again.
    proxy = new JTextField(this.servers.getProxyString(), 1);
    proxy.setToolTipText(proxyToolTip);
    proxy.addFocusListener(this);

    resetAdvancedPrefs = new JButton(resetPrefsTitle);
    if (resetPrefsToolTip != null && !resetPrefsToolTip.equals(""))
      resetAdvancedPrefs.setToolTipText(resetPrefsToolTip);
    resetAdvancedPrefs.setFocusable(false);

    // Client property read by look and feels that support size variants to draw a smaller button.
    resetAdvancedPrefs
        .putClientProperty("JComponent.sizeVariant", "small");
    resetAdvancedPrefs.addActionListener(this);

    connect = new JButton(connectTitle);
    connect.setFocusable(false);
    connect.addActionListener(this);
    if (connectToolTip != null) connect.setToolTipText(connectToolTip);

    quit = new JButton(quitTitle);
    quit.setFocusable(false);
    quit.addActionListener(this);
    if (quitToolTip != null) quit.setToolTipText(quitToolTip);

    // A help link is shown only when both a browser launcher and a URL are given; createBottom
    // skips it when null.
    if (browser != null && helpUrl != null) {
      help = new UrlLabel(helpTitle, helpUrl, browser);

      if (helpToolTip != null) help.setToolTipText(helpToolTip);
    } else
      help = null;

    final JPanel leftUpper = createTopLeft(language);
    final JPanel rightUpper = createTopRight(language);
    final JPanel details = createDetails(language);
    final JPanel content = createList(language);
    // Gives the list column the same preferred width as the details column; both then share extra
    // width through weightx 1.
    content.setPreferredSize(new Dimension(details
        .getPreferredSize().width, content.getPreferredSize().height));

    // Horizontal gap between the two columns and vertical gap under the top row, in pixels.
    final int xPad = 10;
    final int yPad = 3;

    final GridBagLayout layout = new GridBagLayout();

    final GridBagConstraints constraints =
        new GridBagConstraints();

    final JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setLayout(layout);

    // Place all objects into panel //

    int y = 0;

    // Zero insets for every cell of this panel; spacing comes from the filler panels instead.
    constraints.insets.top = 0;
    constraints.insets.left = 0;
    constraints.insets.bottom = 0;
    constraints.insets.right = 0;

    // Top row with add/remove and the advanced link, plus a filler row under it, exists only for
    // editable servers; otherwise the list starts at row 0.
    if (this.servers.isEditable()) {
      constraints.gridx = 0;
      constraints.gridy = y;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1;
      constraints.weighty = 0;
      constraints.gridheight = 1;
      constraints.gridwidth = 1;
      layout.setConstraints(leftUpper, constraints);
      panel.add(leftUpper);

      // Fixed-width filler in the middle column keeps xPad pixels between the two halves; weightx
      // 0 means it never grows.
      constraints.gridx = 1;
      constraints.gridy = y;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.gridheight = 1;
      constraints.gridwidth = 1;
      final JPanel upperFiller = createFiller(xPad, 1);
      layout.setConstraints(upperFiller, constraints);
      panel.add(upperFiller);

      constraints.gridx = 2;
      constraints.gridy = y;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1;
      constraints.weighty = 0;
      constraints.gridheight = 1;
      constraints.gridwidth = 1;
      layout.setConstraints(rightUpper, constraints);
      panel.add(rightUpper);
      ++y;

      // Spacer row spanning all three columns gives yPad pixels under the top row.
      constraints.gridx = 0;
      constraints.gridy = y;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.gridheight = 1;
      constraints.gridwidth = 3;
      final JPanel rowFiller = createFiller(1, yPad);
      layout.setConstraints(rowFiller, constraints);
      panel.add(rowFiller);
      ++y;
    }

    // List and details carry weighty 1 so they take all the extra height; the filler between them
    // keeps its fixed width.
    constraints.gridx = 0;
    constraints.gridy = y;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    layout.setConstraints(content, constraints);
    panel.add(content);

    constraints.gridx = 1;
    constraints.gridy = y;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    final JPanel middleFiller = createFiller(xPad, 1);
    layout.setConstraints(middleFiller, constraints);
    panel.add(middleFiller);

    constraints.gridx = 2;
    constraints.gridy = y;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    layout.setConstraints(details, constraints);
    panel.add(details);

    JPanel advancedPrefs;

    // With editable servers the main panel becomes the "simple" card and the advanced panel the
    // "advanced" card; otherwise the main panel goes straight into MainPanel and the advanced
    // panel is never built.
    if (this.servers.isEditable()) {

      advancedPrefs = createAdvancedPanel(language);

      MainCardLayout = new CardLayout();
      MainContainer = new JPanel();
      MainContainer.setOpaque(false);
      MainContainer.setLayout(MainCardLayout);

      MainContainer.add(panel, "simple");
      MainContainer.add(advancedPrefs, "advanced");
    } else {
      advancedPrefs = null;
      MainCardLayout = null;
      MainContainer = null;
    }

    final JPanel bottom = createBottom(language);

    final JPanel MainPanel = new JPanel();
    MainPanel.setOpaque(false);
    MainPanel.setLayout(new BorderLayout());
    MainPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

    if (MainContainer != null)
      MainPanel.add(MainContainer, BorderLayout.CENTER);
    else
      MainPanel.add(panel, BorderLayout.CENTER);
    MainPanel.add(bottom, BorderLayout.SOUTH);

    // Ctrl-Q, Ctrl-W (Cmd on Macintosh) and plain Escape all run KeyAction, which closes without
    // connecting.
    int menuShortcutMask = InputEvent.CTRL_MASK;
    if (this.isMacintosh) menuShortcutMask = InputEvent.META_MASK;
    addKeyStroke(MainPanel, KeyEvent.VK_Q, menuShortcutMask);
    addKeyStroke(MainPanel, KeyEvent.VK_W, menuShortcutMask);
    addKeyStroke(MainPanel, KeyEvent.VK_ESCAPE, 0);

    // Walks up from the desktop pane through every parent and keeps the last Frame met, so owner
    // ends as the outermost Frame, or null if there is none.
    Frame owner = null;
    Container frame = Frame;
    while (frame != null) {
      if (frame instanceof Frame) owner = (Frame) frame;
      frame = frame.getParent();
    }

    // Modal, so setVisible(true) in getResult blocks until close() hides the dialog.
    dialog = new JDialog(owner, title, true);
    dialog.getContentPane().setLayout(new BorderLayout());
    dialog.getContentPane().add(MainPanel, BorderLayout.CENTER);
    // Enter triggers Connect through the root pane's default button.
    dialog.getRootPane().setDefaultButton(connect);
    if (BACKGROUND != null)
      dialog.getContentPane().setBackground(BACKGROUND);

    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setResizable(false);

    // pack must come first so DialogSize works from the laid-out size.
    dialog.pack();

    DialogSize.setNiceSize(dialog);
    DialogSize.setLocationOnScreen(dialog, isMacintosh);

    // Centring on the owner replaces the position DialogSize set whenever an owner was found.
    if (owner != null)
      dialog.setLocationRelativeTo(owner);
    else
      dialog.setLocationByPlatform(true);

    // Selects the stored server, or the first one when none is stored but the list has entries;
    // save is false because the fields hold nothing to save yet.
    ok = false;
    modifier = null;
    int server = servers.getSelected();
    if (server == -1 && servers.size() != 0) server = 0;
    setSelectedValue(server, true, false);
    // Added last, so setting the initial list index above does not reach valueChanged.
    list.addListSelectionListener(this);
  }

  /**
   * Bottom bar: the help link at the far left, then an expanding filler, then Quit and Connect
   * kept apart by a 10 pixel gap.
   */
  private JPanel createBottom(final Language language) {

    final JPanel bottomLeft = new JPanel();
    bottomLeft.setOpaque(false);
    bottomLeft.setMinimumSize(new Dimension(10, 1));
    bottomLeft.setPreferredSize(new Dimension(10, 1));

    final JPanel bottomRight = new JPanel();
    bottomRight.setOpaque(false);
    bottomRight.setLayout(new BorderLayout());
    bottomRight.add(bottomLeft, BorderLayout.CENTER);
    bottomRight.add(quit, BorderLayout.WEST);
    bottomRight.add(connect, BorderLayout.EAST);

    final JPanel bottomFiller = new JPanel();
    bottomFiller.setOpaque(false);
    bottomFiller.setPreferredSize(new Dimension(1, 1));

    final JPanel bottom = new JPanel();
    bottom.setOpaque(false);
    bottom.setLayout(new BorderLayout());
    bottom.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
    if (help != null) bottom.add(help, BorderLayout.WEST);
    bottom.add(bottomFiller, BorderLayout.CENTER);
    bottom.add(bottomRight, BorderLayout.EAST);
    return bottom;
  }

  /**
   * Holds the advanced-preferences link against the right edge of the top right cell, with a
   * filler taking the remaining width.
   */
  private JPanel createTopRight(final Language language) {
    final JPanel gapRight = new JPanel();
    gapRight.setOpaque(false);
    gapRight.setPreferredSize(new Dimension(1, 1));

    final JPanel west = new JPanel();
    west.setOpaque(false);
    west.setLayout(new BorderLayout());
    west.add(advancedPrefsLabel, BorderLayout.EAST);
    west.add(gapRight);

    return west;
  }

  /**
   * Transparent panel whose only purpose is to claim the given preferred width and height in a
   * layout.
   */
  private static JPanel createFiller(final int x, final int y) {
    final JPanel filler = new JPanel();
    filler.setOpaque(false);
    filler.setPreferredSize(new Dimension(x, y));

    return filler;
  }

  /**
   * Places the add and remove buttons side by side in equal cells at the right end of the top left
   * cell.
   */
  private JPanel createTopLeft(final Language language) {
    final JPanel upper = new JPanel();
    upper.setOpaque(false);
    upper.setLayout(new GridLayout(1, 2, 0, 0));
    upper.add(add);
    upper.add(remove);

    final JPanel filler = createFiller(1, 1);

    final JPanel west = new JPanel();
    west.setOpaque(false);
    west.setLayout(new BorderLayout());
    west.add(upper, BorderLayout.EAST);
    west.add(filler);

    return west;
  }

  /**
   * Wraps the scroll pane so the list fills whatever cell the panel is given.
   */
  private JPanel createList(final Language language) {
    final JPanel west = new JPanel();
    west.setOpaque(false);
    west.setLayout(new BorderLayout());
    west.add(listScrollPane, BorderLayout.CENTER);
    return west;
  }

  /**
   * Details column: name label and field, signature label and field, then a spacer and, for
   * editable servers, the option check boxes. Labels use a bold copy of the label font; the fields
   * fill the width.
   */
  private JPanel createDetails(final Language language) {
    final String nameTitle = language.get("SERVER_NAME_TITLE");
    final String signatureTitle = language.get("SERVER_SIGNATURE_TITLE");

    final JLabel name = new JLabel(nameTitle);
    final Font font = name.getFont().deriveFont(Font.BOLD);
    name.setFont(font);

    final JLabel server = new JLabel(signatureTitle);
    server.setFont(font);

    final GridBagLayout layout = new GridBagLayout();
    final GridBagConstraints constraints =
        new GridBagConstraints();

    final JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setLayout(layout);

    constraints.gridx = 0;
    constraints.weightx = 1;

    constraints.insets.top = 0;
    constraints.insets.left = 0;
    constraints.insets.right = 0;

    constraints.anchor = GridBagConstraints.WEST;

    int y = 0;

    constraints.gridy = y;
    ++y;
    constraints.weighty = 0;
    constraints.insets.bottom = 2;
    constraints.fill = GridBagConstraints.NONE;
    layout.setConstraints(name, constraints);
    panel.add(name);

    constraints.gridy = y;
    ++y;
    constraints.weighty = 0;
    constraints.insets.bottom = 5;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    layout.setConstraints(this.name, constraints);
    panel.add(this.name);

    constraints.gridy = y;
    ++y;
    constraints.weighty = 0;
    constraints.insets.bottom = 2;
    constraints.fill = GridBagConstraints.NONE;
    layout.setConstraints(server, constraints);
    panel.add(server);

    constraints.gridy = y;
    ++y;
    constraints.weighty = 0;
    constraints.insets.bottom = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    layout.setConstraints(serverField, constraints);
    panel.add(serverField);

    // The spacer gets weighty 1 so any extra height collects there, keeping the fields at the top
    // and the check boxes at the bottom.
    if (servers.isEditable()) {
      constraints.gridy = y;
      ++y;
      constraints.weighty = 1;
      constraints.insets.bottom = 2;
      constraints.fill = GridBagConstraints.NONE;

      final JPanel separator = createSeparator(20);

      layout.setConstraints(separator, constraints);
      panel.add(separator);

      // Each option row is added only when Servers allows it; the password box needs both user and
      // password to be allowed.
      if (servers.allowAutoConnect()) {
        constraints.gridy = y;
        ++y;

        constraints.weighty = 0;
        constraints.insets.bottom = 2;
        constraints.fill = GridBagConstraints.NONE;
        layout.setConstraints(connectAutomatically, constraints);
        panel.add(connectAutomatically);
      }

      if (servers.allowUser()) {
        constraints.gridy = y;
        ++y;

        constraints.weighty = 0;
        constraints.insets.bottom = 2;
        constraints.fill = GridBagConstraints.NONE;
        layout.setConstraints(saveUser, constraints);
        panel.add(saveUser);
      }

      if (servers.allowUser() && servers.allowPassword()) {
        constraints.gridy = y;
        ++y;

        constraints.weighty = 0;
        constraints.insets.bottom = 0;
        constraints.fill = GridBagConstraints.NONE;
        layout.setConstraints(savePassword, constraints);
        panel.add(savePassword);
      }

    } else {
      constraints.gridy = y;
      ++y;
      constraints.weighty = 1;

      constraints.insets.bottom = 0;
      constraints.fill = GridBagConstraints.NONE;

      final JPanel separator = createSeparator(1);

      layout.setConstraints(separator, constraints);
      panel.add(separator);
    }

    return panel;
  }

  /**
   * Default spacer of 10 pixels height.
   */
  private static JPanel createSeparator() {
    return createSeparator(10);
  }

  /**
   * Transparent panel 1 pixel wide and k pixels high, used to space rows.
   */
  private static JPanel createSeparator(final int k) {
    final JPanel separator = new JPanel();
    separator.setOpaque(false);
    separator.setPreferredSize(new Dimension(1, k));
    return separator;

  }

  /**
   * Shorthand for a cell with no vertical growth and the default width rule.
   */
  private void setConstraints(final GridBagConstraints constraints,
      final GridBagLayout layout, final JPanel panel,
      final JComponent object, final int x, final int y) {
    setConstraints(constraints, layout, panel, object, x, y, false);
  }

  /**
   * Shorthand for a cell using the default width rule.
   */
  private void setConstraints(final GridBagConstraints constraints,
      final GridBagLayout layout, final JPanel panel,
      final JComponent object, final int x, final int y, boolean fill) {
    setConstraints(constraints, layout, panel, object, x, y, fill, 1);
  }

  /**
   * Places one component of the advanced grid. Column 5 alone gets weightx 1 and an east anchor,
   * pushing its content to the right edge. Width: wide 1 means one column, except cell (0,0) spans
   * two; any other wide is used as given with horizontal fill. Every column but 0 gets 20 pixels
   * left inset. Example: proxy at x 1 with wide 4 spans columns 1 to 4 and fills them.
   */
  private void setConstraints(final GridBagConstraints constraints,
      final GridBagLayout layout, final JPanel panel,
      final JComponent object, final int x, final int y, boolean fill,
      int wide) {
    constraints.gridx = x;
    constraints.gridy = y;
    constraints.weightx = x == 5 ? 1 : 0;
    constraints.weighty = fill ? 1 : 0;

    constraints.gridwidth = wide == 1 ? x == 0 && y == 0 ? 2 : 1 : wide;

    constraints.insets.left = x != 0 ? 20 : 0;
    constraints.insets.top = y != 0 ? 1 : 0;
    constraints.insets.bottom = 1;

    constraints.anchor =
        x == 5 ? GridBagConstraints.EAST : GridBagConstraints.WEST;
    constraints.fill =
        wide == 1 ? GridBagConstraints.NONE
            : GridBagConstraints.HORIZONTAL;

    // GridBagLayout stores a copy of the constraints, so the shared object can be changed for the
    // next call; add without constraints keeps that stored copy.
    layout.addLayoutComponent(object, constraints);
    panel.add(object);
  }

  /**
   * Bold text is produced with HTML markup, which JLabel renders when the text starts with html.
   */
  private JLabel createLabel(String name, boolean bold) {
    return new JLabel((bold) ? "<html><b>" + name + "</b></html>" : name);
  }

  /**
   * Builds a spinner for the range and then tries to set the stored value; a value outside the
   * range makes the model throw, which is caught, so the spinner keeps its minimum.
   */
  private JSpinner createSpinner(final int minimum, final int maximum,
      final int value, final String tooltip) {
    final JSpinner Spinner =
        new Spinner(minimum, minimum, maximum, 1);
    try {
      Spinner.setValue(value);
    } catch (final Exception e) {
    }
    if (tooltip != null && !tooltip.equals(""))
      Spinner.setToolTipText(tooltip);
    // Focus loss runs the server-saving branch of focusLost, and changes run stateChanged.
    Spinner.addFocusListener(this);
    Spinner.addChangeListener(this);
    return Spinner;
  }

  /**
   * Grid of timing settings: a header row with column titles for timeout, attempts and dialog plus
   * the back link, then signature, connection and reconnection groups separated by spacer rows,
   * and a proxy row at the bottom.
   */
  private JPanel createAdvancedPanel(final Language language) {

    final String timeoutTitle = language.get("SERVER_TIMEOUT_TITLE");
    final String attemptsTitle = language.get("SERVER_ATTEMPTS_TITLE");
    final String dialogTitle = language.get("SERVER_DIALOG_TITLE");

    final String signatureServerTitle =
        language.get("SERVER_SIGNATURE_SERVER_TITLE");
    final String signatureInitalTile =
        language.get("SERVER_SIGNATURE_SERVER_INITAL_TITLE");
    final String signatureConnectionTitle =
        language.get("SERVER_SIGNATURE_SERVER_CONNECTION_TITLE");
    final String connectServerTitle =
        language.get("SERVER_SERVER_CONNECT_TITLE");
    final String connectInitalTile =
        language.get("SERVER_SERVER_CONNECT_INITAL_TITLE");
    final String connectConnectionTitle =
        language.get("SERVER_SERVER_CONNECT_CONNECTION_TITLE");
    final String reconnectServerTitle =
        language.get("SERVER_SERVER_RECONNECT_TITLE");
    final String reconnectInitalTile =
        language.get("SERVER_SERVER_RECONNECT_INITAL_TITLE");
    final String proxyTitle =
        language.get("SERVER_SERVER_PROXY_TITLE");

    final GridBagLayout layout = new GridBagLayout();
    final GridBagConstraints constraints = new GridBagConstraints();
    final JPanel panel = new JPanel();
    panel.setLayout(layout);
    panel.setOpaque(false);

    int y = 0;

    // The first spacer is as tall as the add button, matching the row height of the header cells.
    setConstraints(constraints, layout, panel, createSeparator(add
        .getPreferredSize().height), 0, y);
    setConstraints(constraints, layout, panel, createLabel(timeoutTitle,
        false), 2, y);
    setConstraints(constraints, layout, panel, createLabel(attemptsTitle,
        false), 3, y);
    setConstraints(constraints, layout, panel, createLabel(dialogTitle,
        false), 4, y);
    // The back link sits in column 5, the only growing column, so it is pushed to the right edge;
    // y++ ends the header row.
    setConstraints(constraints, layout, panel, standardPrefsLabel, 5, y++);
    setConstraints(constraints, layout, panel, createSeparator(), 0, y++);

    setConstraints(constraints, layout, panel, createLabel(
        signatureServerTitle, false), 0, y);
    setConstraints(constraints, layout, panel, createLabel(
        signatureInitalTile, false), 1, y);
    setConstraints(constraints, layout, panel, signatureInitialTimeout, 2, y);
    setConstraints(constraints, layout, panel, signatureInitialAttempts, 3, y);
    setConstraints(constraints, layout, panel, signatureInitialDialog, 4, y++);
    // Second row of the group leaves the attempts column empty; the connection group below fills
    // timeout and dialog.
    setConstraints(constraints, layout, panel, createLabel(
        signatureConnectionTitle, false), 1, y);
    setConstraints(constraints, layout, panel, signatureConnectionTimeout, 2, y++);
    setConstraints(constraints, layout, panel, createSeparator(), 0, y++);

    setConstraints(constraints, layout, panel, createLabel(connectServerTitle,
        false), 0, y);
    setConstraints(constraints, layout, panel, createLabel(connectInitalTile,
        false), 1, y);
    setConstraints(constraints, layout, panel, connectionInitialTimeout, 2,
        y);
    setConstraints(constraints, layout, panel, connectionInitialAttempts, 3,
        y);
    setConstraints(constraints, layout, panel, connectionInitialDialog, 4, y++);
    setConstraints(constraints, layout, panel, createLabel(
        connectConnectionTitle, false), 1, y);
    setConstraints(constraints, layout, panel, connectionConnectionTimeout, 2, y);
    setConstraints(constraints, layout, panel, connectionConnectionDialog, 4, y++);
    setConstraints(constraints, layout, panel, createSeparator(), 0, y++);

    setConstraints(constraints, layout, panel, createLabel(
        reconnectServerTitle, false), 0, y);
    setConstraints(constraints, layout, panel, createLabel(
        reconnectInitalTile, false), 1, y);
    setConstraints(constraints, layout, panel, reconnectionInitialTimeout, 2,
        y);
    setConstraints(constraints, layout, panel, reconnectionInitialAttempts, 3,
        y);
    // Reset button shares the reconnection row in column 5 at the right edge.
    setConstraints(constraints, layout, panel, resetAdvancedPrefs, 5, y++);
    // Spacers with fill true get weighty 1, so extra height is shared around the proxy row instead
    // of stretching the timing rows.
    setConstraints(constraints, layout, panel, createSeparator(), 0, y++, true);
    setConstraints(constraints, layout, panel, createSeparator(), 0, y++, true);
    setConstraints(constraints, layout, panel, createLabel(
        proxyTitle, false), 0, y);
    // The proxy field spans columns 1 to 4 and fills them horizontally.
    setConstraints(constraints, layout, panel, proxy, 1, y++, true, 4);
    setConstraints(constraints, layout, panel, createSeparator(), 0, y++, true);
    return panel;
  }

  /**
   * Blocks on the modal dialog, then writes the field text into the server the list shows as
   * selected, whichever way the dialog closed, so edits not yet stored by focus loss or a
   * selection change are kept. Returns the stored modifier after Connect, else null.
   */
  private TimeEditModifier getResult() {
    dialog.setVisible(true);
    saveServer(list.getSelectedIndex());
    if (ok)
      if (modifier != null)
        return modifier;
      else
        return new TimeEditModifier();
    return null;
  }

  /**
   * Entry point: builds one dialog, shows it modally and returns its result; each call makes a
   * fresh dialog.
   */
  public static TimeEditModifier showDialog(final Servers servers,
      final JDesktopPane Frame, final boolean isMacintosh,
      final ImageIcon addIcon, final ImageIcon removeIcon,
      final ImageIcon addIconRollOver, final ImageIcon removeIconRollOver,
      final Language language, final UrlLabelLaunchWebBrowser browser,
      final String helpUrl) {
    return new ServerDialog(servers, Frame, isMacintosh, addIcon, removeIcon,
        addIconRollOver,
        removeIconRollOver, language, browser, helpUrl).getResult();
  }

  /**
   * Binds a key with modifiers to a KeyAction on the component; WHEN_IN_FOCUSED_WINDOW makes it
   * work whichever child has focus. The key code doubles as the action map key.
   */
  private void addKeyStroke(final JComponent component, final int event,
      final int modifier) {
    final Integer actionKey = new Integer(event);
    component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(event, modifier, false), actionKey);
    component.getActionMap().put(actionKey, new KeyAction(this));

  }

  /**
   * Makes index the current server in servers and the list, then loads its name and address into
   * the fields. Servers may adjust the index, so the value read back is used from here on.
   */
  private void setSelectedValue(final int index, final boolean changeFocus,
      final boolean save) {

    final int oldIndex = servers.getSelected();
    servers.setSelected(index);
    final int newIndex = servers.getSelected();

    // Saving happens before the fields are reloaded, because until then they still hold the text
    // of the server being left.
    if (save && oldIndex != newIndex) saveServer(oldIndex);

    // Changing the list only when it differs keeps the list's own selection event from re-entering
    // with the same index.
    if (list.getSelectedIndex() != newIndex) {
      list.setSelectedIndex(newIndex);
      list.ensureIndexIsVisible(newIndex);
    }

    String str;

    if (newIndex != -1) {
      final Server server = servers.get(newIndex);
      name.setText(server.getName());

      // Signature servers show their signature; others show host and port joined by a colon, for
      // example host example and port 80 give example:80.
      if (server.isSignatureMode())
        str = server.getSignature();
      else {
        final StringBuilder sb = new StringBuilder();
        sb.append(server.getHost());
        sb.append(":");
        sb.append(server.getPort());
        str = sb.toString();
      }

      // The filter is switched off around setText, so the stored text is written without passing
      // through it.
      serverSignatureFilter.setEnabled(false);
      serverField.setText(str);
      serverSignatureFilter.setEnabled(true);

      if (servers.isEditable()) remove.setEnabled(true);
    } else {
      name.setText("");

      serverSignatureFilter.setEnabled(false);
      serverField.setText("");
      serverSignatureFilter.setEnabled(true);

      if (servers.isEditable()) remove.setEnabled(false);
    }

    // Name and address can be edited only for editable servers with a selection; Connect needs a
    // selection.
    final boolean canEdit = servers.isEditable() && newIndex != -1;
    name.setEditable(canEdit);
    serverField.setEditable(canEdit);
    connect.setEnabled(newIndex != -1);

    // Selects the whole text of both fields so typing replaces it; caret calls that fail are
    // ignored.
    if (canEdit)
      try {
        name.setCaretPosition(0);
        name.moveCaretPosition(name.getText().length());
        serverField.setCaretPosition(0);
        serverField.moveCaretPosition(serverField.getText().length());
      } catch (final Exception e) {
      }
  }

  /**
   * Copies the two text fields into the server at index, skipping it when servers gives no entry
   * for that index. Text judged to be a signature is stored as one with no host and port -1;
   * otherwise it is split into host and port.
   */
  private void saveServer(final int index) {
    final Server server = servers.get(index);
    if (server != null) {
      final String nameString = name.getText();
      final String serverSignatureString = serverField.getText();

      if (isServerSignature(serverSignatureString))
        server.setValues(nameString, true, serverSignatureString, null, -1);

      else
        server.setValues(nameString, false, null,
            getServerHost(serverSignatureString),
            getServerPort(serverSignatureString));
      // Tells the list that row to redraw, since the name shown may have changed.
      listModel.fireContentsChanged(index);
    }
  }

  private static boolean isServerSignature(final String str) {

    // Null and empty text count as a signature.
    if (str == null || str.equals("")) return true;

    final int index = str.indexOf(':');
    int i;

    // Everything after the first colon must parse as a number above 0; an unparsable port leaves i
    // at 0, so example:abc counts as a signature.
    if (index != -1) {
      i = 0;
      try {
        i = Integer.parseInt(str.substring(index + 1));
      } catch (final Exception e) {
      }

      if (i > 0) return false;

      return true;
    }

    if (str.equals("localhost")) return false;

    try {
      i = 0;
      int i1 = 0;
      int i2 = 0;
      int j = 0;

      // Splits on dots; each part must parse as an int, otherwise the exception below marks the
      // text as a signature.
      while (j < str.length()) {
        int j1 = str.indexOf('.', j);
        if (j1 == -1) j1 = str.length();
        i1 = Integer.parseInt(str.substring(j, j1));

        // Any part below 0 or above 255 makes it a signature.
        if (i1 < 0 || i1 > 255) return true;

        ++i2;
        j = j1 + 1;
      }

      // Exactly four parts are needed, so 1.2.3 or 1.2.3.4.5 count as signatures.
      if (i2 != 4) return true;
    } catch (final Exception e) {
      return true;
    }

    return false;
  }

  /**
   * Returns the text before the first colon, or the whole text when there is none; null stays
   * null.
   */
  private static String getServerHost(final String str) {
    if (str != null) {
      final int index = str.indexOf(':');
      if (index != -1) return str.substring(0, index);
    }
    return str;
  }

  /**
   * Returns the number after the first colon, or -1 when there is no colon, the text is null or
   * the number does not parse.
   */
  private static int getServerPort(final String str) {
    if (str != null) {
      final int index = str.indexOf(':');
      if (index != -1)
        try {
          return Integer.parseInt(str.substring(index + 1));
        } catch (final Exception e) {
          return -1;
        }
    }
    return -1;
  }

  /**
   * Hides and disposes only while visible, so a second call does nothing; hiding ends the blocking
   * setVisible in getResult.
   */
  private void close() {
    if (dialog.isVisible()) {
      dialog.setVisible(false);
      dialog.dispose();
    }
  }

  /**
   * Marks the dialog as confirmed and stores the modifier, making a default one when null, as for
   * a double-click, before closing.
   */
  private void connect(final TimeEditModifier modifier) {
    ok = true;
    if (modifier != null)
      this.modifier = modifier;
    else
      this.modifier = new TimeEditModifier();
    close();
  }

  /**
   * Handles buttons, labels and check boxes by comparing the source with each field; buttons
   * always handled come first, then the editable-only controls.
   */
  @Override
  public void actionPerformed(final ActionEvent e) {

    if (e.getSource() == connect) {
      // The modifier is built from the action event of the Connect button.
      connect(new TimeEditModifier(isMacintosh, e));
    } else if (e.getSource() == quit) {
      close();
    } else if (e.getSource() == advancedPrefsLabel) {
      MainCardLayout.show(MainContainer, "advanced");
    } else if (e.getSource() == standardPrefsLabel) {
      MainCardLayout.show(MainContainer, "simple");
    } else if (e.getSource() == resetAdvancedPrefs) {
      // Restores the default timings in servers, then copies them into the spinners.
      servers.resetTimeouts();

      // Listeners are detached first because each setValue would run stateChanged, which writes
      // all eleven spinner values into servers; the first one would write back the old values of
      // the spinners not yet reset and undo the reset.
      signatureInitialTimeout.removeChangeListener(this);
      signatureInitialAttempts.removeChangeListener(this);
      signatureInitialDialog.removeChangeListener(this);
      signatureConnectionTimeout.removeChangeListener(this);
      connectionInitialTimeout.removeChangeListener(this);
      connectionInitialAttempts.removeChangeListener(this);
      connectionInitialDialog.removeChangeListener(this);
      connectionConnectionTimeout.removeChangeListener(this);
      connectionConnectionDialog.removeChangeListener(this);
      reconnectionInitialTimeout.removeChangeListener(this);
      reconnectionInitialAttempts.removeChangeListener(this);

      signatureInitialTimeout
          .setValue(servers.getSignatureConnectTimeout());
      signatureInitialAttempts.setValue(servers
          .getSignatureConnectAttempts());
      signatureInitialDialog.setValue(servers
          .getSignatureConnectDialogTimeout());

      signatureConnectionTimeout
          .setValue(servers.getSignatureTimeout());
      connectionInitialTimeout.setValue(servers.getConnectTimeout());
      connectionInitialAttempts.setValue(servers.getConnectAttempts());
      connectionInitialDialog.setValue(servers.getConnectDialogTimeout());
      connectionConnectionTimeout.setValue(servers.getTimeout());
      connectionConnectionDialog.setValue(servers.getDialogTimeout());

      reconnectionInitialTimeout.setValue(servers.getReconnectTimeout());
      reconnectionInitialAttempts
          .setValue(servers.getReconnectAttempts());

      // Listeners are attached again only after every spinner shows the reset values.
      signatureInitialTimeout.addChangeListener(this);
      signatureInitialAttempts.addChangeListener(this);
      signatureInitialDialog.addChangeListener(this);
      signatureConnectionTimeout.addChangeListener(this);
      connectionInitialTimeout.addChangeListener(this);
      connectionInitialAttempts.addChangeListener(this);
      connectionInitialDialog.addChangeListener(this);
      connectionConnectionTimeout.addChangeListener(this);
      connectionConnectionDialog.addChangeListener(this);
      reconnectionInitialTimeout.addChangeListener(this);
      reconnectionInitialAttempts.addChangeListener(this);

    } else if (servers.isEditable()) {
      // These controls only receive listeners for editable servers, matching this guard.
      if (e.getSource() == connectAutomatically) {
        servers.setAutoConnect(connectAutomatically.isSelected());
      } else if (e.getSource() == saveUser) {
        servers.setSaveUser(saveUser.isSelected());

        // Keeps the password box usable only while saving the user is on.
        savePassword.setEnabled(servers.getSaveUser());
      } else if (e.getSource() == savePassword) {
        servers.setSavePassword(savePassword.isSelected());
      } else if (e.getSource() == add) {

        // Stores pending edits of the current server before the selection moves to the new entry.
        saveServer(list.getSelectedIndex());

        // New entries take every value from the defaults Servers provides.
        servers.add(new Server(servers.getDefaultUserName(), servers
            .getDefaultName(), servers.getDefaultHost(), servers
            .getDefaultPort(), servers.getDefaultSignature(),
            servers.hasSignatureUrl()));

        // The new server was appended, so it is at the last index.
        final int newIndex = servers.size() - 1;

        listModel.fireIntervalAdded(newIndex);

        setSelectedValue(newIndex, false, false);
        // Focus goes to the name field so the new entry can be named right away.
        name.requestFocus();
      } else if (e.getSource() == remove) {

        // Uses the list's selection; with nothing selected nothing is removed.
        int newIndex = list.getSelectedIndex();

        if (newIndex != -1) {
          servers.remove(newIndex);
          listModel.fireIntervalRemoved(newIndex);
          // Keeps the selection in range: removing index 2 of 3 servers leaves 2, so index 1 is
          // chosen; removing the only server leaves size 0 and index -1, which clears the fields
          // and disables Connect and remove.
          if (newIndex >= servers.size()) newIndex = servers.size() - 1;
          servers.setSelected(newIndex);
          setSelectedValue(servers.getSelected(), true, false);
        }
      }
    }

  }

  /**
   * Any spinner change copies all eleven spinner values into servers, not only the one that
   * changed; the Integer casts hold because the number models were built from int values.
   */
  @Override
  public void stateChanged(ChangeEvent e) {
    if (servers.isEditable()) {
      servers.setSignatureConnectTimeout(((Integer) signatureInitialTimeout
          .getValue()).intValue());
      servers.setSignatureConnectAttempts(((Integer) signatureInitialAttempts
          .getValue()).intValue());
      servers.setSignatureConnectDialogTimeout(((Integer) signatureInitialDialog
          .getValue()).intValue());
      servers.setSignatureTimeout(((Integer) signatureConnectionTimeout
          .getValue()).intValue());
      servers.setConnectTimeout(((Integer) connectionInitialTimeout
          .getValue()).intValue());
      servers.setConnectAttempts(((Integer) connectionInitialAttempts
          .getValue()).intValue());
      servers.setConnectDialogTimeout(((Integer) connectionInitialDialog
          .getValue()).intValue());
      servers.setTimeout(((Integer) connectionConnectionTimeout.getValue()).intValue());
      servers.setDialogTimeout(((Integer) connectionConnectionDialog
          .getValue()).intValue());
      servers.setReconnectTimeout(((Integer) reconnectionInitialTimeout
          .getValue()).intValue());
      servers.setReconnectAttempts(((Integer) reconnectionInitialAttempts
          .getValue()).intValue());
    }
  }

  /**
   * Acts only when the list selection differs from servers, saving the server being left, so
   * repeated selection events for the same index do nothing.
   */
  private void setSelectedListValue() {
    if (list.getSelectedIndex() != servers.getSelected())
      setSelectedValue(list.getSelectedIndex(), false, true);
  }

  /**
   * Called for every list selection change, including the initial one only after the constructor
   * adds this listener.
   */
  @Override
  public void valueChanged(final ListSelectionEvent e) {
    setSelectedListValue();
  }

  /**
   * A double-click on the row that is already selected confirms that server; clicks elsewhere only
   * update the tracked mouse position.
   */
  @Override
  public void mouseClicked(final MouseEvent e) {
    MouseEventUtil.updateMousePosition(e);
    if (e.getSource() == list && e.getPoint() != null) {
      if (e.getClickCount() == 2) {
        // locationToIndex returns the nearest row even for a click below the last one, so the cell
        // bounds check makes sure the click hit the row itself.
        final int index = list.locationToIndex(e.getPoint());
        if (index != -1
            && list.getCellBounds(index, index).contains(e.getPoint()))
          if (list.getSelectedIndex() == index) {
            // Syncs servers with the list before confirming, in case the selection event has not
            // yet been handled.
            setSelectedListValue();
            connect(null);
          }
      }
    }
  }

  /**
   * The remaining mouse callbacks only record the pointer position through MouseEventUtil.
   */
  @Override
  public void mouseEntered(final MouseEvent e) {
    MouseEventUtil.updateMousePosition(e);
  }

  @Override
  public void mouseExited(final MouseEvent e) {
    MouseEventUtil.updateMousePosition(e);
  }

  @Override
  public void mousePressed(final MouseEvent e) {
    MouseEventUtil.updateMousePosition(e);
  }

  @Override
  public void mouseReleased(final MouseEvent e) {
    MouseEventUtil.updateMousePosition(e);
  }

  /**
   * Nothing to do when a field gains focus; saving happens on focus loss.
   */
  @Override
  public void focusGained(final FocusEvent e) {
  }

  /**
   * Leaving the proxy field stores its text and shows it back as servers holds it. Leaving any
   * other watched field, spinners included, saves the selected server and reloads the fields, so
   * the address is shown again in its stored form, such as host:port.
   */
  @Override
  public void focusLost(final FocusEvent e) {

    if (e.getSource() == proxy) {
      servers.setProxyString(proxy.getText());
      proxy.setText(servers.getProxyString());
    } else if (servers.isEditable()) {
      final int index = servers.getSelected();
      if (index != -1) {
        saveServer(index);
        setSelectedValue(index, false, false);
      }
    }

  }

}
