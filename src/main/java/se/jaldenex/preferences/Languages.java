package se.jaldenex.preferences;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import se.jaldenex.general.ResourceHelper;
import se.jaldenex.xml.XMLNode;
import se.jaldenex.xml.XMLParser;

/**
 * Class for reading all available language files.
 */
public class Languages
{
	// Where all language files are stored
	private static final String LANGUAGE_PACKAGE = "se.jaldenex.language";
	// Character to use to separate language and country codes in a
	// language id.
	private static final char LANGUAGE_SEPARATOR = '-';
	// File name extension for TimeEdit language files
	private static final String LANGUAGE_EXTENSION = "xml";
	// Language code of the default language, if no other language is
	// specified.
	private static final String DEFAULT_LANGUAGE = "en";
	// Encoding used when printing language data
	private static final String PRINT_ENCODING = "UTF-8";

	
	/**
	 * An empty subset means no filtering, so every language file is loaded.
	 */
	public static Languages newInstance() throws LanguageException
	{	return newInstance(new String[0]);	}
	
	/**
	 * Filtering applies only if the first entry is non-null and non-empty. Ids are compared with
	 * getId ignoring case. The first entry also becomes the default language id.
	 */
	private static Languages newInstance(String[] subSet)
		throws LanguageException
	{
		// If search is limited to small number of languages
		boolean limitSearch = (subSet != null) && (subSet.length != 0)
			&& (subSet[0] != null) && !subSet[0].equals("");
		
		// Retrieve all keys from the class loader
		List<String> allFiles =
			ResourceHelper.getResourcesInPackage(LANGUAGE_PACKAGE,
				LANGUAGE_EXTENSION);
		List<Language> readLanguages = new LinkedList<Language>();
	
		// Read the language data from the files
		if (allFiles != null)
			for (String fileName : allFiles)
			{
				// Every file is parsed and validated before filtering, so an invalid file throws
				// even when it would be filtered out.
				Language lang = createLanguageFromFile(fileName);
		
				// Check if we should consider this language
				if (limitSearch)
				{
					// Stays true only when no id in the subset matched this language.
					boolean m = true;
					for (String id : subSet)
						if (lang.getId().equalsIgnoreCase(id))
							m = false;
					
					if (m)
						lang = null; // Filtered out
				}
					
				if (lang != null)
					readLanguages.add(lang);
			}
		
		// Create language collection from (filtered) values
		return new Languages((limitSearch ? subSet[0] : null), readLanguages);
	}
	
	/**
	 * Creates a set of languages for the specified language.
	 * The default locale will be used to select a language, if none
	 * with the specified locale could not be found, the default
	 * language (English) will be used instead.
	 * 
	 * @return the language instance for the system's default language,
	 *         if available, or English.
	 * @throws LanguageException if no language files exits at all.
	 */
	public static Language newLanguage() throws LanguageException
	{	return newLanguage((Locale)null);	}
	/**
	 * Creates a set of languages for the specified language.
	 * If no language could be found for the given local, the default
	 * language (English) will be used instead.
	 * 
	 * @param locale the locale of the language, may be null to specify
	 *               the default locale.
	 * @return the language instance for the given locale, if available,
	 *         or English.
	 * @throws LanguageException if no language files exits at all.
	 */
	public static Language newLanguage(Locale locale) throws LanguageException
	{
		// Use system's default locale if none is specified
		if (locale == null)
			locale = Locale.getDefault();
		
		// Retrieve language id from locale
		return newLanguage(getLanguageId(locale));
	}
	
	/**
	 * Creates a set of languages for the specified language.
	 * If no language could be found for the given language id, a 
	 * default language will be selected.
	 * 
	 * @param languageId the id of the interested language, of the
	 *                   format "code-country", where "code" is
	 *                   the two letter language code (like "en")
	 *                   and "country" is the optional two letter
	 *                   country code (like "US"). If only a language
	 *                   is given, "code-country" can be written just as
	 *                   "code", example "en-US" or "en". If empty or null,
	 *                   the system's default locale is used.
	 * @return the language instance for the given id, if available.
	 */
	public static Language newLanguage(String languageId) throws LanguageException
	{
		// Every call re-reads and re-validates all language files.
		Languages languages = newInstance();
		if ((languageId != null) && !languageId.equals(""))
			return languages.getLanguage(languageId);
		return languages.getLanguage(Locale.getDefault());
	}
	

	// The loaded languages
	private final LinkedList<Language> languages;
	/**
	 * Has the form "en" or "sv-se". It only decides which language is placed first in the list.
	 */
	private final String defaultLanguage;

