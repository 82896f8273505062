/*
 * Shows the signed-in user's work item queries in a grid: their own queries, shared queries
 * grouped into scope folders, or both, as chosen by a filter string read from the cache.
 * postCreate wires a grid viewer to a view model, adds a text filter box and subscribes to page
 * topics that start, force, reuse, clear or redisplay the loaded queries. refresh sends each
 * selected kind through a fetch method, which either reuses the DTO array kept from the last fetch
 * or asks the query service, and then through a show method that switches the busy, empty and grid
 * divs and rebuilds the model input. The shown flags, fLastShown, _scrollY and _isDeletePending
 * are shared by the topic listeners and these methods.
 */
package com.ibm.team.workitem.web.ui2.internal.grid.view.query;

import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dijit._Templated;
import com.ibm.jdojo.dijit._Widget;
import com.ibm.jdojo.dom.BrowserEnvironment;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.dom.HTMLTags;
import com.ibm.jdojo.dom.Window;
import com.ibm.jdojo.jazz.app.context;
import com.ibm.jdojo.jazz.ui.FilterBox;
import com.ibm.jdojo.lang.annotations.InitializeInPrototype;
import com.ibm.jdojo.repository.web.client.session.Session;
import com.ibm.jdojo.repository.web.rest.TeamRepositoryExceptionData;
import com.ibm.jdojo.repository.web.transport.ServiceResponseHandler;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSArrays;
import com.ibm.team.calm.foundation.web.client.ProcessClient;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntryVisitor;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelFunction;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelNavigator;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelUpdateFunction;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelUpdater;
import com.ibm.team.rtc.foundation.api.ui.tags.UnfilteredChildrenTag;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.GridViewer;
import com.ibm.team.rtc.foundation.web.ui.model.EntryUtils;
import com.ibm.team.rtc.foundation.web.ui.model.ViewModel;
import com.ibm.team.workitem.web.cache.internal.Cache;
import com.ibm.team.workitem.web.client.dtos.query.QueryDTO;
import com.ibm.team.workitem.web.client.dtos.query.ScopedQueriesDTO;
import com.ibm.team.workitem.web.client.internal.QueryClient;
import com.ibm.team.workitem.web.client.internal.WorkItemClient;
import com.ibm.team.workitem.web.ui.internal.QueryMessages;
import com.ibm.team.workitem.web.ui.internal.module.WindowContext;
import com.ibm.team.workitem.web.ui2.internal.grid.view.query.model.Element;
import com.ibm.team.workitem.web.ui2.internal.grid.view.query.model.Query;
import com.ibm.team.workitem.web.ui2.internal.grid.view.query.model.ScopeFolder;

public class QueryGrid extends _Widget implements _Templated {

