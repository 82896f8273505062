/*
 * Completes connection creation for associations on use case diagrams. Once the source and target
 * are known, it builds a command that configures the new association with both ends in the
 * diagram's semantic element, and chains it with the request's start command. Requests that touch
 * notes or text, have no start command or cannot complete go to the base policy. The two can-start
 * and can-complete checks widen the base rules so association requests are accepted, and new views
 * are made by the composite view factory.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BANoteEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BATextEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.policies.ConnectionCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.AssociationEditPart;
import com.ibm.rdm.ba.usecase.ui.diagram.view.factories.CompositeViewFactory;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.base.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gmf.runtime.notation.View;

public class AssociationCreationGraphicalNodeEditPolicy extends
        ConnectionCreationGraphicalNodeEditPolicy {

    @SuppressWarnings("unchecked")
	protected Command getConnectionCompleteCommand(
            CreateConnectionRequest connectionRequest) {
        Command startCommand = connectionRequest.getStartCommand();
        //  quick hack.  Don't allow any connections that involve notes or text
		if (connectionRequest.getSourceEditPart() instanceof BANoteEditPart
				|| connectionRequest.getTargetEditPart() instanceof BANoteEditPart
				|| connectionRequest.getSourceEditPart() instanceof BATextEditPart
				|| connectionRequest.getTargetEditPart() instanceof BATextEditPart) {
			// Notes and text never get the association setup; the request goes straight to the
			// base behaviour, even when it is an association request.
			return super.getConnectionCompleteCommand(connectionRequest);
		}
		// Both conditions are needed: the start command is chained below, and
		// canCompleteConnection rejects requests that start from an association line.
		if (startCommand != null && canCompleteConnection(connectionRequest)) {
            Element source =
                    (Element) ((IGraphicalEditPart) connectionRequest
                            .getSourceEditPart()).resolveSemanticElement();
            Element target =
                    (Element) ((IGraphicalEditPart) connectionRequest
                            .getTargetEditPart()).resolveSemanticElement();
            // The container is the semantic element of the target's whole diagram, not the target
            // itself, so the association is stored on the diagram's root element (the
            // USE_CASE_CONTEXT__ASSOCIATION feature below).
            View containerView =
                    ((IGraphicalEditPart) connectionRequest.getTargetEditPart())
                            .getNotationView().getDiagram();
            EObject container = containerView.getElement();

            Map<Object, Object> options = new HashMap<Object, Object>();
            // The extended data is copied into a new map, so adding the ends entry below leaves
            // the request's own map unchanged.
            options.putAll(connectionRequest.getExtendedData());

            // The order is fixed: index 0 is the source and index 1 is the target, which is how
            // the configure command receives the association ends.
            ArrayList<EObject> ends = new ArrayList<EObject>(2);
            ends.add(source);
            ends.add(target);

            options.put(UsecasecontextPackage.Literals.ASSOCIATION__END, ends);
            // add command to configure the drop node along with the start command
            Command configureCommand =
                    new RDCommandProxy(new ConfigureElementCommand(
                            ((IGraphicalEditPart) getHost())
                                    .getEditingDomain(),
                            (EObject) connectionRequest.getNewObject(),
                            UsecasecontextPackage.Literals.USE_CASE_CONTEXT__ASSOCIATION,
                            container, options));
            // GEF's chain runs the configure command first and the start command after it; undo
            // runs in the reverse order.
            return configureCommand.chain(startCommand);
        }

        return super.getConnectionCompleteCommand(connectionRequest);
    }

    protected ViewFactory getViewFactory() {
        return CompositeViewFactory.INSTANCE;
    }

    protected boolean canCompleteConnection(CreateConnectionRequest request) {

        // Association requests are accepted unless the source is itself an association; for
        // example, dragging from an actor returns true, while dragging from an existing
        // association line falls back to the base check.
        if (request.getNewObjectType() == UsecasecontextPackage.Literals.ASSOCIATION
                && false == request.getSourceEditPart() instanceof AssociationEditPart) {
            return true;
        }

        if (super.canCompleteConnection(request)) {
            return true;
        }

        return false;
    }

    protected boolean canStartConnection(CreateConnectionRequest request) {
       
    	// Any association request may start from any source; other types depend on the base
    	// policy.
    	if(request.getNewObjectType() == UsecasecontextPackage.Literals.ASSOCIATION || super.canStartConnection(request)){
            return true;
        }
        else
            return false;
    }

}
