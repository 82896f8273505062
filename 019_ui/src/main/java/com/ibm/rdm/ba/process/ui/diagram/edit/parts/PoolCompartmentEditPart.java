package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.figures.ConstrainedToolbarLayout;
import com.ibm.rdm.ba.infra.ui.figures.ShapeCompartmentFigure;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.CallActivityEmbedDropURIsEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.CompartmentItemSemanticEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.CompartmentResizableEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.PoolCompartmentCreationEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.PoolCompartmentDragDropEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.PoolCompartmentLayoutEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BAShapeCompartmentEditPart;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gmf.runtime.notation.View;

public class PoolCompartmentEditPart extends BAShapeCompartmentEditPart{
	/**
	 * Insets are top 6 and left, bottom, right 5, with 6 between children.
	 */
	private final Insets POOL_COMPARTMENT_MARGINS = new Insets(6, 5, 5, 5);
	private final int POOL_COMPARTMENT_SPACING = 6;

	protected LayoutManager getLayoutManager() {
		// Children get a minimum of 230 by 1, the same as the lane minimum in LaneEditPart.
		return new ProcessContainerLayoutManager(this, POOL_COMPARTMENT_MARGINS, 
			new Dimension(230, 1), POOL_COMPARTMENT_SPACING, true);
	}
	
	public PoolCompartmentEditPart(View view) {
		super(view);
		 
	}

	public String getCompartmentName() {
		return null;
	}

	@Override
	public IFigure createFigure() {
		ShapeCompartmentFigure result = (ShapeCompartmentFigure) super.createFigure();
		// No border, scroll bars or title, so the compartment shows only its lanes.
		result.setBorder(null);
		result.getScrollPane().setScrollBarVisibility(org.eclipse.draw2d.ScrollPane.NEVER);
		result.setTitleVisibility(false);
		return result;
	}
	
	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy("SemanticPolicy", new CompartmentItemSemanticEditPolicy());
        installEditPolicy("CreationPolicy", new PoolCompartmentCreationEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new PoolCompartmentLayoutEditPolicy());
		installEditPolicy("drop_uris_role", new CallActivityEmbedDropURIsEditPolicy());
		installEditPolicy("DragDropPolicy", new PoolCompartmentDragDropEditPolicy());
		installEditPolicy("ResizableAdditions", new CompartmentResizableEditPolicy());
	}

	/**
	 * @override
	 * <br>
	 * There is a problem where the compartment will set itself to be elastic in
	 * the direction specified.  This results in the minimum size required for the 
	 * compartment being able to be smaller than the compartment actual size which
	 * leads to issues when adding children to the pool.
	 * <br>
	 * This override only applies the ratio when the parent uses a ConstrainedToolbarLayout.
	 */
	@Override
	protected void setRatio(Double ratio) {
		// Relies on the figure already having a parent. The ratio is ignored under any other
		// layout, so the compartment cannot report a minimum size smaller than its actual size.
		if ( getFigure().getParent().getLayoutManager() instanceof ConstrainedToolbarLayout )
			super.setRatio(ratio);
	}

	/**
	 * The compartment can never be selected, so clicks reach the pool or its lanes instead.
	 */
	public boolean isSelectable() {
		return false;
	}		
}
