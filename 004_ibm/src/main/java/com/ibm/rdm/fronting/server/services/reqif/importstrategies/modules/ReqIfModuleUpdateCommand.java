/*
 * Updates modules that already exist in the repository from an imported ReqIF specification.
 * updateModule is the entry point. It writes the module's own artifact, using a locked internal
 * PUT for mapped modules or a re-creation POST for unmapped ones, then reports the result and
 * places the module in a folder. Next, updateModuleStructure adds bindings for unmapped artifacts
 * to the stored structure, and performUpdateOnModule walks the hierarchy in batches of twenty,
 * queueing one request per spec object and running each batch in bulk inside a change set. Work is
 * shared through the inherited importCommand, importHelper and importData fields, and through the
 * structure updater, which holds per-module settings between its prepare and commit calls.
 */
package com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.common.uid.UID;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.Parent;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.IFolderable;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.common.tag.Tags;
import com.ibm.rdm.fronting.server.common.util.CreatedModule;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.nav.folder.FolderParams;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderService;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.structure.IModuleStructureStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.ReqifImportExportChangeType;
import com.ibm.rdm.fronting.server.services.reqif.classes.ModuleData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfLockingUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfReadLockResponse;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqifImportResourceRecreation;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportArtifactImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqifImportResourceRecreation;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.SpecObjectUpdateInformation;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules.structure.IReqIfModuleStructureUpdateStrategy;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules.structure.PartialUpdateStructureUpdater;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.tags.ITagService;
import com.ibm.rdm.fronting.server.services.tags.TagParams;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.IReserveURIService;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.services.uri.Decoration;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingChangeSetExecutor;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Implements the previewable-command interface, but its prepare, preview and execute hooks are
 * empty, so all the work runs through the public methods below. The importCommand, importHelper,
 * importData and moduleValidator fields come from ReqIfModuleCommand and are filled in by the
 * constructor.
 */
public class ReqIfModuleUpdateCommand extends ReqIfModuleCommand implements ReqIfModulePreviewableCommand {

	/**
	 * Shares the package-wide performance logger, so messages from this class appear alongside the
	 * rest of the ReqIF import log.
	 */
	private final static PerfLog.Logger logger = ReqIfPackage.logger;

	/**
	 * Structure updater for partial updates. It is built once per command, but
	 * performUpdateOnModule sets its module URI, implicit-delete flag and creation flag before
	 * each prepare/commit pair. Updates to different modules must therefore not interleave on one
	 * instance.
	 */
	private IReqIfModuleStructureUpdateStrategy moduleStructureUpdater = null;

	/**
	 * Checks whether another user holds a lock on a mapped module before its artifact is
	 * overwritten.
	 */
	private ReqIfLockingUtilities lockingUtilities = null;

	/**
	 * Wires the command to the shared import state. The structure updater is given the package and
	 * the four identifier-to-URI tables that importData returns at this point, so it resolves
	 * identifiers the same way the rest of the import does.
	 */
	public ReqIfModuleUpdateCommand(ReqIfImportArtifactsCommand theCommand, ReqIfImportArtifactImporter artifactImporter, ReqIfImportCommonData theData) {
	    
		importCommand = theCommand;
		importHelper = artifactImporter;
		importData = theData;
		// Partial update means the structure updater works against the existing module structure,
		// not a freshly built one.
		moduleStructureUpdater = new PartialUpdateStructureUpdater(importData.getPackage());

		moduleStructureUpdater.setWrappedResourceIdToUriMap(importData.boundWrappedResourceIdToURIMapping);
		moduleStructureUpdater.setIdToUriMap(importData.getIdToURIMapping());
		moduleStructureUpdater.setIdToResourceUriMap(importData.getIdToResourceURIMapping());
		moduleStructureUpdater.setIdMappingForImport(importData.getIdMappingForImport());
	
		lockingUtilities = new ReqIfLockingUtilities();
		// The validator is used only when an unmapped module is re-created, in
		// postToRecreateModule.
		moduleValidator = new ReqIfModuleValidator(theData);
	}


	

	/**
	 * Recursively collects the spec-object identifiers referenced anywhere under this hierarchy
	 * node. Nodes without an object reference add nothing, but their children are still visited.
	 * Because the target is a Set, an object referenced twice is recorded once. For example,
	 * root(no ref) -> [A -> [B], A] adds {A, B}.
	 */
	public void addHierarchyInstanceToSet (SpecHierarchy specHierarchy, Set<String> thisModulesArtifacts) {
	    
		String specObjectIdentifier = specHierarchy.getSpecHierarchyObject();
		if (specObjectIdentifier != null) {
			thisModulesArtifacts.add(specObjectIdentifier);
		}
		for (SpecHierarchy childSpecHierarchy : specHierarchy.getChildren()) {
			addHierarchyInstanceToSet (childSpecHierarchy, thisModulesArtifacts);
		}
	}

	/**
	 * Seeds the tracking set from the rooted children of the specification. The lock-conflict path
	 * of updateModule uses this so that the module's artifacts still count as belonging to it even
	 * though nothing was written.
	 */
	public void addModuleArtifactsToTrackingSet (Specification specification, Set<String> thisModulesArtifacts) {
	    
		SpecHierarchy rootSpecHierarchy = specification.getRootedChildren();
		addHierarchyInstanceToSet(rootSpecHierarchy, thisModulesArtifacts);
	}