	/**
	 * Initializes the language map with loaded languages.
	 * 
	 * @throws LanguageException If no language has the current minor
	 *         version or a language is added twice.
	 */
	private Languages(String defaultLangCode,
		List<Language> languageSet) throws LanguageException
	{
		// Remember default language (if specified)
		defaultLanguage = (defaultLangCode != null) ?
			defaultLangCode : DEFAULT_LANGUAGE;
		// Create language list
		languages = new LinkedList<Language>();
		// Determines if at least one language has minor version matching the current version
		boolean curMinor = true;

		// Check the versions of all supported languages
		if (languageSet != null)
			for (Language language : languageSet)
			{
				// At least one language must match the current version exactly, minor included.
				// Single files were accepted with a lower minor. A null or empty set leaves
				// curMinor true and throws.
				if (language.isValidVersion(TimeEditVersion.CURRENT, false))
					curMinor = false;
			}
		
		// Check for errors
		if (curMinor)
			throw new LanguageException("At least one language must have the " +
				"current minor version");
		
		// The order matters here: add puts the default language first, and addSecondaryLabels uses
		// list order to pick fallbacks.
		for (Language l : languageSet)
			add(l);
		
		// Add primary language labels to secondary languages
		addSecondaryLabels();
	}
	
	/**
	 * Adds the given language to this language set.
	 * The default language is put first.
	 * 
	 * @param language the language to add (may be null).
	 * @return true if the language was added, false if the given
	 *         language was null.
	 * @throws LanguageException if the given language has
	 *         already been added to the set.
	 */
	private boolean add(Language language) throws LanguageException
	{
		// Can't add a null language
		if (language == null)
			return false;
		
		// Don't add duplicate languages
		if (languages.contains(language))
			throw new LanguageException("Duplicate language");
			
		// Add language
		if (isDefaultLanguage(language))
			languages.addFirst(language);
		else
			languages.add(language);
			
		// Input was valid
		return true;
	}
	
	/**
	 * The id is split at the last separator: "sv-se" gives "sv" and "se", "en" gives "en" and "".
	 * The comparison is case-sensitive.
	 */
	private boolean isDefaultLanguage(Language lang)
	{
		if (defaultLanguage == null)
			return false;
		
		// Read default language id components
		int i = defaultLanguage.lastIndexOf(LANGUAGE_SEPARATOR);
		String defaultCode;
		String defaultCountry;
		
		// Get language code and country code
		if (i != -1)
		{
			defaultCode = defaultLanguage.substring(0, i);
			defaultCountry = defaultLanguage.substring(i + 1);
		}
		else
		{
			defaultCode = defaultLanguage;
			defaultCountry = "";
		}
		
		// Compare default language with language object
		return defaultCode.equals(lang.getCode())
			&& defaultCountry.equals(lang.getCountry());
	}
	
	// Add secondary language labels. Each language gets the labels it is
	// missing from the languages placed before it in the list.
	private void addSecondaryLabels()
	{
		// Each language takes fallbacks from every earlier one, earliest first. Because
		// addSecondary keeps the first value per key, the default language wins. Example: in [en,
		// sv, de], de takes en's labels, then sv's labels only for keys en lacks.
		Language[] la = languages.toArray(new Language[0]);
		
		for (int i = 0; i < la.length - 1; i++)
			for (int j = i+1; j < la.length; j++)
				la[j].addSecondary(la[i]);
	}
	
	/**
	 * Retrieves the default language.
	 * 
	 * @return The default language, null if none specified.
	 */
	public Language getDefaultLanguage()
	{
		// This is the language matching the default id if one was loaded, otherwise the earliest
		// one added.
		if (languages.size() != 0)
			return languages.getFirst();
		else
			return null;
	}
	
	/**
	 * Retrieves the language created from the given locale.
	 * This will set the language code and country code according to the
	 * two letter code of the given locale rounded down to all lowercase.
	 * If no language could be found, the default language will be used.
	 * 
	 * @param locale Locale to create the language from, must contain
	 *        a two letter language code.
	 * @return A new instance of the class according to the given locale, or the
	 *         default language if no one could be created.
	 */
	public Language getLanguage(Locale locale)
	{	return getLanguage(getLanguageId(locale));	}
	
	/**
	 * Retrieves the language with the given code "code-country".
	 * If no language was found, this will return the first language
	 * in the list or null if it is empty.
	 * 
	 * @param id Combination of the two letter language code and country code
	 *        separated with LANGUAGE_SEPARATOR. The second part of the string
	 *        (the country code) is optional, i.e. "sv" (Swedish) or "sv-se" (Swedish 
	 *        for Sweden).
	 * @return The language file corresponding to the given language code,
	 *         or the first language if none found.
	 */
	public Language getLanguage(String id)
	{
		return getLanguage(id, (Language)null);
	}

