/*
 * Imports each ReqIF specification in the package as a module, choosing a recreate, update or
 * create path for each one. processModules resets the shared counters, creates the table-artifact
 * list on importData, calls processModule once per specification, and then adds summary statuses
 * that compare how many specifications were handled with how many exist. processModule finds the
 * title and description attribute definitions, builds a Module model and runs the chosen path. It
 * then reports type-system attributes, moves table artifacts, and walks the module's bindings
 * alongside the specification hierarchy inside one mapping change set to record mappings and
 * folder placement. The recreate path clones every core artifact and then the module into a target
 * changeset, rebuilding the binding tree from the incoming hierarchy. The count field
 * specificationImportCount and the importData object are shared state that all of these calls
 * update.
 */
package com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.ibm.rdm.common.uid.UID;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Container;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.storage.StorageCloneInfo;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.StructureBuilder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.reqif.classes.ArtifactInfo;
import com.ibm.rdm.fronting.server.services.reqif.classes.ArtifactInfoList;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfFailedException;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqifImportResourceRecreation;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportArtifactImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqifImportResourceRecreation;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.artifacts.IArtifactImportFixer;
import com.ibm.rdm.fronting.server.services.reqif.internal.RecreationTargetChangesetInfo;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.reqif.utilities.ItemStateFetch;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.vvc.IJAFConfigurationManagementService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingChangeSetExecutor;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.service.artifacts.model.IArtifact;
import com.ibm.rdm.service.provider.IModelItemHandle;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * One instance serves a single import: it keeps the command, helper and data it was built with,
 * and the specification counter grows over every processModule call made on it.
 */
public class ReqIfModuleProcessor implements IModuleProcessor {

	private final static PerfLog.Logger logger = ReqIfPackage.logger;
	/**
	 * Import data shared with the command and helpers; it holds the package, the ID mappings, the
	 * counters and the lists that this class reads and fills.
	 */
	private ReqIfImportCommonData importData;
	private ReqIfImportArtifactsCommand importCommand;
	private ReqIfImportArtifactImporter importHelper;

	/**
	 * The services are looked up once in the constructor and reused by the recreate path for
	 * changesets, mapping change sets and revision URIs.
	 */
	private final IJAFConfigurationManagementService configMgmtService;
	private final IMappingService mappingService;
	private final IModelItemHandleToUriConverter handleToUri;
	private final ItemStateFetch itemStateFetch;


	/**
	 * Incremented once for each specification that is created, skipped, recreated, or counted by
	 * the update result; processModules compares it with the number of specifications. It starts
	 * at zero and is only ever incremented.
	 */
	int specificationImportCount = 0;
	/**
	 * Used to find the project root folder in a target configuration when no parent or asset
	 * folder is known.
	 */
	private final IFolderHelper folderHelper;
	
	
	/**
	 * A new ModuleProcessor.
	 * @param theCommand the import command to which the ModuleProcessor should report.
	 * @param artifactImporter this helper class allows us to import individual artifacts.
	 * @param theData the import data.
	 */
	public ReqIfModuleProcessor(final ReqIfImportArtifactsCommand theCommand, final ReqIfImportArtifactImporter artifactImporter,
			final ReqIfImportCommonData theData) {
		importCommand = theCommand;
		importHelper = artifactImporter;
		importData = theData;
		// The services come from the Activator singleton at construction time, so they are
		// resolved once and not on every call.
		folderHelper = Activator.getInstance().getService(IFolderHelper.class);
		configMgmtService = Activator.getInstance().getService(IJAFConfigurationManagementService.class);
		mappingService = Activator.getInstance().getService(IMappingService.class);
		handleToUri = Activator.getInstance().getService(IModelItemHandleToUriConverter.class);
		// Loads items, falling back to configuration history, for both the recreated artifacts and
		// the source module.
		itemStateFetch = new ItemStateFetch();
	}
	
	/**
	 * Handles one specification and returns the identifiers that belong to its module. It throws
	 * ReqIfFailedException when no module URL comes out of the create or update path, and it
	 * returns early when creation skips the specification.
	 */
	public Set<String> processModule(final Specification specification, final IProjectTypeSystem projectTypeSystem, 
			final IModuleStorage storage, final Folder rootFolder) throws ReqIfFailedException {

		String urlForIdentifier;
		// Seeded with the specification's own identifier; the create, update and recreate paths
		// add the identifiers of the module's artifacts.
		final Set<String> thisModulesArtifacts = new HashSet<String>();

		// Runs before the module model exists, so a mapped asset folder that is not yet in the
		// project can be created first.
		recreateModuleFolderIfNecessary(specification, rootFolder);

		// The storage placeholder URL becomes the specification's resource URI before
		// getArtifactModel builds the module from it.
		specification.setResourceUri(storage.getPlaceHolderUrl());

		thisModulesArtifacts.add(specification.getIdentifier());
		// Any exception during the lookup is logged, and the import goes on without the title or
		// description definition set on the specification.
		try {
			String attDefUri = null;
			//
			// Get the title attribute definition for this module
			//(if there is one)
			//
			attDefUri = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
			if (attDefUri != null)
			{	
				// The first value whose type ref maps to the project's Title definition URL wins.
				// For example, if values typed "A" and "B" both map to that URL, only "A" is set,
				// because of the break.
				for (final SpecObjectValue specObjectValue : specification.getSpecObjectValues()) {
					final String primaryUriForID = importData.getIdMappingForImport().getPrimaryUriForID(specObjectValue.getTypeRef());
					if (primaryUriForID != null) {
						if (primaryUriForID.equals(attDefUri)) {
							specification.setTitleAttributeDefinition(specObjectValue.getTypeRef());
							break;
						}
					}
				}
			}
			// The same match is repeated for Description, so one specification can get both
			// definitions from separate values.
			attDefUri = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description).getUrl();
			if (attDefUri != null)
			{	
				for (final SpecObjectValue specObjectValue : specification.getSpecObjectValues()) {
					final String primaryUriForID = importData.getIdMappingForImport().getPrimaryUriForID(specObjectValue.getTypeRef());
					if (primaryUriForID != null) {
						if (primaryUriForID.equals(attDefUri)) {
							specification.setDescriptionAttributeDefinition(specObjectValue.getTypeRef());
							break;
						}
					}
				}
			}
		} catch (final Exception e) {
			logger.error(e.getMessage(), e);	
		}
		
