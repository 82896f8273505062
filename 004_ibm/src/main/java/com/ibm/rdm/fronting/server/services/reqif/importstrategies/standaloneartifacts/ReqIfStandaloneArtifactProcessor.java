/*
 * Imports the ReqIF spec objects that the module import did not handle. Each one becomes either a
 * new artifact bound into a configured default module, or a standalone artifact that is posted,
 * put, or recreated in the current configuration. processArtifacts resolves the default module and
 * its structure URL once, then sends each spec object to a skip path, to createArtifactInModule,
 * or to processStandaloneArtifact. Every path updates the import and total counters held in the
 * shared import data and records per-object statuses on the command.
 * reportResultOfProcessArtifacts compares those counters at the end. URLs of artifacts to reserve
 * are gathered in one content configuration, which is added to the import definition only when it
 * is non-empty.
 */
package com.ibm.rdm.fronting.server.services.reqif.importstrategies.standaloneartifacts;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.reqif.IFolderable;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectTypeExtension;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.util.CreatedResource;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.isrs.storage06.ArtifactModelToItem;
import com.ibm.rdm.fronting.server.core.jpi.internal.Storage06ServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateStrategy;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.ModuleResourceSummary;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleArtifactCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleArtifactCreatorFactory;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleArtifactCreatorFactory;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.ReqifImportExportChangeType;
import com.ibm.rdm.fronting.server.services.reqif.classes.ModuleData;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfFailedException;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqifImportResourceRecreation;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportArtifactImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqifImportResourceRecreation;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.artifacts.ReqIfArtifactImportUtils;
import com.ibm.rdm.fronting.server.services.reqif.internal.RecreationTargetChangesetInfo;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.vvc.IJAFConfigurationManagementService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.service.artifacts.model.IArtifact;
import com.ibm.rdm.service.folders.model.IFolderHandle;
import com.ibm.rdm.service.provider.IModelItem;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Holds the command, import data and helpers of one import run, and reads and writes their shared
 * maps and sets (usedBoundArtifacts, tableArtifactsForMove, boundWrappedResourceIdToURIMapping)
 * while processing.
 */
public class ReqIfStandaloneArtifactProcessor implements IStandaloneArtifactProcessor {

	/**
	 * Shares the ReqIF package logger, so errors logged here appear with the rest of the import's
	 * log output.
	 */
	public final static PerfLog.Logger logger = ReqIfPackage.logger;

	/**
	 * Shared import state: counters, config, the parsed package and identifier-to-URI mappings
	 * that this class both reads and updates.
	 */
	private ReqIfImportCommonData importData;
	/**
	 * Source of the request context, identifier URL lookup and status collection; every status
	 * added here is attached to its specObjectStatus or summaryStatus.
	 */
	private ReqIfImportArtifactsCommand importCommand;
	private ReqIfImportArtifactImporter importHelper;
	private ReqIfArtifactImportUtils utils;
	/**
	 * Looked up once at construction from the Activator's services and used only for the
	 * root-folder fallback when recreating an artifact.
	 */
	private final IFolderHelper folderHelper;
	/**
	 * Passed to the recreation helper to create a target changeset when recreation requires one.
	 */
	private final IJAFConfigurationManagementService configMgmtService;

	/**
	 * Create instance of ReqIfStandaloneArtifactProcessor
	 * 
	 * @param theCommand
	 *          reqif import artifact command
	 * @param artifactImporter
	 *          the artifact importer
	 * @param theData
	 *          reqif import data
	 */
	public ReqIfStandaloneArtifactProcessor(ReqIfImportArtifactsCommand theCommand, ReqIfImportArtifactImporter artifactImporter,
			ReqIfImportCommonData theData) {
		this.importCommand = theCommand;
		this.importHelper = artifactImporter;
		this.importData = theData;
		// Built from the same command and data as this processor, so binding updates done through
		// it see the same mappings and sets.
		this.utils = new ReqIfArtifactImportUtils(theCommand, theData);
		folderHelper = Activator.getInstance().getService(IFolderHelper.class);
		configMgmtService = Activator.getInstance().getService(IJAFConfigurationManagementService.class);
	}

