/*
 * Replaces one or more jar files with downloaded copies and can then restart the application.
 * Callers first register url, proxy, jar and tmp groups with add; download fetches each url into
 * its tmp file, canUpgrade checks that every tmp is readable and every jar writable, and upgrade
 * copies each tmp over its jar and deletes the tmp. download and upgrade stop at the first failing
 * entry with a JarUpgradeException carrying a stage code. createAppRelaunchFile writes a small
 * Windows or Mac start script, and relaunchApp runs it.
 */
package se.jaldenex.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedList;

import se.jaldenex.general.OperatingSystem;
import se.jaldenex.ssl.SslUtils;

public class JarUpgrade {
	
	// Const
	
	public static final int OK = 0;
	
	/**
	 * Error codes carried by JarUpgradeException; the stage that failed picks the code.
	 */
	public static final int URL_READ = 1;
	
	public static final int TMP_WRITE = 2;
	
	public static final int TMP_READ = 3;
	
	public static final int TMP_DELETE = 4;

	public static final int JAR_WRITE = 5;
	
	private static final String WIN_EXE_FILE_NAME = "timeedit.exe";

	private static final String MAC_APP_FOLDER_NAME = "timeedit.app";

	private static final String WIN_RELAUNCH_COMMAND = "relaunch.cmd";

	private static final String MAC_RELAUNCH_SCRIPT = "relaunch.sh";
	
	// Vars
	
	private final int connectTimeout;
			
	/**
	 * Read timeout for setReadTimeout, in milliseconds as URLConnection uses; connectTimeout goes
	 * to setConnectTimeout.
	 */
	private final int timeout;
	
	/**
	 * The four lists are parallel: index i of each comes from the same add call, and the methods
	 * below advance their iterators in step.
	 */
	private final LinkedList<URL> urls;
	
	private final LinkedList<Proxy> proxies;
	
	private final LinkedList<File> jars;
	
	private final LinkedList<File> tmps;
	
	// Constructor
	
	public JarUpgrade(int connectTimeout, int timeout) {
		this.connectTimeout = connectTimeout;
		this.timeout = timeout;
		urls = new LinkedList<URL>();
		proxies = new LinkedList<Proxy>();
		jars = new LinkedList<File>();
		tmps = new LinkedList<File>();
	}
	
	// Add
	
	public void add(URL url, Proxy proxy, File jar, File tmp) {
		urls.add(url);
		proxies.add(proxy);
		jars.add(jar);
		tmps.add(tmp);
	}
	
	// Download
	
	public void download() throws JarUpgradeException {
		// Files written for earlier entries stay on disk when a later entry fails; nothing here
		// removes tmp files.
		Iterator<Proxy> proxyIt = proxies.iterator();
		Iterator<File> tmpIt = tmps.iterator();
		
		for (URL url : urls) {
			// Get values
			Proxy proxy = proxyIt.next();
			File tmp = tmpIt.next();
			
			// Declare
			InputStream is = null;
			FileOutputStream fos = null;
			
			// Open connection
			try {
				// A failure while opening the connection or getting its stream is reported as
				// URL_READ.
				URLConnection connection = SslUtils.openConnection(url, proxy);
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(timeout);
				is = connection.getInputStream();
			}
			
			// Failed
			catch (IOException e) {
				throw new JarUpgradeException(JarUpgrade.URL_READ);
			}
			
			// Get file output stream
			try {
				// Opening the tmp file empties any earlier content; on failure the input is closed
				// and TMP_WRITE is thrown.
				fos = new FileOutputStream(tmp);
			}
			
			// Failed
			catch (IOException e) {
				try { is.close(); } catch (IOException e1) { }
				throw new JarUpgradeException(JarUpgrade.TMP_WRITE);
			}
			
			// Copy bytes
			try {
				byte[] data = new byte[100];
				int size = -1;
				while ((size = is.read(data)) != -1) {
					fos.write(data, 0, size);
				}
			}
			
			// Failed
			catch (IOException e) {
				// Errors while reading the download and while writing the tmp file both land here
				// and are reported as URL_READ.
				try { fos.close(); } catch (IOException e1) { }
				try { is.close(); } catch (IOException e1) { }
				throw new JarUpgradeException(JarUpgrade.URL_READ);
			}
			
			// Close
			try { is.close(); } catch (IOException e) { }
			try {
				fos.close();
			}
			
			// Failed
			catch (IOException e) {
				throw new JarUpgradeException(JarUpgrade.TMP_WRITE);
			}
		}
	}
	
