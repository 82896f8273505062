/*
 * Shows a system boundary node with SystemBoundaryFigure, on a 40 by 40 device-pixel plate with a
 * 2-pixel margin. Every connection, as source or target, shares one chopbox anchor that is created
 * on first request. The anchor is bounded by the name label instead of the whole frame, so
 * association ends meet the label's edges. The foreground colour is darkened for the shape, and
 * the background goes only to the shape.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.figures.DefaultSizeNodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementShapeEditPart;
import com.ibm.rdm.ba.ui.diagram.util.BAColorUtil;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.AssociationCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.SystemBoundaryHaloEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.SystemBoundarySemanticEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.figures.SystemBoundaryFigure;
import com.ibm.rdm.ui.gef.editpolicies.FragmentHoverEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.SelectionNotifierEditPolicy;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.swt.graphics.Color;

public class SystemBoundaryEditPart extends DecoratedElementShapeEditPart {

	public SystemBoundaryEditPart(View view) {
		super(view);
	}

	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();

		installEditPolicy("GraphicalNodeEditPolicy", new AssociationCreationGraphicalNodeEditPolicy()); //$NON-NLS-1$
		installEditPolicy("SemanticPolicy", new SystemBoundarySemanticEditPolicy()); //$NON-NLS-1$
		installEditPolicy("Selection Feedback", new SystemBoundaryHaloEditPolicy()); //$NON-NLS-1$
		installEditPolicy("FragmentHover", new FragmentHoverEditPolicy()); //$NON-NLS-1$
		installEditPolicy("SelectionNotifier", new SelectionNotifierEditPolicy()); //$NON-NLS-1$
	}

	// connections are anchored to the bounds of the name label
	private ConnectionAnchor anchor;
	protected ConnectionAnchor createAnchor() {
		return new ChopboxAnchor(getFigure()) {
			// Computed on every call from the label's current bounds; the copy keeps anchor maths
			// from changing the label's own rectangle. This relies on primaryShape being set by
			// createNodeShape.
			protected Rectangle getBox() {
				return ((SystemBoundaryFigure) primaryShape).getNameLabel().getBounds().getCopy();
			}
		};
	}

	protected NodeFigure createNodePlate() {
		// The default size is 40 by 40 device pixels, converted to HiMetric logical units.
		DefaultSizeNodeFigure result = new DefaultSizeNodeFigure(
			HiMetricMapMode.INSTANCE.DPtoLP(40), HiMetricMapMode.INSTANCE.DPtoLP(40));
				
		// Adds a 2-pixel margin, also converted, on every side.
		result.setBorder(new MarginBorder(HiMetricMapMode.INSTANCE.DPtoLP(2)));

		return result;
	}

	/**
	 * All four anchor getters share the same lazy field, so source and target ends use the same
	 * anchor.
	 */
	public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
		if (anchor == null) {
			anchor = createAnchor();
		}
		return anchor;
	}

	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		if (anchor == null) {
			anchor = createAnchor();
		}
		return anchor;
	}

	public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
		if (anchor == null) {
			anchor = createAnchor();
		}
		return anchor;
	}

	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		if (anchor == null) {
			anchor = createAnchor();
		}
		return anchor;
	}

	protected IFigure createNodeShape() {
		SystemBoundaryFigure figure = new SystemBoundaryFigure();
		// Stored in primaryShape, which the anchor box and the colour setters read.
		return primaryShape = figure;
	}

	protected void setBackgroundColor(Color color) {
		// Only the boundary figure receives the background; the inherited handling is skipped.
		primaryShape.setBackgroundColor(color);
	}

	protected void setForegroundColor(Color color) {
		super.setForegroundColor(color);
		// super keeps the given colour while the boundary figure draws in a darker shade of it.
		primaryShape.setForegroundColor(BAColorUtil.darker(color));
	}

}
