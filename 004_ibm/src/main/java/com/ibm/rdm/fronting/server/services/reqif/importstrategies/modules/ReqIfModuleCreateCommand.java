package com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.common.uid.UID;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.util.CreatedModule;
import com.ibm.rdm.fronting.server.common.xhtml.RrsRichTable;
import com.ibm.rdm.fronting.server.common.xhtml.RrsRichTableDataEntry;
import com.ibm.rdm.fronting.server.common.xhtml.XhtmlTableContext;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingFinder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.ReqifImportExportChangeType;
import com.ibm.rdm.fronting.server.services.reqif.classes.ArtifactInfo;
import com.ibm.rdm.fronting.server.services.reqif.classes.ModuleData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportArtifactImporter;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.artifacts.ReqIfArtifactImportUtils;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementCommandHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * Create module (specification) command.
 * Handles all the complexities of creating specifications.
 */
public class ReqIfModuleCreateCommand extends ReqIfModuleCommand implements ReqIfModulePreviewableCommand {
	
	/** Performance logging */
	private static final PerfLog.Logger logger = ReqIfPackage.logger;
	
	/** Folder helper */
	private final IFolderHelper folderHelper;
	
	
	/**
	 * Constructor.
	 * Initializes members.
	 * @param theCommand Import command on whose behalf we are running.
	 * @param artifactImporter Our artifact importer.
	 * @param theData Container of import data common to all Commands.
	 */
	public ReqIfModuleCreateCommand(ReqIfImportArtifactsCommand theCommand, ReqIfImportArtifactImporter artifactImporter, ReqIfImportCommonData theData) {
		importCommand = theCommand;
		importHelper = artifactImporter;
		importData = theData;
		moduleValidator = new ReqIfModuleValidator(theData);
		utils = new ReqIfArtifactImportUtils(theCommand, theData);
		folderHelper = (IFolderHelper)Activator.getInstance().getService(IFolderHelper.class);
	}
	
	
	/**
	 * Create the module (specification).
	 * On entry we assume that any previous specs that we wanted to reuse are already deleted.
	 * The strategy for creating artifacts: get a new Jena model representing the artifact
	 * (using the Artifact object in the SpecObject as a helper). Then use
	 * a method from the base class to create the new artifact/binding.
	 * @param specification ReqIf specification.
	 * @param module The module/specification object we've created.
	 * @param storage So we can get artifacts/specObjects as we walk the hierarchy of artifacts.
	 * @param projectTypeSystem So we can get well-known IDs.
	 * @param thisModulesArtifacts List of artifact IDs that have been added to this specification.
	 * @return Data describing the created module, or marking the specification as skipped.
	 */
	public ModuleCreationData createModule(Specification specification, Module module, IModuleStorage storage, IProjectTypeSystem projectTypeSystem,
			Set<String> thisModulesArtifacts) {
		String moduleUrl = null;
		String assetFolder = null;
		ModuleCreationData moduleCreationData = new ModuleCreationData();
		try {
			// We must explode the duplicate CoreArtifacts before creating the module
			HashSet<String> coreArtifactsList = new HashSet<String>();
			HashMap<String, String> coreArtifactsToCreate = new HashMap<String, String>();
			for (SpecHierarchy specHierarchy : specification.getChildren()) {
				try {
					checkForDuplicateCoreArtifacts(specHierarchy, coreArtifactsList, coreArtifactsToCreate);
				} catch (Exception e) {
					// We will commit whatever we have so far
					logger.error(e.getMessage(), e);
				}
			}

			if (!coreArtifactsToCreate.isEmpty()) {
				createRequiredCoreArtifacts(false, false, coreArtifactsToCreate);
			}
			
			for (SpecHierarchy specHierarchy : specification.getChildren()) {
				try {
					updateSpecHierarchy(module, null, storage, specHierarchy, thisModulesArtifacts);
				} catch (Exception e) {
					// We will commit whatever we have so far
					logger.error(e.getMessage(), e);
				}
			} 
			
			/* At this point, we've created artifacts within the module. Do a sanity
			check to see if the module passes all the validations. */
			storage.setUseBindingUri(true);
			
			boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
			
			//Check if a given asset folder is available in the system & create one for this module if no permission
			final String moduleFolder = setModuleAssetFolderForModuleCreator(module, specification, allowSystemToManageModuleFolders);
						
			importCommand.addProcessArea(module);
			
			// The root structure URL is swapped for its binding URL before validation, since
			// storage was switched to binding URIs just above; the map is keyed by the old URL, so
			// it must be read first.
			String initialStructureUrl = module.getRoot().getUrl();
			module.getRoot().setUrl((String) storage.generateBindingUrls(module.getRoot()).get(initialStructureUrl));
			
			// Captured before module creation: if no asset folder was chosen up front, the folder
			// the server creates is mapped and titled further down.
			boolean assetFolderSet = module.getAssetFolder() != null;
			
			if (!moduleValidator.validateModule(module, storage)) {
				importCommand.addWarningStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand5_1,
						new String[] { specification.getIdentifier() }), null, null, null,
						importCommand.summaryStatus);
				moduleValidator.logValidationResults();
				//the specification wasn't created because it didnt validate, skip this one
				moduleCreationData.specificationSkipped = true;
				return moduleCreationData; 
			}