	/**
	 * Retrieves the language with the given code "code-country".
	 * If no language was found, the given default language will be returned.
	 * 
	 * @param id Combination of the two letter language code and country code
	 *        separated with LANGUAGE_SEPARATOR. The second part of the string
	 *        (the country code) is optional, i.e. "sv" (Swedish)
	 *        or "sv-se" (Swedish for Sweden).
	 * @param defaultLanguage the language object to return if no appropriate is found.
	 * @return The language file corresponding to the given language code, or
	 *         the default language if it could not be found.
	 */
	public Language getLanguage(String id, Language defaultLanguage)
	{
		String code, cntry;

		// Retrieve language code and country code
		if (id == null)
			id = "";

		// Splits at the last separator, so "sv-se" gives code "sv" and country "se". An id without
		// a separator is treated as a code only.
		int i = id.lastIndexOf(LANGUAGE_SEPARATOR);

		if (i != -1)
		{
			code = id.substring(0, i);
			cntry = id.substring(i + 1);
		}
		else
		{
			code = id;
			cntry = "";
		}
		
		return getLanguage(code, cntry, defaultLanguage);
	}
	
	/**
	 * Retrieves the language with the given code "code-country".
	 * If no language was found, this will return the first language
	 * in the list or null if it is empty.
	 * 
	 * @param code two letter language code (as in English, German etc.).
	 * @param country two letter country code for the country (as in USA, UK etc.).
	 * @return The language file corresponding to the given language code,
	 *         or the default language if it could not be found.
	 */
	public Language getLanguage(String code, String country)
	{
		return getLanguage(code, country, null);
	}

	/**
	 * Retrieves the language with the given code "code-country".
	 * If no language was found, this will return the given default language,
	 * if it is null the first language in the list or null if it is empty.
	 * 
	 * @param code two letter language code (as in English, German etc.).
	 * @param country two letter country code for the country (as in USA, UK etc.).
	 * @param defaultLanguage the language object to return if no appropriate is found.
	 * @return The language file corresponding to the given language code,
	 *         or the default language if it could not be found.
	 */
	public Language getLanguage(String code, String country, Language defaultLanguage)
	{
		// Rating 3 means code and country match, and 2 means the code matches a language with no
		// country. Rating 1 means an alternative name equals the code. Because the check is
		// strictly greater, the first language in list order wins a tie.
		int rating = 0;
		Language result = defaultLanguage;
		
		// No request gives the default language
		if ((code == null) || code.equals(""))
			;
		else
		{
			// Country code not given
			if (country == null)
				country = ""; // Country code can be empty

			// Find language that corresponds the best
			for (Language lang : languages)
				// Matching language code
				if (lang.getCode().equals(code))
				{
					// Matching country code has higher priority
					if (lang.getCountry().equals(country))
					{
						// An empty requested country matches a language with an empty country
						// here, at rating 3.
						if (3 > rating)
						{
							rating = 3;
							result = lang;
						}
					}
					else if (lang.getCountry().equals(""))
					{
						// If country doesn't match, but
						// the country in file is empty it
						// will work as well
						if (2 > rating)
						{
							rating = 2;
							result = lang;
						}
					}
				}
				else
				{
					// Check for matching alternative name
					boolean alt = false;
					
					// Alternative names are checked only for languages whose code differs. They
					// are compared case-sensitively against the requested code, so "Svenska" can
					// select a file listing it.
					for (String altStr : lang.getAlt())
						alt = (alt || code.equals(altStr));
						
					// Accept matching alternative names as fall-back
					if (alt)
						if (1 > rating)
						{
							rating = 1;
							result = lang;
						}
				}
		}
			
		// If no language was given or found, fall back to first
		// available language
		if (result == null)
			if (languages.size() != 0)
			{
				// The first language is used only when no match was found and no explicit default
				// was passed.
				result = languages.getFirst();
			}

		return result;
	}

	/**
	 * Adds the language ids and names to the lists specified as arguments.
	 * 
	 * @param ids list of added ids.
	 * @param names list of added names.
	 */
	public void getSupportedLanguages(List<String> ids, List<String> names)
	{
		for (Language language : languages)
		{
			if (ids != null)
				ids.add(language.getId());
			if (names != null)
				names.add(language.getName());
		}
	}
	
