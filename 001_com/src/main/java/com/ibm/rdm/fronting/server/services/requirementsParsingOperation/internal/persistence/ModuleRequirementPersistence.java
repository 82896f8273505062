/*
 * Turns one parsed requirement tree into a new module: each non-root requirement becomes a binding
 * under a module whose title follows the batch naming policy, its images are stored as wrapped
 * resources, and ModuleCreator saves the result. persist drives the flow, calling recursePersist
 * to build bindings and fill a requirement-to-RichArtifact map, then recurseUpdateLinks to add
 * links, source associations, comments and report entries from that map. For migration requests it
 * also reads Word REF fields and bookmarks, commits the change set, and rewrites bracketed
 * reference numbers in primary text into links. Counters, the monitor, storage and module are
 * instance fields shared by these methods.
 */
package com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal.persistence;

import com.aspose.words.Bookmark;
import com.aspose.words.Document;
import com.aspose.words.Field;
import com.aspose.words.FieldRef;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.util.CreatedModule;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.nav.BookmarkParams;
import com.ibm.rdm.fronting.server.core.nav.IBookmarkService;
import com.ibm.rdm.fronting.server.core.state.ResourceData;
import com.ibm.rdm.fronting.server.core.state.ResourceObject;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IStructureBuilder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.StructureBuilder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.process.permissions.PermissionsUtil;
import com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal.InternalRequirementsParserService;
import com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal.OperationState;
import com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal.ParserConfiguration;
import com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal.RichArtifact;
import com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal.parsing.OperationReport;
import com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal.parsing.ParsedRequirement;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.IReserveURIService;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;
import com.ibm.team.repository.common.UUID;

import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Persist parsing output to Module structure
 * 
 */
@SuppressWarnings("restriction")
public class ModuleRequirementPersistence extends BasePersistence implements PersistenceStrategy {

	/**
	 * Logger handed to PerfLog for the timing blocks in persist, recursePersist and
	 * recurseUpdateLinks.
	 */
	private static final Log perfLogger = PerfLog.getPerfLogger(ModuleRequirementPersistence.class);
	private static final Log logger = LogFactory.getLog(ModuleRequirementPersistence.class);
	/**
	 * Created anew in each persist call; every placeholder URL for the module, bindings and
	 * artifacts comes from it, so recursePersist and getArtifactPlaceholder only work after
	 * persist has set it.
	 */
	private IModuleStorage storage;
	private Module module;
	/**
	 * Result of ModuleCreator; persist reads its module URL when adding the module entry to the
	 * report.
	 */
	private CreatedModule newModule;
	/**
	 * currentArtifact, currentImage and currentComment are reset to zero at the start of persist
	 * and advanced by recursePersist, while the totals are fixed from the root requirement, so the
	 * status text reads like 3 of 10.
	 */
	private int currentArtifact;
	private int totalArtifacts;
	/**
	 * Progress monitor sized to twice the artifact count: recursePersist spends one unit per
	 * non-root requirement and persist spends totalArtifacts more after the image bookmarks are
	 * saved.
	 */
	private SubMonitor mon;
	private int totalImages;
	private int totalComments;
	private int currentImage;
	private int currentComment;
	/**
	 * Supplies the source documents read by getReferencesAndBookMarks; without a call to setState
	 * before a migration request, that method fails on the null state, logs the error and collects
	 * no references.
	 */
	private OperationState state;
	/**
	 * Word bookmarks that some REF field points to, filled by getReferencesAndBookMarks and read
	 * by updatePrimaryText.
	 */
	private List<Bookmark> bookMarksList = new ArrayList<Bookmark>();
	
