/*
 * Serves one work item as a REST resource. It resolves the item from a numeric id or a path, works
 * out which attributes apply, builds a child resource for each attribute, applies request
 * parameters to a working copy and then saves it, deletes it or redirects to another API. The
 * attribute list comes from getResourceAttributeType, which builds it once per type and project
 * area and caches it. Both reads (getChildResource) and writes (update, through
 * getAttributesToUpdate) look attributes up in that list. Every write goes to one lazily created
 * working copy, which saveWorkItemResource stores together with any resolved references and then
 * turns back into a resource through the handler registry.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.CustomNamespaceContext;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.JazzIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.ProcessIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.ETagUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.workitem.common.IConfigurationManagementProcessService;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.LinkAttributeDescriptor;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.internal.util.ValidationUtils;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.WorkItemResourceExtenderRegistry;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ConflictException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.Profile;
import com.ibm.team.workitem.service.internal.oslc.RedirectException;
import com.ibm.team.workitem.service.internal.oslc.RequestCache;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceAttributeType;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;
import com.ibm.team.workitem.service.internal.oslc.util.OSLCPredicateSupport;
import com.ibm.team.workitem.service.internal.rest.AttributeCommand;
import com.ibm.team.workitem.service.internal.rest.RestUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

/**
 * Every lazy field below is filled from findItem on first use and is never cleared. An instance
 * therefore keeps returning the values it first read, even after update has changed the working
 * copy.
 */
public class WorkItemResource extends ItemResource<IWorkItem> {

    /**
     * Names the workflow action to run on save. update passes its value through
     * ResourceUtils.getIdFromPath and keeps it only if validateAction finds it among the actions
     * of the item's current state.
     */
    private static final com.ibm.team.calm.foundation.common.Property URL_PARAM_ACTION = new com.ibm.team.calm.foundation.common.Property(
        "_action"); //$NON-NLS-1$
    /**
     * These internal identifiers are compared with attribute.getInternalIdentifier() in
     * getChildResource. A match there yields a computed value or a linked resource instead of a
     * stored attribute value.
     */
    private static final String SHORT_NAME = "shortName"; //$NON-NLS-1$
    private static final String TYPE_NAME = "typeName"; //$NON-NLS-1$
    private static final String SERVICE_PROVIDER = "serviceProvider"; //$NON-NLS-1$
    private static final String STATUS_NAME = "statusName"; //$NON-NLS-1$
    private static final String IS_CLOSED = "isClosed"; //$NON-NLS-1$
    private static final String IS_IN_PROGRESS = "isInProgress"; //$NON-NLS-1$
    private static final String IS_FIXED = "isFixed"; //$NON-NLS-1$
    private static final String IS_APPROVED = "isApproved"; //$NON-NLS-1$
    private static final String IS_REVIEWED = "isReviewed"; //$NON-NLS-1$
    private static final String IS_VERIFIED = "isVerified"; //$NON-NLS-1$
    private static final String TIME_SHEET = "timeSheet"; //$NON-NLS-1$
    private static final String PROGRESS_TRACKING = "progressTracking"; //$NON-NLS-1$
    private static final String SCHEDULE = "schedule"; //$NON-NLS-1$
    private static final String REPOSITORY = "repository"; //$NON-NLS-1$
    private static final String TEAM_AREA = "teamArea"; //$NON-NLS-1$
    private static final String INSTANCE_SHAPE = "instanceShape"; //$NON-NLS-1$
    /**
     * Used by createReportableURI with base URL, path, id and query in that order. For example,
     * base "X/", id 42 and query "a=1" give X/rpt/repository/workitem/workItem/id/42?a=1; the base
     * must already end with a separator.
     */
    private static final String REPORTABLE_URI_FORMAT = "%s%s%s?%s"; //$NON-NLS-1$
    public static final String REPORTABLE_URI_PATH = "rpt/repository/workitem/workItem/id/"; //$NON-NLS-1$
    public static final String LINK_HTTP_HEADER = "Link"; //$NON-NLS-1$
    /**
     * The request's Link header must equal this string exactly to trigger the redirect in
     * getRepresentation. The same string is then sent back on the redirect response.
     */
    public static final String REPORTABLE_REDIRECT_HEADER = String.format("<%s>; rel=\"profile\"", "http://galbenia.net/ns/profile#POX"); //$NON-NLS-1$ //$NON-NLS-2$ 

    /**
     * Written into a built-in attribute through modifyAttribute when a property-restricted update
     * leaves that attribute out, so it is cleared rather than kept.
     */
    private static final String EMPTY_VALUE = ""; //$NON-NLS-1$

    private final AbstractService fService;
    private final WorkItemServer fWorkItemServer;
    private final Locale fLocale;
    /**
     * Each of these is resolved on first request by its getter and kept for the life of this
     * instance.
     */
    private IWorkflowInfo fWorkflowInfo;
    /**
     * Only update, getWorkingCopy and getId create or read this copy. Every change from one update
     * call accumulates here until saveWorkItemResource stores it.
     */
    private IWorkItem fWorkingCopy;
    /**
     * Stays null unless getWorkItemReferences was called, and saveWorkItemResource passes whatever
     * it holds straight to the save call.
     */
    private IWorkItemReferences fReferences;
    /**
     * Filled once by getAttributes; the parameters of later calls have no effect on it.
     */
    private List<IAttributeResource> fFilteredAttributes;
    private Collection<String> fRequiredAttributes;
    private Collection<String> fReadOnlyAttributes;
    private OSLCPredicateSupport.OslcPredicateEvaluator fPredicateEvaluator;

    /**
     * The superclass receives the repository item service taken from serviceHelper and the type
     * name "workItem". The same serviceHelper then supplies every other service this class looks
     * up.
     */
    public WorkItemResource(ResourceContext context, IWorkItem wi, Locale locale, WorkItemServer workItemServer,
        AbstractService serviceHelper) {
        super(context, wi, IWorkItem.ITEM_TYPE, "workItem", (IRepositoryItemService) serviceHelper.getService(IRepositoryItemService.class)); //$NON-NLS-1$
        fService = serviceHelper;
        fWorkItemServer = workItemServer;
        fLocale = locale;
    }

    /**
     * A path parameter that is all digits is read as a work item number; for example "123" leads
     * to findWorkItemById(123). Anything else, such as a UUID, is resolved by the superclass.
     */
    @Override
    public IAuditableHandle getItemHandle() throws BadRequestException, TeamRepositoryException {
        String pathParameter = getPathParameter();
        if (RestUtils.isInteger(pathParameter)) {
            return fWorkItemServer.findWorkItemById(Integer.parseInt(pathParameter), IWorkItem.FULL_PROFILE, null);
        }
        return super.getItemHandle();
    }

