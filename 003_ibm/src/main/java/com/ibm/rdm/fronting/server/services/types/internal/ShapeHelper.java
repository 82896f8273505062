/*
 * Builds OSLC resource-shape triples in a Jena model, reading type data from a project type system
 * and, for attributes the type system lacks, from storage. handleObjectType describes an artifact
 * type: its title, oslc:describes values, one oslc:property node per attribute and per link type
 * in the types feed, an instanceShape property, process and component properties, and
 * access-control, service-provider and component triples. handleAttributeTypeDefinition describes
 * a single attribute, attribute type or link type with labels, comment, sameAs, enumeration
 * members and the same access, provider and component triples. Both write into the model that owns
 * the passed resource and return that model. The replaceSystemURIsWithRDFURIs flag is passed down
 * through the helpers and decides where sameAs URIs take the place of the type system's own URIs.
 */
package com.ibm.rdm.fronting.server.services.types.internal;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.TypeMapper;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.OslcCoreV20;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ServiceParams;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.vvc.GcAppUnavailableException;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.rdm.fronting.server.util.VersionDebugInfo;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Methods to help build a shape's triples
 */
public class ShapeHelper 
{
    /**
     * Performance logger, given to the shared tracer together with the class logger.
     */
    private static final Log _perfLogger = PerfLog.getPerfLogger(ShapeHelper.class);
    private static final Log _logger = LogFactory.getLog(ShapeHelper.class);

    /**
     * sameAs URIs of attributes that get no oslc:property in an object-type shape; it holds just
     * the artifact format attribute. Matching is done on the attribute's sameAs, so an attribute
     * is excluded only when that sameAs was actually read in handleObjectType.
     */
    private static final Set<String> attributesToExcludeFromAllShapes = new HashSet<String>(
            Arrays.asList(RRMType.WellKnownAttributeDefinition.ArtifactFormat.getResource().getURI())
            );

