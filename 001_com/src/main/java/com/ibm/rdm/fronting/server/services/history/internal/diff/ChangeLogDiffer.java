/*
 * Turns a pair of revisions of one concept into change log entries. The static getInstance picks a
 * subclass from the shape of the revision URIs. A subclass's diff, such as the link differ,
 * fetches both revision models through getCurrentAndPreviousModels, builds a change log through a
 * generator and registers the change log URI in the Seq held by allChangeLogsResource. Revision
 * content comes back keyed by revision URI, from one bulk retrieve or, when the repository is 0.6
 * aware, from separate retrieves; a URI missing from that map stands for a deleted revision.
 * Change log URIs are made from the base URI, the concept's last path segment, an optional change
 * type and the version number.
 */
package com.ibm.rdm.fronting.server.services.history.internal.diff;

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
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.jpi.internal.Storage06ServiceResponse;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleResourceUris;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.CommentsHelper;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.history.BaseChangeLogGenerator;
import com.ibm.rdm.fronting.server.services.history.internal.HistoryParams;
import com.ibm.rdm.fronting.server.services.history.internal.convert.ItemToModelConverter;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.service.provider.IModelItem;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to diff two resources. This base class will be subclassed for different types of resources. 
 *
 */
public abstract class ChangeLogDiffer
{
    /**
     * Request parameters shared by the whole diff: subclasses read the base URI and configuration
     * from them, and getCurrentAndPreviousModelsJAF writes the owning project context back into
     * them.
     */
    protected HistoryParams params;
    protected String concept;
    /**
     * Either URI may be null or start with a deletion marker; no model is fetched for such a URI,
     * so it never appears in the map of fetched models.
     */
    protected String currentRevisionUri;
    protected String previousRevisionUri;
    /**
     * The constructor does not set these; getInstance fills them through the setters after
     * construction, and either may stay null.
     */
    protected VvcRevision currentRevision;
    protected VvcRevision previousRevision;
    /**
     * Must carry hasChangeLogsProperty holding a Seq; every entry built through
     * buildChangeLogEntryAndUpdateModel or addChangeLogEntryToModel is appended to that Seq in
     * this resource's model.
     */
    protected Resource allChangeLogsResource;
    /**
     * Appended after "_changelog" as the final part of each change log URI this differ builds.
     */
    protected int versionNumber;
    protected static final Log logger = LogFactory.getLog(ChangeLogDiffer.class);
    
    /**
     * Stores the inputs only; getInstance sets the revision objects afterwards, so building a
     * differ through getInstance is what fills every field.
     */
    public ChangeLogDiffer(HistoryParams params, 
                           String concept,
                           String currentRevisionUri,
                           String previousRevisionUri,
                           Resource allChangeLogsResource,
                           int versionNumber) {
        this.params = params;
        this.concept = concept;
        this.currentRevisionUri = currentRevisionUri;
        this.previousRevisionUri = previousRevisionUri;
        this.allChangeLogsResource = allChangeLogsResource;
        this.versionNumber = versionNumber;
    }

    public VvcRevision getCurrentRevision()
    {
        return currentRevision;
    }

    public void setCurrentRevision(VvcRevision currentRevision)
    {
        this.currentRevision = currentRevision;
    }

    public VvcRevision getPreviousRevision()
    {
        return previousRevision;
    }

    public void setPreviousRevision(VvcRevision previousRevision)
    {
        this.previousRevision = previousRevision;
    }

