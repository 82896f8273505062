/*
 * Answers type questions for view execution: attribute definition details, enum, link,
 * multi-valued and workflow checks, range and value types, and mapping type URIs to their
 * well-known forms. Each call finds the project type system again from the HTTP context held by
 * the GenContext. Well-known URIs are settled by the shared well-known type model before the type
 * system is asked. Attribute definition details are cached in the GenContext under a prefix plus
 * the field URI. getAttributeDefinition writes that cache, and isEnumType and
 * getAttributeDefinitionRangeType read it. When no definition is found, loading retries against
 * the type system of the project that owns the resource, swapping the GenContext HTTP context for
 * the retry and restoring it afterwards.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.types;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.NoResultsException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypesFeed;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.UriValue;
import com.ibm.rdm.rql.expr.visitor.Context;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;

public class ViewExecutionTypeModel implements IViewExecutionTypeModel {
	
	/**
	 * Key prefix for GenContext cache entries that hold AttributeDefinitionDetails. The full key
	 * is this prefix followed by the attribute URI, and the same key form must be used wherever
	 * the cache is read or written.
	 */
	private static final String ATTRIBUTE_DEFINITION_CACHE_PREFIX = ((Messages) RRSNLS.getNLS(Messages.class)).ViewExecutionTypeModel_0; 
	
	/**
	 * Set once in the constructor to the shared well-known type model instance.
	 */
	private IViewExecutionWellKnownTypeModel wellKnownTypeModel;

	private static Log perfLogger = PerfLog.getPerfLogger(ViewExecutionTypeModel.class);
	
	
	public ViewExecutionTypeModel() {
		this.wellKnownTypeModel = ViewExecutionWellKnownTypeModel.getInstance();
	}

	/**
	 * Expects ctx to be a GenContext. Null results are not cached, so a field with no definition
	 * is loaded again on every call.
	 */
	@Override
	public AttributeDefinitionDetails getAttributeDefinition(FieldValue fv, Context ctx) {
		
		
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "getAttributeDefinition"); //$NON-NLS-1$
		if (perfLog.isEnabled()) perfLog.setUriOrDetailedContext( fv.getField() );
		try {
		
			
			GenContext genContext = (GenContext) ctx;
			String key =  ATTRIBUTE_DEFINITION_CACHE_PREFIX + fv.getField();
			AttributeDefinitionDetails ad = (AttributeDefinitionDetails) genContext.getObject(key);
			if (ad == null) {
				ad = loadAttributeDefinition(fv, ctx);
				if (ad != null) {
					genContext.setObject(key, ad);
				}
			}
			
			return ad;
		} finally {
			perfLog.endTiming();
		}
	}
	
	/**
	 * Makes a first load with the current type system. On NoResultsException it finds the type
	 * system of the resource's own project and configuration and loads again. If that also fails,
	 * it asks storage whether the resource version exists. A GoneException leaves the result null,
	 * and any other failure becomes NoResultsException. If the storage check returns normally, the
	 * result also stays null.
	 */
	private AttributeDefinitionDetails loadAttributeDefinition(FieldValue fv, Context ctx) {
		IProjectTypeSystem typeSystem = getTypeSystem(ctx);
		AttributeDefinitionDetails ad = null;
		try {
			AttributeDefinitionLoader loader = new AttributeDefinitionLoader(ctx, this, typeSystem, fv);
			ad = loader.load();
		} catch(NoResultsException e) {
			GenContext genContext = (GenContext) ctx;
			InternalHttpExecutionContext context = genContext.getHttpContext();
			// try again
			try {

				typeSystem = getTypeSystemforURI((String)fv.getField(), ctx);
				// With no type system for the URI, this NoResultsException leaves the method, and
				// the finally block still restores the HTTP context.
				if (typeSystem == null) throw new NoResultsException();
				// The new configuration and component go on a fresh RestParams filled from the
				// current request's params.
				RestParams restParams = (RestParams)context.getRestParams().copy( new RestParams() );
				restParams.setConfigurationUri(typeSystem.getConfiguration());
				restParams.setComponent(typeSystem.getComponentUri());
				FakeContext newContext = FakeContext.fakeContext(restParams);
				// The loader reads the HTTP context through ctx, so this swap lets the retry
				// resolve against the resource's own configuration and component.
				genContext.setHttpContext(newContext);												

				try {
					AttributeDefinitionLoader loader = new AttributeDefinitionLoader(ctx, this, typeSystem, fv);
					ad = loader.load();
				} catch(NoResultsException exec) {
					// must hit the server in case the resource has been deleted
					VersionRequestUtils versionRequestUtils = new VersionRequestUtils();
					// The return value is not used. Only the exceptions matter here.
					try {
					    // throws GoneException if the resource is deleted
					    versionRequestUtils.isStorageResourceVersionPresent(restParams,
					            (String) fv.getField());
					} catch (GoneException goneException) {
					    // server returned 410 for this attribute reg, so return
					    // null here to allow processing upstream to continue
					} catch (Exception e1) {
					    throw new NoResultsException();
					}
				}
				
				
			} finally {
				// Restores the request's own context so that later calls sharing this GenContext
				// are not served from the resource's configuration. This also runs when
				// NoResultsException is thrown inside the try.
				genContext.setHttpContext(context);
			};

		}
		
		return ad;
	}
	
	
	/**
	 * Returns null when no owning project is found for the URL, or when the project is
	 * configuration-managed and the params carry no global configuration. When a configuration is
	 * found, the component behind it selects the type system.
	 */
	private IProjectTypeSystem getTypeSystemforURI(String url, Context ctx)  {
		
		IProjectTypeSystem typeSystem = null;
		
		IProjectAreaService paSvc = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);

		GenContext genContext = (GenContext) ctx;
		InternalHttpExecutionContext context = genContext.getHttpContext();
		RestParams restParams = (RestParams)context.getRestParams().copy( new RestParams() );
		//projectContext is possibly invalid at this point. just get it for the new URL
		restParams.setProjectContext( null );
		restParams.setComponent( null );
		
		String resourceContext = paSvc.getProjectForResource(url, restParams);
		String retrievedDefaultConfiguration = null;
		
		// A project that is not configuration-managed uses its default configuration.
		if ((resourceContext != null) && !ProjectAreaService.isCMEnabled(resourceContext)){

			IDefaultConfigurationService defConService = (IDefaultConfigurationService) Activator.getInstance().getService(IDefaultConfigurationService.class);
			restParams.setProjectContext( resourceContext );
			retrievedDefaultConfiguration = defConService.getDefaultProjectConfiguration(restParams);
		}else if ((resourceContext != null) && restParams.getGlobalConfigurationUri() != null) {
			
			restParams.setURI(url);
			restParams.setProjectContext(resourceContext);
			FakeContext newContext = FakeContext.fakeContext(restParams);
			retrievedDefaultConfiguration = newContext.getConfigurationFromGlobalConfigurationandRequest(restParams.getGlobalConfigurationUri(), newContext);
		}
		
		if (retrievedDefaultConfiguration != null) {

			IConfigurationCacheService configurationCacheService  =  (IConfigurationCacheService)
			Activator.getInstance().getService(IConfigurationCacheService.class);
			// resourceContext is reused here to hold the component of the resolved configuration,
			// not the project.
			resourceContext = configurationCacheService.getComponent(retrievedDefaultConfiguration);
			
			IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
			typeSystem =  typeSystemProvider.getProjectTypesystemGlobal(resourceContext, retrievedDefaultConfiguration, null);
		}
		return typeSystem;
	}

	/**
	 * Returns the URLs in the types feed whose RDF type is AttributeDefinition. Any exception is
	 * timed and rethrown wrapped in RuntimeException.
	 */
	@Override
	public List<String> getAllAttributeDefintionUrisForProject(Context ctx) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "getAllAttributeDefintionUrisForProject"); //$NON-NLS-1$
		try {
			IProjectTypeSystem typeSystem = getTypeSystem(ctx);
			ProjectTypesFeed projectTypesFeed = typeSystem.getTypesFeed();
			List<String> res = projectTypesFeed.getTypeUrlsForRdfType(
				new String[] { RRMType.RmType.AttributeDefinition.getResource().getURI() });
			perfLog.endTiming();
			return res;
		} catch (Exception e) {
			perfLog.endTiming( e );
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Removes the suffix, maps the base URI to a well-known URI, then puts the suffix back after a
	 * '#'. The first match wins, tried in this order: OSLC link type, well-known attribute
	 * definition, well-known link type. For example, "X#v" whose base X maps to W gives "W#v".
	 * With no match the base is kept.
	 */
	@Override
	public String getMostWellKnownType(Context ctx, String typeUrl) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "getMostWellKnownType", typeUrl); //$NON-NLS-1$
		try {
			UriValue uriValue = new UriValue(typeUrl);
			typeUrl = uriValue.getWithoutSuffix();
			IProjectTypeSystem  typeSystem = getTypeSystem(ctx);
			try {
				OSLCLinkType oslcLinkType = null;
				// URIs that are not valid front URIs skip the mapping and come back unchanged
				// apart from the suffix handling.
				if (Config.getInstance().isValidFrontUri(typeUrl)) {
					oslcLinkType = typeSystem.getOSLCLinkType(typeUrl);
					if(oslcLinkType != null) {
						typeUrl = oslcLinkType.getWellKnownURI();
					} else {
						RRMType.WellKnownAttributeDefinition wad = typeSystem.getWellKnownAttributeDefinition(typeUrl);
						if (wad != null) {
							typeUrl = wad.getResource().getURI();
						} else {
							RRMType.WellKnownLinkType wlt = typeSystem.getWellKnownLinkType(typeUrl);
							if (wlt != null){
								typeUrl = wlt.getResource().getURI();
							}
								
						}
					}
				}
				
				String suffix = uriValue.getSuffix();
				perfLog.endTiming( suffix );
				return (suffix == null) ? typeUrl : (typeUrl + "#" + suffix); //$NON-NLS-1$
			}
			catch (Exception e) {
				perfLog.endTiming( e );
				throw new RuntimeException(e);
			}
		} finally {
			perfLog.endTiming();
		}
	}
	
	/**
	 * RuntimeExceptions are rethrown as they are, and checked exceptions are wrapped.
	 */
	public Set<String> getObjectTypeAttributes( GenContext context, Set<String> objectTypes ) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "getObjectTypeAttributes"); //$NON-NLS-1$
		try {
			return getTypeSystem(context).getObjectTypeAttributes( objectTypes );
		} catch ( RuntimeException e ) {
    		perfLog.endTiming( e );
    		throw e;
    	} catch (Exception e) {
    		perfLog.endTiming( e );
			throw new RuntimeException(e);
		} finally {
			perfLog.endTiming();
		}
	}
	
	
	/**
	 * Delegates to the type system and wraps any exception in RuntimeException.
	 */
	public Set<String> getWellKnownJfsIndexProperties(Context ctx) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "getAllAttributeDefintionUrisForProject"); //$NON-NLS-1$
		try {
			IProjectTypeSystem typeSystem = getTypeSystem(ctx);
			Set<String> res = typeSystem.getWellKnownJfsIndexProperties();
			perfLog.endTiming();
			return res;
		} catch (Exception e) {
			perfLog.endTiming( e );
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Only physical attribute definitions are checked further. A null URL or a field with no
	 * physical definition gives false.
	 */
	public boolean isEnumType(final FieldValue field, Context context) {
		String url = (String)field.getField();
		
		if (url != null) {
			//For reflected link return if the attribute is physical or not
			AttributeDefinitionDetails def = getAttributeDefinition(field, context);
			// getAttributeDefinition may return null, for example for a deleted resource, and the
			// field is then treated as not physical.
			boolean physical = def != null && def.isPhysicalAttributeDefinition();
			if (physical)
				return isEnumType(url, context);
		}
		return false;
	}
		
	/**
	 * Decides in this order. A well-known enum URI gives true. When the query spans several type
	 * systems, only the well-known check is made, on the URI without its fragment. Otherwise the
	 * URI is mapped to its internal form and must lie under the types endpoint. A fragment means
	 * the rest names an attribute type to test directly. Without a fragment, the cached definition
	 * is tried first, then the attribute type of the definition's range. All exceptions, runtime
	 * ones included, are wrapped in RuntimeException.
	 */
	public boolean isEnumType(String url, Context ctx) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "isEnumType", url); //$NON-NLS-1$
		boolean isEnum = false;
		try {
			
			if (wellKnownTypeModel.isWellKnownEnumUri(url)) {
				isEnum = true;
			} else {
				GenContext genContext = (GenContext) ctx;
				
				if ( genContext.spansMultipleTypeSystems() ) {		
					// the line below is needed to strip /AttributeDefinition/Priority#someEnumValue to /AttributeDefinition/Priority
					int hashIdx = url.lastIndexOf( "#" ); //$NON-NLS-1$
					if ( hashIdx >= 0 ) {
						url = url.substring( 0, hashIdx );
					}
					// Returning from inside try still runs the finally block, so the timing
					// records the value assigned here.
					return isEnum = wellKnownTypeModel.isWellKnownEnumUri( url );
				} else {
					if (url == null) return false;
					// some uris don't start with the /types endpoint, so map them to their internal url first
					url = toInternalUrl(ctx, url);
					// Built as the front side URL, a '/', and the fronting name of the Types
					// service. URLs outside it give false.
					String typesUrl = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getFrontingName(); //$NON-NLS-1$
					if (url.startsWith(typesUrl)) {
						// a fragment denotes a value of the attribute type named by the rest of the url
						int hashIdx = url.lastIndexOf("#");
						if (hashIdx >= 0){
							url = url.substring(0, hashIdx);
							AttributeType attributeType = getTypeSystem(ctx).getAttributeType( url );
							isEnum = attributeType != null ? attributeType.isEnumeration() : false;
						}
						else {
							// A cached definition answers the question without touching the type
							// system.
							Object objectOfAnyType = genContext.getObject(ATTRIBUTE_DEFINITION_CACHE_PREFIX + url);
							if (objectOfAnyType != null && objectOfAnyType instanceof AttributeDefinitionDetails) {
								// cache hit
								AttributeDefinitionDetails attrDetails = (AttributeDefinitionDetails) objectOfAnyType;
								isEnum = attrDetails.isEnumType();
							}
							else {
								// getRangeTypeUrl raises a 403 RRSException for an unknown type,
								// which the catch below wraps. A non-definition type gives a null
								// range and leaves isEnum false.
								String rangeTypeUrl = getRangeTypeUrl(url, ctx);
								if (rangeTypeUrl != null){
									IProjectTypeSystem typeSystem = getTypeSystem(ctx);
									AttributeType attributeType = typeSystem.getAttributeType(rangeTypeUrl);
									isEnum = (attributeType != null) ? attributeType.isEnumeration() : false;
								}		
							}
						}
					} else {
						return false;
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			perfLog.endTiming( isEnum );
		}

		return isEnum;
	}
	
	/**
	 * Well-known link type URIs give true and other non-internal URIs give false. Only internal
	 * URIs are looked up in the type system, where any link type found gives true.
	 */
	public boolean isLinkType(String url, Context ctx) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "isLinkType", url); //$NON-NLS-1$
		boolean isLink = false;
		if (wellKnownTypeModel.isWellKnownLinkTypeUri(url)) {
			isLink = true;
		} else if (!wellKnownTypeModel.isInternalType(url)) {
			isLink = false;
		} else {
			try{
				LinkType linkType = getTypeSystem(ctx).getLinkType(url);  
				isLink = linkType != null ? true : false;
			}
			catch (Exception e){
				perfLog.endTiming( e );
				throw new RuntimeException(e);
			}
		}
		perfLog.endTiming( isLink );
		return isLink;
	}
	
	/**
	 * Unlike its neighbours, this call is not timed and does not wrap exceptions.
	 */
	@Override
	public LinkType getLinkType(String url, Context ctx) {
		return  getTypeSystem(ctx).getLinkType(url);  
	}

	/**
	 * False when the URL names no link type. Lookup failures are timed and wrapped in
	 * RuntimeException.
	 */
	public boolean isOSLCLinkType(String url, Context ctx) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "isOSLCLinkType", url); //$NON-NLS-1$
		boolean isLink = false;
		try{
			LinkType linkType = getTypeSystem(ctx).getLinkType(url);  
			if (linkType != null){
				isLink = linkType.isOSLCLinkType();
			}
		}
		catch (Exception e){
			perfLog.endTiming( e );
			throw new RuntimeException(e);
		}		
		perfLog.endTiming( isLink );
		return isLink;
	}
	
	/**
	 * Returns null when the URL names no link type or the link type has no sameAs value.
	 */
	@Override
	public String getSameAsOfLinkType(String url, Context ctx) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "isOSLCLinkType", url); //$NON-NLS-1$
		String sameAs = null;
		try{
			LinkType linkType = getTypeSystem(ctx).getLinkType(url);  
			if(linkType != null){
				sameAs = linkType.getSameAs();
			}
		}
		catch (Exception e){
			perfLog.endTiming( e );
			throw new RuntimeException(e);
		}
		perfLog.endTiming( sameAs );
		return sameAs;
	}
	
	
	
	
	/**
	 * Well-known multi-valued URIs give true and other non-internal URIs give false. An internal
	 * URL that names no attribute definition also gives false.
	 */
	public boolean isMultiValuedType(String url, Context ctx) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "isMultiValuedType", url); //$NON-NLS-1$
		
		boolean isMultiValued = false;
		if (wellKnownTypeModel.isWellKnownMultiValuedTypeUri(url) ) {
			isMultiValued = true;
		} else if (!wellKnownTypeModel.isInternalType(url)) {
			isMultiValued = false;
		} else {
			try{
				AttributeDefinition attributeDef = getTypeSystem(ctx).getAttributeDefinition(url);
				if (attributeDef != null)
					isMultiValued = attributeDef.isMultiValued();
			}
			catch (Exception e){
				perfLog.endTiming( e );
				throw new RuntimeException(e);
			}
		}
		perfLog.endTiming( isMultiValued );
		return isMultiValued;
	}
	
	/**
	 * Same gating as isEnumType(FieldValue): only a non-null URL with a physical definition is
	 * checked further.
	 */
	public boolean isWorkflowType(final FieldValue field, Context context) {
		String url = (String)field.getField();

		if (url != null) {
			//For reflected link return if the attribute is physical or not
			AttributeDefinitionDetails def = getAttributeDefinition(field, context);

			boolean physical = def != null && def.isPhysicalAttributeDefinition();

			if (physical)
				return isWorkflowType(url, context);
		}
		return false;
	}

	/**
	 * Non-internal URLs give false. An attribute definition is followed to the attribute type of
	 * its range, while any other URL is looked up directly as an attribute type. Each
	 * getTypeSystem call resolves the type system again from the context.
	 */
	public boolean isWorkflowType(String url, Context ctx) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "isWorkflowType", url); //$NON-NLS-1$
		boolean isWorkflow = false;
		if (!wellKnownTypeModel.isInternalType(url))
			isWorkflow = false;
		else {
			try{
				BaseType baseType = getTypeSystem(ctx).getType(url);  
				AttributeType attributeType;
				if (baseType instanceof AttributeDefinition){
					AttributeDefinition attrDef = (AttributeDefinition)baseType;
					attributeType = getTypeSystem(ctx).getAttributeType(attrDef.getRange());
				}
				else{
					attributeType = getTypeSystem(ctx).getAttributeType(url);
				}
				isWorkflow = (attributeType != null) ? attributeType.isWorkflow() : false;
			}
			catch (Exception e){
				perfLog.endTiming( e );
				throw new RuntimeException(e);
			}
		}
		perfLog.endTiming( isWorkflow );
		return isWorkflow;
	}
	
	private String toInternalUrl(Context ctx, String url) throws Exception {
		URIUtil.ParsedURI uri = URIUtil.parse(url);
		
		// manage #fragment
		String fragment = uri.fragment;
		// The fragment is removed before the lookups, which work on the URI without it.
		uri.fragment = null;
		
		BaseType internal = null;
		internal =  getTypeSystem(ctx).getTypeSystemResourceByWellKnownUri(uri.toString());
		
		if (null == internal) {
			String defURI =  getTypeSystem(ctx).findGenericTypeDefinitionBySameAs(uri.toString(), null);
			if (null != defURI)
				internal =  getTypeSystem(ctx).getType(defURI);		
		}
		if (null != internal) {
			URIUtil.ParsedURI internalURI = URIUtil.parse(internal.getUrl());
			internalURI.fragment = fragment;
			url = internalURI.toString();
		}
		return url;
	}
	
	/**
	 * Returns the value type of the attribute type named by a definition's range. Well-known URLs
	 * and null give null. The null check comes after isInternalType, so that method receives null
	 * URLs too.
	 */
	public String getAttributeDefinitionRangeType(String url, Context ctx) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "getAttributeDefinitionRangeType", url); //$NON-NLS-1$
		try {
			if (!wellKnownTypeModel.isInternalType(url)){ // bounce well-known types right here
				return null;
			}	
	
			try {
				// if url is null then return null
				if ( url == null ) {
					return null;
				}

				GenContext genContext = (GenContext)ctx;
	
				// do cache lookup to see if we have already resolved this
				Object objectOfAnyType = genContext.getObject(ATTRIBUTE_DEFINITION_CACHE_PREFIX + url);
				// A cached entry whose type is null does not settle the answer. The code then
				// falls through to the range lookup.
				if (objectOfAnyType != null && objectOfAnyType instanceof AttributeDefinitionDetails) {
					// cache hit
					AttributeDefinitionDetails attrDetails = (AttributeDefinitionDetails) objectOfAnyType;
					if (attrDetails.getType() != null) {
						return attrDetails.getType();
					}
				}
				String res = null;
				
				String rangeTypeUrl = getRangeTypeUrl(url, ctx);
				if (rangeTypeUrl != null){
					IProjectTypeSystem typeSystem  = getTypeSystem(ctx);
					AttributeType attributeType = typeSystem.getAttributeType(rangeTypeUrl);
					if(attributeType != null && attributeType.getValueType() != null)
						res = attributeType.getValueType();
				}		
				return res;
			}
			catch (RuntimeException e){
				perfLog.endTiming( e );
				throw e;
			}
			catch (Exception e){
				perfLog.endTiming( e );
				// Checked failures are wrapped with a localized message followed by the URL.
				throw new RuntimeException(((Messages) RRSNLS.getNLS(Messages.class)).ViewExecutionTypeModel_13 + url, e);
			}
		} finally {
			perfLog.endTiming();
		}
	}
	
	
	public boolean isMultiValued(Context context, final FieldValue field) {
		return isAnyPartMultiValued(context, field);
	}
	
	/**
	 * Returns true as soon as any part of the field has a multi-valued definition. Parts without a
	 * definition are skipped, and a field with no parts gives false.
	 */
	private boolean isAnyPartMultiValued(final Context context, final FieldValue field) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "isAnyPartMultiValued"); //$NON-NLS-1$
		if (perfLog.isEnabled()) perfLog.setUriOrDetailedContext(field.toString());
		boolean isMulti = false;
		try {
			List< ? extends FieldValue> parts = field.getFieldParts();
			for(FieldValue part : parts){
				AttributeDefinitionDetails attrDefDet = getAttributeDefinition(part, context);
				if (attrDefDet != null && attrDefDet.isMultiValued()) return (isMulti = true);
			}
			
			return (isMulti = false);
		} finally {
			perfLog.endTiming(isMulti);
		}
	}
	
	/**
	 * True only for a non-null URL that starts with the configured front side URL.
	 */
	public boolean isProjectLevelTypeUrl(String url){
		if (url != null && url.startsWith(Config.getInstance().getRDMFrontSideURL())){
			return true;
		}
		return false;
	}
	
	/**
	 * Throws the 403 RRSException from raiseTypeErrorIfNull when the URL names no type. Returns
	 * null for a type that is not an attribute definition, and otherwise the definition's range
	 * URL.
	 */
	public String getRangeTypeUrl(String url, Context ctx) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "getRangeTypeUrl", url); //$NON-NLS-1$
		try {
			IProjectTypeSystem typeSystem  = getTypeSystem(ctx);
			BaseType type = typeSystem.getType(url);  
			raiseTypeErrorIfNull(type);
			
			if (!(type instanceof AttributeDefinition)){
				return null;
			}
			else{
				return ((AttributeDefinition)type).getRange();
			}
		}
		finally {
			perfLog.endTiming();
		}
	}

	/**
	 * Reports a missing type as HTTP 403 with a localized message.
	 */
	private void raiseTypeErrorIfNull(Object o) {
		if (o == null) {
			RRSException e = RRSException.newException(HttpServletResponse.SC_FORBIDDEN);
			e.setMessage(((Messages) RRSNLS.getNLS(Messages.class)).ViewExecutionTypeModel_15);
			throw e;
		}
	}
	
	/**
	 * Chooses the scope from the current HTTP context of the GenContext: its component URI, then
	 * its project context, then the first "resourceContext" request parameter. The scope may still
	 * be null when it is passed on. Because the context is read on each call, the swap in
	 * loadAttributeDefinition changes what this returns during the retry.
	 */
	private IProjectTypeSystem getTypeSystem(Context ctx) {
		
		GenContext genContext = (GenContext) ctx;
		InternalHttpExecutionContext context = genContext.getHttpContext();

		IProjectTypeSystemProvider  typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		

		String componentOrProject = context.getComponentUri();
		if (componentOrProject == null)
			componentOrProject = context.getProjectContext();
		
		if (componentOrProject == null) {
			Map<String, String[]> params = RequestUtils.getParameterMap(context.getRequest());
			String[] projects = params.get("resourceContext");
			if (projects != null && projects.length > 0) {
				componentOrProject = projects[0];
			}
		}
		
		IProjectTypeSystem typeSystem =  
			typeSystemProvider.getProjectTypesystemGlobal(componentOrProject, context.getConfiguration(), context.getGlobalConfiguration());

		return typeSystem;
	}
	
	
	
	/**
	 * Pairs a Jena Model with a Resource in package-private fields.
	 */
	static class ModelResource {
		Model model;
		Resource resource;
	}

	
}
