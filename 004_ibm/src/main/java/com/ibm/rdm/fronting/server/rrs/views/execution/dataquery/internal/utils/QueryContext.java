/*
 * Holds the state of one query: the project, local and global configuration URIs, the request
 * flags, and platform services fetched once at construction. The constructor also resolves the
 * configuration that type queries run against. A project type system is built lazily on the first
 * getTypeSystem call, and many lookups go through it: same-as resolution, attribute definitions,
 * well-known formats and link types. Generic requests take other paths: an implicit global
 * configuration, cross-component type queries, and a type system built from the global
 * configuration alone. Several helpers return null rather than an empty list when nothing matches,
 * so callers must check for null.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.core.links.internal.LinkConverter;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.internal.WorkflowTypeCache;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IRmCompositeService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.FrontingUriHandleUtil;
import com.ibm.rdm.service.core.provider.IArtifactFactory;
import com.ibm.rdm.service.core.provider.IFolderFactory;
import com.ibm.rdm.service.core.provider.ITypeFactory;
import com.ibm.rdm.service.core.query.ITypeQueryService;
import com.ibm.rdm.service.provider.IModelItemAdapter;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.rdm.service.query.IModelItemQueryResult;
import com.ibm.rdm.service.types.model.IAttributeDefinitionHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueryContext {
	private static final Log log= LogFactory.getLog(QueryContext.class);

	private final String sProjectUri;
	private final String sLocalConfigurationUri;
	private final String sGlobalConfigurationUri;
	/**
	 * Drives three choices: the implicit global configuration in the constructor, cross-component
	 * lookup in findObjectTypesUsingAttributeDefinition, and a type system built from the global
	 * configuration only in getTypeSystem.
	 */
	private final boolean bGenericRequest;
	private final boolean bUseDirectSql;
	private final boolean bIsOSLCQuery;

	/**
	 * Resolved once in the constructor and passed to every type query service call in
	 * findObjectTypesCrossComponentUsingAttributeDefinition.
	 */
	private final IConfiguration configurationForQuery;
	
	/**
	 * Static lookup in LinkConverter's map of well-known link types, keyed by type URI; callers
	 * such as ListOfFilterValues treat a null result as "not well known".
	 */
	static public UUID getWellKnownLinkTypeInternalUuid(String sTypeUri) {
		return LinkConverter.getWellKnownLinkTypes().get(sTypeUri);
	}
	
	/**
	 * Starts absent and is filled by the first getTypeSystem call; every later call reuses it.
	 */
	private Optional<IProjectTypeSystem> typeSystem = Optional.absent();

	private final IJPIMappingService jpiMappingService;

	private final ITypeFactory typeFactory;

	private final IModelItemHandleToUriConverter itemHandleToUriConverter;

	private final IUriToModelItemHandleConverter uriToItemHandleConverter;

	private final IModelItemAdapter modelItemAdapter;
	
	private final IFolderFactory folderFactory;

	private final IArtifactFactory artifactFactory;
	
	private final IRmCompositeService compositeQueryService;
	
	/**
	 * Services are fetched eagerly from Activator and Config, so each getter afterwards just
	 * returns a field.
	 */
	public QueryContext(String sProjectUri, String sLocalConfigurationUri, String sGlobalConfigurationUri, boolean sGenericRequest, boolean bUseDirectSql, boolean bIsOSLCQuery) {
		this.sProjectUri= sProjectUri;
		this.sLocalConfigurationUri= sLocalConfigurationUri;
		this.sGlobalConfigurationUri= sGlobalConfigurationUri;
		this.bGenericRequest = sGenericRequest;
		this.bUseDirectSql=bUseDirectSql;
		this.bIsOSLCQuery=bIsOSLCQuery;

		this.jpiMappingService= Config.getInstance().getJPIMappingService();
		this.typeFactory= (ITypeFactory) Activator.getInstance().getService(ITypeFactory.class);
		this.folderFactory= (IFolderFactory) Activator.getInstance().getService(IFolderFactory.class);
		this.artifactFactory= (IArtifactFactory) Activator.getInstance().getService(IArtifactFactory.class);
		this.itemHandleToUriConverter= (IModelItemHandleToUriConverter) Activator.getInstance().getService(IModelItemHandleToUriConverter.class);
		this.uriToItemHandleConverter= (IUriToModelItemHandleConverter) Activator.getInstance().getService(IUriToModelItemHandleConverter.class);
		this.modelItemAdapter= (IModelItemAdapter) Activator.getInstance().getService(IModelItemAdapter.class);
		this.compositeQueryService= (IRmCompositeService) Activator.getInstance().getService(IRmCompositeService.class);
		
		// generic requests always apply the implicit global configuration if one is present
		boolean alwaysApplyImplicitGcIfPresent = false;
		if(bGenericRequest) {
			alwaysApplyImplicitGcIfPresent = true;
		}
		
		// Must run after compositeQueryService is assigned above; the lookup result is unwrapped
		// with get() at once, so the configuration is fixed for the life of this context.
		this.configurationForQuery = compositeQueryService.getConfigurationForQuery(this.sLocalConfigurationUri, this.sGlobalConfigurationUri, this.sProjectUri, alwaysApplyImplicitGcIfPresent).get();
	}

	public IConfiguration getQueryConfiguration() {
		return this.configurationForQuery;
	}

	public String getLocalConfiguration() {
		return this.sLocalConfigurationUri;
	}

	public boolean shouldUseDirectSql() {
		return this.bUseDirectSql;
	}

	public boolean isOSLCQuery() {
		return this.bIsOSLCQuery;
	}
	
	/**
	 * Given a SameAs will return the ids of the list of internal type ids that are relevant.
	 * @param sameAsURI
	 * @return the internal type uris, or null if there are none
	 */
	public ImmutableList<String> getInternalTypeUrisFromSameAs(String sameAsURI) {
		return getInternalTypeUrisFromSameAs( sameAsURI, null );  
	}	

	/**
	 * Given a SameAs will return the ids of the list of internal type ids that are relevant.
	 * If resource type is specified it must match.
	 * @param sameAsURI
	 * @param resourceType
	 * @return the internal type uris, or null if there are none
	 */
	public ImmutableList<String> getInternalTypeUrisFromSameAs(String sameAsURI, String resourceType) {
		// Null and empty results are collapsed to null, so callers only need one check.
		ImmutableList<String> lAllSystemUris= getTypeSystem().findAllGenericTypeDefinitionBySameAs(sameAsURI,resourceType);
		if(lAllSystemUris != null) {
			if(!lAllSystemUris.isEmpty()) {
				return lAllSystemUris;
			}
		}
		return null;
	}

	/**
	 * Maps each same-as internal link type URI to its item id; returns null when there is no
	 * match, otherwise a list sized to the number of URIs found.
	 */
	public List<UUID> getInternalLinkTypeUuidsFromSameAs(String sameAsURI) {
        List<UUID> foundUuidInGCTypes = null;
	    List<String> lAllSystemUris= getInternalTypeUrisFromSameAs(sameAsURI, RRMType.LinkType.getURI());
	    if (lAllSystemUris != null) {
            foundUuidInGCTypes = new ArrayList<>(lAllSystemUris.size());
            for (String uri : lAllSystemUris) {
                foundUuidInGCTypes.add(uriToItemHandleConverter.getItemIdFromFrontingUri(uri));
            }
        }
        return foundUuidInGCTypes;
	}

	public String getWellKnownArtifactFormat(RRMType.ArtifactFormats artifactFormat) {
		return getTypeSystem().getWellKnownArtifactFormat(artifactFormat);
	}

	public AttributeType getAttributeTypeFromAttributeDefinitionRange(String sAttrDefTypeUri) {
		return getTypeSystem().getAttributeTypeFromAttributeDefinitionRange(sAttrDefTypeUri);
	}


	/**
	 * For given attribute definition type uri it returns the uris of the object types using it
	 * 
	 * @param sAttrDefTypeUri
	 * @return
	 */
	public List<String> findObjectTypesUsingAttributeDefinition(String sAttrDefTypeUri) {
		// Generic requests ask the type query service across components under the query
		// configuration instead of using the project type system.
		if(bGenericRequest) {
			return findObjectTypesCrossComponentUsingAttributeDefinition(sAttrDefTypeUri);
		} else {
			return getTypeSystem().findObjectTypesUsingAttributeDefinition(sAttrDefTypeUri);
		}
	}
	
	/*
	 * Workflow attribute definitions are resolved through the workflow id, all others through
	 * the attribute definition handle.
	 */
	public List<String> findObjectTypesCrossComponentUsingAttributeDefinition(String sAttrDefTypeUri) {

		List<String> uris = new ArrayList<String>();
		
		// Fetched on each call rather than held in a field like the other services.
		ITypeQueryService typeQueryService= (ITypeQueryService) Activator.getInstance().getService(ITypeQueryService.class);
		Optional<IProcessAreaHandle> absentAreaHandle = Optional.absent();

		if(WorkflowTypeCache.isWorkflowAttrDefUrl(sAttrDefTypeUri)) {
			String workflowId = WorkflowTypeCache.getWorkflowIdFromWorkflowTypeUrl(sAttrDefTypeUri);
			
			// try-with-resources closes the query result even if converting a handle throws.
			try (IModelItemQueryResult<IModelItemHandle> queryResult = typeQueryService.getArtifactTypesUsingWorkflow(workflowId,absentAreaHandle, getQueryConfiguration()))
			{
				while (queryResult.hasNext()) {
					IModelItemHandle itemHandle = queryResult.next();
					String typeUrl= itemHandleToUriConverter.getFrontingUri(itemHandle);
					uris.add(typeUrl);
				}
			}

		} else {

			// The handle is unwrapped through getOrThrow, with the URI and this class's log passed
			// for context.
			IAttributeDefinitionHandle attributeHandle= (IAttributeDefinitionHandle) FrontingUriHandleUtil.getOrThrow(uriToItemHandleConverter.getExpectedHandleFromFrontingUri(IAttributeDefinitionHandle.class, sAttrDefTypeUri, null),sAttrDefTypeUri,log);

			try (IModelItemQueryResult<IModelItemHandle> queryResult = typeQueryService.getArtifactTypesUsingAttribute(attributeHandle,absentAreaHandle, getQueryConfiguration()))
			{
				while (queryResult.hasNext()) {
					IModelItemHandle itemHandle = queryResult.next();
					String typeUrl= itemHandleToUriConverter.getFrontingUri(itemHandle);
					uris.add(typeUrl);
				}
			}
		}

		// Returns an empty list, not null, when no types use the definition.
		return uris;
	}
	
	public AttributeDefinition getAttributeDefinition(String sAttrDefTypeUri) {
		return getTypeSystem().getAttributeDefinition(sAttrDefTypeUri);
	}


	public String getWellKnownAttributeDefinitionUri(String sAttrDefTypeUri) {
		RRMType.WellKnownAttributeDefinition attributeDefinition = null;
		try {
			// Any exception is logged at debug level and swallowed, so an unresolvable URI yields
			// null from this method.
			attributeDefinition = getTypeSystem().getWellKnownAttributeDefinition(sAttrDefTypeUri);
		} catch (Exception e) {
			// in case the attributeDefinition uri cannot be resolved in the current context
			log.debug("Cannot retrieve well known attribute definition for " + sAttrDefTypeUri, e);
		}
		return attributeDefinition != null ? attributeDefinition.getResource().getURI() : null;
	}

	/**
	 * A link type the type system resolves directly gives a one-element list with its own item id.
	 * Otherwise each same-as internal URI the type system recognises as a link type adds its id.
	 * For example, two same-as URIs of which one resolves give a one-element list. Null means
	 * nothing matched.
	 */
	public List<UUID> getInternalUuidIfItsLinkType(String sLinkTypeUri) {

		ArrayList<UUID> listResult = null;
		LinkType linkType = null;
		try {
			linkType = getTypeSystem().getLinkType(sLinkTypeUri);
		} catch (Exception e) {
			// in case the linkType uri cannot be resolved in the current context
			log.debug("Cannot retrieve link type for " + sLinkTypeUri, e);
		}

		if(linkType == null) {
			List<String> listInternalTypeUris = getInternalTypeUrisFromSameAs(sLinkTypeUri, RRMType.LinkType.getURI());

			if(listInternalTypeUris != null) {
				for(String sInternalTypeUri: listInternalTypeUris) {
					// Unlike the first lookup, this call is not inside try, so an exception here
					// reaches the caller.
					linkType = getTypeSystem().getLinkType(sInternalTypeUri);

					if(linkType != null) {
						// The list is created only on the first match, which keeps null as the "no
						// match" result.
						if(listResult == null)
							listResult = new ArrayList<UUID>();
						listResult.add(uriToItemHandleConverter.getItemIdFromFrontingUri(sInternalTypeUri));
					}
				}
			}
		} else {
			listResult= new ArrayList<UUID>();
			listResult.add(uriToItemHandleConverter.getItemIdFromFrontingUri(sLinkTypeUri));	
		}	
		return listResult;		
	}

	public IProjectTypeSystem getTypeSystem() {
		// The unlocked check skips synchronisation once the type system exists; the second check
		// inside the lock stops a thread that waited from building it again.
		if (!typeSystem.isPresent()) {
			synchronized (this) {
				if (!typeSystem.isPresent()) {
					IProjectTypeSystemProvider typeSystemProvider= (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
					// for a generic request with a GC, the TS is built from the GC only
					if (bGenericRequest && this.sGlobalConfigurationUri != null) {
						// Project and local configuration are passed as null, so only the global
						// configuration shapes the type system.
						typeSystem= Optional.of(typeSystemProvider.getProjectTypesystemGlobal(null, null, sGlobalConfigurationUri));
					}
					// otherwise the TS is built from PA, LC and GC
					else {
						typeSystem= Optional.of(typeSystemProvider.getProjectTypesystemGlobal(sProjectUri, sLocalConfigurationUri, sGlobalConfigurationUri));
					}
				}
			}
		}
		return typeSystem.get();
	}

	/**
	 * The project URI decides first, when present. Otherwise, a local configuration that is a
	 * change set returns true, while one that is not falls through to the global configuration
	 * check. The default GC marker URI returns false, and anything else, including no URIs at all,
	 * returns true. Example: no project, a local configuration that is not a change set, and the
	 * default GC gives false.
	 */
	public boolean isCMEnabled() {
		if (sProjectUri != null) {
			return ProjectAreaService.isCMEnabled(sProjectUri);
		} else if (sLocalConfigurationUri != null) {
			IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
			boolean isChangeSet = configurationCacheService.getIsChangeSet(sLocalConfigurationUri);
			if (isChangeSet) {
				// isChangeSet is true here, so this is the same as returning true.
				return isChangeSet;
			}
		}
		// the default global configuration is not considered CM-enabled
		if (sGlobalConfigurationUri != null && sGlobalConfigurationUri.equals("http://DEFAULT.GC"))
		{
			return false;
		}
		return true;
	}

	public IJPIMappingService getJpiMappingService() {
		return this.jpiMappingService;
	}

	public ITypeFactory getTypeFactory() {
		return this.typeFactory;
	}

	public IArtifactFactory getArtifactFactory() {
		return this.artifactFactory;
	}

	public IFolderFactory getFolderFactory() {
		return this.folderFactory;
	}

	public IModelItemHandleToUriConverter getItemHandleToUriConverter() {
		return this.itemHandleToUriConverter;
	}

	public IUriToModelItemHandleConverter getUriToItemHandleConverter() {
		return this.uriToItemHandleConverter;
	}


	public IModelItemAdapter getModelItemAdapter() {
		return this.modelItemAdapter;
	}

}