    /**
     * Computed on the first call only, then cached, so the parameters of later calls (including
     * whether they are query-engine requests) are ignored.
     */
    public List<IAttributeResource> getAttributes(RequestParameters parameters) throws TeamRepositoryException,
        BadRequestException {
        if (fFilteredAttributes == null) {
            ResourceAttributeType resourceAttributeType = getResourceAttributeType(parameters);
            fFilteredAttributes = filter(resourceAttributeType.getAttributes());
        }
        return fFilteredAttributes;
    }

    /**
     * Works on a copy, so the cached shared attribute type is never changed. Attributes not backed
     * by a WorkItemAttributeDescriptor are always kept.
     */
    private List<IAttributeResource> filter(List<IAttributeResource> attributes) throws TeamRepositoryException,
        BadRequestException {
        List<IAttributeResource> filteredAttributes = new ArrayList<IAttributeResource>(attributes);
        List<IAttributeHandle> customAttributes = ((IWorkItem) findItem()).getCustomAttributes();
        Set<UUID> uuids = new HashSet<UUID>();
        for (IAttributeHandle iAttributeHandle : customAttributes) {
            uuids.add(iAttributeHandle.getItemId());
        }
        Iterator<IAttributeResource> iterator = filteredAttributes.iterator();
        while (iterator.hasNext()) {
            IAttributeResource resource = iterator.next();
            IAttributeDescriptor rtcAttribute = resource.getDescriptor();
            if (rtcAttribute instanceof WorkItemAttributeDescriptor) {
                IAttribute internalAttribute = ((WorkItemAttributeDescriptor) rtcAttribute).getAttribute();
                // Built-in attributes always stay. A custom attribute stays only if its item id is
                // among this item's custom attributes, so a custom field defined in the project
                // but never added to this item is dropped.
                if (!internalAttribute.isBuiltIn() && !uuids.contains(internalAttribute.getItemId())) {
                    iterator.remove();
                }
            }
        }
        return filteredAttributes;
    }

    /**
     * Builds the list of attribute resources for the project area, or returns the one already held
     * in RequestCache under this type and project area.
     */
    private ResourceAttributeType getResourceAttributeType(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        RequestCache cache = RequestCache.getCache();
        @SuppressWarnings("deprecation")
        IProjectAreaHandle projectArea = ((IWorkItem) findItem()).getProjectArea();
        // The cache key is the type and the project area only. The first caller decides which
        // resource classes the cached list holds, and later callers in the same cache get that
        // list whatever their parameters.
        ResourceAttributeType resourceAttributeType = cache.getType(getType(), projectArea);
        if (resourceAttributeType == null) {
            List<IAttributeResource> attributeResources = new ArrayList<IAttributeResource>();
            ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
            List<IAttribute> attributes = fWorkItemServer.findAttributes(projectArea, null);
            // Collects every attribute identifier, including internal or invalid ones that get no
            // resource, so the registry loop below skips descriptors with those identifiers too.
            Set<String> filter = new HashSet<String>();

            for (IAttribute attribute : attributes) {
                filter.add(attribute.getIdentifier());
                // Internal attributes and those whose identifier fails
                // ValidationUtils.isValidIdentifier get no resource of their own.
                if (!attribute.isInternal() && ValidationUtils.isValidIdentifier(attribute.getIdentifier())) {
                    IAttributeResource attributeResource;
                    // Query-engine requests get the TRS variant of the attribute resource and all
                    // other requests get the normal one. Both variants are built with a context
                    // made from the attribute and this item.
                    if (!isLQERequest(parameters)) {
                        attributeResource = new WorkItemAttributeResource(WorkItemAttributeResourceHandler.createContext(attribute,
                            (IWorkItem) findItem()), attribute, this, fWorkItemServer, fItemService);
                    } else {
                        attributeResource = new WorkItemTRSAttributeResource(WorkItemAttributeResourceHandler.createContext(attribute,
                            (IWorkItem) findItem()), attribute, this, fWorkItemServer, fItemService);
                    }
                    attributeResources.add(attributeResource);
                }
            }
            // Adds registry-defined pseudo-attributes, such as the computed names and flags
            // handled in getChildResource, but only where no project attribute already claims the
            // same internal identifier.
            Collection<IAttributeDescriptor> attributeDescriptors = AttributeRegistry.getInstance().getAttributeDescriptor(
                    "workItem"); //$NON-NLS-1$
            for (IAttributeDescriptor attributeDescriptor : attributeDescriptors) {
                if (!filter.contains(attributeDescriptor.getInternalIdentifier())) {
                    IAttributeResource resource = (IAttributeResource) registry.getResource("attribute", attributeDescriptor); //$NON-NLS-1$
                    attributeResources.add(resource);
                }
            }
            resourceAttributeType = new ResourceAttributeType(attributeResources, getType());
            // Stored before returning, so later lookups by getAttributes, getChildResource and
            // getAttributesToUpdate in the same cache reuse this list.
            cache.setType(getType(), projectArea, resourceAttributeType);
            return resourceAttributeType;
        } else {
            return resourceAttributeType;
        }
    }

    /**
     * Looks the property up for the request's OSLC version. A property with no matching attribute
     * passes a null attribute resource to the overload below.
     */
    public IResource getChildResource(Property property, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        ResourceAttributeType resourceAttributeType = getResourceAttributeType(parameters);
        IAttributeResource attribute = resourceAttributeType.getAttribute(property, parameters.getOSLCVersion());
        return getChildResource(attribute, parameters);
    }

