/*
 * Shows a text annotation as a bracket figure whose text lives in a child description compartment.
 * The figure finds its name label through getPrimaryChildEditPart, which prefers the child with
 * the "Description" semantic hint. performRequest sends direct-edit and open requests to that same
 * child, so the figure's label and in-place editing always target one edit part.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.DescriptionCompartmentEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.ShapeNodeEditPart;
import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ConnectingObjectCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;
import com.ibm.rdm.ba.process.ui.diagram.figures.TextAnnotationFigure;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BAResizableShapeEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.DecorationEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.FragmentHoverEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.SelectionNotifierEditPolicy;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Text annotation node: a bracket (TextAnnotationFigure) holding its text, a description
 * compartment edited in place. Associations attach to the middle of the bracket.
 */
public class TextAnnotationEditPart extends ShapeNodeEditPart {

	public TextAnnotationEditPart(View view) {
		super(view);
	}

	@Override
	protected NodeFigure createNodeFigure() {
		// the same insets as the creation feedback of text annotations
		Insets insets = new Insets(HiMetricMapMode.INSTANCE.DPtoLP(5), HiMetricMapMode.INSTANCE.DPtoLP(10),
				HiMetricMapMode.INSTANCE.DPtoLP(5), HiMetricMapMode.INSTANCE.DPtoLP(14));
		// The minimum size is looked up with the string key "TextAnnotation", where task nodes use
		// an EClass literal as the key.
		return new TextAnnotationFigure(ProcessPropertiesUtil.getMinimumSize("TextAnnotation"), insets) { //$NON-NLS-1$
			public WrapLabel getNameLabel() {
				// The label is looked up on every call rather than cached, so it follows whichever
				// child is primary at that moment; it is null before children exist or when the
				// primary child is not a description compartment.
				EditPart description = getPrimaryChildEditPart();
				return description instanceof DescriptionCompartmentEditPart
						? ((DescriptionCompartmentEditPart) description).getLabel() : null;
			}
		};
	}

	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy("HandleDecoration", new DecorationEditPolicy()); //$NON-NLS-1$
		installEditPolicy("GraphicalNodeEditPolicy", new ConnectingObjectCreationGraphicalNodeEditPolicy()); //$NON-NLS-1$
		installEditPolicy("FragmentHover", new FragmentHoverEditPolicy()); //$NON-NLS-1$
		installEditPolicy("SelectionNotifier", new SelectionNotifierEditPolicy()); //$NON-NLS-1$
	}

	@Override
	public EditPolicy getPrimaryDragEditPolicy() {
		// Each call builds a fresh resize policy, so no policy state is shared between drags.
		return new BAResizableShapeEditPolicy();
	}

	@Override
	public EditPart getPrimaryChildEditPart() {
		EditPart description = getChildBySemanticHint("Description"); //$NON-NLS-1$
		// Without a "Description" child, the inherited choice of primary child is used.
		return description != null ? description : super.getPrimaryChildEditPart();
	}

	@Override
	public void performRequest(Request request) {
		// direct edit and open go to the text first
		if (RequestConstants.REQ_DIRECT_EDIT == request.getType() || RequestConstants.REQ_OPEN == request.getType()) {
			EditPart editPart = getPrimaryChildEditPart();
			if (editPart != null) {
				editPart.performRequest(request);
			}
		}
		// The request always reaches the inherited handling too, so an open or direct edit is seen
		// first by the text child and then by this node.
		super.performRequest(request);
	}
}
