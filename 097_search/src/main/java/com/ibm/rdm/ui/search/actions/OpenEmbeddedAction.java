/*
 * Variant of the shared open action that supplies the embedded editor's ID as its preference and
 * reports itself checked by default; text and ID are set after the superclass constructor runs.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.ui.search.RDMUISearchMessages;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class OpenEmbeddedAction extends AbstractOpenAction {

    public final static String ID = "rdm.ui.projectdashborad.openEmbedded"; //$NON-NLS-1$

    public OpenEmbeddedAction(IWorkbenchPart part, ISelectionProvider provider) {
        super(part, provider);
        setText(RDMUISearchMessages.OpenEmbedded);
        setId(ID);
    }

    @Override
    protected String getPreference() {
        return "com.ibm.rdm.ui.win32.RDMOleEditor"; //$NON-NLS-1$
    }

    @Override
    protected boolean isDefaultChecked() {
        return true;
    }

}
