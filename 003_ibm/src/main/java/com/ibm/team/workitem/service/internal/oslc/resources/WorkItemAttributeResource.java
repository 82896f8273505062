/*
 * Presents a work item attribute definition as a resource and serves its metadata children:
 * whether it is an enumeration, its allowed values, its default and null values, its local name
 * and its namespace. Much of this depends on a work item. That work item comes from a parent
 * resource, from the request via WorkItemHelper, or from path variables giving either an existing
 * work item id or a type id plus project area. The descriptor and the work item resource are each
 * computed on first use and cached in fields. Values become resources through getResourceValue,
 * which maps enumeration literals and work item types to their own resource kinds.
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

/**
 * Provides access to the WorkItemAttribute model object.
 */
public class WorkItemAttributeResource extends ItemResource<IAttribute> implements IAttributeResource {

	/**
	 * Used to find and create work items and to supply the auditable common needed to evaluate
	 * default and null values.
	 */
	private final WorkItemServer fWorkItemServer;
	/**
	 * Either set by the first constructor or filled in by findWorkItemResource, and null until a
	 * work item has been found.
	 */
	private WorkItemResource fWorkItemResource;
	/**
	 * Built on the first getDescriptor call and reused afterwards. It is never reset, so it keeps
	 * the work item resource found at that time.
	 */
	private WorkItemAttributeDescriptor fDescriptor;

	public WorkItemAttributeResource(ResourceContext context, IAttribute attribute, WorkItemResource workItemResource, WorkItemServer workItemServer,
			IRepositoryItemService itemService)
	{
		super(context, attribute, IAttribute.ITEM_TYPE, "attribute", itemService);
		fWorkItemServer = workItemServer;
		fWorkItemResource = workItemResource;
	}

	public WorkItemAttributeResource(ResourceContext context, WorkItemServer workItemServer,
            IRepositoryItemService itemService)
	{
	    // Passes a null attribute and a null work item resource, so the work item resource is
	    // later derived from path variables on demand.
	    this(context, null, null, workItemServer, itemService);
	}

    @Override
	public IAttributeDescriptor getDescriptor() throws TeamRepositoryException, BadRequestException {

		if(fDescriptor == null) {

			// Create the descriptor lazily
			fDescriptor = createWorkItemAttributeDescriptor(findItem(), findWorkItemResource());
		}

		return fDescriptor;
	}

	/**
	 * Overridable factory for the descriptor. The work item resource passed in may be null when no
	 * work item could be found.
	 */
	protected WorkItemAttributeDescriptor createWorkItemAttributeDescriptor(IAttribute attribute, WorkItemResource workItemResource) throws TeamRepositoryException, BadRequestException {
	    return new WorkItemAttributeDescriptor(attribute, workItemResource);
	}

	/** Find work item resource for this type/workitem
	 *
	 * @return  Work Item resource or null if neither a work item id nor a type id is given
	 * @throws TeamRepositoryException
	 * @throws BadRequestException
	 */
	private WorkItemResource findWorkItemResource() throws TeamRepositoryException, BadRequestException {
		// The lookup runs again on each call while the result is null, because the field is
		// assigned only after a work item is found.
		if(fWorkItemResource == null) {
		    IWorkItem workItem = null;

			// Check to see if there is a workItemId on the path
			String workItemId = getContext().getPathVariable("workitemId");
            if(workItemId != null && ! workItemId.isEmpty()) {
                // Integer.parseInt throws NumberFormatException for a non-numeric id such as
                // "abc". A work item id takes precedence over typeId when both are present.
                workItem = fWorkItemServer.findWorkItemById(Integer.parseInt(workItemId), IWorkItem.FULL_PROFILE, null);

            } else {
                // If no workItemId, check for typeId and projectAreaId
                String typeId =  getContext().getPathVariable("typeId");
                if(typeId != null && ! typeId.isEmpty()) {
                    // The project area handle is built from the projectAreaId path variable.
                    IProjectAreaHandle projectArea = (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable("projectAreaId"));
                    IWorkItemType workItemType = fWorkItemServer.findWorkItemType(projectArea, typeId, null);
                    // With only a type given, a new work item of that type is created and used as
                    // this attribute's work item.
                    workItem = fWorkItemServer.createWorkItem(workItemType, null);
                }
            }

            if(workItem != null) {
                // Look up the work item resource
                fWorkItemResource = (WorkItemResource) ResourceHandlerRegistry.getInstance().getResource("workItem", workItem);
            }
		}
		return fWorkItemResource;
	}