    // This tracer is used for all log entries
    private final Tracer _tracer = new Tracer(_logger, _perfLogger);
    /**
     * Exposes the per-instance tracer, so subclasses write their call and endCall entries through
     * the same tracer.
     */
    protected Tracer get_tracer() { // make available to derived classes
        return _tracer;
    }
    
    
    /**
     * Builds the triples for an Artifact Type or ResourceShape
     * 
     * @param typeConceptUri
     *            - concept uri for the type
     * @param projectUrl
     *            - PA URL
     * @param configurationURI
     *            - configuration uri of project, project uri or GC uri
     * @param typeSystem
     *            - type system object
     * @param type
     *            - base type object
     * @param res
     *            - parent node
     * @return
     * @throws Exception
     * @throws URISyntaxException
     */
    public Model handleObjectType(String typeConceptUri, String projectUrl,
            String configurationURI, IProjectTypeSystem typeSystem, BaseType type, Resource res, boolean replaceSystemURIsWithRDFURIs)
        throws Exception, URISyntaxException
    {
		// Names this method in the tracer's call and endCall entries.
		String _source = Tracer.getSource(this, "handleObjectType");
		// Summary used only for tracing. It is built before the null check so that a null type
		// system is still logged before Preconditions throws.
		String tsState =
			(typeSystem == null) ? "NULL TS!" : String.format("TS for project %s config %s", typeSystem.getProjectUrl(), typeSystem.getConfiguration());
		get_tracer().call(_source, typeConceptUri, projectUrl, tsState, type, res, replaceSystemURIsWithRDFURIs);
		// Throws NullPointerException on a null type system; every later step reads from it.
		Preconditions.checkNotNull(typeSystem);
		
        // Every triple is added to the model that owns res, and that same model is returned, so
        // the caller's resource and the result share one model.
        Model model = res.getModel();
        
        // populate object type resource
        
        String title = type.getTitle();
        // A null title adds no triple; otherwise the title is stored as an XML literal.
        if(title!=null){
            res.addProperty(DCTerms.title,
                            title,
                            XMLLiteralType.theXMLLiteralType);
        }
        
        // add "oslc:describes" property for each primary artifact format
        addDescribesForEachArtifactType(model, typeSystem, res);
        
        // add attributes
        
        get_tracer().debug("Processing attributes");
        // Only ObjectType instances contribute attribute properties; any other BaseType goes
        // straight on to the link properties. Regular attributes come first, then system
        // attributes; a URL found in both lists is processed twice.
        if(type instanceof ObjectType) { // Objects and Link types are pairs of resources, with the former pointing to the latter
	        List<String> attributes = new ArrayList<String>();
	        attributes.addAll(((ObjectType) type).getHasAttributes());
	        attributes.addAll(((ObjectType) type).getHasSystemAttributes());
	        for (String attributeUrl : attributes) {

				// Now we try and get AttributeDefinition objects for the diverse categories of attributes, starting with
				// those as specified in the Types Data.
	            AttributeDefinition attrDef = typeSystem.getAttributeDefinition(attributeUrl);
	            get_tracer().debug("Processing attribute "+attributeUrl, attrDef);
	            // Not in the type system, so fall back to a storage lookup. A stored resource that
	            // is not an AttributeDefinition leaves attrDef null.
	            if (attrDef == null) {
	            	// We have not found the AttributeDefinition yet. We fall back on the system capability where
	            	// we retrieve the attribute from storage.
	            	try {
						get_tracer().debug("Attribute not present in the type system; trying to retrieve from storage", attributeUrl, projectUrl, configurationURI);
						BaseType baseType = getTypeResource(attributeUrl, projectUrl, configurationURI);
						if (baseType instanceof AttributeDefinition) {
							attrDef = (AttributeDefinition) baseType;
						}
					} catch (NotFoundException e) {
						// we will check below whether we found the resource
						attrDef = null;
					} catch (GoneException e) {
						// we will check below whether we found the resource
						attrDef = null;
					}
	            	// An attribute that cannot be resolved is logged and skipped; the rest of the
	            	// shape is still built.
	            	if (attrDef == null) {
	            		_logger.error("Could not process attribute " + attributeUrl);
	            		continue;
	            	}
	            }
	            // The sameAs is read only when system URIs are being replaced or the attribute is
	            // well known. Otherwise it stays null, so the exclusion check never matches it and
	            // createPropertyFromAttribute keeps the attribute's own URL.
	            String attrDefSameAs = null;
	            boolean isWellKnown = typeSystem.getWellKnownAttributeDefinition(attributeUrl)!= null;
	            if (replaceSystemURIsWithRDFURIs || isWellKnown) {
	            	attrDefSameAs = attrDef.getSameAs();
	            }
	            // A null sameAs is never in the exclusion set, so such attributes always pass this
	            // check.
	            if(!ShapeHelper.attributesToExcludeFromAllShapes.contains(attrDefSameAs)){
		            // construct oslc property of responseNode
		            Resource oslcPropertyRes =
		                createPropertyFromAttribute(model,
		                                            attrDef, 
		                                            attrDefSameAs,
		                                            projectUrl, 
		                                            typeSystem,
		                                            typeConceptUri,
		                                            replaceSystemURIsWithRDFURIs);
		            // createPropertyFromAttribute returns null when the attribute's range type is
		            // missing from the type system; only a warning is logged.
		            if(oslcPropertyRes==null){
		                _tracer.warn("Could not create the property for attribute definition "+attributeUrl);
		            } else {
		                res.addProperty(OSLCModel. property, 
		                                oslcPropertyRes);
		            }
	            }
	        }
        }
        
        // add link properties
        List<String> unsupportedLinkTypes = DiscoveredLinksUtil.getUnsupportedLinkTypesIfOpt_In(projectUrl);
        // Every link type in the project's types feed becomes an oslc:property of this shape,
        // whichever object type is being described.
        List<String> linkTypeUrls = typeSystem.getTypesFeed().getTypeUrlsForRdfType(RRMType.LinkType.getURI());
        get_tracer().debug("Processing link types", typeSystem.getTypesFeed());
        for (String linkUrl : linkTypeUrls) {
            LinkType linkType = typeSystem.getLinkType(linkUrl);
            // A feed URL with no link type behind it is skipped.
            if(linkType==null) continue; // Error in JFS/TS; they reported there's no link type for the url they have
            // Absent only when both the subject-to-object label and the title are blank; in that
            // case no dcterms:title is added.
            Optional<String> linkTitle = getLabelToUseForOSLCPropertyForLink(linkType);
			// nullToEmpty makes these three values never null. The description triple is therefore
			// always written, possibly empty, and a missing sameAs becomes "", which matches none
			// of the equals checks below.
			String linkDesc = Strings.nullToEmpty(linkType.getDescription());
			String linkDcType = Strings.nullToEmpty(linkType.getDctermsType());
			String linkSameAs = Strings.nullToEmpty(linkType.getSameAs());

			// Unsupported link types are dropped before their property node is created.
			if (linkSameAs != null && unsupportedLinkTypes.contains(linkSameAs)) {
				continue;
			}

            get_tracer().debug("Link type "+linkUrl, linkUrl, linkTitle, linkDesc, linkDcType, linkSameAs);
            // Each link property is zero-or-many, a Reference and resource-valued; range, name and
            // definition depend on the kind of link below.
            Resource linkProp = model.createResource(OSLCModel. propertyResource);
			maybeAddProperty(linkProp, DCTerms.title, linkTitle, XMLLiteralType.theXMLLiteralType); 
            linkProp.addProperty(OSLCModel. occurs, model.createResource("http://open-services.net/ns/core#Zero-or-many"));
            linkProp.addProperty(DCTerms.description, linkDesc, XMLLiteralType.theXMLLiteralType);
            linkProp.addProperty(OSLCModel. valueType, OSLCModel. resourceValueType);
            linkProp.addProperty(OSLCModel. representation, model.createResource("http://open-services.net/ns/core#Reference"));

            String name = null;
            String definition = null;
            // OSLC link types take their name and definition from the sameAs URI. The range comes
            // from which well-known link the sameAs names.
            if (linkType.isOSLCLinkType()) {
                // The name is the local name of the sameAs URI, for example "x" for a URI ending
                // in "#x".
                URIUtil.ParsedURI sa = URIUtil.parse(linkSameAs);
                name = sa.getLocalName();
                definition = linkSameAs;
                // validatedBy links point to QM test cases and test plans.
                if(OSLCModel.validatedBy20.getURI().equals(linkSameAs)){
                    linkProp.addProperty(OSLCModel.range, model.createResource("http://open-services.net/ns/qm#TestCase"));
                    linkProp.addProperty(OSLCModel.range, model.createResource("http://open-services.net/ns/qm#TestPlan"));
                } else if (OSLCModel.implementedBy20.getURI().equals(linkSameAs)
                           || OSLCModel.affectedBy.getURI().equals(linkSameAs)
                           || OSLCModel.trackedBy.getURI().equals(linkSameAs)){
                	linkProp.addProperty(OSLCModel. range, model.createResource("http://open-services.net/ns/cm#ChangeRequest"));
                	linkProp.addProperty(OSLCModel. range, model.createResource("http://open-services.net/ns/cm-x#Plan"));
				} else if (isDMLink(linkSameAs)) {
					if (!replaceSystemURIsWithRDFURIs) {
						linkProp.addProperty(OSLCModel.hidden, Boolean.TRUE.toString(), XSDDatatype.XSDboolean);
					}
				} else if (isRMOSLCLink(linkSameAs)) {
					addRMRanges(linkProp);
				}				
            } else {
				// Non-OSLC link types always get the RM ranges, and by default use their own URL
				// for name and definition.
				addRMRanges(linkProp);
				URIUtil.ParsedURI sa = URIUtil.parse(linkUrl);
				name = sa.getLocalName();
				definition = linkUrl;
				boolean predefinedLinkType = isPredefinedLinkType(typeSystem, linkUrl, linkType);
				// The sameAs replaces the link's URL only when system URIs are replaced or the
				// link type is well known in the type system, and only when the sameAs is
				// non-empty. isPredefinedLinkType cannot be true through isOSLCLinkType here,
				// because that case took the other branch.
				if ((replaceSystemURIsWithRDFURIs || predefinedLinkType) && (linkSameAs != null && !linkSameAs.isEmpty())) {
                    sa = URIUtil.parse(linkSameAs);
                    name = sa.getLocalName();
                    definition = linkSameAs;
                }
            }
            // Name and definition are written last because both branches above decide them.
            linkProp.addProperty(OSLCModel.propertyDefinition,  model.createResource(definition));
            linkProp.addProperty(OSLCModel. name, name);
            res.addProperty(OSLCModel. property, linkProp);
        }
        
        // add oslc:instanceShape property of responseNode
        
        Resource oslcProp = model.createResource(OSLCModel. propertyResource);
        oslcProp.addProperty(OSLCModel. name, OSLCModel. instanceShape.getLocalName());
        oslcProp.addProperty(OSLCModel. occurs, model.createResource("http://open-services.net/ns/core#Exactly-one"));
        oslcProp.addProperty(OSLCModel. allowedValue, model
                      .createResource(typeConceptUri));
        oslcProp
                      .addProperty(OSLCModel. propertyDefinition, OSLCModel. instanceShape);
        oslcProp.addProperty(OSLCModel. valueType, OSLCModel. resourceValueType);
        res.addProperty(OSLCModel. property, oslcProp);
        
        // add extra properties
        get_tracer().debug("Adding process properties", res);
        // Process, access-control, service-provider and component triples are the same for every
        // object type.
        addProcessProperties(res); 
        
		get_tracer().debug("Adding acp:accessControl triple");
        // Points the shape at the project's access-control URL built by getAccessControlUrl.
        res.addProperty(OSLCModel. accessControl, model.createResource(getAccessControlUrl(projectUrl)));
        
        // add the service provider info
        get_tracer().debug("Adding service provider info", res, projectUrl);
        // The service provider is the project's service descriptor URL.
        addServiceProviderInfo(res, projectUrl);
        
        // add component property
        get_tracer().debug("Adding CM Component info");
        // Declares the component property; the component value itself is added below.
        addComponentProperties(res);
        
        // Can throw for global configurations when the global configuration application does not
        // answer or no component is found; see computeComponentForGc.
        String componentUri = computeComponentForConfiguration(configurationURI, typeConceptUri);
        // Will only be added when uri is not null
        addComponent(res, componentUri);
        
        // Change rdfs:comment -> dcterms:description
        addDescriptionAsDctermsDescription(type, res);
        
        get_tracer().endCall(_source);
        return model;
    }