			final IModuleStorage moduleStorage;
			CreatedModule createdModule = null;

			ArtifactParams artifactParams = (ArtifactParams) importCommand.getContext().getRestParams().init(new ArtifactParams());
			
			FakeContext localModuleContext = FakeContext.fakeContext(artifactParams);
			// The id is cleared so the framework assigns new indexes; a stale id from the package
			// would otherwise be carried into the created module.
			module.setId(null);//null out any id that was previously set: we want the framework to create indexes for us
			
			artifactParams.setURI(module.getUrl());
			
			//Pass in the containing folder of the module.
			artifactParams.setFolderURI(folderHelper.getRootFolder(importCommand.getContext().getProjectContext(), importCommand.getContext().getConfiguration()).getUri());
			
			//Create a pre-authorized mapping change set and associate it with the request.
			IMappingService mappingService = (IMappingService)ServiceManager.getService(this, IMappingService.class);
			// The mapping parameters are derived from the same artifact params, so the change set
			// created here and the one attached to the request refer to the same pre-authorized
			// set.
			MappingParameters mappingParameters = (MappingParameters) artifactParams.init(new MappingParameters());
			mappingParameters.setPreauthorizedUser();
			String changeset = mappingService.createMappingChangeSet(mappingParameters);
			mappingParameters.setMappingChangeSet(changeset);
			artifactParams.setMappingChangeSet(changeset);
			localModuleContext.setOriginalArtifactParams(artifactParams);
			
			moduleStorage = ModuleStorage.create(localModuleContext);
			moduleStorage.setUseBindingUri(true);

			// Mappings recorded while creating the module go into the change set above; they are
			// committed only after creation returns, and an exception here leaves them
			// uncommitted.
			createdModule = createModule(localModuleContext, module, moduleStorage, moduleFolder,false);
			
			try {
				//Now commit all of the associated mappings.
				mappingService.commit(mappingParameters);
			} catch (Exception ex) {
				// On a failed commit the mappings are rolled back and the exception is rethrown,
				// so the outer catch reports the specification instead of treating it as created.
				mappingService.rollbackMappings(mappingParameters);
				throw ex;//rethrow
			}
			
			moduleUrl = createdModule.getModule().getUrl();
			if (moduleUrl != null) {
				ContentConfiguration contentConfiguration = new ContentConfiguration();
				//If this is the Definition job then set contentConfigurations
				if (importData.getDefinition() != null) {
					importData.getDefinition().getContentConfigurations().add(contentConfiguration);
				}
				contentConfiguration.setModule(moduleUrl);
				
				String dcTermsIdentifierResource  = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier).getUrl();
				Attribute attrDCtermsID = createdModule.getModule().getAttributeIfExists(dcTermsIdentifierResource);

				// The identifier is taken in order of preference: the module's own identifier
				// attribute, then the context's last identifier, then a read of the stored module,
				// which may still yield null.
				UID uuid;
				if (attrDCtermsID != null) {
					uuid = UID.valueOf(attrDCtermsID.getAttrValue());
				} else if (importCommand.getContext().getLastIdentifier() != null) {
					uuid = importCommand.getContext().getLastIdentifier();
				} else {
					//Fall back to reading the identifier from the stored module
					uuid = findIDForModule(moduleUrl, dcTermsIdentifierResource);
				}
				importCommand.updateMappingsForNewResource(specification.getIdentifier(), moduleUrl, null, uuid);
				
