package com.ibm.team.scm.web.ui.internal.view.browse;

import com.ibm.jdojo.base.ILoadHandler;
import com.ibm.jdojo.base.NodeList;
import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dijit.CheckedMenuItem;
import com.ibm.jdojo.dijit.Menu;
import com.ibm.jdojo.dijit._Templated;
import com.ibm.jdojo.dijit._Widget;
import com.ibm.jdojo.dijit.form.DropDownButton;
import com.ibm.jdojo.dojox.layout.ResizeHandle;
import com.ibm.jdojo.dom.BrowserEnvironment;
import com.ibm.jdojo.dom.HTMLAnchorElement;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.dom.HTMLTableCellElement;
import com.ibm.jdojo.dom.HTMLTableElement;
import com.ibm.jdojo.dom.HTMLTags;
import com.ibm.jdojo.dom.Node;
import com.ibm.jdojo.dom.events.Event;
import com.ibm.jdojo.dom.events.IEventHandler;
import com.ibm.jdojo.dom.events.UIEvent;
import com.ibm.jdojo.jazz.ui.MessageBox;
import com.ibm.jdojo.lang.IJSFunction;
import com.ibm.jdojo.lang.annotations.InitializeInPrototype;
import com.ibm.jdojo.lang.annotations.Inline;
import com.ibm.jdojo.lang.reflection.Functions;
import com.ibm.jdojo.lang.reflection.Undefined;
import com.ibm.jdojo.repository.web.rest.TeamRepositoryExceptionData;
import com.ibm.jdojo.repository.web.transport.ServiceResponseHandler;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSDate;
import com.ibm.jdojo.util.JSMap;
import com.ibm.jdojo.util.JSNumbers;
import com.ibm.jdojo.util.JSRegExp;
import com.ibm.jdojo.util.JSStrings;
import com.ibm.team.scm.web.client.internal.RichClient;
import com.ibm.team.scm.web.client.internal.ScmClient;
import com.ibm.team.scm.web.client.internal.nls.Messages;
import com.ibm.team.scm.web.client.util;
import com.ibm.team.scm.web.client.utilNative;
import com.ibm.team.scm.web.dtos.WorkspaceComponentStateDTO;
import com.ibm.team.scm.web.dtos.WorkspaceHistoryDTO;
import com.ibm.team.scm.web.dtos.WorkspaceHistoryEntryDTO;
import com.ibm.team.scm.web.richclienthooks.RichClientInvocationException;
import com.ibm.team.scm.web.ui.internal.page.ScmPageController;
import com.ibm.team.scm.web.ui.internal.view.browse.impl.RichClientUtils;
import com.ibm.team.scm.web.ui.internal.view.browse.impl.UriUtils;
import com.ibm.team.scm.web.ui.internal.widgets.DateRangeWidget;
import com.ibm.team.scm.web.ui.internal.widgets.UserSelectionWidget;
import com.ibm.team.scm.web.ui.internal.widgets.WorkspaceHistoryTableItem;
import com.ibm.team.scm.web.ui.internal.widgets.WorkspaceHistoryTree;

/**
 * Shows the operation history of a workspace, with column filters and paging.
 */

public class WorkspaceHistoryView extends _Widget implements _Templated {

	public static String filterModifiedMarker = " *"; //$NON-NLS-1$;
	public static String filterUnmodifiedMarker = "&nbsp;&nbsp;"; //$NON-NLS-1$;

	public static class ResponseHandler extends ServiceResponseHandler<WorkspaceHistoryDTO> {
		@Inline("new @{com.ibm.team.repository.web.transport.ServiceResponseHandler}({'onSuccess': ${onSuccess}, 'onFailure': ${onFailure}}, 'onSuccess', 'onFailure')")
		public ResponseHandler(ServiceResponseHandler.IServiceResponseCallback<WorkspaceHistoryDTO> onSuccess,
				ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData> onFailure) {
			super(onSuccess, onFailure);
		}
	}

	public static class WorkspaceHistoryViewParams extends _Widget._WidgetParameters {
		public ContextView.ContentParams content;
		public ScmPageController controller;
		public String previousPage;
		public String nextPage;
	}

	@InitializeInPrototype
	private String templatePath = dojo.moduleUrl("com.ibm.team.scm.web", "ui/internal/view/browse/templates/WorkspaceHistoryView.html"); //$NON-NLS-1$ //$NON-NLS-2$

	// The root element of the table we are rendering
	private HTMLTableElement viewTable;

	// The header row holding the column filter controls
	private HTMLElement sectionHeading;

	// The element we will render the history tree in
	private HTMLElement treeContainer;

	// The next/prev page links
	private HTMLElement pagingControl;

	// A flag to indicate whether we are currently showing a page that contains the most recent changes.
	private boolean showingMostRecent = false;

	private String previousPageToken = null;

	private static final String TAB_NAME = "operation_history"; //$NON-NLS-1$

	private static final String WORKSPACE_ID_TAG = "workspaceId"; //$NON-NLS-1$
	private static final String PREVIOUS_PAGE_TAG = "previous"; //$NON-NLS-1$
	private static final String DIRECTION_ASCENDING = "asc"; //$NON-NLS-1$
	private static final String DIRECTION_DESCENDING = "desc"; //$NON-NLS-1$
	private static final String COMPONENT_ID_TAG = "componentId"; //$NON-NLS-1$
	private static final String CHECKINS_TAG = "checkins"; //$NON-NLS-1$
	private static final String PIXELS = "px"; //$NON-NLS-1$

