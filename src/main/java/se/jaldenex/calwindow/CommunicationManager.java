/*
 * Runs one client session with the server on a background thread. It connects with retries, then
 * exchanges the version, configuration, login, optional password change and main menu messages
 * through a SocketManager, while image and language files download in parallel. After setup, a
 * Swing timer sends empty keep-alive messages, incoming window nodes go to CalendarWindow objects
 * keyed by window id, and menu callbacks are forwarded to main. Setup failures are raised as
 * private exception types and handled in one catch block, which shows a dialog, may run an
 * auto-update, and exits. The user session, the socket manager and the window map are shared by
 * the setup thread, the timer and the dialog threads.
 */
package se.jaldenex.calwindow;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.Timer;

import se.jaldenex.frame.ConfirmDialog;
import se.jaldenex.frame.ConnectingDialog;
import se.jaldenex.frame.ErrorDialog;
import se.jaldenex.frame.InitDialogManager;
import se.jaldenex.frame.LoginDialog;
import se.jaldenex.frame.MessageDialog;
import se.jaldenex.frame.UpdateDialog;
import se.jaldenex.frame.UrlLabelLaunchWebBrowser;
import se.jaldenex.general.HtmlUtils;
import se.jaldenex.general.OperatingSystem;
import se.jaldenex.general.OutputParameter;
import se.jaldenex.main.TimeEditDesktopPane;
import se.jaldenex.main.TimeEditMain;
import se.jaldenex.message.InputMessage;
import se.jaldenex.message.OutputMessage;
import se.jaldenex.message.ReconnectManager;
import se.jaldenex.message.SocketManager;
import se.jaldenex.preferences.AuthServers;
import se.jaldenex.preferences.Database;
import se.jaldenex.preferences.Databases;
import se.jaldenex.preferences.JarUpgrade;
import se.jaldenex.preferences.Language;
import se.jaldenex.preferences.Server;
import se.jaldenex.preferences.TimeEditHelpUrl;
import se.jaldenex.preferences.TimeEditVersion;
import se.jaldenex.preferences.User;
import se.jaldenex.window.TimeEditMenuBarListener;
import se.jaldenex.window.TimeEditWindow;
import se.jaldenex.xml.XMLNode;

/**
 * One instance serves as the reconnect handler, the menu listener, the link launcher for dialog
 * help links, and the keep-alive timer listener through actionPerformed.
 */
public class CommunicationManager implements Runnable, ReconnectManager, TimeEditMenuBarListener, UrlLabelLaunchWebBrowser, ActionListener {

    /**
     * Converted to milliseconds for the Swing timer. A server-sent thread timeout only replaces
     * the timer's initial delay. Because Timer.start waits the initial delay first, the server
     * value applies after every restart in sendOutputMessage, while repeat firings without traffic
     * keep 300 s.
     */
    private static final int SOCKET_KEEP_ALIVE_DEFAULT_DELAY = 300;  // seconds, = 5 minutes

    private TimeEditMain main;
    private final CommunicationParameters parameters;

    /**
     * Null until a connection succeeds in initCommunication, and reset to null by close.
     * sendOutputMessage checks it and returns false once the session has ended.
     */
    private SocketManager socketManager;
    /**
     * Set on the first init call and never cleared, so at most one setup thread is started per
     * instance.
     */
    private Thread thread;
    /**
     * Maps the server's window id attribute to its window. Entries are added in handleInputMessage
     * and removed in close(String).
     */
    private final HashMap<String, CalendarWindow> windows;
    /**
     * Starts as the user from the parameters and is replaced when a login dialog was used. Its
     * session id is attached to every outgoing message after login.
     */
    private User user;
    private final Timer socketTimer;
    /**
     * Non-null only while login or a password change is in progress. It is closed and cleared
     * before the main menu is requested, and also in the error paths.
     */
    private LoginDialog loginDialog;
    /**
     * Shows the initializing progress between login and the end of downloads and actions. Kept in
     * a field so the catch block can stop it.
     */
    private InitDialogManager dialogManager;
    /**
     * The three root values are handed unchanged to each LoginDialog. rootDatabase is also the
     * default database when there is no user.
     */
    private final String rootLogin;
    private final String rootPassword;
    private final String rootDatabase;

    /**
     * Only stores state and builds the timer. No connection is made and the timer is not started
     * until initCommunication finishes successfully.
     */
    public CommunicationManager(TimeEditMain main, CommunicationParameters parameters, String rootLogin, String rootPassword, String rootDatabase) {
        super();
        this.main = main;
        this.parameters = parameters;
        this.thread = null;
        this.socketManager = null;
        this.windows = new HashMap<>();
        this.user = parameters.getUser();
        this.socketTimer = new Timer( SOCKET_KEEP_ALIVE_DEFAULT_DELAY * 1000, this);
        this.rootLogin = rootLogin;
        this.rootPassword = rootPassword;
        this.rootDatabase = rootDatabase;
    }