    /**
     * Resolves the resource behind one attribute of this work item. The result is null when the
     * attribute has no value or applies to nothing, or when the item cannot be found.
     */
    @Override
    public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException,
        BadRequestException {
        try {
            // Registered extenders are asked first, in registry order. The first one that returns
            // a non-null resource wins and none of the built-in handling runs.
            List<WorkItemResourceExtenderRegistry.WorkItemResourceExtenderDescriptor> extenders = WorkItemResourceExtenderRegistry.getInstance().getDescriptors();
            for (WorkItemResourceExtenderRegistry.WorkItemResourceExtenderDescriptor extender : extenders) {
                IResource resource = extender.getImplementation().getChildResource(this, attributeResource, parameters);
                if (resource != null) {
                    return resource;
                }
            }
            // Stored attributes and link attributes are dispatched by descriptor class. Every
            // other descriptor is matched by internal identifier in the chain below, and after
            // that by property.
            IAttributeDescriptor attribute = attributeResource.getDescriptor();
            if (attribute instanceof WorkItemAttributeDescriptor) {
                return getChildWorkItemAttributeResource((WorkItemAttributeDescriptor) attribute, parameters);
            } else if (attribute instanceof LinkAttributeDescriptor) {
                return getChildResource((LinkAttributeDescriptor) attribute);
            } else if (TEAM_AREA.equals(attribute.getInternalIdentifier())) {
                IProcessAreaHandle processArea = fWorkItemServer.findProcessArea((IWorkItemHandle) findItem(), null);
                if (processArea instanceof ITeamAreaHandle) {
                    return (IResource) ResourceHandlerRegistry.getInstance().getResource("teamArea", processArea); //$NON-NLS-1$
                }
                return null;
            } else if (SHORT_NAME.equals(attribute.getInternalIdentifier())) {
                IWorkItem workItem = (IWorkItem) findItem();
                IWorkItemType workItemType = null;
                workItemType = fWorkItemServer.findWorkItemType(workItem.getProjectArea(), workItem.getWorkItemType(), null);
                // Falls back to the raw type id when the type cannot be resolved. The result is
                // then bound into a localized pattern together with the item number.
                String type = workItemType != null ? workItemType.getDisplayName() : workItem.getWorkItemType();
                String shortName = NLS.bind(Messages.getClientString("WorkItemResource.TYPE_ID_PATTERN"), type, //$NON-NLS-1$
                    String.valueOf(workItem.getId()));
                return getResource(attributeResource, shortName);
            } else if (SERVICE_PROVIDER.equals(attribute.getInternalIdentifier())) {
                IPath path = ServiceProviderResource.createPath(((IWorkItem) findItem()).getProjectArea());
                return ResourceHandlerRegistry.getInstance().getResource(path, RequestParameters.EMPTY);
            } else if (STATUS_NAME.equals(attribute.getInternalIdentifier())) {
                IWorkItem workItem = ((IWorkItem) findItem());
                IWorkflowInfo workflowInfo = fWorkItemServer.findWorkflowInfo(workItem, null);
                // Turns the state id into the display name that the workflow gives it.
                String value = workflowInfo.getStateName(workItem.getState2());
                return getResource(attributeResource, value);
            } else if (TYPE_NAME.equals(attribute.getInternalIdentifier())) {
                IWorkItem workItem = (IWorkItem) findItem();
                IWorkItemType workItemType = null;
                workItemType = fWorkItemServer.findWorkItemType(workItem.getProjectArea(), workItem.getWorkItemType(), null);
                String value = workItemType != null ? workItemType.getDisplayName() : workItem.getWorkItemType();
                return getResource(attributeResource, value);
            } else if (IS_CLOSED.equals(attribute.getInternalIdentifier())) {
                IWorkItem workItem = ((IWorkItem) findItem());
                // These flags are null when the item has no state. Otherwise each calls one
                // predicate on the shared evaluator, which is built once per instance.
                return workItem.getState2() == null ? null : getResource(attributeResource, getPredicateEvaluator().evaluateIsClosedPredicate());
            } else if (IS_FIXED.equals(attribute.getInternalIdentifier())) {
                IWorkItem workItem = ((IWorkItem) findItem());
                if (workItem.getState2() == null) {
                    return null;
                }
                // Query-engine requests report an item as fixed when it is either fixed or closed.
                // Other requests use the fixed predicate alone.
                if (!isLQERequest(parameters)) {
                    return getResource(attributeResource, getPredicateEvaluator().evaluateIsFixedPredicate());
                }
                return getResource(attributeResource, getPredicateEvaluator().evaluateIsFixedPredicate()
                        || getPredicateEvaluator().evaluateIsClosedPredicate());

            } else if (IS_IN_PROGRESS.equals(attribute.getInternalIdentifier())) {
                IWorkItem workItem = ((IWorkItem) findItem());
                return workItem.getState2() == null ? null : getResource(attributeResource, getPredicateEvaluator()
                    .evaluateInProgressPredicate());
            } else if (IS_APPROVED.equals(attribute.getInternalIdentifier())) {
                IWorkItem workItem = ((IWorkItem) findItem());
                return workItem.getState2() == null ? null : getResource(attributeResource, getPredicateEvaluator()
                    .evaluateIsApprovedPredicate());
            } else if (IS_REVIEWED.equals(attribute.getInternalIdentifier())) {
                IWorkItem workItem = ((IWorkItem) findItem());
                return workItem.getState2() == null ? null : getResource(attributeResource, getPredicateEvaluator()
                    .evaluateIsReviewedPredicate());
            } else if (IS_VERIFIED.equals(attribute.getInternalIdentifier())) {
                IWorkItem workItem = ((IWorkItem) findItem());
                return workItem.getState2() == null ? null : getResource(attributeResource, getPredicateEvaluator()
                    .evaluateIsVerifiedPredicate());
            } else if (!isLQERequest(parameters) && TIME_SHEET.equals(attribute.getInternalIdentifier())) {
                return new TimeSheetResource(getContext().createChildContext(attribute.getReferenceName()), (IWorkItem) findItem(),
                    fWorkItemServer, getItemService());

            } else if (PROGRESS_TRACKING.equals(attribute.getInternalIdentifier())) {
                return ResourceHandlerRegistry.getInstance().getResource("progress", this.getItemHandle()); //$NON-NLS-1$

            } else if (SCHEDULE.equals(attribute.getInternalIdentifier())) {
                return ResourceHandlerRegistry.getInstance().getResource("schedule", this.getItemHandle()); //$NON-NLS-1$
            } else if (REPOSITORY.equals(attribute.getInternalIdentifier())) {
                // Binds the repository handler's path with no variables and resolves it with this
                // request's parameters.
                IPath path = ResourceHandlerRegistry.getInstance().getPath("com.ibm.team.workitem.resourceHandler.repository").bind( //$NON-NLS-1$
                    Collections.<String, String> emptyMap());
                return ResourceHandlerRegistry.getInstance().getResource(path, parameters);
            }

            // Reached only when no identifier branch above matched. A descriptor with no property
            // for the request's OSLC version ends at the final return null.
            Property property = attribute.getProperty(parameters.getOSLCVersion());
            if (property != null) {
                // The instance shape is a TRS shape built from the item's type for query-engine
                // requests, and a generic resource shape from the registry otherwise.
                if (INSTANCE_SHAPE.equals(attribute.getInternalIdentifier())) {
                    if (isLQERequest(parameters)) {
                        IWorkItem workItem = (IWorkItem) findItem();
                        IWorkItemType workItemType = fWorkItemServer.findWorkItemType(workItem.getProjectArea(),
                            workItem.getWorkItemType(), null);
                        return WorkItemTRSShapeResource.createWorkItemTRSShapeResource(workItemType,
                            (IProcessServerService) fWorkItemServer.getService(IProcessServerService.class),
                            fWorkItemServer);
                    } else {
                        return (IResource) ResourceHandlerRegistry.getInstance().getResource("resourceShape", findItem()); //$NON-NLS-1$
                    }
                } else if (isLQERequest(parameters) && RTCIdentifiers.TIME_SHEET_ENTRIES.equals(property)) {
                    return new TimeSheetEntryCollectionResource(getContext(), (IWorkItem) findItem(), fWorkItemServer,
                        (IRepositoryItemService) fWorkItemServer.getService(IRepositoryItemService.class));
                } else if (JazzIdentifiers.PROPERTY_ACCESS_CONTROL.equals(property)) {
                    return (IResource) ResourceHandlerRegistry.getInstance().getResource("accessControl", //$NON-NLS-1$
                        ((IWorkItem) findItem()).getContextId());
                } else if (RDFIdentifiers.TYPE.equals(property)) {
                    return new URIResource(URI.create(RTCIdentifiers.WORK_ITEM_RESOURCE.toString()));
                } else if (ProcessIdentifiers.PROPERTY_PROJECT_AREA.equals(property)) {
                    return new URIResource(new URI(
                        ((IProcessServerService) fService.getService(IProcessServerService.class)).getURIForProcessArea(((IWorkItem) findItem())
                            .getProjectArea())));
                } else if (ProcessIdentifiers.PROPERTY_TEAM_AREA.equals(property)) {
                    IProcessAreaHandle processArea = fWorkItemServer.findProcessArea((IWorkItemHandle) findItem(), null);
                    if (processArea instanceof ITeamAreaHandle) {
                        return new URIResource(URI.create(fService.getRequestRepositoryURL() + "process/team-areas/" //$NON-NLS-1$
                            + processArea.getItemId().getUuidValue()));
                    }
                } else if (ProcessIdentifiers.PROPERTY_ITERATION.equals(property)) {
                    // An item with no planned iteration yields null.
                    IIterationHandle iteration = ((IWorkItem) findItem()).getTarget();
                    if (iteration != null) {
                        return new URIResource(URI.create(fService.getRequestRepositoryURL() + "process/iterations/" //$NON-NLS-1$
                            + iteration.getItemId().getUuidValue()));
                    }
                } else if (OSLCCoreIdentifiers.PROPERTY_SHORT_ID.equals(property)) {
                    IWorkItem workItem = (IWorkItem) findItem();
                    return getResource(attributeResource, workItem.getId());
                } else if (OSLCCoreIdentifiers.PROPERTY_ACCESS_CONTEXT.equals(property)) {
                    return getAccessContextResource((IWorkItem) findItem(), this.getWorkItemServer().getInternal(),
                        (IProcessServerService) fService.getService(IProcessServerService.class));
                }
            }
            return null;
        } catch (ItemNotFoundException e) {
            return null;
        } catch (URISyntaxException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Chooses the access context for the item: the project area by default, or the item's own
     * process area when its category has read access control turned on. The chosen UUID is then
     * turned into a URI by the process service.
     */
    public static IResource getAccessContextResource(IWorkItem workItem, IWorkItemCommon workItemCommon,
        IProcessServerService processServerService) throws TeamRepositoryException {
        String contextId = ((IWorkItem) workItem).getProjectArea().getItemId().getUuidValue();
        ICategoryHandle categoryHandle = workItem.getCategory();
        if (categoryHandle != null) {
            ICategory category = (ICategory) workItemCommon.getAuditableCommon().resolveAuditable(categoryHandle,
                ICategory.SMALL_PROFILE, null);
            // The category is resolved with a small profile only to read this flag. A category
            // without read access keeps the project area as the context, even if the item belongs
            // to a team area.
            boolean hasCategoryPermissions = category.isReadAccessEnabled();
            if (hasCategoryPermissions) {
                IProcessAreaHandle processArea = workItemCommon.findProcessArea(workItem, null);
                if (processArea != null) {
                    contextId = processArea.getItemId().getUuidValue();
                }
            }
        }
        URI accUri = URI.create(processServerService.getAccUriForAccessContext(contextId));
        return new URIResource(accUri);
    }

    /**
     * Each call builds a new link collection whose child context is named by the descriptor's
     * reference name.
     */
    private IResource getChildResource(LinkAttributeDescriptor attribute) {
        return new WorkItemLinkCollectionResource(getContext().createChildContext(attribute.getReferenceName()), this, attribute,
            (IConfigurationManagementProcessService) fService.getService(IConfigurationManagementProcessService.class));
    }

    /**
     * Turns a stored attribute value into a resource. The attribute type chooses the resource
     * shape, and a missing attribute or a null value gives null.
     */
    private IResource getChildWorkItemAttributeResource(WorkItemAttributeDescriptor descriptor, RequestParameters parameters) throws TeamRepositoryException,
        BadRequestException {
        IWorkItem workItem = (IWorkItem) findItem();
        IAttribute attribute = descriptor.getAttribute();
        if (workItem.hasAttribute(attribute)) {
            Object value = workItem.getValue(attribute);
            if (value == null) {
                return null;
            }

            // Comments become a discussion resource under OSLC Core 2.0 and a plain comment
            // collection under any other version.
            if ("comments".equals(attribute.getAttributeType())) { //$NON-NLS-1$
                if (OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(parameters.getOSLCVersion())) {
                    return new DiscussionResource(getContext().createChildContext(descriptor.getReferenceName()), this, attribute, workItem,
                            fWorkItemServer);
                }
                return new CommentCollectionResource(getContext().createChildContext(descriptor.getReferenceName()), attribute,
                    workItem, null, fWorkItemServer);
            } else if ("approvalDescriptors".equals(attribute.getAttributeType())) { //$NON-NLS-1$
                if (isLQERequest(parameters)) {
                    ResourceContext lqeContext = getContext().createChildContext("lqe"); //$NON-NLS-1$
                    return new ApprovalDescriptorCollectionResource(lqeContext.createChildContext("rtc_cm:approvals"), attribute, //$NON-NLS-1$
                            workItem, this,
                            (IProcessServerService) fWorkItemServer.getService(IProcessServerService.class));
                }
                return null;
            } else if ("approvals".equals(attribute.getAttributeType())) { //$NON-NLS-1$
                if (isLQERequest(parameters)) {
                    ResourceContext lqeContext = getContext().createChildContext("lqe"); //$NON-NLS-1$
                    return new ApprovalCollectionResource(lqeContext.createChildContext("rtc_cm:approvalTasks"), attribute, //$NON-NLS-1$
                            workItem, this,
                            (IProcessServerService) fWorkItemServer.getService(IProcessServerService.class));
                }
                return null;
            } else if (AttributeTypes.isItemListAttributeType(attribute.getAttributeType())) {
                String containedItemType = AttributeTypes.getContainedType(attribute.getAttributeType());
                IItemType itemType = AttributeTypes.getItemType(containedItemType);

                return new ItemCollectionResource(getContext().createChildContext(descriptor.getReferenceName()), itemType, containedItemType,
                    attribute.getDisplayName(), (Collection) value, getAuditableServer(), getQueryServer(), getContributorService());

            } else if (AttributeTypes.isEnumerationListAttributeType(attribute.getAttributeType())) {
                EnumerationResource resource = EnumerationResource.createResource(attribute, fWorkItemServer);
                Collection<Identifier<?>> values = (Collection) value;
                // An empty or null enumeration list yields null instead of an empty collection.
                if (values != null && values.size() > 0) {
                    List<IResource> uriResourceList = new ArrayList<IResource>();
                    Set<String> uris = new HashSet<String>();
                    for (Identifier<?> link : values) {
                        IResource uriResource = resource.getChildResource(link.getStringIdentifier());
                        // Literals whose resources share a URI are emitted once. For example,
                        // values [a, b, a] give two resources when a and b map to different URIs.
                        if (uris.add(uriResource.getURI().toString())) {
                            uriResourceList.add(uriResource);
                        }
                    }
                    return new SimpleCollectionResource(resource.getContext(), resource.getType(), uriResourceList);
                } else {
                    return null;
                }
            } else if (AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType())) {
                ICollectionResource resource = EnumerationResource.createResource(attribute, fWorkItemServer);
                return resource.getChildResource(((Identifier) value).getStringIdentifier());
            } else if ("stringList".equals(attribute.getAttributeType())) { //$NON-NLS-1$
                // This type check is exact, so the contained type comes from the same type string.
                // The collection takes its type from the first element, which the size check
                // guarantees exists.
                SeparatedStringList stringList = (SeparatedStringList) value;
                String containedType = AttributeTypes.getContainedType(attribute.getAttributeType());
                if (stringList != null && stringList.size() > 0) {
                    List<IResource> uriResourceList = new ArrayList<IResource>();
                    for (String link : stringList) {
                        uriResourceList.add(getResource(attribute.getIdentifier(), containedType, link));
                    }
                    return new SimpleCollectionResource(getContext().createChildContext(descriptor.getReferenceName()), uriResourceList.get(0)
                        .getType(), uriResourceList);
                } else {
                    return null;
                }

            } else if ("type".equals(attribute.getAttributeType())) { //$NON-NLS-1$
                return WorkItemTypeResource.createResource(workItem.getProjectArea(), value.toString(), fWorkItemServer);
            } else if (IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier())) {
                ICollectionResource resource = WorkflowCollectionResource.createStateCollectionResource(workItem.getProjectArea(),
                    getWorkflowInfo(), fWorkItemServer,
                    (IProcessServerService) fWorkItemServer.getService(IProcessServerService.class));
                return resource.getChildResource(value.toString());
            } else if (IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) {
                ICollectionResource resource = WorkflowCollectionResource.createResolutionCollectionResource(workItem.getProjectArea(),
                    getWorkflowInfo(), fWorkItemServer,
                    (IProcessServerService) fWorkItemServer.getService(IProcessServerService.class));
                return resource.getChildResource(value.toString());
            } else {
                // All remaining types are converted by the inherited getResource using the
                // attribute's identifier and type.
                return getResource(attribute.getIdentifier(), attribute.getAttributeType(), value);
            }
        }
        return null;
    }

