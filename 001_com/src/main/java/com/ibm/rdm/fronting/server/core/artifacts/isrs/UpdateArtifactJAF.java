/*
 * Builds the chain of service requests that carries out an artifact update, instead of doing the
 * update itself. createRequestSequence first resolves the artifact's existing UID from the
 * "previousmodel" parameter and, for direct calls, checks that the posted resource has a type. It
 * then queues, in order: a lock acquisition unless locking is skipped, either wrapper attribute
 * replication or a store of the wrapped content, concept replacement, attribute normalization, the
 * storage create or update of the artifact, glossary updates for non-binary content, and a final
 * UpdateModelAndPassthru step. Bindings feed earlier outputs into later steps, and params are
 * changed as the sequence is built, so later steps see the changed URI, content type and
 * conditions.
 */
package com.ibm.rdm.fronting.server.core.artifacts.isrs;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.locks.Lock;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.artifacts.internal.AAction;
import com.ibm.rdm.fronting.server.core.artifacts.internal.NormalizeAttributes;
import com.ibm.rdm.fronting.server.core.artifacts.internal.ReplicateWrapperAttributes;
import com.ibm.rdm.fronting.server.core.artifacts.internal.UpdateGlossaryTerms;
import com.ibm.rdm.fronting.server.core.artifacts.internal.UpdateModelAndPassthru;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.spi.Binding;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.RequestSequence;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.locks.ILockService;
import com.ibm.rdm.fronting.server.services.locks.LockParams;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.services.vvc.ReplaceConceptResource;

import java.math.BigInteger;

import org.eclipse.osgi.util.NLS;

public class UpdateArtifactJAF extends OrdinaryServiceRequest<ArtifactParams> {

	private static final long serialVersionUID = 1L;
	/**
	 * Service interface this request is registered against.
	 */
	private static final Class serviceClass = IArtifactService.class;
	/**
	 * Used to log the previous model while resolving the UID, and to log errors before throwing.
	 */
	private static final PerfLog.ProfilingLogger logger = PerfLog.getPerfLogger(UpdateArtifactJAF.class);

	private static final String STAR = "*"; //$NON-NLS-1$
	/**
	 * Parameter key holding the wrapper artifact's URI; when it is set, the update stores wrapped
	 * content rather than replicating wrapper attributes.
	 */
	private static final String WRAPPER = "wrapper"; //$NON-NLS-1$

	public UpdateArtifactJAF(ArtifactParams params) {
		// Registers the request with the UPDATE action; the work happens only in the sequence
		// built below.
		super(serviceClass, null, AAction.UPDATE, params);
	}

	@Override
	protected boolean hasRequestSequence() {
		return true;
	}

	@Override
	protected RequestSequence createRequestSequence() {
		RequestSequence seq = new RequestSequence();

		// With binary data the lock goes on the wrapper artifact named by the "wrapper" parameter,
		// not on the request URI.
		String artifactToLock = params.getURI();
		if (params.getBinaryData() != null)
			artifactToLock = (String) params.internalGetParameter(WRAPPER);
			
		// The UID is needed for the change-set title and the final step, so a missing one aborts
		// with a 500 error before anything is queued.
		UIDService.UID uid = getPreviousUID(params);
		if (uid == null) {
			throw RRSException.newJFS500Exception("Existing resource did not have uid"); //$NON-NLS-1$
		}

		//do some validation on the ArtifactService.UPDATE in case not coming through modulebindingsService.
		//if coming through modulebindingsservice we use requirements validation
		if (params.getModuleBindingUrl() == null && params.getConfigurationControl() == null) {
			// A resource at the request URI that lacks ofType is rejected with a validation error
			// before any lock is queued.
			Model modelToValidate = params.getModel();
			if (modelToValidate != null) {
				Resource resourceToValidate = modelToValidate.getResource(params.getURI());
				if (resourceToValidate != null) {
					if (!resourceToValidate.hasProperty(RRMType.ofType)) {
						throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(NLS.bind(
								RRSNLS.getNLS(ServerMessages.class).RequirementChangeValidator_16, " ") )); //$NON-NLS-1$

					}
				}
			}
		}

