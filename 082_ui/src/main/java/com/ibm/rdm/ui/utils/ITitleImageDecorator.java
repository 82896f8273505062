/*
 * Produces an editor title image from the original one, given its revision and read-only state.
 */
package com.ibm.rdm.ui.utils;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;

public interface ITitleImageDecorator {
	Image decorateTitleImage(Image originalImage, boolean isRevision, boolean isReadOnly, ResourceManager resourceManager);
}
