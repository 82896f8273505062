/*
 * Handles bookmark requests by turning each GET, DELETE, UPDATE or CREATE request into a request
 * sequence, with public methods that create and run those requests. Each new instance registers
 * itself with the core services as a response processor, and the class also serves as a change-set
 * listener. After bookmark changes, postProcess groups the affected parent folders into add and
 * remove sets and touches each folder through the folder service. It then stores each add touch's
 * response as "crResponse" on the matching exchange responses and on the calling params. The
 * static block registers a response-to-Bookmark adapter and a "bookmarks" debug handler.
 */
package com.ibm.rdm.fronting.server.core.nav.internal;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IRequestType;
import com.ibm.rdm.fronting.server.core.IResponseProcessor;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.jpi.internal.InternalCoreServices;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.Bookmark;
import com.ibm.rdm.fronting.server.core.nav.BookmarkParams;
import com.ibm.rdm.fronting.server.core.nav.IBookmarkService;
import com.ibm.rdm.fronting.server.core.nav.folder.FolderParams;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderService;
import com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService;
import com.ibm.rdm.fronting.server.core.spi.BaseServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.Binding;
import com.ibm.rdm.fronting.server.core.spi.RequestSequence;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.IChangeSetListener;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.debug.DebugService;
import com.ibm.rdm.fronting.server.services.debug.DebugServiceHandler;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.team.repository.common.AdapterManagerFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IAdapterFactory;

/**
 * Serves bookmark requests as an ordinary service, and also post-processes bookmark exchanges,
 * either from completed responses or after a change set commits.
 */
public class BookmarkService extends AbstractOrdinaryService<BookmarkParams> implements IBookmarkService, IResponseProcessor, IChangeSetListener{
	
	/**
	 * Request types that createRequestSequence compares by identity to pick the steps to build.
	 */
	public static enum BookmarkServiceAction implements IRequestType{
		GET, DELETE, UPDATE, CREATE
	}
	@SuppressWarnings("unused")
	private static final PerfLog.Logger logger = PerfLog.getLogger(BookmarkService.class);
	static{
		// Runs once when the class loads, so the adapter and the debug handler are each registered
		// a single time, not once per instance.
		registerAdapters();
		
		DebugService.registerHandler(
			new DebugServiceHandler.EnumDebugHandler("bookmarks"){
				
				@Override
				protected IServiceResponse internalExecute() throws Exception {
					String rrsFrontingResourceUrl = getUriMapping().getRRSFrontingResourceUrl();
					URIUtil.ParsedURI parse = URIUtil.parse(rrsFrontingResourceUrl);
					RestParams params = getContext().getRestParams();
					// Builds the storage URL from the bookmarks storage-area URL, a slash, and the
					// last path segment of the fronting resource URL, then fetches it with a plain
					// GET.
					params.setURI(RRCConstants.Service.Bookmarks.getServiceURI().getJFSStorageAreaResourceUrl() + "/" + parse.toLastSegment());
					return IRestClient.GET.create(params).execute();
				}
				
			}
		);
	}
	
