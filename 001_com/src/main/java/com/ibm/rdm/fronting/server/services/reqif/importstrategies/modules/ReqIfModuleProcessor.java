/*
 * Imports the specifications of a ReqIF package as modules. processModules resets the counters in
 * importData, creates the shared tableArtifactsForMove list and then calls processModule once per
 * specification. processModule builds a new module from the specification's hierarchy when no URL
 * is mapped for its identifier, and otherwise updates the module already stored. Artifacts,
 * bindings and mappings are written through importHelper and importCommand. Each specification
 * that completes adds to specificationImportCount, and processModules compares that count with the
 * number of specifications to pick the summary status. Most failures are logged or recorded as
 * status entries; a specification that ends with no module URL throws ReqIfFailedException and
 * stops the loop.
 */
package com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules;

import com.google.common.base.Optional;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.reqif.CoreSpecObject;
import com.ibm.rdm.fronting.server.common.reqif.IFolderable;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExtension;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.util.CreatedModule;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.common.xhtml.RrsRichTable;
import com.ibm.rdm.fronting.server.common.xhtml.RrsRichTableDataEntry;
import com.ibm.rdm.fronting.server.common.xhtml.XhtmlTableContext;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.ValidationException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingFinder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.structure.IModuleStructureStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.permissions.PermissionsUtil;
import com.ibm.rdm.fronting.server.services.reqif.classes.ArtifactInfo;
import com.ibm.rdm.fronting.server.services.reqif.classes.ArtifactInfoList;
import com.ibm.rdm.fronting.server.services.reqif.classes.ModuleData;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfFailedException;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportArtifactImporter;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.IReserveURIService;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.services.vvc.IMappingChangesetExecutor;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingChangeSetExecutor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * One instance serves one import run: the command, the artifact helper and the common data are
 * fixed at construction, and every method reads or writes the id-to-URI maps, counts and status
 * collections they hold.
 */
public class ReqIfModuleProcessor implements IModuleProcessor {

	/**
	 * Logs through the ReqIF package logger, so module messages and performance timings appear
	 * with the rest of the package import output.
	 */
	private static final PerfLog.Logger logger = ReqIfPackage.logger;
	
	/**
	 * Holds the package being imported, its config, the id-to-URI and id-to-resource maps, the
	 * bound-artifact sets and the total and imported counters that the methods here update.
	 */
	private ReqIfImportCommonData importData;
	/**
	 * Used to resolve identifiers to URLs, to test whether an identifier is unmapped, to update
	 * mappings and to add every OK, info, warning and error status entry.
	 */
	private ReqIfImportArtifactsCommand importCommand;
	/**
	 * Does the artifact-level work: fixing up models, writing them with internal PUT and POST
	 * calls, checking whether they changed, and placing artifacts in folders.
	 */
	private ReqIfImportArtifactImporter importHelper;

	/**
	 * Incremented once for each specification whose module was written, recreated, or found
	 * unchanged or updated in structure; processModules compares it with the number of
	 * specifications to decide between the OK and the error summary.
	 */
	int specificationImportCount = 0;

	/**
	 * Only stores the collaborators; no import work runs until processModules is called.
	 */
	public ReqIfModuleProcessor(ReqIfImportArtifactsCommand theCommand, ReqIfImportArtifactImporter artifactImporter, ReqIfImportCommonData theData) {
		importCommand = theCommand;
		importHelper = artifactImporter;
		importData = theData;
	}

