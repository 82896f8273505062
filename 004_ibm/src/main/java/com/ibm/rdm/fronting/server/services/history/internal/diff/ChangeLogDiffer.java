/*
 * Picks a concrete change-log differ from the fronting URI of a pair of revisions, loads the
 * content of both revisions into models keyed by revision URI, and builds the synthetic change-log
 * URIs that subclasses record in a shared RDF sequence. getInstance chooses the subclass and then
 * attaches the revisions and an optional loader context, so these exist before a caller runs
 * diff(). Two loaders exist: one fetches each revision in turn, with caching in the loader
 * context, and records the current revision's component id. The other fetches both revisions in
 * one bulk call and writes the owning project context back into the shared params.
 */
package com.ibm.rdm.fronting.server.services.history.internal.diff;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.history.VvcRevision;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.jpi.internal.Storage06ServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.folder.ParentFolderFetcherVistor;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.StructureBuilder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.structure.ModuleStructureSerialiser;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.CommentItemToCommentEntryConverter;
import com.ibm.rdm.fronting.server.services.comments.CommentsHelper;
import com.ibm.rdm.fronting.server.services.history.BaseChangeLogGenerator;
import com.ibm.rdm.fronting.server.services.history.internal.HistoryParams;
import com.ibm.rdm.fronting.server.services.history.internal.convert.ItemToModelConverter;
import com.ibm.rdm.fronting.server.services.history.internal.loader.ILoaderContext;
import com.ibm.rdm.fronting.server.services.history.internal.loader.LoaderContext;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.users.IContributorFinder;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.service.artifacts.model.IArtifact;
import com.ibm.rdm.service.artifacts.model.IModule;
import com.ibm.rdm.service.artifacts.model.IModuleHandle;
import com.ibm.rdm.service.comments.model.IComment;
import com.ibm.rdm.service.content.IContentConverter;
import com.ibm.rdm.service.datamodel.content.HashedContent;
import com.ibm.rdm.service.folders.model.IFolderHandle;
import com.ibm.rdm.service.provider.IComponentItem;
import com.ibm.rdm.service.provider.IModelItem;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.rdm.service.provider.Visitor;

import com.ibm.rdm.service.tags.model.ITaggedResource;
import com.ibm.team.repository.common.UUID;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("restriction")
public abstract class ChangeLogDiffer {

	/**
	 * Shared request parameters, copied into storage requests; getCurrentAndPreviousModelsJAF also
	 * overwrites their project context.
	 */
	protected HistoryParams params;
	protected String concept;
	/**
	 * Either URI may be null or start with one of the deleted markers below, and the loaders skip
	 * such values.
	 */
	protected String currentRevisionUri, previousRevisionUri;
	protected VvcRevision currentRevision, previousRevision;
	/**
	 * Must already carry RRMHistory.changeLogsProperty pointing at a Seq, because both
	 * entry-adding helpers read that Seq without a null check.
	 */
	protected Resource allChangeLogsResource;
	/**
	 * Appended as the numeric suffix of every change-log URI this differ builds.
	 */
	protected int versionNumber;
	private final IModelItemHandleToUriConverter uriConverter;
	/**
	 * Set only by getCurrentAndPreviousModels, from the details loaded for the current revision;
	 * it stays null when that revision is null, deleted or gone, or when its item is not a
	 * component item.
	 */
	protected UUID currentRevisionComponentId;
	
	/** Optional, temporary, context for caching revisions about to be diffed */
	protected ILoaderContext loaderContext;

	
	protected static final Log logger = LogFactory.getLog(ChangeLogDiffer.class);
	
	/**
	 * Prefixes that mark a revision URI as deleted; they are matched with startsWith, so any text
	 * after the marker still counts as deleted.
	 */
	private static final String JSON_VVC_DELETED_VALUE = "vvc:deleted";
	private static final String DELETED_VALUE = "<deleted>";
	private static final String CHANGELOG_PLACEHOLDER_URI_PREFIX = "_changelog";
	
