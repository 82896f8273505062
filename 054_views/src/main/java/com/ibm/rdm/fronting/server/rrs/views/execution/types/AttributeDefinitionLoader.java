/*
 * Builds the AttributeDefinitionDetails for one query field. The constructor splits the field into
 * a uri and suffix and records whether the uri is internal or well-known and whether the query
 * spans projects. Within a single project, it also looks up the project-level definition and may
 * replace the uri with that definition's matching property. load then picks one case from this
 * stored state and fills the details through populateAttributeDefinition, which asks the type
 * model for range, enum, link and multi-valued facts.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.types;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.UriValue;
import com.ibm.rdm.rql.expr.visitor.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for loading AttributeDefinitionDetails
 */
class AttributeDefinitionLoader {

	private static Log logger = LogFactory.getLog(AttributeDefinitionLoader.class); 
	
	private static final String TAG_URI = XmlNamespaces.RRMNavigation.getURL() + "tag";
	
	private static final String USES_URI = XmlNamespaces.RRMNavigation.getURL() + "uses";
	
	/**
	 * Written in prefixed form, prefix plus ":artifact", and compared with the url as given; a
	 * match counts as a uses attribute, the same as USES_URI.
	 */
	private static final String COLLECTION_ARTIFACT_URI = XmlNamespaces.RRMCollection.getPrefix() + ":" + "artifact";

	
	private Context ctx;
		
	private String uri;
	
	private IViewExecutionWellKnownTypeModel wellKnownTypeModel;
	
	private IViewExecutionTypeModel typeModel;
	
	private IProjectTypeSystem typeSystem;
	
	/**
	 * Stays null for cross-project queries or when the type system has no resource for the uri;
	 * doLoad branches first on whether it is set.
	 */
	private Resource internalProjectLevelAd;

	private String suffix;

	private boolean crossProject;

	private boolean wellKnown;

	/**
	 * Computed from the suffix-free field uri before any matching-property swap, as is wellKnown.
	 */
	private boolean isInternalType;
	