    /**
     * Only the first call starts the thread, because the field stays non-null afterwards. The
     * thread runs initCommunication through run.
     */
    public void init() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Performs the whole setup on the background thread in this order: connect with retries,
     * version check and possible upgrade, configuration exchange, queued downloads, login loop,
     * password change, main menu, download wait, server actions, then the keep-alive timer. Any
     * failure is thrown as an exception and ends in main.menuExit.
     */
    private void initCommunication() {
        // Clears any earlier session id, so nothing stale is attached to messages sent before the
        // new login reply arrives.
        user.setSession( null);
        Server server = main.getServer();
        String host = server.getHost();

        // When run as an applet, the default host replaces the configured server host for the
        // socket. getUrl still uses the configured host.
        if( main.isApplet())
            host = main.getDefaultHost();

        int port = server.getPort();
        String serverName = server.getName();

        // A missing, empty or single-space server name falls back to "TimeEdit" in the connection
        // dialogs and messages.
        if (serverName == null || serverName.equals("") || serverName.equals(" "))
            serverName = "TimeEdit";

        // Used only in the connection failure text, as "host:port".
        String target = host
                + ':' + port;

        Language language = getLanguage();
        int dialogTimeout = main.getServerConnectDialogTimeout();

        ConnectingDialog connectingDialog = null;
        {
            SocketManager tmp ;
            // All the server settings are in seconds and are converted to milliseconds here.
            // timeout is the dialog timeout, reused later for InitDialogManager.
            int connectTimeout = main.getServerConnectTimeout() * 1000;
            int timeout = main.getServerConnectDialogTimeout() * 1000;
            int transmitTimeout = main.getServerTimeout() * 1000;
            int connectAttempts = main.getServerConnectAttempts();
            // The connecting dialog is started and stopped around each attempt, so it shows only
            // while a connect call is running.
            connectingDialog = new ConnectingDialog(timeout,
                    100,
                    language.get("CONNECTING_TITLE"),
                    language.get("CONNECTING_MESSAGE", serverName),
                    main.getDesktopPane(), main.isMacintosh());
            // A single SocketManager is built once and reused for every connect attempt. It
            // reaches the field only after the loop below succeeds.
            tmp = new SocketManager(this, host,
                    port,
                    main.getProxy(),
                    transmitTimeout,
                    main.getSessionDumpFolder(),

                    main.getMessageDelay());
            {
                // Example with 3 attempts and a 10 s connect timeout: attempt 1 waits up to 10 s,
                // and on failure the user is asked whether to retry. Attempt 2 waits 20 s. If
                // attempt 3 (40 s) also fails, only an error dialog is shown and the program
                // exits.
                for( int i = 0; i < connectAttempts; i++) {
                    connectingDialog.start();
                    boolean ok = tmp.connect(connectTimeout);
                    connectingDialog.stop();
                    if( ok) {
                        break;
                    }
                    boolean fail = false;
                    // The last attempt gets no retry choice. The failure dialog is shown and the
                    // method exits.
                    boolean forceExit =  (i + 1) == main.getServerConnectAttempts();
                    String mess = HtmlUtils.toHtml(language.get("CONNECTION_FAILURE", serverName, "\n",target));
                    if( forceExit ) {
                        fail = true;
                        connectionFailed(mess, TimeEditHelpUrl.getHelpUrl(TimeEditHelpUrl.Tag.CONNECTION_FAILED, language));
                    } else {
                        // A false answer from the confirm dialog counts as giving up and exits
                        // through main.menuExit.
                        fail = connectionFailedConfirmDialog(mess, TimeEditHelpUrl.getHelpUrl(TimeEditHelpUrl.Tag.CONNECTION_FAILED, language)) == false;
                    }
                    if( fail) {
                        main.menuExit();
                        return ;
                    }
                    // Each retry doubles the connect timeout, giving the server longer on every
                    // later attempt.
                    connectTimeout *= 2;
                }
            }
            // Published only after a successful connect, because getUrl, close and
            // sendOutputMessage all read this field.
            this.socketManager = tmp;

            // Downloads are queued below and started before login, so they run while the user is
            // in the login dialog. They are joined after the main menu arrives.
            AsynchronousUrlReader asynchronousUrlReader = new AsynchronousUrlReader(dialogTimeout * 1000,
                    transmitTimeout,
                    connectAttempts);
            this.loginDialog = null;
            this.dialogManager = null;

            // Communication . . .

            try {
                InputMessage response = null;
                // With the display flags set, raw outgoing and incoming traffic is copied to
                // standard error.
                if (main.displayOutput())
                    socketManager.setWriteDebugStream(System.err);

                if (main.displayInput())
                    socketManager.setReadDebugStream(System.err);

                // Check version . . .

                OutputMessage outputMessage = new OutputMessage(null);

                // The first request carries only the version XML. The reply must contain a version
                // node, or setup fails as an invalid response.
                outputMessage.append(this.parameters.getVersionXML());

                response = socketManager.writeAndRead(outputMessage, null); // No timeout . . .

                if( response == null)
                    throw new ServerException( language.get("CONNECTION_INVALID_RESPONSE", serverName));

                XMLNode versionNode = response.getVersion();

                if( versionNode == null)
                    throw new ServerException( language.get("CONNECTION_INVALID_RESPONSE", serverName));

                // Thread info is optional. Its timeout, in seconds, sets the keep-alive initial
                // delay. Its id registers a reconnect message with the configured attempt count
                // and the reconnect timeout in milliseconds.
                XMLNode threadInfo = response.getThreadInfo();

                if( threadInfo != null) {
                    {
                        int delay = threadInfo.findChildIntValue("timeout");
                        // A zero value leaves the 300 s default in place.
                        if (delay != 0)
                            socketTimer.setInitialDelay(delay * 1000);
                    }

                    {
                        String reconnectId = threadInfo.findChildValue("id");
                        if (reconnectId != null)
                            socketManager.setReconnectMessage(this, new OutputMessage(reconnectId, null),
                                    main.getServerReconnectAttempts(),
                                    main.getServerReconnectTimeout() * 1000);
                    }
                }

                // We should check upgrade . . .

                if( versionNode.getNumberOfChildren() != 0) {

                    // A version node with children carries upgrade information. If its major
                    // version parses to non-zero, the setup always ends here with an
                    // UpdateException.
                    int major = 0;
                    // A missing or non-numeric major value leaves 0, which skips the upgrade
                    // dialog entirely.
                    try {
                        major = Integer.parseInt(versionNode.findChild("major").getValue());
                    }catch( Exception e) {}

                    XMLNode platformVersionNode = null;

                    // A platform child overrides the generic data, and the Windows check runs
                    // second. If neither platform matches or the child is missing, the version
                    // node itself supplies url and update.
                    if( main.isMacintosh())
                        platformVersionNode = versionNode.findChild("mac");

                    if( main.isWindows())
                        platformVersionNode = versionNode.findChild("win");

                    if( platformVersionNode == null)
                        platformVersionNode = versionNode;

                    XMLNode urlNode = platformVersionNode.findChild("url");
                    String url = null;
                    if( urlNode != null) {
                        url = urlNode.getValue();
                        // An empty url counts as no url. The same rule applies to the update url
                        // below.
                        if( url != null && url.equals(""))
                            url = null;
                    }

                    XMLNode urlUpdateNode = platformVersionNode.findChild("update");
                    String urlUpdate = null;
                    if( urlUpdateNode != null) {
                        urlUpdate = urlUpdateNode.getValue();
                        if( urlUpdate != null && urlUpdate.equals(""))
                            urlUpdate = null;
                    }

                    // Auto update

                    File jarFile = main.getCurrJarFile();
                    // Auto-update is chosen only when the server gives an update url and the
                    // running jar file is known. In that case the update url replaces the browser
                    // url.
                    boolean autoUpdate = false;

                    if( urlUpdate != null && jarFile != null) {
                        autoUpdate = true;
                        url = urlUpdate;
                    }

                    // Applets never get a url, so the upgrade can neither be downloaded nor opened
                    // in a browser.
                    if( main.isApplet())
                        url = null;

                    if( major != 0) {
                        boolean force = TimeEditVersion.CURRENT.needsUpgrade(major);
                        // If the dialog returns true, the exception carries the url, the jar file
                        // and the auto-update flag. Otherwise an empty UpdateException leads
                        // straight to exit in the catch block.
                        if( updateDialog(main.isApplet(), true, force, url != null))
                            throw new UpdateException(url, jarFile, null, null, autoUpdate, false) ;
                        else
                            throw new UpdateException();
                    }
                }

                // TE software

                OutputMessage om = new OutputMessage(null);

                // The second request sends the configuration XML. Its reply carries the image and
                // language info and possibly a login request.
                om.append(this.parameters.getXML());

                response = socketManager.writeAndRead(om, null); // No timeout . . .

                if( response == null)
                    throw new ServerException( language.get("CONNECTION_INVALID_RESPONSE", serverName));

                // A server error node in this reply only shows a dialog on its own thread. Setup
                // continues.
                handleErrorMessage( response);

                // Check images . . .

                XMLNode imagesNode = response.getImages2();

                // The advertised image bundle version. It is used to decide on a download, and it
                // is stored with the images after a successful download.
                int linkLibraryMajorVersion = (imagesNode.findChildIntValue("major"));
                int linkLibraryMinorVersion = (imagesNode.findChildIntValue("minor"));

                ByteArrayOutputStream linkLibraryContentOut = null;

                // does we need to update images
                if( main.needsServerImagesUpdate(linkLibraryMajorVersion, linkLibraryMinorVersion)) {

                    // The bundle is filled asynchronously. It is read only after waitForDownload,
                    // and only if that download succeeded.
                    linkLibraryContentOut = new ByteArrayOutputStream();

                    // The server may send a path relative to itself, which getUrl turns into an
                    // absolute URL.
                    String linkLibraryUrlStr = this.getUrl( imagesNode.findChildValue("url"));

                    URL lingLibraryUrl = new URL( linkLibraryUrlStr);
                    asynchronousUrlReader.add(lingLibraryUrl, main.getProxy(), linkLibraryContentOut);
                }

                ByteArrayOutputStream languageOut = null;
                {
                    // Language file
                    XMLNode languageNode = response.getLanguages();
                    if( languageNode != null) {
                        int languageSize = languageNode.findChildIntValue("size");
                        // The language file is fetched only when main reports, from the advertised
                        // size, that an update is needed.
                        if( main.needsLangaugesFileUpdate(languageSize)) {
                            languageOut = new ByteArrayOutputStream();
                            String tmp2 = this.getUrl( languageNode.findChildValue("url"));
                            asynchronousUrlReader.add(new URL( tmp2), main.getProxy(), languageOut);
                        }
                    }
                }

                // Starts every queued download at once. hasStarted is checked later before
                // waiting.
                asynchronousUrlReader.start();

                // Login . . .
                OutputParameter<Boolean> reset;
                // loginUser sets reset to true whenever the reply contains a login node, so every
                // login attempt's reply is checked again. Example: a wrong password brings another
                // login node, and the same dialog is shown with the server's message. The loop
                // ends on a reply without a login node.
                do {
                    reset = new OutputParameter<>();
                    response = loginUser( response, serverName, reset);
                }while( reset.getValue());

                // When a dialog was used, its entered values become the session user, and main is
                // told of the new user.
                if( loginDialog != null) {
                    user = new User(null, loginDialog.getUserName(), loginDialog.getUserPassword(), loginDialog.getDatabase(), loginDialog.getAuthServer());
                    main.setUser(user);
                }

                // Thread session
                XMLNode session = response.getSession();
                // The session id from the final login reply is attached to every later message
                // through user.getSession.
                if( session != null && session.hasAttribute("id")) {
                    this.user.setSession( session.getAttribute( "id"));
                }

                // Was password reset ?
                XMLNode changePassword = response.getChangePassword();
                // The server can require a new password. When login happened without a dialog, one
                // is created from the change-password node, with no databases or preset name.
                if( changePassword != null) {
                    if( loginDialog == null )
                        createLoginWindow(changePassword, null, null, null, null, false);

                    // Repeats until a reply has no changed-password list. Choosing quit sends an
                    // exit message with the session and then ends setup with QuitException.
                    for(;;) {
                        loginDialog.setEnabled(true);
                        boolean quit = !loginDialog.changePassword();
                        OutputMessage pwOutputMessage = new OutputMessage(null);
                        pwOutputMessage.addSession( this.user.getSession());
                        if( !quit) {
                            pwOutputMessage.addNewPassword( loginDialog.getNewPassword(), loginDialog.getRepeatPassword() );
                        } else {
                            pwOutputMessage.exit();
                        }
                        loginDialog.setEnabled(false);

                        InputMessage pwInputMessage = socketManager.writeAndRead(pwOutputMessage, null); // No timeout . . .

                        if (quit) {
                            // ByteArrayOutputStream.close has no effect. The empty catches also
                            // cover buffers that were never created and are still null.
                            try {languageOut.close();} catch (Exception e) {}
                            try {linkLibraryContentOut.close();} catch (Exception e) {}
                            throw new QuitException();
                        }

                        List<String> pwList = pwInputMessage.getChangedPassword();

                        if (pwList == null)
                            break;

                        // The first list entry is the main message and the second is the detail.
                        // Missing entries become empty strings.
                        loginDialog.setMessage(
                                pwList.size() > 0? pwList.get(0) : "",
                                pwList.size() > 1 ? pwList.get(1) : "");
                    }
                }

                // The dialog is closed before the main menu is requested.
                if( this.loginDialog != null) {
                    this.loginDialog.close();
                    this.loginDialog = null;
                }

                boolean needsMoreCommunication = false;

                // Shown until the downloads are joined and the server actions have run.
                this.dialogManager = new InitDialogManager(main.getDesktopPane(),language.get("INITIALIZING_TTILE"),language.get("INITIALIZING_MESSAGE"), main.isMacintosh(),timeout);
                dialogManager.start();
                if( needsMoreCommunication) {

                    om = new OutputMessage(null);
                    om.addSession( this.user.getSession() );

                    if (socketManager.writeAndRead(om, null) == null) {
                        try {languageOut.close();} catch (Exception e) {}
                        try {linkLibraryContentOut.close();} catch (Exception e) {}
                        throw new ServerException(language.get("CONNECTION_INVALID_RESPONSE", serverName));
                    }

                    om = new OutputMessage(null);
                    om.addSession( this.user.getSession() );

                    if (socketManager.writeAndRead(om, null) == null) {
                        try {languageOut.close();} catch (Exception e) {}
                        try {linkLibraryContentOut.close();} catch (Exception e) {}
                        throw new ServerException(language.get("CONNECTION_INVALID_RESPONSE", serverName));
                    }
                }

                // The main-menu request carries only the session. Its reply may also hold a
                // language, a url to open, and actions.
                om = new OutputMessage(null);
                om.addSession( this.user.getSession() );

                InputMessage mainMenuInputMessage = socketManager.writeAndRead(om, null); // No timeout . . .

                // Language
                XMLNode languageNode = mainMenuInputMessage != null ? mainMenuInputMessage.getLanguage() : null;
                // Applies the language and country chosen by the server before the menu is
                // installed.
                if (languageNode != null)
                    setLanguage(languageNode.findChildValue("language"), languageNode.findChildValue("country"));

                // Main menu . . .
                XMLNode menu = null;
                if( mainMenuInputMessage != null)
                    menu = mainMenuInputMessage.getMenu();

                // A missing reply or a reply without a menu ends setup as an invalid server
                // response.
                if( menu == null)
                {
                    try {languageOut.close();} catch (Exception e) {}
                    try {linkLibraryContentOut.close();} catch (Exception e) {}
                    throw new ServerException( language.get("CONNECTION_INVALID_RESPONSE", serverName));
                }

                main.setMainMenu(menu);
                // The menu stays disabled until the downloads and actions below have finished.
                main.setEnabledAllMenus(false);

                // URL to open in the web browser
                XMLNode linkLibraryNode = mainMenuInputMessage.getURL();
                if( linkLibraryNode != null) {
                    launchWebBrowser(linkLibraryNode.getAttribute( "address"));
                }

                // Wait for download
                if( asynchronousUrlReader.hasStarted()) {
                    asynchronousUrlReader.waitForDownload();

                    if( linkLibraryContentOut != null && asynchronousUrlReader.isSuccessful( linkLibraryContentOut))
                        main.addServerImages( linkLibraryContentOut.toByteArray(), linkLibraryMajorVersion, linkLibraryMinorVersion);

                    if( languageOut != null && asynchronousUrlReader.isSuccessful( languageOut))
                        main.writeLanguagesFile( languageOut.toByteArray());
                }

                this.dialogManager.stop();
                this.dialogManager = null;

                // Actions
                ArrayList<XMLNode> actions = mainMenuInputMessage.getActions();
                // Each server action runs with the logged-in user, in the order received.
                if( actions != null && actions.size() != 0) {
                    for( XMLNode actionNode : actions) {
                        main.doAction( actionNode, this.user);
                    }
                }

                main.setEnabledAllMenus(true);

                // Start Socket timer
                if( this.socketTimer != null)
                    this.socketTimer.start();

            } catch( Exception e) {
                // Every failure path cancels the downloads and stops the init dialog before
                // handling its exception type.
                asynchronousUrlReader.cancel();

                if( this.dialogManager != null)
                    this.dialogManager.stop();

                // Upgrade exits: a minor update first closes the windows and sends the exit
                // message. An auto-update downloads and relaunches, and a plain url opens in the
                // browser. After a one-second pause, the method exits.
                if( e instanceof UpdateException) {
                    UpdateException ue = (UpdateException) e;
                    if( ue.isMinorUpdate())
                        close(true, true);
                    if( ue.hasURL()) {
                        if( ue.isAutoUpdate()) {

                            // The arrays hold one or two url and file pairs, depending on whether
                            // a second url was given. Relative urls are made absolute against the
                            // server.
                            String urls[] = null;
                            File files[] = null;

                            if( !ue.hasURL2()) {
                                urls = new String[1];
                                files = new File[1];
                            } else {
                                urls = new String[2];
                                files = new File[2];
                            }

                            urls[0] = this.getUrl( ue.getURL());
                            files[0] = ue.getFile();
                            if( ue.hasURL2()) {
                                urls[1] = this.getUrl( ue.getURL2());
                                files[1] = ue.getFile2();
                            }

                            autoUpdate(urls, files, connectTimeout, transmitTimeout);
                        } else {
                            launchWebBrowser(ue.getURL());
                        }
                    }
                    try {Thread.sleep(1000);}catch( Exception ex) {}
                } else {
                    // A server failure shows the connection failed dialog without a help link. A
                    // quit just closes the login dialog. Any other exception shows its stack trace
                    // in an error dialog.
                    if( e instanceof ServerException ) {
                        this.connectionFailed(e.getMessage(), null);
                    } else {
                        if( e instanceof QuitException) {
                            if( this.loginDialog != null) {
                                this.loginDialog.close();
                                this.loginDialog = null;
                            }

                            asynchronousUrlReader.cancel();

                            main.menuExit();
                        } else {
                            if( this.loginDialog != null) {
                                this.loginDialog.close();
                                this.loginDialog = null;
                            }
                            this.internalFault( e);
                        }
                    }
                }
                // Every failure path ends the application here.
                main.menuExit();
                return;
            }

        }
    }

