/*
 * Answers type questions about query fields while views are executed: it finds attribute
 * definitions, tests whether a field or type URI is an enum, link or multi-valued type, reads
 * range types and maps between well-known and project-level URIs. Most methods cast the Context to
 * GenContext, take its HTTP service context and ask the project type system provider for the type
 * system of the JFS owning context. The well-known URI sets are checked first, and only URIs in
 * the internal types namespace are resolved against the type system. Attribute definitions are
 * cached in the GenContext, so repeated lookups during one generation reuse them. Failures from
 * the type system are mostly rethrown wrapped in RuntimeException.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.types;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.internal.WellKnownTypesCache;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.visitor.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ViewExecutionTypeModel implements IViewExecutionTypeModel{

	private static Log logger = LogFactory.getLog(ViewExecutionTypeModel.class);
	
	/**
	 * Keeps cached definitions apart from other objects stored in the same GenContext; a field "X"
	 * is stored under the key "add:X".
	 */
	private static final String ATTRIBUTE_DEFINITION_CACHE_PREFIX = "add:";

	private IViewExecutionWellKnownTypeModel wellKnownTypeModel = ViewExecutionWellKnownTypeModel.getInstance();
	
	/**
	 * Loads the definition at most once per GenContext and field string; a null result is not
	 * cached, so a field without a definition is loaded again on every call.
	 */
	public AttributeDefinitionDetails getAttributeDefinition(FieldValue fv, Context ctx) {
		GenContext genContext = (GenContext) ctx;
		String key = ATTRIBUTE_DEFINITION_CACHE_PREFIX + fv.getField();
		AttributeDefinitionDetails ad = (AttributeDefinitionDetails) genContext.getObject(key);
		if (ad == null) {
			ad = loadAttributeDefinition(fv, ctx);
			if (ad != null) {
				genContext.setObject(key, ad); 
			}
		}
		
		return ad;
	}
	
	private AttributeDefinitionDetails loadAttributeDefinition(FieldValue fv, Context ctx) {
		
		IProjectTypeSystem typeSystem = getTypeSystem(ctx);
		// The loader gets this model as well, so it can call back into these type checks while it
		// builds the definition.
		AttributeDefinitionLoader loader = new AttributeDefinitionLoader(ctx, this, typeSystem, fv );
		return loader.load();
	}
	
	public List<String> getAllAttributeDefintionUrisForProject(Context ctx) {
		try {
			long startTime = System.currentTimeMillis();
			GenContext genContext = (GenContext) ctx;
			IProjectTypeSystem typeSystem = getTypeSystem( ctx);
			// Timing is only measured and logged when debug logging is on; any exception from the
			// type system is rethrown unchecked.
			List<String> res = typeSystem.findAllAttributeDefinitionUris( genContext.getHttpContext());
			
			if(logger.isDebugEnabled()){
				long latency = System.currentTimeMillis() - startTime;
				logger.debug("getAllAttributeDefintionUrisForProject took " + latency + "ms" );
			}
			
			return res;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public Set<String> getWellKnownJfsIndexProperties(Context ctx) {
		long startTime = System.currentTimeMillis();
		try {
			IProjectTypeSystem typeSystem = getTypeSystem( ctx);
			// Unlike the other lookups, this one does not need the HTTP context, only the type
			// system itself.
			Set<String> res = typeSystem.getWellKnownJfsIndexProperties();
			
			if(logger.isDebugEnabled()){
				long latency = System.currentTimeMillis() - startTime;
				logger.debug("getWellKnownJfsIndexProperties took " + latency + "ms" );
			}
			
			return res;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}	
	
	/**
	 * A null field URL gives false without any lookup; otherwise the definition is read first, so
	 * the URL-based enum check runs only for physical attribute definitions.
	 */
	public boolean isEnumType(FieldValue field, Context context) {
		long startTime = System.currentTimeMillis();
		
		
		String url = field.getField();
		boolean result;
		if (url == null)
			result = false;
		
		else
		{
			// A deleted resource gives no definition; the field is then not physical.
			AttributeDefinitionDetails def = getAttributeDefinition(field, context);
			result = def != null && def.isPhysicalAttributeDefinition() && isEnumType(url, context);
		}
		
		if(logger.isDebugEnabled()){
			long latency = System.currentTimeMillis() - startTime;
			logger.debug("isEnumType(field) took " + latency + "ms" );
		}
			return result;
	}
	
	/**
	 * Order matters: a well-known enum URI is true at once, and a URI outside the internal types
	 * namespace is false at once. Cross-project queries only compare the fragment-free URI with
	 * the well-known set. Otherwise the URL is mapped to its internal form, must start with the
	 * front side URL, and its type model is taken from the attribute type (when it has a fragment)
	 * or from the range type (when it has none).
	 */
	public boolean isEnumType(String url, Context ctx) {
		long startTime = System.currentTimeMillis();
		
		// check well known uris first
		if (wellKnownTypeModel.isWellKnownEnumUri(url))
			return true;
		
		// do not try to resolve non-internal root types
		else if (!wellKnownTypeModel.isInternalType(url))
			return false;
	
		try {
			GenContext genContext = (GenContext) ctx;
			boolean isEnum;
			if (genContext.isCrossProject()) {
				// strip the fragment and only check the well-known enum uris
				int hashIdx = url.lastIndexOf("#");
				if (hashIdx >= 0) {
					url = url.substring(0, hashIdx);
				}
				
				isEnum = wellKnownTypeModel.isWellKnownEnumUri(url);
				return isEnum;
			}
			
			IInternalHttpServiceExecutionContext context = ((GenContext) ctx).getHttpContext();

			if (url == null)
				return false;
			
			// A well-known URI is turned into the project's internal URI here so that the front
			// side prefix test below can match it.
			url = toInternalUrl(ctx, url);
			
			
			String frontUrl = Config.getInstance().getRDMFrontSideURL();
			if (!url.startsWith(frontUrl) ) {
				return false;
			}

			Model typeModel = null;
			int hashIdx = url.lastIndexOf("#");
			if (hashIdx >= 0) {
				url = url.substring(0, hashIdx);
				
				// With a fragment, the part before "#" names the attribute type whose model is
				// loaded.
				typeModel = context.getService(IProjectTypeSystemProvider.class)
						.getProjectTypesystem(context.getJfsOwningContext())
						.getAttributeType(context, url).getModel();
			}
			// no fragment: resolve via the range type
			else {
				ModelResource mr = getRangeType(url, ctx);
				
				if (mr != null) {
					typeModel = mr.model;
				}				
			}
		
			// The type counts as an enum when its model holds at least one enumEntries value; a
			// missing model gives false.
			isEnum = (typeModel != null &&
					typeModel.listObjectsOfProperty( RRMType.enumEntries).hasNext());
			if(logger.isDebugEnabled()){
				long latency = System.currentTimeMillis() - startTime;
				logger.debug("isEnumType(url, ctx) took " + latency + "ms" );
			}	

			return isEnum;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * A URL is a link type when it is a well-known OSLC link URI or, for internal types, when its
	 * resource in the attribute type model has rdf:type LinkType.
	 */
	public boolean isLinkType(String url, Context ctx) {
		// check well known uris first
		if (wellKnownTypeModel.isWellKnownLinkTypeUri(url))
			return true;
		
		// do not try to resolve non-internal root types
		else if (!wellKnownTypeModel.isInternalType(url))
			return false;
		
		boolean isLink = false;
		try {
			GenContext genContext = (GenContext) ctx;
			IInternalHttpServiceExecutionContext context = genContext.getHttpContext();
			
			Model model = context.getService(IProjectTypeSystemProvider.class).getProjectTypesystem(context.getJfsOwningContext()).getAttributeType(context, url).getModel();
			if (model != null) {
				Resource resource = model.getResource( url);
				// Jena returns one statement here, so only one rdf:type value of the resource is
				// compared.
				Statement property = resource.getProperty(RDF.type);
				isLink = (property != null && RRMType.LinkType.getURI().equals(property.getResource().getURI()));
			}
			return isLink;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Internal types are multi-valued only when their multiValued property holds a literal whose
	 * boolean value is true; an absent property gives false.
	 */
	public boolean isMultiValuedType(String url, Context ctx) {
		// check well known uris first
		if (wellKnownTypeModel.isWellKnownMultiValuedTypeUri(url))
			return true;
		
		// do not try to resolve non-internal root types
		else if (!wellKnownTypeModel.isInternalType(url))
			return false;
		
		boolean isMultiValued = false;
		try {
			GenContext genContext = (GenContext) ctx;
			IInternalHttpServiceExecutionContext context = genContext.getHttpContext();
			
			Model model = context.getService(IProjectTypeSystemProvider.class).getProjectTypesystem(context.getJfsOwningContext()).getAttributeType(context, url).getModel();
			if (model != null) {
				Resource resource = model.getResource( url);
				Statement property = resource.getProperty(RRMType.multiValued );
				isMultiValued = (property != null && property.getLiteral() != null && property.getLiteral().getBoolean());
			}
			return isMultiValued;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	
	/**
	 * Converts a well-known type URI (optionally with a fragment) to the
	 * internal type system URI, keeping the fragment.
	 */
	private String toInternalUrl(Context ctx, String url) throws Exception {
		long startTime = System.currentTimeMillis();
		GenContext genContext = (GenContext) ctx;
		IInternalHttpServiceExecutionContext context = genContext.getHttpContext();

		int hashIdx = url.lastIndexOf("#");
		if (hashIdx >= 0) {
			String withoutHash = url.substring(0, hashIdx);
			Resource internal = getTypeSystem( ctx).getTypeSystemResourceByWellKnownUri(withoutHash, context);
			
			if (internal != null) {
				url = internal.getURI() + "#" + url.substring(hashIdx+1);
			}
		}
		else {
			
			Resource internal = getTypeSystem( ctx).getTypeSystemResourceByWellKnownUri(url, context);
			if (internal != null) {
				url = internal.getURI();
			}
		}
		if(logger.isDebugEnabled()){
			long latency = System.currentTimeMillis() - startTime;
			logger.debug("toInternalUrl(ctx, url) took " + latency + "ms" );
		}	

		return url;
	}
	
	/**
	 * Returns the valueType URI of the attribute's range type; null for non-internal URIs, a null
	 * URL or a definition without a range.
	 */
	public String getAttributeDefinitionRangeType(String url, Context ctx) {
		if (!wellKnownTypeModel.isInternalType(url)) {
			return null;
		}
		long startTime = System.currentTimeMillis();
		try {
			
			if (url == null) {
				return null;
			}
			ModelResource mr = getRangeType(url, ctx);
			String res = null; 
			if (mr != null) {
				// The range resource is read again from the range type's own model, so its
				// valueType comes from that model.
				Resource attributeType = mr.model.getResource( mr.resource.getURI());
				Statement valueTypeStatement = attributeType.getProperty(RRMType.valueType);
				String type =valueTypeStatement.getObject().asNode().getURI();
				res = type;
			}
			
			if(logger.isDebugEnabled()){
				long latency = System.currentTimeMillis() - startTime;
				logger.debug("getAttributeDefinitionRangeType(url, ctx) took " + latency + "ms" );
			}

			return res;
				
		}
		catch (Exception e) {
			// The URL is put in the message so the failing attribute definition can be seen in the
			// wrapped exception.
			throw new RuntimeException("Error when retrieving range type for attribute defintion: " + url, e);
		}
	}
	
	/**
	 * The well-known types cache holds one map per entry; each map that holds the given well-known
	 * URI adds one project URL, in the order of the cache's values.
	 */
	public List<String> getProjectUrlsForWellKnownUrl(Context ctx, String wellKnownResourceUri) {
		try {
			GenContext genContext = (GenContext) ctx;
			IInternalHttpServiceExecutionContext context = genContext.getHttpContext();
			Map<String, Map<String, Resource>> wkt = WellKnownTypesCache.getInstance().getWellKnownTypes(context);
			Collection<Map<String, Resource>> values = wkt.values();
			List<String> projectUrls = new ArrayList<String>();
			for (Map<String, Resource> map : values) {
				Resource resource = map.get(wellKnownResourceUri);
				if (resource != null) {
					projectUrls.add(resource.getURI());
				}
			}
			return projectUrls;
		}
		catch (Exception e) {
			throw new RuntimeException("Error when retrieving project level URLs for well-known type: " + wellKnownResourceUri, e);
		}
	}
	
	/**
	 * Maps a project type URL back to its well-known URI, trying OSLC link type, then well-known
	 * attribute definition, then well-known link type; the first hit wins. URLs that fail the
	 * front URI check or match none of these are returned unchanged.
	 */
	public String getMostWellKnownType(Context ctx, String typeUrl) {
		IProjectTypeSystem typeSystem = getTypeSystem( ctx);

		GenContext genContext = (GenContext) ctx;

		IInternalHttpServiceExecutionContext context = genContext.getHttpContext();
		try {
			OSLCLinkType oslcLinkType = null;
			// only resolve root type if we have a valid front side uri
			// that our reference mapping knows about
			if( isValidFrontUri(context, typeUrl)) {
				oslcLinkType = typeSystem.getOSLCLinkType( context, null, typeUrl);
				if (oslcLinkType != null) {
					typeUrl = oslcLinkType.getWellKnownURI();
				}
				else {
					RRMType.WellKnownAttributeDefinition wad = typeSystem.getWellKnownAttributeDefinition(context, genContext.getDomainService(), typeUrl);
					if (wad != null) {
						typeUrl = wad.getResource().getURI();
					}
					else {
						RRMType.WellKnownLinkType wlt = typeSystem.getWellKnownLinkType(context, genContext.getDomainService(), typeUrl);
						if (wlt != null) {
							typeUrl = wlt.getResource().getURI();
						}
					}
				}
			}
			return typeUrl;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * A dotted field is multi-valued when any of its parts is.
	 */
	public boolean isMultiValued(Context context, FieldValue field) {
		return isAnyPartMultiValued(context, field);
	}
	
	/**
	 * Returns true if any part of a dotted field path is multi-valued. A part without a definition
	 * counts as not multi-valued.
	 */
	private boolean isAnyPartMultiValued(Context context, FieldValue field) {
		List<FieldValue> parts = field.getFieldParts();
		for(int i=0; i<parts.size();i++) {
			// The loop stops at the first multi-valued part, so later parts are not looked up.
			FieldValue part = parts.get(i);
			AttributeDefinitionDetails add = this.getAttributeDefinition(part, context);
			if(add != null && add.isMultiValued())
				return true;
		}
		
		return false;
	}
	
	
	/**
	 * Only a prefix test against the configured front side URL; null gives false.
	 */
	public boolean isProjectLevelTypeUrl(String url) {
		if (url != null && url.startsWith(Config.getInstance().getRDMFrontSideURL())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Pairs a range resource with the attribute type model loaded for its URI, so callers can read
	 * properties from that model.
	 */
	static class ModelResource {
		Model model;
		Resource resource;
	}
	
	/**
	 * Returns null when the definition resource has no range property.
	 */
	private ModelResource getRangeType(String url, Context ctx) {
		long startTime = System.currentTimeMillis();
		
		try {
			GenContext genContext = (GenContext) ctx;
			IInternalHttpServiceExecutionContext context = genContext.getHttpContext();

			IProjectTypeSystem typeSystem = getTypeSystem( ctx);
			
			Resource attributeDefinitionResource = typeSystem.getTypeResource( url, context);
			ModelResource res = null; 
			if(attributeDefinitionResource.hasProperty(RRMType.range)) {
				Statement range = attributeDefinitionResource.getProperty(RRMType.range);
				
				Resource rangeResource = range.getResource();
				
				ModelResource mr = new ModelResource();
				// The model is loaded for the range URI, not for the attribute definition URI
				// passed in.
				mr.model = context.getService(IProjectTypeSystemProvider.class).getProjectTypesystem(context.getJfsOwningContext()).getAttributeType(context, rangeResource.getURI()).getModel();
				mr.resource = rangeResource;
				
				res = mr;
			}
			if(logger.isDebugEnabled()){
				long latency = System.currentTimeMillis() - startTime;
				logger.debug("getRangeType(url, ctx) took " + latency + "ms" );
			}	
			return res;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * True only when the URI starts with the front side URL and the service registry has a
	 * resource mapping for it; a null URI, a missing front URL, no mapping or any exception from
	 * the registry gives false.
	 */
	public static boolean isValidFrontUri(IInternalHttpServiceExecutionContext context, String uri) {
		if( uri == null) {
			return false;
		}
		
		String frontUrl = getFrontUrl();
		if( frontUrl == null) {
			return false;
		}
	
		if( !uri.startsWith( frontUrl)) {
			return false;
		}
		
		try {
			// does our reference mapping know this URI			
        	IServiceInfoRegistry serviceInfoReg = context.getService(IServiceInfoRegistry.class);
        	
        	IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(uri, false);
        	
        	if(resourceMapping != null) {
        		return true;
        	}
        		
        	return false;
        }
        catch( Exception e) {
        	// ignore
        }
		
		return false;
	}
	
	/**
	 * Returns the front side URL, or null if the config is not available
	 * or fails.
	 */
	public static String getFrontUrl() {
		String frontUrl = null;
		
		try {
			IConfig config = Config.getInstance();
			if(config != null) {
				frontUrl = config.getRDMFrontSideURL();
			}
		}
		catch( Exception e) {
			// ignore and return null
		}
		
		return frontUrl;
	}
	
	/**
	 * The type system is looked up anew on each call from the provider for the JFS owning context.
	 */
	private IProjectTypeSystem getTypeSystem(Context ctx) {
		GenContext genContext = (GenContext) ctx;
		IInternalHttpServiceExecutionContext context = genContext.getHttpContext();
		IProjectTypeSystemProvider typeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
		return typeSystemProvider.getProjectTypesystem(context.getJfsOwningContext()); 
		
	}
}
