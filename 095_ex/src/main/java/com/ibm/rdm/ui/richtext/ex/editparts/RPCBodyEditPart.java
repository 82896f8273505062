/*
 * Creates a body edit part with a cell-selection policy and a text-editing policy, and answers
 * three adapter requests itself. Element resolves to the body's container. The links helper and
 * the requirement source are each created on first request and then reused for the life of this
 * part. Any other adapter type returns the superclass result.
 */
package com.ibm.rdm.ui.richtext.ex.editparts;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.richtext.editparts.BodyEditPart;
import com.ibm.rdm.ui.richtext.editpolicies.TableCellSelectionEditPolicy;
import com.ibm.rdm.ui.richtext.ex.editpoliciies.RPCBodyEditPolicy;
import com.ibm.rdm.ui.richtext.ex.linking.LinksHelper;
import com.ibm.rdm.ui.richtext.ex.linking.RequirementSourceHelper;

import org.eclipse.emf.ecore.EObject;

public class RPCBodyEditPart extends BodyEditPart {
	
	private AbstractLinksHelper linksHelper;
	private IRequirementSource reqSource;
	public RPCBodyEditPart(EObject model) {
		super(model);

	}
	
		

	/**
	 * The superclass method is not called, so only these two roles are installed here.
	 */
	protected void createEditPolicies() {
		installEditPolicy("CellSelectionAdjuster", new TableCellSelectionEditPolicy());
		installEditPolicy("textEditing", new RPCBodyEditPolicy());
	}

	@Override
	public Object getAdapter(Class adapter) {
		// Keeps the superclass answer for every adapter type not handled below.
		Object retVal =  super.getAdapter(adapter);
		if (adapter == Element.class) {
			Body body = getModel();
			retVal = body.eContainer();
		} else if (adapter == AbstractLinksHelper.class) {
			if (linksHelper == null) {
				linksHelper = new LinksHelper(this);
			}
			retVal = linksHelper;
		} else if (adapter == IRequirementSource.class) {
			if (reqSource == null) {
				reqSource = new RequirementSourceHelper(this);
			} 
			retVal = reqSource;
		}
		return retVal;
	}
}
