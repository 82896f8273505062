package com.ibm.rdm.ba.process.ui.diagram.actions;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.ui.actions.AlignmentRetargetAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.ui.actions.LabelRetargetAction;

/**
 * Retarget action for alignment group
 */
public class ProcessAlignmentGroupRetargetAction extends LabelRetargetAction {

    /**
     * Create a new alignment group retarget action
     */
    public ProcessAlignmentGroupRetargetAction() {
        super(ProcessActionConstants.PROCESS_ALIGNMENT_GROUP, null, IAction.AS_DROP_DOWN_MENU);
        // Built only to borrow the center-alignment icons, the same image the drop-down action
        // uses.
        IAction proxy = new AlignmentRetargetAction(PositionConstants.CENTER);
        setImageDescriptor(proxy.getImageDescriptor());
        setDisabledImageDescriptor(proxy.getDisabledImageDescriptor());
    }

    protected void setActionHandler(IAction handler) {
        // A null handler clears the menu creator, so no stale menu is left behind.
        IMenuCreator newMenuCreator = handler == null ? null : handler.getMenuCreator();
        setMenuCreator(newMenuCreator);

        super.setActionHandler(handler);
    }

}
