/*
 * Rewrites the alternate ID mappings of each component in the context-to-mapping file list so that
 * mapped URIs, and any associated type URIs, point at their migrated form. migrate reads the list
 * through an AlternateIDService and calls refreshIdMapping per entry. refreshIdMapping passes each
 * upgradable URI through one shared ReqIfMappingUriUpgrader, then persists a rebuilt map. Success
 * and failure counters build up over the run and are logged by printMigrationReport at the end.
 * getReqIfMappingPredicate is a separate static test of whether a URI belongs to one of the
 * fronting services.
 */
package com.ibm.rdm.repotools.internal.migration.m06.handlers.reqif;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.types.ITypeInformationProvider;
import com.ibm.rdm.fronting.server.services.uid.AlternateIDService;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDMapping;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDService;
import com.ibm.rdm.fronting.server.services.uid.ICorrelator;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.types.WellKnownTypeUriHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReqIfMappingsMigrationHandler {
	/**
	 * ReqIfMappingUriUpgrader logs under this same class, so debug output from both lands in one
	 * log category.
	 */
	public static final Log logger = LogFactory.getLog(ReqIfMappingsMigrationHandler.class);
	
	private final ICorrelator<String, String> uriCorrelator;

	private final IStorageService storage;
	
	private final FakeContext executionContext;
	
    private final ITypeInformationProvider projectTypeInfo;
	
    private ReqIfMappingUriUpgrader uriUpgrader; 

	/**
	 * Each entry in the file list that is rejected, fails to refresh, or throws adds to the fail
	 * count. Success plus fail gives the processed count in the report. These are instance fields,
	 * so a second migrate call on the same handler adds to the earlier totals.
	 */
	private int componentMappingProcessedSuccess = 0;
	
	private int componentMappingProcessedFail = 0;
	
	private int componentMappingTotal = 0;
	
	public ReqIfMappingsMigrationHandler(ICorrelator<String, String> correlator, ITypeInformationProvider typeInfoProvider) {
		uriCorrelator = correlator;
		storage = (IStorageService) ServiceManager.getService(this, IStorageService.class);
		// This one fake GET context is passed to every read and persist call in the handler.
		executionContext = FakeContext.fakeContext(new RestParams(), "GET", "http://fake");
		projectTypeInfo = typeInfoProvider;
		// The upgrader gets the same correlator and type provider, so the handler and the upgrader
		// resolve URIs against the same state.
		uriUpgrader = new ReqIfMappingUriUpgrader(uriCorrelator, projectTypeInfo);
	}

	/**
	 * Upgrades ReqIF mappings for components
	 */
	public void migrate() {
		// The outer try ensures that a failure while building the service or reading the list
		// still reaches printMigrationReport below.
		try {		
			IAlternateIDService idService = new AlternateIDService(storage);
			logger.debug("Starting - context mappings file list at " + idService.getContextToIDMappingFrontingURI());

			// Read mapped context.mapping file list
			Map<String, String> contextToMappingFileList = idService.getContextToMappingFileList(executionContext);
			// A null list means there is nothing to migrate. componentMappingTotal then stays 0
			// and the report shows all zeros.
			if (contextToMappingFileList != null) {
				
				componentMappingTotal = contextToMappingFileList.size();
				
				for (Map.Entry<String, String> pair : contextToMappingFileList.entrySet()) {
					String contextUri = pair.getKey();
					String contextToMappingLocation = pair.getValue();
					// An entry is refreshed only if its context is non-null and its mapping
					// location starts with the front-side URL. For example, an empty location, or
					// one on another host, is counted as failed without being read.
					if (contextUri != null 
							&& contextToMappingLocation != null 
							&& !contextToMappingLocation.isEmpty()
							&& contextToMappingLocation.startsWith(Config.getInstance().getRDMFrontSideURL())) {
						logger.debug("Starting - component " + contextUri + " with mapping URI " + contextToMappingLocation);
						// This per-entry try lets one broken component be counted as failed while
						// the loop continues with the rest.
						try {
							if (refreshIdMapping(contextUri, contextToMappingLocation, idService)) {
								componentMappingProcessedSuccess++;
								logger.debug("Finished - component " + contextUri + " with mapping URI " + contextToMappingLocation);						
							} else {
								componentMappingProcessedFail++;
								logger.error("Failure - component " + contextUri + " with mapping URI " + contextToMappingLocation);
							}
						} catch (Exception e) {
							componentMappingProcessedFail++;
							logger.error("Unable to refresh mapping in component " + contextUri + " with mapping URI " + contextToMappingLocation, e);
						}
					} else {
						componentMappingProcessedFail++;
						logger.error("Invalid mappings URI " + contextToMappingLocation + " for component " + contextUri);
					}
				}
			} else {
				logger.info("There are no mappings for " + idService.getContextToIDMappingFrontingURI());
			}
			logger.debug("Finished - context mappings file list");
		} catch (Exception e) {
			logger.error("Unable to migrate ReqIF mappings", e);
		}
		// Runs after both normal completion and an outer exception, so the counts are always
		// logged.
		printMigrationReport();
	}
	
	/**
	 * Refreshes the mapped URI for the alternate IDs in the provided component.
	 * 
	 * @param contextUri
	 *            IN - URI for the context being updated
	 * @param contextIdMappingUri
	 *            IN - URI for the alternate ID mapping document
	 * @param alternateIdService
	 *            IN - alternate ID service to persist the updated mapping.  This is to avoid 
	 * 				   re-creating the service within this method.
	 * @throws Exception
	 *             if an error occurs, but exceptions should be caught and analyzed as there may be cases
	 *             that describe a known failure scenario
	 * @return true if the mapping was refreshed successfully
	 */
	private boolean refreshIdMapping(String contextUri, String contextIdMappingUri, IAlternateIDService alternateIdService) throws Exception {
		boolean success = false;
		// A null model makes this method return false, which migrate counts as a failure. Nothing
		// is persisted in that case.
		IAlternateIDMapping idMappingModel = alternateIdService.getIdMapping(contextUri, contextIdMappingUri, executionContext, false);
		if (idMappingModel != null) {
			Map<String, MappingValue> exisitingIdToUriMap = idMappingModel.getIdToURIMap();
			// Only entries that are copied in below survive. Any ID whose URI is not upgradable,
			// or cannot yet be upgraded, is left out of the persisted map.
			HashMap<String, MappingValue> newIdToUriMap = new HashMap<String, MappingValue>(exisitingIdToUriMap.size());
			for (Map.Entry<String, MappingValue> idUriPair : exisitingIdToUriMap.entrySet()) {
				String id = idUriPair.getKey();
				MappingValue mapValue = idUriPair.getValue();
				String oldUri = mapValue.getUri();
				if (isUpgradableMappedUri(oldUri)) {
					// mapped URI to upgrade
					Optional<String> optionalNewUri = uriUpgrader.upgrade(oldUri);
					if (optionalNewUri.isPresent()) {
						String newUri = optionalNewUri.get();
						// The MappingValue is changed in place, and that same object is put into
						// the new map.
						mapValue.setUri(newUri);
						logger.debug("Alternate ID " + id + " with URI " + oldUri + " now mapped to URI " + newUri);
						
						// check if the alternate ID mapping has an associated type URI
						String oldAssociatedTypeUri = mapValue.getAssociatedTypeUri();
						if (oldAssociatedTypeUri != null) {
							// The associated type URI goes through the same upgrade. If it comes
							// back absent, the entry is kept but the type URI is cleared.
							Optional<String> optionalNewAssociatedTypeUri = uriUpgrader.upgrade(oldAssociatedTypeUri);
							if (optionalNewAssociatedTypeUri.isPresent()) {
								String newAssociatedTypeUri = optionalNewAssociatedTypeUri.get();
								mapValue.setAssociatedTypeUri(newAssociatedTypeUri);
								logger.debug("Alternate ID " + id + " with associated type URI " + oldAssociatedTypeUri + " now mapped URI " + newAssociatedTypeUri);
							} else {
								mapValue.setAssociatedTypeUri(null); // best to remove bad data
								logger.warn("Unable to map for context " + contextUri + ", alternate ID " + id + " with associated type URI " + oldAssociatedTypeUri );
							}
						}
						newIdToUriMap.put(id, mapValue);
					} else {
						logger.warn("Not mapping for context " + contextUri + ", alternate ID " + id
								+ " because the resource has not been migrated " + oldUri);
					}
				} else {
					logger.warn("Not mapping for context " + contextUri + ", alternate ID " + id
							+ " because the URI is not upgradable " + oldUri);
				}
			}
			// The new map replaces the old one before it is persisted. An exception from
			// persisting propagates to migrate and is counted there as a failure.
			idMappingModel.setIdToURIMap(newIdToUriMap);
			alternateIdService.persistAlternateIDMapping(idMappingModel, executionContext);
			success = true;
		} else {
			logger.error("Component " + contextUri + " could not get ID mappings for mapping URI " + contextIdMappingUri);
		}
		return success;
	}
	
	/**
	 * Prints a summary of the ReqIF mappings migration status
	 */
	private void printMigrationReport() {
		logger.info("Total ReqIF alternate ID mappings in file list = " + componentMappingTotal);
		logger.info("Total ReqIF alternate ID project/component mappings processed = " + (componentMappingProcessedSuccess + componentMappingProcessedFail));
		logger.info("Total ReqIF alternate ID project/componentmappings migrated success = " + componentMappingProcessedSuccess);
		logger.info("Total ReqIF alternate ID project/component mappings migrated failed = " + componentMappingProcessedFail);
	}
	
	/**
	 * Determines if the alternate mapped URI can be upgraded.
	 * 
	 * @param uri
	 *            IN - URI to check
	 * @return <code>true</code> if the URI starts with the URI of the model to migrate or is a well-known
	 *         type, link type or ReqIF URI, otherwise <code>false</code>
	 */
	private boolean isUpgradableMappedUri(String uri) {
		// A URI is accepted if it starts with the front-side URL, or is a well-known type or RM
		// link type URI, or is one of the two ReqIF well-known URIs. A URI from any other host is
		// rejected, and its ID is dropped from the mapping.
		if (uri.startsWith(Config.getInstance().getRDMFrontSideURL())
				|| WellKnownTypeUriHelper.isWellKnownTypeOrRMLinkTypeUri(uri)
				|| RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI.equals(uri)
				|| RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI.equals(uri)
				) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a new predicate on each call. It is true only for a non-null URI that is a fronting
	 * URL of the resources, links, tags, types, folders or views service. null and every other URI
	 * give false.
	 */
	public static Predicate<String> getReqIfMappingPredicate() {
		Predicate<String> needToMapTest = new Predicate<String>() {

			@Override
			public boolean apply(String uriToCheck) {
				if (uriToCheck == null) {
					return false;
				}
				if (    RRCConstants.Service.Resources.isFrontingUrl(uriToCheck) 
						||  RRCConstants.Service.Links.isFrontingUrl(uriToCheck)
						||  RRCConstants.Service.Tags.isFrontingUrl(uriToCheck)
						||  RRCConstants.Service.Types.isFrontingUrl(uriToCheck)
						||  RRCConstants.Service.Folders.isFrontingUrl(uriToCheck)
						||  RRCConstants.Service.Views.isFrontingUrl(uriToCheck)
						) {
					return true;
				}
				return false;
			}
			
		};

		return needToMapTest;
	}
}