	private static final int DEFAULT_PAGE_SIZE = 25;
	private static final int DEFAULT_RICH_CLIENT_PAGE_SIZE = 100;

	private Messages messages = utilNative.messages;
	private WorkspaceHistoryTree historyTree;

	/* The content parameters specified by the Page */
	private ContextView.ContentParams content;

	/* Controller for Page - can be null */
	private ScmPageController controller;

	/* The filter control elements */
	private JSArray<ColumnFilterButton> filterButtons = new JSArray<ColumnFilterButton>();
	private DateRangeWidget dateRangeWidget;
	private JSDate beforeTime;
	private JSDate afterTime;
	private UserSelectionWidget userSelectionWidget;
	private CheckedMenuItem includeCheckinsMenuItem;
	private boolean includeCheckins = false;

	public WorkspaceHistoryView(WorkspaceHistoryViewParams params) {
		new RichClient().installConsoleDelegates();
		this.content = params.content;
		this.controller = params.controller;
	}

	public void showWidget(ContextView.ContentParams content) {
		this.content = content;
		initializeFilters();
		dojo.addOnLoad(new ILoadHandler() {
			public void onLoad() {
				try {
					RichClientUtils.getRichClientSupport().ready();
				} catch (RichClientInvocationException e) {
					RichClientUtils.showError(e.getExceptionData());
				}
			}
		});
		refresh();
	}

	private void initializeFilters() {
		String includeTag = UriUtils.getHashValue(CHECKINS_TAG);
		includeCheckins = util.hasValue(includeTag) && includeTag.toUpperCase().equals("TRUE"); //$NON-NLS-1$
		// The widgets are created once and reused across hash changes; only the checkins flag is
		// reread each time.
		if (!util.hasValue(dateRangeWidget)) {
			dateRangeWidget = new DateRangeWidget();
			dateRangeWidget.setApplyChangesImmediately(false);
			dateRangeWidget.setApplyDateCallback(new DateRangeWidget.IOnApplyDateChanges() {
				public void onApplyDateRange(JSMap<String> updates, JSDate beforeTime, JSDate afterTime) {
					onDateChange(updates, beforeTime, afterTime);
				}
			});
			// The initial bounds come from the widget's current state, which can hold dates from
			// the URL.
			this.afterTime = dateRangeWidget.getCurrentAfterTime();
			this.beforeTime = dateRangeWidget.getCurrentBeforeTime();
		}
		if (!util.hasValue(userSelectionWidget)) {
			userSelectionWidget = new UserSelectionWidget();
			userSelectionWidget.setApplyChangesCallback(new UserSelectionWidget.IOnApplyChanges() {
				public void onApplyUserSelection(JSMap<String> updates) {
					applyFilterUpdates(updates, false);
				}
			});
		}
	}

	private void updateFilters() {
		if (util.hasValue(includeCheckinsMenuItem)) {
			String includeTag = UriUtils.getHashValue(CHECKINS_TAG);
			includeCheckins = util.hasValue(includeTag) && includeTag.toUpperCase().equals("TRUE"); //$NON-NLS-1$
			if (util.hasValue(includeCheckinsMenuItem)) {
				includeCheckinsMenuItem.set("checked", includeCheckins);
			}
		}
		if (util.hasValue(dateRangeWidget)) {
			dateRangeWidget.updateTimes();
		}
		if (util.hasValue(userSelectionWidget)) {
			userSelectionWidget.update();
		}
	}

	@Override
	public void postCreate() {
		super.postCreate();
		if (BrowserEnvironment.window.location.href.indexOf("firebug=true") != -1) { //$NON-NLS-1$
			// enable firebug when requested in the url
			new RichClient().enableFireBug();
		}

		String hashId = UriUtils.getHashValue(WORKSPACE_ID_TAG);
		String pageToken = UriUtils.getHashValue("nextPage"); //$NON-NLS-1$
		String direction = UriUtils.getHashValue("direction"); //$NON-NLS-1$
		String componentId = UriUtils.getHashValue(COMPONENT_ID_TAG);
		String maxResults = UriUtils.getHashValue("maxResults"); //$NON-NLS-1$

		// Only a workspaceId in the hash subscribes to hash changes; otherwise the view shows the
		// content passed in by the page.
		if (hashId != null) {
			dojo.subscribe("/dojo/hashchange", this, "onHashChanged"); //$NON-NLS-1$ //$NON-NLS-2$
			ContextView.ContentParams content = new ContextView.ContentParams();
			content.contextItemId = hashId;
			content.contextType = "com.ibm.team.scm.Workspace"; //$NON-NLS-1$
			content.nextPage = pageToken;
			content.direction = direction;
			content.componentId = componentId;
			content.maxResults = maxResults;
			showWidget(content);
		} else if (util.hasValue(this.content)) {
			showWidget(this.content);
		}
	}

	@Override
	public void destroy(boolean preserveDom) {
		clear();
		for (ColumnFilterButton button : filterButtons.toArray()) {
			button.destroyRecursive(preserveDom);
		}
		// Set to null after the buttons are destroyed; the view must not be refreshed after
		// destroy.
		filterButtons = null;
		super.destroy(preserveDom);
	}

