/*
 * Builds the list of XML nodes that goes with a request to the server. The constructor may start
 * the list with one user node, carrying either a session or login credentials. Subclasses and the
 * addInitInfo and addScreenSize methods then append nodes in call order. getXML hands out that
 * same live list, while getVersionXML builds a separate list of authkey nodes followed by the
 * version node.
 */
package se.jaldenex.calwindow;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import se.jaldenex.general.JavaInfo;
import se.jaldenex.general.OperatingSystem;
import se.jaldenex.preferences.Server;
import se.jaldenex.preferences.TimeEditVersion;
import se.jaldenex.preferences.User;
import se.jaldenex.xml.XMLNode;

public abstract class CommunicationParameters
{
	private final TimeEditVersion version;

	private final ArrayList<String> authKeys;
	private final User user;
	protected final ArrayList<XMLNode> list;
	
	
	public CommunicationParameters(TimeEditVersion version, List<String> authKeys, User user, boolean addUser, boolean extended)
	{
		this.version  = version;

		this.authKeys = new ArrayList<String>(authKeys);
		this.list     = new ArrayList<XMLNode>();
		this.user     = new User(user);

		// Without the extended flag the session is cleared, so the session branch below cannot
		// match and only complete login credentials can produce a user node.
		if (! extended)
			this.user.setSession(null);

		// A session takes precedence over credentials. If there is no session and any of name,
		// password or database is missing, no user node is added at all.
		if (addUser && (this.user != null)&&(this.user.hasSession()))
		{
			XMLNode session = new XMLNode("user");
			session.addAttribute("session", this.user.getSession());
			list.add(session);
		}
		else if (addUser && (this.user != null)&&(this.user.hasUserName())&&(this.user.hasPassword())&&(this.user.hasDatabase()))
		{
			XMLNode login = new XMLNode("user");
			login.addChild("name",       this.user.getUserName() );
			login.addChild("password",   this.user.getPassword() );
			login.addChild("database",   this.user.getDatabase() );
			login.addChild("authserver", this.user.getAuthServer() );
			list.add(login);
		}
		
		list.trimToSize();
	}

	public User getUser()
	{
		return user;
	}
	
	public TimeEditVersion getVersion()
	{
		return version;
	}
	
	/**
	 * Appends one init node. The server and timezone sections appear only when those arguments are
	 * non-null, but locale, os, javaInfo and the version are dereferenced unconditionally. The
	 * user name, images version and app kind nodes are always present, left empty when their value
	 * is null.
	 */
	public void addInitInfo(Server server, String userName, Locale locale, TimeZone timeZone, OperatingSystem os, String appVersion, JavaInfo javaInfo, String webBrowser, String imagesVersion)
	{
		XMLNode init = new XMLNode("init");
		
		if (server != null)
		{
			XMLNode serverNode = init.addChild("server");
			serverNode.addChild("name", server.getName());
			serverNode.addChild("host", server.getHost());
			serverNode.addChild("port", server.getPort());
			serverNode.addChild("signature", server.getSignature());
		}
		
		XMLNode userNode = init.addChild("user").addChild("name");
		if (userName != null)
			userNode.setValue(userName);
		
		XMLNode imagesNode = init.addChild("images").addChild("version");
		if (imagesVersion != null)
			imagesNode.setValue(imagesVersion);
		
		XMLNode localeNode = init.addChild("locale");
		XMLNode localeCountry = localeNode.addChild("country");
		// The iso3 attribute is written only for a non-empty code, so a locale with no country
		// still gets an empty country node.
		if ((locale.getISO3Country() != null) && (!locale.getISO3Country().equals("")))
			localeCountry.addAttribute("iso3", locale.getISO3Country().toLowerCase());
		if (locale.getCountry() != null)
			localeCountry.setValue(locale.getCountry().toLowerCase());
		XMLNode localeLanguage = localeNode.addChild("language");
		if ((locale.getISO3Language() != null) && (!locale.getISO3Language().equals("")))
			localeLanguage.addAttribute("iso3", locale.getISO3Language().toLowerCase());
		if (locale.getLanguage() != null)
			localeLanguage.setValue(locale.getLanguage().toLowerCase());
		XMLNode localeVariant = localeNode.addChild("variant");
		if (locale.getVariant() != null)
			localeVariant.setValue(locale.getVariant().toLowerCase());

		if (timeZone != null)
		{
			XMLNode timeZoneNode = init.addChild("timezone");
			timeZoneNode.addChild("id", timeZone.getID());
			timeZoneNode.addChild("short_name", timeZone.getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH));
			timeZoneNode.addChild("short_name_dst", timeZone.getDisplayName(true, TimeZone.SHORT, Locale.ENGLISH));
			timeZoneNode.addChild("long_name", timeZone.getDisplayName(false, TimeZone.LONG, Locale.ENGLISH));
			timeZoneNode.addChild("long_name_dst", timeZone.getDisplayName(true, TimeZone.LONG, Locale.ENGLISH));
			// Offsets are reported in minutes rather than milliseconds, so a raw offset of 3600000
			// becomes 60.
			timeZoneNode.addChild("offset", timeZone.getRawOffset()/60000);
			timeZoneNode.addChild("dst_offset", timeZone.getDSTSavings()/60000);
			// The flag is written as 1 or 0, not as true or false.
			timeZoneNode.addChild("has_dst", timeZone.useDaylightTime() ? 1 : 0);
		}
		
		XMLNode osNode = init.addChild("os");
		XMLNode osNodeName = osNode.addChild("name");
		if (os.getName() != null)
			osNodeName.setValue(os.getName());
		XMLNode osNodeVersion = osNode.addChild("version");
		if (os.getVersion() != null)
			osNodeVersion.setValue(os.getVersion());
		XMLNode osNodeArchitecture = osNode.addChild("architecture");
		if (os.getArchitecture() != null)
			osNodeArchitecture.setValue(os.getArchitecture());
		XMLNode appNode		 = init.addChild("app");
		XMLNode appNodeName	 = appNode.addChild("kind");
		if (appVersion != null)
			appNodeName.setValue(appVersion);
		if (webBrowser != null)
			appNode.addChild("browser", webBrowser);
		XMLNode appLangNode = appNode.addChild("language");
		appLangNode.addChild("version", version.getLangVersionString());
		
		init.addChild(javaInfo.toXML());
		
		list.add(init);
		list.trimToSize();
	}
	
	public void addScreenSize(Dimension screenSize)
	{
		XMLNode screenInfo = new XMLNode("screen");
		screenInfo.addAttribute("width",  screenSize.width );
		screenInfo.addAttribute("height", screenSize.height);
		list.add(screenInfo);
		list.trimToSize();
	}
	
	public String getActionId()
	{
		return null;
	}
	
	/**
	 * Returns the internal list itself, so any change the caller makes affects what later appends
	 * and callers see.
	 */
	public ArrayList<XMLNode> getXML()
	{
		return list;
	}
	
	/**
	 * Sized for every key plus the version node. For example, two keys give three nodes: two
	 * authkey nodes and then the version.
	 */
	public ArrayList<XMLNode> getVersionXML()
	{
		ArrayList<XMLNode> versionXML = new ArrayList<XMLNode>(authKeys.size()+1);
		for (String key : authKeys)
			versionXML.add(new XMLNode("authkey",key));
		versionXML.add(version.toXML());
		return versionXML;
	}
}
