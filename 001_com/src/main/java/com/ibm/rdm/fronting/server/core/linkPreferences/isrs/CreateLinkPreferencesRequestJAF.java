/*
 * Creates a new link preferences resource in storage from the RDF payload carried by the request
 * parameters. Creation is refused unless the payload names an artifact type and no link
 * preferences resource exists yet for that type. The storage create request is posted to the link
 * preferences service URI with the payload model and the request's content type. Afterwards the
 * cached query responses for the request's configuration are dropped, so that later context
 * queries through LinkPreferencesQueryCache run again and see the new resource.
 */
package com.ibm.rdm.fronting.server.core.linkPreferences.isrs;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.linkPreferences.LinkPreferences;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.linkPreferences.LinkPreferencesParams;
import com.ibm.rdm.fronting.server.core.linkPreferences.internal.LinkPreferencesQueryCache;
import com.ibm.rdm.fronting.server.core.linkPreferences.internal.LinkPreferencesQueryUtil;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;

/**
 * Implementation of the @see {@link ISRSService} for a link preferences resource.
 * <P>
 * This implementation handles creation of link preferences resources
 * <p>
 * {@link #executeServiceRequest()} creates a specific link preferences resource.
 */
public class CreateLinkPreferencesRequestJAF extends OrdinaryServiceRequest<LinkPreferencesParams> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Payload taken from the parameters at construction; executeServiceRequest reads both the RDF
	 * model and the artifact type URL from it.
	 */
	private LinkPreferences linkPreferences;

	public CreateLinkPreferencesRequestJAF(LinkPreferencesParams linkPreferencesParams) {
		super(linkPreferencesParams);
		this.linkPreferences = linkPreferencesParams.getLinkPreferences();
	}
	
	@Override
	protected IServiceResponse executeServiceRequest() {
	
		Model model = linkPreferences.getModel();
	
		String typeUri = linkPreferences.getArtifactTypeUrl();
		
		if (typeUri == null) { 
			throw new IllegalArgumentException("Must provide artifact type triple in the RDF to create link preferences resource");
		}
		
		// Looks up an existing resource for this artifact type in the request's context; a
		// non-null result means one is already stored, so a conflict is thrown and nothing is
		// written.
		String existingLinkPreferencesResource = LinkPreferencesQueryUtil.getInstance().getLinkPreferencesResource((CoreParams)params, typeUri);
		if (existingLinkPreferencesResource != null) {
			throw RRSException.newConflictException("Can't create link preference resource for artifact type because link preference resource already exists: " + existingLinkPreferencesResource);
		}
		
		//Create link preferences resource on storage
		StorageParams storageParams = (StorageParams) params.init(new StorageParams());
		storageParams.setURI(RRCConstants.Service.LinkPreferences.getServiceURI());
		storageParams.setModel(model);
		storageParams.setContentType(params.getContentType());
		storageParams.setConceptUri(null);
		IServiceRequest request = IStorageService.CREATE.create(storageParams);
		IServiceResponse response = request.execute();
	
		// Runs only after the storage create has executed, so a concurrent query cannot reload the
		// cache from the state before the write and leave it there.
		LinkPreferencesQueryCache.invalidateCacheForConfiguration(params.getConfigurationUri());
		
		return response;
	}
	
}