    /**
     * Returns the reply to the last LOGIN, or the given message unchanged when it has no login
     * node. reset records which case happened. RESET_PASSWORD rounds stay in the loop, and any
     * other dialog result throws QuitException.
     */
    private InputMessage loginUser( InputMessage absInputMessage, String serverName, OutputParameter<Boolean> reset) throws ServerException, QuitException {
        InputMessage inputMessage = absInputMessage;
        { // Login if necessary . . .

            // Check if login information is received, if so open a login dialog.
            XMLNode loginNode = inputMessage.getLogin();

            if( loginNode != null) {

                reset.setValue(true);

                Language language = getLanguage();
                // Starting values come from the current user. The name is used only if a database
                // is also set, while the database is copied whenever a user exists.
                String userName = "";
                String userPassword = "";
                String userDatabase = this.rootDatabase;
                String authServer = null;
                if( user != null) {
                    if( user.hasDatabase() && user.hasUserName())
                        userName = user.getUserName();
                    if( user.hasPassword())
                        userPassword = user.getPassword();
                    userDatabase = user.getDatabase();
                    if( user.hasAuthServer())
                        authServer = user.getAuthServer();
                }

                {
                    // A name or password sent in the login node overrides the user's stored
                    // values.
                    XMLNode node = loginNode.findChild("name");
                    if( node != null && node.getValue() != null)
                        userName = node.getValue();
                }
                {
                    XMLNode node = loginNode.findChild("password");
                    if( node != null && node.getValue() != null)
                        userPassword = node.getValue();
                }

                Databases databases;
                {
                    XMLNode node = loginNode.findChild("databases");
                    // Builds the database list from the node, with userDatabase as the preselected
                    // entry.
                    databases = new Databases( node, userDatabase );
                }
                HashMap<Database, AuthServers> authServers;
                {
                    XMLNode node = loginNode.findChild("authservermap");
                    authServers = AuthServers.getAuthServersMap( node, authServer);
                }

                // The showpassword flag is off. Hide the password.
                boolean showPassword;
                {
                    // Only an explicit "0" hides the password. A missing attribute shows it.
                    showPassword = !"0".equals(loginNode.getAttribute("showpassword"));
                }

                // Check if dialog has already been created . . .
                if( loginDialog == null || !loginDialog.isValid( databases, authServers, showPassword)) {
                    // A dialog that no longer matches the databases, auth servers or show-password
                    // flag is closed and rebuilt. A matching dialog is reused and only shows the
                    // server's message and detail.
                    if( loginDialog != null) {
                        loginDialog.close();
                    }

                    createLoginWindow(loginNode, databases, authServers, userName, userPassword, showPassword);
                } else {
                    String message = "";
                    {
                        XMLNode node = loginNode.findChild("message");
                        if( node != null)
                            message = node.getValue();
                    }
                    String detailedMessage = null;
                    {
                        XMLNode node = loginNode.findChild("detailed_message");
                        if( node != null)
                            detailedMessage = node.getValue();
                    }
                    loginDialog.setMessage(message, detailedMessage);
                }

                // getResult returns the user's choice. The dialog is disabled while a request is
                // in flight, and the user cannot act on it during that time.
                for(;;) {

                    loginDialog.setEnabled(true);

                    LoginDialog.LoginResult res = loginDialog.getResult();
                    if (res == LoginDialog.LoginResult.LOGIN ) {
                        OutputMessage outputMessage = null;

                        loginDialog.setEnabled(false);
                        outputMessage = new OutputMessage(null);
                        outputMessage.addUser(loginDialog.getUserName(), loginDialog.getUserPassword(), loginDialog.getDatabase(), loginDialog.getAuthServer());
                        // The reply is returned to the caller's loop, which repeats if it contains
                        // another login node.
                        inputMessage = socketManager.writeAndRead(outputMessage, null); // No timeout . . .
                        if (inputMessage == null)
                            throw new ServerException(language.get("CONNECTION_INVALID_RESPONSE", serverName));
                        handleErrorMessage(inputMessage); // If server has sent an error message, show it

                        break;
                    } else if( res == LoginDialog.LoginResult.RESET_PASSWORD) {
                        InputMessage inputMessagePW = null;
                        loginDialog.setEnabled(false);
                        {
                            OutputMessage tmpOutputMessage = new OutputMessage(null);
                            // Sends the database, user name and email from the dialog as a reset
                            // request.
                            tmpOutputMessage.addResetPassword(loginDialog.getDatabase(), loginDialog.getUserName(), loginDialog.getUserEmail());
                            inputMessagePW = socketManager.writeAndRead(tmpOutputMessage, null); // No timeout . . .

                            if (inputMessagePW == null)
                                throw new ServerException(language.get("CONNECTION_INVALID_RESPONSE", serverName));

                            XMLNode resetNode = inputMessagePW.getResetPassword();

                            // A result of "1" shows a confirmation and waits for one more dialog
                            // result (the ok), then returns to login mode. Any other result shows
                            // the server's message and detail. Both cases loop back to the login
                            // choice.
                            if( resetNode.getAttribute("result").equals("1")) {

                                loginDialog.setResetConfirmed(); // Wait for ok . . .
                                loginDialog.setEnabled(true);
                                loginDialog.getResult();
                                loginDialog.setEnabled(false);
                                loginDialog.restoreLoginMode();
                            } else {
                                loginDialog.setMessage(resetNode.getAttribute("message"), resetNode.getValue());
                            }
                        }
                    } else {
                        throw new QuitException();
                    }
                }

            } else
                reset.setValue(false);
        }
        return inputMessage;
    }

