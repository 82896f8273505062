package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownTypes;
import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.internal.WellKnownTypesCache;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.UriValue;
import com.ibm.rdm.rql.expr.visitor.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maps field and type URIs used in view queries to attribute definition details, resolving
 * well-known URIs against the project type system, or against a fixed well-known set for
 * cross-project views. Checked exceptions from the type system are rethrown as RuntimeException.
 */
public class TypeModel implements ITypeModel {

	private static Log logger = LogFactory.getLog(TypeModel.class);
	
	public static final String IDENTIFIER = ViewNs.DC_TERMS_NAMESPACE + "identifier";
	public static final String TITLE = ViewNs.DC_TERMS_NAMESPACE + "title";
	public static final String DESCRIPTION = ViewNs.DC_TERMS_NAMESPACE + "description";

	/**
	 * Both sets are filled once in the static block and only read afterwards.
	 */
	private static Set<String> wellKnownUris = new HashSet<String>();
	private static Set<String> enumWellKnownUris = new HashSet<String>();
	
	static {
		for (WellKnownTypes wkt: WellKnownTypes.values()) {
			wellKnownUris.add(wkt.getNamespace());
		}
		
		wellKnownUris.add(IDENTIFIER);
		wellKnownUris.add(TITLE);
		wellKnownUris.add(DESCRIPTION);
		
		// ArtifactFormat is the only well-known type treated as an enum when the type system
		// cannot be consulted, as in cross-project queries.
		enumWellKnownUris.add(WellKnownTypes.ArtifactFormat.getNamespace());		
	}
	