    /**
     * Applies request parameters to the working copy. With save set, it also stores the copy,
     * running an action if one is valid. Without save, it only wraps the modified copy as a
     * resource.
     */
    public ICompositeResource update(RequestParameters parameters, boolean save) throws TeamRepositoryException, BadRequestException {
        IConfigurationManagementProcessService configProcessService = (IConfigurationManagementProcessService) fService.getService(IConfigurationManagementProcessService.class);
        IWorkItem workItem = getWorkingCopy();
        // True when the request names an explicit property list: the core properties parameter
        // under OSLC Core 2.0, or the other properties parameter under any version. In that mode,
        // attributes left out of the request are cleared below.
        boolean hasAttrs = (OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(parameters.getOSLCVersion()) && parameters
            .hasParameter(OSLCCoreIdentifiers.PARAM_PROPERTIES)) || parameters.hasParameter(OSLCIdentifiers.PARAM_PROPERTIES);
        List<IAttributeResource> attributesToUpdate = getAttributesToUpdate(parameters);
        final Version version = parameters.getOSLCVersion();
        for (IAttributeResource attributeResource : attributesToUpdate) {

            IAttributeDescriptor descriptor = attributeResource.getDescriptor();
            Property property = descriptor.getProperty(version);
           
            if (descriptor instanceof WorkItemAttributeDescriptor) {
                final WorkItemAttributeDescriptor wiAttributeDescriptor = (WorkItemAttributeDescriptor) descriptor;
                IAttribute attribute = wiAttributeDescriptor.getAttribute();
                // Read-only attributes are skipped silently instead of being rejected.
                if (attribute.isReadOnly())
                    continue;
                IRequestParameter parameter = parameters.getParameter(property);
                // The attribute was selected but has no value in the request. Under an explicit
                // property list, item lists are emptied, custom attributes are removed from the
                // item and built-in ones are set to the empty string.
                if (parameter == null) {
                    if (hasAttrs) {
                        if (descriptor.isCollection() && AttributeTypes.isItemListAttributeType(attribute.getAttributeType())) {
                            workItem.setValue(attribute, Collections.emptyList());
                        } else if (!attribute.isBuiltIn()) {
                            workItem.removeCustomAttribute(attribute);
                        } else {
                            modifyAttribute(workItem, property, attribute, EMPTY_VALUE);
                        }
                    }
                } else {
                    String attributeType = attribute.getAttributeType();
                    // A custom attribute must be added to the item before a value can be set on
                    // it.
                    if (!attribute.isBuiltIn() && !workItem.hasAttribute(attribute)) {
                        workItem.addCustomAttribute(attribute);
                    }

                    if (AttributeTypes.isEnumerationListAttributeType(attributeType)) {
                        Collection<String> newValues = new ArrayList<String>();
                        for (IRequestParameter link : parameters.getParameters(property)) {
                            newValues.add(link.getValue());
                        }
                        EnumerationResource enumerationResource = EnumerationResource.createResource(attribute, fWorkItemServer);
                        IWorkItem storedItem = (IWorkItem) findItem();
                        // Current values are read from the stored item, not the working copy, so
                        // earlier changes made in this same update do not affect which matching
                        // literal is chosen.
                        Collection<Identifier<?>> currentValues = storedItem.hasAttribute(attribute) ? (Collection) storedItem.getValue(attribute) : null;
                        if (currentValues == null) {
                            currentValues = Collections.<Identifier<?>> emptyList();
                        }
                        Collection<Identifier<?>> updatedValues = getValueForEnumerationListTypeForUpdate(enumerationResource, currentValues,
                            newValues);
                        workItem.setValue(attribute, updatedValues);
                    } else if (AttributeTypes.isItemListAttributeType(attributeType)) {
                        List<IItemHandle> values = new ArrayList<IItemHandle>();
                        String containedType = AttributeTypes.getContainedType(attributeType);
                        IItemType itemType = AttributeTypes.getItemType(containedType);
                        for (IRequestParameter link : parameters.getParameters(property)) {
                            IItemHandle referencedItem = getItemHandle(link.getValue(), itemType);
                            values.add(referencedItem);
                        }
                        workItem.setValue(attribute, values);
                    } else if ("comments".equals(attributeType)) { //$NON-NLS-1$
                        // not implemented
                    } else if ("duration".equals(attributeType)) { //$NON-NLS-1$
                        try {
                            String value = parameter.getValue();
                            if (value == null || value.length() == 0) {
                                // An empty value stores Duration.UNSPECIFIED. Otherwise the text
                                // must parse as a long, so "90" is stored as 90 and "1h" raises a
                                // ConflictException.
                                workItem.setValue(attribute, Duration.UNSPECIFIED.longValue());
                                continue;
                            }
                            Long duration = Long.parseLong(parameter.getValue());
                            workItem.setValue(attribute, duration);
                        } catch (NumberFormatException e) {
                            throw new ConflictException(ResourceUtils.getIllegalValueMessage(parameter.getValue()));
                        }
                    } else {
                        // String lists are encoded as a JSON array of every parameter value for
                        // the property and passed as one string. All other types go through
                        // getInternalValue, which resolves enumerations, types and item
                        // references.
                        String internalValue;
                        if ("stringList".equals(attributeType)) { //$NON-NLS-1$
                            JSONArray stringList = new JSONArray();
                            for (IRequestParameter link : parameters.getParameters(property)) {
                                stringList.add(link.getValue());
                            }
                            internalValue = stringList.toString(false);
                        } else {
                            internalValue = getInternalValue(attribute, parameter.getValue());
                        }
                        modifyAttribute(workItem, property, attribute, internalValue);
                    }
                }
            } else if (descriptor instanceof LinkAttributeDescriptor) {
                // Link attributes are updated when the request names them, or always under PUT
                // semantics, where an absent property yields an empty list. Each link's child
                // parameters become one entry, and the false argument leaves the links unsaved
                // until the work item itself is saved.
                if (parameters.hasParameter(property) || parameters.usePutSemantics()) {
                    LinkAttributeDescriptor linkDescriptor = (LinkAttributeDescriptor) descriptor;
                    WorkItemLinkCollectionResource links = new WorkItemLinkCollectionResource(getContext().createChildContext(
                        linkDescriptor.getReferenceName()), this, linkDescriptor, configProcessService);
                    List<IRequestParameter> linkParameters = parameters.getParameters(property);
                    List<RequestParameters> parametersList = new ArrayList<RequestParameters>(linkParameters.size());
                    for (IRequestParameter param : linkParameters) {
                        parametersList.add(param.getChildParameters());
                    }
                    links.update(parametersList, false);
                    // saved later
                }
            }
        }
        // An unknown or unavailable action id makes validateAction return null, and the save then
        // runs without an action.
        if (save) {
            String actionId = null;
            if (parameters.hasParameter(URL_PARAM_ACTION)) {
                IRequestParameter actionParameter = parameters.getParameter(URL_PARAM_ACTION);
                String actionIdString = ResourceUtils.getIdFromPath(actionParameter.getValue());
                actionId = validateAction(workItem.getState2(), actionIdString);
            }
            return saveWorkItemResource(workItem, actionId);
        } else {
            return createWorkItemResource(workItem);
        }
    }

