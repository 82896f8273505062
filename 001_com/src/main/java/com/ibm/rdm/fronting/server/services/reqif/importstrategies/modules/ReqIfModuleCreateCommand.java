/*
 * Builds one module from a ReqIF Specification during import and records everything the import
 * needs to know about it. createModule first scans the specification's top-level hierarchies for
 * duplicated core artifacts and creates those, then recursively turns each SpecHierarchy into a
 * Binding through updateSpecHierarchy and createArtifactInModuleBulk. Table-internal hierarchies
 * in a migration configuration are instead posted as standalone artifacts by
 * updateTableSpecHierarchy and folded into an XHTML rich table held in the table binding's primary
 * text. After the module is stored, createModule resolves its identifier, updates ID mappings,
 * adds status entries for the module, its artifact types and its attribute definitions, and can
 * add it to a folder. All of this state (counts, ID and URI mappings, the table move list, the
 * status collections) is shared through importData and importCommand.
 */
package com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.Folder;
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
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingFinder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.ReqifImportExportChangeType;
import com.ibm.rdm.fronting.server.services.process.permissions.PermissionsUtil;
import com.ibm.rdm.fronting.server.services.reqif.classes.ArtifactInfo;
import com.ibm.rdm.fronting.server.services.reqif.classes.ModuleData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportArtifactImporter;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * The importCommand, importHelper and importData fields are inherited, and every method here reads
 * them, so the constructor must run before any of them.
 */
public class ReqIfModuleCreateCommand extends ReqIfModuleCommand implements ReqIfFutureModulePreviewableCommand {

	/**
	 * Reuses the package-level logger, so messages from module creation appear alongside those of
	 * the ReqIF package parsing.
	 */
	final private static PerfLog.Logger logger = ReqIfPackage.logger;

 	/**
 	 * Stores the owning import command, the artifact importer and the shared import data in the
 	 * inherited fields.
 	 */
 	public ReqIfModuleCreateCommand(ReqIfImportArtifactsCommand theCommand, 
 			ReqIfImportArtifactImporter artifactImporter,
			ReqIfImportCommonData theData) {
 		importCommand = theCommand;
 		importHelper = artifactImporter;
 		importData = theData;
	}

