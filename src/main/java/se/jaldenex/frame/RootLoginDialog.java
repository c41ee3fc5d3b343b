package se.jaldenex.frame;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import se.jaldenex.ssl.SslUtils;
import se.jaldenex.window.TimeEditModalDialog;
import se.jaldenex.window.TimeEditModalDialogAdapter;
import se.jaldenex.window.TimeEditModalDialogResult;

/** class for showing a dialog for letting user enter root/master login */
public class RootLoginDialog extends TimeEditModalDialogAdapter {
	/** the connect timeout for root/master login checking (in milliseconds) */
	private static final int CONNECT_TIMEOUT = 5000;

	/** the read timeout for root/master login checking (in milliseconds) */
	private static final int READ_TIMEOUT = 10000;

	/** the encoding for URL fetching */
	private static final String ENCODING = "UTF-8";

	/** the dialog window */
	private TimeEditModalDialog dialog;

	/** the server signature or null */
	private final String serverSignature;

	/** the root/master database or null */
	private String rootDatabase;

	/** the root/master login or null */
	private String rootLogin;

	/** the root/master password or null */
	private String rootPassword;

	/** the text field for entering login user name */
	private final JTextField user;

	/** the text field for entering login user password */
	private final JPasswordField password;

	/** the text field for entering the database to find root/master password in */
	private final JTextField databaseField;

	/** the login button */
	private final JButton loginButton;

	/** the cancel button */
	private final JButton cancelButton;

	/** true if dialog is open for user interaction */
	private boolean isOpen;

	/** the URL to download master password from or null */
	private final String url;

	/**
	 * Creates the root login dialog
	 * @param userText the user label text
	 * @param passwordText the password label text
	 * @param databaseText the database label text
	 * @param loginButtonText the login button text
	 * @param cancelButtonText the cancel button text
	 * @param serverSignature the server signature or null
	 * @param rootFallbackFileUrl the root/master fallback file URL to read the URL from or null (if url specified)
	 * @param url the URL to download root/master password from or null
	 * @param isModal true if dialog should be modal
	 */
	public RootLoginDialog(final String userText, final String passwordText, final String databaseText, final String loginButtonText, final String cancelButtonText, final String serverSignature, final String rootFallbackFileUrl, final String url, final boolean isModal) {
		// set the server signature
		this.serverSignature = serverSignature;
		
		// init values
		rootLogin = null;
		rootPassword = null;

		// components for login pane
		this.user = new JTextField(10);
		this.databaseField = new JTextField(10);
		this.password = new JPasswordField(10);
		this.loginButton = new JButton(loginButtonText);
		this.cancelButton = new JButton(cancelButtonText);

		// init other things
		isOpen = false;
		
		// get the URL
		String theUrl = null;
		// An explicit URL wins. The fallback file is read only when url is null or empty, and its
		// first non-empty line not starting with // or # becomes the URL.
		if (url != null && !url.equals("")) {
			theUrl = url;
		} else if (rootFallbackFileUrl != null && !rootFallbackFileUrl.equals("")) {
			theUrl = readUrl(rootFallbackFileUrl, null, false, true);
		}
		
		// apply https protocol to URL (unless other protocol used)
		if (theUrl != null && !theUrl.equals("")) {
			final StringBuilder builder = new StringBuilder();
			if (theUrl.indexOf("://") == -1) builder.append("https://");
			builder.append(theUrl);
			this.url = builder.toString();
		} else {
			// A null URL makes hasRootLogin return false, and any login attempt fails.
			this.url = null;
		}
		
		// create the text panel
		final JPanel textPanel = new JPanel();
		textPanel.setOpaque(false);
		// Three rows of two cells each; every label and its field are added as one row.
		textPanel.setLayout(new GridLayout(3, 2, 5, 5));
		textPanel.add(new JLabel(userText));
		textPanel.add(this.user);
		textPanel.add(new JLabel(passwordText));
		textPanel.add(this.password);
		textPanel.add(new JLabel(databaseText));
		textPanel.add(this.databaseField);

		// create the center panel
		final JPanel centerPanel = new JPanel();
		centerPanel.setOpaque(false);
		
		// create the login panel
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(new GridLayout(1, 2, 0, 10));
		buttonPanel.add(this.cancelButton);
		buttonPanel.add(this.loginButton);
		
		// create the south panel
		final JPanel southPanel = new JPanel();
		southPanel.setOpaque(false);
		southPanel.setLayout(new BorderLayout());
		southPanel.add(buttonPanel, BorderLayout.EAST);

		// create the pane for the login panel
		final JPanel pane = new JPanel();
		pane.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		pane.setOpaque(false);
		pane.setLayout(new BorderLayout());
		pane.add(textPanel, BorderLayout.NORTH);
		pane.add(centerPanel, BorderLayout.CENTER);
		pane.add(southPanel, BorderLayout.SOUTH);
		
		// create the dialog
		dialog = new TimeEditModalDialog(pane, isModal);
		dialog.setAction(this.cancelButton, 4);
		dialog.setDefaultButtonAction(this.loginButton, 3);
		dialog.setResizable(false);
		// Auto close is off so the dialog stays open while the password is fetched and after a
		// failed attempt. close() shuts it explicitly.
		dialog.setAutoClose(false);
		dialog.addDialogListener(this);
		dialog.pack();
		DialogSize.setNiceSize(dialog);
		DialogSize.setLocationOnScreen(dialog);
	}
	
