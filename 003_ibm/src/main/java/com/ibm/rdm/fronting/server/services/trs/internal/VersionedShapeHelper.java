/*
 * Turns type change events into TRS change-log entries for versioned type shapes, and lists the
 * shape URIs that make up a configuration. translateEvent and the three public static lookups each
 * create a fresh helper, delegate to it, and call traceError before rethrowing any failure.
 * doTranslateEvent branches first on the event kind and then on the kind of type resource. Each
 * branch builds shape URIs with getShapeUri and records change events and configuration-selection
 * changes in the caller's TrsChangeLogUpdates. A static cache shared by every instance holds the
 * newest owl:sameAs value per type/project pair, filled by a SPARQL query and emptied by
 * clearCache.
 */
package com.ibm.rdm.fronting.server.services.trs.internal;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.OWL;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.changeevents.URLChecker;
import com.ibm.rdm.fronting.server.core.changeevents.types.TypeCreated;
import com.ibm.rdm.fronting.server.core.changeevents.types.TypeDeleted;
import com.ibm.rdm.fronting.server.core.changeevents.types.TypeEvent;
import com.ibm.rdm.fronting.server.core.changeevents.types.TypeUpdated;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.trs.TrsCommonHelper;
import com.ibm.rdm.fronting.server.services.trs.internal.ChangeLogEvent.EventType;
import com.ibm.rdm.fronting.server.services.trs.internal.eventProc.ResourceEventContext;
import com.ibm.rdm.fronting.server.services.trs.internal.eventProc.TrsChangeLogUpdates;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.ShapeHelper;
import com.ibm.rdm.fronting.server.services.types.internal.WorkflowTypeCache;
import com.ibm.rdm.fronting.server.services.vvc.JAFLocalConfigurationService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.rdm.fronting.server.util.VersionDebugInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Extends ShapeHelper with configuration-aware and version-aware shape handling; the static
 * methods are the entry points used by TRS code.
 */
@SuppressWarnings("deprecation")
public class VersionedShapeHelper extends ShapeHelper {
	
	/**
	 * Fills cache misses through getLatestSameAs(DNGType); it returns Optional because a Guava
	 * CacheLoader may not return null, so an absent value is what gets cached for "no sameAs".
	 */
	private static class LatestSameAsLoader extends CacheLoader<DNGType,Optional<String> > {
		protected LatestSameAsLoader() { }
		public Optional<String> load(DNGType key) {
			return getLatestSameAs(key);
		}
	}
	
	private static final PerfLog.Logger _logger = PerfLog.getLogger(VersionedShapeHelper.class);
	/**
	 * Static, so one cache is shared by all helpers and threads; entries stay until they expire or
	 * clearCache runs.
	 */
	private static final LoadingCache<DNGType, Optional<String>> latestSameAsValues; 
	
	/**
	 * Per-instance tracer, so a VersionDebugInfo helper set on one instance does not leak into
	 * concurrent calls on other instances.
	 */
	private final Tracer _tracer = new Tracer(_logger, _logger);

	static {
		// The configured size is raised to a floor of 1000: a setting of 200 gives 1000, while
		// 5000 stays 5000.
		int maxSize = Math.max(JAFLocalConfigurationService.getTypeCacheSize(), 1000);
		long expiration = JAFLocalConfigurationService.getTypeCacheExpiration();
		// Entries expire after the configured number of minutes without a read, and recordStats
		// makes hit and miss counts available to whatever inspects the registered cache.
		latestSameAsValues = CacheBuilder.newBuilder().
						 expireAfterAccess(expiration, TimeUnit.MINUTES).
						 maximumSize(maxSize).
						 recordStats().
						 build(new LatestSameAsLoader());
		RRSConcurrency.registerLoadingCache(latestSameAsValues,"SameAs Cache");
		_logger.info("SameAs Cache Max size set to " + maxSize);

	}
	/**
	 * Returning the instance tracer makes inherited ShapeHelper code log through this instance's
	 * tracer and debug helper.
	 */
	@Override
	protected Tracer get_tracer(){
		return _tracer;
	}
	
