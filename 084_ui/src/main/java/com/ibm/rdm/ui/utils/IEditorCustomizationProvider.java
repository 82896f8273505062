package com.ibm.rdm.ui.utils;

import java.util.List;

/**
 * Defines editor customizations.

 * <p>
 * Clients may implement this interface. However, instances are typically
 * created using the URL query parameters point.
 * </p>
 */

public interface IEditorCustomizationProvider {
	/**
	 * Returns the customizations for a given type.
	 * 
	 * @param clazz
	 *            the type of customization.
	 * @return the customizations, or an empty list if none.
	 */
	public <T> List<T> getEditorCustomizations(Class<T> clazz);
}
