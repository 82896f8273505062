package com.ibm.team.repository.service.internal.registry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.InvalidRegistryObjectException;

/**
 * An IExtension that wraps an underlying extension and wraps its configuration elements
 * in localizing configuration elements.
 * 
 * @see ClientLocalizingConfigurationElement
 */
public class ClientLocalizingExtension implements
		IExtension {

	/** The underlying extension registry's implementing extension */
	protected final IExtension fUnderlying;
	
	/** Our children */
	private final List<IConfigurationElement> fElements;

	/**
	 * Create a new extension that wraps the underlying extension registry's extension.
	 * 
	 * @param underlyingExtension the underlying extension
	 */
	public ClientLocalizingExtension(IExtension underlyingExtension) {
		// A null extension is refused before any wrapping is done.
		if (underlyingExtension == null) {
			throw new IllegalArgumentException("underlyingExtension may not be null"); //$NON-NLS-1$
		}
		
		fUnderlying = underlyingExtension;
		// All configuration elements are wrapped when the extension is created, with this
		// extension as their parent. Their whole subtrees are therefore built here, and later
		// changes to the underlying extension are not picked up.
		IConfigurationElement[] underlyingElements = fUnderlying.getConfigurationElements();
		fElements = new ArrayList<IConfigurationElement>();
		for (int i = 0; i < underlyingElements.length; i++) {
			IConfigurationElement wrappedElement = new ClientLocalizingConfigurationElement(underlyingElements[i], this);
			fElements.add(wrappedElement);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtension#getConfigurationElements()
	 */
	public IConfigurationElement[] getConfigurationElements() throws InvalidRegistryObjectException {
		// A fresh array is returned on each call, so the element list cannot be changed from
		// outside.
		return fElements.toArray(new IConfigurationElement[fElements.size()]);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtension#getContributor()
	 */
	public IContributor getContributor() throws InvalidRegistryObjectException {
		return fUnderlying.getContributor();
	}


	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtension#getExtensionPointUniqueIdentifier()
	 */
	public String getExtensionPointUniqueIdentifier() throws InvalidRegistryObjectException {
		return fUnderlying.getExtensionPointUniqueIdentifier();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtension#getLabel()
	 */
	public String getLabel() throws InvalidRegistryObjectException {
		// Unlike configuration element values, the label is passed through without translation.
		return fUnderlying.getLabel();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtension#getNamespace()
	 */
	public String getNamespace() throws InvalidRegistryObjectException {
		return fUnderlying.getNamespace();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtension#getNamespaceIdentifier()
	 */
	public String getNamespaceIdentifier() throws InvalidRegistryObjectException {
		return fUnderlying.getNamespaceIdentifier();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtension#getSimpleIdentifier()
	 */
	public String getSimpleIdentifier() throws InvalidRegistryObjectException {
		return fUnderlying.getSimpleIdentifier();
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtension#getUniqueIdentifier()
	 */
	public String getUniqueIdentifier() throws InvalidRegistryObjectException {
		return fUnderlying.getUniqueIdentifier();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExtension#isValid()
	 */
	public boolean isValid() {
		return fUnderlying.isValid();
	}

	/**
	 * Get the label for the given locale from the underlying extension, if it supports that.
	 */
	public String getLabel(String locale) throws InvalidRegistryObjectException {
		try {
			// use reflection since the underlying extension may not provide this method.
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
