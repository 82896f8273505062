/*
 * Turns a drop of a single repository link onto the diagram into a new call activity, whenever the
 * link points to a process resource whose root is a private-process Definitions. The call activity
 * refers to that process by a QName built from the target namespace and the process id. The create
 * command is then chained with a command that adds an Import of that namespace to the diagram's
 * Definitions. All other drops fall through to the inherited behavior. Namespace and id are read
 * by briefly loading the resource into a shared static resource set, and the results are cached
 * per URI so that repeated feedback calls do not reload it.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.Import;
import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.process.ui.util.ProcessDiagramType;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;
import com.ibm.rdm.ba.ui.diagram.edit.policies.DropURIsEditPolicy;
import com.ibm.rdm.ba.ui.diagram.requests.DropURIsRequest;
import com.ibm.rdm.ba.ui.util.ResourceUtil;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.richtext.model.util.RelativeUriUtil;
import com.ibm.rdm.ui.gef.palette.EMFCreationFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.View;

public class CallActivityEmbedDropURIsEditPolicy extends DropURIsEditPolicy {

	/**
	 * Holds the dropped Definitions' target namespace and the id of its first associated process;
	 * together they form the called-element QName.
	 */
	static class DropInfo {
		String targetNamespace;
		String processId;
		
		public String getTargetNamespace() {
			return targetNamespace;
		}
		public void setTargetNamespace(String targetNamespace) {
			this.targetNamespace = targetNamespace;
		}
		public String getProcessId() {
			return processId;
		}
		public void setProcessId(String processId) {
			this.processId = processId;
		}
	}
	
	/**
	 * Shared by every instance of this policy and used only as a scratch loading area;
	 * createDropInfo unloads and removes each resource it loads.
	 */
	static private ResourceSet set = new CommonResourceSetImpl();
	
	/**
	 * Adds an Import with the given namespace and location to dest, unless an import with the same
	 * namespace is already present, so repeated drops from one namespace leave a single import.
	 */
	static class AddImportCommand extends AbstractTransactionalCommand {

		Definitions dest;
		URI uri;
		String namespace;
		
		public AddImportCommand(TransactionalEditingDomainImpl edit, Definitions dest, URI uri, String namespace) {
			super(edit, "");
			this.dest = dest;
			this.uri = uri;
			this.namespace = namespace;
		}

		@Override
		protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Imports with a null namespace never match and are ignored by the duplicate check.
			Iterator iterator = dest.getImport().iterator();
			while (iterator.hasNext()) {
				Import imp = (Import) iterator.next();
				if (imp.getNamespace()!=null && imp.getNamespace().equals(namespace))
					return Status.OK_STATUS;
			}
			Import imp = Bpmn20Factory.eINSTANCE.createImport();
			imp.setNamespace(namespace);
			// The location is the URI's string form, which getAddImportCommand may already have
			// made relative to the host resource.
			imp.setLocation(uri.toString());
			dest.getImport().add(imp);
			return Status.OK_STATUS;
		}
		
	}

	/**
	 * Weak keys allow an entry to be dropped once its URI is no longer referenced elsewhere;
	 * values are either a filled DropInfo or NULL_DROP_INFO.
	 */
	private static Map<URI, DropInfo> cachedDropInfo = new WeakHashMap<URI, DropInfo> ();
	
	@Override
	protected Command getDropURIsCommand(DropURIsRequest dropRequest) {

		// no drop	
		if (dropRequest.getLinks()==null)
			return null;
		
		// test URIs count
		if (dropRequest.getLinks().size()!=1)
			return super.getDropURIsCommand(dropRequest);
		
		// get URI 
		URI uri = getURI(dropRequest);
		
		// if not drop from the repository - use default behavior 
		if (uri==null)
			return super.getDropURIsCommand(dropRequest);
		
		// On a cache miss this may load the dropped resource once.
		DropInfo info = getDropInfo(uri);
		
		// if not a process
		if (info==NULL_DROP_INFO)
			return super.getDropURIsCommand(dropRequest);
		
		// An executable create is chained with the import so both run as one command; an
		// unexecutable one blocks the drop instead of falling back to the default, while null
		// falls back.
		Command cmd = getCallActivityCommand(dropRequest, uri, info);
		
		if (cmd!=null) {
			if (cmd.canExecute()) {
				cmd = cmd.chain(getAddImportCommand(uri, info.getTargetNamespace()));		
				return cmd;
			} else {
				return UnexecutableCommand.INSTANCE;
			}
		}
		
		return super.getDropURIsCommand(dropRequest);
	} 
	
	protected Command getCallActivityCommand(DropURIsRequest dropRequest, URI uri, DropInfo info) {
		CreateRequest createRequest = getCreateRequest(uri, info);
		createRequest.setLocation(dropRequest.getLocation());
		return getHost().getCommand(createRequest);
	}
	
	/**
	 * When the host model is an EObject, the URI is deresolved against the host resource, so a
	 * process in the same folder is stored as a relative location; the import goes to the
	 * Definitions behind the host view's diagram.
	 */
	protected Command getAddImportCommand(URI uri, String namespace) {
		if (getHost().getModel() instanceof EObject) {
			EObject eObj = (EObject)getHost().getModel();
			URI hostUri = eObj.eResource().getURI();
			uri = RelativeUriUtil.deresolve(uri, hostUri);
		}
		return new ICommandProxy( new AddImportCommand(
			((IGraphicalEditPart)getHost()).getEditingDomain(), 
			(Definitions)((View)getHost().getModel()).getDiagram().getElement(), uri, namespace));
	}
	
	/**
	 * createDropInfo never returns null, so each URI is computed at most once while its entry
	 * stays cached.
	 */
	protected DropInfo getDropInfo(URI uri) {
		DropInfo info = cachedDropInfo.get(uri);
		if (info == null) {
			info = createDropInfo(uri);
			cachedDropInfo.put(uri, info);
		}
		return info;
	}
	
	/**
	 * Sentinel compared by identity; its fields stay null.
	 */
	protected static final DropInfo NULL_DROP_INFO = new DropInfo();
	
	/**
	 * The MIME type check uses only the URI string, so non-process links are rejected without
	 * loading anything.
	 */
	protected DropInfo createDropInfo(URI uri) {
		String mimeType = ResourceUtil.getResourceFormat(uri.toString());
		if(!MimeTypeRegistry.PROCESS.getMimeType().equals(mimeType))
			return NULL_DROP_INFO;

		Resource resource = set.getResource(uri, true);

		try {
			if (resource instanceof BaseResource) {
				Element element = ((BaseResource) resource).getRootElement();
				if (ProcessSemanticUtil.getDiagramType(element) == ProcessDiagramType.PRIVATE
						&& element instanceof Definitions) {
					Definitions def = (Definitions) element;
					// Only the first process associated with the Definitions is used.
					com.ibm.bpmn20.Process embed = ProcessSemanticUtil.getAssociatedProcess(def).get(0);
					DropInfo info = new DropInfo();
					info.setTargetNamespace(def.getTargetNamespace());
					info.setProcessId(embed.getId());
					return info;
				}
				
			}
		} finally {
			// Running in finally keeps the shared set from accumulating loaded resources, even
			// when reading throws.
			resource.unload();
			set.getResources().remove(resource); // the resource was unloaded, remove it from the set
		}
		return NULL_DROP_INFO;
	}
	
	/**
	 * Takes the first link and returns null when it has no URI, its string is not a valid URL, or
	 * no known repository holds it; callers read null as "use the default drop".
	 */
	protected URI getURI(DropURIsRequest req) {
		URI uri = req.getLinks().iterator().next().getURI();
		
		
		try {
			if (uri == null || RepositoryList.getInstance().findRepositoryForResource(new URL(uri.toString())) == null ) {
				return null;
			} 
		} catch (MalformedURLException e) {
			return null;
		}
		Assert.isTrue(!uri.isRelative());
		
		return uri;
	}
	
	/**
	 * The extended data carries the called-element QName and, when resolvable, the resource name
	 * as the new element's name.
	 */
	private CreateRequest getCreateRequest(URI uri, DropInfo info) {
		CreateRequest createRequest = new CreateRequest();
		createRequest.setFactory(new EMFCreationFactory(Bpmn20Package.Literals.CALL_ACTIVITY));
		createRequest.getExtendedData().put(Bpmn20Package.Literals.CALL_ACTIVITY__CALLED_ELEMENT_Q_NAME, createQName(info, uri));
		
		String name = ResourceUtil.getResourceName(uri.toString());
		if (name != null) {
			createRequest.getExtendedData().put(Bpmn20Package.Literals.FLOW_ELEMENT__NAME, name);
		}
		
		return createRequest;
	}

	/**
	 * Namespace URI is the target namespace and the local part is the process id.
	 */
	protected QName createQName(DropInfo info, URI uri) {	
		return XMLTypeFactory.eINSTANCE.createQName(info.getTargetNamespace(), info.getProcessId());
	}

	/**
	 * Shows the host's create feedback for a single-link process drop only when the host would
	 * build an executable command; the inherited feedback is always shown afterwards.
	 */
	@Override
	public void showTargetFeedback(Request request) {
		if (request.getType() == "drop_uris") {
			if (((DropURIsRequest) request).getLinks().size()== 1) {
				DropURIsRequest dropURIRequest = (DropURIsRequest) request;
				URI uri = getURI(dropURIRequest);
				if (uri != null) {
					DropInfo info = getDropInfo(uri);
					if ( info!=NULL_DROP_INFO ) {
						CreateRequest createRequest = getCreateRequest(uri, info);
						createRequest.setLocation(dropURIRequest.getLocation());
						Command cmd = getHost().getCommand(createRequest);
						if (cmd != null && cmd.canExecute()) {
								getHost().showTargetFeedback(createRequest);
						}
					}
				}
			}
		}
		super.showTargetFeedback(request);
	}

	/**
	 * Mirrors showTargetFeedback but skips the executability check, so erasing is requested even
	 * when nothing was shown.
	 */
	@Override
	public void eraseTargetFeedback(Request request) {
		if (request.getType() == "drop_uris") {
			if (((DropURIsRequest) request).getLinks().size()== 1) {
				DropURIsRequest dropURIRequest = (DropURIsRequest) request;
				URI uri = getURI(dropURIRequest);
				if (uri != null) {
					DropInfo info = getDropInfo(uri);
					if (info!=NULL_DROP_INFO ) {
						CreateRequest createRequest = getCreateRequest(uri, info);
						getHost().eraseTargetFeedback(createRequest);
					}
				}
			}
		}

		super.eraseTargetFeedback(request);
	}
}
