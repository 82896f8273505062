package com.ibm.rqm.oslc;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.deployment.model.ESignatureRecord;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.service.internal.integration.handler.util.CustomAttributeUtil;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IEnumeratedCustomAttributeItem;
import com.ibm.rqm.planning.common.IRichTextCustomAttributeItem;
import com.ibm.rqm.planning.common.IRichTextCustomAttributeValue;
import com.ibm.rqm.planning.common.model.CustomAttribute;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

/**
 * This class provides a default implementation of an OSLC lifecycle manager.
 */
public abstract class AbstractOslcLifecycleManager<T> extends
		AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {

	/**
	 * Adds the ACC context to the given RDF resource using the specified process
	 * service.
	 * 
	 * @param uri
	 *            A URI instance of type <code>IOslcServiceUri</code>. Cannot be
	 *            <code>null</code>
	 * @param resource
	 *            An RDF resource.
	 * @param processService
	 *            The service to use
	 * @throws TeamRepositoryException
	 *             If an error occurs.
	 */
	protected void addProjectAccessContextToResource(IOslcServiceUri uri,
			Resource resource, IProcessServerService processService)
			throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();

		// The access context is added only if no property list and no select is given, or if each
		// one names the corresponding property. An empty list counts the same as no list.
		if ((propertyList == null || propertyList.isEmpty() || propertyList
				.hasProperty("acc:accessContext"))
				&& (select == null || select.isEmpty() || select
						.hasProperty("process:teamArea"))) {
			IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
			addProjectAccessContextToResource(projectAreaHandle, resource,
					processService);
		}
	}

	/**
	 * Adds the ACC context of the given project area to the RDF resource.
	 * 
	 * @param projectArea
	 *            The project area.
	 * @param resource
	 *            An RDF resource.
	 * @param processService
	 *            The service to use
	 * @throws TeamRepositoryException
	 *             If an error occurs.
	 */
	protected void addProjectAccessContextToResource(
			IProjectAreaHandle projectArea, Resource resource,
			IProcessServerService processService)
			throws TeamRepositoryException {
		// The access context URI comes from the process service, keyed by the project area's UUID
		// string.
		String accUri = processService.getAccUriForProject(projectArea
				.getItemId().getUuidValue());

		Model model = resource.getModel();
		Resource accResource = model.createResource(accUri);
		Property p = model.createProperty(
				"http://open-services.net/ns/core/acc#", "accessContext");
		// The context is added as a resource reference under the OSLC acc:accessContext property.
		// A second call adds a second statement unless the model already holds an identical one.
		resource.addProperty(p, accResource);
	}

	/**
	 * Adds the custom attributes of the given item to the RDF resource.
	 * 
	 * @param item
	 *            A {@link ICustomAttributeItem}. Cannot be <code>null</code>.
	 * @param uri
	 *            A URI instance of type <code>IOslcServiceUri</code>. Cannot be
	 *            <code>null</code>
	 * @param resource
	 *            An RDF resource.
	 * @param itemService
	 *            The item service.
	 * @throws TeamRepositoryException
	 *             If an error occurs.
	 */
	protected void addCustomAttributeToResource(ICustomAttributeItem item,
			IOslcServiceUri uri, 
			Resource resource,
			IRepositoryItemService itemService) throws TeamRepositoryException {

		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();

		Model model = resource.getModel();
		String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
		String customAttributeNS = getResourceShapeNameSpace(uri);
		boolean hasCustomAttribute = false;

		for (ICustomAttributeHandle attributeH : item.getCustomAttributes()) {
			String customAttributeUUIDValue = attributeH.getItemId().getUuidValue();
			String customAttributeFullIdentifier = CustomAttributeUtil
					.getCustomAttributePropertyIdentifier(
							customAttributeNSPrefix, customAttributeUUIDValue);
			String customAttributePropertyNameIdentifier = CustomAttributeUtil
					.getCustomAttributeShapeIdentifier(customAttributeUUIDValue);
			// Filter out the custom attributes by what is requested
			if ((propertyList != null && !propertyList.isEmpty() && !propertyList
					.hasProperty(customAttributeFullIdentifier))
					|| (select != null && !select.isEmpty() && !select
							.hasProperty(customAttributeFullIdentifier))) {
				continue;
			}

			// Archived attributes are never written to the resource.
			CustomAttribute attribute = (CustomAttribute)this.getSubItemFromRepository(attributeH);
			if((attribute != null) && attribute.isArchived()){
			    continue;
			}
			
			int type = attribute.getType().getValue();
			Object value = item.getValue(attribute);

			Property attributeProp = model.createProperty(customAttributeNS,
					customAttributePropertyNameIdentifier);
			// The literal form depends on the attribute's type value. Types 1 and 5 become plain
			// string literals, 2 an xsd:integer, 3 an xsd:dateTime taken from a Timestamp, and 7
			// an XMLLiteral anchor. Any other type becomes a plain literal of value.toString().
			if (type == 1 || type == 5) {
				Literal attributeLiteral = model.createLiteral(value.toString());
				resource.addLiteral(attributeProp, attributeLiteral);
			} else if (type == 2) {
				Literal attributeLiteral = model.createTypedLiteral(value,
						XSDDatatype.XSDinteger);
				resource.addLiteral(attributeProp, attributeLiteral);
			} else if (type == 3) {
				resource.addLiteral(attributeProp,
						RdfUtils.createXsdDateTimeLiteral((Timestamp) value));
			} else if (type == 7) {
				/**
					 * The value is stored as a JSON object
					 * 
					 * e.g. {"label":"externalLinkTest","url":"http://www.google.com","thumbnail":"","description":""}
					 */
				value = this.getMappingContentService().rewriteContent(value.toString(), null, true);

				// Get the JSON object and retrieve the label and URL parameters
				JSONObject valueObj = JSONUtil
						.toJSONObject((String) value.toString());

				// If the stored value does not parse to a JSON object, no literal is added.
				// hasCustomAttribute is still set to true.
				if (valueObj != null) {
					String label = (String) valueObj.get("label");
					String url = (String) valueObj.get("url");
					
					// Create an anchor HTML tag with the following format for the value
					// <a href="url" title="label" target="_blank">label</a>
					String linkValue = new StringBuilder("<a href=\"").append(escapeXml(url))
							.append("\" title=\"").append(escapeXml(label)).append("\" target=\"_blank\">")
						.append(escapeXml(label)).append("</a>").toString();
					
					Literal attributeLiteral = model.createTypedLiteral(linkValue,
							"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
					resource.addLiteral(attributeProp, attributeLiteral);
				}
			} else {
				resource.addLiteral(attributeProp, value.toString());
			}
			hasCustomAttribute = true;
		}

		// Get any enumerated custom attribute values
		if (item instanceof IEnumeratedCustomAttributeItem) {
			IEnumeratedCustomAttributeItem enumItem = (IEnumeratedCustomAttributeItem) item;
			List<ICustomAttributeValueHandle> valueHandles = enumItem.getEnumeratedCustomAttributeValues();
			for (ICustomAttributeValueHandle valueHandle : valueHandles) {
				ICustomAttributeValue value = (ICustomAttributeValue)this.getSubItemFromRepository(valueHandle);
				if(value != null){
					CustomAttribute attribute = (CustomAttribute)this.getSubItemFromRepository(value.getCustomAttribute());
					if((attribute != null) && !attribute.isArchived()){
					    String customAttributeIdentifier = CustomAttributeUtil.getCustomAttributeShapeIdentifier(attribute.getItemId().getUuidValue()); 
						Property attributeProp = model.createProperty(customAttributeNS, customAttributeIdentifier);
					    resource.addLiteral(attributeProp, value.getName());
						hasCustomAttribute = true;
					}
				}
			}
		}

		if(item instanceof IRichTextCustomAttributeItem){
	        IRichTextCustomAttributeItem richTextItem = (IRichTextCustomAttributeItem) item;
	        List<IRichTextCustomAttributeValue> rtValues = richTextItem.getRichTextCustomAttributeValues();
	        for(IRichTextCustomAttributeValue rtValue : rtValues){
	            if(rtValue != null){
	                ICustomAttributeHandle  attributeH = rtValue.getCustomAttribute();
	                 String customAttributeUUIDValue = attributeH.getItemId().getUuidValue();
	                    String customAttributeFullIdentifier = CustomAttributeUtil
	                            .getCustomAttributePropertyIdentifier(
	                                    customAttributeNSPrefix, customAttributeUUIDValue);
	                    // Rich text values use the same request filter as the first loop.
	                    if ((propertyList != null && !propertyList.isEmpty() && !propertyList
	                            .hasProperty(customAttributeFullIdentifier))
	                            || (select != null && !select.isEmpty() && !select
	                                    .hasProperty(customAttributeFullIdentifier))) {
	                        continue;
	                    }
	                CustomAttribute attribute = (CustomAttribute)this.getSubItemFromRepository(attributeH);
	                if((attribute != null) && !attribute.isArchived()){
	                    String customAttributeIdentifier = CustomAttributeUtil.getCustomAttributeShapeIdentifier(attribute.getItemId().getUuidValue()); 
	                    Property attributeProp = model.createProperty(customAttributeNS, customAttributeIdentifier);
	                    // Add the rich text content with the XML literal datatype
	                   String richTextValue = makeContentReader().readAsString(rtValue.getValue());
	                    // Empty or null rich text content adds nothing, and does not mark the
	                    // resource as having custom attributes.
	                    if(richTextValue != null && !richTextValue.isEmpty()){
	                        Literal attributeLiteral = model.createTypedLiteral(richTextValue,
	                                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
	                        resource.addLiteral(attributeProp, attributeLiteral);
	                        hasCustomAttribute = true;
	                    }
	                }
	            }
	        }
		}
		
		// The namespace prefix is registered only when at least one custom attribute was written.
		// This keeps an unused prefix out of the serialized model.
		if (hasCustomAttribute) {
			model.setNsPrefix(customAttributeNSPrefix, customAttributeNS);
		}
	}

	/**
	 * Escapes the XML special characters of the given text so that it can be
	 * placed in element content or a quoted attribute value.
	 * 
	 * @param text
	 *            The text; may be <code>null</code>.
	 * @return The escaped text, or <code>null</code> if the text is
	 *         <code>null</code>.
	 */
	private static String escapeXml(String text) {
		// A null input returns null, so the anchor built above can contain the text "null".
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			// The apostrophe is escaped as well, so the result is usable inside single-quoted
			// attributes too.
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return <code>true</code> if PLE multi # streams is enabled. Return false
	 *         if an exception is encountered.
	 */
	protected boolean isPLEEnabledInProjectArea(IOslcServiceUri uri) {
		return isPLEEnabledInProjectArea(uri.getProjectAreaHandle());
	}

	/**
	 * @return <code>true</code> if PLE multi # streams is enabled. Return false
	 *         if an exception is encountered.
	 */
	protected boolean isPLEEnabledInProjectArea(IProjectAreaHandle projAreaH) {
		// Defaults to false, which is also the result when the settings lookup throws. The error
		// is logged rather than propagated.
		boolean isPleEnabledOnProjArea = false;
		try {
			ISettingsService service = ((ISettingsService) getService(ISettingsService.class));

			isPleEnabledOnProjArea = service.isPLEMultiStreamEnabled(projAreaH);
		} catch (TeamRepositoryException e) {
			getLog().error(
					Messages.getClientString(
							"LifecycleManagerProjectPLECheckError"), e);
		}
		return isPleEnabledOnProjArea;
	}

	/**
	 * Merges the two {@link JSONArray}s. The contents of the second
	 * {@link JSONArray} will override the same element contents when a match is
	 * encountered of the first {@link JSONArray}.
	 * 
	 * @param sourceCustomAttributesJSONArray
	 *            Cannot be <code>null</code>.
	 * @param mergeCustomAttributesJSONArray
	 *            Cannot be <code>null</code>.
	 */
	protected void mergeCustomAttributesJSONArray(
			JSONArray sourceCustomAttributesJSONArray,
			JSONArray mergeCustomAttributesJSONArray) {

		removeCustomAttributesJSONArray(sourceCustomAttributesJSONArray,
				mergeCustomAttributesJSONArray);

		// The source entries whose item IDs match the merge entries are removed first. The merge
		// entries are then appended, so they replace the matching source entries and still follow
		// any remaining source entries.
		sourceCustomAttributesJSONArray.addAll(mergeCustomAttributesJSONArray);
	}

	/**
	 * Removes the {@link ICustomAttribute} contents that match an identifier
	 * from the source {@link JSONArray}. The custom attribute {@link JSONArray}
	 * is iterated through for the identifier matches on that custom attribute
	 * is removed from the source array.
	 * 
	 * @param sourceCustomAttributesJSONArray
	 *            Cannot be <code>null</code>.
	 * @param removeCustomAttributesJSONArray
	 *            Cannot be <code>null</code>.
	 */
	protected void removeCustomAttributesJSONArray(
			JSONArray sourceCustomAttributesJSONArray,
			JSONArray removeCustomAttributesJSONArray) {
		for (Object removeCustomAttributesJSONObject : removeCustomAttributesJSONArray) {
			// Entries that are not JSON objects, or that resolve to no item ID, are ignored.
			if (removeCustomAttributesJSONObject instanceof JSONObject) {
				UUID removeCustomAttributeItemId = OslcUtils
						.resolveCustomAttributeItemIdFromJSONObject((JSONObject) removeCustomAttributesJSONObject);
				if (removeCustomAttributeItemId != null) {
					// At most one source entry is removed per remove entry, because of the break
					// after the first match. Breaking right after remove() also keeps the
					// iteration from continuing over the modified array.
					for (Object sourceCustomAttributesJSONObject : sourceCustomAttributesJSONArray) {
						if (sourceCustomAttributesJSONObject instanceof JSONObject) {
							UUID sourceCustomAttributeItemId = OslcUtils
									.resolveCustomAttributeItemIdFromJSONObject((JSONObject) sourceCustomAttributesJSONObject);
							if ((sourceCustomAttributeItemId != null)
									&& removeCustomAttributeItemId
											.equals(sourceCustomAttributeItemId)) {
								sourceCustomAttributesJSONArray
										.remove(sourceCustomAttributesJSONObject);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a {@link String} object representing the custom attribute
	 * contents as JSON.
	 * 
	 * @param uri
	 *            The {@link IOslcServiceUri}. Cannot be <code>null</code>.
	 * @param model
	 *            The {@link Model}. Cannot be <code>null</code>.
	 * @param resource
	 *            {@link Resource}. Cannot be <code>null</code>.
	 * @param scope
	 *            The {@link ItemScope} of the custom attributes.
	 * @param attrRestSvc
	 *            {@link ICustomAttributeRestService}. Cannot be
	 *            <code>null</code>.
	 * @param customAttrPropsSet
	 *            {@link Set} of custom attribute shape property {@link String}
	 *            values. Cannot be <code>null</code>.
	 * @return {@link String} representing custom attribute as JSON
	 * @throws TeamRepositoryException
	 *             If an error occurs.
	 */
	protected String getCustomAttributeJSON(IOslcServiceUri uri, Model model,
			Resource resource, ItemScope scope, ICustomAttributeRestService attrRestSvc, Set<String> customAttrPropsSet)
			throws TeamRepositoryException {
		JSONArray jsonArray = getCustomAttributeJSONArray(uri, model, resource, scope, attrRestSvc, customAttrPropsSet);
		// An empty array yields the empty string rather than "[]".
		return (jsonArray.size() > 0) ? jsonArray.toString() :"";
	}

	/**
	 * Returns a {@link JSONArray} type with the custom attribute contents.
	 * 
	 * @param uri
	 *            The {@link IOslcServiceUri}. Cannot be <code>null</code>.
	 * @param model
	 *            The {@link Model}. Cannot be <code>null</code>.
	 * @param resource
	 *            {@link Resource}. Cannot be <code>null</code>.
	 * @param scope
	 *            The {@link ItemScope} of the custom attributes.
	 * @param attrRestSvc
	 *            {@link ICustomAttributeRestService}. Cannot be
	 *            <code>null</code>.
	 * @param customAttrPropsSet
	 *            {@link Set} of custom attribute shape property {@link String}
	 *            values. Cannot be <code>null</code>.
	 * @return {@link JSONArray} representing the custom attributes
	 * @throws TeamRepositoryException
	 *             If an error occurs.
	 */
	@SuppressWarnings("unchecked")
	protected JSONArray getCustomAttributeJSONArray(IOslcServiceUri uri, Model model,
			Resource resource, ItemScope scope, ICustomAttributeRestService attrRestSvc, Set<String> customAttrPropsSet)
			throws TeamRepositoryException {

		JSONArray jsonArray = new JSONArray();

		String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);

		String customAttributeNS = getResourceShapeNameSpace(uri);

		// The keys in customAttrPropsSet are expected to carry the prefix returned by
		// getResourceShapeNSPrefix followed by a colon. For a prefix "ca", prefixLength is 3, so
		// the key "ca:foo" yields the local name "foo". A key that does not start with that prefix
		// would be cut at the wrong place.
		int prefixLength = (customAttributeNSPrefix + ":").length();
		for (String attributeKey : customAttrPropsSet) {
			String customAttributeProperty = attributeKey.substring(prefixLength);
			Property p = model.createProperty(customAttributeNS, customAttributeProperty);
			List<Statement> attrStmts = model.listStatements(resource, p, (RDFNode)null).toList();

			if (attrStmts.size() > 0) {
				// A property may appear at most once on the resource. Two statements abort the
				// whole call with OslcInvalidXMLException. This throw sits before the inner try,
				// so the catch-all below never swallows it.
				if (attrStmts.size() > 1) {
					throw new OslcInvalidXMLException(
							"Only one instance of property allowed: "
									+ customAttributeProperty);
				}

				try {
					Statement stmt = attrStmts.get(0);

					Literal literal = null;
					try {
						literal = stmt.getObject().asLiteral();
					} catch (Exception e) {
						getLog().warn(Messages.getClientString(
										"LifecycleManagerCustomAttributeNotLiteral", 
										new Object[] {attributeKey, getResourceType()} ));
						// A non-literal object is logged as a warning and only this key is
						// skipped; the remaining keys are still processed.
						continue;
					}
					String dataTypeURI = literal.getDatatypeURI();
					String value = literal.getString();

					String type = null;
					if (value == null)
						value = ""; 
					// Maps the literal's XSD datatype to a custom attribute type. An XMLLiteral
					// holding an anchor element is treated as a link, and any other XMLLiteral as
					// rich text. Any other datatype, including none, falls back to a string type
					// chosen by length: more than 1000 characters gives LARGE, otherwise MEDIUM.
					if(XSDDatatype.XSDstring.getURI().equals(dataTypeURI)) {
						type = CustomAttributeType.SMALL_STRING_LITERAL.getName();
					} else if(XSDDatatype.XSDinteger.getURI().equals(dataTypeURI)
							|| XSDDatatype.XSDint.getURI().equals(dataTypeURI)) {
						type = CustomAttributeType.INTEGER_LITERAL.getName();
					} else if(XSDDatatype.XSDdateTime.getURI().equals(dataTypeURI)) {
						type = CustomAttributeType.TIMESTAMP_LITERAL.getName();
					} else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral".equals(dataTypeURI)) { 
					    if(OslcUtils.isAnchorElement(value)){
					        type = CustomAttributeType.LINK_LITERAL.getName();
					    }
					    else {
					        type = CustomAttributeType.RICH_TEXT_LITERAL.getName();	
					    }
					} else if (value.length() > 1000) {
						type = CustomAttributeType.LARGE_STRING_LITERAL.getName();
					} else {
						type = CustomAttributeType.MEDIUM_STRING_LITERAL.getName();
					}

					ICustomAttribute attribute = null;

					UUID customAttributeItemId = null;
					String customAttributeName = null;
					
				  	// This check only logs at debug level; processing continues regardless.
				  	if (!RestUtils.isParameterSet(customAttributeProperty)
							|| !RestUtils.isParameterSet(type)
							|| CustomAttributeType.getByName(type) == null) {
						getLog().debug(
								"Skipping custom attribute <" + customAttributeProperty
								+ "> attributeKey not set or invalid custom attribute type ."
								);
					}

					// The identifier is derived from the property's local name and may be either
					// an item UUID or a plain attribute name.
					String customAttributeIdentifier = CustomAttributeUtil
							.getCustomAttributeIdentifierFromProperty(customAttributeProperty);
					// Determine if the property contains the item ID or the attribute name
					try {
						// If the identifier parses as a UUID, the attribute is looked up by item
						// ID. Otherwise the identifier is kept as the attribute name.
						customAttributeItemId = UUID.valueOf(customAttributeIdentifier);
					} catch (IllegalArgumentException e) {
						customAttributeName = customAttributeIdentifier;
					}
					
					ICustomAttributeRestService.ParamsGetCustomAttributes getParams = new ICustomAttributeRestService.ParamsGetCustomAttributes();
					getParams.processAreaUUID = uri.getProjectAreaHandle().getItemId(); 
					getParams.scope = scope.getName();
					// Archived attributes are fetched as well, so they can be found and skipped
					// explicitly below instead of being re-created by name.
					getParams.includeArchived = true;
					if (RestUtils.isParameterSet(customAttributeItemId)) {
						getParams.itemId = customAttributeItemId.getUuidValue();
						attribute = attrRestSvc.getCustomAttribute(getParams);
						if(attribute == null) {
							getLog().warn(Messages.getClientString(
											"LifecycleManagerCustomAttributeItemIdProcessError", 
											new Object[] {customAttributeItemId.getUuidValue()} ));
						}
					} else if (RestUtils.isParameterSet(customAttributeName)) {
						getParams.name = customAttributeName;
						attribute = attrRestSvc.getCustomAttribute(getParams);
						// An attribute that is looked up by name and not found is created with the
						// type derived from the literal above. A lookup by item ID never creates
						// an attribute.
						if (attribute == null) {
				  			ICustomAttributeRestService.ParamsPostCustomAttribute postParams = new ICustomAttributeRestService.ParamsPostCustomAttribute();
				  			postParams.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
				  			postParams.newCustomAttribute = true;
				  			postParams.name = customAttributeName;
				  			postParams.scope = scope.getName();
				  			postParams.type = type;
				  			postParams.required = false;
				  			
				  			attribute = attrRestSvc.postCustomAttribute(postParams);
						}
					}
					if (attribute == null) {
						getLog().debug(
								"Skipping custom attribute <" + customAttributeIdentifier
								+ "> unable to find all required information."
								);
						continue;
					}
					
					if(attribute.isArchived()){
					    getLog().debug(
                                "Skipping processing of archived custom attribute <" + customAttributeIdentifier
                                + ">."
                                );
					    continue;
					}
					

					// Link values are normalized through OslcUtils.getLinkAttributeValue before
					// conversion. A failure skips only this attribute.
					if (attribute.getType() == CustomAttributeType.LINK_LITERAL) {
						try {
							value = OslcUtils.getLinkAttributeValue(value);							
						} catch (TeamRepositoryException e) {
							getLog().debug(
									"Skipping processing of custom attribute <" + customAttributeIdentifier
									+ ">."
									, e);
							continue;
						}
					}
					 
					jsonArray.add(OslcUtils.attributeToJSON(attribute, type, value));
				} catch (Exception e) {
					getLog().warn(Messages.getClientString(
									"LifecycleManagerCustomAttributeProcessError", 
									new Object[] {customAttributeProperty}), e );
				}
			}
		}
		return jsonArray;
	}

	/**
	 * Adds the E-Signature resources to the given RDF resource.
	 * 
	 * @param esigs
	 *            A {@link List} of {@link ESignatureRecord} resources; may be
	 *            <code>null</code>.
	 * @param uri
	 *            A URI instance of type <code>IOslcServiceUri</code>. Cannot be
	 *            <code>null</code>
	 * @param resource
	 *            An RDF resource.
	 * @param oslcService
	 *            The service to use.
	 * @param processService
	 *            The process service to use.
	 * @throws TeamRepositoryException
	 *             If an error occurs.
	 */
	protected void addESignatureToResource(List<ESignatureRecord> esigs,
			IOslcServiceUri uri, Resource resource, IOslcService oslcService,
			IProcessServerService processService)
			throws TeamRepositoryException {

		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();

		// E-signatures are emitted only when neither a non-empty property list nor a non-empty
		// select excludes rqm_qm:eSignature. A null or empty esigs list adds nothing.
		if ((propertyList == null || propertyList.isEmpty() || propertyList
				.hasProperty("rqm_qm:eSignature"))
				&& (select == null || select.isEmpty() || select
						.hasProperty("rqm_qm:eSignature"))) {

			Model model = resource.getModel();
			if ((esigs != null) && !esigs.isEmpty()) {
				// All signature resources share one local shape URI, so it is computed once
				// outside the loop.
				String signatureShapeUri = createLocalResourceShapeUri(
						oslcService, uri, "E-Signature");

				// Walks the records from last to first, so the title counter i runs from
				// esigs.size() down to 1. With three records, the last one is titled
				// "E-Signature_3" and the first "E-Signature_1", so each title matches the
				// record's position in the list.
				for (int i = esigs.size(); i > 0; i--) {
					ESignatureRecord esig = esigs.get(i - 1);

					// Each signature's URI is built from its internal ID, so every record becomes
					// a distinct resource in the model.
					String esigUri = createLocalResourceUri(uri,
							ESignatureRecord.HELPER_TYPE
									.getName(), esig.getInternalId()
									.getUuidValue());
					Resource esigResource = model.createResource(esigUri);

					esigResource.addProperty(RDF.type, model.createResource(
							"http://galbenia.net/ns/qm/rqm#E-Signature") );
					esigResource.addProperty(model.createProperty(
							"http://open-services.net/ns/core#",
							"instanceShape"),
							model.createResource(signatureShapeUri));
					
					addServiceProvider(esigResource, uri, oslcService);
					addProjectAreaToResource(uri, esigResource, processService);

					addContributorToResource(esigResource, model,
							model.createProperty("http://purl.org/dc/terms/",
									"creator"), esig
									.getSigner());

					esigResource.addLiteral(
							model.createProperty("http://purl.org/dc/terms/",
									"created"),
							RdfUtils.createXsdDateTimeLiteral(esig.getSigned()));
					esigResource
							.addProperty(
									model.createProperty("http://purl.org/dc/terms/",
											"title"),
									"E-Signature_" + i);
					

					// Add the optional properties if they are set
					if ((esig.getAction() != null) && !esig.getAction().isEmpty()) {
						esigResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
								"action"), esig
								.getAction());
					}

					if ((esig.getReason() != null) && !esig.getReason().isEmpty()) {
						esigResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
								"reason"), esig
								.getReason());
					}

					if ((esig.getComment() != null) && !esig.getComment().isEmpty()) {
						esigResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
								"comment"), esig
								.getComment());
					}

					// Each signature is linked from the parent resource through rqm:eSignature,
					// one statement per record.
					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#",
							"eSignature"), esigResource);
				}
			}
		}
	}
}
