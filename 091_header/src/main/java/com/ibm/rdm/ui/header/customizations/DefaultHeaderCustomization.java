/*
 * Gives a do-nothing default for every IHeaderCustomization method, so subclasses override only
 * what they change. By default it adds no revision label, passes the main image back unchanged,
 * filters out no action, adds no extra action factories, converts no links, and uses the shared
 * default fetch helper.
 */
package com.ibm.rdm.ui.header.customizations;

import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.ui.actions.ActionFactory;
import com.ibm.rdm.ui.header.figures.HeaderFigure;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public abstract class DefaultHeaderCustomization implements IHeaderCustomization {

	public void createRevisionLabel(HeaderFigure titleFigure, Color titleColor,
			ResourceManager resourceManager, String resourceId) {
		//do nothing
	}

	public Image decorateMainImage(Image retImage, ResourceManager resourceManager) {
		return retImage;
	}

	public boolean filterOutAction(IAction action) {
		return false;
	}

	public List<ActionFactory> getAdditionalActionFactories() {
		// This is a raw, immutable empty list, so callers that try to add to it will get an
		// exception.
		return Collections.EMPTY_LIST;
	}

	public boolean shouldConvertLinksForCopyToRPC() {
		return false;
	}

	public IFetchPropertiesHelper getFetchPropertiesHelper() {
		return DefaultFetchPropertiesHelper.INSTANCE;
	}

}