	/**
	 * Empties the tree container, which also removes an error message shown there, then clears the
	 * paging links and destroys the tree.
	 */
	protected void clear() {
		dojo.empty(treeContainer);
		clearTree();
	}

	private void clearTree() {
		dojo.empty(pagingControl);
		if (util.hasValue(historyTree)) {
			historyTree.destroy(Undefined.BOOLEAN());
			historyTree = null;
		}
	}

	/**
	 * The error replaces the history; the message box cannot be closed, so it stays until the next
	 * refresh clears it.
	 */
	private void onError(TeamRepositoryExceptionData error) {
		clear();
		MessageBox.ShowMessageParams params = new MessageBox.ShowMessageParams();
		params.type = MessageBox.Type.Error;
		params.summary = error.message;
		params.closable = false;
		MessageBox messageBox = new MessageBox();
		treeContainer.appendChild(messageBox.domNode);
		messageBox.showMessage(params);
	}

	private void onHashChanged() {
		String hashId = UriUtils.getHashValue(WORKSPACE_ID_TAG);
		String pageToken = UriUtils.getHashValue("nextPage"); //$NON-NLS-1$
		String direction = UriUtils.getHashValue("direction"); //$NON-NLS-1$
		String componentId = UriUtils.getHashValue(COMPONENT_ID_TAG);
		String maxResults = UriUtils.getHashValue("maxResults"); //$NON-NLS-1$

		if (hashId != null) {
			clear();
			ContextView.ContentParams content = new ContextView.ContentParams();
			content.contextItemId = hashId;
			content.contextType = "com.ibm.team.scm.Workspace"; //$NON-NLS-1$
			content.nextPage = pageToken;
			content.direction = direction;
			content.componentId = componentId;
			content.maxResults = maxResults;
			showWidget(content);
		}
	}

	private IEventHandler<UIEvent> onResizeHandler = new IEventHandler<UIEvent>() {
		@Override
		public void handle(UIEvent event) {
			_resizeColumns(null, -1);
		}
	};

	private static final int CELL_PADDING = 7;
	private static final int OPERATION_INITIAL_WIDTH = 300;
	private static final int DATE_INITIAL_WIDTH = 160;
	private static final int CONTRIBUTOR_INITIAL_WIDTH = 140;

	private int getColumnsWidth(final NodeList columnHeaders) {
		int columnsWidth = 0;
		for (int i = 0; i < columnHeaders.length; i++) {
			columnsWidth += ((HTMLElement) columnHeaders.get(i)).offsetWidth;
		}
		return columnsWidth;
	}

	/*
	 * First, set the height of the view, unless we are shown within a controller. Secondly, set the width of the
	 * table, which is the larger of the sum of the column widths and the view width less room for a scroll bar.
	 */
	private void _resizeView(final NodeList columnHeaders) {
		if (!util.hasValue(controller)) {
			/* don't set the height if we are in the context of a controller, such as the editor */
			domNode.style.height = (BrowserEnvironment.window.innerHeight - 4) + PIXELS;
		}
		final NodeList headers = util.hasValue(columnHeaders) ? columnHeaders : dojo.query("th.section-heading-cell", sectionHeading); //$NON-NLS-1$
		int columnsWidth = getColumnsWidth(headers);
		/* minus 10px for vertical scroll bar */
		final int browserWidth = domNode.offsetWidth - 10;
		// The table takes the larger of the summed header widths and the view width less 10px. For
		// example, headers of 300, 140 and 160 (600 total) in an 800px view give 790px.
		viewTable.style.width = (columnsWidth > browserWidth ? columnsWidth : browserWidth) + PIXELS;
	}

