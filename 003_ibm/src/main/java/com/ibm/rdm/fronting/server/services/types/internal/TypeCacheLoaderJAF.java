/*
 * Loads type resources for a Guava cache, mapping each requested type concept URL to an optional
 * TypeResource. loadAll first sorts the URLs through getTypeVersionsFromVVC and calculateVersions,
 * which share one LoadedTypeVersionInfo. Each valid concept is resolved to a version URL, either
 * in the local configuration or through the working configuration of the global configuration.
 * Every version is then fetched in one storage bulk call, and the result is keyed back by concept
 * URL. Invalid URLs, unresolved concepts and failed retrievals become absent entries instead of
 * exceptions, so the cache can remember misses.
 */
package com.ibm.rdm.fronting.server.services.types.internal;

import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.repository.service.vvc.IVersionInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TypeCacheLoaderJAF extends CacheLoader<String, Optional<TypeResource>> {
	
	/**
	 * Per-batch scratch state. typeVersionsToConcepts is keyed by version URL because storage
	 * exchanges only expose the version URI, and the concept URL is needed to key the result.
	 */
	private static class LoadedTypeVersionInfo {
		Map<String,String>		typeVersionsToConcepts	= Maps.newHashMap();
		List<String> invalidUrls = Lists.newArrayList();
		List<String> unmappedUrls = Lists.newArrayList();
	}
    
	private IInternalServiceProvider	serviceProvider;
	private String						configurationUrl;
	private String						globalConfigUrl;

	protected TypeCacheLoaderJAF(IInternalServiceProvider serviceProvider, String configurationUrl, String globalConfigUrl) {
		this.serviceProvider = serviceProvider;
		this.configurationUrl = configurationUrl;
		this.globalConfigUrl = globalConfigUrl;
	}

	@Override
	public Optional<TypeResource> load(String type) throws Exception {
		// A single load is a one-element loadAll, so both paths share the same filtering and
		// absent-entry rules.
		Map<String, Optional<TypeResource>> map = loadAll(Collections.singleton(type));
		return map.get(type);
	}

	public Map<String, Optional<TypeResource>> loadAll(Iterable<? extends String> types) throws Exception {
		PerfLog perf = PerfLog.getInstanceForLogger(ProjectTypeSystem.log, "getCacheLoader.loadAll");
		try {
			Map<String, Optional<TypeResource>> loaded = Maps.newHashMap();
			LoadedTypeVersionInfo typeVersionInfo = getTypeVersionsFromVVC(perf, types);
			for (String invalidTypeUrl : typeVersionInfo.invalidUrls) {
				loaded.put(invalidTypeUrl, Optional.<TypeResource> absent());
			}
			for( String unmappedUrl : typeVersionInfo.unmappedUrls ) {
				loaded.put(unmappedUrl, Optional.<TypeResource> absent());
			}
			List<IServiceRequest> requests = Lists.newArrayList();
			for (String type : typeVersionInfo.typeVersionsToConcepts.keySet()) {
				try {
					// Storage is addressed by version URL, not concept URL. If building a request
					// fails, the error is logged and an absent entry is recorded instead of
					// failing the batch.
					requests.add(IStorageService.RETRIEVE.create(new StorageParams().setPreauthorizedUser().setURI(type)));
				} catch (Exception e) {
					perf.logError(null, e, type);
					loaded.put(type, Optional.<TypeResource> absent());
				}
			}
			// Every retrieval runs in one bulk call. Responses are read per exchange below, so one
			// failure does not stop the others.
			Collection<IServiceExchange> execution = CoreServices.bulk(new CoreParams().setPreauthorizedUser(), requests, false);
			for (IServiceExchange exchange : execution) {
				// The version URL is read back from the request parameters and looked up in
				// typeVersionsToConcepts to recover the concept URL that keys the result.
				String versionUrl = ((StorageParams)exchange.getRequest().getParameters()).getURI();
				String typeConceptUrl = typeVersionInfo.typeVersionsToConcepts.get( versionUrl );
				IServiceResponse response;
				try {
					response = exchange.getResponse();
				} catch (Exception e) {
					perf.logError(null, e, typeConceptUrl);
					loaded.put(typeConceptUrl, Optional.<TypeResource> absent());
					continue;
				}
				TypeResource typeresource = new TypeResource();
				ServiceResponse sr = (ServiceResponse)response;
				// The response is relabelled with the concept URL before it is adapted to
				// BaseType, while vvcVersionUrl keeps the version actually read.
				sr.setURI( typeConceptUrl );
				typeresource.type = sr.getAdapter(BaseType.class);
				typeresource.etag = sr.getEtag();
				typeresource.vvcVersionUrl = versionUrl;
				typeresource.lastModified = sr.getLastModifiedTime();
				typeresource.lastModifiedUser = sr.getLastModifiedUser();
				typeresource.created = sr.getCreatedTime();
				typeresource.creator = sr.getCreatedUser();
				loaded.put(typeConceptUrl, Optional.of(typeresource));
			}
			perf.endTiming();
			return loaded;
		} catch (Exception e) {
			// endTiming(e) returns the exception to throw, so timing ends on both the success and
			// the failure path.
			throw perf.endTiming(e);
		}
	}
	
	private LoadedTypeVersionInfo getTypeVersionsFromVVC(PerfLog perf, Iterable<? extends String> types) {
		IConfig config = serviceProvider.getService(IConfig.class);
		LoadedTypeVersionInfo versionInfo = new LoadedTypeVersionInfo();

		// A null configurationUrl is only logged; calculateVersions then resolves versions through
		// the global configuration instead.
		if( configurationUrl == null ) {
			perf.logError(ProjectTypeSystem.log, "ProjectTypeSystem instantiated with null configurationUrl.");
		}
		
		List<String> validTypeConceptUrls = Lists.newArrayList();
		for( String candidateTypeUrl : types) {
			// A URL ending in EMPTY_TYPE_PLACEHOLDER, or one the config rejects as a front URI,
			// goes to invalidUrls and later becomes an absent entry.
			if (config.isValidFrontUri(candidateTypeUrl) && !candidateTypeUrl.endsWith("EMPTY_TYPE_PLACEHOLDER")) {
				validTypeConceptUrls.add(candidateTypeUrl);
			} else {
				versionInfo.invalidUrls.add(candidateTypeUrl);
			}
		}
		
		// Skips the version services entirely when nothing valid remains.
		if( !validTypeConceptUrls.isEmpty() ) {
			calculateVersions(perf, versionInfo, validTypeConceptUrls);
		}

		return versionInfo;
	}

	private void calculateVersions(PerfLog perf, LoadedTypeVersionInfo versionInfo, List<String> validTypeConceptUrls) {
		IConfigurationCacheService configurationCacheService = serviceProvider.getService(IConfigurationCacheService.class);
		if( configurationUrl != null ) {
			// One batched lookup in the local configuration. Any concept missing from the returned
			// map is treated as unmapped.
			Map<String, IVersionInfo> versions = configurationCacheService.getVersionsForConcepts(configurationUrl, validTypeConceptUrls);
			for( String typeConcept : validTypeConceptUrls) {
				IVersionInfo version = versions.get(typeConcept);
				if( version != null ) {
					versionInfo.typeVersionsToConcepts.put( version.getVersion(), typeConcept );
				} else {
					versionInfo.unmappedUrls.add(typeConcept);
					perf.logError(ProjectTypeSystem.log, "getTypeVersionsFromVVC configurationCacheService.getVersion() Not Found." +
							" TypeModelValidationCommand.validateTypeModel may later convert this to a NotFoundException." +
							" t=%s, provided lc=%s, gc=%s ",
							typeConcept,
							configurationUrl,
							globalConfigUrl
							);
				}
			}
		} else {
			// Without a local configuration, each concept is resolved to its working configuration
			// within the global configuration, and its version is read from there. If
			// globalConfigUrl is also null, no version is found and every concept becomes
			// unmapped.
			QueryScopeParameters qp = new QueryScopeParameters();
			qp.setGlobalConfigurationUri(globalConfigUrl);
			qp.setPreauthorizedUser();
			IVVCService vvc = Activator.getInstance().getService(IVVCService.class);
			List<String> contributions = null;
			if( qp.getGlobalConfigurationUri() != null ) {
				// The global configuration's contributions are fetched once and reused for every
				// concept in the loop.
				contributions = vvc.getConfigurationsOfaGlobalConfiguration(qp);
			}
			for( String typeConcept : validTypeConceptUrls ) {
				// qp is reused across iterations; only the concept URI and, when a working
				// configuration is found, the configuration URI change per concept.
				qp.setConceptUri(typeConcept);
				String version = null;
				try {
					if( qp.getGlobalConfigurationUri() != null ) {
						String lc = vvc.getWorkingConfiguration(qp, contributions);
						if( lc != null ) {
							qp.setConfigurationUri(lc);
							version = configurationCacheService.getVersion(qp);
						}
					}
				}	catch( RRSException e ) {
					// a failed lookup is rethrown, so the type is not cached as unmapped
					throw e;
				}
				if( version != null ) {
					versionInfo.typeVersionsToConcepts.put( version, typeConcept );
				} else {
					versionInfo.unmappedUrls.add(typeConcept);
					perf.logError(ProjectTypeSystem.log, "getTypeVersionsFromVVC configurationCacheService.getVersion() Not Found." +
							" TypeModelValidationCommand.validateTypeModel may later convert this to a NotFoundException." +
							" t=%s, provided lc=%s, gc=%s, computed lc=%s ",
							typeConcept,
							configurationUrl,
							globalConfigUrl,
							qp.getConfigurationUri()
							);
				}
			}
		}
	}

}
