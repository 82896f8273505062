package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.editparts.policies.ProjectEditPolicy;
import com.ibm.rdm.ui.explorer.projectdashboard.ProjectEditor;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.swt.graphics.Image;

/**
 * Tree item of the repository explorer for a project; its children are the project's top
 * folders. Opening it opens the project's dashboard.
 */
public class ProjectEditPart extends FolderChildrenTreeEditPart {

	/**
	 * The model of the item shown while the children of a tree item are being read.
	 */
	static final Object LOADING = new Object();

	/**
	 * The item shown while the children of a tree item are being read.
	 */
	public static class LoadingProjectEditPart extends AbstractTreeEditPart {

		public LoadingProjectEditPart() {
			// All loading items share the same LOADING marker as their model.
			setModel(LOADING);
		}

		protected String getText() {
			return ExplorerMessages.Loading_Message;
		}

		/**
		 * The loading item cannot be selected, so actions never get it.
		 */
		public boolean isSelectable() {
			return false;
		}
	}

	public ProjectEditPart(Project project) {
		setModel(project);
	}

	@Override
	public Project getModel() {
		return (Project) super.getModel();
	}

	protected Project getProject() {
		return getModel();
	}

	protected FolderTag getParentFolder() {
		// Null makes readChildFolders list the project's top folders.
		return null;
	}

	protected String getText() {
		return getModel().getName();
	}

	protected Image getImage() {
		return getViewer().getResourceManager().createImage(Icons.PROJECT_FOLDER_ICON);
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy("ContainerEditPolicy", new ProjectEditPolicy(getModel())); //$NON-NLS-1$
	}

	/**
	 * Reads the top folders again and selects the given one when they are there.
	 */
	public void refreshAndExpand(Object selectedChild) {
		// Always reloads, which clears the folder caches of the whole repository.
		refreshAndExpand(selectedChild, true);
	}

	@Override
	public void performRequest(Request request) {
		if (RequestConstants.REQ_OPEN.equals(request.getType())) {
			// The project URL is turned into an EMF URI to open the dashboard editor.
			URI uri = URI.createURI(getModel().getURL().toString());
			EditorInputHelper.openEditor(uri, ProjectEditor.ID);
			return;
		}
		super.performRequest(request);
	}

	@Override
	public Object getAdapter(Class key) {
		// Adapts to Project and not to FolderTag, so the explorer can tell projects from folders.
		if (key == Project.class) {
			return getModel();
		}
		if (key == URL.class) {
			return getModel().getURL();
		}
		return super.getAdapter(key);
	}
}
