package com.ibm.rdm.ui.utils;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;

/**
 * Decorates the title image of the editor
 * <p>
 * This interface may be implemented by clients.  Instances are created
 * using the contribution point  
 * <code>editorCustomizer.propertyId="decoratorFactoryId"</code> where
 * <code>decoratorFactoryId</code> is the IRDMEditorCustomizationFactory.
 * </p>
 * 
 * @see IEditorCustomizationProvider
 * @see IRDMEditorCustomizationFactory
 */
public interface ITitleImageDecorator {
    /**
     * Returns the title image unchanged, for use when no decorator is contributed.
     */
    public static final ITitleImageDecorator DEFAULT = new ITitleImageDecorator() {
        public Image decorateTitleImage(Image titleImage, boolean isRevision, boolean isReadOnly, ResourceManager resourceManager) {
            return titleImage;
        };
    };
    
	public Image decorateTitleImage(Image titleImage, boolean isRevision, boolean isReadOnly, ResourceManager resourceManager);
}
