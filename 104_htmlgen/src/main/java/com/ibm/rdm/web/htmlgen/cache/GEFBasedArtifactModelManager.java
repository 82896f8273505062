package com.ibm.rdm.web.htmlgen.cache;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.baseline.ui.BaselineLoader;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.review.ui.ReviewLoader;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.web.htmlgen.ConverterCredentials;
import com.ibm.rdm.web.htmlgen.ResourcePermissionException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GEFBasedArtifactModelManager extends AbstractModelManager {
    
    private static GEFBasedArtifactModelManager instance;
    
    /**
     * Lazily created singleton, so every caller shares one listener, one observer and one model
     * cache.
     */
    public static synchronized GEFBasedArtifactModelManager getInstance() {
        if (instance == null) {
            instance = new GEFBasedArtifactModelManager();
            instance.init();
        }
        
        return instance;
    }
 
    private void init() {        
        // Listener for GET responses.
        resourceListener = new AbstractModelManager.DependentResourceRequestListener();
        // Create the observer.
        resourceObserver = new DependentResourceObserver();
        // Add the listener to the observer.
        resourceObserver.addListener(resourceListener);
        
        // Created last, after the listener and observer are wired up.
        modelCache = new AbstractModelManager.ModelCache();
    }
    
    /**
     * Returns a model that is up-to-date in so much that model compaction has been performed on it and we are not about
     * to produce an image against out-of-date resources.
     * 
     * @param artifactURL
     * @param baselineLoader 
     * @param baselineId 
     * @param reviewId 
     * @param reviewLoader 
     */
    public synchronized GEFBasedArtifactModel getUpToDateGEFBasedArtifactModel(URL artifactURL, String ETag,
                                                                               BaselineLoader baselineLoader, String baselineId,
                                                                               ReviewLoader reviewLoader, String reviewId,
                                                                               IGraphicalViewerHandleFactory graphicalViewerFactory, 
                                                                               final int frameIndex,
                                                                               ConverterCredentials credentials)
                                                                           throws ResourcePermissionException, Exception {
        
        Repository repo = RepositoryList.getInstance().findRepositoryForResource(artifactURL).getJFSRepository();
        List<URL> unauthorizedURLs = new ArrayList<URL>();
        ConverterHttpClient httpClient = null;
        
        // Every GET made while a model is built now goes through the observer, which records that
        // GET's dependencies on the model being built.
        httpClient = this.hookHttpClientToRepository(repo, credentials);
        
        GEFBasedArtifactModel model = null;
        String cacheHashKey;
        
        if (null == baselineLoader && null == reviewLoader) {
            cacheHashKey = this.getHashKey(artifactURL, ETag, frameIndex);
            // The hash key includes the ETag, so a new artifact ETag always misses the cache and
            // builds a fresh model.
            model = (GEFBasedArtifactModel) modelCache.get(cacheHashKey);
            
            //Model does not exist. Create one and return it
            if (model == null) {
                //in this case, we specifically want to look for 403 responses that don't necessarily carry with
                //them an exception so that we can launch a proper request for credentials
                //as soon as we have done a GET on the entire model
                httpClient.enablePermissionsChecking(unauthorizedURLs);
                model = createModel(artifactURL, ETag, graphicalViewerFactory);
                httpClient.disablePermissionsChecking();
                
                // Throwing here leaves the new model uncached.
                if (unauthorizedURLs.size() > 0) {
                    throw new ResourcePermissionException(unauthorizedURLs);
                }
                
                modelCache.put(cacheHashKey, model);
            } else {
                //Model exists. Perform a multi-head to do a model refresh (model compaction)
                Map<URL, Resource> multiHeadResponsesMap = ConverterMultiRequestUtil.executeMultiHeadRequest(repo, model.getURLs());
                
                //If compaction suggests model sync is needed, GET the dependencies, get a new ArtifactModel
                //and return it
                Map<URL, String> responsesToETags = ConverterMultiRequestUtil.generateRevisionMap(multiHeadResponsesMap);
                boolean modelNotInSync = model.isModelOutOfSync(responsesToETags);
                if (modelNotInSync) {
                    // The stale model is disposed once the new model is stored
                    // under the same key.
                    GEFBasedArtifactModel staleModel = model;
                    
                    //in this case, we specifically want to look for 403 responses that don't necessarily carry with
                    //them an exception so that we can launch a proper request for credentials
                    //as soon as we have done a GET on the entire model
                    httpClient.enablePermissionsChecking(unauthorizedURLs);
                    model = createModel(artifactURL, ETag, graphicalViewerFactory);
                    
                    if (unauthorizedURLs.size() > 0) {
                        throw new ResourcePermissionException(unauthorizedURLs);
                    }
                    
                    modelCache.put(cacheHashKey, model);
                    staleModel.dispose();
                } else {
                    //Model does not need to be refreshed, but we must check if we are able to access all the dependent resources
                    unauthorizedURLs = ConverterMultiRequestUtil.generateUnauthorizedURLsList(multiHeadResponsesMap);
                    
                    if (unauthorizedURLs.size() > 0) {
                        throw new ResourcePermissionException(unauthorizedURLs);
                    }
                }
            }
        } else if (reviewLoader != null) {
            // Review context.

            cacheHashKey = this.getReviewHashKey(artifactURL, ETag, frameIndex, reviewId);
            GEFBasedReviewArtifactModel reviewArtifactModel = (GEFBasedReviewArtifactModel) modelCache.get(cacheHashKey);
            // The review start time decides whether a cached review model is reused: a later start
            // time forces a rebuild.
            long reviewTimestamp = reviewLoader.getReview().getStartTimestamp().getTime();
            
            // No cached model for this review yet.
            if(reviewArtifactModel == null) {
                
                // Record GETs refused with 403 so that an exception
                // can be thrown once the model is created.
                httpClient.enablePermissionsChecking(unauthorizedURLs);                
                reviewArtifactModel = createReviewContextModel(artifactURL, ETag, graphicalViewerFactory, reviewTimestamp);                
                httpClient.disablePermissionsChecking();            
                                
                if(unauthorizedURLs.size() > 0)
                    throw new ResourcePermissionException(unauthorizedURLs);
                
                modelCache.put(cacheHashKey, reviewArtifactModel);
                
            } else { // We found out that a model was present for this review.
            
                // We check the timestamp with the review model we receive, to see if it's new or not.
                if(reviewTimestamp > reviewArtifactModel.getReviewTimestamp()) {
                    
                    // If the model's timestamp is earlier than what is asked, then we recreate.
                    
                    // Record GETs refused with 403 so that an exception
                    // can be thrown once the model is created.
                    httpClient.enablePermissionsChecking(unauthorizedURLs);                                        
                    reviewArtifactModel = createReviewContextModel(artifactURL, ETag, graphicalViewerFactory, reviewTimestamp);
                    httpClient.disablePermissionsChecking();
                    
                    if(unauthorizedURLs.size() > 0)
                        throw new ResourcePermissionException(unauthorizedURLs);

                    modelCache.put(cacheHashKey, reviewArtifactModel);
                    
                } else { // The model timestamp is greater than or equal to the requested one.
                    
                    // For a review model that is recent enough, only deleted dependents force a
                    // rebuild; changed ETags do not.
                    Map<URL, Resource> multiHeadResponsesMap = ConverterMultiRequestUtil.executeMultiHeadRequest(repo, reviewArtifactModel.getURLs());
                    
                    //If any dependent resource was deleted, GET the dependencies, get a new ArtifactModel
                    //and return it
                    List<URL> deletions = ConverterMultiRequestUtil.generateDeletedURLsList(multiHeadResponsesMap);
                    
                    // If there are deletions
                    if(deletions.size() > 0) {
                        
                        // Record GETs refused with 403 so that an exception
                        // can be thrown once the model is created.
                        httpClient.enablePermissionsChecking(unauthorizedURLs);
                        reviewArtifactModel = createReviewContextModel(artifactURL, ETag, graphicalViewerFactory, reviewTimestamp);
                        
                        if(unauthorizedURLs.size() > 0)
                            throw new ResourcePermissionException(unauthorizedURLs);
                        
                        modelCache.put(cacheHashKey, reviewArtifactModel);
                        
                    } else { // No deletions found, but may have unauthorized URLs                        
                        
                        // check to see if there are any unauthorized URLs
                        unauthorizedURLs = ConverterMultiRequestUtil.generateUnauthorizedURLsList(multiHeadResponsesMap);
                        
                        if(unauthorizedURLs.size() > 0)
                            throw new ResourcePermissionException(unauthorizedURLs);
                        
                    }                    
                }                                
            }
            
            model = reviewArtifactModel;
            
        } else {
            // Baseline context.
            
            cacheHashKey = this.getBaselineHashKey(artifactURL, ETag, frameIndex, baselineId);
            
            // Baseline models are never rebuilt once cached; only access to their dependents is
            // checked again.
            model = (GEFBasedArtifactModel) modelCache.get(cacheHashKey); 
            
            //Model does not exist. Create one and return it
            if (model == null) {
                //in this case, we specifically want to look for 403 responses that don't necessarily carry with
                //them an exception so that we can launch a proper request for credentials
                //as soon as we have done a GET on the entire model
                httpClient.enablePermissionsChecking(unauthorizedURLs);
                model = createModel(artifactURL, ETag, graphicalViewerFactory);
                httpClient.disablePermissionsChecking();
                
                if (unauthorizedURLs.size() > 0) {
                    throw new ResourcePermissionException(unauthorizedURLs);
                }                
                modelCache.put(cacheHashKey, model);
            } else { // Model exists. Perform a multi-head to ensure the resources are accessible.                
                Map<URL, Resource> multiHeadResponsesMap = ConverterMultiRequestUtil.executeMultiHeadRequest(repo, model.getURLs());
                    
                unauthorizedURLs = ConverterMultiRequestUtil.generateUnauthorizedURLsList(multiHeadResponsesMap);
                    
                if (unauthorizedURLs.size() > 0) {
                    throw new ResourcePermissionException(unauthorizedURLs);
                }
            }
        }
        
        return model;
    }
    
    /**
     * Create a GEFBasedArtifactModel together with its GraphicalViewerHandle.
     * Dependent resources fetched while the handle is initialized are recorded on the model.
     * 
     * @param artifactURL the URL of the top level artifact
     * @param eTag
     * @param graphicalViewerFactory a factory used to create a GraphicalViewerHandle
     */
    private GEFBasedArtifactModel createModel(URL artifactURL, String eTag, IGraphicalViewerHandleFactory graphicalViewerFactory) {
        // The root model is set only while the handle is initialized, so only the GETs made during
        // that window are recorded on this model.
        GraphicalViewerHandle graphicalViewerHandle = graphicalViewerFactory.createGraphicalViewerHandle();
        GEFBasedArtifactModel model = new GEFBasedArtifactModel(artifactURL, eTag, graphicalViewerHandle);
        resourceListener.setRootModel(model);
        graphicalViewerFactory.initGraphicalViewerHandle(graphicalViewerHandle);
        resourceListener.setRootModel(null);
        return model;
    }
    
    /**
     * Create a GEFBasedReviewArtifactModel together with its GraphicalViewerHandle.
     * The time at which the review started is saved to the model created.
     * 
     * @param artifactURL the URL of the top level artifact
     * @param eTag
     * @param graphicalViewerFactory a factory used to create a GraphicalViewerHandle
     * @param reviewTimestamp the time in milliseconds when the review started.
     */
    private GEFBasedReviewArtifactModel createReviewContextModel(URL artifactURL, String eTag, IGraphicalViewerHandleFactory graphicalViewerFactory, long reviewTimestamp) {
        GraphicalViewerHandle graphicalViewerHandle = graphicalViewerFactory.createGraphicalViewerHandle();
        GEFBasedReviewArtifactModel model = new GEFBasedReviewArtifactModel(artifactURL, eTag, graphicalViewerHandle, reviewTimestamp);
        resourceListener.setRootModel(model);
        graphicalViewerFactory.initGraphicalViewerHandle(graphicalViewerHandle);
        resourceListener.setRootModel(null);
        return model;
    }
}
