/*
 * Holds the use cases inside a system boundary, in a figure with no scroll bars and no title. Only
 * use case parts may be reparented into it, and connection requests that hit it are passed to the
 * boundary that owns it. It cannot be selected, and a size ratio is applied only when its parent
 * figure uses a constrained toolbar layout.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.figures.ConstrainedToolbarLayout;
import com.ibm.rdm.ba.infra.ui.figures.ShapeCompartmentFigure;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BAShapeCompartmentEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.policies.CustomCreationEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.CompartmentSemanticEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.SystemBoundaryCompartmentDragDropEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.SystemBoundaryCompartmentLayoutEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.UsecaseDropURIsEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.FragmentHoverEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.SelectionNotifierEditPolicy;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.gmf.runtime.notation.View;

public class SystemBoundaryCompartmentEditPart extends BAShapeCompartmentEditPart {

	public static final int VISUAL_ID = 7004;

	public SystemBoundaryCompartmentEditPart(View view) {
		super(view);
	}

	/**
	 * No name is given, which matches the hidden title.
	 */
	public String getCompartmentName() {
		return null;
	}

	public IFigure createFigure() {
		ShapeCompartmentFigure result = (ShapeCompartmentFigure) super.createFigure();
		// With scroll bars never shown, content beyond the bounds is clipped instead of scrolled.
		result.getScrollPane().setScrollBarVisibility(ScrollPane.NEVER);
		result.setTitleVisibility(false);
		return result;
	}

	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy("LayoutEditPolicy", new SystemBoundaryCompartmentLayoutEditPolicy()); //$NON-NLS-1$
		installEditPolicy("SemanticPolicy", new CompartmentSemanticEditPolicy()); //$NON-NLS-1$
		installEditPolicy("CreationPolicy", new CustomCreationEditPolicy() { //$NON-NLS-1$
			// Any part other than a use case is refused for reparenting into this compartment.
			protected boolean canReparentEditPart(EditPart ep) {
				return ep instanceof UseCaseEditPart;
			}
		});
		installEditPolicy("DragDropPolicy", new SystemBoundaryCompartmentDragDropEditPolicy()); //$NON-NLS-1$
		installEditPolicy("HandleURIDrop", new UsecaseDropURIsEditPolicy()); //$NON-NLS-1$
		installEditPolicy("FragmentHover", new FragmentHoverEditPolicy()); //$NON-NLS-1$
		installEditPolicy("SelectionNotifier", new SelectionNotifierEditPolicy()); //$NON-NLS-1$
	}

	public EditPart getTargetEditPart(Request request) {
		// Connection creation and reconnection aimed at the compartment are sent to the boundary
		// part, so connections attach to the boundary and not to the compartment.
		if (request instanceof ReconnectRequest || request instanceof CreateConnectionRequest) {
			return getParent();
		}
		return super.getTargetEditPart(request);
	}
	
	protected void setRatio(Double ratio) {
		// Under any other parent layout the ratio is ignored.
		if (getFigure().getParent().getLayoutManager() instanceof ConstrainedToolbarLayout) {
			super.setRatio(ratio);
		}
	}
	
	public boolean isSelectable(){
		// Clicks never select the compartment itself.
		return false;
	}
}
