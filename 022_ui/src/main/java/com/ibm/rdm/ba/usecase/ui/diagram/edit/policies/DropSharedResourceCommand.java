/*
 * Runs when a link is dropped on a diagram. It reads the dropped URI from the options and looks up
 * the URI's content type. For an actor or use case type, it creates a shared reference node
 * through the host edit part's own create command. For any other type, it configures the new
 * object as a link on the host's semantic element. Nothing is done when the options are null or
 * hold no URI under the href key, and the status is OK in every case.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.edit.policies.DropURIsEditPolicy;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.palette.EMFCreationFactory;

import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.NotationPackage;

public class DropSharedResourceCommand extends AbstractEMFOperation {

	/**
	 * The options hold the dropped href URI and the drop location; the same map is also given to
	 * the superclass constructor.
	 */
	private Map<Object, Object> options;

	/**
	 * The host is the edit part asked for the create command; the link branch casts it to
	 * IGraphicalEditPart, so it must be one when the URI is not an actor or use case.
	 */
	private EditPart host;

	/**
	 * The new object is used only in the link branch; the actor and use case branch creates its
	 * own element through the create request.
	 */
	private EObject newObject;

	public DropSharedResourceCommand(TransactionalEditingDomainImpl domain,
			EditPart parentPart, EObject newObject, Map<Object, Object> options) {
		// The operation is given an empty label.
		super(domain, "", options);
		host = parentPart;
		this.options = options;
		this.newObject = newObject;
	}

	public IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		if (options != null) {
			Object value = options.get(RichtextPackage.Literals.LINK__HREF);
			if (value instanceof URI) {
				URI uri = (URI) value;
				

				// check the content type of the link to see if it is an element
				String httpContentType = DropURIsEditPolicy.getContentType(uri);

				// The equals calls are made on the registry values, so a null content type does
				// not fail and simply takes the link branch.
				if (MimeTypeRegistry.ACTOR.getMimeType().equals(
						httpContentType)
						|| MimeTypeRegistry.USECASE.getMimeType().equals(
								httpContentType)) {
					
					// create the actor/usecase
					CreateRequest request = new CreateRequest();

					// only the shared element flag, the linked uri and the location
					// are passed on to the create request
					
					request.getExtendedData().put("isSharedElement",
							Boolean.TRUE);
					// Only these two entries and the location go into the new request; no other
					// option is copied across.
					request.getExtendedData().put("linked object uri",
							uri);
					
					// The location entry is cast to a draw2d Point, so any value stored under
					// LOCATION must be one.
					request.setLocation((Point) options.get(NotationPackage.Literals.LOCATION));
					
					if (MimeTypeRegistry.ACTOR.getMimeType().equals(
						 httpContentType)) {
						request.setFactory(new EMFCreationFactory(
								UsecasecontextPackage.Literals.ACTOR_REF));
					} else {
						if (MimeTypeRegistry.USECASE.getMimeType().equals(
							 httpContentType)) {
							request.setFactory(new EMFCreationFactory(
									UsecasecontextPackage.Literals.USECASE_REF));
						}
					}
					// The host's command is executed directly, not through a command stack, as
					// part of this operation; a null command means the host does not support the
					// request, and nothing is created.
					Command adhoc = host.getCommand(request);
					if (adhoc != null) {
						// execute the command directly
						adhoc.execute();
					}

				} else {
					// create a rich text link
				new ConfigureElementCommand(
							getEditingDomain(), 
							newObject,
							BasePackage.Literals.ELEMENT__LINKS,
							((IGraphicalEditPart) host).resolveSemanticElement(),
							options)
								.execute(monitor, info);			
				}
			}

		}

		return Status.OK_STATUS;
	}

}