		Module module = specification.getArtifactModel(importData.getPackage());

		//set asset folder to null; it is determined later by the create, update or recreate path
		module.setAssetFolder(null);

		try {
			// Fixes up the module model against the specification with no spec object; a failure
			// is only logged, so the module is still imported unfixed.
			importHelper.getArtifactImportFixer().fixupArtifact(module, null, specification, false, false);
		} catch (final Exception e) {
			
			logger.error(e.getMessage(), e);

		}

		boolean changed = false;
		boolean recreate;
		String moduleUrl = null;
		String moduleAssetFolder = null;

			// A mapped URL means the module already exists in the project, which leads to recreate
			// or update. A null URL leads to create.
			urlForIdentifier = importCommand.getUrlForIdentifier(specification.getIdentifier());
		if (urlForIdentifier != null) {
			moduleUrl = urlForIdentifier;
			IReqifImportResourceRecreation recreation = new ReqifImportResourceRecreation(importCommand, importData);
			// The recreation helper decides per identifier whether the existing module is rebuilt
			// by cloning or updated in place.
			recreate = recreation.shouldRecreateReqifResource(specification.getIdentifier());
			if (recreate) {
				//this is a recreate, not an update, so handle differently
				doModuleRecreate(specification, projectTypeSystem, thisModulesArtifacts, module, moduleUrl, recreation);
				// doModuleRecreate sets the asset folder on the module, so it is read back here
				// for the folder placement done later.
				moduleAssetFolder = module.getAssetFolder();
			} else {
				// The recreate flag on the shared context is set from whether a version exists for
				// the URL, before the update command is built from that context.
				String version = importCommand.getContext().getVersion(urlForIdentifier);
				if (version == null) {
					//if version is null, set recreate for update to be true
					importCommand.getContext().setRecreate(true);
				} else {
					importCommand.getContext().setRecreate(false);
				}
				// The update path returns the module URL, the module and its own count of updated
				// specifications; moduleAssetFolder stays null on this path.
				ReqIfModuleUpdateCommand updateModuleCommand = new ReqIfModuleUpdateCommand(importCommand,importHelper,importData);
				ModuleUpdateData updateData = updateModuleCommand.updateModule(specification,projectTypeSystem, changed,urlForIdentifier,
						module, thisModulesArtifacts);
				moduleUrl = updateData.moduleUrl;
				module = updateData.module;
				specificationImportCount = specificationImportCount + updateData.specificationUpdateCount;
			}
		} else {   //create the module if it is not here
			// A skipped specification still counts toward specificationImportCount, and the early
			// return leaves out reporting, table moves and the binding walk.
			ReqIfModuleCreateCommand createModuleCommand = new ReqIfModuleCreateCommand(importCommand,importHelper,importData);
			ModuleCreationData creationData = createModuleCommand.createModule( specification,  module, 
					 storage,  projectTypeSystem, thisModulesArtifacts);
			if (creationData.specificationSkipped) {
				specificationImportCount++;
				return thisModulesArtifacts;
			}
			
			moduleUrl = creationData.moduleUrl;
			moduleAssetFolder = creationData.moduleAssetFolder;
			thisModulesArtifacts.addAll(creationData.moduleArtifacts);
			if (creationData.specificationCreated) {
				specificationImportCount++;
			}
		}

		// The artifact-type check runs inside the loop, so nothing is reported per artifact unless
		// that attribute definition is configured.
		final IArtifactImportFixer artifactImportFixer = importHelper.getArtifactImportFixer();
		for (final String artifactId : thisModulesArtifacts) {
			if (importData.getConfig().getArtifactTypeImportAttrDef()!= null) {
				artifactImportFixer.moduleArtifactReportingForTypeSysAttrDef(artifactId, moduleUrl);
			}
		}
		if (importData.getConfig().getModuleTypeImportAttrDef() != null) {
			artifactImportFixer.moduleReportingForTypeSysAttrDef(specification.getIdentifier(), moduleUrl);
		}

