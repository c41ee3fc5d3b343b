/*
 * Holds one server connection as a set of overrides on top of defaults fixed at construction.
 * Empty values and values equal to a default are stored as unset, and the getters then return the
 * default. The XML constructor reads a "server" node through setValues and an optional "user"
 * child. toXML writes back only the overrides: the signature in signature mode, otherwise the host
 * and port, plus the auth keys and, if asked, the user data.
 */
package se.jaldenex.preferences;

import java.util.ArrayList;
import java.util.List;

import se.jaldenex.xml.XMLNode;

/**
 * Represents a server connection
 */
public class Server
{
	// XML tag names
	private final static String TAG_NAME = "server";
	private final static String TAG_NAME_NAME = "name";
	private final static String TAG_NAME_HOST = "host";
	private final static String TAG_NAME_PORT = "port";
	private final static String TAG_NAME_SIGNATURE = "signature";
	private final static String TAG_NAME_AUTH = "authkey";
	
	/**
	 * Fallbacks returned by the getters whenever the matching override below is unset.
	 */
	private final String defaultUserName;
	private final String defaultName;
	private final String defaultHost;
	private final int defaultPort;
	private final String defaultSignature;
	/**
	 * Not final. It decides whether toXML writes the signature or the host and port.
	 */
	private boolean signatureMode;
	
	/**
	 * Overrides: null for name, host and signature, and -1 for port, all mean the default is used.
	 */
	private String name;
	private String host;
	private int port;
	private String signature;
	/**
	 * Only ever appended to, never cleared, so each setValues call with key nodes adds to the keys
	 * already held.
	 */
	private final ArrayList<String> authKeys;
	private User user;
	
	public Server(String defaultUserName, String defaultName, String defaultHost, int defaultPort,
		String defaultSignature, boolean signatureMode)
	{
		// Default options
		this.defaultUserName = defaultUserName;
		this.defaultName = defaultName;
		this.defaultHost = defaultHost;
		this.defaultPort = defaultPort;
		if (defaultSignature != null)
			this.defaultSignature = defaultSignature;
		else
			this.defaultSignature = "";
	
		// Initial values
		this.signatureMode = signatureMode;
		this.name = null;
		this.host = null;
		this.port = -1;
		this.signature = null;
		this.authKeys = new ArrayList<String>(0);
		// The user is non-null from here on. The other constructors replace it but never set it to
		// null.
		this.user = new User(defaultUserName);
	}
	
	public Server(String defaultUserName, String defaultName, String defaultHost, int defaultPort,
		String defaultSignature, XMLNode nd)
	{
		// Starts in signature mode. setValues then replaces that with whether a signature child
		// exists.
		this(defaultUserName, defaultName, defaultHost, defaultPort, defaultSignature, true);
		if (nd != null)
		{
			// Read server values from a server node
			if (TAG_NAME.equals(nd.getName()))
			{
				setValues(nd.findChildValue(TAG_NAME_NAME), nd.hasChild(TAG_NAME_SIGNATURE),
					nd.findChildValue(TAG_NAME_SIGNATURE), nd.findChildValue(TAG_NAME_HOST),
					parseInt(nd.findChildValue(TAG_NAME_PORT)), nd.findChildren(TAG_NAME_AUTH));
					
				// Retrieve user credentials
				XMLNode user = nd.findChild("user");
				// Without a "user" child, the default-named user from the chained constructor
				// stays.
				if (user != null)
					this.user = new User(user, defaultUserName);
			}
		}
	}
	
	/**
	 * Constructor for presigned user, only supposed to be used
	 * for older user account data.
	 * 
	 * @param defaultUserName
	 * @param defaultName
	 * @param defaultHost
	 * @param defaultPort
	 * @param defaultSignature
	 * @param signature login signature
	 * @param connectionName custom name for server connection
	 */
	public Server(String defaultUserName, String defaultName,
		String defaultHost, int defaultPort, String defaultSignature,
		String signature, String connectionName)
	{
		this(defaultUserName, defaultName, defaultHost, defaultPort, defaultSignature, true);
		// A null or empty signature leaves the object exactly as the chained constructor built it.
		if ((signature != null) && !signature.equals(""))
		{
			// Host null and port -1 make both fall back to the defaults.
			setValues(connectionName, true, signature, null, -1);
			
			// No user information specified
			this.user = new User(defaultUserName);
		}
	}
	
