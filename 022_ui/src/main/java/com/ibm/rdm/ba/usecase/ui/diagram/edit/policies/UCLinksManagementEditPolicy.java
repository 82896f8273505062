/*
 * Handles drops of link objects that carry a location. It builds a transactional composite that
 * first runs the upload link target command and then a DropSharedResourceCommand, both given the
 * same options map, and wraps the composite for GEF. Requests without a location go to the base
 * policy; requests that have a location but are not links get no command.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.commands.CompositeTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.UploadLinkTargetCommand;
import com.ibm.rdm.ba.ui.diagram.edit.policies.LinksManagementEditPolicy;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.NotationPackage;

public class UCLinksManagementEditPolicy extends LinksManagementEditPolicy {
	
	public Command getCreateCommand(CreateRequest request) {
        Object createType = request.getNewObjectType();
        // The extended data is copied once, and this one map instance is handed to both commands
        // below.
        Map<Object, Object> options = new HashMap<Object, Object>(request.getExtendedData());

        // if there is no location information in the drop request, just return super
        if (false == options.containsKey(NotationPackage.Literals.LOCATION)) {
        	return super.getCreateCommand(request);
        }

        if (createType == RichtextPackage.Literals.LINK) {
        	final TransactionalEditingDomainImpl domain = ((IGraphicalEditPart) getHost())
        		.getEditingDomain();
        	CompositeTransactionalCommand cmd = new CompositeTransactionalCommand(
        	domain, null);
        	cmd.add(new UploadLinkTargetCommand(domain, options));

        	// the drop is handled by a custom command that keeps the options
        	IUndoableOperation op = new DropSharedResourceCommand(
        			domain, getHost(), (EObject) request.getNewObject(), options);

        	// The drop runs after the upload because it was added second.
        	cmd.add(op);
        	cmd.setLabel(op.getLabel());
        	return new RDCommandProxy(cmd);
        }

        // A null return here means this policy offers no command for located drops of other types.
        return null;
    }
    
}