		params.setAssignedArtifactIdentifier(uid);

		String csTitle = NLS.bind(RRSNLS.getNLS(ServerMessages.class).ChangeSetTitle_Edit_Artifact, uid);
		params.setMappingChangeSetDescription(csTitle);
		
		IProjectAreaService service = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
		// The current user is recorded as the lock creator.
		String user = service.getCurrentUser();
		IServiceRequest acquireLock = null;
		if (!params.getSkipLocking()) { 
			//create lock first, then add lock to storage response id
			LockParams lockP = (LockParams) params.copy(new LockParams());
			// lockP is a separate LockParams object filled from params, so the lock target and
			// conditions set here are not set on params.
			lockP.setResourceURI(artifactToLock);
			lockP.setLockCreator(user);
			lockP.setPermissionCheck(false);
			lockP.setIfDoesNotMatch(STAR).setIfMatches(null); // if update, means a lock must exist; in a create bit, it doesn't
			acquireLock = ILockService.ACQUIRE.create(lockP);  
			// The lock is queued first so it comes before the storage steps; its hadLock and Lock
			// outputs are bound to the final step further down.
			seq.addSequential(acquireLock);
		}
		
		IServiceRequest updateWrappedResource = null;
		// No binary data and no wrapper parameter means a plain artifact, so only wrapper
		// attributes are replicated; otherwise the wrapped content is stored first.
		if (params.getBinaryData() == null && params.internalGetParameter(WRAPPER) == null){
			
			ReplicateWrapperAttributes replicate = new ReplicateWrapperAttributes(params);
			seq.addSequential(replicate);
			
		}else{
			
			StorageParams storage = (StorageParams) params.init(new StorageParams());
			// Uploaded binary data takes precedence over the request stream as the content to
			// store.
			storage.setStream(params.getBinaryData() != null ? params.getBinaryData() : params.getStream());

			// Final so the transform below can capture it; it is the request model if present,
			// else the previous model.
			final Model wrapperModel = getUpdatedWrapperModel();
			String newContentTypeFromCurrentUpload = params.getContentType();
			
			// A new version is created through the wrapped-resources service with the wrapper's
			// concept URI. Otherwise the current version URI comes from the configuration cache,
			// and the storage URI is left as initialised if the cache returns null.
			if (params.shouldCreateNewVersion()) {
				storage.setURI(RRCConstants.Service.WrappedResources.getServiceURI());

				Artifact wrapper = Artifact.fromModel(wrapperModel);
				storage.setConceptUri(wrapper.getWrappedResourceUrl());
				storage.setContentType(newContentTypeFromCurrentUpload);
				updateWrappedResource = IStorageService.CREATE.create(storage);
			} else {
				Artifact wrapper = Artifact.fromModel(wrapperModel);
				IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
				QueryScopeParameters qsp = (QueryScopeParameters) params.init(new QueryScopeParameters());
				qsp.setConceptUri(wrapper.getWrappedResourceUrl());
				String curVersion = configurationCacheService.getVersion(qsp);
				if (curVersion != null){
					storage.setURI(curVersion);
				}
				storage.setContentType(newContentTypeFromCurrentUpload);
				updateWrappedResource = IStorageService.UPDATE.create(storage);
			}			seq.addSequential(updateWrappedResource);
	
			//bind the wrapped revision to wrapper model
			seq.addBinding(new Binding(updateWrappedResource, "this", this, "model")) //$NON-NLS-1$ //$NON-NLS-2$
			.setTransform(new Binding.ObjectTransform() {
				
				// Turns the wrapped content's storage response into the wrapper model bound to
				// this request's "model" property. wrapperModel is copied into a fresh RRM model
				// and the copy is edited, leaving wrapperModel itself unchanged.
				public Object apply(Object storageResponse) {
					IServiceResponse updateResponse = (IServiceResponse) storageResponse;
					String revision = updateResponse.getURI();
					
					Model wrapperResourceModel = RRMModel.initialiseRRMModel();
					wrapperResourceModel.add(wrapperModel);					
					Resource wrapperResource = wrapperResourceModel.getResource((String) params.internalGetParameter(WRAPPER));
					
					//remove old revision and mime type from model
					wrapperResource.removeAll(RRMWrapperResource.wrappedResourceRevisionURI);
					// Removing before adding leaves exactly one revision URI and one mime type on
					// the wrapper resource.
					wrapperResource.removeAll(RRMWrapperResource.wrappedResourceMimeType);
					
					//set revision URI and new mime type on wrapper model
					wrapperResource.addProperty(RRMWrapperResource.wrappedResourceRevisionURI, wrapperResourceModel.createResource(revision));
					// Reads the content type taken from the upload when the storage params were
					// set up.
					wrapperResource.addProperty(RRMWrapperResource.wrappedResourceMimeType, storage.getContentType());
					
					return wrapperResourceModel;
				}
			});
			
			// The steps that follow reuse params to store the wrapper artifact, so the upload's
			// match conditions are cleared and the content type becomes RDF/XML.
			params.setIfDoesNotMatch(null).setIfMatches(null);
			params.setContentType(HttpContentTypes.RdfXml.getMimeType());
			
			
		}
		