    /**
     * Get the differ depending on the type of resource the revision URIs point to.
     * @param concept
     *            URI of the concept being diffed
     * @param currentRevisionUri
     *            URI of the tip revision
     * @param previousRevisionUri
     *            URI of the previous revision
     * @param currentDetails
     *            RevisionDetails for the tip resource (unused)
     * @param prevDetails
     *            RevisionDetails for the previous tip resource (unused)
     * @return the differ for the resource type
     */
    public static ChangeLogDiffer getInstance(HistoryParams params, 
                                              String concept, 
                                              VvcRevision currentRevision, 
                                              VvcRevision previousRevision, 
                                              String currentRevisionUri, 
                                              String previousRevisionUri, 
                                              RevisionDetails currentDetails, 
                                              RevisionDetails prevDetails, 
                                              Resource allChangeLogsResource,
                                              int versionNumber)
    {
        // Revision objects take precedence over the string arguments: when present, their revision
        // URLs replace the passed URIs.
        if (currentRevision != null) {
            currentRevisionUri = currentRevision.getRevisionUrl();
        }
        if (previousRevision != null) {
            previousRevisionUri = previousRevision.getRevisionUrl();
            // A previous revision URL containing "deleted" is replaced by the previous version URI
            // from params, so the type check and later retrieval use that URI instead of the
            // deletion marker.
            if (previousRevisionUri.contains("deleted")) { 
                // if the previous revision was deleted, use the previous version uri instead
                previousRevisionUri = params.getPreviousVersionUri();
            }
        }
        String baseUri;

        ChangeLogDiffer differ = null;
        // The module structure check has to come before the plain Resources branch, because both
        // begin with the same Resources type test. baseUri is assigned inside the condition only
        // when that test passes, since && short-circuits.
        if (isType(currentRevisionUri, previousRevisionUri, RRCConstants.Service.Resources.getName()) && ModuleResourceUris.isModuleStructureConcept(baseUri = params.getBaseUri())) {
            // The differ works on the module URL derived from the structure concept, not on the
            // structure concept itself.
            String moduleUri = ModuleResourceUris.getModuleUrlFromStructureConcept(baseUri);
            differ = new ModuleStructureChangeLogDiffer(params, concept, moduleUri, currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber);
            differ.setCurrentRevision(currentRevision);
            differ.setPreviousRevision(previousRevision);
            return differ;
        }
        else if (isType(currentRevisionUri, previousRevisionUri, RRCConstants.Service.Resources.getName()))
        {
            differ = new RequirementChangeLogDiffer(params, concept, currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber);
            differ.setCurrentRevision(currentRevision);
            differ.setPreviousRevision(previousRevision);
            return differ;
        } 
        else if (isType(currentRevisionUri, previousRevisionUri, RRCConstants.Service.Links.getName()))
        {
            differ = new LinkChangeLogDiffer(params, concept, currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber);
            differ.setCurrentRevision(currentRevision);
            differ.setPreviousRevision(previousRevision);
            return differ;
        }
        else if (isType(currentRevisionUri, previousRevisionUri, RRCConstants.Service.Comments.getName()))
        {
            differ = new CommentChangeLogDiffer(params, concept, currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber);
            differ.setCurrentRevision(currentRevision);
            differ.setPreviousRevision(previousRevision);
            return differ;
        } 
        else if (isType(currentRevisionUri, previousRevisionUri, RRCConstants.Service.Bookmarks.getName()))
        {
            differ = new BookmarkChangeLogDiffer(params, concept, currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber);
            differ.setCurrentRevision(currentRevision);
            differ.setPreviousRevision(previousRevision);
            return differ;
        } 

        // Reached when no branch matches, including when both URIs are null or marked deleted,
        // because isType then returns false for every type.
        throw new RuntimeException("ChangeLogDiffer does not yet implement: " + currentRevisionUri);
    }
    

    /**
     * Builds a changelog entry URI using the given parameters. Currently builds as:
     * <base URI>_<concept>[_changetype]_changelog<num>
     * e.g.: https://localhost:9447/rdm/resources/S1_requirements_changelog1
     * Adds the entry to the change logs sequence of allChangeLogsResource if not already there.
     * @param baseUri
     * @param allChangeLogsResource
     * @param changeType
     * @param versionNumber
     * @param concept
     * @return the changelog entry URI
     */
    protected String buildChangeLogEntryAndUpdateModel(String baseUri,
                                                       Resource allChangeLogsResource,
                                                       String changeType, 
                                                       int versionNumber, 
                                                       String concept) {

        // Keeps only the text after the last slash. A concept with no slash is used whole, because
        // lastIndexOf gives -1 and the substring then starts at 0.
        String conceptSlug = concept.substring(concept.lastIndexOf("/")+1);
        if (changeType != null) {
            changeType = "_" + changeType;
        } else {
            changeType = "";
        }
        String madeUpChangeLogUri = baseUri + "_" + conceptSlug + changeType + "_changelog" + versionNumber;
        // Precondition: the resource must hold hasChangeLogsProperty with a Seq value, as Jena's
        // getProperty returns null when the property is absent.
        Statement stmt = allChangeLogsResource.getProperty(RRMHistory.hasChangeLogsProperty);
        Seq seq = stmt.getSeq();
        // createResource returns the resource for a URI already present as well. The contains
        // check therefore compares by URI, and repeating the call with the same inputs does not
        // add a second entry.
        Resource newChangeLogResource = allChangeLogsResource.getModel().createResource(madeUpChangeLogUri);
        if (!seq.contains(newChangeLogResource))
            seq.add(newChangeLogResource);
        return madeUpChangeLogUri;
    } 

