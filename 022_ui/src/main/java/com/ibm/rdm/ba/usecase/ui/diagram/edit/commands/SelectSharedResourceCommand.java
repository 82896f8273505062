/*
 * Links an actor or use case reference to a shared element when the options map flags the element
 * as shared, and otherwise does nothing and returns OK. The link target comes either from a URI
 * already supplied in the options or from a picker dialog shown to the user. After a pick, the
 * reference is renamed to the picked element's alternative text. Each path ends by giving the link
 * a fixed title and storing it on the reference as its actor or use case.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.commands;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;
import com.ibm.rdm.ba.resource.CommonIDGenerator;
import com.ibm.rdm.ba.usecase.ui.Messages;
import com.ibm.rdm.ba.usecasecontext.ActorRef;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;
import com.ibm.rdm.emf.base.proxy.ElementProxyUtil;
import com.ibm.rdm.emf.resource.common.LinkTypes;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.ui.PlatformUI;

public class SelectSharedResourceCommand extends AbstractEMFOperation {
	
	protected Map<Object, Object> options;
	protected EObject newElement = null;
	protected EReference containmentFeature = null;
	protected EObject container = null;
	
	public SelectSharedResourceCommand(TransactionalEditingDomainImpl domain,final EObject newElement, final EReference containmentFeature, final EObject container, Map<Object, Object> options) {
		super(domain,"Select Shared Resource Command");
		this.options = options;
		this.newElement = newElement; 
		this.containmentFeature = containmentFeature; 
		this.container = container;
	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
	// The flag is compared by identity, so only the Boolean.TRUE instance turns the shared path
	// on; a missing or false entry skips straight to OK.
	if (options.get("isSharedElement") == Boolean.TRUE) {
			if (newElement instanceof ActorRef || newElement instanceof UsecaseRef) {
				Link link = RichtextFactory.eINSTANCE.createLink();
				// A preset URI skips the dialog and also leaves the reference's name unchanged.
				if(options.get("linked object uri") != null){//the linked element is already known
					URI uri = (URI)options.get("linked object uri");
					link.setHref(uri);
				} 
				else{//let the user pick the element to link
					// The picker receives its settings as strings: single selection, artifact
					// creation shown, open action hidden.
					Map<String, String> pickerSelectionOptions = new HashMap<String, String>() {{
						put("allowMultipleSelection", "false"); //$NON-NLS-1$
						put("displayArtifactCreation", "true"); //$NON-NLS-1$
						put("hideOpen", "true"); //$NON-NLS-1$
					}};
					// Runs before the id is read below, so an element without an id gets a
					// generated one first.
					attachedHelper(newElement);
					String elementId = null;
					String description = null;
					if (newElement instanceof ActorRef) {
						elementId = ((ActorRef) newElement).getId();
						description = ((ActorRef)newElement).getDescriptionAsText();
					} else if (newElement instanceof UsecaseRef) {
						elementId = ((UsecaseRef) newElement).getId();
						description = ((UsecaseRef) newElement).getDescriptionAsText();
					}
					ILink uri = LinkingFacade
					.getInstance()
					.createDomainSpecificElementLink(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							elementId,
							description,
							LinkTypes.Link.getNameSpace(),
							true,pickerSelectionOptions);
					// A cancelled picker returns CANCEL_STATUS, and the freshly built link is
					// dropped without being attached.
					if (uri == null) {
						return Status.CANCEL_STATUS;
					}
					link.setHref(uri.getHref());
					if (newElement instanceof ActorRef) {
						ActorRef actorRef = (ActorRef) newElement;
						// Delivery is switched off around the rename, so listeners get no change
						// notification for the name.
						actorRef.eSetDeliver(false);
						actorRef.setName(uri.getAlternative());
						actorRef.eSetDeliver(true);
					} else if (newElement instanceof UsecaseRef) {
						UsecaseRef usecaseRef = (UsecaseRef) newElement;
						usecaseRef.eSetDeliver(false);
						usecaseRef.setName(uri.getAlternative());
						usecaseRef.eSetDeliver(true);
					}
				}
				// Both paths meet here: the title is chosen by the reference's type, and the link
				// is then set on the matching feature.
				if (newElement instanceof ActorRef) {
					link.setTitle(Messages.SelectSharedResourceCommand_6);
					((ActorRef) newElement).setActor(link);
				} else if (newElement instanceof UsecaseRef) {
					link.setTitle(Messages.SelectSharedResourceCommand_7);
					((UsecaseRef) newElement).setUsecase(link);
				}
			} else {
				//only actor and use case references can be shared
				throw new IllegalArgumentException(Messages.SelectSharedResourceCommand_5); 
			}
		}
	return Status.OK_STATUS;
	}

	
	/**
	 * Works on the element's proxy when one exists, otherwise on the element itself. An id is
	 * generated only if the class has an id attribute and its current value is null, so existing
	 * ids are kept.
	 */
	protected void attachedHelper(EObject object) {
		EObject proxy = ElementProxyUtil.INSTANCE.getElementProxy(object);

		if (proxy != null) {
			object = proxy;
		}

		EAttribute attribute = object.eClass().getEIDAttribute();

		if (attribute != null) {
			if (object.eGet(attribute) == null) {
				object.eSet(attribute, CommonIDGenerator.INSTANCE.generateID(object));
			}
		}
	}
	
	private Project getProject() {
		try {
			return ProjectUtil.getInstance().getProject(getEditingDomain().getResourceSet().getResources().get(0).getURI().toString());

		} catch (Exception ex) {
			return null;
		}
	}
	
	@Override
	public boolean canExecute() {
		// A null element is refused outright; any other element defers to the inherited check.
		if (newElement == null)
			return false;

		return super.canExecute();
	}
}