		ReplaceConceptResource replace = new ReplaceConceptResource(params);
		seq.addSequential(replace);		
		
		// Its resulting Model is bound to the final step as "model".
		IServiceRequest prepare = new NormalizeAttributes(params);
		seq.addSequential(prepare);
		// With binary data the artifact storage step targets the wrapper's concept URI.
		if (params.getBinaryData() != null) {		
			String wrapperConceptUrl = (String) params.internalGetParameter(WRAPPER);
			params.setConceptUri(wrapperConceptUrl);
		}
		IServiceRequest updateWrapperArtifact;
		// A new version is created at the resources service mapping with a placeholder fronting
		// URL. Otherwise the URI becomes the current version from the configuration cache, when
		// one is found.
		if (params.shouldCreateNewVersion()) {
			String placeholderUri = RRCConstants.Service.Resources.getFrontingUrl("placeholder"); //$NON-NLS-1$
			params.setPlaceholder(placeholderUri);
			params.setURI(RRCConstants.Service.Resources.getServiceMapping());
			updateWrapperArtifact = IStorageService.CREATE.create((StorageParams) params);
		} else {
			IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
			// The query scope is built from params after the concept URI change above, so binary
			// uploads look up the wrapper's version.
			String curVersion = configurationCacheService.getVersion((CoreParams) params.init(new QueryScopeParameters()));
			if (curVersion != null){
				params.setURI(curVersion);
			}	
			updateWrapperArtifact = IStorageService.UPDATE.create((StorageParams) params);

		}

		
		// Only non-binary updates refresh glossary terms, grouped with the artifact store through
		// addBulk.
		if (params.getBinaryData() == null){
			StorageParams glossparams = (StorageParams) params.copy(new StorageParams());
			// Uses the base of params' URI as reset just above, so it points at the storage
			// target, not at the original request URI.
			glossparams.internalSetParameter("artifactUrl", URIUtil.parse(params.getURI()).getBaseUri().toString());  //$NON-NLS-1$
			UpdateGlossaryTerms updateGloss = new UpdateGlossaryTerms(glossparams);  
			updateGloss.setArtifactModel(params.getModel());
			seq.addBulk(updateWrapperArtifact, updateGloss);
			
		}else{
			seq.addSequential(updateWrapperArtifact);
		}
		

		UpdateModelAndPassthru end = new UpdateModelAndPassthru(params);
		// The final step gets the same UID that was resolved at the start.
		end.getParameters().setAssignedArtifactIdentifier(uid);
		seq.addSequential(end); 
		// For non-binary updates the final step takes its storage response from the artifact
		// store; for binary updates it takes it from the wrapped content store.
		if (params.getBinaryData() == null)
			seq.addBinding(new Binding(updateWrapperArtifact, "this", end, "storageresponse"));					 //$NON-NLS-1$ //$NON-NLS-2$
		else
			seq.addBinding(new Binding(updateWrappedResource, "this", end, "storageresponse"));					 //$NON-NLS-1$ //$NON-NLS-2$

