/*
 * Compartment inside a lane that holds process elements. It is drawn without a border, scroll
 * bars, title or opaque background, and it cannot be selected. The compartment installs policies
 * for semantics, creation, drag and drop, layout, URI drops and resizing. It also places start and
 * end events that still sit at the origin along its top edge. getTopEP skips from a lane to the
 * enclosing pool's top edit part.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.TopGraphicEditPart;
import com.ibm.rdm.ba.infra.ui.figures.ConstrainedToolbarLayout;
import com.ibm.rdm.ba.infra.ui.figures.ShapeCompartmentFigure;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.CallActivityEmbedDropURIsEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.CompartmentItemSemanticEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.CompartmentResizableEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.LaneCompartmentCreationEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.LaneCompartmentDragDropEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.LaneCompartmentLayoutEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BAShapeCompartmentEditPart;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gmf.runtime.notation.View;

public class LaneCompartmentEditPart extends BAShapeCompartmentEditPart {

    public LaneCompartmentEditPart(View view) {
		super(view);
	}

    protected LayoutManager getLayoutManager() {
    	return new ProcessContainerLayoutManager(this, new Insets(5), new Dimension(5,5));
    }
    
    public String getCompartmentName() {
        return null;
    }
    
    /**
     * Moves start and end events that are still at the origin to the
     * top left and top right of the given container.
     */
    public void updateEventLocations(IFigure container){
    	Rectangle rect = container.getBounds();
    	List<EditPart> children = getChildren();
    	for (EditPart child:children){ 		
    		if (child instanceof StartEventEditPart){
    			IFigure fig = ((StartEventEditPart)child).getFigure();
    			// Only events still at (0,0) count as unplaced, so an event the user put exactly
    			// at the origin would be moved as well.
    			if (fig.getBounds().getLocation().equals(new Point(0,0))){
    				fig.setLocation(rect.getTopLeft());
    			}	
    		}
    		else if (child instanceof EndEventEditPart){
    			IFigure fig = ((GraphicalEditPart)child).getFigure();
    			if (fig.getBounds().getLocation().equals(new Point(0,0))){
    				// Pad 2x the width so that the end event isn't too close
    				// to the edge of the pool/lane.
    				Point p = rect.getTopRight().getCopy();
    				// Example: a top-right corner of (600,10) and an event 30 wide give (540,10).
    				p.setLocation(p.x - fig.getSize().width * 2, p.y);
    				fig.setLocation(p);
    			}
    		}   		   		
    	}
    }
    
    public IFigure createFigure() {
		ShapeCompartmentFigure result = (ShapeCompartmentFigure)super.createFigure();
		result.setBorder(null);
		// With scroll bars set to NEVER, content outside the compartment is clipped rather than
		// scrollable.
		result.getScrollPane().setScrollBarVisibility(ScrollPane.NEVER);
		result.setTitleVisibility(false);
		result.setOpaque(false);			
		return result;
    }

	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();

		installEditPolicy("SemanticPolicy", new CompartmentItemSemanticEditPolicy());
		installEditPolicy("CreationPolicy", new LaneCompartmentCreationEditPolicy());
		installEditPolicy("DragDropPolicy", new LaneCompartmentDragDropEditPolicy());
		installEditPolicy("LayoutEditPolicy", new LaneCompartmentLayoutEditPolicy());
		installEditPolicy("drop_uris_role", new CallActivityEmbedDropURIsEditPolicy());
		
		installEditPolicy("ResizableAdditions", new CompartmentResizableEditPolicy());
	}
	
	/**
	 * The ratio is applied only under a ConstrainedToolbarLayout parent and is ignored under any
	 * other layout.
	 */
	protected void setRatio(Double ratio) {
		if (getFigure().getParent().getLayoutManager() instanceof ConstrainedToolbarLayout)
			super.setRatio(ratio);
	}
	
	public boolean isSelectable() {
		return false;
	}	
	
	protected TopGraphicEditPart getTopEP() {
		TopGraphicEditPart topEP = getTopGraphicEditPart();
		// For a lane directly inside a pool compartment, the pool's top edit part is returned
		// instead of the lane. Every other case returns getTopGraphicEditPart unchanged.
		if (topEP instanceof LaneEditPart) {
			EditPart parent = topEP.getParent();
			if (parent != null && parent instanceof PoolCompartmentEditPart) {
				PoolCompartmentEditPart poolCompartment = (PoolCompartmentEditPart) parent;
				topEP = poolCompartment.getTopGraphicEditPart();
			}
		}
		return topEP;
	}
}
