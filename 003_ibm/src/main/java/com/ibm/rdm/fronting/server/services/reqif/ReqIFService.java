package com.ibm.rdm.fronting.server.services.reqif;

import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.services.RMRestService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFOSLCDescriptorToPackageTransformer;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.vvc.VersionUtils;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Front side Service endpoint for the ReqIFService service. This service does
 * filtering before/after performing storage level logic on the ReqIF, ReqIF
 * Content, and ReqifPackage resources. <br>
 */
public class ReqIFService extends RMRestService {

	private static final String REPORTS_URI = "reports"; // $NON-NLS-1$
	private static final String DESCRIPTORS_URI = "/descriptors";

	@Override
	public Service getServiceInfo() {
		return Service.ReqIf;
	}
	/**
	 * Stores the ReqIF resource, either as a new resource or as an update of
	 * the current version.
	 */
	public IServiceResponse doPut(RestParams params) {
		InputStream origStream = params.getStream();
		boolean createNewVersion = params.as(StorageParams.class)
				.shouldCreateNewVersion();

		// The internal "createNewVersion" parameter takes precedence over the storage flag. When
		// present, it must hold a Boolean, because it is cast directly.
		if (params.internalGetParameter("createNewVersion") != null) {
			createNewVersion = (Boolean) params
					.internalGetParameter("createNewVersion");
		}
		IServiceRequest serviceRequest = null;
		if (createNewVersion) {
			// A new resource has no URI yet, so the body is parsed against a placeholder URL under
			// the collection. Relative references then resolve to something stable until the
			// create service assigns the real URI.
			String placeholderUrl = Service.ReqIf.getServiceURI()
					.getRRSFrontingResourceUrl() + "/placeholder";
			Model model = RdfXmlConv.getInstance(placeholderUrl, "")
					.toModel(origStream);
			String url = Service.ReqIf.getServiceURI()
					.getRRSFrontingResourceUrl();
			StorageParams createParams = params.copy(new StorageParams());
			createParams.setURI(url);
			createParams.setModel(model);
			serviceRequest = IStorageService.CREATE.create(createParams);
		} else {
			// For an update, the body is parsed against the resource's own URI, so relative
			// references resolve to the existing resource.
			Model model = RdfXmlConv.getInstance(params.getURI().toString(), "")
					.toModel(origStream);
			// The update is written to the version URL, while the concept URI keeps the resource's
			// identity.
			String url = VersionUtils.getVersion(this, params);
			StorageParams storageParams = params.copy(new StorageParams());
			storageParams.setConceptUri(params.getURI().toString());
			storageParams.setURI(url);
			storageParams.setModel(model);
			// The request stream was already read into the model above. Clearing it leaves the
			// model as the only content passed to storage.
			storageParams.setStream(null);
			serviceRequest = IStorageService.UPDATE.create(storageParams);
		}
		return serviceRequest.execute();
	}

	@Override
	public IServiceResponse doHead(RestParams params) {
		StorageParams storage = params.copy(new StorageParams());
		return IStorageService.CHECK.create(storage).execute();
	}

	@Override
	public IServiceResponse doPost(RestParams params) {
		// just redirect to ReqIFDefinitionService
		ReqIFDefinitionService redirect = new ReqIFDefinitionService();
		return redirect.doPost(params);
	}

