package com.ibm.rdm.ui.utils;

import org.eclipse.emf.common.util.URI;

/**
 * Provides names for an editor with a resource.
 * <p>
 * This interface may be implemented by clients.  Instances are created
 * using the contribution point  
 * <code>editorCustomizer.propertyId="nameProviderFactoryId"</code> where
 * <code>nameProviderFactoryId</code> is the IRDMEditorCustomizationFactory.
 * </p>
 * 
 * @see IEditorCustomizationProvider
 * @see IRDMEditorCustomizationFactory
 * @see BaseEditorUtil#buildEditorCustomizations(URI)
 */
public interface IEditorInputNameProvider {
    /**
     * Returns the name for the editor with the supplied URI.
     * @param uri the URI to resolve to a name, may not be null.
     * @return the name.  If null is returned, then standard
     * name resolution will be applied in {@link PathEditorInput}.
     */
	public String getName(URI uri);
}
