/*
 * Draws a use case association as a polyline connection and installs semantic,
 * connection-creation, hover and selection-notifier policies. Direct edit is sent to the child
 * labelled "Name", which is scrolled into view first. Child figures are always appended in the
 * order they are added.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.parts;

import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementConnectionEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BaseSemanticEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.ConnectionCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.ui.diagram.figures.BAPolylineConnectionEx;
import com.ibm.rdm.ui.gef.editpolicies.FragmentHoverEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.SelectionNotifierEditPolicy;

import org.eclipse.draw2d.Connection;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Edit part for Association
 * 
 */
public class AssociationEditPart extends DecoratedElementConnectionEditPart {

	public AssociationEditPart(View view) {
		super(view);
	}

	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();

		installEditPolicy("SemanticPolicy", new BaseSemanticEditPolicy()); //$NON-NLS-1$
		installEditPolicy("GraphicalNodeEditPolicy", new ConnectionCreationGraphicalNodeEditPolicy()); //$NON-NLS-1$
		installEditPolicy("FragmentHover", new FragmentHoverEditPolicy()); //$NON-NLS-1$
		installEditPolicy("SelectionNotifier", new SelectionNotifierEditPolicy()); //$NON-NLS-1$
	}

	protected void addChildVisual(EditPart childEditPart, int index) {
		// The requested index is ignored; -1 appends each child figure at the end, whatever its
		// model position.
		super.addChildVisual(childEditPart, -1);
	}
	
	public EditPart getPrimaryChildEditPart() {
		return getChildBySemanticHint("Name");
	}
	
	protected void performDirectEditRequest(Request request) {
		// If no "Name" child exists, the direct edit request is dropped.
		EditPart directEditPart = getPrimaryChildEditPart();
		if (directEditPart != null) {
            // Scrolls the label into view before it starts editing.
            getViewer().reveal(directEditPart);
            directEditPart.performRequest(request);
		}
	}
	
	protected Connection createConnectionFigure() {
		return new BAPolylineConnectionEx();
	}
}