	/**
	 * Overridden doGet to serve report and descriptor requests and to add a
	 * package history link to the model returned for ReqIF Definition
	 * resources.
	 */
	@Override
	public IServiceResponse doGet(RestParams params) {

		// Reports and descriptors are checked before the generic retrieve because both live under
		// the same fronting path. Throwables.propagate always rethrows, wrapping checked
		// exceptions unchecked, so execution never falls through from this catch.
		if (isRetrieveReportRequest(params)) {
			try {
				return handleRetrieveReportRequest(params);
			} catch (Exception e) {
				Throwables.propagate(e);
			}
		}

		if (isRetrieveDescriptorsRequest(params)) {
			try {
				return handleRetrieveDescriptorRequest(params);
			} catch (Exception e) {
				Throwables.propagate(e);
			}
		}

		StorageParams storageparams = params.init(new StorageParams());
		storageparams.setURI(params.getURI());

		IServiceResponse response = IStorageService.RETRIEVE.create(
				storageparams).execute();

		Model rrmModel = (Model) response.getAdapter(Model.class);
		// The concept URI is preferred. The fallback uses the base URI, so any query string is
		// excluded from the subject lookup.
		String resourceUriPath = params.getConceptUri();
		if (resourceUriPath == null) {
			resourceUriPath = params.getURI().getBaseUri().toString();
		}
		Resource resource = rrmModel.getResource(resourceUriPath);
		// Only one rdf:type statement is inspected. The history link is added only when that type
		// is the ReqIF definition class.
		if (resource.hasProperty(RDF.type)
				&& resource.getProperty(RDF.type).getResource().getURI()
						.equals(RRMReqIF.reqifDefinition.getURI())) {

			// For example, front URL F, fronting name N and resource R give
			// "F/N?reqIFDefinitionUri=R".
			String historyUri = Config.getInstance().getRDMFrontSideURL()
					+ "/" + Service.ReqIfPackages.getFrontingName() + "?"
					+ "reqIFDefinitionUri"
					+ "=" + resourceUriPath;

			// Add new property
			resource.addProperty(RRMReqIF.packageHistory,
					rrmModel.createResource(historyUri));

			// The original response is copied so its status and headers carry over. Only the body
			// is replaced with the model that now holds the added link.
			RMRestResponse returnResponse = new RMRestResponse()
					.copyIServiceResponse(response);
			// Write the stream.
			try {
				ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
				// An empty base URI keeps every URI absolute in the written RDF/XML.
				rrmModel.write(newModelContent, "RDF/XML-ABBREV", "");
				byte[] byteArray = newModelContent.toByteArray();
				returnResponse.setStream(new ByteArrayInputStream(byteArray));
			} catch (Exception e) {
				Throwables.propagate(e);
			}
			return returnResponse;
		}

		return response;
	}

	/**
	 * Handles the retrieve request for the REQIF descriptors resource.
	 * 
	 * @param params the request params
	 * @return the retrieve response
	 * @throws Exception if there is any error retrieving the descriptor
	 */
	private IServiceResponse handleRetrieveDescriptorRequest(RestParams params) throws Exception {

		StorageParams storageparams = params.init(new StorageParams());
		// Descriptors are read outside the versioning wrapper.
		storageparams.setDontVersion(true);
		
		String descriptorUri = params.getURI().toString();
		// The fronting descriptor URI has to be converted to its storage form before storage can
		// find it.
		String storageDescriptorUri = ReqIfImportUtilities.convertReqifPackageDescriptorUriToStorageValue(descriptorUri);
		storageparams.setURI(storageDescriptorUri);
		
		IServiceResponse response = IStorageService.RETRIEVE.create(storageparams).execute();
		
		// Without an OSLC version, the internal storage form is returned unchanged.
		String oslcVersion = params.getOSLCVersion();
		if(oslcVersion != null) {
			//when an OSLC version is requested, return the OSLC form of the descriptor
			Model internal = (Model)response.getAdapter(Model.class);
			Model external = ReqIFOSLCDescriptorToPackageTransformer.transformInternalToOSLC(internal, descriptorUri);
			response = makeResponseFromModel(external);
		}
		return response;
	}

	/**
	 * Creates a response from a model
	 * 
	 * @param model the model to create the response from
	 * @return the IServiceResponse
	 */
	private IServiceResponse makeResponseFromModel(Model model) {
		RMRestResponse response = new RMRestResponse();
		response.setContentType(HttpContentTypes.RdfXml.getMimeType());
		response.setStream(RDFWriterUtil.serializeModelToUTF8Stream(model, "")); //$NON-NLS-1$
		response.setStatusCode(200);
		return response;
	}