	public VersionedShapeHelper() {
		
	}
	/**
	 * Attaches version debug info so that traces from this instance carry it.
	 */
	public VersionedShapeHelper(VersionDebugInfo helper) {
		get_tracer().setHelper(helper);
	}

	/**
	 * Gets a list of object type shape URI's in the given configuration
	 * @param  configurationURI The configuration URI
	 * @return A List of object type shape URI's in the configuration or an empty list if none were found.
	 * @throws RRSException If no configuration is specified
	 */
	public static List<String> getShapeUrisForObjectTypes(String configurationURI) {
		if (CharUtil.isNullOrBlank(configurationURI))
			throw RRSException.newBadRequestException("No configuration specified");
		
		// The project is derived from the configuration, so the caller only has to supply the
		// configuration URI.
		String projectURI = TrsEnvironment.instance().getProjectForConfiguration(configurationURI);
		VersionedShapeHelper helper = new VersionedShapeHelper();
		try {
			// Asking only for object types selects the fast path, which needs no full type scan
			// and no version resolution.
			return helper.getShapeUrisInConfiguration(projectURI, configurationURI, true, false, false);
		} catch (Exception e) {
			// Rethrowing a plain Exception compiles without a throws clause because the try body
			// throws only unchecked exceptions (Java precise rethrow).
			helper.traceError();
			throw e;
		}
	}
	
	/**
	 * Gets a list of shape URI's in the given configuration
	 * @param  configurationURI The configuration URI
	 * @param  includeObjectAndWorkflowTypes Add shapes for object types and workflow types to the result
	 * @return A List of shape URI's in the configuration or an empty list if none were found.
	 * @throws RRSException If no configuration is specified
	 */
	public static List<String> getShapeUrisForAllTypes(String configurationURI, boolean includeObjectAndWorkflowTypes) {
		if (CharUtil.isNullOrBlank(configurationURI))
			throw RRSException.newBadRequestException("No configuration specified");
		
		String projectURI = TrsEnvironment.instance().getProjectForConfiguration(configurationURI);
		VersionedShapeHelper helper = new VersionedShapeHelper();
		try {
			// Non-object types are always requested here; the flag switches both object and
			// workflow types on or off together.
			return helper.getShapeUrisInConfiguration(projectURI, configurationURI, includeObjectAndWorkflowTypes, true, includeObjectAndWorkflowTypes);
		} catch (Exception e) {
			helper.traceError();
			throw e;
		}
	}
	
	/**
	 * Gets a list of shape URI's for the workflow types in the project's default configuration
	 * @param  sProjectUri The project URI
	 * @return A List of shape URI's for the workflow types in the project's default configuration
	 * @throws RRSException If no project is specified
	 */
	public static List<String> getShapeUrisForWorkflowTypes(String sProjectUri) {
		if (CharUtil.isNullOrBlank(sProjectUri))
			throw RRSException.newBadRequestException("No project specified");
		
		// The project's default configuration is used, so the result reflects that configuration
		// and no other.
		String sConfigurationUri = TrsEnvironment.instance().getProjectDefaultConfiguration(sProjectUri);
		VersionedShapeHelper helper = new VersionedShapeHelper();
		try {
			// Requesting workflow types forces the general path, which reads every type in the
			// configuration.
			return helper.getShapeUrisInConfiguration(sProjectUri, sConfigurationUri, false, false, true);
		} catch (Exception e) {
			helper.traceError();
			throw e;
		}
	}
	
	public static void translateEvent(final TypeEvent typeEvent, ResourceEventContext eventContext, TrsChangeLogUpdates trsChangeLogUpdates) {
		VersionedShapeHelper helper = new VersionedShapeHelper();
		try {
			helper.doTranslateEvent(typeEvent, eventContext, trsChangeLogUpdates);
		} catch (Exception e) {
			helper.traceError();
			throw e;
		}
	}	

