/*
 * Formats a message from the resource bundle named by setDefaultBaseName, which must be called
 * before get; arguments fill the pattern through MessageFormat.
 */
package welrodex.solr;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Looks up a message by its key in the default bundle and fills in its arguments ({0}, {1}).
 */
public class Messages {
	
	public static void setDefaultBaseName(String baseName) {
		defaultBaseName = baseName;
	}
	
	public static String get(String key, Object... args) {
		return MessageFormat.format(ResourceBundle.getBundle(defaultBaseName).getString(key), args);
	}
	
	/**
	 * Null until setDefaultBaseName runs, and ResourceBundle.getBundle throws NullPointerException
	 * for a null name.
	 */
	private static String defaultBaseName;
	
}