	// Upgrade
	
	public boolean canUpgrade() {
		// Declare
		boolean canUpgrade = true;
		Iterator<File> tmpIt = tmps.iterator();
		
		// Returns false if any pair fails; only permissions are checked, not file contents.
		for (File jar : jars) {
			// Check that tmp file is readable
			boolean accepted = canUpgrade && tmpIt.next().canRead();
			
			// Check that jar can be written
			if (jar.exists()) {
				// An existing jar must be a regular, writable file; a missing one only needs a
				// writable parent directory so it can be created.
				if (!accepted || !jar.isFile() || !jar.canWrite()) {
					canUpgrade = false;
				}
			} else {
				if (!accepted || !jar.getParentFile().canWrite()) {
					canUpgrade = false;
				}
			}
		}
		
		return canUpgrade;
	}
	
	public boolean upgrade() throws JarUpgradeException {
		// Declare
		boolean deleted = true;
		// Any failure throws at once and leaves earlier jars already replaced; the current jar may
		// be left empty, since opening its FileOutputStream truncates it.
		Iterator<File> tmpIt = tmps.iterator();
		
		for (File jar : jars) {
			// Get tmp
			File tmp = tmpIt.next();
			
			// Declare
			FileInputStream fis = null;
			FileOutputStream fos = null;
			
			// Read tmp file
			try {
				fis = new FileInputStream(tmp);
			}
			
			// Failed
			catch (IOException e) {
				throw new JarUpgradeException(JarUpgrade.TMP_READ);
			}

			// Open output stream
			try {
				fos = new FileOutputStream(jar);
			}
			
			// Failed
			catch (IOException e) {
				try {
					fis.close();
				} catch (IOException e1) { }
				throw new JarUpgradeException(JarUpgrade.JAR_WRITE);
			}
			
			// Copy
			try {
				byte[] data = new byte[100];
				int size = -1;
				while ((size = fis.read(data)) != -1) {
					fos.write(data, 0, size);
				}
			}
			
			// Failed
			catch (IOException e) {
				try {
					fis.close();
				} catch (IOException e1) { }
				try {
					fos.close();
				} catch (IOException e1) { }
				throw new JarUpgradeException(JarUpgrade.JAR_WRITE);
			}
			
			// Close fos
			try {
				fos.close();
			}
			
			// Failed
			catch (IOException e) {
				try {
					fis.close();
				} catch (IOException e1) { }
				throw new JarUpgradeException(JarUpgrade.JAR_WRITE);
			}
			
			// Close fis
			try {
				fis.close();
			}
			
			// Failed
			catch (IOException e) {
				throw new JarUpgradeException(JarUpgrade.TMP_READ);
			}

			// Delete tmp file
			deleted = deleted && tmp.delete();
		}
		
		// True only when every tmp file was deleted; the jars are already replaced even when this
		// is false.
		return deleted;
	}
	
	// Relaunch
	
	public File createAppRelaunchFile(File root, File appFile, OperatingSystem os) {
		// Get & check params
		if (root == null) return null;
		if (appFile == null) return null;
		if (os == null) return null;
		
		// Get all files
		String[] fileNames = root.list();
		// list() yields null when root is not a readable directory. Only Windows and Mac are
		// handled, so on any other system no name matches and null is returned.
		if (fileNames == null) return null;
		
		// Iterate
		for (String fileName : fileNames) {
			// Declare
			File relaunchFile = null;
			
			// Create file
			File file = new File(root, fileName);
			
			// Get filename
			String name = file.getName().toLowerCase();
			
			// Windows
			if (os.isWindows() && file.isFile() && file.canExecute() && name.equals(WIN_EXE_FILE_NAME)) {
				// Create relaunch file
				relaunchFile = createCommandFile(appFile, WIN_RELAUNCH_COMMAND, file, os); 
			}
			
			// Mac
			else if (os.isMacintosh() && file.isDirectory() && file.canExecute() && name.equals(MAC_APP_FOLDER_NAME)) {
				// Create relaunch file
				relaunchFile = createCommandFile(appFile, MAC_RELAUNCH_SCRIPT, file, os);
			}
			
			// Return relaunch file
			if (relaunchFile != null) {
				// The first matching name whose script could be written wins; if writing fails,
				// the loop goes on to later names.
				return relaunchFile; 
			}
		}
		
		// Did not work
		return null;
	}
	