    /**
     * Services are looked up once, when the class loads, so the Activator must already hold them
     * by then.
     */
    private static final IContentConverter contentConverter = (IContentConverter) Activator.getInstance()
            .getService(IContentConverter.class);
    
	private static final IModelItemHandleToUriConverter handleToUri = (IModelItemHandleToUriConverter) Activator
	        .getInstance().getService(IModelItemHandleToUriConverter.class);
	
	private static final IContributorFinder contributorFinder = (IContributorFinder) Activator.getInstance()
	        .getService(IContributorFinder.class);
	
	/**
	 * Shared by all instances to turn a retrieved comment item into a CommentEntry for the
	 * sequential loader.
	 */
	private static final CommentItemToCommentEntryConverter commentConvertor = 
	        new CommentItemToCommentEntryConverter(handleToUri,contributorFinder,contentConverter);

	/**
	 * Takes neither the revisions nor the loader context; getInstance sets both after
	 * construction.
	 */
	public ChangeLogDiffer(HistoryParams params, String concept, String currentRevisionUri, String previousRevisionUri, Resource allChangeLogsResource, int versionNumber) {
		this.params = params;
		this.concept = concept;
		this.currentRevisionUri = currentRevisionUri;
		this.previousRevisionUri = previousRevisionUri;
		this.allChangeLogsResource = allChangeLogsResource;
		this.versionNumber = versionNumber;
		// Looks up the same service as the static handleToUri, but per instance; getUriConverter
		// returns this copy.
		uriConverter = (IModelItemHandleToUriConverter) Activator.getInstance().getService(IModelItemHandleToUriConverter.class);
	}
	
	public VvcRevision getCurrentRevision() {
		return currentRevision;
	}

	public void setCurrentRevision(VvcRevision currentRevision) {
		this.currentRevision = currentRevision;
	}

	public VvcRevision getPreviousRevision() {
		return previousRevision;
	}

	public void setPreviousRevision(VvcRevision previousRevision) {
		this.previousRevision = previousRevision;
	}

	/**
	 * A non-null revision object's URL replaces the matching URI argument, so the string arguments
	 * count only when a revision is null. The subclass is chosen from whichever URI isType tests
	 * first.
	 */
	public static ChangeLogDiffer getInstance(HistoryParams params, String concept, VvcRevision currentRevision, VvcRevision previousRevision, String currentRevisionUri, String previousRevisionUri, Resource allChangeLogsResource, int versionNumber, ILoaderContext loaderContext) throws Exception {
        ChangeLogDiffer differ = null;
        IUriToModelItemHandleConverter uriToHandle = (IUriToModelItemHandleConverter) Activator.getInstance()
                .getService(IUriToModelItemHandleConverter.class);
        if(currentRevision != null) {
            currentRevisionUri = currentRevision.getRevisionUrl();
        }
        if(previousRevision != null) {
            previousRevisionUri = previousRevision.getRevisionUrl();
            // A previous revision that is itself a deleted marker is swapped for the params'
            // previous version URI; a deleted current URL is kept, and isType then falls back to
            // the previous URI.
            if(previousRevisionUri.startsWith(DELETED_VALUE) || previousRevisionUri.startsWith(JSON_VVC_DELETED_VALUE)){
                previousRevisionUri = params.getPreviousVersionUri();
            }
        }
		// For resources the module or requirement choice is made from the handle of the params
		// base URI, not from either revision URI.
		if(isType(currentRevisionUri,previousRevisionUri,RRCConstants.Service.Resources.getFrontingName())) {
			String baseUri = params.getBaseUri();
			Optional<IModelItemHandle> handle = uriToHandle.getHandleFromFrontingUri(
	                baseUri, null);
			if(handle.get() instanceof IModuleHandle) {
				differ = new ModuleChangeLogDiffer(params, concept, currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber);
			}  else {
				differ = new RequirementChangeLogDiffer(params, concept, currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber);
			}
		} else if(isType(currentRevisionUri,previousRevisionUri,RRCConstants.Service.Links.getFrontingName())) {
			differ = new LinkChangeLogDiffer(params, concept, currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber);
		} else if(isType(currentRevisionUri,previousRevisionUri,RRCConstants.Service.Comments.getFrontingName())) {
			differ = new CommentChangeLogDiffer(params, concept, currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber);
		} else if(isType(currentRevisionUri,previousRevisionUri,RRCConstants.Service.Bookmarks.getFrontingName())) {
			differ = new BookmarkChangeLogDiffer(params, concept, currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber);
        } else if (isType(currentRevisionUri, previousRevisionUri, RRCConstants.Service.Tags.getFrontingName())) {
            differ = new TagChangeLogDiffer(params, concept, currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber);
        } else {
            // Reached for any other service prefix, and also when both URIs are null or deleted,
            // since isType then returns false for every type.
            throw new RuntimeException("ChangeLogDiffer does not yet implement: "+currentRevisionUri);
        }
			
		// Constructors do not take the revision objects, so they are attached here on whichever
		// subclass was chosen.
		differ.setCurrentRevision(currentRevision);
		differ.setPreviousRevision(previousRevision);
		
		// Pass the loader context in too so revision data can be shared
		differ.setLoaderContext(loaderContext);
		
		return differ;
	}
	
