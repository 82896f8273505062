/*
 * Exposes a time sheet entry item as a resource whose child attributes are resolved on request.
 * getChildResource intercepts a few properties: access context, project area, title, work item and
 * instance shape. It computes each one from the entry's project area or from the work item linked
 * to the entry. Every other property, and any intercepted one whose condition fails, goes to
 * ItemResource. The owning work item is found by following a time sheet entry link back from the
 * entry to its source and looking up the registered work item resource.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.ProcessIdentifiers;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.model.ITimeSheetEntry;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.timesheet.TimeSheetEntryTRSShapeResource;

import java.net.URI;
import java.net.URISyntaxException;

public class TimeSheetEntryResource extends ItemResource<ITimeSheetEntry> {

	/**
	 * Obtained once from the link service in the constructor and used only by findWorkItemResource
	 * to query links by their target.
	 */
	private final ILinkServiceLibrary  fLinkServiceLibrary;
	private final IProcessServerService fProcessServerService;
	private final IWorkItemServer fWorkItemServer;

	public TimeSheetEntryResource(ResourceContext context, IProcessServerService processServerService, IRepositoryItemService itemService, ILinkService linkService, IWorkItemServer workItemServer)
	{
		super(context, ITimeSheetEntry.ITEM_TYPE, "timeSheetEntry", itemService);
		fLinkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		fProcessServerService = processServerService;
		fWorkItemServer = workItemServer;
	}

	/**
	 * The title is the entry's time code, read by loading the item on each call.
	 */
	public String getTitle() throws TeamRepositoryException,
			BadRequestException {
		ITimeSheetEntry timeSheetEntry = findItem();
		return timeSheetEntry.getTimeCode();
	}

	public Location getLocation() throws TeamRepositoryException,
			BadRequestException {
		return Location.itemLocation(getItemHandle(), null);
	}

	@Override
	public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        IAttributeDescriptor attribute = attributeResource.getDescriptor();
        Property property = attribute.getProperty(parameters.getOSLCVersion());
        try {
            if (OSLCCoreIdentifiers.PROPERTY_ACCESS_CONTEXT.equals(property)) {
                // The project area UUID string is turned into an access context URI. URI.create
                // throws an unchecked IllegalArgumentException on a malformed value, which the
                // catch below does not cover.
                URI accUri = URI.create(fProcessServerService.getAccUriForAccessContext(findItem().getProjectArea().getItemId().getUuidValue()));
                return new URIResource(accUri);
            } else if (ProcessIdentifiers.PROPERTY_PROJECT_AREA.equals(property)) {
                // new URI throws the checked URISyntaxException, which the catch below rewraps as
                // a TeamRepositoryException.
                return new URIResource(new URI(fProcessServerService.getURIForProcessArea(findItem().getProjectArea())));
            } else if (DublinCoreIdentifiers.TITLE.equals(property)) {
                // Special casing title for lqe
                if (isLQERequest(parameters)) {
                    // This costs a link query. If no link exists or the work item does not load,
                    // the title falls back to the superclass value.
                    WorkItemResource workitemResource =findWorkItemResource();
                    if(workitemResource != null) {
                        IWorkItem workItem = (IWorkItem) workitemResource.findItem();
                        if(workItem != null) {
                            // The localized pattern is filled with the numeric work item id, not
                            // the time code that getTitle uses.
                            String title = NLS.bind(Messages.getClientString("TimeSheetEntryResource.TITLE"), workItem.getId()); //$NON-NLS-1$
                            return getResource(attributeResource, title);
                        }
                }
            }
            } else if(RTCIdentifiers.WORK_ITEM.equals(property)) {
              // Special casing workItem for linkIndexer
                if( ! isLQERequest(parameters) ) {
                    // This may be null when no link targets this entry, and null is returned as is
                    // rather than falling back to super. For LQE requests the work item property
                    // is left to the superclass.
                    return findWorkItemResource();
                }
            } else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_INSTANCE_SHAPE.equals(property) && isLQERequest(parameters)) {
              // Special casing shape property for lqe
                return TimeSheetEntryTRSShapeResource.createTimeSheetEntryTRSShapeResource(findItem().getProjectArea().getItemId().getUuidValue(), fProcessServerService, fWorkItemServer);
            }
        } catch (URISyntaxException e) {
            throw new TeamRepositoryException(e);
        }
        return super.getChildResource(attributeResource, parameters);
	}


	/** Find the workitem resource for this timesheet entry
	 *
	 * @return Workitem resource or null if workItem does not exist
	 * @throws TeamRepositoryException
	 * @throws BadRequestException
	 */
	public WorkItemResource findWorkItemResource() throws TeamRepositoryException, BadRequestException {
	    // Builds a reference to this entry so links can be searched by their target end.
	    IItemReference timeSheetEntryRef = fLinkServiceLibrary.referenceFactory().createReferenceToItem(getItemHandle());
	    // Only links of the time sheet entry type that point at this entry are collected.
	    ILinkCollection linkCollection = fLinkServiceLibrary.findLinksByTarget(
	            "com.ibm.team.workitem.linktype.timeSheetEntry", timeSheetEntryRef).getAllLinksFromHereOn();
	    if(!linkCollection.isEmpty()) {
                // If several links match, only the first from the iterator is used, and its source
                // end is taken as the owning work item.
                ILink link = (ILink) linkCollection.iterator().next();
                IReference linkRef = link.getSourceRef();
                // The resolved source item is looked up in the registry under "workItem" and cast,
                // so a handler of another class would raise ClassCastException.
                return (WorkItemResource) ResourceHandlerRegistry.getInstance().getResource("workItem", linkRef.resolve());
            } else {
                return null;
            }
	}

}