	/**
	 * Deletion is handled first and needs no type lookup, because the type may no longer resolve;
	 * every other event kind needs the type resource from the store.
	 */
	private void doTranslateEvent(final TypeEvent typeEvent, ResourceEventContext eventContext, TrsChangeLogUpdates trsChangeLogUpdates) {
		final String _source = Tracer.getSource(this, "translateEvent");
		get_tracer().call(_source, typeEvent, trsChangeLogUpdates);
		
		// Nothing to translate for a null event.
		if (typeEvent == null) {
			get_tracer().endCall(_source);
			return;
		}
		
		final TrsEnvironment trsEnv = TrsEnvironment.instance();
		final String typeUrl = typeEvent.getCurrentURL();
		final String projectUrl = eventContext.getProjectUri();
		final String configurationURI = eventContext.getConfigurationUri();
		// The configuration URI with the fronting-server prefix removed; it becomes the
		// configuration part of object and workflow shape URIs.
		final String configurationFragment = trsEnv.removeRmFrontingUrl(configurationURI);
		
		get_tracer().debug(new StringBuilder("Type URIs will be decorated with ").append(configurationFragment).toString());
		
     	boolean isDefaultConfiguration = eventContext.isDefaultConfiguration();
		get_tracer().debug("Is default configuration: " + isDefaultConfiguration);
		
		final String typeUri = typeEvent.getRDFType();
		// Workflow types are recognised by URL and object types by RDF type. Both are
		// configuration-based: their shapes carry the configuration fragment and are not resolved
		// to a separate type version.
		final boolean bIsWorkflowTypeURI = WorkflowTypeCache.isWorkflowUrl(typeEvent.getCurrentURL());
		final boolean bIsObjectTypeURI = RRMType.ObjectType.getURI().equals(typeUri);
		final boolean bIsConfigBasedTypeURI = bIsWorkflowTypeURI || bIsObjectTypeURI;
	
		// Deletion
		if (typeEvent instanceof TypeDeleted) {
			get_tracer().debug("TypeDeleted event identified");
			
			// Configuration-based types keep the type URL itself; other types are replaced by the
			// version that existed before the deletion.
			String previousVersion = typeUrl; 
			
			if (!bIsConfigBasedTypeURI) {
				// Resolve the version of the type that was deleted
				previousVersion = eventContext.getVersionBeforeDeleted(typeUrl);;	
			}
			
			String shapeUri = getShapeUri(previousVersion, configurationFragment, bIsConfigBasedTypeURI);

			// remove the ConfigurationSelections entry for all types except workflow types.
			if (!bIsWorkflowTypeURI) {
				// A null new-shape argument records the old shape as removed from this
				// configuration's selections; workflow types have no selections.
				trsChangeLogUpdates.addConfigSelectionsChange(configurationURI, shapeUri, null, bIsObjectTypeURI);
			}
			
			// Only create a deletion change log event if the version is not used by another type.
			// Workflow types always get a deletion event.
			if (bIsWorkflowTypeURI || !eventContext.isVersionInUse(typeUrl, previousVersion)) {
				trsChangeLogUpdates.addEvent(EventType.DELETION, shapeUri);
			}
			
			get_tracer().debug(trsChangeLogUpdates.getEventsSize() + " created", trsChangeLogUpdates);
			get_tracer().endCall(_source);
			return;
		}

		// The type resource has presumably changed in the triple store.
		BaseType typeResource = getTypeResource(typeUrl, projectUrl, configurationURI);
		get_tracer().debug("Type resource is " +  (typeResource == null ? "null!" : "not null"), typeResource, typeUrl, projectUrl, configurationURI);

		if (typeResource == null) {
			_logger.error(typeEvent.getClass().getSimpleName() + ": NULL type resource retrieved for " + typeUrl);
			get_tracer().endCall(_source);
			return;
		}
		
		// If a link has changed, this requires the object shapes to be updated.
		if (typeResource instanceof LinkType) {
			get_tracer().debug("Event subject is a link type");
			
			if (typeEvent instanceof TypeUpdated) {
				// An updated link type goes through the same new-version/old-version handling as
				// other versioned types.
				handleTypeVersionUpdate((TypeUpdated) typeEvent, trsChangeLogUpdates, eventContext, typeUrl, configurationURI, bIsObjectTypeURI, bIsWorkflowTypeURI);
			} else {
				// Only creation reaches this branch, since deletions have already returned, so
				// getChangeLogEventType yields CREATION; link shapes never carry the configuration
				// fragment.
				String shapeUri = getShapeUri(typeUrl, configurationFragment, false);
								
				if (!bIsWorkflowTypeURI) {
					trsChangeLogUpdates.addConfigSelectionsChange(configurationURI, null, shapeUri, bIsObjectTypeURI);
				}
				trsChangeLogUpdates.addEvent(getChangeLogEventType(typeEvent), shapeUri);
			}
			
			// Uses the object-types-only path, so every object type shape in the configuration
			// gets a MODIFICATION event after the link's own event.
			List<String> objectTypeShapeURIs = getShapeUrisInConfiguration(projectUrl, configurationURI, true, false, false);
			get_tracer().debug(objectTypeShapeURIs.size() + " object types found in configuration");

			for (String objectTypeShapeUri : objectTypeShapeURIs) {
				trsChangeLogUpdates.addEvent(EventType.MODIFICATION, objectTypeShapeUri);
			}
			
			get_tracer().debug(trsChangeLogUpdates.getEventsSize() + " created", trsChangeLogUpdates.toString());
			get_tracer().endCall(_source);
			return;
		} 
		
		// Needed only for the creation and update branches below.
		final IProjectTypeSystem typeSystem = trsEnv.getProjectTypeSystem(projectUrl, configurationURI);
		
		// Creation
		if (typeEvent instanceof TypeCreated) {
			get_tracer().debug("TypeCreated event identified");
			
			// For a new object or workflow type the shape URI carries the configuration fragment;
			// any other new type uses its versioned shape.
			String shapeUri = getShapeUri(typeUrl, configurationFragment, bIsConfigBasedTypeURI);
			
			if (!bIsWorkflowTypeURI) {
				trsChangeLogUpdates.addConfigSelectionsChange(configurationURI, null, shapeUri, bIsObjectTypeURI);
			}
			
			trsChangeLogUpdates.addEvent(EventType.CREATION, shapeUri);
			
			get_tracer().debug(trsChangeLogUpdates.getEventsSize() + " created", trsChangeLogUpdates.toString());
			get_tracer().endCall(_source);
			return;
		} 
	
		// Modification
		if (typeEvent instanceof TypeUpdated) {
			get_tracer().debug("TypeUpdated event identified");
			
			// Configuration-based types keep one shape URI per configuration, so an update is a
			// single MODIFICATION; other types get a new version shape instead.
			if (bIsConfigBasedTypeURI) {
				String updatedTypeUri = getShapeUri(typeUrl, configurationFragment, bIsConfigBasedTypeURI);
				trsChangeLogUpdates.addEvent(EventType.MODIFICATION, updatedTypeUri);
			} else {
				// In this branch bIsConfigBasedTypeURI is always false, so handleTypeVersionUpdate
				// treats the type as a non-workflow type.
				handleTypeVersionUpdate((TypeUpdated) typeEvent, trsChangeLogUpdates, eventContext, typeUrl, configurationURI, bIsObjectTypeURI, bIsConfigBasedTypeURI);
			}
			
			// Object types have no dependants here. Attribute definitions and data types propagate
			// a MODIFICATION to every object type that uses them, built with the configuration
			// fragment.
			if (typeResource instanceof ObjectType) {
				get_tracer().debug("Event subject is an object type");
			}
			else {
				List<String> objectTypeUris = null;
				if (typeResource instanceof AttributeDefinition) {
					get_tracer().debug("Event subject is an attribute definition");
					
					objectTypeUris = typeSystem.findObjectTypesUsingAttributeDefinition(typeUrl);
				}
				else if (typeResource instanceof AttributeType) {
					get_tracer().debug("Event subject is a data type");
					
					objectTypeUris = typeSystem.findObjectTypesUsingAttributeType(typeUrl);
				}

				// A null list means the resource was neither an attribute definition nor a data
				// type, so nothing else is marked modified.
				if (objectTypeUris != null) {
					get_tracer().debug(objectTypeUris.size() + " affected object types found in configuration");

					for (String objectTypeUri : objectTypeUris) {
						String affectedShapeUri = getShapeUri(objectTypeUri, configurationFragment, true);
						trsChangeLogUpdates.addEvent(EventType.MODIFICATION, affectedShapeUri);
					}
				}
				else {
					get_tracer().debug("No affected object types found in configuration");
				}
			}
			get_tracer().debug(trsChangeLogUpdates.getEventsSize() + " created", trsChangeLogUpdates.toString());
		}
		
		get_tracer().endCall(_source);
		
	}
	
