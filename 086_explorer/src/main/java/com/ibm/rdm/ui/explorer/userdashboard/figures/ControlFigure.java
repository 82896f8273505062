/*
 * Embeds a separate GEF viewer, with its own canvas, as a native control inside a dashboard
 * composite, and keeps that control placed over this figure's bounds. The constructor builds the
 * viewer, root part and edit domain, and installs the subclass's edit part as the viewer's
 * contents. It then links the two layouts: moving an ancestor relocates the canvas, and validation
 * inside the canvas revalidates this figure.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboard;

import java.util.Map;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.UpdateListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class ControlFigure extends Figure {

    private Control control;
    protected ResourceManager manager;
    protected Repository repo;
    
    /**
     * manager and repo are assigned before getRootEditPart is called, so subclasses may use them
     * there, but the subclasses' own fields are not yet set at that point.
     */
    public ControlFigure(Composite parent, UserDashboard dashboard, ResourceManager manager) {
            this.manager = manager;
            this.repo = dashboard.getRepository();
            
            // Create GraphicalViewer
            GraphicalViewer viewer = new ScrollingGraphicalViewer();
            Control control = viewer.createControl(parent);
            
            // The control starts with a 100 pixel width hint and fills horizontally; its actual
            // bounds are set later by relocateCanvas.
            GridData gridData = new GridData(SWT.FILL, 16777216, false, false);  
            gridData.widthHint = 100;
            control.setLayoutData(gridData);
            
            // Set the RootEditPart
            SimpleRootEditPart root = new SimpleRootEditPart();
            viewer.setRootEditPart(root);
            root.setViewer(viewer);

            // Set the contents
            EditPart editPart = getRootEditPart();
            editPart.setParent(root);
            viewer.setContents(editPart);
            // add the edit domain
            DefaultEditDomain editDomain = new DefaultEditDomain(dashboard);
            viewer.setEditDomain(editDomain);
            
            // Any move of an enclosing figure can shift this figure on screen, so the native
            // canvas is repositioned each time this happens.
            addAncestorListener(new AncestorListener.Stub(){
                public void ancestorMoved(IFigure ancestor) {
                    relocateCanvas();
                }
            });
            
            UpdateListener vl = new UpdateListener() {

                public void notifyPainting(Rectangle damage, Map dirtyRegions) {;
                }

                // When the inner canvas validates, its size may have changed, so this figure is
                // revalidated and its update manager is run at once, giving the outer layout the
                // new preferred height.
                public void notifyValidating() {
                    ControlFigure.this.revalidate();
                    ControlFigure.this.getUpdateManager().performUpdate();
                }};
            FigureCanvas canvas = (FigureCanvas) viewer.getControl();
            // Scroll bars are never shown; the canvas is sized through getPreferredSize instead of
            // scrolling.
            canvas.setScrollBarVisibility(FigureCanvas.NEVER);
                 
            canvas.getLightweightSystem().getUpdateManager().addUpdateListener(vl);
            this.control = canvas;
    }
    
    public void dispose() {
        control.dispose();
    }
    
    public Control getControl() {
        return control;
    }
    
    /**
     * The width is whatever hint the caller passes; only the height comes from the control's
     * computed size for that hint.
     */
    public Dimension getPreferredSize(int wHint, int hHint) {
        Point pt = control.computeSize(wHint, hHint);
        return new Dimension(wHint, pt.y);
    }
    
    private void relocateCanvas() {
        // The bounds are copied so the figure's own rectangle is not changed by the translation;
        // translateToAbsolute converts them to coordinates of the outer canvas, which then place
        // the native control.
        Rectangle rect = getBounds().getCopy();
        translateToAbsolute(rect);
        control.setBounds(rect.x, rect.y, rect.width, rect.height);
    }
    
    protected abstract EditPart getRootEditPart();
}
