/*
 * Exposes one shared instance holding the application and language versions, each parsed once from
 * a dotted string into separate major and minor integers. The check methods compare numbers from
 * the caller against these. The string and XML forms are rebuilt from the integers, not from the
 * original text.
 */
package se.jaldenex.preferences;

import se.jaldenex.xml.XMLNode;

public class TimeEditVersion {
	
	private static final String VERSION = "86.31";
	private static final String LANGUAGE_VERSION = "2.0";

	public static final TimeEditVersion CURRENT = new TimeEditVersion();
	
	private final int majorVersion;
	private final int minorVersion;
	private final int langMajorVersion;
	private final int langMinorVersion;
	
	private TimeEditVersion() {
		majorVersion = getMajorVersion(VERSION);
		minorVersion = getMinorVersion(VERSION);
		langMajorVersion = getMajorVersion(LANGUAGE_VERSION);
		langMinorVersion = getMinorVersion(LANGUAGE_VERSION);
	}

	public boolean needsUpgrade(int version) {
		return version >= majorVersion;
	}

	/**
	 * With majorFixed set, only the major numbers must match. Otherwise the minor must also be at
	 * least the current language minor: for language 2.0, a caller's 2.3 passes and 3.0 fails.
	 */
	public boolean isValidLanguageVersion(int major, int minor, boolean majorFixed) {
		if (majorFixed) {
			return langMajorVersion == major;
		}
		else {
			return major == langMajorVersion && minor >= langMinorVersion;
		}
	}
	
	public String getVersionString() {
		return getVersion(majorVersion, minorVersion);
	}

	public String getLangVersionString() {
		return getVersion(langMajorVersion, langMinorVersion);
	}

	public XMLNode toXML() {
		final XMLNode retValue = new XMLNode("version");
		
		retValue.addChild("major", Integer.valueOf(majorVersion));
		retValue.addChild("minor", Integer.valueOf(minorVersion));
		
		return retValue;
	}
	
	@Override
	public String toString() {
		return getVersion(majorVersion, minorVersion);
	}

	
	private static String getVersion(int major, int minor) {
		return major + "." + minor;
	}

	
	/**
	 * Parses the text before the first dot, or the whole string if it has no dot, so "2.0" gives
	 * 2. Text that is not a number gives 0, as does any unparsable minor below.
	 */
	private static int getMajorVersion(String version) {
		int pos = version.indexOf('.');
		
		try {
			return Integer.parseInt(pos != -1 ? version.substring(0, pos) : version);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	
	private static int getMinorVersion(String version) {
		int pos = version.indexOf('.');
		
		try {
			return pos != -1 ? Integer.parseInt(version.substring(pos + 1)) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