	/**
	 * Returns a ModuleCreationData in every case: a Throwable from any step goes to
	 * handleModuleExceptions, and the URL, asset folder and artifact set are still copied out
	 * afterwards. specificationCreated is true only when the module was stored and returned a URL.
	 * thisModulesArtifacts is filled in place with the identifiers of every SpecObject bound into
	 * the module, and that same set is returned as moduleArtifacts.
	 */
	public ModuleCreationData createModule(Specification specification,
			 Module module, IModuleStorage storage, IProjectTypeSystem projectTypeSystem,
			 Set<String> thisModulesArtifacts) {
		String moduleUrl = null;
		String assetFolder = null;
		ModuleCreationData moduleCreationData = new ModuleCreationData();
		  
		try {
			// This freshly created storage is used to generate binding URLs and to create the
			// module. The storage parameter is only handed down to the hierarchy walk.
			IModuleStorage moduleStorage = ModuleStorage.create(importCommand.getContext());
			
			/*
			 * Attempt to identify situation where the module is composed of two or
			 * more core artifacts being bound into wrapped resources and already exist
			 * elsewhere in RRC...
			 */
			HashSet<String> coreArtifactsList = new HashSet<String>();
			// Filled by the duplicate check across all top-level hierarchies. A creation pass runs
			// only when it is non-empty, and it always runs before any binding is built.
			HashMap<String, String> coreArtifactsToCreate = new HashMap<String,String>();
			
			for (SpecHierarchy specHierarchy : specification.getChildren()) {
				try {
					checkForDuplicateCoreArtifacts(specHierarchy, coreArtifactsList, 
							coreArtifactsToCreate, false);
				} catch (Exception e) {
					// A failure in one top-level hierarchy is logged and the loop goes on, so one
					// bad branch does not stop the rest of the specification from being checked.
					logger.error(e.getMessage(), e);
				}

			}
			
			if (!coreArtifactsToCreate.isEmpty()) {
				createRequiredCoreArtifacts(false, false, coreArtifactsToCreate);
			}
			
			// Second pass over the same children. It builds the binding tree with a null parent,
			// so each top-level hierarchy is attached directly to the module.
			for (SpecHierarchy specHierarchy : specification.getChildren()) {
				try {
					updateSpecHierarchy(module, null, storage, null,
							specHierarchy, thisModulesArtifacts);
				} catch (Exception e) {
					// As in the first pass, a failing branch is logged and skipped. The module is
					// still created from the branches that succeeded.
					logger.error(e.getMessage(), e);
				}
			}
			// Binding URIs must be switched on before generateBindingUrls and createModule below
			// run against this storage.
			moduleStorage.setUseBindingUri(true);

//TODO: Should asset folder only be set if option for "import into subfolder"?
			boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
			// Whether the system manages module subfolders decides the asset folder chosen here.
			// It also decides, near the end, whether the module is added to a folder explicitly.
			String moduleFolder = setModuleAssetFolderForModuleCreator(module, specification, allowSystemToManageModuleFolders);
			
			// The process area is taken from the folder the module will live in. That folder is
			// the parent folder recorded for the module's identifier in the package, or the
			// command's default folder when none is recorded.
			if (module.getProcessArea() == null) {
				String parentFolder = null;
				IFolderable folderableObject = importData.getPackage().getFolderableObject(module.getId());
				if (folderableObject != null) {
					parentFolder = folderableObject.getParentFolderUri();
				}
				if (parentFolder == null) {
					parentFolder = importCommand.getDefaultFolder();
				}
				String folderProcessArea = PermissionsUtil.getProcessAreaForFolder(parentFolder,
						importCommand.getContext().getRestParams());
				if (folderProcessArea != null) {
					module.setProcessArea(folderProcessArea);
				}
			}
			String initialStructureUrl = module.getRoot().getUrl();
			// The root structure URL is replaced by the binding URL generated for it, looked up by
			// its old URL. If the generated map has no entry for that URL, the root URL becomes
			// null.
			module.getRoot().setUrl((String) moduleStorage.generateBindingUrls(module.getRoot())
					.get(initialStructureUrl));
			
			// Captured before creation so the code below can tell whether the asset folder came
			// with the module or was assigned while it was being created.
			boolean assetFolderSet = (module.getAssetFolder() != null);
			CreatedModule createdModule = createModule(module, moduleStorage, moduleFolder);
			moduleUrl = createdModule.getModule().getUrl();
			if (moduleUrl != null) {
				// The configuration always receives the module URL. It is attached to the import
				// definition only when a definition exists.
				ContentConfiguration contentConfiguration = new ContentConfiguration();
				if (importData.getDefinition() != null) {
					importData.getDefinition().getContentConfigurations().add(contentConfiguration);
				}
				contentConfiguration.setModule(moduleUrl);
				String dcTermsIdentifierResource = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier).getUrl();
				Attribute attrDCtermsID = createdModule.getModule().getAttributeIfExists(dcTermsIdentifierResource);

				// The identifier is resolved in this order: the module's existing identifier
				// attribute, parsed as a BigInteger (a value of "1234" gives 1234); then the
				// context's last identifier; then a fresh read of the stored module through
				// findIDForModule. A non-numeric attribute value throws and is handled by the
				// outer catch.
				BigInteger uuid = null;
				if (null != attrDCtermsID) {
					uuid = new BigInteger(attrDCtermsID.getAttrValue());
				} else if (importCommand.getContext().getLastIdentifier() != null) {
					uuid = importCommand.getContext().getLastIdentifier();
				} else {
					uuid = findIDForModule(moduleUrl, dcTermsIdentifierResource);
				}
				importCommand.updateMappingsForNewResource(specification.getIdentifier(), moduleUrl, null, uuid);
			
				// Ensure that the MappingValue created above contains the asset folder
				if (createdModule.getModule() != null) {
					assetFolder = createdModule.getModule().getAssetFolder();
					specification.setAssetFolderUri(assetFolder);
					if (!assetFolderSet) {
						// The mapping value was created by the updateMappingsForNewResource call
						// above, keyed by the specification identifier, so the asset folder is
						// attached to that entry.
						MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(
								specification.getIdentifier());
						mappedValueForID.setAssetFolder(assetFolder);
						// The folder gets its own mapping entry. When no ID is known for its URI,
						// a generated alternate ID is used, and the folder's title is copied into
						// that entry if the folder can be read.
						String id = importHelper.getIDForUri(assetFolder);
						if (id == null){
							id = ReqIfImportUtilities.generateAlternateId();
						}
						importCommand.updateMappingsForNewResource(id, assetFolder, null);
						IFolderHelper folderHelper = (IFolderHelper) Activator.getInstance().getService(IFolderHelper.class);

						Folder readFolder = folderHelper.readFolder(assetFolder, importCommand.getContext().getConfiguration());
						if (readFolder != null) {
							if (readFolder.getTitle() != null) {
								importData.getIdMappingForImport().getMappedValueForID(id)
										.setTitle(readFolder.getTitle());
							}
						}
					}
				}
				// Set only after the module has been stored and its mappings recorded. An
				// exception before this point leaves it false.
				moduleCreationData.specificationCreated = true;
				importCommand
						.addOKStatus(
								RRSNLS
										.getNLS(
												ReqIFServiceMessages.class)
										.ReqIfImportArtifactsCommand_34,
								"Modules", specification.getIdentifier(),
								specification.getLongName(),
								moduleUrl,
								null, importCommand.specificationStatus);

				// For each artifact type URI on the module, the import ID is found by scanning the
				// ID-to-URI map for the first key whose value equals the URI. When no key matches,
				// the specification's own type reference from the package is used instead.
				for (String artifactTypeUri : module.getOfTypeList()) {
					String artifactTypeId = null;
					Map<String, String> idToURIMap = importData.getIdToURIMapping();
					for (String key : idToURIMap.keySet()) {
						if (key != null) {
							if (idToURIMap.get(key) != null) {
								if (idToURIMap.get(key).equals(artifactTypeUri)){
									artifactTypeId = key;
									break;
								}
							}
						}
					}
					if (artifactTypeId == null) {
						artifactTypeId = importData.getPackage().
							getSpecificationByIdentifier(specification.getIdentifier()).
							getTypeRef();
					}
					importCommand.addmoduleArtifactType(moduleUrl, artifactTypeId, null, artifactTypeUri, ReqifImportExportChangeType.ADDED);
				}

				String specTypeRef = specification.getTypeRef();				
				SpecObjectType specObjectType = importData.getPackage().getSpecObjectTypeByIdentifier(specTypeRef);
				
				// Adds one status entry per attribute value on the specification. When the command
				// has no information message for the attribute definition's URI, or the message
				// equals the generic status text, the module-attribute resource description is
				// used as the message.
				for (SpecObjectValue specObjectValue : specification.getSpecObjectValues()) {
					//ID of spec object value's Attribute Definition, i.e defined in the ATTRIBUTE_DEFINITION tags of the package
					String primaryUriForID = importData.getIdMappingForImport().getPrimaryUriForID(specObjectValue.getTypeRef());
					String message = importCommand.getInfoMessage(primaryUriForID);
					String resourceDetails = new StringBuilder(RRSNLS.getNLS(ReqIFServiceMessages.class).BaseReqifImportExportStatusCommand_Module_Attribute_Def).append(" =").append(moduleUrl).toString();
					if (message == null || message.equalsIgnoreCase(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_204)) {
						message = resourceDetails;
					}
					
					String specObjectValueTypeRef = specObjectValue.getTypeRef();
					AttributeDefinition attributeDefinition = specObjectType.getAttrDefByIdentifier(specObjectValueTypeRef);
					// A value that points to an attribute definition missing from the
					// specification's type is logged at debug level and gets no status entry.
					if(attributeDefinition == null) {
						logger.debug(new StringBuilder("Package contains non-fatal reference to missing Attribute Definition: [ID: ").append(specObjectValueTypeRef).append(" ]").toString());
						continue;
					}
					String name = attributeDefinition.getLongName(); //(obtained from the ATTRIBUTE_DEFINITION long-name attribute)
					importCommand
							.addOKStatus(message, resourceDetails,
									"Attribute Definitions",
									specObjectValue.getTypeRef(),
									name, primaryUriForID, null, importCommand.specificationStatus);
				}

			//	If Specification is imported as a Module, but is in container
			//  with Specifications imported as Folders, set false
				if (importCommand.packageContainsFolders() || !allowSystemToManageModuleFolders) {
					// Runs when the package also contains specifications imported as folders, or
					// when the system is not managing module folders. The module is then placed
					// explicitly into the folder mapped for the specification.
					importHelper.addToFolder(specification.getIdentifier(), moduleUrl);
				}
			}
		} catch (Throwable e) {
			handleModuleExceptions(specification, e);
		}
		// Copied after the try block, so a failed import still reports whatever URL and asset
		// folder were reached. Either one is null if the failure came first.
		moduleCreationData.moduleUrl = moduleUrl;
		moduleCreationData.moduleAssetFolder = assetFolder;
		moduleCreationData.moduleArtifacts = thisModulesArtifacts;
		
