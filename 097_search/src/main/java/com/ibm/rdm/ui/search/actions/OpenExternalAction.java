/*
 * Variant of the shared open action that supplies the external editor's ID as its preference and
 * sets its own label and action ID after the superclass constructor runs.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.ui.search.RDMUISearchMessages;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class OpenExternalAction extends AbstractOpenAction {

    public final static String ID = "rdm.ui.projectdashborad.openExternal"; //$NON-NLS-1$

    public OpenExternalAction(IWorkbenchPart part, ISelectionProvider provider) {
        super(part, provider);
        setText(RDMUISearchMessages.OpenExternal);
        setId(ID);
    }

    @Override
    protected String getPreference() {
        return "com.ibm.rdm.ui.external.editors.RDMExternalEditor"; //$NON-NLS-1$
    }

}
