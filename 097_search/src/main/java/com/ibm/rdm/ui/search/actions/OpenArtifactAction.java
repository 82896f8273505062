/*
 * Opens a single selected element that adapts to URL in an editor for its URI in the current
 * workbench window. Enablement and run both read the selection through getFirstSelection, which
 * yields an object only when exactly one item is selected, and then ask it for a URL adapter; no
 * other adapter type is handled.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.search.RDMUISearchMessages;

import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * This is the UI open action for Open
 *
 */
public class OpenArtifactAction extends SelectionAction {

    public final static String ID = "rdm.ui.projectdashborad.open"; //$NON-NLS-1$

    public OpenArtifactAction(IWorkbenchPart part, ISelectionProvider provider) {
        // Defaults the action style to SWT.NONE.
        this(part, provider, SWT.NONE);
    }
    
    public OpenArtifactAction(IWorkbenchPart part, ISelectionProvider provider, int style) {
        super(part, style);
        setText(RDMUISearchMessages.Open);
        setId(ID);
        setSelectionProvider(provider);
    }


    @Override
    protected boolean calculateEnabled() {
        // A multi-selection or a non-adaptable element gives a null URL and disables the action; a
        // graphical edit part that refuses selection disables it too.
        if(isSelectable() && getSelectedURL() != null)
            return true;

        return false;
    }

    private boolean isSelectable() {
        Object firstObject = getFirstSelection();

        if (firstObject instanceof AbstractGraphicalEditPart) {
            AbstractGraphicalEditPart ep = (AbstractGraphicalEditPart) firstObject; 
            return ep.isSelectable();

        }
        return true;
    }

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


    @Override
    public void run() {
        URL url = getSelectedURL();
        
        if (url != null) 
            open(url);
    }


    protected void open(URL url) {
        // The java.net.URL is turned into an EMF URI through its string form before the editor is
        // opened in the part's own workbench window.
        org.eclipse.emf.common.util.URI uri = org.eclipse.emf.common.util.URI.createURI(url.toString());
        IWorkbenchWindow window = getWorkbenchPart().getSite().getWorkbenchWindow();
        EditorInputHelper.openEditor(window, uri);
    }

}