	/**
	 * @see com.ibm.jdojo.dijit._Widget.postCreate
	 */
	public void postCreate() {
		super.postCreate();

		// create Grid UI components and initialize the Model
		this.fGridViewer = new GridViewer(new GridViewer.GridViewerAttrs(
				new QueryGridGadgetFactory(), new QueryTableStyle()));
		// The extra class is set on the viewer's own node so the grid can be styled apart from the
		// filter span placed beside it.
		dojo.addClass(this.fGridViewer.domNode, "grid");
		this.fViewModel = new ViewModel();
		this.fViewModel.setViewer(this.fGridViewer);
		this.fFilter = new QueryFilter();
		this.fViewModel.addFilter(this.fFilter);
		QueryGridTransformer gridTransformer = new QueryGridTransformer();
		this.fViewModel.setModelTransformer(gridTransformer);
		// The model starts empty; rows only appear once a refresh has fetched or reused queries.
		this.fViewModel.setInput(null);
		// The filter span is later inserted first in this same div, so hiding _queriesDiv hides
		// both the filter box and the grid.
		this.fGridViewer.placeAt(this._queriesDiv);

		// Runs after each model update: for every modified Query it updates the enclosing
		// ScopeFolder entry, and it collects modified entries tagged UnfilteredChildrenTag so they
		// can be expanded.
		this.fViewModel.addPostUpdateRunnable(
				new IViewModelUpdateFunction<Void,RuntimeException>() {
			@Override
			public Void run(final IViewModelUpdater updateAccessor)
					throws RuntimeException {
				final IViewModelNavigator navigator = updateAccessor.getEntryNavigator(true);
				final JSArray<IViewEntry<?>> toExpand = new JSArray<IViewEntry<?>>();
				updateAccessor.accept(new IViewEntryVisitor() {
					@Override
					public boolean visit(IViewEntry<?> entry) {
						// Only entries changed by this update are considered; unchanged rows keep
						// their parent folder and expand state as they are.
						if (updateAccessor.isModified(entry)) {
							if (EntryUtils.isType(entry,Query.class)) {
								IViewEntry<ScopeFolder> folder = navigator.parentEntryOfType(entry,ScopeFolder.class);
								if (folder != null) {
									updateAccessor.update(folder,null);
								}
							}
							if (entry.hasTag(UnfilteredChildrenTag.INSTANCE)) {
								toExpand.push(entry);
							}
						}
						// Returning true keeps the visitor walking the whole entry tree.
						return true;
					}
				},null);
				// Expansion is deferred until the update has finished, using the entries gathered
				// during the visit.
				updateAccessor.executeAfterUpdate(new IViewModelFunction(){
					public void run() {
						for(IViewEntry<?> entry : toExpand.toArray()) {
							QueryGrid.this.fViewModel.setEntryExpandState(entry,true);
						}
					}
				});
				return null;
			}
		}, false);

		var filterChangeListener = new FilterBox.IOnChange() {
			public void onChange(String filterValue) {
				// The null check guards against filter events arriving before fFilter exists; the
				// filter is re-applied to the current model without any new fetch.
				if (QueryGrid.this.fFilter != null) {
					QueryGrid.this.fFilter.setFilterCriteria(filterValue);
					QueryGrid.this.fViewModel.refreshFilters();
				}
			}
		};

		// create the filter box
		FilterBox.FilterBoxParameters filterParms = new FilterBox.FilterBoxParameters();
		filterParms.onChange = filterChangeListener;
		this.fFilterInput = new FilterBox (filterParms);
		// The span goes in as the first child of _queriesDiv, so the filter box sits above the
		// grid.
		HTMLElement filterSpan = (HTMLElement) dojo.create(HTMLTags.SPAN,
				new HTMLElement.HTMLElementAttrs().className("filter"),
				this._queriesDiv, dojo.Position.first);
		filterSpan.appendChild(this.fFilterInput.domNode);

		dojo.ITopicListener initListener = new dojo.ITopicListener() {
			public void topicInvoked(Object... arguments) {
				// Only the first initialize topic triggers a load; any later one is ignored so
				// queries are not fetched again.
				if (QueryGrid.this.fIsInitialized) {
					return;
				}
				QueryGrid.this.fIsInitialized = true;
				// The first load is forced, so both kinds are fetched from the server rather than
				// read from the DTO arrays.
				QueryGrid.this.refresh(true);
			}
		};
		// Every subscription is wrapped in a destroyable handle and added to handles so destroy
		// can remove it.
		var initHandle = new WindowContext.DestroyableSubscribeHandle();
		initHandle.subscribeHandle = dojo.subscribe("pageview/initializeQueries", this, initListener);
		JSArrays.push(handles, initHandle);

		var viewChangedHandle = new WindowContext.DestroyableSubscribeHandle();
		viewChangedHandle.subscribeHandle = dojo.subscribe("workitem/view/changed", this,"_clearRowHighlighting");
		JSArrays.push(handles, viewChangedHandle);

		// register for when queries are saved
		dojo.ITopicListener saveListener = new dojo.ITopicListener() {
			public void topicInvoked(Object... arguments) {
				// A save announced right after a delete is skipped once, since the delete listener
				// has already forced a refresh; the flag is then cleared so the next save
				// refreshes again.
				if (QueryGrid.this._isDeletePending) {
					QueryGrid.this._isDeletePending = false;
				} else {
					QueryGrid.this.refresh(true);
				}
			}
		};
		dojo.ITopicListener saveScrollListener = new dojo.ITopicListener() {
			public void topicInvoked(Object... arguments) {
				// The window's vertical scroll is recorded before the reload so the show methods
				// can scroll back to it once the rows are rebuilt.
				QueryGrid.this._scrollY = WindowContext.getScrollPoint().y;
				QueryGrid.this._isDeletePending = true;
				QueryGrid.this.refresh(true);
			}
		};
		var saveHandle = new WindowContext.DestroyableSubscribeHandle();
		saveHandle.subscribeHandle = dojo.subscribe("builder/postSave", this, saveListener);
		JSArrays.push(handles, saveHandle);
		var deleteHandle = new WindowContext.DestroyableSubscribeHandle();
		deleteHandle.subscribeHandle = dojo.subscribe("query/deleted", this, saveScrollListener);
		JSArrays.push(handles, deleteHandle);

		dojo.ITopicListener refreshListener = new dojo.ITopicListener() {
			public void topicInvoked(Object... arguments) {
				// A non-forced refresh reuses kept DTOs where present and fetches only the kinds
				// that have none.
				QueryGrid.this.refresh(false);
			}
		};
		var refreshHandle = new WindowContext.DestroyableSubscribeHandle();
		refreshHandle.subscribeHandle = dojo.subscribe("rtc/workitems/actions/refreshQueries", this,refreshListener);
		JSArrays.push(handles, refreshHandle);

		dojo.ITopicListener showListener = new dojo.ITopicListener() {
			public void topicInvoked(Object... arguments) {
				// Showing before the first initialize topic does nothing, so the initial forced
				// load is left to that topic.
				if (!QueryGrid.this.fIsInitialized)
					return;
				QueryGrid.this.refresh(false);
			}
		};
		var showHandle = new WindowContext.DestroyableSubscribeHandle();
		showHandle.subscribeHandle = dojo.subscribe("rtc/workitems/actions/showQueries", this,showListener);
		JSArrays.push(handles, showHandle);
		
		dojo.ITopicListener clearListener = new dojo.ITopicListener() {
			public void topicInvoked(Object... arguments) {
				// Clearing empties the model and resets the shown flags; the cached DTOs are kept, so a
				// later non-forced refresh can show them again without a fetch.
				QueryGrid.this.fViewModel.setInput(null);
				QueryGrid.this.fIsMyQueriesShown = false;
				QueryGrid.this.fIsSharedQueriesShown = false;
			}
		};
		var clearHandle = new WindowContext.DestroyableSubscribeHandle();
		clearHandle.subscribeHandle = dojo.subscribe("rtc/workitems/actions/clearQueries", this,clearListener);
		JSArrays.push(handles, clearHandle);
	}

