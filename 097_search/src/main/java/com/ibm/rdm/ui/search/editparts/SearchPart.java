package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;

import java.net.URL;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Provides a tag editor part.
 * 
 */
public class SearchPart extends AbstractGraphicalEditPart {

	public SearchPart(FolderTag folder) {
		setModel(folder);
	}

	/**
	 * Assumes activate has built folderContent; deactivating first would throw.
	 */
	@Override
	public void deactivate() {
		folderContent.deactivate();
		super.deactivate();
	}

	protected SearchContentsPart folderContent;

	@Override
	protected IFigure createFigure() {
		IFigure fig = new Figure();
		fig.setLayoutManager(new BorderLayout());
		return fig;
	}

	@Override
	protected void createEditPolicies() {
	}

	public FolderTag getModel() {
		return (FolderTag) super.getModel();
	}

	public boolean isSelectable() {
		return false;
	}

	@Override
	protected void refreshChildren() {
		if (folderContent == null) {
			createFolderContent();
		}
		folderContent.refresh();
	}

	/**
	 * The contents part gets a null model and is attached by hand: this part is set as its parent
	 * first, as its figure needs the viewer, and then its content pane goes into the center region.
	 */
	protected void createFolderContent() {
		folderContent = new SearchContentsPart(null, ArtifactControlListEvent.GroupBy.type);
		folderContent.setParent(this);
		getFigure().add(folderContent.getContentPane(), BorderLayout.CENTER);
	}

	public Object getAdapter(Class adapter) {
		if (adapter == URL.class) {
			return getModel().getURL();
		}
		if (adapter == FolderTag.class) {
			return getModel();
		}
		return super.getAdapter(adapter);
	}

	public EditPart getTargetEditPart(Request request) {
		return super.getTargetEditPart(request);
	}

	/**
	 * The child must be activated after this part, and folderContent must already exist from
	 * refreshChildren during super.activate().
	 */
	@Override
	public void activate() {
		super.activate();
		folderContent.activate();
	}

}
