package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfDataType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.WrappedResource;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnauthorizedException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.linkConstraints.internal.LinkConstraintsUtil;
import com.ibm.rdm.fronting.server.services.reqif.classes.BinaryEmbed;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfFailedException;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.links.external.ExternalLinkImporterForMigration;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.links.external.ExternalLinkImporterForReqIF;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.links.external.IExternalLinkImporter;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules.IModuleProcessor;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules.ReqIfFutureModuleProcessor;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDExportMapping;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReqIfImportArtifactImporter implements IReqIfImportArtifactImporter {
	
	
	private static final PerfLog.Logger logger = ReqIfPackage.logger;

    private static final int LINK_CREATION_BULK_SIZE = 500;
	
	
    private IExternalLinkImporter externalLinkImporter;
    private IModuleProcessor moduleProcessor;

    private ReqIfImportCommonData importData;
    private ReqIfImportArtifactsCommand importCommand;
    private int uniqueArtifactNameCount = 1; 
    private int uniqueModuleNameCount = 1;
    private int skippedLinkCnt = 0;
    private IRRSResourceMapping packageResourceMapping;
    private final Map<String,String> attachmentsToSpecObIdMap = new HashMap<String,String>();
    private final Map<String,String> wrapperIdToArtifactIdMap = new HashMap<String,String>();
    private final Map<String,String> objectTypeToPrimaryTextIDMap = new HashMap<String,String>();
    private final Map<String,List<String>> migrationModulesChangedTypeDroppedAttrsMap = new HashMap<String,List<String>>();
    private final Map<String,String> migrationModulesNotChangedType = new HashMap<String,String>();
    private final Map<String,String> migrationModuleChangedTypeOriginalType = new HashMap<String,String>();
    
	private final Map<String,List<String>> migrationModuleArtifactChangedTypeDroppedAttrsMap = new HashMap<String,List<String>>();
    private final Map<String,String> migrationModuleArtifactNotChangedType = new HashMap<String,String>();
    private final Map<String,String> migrationModuleArtifactChangedTypeOriginalType = new HashMap<String,String>();
    
	private final Map<String,String> boundWrappedResourceIdToBinaryWrappedURIMapping = new HashMap<String,String>();
    private final List<String> wrappedModuleArtifacts = new ArrayList<String>();
    
    private String defaultModule;

    private LinkConstraintsUtil linkConstraintsUtil = null;

	private IAlternateIDExportMapping uriToIDLookupMap;
	
	
    public ReqIfImportArtifactImporter(ReqIfImportArtifactsCommand theCommand, ReqIfImportCommonData theData, IRRSResourceMapping resourceMapping) 
    {
    	
    	importCommand = theCommand;
        importData = theData;
        packageResourceMapping = resourceMapping;

        determineImportStrategies();
    }

    private void determineImportStrategies()
    {
    	
    	// Migration configurations use the migration external-link importer, and every other
    	// import uses the ReqIF one. The module processor is the same for both cases.
    	if( importData.getConfig().isMigrationConfiguration() )
    	{
    	   externalLinkImporter = new ExternalLinkImporterForMigration(importData, importCommand);
    	}
    	else
    	{
    	   externalLinkImporter = new ExternalLinkImporterForReqIF(importData, importCommand);
    	}
    	
        moduleProcessor = new ReqIfFutureModuleProcessor(importCommand,this,importData);
    	
    }

    /*
	 * This method checks if the end point for the relation is present or not.
	 */

	private boolean isEndPointPresent(SpecObject specObject, String id) {

		Map<String, MappingValue> idToUriMap = null;
		// A non-null spec object means the endpoint is part of this package. Otherwise the
		// endpoint counts as present only if the ID maps to a non-null URI in the import ID
		// mapping. A null ID always yields false.
		if(specObject!=null) {
			return true;
		} else {
			idToUriMap = importData.getIdMappingForImport().getIdToURIMap();
			if(id!=null){
				String uri = null;
				MappingValue mappingValue = idToUriMap.get(id);
				if(mappingValue !=null){
					uri = mappingValue.getUri();
				}
				if(uri !=null){
					return true;
				} else {
					return false;
				}

			}
			return false;
		}
	}

	public void importResources() throws ReqIfFailedException {
        
        final PerfLog perf = PerfLog.getInstanceForLogger(ReqIfImportArtifactImporter.logger, "importResources");

        try {
		
		// These three URIs are reset before the lookup. If resolving the type system fails, they
		// stay null, and later checks such as the primary-text test in the wrapped-resource scan
		// fall back to their null paths rather than using stale values.
		importData.primaryTextAttDefUri = null;
		importData.descriptionAttDefUri = null;
		importData.titleAttDefUri = null;
		
		IProjectTypeSystem projectTypeSystem = Activator.getInstance().getProjectTypeSystem(importCommand.getContext().getProjectContext(),importCommand.getContext().getConfiguration());
			try {
				importData.primaryTextAttDefUri = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText).getUrl();
				if(perf.isEnabled()) perf.log("importData.primaryTextAttDefUri=%s", importData.primaryTextAttDefUri);
				importData.descriptionAttDefUri = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description).getUrl();
                if(perf.isEnabled()) perf.log("importData.descriptionAttDefUri=%s", importData.descriptionAttDefUri);
				importData.titleAttDefUri = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
                if(perf.isEnabled()) perf.log("importData.titleAttDefUri=%s", importData.titleAttDefUri);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
 			HashMap<String,BinaryEmbed> binaryEmbedsToCreate = new HashMap<String,BinaryEmbed>();

 			// The order matters. Wrapped resources and external attachments both add to the
 			// reservation count, so all URIs are reserved in a single call before modules and
 			// loose requirements consume them.
 			int countToReserve = processWrappedResourcesAndIdentifyExistingResources(binaryEmbedsToCreate);
			
			if(perf.isEnabled()) perf.log("processExternalAttachmentsFromZip %s", PerfLog.heapMemoryUsed());
			
			countToReserve = processExternalAttachmentsFromZip(binaryEmbedsToCreate, countToReserve);
			
			if(perf.isEnabled()) perf.log("reserveURIs %s", PerfLog.heapMemoryUsed());
			
			reserveURIs(countToReserve);
			
			Folder rootFolder = null;
			
			boolean hasFolders = false;
			if(!hasFolders)
			{
				try {
				    perf.log("getRootFolder");
					rootFolder =	((IFolderHelper) Activator.getInstance().getService(IFolderHelper.class))
								.getRootFolder(importData.getProjectUri(), importCommand.getContext().getConfiguration());

				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			perf.log("createReqIFDefinition");
			createReqIFDefinition();

			IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance()
			.getService(IConfigurationCacheService.class);
			// The configuration is recorded in the summary only when the project has more than one
			// component.
			if(importCommand.getContext()!=null && configurationCacheService.getComponentsForProject(importCommand.getContext().getProjectContext())!=null && configurationCacheService.getComponentsForProject(importCommand.getContext().getProjectContext()).size()>1) {
				importCommand.summaryStatus.setComponentConfiguration(importCommand.getContext().getConfiguration());
			}

			IModuleStorage storage = ModuleStorage.create(importCommand.getContext());

			perf.log("processModules");
			// Modules are processed before loose requirements. The returned set tells
			// importLooseRequirements which artifacts were already created inside modules.
			Set<String> moduleArtifacts = moduleProcessor.processModules(projectTypeSystem,storage, rootFolder);
			
			perf.log("updateAssetFolders");
			updateAssetFolders();

			perf.log("importLooseRequirements");
			importLooseRequirements(storage, moduleArtifacts);

			// Bound-artifact tracking is cleared before links are imported, so link import starts
			// without the entries gathered during artifact creation.
			importData.usedBoundArtifacts.clear();

			perf.log("importLinks - start");
			importLinks();
			externalLinkImporter.importExternalLinks();
			
			reportUnusedSpecObjTypes();
			
		} catch(OutOfMemoryError e) {
			// Each failure is logged with its timing and rethrown. Checked exceptions other than
			// ReqIfFailedException are not caught here, so they bypass endTiming.
			throw perf.endTiming(logger, e, "importResources failed");
		} catch(ReqIfFailedException e) {
			throw perf.endTiming(logger, e, "importResources failed");
		} catch(RuntimeException e) {
			throw perf.endTiming(logger, e, "importResources failed");
		} 
		perf.endTiming();
	}

    private void reportUnusedSpecObjTypes()
    {
    	/*
		 * For each specObject type we check query the artifacts ofType specObject to see whether there exist any artifacts
		 *  of this type and if not then add the info about unused artifact type into summary report.
		 */
    	Collection<SpecObjectType> specObjTypes = importData.getPackage().getSpecObjectTypes();

    	for(SpecObjectType sot : specObjTypes) {

			// Each type is checked with its own query. The query asks for at most one artifact
			// with rm:ofType equal to the type's URI. An empty result adds an informational
			// "unused artifact type" status with the type's identifier, URI and long name.
			String sotUrl = importData.getUriForID(sot.getIdentifier());
			/*
			 * Create a query with ofType = specObjectType.
			 */
			IQueryService queryService = (IQueryService)Activator.getInstance().getService(IQueryService.class);
			QueryParams queryParams = new QueryParams();
			queryParams.setPreauthorizedUser();
			queryParams.setProjectContext(importCommand.getContext().getProjectContext());
			queryParams.setConfigurationUri(importCommand.getContext().getConfiguration());

			IServiceResponse queryResponse = queryService.query(queryParams.setQuery(generateAreThereAnyUnusedArtifactTypesQuery(sotUrl)));
			QueryResults queryResults = (QueryResults)queryResponse.getAdapter(QueryResults.class);

			/*
			 * If the result set of the query is empty , it means that no artifacts are of this type.
			 * In that case, we add this info to the summary report.
			 */
			if(queryResults.getResults().isEmpty()) {
				importCommand.addInfoStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_104, 
						"Artifact Types", sot.getIdentifier(), sotUrl, null, sot.getLongName(), importCommand.specObjectTypeStatus); 
			}   		
    	}  
    }

    private String generateAreThereAnyUnusedArtifactTypesQuery(String resourceURI)
    {
    	  StringBuilder sb = new StringBuilder();
    	  sb.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
          sb.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
          sb.append("SELECT ?resource\n");
          sb.append("WHERE {\n");
          // The URI is inserted verbatim between angle brackets without escaping, so it must
          // already be a valid IRI.
          sb.append("?resource rm:ofType <");
          sb.append(resourceURI);
          sb.append("> .\n"); 
          sb.append("} LIMIT 1");      
          return sb.toString();
          
    }

    
    private int processWrappedResourcesAndIdentifyExistingResources(HashMap<String, BinaryEmbed> binaryEmbedsToCreate) {
		
		int countToReserve = 0;
		List<String> wrappedResourceBinaryAttributes = new ArrayList<String>();
		Collection<SpecObject> allSpecObjects = importData.getPackage().getSpecObjects();
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "processWrappedResourcesAndIdentifyExistingResources");
        perf.log("%d specObjects", allSpecObjects.size());
        PerfLog.SimpleProfiling profiling = new PerfLog.SimpleProfiling(logger);
        PerfLog.ProfileCount prfPrimTxt = profiling.addProfiler("primaryText",20000);
        PerfLog.ProfileCount prfInnerLoop = profiling.addProfiler("inner-loop");
        PerfLog.ProfileCount prfGetBinaryEmbeds = profiling.addProfiler("GetBinaryEmbeds");
        
        int index = -1;
        int ruleBreak = 0;
        int ruleStands = 0;
        // Every spec object is counted exactly once into countToReserve unless it maps to an
        // existing resource. Each object either hits the early continue or the later reserve
        // block, so the returned count equals the URIs that reserveURIs must supply.
        for (SpecObject specOb : allSpecObjects) {
            index++;
           if( perf.isEnabled() && 
               ( (index<5) || (index%10000==0) )
              ) perf.log("specObject %d",index);
			wrappedResourceBinaryAttributes.clear();
			String idOfPrimaryText = null;
			boolean containsWrappedResourceEmbed = false;
			
			boolean isWrapperSpecifiedInMetadata = false;
			// An explicit wrapped-resource ID in the extended metadata takes precedence. In that
			// case the per-value scan is skipped, so idOfPrimaryText stays null and every matching
			// attribute is later treated as primary text.
			if(specOb.getExtendedMetadata() != null && specOb.getExtendedMetadata().getWrappedResourceID() != null) {
				containsWrappedResourceEmbed = true;
				isWrapperSpecifiedInMetadata = true;
			} else if (importData.primaryTextAttDefUri != null) {
				prfPrimTxt.start();
				for (SpecObjectValue specObjectValue : specOb.getSpecObjectValues()) {
					String typeRef = specObjectValue.getTypeRef();
					if (typeRef != null) {
						if (isPrimaryTextAttr(specObjectValue)) {
							idOfPrimaryText = typeRef;
							wrappedResourceBinaryAttributes.add(typeRef);
							// Only the first positive result is kept, so isWrappedResource is not
							// re-evaluated once a wrapped embed has been found.
							if (containsWrappedResourceEmbed == false)
								containsWrappedResourceEmbed = isWrappedResource(specObjectValue);
						} else if (specObjectValue.type == ReqIfDataType.XHTML) 
						{
							if(isWrappedResource(specObjectValue))
							{
								wrappedResourceBinaryAttributes.add(typeRef);
								containsWrappedResourceEmbed = true;
							}
						}
					}
				}
				prfPrimTxt.addHit(false);
			}
			
			/*
			 * A spec object without wrapped-resource embeds only needs a URI reserved,
			 * unless it already exists.
			 */
			if(!containsWrappedResourceEmbed) {
				String identifier = specOb.getIdentifier();
				if (importCommand.isExistingIdentifier(identifier)) {
					specOb.setExistingResource(true);
				} else
					countToReserve += 1;
				continue;
			}
			
			// This applies when the object was marked wrapped through metadata. The binary
			// attribute to read comes from the package's WrappedResource entry. If that entry is
			// absent the list stays empty and no embeds are extracted, but a URI is still
			// reserved.
			if(wrappedResourceBinaryAttributes.isEmpty() && specOb.getExtendedMetadata() != null) {
				String wrappedResourceId = specOb.getExtendedMetadata().getWrappedResourceID();
				if (wrappedResourceId != null) {
					WrappedResource wrappedResource = importData.getPackage().getWrappedResource(wrappedResourceId);                				
					if (wrappedResource != null) {
						wrappedResourceBinaryAttributes.add(wrappedResource.getWrappedResourceBinaryAttribute());
					}
				}
			}
			

			String identifier = specOb.getIdentifier();
			if (importCommand.isExistingIdentifier(identifier)) {
				specOb.setExistingResource(true);
			} else {
				countToReserve += 1;
			}
			
			if (wrappedResourceBinaryAttributes.isEmpty() == false) {
				// Octet-stream is the fallback content type. It is used when the metadata or the
				// wrapped resource does not supply one.
				String contentType = HttpContentTypes.ApplicationOctet.getMimeType();
				if(specOb.getExtendedMetadata() != null) {
					String wrappedResourceId = specOb.getExtendedMetadata().getWrappedResourceID();
					if (wrappedResourceId != null) {
						WrappedResource wrappedResource = importData.getPackage().getWrappedResource(wrappedResourceId);                				
						if (wrappedResource != null) {
							contentType = wrappedResource.getWrappedResourceContentType();
						}
						
					}					
				}
				prfInnerLoop.start();
				Iterator<SpecObjectValue> iterator = specOb.getSpecObjectValues().iterator();
				while (iterator.hasNext()) {
					SpecObjectValue specObjectValue = iterator.next();
					// Each value is matched against at most one binary attribute. The trailing
					// break leaves the inner loop after the first match, even when extraction
					// failed and was only logged.
					for (String wrappedResourceBinaryAttribute : wrappedResourceBinaryAttributes) {
						if (wrappedResourceBinaryAttribute.equals(specObjectValue.getTypeRef())) {				
							try {
								String content = specObjectValue.getValue();
								// handle multiple loose-elements
								boolean isPrimaryTextAttribute = true;
								// When the primary text ID is known, only that attribute counts as
								// primary. When the wrapper came from metadata with no scan, every
								// matching attribute counts as primary. Otherwise the value is a
								// non-primary XHTML attribute, and its typeRef is passed along as
								// nonPrimaryTextAtt.
								if(idOfPrimaryText != null) {
									isPrimaryTextAttribute = idOfPrimaryText.equals(specObjectValue.getTypeRef());
								} else if (isWrapperSpecifiedInMetadata == false) {
									isPrimaryTextAttribute = false;
								}

								String nonPrimaryTextAtt =  null;
								
								if(isPrimaryTextAttribute == false) {
									nonPrimaryTextAtt = specObjectValue.getTypeRef();
								}
								
								// An explicit FALSE skips this value. The break then ends the
								// whole attribute loop for this value, not just this check.
								if (specObjectValue.isWrappedResource() == SpecObjectValue.TriStateBoolean.FALSE) {
									break;
								}
								prfGetBinaryEmbeds.start();
								List<BinaryEmbed> binaryEmbedsFromXHTMLBlock = getBinaryEmbedsFromXHTMLBlock(content, isPrimaryTextAttribute, nonPrimaryTextAtt, specOb, specObjectValue);
								prfGetBinaryEmbeds.addHit(binaryEmbedsFromXHTMLBlock.isEmpty());
								for (BinaryEmbed binaryEmbed : binaryEmbedsFromXHTMLBlock) {

									// shouldCreateOnlySingleBinaryObject attribute indicates
									// if single data should be created or not.
									if(binaryEmbed.shouldCreateOnlySingleBinaryObject())
									{
										// An embed that is the sole content of the value is
										// removed from the spec object's values. This happens when
										// the wrapper came from metadata, or when no other wrapped
										// resource in the package claims this data name. Otherwise
										// the value is kept because another artifact owns the
										// binary.
										boolean shouldRemove = isWrapperSpecifiedInMetadata;
										if(shouldRemove == false) {
											boolean anotherArtifactClaimsThisAsWrappedResource = importData.getPackage().getWrappedResource(binaryEmbed.getDataName()) !=  null;
											if (anotherArtifactClaimsThisAsWrappedResource == false) {
												shouldRemove = true;
											}
										}
										// The removal goes through the iterator so it is safe
										// during the surrounding while loop. It must not be done
										// through the collection directly.
										if (shouldRemove && iterator != null) {
											// removing specObjectValue, which wasn't containing any images, which shall be binary object
											iterator.remove();
										}
									}
									
									// An embed with content but no data name is inline data. It
									// becomes a wrapped resource of this spec object right away
									// instead of being queued in binaryEmbedsToCreate.
									// UnauthorizedException is rethrown so a permission failure
									// aborts the import, while other RRSException failures are
									// only logged.
									if(binaryEmbed.getDataName() == null && binaryEmbed.getContent() != null) {
										try {
											// attach the images to the main specObject's resource
											createWrappedResource(specOb, identifier, contentType, binaryEmbed, null);
										} catch (UnauthorizedException ue) {
											throw ue;
										} catch (RRSException e) {
											logger.error(e.getMessage(),e);
										}
									} else {
	
										if(isWrapperSpecifiedInMetadata == false) {
											// If another wrapped resource in the package already
											// claims this data name, the embed is downgraded so it
											// is no longer treated as the object's only binary.
											boolean anotherArtifactClaimsThisAsWrappedResource = importData.getPackage().getWrappedResource(binaryEmbed.getDataName()) !=  null;
											if (anotherArtifactClaimsThisAsWrappedResource ) {
												binaryEmbed.setTextContainsOnlySingleBinaryObject(false);
											}
										}
										boolean ignore = false;

										// Pre-emptively ignoring wrapped-resource images when more than one containing spec-object is referencing it.                            	
										BinaryEmbed existingEmbed = binaryEmbedsToCreate.get(specOb.getIdentifier());
										// The lookup uses the spec object identifier, but entries
										// are stored under data names. The ignore path therefore
										// applies only when a data name equals this object's
										// identifier.
										if(existingEmbed != null && existingEmbed.shouldCreateOnlySingleBinaryObject()) {
											ignore = true;
										}									
										if(!ignore) {
			
			
											// An empty or missing embed type inherits the
											// wrapper's content type, for example octet-stream
											// when no wrapped resource supplies a type.
											if (binaryEmbed.getType() == null || binaryEmbed.getType().length() == 0)
												binaryEmbed.setType(contentType);
											binaryEmbed.setOriginatingSpecObjectRef(specOb.getIdentifier());

											// bound resources keep the first embed registered under their data name
											if (specOb.getExtendedMetadata() != null
													&& specOb.getExtendedMetadata().getCoreSpecObjectRef() != null)
											{
												// For bound objects the first embed registered under
												// a data name wins. For all other objects a later
												// embed replaces an earlier one with the same data
												// name. Map iteration order therefore decides which
												// bound object's embed survives.
												if (!binaryEmbedsToCreate.containsKey(binaryEmbed.getDataName()))
													binaryEmbedsToCreate.put(binaryEmbed.getDataName(), binaryEmbed);
											}
											else
												binaryEmbedsToCreate.put(binaryEmbed.getDataName(), binaryEmbed);
										}
									}
								}
							} catch (Exception e) {
								logger.error(e.getMessage(),e);
							}
							break;
						}
					}
				}
				prfInnerLoop.addHit();
			}
		}
        if( perf.isEnabled() ) {
        	perf.log( profiling.toString() );
        	// ruleBreak and ruleStands are only reported here and stay zero in this method.
        	perf.endTiming("done, countToReserve=%d ruleBreak=%d, ruleStands=%d", countToReserve, ruleBreak, ruleStands );
        }
        
		return countToReserve;
	}

}
