package se.jaldenex.preferences;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import se.jaldenex.xml.XMLNode;

/**
 * Contains the actual language and which country the language is adopted for.
 * Alternative names (Swedish, Svenska, Svensk) also mentioned in the file that
 * containing the translations.
 * 
 * The class can add labels for a secondary language to values that
 * are missing in the primary language.
 * 
 * If a label is not found null is returned.
 * 
 * The {123} syntax is replaced with the parameter in the argument[123],
 * a backslash escapes the following character.
 */
public class Language
{
	// Format characters for language strings
	private static char ESCAPE_CHAR = '\\';
	private static char PARAM_START_CHAR = '{';
	private static char PARAM_END_CHAR = '}';
	private static String DIGITS = "0123456789";

	// Fields used for the XML representation of a language
	public static final String TAG_NAME = "timeedit";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String CODE_ATTRIBUTE = "code";
	public static final String COUNTRY_ATTRIBUTE = "country";
	public static final String VERSION_ATTRIBUTE = "version";
	public static final String ALT_ATTRIBUTE = "alt";
	public static final String ITEM_TAG = "item";
	public static final String ID_TAG = "id";
	public static final String VALUE_TAG = "value";

	// The string values by key. The key is in lower case.
	private final HashMap<String, String> values;
	// The secondary string values by key, taken from other languages.
	private final HashMap<String, String> secondaryValues;
	// Type of the language form, i.e. "Svensk"
	private final String name;
	// Two character code, i.e. "sv" for Swedish
	private final String code;
	// Two letter country code, i.e. "se" for Sweden
	private final String country;
	// Alternative language names, i.e. "Svenska"
	private final List<String> alt;
	// Language file major version number
	private final int majorVersion;
	// Language file minor version number
	private final int minorVersion;

	/**
	 * Creates an empty language the given language type.<br>
	 * The string version number is computed from the major and minor numbers as
	 * "&lt;major&gt;.&lt;minor&gt;".
	 * 
	 * @param name Type of the language.
	 * @param code Two letter code of the language.
	 * @param country Two letter country code of the language (null for no
	 *        country)
	 * @param majorVersion Major version of the file.
	 * @param minorVersion Minor version of the file.
	 * @param alternativeNames Array with alternative names for the language
	 *        (null for none)
	 */
	public Language(String name, String code, String country,
		int majorVersion, int minorVersion, String[] alternativeNames)
	{
		// Remember this language type
		this.name = (name != null) ? name : "";
		// Null arguments become "", so getId, equals and isValid can call equals on these fields
		// without null checks.
		this.code = (code != null) ? code : "";
		this.country = (country != null) ? country : "";
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;

		// Add alternative names
		alt = new LinkedList<String>();
		if (alternativeNames != null)
			for (String a : alternativeNames)
				alt.add(a);

		// Create empty values
		values = new HashMap<String, String>();
		secondaryValues = new HashMap<String, String>();
	}
	
	/**
	 * Creates a language where the values has been loaded from the
	 * given XML node.
	 * 
	 * @param node XML node with the language information.
	 */
	public Language(XMLNode node)
	{
		// Language file keys
		String name, code, country;
		int majorVersion, minorVersion;
		String[] alternativeNames;

		// Init variables
		name = code = country = "";
		majorVersion = minorVersion = 0;
		alternativeNames = null;
		
		// Read information from XML node
		if (node != null)
		{
			name = node.getAttribute(NAME_ATTRIBUTE);
			code = node.getAttribute(CODE_ATTRIBUTE);
			country = node.getAttribute(COUNTRY_ATTRIBUTE);
			String version = node.getAttribute(VERSION_ATTRIBUTE);
			String alt = node.getAttribute(ALT_ATTRIBUTE);
			
			// The alt attribute is split on commas without trimming, so "Svenska, Svensk" stores "
			// Svensk" with its leading space.
			if (alt != null)
				alternativeNames = alt.split(",");
			
			// The version has the form "major.minor", for example "3.12" gives 3 and 12. Without a
			// dot both stay 0. If only the minor part fails to parse, the parsed major is kept.
			int d = version.indexOf(".");
			
			if (d != -1)
				try
				{
					majorVersion = Integer.parseInt(version.substring(0, d));
					minorVersion = Integer.parseInt(version.substring(d + 1));
				}
				catch (Exception e) { }
		}

		// Remember language information
		this.name = (name != null) ? name : "";
		this.code = (code != null) ? code : "";
		this.country = (country != null) ? country : "";
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		
		// Initialize alternative language string
		alt = new LinkedList<String>();
		if (alternativeNames != null)
			for (String a : alternativeNames)
				alt.add(a);
		
		// Load values
		values = new HashMap<String, String>();

		if (node != null)
			for (int i = 0; i < node.getNumberOfChildren(); i++)
			{
				// Only children with both an id and a value are stored. A later id that equals an
				// earlier one ignoring case replaces it.
				XMLNode child = node.getChild(i);
				String id = child.findChildValue(ID_TAG);
				if (id != null)
				{
					String value = child.findChildValue(VALUE_TAG);
					if (value != null)
						add(id, value);
				}
			}
			
		secondaryValues = new HashMap<String, String>();
	}

	// Retrieves language name
	public String getName()
	{	return name;	}	
	// Retrieves language code
	public String getCode()
	{	return code;	}	
	// Retrieves language country code
	public String getCountry()
	{	return country;	}	
	// Retrieves all alternative names for the language
	public List<String> getAlt()
	{	return new LinkedList<String>(alt);	}
	// Retrieves language id (code + optional "-" + country code)
	public String getId()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(code);

		// Gives the code alone or "code-country", for example "sv" or "sv-se".
		if (!country.equals(""))
		{
			sb.append("-");
			sb.append(country);
		}