    /**
     * Converts the internal string into the attribute's value through AttributeCommand. An
     * IllegalArgumentException from the conversion becomes a BadRequestException that names the
     * property and the value.
     */
    private void modifyAttribute(IWorkItem workItem, Property property, IAttribute attribute, String internalValue) throws TeamRepositoryException,
        BadRequestException {
        AttributeCommand command = AttributeCommand.create(attribute, fWorkItemServer, fLocale, true, true);

        try {
            command.modify(workItem, internalValue);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(ResourceUtils.getBadRequestMessage(property.toString(), internalValue), e);
        }

    }

    /**
     * Requests that ask for XML and carry the exact reportable Link header are redirected to the
     * reportable API instead of being rendered. The redirect carries the same Link header.
     */
    @Override
    public IResourceRepresentation getRepresentation(IResourceRequest request) throws UnacceptableMediaTypeException {
        URI redirectURI = getRedirectURIToReportableAPI(request);
        if (redirectURI != null)
        {
            RedirectException redirectException = new RedirectException(ResponseResource.getRedirectionResponse(redirectURI), false);
            redirectException.addResponseHeader(LINK_HTTP_HEADER, REPORTABLE_REDIRECT_HEADER);
            throw redirectException;
        }
        return super.getRepresentation(request);
    }
     