	/**
	 * Generates an XML string that represents the languages.
	 * 
	 * @return a string representing this languages.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Print all languages
		for (Language language : languages)
			sb.append(language.toXML().toString());

		return sb.toString();
	}

	/**
	 * Computes the language id string, taking a locale as input.
	 * 
	 * @param locale the two letter language code and two letter country code
	 *               the local.
	 * @return A string of the form "code-country".
	 */
	private static String getLanguageId(Locale locale)
	{
		// Initialize default values
		if (locale == null)
			return null;

		// The code and country are lower-cased, so Locale sv_SE gives "sv-se". A locale with an
		// empty language gives "", and newLanguage(String) then falls back to the system locale.
		String code = null;
		String cntry = null;

		// Retrieve code and country from locale
		if (locale != null)
		{
			code = locale.getLanguage();
			cntry = locale.getCountry();

			if (code != null)
				code = code.toLowerCase();
			if (cntry != null)
				cntry = cntry.toLowerCase();
		}

		StringBuilder sb = new StringBuilder();

		// Generate language id
		if (code != null)
			sb.append(code);
		if (cntry != null)
			if (!cntry.equals(""))
			{
				sb.append(LANGUAGE_SEPARATOR);
				sb.append(cntry);
			}

		return sb.toString();
	}

	/**
	 * Reads a language from an XML file.
	 * 
	 * @param fileName File name to read.
	 * @return the language read from the file.
	 * @throws LanguageException If the language file is invalid or
	 *         does not exist.
	 */
	private static Language createLanguageFromFile(String fileName)
		throws LanguageException
	{
		XMLNode node = null;
		
		try
		{
			// Any failure to open or parse the resource leaves node null and is reported as an
			// invalid file.
			InputStream is = ResourceHelper.getResourceAsStream(LANGUAGE_PACKAGE, fileName);
			node = XMLParser.parse(is);
			is.close();
		}
		catch (Exception e) { }
		
		if (node == null)
			throw new LanguageException("Invalid language file \"" +
				fileName + "\"");
		
		Language l = new Language(node);
		
		if (!l.isValid())
			throw new LanguageException("Invalid language file \"" +
				fileName + "\"");
		
		// A lower minor version is accepted here. The constructor still requires at least one
		// language with the exact current version.
		if (!l.isValidVersion(TimeEditVersion.CURRENT, true))
			throw new LanguageException("Invalid language version for \"" +
				l.getId() + "\"");
			
		return l;
	}
	
	/**
	 * Retrieves a list of all language tags available in any of the languages.
	 */
	private List<String> getAllTags()
	{
		// This is the union of all lower-case keys across the languages, sorted alphabetically.
		LinkedList<String> labels = new LinkedList<String>();
		
		for (Language language : languages)
			for (String label : language.labelSet())
				if (!labels.contains(label))
					labels.add(label);
		
		Collections.sort(labels);
		return labels;
	}
	
	/**
	 * Retrieves a list of all language tags that are missing from
	 * at least one language.
	 * 
	 * @param list List to contain the missing labels.
	 * @param toList Indicates whether to add every label, not only the
	 *        missing ones.
	 */
	private void getMissingLanguageTags(List<String> list, boolean toList)
	{
		for (String id : getAllTags())
		{
			// Count how many langauges include this id
			int occurrences = 0;
			
			// When toList is true the count is skipped and every tag is listed. Otherwise a tag is
			// listed only when some language lacks it.
			if (!toList)
			{
				for (Language language : languages)
					if (language.getRaw(id) != null)
						occurrences++;
			}

			// Add id to missing, if missing in at least one language
			if ((occurrences != languages.size()) || toList)
				list.add(id);
		}
	}
	