	/**
	 * A local configuration takes its component from the configuration cache. Any other URI is
	 * treated as a global configuration, whose lookup throws instead of returning null.
	 */
	private static String computeComponentForConfiguration(String configurationURI, String typeConceptUri) {
        IConfigurationCacheService ccs = (IConfigurationCacheService) Activator
                .getInstance().getService(IConfigurationCacheService.class);
        String componentUri;
        if (ccs.isLocalConfiguration(configurationURI)) {
        	// Local configuration: take its component; for a global configuration the component is computed below
            componentUri = ccs.getComponent(configurationURI);
        } else {
            componentUri = computeComponentForGc(configurationURI, typeConceptUri, ccs);
        }
		return componentUri;
	}

	/**
	 * There are three failure outcomes. No answer from the global configuration application throws
	 * GcAppUnavailableException. An answer of "not a global configuration" throws
	 * RuntimeException. A global configuration with no component for the concept also throws
	 * RuntimeException.
	 */
	private static String computeComponentForGc(String configurationURI, String typeConceptUri,
			IConfigurationCacheService ccs) {
		IGlobalConfigurationService gcs = (IGlobalConfigurationService) Activator
                .getInstance().getService(IGlobalConfigurationService.class);
		// An absent Optional means the global configuration application gave no answer, which is
		// different from answering false.
		final Optional<Boolean> isGC = gcs.isGlobalConfigationUri(configurationURI);
		if (isGC.isPresent()) {
			// the GC application answered; the URL must be a GC URL
			if (isGC.get().booleanValue()) {
				// The component lookup is scoped to this global configuration and to the type's
				// concept URI.
				QueryScopeParameters qp = new QueryScopeParameters();
		        qp.setGlobalConfigurationUri(configurationURI);
		        qp.setConceptUri(typeConceptUri);
		        Optional<String> componentUriOpt = ccs.getComponentForConceptInGlobalConfiguration(qp);
		        if (componentUriOpt.isPresent()) {
		            return componentUriOpt.get();
				}
		        throw new RuntimeException(String.format("Could not compute the Component for Type URL <%s> given the configuration URL <%S>.", typeConceptUri, configurationURI));
			}
			throw new RuntimeException(String.format("Given URL <%s> is not a GC URL but a GC URL was expected.", configurationURI));
		}
		throw new GcAppUnavailableException(configurationURI);
	}
	
    /**
     * Adds a typed literal only when the Optional holds a value, so a missing label adds no
     * triple.
     */
    private static void maybeAddProperty(Resource res, Property property, Optional<String> value, RDFDatatype datatype) {
        if(value.isPresent()) {
            res.addProperty(property, value.get(), datatype);
        }
    }