	/**
	 * Gets the result if login validated and login dialog accepted
	 * @return true if login validated
	 */
	private boolean getResult() {
		// mark dialog as open
		isOpen = true;
		
		// get the result so far
		final TimeEditModalDialogResult dialogResult = dialog.getResult();
		// A null result counts the same as cancel.
		return (dialogResult != null && dialogResult.isOkAction());
	}
	
	/** Closes the login dialog */
	private void close() {
		// The isOpen guard makes repeated close calls do nothing.
		if (isOpen) {
			isOpen = false;
			dialog.close();
		}
	}

	/**
	 * Tries to retrieve root/master password from file server
	 * @param url URL to file with master password
	 * @param user the user to send to server or null
	 * @param password the password to send to server or null
	 * @param serverSignature the server signature to check for
	 * @param database the database to find password in
	 * @return the root/master password or null
	 */
	private static String getRootPassword(final String url, final String user, final String password, final String serverSignature, final String database) {
		// try getting root password from file server
		try {
			// if no URL specified no point to continue
			if (url == null) return null;
			
			// gather parameters
			final HashMap<String, String> parameters = new HashMap<String, String>();
			// Null values are left out. The map is sent as a JSON POST body, unless the URL
			// contains "service.example:9394"; then it is appended as a query string.
			if (user != null) parameters.put("user", user);
			if (password != null) parameters.put("password", password);
			if (serverSignature != null) parameters.put("server", serverSignature);
			if (database != null) parameters.put("database", database);

			// use JSON or plain text depending on URL
			final boolean urlWithParameters = !url.contains("service.example:9394");
			
			// try to get the URL content
			final String urlContent = readUrl(url, parameters, urlWithParameters, false);
			if (urlContent == null) return null;
			
			// return the URL content
			return urlContent;
		} catch (final Exception e) {
			// Every exception maps to null, which show() treats as a failed attempt, so the dialog
			// stays open.
			return null;
		}
	}

	/**
	 * URL-encodes specified string
	 * @param text the string to encode
	 * @return the encoded string
	 */
	private static String urlEncode(final String text) {
		try {
			// A null value encodes as an empty string. UTF-8 is always supported, so the catch
			// does not run in practice.
			if (text != null) return URLEncoder.encode(text, ENCODING);
		} catch (final UnsupportedEncodingException e) {
			/* ignore */
		}
		
		return "";
	}
	
	/**
	 * Encodes specified string for JSON
	 * @param text the string to encode
	 * @return the encoded string
	 */
	private static String jsonStringEncode(final String text) {
		final StringBuilder builder = new StringBuilder();
		builder.append('"');
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again. For example, a"b\c becomes "a\"b\\c".
		if (text != null) builder.append(text.replace("\\", "\\\\").replace("\"", "\\\""));
		builder.append('"');
		return builder.toString();
	}

