/*
 * Clickable toggle icon that hides or restores another figure. Each press either detaches the
 * target from its parent, remembering that parent and the layout constraint, or re-attaches the
 * target with them. The icon shows collapse or expand depending on whether the target is visible,
 * and switches to a hover variant while the pointer is over it.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.icons.Icons;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;

public class CollapseFigure extends ImageFigure {

    private Figure collapsee;
    private Image collapse;
    private Image collapseHover;
    private Image expand;
    private Image expandHover;
    private IFigure parent;
    private Object constraint;

    public CollapseFigure(ResourceManager manager) {
        collapse = manager.createImage(Icons.FILTER_COLLAPSE);
        expand = manager.createImage(Icons.FILTER_EXPAND);
        collapseHover = manager.createImage(Icons.FILTER_COLLAPSE_HOVER);
        expandHover = manager.createImage(Icons.FILTER_EXPAND_HOVER);
        setImage(collapse);
        
        // Pressing toggles the target and immediately redraws the icon with a hover image, since
        // the pointer is still over it.
        this.addMouseListener(new MouseListener.Stub() {
            public void mouseDoubleClicked(MouseEvent me) {
                collapse();
                updateCollapseImage(true);
            }
            public void mousePressed(MouseEvent me){  
            	collapse();
                updateCollapseImage(true);	
            }
        });
        
        this.addMouseMotionListener(new MouseMotionListener.Stub(){
            public void mouseEntered(MouseEvent me) {
                updateCollapseImage(true);
            }
            public void mouseExited(MouseEvent me) {
                updateCollapseImage(false);
            }
        });
    }
    
    /**
     * Picks the image from the target's current visibility; with no target set, the expand images
     * are used.
     */
    protected void updateCollapseImage(boolean hover) {
        if (hover) {
            if (collapsee != null && collapsee.isVisible())
                setImage(collapseHover);
            else
                setImage(expandHover);
        }
        else {
            if (collapsee != null && collapsee.isVisible())
                setImage(collapse);
            else
                setImage(expand);
        }
    }

    public void setCollapsingFigure(Figure collapse) {
        collapsee = collapse;
    }
    
    public void collapse() {
        if (collapsee == null)
            return;
        // Here collapsed is true when the target is currently hidden, meaning this call restores
        // it. Example: a visible target is hidden, its parent and constraint are saved, and it is
        // removed; the next call makes it visible and adds it back with that constraint at the end
        // of the parent's children.
        boolean collapsed = !collapsee.isVisible();
        collapsee.setVisible(collapsed);
        if (collapsed) {
            parent.add(collapsee, constraint);
            parent = null;
            constraint = null;
        } else {
            parent = collapsee.getParent();
            LayoutManager layoutManager = parent.getLayoutManager();
            constraint = layoutManager.getConstraint(collapsee);
            parent.remove(collapsee);
        }
    }
}
