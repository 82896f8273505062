/*
 * Imports every ReqIF specification in the package as a module. A module is updated when the
 * specification identifier already resolves to a URL, and created otherwise. processModules resets
 * the shared counts in importData, starts a fresh move list and calls processModule once per
 * specification, then adds summary statuses comparing available and imported counts. processModule
 * sets the title and description attribute definitions, builds the module model and hands it to
 * the update or create command. It then reports artifacts, moves core artifacts, and walks the
 * module bindings alongside the specification hierarchy through updateBulkCreatedArtifactInfo.
 * State is shared through importData and the specificationImportCount field.
 */
package com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules;

import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.services.reqif.classes.ArtifactInfo;
import com.ibm.rdm.fronting.server.services.reqif.classes.ArtifactInfoList;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfFailedException;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportArtifactImporter;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

public class ReqIfFutureModuleProcessor implements IModuleProcessor {

	private static final PerfLog.Logger logger = ReqIfPackage.logger;

	/**
	 * Shared import state: ID mappings, config, counters, the parsed package and the move list
	 * filled during creation.
	 */
	private ReqIfImportCommonData importData;

	private ReqIfImportArtifactsCommand importCommand;

	private ReqIfImportArtifactImporter importHelper;


	public ReqIfFutureModuleProcessor(ReqIfImportArtifactsCommand theCommand, 
			ReqIfImportArtifactImporter artifactImporter, 
			ReqIfImportCommonData theData) {
		super();
		this.importCommand = theCommand;
		this.importHelper = artifactImporter;
		this.importData = theData;
	}

	/**
	 * Counts specifications that were updated or created across every processModule call on this
	 * instance; processModules compares it with the number of specifications and does not reset
	 * it, so a second run on the same instance starts from the previous total.
	 */
	int specificationImportCount = 0;

	/**
	 * Precondition: importData.tableArtifactsForMove must already be set, as processModules does,
	 * because the move loop reads it outside any try. Returns the specification identifier plus
	 * every artifact identifier gathered by the update or create command.
	 */
	public Set<String> processModule(Specification specification, IProjectTypeSystem projectTypeSystem, IModuleStorage storage, 
			Folder rootFolder) throws ReqIfFailedException {
		Set<String> thisModulesArtifacts = new HashSet<>();
		// firstly determine if the folder for the module needs to be restored
		restoreModuleFolderIfNecessary(specification, rootFolder);
		// we should do this regardless
		specification.setResourceUri(storage.getPlaceHolderUrl());
		// include the Specification ID in the module's artifacts
		thisModulesArtifacts.add(specification.getIdentifier());
		String urlForIdentifier = null;
		try {
			// Picks the first specification value whose type ref maps to the project's well-known
			// Title definition URL; the Description lookup below works the same way. Both share
			// one try, so an exception in the title step skips the description step and is only
			// logged.
			String attDefUri = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl(); 
			if (attDefUri != null) {
				for (SpecObjectValue v : specification.getSpecObjectValues()) {
					String url = importData.getIdMappingForImport().getPrimaryUriForID(v.getTypeRef());
					if (url != null && url.equals(attDefUri)) {
						specification.setTitleAttributeDefinition(v.getTypeRef());
						break;
					}
				}
			}
			attDefUri = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description).getUrl();
			if (attDefUri != null) {
				for (SpecObjectValue v : specification.getSpecObjectValues()) {
					String url = importData.getIdMappingForImport().getPrimaryUriForID(v.getTypeRef());
					if (url != null && url.equals(attDefUri)) {
						specification.setDescriptionAttributeDefinition(v.getTypeRef());
						break;
					}
				}
			}
		}
		catch (Exception ex) {
			ReqIfFutureModuleProcessor.logger.error(ex.getMessage(), ex);
		}
		// build the overall module model from the specification
		Module module = specification.getArtifactModel(importData.getPackage());
		// assume no asset folder until we know otherwise.
		module.setAssetFolder(null);
		try {
			// A failure here is logged and the import continues with the model as built.
			importHelper.fixupArtifact(module, null, specification, RRMType.ArtifactFormats.Module, false, false);
		}
		catch (Exception ex) {
			ReqIfFutureModuleProcessor.logger.error(ex.getMessage(), ex);
		}
		// These start values are passed into updateModule; the results come back through
		// ModuleUpdateData rather than through these locals.
		boolean isUnmapped= false;
		boolean changed = false;
		String moduleUrl = null;
		urlForIdentifier = importCommand.getUrlForIdentifier(specification.getIdentifier());
		String moduleAssetFolder = null;
		// A non-null URL means a resource already exists for this specification identifier, so the
		// module is updated in place instead of created.
		if (urlForIdentifier != null) {
			// the module already exists, update it
			ReqIfModuleUpdateCommand updateModuleCommand = new ReqIfModuleUpdateCommand(importCommand, importHelper,importData);
			ModuleUpdateData updateData = updateModuleCommand.updateModule(specification, isUnmapped, projectTypeSystem, 
					changed, moduleUrl, urlForIdentifier, module, thisModulesArtifacts);
			moduleUrl= updateData.moduleUrl;
			module = updateData.module;
			// The update command reports how many specifications it counted as updated (for
			// example 1 or 0), which feeds the total checked in processModules.
			specificationImportCount += updateData.specificationUpdateCount;
		}
		else {
			// otherwise, create a new module
			ReqIfModuleCreateCommand createModuleCommand = new ReqIfModuleCreateCommand(importCommand, importHelper,importData);
			ModuleCreationData creationData = createModuleCommand.createModule(specification, module, storage, projectTypeSystem, thisModulesArtifacts);
			moduleUrl = creationData.moduleUrl;
			moduleAssetFolder = creationData.moduleAssetFolder;
			// Only the create path adds the command's artifacts here; the update path receives
			// thisModulesArtifacts and fills it itself.
			thisModulesArtifacts.addAll(creationData.moduleArtifacts);
			if (creationData.specificationCreated) {
				specificationImportCount++;
			}
		}
		//import module artifacts to attribute definitions of type system if provided at extensions
		for (String artifactId: thisModulesArtifacts) {
			// The config check is repeated per artifact; when no attribute definition is
			// configured, nothing is reported for any artifact.
			if (importData.getConfig().getArtifactTypeImportAttrDef() != null)
				importHelper.moduleArtifactReportingForTypeSysAttrDef(artifactId, moduleUrl);
		}
		//import module at attribute definitions of type system if provided at extensions
		if (importData.getConfig().getModuleTypeImportAttrDef() != null)
			importHelper.moduleReportingForTypeSysAttrDef(specification.getIdentifier(), moduleUrl);     