    /**
     * Used for attribute and link type definitions: a plain rdfs:comment, skipped when the
     * description is null or blank.
     */
    protected static void addDescriptionAsRdfsComment(BaseType attributeDef, Resource oslcResource) {
        String comment = attributeDef.getDescription();
        if(!CharUtil.isNullOrBlank(comment)) {
            oslcResource.addProperty(OSLCModel. rdfsComment, comment);
        }
    }
    /**
     * Used for object-type shapes: the description is added as a typed literal from the Java
     * string, skipped when null or blank.
     */
    private static void addDescriptionAsDctermsDescription(BaseType typeSource, Resource oslcResource) {
        String comment = typeSource.getDescription();
        if(!CharUtil.isNullOrBlank(comment)) {
            Literal literalDescription = oslcResource.getModel().createTypedLiteral( comment );
            oslcResource.addProperty( DCTerms. description, literalDescription );
        }
    }

    /**
     * Builds the triples for an Attribute Type Definition or a LinkType Shape
     * 
     * @param typeConceptUri
     *            - concept uri for the type
     * @param typeSystem
     *            - type system object
     * @param res
     *            - parent node
     * @param rdfTypeURI
     *            - resource Type URL
     * @return
     */
	public Model handleAttributeTypeDefinition(String typeConceptUri, IProjectTypeSystem typeSystem, Resource res,
			boolean replaceSystemURIsWithRDFURIs, String rdfTypeURI) {
		// Names this method in the tracer's entries.
		String _source = Tracer.getSource(this, "handleAttributeTypeDefinition");
		String tsState =
			(typeSystem == null) ? "NULL TS!" : String.format("TS for project %s config %s", typeSystem.getProjectUrl(), typeSystem.getConfiguration());
		get_tracer().call(_source, typeConceptUri, tsState, res, replaceSystemURIsWithRDFURIs, rdfTypeURI);
		// Throws NullPointerException on a null type system.
		Preconditions.checkNotNull(typeSystem);

		Model model = res.getModel();

		// The type is read again by concept URI from the type system, not passed in, so it
		// reflects the type system's state at this moment.
		BaseType type = typeSystem.getType(typeConceptUri);

		// obtaining information isn't quite obvious; this can be a
		// check when things change between request and now:
		get_tracer().debug("Retrieved from TS the attribute definition resource for " + typeConceptUri, type);
		// A missing type is logged, and then checkNotNull throws NullPointerException with a
		// message, so no triples are written.
		if (type == null) {
			_logger.error("Null attribute definition returned from TS for " + typeConceptUri);
			Preconditions.checkNotNull(type, "Unexpected null attribute definition resource");
		}

		// Link types get subject-to-object and inverse labels; every other type gets its title.
		addLabels(res, type, rdfTypeURI);
		
		addDescriptionAsRdfsComment(type, res);
		
		// owl:sameAs is added only for attribute definitions and link types, and only when the
		// sameAs is not blank.
		if (RRMType.AttributeDefinition.getURI().equals(rdfTypeURI) || RRMType.LinkType.getURI().equals(rdfTypeURI)) {
			// add attribute definition sameAs
			String sameAs = type.getSameAs();
			get_tracer().debug("SameAs for attribute definition resource is " + sameAs);
			if (!CharUtil.isNullOrBlank(sameAs))
				res.addProperty(OWL.sameAs, model.createResource(sameAs));
		}
		
		// Adds nothing unless the type is an AttributeType with list items.
		addEnumInfo(model, type, replaceSystemURIsWithRDFURIs);
		
		get_tracer().debug("Adding acp:accessControl to model");
        // Access control and service provider use the type system's project URL, not a URL passed
        // by the caller.
        res.addProperty(OSLCModel. accessControl, 
        		model.createResource(getAccessControlUrl(typeSystem.getProjectUrl())));
        
        get_tracer().debug("Adding service provider info to model");
        // add the service provider info
        addServiceProviderInfo(res, typeSystem.getProjectUrl());
        
        get_tracer().debug("Adding CM Component info to model");
        // add component
        String componentUri = computeComponentForConfiguration(typeSystem.getConfiguration(), typeConceptUri);
        // Will only be added when uri is not null
        addComponent(res, componentUri);

		get_tracer().endCall(_source);
		return model;
	}
	
	/**
	 * Each enumeration member becomes its own resource in the model, not linked to the shape
	 * resource. Without a sameAs the member's URL is used. With a sameAs and the flag set, the
	 * sameAs URI replaces it. With a sameAs and the flag clear, the URL is kept and owl:sameAs
	 * points to the sameAs.
	 */
	protected void addEnumInfo(Model model, BaseType baseType, boolean replaceSystemURIsWithRDFURIs) {
		if (!(baseType instanceof AttributeType)) {
			return;
		}
		AttributeType attributeType = (AttributeType)baseType;
		List<ListItem> enumEntries = attributeType.getListItems();
		get_tracer().debug("Retrieved enumeration triple from attribute def resource", enumEntries);
		// A null list of items adds nothing.
		if(enumEntries!=null) {
			for (ListItem enumEntry : enumEntries) {
				get_tracer().debug("Getting SameAs for enumeration member ", enumEntry);
				String sameAs = enumEntry.getSameAs();
				get_tracer().debug(enumEntry.getUrl()+" enumeration member has sameAs "+sameAs);
				Resource enumRes;
				if(sameAs==null){
					enumRes = model.createResource(enumEntry.getUrl());
				} else if (replaceSystemURIsWithRDFURIs) {
					enumRes = model.createResource(sameAs);
				} else {
					enumRes = model.createResource(enumEntry.getUrl());
					enumRes.addProperty(OWL.sameAs, model.createResource(sameAs));
				}
				
				String liLabel = enumEntry.getTitle();
				get_tracer().debug("Member title is "+liLabel);
				// Blank or null titles add no label; a null value adds no rdf:value.
				if(liLabel!=null&&!liLabel.trim().isEmpty()) {
					enumRes.addProperty(OSLCModel.rdfsLabel, liLabel);
				}
				
				String value = enumEntry.getValue();
				get_tracer().debug("Member value is "+value);
				if(value!=null){
					enumRes.addProperty(RDF.value, value);
				}
			}
		}
	}
	