	/*
	 * Sets the individual widths of the cells containing labels after columns are resized, so that the labeled
	 * elements can be truncated by setting the width of the bounding 'div'. Cells in the first column are indented
	 * by their depth in the tree.
	 */
	private void _resizeColumns(HTMLElement droppedNode, final int columnIdx) {
		final HTMLElement root = treeContainer;
		final NodeList columnHeaders = dojo.query("th.section-heading-cell", sectionHeading); //$NON-NLS-1$
		_resizeView(columnHeaders);
		if (columnHeaders != null && columnHeaders.length > 0) {
			// The 7px cell padding is taken once off the total for labels that span columns;
			// single-column labels take it off each header width.
			final int columnsWidth = getColumnsWidth(columnHeaders) - CELL_PADDING;
			dojo.Iterator<HTMLElement> iterator = new dojo.Iterator<HTMLElement>() {
				@Override
				public void apply(final HTMLElement parent, final int i, final HTMLElement[] array) {
					Node cell = parent.parentNode;
					// It might be that the new child of the dropped node (e.g. WorkspaceHistoryTableItem)
					// is not yet placed in the DOM. Don't adjust node in this case.
					if (cell == null || cell.parentNode == null) {
						return;
					}
					// The index counts all previous sibling nodes, text nodes included, so it
					// matches the header index only while row cells have no text nodes between
					// them.
					final int idx = WorkspaceHistoryView.this.getIndexInParent(cell);
					int newColumnWidth = ((HTMLElement) columnHeaders.get(idx)).offsetWidth - CELL_PADDING;
					int offset = WorkspaceHistoryView.this.getOffset(cell, idx);
					// A label spanning two columns gets the whole table width minus padding and
					// indent, not the width of a single header.
					if (parent.getAttribute("colspan") == "2") { //$NON-NLS-1$ //$NON-NLS-2$
						parent.style.width = (columnsWidth - offset) + PIXELS;
					} else {
						parent.style.width = (newColumnWidth - offset) + PIXELS;
					}
				}
			};
			// For example, columnIdx 1 gives "td:nth-child(2).history-tree-table-cell > div"
			// because nth-child counts from 1; -1 matches every column.
			String s = "td" + (columnIdx > -1 ? ":nth-child(" + (columnIdx + 1) + ")" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			s += ".history-tree-table-cell > div"; //$NON-NLS-1$
			dojo.query(s, droppedNode != null ? droppedNode : root).forEach(iterator);
			// A column other than the first changes the total width, so first-column labels that
			// span both columns are resized again.
			if (columnIdx > 0) {
				// finally, set the spanned label element to the width of all columns
				s = "td:first-child.history-tree-table-cell > div[colspan]"; //$NON-NLS-1$
				dojo.query(s, droppedNode != null ? droppedNode : root).forEach(iterator);
			}
		}
	}

	/*
	 * If the column index is greater than 0, return 0 offset, otherwise return the depth indent (1 depth == 15px).
	 */
	private int getOffset(final Node cell, final int idx) {
		if (idx > 0) {
			return 0;
		}
		// aria-level sets the indent, 15px per level; level 2 gives 30px. A missing or non-numeric
		// level gives no indent.
		String rowIdxString = ((HTMLElement) cell.parentNode).getAttribute("aria-level");//$NON-NLS-1$
		int indentLevel = JSNumbers.parseInt(rowIdxString);
		if (!JSNumbers.isNaN(indentLevel) && indentLevel > -1) {
			return (indentLevel * 15);
		}
		return 0;
	}

	/*
	 * This method will return the position of a given node amongst its siblings (e.g. the '1st', '2nd' etc'). This is
	 * typically used to establish the column index from a tree or table cell (e.g., 'td', 'div' etc').
	 */
	private int getIndexInParent(final Node node) {
		int idx = 0;
		Node previousSibling = node;
		while (previousSibling.previousSibling != null) {
			previousSibling = previousSibling.previousSibling;
			idx++;
		}
		return idx;
	}

	public void refresh() {
		clear();
		// The template has not been attached yet, so there is nothing to render into.
		if (!util.hasValue(sectionHeading)) {
			return;
		}
		if (util.hasValue(dateRangeWidget) && util.hasValue(userSelectionWidget)) {
			updateFilters();
			if (!util.hasValue(controller)) {
				// Indicate we are in the rich client context so we can style the header appropriately
				dojo.addClass(domNode, "rich"); //$NON-NLS-1$
				// include operating system classes
				if (util.isWindows()) {
					dojo.addClass(domNode, "windows"); //$NON-NLS-1$
				} else if (util.isMac()) {
					dojo.addClass(domNode, "mac"); //$NON-NLS-1$
				} else if (util.isUnix()) {
					dojo.addClass(domNode, "linux"); //$NON-NLS-1$
				}
			}
			dojo.connect(BrowserEnvironment.window, "onresize", new IEventHandler<UIEvent>() {
				@Override
				public void handle(UIEvent event) {
					_resizeView(null);
				}
			});

			// Header cells are created only once. Later refreshes only relabel the buttons, so
			// filterButtons keeps exactly three entries, in column order: operation, contributor,
			// date.
			if (sectionHeading.hasChildNodes()) {
				for (ColumnFilterButton button : filterButtons.toArray()) {
					button.updateFilterLabel();
				}
			} else {
				/* Create and append the header row with column controls */
				sectionHeading.appendChild(createOperationHeader());
				sectionHeading.appendChild(createUserHeader());
				sectionHeading.appendChild(createDateHeader());
			}

			final ScmClient.ParmsGetWorkspaceHistory args = new ScmClient.ParmsGetWorkspaceHistory();
			args.workspaceId = content.contextItemId;
			if (util.hasValue(content.maxResults)) {
				// maxResults comes from the URL hash as text; a non-numeric value parses to NaN
				// and is passed on as is.
				args.maxResultSize = JSNumbers.parseInt(content.maxResults);
			} else {
				args.maxResultSize = RichClientUtils.haveRichClient() ? DEFAULT_RICH_CLIENT_PAGE_SIZE : DEFAULT_PAGE_SIZE;
			}
			// An absent token is sent as an empty string, which requests the first page.
			args.pageToken = util.hasValue(content.nextPage) ? content.nextPage : ""; //$NON-NLS-1$
			args.includeCheckins = includeCheckins;
			// set user filters
			if (util.hasValue(userSelectionWidget.getUser())) {
				args.userFilter = new String[] {userSelectionWidget.getUser()};
			}

			// set date filter based on paging direction
			if (util.hasValue(content.direction) && content.direction.equals(DIRECTION_ASCENDING)) {
				// ascending
				args.startTime = util.hasValue(afterTime) ? afterTime.getTime() : 0;
				args.endTime = util.hasValue(beforeTime) ? beforeTime.getTime() : 0;
			} else {
				// descending
				args.startTime = util.hasValue(beforeTime) ? beforeTime.getTime() : 0;
				args.endTime = util.hasValue(afterTime) ? afterTime.getTime() : 0;
			}
			args.pagingDirection = util.hasValue(content.direction) ? content.direction : ""; //$NON-NLS-1$
			args.componentFilter = util.hasValue(content.componentId) ? new String[] {content.componentId} : new String[] {};

			getWorkspaceHistory(args, new ServiceResponseHandler.IServiceResponseCallback<WorkspaceHistoryDTO>() {
				@Override
				public void invoke(WorkspaceHistoryDTO dto) {
					// The view is rebuilt only when the page has entries; otherwise it either
					// resets paging or clears the tree and links.
					if (util.hasValue(dto.historyEntries) && dto.historyEntries.length > 0) {
						_displayHistory(dto, content.componentId, true);
					}
					// a user filtered page came back empty: reset paging to the start
					else if (util.hasValue(args.userFilter) && util.hasValue(args.pageToken)) {
						applyFilterUpdates(new JSMap<String>(), true);
					}
					// no history to show
					else {
						clearTree();
					}
				}
			});
			// Widths are set for the header right away; tree rows arriving later are resized
			// through the tree's resize handler.
			_resizeColumns(null, -1);
		}
	}

	/* define the label provider for the column filter buttons */
	private static interface IFilterLabelProvider extends IJSFunction {
		public String getFilterLabel();
	}

	private static class ColumnFilterButtonParameters extends DropDownButton.DropDownButtonParameters {
		public IFilterLabelProvider labelProvider;
	}

	private static class ColumnFilterButton extends DropDownButton {

		private IFilterLabelProvider labelProvider;

		public ColumnFilterButton(ColumnFilterButtonParameters parameters, Node srcNodeRef) {
			super(parameters, srcNodeRef);
			this.labelProvider = parameters.labelProvider;
		}

		public void updateFilterLabel() {
			if (null != labelProvider) {
				this.set("label", labelProvider.getFilterLabel()); //$NON-NLS-1$
			}
		}
	}

	private HTMLElement createOperationHeader() {
		CheckedMenuItem.CheckedMenuItemAttrs attrs = new CheckedMenuItem.CheckedMenuItemAttrs(messages.WorkspaceHistory_IncludeCheckins);
		attrs.onChange = new CheckedMenuItem.IChangeCallback() {
			public void invoke(boolean newChecked) {
				// The check avoids a hash update when the checked state is set to the value it
				// already has.
				if (newChecked != includeCheckins) {
					includeCheckins = newChecked;
					JSMap<String> updates = new JSMap<String>();
					// A null value removes the key from the hash, so "unchecked" is never written
					// out.
					updates.put(CHECKINS_TAG, includeCheckins ? "true" : null); //$NON-NLS-1$
					applyFilterUpdates(updates, false);
				}
			}
		};
		attrs.checked = includeCheckins;
		includeCheckinsMenuItem = new CheckedMenuItem(attrs);

		Menu menu = new Menu();
		menu.addChild(includeCheckinsMenuItem);

		IFilterLabelProvider labelProvider = new IFilterLabelProvider() {
			@Override
			public String getFilterLabel() {
				String includeTag = UriUtils.getHashValue(CHECKINS_TAG);
				return getColumnLabel(messages.WorkspaceHistoryView_OperationColumn,
						util.hasValue(includeTag) && includeTag.toUpperCase().equals("TRUE")); //$NON-NLS-1$
			}
		};

		ColumnFilterButtonParameters params = new ColumnFilterButtonParameters();
		params.iconClass("stream-history-filterIcon"); //$NON-NLS-1$
		params.labelProvider = labelProvider;
		params.label = labelProvider.getFilterLabel();
		params.dropDown = menu;
		ColumnFilterButton button = new ColumnFilterButton(params, null);
		button.startup();

		filterButtons.push(button);

		dojo.addClass(menu.domNode, "com-ibm-team-scm-WorkspaceHistoryView"); //$NON-NLS-1$
		
		// The "section-heading-cell" class is what the resize queries select header cells by, so
		// all three headers must keep it.
		HTMLTableCellElement result = (HTMLTableCellElement)util.createElement(HTMLTags.TH, new String[] { null, "section-heading-cell" });
		// the width to establish initial spacing among columns. It is a magic number that facilitates initial column layout.
		if (util.hasValue(controller)) {
			// if we are not the rich client, set to 2x (default is too narrow)
			result.style.width = OPERATION_INITIAL_WIDTH * 2 + PIXELS;

		} else {
			result.style.width = OPERATION_INITIAL_WIDTH + PIXELS;
		}
		result.appendChild(button.domNode);
		// wire up 'resize' to update column widths
		addResizeHandle(result, new IEventHandler<Event>() {
			public void handle(Event event) {
				// Each header passes its own index, 0 to 2, matching its cell position in the
				// header row.
				_resizeColumns(null, 0);
			}
		});
		return result;
	}

	/* Attach a ResizeHandler to a column header element */
	private void addResizeHandle(final HTMLTableCellElement headerColumn, IEventHandler<Event> resizeHandle) {
		ResizeHandle.ResizeHandleParams resizeHandleParams = new ResizeHandle.ResizeHandleParams();
		resizeHandleParams.activeResize = true;
		resizeHandleParams.intermediateChanges = true;
		resizeHandleParams.minHeight = 20;
		resizeHandleParams.maxHeight = 20;
		resizeHandleParams.resizeAxis = ResizeHandle.ResizeAxis.X;
		resizeHandleParams.targetContainer = headerColumn;
		ResizeHandle rh = new ResizeHandle(resizeHandleParams);
		rh.placeAt(headerColumn);
		dojo.connect(rh, "onResize", resizeHandle);
	}

	private String contributor = null;

	private HTMLElement createUserHeader() {

		IFilterLabelProvider labelProvider = new IFilterLabelProvider() {
			@Override
			public String getFilterLabel() {
				return getColumnLabel(messages.WorkspaceHistoryView_ContributorColumn, userSelectionWidget.isFiltered());
			}
		};

		ColumnFilterButtonParameters params = new ColumnFilterButtonParameters();
		params.iconClass("stream-history-filterIcon"); //$NON-NLS-1$
		params.dropDown = userSelectionWidget;
		params.labelProvider = labelProvider;
		params.label = labelProvider.getFilterLabel();
		ColumnFilterButton button = new ColumnFilterButton(params, null);
		button.startup();
		filterButtons.push(button);
		HTMLTableCellElement result = (HTMLTableCellElement) util.createElement(HTMLTags.TH, new String[] { null, "section-heading-cell" });
		// the width to establish initial spacing among columns. It is a magic number that facilitates initial column layout.
		result.style.width = CONTRIBUTOR_INITIAL_WIDTH + PIXELS;
		result.appendChild(button.domNode);
		// wire up 'resize' to update column widths
		addResizeHandle(result, new IEventHandler<Event>() {
			public void handle(Event event) {
				_resizeColumns(null, 1);
			}
		});
		return result;
	}

	private HTMLElement createDateHeader() {
		IFilterLabelProvider labelProvider = new IFilterLabelProvider() {
			@Override
			public String getFilterLabel() {
				return getColumnLabel(messages.WorkspaceHistoryView_DateColumn, dateRangeWidget.isFiltered());
			}
		};
		ColumnFilterButtonParameters params = new ColumnFilterButtonParameters();
		params.iconClass("stream-history-filterIcon"); //$NON-NLS-1$
		params.dropDown = dateRangeWidget;
		params.labelProvider = labelProvider;
		params.label = labelProvider.getFilterLabel();
		ColumnFilterButton button = new ColumnFilterButton(params, null);
		button.startup();
		filterButtons.push(button);
		HTMLTableCellElement result = (HTMLTableCellElement) util.createElement(HTMLTags.TH, new String[] { null, "section-heading-cell" });
		// the width to establish initial spacing among columns. It is a magic number that facilitates initial column layout.
		result.style.width = DATE_INITIAL_WIDTH + PIXELS;
		result.appendChild(button.domNode);
		// wire up 'resize' to update column widths
		addResizeHandle(result, new IEventHandler<Event>() {
			public void handle(Event event) {
				_resizeColumns(null, 2);
			}
		});
		return result;
	}

	/**
	 * Filtered columns get " *"; unfiltered ones get two non-breaking spaces so the label width
	 * stays about the same.
	 */
	private String getColumnLabel(String columnName, boolean filtered) {
		if (filtered) {
			return columnName + filterModifiedMarker;
		} else {
			return columnName + filterUnmodifiedMarker;
		}
	}

	protected void onDateChange(JSMap<String> updates, JSDate beforeTime, JSDate afterTime) {
		this.beforeTime = beforeTime;
		this.afterTime = afterTime;
		applyFilterUpdates(updates, true);
	}

	/**
	 * Only the page holding the most recent changes can receive new entries at its top; older
	 * pages are left unchanged. With no tree, or an empty one, a full refresh is done instead.
	 */
	public void update() {
		if (historyTree == null || historyTree.getChildren().length == 0) {
			// we have no history items to find an update to
			refresh();
			return;
		}
		if (!showingMostRecent) {
			return;
		}
		updateFilters();
		// The first child is the newest entry shown. Its date becomes the page token and the
		// direction is ascending, so the server returns only entries newer than what is already
		// displayed.
		WorkspaceHistoryTableItem refItem = (WorkspaceHistoryTableItem) historyTree.getChildren()[0];
		ScmClient.ParmsGetWorkspaceHistory args = new ScmClient.ParmsGetWorkspaceHistory();
		args.workspaceId = content.contextItemId;
		// The page size is always the default here; a maxResults value from the hash is ignored
		// for incremental updates.
		args.maxResultSize = RichClientUtils.haveRichClient() ? DEFAULT_RICH_CLIENT_PAGE_SIZE : DEFAULT_PAGE_SIZE;
		args.pageToken = JSNumbers.toString(refItem.historyEntryDTO.date);
		args.pagingDirection = DIRECTION_ASCENDING;
		// Ascending paging runs from the "after" bound to the "before" bound, the reverse of the
		// descending case in refresh(); 0 means that bound is not set.
		args.startTime = util.hasValue(afterTime) ? afterTime.getTime() : 0;
		args.endTime = util.hasValue(beforeTime) ? beforeTime.getTime() : 0;
		args.includeCheckins = includeCheckins;
		args.componentFilter = util.hasValue(content.componentId) ? new String[] {content.componentId} : new String[] {};
		if (util.hasValue(userSelectionWidget.getUser())) {
			args.userFilter = new String[] {userSelectionWidget.getUser()};
		}

		getWorkspaceHistory(args, new ServiceResponseHandler.IServiceResponseCallback<WorkspaceHistoryDTO>() {
			@Override
			public void invoke(WorkspaceHistoryDTO dto) {
				// cull entry already in the history
				if (util.hasValue(historyTree) && historyTree.getChildren().length > 0) {
					WorkspaceComponentStateDTO state = ((WorkspaceHistoryTableItem) historyTree.getChildren()[0]).historyEntryDTO.state;
					WorkspaceHistoryEntryDTO[] entries = dto.historyEntries;
					if (entries != null) {
						for (int i = 0; i < entries.length; i++) {
							if (entries[i].state.equals(state)) {
								// Setting the length in place shortens dto.historyEntries itself,
								// so the display below sees the culled array. A match at index 0
								// leaves it empty, and nothing is displayed.
								truncate(entries, i);
								break;
							}
						}
					}
				}
				if (dto.historyEntries != null && dto.historyEntries.length > 0) {
					// topLevel is false, so the existing tree is kept and paging links are not
					// rebuilt; new entries are inserted from index 0, above the existing ones, in
					// response order.
					_displayHistory(dto, content.componentId, false);
				}
				// A previous page means still newer entries exist, so update() runs again and
				// fetches from the new top entry until the newest page is reached.
				if (util.hasValue(dto.previousPage)) {
					update();
				}
			}
		});
	}

	private void getWorkspaceHistory(ScmClient.ParmsGetWorkspaceHistory params, ServiceResponseHandler.IServiceResponseCallback<WorkspaceHistoryDTO> callback) {
		ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData> errback = new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() {
			@Override
			public void invoke(TeamRepositoryExceptionData dto) {
				onError(dto);
			}
		};

		// Called before each request so that calls inside the rich client go through its
		// networking.
		RichClientUtils.hookRichClientNetworking();

		ScmClient.getWorkspaceHistory(new ResponseHandler(callback, errback), params);
	}

	/* Create a workspace history tree and populate it with data from DTO */
	private void _displayHistory(WorkspaceHistoryDTO root, String componentId, boolean topLevel) {
		if (!util.hasValue(sectionHeading)) {
			return;
		}
		// A top-level call replaces the whole tree; an update adds to the existing tree, or
		// creates one if none exists yet.
		if (topLevel || historyTree == null) {
			if (historyTree != null) {
				clearTree();
			}
			historyTree = new WorkspaceHistoryTree();
			historyTree.setResizeHandler(new WorkspaceHistoryTree.IResizeHandler() {
				@Override
				public void resize(HTMLElement droppedNode) {
					_resizeColumns(droppedNode, -1);
				}
			});
			historyTree.setUpdateHandler(new WorkspaceHistoryTree.IUpdateHandler() {
				@Override
				public void updateView() {
					update();
				}
			});
			historyTree.selection = "multi"; //$NON-NLS-1$
			historyTree.setComponentId(componentId);
			dojo.place(historyTree.domNode, treeContainer);
		}
		if (util.hasValue(root.historyEntries)) {
			int insertIdx = 0;
			// Rendering is switched off while children are added and switched back on once all are
			// in place.
			historyTree.setRefresh(false);
			for (WorkspaceHistoryEntryDTO childEntry : root.historyEntries) {
				WorkspaceHistoryTableItem itemNode = new WorkspaceHistoryTableItem(new WorkspaceHistoryTableItem.HistoryTreeTableItemParameters(childEntry));
				historyTree.addChild(itemNode, insertIdx++);
			}
			// enable rendering of history items
			historyTree.setRefresh(true);
		}
		if (topLevel) {
			addPageNavigation(root.nextPage, root.previousPage, componentId);
		}
	}

	/* Create an 'previous/next' page navigation controls */
	private void addPageNavigation(String nextPage, String previousPage, String componentId) {
		// indicate whether we are showing the most recent page of results
		showingMostRecent = !util.hasValue(previousPage);

		// Kept so that a later filter change during ascending paging can continue from this token;
		// see applyFilterUpdates.
		previousPageToken = previousPage;

		// When there is neither a next nor a previous page, no paging bar is added at all.
		if (util.hasValue(nextPage) || util.hasValue(previousPage)) {
			HTMLElement children = util.createElement(HTMLTags.DIV, new String[] { null, "paging-navigation" });
			// The links are, in order: most recent (descending, token cleared), previous
			// (ascending from the previous token), next (descending from the next token). A link
			// without a token is rendered as inactive text.
			children.appendChild(buildElement(previousPage, messages.StreamWorkspaceView_76, componentId, DIRECTION_DESCENDING, true));
			children.appendChild(BrowserEnvironment.window.document.createTextNode(messages.StreamWorkspaceView_21));
			children.appendChild(buildElement(previousPage, messages.StreamWorkspaceView_58, componentId, DIRECTION_ASCENDING, false));
			children.appendChild(BrowserEnvironment.window.document.createTextNode(messages.StreamWorkspaceView_21));
			children.appendChild(buildElement(nextPage, messages.StreamWorkspaceView_59, componentId, DIRECTION_DESCENDING, false));
			pagingControl.appendChild(children);
		}
	}

	/* build the urls that initialize the filter state of the page */
	private HTMLElement buildElement(String pageToken, String label, String componentId, String direction, boolean isMostRecent) {
		if (!util.hasValue(pageToken)) {
			return util.createElement(HTMLTags.SPAN, new String[] { label, "inactiveLink" });
		} else {
			// if we are going to the most recent results, explicitly clear the pageToken
			if (isMostRecent) {
				pageToken = null;
			}
			HTMLAnchorElement result = (HTMLAnchorElement) util.createElement(HTMLTags.A, new String[] { label });
			if (!util.hasValue(controller)) {
				/* without a controller, link to the hash of the current page */
				StringBuilder b = new StringBuilder("#"); //$NON-NLS-1$
				
				if (BrowserEnvironment.window.location.search.indexOf("debug=true") > -1) { //$NON-NLS-1$
					b = new StringBuilder("?debug=true#"); //$NON-NLS-1$
				}
				result.href = buildURL(b.toString(), content.contextItemId, componentId, pageToken, direction, content.maxResults);
			} else {
				if (util.hasValue(componentId)) {
					result.href = util.getBrowseComponentOperationHistoryURI(content.contextItemId, componentId, TAB_NAME,
							content.oslc_configuration, pageToken, direction, content.maxResults);
				} else {
					result.href = util.getBrowseWorkspaceURI(content.contextItemId, TAB_NAME, content.oslc_configuration, pageToken,
							direction, content.maxResults);
				}
			}
			/* Adjust the target url to include all active filters */
			adjustFilterSettings(result);
			return result;
		}
	}

	/* build the url */
	private String buildURL(String base, String workspace, String componentId, String token, String direction, String maxResults) {
		// The result looks like "#workspaceId=<id>" followed by the optional keys from
		// util.makeKey in a fixed order: component, maxResults, nextPage, direction.
		String result = base + WORKSPACE_ID_TAG + "=" + workspace; //$NON-NLS-1$
		if (util.hasValue(componentId)) {
			result += util.makeKey(COMPONENT_ID_TAG, componentId);
		}
		if (util.hasValue(maxResults)) {
			result += util.makeKey("maxResults", maxResults);
		}
		if (util.hasValue(token)) {
			result += util.makeKey("nextPage", token); //$NON-NLS-1$
		}
		// Descending is the default direction, so it is left out of the hash; only "asc" is
		// written.
		if (util.hasValue(direction) && !direction.equals(DIRECTION_DESCENDING)) {
			result += util.makeKey("direction", direction); //$NON-NLS-1$
		}
		return result;
	}

	private void adjustFilterSettings(HTMLAnchorElement anchorElement) {
		// get the hash portion of the url
		String hash = JSStrings.replace(getAnchorHash(anchorElement), new JSRegExp("^\\#"), ""); //$NON-NLS-1$ //$NON-NLS-2$
		hash = _adjustFilterHash(hash);
		setAnchorHash(anchorElement, hash);
	}

	@Inline("${anchor}.hash")
	private native String getAnchorHash(HTMLAnchorElement anchor);

	@Inline("${anchor}.hash = ${hash}")
	private native void setAnchorHash(HTMLAnchorElement anchor, String hash);

	private String _adjustFilterHash(String hashString) {
		// set checkin state in url
		String includeTag = UriUtils.getHashValue(CHECKINS_TAG);
		// The checkins flag is copied from the current hash into the link, or removed from it when
		// absent, so following a paging link keeps the same filter state instead of whatever the
		// link was built with.
		if (util.hasValue(includeTag)) {
			hashString = UriUtils.updateQueryNotationString(hashString, CHECKINS_TAG, includeTag);
		} else {
			hashString = UriUtils.removeQueryString(hashString, CHECKINS_TAG);
		}
		hashString = dateRangeWidget.adjustUrlHash(hashString);
		hashString = userSelectionWidget.adjustUrlHash(hashString);
		return hashString;
	}

	public IJSFunction getAdjustFilterFunction() {
		return Functions.getFunction(this, "_adjustFilterHash"); //$NON-NLS-1$
	}

	private void applyFilterUpdates(JSMap<String> updates, boolean fromStartPage) {
		// Changing dates, or an empty user-filtered page, restarts paging from the newest entries
		// by removing both paging keys from the hash.
		if (fromStartPage) {
			// if we are applying filters back to initial start state, clear all paging info
			updates.put("nextPage", null); //$NON-NLS-1$
			updates.put("direction", null); //$NON-NLS-1$
		} else if (util.hasValue(previousPageToken) && util.hasValue(content.direction) && content.direction.equals(DIRECTION_ASCENDING)) {
			// When paging ascending, continue from the previous page token in descending order so that no
			// history items are skipped.
			updates.put("direction", null); //$NON-NLS-1$
			updates.put("nextPage", previousPageToken); //$NON-NLS-1$
		}
		// Updating the hash fires the hashchange subscription from postCreate, which reloads the
		// view; this method does not query the server itself.
		UriUtils.applyUpdatesToHash(updates);
	}

	@Inline("${array}.length = ${newLength}")
	private native void truncate(Object[] array, int newLength);
}