				if (createdModule.getModule() != null) {
					//get on the other side asset folder if any
					assetFolder = createdModule.getModule().getAssetFolder();
					specification.setAssetFolderUri(assetFolder);
					// Only when the folder was created by the server does it need its own mapping;
					// a pre-set folder is assumed to be mapped already.
					if (!assetFolderSet) {
						MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(specification.getIdentifier());
						mappedValueForID.setAssetFolder(assetFolder);

						//now add extra mapping for the new folder
						String id = importHelper.getIDForUri(assetFolder);
						// A folder with no known import ID gets a generated alternate ID so it can
						// still be recorded in the mappings.
						if (id == null) {
							id = ReqIfImportUtilities.generateAlternateId();
						}

						importCommand.updateMappingsForNewResource(id, assetFolder, null);

						Folder readFolder = ((IFolderHelper) Activator.getInstance().getService(
								IFolderHelper.class)).readFolder(assetFolder, importCommand
								.getContext().getConfiguration());

						if (readFolder != null && readFolder.getTitle() != null) {
							importData.getIdMappingForImport().getMappedValueForID(id).setTitle(
									readFolder.getTitle());
						}
					}
				}
				moduleCreationData.specificationCreated = true;
				importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_34, "Modules", specification.getIdentifier(), specification.getLongName(), moduleUrl, null,
						importCommand.specificationStatus);
				
				// Each artifact type URI is matched back to its import ID by a linear scan of the
				// ID-to-URI map; the first key found wins if several IDs map to the same URI.
				for (String artifactTypeUri : module.getOfTypeList()) {
					String artifactTypeId = null;
					Map<String, String> idToURIMap = importData.getIdToURIMapping();
					for (String key : idToURIMap.keySet()) {
						if (key != null && idToURIMap.get(key) != null && idToURIMap.get(key).equals(artifactTypeUri)) {
							artifactTypeId = key;
							break;
						}
					}
					// If no import ID maps to the URI, the specification's own type reference is
					// reported instead.
					if(artifactTypeId == null) {
						//not mapped must be spectype then
						artifactTypeId = importData.getPackage().getSpecificationByIdentifier( specification.getIdentifier()).getTypeRef();
					}
					
					importCommand.addmoduleArtifactType(moduleUrl, artifactTypeId, null, artifactTypeUri,
							ReqifImportExportChangeType.ADDED);
				}

				//attributes values should be added after module creation
				String specTypeRef = specification.getTypeRef();
				SpecObjectType specObjectType = importData.getPackage().getSpecObjectTypeByIdentifier(specTypeRef);
				for (SpecObjectValue specObjectValue : specification.getSpecObjectValues()) {
					
					//get uri value
					String primaryUriForID = importData.getIdMappingForImport()
							.getPrimaryUriForID(specObjectValue.getTypeRef());
					String message = importCommand.getInfoMessage(primaryUriForID); //value
					String resourceDetails = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).BaseReqifImportExportStatusCommand_Module_Attribute_Def + " ="
							+ moduleUrl;

					// A null message or the localized placeholder text is replaced by the module
					// attribute description, so the status line always carries something readable.
					if (message == null || //no value (probably an empty string)
							message.equalsIgnoreCase(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_204)) {
						//tags or empty string
						message = resourceDetails;
					}

					final String specObjectValueTypeRef = specObjectValue.getTypeRef();
					AttributeDefinition attributeDefinition = specObjectType.getAttrDefByIdentifier(specObjectValueTypeRef);
					// Attribute values whose definition is not on the specification type are
					// skipped with a debug log and are not reported as errors.
					if(attributeDefinition == null) {
						logger.debug("Package contains non-fatal reference to missing Attribute Definition: [ID: " + specObjectValueTypeRef + " ]");
						continue;
					}
					final String name = attributeDefinition.getLongName();

					importCommand.addOKStatus(message, resourceDetails, "Attribute Definitions" , specObjectValue.getTypeRef(), name,
							primaryUriForID, null, importCommand.specificationStatus);
				}
				//Add attribute def status to the history
				for (SpecHierarchy specHierarchy : specification.getChildren()) {

					String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
					SpecObject specObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
					if (specObject == null) {
						//already reported while building the hierarchy
						continue;
					}

					for (SpecObjectValue specObjectValue : specObject.getSpecObjectValues()) {
						//get uri value
						String primaryUriForID = importData.getIdMappingForImport().getPrimaryUriForID(
																				specObjectValue.getTypeRef());
						String message = importCommand.getInfoMessage(primaryUriForID); //value

						final String specObjectValueTypeRef = specObjectValue.getTypeRef();
						// Child object values are looked up on the specification's type, not the
						// object's own type, so values defined only on the object type are skipped
						// here.
						AttributeDefinition attributeDefinition = specObjectType.getAttrDefByIdentifier(specObjectValueTypeRef);
						if(attributeDefinition == null) {
							logger.debug("Package contains non-fatal reference to missing Attribute Definition: [ID: " + specObjectValueTypeRef + " ]");
							continue;
						}
						final String name = attributeDefinition.getLongName();
						importCommand.addAttributeDefInfoStatus(message, "Attribute Definitions", specObjectValue.getTypeRef(), primaryUriForID, null, name, importCommand.specObjectStatus);
					}
				}
				
				// Add the module to its folder.
				if (importCommand.packageContainsFolders() || !allowSystemToManageModuleFolders) {
					importHelper.addToFolder(specification.getIdentifier(), moduleUrl);
				}
				
				
				
				
			}
		} catch (Throwable e) {
			// Any failure, including Errors, is reported per specification, and the partially
			// filled result is still returned below.
			handleModuleExceptions(specification, e);
		}
		// Returned even if module creation failed.
		moduleCreationData.moduleUrl = moduleUrl;
		moduleCreationData.moduleAssetFolder = assetFolder;
		moduleCreationData.moduleArtifacts = thisModulesArtifacts;
		return moduleCreationData;
	}

	
	/**
	 * Add a SpecHierarchy to a module, then recurse.
	 * Our job here is to translate the reqIF SpecObject into an RM Binding.
	 * @param module Top-level module that is being built in a depth-first manner.
	 * @param parentBinding Our parent's binding.
	 * @param storage Module storage (used to retrieve artifacts).
	 * @param specHierarchy The SpecHierarchy that points to our SpecObject.
	 * @param moduleArtifacts List of the artifact IDs we've added to this module
	 * that were part of the Specification. We are going to add the specObject's ID into this list.
	 */
	protected void updateSpecHierarchy(Module module, Binding parentBinding, IModuleStorage storage, SpecHierarchy specHierarchy, Set<String> moduleArtifacts) throws Exception {

		String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
		SpecObject specObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
		if (specObject == null) {
			importCommand.addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_59, specHierarchyObjectRef), null, new String[] { "Type",
					"ReqIF Identifier" }, new String[] { "Modules", module.getId() }, importCommand.specificationStatus);
			return;
		}

		// When artifact creation is disabled and the object is not in the configuration, it is
		// only recorded as part of the module and no binding is created.
		if (!importData.getConfig().getAllowArtifactCreation() && !importCommand.isSpecObjectInConfiguration(specObject.getIdentifier())) {
			moduleArtifacts.add(specObject.getIdentifier());
			importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__401, "Artifacts", specObject.getIdentifier(), specObject.getLongName(), null,
					null, importCommand.summaryStatus);
			return;
		}
		
		// Counted before the binding is built, so objects that later fail still count toward the
		// total.
		importData.increaseTotalCount(1);
		Binding newBinding = createArtifactInModuleBulk(storage, specObject);

		// Table-internal rows are never headings, whatever createArtifactInModuleBulk decided.
		if (specHierarchy.isTableInternal()) {
			newBinding.setHeading(false);
		}
		if (parentBinding != null) {
			parentBinding.addChild(newBinding);
		} else {
			module.addChild(newBinding);
		}
		
		if (specObject.getIdentifier() != null) {
			moduleArtifacts.add(specObject.getIdentifier());
		}
		
		// During migration a table-internal hierarchy becomes one rich table: its children are
		// posted as cell artifacts and rendered into this binding's primary text instead of
		// becoming child bindings.
		if (specHierarchy.isTableInternal() && importData.getConfig().isMigrationConfiguration()) {
			//reqif uri
			RrsRichTableDataEntry dataEntry = new RrsRichTableDataEntry();
			dataEntry.setUrl(newBinding.getUrl());

			// The cell-width attribute identifier is resolved once and cached on the shared import
			// data for later tables.
			if (importData.tableCellAttrDefIdentifier == null || importData.tableCellAttrDefIdentifier.isEmpty()) {
				importData.tableCellAttrDefIdentifier = importData.getPackage().getAttrDefExtensionIdentifierFromSameAs(
						"http://galbenia.net/ns/rm/doors/internal/attribute#tableCellWidth");
			}
			
			for (SpecHierarchy child : specHierarchy.getChildren()) {
				updateTableSpecHierarchy(dataEntry, child);
			}
			RrsRichTable richTable = new RrsRichTable();
			updateTableArtifact(newBinding, dataEntry, richTable);
			
		} else {
			for (SpecHierarchy specObjectChild : specHierarchy.getChildren()) {
				updateSpecHierarchy(module, newBinding, storage, specObjectChild, moduleArtifacts);
			}
		}
	}
	
	
	/**
	 * Create an artifact within a module (specification) using Jena. Do not wait for the
	 * operation to be committed. Do not update any mappings, as the artifact/binding
	 * may not end up in the same spot in the hierarchy.
	 * @param storage Module storage, used to retrieve wrapped resources and fixup artifact.
	 * @param specObject The SpecObject that points to our Artifact datum, including attributeDefs.
	 * @return The binding added to the module/specification hierarchy.
	 * Throw on error.
	 */
	private Binding createArtifactInModuleBulk(IModuleStorage storage, SpecObject specObject) throws RRSException, IOException, Exception {
		final String reqifid = specObject.getIdentifier();
		boolean isHeading = importHelper.isHeading(specObject);
		// An object with an empty heading value defined is also bound as a heading, although
		// isHeading stays false for the layout decisions below.
		boolean setHeading = isHeading || importHelper.hasEmptyHeadingValueDefined(specObject);
		
		String wrappedUri = importData.boundWrappedResourceIdToURIMapping.get(reqifid);
		String reservedUri = importData.getUriForID(reqifid);	
		
		Artifact artifact = specObject.getArtifactModel(importData.getPackage());

		// Migration strips every blockquote/div wrapper pair from all attribute values before the
		// artifact is built.
		if (importData.getConfig().isMigrationConfiguration()) {
			//clean all blockquotes for migration
			for (Attribute attrVal : artifact.getAttrValList()) {
				String removeDeletedMarkers = removeBlockquoteTags(attrVal.getAttrValue());
				attrVal.setAttrValue(removeDeletedMarkers);
			}
		}

		//we want to force importing migration of unset primary text attribute as new heading
		if (!isHeading
				&& !importHelper.hasTitleOrPrimaryText(artifact)
				&& importData.getConfig().isMigrationConfiguration()){
			setHeading = true;
			isHeading = true;
		}
		// This runs last, so a table value overrides both the declared heading and the migration
		// heading rule above.
		if (specObject.hasTableValue()) {
			setHeading = isHeading = false;//tables are never headings
		}
		
		// A wrapped resource URI, when known, takes precedence over the URI reserved for this
		// identifier.
		artifact.setUrl(wrappedUri != null ? wrappedUri : reservedUri );
    	importHelper.getArtifactImportFixer().fixupArtifact(artifact, specObject, null, true, setHeading);

		populateMissingArtifactValuesWithDefaults(artifact, specObject);

		// Filter out user properties marked as deleted so the artifact can be created or updated.
		Model artifactModel = RequirementCommandHelper.removeDeletedUserPropertiesInOrderToUpdate(importCommand.getContext(), artifact.getModel(), artifact.getUrl());
		// The artifact is rebuilt from the filtered model so the later binding steps never see
		// properties marked as deleted.
		artifact = Artifact.fromModel(artifactModel);
		Binding binding = null;
		
    	//Artifact was not mapped, so create a new one
    	if (!specObject.isExistingResource()) {
    		binding = createBindingForNewArtifact(storage, specObject, artifact, reservedUri, isHeading);
		}
    	//Artifact already exists, so check if we need to update info.
    	else {
    		Artifact updatedArtifact = artifact;
    		
    		ModuleData moduleData = new ModuleData();
    		/*
    		 * An unmapped artifact no longer refers to an existing resource, so only update
    		 * artifacts that are still mapped.
    		 */
    		if (!importCommand.isUnmapped(reqifid)) {
        		String uriForSpecObject = importCommand.getUrlForIdentifier(specObject.getIdentifier());
        		updatedArtifact = importHelper.updateModuleArtifactIfChanged(artifact, uriForSpecObject, moduleData);
    		}
    		
    		//Special case: the artifact was not found, so create a new artifact
    		if (updatedArtifact == null && moduleData.artifactNotFound) {
    			binding = createBindingForNewArtifact(storage, specObject, artifact, reservedUri, isHeading);
    		}
    		//Artifact exists, so create a Binding that references it - difference is it won't have an identifier
	    	else if (updatedArtifact != null) {
	    		// The binding is built from the original artifact, not the updated one; the
	    		// updated value only decides whether a binding is made.
	    		binding = createBindingForExistingArtifact(artifact, reservedUri, isHeading);
	    	}
    	}
    	
		return binding;
	}
	
	
	private String removeBlockquoteTags(String text) {
		// Regular-expression replaceAll is used, but these patterns contain no special characters,
		// so the match is literal. A null value would throw here.
		text = text.replaceAll("<blockquote><div>", ""); //$NON-NLS-1$ //$NON-NLS-2$
		text = text.replaceAll("</div></blockquote>", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return text;
	}
	
	
	/**
	 * Create the binding for a brand new artifact, presumably in bulk.
	 * See if the artifact is a core artifact representing a wrapped resource.
	 * If so, get the URI of the real resource and substitute it into the binding.
	 * If not, create a brand new artifact, using the received Jena model as a helper.
     * @param storage Our module storage, which we use to retrieve wrapped resources.
	 * @param specObject The SpecObject that pointed us to all of this.
	 * @param artifact The artifact in Jena model format that we are going to use to create the new artifact.
	 * @param reservedUri URI of the binding we are going to create.
     * @param isHeading True if this binding has a title, and/or has no primary text.
	 * @return Our new binding.
	 * Throw on error.
	 */
	private Binding createBindingForNewArtifact(IModuleStorage storage, SpecObject specObject, Artifact artifact, String reservedUri, boolean isHeading) throws Exception {
		Model model = artifact.getModel();
		model = importHelper.sanitizeServerGeneratedTitle(model);
		Binding binding = Binding.fromModel(model, reservedUri);
		binding.setId(artifact.getId());
		binding.setHeading(isHeading);
		// Wrapped-resource substitution must come before the bound artifact and identifier are
		// set, so those refer to the real resource.
		binding = updateIfWrappedResource(storage, specObject, model, binding);
		binding = utils.setBoundArtifactAndBoundIdentifier(specObject, binding);
		
		return binding;
	}
	
	/**
	 * Create the binding for a pre-existing artifact, presumably in bulk.
     * @param artifact An RRM artifact object.
	 * @param reservedUri URI of the binding we are going to create.
     * @param isHeading True if this binding has a title, and/or has no primary text.
	 * @return Our new binding.
	 */
	private Binding createBindingForExistingArtifact(Artifact artifact, String reservedUri, boolean isHeading) {
		Model model = artifact.getModel();
		Binding binding = Binding.fromModel(model, reservedUri);
		binding.setHeading(isHeading);
		
		return binding;
	}
	
    /**
     * Check if core artifact representing a wrapped resource.
     * If so, get the URI of the real resource and substitute it into the binding.
     * Return the new binding substituted with the wrapped resource, or the
     * original binding if there was an error.
     * Throw on error.
     */
    private Binding updateIfWrappedResource(IModuleStorage storage, SpecObject specObject, Model model, Binding binding) throws Exception {
		// An RRSException is reported and the wrapped resource is deleted, but the unchanged
		// binding is still returned so the hierarchy keeps its place.
		try {
			binding = utils.updateIfWrappedResource(storage, specObject, model, binding);
		} catch (RRSException e) {
			String errorMsg = e.getErrorCodeAndLocalizedMessage();
			logger.error(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_77, errorMsg), e);
			
			String coreWrapperResourceUri = importData.boundWrappedResourceIdToURIMapping.get(specObject.getIdentifier());
			importCommand.addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_77, errorMsg), null,
					new String[] { "Type", "ReqIF Identifier", "URI" }, new String[] { "Artifacts", specObject.getIdentifier(), coreWrapperResourceUri },
					importCommand.specObjectStatus);
			
			deleteWrappedResource(storage, specObject);//clean up 
		}
		
		return binding;
    }
	
    /** Delete the wrapped resource and clear its mappings. */
    private void deleteWrappedResource(IModuleStorage storage, SpecObject specObjectValue) {
    	// Both the wrapped resource mapping and the spec object's own mapping are cleared only
    	// after the delete succeeds; a failed delete leaves all mappings intact.
    	if (specObjectValue.getExtendedMetadata() != null) {
			String wrappedResourceID = specObjectValue.getExtendedMetadata().getWrappedResourceID();
			String wrappedResourceURI = (String)importData.getIdToURIMapping().get(wrappedResourceID);
			if (wrappedResourceURI != null) {
				try {
					ArtifactParams params = (ArtifactParams)importCommand.getContext().getStorageParams().as(ArtifactParams.class);
					params.setURI(wrappedResourceURI);
					params.setBindingFinder(new BindingFinder(storage));
					IServiceRequest delete = IArtifactService.DELETE.create(params);
					delete.execute();					
					//clear wrapped resource mapping
					importData.getIdToURIMapping().remove(wrappedResourceID);
					importData.getIdMappingForImport().removeMappingForID(wrappedResourceID);
					importData.getIdToURIMapping().remove(specObjectValue.getIdentifier());
					importData.getIdMappingForImport().removeMappingForID(specObjectValue.getIdentifier());					
				} catch (RRSException e1) {
					logger.error(e1.getMessage(), e1);
				}				
			}
		}
	}

	
	
	/** Setup (replacing) a binding to a cell. Need to post an artifact
	 * to the server, so that we can put a link to it in a <td>.
	 * @param parentDataEntry "Entry" is a "cell" in a table.
	 * @param specHierarchy The hierarchy we are setting up into the cell.
	 */
	private void updateTableSpecHierarchy(RrsRichTableDataEntry parentDataEntry, SpecHierarchy specHierarchy) throws Exception{
		
		String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
		// The object may be absent from the package; that reference is logged and skipped.
		SpecObject specObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
		if (specObject == null) {
			logger.error(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_59, specHierarchyObjectRef));
			return;
		}
		
		ArtifactInfo artifactInfo = createArtifactFromSpecObject(specObject);
		if (artifactInfo != null) {
			RrsRichTableDataEntry dataEntry = new RrsRichTableDataEntry();
			dataEntry.setUrl(artifactInfo.url);
			
			String cellWidth = importData.getPackage().getSpecObjectValueForType(specObject.getIdentifier(),
					importData.tableCellAttrDefIdentifier);
			
			// The width is parsed as an integer; a non-numeric value throws NumberFormatException
			// and aborts the table hierarchy.
			if (cellWidth != null && !cellWidth.isEmpty()) {
				dataEntry.setEntryWidth(Integer.parseInt(cellWidth));
			}
			
			parentDataEntry.addChild(dataEntry);
			for (SpecHierarchy child : specHierarchy.getChildren()) {
				updateTableSpecHierarchy(dataEntry, child);
			}
			
			// Leaf cells are flagged so later moves can tell them apart; every posted cell is
			// queued for moving, parents after their children.
			if (specHierarchy.getChildren().size() == 0) {
				artifactInfo.isLeaf = true;
			}
			importData.tableArtifactsForMove.add(artifactInfo);
		}
	}

	
	private ArtifactInfo createArtifactFromSpecObject(SpecObject specObject) throws Exception {
		
		Artifact artifact = specObject.getArtifactModel(importData.getPackage());
		
		ArtifactInfo artifactInfo = null;
		
    	importHelper.getArtifactImportFixer().fixupArtifact(artifact, specObject, null, false, false);

		Model artifactJenaModel = artifact.getModel();
		try {
			// Get the slug from the identifier
			String slug = importHelper.getSlugFromIdentifier(specObject.getIdentifier());

			// The placeholder about-URL lets the model be posted before a real URI exists; the
			// server returns the actual URL.
			String result = importHelper.internallyPostArtifactModel(artifactJenaModel, "http://emptyAboutUrlWorkaround", slug);  //$NON-NLS-1$
			if (result != null) {
				importCommand.updateMappingsForNewResource(specObject.getIdentifier(), result, null);
			}
			// An ArtifactInfo is returned even when the post returned null; it is null only if an
			// RRSException was thrown.
			artifactInfo = new ArtifactInfo(specObject.getIdentifier(), result);
		} catch (RRSException e) {
			logger.error(e.getMessage(), e);
		}
		//Are we a Definition config?
		if (importData.getDefinition() != null) {
			// For a definition job each table cell also adds an empty content configuration.
			importData.getDefinition().getContentConfigurations().add(new ContentConfiguration());
		}
		return artifactInfo;
	}
	
	 /* Rebuild the table binding's primary text from the table data. */
	private void updateTableArtifact(Binding withBinding, RrsRichTableDataEntry dataEntry, RrsRichTable table) throws Exception {
		table.create(withBinding.getUrl(), dataEntry);
		XhtmlTableContext tableContext = new XhtmlTableContext();
		String newPrimaryText = tableContext.createTableXhtml(table);
		List<Attribute> attrValList = withBinding.getAttrValList();
		for (Attribute attribute : attrValList) {
			// Primary text is replaced by the table XHTML; the title is set to a single space, not
			// empty.
			if (attributeIsImportedAttDef(attribute, importData.primaryTextAttDefUri)) {
				//replace primary text with the table XHTML
				attribute.setAttrValue(newPrimaryText);
			} else if (attributeIsImportedAttDef(attribute, importData.titleAttDefUri)) {
				// table title set to " "
				attribute.setAttrValue(" ");
			}

		}
	}
	
	/**
	 * Populates the artifact attributes from the Specification with default values if they aren't already populated. Only
	 * AttributeDefinitions without values specified will be created.
	 * @param artifact - source artifact, needs to be populated from the corresponding ReqIF defined values
	 * @param specObject ReqIF representation of the artifact
	 * @return <code>true</code> if any AttributeDefinitions with new default values were added
	 */
	private boolean populateMissingArtifactValuesWithDefaults(Artifact artifact, SpecObject specObject) {
		// Wrapped resources (core artifacts) are skipped; their attribute definitions are handled
		// through the bound wrapped resource mapping.
		if (specObject.getExtendedMetadata() != null && specObject.getExtendedMetadata().getWrappedResourceID() != null
				&& !specObject.getExtendedMetadata().getWrappedResourceID().isEmpty()) {
			//any wrapped resource (core artifacts) identified as requiring attribute definitions should have them created
			// see: importData.boundWrappedResourceIdToURIMapping
			return false;
		}
		if((importData.getImportedAttributeDefinitionsWithDefaultValues()).isEmpty()) {
			return false;
		}
		
		final ReqIfPackage pkg = importData.getPackage();
		long nsStart = pkg.prfInsertDefaultValue.start();
		SpecObjectType type = pkg.getSpecObjectTypeByIdentifier(specObject.getTypeRef());
		if(type == null) {
			logger.errorf("insertDefaultValue no SpecObjectType found for ref %s", new Object[] { specObject.getTypeRef() });
			return false;
		}
		boolean warned = false;
		int added = 0;
		for (AttributeDefinition importedAttDef : importData.getImportedAttributeDefinitionsWithDefaultValues()) {
			AttributeDefinition specObjAttDef = type.getAttrDefByIdentifier(importedAttDef.getIdentifier());
			// Defaults are added only for definitions on this object's type and only where the
			// artifact has no value for that location yet, so existing values are never
			// overwritten.
			if (specObjAttDef == null || artifactContainsAttributeDefAtLocation(artifact, importedAttDef.getLocation())) {
				continue;
			}
			switch (importedAttDef.getType()) {
			case INTEGER:
			case STRING:
			case REAL:
			case BOOLEAN:
			case DATE:
			case XHTML:
				// Only the first default value is used for scalar types; an empty default list
				// would throw here.
				if(importedAttDef.getDefaultValues().get(0) != null) {
					Attribute att = new Attribute(importedAttDef.getLocation(), (String) importedAttDef.getDefaultValues().get(0));
					artifact.addAttrVal(att);
					++added;
				}
				break;
			case ENUMERATION:
				List<String> defaultValues = importedAttDef.getDefaultValues();
				if(defaultValues != null) {
					for (String defaultValueID : defaultValues) {
						MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(defaultValueID);
						if(mappedValueForID != null) {
							String enumValueUri = mappedValueForID.getUri();
							Attribute att = new Attribute(importedAttDef.getLocation(), enumValueUri, Attribute.Type.RESOURCE);
							artifact.addAttrVal(att);
							++added;
						} else if(!warned) {
							logger.warnf("insertDefaultValue(%d/%s, %s) -> SpecObjectType[%s] for importedAttDef[%s] -> addDfltEnum[%d][NO MAPPING FOR %s]",
									new Object[] { artifact.getAttrValList().size(), artifact.getId(), specObject.getLongName(), type.getLongName(),
									importedAttDef.getIdentifier(), importedAttDef.getDefaultValues().size(), defaultValueID });
							warned = true;
						}
					}
				}
				break;
			default:
				logger.error("Impossible importedAttDef.type");
			}
		}
		// The timing is recorded as a miss when no default was added.
		pkg.prfInsertDefaultValue.addHit(nsStart, added == 0);
		if (added > 0) {
			return true;
		}
			
		return false;
	}
	
	/**
	 * Check if the given attribute matches the given attribute definition.
	 * @param attribute An RM attribute that we want to compare with ours.
	 * @param attDefUri URI of an AttributeDefinition.
	 * @return True if we are the same thing.
	 */
	private boolean attributeIsImportedAttDef(Attribute attribute, String attDefUri) {
		boolean isMatch = false;
		String attributeDefinition = attribute.getAttrDef();
		if (attributeDefinition != null) {
			// A direct URI match is tried first; otherwise the attribute definition is treated as
			// an import identifier and resolved to its URL.
			if (attributeDefinition.equals(attDefUri)) {
				isMatch = true;
			} else {
				String urlForIdentifier = importCommand.getUrlForIdentifier(attribute.getAttrDef());
				if (urlForIdentifier != null && urlForIdentifier.equals(attDefUri)) {
					isMatch = true;
				}
			}
		}
		return isMatch;
	}
	
	/**
	 * Go through the attributes present on the artifact and search those for any with a given location.
	 * @param artifact The RM artifact that we want to check
	 * @param location The URI of an attDef.
	 * @return true if the location is specified on some particular attribute for the artifact, otherwise false
	 */
	private boolean artifactContainsAttributeDefAtLocation(Artifact artifact, String location) {
		if (location != null) {
			for (Attribute att : artifact.getAttrValList()) {
				if (location.equals(att.getAttrDef())) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	private UID findIDForModule(String moduleUri, String identifierTypeUri){
		
		 ArtifactParams params = (ArtifactParams)importCommand.getContext().getRestParams().init(new ArtifactParams());
		
		 params.setURI(moduleUri);
		 
	     params.setProjectContext(importData.getProjectUri());
	     
	     params.setConceptUri(moduleUri);
	     IServiceRequest serviceRequest = IStorageService.RETRIEVE.create(params);
	     IServiceResponse response = serviceRequest.execute();
	     
	     Model model = (Model) response.getAdapter(Model.class);
	    
	     Module module = Module.fromModel(model, moduleUri);
	     List<Attribute> attributes = module.getAttributesIfExist(identifierTypeUri);
	     // Only the first identifier value is used; null is returned when the stored module has
	     // none.
	     if (attributes != null && attributes.size() > 0) {
	    	 String id = attributes.get(0).getAttrValue();
	    	 if (id != null) {
	    		 return UID.valueOf(id);	    		
	    	 }
	     }
	     return null;
	}
	
	@Override
	public void prepare() {

	}
	
	@Override
	public void preview() {

	}
	
	@Override
	public void execute() {

	}
	
}