	private void setLoaderContext(ILoaderContext loaderContext) {
		this.loaderContext = loaderContext;
	}

	protected String buildChangeLogEntryAndUpdateModel(String baseUri, Resource allChangeLogsResource, String changeType, int versionNumber, String concept) {
		// Keeps the text after the last slash; a concept with no slash gives lastIndexOf -1, so
		// the whole concept is used.
		String conceptSlug = concept.substring(concept.lastIndexOf("/")+1);
		if(changeType != null) {
			changeType = "_"+changeType;
		} else {
			changeType = ""; // no change type so append nothing
		}
		String madeUpChangeLogUri = new StringBuilder().append(baseUri).append("_").append(conceptSlug).append(changeType).append("_changelog").append(versionNumber).toString();
		
		// The Seq is read from the resource passed in, not from the field, so callers may target
		// another change-log container.
		Statement stmt = allChangeLogsResource.getProperty(RRMHistory.changeLogsProperty);
		Seq seq = stmt.getSeq();
		Resource newChangeLogResource = allChangeLogsResource.getModel().createResource(madeUpChangeLogUri);
		// The contains check keeps one Seq entry per URI when the same entry is built again for
		// this version.
		if(!seq.contains(newChangeLogResource)) {
			seq.add(newChangeLogResource);
		}
		
		return madeUpChangeLogUri;
	}

	/**
	 * Same naming rule as buildChangeLogEntryAndUpdateModel but leaves the model untouched; pair
	 * it with addChangeLogEntryToModel when the entry is added later.
	 */
	protected String buildChangeLogEntry(String baseUri, String changeType, int versionNumber, String concept) {
		String conceptSlug = concept.substring(concept.lastIndexOf("/")+1);
		if(changeType != null) {
			changeType = "_"+changeType;
		} else {
			changeType = ""; // no change type so append nothing
		}
		String madeUpChangeLogUri = new StringBuilder().append(baseUri).append("_").append(conceptSlug).append(changeType).append("_changelog").append(versionNumber).toString();
		
		return madeUpChangeLogUri;
	}
	
	/**
	 * Appends to the Seq of the field allChangeLogsResource with no contains check, so each call
	 * with a given URI adds another member.
	 */
	protected void addChangeLogEntryToModel(String madeUpChangeLogUri) {
		Statement stmt = allChangeLogsResource.getProperty(RRMHistory.changeLogsProperty);
		Seq seq = stmt.getSeq();
		Resource newChangeLogResource = allChangeLogsResource.getModel().createResource(madeUpChangeLogUri);
		seq.add(newChangeLogResource);		
	}