	/**
	 * Imports artifacts that don't have a binding into the requirement management system.
	 * 
	 * @param storage
	 *          Module storage
	 * @param moduleArtifacts
	 *          already imported
	 * @throws ReqIfFailedException
	 */
	@Override
	public void processArtifacts(IModuleStorage storage, Set<String> moduleArtifacts) throws ReqIfFailedException {
		// Loop through the spec objects, process the ones that aren't bound to a module by creating new artifacts
		Collection<SpecObject> specObjects = importData.getPackage().getSpecObjects();
		// The total starts as the count of all spec objects and is decremented for each skipped
		// one, so the final comparison covers only attempted objects; e.g. 10 spec objects with 3
		// already imported by the module give a total of 7.
		int numberOfSpecObjects = specObjects.size();
		importData.initializeImportCount();
		importData.initializeTotalCount(numberOfSpecObjects);
		// Enabled before the loop so that the progress messages sent by updateWorkCount are shown.
		importData.setMustUpdateWorkStatus(true);
		int index = 0;
		// The default module must be verified first: getParentBindingUrl returns null for a null
		// module, and a null parent URL sends every unskipped object down the standalone path.
		String defaultModule = getDefaultModuleFromImportConfiguration();
		String parentBindingUrl = getParentBindingUrl(storage, defaultModule);
		// Keeps the URLs of the created artifacts
		ContentConfiguration artifactsContentConfiguration = new ContentConfiguration();
		// Ensures the wrapped-resource URI mappings are copied at most once, and only when some
		// object actually reaches the standalone path.
		boolean doneOnce_useWrappedResourceUris = false;
		for (SpecObject specObject : specObjects) {
			// Three-way routing: skip objects handled elsewhere, create inside the default module
			// when its structure URL is known, else import standalone.
			if (isAlreadyProcessed(specObject, moduleArtifacts)) {
				importData.decrementTotalCount();
				handleAlreadyProcessedArtifact(specObject, artifactsContentConfiguration);
			} else if (parentBindingUrl != null) {
				// The default module was found, create the artifact inside it
				try {
					// Returns the binding URL, which is null when the update path stored a changed
					// artifact or when creation failed and was reported inside the method.
					String artifactUrl = createArtifactInModule(storage, parentBindingUrl, specObject);					
					artifactsContentConfiguration.addArtifact(artifactUrl); // Keep the URLs of created artifacts
				} catch (Exception e) {
					// Only logged; no status is added and the import count is not incremented, so
					// the object shows up as a shortfall in the final summary.
					logger.error(e.getMessage(), e);
				}
			} else {
				if (!doneOnce_useWrappedResourceUris) {
					// useWrappedResourceUris acts only when defaultModule is null; if the module
					// exists but its summary could not be read, this call does nothing.
					useWrappedResourceUris(defaultModule, moduleArtifacts);
					doneOnce_useWrappedResourceUris = true;
				}
				processStandaloneArtifact(specObject, artifactsContentConfiguration);
			}
			// The index counts every spec object, skipped ones included, so progress ends at
			// numberOfSpecObjects even though the total may be lower.
			index++;
			updateWorkCount(index, numberOfSpecObjects);
		}		
		// Nothing is added when no URL was reserved or when the import has no definition to hold
		// the configuration.
		if (!artifactsContentConfiguration.getArtifacts().isEmpty() && importData.getDefinition() != null) {
			importData.getDefinition().getContentConfigurations().add(artifactsContentConfiguration);
		}
		// Runs after the loop so the counters reflect every processed spec object.
		reportResultOfProcessArtifacts();
	}

