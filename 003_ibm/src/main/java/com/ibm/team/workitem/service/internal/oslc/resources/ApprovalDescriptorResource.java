/*
 * Exposes one approval descriptor of a work item as an OSLC resource whose attributes come from
 * the underlying EMF object, with a few properties answered specially. getChildResource maps the
 * requested attribute to a property for the request's OSLC version. It serves approval tasks,
 * approval type, project area and shape itself and hands every other property to the EMFResource
 * superclass. Approval tasks are gathered from the parent work item's approvals and wrapped by
 * createApprovalResource, which builds each ApprovalResource's context under the work item's
 * context rather than under this descriptor's.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.ProcessIdentifiers;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.model.Approval;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovalType;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

public class ApprovalDescriptorResource extends EMFResource {
	
	public static final String CONTEXT_ID = "rtc_cm:approvals"; //$NON-NLS-1$
	
	public static final URI SHAPE_URI = URI.create("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/shapes/approval");
	
	private final IApprovalDescriptor fApprovalDescriptor;
	private final WorkItemResource fWorkItemResource;
	private final IProcessServerService fProcessServerService;
	
	public ApprovalDescriptorResource(ResourceContext context, WorkItemResource workItemResource, ApprovalDescriptor approvalDescriptor, IProcessServerService processServerService) {
		// The given context gains one child segment, the descriptor's internal UUID, so each
		// descriptor of the work item gets its own path.
		super(context.createChildContext(approvalDescriptor.getInternalId().getUuidValue()), "approvalDescriptors"); //$NON-NLS-1$
		fApprovalDescriptor = approvalDescriptor;
		fWorkItemResource = workItemResource;
		fProcessServerService = processServerService;
	}
	
	protected EObject findEObject() throws TeamRepositoryException, BadRequestException {
		return (EObject) fApprovalDescriptor;
	}

	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {
		try {
			IAttributeDescriptor attribute = attributeResource.getDescriptor();
			// The property is resolved per OSLC version, so one attribute can map to different
			// properties; a null property skips every special case and goes straight to the
			// superclass.
			Property property = attribute.getProperty(parameters.getOSLCVersion());
			if(property != null) {
				if(RTCIdentifiers.APPROVAL_APPROVAL_TASKS.equals(property)) {
					List<IResource> resources = new ArrayList<IResource>();
					IApprovals approvals = ((IWorkItem)fWorkItemResource.findItem()).getApprovals();
					// Only approvals whose descriptor equals this one and whose concrete class is
					// Approval are included, because ApprovalResource takes that class; any other
					// IApproval implementation is left out. With no matching approvals an empty
					// collection is still returned.
					for (IApproval approval : approvals.getContents())
						if(fApprovalDescriptor.equals(approval.getDescriptor()) && approval instanceof Approval) {
							ApprovalResource resource = createApprovalResource((Approval) approval, attribute, parameters);
							if(resource != null) {
								resources.add(resource);
							}
						}
					return new SimpleCollectionResource(fWorkItemResource.getContext(), null, resources);
				} else 
				if(RTCIdentifiers.APPROVAL_TYPE.equals(property)) {
					// An unknown type identifier yields null, so the property resolves to no
					// resource instead of falling back to the superclass.
					IApprovalType type = WorkItemApprovals.getType(fApprovalDescriptor.getTypeIdentifier());
					if(type != null) {
						return getResource(attributeResource, type.getDisplayName());
					}
					return null;
				} else 
				if(ProcessIdentifiers.PROPERTY_PROJECT_AREA.equals(property)) {
					// The project area is read from the parent work item, not from the descriptor,
					// and turned into a URI; a malformed URI string surfaces as the
					// URISyntaxException wrapped below.
					return new URIResource(new URI(fProcessServerService.getURIForProcessArea(((IWorkItem)fWorkItemResource.findItem()).getProjectArea())));
				} else
				if(OSLCCoreIdentifiers.SHAPE_PROPERTY_INSTANCE_SHAPE.equals(property)) {
					return new URIResource(SHAPE_URI);
				}
			}
		} catch (URISyntaxException e) {
			// Wrapping keeps the declared exceptions, so callers see a repository error rather
			// than a bad request.
			throw new TeamRepositoryException(e);
		}
		return super.getChildResource(attributeResource, parameters);
	}

	private ApprovalResource createApprovalResource(Approval approval, IAttributeDescriptor attribute, RequestParameters parameters) {
		ResourceContext context = fWorkItemResource.getContext();
		// For LQE requests an extra lqe segment is inserted, giving a path of work item, lqe,
		// rtc_cm:approvalTasks, then the approval UUID added by the ApprovalResource constructor;
		// other requests omit the lqe segment.
		if(isLQERequest(parameters)) {
			context = context.createChildContext("lqe"); //$NON-NLS-1$
		}
		return new ApprovalResource(context.createChildContext(ApprovalResource.CONTEXT_ID), fWorkItemResource, approval, fProcessServerService);
	}

}