	/**
	 * Builds shape URIs for the configuration's types. includeNonObjectTypes is read only to
	 * choose between the fast path and the general path; the general path's filter uses the object
	 * and workflow flags alone.
	 */
	private List<String> getShapeUrisInConfiguration(String projectUrl, String configurationURI, boolean includeObjectTypes, boolean includeNonObjectTypes, boolean includeWorkflowTypes) {
		final String _source = Tracer.getSource(this, "getShapeUrisInConfiguration");
		get_tracer().call(_source, projectUrl, configurationURI, includeObjectTypes, includeNonObjectTypes, includeWorkflowTypes);
		
		final TrsEnvironment trsEnv = TrsEnvironment.instance();
		
		String sDefaultConfigurationUri = trsEnv.getProjectDefaultConfiguration(projectUrl);
		// Used only for tracing.
		boolean isDefaultConfiguration = configurationURI.equals(sDefaultConfigurationUri);
		get_tracer().debug("Is default configuration: " + isDefaultConfiguration);
		
		String configurationFragment = trsEnv.removeRmFrontingUrl(configurationURI);
		get_tracer().debug(new StringBuilder("Object Type URIs will be decorated with ").append(configurationFragment).toString());
		
		// Get the project's type system metadata and find all object types in the project
		final IProjectTypeSystem typeSystem = trsEnv.getProjectTypeSystem(projectUrl, configurationURI);
		
		List<String> objectTypeUris = typeSystem.findAllObjectTypeUris();
		get_tracer().debug(objectTypeUris.size() + " object types found in configuration", objectTypeUris);
		
		// optimization for the basic case of just object types
		List<String> shapeUris;
		if (includeObjectTypes && !includeNonObjectTypes && !includeWorkflowTypes)
		{
			shapeUris = new ArrayList<String>(objectTypeUris.size());
			for (String objectTypeUri : objectTypeUris) {
				String shapeUri = getShapeUri(objectTypeUri, configurationFragment, true);
				shapeUris.add(shapeUri);
			}
		}
		// otherwise get all the types in the configuration which is necessary if non object types or
		// workflow types are requested.
		else
		{
			// Maps each type URI in the configuration to its sameAs value, which may be null or
			// blank.
			Map<String, String> allTypes = typeSystem.findAllTypes();
			get_tracer().debug(allTypes.size() + " types found in the configuration");
			shapeUris = new ArrayList<String>(allTypes.size());
			for (Map.Entry<String, String> type : allTypes.entrySet()) {
				// remove any system types (same asses of a system type)
				String sameAs = type.getValue();
				// Drops types that are the same as a built-in system type; a type with no sameAs
				// is always kept.
				if (CharUtil.isNullOrBlank(sameAs) || !TrsCommonHelper.SystemTypeUris.contains(sameAs)) {
					String typeUri = type.getKey();
					
					boolean bIsObjectType = objectTypeUris.contains(typeUri);
					boolean bIsWorkflowType = WorkflowTypeCache.isWorkflowUrl(typeUri);
					
					// For example, with object types off and workflow types on, an object type is
					// skipped, while a workflow type and a plain attribute definition are both
					// kept.
					if ((includeObjectTypes || !bIsObjectType) && (includeWorkflowTypes || !bIsWorkflowType)) {
						boolean addConfigFragment = bIsObjectType || bIsWorkflowType;
						
						// resolve type to its current version in the configuration unless its an 
						// object or workflow type which don't have selections.
						if (!addConfigFragment) {
							// Versioned types are shown at the version selected in this
							// configuration; when no version is found, the concept URI is used
							// unchanged.
							String versionUri = trsEnv.getCurrentVersionInConfiguration(configurationURI, typeUri);
							if (versionUri != null) {
								typeUri = versionUri;
							}
						}

						String shapeUri = getShapeUri(typeUri, configurationFragment, addConfigFragment);
						shapeUris.add(shapeUri);
					}
				}
			}
		}

		get_tracer().endCall(_source);
		return shapeUris;
	}
	

