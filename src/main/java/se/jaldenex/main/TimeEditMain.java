/*
 * Central controller of the TimeEdit client. It starts up on a background thread: it loads
 * settings, sets up the SSL socket factory, lets the user pick a server and, for signature-mode
 * servers, probes HTTP URLs to find the socket address. It then hands a parameter set to a new
 * CommunicationManager that talks to the server. It also builds menu bars on the Swing event
 * thread, passing arguments and the result through the shared menuParam array. An
 * applicationStatus field makes sure the quit path runs at most once, and most getters simply pass
 * through to TimeEditSettings. The static MAIN reference lets printDebugText reach the most
 * recently constructed instance.
 */
package se.jaldenex.main;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.jaldenex.application.TimeEditCallbackManger;
import se.jaldenex.calwindow.CommunicationManager;
import se.jaldenex.calwindow.CommunicationParameters;
import se.jaldenex.calwindow.CommunicationParametersInit;
import se.jaldenex.frame.ConfirmDialog;
import se.jaldenex.frame.ConnectingDialog;
import se.jaldenex.frame.InitDialogManager;
import se.jaldenex.frame.InputDialog;
import se.jaldenex.frame.MessageDialog;
import se.jaldenex.frame.RootLoginDialog;
import se.jaldenex.frame.ServerDialog;
import se.jaldenex.frame.TimeEditConsole;
import se.jaldenex.frame.UrlLabelLaunchWebBrowser;
import se.jaldenex.general.HtmlUtils;
import se.jaldenex.general.LookAndFeelInformer;
import se.jaldenex.general.OperatingSystem;
import se.jaldenex.general.OutputParameter;
import se.jaldenex.preferences.Database;
import se.jaldenex.preferences.Language;
import se.jaldenex.preferences.Server;
import se.jaldenex.preferences.Servers;
import se.jaldenex.preferences.TimeEditHelpUrl;
import se.jaldenex.preferences.TimeEditHelpUrl.Tag;
import se.jaldenex.preferences.TimeEditSettings;
import se.jaldenex.preferences.TimeEditVersion;
import se.jaldenex.preferences.User;
import se.jaldenex.preferences.Window;
import se.jaldenex.ssl.SslSocketFactory;
import se.jaldenex.ssl.SslUtils;
import se.jaldenex.window.TimeEditLAF;
import se.jaldenex.window.TimeEditMenuBar;
import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.window.TimeEditWindow;
import se.jaldenex.window.TimeEditWindowController;
import se.jaldenex.window.TimeEditWindowMain;
import se.jaldenex.xml.XMLNode;

/**
 * A single object serves as the controller and as several listeners; as the ActionListener given
 * to focusTimer, its actionPerformed receives that timer's ticks.
 */
