/*
 * Answers read requests against the validity registry and turns each answer into a JSON service
 * response. executeServiceRequest first rewrites the shared parameters in place for link types in
 * the flip set. It then picks one of four query helpers from the request type given at
 * construction; each helper gets the validity client service, runs its query and builds its JSON
 * through buildResponseObject. buildResponseObject undoes the flip on the same parameters object,
 * so the reply uses the caller's orientation, and each read path calls it once, after its query. A
 * 404 from the registry becomes an empty list or the unknown status instead of an error.
 */
package com.ibm.rdm.fronting.server.services.validity.isrs;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.ibm.juno.server.RestException;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.core.IRequestType;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.services.validity.DefaultValidityProfile;
import com.ibm.rdm.fronting.server.services.validity.IValidityService;
import com.ibm.rdm.fronting.server.services.validity.Validity;
import com.ibm.rdm.fronting.server.services.validity.ValidityParams;
import com.ibm.rdm.fronting.server.services.validity.ValidityService;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.validity.IValidityClientService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidityReadRequest extends OrdinaryServiceRequest<ValidityParams> {

	/**
	 * The request type fixes which query executeServiceRequest runs. The params passed here are
	 * changed in place by the flip and by buildResponseObject.
	 */
	public ValidityReadRequest(ValidityParams params, IRequestType requestType) {
		super(params);
		this.parentRequestType = requestType;
	}

	@Override
	protected IServiceResponse executeServiceRequest()
	{
		//  First flip link type to the legacy value so the validity registry will find a match
		String linkType = params.getLinkType();
		// For link types in the flip set, the registry stores records with source and target
		// reversed. Only the ValidatedBy URI has its link type rewritten, but every type in the
		// set has its concept, version, bound version and hash swapped. Bound concept is not
		// swapped here, unlike in the update path.
		if (DefaultValidityProfile.LINK_TYPES_REQUIRING_FLIP_AS_OF_603.contains(params.getLinkType()))
		{
			if (OSLCLinkType.ValidatedBy.getWellKnownURI().equals(linkType))
			{
				params.setLinkType("http://open-services.net/ns/qm#validatesRequirement"); //$NON-NLS-1$
			}

			//	Swap source <--> target in request being presented to validity registry.

			ValidityParams params2 = getParameters();
			// These are saved before any setter runs, because each side is overwritten in turn.
			// For example, source A and target B become source B and target A, which is the
			// orientation the registry stores.
			String sourceConcept = params2.getSourceConcept();
			String sourceVersion = params2.getSourceVersion();
			String sourceHash = params2.getSourceContentHash();
			String sourceBoundVersion = params2.getSourceBoundVersion();
			params2.setSourceBoundVersion(params2.getTargetBoundVersion());
			params2.setTargetBoundVersion(sourceBoundVersion);
			params2.setSourceConcept(params2.getTargetConcept());
			params2.setSourceVersion(params2.getTargetVersion());
			params2.setSourceContentHash(params2.getTargetContentHash());
			params2.setTargetConcept(sourceConcept);
			params2.setTargetVersion(sourceVersion);
			params2.setTargetContentHash(sourceHash);
		}

		// If the request type matches none of the four actions, this object stays empty and
		// buildResponseObject never runs, so params keep the flipped values.
		JSONObject responseObj = new JSONObject();

		// Uses == rather than equals, so parentRequestType must be the ValidityAction constant
		// itself.
		if (parentRequestType == IValidityService.ValidityAction.IS_VALID) {
			responseObj = doIsValid();
		} else if (parentRequestType == IValidityService.ValidityAction.VALIDITY_INFO) {
			responseObj = doGetInfo();
		} else if (parentRequestType == IValidityService.ValidityAction.VALID_TARGET_VERSIONS) {
			responseObj = doValidTargetVersions();
		} else if (parentRequestType == IValidityService.ValidityAction.VALID_SOURCE_VERSIONS) {
			responseObj = doValidSourceVersions();
		}

		// Every read path answers with JSON, even the fallback empty object.
		ServiceResponse response = new ServiceResponse().setContentType(HttpContentTypes.ApplicationJSON.getMimeType());
		response.setJSONObject(responseObj);

		return response;
	}

	/**
	 * For flip-set link types the query runs on swapped parameters, so the versions returned
	 * belong to the concept the caller named as target. Each returned versioned URL is converted
	 * by versiondResourceToResourceURL, and the list is reported under validSourceVersions beside
	 * the common fields.
	 */
	private JSONObject doValidSourceVersions() {
		List<String> validSourceVersions = null;
		IValidityClientService validityService = ServiceManager.getService(this, IValidityClientService.class);
		try {
			validSourceVersions = validityService.validSourceVersions(new IValidityClientService.QueryValidSourceVersions(params.getLinkType(), params.getSourceConcept(), params.getTargetConcept(), params.getTargetContentHash(), params.getProfileId()));
		} catch (RestException e) {
			// A 404 means no record exists and is answered with an empty list; any other status is
			// propagated.
			if (e.getStatus() == 404) {
				validSourceVersions = new ArrayList<String>();
			} else {
				// Throwables.propagate always throws, wrapping the exception if it is checked, so
				// validSourceVersions is never null when the loop below runs.
				Throwables.propagate(e);
			}
		} catch (TeamRepositoryException e) {
			Throwables.propagate(e);
		}

		JSONArray validSV = new JSONArray();
		// Converts the list in place, so it relies on the list returned by the service accepting
		// set.
		for (int i = 0; i < validSourceVersions.size(); ++i) {
			validSourceVersions.set(i, ValidityService.versiondResourceToResourceURL(validSourceVersions.get(i)));
		}
		validSV.addAll(validSourceVersions);

		// Runs after the query because it reverses the flip on params, which the query still
		// needed in registry orientation.
		JSONObject responseObject = buildResponseObject(params);
		responseObject.put("validSourceVersions", validSV);

		if (ValidityReadRequest.logger.isDebugEnabled()) {
			ValidityReadRequest.logger.debug(new StringBuilder("ValidSourceVersions found: ").append(responseObject.toString()).toString());
		}

		return responseObject;
	}

	/**
	 * Mirror of doValidSourceVersions: it sends the source hash instead of the target hash, and
	 * reports the converted versions under validTargetVersions.
	 */
	private JSONObject doValidTargetVersions() {
		IValidityClientService validityService = ServiceManager.getService(this, IValidityClientService.class);
		ValidityParams params = getParameters();

		List<String> validTargetVersions = null;
		try {
			validTargetVersions = validityService.validTargetVersions(new IValidityClientService.QueryValidTargetVersions(params.getLinkType(), params.getSourceConcept(), params.getSourceContentHash(), params.getTargetConcept(), params.getProfileId()));
		} catch (RestException e) {
			// A 404 becomes an empty list, so the reply carries an empty validTargetVersions
			// array.
			if (e.getStatus() == 404) {
				validTargetVersions = new ArrayList<String>();
			} else {
				Throwables.propagate(e);
			}
		} catch (TeamRepositoryException e) {
			Throwables.propagate(e);
		}

		JSONArray validTV = new JSONArray();
		for (int i = 0; i < validTargetVersions.size(); ++i) {
			validTargetVersions.set(i, ValidityService.versiondResourceToResourceURL(validTargetVersions.get(i)));
		}

		validTV.addAll(validTargetVersions);

		JSONObject responseObject = buildResponseObject(params);
		responseObject.put("validTargetVersions", validTV);

		if (ValidityReadRequest.logger.isDebugEnabled()) {
			ValidityReadRequest.logger.debug(new StringBuilder("ValidTargetVersions found: ").append(responseObject.toString()).toString());
		}

		return responseObject;
	}

	/**
	 * Asks for the status of the link between one source version and one target version. Each is
	 * passed as a one-element array whose single entry resourceToVersionedResourceURL builds from
	 * the version and its bound version.
	 */
	private JSONObject doIsValid() {
		IValidityClientService validityService = ServiceManager.getService(this, IValidityClientService.class);
		ValidityParams params = getParameters();

		Integer status = null;
		try {
			IValidityClientService.IsValidQuery ivq = new IValidityClientService.IsValidQuery(params.getLinkType(), params.getSourceConcept(), params.getSourceContentHash(), params.getTargetConcept(), params.getTargetContentHash(), params.getProfileId(), new String[] { ValidityService.resourceToVersionedResourceURL(params.getSourceVersion(), params.getSourceBoundVersion()) }, new String[] { ValidityService.resourceToVersionedResourceURL(params.getTargetVersion(), params.getTargetBoundVersion()) });

			// This block runs only at debug level. It logs params after the flip, so source and
			// target appear in registry orientation.
			if (ValidityReadRequest.logger.isDebugEnabled()) {
				ValidityReadRequest.logger.debug("Reading validity record with these parameters:");
				ValidityReadRequest.logger.debug(new StringBuilder("    linkType: ").append(params.getLinkType()).toString());
				ValidityReadRequest.logger.debug(new StringBuilder("    sourceConcept: ").append(params.getSourceConcept()).toString());
				ValidityReadRequest.logger.debug(new StringBuilder("    sourceHash: ").append(params.getSourceContentHash()).toString());
				ValidityReadRequest.logger.debug(new StringBuilder("    targetConcept: ").append(params.getTargetConcept()).toString());
				ValidityReadRequest.logger.debug(new StringBuilder("    targetHash: ").append(params.getTargetContentHash()).toString());
				ValidityReadRequest.logger.debug(new StringBuilder("    getProfileId: ").append(params.getProfileId()).toString());
				ValidityReadRequest.logger.debug(new StringBuilder("    sourceVersion: ").append(params.getSourceVersion()).toString());
				ValidityReadRequest.logger.debug(new StringBuilder("    targetVersion: ").append(params.getTargetVersion()).toString());
				ValidityReadRequest.logger.debug(new StringBuilder("    sourceBoundVersion: ").append(params.getSourceBoundVersion()).toString());
				ValidityReadRequest.logger.debug(new StringBuilder("    sourceBoundConcept: ").append(params.getSourceBoundConcept()).toString());
				ValidityReadRequest.logger.debug(new StringBuilder("    targetBoundVersion: ").append(params.getTargetBoundVersion()).toString());
				ValidityReadRequest.logger.debug(new StringBuilder("    targetBoundConcept: ").append(params.getTargetBoundConcept()).toString());
				ValidityReadRequest.logger.debug(new StringBuilder("    resourceToVersionedResourceURL(sourceVersion): ").append(ValidityService.resourceToVersionedResourceURL(params.getSourceVersion(), params.getSourceBoundVersion())).toString());
				ValidityReadRequest.logger.debug(new StringBuilder("    resourceToVersionedResourceURL(targetVersion): ").append(ValidityService.resourceToVersionedResourceURL(params.getTargetVersion(), params.getTargetBoundVersion())).toString());
			}

			status = validityService.getValidityStatus(ivq);
		} catch (RestException e) {
			ValidityReadRequest.logger.debug(new StringBuilder("ValidityReadRequest exception status ").append(e.getStatus()).toString(), e);
			if (e.getStatus() == 404) {
				ValidityReadRequest.logger.debug("ValidityReadRequest exception status is NOT_FOUND, so setting validity status to STATUS_UNKNOWN");
				// 3 is the value the log line above calls STATUS_UNKNOWN, so a missing record
				// reads as unknown rather than as an error.
				status = 3;
			} else {
				ValidityReadRequest.logger.debug("ValidityReadRequest exception status something other than NOT_FOUND, so propagating exception");
				Throwables.propagate(e);
			}
		} catch (TeamRepositoryException e) {
			Throwables.propagate(e);
		}

		// status can be null here only if the service itself returned null.
		if (ValidityReadRequest.logger.isDebugEnabled()) {
			ValidityReadRequest.logger.debug(new StringBuilder("Status from validity service is : ").append(status).toString());
		}

		JSONObject responseObject = buildResponseObject(params);
		responseObject.put("status", status);
		return responseObject;
	}

	/**
	 * Sends a one-element query array and keeps only the first result. A null or empty result
	 * leaves the info null, which the builder reports as status 3. RestException is not caught
	 * here, so unlike the other paths a 404 gets no special handling.
	 */
	private JSONObject doGetInfo() {
		IValidityClientService validityService = ServiceManager.getService(this, IValidityClientService.class);
		ValidityParams params = getParameters();

		IValidityClientService.ValidityInfoWithMetadata[] validityInfoArr = null;
		try {
			validityInfoArr = validityService.getValidityInfo(new IValidityClientService.IsValidQuery[] { new IValidityClientService.IsValidQuery(params.getLinkType(), params.getSourceConcept(), params.getSourceContentHash(), params.getTargetConcept(), params.getTargetContentHash(), params.getProfileId(), new String[] { ValidityService.resourceToVersionedResourceURL(params.getSourceVersion(), params.getSourceBoundVersion()) }, new String[] { ValidityService.resourceToVersionedResourceURL(params.getTargetVersion(), params.getTargetBoundVersion()) }) });
		} catch (TeamRepositoryException e) {
			Throwables.propagate(e);
		}
		IValidityClientService.ValidityInfoWithMetadata validityInfoInstance = null;
		if ((validityInfoArr != null) && (validityInfoArr.length > 0)) {
			validityInfoInstance = validityInfoArr[0];
		}
		return buildResponseObject(params, validityInfoInstance);
	}

	/**
	 * Adds the record's status, modification time, contributor and description to the common
	 * fields. With no record it sets status 3 and nothing else.
	 */
	private JSONObject buildResponseObject(ValidityParams params, IValidityClientService.ValidityInfoWithMetadata validityInfo) {
		JSONObject responseObject = buildResponseObject(params);
		if (validityInfo != null) {
			responseObject.put("status", validityInfo.status);
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
			// The pattern yields an ISO-style timestamp with a literal Z, which is correct only
			// because the zone is set to UTC on the next line.
			DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); //$NON-NLS-1$
			dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$

			responseObject.put("modified", dateFormatter.format(validityInfo.date));
			responseObject.put("contributor", validityInfo.user);
			// A null description is sent as an empty string so the key is always present.
			responseObject.put("validityDescription", Strings.nullToEmpty(validityInfo.validityDescription));
		} else {
			responseObject.put("status", 3);
		}

		// History is added only when validity details are requested. It is an empty array when
		// there is no record.
		if (params.getValidityDetails()) {
			JSONArray validityHistoryArray = new JSONArray();

			if (validityInfo != null) {
				IValidityClientService.ValidityInfoStates[] states;
				int length = (states = validityInfo.states).length;

				for (int i = 0; i < length; i++) {
					IValidityClientService.ValidityInfoStates validityState = states[i];
					JSONObject validityStateJSON = new JSONObject();
					validityStateJSON.put("status", validityState.status);
					// History entries use Date.toString, not the UTC formatter above, so their
					// modified values have a different format from the top-level one.
					validityStateJSON.put("modified", validityState.date.toString());
					validityStateJSON.put("contributor", validityState.user);
					validityStateJSON.put("validityDescription", Strings.nullToEmpty(validityInfo.validityDescription));
					validityHistoryArray.add(validityStateJSON);
				}
			}
			responseObject.put("validityHistory", validityHistoryArray);
		}
		return responseObject;
	}

	/**
	 * Reverses the request's flip on params itself, then writes the common reply fields. For
	 * example, registry form validatesRequirement with source B and target A becomes ValidatedBy
	 * with source A and target B. Because it mutates params, a second call on the same object
	 * would flip it again. Only concept, version and hash are swapped back; bound values keep
	 * whatever the flip left.
	 */
	public static JSONObject buildResponseObject(ValidityParams params) {
		JSONObject responseObject = new JSONObject();
		if (DefaultValidityProfile.LINK_TYPES_REQUIRING_FLIP_AS_OF_603.contains(params.getLinkType()))
		{
			//  Undo the link type and source/target flip for the response
			if ("http://open-services.net/ns/qm#validatesRequirement".equals(params.getLinkType())) //$NON-NLS-1$
			{
				params.setLinkType(OSLCLinkType.ValidatedBy.getWellKnownURI());
			}

			String temp = params.getTargetConcept();
			params.setTargetConcept(params.getSourceConcept());
			params.setSourceConcept(temp);

			temp = params.getTargetVersion();
			params.setTargetVersion(params.getSourceVersion());
			params.setSourceVersion(temp);

			temp = params.getTargetContentHash();
			params.setTargetContentHash(params.getSourceContentHash());
			params.setSourceContentHash(temp);
		}

		responseObject.put("linkType", params.getLinkType());
		responseObject.put("targetConcept", params.getTargetConcept());
		responseObject.put("srcConcept", params.getSourceConcept());
		// The link URI is optional and appears only when it was supplied.
		if (params.getLinkUri() != null) {
			responseObject.put(Validity.PARAMS.LINK_URI, params.getLinkUri());
		}
		// Each version is reported in the form versiondResourceToResourceURL gives and is left out
		// when null.
		if (params.getTargetVersion() != null) {
			responseObject.put("targetVersion", ValidityService.versiondResourceToResourceURL(params.getTargetVersion()));
		}
		if (params.getSourceVersion() != null) {
			responseObject.put("srcVersion", ValidityService.versiondResourceToResourceURL(params.getSourceVersion()));
		}

		return responseObject;
	}

	/**
	 * Set once at construction and read only by executeServiceRequest's dispatch.
	 */
	private final IRequestType parentRequestType;

	private static final long serialVersionUID = 5213906769056419935L;

	private static Log logger = LogFactory.getLog(ValidityReadRequest.class);

}
