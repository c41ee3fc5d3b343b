/*
 * Keeps a list of Server entries and the connection settings shared by all of them, fills both
 * from an XML preferences stream, an optional root-login stream and a text list of default
 * signatures, and writes them back as XML. After construction, init must run to load servers and
 * settings; it adds one fallback server when none were loaded and then sorts the list by name. The
 * selected index is updated by remove and sortServers so that it keeps pointing at the same
 * Server. Every signature file URL is resolved from one base URL, which can be moved onto a given
 * server's host. toXML writes values equal to their default as empty text, and isModified compares
 * that output with the snapshot taken at load or at the last successful write.
 */
package se.jaldenex.preferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

import se.jaldenex.general.Base64;
import se.jaldenex.xml.XMLNode;
import se.jaldenex.xml.XMLParser;

/**
 * selectedServer is either -1, meaning none, or an index into servers; add only appends, so it
 * never shifts that index.
 */
public class Servers
{
	// XML character encoding
	private static final String ENCODING = "ISO-8859-1";
	// URL to default server files
    private static final String DEFAULT_SIGNATURE_URL_STRING = "https://login.provider.example/srvconf/";
    // Used when a signature server is detected.
    private static final String SERVER_POST_PATH = "";
    /**
     * SERVER_POST_PATH is empty, so these resolve to bare file names inside the base signature
     * directory.
     */
    private static final String SERVER_EXISTS_FILE_NAME = "index.html";
    private static final String SERVER_DISABLED_FILE_NAME = "disabled.txt";
    // Used when a signature is converted to an URL.
    private static final String SIGNATURE_POST_PATH = "client/";
    private static final String SIGNATURE_CONNECT_FILE_NAME = "connect.txt";
    private static final String SIGNATURE_DISABLED_FILE_NAME = "disabled.txt";
    private static final String SIGNATURE_LOGIN_FILE_NAME = "login.txt";
    // Calculated file names.
    private static final String SERVER_DISABLED_PATH = concatenate(SERVER_POST_PATH, SERVER_DISABLED_FILE_NAME);
    /**
     * A relative name such as this resolves inside the base URL's directory, because
     * createSignatureUrl guarantees a trailing slash.
     */
    private static final String SERVER_EXISTS_PATH = concatenate(SERVER_POST_PATH, SERVER_EXISTS_FILE_NAME);
    /**
     * These are appended after a signature: signature "abc" gives "abc/client/connect.txt", which
     * against a base path /conf/ resolves to /conf/abc/client/connect.txt.
     */
    private static final String SIGNATURE_CONNECT_PATH = concatenate("/", SIGNATURE_POST_PATH, SIGNATURE_CONNECT_FILE_NAME);
    private static final String SIGNATURE_DISABLED_PATH = concatenate("/", SIGNATURE_POST_PATH, SIGNATURE_DISABLED_FILE_NAME);
    private static final String SIGNATURE_LOGIN_PATH = concatenate("/", SIGNATURE_POST_PATH, SIGNATURE_LOGIN_FILE_NAME);
    // Proxy port.
    private static final int STANDARD_PROXY_PORT = 80;    
    // Default server URL.
    private static final URL DEFAULT_SIGNATURE_URL = createSignatureUrl(DEFAULT_SIGNATURE_URL_STRING);
    
    /**
     * Returns null for null, empty or malformed text, and swallows the exception. Otherwise it
     * adds a trailing slash to the path, so a path /conf becomes /conf/.
     */
    private static URL createSignatureUrl(String url)
    {
    	try
    	{
	        if (url != null && !url.equals(""))
	        {
	        	URL signatureUrl = new URL(url);
	            String path = signatureUrl.getPath();
	            // Without the slash, URL resolution in the add* helpers would replace the last
	            // path segment instead of appending below it.
	            if (!path.endsWith("/"))
	            	signatureUrl = new URL(signatureUrl, path + "/");
	            return signatureUrl;
	        }
    	}
    	catch (Exception e)
    	{
    	}
    	return null;
    }
    
    /**
     * Null parts are skipped, so concatenate(null, "/client/connect.txt") yields just
     * "/client/connect.txt", an absolute path that resolves from the host root.
     */
    private static String concatenate(String... str)
    {
    	StringBuffer buffer = new StringBuffer();
    	for (int i = 0; i < str.length; i++)
    		if (str[i] != null)
    			buffer.append(str[i]);
    	return buffer.toString();
    }
    
	// Default timeout values.
	private static final int DEFAULT_TIMEOUT = 20;
	private static final int DEFAULT_DIALOG_TIMEOUT = 5;
	private static final int DEFAULT_CONNECT_DIALOG_TIMEOUT = 1;
    private static final int DEFAULT_CONNECT_TIMEOUT = 5;
    private static final int DEFAULT_CONNECT_ATTEMPTS = 3;
    private static final int DEFAULT_RECONNECT_TIMEOUT = 5;
    private static final int DEFAULT_RECONNECT_ATTEMPTS = 3;
    private static final int DEFAULT_SIGNATURE_CONNECT_DIALOG_TIMEOUT = 1;
    private static final int DEFAULT_SIGNATURE_CONNECT_TIMEOUT = 5;
    private static final int DEFAULT_SIGNATURE_CONNECT_ATTEMPTS = 3;
    private static final int DEFAULT_SIGNATURE_TIMEOUT = 20;
    // Default settings.
    private static final int DEFAULT_SELECTED_SERVER = -1;
    private static final boolean DEFAULT_ENABLED = true;
    private static final boolean DEFAULT_EDITABLE = true;
    private static final boolean DEFAULT_AUTO_CONNECT = false;
    private static final boolean DEFAULT_USER = false;
    private static final boolean DEFAULT_PASSWORD = false;
    private static final boolean DEFAULT_ALLOW_AUTO_CONNECT = true;
    private static final boolean DEFAULT_ALLOW_USER = true;
    private static final boolean DEFAULT_ALLOW_PASSWORD = false;

