/*
 * Reports to the GEFFacade when the host becomes the primary selection and is, or adapts to, an
 * IFragment. The selection listener is installed on activate and removed on deactivate.
 */
package com.ibm.rdm.ui.gef.editpolicies;

import com.ibm.rdm.ui.gef.base.facade.GEFFacade;
import com.ibm.rdm.ui.gef.editor.IFragment;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartListener;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

/**
 * An editpolicy that hooks the GEF selection layer to notify anyone who is 
 * interested in selection that a fragment element (or its child) has been selected.
 *
 */
public class SelectionNotifierEditPolicy extends GraphicalEditPolicy {

    private EditPartListener selectionListener;
    
    public void activate() {
        super.activate();
        selectionListener = new EditPartListener.Stub() {
            public void selectedStateChanged (EditPart part) {
                // Only primary selection notifies; secondary selection and deselection are
                // ignored.
                if (part.getSelected () == EditPart.SELECTED_PRIMARY){
                    IFragment fragment = null;
                    // A direct instance check comes first, with adaptation as the fallback; if
                    // neither gives a fragment, nothing is sent.
                    if (part instanceof IFragment)
                        fragment = (IFragment)part;
                    else fragment = part.getAdapter(IFragment.class);
                    if (fragment != null)
                        GEFFacade.getInstance().fragmentSelected(part, fragment);                  
                }
            }
        };
        getHost().addEditPartListener (selectionListener);
    }
    
    public void deactivate() {
        // Guarded so deactivating without a prior activate does not pass null.
        if (selectionListener != null)
           getHost().removeEditPartListener (selectionListener);
        super.deactivate();
    }

}