	/**
	 * Imports one specification and returns the ReqIF identifiers of the specification and of
	 * every spec object placed in its module, including those whose later writes failed. The
	 * new-module path builds bindings with updateSpecHierarchy and creates them in one call; the
	 * update path rewrites the artifacts and then the stored structure through updateModule. Both
	 * paths then move table cells, record mappings for the created bindings and report progress.
	 * Throws ReqIfFailedException when no module URL was obtained.
	 */
	public Set<String> processModule(Specification specification, IProjectTypeSystem projectTypeSystem, IModuleStorage storage, Folder rootFolder) throws ReqIfFailedException {
		@SuppressWarnings("hiding")
		Set<String> moduleArtifacts = new HashSet<String>();
		
		// Runs first so that a folder remembered in the mapping exists again before a module
		// recreated below is placed into it.
		restoreModuleFolderIfNecessary(specification, rootFolder);
		
		// Need to set this to recreate in order for the resource URI to be reported even in the case of an
		// exception.
		specification.setResourceUri(storage.getPlaceHolderUrl());
		// Added before any step that can fail, so the returned set always names the module itself.
		moduleArtifacts.add(specification.getIdentifier());

		// We need to see if we need to set the Title or Description explicitly
		try {
			// Finds the specification value whose type reference maps, through the import id
			// mapping, to the project's well-known Title attribute definition; the first match
			// wins and the loop stops. Any exception, such as one from a missing definition, is
			// logged by the catch below and the import goes on without the title marked.
			String attDefUri = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
			if (attDefUri != null) {
				for (SpecObjectValue value : specification.getSpecObjectValues()) {
					String curr = importData.getIdMappingForImport().getPrimaryUriForID(value.getTypeRef());
					if (curr != null && curr.equals(attDefUri)) {
						specification.setTitleAttributeDefinition(value.getTypeRef());
						break;
					}
				}
			}

			// Same search for the well-known Description definition; it runs after the title
			// search and is skipped if that search threw, because both share one try block.
			attDefUri = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description).getUrl();
			if (attDefUri != null) {
				for (SpecObjectValue value : specification.getSpecObjectValues()) {
					String curr = importData.getIdMappingForImport().getPrimaryUriForID(value.getTypeRef());
					if (curr != null && curr.equals(attDefUri)) {
						specification.setDescriptionAttributeDefinition(value.getTypeRef());
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		// Builds the module model from the specification's values in the package; this object is
		// later created, updated, or read for its bindings at the end of the method.
		Module module = specification.getArtifactModel(importData.getPackage());

		// Cleared so the folder is decided only by setModuleAssetFolderForModuleCreator,
		// setModuleAssetFolderForRecreateIfNecessary or the server's choice, and not by whatever
		// the package model carried.
		module.setAssetFolder(null);
		
		try {
			// Fixes the model as a Module-format artifact with no spec object; a failure is logged
			// and the raw model is used.
			importHelper.fixupArtifact(module, null, specification, RRMType.ArtifactFormats.Module, false, false);
		} catch (Exception e1) {
			logger.error(e1.getMessage(), e1);
		}

		// We need to determine if this respresents a new spec or an existing one. We do this by asking
		// the import command for the mappings.

		boolean changed = false;
		// A mapped URL means an earlier import created this module, so the update path runs; a
		// null URL sends the specification through the creation path below.
		String urlForIdentifier = importCommand.getUrlForIdentifier(specification.getIdentifier());
		boolean isUpdate = false;
		boolean isUnmapped = false;
		String moduleUrl = null;
		if (urlForIdentifier != null) {
			isUpdate = true;
			specification.setExistingResource(true);
			moduleUrl = urlForIdentifier;

			// Registers a content configuration naming this module URL; it is still created, but
			// not stored, when the import has no definition.
			ContentConfiguration contentConfiguration = new ContentConfiguration();
			if (importData.getDefinition() != null) {
				importData.getDefinition().getContentConfigurations().add(contentConfiguration);
			}
			contentConfiguration.setModule(moduleUrl);

			ModuleData moduleData = new ModuleData();
			Module updateArtifactIfChanged = null;
			// For a mapped module a null result from updateArtifactIfChanged is taken to mean
			// nothing changed, and moduleData is filled for the PUT below. An unmapped module is
			// taken as is and flagged, so it is recreated rather than updated.
			if (!importCommand.isUnmapped(specification.getIdentifier())) {
				updateArtifactIfChanged = (Module) importHelper.updateArtifactIfChanged(module, urlForIdentifier, true, false, false, null,
						moduleData);
			} else {
				updateArtifactIfChanged = module;
				importCommand.debugRemappingResource(moduleUrl);
				isUnmapped = true;
			}
			if (updateArtifactIfChanged != null) {
				changed = true;
				// System properties are stripped before the model is written back, whether it is
				// sent by PUT or recreated by POST.
				importCommand.removeSystemPropertiesInOrderToUpdate(updateArtifactIfChanged, importCommand.getContext());

				HashMap<String, HashMap<String, Object>> attributeMap = new HashMap<String, HashMap<String, Object>>();
				try {
					// Validation failures are only logged; the write below still runs with
					// whatever the model holds.
					importHelper.ensureArtifactModelAttributesAreValid(importCommand.getContext(), updateArtifactIfChanged, attributeMap,
							importData.getProjectUri());
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}

				Model artifactJenaModel = updateArtifactIfChanged.getModel();

				// A recreated module must keep its old numeric identifier: it is read from the
				// id-to-resource map under the module URL and added as an integer-typed value of
				// the well-known Identifier attribute. With no entry the value passed is null.
				if (isUnmapped) {
					// set DC terms identifer
					final AttributeDefinition dcTermsIdentifierResource = projectTypeSystem
							.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier);
					// return the DCTerms.identifier as the Module ID/Identifier
					String dcTermsIdentifierAttr = dcTermsIdentifierResource.getUrl();

					String moduleIdentifier = null;
					if (importData.getIdToResourceURIMapping().get(moduleUrl) != null) {
						moduleIdentifier = importData.getIdToResourceURIMapping().get(moduleUrl).toString();
					}

					// Makes sure the attribute definition resource exists in the Jena model before
					// a value is attached to it.
					if (artifactJenaModel.getResource(dcTermsIdentifierAttr) == null) {
						artifactJenaModel.createResource(dcTermsIdentifierAttr);
					}
					updateArtifactIfChanged.addAttrVal(dcTermsIdentifierAttr, moduleIdentifier, XSDDatatype.XSDinteger);
					// Points the model at the old module URL so the recreated module takes that
					// location back.
					updateArtifactIfChanged.setUrl(moduleUrl);
				}
				try {
					if (!isUnmapped) {
						// Updates in place with a PUT that carries moduleData.previousRevision,
						// the revision read while checking for changes.
						importHelper.internallyPutArtifactModel(artifactJenaModel, moduleData.previousRevision, importData.getProjectUri(),
								urlForIdentifier, urlForIdentifier, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources,
								importCommand.getContext());
					} else {
						// Recreate a deleted artifact.
						String slug = ReqIfImportUtilities.getSlugFromURI(moduleUrl);
						// The slug is taken from the old URI so the recreated module is posted
						// with the same name segment.
						postToRecreateModule(updateArtifactIfChanged, specification, moduleUrl, slug, false);
					}

					// Reached only when the PUT or the recreate returned normally; a failure falls
					// into the catches below and leaves the module uncounted.
					importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_32, "Modules",
							specification.getIdentifier(), specification.getLongName(), moduleUrl, null, importCommand.specificationStatus);
					specificationImportCount++;
				} catch (UnsupportedEncodingException e) {
					logger.error(e.getMessage(), e);
				} catch (RRSException e) {
					// The error text is the error code, then a space and the localized message
					// when there is one; for example code 409 with message "Conflict" gives "409
					// Conflict".
					String errorMsg = new StringBuilder().append(e.getErrorCode()).toString();
					if (e.getLocalizedMessage() != null) {
						errorMsg = new StringBuilder(String.valueOf(errorMsg)).append(" ").append(e.getLocalizedMessage()).toString();
					}
					importCommand.addErrorStatus(RRSNLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[] { errorMsg }), null, new String[] {
							"Type", "ReqIF Identifier" }, new String[] { "Modules", specification.getIdentifier() }, importCommand.specificationStatus);
					logger.error(e.getMessage(), e);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		// Set only on the creation path; updateBulkCreatedArtifactInfo uses it to move bound
		// binary artifacts into the new module's asset folder.
		String assetFolder = null;
		if (!isUpdate) {
			try {
				// A fresh module storage for this context; its binding-URI mode is switched on
				// before generateBindingUrls and createModule use it.
				IModuleStorage moduleStorage = ModuleStorage.create(importCommand.getContext());
				
				// Core artifacts are scheduled and created before any binding is built, so that
				// createArtifactInModuleBulk finds them in usedBoundArtifacts and the id mapping
				// and binds wrappers to them.
				HashSet<String> coreArtifactsList = new HashSet<String>();
				HashMap<String, String> coreArtifactsToCreate = new HashMap<String, String>();
				for (SpecHierarchy specHierarchy : specification.getChildren()) {
					try {
						checkForDuplicateCoreArtifacts(specHierarchy, coreArtifactsList, coreArtifactsToCreate, isUpdate);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
				if (!coreArtifactsToCreate.isEmpty()) {
					createRequiredCoreArtifacts(changed, isUpdate, coreArtifactsToCreate);
				}
							
				// Builds the binding tree under the module in package order; a failure under one
				// top-level hierarchy is logged and the next one is still processed.
				for (SpecHierarchy specHierarchy : specification.getChildren()) {
					try {
						updateSpecHierarchy(module, null, storage, null, specHierarchy, moduleArtifacts);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}

				moduleStorage.setUseBindingUri(true);

				boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
				// Returns a folder only when the system manages module folders and the package has
				// none; otherwise it sets the module's asset folder and returns null.
				String moduleFolder = setModuleAssetFolderForModuleCreator(module, specification, allowSystemToManageModuleFolders);

                                // Without a process area the module takes the one of its parent
                                // folder: the folderable object's parent, or the import's default
                                // folder when that is missing. If the folder has none,
                                // createModule falls back to the project.
                                if (module.getProcessArea() == null) {
					String parentFolder = null;
					IFolderable folderableObject = importData.getPackage().getFolderableObject(module.getId());
					if (folderableObject != null) {
						parentFolder = folderableObject.getParentFolderUri();
					}
					if (parentFolder == null) {
						parentFolder = importCommand.getDefaultFolder();
					}
					 String folderProcessArea = PermissionsUtil.getProcessAreaForFolder(parentFolder, importCommand.getContext().getRestParams());
	                if (folderProcessArea != null) {
	                    module.setProcessArea(folderProcessArea);
	                }
				}
                                
				// Replace the root module url with the generated binding url.
				String initialStructureUrl = module.getRoot().getUrl();
				// generateBindingUrls returns a map keyed by the current URLs, so the root's old
				// URL is the key that gives its generated binding URL.
				module.getRoot().setUrl((String) moduleStorage.generateBindingUrls(module.getRoot()).get(initialStructureUrl));
				
				
				// Recorded before creation: if no folder was chosen here, the server picks one,
				// and that choice is stored in the mapping further down.
				boolean assetFolderSet =  module.getAssetFolder() != null;
				CreatedModule createdModule = createModule(module, moduleStorage, moduleFolder);
				moduleUrl = createdModule.getModule().getUrl();

				// A null URL skips all recording here; the check after the move loop then reports
				// the failure and throws.
				if (moduleUrl != null) {
					ContentConfiguration contentConfiguration = new ContentConfiguration();
					if (importData.getDefinition() != null) {
						importData.getDefinition().getContentConfigurations().add(contentConfiguration);
					}
					contentConfiguration.setModule(moduleUrl);

					final AttributeDefinition dcTermsIdentifierResource = projectTypeSystem
							.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier);
					// The module's numeric identifier comes from its Identifier attribute when
					// present, for example the value "1042" giving 1042; otherwise from the
					// context's last identifier; otherwise by reading the module back with
					// findIDForModule.
					Attribute attrDCtermsID = createdModule.getModule().getAttributeIfExists(dcTermsIdentifierResource.getUrl());
					BigInteger uuid = null;
					if (attrDCtermsID != null) {
						uuid = new BigInteger(attrDCtermsID.getAttrValue());
					} else if (importCommand.getContext().getLastIdentifier() != null) {
						uuid = importCommand.getContext().getLastIdentifier();
					} else {
						uuid = this.findIDForModule(moduleUrl, dcTermsIdentifierResource.getUrl());
					}

					// Maps the specification identifier to the new module URL and its numeric
					// identifier, so later imports see the module as existing.
					importCommand.updateMappingsForNewResource(specification.getIdentifier(), moduleUrl, null, uuid);
					
					if (createdModule.getModule() != null) {
						assetFolder = createdModule.getModule().getAssetFolder();
						specification.setAssetFolderUri(assetFolder);
						// When the server chose the asset folder, it is remembered in the
						// specification's mapping value, the folder is mapped under its own
						// identifier or a generated one, and its title is copied so
						// restoreModuleFolderIfNecessary can rebuild it later.
						if (!assetFolderSet) {
							MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(specification.getIdentifier());
							mappedValueForID.setAssetFolder(assetFolder);

							String id = importHelper.getIDForUri(assetFolder);
							if (id == null) {
								// Cannot find a proper identifer so generate one.
								id = ReqIfImportUtilities.generateAlternateId();
							}
							importCommand.updateMappingsForNewResource(id, assetFolder, null);
							
							IFolderHelper folderHelper = (IFolderHelper)Activator.getInstance().getService(IFolderHelper.class);
							Folder readFolder = folderHelper.readFolder(assetFolder, importCommand.getContext().getConfiguration());
							if (readFolder != null && readFolder.getTitle() != null) {
								MappingValue assetFolderMapping = importData.getIdMappingForImport().getMappedValueForID(id);
								assetFolderMapping.setTitle(readFolder.getTitle());
							}

						}
					}

					specificationImportCount++;
					importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_34, "Modules",
							specification.getIdentifier(), specification.getLongName(), moduleUrl, null, importCommand.specificationStatus);
					
					// add module to folder
					if (importCommand.packageContainsFolders() || !allowSystemToManageModuleFolders) {
						importHelper.addToFolder(specification.getIdentifier(), moduleUrl);
					}
				}
			} catch (Throwable e) { // Catch throwable in order to be  more resilient
				handleModuleExceptions(specification, e);
			}
		} else {

			// With implicit deletes the stored structure is replaced by the package hierarchy;
			// without them existing bindings are kept and package items are moved or added among
			// them. An explicit config value wins; otherwise the value is false when isDOORS()
			// reports true and true for other packages.
			boolean implicitDeletes;
			if (importData.getConfig().getImplicitDeletes() == null) {
				// Determine if reqif/xhtml or DOORS package
				if (importData.isDOORS()) {
					implicitDeletes = false;
				} else {
					implicitDeletes = true;
				}
			} else {
				// Use the value that is in the imported config
				implicitDeletes = importData.getConfig().getImplicitDeletes();
			}
			
			try {				
				boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
				// A module recreated on the update path is put back into a folder under the same
				// folder rule as new modules.
				if (importCommand.isUnmapped(specification.getIdentifier())) {
					if (importCommand.packageContainsFolders() || !allowSystemToManageModuleFolders) {
						importHelper.addToFolder(specification.getIdentifier(), moduleUrl);
					}
				}
			} catch (Throwable e) { // Catch throwable in order to be  more resilient
				handleModuleExceptions(specification, e);
			}
			
			//we need to check if there are any artifacts in the current module thatcurrently
			//exist but have been undeleted (or moved?) and add them back to the module structure
			remapUnmappedModuleIdentifiers(specification);
			
			//Need to determine where to add existing structure if not implicitly deleted
			boolean updated = updateModule(specification, changed, module, moduleArtifacts, implicitDeletes);

			// When the module artifact itself changed, its status and count were already added in
			// the update block above; here an unchanged artifact is counted, with an OK entry if
			// the structure changed and an info entry if nothing did.
			if (!changed) {
				specificationImportCount++;
				if (updated) {
					importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_32, "Modules",
							specification.getIdentifier(), specification.getLongName(), moduleUrl, null, importCommand.specificationStatus);
				} else {
					importCommand.addInfoStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_33, "Modules",
							specification.getIdentifier(), moduleUrl, null, specification.getLongName(), importCommand.specificationStatus);				
				}
			}
		}
		
		// move core objects 
		Iterator<ArtifactInfo> iterator = importData.tableArtifactsForMove.getArtifactInfoList().iterator();
		// tableArtifactsForMove is created once per processModules call and never cleared here, so
		// this loop covers the table cells of every specification processed so far, not only this
		// one.
		while (iterator.hasNext()) {
			ArtifactInfo ai = iterator.next();
			try {
				// Only leaf cells are moved; cells with nested cells stay where they were created.
				if (!ai.isLeaf) {
					continue;
				}
				// Cells whose spec object refers to a core object are placed in the parent folder
				// the package gives for that core object; a failed lookup or move is logged and
				// the next cell is handled.
				SpecObject foundSpecObject = importData.getPackage().getSpecObjectByIdentifier(ai.identifier);
				if (foundSpecObject.getExtendedMetadata() == null || foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() == null) {
					continue;
				}

				// this is a wrapper artifact, move core artifact to original parent folder
				String coreSpecObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
				String parentFolder = importData.getPackage().getParentFolderForIdentifier(coreSpecObjectRef);
				importHelper.addToFolderInternal(ai.url, parentFolder);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		// Reports the failed module with the artifact counts so far and throws; processModules
		// passes the exception on after timing, so later specifications are not imported.
		if (moduleUrl == null) {
			String subject = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_38;
			importCommand.addErrorStatus(subject, null, new String[] { "Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()),
					String.valueOf(importData.getImportCount()) }, importCommand.summaryStatus);
			throw new ReqIfFailedException();
		}

		// In the case where a package does not include folders, if we have a root level folder reference we set an assumption that
		// org structure hierarchy file is present in the package and when modules are imported, we add the module artifact to this folder. If there is
		// no parent folder hreference, then leave the module artifact in the root of the project. If package includes folder information,
		// parent folder is already set in addToFolder function above. 
		boolean shouldAddToFolder = false;
		// True when the package declares a root folder hierarchy with a folder reference;
		// updateBulkCreatedArtifactInfo then files bound artifacts by identifier instead of moving
		// binaries into the asset folder.
		if (importData.getPackage().getRootFolderHierarchy() != null && importData.getPackage().getRootFolderHierarchy().getFolderRef() != null) {
			shouldAddToFolder = true;
		}
		
		// Top-level bindings are paired with the specification's hierarchy children by position:
		// the first binding with the first child and so on; once the children run out, the
		// remaining bindings get null.
		if (module != null) {
			Binding root = module.getRoot();
			List<Binding> children = root.getChildren();
			if (children != null) {
				Iterator<SpecHierarchy> iterator2 = specification.getChildren().iterator();
				for (Binding childBinding : children) {
					SpecHierarchy next = null;
					if (iterator2 != null && iterator2.hasNext()) {
						next = iterator2.next();
					}
					updateBulkCreatedArtifactInfo(shouldAddToFolder, childBinding, next, assetFolder);
				}
			}
		}
		module = null;
		// Advances the progress monitor by one module step.
		importCommand.updateWork(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_41);
		
		return moduleArtifacts;
	}

	/**
	 * Entry point for the module phase. Counters are reset, every specification is imported in
	 * package order, and two summaries are added: one for spec objects and one for specifications.
	 * Returns the union of identifiers returned by processModule.
	 */
	@Override
	public Set<String> processModules(IProjectTypeSystem projectTypeSystem, IModuleStorage storage, Folder rootFolder) throws ReqIfFailedException {
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "processModules");
		try {
			
		// Reset here because updateSpecHierarchy and traverseSpecHierarchyForModuleUpdate add one
		// to the total count per hierarchy node, and the artifact methods add to the import count.
		importData.setImportCount(0);
		importData.setTotalCount(0);
		importData.setMustUpdateWorkStatus(true);

		if (perf.isEnabled()) {
			perf.log("getSpecifications %s", PerfLog.heapMemoryUsed());
		}

		Collection<Specification> specifications = importData.getPackage().getSpecifications();
		// Captured before the loop; the specification summary compares it with
		// specificationImportCount.
		int totalSpecificationImportCount = specifications.size();
		importCommand.updateWork(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_41);

		@SuppressWarnings("hiding")
		Set<String> moduleArtifacts = new HashSet<String>();
		// Must exist before the loop: processModule iterates this list and
		// updateTableSpecHierarchy adds to it.
		importData.tableArtifactsForMove = new ArtifactInfoList();
		for (Specification specification : specifications) {
			moduleArtifacts.addAll(processModule(specification, projectTypeSystem, storage, rootFolder));
		}

		perf.log("specifications loop done");

		// Added only when at least one hierarchy node was seen. A WARNING severity on the spec
		// object status gives a warning summary; any other severity, including an error, gives an
		// OK summary with the total and imported counts.
		if (importData.getTotalCount() > 0) {

			// find out if there was an errored status for specObjects and change summary importstatus accordingly
			int severity = importCommand.specObjectStatus.getSeverity();

			if (severity == IStatus.WARNING) {
				String subject = NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__14, new String[] { String.valueOf(importData.getTotalCount()),
						String.valueOf(importData.getTotalCount()) });
				importCommand.addWarningStatus(subject, null, new String[] { "Total Available", "Total Imported" }, new String[] {
						String.valueOf(importData.getTotalCount()), String.valueOf(importData.getImportCount()) }, importCommand.summaryStatus);
			} else {
				String subject = NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__17, new String[] { String.valueOf(importData.getTotalCount()),
						String.valueOf(importData.getTotalCount()) });
				importCommand.addOKStatus(subject, new String[] { "Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()),
						String.valueOf(importData.getImportCount()) }, importCommand.summaryStatus);
			}
		}

		// For example, with three specifications of which two were counted, the error entry is
		// added with "3" available and "2" imported; three out of three gives an OK entry.
		if (totalSpecificationImportCount > 0) {
			if (specificationImportCount == totalSpecificationImportCount) {
				String subject = NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__20, new String[] { String.valueOf(specificationImportCount),
						String.valueOf(totalSpecificationImportCount) });
				importCommand.addOKStatus(subject, new String[] { "Total Available", "Total Imported" }, new String[] { String.valueOf(totalSpecificationImportCount),
						String.valueOf(specificationImportCount) }, importCommand.summaryStatus);
			} else {
				String errorMsg = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_57;
				importCommand.addErrorStatus(errorMsg, null, new String[] { "Total Available", "Total Imported" }, new String[] {
						String.valueOf(totalSpecificationImportCount), String.valueOf(specificationImportCount) }, importCommand.summaryStatus);
			}
		}

		// Ends the timing with the number of module artifact identifiers as the measured quantity.
		perf.endTiming(moduleArtifacts.size());
		return moduleArtifacts;
		}
		catch (ReqIfFailedException e) {
			throw (ReqIfFailedException) perf.endTiming(logger, e, "processModules");
		}
		catch (OutOfMemoryError e) {
			throw (OutOfMemoryError) perf.endTiming(logger, e, "processModules");
		}
		catch (RuntimeException e) {
			throw (RuntimeException) perf.endTiming(logger, e, "processModules");
		}
	}