		//move table artifacts into the parent folder of their core artifact
		for (final ArtifactInfo artifactInfo : importData.tableArtifactsForMove.getArtifactInfoList()) {
			try {
				final SpecObject foundSpecObject = importData.getPackage().getSpecObjectByIdentifier(artifactInfo.identifier);
				if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
					final String coreSpecObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
					final String parentFolder = importData.getPackage().getParentFolderForIdentifier(coreSpecObjectRef);
					importHelper.addToFolderInternal(artifactInfo.url, parentFolder);
				}
			} catch (final Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		//no module has been created or updated
		if (moduleUrl == null) {
			// Reports the total and imported artifact counts, then aborts this specification;
			// processModules rethrows after it closes its timing.
			importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_38, null, 
					new String[] {"Total Available", "Total Imported"}, 
					new String[] {String.valueOf(importData.getTotalCount()), String.valueOf(importData.getImportCount())}, importCommand.summaryStatus); //$NON-NLS-1$ //$NON-NLS-2$
			throw new ReqIfFailedException();
		}

		// True only when folder selection is off and the package has a root folder hierarchy with
		// a folder ref. Each bound artifact is then added to a folder by its identifier instead of
		// to the module asset folder.
		boolean shouldAddToFolder = !importData.getConfig().isFolderSelectionEnabled() && importData.getPackage().getRootFolderHierarchy() != null
				&& importData.getPackage().getRootFolderHierarchy().getFolderRef() != null;

		// The module can be replaced by the update path, so it is checked again before its
		// bindings are walked.
		if (module != null) {
			final Binding root = module.getRoot();
			final List<Binding> children = root.getChildren();
			if (children != null) {

				// Copied into an effectively final local so the lambda below can capture it.
				final String finalAssetFolder = moduleAssetFolder;
				final IMappingService mappingService = ServiceManager.getService(this, IMappingService.class);
				// The description is set on the shared RestParams only for this change set and is
				// cleared in the finally block, so later work on the same context does not carry
				// it.
				importCommand.getContext().getRestParams().setMappingChangeSetDescription(RRSNLS.getNLS(ServerMessages.class).ChangeSetTitle_Add_Imported_Artifacts_To_Folders);

				final MappingChangeSetExecutor<Boolean> changeSetExecutor = new MappingChangeSetExecutor<Boolean>(mappingService, importCommand.getContext());
				try {
					// Top-level bindings and top-level hierarchy nodes are paired by position.
					// With three bindings and two nodes, the third binding gets a null node: its
					// subtree is still walked, but no mapping is recorded for it.
					changeSetExecutor.execute(() -> {
						final Iterator<SpecHierarchy> hierarchyIterator = specification.getChildren().iterator();
						for (final Binding child : children) {
							SpecHierarchy next = null;
							if (hierarchyIterator != null) {
								if (hierarchyIterator.hasNext()) {
									next = hierarchyIterator.next();
								}
							}
							updateBulkCreatedArtifactInfo(shouldAddToFolder, child, next, finalAssetFolder);
						}
						return true;
					});
				}
				catch (final Exception e) {
					// Any failure in the change set is wrapped as a RuntimeException, not a
					// ReqIfFailedException.
					throw new RuntimeException(e);
				}
				finally {
					importCommand.getContext().getRestParams().setMappingChangeSetDescription(null);
				}
			}
		}		
		
		module = null; // gc
		