	public AttributeDefinitionLoader(Context ctx, IViewExecutionTypeModel typeModel, IProjectTypeSystem typeSystem, FieldValue fv) {
		this.wellKnownTypeModel = ViewExecutionWellKnownTypeModel.getInstance();
		this.ctx = ctx;
		this.typeModel = typeModel;
		this.typeSystem = typeSystem;
		// Must run first, because the internal and well-known checks below read this.uri.
		extractUriFromField(fv);
		isInternalType = wellKnownTypeModel.isInternalType(this.uri);
		GenContext genContext = ((GenContext)ctx);
        crossProject = genContext.isCrossProject();
        wellKnown = wellKnownTypeModel.isWellKnownUri(uri);
        // The project-level lookup runs only for single-project queries, so cross-project loads
        // never take the project-AD branches in doLoad.
        if(! ((GenContext)ctx).isCrossProject())
		{
			try {
				IInternalHttpServiceExecutionContext context = genContext.getHttpContext();
				internalProjectLevelAd = typeSystem.getTypeSystemResourceByWellKnownUri(uri, context);
				if(internalProjectLevelAd != null) {
					// From here the reported url and later lookups use the matching property,
					// while isInternalType and wellKnown keep their values from the original uri.
					this.uri = getMatchingPropertyUri(genContext, internalProjectLevelAd, uri);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns the matching property uri of the project level attribute definition, or the given uri if it has none
	 * @param genContext
	 * @param internalProjectLevelAd
	 * @param uri
	 * @return the matching property uri or the given uri
	 */
	private String getMatchingPropertyUri(GenContext genContext, Resource internalProjectLevelAd, String uri) {
		// TODO: matching property is currently used for AD lookups. Is it always safe to
		// take the AD for a well-known uri?
		Statement matchingPropertyStmt = 
			internalProjectLevelAd.getProperty(RRMType.matchingProperty);
		// With no matching-property statement the caller's uri is kept unchanged.
		if(matchingPropertyStmt != null) {
			return matchingPropertyStmt.getResource().getURI();
		}
		return uri;
	}



	/**
	 * Wraps any failure of doLoad in a RuntimeException; the debug latency is logged in finally,
	 * so it is recorded even when loading throws.
	 */
	public AttributeDefinitionDetails load() {
        long t1 = System.currentTimeMillis();
        try {
            return doLoad();
        } catch(Exception e) {
            throw new RuntimeException(e);
        } finally {
            if(logger.isDebugEnabled()){
                long latency = System.currentTimeMillis() - t1;
                logger.debug("getAttributeDefinition took " + latency + "ms");
            }
        }
	}

	private AttributeDefinitionDetails doLoad() throws Exception {
		
		GenContext genContext = (GenContext)ctx;
		IInternalHttpServiceExecutionContext context = genContext.getHttpContext();
		AttributeDefinitionDetails ad = new AttributeDefinitionDetails();
		
		if(internalProjectLevelAd != null) {
			ad.setInternalUrl(internalProjectLevelAd.getURI());
		}
		// An indexed project-level property is reported as well-known but not physical, with its
		// type facts read from the project-level resource uri.
		if(internalProjectLevelAd != null && typeSystem.isJfsIndexProperty(internalProjectLevelAd.getURI(), context)) {
			populateAttributeDefinition(ctx, ad, true, false, uri, suffix, internalProjectLevelAd.getURI());
		} else {
		
		// cross project well-known uris are used as they are
		if(crossProject && wellKnown) {
			// No internal uri is passed, so type facts are looked up by the well-known uri itself.
			populateAttributeDefinition(ctx, ad, true, true, uri, suffix, null);
		}
		else if(internalProjectLevelAd != null) {
			populateAttributeDefinition(ctx, ad, true, true, uri, suffix, internalProjectLevelAd.getURI());
		} else	if(isInternalType) {
			// try to return the well-known url of the internal type
			RRMType.WellKnownAttributeDefinition wad = 
				this.typeSystem.getWellKnownAttributeDefinition(
						context, genContext.getDomainService(), uri);
            if(wad != null) {
                // The index check uses the internal uri, while the reported url becomes the
                // well-known definition's uri.
                if(typeSystem.isJfsIndexProperty(uri, context)) {
                    populateAttributeDefinition(ctx, ad, true, false, wad.getResource().getURI(), suffix, uri);
                } else {
                    populateAttributeDefinition(ctx, ad, false, true, wad.getResource().getURI(), suffix, uri);
                    // The alternate well-known url equals the url just set.
                    ad.setAltWellKnownUrl(wad.getResource().getURI());
                }

			} else {
				// if null, set the ad uri to the matching property uri.
				internalProjectLevelAd = typeSystem.getTypeResource(uri, context);
				String matchingProperty = uri;
				if(internalProjectLevelAd != null) {
					Statement matchingPropertyStmt = 
						internalProjectLevelAd.getProperty(RRMType.matchingProperty);
					if(matchingPropertyStmt != null) {
						matchingProperty = matchingPropertyStmt.getResource().getURI();
					}
				}
				populateAttributeDefinition(ctx, ad, false, true, matchingProperty, suffix, uri);
			}
		} else {
			// An unrecognised field is neither well-known nor physical.
			populateAttributeDefinition(ctx, ad, false, false, uri, suffix, null);
			// Overrides whatever range type populateAttributeDefinition found, so such fields are
			// always typed as xsd:string.
			ad.setType(XSDDatatype.XSDstring.getURI());
		}}
		return ad;
	}
	

	/**
	 * @param ctx
	 * @param ad
	 * @param wellKnown
	 * @param physical
	 * @param uri
	 * @param suffix
	 * @param internalUri
	 */
	private void populateAttributeDefinition(Context ctx, AttributeDefinitionDetails ad, boolean wellKnown, boolean physical, 
			String uri, String suffix, String internalUri) {
		ad.setWellKnown(wellKnown);
		ad.setUrl(uri);
		ad.setSuffix(suffix);
		ad.setPhysicalAttributeDefinition(physical);
		
		
		// Type facts come from internalUri when one is given; for example, in the indexed internal
		// case the well-known url is reported but facts are read from the internal uri.
		String lookupUri = internalUri == null ? uri : internalUri;
		
		String type = typeModel.getAttributeDefinitionRangeType(lookupUri, ctx);
		ad.setType(type);
		boolean isEnum = typeModel.isEnumType(lookupUri, ctx);
		ad.setEnumType(isEnum);
		boolean isLink = typeModel.isLinkType(lookupUri, ctx);
		ad.setLinkType(isLink);
		
		// tag and uses attributes are recognized by their uri
		boolean isTag = uri.equals(TAG_URI);
		// Tag and uses flags test the reported url, not lookupUri.
		ad.setTagType(isTag);

		boolean isUses = (uri.equals(USES_URI) || uri.equals(COLLECTION_ARTIFACT_URI));
		ad.setUsesType(isUses);
		
		boolean isMultiValued = typeModel.isMultiValuedType(lookupUri, ctx);
		ad.setMultiValuedAttribute(isMultiValued);
	}


	/**
	 * Splits the field into its uri and suffix
	 * @param fv
	 */
	private void extractUriFromField(FieldValue fv) {
		String uri = fv.getField();
		UriValue uriValue = new UriValue(uri);
		// The suffix is kept apart and copied unchanged into every result.
		this.uri = uriValue.getWithoutSuffix();
		this.suffix = uriValue.getSuffix();
	}

}
