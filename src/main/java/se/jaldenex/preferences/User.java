/*
 * Holds one user's login details and round-trips them through XML, storing the password encrypted
 * under a per-user key that is written next to it. The user name has three states: null means no
 * name, an empty string means the default name passed at construction, and any other value is an
 * explicit name. setUserName, getUserName and toXML translate between these states, and the
 * getters return an empty string instead of null.
 */
package se.jaldenex.preferences;

import se.jaldenex.xml.XMLNode;

public class User {

	public static final String TAG_NAME = "user";
	private static final String USER_NAME_TAG_NAME = "name";
	private static final String USER_PASSWORD_TAG_NAME = "password";
	private static final String USER_DATABASE_TAG_NAME = "database";
	private static final String USER_AUTH_SERVER_TAG_NAME = "authserver";
	private static final String PASSWORD_KEY_TAG_NAME = "key";
	private final String defaultUserName;
	private String userName;
	private String password;
	private String database;
	private String authServer;
	private String passwordKey;
	private String session;
	
	
	/**
	 * Copies every field including the session, whereas the other constructors all start with no
	 * session.
	 */
	public User(User baseUser) {
		this.defaultUserName = baseUser.defaultUserName;
		this.userName = baseUser.userName;
		this.password = baseUser.password;
		this.database = baseUser.database;
		this.authServer = baseUser.authServer;
		this.passwordKey = baseUser.passwordKey;
		this.session = baseUser.session;
	}

	public User(XMLNode xml) {
		this(xml, null);
	}

	public User(XMLNode xml, String nullUserName) {
		this.defaultUserName = nullUserName;
		this.database = xml.findChildValue(USER_DATABASE_TAG_NAME);
		this.authServer = xml.findChildValue(USER_AUTH_SERVER_TAG_NAME);
		this.userName = xml.findChildValue(USER_NAME_TAG_NAME);
		this.passwordKey = xml.findChildValue(PASSWORD_KEY_TAG_NAME);
		// When a key is stored, the password tag is decrypted with it. Without a key there is no
		// usable password, so a fresh key is generated to be ready for later encryption.
		if (this.passwordKey != null) {
			this.password = Encrypter.decrypt(this.passwordKey, xml.findChildValue(USER_PASSWORD_TAG_NAME));
		}
		else {
			this.password = null;
			this.passwordKey = Encrypter.generateKey();
		}
		this.session = null;
	}

	public User(String nullUserName) {
		this.defaultUserName = nullUserName;
		this.database = null;
		this.authServer = null;
		this.userName = null;
		this.passwordKey = Encrypter.generateKey();
		this.password = null;
		this.session = null;
	}

	public User(String defaultUserName, String userName, String password, Database database, AuthServer authServer) {
		this(defaultUserName);
		setDatabase(database);
		setAuthServer(authServer);
		setUserName(userName);
		setPassword(password);
		this.session = null;
	}

	public boolean hasDatabase() {
		return database != null;
	}
	
	public String getDatabase() {
		if (database != null) {
			return database;
		}
		return "";
	}
	
	public boolean hasAuthServer() {
		return authServer != null;
	}
	
	public String getAuthServer() {
		if (authServer != null) {
			return authServer;
		}
		return "";
	}

	public boolean hasUserName() {
		return userName != null;
	}
	
	/**
	 * With a default name of X, a stored "" yields X, while a null name yields "".
	 */
	public String getUserName() {
		if (userName != null) {
			if (userName.equals("")) {
				return defaultUserName;
			}
			return userName;
		}
		return "";
	}

	public boolean hasPassword() {
		return password != null;
	}
	
	public String getPassword() {
		if (password != null) {
			return password;
		}
		return "";
	}

	public String getSession() {
		return session;
	}

	public boolean hasSession() {
		return session != null && !session.equals("");
	}
	
	public void setDatabase(Database db) {
		if (db != null) {
			this.database = db.getId();
		}
		else {
			this.database = null;
		}
	}
	
	public void setAuthServer(AuthServer auth) {
		if (auth != null) {
			this.authServer = auth.getId();
		}
		else {
			this.authServer = null;
		}
	}

	public void setUserName(String userName) {
		// Empty input clears the name. Input equal to the default name is stored as "", so it is
		// written as an empty name tag rather than as the literal name.
		if (userName != null && userName.equals("")) {
			this.userName = null;
		}
		else if (userName != null && userName.equals(defaultUserName)) {
			this.userName = "";
		}
		else {
			this.userName = userName;
		}
	}

	public void setPassword(String password) {
		if (password != null) {
			// Each new non-null password gets a new key, so toXML encrypts it under a fresh key.
			// Setting the password to null keeps the old key.
			this.passwordKey = Encrypter.generateKey();
		}
		this.password = password;
	}

	public void setSession(String session) {
		this.session = session;
	}


	/**
	 * Copies only the fields that are set on the other user. It goes through the setters, so names
	 * are remapped against this user's default and a copied password gets a new key.
	 */
	public void setUser(User oldUser) {
		if (oldUser.database != null) {
			this.database = oldUser.database;
		}
		if (oldUser.authServer != null) {
			this.authServer = oldUser.authServer;
		}
		if (oldUser.userName != null && !oldUser.userName.equals("")) {
			this.setUserName(oldUser.userName);
		}
		if (oldUser.password != null) {
			this.setPassword(oldUser.password);
		}
	}


	/**
	 * Clearing user info wipes everything except the session and the key. Otherwise a missing name
	 * becomes "", meaning the default name, and the password is also dropped when clearPassword is
	 * set.
	 */
	public void update(boolean clearUserInfo, boolean clearPassword) {
		if (clearUserInfo) {
			this.database = null;
			this.authServer = null;
			this.userName = null;
			this.password = null;
		} else if (clearPassword) {
			if (userName==null){
				userName="";
			}
			this.password=null;
		} else if (userName==null){
			userName="";
		}
	}

	public XMLNode toXML(boolean includePassword) {
		final XMLNode retValue = new XMLNode(TAG_NAME);
		
		if (database != null) {
			retValue.addChild(USER_DATABASE_TAG_NAME, database);
		}
		if (authServer != null) {
			retValue.addChild(USER_AUTH_SERVER_TAG_NAME, authServer);
		}
		if (userName != null) {
			if (userName.equals("")) {
				retValue.addChild(USER_NAME_TAG_NAME);
			} else {
				retValue.addChild(USER_NAME_TAG_NAME, userName);
			}
		}
		// The key is written only together with the encrypted password, so XML saved without a
		// password also has no key, and reading it back generates a new key.
		if (includePassword && password != null) {
			retValue.addChild(USER_PASSWORD_TAG_NAME, Encrypter.encrypt(passwordKey, password));
			retValue.addChild(PASSWORD_KEY_TAG_NAME, passwordKey);
		}
		
		return retValue;
	}
	
	/**
	 * Excludes the password, so the printed form never contains it.
	 */
	@Override
	public String toString() {
		return toXML(false).toString();
	}
}
