package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.explorer.editparts.policies.FolderEditPolicy;

import java.net.URL;

import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tree item of the repository explorer for a folder; its children are the folder's subfolders.
 * Artifacts and folders dropped onto it are moved into the folder.
 */
public class FolderEditPart extends FolderChildrenTreeEditPart {

	public FolderEditPart(FolderTag folder) {
		setModel(folder);
	}

	@Override
	public FolderTag getModel() {
		return (FolderTag) super.getModel();
	}

	protected Project getProject() {
		// A new project handle is made on each call, from the folder's repository and project
		// name.
		return Factory.createProject(getModel().getRepository(), getModel().getProjectName());
	}

	protected FolderTag getParentFolder() {
		return getModel();
	}

	protected String getText() {
		return getModel().getName();
	}

	protected Image getImage() {
		return getViewer().getResourceManager().createImage(Icons.FOLDER_ICON);
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy("ContainerEditPolicy", new FolderEditPolicy(getModel())); //$NON-NLS-1$
	}

	/**
	 * Reads the subfolders again and selects the given one when they are there.
	 */
	@Override
	public void refreshAndExpand(Object selectedChild, boolean reload) {
		// Overridden only to widen access from protected to public.
		super.refreshAndExpand(selectedChild, reload);
	}

	/**
	 * Opening a folder expands or collapses it.
	 */
	@Override
	public void performRequest(Request request) {
		// A folder has no editor, so an open request toggles it.
		if (RequestConstants.REQ_OPEN.equals(request.getType())) {
			if (getWidget() instanceof TreeItem) {
				TreeItem item = (TreeItem) getWidget();
				item.setExpanded(!item.getExpanded());
			}
			// Returns so that the superclass does not handle the open request too.
			return;
		}
		super.performRequest(request);
	}

	/**
	 * A folder adapts to itself (also as a tag) and its URL, not to its project, so that the
	 * explorer tells folders and projects apart.
	 */
	@Override
	public Object getAdapter(Class key) {
		if (key == FolderTag.class || key == Tag.class) {
			return getModel();
		}
		if (key == URL.class) {
			return getModel().getURL();
		}
		return super.getAdapter(key);
	}
}
