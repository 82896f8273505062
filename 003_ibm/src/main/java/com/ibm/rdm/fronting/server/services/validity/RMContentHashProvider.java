/*
 * Supplies the content hash and versioned resource URL of a concept under a global configuration.
 * It resolves the working configuration through the VVC service and the baseline version through
 * the configuration cache. It then gets the server path of that baseline through a storage CHECK
 * request and asks the validity service for the hash entry of that revision.
 */
package com.ibm.rdm.fronting.server.services.validity;

import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.validity.AbstractContentHashProvider;
import com.ibm.team.repository.service.validity.IContentHashProvider;

import java.util.concurrent.ExecutionException;

public class RMContentHashProvider extends AbstractContentHashProvider {

	public IContentHashProvider.HashAndVersions getContentHashAndVersion(String conceptURI, String configURI) throws TeamRepositoryException {
		IConfigurationCacheService service = ServiceManager.getService(this, IConfigurationCacheService.class);
		IVVCService vvcService = ServiceManager.getService(this, IVVCService.class);
		String baseline = null;
		CoreParams params = null;
		try {
			// need to convert configURI into a pure baseline
			params = new CoreParams().setGlobalConfigurationUri(configURI).setConceptUri(conceptURI).setPreauthorizedUser();
			String configuration = vvcService.getWorkingConfiguration(params);
			// The working configuration is set on the params before getVersion is called with
			// them.
			params.setConfigurationUri(configuration);
			baseline = service.getVersion(params);
			StorageParams sParams = new StorageParams();
			sParams.setPreauthorizedUser().setURI(baseline);
			// The server path URI from this CHECK, not the baseline URI itself, is the revision
			// URL handed to the validity service.
			IServiceResponse response = IStorageService.CHECK.create(sParams).execute();
			String rURL = response.getServerPathURI();
			IValidityService vservice = ServiceManager.getService(this, IValidityService.class);
			String version = null;
			String hash = null;
			try {
				ValidityHashCacheEntry entry = vservice.getContentHashEntry(conceptURI, rURL, params);
				hash = entry.value;
				version = entry.boundVersion;
			} catch (ExecutionException e) {
				// Guava's propagate always throws, wrapping this checked exception in a
				// RuntimeException. The return below is therefore reached only after a hash entry
				// was read.
				Throwables.propagate(e);
			}
			return new IContentHashProvider.HashAndVersions(hash, new String [] {
					ValidityService.resourceToVersionedResourceURL(baseline, version)
				}, conceptURI, configURI);
		} catch (RRSException e) {
			// An RRSException from any step becomes an error result with null hash and versions,
			// carrying its code and message, instead of being thrown.
			return new IContentHashProvider.HashAndVersionsWithError(null, null, conceptURI, configURI, e.getErrorCode(), e.getMessage());
		}
	}
}