	public List<String> getAllAttributeDefintionUrisForProject(Context ctx){
		try{
			long startTime = System.currentTimeMillis();
			GenContext genContext = (GenContext)ctx;
			
			IProjectTypeSystem typeSystem = getTypeSystem(ctx);
			List<String> res = typeSystem.findAllAttributeDefinitionUris(genContext.getHttpContext());
			if (logger.isDebugEnabled()){
				long latency = System.currentTimeMillis() - startTime;
				logger.debug("getAllAttributeDefintionUrisForProject took " + latency + "ms");
			}
			return res;
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}	
	
	public Set<String> getWellKnownJfsIndexProperties(Context ctx){
		long startTime = System.currentTimeMillis();
		try{
			IProjectTypeSystem typeSystem = getTypeSystem(ctx);
			Set<String> res = typeSystem.getWellKnownJfsIndexProperties();
			if (logger.isDebugEnabled()){
				long latency = System.currentTimeMillis() - startTime;			
				logger.debug("getWellKnownJfsIndexProperties took " + latency + "ms");
			}
			return res;
		}catch(Exception e){
			throw new RuntimeException(e);
		}				
	}
	
	/**
	 * The order of the branches matters: a project-level resource found for a well-known URI is
	 * checked first, then the cross-project well-known case, then internal URIs. Every path sets
	 * the url, so the result always has one.
	 */
	public AttributeDefinitionDetails getAttributeDefinition(FieldValue fv, Context ctx){
		long startTime = System.currentTimeMillis();
		GenContext genContext = (GenContext)ctx;
		IInternalHttpServiceExecutionContext context = genContext.getHttpContext();
		
		IProjectTypeSystem typeSystem = getTypeSystem(ctx);
		
		AttributeDefinitionDetails ad = new AttributeDefinitionDetails();
				
		try{
		
			String v = fv.getField(); //could be internal or well-known uri too
			
			// Strips a URI value wrapper so the prefix and set lookups below see the bare URI.
			if (UriValue.isUriValue(v)){
				v = new UriValue(v).getUri();
			}
			
			boolean isInternalType = v.startsWith(ViewNs.TYPES_NAMESPACE);
			
			Resource internalProjectLevelAd = null;
			boolean crossProjectAndWellKnown = false;
			// Cross-project queries have no single project type system to map through, so only
			// membership in the static well-known set is tested.
			if (genContext.isCrossProject()){
				crossProjectAndWellKnown = wellKnownUris.contains(v);
			} else {
				internalProjectLevelAd = typeSystem.getTypeSystemResourceByWellKnownUri(v, context);			
				if (internalProjectLevelAd != null){
					//this is a well-known attribute definition, but handled as if project-specific, so we want the property name in reports to still use the well-known internal uri instead of attribute definition uri
					Statement matchingPropertyStmt = internalProjectLevelAd.getProperty(RRMType.matchingProperty);
					if (matchingPropertyStmt != null){
						v = matchingPropertyStmt.getResource().getURI();
					}				
				}
			}
			
			if (internalProjectLevelAd != null){
				ad.setInternalUrl(internalProjectLevelAd.getURI());
			}			
			
			// JFS index properties are not physical attribute definitions, but their range, enum
			// and link details are still read from the internal resource.
			if (internalProjectLevelAd != null && typeSystem.isJfsIndexProperty(internalProjectLevelAd.getURI(), context)){ //in JFS table so it is well known and not a physical attribute definition
				ad.setWellKnown(true);				
				ad.setUrl(v);
				String internalUri = internalProjectLevelAd.getURI();
				ad.setPhysicalAttributeDefinition(false);
				ad.setType(getAttributeDefinitionRangeType(internalUri, ctx));
				ad.setEnumType(isEnumType(internalUri, ctx));
				ad.setLinkType(isLinkType(internalUri, ctx));
				 
			}else if (crossProjectAndWellKnown){
				ad.setWellKnown(true);				
				ad.setUrl(v);
				// In this branch the type and link flags are left at their defaults; only the enum
				// flag comes from the static set.
				ad.setPhysicalAttributeDefinition(true);
				boolean isEnum = enumWellKnownUris.contains(v);
				ad.setEnumType(isEnum);
			}else if (internalProjectLevelAd != null) { //well-known definition with a project-level representation
				ad.setWellKnown(true);
				ad.setUrl(v);
				String internalUri = internalProjectLevelAd.getURI();
				ad.setPhysicalAttributeDefinition(true);
				ad.setType(getAttributeDefinitionRangeType(internalUri, ctx));
				ad.setEnumType(isEnumType(internalUri, ctx));
				ad.setLinkType(isLinkType(internalUri, ctx));
				
			} else {
			
				//internal, non-well-known uris map to well-known definitions if available, or to their internal project-level representation
			
				RRMType.WellKnownAttributeDefinition wad;
				// The assignment inside the condition runs only when v is internal, so wad is set
				// before either branch below reads it.
				if (isInternalType && (wad = typeSystem.getWellKnownAttributeDefinition(context, genContext.getDomainService(), v)) != null){
					//assume that all well known definitions in internal format are already physical, unless they are the JFS index ones, which will always be available if the type system is set up correctly
					if (typeSystem.isJfsIndexProperty(v, context)){			
						// The enum check runs on the internal URI before v is replaced by the
						// well-known URI.
						ad.setEnumType(isEnumType(v, ctx));
						v = wad.getResource().getURI();
						ad.setWellKnown(true);
						ad.setPhysicalAttributeDefinition(false);
					} else {
						ad.setWellKnown(false);
						ad.setPhysicalAttributeDefinition(true);
						// Enum and link checks use the internal URI; v is then switched so the url
						// and the alternate well-known url both hold the well-known URI.
						ad.setEnumType(isEnumType(v, ctx));
						ad.setLinkType(isLinkType(v, ctx));
						v = wad.getResource().getURI();
						ad.setAltWellKnownUrl(v);
					}
					ad.setUrl(v);
					
				} else
				
				if (isInternalType){ //internal project-level type
						
					internalProjectLevelAd = typeSystem.getTypeResource(v, context);
					String matchingProperty = v; //this variable will contain the URI that will be used for the property in reports
					if (internalProjectLevelAd != null){
						Statement matchingPropertyStmt = internalProjectLevelAd.getProperty(RRMType.matchingProperty);
						if (matchingPropertyStmt != null){
							matchingProperty = matchingPropertyStmt.getResource().getURI();
						}
					}									
					ad.setUrl(matchingProperty);
					ad.setPhysicalAttributeDefinition(true);
					// Range, enum and link use the internal v, while the url uses matchingProperty
					// when the resource declares one.
					ad.setType(getAttributeDefinitionRangeType(v, ctx));
					ad.setEnumType(isEnumType(v, ctx));
					ad.setLinkType(isLinkType(v, ctx));
				
				} else { //are there other cases apart from well-known attr defs?		
					
					ad.setUrl(v);
					ad.setPhysicalAttributeDefinition(false);
					// Unknown, non-internal URIs default to a non-physical string property.
					ad.setType(XSDDatatype.XSDstring.getURI());
					ad.setEnumType(false);
					ad.setLinkType(false);
						
				}
			}
			if (logger.isDebugEnabled()){
				long latency = System.currentTimeMillis() - startTime;			
				logger.debug("getAttributeDefinition took " + latency + "ms");
			}				
			return ad;
		
		}catch(Exception e){
			throw new RuntimeException(e);
		}		
	}

	
	public boolean isEnumType(FieldValue field, Context context) {
		long startTime = System.currentTimeMillis();
		String url = field.getField();
		boolean result;
		// A null field URL or a non-physical definition, such as a JFS index property, counts as
		// not an enum. Each call resolves the full attribute definition first.
		if (url != null && getAttributeDefinition(field, context).isPhysicalAttributeDefinition()){
			result = isEnumType(url, context);
		} else {
			result = false;
		}
		if (logger.isDebugEnabled()){
			long latency = System.currentTimeMillis() - startTime;			
			logger.debug("isEnumType(field) took " + latency + "ms");
		}		
		return result;			
	}		
	
	public boolean isEnumType(String url, Context ctx) {
		long startTime = System.currentTimeMillis();
		try {

			GenContext genContext = (GenContext) ctx;
			// Returns before the null check, so a null url here would throw from lastIndexOf,
			// wrapped in a RuntimeException.
			if (genContext.isCrossProject()){
				//cross-project, all enums are well-known
				int hashIdx = url.lastIndexOf("#");
				if (hashIdx >= 0){
					// Drops an enum value fragment, so "ns#value" is tested as "ns".
					url = url.substring(0, hashIdx);
				}
				return enumWellKnownUris.contains(url);
			}

			// caller may pass a well known url or an internal url,
			// we need to make sure we map well known URLs to project level URLs

			IInternalHttpServiceExecutionContext context = genContext.getHttpContext();

			if (url == null)
				return false;

			url = toInternalUrl(ctx, url);

			// check for front-side url from project
			String frontUrl = Config.getInstance().getRDMFrontSideURL();

			// URLs outside the front-side URL fall through to the final false.
			if (url.startsWith(frontUrl)) {
				
				Model typeModel = null;
				int hashIdx = url.lastIndexOf("#");
				if (hashIdx >= 0){
					
					//URL to the value of an Enum type?
					
					url = url.substring(0, hashIdx);
					// A fragment means an enum value URL; the enclosing type model is loaded from
					// the part before the hash.
					IProjectTypeSystem typeSystem = context.getService(IProjectTypeSystemProvider.class).getProjectTypesystem(context.getJfsOwningContext());
					typeModel = typeSystem.getAttributeType(context, url).getModel();					
				} else {
					ModelResource modelResource = getRangeType(url, ctx);
					if (modelResource != null){
						typeModel = modelResource.model;
					}
				}
				
				// A type counts as an enum if any enumEntries statement exists anywhere in its
				// model.
				boolean isEnum = typeModel != null
						&& typeModel.listObjectsOfProperty(RRMType.enumEntries)
								.hasNext();

				if (logger.isDebugEnabled()){
					long latency = System.currentTimeMillis() - startTime;			
					logger.debug("isEnumType(url, ctx) took " + latency + "ms");
				}
				return isEnum;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return false;
	}
	
	

	public boolean isLinkType(String url, Context ctx) {
		
		boolean isLink = false;
		try {

			GenContext genContext = (GenContext) ctx;
			IInternalHttpServiceExecutionContext context = genContext.getHttpContext();
			IProjectTypeSystem typeSystem = context.getService(IProjectTypeSystemProvider.class).getProjectTypesystem(context.getJfsOwningContext());
			// Link type means the resource's rdf:type equals RRMType.LinkType; only the first
			// rdf:type statement is compared.
			Model model = typeSystem.getAttributeType(context, url).getModel();
	
			if (model != null){
				Resource resource = model.getResource(url);
				Statement property = resource.getProperty(RDF.type);
				isLink = property != null && RRMType.LinkType.getURI().equals(property.getResource().getURI());				
			}
				
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return isLink;
		
	}
	
	
	/**
	 * Maps a well-known URL to its project-level URL, leaving it unchanged when no mapping exists.
	 * For "wk#v" the part before the hash is mapped and "#v" is kept, giving "internal#v".
	 */
	private String toInternalUrl(Context ctx, String url) throws Exception{
		
		long startTime = System.currentTimeMillis();
		
		GenContext genContext = (GenContext)ctx;
		IInternalHttpServiceExecutionContext context = genContext.getHttpContext();
		
		//Do value of enum first. If it is an enum value then it may be that the RHS is a resource with URI using one of the well-known type namespaces 
		//Then, if not a value of an enum type, find substitute for a well-known type
		
		int hashIdx = url.lastIndexOf("#");
		if (hashIdx >= 0){
			String withoutHash = url.substring(0, hashIdx);
			Resource internal = getTypeSystem(ctx).getTypeSystemResourceByWellKnownUri(withoutHash, context);
			if (internal != null){
				//we have internal to the left of the hash, now a String manipulation operation is required for the right-hand side (the value of the enum)
				//we expect the resource on the right that is the enum value to be already mapped to the internal namespace				
				url = internal.getURI() + "#" + url.substring(hashIdx + 1);
			}				
		}else {
			Resource internal = getTypeSystem(ctx).getTypeSystemResourceByWellKnownUri(url, context);
			if (internal != null){
				url = internal.getURI();
			}			
		}
	
		if (logger.isDebugEnabled()){
			long latency = System.currentTimeMillis() - startTime;			
			logger.debug("toInternalUrl(ctx, url) took " + latency + "ms");
		}		
		return url;
	}
	

	public String getAttributeDefinitionRangeType(String url, Context ctx) {

		long startTime = System.currentTimeMillis();
		try {
	
			if (url == null)
				return null;			
	
			ModelResource modelResource = getRangeType(url, ctx);
			String res = null;
			if (modelResource != null) {
				Resource attributeType = modelResource.model
						.getResource(modelResource.resource.getURI());
				Statement valueTypeStatement = attributeType
						.getProperty(RRMType.valueType);
				// A range with no valueType statement would make this throw; it is wrapped below
				// in a RuntimeException naming the url.
				String type = valueTypeStatement.getObject().asNode()
						.getURI();
				res = type;
			}
			if (logger.isDebugEnabled()){
				long latency = System.currentTimeMillis() - startTime;			
				logger.debug("getAttributeDefinitionRangeType(url, ctx) took " + latency + "ms");
			}				
			return res;
		} catch (Exception e) {
			throw new RuntimeException(
					"Error when retrieving range type for attribute defintion: "
							+ url, e);
		}
	}
	
	/**
	 * Scans the well-known type maps of every project in the cache, so the result may hold one URL
	 * per project, or none.
	 */
	public List<String> getProjectUrlsForWellKnownUrl(Context ctx, String wellKnownResourceUri) {
		try {
			//do this for all views because attribute that uses a WellKnownUri in a view may point to any project type system, not just the contextual one
			GenContext genContext = (GenContext) ctx;
			IInternalHttpServiceExecutionContext context = genContext.getHttpContext();
			Map<String, Map<String, Resource>> wkt = WellKnownTypesCache.getInstance().getWellKnownTypes(context);
			Collection<Map<String, Resource>> values = wkt.values();
			List<String> projectUrls = new ArrayList<String>();
			for (Iterator<Map<String, Resource>> iterator = values.iterator(); iterator.hasNext();) {
				Map<String, Resource> map = iterator.next();
				Resource resource = map.get(wellKnownResourceUri);
				if (resource != null){
					projectUrls.add(resource.getURI());
				}
			}
			return projectUrls;
		} catch (Exception e) {
			throw new RuntimeException(
					"Error when retrieving project level URLs for well-known type: "
							+ wellKnownResourceUri, e);
		}
	}

	public String getMostWellKnownLinkType(Context ctx, String linkTypeUrl) {
		IProjectTypeSystem typeSystem = getTypeSystem(ctx);
		GenContext genContext = (GenContext)ctx;
		IInternalHttpServiceExecutionContext context = genContext.getHttpContext();

		
		try{
		
			// Falls back to the given URL when no OSLC link type is found.
			OSLCLinkType oslcLinkType = typeSystem.getOSLCLinkType(context, null, linkTypeUrl);
			if (oslcLinkType != null){
				linkTypeUrl = oslcLinkType.getWellKnownURI();
			}
			return linkTypeUrl;
		
		}catch(Exception e){
			throw new RuntimeException(e);
		}			
	}

	public boolean isProjectLevelTypeUrl(String url) {
		if (url != null && url.startsWith(Config.getInstance().getRDMFrontSideURL())){
			return true;
		} else {
			return false;
		}
	
	}	
	
	/**
	 * Pairs a range resource with the model loaded for it, so neighbouring statements such as enum
	 * entries can be read.
	 */
	static class ModelResource {
		Model model;
		Resource resource;
	}

	
	/**
	 * Returns null when the definition has no range. getTypeResource returning null would throw
	 * here, wrapped in a RuntimeException.
	 */
	private ModelResource getRangeType(String url, Context ctx) {
		long startTime = System.currentTimeMillis();
		
		try {

			GenContext genContext = (GenContext) ctx;
			IInternalHttpServiceExecutionContext context = genContext.getHttpContext();
			IProjectTypeSystem typeSystem = getTypeSystem(ctx);

			// note that the AttributeType Resources are in the Models for the
			// referenced projects, (the range value is more than a string
			// literal). We need to find the range resource and then promote it
			// back to the model so it will have other model members in the
			// vicinity, (go up one level, and then traverse to other values)

			Resource attributeDefinitionResource = typeSystem.getTypeResource(url, context);

			ModelResource res = null;
			if (attributeDefinitionResource.hasProperty(RRMType.range)) {
				Statement range = attributeDefinitionResource
						.getProperty(RRMType.range);
				Resource rangeResource = range.getResource();
				ModelResource modelResource = new ModelResource();
				IProjectTypeSystem ts = context.getService(IProjectTypeSystemProvider.class).getProjectTypesystem(context.getJfsOwningContext());
		      
				modelResource.model = ts.getAttributeType(context, rangeResource.getURI()).getModel();
				modelResource.resource = rangeResource;
				res =  modelResource;
			}
			if (logger.isDebugEnabled()){
				long latency = System.currentTimeMillis() - startTime;			
				logger.debug("getRangeType(url, ctx) took " + latency + "ms");
			}			
			
			return res;
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * The type system is looked up again on each call, from the JFS owning context of the HTTP
	 * context.
	 */
	private IProjectTypeSystem getTypeSystem(Context ctx) {
		GenContext genContext = (GenContext) ctx;
		IInternalHttpServiceExecutionContext context = genContext.getHttpContext();
		final IProjectTypeSystemProvider typeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
		return typeSystemProvider.getProjectTypesystem(context.getJfsOwningContext());
	}


}