		// move created core artifacts into their parent folders
		for (ArtifactInfo ai : importData.tableArtifactsForMove.getArtifactInfoList()) {
			try {
				// The move list is created once in processModules and not cleared here, so each
				// call walks every entry gathered so far. Entries whose spec object has a core
				// reference go into that core object's parent folder; per-entry errors are logged
				// and skipped.
				SpecObject foundSpecObject = importData.getPackage().getSpecObjectByIdentifier(ai.identifier);
				if (foundSpecObject.getExtendedMetadata() != null
						&& foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
					String coreSpecObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
					String parentFolder = importData.getPackage().getParentFolderForIdentifier(coreSpecObjectRef);
					importHelper.addToFolderInternal(ai.url, parentFolder);
				}
			}
			catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}	
		// The failure status is added only after reporting and moves have run; the thrown
		// exception ends the whole processModules loop.
		if (moduleUrl == null) {
			// no module URL, so fail the import
		    importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_38,
		    		null, 
		    		new String[]{"Total Available", "Total Imported"}, new String[]{String.valueOf(importData.getTotalCount()), 
		    				String.valueOf(importData.getImportCount())}, 
		    				importCommand.summaryStatus);
			throw new ReqIfFailedException();
		}
		// Folder placement by identifier is used only when the package declares a root folder with
		// a folder ref; otherwise updateBulkCreatedArtifactInfo may fall back to the module asset
		// folder.
		boolean shouldAddToFolder = false;
		// add artifacts to folders only when the package has a root folder hierarchy
		if (importData.getPackage().getRootFolderHierarchy() != null
				&& importData.getPackage().getRootFolderHierarchy().getFolderRef() != null) {
			shouldAddToFolder = true;
		}
		if (module != null) {
			Binding root = module.getRoot();
			List<Binding> children = root.getChildren();
			if (children != null) {
				// Top-level bindings are paired with specification children by position. If the
				// hierarchy has fewer children, later bindings get null and record no mapping or
				// status.
				Iterator<SpecHierarchy> iter = specification.getChildren().iterator();
				for (Binding childBinding : children) {
					SpecHierarchy next = null;
					if (iter != null && iter.hasNext()) {
						next = iter.next();
					}
					updateBulkCreatedArtifactInfo(shouldAddToFolder, childBinding, next, moduleAssetFolder);
				}
			}
			module = null;
		}
		// update the work to be done
		importCommand.updateWork(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_41);
		return thisModulesArtifacts;		
	}

	/**
	 * Runs the whole module import and returns the union of all module artifact identifiers.
	 * Failures are timed and logged by PerfLog before being rethrown unchanged.
	 */
	@Override
	public Set<String> processModules(IProjectTypeSystem projectTypeSystem,
			IModuleStorage storage, 
			Folder rootFolder) throws ReqIfFailedException {
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "processModules");
		try {
			// Counters are zeroed before the loop so the statuses below reflect only this run.
			importData.setImportCount(0);
			importData.setTotalCount(0);
			// set the flag to permit updates to the work and % done.
			importData.setMustUpdateWorkStatus(true);
			if (perf.isEnabled()) {
				perf.log("getSpecifications %s", PerfLog.heapMemoryUsed());
			}
			Collection<Specification> specifications = importData.getPackage().getSpecifications();
			// Used as the target count; with 3 specifications and only 2 updated or created, the
			// check below reports an error status.
			int totalSpecificationImportCount = specifications.size();
			importCommand.updateWork(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_41);
			Set<String> moduleArtifacts = new HashSet<>();
			// Fresh list that every processModule call in the loop shares and appends to.
			importData.tableArtifactsForMove = new ArtifactInfoList();
			for (Specification specification : specifications) {
				moduleArtifacts.addAll(processModule(specification, projectTypeSystem, storage, 
						rootFolder));
			}
			// Maps type identifier to long name; a repeated identifier keeps the last long name.
			Map<String, String> allArtifactTypes = new HashMap<>();
			ReqIfPackage reqIfPackage = importData.getPackage();
			for( SpecObjectType specObjectType : reqIfPackage.getSpecObjectTypes())
				allArtifactTypes.put(specObjectType.getIdentifier(), specObjectType.getLongName());
			importCommand.addAllArtifactTypesMap(allArtifactTypes);

			perf.log("specifications loop done");
			/*
			 * Add Artifact statuses - Ok or Warning
			 */
			if (importData.getTotalCount() > 0) {
				// A warning on the spec object status turns the artifact summary into a warning;
				// any other severity yields an OK summary. The message binds the total count in
				// both slots.
				int severity =importCommand.specObjectStatus.getSeverity(); 
				if( severity == IStatus.WARNING )
					importCommand.addWarningStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__14,
							new String[]{String.valueOf(importData.getTotalCount()), String.valueOf(importData.getTotalCount())}), null, 
							new String[]{"Total Available", "Total Imported"}, new String[]{String.valueOf(importData.getTotalCount()), 
									String.valueOf(importData.getImportCount())}, 
									importCommand.summaryStatus);
				else
					importCommand.addOKStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__17, 
							new String[]{String.valueOf(importData.getTotalCount()), String.valueOf(importData.getTotalCount())}), 
							new String[]{"Total Available", "Total Imported"}, new String[]{String.valueOf(importData.getTotalCount()), 
									String.valueOf(importData.getImportCount())}, 
									importCommand.summaryStatus);
			}
			/*
			 * Add statuses for Spec Objects - Ok or Error
			 */ 
			if( totalSpecificationImportCount > 0 ) {
				// Only an exact match is OK; for example 5 of 5 gives OK, while 4 of 5 gives an
				// error.
				if (specificationImportCount == totalSpecificationImportCount) {
					importCommand.addOKStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__20, new String[]{String.valueOf(specificationImportCount), String.valueOf(totalSpecificationImportCount)}), new String[]{"Total Available", "Total Imported"}, new String[]{String.valueOf(totalSpecificationImportCount), 
							String.valueOf(specificationImportCount)}, importCommand.summaryStatus);
				}
				else {
					importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_57,
							null, new String[]{"Total Available", "Total Imported"}, new String[]{String.valueOf(totalSpecificationImportCount), 
									String.valueOf(specificationImportCount)}, importCommand.summaryStatus);
				}
			}
			perf.endTiming(moduleArtifacts.size());
			return moduleArtifacts;
		}
		catch(ReqIfFailedException e) {
			// endTiming returns the throwable it is given, so each cast rethrows the original
			// exception after logging the timing.
			throw (ReqIfFailedException)perf.endTiming(logger, e, "processModules");
		}
		catch(OutOfMemoryError e) {
			throw (OutOfMemoryError)perf.endTiming(logger, e, "processModules");
		}
		catch(RuntimeException e) {
			throw (RuntimeException)perf.endTiming(logger, e, "processModules");
		}
	}

	/**
	 * Recreates a module's previous asset folder under rootFolder, but only when the config lets
	 * the system create subfolders and the package declares no folders. It acts only if the
	 * specification's mapping names an asset folder whose identifier is unmapped.
	 */
	private void restoreModuleFolderIfNecessary(Specification specification, Folder rootFolder) {
		boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
		// check to see if the user has create structure already specified folders in the document.
		boolean folderStructurePresent = importCommand.packageContainsFolders();
		// if they have no folders specified, and we are allowed to create folders, then try and restore the folder
		if (!folderStructurePresent && allowSystemToManageModuleFolders) {
			MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(specification.getIdentifier());
			if (mappedValueForID != null && mappedValueForID.getAssetFolder() != null) {
				String folderUrl = mappedValueForID.getAssetFolder();
				String folderIdentifier = importHelper.getIDForUri(folderUrl);
				if (importCommand.isUnmapped(folderIdentifier)) {
					MappingValue mappedValueForFolder = importData.getIdMappingForImport().getMappedValueForID(folderIdentifier);
					// Assumes a mapping exists for the folder identifier; its title becomes the
					// new folder's name.
					String folderName = mappedValueForFolder.getTitle();
					final com.ibm.rdm.fronting.server.common.reqif.Folder folder = new com.ibm.rdm.fronting.server.common.reqif.Folder();
					folder.setLongName(folderName);
					folder.setIdentifier(folderIdentifier);
					importCommand.createFolder(folder, rootFolder.getUri());
				}
			}
		}
	}

	/**
	 * Records the created binding and its bound artifact for one binding, then recurses into child
	 * bindings. Children are paired with the matching SpecHierarchy children by position, the same
	 * way processModule pairs the top level.
	 */
	private void updateBulkCreatedArtifactInfo(boolean addToFolder, Binding binding, SpecHierarchy next, String assetFolder) {
		String createdBindingUrl = binding.getUrl();
		String boundArtifact = binding.getBoundArtifact();
		SpecObject foundSpecObject = null;
		if (next != null) {
			String specHierarchyObjectRef = next.getSpecHierarchyObject();
			if (specHierarchyObjectRef != null) {
				foundSpecObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
			}
		}
		// A binding counts as imported only when its hierarchy entry resolves to a spec object:
		// the binding URL is mapped to that object, and progress and an OK status are added.
		if (foundSpecObject != null) {
			importCommand.updateMappingsForNewResource(foundSpecObject.getIdentifier(), createdBindingUrl, null);
			// update the work to be done
			importCommand.updateWork(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_65, 4);
			importCommand.addOKStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_66+"="+binding.getModule(), "Artifacts", 
					foundSpecObject.getIdentifier(), foundSpecObject.getLongName(), createdBindingUrl, null, importCommand.specObjectStatus);
		}
		// The bound artifact is handled only when a spec object was found. A core reference maps
		// the artifact to the core object and marks it used; otherwise an identifier is derived
		// from the artifact URI.
		if (boundArtifact != null) {
			String coreObjectRef = null;
			if (foundSpecObject != null ) {
				if (foundSpecObject.getExtendedMetadata() != null
						&& foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
					coreObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
					importData.usedBoundArtifacts.add(coreObjectRef);
					importCommand.updateMappingsForNewResource(coreObjectRef, boundArtifact, null, binding.getBoundIdentifier());
					importData.getIdToResourceURIMapping().put(boundArtifact, binding.getBoundIdentifier());
				}
				else {
					// we need to generate an artifact id here
					String boundArtifactId = importHelper.getIDForUri(boundArtifact);
					// When the URI yields no identifier, an alternate ID is generated so the
					// mapping can still be stored.
					if (boundArtifactId == null) {
						boundArtifactId = ReqIfImportUtilities.generateAlternateId();
					}
					importCommand.updateMappingsForNewResource(boundArtifactId, boundArtifact, null, binding.getBoundIdentifier());
					importData.getIdToResourceURIMapping().put(boundArtifact, binding.getBoundIdentifier());
					// Expects a mapping for the spec object identifier, which
					// updateMappingsForNewResource above has just stored for this object.
					MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(foundSpecObject.getIdentifier());
					mappedValueForID.setBoundArtifact(boundArtifact);
				}
				// With a package folder hierarchy, the artifact is filed by the core reference,
				// falling back to the spec object identifier. Otherwise it goes into the new
				// module's asset folder, but only for artifacts listed among the bound wrapped
				// resources.
				if (addToFolder) {
					try {
						if (coreObjectRef == null) {
							coreObjectRef = foundSpecObject.getIdentifier();
						}
						String artifactUrl = boundArtifact;
						importHelper.addToFolder(coreObjectRef, artifactUrl);
					}
					catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
					}
				}
				else if (assetFolder != null && importData.boundWrappedResourceIdToURIMapping.containsValue(boundArtifact)) {
					String artifactUrl = boundArtifact;
					try {
						importHelper.addToFolderInternal(artifactUrl, assetFolder);
					}
					catch (Exception ex) {
						logger.error(ex.getMessage(), ex);	
					}
				}
			}
		}
		// When next is null, every descendant binding also gets a null hierarchy, so no mappings
		// or statuses are recorded beneath it.
		Iterator<SpecHierarchy> iter = null;
		if (next != null) {
			iter = next.getChildren().iterator();
		}
		if (binding.getChildren() != null) {
			for (Binding childBinding : binding.getChildren()) {
				SpecHierarchy childHierarchy = null;
				if (iter != null && iter.hasNext()) {
					childHierarchy = iter.next();
				}
				updateBulkCreatedArtifactInfo(addToFolder, childBinding, childHierarchy, assetFolder);
			}
		}
	}
}
