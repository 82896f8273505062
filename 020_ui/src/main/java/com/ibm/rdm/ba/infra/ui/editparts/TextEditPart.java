/*
 * Builds the text shape: a DefaultSizeNodeFigure laid out by ConstrainedToolbarLayout. Its primary
 * child is the child part with the "Description" semantic hint, or else the first
 * DescriptionCompartmentEditPart child.
 */
package com.ibm.rdm.ba.infra.ui.editparts;

import com.ibm.rdm.ba.infra.ui.figures.ConstrainedToolbarLayout;
import com.ibm.rdm.ba.infra.ui.figures.DefaultSizeNodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;

import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The edit part of a text shape: a box showing its description.
 */
public class TextEditPart extends ShapeNodeEditPart {

	public TextEditPart(View view) {
		super(view);
	}

	@Override
	protected NodeFigure createNodeFigure() {
		DefaultSizeNodeFigure figure = new DefaultSizeNodeFigure(HiMetricMapMode.INSTANCE.DPtoLP(100),
				HiMetricMapMode.INSTANCE.DPtoLP(20));
		figure.setLayoutManager(new ConstrainedToolbarLayout());
		return figure;
	}

	@Override
	public EditPart getPrimaryChildEditPart() {
		EditPart description = getChildBySemanticHint("Description"); //$NON-NLS-1$
		// Falls back to TopGraphicEditPart's search, because ShapeNodeEditPart does not override
		// it.
		return description != null ? description : super.getPrimaryChildEditPart();
	}
}
