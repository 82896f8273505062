package com.ibm.rdm.fronting.server.services.counters.internal;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.osgi.util.NLS;

/**
 * Utility class for retrieval of translated strings.
 * 
 * This class retrieves a string from the indicated bundle by looking it up in
 * the following order:
 * <ol>
 * <li>Locale based on locales available through {@link #getLocales()}</li>
 * <li>English</li>
 * </ol>
 */
public class ClientMessages {
	/** String returned when the message bundle used in an invocation can't be located. */
	private static final String MISSING_BUNDLE = "!Missing bundle {0}!"; //$NON-NLS-1$
	
	/** String returned when the message key used in an invocation can't be located. */
	private static final String MISSING_KEY = "!{0}!";

	/**
	 * Cache for Translation class loaders indexed by class loader.
	 */
	private static Map<ClassLoader, LocaleLookupClassLoader> cache =
		new WeakHashMap<ClassLoader, LocaleLookupClassLoader>();
	
	/**
	 * Verifies if given key is used when it shouldn't be.
	 * 
	 * Checks for the condition upon a failed key lookup. If the same key,
	 * maybe with or without "_NoId." prepended, is present in the bundle
	 * we throw an Exception because the message key is being used wrong.
	 * 
	 * @param key requested message key
	 * @param resourceBundle bundle to check applicability
	 */
	private static void checkForWrongKey(String key, ResourceBundle resourceBundle)
	{
		// Keys with and without this prefix are treated as mutually exclusive. Finding the
		// alternate form means the caller used the wrong one.
		String prefix = "_NoId.";
		boolean prefixExists = key.startsWith(prefix);
		String newKey = prefixExists ? key.substring(prefix.length()) : prefix + key;
		try
		{
			resourceBundle.getString(newKey);
			String error = String.format("The message key \"%s\" is wrong. It should be \"%s\".", key, newKey);
			// Thrown only when the alternate key exists. The catch below swallows only the
			// expected MissingResourceException, so this RuntimeException reaches the caller.
			throw new RuntimeException(error);
		}
		catch (MissingResourceException e)
		{
			// this is what we want
		}
	}

	/**
	 * Returns class if given object is a class or object's class otherwise.
	 * @param object class or object
	 * @return the class
	 */
	private static Class<?> getClass(Object object)
	{
		Class<?> clazz;
		if (object instanceof Class)
		{
			clazz = (Class) object;
		}
		else
		{
			clazz = object.getClass();
		}
		return clazz;
	}
	
	/**
	 * Returns the class loader for the given object
	 * @param object either a class or a class instance
	 * @return given object's class loader
	 */
	private static ClassLoader getClassLoader(Object object)
	{
		ClassLoader classLoader;
		if (object instanceof ClassLoader)
		{
			classLoader = (ClassLoader) object;
		}
		else
		{
			Class<?> clazz = getClass(object);
			classLoader = clazz.getClassLoader();
		}
		LocaleLookupClassLoader loader;
		// The WeakHashMap is not thread-safe, so all access is synchronized on it. Weak keys let
		// unloaded class loaders drop out of the cache.
		synchronized (cache)
		{
			LocaleLookupClassLoader result = cache.get(classLoader);
			if (result == null)
			{
				result = new LocaleLookupClassLoader(classLoader);
				cache.put(classLoader, result);
			}
			loader = result;
		}
		return loader;
	}
	
	/**
	 * Returns the JVM's default locale as the only element of an enumeration.
	 * @return the locales to use in order
	 */
	private static Enumeration<Locale> getDefaultLocales()
	{
		Locale locale = Locale.getDefault();
		Set<Locale> singleton = Collections.singleton(locale);
		return Collections.enumeration(singleton);
	}
	
