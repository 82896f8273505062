/*
 * Opens the single selected element in an editor, choosing the editor by what the element adapts
 * to: a project or folder goes to the project editor, a URL that names a known repository goes to
 * the user dashboard, and any other URL opens for its URI in the workbench window. Every lookup
 * goes through getFirstSelection, which yields an object only when exactly one item is selected,
 * so a multi-selection leaves the action disabled. calculateEnabled and run query the same
 * adapters, but the enablement test checks only URL and folder.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.search.RDMUISearchMessages;

import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * This is the UI open action for Open
 *
 */
public class OpenAction extends SelectionAction {

    public final static String ID = "rdm.ui.search.open"; //$NON-NLS-1$

    public OpenAction(IWorkbenchPart part, ISelectionProvider provider) {
        super(part);
        setText(RDMUISearchMessages.Open);
        setId(ID);
        setSelectionProvider(provider);
    }


    @Override
    protected boolean calculateEnabled() {
        // Project is not tested here, so an element that adapts only to Project leaves the action
        // disabled. With two items selected, getFirstSelection returns null, both lookups return
        // null and the result is false.
        if(isSelectable() && (getSelectedURL() != null || getFolder() != null)){
            return true;
        }

        return false;
    }

    /**
     * A graphical edit part that refuses selection disables the action; any other object,
     * including null from an empty or multiple selection, passes this test.
     */
    private boolean isSelectable() {
        Object firstObject = getFirstSelection();

        if (firstObject instanceof AbstractGraphicalEditPart) {
            AbstractGraphicalEditPart ep = (AbstractGraphicalEditPart) firstObject; 
            return ep.isSelectable();

        }
        return true;
    }

    /**
     * Returns null for zero or several selected objects, so every adapter lookup below falls
     * through to null.
     */
    protected Object getFirstSelection() {
        List selectedObjects = getSelectedObjects();
        if(selectedObjects.size() == 1)
            return selectedObjects.get(0);
        return null;
    }

    protected URL getSelectedURL() {
        Object firstObject = getFirstSelection();

        if(firstObject instanceof IAdaptable){
            IAdaptable adaptable = (IAdaptable) firstObject;
            return adaptable.getAdapter(URL.class);
        }

        return null;
    }

    protected FolderTag getFolder() {
        Object firstObject = getFirstSelection();

        if(firstObject instanceof IAdaptable){
            IAdaptable adaptable = (IAdaptable) firstObject;
            return adaptable.getAdapter(FolderTag.class);
        }

        return null;
    }

    protected Project getProject() {
        Object firstObject = getFirstSelection();

        if(firstObject instanceof IAdaptable){
            IAdaptable adaptable = (IAdaptable) firstObject;
            return adaptable.getAdapter(Project.class);
        }

        return null;
    }

    @Override
    public void run() {
        URL url = getSelectedURL();
        Project project = null;
        FolderTag folder = null;

        // The order decides the editor when an element adapts to several types: one adapting to
        // both Project and URL opens the project editor, not the URL's own editor.
        if ((project = getProject()) != null )
            open(project);
        else if ((folder = getFolder()) != null ) 
            open(folder);
        else if (RepositoryList.getInstance().getRepository(url) != null) 
            openRepository(url);
        else if (url != null) {
            open(url);
        }
    }

    protected void open(FolderTag folder) {
        // If the folder's URL no longer resolves to an existing resource, an error naming the
        // folder is shown and the parent edit part of the selection is refreshed instead of
        // opening anything.
        if ( ResourceUtil.exists(folder.getURL() ) )
            EditorInputHelper.openEditor( org.eclipse.emf.common.util.URI.createURI(folder.getURL().toString()), "com.ibm.rdm.ui.explorer.ProjectEditor"); //$NON-NLS-1$
        else if ( ! ResourceUtil.exists(folder.getURL() ) ) {
            MessageDialog.openError( getWorkbenchPart().getSite().getShell(), RDMUIMessages.DocumentUtil_ResourceDoesNotExistDialog_title, NLS.bind(RDMUIMessages.DocumentUtil_ResourceDoesNotExistDialog_message, folder.getName() ) );
            ((EditPart)getFirstSelection()).getParent().refresh();
        }
    }

    protected void open(URL url) {
        org.eclipse.emf.common.util.URI uri = org.eclipse.emf.common.util.URI.createURI(url.toString());
        IWorkbenchWindow window = getWorkbenchPart().getSite().getWorkbenchWindow();
        // Unlike the other open methods, no editor ID is given here; only the part's workbench
        // window and the URI are passed.
        EditorInputHelper.openEditor(window, uri);
    }

    protected void open(Project project) {
        org.eclipse.emf.common.util.URI uri = org.eclipse.emf.common.util.URI.createURI(project.getURL().toString());
        EditorInputHelper.openEditor(uri, "com.ibm.rdm.ui.explorer.ProjectEditor"); //$NON-NLS-1$
    }

    protected void openRepository(URL url) {
        org.eclipse.emf.common.util.URI uri = org.eclipse.emf.common.util.URI.createURI(url.toString());
        // A repository URL opens the user dashboard editor rather than the project editor.
        EditorInputHelper.openEditor(uri, "com.ibm.rdm.ui.explorer.userdashboard.UserDashboard"); //$NON-NLS-1$
    }

}
