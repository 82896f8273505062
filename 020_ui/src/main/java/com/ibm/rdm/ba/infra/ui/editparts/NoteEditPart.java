/*
 * Builds the note shape: a NoteFigure laid out by ConstrainedToolbarLayout. Its primary child is
 * the child part with the "Description" semantic hint, or else the first
 * DescriptionCompartmentEditPart child found by TopGraphicEditPart.
 */
package com.ibm.rdm.ba.infra.ui.editparts;

import com.ibm.rdm.ba.infra.ui.figures.ConstrainedToolbarLayout;
import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.NoteFigure;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The edit part of a note: a box with a folded corner showing its description.
 */
public class NoteEditPart extends ShapeNodeEditPart {

	public NoteEditPart(View view) {
		super(view);
	}

	@Override
	protected NodeFigure createNodeFigure() {
		int margin = HiMetricMapMode.INSTANCE.DPtoLP(5);
		// The draw2d Insets order is top, left, bottom, right, so the right margin is 14 before
		// mapping while the other three sides are 5.
		NoteFigure figure = new NoteFigure(HiMetricMapMode.INSTANCE.DPtoLP(100), HiMetricMapMode.INSTANCE.DPtoLP(56),
				new Insets(margin, margin, margin, HiMetricMapMode.INSTANCE.DPtoLP(14)));
		// ShapeCompartmentEditPart.setRatio sets a ratio constraint on a compartment only when its
		// parent figure uses this layout.
		figure.setLayoutManager(new ConstrainedToolbarLayout());
		return figure;
	}

	@Override
	public EditPart getPrimaryChildEditPart() {
		EditPart description = getChildBySemanticHint("Description"); //$NON-NLS-1$
		return description != null ? description : super.getPrimaryChildEditPart();
	}
}