    /**
     * Every dialog label comes from an attribute of the given node, so the server supplies all of
     * the text. databases, authServers and the user values may be null, as in the password-change
     * case.
     */
    private void createLoginWindow(XMLNode loginNode, Databases databases, HashMap<Database, AuthServers> authServers, String userName, String userPassword, boolean showPassword) {
        String windowText = loginNode.getAttribute( "window") ;
        String database = loginNode.getAttribute( "database") ;
        String authServer = loginNode.getAttribute( "authserver") ;
        String userNameText = loginNode.getAttribute( "name") ;
        String userPasswordText = loginNode.getAttribute( "password") ;
        String loginText = loginNode.getAttribute( "login") ;
        String cancelText = loginNode.getAttribute( "cancel") ;
        String forgotPasswordText = loginNode.getAttribute( "forgot_password") ;
        String loginLabelText = loginNode.getAttribute( "login_label") ;
        String okText = loginNode.getAttribute( "ok");
        String restoreText = loginNode.getAttribute( "restore");
        String sentPasswordText = loginNode.getAttribute( "sent_password");
        String changePasswordTitleText = loginNode.getAttribute( "change_password_title");
        String changePasswordText = loginNode.getAttribute( "change_password");
        String changePasswordRepeatText = loginNode.getAttribute( "change_repeat");
        String resetPasswordTitleText = loginNode.getAttribute( "reset_password_title");
        String resetPasswordEmailText = loginNode.getAttribute( "email");

        loginDialog = new LoginDialog(main.getDesktopPane(), null,
                databases,
                authServers,
                userName,
                userPassword,
                showPassword,
                main.isMacintosh(), windowText, database, authServer,
                userNameText,
                userPasswordText,
                loginText,
                cancelText,
                forgotPasswordText,
                loginLabelText,
                okText,
                restoreText,
                sentPasswordText,
                changePasswordTitleText,
                changePasswordText,
                changePasswordRepeatText,
                resetPasswordTitleText,
                resetPasswordEmailText,
                rootLogin,
                rootPassword,
                rootDatabase);
    }