	/**
	 * Each result pairs a change-log model with the URI under which it was recorded.
	 */
	public abstract List<ChangeLogDifferResults> diff() throws Exception;

	private static boolean isType(String currentRevisionUri,String previousRevisionUri, String type) {

		IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);

		String uriToTest = null;
		if(currentRevisionUri != null && !currentRevisionUri.startsWith(JSON_VVC_DELETED_VALUE) && !currentRevisionUri.startsWith(DELETED_VALUE)) {
			uriToTest = currentRevisionUri;
		}  else if(previousRevisionUri != null && !previousRevisionUri.startsWith(JSON_VVC_DELETED_VALUE) && !previousRevisionUri.startsWith(DELETED_VALUE)) {
			uriToTest = previousRevisionUri;
		}
		
		if (uriToTest != null) {
			if(uriToTest.startsWith(new StringBuilder().append(config.getRDMFrontSideURL()).append("/").append(type).toString())) {
				return true;
			}
		}
		
		return false;
	}
	
	   
    /**
     * Loads each live revision one at a time through getModelForRevision; a revision that is gone,
     * or whose module structure cannot be read, leaves no map entry. Keys are the exact URI
     * strings, so callers must look them up with the same strings.
     */
    protected Map<String, ModelDetails> getCurrentAndPreviousModels(String currentRevisionUri, String previousRevisionUri) {

        Map<String, ModelDetails> uriToModelMap = new HashMap<String, ModelDetails>();
        
        if(currentRevisionUri != null && !currentRevisionUri.startsWith(JSON_VVC_DELETED_VALUE) 
                && !currentRevisionUri.startsWith(DELETED_VALUE)) {
            logger.debug("    Building a RETRIEVE action for currentRevisionUri: " + currentRevisionUri);
            getModelForRevision(uriToModelMap, currentRevisionUri);
            // Reads back the entry just stored so the current revision's component id is kept on
            // the differ for subclasses.
            ModelDetails revisionDetails = uriToModelMap.get(currentRevisionUri);
            if (revisionDetails!= null) {
                this.currentRevisionComponentId = revisionDetails.getComponentId();
            }
        }
        if(previousRevisionUri != null && !previousRevisionUri.startsWith(JSON_VVC_DELETED_VALUE) 
                && !previousRevisionUri.startsWith(DELETED_VALUE)) {
            logger.debug("    Building a RETRIEVE action for previousRevisionUri: " + previousRevisionUri);
            // When both URIs are equal this reloads the same key and replaces the entry made for
            // the current one.
            getModelForRevision(uriToModelMap, previousRevisionUri);
        }

        return uriToModelMap;
    }
    

    /**
     * Retrieves the current and previous revisions in one bulk request and
     * maps each revision URI to its model details.
     */
	protected Map<String, ModelDetails> getCurrentAndPreviousModelsJAF(String currentRevisionUri, String previousRevisionUri) {

		// Only live URIs become RETRIEVE actions; with both deleted, the bulk call receives an
		// empty list.
		List<IServiceRequest> retrieveActions = Lists.newArrayList();
		
		if(currentRevisionUri != null && !currentRevisionUri.startsWith(JSON_VVC_DELETED_VALUE) 
		        && !currentRevisionUri.startsWith(DELETED_VALUE)) {
			logger.debug("    Building a RETRIEVE bulk action for currentRevisionUri: " + currentRevisionUri);
			retrieveActions.add(IStorageService.RETRIEVE.create(this.params.copy(new StorageParams()).setURI(currentRevisionUri)));
		}
		if(previousRevisionUri != null && !previousRevisionUri.startsWith(JSON_VVC_DELETED_VALUE) 
		        && !previousRevisionUri.startsWith(DELETED_VALUE)) {
			logger.debug("    Building a RETRIEVE bulk action for previousRevisionUri: " + previousRevisionUri);
			retrieveActions.add(IStorageService.RETRIEVE.create(this.params.copy(new StorageParams()).setURI(previousRevisionUri)));
		}
				
		// The bulk call runs under a copy of the params, so only the explicit setProjectContext
		// below changes the shared params.
		CoreParams bulkParams = this.params.copy(new CoreParams());
		List<IServiceExchange> bulk = CoreServices.bulk(bulkParams, retrieveActions);	
		
		Map<String, ModelDetails> uriToModelMap = new HashMap<String, ModelDetails>();
		
		String owningContextUri = null;
		for(IServiceExchange resp : bulk) {
		    // Exchanges carry no key of their own, so the revision URI is recovered from each
		    // request's storage parameters.
		    String uri = ((StorageParams) resp.getRequest().getParameters().as(StorageParams.class)).getURI();
			IServiceResponse response = null;
			try {
			    response = resp.getResponse();
			} catch(GoneException e) {
			    logger.debug("Got 410 Gone exception, will treat this revision as deleted: " + uri);
			    continue;
			} catch(NotFoundException e) {
			    logger.debug("Got 404 Not Found exception, will treat this revision as deleted: " + uri);
			    continue;
			}
			// Taken from the first exchange that answers; later responses do not change it.
			if (owningContextUri == null) {
			    owningContextUri = response.getProjectContext();
			}
			logger.debug("Processing bulk response for : " + uri);
			String contentType = response.getContentType();			
			// Only RDF/XML and comment responses are stored; an RDF response whose adapter yields
			// no model, or any other content type, adds no entry.
			if(HttpContentTypes.RdfXml.getMimeType().equals(contentType)) {
				logger.debug("    Detected RdfXml MIME type");
				Model revisionModel = (Model) response.getAdapter(Model.class);
				if(revisionModel != null) {
					uriToModelMap.put(uri, new ModelDetails(revisionModel, response));
				}
			} else if(HttpContentTypes.Comment.getMimeType().equals(contentType)) {
				logger.debug("    Detected Comment MIME type");
				InputStream inputStream = (InputStream) response.getAdapter(InputStream.class);
				InputStream processedInputStream;
				try {
					// Comment URLs are made relative to the concept before parsing; if either step
					// throws, the trace is printed and the revision is left out of the map.
					processedInputStream = CommentsHelper.processCommentResourceForURLRelativisation(inputStream, this.concept);
					List<CommentEntry> commentEntries = RecentFeedsUtil.deserializeCommentEntries(processedInputStream);
					logger.debug("    Got this many comment entries: " + commentEntries.size());
					ModelDetails modelDetails = new ModelDetails(null, response);
					modelDetails.setCommentEntries(commentEntries);
					uriToModelMap.put(uri, modelDetails);
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}
			}
		}

		// Runs even when every exchange failed, in which case the params' project context becomes
		// null.
		this.params.setProjectContext(owningContextUri);

		return uriToModelMap;
	}

	/**
	 * Fetches one revision, reusing a response cached in the loader context if there is one, and
	 * stores its ModelDetails under revisionUri. The model and extra fields depend on the kind of
	 * item returned.
	 */
	private void getModelForRevision(Map<String, ModelDetails> uriToModelMap, String revisionUri) {
		Storage06Params storageParams = Storage06Params.builder().
				configurationUri(Storage06Params.makeConfigSpecForUri(this.params.getConfigurationUri())).
				changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET).
				changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET).
				precondition(this.params.getPrecondition()).
				uri(revisionUri).
				item(Storage06Params.CHECK_RETRIEVE_ITEM).
				build();
		
		// Component of the request, taken from the last path segment of the params' component URI
		// and compared below with the revision's own component.
		UUID currentComponentId = UUID.valueOf(Jaf06Util.uriToLastSegment(this.params.getComponent()));

		Storage06ServiceResponse response = null;

		// reuse a response already cached in the loader context, if any
		if (loaderContext != null) {
			// The cast requires any supplied loader context to be a LoaderContext, whose map is
			// shared with the code that prefetched revisions.
			response = ((LoaderContext) this.loaderContext).revisionToResponseMap.get(revisionUri);
		}

		if (response == null) {
		    try {
		        response = (Storage06ServiceResponse) IStorageService.RETRIEVE.create(storageParams).execute();
		    } catch (GoneException e ) {
		        // the revision is not retrievable with the user's permissions, so treat it as deleted
		        logger.debug("Got 410 Gone exception, will treat this revision as deleted: " + revisionUri);
		        // No entry is stored, so callers treat a missing key as a deleted revision.
		        return;
		    }

			// cache the revision response so it can be used again
			if (loaderContext != null) {
				((LoaderContext) this.loaderContext).revisionToResponseMap.put(revisionUri, response);
			}			
		}
		
		Model revisionModel = null;
		
		IModelItem item = response.getItem();
		UUID revisionComponentId = null;
		if (item instanceof IComponentItem) {
		    revisionComponentId = ((IComponentItem) item).getComponentId();
		    // A revision from a different component is stored with a null model plus its component
		    // id, and the item is not converted.
		    if (currentComponentId != null && !currentComponentId.equals(revisionComponentId)) {
		        ModelDetails modelDetails = new ModelDetails(null, response);
		        modelDetails.setComponentId(revisionComponentId);
		        uriToModelMap.put(revisionUri, modelDetails);
		        return;
		    }
		}
		if(item instanceof IComment) {
			// A comment revision becomes a one-element list of entries with a null model,
			// mirroring the bulk loader's comment handling.
			CommentEntry ce = commentConvertor.convertFromIComment((IComment) item, this.params.getConfigurationUri());
			List<CommentEntry> commentEntries = Lists.<CommentEntry> newArrayList();
			commentEntries.add(ce);
			ModelDetails modelDetails = new ModelDetails(null, response);
			modelDetails.setCommentEntries(commentEntries);
			uriToModelMap.put(revisionUri, modelDetails);
			return;
        } else if (item instanceof IArtifact) {
			Visitor<IFolderHandle> folderFetcher = (Visitor) new ParentFolderFetcherVistor();
			// The parent folder URI is set as a response property before the item is converted.
			IFolderHandle parentFolder = (IFolderHandle) item.accept(folderFetcher);
			if(parentFolder != null) {
				String parentFolderUri = getUriConverter().getFrontingUri(parentFolder);
				response.setProperty("Parent-Folder", parentFolderUri);
			}
			// Asks the converter to include history data for artifacts; the other branch converts
			// without this parameter.
			storageParams.internalSetParameter("retrieveHistory", "true");	
			revisionModel = ItemToModelConverter.getInstance(item, storageParams, response).convert();

			// Modules get their stored structure added: the content bytes are deserialised, the
			// root is typed as a composite artifact, rebuilt, stamped with the module URI, then
			// put into a Module built from the converted model.
			if (item instanceof IModule) {

				IModule moduleItem = (IModule) item;
				HashedContent hc = moduleItem.getStructure();
				IContentConverter contentConverter = (IContentConverter) Activator.getInstance().getService(IContentConverter.class);
				byte[] bytes = contentConverter.retrieveContentItemBytes(hc.content);
				ModuleStructureSerialiser serializer = new ModuleStructureSerialiser();
				Module structure;
				try {
					structure = serializer.deserialise(bytes);
				} catch (IOException ex) {
					logger.error("Error retrieving revision: " + revisionUri, ex);
					// An unreadable structure logs an error and returns, leaving this revision out
					// of the map as if it were deleted.
					return;
				}

				String moduleUri = getUriConverter().getFrontingUri(item);

				structure.setUrl(moduleUri);
				structure.getRoot().setArtifactType(RRMModules.compositeArtifactType.getURI());				
				structure.getRoot().setNodeType(RRMModules.compositeArtifactType.getURI());
				// The artifact and node types must be set before StructureBuilder rebuilds the
				// root, and setModuleRecursively runs after the rebuild so the new tree receives
				// the module URI.
				structure.setRoot(new StructureBuilder().build(structure.getRoot()));
				structure.getRoot().setModuleRecursively(moduleUri);				
				Module module = Module.fromModel(revisionModel, moduleUri);
				module.setRoot(structure.getRoot());
                revisionModel = module.getModel();
			}
		} else if(item instanceof ITaggedResource) {
			// tagged resources are not converted to a model
		} else {
			// Any other item kind is converted directly, without the folder property or history
			// parameter.
			revisionModel = ItemToModelConverter.getInstance(item, storageParams, response).convert();		    
		}
		
		// Tagged resources reach here with a null model; non-component items get a null component
		// id.
		ModelDetails modelDetails = new ModelDetails(revisionModel, response);
		modelDetails.setComponentId(revisionComponentId);
		uriToModelMap.put(revisionUri,modelDetails);	
    }

	protected IModelItemHandleToUriConverter getUriConverter() {
		return uriConverter;		
	}

	/**
	 * Returns null when the generator produces no change log, so callers must handle a missing
	 * model.
	 */
	protected Model changeLogToModel(BaseChangeLogGenerator changeLogGenerator) throws Exception {
		ChangeLog changeLog = changeLogGenerator.createChangeLog();
		if (changeLog != null) {
			return changeLog.getModel();			
		}
		return null;
	}
	
	/**
	 * One entry of diff() output: the change-log resource's model and its URI.
	 */
	public static class ChangeLogDifferResults {
		public Model changeLogResourceModel;
		public String changeLogUri;
	}

    /**
     * Loaded state of one revision; the model is null for comments, for revisions from another
     * component and for tagged resources, and comment entries are set only for comments.
     */
    static class ModelDetails {
        private Model model;
        private IServiceResponse response;
        private List<CommentEntry> commentEntries;
        private UUID componentId;
        
        public ModelDetails(Model model, IServiceResponse response) {
            this.model = model;
            this.response = response;
        }

        public void setCommentEntries(List<CommentEntry> commentEntries) {
            this.commentEntries = commentEntries;
        }

        public Model getModel() {
            return this.model;
        }

        public IServiceResponse getResponse() {
            return this.response;
        }

        public List<CommentEntry> getCommentEntries() {
            return this.commentEntries;
        }

        public void setComponentId(UUID componentId) {
            this.componentId = componentId;            
        }

        public UUID getComponentId() {
            return this.componentId;
        }
    }

    /**
     * Wraps a revision with a model and response that may be filled in later.
     */
    public static class RevisionDetails {
        private VvcRevision revision;
        private Model model;
        private IServiceResponse response;
        
        public RevisionDetails(VvcRevision revision) {
            this.revision = revision;
        }
        
        public Model getModel() {
            return model;
        }
        
        public void setModel(Model model) {
            this.model = model;
        }
        
        public IServiceResponse getResponse() {
            return response;
        }
        
        public void setResponse(IServiceResponse response) {
            this.response = response;
        }

        public VvcRevision getRevision() {
            return revision;
        }

        @Override
        public boolean equals(Object o) {
            boolean result;
            // Equality depends only on the wrapped revision; model and response are ignored.
            if (!(o == null || getClass() != o.getClass())) {
                RevisionDetails otherDetails = (RevisionDetails) o;
                result = this.revision.equals(otherDetails.revision);
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public int hashCode() {
            int result = 1;
            // Hashes only the revision, matching equals; a null revision hashes to 37.
            result = 37 * result + ((this.revision == null) ? 0 : this.revision.hashCode());
            return result;
        }
    }
}
