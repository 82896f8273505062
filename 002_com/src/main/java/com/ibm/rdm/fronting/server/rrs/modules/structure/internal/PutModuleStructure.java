/*
 * Performs a module-structure update. It reads an RDF model from the request body and stores the
 * composite root's binding as a new structure version of the owning module. executeServiceRequest
 * does the parsing and storage and returns a VersionUpdateResponse holding the new version's
 * location. storeAnnotation then gathers binding-concept URIs from the annotations of every
 * version of this structure known to the session. If any are found, it creates one annotation on
 * the new version that also records the previous source and target versions.
 */
package com.ibm.rdm.fronting.server.rrs.modules.structure.internal;

import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.IModuleStructureAnnotationService;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotation;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotationModel;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotationParams;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.BindingInfo;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.structure.IModuleStructureStorage;
import com.ibm.rdm.fronting.server.rrs.modules.structure.ModuleStructureParams;
import com.ibm.rdm.fronting.server.rrs.modules.structure.VersionUpdateResponse;
import com.ibm.rdm.fronting.server.services.vvc.deliver.DeliverServiceParameters;
import com.ibm.rdm.fronting.server.services.vvc.deliver.internal.IDeliverService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PutModuleStructure extends OrdinaryServiceRequest<ModuleStructureParams> {

	private static final long serialVersionUID = 5139116511229808856L;
	public static Log logger = LogFactory.getLog(PutModuleStructure.class);

	/**
	 * Package-private; ModuleStructureService builds one for each UPDATE request.
	 */
	PutModuleStructure(ModuleStructureParams params) {
		super(params);
	}

	@Override
	protected IServiceResponse executeServiceRequest() {

		if (logger.isDebugEnabled()) {
		}

		// Requests without the noMappingUpdate flag are rejected as bad requests before the body
		// is read.
		if (!(params.getNoMappingUpdate())) {
			throw RRSException.newBadRequestException("PutModuleStructure:  BAD params [missing noMappingUpdate]");
		}

		// OK Adding Structure Version for JAF
		
		Model model = RRMModules.initialiseRRMModel();
		model.read(params.getStream(), ""); 
		// The composite root is the resource typed as a composite artifact. If several match, only
		// the first the iterator returns is used; if none match, the request is rejected as bad.
		ResIterator iter = model.listResourcesWithProperty(RRMModules.nodeType, RRMModules.compositeArtifactType);
		if (!iter.hasNext()){
			throw RRSException.newBadRequestException("PutModuleStructure:  unable to get composite root uri from Model");
		}
		String compUri = iter.nextResource().getURI(); 
		Binding b = Binding.fromModel(model, compUri);
		
		// A RestParams initialised from these params backs a FakeContext, and module storage is
		// created from that context.
		RestParams restP = (RestParams)params.init(new RestParams());
		IModuleStorage moduleStorage = ModuleStorage.create(FakeContext.fakeContext(restP));
		IModuleStructureStorage moduleStructureStorage = moduleStorage.getModuleStructureStorage();
		String moduleUrl = null;
		try {
			// The module URL comes from the stored binding of the composite root, not from the
			// posted model; a lookup failure is rethrown unchecked.
			BindingInfo compRootBinding = moduleStorage.getBindingInfo(compUri);
			moduleUrl = compRootBinding.getBinding().getModule();
		} catch (Exception e1) {
			Throwables.propagate(e1);
		}
        Module m = new Module();        
        m.setUrl(moduleUrl);
        m.setRoot(b);
		try {
			// Stores the module with the posted root binding as a new structure version. The
			// returned location becomes both the response value and the target of the annotation.
			String versionLocation = moduleStructureStorage.updateModuleStructure(m.getUrl(), null, m, false);
			VersionUpdateResponse response = new VersionUpdateResponse();
			response.setVersionLocation(versionLocation);
			
			//OK we have a Structure Version.  Let's annotate the binding concepts (CRUD from JAF)
			storeAnnotation(params, versionLocation);
			
			// An exception from storeAnnotation reaches the catch below and is rethrown, so the
			// response is returned only after annotation succeeds or is skipped.
			return response;
		} catch (Exception e) {
			Throwables.propagate(e); 
		}
		return new ServiceResponse();   
	}

	

	/**
	 * Returns the createAnnotation response, or null when no earlier version contributed binding
	 * concepts.
	 */
	private IServiceResponse storeAnnotation(ModuleStructureParams params, String structureVersionUri) throws Exception {
		IServiceResponse response = null;
		
		String moduleStructureAPIuri = params.getURI().toString();
		// Derived from the request's API URI; this concept URI keys both the deliver query and its
		// result map.
		String moduleStructureConceptUri = ModuleStructureAnnotationModel.getStructureUriFromModuleStructureAPI(moduleStructureAPIuri);
		String sessionId = params.getSessionId();
		
		DeliverServiceParameters deliverParams = new DeliverServiceParameters();
		deliverParams.setSessionUUID(sessionId);
		deliverParams.addModuleStructureConcept(moduleStructureConceptUri);
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		
		IDeliverService deliverService = (IDeliverService)Activator.getInstance().getService(IDeliverService.class);
		// A deliver-service failure is only logged; the map stays empty and no annotation is
		// created.
		try {
			map = deliverService.getAllVersionsForConceptsInSession(deliverParams);
		} catch (Exception e) {
			logger.error("PutModuleStructure:  JAF Service failure - ", e);
		} 
		List<String> structureVersions = map.get(moduleStructureConceptUri);
		// A concept with no versions in the session is treated as an empty list.
		if (structureVersions == null) {
			structureVersions = new ArrayList<String>();
		}
		// A set drops binding concepts shared across versions; e.g. versions listing {a,b} and
		// {b,c} give {a,b,c}.
		Set<String> bindingConceptsSet = new HashSet<String>();
		for (String structureUri : structureVersions){
			ModuleStructureAnnotationParams annotationParams = new ModuleStructureAnnotationParams();
			annotationParams.setURI(ModuleStructureAnnotationModel.getAnnotationUrlFromStructureVersion(structureUri));
	 		// A failure while fetching or parsing one version's annotation is swallowed, so the
	 		// remaining versions are still read.
	 		try{
	 			IModuleStructureAnnotationService annotationService = (IModuleStructureAnnotationService)Activator.getInstance().getService(IModuleStructureAnnotationService.class);
	 			IServiceResponse resp = annotationService.getAnnotation(annotationParams);
				Model model = (Model)resp.getAdapter(Model.class);
				ModuleStructureAnnotation annotation = ModuleStructureAnnotationModel.fromModel(model);
				if (annotation.hasBindingConceptUris()) {
					bindingConceptsSet.addAll(annotation.getBindingConceptUris());
				}
			} catch (Exception e){				
			}
		}
		
		if (!bindingConceptsSet.isEmpty()) {
			IModuleStructureAnnotationService service = (IModuleStructureAnnotationService)Activator.getInstance().getService(IModuleStructureAnnotationService.class);
			String annotationUrl = ModuleStructureAnnotationModel.getAnnotationUrlFromStructureVersion(structureVersionUri);
			ModuleStructureAnnotationParams msaParams = new ModuleStructureAnnotationParams();
			msaParams.setURI(annotationUrl);
			msaParams.setDontVersion(true); 
			msaParams.setModuleStructureVersionUri(structureVersionUri);
			// The previous source version always comes first; the target version is appended only
			// when the request supplied one.
			List<String> previousVersions = new ArrayList<String>();
			previousVersions.add(params.getPreviousSourceVersion());
			if (params.getPreviousTargetVersion() != null) {
				previousVersions.add(params.getPreviousTargetVersion());
			}
			msaParams.setPreviousVersionUris(previousVersions);
			msaParams.setBindingConceptUris(new ArrayList<String>(bindingConceptsSet));		
			response = service.createAnnotation(msaParams);
		}
		return response;
	}
}