	/**
	 * Decodes specified JSON-encoded string
	 * @param text the string to decode
	 * @return the decoded string or an empty string
	 */
	private static String jsonStringDecode(final String text) {
		if (text != null) {
			// Whichever quote character, double or single, comes first opens the value, and the
			// last occurrence of that same character closes it.
			final int dq = text.indexOf('"');
			final int sq = text.indexOf('\'');
			int start = (dq != -1) ? dq : sq;
			char ch = (dq != -1) ? '"' : '\'';
			if (start != -1 && sq != -1 && sq < start) {
				ch = '\'';
				start = sq;
			}
			
			if (start != -1) {
				final String temp = text.substring(start + 1);
				final int end = temp.lastIndexOf(ch);
				
				if (end != -1) {
					// For example, " 'it\'s'" decodes to it's. \" and \' are unescaped first, then
					// \\ becomes \.
					return temp.substring(0, end).replaceAll("\\\\\"", "\"").replaceAll("\\\\'", "'").replace("\\\\", "\\");
				}
			}
		}
		
		// Input with no quote, or with an opening quote that has no closing match, gives an empty
		// string.
		return "";
	}

	/** Shows dialog to user */
	public boolean show() {
		// show the dialog to user until its result is success or it gets canceled
		boolean loginOk = getResult();
		// Each OK press disables the controls and asks the server. On success the values are
		// stored and the dialog closes; on failure the controls are re-enabled and the loop waits
		// for the next press. Cancel ends the loop with false.
		while (loginOk) {
			// disable controls
			setEnabled(false);
			
			// get user information
			final String theUser = this.user.getText();
			final String thePassword = new String(this.password.getPassword());
			final String theDatabase = this.databaseField.getText();

			// get the root/master password
			final String rootPassword = getRootPassword(url, theUser, thePassword, serverSignature, theDatabase);
		
			// check if fetch of root/master password was successful
			if (rootPassword != null) {
				// fetch was successful
				this.rootLogin = theUser;
				// The stored password is the server's reply, not the typed password, which is only
				// sent to the server as a check.
				this.rootPassword = rootPassword;
				this.rootDatabase = theDatabase;
				
				// close the dialog
				close();
				
				// indicate success
				return true;
			}
			
			// fetch failed: re-enable controls
			setEnabled(true);
			
			// get the result
			loginOk = getResult();
		}
		
		// the dialog was canceled: close dialog and indicate failure
		close();
		return false;
	}
	
	/**
	 * Enables/disables dialog controls
	 * @param enable true to enable controls
	 */
	private void setEnabled(final boolean enable) {
		user.setEnabled(enable);
		password.setEnabled(enable);
		loginButton.setEnabled(enable);
		cancelButton.setEnabled(enable);
		databaseField.setEnabled(enable);
	}

	/**
	 * Returns root/master login user name - returns null if cancelled
	 * @return the root/master login user name
	 */
	public String getRootLogin() {
		return this.rootLogin;
	}

	/**
	 * Sets default root/master login user name
	 * @param defaultRootLogin default root/master login user name
	 */
	public void setRootLogin(final String defaultRootLogin) {
		// A null or empty default is ignored. rootLogin is set here before any login, so
		// getRootLogin returns it even if the dialog is later cancelled.
		if (defaultRootLogin != null && !defaultRootLogin.equals("")) {
			this.rootLogin = defaultRootLogin;
			user.setText(defaultRootLogin);
			// The user name is already filled in, so the cursor goes to the password field.
			password.requestFocus();
		}
	}
	
	/**
	 * Returns root/master password - returns null if cancelled
	 * @return the root/master password
	 */
	public String getRootPassword() {
		return this.rootPassword;
	}

	/**
	 * Returns root/master database - returns null if cancelled
	 * @return the root/master database
	 */
	public String getRootDatabase() {
		return this.rootDatabase;
	}
	