    private String getUrl( String url) {
        String tmp  = url;
        if( tmp != null && !tmp.contains("://")) {
            String protocol = "http://";
            if( this.socketManager.isSecure())
                protocol = "https://";

            tmp = protocol + main.getServer().getHost() + ":" + main.getServer().getPort() + tmp;
        }
        return tmp;
    }

    public Language getLanguage() {
        return main.getLanguage();
    }

    public void setLanguage(String language, String country) {
        main.setLanguage(language,country);
    }

    /**
     * Sends an empty message as a keep-alive. sendOutputMessage adds the session and restarts the
     * timer.
     */
    public void actionPerformed(ActionEvent e) {
        if( e.getSource() == socketTimer)
            sendOutputMessage(new OutputMessage(null), null);
    }

    /**
     * Builds a sibling name by inserting "_tmp" before the last dot. Example: "client.jar" gives
     * "client_tmp.jar", and "client" gives "client_tmp". The file stays in the same directory. A
     * null input returns null.
     */
    private static File getTmpFile( File f) {
        if( f == null)
            return null;
        String bFile = f.getName();
        int ndx = bFile.lastIndexOf('.');
        String tmp;
        if( ndx != -1) {
            tmp = bFile.substring(0, ndx) + "_tmp" + bFile.substring(ndx);
        } else
            tmp = bFile + "_tmp";
        return new File( f.getParentFile(), tmp );
    }

    /**
     * Downloads each url to a temporary file next to its target, with a progress dialog. When the
     * upgrade is possible, it tells the user, replaces the files and relaunches. Each handled
     * outcome then ends the process with System.exit. The shutdown hook is removed first.
     */
    public void autoUpdate(String urls[], File files[], int connectTimeout, int transmitTimeout) {

        main.removeShutdownHook();

        // A parallel array: newJarFiles[i] is the download target for files[i], and urls[i] is its
        // source.
        File newJarFiles[] = new File[files.length];

        for( int i = 0; i < files.length; i++)
            newJarFiles[i] = getTmpFile(files[i]);

        Language language = getLanguage();

        boolean fault = true;
        UpdateDialog updateDialog = null;
        updateDialog =new UpdateDialog( main.getDesktopPane(), language.get("UPDATE_PROGRESS_TITLE"), main.isMacintosh());
        updateDialog.setLabel(language.get("UPDATE_PROGRESS_DOWNLOADING"));
        updateDialog.show();
        try {
            // The progress dialog stays up at least 2 s, even when the download is faster.
            long minWait = System.currentTimeMillis() + 2000;
            JarUpgrade upgrade = new JarUpgrade(connectTimeout, transmitTimeout);
            for( int i = 0; i < urls.length; i++)
                upgrade.add( new URL(urls[i]), main.getProxy(), files[i], newJarFiles[i]);
            upgrade.download();

            try {
                long now = System.currentTimeMillis();
                long diff = minWait - now;
                if( diff > 0)
                    Thread.sleep(diff);
            } catch( Exception e) {}

            updateDialog.close();

            // If the files cannot be replaced, only an overwrite error is shown, and the process
            // still exits.
            if( upgrade.canUpgrade()) {

                fault = false;

                OperatingSystem os = main.getOS();

                // A null relaunch file selects the message without relaunch wording. The same file
                // is later passed to relaunchApp.
                File f = upgrade.createAppRelaunchFile( main.getCurrUserDir(), main.getPrefsDir(), os);

                String msg = language.get( (f == null) ? "UPDATE_DONE_MESSAGE" : "UPDATE_DONE_MESSAGE_RELAUNCH", "\n");

                MessageDialog.showMessage(main.getDesktopPane(), null, language.get("UPDATE_DONE_TITLE"), HtmlUtils.toHtml(msg), language.get("UPDATE_DONE_BUTTON"), main.isMacintosh());

                // Files are replaced before the relaunch, so the relaunched program starts from
                // the new jar.
                upgrade.upgrade();

                upgrade.relaunchApp( f, os);

            } else
                MessageDialog.showMessage(main.getDesktopPane(), null, language.get("UPDATE_ERROR_TITLE"), language.get("UPDATE_ERROR_MESSAGE_OVERWRITE"), language.get("UPDATE_ERROR_BUTTON"), main.isMacintosh());
        } catch( MalformedURLException mal) {
            if( updateDialog.isOpen())
                updateDialog.close();
            MessageDialog.showMessage(main.getDesktopPane(), null, language.get("UPDATE_ERROR_TITLE"), language.get("UPDATE_ERROR_MESSAGE_READ"), language.get("UPDATE_ERROR_BUTTON"), main.isMacintosh());
        } catch( JarUpgrade.JarUpgradeException ue) {
            // fault is cleared once canUpgrade succeeds, so exceptions raised during upgrade or
            // relaunch show no dialog.
            if( fault ) {
                if( updateDialog.isOpen())
                    updateDialog.close();
                // Code 1 means the download could not be read
                boolean initError = ue.getCode() == 1;
                if( initError)
                    MessageDialog.showMessage(main.getDesktopPane(), null, language.get("UPDATE_ERROR_TITLE"), language.get("UPDATE_ERROR_MESSAGE_READ"), language.get("UPDATE_ERROR_BUTTON"), main.isMacintosh());
                else
                    MessageDialog.showMessage(main.getDesktopPane(), null, language.get("UPDATE_ERROR_TITLE"), language.get("UPDATE_ERROR_MESSAGE_SAVE"), language.get("UPDATE_ERROR_BUTTON"), main.isMacintosh());
            }
        }

        System.exit(0);
    }

