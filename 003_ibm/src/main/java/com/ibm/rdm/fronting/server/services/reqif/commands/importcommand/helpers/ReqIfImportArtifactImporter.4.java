package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.IFolderable;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.ModuleResourceSummary;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.ReqifImportExportChangeType;
import com.ibm.rdm.fronting.server.services.process.permissions.PermissionsUtil;
import com.ibm.rdm.fronting.server.services.reqif.classes.ModuleData;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfFailedException;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

public class ReqIfImportArtifactImporter implements IReqIfImportArtifactImporter {
	private static final PerfLog.Logger logger = ReqIfPackage.logger;
	private ReqIfImportCommonData importData;
	private ReqIfImportArtifactsCommand importCommand;

	private final List<String> wrappedModuleArtifacts = new ArrayList<String>();
	private String defaultModule;
	
	
	/**
	 * Prefers the slug of the URI reserved for the identifier. Without one, a random UUID is
	 * logged and returned, so each call for the same unmapped identifier yields a different slug.
	 */
	public String getSlugFromIdentifier(String identifier) {
		String reservedUri = (String) importData.getIdToURIMapping().get(identifier);
		
		if(reservedUri!=null) {
			String slug = ReqIfImportUtilities.getSlugFromURI(reservedUri);
				
			if(slug!=null)
				return slug;
		}
		
		String randomUUID = UUID.randomUUID().toString();
		logger.error(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_78, new String[]{identifier, randomUUID}));