	/**
	 * Reads URL text - the JSON value or the first line that is not empty (or not a comment starting with # or //)
	 * @param urlString the URL to read
	 * @param params the parameters or null
	 * @param isJson true if JSON format is used
	 * @param ignoreComment true if comment lines should be ignored
	 * @return the line of text or null
	 */
	private static String readUrl(final String urlString, final Map<String, String> params, final boolean isJson, final boolean ignoreComment) {
		String content = null;
		try {
			// A null or empty URL returns null without connecting.
			if (urlString != null && !urlString.equals("")) {
				final URLConnection connection;
				if (isJson) {
					// use JSON
					boolean first = true;
					final StringBuilder builder = new StringBuilder();
					builder.append("{");
					if (params != null) {
						// HashMap order is unspecified, so key order in the body can vary, for
						// example {"user":"u","server":"s"}.
						for (final String name : params.keySet()) {
							final String value = params.get(name);
							if (first) {
								first = false;
							} else {
								builder.append(",");
							}
							builder.append(jsonStringEncode(name)).append(":").append(jsonStringEncode(value));
						}
					}
					builder.append("}");
					connection = SslUtils.openConnection(new URL(urlString));
					// POST is set only on HTTP connections. setDoOutput(true) must come before
					// getOutputStream, or writing the body fails.
					if (connection instanceof HttpURLConnection) {
						((HttpURLConnection) connection).setRequestMethod("POST");
					}
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					connection.setConnectTimeout(CONNECT_TIMEOUT);
					connection.setReadTimeout(READ_TIMEOUT);
			
					final OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
					writer.write(builder.toString());
					writer.flush();
				} else {
					// URL encoding
					final StringBuilder builder = new StringBuilder();
					builder.append(urlString);
					if (params != null) {
						// The first parameter takes "?" and later ones take "&". Only values are
						// encoded, so a user "a b" gives ?user=a+b.
						char ch = '?';
						for (final String name : params.keySet()) {
							final String value = params.get(name);
							builder.append(ch).append(name).append("=").append(urlEncode(value));
							ch = '&';
						}
					}
					connection = SslUtils.openConnection(new URL(builder.toString()));
				}
				
				// set the timeout
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				
				// read the data
				final ByteArrayOutputStream readContent = new ByteArrayOutputStream();
				final InputStream inputStream = connection.getInputStream();
				final byte byteBuffer[] = new byte[100];
				int byteBufferRead;
				// Collect the whole body in 100-byte chunks and decode it as UTF-8 once, so
				// multi-byte characters split across chunks stay intact.
				try {
					while ((byteBufferRead = inputStream.read(byteBuffer)) != -1) {
						readContent.write(byteBuffer, 0, byteBufferRead);
					}
				} finally {
					try {
						inputStream.close();
					} catch (final IOException e) {}
				}
				content = new String(readContent.toByteArray(), ENCODING);
			}
		} catch (final Exception e) {/* ignore */}
		
		// get the result
		try {
			if (content != null) {
				if (isJson) {
					// split JSON result
					final int start = content.indexOf('{');
					if (start != -1) {
						content = content.substring(start + 1);
						final int end = content.lastIndexOf('}');
						if (end != -1) {
							content = content.substring(0, end);
							final int separator = content.indexOf(':');
							if (separator != -1) {
								content = jsonStringDecode(content.substring(separator + 1));
							}
						}
					}
				} else {
					// get first line of text that is not empty (or not a comment)
					final BufferedReader reader = new BufferedReader(new StringReader(content));
					// The fallback file mode skips empty lines and lines starting with // or #; the
					// other mode skips only empty lines.
					if (ignoreComment) {
						while ((content = reader.readLine()) != null && (content.trim().equals("") || content.startsWith("//") || content.startsWith("#")));
					} else {
						while ((content = reader.readLine()) != null && content.equals(""));
					}
				}
			}
		} catch (final Exception e) {/* ignore */}
		
		// trim and return the URL content
		if (content != null) {
			// A reply that is empty or only whitespace counts as failure and gives null.
			content = content.trim();
			if (!content.equals("")) return content;
		}
		
		// return failure
		return null;
	}

	/**
	 * Checks if root/master login information is available
	 * @return true if master/root login information is available
	 */
	public boolean hasRootLogin() {
		// True whenever the constructor resolved a URL; the server is not contacted here.
		return (this.url != null);
	}
}
