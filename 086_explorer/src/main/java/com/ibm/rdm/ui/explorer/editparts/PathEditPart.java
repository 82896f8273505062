/*
 * Shows the folder's path in the page header through a PathHeaderFigure, whose refreshPath redraws
 * it on each visual refresh.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.explorer.figures.PathHeaderFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class PathEditPart extends AbstractGraphicalEditPart {

	public PathEditPart(FolderTag folder) { 
		setModel(folder);
	}
	
	@Override
	protected IFigure createFigure() {
		return new PathHeaderFigure((FolderTag)getModel());
	}

	@Override
	protected void createEditPolicies() {
		
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	protected void refreshChildren() {
		super.refreshChildren();
	}

	/**
	 * All path drawing is handed to the figure; this part keeps no path state.
	 */
	@Override
	protected void refreshVisuals() {
		((PathHeaderFigure)getFigure()).refreshPath();
	}

	
}
