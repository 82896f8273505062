/*
 * Turns link requests on a diagram element into executable commands. getCommand picks a create,
 * delete or update builder from the request type string. Create and update each build a composite
 * transactional command: an upload-target step runs on the host's editing domain, then a configure
 * step, and both share one options map copied from the request's extended data. Delete builds a
 * destroy-element command. Each result is wrapped in RDCommandProxy, and an unmatched type or
 * payload yields null.
 */
package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.commands.CompositeTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.DestroyElementCommand;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.requests.DestroyElementRequest;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.UploadLinkTargetCommand;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Editpolicy that creates/deletes/updates links
 *
 */
public class LinksManagementEditPolicy extends AbstractEditPolicy
{
	/* (non-Javadoc)
	 * @see org.eclipse.gef.EditPolicy#getCommand(org.eclipse.gef.Request)
	 */
	public Command getCommand(Request request)
	{
		// Request types are compared as plain strings, so an unknown or null type falls through to
		// null and the host contributes no command.
		if ("link create".equals(request.getType()))
		{
			// The cast assumes every "link create" request is a CreateRequest; any other request
			// class would throw ClassCastException here.
			return getCreateCommand((CreateRequest) request);
		}
		else if ("link delete".equals(request.getType()))
		{
			return getDeleteCommand(request);
		}
		else if ("link update".equals(request.getType()))
		{
			return getUpdateCommand(request);
		}	
		return null;
	}

	public Command getCreateCommand(CreateRequest request)
	{
		Object createType = request.getNewObjectType();
		// This is an identity check against the Link class literal, so any other new object type
		// gets no command.
		if (createType == RichtextPackage.Literals.LINK)
		{
			// The copy is shared by both child commands, so the upload step and the configure step
			// see the same options while the request's own map is left unchanged.
			Map<Object, Object> options = new HashMap<Object, Object>(request.getExtendedData());
			TransactionalEditingDomainImpl domain = ((IGraphicalEditPart) getHost()).getEditingDomain();
			CompositeTransactionalCommand cmd = new CompositeTransactionalCommand(domain, null);
			// The upload step is added before the configure step in the composite.
			cmd.add(new UploadLinkTargetCommand(domain, options));
			
			// The new link is configured and attached through the links feature of the host's
			// semantic element.
			IUndoableOperation op = new ConfigureElementCommand(domain, (EObject) request.getNewObject(), BasePackage.Literals.ELEMENT__LINKS, ((IGraphicalEditPart)getHost()).resolveSemanticElement(), options);
			cmd.add(op);
			// The composite takes the configure step's label, so undo and redo show that label.
			cmd.setLabel(op.getLabel());
			return new RDCommandProxy(cmd);
		}
		return null;
	}      
		
	public Command getDeleteCommand(Request request)
	{
		// The link to act on travels in the extended data under the links feature key; a missing
		// or non-Link value returns null.
		Object linkToDestroy = request.getExtendedData().get(BasePackage.Literals.ELEMENT__LINKS);
		if (linkToDestroy instanceof Link)
		{
			DestroyElementRequest destroyRequest = new DestroyElementRequest(((IGraphicalEditPart) getHost()).getEditingDomain(), (Link) linkToDestroy);
			return new RDCommandProxy(DestroyElementCommand.getDestroyElementCommand(destroyRequest));
		}
		return null;
	}   
	
	public Command getUpdateCommand(Request request)
	{
		Object linkToUpdate = request.getExtendedData().get(BasePackage.Literals.ELEMENT__LINKS);
		if (linkToUpdate instanceof Link)
		{
			Map<Object, Object> options = new HashMap<Object, Object>(request.getExtendedData());
			// The link key is dropped so the options carry only configuration values; the
			// configure step below gets a null feature and owner because the link already exists.
			options.remove(BasePackage.Literals.ELEMENT__LINKS);
			TransactionalEditingDomainImpl domain = ((IGraphicalEditPart) getHost()).getEditingDomain();
			CompositeTransactionalCommand cmd = new CompositeTransactionalCommand(domain, null);
			cmd.add(new UploadLinkTargetCommand(domain, options));
			
			IUndoableOperation op = new ConfigureElementCommand(domain, (Link) linkToUpdate, null, null, options); 
			cmd.add(op); 
			cmd.setLabel(op.getLabel());
			return new RDCommandProxy(cmd);
		}
		return null;
	}  
}
