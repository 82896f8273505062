/*
 * Note edit part that adds decoration, connection creation, attachment reorienting, fragment hover
 * and selection notification policies on top of the inherited ones. It uses
 * BAResizableShapeEditPolicy for dragging and resizing. Direct-edit and open requests go to its
 * primary child before it handles them itself.
 */
package com.ibm.rdm.ba.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.NoteEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BANoteAttachmentReorientEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BAResizableShapeEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.ConnectionCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.DecorationEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.FragmentHoverEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.SelectionNotifierEditPolicy;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Overridden for a custom drag edit policy and additional edit policies.
 */
public class BANoteEditPart extends NoteEditPart {

	public BANoteEditPart(View part) {
		super(part);
	}

	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();

		// These are installed after the inherited policies, so a role the superclass also uses,
		// such as "GraphicalNodeEditPolicy", ends up with the policy set here.
		installEditPolicy("HandleDecoration", new DecorationEditPolicy());
		installEditPolicy("GraphicalNodeEditPolicy",
				new ConnectionCreationGraphicalNodeEditPolicy());
		installEditPolicy("NoteAttachmentReorient", new BANoteAttachmentReorientEditPolicy());
		installEditPolicy("FragmentHover", new FragmentHoverEditPolicy());
		installEditPolicy("SelectionNotifier",
				new SelectionNotifierEditPolicy());
	}
	
    public EditPolicy getPrimaryDragEditPolicy()
    {
        return new BAResizableShapeEditPolicy();
    }
    
	public void performRequest(Request request) {
		// Request types are compared by reference with the RequestConstants strings. A matching
		// request reaches the primary child when there is one, and the inherited handler as well.
		if (RequestConstants.REQ_DIRECT_EDIT == request.getType()
				|| RequestConstants.REQ_OPEN == request.getType()) {
			EditPart editPart = this.getPrimaryChildEditPart();
			if (editPart != null) {
				editPart.performRequest(request);
			}
		}
		super.performRequest(request);

	}
}
