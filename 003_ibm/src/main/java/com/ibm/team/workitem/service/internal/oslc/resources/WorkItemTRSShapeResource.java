/*
 * Builds the resource shape of a work item type for the TRS feed, on top of the ordinary work item
 * shape resource. The static factory binds a project area UUID and a type identifier into the path
 * registered under the TRS shape handler id, and getProjectAreaHandle later reads that
 * projectAreaId variable back. Each attribute shape is an anonymous subclass whose
 * getChildResource rewrites, drops or keeps the parent's answer for each shape property. It
 * consults the static LQE hidden-property and hidden-type lists when isLQERequest holds. Property
 * definitions are replaced by a resource that carries the attribute's external URI as owl:sameAs.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OWLIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.OSLCCMIdentifiersV2;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeTypeDescriptor;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.AnnotatedResult;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkItemTRSShapeResource extends WorkItemShapeResource {

	/**
	 * Key looked up in ResourceHandlerRegistry to find the path template that
	 * createContextForTRSTypeShape binds.
	 */
	protected static final String TRS_SHAPE_HANDLER_ID = "com.ibm.team.workitem.resourceHandler.trs.shape"; //$NON-NLS-1$

	/**
	 * Property URIs compared as strings by both isLqeHiddenAttribute overloads; an attribute whose
	 * property URI is listed here is marked hidden in LQE requests.
	 */
	private static final List<String> LQE_HIDDEN_PROPERTIES = Arrays.asList(OSLCCoreIdentifiers.SERVICE_PROVIDER.toUri().toString(), OSLCCoreIdentifiers.SHAPE_PROPERTY_INSTANCE_SHAPE.toUri()
    		.toString(), OSLCCoreIdentifiers.PROPERTY_DISCUSSED_BY.toUri().toString(), DublinCoreIdentifiers.IDENTIFIER.toUri().toString(), 
    		OSLCCoreIdentifiers.PROPERTY_ACCESS_CONTEXT.toUri().toString(), OSLCCoreIdentifiers.PROPERTY_ACCESS_CONTROL.toUri().toString(), OSLCCoreIdentifiers.PROPERTY_SCHEDULE.toUri()
    		.toString(), OSLCCMIdentifiersV2.STATUS.toUri().toString(), RTCIdentifiers.TYPE.toUri().toString(), RTCIdentifiers.TIME_SHEET.toUri().toString(), RTCIdentifiers.PROGRESS_TRACKING.toUri()
    		.toString(), RTCIdentifiers.REPOSITORY.toUri().toString(), RTCIdentifiers.CONTEXT_ID.toUri().toString(), RTCIdentifiers.LINK_ATTACHMENT.toUri().toString(), RTCIdentifiers.LINK_FILESYSTEM_CHANGE_SET.toUri()
    		.toString(),  RTCIdentifiers.APPROVAL_TASKS.toUri().toString(), OSLCCMIdentifiersV2.CLOSED.toUri().toString());
    
    /**
     * Type URIs checked by isLqeHiddenType; an attribute whose type descriptor maps to one of
     * these is marked hidden in LQE requests.
     */
    private static final List<String> LQE_HIDDEN_TYPES = Arrays.asList(RTCIdentifiers.TEAM_AREA_RESOURCE.toUri().toString(), RTCIdentifiers.PROJECT_AREA_RESOURCE.toUri().toString(), RTCIdentifiers.ITERATION_RESOURCE.toUri().toString());


    
	public WorkItemTRSShapeResource(ResourceContext resourceContext, IProcessServerService processServerService,
			IWorkItemServer workItemServer) {
		super(resourceContext, processServerService, workItemServer);
	}

	
	/**
	 * Exact string match, so the caller must pass the full property URI in the same form that
	 * toUri().toString() yields.
	 */
	public static boolean isLqeHiddenAttribute(String attribute) {
		return LQE_HIDDEN_PROPERTIES.contains(attribute);
	}
	
	public static boolean isLqeHiddenAttribute(Property attribute) {
		return LQE_HIDDEN_PROPERTIES.contains(attribute.toUri().toString());
	}
	
	
	/**
	 * Returns true in two cases: the registered descriptor's property for this OSLC version has a
	 * URI in LQE_HIDDEN_TYPES, or no descriptor is registered and the id is processArea or
	 * processAreaList. A descriptor with no property for the given version gives false.
	 */
	public static boolean isLqeHiddenType(String attributeTypeId, Version oslcVersion) {
		
		String attributeType = null;
		IAttributeTypeDescriptor typeDescriptor = AttributeRegistry.getInstance().getTypeDescriptor(attributeTypeId);
		if(typeDescriptor != null) {
			Property typeProperty = typeDescriptor.getProperty(oslcVersion);
			if(typeProperty != null){
				attributeType = typeProperty.toUri().toString();
			
				return LQE_HIDDEN_TYPES.contains(attributeType);
			}
		}else if("processArea".equals(attributeTypeId) || "processAreaList".equals(attributeTypeId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Factory method for creating a TRS specific WorkItemShapeResource.
	 * @param workItemType type of work item in question
	 * @return WorkItemShapeResource
	 */
	public static WorkItemShapeResource createWorkItemTRSShapeResource(IWorkItemType workItemType, IProcessServerService processServerService,
			IWorkItemServer workItemServer){
		
		// For example, project area UUID U and type id defect yield the bindings projectAreaId=U
		// and typeId=defect in the TRS shape path.
		ResourceContext context = createContextForTRSTypeShape(workItemType.getProjectArea().getItemId().getUuidValue(), workItemType.getIdentifier());
		return new WorkItemTRSShapeResource(context, processServerService, workItemServer);
	}

	private static ResourceContext createContextForTRSTypeShape(String contextId, String typeIdentifier) {
		
		VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(TRS_SHAPE_HANDLER_ID);
		Map<String, String> bindings = new HashMap<String, String>();
		bindings.put("projectAreaId", contextId); //$NON-NLS-1$
		bindings.put("typeId", typeIdentifier); //$NON-NLS-1$
		
		IPath actualPath = variablePath.bind(bindings);
		// getProjectAreaHandle later reads projectAreaId back from this context, so both bindings
		// above must stay in place.
		return new ResourceContext(actualPath, variablePath.getVariablePath());
	}

	protected AttributeShapeResource createAttributeShapeResource(WorkItemResource workItemResource, IAttributeResource workItemAttributeResource, RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {
		// The project area handed on comes from the item that workItemResource finds, so findItem
		// must return an IWorkItem or the cast fails.
		return new WorkItemAttributeShapeResource(createContextForAttribute(workItemAttributeResource), workItemResource, workItemAttributeResource, ((IWorkItem) workItemResource.findItem()).getProjectArea()) {

			public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
				
				// The parent's answer is the default; each branch below either replaces it or
				// returns null to leave that shape property out.
				IResource resource = super.getChildResource(attribute, parameters);
				
				Property property = attribute.getDescriptor().getProperty(parameters.getOSLCVersion());
				
				Property attributeProperty = fAttributeResource.getDescriptor().getProperty(parameters.getOSLCVersion());
				// Attribute type id, such as workItemList, drives both the LQE hidden-type check
				// and the list range rewrite below.
				String attributeTypeId = fAttributeResource.getDescriptor().getAttributeType();
				
				if(property != null && attributeProperty != null) {
					Property attributeResourceProperty = fAttributeResource.getDescriptor().getProperty(parameters.getOSLCVersion());
					if (attributeResourceProperty != null) {
						
						
					if(OSLCCoreIdentifiers.SHAPE_PROPERTY_HIDDEN.equals(property)) {
						// Outside LQE requests, or when neither list matches, the hidden property
						// keeps the parent's value through the final return.
						if(isLQERequest(parameters)) {
							if(WorkItemTRSShapeResource.isLqeHiddenType(attributeTypeId, parameters.getOSLCVersion()) || WorkItemTRSShapeResource.isLqeHiddenAttribute(attributeResourceProperty)) {
								return getResource(attribute, true);
							}
						}
					
					}else if(OSLCCoreIdentifiers.SHAPE_PROPERTY_READ_ONLY.equals(property)) {
						// Read-only is never reported in this shape.
						return null;
					}
					else if(OSLCCoreIdentifiers.SHAPE_PROPERTY_ALLOWED_VALUES.equals(property)) {
						// Allowed values come from the TRS allowed-values handler, scoped to this
						// shape's project area, not from the parent.
						ICollectionResource allowedValuesResource = WorkItemTRSAttributeAllowedValuesResourceHandler.getAllowedValuesResource(fAttributeResource, (WorkItemResource) fResource, WorkItemTRSShapeResource.this.getProjectAreaHandle(), WorkItemTRSShapeResource.this.fWorkItemServer, WorkItemTRSShapeResource.this.fProcessServerService, parameters);
						if(allowedValuesResource != null) {
							ICollectionResult allowedValues = allowedValuesResource.getChildResources(parameters);
							// A missing or empty list returns null, so no allowed-values entry
							// appears rather than an empty one.
							if(allowedValues != null && allowedValues.getResources() != null && allowedValues.getResources().size() > 0) {
								return new AttributeShapeResource.AllowedValuesResource(getContext().createChildContext(OSLCCoreIdentifiers.SHAPE_PROPERTY_ALLOWED_VALUES.getName()), allowedValues);
							}
						}
						return null;
					}
					
					if(isLQERequest(parameters)) {
						if(OSLCCoreIdentifiers.SHAPE_PROPERTY_RANGE.equals(property) && resource != null && resource instanceof SimpleCollectionResource) {
							//a single OSLC change set range is reported to LQE as the Jazz change set type
							SimpleCollectionResource collectionResource = (SimpleCollectionResource) resource;
							ICollectionResult collection = collectionResource.getChildResources(null);
							// Only a range of exactly one entry is rewritten; ranges with two or
							// more entries keep the parent's value.
							if(collection.getTotalSize() == 1) {
								AnnotatedResult childResource = (AnnotatedResult) collection.getResources().get(0);
								if(childResource.getResource() instanceof URIResource) {
									URIResource uriResource = (URIResource) childResource.getResource();
									if(uriResource.getURI().toString().equals("http://open-services.net/ns/scm#ChangeSet")) { //$NON-NLS-1$
										List<IResource> rangeResources = new ArrayList<IResource>();
										rangeResources.add(new URIResource(URI.create("http://galbenia.net/ns/scm#ChangeSet"))); //$NON-NLS-1$
										return new SimpleCollectionResource(null, null, rangeResources);
									}
								}
							}
						}
					}

					// Resolution and state attributes get a single-type range from the descriptor
					// registered under the property name, an Either representation and a Resource
					// value type. Their other shape properties fall through to the checks below.
					if ((RTCIdentifiers.RESOLUTION.equals(attributeResourceProperty)) || (RTCIdentifiers.STATE.equals(attributeResourceProperty))) {
						if (OSLCCoreIdentifiers.SHAPE_PROPERTY_RANGE.equals(property)) {
							IAttributeTypeDescriptor typeDescriptor = AttributeRegistry.getInstance().getTypeDescriptor(attributeResourceProperty.getName());
							if(typeDescriptor != null) {
								Property type = typeDescriptor.getProperty(parameters.getOSLCVersion());
								if(type != null) {
									URI uri = type.toUri();
									if(uri != null){
										List<IResource> rangeResources = new ArrayList<IResource>();
										rangeResources.add(new URIResource(uri));
										return new SimpleCollectionResource(null, null, rangeResources);
									}
								}
							}
						}else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_REPRESENTATION.equals(property)) {
							return new URIResource(URI.create("http://open-services.net/ns/core#Either")); //$NON-NLS-1$
						}else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_VALUE_TYPE.equals(property)) {
							return new URIResource(URI.create("http://open-services.net/ns/core#Resource")); //$NON-NLS-1$
						}
					}
					// Work item list attributes report a range of the change request resource.
					if("workItemList".equals(attributeTypeId)) {
						if(OSLCCoreIdentifiers.SHAPE_PROPERTY_RANGE.equals(property)) {
							List<IResource> rangeResources = new ArrayList<IResource>();
							rangeResources.add(new URIResource(OSLCCMIdentifiersV2.CHANGE_REQUEST_RESOURCE.toUri()));
							return new SimpleCollectionResource(null, null, rangeResources);
						}
					}
					}
				}
				return resource;
			}
			
			// No value shape is reported for any attribute.
			protected IResource getPropertyValueShapeValue() throws TeamRepositoryException, BadRequestException {
				return null;
			}
			
			protected IResource getPropertyDefinitionResource(Property property) {

				// The definition resource is addressed by the property's own URI and has no title.
				CompositeResource propertyDefinitionResource = new CompositeResource(getContext(), "property") //$NON-NLS-1$
				{
					public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
						//expose the attribute's external URI as owl:sameAs
						Property attributeProperty = attribute.getDescriptor().getProperty(parameters.getOSLCVersion());
						// Only owl:sameAs yields a value, and only for work item attributes with a
						// non-blank external URI; every other child is null.
						if(OWLIdentifiers.SAME_AS.equals(attributeProperty) && fAttributeResource instanceof WorkItemAttributeResource) {
							IAttribute attr = (IAttribute) ((WorkItemAttributeResource) fAttributeResource).findItem();
							if(attr != null) {
								String externalURI = attr.getExternalURI();
								if(externalURI != null && externalURI.trim().length() > 0) {
									URI uri = null;
									try {
										// This constructor takes the text as a path and quotes
										// characters that are illegal in a URI; if the result
										// still fails to parse, the fallback below runs.
										uri = new URI(null, null, externalURI, null);
									} catch (URISyntaxException e) {
										//fall back to a creation method that encodes unsupported characters
										uri = ResourceUtils.createURI(externalURI);
									}
									// If neither parse gives a URI, sameAs is left out.
									if(uri != null) {
										return new URIResource(uri);
									}
								}
							}
						}
						return null;
					}

					public URI getURI() {
						return property.toUri();
					}

					public String getTitle() throws TeamRepositoryException, BadRequestException {
						return null;
					}
				};

				return propertyDefinitionResource;
			}
		};

	}

	private IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
		// Turns the projectAreaId variable bound by createContextForTRSTypeShape into a project
		// area handle, which scopes the allowed-values lookup.
		return (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable("projectAreaId")); //$NON-NLS-1$
	}
}