	/**
	 * When rdfTypeURI is the link type URI, the BaseType must be a LinkType, because it is cast
	 * without a check. The label falls back from subject-to-object label to title. The
	 * object-to-subject label becomes oslc:inverseLabel when not blank.
	 */
	protected static void addLabels(Resource res, BaseType attributeDef, String rdfTypeURI) {
		String label = null;
		if(RRMType.LinkType.getURI().equals(rdfTypeURI)) {
			LinkType linkType = (LinkType)attributeDef;
			label = linkType.getSubjectToObjectLabel();
			if(CharUtil.isNullOrBlank(label)) {
				// TODO: are you sure you want to use a main label for this?
				label = linkType.getTitle();
			}
			String inverseLabel = linkType.getObjectToSubjectLabel();
			if(!CharUtil.isNullOrBlank(inverseLabel)) {
				res.addProperty(OslcCoreV20.inverseLabel, inverseLabel);
			}
		} else {
			label = attributeDef.getTitle();
		}
		// An empty or whitespace label adds no rdfs:label.
		if(label!=null && !label.trim().isEmpty()) {
			res.addProperty(RDFS.label, label);
		}
	}
	
	/**
	 * Writes the tracer's error trace, then the debug helper's details when the tracer has one.
	 */
	public void traceError(){
    	get_tracer().traceError();
    	VersionDebugInfo vdi = get_tracer().getHelper();
    	if(vdi!=null)
    		vdi.logDetails();
	}
	
	/**
	 * Declares oslc:process as a zero-or-many, resource-valued reference property with the process
	 * shape and process range.
	 */
	private static void addProcessProperties(Resource res) {
        Model model = res.getModel();
        Resource processProp = model.createResource(OSLCModel. propertyResource);
        processProp.addProperty(OSLCModel. name, OSLCModel. process.getLocalName(), XSDDatatype.XSDstring);
        processProp.addProperty(OSLCModel. occurs, model.createResource("http://open-services.net/ns/core#Zero-or-many"));
        processProp.addProperty(OSLCModel. propertyDefinition,  OSLCModel. process);
        processProp.addProperty(OSLCModel. representation,  OSLCModel. reference);
        processProp.addProperty(OSLCModel. valueType,  OSLCModel. resourceValueType);
        processProp.addProperty(OSLCModel. valueShape,  OSLCModel. procesShape );
        processProp.addProperty(OSLCModel. range,  OSLCModel. process);
        res.addProperty(OSLCModel. property,  processProp);
    }

    /**
     * Points the shape at the project's service descriptor URL from OSLCUtil.
     */
    protected static void addServiceProviderInfo(Resource res, String projectUrl) {
        res.addProperty(OSLCModel. serviceProvider, res.getModel()
                        .createResource(OSLCUtil.getProjectServiceDescriptorUrl(projectUrl)));
    }

    /**
     * Declares the component property as a read-only, zero-or-one reference whose range is the
     * component class.
     */
    private static void addComponentProperties(Resource res) {
        Model model = res.getModel();
        Resource componentProp = model.createResource(OSLCModel. propertyResource);
        componentProp.addProperty(OSLCModel. propertyDefinition, OslcConfig.component);
        componentProp.addProperty(OSLCModel. name, OslcConfig.component.getLocalName(), XSDDatatype.XSDstring);
        componentProp.addProperty(OSLCModel. valueType, OSLCModel. resourceValueType);
        componentProp.addProperty(OSLCModel. range, OslcConfig.ComponentClass);
        componentProp.addProperty(OSLCModel. representation,  OSLCModel. reference);
        componentProp.addProperty(OSLCModel. occurs, model.createResource("http://open-services.net/ns/core#Zero-or-one"));
        componentProp.addProperty(OSLCModel. readOnly, model.createTypedLiteral(true));
        res.addProperty(OSLCModel. property,  componentProp);
    }
    
    /**
     * A null component adds no triple; callers rely on this when no component is known.
     */
    protected static void addComponent(Resource resDest, String component) {
        if(component!=null) {
            resDest.addProperty(OslcConfig.component, resDest.getModel().createResource(component));
        }
    }