	/**
	 * Recreates a module's former asset folder when the mapping remembers one whose identifier is
	 * now unmapped. The folder is rebuilt under the root folder with the title and identifier
	 * stored in the mapping. Nothing happens when the package carries folders, when the system
	 * does not manage module folders, or when no folder was recorded.
	 */
	private void restoreModuleFolderIfNecessary(Specification specification, Folder rootFolder) {
		//
		// Only try and restore this module if the package does not contain folders.
		boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
		if (importCommand.packageContainsFolders() || !allowSystemToManageModuleFolders) {
			return;
		}

		MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(specification.getIdentifier());
		if (mappedValueForID == null || mappedValueForID.getAssetFolder() == null) {
			return;
		}

		String folderIdentifier = importHelper.getIDForUri(mappedValueForID.getAssetFolder());
		boolean unmapped = importCommand.isUnmapped(folderIdentifier);
		if (unmapped) {
			MappingValue mappedValueForFolder = importData.getIdMappingForImport().getMappedValueForID(folderIdentifier);
			String folderName = mappedValueForFolder.getTitle();
			com.ibm.rdm.fronting.server.common.reqif.Folder folder = new com.ibm.rdm.fronting.server.common.reqif.Folder();
			folder.setLongName(folderName);
			folder.setIdentifier(folderIdentifier);
			importCommand.createFolder(folder, rootFolder.getUri());
		}
	}

	/**
	 * Creates the module again at its old name: the slug is sent as a Name header on the shared
	 * request only while createModule runs. The asset folder comes from the usual folder rules, or
	 * from the mapping when those leave it unset. Returns the location reported by the creator.
	 */
	private String postToRecreateModule(Module module, Specification specification, String originalUri, String nameSlug, boolean isModule)
			throws UnsupportedEncodingException, Exception {
		IModuleStorage moduleStorage = ModuleStorage.create(importCommand.getContext());

		Header nameHeader = new BasicHeader("Name", nameSlug);
		// The header is set on the import context's own request, so it must be removed afterwards
		// or later requests in the same import would carry it.
		importCommand.getContext().getRequest().setHeader(nameHeader);

		boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
		// The returned folder is passed on to createModule, which uses it for the process area and
		// as the folder the module is created in.
		String moduleFolder = setModuleAssetFolderForModuleCreator(module, specification, allowSystemToManageModuleFolders);
		//
		// If no asset folder could be set for the recreated module, look it up in the import mapping.
		if (module.getAssetFolder() == null){
			setModuleAssetFolderForRecreateIfNecessary(specification, module);
		}
		
		CreatedModule createdModule = createModule(module, moduleStorage, moduleFolder);
		importCommand.getContext().getRequest().removeHeader(nameHeader);
		if (createdModule.getModule() != null) {
			String assetFolder = createdModule.getModule().getAssetFolder();
			specification.setAssetFolderUri(assetFolder);
		}
		return createdModule.getCreatedModule().getLocation();
	}

	/**
	 * Decides where a module goes. With system-managed folders and no package folders it returns
	 * the folderable object's parent folder or the default folder and leaves the module untouched.
	 * With system-managed folders and package folders it sets the module's asset folder from the
	 * specification's asset folder identifier or the folderable parent, and returns null.
	 * Otherwise it sets the asset folder to the folderable parent or the default folder, logging
	 * failures, and returns null.
	 */
	private String setModuleAssetFolderForModuleCreator(Module module, Specification specification, boolean allowSystemToManageModuleFolders) throws Exception {
		String moduleFolder = null;

		if (allowSystemToManageModuleFolders) {

			if (!importCommand.packageContainsFolders()) {
				IFolderable folderableObject = importData.getPackage().getFolderableObject(specification.getIdentifier());
				if (folderableObject != null) {
					moduleFolder = folderableObject.getParentFolderUri();
				}

				if (moduleFolder == null) {
					moduleFolder = importCommand.getDefaultFolder();
				}
			} else {
				String assetFolderUri = null;
				Optional<String> assetFolderIdentifier = importData.getPackage().getAssetFolderForSpecification(specification.getIdentifier());
				if (assetFolderIdentifier.isPresent()) {
					// The package names the folder by identifier, so it is turned into a URI
					// through the id-to-URI map; an unmapped identifier leaves the asset folder
					// null.
					assetFolderUri = (String) importData.getIdToURIMapping().get(assetFolderIdentifier.get());
				} else {
					IFolderable folderableObject = importData.getPackage().getFolderableObject(specification.getIdentifier());
					if (folderableObject != null) {
						assetFolderUri = folderableObject.getParentFolderUri();
					}
				}
				module.setAssetFolder(assetFolderUri);
			}
		} else {
			try {
				if (importCommand.packageContainsFolders()) {
					IFolderable folderableObject = importData.getPackage().getFolderableObject(specification.getIdentifier());
					if (folderableObject != null) {
						module.setAssetFolder(folderableObject.getParentFolderUri());
					}
				} else {
					module.setAssetFolder(importCommand.getDefaultFolder());
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return moduleFolder;
	}

	/**
	 * Reads the module back from storage by URI within the import's project and returns the first
	 * value of the given identifier attribute as a BigInteger, for example "77" giving 77. Returns
	 * null when the attribute is absent or empty.
	 */
	private BigInteger findIDForModule(final String moduleUri, final String identifierTypeUri) {
		ArtifactParams params = (ArtifactParams) importCommand.getContext().getRestParams().init(new ArtifactParams());
		params.setURI(moduleUri);
		params.setProjectContext(importData.getProjectUri());
		params.setConceptUri(moduleUri);
		IServiceRequest serviceRequest = IStorageService.RETRIEVE.create(params);
		IServiceResponse response = serviceRequest.execute();
		Model model = (Model) response.getAdapter(Model.class);
		Module module = Module.fromModel(model, moduleUri);
		List<Attribute> attributes = module.getAttributesIfExist(identifierTypeUri);
		if (attributes != null && attributes.size() > 0) {
			String id = ((Attribute) attributes.get(0)).getAttrValue();
			if (id != null) {
				return new BigInteger(id);
			}
		}
		return null;
	}

	/**
	 * Creates the module through a ModuleCreator, running the creation as a callable given to a
	 * MappingChangeSetExecutor built from the mapping service and the import context. Before
	 * creating, a module without a process area gets the folder's process area, or the project URI
	 * when there is no folder or the folder has none.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private CreatedModule createModule(final Module module, IModuleStorage moduleStorage, String moduleFolder2) throws Exception {
		final IModuleCreator moduleCreator = createModuleCreator(importCommand.getContext(), moduleStorage);

		IMappingService mappingService = (IMappingService) Activator.getInstance().getService(IMappingService.class);
		IMappingChangesetExecutor<CreatedModule> mappingCS = (IMappingChangesetExecutor) new MappingChangeSetExecutor(mappingService, importCommand.getContext());
    	// A final copy of the parameter is needed because the anonymous Callable below can only
    	// capture final locals.
    	final String moduleFolder = moduleFolder2;
		Callable<CreatedModule> createModule = new Callable<CreatedModule>() {
			@Override
			public CreatedModule call() throws Exception {
				if (module.getProcessArea() == null) {
					if (moduleFolder == null) {
						module.setProcessArea(importData.getProjectUri());
					} else {
						String folderProcessArea = PermissionsUtil.getProcessAreaForFolder(moduleFolder, importCommand.getContext().getRestParams());
						if (folderProcessArea != null) {
							module.setProcessArea(folderProcessArea);
						} else {
							module.setProcessArea(importData.getProjectUri());
						}
					}
				}
				return moduleCreator.createModule(module, moduleFolder, importData.getProjectUri());
			}
		};

		return (CreatedModule) mappingCS.execute(createModule);
	}

	/**
	 * Uses a NullProgressMonitor, so module creation does not report progress on its own; the
	 * import reports progress through importCommand instead.
	 */
	private IModuleCreator createModuleCreator(InternalHttpExecutionContext httpContext, IModuleStorage moduleStorage) {
		return ModuleCreator.create(httpContext, moduleStorage, new NullProgressMonitor());
	}

	/**
	 * Recursively turns one hierarchy node of a new module into a binding. The total count grows
	 * for every node, including one whose spec object is missing, which only adds an error status
	 * and skips that subtree. Each binding is attached to its parent binding, or to the module at
	 * the top level, and the spec object's identifier is added to moduleArtifacts.
	 */
	private void updateSpecHierarchy(Module module, Binding parentBinding, IModuleStorage storage, SpecObject parentSpecObject, SpecHierarchy specHierarchy,
			Set<String> moduleArtifacts) throws Exception {
		importData.setTotalCount(importData.getTotalCount() + 1);
		String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();

		SpecObject specObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);

		if (specObject == null) {
			String errorMsg = NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_59, specHierarchyObjectRef);

			importCommand.addErrorStatus(errorMsg, null, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Modules", module.getId() },
					importCommand.specificationStatus);
		} else {
			Binding newBinding = createArtifactInModuleBulk(module, storage, parentBinding, null, specObject, moduleArtifacts);

			if (parentBinding != null) {
				parentBinding.addChild(newBinding);
			} else {
				module.addChild(newBinding);
			}

			if (specObject.getIdentifier() != null) {
				moduleArtifacts.add(specObject.getIdentifier());
			}

			// In a migration import an internal table node becomes a table: each nested node is
			// posted as a cell artifact, the cells form an RrsRichTableDataEntry tree, and the
			// table binding's primary text is replaced by the generated table XHTML. Its children
			// are not bound into the module, hence the early return.
			if (specHierarchy.isTableInternal() && importData.getConfig().isMigrationConfiguration()) {
				RrsRichTableDataEntry dataEntry = new RrsRichTableDataEntry();
				dataEntry.setUrl(newBinding.getUrl());
				// The cell-width attribute identifier is looked up once from the package and
				// cached in importData for every later table.
				if (importData.tableCellAttrDefIdentifier == null || importData.tableCellAttrDefIdentifier.isEmpty()) {
					importData.tableCellAttrDefIdentifier = importData.getPackage().getAttrDefExtensionIdentifierFromSameAs("http://galbenia.net/ns/rm/doors/internal/attribute#tableCellWidth");
				}
				for (SpecHierarchy nestedSpecHierarchy : specHierarchy.getChildren()) {
					updateTableSpecHierarchy(dataEntry, nestedSpecHierarchy);
				}

				RrsRichTable richTable = new RrsRichTable();
				updateTableArtifact(newBinding, dataEntry, richTable);
				return;
			}

			for (SpecHierarchy specObjectChild : specHierarchy.getChildren()) {
				updateSpecHierarchy(module, newBinding, storage, specObject, specObjectChild, moduleArtifacts);
			}
		}
	}

	/**
	 * Builds the binding for one spec object of a new module. The artifact URL starts as the bound
	 * wrapped resource URI when one exists, else the reserved URI. For an existing resource it
	 * checks for changes; otherwise it creates a binding at the reserved URI and, for wrappers,
	 * binds and writes the core artifact. Returns null when an existing resource was found
	 * unchanged.
	 */
	private Binding createArtifactInModuleBulk(Module module, IModuleStorage storage, Binding parentBinding, String parentBindingUrl, SpecObject foundSpecObject,
			Set<String> moduleArtifacts) throws RRSException, IOException, Exception {
		Binding binding = null;
		Artifact artifact = foundSpecObject.getArtifactModel(importData.getPackage());
		String reservedUri = null;
		String wrappedUri = importData.boundWrappedResourceIdToURIMapping.get(foundSpecObject.getIdentifier());
		reservedUri = importData.getUriForID(foundSpecObject.getIdentifier());
		if (wrappedUri != null) {
			artifact.setUrl(wrappedUri);
		} else {
			artifact.setUrl(reservedUri);
		}

		// Do we have anyone specified as a header attribute?
		// The simple way of solving this would have been to see if at specHierarchy level if it is a heading
		// specHierarchy.isHeading()
		// but older files do not carry this, so we need to handle them as well.
		String typeRef = foundSpecObject.getTypeRef();
		String objectHeadingAtt = (String) importData.getTypeToHeadingAttributeMap().get(typeRef);
		boolean isHeading = false;
		boolean hasEmptyHeadingValueDefined = false;
		boolean hasPrimaryText = false;
		if (foundSpecObject.getExtendedMetadata() != null) {
			isHeading = foundSpecObject.getExtendedMetadata().isHeading();
		}
		// Only types that declare a heading attribute are inspected, and only when the metadata
		// did not already mark a heading: an empty heading value sets hasEmptyHeadingValueDefined,
		// a non-empty one lets checkXhtmlHeadingValue decide, and a value of the type's primary
		// text attribute sets hasPrimaryText.
		if (!isHeading && objectHeadingAtt != null) {
			// We also need to do this:
			// If we have a primary text defined then no need to add a binding heading since there
			// will (hopefully) be a header somewhere in the xhtml
			String primaryTextIDForType = importHelper.getPrimaryTextIDForType(foundSpecObject.getTypeRef());
			for (SpecObjectValue specObjectValue : foundSpecObject.getSpecObjectValues()) {
				if (objectHeadingAtt.equals(specObjectValue.getTypeRef())) {
					// We found the attribute that corresponds to a heading.
					// Now we need to check the value in case it is empty or not.
					if (specObjectValue.getValue() == null || specObjectValue.getValue().length() <= 0) {
						hasEmptyHeadingValueDefined = true; // Empty heading value
					} else {
						isHeading = importCommand.checkXhtmlHeadingValue(specObjectValue);
					}
				} else {
					if (primaryTextIDForType != null && primaryTextIDForType.equals(specObjectValue.getTypeRef())) {
						hasPrimaryText = true;
					}
				}
			}
		}

		// As written, setHeading is true when isHeading is true or an empty heading value was
		// found, whether or not primary text exists. It only steers fixupArtifact; the binding's
		// heading flag below uses isHeading.
		boolean setHeading = false;
		if (isHeading) {
			setHeading = true;
		} else if (hasEmptyHeadingValueDefined && !hasPrimaryText) {
			setHeading = true;
		} else if (hasEmptyHeadingValueDefined && hasPrimaryText) {
			setHeading = true;
		}

		RRMType.ArtifactFormats formats = importHelper.setArtifactFormatsValueFromSpecObject(foundSpecObject);

		importHelper.fixupArtifact(artifact, foundSpecObject, null, formats, true, setHeading);

		// Adds default values from the imported attribute definitions; the returned flag is not
		// used here.
		insertDefaultValue(artifact, foundSpecObject);

		String urlForIdentifier = importCommand.getUrlForIdentifier(foundSpecObject.getIdentifier());
		boolean isUpdate = false;
		// An existing resource is checked for changes. A changed artifact gets a binding at the
		// reserved URI; a deleted one, reported through moduleData.artifactNotFound, drops to the
		// creation path; an unchanged one gets no binding.
		if (foundSpecObject.isExistingResource()) {
			isUpdate = true;
			ModuleData moduleData = new ModuleData();
			Artifact updateArtifactIfChanged = null;
			if (!importCommand.isUnmapped(foundSpecObject.getIdentifier())) {
				updateArtifactIfChanged = importHelper.updateArtifactIfChanged(artifact, urlForIdentifier, false, true, false, null, moduleData);
			} else {
				updateArtifactIfChanged = artifact;
				importCommand.debugRemappingResource(urlForIdentifier);
			}

			if (updateArtifactIfChanged != null) {
				Model model = artifact.getModel();
				artifact.setUrl(reservedUri);
				binding = Binding.fromModel(model, reservedUri);
				binding.setHeading(isHeading);

				importCommand.removeSystemPropertiesInOrderToUpdate(updateArtifactIfChanged, importCommand.getContext());
			} else if (moduleData.artifactNotFound) {
				// Try to recreate artifact since it was deleted.
				isUpdate = false;
			} else {
				artifact.setUrl(reservedUri);
			}
		}

		// artifact does not exist so try and examine if we need to create wrapper
		if (!isUpdate) {
			Model model = artifact.getModel();
			artifact.setUrl(reservedUri);
			binding = Binding.fromModel(model, reservedUri);
			try {
				binding.setId(artifact.getId());
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
			if (isHeading) {
				binding.setHeading(true);
			}
			// A wrapper spec object with a known bound wrapped resource URI is bound to that core
			// artifact. Its numeric identifier comes from the id-to-resource map, and the model is
			// written to the core URI with PUT. It is marked existing because the wrapped resource
			// may come from another package.
			if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getWrappedResourceID() != null) {
				String coreWrapperResourceUri = importData.boundWrappedResourceIdToURIMapping.get(foundSpecObject.getIdentifier());

				if (coreWrapperResourceUri != null) {
					importData.boundWrappedResourceIdToURIMapping.remove(coreWrapperResourceUri);

					binding.setBoundArtifact(coreWrapperResourceUri);
					BigInteger uuid = (BigInteger) importData.getIdToResourceURIMapping().get(coreWrapperResourceUri);
					binding.setBoundIdentifier(uuid);
					// the wrapped resource may have originated in a different package, so we can't just rely on
					// isExistingResource here.
					foundSpecObject.setExistingResource(true);
					try {
						importHelper.internallyPutArtifactModel(model, null, importData.getProjectUri(), coreWrapperResourceUri, coreWrapperResourceUri,
								HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());
					} catch (RRSException e) {
						// On a failed PUT the error is logged and reported, and the wrapped
						// artifact and both identifiers' mappings are removed so that no
						// half-imported wrapped artifact stays referenced.
						String errorMsg = new StringBuilder().append(e.getErrorCode()).toString();
						if (e.getLocalizedMessage() != null) {
							errorMsg = new StringBuilder(String.valueOf(errorMsg)).append(" ").append(e.getLocalizedMessage()).toString();
						}
						logger.error(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_77, errorMsg), e);

						importCommand.addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_77, errorMsg), null, new String[] { "Type",
								"ReqIF Identifier", "URI" },
								new String[] { "Artifacts", foundSpecObject.getIdentifier(), coreWrapperResourceUri }, importCommand.specObjectStatus);

						if (foundSpecObject.getExtendedMetadata() != null) {
							String wrappedResourceID = foundSpecObject.getExtendedMetadata().getWrappedResourceID();

							// we have a deffered wrapper case, so didn't get a reserved ID for
							// the wrapped artifact.
							if (wrappedResourceID != null) {
								String wrappedResourceURI = (String) importData.getIdToURIMapping().get(wrappedResourceID);
								if (wrappedResourceURI != null) {
									try {
										// delete the wrapped artifact since it
										// wasn't imported and we don't want to
										// leave dangling wrapped artifacts
										ArtifactParams params = (ArtifactParams) importCommand.getContext().getStorageParams().as(ArtifactParams.class);
										params.setURI(wrappedResourceURI);
										params.setBindingFinder(new BindingFinder(storage));

										IServiceRequest delete = IArtifactService.DELETE.create(params);

										delete.execute();

										// in theory if we managed to create the
										// artifact in the first place we should
										// now be able to delete it, but if the
										// delete does ever fail we lose this
										// mapping. But, if this were to fail
										// then we would have failed on the
										// create in the first place anyway.
										importData.getIdToURIMapping().remove(wrappedResourceID);
										importData.getIdMappingForImport().removeMappingForID(wrappedResourceID);

										importData.getIdToURIMapping().remove(foundSpecObject.getIdentifier());
										importData.getIdMappingForImport().removeMappingForID(foundSpecObject.getIdentifier());
									} catch (RRSException e1) {
										// Only logged, since we are in an error state already
										logger.error(e1.getMessage(), e1);
									}
								}
							}
						}
					}
				}
			}