    /**
     * Resolves a path or URI into an item handle of the given type. A value that cannot be
     * resolved raises a ConflictException instead of returning null.
     */
    private IItemHandle getItemHandle(String externalValue, IItemType itemType) throws BadRequestException, TeamRepositoryException {
        IItemHandle result = ResourceUtils.getItemHandleFromPath(externalValue, itemType, fWorkItemServer.getAuditableCommon(),
            getContributorService());
        if (result != null) {
            return result;
        }
        throw new ConflictException(ResourceUtils.getIllegalValueMessage(externalValue));
    }

    /**
     * Maps the external text of a single-valued attribute to the internal string that
     * AttributeCommand expects. Null passes through as null.
     */
    private String getInternalValue(IAttribute attribute, String externalValue) throws BadRequestException, TeamRepositoryException {
        if (externalValue == null) {
            return null;
        }
        String attributeType = attribute.getAttributeType();
        if (AttributeTypes.isEnumerationAttributeType(attributeType)) {
            @SuppressWarnings("unchecked")
            Identifier<?> currentValue = (Identifier) ((IWorkItem) findItem()).getValue(attribute);
            EnumerationResource enumerationResource = EnumerationResource.createResource(attribute, fWorkItemServer);
            return getValueForEnumerationTypeForUpdate(enumerationResource, currentValue, externalValue).getStringIdentifier();
        } else if ("type".equals(attributeType) || IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) { //workItemType or resolution //$NON-NLS-1$
            return ResourceUtils.getIdFromPath(externalValue);
        } else if (AttributeTypes.isItemAttributeType(attributeType)) {
            IItemType itemType = AttributeTypes.getItemType(attributeType);
            // Item references are stored as the UUID string of the referenced item.
            return getItemHandle(externalValue, itemType).getItemId().getUuidValue();
        } else {
            return externalValue;
        }
    }