	@Override
	protected RequestSequence createRequestSequence(final BaseServiceRequest<BookmarkParams> Params) {
		
		final RequestSequence seq = new RequestSequence();
		if (Params.getRequestType() == BookmarkServiceAction.GET){
			final BookmarkParams params = Params.getParameters();
			
			// The retrieve request uses the bookmark params copied into StorageParams, with both
			// URI and placeholder set to the requested resource URL.
			final IServiceRequest get = IStorageService.RETRIEVE.create(((StorageParams)params.copy(new StorageParams()))
				.setURI(params.getResourceURL())
				.setPlaceholder(params.getResourceURL())); 
			
			// With URL calculation on, GetBookmarkUrl runs first and its bookmarkLocation replaces
			// the retrieve's URI. The second binding sets the retrieve's doit to true only when
			// that location is non-null.
			if (params.isCalculateURL())
			{
				GetBookmarkUrl getBookmarkUrl = new GetBookmarkUrl(params);
				
				seq.addSequential(getBookmarkUrl);
				seq.addBinding(new Binding(getBookmarkUrl, "bookmarkLocation", get, "URI"));
				seq.addBinding(new Binding(getBookmarkUrl, "bookmarkLocation", get, "doit")).setTransform(new Binding.ObjectTransform() {
					public Object apply(Object obj) {					
						if(obj != null) {
							return true;
						} else {
							return false;
						}
					}
				});
			}
			
			// Added after the bindings so the retrieve receives the computed location when
			// calculation is on.
			seq.addSequential(get);
		}
		else if (Params.getRequestType() == BookmarkServiceAction.DELETE)
		{
			//get the bookmark doc			
			final BookmarkParams bParams = Params.getParameters();
			// The lookup copy is forced to public scope, with no If-Match, If-None-Match or change
			// set. The preliminary read is therefore not bound by the caller's conditions or open
			// change set.
			final BookmarkParams lookupParams = (BookmarkParams) bParams.copy(new BookmarkParams());
			lookupParams.setScope(Scope.PUBLIC);
			lookupParams.setIfDoesNotMatch(null);
			lookupParams.setIfMatches(null);
			lookupParams.setChangeSet(null);
			final IServiceRequest get = IBookmarkService.GET.create(lookupParams);
			seq.addSequential(get);	
			
			//delete the doc
			bParams.setScope(Scope.PUBLIC);
			final DeleteBookmark delBookmark = new DeleteBookmark(bParams);
			seq.addSequential(delBookmark);		

			// Feeds the GET's own serverPathURI output into its bookmarkLocation property.
			seq.addBinding(new Binding(get, "serverPathURI", get, "bookmarkLocation"));
			// The Bookmark adapted from the GET response, via the adapter registered below, goes
			// to the delete step. The delete's doit is true only when a Bookmark was obtained.
			seq.addBinding(new Binding(get, Bookmark.class, delBookmark, "bookmark"));	
			seq.addBinding(new Binding(get, Bookmark.class, delBookmark, "doit")).setTransform(new Binding.ObjectTransform() {
				public Object apply(Object obj) {					
					if(obj != null) {
						return true;
					} else {
						return false;
					}
				}
			});			
		}
		else if (Params.getRequestType() == BookmarkServiceAction.UPDATE)
		{
			// Update and create are each a single step with no lookup or bindings.
			UpdateBookmark update = new UpdateBookmark(Params.getParameters());
			seq.addSequential(update);	
		}
		else if (Params.getRequestType() == BookmarkServiceAction.CREATE)
		{
			final BookmarkParams bparams = Params.getParameters();
			CreateBookmark create = new CreateBookmark(bparams);
			seq.addSequential(create);			
		}
		
		return seq;
	}
	
	/**
	 * Always true, so every request goes through createRequestSequence. A request type outside the
	 * four branches yields an empty sequence.
	 */
	@Override
	protected boolean hasRequestSequence(BaseServiceRequest<BookmarkParams> Params) {
		return true;
	}

	public BookmarkService()
	{
		InternalCoreServices.getInstance().addResponseProcessor(this);
	}
	
	/**
	 * Each of these entry points wraps the params in the matching request type and executes it at
	 * once, returning the response.
	 */
	public IServiceResponse createBookmark(BookmarkParams params) 
	{
		return IBookmarkService.CREATE.create(params).execute();
	}
	
	public IServiceResponse getBookmark(BookmarkParams params) 
	{
		return IBookmarkService.GET.create(params).execute();
	}
	
	public IServiceResponse deleteBookmark(BookmarkParams Params)
	{
		return IBookmarkService.DELETE.create(Params).execute();
	}

	public IServiceResponse updateBookmark(BookmarkParams Params)
	{
		return IBookmarkService.UPDATE.create(Params).execute();	
	}
	
	/**
	 * Same as an update, except the given params are first switched to public scope, which the
	 * caller will see afterward.
	 */
	public IServiceResponse updateParent(BookmarkParams params) {
		params.setScope(Scope.PUBLIC);
		return IBookmarkService.UPDATE.create(params).execute();
	}
	