		seq.addBinding(new Binding(prepare, Model.class, end, "model")); //$NON-NLS-1$
		// acquireLock is null when locking is skipped, so these bindings are added only when a
		// lock step was queued.
		if (!params.getSkipLocking()) {
			seq.addBinding(new Binding(acquireLock, "hadLock", end, "hadLock")); //$NON-NLS-1$ //$NON-NLS-2$
			seq.addBinding(new Binding(acquireLock, Lock.class, end, "lock")); //$NON-NLS-1$
		}
		return seq;
	}
	
	/**
	 * Returns null when neither the request model nor "previousmodel" is present.
	 */
	private Model getUpdatedWrapperModel() {
		Model wrapperArtifact = null;
		
		if (params.getModel() != null){
			wrapperArtifact = (Model) params.getModel();
		}else{
			wrapperArtifact = (Model) params.internalGetParameter("previousmodel");
		}
		
		return wrapperArtifact;
	}

	private UIDService.UID getPreviousUID(ArtifactParams params) {
		// An identifier already assigned on params wins, and no model lookup is done.
		if (params.getAssignedArtifactIdentifier() != null)
			return params.getAssignedArtifactIdentifier();

		// The URL of the well-known Identifier attribute definition, for this project and
		// configuration, is what the scan below matches against.
		IProjectTypeSystem typeSystem = Activator.getInstance().getProjectTypeSystem(params.getProjectContext(), params.getConfigurationUri());
		String identifierUri = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier).getUrl();

		String baseUrl = params.getBaseUrl();
		
		// Subject choice: base URL by default, the concept URI for a new version without a
		// wrapper, and the wrapper parameter whenever present (overriding both).
		if (params.shouldCreateNewVersion() && params.internalGetParameter(WRAPPER) == null)
			baseUrl = params.getConceptUri();

		Model currentModel = (Model) params.internalGetParameter("previousmodel"); //$NON-NLS-1$
		if (currentModel == null)
			throwJFS500ExceptionAndLog("Could not find 'previousmodel' parameter");  //$NON-NLS-1$
		
		logger.logModel(currentModel, "getPreviousUID(), the previous model is"); //$NON-NLS-1$
		
		if (params.internalGetParameter(WRAPPER) != null)
			baseUrl = (String)params.internalGetParameter(WRAPPER);
		
		Resource resource = currentModel.getResource(baseUrl);
		if (resource == null)
			throwJFS500ExceptionAndLog("Could not find resource from model for " + baseUrl);  //$NON-NLS-1$

		UIDService.UID uid = null;
		// Takes the first hasAttrVal node whose hasAttrDef equals the identifier definition and
		// whose RDF.value is a literal. For example, a literal 42 gives UID(42); non-numeric text
		// makes the BigInteger constructor throw NumberFormatException.
		StmtIterator hasAttrValStmts = resource.listProperties(RRMRequirements.hasAttrVal);
		while (hasAttrValStmts.hasNext()) {
			Statement nextStatement = hasAttrValStmts.nextStatement();
			
			Statement property = nextStatement.getProperty(RRMRequirements.hasAttrDef);
			if (property != null && property.getObject().toString().equals(identifierUri)) {
				Statement propertyVal = nextStatement.getProperty(RDF.value);
				if (propertyVal != null && propertyVal.getObject().isLiteral()) {
					uid = new UIDService.UID(new BigInteger(propertyVal.getLiteral().getValue().toString()));
					break;
				}
			}
		}

		// Falls back to the boundIdentifier property; a missing one logs and throws a 500 error.
		if (uid == null) {
			Statement propertyVal = resource.getProperty(RRMModules.boundIdentifier);
			if (propertyVal == null)
				throwJFS500ExceptionAndLog("Could not find 'boundIdentifier' attribute type in " + baseUrl);  //$NON-NLS-1$

			if (propertyVal != null && propertyVal.getObject().isLiteral()) {
				uid = new UIDService.UID(new BigInteger(propertyVal.getLiteral().getValue().toString()));
			}
		}
		return uid;
	}
	
	/**
	 * Logs the message and then always throws, so callers never continue past it.
	 */
	private void throwJFS500ExceptionAndLog(String error) {
		logger.error(error);
		throw RRSException.newJFS500Exception(error); 
	}
}