	/**
	 * The call sites pass createAppRelaunchFile's appFile as root, so the script is written inside
	 * that directory, and pass the found timeedit.exe or timeedit.app as appFile, the program the
	 * script starts.
	 */
	private static File createCommandFile(File root, String name, File appFile, OperatingSystem os) {
		try {
			// Create file
			File relaunchFile = new File(root, name);
			
			// Get writer
			FileWriter fw = new FileWriter(relaunchFile);
			
			// Windows
			if (os.isWindows()) {
				// Windows script: change to the program's folder, start it by its bare name, then
				// exit with 0.
				fw.write("@echo off\r\n");
				fw.write("cd \"");
				fw.write(appFile.getParentFile().getAbsolutePath());
				fw.write("\"\r\n");
				fw.write(appFile.getName());
				fw.write("\r\n");
				fw.write("@echo on\r\n");
				fw.write("@exit 0\r\n");
			}
			
			// Mac
			else if (os.isMacintosh()) {
				// Mac script: wait 2 seconds, change to the bundle's parent folder, then start the
				// bundle as a new instance with open -n.
				fw.write("#!/bin/sh\n");
				fw.write("sleep 2\n");
				fw.write("cd ");
				fw.write(escapeDirName(appFile.getParentFile()));
				fw.write("\n");
				fw.write("open -n \"");
				fw.write(appFile.getName());
				fw.write("\"\n");
			}
			
			// Close file
			fw.close();
			
			// Check file
			if (!relaunchFile.isFile()) return null;

			// Set executable if possible
			if (!relaunchFile.canExecute()) {
				// The result of setExecutable is ignored; the second canExecute check decides and
				// returns null if the script still cannot run.
				relaunchFile.setExecutable(true);
			}

			// Check file again
			if (!relaunchFile.canExecute()) return null;
			
			return relaunchFile;
		}
		
		// Failed
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Wraps the absolute path in double quotes and puts a backslash before each " and \, so
	 * /Apps/My "Tools" becomes "/Apps/My \"Tools\"" for the sh cd line.
	 */
	private static String escapeDirName(File dir) {
		StringBuilder builder = new StringBuilder();
		builder.append('"');
		char[] chars = dir.getAbsolutePath().toCharArray();
		for (char c : chars) {
			if (c == '"' || c == '\\') builder.append('\\');
			builder.append(c);
		}
		builder.append('"');
		return builder.toString();
	}
	
	public boolean relaunchApp(File relaunchFile, OperatingSystem os) {
		// Get & check params
		if (relaunchFile == null) return false;
		if (os == null) return false;
		
		// Get file name
		String fileName = relaunchFile.getName();
			
		// Create command
		String[] command = null;
		// The process runs in the script's parent directory, so the bare file name resolves there;
		// Windows goes through cmd.exe /C, while Mac runs ./name directly and needs the executable
		// bit set in createCommandFile.
		if (os.isWindows()) {
			command = new String[] { "cmd.exe", "/C", fileName };
		} else if (os.isMacintosh()) {
			command = new String[] { "./" + fileName };
		}
		if (command == null) return false;
		
		// Try execute
		try {
			Runtime.getRuntime().exec(command, null, relaunchFile.getParentFile());
			// True means only that the process started; its exit is not awaited and its output is
			// not read.
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Carries the stage code of a failed download or upgrade; the private constructor means only
	 * JarUpgrade creates it.
	 */
	public static class JarUpgradeException extends Exception {
		
		/**
		 * Serial version id
		 */
		private static final long serialVersionUID = -5297583860075249121L;
		
		// Vars
		
		private final int code;
		
		// Constructor
		
		private JarUpgradeException(int code) {
			super();
			this.code = code;
		}
		
		// Get

		public int getCode() {
			return code;
		}
		
	}

}
