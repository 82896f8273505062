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

import org.eclipse.draw2d.geometry.Dimension;

/**
 * Manages SimpleArtifactModels and Graphical Viewer Handles.
 * 
 */
public class SimpleArtifactModelManager extends AbstractModelManager {
	/**
	 * Encapsulates a model and handle that will be returned to clients of this manager. 
	 * Clients must be careful to dispose of only the underlying model, or the model AND handle - 
	 * not only the handle.
	 */
	public class ModelHandleContainer {
		
		private SimpleArtifactModel artifactModel;
		private GraphicalViewerHandle graphicalViewerHandle;
		
		ModelHandleContainer(SimpleArtifactModel artifactModel, GraphicalViewerHandle graphicalViewerHandle){
			this.artifactModel = artifactModel;
			this.graphicalViewerHandle = graphicalViewerHandle;
		}
		
		public SimpleArtifactModel getSimpleArtifactModel(){
			return this.artifactModel;
		}
		
		public GraphicalViewerHandle getGraphicalViewerHandle(){
			return this.graphicalViewerHandle;
		}
		
		public void disposeGraphicalViewerHandle(){
			if (this.graphicalViewerHandle != null){
				this.graphicalViewerHandle.dispose();
				this.graphicalViewerHandle = null;
			}
		}
	}
	