    // Settings stored in the servers document.
	private static final String FILE_TAG_NAME = "timeedit";
	/**
	 * init accepts a document only when the root's first child has this name, and toXML names its
	 * element with it.
	 */
	private static final String TAG_NAME = "servers";
    private static final String TAG_NAME_SERVER = "server";
    private static final String TAG_NAME_SIGNATURE_URL = "signature_url"; 
    private static final String TAG_NAME_TIMEOUT = "timeout";
    private static final String TAG_NAME_DIALOG_TIMEOUT = "dialog_timeout";
    private static final String TAG_NAME_CONNECT_DIALOG_TIMEOUT = "connect_dialog_timeout";
    private static final String TAG_NAME_CONNECT_TIMEOUT = "connect_timeout";
    private static final String TAG_NAME_CONNECT_ATTEMPTS = "connect_attemtps";
    private static final String TAG_NAME_RECONNECT_TIMEOUT = "reconnect_timeout";
    private static final String TAG_NAME_RECONNECT_ATTEMPTS = "reconnect_attemtps";
    private static final String TAG_NAME_SIGNATURE_TIMEOUT = "signature_timeout";
    private static final String TAG_NAME_SIGNATURE_CONNECT_DIALOG_TIMEOUT = "signature_connect_dialog_timeout";
    private static final String TAG_NAME_SIGNATURE_CONNECT_TIMEOUT = "signature_connect_timeout";
    private static final String TAG_NAME_SIGNATURE_CONNECT_ATTEMPTS = "signature_connect_attemtps";
    private static final String TAG_NAME_SELECTED_SERVER = "selected_server";
    private static final String TAG_NAME_ENABLED = "enabled";
    private static final String TAG_NAME_EDITABLE = "editable";
    private static final String TAG_NAME_AUTO_CONNECT = "auto_connect";
    private static final String TAG_NAME_ROOT_USER_NAME = "root_user_name";
    private static final String TAG_NAME_USER = "user";
    private static final String TAG_NAME_PASSWORD = "password";
    private static final String TAG_NAME_ALLOW_AUTO_CONNECT = "allow_auto_connect";
    private static final String TAG_NAME_ALLOW_USER = "allow_user";
    private static final String TAG_NAME_ALLOW_PASSWORD = "allow_password";
    private static final String TAG_NAME_ROOT_LOGIN_URL = "root_login_url";
    private static final String TAG_NAME_ROOT_LOGIN_CERT = "root_login_cert";
    private static final String TAG_NAME_ROOT_LOGIN_PASSWORD = "root_login_password";
    private static final String TAG_NAME_PROXY_HOST = "proxy_host";
    private static final String TAG_NAME_PROXY_PORT = "proxy_port";
    // Boolean values are stored as strings.
    private static final String TRUE = "1";
    /**
     * Only these exact strings are written; parseBool reads anything else as the default value.
     */
    private static final String FALSE = "0";
    
    // Settings
    private final String defaultUserName;
    private final String defaultName;
    private final String defaultHost;
    private final int defaultPort;
    private final String defaultSignature;
    /**
     * isEditable ANDs this with the stored editable flag, so the application can refuse editing
     * whatever the document says.
     */
    private final boolean applicationEditable;
    
	// Shared objects.
    private final ArrayList<Server> servers;
    /**
     * Baseline for isModified: the preferences element from the last load or successful write.
     * While it is null, isModified reports true.
     */
    private XMLNode originalXML;
    
    // Application settings.
    private URL signatureUrl;
    /**
     * -1 (DEFAULT_SELECTED_SERVER) means no explicit selection; getSelectedServer then falls back
     * to the first entry.
     */
    private int selectedServer;
    private boolean autoConnect;
    private boolean enabled;
    private boolean editable;
    private String rootUserName;
    private boolean includeUser;
    private boolean includePassword;
    private boolean allowAutoConnect;
    private boolean allowUser;
    private boolean allowPassword;
    private String rootLoginUrl;
    /**
     * Holds the decoded certificate bytes, or null when the tag is missing, empty or fails to
     * decode.
     */
    private byte[] rootLoginCert;
    private char[] rootLoginPassword;
    /**
     * Set once the root-login document contains the cert tag at all, even if its value is empty or
     * cannot be decoded.
     */
    private boolean allowRootLogin;
    
    // Timeout and connection settings.
    private int timeout;
    private int dialogTimeout;
    private int connectDialogTimeout;
    private int connectTimeout;
    private int connectAttempts;
    private int reconnectTimeout;
    private int reconnectAttempts;
    private int signatureTimeout;
    private int signatureConnectDialogTimeout;
    private int signatureConnectTimeout;
    private int signatureConnectAttempts;
    
    // Proxy settings
    private String proxyHost;
    private int proxyPort;
    
    /**
     * Only sets defaults; the list stays empty until init or add. The default* values are passed
     * to each Server built from XML or from a signature.
     */
    public Servers(String defaultUserName, String defaultName, String defaultHost, int defaultPort, String defaultSignature, boolean applicationEditable)
    {
    	this.defaultUserName = defaultUserName;
    	this.defaultName = defaultName;
    	this.defaultHost = defaultHost;
    	this.defaultPort = defaultPort;
    	this.defaultSignature = defaultSignature;
    	this.applicationEditable = applicationEditable;
    	
    	servers = new ArrayList<Server>();
    	signatureUrl = DEFAULT_SIGNATURE_URL;
    	rootLoginUrl = null;
    	selectedServer = DEFAULT_SELECTED_SERVER;
    	autoConnect = DEFAULT_AUTO_CONNECT;
    	enabled = DEFAULT_ENABLED;
    	editable = DEFAULT_EDITABLE;
    	
    	rootUserName = null;
    	includeUser = DEFAULT_USER;
    	includePassword = DEFAULT_PASSWORD;
    	allowAutoConnect = DEFAULT_ALLOW_AUTO_CONNECT;
    	allowUser = DEFAULT_ALLOW_USER;
    	allowPassword = DEFAULT_ALLOW_PASSWORD;
    	
    	rootLoginCert = null;
    	rootLoginPassword = null;
    	allowRootLogin = false;
    	
    	proxyHost = "";
    	proxyPort = 0;
    	
    	// Sets all eleven timeout and attempt fields to their defaults.
    	resetTimeouts();
    	
    	originalXML = null;
    }
    
