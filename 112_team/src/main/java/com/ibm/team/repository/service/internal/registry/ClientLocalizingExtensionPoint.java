package com.ibm.team.repository.service.internal.registry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.InvalidRegistryObjectException;

/**
 * An IExtensionPoint that wraps an underlying extension point. Its extensions are wrapped in
 * <code>ClientLocalizingExtension</code>s, whose configuration elements localize the results
 * of getAttribute and getValue.
 * 
 * @see ClientLocalizingExtension
 * @see ClientLocalizingConfigurationElement
 */
public class ClientLocalizingExtensionPoint implements IExtensionPoint {
	
	/** The underlying extension registry's implementing extension point */
	private final IExtensionPoint fUnderlying;
	
	/** Extensions of the given extension point, keyed by identifier */
	private final Map<String, IExtension> fExtensionsById;

	/** The localized extensions of the given extension point */
	private final List<IExtension> fAllExtensions;

	/** The cached value of namespace identifier for this extension point */
	private final String fCachedNamespace;
	
	/** The cached value of simple identifier for this extension point */
	private final String fCachedSimpleIdentifier;
	
	/**
	 * Create a new extension point that wraps the underlying extension registry's extension point.
	 * 
	 * @param underlyingExtensionPoint the non-null extension point from the underlying extension registry
	 * that is being wrapped by this class.
	 * 
	 * @throws IllegalArgumentException if the underlying extension point is <code>null</code>.
	 */
	public ClientLocalizingExtensionPoint(IExtensionPoint underlyingExtensionPoint) {
		if (underlyingExtensionPoint == null) {
			throw new IllegalArgumentException("underlyingExtensionPoint may not be null"); //$NON-NLS-1$
		}
		
		fUnderlying = underlyingExtensionPoint;
		// The current extensions are wrapped now. Later additions or removals have to go through
		// addExtension or removeExtension.
		IExtension[] extensions = fUnderlying.getExtensions();
		fExtensionsById = new HashMap<String, IExtension>();
		fAllExtensions = new ArrayList<IExtension>();
		for (int i = 0; i < extensions.length; i++) {
			addExtension(extensions[i]);
		}
		// cache the identifiers of the underlying extension point
		fCachedNamespace = fUnderlying.getNamespaceIdentifier();
		fCachedSimpleIdentifier = fUnderlying.getSimpleIdentifier();
	}

	/**
	 * Add the given extension to this extension point. It is automatically wrapped in a
	 * <code>ClientLocalizingExtension</code>, too. If this extension point already has the
	 * given extension, then the existing wrapped extension is returned.
	 * 
	 * @param underlyingExtension the non-null extension from the underlying extension registry
	 * 
	 * @return the wrapped extension that has been added to this extension point.
	 * 
	 * @see ClientLocalizingExtension
	 */
	protected synchronized ClientLocalizingExtension addExtension(IExtension underlyingExtension) {
		// Adding the same extension twice returns the first wrapper, so no duplicate is created.
		// Matching is by unique identifier, or by equals on the underlying extension when the
		// identifier is null.
		ClientLocalizingExtension existing = getWrappedExtension(underlyingExtension);
		if (existing != null) {
			return existing;
		}
		ClientLocalizingExtension wrappedExtension = new ClientLocalizingExtension(underlyingExtension);
		String extensionId = wrappedExtension.getUniqueIdentifier();
		// An extension without an identifier is kept only in fAllExtensions, so getExtension
		// cannot find it.
		if (extensionId != null) {
			fExtensionsById.put(extensionId, wrappedExtension);
		}
		// fAllExtensions keeps the order in which extensions were added, and getExtensions returns
		// that order.
		fAllExtensions.add(wrappedExtension);
		return wrappedExtension;
	}
	
	/**
	 * Return the wrapped extension of this extension point that wraps the given extension.
	 * 
	 * @param underlyingExtension the non-null extension from the underlying extension registry
	 * 
	 * @return the wrapped extension of this extension point that wraps the given extension, or 
	 * <code>null</code> if no wrapping of the extension is found in this extension point.
	 */
	protected synchronized ClientLocalizingExtension getWrappedExtension(IExtension underlyingExtension) {
		ClientLocalizingExtension existing = null;
		String uniqueIdentifier = underlyingExtension.getUniqueIdentifier();
		// Extensions with no identifier can only be matched by scanning the list and comparing
		// underlying objects.
		if (uniqueIdentifier == null) {
			// no identifier, so search the list for the extension wrapping it
			Iterator i = fAllExtensions.iterator();
			while (i.hasNext()) {
				ClientLocalizingExtension wrappedExtension = (ClientLocalizingExtension)i.next();
				if (wrappedExtension.fUnderlying.equals(underlyingExtension)) {
					existing = wrappedExtension;
					break;
				}
			}
		} else {
			// With an identifier, any wrapper already stored under that identifier counts as a
			// match, even if it wraps a different underlying object.
			existing = (ClientLocalizingExtension)getExtension(uniqueIdentifier);
		}
		return existing;
	}
	
