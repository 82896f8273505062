package com.ibm.rdm.fronting.server.core.linkPreferences.isrs;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.linkPreferences.LinkPreferencesParams;
import com.ibm.rdm.fronting.server.core.linkPreferences.internal.LinkPreferencesQueryCache;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;

/**
 * Implementation of the @see {@link ISRSService} for a link preferences resource.
 * <P>
 * This implementation handles deletion of link preferences resource.
 * <p>
 * {@link #executeServiceRequest()} deletes a specific link preferences
 */
public class DeleteLinkPreferencesRequestJAF extends OrdinaryServiceRequest<LinkPreferencesParams> {

	private static final long serialVersionUID = 1L;
	
	public DeleteLinkPreferencesRequestJAF(LinkPreferencesParams linkPreferencesParams) {
		super(linkPreferencesParams);
	}
	
	@Override
	protected IServiceResponse executeServiceRequest() {
		
		//Delete link preferences resource from storage
		StorageParams storageParams = (StorageParams) params.init(new StorageParams());
		// The change set description is set before the URI and the storage delete run.
		storageParams.setMappingChangeSetDescription(RRSNLS.getNLS(ServerMessages.class).ChangeSetTitle_Delete_Link_Preference);

		storageParams.setURI(params.getURI());
		IServiceResponse response = IStorageService.DELETE.create(storageParams).execute();

		// Cached queries for this configuration would otherwise still list the deleted resource.
		LinkPreferencesQueryCache.invalidateCacheForConfiguration(params.getConfigurationUri());
		
		return response;
	}
	
}