	private WindowContext.IDestroyableHandle[] handles = new WindowContext.IDestroyableHandle[0];
	
	/**
	 * @see com.ibm.jdojo.dijit._Widget.destroy
	 */
	public void destroy(boolean preserveDom) {
		super.destroy(preserveDom);
		for (int i =0; i < handles.length; i++) {
			handles[i].destroy(preserveDom);
		}
		this.fGridViewer.destroy(preserveDom);
	}
	/**
	 * Reads the filter string stored under QUERY_FILTER_ID and fetches the kinds it names; for
	 * example "owned" fetches only the user's queries, "all" fetches both, and a missing value
	 * does nothing.
	 */
	public void refresh(boolean forceRefresh) {
		var filter = (String)Cache.getItem(QUERY_FILTER_ID);
		if (filter == null) return;
		if (filter == "all" || filter == "owned") _fetchMyQueries(forceRefresh);
		if (filter == "all" || filter == "shared") _fetchSharedQueries(forceRefresh);
	}
	public void _clearRowHighlighting() {
		if (this.fGridViewer != null) {
			dojo.publish("rtc/foundation/web/gridviewer/clearRowHighlighting");
		}
	}
	public void _onFilterChange () {
	}

	/**
	 * With forceRefresh false and DTOs already kept, the kept array is shown after a 250 ms
	 * timeout with forceRefresh still false, so the show step can skip rebuilding if the user's
	 * queries are already on screen.
	 */
	private void _fetchMyQueries(final boolean forceRefresh){
		if (!forceRefresh && this.fMyQueriesDTOs != null) {
			BrowserEnvironment.window.setTimeout(new Window.IDeferredRunnable(){
				public void run() {
					_showMyQueries(QueryGrid.this.fMyQueriesDTOs,forceRefresh);
				}
			}, 250);
			return;
		}
		// Before a request, only the busy label is visible and both the kept DTOs and the model
		// are cleared, so stale rows are never shown while waiting.
		this._busyLoadingDiv.style.display = "";
		this._queriesDiv.style.display = "none";
		this._noQueriesDiv.style.display = "none";
		this.fMyQueriesDTOs = null;
		this.fViewModel.setInput(null);

		ServiceResponseHandler.IServiceResponseCallback<QueryDTO[]> onSuccess = new ServiceResponseHandler.IServiceResponseCallback<QueryDTO[]>() {
			public void invoke(QueryDTO[] valueSet) {
				// The result is kept for later non-forced refreshes and shown with a forced
				// rebuild.
				QueryGrid.this.fMyQueriesDTOs = valueSet;
				_showMyQueries(valueSet, true);
			}
		};
		ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData> onFailure = new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() {
			public void invoke(TeamRepositoryExceptionData result) {
				// On failure an error is reported through the window context with the service
				// message as details.
				WindowContext.ParmsHandleError parms = new WindowContext.ParmsHandleError();
				parms.summaryMessage = "Error fetching queries";
				parms.detailsMessage = result.message;
				WindowContext.handleError(parms);
			}
		};
		var params = new WorkItemClient.ParmsGetAllValues();
		params.newWorkItem = "true";
		params.ids = new String[]{"workItemType"};
		var handler = new ServiceResponseHandler<QueryDTO[]>(onSuccess, onFailure);

		var parms = new QueryClient.ParmsGetQueriesForOwner();
		// Queries are requested for the authenticated contributor as owner.
		parms.ownerItemId = Session.getAuthenticatedContributor().itemId;
		QueryClient.getQueriesForOwner(parms, handler);
	}