    public String getTitle() throws TeamRepositoryException,
            BadRequestException {
        return findItem().getDisplayName();
    }

    @Override
    public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        // Dispatch is on the child descriptor's public identifier, and unknown identifiers go to
        // ItemResource.
        String attributeIdentifier = attributeResource.getDescriptor().getPublicIdentifier();
        if ("enumeration".equals(attributeIdentifier)) {
            // Uses isEnumerationAttributeType alone, whereas getAllowedValuesForWorkItem also
            // accepts isEnumerationListAttributeType.
            Boolean isEnumeration = AttributeTypes.isEnumerationAttributeType(getAttributeType());
            return getResource(attributeResource, isEnumeration);
        } else if("valueSet".equals(attributeIdentifier)) {
            // Returns the collection of allowed values
            return getAllowedValuesForWorkItem(getWorkItem(parameters));
        } else if("defaultValue".equals(attributeIdentifier)) {
            // Resolves the default value for the work item
            IWorkItem workItem = getWorkItem(parameters);
            return getDefaultValue(attributeResource.getDescriptor(), workItem);
        } else if("nullValue".equals(attributeIdentifier)) {
            // Unlike the default value, the null value is computed with no work item argument.
            Object nullValue = findItem().getNullValue(fWorkItemServer.getAuditableCommon(), null);
            return getResourceValue(attributeResource.getDescriptor(), nullValue);
        } else if("localName".equals(attributeIdentifier) ) {
            // Both name children read this resource's own descriptor, not the descriptor of the
            // requested child attribute.
            return getResource(attributeResource, getDescriptor().getPublicIdentifier());
        } else if("namespaceUri".equals(attributeIdentifier) ) {
            return getResource(attributeResource, getDescriptor().getNamespace());
        } else {
            // Fall back to the generic item attributes
            return super.getChildResource(attributeResource, parameters);
        }
    }

    /**
     * Returns the collection of allowed values when the parent is a work item resource, otherwise null.
     */
    public ICollectionResource getAllowedValues(IResource parentResource)
            throws TeamRepositoryException, BadRequestException {
        if(parentResource instanceof WorkItemResource) {
            // The parent's item is cast to IWorkItem before its allowed values are computed.
            return getAllowedValuesForWorkItem((IWorkItem) ((WorkItemResource) parentResource).findItem());
        } else {
        	return null;
        }
    }

    /**
     * Gets the allowed values of the attribute for the given work item
     */
    private ICollectionResource getAllowedValuesForWorkItem(IWorkItem workItem) throws TeamRepositoryException, BadRequestException {
        // Enumeration and enumeration list attributes both answer with the enumeration resource
        // built from the attribute itself, without using the work item.
        if(AttributeTypes.isEnumerationListAttributeType(getAttributeType()) || AttributeTypes.isEnumerationAttributeType(getAttributeType())) {
            return EnumerationResource.createResource(findItem(), fWorkItemServer);
        } else {
            // Else return a collection for all the value set resources
            IAttributeDescriptor valueSetAttributeDesc = AttributeRegistry.getInstance().getAttributeDescriptor(getType(), "valueSet");
            // The child context is named after the valueSet descriptor's reference name, so the
            // collection's members are addressed under that segment.
            ResourceContext context = getContext().createChildContext(valueSetAttributeDesc.getReferenceName());
            // The process server service is fetched from the work item server and handed to the
            // value collection together with the attribute and work item.
            return new WorkItemAttributeValueCollectionResource(context, findItem(), workItem, fWorkItemServer, (IProcessServerService) fWorkItemServer.getService(IProcessServerService.class));
        }
    }

    public IResource getDefaultValue(IAttributeDescriptor attributeDescriptor, IResource parentResource, Version version) throws TeamRepositoryException, BadRequestException {
        // Returns null unless the parent is a WorkItemResource.
        if(parentResource != null && parentResource instanceof WorkItemResource) {
            IWorkItem workitem = (IWorkItem) ((WorkItemResource) parentResource).findItem();
            // Only the type attribute under OSLC Core 2.0 is handled specially here. Its type is
            // read from the descriptor, whereas getResourceValue reads it from the attribute item.
            if ("type".equals(getDescriptor().getAttributeType()) && OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(version)) {
                // type attribute resolves to a work item type resource
                if(workitem.isNewItem()) {
                    // A new work item reports its own work item type, while an existing one gets
                    // the project area's default type resource instead.
                    return WorkItemTypeResource.createResource(workitem.getProjectArea(), workitem.getWorkItemType(), fWorkItemServer);
                } else {
                    return WorkItemTypeResource.getDefaultWorkItemTypeResource(workitem.getProjectArea(), fWorkItemServer);
                }
            } else {
                // Other attributes and versions use the attribute's computed default value for
                // this work item.
                return getDefaultValue(attributeDescriptor, workitem);
            }
        } else {
            return null;
        }
    }

	/**
	 * Gets the resource for the attribute's default value on the given work item.
	 */
	private IResource getDefaultValue(IAttributeDescriptor attribute, IWorkItem workItem) throws TeamRepositoryException, BadRequestException {
		// The attribute item computes its default for this work item through the auditable common.
		Object defaultValue = findItem().getDefaultValue(fWorkItemServer.getAuditableCommon(), workItem, null);
		return getResourceValue(attribute, defaultValue);
	}

	private IResource getResourceValue(
			IAttributeDescriptor attribute, Object value)
			throws TeamRepositoryException, BadRequestException {
		// There are three cases by attribute type. An enumeration value arrives as an Identifier
		// and maps to one literal of the enumeration resource. A type value arrives as a type id
		// String. Anything else becomes a plain resource. A null enumeration or type value yields
		// null, for example an enumeration attribute with no default.
		if(AttributeTypes.isEnumerationAttributeType(getAttributeType())) {

			Identifier<?> identifier = (Identifier<?>) value;
			if(identifier != null) {
			    EnumerationResource enumerationResource = EnumerationResource.createResource(findItem(), fWorkItemServer);
				// The literal is looked up by the identifier's string form.
				return enumerationResource.getChildResource(identifier.getStringIdentifier());
			} else {
				return null;
			}
		} else if("type".equals(getAttributeType())) {
			String typeIdentifier =  (String) value;
			return (typeIdentifier != null) ? WorkItemTypeResource.createResource(findItem().getProjectArea(), typeIdentifier, fWorkItemServer) : null;
		}else {
			// Generic values are wrapped using the descriptor's public identifier and the
			// attribute type id.
			return getResource(attribute.getPublicIdentifier(), getAttributeType(), value);
		}
	}

	/**
	 * Get the workitem referenced by this resource
	 */
	private IWorkItem getWorkItem(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
	    // Delegates to WorkItemHelper with the attribute item and the request parameters.
	    return WorkItemHelper.getWorkItem(fWorkItemServer, findItem(), parameters);
	}

	/**
	 * Get the attribute type id from the attribute model
	 */
	private String getAttributeType() throws TeamRepositoryException, BadRequestException {
		// Each call loads the attribute through findItem, and getResourceValue and
		// getAllowedValuesForWorkItem may call this more than once.
		return findItem().getAttributeType();
	}

	public Location getLocation() throws TeamRepositoryException,
			BadRequestException {
		return Location.itemLocation(getItemHandle(), null);
	}

}
