/*
 * Serves OSLC resource shapes for work items, either for one work item (an instance shape) or for
 * a work item type in a project area (a type shape). The static factories bind a registered
 * handler path template into a ResourceContext, and later calls read those path variables back to
 * locate the work item resource, which is cached. The shape's describes list, its per-attribute
 * property shapes and its title all come from that work item. The access context and service
 * provider properties come from the projectAreaId path variable.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeTypeDescriptor;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkItemShapeResource extends ResourceShapeResource {
	
	/**
	 * Registry keys of the path templates. The instance template is bound with VAR_WORKITEM_ID,
	 * and the type template with VAR_PROJECT_AREA_ID and VAR_TYPE_ID.
	 */
	protected static final String INSTANCE_SHAPE_HANDLER_ID = "com.ibm.team.workitem.resourceHandler.instanceShape"; //$NON-NLS-1$
	protected static final String SHAPE_HANDLER_ID = "com.ibm.team.workitem.resourceHandler.shape"; //$NON-NLS-1$
	protected static final String VAR_WORKITEM_ID = "id"; //$NON-NLS-1$
	protected static final String VAR_PROJECT_AREA_ID = "projectAreaId"; //$NON-NLS-1$
	protected static final String VAR_TYPE_ID = "typeId"; //$NON-NLS-1$
	
	/**
	 * Filled once by findWorkItemResource and reused for every later shape property.
	 */
	private WorkItemResource fWorkItemResource;
	
	protected IProcessServerService fProcessServerService;
	
	public WorkItemShapeResource(ResourceContext resourceContext, IProcessServerService processServerService, IWorkItemServer server) {
		super(resourceContext, server);
		fProcessServerService = processServerService;
	}
	
	/**
	 * Binds the work item's item UUID, not its numeric id, as the "id" path variable.
	 */
	public static WorkItemShapeResource createWorkItemShapeResource(IWorkItem workItem, IProcessServerService processServerService, IWorkItemServer server) {
		ResourceContext context = createContextForInstanceShape(workItem.getItemId().getUuidValue());
		return new WorkItemShapeResource(context, processServerService, server);
	}
	
	/**
	 * Binds the project area's item UUID and the type's identifier into the type shape template.
	 */
	public static WorkItemShapeResource createWorkItemShapeResource(IWorkItemType workItemType, IProcessServerService processServerService, IWorkItemServer server) {
		ResourceContext context = createContextForTypeShape(workItemType.getProjectArea().getItemId().getUuidValue(), workItemType.getIdentifier());
		return new WorkItemShapeResource(context, processServerService, server);
	}
	
	/**
	 * The base class is asked first. Only when it returns null are the access context and service
	 * provider properties tried, and both need the projectAreaId path variable. Without it, null
	 * is returned.
	 */
	public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		IResource resource = super.getChildResource(attribute, parameters);
		if (resource == null) {
			Property property = attribute.getDescriptor().getProperty(parameters.getOSLCVersion());
			if (property != null) {
				if (OSLCCoreIdentifiers.PROPERTY_ACCESS_CONTEXT.equals(property)){
					// OSLCCore property: jfs_acc:Context - derived from the project area path variable
					String projectAreaId = getContext().getPathVariable(VAR_PROJECT_AREA_ID);
					if (projectAreaId != null) {
						URI accUri = URI.create(fProcessServerService.getAccUriForAccessContext(projectAreaId));
						return new URIResource(accUri); 
					}
				}
				if (OSLCCoreIdentifiers.SERVICE_PROVIDER.equals(property)){
					// oslc:serviceProvider - the service provider of the project area
					String projectAreaId = getContext().getPathVariable(VAR_PROJECT_AREA_ID);
					if (projectAreaId != null) {
						IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, projectAreaId);
						if (projectAreaHandle != null) {
							IPath path = ServiceProviderResource.createPath(projectAreaHandle);
							IResource serviceProviderResource = ResourceHandlerRegistry.getInstance().getResource(path, RequestParameters.EMPTY);
							if (serviceProviderResource != null) {
								// ".xml" is appended to the provider's URI before it becomes a
								// service alias reference under "oslc", relative to the repository
								// URI of the current request.
								URI serverProviderURI = ResourceUtils.createServiceAliasReference(getRequestRepositoryURI(), "oslc", URI.create(serviceProviderResource.getURI().toString()+".xml")); //$NON-NLS-1$ //$NON-NLS-2$
								return new URIResource(serverProviderURI);
							}
						}
					}
				}
			}
		}
		return resource;
	}

	private String getRequestRepositoryURI() {
		// The cast expects the auditable common to be an IAuditableServer and throws
		// ClassCastException if it is not.
		return ((IAuditableServer) fWorkItemServer.getAuditableCommon()).getRequestRepositoryURI();
	}
	
	private static ResourceContext createContextForInstanceShape(String workItemId) {
		Map<String, String> bindings = new HashMap<String, String>();
		bindings.put(VAR_WORKITEM_ID, workItemId);
		VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(INSTANCE_SHAPE_HANDLER_ID);
		IPath actualPath = variablePath.bind(bindings);
		// The context keeps both the bound path and the template, so getPathVariable can later
		// recover each bound value by name.
		return new ResourceContext(actualPath, variablePath.getVariablePath());
	}

	private static ResourceContext createContextForTypeShape(String contextId, String typeIdentifier) {
		VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(SHAPE_HANDLER_ID);
		Map<String, String> bindings = new HashMap<String, String>();
		bindings.put(VAR_PROJECT_AREA_ID, contextId);
		bindings.put(VAR_TYPE_ID, typeIdentifier);
		IPath actualPath = variablePath.bind(bindings);
		return new ResourceContext(actualPath, variablePath.getVariablePath());
	}
	
	/**
	 * An "id" path variable is read as an item UUID handle and is checked only for null, not for
	 * emptiness. Without it, a new work item of the project area's named type is created through
	 * createWorkItem2. A null registry result throws ItemNotFoundException, so callers never
	 * receive null.
	 */
	protected WorkItemResource findWorkItemResource() throws TeamRepositoryException, BadRequestException {
		if (fWorkItemResource == null) {
			IWorkItemHandle workItem;
			String workItemId = getContext().getPathVariable(VAR_WORKITEM_ID);
			if (workItemId != null) {
				workItem = (IWorkItemHandle) ResourceUtils.getHandle(IWorkItem.ITEM_TYPE, workItemId);
			} else {
				String projectAreaId = getContext().getPathVariable(VAR_PROJECT_AREA_ID);
				String typeId = getContext().getPathVariable(VAR_TYPE_ID);
				IProjectAreaHandle projectArea = (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, projectAreaId);
				IWorkItemType workItemType = fWorkItemServer.findWorkItemType(projectArea, typeId, null);
				workItem = fWorkItemServer.createWorkItem2(workItemType);
			}
			fWorkItemResource = (WorkItemResource) ResourceHandlerRegistry.getInstance().getResource("workItem", workItem);
			if (fWorkItemResource == null) {
				throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(getContext().getPath().toString()));
			}
		}
		return fWorkItemResource;
	}

	public String getTitle() throws TeamRepositoryException, BadRequestException {
		IWorkItem workItem = (IWorkItem) findWorkItemResource().findItem();
		
		// If the type cannot be found, the raw type identifier is the title. Otherwise the title
		// comes from the type resource.
		IWorkItemType workItemType = fWorkItemServer.findWorkItemType(workItem.getProjectArea(), workItem.getWorkItemType(), null);
		if (workItemType == null) {
			return workItem.getWorkItemType();
		} else {
			WorkItemTypeResource workItemTypeResource = WorkItemTypeResource.createResource(
				workItem.getProjectArea(),
				workItem.getWorkItemType(),
				fWorkItemServer
			);
			return workItemTypeResource.getTitle();
		}
	}
	
	@Override
	protected IResource getShapeDescribedFor(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// Collects, in order, the rdf:type URI of the work item resource type, the work item type
		// resource and, for saved items only, the work item itself.
		ArrayList<IResource> resources = new ArrayList<IResource>();
		WorkItemResource workItemResource = findWorkItemResource();
		
		// Add the shape's rdf:type to the array
		IAttributeTypeDescriptor attributeDescriptor = AttributeRegistry.getInstance().getTypeDescriptor(workItemResource.getType());
		Property resourceTypeProperty = attributeDescriptor.getProperty(parameters.getOSLCVersion());
		if (resourceTypeProperty != null) {
			resources.add( new URIResource(URI.create(resourceTypeProperty.toString())) );
		}
		
		IWorkItem workItem = ((IWorkItem) workItemResource.findItem());
		IWorkItemType workItemType = fWorkItemServer.findWorkItemType(workItem.getProjectArea(), workItem.getWorkItemType(), null);
		IResource workItemTypeResource = ResourceHandlerRegistry.getInstance().getResource("type", workItemType);
		if (workItemTypeResource != null) {
			resources.add(workItemTypeResource);
		}
		
		// A work item created from a type path is new, so a type shape describes only the type
		// URIs.
		if (workItem.isNewItem() == false) {
			// oslc:describes
			resources.add(workItemResource);
		}
		
		// The list is empty only when no type property exists, no type resource is registered and
		// the item is new.
		if (resources.size() > 0) {
			// Return a collection of all shape's describes URIs
			return new SimpleCollectionResource(null, null, resources);
		} else {
			// There are currently no describes URIs
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected IResource getPropertyShapes(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// Builds one attribute shape per attribute, in the order getAttributes returns them.
		WorkItemResource workItemResource = findWorkItemResource();
		List<IAttributeResource> workItemAttributeResources = workItemResource.getAttributes(parameters);
		List<IResource> workItemAttributeShapes = new ArrayList<IResource>(workItemAttributeResources.size());
		
		for (IAttributeResource workItemAttributeResource : workItemAttributeResources) {
			workItemAttributeShapes.add(createAttributeShapeResource(workItemResource, workItemAttributeResource, parameters));
		}
		
		return new SimpleCollectionResource(null, null, workItemAttributeShapes);
	}

	@Override
	protected AttributeShapeResource createAttributeShapeResource(WorkItemResource workItem, IAttributeResource workItemAttributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// Each attribute shape gets a child context for its attribute and the project area of the
		// work item.
		return new WorkItemAttributeShapeResource(createContextForAttribute(workItemAttributeResource), workItem, workItemAttributeResource, ((IWorkItem) workItem.findItem()).getProjectArea());
	}
	
}
