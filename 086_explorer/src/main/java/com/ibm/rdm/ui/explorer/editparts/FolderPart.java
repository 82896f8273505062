/*
 * Lays out a folder page from three parts placed by hand in the figure's border layout: a header
 * at the top, a subfolder list on the left and the folder contents in the center. All three are
 * created on the first refreshChildren and refreshed on every call after that. activate and
 * deactivate are passed on to the header and left parts.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.explorer.editparts.policies.FolderEditPolicy;
import com.ibm.rdm.ui.search.editparts.SearchPart;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;

public class FolderPart extends SearchPart
{
	/**
	 * Not GEF-managed children. They are created and added in refreshChildren, so they stay null
	 * until that method has run.
	 */
	protected LeftEditPart left;
	protected HeaderEditPart header;
	
	public FolderPart(FolderTag folder) {
		super(folder);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		
		left.deactivate();
		header.deactivate();
	}
	
	@Override
	public void activate() {
		super.activate();
	
		// These calls assume refreshChildren has already created both parts.
		header.activate();
		left.activate();
	}

	@Override
	protected void refreshChildren() {
		if (header == null)  {
			header = new HeaderEditPart(getModel(), this);
			getFigure().add(header.getContentPane(), BorderLayout.TOP);
			header.setParent(this);			
		}
		if (left == null)  {
			left = new LeftEditPart(getModel());
			getFigure().add(left.getContentPane(), BorderLayout.LEFT);
			left.setParent(this);
		}
		if (folderContent == null)  {
			createFolderContent();
		}
		header.refresh();
		left.refresh();
		folderContent.refresh();
	}
	
	/**
	 * Subclasses can override this to place a different contents part. The override must set
	 * folderContent, because refreshChildren refreshes it right afterwards.
	 */
	protected void createFolderContent() {
		folderContent = new FolderContentsPart(getModel());
		folderContent.setParent(this);
		getFigure().add(folderContent.getContentPane(), BorderLayout.CENTER);
	}
	
	@Override
	protected void createEditPolicies() {
		installEditPolicy("ContainerEditPolicy", new FolderEditPolicy(getModel()));
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		return super.getTargetEditPart(request);
	}
	
	@Override
	public void refresh() {
		super.refresh();
	}
	
	@Override
	protected void registerVisuals() {
		super.registerVisuals();		
		
	}
}