    /**
     * Returns true whenever the platform supports launching, even if the launch fails. Both
     * failure dialogs run on their own threads, so the caller never waits for them. The captured
     * locals are read on those threads.
     */
    public boolean launchWebBrowser(String url) {

        Language language = getLanguage();

        if( main.supportsLaunchWebBrowser()) {
            if( !main.launchWebBrowser(url)) {
                TimeEditDesktopPane desktopPane = main.getDesktopPane();
                boolean macintosh = main.isMacintosh();
                new Thread( new Runnable() {public void run() {
                    MessageDialog.showMessage(desktopPane, null, language.get("WEB_FAILED_TITLE"), language.get("WEB_FAILED_MESSAGE", url), language.get("WEB_FAILED_BUTTON"), macintosh);
                }}).start();
            }
            return true;
        }

        TimeEditDesktopPane desktopPane = main.getDesktopPane();
        boolean macintosh = main.isMacintosh();
        new Thread( new Runnable() { public void run() {
            String message = language.get("WEB_UNSUPPORTED_MESSAGE") + ":\n\n" + url;
            ErrorDialog.showError(desktopPane, null, language.get("WEB_UNSUPPORTED_TITLE"), message, language.get("WEB_UNSUPPORTED_BUTTON"), macintosh);
        }}).start();

        return false;
    }

    /**
     * An unknown id does nothing. Otherwise the window is removed from the map and closed, the
     * controller is told its action id, and a close message with the session is sent before
     * returning.
     */
    public void close( String windowId) {
        CalendarWindow w = windows.remove( windowId);
        if( w != null) {

            w.close();

            main.getWindowController().processRemoved(w.getActionId());

            OutputMessage om = new OutputMessage(null);
            om.close( windowId);
            om.addSession( this.user.getSession());
            socketManager.writeAndRead(om, null); // No timeout . . .
        }
    }

    public void exit( boolean closeWindows, boolean writeCloseMsg) {
        close(closeWindows, writeCloseMsg);
    }

    /**
     * Stops the keep-alive first, so no timer message follows the exit message. Windows are closed
     * from a copy because close(String) removes entries from the map during the loop. All errors
     * are ignored, and socketManager ends up null, so later sends return false.
     */
    private void close( boolean closeWindows, boolean writeCloseMsg) {
        if( this.socketTimer != null)
            this.socketTimer.stop();

        try {
            if( closeWindows) {
                LinkedList<CalendarWindow> windowsCopy = new LinkedList<>( windows.values());
                for( CalendarWindow w : windowsCopy) {
                    this.close( w.getId());
                    w.close();
                }
            }
        } catch( Exception e) {}
        try {
            if( socketManager != null) {
                if( writeCloseMsg) {
                    OutputMessage om = new OutputMessage(null);
                    om.exit();
                    om.addSession( this.user.getSession());
                    socketManager.writeAndRead(om, null); // No timeout
                }
                socketManager.close();
                socketManager.waitForClosed();
            }
        } catch( Exception e) {}
        try {socketManager = null;} catch( Exception e) {}
    }

    /**
     * Menu actions get a "screen" attribute of width and height, for example "1920 1080". The node
     * is wrapped in a one-item list and sent without waiting for a reply.
     */
    public boolean sendAction(XMLNode node, String windowId) {
        OutputMessage om = new OutputMessage(windowId);
        ArrayList<XMLNode> nodes = new ArrayList<>();

        if( "menu".equals(node.getAttribute( "kind"))) {
            Dimension d = main.getScreenSize();
            node.addAttribute("screen", "" + d.width + " " + d.height);
        }

        nodes.add(node);
        om.append( nodes);
        return sendOutputMessage( om, windowId);
    }

    /**
     * Uses write, not writeAndRead, so the reply is not awaited here. The timer is stopped and
     * restarted, so the keep-alive counts from the most recent send.
     */
    public boolean sendOutputMessage(OutputMessage outputMessage, String windowId) {
        if( socketManager != null) {

            outputMessage.addSession( this.user.getSession());

            // Stop socket timer while communicating
            if( this.socketTimer != null && this.socketTimer.isRunning())
                this.socketTimer.stop();

            socketManager.write(outputMessage, windowId);

            // Start socket timer
            if( this.socketTimer != null)
                this.socketTimer.start();

            return true;
        } else
            return false;
    }

    public void run() {
        initCommunication();
    }

    /**
     * With a help url, this instance is passed as the link launcher, so the help link opens
     * through launchWebBrowser.
     */
    private void connectionFailed(String message, String launchHelpPageMsg) {
        Language language = getLanguage();
        if( launchHelpPageMsg != null) {
            MessageDialog.showConnectionFailed(main.getDesktopPane(), language.get("CONNECTION_MESSAGE_TITLE"),message,
                    language.get("CONNECTION_MESSAGE_BUTTON_TITLE"),
                    language.get("SERVER_COMMUNICATION_HELP_TITLE"),
                    launchHelpPageMsg,
                    this, main.isMacintosh());
        } else
            MessageDialog.showConnectionFailed(main.getDesktopPane(), language.get("CONNECTION_MESSAGE_TITLE"),message,
                    language.get("CONNECTION_MESSAGE_BUTTON_TITLE"),
                    main.isMacintosh());
    }

    /**
     * Returns the user's choice, which initCommunication treats as retry when true.
     */
    private boolean connectionFailedConfirmDialog(String message, String launchHelpPageMsg) {
        Language language = getLanguage();
        if( launchHelpPageMsg != null) {
            return ConfirmDialog.showConfirm(main.getDesktopPane(), null,
                    language.get("CONNECTION_MESSAGE_TITLE"),
                    message,
                    language.get("CONNECTION_MESSAGE_BUTTON_TRY_AGAIN_TITLE"),
                    language.get("CONNECTION_MESSAGE_BUTTON_TITLE"),
                    language.get("SERVER_COMMUNICATION_HELP_TITLE"),
                    launchHelpPageMsg,
                    this,
                    main.isMacintosh());

        } else
            return ConfirmDialog.showConfirm(main.getDesktopPane(), null,
                    language.get("CONNECTION_MESSAGE_TITLE"),
                    message,
                    language.get("CONNECTION_MESSAGE_BUTTON_TRY_AGAIN_TITLE"),
                    language.get("CONNECTION_MESSAGE_BUTTON_TITLE"),
                    main.isMacintosh());

    }