	/**
	 * Builds and saves the module for one source document; sequence is the zero-based position of
	 * this source among total sources and only affects the auto-numbered title. An exception goes
	 * through Throwables.propagate, so a checked exception reaches the caller wrapped in a
	 * RuntimeException, and the monitor is marked done in every case.
	 */
	public void persist(int sequence, int total, OperationReport report, InternalHttpExecutionContext context, ParserConfiguration settings, ParsedRequirement rootRequirement, IProgressMonitor monitor) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "persist");
		super.persist(context, settings, rootRequirement, monitor);
		perfLog.startTiming("2");
		try {
			currentArtifact = 0;
			currentImage = 0;
			currentComment = 0;
			// These totals come from the root requirement and only feed the progress monitor and
			// the status text.
			totalArtifacts = rootRequirement.getChildren(true).size();
			totalImages = rootRequirement.getImages(true);	
			totalComments = rootRequirement.getCommentList().size();
	
			// Maps bracketed REF-field results such as [3] to their bookmark names; it stays empty
			// unless the request is a migration request.
			Map<String, String> referencesMap = new HashMap<String, String>();
			getReferencesAndBookMarks(referencesMap,bookMarksList,context);
			
			IReserveURIService alloc = (IReserveURIService) Activator.getInstance().getService(IReserveURIService.class);
			// Reserves one resource URI per image up front and keeps only the text after the last
			// slash, so a URI ending in /res/abc yields the slug abc; the slugs are handed to
			// recursePersist through urlIterator.
			List<String> reserveURIs = alloc.reserveURIs(totalImages, RRCConstants.Service.Resources.getServiceURI().getRRSFrontingResourceUrl());
		    List<String> reservedURISlugs = Lists.newArrayListWithCapacity(totalImages);
			for (String currentURI : reserveURIs){
				reservedURISlugs.add(currentURI.substring(currentURI.lastIndexOf("/") + 1));
			} 
			
			Iterator<String> urlIterator = reservedURISlugs.iterator();		
			perfLog.startTiming("3");
			// With 10 artifacts the monitor has 20 units: ten spent one at a time in
			// recursePersist and ten at once after the bookmark bulk call.
			mon = SubMonitor.convert(monitor, NLS.bind("Source {0}:", rootRequirement.getSourceName()), totalArtifacts * 2);        
			mon.subTask(RRSNLS.getNLS(ServerMessages.class).ModuleRequirementPersistence_creating_module);
			new InternalRequirementsParserService();
			this.storage = ModuleStorage.create(context);
			this.module = new Module();
			this.module.setUrl(storage.getPlaceHolderUrl());

			/**
			 * Apply the batch mode & naming policy. 
			 * Settings Module Name attribute
			 */
			String pUrl = ((IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class)).getProjectForResource(settings.getOutputFolderURI(), context.getRestParams());
			context.getRequest().setHeader("net.galbenia.jfs.owning-context", pUrl);

			IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider)Activator.getInstance().getService(IProjectTypeSystemProvider.class);
			// The project URL resolved from the output folder selects the type system, which
			// supplies the attribute URLs for artifact format and title and the value for the
			// module format.
			IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(pUrl, context.getConfiguration());

			String artficatFormatUrl = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();
			String moduleUrl = projectTypeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Module);
			String titleUrl = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
			// Single batch mode uses the configured module name; otherwise AUTO_NUMBER appends
			// sequence + 1 unless only one source is processed, and any other naming policy uses
			// the source name. For example name Specs with sequence 1 and total 3 gives Specs 2.
			if (ParserConfiguration.BatchMode.SINGLE == settings.getBatchmode()) {
				this.module.addAttrVal(titleUrl, settings.getModuleName());
			} else {
				if (ParserConfiguration.BatchModeNamingPolicy.AUTO_NUMBER == settings.getBatchmodeNamingPolicy()) {
					if (total == 1) {
						this.module.addAttrVal(titleUrl, settings.getModuleName());
					} else {
						this.module.addAttrVal(titleUrl, settings.getModuleName() + " " + (sequence + 1));
					}
				} else {
					this.module.addAttrVal(titleUrl, rootRequirement.getSourceName());
				}
			} 
			this.module.addOfType(settings.getModuleTypeURI());
			this.module.addAttrVal(new Attribute(artficatFormatUrl, moduleUrl, Attribute.Type.RESOURCE));
			perfLog.startTiming("4");
			// Filled by recursePersist with one entry per persisted non-embedded requirement;
			// later steps read it for image bookmarks, links, the report and the migration
			// rewrite.
			Map<ParsedRequirement, RichArtifact> bindingToRequirements = Maps.newHashMap();
			// Passing the module as parent makes the top-level requirements direct children of the
			// module; the root requirement itself gets no binding.
			recursePersist(urlIterator,bindingToRequirements, report, context,pUrl, rootRequirement,module);

			/**
			 * Create all the tree node bindings (no resources here).
			 */
			IStructureBuilder structureBuilder = new StructureBuilder();
			// Runs after recursePersist so the structure covers every binding attached under the
			// module root.
			structureBuilder.build(this.module.getRoot());		
			IModuleCreator moduleCreator = createModuleCreator(context, monitor);
			mon.subTask(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ModuleRequirementPersistence_saving_artifacts, totalArtifacts));

			/*
			 * Setting the module Process Area
			 * It's assumed that the module folder and the new module have the same process area because they're being created
			 * in the same folder.
			 */
			RestParams fakeParams = context.getRestParams();
			// The process area falls back from the output folder's area to the project context of
			// the request parameters; if both are null the module's process area is left as it
			// was.
			String processArea= PermissionsUtil.getProcessAreaForFolder(settings.getOutputFolderURI(),fakeParams);
			if (processArea == null) {
				processArea= fakeParams.getProjectContext();	
			}
			if (processArea != null) {
				this.module.setProcessArea(processArea);
			}
			perfLog.startTiming("5");
			newModule = moduleCreator.createModule(this.module, settings.getOutputFolderURI(), context.getProjectContext());

			/**
			 * Batch a bookmark update for each image, placing it in the
			 * module asset folder with public scope.
			 */ 

			perfLog.startTiming("6");

			List<IServiceRequest> updatePaths = Lists.newArrayList();
			new ProjectContext(context.getProjectContext()); 

			// Each image stored during recursePersist gets a bookmark update that places it in the
			// module's asset folder with public scope, skips change logs and drops the If-Match
			// precondition; all of them are sent in a single bulk call.
			for (RichArtifact artifact : bindingToRequirements.values()) {  
				for (RichArtifact.RichTextImage i : artifact.image) {
					String wrappedURI = i.resourceURI;
					BookmarkParams params = ((BookmarkParams)context.getStorageParams().as(BookmarkParams.class));
					params.setContentType(HttpContentTypes.RdfXml.getMimeType());
					params.setParentFolder(this.module.getAssetFolder());
					params.setResourceURL(wrappedURI);
					params.setAvoidCreateChangeLogs(true);
					params.setIfMatches(null);
					params.setScope(Scope.PUBLIC);
					updatePaths.add(IBookmarkService.UPDATE.create(params));
				}
			}
			CoreServices.bulk(context.getStorageParams(), updatePaths);
			mon.worked(totalArtifacts);
			// The module itself is reported with empty comment, image and link lists.
			report.addArtifact(newModule.getModule().getUrl(), settings.getModuleTypeURI(), moduleUrl, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());

			//Associate source for first content node 
			perfLog.startTiming("7");
			// The module's source association borrows the src of the first child requirement and
			// the module's first type through a throwaway ParsedRequirement; nothing is associated
			// when the tree has no children or the module has no type.
			if ((rootRequirement != null) && (rootRequirement.getChildren() != null) && (rootRequirement.getChildren().size() > 0)) {
				ParsedRequirement parsedRequirementChild = rootRequirement.getChildren().get(0);
				ParsedRequirement fakeRequirement = new ParsedRequirement();
				fakeRequirement.setSrc(parsedRequirementChild.getSrc());     
				if ((this.module.getOfTypeList() != null) && (this.module.getOfTypeList().size() > 0)) {
					fakeRequirement.setType(this.module.getOfTypeList().get(0));
					createSourceAssociation(context, this.module.getUrl(), fakeRequirement);
				}  
			}	   
			// Runs after the module is created, since it reads the binding URLs under
			// module.getRoot() and pairs them with the parsed tree.
			recurseUpdateLinks(pUrl, module.getRoot(), rootRequirement, bindingToRequirements, context, report);	  

			if(InternalHttpExecutionContext.isReqProMigrationRequest(context)){
				/**********************************************************************************************************
				 *   Migrate all hyperlinks in the mainText attribute of requirements
				 *   
				 * All the above operations are done in different change set . We need complete these changes to actual storage.
				 ************************************************************************************************************/

				IStorageService storageService = (IStorageService)Activator.getInstance().getService(IStorageService.class);
				storageService.commitChangeSet(context.getStorageParams().setChangeSet(context.getActiveChangeSet()));

				// Errors in the reference rewrite below are only logged, so a failed rewrite
				// leaves the committed module in place and persist still returns normally.
				try{  

					Map<String,String> urlToBookMarkMap = new HashMap<String, String>();
					List<String> reqsURLS = new ArrayList<String>();
					String targetArtifactUrl = null;
					// Only requirements without a bound artifact are queued for the rewrite, but
					// bookmark names found for any artifact map to its URL; when two artifacts
					// claim the same name, the one met later in the map's iteration wins.
					for(ParsedRequirement pr:bindingToRequirements.keySet()){			
						RichArtifact artifact = bindingToRequirements.get(pr);

						// - When requirement is with Bound resource instead new Requirement or Heading
						if(pr.getBoundArtifact() == null){
							reqsURLS.add(artifact.artifact.getUrl());
						}					

						// artifactToReferencesMap is looked up by the RichArtifact and gives the
						// bookmark names recorded for that artifact; null means none were
						// recorded.
						List<String> discoveredBookmarksList = artifactToReferencesMap.get(artifact);
						if(discoveredBookmarksList != null)
							for(String bmName:discoveredBookmarksList){
								targetArtifactUrl= artifact.artifact.getUrl();
								if(targetArtifactUrl != null)
									urlToBookMarkMap.put(bmName, targetArtifactUrl);					
							}
					}

					// Published in the context objects under urlToBookMarkMap only when at least
					// one bookmark has a target URL.
					if (urlToBookMarkMap != null && urlToBookMarkMap.size()>0 )
						context.contextObjects.put("urlToBookMarkMap", urlToBookMarkMap);

					updateReferencesInArtifacts(reqsURLS, context, urlToBookMarkMap, referencesMap, bookMarksList);    

				} catch (Exception e) {
					logger.error("Error in persist " + e.getMessage());
				} 
			}
		} catch (Exception e) {
			perfLog.endTiming(e);
			Throwables.propagate(e);
		} finally {
			monitor.done();
			perfLog.endTiming();
		}
	}

	/**
	 * Reads the Word document behind the first source with Aspose.Words, after zip sources are
	 * replaced by their children. Each REF field whose result is bracketed, such as [3], maps that
	 * text to its bookmark name; then each bookmark named _Ref..., whose text mentions neither SEQ
	 * Table nor SEQ Figure and which some REF field points to, is kept in bookMarksList. Does
	 * nothing for other requests; any failure, including an empty source list, is logged and
	 * leaves the collections as far as they were filled.
	 */
	private void getReferencesAndBookMarks(Map<String,String> referencesMap, List<Bookmark> bookMarksList, InternalHttpExecutionContext context) {
		if(InternalHttpExecutionContext.isReqProMigrationRequest(context)){
			try{
				Collection<ResourceObject> sources = state.getSources();
				List<ResourceObject> expanded = Lists.newArrayList();
				for (ResourceObject source : sources) {
					ResourceData data = source.getData(context);
					if (HttpContentTypes.ApplicationZip.equals(data.getContentType())) {
						expanded.addAll(source.getChildren(context));
					} else {
						expanded.add(source);
					}
				}

				// Only the first expanded document is scanned, even when a zip yields several.
				ResourceObject resourceObject = expanded.get(0);
				ResourceData resourceData = resourceObject.getData(context);
				Document doc  = new Document(resourceData.getStream());
				for(Field fl : doc.getRange().getFields()) {  
					// REF field
					if (fl.getType() == 3) {  
						FieldRef flRef = (FieldRef) fl;  		  
						String bmName = flRef.getBookmarkName();
						String result = flRef.getResult();
						// A result like [3] is kept and text without both brackets is ignored; a
						// repeated result overwrites, so the last REF field with that result wins.
						if(result != null && result.startsWith("[") && result.endsWith("]")){
							referencesMap.put(result,bmName);
						}
					}    		        		    		
				}
				for (Bookmark bm : doc.getRange().getBookmarks()) {
					String name = bm.getName();
					String text = bm.getText();
					if (name!= null && text != null && name.startsWith("_Ref") &&  
							!text.contains("SEQ Table") &&  !text.contains("SEQ Figure") && referencesMap.containsValue(name) ) {	
						bookMarksList.add(bm);		         
					}
				}
				// Stored in the context so updatePrimaryText, which takes no map parameter, can
				// read it.
				if (referencesMap != null && referencesMap.size()>0)
					context.contextObjects.put("referencesMap",referencesMap);
			}catch(Exception e){
				logger.error("Error in getReferencesAndBookMarks " + e.getMessage());
			}
		}	
	}
	
	
	/**
	 * For migration requests, strips the RPMP marker of each kept bookmark from the rich text and
	 * records the bookmark name in referencesList. For bookmark _Ref42 the marker is RPMPRef42,
	 * the leading character dropped. The name is recorded only when no bracketed REF result
	 * pointing to that bookmark already appears in the text, which keeps a reference from being
	 * listed twice. Errors are logged at debug level and the text processed so far is returned.
	 */
	protected String updatePrimaryText(String richText, List<String> referencesList, InternalHttpExecutionContext context){
		if(InternalHttpExecutionContext.isReqProMigrationRequest(context)){
			try{

				@SuppressWarnings("unchecked")
				Map<String,String> referencesMap = (Map<String,String>)context.contextObjects.get("referencesMap");
				if (bookMarksList != null && richText != null) {  
					for (Bookmark bm : bookMarksList) {
						String name = bm.getName();
						String text = null;  
						// A bookmark whose text cannot be read keeps a null text and is then
						// skipped by the check below.
						try{
							text= bm.getText();
						}catch(Exception e2){
						}  	        
						// - Perform Actions only on the Bookmarks
						if (name!= null && text != null && name.startsWith("_Ref") &&  	       
								!text.contains("SEQ Table") &&  !text.contains("SEQ Figure")  ) {
							boolean duplicateEntry = false;

							if (richText.contains("RPMP"+name.substring(1))){
								for (Map.Entry<String, String> entry : referencesMap.entrySet()) {
									String value = entry.getValue();
									if (value != null && value.equals(name)){

										String key = entry.getKey();

										if (key != null && richText.contains(key)) {
											duplicateEntry = true;
											break;
										}
									}
								}

								if (!duplicateEntry) {
									referencesList.add(name);
								}
								// replaceAll treats the marker as a regular expression; marker
								// names made only of letters and digits match literally.
								richText = richText.replaceAll("RPMP"+name.substring(1), "");
							}
						}		        		         
					}
				}
			}catch(Exception e){
				logger.debug("Error in updatePrimaryText " + e.getMessage());
			}		      
		}
		return richText;
	}

	/**
	 * Removes the attribute for each system attribute URI of the project from the artifact before
	 * it is sent back as an update.
	 */
	private void removeSystemPropertiesInOrderToUpdate(
			Artifact artifact,
			IProjectTypeSystem typeSystem ) {


		Map<String, String> systemProperties = typeSystem.getSystemAttributes();

		for ( String projectScopedAtrrUri : systemProperties.values() ) {

			artifact.removeAttribute( projectScopedAtrrUri );

		}
	}

	/**
	 * Works in two bulk passes: it reads every listed requirement in one call, then builds an
	 * update only for those whose primary text changed and sends them in a second call under the
	 * active change set. A failure on one resource is logged at debug level and the others still
	 * go through.
	 */
	private void updateReferencesInArtifacts(List<String> resourcesInBunch, InternalHttpExecutionContext context, Map<String,String> urlToBookMark, Map<String,String> referencesMap,List<Bookmark> bookMarksList) {    		
		//Create read requests
		List<IServiceRequest> serviceRequests = generateReadServiceRequests(resourcesInBunch, context);
		Collection<IServiceExchange> readBulk = CoreServices.bulk(context.getRestParams(), serviceRequests, true, true); 		
		// get Requirement Data Obtained from above read call

		IProjectTypeSystemProvider projectTypeProvider = (IProjectTypeSystemProvider)Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = projectTypeProvider.getProjectTypesystem(context.getRestParams().getProjectContext(), context.getRestParams().getConfigurationUri());		
		String resourceUri = null;

		// create update requests and save to storage
		serviceRequests = new ArrayList<IServiceRequest>();

		for(IServiceExchange serviceExchange : readBulk ){
			try{				
				// The URI comes from the read request's own uri parameter, so each response model
				// is queried for the resource it was read for, whatever order the exchanges come
				// back in.
				resourceUri = serviceExchange.getRequest().getParameters().internalGetParameters().get("uri").toString();
				IServiceResponse response = serviceExchange.getResponse();
				Model model = (Model)response.getAdapter(Model.class); 

				//Query resource model 
				Resource res = model.getResource(resourceUri);
				String lastModifiedUser = null;
				// The read copy's last modifier is passed on as the contributor override of the
				// update.
				if(response.getLastModifiedUser() != null)
					lastModifiedUser = response.getLastModifiedUser();

				IServiceRequest serviceRequest = generateUpdateServiceRequest(res, context, urlToBookMark,referencesMap,typeSystem,lastModifiedUser,bookMarksList);
				if(serviceRequest != null)
					serviceRequests.add(serviceRequest);
			}catch(Exception e){				
				logger.debug(e.getMessage());
			}

		}

		// Execute Bulk - saves all Requirement data changes		   
		RestParams restParams = context.getRestParams();
		restParams.setChangeSet(context.getActiveChangeSet());	
		Collection<IServiceExchange> updateBulk =CoreServices.bulk(restParams, serviceRequests, true, true);    
		// Each response is fetched inside its own try block, so an exception from one exchange is
		// logged at debug level and the rest are still checked.
		for(IServiceExchange serviceExchange : updateBulk ){
			try{
				serviceExchange.getResponse();				
			}catch(Exception e){				
				logger.debug(e.getMessage());
			}

		}
	}

	/**
	 * Builds one READ request per URI under the active change set and the configuration, project
	 * and component of the request. A URI with no stored version, or one whose check raises
	 * ForbiddenException or NotFoundException, gets no request, so the list can be shorter than
	 * the input.
	 */
	private List<IServiceRequest> generateReadServiceRequests(List<String> resourcesInBunch,InternalHttpExecutionContext context){
		List<IServiceRequest> serviceRequestsList = new ArrayList<IServiceRequest>();
		VersionRequestUtils versionRequestUtils = new VersionRequestUtils();
		ArtifactParams params = null;
		for(String resource: resourcesInBunch){
			// - Prepare Read service Params 
			params  = new ArtifactParams();
			params.setURI(resource);
			params.setConfigurationUri(context.getRestParams().getConfigurationUri());
			params.setProjectContext(context.getRestParams().getProjectContext());
			params.setChangeSet(context.getActiveChangeSet());	
			params.setComponent(context.getRestParams().getComponent());   
			try	{
				if(versionRequestUtils.isStorageResourceVersionPresent(params.copy(new RestParams()), resource)){
					IServiceRequest serviceRequest = IArtifactService.READ.create(params);
					serviceRequestsList.add(serviceRequest);
				}else{
					logger.debug(" Resource not versioned "+ resource);

				}	  
			} catch (ForbiddenException e) {
				logger.debug(e.getMessage());
			} catch (NotFoundException e) {
				logger.debug(e.getMessage());
			}			
		}
		return serviceRequestsList;
	}

	/**
	 * Rewrites the primary text of one requirement: for each references entry whose key, such as
	 * [3], appears in the text and whose bookmark maps to a URL, every [3] becomes an anchor to
	 * that URL with [3] as its text. Returns null when there is no primary text attribute, when
	 * nothing was replaced or when the artifact has no model; otherwise returns an UPDATE request
	 * with the edited model stripped of system attributes.
	 */
	private IServiceRequest generateUpdateServiceRequest(Resource resource, InternalHttpExecutionContext context, Map<String,String> urlToBookMark, Map<String,String> referencesMap,IProjectTypeSystem typeSystem,String lastModifiedUser,List<Bookmark> bookMarksList){
		IServiceRequest serviceRequest = null;
		// - Get primary text attribute definition Uri		
		AttributeDefinition dcTitleAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText);
		Artifact artifact = Artifact.fromModel(resource.getModel());

		// - Obtain primary text attribute for Requirement		
		Attribute primaryTextAttr = artifact.getAttribute(dcTitleAttrDef.getUrl());		
		if(primaryTextAttr == null)
			return null;

		String primaryText = primaryTextAttr.getAttrValue();
		boolean artifactUpdated = false;    	    	   		

		// - Find and Replace references in Primary Text	
		if(primaryText != null && primaryText.length() > 0){
			try{	
				for (Map.Entry<String, String> entry : referencesMap.entrySet())
				{			
					String key = entry.getKey(); 
					if(key != null && primaryText.contains(key)){
						String index = null;
						if(key.startsWith("[") && key.endsWith("]")){
							// The number inside the brackets, 3 for key [3], builds the escaped
							// pattern that matches only [3], not other bracketed text.
							index = key.substring(1, key.length()-1);
							String url = urlToBookMark.get(entry.getValue());
							if(url != null){
								String toReplace = "\\[(.*?)\\]";	    				
								if(index != null)
									toReplace = "\\[" + index + "\\]"; 	    				
								String formattedURL = "<a href=\"" + url + "\">" + key + "</a>";	
								primaryText = primaryText.replaceAll(toReplace, formattedURL);		    				
								artifactUpdated = true;
							}	    			
						}		        	
					}

				}	

			}catch(Exception e){				
				logger.debug(e.getMessage());
			}	
		}

		// An unchanged artifact yields no request, so updateReferencesInArtifacts only writes
		// requirements that gained links.
		if(!artifactUpdated)
			return null;

		// - Set updated primary text into Requirement 
		primaryTextAttr.setAttrValue(primaryText);
		removeSystemPropertiesInOrderToUpdate(artifact, typeSystem);

		Model updatedModel = artifact.getModel();
		if(updatedModel != null){		
			ArtifactParams params = new ArtifactParams();
			params.setURI(resource.getURI());
			params.setConceptUri(resource.getURI());
			params.setConfigurationUri(context.getRestParams().getConfigurationUri());
			params.setProjectContext(context.getRestParams().getProjectContext());
			params.setChangeSet(context.getActiveChangeSet());
			params.setComponent(context.getRestParams().getComponent());	
			params.setModel(updatedModel);
			params.setContentType(HttpContentTypes.RdfXml.getMimeType());
			if(lastModifiedUser != null)
				params.setContributorOverride(lastModifiedUser);
			serviceRequest = IArtifactService.UPDATE.create(params);
		}

		return serviceRequest;
	}

	public OperationState getState() {
		return state;
	}

	public void setState(OperationState state) {
		this.state = state;
	}


	/**
	 * Walks the binding tree and the parsed tree together. For each requirement found in the map
	 * it adds embedding links for its images, using the binding's first type or else the
	 * requirement's type as source type, plus a source association and its comments, then reports
	 * it. Children are paired by index, the i-th binding with the i-th requirement, which holds
	 * because recursePersist attaches exactly one binding per child in list order.
	 */
	private void recurseUpdateLinks(String pUrl,Binding binding, ParsedRequirement requirement, Map<ParsedRequirement, RichArtifact> map, InternalHttpExecutionContext context, OperationReport report) throws Exception {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "recurseUpdateLinks",pUrl);

		RichArtifact richArtifact = map.get(requirement);
		if (richArtifact != null) {
			String sourceTypeURI = null;
			if (binding.getOfTypeList().size() > 0) {
				sourceTypeURI = binding.getOfTypeList().get(0);
			} else {
				sourceTypeURI = requirement.getType();
			}
			richArtifact.links.addAll(createLinks(context, binding.getUrl(), sourceTypeURI, RRMType.WellKnownLinkType.Embedding.getResource().getURI(), richArtifact.image));
			richArtifact.links.add(createSourceAssociation(context, binding.getUrl(), requirement));
			persistComments(context , pUrl, requirement, binding.getUrl(),richArtifact, requirement.getContent());
			report.addArtifact(binding.getUrl(), requirement.getType(), getFormat(context, richArtifact.artifact), richArtifact.comments, richArtifact.image, richArtifact.links);

		}

		List<Binding> childrenBindings = binding.getChildren();
		List<ParsedRequirement> childrenReqs = requirement.getChildren();
		if ((childrenBindings != null) && (childrenReqs != null))
			for (int i = 0; i < childrenBindings.size(); i++) {
				recurseUpdateLinks(pUrl,childrenBindings.get(i), childrenReqs.get(i), map, context, report);
			}

		perfLog.endTiming();

	}


	/**
	 * Wraps ModuleCreator.create so persist obtains the creator with the request context and the
	 * caller's monitor.
	 */
	private IModuleCreator createModuleCreator(InternalHttpExecutionContext httpContext, IProgressMonitor monitor) {
		return ModuleCreator.create(httpContext, monitor);
	}

	/**
	 * Depth-first builder of the binding tree. The root, having no parent, gets no binding and
	 * passes parent through, so its children attach to the module. A normal requirement becomes a
	 * binding built from its requirement model with its images stored as wrapped resources; an
	 * embedded artifact becomes a binding to its source document. Each binding gets a unique URL,
	 * is added to parent and ticks the monitor before its children are visited with it as their
	 * parent.
	 */
	protected void recursePersist(Iterator<String> ids, Map<ParsedRequirement, RichArtifact> bindingMap, OperationReport report, InternalHttpExecutionContext context, String pUrl, ParsedRequirement requirement, Object parent) throws Exception {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "recursePersist", pUrl);
		Object binding = parent;
		if (requirement.getParent() != null) {
			if (!requirement.getIsEmbeddedArtifact()) {//make sure we are not onshapes/tables or null content requirements
				Node content = requirement.getContent();

				List<Element> nodeListToList = XPathParser.nodeListToList(XPathParser.findNodes("//xhtml:img", content));        		
				for (Element element : nodeListToList) {
					element.setTextContent(" ");
				}

				// The headingListNumber tags are removed before the model is built, and a
				// requirement without a type stops the walk through Assert.
				removeTags(content, new String[]{"headingListNumber"});
				Assert.isNotNull(requirement.getType(), "Parsed Requirement does not have type");
				RichArtifact richArtifact = createRequirementModel(ids, context, pUrl, content,requirement);

				// Binding.fromModel receives the model after its URL is set to the placeholder, so
				// the binding starts from the requirement's attributes.
				if (richArtifact.artifact != null) {
					String placeHolder = storage.getPlaceHolderUrl();
					richArtifact.artifact.setUrl(placeHolder);
					Model model = richArtifact.artifact.getModel();
					String boundArtifact = null;
					if (requirement.getBoundArtifact() != null) 
					{
						boundArtifact = requirement.getBoundArtifact();					
					}
					binding = Binding.fromModel(model, placeHolder);
					// For a bound requirement the binding records the existing artifact and its
					// Identifier attribute value, read by getResourceID and parsed as a
					// BigInteger.
					if (boundArtifact!=null){
						((Binding)binding).setBoundArtifact(boundArtifact);
						// Resolve the bound artifact's identifier through the project type system
						IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider)Activator.getInstance().getService(IProjectTypeSystemProvider.class);
						IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(pUrl, context.getConfiguration());
						String artficatIdentifierUrl = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier).getUrl();
						String id = getResourceID(boundArtifact, artficatIdentifierUrl, context);
						if (id!=null)
							((Binding)binding).setBoundIdentifier(new BigInteger(id));
						
					}
				}
				content.normalize();
				String uid = null;
				// Each image is created as a wrapped resource in the storage area, named after the
				// last path segment of its wrapped URI; only the uid from the first response that
				// carries one is kept.
				if (richArtifact.image.size() > 0) {
					for (RichArtifact.RichTextImage i : richArtifact.image) {
						URIUtil.ParsedURI parse = URIUtil.parse(i.wrappedResourceURI);
						String name = parse.toPath().lastSegment();
						ArtifactParams params = ((ArtifactParams)context.getStorageParams().as(ArtifactParams.class));
						params.setContentType(i.contentType.getMimeType());
						params.setBinaryData(i.data);
						params.setURI(RRCConstants.Service.WrappedResources.getServiceURI().getJFSStorageAreaResourceUrl());
						params.setName(name);
						params.setModel(createWrappedModel(context, i.name, i.type));
						IServiceResponse response = IArtifactService.CREATE.create(params).execute();	
						if (response.getProperty("uid")!= null && uid==null)
							uid = response.getProperty("uid").toString();

					}
				}
				// A requirement made of exactly one image and no text gets a binding straight to
				// that image resource instead, with the kept uid as its bound identifier when
				// there is one; this replaces the binding built from the model above.
				if (richArtifact.image.size() == 1 && !hasText(content)) {
					String placeHolder = storage.getPlaceHolderUrl();
					binding = new Binding(placeHolder,richArtifact.image.get(0).resourceURI);
					if (uid!=null)
						((Binding)binding).setBoundIdentifier(new BigInteger(uid));
				}

				// The map holds the same RichArtifact whose artifact field is switched to the
				// final binding a few lines below, so later steps see the binding.
				bindingMap.put(requirement, richArtifact);
				// Heading bindings are flagged, and their primary text, when present, is parsed as
				// XML and replaced by the sanitized heading markup.
				if(requirement.isContentNodeAHeading(true))
				{
					((Binding)binding).setHeading(true);
					String primaryText = Activator.getInstance().getProjectTypeSystem(pUrl, context.getConfiguration()).getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText).getUrl();
					if(((Binding)binding).getAttributeIfExists(primaryText)!=null)
					{
						String primatyTextValue = ((Binding)binding).getAttribute(primaryText).getAttrValue();
						((Binding)binding).getAttribute(primaryText).setAttrValue(sanitizeHeadingNode(XMLUtil.parse(new StringReader(primatyTextValue))));
					}
				}
				// The edited content is written back to the requirement before the local reference
				// is dropped.
				requirement.setContent(content);
				content = null;
				richArtifact.artifact = (Binding)binding;
				// Running totals feed the status line shown after each binding.
				currentImage = currentImage + richArtifact.image.size();
				currentComment = currentComment + richArtifact.comments.size();
			}else{
				// Embedded artifacts keep only the part of src before #, so doc#part becomes doc
				// and a src without # is used whole. They are reported with empty lists and get no
				// map entry, so recurseUpdateLinks skips them.
				String src = requirement.getSrc();
				int separator = src.indexOf('#');
				if (separator != - 1) {
					src = src.substring(0, separator);
				} 
				binding = new Binding(null, src);
				//handle report properly
				List<String> comments = new ArrayList<String>();
				List<RichArtifact.RichTextImage> images = new ArrayList<RichArtifact.RichTextImage>();
				List<String> links = new ArrayList<String>();
				report.addArtifact(src, requirement.getType(), null, comments , images, links);
			}       	
			// A placeholder ending in /placeholder has that segment replaced by a new UUID, so
			// x/placeholder becomes x/ followed by the UUID; any other placeholder gets the UUID
			// appended directly.
			String bindUrl = storage.getPlaceHolderUrl();
			// Give each binding its own unique URL derived from the placeholder
			if(bindUrl.endsWith("/placeholder"))
				bindUrl = bindUrl.replace("/placeholder", "/" + UUID.generate().getUuidValue());
			else
				bindUrl += UUID.generate().getUuidValue();
			
			((Binding)binding).setUrl(bindUrl);
			// parent is the Module for top-level requirements and the Binding made one level up
			// otherwise.
			if (parent instanceof Module) {
				((Module) parent).addChild((Binding)binding);
			} else {
				((Binding) parent).addChild((Binding)binding);
			} 
			mon.worked(1);
			currentArtifact++;
			String status = NLS.bind(RRSNLS.getNLS(ServerMessages.class).ModuleRequirementPersistence_status_report, new Object[] { Integer.valueOf(currentArtifact), Integer.valueOf(totalArtifacts), Integer.valueOf(currentImage), Integer.valueOf(totalImages), Integer.valueOf(currentComment), Integer.valueOf(totalComments) });
			mon.subTask(status);
		}

		// Children are visited in list order, which fixes the order of bindings that
		// recurseUpdateLinks pairs by index.
		List<ParsedRequirement> children = requirement.getChildren();
		for (ParsedRequirement child : children) {
			recursePersist(ids, bindingMap,report, context,  pUrl, child, binding);
		}
		perfLog.endTiming();

	}
	/**
	 * Returns a fresh placeholder from the storage set up by persist; before persist has run,
	 * storage is null and the call fails.
	 */
	protected String getArtifactPlaceholder() {
		return storage.getPlaceHolderUrl();
	}

	/**
	 * Reads the artifact in the request's configuration and returns the value of its Identifier
	 * attribute, or null when no artifact can be built from the model. The caller parses a
	 * non-null result as a BigInteger, so it must be a decimal integer string.
	 */
	private String getResourceID(String  resourceUrl,String artficatIdentifierUrl, InternalHttpExecutionContext context){
		
		String identifier = null;
		ArtifactParams readParams  = new ArtifactParams();
		readParams.setURI(resourceUrl);
		readParams.setConceptUri(resourceUrl);
		readParams.setConfigurationUri(context.getConfiguration());
		IServiceRequest setRequest = IArtifactService.READ.create(readParams);
		IServiceResponse response = setRequest.execute();
		Model artifactTemplateModel= (Model)response.getAdapter(Model.class);
		Artifact art = Artifact.fromModel(artifactTemplateModel);
		if ( art !=null){
			Attribute idAttr = art.getAttribute(artficatIdentifierUrl);
			identifier = idAttr.getAttrValue();
		}
 		return identifier;
	}
}