	public void setValues(String name, boolean signatureMode, String signature, String host, int port)
	{	setValues(name, signatureMode, signature, host, port, null);	}
	/**
	 * For example, a host equal to defaultHost is stored as null, so getHost still returns
	 * defaultHost and toXML leaves it out. The signature is stored as given, even null.
	 */
	private void setValues(String name, boolean signatureMode, String signature, String host, int port, ArrayList<XMLNode> authKeyNodes)
	{
		// Read server name, or use the default server name
		if (name != null && !name.equals("") && !name.equals(this.defaultName))
			this.name = name;
		else
			this.name = null;
		
		this.signatureMode = signatureMode;
		this.signature = signature;
		
		if (host != null && !host.equals("") && !host.equals(this.defaultHost))
			this.host = host;
		else
			this.host = null;
		
		// Port 0 counts as an override. Any negative port, or a port equal to defaultPort, becomes
		// -1.
		if (port >= 0 && port != this.defaultPort)
			this.port = port;
		else
			this.port = -1;
		
		if (authKeyNodes != null)
		{
			for (XMLNode authNd : authKeyNodes)
				this.authKeys.add(authNd.getValue());
			this.authKeys.trimToSize();
		}
	}
	
	public void setSignature(String signature)
	{	this.signature = signature;	}
	
	/**
	 * Applies the same unset-if-default rules as setValues without touching the name, signature or
	 * mode.
	 */
	public void setAddress(String host, int port)
	{
		if (host != null && !host.equals("") && !host.equals(this.defaultHost))
			this.host = host;
		else
			this.host = null;
		
		if (port >= 0 && port != this.defaultPort)
			this.port = port;
		else
			this.port = -1;
	}

	public String getName()
	{
		if (this.name != null)
			return this.name;
		else
			return this.defaultName;
	}

	public boolean isSignatureMode()
	{	return this.signatureMode;	}

	public String getSignature()
	{
		// The default signature is never null because the constructor replaces null with "".
		if (this.signature != null)
			return this.signature;
		else
			return this.defaultSignature;
	}

	public String getHost()
	{
		if (this.host != null)
			return this.host;
		else
			return this.defaultHost;
	}

	public int getPort()
	{
		if (this.port != -1)
			return this.port;
		else
			return this.defaultPort;
	}

	public List<String> getAuthKeys()
	{	return new ArrayList<String>(this.authKeys);	}

	public User getUser() { return this.user; }
	
	public void updateUser(boolean background, boolean gui)
	{
		this.user.update(background, gui);
	}
	
	public XMLNode toXML(boolean includeUserData, boolean includeTemporary)
	{
		XMLNode nd = new XMLNode(TAG_NAME);
		
		if (this.name != null)
			nd.addChild(TAG_NAME_NAME, this.name);
		
		// In signature mode, a host and port that were set are not written. getSignature writes
		// the default signature when none is set.
		if (this.signatureMode)
			nd.addChild(TAG_NAME_SIGNATURE, getSignature());
		else
		{
			if (this.host != null)
				nd.addChild(TAG_NAME_HOST, this.host);
			if (this.port != -1)
				nd.addChild(TAG_NAME_PORT, this.port);
		}
		for (String key : this.authKeys)
			nd.addChild(TAG_NAME_AUTH, key);
		
		if (includeUserData)
			nd.addChild(this.user.toXML(includeTemporary));
		
		return nd;
	}
	
	@Override
	public String toString()
	{
		String s = getName();
		// An empty name becomes a single space.
		if (!s.equals(""))
			return s;
		else
			return " ";
	}
	
	private static int parseInt(String s)
	{
		int res = -1;
		try
		{	res = Integer.parseInt(s);	}
		catch (Exception e) { }
		
		// Negative numbers and input that fails to parse, including null, both give -1.
		return (res >= 0 ? res : -1);
	}
}