			// A wrapper whose core object was already created or bound earlier binds to that core
			// object's primary URI and numeric identifier instead of getting a core artifact of
			// its own.
			if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
				if (importData.usedBoundArtifacts.contains(foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef())) {
					String boundUri = importData.getIdMappingForImport().getPrimaryUriForID(foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef());
					if (boundUri != null) {
						binding.setBoundArtifact(boundUri);

						BigInteger uuid = (BigInteger) importData.getIdToResourceURIMapping().get(boundUri);
						binding.setBoundIdentifier(uuid);
					}
				}
			}
		}
		return binding;
	}
	
	/**
	 * For a module being updated, reports every unmapped spec object and core object through
	 * debugRemappingResource. Any hierarchy node whose spec object is unmapped is then added back
	 * to the stored module structure before updateModule runs.
	 */
	private void remapUnmappedModuleIdentifiers(Specification specification) {
		HashSet<String> specObjectsIds = new HashSet<String>();
		HashSet<String> coreObjectIds = new HashSet<String>();	
		HashSet<String> specHierarchyIdsToUpdate = new HashSet<String>();	
		for (SpecHierarchy specHierarchy : specification.getChildren()) {
			collectIdentifiersInSpecHierarchy(specHierarchy, specObjectsIds, coreObjectIds, specHierarchyIdsToUpdate);
		}

		for (  String id : coreObjectIds){
			if (importCommand.isUnmapped(id)){
				importCommand.debugRemappingResource(importCommand.getUrlForIdentifier(id));
			}
		}

		for (  String id : specObjectsIds){
			if (importCommand.isUnmapped(id)){
				importCommand.debugRemappingResource(importCommand.getUrlForIdentifier(id));
			}
		}

		if (!specHierarchyIdsToUpdate.isEmpty()){
			addRemovedToModuleStructure(specification, specHierarchyIdsToUpdate);
		}
	}

	/**
	 * Updates an existing module in four steps: create required core artifacts, write each spec
	 * object's artifact, rebuild the bindings against the stored module structure, and write all
	 * bindings back when the structure is considered updated. Returns whether the structure was
	 * updated; any Throwable is reported through handleModuleExceptions and gives false.
	 */
	private boolean updateModule(Specification specification, boolean changed, Module module, @SuppressWarnings("hiding") Set<String> moduleArtifacts, boolean implicitDeletes){
		try {
	
			IModuleStorage moduleStorage = ModuleStorage.create(importCommand.getContext());
			
			HashSet<String> coreArtifactsList = new HashSet<String>();
			HashMap<String, String> coreArtifactsToCreate = new HashMap<String, String>();
			for (SpecHierarchy specHierarchy : specification.getChildren()) {
				try {
					// Scheduling runs with isUpdate true, so createRequiredCoreArtifacts does not
					// skip standalone core objects that are already in usedBoundArtifacts.
					checkForDuplicateCoreArtifacts(specHierarchy, coreArtifactsList, coreArtifactsToCreate, true);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			if (!coreArtifactsToCreate.isEmpty()) {
				createRequiredCoreArtifacts(changed, true, coreArtifactsToCreate);
			}
			
			// This first pass writes artifacts only; it fills the mappings and core references
			// that the structure pass below reads.
			for (SpecHierarchy specHierarchy : specification.getChildren()) {
				String urlForIdentifier = importCommand.getUrlForIdentifier(specification.getIdentifier());
				try {
					traverseSpecHierarchyForModuleUpdate(specification, module, null, urlForIdentifier, moduleStorage, specHierarchy, moduleArtifacts);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			
			String moduleUri = importCommand.getUrlForIdentifier(specification.getIdentifier());
			Map<String, String> headers = new HashMap<String, String>();
			String jfsContext = importCommand.getContext().getProjectContext();
			if (jfsContext != null) {
				// The project context is sent as the owning-context header so the structure is
				// read within the right project.
				headers.put("net.galbenia.jfs.owning-context", jfsContext);
			}
			
			IInternalExecutionService internalExecutionService = (IInternalExecutionService) Activator.getInstance().getService(IInternalExecutionService.class);
			InternalHttpExecutionContext getModuleCommandContext = internalExecutionService.createCommandContextForGet(RRCConstants.Service.Resources, moduleUri, headers,
					internalExecutionService.getCorrelationIdFromRequest(importCommand.getContext().getRequest()), importCommand.getContext().getConfiguration());
			IModuleStorage storage = ModuleStorage.create(getModuleCommandContext);
			IModuleStructureStorage moduleStructureStorage = storage.getModuleStructureStorage();
			// The structure is read through a separate GET context built for the module URI;
			// getBindingForSpecObject searches and, without implicit deletes, changes this object.
			Module existingModuleStructure = moduleStructureStorage.getModuleStructure(moduleUri, true);
			// A deep copy taken before the structure pass, so the comparison below is made against
			// the children as stored rather than as changed by that pass.
			List<Binding> existingChildren = existingModuleStructure.getRoot().deepCopy().getChildren();
			
			ArrayList<Binding> children = new ArrayList<Binding>();
			
			for (SpecHierarchy specHierarchy : specification.getChildren()) {
				String urlForIdentifier = importCommand.getUrlForIdentifier(specification.getIdentifier());
				try {
					// Each top-level node yields a binding whose children have been rebuilt or
					// reordered by traverseSpecHierarchyToUpdateModuleStructure; a failure for one
					// node is logged and the rest continue.
					Binding childBinding = traverseSpecHierarchyToUpdateModuleStructure(module, null, urlForIdentifier, moduleStorage, specHierarchy, moduleArtifacts, existingModuleStructure, implicitDeletes);
					children.add(childBinding);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			
			boolean updated = false;
			Binding updatedRoot = null;
			// With implicit deletes the root's children become exactly the package's top-level
			// bindings, and the module counts as updated when they differ from the stored list
			// under List.equals, or when there were no stored children and there are new ones.
			// Without implicit deletes the changed stored root is always written.
			if (implicitDeletes) {
				updatedRoot = existingModuleStructure.getRoot();
				if (existingChildren != null) {
					updated = !existingChildren.equals(children);
				} else {
					updated = !children.isEmpty();
				}
				updatedRoot.setChildren(children);
				existingModuleStructure.setRoot(updatedRoot);
			} else {
				updatedRoot = existingModuleStructure.getRoot();
				// if not implicit deletes this will always be dirty
				updated = true;
			}
			
			boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();

			// we have to update module config for this module
			String moduleFolder = null;
			if (allowSystemToManageModuleFolders) {
	
				if (!importCommand.packageContainsFolders()) {
					IFolderable folderableObject = importData.getPackage().getFolderableObject(specification.getIdentifier());
					if (folderableObject != null) {
						moduleFolder = folderableObject.getParentFolderUri();
					}
	
					if (moduleFolder == null) {
						moduleFolder = importCommand.getDefaultFolder();
					}
				}
			} else {
				// When the system does not manage module folders, the asset folder is cleared if
				// the package brings its own folder structure, or set to the default folder
				// otherwise; failures are logged at debug level.
				try {
					if (importCommand.packageContainsFolders()) {
						// package contains new structure
						module.setAssetFolder(null);
					} else {
						module.setAssetFolder(importCommand.getDefaultFolder());
					}
				} catch (Exception e) {
					logger.debug(e.getMessage(), e);
				}
			}
	
			storage.setUseBindingUri(true);
			IModuleUpdater moduleUpdater = ModuleUpdater.create(importCommand.getContext(), new NullProgressMonitor());
			// The whole binding tree under the root is written in one call, and only when a change
			// was detected.
			if (updated) {
				moduleUpdater.updateAllModuleBindings(updatedRoot, jfsContext, false, false);
			}
			
			return updated;
		} catch (Throwable e) { // Catch throwable in order to be  more resilient
			handleModuleExceptions(specification, e);
		}
		return false;
	}
	
	/**
	 * Walks a hierarchy tree and schedules core objects to create, mapping each core identifier to
	 * the identifier of the spec object that refers to it. A core object present in the package is
	 * always scheduled, and a later reference replaces the earlier one's value. A core object
	 * absent from the package is only recorded the first time; from its second reference on it is
	 * scheduled if it has no URL yet. For example, wrappers A and B referring to an unmapped
	 * absent core C give C mapped to B.
	 */
	private void checkForDuplicateCoreArtifacts (SpecHierarchy specHierarchy, HashSet<String> coreArtifactsList, HashMap<String, String> coreArtifactsToCreate, boolean isUpdate) {
		String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
		if (specHierarchyObjectRef != null) {
			SpecObject foundSpecObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
			if (foundSpecObject != null && foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
				String coreSpecObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
				SpecObject coreSpecObject = importData.getPackage().getSpecObjectByIdentifier(coreSpecObjectRef);

				if (coreSpecObject != null) {
					coreArtifactsToCreate.put(coreSpecObjectRef, foundSpecObject.getIdentifier());
				} else if (coreArtifactsList.contains(coreSpecObjectRef)) {
					String urlForIdentifier = importCommand.getUrlForIdentifier(coreSpecObjectRef);
					boolean coreArtifactAlreadyExists = urlForIdentifier != null;
					if (!coreArtifactAlreadyExists) {
						coreArtifactsToCreate.put(coreSpecObjectRef, foundSpecObject.getIdentifier());
					}
				} else {
					coreArtifactsList.add(coreSpecObjectRef);
				}
			}
		}
		List<SpecHierarchy> children = specHierarchy.getChildren();
		for (SpecHierarchy childSpecHierarcy : children) {
			checkForDuplicateCoreArtifacts(childSpecHierarcy, coreArtifactsList, coreArtifactsToCreate, isUpdate);
		}
	}

	/**
	 * Turns a data entry tree into a table model at the table binding's URL, renders it as XHTML,
	 * and sets that text on every attribute of the binding that is the primary text.
	 */
	private void updateTableArtifact(Binding tableBinding, RrsRichTableDataEntry dataEntry, RrsRichTable table) throws Exception {
		table.create(tableBinding.getUrl(), dataEntry);
		XhtmlTableContext tableContext = new XhtmlTableContext();
		String newPrimaryText = tableContext.createTableXhtml(table);

		List<Attribute> attrValList = tableBinding.getAttrValList();
		for (Attribute attribute : attrValList) {
			if (attributeIsTablePrimaryText(attribute)) {
				attribute.setAttrValue(newPrimaryText);
			}
		}
	}

	/**
	 * An attribute counts as primary text when its definition equals the project's primary text
	 * definition URI directly, or when it is a package identifier that the import maps to that
	 * URI.
	 */
	private boolean attributeIsTablePrimaryText(Attribute attribute) {
		boolean isTablePrimaryText = false;
		String attributeDefinition = attribute.getAttrDef();
		if (attributeDefinition != null) {
			if (attributeDefinition.equals(importData.primaryTextAttDefUri)) {
				isTablePrimaryText = true;
			} else {
				String urlForIdentifier = importCommand.getUrlForIdentifier(attribute.getAttrDef());
				if (urlForIdentifier != null && urlForIdentifier.equals(importData.primaryTextAttDefUri)) {
					isTablePrimaryText = true;
				}
			}
		}
		return isTablePrimaryText;
	}
	
	/**
	 * Rebuilds one node of an existing module structure and returns its binding, or null with an
	 * error status when the spec object is missing. The binding comes from
	 * getBindingForSpecObject, and the node's children are processed first.
	 */
	private Binding traverseSpecHierarchyToUpdateModuleStructure(Module module, Binding parentBinding, String parentBindingUrl,
		IModuleStorage storage, SpecHierarchy specHierarchy,@SuppressWarnings("hiding") Set<String> moduleArtifacts, Module existingModuleStructure, boolean implicitDeletes) throws Exception {
		String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
		
		SpecObject foundSpecObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
		
		if (foundSpecObject == null) {
			importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_59, null, null, null,
                    importCommand.specObjectStatus);
		
		} else {
			if (foundSpecObject.getIdentifier() != null) {
				moduleArtifacts.add(foundSpecObject.getIdentifier());
			}

			Binding newBinding = getBindingForSpecObject(parentBinding, foundSpecObject, existingModuleStructure, implicitDeletes);
			
			String bindingUri = null;
			if (foundSpecObject.getIdentifier() != null) {
				bindingUri = importCommand.getUrlForIdentifier(foundSpecObject.getIdentifier());
			}
			
			List<Binding> addedBindings = new ArrayList<Binding>();

			for (SpecHierarchy nestedSpecHierarchy : specHierarchy.getChildren()) {
				Binding child = traverseSpecHierarchyToUpdateModuleStructure(module, newBinding, bindingUri, storage, nestedSpecHierarchy, moduleArtifacts, existingModuleStructure, implicitDeletes);
				addedBindings.add(child);
				}
			// Without implicit deletes the children were already attached by
			// getBindingForSpecObject, so only their order is fixed: a package child found before
			// the previous one's index is moved to that index. For example, children [X, B, A]
			// with package order A then B: A at index 2 sets the previous index to 2, B at index 1
			// is removed and inserted at 2, giving [X, A, B].
			if (!implicitDeletes) {
				// Keep the children in the order in which they appear in the package
				List<Binding> childBindingList = newBinding.getChildren();
				int previousChildIndex = -1;
				for (Binding childBinding : addedBindings) {
					int childIndex = childBindingList.indexOf(childBinding);
					if (childIndex < 0) {
						continue;
					}
					if (previousChildIndex >= 0 && childIndex < previousChildIndex) {
						if (childIndex < previousChildIndex) {
							childBindingList.remove(childIndex);
							childBindingList.add(previousChildIndex, childBinding);
						}
					} else {
						previousChildIndex = childIndex;
					}										
				}
			} else {
				// With implicit deletes the children are replaced by the package children alone,
				// and an empty list is stored as null.
				if (addedBindings.isEmpty()){
					addedBindings = null;
				}
				newBinding.setChildren(addedBindings);
			}			
			return newBinding;
		}
		return null;
	}

	/**
	 * After a module is written, walks its bindings alongside the hierarchy, pairing children by
	 * position, and records what was created. Each binding's URL is mapped to its spec object with
	 * an OK status. A bound core artifact is recorded in the mappings and placed either by
	 * identifier under the package folder hierarchy or, for bound binary resources, in the
	 * module's asset folder.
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

		// add mapping for wrapper artifact if it was just created
		if (foundSpecObject != null) {
			importCommand.updateMappingsForNewResource(foundSpecObject.getIdentifier(), createdBindingUrl, null);
			importCommand.updateWork(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_65, 4);

			String subject = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_66;
			importCommand.addOKStatus(subject, "Artifacts", foundSpecObject.getIdentifier(), foundSpecObject.getLongName(), createdBindingUrl, null,
					importCommand.specObjectStatus);
		}

                // add mapping for core artifact if it was just created
                // update the non-content id to uri mapping
		if (boundArtifact != null) {
			// With a core reference the core identifier is marked used and mapped to the bound
			// artifact with its numeric identifier; otherwise the bound artifact is mapped under
			// an identifier taken from its URI, or a generated one, and the spec object's mapping
			// value remembers it.
			String coreObjectRef = null;
			if (foundSpecObject != null) {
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
				
				// addToFolder receives the core identifier when there is one, or the spec object's
				// own identifier otherwise; failures are logged.
				if (addToFolder) {
					try {
						if (coreObjectRef == null) {
							coreObjectRef = foundSpecObject.getIdentifier();
						}
						String artifactUrl = boundArtifact;
						importHelper.addToFolder(coreObjectRef, artifactUrl);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				
				} else if (assetFolder != null && importData.boundWrappedResourceIdToURIMapping.containsValue(boundArtifact)) {
					// collect moves for all binary artifacts (images, etc) which
					// were only added to the set of assets. they may be
					// referenced by xhtml elements in multiple
					// artifacts/modules, so simply put them here in the modules
					// immediate assets folder, so we don't guess which
					// artifacts/module folder would be an appropriate place for
					// them to live.
					String artifactUrl = boundArtifact;
					try {
						importHelper.addToFolderInternal(artifactUrl, assetFolder);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			}

		}
		// Child bindings are paired with the hierarchy's children by position; when the hierarchy
		// has fewer children, or none, the extra bindings are visited with null and only their
		// bound artifact handling is skipped.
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
	
	/**
	 * Used only when recreating a module: it restores the asset folder stored in the
	 * specification's mapping, and leaves the module untouched when nothing was stored.
	 */
	private void setModuleAssetFolderForRecreateIfNecessary (Specification specification, Module module) {
		MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(specification.getIdentifier());
		if (mappedValueForID != null && mappedValueForID.getAssetFolder() != null) {
				String assetFolder = mappedValueForID.getAssetFolder();
				module.setAssetFolder(assetFolder);
		}
	}

	/**
	 * Recursively creates one table cell and its nested cells. Each cell artifact is posted,
	 * wrapped in a data entry with its URL and, when the package gives one, its width parsed as an
	 * integer, for example "120" giving 120. It is then added under the parent entry and to
	 * tableArtifactsForMove, marked as a leaf when it has no children. A cell whose post failed is
	 * skipped together with its nested cells.
	 */
	private void updateTableSpecHierarchy(RrsRichTableDataEntry parentDataEntry, SpecHierarchy specHierarchy) throws Exception {
		String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
		SpecObject specObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
		
		ArtifactInfo artifactInfo = createArtifactFromSpecObject(specObject);
		if (artifactInfo != null) {
			RrsRichTableDataEntry dataEntry = new RrsRichTableDataEntry();
			dataEntry.setUrl(artifactInfo.url);
			String cellWidth = importData.getPackage().getSpecObjectValueForType(specObject.getIdentifier(), importData.tableCellAttrDefIdentifier);
			if (cellWidth != null && !cellWidth.isEmpty()) {
				dataEntry.setEntryWidth(Integer.parseInt(cellWidth));
			}
			parentDataEntry.addChild(dataEntry);

			for (SpecHierarchy nestedSpecHierarchy : specHierarchy.getChildren()) {
				updateTableSpecHierarchy(dataEntry, nestedSpecHierarchy);
			}
			if (specHierarchy.getChildren().size() == 0) {
				artifactInfo.isLeaf = true;
			}
			importData.tableArtifactsForMove.add(artifactInfo);
		}
	}
	
	/**
	 * Posts a spec object as a standalone artifact named by its identifier's slug and returns its
	 * identifier and new URL, or null when the post throws RRSException. Each call also adds a
	 * new, module-less content configuration to the definition when there is one.
	 */
	private ArtifactInfo createArtifactFromSpecObject(SpecObject specObject) throws Exception {
		Artifact artifact = specObject.getArtifactModel(importData.getPackage());
		RRMType.ArtifactFormats formats = importHelper.setArtifactFormatsValueFromSpecObject(specObject);
		ArtifactInfo artifactInfo = null;
		importHelper.fixupArtifact(artifact, specObject, null, formats, false, false);

		Model artifactJenaModel = artifact.getModel();
		try {
			String slug = importHelper.getSlugFromIdentifier(specObject.getIdentifier());
			String result = importHelper.internallyPostArtifactModel(artifactJenaModel, importData.getProjectUri(), HttpContentTypes.RdfXml.getMimeType(),
					RRCConstants.Service.Resources, importCommand.getContext(),  "http://emptyAboutUrlWorkaround", slug, false);
			artifactInfo = new ArtifactInfo(specObject.getIdentifier(), result);
		} catch (RRSException e) {
			// Ignored; no artifact info is returned.
		}
		ContentConfiguration artifactsContentConfiguration = null;
		if (artifactsContentConfiguration == null) {
			artifactsContentConfiguration = new ContentConfiguration();
			if (importData.getDefinition() != null) {
				importData.getDefinition().getContentConfigurations().add(artifactsContentConfiguration);
			}
		}
		return artifactInfo;
	}
	
	/**
	 * First, writing pass of updateModule: recursively counts each node, reports progress, adds
	 * the spec object's identifier to moduleArtifacts, and writes the artifact through
	 * updateArtifactInModuleBulk. The returned binding and the node's mapped URL are passed to the
	 * children. A missing spec object only adds an error status and skips its subtree.
	 */
	private void traverseSpecHierarchyForModuleUpdate(Specification specification, Module module, Binding parentBinding, String parentBindingUrl,
			IModuleStorage storage, SpecHierarchy specHierarchy, @SuppressWarnings("hiding") Set<String> moduleArtifacts)	throws Exception {
		importData.setTotalCount(importData.getTotalCount() + 1);
		String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
		
		SpecObject foundSpecObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
		
		importCommand.updateWork(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_68, 4);
		
		if (foundSpecObject != null) {
		
			if (foundSpecObject.getIdentifier() != null) {
				moduleArtifacts.add(foundSpecObject.getIdentifier());
			}

		    Binding newBinding = updateArtifactInModuleBulk(specification, module, storage, parentBinding, parentBindingUrl, foundSpecObject, moduleArtifacts);

			String bindingUri = null;
		    if (foundSpecObject.getIdentifier() != null) {
		    	bindingUri = importCommand.getUrlForIdentifier(foundSpecObject.getIdentifier());
		    }
	 	    for (SpecHierarchy nestedSpecHierarchy : specHierarchy.getChildren()) {
	 	    	traverseSpecHierarchyForModuleUpdate(specification, module, newBinding,  bindingUri, storage, nestedSpecHierarchy, moduleArtifacts);
	 	    }
		} else {
			importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_59, null, null, null,
                    importCommand.specObjectStatus);
		}
	}

	/**
	 * Adds default values from the imported attribute definitions to an artifact, but only for
	 * definitions that belong to the spec object's type and have no value on the artifact yet.
	 * Wrapped resources get no defaults. Returns true when at least one value was added.
	 */
	private boolean insertDefaultValue(Artifact artifact, SpecObject specObject) {
		// Wrapped resources are not artifacts until setup is complete. So no defaults for them!
		if (specObject.getExtendedMetadata() != null && specObject.getExtendedMetadata().getWrappedResourceID() != null
				&& !specObject.getExtendedMetadata().getWrappedResourceID().isEmpty()) {
			return false;
		}

		// Checked before the type lookup and timing, so imports with no defaults pay nothing per
		// artifact.
		if (importData.getImportedAttributeDefinitionsWithDefaultValues().isEmpty()) {
			return false;
		}

		ReqIfPackage pkg = importData.getPackage();
		long nsStart = pkg.prfInsertDefaultValue.start();

		SpecObjectType type = pkg.getSpecObjectTypeByIdentifier(specObject.getTypeRef());
		if (type == null) {
			logger.errorf("insertDefaultValue no SpecObjectType found for ref %s", specObject.getTypeRef());
			return false;
		}
		boolean warned = false;
		int added = 0;
		for (com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition importedAttDef : importData.getImportedAttributeDefinitionsWithDefaultValues()) {

			//
			// Have we have seen "importedAttDef" in our target "type"?
			//
			com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition specObjAttDef = type.getAttrDefByIdentifier(importedAttDef.getIdentifier());
			if (specObjAttDef != null) {
				// Presence is checked by attribute definition location, so a value already taken
				// from the package is never overwritten by a default.
				if (!artifactContainsAttributeDefAtLocation(artifact, importedAttDef.getLocation())) {
					// Scalar types take the first default value as a literal; dates get none; an
					// enumeration adds one resource value per default value identifier mapped to
					// an enum value URI. Unmapped ones are warned about once per call.
					switch (importedAttDef.type) {
					case INTEGER:
					case STRING:
					case REAL:
					case BOOLEAN:
					case XHTML:
						if (importedAttDef.getDefaultValues().get(0) != null) {
							Attribute att = new Attribute(importedAttDef.getLocation(), (String) importedAttDef.getDefaultValues().get(0));
							artifact.addAttrVal(att);
							++added;
						}
						break;
					case DATE: {
						// Date default values are not inserted.
						break;
					}
					case ENUMERATION: {
						List<String> defaultValues = importedAttDef.getDefaultValues();
						if (defaultValues != null) {
							for (String defaultValueID : defaultValues) {
								// if a DefaultValue is a reference to a Value in the same
								// datatype (specified via the datatype ID), then the AttributeValue is an enum value.
								MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(defaultValueID);
								if (mappedValueForID != null) {
									String enumValueUri = mappedValueForID.getUri();
									Attribute att = new Attribute(importedAttDef.getLocation(), enumValueUri, Attribute.Type.RESOURCE);
									artifact.addAttrVal(att);
									++added;
								} else {
									if (!warned) {
										logger.warnf("insertDefaultValue(%d/%s, %s) -> SpecObjectType[%s] for importedAttDef[%s] -> addDfltEnum[%d][NO MAPPING FOR %s]",
												artifact.getAttrValList().size(), artifact.getId(), specObject.getLongName(), type.getLongName(),
												importedAttDef.getIdentifier(), importedAttDef.getDefaultValues().size(), defaultValueID);
										warned = true;
									}
								}
							}
						}
						break;
					}
					default:
						logger.error("Impossible importedAttDef.type");
						break;
					}
				}
			}
		}
		// The profiling counter records this call's time and whether it added nothing.
		pkg.prfInsertDefaultValue.addHit(nsStart, added == 0);
		if (added > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Re-adds unmapped hierarchy nodes to the module's stored structure. Calling
	 * getBindingForSpecObject without implicit deletes and with no parent attaches a missing
	 * binding at the root, or moves an existing one there. The whole root is then written back.
	 * Any Throwable is reported through handleModuleExceptions.
	 */
	private void addRemovedToModuleStructure(Specification specification,  @SuppressWarnings("hiding") HashSet<String> specHierarchyIdsToUpdate){
 		try {
			String moduleUri = importCommand.getUrlForIdentifier(specification.getIdentifier());
			Map<String, String> headers = new HashMap<String, String>();
			String jfsContext = importCommand.getContext().getProjectContext();
			if (jfsContext != null) {
				headers.put("net.galbenia.jfs.owning-context", jfsContext);
			}
			
			IInternalExecutionService internalExecutionService = (IInternalExecutionService) Activator.getInstance().getService(IInternalExecutionService.class);
			InternalHttpExecutionContext getModuleCommandContext = internalExecutionService.createCommandContextForGet(RRCConstants.Service.Resources, moduleUri, headers,
					internalExecutionService.getCorrelationIdFromRequest(importCommand.getContext().getRequest()), importCommand.getContext().getConfiguration());
			IModuleStorage storage = ModuleStorage.create(getModuleCommandContext);
			IModuleStructureStorage moduleStructureStorage = storage.getModuleStructureStorage();
			Module existingModuleStructure = moduleStructureStorage.getModuleStructure(moduleUri, true);
			Binding updatedRoot = null;
			
			ArrayList<Binding> bindingsToAdd = new ArrayList<Binding>();
			
			for (SpecHierarchy specHierarchy : specification.getChildren()) {
				//need to do it in the right location
				addSpecHierarchyToExistingModule(specHierarchy, specHierarchyIdsToUpdate, bindingsToAdd, existingModuleStructure);
			}
			
			updatedRoot = existingModuleStructure.getRoot();		

			storage.setUseBindingUri(true);
			IModuleUpdater moduleUpdater = ModuleUpdater.create(importCommand.getContext(), new NullProgressMonitor());

			moduleUpdater.updateAllModuleBindings(updatedRoot, jfsContext, false, false);
		} catch (Throwable e) { // Catch throwable in order to be  more resilient
			handleModuleExceptions(specification, e);
		}
	}

	/**
	 * Recursively collects, over a hierarchy tree, the identifier of every spec object found, the
	 * core identifiers they refer to, and the identifiers of nodes whose spec object is unmapped;
	 * null nodes and missing spec objects are skipped.
	 */
	private void collectIdentifiersInSpecHierarchy(SpecHierarchy specHierarchy, @SuppressWarnings("hiding") HashSet<String> specObjectsIds, @SuppressWarnings("hiding") HashSet<String> coreObjectIds, 
			@SuppressWarnings("hiding") HashSet<String> specHierarchyIdsToUpdate) {
		if (specHierarchy == null){
			return;
		}
		
		String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
		if (specHierarchyObjectRef != null) {
			SpecObject foundSpecObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
			if (foundSpecObject != null) {
				specObjectsIds.add(foundSpecObject.getIdentifier());
				
				if (importCommand.isUnmapped(foundSpecObject.getIdentifier())) {
					specHierarchyIdsToUpdate.add(specHierarchy.getIdentifier());
				}

				if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
					String coreSpecObjectRef = foundSpecObject
							.getExtendedMetadata().getCoreSpecObjectRef();
					coreObjectIds.add(coreSpecObjectRef);
				}
			}
		}
		List<SpecHierarchy> children = specHierarchy.getChildren();
		for (SpecHierarchy childSpecHierarcy : children) {
			collectIdentifiersInSpecHierarchy(childSpecHierarcy, specObjectsIds, coreObjectIds, specHierarchyIdsToUpdate);
		}
	}

	/**
	 * This says update the mapping but if not mapped will create the artifact. This is due to the fact that we do it in bulk on a per module basis.
	 * It makes concurrency harder to manage.
	 */
	private Binding updateArtifactInModuleBulk(Specification specification, Module module, IModuleStorage storage, Binding parentBinding, String parentBindingUrl,
			SpecObject foundSpecObject, Set<String> moduleArtifacts) throws RRSException, IOException, Exception {
		// Writing counterpart of createArtifactInModuleBulk for an existing module. An existing
		// resource is bound at its current URL and either updated, reported unchanged, or given a
		// new URI when it moved modules. Anything not updated in place is created through a core
		// artifact that the binding then points to. Returns null when creation fails.
		Binding binding = null;
		Artifact artifact = foundSpecObject.getArtifactModel(importData.getPackage());
		String reservedUri = null;
		String wrappedUri = importData.boundWrappedResourceIdToURIMapping.get(foundSpecObject.getIdentifier());
		reservedUri = (String) importData.getIdToURIMapping().get(foundSpecObject.getIdentifier());
		if (wrappedUri != null) {
			artifact.setUrl(wrappedUri);
		} else {
			artifact.setUrl(reservedUri);
		}
		String typeRef = foundSpecObject.getTypeRef();
		String objectHeadingAtt = (String) importData.getTypeToHeadingAttributeMap().get(typeRef);
		boolean isHeading = false;
		if (foundSpecObject.getExtendedMetadata() != null) {
			isHeading = foundSpecObject.getExtendedMetadata().isHeading();
		}
		boolean hasEmptyHeadingValueDefined = false;
		boolean hasPrimaryText = false;
		if (!isHeading && objectHeadingAtt != null) {
			// We also need to do this:
			// If we have a primary text defined then no need to add a binding heading since there will (hopefully) be
			// a header somewhere in the xhtml
			String primaryTextIDForType = importHelper.getPrimaryTextIDForType(foundSpecObject.getTypeRef());
			for (SpecObjectValue specObjectValue : foundSpecObject.getSpecObjectValues()) {
				if (objectHeadingAtt.equals(specObjectValue.getTypeRef())) {
					// We found the attribute that corresponds to a heading.
					// Now we need to check the value in case it is empty or not.
					if (specObjectValue.getValue() == null || specObjectValue.getValue().isEmpty()) {
						hasEmptyHeadingValueDefined = true; // Empty heading value
					} else {
						if (importCommand.checkXhtmlHeadingValue(specObjectValue)) {
							isHeading = true;
							// Unlike the creation path, a heading found through the XHTML check is
							// stored back on the spec object's extended metadata.
							foundSpecObject.getOrCreateExtendedMetadata().setHeading(true);
						}
					}
				} else {
					if (primaryTextIDForType != null && primaryTextIDForType.equals(specObjectValue.getTypeRef())) {
						hasPrimaryText = true;
					}
				}
			}
		}

		boolean setHeading = false;
		if (isHeading) {
			setHeading = true;
		} else if (hasEmptyHeadingValueDefined && !hasPrimaryText) {
			setHeading = true;
		} else if (hasEmptyHeadingValueDefined && hasPrimaryText) {
			setHeading = true;
		}

		RRMType.ArtifactFormats formats = importHelper.setArtifactFormatsValueFromSpecObject(foundSpecObject);

		// fixupArtifact reports whether primary text was derived from the title; that flag is
		// passed on so the change check can allow for it.
		boolean setPrimaryTextFromTitle = importHelper.fixupArtifact(artifact, foundSpecObject, null, formats, true, setHeading);
		
		String resourceUriToUpdate = null;
		String urlForIdentifier = importCommand.getUrlForIdentifier(foundSpecObject.getIdentifier());
		boolean updatedExisting = false;
		if (foundSpecObject.isExistingResource()) {
			resourceUriToUpdate = urlForIdentifier;
			Model model = artifact.getModel();
			artifact.setUrl(urlForIdentifier);
			binding = Binding.fromModel(model, urlForIdentifier);
			binding.setHeading(isHeading);

			ModuleData moduleData = new ModuleData();
			Artifact updateArtifactIfChanged = null;
			if (!importCommand.isUnmapped(foundSpecObject.getIdentifier())) {
				// For an unmapped resource the binding itself is written, and it is bound to its
				// core artifact's URL and numeric identifier when the core object is mapped.
				updateArtifactIfChanged = importHelper.updateArtifactIfChanged(binding, urlForIdentifier, false, true, setPrimaryTextFromTitle, module, moduleData);
			} else {
				importCommand.debugRemappingResource(urlForIdentifier);
				updateArtifactIfChanged = binding;
				if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
					String coreSpecObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
					String coreSpecObjectUrl = importCommand.getUrlForIdentifier(coreSpecObjectRef);
					if (coreSpecObjectUrl != null) {
						binding.setBoundArtifact(coreSpecObjectUrl);
						BigInteger uuid = (BigInteger) importData.getIdToResourceURIMapping().get(coreSpecObjectUrl);
						binding.setBoundIdentifier(uuid);
					}
				}
			}

			// check for module move
			if (moduleData.artifactMovedModules) {
				//
				// If it has moved modules assign it a new URI
				//
				IReserveURIService reserveUriService = (IReserveURIService) Activator.getInstance().getService(IReserveURIService.class);
				List<String> reserveURIs = reserveUriService.reserveURIs(1, RRCConstants.Service.Resources.getFrontingUrl());
				if (reserveURIs != null && reserveURIs.isEmpty() == false) {
					String newUri = reserveURIs.get(0);
					importCommand.updateMappingsForNewResource(foundSpecObject.getIdentifier(), newUri, null);
					reservedUri = (String) importData.getIdToURIMapping().get(foundSpecObject.getIdentifier());
					urlForIdentifier = importCommand.getUrlForIdentifier(foundSpecObject.getIdentifier());
					artifact.setUrl(reservedUri);
				}
			} else {
				updatedExisting = true;
				if (updateArtifactIfChanged != null) {
					importCommand.removeSystemPropertiesInOrderToUpdate(updateArtifactIfChanged, importCommand.getContext());

					HashMap<String, HashMap<String, Object>> attributeMap = new HashMap<String, HashMap<String, Object>>();
					try {
						importHelper.ensureArtifactModelAttributesAreValid(importCommand.getContext(), updateArtifactIfChanged, attributeMap, importData.getProjectUri());
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}

					Model artifactJenaModel = updateArtifactIfChanged.getModel();
					
					try {
						// The PUT carries the revision read during the change check. On success
						// the artifact is counted as imported; a recreated one also has its core
						// artifact put back into the module's asset folder.
						importHelper.internallyPutArtifactModel(artifactJenaModel, moduleData.previousRevision, importData.getProjectUri(), resourceUriToUpdate, resourceUriToUpdate, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());
						String subject = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_85;
						importCommand.addOKStatus(subject, "Artifact", foundSpecObject.getIdentifier(), foundSpecObject.getLongName(),
								resourceUriToUpdate, null, importCommand.specObjectStatus);
						
						importData.setImportCount(importData.getImportCount() + 1);
						
						if (importCommand.isUnmapped(foundSpecObject.getIdentifier())) {
							Module existingModule = null;
							try {
								String moduleUri = importCommand.getUrlForIdentifier(specification.getIdentifier());
								existingModule = storage.getModule(moduleUri, false, false, false);
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
							
							// add recreated artifact to folder
							boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
							// With package folders, or when the system does not manage module
							// folders, the core artifact is filed by its core reference; otherwise
							// the bound artifact remembered in the mapping is filed under the
							// identifier taken from its URI.
							if (importCommand.packageContainsFolders() || !allowSystemToManageModuleFolders) {
								if (foundSpecObject.getExtendedMetadata() != null) {
									String coreSpecObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
									String coreSpecObjectUrl = importCommand.getUrlForIdentifier(coreSpecObjectRef);
									String moduleFolder = null;
									if (existingModule != null) {
										moduleFolder = existingModule.getAssetFolder();
									}

									importHelper.addToFolder(coreSpecObjectRef, coreSpecObjectUrl, moduleFolder);
								}
							} else {
								//
								// Only try and restore this bound artifact if the package does not contain folders.
								//
								MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(foundSpecObject.getIdentifier());
								if (mappedValueForID != null){
									String boundArtifactUri = mappedValueForID.getBoundArtifact();
									if (boundArtifactUri != null){
										String coreSpecObjectRef = importHelper.getIDForUri(boundArtifactUri);
										String moduleFolder = null;
										if (existingModule != null) {
											moduleFolder = existingModule.getAssetFolder();
										}

										importHelper.addToFolder(coreSpecObjectRef, boundArtifactUri, moduleFolder);
									}
								}
							}
						}
					} catch (RRSException e) {
						String errorMsg = new StringBuilder().append(e.getErrorCode()).toString();
						if (e.getLocalizedMessage() != null) {
							errorMsg = new StringBuilder(String.valueOf(errorMsg)).append(" ").append(e.getLocalizedMessage()).toString();
						}
						importCommand.addErrorStatus(RRSNLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[] { errorMsg }), null, new String[] {
								"Type", "ReqIF Identifier", "URI" }, new String[] { "Artifacts", foundSpecObject.getIdentifier(), resourceUriToUpdate },
								importCommand.specObjectStatus);
					}
				} else {
					// An unchanged artifact still counts as imported and gets an info status.
					artifact.setUrl(reservedUri);
					importData.setImportCount(importData.getImportCount() + 1);
					importCommand.addInfoStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_91, new String[] { "Type", "ReqIF Identifier", "name", "URI" },
							new String[] { "Artifact", foundSpecObject.getIdentifier(), foundSpecObject.getLongName(), resourceUriToUpdate },
							importCommand.specObjectStatus);
				}
			}
		}

		// artifact does not exist so try and examine if we need to create wrapper
		if (!updatedExisting) {
			// Creation path: the content goes to the bound wrapped resource URI when known, else
			// the reserved URI. Wrappers are written there with PUT; other artifacts are posted as
			// new core artifacts.
			resourceUriToUpdate = urlForIdentifier;
			Model model = artifact.getModel();
			try {
				String repoUrl = importData.boundWrappedResourceIdToURIMapping.get(foundSpecObject.getIdentifier());
				if (repoUrl == null) {
					repoUrl = (String) importData.getIdToURIMapping().get(foundSpecObject.getIdentifier());
				}
				
				String coreArtifactUri = null;
				importCommand.removeSystemPropertiesInOrderToUpdate(artifact, importCommand.getContext());
				Model artifactJenaModel = artifact.getModel();
				try {
					if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getWrappedResourceID() != null) {
						

						importHelper.internallyPutArtifactModel(artifactJenaModel, null, importData.getProjectUri(), repoUrl, repoUrl, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());
						coreArtifactUri = repoUrl;
					} else {
						coreArtifactUri = importHelper.internallyPostArtifactModel(artifactJenaModel, importData.getProjectUri(), HttpContentTypes.RdfXml.getMimeType(),  RRCConstants.Service.Resources, importCommand.getContext(), artifact.getUrl(), 
								null, false);
					}
				} catch (RRSException e) {
					String errorMsg = new StringBuilder().append(e.getErrorCode()).toString();
					if (e.getLocalizedMessage() != null) {
						errorMsg = new StringBuilder(String.valueOf(errorMsg)).append(" ").append(e.getLocalizedMessage()).toString();
					}
					importCommand.addErrorStatus(RRSNLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[] { errorMsg }), null, new String[] {
							"Type", "ReqIF Identifier" }, new String[] { "Artifacts", foundSpecObject.getIdentifier() },
							importCommand.specObjectStatus);
				}
				// On success the module binding stays at the spec object's mapped URL and points
				// at the core artifact. The core reference is reused, or generated and added to
				// the package as a new core object, then mapped and marked used.
				if (coreArtifactUri != null) {
					binding = Binding.fromModel(model, urlForIdentifier);
					binding.setHeading(isHeading);
					binding.setBoundArtifact(coreArtifactUri);
					String coreResourceID = ReqIfImportUtilities.generateAlternateId();
					SpecObjectExtension extendedMetadata = foundSpecObject.getOrCreateExtendedMetadata();
					if (extendedMetadata.getCoreSpecObjectRef() != null) {
						coreResourceID = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
					} else {
						extendedMetadata.setCoreSpecObjectRef(coreResourceID);
						CoreSpecObject coreSpecOb = new CoreSpecObject();
						coreSpecOb.setIdentifier(coreResourceID);
						importData.getPackage().addCoreSpecObject(coreSpecOb);
					}

					importCommand.updateMappingsForNewResource(coreResourceID, coreArtifactUri,null, (BigInteger) importData.getIdToResourceURIMapping().get(coreArtifactUri));					
					importData.usedBoundArtifacts.add(coreResourceID);
					importData.setImportCount(importData.getImportCount() + 1);

					String subject = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__40;
					importCommand.addOKStatus(subject, "Artifacts", foundSpecObject.getIdentifier(), foundSpecObject.getLongName(),
							repoUrl, null, importCommand.specObjectStatus);
					
					// add created artifact to folder
					Module existingModule = null;
					try {
						String moduleUri = importCommand.getUrlForIdentifier(specification.getIdentifier());
						existingModule = storage.getModule(moduleUri, false, false, false);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
					String moduleFolder = null;
					if (existingModule != null) {
						moduleFolder = existingModule.getAssetFolder();
					}
					// The new core artifact is placed in the existing module's asset folder; a
					// failed module read leaves that folder null.
					importHelper.addToFolder(coreResourceID, coreArtifactUri, moduleFolder);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return binding;
	}

	/**
	 * Returns true when any attribute of the artifact uses the given definition; a null location
	 * always gives false.
	 */
	private boolean artifactContainsAttributeDefAtLocation(Artifact artifact, String location) {
		if (location != null) {
			List<Attribute> attributes = artifact.getAttrValList();
			for (Attribute att : attributes) {
				if (location.equals(att.getAttrDef())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Recursively visits a hierarchy tree and, for nodes marked for re-adding, calls
	 * getBindingForSpecObject without a parent and without implicit deletes, which attaches or
	 * moves the binding at the root of the stored structure.
	 */
	private void addSpecHierarchyToExistingModule(SpecHierarchy specHierarchy, @SuppressWarnings("hiding") HashSet<String> specHierarchyIdsToUpdate, ArrayList<Binding> bindingsToAdd, Module existingModuleStructure) throws Exception {
		//look up the id to find the correct module and add to the location
		if (specHierarchy == null){
			return;
		}
		
	  	if (specHierarchyIdsToUpdate.contains(specHierarchy.getIdentifier())){
			String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
			if (specHierarchyObjectRef != null) {
				SpecObject foundSpecObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
				if (foundSpecObject != null) {
					getBindingForSpecObject(null, foundSpecObject, existingModuleStructure, false);
				}
			}
		}
		
	    for (SpecHierarchy specHierarchyChild : specHierarchy.getChildren()) {
    		addSpecHierarchyToExistingModule(specHierarchyChild, specHierarchyIdsToUpdate, bindingsToAdd, existingModuleStructure);
	    } 
	}
	
	/**
	 * An RRSException that carries causes is reported once per cause, so a ForbiddenException or
	 * ValidationException inside it can be traced to its spec object; any other throwable is
	 * reported once.
	 */
	private void handleModuleExceptions(Specification specification, Throwable e){
		//
		// RRSExceptions have possible causes, one of which may be a ForbiddenException.
		// We need this information to know what uri caused the problem. This will enable us to find out the
		// specObject that was responsible.
		//
		 if (e instanceof RRSException) {
			RRSException rrsException = (RRSException) e;
			if (rrsException.getCauses() != null) {
				for (Throwable cause : rrsException.getCauses()) {
					handleModuleException(specification, cause);
				}
			} else {
				handleModuleException(specification, e);
			}
		} else {
			handleModuleException(specification, e);
		}
	}
	
	/**
	 * Builds one error status for a module failure. A ValidationException maps the artifact URIs
	 * in its model back to spec object identifiers and lists each validation error on its own
	 * line. A ForbiddenException maps its URI the same way and lists the descriptions of the XHTML
	 * validation errors in its RDF/XML response. Anything else contributes its localized message,
	 * or its string form.
	 */
	private void handleModuleException(Specification specification, Throwable e) {
		String idForUri = null;
		StringBuffer validationerrors = new StringBuffer();
		if (e instanceof ValidationException) {
			ValidationException validationException = (ValidationException) e;
			Model model = validationException.getModel();
			if (model != null) {
				ResIterator listResourcesWithProperty = model.listResourcesWithProperty(RDF.type, RRMRequirements.artifactType);
				while (listResourcesWithProperty.hasNext()) {
					Resource next = (Resource) listResourcesWithProperty.next();
					if (next != null) {
						
							String uri = next.getURI();
							if (uri != null) {
								List<SpecHierarchy> children = specification.getChildren();
								for (SpecHierarchy specHierarchy : children) {
									idForUri = getIdForURI(uri, specHierarchy);
									if (idForUri != null) {
										break;
									}
								}
							}
						
					}
				}
			}
			for (ValidationError validationError : validationException.getErrors()) {
				validationerrors.append(validationError + "\n");
			}
		} else if (e instanceof ForbiddenException) {
			ForbiddenException forbiddenException = (ForbiddenException) e;
			String uri = forbiddenException.getUri();
			if (uri != null) {
				List<SpecHierarchy> children = specification.getChildren();
				for (SpecHierarchy specHierarchy : children) {
					idForUri = getIdForURI(uri, specHierarchy);
					if (idForUri != null) {
						break;
					}
				}
			}
			try {
				if (forbiddenException.getResponse() != null) {
					Model model = RRMModel.initialiseRRMModel();
					// The response body is parsed as RDF/XML; a read or parse failure is only
					// warned about and the status is still added.
					model.read(forbiddenException.getResponse().getEntity().getContent(), "RDF/XML-ABBREV");
					ResIterator resIterator = model.listResourcesWithProperty(RDF.type, RRMType.XhtmlValidationError);
			         while(resIterator.hasNext()) {
			        	 Resource next = (Resource) resIterator.next();
			        	if (next.hasProperty(DC.description)){
			                String validationError = next.getProperty(DC.description).getString();
			                validationerrors.append(validationError + "\n");
			        	}
			         }
				}				
			} catch (Exception e1) {
				logger.warn(e1.getMessage(), e1);
			}
		} else {
			String msg = e.getLocalizedMessage();
			if (msg == null) {
				msg = e.toString();
			}
			validationerrors.append(msg);
		}
		
		// The message is the localized prefix followed by the specification identifier, then ": "
		// and the collected errors when there are any.
		String errorString = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_36 + specification.getIdentifier();
		if (validationerrors.length() > 0){
			errorString = errorString + ": " + validationerrors.toString();
		}
		importCommand.addErrorStatus(errorString, e, new String[] { "Type", "ReqIF Identifier"}, new String[] { "Artifacts", idForUri }, importCommand.specObjectStatus);
		logger.warn(errorString, e);	
	}
	
	/**
	 * Depth-first, pre-order search of a hierarchy tree for the node whose spec object identifier
	 * maps to the given URI in the id-to-URI map; returns the first match, or null.
	 */
	private String getIdForURI(String uri, SpecHierarchy specHierarchy) {
		String identifier = specHierarchy.getSpecHierarchyObject();
		if (identifier != null) {
			String uriForID = (String) importData.getIdToURIMapping().get(identifier);
			if (uriForID != null) {
				if (uriForID.equals(uri)) {
					return identifier;
				}
			}
		}
		List<SpecHierarchy> children = specHierarchy.getChildren();
		for (SpecHierarchy specHierarchy2 : children) {
			String idForURI = getIdForURI(uri, specHierarchy2);
			if (idForURI != null) {
				return idForURI;
			}
		}
		return null;
	}
	
	/**
	 * Creates the core artifacts scheduled by checkForDuplicateCoreArtifacts, in hash map order. A
	 * core object present in the package supplies its own content, and on the creation path it is
	 * skipped when already used as a bound artifact. A core object absent from the package takes
	 * its content from the referring spec object. Results are mapped, marked used and reported.
	 */
	private void createRequiredCoreArtifacts (boolean changed, boolean isUpdate, HashMap<String, String> coreArtifactsToCreate) {
		for (String coreArtifact : coreArtifactsToCreate.keySet()) {
			SpecObject specObject = importData.getPackage().getSpecObjectByIdentifier(coreArtifact);
			boolean isStandaloneCoreObject = false;
			if (specObject == null) {
				String specObId =  coreArtifactsToCreate.get(coreArtifact);
				specObject = importData.getPackage().getSpecObjectByIdentifier(specObId);
			} else {
				isStandaloneCoreObject = true;
				// don't create core object if it has already been used as a bound artifact
				if (!isUpdate && importData.usedBoundArtifacts.contains(specObject.getIdentifier())) {
					continue;
				}
			}
			if (specObject != null) {
				Artifact artifact = specObject.getArtifactModel(importData.getPackage());
				try {
					RRMType.ArtifactFormats formats = importHelper.setArtifactFormatsValueFromSpecObject(specObject);
					importHelper.fixupArtifact(artifact, specObject, null, formats, false, false);

					Model artifactJenaModel = artifact.getModel();
					String repoUrl = (String) importData.getIdToURIMapping().get(specObject.getIdentifier());
					if (specObject.isExistingResource()) {
						isUpdate = true;
					}
					
					String result = null;
					String errorMsg = "";
					try {
						// Wrapped resources are written to their reserved URI with PUT; anything
						// else is posted, with a slug from the reserved URI only for core objects
						// present in the package.
						if (specObject.getExtendedMetadata() != null && specObject.getExtendedMetadata().getWrappedResourceID() != null) {
							importHelper.internallyPutArtifactModel(artifactJenaModel, null, importData.getProjectUri(), repoUrl, repoUrl, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());
							result = repoUrl;
						} else {
							String slug = null;
							if (isStandaloneCoreObject) {
								slug = ReqIfImportUtilities.getSlugFromURI(repoUrl);
							}
							result = importHelper.internallyPostArtifactModel(artifactJenaModel, importData.getProjectUri(), HttpContentTypes.RdfXml.getMimeType(),
									RRCConstants.Service.Resources, importCommand.getContext(), "http://emptyAboutUrlWorkaround", slug, false);
						}
					} catch (RRSException e) {
						errorMsg = new StringBuilder().append(e.getErrorCode()).toString();
						if (e.getLocalizedMessage() != null) {
							errorMsg = new StringBuilder(String.valueOf(errorMsg)).append(" ").append(e.getLocalizedMessage()).toString();
						}	
					}

					// A returned URL gives an OK status for an update or a creation; no URL gives
					// an info status on an unchanged update, and otherwise an error carrying the
					// RRSException text, which is empty when nothing was thrown.
					if (result != null) {
						importData.usedBoundArtifacts.add(coreArtifact);								
						importCommand.updateMappingsForNewResource(coreArtifact, result, null, (BigInteger) importData.getIdToResourceURIMapping().get(result));
						
						if (isUpdate) {
							importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_61, "Artifacts", specObject.getIdentifier(), specObject.getLongName(),
								repoUrl, null, importCommand.specObjectStatus);
						} else {
							importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_62, "Artifacts", specObject.getIdentifier(), specObject.getLongName(),
									repoUrl, null, importCommand.specObjectStatus);
						}
					} else if (isUpdate && !changed) {
						importCommand.addInfoStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_63, new String[] { "Type", "ReqIF Identifier", "name", "URI" },
								new String[] { "Artifacts", specObject.getIdentifier(), specObject.getLongName(), repoUrl }, importCommand.specObjectStatus);
					} else {
						importCommand.addErrorStatus(RRSNLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[] { errorMsg }), null, new String[] { "Type",
								"ReqIF Identifier" }, new String[] { "Artifacts", specObject.getIdentifier() }, importCommand.specObjectStatus);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Finds or creates the binding for a spec object against the stored module structure. A
	 * binding found by the artifact's URL is reused and, unless deletes are implicit, moved under
	 * the given parent or the root when its recorded parent differs. A missing one is created at
	 * the spec object's mapped URL, bound to its core artifact, and attached unless deletes are
	 * implicit.
	 */
	private Binding getBindingForSpecObject(Binding parentBinding, SpecObject foundSpecObject, Module existingModuleStructure, boolean implicitDeletes) throws RRSException, IOException, Exception {
		Binding binding = null;
		Artifact artifact = foundSpecObject.getArtifactModel(importData.getPackage());
		String reservedUri = null;
		String wrappedUri = importData.boundWrappedResourceIdToURIMapping.get(foundSpecObject.getIdentifier());
		reservedUri = (String) importData.getIdToURIMapping().get(foundSpecObject.getIdentifier());
		if (wrappedUri != null) {
			artifact.setUrl(wrappedUri);
		} else {
			artifact.setUrl(reservedUri);
		}
		Boolean isHeading = null;
		if (foundSpecObject.getExtendedMetadata() != null) {
			isHeading = foundSpecObject.getExtendedMetadata().isHeading();
		}

		Binding root = existingModuleStructure.getStructure();
		//need to create a copy of the tree if we're planning on implicitly deleting
		if (implicitDeletes){
			// The lookup copy means clearing a found binding's children does not change the stored
			// structure, so nested nodes looked up later are still found there.
			root = root.deepCopy();
		}
		Binding existingBinding = root.find(artifact.getUrl());
		if (existingBinding != null){
			if (implicitDeletes) {
				//empty the children, since the deletes are implicit
				existingBinding.setChildren(new ArrayList<Binding>());
			} else {				
				Binding parentOrRoot = parentBinding;
				if (parentBinding == null){
					parentOrRoot = existingModuleStructure.getRoot();
				}
				//bindings don't match, so we move it
				if (!parentOrRoot.getUrl().equals(existingBinding.getParentBinding())){
					Binding oldParent = existingModuleStructure.getStructure().find(existingBinding.getParentBinding());
					if (oldParent != null){
						oldParent.getChildren().remove(existingBinding);
					}
					parentOrRoot.addChild(existingBinding);
				} 
			} 
			// The heading flag is only updated when both the stored binding and the package give a
			// value.
			if (existingBinding.isHeading() != null && isHeading != null) {
				existingBinding.setHeading(isHeading);				
			}
			return existingBinding;
		} else {
			Model model = artifact.getModel();
			String urlForIdentifier = importCommand.getUrlForIdentifier(foundSpecObject.getIdentifier());
			artifact.setUrl(urlForIdentifier);
			Binding fromModelBinding = Binding.fromModel(model, urlForIdentifier);
			binding = new Binding();
			binding.setUrl(fromModelBinding.getUrl());
				
			if (isHeading != null) {
				binding.setHeading(isHeading);
			}
			// The bound artifact comes from the core reference's mapped URI, or from the bound
			// artifact remembered in the mapping from an earlier import; the numeric identifier is
			// read from the id-to-resource map for that URI.
			if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
				String coreSpecObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
				String boundArtifactUri = (String) importData.getIdToURIMapping().get(coreSpecObjectRef);
				binding.setBoundArtifact(boundArtifactUri);
				BigInteger uuid = (BigInteger) importData.getIdToResourceURIMapping().get(boundArtifactUri);
				binding.setBoundIdentifier(uuid);
			} else {
				MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(foundSpecObject.getIdentifier());
				if (mappedValueForID != null && mappedValueForID.getBoundArtifact() != null) {
					String boundArtifactUri = mappedValueForID.getBoundArtifact();
					binding.setBoundArtifact(boundArtifactUri);
					BigInteger uuid = (BigInteger) importData.getIdToResourceURIMapping().get(boundArtifactUri);
					binding.setBoundIdentifier(uuid);
				}
			}
			foundSpecObject.isExistingResource();
			// With implicit deletes the new binding is not attached here, because
			// traverseSpecHierarchyToUpdateModuleStructure places it in the rebuilt children list.
			if (!implicitDeletes){
				if (parentBinding != null) {
					parentBinding.addChild(binding);
				} else {
					existingModuleStructure.addChild(binding);
				}
			}
		}
		return binding;
	}

}
