/*
 * Exposes one work item attribute as an OSLC resource and answers requests for its child
 * properties: enumeration flag, allowed values, default value, null value, local name and
 * namespace. The attribute item comes from the inherited findItem. The owning work item resource
 * is either passed to the constructor or resolved lazily from the request path, by loading a work
 * item by numeric id or by creating one of a named type in a project area. Raw attribute values
 * are turned into resources by getResourceValue, which maps enumeration identifiers to literal
 * resources and type identifiers to work item type resources.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

public class WorkItemAttributeResource extends ItemResource<IAttribute> implements IAttributeResource {
	
	private final WorkItemServer fWorkItemServer;
	/**
	 * Not final because findWorkItemResource fills it on demand when the constructor received no
	 * owner.
	 */
	private WorkItemResource fWorkItemResource;
	
	/**
	 * Built on the first getDescriptor call and reused afterwards, so it keeps the owner that was
	 * resolved at that moment.
	 */
	private WorkItemAttributeDescriptor fDescriptor;
	
	public WorkItemAttributeResource(ResourceContext resourceContext, IAttribute ping, WorkItemResource owner, WorkItemServer server, IRepositoryItemService repositoryItemService) {
		super(resourceContext, ping, IAttribute.ITEM_TYPE, "attribute", repositoryItemService);
		fWorkItemServer = server;
		fWorkItemResource = owner;
	}
	
	/**
	 * Passes a null item and a null owner, so the owner must later be derived from the request
	 * path variables.
	 */
	public WorkItemAttributeResource(ResourceContext resourceContext, WorkItemServer server, IRepositoryItemService repositoryItemService) {
		this(resourceContext, null, null, server, repositoryItemService);
	}
			
	public IAttributeDescriptor getDescriptor() throws TeamRepositoryException, BadRequestException {
		if (fDescriptor == null) {
			fDescriptor = createWorkItemAttributeDescriptor((IAttribute) findItem(), findWorkItemResource());
		}
		return fDescriptor;
	}
	
	/**
	 * Protected factory so that a subclass can return its own descriptor type while getDescriptor
	 * keeps the caching.
	 */
	protected WorkItemAttributeDescriptor createWorkItemAttributeDescriptor(IAttribute attributeHandle, WorkItemResource workItemResource) throws TeamRepositoryException, BadRequestException {
		return new WorkItemAttributeDescriptor(attributeHandle, workItemResource);
	}
	
	/**
	 * The workitemId path variable takes priority over typeId. If both are absent or empty, the
	 * method returns null and leaves the field null, so a later call tries again. A non-numeric id
	 * such as "abc" makes Integer.parseInt throw NumberFormatException.
	 */
	private WorkItemResource findWorkItemResource() throws TeamRepositoryException, BadRequestException {
		if (fWorkItemResource == null) {
			IWorkItem workItem = null;
			String workItemId = getContext().getPathVariable("workitemId");
			if (workItemId != null && !workItemId.isEmpty()) {
				workItem = fWorkItemServer.findWorkItemById(Integer.parseInt(workItemId),
						IWorkItem.FULL_PROFILE, null);
			} else {
				String typeId = getContext().getPathVariable("typeId");
				if (typeId != null && !typeId.isEmpty()) {
					IProjectAreaHandle projectArea = (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable("projectAreaId"));
					IWorkItemType workItemType = fWorkItemServer.findWorkItemType(projectArea, typeId, null);
					// With no work item id, a new work item of the type named in the path, within
					// the path's project area, becomes the owner.
					workItem = fWorkItemServer.createWorkItem(workItemType, null);
				}
			}
			if (workItem != null) {
				// The registry is looked up under the key "workItem". A null result leaves the
				// field unset.
				fWorkItemResource = (WorkItemResource) ResourceHandlerRegistry.getInstance().getResource("workItem", workItem);
			}
		}
		return fWorkItemResource;
	}
	
	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return ((IAttribute) findItem()).getDisplayName();
	}
	
	/**
	 * Dispatches on the public identifier of the requested child attribute. Any identifier not
	 * handled here falls through to the base class.
	 */
	public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		String attributeIdentifier = attribute.getDescriptor().getPublicIdentifier();
		if ("enumeration".equals(attributeIdentifier)) {
			// Only single-value enumeration types answer true here. Enumeration list types answer
			// false, although getAllowedValuesForWorkItem treats both kinds alike.
			Boolean isEnumeration = AttributeTypes.isEnumerationAttributeType(getAttributeType());
			return getResource(attribute, isEnumeration);
		}
		if ("valueSet".equals(attributeIdentifier)) {
			// The valueSet and defaultValue branches use the work item named by the request
			// parameters, not the owner taken from the path.
			return getAllowedValuesForWorkItem(getWorkItem(parameters));
		}
		if ("defaultValue".equals(attributeIdentifier)) {
			IWorkItem workItem = getWorkItem(parameters);
			return getDefaultValue(attribute.getDescriptor(), workItem);
		}
		if ("nullValue".equals(attributeIdentifier)){
			// The null value is computed without a work item, unlike the default value.
			Object nullValue = ((IAttribute) findItem()).getNullValue(fWorkItemServer.getAuditableCommon(), null);
			return getResourceValue(attribute.getDescriptor(), nullValue);
		}
		if ("localName".equals(attributeIdentifier)) {
			// localName and namespaceUri are read from this attribute's own descriptor, not from
			// the descriptor of the requested child attribute.
			return getResource(attribute, getDescriptor().getPublicIdentifier());
		}
		if ("namespaceUri".equals(attributeIdentifier)) {
			return getResource(attribute, getDescriptor().getNamespace());
		}
		return super.getChildResource(attribute, parameters);
	}
	
	@Override
	@SuppressWarnings({ "unchecked" })
	public ICollectionResource<IResource> getAllowedValues(IResource parentResource)
			throws TeamRepositoryException, BadRequestException {
		// Only a work item parent yields values. Any other parent, including null, gives null.
		if (parentResource instanceof WorkItemResource) {
			return getAllowedValuesForWorkItem((IWorkItem) ((WorkItemResource)parentResource).findItem());
		}
		return null;
	}
	
	private ICollectionResource<IResource> getAllowedValuesForWorkItem(IWorkItem workItem) throws TeamRepositoryException, BadRequestException {
		// Both enumeration kinds list their literals through EnumerationResource, and the work
		// item is not used in that branch.
		if (AttributeTypes.isEnumerationListAttributeType(getAttributeType()) || AttributeTypes.isEnumerationAttributeType(getAttributeType())) {
			return EnumerationResource.createResource((IAttribute) findItem(), fWorkItemServer);
		}
		
		// Every other type gets a value collection in a child context, named after the reference
		// name of the valueSet descriptor.
		IAttributeDescriptor valueSetAttributeDesc = AttributeRegistry.getInstance().getAttributeDescriptor(getType(), "valueSet");
		ResourceContext valueSetContext = this.getContext().createChildContext(valueSetAttributeDesc.getReferenceName());
		return new WorkItemAttributeValueCollectionResource(valueSetContext, (IAttribute) findItem(), workItem, fWorkItemServer, fWorkItemServer.getService(IProcessServerService.class));
	}
	
	@SuppressWarnings("unchecked")
	public IResource getDefaultValue(IAttributeDescriptor attributeDescriptor, IResource parentResource, Version version) throws TeamRepositoryException, BadRequestException {
		if (parentResource != null && parentResource instanceof WorkItemResource) {
			IWorkItem workitem = (IWorkItem) ((WorkItemResource)parentResource).findItem();
			// Under OSLC core 2.0, a type attribute whose descriptor type is "type" yields a work
			// item type resource. For a new item that is the item's own type. For an existing item
			// it is the project area's default type.
			if ("type".equals(this.getDescriptor().getAttributeType()) && OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(version)) {
				// OSLC core version 2.0: the default of the type attribute is a work item type resource
				if (workitem.isNewItem()) {
					return WorkItemTypeResource.createResource(workitem.getProjectArea(), workitem.getWorkItemType(), fWorkItemServer);
				} 
				return WorkItemTypeResource.getDefaultWorkItemTypeResource(workitem.getProjectArea(), fWorkItemServer);
			}
			return getDefaultValue(attributeDescriptor, workitem);
		}
		return null;
	}
	
	private IResource getDefaultValue(IAttributeDescriptor attribute, IWorkItem workItem) throws TeamRepositoryException, BadRequestException {
		// The default is evaluated against the given work item, so it can vary with that item's
		// state.
		Object defaultValue = ((IAttribute) findItem()).getDefaultValue(fWorkItemServer.getAuditableCommon(), workItem, null);
		return getResourceValue(attribute, defaultValue);
	}
	
	/**
	 * Enumeration values are cast to Identifier and looked up as children of the attribute's
	 * EnumerationResource by their string identifier. "type" values are cast to String and
	 * resolved in the attribute's project area. A null value gives null in both cases, and a value
	 * of any other class throws ClassCastException.
	 */
	private IResource getResourceValue(IAttributeDescriptor attribute, Object value) throws TeamRepositoryException, BadRequestException {
		if (AttributeTypes.isEnumerationAttributeType(getAttributeType())) {
			Identifier<?> identifier = (Identifier<?>) value;
			if (identifier != null) {
				EnumerationResource enumerationResource = EnumerationResource.createResource((IAttribute) findItem(), fWorkItemServer);
				return (IResource) enumerationResource.getChildResource(identifier.getStringIdentifier());
			}
			return null;
		}
		if ("type".equals(getAttributeType())) {
			String typeIdentifier = (String) value;
			return typeIdentifier != null ? WorkItemTypeResource.createResource(((IAttribute) findItem()).getProjectArea(), typeIdentifier, fWorkItemServer) : null;
		}
		return getResource(attribute.getPublicIdentifier(), getAttributeType(), value);
	}
	
	private IWorkItem getWorkItem(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		return WorkItemHelper.getWorkItem(fWorkItemServer, (IAttribute) findItem(), parameters);
	}
	
	private String getAttributeType() throws TeamRepositoryException, BadRequestException {
		return ((IAttribute) findItem()).getAttributeType();
	}
	
	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		return Location.itemLocation(getItemHandle(), null);
	}
	
}