	/**
	 * Fills the OSLC shape resource for one type version and returns the model that owns it. Each
	 * step first sets a VersionDebugInfo state so a failure trace shows which step was running.
	 * The debug helper set here replaces any helper given to the constructor.
	 */
	public Model handleTypeVersion(String typeConceptURI, BaseType typeVersion, String projectURL, Resource oslcResource, boolean replaceRdfuriInShape, String rdfTypeURI, String componentUrl) {
		final String _source = Tracer.getSource(this, "handleTypeVersion");
		get_tracer().call(_source, typeConceptURI, typeVersion, oslcResource, replaceRdfuriInShape, rdfTypeURI);
		get_tracer().setHelper(new VersionDebugInfo(typeVersion.getUrl(),getClass()));
		Model model = oslcResource.getModel();
	
		get_tracer().getHelper().setState(VersionDebugInfo.VDIState.VDI029_ADD_LABELS);
		addLabels(oslcResource, typeVersion, rdfTypeURI);

		get_tracer().getHelper().setState(VersionDebugInfo.VDIState.VDI030_DESCRIPTION_AND_RDFS);
		addDescriptionAsRdfsComment(typeVersion, oslcResource);
		
		// Only attribute definitions and link types get owl:sameAs, and only when the version has
		// a non-blank value.
		if (RRMType.AttributeDefinition.getURI().equals(rdfTypeURI) || RRMType.LinkType.getURI().equals(rdfTypeURI)) {
			get_tracer().getHelper().setState(VersionDebugInfo.VDIState.VDI031_ADD_SAMEAS);
			String sameAs = typeVersion.getSameAs();
			get_tracer().debug("SameAs for attribute definition resource is " + sameAs);
			if (!CharUtil.isNullOrBlank(sameAs)) {
				oslcResource.addProperty(OWL.sameAs, model.createResource(sameAs));
			}
		}
		
		get_tracer().getHelper().setState(VersionDebugInfo.VDIState.VDI032_ADD_ENUM_INFO);	
		addEnumInfo(model, typeVersion, replaceRdfuriInShape);
		
		get_tracer().debug("Adding acp:accessControl to model");
		get_tracer().getHelper().setState(VersionDebugInfo.VDIState.VDI033_ADD_ACP);				
		// The access control resource is derived from the project URL alone.
		oslcResource.addProperty(OSLCModel.accessControl, model.createResource(getAccessControlUrl(projectURL)));		
		
		get_tracer().debug("Adding service provider info to model");
		get_tracer().getHelper().setState(VersionDebugInfo.VDIState.VDI034_ADD_SERVICE_PROVIDER);
		addServiceProviderInfo(oslcResource, projectURL);
		get_tracer().debug("Adding CM Component info to model");
		get_tracer().getHelper().setState(VersionDebugInfo.VDIState.VDI035_ADD_COMPONENT);
		addComponent(oslcResource, componentUrl);
		get_tracer().endCall(_source);
		return model;
	}
	