		importCommand.updateWork(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_41);
		return thisModulesArtifacts;
	}


	/**
	 * Processes every specification and then adds the summary statuses; each failure ends the
	 * performance timing before it is rethrown unchanged.
	 */
	@Override
	public Set<String> processModules(final IProjectTypeSystem projectTypeSystem, final IModuleStorage storage, final Folder rootFolder)
			throws ReqIfFailedException {
		
		final PerfLog perf = PerfLog.getInstanceForLogger(logger, "processModules"); //$NON-NLS-1$
		try {
			// The counters are reset and work-status updates are turned on before any
			// specification is processed, so the summaries reflect this run only.
			importData.initializeImportCount();
			importData.initializeTotalCount(0);
			importData.setMustUpdateWorkStatus(true);
	
			if (perf.isEnabled()) perf.log("getSpecifications %s", PerfLog.heapMemoryUsed());  //$NON-NLS-1$
			Collection<Specification> specifications = importData.getPackage().getSpecifications();
			int totalSpecificationImportCount;
	
			// The number of specifications is the denominator of the summary check at the end.
			totalSpecificationImportCount = specifications.size();
	
			importCommand.updateWork(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_41);
			
			Set<String> moduleArtifacts = new HashSet<> ();
			// A fresh list is set on importData before the loop, because processModule iterates
			// importData.tableArtifactsForMove for each specification.
			importData.tableArtifactsForMove = new ArtifactInfoList();
			for (Specification specification : specifications) {
				moduleArtifacts.addAll(processModule(specification, projectTypeSystem, storage, rootFolder));
			}
	
			//ensure that all artifact types are added to the summary
			Map<String, String> allArtifactTypes = new HashMap<>();
			ReqIfPackage reqIfPackage = importData.getPackage();
			for (SpecObjectType specObjectType : reqIfPackage.getSpecObjectTypes()) {
				allArtifactTypes.put(specObjectType.getIdentifier(), specObjectType.getLongName());
			}
			importCommand.addAllArtifactTypesMap(allArtifactTypes);
	
			perf.log("specifications loop done"); //$NON-NLS-1$
	
			// When counts need reconciling, a WARNING severity on the spec-object status gives a
			// warning summary; any other severity gives an OK summary.
			if (importData.thereAreCountsToReconcile()) {
				int severity = importCommand.specObjectStatus.getSeverity();
				if (severity == IStatus.WARNING) {
					importCommand.addWarningStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__14, new String[] {String.valueOf(importData.getTotalCount()), String.valueOf(importData.getTotalCount())}), null,
							new String[] {"Total Available", "Total Imported"}, new String[] {String.valueOf(importData.getTotalCount()), String.valueOf(importData.getImportCount())}, 
							importCommand.summaryStatus);  //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					importCommand.addOKStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__17, new String[] {String.valueOf(importData.getTotalCount()), String.valueOf(importData.getTotalCount())}),
							new String[] {"Total Available", "Total Imported"}, new String[] {String.valueOf(importData.getTotalCount()), String.valueOf(importData.getImportCount())}, 
							importCommand.summaryStatus);  //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
	
			// With five specifications and a count of five, an OK status is added; with a count of
			// four, an error status shows "5" available and "4" imported. No status is added when
			// there are no specifications.
			if (totalSpecificationImportCount > 0) {
				if (specificationImportCount == totalSpecificationImportCount) {
					importCommand.addOKStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__20, new String[] {String.valueOf(specificationImportCount), 
							String.valueOf(totalSpecificationImportCount)}),
							new String[] {"Total Available", "Total Imported"}, //$NON-NLS-1$ //$NON-NLS-2$
							new String[] {String.valueOf(totalSpecificationImportCount), String.valueOf(specificationImportCount)}, 
							importCommand.summaryStatus);
				} else {
					importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_57, null,
							new String[] {"Total Available", "Total Imported"}, //$NON-NLS-1$ //$NON-NLS-2$
							new String[] {String.valueOf(totalSpecificationImportCount), String.valueOf(specificationImportCount)}, importCommand.summaryStatus);
				}
			}
	
			perf.endTiming(moduleArtifacts.size());
			return moduleArtifacts;
		} catch (ReqIfFailedException e) {
			throw (ReqIfFailedException) perf.endTiming(logger, e, "processModules");
		} catch (OutOfMemoryError e) {
			throw (OutOfMemoryError) perf.endTiming(logger, e, "processModules");
		} catch (RuntimeException e) {
			throw (RuntimeException) perf.endTiming(logger, e, "processModules");
		}
	}
	

	/**
	 * Rebuilds an existing module by cloning its core artifacts and then the module itself into
	 * the target changeset. The changeset is committed when it was created automatically, and
	 * discarded on any failure.
	 */
	private void doModuleRecreate(Specification specification, IProjectTypeSystem projectTypeSystem, Set<String> thisModulesArtifacts,
			Module module, String moduleUrl,
			IReqifImportResourceRecreation recreation) {

		// A changeset is created only when the configuration requires one; isAutoChangeset marks
		// that case for the commit or discard below.
		final RecreationTargetChangesetInfo targetCsInfo = RecreationTargetChangesetInfo.createTargetChangesetIfRequired(importCommand.getContext().getConfiguration(), configMgmtService);

		final String targetParentFolderUrl = importData.getPackage().getParentFolderForIdentifier(specification.getIdentifier());

		// The module is loaded from the source configuration found for its URL, and its URL and
		// root replace those of the incoming model, so the source binding tree becomes the
		// starting point.
		final String sourceConfigurationUrl = recreation.findSourceConfigurationForConceptUrl(moduleUrl);
		final Module moduleFromSource = getFullModuleFromSource(moduleUrl, importCommand.getContext().getProjectContext(), sourceConfigurationUrl);
		module.setUrl(moduleUrl);
		module.setRoot(moduleFromSource.getRoot());

		// The asset folder is taken from the update command first; only when the module still has
		// none does the mapping's stored asset folder apply.
		Optional<String> moduleAssetFolder = setAssetFolderOnModule(specification, module);

		if (module.getAssetFolder() == null) {
			moduleAssetFolder = setModuleAssetFolderForRecreateIfNecessary(specification, module);
		}

		try {
			// Core artifacts are cloned first because this call rebuilds the module's root
			// bindings, and cloneModule then serialises that rebuilt root.
			cloneCoreArtifactsOfModuleAndBuildIncomingStructure(recreation, specification, "NO_SOURCE_CONFIG_DEFINED", targetCsInfo.changesetUri,
					thisModulesArtifacts, moduleAssetFolder, module.getRoot(),projectTypeSystem);

			cloneModule(module, moduleUrl, sourceConfigurationUrl, targetCsInfo.changesetUri, targetParentFolderUrl);

			if (targetCsInfo.isAutoChangeset) {
				configMgmtService.commitChangeset(targetCsInfo.changesetUri);
			}
		} catch (Exception e2) {
			if (targetCsInfo.isAutoChangeset) {
				configMgmtService.discardChangeset(targetCsInfo.changesetUri);
			}
			throw new RuntimeException(e2);
		}

		// Reached only when both clones succeed; otherwise the exception is thrown before the
		// count changes.
		specificationImportCount++;
	}

	/**
	 * Delegates to the update command's folder logic, honouring the create-subfolders setting, and
	 * wraps any failure as unchecked.
	 */
	private Optional<String> setAssetFolderOnModule(final Specification specification, final Module module) {
		boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
		ReqIfModuleUpdateCommand updateModuleCommand = new ReqIfModuleUpdateCommand(importCommand,importHelper,importData);
		try {
			String moduleAssetFolder = updateModuleCommand.setModuleAssetFolderForModuleCreator(module, specification, allowSystemToManageModuleFolders);
			return Optional.fromNullable(moduleAssetFolder);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Falls back to the asset folder stored in the ID mapping for the specification, setting it on
	 * the module; it returns absent when there is none.
	 */
	private Optional<String> setModuleAssetFolderForRecreateIfNecessary(
			final Specification specification, final Module module) {
		final MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(specification.getIdentifier());
		if(mappedValueForID != null && mappedValueForID.getAssetFolder() != null) {
			final String assetFolder = mappedValueForID.getAssetFolder();
			module.setAssetFolder(assetFolder);
			return Optional.of(assetFolder);
		}
		
		return Optional.absent();
	}

	/**
	 * Runs the module clone under its own mapping change set, committing it on success and rolling
	 * it back before rethrowing on failure.
	 */
	private void cloneModule(Module module, String moduleUrl, String sourceConfigurationUrl, String targetConfigurationUrl, String targetParentFolderUrl) {
		final MappingParameters mappingParams = ensureMappingChangesetForModuleClone();
		ArtifactParams moduleCloneParams = buildParamsForModuleClone(moduleUrl, targetConfigurationUrl, targetParentFolderUrl, module, mappingParams, sourceConfigurationUrl);

		try {
			IArtifactService.CLONE.create(moduleCloneParams).execute();
			mappingService.commit(mappingParams);
		} catch (Exception e) {
			mappingService.rollbackMappings(mappingParams);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes a deep copy of the source bindings, clears the live root's children, and seeds the
	 * accumulator with the root node's identifier mapped to the live root. It then clones
	 * recursively, and StructureBuilder processes the rebuilt root.
	 */
	private void cloneCoreArtifactsOfModuleAndBuildIncomingStructure(IReqifImportResourceRecreation recreation, Specification specification, String sourceConfigurationUrl,
			String targetConfigurationUrl, Set<String> thisModulesArtifacts, Optional<String> moduleAssetFolder, Binding rootBinding,IProjectTypeSystem projectTypeSystem) {
		// The copy serves as the lookup of existing bindings by URL after the original children
		// are cleared below.
		final Binding rootBindingCopy = rootBinding.deepCopy();
		rootBinding.getChildren().clear();
		final SpecHierarchy rootNode = specification.getRootedChildren();
		final Map<String, Binding> bindingAcc = Maps.newHashMap();
		bindingAcc.put(rootNode.getIdentifier(), rootBinding);

		cloneCoreArtifacts(recreation, rootNode, sourceConfigurationUrl, targetConfigurationUrl, thisModulesArtifacts, moduleAssetFolder, bindingAcc,projectTypeSystem,rootBindingCopy);
		final StructureBuilder bLogicBuilder = new StructureBuilder();
		bLogicBuilder.build(rootBinding);
	}

	/**
	 * Walks the hierarchy depth-first. Each node with a spec object and a core URL gets its
	 * artifact cloned and a binding attached under its parent's binding, which is stored in
	 * bindingAcc by node identifier.
	 */
	private void cloneCoreArtifacts(IReqifImportResourceRecreation recreation, SpecHierarchy parentHierarchyNode, String sourceConfigurationUrl, String targetConfigurationUrl,
			Set<String> thisModulesArtifacts, Optional<String> moduleAssetFolder, Map<String, Binding> bindingAcc,IProjectTypeSystem projectTypeSystem, Binding rootBindingCopy) {
		for (final SpecHierarchy thisHierarchyNode : parentHierarchyNode.getChildren()) {
			final String specObjectIdentifier = thisHierarchyNode.getSpecHierarchyObject();
			final SpecObject specObject = importData.getPackage().getSpecObjectByIdentifier(specObjectIdentifier);
			if (specObject != null) {
				thisModulesArtifacts.add(specObjectIdentifier);

				String coreConceptUrl = null;
				// The core spec object ref from the metadata is resolved to a URL through the
				// command's identifier mapping.
				if (specObject.getExtendedMetadata() != null) {
					coreConceptUrl = importCommand.getUrlForIdentifier(specObject.getExtendedMetadata().getCoreSpecObjectRef());
				}

				//no core ref in the metadata, so fall back to the bound artifact of the matching source binding
				if (coreConceptUrl == null) {
				
						// Ensures extended metadata exists, because the clone parameters and the
						// binding builder below read and set the heading flag on it.
						specObject.getOrCreateExtendedMetadata();
						// Matches the source binding whose URL equals the URL mapped for this spec
						// object and takes its bound artifact as the core URL. The match is
						// removed from the copy so it cannot be matched twice.
						for (final Binding b : rootBindingCopy.getChildren()) {
							if(b.getUrl().equals(importCommand.getUrlForIdentifier(specObjectIdentifier))){
								coreConceptUrl = b.getBoundArtifact();
								// When the source binding has a resource-data configuration, the
								// same configuration is recorded against the core URL.
								if (coreConceptUrl != null && importData.getResourceDataConfigurationUrlForConceptUrl(b.getUrl()) != null) {
									importData.addToResourceDataMap(coreConceptUrl, importData.getResourceDataConfigurationUrlForConceptUrl(b.getUrl()));
								}
								rootBindingCopy.getChildren().remove(b);
								break;
							}						
						}
						// With no core URL, the node borrows its parent's binding, so its children
						// attach one level up. The continue skips the recursion at the end of the
						// loop, so the node's children are not walked twice.
						if (coreConceptUrl == null) {
							bindingAcc.put(thisHierarchyNode.getIdentifier(), bindingAcc.get(parentHierarchyNode.getIdentifier()));
							cloneCoreArtifacts(recreation, thisHierarchyNode, sourceConfigurationUrl, targetConfigurationUrl, thisModulesArtifacts, moduleAssetFolder, bindingAcc,projectTypeSystem,rootBindingCopy);
							continue;
						}	
				}
				// Each artifact clone gets its own mapping change set, committed on success and
				// rolled back on failure.
				final MappingParameters mp = new MappingParameters();
				final String vvcChangeSet = mappingService.createMappingChangeSet(mp);
				mp.setMappingChangeSet(vvcChangeSet);
				mp.setMappingChangeSetDescription("Recreate Module");
				final ArtifactParams params = buildParamsForArtifactClone(moduleAssetFolder, recreation, specObject, coreConceptUrl, targetConfigurationUrl, mp);

				try {
					IArtifactService.CLONE.create(params).execute();
					mappingService.commit(mp);
				} catch (Exception e) {
					mappingService.rollbackMappings(mp);
					throw new RuntimeException(e);
				}

				// The binding is attached only after the clone succeeds.
				buildAndAttachBindingsToStructure(specObject, coreConceptUrl, bindingAcc, thisHierarchyNode, parentHierarchyNode);
			}

			// Recursion comes after this node's binding is stored in bindingAcc, so children find
			// their parent binding there.
			cloneCoreArtifacts(recreation, thisHierarchyNode, sourceConfigurationUrl, targetConfigurationUrl, thisModulesArtifacts, moduleAssetFolder, bindingAcc,projectTypeSystem,rootBindingCopy);
		}
	}

	/**
	 * Builds a binding from the URL mapped for the spec object to the core URL and adds it under
	 * the parent node's binding. It records the binding for this node and takes the bound
	 * identifier from the resource-URI mapping of the core URL.
	 */
	private void buildAndAttachBindingsToStructure(SpecObject specObject, String coreConceptUrl, Map<String, Binding> bindingAcc, SpecHierarchy thisHierarchyNode,
			SpecHierarchy hierarchyNode) {
		final String bindingUrl = importCommand.getUrlForIdentifier(specObject.getIdentifier());
		final Binding b = new Binding(bindingUrl, coreConceptUrl);
		b.setHeading(specObject.getExtendedMetadata().isHeading());
		final Binding pb = bindingAcc.get(hierarchyNode.getIdentifier());
		pb.addChild(b);
		b.setParentBinding(pb.getUrl());
		bindingAcc.put(thisHierarchyNode.getIdentifier(), b);
		final UID uuid = importData.getIdToResourceURIMapping().get(coreConceptUrl);
		b.setBoundIdentifier(uuid);
	}

	private ArtifactParams buildParamsForArtifactClone(Optional<String> targetParentFolder, IReqifImportResourceRecreation recreation, SpecObject specObject, String coreConceptUrl,
			String targetConfigurationUrl, MappingParameters mp) {
		// setHeading is also true when an empty heading value is defined; it is passed to the
		// fixup, while the metadata only keeps isHeading.
		final boolean isHeading = importHelper.isHeading(specObject);
		final boolean setHeading  = isHeading || importHelper.hasEmptyHeadingValueDefined(specObject);
		specObject.getExtendedMetadata().setHeading(isHeading);

		final ArtifactParams params = new ArtifactParams();
		params.setURI(coreConceptUrl);

		// Optional.or evaluates its argument first, so the root folder is looked up even when an
		// asset folder is present, and it is used only when none is.
		final String targetParentFolderUrl = targetParentFolder.or(folderHelper.getRootFolder(importCommand.getContext().getProjectContext(),targetConfigurationUrl).getUri());
		

		params.setFolderURI(targetParentFolderUrl);
		params.setContentType(HttpContentTypes.RdfXml.getMimeType());

		params.setConceptUri(coreConceptUrl);
		params.setIsCreationWithFixedConcept(true);

		params.setCreationWithFixedConceptSourceConfiguration("NO_SOURCE_CONFIG_DEFINED");
		params.setOverlaps(StorageCloneInfo.CLONE_OVERLAPS_NOT_YET_COMPUTED);

		//-- This is now a recreate of the whole artifact
		params.setConfigurationUri(targetConfigurationUrl);

		// The artifact model takes the core URL before the fixup, so the fixed model and the clone
		// share that URI.
		final Artifact coreArtifact = specObject.getArtifactModel(importData.getPackage());
		coreArtifact.setUrl(coreConceptUrl);
		try {
			importHelper.getArtifactImportFixer().fixupArtifact(coreArtifact, specObject, null, true, setHeading);
		} catch (final Exception e1) {
			throw new RuntimeException(e1);
		}
		params.setModel(coreArtifact.getModel());

		params.setProjectContext(importCommand.getContext().getProjectContext());
		params.setComponent(importCommand.getContext().getComponentUri());

		params.setMappingChangeSet(mp.getMappingChangeSet());
		params.setMappingChangeSetDescription(mp.getMappingChangeSetDescription());
		params.setUserData("requirement", Boolean.TRUE);
		//reuse the identifier of the existing item for the recreated artifact
		final String fetchConfig = recreation.findSourceConfigurationForConceptUrl(coreConceptUrl);
		final IArtifact item = itemStateFetch.fetchItemWithFallback(coreConceptUrl, fetchConfig, params);
		final Long identifier = item.getId();
		params.setAssignedArtifactIdentifier(new UID(BigInteger.valueOf(identifier)));

		return params;
	}

	/**
	 * Loads the module structure through a fake context scoped to the project and configuration.
	 * When the module is not found or gone, it falls back to the configuration history, and any
	 * other failure is wrapped.
	 */
	private Module getFullModuleFromSource(final String moduleUrl, final String projectUri, final String configurationUri) {
		final RestParams params = new RestParams();
		params.setProjectContext(projectUri);
		params.setConfigurationUri(configurationUri);
		final FakeContext context = FakeContext.fakeContext(params);
		final IModuleStorage storage = ModuleStorage.create(context);
		Module module = null;
		try {
			module = storage.getModuleStructureStorage().getModuleStructure(moduleUrl, false);
		} catch (NotFoundException | GoneException e) {
			 module = itemStateFetch.extractItemStateFromConfigHistory(moduleUrl, configurationUri, e, mh -> fetchModule(mh, storage));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		//Remove system attributes
		final IProjectTypeSystemProvider typeSystemProvider = Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		final IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(importCommand.getContext().getProjectContext(), configurationUri);
		final Map<String, String> systemProperties = typeSystem.getSystemAttributes();
		module.removeAllAttributes(systemProperties.values());

		return module;
	}

	/**
	 * Converts a history handle to a fronting URI that carries the revision and loads that
	 * revision's module structure, wrapping any failure.
	 */
	private Module fetchModule(final IModelItemHandle moduleHandle, final IModuleStorage storage) {
		final String revisionUri = handleToUri.getFrontingUriWithRevision(moduleHandle);
		try {
			return storage.getModuleStructureStorage().getModuleStructure(revisionUri, false);
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns early when folder selection is off and either the package carries folders or
	 * subfolder creation is disabled. For example, with selection off, no folders in the package
	 * and subfolders allowed, it goes on.
	 */
	private void recreateModuleFolderIfNecessary(final Specification specification, final Folder rootFolder) {
		final boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
		final boolean foldersWillBeProcessedElsewhere = !importData.getConfig().isFolderSelectionEnabled();
		if(foldersWillBeProcessedElsewhere && (importCommand.packageContainsFolders() || !allowSystemToManageModuleFolders)) {
			return;
		}
		
		final MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(specification.getIdentifier());
		if(mappedValueForID != null && mappedValueForID.getAssetFolder() != null) {
			final String folderIdentifier = importHelper.getIDForUri(mappedValueForID.getAssetFolder());
			// Only an asset folder whose identifier is unmapped is created, named from the
			// mapping's title under the root folder.
			if(importCommand.isUnmapped(folderIdentifier)) {
				final MappingValue mappedValueForFolder = importData.getIdMappingForImport().getMappedValueForID(folderIdentifier);
				final String folderName = mappedValueForFolder.getTitle();
				com.ibm.rdm.fronting.server.common.reqif.Folder folder = new com.ibm.rdm.fronting.server.common.reqif.Folder();
				folder.setLongName(folderName);
				folder.setIdentifier(folderIdentifier);
				importCommand.createFolder(folder, rootFolder.getUri());
			}
		}
	}

	/**
	 * Records mappings, status rows and folder placement for one binding and its paired hierarchy
	 * node, then recurses into the child bindings.
	 */
	private void updateBulkCreatedArtifactInfo(final boolean addToFolder, final Binding binding, final SpecHierarchy next, final String assetFolder) {
		final String createdBindingUrl = binding.getUrl();
		final String boundArtifact = binding.getBoundArtifact();
		SpecObject foundSpecObject = null;
		if (next != null) {
			String specHierarchyObjectRef = next.getSpecHierarchyObject();
			if (specHierarchyObjectRef != null) {
				foundSpecObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
			}
		}
		// The spec object's identifier is mapped to the created binding URL, and an OK row is
		// added to the spec-object status.
		if (foundSpecObject != null) {

			importCommand.updateMappingsForNewResource(foundSpecObject.getIdentifier(), createdBindingUrl, null);
			importCommand.updateWork(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_65, 4);
			importCommand.addOKStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_66 + "=" + binding.getModule(), "Artifacts", //$NON-NLS-1$ //$NON-NLS-2$
					foundSpecObject.getIdentifier(), foundSpecObject.getLongName(), createdBindingUrl, null, importCommand.specObjectStatus); 

		}
		if (boundArtifact != null) {
			String coreObjectRef = null;
			if (foundSpecObject != null) {

				// With a core ref, the ref is marked used and mapped to the bound artifact.
				// Without one, the bound artifact's own identifier is used, or a generated
				// alternate ID when its URI has no identifier, and the spec object's mapping
				// records the bound artifact.
				if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
					coreObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
					importData.usedBoundArtifacts.add(coreObjectRef);
					importCommand.updateMappingsForNewResource(coreObjectRef, boundArtifact, null, binding.getBoundIdentifier());
					importData.getIdToResourceURIMapping().put(boundArtifact, binding.getBoundIdentifier());
				} else {
					String boundArtifactId = importHelper.getIDForUri(boundArtifact);
					if (boundArtifactId == null) {
						boundArtifactId = ReqIfImportUtilities.generateAlternateId();
					}
					importCommand.updateMappingsForNewResource(boundArtifactId, boundArtifact, null, binding.getBoundIdentifier());
					importData.getIdToResourceURIMapping().put(boundArtifact, binding.getBoundIdentifier());
					MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(foundSpecObject.getIdentifier());
					mappedValueForID.setBoundArtifact(boundArtifact);
				}
				// Any other bound artifact goes to the module asset folder, but only when its URL
				// is among the values of the wrapped-resource mapping.
				if (addToFolder) { //only need to explicitly add artifacts to a folder if folder selection has not been enabled
					//by the configuration and there is a root folder hierarchy present
					try {
						if (coreObjectRef == null) {
							coreObjectRef = foundSpecObject.getIdentifier();
						}
						final String artifactUrl = boundArtifact;
						importHelper.addToFolder(coreObjectRef, artifactUrl);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				} else {
					if(assetFolder != null && importData.boundWrappedResourceIdToURIMapping.containsValue(boundArtifact)){
						final String artifactUrl = boundArtifact;
						try {
							importHelper.addToFolderInternal(artifactUrl, assetFolder);
						} catch (final Exception e) {
							logger.error(e.getMessage(), e);
						}
					}
				}
			}
		}
		//iterate down through tree and bindings in parallel
		Iterator<SpecHierarchy> iter = null;
		if (next != null) {
			iter = next.getChildren().iterator();
		}
		if (binding.getChildren() != null) {		
			for (final Binding childBinding : binding.getChildren()) {
				SpecHierarchy childHierarchy = null;
				if (iter != null) {
					if (iter.hasNext()) {
						childHierarchy = iter.next();
					}
				}
				updateBulkCreatedArtifactInfo(addToFolder, childBinding, childHierarchy, assetFolder);
			}
		}

	}

	/**
	 * Creates the mapping change set that cloneModule commits or rolls back.
	 */
	private MappingParameters ensureMappingChangesetForModuleClone() {
		final MappingParameters mp = new MappingParameters();
		final String vvcChangeSet = mappingService.createMappingChangeSet(mp);
		mp.setMappingChangeSet(vvcChangeSet);
		mp.setMappingChangeSetDescription("Recreate Module");
		return mp;
	}

	/**
	 * Builds the clone parameters for the module at its existing concept URI, using the root
	 * folder of the target configuration when no parent folder is known.
	 */
	private ArtifactParams buildParamsForModuleClone(String moduleUrl, String targetConfigurationUrl, String targetParentFolderUrl, Module module, MappingParameters mp, String srcConfigUrl) {
		final ArtifactParams params = new ArtifactParams();
		params.setURI(moduleUrl);
		if(targetParentFolderUrl == null){
			params.setFolderURI(folderHelper.getRootFolder(importCommand.getContext().getProjectContext(),targetConfigurationUrl).getUri());
		}
		else{
			params.setFolderURI(targetParentFolderUrl);
		}
		params.setContentType(HttpContentTypes.RdfXml.getMimeType());

		params.setConceptUri(moduleUrl);
		params.setIsCreationWithFixedConcept(true);

		params.setCreationWithFixedConceptSourceConfiguration("NO_SOURCE_CONFIG_DEFINED");
		params.setOverlaps(StorageCloneInfo.CLONE_OVERLAPS_NOT_YET_COMPUTED);

		//-- This is now a recreate of the whole artifact
		params.setConfigurationUri(targetConfigurationUrl);
		// The Complete container view with LogicalRecurseChildren serialises the whole rebuilt
		// binding tree, nested bindings included.
		params.setModel(module.getModel(Container.ContainerModelView.Complete, Binding.BindingModelView.LogicalRecurseChildren));

		params.setProjectContext(importCommand.getContext().getProjectContext());
		params.setComponent(importCommand.getContext().getComponentUri());

		params.setMappingChangeSet(mp.getMappingChangeSet());
		params.setMappingChangeSetDescription(mp.getMappingChangeSetDescription());
		return params;
	}

}