    /**
     * Reads prefs, then root-login data, then makes sure at least one server exists and sorts. If
     * the prefs document does not match, every setting keeps its constructor default. Calling init
     * again appends servers to those already present.
     */
    public void init(InputStream prefs, InputStream rootLogin, boolean setDefault)
    {    	
    	XMLNode xml = XMLParser.parse(prefs);
    	// Any other layout, or a failed parse that returns null, is skipped without an error.
    	if (xml != null && xml.hasChildren() && TAG_NAME.equals(xml.getFirstChild().getName()))
    	{
    		// This is the original xml.
    		XMLNode original = xml.getFirstChild();
    		
	    	// Servers.
	    	List nodes = original.findChildren(TAG_NAME_SERVER);
	    	// Servers are added before setSelected runs below, because setSelected range-checks
	    	// against the current list size.
	    	if (nodes != null)
		    	for (Object node : nodes)
		    		add(new Server(defaultUserName, defaultName, defaultHost, defaultPort, defaultSignature, (XMLNode)node));
	    	
	    	// Signature URL
	    	String signatureUrlString = getPrefValue(original, TAG_NAME_SIGNATURE_URL);
	    	if (signatureUrlString != null)
	    	{
	    		// An invalid URL keeps the previous base instead of clearing it.
	    		URL newUrl = createSignatureUrl(signatureUrlString);
	    		if (newUrl != null)
	    			signatureUrl = newUrl;
	    	}

			// Timeout and connection settings.
			timeout = parseInt(getPrefValue(original, TAG_NAME_TIMEOUT), DEFAULT_TIMEOUT); 
			// parseInt treats missing, non-numeric and negative text as absent, so "" or "-3"
			// gives the default and "7" gives 7.
			dialogTimeout = parseInt(getPrefValue(original, TAG_NAME_DIALOG_TIMEOUT), DEFAULT_DIALOG_TIMEOUT);
			connectDialogTimeout = parseInt(getPrefValue(original, TAG_NAME_CONNECT_DIALOG_TIMEOUT), DEFAULT_CONNECT_DIALOG_TIMEOUT);
			connectTimeout = parseInt(getPrefValue(original, TAG_NAME_CONNECT_TIMEOUT), DEFAULT_CONNECT_TIMEOUT);
			connectAttempts = parseInt(getPrefValue(original, TAG_NAME_CONNECT_ATTEMPTS), DEFAULT_CONNECT_ATTEMPTS);
			reconnectTimeout = parseInt(getPrefValue(original, TAG_NAME_RECONNECT_TIMEOUT), DEFAULT_RECONNECT_TIMEOUT);
			reconnectAttempts = parseInt(getPrefValue(original, TAG_NAME_RECONNECT_ATTEMPTS), DEFAULT_RECONNECT_ATTEMPTS);
			signatureTimeout = parseInt(getPrefValue(original, TAG_NAME_SIGNATURE_TIMEOUT), DEFAULT_SIGNATURE_TIMEOUT);
			signatureConnectDialogTimeout = parseInt(getPrefValue(original, TAG_NAME_SIGNATURE_CONNECT_DIALOG_TIMEOUT), DEFAULT_SIGNATURE_CONNECT_DIALOG_TIMEOUT);
			signatureConnectTimeout = parseInt(getPrefValue(original, TAG_NAME_SIGNATURE_CONNECT_TIMEOUT), DEFAULT_SIGNATURE_CONNECT_TIMEOUT);
			signatureConnectAttempts = parseInt(getPrefValue(original, TAG_NAME_SIGNATURE_CONNECT_ATTEMPTS), DEFAULT_SIGNATURE_CONNECT_ATTEMPTS);
			
			// Other settings.
			setSelected(parseInt(getPrefValue(original, TAG_NAME_SELECTED_SERVER), DEFAULT_SELECTED_SERVER));
			// parseBool applies the default when the tag is missing; with a default of true only
			// "0" turns this off.
			enabled = parseBool(getPrefValue(original, TAG_NAME_ENABLED), DEFAULT_ENABLED);
			editable = parseBool(getPrefValue(original, TAG_NAME_EDITABLE), DEFAULT_EDITABLE);
			autoConnect = parseBool(getPrefValue(original, TAG_NAME_AUTO_CONNECT), DEFAULT_AUTO_CONNECT);
			// Stored as read, with no default applied.
			rootUserName = getPrefValue(original, TAG_NAME_ROOT_USER_NAME);
			includeUser = parseBool(getPrefValue(original, TAG_NAME_USER), DEFAULT_USER);
			includePassword = parseBool(getPrefValue(original, TAG_NAME_PASSWORD), DEFAULT_PASSWORD);
			allowAutoConnect = parseBool(getPrefValue(original, TAG_NAME_ALLOW_AUTO_CONNECT), DEFAULT_ALLOW_AUTO_CONNECT);
			allowUser = parseBool(getPrefValue(original, TAG_NAME_ALLOW_USER), DEFAULT_ALLOW_USER);
			allowPassword = parseBool(getPrefValue(original, TAG_NAME_ALLOW_PASSWORD), DEFAULT_ALLOW_PASSWORD);
			
			// Proxy settings
			String host = getPrefValue(original, TAG_NAME_PROXY_HOST);
			// Normalised so proxyHost is never null, which getProxy and getProxyString rely on
			// when they call equals.
			if (host != null && !host.equals(""))
				proxyHost = host;
			else
				proxyHost = "";
			// A port of 0 means no proxy; getProxy builds a proxy only for ports above 0.
			proxyPort = parseInt(getPrefValue(original, TAG_NAME_PROXY_PORT), 0);
			if (proxyPort < 0)
				proxyPort = 0;
			
			// Save the original document.
			originalXML = original.copy();
    	}
    	// Parsed independently of the prefs stream, so root-login data loads even when the
    	// preferences were rejected.
    	if (rootLogin != null)
    	{
    		// Get root login
        	XMLNode rootLoginXML = XMLParser.parse(rootLogin);
        	// getPrefValue is applied to the parsed root itself, not to a servers child.
        	if (rootLoginXML != null && rootLoginXML.hasChildren())
        	{
        		rootLoginUrl = getPrefValue(rootLoginXML, TAG_NAME_ROOT_LOGIN_URL);
        		
        		// Cert
        		byte[] cert = null;
        		// allow becomes true as soon as the tag exists; if Base64 decoding throws, allow
        		// stays true and cert stays null.
        		boolean allow = false;
        		try
        		{
        			String str = getPrefValue(rootLoginXML, TAG_NAME_ROOT_LOGIN_CERT);
        			if (str != null)
        			{
        				allow = true;
        				if (!str.equals(""))
        					cert = Base64.decode(str.trim()); 
        			}
        		}
        		catch (Exception e)
        		{
        		}
        		rootLoginCert = cert;
        		allowRootLogin = allow;
        		
        		// Password
        		char[] password = null;
        		try
        		{
        			// An absent tag leaves the password null; an empty tag gives an empty array.
        			String str = getPrefValue(rootLoginXML, TAG_NAME_ROOT_LOGIN_PASSWORD);
        			if (str != null)
        				password = str.toCharArray();
        		}
        		catch (Exception e)
        		{
        		}
        		rootLoginPassword = password;
        	}
    	}
    	
    	// If there is no servers, create a default one.
    	if (servers.size() == 0)
    	{
    		// setDefault picks a server from the constructor defaults; otherwise an empty
    		// placeholder named by a fixed string is added and auto-connect is switched on.
    		if (setDefault)
    			add(new Server(defaultUserName, defaultName, defaultHost, defaultPort, defaultSignature, hasSignatureUrl()));
    		else
    		{
    			add(new Server("", "Planner", "", 0, "", hasSignatureUrl()));
    			setAutoConnect(true);
    		}
    	}
    	
    	// Sorting afterwards keeps the selection on the same Server; with a single server it
    	// returns at once.
    	sortServers();
    }
    
