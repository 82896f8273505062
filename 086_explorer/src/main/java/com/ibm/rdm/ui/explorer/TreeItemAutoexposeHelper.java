/*
 * Expands the tree item under a drag hover. detect claims every point, and each step expands the
 * edit part's TreeItem and returns false, so autoexpose ends without scrolling.
 */
package com.ibm.rdm.ui.explorer;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.AutoexposeHelper;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.swt.widgets.TreeItem;

public class TreeItemAutoexposeHelper implements AutoexposeHelper {

    private AbstractTreeEditPart editPart;

    public TreeItemAutoexposeHelper(AbstractTreeEditPart editPart) {
        this.editPart = editPart;
    }

    public boolean detect(Point where) {
        return true;
    }

    public boolean step(Point where) {
        ((TreeItem)editPart.getWidget()).setExpanded(true);
        return false; // don't scroll
    }

}
