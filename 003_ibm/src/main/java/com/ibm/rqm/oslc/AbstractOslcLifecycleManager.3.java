package com.ibm.rqm.oslc;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.oslc.service.OslcNamespacePrefixMapper;
import com.ibm.rqm.oslc.service.internal.integration.handler.util.CustomAttributeUtil;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base for lifecycle managers that describe their resource type as an OSLC ResourceShape in a Jena
 * model. It builds the shape node, one oslc:Property blank node per attribute, and extra property
 * nodes for the project's custom attributes.
 */
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants{

	
	/** 
	 * Create the resource shape resource at the given URI.
	 * 
	 * @param sourceUri The URI of the shape resource.
	 * @param isIdentifier Whether to add the titles for all locales.
	 * @return The resource.
	 */
	protected Resource createResourceShapeResource(IOslcServiceUri sourceUri, boolean isIdentifier) {
								
		// Used only for the project access context.
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		final Model model =  RdfUtils.getDefaultModel();
		
		final Resource resource = model.createResource(sourceUri.toString());
		resource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#ResourceShape"));
		
		String resourceTypeURI = getResourceType();
		if (resourceTypeURI != null){
			resource.addProperty(model.createProperty("http://open-services.net/ns/core#", "describes"), 
					model.createResource(resourceTypeURI));
		}
		
		String resourceTitle = Messages.getClientString("ResourceShape", UriUtils.getResourceName(resourceTypeURI), null, "title"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		if (!Messages.isMissingResourceValue(resourceTitle)) {
			resource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),resourceTitle); //$NON-NLS-1$ 
		}
		// For identifiers, language-tagged titles are added next to the untagged default title,
		// not in place of it.
		if(isIdentifier){
			HashMap<Locale, String> translations = Messages.getStringForAllLocales("ResourceShape", UriUtils.getResourceName(resourceTypeURI), null, null, "title", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Only the language part of each locale is used as the tag. So en_US and en_GB both
			// yield "en" titles, which means two "en" literals when their texts differ.
			for(Locale locale : translations.keySet()){
				String value = translations.get(locale);
				if(!Messages.isMissingResourceValue(value)) {
					resource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), model.createLiteral(value, locale.getLanguage())); //$NON-NLS-1$ 
				}
			}
		}
		
		String resourceDescription = Messages.getClientString("ResourceShape", UriUtils.getResourceName(resourceTypeURI), null, null, "description"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		if (!Messages.isMissingResourceValue(resourceDescription)) {
			resource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),resourceDescription); //$NON-NLS-1$ 
		}
		
		// If the service or its provider URI cannot be obtained, the oslc:serviceProvider triple
		// is just left out.
		try{
			IOslcService oslcService = getOslcService();
			resource.addProperty(model.createProperty("http://open-services.net/ns/core#", "serviceProvider"), 
					model.createResource(oslcService.getServiceProviderUri(sourceUri).toString()));
		}catch(Exception e){
			
		}
		
		try {
		    addProjectAccessContextToResource(sourceUri, resource, processService);
		}catch(Exception e){
		}
		
		return resource;		
	}
	
	/** 
	 * Create local shape resource.
	 * 
	 * @return The resource.
	 */
	protected Resource createLocalResourceShapeResource(String modelURI, Model model, String resourceTypeURI, boolean isIdentifier) {
		
		final Resource resource = model.createResource(modelURI);
		resource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#ResourceShape"));
		
		if (resourceTypeURI != null){
			resource.addProperty(model.createProperty("http://open-services.net/ns/core#", "describes"), 
					model.createResource(resourceTypeURI));
		}
		
		String resourceTitle = Messages.getClientString("ResourceShape", UriUtils.getResourceName(resourceTypeURI), null, "title"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		if (!Messages.isMissingResourceValue(resourceTitle)) {
			resource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),resourceTitle); //$NON-NLS-1$ 
		}
		if(isIdentifier){
			HashMap<Locale, String> translations = Messages.getStringForAllLocales("ResourceShape", UriUtils.getResourceName(resourceTypeURI), null, null, "title", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for(Locale locale : translations.keySet()){
				String value = translations.get(locale);
				if(!Messages.isMissingResourceValue(value)) {
					resource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), model.createLiteral(value, locale.getLanguage())); //$NON-NLS-1$ 
				}
			}
		}
		
		String resourceDescription = Messages.getClientString("ResourceShape", UriUtils.getResourceName(resourceTypeURI), null, "description"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		if (!Messages.isMissingResourceValue(resourceDescription)) {
			resource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),resourceDescription); //$NON-NLS-1$ 
		}
				
		return resource;		
	}
	
	/**
	 * Overload chain: each variant passes null or false for the next parameter until the full
	 * version is reached.
	 */
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI)
	{
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, null);
	}
	
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI)
	{
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, representationURI, null);
	}
	
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI)
	{
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, representationURI, rangeURI, false);
	}
	
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI, boolean hidden)
	{
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, representationURI, rangeURI, hidden, null);
	}
	
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI, boolean hidden, String valueShapeURI)
	{
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, representationURI, rangeURI, hidden, valueShapeURI, null);
	}
	
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI, boolean hidden, String valueShapeURI, String localResourceType)
	{
		// Default value and allowed values are passed as null.
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, representationURI, rangeURI, hidden, valueShapeURI, null, null, localResourceType);
	}
		
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI, boolean hidden, String valueShapeURI, 
			String localResourceType, String resourceType){
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, 
				representationURI, rangeURI, hidden, valueShapeURI, null, null, localResourceType, resourceType);
	}
			
	
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI, boolean hidden, String valueShapeURI, 
			Object defaultValue, Object[] allowedValues){
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, 
				representationURI, rangeURI, hidden, valueShapeURI, defaultValue, allowedValues, null);
	}
		
	/**
	 * The resource type used for message lookup comes from this manager's getResourceType().
	 */
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI, boolean hidden, String valueShapeURI, 
			Object defaultValue, Object[] allowedValues, String localResourceType)
	{
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, 
				representationURI, rangeURI, hidden, valueShapeURI, defaultValue, allowedValues, 
				localResourceType, UriUtils.getResourceName(getResourceType()));
	}
	
	
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI, boolean hidden, String valueShapeURI, 
			Object defaultValue, Object[] allowedValues, String localResourceType, String resourceType)
	{
		
		Model model = resourceShapeResource.getModel();
		// Each property description is a blank node linked from the shape by oslc:property.
		Resource pdResource = model.createResource();
		pdResource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#Property"));
		resourceShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#","property"), pdResource);
		
		// propertyURI must have the form "prefix:localName". For "dcterms:title", ruri is "title"
		// and the definition is the prefix's mapped namespace URI followed by "title". Without a
		// colon, indexOf returns -1 and substring(0, -1) throws.
		int index = propertyURI.indexOf(':');
		String ruri = propertyURI.substring(index+1);
		pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","propertyDefinition"), 
				model.createResource(OslcNamespacePrefixMapper.getNamespaceUri(propertyURI.substring(0,index))+ruri));
		// The name is the local part after the colon, without the prefix.
		pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","name"), ruri);							
		
		// Title lookup goes from most to least specific: resource type plus local resource type,
		// then resource type only, then the property key with no resource type. The first value
		// that is not missing wins.
		String propertyTitle = Messages.getClientString("ResourceShape", resourceType, localResourceType, ruri, "title"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if(Messages.isMissingResourceValue(propertyTitle)){
			propertyTitle = Messages.getClientString("ResourceShape", resourceType , ruri, "title"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(Messages.isMissingResourceValue(propertyTitle)){
			propertyTitle = Messages.getClientString("ResourceShape", null , ruri, "title"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!Messages.isMissingResourceValue(propertyTitle)) {
			pdResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),propertyTitle); //$NON-NLS-1$ 
		}		
		
		if(isIdentifier){
			HashMap<Locale, String> translations = Messages.getStringForAllLocales("ResourceShape", resourceType, localResourceType, ruri, "title", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			
			for(Locale locale : translations.keySet()){
				String value = translations.get(locale);
				if(!Messages.isMissingResourceValue(value)) {
					pdResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), model.createLiteral(value, locale.getLanguage())); //$NON-NLS-1$ 
				}
			}
		}
		
		// Description uses the same three-step fallback as the title above.
		String propertyDescription = Messages.getClientString("ResourceShape", resourceType, localResourceType, ruri, "description"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		if(Messages.isMissingResourceValue(propertyDescription)){
			propertyDescription = Messages.getClientString("ResourceShape", resourceType , ruri, "description"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(Messages.isMissingResourceValue(propertyDescription)){
			propertyDescription = Messages.getClientString("ResourceShape", null , ruri, "description"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (!Messages.isMissingResourceValue(propertyDescription)) {
			pdResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),propertyDescription); //$NON-NLS-1$ 
		}		
		pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","occurs"), model.createResource(restrictionURI));
		pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","readOnly"), readOnly);
		pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","valueType"), model.createResource(valueTypeURI));
		if(representationURI!=null)
			pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","representation"), model.createResource(representationURI));
		if(rangeURI!=null)
			pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","range"), model.createResource(rangeURI));
		pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","hidden"), hidden);
		
		if(valueShapeURI != null){
			pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "valueShape"), model.createResource(valueShapeURI));
		}
			
		
		// Shape properties built here are never member properties.
		pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","isMemberProperty"), false);
		
		if(defaultValue != null){
			
			/*
			 * the value is added as a resource only if it parses as a URI
			 * with a host, otherwise as a typed literal
			 */
			URI uri = null;
			try{
				if(defaultValue instanceof IIntegrationServiceURI){
					uri = ((IIntegrationServiceURI)defaultValue).toURI();
				}else{
					uri = new URI(defaultValue.toString());
				}
			}catch(Exception e){
				
			}
			
			if(uri!=null&&uri.getHost()!=null){
				pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","defaultValue"), 
						model.createResource(defaultValue.toString()));
			}else{
				pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","defaultValue"), 
						model.createTypedLiteral(defaultValue.toString()));
			}
			
		}
		
		// A null or empty array adds nothing. Otherwise each entry gets its own allowedValue
		// triple, classified like the default value.
		if(allowedValues != null && allowedValues.length > 0){
			
			for(Object allowedValue : allowedValues){
				
				URI uri = null;
				try{
					if(allowedValue instanceof IIntegrationServiceURI){
						uri = ((IIntegrationServiceURI)allowedValue).toURI();
					}else{
						uri = new URI(allowedValue.toString());
					}
				}catch(Exception e){
					
				}
				
				if(uri!=null&&uri.getHost()!=null){
					pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","allowedValue"), 
							model.createResource(allowedValue.toString()));
				}else{
					pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","allowedValue"), 
							model.createTypedLiteral(allowedValue.toString()));
				}
			}
			
		}
		
		
	}
	
	/**
	 * Create custom attribute properties.
	 */
	protected void createCustomAttributesResourceShapeProperties(IOslcServiceUri rsUri, 
			Resource rsResource, ICustomAttributeRestService svc) {
		// Custom attribute properties default to writable.
		createCustomAttributesResourceShapeProperties(rsUri, rsResource, svc, false);
	}
	
	/**
	 * Create custom attribute properties.
	 */
	protected void createCustomAttributesResourceShapeProperties(IOslcServiceUri rsUri, 
			Resource rsResource, ICustomAttributeRestService svc, boolean readOnly){
		ItemScope scope = getItemScope();
		
		// Without an item scope, no custom attribute properties are added.
		if(scope==null){
			return;
		}
		
		ICustomAttributeRestService.ParamsGetCustomAttributes params = new ICustomAttributeRestService.ParamsGetCustomAttributes();
		IProjectAreaHandle pah = rsUri.getProjectAreaHandle();
		IItemType type = rsUri.getItemType();
		params.processAreaUUID = pah.getItemId();
		params.scope = scope.getName();
		params.includeArchived = false;
		String rsType = UriUtils.getResourceName(getResourceType());
		
		Model model = rsResource.getModel();
		
		// A TeamRepositoryException is logged, and the loop stops. Property nodes already added
		// stay on the shape. Other exceptions are not caught here.
		try{
			ICustomAttribute[] cAttributes = svc.getCustomAttributes(params);
			// The namespace prefix is registered on the model only when at least one custom
			// attribute exists.
			if(cAttributes.length>0){
				String attrPrefix = getDefaultResourceShapePrefix(rsUri);
				// The prefix maps to this manager's shape namespace for the given URI.
				model.setNsPrefix(attrPrefix, getResourceShapeNameSpace(rsUri));
				for(ICustomAttribute cAttribute : cAttributes){
					String cName = cAttribute.getName();
					String cUri =  CustomAttributeUtil.generateValidOSLCIdentifier(cName);
					String cDescription = cAttribute.getDescription();
					String externalURI = cAttribute.getExternalURI();
					CustomAttributeType cCustomAttributeType = cAttribute.getType();
					
					String rsUriStr = createCustomAttributeResourceShapeUri(pah, type, cUri);
					Resource rsURI = null;
					// A blank or whitespace-only external URI is treated as absent, and the shape
					// URI is used directly.
					if(externalURI != null && externalURI.trim().length() > 0){
						rsURI = createSameAsPropertyURIResource(rsResource, externalURI, rsUriStr);
					}else {
						rsURI = model.createResource(rsUriStr);
					}
					
					
					Resource pdResource = model.createResource();
					pdResource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#Property"));
					
					rsResource.addProperty(model.createProperty("http://open-services.net/ns/core#","property"), pdResource);
					pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","propertyDefinition"), rsURI);
					// The raw attribute name is used for name and title. Only the definition URI
					// uses the generated identifier.
					pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","name"), cName);							
					pdResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),cName); //$NON-NLS-1$ 
					
					if(cDescription!=null&&cDescription.trim().length()>0){
						pdResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),cDescription); //$NON-NLS-1$ 
					}else{
						// The fallback order here is the reverse of the one in
						// createResourceShapeProperty: the key with no resource type is tried
						// first, and the resource-type-specific key only if that is missing.
						String attributeDescription = Messages.getClientString("ResourceShape", null , "customAttribute", "description"); //$NON-NLS-1$ //$NON-NLS-2$
						
						if(Messages.isMissingResourceValue(attributeDescription)){
							attributeDescription  = Messages.getClientString("ResourceShape", rsType , "customAttribute", "description"); //$NON-NLS-1$ //$NON-NLS-2$
						}

						if(!Messages.isMissingResourceValue(attributeDescription)){
							pdResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),attributeDescription); //$NON-NLS-1$ 
						}
						
					}
					
					// Required attributes occur exactly once. All others occur zero or one time.
					pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","occurs"),
							cAttribute.isRequired() ? 
									model.createResource("http://open-services.net/ns/core#Exactly-one") : 
										model.createResource("http://open-services.net/ns/core#Zero-or-one") );
					pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","readOnly"), readOnly);
					pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","valueType"), model.createResource(getCustomeAttributeTypeUri(cCustomAttributeType)));
					
					// Type value 1 gets maxSize 1000 and value 0 gets 250. All other types get no
					// maxSize.
					if(cCustomAttributeType.getValue()==1){
						Literal maxSize = model.createTypedLiteral(new Integer(1000), XSDDatatype.XSDinteger);
						pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","maxSize"), maxSize);
					}else if(cCustomAttributeType.getValue()==0){
						Literal maxSize = model.createTypedLiteral(new Integer(250), XSDDatatype.XSDinteger);
						pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","maxSize"), maxSize);
					}
					pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","hidden"), false);
					pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","isMemberProperty"), false);
				}
			}
		}catch(TeamRepositoryException e){
			getLog().error(Messages.getClientString("LifecycleManagerCustomAttributesGetError", 
					new Object[]{type.getName(), pah.getItemId().getUuidValue()}),e);
		}
	}

	/**
	 * Maps a custom attribute type to an XSD datatype URI. Value 2 gives integer, 3 gives
	 * dateTime, and anything else stays string. Case 3 falls into default, which only breaks, so
	 * the result is the same.
	 */
	private String getCustomeAttributeTypeUri(CustomAttributeType cCustomAttributeType) {
		String type = "http://www.w3.org/2001/XMLSchema#string";
		int value = cCustomAttributeType.getValue();
		
		switch(value){
			case 2 :
				type = "http://www.w3.org/2001/XMLSchema#integer";
				break;
			case 3 :
				type = "http://www.w3.org/2001/XMLSchema#dateTime";
			default:
				break;
		}
		
		return type;
		
	}
	
	

	
	
}
