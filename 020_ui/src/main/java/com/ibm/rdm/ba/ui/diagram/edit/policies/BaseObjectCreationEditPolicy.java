/*
 * Policy that answers only create requests for link elements. It builds one composite
 * transactional command that first runs UploadLinkTargetCommand and then a ConfigureElementCommand
 * adding the new link to the host's semantic element under the element links feature. Both
 * commands get the same hints map, copied from the request's extended data. Other request types
 * fall to AbstractEditPolicy's default, and other element types yield null.
 */
package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.commands.CompositeTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.UploadLinkTargetCommand;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

public class BaseObjectCreationEditPolicy extends AbstractEditPolicy  {

	public BaseObjectCreationEditPolicy() {
		super();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.editpolicies.AbstractEditPolicy#getCommand(org.eclipse.gef.Request)
	 */
	public Command getCommand(Request request) {
		if (REQ_CREATE.equals(request.getType()))
			return getCreateCommand((CreateRequest)request);
		else
			return super.getCommand(request);
	}

	/**
	 * Returns the command creating a link on the host's semantic element, or
	 * <code>null</code> for any other element type.
	 */
	public Command getCreateCommand(CreateRequest request) {
		Object elementType = request.getNewObjectType();
		if (elementType == RichtextPackage.Literals.LINK) {
			// The copy gives both commands one shared map that is separate from the request's own
			// extended data.
			Map<Object, Object> hints = new HashMap<Object, Object>(request.getExtendedData());
			TransactionalEditingDomainImpl editingDomain = ((IGraphicalEditPart) getHost()).getEditingDomain();
			CompositeTransactionalCommand ctc = new CompositeTransactionalCommand(editingDomain, null);
			//in case a new target needs to be uploaded
			ctc.add(new UploadLinkTargetCommand(editingDomain, hints));
			IUndoableOperation op = new ConfigureElementCommand(editingDomain,
					(EObject)request.getNewObject(),
					BasePackage.Literals.ELEMENT__LINKS,
					((IGraphicalEditPart) getHost()).resolveSemanticElement(),
					hints);
			ctc.add(op);
			// The composite was created with a null label, so it takes the configure command's
			// label.
			ctc.setLabel(op.getLabel());
			return new RDCommandProxy(ctc);
		}
		// Null means this policy contributes no command for the request.
		return null;
	}

}