	/**
	 * Remove the given extension from this extension point. Note that this call will remove any extension
	 * that has the same identifier as the given extension.
	 * 
	 * @param extension the extension, either a wrapped extension or an underlying extension from the
	 * extension registry (in either case, the underlying extension is used to identify the extension
	 * to remove).
	 * 
	 * @return <code>true</code> if the extension was found and removed, <code>false</code> otherwise.
	 */
	protected synchronized boolean removeExtension(IExtension extension) {
		// A wrapper is unwrapped first, so that the list scan compares underlying extension to
		// underlying extension.
		if (extension instanceof ClientLocalizingExtension) {
			extension = ((ClientLocalizingExtension)extension).fUnderlying;
		}
		boolean removed = false;
		if (extension != null) {
			Iterator j = fAllExtensions.iterator();
			// The scan does not stop at the first match, so every wrapper of an equal underlying
			// extension is removed.
			while (j.hasNext()) {
				ClientLocalizingExtension wrappedExtension = (ClientLocalizingExtension)j.next();
				if (wrappedExtension.fUnderlying.equals(extension)) {
					j.remove();
					removed = true;
				}
			}
			
			// The identifier entry is removed even if the list scan found nothing, and that alone
			// makes the result true.
			String extensionId = extension.getUniqueIdentifier();
			if (extensionId != null) {
				if (fExtensionsById.remove(extensionId) != null) {
					removed = true;
				}
			}
		}
		return removed;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtensionPoint#getConfigurationElements()
	 */
	public IConfigurationElement[] getConfigurationElements() throws InvalidRegistryObjectException {
		// This flattens only the top-level elements of each extension, in extension order, and
		// each is already a localizing wrapper.
		List<IConfigurationElement> allElements = new ArrayList<IConfigurationElement>();
		IExtension[] extensions = getExtensions();
		for (int i = 0; i < extensions.length; i++) {
			IConfigurationElement[] elements = extensions[i].getConfigurationElements();
			for (int j = 0; j < elements.length; j++) {
				allElements.add(elements[j]);
			}
		}
		return allElements.toArray(new IConfigurationElement[allElements.size()]);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtensionPoint#getContributor()
	 */
	public IContributor getContributor() throws InvalidRegistryObjectException {
		return fUnderlying.getContributor();
	}


	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtensionPoint#getExtension(java.lang.String)
	 */
	public synchronized IExtension getExtension(String extensionId) throws InvalidRegistryObjectException {
		// An unknown identifier gives null. Extensions without an identifier are never found here.
		return fExtensionsById.get(extensionId);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtensionPoint#getExtensions()
	 */
	public synchronized IExtension[] getExtensions() throws InvalidRegistryObjectException {
		// The copy is made under the lock, so callers iterate a snapshot that concurrent add or
		// remove calls cannot change.
		return fAllExtensions.toArray(new IExtension[fAllExtensions.size()]);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtensionPoint#getLabel()
	 */
	public String getLabel() throws InvalidRegistryObjectException {
		return fUnderlying.getLabel();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtensionPoint#getNamespace()
	 */
	public String getNamespace() throws InvalidRegistryObjectException {
		return fUnderlying.getNamespace();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtensionPoint#getNamespaceIdentifier()
	 */
	public String getNamespaceIdentifier() throws InvalidRegistryObjectException {
		return fUnderlying.getNamespaceIdentifier();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtensionPoint#getSchemaReference()
	 */
	public String getSchemaReference() throws InvalidRegistryObjectException {
		return fUnderlying.getSchemaReference();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtensionPoint#getSimpleIdentifier()
	 */
	public String getSimpleIdentifier() throws InvalidRegistryObjectException {
		return fUnderlying.getSimpleIdentifier();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtensionPoint#getUniqueIdentifier()
	 */
	public String getUniqueIdentifier() throws InvalidRegistryObjectException {
		return fUnderlying.getUniqueIdentifier();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtensionPoint#isValid()
	 */
	public boolean isValid() {
		return fUnderlying.isValid();
	}
	
	/**
	 * Returns the unique identifier built from the namespace and simple identifier cached
	 * when this extension point was created.
	 * @return  the unique identifier of this object. 
	 */
	public String getCachedUniqueIdentifier(){
		// String.valueOf turns a null namespace into "null". For example, namespace "a.b" and
		// simple id "ep" give "a.b.ep".
		return new StringBuilder(String.valueOf(fCachedNamespace)).append('.').append(fCachedSimpleIdentifier).toString();
	}
	
	/**
	 * Returns the namespace identifier cached when this extension point was created.
	 * @return the namespace that defines this extension point.
	 */
	public String getCachedNamespace(){
		return fCachedNamespace;
	}

	/**
	 * Get the label for the given locale from the underlying extension point, if it supports that.
	 */
	public String getLabel(String locale) throws InvalidRegistryObjectException {
		try {
			// use reflection since the underlying extension point may not provide this method.
			Method method = fUnderlying.getClass().getMethod("getLabel", new Class[] { String.class }); //$NON-NLS-1$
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
			// the operation is not available; fall back to getLabel().
		}
		return getLabel();
	}
}
