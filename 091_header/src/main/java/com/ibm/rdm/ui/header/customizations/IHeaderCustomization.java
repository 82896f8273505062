package com.ibm.rdm.ui.header.customizations;

import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.ui.actions.ActionFactory;
import com.ibm.rdm.ui.header.figures.HeaderFigure;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Allows to extend the header capabilities.
 *
 */
public interface IHeaderCustomization {

	/**
	 * Creates the resource Label if ever required
	 * @param titleFigure
	 * @param titleColor
	 * @param resourceManager
	 * @param resourceId
	 */
	public void createRevisionLabel(HeaderFigure titleFigure, Color titleColor, ResourceManager resourceManager, String resourceId);
	
	/**
	 * Overlay the Icon there if required.
	 * 
	 * @param retImage
	 * @param resourceManager
	 */
	public Image decorateMainImage(Image retImage, ResourceManager resourceManager);

	/**
	 * Filter out actions if required.
	 * @param action
	 */
	public boolean filterOutAction(IAction action);
	
	/**
	 * Provides Additional Action Factories
	 */
	public List<ActionFactory> getAdditionalActionFactories();

	/**
	 * true if you want to convert links for use in the RPC, false otherwise
	 */
	public boolean shouldConvertLinksForCopyToRPC();
	
	/**
	 * Create the fetch properties helper to use for linking
	 */
	public IFetchPropertiesHelper getFetchPropertiesHelper();
	
}