	/**
	 * The first lookup for a type/project pair runs the query; later lookups are served from the
	 * cache until the entry expires or clearCache runs. Building the key runs URLChecker.check on
	 * both URLs, which is the source of NullURLException.
	 */
	@Deprecated
	public static Optional<String> getLatestSameAs(String typeUrl, String projectUrl) throws URLChecker.NullURLException  {
		try {
			return latestSameAsValues.get(new DNGType(typeUrl,projectUrl));
		} catch (final ExecutionException e) {
			_logger.error(e.getMessage(), e);
			// Throwables.propagate rethrows the loader failure wrapped as an unchecked exception,
			// after logging it.
			Throwables.propagate(e);		
		}
		return Optional.absent();	}

	/**
	 * Every entry is discarded whatever the trigger; the trigger only changes the log message.
	 */
	public static void clearCache(String triggerUrl){
		if (CharUtil.isNullOrBlank(triggerUrl)) {
			_logger.info("RDF URI caches cleared upon request");
		}
		else {
			_logger.info(triggerUrl + " updated; RDF URI caches cleared");
		}
		latestSameAsValues.invalidateAll();
	}

	/**
	 * Static immutable container used to optimize lookup of same as properties for a given type/project pair
	 * using a cache key  
	 */
	private static class DNGType {
		/**
		 * Both fields pass through URLChecker.check when the key is built.
		 */
		private final String typeUrl;
		private final String projectUrl;
		