    private void internalFault(Exception e) {
        Language language = getLanguage();
        String message = getStackTrace(language.get("CLIENT_ERROR_MESSAGE"), e);
        ErrorDialog.showError(main.getDesktopPane(), null, language.get("CLIENT_MESSAGE_TITLE"),message, language.get("CLIENT_MESSAGE_BUTTON_TITLE"), main.isMacintosh());
    }

    /**
     * With checkForce set, force selects the forced or regular message. If an upgrade button is
     * shown, the confirm answer is returned. Otherwise only a message is shown and true is
     * returned. Without checkForce, the negated confirm with a continue button is returned. Applet
     * texts are converted to HTML.
     */
    private boolean updateDialog(boolean isApplet, boolean checkForce, boolean force, boolean showUpgradeButton) {
        Language language = getLanguage();

        String buttonText = language.get("UPDATE_DIALOG_QUIT_BUTTON_TITLE");

        if( showUpgradeButton)
            buttonText = language.get("UPDATE_DIALOG_UPGRADE_BUTTON_TITLE");

        if( checkForce ) {
            String msg = null;
            if( force) {
                if( isApplet)
                    msg = HtmlUtils.toHtml(language.get( (checkForce && !force) ? "UPDATE_DIALOG_FORCE_EARLIER_MESSAGE_APPLET" : "UPDATE_DIALOG_FORCE_MESSAGE_APPLET", "\n"));
                else
                    msg = language.get( (checkForce && !force) ? "UPDATE_DIALOG_FORCE_EARLIER_MESSAGE" : "UPDATE_DIALOG_FORCE_MESSAGE");
            } else {
                if( isApplet)
                    msg = HtmlUtils.toHtml(language.get(checkForce && !force ? "UPDATE_DIALOG_FORCE_EARLIER_MESSAGE_APPLET" : "UPDATE_DIALOG_MESSAGE_APPLET", "\n"));
                else
                    msg = language.get(checkForce && !force ? "UPDATE_DIALOG_FORCE_EARLIER_MESSAGE" : "UPDATE_DIALOG_MESSAGE");
            }

            if( showUpgradeButton) {
                return ConfirmDialog.showConfirm(main.getDesktopPane(), null,
                        language.get("UPDATE_DIALOG_TITLE"),
                        msg,
                        buttonText,
                        language.get("UPDATE_DIALOG_QUIT_BUTTON_TITLE"),
                        main.isMacintosh());

            } else {
                MessageDialog.showMessage(main.getDesktopPane(), null,
                        language.get("UPDATE_DIALOG_TITLE"),
                        msg,
                        buttonText,
                        main.isMacintosh());
            }

            return true;
        }

        String msg = null;

        if( isApplet)
            msg = HtmlUtils.toHtml(language.get( checkForce ? "UPDATE_DIALOG_FORCE_MESSAGE_APPLET" : "UPDATE_DIALOG_MESSAGE_APPLET", "\n"));
        else
            msg = language.get( "UPDATE_DIALOG_MESSAGE");

        return !ConfirmDialog.showConfirm(main.getDesktopPane(), null,
                language.get("UPDATE_DIALOG_TITLE"),
                msg,
                buttonText,
                language.get("UPDATE_DIALOG_CONTINUE_BUTTON_TITLE"),
                main.isMacintosh());
    }

    /**
     * Does nothing for an unknown window. A non-null msg turns on percent display even when it is
     * empty. Example: msg "" shows percent with the default message.
     */
    public void sendBegin(String msg, String title, String windowId) {

        Language language = getLanguage();

        CalendarWindow w = windows.get( windowId);
        if( w != null) {

            boolean showPercent = false;
            if( msg != null)
                showPercent = true;

            String message = null;

            if( msg  != null && !msg.equals(""))
                message = msg;
            else
                message = language.get("SERVER_COMMUNICATION_MESSAGE");

            String t = null;

            if( title  != null && !title.equals(""))
                t = title;
            else
                t = language.get("SERVER_COMMUNICATION_TITLE");

            w.startProgress(t, message, showPercent);
        }
    }

    public void sendEnd(String windowId) {
        CalendarWindow w = windows.get( windowId);
        if( w != null) {
            w.stopProgress();
        }
    }

    /**
     * Returns false for a missing reply or a lost connection. Only the connected case with a
     * missing reply shows a dialog and exits. Existing windows receive their node, and unknown ids
     * create a window from it. The first exception shows a stack trace, exits, and skips the
     * remaining nodes.
     */
    public boolean handleInputMessage( InputMessage inputMessage, boolean serverConnected) {
        String errorMessage;
        Language language = getLanguage();

        if( inputMessage != null && serverConnected) {

            List<XMLNode> windowNodes = inputMessage.getWindows();
            XMLNode link = inputMessage.getURL();

            for( XMLNode node : windowNodes) {
                String id = node.getAttribute( "id");
                CalendarWindow w = windows.get( id);
                if( w == null) {
                    w = new CalendarWindow(main, this, node.getAttribute( "action_id"));
                    w.init( node);
                    windows.put( w.getId(), w);
                    // Nulled so the node that init just consumed is not handled a second time.
                    node = null; // init has handled the node
                }

                try {
                    if( node != null) {
                        try {
                            w.handleInputMessage( node);
                        } catch( NullPointerException npe) {
                            if( w != null)
                                throw npe;
                        }
                    }
                    handleErrorMessage( inputMessage);
                } catch( Exception e) {

                    TimeEditWindow window = null;

                    // If the window cannot be retrieved, the error dialog is shown without a
                    // parent window.
                    try {
                        window = w.getWindow();
                    } catch( Exception ignore) {}

                    errorMessage = getStackTrace( language.get("CLIENT_ERROR_MESSAGE"), e);
                    new ShowMessageAndExit(this, true, true, true, main.getDesktopPane(), window,
                            language.get("CLIENT_MESSAGE_TITLE"), errorMessage, language.get("CLIENT_MESSAGE_BUTTON_TITLE"), main.isMacintosh());
                    return false;
                }
            }

            // A url in the message is opened only after every window node has been handled.
            if( link != null) {
                launchWebBrowser( link.getAttribute( "address"));
            }

            return true;
        } else {
            if( serverConnected)
                new ShowMessageAndExit(this, true, false, false, main.getDesktopPane(), null,
                        language.get("CONNECTION_MESSAGE_TITLE"), language.get("CONNECTION_COMMUNICATION_FAILURE"), language.get("CONNECTION_MESSAGE_BUTTON_TITLE"), main.isMacintosh());
            return false;
        }
    }

    /**
     * The constructor starts its own thread, which shows the dialog and then, if exit is set,
     * calls main.menuExit with the send-exit flag. The caller is therefore never held up by the
     * dialog.
     */
    private class ShowMessageAndExit implements Runnable {
        private CommunicationManager manager;
        private boolean exit;
        private boolean sendExitMessage;
        private boolean errorDialog;
        private JDesktopPane desktopPane;
        private TimeEditWindow window;
        private String title;
        private String message;
        private String button;
        private boolean macintosh;

