/*
 * Writes validity records to the registry, one request at a time or batched. prepareValidityInfo
 * turns a request's parameters into a registry record; for flip-set link types it swaps source and
 * target, rewrites the ValidatedBy link type, and writes the swap back into the parameters.
 * handleResponse builds the reply through ValidityReadRequest.buildResponseObject, which swaps
 * concept, version and hash back, so prepareValidityInfo must run before handleResponse on the
 * same parameters. The bulk partitioner prepares every request, sends all records in one call and
 * gives each request the same outcome.
 */
package com.ibm.rdm.fronting.server.services.validity.isrs;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ServiceExchangeHandler;
import com.ibm.rdm.fronting.server.core.jpi.internal.InternalServiceExchange;
import com.ibm.rdm.fronting.server.core.jpi.internal.OrdinaryBulkPartitionerFactory;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.spi.IPartitionerFactory;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.PartitionResult;
import com.ibm.rdm.fronting.server.services.validity.DefaultValidityProfile;
import com.ibm.rdm.fronting.server.services.validity.ValidityParams;
import com.ibm.rdm.fronting.server.services.validity.ValidityService;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.validity.IValidityClientService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidityUpdateRequest extends OrdinaryServiceRequest<ValidityParams> {

	public ValidityUpdateRequest(ValidityParams params) {
		super(params);
	}

	/**
	 * Single-request path. Any exception from the write, checked or not, is propagated, so no
	 * reply is built when the write fails.
	 */
	@Override
	protected IServiceResponse executeServiceRequest()
	{
		IValidityClientService validityService = ServiceManager.getService(this, IValidityClientService.class);
		IValidityClientService.ValidityInfo info = prepareValidityInfo(params);

		try {
			validityService.addValidityInfo(new IValidityClientService.ValidityInfo[] { info });
		} catch (Exception e) {
			Throwables.propagate(e);
		}

		// Must follow prepareValidityInfo, which left params flipped; handleResponse flips them
		// back for the reply.
		return handleResponse(params);
	}

	/**
	 * The status in the reply echoes the requested status; it is not read back from the registry.
	 */
	private static IServiceResponse handleResponse(ValidityParams params)
	{
		JSONObject responseObject = ValidityReadRequest.buildResponseObject(params);
		responseObject.put("status", params.getValidityStatus());

		return new ServiceResponse().setJSONObject(responseObject);
	}

	/**
	 * Returns the record to store, and as a side effect rewrites params into registry orientation
	 * when the link type is in the flip set.
	 */
	private static IValidityClientService.ValidityInfo prepareValidityInfo(ValidityParams params)
	{
		//  First flip link type to the legacy value so the validity registry will find a match
		final String linkType;

		String tempTargetConcept = null;
		String tempTargetVersion = null;
		String tempTargetHash = null;
		String tempTargetBoundConcept = null;
		String tempTargetBoundVersion = null;

		String tempSourceConcept = null;
		String tempSourceVersion = null;
		String tempSourceHash = null;
		String tempSourceBoundConcept = null;
		String tempSourceBoundVersion = null;

		// Unlike the read path, this swap also covers bound concept, and params are updated from
		// the locals so the values logged, stored and left in params all agree.
		if (DefaultValidityProfile.LINK_TYPES_REQUIRING_FLIP_AS_OF_603.contains(params.getLinkType()))
		{
			if (OSLCLinkType.ValidatedBy.getWellKnownURI().equals(params.getLinkType()))
			{
				linkType = "http://open-services.net/ns/qm#validatesRequirement"; //$NON-NLS-1$
			}
			else
			{
				linkType = params.getLinkType();
			}

			//	Swap source and target here
			tempTargetConcept = params.getSourceConcept();
			tempTargetVersion = params.getSourceVersion();
			tempTargetHash = params.getSourceContentHash();
			tempTargetBoundConcept = params.getSourceBoundConcept();
			tempTargetBoundVersion = params.getSourceBoundVersion();

			tempSourceConcept = params.getTargetConcept();
			tempSourceVersion = params.getTargetVersion();
			tempSourceHash = params.getTargetContentHash();
			tempSourceBoundConcept = params.getTargetBoundConcept();
			tempSourceBoundVersion = params.getTargetBoundVersion();

			//  Now reset params object

			params.setTargetConcept(tempTargetConcept);
			params.setTargetVersion(tempTargetVersion);
			params.setTargetContentHash(tempTargetHash);
			params.setTargetBoundConcept(tempTargetBoundConcept);
			params.setTargetBoundVersion(tempTargetBoundVersion);

			params.setSourceConcept(tempSourceConcept);
			params.setSourceVersion(tempSourceVersion);
			params.setSourceContentHash(tempSourceHash);
			params.setSourceBoundConcept(tempSourceBoundConcept);
			params.setSourceBoundVersion(tempSourceBoundVersion);
		}
		else
		{
			// Non-flip link types: the locals are plain copies of params, and params are left
			// unchanged.
			linkType = params.getLinkType();

			tempTargetConcept = params.getTargetConcept();
			tempTargetVersion = params.getTargetVersion();
			tempTargetHash = params.getTargetContentHash();
			tempTargetBoundConcept = params.getTargetBoundConcept();
			tempTargetBoundVersion = params.getTargetBoundVersion();

			tempSourceConcept = params.getSourceConcept();
			tempSourceVersion = params.getSourceVersion();
			tempSourceHash = params.getSourceContentHash();
			tempSourceBoundConcept = params.getSourceBoundConcept();
			tempSourceBoundVersion = params.getSourceBoundVersion();
		}

		if (ValidityUpdateRequest.logger.isDebugEnabled()) {
			ValidityUpdateRequest.logger.debug("Updating validity record with these parameters:");
			ValidityUpdateRequest.logger.debug(new StringBuilder("    linkType: ").append(linkType).toString());
			ValidityUpdateRequest.logger.debug(new StringBuilder("    sourceConcept: ").append(tempSourceConcept).toString());
			ValidityUpdateRequest.logger.debug(new StringBuilder("    sourceHash: ").append(tempSourceHash).toString());
			ValidityUpdateRequest.logger.debug(new StringBuilder("    targetConcept: ").append(tempTargetConcept).toString());
			ValidityUpdateRequest.logger.debug(new StringBuilder("    targetHash: ").append(tempTargetHash).toString());
			ValidityUpdateRequest.logger.debug(new StringBuilder("    getProfileId: ").append(params.getProfileId()).toString());
			ValidityUpdateRequest.logger.debug(new StringBuilder("    sourceVersion: ").append(tempSourceVersion).toString());
			ValidityUpdateRequest.logger.debug(new StringBuilder("    targetVersion: ").append(tempTargetVersion).toString());
			ValidityUpdateRequest.logger.debug(new StringBuilder("    sourceBoundVersion: ").append(tempSourceBoundVersion).toString());
			ValidityUpdateRequest.logger.debug(new StringBuilder("    sourceBoundConcept: ").append(tempSourceBoundConcept).toString());
			ValidityUpdateRequest.logger.debug(new StringBuilder("    targetBoundVersion: ").append(tempTargetBoundVersion).toString());
			ValidityUpdateRequest.logger.debug(new StringBuilder("    targetBoundConcept: ").append(tempTargetBoundConcept).toString());
			ValidityUpdateRequest.logger.debug(new StringBuilder("    resourceToVersionedResourceURL(sourceVersion): ").append(ValidityService.resourceToVersionedResourceURL(tempSourceVersion, tempSourceBoundVersion)).toString());
			ValidityUpdateRequest.logger.debug(new StringBuilder("    resourceToVersionedResourceURL(targetVersion): ").append(ValidityService.resourceToVersionedResourceURL(tempTargetVersion, tempTargetBoundVersion)).toString());
		}

		// Each side's version and bound version are combined into one versioned URL, sent as a
		// one-element array.
		IValidityClientService.ValidityInfo info = new IValidityClientService.ValidityInfo(linkType, params.getValidityDescription(), tempSourceConcept, tempSourceHash, tempTargetConcept, tempTargetHash, params.getValidityStatus(), params.getProfileId(), params.getValidityDescription(), new String[] { ValidityService.resourceToVersionedResourceURL(tempSourceVersion, tempSourceBoundVersion) }, new String[] { ValidityService.resourceToVersionedResourceURL(tempTargetVersion, tempTargetBoundVersion) });

		return info;
	}

	/**
	 * Lets the request framework batch update requests through the shared stateless partitioner.
	 */
	@Override
	public IPartitionerFactory getPartitionerFactory() {
		return ValidityBulkUpdatePartitioner.INSTANCE;
	}

	private final static class ValidityBulkUpdatePartitioner extends OrdinaryBulkPartitionerFactory {
		public static final ValidityBulkUpdatePartitioner INSTANCE = new ValidityBulkUpdatePartitioner();

		/**
		 * Builds every record before writing, so each request's params are already flipped before
		 * any reply is built, and one addValidityInfo call covers the whole subset.
		 */
		@Override
		public PartitionResult handleBulkRequests(List<IServiceRequest> subset, ServiceExchangeHandler serviceExchangeHandler)
		{
			List<IValidityClientService.ValidityInfo> infos = Lists.newArrayList();
			for (IServiceRequest request : subset)
			{
				ValidityParams params = (ValidityParams) request.getParameters();
				infos.add(ValidityUpdateRequest.prepareValidityInfo(params));
			}
			IValidityClientService validityService = ServiceManager.getService(this, IValidityClientService.class);
			// Only TeamRepositoryException is caught, and because one call covered the whole
			// subset it fails every request alike. A runtime exception escapes this method, and
			// then no request gets an exchange.
			Exception exception = null;
			try
			{
				validityService.addValidityInfo(infos.toArray(new IValidityClientService.ValidityInfo[infos.size()]));
			}
			catch (TeamRepositoryException e)
			{
				exception = e;
			}
			for (IServiceRequest request : subset)
			{
				if (exception == null)
				{
					// Each reply is built from that request's own params, which undoes its flip.
					InternalServiceExchange x = new InternalServiceExchange(request, ValidityUpdateRequest.handleResponse((ValidityParams) request.getParameters()));
					serviceExchangeHandler.handleExchange(x);
				}
				else
				{
					InternalServiceExchange x = new InternalServiceExchange(request, exception);
					serviceExchangeHandler.handleExchange(x);
				}
			}
			// Returns an empty PartitionResult only after every request in the subset has been
			// passed to the exchange handler.
			return new PartitionResult();
		}

	}

	private static final long serialVersionUID = -8777349541719595125L;

	private static Log logger = LogFactory.getLog(ValidityUpdateRequest.class);
}
