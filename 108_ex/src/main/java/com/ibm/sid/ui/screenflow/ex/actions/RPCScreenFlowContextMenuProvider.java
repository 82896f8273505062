/*
 * Extends the screen flow context menu. After the base entries are built, a separator and the
 * description action are appended to the edit group; the action is looked up by id in the registry
 * given to the constructor and is added only while it is enabled.
 */
package com.ibm.sid.ui.screenflow.ex.actions;

import com.ibm.sid.ui.screenflow.actions.ScreenFlowContextMenuProvider;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;

/**
 * ScreenFlow RPC context menu contributor.
 * 
 *
 */
public class RPCScreenFlowContextMenuProvider extends ScreenFlowContextMenuProvider {

    public RPCScreenFlowContextMenuProvider(EditPartViewer viewer,
            ActionRegistry registry) {
        super(viewer, registry);
    }
    
    

    /* (non-Javadoc)
     * @see com.ibm.sid.ui.screenflow.actions.ScreenFlowContextMenuProvider#buildContextMenu(org.eclipse.jface.action.IMenuManager)
     */
    @Override
    public void buildContextMenu(IMenuManager menu) {
       // The base menu is built first, so the added entries follow its own; JFace's appendToGroup
       // throws if the edit group does not exist by then.
       super.buildContextMenu(menu);
       menu.appendToGroup(GEFActionConstants.GROUP_EDIT, new Separator());
       // The id must be registered, or getAction yields null and the isEnabled call below throws.
       IAction editDesc = getActionRegistry().getAction("com.ibm.sid.description");
       // The separator above is appended even when the action is disabled and left out.
       if (editDesc.isEnabled()) {
           menu.appendToGroup(GEFActionConstants.GROUP_EDIT, editDesc);
       }
    }



}
