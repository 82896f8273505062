package com.ibm.team.repository.service;

import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class used to lookup localized messages for client components.
 */

public class ClientMessages {

	private static final String MISSING_BUNDLE = "!Missing bundle {0}!";
	private static final String MISSING_KEY = "!{0}!";

	/**
	 * Keyed weakly by class loader and holding the wrapper only through a WeakReference, so
	 * neither the loader nor its wrapper is kept alive by this cache.
	 */
	private static Map<ClassLoader, WeakReference<LocaleLookupClassLoader>> cache =

	new WeakHashMap<ClassLoader, WeakReference<LocaleLookupClassLoader>>();

	/**
	 * Checks if bundle contains a key called <code>_NoId.</code> + key, or the
	 * key without that prefix if it already has it
	 * 
	 * @param key
	 *            key to check
	 * @param resourceBundle
	 *            bundle to search into
	 */
	private static void checkForWrongKey(String key, ResourceBundle resourceBundle) {
		// A missing key is checked against its counterpart with or without the "_NoId." prefix;
		// for example, when "foo" is missing but "_NoId.foo" exists, the lookup fails loudly
		// instead of returning "!foo!".
		String prefix = "_NoId.";
		boolean prefixExists = key.startsWith(prefix);

		String newKey = prefixExists ? key.substring(prefix.length()) : prefix + key;
		try {
			resourceBundle.getString(newKey);

			String error = String.format("The message key \"%s\" is wrong. It should be \"%s\".", key, newKey);
			// Thrown inside the try but not caught there, because only MissingResourceException is
			// caught.
			throw new RuntimeException(error);
		} catch (MissingResourceException e) {
			// Ok
		}

	}

	/**
	 * Returns the Class for an object. If the object is a Class, return it,
	 * else, return its class.
	 * 
	 * @param object
	 *            A class to return, or an object to get its class
	 * @return A class to use to determine the loader
	 */
	private static Class<?> getClass(Object object) {
		Class<?> clazz;

		if (object instanceof Class<?>) {
			clazz = (Class<?>) object;
		} else {
			clazz = object.getClass();
		}
		return clazz;
	}

	/**
	 * Returns a cached locale lookup classloader wrapping the classloader for
	 * an object. If the passed object is a classloader itself, it is wrapped;
	 * otherwise the classloader of its class is used.
	 * 
	 * @param object
	 *            A classloader or class to use to determine the classloader
	 *            instance.
	 * @return the classloader to use.
	 */
	private static ClassLoader getClassLoader(Object object) {
		ClassLoader classLoader;

		if (object instanceof ClassLoader) {
			classLoader = (ClassLoader) object;
		} else {
			Class<?> clazz = getClass(object);
			classLoader = clazz.getClassLoader();
		}

		// The WeakHashMap is not thread-safe, so lookups and inserts share this lock.
		synchronized (cache) {
			WeakReference<LocaleLookupClassLoader> ref = cache.get(classLoader);
			LocaleLookupClassLoader result = null;

			if (ref != null)
				result = ref.get();

			// The wrapper may have been collected while the loader lives on; in that case a new
			// one is created and cached.
			if ((ref == null) || (result == null)) {
				result = new LocaleLookupClassLoader(classLoader);
				cache.put(classLoader, new WeakReference<LocaleLookupClassLoader>(result));
			}
			return result;
		}
	}

	/**
	 * Returns the default locales to use if no available. This value is the
	 * default locale (<code>Locale.getDefault())</code> of the Java platform.
	 * 
	 * @return an enumeration of locales to use for looking up strings.
	 */
	private static Enumeration<Locale> getDefaultLocales() {
		Locale locale = Locale.getDefault();
		Set<Locale> singleton = Collections.singleton(locale);
		Enumeration<Locale> enumeration = Collections.enumeration(singleton);
		return enumeration;
	}

	/**
	 * Returns the English version of a string.
	 * 
	 * @param receiver
	 *            The receiver of the message resource bundle.
	 * @param bundleName
	 *            The bundle name to search in
	 * @param key
	 *            The key to look up in the bundle.
	 * @return an English string.
	 */
	private static String getEnglishString(Object receiver, String bundleName, String key) {
		ClassLoader classLoader = getClassLoader(receiver);

		String message;
		try {
			// The last resort of the lookup: a missing bundle gives "!Missing bundle name!" rather
			// than an exception.
			ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName, Locale.ENGLISH, classLoader);
			message = getMessage(key, resourceBundle);
		} catch (MissingResourceException e) {
			message = getMissingBundleMessage(bundleName);
		}

