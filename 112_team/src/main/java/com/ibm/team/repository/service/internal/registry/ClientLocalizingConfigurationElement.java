package com.ibm.team.repository.service.internal.registry;

import com.ibm.team.repository.service.ClientMessages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;

/**
 * Implements IConfigurationElement for client localization.
 */

public class ClientLocalizingConfigurationElement implements IConfigurationElement {

	/** The underlying extension registry's implementing element */
	private final IConfigurationElement fUnderlying;

	/** The parent extension or configuration element */
	private final Object fParent;

	/** Our children by name */
	private final Map<String, List<IConfigurationElement>> fChildrenByName;
	
	/** Our children in one big list */
	private final List<IConfigurationElement> fAllChildren;
	
	/** The override locales for this extension */
	private List<Locale> fLocales;
	
	/**
	 * Create a new configuration element. All of its descendents automatically are 
	 * created by this constructor.
	 * 
	 * @param underlyingElement the element this element wraps
	 * @param parent the parent for this element
	 */
	public ClientLocalizingConfigurationElement(IConfigurationElement underlyingElement, Object parent) {
		if (underlyingElement == null) {
			throw new IllegalArgumentException("underlyingElement may not be null"); //$NON-NLS-1$
		}
		
		// A null parent fails this check as well, since instanceof is false for null.
		// getDeclaringExtension relies on this rule: walking up through configuration elements
		// must end at an IExtension.
		if (!(parent instanceof IExtension) && !(parent instanceof IConfigurationElement)) {
			throw new IllegalArgumentException(NLS.bind("Configuration element parent must be either an extension or configuration element. Was: {0}", parent.getClass())); //$NON-NLS-1$
		}
		
		fUnderlying = underlyingElement;
		fParent = parent;
		
		// The children are wrapped once here and never rebuilt. Later changes to the underlying
		// element's children are not reflected in this wrapper.
		fAllChildren = new ArrayList<IConfigurationElement>(); 
		fChildrenByName = new HashMap<String, List<IConfigurationElement>>();
		// Each child is built by a recursive constructor call, so building the root wraps the
		// whole subtree at once.
		IConfigurationElement[] underlyingElements = fUnderlying.getChildren();
		for (int i = 0; i < underlyingElements.length; i++) {
			// wrap each child, with this element as its parent
			IConfigurationElement wrappingElement = new ClientLocalizingConfigurationElement(underlyingElements[i], this);
			// Children that share a name go into one list in document order. For example, children
			// a, b, a give "a" -> [a1, a2] and "b" -> [b1].
			String name = wrappingElement.getName();
			List<IConfigurationElement> elements = fChildrenByName.get(name);
			if (elements == null) {
				elements = new ArrayList<IConfigurationElement>();
				fChildrenByName.put(name, elements);
			}
			elements.add(wrappingElement);
			// fAllChildren keeps the original order across all names, which is the order
			// getChildren() returns.
			fAllChildren.add(wrappingElement);
		}
	}
	
	/**
	 * Translate the input string for localization.
	 * 
	 * @param key the "translatable" key
	 *
	 * @return the translated value, "!key!" if no translation can be found, or the
	 * input unchanged if it is not a "%" key
	 */
	private String translate(String key) {
		// A null key is passed through as null. Only a value whose trimmed form starts with "%" is
		// treated as a translation key; any other string comes back exactly as given, untrimmed.
		if (key != null) {
			String lookupKey = key.trim();
			if (lookupKey.startsWith("%")) { //$NON-NLS-1$
				// The "%" and any whitespace after it are removed. For example, " % label.name "
				// becomes "label.name". A bare "%" leaves an empty key, which skips every lookup
				// and comes back as "!!".
				lookupKey = lookupKey.substring(1).trim();
				if (lookupKey.length() > 0) {
					// Resource bundles are looked up in the bundle that contributed this element,
					// found through its namespace identifier.
					Bundle contributingBundle = Platform.getBundle(fUnderlying.getNamespaceIdentifier());
					// try to find the bundle for the requested locale
					Enumeration<Locale> locales = getLocales();
					// Locales are tried in order, and the first bundle that has the key wins. A
					// missing bundle or a missing key just moves on to the next locale.
					while (locales.hasMoreElements()) {
						Locale locale = locales.nextElement();
						ResourceBundle bundle = ClientLocalizingExtensionRegistry.getResourceBundle(contributingBundle, locale.toString());
						if (bundle != null) {
							try {
								return bundle.getString(lookupKey);
							} catch (MissingResourceException e) {
								// try the next locale in the sequence.
							}
						}
					}
					// still not found? Try the default locale
					ResourceBundle bundle = ClientLocalizingExtensionRegistry.getResourceBundle(contributingBundle, Locale.getDefault().toString());
					if (bundle != null) {
						try {
							return bundle.getString(lookupKey);
						} catch (MissingResourceException e) {
							// we're done. return a marked-up key below
						} 
					}
				}
				// we were unable to translate. Return the key but add substitution markers
				return new StringBuilder(String.valueOf('!')).append(lookupKey).append('!').toString();
			}
		}
		return key;
	}
	
	/**
	 * Get the locales to use for translation.
	 * 
	 * @return the enumeration
	 */
	private Enumeration<Locale> getLocales() {
		// Locales set through setLocales take precedence. When none are set, the locales from
		// ClientMessages are used.
		if (fLocales != null) {
			return Collections.enumeration(fLocales);
		}
		return ClientMessages.getLocales();
	}
	