	@SuppressWarnings("unchecked")
	private static String getSlug(String resourceUrl)
	{
		String slug = null;
		int i = resourceUrl.lastIndexOf("/") + 1;
		if(i > 0)
			slug = resourceUrl.substring(i);
		
		i = slug.lastIndexOf("?");
		if(i > 0)
			slug = slug.substring(0, i);		
		return slug;
	}
	
	@Deprecated
	public static String getBookmarkUrl(BookmarkParams params) throws Exception
	{
		// Runs GetBookmarkUrl directly, outside a sequence, and returns its bookmarkLocation
		// property.
		IServiceResponse response = new GetBookmarkUrl(params).execute();
		return (String) response.getProperty("bookmarkLocation");
	}
	
	/**
	 * A null URL returns null. Otherwise the result is the storage URL, then the bookmarks
	 * namespace, then "/" and the slug. For example, ".../bookmarks/abc" maps to the storage
	 * location ending in "/abc".
	 */
	public static String getBookmarkStorageLocation(String frontsideUrl) {

		if (frontsideUrl == null) {
			return null;
		}
		
		String slug = getSlug(frontsideUrl);
		return Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.Bookmarks.getNamespace() + "/" + slug;
	}	
	
	public static String getBookmarkFrontsideLocation(String storageUrl) {
		// The reverse mapping: front-side URL, "/", bookmarks service name, "/", then the slug of
		// the storage URL.
		String slug = getSlug(storageUrl);
		return Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Bookmarks.getName() + "/" + slug;
	}	

	/**
	 * Registers an adapter that turns the model of a service response into a Bookmark.
	 */
	private static void registerAdapters() {
		AdapterManagerFactory.getAdapterManager().registerAdapters(
			new IAdapterFactory() {

				@SuppressWarnings({ "unchecked", "rawtypes" })
				public Class[] getAdapterList() {
					return new Class[] {Bookmark.class};
				}

				@SuppressWarnings({ "unchecked", "rawtypes" })
				public Object getAdapter(Object adaptableObject, Class adapterType) {
					// The adaptable object is cast to ServiceResponse, matching the type this
					// factory is registered for.
					ServiceResponse r = ((ServiceResponse)adaptableObject);
					if (adapterType == Bookmark.class) {
						Model model = (Model) r.getAdapter(Model.class);
						Bookmark bookmark = null;
						// A response with no Model adapts to null rather than to an empty
						// Bookmark.
						if (model != null)
							bookmark = new Bookmark(model);
						return bookmark;
					}
					return null;
				}
			}, ServiceResponse.class);
	}

	@Override
	protected String getServiceName() {
		// The service name is the simple name of the bookmark service interface.
		return IBookmarkService.class.getSimpleName();
	}
	/*---*---*---*---*---*---*---*---*---*---*---*---*---*
	 * Post-processing requests
	 * 	these paths touch the parent folders when a bookmark is created, updated or deleted,
	 * 		and stamp the folder's touch response onto the corresponding exchanges
	 *---*---*---*---*---*---*---*---*---*---*---*---*---*/

	public void processResponses(CoreParams Params, Collection<IServiceExchange> exchanges) {
		// in this path we just play nice and support the ChangeSet as best we can (that is post-end of transaction there is no nice change set that is open but
		// we still have a set of requests/responses that have been completed)
		postProcess(Params, exchanges.iterator(), exchanges.size(), false);
	}
	
	/**
	 * Matches only the four bookmark request types, compared by identity. Post-processing uses
	 * this to filter exchanges.
	 */
	public boolean select(IRequestType rt) {
		if (IBookmarkService.CREATE.getRequestType() == rt ||
			IBookmarkService.DELETE.getRequestType() == rt || 
			IBookmarkService.UPDATE.getRequestType() == rt ||
			IBookmarkService.GET.getRequestType() == rt ) {
			return true;
		}
		return false;
	}
	@Override
	public boolean select(IServiceExchange exchange) {
		return select(exchange.getRequest().getRequestType());
	}
	