	/**
	 * Reads the configured default module for new resources and checks that it exists in storage.
	 * @return <code>defaultModule</code> the url of the configured default module if it exists, or <code>null</code> if no default module is configured or if it could not be found.
	 */
	private String getDefaultModuleFromImportConfiguration() {
		// Get the configured default module configuration
		String defaultModule = importData.getConfig().getDefaultModuleForNewResources();
		// An empty configured value is treated the same as no value, so later code only needs to
		// test for null.
		if (defaultModule != null && defaultModule.isEmpty()) {
			defaultModule = null;
		}
		if (defaultModule != null && !defaultModule.isEmpty()) {
			// Does the configured default module exist??
			try {
				// Both branches send a CHECK request, which throws RRSException when the module
				// cannot be found; repositories that are not 06-aware take the plain URI, the
				// others a versioned URI and a check changeset.
				if (! RepositoryVersion.is06Aware() ) {
					IStorageService.CHECK.create(importCommand.getContext().getOauthStorageParams()
							.setURI(defaultModule)
							.setConfigurationUri(importCommand.getContext().getConfiguration()))
							.execute();
				} else {
					// The versioned URI of the module in the current context is what the 06
					// storage check is made against.
					String version = importCommand.getContext().getVersion(defaultModule);
					Storage06Params storageParams = Storage06Params.builder()
							.configurationUri(Storage06Params.makeConfigSpecForUri(importCommand.getContext().getConfiguration()))
							.changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
							.changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
							.precondition(Storage06Params.noPreconditionGiven())
							.uri(version).item(Storage06Params.CHECK_RETRIEVE_ITEM)
							.build();
					IStorageService.CHECK.create(storageParams).execute();
				}
			} catch (RRSException e) {
				// Could not find the configured default module. Log the error and return null instead of the configured module Uri
				logger.error(
						RRSNLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, defaultModule), e);
				// Falling back to null sends every unskipped spec object to the standalone path;
				// the error status records why the configured module was not used.
				defaultModule = null;
				importCommand.addErrorStatus(
						NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_51, e.getErrorCode()),
						e, null, null, importCommand.specObjectStatus);
			}
		}
		return defaultModule;
	}
	
	/**
	 * Reads the default module's summary and returns its structure URL, the parent binding under
	 * which new module artifacts are created; returns null for a null module, a missing summary or
	 * any failure.
	 */
	private String getParentBindingUrl(IModuleStorage storage, String defaultModule) {
		String parentBindingUrl = null;
		if (defaultModule != null) {
			try {
				// Read the data for the default module from storage
				ModuleResourceSummary moduleResourceSummary = storage.getModuleResourceSummary(defaultModule, true);
				// A missing summary gets exactly one retry after a 3-second pause; a second null
				// leaves the result null.
				if (moduleResourceSummary == null) {
					Thread.sleep(3000);
					moduleResourceSummary = storage.getModuleResourceSummary(defaultModule, true);
				}
				if (moduleResourceSummary != null) {
					parentBindingUrl = moduleResourceSummary.getStructure(); // This is where we are going to put our artifacts!
				}
			} catch (Exception e) {
				// Failures are logged only, and the null result moves the import to the standalone
				// path.
				logger.error(e.getMessage(), e);
			}
		}
		return parentBindingUrl;
	}

	/**
	 * A spec object is skipped when its identifier is in the module import's set, in the bound
	 * artifacts already used, or in the table artifacts marked for move; a null identifier is
	 * never skipped.
	 */
	private boolean isAlreadyProcessed(SpecObject specObject, Set<String> moduleArtifacts) {
		// Don't bother about the ones that have already been imported in the module import
		String reqifid = specObject.getIdentifier();
		// The null check comes first because the sets are queried with the identifier itself.
		if (reqifid != null
			&&
			(moduleArtifacts.contains(reqifid)
				||
				importData.usedBoundArtifacts.contains(reqifid)
				||
				importData.tableArtifactsForMove.contains(reqifid)
			)
		) {
			return true;
		} 
		return false;
	}

	/**
	 * Only skipped objects reused as bound artifacts get their URL reserved in the definition;
	 * objects skipped for other reasons record nothing here.
	 */
	private void handleAlreadyProcessedArtifact(SpecObject specObject, ContentConfiguration configuration) {
		if (importData.usedBoundArtifacts.contains(specObject.getIdentifier())) {
			String standaloneArtifactUrl = importCommand.getUrlForIdentifier(specObject.getIdentifier());
			addArtifactToReqifDefinition(specObject, configuration, standaloneArtifactUrl);
		}
	}

	/**
	 * Copies the mappings of wrapped resources into both the id-to-URI map and the import's id
	 * mapping, so standalone processing resolves them to the existing wrapper URIs instead of new
	 * ones.
	 */
	private void useWrappedResourceUris(String defaultModule, Set<String> moduleArtifacts) {
		if (defaultModule == null) {
			// Use the wrapper bound uris instead for matching
			for (String specObjID : importData.boundWrappedResourceIdToURIMapping.keySet()) {
				// Identifiers already imported by the module keep their existing mapping.
				if (! moduleArtifacts.contains(specObjID)) {
					importData.putIdToURIMapping(specObjID, importData.boundWrappedResourceIdToURIMapping.get(specObjID));
					importData.getIdMappingForImport().setUriForID(specObjID, importData.boundWrappedResourceIdToURIMapping.get(specObjID), null, null, null);
				}
			}
		}
	}

	/**
	 * Process a single artifact that is not imported into a module.
	 * @param specObject
	 *           The spec object found in the reqif file that doesn't have a binding to an existing module artifact.    
	 * @param artifactsContentConfiguration
	 *           The URLs of the created module-less artifacts are added to this parameter. 
	 */
	@SuppressWarnings("deprecation")
	private void processStandaloneArtifact(SpecObject specObject, ContentConfiguration artifactsContentConfiguration) {
		// The artifact model is built from the spec object against the whole package, so
		// references to other package elements can be resolved.
		Artifact artifact = specObject.getArtifactModel(importData.getPackage());
		try {
			// Called with false for both flags, where createArtifactInModule passes true and its
			// computed heading flag.
			importHelper.getArtifactImportFixer().fixupArtifact(artifact, specObject, null, false, false);

			importCommand.addProcessArea(artifact);

			Model artifactJenaModel = artifact.getModel();
			// This URI is the target passed to the post for new artifacts, and the default update
			// URI when the object is not an existing resource.
			String resourceUri = "http://emptyAboutUrlWorkaround";
			// May be null for spec objects that have no mapped URI yet; later status, folder and
			// reservation steps use this value rather than the post result.
			String artifactUri = (String) importData.getIdToURIMapping().get(specObject.getIdentifier());
			String resourceUriToUpdate = resourceUri;
			String urlForIdentifier = importCommand.getUrlForIdentifier(specObject.getIdentifier());
			// Skipped objects are taken out of the total so they do not appear as failures in the
			// final summary.
			if (importCommand.shouldPreventArtifactReinstantiation(urlForIdentifier)) {
				importData.decrementTotalCount();
				return;
			}
			boolean isUpdate = false;
			boolean changed = false;
			ModuleData moduleData = new ModuleData();
			// For an existing resource, the update targets its mapped URL; unmapped identifiers
			// skip change detection and their artifact is treated as changed.
			if (specObject.isExistingResource()) {
				isUpdate = true;
				resourceUriToUpdate = urlForIdentifier;
				Artifact updateArtifactIfChanged = artifact;
				if (!importCommand.isUnmapped(specObject.getIdentifier())) {
					updateArtifactIfChanged = importHelper.updateStandaloneArtifactIfChanged(artifact, artifactUri, moduleData);
				}
				// Three outcomes: a non-null artifact means changed; null with artifactNotFound
				// falls back to creation; null otherwise means unchanged and is reported after the
				// branches.
				if (updateArtifactIfChanged != null) {
					changed = true;
					importCommand.removeSystemPropertiesInOrderToUpdate(updateArtifactIfChanged, importCommand.getContext());
					artifactJenaModel = updateArtifactIfChanged.getModel();
				} else if (moduleData.artifactNotFound) {
					isUpdate = false;
				}
			}

			// Applied to whichever model was chosen above, so update, put and post all send the
			// sanitized title.
			artifactJenaModel = importHelper.sanitizeServerGeneratedTitle(artifactJenaModel);
			String errorMsg = null;
			String result = null;
			// If the resource of the spec object must be recreated, clone it into the target configuration
			// and update it there
			IReqifImportResourceRecreation recreate = new ReqifImportResourceRecreation(importCommand, importData);
			// Recreation takes precedence over the plain update and create branches.
			if (recreate.shouldRecreateReqifSpecObjectResource(specObject.getIdentifier())) {
				IModelItemHandleToUriConverter handleToUri = Activator.getInstance()
					.getService(IModelItemHandleToUriConverter.class);
				String sourceConfigUrl = recreate.findSourceConfigurationForConceptUrl(urlForIdentifier);
				String targetConfigurationUri = importCommand.getContext().getConfiguration();
				RecreationTargetChangesetInfo tci = RecreationTargetChangesetInfo.createTargetChangesetIfRequired(
						targetConfigurationUri, configMgmtService);
				// Cloning comes before the retrieve below, so the retrieve reads the cloned item
				// in the target configuration and can find its parent folder.
				recreate.cloneIntoTargetConfigurationFromSource(urlForIdentifier, sourceConfigUrl, tci);
				try {
					Storage06Params storageParams = Storage06Params.builder()
							.configurationUri(Storage06Params.makeConfigSpecForUri(targetConfigurationUri))
							.changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
							.changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
							.precondition(Storage06Params.noPreconditionGiven()).uri(urlForIdentifier)
							.item(Storage06Params.CHECK_RETRIEVE_ITEM).build();
					Storage06ServiceResponse retrieveResponse = (Storage06ServiceResponse) IStorageService.RETRIEVE.create(
							storageParams).execute();
					IModelItem currentItem = retrieveResponse.getItem();
					IArtifact current = (IArtifact) currentItem.getWorking();
					IFolderHandle fh = current.getParent();
					// The recreated artifact is stored back into the folder of the cloned item, or
					// into the project root folder when it has none.
					String parentFolder = handleToUri.getFrontingUri(fh);
					// set current model
					ArtifactParams params = new ArtifactParams();
					params.setModel(artifactJenaModel);
					params.setURI(urlForIdentifier);
					params.setConceptUri(urlForIdentifier);
					params.setConfigurationUri(targetConfigurationUri);
					params.setProjectContext(importCommand.getContext().getProjectContext());
					params.setComponent(importCommand.getContext().getComponentUri());
					// this is a fallback, if the artifact didn't have a parent
					if (parentFolder == null) {
						params.setFolderURI(folderHelper.getRootFolder(importCommand.getContext().getProjectContext(),
								targetConfigurationUri).getUri());
					} else {
						params.setFolderURI(parentFolder);
					}
					// Converts the Jena model into a storage item; the working copy of that item
					// is what the update stores.
					ArtifactModelToItem converter = new ArtifactModelToItem(params);
					IServiceResponse convertResponse = converter.execute();
					IArtifact convertItem = (IArtifact) convertResponse.getAdapter(IModelItem.class);
					IArtifact workingCopy = (IArtifact) convertItem.getWorking();
					// Store the updated artifact within a mapping changeset
					IMappingService mappingService = Activator.getInstance().getService(IMappingService.class);
					MappingParameters mp = (MappingParameters) importCommand.getContext().getRestParams()
							.init(new MappingParameters());
					mp.setPreauthorizedUser();
					mp.setMappingChangeSetDescription("Recreate artifact for ReqIF");
					mp.setConfigurationUri(importCommand.getContext().getConfiguration());
					// The update runs inside its own mapping changeset: it is committed on success
					// and rolled back before any runtime failure is rethrown.
					String changeset = mappingService.createMappingChangeSet(mp);
					mp.setMappingChangeSet(changeset);
					try {
						Storage06Params updateParams = Storage06Params.builder()
								.configurationUri(
										Storage06Params.makeConfigSpecForUri(importCommand.getContext()
												.getConfiguration())).changesetId(changeset)
								.changesetDescription("Recreate artifact for ReqIF")
								.precondition(importCommand.getContext().getRestParams().getPrecondition())
								.uri(urlForIdentifier).item(workingCopy).build();
						IServiceRequest storageCreate = IStorageService.UPDATE.create(updateParams);
						Storage06ServiceResponse response = (Storage06ServiceResponse) storageCreate.execute();
						mappingService.commit(mp);
						// Setting result here makes the reporting below treat the recreation as a
						// success, with isUpdate deciding which status is used.
						result = "OK";
					} catch (RuntimeException e) {
						mappingService.rollbackMappings(mp);
						throw RMThrowables.propagate(e);
					}
				} catch (RuntimeException e) {
					throw RMThrowables.propagate(e);
				}
			}

			else if (isUpdate) {
				// An unchanged existing artifact is not written; result stays null and it is
				// reported as unchanged further down.
				if (changed) {
					try {
						// The previous revision from change detection is passed with the put; a
						// failed put becomes errorMsg instead of an exception, so the object gets
						// the generic failure status.
						importHelper.internallyPutArtifactModel(artifactJenaModel, moduleData.previousRevision, resourceUriToUpdate);
						result = "OK";
					} catch (RRSException e) {
						logger.warn(e.getMessage(), e);
						errorMsg = e.getErrorCodeAndLocalizedMessage();
					}
				}
			} else {
				// When creation is allowed: a wrapped resource with no mapped URI is a no-op
				// success, one with a URI is put to that URI, and anything else is posted as a new
				// artifact.
				if (importData.getConfig().getAllowArtifactCreation()) {
					if (specObject.getExtendedMetadata() != null && specObject.getExtendedMetadata().getWrappedResourceID() != null) {
						if (artifactUri == null)
							result = "OK";// No-op
						else {
							try {
								importHelper.internallyPutArtifactModel(artifactJenaModel, null, artifactUri);
								result = "OK";
							} catch (RRSException e) {
								errorMsg = e.getErrorCodeAndLocalizedMessage();
							}

						}
					} else {
						// The slug for the post is taken from the mapped URI, which can be null
						// for a spec object with no mapping.
						String slug = ReqIfImportUtilities.getSlugFromURI(artifactUri);
						try {
							// A null post result counts as failure in the reporting below, just
							// like a caught exception.
							result = importHelper.internallyPostArtifactModel(artifactJenaModel, resourceUri, slug);
						} catch (RRSException e) {
							errorMsg = e.getErrorCodeAndLocalizedMessage();
						}
					}
				} else {
					// With creation disabled, the object still counts as imported and gets its own
					// status message.
					result = "OK"; // nothing to do, artifact creation is not allowed
				}
			}

			// Every path that set result counts as imported; the status message depends on whether
			// it was an update, creation was disabled, or a new artifact was created.
			if (result != null) {
				importData.incrementImportCount();
				if (isUpdate) {
					importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__39, "Artifacts", specObject.getIdentifier(),
							specObject.getLongName(), artifactUri, null, importCommand.specObjectStatus);
					// Unmapped identifiers that were updated are also placed into their asset
					// folder.
					if (artifactUri != null && importCommand.isUnmapped(specObject.getIdentifier())) {
						importHelper.addToFolder(specObject.getIdentifier(), artifactUri, specObject.getAssetFolderUri());
					}
				} else if (!importData.getConfig().getAllowArtifactCreation()) {
					importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__401, "Artifacts",
							specObject.getIdentifier(), specObject.getLongName(), null, null, importCommand.specObjectStatus);
				} else {
					importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__40, "Artifacts",
							specObject.getIdentifier(), specObject.getLongName(), artifactUri, null, importCommand.specObjectStatus);
					if (artifactUri != null) {
						importHelper.addToFolder(specObject.getIdentifier(), artifactUri, specObject.getAssetFolderUri());
					}
					// Artifacts wrapped in a module are reported elsewhere, so only the others
					// have their URI reserved in the definition.
					if (!importHelper.getWrappedResourceProcessor().wrappedModuleArtifacts.contains(specObject.getIdentifier())) // only for
																																													 // artifacts not
																																													 // wrapped in a module
					{
						addArtifactToReqifDefinition(specObject, artifactsContentConfiguration, artifactUri);
					}
				}
			} else if (isUpdate && !changed) {
				importData.incrementImportCount();
				importCommand.addInfoStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__41, new String[] { "Type",
						"ReqIF Identifier", "name", "URI" }, new String[] { "Artifacts", specObject.getIdentifier(),
						specObject.getLongName(), artifactUri }, importCommand.specObjectStatus);
				importCommand.modularReportStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__41, "Artifacts",
						specObject.getIdentifier(), specObject.getLongName(), artifactUri, null, importCommand.specObjectStatus,
						ReqifImportExportChangeType.UNCHANGED);
			} else {
				// The generic failure message gets the storage error appended when one was
				// captured.
				String msg = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__42;
				if (errorMsg != null)
					msg += "  " + errorMsg;
				importCommand.addErrorStatus(msg, null, new String[] { "Type", "ReqIF Identifier" }, new String[] {
						"Artifacts", specObject.getIdentifier() }, importCommand.specObjectStatus);
			}
		} catch (RRSException e) {
			importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__43, e, new String[] { "Type",
					"ReqIF Identifier" }, new String[] { "Artifacts", specObject.getIdentifier() }, importCommand.specObjectStatus);
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__44, e, new String[] { "Type",
					"ReqIF Identifier" }, new String[] { "Artifacts", specObject.getIdentifier() }, importCommand.specObjectStatus);
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * If the URI of the spec object is to be reserved, add it to the given content configuration.
	 */
	private void addArtifactToReqifDefinition(SpecObject specObject, ContentConfiguration configuration, String uri) {
		// Only objects flagged to reserve their URI are recorded; the URI is added as given, even
		// if null.
		if (specObject.isShouldReserveUri()) {
			configuration.addArtifact(uri);
		}
	}

	/**
	 * Binds the index and total into the progress text, e.g. "3" and "10" after the third of ten
	 * spec objects.
	 */
	private void updateWorkCount(int index, int numberOfSpecObjects) {
		importCommand.updateWork(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand3_0, new String[] { String.valueOf(index),
				String.valueOf(numberOfSpecObjects) }));
	}

	/**
	 * Reports only when the import data says there are counts to reconcile.
	 */
	private void reportResultOfProcessArtifacts() {
		if (importData.thereAreCountsToReconcile()) {
			if (importData.importCountMatchesTotal()) {
				// Matching counts give a warning summary if any per-object warning was recorded,
				// otherwise an OK summary.
				int severity = importCommand.specObjectStatus.getSeverity();
				if (severity == IStatus.WARNING) {
					importCommand.addWarningStatus(
							NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_26,
									new String[] { String.valueOf(importData.getImportCount()),
											String.valueOf(importData.getTotalCount()) }), null, new String[] {
									"Total Available", "Total Imported" },
							new String[] { String.valueOf(importData.getTotalCount()),
									String.valueOf(importData.getImportCount()) }, importCommand.summaryStatus);
				} else {
					importCommand.addOKStatus(
							NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_35,
									new String[] { String.valueOf(importData.getImportCount()),
											String.valueOf(importData.getTotalCount()) }), new String[] { "Total Available",
									"Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()),
									String.valueOf(importData.getImportCount()) }, importCommand.summaryStatus);
				}
			} else {
				// On a mismatch the message gets the shortfall and the total, e.g. total 7 and
				// imported 5 give 2 and 7.
				importCommand.addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_43, new Integer[] {
						(importData.getTotalCount() - importData.getImportCount()), importData.getTotalCount() }), null, new String[] {
						"Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()),
						String.valueOf(importData.getImportCount()) }, importCommand.summaryStatus);
			}
		}
	}

	/**
	 * Creates, or updates if it already exists, one spec object as an artifact bound under the
	 * default module's structure, and returns the resulting binding URL or null.
	 */
	@SuppressWarnings("deprecation")
	private String createArtifactInModule(IModuleStorage storage, String parentBindingUrl, SpecObject foundSpecObject) throws RRSException, IOException,Exception {

		// Get the artifact
		Artifact artifact = foundSpecObject.getArtifactModel(importData.getPackage());

		// Generate a default url for the new artifact
		String placeHolder = storage.getPlaceHolderUrl();
		// The placeholder URL gets the identifier: a "/placeholder" ending becomes "/" plus the
		// identifier, otherwise the identifier is appended; String.replace changes every
		// occurrence of "/placeholder", not only the ending.
		if (placeHolder.endsWith("/placeholder")) {
			placeHolder = placeHolder.replace("/placeholder", new StringBuilder("/").append(foundSpecObject.getIdentifier()).toString());
		} else {
			placeHolder = new StringBuilder(placeHolder).append(foundSpecObject.getIdentifier()).toString();
		}
		artifact.setUrl(placeHolder);

		// A heading is either a type with the module-heading role or one the helper recognises; an
		// empty heading value also sets the fixup flag but does not mark the binding as a heading.
		boolean isHeading = hasModuleHeadingRole(foundSpecObject) || importHelper.isHeading(foundSpecObject);
		boolean setHeading = isHeading || importHelper.hasEmptyHeadingValueDefined(foundSpecObject);		

		importHelper.getArtifactImportFixer().fixupArtifact(artifact, foundSpecObject, null, true, setHeading);

		boolean isUpdate = false;
		String createdBindingUrl = null;
		// Existing resources are updated in place: a changed artifact is put with its previous
		// revision, an unchanged one is counted and returns its URL, and a missing one falls
		// through to creation.
		if (foundSpecObject.isExistingResource()) {
			// Do manual update of existing artifact
			String urlForIdentifier = importCommand.getUrlForIdentifier(foundSpecObject.getIdentifier());
			isUpdate = true;
			Artifact updateArtifactIfChanged = artifact;
			ModuleData moduleData = new ModuleData();
			if (!importCommand.isUnmapped(foundSpecObject.getIdentifier())) {
				updateArtifactIfChanged = importHelper.updateModuleArtifactIfChanged(artifact, urlForIdentifier, moduleData);
			}
			if (updateArtifactIfChanged != null) {
				importCommand.removeSystemPropertiesInOrderToUpdate(updateArtifactIfChanged, importCommand.getContext());
				Model artifactJenaModel = updateArtifactIfChanged.getModel();
				artifactJenaModel = importHelper.sanitizeServerGeneratedTitle(artifactJenaModel);
				try {
					// A changed artifact that is stored leaves createdBindingUrl null, so the
					// caller records a null URL for it.
					importHelper.internallyPutArtifactModel(artifactJenaModel, moduleData.previousRevision, urlForIdentifier);
					importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_60, "Artifacts", foundSpecObject.getIdentifier(), foundSpecObject.getLongName(), urlForIdentifier, null, importCommand.specObjectStatus);
					importData.incrementImportCount();
				} catch (RRSException e) {
					String errorMsg = e.getErrorCodeAndLocalizedMessage();
					importCommand
							.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_75 + " " + errorMsg, null, new String[] { "Type","ReqIF Identifier" }, new String[] { "Artifacts", foundSpecObject.getIdentifier() }, importCommand.specObjectStatus);
				}
			} else if (moduleData.artifactNotFound) {
				isUpdate = false;
			} else {				
				importData.incrementImportCount();
				importCommand.addInfoStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_68, new String[] { "Type","ReqIF Identifier", "name", "URI" }, new String[] { "Artifacts", foundSpecObject.getIdentifier(), foundSpecObject.getLongName(), urlForIdentifier }, importCommand.specObjectStatus);
				createdBindingUrl = urlForIdentifier;
			}
		}
		// Also reached when an existing resource was not found, so a missing artifact is recreated
		// as a new bound artifact.
		if (!isUpdate) {
			// Create the artifact
			Binding binding = null;
			Model model = artifact.getModel();
			// The binding is built from the fixed-up model at the placeholder URL; the heading
			// flag is set on it before the title is sanitized.
			binding = Binding.fromModel(model, placeHolder);
			if (isHeading) {
				binding.setHeading(true);
			}
			model = importHelper.sanitizeServerGeneratedTitle(model);
			// A failure to apply the wrapped resource is reported and creation continues with the
			// unchanged binding.
			binding = updateIfWrappedResource(storage, foundSpecObject, model, binding);			
			binding = utils.setBoundArtifactAndBoundIdentifier(foundSpecObject, binding);
			String slug = importHelper.getSlugFromIdentifier(foundSpecObject.getIdentifier());
			// The slug is applied to the module storage only when the helper derives a non-empty
			// one from the identifier.
			if (slug != null && slug.length() > 0) {
				storage.setSlug(slug);
			}
			IModuleArtifactCreatorFactory creatorFactory = createModuleArtifactCreatorFactory(storage);
			String parentFolder = null;
			// The parent folder comes from the folderable object referenced by the core spec
			// object, when both the reference and the object exist.
			if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
				String coreSpecObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
				IFolderable folderableObject = importData.getPackage().getFolderableObject(coreSpecObjectRef);
				if (folderableObject != null) {
					parentFolder = folderableObject.getParentFolderUri();
				}

			}
			// Uses the after-last-child update strategy under the parent binding.
			IModuleArtifactCreator creator = creatorFactory.create(binding, parentBindingUrl, null, parentFolder, IBindingUpdateStrategy.StrategyType.AfterLastChild.create());
			IMappingService mappingService = Activator.getInstance().getService(IMappingService.class);
			MappingParameters mp = (MappingParameters) importCommand.getContext().getRestParams().init(new MappingParameters());
			mp.setPreauthorizedUser();
			mp.setMappingChangeSetDescription("Create artifact in module for ReqIF");
			mp.setConfigurationUri(importCommand.getContext().getConfiguration());
			// The changeset is created before creation and also set as the request header, and it
			// is committed or rolled back depending on the outcome.
			String changeset = mappingService.createMappingChangeSet(mp);
			mp.setMappingChangeSet(changeset);
			importCommand.getContext().getRequest().setHeader("vvc.mapping.changeset", changeset);
			try {
				// Create the artifact and its binding
				CreatedResource newBinding = creator.createModuleArtifact();
				// Committed as soon as creation returns, even when no binding was created.
				mappingService.commit(mp);
				if (newBinding == null) {
					// Report failure
					importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_70, null, new String[]{"Type", "ReqIF Identifier"}, new String[]{"Artifacts", foundSpecObject.getIdentifier()}, importCommand.specObjectStatus);
				} else {
					// Get the created binding
					createdBindingUrl = newBinding.getLocation();
					if (createdBindingUrl != null) {
						String boundArtifact = binding.getBoundArtifact();
						// Recording the core reference in usedBoundArtifacts makes
						// isAlreadyProcessed skip that object later in the loop and
						// handleAlreadyProcessedArtifact reserve its URL.
						if (boundArtifact != null && foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
							importData.usedBoundArtifacts.add(foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef());
							importCommand.updateMappingsForNewResource(foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef(), boundArtifact, null);
						}
						importData.incrementImportCount();
						importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_71, "Artifacts", foundSpecObject.getIdentifier(), foundSpecObject.getLongName(), createdBindingUrl, null, importCommand.specObjectStatus);
						// Maps the spec object's own identifier to the new binding URL.
						importCommand.updateMappingsForNewResource(foundSpecObject.getIdentifier(), createdBindingUrl, null);
					} else {	
						// Report a severe failure, can't figure out the URL of the created binding
						importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_72, null, new String[]{"Type", "ReqIF Identifier"}, new String[]{"Artifacts", foundSpecObject.getIdentifier()}, importCommand.specObjectStatus);
					}
				}
			} catch (RRSException e) {
				mappingService.rollbackMappings(mp);
				StringBuffer validationerrors = new StringBuffer();
				if (e instanceof RRSException) {
					HttpResponse response = ((RRSException) e).getResponse();
					// A 403 response body is read as RDF/XML, and the description of each XHTML
					// validation error is collected one per line.
					if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
						model = RRMModel.initialiseRRMModel();
						model.read(e.getResponse().getEntity().getContent(), "RDF/XML-ABBREV");
						ResIterator resIterator = model.listResourcesWithProperty(RDF.type, RRMType.XhtmlValidationError);
						while (resIterator.hasNext()) {
							Resource next = resIterator.next();
							if (next.hasProperty(DC.description)) {
								String validationError = next.getProperty(DC.description).getString();
								validationerrors.append(validationError + "\n");
							}
						}
					}
				}
				logger.error(e.getMessage(),e);
				// Report failure
				String validationString = null;
				// Without validation errors, null is bound into the message instead of the ":
				// "-prefixed list.
				if(validationerrors.length()>0)
					validationString = ": " + validationerrors.toString();
				importCommand.addErrorStatus(RRSNLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_75, validationString), e, new String[]{"Type", "ReqIF Identifier"}, new String[]{"Artifacts", foundSpecObject.getIdentifier()}, importCommand.specObjectStatus);
			} catch (Exception e) {
				// Any other failure also rolls back the changeset and gets its own error message.
				mappingService.rollbackMappings(mp);
				logger.error(e.getMessage(),e);
				importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_76, e, new String[]{"Type", "ReqIF Identifier"}, new String[]{"Artifacts", foundSpecObject.getIdentifier()}, importCommand.specObjectStatus);
			}
		}
		return createdBindingUrl;
	}

	/**
	 * True only when the spec object's type extension lists the module-heading role URI; a missing
	 * extension or role list means false.
	 */
	private boolean hasModuleHeadingRole(SpecObject specObject) {
		SpecObjectTypeExtension extension = importData.getPackage().getSpecObjectTypeExtension(specObject.getTypeRef());
		if (extension != null  && extension.getObjectTypeRoles() != null && extension.getObjectTypeRoles().contains(RRMType.objectTypeRolesModuleHeading.getURI())) {
			return true;
		}
		return false;
	}	

	/**
	 * Wraps the utility call so an RRSException becomes an error status naming the wrapper URI,
	 * and the incoming binding is returned unchanged.
	 */
	private Binding updateIfWrappedResource(IModuleStorage storage, SpecObject specObject, Model model, Binding binding) throws Exception {
		try {
			binding = utils.updateIfWrappedResource(storage, specObject, model, binding);
		} catch (RRSException e) {
			String errorMsg = e.getErrorCodeAndLocalizedMessage();
			String coreWrapperResourceUri = importData.boundWrappedResourceIdToURIMapping.get(specObject.getIdentifier());
			importCommand.addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_69, errorMsg), null, new String[] { "Type", "ReqIF Identifier", "URI" }, new String[] { "Artifacts", specObject.getIdentifier(), coreWrapperResourceUri }, importCommand.specObjectStatus);
		}
		return binding;
	}

	/**
	 * A new factory is built for each created artifact, with a progress monitor that ignores
	 * progress.
	 */
	private IModuleArtifactCreatorFactory createModuleArtifactCreatorFactory(IModuleStorage storage) {
		return new ModuleArtifactCreatorFactory(importCommand.getContext(), storage, new NullProgressMonitor());
	}
}
