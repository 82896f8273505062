/*
 * Header for the storyboard home page. It shows the storyboard title text and the storyboard icon
 * from the plugin bundle. Its menu adds a separator and an edit-frame action.
 */
package com.ibm.sid.ui.storyboard.ex.parts;

import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.header.figures.HeaderFigure;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.ui.rdm.editpart.SIDSketchHeaderEditPart;
import com.ibm.sid.ui.storyboard.StoryboardPlugin;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 
 * HeaderEditPart for RPC homepage/skeleton 
 *
 */
public class RPCHomePageHeaderEditPart<TEObject extends Storyboard> extends SIDSketchHeaderEditPart {

	protected static final String HEADER_ICON_PATH = "icons/header/storyboard_ed.png"; //$NON-NLS-1$

	public RPCHomePageHeaderEditPart(EObject model, IHeaderCustomization headerCustomization) {
		super(true, headerCustomization);
		setModel(model);
	}
	
	@Override
	public final Storyboard getModel() {
		return (Storyboard) super.getModel();
	}
	
	protected IPath getHeaderImagePath() {
		return new Path(HEADER_ICON_PATH);
	}

	protected ImageDescriptor getHeaderImageDescriptor() {
		URL url = FileLocator.find(StoryboardPlugin.getDefault().getBundle(), getHeaderImagePath(), null);
		return ImageDescriptor.createFromURL(url);
	}
	
	protected void refreshVisuals() {
		// The title is set after the superclass refresh so it replaces any text the superclass
		// set.
		super.refreshVisuals();
		((HeaderFigure) getFigure()).setText(getTitleText());
	}

	protected void createMenuContribution() {
		MenuManager menuManager = getMenuManager();
		menuManager.add(new Separator());
		// Contributes the edit-frame action registered under this id.
		addActionContributionItem("com.ibm.sid.editFrame"); //$NON-NLS-1$
	}
}