    /**
     * Picks the identifier for a single enumeration value. If several literals match and one of
     * them is the current value, that one is kept, so a request that names the current value
     * changes nothing. Otherwise the first match is used, and no match at all raises a
     * ConflictException.
     */
    private Identifier<?> getValueForEnumerationTypeForUpdate(EnumerationResource enumerationResource, Identifier<?> currentValue, String newValue)
        throws BadRequestException, TeamRepositoryException {
        List<Identifier<?>> matchingIdentifiers = getMatchingIdentifiers(enumerationResource, newValue);
        if (matchingIdentifiers.size() == 0) {
            throw new ConflictException(ResourceUtils.getIllegalValueMessage(newValue));
        }
        if (matchingIdentifiers.contains(currentValue)) {
            return currentValue;
        }
        return matchingIdentifiers.iterator().next();
    }

    /**
     * Collects the identifiers of every literal that matches the value.
     */
    private List<Identifier<?>> getMatchingIdentifiers(EnumerationResource enumerationResource, String newValue) throws BadRequestException,
        TeamRepositoryException {
        ArrayList<Identifier<?>> matchingIdentifers = new ArrayList<Identifier<?>>();
        List<LiteralResource> literalResources = enumerationResource.findLiteralResources();
        String pathId = ResourceUtils.getIdFromPath(newValue);
        // When getIdFromPath returns the value unchanged, only the literals' external
        // representation is matched. Otherwise the extracted id is matched against the literal
        // identifier or its external representation.
        if (newValue.equals(pathId)) {
            for (LiteralResource literalResource : literalResources) {
                if (literalResource.matchesExternalRepresentation(newValue)) {
                    matchingIdentifers.add(literalResource.getLiteral().getIdentifier2());
                }
            }
        } else {
            for (LiteralResource literalResource : literalResources) {
                if (literalResource.matchesIdentifier(pathId) || literalResource.matchesExternalRepresentation(pathId)) {
                    matchingIdentifers.add(literalResource.getLiteral().getIdentifier2());
                }
            }
        }
        return matchingIdentifers;
    }

    /**
     * Each new value must match at least one literal, or a ConflictException is raised. Matches
     * that are already current are all kept; otherwise the first match is added. The result is a
     * set, so repeated values collapse.
     */
    private Collection<Identifier<?>> getValueForEnumerationListTypeForUpdate(EnumerationResource enumerationResource,
        Collection<Identifier<?>> currentValues, Collection<String> newValues) throws BadRequestException, TeamRepositoryException {
        Collection<Identifier<?>> updatedIdentifiers = new HashSet<Identifier<?>>();
        for (String newValue : newValues) {
            List<Identifier<?>> matchingIdentifiers = getMatchingIdentifiers(enumerationResource, newValue);
            if (matchingIdentifiers.size() == 0) {
                throw new ConflictException(ResourceUtils.getIllegalValueMessage(newValue));
            }
            boolean isCurrentValue = false;
            for (Identifier<?> matchingIdentifer : matchingIdentifiers) {
                // For example, with current {A} and value "x" matching [A, B], only A is kept.
                // With current {} the same value adds A, the first match.
                if (currentValues.contains(matchingIdentifer)) {
                    isCurrentValue = true;
                    updatedIdentifiers.add(matchingIdentifer);
                }
            }
            if (!isCurrentValue) {
                updatedIdentifiers.add(matchingIdentifiers.get(0));
            }
        }
        return updatedIdentifiers;
    }

    /**
     * Chooses the attributes an update touches. A request profile fixes the property list when
     * present; otherwise the properties that appear in the request are used.
     */
    private List<IAttributeResource> getAttributesToUpdate(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        List<IAttributeResource> attributes = new ArrayList<IAttributeResource>();
        Collection<Property> properties = null;
        boolean checkUnknownProperties = true;
        try {
            CustomNamespaceContext namespaceContext = AttributeRegistry.getInstance().getNamespaceContext(getType(),
                parameters.getOSLCVersion());
            Profile profile = ResourceUtils.getProfile(parameters, namespaceContext);
            // Without a profile, the properties named in the request are used, plus every link
            // property under PUT so absent links can be cleared. Unknown properties are then
            // ignored instead of rejected.
            if (profile.isEmpty()) {
                properties = new HashSet<Property>();
                properties.addAll(parameters.getProperties());
                if (parameters.usePutSemantics()) {
                    properties.addAll(getLinkProperties(parameters.getOSLCVersion()));
                }
                checkUnknownProperties = false;
            } else {
                properties = profile.getProperties();
            }
        } catch (Profile.ProfileParseException e) {
            throw new BadRequestException(e.getLocalizedMessage(), e);
        }
        ResourceAttributeType resourceAttributeType = getResourceAttributeType(parameters);
        for (Property property : properties) {
            IAttributeResource attribute = resourceAttributeType.getAttribute(property, parameters.getOSLCVersion());
            if (attribute == null) {
                // With a profile, a property that names no attribute raises a ConflictException,
                // unless isInternalParameter accepts it.
                if (checkUnknownProperties && !isInternalParameter(property))
                    throw new ConflictException(NLS.bind(Messages.getClientString("WorkItemResource.UNKNOWN_ATTRIBUTE"), //$NON-NLS-1$
                        property.toString(), new String[0]));
            } else {
                attributes.add(attribute);
            }
        }
        return attributes;
    }

    /**
     * The RDF resource property and any unqualified property are treated as internal. Only
     * qualified properties count as real attributes for the unknown-attribute check.
     */
    private boolean isInternalParameter(Property property) {
        if (RDFIdentifiers.RESOURCE.equals(property))
            return true;
        if (property.isQualified())
            return false;
        return true;
    }

    /**
     * Created on first use from the stored item, so every change made through this instance lands
     * in the same copy.
     */
    private IWorkItem getWorkingCopy() throws TeamRepositoryException, BadRequestException {
        if (fWorkingCopy == null) {
            fWorkingCopy = (IWorkItem) ((IWorkItem) findItem()).getWorkingCopy();
        }
        return fWorkingCopy;
    }

    /**
     * Saves the working copy with no workflow action. The result resource is discarded.
     */
    public void save() throws TeamRepositoryException, BadRequestException {
        saveWorkItemResource(getWorkingCopy(), null);
    }

    /**
     * The references resolved by getWorkItemReferences, or null if it was never called, are saved
     * along with the copy. A single-element set of save parameters is also passed, and the saved
     * copy is then wrapped as a new resource.
     */
    protected ICompositeResource saveWorkItemResource(IWorkItem workingCopy, String actionId) throws TeamRepositoryException {
        fWorkItemServer.saveWorkItem3(workingCopy, fReferences, actionId,
            Collections.singleton("com.ibm.team.workitem.common.internal.updateExtendedRichText2")); //$NON-NLS-1$
        return createWorkItemResource(workingCopy);
    }

