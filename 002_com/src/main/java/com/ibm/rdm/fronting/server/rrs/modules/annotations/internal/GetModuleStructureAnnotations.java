package com.ibm.rdm.fronting.server.rrs.modules.annotations.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotation;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotationModel;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotationParams;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.vvc.deliver.DeliverServiceParameters;
import com.ibm.rdm.fronting.server.services.vvc.deliver.internal.IDeliverService;
import com.ibm.team.json.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Takes a JSON array of module structure concept URIs and returns the union of binding concept
 * URIs found in all annotations for their versions in the session.
 */
public class GetModuleStructureAnnotations extends OrdinaryServiceRequest<ModuleStructureAnnotationParams>{

	private static final long serialVersionUID = 2929582817543175153L;
	
	public static Log logger = LogFactory.getLog(GetModuleStructureAnnotations.class);    
	
	GetModuleStructureAnnotations(ModuleStructureAnnotationParams params) {
		super(params);
	}
	
	@Override
	protected IServiceResponse executeServiceRequest() {
		String sessionUUID = params.getSessionId();
		InputStream is = params.getStream();
		List<String> conceptUris = new ArrayList<String>();
		
		
		try {
			// A parse failure, null or empty array all become bad requests; a non-string element
			// fails the cast below instead.
			JSONArray jarray = JSONArray.parse( new InputStreamReader(is));
			if (jarray == null) {
				throw RRSException.newBadRequestException("GetModuleStructureAnnotations:  Null content in JSON input from Client");
			}
			if ( jarray.isEmpty()) {
				throw RRSException.newBadRequestException("GetModuleStructureAnnotations:  Empty JSON input from Client");
			}

			for(int i=0;i<jarray.size();i++){
				String conceptUri = (String)jarray.get(i);
				conceptUris.add(conceptUri);
			} 
		} catch (IOException ioe) {
			throw RRSException.newBadRequestException("GetModuleStructureAnnotations:  Error parsing JSON input from Client");
		}
		
		/* call the JAF service with the input module structure concept urls
		 * to get all their version urls.
		 */
		DeliverServiceParameters deliverParams = new DeliverServiceParameters();
		deliverParams.setSessionUUID(sessionUUID);
		deliverParams.setModuleStructureConceptUris(conceptUris);
		Map<String,List<String>> responseMap = new HashMap<String, List<String>>();
		
		IDeliverService deliverService = (IDeliverService)Activator.getInstance().getService(IDeliverService.class);
		try {
			// Maps each concept URI to its version URIs in the session; the keys themselves are
			// not used further.
			responseMap = deliverService.getAllVersionsForConceptsInSession(deliverParams);
		} catch (Exception e) {
			logger.error("GetModuleStructureAnnotations:  JAF Service failure - ", e );
			throw RRSException.newInternalServerErrorException("GetModuleStructureAnnotations:  JAF Deliver Service failed to provide Structure Version uris");
		}

		/* Now we need to convert the returned map of structure Urls to annotation urls,
		 * then get each annotation resource and read its model.
		 */
		List<String> annotationUris = transformStructureUrisToAnnotationUris(responseMap);
		
		List<IServiceRequest> requests = new ArrayList<IServiceRequest>();
		for (String annUri : annotationUris) {
			try {
				requests.add(IStorageService.RETRIEVE.create(
						new StorageParams().setPreauthorizedUser().
						setURI(annUri)));
			} catch (Exception e) {
				throw RRSException.newInternalServerErrorException("GetModuleStructureAnnotations: Failure marshalling bulk request for Annotations");
			}
		}
		// All retrievals run as one bulk call; responses are inspected below, where a failure is
		// raised by getResponse.
		Collection<IServiceExchange> execution = CoreServices.bulk(new CoreParams().setPreauthorizedUser(), requests,
				true);
		/* gather up the binding concept uris of all the annotations */
		
		Set<String> bindingConcepts = new HashSet<String>();
		for (IServiceExchange se : execution) {
			/* test for not found */
			try {
				// Called once only to detect NotFound: an annotation that was never created for a
				// version is skipped rather than failing the whole request.
				se.getResponse();
			} catch (NotFoundException nfe) {
				/* it is ok if it is not found..nothing to add anyway */
				continue;
			}
			try {
				Model msaModel = (Model) se.getResponse().getAdapter(Model.class);
				ModuleStructureAnnotation msa = ModuleStructureAnnotationModel.fromModel(msaModel);
				// The Set removes duplicates when several versions share binding concepts; any
				// other failure here aborts the request.
				bindingConcepts.addAll(msa.getBindingConceptUris());
			} catch (Exception e) {
				throw RRSException.newInternalServerErrorException("GetModuleStructureAnnotations: Failure processing bulk responses for Annotations");
			}
		}
		/* return the list of binding concept uris */
		JSONArray responseObject = new JSONArray();
		responseObject.addAll(bindingConcepts);
		return buildResponse(responseObject);
	}
	
	/**
	 * Generate the list of uris of the module annots folders from the input
	 * structure version uris.  Watch out, there is some implicit knowledge 
	 * here of the form of the uri url paths :-)
	 */
	private List<String> transformStructureUrisToAnnotationUris(Map<String,List<String>> structs) {
		List<String> annotUris = new ArrayList<String>();
		
		/* For each map entry, there could be one or more entries in the value
		 * list.  Those in the value list represent the changeset uris.  For each
		 * of these... need the corresponding annot uri.  So walk through them,
		 * and replace the resources service name with the annotation service name
		 */
		for (Map.Entry<String, List<String>> entry : structs.entrySet()) {
			List<String> changesetUris = entry.getValue();
			for (String changesetUri : changesetUris) {
				// Replaces every occurrence of the resources service name with the annotation
				// service name, so the result depends on version URIs containing that name only in
				// the service segment.
				changesetUri = changesetUri.replace(RRCConstants.Service.Resources.getName(), 
						RRCConstants.Service.ModuleStructureAnnotation.getName() );
				annotUris.add(changesetUri);
			}
		}
		return annotUris;	
	}
	
	private ServiceResponse buildResponse(JSONArray array) {
		ServiceResponse rs = new ServiceResponse();
		rs.setContentType(HttpContentTypes.Json.getMimeType());
		// Serialized as UTF-8 and declared as JSON.
		InputStream reponseStream = StreamUtil.stringToUTFByteStream(array.toString());
		rs.storeContent(InputStream.class, reponseStream);		 
		return rs;
	}
}
