/*
 * Updates a module that already exists in the repository, together with its artifacts, from one
 * ReqIF specification. updateModule drives the flow: it rewrites the module resource in place, or
 * recreates it under a new URL when the specification's identifier is unmapped. It then files the
 * module into a folder, puts remapped hierarchy entries back into the stored structure, and calls
 * performUpdateOnModule. That method walks the hierarchy, updates or creates each artifact and its
 * binding, and asks the structure-update strategy to commit a new structure when one is needed.
 * Identifier maps, counters and status lists live on the import command and import data, which
 * these methods read and update throughout.
 */
package com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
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
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.util.CreatedModule;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.structure.IModuleStructureStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.ReqifImportExportChangeType;
import com.ibm.rdm.fronting.server.services.reqif.classes.ModuleData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfLockingUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfReadLockResponse;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportArtifactImporter;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules.structure.IReqIfModuleStructureUpdateStrategy;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules.structure.PartialUpdateStructureUpdater;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.IReserveURIService;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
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
 * Module update strategy for specifications whose module already exists. prepare, preview and
 * execute have empty bodies, so all the work happens through updateModule and the private helpers
 * it calls.
 */
public class ReqIfModuleUpdateCommand extends ReqIfModuleCommand implements ReqIfFutureModulePreviewableCommand {

    /**
     * Uses the ReqIF package logger, so failures here are logged with the rest of the import's
     * output.
     */
    private static final PerfLog.Logger logger = ReqIfPackage.logger;
    
    /**
     * Compares the stored module structure with the specification and commits structural changes.
     * It is built once in the constructor; performUpdateOnModule sets its module URI and delete
     * policy again for each module before asking it to prepare an update.
     */
    private IReqIfModuleStructureUpdateStrategy moduleStructureUpdater = null;
    /**
     * Used only in updateModule, to read the module's lock before a mapped module is overwritten.
     */
    private ReqIfLockingUtilities lockingUtilities = null;
    
    /**
     * Stores the command, helper and data in the inherited fields. It then gives the structure
     * updater the package and the import data's four identifier mappings before any module is
     * processed. The locking helper is created once and reused for every update made through this
     * instance.
     */
    public ReqIfModuleUpdateCommand(ReqIfImportArtifactsCommand theCommand,ReqIfImportArtifactImporter artifactImporter,
                                        ReqIfImportCommonData theData) {
        this.importCommand = theCommand;
        this.importHelper = artifactImporter;
        this.importData = theData;
        moduleStructureUpdater = new PartialUpdateStructureUpdater( importData.getPackage() );
        moduleStructureUpdater.setWrappedResourceIdToUriMap(importData.boundWrappedResourceIdToURIMapping);
        moduleStructureUpdater.setIdToUriMap( importData.getIdToURIMapping() );
        moduleStructureUpdater.setIdToResourceUriMap( importData.getIdToResourceURIMapping() );
        moduleStructureUpdater.setIdMappingForImport( importData.getIdMappingForImport() );
        lockingUtilities = new ReqIfLockingUtilities();
    }
 
    
    /**
     * prepare, preview and execute do nothing. Calling them has no effect on the import;
     * updateModule is the entry point that does the work.
     */
    public void prepare() {
    }

    public void preview() {
    }

    public void execute() {
    }

    

    /**
     * Depth-first walk that adds the spec-object reference of this node and of all its descendants
     * to the set. A node without a reference is skipped, but its children are still visited.
     * Because the target is a Set, an object referenced twice in the tree is recorded once.
     */
    public void addHierarchyInstanceToSet(SpecHierarchy specHierarchy , Set<String> thisModulesArtifacts)
    {
      String specObjectIdentifier = specHierarchy.getSpecHierarchyObject();
      if(specObjectIdentifier !=null)
        thisModulesArtifacts.add(specObjectIdentifier);
        
      for(SpecHierarchy childSpecHierarchy : specHierarchy.getChildren())
       addHierarchyInstanceToSet(childSpecHierarchy,thisModulesArtifacts);
      
    }
    
    /**
     * Starts the walk at the specification's rooted hierarchy. It is called on the lock-conflict
     * path in updateModule, so the caller's set still lists the module's objects even though the
     * module is not touched.
     */
    public void addModuleArtifactsToTrackingSet(Specification specification , Set<String> thisModulesArtifacts)
    {
    	  SpecHierarchy rootSpecHierarchy = specification.getRootedChildren();
          addHierarchyInstanceToSet(rootSpecHierarchy,thisModulesArtifacts);
    }
    
