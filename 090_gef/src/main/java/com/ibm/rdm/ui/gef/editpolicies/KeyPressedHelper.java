/*
 * Decides how arrow keys move the selection among edit parts. keyPressed checks for Alt+Down (into
 * a container) and Alt+Up (out to a parent) first, then maps plain arrows to navigateNextSibling
 * with a direction code. The into-container and sibling hooks return false here, so subclasses
 * supply them. navigateOut and navigateTo walk up to a selectable ancestor and select and reveal
 * it.
 */
package com.ibm.rdm.ui.gef.editpolicies;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

public abstract class KeyPressedHelper {

    private AbstractGraphicalEditPart host;

    public KeyPressedHelper(AbstractGraphicalEditPart host) {
        this.host = host;
    }

    protected boolean acceptIntoContainer(KeyEvent event) {
        // Alt with Down only; the other modifier bits are not checked, so Alt+Shift+Down also
        // matches.
        if(((event.stateMask & SWT.ALT) != 0) && event.keyCode == SWT.ARROW_DOWN)
            return true;
        return false;
    }

    protected boolean acceptOutOf(KeyEvent event) {
        if(((event.stateMask & SWT.ALT) != 0) && event.keyCode == SWT.ARROW_UP)
            return true;
        return false;
    }

    protected AbstractGraphicalEditPart getHost() {
        return host;
    }

    protected EditPartViewer getViewer() {
        return getHost().getViewer();
    }

    /**
     * A mirrored control lays out right to left, so left and right are swapped below.
     */
    protected boolean isViewerMirrored() {
        if((getViewer().getControl().getStyle() & SWT.MIRRORED) != 0)
            return true;
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        if(acceptIntoContainer(event))
            return navigateIntoContainer(event);
        if(acceptOutOf(event))
            return navigateOut(event);
        // Alt combinations were handled above, so they never get here; in a mirrored viewer Left
        // passes 16 and Right passes 8.
        switch(event.keyCode) {
        case SWT.ARROW_UP:
            return navigateNextSibling(event, 1);
        case SWT.ARROW_DOWN:
            return navigateNextSibling(event, 4);
        case SWT.ARROW_LEFT:
            return navigateNextSibling(event, isViewerMirrored() ? 16 : 8);
        case SWT.ARROW_RIGHT:
            return navigateNextSibling(event, isViewerMirrored() ? 8 : 16);
        }
        // False means the key was not consumed.
        return false;
    }

    protected boolean navigateIntoContainer(KeyEvent event) {
        return false;
    }

    protected boolean navigateNextSibling(KeyEvent event, int traverseDirection) {
        return false;
    }

    protected boolean navigateOut(KeyEvent event) {
        EditPart parent;
        // Skips non-selectable ancestors; parent ends up null if none is selectable.
        for(parent = getHost().getParent(); parent != null && !parent.isSelectable(); parent = parent.getParent());
        if(parent != null)
            return navigateTo(parent, event);
        return false;
    }

    protected boolean navigateTo(EditPart child, KeyEvent event) {
        EditPartViewer viewer = getViewer();
        // The viewer's contents root is never selected, even when it is selectable.
        if(child != null && child.isSelectable() && child != viewer.getContents()) {
            // Shift adds to the selection and plain keys replace it. Ctrl without Shift leaves the
            // selection alone but still reveals the part and reports the key as consumed.
            if((event.stateMask & SWT.SHIFT) != 0)
                viewer.appendSelection(child);
            else if((event.stateMask & SWT.CTRL) == 0)
                viewer.select(child);
            viewer.reveal(child);
            return true;
        }
        return false;
    }

    protected void setHost(AbstractGraphicalEditPart host) {
        this.host = host;
    }
}