public class TimeEditMain implements TimeEditCallbackManger, TimeEditWindowMain, WindowFocusListener,
WindowListener, ActionListener, LookAndFeelInformer, UrlLabelLaunchWebBrowser {
	/**
	 * Set only by the constructor through init(TimeEditMain), so it refers to the last instance
	 * built; while it is null, printDebugText returns false.
	 */
	private static TimeEditMain MAIN = null;
	// Swing, information etc.
	private final OperatingSystem os;
	private final TimeEditMainFrame mainFrame;
	private final TimeEditSettings settings;
	private final TimeEditDesktopPane desktopPane;
	public final TimeEditConsole console;
	private final TimeEditWindowController windowController;
	private CommunicationManager communicationManager;
	private Database database = null;
	/**
	 * Holds one of the three constants below. The constructor starts it at APPLICATION_OPEN and
	 * quitApplication moves it to CLOSED or TERMINATED. Nothing here sets it back to OPEN, so
	 * every menuExit variant becomes a no-op after the first quit.
	 */
	private int applicationStatus;
	private static final int APPLICATION_OPEN = 0;
	private static final int APPLICATION_CLOSED = 1;
	private static final int APPLICATION_TERMINATED = 2;
	// Life cycle
	private Timer focusTimer = new Timer(100, this);
	/**
	 * True only between windowGainedFocus (with the main frame not shown) and the next focusTimer
	 * tick, roughly 100 ms later.
	 */
	private boolean windowGainedFocus;
	// Other
	private final Object[] menuParam = new Object[4];
	
	/**
	 * Turns the argument into text before forwarding it to the main frame. An Exception becomes
	 * its toString plus one "\n    at frame" line per stack element, a String is used as is, any
	 * other object uses toString, and null stays null. Any exception thrown along the way makes
	 * the method return false instead of propagating.
	 */
	public static boolean printDebugText(Object debugObj) {
		try {
			String debugStr;
			if (debugObj instanceof Exception) {
				Exception e = (Exception)debugObj;
				StringBuilder builder = new StringBuilder();
				builder.append(e.toString());
				StackTraceElement[] trace = e.getStackTrace();
				for (int i = 0; i < trace.length; i++) {
					builder.append("\n    at "+trace[i]);
				}
				debugStr = builder.toString();
			}
			else if (debugObj instanceof String) {
				debugStr = (String)debugObj;
			}
			else if (debugObj != null) {
				debugStr = debugObj.toString();
			}
			else {
				debugStr = null;
			}
			// The text is built before this check, so a call made before any instance exists still
			// returns false cleanly.
			if (MAIN == null) {
				return false;
			}
			else {
				return MAIN.mainFrame.printDebugText(debugStr);
			}
		}
		catch (Exception ex) {
			return false;
		}
	}

	/**
	 * mainFrame must be non-null, because it is dereferenced for the desktop pane. The order
	 * matters: mainFrame and settings are assigned before init(this) publishes the instance and
	 * before the controller and console receive this.
	 */
	public TimeEditMain(TimeEditMainFrame mainFrame, TimeEditSettings settings) {
		applicationStatus = APPLICATION_OPEN;
		// Swing, information etc.
		this.mainFrame = mainFrame;
		this.settings = settings;
		// Publishes this instance as MAIN while later fields are still unset; printDebugText needs
		// only mainFrame, which is already assigned at this point.
		init(this);
		windowController = new TimeEditWindowController(this);
		desktopPane = mainFrame.getDesktopPane();
		os = this.settings.getOS();
		console = new TimeEditConsole(this);
		// Constructor
		windowGainedFocus = false;
		communicationManager = null;
	}

	public void removeShutdownHook() {
		if (mainFrame!=null) mainFrame.removeShutdownHook();
	}

	public boolean setDebug(Object debugObj) {
		return settings.setDebug(debugObj);
	}

	public boolean appendDebug(Object debugObj) {
		return settings.appendDebug(debugObj);
	}

	public Database getDatabase() {
		return database;
	}

	public void setDatabase(Database database) {
		this.database = database;
	}

	@Override
	public TimeEditWindowController getWindowController() {
		return windowController;
	}

	private static void init(TimeEditMain main) {
		// Attributes
		MAIN = main;
	}

	public Component getMainComponent() {
		return desktopPane;
	}

	/**
	 * Runs autoStart on a new thread, so the caller returns at once while settings loading,
	 * network reads and dialogs block only that thread.
	 */
	public void init() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				autoStart();
			}
		}).start();
	}

	/**
	 * Startup sequence: init dialog, settings and SSL setup, optional server selection, address
	 * resolution, an optional root-login prompt, then firstLogin. Every failure or cancel path
	 * ends in menuExit.
	 */
	private void autoStart() {
		// Dialog
		Language language = getLanguage();
		// The settings timeout is multiplied by 1000, so a value of 5 is passed on as 5000
		// milliseconds.
		InitDialogManager initDialogManager = new InitDialogManager
		(getDesktopPane(), language.get("STARTUP_INITIALIZING_TTILE"), language.get("STARTUP_INITIALIZING_MESSAGE"), isMacintosh(), settings.getServerConnectDialogTimeout()*1000);
		initDialogManager.start();
		// Read server file
		settings.init();
		// Initialize SSL socket factory for HTTPS communication
		SslSocketFactory.init(settings.getRootLoginCert(), settings.getRootLoginPassword());
		// Stop dialog
		initDialogManager.stop();
		// Start
		language = getLanguage();
		if (hasImages()) {
			TimeEditModifier modifier = null;
			Servers servers = settings.getServers();
			boolean choose1, choose2;
			// choose1 means the server dialog is shown unconditionally: when auto-connect is off,
			// or no servers exist. choose2 means auto-connect would apply, but Caps Lock can still
			// force the dialog. For example, with servers enabled, auto-connect on and 3 servers,
			// choose1 is false and choose2 is true. With servers disabled, both are false and no
			// dialog is shown.
			if (servers.isEnabled()) {
				choose1 = !servers.getAutoConnect() || servers.size() == 0;
				choose2 = !choose1;
			}
			else {
				choose1 = false;
				choose2 = false;
			}
			// If CAPS is locked, ask for server
			if (choose2) {
				try {
					// Toolkit throws UnsupportedOperationException on platforms that cannot report
					// lock-key state; the catch then leaves choose1 false, so startup proceeds
					// without the dialog.
					choose1 = Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
				}
				catch (Exception ex) {
				}
			}
			// Both default to true, so when no dialog is shown, startup continues as if a server
			// had been chosen. selectedServer is true while getSelectedServer() returns null.
			boolean loop = true, selectedServer = true;
			if (choose1) {
				// Shows the dialog again while the user confirms it without a server being
				// selected. It exits when the dialog returns null (loop becomes false) or once a
				// server is selected.
				while (true) {
					modifier = ServerDialog.showDialog
					(servers, getDesktopPane(), isMacintosh(), getButtonAddIcon(), getButtonRemoveIcon(), getButtonAddDisabledIcon(), getButtonRemoveDisabledIcon(), language, this, TimeEditHelpUrl.getHelpUrl(Tag.SERVER_SELECT, language));
					loop = modifier != null;
					selectedServer = servers.getSelectedServer() == null;
					if (!loop || !selectedServer) {
						break;
					}
				}
			}
			// loop is false only when the server dialog was cancelled, which ends the application
			// below.
			if (loop) {
				// Init users
				servers.updateUsers();
				// Save servers & prefs
				settings.saveServers(true);
				settings.savePrefs();
				// Initiate address
				OutputParameter<String> appletUrl = new OutputParameter<String>();
				// appletUrl is filled in only for signature-mode servers; otherwise it stays
				// empty, and initAddress returns true without probing anything.
				if (initAddress(appletUrl)) {
					String rootLogin = null;
					String rootPassword = null;
					String rootDatabase = null;
					// The root-login dialog needs application mode, root login allowed by
					// settings, and a modifier that exists (so the server dialog was shown and
					// confirmed) with Alt, Shift and Ctrl all held at the click.
					if (isApplication() && allowRootLogin() && modifier != null && modifier.isAltClick() && modifier.isShiftClick() && modifier.isCtrlClick()) {
						String signature = null;
						if (getServer() != null) {
							signature = getServer().getSignature();
						}
						// A server with no signature, or an empty one, never offers root login.
						if (signature != null && !signature.equals("")) {
							RootLoginDialog dialog = new RootLoginDialog
							("User", "Password", "Database (optional)", "OK", "Cancel", signature, appletUrl.getValue(), getRootLoginUrl(), isMacintosh());
							String userName = settings.getRootUserName();
							dialog.setRootLogin(userName);
							if (dialog.hasRootLogin()) {
								if (dialog.show()) {
									rootLogin = dialog.getRootLogin();
									rootPassword = dialog.getRootPassword();
									rootDatabase = dialog.getRootDatabase();
								// An empty database field is treated the same as one that was not
								// given.
								if ("".equals(rootDatabase)) {
									rootDatabase = null;
								}
								// The root user name is written to settings and saved only when it
								// differs from the stored one, which avoids a save on every root
								// login.
								if (rootLogin != null && !rootLogin.equals(userName)) {
									settings.setRootUserName(rootLogin);
									settings.saveServers(true);
									settings.savePrefs();
								}
								}
							}
						}
					}
					// modifier is null here when no server dialog was shown; the root values stay
					// null unless the root dialog was confirmed.
					firstLogin
					(modifier, true, rootLogin, rootPassword, rootDatabase);
				}
				else {
					menuExit();
				}
			}
			else {
				menuExit();
			}
		}
		else {
			// Without images the client cannot start, so the user sees an error and the
			// application exits.
			showErrorMessage(language.get("MISSING_IMAGES_TITLE"),
					language.get("MISSING_IMAGES_MESSAGE"),
					language.get("MISSING_IMAGES_BUTTON_TITLE"));
			menuExit();
		}
	}

	/**
	 * Convenience form that reads the whole body.
	 */
	private String readUrl(URL url, int connectTimeout, int readTimeout) {
		return readUrl(url, connectTimeout, readTimeout, true);
	}

	public Proxy getProxy() {
		return settings.getProxy();
	}

	public String getRootLoginUrl() {
		return settings.getRootLoginUrl();
	}

	public boolean allowRootLogin() {
		return settings.allowRootLogin();
	}

	public byte[] getRootLoginCert() {
		return settings.getRootLoginCert();
	}

	public char[] getRootLoginPassword() {
		return settings.getRootLoginPassword();
	}

	private URLConnection openConnection(URL url) throws IOException {
		// Use proxy and open URL connection
		return SslUtils.openConnection(url, getProxy());
	}

	/**
	 * Returns null when opening, connecting, reading or decoding throws; timeouts and HTTP errors
	 * raised by getInputStream end up there too. With readContent false, the loop condition
	 * performs one read and then stops without writing, so a successful probe returns an empty,
	 * non-null string. Bytes are decoded as ISO-8859-1, one character per byte.
	 */
	private String readUrl(URL url, int connectTimeout, int readTimeout, 
			boolean readContent) {
		String result = null;
		try {
			URLConnection connection = openConnection(url);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			InputStream stream = connection.getInputStream();
			try {
				byte[] buffer = new byte[100];
				for (int i = 0; (i = stream.read(buffer)) != -1 && readContent;) {
					output.write(buffer, 0, i);
				}
			}
			finally {
				try {
					stream.close();
				}
				catch (IOException ex) {
				}
			}
			// A non-null result, even an empty one, is what callers use to mean the URL answered.
			result = new String(output.toByteArray(), "ISO-8859-1");
		}
		catch (Exception ex) {
			// Ignore
		}
		return result;
	}

	/**
	 * Fetches the URL and keeps every line that does not start with "//" or "#", adding "\n" after
	 * each. For example, "# note\nClosed today" becomes "Closed today\n". It returns null when the
	 * fetch fails and an empty string when nothing but comment lines came back.
	 */
	private String readDisabledMessage(URL url, int connectTimeout,
			int readTimeout) {
		String str = readUrl(url, connectTimeout, readTimeout);
		if (str == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		BufferedReader reader = new BufferedReader(new StringReader(str));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if(line.startsWith("//") || line.startsWith("#")) {
					continue;
				}
				result.append(line);
				result.append("\n");
			}
		}
		catch (IOException ex) {
		}
		return result.toString();
	}

	/**
	 * Resolves the socket address for signature-mode servers in four phases. First it probes the
	 * main and optional secondary URLs, retrying with growing timeouts. Next it asks for and
	 * checks the login key against the URLs that answered. Then it checks the server-wide and
	 * per-signature disabled messages. Last it parses "address:port" from the response. It returns
	 * false whenever the user quits or a check fails; the server and prefs are saved only on
	 * success.
	 */
	private boolean initAddress(OutputParameter<String> appletUrl) {
		Server server = getServer();
		if (!server.isSignatureMode()) {
			return true;
		}
		URL server_url = settings.getAppletURL();
		String str = null;
		Language language = getLanguage();
		// Try main url
		boolean signatureConnectMode = true;
		boolean containsAltUrl = settings.getServers().hasSecondaryUrl(server_url);
		// Settings hold these timeouts in seconds; multiplying by 1000 gives milliseconds for
		// URLConnection.
		int signatureConnectTimeout = getServerSignatureConnectTimeout()*1000;
		int signatureTimeout = getServerSignatureTimeout()*1000;
		ConnectingDialog dialog = new ConnectingDialog(getServerSignatureConnectDialogTimeout()*1000, 100
		, language.get("SIGNATURE_CONNECTING_TITLE"), language.get("SIGNATURE_CONNECTING_MESSAGE")
		, getDesktopPane(), isMacintosh());
		// Records which URLs answered during the probe attempt that succeeded: true for the main
		// URL, false for the secondary one, main first. The following steps try only these URLs.
		List<Boolean> connectAttempt = new LinkedList<Boolean>();
		// Main loop for all connection attempts
		// The signature connect timeout is doubled after each failed attempt
		for (int attempt = 0; attempt < getServerSignatureConnectAttempts(); attempt++) {
			int tmpSignatureConnectTimeout = signatureConnectTimeout;
			if (containsAltUrl) {
				// Split the timeout between the main and the secondary url
				tmpSignatureConnectTimeout = signatureConnectTimeout/2;
			}
			// Start dialog
			dialog.start();
			URL mainUrl = settings.getServers().getExistsUrl
			(true, server_url);
			signatureConnectMode = true;
			// If server was successfully accessed, boolean
			// indicates which one was accessed
			// Returns null if connection failed
			if (readUrl(mainUrl, tmpSignatureConnectTimeout
			, signatureTimeout, false) != null) {
				connectAttempt.add(signatureConnectMode);
			}
			if (containsAltUrl) {
				signatureConnectMode = false;
				URL altUrl = settings.getServers().getExistsUrl
				(signatureConnectMode, server_url);
				// Returns null if connection failed
				if (readUrl(altUrl, tmpSignatureConnectTimeout
				, signatureTimeout, false) != null) {
					connectAttempt.add(signatureConnectMode);
				}
			}
			// No url is available
			if(connectAttempt.size() == 0) {
				String message;
				if (containsAltUrl) {
					message = language.get
					("SIGNATURE_ERROR_MESSAGE_INVALID_URLS", "\n"
							, settings.getServers().getExistsUrl(true
									, server_url).toExternalForm()
									, "\n"
									, settings.getServers().getExistsUrl(false
											, server_url).toExternalForm());
				}
				else {
					message = language.get
					("SIGNATURE_ERROR_MESSAGE_INVALID_URL", "\n"
							, settings.getServers().getExistsUrl(true
									, server_url).toExternalForm());
				}
				message = HtmlUtils.toHtml(message);
				dialog.stop();
				// Show error message
				if (attempt+1 == getServerSignatureConnectAttempts()) {
					// No more attempts - show 'Quit' button
					showErrorMessage(language.get("SIGNATURE_ERROR_TITLE"),message
					,language.get("SIGNATURE_ERROR_QUIT")
					,language.get("SERVER_COMMUNICATION_HELP_TITLE")
					,TimeEditHelpUrl.getHelpUrl(Tag.CONNECTION_FAILED
					,language));
					return false;
				}
				else {
					if (showConfirmMessage(language.get("SIGNATURE_ERROR_TITLE")
					,message
					, language.get("SIGNATURE_ERROR_TRY_AGAIN")
					, language.get("SIGNATURE_ERROR_QUIT")
					, language.get("SERVER_COMMUNICATION_HELP_TITLE")
					, TimeEditHelpUrl.getHelpUrl(Tag.CONNECTION_FAILED
					, language))) {
						// Double the timeout for each next attempt
						signatureConnectTimeout = signatureConnectTimeout*2;
					}
					else {
						return false;
					}
				}
			}
			else {
				// Connection successfully established
				dialog.stop();
				break;
			}
		}

		// Request login key
		String loginKey = server.getSignature();
		if (loginKey == null) {
			loginKey = "";
		}
		URL url;
		boolean urlMode = true;
		String address = null;
		int port = -2;
		BufferedReader reader;
		boolean zeroKey = loginKey.equals("");
		// Splits the final probe timeout evenly over the reachable URLs. For example, 20000 ms
		// with both URLs reachable gives 10000 ms each, and with one URL the full 20000 ms.
		int cTimeout = signatureConnectTimeout/connectAttempt.size();
		// This while loop is for login key (password request dialog)
		while(str == null) {
			if(zeroKey) {
				// The field is prefilled with the current key, which is empty at first or the key
				// that was just rejected.
				loginKey = showRequestMessage(
						language.get("SIGNATURE_REQUEST_TITLE"),
						language.get("SIGNATURE_REQUEST_MESSAGE"), loginKey,
						language.get("SIGNATURE_REQUEST_BUTTON_OK"),
						language.get("SIGNATURE_REQUEST_BUTTON_CANCEL"),
						language.get("SIGNATURE_HELP_TITLE"),
						TimeEditHelpUrl.getHelpUrl(Tag.SERVER_SIGNATURE,
								language),
								Servers.getSignatureFilter(),
								Servers.getSignatureMaxLength());
				if (loginKey == null) {
					return false;
				}
			}
			// The key goes through Servers.fixSignature before it is put into URLs and before it
			// is saved to the server.
			loginKey = Servers.fixSignature(loginKey);
			// Try the reachable urls in turn until one answers
			for (Boolean valueByReference : connectAttempt) {
			    urlMode = valueByReference;
				// cTimeout is lower if containsAltUrl
				url = settings.getServers().getSignatureConnectUrl(urlMode, server_url, loginKey);
				str = readUrl(url, cTimeout, signatureTimeout);
				if (str != null) {
					break;
				}
			}
			// str = null if reading was not found
			if (str == null) {
				showErrorMessage(language.get("SIGNATURE_INVALID_TITLE"),
						language.get("SIGNATURE_INVALID_MESSAGE", loginKey),
						language.get("SIGNATURE_INVALID_BUTTON"),
						language.get("SIGNATURE_HELP_TITLE"),
						TimeEditHelpUrl.getHelpUrl(Tag.SERVER_SIGNATURE,
								language));
				// Forces the prompt on the next pass even if a key was stored.
				zeroKey = true;
			}
		}
		// Get disabled servers
		String disabledMessage = readDisabledMessage(settings.getServers().getDisabledUrl(urlMode, server_url), signatureConnectTimeout, signatureTimeout);
		// Disabled if any message was found
		if (disabledMessage != null && !disabledMessage.equals("")) {
			showErrorMessage(language.get("SIGNATURE_ERROR_TITLE"), HtmlUtils.toHtml(disabledMessage), language.get("SIGNATURE_ERROR_QUIT"));
			return false;
		}
		// Get disabled signatures
		disabledMessage = readDisabledMessage(settings.getServers().getSignatureDisbledUrl(urlMode, server_url, loginKey), signatureConnectTimeout, signatureTimeout);
		// Disabled if any message was found
		if (disabledMessage != null && !disabledMessage.equals("")) {
			showErrorMessage(language.get("SIGNATURE_ERROR_TITLE"), HtmlUtils.toHtml(disabledMessage), language.get("SIGNATURE_ERROR_QUIT"));
			return false;
		}
		// Get address for applet URL
		if (appletUrl != null) {
			// Get applet url (based on main URL)
			URL tmpAppletUrl = settings.getServers().getSignatureLoginUrl(urlMode, server_url, loginKey);
			if (tmpAppletUrl != null) {
				appletUrl.setValue(tmpAppletUrl.toExternalForm());
			}
		}
		// Get address for socket communication server
		try {
			String tmpStr;
			// Skips leading "//" and "#" lines, so the first other line is taken as the address.
			// If no such line exists, str becomes empty, which the check below rejects.
			reader = new BufferedReader(new StringReader(str));
			while ((tmpStr = reader.readLine()) != null && (tmpStr.startsWith("//") || tmpStr.startsWith("#"))) ;
			if(tmpStr != null ) {
				str = tmpStr;
			}
			else {
				str = "";
			}
		}
		catch (Exception ex) {
		}
		// Splits at the last colon. "server:4000" gives address "server" and port 4000. Without a
		// colon the port is -1, meaning no port was given. A negative or unparsable port is left
		// at -2 and rejected below.
		int index = str.lastIndexOf(':');
		if (index != -1) {
			try {
				address = str.substring(0, index).trim();
				port = Integer.parseInt(str.substring(index + 1).trim());
				if(port < 0) {
					port = -2;
				}
			}
			catch (Exception e) {
			}
		}
		else {
			address = str.trim();
			port = -1;
		}
		// An empty address, or a port of -2 or lower, shows an error that includes the raw line
		// and ends startup.
		if (address == null || address.equals("") || port <= -2) {
			showErrorMessage(language.get("SIGNATURE_ERROR_TITLE"), language.get("SIGNATURE_ERROR_MESSAGE_INVALID_ADDRESS", str), language.get("SIGNATURE_ERROR_QUIT"));
			return false;
		}
		// Write address and signature
		server.setSignature(loginKey);
		server.setAddress(address, port);
		settings.savePrefs();
		return true;
	}

	/**
	 * Builds the init parameters (version, auth keys, modifier, user, screen size, environment
	 * details) and replaces communicationManager with a new one; init() then starts it. This is
	 * used both for startup and for re-login after logout.
	 */
	private void firstLogin(TimeEditModifier modifier, boolean initialLogin,
			String rootLogin, String rootPassword, String rootDatabase) {
		CommunicationParameters parameters = new CommunicationParametersInit(
				TimeEditVersion.CURRENT, getServer().getAuthKeys(), modifier,
				getUser(), initialLogin);
		parameters.addScreenSize(getScreenSize());
		String mode;
		if (settings.isApplication()) {
			mode = "application";
		} else {
			mode = "applet";
		}
		parameters.addInitInfo(getServer(), settings.getCurrUserName(),
				settings.getCurrUserLocale(), settings.getCurrUserTimeZone(),
				settings.getOS(), mode, settings.getJavaInfo(),
				settings.getBrowserInfo(), settings.getServerImagesVersion());
		communicationManager = new CommunicationManager(this, parameters,
				rootLogin, rootPassword, rootDatabase);
		communicationManager.init();
	}

	@Override
	public TimeEditMenuBar getMainMenu() {
		return mainFrame.getMainMenu();
	}

	@Override
	public void setCurrentMenu(TimeEditMenuBar menu) {
		mainFrame.setCurrentMenu(menu);
	}

	public void showErrorMessage(String title, String message, String button) {
		MessageDialog
		.showMessage(getDesktopPane(), null, title, message, button, isMacintosh());
	}

	public void showErrorMessage(String title, String message, String button,
			String button2, String helpUrl) {
		MessageDialog.showMessage(getDesktopPane(), null, title, message,
				button, button2, helpUrl, this, isMacintosh(), false, false);
	}

	public String showRequestMessage(String title, String message,
			String field, String button, String button2, String button3,
			String helpUrl, String filter, int maxLength) {
		return InputDialog.showInput(getDesktopPane(), null, title, message,
				field, button, button2, button3, helpUrl, this, maxLength,
				filter, isMacintosh());
	}

	public boolean showConfirmMessage(String title, String message,
			String button, String button2) {
		return ConfirmDialog.showConfirm(getDesktopPane(), null, title,
				message, button, button2, isMacintosh());
	}

	public boolean showConfirmMessage(String title, String message,
			String button, String button2, String button3, String helpUrl) {
		return ConfirmDialog.showConfirm(getDesktopPane(), null, title,
				message, button, button2, button3, helpUrl, this, isMacintosh());
	}

	public boolean hasWindowGainedFocus() {
		return windowGainedFocus;
	}

	/**
	 * Reads the menu labels from the server's menu node. The presence of "about" and "prefs"
	 * decides whether those items are visible, and only the value "1" in "about_enabled" or
	 * "prefs_enabled" enables them.
	 */
	public void setMainMenu(XMLNode node) {
		String about = node.getAttribute("about");
		String prefs = node.getAttribute("prefs");
		String logout = node.getAttribute("logout");
		String restore = node.getAttribute("restore");
		String quit = node.getAttribute("quit");
		String reportAProblem = node.getAttribute("report_a_problem");

		boolean visibleAboutMenu = (about != null);
		boolean visiblePreferencesMenu = (prefs != null);
		// When the frame supplies its own application menu, the About, Preferences and Quit labels
		// are cleared, so the built menu bar receives null names for them.
		if (mainFrame.hasApplicationMenu()) {
			about = null;
			prefs = null;
			quit = null;
		}
		settings.setAboutMenu(about, "1".equals(node.getAttribute("about_enabled")));
		settings.setPreferencesMenu(prefs, "1".equals(node.getAttribute("prefs_enabled")));
		settings.setLogoutMenuName(logout);
		settings.setRestoreMenuName(restore);
		settings.setQuitMenuName(quit);
		settings.seReportAProblemMenuName(reportAProblem);
		settings.setApplicationMenuName(node.getAttribute("app"));
		settings.setFileMenuName(node.getAttribute("file"));
		settings.setEditMenuName(node.getAttribute("edit"));
		settings.setHelpMenuName(node.getAttribute("help"));
		settings.setWindowMenuName(node.getAttribute("window"));
		settings.setMinimizeMenuName(node.getAttribute("minimize"));
		settings.setZoomMenuName(node.getAttribute("zoom"));
		settings.setCloseMenuName(node.getAttribute("close"));
		settings.setAdjustMenuName(node.getAttribute("adjust"));
		// About and Preferences are visible only in frames mode, never in desktop mode, even when
		// the node names them.
		settings.setVisibleAboutMenu(!settings.isDesktop() && visibleAboutMenu, settings.isAboutMenuEnabled());
		settings.setVisiblePreferencesMenu(!settings.isDesktop() && visiblePreferencesMenu, settings.isPreferencesMenuEnabled());
		windowController.setEnabledAboutMenu(settings.isAboutMenuEnabled());
		windowController.setEnabledPreferencesMenu(settings.isPreferencesMenuEnabled());
		// The menu bar is built with the current communicationManager and no window class, which
		// marks it as the main menu.
		mainFrame.setMainMenu(createMenuBar(node, communicationManager, null));
	}

	/**
	 * Stores the arguments in menuParam, runs the builder on the event dispatch thread and returns
	 * the bar the builder left in menuParam[3].
	 */
	public TimeEditMenuBar createMenuBar(XMLNode mainMenuNode,
			CommunicationManager communicationManager, String windowClass) {
		HashMap<String, String> menuNames = new HashMap<String, String>();
		menuNames.put("application", settings.getApplicationMenuName());
		menuNames.put("file", settings.getFileMenuName());
		menuNames.put("edit", settings.getEditMenuName());
		menuNames.put("help", settings.getHelpMenuName());
		menuNames.put("window", settings.getWindowMenuName());
		menuNames.put("minimize", settings.getMinimizeMenuName());
		menuNames.put("zoom", settings.getZoomMenuName());
		menuNames.put("close", settings.getCloseMenuName());
		menuNames.put("adjust", settings.getAdjustMenuName());
		menuParam[0] = mainMenuNode;
		menuParam[1] = communicationManager;
		menuParam[2] = menuNames;
		// SwingUtilities.invokeAndWait throws an Error when called from the event dispatch thread
		// itself, so that case calls the builder directly.
		if (SwingUtilities.isEventDispatchThread()) {
			createMenuBar(windowClass);
		}
		else {
			final String wClass = windowClass;
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						createMenuBar(wClass);
					}
				});
			}
			catch (InterruptedException ex) {
			}
			catch (InvocationTargetException ex) {
			}
		}
		return (TimeEditMenuBar)menuParam[3];
	}

	/**
	 * Must run on the event dispatch thread. It reads its inputs from menuParam slots 0 to 2 and
	 * writes the result to slot 3.
	 */
	private void createMenuBar(String windowClass) {
		XMLNode mainMenuNode = (XMLNode)menuParam[0];
		CommunicationManager communicationManager = (CommunicationManager)menuParam[1];
		@SuppressWarnings("unchecked")
		HashMap<String, String> menuNames = (HashMap<String, String>)menuParam[2];
		boolean mac = isMacintosh();
		TimeEditMenuBar menuBar = new TimeEditMenuBar(windowController, mainMenuNode, true, mac,
		mainFrame.hasApplicationMenu(), settings.getAboutMenuName(), settings.getPreferencesMenuName(),
		settings.getLogoutMenuName(), settings.getRestoreMenuName(), settings.getQuitMenuName(), settings.getReportAProblemMenuName(),
		menuNames, windowClass);
		// Menu selections on this bar are reported to the communication manager taken from
		// menuParam.
		menuBar.addMenuBarListener(communicationManager);
		menuBar.setEnabledAboutMenu(settings.isAboutMenuEnabled());
		menuBar.setEnabledPreferencesMenu(settings.isPreferencesMenuEnabled());
		menuParam[3] = menuBar;
	}

	@Override
	public void setEnabledAboutMenu(boolean enabled) {
		settings.setEnabledAboutMenu(enabled);
	}

	@Override
	public void setEnabledPreferencesMenu(boolean enabled) {
		settings.setEnabledPreferencesMenu(enabled);
	}

	public JFrame getMainFrame() {
		return mainFrame.getFrame();
	}

	public TimeEditConsole getConsole() {
		return console;
	}

	public OperatingSystem getOS() {
		return os;
	}

	@Override
	public boolean isMacintosh() {
		return os.isMacintosh();
	}

	public boolean isWindows() {
		return os.isWindows();
	}

	public Window getWindowPreferences() {
		return settings.getWindowPreferences();
	}

	@Override
	public TimeEditDesktopPane getDesktopPane() {
		return desktopPane;
	}

	public String getCurrUserName() {
		return settings.getCurrUserName();
	}

	public File getCurrJarFile() {
		return settings.getCurrJarFile();
	}

	public File getCurrUserDir() {
		return settings.getCurrUserDir();
	}

	public File getPrefsDir() {
		return settings.getPrefsDir();
	}

	public Locale getCurrUserLocale() {
		return settings.getCurrUserLocale();
	}

	public Language getLanguage() {
		return settings.getLanguage();
	}

	public void setLanguage(String language, String country) {
		settings.setLanguage(language, country);
	}

	@Override
	public boolean isSystemLookAndFeel() {
		return settings.isSystemLookAndFeel();
	}

	@Override
	public TimeEditLAF[] getLookAndFeels() {
		return settings.getLookAndFeels();
	}

	@Override
	public TimeEditLAF getCurrentLookAndFeel() {
		return settings.getCurrentLookAndFeel();
	}

	@Override
	public void setLookAndFeel(TimeEditLAF laf) {
		settings.setLookAndFeel(laf);
	}

	public boolean supportsLaunchWebBrowser() {
		return mainFrame.supportsLaunchWebBrowser();
	}

	@Override
	public boolean launchWebBrowser(String urlString) {
		return mainFrame.launchWebBrowser(urlString);
	}

	/**
	 * In desktop mode the usable area is the desktop pane minus its insets. Otherwise it is the
	 * screen minus its insets, so a 1920x1080 screen with a 40 px bottom inset gives 1920x1040.
	 */
	@Override
	public Dimension getScreenSize() {
		if (isDesktop()) {
			// Insets (embedded window)
			Insets insets = desktopPane.getInsets();
			Dimension screenSize = new Dimension(desktopPane.getSize());
			screenSize.height -= insets.top + insets.bottom;
			screenSize.width -= insets.left + insets.right;
			return screenSize;
		}
		else {
			// Insets (frame window)
			Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(((JFrame)mainFrame).getGraphicsConfiguration());
			Dimension screenSize = new Dimension(Toolkit.getDefaultToolkit().getScreenSize());
			screenSize.height -= insets.top + insets.bottom;
			screenSize.width -= insets.left + insets.right;
			return screenSize;
		}
	}

	/**
	 * Returns the origin of the area measured by getScreenSize: the left and top insets.
	 */
	@Override
	public Point getTopLeft() {
		if (isDesktop()) {
			// Insets (embedded window)
			Insets insets = desktopPane.getInsets();
			return new Point(insets.left, insets.top);
		}
		else {
			// Insets (frame window)
			Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(((JFrame)mainFrame).getGraphicsConfiguration());
			return new Point(insets.left, insets.top);
		}
	}

	public void beep() {
		Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Hands the command to the frontmost window's menu bar, or to the main menu when no window is
	 * open; nothing happens when neither exists.
	 */
	@Override
	public void menuAbout() {
		TimeEditWindow selectedWindow = windowController.getFrontmostWindow();
		TimeEditMenuBar menuBar;
		if (selectedWindow != null) {
			menuBar = selectedWindow.getMenu();
		}
		else {
			menuBar = getMainMenu();
		}
		if (menuBar != null) {
			menuBar.menuAboutSelected();
		}
	}

	/**
	 * Builds a synthetic menu item with id "about" and sends it through doAction, just as a menu
	 * click would.
	 */
	public void menuAbout(User user) {
		XMLNode node = new XMLNode("item");
		node.addAttribute("id", "about");
		doAction(CommunicationManager.getActionFromMenuSelection(0, node
		, false, null, getScreenSize()), user);
	}

	@Override
	public void menuPreferences() {
		TimeEditWindow selectedWindow = windowController.getFrontmostWindow();
		TimeEditMenuBar menuBar;
		if (selectedWindow != null) {
			menuBar = selectedWindow.getMenu();
		}
		else {
			menuBar = getMainMenu();
		}
		if (menuBar != null) {
			menuBar.menuPreferencesSelected();
		}
	}

	public void menuPreferences(User user) {
		XMLNode node = new XMLNode("item");
		node.addAttribute("id", "preferences");
		doAction(CommunicationManager.getActionFromMenuSelection(0, node
		, false, null, getScreenSize()), user);
	}

	/**
	 * Unlike the About and Preferences helpers, the node element here is "report_a_problem", not
	 * "item".
	 */
	public void menuContactSupport(User user) {
		XMLNode node = new XMLNode("report_a_problem");
		node.addAttribute("id", "report_a_problem");
		doAction(CommunicationManager.getActionFromMenuSelection(0, node
				, false, null, getScreenSize()), user);
	}

	public void setEnabledRestoreMenu(boolean enabled) {
		windowController.setEnabledRestoreMenu(enabled);
	}

	public void setEnabledAllMenus(boolean enabled) {
		windowController.setEnabledAllMenus(enabled);
	}

	/**
	 * If a window already handles the action's id as a single-process window, it is brought to the
	 * front and nothing is sent to the server; otherwise the action goes to the communication
	 * manager. communicationManager must already exist.
	 */
	public void doAction(XMLNode node, User user) {
		TimeEditWindow singleProcessWindow = windowController
		.getSingleProcessMenuWindow(node.getAttribute("id"));
		if (singleProcessWindow != null) {
			singleProcessWindow.setSelected();
		}
		else {
			communicationManager.sendAction(node, null);
		}
	}

	/**
	 * Close ids passed to quitApplication are: quit 2, exit 3, exit window 1 and force 0. Only 0
	 * is treated differently here, where it marks the application as terminated.
	 */
	@Override
	public void menuQuit() {
		menuExit(2, true);
	}

	public void menuExit() {
		menuExit(true);
	}

	public void menuExit(boolean allowCloseSession) {
		menuExit(3, allowCloseSession);
	}

	public void menuExitWindow() {
		menuExit(1, true);
	}

	public void menuExitForce() {
		menuExit(0, true);
	}

	/**
	 * Every exit path goes through this guard, so the shutdown work runs once per instance.
	 */
	private void menuExit(int closeId, boolean allowCloseSession) {
		if (applicationStatus == APPLICATION_OPEN) {
			quitApplication(closeId, allowCloseSession);
		}
	}

	/**
	 * The status changes first, so any menuExit call made during shutdown is ignored. The database
	 * passed to settings.exit may still be null.
	 */
	private void quitApplication(int closeId, boolean allowCloseSession) {
		if (closeId == 0) {
			applicationStatus = APPLICATION_TERMINATED;
		}
		else {
			applicationStatus = APPLICATION_CLOSED;
		}
		if (communicationManager != null) {
			communicationManager.exit(false, allowCloseSession);
		}
		settings.exit(getDatabase(), closeId, 0);
	}

	/**
	 * In applet mode the logout runs on the calling thread after restoring the applet. Otherwise
	 * it runs on a new thread started by LogoutApplication.
	 */
	public void menuLogout() {
		if (settings.isApplet()) {
			settings.restoreApplet();
			logoutApplication();
		}
		else {
			new LogoutApplication();
		}
	}

	public void menuRestore() {
		settings.restoreApplet();
	}

	/**
	 * The constructor starts the thread itself, so writing new LogoutApplication() is enough to
	 * run the logout.
	 */
	private class LogoutApplication implements Runnable {
		private LogoutApplication() {
			new Thread(this).start();
		}
		@Override
		public void run() {
			logoutApplication();
		}
	}

	/**
	 * Ends the current session, clears the main menu, then starts a new CommunicationManager with
	 * initialLogin false and no modifier or root credentials. It needs a communicationManager
	 * created by an earlier firstLogin.
	 */
	private void logoutApplication() {
		communicationManager.exit(true, true);
		mainFrame.setMainMenu(null);
		firstLogin(null, false, null, null, null);
	}

	@Override
	public boolean isApplicationOpen() {
		return applicationStatus == APPLICATION_OPEN;
	}

	@Override
	public boolean isApplicationClosed() {
		return applicationStatus == APPLICATION_CLOSED;
	}

	@Override
	public boolean isApplicationTerminated() {
		return applicationStatus == APPLICATION_TERMINATED;
	}

	public boolean displayInput() {
		return settings.displayInput();
	}

	public boolean displayOutput() {
		return settings.displayOutput();
	}

	public int getServerTimeout() {
		return settings.getServerTimeout();
	}

	public int getServerDialogTimeout() {
		return settings.getServerDialogTimeout();
	}

	public int getServerConnectTimeout() {
		return settings.getServerConnectTimeout();
	}

	public int getServerConnectAttempts() {
		return settings.getServerConnectAttempts();
	}

	public int getServerConnectDialogTimeout() {
		return settings.getServerConnectDialogTimeout();
	}

	public int getServerReconnectTimeout() {
		return settings.getServerReconnectTimeout();
	}

	public int getServerReconnectAttempts() {
		return settings.getServerReconnectAttempts();
	}

	/**
	 * The three signature timeouts below are read in seconds; initAddress multiplies them by 1000.
	 */
	public int getServerSignatureTimeout() {
		return settings.getServerSignatureTimeout();
	}

	public int getServerSignatureConnectTimeout() {
		return settings.getServerSignatureConnectTimeout();
	}

	public int getServerSignatureConnectAttempts() {
		return settings.getServerSignatureConnectAttempts();
	}

	public int getServerSignatureConnectDialogTimeout() {
		return settings.getServerSignatureConnectDialogTimeout();
	}

	public boolean isDebugMode() {
		return settings.isDebugMode();
	}

	public File getSessionDumpFolder() {
		return settings.getSessionDumpFolder();
	}

	public int getMessageDelay() {
		return settings.getMessageDelay();
	}

	@Override
	public void updateLAF() {
		mainFrame.updateLAF();
		windowController.updateLAF();
	}

	public boolean isApplication() {
		return settings.isApplication();
	}

	public boolean isApplet() {
		return settings.isApplet();
	}

	@Override
	public boolean isDesktop() {
		return settings.isDesktop();
	}

	public boolean isFrames() {
		return !settings.isDesktop();
	}

	public Server getServer() {
		return settings.getServer();
	}

	public String getDefaultHost() {
		return settings.getServers().getDefaultHost();
	}

	public User getUser() {
		return settings.getUser();
	}

	public void setUser(User user) {
		settings.setUser(user);
	}

	/**
	 * autoStart stops and exits when this returns false.
	 */
	public boolean hasImages() {
		return settings.hasImages();
	}

	public ImageIcon getTopLeftIcon() {
		return settings.getTopLeftIcon();
	}

	@Override
	public ImageIcon getTitleBarIcon() {
		return settings.getTitleBarIcon();
	}

	public ImageIcon getButtonAddIcon() {
		return settings.getButtonAddIcon();
	}

	public ImageIcon getButtonRemoveIcon() {
		return settings.getButtonRemoveIcon();
	}

	public ImageIcon getButtonAddDisabledIcon() {
		return settings.getButtonAddDisabledIcon();
	}

	public ImageIcon getButtonRemoveDisabledIcon() {
		return settings.getButtonRemoveDisabledIcon();
	}

	public ImageIcon getSearchSmallIcon() {
		return settings.getSearchSmallIcon();
	}

	public ImageIcon getSearchSmallMacIcon() {
		return settings.getSearchSmallMacIcon();
	}

	public ImageIcon getImage(String id, boolean useDefaultIfNotFound) {
		return settings.getImage(id, useDefaultIfNotFound);
	}

	public void addServerImages(byte[] zipInBytes, int version, int timestamp) {
		settings.addServerImages(zipInBytes, version, timestamp);
	}

	public boolean needsServerImagesUpdate(int version, int timestamp) {
		return settings.needsServerImagesUpdate(version, timestamp);
	}

	public boolean needsLangaugesFileUpdate(int timestamp) {
		return settings.needsLangaugesFileUpdate(timestamp);
	}

	public void writeLanguagesFile(byte[] languagesBytes) {
		settings.writeLanguagesFile(languagesBytes);
	}

	public String getServerImagesVersion() {
		return settings.getServerImagesVersion();
	}

	public ImageIcon getExpandPaneImage(int imageId) {
		return settings.getExpandPaneImage(imageId);
	}

	public ImageIcon getTrafficLightImage(int imageId) {
		return settings.getTrafficLightImage(imageId);
	}

	public ImageIcon getSearchFieldImage(int imageId) {
		return settings.getSearchFieldImage(imageId);
	}

	public ImageIcon getButtonImage(int imageId) {
		return settings.getButtonImage(imageId);
	}

	public ImageIcon getButtonDisabledImage(int imageId) {
		return settings.getButtonDisabledImage(imageId);
	}

	/**
	 * The first tick of focusTimer stops it and ends the short window in which
	 * hasWindowGainedFocus returns true.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == focusTimer) {
			focusTimer.stop();
			windowGainedFocus = false;
		}
	}

	/**
	 * While the main frame is shown, focus that lands on it is passed to the frontmost internal
	 * window. invokeLater defers this until the current focus event has been processed. When the
	 * main frame is not shown, the flag is set and focusTimer clears it after about 100 ms.
	 */
	@Override
	public void windowGainedFocus(WindowEvent e) {
		if (mainFrame.mainFrameShown()) {
			// Move focus from main frame to selected frame
			try {
				if (e.getSource() == mainFrame) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							transferFocusFromMainFrame();
						}
					});
				}
			}
			catch(Exception ex) {}
		}
		else {
			windowGainedFocus = true;
			focusTimer.start();
		}
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
	}

	/**
	 * Does nothing when no internal window is open.
	 */
	private void transferFocusFromMainFrame() {
		TimeEditWindow window = windowController.getFrontmostWindow();
		if (window != null) {
			window.setSelected();
		}
	}

	/**
	 * Only desktop mode exits here, with close id 1; in frames mode, closing the main frame does
	 * nothing in this handler.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		if (isDesktop()) {
			menuExitWindow();
		}
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	public void mainFrameShown() {
	}

	/**
	 * Resizing and moving both refresh which menu bar the window controller shows.
	 */
	public void mainFrameResized() {
		windowController.setCurrentMenu();
	}

	public void mainFrameMoved() {
		windowController.setCurrentMenu();
	}

	public void mainFrameHidden() {
	}

	@Override
	public boolean isMacOSXLAF() {
		return settings.isMacOSXLAF();
	}

	@Override
	public boolean isWindowsLAF() {
		return settings.isWindowsLAF();
	}

}
