package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.ui.richtext.actions.CopyTextAction;
import com.ibm.rdm.ui.richtext.actions.CutTextAction;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Cut copies the same converted content as RPCCopyTextAction, so embeds and repository links
 * become rpc links.
 */
public class RPCCutTextAction extends CutTextAction implements ISelectionChangedListener {

    /**
     * Create a new instance for the specified editor.
     * 
     * @param part
     *            the workbench part associated with this action
     */
    public RPCCutTextAction(IWorkbenchPart part) {
        super(part);
    }

    protected Body getHtmlBody(FlowContainer fullBlock) {
        // Uses the same conversion as RPCCopyTextAction so a cut and a copy put identical content
        // on the clipboard.
        Body body = CopyTextAction.getHtmlContents(fullBlock);
        RPCCopyTextAction.convertRPCTags(body);
        return body;
    }

    /**
     * Refresh based on the selection.
     * 
     * @param event
     * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
     */
    public void selectionChanged(SelectionChangedEvent event) {
        update();
    }
}
