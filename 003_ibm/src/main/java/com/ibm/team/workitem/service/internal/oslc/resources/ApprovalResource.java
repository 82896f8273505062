/*
 * Exposes a single approval of a work item as an OSLC resource backed by its EMF object.
 * getChildResource answers the state, project area, title and shape properties itself and defers
 * every other property, and any case it leaves unresolved, to the EMFResource superclass. The
 * owning WorkItemResource is kept so the project area and title can be derived from the work item,
 * which is fetched through findItem on each such request.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.ProcessIdentifiers;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.model.Approval;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.emf.ecore.EObject;

public class ApprovalResource extends EMFResource {
	
	public static final String CONTEXT_ID = "rtc_cm:approvalTasks"; //$NON-NLS-1$
	
	public static final URI SHAPE_URI = URI.create("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/shapes/approvaltask");
	
	private final IApproval fApproval;
	private final IProcessServerService fProcessServerService;
	private final WorkItemResource fWorkItemResource;
	
	public ApprovalResource(ResourceContext context, WorkItemResource workItemResource, Approval approval, IProcessServerService processServerService) {
		// When built by ApprovalDescriptorResource the given context already ends in
		// rtc_cm:approvalTasks; the approval's internal UUID is appended here so each approval has
		// its own path.
		super(context.createChildContext(approval.getInternalId().getUuidValue()), "approvals"); //$NON-NLS-1$
		fApproval = approval;
		fProcessServerService = processServerService;
		fWorkItemResource = workItemResource;
	}
	
	protected EObject findEObject() throws TeamRepositoryException, BadRequestException {
		return (EObject) fApproval;
	}

	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {
		try {
			IAttributeDescriptor attribute = attributeResource.getDescriptor();
			Property property = attribute.getProperty(parameters.getOSLCVersion());
			if(property != null) {
				if(RTCIdentifiers.APPROVAL_TASK_STATE.equals(property)) {
					// The state identifier is looked up in WorkItemApprovals; an unknown
					// identifier returns null instead of falling back to the superclass.
					IApprovalState state = WorkItemApprovals.getState(fApproval.getStateIdentifier());
					if(state != null) {
						return getResource(attributeResource, state.getDisplayName());
					}
					return null;
				} else
				if(ProcessIdentifiers.PROPERTY_PROJECT_AREA.equals(property)) {
					// Same lookup as for descriptors: the project area comes from the work item
					// and is converted to a URI, with a syntax error rethrown as a repository
					// exception.
					return new URIResource(new URI(fProcessServerService.getURIForProcessArea(((IWorkItem)fWorkItemResource.findItem()).getProjectArea())));
				} else
				if(DublinCoreIdentifiers.TITLE.equals(property)) {
					// A computed title is produced only for LQE requests, binding the localized
					// message with the work item's id. For other requests, or when the work item
					// is not found, control leaves this branch and reaches the superclass lookup
					// at the end.
					if(isLQERequest(parameters)) {
						IWorkItem workItem = (IWorkItem) fWorkItemResource.findItem();
						if(workItem != null) {
							String title = NLS.bind(Messages.getClientString("ApprovalTaskResource.TITLE"), workItem.getId()); //$NON-NLS-1$
							return getResource(attributeResource, title);
						}
					}
				} else
				if(OSLCCoreIdentifiers.SHAPE_PROPERTY_INSTANCE_SHAPE.equals(property)) {
					return new URIResource(SHAPE_URI);
				}
			}
		} catch (URISyntaxException e) {
			throw new TeamRepositoryException(e);
		}
		return super.getChildResource(attributeResource, parameters);
	}

}