	/**
	 * Set the locales to use for translation.
	 * 
	 * @param locales the locales (may be <code>null</code>).
	 */
	public void setLocales(List<Locale> locales) {
		// The list is stored as given, and each translation enumerates it again. Passing null goes
		// back to the ClientMessages locales.
		fLocales = locales;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#createExecutableExtension(java.lang.String)
	 */
	public Object createExecutableExtension(String propertyName) throws CoreException {
		return fUnderlying.createExecutableExtension(propertyName);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#getAttribute(java.lang.String)
	 */
	public String getAttribute(String name) throws InvalidRegistryObjectException {
		// Every attribute read goes through translate, so "%" keys come back localized or marked
		// as "!key!".
		return translate(fUnderlying.getAttribute(name));
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#getAttributeAsIs(java.lang.String)
	 */
	public String getAttributeAsIs(String name) throws InvalidRegistryObjectException {
		// This returns the same translated result as getAttribute.
		return getAttribute(name);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#getAttributeNames()
	 */
	public String[] getAttributeNames() throws InvalidRegistryObjectException {
		return fUnderlying.getAttributeNames();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#getChildren()
	 */
	public IConfigurationElement[] getChildren() throws InvalidRegistryObjectException {
		// A fresh array is returned on each call, so callers cannot change the internal child
		// list.
		return fAllChildren.toArray(new IConfigurationElement[fAllChildren.size()]);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#getChildren(java.lang.String)
	 */
	public IConfigurationElement[] getChildren(String name) throws InvalidRegistryObjectException {
		List<IConfigurationElement> list = fChildrenByName.get(name);
		if (list != null) {
			return list.toArray(new IConfigurationElement[list.size()]);
		}
		// An unknown name gives an empty array, not null.
		return new IConfigurationElement[0];
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#getContributor()
	 */
	public IContributor getContributor() throws InvalidRegistryObjectException {
		return fUnderlying.getContributor();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#getDeclaringExtension()
	 */
	public IExtension getDeclaringExtension() throws InvalidRegistryObjectException {
		// This climbs through the parent chain until it reaches the first object that is not a
		// configuration element. The constructor check ensures that object is an extension.
		Object parent = fParent;
		while (parent instanceof IConfigurationElement) {
			parent = ((IConfigurationElement)parent).getParent();
		}
		return (IExtension)parent;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#getName()
	 */
	public String getName() throws InvalidRegistryObjectException {
		return fUnderlying.getName();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#getNamespace()
	 */
	public String getNamespace() throws InvalidRegistryObjectException {
		return fUnderlying.getNamespace();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#getNamespaceIdentifier()
	 */
	public String getNamespaceIdentifier() throws InvalidRegistryObjectException {
		return fUnderlying.getNamespaceIdentifier();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#getParent()
	 */
	public Object getParent() throws InvalidRegistryObjectException {
		return fParent;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#getValue()
	 */
	public String getValue() throws InvalidRegistryObjectException {
		// Element text is translated by the same rules as attributes.
		return translate(fUnderlying.getValue());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#getValueAsIs()
	 */
	public String getValueAsIs() throws InvalidRegistryObjectException {
		// This returns the same translated result as getValue.
		return getValue();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#isValid()
	 */
	public boolean isValid() {
		return fUnderlying.isValid();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IConfigurationElement#getHandleId()
	 */
	public int getHandleId() {
		return fUnderlying.getHandleId();
	}

	/**
	 * Get the value for the given locale from the underlying element, if it supports that.
	 */
	public String getValue(String locale) throws InvalidRegistryObjectException {
		try {
			// use reflection since the underlying element may not provide this method.
			Method method = fUnderlying.getClass().getMethod("getValue", new Class[] { String.class });  //$NON-NLS-1$
			return (String)method.invoke(fUnderlying, new Object[] { locale });
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException)cause;
			}
			if (cause instanceof InvalidRegistryObjectException) {
				throw (InvalidRegistryObjectException)cause;
			}
			throw new IllegalStateException("Only RuntimeException or InvalidRegistryObjectException were expected, but an exception other than those was thrown", cause); //$NON-NLS-1$
		} catch (Throwable e) {
			// the operation is not available; fall back to the translated value.
		}
		return getValue();
	}

	/**
	 * Get the attribute for the given locale from the underlying element, if it supports that.
	 */
	public String getAttribute(String name, String locale) throws InvalidRegistryObjectException {
		try {
			// use reflection since the underlying element may not provide this method.
			Method method = fUnderlying.getClass().getMethod("getAttribute", new Class[] { String.class, String.class }); //$NON-NLS-1$
			return (String)method.invoke(fUnderlying, new Object[] { name, locale });
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException)cause;
			}
			if (cause instanceof InvalidRegistryObjectException) {
				throw (InvalidRegistryObjectException)cause;
			}
			throw new IllegalStateException("Only RuntimeException or InvalidRegistryObjectException were expected, but an exception other than those was thrown", cause); //$NON-NLS-1$
		} catch (Throwable e) {
			// the operation is not available; fall back to the translated attribute.
		}
		return getAttribute(name);
	}
}