		return randomUUID;
	}
	
	
	@SuppressWarnings("unused")
	private IServiceResponse internallyPutWrappedResource(byte[] bytes, String resourceUri, String projectUrl, String contentType, RRCConstants.Service service, InternalHttpExecutionContext context) throws UnsupportedEncodingException, Exception {
		IServiceResponse response;
		IServiceRequest create = null;
		if(contentType==null)
			contentType = HttpContentTypes.RdfXml.getMimeType();
		ArtifactParams params = (ArtifactParams) context.getRestParams().init(new ArtifactParams());
		params.setBinaryData(new ByteArrayInputStream(bytes))
		 .setURI(resourceUri)
		 .setContentType(contentType)
		 .setProjectContext(projectUrl);

		// Format validation is turned off for this write, and the write joins the command's active
		// change set.
		params.setArtifactFormatValidationEnabled(false);
		
		params.setChangeSet(importCommand.activeChangeSet);
		params.setConceptUri(resourceUri);
		
		// Resources whose identifiers are unmapped are written with the not-mapped flag.
		if(importCommand.isUnmapped(getIDForUri(resourceUri)))
			params.setNotMapped(true);
		create = IArtifactService.UPDATE.create(params);
		response = create.execute();
		return response;
	}
	

	
	

	/**
	 * Gives each wrapper object the asset folder of the specification that contains the object it
	 * wraps. A failure in one hierarchy is logged and the rest still run.
	 */
	private void updateAssetFolders() {
		for (Specification specification : importData.getPackage().getSpecifications()) {
			String assetFolderUri = specification.getAssetFolderUri();
			List<SpecHierarchy> specHierarchies = specification.getChildren();
			for (SpecHierarchy nestedSpecHierarchy : specHierarchies) {
				try {
					updateSpecObjectAssetFolders(nestedSpecHierarchy, assetFolderUri);
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
				}
			}
		}

	}
	

	/**
	 * Walks the hierarchy depth-first; wrappers without an identifier are left unchanged. If an
	 * object appears in several specifications, the last one processed sets the folder.
	 */
	private void updateSpecObjectAssetFolders(SpecHierarchy specHierarchy, String assetFolderUri) {
		String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
		// Put the wrapped object in the folder as well
		ArrayList<SpecObject> matchingSpecObjects = getWrapperObjectForOriginatingSpecObject(specHierarchyObjectRef);
		if(matchingSpecObjects!=null) {
			for (SpecObject foundSpecObject : matchingSpecObjects) {
				if(foundSpecObject.getIdentifier()!=null) {
						foundSpecObject.setAssetFolderUri(assetFolderUri);
				}
			}
		}
		
		// Process child objects too 
		for (SpecHierarchy nestedSpecHierarchy : specHierarchy.getChildren()) {
			updateSpecObjectAssetFolders(nestedSpecHierarchy, assetFolderUri);
		}
	}
	
	/**
	 * Retrieve the wrapper SpecObjects for an originating Spec Object
	 * SpecObject class instances wrap real resources and these instances have an originating id for the resource they wrap
	 * 
	 * @param specHierarchyObjectRef - the identifier of the originating resource
	 * @return the SpecObjects that wrap the originating resource
	 */
	private ArrayList<SpecObject> getWrapperObjectForOriginatingSpecObject(
			String specHierarchyObjectRef) {
		
		// Returns an empty list, never null, when nothing matches.
		ArrayList<SpecObject> matchingSpecObjects = new ArrayList<SpecObject>();
		
		for (SpecObject specObject : importData.getPackage().getSpecObjects()) {
			
			String originatingIdentifier = specObject.getOriginatingIdentifier();
			if(originatingIdentifier!=null && originatingIdentifier.equals(specHierarchyObjectRef)) {				
				matchingSpecObjects.add(specObject);
			}
		}
		return matchingSpecObjects;
	}

	
	
	/**
	 * The result is cached after the first call. A configured module that fails the storage check
	 * is reported once as an error and treated as absent; an empty string is also treated as
	 * absent. Because absence is stored as null, an absent module is looked up from the
	 * configuration again on every call.
	 */
	private String getDefaultModule() {
		if(defaultModule==null) {
			defaultModule = importData.getConfig().getDefaultModuleForNewResources();
			if(defaultModule!=null && defaultModule.length()>0) {
				try {
					IStorageService.CHECK.create(importCommand.getContext().getOauthStorageParams().setURI(defaultModule).setConfigurationUri(importCommand.getContext().getConfiguration())).execute();
				} catch (RRSException e) {
					logger.error(RRSNLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[] { defaultModule}), e);
					defaultModule = null;
					importCommand.addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_51,  e.getErrorCode()),  e, (String[])null, (String[])null, importCommand.specObjectStatus );
				}
			}
			if(defaultModule==null || defaultModule.length() ==0 )
				defaultModule = null;
		}
		return defaultModule;
	}

	
	/**
	 * Imports every spec object not already handled as a module, bound or table artifact, either
	 * into the default module or as a standalone artifact, then writes a summary comparing the
	 * imported count with the adjusted total.
	 */
	private void importLooseRequirements(IModuleStorage storage,
			Set<String> moduleArtifacts) throws ReqIfFailedException {
		Collection<SpecObject> specObjects = importData.getPackage().getSpecObjects();
		importData.setImportCount(0);	
		int specObjectsSize = specObjects.size();
		importData.setTotalCount(specObjectsSize);
		importData.setMustUpdateWorkStatus(true);
		String parentBindingUrl = null;
		try {
			if(getDefaultModule()!=null) {
				ModuleResourceSummary moduleResourceSummary =storage.getModuleResourceSummary(getDefaultModule(), true);			
				if(moduleResourceSummary==null) {
					// The default module's summary can be missing right after the module was
					// checked or created; one retry after three seconds is made, and if it is
					// still missing the loop falls back to importing artifacts without a module.
					Thread.sleep(3000);
					moduleResourceSummary =storage.getModuleResourceSummary(getDefaultModule(), true);
				}
				if(moduleResourceSummary!=null) {
					parentBindingUrl = moduleResourceSummary.getStructure();
				}
			}
		} catch(Exception ee) {
			logger.error(ee.getMessage(), ee);
		}
		boolean updatedWrapperMappings = false;
		ContentConfiguration artifactsContentConfiguration = null;
		int j = 0;
		for (SpecObject specObject : specObjects) {			
			/*** Skip anything that has been mapped at this point, these artifacts are Module or Collection artifacts ***/
			if ((specObject.getIdentifier() != null) && (moduleArtifacts.contains(specObject.getIdentifier())) || importData.usedBoundArtifacts.contains(specObject.getIdentifier()) || importData.tableArtifactsForMove.contains(specObject.getIdentifier()))
			{
				importData.setTotalCount(importData.getTotalCount()-1);
				if(importData.usedBoundArtifacts.contains(specObject.getIdentifier())) {
					String standaloneArtifactUrl = importCommand.getUrlForIdentifier( specObject.getIdentifier());
					if(standaloneArtifactUrl!=null)
						addArtifactsToReqifDefinition(specObject, artifactsContentConfiguration, standaloneArtifactUrl);
				}
				continue;
			}

			
			// Both a usable default module and its structure URL are required to create artifacts
			// inside the module; otherwise every remaining object is imported as a standalone
			// artifact.
			if(getDefaultModule()!=null &&  parentBindingUrl!=null  ) {
				try {
					String artifactUrl = createArtifactInModule(storage, parentBindingUrl, specObject, moduleArtifacts);
					if(artifactUrl!=null) {
						if(artifactsContentConfiguration==null) {
							// The content configuration is created lazily on the first artifact
							// that gets a URL, and it is added to the definition only when a
							// definition exists, so an import with no module-created artifacts
							// adds no empty configuration.
							artifactsContentConfiguration = new ContentConfiguration();
							if(importData.getDefinition()!=null)
								importData.getDefinition().getContentConfigurations().add(artifactsContentConfiguration);
						}
						artifactsContentConfiguration.getArtifacts().add(artifactUrl);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			} else {
				// The wrapper remapping runs at most once per import, on the first standalone
				// object, and only when there is neither a default module nor a structure URL.
				if(!updatedWrapperMappings) {
					// Map the remaining wrappers of bound resources to their URIs in the datastore.
					if(getDefaultModule() ==null && parentBindingUrl==null) {
						for (String specObjID : importData.boundWrappedResourceIdToURIMapping.keySet()) {
							// Wrappers whose identifiers are module artifacts keep their existing
							// mapping; all others take the URI of the bound resource they wrap.
							if ((!moduleArtifacts.contains(specObjID))){ 
								importData.putIdToURIMapping(specObjID, importData.boundWrappedResourceIdToURIMapping.get(specObjID));
								importData.getIdMappingForImport().setUriForID(specObjID, importData.boundWrappedResourceIdToURIMapping.get(specObjID), null,null);
							}
						}
					}
					updatedWrapperMappings = true;
				}

				Artifact artifact = specObject.getArtifactModel(importData.getPackage());

				
				
				RRMType.ArtifactFormats formats = setArtifactFormatsValueFromSpecObject(specObject);

				try {
					fixupArtifact(artifact, specObject,
							null, formats, false, false);

					// When no process area came from the artifact, it is taken from its parent
					// folder, or the command's default folder when the package gives none. Failure
					// is only logged and the import continues.
					if (artifact.getProcessArea() == null) {
						String parentFolder = null;
						IFolderable folderableObject = importData.getPackage().getFolderableObject(artifact.getId());
						if(folderableObject!=null)
							parentFolder = folderableObject.getParentFolderUri();
						
						
						if(parentFolder == null)
							parentFolder = importCommand.getDefaultFolder();
						String folderProcessArea = PermissionsUtil.getProcessAreaForFolder( parentFolder, importCommand.getContext().getRestParams() );
						if(folderProcessArea!=null)
							artifact.setProcessArea(folderProcessArea);
						else 
							logger.error(NLS.bind("Could not set process area for artifact {0}",  artifact.getId()));
					}



					// Placeholder about URL used when creating new artifacts
					String resourceUri = "http://emptyAboutUrlWorkaround";
					String repoUrl = (String) importData.getIdToURIMapping().get(specObject.getIdentifier());

					Model artifactJenaModel = artifact.getModel();
					String resourceUriToUpdate = resourceUri;
					String urlForIdentifier = importCommand.getUrlForIdentifier(specObject.getIdentifier());
					boolean isUpdate = false;
					boolean changed = false;
					ModuleData moduleData = new ModuleData();
					// Existing resources go through change detection unless unmapped; unmapped
					// ones are rewritten in full. If the artifact turns out not to exist, the
					// object falls through to the create path.
					if (specObject.isExistingResource()) {
						isUpdate = true;
						resourceUriToUpdate = urlForIdentifier;
						Artifact updateArtifactIfChanged = null;
						if(!importCommand.isUnmapped(specObject.getIdentifier())) {
							updateArtifactIfChanged = updateArtifactIfChanged(artifact, repoUrl, false, false, false, null, moduleData);
						} else {
							importCommand.debugRemappingResource(resourceUriToUpdate);
							updateArtifactIfChanged = artifact;
						}
						if (updateArtifactIfChanged != null) {
							changed = true;
							importCommand.removeSystemPropertiesInOrderToUpdate(updateArtifactIfChanged, importCommand.getContext());
							artifactJenaModel = updateArtifactIfChanged.getModel();
						} else if(moduleData.artifactNotFound)
							isUpdate = false;
					}

					String result =null;
					String errorMsg = null;

					if (isUpdate) {
						if (changed) {
							try {
								internallyPutArtifactModel(artifactJenaModel, moduleData.previousRevision, importData.getProjectUri(), resourceUriToUpdate, resourceUriToUpdate, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());						
								result = "OK";
							} catch(RRSException e) {
								logger.warn(e.getMessage(), e);
								errorMsg = e.getErrorCode() + "";
								if(e.getLocalizedMessage()!=null)
									errorMsg += " "+e.getLocalizedMessage();

							}
						}
					} else {
						// A wrapper object with no reserved URI counts as imported without any
						// write; with one, its model is written to that URI.
						if (specObject.getExtendedMetadata() != null && specObject.getExtendedMetadata().getWrappedResourceID()!=null ) {
							if(repoUrl==null) {
								result = "OK";
							} else {
								try {
									internallyPutArtifactModel(artifactJenaModel, null, importData.getProjectUri(), repoUrl, repoUrl, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());						
									result = "OK";
								} catch(RRSException e) {
									errorMsg = e.getErrorCode() + "";
									if(e.getLocalizedMessage()!=null)
										errorMsg += " "+e.getLocalizedMessage();
								}
							}
						} else {
							// Posting with the slug of the reserved URI lets the new artifact keep
							// the URI reserved for this identifier.
							String slug = ReqIfImportUtilities.getSlugFromURI(repoUrl);
							try {
								result = internallyPostArtifactModel(artifactJenaModel, importData.getProjectUri(), HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources,  importCommand.getContext(), resourceUri, slug, false);							
							} catch(RRSException e) {
								errorMsg = e.getErrorCode() + "";
								if(e.getLocalizedMessage()!=null)
									errorMsg += " "+e.getLocalizedMessage();

							}
						}
					} 
					if (result != null) {
						importData.setImportCount(importData.getImportCount() + 1);
						if (isUpdate) {
							importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__39,
									"Artifacts", specObject.getIdentifier(), specObject.getLongName(), repoUrl, null,  importCommand.specObjectStatus);

							if(repoUrl!=null && importCommand.isUnmapped(specObject.getIdentifier())) {
								addToFolder(specObject.getIdentifier(), repoUrl, specObject.getAssetFolderUri());
							}

						} else {
							importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__40,
									"Artifacts", specObject.getIdentifier(), specObject.getLongName(), repoUrl, null,  importCommand.specObjectStatus);
						
							if(repoUrl!=null) {
								addToFolder(specObject.getIdentifier(), repoUrl, specObject.getAssetFolderUri());
							}
							
							
							if(!wrappedModuleArtifacts.contains(specObject.getIdentifier()))
								addArtifactsToReqifDefinition(specObject,
										artifactsContentConfiguration, repoUrl);
						}
					} else {
						// An existing resource with no detected changes leaves result null on
						// purpose; it is counted as imported and reported as unchanged instead of
						// as a failure.
						if(isUpdate && !changed) {
							// nothing gone wrong, not been updated
							importData.setImportCount(importData.getImportCount() + 1);
							String importStatus = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__41;
							importCommand.addInfoStatus(importStatus, new String[] {
									"Type", "ReqIF Identifier", "name", "URI" }, new String[] { "Artifacts", specObject.getIdentifier(), specObject.getLongName(), repoUrl },  importCommand.specObjectStatus);
							importCommand.modularReportStatus(importStatus, "Artifacts", specObject.getIdentifier(), specObject.getLongName(), repoUrl,null,  importCommand.specObjectStatus, ReqifImportExportChangeType.UNCHANGED );
						} else {
							String importStatus = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__42;
							if (errorMsg != null)
								importStatus += "  " + errorMsg;
							importCommand.addErrorStatus(importStatus, null, new String[] {
									"Type", "ReqIF Identifier" }, new String[] { "Artifacts", specObject.getIdentifier() },  importCommand.specObjectStatus);
						}
					}
				} catch (RRSException e) {
					importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__43, e,
							new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", specObject.getIdentifier() },  importCommand.specObjectStatus);
					logger.error(e.getMessage(), e);
				} catch (Exception e) {
					importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__44, e,
							new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", specObject.getIdentifier() },  importCommand.specObjectStatus);
					logger.error(e.getMessage(), e);
				}
			}
			// The progress counter advances for every object, skipped ones included, so it reaches
			// specObjectsSize; the total count does not.
			importCommand.updateWork(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand3_0, String.valueOf(++j), String.valueOf(specObjectsSize)));
		}
		// With every object skipped the total is zero and no summary status is written.
		if(importData.getTotalCount() > 0) {
			if(importData.getImportCount() == importData.getTotalCount()) {
				int severity = importCommand.specObjectStatus.getSeverity();
				// All objects imported, but an earlier warning on the object status downgrades the
				// summary to a warning.
				if(severity == IStatus.WARNING) {
					importCommand.addWarningStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_26, new String[] {
							String.valueOf(importData.getImportCount()),
							String.valueOf(importData.getTotalCount()) }),  null, new String[] {
							"Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()),
							String.valueOf(importData.getImportCount()) },  importCommand.summaryStatus);
				} else {
					importCommand.addOKStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_35, new String[] {
							String.valueOf(importData.getImportCount()),
							String.valueOf(importData.getTotalCount()) }), new String[] {
							"Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()),
							String.valueOf(importData.getImportCount()) },  importCommand.summaryStatus);
				}
			} else {
				importCommand.addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_43, new Integer[] {
						importData.getTotalCount() - importData.getImportCount(),
								importData.getTotalCount() }),  null, new String[] {
						"Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()),
						String.valueOf(importData.getImportCount()) },  importCommand.summaryStatus);
			}
		}
	}

	public void addArtifactsToReqifDefinition(SpecObject specObject,
			ContentConfiguration artifactsContentConfiguration, String repoUrl) {
		if(artifactsContentConfiguration==null) {
			artifactsContentConfiguration = new ContentConfiguration();
			if(importData.getDefinition()!=null)
				importData.getDefinition().getContentConfigurations().add(artifactsContentConfiguration);
		}
		// Only objects flagged to reserve a URI are recorded; repoUrl may be null here when no URI
		// mapping existed.
		if (specObject.isShouldReserveUri()) {
			artifactsContentConfiguration.getArtifacts().add(repoUrl);
		}
	}

}