	/**
	 * Looks up the message in a bundle with the provided bundle name and the provided key.
	 * 
	 * @param bundleName - name of the message bundle to look in without
	 *            {@code .properties}
	 * @param key - key of the message to look for
	 * @return the message looked up from the bundle of given name with given
	 *         key, in English locale.
	 */
	private static String getEnglishString(Object receiver, String bundleName, String key)
	{
		ClassLoader classLoader = getClassLoader(receiver);
		String message;
		try
		{
			ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName, Locale.ENGLISH, classLoader);
			message = getMessage(key, resourceBundle);
		}
		catch (MissingResourceException e)
		{
			message = getMissingBundleMessage(bundleName);
		}
		return message;
	}

	public static Enumeration<Locale> getLocales()
	{
		return getDefaultLocales();
	}
	
	/**
	 * Attempts to fetch the given key from the specified resource bundle.
	 * @param key The key to retrieve
	 * @param resourceBundle The specific resource bundle to use.
	 * @return the value fetched from the resource bundle
	 */
	private static String getMessage(String key, ResourceBundle resourceBundle)
	{
		String message;
		try
		{
			message = resourceBundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			checkForWrongKey(key, resourceBundle);
			// A missing key yields "!key!" rather than null. That stops the locale loop below and
			// skips the English fallback.
			message = NLS.bind(MISSING_KEY, key);
		}
		return message;
	}
	
	/**
	 * Formats {@link #MISSING_BUNDLE} replacing {0} with the given bundle name.
	 * 
	 * @param bundleName
	 * @return the formatted {@link #MISSING_BUNDLE}
	 */
	private static String getMissingBundleMessage(String bundleName)
	{
		return NLS.bind(MISSING_BUNDLE, bundleName);
	}
	
	/**
	 * Entry point to use to just get a String without concerning yourself
	 * with which locale to use.
	 * 
	 * @param receiver
	 * @param bundleName
	 * @param key
	 * @return the looked up message
	 */
	public static String getString(Object receiver, String bundleName, String key)
	{
		if (receiver == null)
		{
			throw new IllegalArgumentException("receiver must not be null");
		}
		if (bundleName == null)
		{
			throw new IllegalArgumentException("bundleName must not be null");
		}
		if (key == null)
		{
			throw new IllegalArgumentException("key must not be null");
		}
		Enumeration<Locale> locales = getLocales();
		return getString(receiver, bundleName, key, locales);
	}
	
	/**
	 * Loads a message by looking in the given bundles for the given key.
	 * 
	 * The method uses the class loader derived from {@code receiver} to get a
	 * {@link ResourceBundle} named {@code bundleName}, trying the
	 * {@link Locale}s in {@code locales} in order until a message is found.
	 * 
	 * If no {@link ResourceBundle} could be found,
	 * {@link #getMissingBundleMessage(String)} is used to return a message
	 * formatted with {@code bundleName}.
	 * If no message was found for any locale,
	 * {@link #getEnglishString(Object, String, String)} is used.
	 * 
	 * @param receiver the class loader, class or instance to derive the class
	 *        loader from
	 * @param bundleName the name of the bundle to look in
	 * @param key the key of the resource to look for within the bundle. If no
	 *        resource for that key can be found, will result in a
	 *        property missing message
	 * @param locales the list of locales to try in the given order
	 * @return the resource identified with {@code key} from the most preferred
	 *         locale. If it can't be found, will return a missing bundle or
	 *         property message.
	 */
	public static String getString(Object receiver, String bundleName, String key, Enumeration<Locale> locales)
	{
		String message = null;
		ClassLoader classLoader = getClassLoader(receiver);
		ResourceBundle resourceBundle = null;
		try
		{
			// Stops at the first non-null message. Because getMessage never returns null, only the
			// first locale is effectively consulted.
			while (message == null && locales.hasMoreElements())
			{
				Locale locale = locales.nextElement();
				resourceBundle = ResourceBundle.getBundle(bundleName, locale, classLoader);
				message = getMessage(key, resourceBundle);
			}
		}
		catch (MissingResourceException e)
		{
			// Any missing bundle for any locale ends the search with the missing-bundle text, even
			// if later locales might have it.
			message = getMissingBundleMessage(bundleName);
		}
		if (message == null)
		{
			// Reached only when the locale enumeration was empty.
			message = getEnglishString(receiver, bundleName, key);
		}
		return message;
	}
	
	/** Do not instantiate. */
	private ClientMessages()
	{
		
	}
	
}