	/**
	 * Retrieves the requested reqif package artifact report resource
	 * 
	 * @param params the request params
	 * @return the response
	 * @throws Exception if there is any error retrieving the report
	 */
	private IServiceResponse handleRetrieveReportRequest(RestParams params) throws Exception {
		// Reports are read from the ReqIfPackages storage collection, not from the ReqIF
		// collection.
		String url = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.ReqIfPackages.getStorageName();

		String requestURI = params.getURI().toString();

		// For example, ".../reports/abc?x=1" splits into path ".../reports/abc" and query "x=1".
		// Any text after a second '?' is dropped.
		StringTokenizer st = new StringTokenizer(requestURI, "?");

		String requestPath = st.nextToken();
		String queryStr = null;
		if (st.hasMoreTokens()) {
			queryStr = st.nextToken();
		}

		// The last path segment is the report resource id, which is appended to the storage URL
		// along with the original query.
		int lastIndexOf = requestPath.lastIndexOf("/");
		if (lastIndexOf != -1) {
			String resourceID = requestPath.substring(lastIndexOf + 1);
			String reportUrl = url + "/" + resourceID;
			if (queryStr != null) {
				reportUrl += ("?" + queryStr);
			}
			StorageParams storageparams = params.init(new StorageParams());
			storageparams.setURI(reportUrl);
			return IStorageService.RETRIEVE.create(storageparams).execute();
		} else {
			// With no '/' in the path, a default empty response is returned instead of calling
			// storage.
			return new RMRestResponse();
		}

	}

	/**
	 * Handles the delete request for the REQIF descriptors resource.
	 * 
	 * @param params the request params
	 * @return the delete response
	 * @throws Exception if there is any error deleting the descriptor
	 */
	private IServiceResponse handleDeleteDescriptorRequest(RestParams params) throws Exception {
		IServiceResponse response = null;
		String descriptorUri = params.getURI().toString();
		descriptorUri = ReqIfImportUtilities.convertReqifPackageDescriptorUriToStorageValue(descriptorUri);
		StorageParams storageparams = params.init(new StorageParams());
		storageparams.setURI(descriptorUri);
		storageparams.setDontVersion(true);
		response = IStorageService.DELETE.create(storageparams).execute();
		return response;
	}

	private boolean isRetrieveReportRequest(RestParams params) {
		String requestURI = params.getURI().getBaseUri().toString();
		// This is a plain substring test on the base URI, so the query string never affects the
		// match.
		return requestURI.contains(Service.ReqIf.getFrontingName() + "/" + REPORTS_URI);
	}

	private boolean isRetrieveDescriptorsRequest(RestParams params) {
		String requestURI = params.getURI().getBaseUri().toString();
		// This uses the same substring rule as the reports check, but without a "/" between the
		// fronting name and the suffix.
		return requestURI.contains(Service.ReqIf.getFrontingName() + DESCRIPTORS_URI);
	}

	/**
	 * Overridden the doDelete behavior to execute storage spec doDelete
	 */
	@Override
	public IServiceResponse doDelete(RestParams params) {
		IServiceResponse response = null;
		String reqifPackageContentUri = null;
		try {
			// Before a package is deleted, its content URI is read so the content can be deleted
			// afterwards. Any failure in this block is only logged at debug level, and the main
			// delete still runs.
			if(!isRetrieveDescriptorsRequest(params)) {
				Model model = (Model) IStorageService.RETRIEVE.create(
						new StorageParams().setURI(params.getURI().getBaseUri())).execute().getAdapter(Model.class);
				reqifPackageContentUri = RDFUtil.getValue(RDFUtil.getFirstResource(model, RRMReqIF.reqifPackageClass),
						RRMReqIF.reqifPackageContentURI);
			} else {
				try {
					return handleDeleteDescriptorRequest(params);
				} catch(Exception e) {
					Throwables.propagate(e);
				}
			}
		} catch (Exception e) {
			getLogger().debug("Error", e); //$NON-NLS-1$
		}

		StorageParams storageparams = params.init(new StorageParams());
		storageparams.setURI(params.getURI());

		// The main resource is deleted first. The content delete below runs only when a content
		// URI was found, and its failure is logged without changing the returned response.
		response = IStorageService.DELETE.create(storageparams).execute();
		if (reqifPackageContentUri != null) {
			StorageParams packageStorageParams = params.init(new StorageParams());

			packageStorageParams.setURI(reqifPackageContentUri);
			//Ensure we go around the versioning wrapper for deletion
			packageStorageParams.setDontVersion(true);
			try {
				IStorageService.DELETE.create(packageStorageParams).execute();
			} catch (Exception e) {
				getLogger().error(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIFServiceInternal_5, e);
			}
		}
		return response;
	}

}