		public DNGType(String typeUrl, String projectUrl) {
			this.typeUrl = URLChecker.check(typeUrl);
			this.projectUrl = URLChecker.check(projectUrl);
		}
		
		public String getTypeUrl() {
			return this.typeUrl;
		}
	
		public String getProjectUrl() {
			return this.projectUrl;
		}
	
	    /**
	     * Equality is by value of both URLs, so two keys built from the same strings find the same
	     * cache entry.
	     */
	    @Override
	    public boolean equals(Object o) {
	        if (this == o) return true;
	        if (!(o instanceof DNGType)) return false;
	        DNGType other = (DNGType)o;
	        boolean match = typeUrl.equals(other.typeUrl) && projectUrl.equals(other.projectUrl);
	        
	        return match;
	    }
	
	    @Override
	    public int hashCode() {
	      // The 31-based combination of both field hashes keeps hashCode consistent with equals.
	      int result = 31 + typeUrl.hashCode();
	      result = 31 * result + projectUrl.hashCode();
	      return result;
	    }
	}

	/**
	 * Takes the type's resource in any named graph that is part of the type storage area, orders
	 * by dc:modified descending and keeps one row, so the newest revision wins. Because sameAs is
	 * OPTIONAL, a type without it still returns a row whose ?same is unbound, which gives absent.
	 */
	protected static Optional<String> getLatestSameAs(DNGType params)  {
		StringBuilder sparql = new StringBuilder();
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		sparql.append("PREFIX owl: <http://www.w3.org/2002/07/owl#>\n");
		sparql.append("SELECT ?same\n");
		sparql.append("WHERE {\n");
		sparql.append(" GRAPH ?g {\n");
		// The type URL is written straight into the query text between angle brackets.
		sparql.append("  VALUES ?type { <").append(params.getTypeUrl()).append("> } .\n");
		sparql.append("  ?type dc:isPartOf <");
		sparql.append(TrsEnvironment.instance().STORAGEURL_Types); 
		sparql.append("> .\n");
		sparql.append("  ?type dc:modified ?modified .\n");
		sparql.append("  OPTIONAL { ?type owl:sameAs ?same . }\n");
		sparql.append(" }\n");
		sparql.append("}\n");
		sparql.append("ORDER BY DESC(?modified)\n");
		sparql.append("LIMIT 1");
	
		return runQueryAndGetSameAs (sparql.toString(), params.getProjectUrl());
	}

