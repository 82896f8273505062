package com.ibm.rqm.oslc;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.oslc.service.OslcNamespacePrefixMapper;
import com.ibm.rqm.oslc.service.internal.integration.handler.util.CustomAttributeUtil;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;

public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {

	/**
	 * Convenience overload that passes a null resource name and title, so the resource name is
	 * derived and the title comes from messages.
	 */
	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName,
			String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri, String rangeUri,
			boolean isHidden, String valueShapeUri, Object defaultValue, Object[] allowedValues, String localResourceName) { 

		createResourceShapeProperty(includeMultiLanguage, resourceShapeResource,
                                    prefixedName, occursUri, isReadOnly, valueTypeUri,
                                    representationUri, rangeUri, isHidden, valueShapeUri,
                                    defaultValue, allowedValues, localResourceName, null, null);
	}

	/**
	 * Passes no inverse property definition.
	 */
	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName,
			String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri, String rangeUri,
			boolean isHidden, String valueShapeUri, Object defaultValue, Object[] allowedValues,
			String localResourceName, String resourceName,
			String predefinedTitle) { 

		createResourceShapeProperty(includeMultiLanguage, resourceShapeResource,
                                 prefixedName, occursUri, isReadOnly, valueTypeUri,
                                 representationUri, rangeUri, isHidden, valueShapeUri,
                                 defaultValue, allowedValues, localResourceName, resourceName,
                                 predefinedTitle, null);
	}

	/**
	 * Adds one oslc:Property node for prefixedName to the given shape, filling in title,
	 * description and inverse label from the ResourceShape messages.
	 */
	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName,
			String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri, String rangeUri,
			boolean isHidden, String valueShapeUri, Object defaultValue, Object[] allowedValues,
			String localResourceName, String resourceName, String predefinedTitle,
			String inversePropertyDefinitionUri) {

		// When no resource name is given, it is derived from this manager's resource type. The
		// derived name is then used in every message key below.
		if (StringUtils.isNotSet(resourceName)) {
			resourceName = UriUtils.getResourceName(this.getResourceType());
		}

		Model model = resourceShapeResource.getModel();

		// Each property description is a blank node hung off the shape through oslc:property.
		// Calling this twice for the same name adds two separate property nodes.
		Resource property = model.createResource();
		property.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#Property"));
		resourceShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "property"), property);

		// The prefixed name must contain a colon. For "dcterms:title" the prefix is "dcterms" and
		// propertyName is "title". Without a colon, separator is -1, so propertyName becomes the
		// whole string and substring(0, -1) throws StringIndexOutOfBoundsException.
		int separator = prefixedName.indexOf(':');

		String propertyName = prefixedName.substring(separator + 1);
		// The definition URI is the namespace registered for the prefix followed by the local
		// name. For example, dcterms plus "title" gives the dcterms namespace URI ending in
		// "title".
		property.addProperty(model.createProperty("http://open-services.net/ns/core#", "propertyDefinition"), 
			
											model.createResource(OslcNamespacePrefixMapper.getNamespaceUri(prefixedName.substring(0, separator)) +
																 propertyName));
		property.addLiteral(model.createProperty("http://open-services.net/ns/core#", "name"), propertyName);

		// Titles are looked up from most specific to least specific: resource plus local resource
		// name, then resource only, then the generic entry. A predefined title skips the first
		// lookup but is still dropped if it reads as a missing resource value.
		String title = predefinedTitle;
		if (StringUtils.isNotSet(title)) {
			title = Messages.getClientString("ResourceShape", resourceName, localResourceName, propertyName, "title");
		}
		if (Messages.isMissingResourceValue(title)) {
			title = Messages.getClientString("ResourceShape", resourceName, propertyName, "title");
		}
		if (Messages.isMissingResourceValue(title)) {
			title = Messages.getClientString("ResourceShape", null, propertyName, "title");
		}
		// A title is written only if some lookup found it, so a property may have no dcterms:title
		// at all.
		if (!Messages.isMissingResourceValue(title)) {
			property.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), title);
		}
		if (includeMultiLanguage) {
			
			// The localized titles use only the most specific key. So a property whose title came
			// from a fallback key gets no localized copies.
			HashMap<Locale, String> titleMap = Messages.getStringForAllLocales("ResourceShape",
									resourceName, localResourceName, propertyName, "title");
			
			// Each localized title is added as a language-tagged literal next to the untagged
			// default above.
			for (Locale locale : titleMap.keySet()) {
				String titleLocale = titleMap.get(locale);
				if (!Messages.isMissingResourceValue(titleLocale)) {
					property.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
							model.createLiteral(titleLocale, locale.toLanguageTag()));
				}			
			}
		}

		String description = Messages.getClientString("ResourceShape", resourceName, localResourceName, propertyName, "description");
		if (Messages.isMissingResourceValue(description)) {
			description = Messages.getClientString("ResourceShape", resourceName, propertyName, "description");
		}
		if (Messages.isMissingResourceValue(description)) {
			description = Messages.getClientString("ResourceShape", null, propertyName, "description");
		}
		// This runs after the fallback lookups and replaces whatever description they found. So
		// "category2" always gets the shared Category description, while plain "category" keeps
		// its own.
		if (propertyName.startsWith("category") && !propertyName.equals("category")) {
			description = Messages.getClientString("ResourceShape", null, "Category", "description");
		}
		if (!Messages.isMissingResourceValue(description)) {
			property.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), description);
		}
		if (includeMultiLanguage) {
			
			HashMap<Locale, String> descriptionMap = Messages.getStringForAllLocales("ResourceShape",
										resourceName, localResourceName, propertyName, "description");
				
			
			for (Locale locale : descriptionMap.keySet()) {
				String descriptionLocale = descriptionMap.get(locale);
				if (!Messages.isMissingResourceValue(descriptionLocale)) {
					property.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),
							model.createLiteral(descriptionLocale, locale.toLanguageTag()));
				}			
			}
		}
		// occursUri and valueTypeUri are always written. The representation, range and value shape
		// are written only when non-null.
		property.addProperty(model.createProperty("http://open-services.net/ns/core#", "occurs"), model.createResource(occursUri));
		property.addLiteral(model.createProperty("http://open-services.net/ns/core#", "readOnly"), isReadOnly);
		property.addProperty(model.createProperty("http://open-services.net/ns/core#", "valueType"),model.createResource(valueTypeUri));
		if (representationUri != null)
			property.addProperty(
					model.createProperty("http://open-services.net/ns/core#", "representation"),
					model.createResource(representationUri));
		if (rangeUri != null)
			property.addProperty(model.createProperty("http://open-services.net/ns/core#", "range"),model.createResource(rangeUri));
		property.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), isHidden);

		if (valueShapeUri != null) {
			property.addProperty(model.createProperty("http://open-services.net/ns/core#", "valueShape"),
					model.createResource(valueShapeUri));
		}

		// Properties built here are never marked as member properties.
		property.addLiteral(model.createProperty("http://open-services.net/ns/core#", "isMemberProperty"), false);

		// add the default value
		if (defaultValue != null) {
			URI uri = null;
			try {
				if (defaultValue instanceof IIntegrationServiceURI)
					uri = ((IIntegrationServiceURI) defaultValue).toURI();
				else if (defaultValue instanceof URI)
					uri = (URI) defaultValue;
				else
					uri = new URI(defaultValue.toString());
			} catch (Exception e) {
				getLog().debug("Error converting default value '" + defaultValue + "' to a URI.", e);
			}

			if (uri != null && uri.getHost() != null)
				property.addProperty(model.createProperty("http://open-services.net/ns/core#", "defaultValue"), model.createResource(defaultValue
						.toString()));
			else
				property.addProperty(model.createProperty("http://open-services.net/ns/core#", "defaultValue"), model
						.createTypedLiteral(defaultValue.toString()));
		}

		// add allowed values
		if (allowedValues != null && allowedValues.length > 0) {
			for (Object allowedValue : allowedValues) {
				URI uri = null;

				try {
					if (allowedValue instanceof IIntegrationServiceURI)
						uri = ((IIntegrationServiceURI) allowedValue).toURI();
					else if (allowedValue instanceof URI)
						uri = (URI) allowedValue;
					else
						uri = new URI(allowedValue.toString());
				} catch (Exception e) {
					getLog().debug("Error converting allowed value '" + allowedValue + "' to a URI.", e);
				}
				// Each allowed value gets the same rule as the default value: a URI with a host
				// becomes a resource, and anything else becomes a typed literal. One value failing
				// to convert does not stop the rest.
				if (uri != null && uri.getHost() != null)
					property.addProperty(model.createProperty("http://open-services.net/ns/core#", "allowedValue"), model.createResource(allowedValue
							.toString()));
				else
					property.addProperty(model.createProperty("http://open-services.net/ns/core#", "allowedValue"), model
							.createTypedLiteral(allowedValue.toString()));

			}
		}

		// add the inverse property definition and label
		if (StringUtils.isSet(inversePropertyDefinitionUri)) {
			// The inverse label below is looked up even when no inverse definition URI is given.
			// If a message exists, the label is written on its own.
			property.addProperty(model.createProperty("http://galbenia.net/ns/jrs#", "inversePropertyDefinition"), model.createResource(inversePropertyDefinitionUri));
		}

		// The inverse property label follows the same three-step fallback as the title.
		String inverseDefLabel = Messages.getClientString("ResourceShape", resourceName, localResourceName,
				propertyName, "inversePropertyLabel");
		if (Messages.isMissingResourceValue(inverseDefLabel)) {
			inverseDefLabel = Messages.getClientString("ResourceShape", resourceName, propertyName, "inversePropertyLabel");
		}
		if (Messages.isMissingResourceValue(inverseDefLabel)) {
			inverseDefLabel = Messages.getClientString("ResourceShape", null, propertyName, "inversePropertyLabel");
		}
		if (!Messages.isMissingResourceValue(inverseDefLabel)) {
			property.addLiteral(model.createProperty("http://galbenia.net/ns/jrs#", "inversePropertyLabel"), inverseDefLabel);
		}
		
		if (includeMultiLanguage) {
			HashMap<Locale, String> inverseDefLabelMap = Messages.getStringForAllLocales("ResourceShape", resourceName,
															localResourceName, propertyName, "inversePropertyLabel");

			for (Locale locale : inverseDefLabelMap.keySet()) {
				String inverseDefLabelLocale = inverseDefLabelMap.get(locale);
				if (!Messages.isMissingResourceValue(inverseDefLabelLocale)) {
					property.addLiteral(model.createProperty("http://galbenia.net/ns/jrs#", "inversePropertyLabel"),
									model.createLiteral(inverseDefLabelLocale, locale.toLanguageTag()));
				}
			}
		}
	}

	/**
	 * Builds custom attribute properties that are writable.
	 */
	protected void createCustomAttributesResourceShapeProperties(boolean includeMultiLanguage, IOslcServiceUri resourceUri, 
					Resource resourceShapeResource, ICustomAttributeRestService attributeService) {
		createCustomAttributesResourceShapeProperties(includeMultiLanguage, resourceUri, resourceShapeResource, attributeService, false);		
	}


	/**
	 * Adds one oslc:Property per non-archived custom attribute of this manager's item scope in the
	 * project area of resourceUri.
	 */
	protected void createCustomAttributesResourceShapeProperties(boolean includeMultiLanguage, IOslcServiceUri resourceUri, 
			Resource resourceShapeResource, ICustomAttributeRestService attributeService, boolean readOnly) {
		ItemScope itemScope = getItemScope();
		// Without an item scope, no custom attribute properties are added to the shape.
		if (itemScope == null) {
			return;
		}
		ICustomAttributeRestService.ParamsGetCustomAttributes params = new ICustomAttributeRestService.ParamsGetCustomAttributes();
		
		IProjectAreaHandle projectAreaHandle = resourceUri.getProjectAreaHandle();
		IItemType itemType = resourceUri.getItemType();

		// Archived attributes are excluded, so they never appear in the shape.
		params.processAreaUUID = projectAreaHandle.getItemId();
		params.scope = itemScope.getName();
		params.includeArchived = false;

		String _resourceName = UriUtils.getResourceName(this.getResourceType());
		Model model = resourceShapeResource.getModel();

		try {
			ICustomAttribute[] attributes = attributeService.getCustomAttributes(params);
			// The namespace prefix is registered only when at least one custom attribute exists.
			// An empty list leaves the model unchanged.
			if (attributes.length > 0) 
			{
				// set the default namespace prefix for the resource shape representing the custom attributes
				String defaultPrefix = getDefaultResourceShapePrefix(resourceUri);
				model.setNsPrefix(defaultPrefix, getResourceShapeNameSpace(resourceUri));
				for (ICustomAttribute attribute : attributes) {
					String attributeName = attribute.getName();
					String attributeUuid = attribute.getItemId().getUuidValue();
					String attributeDescription = attribute.getDescription();
					String attributeExternalURI = attribute.getExternalURI();
					CustomAttributeType attributeType = attribute.getType();
					String customAttributeDefinition = CustomAttributeUtil
							.getCustomAttributeShapeIdentifier(attributeUuid);
					String customAttributeUri = createCustomAttributeResourceShapeUri(projectAreaHandle, itemType, customAttributeDefinition);

					Resource customAttributeResource = model.createResource(customAttributeUri);					
					
					if(attributeExternalURI != null && attributeExternalURI.trim().length() > 0)
					{
						//If an external URI was provided for this attribute, add it as an alternate URI.
						createSameAsPropertyURIResource(resourceShapeResource, customAttributeResource, attributeExternalURI);
					}
					
					//Add one more alias built from the identifier derived from the attribute name.
					String qualifiedClassName = CustomAttributeUtil.generateValidOSLCIdentifier(attributeName);
					// Every attribute also gets an alias built from its name, so it is reachable
					// under both the UUID-based URI and the name-based one. The external URI
					// above, when present, is a third alias.
					String legacyAttributeUri = createCustomAttributeResourceShapeUri(projectAreaHandle, itemType,
							qualifiedClassName);

					createSameAsPropertyURIResource(resourceShapeResource, customAttributeResource, legacyAttributeUri);					
								
					Resource propertyShape = model.createResource();

					propertyShape.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#Property"));
					resourceShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "property"), propertyShape);

					propertyShape.addProperty(model.createProperty("http://open-services.net/ns/core#", "propertyDefinition"), customAttributeResource);
					propertyShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "name"), attributeName);
					// The attribute name serves as both the oslc:name and the title, with no
					// localization.
					propertyShape.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), attributeName);
					if (attributeDescription != null && attributeDescription.trim().length() > 0)
						propertyShape.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), attributeDescription);
					else
					{
						// Unlike the lookups above, this tries the generic entry first and the
						// resource-specific entry second. The localized lookup below uses yet
						// another key.
						String description = Messages.getClientString("ResourceShape", null, "customAttribute", "description");
						if (Messages.isMissingResourceValue(description)) {
							description = Messages.getClientString("ResourceShape", _resourceName, "customAttribute", "description");
						}
						if (!Messages.isMissingResourceValue(description)) {
							propertyShape.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), description);
						}
						if (includeMultiLanguage) {
							HashMap<Locale, String> descriptionMap = Messages.getStringForAllLocales("ResourceShape",
																"CustomAttribute", null, null, "description");

							for (Locale locale : descriptionMap.keySet()) {
								String descriptionLocale = descriptionMap.get(locale);
								if (!Messages.isMissingResourceValue(descriptionLocale)) {
									propertyShape.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),
													model.createLiteral(descriptionLocale, locale.toLanguageTag()));
								}
							}
						}
					}
					// A required attribute must occur exactly once. An optional one may occur zero
					// or one time.
					propertyShape.addProperty(model.createProperty("http://open-services.net/ns/core#", "occurs"),
							attribute.isRequired() ? model.createResource("http://open-services.net/ns/core#Exactly-one") : model
									.createResource("http://open-services.net/ns/core#Zero-or-one"));
					// All custom attribute properties share the single readOnly flag passed in.
					propertyShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "readOnly"), readOnly);
					propertyShape.addProperty(model.createProperty("http://open-services.net/ns/core#", "valueType"), model.createResource(getCustomAttributeTypeUri(attributeType)));
					// maximum value size depends on the attribute type
					if (attributeType.getValue() == 5) {
						Literal intLiteral = model.createTypedLiteral(32000, XSDDatatype.XSDinteger);
						propertyShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "maxSize"), intLiteral);
					}

					else if (attributeType.getValue() == 1) {
						Literal intLiteral = model.createTypedLiteral(1000, XSDDatatype.XSDinteger);
						propertyShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "maxSize"), intLiteral);
					}

					else if (attributeType.getValue() == 0) {
						Literal intLiteral = model.createTypedLiteral(250, XSDDatatype.XSDinteger);
						propertyShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "maxSize"), intLiteral);
					}
					propertyShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), false);
					propertyShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "isMemberProperty"), false);
				}
			}
		} catch (TeamRepositoryException e) {
			// A lookup failure is logged and swallowed. Anything already added to the model stays,
			// and the caller sees no exception.
			getLog().error(
					Messages.getClientString("LifecycleManagerCustomAttributesGetError", new Object[] { itemType.getName(),
							projectAreaHandle.getItemId().getUuidValue() }), e);
		}
	}
	
	/**
	 * Maps a custom attribute type code to the XSD or RDF value type URI written into the shape.
	 * Any code not listed here, including unknown ones, maps to xsd:string.
	 */
	private String getCustomAttributeTypeUri(CustomAttributeType attributeType) {
		
		int enumValue = attributeType.getValue();
		
		switch(enumValue) {
		
		case 3:
			return "http://www.w3.org/2001/XMLSchema#dateTime";	
			
		case 2:
			return "http://www.w3.org/2001/XMLSchema#integer";	
		
		// Codes 6 and 7 share the same value type.
		case 6:
		case 7:
			return "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral";
		}

		return "http://www.w3.org/2001/XMLSchema#string";
	}

}
