/*
 * Builds and runs a Swing login form inside a modal dialog, switching among six cards held in a
 * CardLayout: a standard login form, a second copy that also offers hidden authentication servers,
 * a detail message view, a change-password form, a reset-password form and a reset confirmation.
 * The constructor stores its inputs and calls init, which builds two parallel sets of widgets
 * (index 0 for the standard card, index 1 for the hidden card), the cards and the dialog. Callers
 * then call getResult or changePassword, read the entered values through the public getters, and
 * report outcomes with setMessage, setResetConfirmed and restoreLoginMode. The fields currentCard,
 * restoreCard and restoreDetails record the card on screen and the cards to return to, and most
 * getters use them to choose between the index 0 and index 1 widgets. actionPerformed handles
 * combo box changes and clicks on the clickable labels by refilling the server list or switching
 * cards.
 */
package se.jaldenex.frame;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.jaldenex.general.OutputParameter;
import se.jaldenex.preferences.AuthServer;
import se.jaldenex.preferences.AuthServers;
import se.jaldenex.preferences.Database;
import se.jaldenex.preferences.Databases;
import se.jaldenex.window.TimeEditModalDialog;
import se.jaldenex.window.TimeEditModalDialogAdapter;
import se.jaldenex.window.TimeEditModalDialogEvent;
import se.jaldenex.window.TimeEditModalDialogResult;
import se.jaldenex.window.TimeEditWindow;