	/**
	 * Updates one existing module and reports the outcome. The changed argument is only a starting
	 * value: it is forced to true whenever there is an artifact to write. The returned data always
	 * carries the original module and URL, and specificationUpdateCount is incremented once for a
	 * successful write and once more when changed stays false. A read lock held by another user
	 * ends the call early, after an error status, before any structure work.
	 */
	public ModuleUpdateData updateModule(Specification specification, IProjectTypeSystem projectTypeSystem, boolean changed, String moduleUrl, Module module, Set<String> thisModulesArtifacts) {
		
		ModuleUpdateData moduleUpdateData = new ModuleUpdateData();		
		// Marks the specification as already present, so later steps treat it as an update rather
		// than a creation.
		specification.setExistingResource(true);
		
		final ContentConfiguration contentConfiguration = new ContentConfiguration();

		// A new content configuration is attached to the import definition only when one exists,
		// but its module URL is still set, keeping the object consistent either way.
		if (importData.getDefinition() != null) importData.getDefinition().getContentConfigurations().add(contentConfiguration);

		contentConfiguration.setModule(moduleUrl);		
		
		ModuleData moduleData = new ModuleData();
		
		// For unmapped specifications the passed module is reused as-is, so the write branch below
		// always runs for them when a module is given. For mapped ones, importHelper decides
		// whether there is anything to write.
		Module updatedArtifact = module;
		boolean isUnmapped = importCommand.isUnmapped(specification.getIdentifier());

		if (!isUnmapped) {
			// The specification is set on the shared helper only for the duration of this call and
			// cleared right after, so later helper calls do not see a stale specification.
			importHelper.setSpecification(specification);
			updatedArtifact = importHelper.updateModuleIfChanged(module, moduleUrl, moduleData);
			importHelper.setSpecification(null);
			// Keeps any asset folder the specification already has, and otherwise adopts the one
			// that updateModuleIfChanged recorded in moduleData.
			if (Strings.isNullOrEmpty(specification.getAssetFolderUri())) {
				specification.setAssetFolderUri(moduleData.moduleAssetFolder);
			}
		}

		if (updatedArtifact != null) {
			changed = true;

			// System-managed properties and attribute values that the artifact's type does not
			// define are stripped before writing, so the write does not carry values the type
			// cannot hold.
			importCommand.removeSystemPropertiesInOrderToUpdate(updatedArtifact, importCommand.getContext());
			removeAttrValuesNotInArtifactType(updatedArtifact);

			
			final Model artifactJenaModel = updatedArtifact.getModel();
									
			// Unmapped modules get an identifier attribute valued from the resource-ID mapping
			// keyed by the module URL (null when there is no entry), and their URL is pinned to
			// moduleUrl before the re-creation POST.
			if (isUnmapped) {
				String dcTermsIdentifierAttr = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier).getUrl();
				String moduleIdentifier = null;

				if (importData.getIdToResourceURIMapping().get(moduleUrl) != null) {
					moduleIdentifier = importData
							.getIdToResourceURIMapping().get(moduleUrl).toString();
				}
	
				if (artifactJenaModel.getResource(dcTermsIdentifierAttr) == null) {
					artifactJenaModel.createResource(dcTermsIdentifierAttr);
				}
				
				updatedArtifact.addAttrVal(dcTermsIdentifierAttr, moduleIdentifier, XSDDatatype.XSDinteger);				

				updatedArtifact.setUrl(moduleUrl);
			}

			try {
				if (!isUnmapped) {
					// Mapped modules are read-lock checked first. If another user holds the lock,
					// the module is left untouched, an error naming the lock holder and time is
					// added to the summary, and the method returns without the folder, structure
					// and hierarchy steps that follow.
					ReqIfReadLockResponse readLockResponse = lockingUtilities
							.readLock(importCommand.getContext(),
									moduleUrl);

					if(readLockResponse.lockedOther()){

						String datetime = ReqIfImportUtilities.formatDateTimeForLocale(readLockResponse.lockCreated);
						String lockcreatoruri = String.valueOf(readLockResponse.lockCreator);
						// The creator is shown as the last path segment of its URI. For example,
						// ".../users/u1" becomes "u1", and a URI with no slash is used whole.
						String lockcreator = lockcreatoruri.substring(lockcreatoruri.lastIndexOf('/') + 1);

						String moduleName = "";
						// Finds the display name by comparing each specification's identifier with
						// the module id, ignoring case. The last match wins, and the name stays
						// empty when nothing matches.
						for (Specification specificationObject : importData.getPackage()
								.getSpecifications()) {
							if (specificationObject.getIdentifier().equalsIgnoreCase(module.getId())) {
								moduleName = specificationObject.getLongName();
							}
						}

						importCommand.addErrorStatus(NLS
								.bind(RRSNLS.getNLS(
										ReqIFServiceMessages.class).ReqIfImportArtifactsCommand3_4,
										new String[] {
											moduleName,
											String.valueOf(moduleUrl),
											lockcreator,
											String.valueOf(datetime) }),
										null, new String[] { "Type", "ReqIF Identifier" },
										new String[] { "Modules",
										specification.getIdentifier() },
										importCommand.summaryStatus);
						
						moduleUpdateData.module = module;
						moduleUpdateData.moduleUrl = moduleUrl;
						addModuleArtifactsToTrackingSet(specification, thisModulesArtifacts);
						
						return moduleUpdateData;
					} 
					// Writes the module model with the previous revision captured by
					// updateModuleIfChanged, so the write targets the revision that was compared.
					importHelper.internallyPutArtifactModel(artifactJenaModel, moduleData.previousRevision, moduleUrl); 
				} else {
					// The slug is derived from the module URL and becomes the Name header of the
					// re-creation request.
					String slug = ReqIfImportUtilities.getSlugFromURI(moduleUrl);
					postToRecreateModule(updatedArtifact, specification, slug);
				}

				importCommand
						.addOKStatus(RRSNLS
								.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_32, "Modules", specification.getIdentifier(), specification.getLongName(), moduleUrl, null, importCommand.specificationStatus);
				moduleUpdateData.specificationUpdateCount++;


				// Reports each module attribute value whose definition exists on the
				// specification's type as updated. Values whose definition is not found are
				// skipped.
				for (SpecObjectValue moduleAttrDef : specification.getSpecObjectValues()) {
					if (importData.getPackage().getSpecObjectTypeByIdentifier(specification.getTypeRef()).getAttrDefByIdentifier(moduleAttrDef.getTypeRef()) == null){
						continue;
					}
					String name = importData.getPackage().getSpecObjectTypeByIdentifier(specification.getTypeRef()).getAttrDefByIdentifier(moduleAttrDef.getTypeRef()).getLongName();
					String primaryUriForID = importData.getIdMappingForImport().getPrimaryUriForID(moduleAttrDef.getTypeRef());
					importCommand.UpdatedArtifactsAndAttributeDefinitionsInModule("Module Attribute Def ="+ moduleUrl, "Attribute Definitions", moduleAttrDef.getTypeRef(), name, primaryUriForID, null, importCommand.specificationStatus,ReqifImportExportChangeType.UPDATED);
				}
				
				// For each type of the module, finds the ReqIF id by a linear scan for the first
				// key whose mapped URI equals the type URI. The id is null when no entry matches,
				// and the type is reported as updated either way.
				for (String artifactTypeUri : module.getOfTypeList()) {
					// determine reqif id for this type uri
					String artifactTypeId = null;
					Map<String, String> idToURIMap = importData.getIdToURIMapping();
					for (String key : idToURIMap.keySet()) {
						if (   key != null 
							&& idToURIMap.get(key) != null
							&& idToURIMap.get(key).equals(artifactTypeUri)) {
							artifactTypeId = key;
							break;
						}
					}
					
					importCommand.addmoduleArtifactType(moduleUrl, artifactTypeId, null, artifactTypeUri, ReqifImportExportChangeType.UPDATED);
				}
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage(), e);
			} catch (RRSException e) {
				reportErrorImportingModule(e, specification.getIdentifier());
				logger.error(e.getMessage(), e);
			} catch (Exception e) {
				importCommand.addErrorStatus(RRSNLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_64,
						new Object[] { String.valueOf(e.getLocalizedMessage()) }), null, new String[] { "Type", "ReqIF Identifier" },
						new String[] { "Modules", specification.getIdentifier() }, importCommand.specificationStatus);
				logger.error(e.getMessage(), e);
			}
		}
			
		// Implicit deletes follow the configuration when it sets them. When unset, they default to
		// false if importData's source check (isDOORS) holds, and to true otherwise.
		boolean implicitDeletes;
		if (importData.getConfig().getImplicitDeletes() == null) {
			if (importData.isDOORS()) {
				implicitDeletes = false;
			} else {
				implicitDeletes = true;
			}
		} else {
			implicitDeletes = importData.getConfig().getImplicitDeletes();
		}
		try {
			// Only unmapped specifications are placed in a folder here, and only when the package
			// defines folders or the system is not managing module subfolders. Throwable is caught
			// so a folder failure still lets the structure update run.
			boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();

			if (   importCommand.isUnmapped(specification.getIdentifier()) 
			    && (importCommand.packageContainsFolders() || !allowSystemToManageModuleFolders)) {
				 
				importHelper.addToFolder(specification.getIdentifier(), moduleUrl);
			}
		} catch (Throwable e) {
			handleModuleExceptions(specification, e);
		}
		
	    // Adds bindings for unmapped artifacts to the stored structure before the hierarchy pass,
	    // so the pass and the structure updater see them.
	    updateModuleStructure(specification);	
		
		// The result is true only when performUpdateOnModule committed a structure change. It
		// matters only when nothing else changed.
		boolean updated = performUpdateOnModule(specification, changed, module, thisModulesArtifacts, implicitDeletes);
		// When the module artifact itself was not written, the outcome depends on the structure:
		// with no structure commit, the module, its types and its attribute definitions are
		// reported as unchanged; with a commit, the module is reported as updated.
		if (changed == false)
		{
			moduleUpdateData.specificationUpdateCount++;
			if (updated == false) {
				importCommand
				.addInfoStatus(RRSNLS
				.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_33, "Modules", specification.getIdentifier(), moduleUrl, null, specification.getLongName(), importCommand.specificationStatus);
				ReqifImportExportChangeType change = importCommand.modularReportStatus(RRSNLS
						.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_33, "Modules", specification.getIdentifier(), specification.getLongName(),
						moduleUrl, null, importCommand.specificationStatus,
						ReqifImportExportChangeType.UNCHANGED);		
				// put the unchanged module artifact types in the report if possible
				Map<String, String> idToURIMap = importData.getIdToURIMapping();
				// Unlike the updated path, this path tolerates a null identifier map and, in that
				// case, simply reports no types.
				if (idToURIMap != null) {
					for (String artifactTypeUri : module.getOfTypeList()) {
						// determine reqif id for this type uri
						String artifactTypeId = null;
						for (String key : idToURIMap.keySet()) {
							if (idToURIMap.get(key) != null && idToURIMap.get(key).equals(artifactTypeUri)) {
								artifactTypeId = key;
								break;
							}
						}
										
						importCommand.addmoduleArtifactType(moduleUrl, artifactTypeId, null, artifactTypeUri, change, RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand3_1);
					}
				}
				
				// put the unchanged module attribute definitions in the report if possible
				for (SpecObjectValue specObjectValue : specification.getSpecObjectValues()) {
					// An attribute definition that cannot be found is still reported, with an
					// empty name, rather than skipped as on the updated path.
					AttributeDefinition attrDef = importData.getPackage().getSpecObjectTypeByIdentifier(specification.getTypeRef()).getAttrDefByIdentifier(specObjectValue.getTypeRef());
					String name = "";
					if (attrDef != null) {
						name = attrDef.getLongName();										
					}
					String primaryUriForID = importData.getIdMappingForImport().getPrimaryUriForID(specObjectValue.getTypeRef());
					importCommand.modularReportStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).BaseReqifImportExportStatusCommand_Module_Attribute_Def +" =" + moduleUrl, "Attribute Definitions", specification.getIdentifier(), name, primaryUriForID, null, importCommand.specificationStatus, ReqifImportExportChangeType.UNCHANGED);

					
				}				
			} else {
				importCommand
				.addOKStatus(RRSNLS
				.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_32, "Modules", specification.getIdentifier(), specification.getLongName(), moduleUrl, null, importCommand.specificationStatus);				
			}
		}

		moduleUpdateData.module = module;
		moduleUpdateData.moduleUrl = moduleUrl;
		return moduleUpdateData;
	}
	
	/**
	 * Reads the current structure of a module through a GET-style context scoped to the given
	 * project context, so the comparison uses the stored state and not the incoming package.
	 */
	public Module getExistingModuleStructure(String moduleUri, String jfsContext) throws Exception {
		InternalHttpExecutionContext commandContext = createCommandContextToGetModuleStructure(moduleUri, jfsContext);
		IModuleStorage storage = ModuleStorage.create(commandContext);
		IModuleStructureStorage moduleStructureStorage = storage.getModuleStructureStorage();
		return moduleStructureStorage.getModuleStructure(moduleUri, true);
	}
	
	/**
	 * Builds an internal GET context for the module URI. When jfsContext is null, no
	 * owning-context header is sent. The correlation id and configuration come from the current
	 * import request, so the read is traced and versioned with it.
	 */
	private InternalHttpExecutionContext createCommandContextToGetModuleStructure(String moduleUri, String jfsContext) throws Exception {
		
		Map<String,String> headers = new HashMap<String,String>();
		if (jfsContext != null) {
			headers.put("net.galbenia.jfs.owning-context", jfsContext);
		}
		IInternalExecutionService internalExecutionService = (IInternalExecutionService) Activator.getInstance().getService(IInternalExecutionService.class);
		return internalExecutionService.createCommandContextForGet(RRCConstants.Service.Resources, moduleUri, headers, internalExecutionService.getCorrelationIdFromRequest(importCommand.getContext().getRequest()), importCommand.getContext().getConfiguration());
	}
	
	/**
	 * Looks up the structure binding URL of the stored module concept. Any failure is logged and
	 * yields null, which makes postToRecreateModule fall back to a normal creation. This context
	 * is created with a null configuration, unlike the one above.
	 */
	private String getModuleStructureUrlForRecreation(Module module) {
		String structureUrl = null;
		
		String moduleConceptUrl = module.getUrl();

		Map<String,String> headers = new HashMap<String,String>();
		IInternalExecutionService internalExecutionService = (IInternalExecutionService) Activator.getInstance().getService(IInternalExecutionService.class);

		try {
			InternalHttpExecutionContext context = internalExecutionService.createCommandContextForGet(RRCConstants.Service.Resources, moduleConceptUrl, headers, internalExecutionService.getCorrelationIdFromRequest(importCommand.getContext().getRequest()), null);
		
			IModuleStorage storage = ModuleStorage.create(context);
	
			Module foundModule = storage.getModule(moduleConceptUrl, true, false, false);
			Binding structureBinding = foundModule.getStructure();
			structureUrl = structureBinding.getUrl();
				
		} catch (Exception e) {
			logger.error(new StringBuilder("ReqIfModuleUpdateCommand: unexpected failure to GET Module at ").append(moduleConceptUrl).toString(), e);
		}
		
		return structureUrl;
	}
	
	/**
	 * Re-creates an unmapped module by POSTing it. Re-creation keeps the old structure only if
	 * recreation is allowed for this identifier and the stored structure URL can be found. The
	 * Name header is added to the shared request just for the create call. After creation, the
	 * asset folder is verified and rebuilt if it is gone. The method returns the created location.
	 */
	private String postToRecreateModule(Module module, Specification specification, String nameSlug) 
			throws UnsupportedEncodingException, Exception {
		
		IReqifImportResourceRecreation recreation = new ReqifImportResourceRecreation(importCommand, importData);
		boolean shouldReqifRecreate = recreation.shouldRecreateReqifResource(specification.getIdentifier());
		if(shouldReqifRecreate){
			String moduleStructureUrlForRecreation = getModuleStructureUrlForRecreation(module);
			// Without a structure URL there is nothing to re-attach, so the module is created as
			// new instead.
			if (moduleStructureUrlForRecreation != null) {
				module.getStructure().setUrl(moduleStructureUrlForRecreation);
			} else {
				shouldReqifRecreate = false;
			
			}
		}
		
		IModuleStorage moduleStorage = ModuleStorage.create(importCommand.getContext());
		
		Header nameHeader = new BasicHeader("Name", nameSlug);
		importCommand.getContext().getRequest().setHeader(nameHeader);
		
		boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
		
		String moduleFolder = setModuleAssetFolderForModuleCreator(module, specification, allowSystemToManageModuleFolders);	
		
		// The mapped asset folder is used only when setModuleAssetFolderForModuleCreator left the
		// module without one.
		if (module.getAssetFolder() == null) {
			setModuleAssetFolderForRecreateIfNecessary(specification, module);
		}
	
		// A failed validation only adds a warning and logs the details. Creation still proceeds.
		if (!moduleValidator.validateModule(module, moduleStorage)) {
			importCommand.addWarningStatus( NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand5_1, new String[] { specification.getIdentifier() }), null, null, null, importCommand.summaryStatus );
			moduleValidator.logValidationResults();
		}
	
		CreatedModule createdModule = createModule(module, moduleStorage, moduleFolder, shouldReqifRecreate);
		
		importCommand.getContext().getRequest().removeHeader(nameHeader);
		
		// If the created module's asset folder cannot be read in the current configuration
		// (GoneException), it is rebuilt with the same URL under moduleFolder.
		if (createdModule.getModule() != null) {
			String assetFolder = createdModule.getModule().getAssetFolder();
			specification.setAssetFolderUri(assetFolder);
			try{
				((IFolderHelper) Activator.getInstance().getService(IFolderHelper.class)).readFolder(assetFolder, importCommand.getContext().getConfiguration());	
			}catch (GoneException e) {
				logger.info("Asset Folder not found in current stream, attempt to recreate folder.");
				recreateFolder(assetFolder, specification.getLongName(), moduleFolder);	
			}				
		}
		
		return createdModule.getCreatedModule().getLocation();
	}
	
	/**
	 * Re-creates a missing asset folder with its fixed concept URL, so existing references to that
	 * URL resolve again. The title is the module name plus "_ARTIFACTS"; for example, "Spec A"
	 * gives "Spec A_ARTIFACTS". Success counts toward the import total, and failures become folder
	 * errors instead of exceptions.
	 */
	private void recreateFolder(String folderUrl, String folderTitle, String parentFolderUrl) {
		final Folder folder = new Folder();
		String title = folderTitle + "_ARTIFACTS";
		folder.setTitle(title);
		Parent parent = new Parent();
		parent.setUri(parentFolderUrl);
		folder.setParent(parent);
		try {
			FolderParams folderParams = (FolderParams) importCommand.getContext().getRestParams().init(new FolderParams());

			folderParams.setProjectContext(importData.getProjectUri());
			folderParams.setConfigurationUri(importCommand.getContext().getConfiguration());
			folderParams.setFolder(folder);
			folderParams.setConceptUri(folderUrl);

			folder.setUri(folderUrl);
			folderParams.setIsCreationWithFixedConcept(true);

			IFolderService.CREATE.execute(folderParams);
			importData.incrementImportCount();
		} catch (Exception e) {
			importCommand.addErrorStatus(RRSNLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__1, new Object[] { e.getMessage() }), e,
					new String[] { "Type", "ReqIF Identifier" }, new String[] { "Folders", folderTitle },
					importCommand.folderStatus);
		}
	}
	
	/**
	 * Copies the asset folder recorded in the identifier mapping onto the module. This does
	 * nothing when there is no mapping entry or the entry has no folder.
	 */
	private void setModuleAssetFolderForRecreateIfNecessary(Specification specification, Module module) {
		MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(specification.getIdentifier());
		
		if (mappedValueForID == null || mappedValueForID.getAssetFolder() == null ) { return; }
		
		String assetFolder = mappedValueForID.getAssetFolder();
		
		module.setAssetFolder(assetFolder);
	}
	
		
	/**
	 * Runs the hierarchy update for one module in order: duplicate-core check and creation, module
	 * report, batched artifact updates, optional structure preparation and missing-artifact
	 * tagging, then the optional structure commit. It returns true only when a structure update
	 * was committed. Any Throwable is reported against the specification and yields false.
	 */
	private boolean performUpdateOnModule(Specification specification, boolean changed, Module module, Set<String> moduleArtifacts, boolean implicitDeletes) {
		try {
			IModuleStorage moduleStorage = ModuleStorage.create(importCommand.getContext());
					
			HashSet<String> coreArtifactsList = new HashSet<String>();
			HashMap<String, String> coreArtifactsToCreate = new HashMap<String, String>();
	
			// Each top-level child is checked on its own, so an error in one subtree is logged and
			// the rest are still checked.
			for (SpecHierarchy specHierarchy : specification.getChildren()) {
				try {
					checkForDuplicateCoreArtifacts(specHierarchy,
							coreArtifactsList, coreArtifactsToCreate);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
	
			// Core artifacts that must exist before their module bindings can be created are
			// created only when the configuration allows artifact creation.
			if (coreArtifactsToCreate.isEmpty() == false
					&& importData.getConfig().getAllowArtifactCreation()) {
				boolean isModuleArtifact = true;
				createRequiredCoreArtifacts(changed, isModuleArtifact, coreArtifactsToCreate);
			}
			
			String specificationUrl =
					importCommand.getUrlForIdentifier(specification.getIdentifier());
			importCommand.UpdatedArtifactsAndAttributeDefinitionsInModule(
					RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_32, "Modules",
					specification.getIdentifier(),
					specification.getLongName(), specificationUrl, null, importCommand.specificationStatus,
					ReqifImportExportChangeType.UPDATED);
			
			
			// The hierarchy pass runs inside a mapping change-set executor. Its exceptions are
			// logged, not rethrown, so structure preparation still runs with whatever identifiers
			// moduleArtifacts gathered.
			try {
				IMappingService mappingService = (IMappingService) ServiceManager
						.getService(this, IMappingService.class);			
				MappingChangeSetExecutor<Boolean> changeSetExecutor = new MappingChangeSetExecutor<Boolean>(mappingService, importCommand.getContext());	
				changeSetExecutor.execute(() -> {
					traverseSpecHierarchyForModuleUpdate(specification, module, moduleStorage, moduleArtifacts);
					return true;
				});
			
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
						
			String moduleUri = importCommand.getUrlForIdentifier(specification.getIdentifier()); 
			Binding rootBinding = null;
			String jfsContext = null;
			String missingTagValue = importData.getConfig().getTagForMissingArtifacts();
			// The existing structure is loaded and compared only when moves within the module are
			// allowed or a tag for missing artifacts is configured. moduleArtifacts must already
			// hold every identifier from the hierarchy pass.
			if (importData.getConfig().allowArtifactMoveWithinModule() || !Strings.isNullOrEmpty(missingTagValue)) { 
				moduleStructureUpdater.setModuleUri(moduleUri);
				moduleStructureUpdater.setImplicitDeletes(implicitDeletes);
				moduleStructureUpdater.setAllowArtifactCreation(importData.getConfig().getAllowArtifactCreation());
				jfsContext = importCommand.getContext().getProjectContext();
				Module existingModuleStructure = getExistingModuleStructure(moduleUri, jfsContext);
				rootBinding = moduleStructureUpdater.prepareStructureUpdate(module, existingModuleStructure, specification, moduleArtifacts);
				
				// Tags bindings that are in the stored structure but not among the URLs of this
				// import's module artifacts. For example, bindings {u1, u2, u3} against artifact
				// URLs {u1, u3} tag only u2. Identifiers with no URL are ignored.
				if (!Strings.isNullOrEmpty(missingTagValue)) {
					List<String> bindingsUris = new ArrayList<String>();
					ArrayListMultimap<String, Binding> mapBoundArtifactToBinding = existingModuleStructure.getRoot().toMapBoundArtifactToBinding();
					if (mapBoundArtifactToBinding != null) {
						for (Map.Entry<String, Binding> entry : mapBoundArtifactToBinding.entries()) {
							bindingsUris.add(entry.getValue().getUrl());
						}
					}
					List<String> moduleArtifactsUris = new ArrayList<String>();
					List<String> moduleArtifactsDeltaUris = new ArrayList<String>();
					String urlForIdentifier = null;
					for (String entry : moduleArtifacts) {
						urlForIdentifier = importCommand.getUrlForIdentifier(entry);
						if (urlForIdentifier != null) {
							moduleArtifactsUris.add(urlForIdentifier);
						}
					}
					for (String deltaEntry : bindingsUris) {
						if (!moduleArtifactsUris.contains(deltaEntry)) {
							moduleArtifactsDeltaUris.add(deltaEntry);
						}
					}
					moduleArtifactsUris.removeAll(bindingsUris);
					if (moduleArtifactsDeltaUris.size() > 0) {
						// The tag is looked up by title and created if absent, and only when at
						// least one binding is missing.
						String tagUri = checkTagForExistence(missingTagValue);
						applyTagsToMissingArtifacts(tagUri, moduleArtifactsDeltaUris);
					}
				}
			}
			
			
			boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
			// when the update module is performed, certain actions rely on whether or not the package had folders defined
			String moduleFolder = null;
			if (allowSystemToManageModuleFolders) {
				// Package doesn't support folders descriptions so need to
				// reuse asset folder before.
				if (importCommand.packageContainsFolders() == false) {
					IFolderable folderableObject = importData.getPackage().getFolderableObject(specification.getIdentifier());
					if(folderableObject != null) {
						moduleFolder = folderableObject.getParentFolderUri();
					}
					if(moduleFolder == null) {
						moduleFolder = importCommand.getDefaultFolder();
					}
				}		
			} else {
				// Without system-managed subfolders, the asset folder is cleared when the package
				// defines folders and otherwise set to the import's default folder. Failures here
				// are logged at debug level only.
				try {					
					// Package has folder definitions - clear the asset folder, otherwise use the default folder
				    if (importCommand.packageContainsFolders()) {
				    	module.setAssetFolder(null);
				    } else {
				    	module.setAssetFolder(importCommand.getDefaultFolder());
				    }
								
				} catch (Exception e) {
					logger.debug(e.getMessage(), e);
				}
			}
	
			// The structure prepared above is committed only when moves are allowed and the
			// updater reports a change. A missing-tag configuration alone never commits.
			if (importData.getConfig().allowArtifactMoveWithinModule() && moduleStructureUpdater.structureUpdateRequired()) {
				moduleStructureUpdater.commitStructureUpdate(importCommand.getContext(), rootBinding, jfsContext, module.getUrl());
				return true;
			} else {
				return false;
			}
		}catch (Throwable e) {
			handleModuleExceptions(specification, e);	
			return false;
		}
	}


	/**
	 * Adds bindings for unmapped spec objects to the module's stored structure. The structure is
	 * read fresh, each top-level child subtree is walked, and all bindings are written back only
	 * when at least one was added, so an unchanged module costs no write. Failures are reported
	 * against the specification and do not stop updateModule.
	 */
	private void updateModuleStructure(Specification specification) {
		try {
			String moduleUri = importCommand.getUrlForIdentifier(specification.getIdentifier()); 
			String jfsContext = importCommand.getContext().getProjectContext();
			InternalHttpExecutionContext getModuleCommandContext = createCommandContextToGetModuleStructure(moduleUri, jfsContext);
			IModuleStorage storage = ModuleStorage.create(getModuleCommandContext);
			IModuleStructureStorage moduleStructureStorage = storage.getModuleStructureStorage();
			Module existingModuleStructure = moduleStructureStorage.getModuleStructure(moduleUri, true);
			
			boolean addedBindings = false;
			for (SpecHierarchy specHierarchy : specification.getChildren()) {
				if (addSpecHierarchyToExistingModule(specHierarchy, existingModuleStructure)) {
					addedBindings = true;
				}
			}
			
			if (addedBindings) {
				Binding updatedRoot = existingModuleStructure.getRoot();
				storage.setUseBindingUri(true);
				IModuleUpdater moduleUpdater = ModuleUpdater.create(importCommand.getContext(), new NullProgressMonitor());
				moduleUpdater.updateAllModuleBindings(updatedRoot, jfsContext, false, false);			
			}
		} catch (Throwable e) {
			handleModuleExceptions(specification, e);	
		}
	}
	
	/**
	 * Walks one hierarchy subtree. A node contributes a binding only when its reference resolves
	 * to a spec object in the package, its URL is not blocked by
	 * shouldPreventArtifactReinstantiation, and the object is unmapped. Children are always
	 * visited, even under a skipped node. The result is true if anything in the subtree was added.
	 */
	private boolean addSpecHierarchyToExistingModule(SpecHierarchy specHierarchy, Module moduleStructure) throws Exception {
		boolean addedBindings = false;
		if (specHierarchy == null) return addedBindings;
		
		String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
		
		if (specHierarchyObjectRef != null) {
		
			SpecObject specObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
			
			if (specObject != null) {
		
				String url = importCommand.getUrlForIdentifier(specObject.getIdentifier());
				if(!importCommand.shouldPreventArtifactReinstantiation(url)) {
				
			        if (importCommand.isUnmapped(specObject.getIdentifier())) { //artifact does not have a mapped URI - update module structure
			        	
			        	Binding binding = getBindingForSpecObject(specObject, moduleStructure);
			        	
			        	// A null binding means the artifact was already in the structure and was
			        	// only repositioned, so nothing is added.
			        	if (binding != null) {
			        		moduleStructure.addChild(binding);
			        		addedBindings = true;
			        	}			        	
			        }	
				}
			}
		}
			
		for (SpecHierarchy specHierarchyChild : specHierarchy.getChildren()) {
			if (addSpecHierarchyToExistingModule(specHierarchyChild, moduleStructure)) {
				addedBindings = true;
			}
		}	
		return addedBindings;
	}
	
	/**
	 * Processes the hierarchy in slices of twenty nodes; for example, 45 nodes give slices of 20,
	 * 20 and 5. Each slice queues update requests, then runs them in bulk and commits the change
	 * set. A slice that queues nothing leaves any open change set for the next slice. Every
	 * resolved identifier is added to moduleArtifacts, the caller's set, which later steps read.
	 */
	private void traverseSpecHierarchyForModuleUpdate(
			Specification specification, Module module,
			IModuleStorage storage, Set<String> moduleArtifacts) throws Exception{
		
		List<SpecHierarchy> flatHierarchy = flattenHierarchy(specification);

		List<List<SpecHierarchy>> partition = Lists.partition(flatHierarchy, 20);

		for (List<SpecHierarchy> part : partition){
			
			List<SpecObjectUpdateInformation> artifactsISRs = Lists.newArrayList();

			// If we have to create new artifacts, they are put into a new change set.
			if(importCommand.activeChangeSet == null){
				importCommand.createChangeSet();
			}
			
			for (SpecHierarchy sh : part) {
				
				String specHierarchyObjectRef = sh.getSpecHierarchyObject();
				
				SpecObject specObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
				// A hierarchy reference with no matching spec object gets an error status and is
				// skipped. It does not end the slice.
				if (specObject == null) {
					importCommand
					.addErrorStatus(
					RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_59, null, null, null, importCommand.specObjectStatus);
					continue;
				}

				if (specObject.getIdentifier() != null) {
					moduleArtifacts.add(specObject.getIdentifier());
				}

				updateArtifactInModule(specification, module, storage,specObject, artifactsISRs);
			}	
			if(artifactsISRs.size() != 0){
				importCommand.executeBulkUpdateHierarchy(artifactsISRs);
				importCommand.commitChangeSet();
			}
		}		
	}
	
	
	/*
	 * Flattens the specification hierarchy depth-first into a list for partitioning.
	 */ 
	private List<SpecHierarchy> flattenHierarchy(Specification specification) throws Exception{
		
		List<SpecHierarchy> flatList = new ArrayList<SpecHierarchy>();
		
		if(specification == null){
			return flatList;
		}
		
		// The deque is used as a stack: children are pushed in order and popped last-first, so
		// siblings come out in reverse. For example, A with children B and C yields A, C, B. Each
		// top-level child's subtree is finished before the next one starts, and top-level order is
		// kept.
		Deque<SpecHierarchy> q = new ArrayDeque<SpecHierarchy>();
		
		for(SpecHierarchy specHierarchy : specification.getChildren()){
			
			q.addLast(specHierarchy);
			
			while(!q.isEmpty()){
			
				SpecHierarchy n = q.removeLast();
				flatList.add(n);
				
				List<SpecHierarchy> children = n.getChildren();
				
				if(children != null){
					for(SpecHierarchy child : children){
						q.addLast(child);
					}
				}
			}
		}
		return flatList;
	}
	
	
	/**
	 * Produces a binding to add for an unmapped spec object, or null when one already exists. The
	 * wrapped-resource URL takes priority over the reserved URL for the lookup. An existing
	 * binding is moved under the root if its parent is elsewhere, and its heading is refreshed
	 * only when both the old and new heading values are known.
	 */
	private Binding getBindingForSpecObject(SpecObject specObject, Module existingModuleStructure) throws RRSException, IOException, Exception {
		Binding binding = null;
		Artifact artifact = specObject.getArtifactModel(importData.getPackage());						
	    String wrappedUri = importData.boundWrappedResourceIdToURIMapping.get(specObject.getIdentifier());
	    String reservedUri = importData.getIdToURIMapping().get(specObject.getIdentifier());
	    if (wrappedUri != null) {
	    	artifact.setUrl(wrappedUri);      	
	    } else {
	    	artifact.setUrl(reservedUri);
	    }
	    
	    Boolean isHeading = importHelper.isHeadingInExtendedMetadata(specObject);
	    
	    Binding structure = existingModuleStructure.getStructure();
	    Binding existingBinding = structure.find(artifact.getUrl());
	    if (existingBinding == null) {
	    	
			final Model model = artifact.getModel();           		
			String urlForIdentifier = importCommand.getUrlForIdentifier(specObject.getIdentifier());
			// After the lookup, the artifact is re-pointed to the identifier's current URL, so the
			// new binding is built for that URL rather than the wrapped one.
			artifact.setUrl(urlForIdentifier);
			Binding fromModelBinding = Binding.fromModel(model, urlForIdentifier);
	        binding = new Binding();
	        binding.setUrl(fromModelBinding.getUrl());
	        // The heading defaults to true when no heading metadata exists. In migration
	        // configurations, an artifact without title or primary text is also forced to be a
	        // heading. Otherwise the metadata value is used.
	        if (isHeading != null) {
	        	if (importHelper.hasTitleOrPrimaryText(artifact) == true || !importData.getConfig().isMigrationConfiguration()) {
	        		binding.setHeading(isHeading);
	        	} else {
	        		binding.setHeading(true);
	        	}
	        } else {
	        	binding.setHeading(true);
	        }		        
            // The bound artifact comes from the core spec-object reference in extended metadata
            // when there is one, and otherwise from the mapped value's bound artifact. The bound
            // identifier is looked up from whichever URI was chosen.
            if (specObject.getExtendedMetadata() != null && specObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
        		String coreSpecObjectRef = specObject.getExtendedMetadata().getCoreSpecObjectRef();
				String boundArtifactUri = importData.getIdToURIMapping().get(coreSpecObjectRef);
				binding.setBoundArtifact(boundArtifactUri);
				UID uuid = importData.getIdToResourceURIMapping().get(boundArtifactUri);
				binding.setBoundIdentifier(uuid);
        	
            } else {
				MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(specObject.getIdentifier());
		        if (mappedValueForID != null && mappedValueForID.getBoundArtifact() != null) {
		        	String boundArtifactUri = mappedValueForID.getBoundArtifact();
					binding.setBoundArtifact(boundArtifactUri);
					UID uuid = importData.getIdToResourceURIMapping().get(boundArtifactUri);
					binding.setBoundIdentifier(uuid);
		        }            	
            }
	       
	    } else {
	    	Binding root = existingModuleStructure.getRoot();
	    	if (!root.getUrl().equals(existingBinding.getParentBinding())) { // artifact not at root level
	    		
				// see if artifact is in valid place in the structure
	    		Binding oldParent = existingModuleStructure.getStructure().find(existingBinding.getParentBinding());
	    		if (oldParent != null) {
	    			oldParent.getChildren().remove(existingBinding);
	    		}
	    		root.addChild(existingBinding);
	    	}
	    	
	    	if (existingBinding.isHeading() != null && isHeading != null) {
	    		existingBinding.setHeading(isHeading);
	    	}
	    }
	    return binding;
	}
	
	/**
	 * Prepares one existing-hierarchy spec object for the batch. It decides the heading state and
	 * applies type preservation and fixups. Then it queues a creation, an update or a
	 * moved-artifact creation, or reports the object as unchanged.
	 */
	private void updateArtifactInModule(Specification specification, Module module, IModuleStorage storage, SpecObject specObject, List<SpecObjectUpdateInformation> artifactsISRs) throws RRSException, IOException, Exception{
	
		String reqifid = specObject.getIdentifier();
		
		boolean isHeading = importHelper.isHeading(specObject);
						
		Artifact artifact = specObject.getArtifactModel(importData.getPackage());
		setArtifactUrlToMappedUriOrWrappedResourceUri(artifact, reqifid);
		// Headings are decided in order: the helper's answer; then forced true in migration
		// configurations when the artifact has no title and no primary text; then forced false
		// whenever the object holds a table value, which overrides both.
		if (isHeading == false) {
			if (importHelper.hasTitleOrPrimaryText(artifact) == false && importData.getConfig().isMigrationConfiguration()) {
				isHeading = true;
			}
		}

		if(specObject.hasTableValue()) {
			isHeading = false;
		}
		
		// When the package forbids type changes for existing artifacts, the stored revision's
		// first type replaces the incoming type list. Any failure is logged and leaves the
		// incoming types unchanged.
		boolean preserveType = specObject.isExistingResource() && importData.getPackage().shouldRestrictArtifactsChangingType();
		
		// keep the artifact type of the existing revision
		if(preserveType){
			try{						
			String version = importCommand.getContext().getVersion(artifact.getUrl());
				if(version != null)
				{
						// Repositories without 06 awareness use the OAuth storage parameters for
						// the CHECK. The others need explicit configuration, change-set,
						// precondition and item values.
						if(!RepositoryVersion.is06Aware()) {
							IStorageService.CHECK.create(importCommand.getContext().getOauthStorageParams().setURI(version)).execute();
						} else {
							Storage06Params storageParams = Storage06Params.builder()
					    			.configurationUri(Storage06Params.makeConfigSpecForUri(importCommand.getContext().getConfiguration()))
					    			.changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
					    			.changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
									.precondition(Storage06Params.noPreconditionGiven())
					    			.uri(version)
					    			.item(Storage06Params.CHECK_RETRIEVE_ITEM)
					    			.build();
							IStorageService.CHECK.create(storageParams).execute();
						}
				Artifact previousArtifactRevision = storage.getModuleArtifact(artifact.getUrl(), false, false, false);
						
				artifact.getOfTypeList().clear();
				artifact.addOfType(previousArtifactRevision.getOfTypeList().get(0));				
				}
			} catch (Exception e) {
				logger.error("Exception thrown when setting artifact type for type update restrictions");
			}
		}
				
		// The result says whether the primary text was filled from the title. It is passed on to
		// the helper's change detection.
		boolean setPrimaryTextFromTitle = fixupArtifact(artifact, specObject, isHeading);
		
		// New objects are queued for creation only when creation is allowed. Otherwise they get an
		// OK status and are not created.
		if (specObject.isExistingResource() == false) {
			if(importData.getConfig().getAllowArtifactCreation()) {
				addNewArtifact(specification, specObject, artifact, storage, artifactsISRs);
			} else {
				importCommand.addOKStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__401, "Artifacts", specObject.getIdentifier(), specObject.getLongName(), null, null, importCommand.summaryStatus);
			}
		} else {
			String urlForIdentifier = importCommand.getUrlForIdentifier(reqifid);
			Binding binding = getBindingFromArtifact(artifact, urlForIdentifier, isHeading); 
			Artifact updatedArtifact = null;
			ModuleData moduleData = new ModuleData();
			// An unmapped object's binding only gets its bound-artifact details and skips change
			// detection, so it is always put.
			if (importCommand.isUnmapped(reqifid)) { 
				updatedArtifact = setBoundArtifactAndBoundIdentifier(specObject, binding);
			} else {
				updatedArtifact = updateArtifactOrWrappedResourceIfChanged(specObject,
						urlForIdentifier, hasWrappedResource(reqifid),
						setPrimaryTextFromTitle, module, binding, moduleData);
			}
			// Three outcomes: a change is put as an update; no change is reported as unchanged;
			// and an artifact that moved from another module is created here under a newly
			// reserved URI.
			if (moduleData.artifactMovedModules == false && updatedArtifact != null) {
				putUpdatedArtifact(updatedArtifact, moduleData.previousRevision, specification, specObject, storage, artifactsISRs);
			} else if (moduleData.artifactMovedModules == false){
				reportArtifactAsUnchanged(specObject, urlForIdentifier);
			} else {
				addMovedArtifact(specification, specObject, artifact, storage, artifactsISRs);
			}
			
		}
	}
	
	
	/**
	 * The wrapped-resource URI wins when present. For example, an id present in both tables gets
	 * the wrapped URI, and an id present in neither gets null.
	 */
	private void setArtifactUrlToMappedUriOrWrappedResourceUri(Artifact artifact, String reqifid) {
		String wrappedUri = importData.boundWrappedResourceIdToURIMapping.get(reqifid);
		String reservedUri = importData.getIdToURIMapping().get(reqifid);
		artifact.setUrl(wrappedUri == null ? reservedUri : wrappedUri);		
	}

	
	/**
	 * Records the heading flag in extended metadata when the object is a heading but has no such
	 * entry yet. An empty heading value defined on the object also lets the fixer treat the
	 * artifact as a heading.
	 */
	private boolean fixupArtifact(Artifact artifact, SpecObject specObject, boolean isHeading) throws IOException, Exception {    		
		if (isHeading && !importHelper.isHeadingInExtendedMetadata(specObject)) {
        	specObject.getOrCreateExtendedMetadata().setHeading(true);
        }		
        boolean setHeading = isHeading || importHelper.hasEmptyHeadingValueDefined(specObject);
        
        return importHelper.getArtifactImportFixer().fixupArtifact(artifact, specObject, null, true, setHeading);
	}

	
	/**
	 * Builds the binding from the artifact's model at the identifier URL and stamps the heading
	 * flag decided by the caller.
	 */
	private Binding getBindingFromArtifact(Artifact artifact, String urlForIdentifier, boolean isHeading) {
		final Model model = artifact.getModel();           		
		Binding binding = Binding.fromModel(model, urlForIdentifier);        		        
        binding.setHeading(isHeading);	
		return binding;
	}
	
	/**
	 * Copies the core spec object's URL and resource id onto the binding. This does nothing when
	 * the object has no core reference that maps to a URL. The same binding instance is returned.
	 */
	private Binding setBoundArtifactAndBoundIdentifier(SpecObject specObject, Binding binding) {
		String coreSpecObjectRef = 
				specObject.getExtendedMetadata() == null ? 
						null : specObject.getExtendedMetadata().getCoreSpecObjectRef();
		String coreSpecObjectUrl = importCommand.getUrlForIdentifier(coreSpecObjectRef);
		if (coreSpecObjectUrl != null) {
			binding.setBoundArtifact(coreSpecObjectUrl);
			UID uuid = importData.getIdToResourceURIMapping().get(coreSpecObjectUrl);
			binding.setBoundIdentifier(uuid);
		}
		return binding;
	}
	
	/**
	 * Checks the artifact first. Only when the artifact has no change and a wrapped resource
	 * exists is the wrapped resource checked and, if changed, updated. The spec object is set on
	 * the helper only for the artifact check. A null result means neither changed.
	 */
	private Artifact updateArtifactOrWrappedResourceIfChanged(SpecObject specObject, String urlForIdentifier,
			boolean hasWrappedResource, boolean setPrimaryTextFromTitle, Module parentModule, 
			Binding binding, ModuleData moduleData) {
		importHelper.setSpecObject(specObject);
		Artifact updatedArtifact = importHelper.updateModuleArtifactIfChanged(binding, urlForIdentifier, setPrimaryTextFromTitle, parentModule, moduleData);
		importHelper.setSpecObject(null);
		if (updatedArtifact == null && hasWrappedResource) { // so check if wrapped resource has an update 
			String wrappedResourceId = specObject.getExtendedMetadata().getWrappedResourceID();
			String wrappedResourceUri = importData.getUriForID(wrappedResourceId);
			binding.setWrappedResourceUrl(wrappedResourceUri);
			if (importHelper.isWrappedResourceChanged(binding, urlForIdentifier)) {
				updatedArtifact = importHelper.updateWrappedModuleResourceIfChanged(binding, urlForIdentifier, 
						setPrimaryTextFromTitle, parentModule, moduleData);
			}
		}
		return updatedArtifact;
	}
	
	/**
	 * True exactly when the wrapped-resource table has an entry for this ReqIF id.
	 */
	private boolean hasWrappedResource(String reqifid) {
		String wrappedUri = importData.boundWrappedResourceIdToURIMapping.get(reqifid);
		if (wrappedUri != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * An artifact that moved in from another module gets a fresh URI, falling back to its current
	 * mapped URL if reservation fails, and is then queued like any new artifact.
	 */
	private void addMovedArtifact(Specification specification, SpecObject specObject, Artifact artifact, IModuleStorage storage, List<SpecObjectUpdateInformation> artifactsISRs ) {
		String uri = reserveAndMapUri(specObject);
		if (uri == null) {
			logger.debug("failed to reserve a URI for a moved artifact");
			uri = importCommand.getUrlForIdentifier(specObject.getIdentifier());
		}
		artifact.setUrl(uri);
		addNewArtifact(specification, specObject, artifact, storage, artifactsISRs);
	}
	
	/**
	 * Reserves one URI decorated for a binding or wrapper, records it as the identifier's mapping,
	 * and returns the URL read back from that mapping. It returns null when the service reserves
	 * nothing.
	 */
	private String reserveAndMapUri(SpecObject specObject) {
		String uri = null;
		
		String reqifid = specObject.getIdentifier();
		
		IReserveURIService reserveUriService = (IReserveURIService) Activator.getInstance().getService(IReserveURIService.class);
		Decoration decoration = getDecorationForModuleArtifact(specObject);
		List<String> reserveURIs = reserveUriService.reserveURIs(1, decoration, RRCConstants.Service.Resources.getFrontingUrl(), null);
		if (reserveURIs != null && reserveURIs.isEmpty() == false) {
			String newUri = reserveURIs.get(0);
		
			importCommand.updateMappingsForNewResource(reqifid, newUri, null);
			uri = importData.getIdToURIMapping().get(reqifid);
		}
		
		return uri;
	}
	
	/**
	 * Objects with a wrapped-resource id get a wrapper decoration. All others, including those
	 * without extended metadata, get a binding decoration.
	 */
	private Decoration getDecorationForModuleArtifact(SpecObject specObject) {
		Decoration decoration = Decoration.BINDING;
		if (specObject.getExtendedMetadata() != null
				&& specObject.getExtendedMetadata().getWrappedResourceID() != null) {
			decoration = Decoration.WRAPPER;
		}
		
		return decoration;
	}
	
	
	/**
	 * Queues creation of one module artifact. A wrapper whose core artifact already has a wrapper
	 * is handled at once, by updating mappings and moving it to the folder, with nothing queued.
	 * Any other wrapper is queued as an internal PUT tied to its core URI. A plain artifact is
	 * queued as a POST. RRSExceptions become artifact errors, and other exceptions are only
	 * logged.
	 */
	private void addNewArtifact(Specification specification, SpecObject specObject, Artifact artifact, IModuleStorage storage, List<SpecObjectUpdateInformation> artifactsISRs) {
		try {
			
			IServiceRequest isr = null;
			String artifactOrWrappedResourceUri = importData.boundWrappedResourceIdToURIMapping.get(specObject.getIdentifier());
			if (artifactOrWrappedResourceUri == null) {
				artifactOrWrappedResourceUri = importData.getIdToURIMapping().get(specObject.getIdentifier());				
			}
		
	
			importCommand.removeSystemPropertiesInOrderToUpdate(artifact, importCommand.getContext());
			Model artifactJenaModel = artifact.getModel();
					
			try {	
				if (specObject.getExtendedMetadata() != null &&
						specObject.getExtendedMetadata().getWrappedResourceID() != null) {
					
					String coreSpecObjectIdentifier = specObject.getExtendedMetadata().getCoreSpecObjectRef();
										
					if (coreSpecObjectIdentifier != null && 
							importData.existingWrapperResourcesList.contains(coreSpecObjectIdentifier)) {
						
						String coreArtifactUri = importData.getIdToURIMapping().get(coreSpecObjectIdentifier);
						
						if (coreArtifactUri != null) {
							// The core artifact URI is reduced with getBaseUri before the mappings
							// are updated.
							coreArtifactUri = RequestUtils.getBaseUri(coreArtifactUri, false);
						}
						
						importHelper.updateMappingsAndMoveToFolder(specification, specObject, coreArtifactUri, artifactOrWrappedResourceUri, storage, null);
					} else {
						Map.Entry<IServiceRequest, MappingParameters> isr2 = importHelper.prepareISRforInternalPut(artifactJenaModel, null, artifactOrWrappedResourceUri);
						SpecObjectUpdateInformation shui = new SpecObjectUpdateInformation(specObject, isr2.getKey(), specification, storage, false, artifactOrWrappedResourceUri);	
						shui.setCoreArtifactUri(artifactOrWrappedResourceUri);
		                shui.setMappingParameters(isr2.getValue());
						artifactsISRs.add(shui);
									
					}
				} else {

					isr = importHelper.prepareISRforPost(artifactJenaModel, artifact.getUrl(), null);

					SpecObjectUpdateInformation shui = new SpecObjectUpdateInformation(specObject, isr, specification, storage, false, artifactOrWrappedResourceUri);
					artifactsISRs.add(shui);
				}				

			} catch (RRSException e) {
					reportErrorImportingArtifact(e, specObject.getIdentifier());
			}
		} catch (Exception e) {
				logger.error(e.getMessage(), e);	
		}
	}
	
	/**
	 * Queues an internal PUT of an updated artifact against its previous revision. The request is
	 * marked as an update (true), unlike creations. Artifacts whose URL is blocked by
	 * shouldPreventArtifactReinstantiation are skipped silently.
	 */
	private void putUpdatedArtifact(Artifact artifact, Resource previousRevision, Specification specification, SpecObject specObject, IModuleStorage storage, List<SpecObjectUpdateInformation> artifactsISRs) throws UnsupportedEncodingException, Exception {
			
		String uri = importCommand.getUrlForIdentifier(specObject.getIdentifier()); 
		if(!importCommand.shouldPreventArtifactReinstantiation(uri)) {
			importCommand.removeSystemPropertiesInOrderToUpdate(artifact, importCommand.getContext());
			removeAttrValuesNotInArtifactType(artifact);
			
			Model artifactJenaModel = artifact.getModel();	
			Map.Entry<IServiceRequest, MappingParameters> isr2 = importHelper.prepareISRforInternalPut(artifactJenaModel, previousRevision, uri);
			SpecObjectUpdateInformation shui = new SpecObjectUpdateInformation(specObject, isr2.getKey(), specification, storage, true, null);
			shui.setMappingParameters(isr2.getValue());
			artifactsISRs.add(shui);
		}
	}
	
	/**
	 * Delegates attribute validation to the helper with a fresh, empty attribute cache, so nothing
	 * is reused between artifacts. Failures are logged and the artifact is written as-is.
	 */
	private void removeAttrValuesNotInArtifactType(Artifact artifact) {
		HashMap<String, HashMap<String, Object>> attributeMap = new HashMap<String, HashMap<String, Object>>();
		try {
			importHelper.ensureArtifactModelAttributesAreValid(artifact, attributeMap, importData.getProjectUri());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Unchanged artifacts still count toward the import total, so progress reaches the full count
	 * even when nothing is written.
	 */
	private void reportArtifactAsUnchanged(SpecObject specObject, String uri) {
		importCommand
				.addInfoStatus(
						RRSNLS.getNLS(ReqIFServiceMessages.class)
								.ReqIfImportArtifactsCommand_91,
						new String[] { "Type", "ReqIF Identifier", "name", "URI" },
						new String[] { "Artifact",
								specObject.getIdentifier(),
								specObject.getLongName(), uri },
						importCommand.specObjectStatus);			
		importData.incrementImportCount();
	}
	
	/**
	 * Differs from reportErrorImportingArtifact only in the type label, "Modules" rather than
	 * "Artifacts". Both report to specObjectStatus.
	 */
	private void reportErrorImportingModule(RRSException e, String reqifid) {
		String errorMsg = e.getErrorCodeAndLocalizedMessage();
		importCommand
				.addErrorStatus(
						RRSNLS.bind(RRSNLS.getNLS(
								ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_64,
								new Object[] { errorMsg }), null, new String[] { "Type", "ReqIF Identifier" },
								new String[] { "Modules", reqifid },
								importCommand.specObjectStatus);
	}

	private void reportErrorImportingArtifact(RRSException e, String reqifid) {
		String errorMsg = e.getErrorCodeAndLocalizedMessage();
		importCommand
				.addErrorStatus(
						RRSNLS.bind(RRSNLS.getNLS(
								ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_64,
								new Object[] { errorMsg }), null, new String[] { "Type", "ReqIF Identifier" },
								new String[] { "Artifacts", reqifid },
								importCommand.specObjectStatus);
	}
	
	/**
	 * Returns the URI of the tag whose title exactly equals tagString, with case mattering; if
	 * several match, the last one wins. When none matches, a public tag is created through a bulk
	 * request in its own mapping change set, which is committed afterwards. The URI is then taken
	 * from the bulk response.
	 */
	private String checkTagForExistence(String tagString) {
		String tagUri = null;
		
		List<IServiceRequest> actions = Lists.newArrayList();
		Map<IServiceRequest, MappingParameters> requestToMapParams = new HashMap<IServiceRequest, MappingParameters>();
		TagParams tagParams = new TagParams();						
		tagParams.setProjectContext(importData.getProjectUri());
		tagParams.setConfigurationUri(importCommand.getContext().getConfiguration());
		tagParams.setComponent(importCommand.getContext().getComponentUri());
		tagParams.setPreauthorizedUser();
		tagParams.setURI(RRCConstants.Service.Tags.getFrontingUrl());
		IServiceResponse retrieveResponse = ITagService.RETRIEVE_ALL_TAGS.execute(tagParams);
		
		
		InputStream stream = (InputStream)retrieveResponse.getAdapter(InputStream.class);
		Tags allTags = TagUtil.deserializeTags(stream);
		boolean isTagExists = false;
		for (Tag t : allTags.getTag()) {
			if (tagString.equals(t.getTitle())){
				isTagExists = true;
				tagUri = t.getAbout();
			}
		}
		if (!isTagExists) {
			Tag newTag = new Tag();
			newTag.setScope(Scope.PUBLIC);
			newTag.setTitle(tagString);
			tagParams.setStream(StreamUtil.toStream(TagUtil.serializeTag(newTag).getBytes()));
			MappingParameters mp = null;
				

				IMappingService mappingService = (IMappingService) ServiceManager
						.getService(this, IMappingService.class);
				
				// The mapping parameters are initialised from the tag parameters, so the change
				// set is created for the same project, configuration and component.
				mp = (MappingParameters) tagParams.init(new MappingParameters());
				mp.setPreauthorizedUser();
				String changeset = mappingService.createMappingChangeSet(mp);
	
				mp.setMappingChangeSet(changeset);
	
				tagParams.setMappingChangeSet(changeset);
			

			IServiceRequest serviceRequest = ITagService.CREATE_TAG.create(tagParams);
			requestToMapParams.put(serviceRequest, mp);
			actions.add(serviceRequest);	
			
			// assign attributes and values to CoreParams  
			CoreParams bulkParams = (CoreParams) importCommand.getContext().getStorageParams().init(new CoreParams());
			bulkParams.setDontVersion(true);
			Collection<IServiceExchange> responses = CoreServices.bulk(bulkParams, actions);
			
			for (IServiceExchange ex : responses) { 
				tagUri = ex.getResponse().getServerPathURI();
				MappingParameters responseMappingParams = requestToMapParams
						.get(ex.getRequest());

				IMappingService commitMappingService = (IMappingService) ServiceManager
						.getService(this, IMappingService.class);

				commitMappingService.commit(responseMappingParams);
			}								
		}
		return tagUri;
	}

	
	/**
	 * Builds one TAG_RESOURCES request per non-null URL. On 06-aware repositories each request
	 * gets its own mapping change set, which is committed once its response arrives. The total
	 * count rises per request and the import count per response, so progress stays balanced.
	 * Failures on single resources become tag-association errors and do not stop the others.
	 */
	private void applyTagsToMissingArtifacts(String tagUri, List<String> missingArtifactsUris) {
		TagParams tagParams = new TagParams();
		List<IServiceRequest> actions = Lists.newArrayList();
		Map<IServiceRequest, MappingParameters> requestToMapParams = new HashMap<IServiceRequest, MappingParameters>();
		for (String urlForResource : missingArtifactsUris) {
			try {
				if (urlForResource != null) {
					tagParams = new TagParams();
					tagParams.setTags(new String[] {tagUri});
					tagParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
					tagParams.setProjectContext(importData.getProjectUri());
					tagParams.setResourceURL(urlForResource);
					tagParams.setScope(Scope.PUBLIC);
					tagParams.setPreauthorizedUser();
					tagParams.setConfigurationUri(importCommand.getContext().getConfiguration());
					MappingParameters mp = null;
					if (RepositoryVersion.is06Aware()) {
		
						IMappingService mappingService = (IMappingService) ServiceManager
								.getService(this, IMappingService.class);
										
						mp = (MappingParameters) tagParams.init(new MappingParameters());
							
						mp.setPreauthorizedUser();
			
						String changeset = mappingService.createMappingChangeSet(mp);
							
						mp.setMappingChangeSet(changeset);
			
						tagParams.setMappingChangeSet(changeset);
						tagParams.setComponent(importCommand.getContext().getComponentUri());
					}
								
					IServiceRequest serviceRequest = ITagService.TAG_RESOURCES.create(tagParams);
					actions.add(serviceRequest);
					if (RepositoryVersion.is06Aware()) {
						requestToMapParams.put(serviceRequest, mp);
					}
					importData.increaseTotalCount(1);
				}
			}
			catch (Exception e) {
				importCommand
				.addErrorStatus(NLS.bind(RRSNLS.getNLS(
						ReqIFServiceMessages.class)
						.ReqIfImportArtifactsCommand_46, e.getMessage()), null, new String[] { "Type", "ReqIF Identifier" },
						new String[] { "Tag Associations", tagUri },
						importCommand.tagAssociationStatus);
			}
		}
		// Progress text is updated only when there is at least one request to send.
		if (!actions.isEmpty()) {
			importCommand.updateWork(RRSNLS.getNLS(ReqIFServiceMessages.class)
					.ReqIfImportArtifactsCommand_47);
		}
		
				
				
		// The bulk call uses the import context's parameters and runs even when no requests were
		// built.
		Collection<IServiceExchange> responses = CoreServices.bulk(importCommand.getContext().getParams().as(CoreParams.class), actions);
		for (IServiceExchange ex : responses) { 				
			try {
				importData.incrementImportCount();
				if (RepositoryVersion.is06Aware()) {
					MappingParameters mp =  requestToMapParams.get(ex.getRequest());
					IMappingService mappingService = (IMappingService) ServiceManager
							.getService(this, IMappingService.class);
					
					mappingService.commit(mp);
				}
			} catch (RuntimeException e) {	
				importCommand.addErrorStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_46, e.getMessage()), null,				
						new String[] {"Type", "ReqIF Identifier"}, new String[] {"Tag Associations", tagUri} , importCommand.tagAssociationStatus);
								
			}
		}				
	}
	
	/**
	 * Does nothing; all update work in this class is done by updateModule and the methods it
	 * calls.
	 */
	@Override
	public void prepare() {
	}


	/**
	 * Does nothing; this command has no separate preview output.
	 */
	@Override
	public void preview() {
	}


	/**
	 * Does nothing; updates are applied by updateModule, not by this hook.
	 */
	@Override
	public void execute() {
	}	
}