        private ShowMessageAndExit( CommunicationManager manager, boolean exit, boolean sendExitMessage, boolean errorDialog, JDesktopPane desktopPane, TimeEditWindow window, String title, String message, String button, boolean macintosh) {
            this.manager = manager;
            this.exit = exit;
            this.sendExitMessage = sendExitMessage;
            this.errorDialog = errorDialog;
            this.desktopPane = desktopPane;
            this.window = window;
            this.title = title;
            this.message = message;
            this.button = button;
            this.macintosh = macintosh;

            new Thread( this).start();
        }

        public void run() {
            if( errorDialog)
                ErrorDialog.showError(desktopPane, window, title, message, button, macintosh);
            else
                MessageDialog.showMessage(desktopPane, window, title, message, button, macintosh);
            desktopPane = null;
            window = null;
            title = null;
            message = null;
            button = null;
            // The manager is copied to a local before the field is cleared, so menuExit can still
            // be reached.
            CommunicationManager tmpManager = manager; // Keep a reference
            boolean tmpExit = exit;
            boolean tmpSendExit = sendExitMessage;
            manager = null;

            if( tmpExit ) {
                tmpManager.main.menuExit(tmpSendExit);
            }
        }
    }

    /**
     * Missing title, text or button become empty strings. The error is shown on its own thread,
     * and the session continues.
     */
    private void handleErrorMessage(InputMessage inputMessage) {

        if( inputMessage != null) {

            XMLNode errorNode = inputMessage.getError();
            if( errorNode != null) {

                String title = errorNode.getAttribute("title");
                if( title == null)
                    title = "";

                String message = errorNode.getValue();
                if( message == null)
                    message = "";

                String button = errorNode.getAttribute("button");
                if( button == null)
                    button = "";

                new ShowMessageAndExit(this, false, false, true, main.getDesktopPane(), null, title, message, button, main.isMacintosh());
            }
        }
    }

    /**
     * Produces the header, a blank line, the exception's toString, then one "\n    at " line per
     * stack frame. Any failure while building returns the text gathered so far.
     */
    private static String getStackTrace( String headerMessage, Exception e) {
        StringBuilder buf = new StringBuilder();
        try {
            if( headerMessage != null)
                buf.append(headerMessage + "\n\n");
            buf.append( e.toString());
            StackTraceElement elements[] = e.getStackTrace();
            for( int i = 0; i < elements.length; i++)
                buf.append("\n    at " + elements[i]);
        } catch( Exception ignore) {}

        return buf.toString();
    }

    /**
     * Signals an invalid or missing server reply. The message is already localized for the
     * connection failed dialog.
     */
    private class ServerException extends Exception {
        private static final long serialVersionUID = -2480637111021673840L;

        private ServerException(String message) {
            super(message);
        }
    }

    /**
     * Signals that the user chose quit in a login or password dialog. It leads only to closing the
     * dialog and exiting.
     */
    private class QuitException extends Exception {
        private static final long serialVersionUID = -2480637111021673840L;
    }

    /**
     * Carries what the catch block needs to upgrade: a browser or download url with its target
     * jar, an optional second pair, and whether to auto-update or close first. Without a url, it
     * only leads to exit.
     */
    private class UpdateException extends Exception {

        private static final long serialVersionUID = 4469253137994315705L;

        private final String url;
        private final File file;
        private String url2;
        private File file2;
        private final boolean autoUpdate;
        private final boolean minorUpdate;

        /**
         * No url, so the catch block pauses and exits without opening or downloading anything.
         */
        private UpdateException() {
            this(null, null, null, null, false, false);
        }

        private UpdateException( String url, File file, String url2, File file2, boolean autoUpdate, boolean minorUpdate) {
            this.url = url;
            this.file = file;
            this.url2 = url2;
            this.file2 = file2;
            this.autoUpdate = autoUpdate;
            this.minorUpdate = minorUpdate;
        }

        public boolean isAutoUpdate() {
            return this.autoUpdate;
        }

        public boolean isMinorUpdate() {
            return this.minorUpdate;
        }

        public boolean hasURL() {
            return this.url != null;
        }

        public File getFile() {
            return this.file;
        }

        public String getURL() {
            return this.url;
        }

        public boolean hasURL2() {
            return this.url2 != null;
        }

        public File getFile2() {
            return this.file2;
        }

        public String getURL2() {
            return this.url2;
        }
    }

    /**
     * Example: modifiers 6 give "ALT,CTRL", after the trailing comma is dropped. The id copied
     * into the action comes from the selection's id attribute. newCalWindow is set when newWindow
     * is true or new_proc parses to non-zero. A missing or non-numeric new_proc is ignored.
     */
    public static XMLNode getActionFromMenuSelection( int modifiers, XMLNode menuSelection, boolean newWindow, BooleanParameter newCalWindow, Dimension screen) {
        String windowId = menuSelection.getAttribute( "id");
        String mod = "";
        // Modifier bits: 2 = ALT, 4 = CTRL, 1 = SHIFT
        if( (modifiers & 2) != 0)
            mod += "ALT,";
        if( (modifiers & 4) != 0)
            mod += "CTRL,";
        if( (modifiers & 1) != 0)
            mod += "SHIFT,";
        if( !mod.equals(""))
            mod = mod.substring(0, mod.length()-1);

        if( newCalWindow != null) {
            newCalWindow.value = newWindow;
            try{newCalWindow.value |= Integer.parseInt(menuSelection.getAttribute("new_proc")) != 0;}catch( Exception e) {}
        }

        XMLNode node = new XMLNode("action");
        node.addAttribute("kind", "menu");

        if( screen != null)
            node.addAttribute("screen", "" + screen.width + " " + screen.height);

        if( !mod.equals(""))
            node.addAttribute("modifier", mod);
        node.addAttribute("id", windowId);

        return node;
    }

    /**
     * Output holder that lets getActionFromMenuSelection return the new-window flag alongside the
     * node.
     */
    private class BooleanParameter {
        public boolean value;
    }

    /**
     * A null windowId means the selection came without a window and forces a new one. A new-window
     * action goes to main.doAction. Otherwise a known window handles it, and for an unknown window
     * the selection is dropped.
     */
    public void menuSelected(int modifiers, XMLNode root, String windowId) {
        BooleanParameter newCalendarWindow = new BooleanParameter();
        XMLNode action = getActionFromMenuSelection(modifiers, root, windowId == null, newCalendarWindow, main.getScreenSize());
        CalendarWindow window = windows.get( windowId);
        if( newCalendarWindow.value) {
            main.doAction( action, this.user);
        } else if( window != null) {
            window.menuSelected(action);
        }
    }

    public void menuPreferencesSelected(int modifier) {
        this.main.menuPreferences(this.user);
    }

    public void menuRestoreSelected(int modifier) {
        this.main.menuRestore();
    }

    public void menuLogoutSelected(int modifier) {
        this.main.menuLogout();
    }

    public void menuContactSupportSelected(int modifier) {
        this.main.menuContactSupport(user);
    }

    public void menuQuitSelected(int modifier) {
        this.main.menuQuit();
    }

    public void menuAboutSelected(int modifier) {
        this.main.menuAbout(this.user);
    }

    /**
     * A reconnect counts as valid only when a reply arrived and reports success.
     */
    public boolean isValidReconnect(InputMessage inputMessage) {
        if( inputMessage != null && inputMessage.isSuccessful())
            return true;
        return false;
    }

}