    /**
     * Builds the same URI as buildChangeLogEntryAndUpdateModel but leaves the model alone, so a
     * caller can build the URI first and register it later with addChangeLogEntryToModel.
     */
    protected String buildChangeLogEntry(String baseUri,
            String changeType, 
            int versionNumber, 
            String concept) {

        String conceptSlug = concept.substring(concept.lastIndexOf("/")+1);
        if (changeType != null) {
            changeType = "_" + changeType;
        } else {
            changeType = "";
        }
        return baseUri + "_" + conceptSlug + changeType + "_changelog" + versionNumber;
    } 
    
    /**
     * Appends without a contains check, so each call adds one more Seq member, even for a URI
     * already listed.
     */
    protected void addChangeLogEntryToModel(String madeUpChangeLogUri) {
        Statement stmt = allChangeLogsResource.getProperty(RRMHistory.hasChangeLogsProperty);
        Seq seq = stmt.getSeq();
        Resource newChangeLogResource = allChangeLogsResource.getModel().createResource(madeUpChangeLogUri);
        seq.add(newChangeLogResource);
    }
    
    /**
     * Differ that operates on the given revision and its previous revision.
     * @return the change log results
     */
    public abstract List<ChangeLogDifferResults> diff();

    /**
     * Contains results from a ChangeLogDiffer.
     * 
     *
     */
    public static class ChangeLogDifferResults {
        /**
         * Null when the generator produced no change log or threw, because changeLogToModel
         * returns null in both cases.
         */
        public Model changeLogResourceModel;
        public String changeLogUri;
    }
    
    /**
     * Checks to see if the URI points to a given concept type (e.g. Requirements, Links) under the front side URL
     * @param currentRevisionUri
     * @param previousRevisionUri
     * @param type
     * @return true if the first non-deleted URI is of the given type
     */
    private static boolean isType(String currentRevisionUri, String previousRevisionUri, String type)
    {
        // The front side URL from this configuration is the prefix that every type test below is
        // built on.
        IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);
        
        String uriToTest = null;
        // The current URI is tested first. The previous URI is used only when the current one is
        // null or starts with either deletion marker, so a deleted resource is still classified by
        // its last live revision.
        if (currentRevisionUri != null && 
              !currentRevisionUri.startsWith(JSON_VVC_DELETED_VALUE) && 
              !currentRevisionUri.startsWith(DELETED_VALUE)) 
        {
            uriToTest = currentRevisionUri;
        } 
        else if (previousRevisionUri != null && 
                   !previousRevisionUri.startsWith(JSON_VVC_DELETED_VALUE) && 
                   !previousRevisionUri.startsWith(DELETED_VALUE)) 
        {
            uriToTest = previousRevisionUri;
        }
        // Prefix match: for front side URL F and type T, any URI starting with F/T counts as that
        // type. Returns false when neither URI was usable.
        if (uriToTest != null && uriToTest.startsWith(config.getRDMFrontSideURL() + "/" + type)) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves the models of the current and previous revisions, from the 0.6 storage
     * when the repository is 0.6 aware and through a bulk retrieve otherwise.
     * 
     * @param currentRevisionUri
     * @param previousRevisionUri
     * @return map of revision URI to its model details
     */
    protected Map<String, ModelDetails> getCurrentAndPreviousModels(String currentRevisionUri, String previousRevisionUri) {
        
        Map<String, ModelDetails> ret;
        // Both branches return a map keyed by revision URI that holds only the revisions actually
        // fetched; callers read a missing key as a deleted revision.
        if (!RepositoryVersion.is06Aware()) {
            ret = getCurrentAndPreviousModelsJAF(currentRevisionUri, previousRevisionUri);
        } else {
            ret = getCurrentAndPreviousModels06(currentRevisionUri, previousRevisionUri);
        }
        return ret;
    }
    