	public RequestSequence createPostRequestSequence(CoreParams coreParameters, Collection<IServiceExchange> exchanges) {
		// No extra sequence is added after responses. Folder updates happen in postProcess
		// instead.
		return null;
	}

	public void preCommit(StorageParams params) {
		// do nothing yet
	}

	// processes the exchanges of the committed change set
	public void postCommit(StorageParams commitParams, IServiceResponse commitResponse) {
		ChangeSet changeSet = commitParams.getChangeSet();
		// Walks the committed change set's exchanges with ofChangeSet true. The exchange count is
		// only computed when debug logging is on; otherwise -1 is passed.
		postProcess(commitParams, changeSet.getExchangesReadIterator(), logger.isDebugEnabled() ? changeSet.getExchangeCount() : -1, true);
	}
	public void rollback(StorageParams rollbackParams, IServiceResponse rollbackResponse) {
		// doin' nothin
	}
	public void rollback(StorageParams params) {
		// doing nothing
	}
	
	/**
	 * Collects folder additions and removals from the exchanges first, then touches each distinct
	 * folder. The iterator is consumed once, and exchanges of other request types or without a
	 * stamped Bookmark are skipped.
	 */
	private void postProcess(CoreParams params, Iterator<IServiceExchange> exchanges, int dbgExchangeCount, boolean ofChangeSet) 
	{			
		PerfLog perfLog = PerfLog.getInstanceForLogger(logger, "postProcess");
		
		// Keyed by folder URI, with relative bookmark URIs as values. Each key keeps its values in
		// insertion order, duplicates included.
		Multimap<String, String> addActions = ArrayListMultimap.create();
		Multimap<String, String> removeActions = ArrayListMultimap.create();
		
		// This will be used to update the exchange with the information from the folder service
		// this is the return from the touchfolder, that we want to stuff back into to corresponding ChangeSet exchange
		Map<String, IServiceResponse> exchangeResponses = Maps.newHashMap();
		
		while (exchanges.hasNext())
		{			
			IServiceExchange exchange = exchanges.next();

			// only requests we care about
			IRequestType requestType = exchange.getRequest().getRequestType();
			if (!(this.select(requestType))) {
				continue;
			}
			
			BookmarkParams bparams = (BookmarkParams) exchange.getRequest().getParameters();
			// Outside a commit, change-set exchanges are left for the postCommit pass, which calls
			// with ofChangeSet true.
			if (bparams.getChangeSet() != null && !ofChangeSet) {
				// exchange is part of a change set, but we aren't post-commit yet. ignore for now.
				continue;
			}

			// dis-regard if there is no stamped bookmark model, we need data
			Bookmark bookmark = bparams.getBookmark();
			if (bookmark == null) {
				continue;
			}

			if (requestType == IBookmarkService.UPDATE.getRequestType()) {
			
				
				// Tag-only updates do not change folder membership, so they are skipped.
				if (bparams.getTagAction() != null) {
					// we don't care about tag bookmark updates
					continue;
				}
				// The resource URL and the new parent are resolved against the bookmark base URL.
				// The membership key is then made relative to the folder URL.
				String resourceFull = RelativeUriUtil.resolveRelativeUri(
						RelativeUriHelper.getBookmarkUrl(),
						bookmark.getResourceUrl());
				String resourceRel = RelativeUriUtil.getRelativeUri(resourceFull, RelativeUriHelper.getFolderUrl());
				
				String folderFull = RelativeUriUtil.resolveRelativeUri(
						RelativeUriHelper.getBookmarkUrl(),
						bookmark.getParentFolder());
				addActions.put(folderFull, resourceRel);
				// Keyed by relative URI, so a later exchange for the same bookmark replaces the
				// earlier response here.
				exchangeResponses.put(resourceRel, exchange.getResponse());
				
				if (bparams.getOldParentFolder() != null) {
					// The old parent is used exactly as stored in the params, without resolving
					// it, and gets a removal entry.
					removeActions.put(bparams.getOldParentFolder(), resourceRel);											
				}
			}
			else if (requestType == IBookmarkService.CREATE.getRequestType()) {
				
				// A create changes folder membership only when it has a parent, and only when
				// create change logs are not being avoided.
				if (bookmark.getParentFolder() != null && !bparams.isAvoidCreateChangeLogs()) {
					String resourceRel = RelativeUriUtil.getRelativeUri(bookmark.getResourceUrl(), RelativeUriHelper.getFolderUrl());
					addActions.put(bookmark.getParentFolder(), resourceRel);
					exchangeResponses.put(resourceRel, exchange.getResponse());
				}
			}
			else if (requestType == IBookmarkService.DELETE.getRequestType()) {
				if ( bookmark.getParentFolder()!=null && bookmark.getResourceUrl() != null ) {
				  // Unlike create and update, the delete key is made relative to the bookmark URL,
				  // not the folder URL.
				  String relBookmark = RelativeUriUtil.getRelativeUri(bookmark.getResourceUrl(), RelativeUriHelper.getBookmarkUrl());
				  removeActions.put(bookmark.getParentFolder(), relBookmark);
				  exchangeResponses.put(relBookmark, exchange.getResponse());
				}
			}

		}
		
		// Ends the timing under the label "empty" when no folder needs touching.
		if ( addActions.isEmpty() && removeActions.isEmpty() ) {
			// nothing to do
			perfLog.endTiming("empty");
			return;
		}
		
		// Removals are touched before additions. A folder present in both sets is touched twice,
		// once in each loop.
		perfLog.startTiming("stage2");

		// then actually touch the folders with new memberships based on referenced exchanges
		for (String folder : removeActions.keySet())
		{
			// Each folder is touched once per loop, however many bookmarks refer to it. A
			// GoneException is ignored, so a vanished folder does not stop the remaining folders.
			try {
				FolderParams folderParams = ((FolderParams)params.as(FolderParams.class)).setConceptUri(folder);
				IServiceResponse touchFolderResponse = IFolderService.TOUCH.create(folderParams).execute();
				debugTouchFolder(folder, "REMOVED ARTIFACT", touchFolderResponse);
			
			}
			catch(GoneException e) {
				//ignore
			}
		}
		
		for (String folder : addActions.keySet())
		{
			try {
				FolderParams folderParams = ((FolderParams)params.as(FolderParams.class)).setConceptUri(folder);
				IServiceResponse touchFolderResponse = IFolderService.TOUCH.create(folderParams).execute();
				debugTouchFolder(folder, "ADDED ARTIFACT", touchFolderResponse);
											
				// stuff the response information back into its corresponding exchange
				// this guy is the bookmark resourceUrl that added an associated membership to a parent folder.
				Collection<String> addList = addActions.get(folder);
				// Every bookmark added to this folder gets this folder's touch response as
				// crResponse on its own exchange response.
				for (String relUri : addList) {
					// get the exchange
					ServiceResponse sp = (ServiceResponse) exchangeResponses.get(relUri);
					// stuff the response back into the exchange
					sp.setProperty("crResponse", touchFolderResponse);									
				}									
				// stuff the response back into the top level response
				params.internalSetParameter("crResponse", touchFolderResponse);										
			}
			catch(GoneException e) {
				//ignore
			}
		}
		perfLog.endTiming();
	}

	/**
	 * Builds and logs the message only when debug is on. For example: "[POST PROCESS - ADDED
	 * ARTIFACT] Touched Parent Folder [f], new LastModified = [t]."
	 */
	private void debugTouchFolder(String currentParentFromStorage, String operation, IServiceResponse serviceResponse) {
		if (logger.isDebugEnabled()) {
			String updatedCurrParentTimestamp = serviceResponse.getLastModifiedTime();
			StringBuilder logMsg = new StringBuilder();
			logMsg.append("[POST PROCESS - ").append(operation).append("] ");
			logMsg.append("Touched Parent Folder [").append(currentParentFromStorage)
			  .append("], new LastModified = [").append(updatedCurrParentTimestamp)
			  .append("].");
			logger.debug(logMsg.toString());
		}
	}
	

	

}