// The dialog box in which the user logs in on his/her database
public class LoginDialog extends TimeEditModalDialogAdapter implements
	ActionListener
{

    // Card IDs
    private static final String STANDARD_CARD = "standard";
    /**
     * Card that shows the index 1 widgets, whose authentication server list also includes hidden
     * servers.
     */
    private static final String HIDDEN_CARD = "hidden";
    /**
     * Card that shows message[2] above the scrolling detailedMessage text; it is left again
     * through restoreDetailsCard.
     */
    private static final String MESSAGE_CARD = "message";
    private static final String CHANGE_PASSWORD_CARD = "change_password";
    private static final String RESET_PASSWORD_CARD = "reset_password";
    /**
     * Card that shows resetMessage; isResetPasswordCard counts it together with
     * RESET_PASSWORD_CARD, so the reset fields stay the source of the user name while it is shown.
     */
    private static final String RESET_MESSAGE_CARD = "reset_message";

    private final JDesktopPane desktop; // The desktop pane to add the dialog
					// box to
    private final TimeEditWindow window; // What component that paints the dialog
					 // box
    private final Databases databases; // The databases available
    /**
     * Keyed by Database; getAuthServers looks up the selected database here, and uses the only
     * entry when the map has exactly one and no database is selected.
     */
    private final HashMap<Database, AuthServers> authServerMap; // What
								// authentication
								// servers to use
								// for each
								// database
    private final String user; // The current user name
    /**
     * Never null: the constructor turns a null password into an empty string.
     */
    private final String password; // The current password
    /**
     * Only handed on to the TimeEditModalDialog constructor.
     */
    private final boolean isMachintosh; // If we are running on Macintosh

    /**
     * Created near the end of init, after all cards exist; getResult and changePassword both take
     * their result from it.
     */
    private TimeEditModalDialog dialog; // The dialog box in which the user logs
					// in on the database

    private LoginDialogActionLabel[] message; // The top message that can show
					      // more details

    private final LinkedList<LoginDialogActionLabel> actionLabels;
    /**
     * Holds the long text of the current message, shown on MESSAGE_CARD; setEnabled enables the
     * message labels only while this text is non-empty.
     */
    private JTextArea detailedMessage; // More details on an error
    private JTextArea resetMessage; // The reset confirmation message
    private CardLayout cardLayout; // The card layout to use for the
				   // different dialog modes
    private JPanel card; // Contains the cards being switched between on the
			 // dialog form

    private final JTextField[] userField; // The user ID
    /**
     * Both entries are null when showPassword is false, so addComponents lays out no password row
     * and getUserPassword returns null.
     */
    private final JPasswordField[] passwordField; // The password
    /**
     * Both entries are null unless there are more than one database, in which case getDatabase
     * falls back to databases.getSelected().
     */
    private final DatabaseComboBox[] databasesPopup; // Available databases to
						     // log in on
    private final AuthServerComboBox[] authServersPopup; // Available
							 // authentication
							 // servers to use
							 // for the current
							 // database
    private final JPasswordField[] changePasswordField;
    /**
     * Unlike the other pairs, index 0 is the user name and index 1 the email on the reset card;
     * the index does not mean standard or hidden here.
     */
    private final JTextField[] resetPasswordField;

    private JButton loginButton; // Log in button
    private JButton cancelButton; // Cancel button

    /**
     * Set by getResult and changePassword; close only closes the dialog while it is set, and
     * clears it, so a second close does nothing.
     */
    private boolean isOpen;

    // UI Constants
    private final String resetPasswordLabelTitle;
    private final String loginPasswordLabelTitle;
    private final String resetConfirmedMessage;
    /**
     * The login, OK and reset titles share one button: setCard picks one per card and init sizes
     * the button to the widest of them.
     */
    private final String loginButtonTitle;
    private final String okButtonTitle;
    private final String resetButtonTitle;

    /**
     * Clickable text beside the buttons; setCard sets its text to the reset title, the
     * return-to-login title or empty, depending on card and server.
     */
    private LoginDialogActionLabel resetPasswordLabel;

    // Dynamic state of dialog
    private String currentCard;
    /**
     * Last of STANDARD_CARD or HIDDEN_CARD shown; isHidden consults it so that on any other card
     * the getters keep reading the widgets of the last login form.
     */
    private String restoreCard;
    /**
     * Last of the four form cards shown (standard, hidden, change password, reset password); the
     * message card returns to it and the mode checks read it while the message card is up.
     */
    private String restoreDetails;

    /**
     * Decides whether password fields exist at all, and is one of the three values isValid
     * compares.
     */
    private boolean showPassword;
    /**
     * Last value passed to setEnabled; updateAuthServerPopup, clearMessage and setMessage reuse it
     * when enabling individual widgets.
     */
    private boolean enabled;
    /**
     * When non-null and some database has a hidden server, init opens the dialog on the hidden
     * card prefilled with these root values.
     */
    private final String rootLogin;
    private final String rootPassword;
    private final String rootDatabase;

    /**
     * Copies the settings and display texts into fields, creates the two-entry widget arrays and
     * the five message labels, and only then calls init, which relies on all of these being
     * assigned.
     */
    public LoginDialog(JDesktopPane desktop, TimeEditWindow window,
	    Databases databases, HashMap<Database, AuthServers> authServerMap,
	    String user, String password, boolean showPassword,
	    boolean isMachintosh, String dialogTitle, String databaseLabel,
	    String authServerLabel, String userLabel, String passwordLabel,
	    String loginButtonTitle, String cancelButtonTitle,
	    String resetPasswordLabelTitle, String loginPasswordLabelTitle,
	    String okButtonTitle, String resetButtonTitle,
	    String resetConfirmedMessage, String changePasswordDescription,
	    String newPasswordLabel, String repeatPasswordLabel,
	    String resetPasswordDescription, String emailLabel,
	    String rootLogin, String rootPassword, String rootDatabase)
    {
	super();

	this.desktop = desktop;
	this.window = window;

	this.databases = databases;
	this.authServerMap = authServerMap;

	this.currentCard = STANDARD_CARD;
	this.restoreCard = STANDARD_CARD;
	this.restoreDetails = STANDARD_CARD;

	// Create two entries so we can maintain one for hidden one for non-
	// hidden authentication server
	this.userField = new JTextField[2];
	this.passwordField = new JPasswordField[2];
	this.databasesPopup = new DatabaseComboBox[2];
	this.authServersPopup = new AuthServerComboBox[2];
	// Five labels by position: 0 standard card, 1 hidden card, 2 header of the message card, 3
	// change password card and 4 reset password card, as addComponents, the panel builders and
	// setMessage use them.
	this.message = new LoginDialogActionLabel[5];

	this.changePasswordField = new JPasswordField[2];
	this.resetPasswordField = new JTextField[2];

	this.rootLogin = rootLogin;
	this.rootPassword = rootPassword;
	this.rootDatabase = rootDatabase;

	// Setup user ID
	if (user != null)
	{
	    this.user = user;
	}
	else
	{
	    // A null user name becomes the empty string so the user fields built in init start blank
	    // rather than failing.
	    this.user = "";
	}

	// Setup password
	if (password != null)
	{
	    this.password = password;
	}
	else
	{
	    this.password = "";
	}

	this.showPassword = showPassword;
	this.isMachintosh = isMachintosh;

	// The dialog counts as open only once getResult or changePassword has run.
	this.isOpen = false;
	this.enabled = true;

	this.actionLabels = new LinkedList<LoginDialogActionLabel>();

	this.resetPasswordLabelTitle = resetPasswordLabelTitle;
	this.loginPasswordLabelTitle = loginPasswordLabelTitle;
	this.loginButtonTitle = loginButtonTitle;
	this.okButtonTitle = okButtonTitle;
	this.resetButtonTitle = resetButtonTitle;
	this.resetConfirmedMessage = resetConfirmedMessage;

	// Initiate the dialog box
	this.init(dialogTitle, databaseLabel, authServerLabel, userLabel,
		passwordLabel, cancelButtonTitle, changePasswordDescription,
		newPasswordLabel, repeatPasswordLabel,
		resetPasswordDescription, emailLabel);
    }

    /**
     * Retrieve the maximum size of any of all authentication servers available
     * 
     * @param authServerMap
     *            The map of authentication servers for each database
     * @param maxVisible
     *            (Output) The maximum number of non hidden authentication
     *            servers any database may have
     * @param maxHidden
     *            (Output) The maximum number of hidden authentication servers
     *            any database may have
     * @param defaultDatabase
     *            (Output) The first database found that has hidden
     *            authentication servers
     * @param defaultServer
     *            (Output) The first hidden authentication server for that
     *            database
     * @return The authentication server with the longest display description
     */
    private static AuthServer getAuthServerPrototypeValue(
	    HashMap<Database, AuthServers> authServerMap,
	    OutputParameter<Integer> maxVisible,
	    OutputParameter<Integer> maxHidden,
	    OutputParameter<Database> defaultDatabase,
	    OutputParameter<AuthServer> defaultServer)
    {
	// One pass over every database's servers gathers all four outputs and the longest name.
	// Example: database A with servers [x visible, y hidden] and B with [z visible, w visible]
	// gives maxVisible 2, maxHidden 1, default database A and default server y. With a null map
	// every count is 0 and every reference null.
	Database selectedDatabase = null;
	AuthServer selectedServer = null;
	int selectedMaxVisible = 0;
	int selectedMaxHidden = 0;
	AuthServer maxNameServer = null;

	if (authServerMap != null)
	{
	    for (Database currentDatabase : authServerMap.keySet())
	    {
		int currentVisible = 0;
		int currentHidden = 0;
		AuthServer[] currentServers = null;

		// Each key of the map must map to a non-null AuthServers, since getAuthServers() is called
		// on the result without a check.
		currentServers = authServerMap.get(currentDatabase)
			.getAuthServers();

		for (int currentServerIndex = 0; currentServerIndex < currentServers.length; currentServerIndex++)
		{
		    // The strict comparison keeps the first of several equally long names.
		    if ((maxNameServer == null)
			    || (currentServers[currentServerIndex].toString()
				    .length() > maxNameServer.toString()
				    .length()))
		    {
			maxNameServer = currentServers[currentServerIndex];
		    }

		    if (currentServers[currentServerIndex].isHidden())
		    {
			// Only the first hidden server met is recorded; HashMap key order depends on hashing,
			// not on insertion, so with several such databases which one wins is not fixed by the
			// caller.
			if (selectedDatabase == null)
			{
			    selectedDatabase = currentDatabase;
			    selectedServer = currentServers[currentServerIndex];
			}
			currentHidden++;
		    }
		    else
		    {
			currentVisible++;
		    }
		}

		// Counts are per database, so the result is the largest single database, not a total: A
		// with 1 visible and B with 2 visible gives 2, not 3.
		selectedMaxVisible = Math.max(selectedMaxVisible, currentVisible);
		selectedMaxHidden = Math.max(selectedMaxHidden, currentHidden);
	    }
	}

	// Each output is filled only when its holder is non-null, letting callers ask for a subset.
	if (maxVisible != null)
	{
	    maxVisible.setValue(selectedMaxVisible);
	}

	if (maxHidden != null)
	{
	    maxHidden.setValue(selectedMaxHidden);
	}

	if (defaultDatabase != null)
	{
	    defaultDatabase.setValue(selectedDatabase);
	}

	if (defaultServer != null)
	{
	    defaultServer.setValue(selectedServer);
	}

	return maxNameServer;
    }

    /**
     * Initiate the dialog box
     * 
     * @param userLabel
     *            The title of the user ID field
     * @param passwordLabel
     *            The title of the password field
     */
    private void init(String dialogTitle, String databaseLabel,
	    String authServerLabel, String userLabel, String passwordLabel,
	    String cancelButtonTitle, String changePasswordDescription,
	    String newPasswordLabel, String repeatPasswordLabel,
	    String resetPasswordDescription, String emailLabel)
    {
	JScrollPane scrollPane;
	JScrollPane resetScrollPane;
	int maxVisibleAuthServers;
	int maxHiddenAuthServers;
	Database maxHiddenAuthServersDatabase;
	AuthServer maxHiddenAuthServersServer;
	JPanel panel;
	JPanel messagePanel;

	// All five message labels get the same red font and report clicks to actionPerformed, which
	// toggles between the message card and the form the message belongs to.
	for (int messageIndex = 0; messageIndex < this.message.length; messageIndex++)
	{
	    this.message[messageIndex] = new LoginDialogActionLabel(0, true);
	    this.message[messageIndex].setFont(new Font("Dialog", Font.PLAIN,
		    12));
	    this.message[messageIndex].setForeground(Color.RED);
	    this.message[messageIndex].addActionListener(this);
	}

	// Setup message to display
	this.detailedMessage = new JTextArea(1, 1);
	this.detailedMessage.setLineWrap(true);
	this.detailedMessage.setWrapStyleWord(true);
	scrollPane = new JScrollPane(this.detailedMessage,
		JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

	// Setup reset confirmation message
	this.resetMessage = new JTextArea(1, 1);
	this.resetMessage.setLineWrap(true);
	this.resetMessage.setWrapStyleWord(true);
	this.resetMessage.setEditable(false);
	resetScrollPane = new JScrollPane(this.resetMessage,
		JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

	// Setup reset password label
	this.resetPasswordLabel = new LoginDialogActionLabel(true);
	this.resetPasswordLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
	this.resetPasswordLabel.setForeground(Color.BLUE);
	this.resetPasswordLabel.setText(this.resetPasswordLabelTitle);
	this.resetPasswordLabel.addActionListener(this);

	// Setup user field
	this.userField[0] = new JTextField(this.user, 15);
	this.userField[1] = new JTextField(this.user, 15);

	// Setup password field
	if (this.showPassword)
	{
	    this.passwordField[0] = new JPasswordField(this.password, 15);
	    this.passwordField[1] = new JPasswordField(this.password, 15);
	}
	else
	{
	    this.passwordField[0] = null;
	    this.passwordField[1] = null;
	}

	// Setup log in button
	this.loginButton = new JButton("");

	// Size the login button to fit the widest of its titles
	this.loginButton.setFocusable(false);
	int loginWidth = 0;

	this.loginButton.setText(loginButtonTitle);
	loginWidth = Math.max(loginWidth, this.loginButton.getPreferredSize().width);
	this.loginButton.setText(okButtonTitle);
	loginWidth = Math.max(loginWidth, this.loginButton.getPreferredSize().width);
	this.loginButton.setText(resetButtonTitle);
	loginWidth = Math.max(loginWidth, this.loginButton.getPreferredSize().width);
	this.loginButton.setText("");
	this.loginButton.setPreferredSize(new Dimension(loginWidth,
		this.loginButton.getPreferredSize().height));

	// Setup cancel button
	this.cancelButton = new JButton(cancelButtonTitle);
	this.cancelButton.setFocusable(false);

	// Holders for the outputs of getAuthServerPrototypeValue; its return value is not used here.
	OutputParameter<Integer> maxVisibleAuthServersParameter = new OutputParameter<Integer>();
	OutputParameter<Integer> maxHiddenAuthServersParameter = new OutputParameter<Integer>();
	OutputParameter<Database> maxHiddenAuthServersDatabaseParameter = new OutputParameter<Database>();
	OutputParameter<AuthServer> maxHiddenAuthServersServerParameter = new OutputParameter<AuthServer>();
	getAuthServerPrototypeValue(
		this.authServerMap, maxVisibleAuthServersParameter,
		maxHiddenAuthServersParameter,
		maxHiddenAuthServersDatabaseParameter,
		maxHiddenAuthServersServerParameter);
	// Both counts are always set by the call above, so unboxing them here does not meet a null.
	maxVisibleAuthServers = maxVisibleAuthServersParameter.getValue();
	maxHiddenAuthServers = maxHiddenAuthServersParameter.getValue();
	maxHiddenAuthServersDatabase = maxHiddenAuthServersDatabaseParameter
		.getValue();
	maxHiddenAuthServersServer = maxHiddenAuthServersServerParameter
		.getValue();

	// For a root login, the database with the first hidden server is selected before the combo
	// boxes are built, because they copy databases.getSelected(); any exception from the selection
	// is ignored and leaves the previous selection.
	if ((maxHiddenAuthServers != 0) && (this.rootLogin != null))
	{
	    try
	    {
		this.databases.setSelected(maxHiddenAuthServersDatabase);
	    }
	    catch (Exception e)
	    {
	    }
	}

	// Setup the databases dropdown
	if ((this.databases != null) && (this.databases.size() > 1))
	{
	    // Combo boxes exist only with more than one database; one per card, both starting on the
	    // same selected database.
	    for (int databasesPopupIndex = 0; databasesPopupIndex < this.databasesPopup.length; databasesPopupIndex++)
	    {
		this.databasesPopup[databasesPopupIndex] = new DatabaseComboBox(
			this.databases.getDatabases());
		this.databasesPopup[databasesPopupIndex]
			.setSelectedItem(this.databases.getSelected());
		this.databasesPopup[databasesPopupIndex].setEditable(false);
	    }
	}
	else
	{
	    for (int databasesPopupIndex = 0; databasesPopupIndex < this.databasesPopup.length; databasesPopupIndex++)
	    {
		this.databasesPopup[databasesPopupIndex] = null;
	    }
	}

	// Prefilled with the current password, but changePassword empties both fields before showing
	// them.
	this.changePasswordField[0] = new JPasswordField(this.password, 15);
	this.changePasswordField[1] = new JPasswordField(this.password, 15);

	this.resetPasswordField[0] = new JTextField("", 15);
	this.resetPasswordField[1] = new JTextField("", 15);

	// The standard card gets a server combo only if some database has two or more visible servers;
	// the hidden card gets one if the largest visible count plus the largest hidden count exceeds
	// one, even when these come from different databases. Both start empty and are filled by
	// updateAuthServerPopup.
	if (maxVisibleAuthServers > 1)
	{
	    this.authServersPopup[0] = new AuthServerComboBox(
		    new AuthServer[0]);
	    this.authServersPopup[0].setEditable(false);
	    // A server change reaches actionPerformed, which calls setCard to refresh the reset label
	    // for the new server.
	    this.authServersPopup[0].addActionListener(this);
	}
	else
	{
	    this.authServersPopup[0] = null;
	}

	if ((maxVisibleAuthServers + maxHiddenAuthServers) > 1)
	{
	    this.authServersPopup[1] = new AuthServerComboBox(
		    new AuthServer[0]);
	    this.authServersPopup[1].setEditable(false);
	    this.authServersPopup[1].addActionListener(this);
	}
	else
	{
	    this.authServersPopup[1] = null;
	}

	// Create standard panel
	panel = new JPanel();
	addComponents(panel, databaseLabel, userLabel, passwordLabel,
		authServerLabel, 0);

	// Create hidden panel
	JPanel hiddenPanel = new JPanel();
	addComponents(hiddenPanel, databaseLabel, userLabel, passwordLabel,
		authServerLabel, 1);

	// Create the message panel
	messagePanel = new JPanel();
	messagePanel.setOpaque(false);
	messagePanel.setLayout(new BorderLayout());
	messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
	messagePanel.add(this.message[2], BorderLayout.CENTER);

	JPanel messagePanelNew = new JPanel();
	messagePanelNew.setOpaque(false);
	messagePanelNew.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
	messagePanelNew.setLayout(new BorderLayout());
	messagePanelNew.add(messagePanel, BorderLayout.NORTH);
	messagePanelNew.add(scrollPane, BorderLayout.CENTER);

	// Create change password panel
	JPanel changePasswordPanel = new JPanel();
	createChangePasswordPanel(changePasswordPanel,
		changePasswordDescription, newPasswordLabel,
		repeatPasswordLabel);

	// Create reset password panel
	JPanel resetPasswordPanel = new JPanel();
	createResetPasswordPanel(resetPasswordPanel,
		resetPasswordDescription, userLabel, emailLabel);

	// Create the reset message panel
	JPanel resetMessagePanel = new JPanel();
	resetMessagePanel.setOpaque(false);
	resetMessagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10,
		0));
	resetMessagePanel.setLayout(new BorderLayout());
	resetMessagePanel.add(resetScrollPane, BorderLayout.CENTER);

	// Create the card layout to use
	this.cardLayout = new CardLayout();
	this.card = new JPanel();
	this.card.setOpaque(false);
	this.card.setLayout(this.cardLayout);
	this.card.add(panel, STANDARD_CARD);
	this.card.add(hiddenPanel, HIDDEN_CARD);
	this.card.add(messagePanelNew, MESSAGE_CARD);
	this.card.add(changePasswordPanel, CHANGE_PASSWORD_CARD);
	this.card.add(resetPasswordPanel, RESET_PASSWORD_CARD);
	this.card.add(resetMessagePanel, RESET_MESSAGE_CARD);

	// Add the card panel to it's own panel
	JPanel cardPanel = new JPanel();
	cardPanel.setOpaque(false);
	cardPanel.setLayout(new BorderLayout());
	cardPanel.add(card, BorderLayout.CENTER);
	cardPanel.add(createButtonPanel(), BorderLayout.SOUTH);
	cardPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

	// currentCard and restoreCard are both STANDARD_CARD here, so isHidden is false and this fills
	// the standard card's server combo; the database listeners are attached only after this first
	// fill.
	updateAuthServerPopup();

	if (this.databasesPopup[0] != null)
	{
	    this.databasesPopup[0].addActionListener(this);
	}

	if (this.databasesPopup[1] != null)
	{
	    this.databasesPopup[1].addActionListener(this);
	}

	// currentCard already equals STANDARD_CARD, so setCard does not switch cards; it only sets the
	// login button title and the reset label text. CardLayout shows the first card added, which is
	// the standard panel.
	clearMessage();
	setCard(STANDARD_CARD);

	// Create the dialog box
	this.dialog = new TimeEditModalDialog(this.desktop, this.window,
		cardPanel, dialogTitle, this.isMachintosh);

	// Setup actions for the buttons
	this.dialog.setAction(this.cancelButton, 4);
	this.dialog
		.setDefaultButtonAction(this.loginButton, 3);

	// Setup default values
	this.dialog.setResizable(false);
	this.dialog.setAutoClose(false);
	// Registers this object for dialog events, which includes dialogOpened below.
	this.dialog.addDialogListener(this);
	// The dialog is packed before DialogSize sizes and places it, so the sizing starts from the
	// laid-out preferred size.
	this.dialog.pack();
	DialogSize.setNiceSize(this.dialog);
	DialogSize.setLocationOnScreen(this.dialog);

	// Root login: setDisplayHidden runs first because it clears messages and refills the hidden
	// server combo; the root values are then written into both user and password fields, the
	// database is selected, and the server is stored as selected before the final
	// updateAuthServerPopup, which copies that selection into the hidden combo.
	if ((maxHiddenAuthServers != 0) && (this.rootLogin != null))
	{
	    // Nota bene: This order is important
	    setDisplayHidden(true);
	    this.userField[0].setText(this.rootLogin);
	    this.userField[1].setText(this.rootLogin);
	    if (this.passwordField[0] != null)
	    {
		this.passwordField[0].setText(this.rootPassword);
		this.passwordField[1].setText(this.rootPassword);
	    }
	    if (this.rootDatabase != null)
	    {
		this.databases.setSelected(this.rootDatabase);
		if (this.databasesPopup[1] != null)
		{
		    // Keeps the hidden card's combo in step with the newly selected database, since
		    // getDatabase reads that combo while the hidden card is shown.
		    this.databasesPopup[1].setSelectedItem(this.databases
			    .getSelected());
		}
	    }
	    // Requires that the database returned by getDatabase has an entry in authServerMap, since
	    // the lookup result is used without a check.
	    this.authServerMap.get(getDatabase()).setSelected(
		    maxHiddenAuthServersServer);
	    updateAuthServerPopup();
	}
    }

    /**
     * Returns a row with the reset label taking the free space on the left and, on the right,
     * cancel, a 10 pixel spacer and the login button.
     */
    private JPanel createButtonPanel()
    {
	JPanel separatorPanel = new JPanel();
	separatorPanel.setOpaque(false);
	separatorPanel.setPreferredSize(new Dimension(10, 1));
	JPanel buttonsPanel = new JPanel();
	buttonsPanel.setOpaque(false);
	buttonsPanel.setLayout(new BorderLayout());
	buttonsPanel.add(this.cancelButton, BorderLayout.WEST);
	buttonsPanel.add(separatorPanel, BorderLayout.CENTER);
	buttonsPanel.add(this.loginButton, BorderLayout.EAST);
	JPanel resultPanel = new JPanel();
	resultPanel.setOpaque(false);
	resultPanel.setLayout(new BorderLayout());
	resultPanel.add(this.resetPasswordLabel, BorderLayout.CENTER);
	resultPanel.add(buttonsPanel, BorderLayout.EAST);
	return resultPanel;
    }

    /**
     * Two-column grid: the description across both columns, the new and repeat password rows, then
     * message[3] across both columns. The one GridBagConstraints object is reset in full before
     * each component, because setConstraints keeps a copy and every leftover value would otherwise
     * carry over; all weights are zero, so the grid keeps its preferred size.
     */
    private void createChangePasswordPanel(JPanel changePasswordPanel,
	    String changePasswordDescription, String newPasswordLabel,
	    String repeatPasswordLabel)
    {
	GridBagLayout panelGridBagLayout = new GridBagLayout();
	GridBagConstraints panelGridBagConstraints = new GridBagConstraints();
	int row = 0;
	changePasswordPanel.setOpaque(false);
	changePasswordPanel.setLayout(panelGridBagLayout);

	// The larger bottom inset of 8 sets the description apart from the fields below it.
	panelGridBagConstraints.insets = new Insets(2, 0, 8, 10);
	panelGridBagConstraints.fill = GridBagConstraints.NONE;
	panelGridBagConstraints.gridx = 0;
	panelGridBagConstraints.gridy = row;
	panelGridBagConstraints.anchor = GridBagConstraints.WEST;
	panelGridBagConstraints.weightx = 0;
	panelGridBagConstraints.weighty = 0;
	panelGridBagConstraints.gridwidth = 2;
	panelGridBagConstraints.gridheight = 1;
	JLabel changePasswordDescriptionLabel = new JLabel(
		changePasswordDescription);
	panelGridBagLayout.setConstraints(changePasswordDescriptionLabel,
		panelGridBagConstraints);
	changePasswordPanel.add(changePasswordDescriptionLabel);
	row++;

	panelGridBagConstraints.insets = new Insets(2, 0, 2, 10);
	panelGridBagConstraints.fill = GridBagConstraints.NONE;
	panelGridBagConstraints.gridx = 0;
	panelGridBagConstraints.gridy = row;
	panelGridBagConstraints.anchor = GridBagConstraints.WEST;
	panelGridBagConstraints.weightx = 0;
	panelGridBagConstraints.weighty = 0;
	panelGridBagConstraints.gridwidth = 1;
	panelGridBagConstraints.gridheight = 1;
	JLabel newPasswordLabelLabel = new JLabel(newPasswordLabel);
	panelGridBagLayout.setConstraints(newPasswordLabelLabel,
		panelGridBagConstraints);
	changePasswordPanel.add(newPasswordLabelLabel);

	panelGridBagConstraints.insets = new Insets(2, 0, 2, 0);
	panelGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	panelGridBagConstraints.gridx = 1;
	panelGridBagConstraints.gridy = row;
	panelGridBagConstraints.anchor = GridBagConstraints.CENTER;
	panelGridBagConstraints.weightx = 0;
	panelGridBagConstraints.weighty = 0;
	panelGridBagConstraints.gridwidth = 1;
	panelGridBagConstraints.gridheight = 1;
	panelGridBagLayout.setConstraints(this.changePasswordField[0],
		panelGridBagConstraints);
	changePasswordPanel.add(this.changePasswordField[0]);
	row++;

	panelGridBagConstraints.insets = new Insets(2, 0, 2, 10);
	panelGridBagConstraints.fill = GridBagConstraints.NONE;
	panelGridBagConstraints.gridx = 0;
	panelGridBagConstraints.gridy = row;
	panelGridBagConstraints.anchor = GridBagConstraints.WEST;
	panelGridBagConstraints.weightx = 0;
	panelGridBagConstraints.weighty = 0;
	panelGridBagConstraints.gridwidth = 1;
	panelGridBagConstraints.gridheight = 1;
	JLabel repeatPasswordLabelLabel = new JLabel(repeatPasswordLabel);
	panelGridBagLayout.setConstraints(repeatPasswordLabelLabel,
		panelGridBagConstraints);
	changePasswordPanel.add(repeatPasswordLabelLabel);

	panelGridBagConstraints.insets = new Insets(2, 0, 2, 0);
	panelGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	panelGridBagConstraints.gridx = 1;
	panelGridBagConstraints.gridy = row;
	panelGridBagConstraints.anchor = GridBagConstraints.CENTER;
	panelGridBagConstraints.weightx = 0;
	panelGridBagConstraints.weighty = 0;
	panelGridBagConstraints.gridwidth = 1;
	panelGridBagConstraints.gridheight = 1;
	panelGridBagLayout.setConstraints(this.changePasswordField[1],
		panelGridBagConstraints);
	changePasswordPanel.add(this.changePasswordField[1]);
	row++;

	panelGridBagConstraints.insets = new Insets(2, 0, 2, 0);
	panelGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	panelGridBagConstraints.gridx = 0;
	panelGridBagConstraints.gridy = row;
	panelGridBagConstraints.anchor = GridBagConstraints.CENTER;
	panelGridBagConstraints.weightx = 0;
	panelGridBagConstraints.weighty = 0;
	panelGridBagConstraints.gridwidth = 2;
	panelGridBagConstraints.gridheight = 1;
	// setMessage writes to message[3] while the change password card, or the message card reached
	// from it, is shown.
	panelGridBagLayout.setConstraints(this.message[3],
		panelGridBagConstraints);
	changePasswordPanel.add(this.message[3]);
    }

    /**
     * Same two-column grid as the change password panel: description, user name row using
     * resetPasswordField[0], email row using resetPasswordField[1], then message[4].
     */
    private void createResetPasswordPanel(JPanel resetPasswordPanel,
	    String resetPasswordDescription, String userLabel, String emailLabel)
    {
	GridBagLayout panelGridBagLayout = new GridBagLayout();
	GridBagConstraints panelGridBagConstraints = new GridBagConstraints();
	int row = 0;
	resetPasswordPanel.setOpaque(false);
	resetPasswordPanel.setLayout(panelGridBagLayout);

	panelGridBagConstraints.insets = new Insets(2, 0, 8, 10);
	panelGridBagConstraints.fill = GridBagConstraints.NONE;
	panelGridBagConstraints.gridx = 0;
	panelGridBagConstraints.gridy = row;
	panelGridBagConstraints.anchor = GridBagConstraints.WEST;
	panelGridBagConstraints.weightx = 0;
	panelGridBagConstraints.weighty = 0;
	panelGridBagConstraints.gridwidth = 2;
	panelGridBagConstraints.gridheight = 1;
	JLabel resetPasswordDescriptionLabel = new JLabel(
		resetPasswordDescription);
	panelGridBagLayout.setConstraints(resetPasswordDescriptionLabel,
		panelGridBagConstraints);
	resetPasswordPanel.add(resetPasswordDescriptionLabel);
	row++;

	panelGridBagConstraints.insets = new Insets(2, 0, 2, 10);
	panelGridBagConstraints.fill = GridBagConstraints.NONE;
	panelGridBagConstraints.gridx = 0;
	panelGridBagConstraints.gridy = row;
	panelGridBagConstraints.anchor = GridBagConstraints.WEST;
	panelGridBagConstraints.weightx = 0;
	panelGridBagConstraints.weighty = 0;
	panelGridBagConstraints.gridwidth = 1;
	panelGridBagConstraints.gridheight = 1;
	JLabel userLabelLabel = new JLabel(userLabel);
	panelGridBagLayout.setConstraints(userLabelLabel,
		panelGridBagConstraints);
	resetPasswordPanel.add(userLabelLabel);

	panelGridBagConstraints.insets = new Insets(2, 0, 2, 0);
	panelGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	panelGridBagConstraints.gridx = 1;
	panelGridBagConstraints.gridy = row;
	panelGridBagConstraints.anchor = GridBagConstraints.CENTER;
	panelGridBagConstraints.weightx = 0;
	panelGridBagConstraints.weighty = 0;
	panelGridBagConstraints.gridwidth = 1;
	panelGridBagConstraints.gridheight = 1;
	panelGridBagLayout.setConstraints(this.resetPasswordField[0],
		panelGridBagConstraints);
	resetPasswordPanel.add(this.resetPasswordField[0]);
	row++;

	panelGridBagConstraints.insets = new Insets(2, 0, 2, 10);
	panelGridBagConstraints.fill = GridBagConstraints.NONE;
	panelGridBagConstraints.gridx = 0;
	panelGridBagConstraints.gridy = row;
	panelGridBagConstraints.anchor = GridBagConstraints.WEST;
	panelGridBagConstraints.weightx = 0;
	panelGridBagConstraints.weighty = 0;
	panelGridBagConstraints.gridwidth = 1;
	panelGridBagConstraints.gridheight = 1;
	JLabel emailLabelLabel = new JLabel(emailLabel);
	panelGridBagLayout.setConstraints(emailLabelLabel,
		panelGridBagConstraints);
	resetPasswordPanel.add(emailLabelLabel);

	panelGridBagConstraints.insets = new Insets(2, 0, 2, 0);
	panelGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	panelGridBagConstraints.gridx = 1;
	panelGridBagConstraints.gridy = row;
	panelGridBagConstraints.anchor = GridBagConstraints.CENTER;
	panelGridBagConstraints.weightx = 0;
	panelGridBagConstraints.weighty = 0;
	panelGridBagConstraints.gridwidth = 1;
	panelGridBagConstraints.gridheight = 1;
	panelGridBagLayout.setConstraints(this.resetPasswordField[1],
		panelGridBagConstraints);
	resetPasswordPanel.add(this.resetPasswordField[1]);
	row++;

	panelGridBagConstraints.insets = new Insets(2, 0, 2, 0);
	panelGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	panelGridBagConstraints.gridx = 0;
	panelGridBagConstraints.gridy = row;
	panelGridBagConstraints.anchor = GridBagConstraints.CENTER;
	panelGridBagConstraints.weightx = 0;
	panelGridBagConstraints.weighty = 0;
	panelGridBagConstraints.gridwidth = 2;
	panelGridBagConstraints.gridheight = 1;
	// setMessage writes to message[4] while the reset password card, or the message card reached
	// from it, is shown.
	panelGridBagLayout.setConstraints(this.message[4],
		panelGridBagConstraints);
	resetPasswordPanel.add(this.message[4]);
    }

    /**
     * Adds one labelled row per existing widget of the given side (0 standard, 1 hidden), so the
     * row counter only advances for present rows. Example: one database, no password field and a
     * server combo put the user row at 0, the server row at 1 and the message label at 2.
     */
    private void addComponents(JPanel panel, String databaseLabel,
	    String userLabel, String passwordLabel, String authServerLabel,
	    final int index)
    {
	int row = 0;
	LoginDialogActionLabel actionLabel;
	JLabel label;

	// When the hidden card has a server combo, every field label becomes a clickable
	// LoginDialogActionLabel collected in actionLabels for both cards; clicking any of them
	// toggles between standard and hidden in actionPerformed.
	boolean useActionLabels = (this.authServersPopup[1] != null);

	GridBagLayout layout = new GridBagLayout();
	GridBagConstraints constraints = new GridBagConstraints();
	panel.setOpaque(false);
	panel.setLayout(layout);
	panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

	// Add database popup
	if (this.databasesPopup[index] != null)
	{
	    constraints.insets = new Insets(2, 0, 2, 10);
	    constraints.fill = GridBagConstraints.NONE;
	    constraints.gridx = 0;
	    constraints.gridy = row;
	    constraints.anchor = GridBagConstraints.WEST;
	    constraints.weightx = 0;
	    constraints.weighty = 0;
	    constraints.gridwidth = 1;
	    constraints.gridheight = 1;
	    if (useActionLabels)
	    {
		actionLabel = new LoginDialogActionLabel(databaseLabel, false);
		actionLabel.addActionListener(this);
		this.actionLabels.add(actionLabel);
		label = actionLabel;
	    }
	    else
	    {
		label = new JLabel(databaseLabel);
	    }
	    layout.setConstraints(label, constraints);
	    panel.add(label);
	    constraints.insets = new Insets(2, 0, 2, 0);
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    constraints.gridx = 1;
	    constraints.gridy = row;
	    constraints.anchor = GridBagConstraints.CENTER;
	    constraints.weightx = 0;
	    constraints.weighty = 0;
	    constraints.gridwidth = 1;
	    constraints.gridheight = 1;
	    layout.setConstraints(this.databasesPopup[index], constraints);
	    panel.add(this.databasesPopup[index]);
	    row++;
	}

	// Add user field
	constraints.insets = new Insets(2, 0, 2, 10);
	constraints.fill = GridBagConstraints.NONE;
	constraints.gridx = 0;
	constraints.gridy = row;
	constraints.anchor = GridBagConstraints.WEST;
	constraints.weightx = 0;
	constraints.weighty = 0;
	constraints.gridwidth = 1;
	constraints.gridheight = 1;
	if (useActionLabels)
	{
	    actionLabel = new LoginDialogActionLabel(userLabel, false);
	    actionLabel.addActionListener(this);
	    this.actionLabels.add(actionLabel);
	    label = actionLabel;
	}
	else
	{
	    label = new JLabel(userLabel);
	}
	layout.setConstraints(label, constraints);
	panel.add(label);
	constraints.insets = new Insets(2, 0, 2, 0);
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.gridx = 1;
	constraints.gridy = row;
	constraints.anchor = GridBagConstraints.CENTER;
	constraints.weightx = 0;
	constraints.weighty = 0;
	constraints.gridwidth = 1;
	constraints.gridheight = 1;
	layout.setConstraints(this.userField[index], constraints);
	panel.add(this.userField[index]);
	row++;

	// Add password field
	if (this.passwordField[index] != null)
	{
	    constraints.insets = new Insets(2, 0, 2, 10);
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    constraints.gridx = 0;
	    constraints.gridy = row;
	    constraints.anchor = GridBagConstraints.WEST;
	    constraints.weightx = 0;
	    constraints.weighty = 0;
	    constraints.gridwidth = 1;
	    constraints.gridheight = 1;
	    if (useActionLabels)
	    {
		actionLabel = new LoginDialogActionLabel(passwordLabel, false);
		actionLabel.addActionListener(this);
		this.actionLabels.add(actionLabel);
		label = actionLabel;
	    }
	    else
	    {
		label = new JLabel(passwordLabel);
	    }
	    layout.setConstraints(label, constraints);
	    panel.add(label);
	    constraints.insets = new Insets(2, 0, 2, 0);
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    constraints.gridx = 1;
	    constraints.gridy = row;
	    constraints.anchor = GridBagConstraints.CENTER;
	    constraints.weightx = 0;
	    constraints.weighty = 0;
	    constraints.gridwidth = 1;
	    constraints.gridheight = 1;
	    layout.setConstraints(this.passwordField[index], constraints);
	    panel.add(this.passwordField[index]);
	    row++;
	}

	// Add authentication server field
	if (this.authServersPopup[index] != null)
	{
	    constraints.insets = new Insets(2, 0, 2, 10);
	    constraints.fill = GridBagConstraints.NONE;
	    constraints.gridx = 0;
	    constraints.gridy = row;
	    constraints.anchor = GridBagConstraints.WEST;
	    constraints.weightx = 0;
	    constraints.weighty = 0;
	    constraints.gridwidth = 1;
	    constraints.gridheight = 1;
	    if (useActionLabels)
	    {
		actionLabel = new LoginDialogActionLabel(authServerLabel, false);
		actionLabel.addActionListener(this);
		this.actionLabels.add(actionLabel);
		label = actionLabel;
	    }
	    else
	    {
		label = new JLabel(authServerLabel);
	    }
	    layout.setConstraints(label, constraints);
	    panel.add(label);
	    constraints.insets = new Insets(2, 0, 2, 0);
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    constraints.gridx = 1;
	    constraints.gridy = row;
	    constraints.anchor = GridBagConstraints.CENTER;
	    constraints.weightx = 0;
	    constraints.weighty = 0;
	    constraints.gridwidth = 1;
	    constraints.gridheight = 1;
	    layout.setConstraints(this.authServersPopup[index], constraints);
	    panel.add(this.authServersPopup[index]);
	    row++;
	}

	// Add message field
	constraints.insets = new Insets(2, 0, 2, 0);
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.gridx = 0;
	constraints.gridy = row;
	constraints.anchor = GridBagConstraints.CENTER;
	constraints.weightx = 0;
	constraints.weighty = 0;
	constraints.gridwidth = 2;
	constraints.gridheight = 1;
	// message[0] or message[1], matching the card; it spans both columns under the fields.
	layout.setConstraints(this.message[index], constraints);
	panel.add(this.message[index]);
	row++;
    }

    /**
     * Uses the entry of the selected database; with no database selected it takes the only entry
     * of a one-entry map, and otherwise returns null.
     */
    private AuthServers getAuthServers()
    {
	Database currentDatabase = getDatabase();
	if (this.authServerMap != null)
	{
	    if (currentDatabase != null)
	    {
		return this.authServerMap.get(currentDatabase);
	    }
	    else if (this.authServerMap.size() == 1)
	    {
		return this.authServerMap.values().iterator().next();
	    }
	}
	return null;
    }

    /**
     * Refills the server combo of the current side from the selected database's servers: every
     * server on the hidden side, only visible ones on the standard side. Example: [a visible, b
     * hidden, c visible] gives [a, c] or [a, b, c]. If the stored selection is b on the standard
     * side, JComboBox keeps its current choice, a, because an uneditable combo ignores items not
     * in its list.
     */
    private void updateAuthServerPopup()
    {
	AuthServer[] authServers;
	AuthServers currentAuthServers;
	boolean isHiddenSetup = isHidden();

	if (this.authServersPopup[isHiddenSetup ? 1 : 0] != null)
	{
	    currentAuthServers = getAuthServers();
	    if (currentAuthServers != null)
	    {
		this.authServersPopup[isHiddenSetup ? 1 : 0].removeAllItems();
		authServers = currentAuthServers.getAuthServers();
		if (authServers.length != 0)
		{
		    for (int authServerIndex = 0; authServerIndex < authServers.length; authServerIndex++)
		    {
			if (isHiddenSetup
				|| (!authServers[authServerIndex].isHidden()))
			{
			    this.authServersPopup[isHiddenSetup ? 1 : 0]
				    .addItem(authServers[authServerIndex]);
			}
		    }
		    this.authServersPopup[isHiddenSetup ? 1 : 0]
			    .setSelectedItem(currentAuthServers.getSelected());
		}
		// With zero or one entry the combo is disabled regardless of enabled, as there is nothing
		// to choose.
		if (this.authServersPopup[isHiddenSetup ? 1 : 0].getItemCount() > 1)
		{
		    this.authServersPopup[isHiddenSetup ? 1 : 0]
			    .setEnabled(this.enabled);
		}
		else
		{
		    this.authServersPopup[isHiddenSetup ? 1 : 0]
			    .setEnabled(false);
		}
	    }
	}

	// The selected server may have changed, so the current card is reapplied to refresh the button
	// title and the reset label.
	setCard();
    }

    /**
     * True on the hidden card, and on any other card when the last login card was the hidden one.
     * Example: on the hidden card, clicking the reset label moves to RESET_PASSWORD_CARD while
     * restoreCard stays HIDDEN_CARD, so this stays true.
     */
    private boolean isHidden()
    {
	if (this.currentCard.equals(HIDDEN_CARD))
	{
	    return true;
	}
	else if ((this.restoreCard != null)
		&& (this.restoreCard.equals(HIDDEN_CARD)))
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }

    /**
     * Narrower than isHidden: true only on the hidden card, or on the message card when it returns
     * to the hidden card; setMessage uses it to choose message[1].
     */
    private boolean isHiddenMode()
    {
	if (this.currentCard.equals(HIDDEN_CARD))
	{
	    return true;
	}
	else if (this.currentCard.equals(MESSAGE_CARD))
	{
	    return (this.restoreDetails != null)
		    && (this.restoreDetails.equals(HIDDEN_CARD));
	}
	else
	{
	    return false;
	}
    }

    /**
     * True on the change password card, or on the message card when restoreDetails points back to
     * it.
     */
    private boolean isChangePasswordMode()
    {
	if (this.currentCard.equals(CHANGE_PASSWORD_CARD))
	{
	    return true;
	}
	else if (this.currentCard.equals(MESSAGE_CARD))
	{
	    return (this.restoreDetails != null)
		    && (this.restoreDetails.equals(CHANGE_PASSWORD_CARD));
	}
	else
	{
	    return false;
	}
    }

    /**
     * True on the reset card, or on the message card returning to it; false on RESET_MESSAGE_CARD.
     */
    private boolean isResetPasswordMode()
    {
	if (this.currentCard.equals(RESET_PASSWORD_CARD))
	{
	    return true;
	}
	else if (this.currentCard.equals(MESSAGE_CARD))
	{
	    return (this.restoreDetails != null)
		    && (this.restoreDetails.equals(RESET_PASSWORD_CARD));
	}
	else
	{
	    return false;
	}
    }

    private boolean isStandardCard()
    {
	return this.currentCard.equals(STANDARD_CARD);
    }

    private boolean isHiddenCard()
    {
	return this.currentCard.equals(HIDDEN_CARD);
    }

    private boolean isMessageCard()
    {
	return this.currentCard.equals(MESSAGE_CARD);
    }

    private boolean isChangePasswordCard()
    {
	return this.currentCard.equals(CHANGE_PASSWORD_CARD);
    }

    /**
     * Includes the reset confirmation card, so getUserName, getDatabase and focusUser keep
     * treating the reset fields as current while it is shown.
     */
    private boolean isResetPasswordCard()
    {
	return this.currentCard.equals(RESET_PASSWORD_CARD)
		|| this.currentCard.equals(RESET_MESSAGE_CARD);
    }

    private void setCard()
    {
	setCard(this.currentCard);
    }

    /**
     * When the card changes, restoreCard takes only standard or hidden and restoreDetails takes
     * only the four form cards, never a message card. Example: standard, then reset, then message
     * leaves restoreCard standard and restoreDetails reset, so the message card returns to the
     * reset form while restoreLoginCard returns to standard. The titles below are refreshed even
     * when the card is unchanged.
     */
    private void setCard(String card)
    {
	AuthServer currentAuthServer;
	boolean resetPasswordAllowed;

	if (!this.currentCard.equals(card))
	{
	    if (card.equals(STANDARD_CARD) || card.equals(HIDDEN_CARD))
	    {
		this.restoreCard = card;
	    }

	    if (card.equals(STANDARD_CARD) || card.equals(HIDDEN_CARD)
		    || card.equals(CHANGE_PASSWORD_CARD)
		    || card.equals(RESET_PASSWORD_CARD))
	    {
		this.restoreDetails = card;
	    }

	    this.currentCard = card;
	    this.cardLayout.show(this.card, this.currentCard);
	}

	// Reset card shows the reset title, the change password and reset confirmation cards show OK,
	// and every other card, including the message card, shows the login title.
	if (this.currentCard.equals(RESET_PASSWORD_CARD))
	{
	    this.loginButton.setText(this.resetButtonTitle);
	}
	else if (this.currentCard.equals(CHANGE_PASSWORD_CARD)
		|| this.currentCard.equals(RESET_MESSAGE_CARD))
	{
	    this.loginButton.setText(this.okButtonTitle);
	}
	else
	{
	    this.loginButton.setText(this.loginButtonTitle);
	}

	// The reset link appears only on the standard and hidden cards and only when the current
	// server allows resets; on the reset card it shows the title for going back to login, and
	// elsewhere it is empty.
	currentAuthServer = getAuthServer();
	resetPasswordAllowed = (currentAuthServer != null)
		&& (currentAuthServer.isResetPassword());

	if (this.currentCard.equals(RESET_PASSWORD_CARD))
	{
	    this.resetPasswordLabel.setText(this.loginPasswordLabelTitle);
	}
	else if (resetPasswordAllowed
		&& (this.currentCard.equals(STANDARD_CARD) || this.currentCard
			.equals(HIDDEN_CARD)))
	{
	    this.resetPasswordLabel.setText(this.resetPasswordLabelTitle);
	}
	else
	{
	    this.resetPasswordLabel.setText("");
	}
    }

    /**
     * Returns to the last standard or hidden card and focuses its fields, treating an empty
     * password as the target.
     */
    private void restoreLoginCard()
    {
	setCard(this.restoreCard);
	focusUser(true);
    }

    /**
     * Returns to the last form card, which may also be the change password or reset card.
     */
    private void restoreDetailsCard()
    {
	setCard(this.restoreDetails);
	focusUser(true);
    }

    /**
     * True only when the given databases, server map and showPassword all match the stored ones; a
     * stored null matches only a null argument, otherwise equals decides.
     */
    public boolean isValid(Databases databases,
            HashMap<Database, AuthServers> authServer, boolean newShowPassword)
    {
	boolean isValid = true;

	if (this.databases != null)
	{
	    isValid = isValid && this.databases.equals(databases);
	}
	else
	{
	    isValid = isValid && (this.databases == databases);
	}

	if (this.authServerMap != null)
	{
	    isValid = isValid && this.authServerMap.equals(authServer);
	}
	else
	{
	    isValid = isValid && (this.authServerMap == authServer);
	}

	isValid = isValid && (this.showPassword == newShowPassword);
	return isValid;
    }

    /**
     * Marks the dialog open, takes the dialog's result, clears every message and leaves the
     * message card. An OK result gives RESET_PASSWORD in reset mode and LOGIN otherwise; a null or
     * non-OK result gives CANCEL. Since isResetPasswordMode is false on RESET_MESSAGE_CARD, OK on
     * the confirmation card gives LOGIN.
     */
    public LoginResult getResult()
    {
	this.isOpen = true;
	TimeEditModalDialogResult result = this.dialog.getResult();
	clearMessage();
	if (isMessageCard())
	{
	    restoreDetailsCard();
	}

	if ((result != null) && (result.isOkAction()))
	{
	    if (isResetPasswordMode())
	    {
		return LoginResult.RESET_PASSWORD;
	    }
	    else
	    {
		return LoginResult.LOGIN;
	    }
	}
	return LoginResult.CANCEL;
    }

    /**
     * Empties both new password fields and shows the change card before taking the result; true
     * only for an OK result.
     */
    public boolean changePassword()
    {
	this.isOpen = true;
	this.changePasswordField[0].setText("");
	this.changePasswordField[1].setText("");
	setCard(CHANGE_PASSWORD_CARD);
	// On the change card focusUser only positions the carets and focuses the first field, which is
	// requested again directly.
	focusUser(false);
	this.changePasswordField[0].requestFocus();
	TimeEditModalDialogResult result = this.dialog.getResult();
	if (result != null)
	{
	    return result.isOkAction();
	}
	else
	{
	    return false;
	}
    }

    public void close()
    {
	if (this.isOpen)
	{
	    this.isOpen = false;
	    this.dialog.close();
	}
    }

    /**
     * On the reset cards the name comes from the reset form's first field; otherwise from the user
     * field of the side isHidden selects. A null text becomes the empty string.
     */
    public String getUserName()
    {
	String result;
	if (isResetPasswordCard())
	{
	    result = this.resetPasswordField[0].getText();
	}
	else
	{
	    result = this.userField[isHidden() ? 1 : 0].getText();
	}
	if (result != null)
	{
	    return result;
	}
	else
	{
	    return "";
	}
    }

    /**
     * Returns null when no password field exists (showPassword false), which callers can tell
     * apart from an empty password returned as the empty string.
     */
    public String getUserPassword()
    {
	char[] rawResult;
	if (this.passwordField[isHidden() ? 1 : 0] != null)
	{
	    rawResult = this.passwordField[isHidden() ? 1 : 0].getPassword();
	    if (rawResult != null)
	    {
		return new String(rawResult);
	    }
	    else
	    {
		return "";
	    }
	}
	else
	{
	    return null;
	}
    }

    /**
     * Reads the email field of the reset form, resetPasswordField[1], whatever card is shown.
     */
    public String getUserEmail()
    {
	String rawResult = this.resetPasswordField[1].getText();
	if (rawResult != null)
	{
	    return rawResult;
	}
	else
	{
	    return "";
	}
    }

    /**
     * On the reset cards the index 0 combo is used even if the reset began from the hidden card.
     * Without a combo or a selection it falls back to databases.getSelected(), and to null when
     * there are no databases.
     */
    public Database getDatabase()
    {
	DatabaseComboBox comboBox;

	if (isResetPasswordCard())
	{
	    comboBox = this.databasesPopup[0];
	}
	else if (isHidden())
	{
	    comboBox = this.databasesPopup[1];
	}
	else
	{
	    comboBox = this.databasesPopup[0];
	}

	if (comboBox != null)
	{
	    Object item = comboBox.getSelectedItem();
	    if (item != null)
	    {
		return (Database) item;
	    }
	}

	if (this.databases != null)
	{
	    return this.databases.getSelected();
	}
	else
	{
	    return null;
	}
    }

    /**
     * Prefers the current side's combo selection; otherwise falls back to the selection stored in
     * the current database's AuthServers, or null when there is none.
     */
    public AuthServer getAuthServer()
    {
	Object item;

	if (this.authServersPopup[isHidden() ? 1 : 0] != null)
	{
	    item = this.authServersPopup[isHidden() ? 1 : 0].getSelectedItem();
	    if (item != null)
	    {
		return (AuthServer) item;
	    }
	}

	AuthServers standardAuthServers = getAuthServers();
	if (standardAuthServers != null)
	{
	    return standardAuthServers.getSelected();
	}
	else
	{
	    return null;
	}
    }

    /**
     * Returns the first field of the change password card; getRepeatPassword returns the second,
     * and comparing them is left to the caller.
     */
    public String getNewPassword()
    {
	char[] rawResult = this.changePasswordField[0].getPassword();
	if (rawResult != null)
	{
	    return new String(rawResult);
	}
	else
	{
	    return null;
	}
    }

    public String getRepeatPassword()
    {
	char[] rawResult = this.changePasswordField[1].getPassword();
	if (rawResult != null)
	{
	    return new String(rawResult);
	}
	else
	{
	    return null;
	}
    }

    /**
     * Empties the detailed text and all five labels, passing false as the second argument as
     * setMessage does for messages without details, and sets each label to the current enabled
     * state.
     */
    public void clearMessage()
    {
	this.detailedMessage.setText("");
	for (int messageIndex = 0; messageIndex < this.message.length; messageIndex++)
	{
	    this.message[messageIndex].setEnabled(this.enabled);
	    this.message[messageIndex].setText("", false);
	}
    }

    /**
     * Chooses the label by mode, in this order: change password 3, reset 4, hidden 1, else 0; the
     * private overload also copies the text to message[2]. It then leaves the message card if
     * shown and moves focus into the form.
     */
    public void setMessage(String shortMessage, String longMessage)
    {
	if (isChangePasswordMode())
	{
	    setMessage(3, shortMessage, longMessage);
	}
	else if (isResetPasswordMode())
	{
	    setMessage(4, shortMessage, longMessage);
	}
	else if (isHiddenMode())
	{
	    setMessage(1, shortMessage, longMessage);
	}
	else
	{
	    setMessage(0, shortMessage, longMessage);
	}
	restoreDetailsCard();
	focusUser(false);
    }

    /**
     * Nulls count as empty. If either text is empty, the target label shows the short text with
     * false and is disabled, and the details are cleared; otherwise it shows the text with true
     * and is enabled, so clicking it opens the message card. Example: ("Failed", "") disables the
     * label, while ("Failed", "Server down") enables it with that detail text.
     */
    private void setMessage(int messageIndex, String shortMessage,
	    String longMessage)
    {
	if (shortMessage == null)
	{
	    shortMessage = "";
	}
	if (longMessage == null)
	{
	    longMessage = "";
	}

	if (shortMessage.equals("") || longMessage.equals(""))
	{
	    this.message[messageIndex].setEnabled(false);
	    this.message[messageIndex].setText(shortMessage, false);
	    this.message[2].setEnabled(this.enabled);
	    this.message[2].setText(shortMessage, false);
	    this.detailedMessage.setText("");
	}
	else
	{
	    this.message[messageIndex].setEnabled(this.enabled);
	    this.message[messageIndex].setText(shortMessage, true);
	    this.message[2].setEnabled(this.enabled);
	    this.message[2].setText(shortMessage, true);
	    this.detailedMessage.setText(longMessage);
	}
    }

    /**
     * Shows the stored confirmation text on the reset confirmation card and positions the focus in
     * the reset fields.
     */
    public void setResetConfirmed()
    {
	this.resetMessage.setText(this.resetConfirmedMessage);
	setCard(RESET_MESSAGE_CARD);
	focusUser(false);
    }

    /**
     * Clears the confirmation text and returns to the last standard or hidden card.
     */
    public void restoreLoginMode()
    {
	this.resetMessage.setText("");
	restoreLoginCard();
    }

    /**
     * Database, user, password and server widgets change only on the current side, while the
     * clickable labels of both cards, both buttons, the reset label and all reset and change
     * fields change together. Enabling also moves focus into the current form.
     */
    public void setEnabled(boolean enabled)
    {
	this.enabled = enabled;
	boolean hiddenSetup = isHidden();

	if (this.databasesPopup[hiddenSetup ? 1 : 0] != null)
	{
	    this.databasesPopup[hiddenSetup ? 1 : 0].setEnabled(this.enabled);
	}

	if (this.userField[hiddenSetup ? 1 : 0] != null)
	{
	    this.userField[hiddenSetup ? 1 : 0].setEnabled(this.enabled);
	}

	if (this.passwordField[hiddenSetup ? 1 : 0] != null)
	{
	    this.passwordField[hiddenSetup ? 1 : 0].setEnabled(this.enabled);
	}

	for (LoginDialogActionLabel actionLabel : this.actionLabels)
	{
	    actionLabel.setEnabled(this.enabled);
	}

	if (this.authServersPopup[hiddenSetup ? 1 : 0] != null)
	{
	    // Even when enabling, a server combo with zero or one entry stays disabled.
	    this.authServersPopup[hiddenSetup ? 1 : 0]
		    .setEnabled(this.enabled
			    && (this.authServersPopup[hiddenSetup ? 1 : 0]
				    .getItemCount() > 1));
	}

	for (int messageIndex = 0; messageIndex < this.message.length; messageIndex++)
	{
	    if (this.message[messageIndex] != null)
	    {
		// Message labels are enabled only while detailed text exists, since that is all a click on
		// them can show.
		this.message[messageIndex]
			.setEnabled(this.enabled
				&& (this.detailedMessage != null)
				&& (!this.detailedMessage.getText().equals("")));
	    }
	}
	this.loginButton.setEnabled(this.enabled);
	this.cancelButton.setEnabled(this.enabled);
	this.resetPasswordLabel.setEnabled(this.enabled);

	for (int resetPasswordIndex = 0; resetPasswordIndex < this.resetPasswordField.length; resetPasswordIndex++)
	{
	    this.resetPasswordField[resetPasswordIndex]
		    .setEnabled(this.enabled);
	}

	for (int changePasswordIndex = 0; changePasswordIndex < this.changePasswordField.length; changePasswordIndex++)
	{
	    this.changePasswordField[changePasswordIndex]
		    .setEnabled(this.enabled);
	}

	if (this.enabled)
	{
	    focusUser(false);
	}
    }

    @Override
    public void dialogOpened(TimeEditModalDialogEvent event)
    {
	// Uses the stricter rule, so the password field gets focus only when the user name is filled
	// and the password is empty.
	focusUser(true);
    }

    /**
     * Selects the whole text of the current card's fields so typing replaces it, then picks a
     * field to focus. Example: user "abc" with password "xyz" focuses the user field when
     * forceEmptyPassword is true, and the password field when false. On the message card no branch
     * applies and nothing happens.
     */
    private void focusUser(boolean forceEmptyPassword)
    {
	if (isStandardCard())
	{
	    if (this.userField[0].getText() != null)
	    {
		this.userField[0].setCaretPosition(0);
		this.userField[0].moveCaretPosition(this.userField[0].getText()
			.length());
	    }
	    if ((this.passwordField[0] != null)
		    && (this.passwordField[0].getPassword() != null))
	    {
		this.passwordField[0].setCaretPosition(0);
		this.passwordField[0].moveCaretPosition(this.passwordField[0]
			.getPassword().length);
	    }
	    if (forceEmptyPassword)
	    {
		if ((this.userField[0].getText().length() == 0)
			|| this.passwordField[0] == null
			|| (this.passwordField[0].getPassword().length != 0))
		{
		    this.userField[0].requestFocus();
		}
		else
		{
		    this.passwordField[0].requestFocus();
		}
	    }
	    else
	    {
		if ((this.userField[0].getText().length() == 0)
			|| (this.passwordField[0] == null))
		{
		    this.userField[0].requestFocus();
		}
		else
		{
		    this.passwordField[0].requestFocus();
		}
	    }
	}
	else if (isHiddenCard())
	{
	    if (this.userField[1].getText() != null)
	    {
		this.userField[1].setCaretPosition(0);
		this.userField[1].moveCaretPosition(this.userField[1].getText()
			.length());
	    }
	    if ((this.passwordField[1] != null)
		    && (this.passwordField[1].getPassword() != null))
	    {
		this.passwordField[1].setCaretPosition(0);
		this.passwordField[1].moveCaretPosition(this.passwordField[1]
			.getPassword().length);
	    }
	    if (forceEmptyPassword)
	    {
		if ((this.userField[1].getText().length() == 0)
			|| this.passwordField[1] == null
			|| (this.passwordField[1].getPassword().length != 0))
		{
		    this.userField[1].requestFocus();
		}
		else
		{
		    this.passwordField[1].requestFocus();
		}
	    }
	    else
	    {
		if ((this.userField[1].getText().length() == 0)
			|| (this.passwordField[1] == null))
		{
		    this.userField[1].requestFocus();
		}
		else
		{
		    this.passwordField[1].requestFocus();
		}
	    }
	}
	else if (isChangePasswordCard())
	{
	    for (int i = 0; i < this.changePasswordField.length; i++)
	    {
		if ((this.changePasswordField[i] != null)
			&& (this.changePasswordField[i].getPassword() != null))
		{
		    this.changePasswordField[i].setCaretPosition(0);
		    this.changePasswordField[i]
			    .moveCaretPosition(this.changePasswordField[i]
				    .getPassword().length);
		}
	    }
	    // The first new password field always gets focus on the change password card.
	    this.changePasswordField[0].requestFocus();
	}
	else if (isResetPasswordCard())
	{
	    for (int i = 0; i < this.resetPasswordField.length; i++)
	    {
		if (this.resetPasswordField[i].getText() != null)
		{
		    this.resetPasswordField[i].setCaretPosition(0);
		    this.resetPasswordField[i]
			    .moveCaretPosition(this.resetPasswordField[i]
				    .getText().length());
		}
	    }
	    // Focuses the user name field while it is empty, otherwise the email field.
	    if ((this.resetPasswordField[0].getText() == null)
		    || (this.resetPasswordField[0].getText().equals("")))
	    {
		this.resetPasswordField[0].requestFocus();
	    }
	    else
	    {
		this.resetPasswordField[1].requestFocus();
	    }
	}
    }

    /**
     * Value returned by getResult: LOGIN or RESET_PASSWORD for an OK result, depending on mode,
     * and CANCEL otherwise.
     */
    public enum LoginResult
    {
	LOGIN, CANCEL, RESET_PASSWORD
    }

    /**
     * Combo sources are matched only against the current side's combo boxes, so events from the
     * other side's combo fall through to the later checks and change nothing. The reset label
     * toggles the reset card, any clickable field label toggles standard and hidden, and a message
     * label toggles between the message card and its form.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
	if (event.getSource() == this.databasesPopup[isHidden() ? 1 : 0])
	{
	    // A new database means a new server list, and updateAuthServerPopup ends by refreshing the
	    // card titles.
	    updateAuthServerPopup();
	}
	else if (event.getSource() == this.authServersPopup[isHidden() ? 1 : 0])
	{
	    // A different server may allow or forbid resets, so the reset label text is recomputed.
	    setCard();
	}
	else if (event.getSource() == this.resetPasswordLabel)
	{
	    clearMessage();

	    if (isResetPasswordCard())
	    {
		restoreLoginCard();
	    }
	    else
	    {
		if (isHidden())
		{
		    // The user name typed on the current login card is carried into the reset form, and
		    // the email field starts empty.
		    this.resetPasswordField[0].setText(this.userField[1]
			    .getText());
		}
		else
		{
		    this.resetPasswordField[0].setText(this.userField[0]
			    .getText());
		}
		this.resetPasswordField[1].setText("");
		// Focus is requested before the card switch; focusUser then places it again according to
		// what the fields contain.
		this.resetPasswordField[0].requestFocus();
		setCard(RESET_PASSWORD_CARD);
		focusUser(false);
	    }
	}
	else if (this.actionLabels.contains(event.getSource()))
	{
	    // Switches to the other login card; setDisplayHidden refills that side's server combo.
	    setDisplayHidden(!isHidden());
	}
	else
	{
	    for (int messageIndex = 0; messageIndex < this.message.length; messageIndex++)
	    {
		if (event.getSource() == this.message[messageIndex])
		{
		    if (isMessageCard())
		    {
			restoreDetailsCard();
		    }
		    else
		    {
			setCard(MESSAGE_CARD);
			focusUser(false);
		    }
		}
	    }
	}
    }

    /**
     * Clears messages first, then changes the card so that isHidden reflects the new side before
     * updateAuthServerPopup refills that side's combo, and finally focuses the user or password
     * field.
     */
    private void setDisplayHidden(boolean displayHidden)
    {
	clearMessage();

	if (displayHidden)
	{
	    setCard(HIDDEN_CARD);
	}
	else
	{
	    setCard(STANDARD_CARD);
	}
	updateAuthServerPopup();
	focusUser(true);
    }

    /**
     * Typed combo for databases; actionPerformed matches event sources by identity against the
     * instances stored in databasesPopup.
     */
    private class DatabaseComboBox extends JComboBox<Database>
    {

	private static final long serialVersionUID = 1L;

	public DatabaseComboBox(Database[] databases)
	{
	    super(databases);
	}

    }

    /**
     * Typed combo for servers; it starts empty and updateAuthServerPopup fills it from the
     * selected database.
     */
    private class AuthServerComboBox extends JComboBox<AuthServer>
    {

	private static final long serialVersionUID = 1L;

	public AuthServerComboBox(AuthServer[] authServers)
	{
	    super(authServers);
	}

    }
}
