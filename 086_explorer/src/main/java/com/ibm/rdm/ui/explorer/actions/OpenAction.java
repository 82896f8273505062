/*
 * Opens the single selected explorer item in an editor. Both calculateEnabled and run resolve the
 * selection through getFirstSelection, which yields an object only when exactly one item is
 * selected, and then ask that object for a Project, FolderTag or URL adapter. Projects and folders
 * open in the project editor by their URL. Any other adaptable that yields a URL opens through
 * EditorInputHelper with the part's workbench window instead of a fixed editor id.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The Open action
 *
 */
public class OpenAction extends SelectionAction {

	public static final String ID = "rdm.explorer.open"; //$NON-NLS-1$

	public OpenAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setText(ExplorerMessages.Open_Action);
		setId(ID);
		setSelectionProvider(provider);
	}

	@Override
	protected boolean calculateEnabled() {
		if (!isSelectable())
			return false;
		if (getSelectedURL()!=null || getFolder()!=null || getProject()!=null)
			return true;
		return false;
	}

	/**
	 * Only graphical edit parts can veto here; any other object, including null from an empty or
	 * multiple selection, counts as selectable, so the adapter checks decide.
	 */
	private boolean isSelectable() {
		Object firstObject = getFirstSelection();
		if(firstObject instanceof AbstractGraphicalEditPart){
			AbstractGraphicalEditPart ep = ((AbstractGraphicalEditPart)firstObject);
			return ep.isSelectable();
		}
		return true;
	}

	/**
	 * Null unless the selection holds exactly one object, so every getter below treats zero or
	 * several selected items as no match.
	 */
	protected Object getFirstSelection() {
		List selectedObjects = getSelectedObjects();
		if (selectedObjects.size()!= 1)
			return null;
		return selectedObjects.get(0); 
	}

	protected URL getSelectedURL() {
		Object badge = getFirstSelection();
		if (badge instanceof IAdaptable) {
			IAdaptable adaptable = (IAdaptable) badge;
			return  adaptable.getAdapter(URL.class);
		}
		return null;
	}

	protected FolderTag getFolder() {
		Object firstObject = getFirstSelection();
		if (firstObject instanceof IAdaptable) {
			IAdaptable rep = (IAdaptable) firstObject;
			return rep.getAdapter(FolderTag.class);
		}
		return null;
	}

	protected Project getProject() {
		Object firstObject = getFirstSelection();
		if (firstObject instanceof IAdaptable) {
			IAdaptable rep = (IAdaptable) firstObject;
			return rep.getAdapter(Project.class);
		}
		return null;
	}

	@Override
	public void run() {
		final Project project = getProject();
		final FolderTag folder = getFolder();
		URL url = getSelectedURL();

		if (project != null)
			open(project);
		else if(folder != null)
			open(folder);
		else if (url != null)
			open(url);
	}

	protected void open(FolderTag folder) {
		// The EMF URI is built from the folder's URL string and opened with the same editor id
		// used for projects.
		URI uri = org.eclipse.emf.common.util.URI.createURI(folder.getURL().toString());
		EditorInputHelper.openEditor(uri, "com.ibm.rdm.ui.explorer.ProjectEditor"); //$NON-NLS-1$
	}

	protected void open(URL url) {
		org.eclipse.emf.common.util.URI uri = org.eclipse.emf.common.util.URI.createURI(url.toString());
		IWorkbenchWindow window = getWorkbenchPart().getSite().getWorkbenchWindow();
		EditorInputHelper.openEditor(window, uri);
	}
	protected void open(Project project) {
		org.eclipse.emf.common.util.URI uri =  org.eclipse.emf.common.util.URI.createURI(project.getURL().toString());
		EditorInputHelper.openEditor(uri, "com.ibm.rdm.ui.explorer.ProjectEditor"); //$NON-NLS-1$
	}
}
