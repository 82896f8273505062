package com.ibm.rdm.template.base;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the message bundles of the RDM tools and templates. A bundle lists its own strings in
 * getContents and may name a parent bundle in getParentBundleName; getMessage looks a key up in
 * the bundle, then in its parent chain, and gives the key itself back when no bundle has it.
 */
public abstract class RDMResourceBundle extends java.util.ListResourceBundle {

	/**
	 * Name of the bundle consulted for keys this one does not define; null when there is none.
	 */
	public String getParentBundleName() {
		return null;
	}

	/**
	 * The string for the key from this bundle or its parent chain, else the key.
	 */
	public String getMessage(String key) {
		// handleGetObject looks only in this bundle's own contents, not in a parent set through
		// ResourceBundle, so the parent is found by name below.
		Object value = handleGetObject(key);
		if (value != null)
			return value.toString();
		String parentName = getParentBundleName();
		if (parentName != null) {
			try {
				ResourceBundle parentBundle = ResourceBundle.getBundle(parentName);
				if (parentBundle instanceof RDMResourceBundle)
					return ((RDMResourceBundle) parentBundle).getMessage(key);
				// A parent that lacks the key ends at the key below, just as a missing parent
				// does.
				if (parentBundle.containsKey(key))
					return parentBundle.getString(key);
			} catch (MissingResourceException e) {
				// no parent bundle: fall through to the key
			}
		}
		return key;
	}
}
