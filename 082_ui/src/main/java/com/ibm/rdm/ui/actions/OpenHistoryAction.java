/*
 * Opens a revision of the single selected artifact. It is enabled only when exactly one IAdaptable
 * object with a URL adapter is selected. run asks RevisionUtil for that URL's revisions. If there
 * are none it shows an information dialog; otherwise it opens an editor on the first revision
 * entry's URL.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.RevisionUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class OpenHistoryAction extends SelectionAction {

    public final static String RPC_PROTOCOL = "rpc"; //$NON-NLS-1$ 

    public static final String ID = "rdm.ui.actions.openhistory"; //$NON-NLS-1$

    public OpenHistoryAction(IWorkbenchPart part, ISelectionProvider selectionProvider) {
        super(part);
        setText(RDMUIMessages.OpenHistoryAction_Open_History);
        setId(ID);
        setSelectionProvider(selectionProvider);
    }

    /**
     * calculateEnabled and run both obtain the URL through this overridable method, so an override
     * changes both consistently.
     */
    protected URL getURL(IAdaptable adaptable) {
        return adaptable.getAdapter(URL.class);
    }

    protected boolean calculateEnabled() {
        List objects = getSelectedObjects();

        // Zero selected objects, or two and more, disable the action.
        if (objects.size() != 1) {
            return false;
        }

        if (!(objects.get(0) instanceof IAdaptable)) {
            return false;
        }

        IAdaptable adaptable = (IAdaptable) objects.get(0);
        
        if (getURL(adaptable) != null) {
            return true;
        }

        return false;
    }

    public void run() {
        // Relies on calculateEnabled having confirmed exactly one adaptable object with a URL.
        URL url = getURL((IAdaptable) getSelectedObjects().get(0));
        URL urlForOpen = getUrlForOpen(url);
        if (urlForOpen != null) {
            EditorInputHelper.openEditor(URI.createURI(urlForOpen.toString()));
        }
    }
    
    protected URL getUrlForOpen(URL url){
        List<Entry> entries = RevisionUtil.getRevisions(url);
        // A null list and an empty list are handled alike. The dialog uses the same message as
        // title and body, and the null return tells run to open nothing.
        if (entries == null || entries.size() == 0) {
            MessageDialog.openInformation(getWorkbenchPart().getSite().getShell(), RDMUIMessages.OpenHistoryAction_No_Versions, RDMUIMessages.OpenHistoryAction_No_Versions);
            return null;
        }
        // open the first revision entry
        Entry revisionEntry = entries.get(0);
        return revisionEntry.getUrl();
    }
}