	private void _fetchSharedQueries (final boolean forceRefresh) {
		if (!forceRefresh && this.fSharedQueriesDTOs != null) {
			BrowserEnvironment.window.setTimeout(new Window.IDeferredRunnable(){
				public void run() {
					_showSharedQueries(QueryGrid.this.fSharedQueriesDTOs,forceRefresh);
				}
			},250);
			return;
		}
		this._busyLoadingDiv.style.display = "";
		this._queriesDiv.style.display = "none";
		this._noQueriesDiv.style.display = "none";
		this.fSharedQueriesDTOs = null;
		this.fViewModel.setInput(null);

		ServiceResponseHandler.IServiceResponseCallback<ScopedQueriesDTO[]> onSuccess = new ServiceResponseHandler.IServiceResponseCallback<ScopedQueriesDTO[]>() {
			public void invoke(ScopedQueriesDTO[] valueSet) {
				// scope 1 sorts after the others, scope 3 before them, the rest by scope name
				JSArrays.sort(valueSet, new JSArrays.IComparator<ScopedQueriesDTO>() {
					public int compare(ScopedQueriesDTO f, ScopedQueriesDTO s) {
						if (f.scope == 1 || s.scope == 3){
							return 1;
						}
						if (s.scope == 1 ||
								f.scope == 3) {
							return -1;
						}
						if (f.scopeName.compareTo(s.scopeName) > 0){
							return 1;
						}
						return -1;
					}
				});
				QueryGrid.this.fSharedQueriesDTOs = valueSet;
				_showSharedQueries(valueSet, true);
			}
		};
		ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData> onFailure = new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() {
			public void invoke(TeamRepositoryExceptionData result) {
				WindowContext.ParmsHandleError parms = new WindowContext.ParmsHandleError();
				parms.summaryMessage = "Error fetching queries";
				parms.detailsMessage = result.message;
				WindowContext.handleError(parms);
			}
		};
		var params = new WorkItemClient.ParmsGetAllValues();
		params.newWorkItem = "true";
		params.ids = new String[]{"workItemType"};
		var handler = new ServiceResponseHandler<ScopedQueriesDTO[]>(onSuccess, onFailure);

		// Shared queries are requested for scope 1 with the contributor's item id, in the project
		// area taken from the app context, including parent scopes.
		var parms = new QueryClient.ParmsGetScopedQueries2();
		parms.scope = 1;
		parms.projectAreaItemId = ((ProcessClient.ProjectAreaDTO) context.get()).itemId;
		parms.scopeItemId = Session.getAuthenticatedContributor().itemId;
		parms.includeParentScopes = true;
		QueryClient.getScopedQueries2(handler, parms);
	}

	/**
	 * Switches the three divs and turns each QueryDTO into a Query row; a null array shows the
	 * no-queries label and clears the model instead.
	 */
	private void _showMyQueries(QueryDTO[] queryDTOs, boolean forceRefresh) {
		if (queryDTOs == null) {
			this._queriesDiv.style.display = "none";
			this._busyLoadingDiv.style.display = "none";
			this._noQueriesDiv.style.display = "";
			// fLastShown is set even when there is nothing to show, so a later call for the user's
			// queries with non-empty DTOs is not skipped by the check below.
			this.fLastShown = SHOW_MINE;
			this.fViewModel.setInput(null);
			return;
		}
		this._queriesDiv.style.display = "";
		this._noQueriesDiv.style.display = "none";
		this._busyLoadingDiv.style.display = "none";
		// A non-forced call leaves the model alone when the user's queries are already the last
		// thing shown; the divs above are still reset so the grid is visible.
		if (!forceRefresh && this.fLastShown == SHOW_MINE && this.fIsMyQueriesShown) {
			return;
		}
		this.fIsMyQueriesShown = true;
		this.fLastShown = SHOW_MINE;
		// An empty DTO array yields an empty grid, not the no-queries label.
		Element[] queries = new Element[0];
		if (queryDTOs != null){
			for (QueryDTO dto : queryDTOs) {
				JSArrays.push(queries,new Query(dto));
			}
		}
		this.fViewModel.setInput(queries);
		// A scroll position saved by the delete listener is restored once and then reset to 0, so
		// later refreshes do not jump.
		if (this._scrollY > 0){
			BrowserEnvironment.window.scrollTo(0,this._scrollY);
		}
		this._scrollY = 0;
	}