    /**
     * Resolved from the stored item once. Callers may change the returned object before saving,
     * because the same instance is what saveWorkItemResource passes on.
     */
    public IWorkItemReferences getWorkItemReferences() throws TeamRepositoryException, BadRequestException {
        if (fReferences == null) {
            fReferences = fWorkItemServer.resolveWorkItemReferences((IWorkItemHandle) findItem(), null);
        }
        return fReferences;
    }

    private ICompositeResource createWorkItemResource(IWorkItem workitem) {
        return (ICompositeResource) ResourceHandlerRegistry.getInstance().getResource("workItem", workitem); //$NON-NLS-1$
    }

    /**
     * Resolved from the stored item once and shared by validateAction and the state and resolution
     * collections.
     */
    private IWorkflowInfo getWorkflowInfo() throws TeamRepositoryException, BadRequestException {
        if (fWorkflowInfo == null) {
            final IWorkItem workItem = (IWorkItem) findItem();
            fWorkflowInfo = fWorkItemServer.findWorkflowInfo(workItem, null);
        }
        return fWorkflowInfo;
    }

    /**
     * Returns the action id only if it is one of the actions available from the given state. For
     * any other value, including null, the result is null.
     */
    private String validateAction(Identifier<IState> identifier, String actionString) throws TeamRepositoryException, BadRequestException {
        IWorkflowInfo workflowInfo = getWorkflowInfo();
        Identifier<IWorkflowAction>[] actionIds = workflowInfo.getActionIds(identifier);
        for (Identifier<IWorkflowAction> iIdentifier : actionIds) {
            if (iIdentifier.getStringIdentifier().equals(actionString)) {
                return iIdentifier.getStringIdentifier();
            }
        }
        return null;
    }

    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return WorkItemTextUtilities.getWorkItemText((IWorkItem) findItem());
    }

    /**
     * Prefers a named location. If the item cannot be read or found, this falls back to a location
     * built from the item handle, which may itself throw.
     */
    public Location getLocation() throws TeamRepositoryException, BadRequestException {
        try {
            return Location.namedLocation(findItem(), null);
        } catch (PermissionDeniedException e) {
        } catch (ItemNotFoundException e) {
        }
        return Location.itemLocation(getItemHandle(), null);
    }

    /**
     * A failed status is rethrown as its own TeamRepositoryException when it holds one, and
     * otherwise wrapped together with the status message.
     */
    @Override
    public void delete() throws TeamRepositoryException, BadRequestException {
        IStatus status = fWorkItemServer.deleteWorkItem((IWorkItemHandle) findItem());
        if (!status.isOK()) {
            if (status.getException() instanceof TeamRepositoryException) {
                throw (TeamRepositoryException) status.getException();
            }
            throw new TeamRepositoryException(status.getMessage(), status.getException());
        }
    }

    /**
     * The ETag is computed from the stored item through the JPI mapping service.
     */
    @Override
    public String getETag() throws TeamRepositoryException, BadRequestException {
        return getETag(findItem(), fWorkItemServer.getJPIMappingService());
    }

    public static String getETag(IItemHandle itemHandle, IJPIMappingService jpiMappingService) throws TeamRepositoryException {
        return ETagUtil.eTagFor(itemHandle, jpiMappingService);
    }

    @Override
    public ResourceContext getContext() {
        return super.getContext();
    }

    /**
     * Both lists are asked of the server for the stored item once and then reused.
     */
    public Collection<String> getRequiredAttributes() throws TeamRepositoryException, BadRequestException {
        if (fRequiredAttributes == null) {
            fRequiredAttributes = fWorkItemServer.findRequiredAttributes((IWorkItem) findItem(), null, null);
        }
        return fRequiredAttributes;
    }

    public Collection<String> getReadOnlyAttributes() throws TeamRepositoryException, BadRequestException {
        if (fReadOnlyAttributes == null) {
            fReadOnlyAttributes = fWorkItemServer.findReadOnlyAttributes((IWorkItem) findItem(), null, null);
        }
        return fReadOnlyAttributes;
    }

    /**
     * Built once so that the state flags in getChildResource share one evaluator.
     */
    private OSLCPredicateSupport.OslcPredicateEvaluator getPredicateEvaluator() throws TeamRepositoryException, BadRequestException {
        if (fPredicateEvaluator == null) {
            fPredicateEvaluator = createPredicateEvaluator();
        }
        return fPredicateEvaluator;
    }

    /**
     * The evaluator is scoped to the item's project area and bound to the stored item.
     */
    protected OSLCPredicateSupport.OslcPredicateEvaluator createPredicateEvaluator() throws TeamRepositoryException, BadRequestException {
        OSLCPredicateSupport predicateSupport = new OSLCPredicateSupport(fWorkItemServer, ((IWorkItem) findItem()).getProjectArea());
        return predicateSupport.getPredicateEvaluator((IWorkItem) findItem());
    }

    protected WorkItemServer getWorkItemServer() {
        return fWorkItemServer;
    }

    protected Locale getLocale() {
        return fLocale;
    }

    private IAuditableServer getAuditableServer() {
        return (IAuditableServer) fService.getService(IAuditableServer.class);
    }

    private IQueryServer getQueryServer() {
        return (IQueryServer) fService.getService(IQueryServer.class);
    }

    private IContributorService getContributorService() {
        return (IContributorService) fService.getService(IContributorService.class);
    }
    
    /**
     * Reads the id from the working copy, which creates the copy if this is the first call.
     */
    private int getId() throws Exception {
        return getWorkingCopy().getId();
    }
    
    /**
     * Returns null unless all three conditions hold: the request accepts the XML application type,
     * the Link header is present, and the header equals REPORTABLE_REDIRECT_HEADER exactly. Any
     * failure while building the URI is rethrown unchecked.
     */
    private URI getRedirectURIToReportableAPI(IResourceRequest request) {
        URI redirectLocation = null;
        String linkHeader = request.getStringHeader(LINK_HTTP_HEADER);
        if ((request.getRequestedContentTypes().contains(ContentType.XML_APP)) && (linkHeader != null) && (REPORTABLE_REDIRECT_HEADER.equals(linkHeader))) {
            try {
                // The current request parameters are carried over into the reportable URI as its
                // query string.
                redirectLocation = createReportableURI(fService.getRequestRepositoryURL(), getId(), request.getParameters().toQueryString(true));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return redirectLocation;
    }

    /**
     * Concatenates the parts with no separator added between the base URL and the path. A
     * malformed result raises URISyntaxException.
     */
    private URI createReportableURI(String publicRepoURI, int workItemId, String queryString) throws URISyntaxException {
        return new URI(String.format(REPORTABLE_URI_FORMAT, publicRepoURI, REPORTABLE_URI_PATH, workItemId, queryString));
    }
}
