/*
 * Holds the supported language codes and the message bundle. setLocale changes the JVM default
 * locale and reloads the messages bundle, which getString reads. The bundle starts null, so
 * setLocale must run before getString.
 */
package allevo;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Locale
{
	/** Private constructor to prevent instantiation of this class. */
	private Locale()
	{
	}

	/** The list of supported locales. */
	private static final String[] locales = {
			"en",			// English (*)
			"it"			// Italian
	};

	/** Select the proper locale. */
	public static String getMatchingLocale(String desired)
	{
		// Matches the first two letters ignoring case, so IT_ch gives it; no match falls back to
		// en.
		for ( int i=0; i<locales.length; i++ )
			if ( locales[i].regionMatches(true, 0, desired, 0, 2) )
				return locales[i];
		return locales[0];
	}

	/** Retrieve available locale names. */
	public static void retrieveLocaleNames(List list)
	{
		// Entries follow the order of locales, so a list index can go straight to setLocale(int).
		for ( int i=0; i<locales.length; i++ )
			list.add(new java.util.Locale(locales[i]).getDisplayLanguage());
	}
	
	/** Sets specified locale. */
	public static void setLocale(int listIndex)
	{
		for ( int i=0; i<locales.length; i++ )
			if ( i == listIndex )
			{
				setLocale(locales[i]);
				break;
			}
	}
	
	/** Sets specified locale. */
	public static void setLocale(String code)
	{
		java.util.Locale.setDefault(new java.util.Locale(code));
		repo = ResourceBundle.getBundle("messages");
	}

	/** Retrieves the message bundle. */
	public static String getString(String key)
	{
		try 
		{
			return repo.getString(key);
		}
		catch (MissingResourceException e) 
		{
			// A missing key comes back as !key!.
			return "!" + key + "!";
		}
	}

	public static String getLocale() {
		return java.util.Locale.getDefault().getLanguage();
	}

	private static ResourceBundle repo = null; 
}