	/**
	 * Builds one ScopeFolder per scope DTO, in the sorted order, and adds that scope's queries
	 * beneath it; a scope with no query array still appears as an empty folder.
	 */
	private void _showSharedQueries(ScopedQueriesDTO[] scopeDTOs, boolean forceRefresh) {
		if (scopeDTOs == null) {
			this._queriesDiv.style.display = "none";
			this._busyLoadingDiv.style.display = "none";
			this._noQueriesDiv.style.display = "";
			this.fLastShown = SHOW_SHARED;
			this.fViewModel.setInput(null);
			return;
		}
		this._queriesDiv.style.display = "";
		this._noQueriesDiv.style.display = "none";
		this._busyLoadingDiv.style.display = "none";
		// Same skip rule as for the user's queries: with no forced refresh, a shared list already
		// shown is not rebuilt.
		if (!forceRefresh && this.fLastShown == SHOW_SHARED && this.fIsSharedQueriesShown) {
			return;
		}
		this.fIsSharedQueriesShown = true;
		this.fLastShown = SHOW_SHARED;
		Element[] rootFolders = new Element[0];
		if (scopeDTOs != null) {
			for (ScopedQueriesDTO scopeDTO : scopeDTOs) {
				ScopeFolder scopeFolder = new ScopeFolder(scopeDTO);
				JSArrays.push(rootFolders, scopeFolder);
				if (scopeDTO.queries == null) {
					continue;
				}
				for (QueryDTO queryDTO : scopeDTO.queries) {
					scopeFolder.addQuery(new Query(queryDTO));
				}
			}
		}
		this.fViewModel.setInput(rootFolders);
		// Unlike the user's queries, the scroll target is applied every time and _scrollY is not
		// reset here, so a value of 0 scrolls to the top.
		BrowserEnvironment.window.scrollTo(0,this._scrollY);
	}

	
	/**
	 * These strings are the values refresh compares the cached filter with, and the last two are
	 * what fLastShown holds.
	 */
	public static final String SHOW_ALL = "all";
	public static final String SHOW_MINE = "owned";
	public static final String SHOW_SHARED = "shared";
	public static final String QUERY_FILTER_ID = "com-ibm-team-workitem-query-filter";

	/**
	 * Read by the template's ${_messages...} placeholders to fill in the empty and busy labels.
	 */
	private Class<QueryMessages> _messages = QueryMessages.class;
	/**
	 * Null until a fetch succeeds, and set to null again at the start of each fetch; a non-null
	 * value lets non-forced refreshes skip the service call.
	 */
	private QueryDTO[] fMyQueriesDTOs;
	private ScopedQueriesDTO[] fSharedQueriesDTOs;
	private GridViewer fGridViewer;	
	private ViewModel fViewModel;
	private boolean fIsInitialized = false;
	private HTMLElement _queriesDiv;
	/**
	 * Set by the delete listener and read by the show methods; 0 means no saved position.
	 */
	private int _scrollY = 0;
	private boolean _isDeletePending = false;
	private HTMLElement _noQueriesDiv;
	private HTMLElement _busyLoadingDiv;
	private FilterBox fFilterInput;
	private boolean fIsMyQueriesShown = false;
	private boolean fIsSharedQueriesShown = false;
	/**
	 * Which list, SHOW_MINE or SHOW_SHARED, was last passed to the model; used with the shown
	 * flags to skip rebuilding.
	 */
	private String fLastShown;
	private QueryFilter fFilter;
	/**
	 * The attach points bind the three divs to the fields of the same names; the empty and busy
	 * divs start hidden.
	 */
	@InitializeInPrototype
	protected String templateString = "<div dojoAttachPoint='_contentDiv' class=\"com-ibm-team-workitem-web-ui-internal-QueryGrid\">"+
		"<div dojoAttachPoint='_noQueriesDiv' style='display:none' class='no-value-label'>${_messages.labelNoQueries}</div>" +
		"<div dojoAttachPoint='_busyLoadingDiv' style='display:none' class='no-value-label'>${_messages.busyLoading}</div>" +
		"<div dojoAttachPoint='_queriesDiv'></div></div>";
}
