/*
 * Adapter factory that answers each glossary action interface with a new action bound to the
 * adapted workbench part; an object that is not a part yields actions built with a null part.
 */
package com.ibm.rdm.ba.glossary.ui.ga.actions;

import com.ibm.rdm.ui.actions.ContentAssistAction;
import com.ibm.rdm.ui.actions.CreateTermAction;
import com.ibm.rdm.ui.actions.GlossaryContextMenu;
import com.ibm.rdm.ui.actions.LinkTermAction;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.IWorkbenchPart;

public class GAActionFactory implements IAdapterFactory {
	
	@SuppressWarnings("unchecked")
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		IWorkbenchPart part = (adaptableObject instanceof IWorkbenchPart)?(IWorkbenchPart) adaptableObject:null;
		// Each match returns a fresh instance, so separate requests share no action state; an
		// unmatched adapter type yields null.
		if(adapterType==CreateTermAction.class)
			return new CreateGlossaryTermAction(part );
		if(adapterType==LinkTermAction.class)
			return new LinkGlossaryTermAction( part);
		if(adapterType==com.ibm.rdm.ui.actions.SearchTermsAction.class)
			return new SearchGlossaryTermsAction( part);
        if (adapterType == GlossaryContextMenu.class)
            return new RichTextGlossaryContextMenu(part);
        if (adapterType == ContentAssistAction.class)
            return new ContentAssistTermAction(part);
		return null;
	}

    @SuppressWarnings("unchecked")
	public Class[] getAdapterList() {
		return null;
	}

	
}