    /**
     * Adds a server for one signature unless some server already has it. An existing
     * signature-mode server with an empty signature is reused instead of appending; when there are
     * several, the last one found wins. The touched server becomes selected. For example, with [A
     * sig "x", B signature-mode and empty] and signature "y", B takes "y" and selectedServer
     * becomes 1.
     */
    private void addDefaultServer(String signature, String name)
    {
        if (signature == null || signature.equals(""))
        	return;
        
        // A missing name shows the signature itself.
        if (name == null || name.equals(""))
        	name = signature;
        
        boolean add = true;
        Server replace = null;
        int replaceIndex = -1;
        int index = 0;
        for (Server s : servers)
        {
        	String sig = s.getSignature();
        	if (signature.equals(sig))
        	{
        		add = false;
        		break;
        	}
        	else if (s.isSignatureMode() && (sig == null || sig.equals("")))
        	{
        		replace = s;
        		replaceIndex = index;
        	}
        	index++;
        }
        
        if (add)
        {
        	if (replace != null)
        		replace.setValues(name, true, signature, null, -1);
        	else
        		add(new Server(defaultUserName, defaultName, defaultHost, defaultPort, defaultSignature, signature, name));
        	
        	// Auto-connect ends up on only when this server is the sole entry, for example when
        	// the init placeholder was reused; with more servers it is switched off.
        	if (allowAutoConnect)
        		autoConnect = servers.size() == 1;
        	// A new server was appended, so it sits at the last index; the list is not re-sorted
        	// here.
        	if (replaceIndex != -1)
        		selectedServer = replaceIndex;
        	else
        		selectedServer = servers.size() - 1;
        }
    }
    
