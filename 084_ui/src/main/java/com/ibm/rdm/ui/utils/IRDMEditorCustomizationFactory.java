package com.ibm.rdm.ui.utils;

import org.eclipse.emf.common.util.URI;

/**
 * This defines a factory for creating EditorCustomizations
 * @see IEditorCustomizationProvider
 * @see IEditorInputNameProvider
 */
public interface IRDMEditorCustomizationFactory {
	/**
	 * The propertyValue is null when the query token has no "=". The returned array is added whole
	 * to the customizations, so it must not be null.
	 */
	public Object[] createCustomizations(String propertyValue, URI uri);
}