	/**
	 * Object and workflow types get a configuration-based shape built from the type URI and
	 * configuration identifier; for other types the identifier is ignored, which is why callers
	 * may pass null.
	 */
	private static String getShapeUri(String objectTypeUri, String internalConfigurationIdentifier, boolean addConfigFragment) {
		String shapeUri = null;
		if (addConfigFragment) {
			shapeUri = TrsCommonHelper.typeToVersionedConfigurationBasedShape(objectTypeUri, internalConfigurationIdentifier);
		} else {
			shapeUri = TrsCommonHelper.typeVersionToVersionedShape(objectTypeUri);
		}
		return shapeUri;
	}
	
	/**
	 * Records a CREATION for the new version's shape and, unless the old version is still in use
	 * or the type is a workflow type, a DELETION for the old one. The selection change then swaps
	 * old for new. When the old version is kept, a null old shape is passed, so the new shape is
	 * only added.
	 */
	private void handleTypeVersionUpdate(TypeUpdated typeEvent, 
							   TrsChangeLogUpdates trsChangeLogUpdates,
							   ResourceEventContext eventContext,
							   String typeUrl,
							   String configurationURI,
							   boolean bIsObjectTypeURI,
							   boolean bIsWorkflowTypeURI) {
		final String _source = Tracer.getSource(VersionedShapeHelper.class, "handleTypeVersionUpdate");
		_tracer.call(_source, typeEvent, trsChangeLogUpdates, eventContext, typeUrl, configurationURI, bIsObjectTypeURI, bIsWorkflowTypeURI);
		
		// handle creation and deletion of type versions within the context of the configuration
		String newTypeVersionURI = ((TypeUpdated)typeEvent).getNewVersionURI();
		String newTRSTypeURI = getShapeUri(newTypeVersionURI, null, false);
		trsChangeLogUpdates.addEvent(EventType.CREATION, newTRSTypeURI);
		
		String previousTypeVersionURI = ((TypeUpdated)typeEvent).getPreviousVersionURI();
		String previousTRSTypeURI = null;
		if (bIsWorkflowTypeURI || !eventContext.isVersionInUse(typeUrl, previousTypeVersionURI)) {
			previousTRSTypeURI = getShapeUri(previousTypeVersionURI, null, false);
			trsChangeLogUpdates.addEvent(EventType.DELETION, previousTRSTypeURI);
		}
		
		// configuration selection changes are not tracked for workflow types.
		if (!bIsWorkflowTypeURI) {
			trsChangeLogUpdates.addConfigSelectionsChange(configurationURI, previousTRSTypeURI, newTRSTypeURI, bIsObjectTypeURI);
		}
		_tracer.endCall(_source);
	}
	
	/**
	 * Any other TypeEvent subclass maps to null.
	 */
	private static EventType getChangeLogEventType(TypeEvent typeEvent) {
		if (typeEvent instanceof TypeCreated)
			return EventType.CREATION;
		else if (typeEvent instanceof TypeUpdated)
			return EventType.MODIFICATION;
		else if (typeEvent instanceof TypeDeleted)
			return EventType.DELETION;
		
		// unknown event kind
		return null;
	}
	
	/**
	 * Runs the query as a preauthorized user, scoped to the project when one is given.
	 */
	private static Optional<String> runQueryAndGetSameAs(String sparql, String projectUrl)  {
		final QueryParams params = new QueryParams().setPreauthorizedUser();

		if (!CharUtil.isNullOrBlank(projectUrl))
			params.setProjectContext(projectUrl);
		
		final IServiceResponse queryResponse = IQueryService.QUERY.execute(params.setQuery(sparql.toString()));
		final QueryResults queryResult = (QueryResults) queryResponse.getAdapter(QueryResults.class);
		final List<Result> results = queryResult.getResults(); 
		String sameAs = null;
		// Only the first row is read, matching the query's LIMIT 1. A missing binding or an empty
		// URI string gives absent, and so does an empty result.
		if (results != null && !results.isEmpty()) {
			 Result result = results.get(0);
			 Binding sameAsBinding = result.getBindingByName("same");
			 if (sameAsBinding != null) {
				 sameAs = sameAsBinding.getUri();
			 }
			 return Optional.fromNullable(Strings.emptyToNull(sameAs));
		}
		return Optional.absent();
	}
	
}