    /**
     * Reads one signature per line in the given charset, optionally followed by ';' and a display
     * name. An unknown charset or a read error stops processing silently, and lines handled before
     * it stay added.
     */
    public void addDefaultServers(InputStream inputStream, String enc)
    {
    	try
    	{
	    	BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, enc));
	    	String str;
	    	while ((str = in.readLine()) != null)
	    	{
	    		// The split happens at the first ';': "abc;Main;2" gives signature "abc" and name
	    		// "Main;2"; "abc;" gives an empty name, which then becomes "abc". An empty line
	    		// gives an empty signature, which is skipped.
	    		int index = str.indexOf(';');
	    		String signature, name;
	    		if (index != -1)
	    		{
	    			signature = str.substring(0, index);
	    			name = str.substring(index + 1);
	    		}
	    		else
	    		{
	    			signature = str;
	    			name = null;
	    		}
	    		addDefaultServer(signature, name);
	    	}
    	}
    	catch (UnsupportedEncodingException e)
    	{
    	}
    	catch (IOException e)
    	{
    	}
    }
    
    /**
     * Orders by name using the default-locale Collator. A null name sorts before any non-null
     * name, and two null names are equal.
     */
    private static int compare(Server a, Server b)
    {
    	if (a.getName() != null && b.getName() != null)
    		return Collator.getInstance().compare(a.getName(), b.getName());
    	else if (a.getName() == null && b.getName() == null)
    		return 0;
    	else if (a.getName() == null)
    		return -1;
    	else
    		return 1;
    }
    
	/**
	 * Stable insertion sort by name. Each server is placed before the first already-placed one
	 * that compares greater, so equal names keep their order. The selected Server is found by
	 * identity afterwards, so the index follows it.
	 */
	private void sortServers()
	{
    	if (servers.size() <= 1)
    		return;
    	
    	// Already sorted?
    	boolean sorted = true;
    	Server prev = null;
    	for (Server s : servers)
    	{
    		if (prev != null && compare(prev, s) > 0)
    			sorted = false;
    		prev = s;
    	}
    	if (sorted)
    		return;
    	
    	// Get active server.
    	Server active = null;
    	// Captures the selected object before reordering, since the index is about to become
    	// meaningless.
    	if (selectedServer != DEFAULT_SELECTED_SERVER)
    	{
        	int index = 0;
        	for (Server s : servers)
        	{
        		if (index == selectedServer)
        		{
        			active = s;
        			break;
        		}
        		index++;
        	}    		
    	}
    	
    	// Sort servers.
    	ArrayList<Server> templist = new ArrayList<Server>();
    	for (Server s : servers)
    	{
    		int index = 0;
    		boolean added = false;
    		for (Server t : templist)
    		{
    			try
    			{
	    			// For example, with templist [A, C] and s = B: B > A moves index to 1, B < C
	    			// stops the scan, and B goes in at 1, giving [A, B, C].
	    			if (compare(s, t) < 0)
	    			{
	    	    		added = true;
	    	    		break;
	    			}
    			}
    			catch (Exception e)
    			{
    			}
	    		index++;
    		}
    		// When no placed server compares greater, the loop ran to the end and s is appended.
    		if (added && index < templist.size())
    			templist.add(index, s);
    		else
    			templist.add(s);
    	}
    	
    	// Insert in this collection.
    	servers.clear();
    	servers.addAll(templist);
    	
    	// Update selected server.
    	int index = 0;
    	// Matches by reference. When nothing was selected, active is null and no entry matches,
    	// because add rejects null, so index reaches size and the selection is cleared.
    	for (Server s : servers)
    	{
    		if (s == active)
    			break;
    		index++;
    	}
    	if (index < servers.size())
    		setSelected(index);
    	else
    		setSelected(DEFAULT_SELECTED_SERVER);
	}
    
    /**
     * Reads the value from either of two layouts. When a preferences child exists, only it is
     * searched; otherwise an attribute of that name is tried first, then a child element's text.
     * toXML always writes the preferences layout.
     */
    private static String getPrefValue(XMLNode xml, String name)
    {
    	XMLNode child = xml.findChild("preferences");
        if (child != null)
            return child.findChildValue(name);
        else
        {
        	String value = xml.getAttribute(name);
        	if (value == null)
        	{
        		XMLNode node = xml.findChild(name);
        		if (node != null)
        			value = node.getValue();
        	}
        	return value;
        }
    }
    
    public boolean hasSignatureUrl()
    {
    	return signatureUrl != null;
    }
    
    /**
     * Resolves signature + "/client/connect.txt" against the base. A null base makes the relative
     * spec lack a protocol, so URL throws and the method returns null.
     */
    private URL addSignatureConnect(URL url, String signature)
    {
    	try
    	{
    		return new URL(url, concatenate(signature, SIGNATURE_CONNECT_PATH));
    	}
    	catch (Exception e)
    	{
    	}
    	return null;
    }

    private URL addSignatureDisabled(URL url, String signature)
    {
    	try
    	{
    		return new URL(url, concatenate(signature, SIGNATURE_DISABLED_PATH));
    	}
    	catch (Exception e)
    	{
    	}
    	return null;
    }
    
    private URL addSignatureLogin(URL url, String signature)
    {
    	try
    	{
    		return new URL(url, concatenate(signature, SIGNATURE_LOGIN_PATH));
    	}
    	catch (Exception e)
    	{
    	}
    	return null;
    }

    /**
     * Because SERVER_DISABLED_PATH is a bare file name, the result is base directory +
     * "disabled.txt".
     */
    private URL addDisabled(URL url)
    {
    	try
    	{
    		return new URL(url, SERVER_DISABLED_PATH);
    	}
    	catch (Exception e)
    	{
    	}
    	return null;
    }
    
    private URL addExists(URL url)
    {
    	try
    	{
    		return new URL(url, SERVER_EXISTS_PATH);
    	}
    	catch (Exception e)
    	{
    	}
    	return null;
    }
    
    /**
     * With a server URL, that server's protocol, host and port are kept, and only the configured
     * base path is taken, because an absolute path replaces only the path. For example, a server
     * on host h, port 8443 with base path /conf/ gives host h, port 8443, path /conf/. If
     * signatureUrl is null, the NullPointerException is caught and null is returned.
     */
    public URL getSignatureUrl(boolean client, URL server)
    {
    	URL signatureUrl = this.signatureUrl;
    	try
    	{
	    	if (server == null)
	    		return signatureUrl;
	    	else
	    		return new URL(server, signatureUrl.getPath());
    	}
    	catch (Exception e)
    	{
    	}
    	return signatureUrl;
    }
    
    public URL getSignatureConnectUrl(boolean client, URL server, String signature)
    {
    	return addSignatureConnect(getSignatureUrl(client, server), signature);
    }

    public URL getSignatureDisbledUrl(boolean client, URL server, String signature)
    {
    	return addSignatureDisabled(getSignatureUrl(client, server), signature);
    }

    public URL getSignatureLoginUrl(boolean client, URL server, String signature)
    {
    	return addSignatureLogin(getSignatureUrl(client, server), signature);
    }
    
    public URL getDisabledUrl(boolean client, URL server)
    {
    	return addDisabled(getSignatureUrl(client, server));
    }
    
    public URL getExistsUrl(boolean client, URL server)
    {
    	return addExists(getSignatureUrl(client, server));
    }
    
    /**
     * True when the two forms of the signature URL for this server differ by sameFile, which
     * compares everything except the fragment.
     */
    public boolean hasSecondaryUrl(URL server)
    {
    	return !getSignatureUrl(true, server).sameFile(getSignatureUrl(false, server));
    }
    
    /**
     * Lower-cases first, then maps space to '_' and three accented letters to plain ones;
     * isSignatureChar drops any other character outside the allowed set.
     */
    private static char replaceSignatureChar(char c)
    {
    	c = Character.toLowerCase(c);
    	switch (c)
    	{
    	case ' ':
    		return '_';
    	case '\u00e4':
    		return 'a';
    	case '\u00f6':
    		return 'o';
    	case '\u00e5':
    		return 'a';
    	}
    	return c;
    }
    
    private static boolean isSignatureChar(char c)
    {
    	return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.';
    }
    
    /**
     * Normalises free text into a signature, so "Main Site!" becomes "main_site". Input that is
     * null, empty or entirely disallowed becomes "_", so the result is never empty.
     */
    public static String fixSignature(String signature)
    {
    	StringBuilder buffer = new StringBuilder();
    	if (signature != null)
    	{
    		char[] chars = signature.toCharArray();
    		for (int i = 0; i < chars.length; i++)
    		{
    			char c = replaceSignatureChar(chars[i]);
    			if (isSignatureChar(c))
    				buffer.append(c);
    		}
    	}
    	String str = buffer.toString();
    	if (str == null || str.equals(""))
    		str = "_";
    	return str;
    }
    
    public static String getSignatureFilter()
    {
    	return getSignatureFilter(false);
    }
    
    /**
     * Builds a regex character class, "[a-zA-Z0-9_ \-\.]", with ':' added when server is true. It
     * admits upper case and spaces, which fixSignature later folds to lower case and '_'.
     */
    public static String getSignatureFilter(boolean server)
    {
    	StringBuilder buffer = new StringBuilder();
    	buffer.append("[");
    	buffer.append("a-zA-Z0-9_ \\-\\.");
    	if (server)
    		buffer.append("\\:");
    	buffer.append("]");
    	return buffer.toString();
    }
    
    public static int getSignatureMaxLength()
    {
    	return 50;
    }
    
    public String getRootLoginUrl()
    {
    	return rootLoginUrl;
    }
    
    public boolean allowRootLogin()
    {
    	return allowRootLogin;
    }
    
    public byte[] getRootLoginCert()
    {
    	return rootLoginCert;
    }
    
    public char[] getRootLoginPassword()
    {
    	return rootLoginPassword;
    }

    public int getTimeout()
    {
    	return timeout;
    }

    public void setTimeout(int timeout)
    {
    	this.timeout = timeout;
    }
    
    public int getDialogTimeout()
    {
		return dialogTimeout;
	}

	public void setDialogTimeout(int dialogTimeout)
	{
		this.dialogTimeout = dialogTimeout;
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	public int getConnectAttempts()
	{
		return connectAttempts;
	}

	public void setConnectAttempts(int connectAttempts)
	{
		this.connectAttempts = connectAttempts;
	}

	public int getConnectDialogTimeout()
	{
		return connectDialogTimeout;
	}

	public void setConnectDialogTimeout(int dialogTimeout)
	{
		this.connectDialogTimeout = dialogTimeout;
	}
    
    public int getReconnectTimeout()
    {
    	return reconnectTimeout;
    }

    public void setReconnectTimeout(int reconnectTimeout)
    {
    	this.reconnectTimeout = reconnectTimeout;
    }
    
    public int getReconnectAttempts()
    {
    	return reconnectAttempts;
    }

    public void setReconnectAttempts(int reconnectAttempts)
    {
    	this.reconnectAttempts = reconnectAttempts;
    }

    public int getSignatureTimeout()
    {
    	return signatureTimeout;
    }
    
    public void setSignatureTimeout(int signatureTimeout)
    {
    	this.signatureTimeout = signatureTimeout;
    }
    
    public int getSignatureConnectTimeout()
    {
    	return signatureConnectTimeout;
    }
    
    public void setSignatureConnectTimeout(int signatureDialogTimeout)
    {
    	this.signatureConnectTimeout = signatureDialogTimeout;
    }
    
    public int getSignatureConnectAttempts()
    {
    	return signatureConnectAttempts;
    }
    
    public void setSignatureConnectAttempts(int signatureAttemtps)
    {
    	this.signatureConnectAttempts = signatureAttemtps;
    }
    
    public int getSignatureConnectDialogTimeout()
    {
    	return signatureConnectDialogTimeout;
    }
    
    public void setSignatureConnectDialogTimeout(int signatureDialogTimeout)
    {
    	this.signatureConnectDialogTimeout = signatureDialogTimeout;
    }
    
    /**
     * Resets only timeout and attempt counts; servers, flags and proxy settings are unchanged.
     */
    public void resetTimeouts()
    {
		this.signatureTimeout = DEFAULT_SIGNATURE_TIMEOUT;
		this.signatureConnectDialogTimeout = DEFAULT_SIGNATURE_CONNECT_DIALOG_TIMEOUT;
		this.signatureConnectTimeout = DEFAULT_SIGNATURE_CONNECT_TIMEOUT;
		this.signatureConnectAttempts = DEFAULT_SIGNATURE_CONNECT_ATTEMPTS;
		this.timeout = DEFAULT_TIMEOUT;
		this.dialogTimeout = DEFAULT_DIALOG_TIMEOUT;
		this.connectDialogTimeout = DEFAULT_CONNECT_DIALOG_TIMEOUT;
		this.connectTimeout = DEFAULT_CONNECT_TIMEOUT;
		this.connectAttempts = DEFAULT_CONNECT_ATTEMPTS;
		this.reconnectTimeout = DEFAULT_RECONNECT_TIMEOUT;
		this.reconnectAttempts = DEFAULT_RECONNECT_ATTEMPTS;
    }

    public String getDefaultUserName()
    {
    	return defaultUserName;
    }

    public String getDefaultName()
    {
    	return defaultName;
    }

    public String getDefaultHost()
    {
    	return defaultHost;
    }

    public int getDefaultPort()
    {
    	return defaultPort;
    }

    public String getDefaultSignature()
    {
    	return defaultSignature;
    }
    
    public int size()
    {
    	return servers.size();
    }
    
    /**
     * Returns null instead of throwing for an index outside the list.
     */
    public Server get(int index)
    {
    	if (index >= 0 && index < servers.size())
    		return servers.get(index);
    	else
    		return null;
    }
    
    /**
     * Appends without sorting; null is ignored.
     */
    public void add(Server server)
    {
    	if (server != null)
    		servers.add(server);
    }
    
    /**
     * Keeps the selection on the same Server: with selection 2, removing 0 moves it to 1, and
     * removing 2 clears it to -1.
     */
    public Server remove(int index)
    {
    	if (index >= 0 && index < servers.size())
    	{
    		if (index < selectedServer)
    			selectedServer--;
    		else if (index == selectedServer)
    			selectedServer = -1;
    		return servers.remove(index);
    	}
    	else
    		return null;
    }
    
    public boolean allowAutoConnect()
    {
    	return allowAutoConnect;
    }

    public boolean allowUser()
    {
    	return allowUser;
    }

    public boolean allowPassword()
    {
    	return allowPassword;
    }
    
    public int getSelected()
    {
    	return selectedServer;
    }
    
    /**
     * Any index outside the current list, including the -1 sentinel, stores -1.
     */
    public void setSelected(int selectedServer)
    {
    	if (selectedServer >= 0 && selectedServer < servers.size())
    		this.selectedServer = selectedServer;
    	else
    		this.selectedServer = DEFAULT_SELECTED_SERVER;
    }
    
    /**
     * With no explicit selection, the first server is returned, or null when the list is empty.
     */
    public Server getSelectedServer()
    {
    	if (selectedServer != DEFAULT_SELECTED_SERVER)
    		return servers.get(selectedServer);
    	else if (servers.size() != 0)
    		return servers.get(0);
    	else
    		return null;
    }
    
    public boolean getAutoConnect()
    {
    	return autoConnect;
    }
    
    public void setAutoConnect(boolean autoConnect)
    {
    	this.autoConnect = autoConnect;
    }
    
    public String getRootUserName()
    {
    	return rootUserName;
    }

    public void setRootUserName(String rootUserName)
    {
    	this.rootUserName = rootUserName;
    }

    public boolean getSaveUser()
    {
    	return includeUser;
    }
    
    public void setSaveUser(boolean saveUser)
    {
    	this.includeUser = saveUser;
    }
    
    public boolean getSavePassword()
    {
    	return includePassword;
    }
    
    public void setSavePassword(boolean savePassword)
    {
    	this.includePassword = savePassword;
    }
    
    /**
     * Returns a SOCKS proxy, or null when the port is 0 or less. An empty host uses the wildcard
     * address with the port; a named host is passed to InetSocketAddress, which tries to resolve
     * it.
     */
    public Proxy getProxy()
    {
    	InetSocketAddress proxyAddress = null;
    	if (proxyPort > 0)
    	{
    		if (!proxyHost.equals(""))
    			proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
    		else
    			proxyAddress = new InetSocketAddress(proxyPort);
    	}
    	if (proxyAddress != null)
        	return new Proxy(Proxy.Type.SOCKS, proxyAddress);
    	else
    		return null;
    }
    
    /**
     * Accepts "port", "host" or "host:port". For example, "1080" gives port 1080 with no host,
     * "gw" gives gw on port 80, "gw:3128" gives gw on 3128, and "gw:x" falls back to port 80. Null
     * or empty text clears both fields.
     */
    public void setProxyString(String str)
    {
    	if (str != null && !str.equals(""))
    	{
    		try
    		{
    			// Port only.
    			proxyPort = Integer.parseInt(str);
    			proxyHost = "";
    		}
    		catch (Exception e)
    		{
        		int index = str.indexOf(':');
        		if (index == -1)
        		{
        			// Host only.
        			proxyHost = str;
        			proxyPort = STANDARD_PROXY_PORT;
        		}
        		else
        		{
        			// Host + port.
        			proxyHost = str.substring(0, index);
        			try
        			{
        				proxyPort = Integer.parseInt(str.substring(index + 1));
        			}
        			catch (Exception ex)
        			{
        				proxyPort = STANDARD_PROXY_PORT;
        			}
        		}
    		}
    	}
    	else
    	{
    		proxyHost = "";
    		proxyPort = 0;
    	}
    }

    /**
     * Builds the inverse of setProxyString, leaving out port 80: gw on port 80 gives "gw", port
     * 1080 alone gives "1080", and port 0 gives only the host, or "".
     */
    public String getProxyString()
    {
    	String str = proxyHost;
    	if (proxyPort > 0)
    	{
    		if (str.equals(""))
    			str = Integer.toString(proxyPort);
    		else if (proxyPort != STANDARD_PROXY_PORT)
    			str = str + ":" + Integer.toString(proxyPort);
    	}
    	return str;
    }
    
    /**
     * True with no servers; otherwise the stored flag must be set, and the list must be editable
     * or hold more than one server. For example, one server with editing off gives false.
     */
    public boolean isEnabled()
    {
    	// Always enabled if there are no servers.
    	return servers.size() == 0 || enabled && (isEditable() || servers.size() > 1);
    }
    
    /**
     * Both the document and the application must allow editing.
     */
    public boolean isEditable()
    {
    	return editable && applicationEditable;
    }
    
    /**
     * Passes the negated save flags to each server, so unsaved credentials are dropped per server.
     */
    public void updateUsers()
    {
    	for (Server s : servers)
    		s.updateUser(!includeUser, !includePassword);
    }
    
    /**
     * Creates the preferences child on first use, so all values share one container; null is
     * stored as empty text.
     */
    private static void addPrefValue(XMLNode xml, String name, String value)
    {
    	XMLNode child = xml.findChild("preferences");
        if (child == null)
            child = xml.addChild("preferences");
        child.addChild(name, value != null ? value : "");
    }
    
    /**
     * Builds a servers element holding one preferences child followed by one child per server.
     * Defaults, -1 selection and the default signature URL are written as empty text, and reading
     * those back restores the defaults.
     */
    public XMLNode toXML()
    {
    	XMLNode xml = new XMLNode(TAG_NAME);
    	
		// Add all preferences.
    	addPrefValue(xml, TAG_NAME_TIMEOUT, toString(timeout, DEFAULT_TIMEOUT));
    	addPrefValue(xml, TAG_NAME_DIALOG_TIMEOUT, toString(dialogTimeout, DEFAULT_DIALOG_TIMEOUT));
    	addPrefValue(xml, TAG_NAME_CONNECT_TIMEOUT, toString(connectTimeout, DEFAULT_CONNECT_TIMEOUT));
    	addPrefValue(xml, TAG_NAME_CONNECT_ATTEMPTS, toString(connectAttempts, DEFAULT_CONNECT_ATTEMPTS));
    	addPrefValue(xml, TAG_NAME_CONNECT_DIALOG_TIMEOUT, toString(connectDialogTimeout, DEFAULT_CONNECT_DIALOG_TIMEOUT));
    	addPrefValue(xml, TAG_NAME_RECONNECT_TIMEOUT, toString(reconnectTimeout, DEFAULT_RECONNECT_TIMEOUT));
    	addPrefValue(xml, TAG_NAME_RECONNECT_ATTEMPTS, toString(reconnectAttempts, DEFAULT_RECONNECT_ATTEMPTS));
    	addPrefValue(xml, TAG_NAME_SIGNATURE_TIMEOUT, toString(signatureTimeout, DEFAULT_SIGNATURE_TIMEOUT));
    	addPrefValue(xml, TAG_NAME_SIGNATURE_CONNECT_TIMEOUT, toString(signatureConnectTimeout, DEFAULT_SIGNATURE_CONNECT_TIMEOUT));
    	addPrefValue(xml, TAG_NAME_SIGNATURE_CONNECT_ATTEMPTS, toString(signatureConnectAttempts, DEFAULT_SIGNATURE_CONNECT_ATTEMPTS));
    	addPrefValue(xml, TAG_NAME_SIGNATURE_CONNECT_DIALOG_TIMEOUT, toString(signatureConnectDialogTimeout, DEFAULT_SIGNATURE_CONNECT_DIALOG_TIMEOUT));
    	
    	addPrefValue(xml, TAG_NAME_SELECTED_SERVER, toString(selectedServer, DEFAULT_SELECTED_SERVER));
    	addPrefValue(xml, TAG_NAME_ENABLED, toString(enabled, DEFAULT_ENABLED));
    	addPrefValue(xml, TAG_NAME_EDITABLE, toString(editable, DEFAULT_EDITABLE));
    	addPrefValue(xml, TAG_NAME_AUTO_CONNECT, toString(autoConnect, DEFAULT_AUTO_CONNECT));
    	addPrefValue(xml, TAG_NAME_ROOT_USER_NAME, rootUserName);
    	addPrefValue(xml, TAG_NAME_USER, toString(includeUser, DEFAULT_USER));
    	addPrefValue(xml, TAG_NAME_PASSWORD, toString(includePassword, DEFAULT_PASSWORD));
    	addPrefValue(xml, TAG_NAME_ALLOW_AUTO_CONNECT, toString(allowAutoConnect, DEFAULT_ALLOW_AUTO_CONNECT));
    	addPrefValue(xml, TAG_NAME_ALLOW_USER, toString(allowUser, DEFAULT_ALLOW_USER));
    	addPrefValue(xml, TAG_NAME_ALLOW_PASSWORD, toString(allowPassword, DEFAULT_ALLOW_PASSWORD));
		addPrefValue(xml, TAG_NAME_PROXY_HOST, proxyHost);
		addPrefValue(xml, TAG_NAME_PROXY_PORT, toString(proxyPort, 0));
    	// An empty value leaves the base URL at its default on the next init, because
    	// createSignatureUrl returns null for "".
    	String url = null;
    	if (signatureUrl != null)
    	{
    		url = signatureUrl.toExternalForm();
    		if (DEFAULT_SIGNATURE_URL != null && DEFAULT_SIGNATURE_URL.toExternalForm().equals(url))
    			url = null;
    	}
    	addPrefValue(xml, TAG_NAME_SIGNATURE_URL, url);
    	
    	// Each server decides by these flags whether its user and password are written.
    	for (Server s : servers)
    		xml.addChild(s.toXML(includeUser, includePassword));
    	
		return xml;
    }
    
    @Override
    public String toString()
    {
    	return toXML().toString();
    }

    /**
     * Compares the current output with the baseline using XMLNode.equals; it is always true before
     * a successful init or write.
     */
    public boolean isModified()
    {
    	if (originalXML != null)
    		return !originalXML.equals(toXML());
    	else
    		return true;
    }
    
    /**
     * Starting from -1 makes both a parse failure and any negative number fall back: "abc" and
     * "-1" give the default, "5" gives 5.
     */
    private static int parseInt(String value, int defaultInt)
    {
    	int retval = -1;
    	try
    	{
    		retval = Integer.parseInt(value);
    	}
    	catch (Exception e)
    	{
    	}
    	return retval >= 0 ? retval : defaultInt;
    }
    
    /**
     * A value equal to the default becomes "", so for example a timeout of 20 is written as empty.
     */
    private static String toString(int value, int defaultInt)
    {
    	return value != defaultInt ? Integer.toString(value) : "";
    }
    
    private static String toString(boolean value, boolean defaultBool)
    {
    	return value != defaultBool ? (value ? TRUE : FALSE) : "";
    }
    
    /**
     * With a default of true, only "0" yields false; with a default of false, only "1" yields
     * true. Null therefore yields the default.
     */
    private static boolean parseBool(String value, boolean defaultValue)
    {
    	return defaultValue ? !FALSE.equals(value) : TRUE.equals(value);
    }

    /**
     * Sorts first so the stored selected index matches the written order, and wraps the element in
     * the file root tag. The baseline moves only when toStream reports success, so a failed write
     * leaves isModified true.
     */
    public void write(OutputStream stream)
    {    	
    	sortServers();
    	
    	XMLNode parent = new XMLNode(FILE_TAG_NAME);
    	XMLNode xml = toXML();
    	parent.addChild(xml);
    	if (XMLParser.toStream(stream, parent, true, ENCODING))
    		originalXML = xml;
    }
}