    protected Map<String, ModelDetails> getCurrentAndPreviousModelsJAF(String currentRevisionUri, String previousRevisionUri) {
        // Map revisionUri -> ModelDetails (model, response, and list of comments)
        
        List<IServiceRequest> retrieveActions = Lists.newArrayList();
        // A null revision, or one that starts with a deletion marker, gets no retrieve action, so
        // it ends up missing from the returned map.
        if (currentRevisionUri != null && 
              !currentRevisionUri.startsWith(JSON_VVC_DELETED_VALUE) && 
              !currentRevisionUri.startsWith(DELETED_VALUE)) 
        {
            logger.debug("    Building a RETRIEVE bulk action for currentRevisionUri: " + currentRevisionUri);
            // Each action gets a new StorageParams passed through params.copy and pointed at this
            // revision URI.
            retrieveActions.add(IStorageService.RETRIEVE.create(((StorageParams) params.copy(new StorageParams())).setURI(currentRevisionUri)));
        }
        if (previousRevisionUri != null && 
                !previousRevisionUri.startsWith(JSON_VVC_DELETED_VALUE) && 
                !previousRevisionUri.startsWith(DELETED_VALUE)) 
        {
            logger.debug("    Building a RETRIEVE bulk action for previousRevisionUri: " + previousRevisionUri);
            retrieveActions.add(IStorageService.RETRIEVE.create(((StorageParams) params.copy(new StorageParams())).setURI(previousRevisionUri)));
        }

        CoreParams bulkParams = params.copy(new CoreParams());
        // Both retrieves run as one bulk call. Each exchange is then keyed by the URI on its
        // request's StorageParams, which matches the URIs callers use to look up the map.
        List<IServiceExchange> bulk = CoreServices.bulk(bulkParams, retrieveActions);
        
        Map<String, ModelDetails> uriToModelMap = new HashMap<String, ModelDetails>();
        
        String owningContextUri = null;
        
        for (IServiceExchange resp : bulk) {
            
            String uri = resp.getRequest().getParameters().as(StorageParams.class).getURI();
            IServiceResponse response = null;
            try {
                // A 404 or 410 skips the revision entirely, leaving it out of the map so
                // subclasses treat it as deleted.
                response = resp.getResponse();
            } catch (GoneException ge) {
                // For now, treat 410 - Gone as deletion of the uri.
                logger.debug("Got 410 Gone exception, will treat this revision as deleted: " + uri);
                continue;
            } catch (NotFoundException nfe) {
                // For now, treat 404 - Not Found as deletion of the uri.
                logger.debug("Got 404 Not Found exception, will treat this revision as deleted: " + uri);
                continue;
            }
            
            // The first successful response supplies the project context; later responses are not
            // consulted for it.
            if (owningContextUri == null) 
                owningContextUri = response.getProjectContext();
            
            logger.debug("Processing bulk response for : " + uri);
            String contentType = response.getContentType();
            // Only RDF/XML and comment content types are stored. A response of any other type is
            // dropped and looks deleted to callers.
            if (HttpContentTypes.RdfXml.getMimeType().equals(contentType)) {
                logger.debug("    Detected RdfXml MIME type");
                Model revisionModel = (Model) response.getAdapter(Model.class);

                // When no Model adapter is available the URI is left out of the map, just as for a
                // deleted revision.
                if (revisionModel != null) {
                    uriToModelMap.put(uri, new ModelDetails(revisionModel, response));
                }
                
            } else if (HttpContentTypes.Comment.getMimeType().equals(contentType)) {
                logger.debug("    Detected Comment MIME type");    
                InputStream inputStream = (InputStream) response.getAdapter(InputStream.class);
                try {
                    // relativise the ldp:contains URI if necessary.
                    InputStream processedInputStream = CommentsHelper.processCommentResourceForURLRelativisation(inputStream, concept);
                    List<CommentEntry> commentEntries = RecentFeedsUtil.deserializeCommentEntries(processedInputStream);
                    logger.debug("    Got this many comment entries: " + commentEntries.size());
                    // Comment resources carry no RDF model, so the model slot is null and the
                    // parsed entries hold the content instead.
                    ModelDetails modelDetails = new ModelDetails(null, response);
                    modelDetails.setCommentEntries(commentEntries);
                    uriToModelMap.put(uri, modelDetails);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Set the owning project context on the params
        params.setProjectContext(owningContextUri);
        
        return uriToModelMap;
    }

    /**
     * Unlike the bulk path, each revision is fetched by its own call, there is no handling of 404
     * or 410, and the project context on params is left unchanged.
     */
    protected Map<String, ModelDetails> getCurrentAndPreviousModels06(String currentRevisionUri, String previousRevisionUri) {

        Map<String, ModelDetails> uriToModelMap = new HashMap<String, ModelDetails>();
        
        if (currentRevisionUri != null && 
                !currentRevisionUri.startsWith(JSON_VVC_DELETED_VALUE) && 
                !currentRevisionUri.startsWith(DELETED_VALUE)) 
        {
            logger.debug("    Building a RETRIEVE bulk action for currentRevisionUri: " + currentRevisionUri);
            getModelForRevision06(uriToModelMap, currentRevisionUri);
        }
        if (previousRevisionUri != null && 
                !previousRevisionUri.startsWith(JSON_VVC_DELETED_VALUE) && 
                !previousRevisionUri.startsWith(DELETED_VALUE)) 
        {
            logger.debug("    Building a RETRIEVE bulk action for previousRevisionUri: " + previousRevisionUri);
            getModelForRevision06(uriToModelMap, previousRevisionUri);
        }

                
        return uriToModelMap;
    }

    private void getModelForRevision06(Map<String, ModelDetails> uriToModelMap, String revisionUri) {

        // Targets the configuration from params and uses the check-retrieve changeset and item
        // values from Storage06Params for this read.
        Storage06Params storageParams = Storage06Params.builder()
                                                    .configurationUri(params.getConfigurationUri())
                                                    .changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
                                                    .changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
                                                    .uri(revisionUri)
                                                    .item(Storage06Params.CHECK_RETRIEVE_ITEM)
                                                    .build();
        Storage06ServiceResponse response = (Storage06ServiceResponse) IStorageService.RETRIEVE.create(storageParams).execute();
        
        IModelItem item = response.getItem(); 
        // Turns the stored item into a Jena Model, so callers read the results of both retrieval
        // paths the same way.
        Model revisionModel = ItemToModelConverter.getInstance(item, storageParams, response).convert();
        
        uriToModelMap.put(revisionUri, new ModelDetails(revisionModel, response));
    }
    
    /**
     * Returns null both when the generator yields no change log and when createChangeLog throws;
     * in the second case only a stack trace is printed.
     */
    protected Model changeLogToModel(BaseChangeLogGenerator changeLogGenerator) {

        ChangeLog changeLog = null;
        Model clModel = null;
        try {
            changeLog = changeLogGenerator.createChangeLog();
            if (changeLog != null) {
                clModel = changeLog.getModel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clModel;
        
    }
    
    /**
     * Contain a model (the model of the revision from which we want to retrieve data)
     * and a service response (the result of the retrieve operation) 
     * 
     *
     */
    class ModelDetails {
        /**
         * For RDF revisions model is set and commentEntries stays null. For comment revisions
         * model is null and commentEntries is set, as getCurrentAndPreviousModelsJAF fills them.
         */
        private Model model;
        private IServiceResponse response;
        private List<CommentEntry> commentEntries;
        
        public ModelDetails(Model model, IServiceResponse response) {
            this.model = model;
            this.response = response;
        }
        
        public void setCommentEntries(List<CommentEntry> commentEntries) {
            this.commentEntries= commentEntries;
        }

        public Model getModel() {
            return model;
        }
        public IServiceResponse getResponse() {
            return response;
        }
        
        public List<CommentEntry> getCommentEntries() {
            return commentEntries;
        }
    }
    
    
    /**
     * Holder of a VVC revision and its content (unless it's a non-RDF, as in that case there is no
     * actual content)
     * 
     *
     */
    public static class RevisionDetails {
        /**
         * revision alone defines equality and the hash code; model and response play no part in
         * either.
         */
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
            // Equality requires exactly the same runtime class, so an instance of a subclass never
            // equals a plain RevisionDetails.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
    
            RevisionDetails otherDetails = (RevisionDetails) o;
            return revision.equals(otherDetails.revision);
        }
    
        @Override
        public int hashCode() {
            int result = 1;
            // A null revision hashes to 37; otherwise the result is 37 plus the revision's own
            // hash.
            result = 37 * result + (revision == null ? 0 : revision.hashCode());
            return result;
        }
    }
    /**
     * Prefixes that mark a revision URI as deleted. isType and both model-fetch paths skip any URI
     * that starts with either of them.
     */
    private static final String JSON_VVC_DELETED_VALUE = "vvc:deleted";
    private static final String DELETED_VALUE = "<deleted>";
    private static final String CHANGELOG_PLACEHOLDER_URI_PREFIX = "_changelog";
}
