package com.ibm.rqm.oslc;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.integration.common.IntegrationServiceURIException;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.oslc.service.internal.integration.handler.util.CustomAttributeUtil;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IEnumeratedCustomAttributeItem;
import com.ibm.rqm.planning.common.model.CustomAttribute;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {

	/**
	 * Gets the workflow state id from the request's resource
	 * 
	 * @return null if there is no valid state specified in the resource - otherwise
	 *         the state id
	 * @throws TeamRepositoryException
	 */
	protected String getWorkflowStateId(IOslcServiceUri uri, Model model, Resource resource, IWorkflowService.WorkflowType workflowType, IWorkflowService workflowService) throws TeamRepositoryException {
		String stateId = null;

		Property p = model.createProperty("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasWorkflowState");
		List<Statement> hasWorkflowStateStmts = model.listStatements(resource, p, (RDFNode) null).toList();
		// Zero statements returns null; more than one is rejected before any parsing.
		if (hasWorkflowStateStmts.size() > 0) {
			if (hasWorkflowStateStmts.size() > 1) {
				throw new OslcInvalidXMLException("Only one instance of property allowed: hasWorkflowState");
			}

			Statement hasWorkflowStateStmt = hasWorkflowStateStmts.get(0);

			try {
				Resource workflowStateResource = hasWorkflowStateStmt.getObject().asResource();

				if (workflowStateResource.isURIResource()) {
					// a uri was specified, getting the id from the resource uri
					// e.g.
					// oslc:resource="http://localhost:9443/qm/service/.../workflow-states/400a7632-2119-4c52-9921-e30042116e57"

					String stateUri = workflowStateResource.getURI();
					// Only the last path segment is used, e.g. ".../workflow-states/abc" gives
					// "abc"; a URI without a slash leaves the id null.
					int index = stateUri.lastIndexOf("/");
					if (index > -1) {
						stateId = stateUri.substring(index + 1);
					}
				} else {
					// resource was specified in service, getting the id from
					// the dcterms identifier

					Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
					StmtIterator iter = model.listStatements(workflowStateResource, idProperty, (RDFNode) null);
					if (!iter.hasNext()) {
						throw new OslcInvalidXMLException("rqm_process:WorkflowState is missing a dcterms:identifier property");
					}
					// If several identifiers are present, only the first one returned by the
					// iterator is used.
					stateId = iter.next().getString();
				}

				// make sure the returned id is a valid state
				if (stateId != null && !workflowService.isValidState(uri.getProjectAreaHandle(), workflowType.name(), stateId)) {
					stateId = null;
				}
			} catch (Exception e) {
				// This also catches the missing-identifier exception thrown above and any failure
				// from isValidState, so all of them reach the caller as the same malformed-input
				// error. A literal object makes asResource fail and also lands here.
				throw new OslcInvalidXMLException("rqm_process:hasWorkflowState properties must either provide a resource URL or an inline rqm_process:WorkflowState resource with a dcterms:identifier.", e);
			}
		}

		return stateId;
	}

	/**
	 * Gets the priority id from the request's resource
	 * 
	 * @return the priority id or null if the resource did not have a priority
	 *         value specified
	 * @throws TeamRepositoryException
	 */
	protected String getPriorityId(IOslcServiceUri uri, Model model, Resource resource, IArtifactPriorityConfigRestService priorityConfigRestSvc) throws TeamRepositoryException {
		String priorityId = null;

		Property p = model.createProperty("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasPriority");
		List<Statement> hasPriorityStmts = model.listStatements(resource, p, (RDFNode) null).toList();
		if (hasPriorityStmts.size() > 0) {
			if (hasPriorityStmts.size() > 1) {
				throw new OslcInvalidXMLException("Only one instance of property allowed: hasPriority");
			}

			Statement hasPriorityStmt = hasPriorityStmts.get(0);

			try {
				Resource priorityResource = hasPriorityStmt.getObject().asResource();

				if (priorityResource.isURIResource()) {
					// a uri was specified, getting the id from the resource uri
					// e.g.
					// rqm_process:hasPriority rdf:resource="http://localhost:9443/qm/service/.../oslc/priorities/Unassigned"

					String priorityUri = priorityResource.getURI();
					int index = priorityUri.lastIndexOf("/");
					if (index > -1) {
						// The priority id is returned as read, with no check in this method
						// against configured priorities.
						priorityId = priorityUri.substring(index + 1);
					}
				} else {
					// resource was specified in service, getting the id from
					// the dcterms identifier

					Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
					StmtIterator iter = model.listStatements(priorityResource, idProperty, (RDFNode) null);
					if (!iter.hasNext()) {
						throw new OslcInvalidXMLException("rqm_process:Priority is missing a dcterms:identifier property");
					}
					priorityId = iter.next().getString();
				}
			} catch (Exception e) {
				throw new OslcInvalidXMLException("rqm_process:hasPriority properties must either provide a resource URL or an inline rqm_process:Priority resource with a dcterms:identifier.", e);
			}

		}

		return priorityId;
	}

	protected ITeamAreaHandle getTeamArea(String url, IProjectAreaHandle expectedProjectArea, IRepositoryItemService itemSvc) {
		if (url == null) {
			return null;
		}

		try {
			// With no slash the index becomes 0 and the whole string is parsed as the UUID; for
			// ".../x/ID" only "ID" is parsed.
			int index = url.lastIndexOf("/") + 1;
			String uuid = url.substring(index, url.length());
			ITeamAreaHandle handle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
			ITeamArea teamArea = (ITeamArea) RepositoryUtils.fetchItem(itemSvc, handle, IRepositoryItemService.COMPLETE);
			
			if (!teamArea.getProjectArea().getItemId().equals(expectedProjectArea.getItemId())) {
				throw new IntegrationServiceURIException("Team area does not belong to the expected project area (" + expectedProjectArea.getItemId().getUuidValue() + ").");
			}

			return teamArea;
		} catch (Exception e) {
			getLog().warn(Messages.getClientString("LifecycleManagerInvalidTeamAreaURL", new Object[]{url}), e);
		}

		return null;
	}

	/**
	 * Resolves the team area property of the request resource to a team area in the request's
	 * project area. An absent, non-URI or unresolvable value gives null.
	 */
	protected ITeamAreaHandle getTeamArea(IOslcServiceUri uri, Resource resource, Model model, IRepositoryItemService itemService) throws TeamRepositoryException {

		Property p = model.createProperty("http://galbenia.net/ns/process#", "teamArea");
		List<Statement> teamAreaStatement = model.listStatements(resource, p, (RDFNode) null).toList();

		if (teamAreaStatement.size() > 0) {
			if (teamAreaStatement.size() > 1) {
				throw new OslcInvalidXMLException("Only one instance of property allowed: teamArea");
			}

			Statement stmt = teamAreaStatement.get(0);
			RDFNode teamAreaObject = stmt.getObject();
			// A literal team area value is ignored and, like a team area that cannot be resolved,
			// leads to null rather than an error.
			if (teamAreaObject.isURIResource()) {
				// a uri was specified, getting the id from the resource uri
				String teamAreaUriStr = teamAreaObject.asResource().getURI();
				ITeamAreaHandle teamAreaHandle = getTeamArea(teamAreaUriStr, uri.getProjectAreaHandle(), itemService);

				if(teamAreaHandle != null) {
					return teamAreaHandle;
				} else {
					getLog().warn(Messages.getClientString("LifecycleManagerTeamAreaNotFound", new Object[]{teamAreaUriStr, resource.getURI()}));
				}
			}
		}

		return null;
	}
	
	protected void addProjectAreaToResource(IOslcServiceUri uri, Resource resource, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		// The property is written only when both the property list and the select allow it; a null
		// or empty list allows everything.
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("process:projectArea")) &&
			(select == null || select.isEmpty() || select.hasProperty("process:projectArea"))) {
			Model model = resource.getModel();
			Property property = model.createProperty("http://galbenia.net/ns/process#", "projectArea");
			IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
			String projectAreaUri = processService.getURIForProcessArea(projectAreaHandle);
			Resource projectAreaResource = model.createResource(projectAreaUri);
			resource.addProperty(property, projectAreaResource);
		}
	}
	
	protected void addComponentToResource(IOslcServiceUri uri, Resource resource, IItemHandle itemHandle) throws TeamRepositoryException {

		final IOslcPropertyList propertyList = uri.getPropertyList();
		final IOslcPropertyList select = uri.getSelect();
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_config:component")) &&
			(select == null || select.isEmpty() || select.hasProperty("oslc_config:component"))) {
			final String componentUri = getOslcService().getComponentUri(itemHandle);
			// Nothing is written when the item has no component.
			if (componentUri != null) {
				Model model = resource.getModel();
				final Property p = model.createProperty("http://open-services.net/ns/config#", "component");
				resource.addProperty(p, model.createResource(componentUri));
			}
		}
	}
	
	protected void addTeamAreaToResource(IOslcServiceUri uri, IProcessAreaHandle teamAreaHandle, Resource resource, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("process:teamArea")) &&
			(select == null || select.isEmpty() || select.hasProperty("process:teamArea"))) {
			// The handle may refer to a project area; only team areas are written, and a null or
			// non-team handle adds nothing.
			if (teamAreaHandle != null && teamAreaHandle.getItemType().equals(ITeamArea.ITEM_TYPE)) {
				String teamAreaUri = processService.getFixedURIForProcessArea(teamAreaHandle);
				Model model = resource.getModel();
				Resource teamAreaResource = model.createResource(teamAreaUri);
				Property property = model.createProperty("http://galbenia.net/ns/process#", "teamArea");
				resource.addProperty(property, teamAreaResource);
			}
		}
	}
	
	
	protected void addProjectAccessContextToResource(IOslcServiceUri uri, Resource resource, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("acc:accessContext")) &&
			(select == null || select.isEmpty() || select.hasProperty("acc:accessContext"))) {
			IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
			addProjectAccessContextToResource(projectAreaHandle, resource, processService);
		}
	}
	
	protected void addProjectAccessContextToResource(IProjectAreaHandle projectArea, Resource resource, IProcessServerService processService) throws TeamRepositoryException {		
		String accUri = processService.getAccUriForProject(projectArea.getItemId().getUuidValue());
		Model model = resource.getModel();
		Resource accResource = model.createResource(accUri);
		Property property = model.createProperty("http://open-services.net/ns/core/acc#", "accessContext");
		resource.addProperty(property, accResource);
	}
			
	/**
	 * Writes the item's custom attribute values onto the resource under the resource shape
	 * namespace. Plain attributes follow the property list and select.
	 */
	protected void addCustomAttributeToResource(ICustomAttributeItem item, IOslcServiceUri uri, Resource resource, IRepositoryItemService itemService) throws TeamRepositoryException {
		
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		
		Model model = resource.getModel();
		String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
		String customAttributeNS = getResourceShapeNameSpace(uri);
		
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);

		Map<String, CustomAttribute> attributesMap = new HashMap<>(customAttrPropsSet.size());
		
		// Example: prefix "ns" gives "ns:" of length 3, so key "ns:Priority" becomes "Priority".
		// Every key in the set is assumed to start with this prefix.
		int prefixLength = (customAttributeNSPrefix + ":").length();
		boolean hasCustomAttribute = false;
		
		for (String attPropKey : customAttrPropsSet) {
			if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty(attPropKey)) &&
				(select == null || select.isEmpty() || select.hasProperty(attPropKey))) {
				
				
				// Lookup custom attribute by name
				CustomAttribute attribute = null;
				
				// Definitions are fetched lazily, only once a key passes the filters. The map is
				// keyed by the OSLC identifier form of each name so it matches the key suffix;
				// archived attributes are left out, so keys naming them add nothing.
				if (attributesMap.isEmpty()) {
					// Only fetch all custom attributes if we have one or more that match the propertyList or the select. 
					for (ICustomAttributeHandle attributeH : item.getCustomAttributes()) {
						CustomAttribute a = (CustomAttribute)itemService.fetchItem(attributeH, null);
						if (!a.isArchived()) {
							attributesMap.put(CustomAttributeUtil.generateValidOSLCIdentifier(a.getName()) , a);
						}
					}
				}
				
				String attributeNameAsId = attPropKey.substring(prefixLength);
				attribute = attributesMap.get(attributeNameAsId);
				
				if (attribute != null) {
					int type = attribute.getType().getValue();
					Object value = item.getValue(attribute);
					Property attributeProp = model.createProperty(customAttributeNS, attributeNameAsId);
					// 1: small string, 2: integer, 3: timestamp
					if (type == 1) {
						Literal attributeLiteral = model.createLiteral(value.toString());
						resource.addLiteral(attributeProp, attributeLiteral);
					} else if (type == 2) {
						Literal attributeLiteral = model.createTypedLiteral(value, XSDDatatype.XSDinteger);
						resource.addLiteral(attributeProp, attributeLiteral);
					} else if (type == 3) {
						// Timestamp values are written as calendar literals; any type other than
						// the three above is written in its string form.
						resource.addLiteral(attributeProp, TimeUtils.resolveCalendar((Timestamp)value));
					} else {
						resource.addLiteral(attributeProp, value.toString());
					}
					
					if (!hasCustomAttribute) {
						hasCustomAttribute = true;
					}
				}
			}
		}

		// Enumerated values are written for every non-archived attribute, without the property
		// list and select filter applied to the plain attributes above.
		if (item instanceof IEnumeratedCustomAttributeItem) {
			IEnumeratedCustomAttributeItem enumItem = (IEnumeratedCustomAttributeItem) item;
			List<ICustomAttributeValueHandle> valueHandles = enumItem.getEnumeratedCustomAttributeValues();

			for (ICustomAttributeValueHandle valueHandle : valueHandles) {
				ICustomAttributeValue value = (ICustomAttributeValue) itemService.fetchItem(valueHandle, IRepositoryItemService.COMPLETE);
				CustomAttribute attribute = (CustomAttribute) itemService.fetchItem(value.getCustomAttribute(), IRepositoryItemService.COMPLETE);
			
				if (!attribute.isArchived()) {
					Property attributeProp = model.createProperty(customAttributeNS, CustomAttributeUtil.generateValidOSLCIdentifier(attribute.getName()));
					resource.addLiteral(attributeProp, value.getName());
					if (!hasCustomAttribute) {
						hasCustomAttribute = true;
					}
				}
			}
		}
		
		// The prefix is registered only when at least one attribute was written, so output without
		// custom attributes declares no extra namespace.
		if (hasCustomAttribute) {
			model.setNsPrefix(customAttributeNSPrefix, customAttributeNS);
		}
	}
	
	protected boolean isPLEEnabledInProjectArea(IOslcServiceUri uri) {
		boolean isPleEnabledOnProjArea = false;
		IProjectAreaHandle projAreaH = uri.getProjectAreaHandle();
		try {
			isPleEnabledOnProjArea = getService(ISettingsService.class).isPLEMultiStreamEnabled(projAreaH);
		} catch (TeamRepositoryException e) {
			// A failed settings lookup is logged and treated as PLE disabled.
			getLog().error(Messages.getClientString("LifecycleManagerProjectPLECheckError"), e);
		}

		return isPleEnabledOnProjArea;
	}
	
	protected boolean isFgcEnabled(IOslcServiceUri uri) {
		boolean isFgcEnabled = false;
	
		// The server-wide FGC setting only counts when the project area has PLE enabled;
		// otherwise, or on a PLE check error, the result is false.
		if (isPLEEnabledInProjectArea(uri)) {
			isFgcEnabled = getService(ISettingsService.class).isQMFGCEnabled();
		}
		
		return isFgcEnabled;
	}
	
	/**
	 * Builds a JSON array of custom attribute values from the request resource, one entry per key
	 * in customAttrPropsSet that the resource carries. At most one value per attribute is allowed.
	 */
	protected String getCustomAttributeJSON(IOslcServiceUri uri, Model model, Resource resource, ItemScope scope, ICustomAttributeRestService attrRestSvc, Set<String> customAttrPropsSet) throws TeamRepositoryException {
		JSONArray jsonArray = new JSONArray();
	
		String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
		String customAttributeNS = getResourceShapeNameSpace(uri);
		int prefixLength = (customAttributeNSPrefix + ":").length();
		
		for (String attributeKey : customAttrPropsSet) {
			String attributeName = attributeKey.substring(prefixLength);
			Property p = model.createProperty(customAttributeNS, attributeName);
			List<Statement> attrStmts = model.listStatements(resource, p, (RDFNode) null).toList();

			if (attrStmts.size() > 0) {
				if (attrStmts.size() > 1) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: " + attributeName);
				}

				try {
					Statement stmt = attrStmts.get(0);
					
					Literal literal = null; 
					try {
						// A value that is not a literal is logged and skipped rather than failing
						// the request.
						literal =  stmt.getObject().asLiteral();
					} catch (Exception e) {
						getLog().warn(Messages.getClientString("LifecycleManagerCustomAttributeNotLiteral", new Object[]{attributeKey, getResourceType()}));
						continue;
					}
					
					String dataTypeURI = literal.getDatatypeURI();
					String value = literal.getString();
					
					// Mapping: xsd:string to small string, xsd:integer or xsd:int to integer,
					// xsd:dateTime to timestamp. Any other datatype, or none, falls to medium
					// string.
					String type = null;
	                if ("http://www.w3.org/2001/XMLSchema#string".equals(dataTypeURI)) {
	                    type = CustomAttributeType.SMALL_STRING_LITERAL.getName();
	                } else if ("http://www.w3.org/2001/XMLSchema#integer".equals(dataTypeURI) || "http://www.w3.org/2001/XMLSchema#int".equals(dataTypeURI)) {
		                    type = CustomAttributeType.INTEGER_LITERAL.getName();
	                } else if ("http://www.w3.org/2001/XMLSchema#dateTime".equals(dataTypeURI)) {
	                    type = CustomAttributeType.TIMESTAMP_LITERAL.getName();
	                } else {
	                    //Assume all other unsupported literal types are medium strings
	                	type = CustomAttributeType.MEDIUM_STRING_LITERAL.getName();
	                }

					if (value == null) {
						value = "";	// may receive empty value for a custom attribute
					}
					
					try {
						if (RestUtils.isParameterSet(attributeName) && RestUtils.isParameterSet(type) && CustomAttributeType.getByName(type) != null) {
							
							ICustomAttributeRestService.ParamsGetCustomAttributes getParams = new ICustomAttributeRestService.ParamsGetCustomAttributes();
							getParams.processAreaUUID = uri.getProjectAreaHandle().getItemId();
							getParams.name = attributeName;
							getParams.scope = scope.getName();
							// Archived attributes are included in the lookup so that a name held
							// by an archived attribute is skipped below, instead of reaching the
							// branch that creates a new attribute with that name.
							getParams.includeArchived = true;
							ICustomAttribute attribute = attrRestSvc.getCustomAttribute(getParams);
							if (attribute != null) {
								if (attribute.isArchived()) {
									getLog().debug("Skipping processing of archived custom attribute <" + attributeName + ">.");
									continue;
								}
							} else {
								// A name not yet defined in the project area is created here as a
								// new optional attribute of the inferred type, so reading a
								// request can add attribute definitions as a side effect.
								ICustomAttributeRestService.ParamsPostCustomAttribute postParams = new ICustomAttributeRestService.ParamsPostCustomAttribute();
								postParams.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
								postParams.newCustomAttribute = true;
								postParams.name = attributeName;
								postParams.scope = scope.getName();
								postParams.type = type;
								postParams.required = false;
								attribute = attrRestSvc.postCustomAttribute(postParams);
							}
							jsonArray.add(OslcUtils.attributeToJSON(attribute, type, value));
						} else {
							getLog().debug("Skipping custom attribute <" + attributeName + "> unable to find all required information.");
						}
					} catch (Exception e) {
						// Failures while looking up, creating or serializing a single attribute
						// are logged and only that attribute is dropped; the remaining keys are
						// still processed.
						getLog().warn(Messages.getClientString("LifecycleManagerCustomAttributeProcessError", new Object[]{attributeName}), e);
					}
					
				} catch (Exception e) {
					// Any other failure for this attribute aborts the whole request as malformed
					// input.
					throw new OslcInvalidXMLException("Can not resolve custom attribute whose identifier is " + attributeName, e); 
				}
			}
		}

		// Returns null instead of an empty array when no attribute was collected.
		return jsonArray.size() > 0 ? jsonArray.toString() : null;
	}
	
}
