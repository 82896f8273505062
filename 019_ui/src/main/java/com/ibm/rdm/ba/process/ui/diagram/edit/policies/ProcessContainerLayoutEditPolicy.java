/*
 * Layout policy base for process diagram containers that builds move, resize and align commands
 * while stopping children from running into neighbouring top-level shapes. Lane and pool
 * constraint changes are routed to a lane-specific command with the horizontal position pinned;
 * other children use the inherited behaviour. Resize and align requests first pass a geometric
 * check (shouldResizeChildren, canAlignChildren) and become unexecutable on failure. The check
 * works in absolute coordinates built by walking the edit part parent chain and compares against
 * the diagram's top-level shapes, minus annotations, groups and messages.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.rdm.ba.bpmn.extensions.util.ProcessAutonameHelper;
import com.ibm.rdm.ba.infra.ui.editparts.DiagramRootEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.ShapeCompartmentEditPart;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.process.ui.diagram.edit.commands.LaneSetConstraintCommand;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GroupEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneCompartmentEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.MessageEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolCompartmentEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessDiagramEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TextAnnotationEditPart;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;
import com.ibm.rdm.ba.process.ui.diagram.view.factories.CompositeViewFactory;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.FeedbackLayoutEditPolicy;
import com.ibm.rdm.ba.ui.diagram.elementproperties.ElementPropertiesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.geometry.Translatable;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.AlignmentRequest;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gmf.runtime.notation.Node;

public abstract class ProcessContainerLayoutEditPolicy extends FeedbackLayoutEditPolicy{

    /**
     * Returns null when the child is not a graphical part or its view is not a notation Node.
     */
    @Override
    protected Command createChangeConstraintCommand(EditPart child, Object constraint) {
        if (child instanceof IGraphicalEditPart){
            Object view = ((IGraphicalEditPart)child).getNotationView();
            if (view instanceof Node){
                // The x of a lane or pool constraint is overwritten with the figure's current x,
                // so a drag only changes vertical position and size. For example, a lane at x=0
                // dropped at x=40 is put back at x=0.
                if ("Lane".equals(((Node)view).getType())){ //$NON-NLS-1$
                    if (constraint instanceof Rectangle){
                        ((Rectangle)constraint).x = ((IGraphicalEditPart)child).getFigure().getBounds().x;
                    }
                    // Both the lane and pool branches wrap the same command in an RDCommandProxy,
                    // which turns it into a GEF Command.
                    return new RDCommandProxy(new LaneSetConstraintCommand(((IGraphicalEditPart)getHost()).getEditingDomain(), getHost().getViewer(), (Node) view, constraint));
                }else if (child instanceof PoolEditPart){
                    if (constraint instanceof Rectangle){
                        ((Rectangle)constraint).x = ((IGraphicalEditPart)child).getFigure().getBounds().x;
                    }
                    return new RDCommandProxy(new LaneSetConstraintCommand(((IGraphicalEditPart)getHost()).getEditingDomain(), getHost().getViewer(), (Node) view, constraint));
                }
                else{
                    return super.createChangeConstraintCommand(child, constraint);
                }
            }
        }
        return null;
    }

    @Override
    protected Command getResizeChildrenCommand(ChangeBoundsRequest request) {
        // Vetoing with UnexecutableCommand blocks the whole resize instead of returning no
        // command.
        if (shouldResizeChildren(request)) {
            return super.getResizeChildrenCommand(request);
        } else
            return UnexecutableCommand.INSTANCE;
    }
    
    /**
     * Returns false when any requested child, after the move and resize deltas, would overlap a
     * top-level diagram shape other than the one that owns the host. Returns true whenever that
     * owner or the shape list cannot be found.
     */
    protected boolean shouldResizeChildren(ChangeBoundsRequest request) {
        DiagramRootEditPart diagram = (DiagramRootEditPart) getHost().getRoot();
        List<GraphicalEditPart> dgmParts = getValidDiagramChildren(diagram);
        GraphicalEditPart o = null;
        
        // The owner o is the lane itself when the lane sits directly on the diagram, the enclosing
        // pool when the lane is inside a pool compartment, and the pool when the host is a pool
        // compartment.
        if(getHost() instanceof LaneCompartmentEditPart) {
            if(getHost().getParent().getParent() instanceof ProcessDiagramEditPart) {
                o = (GraphicalEditPart) getHost().getParent();
            }
            else if(getHost().getParent().getParent() instanceof PoolCompartmentEditPart) {
                o = (GraphicalEditPart) ((PoolEditPart) getHost().getParent().getParent().getParent());
            }
        }
        if(getHost() instanceof PoolCompartmentEditPart) {
            o = (GraphicalEditPart) getHost().getParent();
        }
        if (o == null || dgmParts == null || dgmParts.isEmpty() || request.getEditParts() == null) 
            return true;

        // The request deltas are copied before conversion so the request's own values are not
        // changed. They are in device units and are converted to logical HiMetric units to match
        // the figure bounds.
        Dimension resizeDelta = request.getSizeDelta().getCopy();
        Point moveDelta = request.getMoveDelta().getCopy();
        HiMetricMapMode.INSTANCE.DPtoLP(moveDelta);
        HiMetricMapMode.INSTANCE.DPtoLP(resizeDelta);

        for (Object requestEP : request.getEditParts()) {
            IGraphicalEditPart graphicalEp = (IGraphicalEditPart) requestEP;
            Rectangle gepBounds = getAbsoluteFigureBounds(graphicalEp);
            (gepBounds).resize(0, HiMetricMapMode.INSTANCE.DPtoLP(20));
            gepBounds = gepBounds.translate(moveDelta).resize(resizeDelta);
            for (GraphicalEditPart poolEp : dgmParts) {
                // The owning shape is skipped because the child always lies inside it.
                if(poolEp!=o) {
                    Rectangle poolBounds = getAbsoluteFigureBounds(poolEp);
                    if (poolBounds.intersects(gepBounds))
                        return false;
                }
            }
        }
        return true;
    };
    
    @Override
    protected Command getAlignChildrenCommand(AlignmentRequest request) {
        if (canAlignChildren(request)) {
            return super.getAlignChildrenCommand(request);
        }
        return UnexecutableCommand.INSTANCE;
    }
    
    /**
     * Each child's bounds are moved through the alignment transform in absolute coordinates and
     * must stay inside the host's absolute bounds.
     */
    protected boolean canAlignChildren(AlignmentRequest request){
        PrecisionRectangle hostRect = new PrecisionRectangle(getHostFigure().getBounds());
        getHostFigure().translateToAbsolute(hostRect);
        for (Object editPartObject : request.getEditParts()) {
            IGraphicalEditPart gep = (IGraphicalEditPart) editPartObject;           
            PrecisionRectangle childRect = new PrecisionRectangle(gep.getFigure().getBounds());
            gep.getFigure().translateToAbsolute(childRect);
            Rectangle transformed = request.getTransformedRectangle(childRect);
            // shrink(2,2) pulls every side in by 2, so a child that ends up touching or just
            // crossing the host edge still counts as contained.
            transformed.shrink(2,2);
            if(!hostRect.contains(transformed))
                return false;
        }
        return true;
    }

    /**
     * Returns the figure's absolute location using the relative coordinate system.
     */
    private Rectangle getAbsoluteFigureBounds(IGraphicalEditPart ep) {
        return (Rectangle) getAbsolutePosition(ep, ep.getFigure().getBounds().getCopy());
    }

    /**
     * Each non-compartment parent's figure x and y are added to t as the chain is climbed.
     * Compartments are passed through without adding their offset. For example, a child at (10,5)
     * in a compartment of a pool at (200,300) becomes (210,305), plus any offsets further up. The
     * walk stops at the first parent that is not graphical, and t is changed in place.
     */
    private Translatable getAbsolutePosition(IGraphicalEditPart ep, Translatable t) {
        if (ep.getParent() != null && ep.getParent() instanceof IGraphicalEditPart) {
            if (ep.getParent() instanceof ShapeCompartmentEditPart) {
                return getAbsolutePosition((IGraphicalEditPart) ep.getParent(), t);
            }
            Rectangle rect = ((IGraphicalEditPart) ep.getParent()).getFigure().getBounds();
            t.performTranslate(rect.x, rect.y);
            return getAbsolutePosition((IGraphicalEditPart) ep.getParent(), t);
        }
        return t;
    }
    
    /**
     * Returns null when the root's first child is not the process diagram part, which makes the
     * resize check allow the request.
     */
    private List<GraphicalEditPart> getValidDiagramChildren(DiagramRootEditPart diagram) {
        Object process = diagram.getChildren().get(0);
        List<GraphicalEditPart> parts = new ArrayList<GraphicalEditPart>();
        if (!(process instanceof ProcessDiagramEditPart)) {
            return null;
        }
        List<EditPart> children = ((ProcessDiagramEditPart)process).getChildren();
        for (EditPart child : children) 
        {
            if ( (child instanceof GraphicalEditPart) && 
                 (!(child instanceof TextAnnotationEditPart)) && 
                 (!(child instanceof GroupEditPart))&&
                 (!(child instanceof MessageEditPart))) {
                parts.add((GraphicalEditPart) child);
            }
        }
        return parts;
    }

    
    protected ViewFactory getViewFactory() {
        return CompositeViewFactory.INSTANCE;
    }
     
    /**
     * Lanes, pools and groups are treated as containers.
     */
    protected boolean isContainer(EditPart child) {      
        if ((child instanceof LaneEditPart) || (child instanceof PoolEditPart) || (child instanceof GroupEditPart))
            return true;
        return false;
    }
    
    /**
     * Automatically names EObjects so the name is unique among the contained objects. EClass
     * instances and non-EObjects get an empty string.
     */
    protected String getNameFor(Object obj) {
        if (obj instanceof EObject && !(obj instanceof EClass)) {
            return ProcessAutonameHelper.PROCESS_INSTANCE.getAutoname(getContainedEObjects(), (EObject) obj, ProcessAutonameHelper.PROCESS_INSTANCE.getNameFeature((EObject) obj));
        }
        return ""; //$NON-NLS-1$
    }
    
    protected ElementPropertiesUtil getPropertiesUtil() {
        return ProcessPropertiesUtil.INSTANCE;
    }
    
    /**
     * Lanes, pools, groups and text annotations are excluded from collision handling. A lane or
     * pool may be created over other shapes.
     */
    protected boolean canCollide(Object newObjType) {
        
        return newObjType != "Lane" && !newObjType.equals(Bpmn20Package.Literals.POOL) && 
               newObjType != "Group" && newObjType != "TextAnnotation" ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }


}