    /**
     * Returns the module and its URL, plus a count of specification results reported. moduleUrl is
     * replaced at once by urlForIdentifier. The isUnmapped argument is kept only when the
     * identifier is mapped, and the changed argument is kept only when no module is returned for
     * rewriting. The steps run in order: content configuration, module write or recreate, folder,
     * remapping, structure update, then status reporting.
     */
    public ModuleUpdateData updateModule(Specification specification, boolean isUnmapped,
			IProjectTypeSystem projectTypeSystem, boolean changed, String moduleUrl, String urlForIdentifier,
			Module existingModule, Set<String> thisModulesArtifacts) {

    		
    		ModuleUpdateData moduleUpdateData = new ModuleUpdateData();
    		
    		specification.setExistingResource(true);
			// From here on the module is addressed by the URL resolved for the specification's
			// identifier; the passed moduleUrl is discarded.
			moduleUrl = urlForIdentifier;
			// A content configuration pointing at this module is recorded in the import definition
			// when one exists. Without a definition the object is still built and given the module
			// URL, but it is not stored anywhere.
			ContentConfiguration contentConfiguration = new ContentConfiguration();
			if (importData.getDefinition() != null)
				importData.getDefinition().getContentConfigurations().add(contentConfiguration);
			contentConfiguration.setModule(moduleUrl);
			
			// Filled by updateArtifactIfChanged; its previousRevision is later passed to the PUT
			// as the revision being replaced.
			ModuleData moduleData = new ModuleData();
			
			Module alreadyExistingModule = null;
			// A mapped identifier goes through updateArtifactIfChanged, and a null result skips
			// the module-level write below. An unmapped identifier reuses the existing module
			// object and switches to the remap path by forcing isUnmapped to true.
			if (!importCommand.isUnmapped(specification.getIdentifier())) {
				alreadyExistingModule = (Module) importHelper.updateArtifactIfChanged(existingModule, urlForIdentifier,
						true, false, false, null, moduleData);
			} else {
				alreadyExistingModule = existingModule;
				importCommand.debugRemappingResource(moduleUrl);
				isUnmapped = true;
			}

			
			if (alreadyExistingModule != null) {

				// Any non-null module to rewrite counts as a change, which later keeps the
				// unchanged-status branch from running.
				changed = true;
				// This must run before the write below: the model that is sent is this module's
				// own model, so system properties left in it would be submitted with it.
				importCommand.removeSystemPropertiesInOrderToUpdate(alreadyExistingModule, importCommand.getContext());


				

				
				// Scratch map that ensureArtifactModelAttributesAreValid requires; nothing in this
				// method reads it afterwards.
				HashMap<String, HashMap<String, Object>> attributeMap = new HashMap<String, HashMap<String, Object>>();

				// A validation failure is only logged; the module is still written with whatever
				// its model holds.
				try {

					importHelper.ensureArtifactModelAttributesAreValid(	importCommand.getContext(), alreadyExistingModule, attributeMap,	importData.getProjectUri());
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}

				com.hp.hpl.jena.rdf.model.Model artifactJenaModel = alreadyExistingModule.getModel();
				// An unmapped module gets the numeric identifier attribute and the new URL set
				// before it is recreated.
				if (isUnmapped) {
					
					String dcTermsIdentifierAttr = projectTypeSystem
							.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier)
							.getUrl();

					String moduleIdentifier = null;

					// The identifier comes from the ID-to-resource mapping keyed by the new module
					// URL, and the stored value is cast to BigInteger. With no entry,
					// moduleIdentifier stays null and null is passed to addAttrVal.
					if (importData.getIdToResourceURIMapping().get(moduleUrl) != null) {
						moduleIdentifier = (((BigInteger) importData.getIdToResourceURIMapping().get(moduleUrl)).toString());
					}

					if (artifactJenaModel.getResource(dcTermsIdentifierAttr) == null)
						artifactJenaModel.createResource(dcTermsIdentifierAttr);

					alreadyExistingModule.addAttrVal(dcTermsIdentifierAttr, moduleIdentifier, XSDDatatype.XSDinteger);

					
					alreadyExistingModule.setUrl(moduleUrl); // set the new id

				}

				// Failures below are reported against this specification and logged. They do not
				// end updateModule, so folder placement, remapping and the structure update still
				// run.
				try {

					if (!isUnmapped) {
		
						
					
						// Before a mapped module is overwritten, its lock is read. If another user
						// holds the lock, the module is not written. An error naming the module,
						// its URL, the lock holder and the lock time is reported. The method then
						// returns early, skipping folder handling, remapping and the structure
						// update.
						ReqIfReadLockResponse readLockResponse = lockingUtilities.readLock(importCommand.getContext(), moduleUrl);
						if (readLockResponse.lockedOther()) {
							String datetime = ReqIfImportUtilities.formatDateTimeForLocale(readLockResponse.lockCreated);
							String lockcreatoruri = String.valueOf(readLockResponse.lockCreator);
							// The lock holder is shown by the last path segment of its URI; a URI
							// ending in "/people/jdoe" is shown as "jdoe". A value without '/' is
							// shown whole, because lastIndexOf returns -1 and the substring then
							// starts at 0.
							String lockcreator = lockcreatoruri.substring(lockcreatoruri.lastIndexOf('/')+1);
							String moduleName = "";
							// The name shown is the long name of the last specification whose
							// identifier matches the existing module's id, compared
							// case-insensitively. It stays empty when none match.
							for (Specification specificationObject : importData.getPackage().getSpecifications()) {
								if (specificationObject.getIdentifier().equalsIgnoreCase(existingModule.getId())) {
									moduleName =  specificationObject.getLongName(); 
								}
							}
							importCommand.addErrorStatus(NLS.bind(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand3_4, new String[] {moduleName, String.valueOf(moduleUrl), lockcreator, String.valueOf(datetime)}), null, 
				    				new String[]{"Type", "ReqIF Identifier"}, 
				    				new String[]{"Modules", specification.getIdentifier()},
				    				importCommand.summaryStatus);
						    
						    
							// The early result still carries the original module and URL, so the
							// caller can continue with the next module; specificationUpdateCount
							// is not incremented on this path.
							moduleUpdateData.module = existingModule;
							moduleUpdateData.moduleUrl = moduleUrl;
							
						    
							// Keeps the module's referenced objects in the caller's tracking set
							// even though the module was skipped.
							addModuleArtifactsToTrackingSet(specification,thisModulesArtifacts);
							
						    return moduleUpdateData;
						    
						    
						}
						
						
						// Writes the module model back as RDF/XML to its own URL through the
						// resources service, passing the previous revision captured by
						// updateArtifactIfChanged.
						importHelper.internallyPutArtifactModel(artifactJenaModel, moduleData.previousRevision,
								importData.getProjectUri(), urlForIdentifier, urlForIdentifier,
								HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());

						
					} else {
						// Update the slug of the module for remapping existing module 
						String slug = ReqIfImportUtilities.getSlugFromURI(moduleUrl);
						// An unmapped module is recreated through module storage, with the slug of
						// the new URL as its name. The location that postToRecreateModule returns
						// is not used here.
						postToRecreateModule(alreadyExistingModule,specification,moduleUrl,
								slug, false);   
					}

					
					// Reported as updated both when the module was written in place and when it
					// was recreated.
					importCommand.addOKStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_32, 
								"Modules",
								specification.getIdentifier(),
								specification.getLongName(), 
								moduleUrl,
								null, 
								importCommand.specificationStatus);
					moduleUpdateData.specificationUpdateCount++;
					
					// Each module attribute value is reported as an updated attribute definition,
					// labelled with the long name of its definition in the specification's type.
					// If the package lacks the type or the definition, the lookup fails here and
					// the generic catch below reports the error.
					for (SpecObjectValue moduleAttrDef : specification.getSpecObjectValues()) {
						String name = importData.getPackage().getSpecObjectTypeByIdentifier(specification.getTypeRef())
								.getAttrDefByIdentifier(moduleAttrDef.getTypeRef()).getLongName();
						String primaryUriForID = importData.getIdMappingForImport()
								.getPrimaryUriForID(moduleAttrDef.getTypeRef());
						importCommand.UpdatedArtifactsAndAttributeDefinitionsInModule(
								"Module Attribute Def =" + moduleUrl, "Attribute Definitions",
								moduleAttrDef.getTypeRef(), name, primaryUriForID, null,
								importCommand.specificationStatus, ReqifImportExportChangeType.UPDATED);
					}

					// For each artifact type the existing module lists, the ReqIF identifier is
					// found by a linear reverse lookup in the ID-to-URI map, taking a key whose
					// value equals the type URI. If nothing matches, a null identifier is
					// reported.
					for (String artifactTypeUri : existingModule.getOfTypeList()) {
						String artifactTypeId = null;
						Map<String, String> idToURIMap = importData.getIdToURIMapping();
						Set<String> idToURIMapSet = idToURIMap.keySet();
						for (String key : idToURIMapSet) {
							if (key != null && idToURIMap.get(key) != null) {
								if (idToURIMap.get(key).equals(artifactTypeUri)) {
									artifactTypeId = key;
									break;
								}
							}
						}

						importCommand.addmoduleArtifactType(moduleUrl, artifactTypeId, null, artifactTypeUri,
								ReqifImportExportChangeType.UPDATED);
					}					
						
						

				} catch (UnsupportedEncodingException e) {
					logger.error(e.getMessage(), e);
				} catch (RRSException e) {
					// The error text is the error code followed by the localized message when one
					// exists; code X with message "Y" gives "X Y".
					String errorMsg = "" + e.getErrorCode();
					if (e.getLocalizedMessage() != null)
						errorMsg += " " + e.getLocalizedMessage();
					importCommand.addErrorStatus(RRSNLS.bind(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[] {errorMsg}), null, 
		    				new String[]{"Type", "ReqIF Identifier"}, 
		    				new String[]{"Modules", specification.getIdentifier()},
		    				importCommand.specificationStatus);
					
					logger.error(e.getMessage(), e);
				}catch (Exception e) {
					// A generic failure reports its localized message; String.valueOf turns a
					// missing message into "null".
					importCommand.addErrorStatus(RRSNLS.bind(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[] {String.valueOf(e.getLocalizedMessage())}), null, 
		    				new String[]{"Type", "ReqIF Identifier"}, 
		    				new String[]{"Modules", specification.getIdentifier()},
		    				importCommand.specificationStatus);
					logger.error(e.getMessage(), e);
				}
			}

			// Decides whether bindings absent from the specification are removed from the module.
			// An explicit configuration value wins. Without one, the default depends on the source
			// flag the import data reports: false when it is set, true otherwise.
			boolean implicitDeletes;
			if (importData.getConfig().getImplicitDeletes() == null) {
				if (importData.isDOORS())
					implicitDeletes = false;
				else
					implicitDeletes = true;
			} else {
				implicitDeletes = importData.getConfig().getImplicitDeletes(); // Explicit
																		// value
																		// set
			}	
			
			
			try {
				// An unmapped module is filed into a folder when the package carries its own
				// folders, or when the system may not manage module subfolders. A mapped module
				// keeps its current folder. Any failure, Errors included, goes to
				// handleModuleExceptions.
				boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
				
				if (importCommand.isUnmapped(specification.getIdentifier()) && ((importCommand.packageContainsFolders()) || (!allowSystemToManageModuleFolders))) {
					importHelper.addToFolder(specification.getIdentifier(), moduleUrl);
				}
			} catch (Throwable t) {
				handleModuleExceptions(specification, t);
			}
			
			/*
			 * Handles remapping on individual SpecHierarchy instances of a module.
			 * Unmapped spec hierarchy instances have their identifiers remapped before the module structure update,
			 * so that the structure update detects that they have been remapped.
			 */
			remapUnmappedModuleIdentifiers(specification);
			
			
			// Runs even when the module-level write failed or was skipped; the result tells
			// whether the stored structure was committed.
			boolean updated = performUpdateOnModule(specification, changed, existingModule,thisModulesArtifacts,implicitDeletes);
			
			// If neither the module resource nor its structure changed, the module, its artifact
			// types, attribute definitions and top-level hierarchy entries are reported as
			// unchanged. If only the structure changed, a single OK status is reported. A
			// rewritten module gets nothing more here, since it was reported above.
			if (!changed) {// Resource this not created from or updated, so
				// counting it as skipped
				moduleUpdateData.specificationUpdateCount++;
				
				if (!updated) {
					importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_33, "Modules",
							specification.getIdentifier(), moduleUrl, null, specification.getLongName(), importCommand.specificationStatus);
					// The change type returned by modularReportStatus is reused for the
					// artifact-type entries, so they carry the same classification as the module.
					ReqifImportExportChangeType change = importCommand.modularReportStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class))
							.ReqIfImportArtifactsCommand_33, "Modules", specification.getIdentifier(), specification.getLongName(), moduleUrl, null,
							importCommand.specificationStatus, ReqifImportExportChangeType.UNCHANGED);

					for (String artifactTypeUri : existingModule.getOfTypeList()) {
						String artifactTypeId = null;
						Map<String, String> idToURIMap = importData.getIdToURIMapping();
						Set<String> idToURIMapSet = idToURIMap.keySet();

						for (String key : idToURIMapSet) {
							// Like the loop above, this scan skips keys mapped to null values.
							if (idToURIMap.get(key) != null && idToURIMap.get(key).equals(artifactTypeUri)) {
								artifactTypeId = key;
								break;
							}
						}
						importCommand.addmoduleArtifactType(moduleUrl, artifactTypeId, null, artifactTypeUri, change,
								((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand3_1);
					}

					for (SpecObjectValue specObjectValue : specification.getSpecObjectValues()) {
						String name = importData.getPackage().getSpecObjectTypeByIdentifier(specification.getTypeRef())
								.getAttrDefByIdentifier(specObjectValue.getTypeRef()).getLongName();
						String primaryUriForID = importData.getIdMappingForImport()
								.getPrimaryUriForID(specObjectValue.getTypeRef());
						importCommand.modularReportStatus(
								((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class))
										.BaseReqifImportExportStatusCommand_Module_Attribute_Def + " =" + moduleUrl,
								"Attribute Definitions", specification.getIdentifier(), name, primaryUriForID, null,
								importCommand.specificationStatus, ReqifImportExportChangeType.UNCHANGED);
					}

					// Only the direct children of the specification are reported here, not the
					// nested hierarchy entries.
					for (SpecHierarchy specHierarchy : specification.getChildren()) {
						String primaryUriForID = importData.getIdMappingForImport()
								.getPrimaryUriForID(specHierarchy.getSpecHierarchyObject());
						importCommand
								.modularReportStatus(
										((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class))
												.ReqIfImportArtifactsCommand_66 + " =" + moduleUrl,
										"Artifacts", specHierarchy.getIdentifier(), null, primaryUriForID, null,
										importCommand.specificationStatus, ReqifImportExportChangeType.UNCHANGED);
					}

				} else {
					importCommand.addOKStatus(
							((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_32,
							"Modules", specification.getIdentifier(), specification.getLongName(), moduleUrl, null,
							importCommand.specificationStatus);
				}
			}
			// Returns the module object that was passed in, not the rewritten or recreated one,
			// together with the resolved URL.
			moduleUpdateData.module = existingModule;
			moduleUpdateData.moduleUrl = moduleUrl;
			return moduleUpdateData;			
	}

    
    
    /**
     * Reads the stored module structure through a new internal GET context on the resources
     * service. The context carries the current request's correlation id and configuration. The
     * owning-context header is added only when a project context is given. Any failure while
     * building the context or reading storage propagates to the caller.
     */
    public Module getExistingModuleStructure(String moduleUri, String jfsContext) throws Exception
    {
        Map<String, String> headers = new HashMap<String, String>();
        if(jfsContext!=null)
            headers.put("net.galbenia.jfs.owning-context", jfsContext);
        
        IInternalExecutionService internalExecutionService = (IInternalExecutionService)Activator.getInstance().getService(IInternalExecutionService.class);
        InternalHttpExecutionContext getModuleCommandContext = internalExecutionService.createCommandContextForGet(RRCConstants.Service.Resources, moduleUri, headers, internalExecutionService.getCorrelationIdFromRequest(this.importCommand.getContext().getRequest()), importCommand.getContext().getConfiguration());
        IModuleStorage storage = ModuleStorage.create(getModuleCommandContext);
        IModuleStructureStorage moduleStructureStorage = storage.getModuleStructureStorage();
        return moduleStructureStorage.getModuleStructure(moduleUri, true);
    }
    
	
	/**
	 * Recreates the module through module storage. The Name header carrying the slug is set on the
	 * shared request only around createModule and removed right after, so later requests on the
	 * same context do not carry it. The created module's asset folder is copied to the
	 * specification, and the created location is returned.
	 */
	private String postToRecreateModule(Module module, Specification specification,String originalUri,String nameSlug, boolean isModule) throws UnsupportedEncodingException, Exception {
		IModuleStorage moduleStorage = ModuleStorage.create(importCommand.getContext());
		
		Header nameHeader = new BasicHeader("Name", nameSlug);
		importCommand.getContext().getRequest().setHeader(nameHeader);

		boolean allowSystemToManageModuleFolders = importData.getConfig()
				.isCreateSubfoldersForNewModuleArtifacts();

		// The folder is chosen by the inherited folder helper from the module, the specification
		// and the subfolder setting.
		String moduleFolder = setModuleAssetFolderForModuleCreator(module, specification, allowSystemToManageModuleFolders);

		// If the module still has no asset folder, the folder recorded in the identifier mapping
		// for this specification is restored.
		if (module.getAssetFolder() == null) {
			setModuleAssetFolderForRecreateIfNecessary(specification, module);
		}

		CreatedModule createdModule = createModule(module,moduleStorage,moduleFolder);
		
		importCommand.getContext().getRequest().removeHeader(nameHeader); // restoring original context
		
		
		// The specification records the folder the created module actually ended up in, so later
		// steps see the final folder.
		if(createdModule.getModule()!=null) {
			String assetFolder = createdModule.getModule().getAssetFolder();
			specification.setAssetFolderUri(assetFolder);
		}
		
		return createdModule.getCreatedModule().getLocation();
			
	}

	/**
	 * Leaves the module untouched when the mapping has no entry for the specification, or has one
	 * without an asset folder.
	 */
	private void setModuleAssetFolderForRecreateIfNecessary(Specification specification, Module module) {
		// Restore the mapped asset folder of the module so that it is not lost on recreate
		MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(specification.getIdentifier());
		if (mappedValueForID != null && mappedValueForID.getAssetFolder() != null) {
			String assetFolder = mappedValueForID.getAssetFolder();
			module.setAssetFolder(assetFolder);
			return;
		}
	}

    
    
    /**
     * Reports remapping of unmapped spec objects and core objects of the module and adds
     * remapped SpecHierarchy instances back into the module structure.
     * @param specification
     */
    private void remapUnmappedModuleIdentifiers(Specification specification)
    {
    	// These sets collect, across the whole hierarchy: the referenced spec-object ids, the
    	// core-object ids those objects extend, and the ids of hierarchy nodes whose spec object
    	// is unmapped.
    	HashSet<String> specObjectsIds = new HashSet<String>();
        HashSet<String> coreObjectIds = new HashSet<String>();
        HashSet<String> specHierarchyIdsToUpdate = new HashSet<String>();
        
        //Collect all the spec object ids and the core object ids of the module.
        for(SpecHierarchy specHierarchy: specification.getChildren())
            collectIdentifiersInSpecHierarchy(specHierarchy, specObjectsIds, coreObjectIds,specHierarchyIdsToUpdate);
        
        
        // Unmapped core and spec objects are only logged as remapped here, using the URL the
        // import command resolves for each id; no mapping changes are made.
        for(String id : coreObjectIds)
        {
            if(this.importCommand.isUnmapped(id))
            {
                String url = this.importCommand.getUrlForIdentifier(id);
                importCommand.debugRemappingResource(url);
            }
        }
        
        for(String id : specObjectsIds)
        {
            if(this.importCommand.isUnmapped(id))
            {
                String url = this.importCommand.getUrlForIdentifier(id);
                importCommand.debugRemappingResource(url);
            }
        }
        
        // The stored structure is read and rewritten only when at least one hierarchy node points
        // at an unmapped spec object.
        if(!specHierarchyIdsToUpdate.isEmpty())
        {
          //Adding SpecHierarchy instances which have been remapped to the module structure
          //so that the module structure updater does not see them as removed, allowing us to
          //make the appropriate child relationships later on, being guided by the module structure updater strategy.
           
            addRemovedToModuleStructure(specification,specHierarchyIdsToUpdate);
        }
    }

    /**
     * Runs the module update, and makes the updates
     * @param specification
     * @param changed
     * @param moduleArtifacts
     * @return true if the module structure was updated, false otherwise
     */
	private boolean performUpdateOnModule(Specification specification, boolean changed, Module module, Set<String> moduleArtifacts, boolean implicitDeletes) {
		// The order matters. Duplicate core artifacts are resolved and created first. Each
		// top-level subtree then updates or creates its artifacts and bindings. Only after that is
		// the stored structure read and compared, so the comparison sees the artifacts the
		// traversal produced.
		try {
		    IModuleStorage moduleStorage = ModuleStorage.create(importCommand.getContext());
		    
		    //Before traversing the hierarchy and making the binding updates, we need to make sure that module bindings 
		    //are not pointing at "core artifacts" which were duplicated in the document.
		    HashSet<String> coreArtifactsList = new HashSet<String>();
			HashMap<String,String> coreArtifactsToCreate = new HashMap<String,String>();
		    
		    for (SpecHierarchy specHierarchy : specification.getChildren()) {
		    	
		        try
		        {
		        	// A failure in one subtree is logged, and the remaining subtrees are still
		        	// checked.
		        	checkForDuplicateCoreArtifacts(specHierarchy,coreArtifactsList,coreArtifactsToCreate, true);
		        }
		        catch(Exception e)
		        {
		            logger.error(e.getMessage() , e);
		        }
		    }
		    
		    if (!coreArtifactsToCreate.isEmpty())
		    {
		    	// Creates the collected core artifacts before any binding is built in the
		    	// traversal below.
		    	createRequiredCoreArtifacts(changed, true, coreArtifactsToCreate);
			}
			
			
			String moduleUri = importCommand.getUrlForIdentifier(specification.getIdentifier());
			
			// The module is reported as updated here, before the traversal, whatever the traversal
			// later finds.
			importCommand.UpdatedArtifactsAndAttributeDefinitionsInModule(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_32, "Modules",
    			    specification.getIdentifier(), specification.getLongName(), moduleUri, null, importCommand.specificationStatus, ReqifImportExportChangeType.UPDATED);
		    
		    for (SpecHierarchy specHierarchy : specification.getChildren()) {
	            // Each top-level subtree starts with no parent binding and the module's URL as
	            // parent URL. The traversal adds every visited spec-object id to moduleArtifacts,
	            // and a failing subtree is logged so the next one still runs.
	            String urlForIdentifier = importCommand.getUrlForIdentifier(specification.getIdentifier());
	            try{
	            	traverseSpecHierarchyForModuleUpdate(specification, module, null, urlForIdentifier , moduleStorage, specHierarchy, moduleArtifacts);
	            }catch (Exception e) {
	            	logger.error(e.getMessage(), e);
				}
			}
		    
            moduleUri = importCommand.getUrlForIdentifier(specification.getIdentifier());
            // The updater gets this module's URI and the delete policy before
            // prepareStructureUpdate runs, because both are set afresh for each module.
            moduleStructureUpdater.setModuleUri(moduleUri);
            moduleStructureUpdater.setImplicitDeletes(implicitDeletes);
            
            
            String jfsContext = importCommand.getContext().getProjectContext();
            // Fetches the structure as currently stored, after the traversal's writes, for the
            // updater to compare against.
            Module existingModuleStructure = getExistingModuleStructure(moduleUri,jfsContext);
            		
            //After the module is updated, we need to check if the module structure needs to be updated
            Binding rootBinding = moduleStructureUpdater.prepareStructureUpdate(module, existingModuleStructure, specification, moduleArtifacts);
            
            boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
            String moduleFolder = null;
    		
    		if (allowSystemToManageModuleFolders) {
    			if (!importCommand.packageContainsFolders()) {
    				IFolderable folderableObject = importData.getPackage().getFolderableObject(specification.getIdentifier());
    				if (folderableObject != null)
    					moduleFolder = folderableObject.getParentFolderUri();
    				if (moduleFolder == null) {
    					moduleFolder = importCommand.getDefaultFolder();
    				}
    			}
    		}else{
    		    // Without system-managed folders, the in-memory module's asset folder is cleared
    		    // when the package defines its own folders, or set to the import's default folder
    		    // otherwise. Failures here are logged at debug level only.
    		    try {
                    if (importCommand.packageContainsFolders()) {
                        module.setAssetFolder(null);	
                    }
                    else {
                        module.setAssetFolder(importCommand.getDefaultFolder());
                    }
                } catch (Exception e1) {
                   logger.debug(e1.getMessage(), e1);
                }
            }
    		    		
    		// The structure is committed only when the updater found a difference. The result
    		// decides between the unchanged and OK reporting in updateModule.
    		if(moduleStructureUpdater.structureUpdateRequired()){
                moduleStructureUpdater.commitStructureUpdate(importCommand.getContext(), rootBinding, jfsContext);
				return true;
		    }    		    		
					
			return false;
        } catch (Throwable t) {
        	// Any failure, Errors included, is reported through handleModuleExceptions, and the
        	// method then reports no structure update.
        	handleModuleExceptions(specification, t);
		}
		return false;
	}

    /**
     * A null node returns at once. A node whose reference is missing, or unknown to the package,
     * adds nothing, but its children are still visited.
     */
    private void collectIdentifiersInSpecHierarchy(SpecHierarchy specHierarchy, HashSet<String> specObjectsIds, HashSet<String> coreObjectIds, HashSet<String> specHierarchyIdsToUpdate)
    {
       if(specHierarchy==null)
           return;
       
       String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
       
       if(specHierarchyObjectRef!=null)
       {
           SpecObject foundSpecObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
           if(foundSpecObject!=null)
           {
               specObjectsIds.add(foundSpecObject.getIdentifier());
               
               // A node is queued for re-adding to the stored structure only when its spec
               // object's identifier is unmapped.
               if(this.importCommand.isUnmapped(foundSpecObject.getIdentifier()))
                   specHierarchyIdsToUpdate.add(specHierarchy.getIdentifier() );
               
               // Core ids come only from the extended metadata's core reference; objects without
               // metadata contribute none.
               if(foundSpecObject.getExtendedMetadata()!=null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef()!=null)
               {
                   String coreSpecObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
                   coreObjectIds.add(coreSpecObjectRef);
               }
           }
       }
       
       List<SpecHierarchy> children = specHierarchy.getChildren();
       for(SpecHierarchy childSpecHierarcy : children)
            collectIdentifiersInSpecHierarchy(childSpecHierarcy, specObjectsIds, coreObjectIds, specHierarchyIdsToUpdate);
        
    }
    
    
    /**
     * This method is used to find SpecHierarchy instances which have remapped identifiers and thus will be removed
     * from the module.  We make sure they are added back into the module structure - this will allow us to add
     * the new bindings to module by finding them as new bindings in the module structure updater.
     * 
     * @param specification
     * @param specHierarchyIdsToUpdate
     */
    private void addRemovedToModuleStructure(Specification specification, HashSet<String> specHierarchyIdsToUpdate)
    {
    	// Reads the stored structure and runs every queued node through getBindingForSpecObject,
    	// which attaches new bindings at module level or moves existing ones under the root. It
    	// calls setUseBindingUri(true) on the storage, then updates all bindings under the
    	// resulting root through a module updater. Failures go to handleModuleExceptions.
    	try {
	    	String moduleUri = importCommand.getUrlForIdentifier(specification.getIdentifier());
	    	
	        Map<String, String> headers = new HashMap<String, String>();
	        
	        
	        String jfsContext = importCommand.getContext().getProjectContext();
	        if(jfsContext!=null)
	            headers.put("net.galbenia.jfs.owning-context", jfsContext);
	        
	        IInternalExecutionService internalExecutionService = (IInternalExecutionService)Activator.getInstance().getService(IInternalExecutionService.class);
	        InternalHttpExecutionContext getModuleCommandContext = internalExecutionService.createCommandContextForGet(RRCConstants.Service.Resources, moduleUri, headers, internalExecutionService.getCorrelationIdFromRequest(importCommand.getContext().getRequest()), importCommand.getContext().getConfiguration());
	        IModuleStorage storage = ModuleStorage.create(getModuleCommandContext);
	        IModuleStructureStorage moduleStructureStorage = storage.getModuleStructureStorage();
	        Module existingModuleStructure = moduleStructureStorage.getModuleStructure(moduleUri, true);
	        Binding updatedRoot = null;
	        ArrayList<Binding> bindingsToAdd = new ArrayList<Binding>();
	        for (SpecHierarchy specHierarchy : specification.getChildren()) {
	             addSpecHierarchyToExistingModule(specHierarchy,specHierarchyIdsToUpdate,bindingsToAdd, existingModuleStructure);
	        } 
	        updatedRoot = existingModuleStructure.getRoot();
	
	        
	        storage.setUseBindingUri(true);
	        IModuleUpdater moduleUpdater = ModuleUpdater.create(importCommand.getContext(), new NullProgressMonitor());
	        moduleUpdater.updateAllModuleBindings(updatedRoot, jfsContext, false,false);
    	} catch (Throwable t) {
	        handleModuleExceptions(specification, t);
	    }
    }

    /**
     * Recursive. A queued node with a known spec object is resolved with no parent and implicit
     * deletes off. A binding not yet in the structure is therefore attached directly under the
     * module, and an existing one is moved under the root when its recorded parent differs. The
     * whole tree is walked to reach queued descendants. bindingsToAdd is passed down unchanged.
     */
    private void addSpecHierarchyToExistingModule(SpecHierarchy specHierarchy, HashSet<String> specHierarchyIdsToUpdate, ArrayList<Binding> bindingsToAdd, Module existingModuleStructure) throws Exception{
        if(specHierarchy==null)
            return;

        if(specHierarchyIdsToUpdate.contains(specHierarchy.getIdentifier()))
        {
	        String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
	        if (specHierarchyObjectRef != null) {
	            SpecObject foundSpecObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);
	            if (foundSpecObject != null) {
	            	getBindingForSpecObject(null, foundSpecObject, existingModuleStructure, false);
	            }
	        }
            
        }
        
        
        for (SpecHierarchy specHierarchyChild : specHierarchy.getChildren()) {
            addSpecHierarchyToExistingModule(specHierarchyChild,specHierarchyIdsToUpdate,bindingsToAdd, existingModuleStructure);
       }
        
    }
    
        /**
         * For every node visited, including one whose spec object is missing, the total count goes
         * up by one and progress advances by 4. A found object is recorded in moduleArtifacts and
         * updated or created through updateArtifactInModuleBulk. Its children are then traversed
         * with the new binding as parent and the object's URL as parent URL. An unknown reference
         * reports an error, and its subtree is skipped.
         */
        private void traverseSpecHierarchyForModuleUpdate(Specification specification,Module module, Binding parentBinding,String parentBindingUrl, IModuleStorage storage, SpecHierarchy specHierarchy,Set<String> moduleArtifacts) throws Exception {

			importData.setTotalCount(importData.getTotalCount() + 1);
			String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
            SpecObject foundSpecObject = importData.getPackage().getSpecObjectByIdentifier(specHierarchyObjectRef);

            importCommand.updateWork(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_68, 4);
            
			if (foundSpecObject != null) {
				if(foundSpecObject.getIdentifier() != null) {
					moduleArtifacts.add(foundSpecObject.getIdentifier());
				}
				Binding newBinding = updateArtifactInModuleBulk(specification, module, storage, parentBinding, parentBindingUrl, foundSpecObject,moduleArtifacts);
				String bindingUri = null;
				if(foundSpecObject.getIdentifier() != null) {
					bindingUri = importCommand.getUrlForIdentifier(foundSpecObject.getIdentifier());
				}
				for (SpecHierarchy nestedSpecHierarchy : specHierarchy.getChildren()) {
					traverseSpecHierarchyForModuleUpdate(specification,module, newBinding, bindingUri, storage, nestedSpecHierarchy, moduleArtifacts);
				}
			}
			else
			{
			    importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_59, null, 
	    				null, 
	    				null,
	    				importCommand.specObjectStatus);
			}
		}
        
        /**
         * Returns the binding for a spec object within the given structure. An existing binding
         * found by the artifact URL is reused. If none exists, a new binding is built with the
         * identifier's URL, the heading flag and the bound core artifact. It is attached to the
         * parent, or to the module, unless implicit deletes are on.
         */
        private Binding getBindingForSpecObject(Binding parentBinding, SpecObject foundSpecObject, Module existingModuleStructure, boolean implicitDeletes) throws RRSException, IOException, Exception {
            
            Binding binding = null;
            Artifact artifact = foundSpecObject.getArtifactModel(importData.getPackage());

            String reservedUri = null;
            
            String wrappedUri = importData.boundWrappedResourceIdToURIMapping.get(foundSpecObject.getIdentifier());
            reservedUri = importData.getIdToURIMapping().get(foundSpecObject.getIdentifier());
            // The wrapped-resource URI takes precedence over the reserved URI when both exist.
            if(wrappedUri!=null)    //If there exists an identifier for this artifact which also had a wrapped resource id,
                artifact.setUrl(wrappedUri);    //then use that uri as it is also used as the primary mapping in id mapping.
            else
                artifact.setUrl(reservedUri);
            
            Boolean isHeading = null;
            if(foundSpecObject.getExtendedMetadata()!=null)
                isHeading = foundSpecObject.getExtendedMetadata().isHeading();
            
            Binding structure = existingModuleStructure.getStructure();
            // With implicit deletes, the lookup and the clearing of children act on a deep copy,
            // so the stored structure object is not changed by them.
            if(implicitDeletes)
                structure = structure.deepCopy();
                
            Binding existingBinding = structure.find(artifact.getUrl());
            if(existingBinding!=null)
            {
                if(implicitDeletes)
                    existingBinding.setChildren(new ArrayList<Binding>());
                else
                {
                    Binding parentOrRoot = parentBinding;
                    if(parentBinding==null)
                    {
                        parentOrRoot = existingModuleStructure.getRoot();
                    }

                    // The parent's URL is compared with the URL recorded as the binding's parent.
                    // When they differ, the binding is removed from its old parent, if that is
                    // found, and appended to the new one.
                    if(!parentOrRoot.getUrl().equals( existingBinding.getParentBinding() ))
                    {
                        Binding oldParent = existingModuleStructure.getStructure().find(existingBinding.getParentBinding());
                        if(oldParent!=null)
                            oldParent.getChildren().remove(existingBinding);
                        
                        parentOrRoot.addChild(existingBinding);
                    }
                }
                
                // The heading flag is overwritten only when both the existing binding and the spec
                // object carry a value.
                if(existingBinding.isHeading() != null)
                {
                    if(isHeading != null)
                        existingBinding.setHeading(isHeading);
                }
                
                return existingBinding;
            }
            
            Model model = artifact.getModel();
            
            String urlForIdentifier = importCommand.getUrlForIdentifier(foundSpecObject.getIdentifier());
            artifact.setUrl(urlForIdentifier);
            
            Binding fromModelBinding = Binding.fromModel(model,urlForIdentifier);
            
            
            binding = new Binding();
            binding.setUrl( fromModelBinding.getUrl() );
            if(isHeading!=null)
                binding.setHeading( isHeading );
            
            // The bound core artifact comes from the metadata's core reference when present,
            // otherwise from the mapping's bound artifact. The numeric bound identifier is looked
            // up by that artifact's URI and may be null.
            if(foundSpecObject.getExtendedMetadata()!=null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef()!=null)
            {
                String coreSpecObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
                String boundArtifactUri = importData.getIdToURIMapping().get(coreSpecObjectRef);
                binding.setBoundArtifact(boundArtifactUri);
                BigInteger uuid = importData.getIdToResourceURIMapping().get(boundArtifactUri);
                binding.setBoundIdentifier(uuid);
            }
            else
            {
                 MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(foundSpecObject.getIdentifier());
                 if(mappedValueForID!=null)
                 {
                    if(mappedValueForID.getBoundArtifact()!=null)
                    {
                        String boundArtifactUri = mappedValueForID.getBoundArtifact();
                        binding.setBoundArtifact(boundArtifactUri);
                        BigInteger uuid = importData.getIdToResourceURIMapping().get(boundArtifactUri);
                        binding.setBoundIdentifier(uuid);
                    }
                }
            }
            
            
            foundSpecObject.isExistingResource();
            
            if(!implicitDeletes)
            {
                if(parentBinding!=null)
                    parentBinding .addChild(binding);
                else
                    existingModuleStructure.addChild(binding);
            }
            
          
          return binding;
        }
    
    
		/**
		 * Updates or creates the artifact for one spec object and returns its binding. An existing
		 * resource that has not moved modules is updated in place. A new resource, or an existing
		 * one that moved to another module after getting a freshly reserved URI, is written as a
		 * new artifact with a core artifact and filed into the module's folder. On the create path
		 * the binding is replaced only when a core artifact URI was obtained.
		 */
		private Binding updateArtifactInModuleBulk(Specification specification, Module module, IModuleStorage storage, Binding parentBinding,String parentBindingUrl, SpecObject foundSpecObject,Set<String> moduleArtifacts) throws RRSException, IOException, Exception {
			Binding binding = null;
			Artifact artifact = foundSpecObject.getArtifactModel(importData.getPackage());
			
			String reservedUri = null;
			
			String wrappedUri = importData.boundWrappedResourceIdToURIMapping.get(foundSpecObject.getIdentifier());
			reservedUri = importData.getIdToURIMapping().get(foundSpecObject.getIdentifier());
			if(wrappedUri!=null)	//If there exists an identifier for this artifact which also had a wrapped resource id,
				artifact.setUrl(wrappedUri);	//then use that uri as it is also used as the primary mapping in id mapping.
			else
				artifact.setUrl(reservedUri);
			
			String typeRef = foundSpecObject.getTypeRef();
			
			// The type's heading attribute id comes from the import data's type-to-heading map;
			// when it is null, no attribute-based heading detection happens.
			String objectHeadingAtt = (String) importData.getTypeToHeadingAttributeMap().get(  typeRef );
			boolean isHeading = false;
			if(foundSpecObject.getExtendedMetadata()!=null)
				isHeading = foundSpecObject.getExtendedMetadata().isHeading();
			
			boolean hasEmptyHeadingValueDefined = false;
			boolean hasPrimaryText = false;
			// When the metadata does not already mark a heading, each value is checked. A
			// non-empty heading-attribute value that passes checkXhtmlHeadingValue makes the
			// object a heading and records this in its metadata. An empty heading value is noted,
			// and so is any value of the type's primary-text attribute.
			if( !isHeading && objectHeadingAtt!=null ) {
				String primaryTextIDForType = importHelper.getPrimaryTextIDForType(foundSpecObject.getTypeRef() );
				
				//Check if the heading attribute of the type marks this object as a heading
				for (SpecObjectValue specObjectValue : foundSpecObject.getSpecObjectValues()) {
					if (objectHeadingAtt.equals(specObjectValue.getTypeRef())) {
						if( specObjectValue.getValue()!=null && !specObjectValue.getValue().isEmpty())
						{
							if(importCommand.checkXhtmlHeadingValue(specObjectValue)) {
								isHeading = true;
								foundSpecObject.getOrCreateExtendedMetadata().setHeading(true);
							}
						} else {
							hasEmptyHeadingValueDefined = true;
						}
					}
					//Track whether a value is filled out that is stored as primary text
					else if (primaryTextIDForType != null && primaryTextIDForType.equals(specObjectValue.getTypeRef()))
					{
					    hasPrimaryText = true; 
					}
				}
			}
		
			
			// isHeading is cleared for any object holding a table value, whatever the metadata or
			// the heading attribute said.
			if(foundSpecObject.hasTableValue())
				isHeading = false;
			
			// setHeading, passed to fixupArtifact, is true when the object is a heading or when an
			// empty heading value was defined, whatever hasPrimaryText is. For example, an object
			// with a blank heading attribute and some primary text gets setHeading true while
			// isHeading stays false.
			boolean setHeading = false;
			
			//check if heading needs to be set..
			if (isHeading)
				setHeading = true;
			else if (hasEmptyHeadingValueDefined && !hasPrimaryText)  
				setHeading = true; 
			else if (hasEmptyHeadingValueDefined && hasPrimaryText)  
				setHeading = true;
			
			// Formats are derived from the spec object before fixupArtifact adjusts the model.
			// fixupArtifact's result, whether primary text was filled from the title, is passed on
			// to updateArtifactIfChanged.
			RRMType.ArtifactFormats formats = importHelper.setArtifactFormatsValueFromSpecObject(foundSpecObject);
			boolean setPrimaryTextFromTitle = importHelper.fixupArtifact(artifact, foundSpecObject, null, formats, true,setHeading); // if primary text is empty and no heading attribute, populate primary text from the heading or title
			
			
			String resourceUriToUpdate = null;

			String urlForIdentifier = importCommand.getUrlForIdentifier(foundSpecObject.getIdentifier());
            boolean updatedExisting = false;

			// For an existing resource, the binding is built from the artifact model at the
			// identifier's URL and takes isHeading as it stands after the table check.
			if (foundSpecObject.isExistingResource()) {

				resourceUriToUpdate = urlForIdentifier;
				Model model = artifact.getModel();
				artifact.setUrl(urlForIdentifier);
				binding = Binding.fromModel(model, urlForIdentifier);
				binding.setHeading(isHeading);
				ModuleData moduleData = new ModuleData();
				Artifact alreadyExistingArtifact = null;

				// A mapped object goes through updateArtifactIfChanged, which can also report
				// through moduleData that it moved modules. An unmapped object reuses the binding
				// as the artifact to write, and its bound core artifact is set from the core
				// reference when that resolves to a URL.
				if (!importCommand.isUnmapped(foundSpecObject.getIdentifier())) {
					
					alreadyExistingArtifact = importHelper.updateArtifactIfChanged(binding, urlForIdentifier, false, true,setPrimaryTextFromTitle, module, moduleData);
				} else {
					importCommand.debugRemappingResource(urlForIdentifier);
					alreadyExistingArtifact = binding;
					
					//We do need to make sure we are setting the bound artifact and binding identifier
					if(foundSpecObject.getExtendedMetadata()!=null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef()!=null){
						String coreSpecObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
						String coreSpecObjectUrl = importCommand.getUrlForIdentifier(coreSpecObjectRef);
						if(coreSpecObjectUrl!=null)
						{
							binding.setBoundArtifact(coreSpecObjectUrl);
							BigInteger uuid = importData.getIdToResourceURIMapping().get(coreSpecObjectUrl);
							binding.setBoundIdentifier(uuid);
						}
					} 
				}

				// An artifact that moved modules gets one newly reserved resources URI mapped to
				// its identifier, then takes the create path below with that URL. If no URI comes
				// back, the old mappings stay.
				if (moduleData.artifactMovedModules) {

					IReserveURIService reserveUriService = (IReserveURIService) Activator.getInstance()
							.getService(IReserveURIService.class);
					List<String> reserveURIs = reserveUriService.reserveURIs(1,
							RRCConstants.Service.Resources.getFrontingUrl());
					if (reserveURIs != null && !reserveURIs.isEmpty()) {
						String newUri = reserveURIs.get(0);
						importCommand.updateMappingsForNewResource(foundSpecObject.getIdentifier(), newUri, null);
						reservedUri = importData.getIdToURIMapping().get(foundSpecObject.getIdentifier());
						urlForIdentifier = importCommand.getUrlForIdentifier(foundSpecObject.getIdentifier());
						artifact.setUrl(reservedUri);	
					}
					
				} else {
	
					// Set even when nothing changed, so the create path below is skipped for every
					// existing object that did not move.
					updatedExisting = true;
					//If the artifact has changed we will want to push out the new model..
					if (alreadyExistingArtifact != null) {

						// Same preparation as for the module: strip system properties, validate
						// attributes (failures only logged), then PUT the model to the artifact's
						// URL with the previous revision.
						importCommand.removeSystemPropertiesInOrderToUpdate(alreadyExistingArtifact, importCommand.getContext());

						HashMap<String, HashMap<String, Object>> attributeMap = new HashMap<String, HashMap<String, Object>>();

						try {
							importHelper.ensureArtifactModelAttributesAreValid(importCommand.getContext(), alreadyExistingArtifact, attributeMap, importData.getProjectUri());
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}

						com.hp.hpl.jena.rdf.model.Model artifactJenaModel = alreadyExistingArtifact.getModel();

						try {
							
							importHelper.internallyPutArtifactModel(artifactJenaModel, moduleData.previousRevision,
									importData.getProjectUri(), resourceUriToUpdate, resourceUriToUpdate,
									HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());
							String moduleUri = importCommand.getUrlForIdentifier(specification.getIdentifier());
							importCommand.addOKStatus(
									((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_85  + " = " +
									moduleUri
									, "Artifacts",
									foundSpecObject.getIdentifier(), 
									foundSpecObject.getLongName(), 
									resourceUriToUpdate, 
									null,
									importCommand.specObjectStatus);
							// The import count rises once for each artifact written here, skipped
							// as unchanged below, or created on the create path.
							importData.setImportCount(importData.getImportCount()+1);
							
							// An unmapped artifact also has its core artifact filed into the asset
							// folder of the stored module; if reading the module fails, the folder
							// passed is null.
							if (importCommand.isUnmapped(foundSpecObject.getIdentifier())){
								
								Module moduleStructure = null;
								try {
									moduleUri = importCommand.getUrlForIdentifier(specification.getIdentifier());
									moduleStructure = storage.getModule(moduleUri, false, false, false);
								} catch (Exception e) {
									logger.error(e.getMessage(),e);
								}
								
								boolean allowSystemToManageModuleFolders = importData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
								// When the system manages folders and the package has none, the
								// core artifact is the mapping's bound artifact. Otherwise it is
								// the metadata's core reference.
								if(!importCommand.packageContainsFolders() && allowSystemToManageModuleFolders)
								{
									MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(foundSpecObject.getIdentifier());
									if( mappedValueForID!=null && mappedValueForID.getBoundArtifact()!=null  )
									{
										String boundArtifactUri = mappedValueForID.getBoundArtifact();
										String coreSpecObjectRef = importHelper.getIDForUri(boundArtifactUri);
										
										
										String moduleFolder = null;
										if (moduleStructure != null)
											moduleFolder = moduleStructure.getAssetFolder();
																							
											importHelper.addToFolder(coreSpecObjectRef,boundArtifactUri, moduleFolder);
									}
								}
								else
								{
									
									if(foundSpecObject.getExtendedMetadata()!=null)
									{
										String coreSpecObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
										String coreSpecObjectUrl = importCommand.getUrlForIdentifier(coreSpecObjectRef);
										
										
										String moduleFolder = null;
										if (moduleStructure != null)
											moduleFolder = moduleStructure.getAssetFolder();
																				
										importHelper.addToFolder(coreSpecObjectRef, coreSpecObjectUrl, moduleFolder);
									}
								}
							}
							
							

						} catch (RRSException e) {
							// The error code and optional message are combined as in updateModule;
							// the error is reported with the artifact's URI, and no folder filing
							// happens.
							String errorMsg = "" + e.getErrorCode();
							if (e.getLocalizedMessage() != null)
								errorMsg += " " + e.getLocalizedMessage();
							importCommand.addErrorStatus(RRSNLS.bind(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[] {errorMsg}), null, 
				    				new String[]{"Type", "ReqIF Identifier", "URI"}, 
				    				new String[]{"Artifacts", foundSpecObject.getIdentifier(), resourceUriToUpdate},
				    				importCommand.specObjectStatus);
							
						}						
					} else {
						 
						 // For an unchanged artifact, only its URL is reset to the reserved URI
						 // and an info status is reported.
						 artifact.setUrl( reservedUri );
						 importData.setImportCount(importData.getImportCount()+1);
						 importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_91,
				    				new String[]{"Type", "ReqIF Identifier", "name", "URI"}, 
				    				new String[]{"Artifact", foundSpecObject.getIdentifier(), foundSpecObject.getLongName(), resourceUriToUpdate},
				    				importCommand.specObjectStatus);
						 
					 }

				}
			}

			if (!updatedExisting)
			{
				// Create path, reached by new objects and by moved ones under their new URL.
				resourceUriToUpdate = urlForIdentifier;
				Model model = artifact.getModel();
				
				try {
					// The repository URL prefers the wrapped-resource mapping and falls back to
					// the ID-to-URI mapping.
					String repoUrl = importData.boundWrappedResourceIdToURIMapping
							.get(foundSpecObject.getIdentifier());
					if (repoUrl == null)
						repoUrl = importData.getIdToURIMapping().get(foundSpecObject.getIdentifier());
					
					
					String coreArtifactUri = null;


					importCommand.removeSystemPropertiesInOrderToUpdate(artifact, importCommand.getContext());

					com.hp.hpl.jena.rdf.model.Model artifactJenaModel = artifact.getModel();

					try {

						// A wrapped object reuses an existing core artifact when its core
						// reference is in the list of existing wrapper resources. Otherwise its
						// model is PUT at the repository URL, which becomes the core URI. Any
						// other object is POSTed as a new artifact, and the URI the post returns
						// becomes the core URI.
						if (foundSpecObject.getExtendedMetadata() != null
								&& foundSpecObject.getExtendedMetadata().getWrappedResourceID() != null) {
							String coreSpecObjectIdentifier = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
							if (coreSpecObjectIdentifier != null
									&& importData.existingWrapperResourcesList.contains(coreSpecObjectIdentifier)) {
								coreArtifactUri = importData.getIdToURIMapping().get(coreSpecObjectIdentifier);
							} else {
								importHelper.internallyPutArtifactModel(artifactJenaModel, null, importData.getProjectUri(),
										repoUrl, repoUrl, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources,
										importCommand.getContext());
								coreArtifactUri = repoUrl;
							}
						} else {
							coreArtifactUri = importHelper.internallyPostArtifactModel(artifactJenaModel, importData.getProjectUri(),
									HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext(),
									artifact.getUrl(), null, false);
						}
					} 
					catch (RRSException e) {
						// After a reported failure coreArtifactUri stays null, so no binding is
						// built for this object.
						String errorMsg = "" + e.getErrorCode();
						if (e.getLocalizedMessage() != null)
							errorMsg += " " + e.getLocalizedMessage();
						importCommand.addErrorStatus(RRSNLS.bind(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[] {errorMsg}), null, 
			    				new String[]{"Type", "ReqIF Identifier"}, 
			    				new String[]{"Artifacts", foundSpecObject.getIdentifier()},
			    				importCommand.specObjectStatus);
					
					}

					// A binding is built only when a core URI exists; it records the heading flag
					// and the core artifact.
					if (coreArtifactUri != null) {
					    binding = Binding.fromModel(model, urlForIdentifier);
					    binding.setHeading(isHeading);
					    binding.setBoundArtifact(coreArtifactUri);
					    
					    // A fresh alternate id is used only when the object has no core reference
					    // yet. It then becomes the core reference, and a matching core spec object
					    // is added to the package.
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
                        
                        // Maps the core id to the core URI, keeping the numeric identifier already
                        // known for that URI, and marks the id as a used bound artifact.
                        importCommand.updateMappingsForNewResource(coreResourceID,coreArtifactUri,null,importData.getIdToResourceURIMapping().get(coreArtifactUri));
                        
                        importData.usedBoundArtifacts.add(coreResourceID);
                        importData.setImportCount(importData.getImportCount()+1);
                        String moduleUri = importCommand.getUrlForIdentifier(specification.getIdentifier());

                        importCommand.addOKStatus(
    								((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_71  + " = " +
    								moduleUri, "Artifacts",
    								foundSpecObject.getIdentifier(), 
    								foundSpecObject.getLongName(), 
    								repoUrl, 
    								null,
    								importCommand.specObjectStatus);
                        
						// The core artifact is filed into the stored module's asset folder, or
						// with a null folder when the module cannot be read.
						Module moduleStructure = null;
						try {
							moduleUri = importCommand.getUrlForIdentifier(specification.getIdentifier());
							moduleStructure = storage.getModule(moduleUri, false, false, false);
						} catch (Exception e) {
							logger.error(e.getMessage(),e);
						}
						String moduleFolder = null;						
						if (moduleStructure != null)
							moduleFolder = moduleStructure.getAssetFolder();																					
						importHelper.addToFolder(coreResourceID, coreArtifactUri, moduleFolder);

					}
				}
				catch (Exception e) {
					// Any other create-path failure is only logged. The binding keeps its earlier
					// value, which is null for objects that were not existing resources.
					logger.error(e.getMessage(), e);
				}
	
			}

			return binding;
		}
	
}