	/**
	 * Concatenates the front-side URL, the access-control fronting name and the project URL made
	 * relative to the project areas URL. For front-side URL F, name N and relative path P, the
	 * result is F/N/P.
	 */
	protected static String getAccessControlUrl(String projectURL) {		
		IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);
		StringBuilder url = new StringBuilder();
		url.append(config.getRDMFrontSideURL());
		url.append("/");
		url.append(RRCConstants.Service.AccessControl.getFrontingName());
		url.append("/");
		url.append(RelativeUriUtil.getRelativeUri(projectURL, config.getJFSProjectAreasUrl()));
		return url.toString();
	}
	
	/**
	 * Prefers the subject-to-object label and falls back to the title. Absent only when both are
	 * null or blank.
	 */
	private static Optional<String> getLabelToUseForOSLCPropertyForLink(LinkType linkType) {		
		String subjectToObjectLabel = linkType.getSubjectToObjectLabel();
		if(CharUtil.isNullOrBlank(subjectToObjectLabel)) {
			subjectToObjectLabel = linkType.getTitle();
			if(CharUtil.isNullOrBlank(subjectToObjectLabel)) {
				return Optional.absent();
			}
		}
		return Optional.of(subjectToObjectLabel);
	}
	
    /**
     * Builds one oslc:property node for an attribute. It returns null only when the attribute's
     * range is set but the type system has no type for it.
     */
    private Resource createPropertyFromAttribute(Model model, 
                                                 AttributeDefinition attrDef, 
                                                 String defSameAs,
                                                 String projectUrl,
                                                 IProjectTypeSystem typeSystem,
                                                 String requestUriString,
						 boolean replaceSystemURIsWithRDFURIs) throws Exception {
		String _source = Tracer.getSource(this, "createPropertyFromAttribute");
		String tsState =
			(typeSystem == null) ? "NULL TS!" : String.format("TS for project %s config %s", typeSystem.getProjectUrl(), typeSystem.getConfiguration());
		get_tracer().call(_source, model, attrDef, defSameAs, projectUrl, tsState, requestUriString, replaceSystemURIsWithRDFURIs);
		Preconditions.checkNotNull(typeSystem);
		
        // By default the attribute's own URL is the property definition; a well-known sameAs may
        // replace it below.
        String propertyDefinition = attrDef.getUrl();
        String occurs = null;
        String valueType = null;
        // Two sameAs values also fix the cardinality. A system attribute whose sameAs is
        // dcterms:description becomes description, zero-or-one. A non-system attribute whose
        // sameAs is dcterms:title becomes title, exactly-one. Any other sameAs keeps the URL here,
        // but getOSLCProperty still uses the sameAs for name and definition.
        if(!CharUtil.isNullOrBlank(defSameAs)) {
            // determine propertyDefinition target based on sameAs
            if(typeSystem.isSystemAttribute(attrDef.getUrl())){
                if(DCTerms.description.getURI().equals(defSameAs)){
                    propertyDefinition = defSameAs;
                    occurs = "http://open-services.net/ns/core#Zero-or-one";
                }
            } else {
                if(DCTerms.title.getURI().equals(defSameAs)){
                    propertyDefinition = defSameAs;
                    occurs = "http://open-services.net/ns/core#Exactly-one";
                }
            }
        }
        
        // Without a fixed cardinality, occurs follows the mandatory and multi-valued flags through
        // calculateOccurs.
        if(occurs==null){
            boolean mandatory = attrDef.isMandatory();
            boolean multiValued = attrDef.isMultiValued();
            occurs = calculateOccurs(mandatory, multiValued);
        }
        
        String typeSameAs = null;
        
        // get the type that the attribute definition points to, it may be a data type or enumeration
        
        String rangeUri = attrDef.getRange();
        List<ListItem> enumEntries = null;
        if(rangeUri!=null){
            BaseType typeRes = typeSystem.getType(rangeUri);
            // A missing range type aborts the whole property, and the caller logs a warning.
            if(typeRes==null) {
                _tracer.warn("TS returned null data type for "+rangeUri);
                return null;
            }
            typeSameAs = typeRes.getSameAs();
            // An enumeration with a list of items is resource-valued. An enumeration whose list is
            // null falls through to the attribute type's own value type.
            if(typeRes instanceof AttributeType){
            	AttributeType attributeType = (AttributeType)typeRes;
            	if(attributeType.isEnumeration()) {
            		enumEntries = attributeType.getListItems();
                }
            	if (enumEntries != null) {
                    valueType = "http://open-services.net/ns/core#Resource";
                }
            }
            // A non-enumeration takes its value type from the attribute type.
            if (valueType == null) {
            	AttributeType attributeType = (AttributeType)typeRes;
            	if (attributeType != null) {
                	valueType = attributeType.getValueType();
            	}
            }
        }
        
        AttributeDefinition.DefaultValue defaultValue = null;
        // A default value is used only when the value type is known.
        if(valueType!=null) {
            // TODO: replace JFS URI for type with RDF URI
        	if (enumEntries != null) {
	        	// localize enumeration entries
	        	AttributeDefinition.DefaultValue r = attrDef.getDefaultValue();
	        	// For enumerations, only resource-valued defaults are kept; a literal default is
	        	// dropped.
	        	if (r != null && r.isResource) {
	        		defaultValue = r;
	        		// The default is replaced by the sameAs of the list item whose value equals
	        		// it. For example, a default "v2" with items v1 and v2, where v2 has sameAs
	        		// S2, becomes resource S2. With no matching item, or a matching item without a
	        		// sameAs, the original default is kept.
	        		if (replaceSystemURIsWithRDFURIs) {
	        			// we have a default value that is resource-valued and we need all resource-valued values to be retrieved using RDF URIs
	        			String defaultSameAs = null;
	        			for (ListItem listItem : enumEntries) {
	        				if (listItem.getValue() != null && listItem.getValue().equals(defaultValue.value)) {
	        					defaultSameAs = listItem.getSameAs();
	        					break;
	        				}
	        			}
	        			if (defaultSameAs != null) {
	        				defaultValue = new AttributeDefinition.DefaultValue(defaultSameAs, true);
	        			}
	        		}
	        	}
        	} else {
        		// Non-enumeration defaults are passed on as they are, resource or literal.
        		defaultValue = attrDef.getDefaultValue();
        	}
        }
        String title = attrDef.getTitle();
        String desc = attrDef.getDescription();
        // readOnly is always false from this caller.
        Resource oslcProp = getOSLCProperty(typeSystem.getProjectUrl(), model, 
                                            requestUriString,
                                            title, desc, occurs,
                                            defaultValue, 
                                            rangeUri, 
                                            propertyDefinition,
                                            valueType,
                                            enumEntries, 
                                            false,
                                            defSameAs,
                                            typeSameAs,
					    replaceSystemURIsWithRDFURIs);
		get_tracer().endCall(_source);
		return oslcProp;
    }
    
    /**
     * mandatory and multi-valued gives One-or-many; mandatory alone gives Exactly-one;
     * multi-valued alone gives Zero-or-many; neither gives Zero-or-one.
     */
    private static String calculateOccurs(boolean mandatory, boolean multiValued) {
        String occurs = "http://open-services.net/ns/core#Zero-or-one";
        if (mandatory) {
            if (multiValued)
                occurs = "http://open-services.net/ns/core#One-or-many";
            else
                occurs = "http://open-services.net/ns/core#Exactly-one";
        } else {
            if (multiValued)
                occurs = "http://open-services.net/ns/core#Zero-or-many";
        }
        return occurs;
    }
    
    /**
     * Assembles the oslc:property node from values already resolved by
     * createPropertyFromAttribute; range is the attribute's range URI.
     */
    private Resource getOSLCProperty(String projectURL,
                                     Model shapeModel, 
                                     String resourceURL,
                                     String name, String desc,
                                     String occurs,
                                     AttributeDefinition.DefaultValue defaultValue, 
                                     String range,
                                     String propertyDefinition, 
                                     String valueType,
                                     List<ListItem> enumEntries, 
                                     boolean readOnly,
                                     String sameAsRes, 
                                     String typeSameAs,
				     boolean replaceSystemURIsWithRDFURIs) throws Exception
    {
		String _source = Tracer.getSource(this, "getOSLCProperty");
		get_tracer().call(_source, projectURL, shapeModel, resourceURL, name, desc, occurs, defaultValue, range, propertyDefinition, valueType, enumEntries, readOnly, sameAsRes, typeSameAs, replaceSystemURIsWithRDFURIs);
        // construct oslc:property node and add attributes from the attribute node
        Resource oslcProp = shapeModel.createResource(OSLCModel. propertyResource);
        // oslc:name is the local name of the sameAs when there is one, otherwise of the property
        // definition. No name is written when propertyDefinition is null.
        if (propertyDefinition != null) {
            if(sameAsRes==null){
                oslcProp.addProperty(OSLCModel. name,
                                     URIUtil.parse(propertyDefinition).getLocalName());
            } else {
                oslcProp.addProperty(OSLCModel. name,
                                     URIUtil.parse(sameAsRes).getLocalName());
            }
        }

        // The title and description are stored as XML literals.
        if (name != null) {
            oslcProp.addProperty(DCTerms. title, name,
                                 XMLLiteralType.theXMLLiteralType);
        }

        if (desc != null) {
            oslcProp.addProperty(DCTerms. description, desc,
                                 XMLLiteralType.theXMLLiteralType);
        }

        if (occurs != null)
            oslcProp.addProperty(OSLCModel. occurs, shapeModel.createResource(occurs));
        if (defaultValue != null)
        {
			// A resource default with a null or blank URI is skipped. A literal default is typed
			// by looking up the value type URI in Jena's TypeMapper, and is skipped when it is
			// whitespace only.
			if (defaultValue.isResource) {
				String uri = defaultValue.value;
				if (uri != null && !uri.trim().isEmpty()) {
					oslcProp.addProperty(OSLCModel.defaultValue, shapeModel.createResource(defaultValue.value));
				}
			} else {
				String lexicalForm = defaultValue.value;
				if (!lexicalForm.trim().isEmpty()) {
					RDFDatatype dataType = TypeMapper.getInstance().getTypeByName(valueType);
					oslcProp.addProperty(OSLCModel.defaultValue, lexicalForm, dataType);
				}
			}
		}

        // Written as the plain string "true".
        if (readOnly)
            oslcProp.addProperty(OSLCModel. readOnly, Boolean.TRUE.toString());

        // range is required externally, for enums if the range would not be included for the propertyDefinition triple it would be 
        // a different thing. ( Same range attribute for two different attributes )
		if (range != null) {
			// Enumerations use the enumeration type's URI as the range. A non-enumeration whose
			// type sameAs is the well-known User type gets foaf:Person and Reference. Any other
			// resource-valued type gets its sameAs as the range when that differs from the value
			// type. Literal types get no range.
			if (enumEntries != null) {
				// TODO: replace only by RDF URL depending on the Accept header value
				oslcProp.addProperty(OSLCModel.range, shapeModel.createResource(range));
			} else if (typeSameAs != null) { // NOT an enumeration
				if (RRMType.WellKnownAttributeType.User.getResource().getURI().equals(typeSameAs)) {
					oslcProp.addProperty(OSLCModel.range, shapeModel.createResource(FOAF.Person.getURI()));
					oslcProp.addProperty(OSLCModel.representation,
							shapeModel.createResource("http://open-services.net/ns/core#Reference"));
				} else if (!typeSameAs.equals(valueType) && "http://open-services.net/ns/core#Resource".equals(valueType)) {
					// TODO: replace only by RDF URL depending on the Accept header
					// value
					oslcProp.addProperty(OSLCModel.range, shapeModel.createResource(typeSameAs));
				}
			}
		}
        // The PrimaryText sameAs maps to the jazz_rm primary text term. Otherwise the definition
        // is the sameAs when present, or else the property definition.
        if(RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getURI().equals(sameAsRes)) {
            oslcProp.addProperty(OSLCModel. propertyDefinition, OSLCModel.jazz_rmPrimarytext);
        } else if(sameAsRes==null){
            oslcProp.addProperty(OSLCModel. propertyDefinition, shapeModel.createResource(propertyDefinition));
        } else {
            oslcProp.addProperty(OSLCModel. propertyDefinition, shapeModel.createResource(sameAsRes));
        }

        // One allowedValues node lists the enumeration members. A member's sameAs is used only
        // when the flag is set; otherwise its URL is used, but only for members that have a value.
        // Members with neither are left out.
        if (enumEntries != null)
        {
            Resource allowedValues = shapeModel.createResource(OSLCModel. resourceAllowedValues);
            oslcProp.addProperty(OSLCModel. allowedValues , allowedValues);
            for (ListItem listItem : enumEntries)
            {
                String sameAs = null;
                // only overriding for resource-valued attributes at this point
                if (replaceSystemURIsWithRDFURIs) {
                	sameAs = listItem.getSameAs();
                }
                if (sameAs != null)
                {
                	// TODO: if not replacing with RDF URLs, add the RDF URL as the sameAs
                	// TODO: replace only by RDF URL depending on the Accept header value
                    allowedValues.addProperty(OSLCModel. allowedValue,  shapeModel.createResource(sameAs));
                } else if (listItem.getValue() != null)
                {
                    allowedValues.addProperty(OSLCModel. allowedValue, shapeModel.createResource(listItem.getUrl()));
                }
            }
        }

        // TODO: replace only by RDF URL depending on the Accept header value
        if(valueType!=null && !RRMType.WellKnownTypes.User.getURI().equals(valueType)) {
            oslcProp.addProperty(OSLCModel. valueType, shapeModel.createResource(valueType));
        }
		get_tracer().endCall(_source);
        return oslcProp;
    }
    
    /**
     * Each member of the artifact format enumeration becomes an oslc:describes value: its sameAs
     * if present, else its value, else nothing. The two requirement classes are always added, even
     * when no artifact format definition exists.
     */
    private void addDescribesForEachArtifactType(Model model, IProjectTypeSystem typeSystem, Resource res){
		String _source = Tracer.getSource(this, "addDescribesForEachArtifactType");
		String tsState =
			(typeSystem == null) ? "NULL TS!" : String.format("TS for project %s config %s", typeSystem.getProjectUrl(), typeSystem.getConfiguration());
		get_tracer().call(_source, model, tsState, res);
		Preconditions.checkNotNull(typeSystem);
		
        AttributeDefinition artifactFormatAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
        if(artifactFormatAttrDef!=null) {
            String artifactFormatsURI = artifactFormatAttrDef.getRange();
            if(artifactFormatsURI!=null) {
                AttributeType typeRes = typeSystem.getAttributeType(artifactFormatsURI);
                if(typeRes!=null && typeRes.isEnumeration()){
                    List<ListItem> enumItems = typeRes.getListItems();
                    for (ListItem enumItem : enumItems) {
                        String sameAs = enumItem.getSameAs();
                        if(sameAs!=null) {
                            // TODO: replace only by RDF URL depending on the Accept header value
                            res.addProperty(OSLCModel.describes, model.createResource(sameAs));
                        } else if(enumItem.getValue()!=null) {
                            res.addProperty(OSLCModel.describes, model.createResource(enumItem.getValue()));
                        }
                    }
                }
            }
        }
        res.addProperty( OSLCModel. describes, OSLCModel.requirementCollectionClass20);
        res.addProperty( OSLCModel. describes, OSLCModel.requirementClass20);
		get_tracer().endCall(_source);
    }
    
	/**
	 * True for OSLC link types and for link types the type system knows as well known.
	 */
	private static boolean isPredefinedLinkType(IProjectTypeSystem typeSystem, String linkUrl, LinkType linkType) {
		if (linkType.isOSLCLinkType()) {
			return true;
		} else if (typeSystem.getWellKnownLinkType(linkUrl) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Matches the sameAs against exactly five RM link URIs; null gives false.
	 */
	private static boolean isRMOSLCLink(String linkSameAs){
		if(linkSameAs==null){
			return false;
		} else if(OSLCLinkType.ElaboratedBy.getWellKnownURI().equals(linkSameAs)
				||OSLCLinkType.Elaborates.getWellKnownURI().equals(linkSameAs)
				||OSLCLinkType.Specifies.getWellKnownURI().equals(linkSameAs)
				||OSLCLinkType.SpecifiedBy.getWellKnownURI().equals(linkSameAs)
				||OSLCLinkType.References.getWellKnownURI().equals(linkSameAs)){
			return true;
		}
		return false;
	}
	
	/**
	 * A prefix match against the DM link types namespace; null gives false.
	 */
	private static boolean isDMLink(String linkSameAs){
		if(linkSameAs==null){
			return false;
		} else if (linkSameAs.startsWith(XmlNamespaces.DMLinkTypes.getURL())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Every RM link may point to a requirement, a requirement collection or any resource.
	 */
	private static void addRMRanges(Resource linkProp){
//		 TODO: localize based on Accept headers
		linkProp.addProperty(OSLCModel. range, OSLCModel.requirementClass20);
		linkProp.addProperty(OSLCModel. range, OSLCModel.requirementCollectionClass20);
		linkProp.addProperty(OSLCModel. range, OSLCModel. resourceValueType);
	}
    
	/**
	 * Retrieve type resource from storage
	 */
	protected BaseType getTypeResource(String typeUrl, String projectUrl, String configurationUri) {
		String _source = Tracer.getSource(this, "getTypeResource");
		get_tracer().call(_source, typeUrl, projectUrl, configurationUri);

		if (WorkflowTypeCache.isWorkflowUrl(typeUrl)) {
			IProjectTypeSystem projectTypeSystem = Activator.getInstance().getProjectTypeSystem(projectUrl, configurationUri);
			try {
				return projectTypeSystem.getType(typeUrl);
			} finally {
				get_tracer().endCall(_source);
			}
		}

		final ServiceParams params;
		// The 06-aware path scopes the lookup by configuration only; projectUrl is not used, and
		// the check-retrieve markers fill the changeset and item fields.
		if (RepositoryVersion.is06Aware()) {
			params = Storage06Params.builder().
					configurationUri(configurationUri).
					changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET).
					changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET).
					uri(typeUrl).
					item(Storage06Params.CHECK_RETRIEVE_ITEM).
				build();
		} else {
			// The older path retrieves as a preauthorized user, and sets project and configuration
			// only when they are not blank.
			params = new StorageParams().setPreauthorizedUser();
			if (!CharUtil.isNullOrBlank(projectUrl))
				((StorageParams)params).setProjectContext(projectUrl);
			if (!CharUtil.isNullOrBlank(configurationUri))
				((StorageParams)params).setConfigurationUri(configurationUri);

			((StorageParams)params).setURI(typeUrl);
		}
		
		// Exceptions from execute propagate; handleObjectType catches NotFoundException and
		// GoneException. The response adapter's result is cast to BaseType, and the caller checks
		// whether it is an AttributeDefinition.
		IServiceResponse response = IStorageService.RETRIEVE.create(params).execute();
		get_tracer().endCall(_source);
		return (BaseType) response.getAdapter(BaseType.class);    
	}

}