		return moduleCreationData;
	}

	/**
	 * Recursively builds the binding tree. totalCount is incremented once per hierarchy node
	 * visited, including nodes whose SpecObject is missing. A missing SpecObject produces an error
	 * status, and that node's whole subtree is skipped. Otherwise the node's binding is attached
	 * to its parent binding, or to the module at top level, and its identifier is added to
	 * moduleArtifacts.
	 */
	protected void updateSpecHierarchy(Module module, Binding parentBinding,
			 IModuleStorage storage, SpecObject parentSpecObject,
			 SpecHierarchy specHierarchy, Set<String> moduleArtifacts)
			throws Exception {
		
		importData.setTotalCount(importData.getTotalCount() + 1);

		String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
		SpecObject specObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
		if (specObject == null) {
			importCommand
					.addErrorStatus(
							NLS
									.bind(
											RRSNLS
													.getNLS(
															ReqIFServiceMessages.class)
													.ReqIfImportArtifactsCommand2_59,
											specHierarchyObjectRef),
							null, new String[] { "Type", "ReqIF Identifier" },
							new String[] { "Modules", module.getId() },
							importCommand.specificationStatus);
			return;
		}

		Binding newBinding = createArtifactInModuleBulk(module, storage,
				parentBinding, null, specObject, moduleArtifacts);
		// A table-internal node's binding is never a heading, whatever createArtifactInModuleBulk
		// decided.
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
		
		// Only migration configurations turn table-internal children into table cells. In any
		// other configuration, table-internal nodes recurse like ordinary nodes and their children
		// become bindings.
		if (specHierarchy.isTableInternal() && importData.getConfig().isMigrationConfiguration()) {
			RrsRichTableDataEntry dataEntry= new RrsRichTableDataEntry();			
			dataEntry.setUrl(newBinding.getUrl());			
			// The identifier of the cell-width attribute definition is looked up once and cached
			// on importData, so later tables reuse it without searching the package again.
			if (importData.tableCellAttrDefIdentifier == null || importData.tableCellAttrDefIdentifier.isEmpty()) {
				importData.tableCellAttrDefIdentifier = importData.getPackage().getAttrDefExtensionIdentifierFromSameAs("http://galbenia.net/ns/rm/doors/internal/attribute#tableCellWidth");
			}
			
			// Builds a tree of data entries rooted at the table binding's URL. Each child adds its
			// own entries beneath it, and its artifact is posted on its own rather than bound into
			// the module.
			for (SpecHierarchy child : specHierarchy.getChildren()) {
				updateTableSpecHierarchy(dataEntry, child);
			}			
			RrsRichTable richTable = new RrsRichTable();	
			// The finished entry tree is turned into table XHTML and written into this binding's
			// attributes.
			updateTableArtifact(newBinding, dataEntry, richTable);	
			
		}
		else {
			for (SpecHierarchy specObjectChild : specHierarchy.getChildren()) {
				updateSpecHierarchy(module, newBinding, storage, specObject,
						specObjectChild, moduleArtifacts);
			}
		}
			
	}

	/**
	 * Builds the binding for one SpecObject. The artifact URL starts as the bound wrapped-resource
	 * URI when one is mapped, otherwise the reserved URI. After the heading decision, the artifact
	 * is fixed up and given default values. It then either becomes an update of an existing
	 * resource or a new binding at the reserved URI. In the existing-resource branch where the
	 * update returns null and the artifact was found, no binding is built and null is returned.
	 */
	private Binding createArtifactInModuleBulk(Module module,
			IModuleStorage storage, Binding parentBinding, String parentBindingUrl,
			SpecObject foundSpecObject, Set<String> moduleArtifacts) throws RRSException, IOException, Exception {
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
		String typeRef = foundSpecObject.getTypeRef();
		
		String objectHeadingAtt = importData.getTypeToHeadingAttributeMap().get(typeRef); 
		boolean isHeading = false;
		boolean hasEmptyHeadingValueDefined = false;
		boolean hasPrimaryText = false;
		
		// Extended metadata gives the initial heading flag. A SpecObject with a table value is
		// never a heading.
		if (foundSpecObject.getExtendedMetadata() != null) {
			isHeading = foundSpecObject.getExtendedMetadata().isHeading();
		}
		
		if (foundSpecObject.hasTableValue()) {
			isHeading = false;
		}
		
		// Only consulted when metadata did not already mark a heading and the type has a heading
		// attribute. A non-empty heading value decides through the XHTML heading check. An empty
		// one marks hasEmptyHeadingValueDefined, and a value for the type's primary text attribute
		// marks hasPrimaryText.
		if (!isHeading && objectHeadingAtt != null) { //Determine if the spec object is a heading or not
			String primaryTextIDForType = importHelper.getPrimaryTextIDForType(foundSpecObject.getTypeRef());			
			for (SpecObjectValue specObjectValue : foundSpecObject
					.getSpecObjectValues()) {
				if (objectHeadingAtt.equals(specObjectValue.getTypeRef())) { //Does this spec object have this attribute?
					if (specObjectValue.getValue() != null && specObjectValue.getValue().length() > 0) { // Make sure it has an value
						isHeading = importCommand.checkXhtmlHeadingValue(specObjectValue);						
					} else {
						hasEmptyHeadingValueDefined = true;
					}
				} else if (primaryTextIDForType != null && primaryTextIDForType.equals(specObjectValue.getTypeRef())){					
					hasPrimaryText = true;
				}
			}
		}
		
		// Taken together, the two else-branches make setHeading true whenever an empty heading
		// value was defined, with or without primary text. For example, an empty heading value
		// plus primary text gives setHeading true while isHeading stays false. setHeading only
		// feeds fixupArtifact; the binding itself uses isHeading.
		boolean setHeading = false;
		if(isHeading) {
			setHeading = true;
		} else if (hasEmptyHeadingValueDefined && !hasPrimaryText) {
			//if it has no heading value AND it has no primary,  make it a heading.
			//i.e shouldn't happen because an empty heading defined (with no value), but is either way good to ensure even if that is the case.
			setHeading = true;
		} else if (hasEmptyHeadingValueDefined && hasPrimaryText){
			//if it has no heading value BUT it has primary text, making it a heading could cause a false positive
			// i.e it will be a heading even if it has an empty heading attr value, but that is how we want to express that it doesn't have a heading (unless the caller wants to pass in the original heading value?).
			setHeading = true;			
		}
		
		// Repeats the table override, because the empty-heading branches above can set setHeading
		// even for a SpecObject with a table value.
		if (foundSpecObject.hasTableValue()) {
			setHeading = false;
		}
		RRMType.ArtifactFormats formats = importHelper
				.setArtifactFormatsValueFromSpecObject(foundSpecObject);
		importHelper.fixupArtifact(artifact, foundSpecObject, null, formats, true, setHeading);	
		insertDefaultValue(artifact, foundSpecObject);		

		// The URL already mapped to this identifier; for an existing resource it is the resource
		// to update.
		String urlForIdentifier = importCommand.getUrlForIdentifier(foundSpecObject.getIdentifier());
		
		boolean isExistingResource = false;
		if (foundSpecObject.isExistingResource()) {
			isExistingResource = true;

			ModuleData moduleData = new ModuleData();
			Artifact updateArtifactIfChanged =  null;
			// If !remapping of resources, attempt to update the artifact data
			if (!importCommand.isUnmapped(foundSpecObject.getIdentifier())) {
				updateArtifactIfChanged = importHelper.updateArtifactIfChanged(artifact,
						urlForIdentifier, false, true, false, null, moduleData);
			}
			// If remapping of resources or if resource does not exist, discard the new data
			// for remapped resources and use the old data for found (existing) resource
			else {
				updateArtifactIfChanged = artifact;
				importCommand.debugRemappingResource(urlForIdentifier);
			}

			if (updateArtifactIfChanged != null) {			
				// The binding is built from the new artifact's model at the reserved URI, not at
				// the existing resource's URL. System properties are then stripped from the
				// updated artifact.
				Model model = artifact.getModel();
				artifact.setUrl(reservedUri);
				binding = Binding.fromModel(model, reservedUri);
				
				binding.setHeading(isHeading);
				importCommand.removeSystemPropertiesInOrderToUpdate(updateArtifactIfChanged, importCommand.getContext());
			} else if (moduleData.artifactNotFound){
				//The spec object says it's an existing resources, but the artifact is not found in RRC
				//so we must start over and create the artifact as a new artifact.				
				isExistingResource = false;
			} else {
				// No binding is built in this branch, so the method returns null for this
				// SpecObject.
				artifact.setUrl(reservedUri);
			}
		}
		
		if(!isExistingResource) {
			Model model = artifact.getModel();
			artifact.setUrl(reservedUri);
			binding = Binding.fromModel(model, reservedUri);
			
			// A failure to copy the artifact ID onto the binding is logged and the binding is
			// still used.
			try {
				binding.setId(artifact.getId());
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
			
			if (isHeading) {
				binding.setHeading(true);
			}
			// A wrapped SpecObject with a known core URI is bound to that core resource, and it
			// takes the bound identifier mapped for that URI (null when none is mapped). The
			// SpecObject is flagged as existing, and the artifact model is written to the core
			// URI.
			if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getWrappedResourceID() != null) {		
				String coreWrapperResourceUri = importData.boundWrappedResourceIdToURIMapping.get(foundSpecObject.getIdentifier());

				if (coreWrapperResourceUri != null) {		
					importData.boundWrappedResourceIdToURIMapping.remove(coreWrapperResourceUri);

					binding.setBoundArtifact(coreWrapperResourceUri);
					BigInteger uuid= importData.getIdToResourceURIMapping().get(coreWrapperResourceUri);
					binding.setBoundIdentifier(uuid);
					foundSpecObject.setExistingResource(true);
					
					try{
						importHelper.internallyPutArtifactModel(model, null,
								importData.getProjectUri(), coreWrapperResourceUri, coreWrapperResourceUri,
								HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());
					} catch(RRSException e){
						// The error text is the error code, followed by a space and the localized
						// message when there is one. For example, code 409 with message Conflict
						// gives "409 Conflict".
						String errorMsg = new StringBuilder()
							.append(e.getErrorCode())
							.toString();
						if(e.getLocalizedMessage() != null){
							errorMsg = new StringBuilder(errorMsg)
								.append(" ")
								.append(e.getLocalizedMessage())
								.toString();
						}
						logger.error(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_77, errorMsg), e);
						importCommand.addErrorStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_77, errorMsg),null, 
								new String[] { "Type", "ReqIF Identifier", "URI" },
								new String[] { "Artifacts", foundSpecObject.getIdentifier(), coreWrapperResourceUri }, importCommand.specObjectStatus);
						
						// After a failed write, the wrapped resource, if its ID maps to a URI, is
						// deleted through the artifact service. The ID mappings for both the
						// wrapped ID and this SpecObject are then removed. A failed delete is only
						// logged.
						if (foundSpecObject.getExtendedMetadata() != null) {
							String wrappedResourceID = foundSpecObject.getExtendedMetadata().getWrappedResourceID();
							if(wrappedResourceID != null){ //TODO: check for heading to delete also
								String wrappedResourceURI = importData.getIdToURIMapping().get(wrappedResourceID);
								if(wrappedResourceURI != null){
									try{
										ArtifactParams params = importCommand.getContext().getStorageParams().as(ArtifactParams.class);
										params.setURI(wrappedResourceURI);
										params.setBindingFinder(new BindingFinder(storage));

										IServiceRequest delete = IArtifactService.DELETE.create(params);
										delete.execute();
										
										importData.getIdToURIMapping().remove(wrappedResourceID);
										importData.getIdMappingForImport().removeMappingForID(wrappedResourceID);
										importData.getIdToURIMapping().remove(foundSpecObject.getIdentifier());
										importData.getIdMappingForImport().removeMappingForID(foundSpecObject.getIdentifier());

									}catch(RRSException e1){
										logger.error(e1.getMessage(), e1);
									}
								}
							}
						}
					}
				}
			}
			// A core SpecObject reference is resolved through the import's ID mapping. Because
			// this runs after the wrapped-resource block, its bound artifact and identifier
			// replace any set there.
			if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {		
				String boundUri = importData.getIdMappingForImport().getPrimaryUriForID(foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef());
				if (boundUri != null) {	
					binding.setBoundArtifact(boundUri);
					BigInteger uuid = importData.getIdToResourceURIMapping().get(boundUri);
					binding.setBoundIdentifier(uuid);
				}
			}						
		}			
		return binding;
	}
	
	/**
	 * Walks a table subtree depth first. Each node is posted as a standalone artifact and gets a
	 * data entry under its parent, with a width when the cell-width value is present; a
	 * non-integer width throws. A node is recorded in tableArtifactsForMove only after all its
	 * children, so children come before their parents in that list. A missing SpecObject or a
	 * failed post skips the node's whole subtree.
	 */
	private void updateTableSpecHierarchy(
			RrsRichTableDataEntry parentDataEntry, SpecHierarchy specHierarchy) //TODO: Batch this as it is the worst
			throws Exception {
		
		String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
		SpecObject specObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
		if (specObject == null) {
			logger.error(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_59, specHierarchyObjectRef));
			return;
		}
		ArtifactInfo artifactInfo = createArtifactFromSpecObject(specObject);
		
		if(artifactInfo != null){
			//Create rrs rich table
			RrsRichTableDataEntry dataEntry= new RrsRichTableDataEntry();			
			
			dataEntry.setUrl(artifactInfo.url);			
			String cellWidth = importData.getPackage().getSpecObjectValueForType(specObject.getIdentifier(), importData.tableCellAttrDefIdentifier);
			if (cellWidth != null && !cellWidth.isEmpty()) {
				dataEntry.setEntryWidth(Integer.parseInt(cellWidth));
			}
			parentDataEntry.addChild(dataEntry);			
			
			for (SpecHierarchy child : specHierarchy.getChildren()) {
				updateTableSpecHierarchy(dataEntry, child);
			}
			if (specHierarchy.getChildren().size() == 0) {
				// A node with no hierarchy children is flagged as a leaf in the move list.
				artifactInfo.isLeaf = true;
			}
			importData.tableArtifactsForMove.add(artifactInfo);
		}
	}

	/**
	 * Fixes up the artifact without the heading flag and posts it under the project, with a slug
	 * derived from the SpecObject identifier. Returns an ArtifactInfo holding the identifier and
	 * the URL returned by the post, or null when the post throws an RRSException.
	 */
	private ArtifactInfo createArtifactFromSpecObject(SpecObject specObject) throws Exception {
		Artifact artifact = specObject.getArtifactModel(importData.getPackage());
		RRMType.ArtifactFormats formats = importHelper.setArtifactFormatsValueFromSpecObject(specObject);
		ArtifactInfo artifactInfo = null;

		importHelper.fixupArtifact(artifact, specObject, null, formats, false, false);
		Model artifactJenaModel = artifact.getModel();
		
		// Posts the artifact as a standalone resource; an RRSException is logged and null is
		// returned.
		try {
			String slug = importHelper.getSlugFromIdentifier(specObject.getIdentifier());
	
		String result = importHelper.internallyPostArtifactModel(artifactJenaModel, importData.getProjectUri(), HttpContentTypes.RdfXml.getMimeType(),
			RRCConstants.Service.Resources, importCommand.getContext(), "http://emptyAboutUrlWorkaround", slug, false);			
		 artifactInfo = new ArtifactInfo(specObject.getIdentifier(), result);
		} catch (RRSException e) {
			logger.error(e.getMessage(), e);
		}		
		// Each call adds a new, empty content configuration to the import definition when a
		// definition exists, whether or not the post succeeded.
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
	 * Builds the rich table from the binding URL and the root data entry and renders it as XHTML.
	 * The binding's primary text attribute is replaced with that XHTML and its title with a single
	 * space. Other attributes keep their values.
	 */
	private void updateTableArtifact(Binding tableBinding,  RrsRichTableDataEntry dataEntry, RrsRichTable table) throws Exception {
		table.create(tableBinding.getUrl(), dataEntry);
		XhtmlTableContext tableContext = new XhtmlTableContext();
		String newPrimaryText = tableContext.createTableXhtml(table);
		List<Attribute> attrValList = tableBinding.getAttrValList();
		for (Attribute attribute : attrValList) {
			
			if(attributeIsImportedAttDef(attribute, importData.primaryTextAttDefUri)) {
				attribute.setAttrValue(newPrimaryText);				
			} else if(attributeIsImportedAttDef(attribute, importData.titleAttDefUri)){
				attribute.setAttrValue(" ");
			} 
		}
	}
	
	
	/**
	 * If an artifact does not contain an attribute of a type available 
	 * through the package being imported, add the default value as a
	 * new attribute.
	 */
	private boolean insertDefaultValue(Artifact artifact, SpecObject specObject) {		

		// SpecObjects that wrap another resource never receive default values.
		if (specObject.getExtendedMetadata() != null
				&& specObject.getExtendedMetadata().getWrappedResourceID() != null
				&& !specObject.getExtendedMetadata().getWrappedResourceID().isEmpty()) {
			
			return false;				
		}
		
		if (importData.getImportedAttributeDefinitionsWithDefaultValues().isEmpty()) {
			// short-circuit
			return false;
		}

		ReqIfPackage pkg = importData.getPackage();
		// Starts a timing sample that is recorded as a hit, flagged by whether nothing was added.
		// The early return for a missing SpecObjectType leaves the sample unrecorded.
		long nsStart = pkg.prfInsertDefaultValue.start();
		boolean warned = false;
		int added = 0;
		SpecObjectType type = pkg.getSpecObjectTypeByIdentifier(specObject.getTypeRef());		
		if(type == null) {
			logger.errorf("insertDefaultValue no SpecObjectType found for ref %s",specObject.getTypeRef());
			return false;
		}

		// A default is applied only when the SpecObject's type declares the attribute definition
		// and the artifact has no attribute at that definition's location. Scalar types use just
		// the first default value, and only when it is non-null. DATE adds nothing.
		for (AttributeDefinition importedAttDef : importData.getImportedAttributeDefinitionsWithDefaultValues()) {
			AttributeDefinition specObjAttDef = type.getAttrDefByIdentifier(importedAttDef.getIdentifier());
			//If the spec-object type doesn't have this attribute then skip it.
			if(specObjAttDef!= null && !artifactContainsAttributeDefAtLocation(artifact, importedAttDef.getLocation())){
				switch (importedAttDef.type) {
				
					case BOOLEAN:  //boolean -> boolean
					case INTEGER:  //integer -> integer
					case REAL:  // real -> double
					case XHTML:
					case STRING:
						if(importedAttDef.getDefaultValues().get(0) != null){
							Attribute att = new Attribute(importedAttDef.getLocation(), importedAttDef.getDefaultValues().get(0));
							artifact.addAttrVal(att);
							added++;
						}
						break;
					case DATE:  //dateTime -> dateTime
						break;											
					case ENUMERATION:  //enum -> resource							
						List<String> defaultValues = importedAttDef.getDefaultValues();
						if(defaultValues != null) {
							// Every default enumeration value ID that has a mapping becomes a
							// RESOURCE attribute pointing at its mapped URI. Unmapped IDs are
							// skipped, and only the first of them in each call is logged.
							for(String defaultValueID : defaultValues) {
								//If there are more than one default value we need to add all of them since enum attributes can 
								//hold multiple values.
								MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(defaultValueID);
								if (mappedValueForID != null) {
									String enumValueUri = mappedValueForID.getUri();
									Attribute att = new Attribute(importedAttDef.getLocation(), enumValueUri, Attribute.Type.RESOURCE);
									artifact.addAttrVal(att);	
									added++;
								} else if (!warned) {
									logger.warnf("insertDefaultValue(%d/%s, %s)"
											+ " -> SpecObjectType[%s] for importedAttDef[%s]"
											+ " -> addDfltEnum[%d][NO MAPPING FOR %s]"
											, artifact.getAttrValList().size(), artifact.getId(), specObject.getLongName()
											, type.getLongName(), importedAttDef.getIdentifier()
											, importedAttDef.getDefaultValues().size(), defaultValueID
											);
									warned = true;
								}

							}
						}
						
						break;
					default:
						logger.error("Impossible importedAttDef.type");
						break;
						
				}
			}									
		}
		
		pkg.prfInsertDefaultValue.addHit(nsStart, added == 0);
		// Returns true only when at least one attribute was added.
		if (added > 0) 
			return true;
		return false;
	
	}
	
	/**
	 * Matches when the attribute's definition equals the target URI directly. It also matches when
	 * the definition is an import identifier whose mapped URL equals that URI, for example an
	 * identifier mapped to the primary text definition URI. A null definition never matches.
	 */
	private boolean attributeIsImportedAttDef(Attribute attribute, String attDefUri) {
		boolean isMatch = false;
		String attributeDefinition = attribute.getAttrDef();
		if(attributeDefinition != null){
			if (attributeDefinition.equals(attDefUri)) {
				isMatch = true;
			} else {
				String urlForIdentifier = importCommand.getUrlForIdentifier(attribute.getAttrDef());
				if(urlForIdentifier != null){
					if(urlForIdentifier.equals(attDefUri)){
						isMatch = true;
					}
				}
			}
		}
		return isMatch;
	}
	
	/**
	 * A null location never matches. Otherwise the artifact matches when any attribute's
	 * definition equals the location.
	 */
	private boolean artifactContainsAttributeDefAtLocation(Artifact artifact, String location){
		if (location != null) {
			for(Attribute att : artifact.getAttrValList()){
				if(location.equals(att.getAttrDef())){
					return true;
				}
			}
			
		}		
		return false;
	}
	
	
	/**
	 * Reads the stored module back through the storage service and parses the first value of the
	 * identifier attribute as a BigInteger. Returns null when the attribute is absent or its value
	 * is null.
	 */
	private BigInteger findIDForModule(final String moduleUri, final String identifierTypeUri){
		ArtifactParams params = importCommand.getContext().getRestParams().init(new ArtifactParams());
		params.setURI(moduleUri);
		params.setProjectContext(importData.getProjectUri());
		params.setConceptUri(moduleUri);
		
		IServiceRequest serviceRequest = IStorageService.RETRIEVE.create(params);
		IServiceResponse response =  serviceRequest.execute();
		Model model = (Model)response.getAdapter(Model.class);
		Module module = Module.fromModel(model, moduleUri);
		List<Attribute> attributes = module.getAttributesIfExist(identifierTypeUri);
		if(attributes != null){
			if(attributes.size() > 0){
				String id = attributes.get(0).getAttrValue();
				if(id != null){
					return new BigInteger(id);
				}
			}
		}
		return null;		
	}
	
	public void prepare() {
	}

	public void preview() {
	}

	public void execute() {
	}
	
}