	private static SimpleArtifactModelManager INSTANCE; 

	
	public static synchronized SimpleArtifactModelManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SimpleArtifactModelManager();
			INSTANCE.init();
		}
		return INSTANCE;
	}
	
	private void init(){
		this.resourceListener = new DependentResourceRequestListener();
		this.resourceObserver = new DependentResourceObserver();
		this.resourceObserver.addListener(resourceListener);
		this.modelCache = new ModelCache();
	}
	
	/**
	 * Gets an up to date simple artifact model for the client. 
	 * When the model has to be (re)built, the (model, handle) container is returned with the
	 * graphical viewer handle created by the factory, since the SimpleArtifactModel is built
	 * as a side effect of generating the diagram. 
	 * 
	 * If a cached model is still up to date, only the (model) part of the container is present. 
	 * 
	 * Baseline and review models are cached under keys that include the baseline or review id.
	 * 
	 * Throws a ResourcePermissionException if the user does not have the permission to view the model 
	 * or any of its dependent resources.
	 * 
	 * @param artifactURL
	 * @param eTag
	 * @param factory
	 * @return model and possible graphical viewer handle.
	 * @throws Exception
	 */
	public synchronized ModelHandleContainer getUpToDateSimpleArtifactModel(URL artifactURL, String eTag, BaselineLoader  baselineLoader, String baselineId,
							ReviewLoader reviewLoader, String reviewId, IGraphicalViewerHandleFactory factory, int lod, Dimension dim, ConverterCredentials converterCredentials) 
													throws ResourcePermissionException, Exception{
		
		// The repository is resolved from the artifact URL, and its HTTP client is the one whose
		// permission checking is toggled around each build below.
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(artifactURL).getJFSRepository();
		// Collects the URLs the client reports as unauthorized while permission checking is on; a
		// non-empty list after a build or HEAD check always ends in ResourcePermissionException.
		List<URL> unauthorizedURLs = new ArrayList<URL>();
		ConverterHttpClient client = hookHttpClientToRepository(repo, converterCredentials);
		ModelHandleContainer container = null;

		// Plain models are keyed by URL, eTag and level of detail only; the dimension is not part
		// of this key, unlike the review and baseline keys.
		if ((baselineLoader == null) && (reviewLoader == null)){
			
			String key = getHashKey(artifactURL, eTag, lod);
			SimpleArtifactModel artifactModel = (SimpleArtifactModel)modelCache.get(key);
			
			if (artifactModel == null){ // new 
				// Checking must be on before createModel, since dependent resources are fetched
				// while the factory builds the diagram.
				client.enablePermissionsChecking(unauthorizedURLs);
				container = createModel(artifactURL, eTag, factory);
				client.disablePermissionsChecking();
				if (unauthorizedURLs.size() > 0){
					// Thrown before the cache put, so a model built without full permission is
					// never cached.
					throw new ResourcePermissionException(unauthorizedURLs);
				}
				artifactModel = container.getSimpleArtifactModel();
				modelCache.put(key, artifactModel);
			}
			else {
				// One HEAD request per URL the cached model depends on gives current revisions and
				// access rights without rebuilding.
				Map<URL, Resource> headResponses = ConverterMultiRequestUtil.executeMultiHeadRequest(repo, artifactModel.getURLs());
				
				if (artifactModel.isModelOutOfSync(ConverterMultiRequestUtil.generateRevisionMap(headResponses))){
					// model out of sync...rebuild 
					client.enablePermissionsChecking(unauthorizedURLs);
					container = createModel(artifactURL, eTag, factory);
					if (unauthorizedURLs.size() > 0){
						throw new ResourcePermissionException(unauthorizedURLs);
					}
					artifactModel.dispose();
					artifactModel = container.getSimpleArtifactModel();
					modelCache.put(key, artifactModel);
				}
				else{ // old model is still up to date
					// Even an up-to-date cached model is only returned if the current user may
					// still read every resource it depends on.
					unauthorizedURLs = ConverterMultiRequestUtil.generateUnauthorizedURLsList(headResponses);
					if (unauthorizedURLs.size() > 0){
						throw new ResourcePermissionException(unauthorizedURLs);
					}
					else container = new ModelHandleContainer(artifactModel, null);
				}
			}
		}
		else if (reviewLoader != null){
			String key = getReviewHashKey(artifactURL, eTag, lod, dim, reviewId);
			SimpleReviewArtifactModel artifactModel = (SimpleReviewArtifactModel)modelCache.get(key);
			// The review start time is compared with the time stored in the cached model to detect
			// a restarted review.
			long startTimestamp = reviewLoader.getReview().getStartTimestamp().getTime();
			
			if (artifactModel == null){ 
				client.enablePermissionsChecking(unauthorizedURLs);
				container = createReviewContextModel(artifactURL, eTag, factory, startTimestamp);
				client.disablePermissionsChecking();
				if (unauthorizedURLs.size() > 0){
					throw new ResourcePermissionException(unauthorizedURLs);
				}
				artifactModel = (SimpleReviewArtifactModel)container.getSimpleArtifactModel();
				modelCache.put(key, artifactModel);
			}
			else {
				// A cached model built before the current review start is rebuilt with the new
				// start time.
				if (startTimestamp > artifactModel.getReviewTimestamp()){
					// review started after the cached model was built - rebuild
					client.enablePermissionsChecking(unauthorizedURLs);
					container = createReviewContextModel(artifactURL, eTag, factory, startTimestamp);
					client.disablePermissionsChecking();
					if (unauthorizedURLs.size() > 0){
						throw new ResourcePermissionException(unauthorizedURLs);
					}
					artifactModel = (SimpleReviewArtifactModel)container.getSimpleArtifactModel();
					modelCache.put(key, artifactModel);
				}
				else{ // check for deleted URLs
					Map<URL, Resource> headResponses = ConverterMultiRequestUtil.executeMultiHeadRequest(repo, artifactModel.getURLs());
					// Review models are rebuilt only when a dependent resource has been deleted;
					// revision changes alone do not trigger a rebuild here.
					List<URL> deletedURLs = ConverterMultiRequestUtil.generateDeletedURLsList(headResponses);
					if (deletedURLs.size() > 0){
						client.enablePermissionsChecking(unauthorizedURLs);
						container = createReviewContextModel(artifactURL, eTag, factory, startTimestamp);
						if (unauthorizedURLs.size() > 0){
							throw new ResourcePermissionException(unauthorizedURLs);
						}
						artifactModel = (SimpleReviewArtifactModel)container.getSimpleArtifactModel();
						modelCache.put(key, artifactModel);
					}
					else {
						unauthorizedURLs = ConverterMultiRequestUtil.generateUnauthorizedURLsList(headResponses);
						if (unauthorizedURLs.size() > 0){
							throw new ResourcePermissionException(unauthorizedURLs);
						}
						else container = new ModelHandleContainer(artifactModel, null);
					}
				}
			}
		}
		else {
			String key = getBaselineHashKey(artifactURL, eTag, lod, dim, baselineId);
			SimpleArtifactModel artifactModel = (SimpleArtifactModel)modelCache.get(key);
			
			
			
			// Baseline content does not change, so a cached baseline model is never checked for
			// revision drift, only for access.
			if (artifactModel == null){ // new 
				
				client.enablePermissionsChecking(unauthorizedURLs);
				container = createModel(artifactURL, eTag, factory);
				client.disablePermissionsChecking();
				if (unauthorizedURLs.size() > 0){
					throw new ResourcePermissionException(unauthorizedURLs);
				}
				
				artifactModel = container.getSimpleArtifactModel();
				modelCache.put(key, artifactModel);
			}
			else {
				Map<URL, Resource> headResponses = ConverterMultiRequestUtil.executeMultiHeadRequest(repo, artifactModel.getURLs());
					unauthorizedURLs = ConverterMultiRequestUtil.generateUnauthorizedURLsList(headResponses);
					if (unauthorizedURLs.size() > 0){
						throw new ResourcePermissionException(unauthorizedURLs);
					}
					else container = new ModelHandleContainer(artifactModel, null);
			}
		
		}
		
		return container;
	}
	
	/**
	 * The root model is registered with the listener only while the factory initialises the
	 * handle, so resources requested during that call are recorded on this model; clearing it
	 * afterwards stops later requests being attributed to it.
	 */
	private ModelHandleContainer createModel(URL artifactURL, String eTag, IGraphicalViewerHandleFactory factory){
		// The handle is created before the model, but the model is populated only as a side effect
		// of initGraphicalViewerHandle.
		GraphicalViewerHandle handle = factory.createGraphicalViewerHandle();
		SimpleArtifactModel model = new SimpleArtifactModel(artifactURL, eTag);
		resourceListener.setRootModel(model);
		factory.initGraphicalViewerHandle(handle);
		resourceListener.setRootModel(null);
		
		return new ModelHandleContainer(model, handle);
	}

	private ModelHandleContainer createReviewContextModel(URL artifactURL, String eTag, IGraphicalViewerHandleFactory factory, long startTimestamp){
		GraphicalViewerHandle handle = factory.createGraphicalViewerHandle();
		SimpleReviewArtifactModel model = new SimpleReviewArtifactModel(artifactURL, eTag, startTimestamp);
		resourceListener.setRootModel(model);
		factory.initGraphicalViewerHandle(handle);
		resourceListener.setRootModel(null);
		
		return new ModelHandleContainer(model, handle);
	}
	
	/**
	 * Appends the size, e.g. 800 by 600 adds "_800x600"; a null dimension adds nothing.
	 */
	private String getHashKey(URL artifactURL, String eTag, int lod, Dimension dim){
		return super.getHashKey(artifactURL, eTag, lod) +
			   (dim==null ? "" : ("_" + dim.width + "x" + dim.height));
	}

	/**
	 * Including the review id keeps models of the same artifact in different reviews apart, e.g.
	 * id 42 appends "__review42".
	 */
	private String getReviewHashKey(URL artifactURL, String eTag, int lod, Dimension dim, String reviewId){
		return getHashKey(artifactURL, eTag, lod, dim) +
		       "__review" + reviewId;
	}

	/**
	 * Including the context id keeps baseline models separate from plain and review models of the
	 * same artifact.
	 */
	private String getBaselineHashKey(URL artifactURL, String eTag, int lod, Dimension dim, String ctxId){
		return getHashKey(artifactURL, eTag, lod, dim) +
		       "__baseline" + ctxId;
	}

}