		return message;
	}

	/**
	 * Obtains the locales acceptable to the client of the current
	 * <code>HttpServletRequest</code>, in order of preference. If there is no
	 * current service context or request, the enumeration contains only the
	 * default locale of the VM.
	 * 
	 * @return enumeration of locales.
	 */
	public static Enumeration<Locale> getLocales() {
		ITeamServiceContext context = getServiceContext();
		if (context == null)
			return getDefaultLocales();

		HttpServletRequest request = context.getHttpServletRequest();
		if (request == null)
			return getDefaultLocales();

		// Locales come from the servlet request in the client's preference order.
		return request.getLocales();
	}

	/**
	 * Gets the message from the specified resource bundle for the specified
	 * key. If the key is not present then the pattern "{@code !key!}" is
	 * returned.
	 * 
	 * @param key
	 *            the message key.
	 * @param resourceBundle
	 *            the resource bundle from which to get the message.
	 * @return the localized string or and "{@code !xxx!}" type string if not
	 *         found.
	 */
	private static String getMessage(String key, ResourceBundle resourceBundle) {
		String message;
		try {
			message = resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			checkForWrongKey(key, resourceBundle);
			// A missing key yields "!key!" instead of throwing, so the locale loop stops at the
			// first bundle that loads, even when it lacks the key.
			message = NLS.bind(MISSING_KEY, key);
		}
		return message;
	}

	private static String getMissingBundleMessage(String bundleName) {
		return NLS.bind(MISSING_BUNDLE, bundleName);
	}

	/**
	 * @return The first current service context in this thread, if any.
	 * @see TeamServiceContext#getCurrent()
	 */
	private static final ITeamServiceContext getServiceContext() {
		return TeamServiceContext.getCurrent();
	}

	/**
	 * Returns a localized string according to the current client locales. The
	 * behavior of this method is the same of calling
	 * {@link #getString(Object, String, String, Enumeration)} passing as last
	 * argument {@link #getLocales()}
	 * 
	 * @param receiver
	 *            the component that call the receiver of the string resource
	 *            (class or classloader).
	 * @param bundleName
	 *            the name of the bundle from which to get the localized string.
	 * @param key
	 *            the key of the localized string.
	 * @return the localized string or an English string if none was found.
	 */
	public static String getString(Object receiver, String bundleName, String key) {
		if (receiver == null)
			throw new IllegalArgumentException("receiver must not be null");
		if (bundleName == null)
			throw new IllegalArgumentException("bundleName must not be null");
		if (key == null)
			throw new IllegalArgumentException("key must not be null");

		Enumeration<Locale> locales = getLocales();
		return getString(receiver, bundleName, key, locales);
	}

	/**
	 * Returns a localized string according to the specified locales.
	 * 
	 * @param receiver
	 *            the component that call the receiver of the string resource
	 *            (class or classloader).
	 * @param bundleName
	 *            the name of the bundle from which to get the localized string.
	 * @param key
	 *            the key of the localized string.
	 * @param locales
	 *            the list of locales to use to look up the string. If the
	 *            string is not found in any of the locales then English is
	 *            used.
	 * @return the localized string or an English string if none was found.
	 */
	public static String getString(Object receiver, String bundleName, String key, Enumeration<Locale> locales) {
		String message = null;
		ClassLoader classLoader = getClassLoader(receiver);

		// If the locales do not resolve a message in the
		// appropriate order, use English.
		//
		ResourceBundle resourceBundle = null;

		// Tries each locale in order until one bundle loads; a missing bundle moves on to the next
		// locale.
		while ((message == null) && locales.hasMoreElements()) {
			Locale locale = locales.nextElement();
			try {
				resourceBundle = ResourceBundle.getBundle(bundleName, locale, classLoader);
				message = getMessage(key, resourceBundle);
			} catch (MissingResourceException e) {
				// Keep looking with the next locale
			}
		}

		// Also reached when the locale enumeration is empty.
		if (message == null) {
			message = getEnglishString(receiver, bundleName, key);
		}

		return message;
	}

	/**
	 * Private constructor to prevent instantiation because this class is all
	 * static.
	 */
	private ClientMessages() {
	}
}