	/**
	 * Retrieves the values of the given elements for all languages,
	 * ordered such that the most filled language is first.
	 * 
	 * @return XMLNode
	 */
	private XMLNode getLanguageValuesXML(List<String> missing)
	{
		// Do not continue if nothing is missing
		if (missing.size() == 0)
			return null;
		
		// Indexed by position in languages. indexOf uses equals on code and country, which are
		// unique because duplicates are rejected.
		int[] occurArray = new int[languages.size()];

		// Count number of occurrences of the missing elements
		int i = 0;
		for (Language language : languages)
		{
			int o = 0;
			
			for (String id : missing)
				if (language.getRaw(id) != null)
					o++;
			
			occurArray[i] = o;
			i++;
		}
		
		List<Language> orderedLanguages = new LinkedList<Language>();
		
		// Order languages
		for (Language language : languages)
		{
			// Number of occurrences
			int o = occurArray[languages.indexOf(language)];
			
			// Insert the language before the first language with
			// less occurrences of the missing elements
			int index = 0;
			// A language goes after all languages with an equal or higher count, giving a stable
			// descending order. Example: counts 2, 5, 5 give the order 5, 5, 2, with the two fives
			// in their original order.
			for (Language oLanguage : orderedLanguages)
				if (o <= occurArray[languages.indexOf(oLanguage)])
					index++;
				else
					break;
				
			if (index == orderedLanguages.size())
				orderedLanguages.add(language);
			else
				orderedLanguages.add(index, language);
		}
		
		// Write the comparison of the languages
		XMLNode xmlNode = new XMLNode("timeedit");
		
		for (String id : missing)
		{
			// Add item
			XMLNode item = xmlNode.addChild("item");
			// There is one value per language. getRaw gives null for a language that lacks the id.
			item.addChild("id", id);

			for (Language language : orderedLanguages)
			{
				// Add value
				item.addChild("value", language.getRaw(id))
					.addAttribute("lang", language.getName());
			}
		}
		
		return xmlNode;
	}

	/**
	 * Prints all missing language elements of translation languages
	 * as an XML file to the given stream.
	 * 
	 * @param stream to which the translation template will be written.
	 * @param id ids of the languages that are loaded, the first one is
	 *           used as default language (may be null).
	 * @param toXml indicates whether to return all language elements.
	 * @throws LanguageException if languages or missing elements could
	 *         not be read.
	 */
	public static void printLanguageXml(PrintStream stream,
		String[] id, boolean toXml)
		throws LanguageException
	{
		// Read language id (if specified)
		Languages languages = newInstance(id);
		
		// Compute what is missing
		LinkedList<String> missing = new LinkedList<String>();
		// With toXml true, every tag is included, which produces a full template rather than only
		// the gaps.
		languages.getMissingLanguageTags(missing, toXml);
		
		// Convert the DOM structure of the language entries to XML
		// and print it to the stream.
		XMLNode valuesXml = languages.getLanguageValuesXML(missing);
		// Null only when the tag list is empty.
		if (valuesXml != null)
			XMLParser.toStream(stream, valuesXml, true, PRINT_ENCODING);
		else
			stream.println("No missing strings");
	}

	public static void printSupportedLanguages(PrintStream stream)
		throws LanguageException
	{
		// Read in all languages
		Languages languages = newInstance();
	
		// Create lists for containing all ids and names
		List<String> ids = new LinkedList<String>();
		List<String> names = new LinkedList<String>();
		languages.getSupportedLanguages(ids, names);
	
		// Create an iterator for each list
		Iterator<String> i1 = ids.iterator();
		// Both lists are filled in the same loop, so they have equal length and stay in step.
		Iterator<String> i2 = names.iterator();
		
		// Print all ids and names separated by "/", one language per line
		while (i1.hasNext())
		{
			stream.print(i1.next());
			stream.print("/");
			stream.print(i2.next());
			stream.println();
		}
	}

	/**
	 * The language is chosen through newLanguage, so an unknown id falls back to the system locale
	 * or the first language.
	 */
	public static void printLanguageXml(PrintStream stream, String id)
		throws LanguageException
	{
		// Print language id as stored in internal XML format
		XMLParser.toStream(stream, newLanguage(id).toXML(), true, PRINT_ENCODING);
	}

	public static void printLanguageProperties(PrintStream stream, Locale locale)
	{
		// Make sure locale is defined
		if (locale == null)
			locale = Locale.getDefault();
		
		// Retrieve properties from the locale
		try
		{
			// Language and country properties
			stream.println("Language: " + new String(locale.getDisplayLanguage().getBytes(PRINT_ENCODING)));
			// Each value is encoded as UTF-8 and then decoded with the platform default charset
			// before printing.
			stream.println("Country: " + new String(locale.getDisplayCountry().getBytes(PRINT_ENCODING)));

			String s = new String(locale.getDisplayVariant().getBytes(PRINT_ENCODING));
			if (!s.equals(""))
				stream.println("Variant: " + s);

			stream.println("Language code: " + new String(locale.getLanguage().toLowerCase().getBytes(PRINT_ENCODING)));
			stream.println("Country code: " + new String(locale.getCountry().toLowerCase().getBytes(PRINT_ENCODING)));
			
			s = new String(locale.getVariant().toLowerCase().getBytes(PRINT_ENCODING));
			if (!s.equals(""))
				stream.println("Variant code: " + s);
		}
		catch (UnsupportedEncodingException e) { }
	}
}