		return sb.toString();
	}

	/**
	 * Adds a key value to the language. If the value is null the key will not
	 * be added.
	 * 
	 * @param key Identification for the language value.
	 * @param value The language value for the id.
	 */
	private void add(String key, String value)
	{
		if ((key != null) && (value != null))
		{
			// CRLF must be replaced before a lone CR. In the other order "\r\n" would become
			// "\n\n".
			value = value.replaceAll("\r\n", "\n");
			value = value.replaceAll("\r", "\n");

			// Keys are stored in lower case, so get and getRaw lower-case the requested key to
			// match.
			values.put(key.toLowerCase(), value);
		}
	}
	
	/**
	 * Adds a secondary language. If this language does not implement a
	 * certain value, the corresponding value in the secondary language
	 * will be used instead.
	 * 
	 * @param sec Secondary language.
	 */
	public void addSecondary(Language sec)
	{
		// A key is taken only if neither map has it yet. The first secondary language added wins
		// for each key, and later ones only fill the gaps left. Values are copied unformatted;
		// placeholders are expanded later by get().
		for (String key : sec.values.keySet())
			if (!values.containsKey(key) && !secondaryValues.containsKey(key))
				secondaryValues.put(key, sec.values.get(key));
	}

	/**
	 * Retrieves a language value for the given key.
	 * 
	 * @param key Identification for the language value.
	 * @param args Optional arguments to insert into the language string.
	 * 
	 * @return The value identified by the key, null if it was not found.
	 */
	public String get(String key, Object... args)
	{
		String str = null;
		
		// Retrieve the language string
		if (key != null)
		{
			key = key.toLowerCase();
			str = values.get(key);
			if (str == null)
				str = secondaryValues.get(key);
		}
		
		if (str == null)
			return null;

		StringBuilder sb = new StringBuilder();
		// State -1 is plain text and -2 means the next character is taken literally. A value of 0
		// or more is the parameter index read so far inside braces. Example: "Hi {12}" goes from 0
		// to 1 to 12, then '}' appends args[12].
		int state = -1;

		// Find all {#} sequences
		// Backslash is escape character
		for (char ch : str.toCharArray())
			if (state == -1) // Text outside {#} sequence
			{
				if (ch == PARAM_START_CHAR) // Start of parameter
					state = 0;
				else if (ch == ESCAPE_CHAR) // Escape character
					state = -2;
				else
					// Normal character
					sb.append(ch);
			}
			else if (state == -2) // Escaped character
			{
				sb.append(ch);
				state = -1;
			}
			else
			// Text inside {#} sequence
			{
				if (ch == PARAM_END_CHAR) // End of parameter
				{
					// An index at or beyond args.length drops the placeholder and writes nothing
					// in its place.
					if (state < args.length)
						sb.append(args[state]);
					state = -1;
				}
				else
				{
					// Non-digit characters inside braces are skipped, so "{a1}" reads as index 1.
					// Text after an unclosed brace or a final backslash is dropped.
					int i = DIGITS.indexOf(ch);
					if (i != -1)
						state = state * 10 + i;
				}
			}

		return sb.toString();
	}
	
	/**
	 * Like get(.) the method retrieves a language value for the given key,
	 * but does not use the secondary language as fall back and the
	 * string is returned simply as is without any special character
	 * formatting.
	 */
	public String getRaw(String id)
	{
		// Only the primary values are looked up, never the secondary ones.
		return (id != null) ? values.get(id.toLowerCase()) : null;
	}
	
	/**
	 * This is the live key set of the primary map. Removing from it removes labels from this
	 * language.
	 */
	public Set<String> labelSet() { return values.keySet(); }
	
	/**
	 * The country may be empty, but the name, the code and at least one label are required.
	 */
	public boolean isValid()
	{	return !name.equals("") && !code.equals("") && (values.size() != 0);	}
	public boolean isValidVersion(TimeEditVersion version, boolean acceptLessMinor)
	{	return version.isValidLanguageVersion(majorVersion, minorVersion, acceptLessMinor);	}

	/**
	 * Generates an XML node that represents this language.
	 * 
	 * @return the XML node representing the language.
	 */
	public XMLNode toXML()
	{
		Map<String, String> map = new TreeMap<String, String>();
		// Keys are already lower case. The TreeMap only sorts the items by id, so output order is
		// stable.
		for (String key : values.keySet())
			map.put(key.toLowerCase(), values.get(key));

		XMLNode node = new XMLNode(TAG_NAME);
		
		// Add attributes
		node.addAttribute(NAME_ATTRIBUTE, name);
		node.addAttribute(CODE_ATTRIBUTE, code);
		node.addAttribute(COUNTRY_ATTRIBUTE, country);
		// Written as "major.minor", the form the XML constructor parses back.
		node.addAttribute(VERSION_ATTRIBUTE, new StringBuilder().append(majorVersion).append(".").append(minorVersion));

		// Add all language items
		for (String key : map.keySet())
		{
			XMLNode item = node.addChild(ITEM_TAG);
			item.addChild(ID_TAG, key);
			item.addChild(VALUE_TAG, map.get(key));
		}

		return node;
	}

	// Returns if language object has same language and country code
	@Override public boolean equals(Object object)
	{
		if (object instanceof Language)
		{
			Language lang = ((Language)object);
			// Only the code and country decide equality; the name, alternative names and labels
			// are ignored. Languages relies on this to reject duplicates.
			return code.equals(lang.code) && (country.equals(lang.country));
		}
		
		return false;
	}

	// Retrieves a String representation of the language
	@Override public String toString()
	{
		String str = name + " (" + code;
		
		if (!country.equals(""))
			str += "-" + country;
		
		return str + ")";
	}
}
