/*
 * Renders one workspace history entry as a tree table row, and fetches the entry's operation
 * description from the server to build child rows the first time the row expands. The constructor
 * tags the row type and fills a static map, shared by all rows, from operation codes to label
 * templates. update adds a placeholder "fetching" child plus the operation, contributor and date
 * cells. Expanding the row calls runGetOperationDescription, whose success callback
 * _displayDescription swaps the placeholder for source workspace links, a snapshot row,
 * per-component rows with their baseline and change set rows, truncation notes and an
 * inaccessible-components note. Context menus and double-click navigation hang off these rows, and
 * RichClientUtils.haveRichClient() decides which URLs and widgets they use.
 */
package com.ibm.team.scm.web.ui.internal.widgets;

import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dijit.MenuSeparator;
import com.ibm.jdojo.dijit.popup;
import com.ibm.jdojo.dom.BrowserEnvironment;
import com.ibm.jdojo.dom.HTMLAnchorElement;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.dom.HTMLLabelElement;
import com.ibm.jdojo.dom.HTMLTableCellElement;
import com.ibm.jdojo.dom.HTMLTags;
import com.ibm.jdojo.dom.Location;
import com.ibm.jdojo.dom.events.AnimationEvent;
import com.ibm.jdojo.dom.events.IEventHandler;
import com.ibm.jdojo.dom.events.MouseEvent;
import com.ibm.jdojo.jazz.ui.Menu;
import com.ibm.jdojo.jazz.ui.MenuItem;
import com.ibm.jdojo.jazz.ui.tree.AbstractItem;
import com.ibm.jdojo.jazz.util.Html;
import com.ibm.jdojo.jazz.util.date;
import com.ibm.jdojo.lang.IJSFunction;
import com.ibm.jdojo.lang.JSConstants;
import com.ibm.jdojo.lang.annotations.Inline;
import com.ibm.jdojo.lang.annotations.Overload;
import com.ibm.jdojo.lang.reflection.Undefined;
import com.ibm.jdojo.repository.web.rest.TeamRepositoryExceptionData;
import com.ibm.jdojo.repository.web.transport.ServiceResponseHandler;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSDate;
import com.ibm.jdojo.util.JSMap;
import com.ibm.jdojo.util.JSNumbers;
import com.ibm.jdojo.util.JSSet;
import com.ibm.jdojo.util.JSStrings;
import com.ibm.team.rtc.foundation.web.util.JsonIO;
import com.ibm.team.scm.web.client.internal.ScmClient;
import com.ibm.team.scm.web.client.internal.nls.Messages;
import com.ibm.team.scm.web.client.util;
import com.ibm.team.scm.web.client.utilNative;
import com.ibm.team.scm.web.dtos.BaselineDTO;
import com.ibm.team.scm.web.dtos.ChangeSetDTO;
import com.ibm.team.scm.web.dtos.ChangeSetPlusDTO;
import com.ibm.team.scm.web.dtos.ComponentOperationDescriptionDTO;
import com.ibm.team.scm.web.dtos.ContributorDTO;
import com.ibm.team.scm.web.dtos.ReasonDTO;
import com.ibm.team.scm.web.dtos.SnapshotDTO;
import com.ibm.team.scm.web.dtos.WorkspaceComponentStateDTO;
import com.ibm.team.scm.web.dtos.WorkspaceDTO;
import com.ibm.team.scm.web.dtos.WorkspaceHistoryEntryDTO;
import com.ibm.team.scm.web.dtos.WorkspaceOperationDescriptionDTO;
import com.ibm.team.scm.web.ui.internal.view.browse.impl.RichClientUtils;

public class WorkspaceHistoryTableItem extends TableItem {

	/**
	 * Marker values that may appear in an entry's details array; getLabelString replaces them with
	 * localized inaccessible component or baseline text before substitution.
	 */
	private static final String INACCESSIBLE_ITEM =	"scm.inaccessible.item"; //$NON-NLS-1$

	private static final String INACCESSIBLE_BASELINE = "scm.inaccessible.baseline"; //$NON-NLS-1$

	/**
	 * Path segments that getItemURL places after the web application root and before an item id
	 * when it builds rich client item links.
	 */
	private static final String CHANGESET_URL_SEGMENT =	"/resource/itemOid/com.ibm.team.scm.ChangeSet/"; 					 //$NON-NLS-1$

	private static final String BASELINESET_URL_SEGMENT = "/resource/itemOid/com.ibm.team.scm.BaselineSet/"; 				 //$NON-NLS-1$

	private static final String WORKSPACE_URL_SEGMENT =	"/resource/itemOid/com.ibm.team.scm.Workspace/";  				 //$NON-NLS-1$

	/**
	 * Query parameter names getItemURL uses to carry the workspace, component and state ids, in
	 * that order.
	 */
	private static final String WORKSPACE_TYPE		  =	"Workspace"; 													 //$NON-NLS-1$

	private static final String COMPONENT_TYPE		  =	"Component"; 													 //$NON-NLS-1$

	private static final String STATE_TYPE			  =	"State"; 														 //$NON-NLS-1$

	/**
	 * Item types given to child rows so that menu functions and expandFirstChild can tell rows
	 * apart; CHANGESET_GROUP_ITEM is also set on the entry row itself for close-change-set
	 * entries.
	 */
	public static final String BASELINE_ITEM		  =   "baseline";       												 //$NON-NLS-1$

	public static final String BASELINE_SET_ITEM	  =   "baselineSet"; 												 //$NON-NLS-1$

	public static final String COMPONENT_ITEM		  =	"component";														 //$NON-NLS-1$

	public static final String CHANGESET_GROUP_ITEM	  = "changeSetGroup";												 //$NON-NLS-1$

	/**
	 * Keys read from a component's parsed additionalDetailsJSON. The three truncated keys hold
	 * counts of items left out, which addTruncatedNode shows. CHANGE_SET_STATES holds a map whose
	 * keys are state ids that isCurrent treats as not current.
	 */
	private static final String TRUNCATED_ADDED_CHANGES = "truncated.added.changes"; 								 //$NON-NLS-1$

	private static final String TRUNCATED_REMOVED_CHANGES = "truncated.removed.changes"; 							 //$NON-NLS-1$

	private static final String TRUNCATED_REMOVED_BASELINES = "truncated.removed.baselines"; 						 //$NON-NLS-1$

	private static final String CHANGE_SET_STATES = "cs.states"; 													 //$NON-NLS-1$

	private static Messages messages = utilNative.messages;

	/**
	 * Filled lazily by the first constructor call and then reused by every instance. Each value
	 * holds a single-component template at index SINGLE_OPS and, optionally, a multi-component
	 * template at PLURAL_OPS.
	 */
	private static JSMap<String[]> operationStrings = null;

	private static final int SINGLE_OPS = 0;

	private static final int PLURAL_OPS = 1;

	/**
	 * Constructor arguments are passed as a plain object with one dto key, as the Inline template
	 * shows, so the constructor body stays empty.
	 */
	public static class HistoryTreeTableItemParameters extends AbstractItem.AbstractItemParameters {

		@Inline("{dto: ${dto}}")
		public HistoryTreeTableItemParameters(WorkspaceHistoryEntryDTO dto) {
		}

		public WorkspaceHistoryEntryDTO dto;

	}

	/**
	 * Callback to execute following the expansion/retrieval operation of a TreeTableItem
	 *
	 */
	public static interface IPostRunCallback extends IJSFunction {
		void run();
	}

	/**
	 * Set to true just before the description request is sent and never reset, so each row issues
	 * at most one request, even after a failure.
	 */
	private boolean requestedDetails; // has asked for  details for this item

	/**
	 * Placeholder child labelled as fetching. While it is non-null the details have not been
	 * shown; setExpanded and runGetOperationDescription need it present before they start a fetch.
	 * It is cleared when the description arrives or an error is shown.
	 */
	private TableItem fetchingElement;

	/**
	 * Div holding the operation label. Once it is non-null, the row's cells exist, and update does
	 * not add them again.
	 */
	private HTMLElement operationElement;

	public static final String MENU_SEPARATOR = "MENU_SEPARATOR"; //$NON-NLS-1$

	public WorkspaceHistoryEntryDTO historyEntryDTO;

	/**
	 * Last description received; _displayDescription reads its component descriptions and
	 * inaccessible component count after storing it.
	 */
	private WorkspaceOperationDescriptionDTO entryDescriptionDTO;

	/**
	 * Stores the entry, marks close-change-set entries as change set groups so menus can treat
	 * them like one, and builds the shared operation label map on first use.
	 */
	public WorkspaceHistoryTableItem(HistoryTreeTableItemParameters param) {
		super(param);
		requestedDetails = false;
		historyEntryDTO = param.dto;
		if ("CLOSE_CHANGE_SET".equals(historyEntryDTO.operation)) { //$NON-NLS-1$
			setItemType(CHANGESET_GROUP_ITEM);
		}
		// Only the first instance builds the map; later rows reuse the same templates. Entries
		// with one template use it for both single and multi-component entries.
		if (operationStrings == null) {
			operationStrings = new JSMap<String[]>();
			// Define the operation strings to be used for each operation
			// Note, some strings have multiple (two) versions. One is for single component locations, the other for multi-component locations
			// Elements with a single-element array will use that string in both single and multi-component locations
			operationStrings.put("ACCEPT",                new String[]{messages.WorkspaceHistory_AcceptedChanges, messages.WorkspaceHistory_AcceptedChangesInComponents}); //$NON-NLS-1$
			operationStrings.put("ACCEPT_COMBINED",        new String[]{messages.WorkspaceHistory_AcceptedChanges, messages.WorkspaceHistory_AcceptedChangesInComponents}); //$NON-NLS-1$
			operationStrings.put("DELIVER",               new String[]{messages.WorkspaceHistory_DeliveredChanges, messages.WorkspaceHistory_DeliveredChangesInComponents}); //$NON-NLS-1$
			operationStrings.put("DELIVER_COMBINED",       new String[]{messages.WorkspaceHistory_DeliveredChanges, messages.WorkspaceHistory_DeliveredChangesInComponents}); //$NON-NLS-1$
			operationStrings.put("ADD_COMPONENT",         new String[]{messages.WorkspaceHistory_AddedComponent, messages.WorkspaceHistory_AddedNComponents}); //$NON-NLS-1$
			operationStrings.put("REPLACE_COMPONENT",     new String[]{messages.WorkspaceHistory_ReplacedComponent, messages.WorkspaceHistory_ReplacedNComponents}); //$NON-NLS-1$
			operationStrings.put("REMOVE_COMPONENT",      new String[]{messages.WorkspaceHistory_RemovedComponent, messages.WorkspaceHistory_RemovedNComponents}); //$NON-NLS-1$
			operationStrings.put("DISCARD",               new String[]{messages.WorkspaceHistory_DiscardedChanges, messages.WorkspaceHistory_DiscardedChangesInComponents}); //$NON-NLS-1$
			operationStrings.put("DISCARD_BASIS",         new String[]{messages.WorkspaceHistory_DiscardedBasisSummary, messages.WorkspaceHistory_DiscardedBasisInComponentsSummary}); //$NON-NLS-1$
			operationStrings.put("SUSPEND",               new String[]{messages.WorkspaceHistory_SuspendedComponent, messages.WorkspaceHistory_SuspendNComponents}); //$NON-NLS-1$
			operationStrings.put("RESUME",                new String[]{messages.WorkspaceHistory_ResumedComponent, messages.WorkspaceHistory_ResumedNComponents}); //$NON-NLS-1$
			operationStrings.put("CLOSE_CHANGE_SET",      new String[]{messages.WorkspaceHistory_ClosedChangeSets, messages.WorkspaceHistory_ClosedChangeSetNComponents}); //$NON-NLS-1$
			operationStrings.put("CREATE_BASELINE",       new String[]{messages.WorkspaceHistory_CreatedBaseline, messages.WorkspaceHistory_CreatedBaselineNComponents}); //$NON-NLS-1$
			// getLabelString picks the second snapshot template when the entry has no details, not
			// when more than one component is affected.
			operationStrings.put("CREATE_BASELINE_SET",   new String[]{messages.WorkspaceHistory_CreatedSnapshot, messages.WorkspaceHistory_CreatedSnapshotUnknown}); //$NON-NLS-1$
			operationStrings.put("CREATE_CHANGE_SET",     new String[]{ messages.WorkspaceHistory_CreatedChangeSet }); //$NON-NLS-1$
			operationStrings.put("RELOCATE_CHANGES",      new String[]{ messages.WorkspaceHistory_RelocateChanges }); //$NON-NLS-1$
			operationStrings.put("CREATE_CHANGE_SET_STREAM",     new String[]{ messages.WorkspaceHistory_CreatedChangeSet }); //$NON-NLS-1$
			operationStrings.put("IMPORT_CHANGE_SET",     new String[]{ messages.WorkspaceHistory_ImportedChangeSet }); //$NON-NLS-1$
			operationStrings.put("CREATE_POST_IMPORT_BASELINE",     new String[]{ messages.WorkspaceHistory_PostImportBaseline }); //$NON-NLS-1$
			operationStrings.put("COMMIT",     new String[]{ messages.WorkspaceHistory_CommitChangeSet, messages.WorkspaceHistory_CommitChangeSetNComponents }); //$NON-NLS-1$
			operationStrings.put("MOVE_WITH_HISTORY",     new String[]{ messages.WorkspaceHistory_CrossComponentMove, messages.WorkspaceHistory_CrossComponentMove }); //$NON-NLS-1$
			operationStrings.put("CREATE_PORT",          		   new String[]{ messages.WorkspaceHistory_CreatePort, messages.WorkspaceHistory_CreatePortNComponents }); //$NON-NLS-1$
			operationStrings.put("PORT_ABORT",					   new String[]{ messages.WorkspaceHistory_PortAbort, messages.WorkspaceHistory_PortAbortNComponents }); //$NON-NLS-1$
			operationStrings.put("COMPLETE_PORT",          		   new String[]{ messages.WorkspaceHistory_CompletePort, messages.WorkspaceHistory_CompletePortNComponents }); //$NON-NLS-1$
			operationStrings.put("COMMIT_SUBCOMPONENT_DATA", new String[]{messages.WorkspaceHistory_CommitSubComponentChanges}); //$NON-NLS-1$
			// For ROLLBACK, getLabelString first turns the first detail, a millisecond timestamp,
			// into a formatted date.
			operationStrings.put("ROLLBACK",              new String[]{messages.WorkspaceHistory_RollbackComponentToDate, messages.WorkspaceHistory_RollbackToDate}); //$NON-NLS-1$
			operationStrings.put("REPLACE_WORKSPACE",     new String[]{ messages.WorkspaceHistory_ReplacedWorkspace }); //$NON-NLS-1$
			operationStrings.put("REPLACE_STREAM",        new String[]{ messages.WorkspaceHistory_ReplacedStream }); //$NON-NLS-1$

		}
	}

	/**
	 * The cast holds only when the owning tree is a WorkspaceHistoryTree; every tree call in this
	 * class relies on it.
	 */
	private WorkspaceHistoryTree getWorkspaceHistoryTree() {
		return (WorkspaceHistoryTree) tree;
	}

	@Override
	public void postCreate() {
		super.postCreate();
		// Adds the styling class to the row once its DOM node exists.
		dojo.addClass(this.domNode, "history-tree-table"); //$NON-NLS-1$
	}

	@Override
	protected void update() {
		// The placeholder makes the row expandable before any details exist. It is appended after
		// any existing children and is skipped once details have been requested.
		if (!requestedDetails && fetchingElement == null) {
			fetchingElement = createTableItem(util.createElement(HTMLTags.LABEL, messages.WorkspaceHistory_fetching));
			addChild(fetchingElement, getChildren().length);
		}

		// Guard so repeated update calls do not add duplicate cells. createOperationElement sets
		// operationElement, and the cells are added as operation, contributor, then date.
		if (operationElement == null) {
			dojo.addClass(domNode, "history-tree-table-row"); //$NON-NLS-1$
			addHTMLElement(createOperationElement());
			addHTMLElement(createContributorAndDateElement(historyEntryDTO.contributor, historyEntryDTO.date));
			hookContextMenu(this);
		}
	}

	/**
	 * The context menu is wired only when a rich client is detected. The handler makes sure the
	 * row is selected, builds the menu for the current selection, and then suppresses the
	 * browser's own menu.
	 */
	private void hookContextMenu(final AbstractItem item) {
		if (RichClientUtils.haveRichClient()) {
			dojo.connect(item.domNode, "oncontextmenu", new IEventHandler<MouseEvent>() { //$NON-NLS-1$
			@Override
			public void handle(MouseEvent event) {
				selectOnRightClick(item);
				openContextMenu(event);
				event.preventDefault();
			}});

		}
	}

	/**
	 * Right-clicking a row that is already part of the selection keeps the whole selection, so the
	 * menu acts on every selected row. Otherwise the selection becomes just the clicked row.
	 */
	private void selectOnRightClick(AbstractItem targetItem){
		boolean found = false;

		for (AbstractItem selectedItem : tree.getSelection()) {
			if (selectedItem == targetItem) {
				found = true;
			}
		}

		if (!found) {
			tree.setSelection(targetItem);
		}
	}

	/**
	 * Builds a new Menu on every right click from the tree's menu items, each filtered and
	 * labelled against the current selection. If no item is visible, nothing opens and
	 * dojo.stopEvent is not called.
	 */
	private void openContextMenu(MouseEvent event){


		AbstractItem[] selection = getWorkspaceHistoryTree().getSelection();

		JSArray<HistoryMenuItem<AbstractItem>> menuItems = getWorkspaceHistoryTree().getMenuItems();

		final Menu menu = new Menu();

		for (int i = 0; i < menuItems.length; i++) {
			HistoryMenuItem<AbstractItem> menuItem = menuItems.get(i);
			// A null visibleFunction means the item is always shown.
			if(menuItem.visibleFunction == null || menuItem.visibleFunction.isVisible(selection)){

				String label = menuItem.label;
				// The MENU_SEPARATOR sentinel label becomes a separator, and its label and enabled
				// functions are ignored.
				if (MENU_SEPARATOR.equals(label)) {
					menu.addChild(new MenuSeparator());
				} else {
					if(menuItem.labelFunction != null){
						label = menuItem.labelFunction.getLabel(selection);
					}
					MenuItem.JazzMenuItemAttrs attrs = new MenuItem.JazzMenuItemAttrs(label);
					// An item is disabled only when it has an enabledFunction and that function
					// rejects the selection; without one it stays enabled.
					attrs.disabled = (menuItem.enabledFunction != null && !menuItem.enabledFunction.isEnabled(selection));
					attrs.iconClass = menuItem.iconClass;
					attrs.onClick =  menuItem.onClick;
					menu.addChild(new MenuItem(attrs));
				}
			}
		}
		if(menu.hasChildren()){
			dojo.stopEvent(event);

			// The focused element is captured before the popup takes focus so that onClose can
			// give focus back to it.
			final HTMLElement activeElement = (HTMLElement)dojo.doc.activeElement;

			popup.IPopupCallback closeCallback = new popup.IPopupCallback() {
				@Override
				public void run() {
					popup.close(menu);
				}
			};

			// The menu is placed around the element that received the right click. Execute and
			// cancel both close the popup, which then triggers onClose.
			popup.PopupArgs popupArgs = new popup.PopupArgs().popup(menu).around((HTMLElement)(Object)event.target);
			popupArgs.onExecute = closeCallback;
			popupArgs.onCancel = closeCallback;
		    // The menu is destroyed on close because a new one is built for each right click.
		    // Without this, every menu ever opened would stay alive.
		    popupArgs.onClose = new popup.IPopupCallback() {

		    	@Override
		    	public void run() {
		    		menu.destroyRecursive();
		    		if(activeElement != null){
		    			activeElement.focus();
		    		}
		    	}
		    };

			dojo.addClass(menu.domNode, "com-ibm-team-scm-WorkspaceHistoryView");

			// Losing focus, for example by clicking elsewhere, also closes the popup.
			dojo.connect(menu, "onBlur", new IEventHandler<AnimationEvent>(){ //$NON-NLS-1$
				public void handle(AnimationEvent evt) {
					popup.close(menu);
				};
			});

			popup.open(popupArgs);

			// Focus moves into the menu after it opens so that onBlur can fire when the user
			// leaves it.
			menu.focus();
		}
	}

	/**
	 * Wraps the label from getLabelString in a div, stores that div in operationElement, and
	 * returns the enclosing table cell.
	 */
	private HTMLElement createOperationElement() {
		operationElement = util.createElement(HTMLTags.DIV, getLabelString());
		HTMLTableCellElement element = (HTMLTableCellElement)util.createElement(HTMLTags.TD, null, "history-tree-table-cell"); //$NON-NLS-1$
		element.appendChild(operationElement);
		return element;
	}

	/**
	 * Returns two cells, contributor first and date second. With a rich client the contributor is
	 * a plain name label; otherwise util builds the contributor element. The timestamp is
	 * milliseconds passed to JSDate and formatted through date.formatDif.
	 */
	private HTMLElement[] createContributorAndDateElement(ContributorDTO contributor, long timestamp) {
		HTMLTableCellElement contributorCell = (HTMLTableCellElement)util.createElement(HTMLTags.TD, null, "history-tree-table-cell"); //$NON-NLS-1$
		HTMLTableCellElement dateCell = (HTMLTableCellElement)util.createElement(HTMLTags.TD, null, "history-tree-table-cell"); //$NON-NLS-1$

		HTMLElement contributorDiv = util.createElement(HTMLTags.DIV);

		if (RichClientUtils.haveRichClient()) {
			contributorDiv.appendChild(util.createElement(HTMLTags.LABEL, contributor.name));
		} else {
			contributorDiv.appendChild(util.createContributorElement(contributor));
		}

		String dateString = date.formatDif(new JSDate(timestamp), true, false);
		HTMLElement dateElement = util.createElement(HTMLTags.DIV, dateString);

		contributorCell.appendChild(contributorDiv);
		dateCell.appendChild(dateElement);
		return new HTMLElement[] { contributorCell, dateCell };
	}

	/**
	 * Starts the fetch only on the change from collapsed to expanded, and only before details have
	 * been requested while the placeholder still exists. The fetch is asynchronous, so the row
	 * first expands showing the placeholder.
	 */
	@Override
	public void setExpanded(boolean expanded) {
		final boolean expanding = expanded && !isExpanded();
		if (expanding && !requestedDetails && fetchingElement != null) {
			runGetOperationDescription(null, false);
		}
		super.setExpanded(expanded);
	}

	/**
	 * Run the RPC to get the operation descriptions. When the information is
	 * retrieved, add nodes to the table item for each set of description
	 * information. If an error occurs, display a failure message.
	 *
	 * @param postRunCallback
	 * @param always
	 */
	void runGetOperationDescription(final IPostRunCallback postRunCallback, final boolean always){
		// If a request was already made or the placeholder is gone, no new request is sent. In
		// that case the callback runs at once only when always is true. For example, calling with
		// always false after the details are shown does nothing.
		if(!requestedDetails && fetchingElement != null){
			requestedDetails = true;
			ServiceResponseHandler.IServiceResponseCallback<WorkspaceOperationDescriptionDTO> callback = new ServiceResponseHandler.IServiceResponseCallback<WorkspaceOperationDescriptionDTO>() {
				@Override
				public void invoke(WorkspaceOperationDescriptionDTO descriptionDTO) {
					// Responses are acted on only while treeTableItem still has a value.
					// postRunCallback runs after a successful display and is not run on error.
					if (util.hasValue(treeTableItem)) {
						_displayDescription(descriptionDTO);
						if (util.hasValue(postRunCallback)) {
							postRunCallback.run();
						}
					}
				}
			};
			ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData> errorCallback = new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() {
				@Override
				public void invoke(TeamRepositoryExceptionData error) {
					if (util.hasValue(treeTableItem)) {
						onError(error);
					}
				}
			};
			ServiceResponseHandler<WorkspaceOperationDescriptionDTO> handler = new ServiceResponseHandler<WorkspaceOperationDescriptionDTO>(callback, errorCallback);
			// The request is keyed by the entry's workspace component state.
			ScmClient.ParmsGetOperationDescription parms = new ScmClient.ParmsGetOperationDescription(historyEntryDTO.state);

			// hookRichClientNetworking is called right before the request is issued.
			RichClientUtils.hookRichClientNetworking();

			ScmClient.getOperationDescription(handler, parms);
		} else if (always && util.hasValue(postRunCallback)){
			postRunCallback.run();
		}
	}


	/**
	 * Replaces the placeholder with a label built from the fetchFailed template. The server
	 * message is unescaped, and an empty string is used when it is missing. requestedDetails stays
	 * true, so collapsing and expanding again does not retry.
	 */
	protected void onError(TeamRepositoryExceptionData error) {

		if (fetchingElement != null) {
			removeChild(fetchingElement, false);
			fetchingElement = null;
		}

		String exceptionMessage = ""; //$NON-NLS-1$

		if (util.hasValue(error.message)) {
			exceptionMessage = Html.unescape(error.message);
		}
		String errorMessage = JSStrings.substitute(messages.WorkspaceHistory_fetchFailed, exceptionMessage);

		HTMLElement newElement = util.createElement(HTMLTags.LABEL, errorMessage);

		addChild(createTableItem(newElement), Undefined.INT());
	}

	/**
	 * Delete the fetchingElement and add item for each operation description
	 * information. Also need to expand the first child of the tree.
	 *
	 * @param descriptionDTO
	 */
	protected void _displayDescription(WorkspaceOperationDescriptionDTO descriptionDTO) {
		// The description is stored before the guard, so a late response still updates
		// entryDescriptionDTO even when nothing is rendered.
		entryDescriptionDTO = descriptionDTO;
		// Renders only while the placeholder is still the first child. After onError has run, or
		// once details are shown, fetchingElement is null and the first child differs, so the
		// method returns.
		if (getChildren()[0] != fetchingElement) {
			return;
		}
		// detect whether fetching element had focus
		boolean wasFocused = ((WorkspaceHistoryTree) tree).getFocusedItem() == fetchingElement;
		// detect whether fetching element was selected
		boolean wasSelected = ((WorkspaceHistoryTree) tree).deselectItem(fetchingElement);

		removeChild(fetchingElement, false);
		fetchingElement = null;

		((WorkspaceHistoryTree) tree).setRefresh(false);

		// Children are added in a fixed order: source workspace lines, the snapshot row, component
		// content, then the inaccessible note.
		JSArray<HTMLElement> descriptionElements = createDescriptionElement(descriptionDTO);

		if (descriptionElements.length > 0) {
			for(HTMLElement element : (HTMLElement[]) descriptionElements.toArray()){
				addChild(createTableItem(element), Undefined.INT());
			}
		}

		// Add snapshot info, if a snapshot was created
		createSnapshotElement(descriptionDTO);

		// Add entry for each component
		ComponentOperationDescriptionDTO [] componentDescriptions = entryDescriptionDTO.componentDescriptions;
		if (componentDescriptions != null) {

			/* If the operation is on only one component change
			 * the location where the operation is pointing to on
			 * the tree and add the children directly to the operation
			 * node instead of a new node */
			if(componentDescriptions.length != 1 || entryDescriptionDTO.inaccessibleComponents != 0){
				for (ComponentOperationDescriptionDTO dto : componentDescriptions) {
					String label = dto.component.component.name;

					// when the component description carries a baseline, show it next to the component name
					if (dto.baseline != null) {
						// When the description carries a baseline, the label combines component
						// name, baseline id and baseline name through the ContextView template.
						label = JSStrings.substitute(messages.ContextView_labelComponentBaseline, label, String.valueOf(dto.baseline.id), dto.baseline.name);
					}
					HTMLElement div = util.createElement(HTMLTags.DIV);
					div.appendChild(WorkspaceHistoryImageUtil.getComponentIcon(dto));
					div.setAttribute("colspan", "2"); //$NON-NLS-1$ //$NON-NLS-2$
					HTMLElement td = util.createElement(HTMLTags.TD);
					td.appendChild(div);
					dojo.addClass(td, "history-tree-table-cell"); //$NON-NLS-1$
					HTMLElement labelElement = util.createElement(HTMLTags.LABEL, label);
					div.appendChild(labelElement);

					// The component row carries COMPONENT_ITEM and the component's item id, which
					// menu functions can read from the selection.
					TableItem componentItem = TableItem.createTableItem(td, WorkspaceHistoryTableItem.COMPONENT_ITEM, dto.component.component.itemId);

					dojo.addClass(componentItem.domNode, "history-tree-table-description history-tree-table-row"); //$NON-NLS-1$

					hookContextMenu(componentItem);
					addChild(componentItem, Undefined.INT());
					createComponentNodes(componentItem, dto);
				}
			} else {
				createComponentNodes(this, componentDescriptions[0]);
			}
		}

		// Append any additional inaccessible changes . . .
		if (entryDescriptionDTO.inaccessibleComponents > 0) {
			HTMLElement span = util.createElement(HTMLTags.SPAN);
			dojo.addClass(span, "stream-history-component-inaccessible-icon"); //$NON-NLS-1$
			String inaccessibleLabel = JSStrings.substitute(messages.WorkspaceHistory_ChangesInInaccessibleComponents, Integer.valueOf(entryDescriptionDTO.inaccessibleComponents));
			HTMLElement labelElement = util.createElement(HTMLTags.LABEL, inaccessibleLabel);

			HTMLElement div = util.createElement(HTMLTags.DIV);

			div.appendChild(span);
			div.appendChild(labelElement);

			TableItem inaccessible = createTableItem(div);

			dojo.addClass(inaccessible.domNode, "history-tree-table-description history-tree-table-row"); //$NON-NLS-1$

			addChild(inaccessible, Undefined.INT());
		}
		((WorkspaceHistoryTree) tree).setRefresh(true);

		// Always expand the first node since there is no label for the top
		// item
		expandFirstChild(this);

		// Columns are resized after all children are in place, so the new rows count toward the
		// widths.
		resizeColumns(null);

		// If the placeholder was selected, selection moves to the first new child, with focus as
		// well only if the placeholder had focus.
		if (wasSelected && getChildren().length > 0) {
			AbstractItem abstractItem = getChildren()[0];
			((WorkspaceHistoryTree) tree).selectItem(abstractItem, wasFocused);
		}
	}

	/**
	 * Walks down from item and expands the first child that itself has children, then recurses
	 * into it. Childless rows are skipped, and the walk stops without expanding at a change set or
	 * baseline row. For example, component row then baseline row: the component expands, and the
	 * baseline stays collapsed.
	 */
	private void expandFirstChild(AbstractItem item) {
		if (!util.hasValue(item)) {
			return;
		}
		AbstractItem[] children = item.getChildren();
		for (AbstractItem child : children) {
			if (child.getChildren().length > 0 && child instanceof TableItem) {
				TableItem childItem = (TableItem) child;
				String itemType = childItem.getItemType();
				if (util.hasValue(itemType)
						&& (itemType.equals("changeSet") || itemType.equals(BASELINE_ITEM))) { //$NON-NLS-1$
					return;
				}
				child.setExpanded(true);
				expandFirstChild(child);
				return;
			}
		}
	}

	/**
	 * Adds a snapshot row only when the description has a snapshot. It shows the snapshot creator
	 * next to the operation date, not a snapshot creation date, and double-clicking it navigates
	 * to the snapshot.
	 */
	private void createSnapshotElement(WorkspaceOperationDescriptionDTO descriptionDTO) {
		if (!util.hasValue(descriptionDTO.snapshot)) {
			return;
		}
		final SnapshotDTO snapshot = descriptionDTO.snapshot;
		HTMLElement span = util.createElement(HTMLTags.SPAN);
		dojo.addClass(span, "stream-history-snapshot-icon"); //$NON-NLS-1$

		HTMLElement div = util.createElement(HTMLTags.DIV);
		div.appendChild(span);
		div.appendChild(util.createElement(HTMLTags.LABEL, snapshot.name));

		HTMLElement snapshotDesc = util.createElement(HTMLTags.TD, null, "history-tree-table-cell"); //$NON-NLS-1$
		snapshotDesc.appendChild(div);
		HTMLElement[] snapshotCreatorAndDate = createContributorAndDateElement(snapshot.creator, descriptionDTO.operationDate);
		TableItem item = TableItem.createTableItem(snapshotDesc, WorkspaceHistoryTableItem.BASELINE_SET_ITEM, snapshot.baselineSet.itemId);

		item.addHTMLElement(snapshotCreatorAndDate);
		dojo.addClass(item.domNode, "history-tree-table-description history-tree-table-row"); //$NON-NLS-1$
		dojo.connect(item.domNode, "ondblclick", new IEventHandler<MouseEvent>() { //$NON-NLS-1$

			@Override
			public void handle(MouseEvent event) {
				String owningWorkspace = null;
				String ownerType = null;
				// The owning workspace id and its type, stream or workspace, feed only the browser
				// URL; both stay null when the snapshot has no owner.
				if (util.hasValue(snapshot.owningWorkspace)) {
					owningWorkspace = snapshot.owningWorkspace.workspace.itemId;
					ownerType = snapshot.owningWorkspace.workspace.stream ? "com.ibm.team.scm.Stream" : "com.ibm.team.scm.Workspace"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				String url = null;
				if (RichClientUtils.haveRichClient()) {
					// The rich client link points to the baseline set within the entry's workspace
					// component state.
					url = getItemURL(BASELINESET_URL_SEGMENT, snapshot.baselineSet.itemId, historyEntryDTO.state);
				} else {
					url = util.getBrowseSnapshotURI(snapshot.baselineSet.itemId, owningWorkspace, ownerType);
				}
				BrowserEnvironment.window.location.href = url;
			}

		});
		addChild(item, Undefined.INT());
	}

	/**
	 * Produces at most one line per distinct source workspace item id, and only for accept,
	 * deliver, replace or add operations. An id is recorded before the operation is checked, so
	 * only the first description from each source decides. For example, a DISCARD from W followed
	 * by an ACCEPT from W yields no line for W.
	 */
	private JSArray<HTMLElement> createDescriptionElement(WorkspaceOperationDescriptionDTO descriptionDTO) {
		JSArray<HTMLElement> results = new JSArray<HTMLElement>();
		JSSet sources = new JSSet();
		if(descriptionDTO.componentDescriptions!=null) {
			for (ComponentOperationDescriptionDTO componentDesc : descriptionDTO.componentDescriptions) {
				if (componentDesc.sourceWorkspace == null) {
					continue;
				}
				if (sources.contains(componentDesc.sourceWorkspace.workspace.itemId)) {
					continue;
				}
				sources.add(componentDesc.sourceWorkspace.workspace.itemId);
				boolean isStream = componentDesc.sourceWorkspace.workspace.stream;
				String pattern = null;
				if (isAccept(componentDesc)) {
					pattern = isStream ? messages.WorkspaceHistory_ChangesAcceptedFromStream : messages.WorkspaceHistory_ChangesAcceptedFromWorkspace;
				} else if (isDeliver(componentDesc)) {
					pattern = isStream ? messages.WorkspaceHistory_ChangesDeliveredFromStream : messages.WorkspaceHistory_ChangesDeliveredFromWorkspace;
				} else if (isReplace(componentDesc)) {
					pattern = isStream ? messages.WorkspaceHistory_ComponentReplacedFromStream : messages.WorkspaceHistory_ComponentReplacedFromWorkspace;
				}
				if (pattern != null) {
					results.push(createSourceWorkspaceElement(componentDesc.sourceWorkspace, pattern));
				}
			}
		}
		return results;
	}

	/**
	 * Builds a div with the localized prefix followed by a link named after the unescaped
	 * workspace name. The link target is a rich client item URL without state, or the browse
	 * workspace URI.
	 */
	private HTMLElement createSourceWorkspaceElement(WorkspaceDTO sourceWorkspace, String prefix) {
		HTMLElement div = util.createElement(HTMLTags.DIV);
		HTMLLabelElement label = (HTMLLabelElement)(Object)util.createElement(HTMLTags.LABEL, prefix);
		div.appendChild(label);
		HTMLAnchorElement anchor =
			(HTMLAnchorElement)util.createElement(HTMLTags.A, Html.unescape(sourceWorkspace.workspace.name));
		String itemURL;
		if (RichClientUtils.haveRichClient()) {
			itemURL = getItemURL(WORKSPACE_URL_SEGMENT, sourceWorkspace.workspace.itemId, null);
		} else {
			itemURL = util.getBrowseWorkspaceURI(sourceWorkspace.workspace.itemId, null);
		}
		anchor.href = itemURL;
		div.appendChild(anchor);
		return div;
	}

	/**
	 * Both the plain and the combined form of the operation code count as the same kind.
	 */
	private boolean isAccept(ComponentOperationDescriptionDTO dto) {
		if ((dto.operation.equals("ACCEPT")) || (dto.operation.equals("ACCEPT_COMBINED"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}

	private boolean isDeliver(ComponentOperationDescriptionDTO dto) {
		if ((dto.operation.equals("DELIVER")) || (dto.operation.equals("DELIVER_COMBINED"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}

	/**
	 * ADD_COMPONENT shares the replace wording because both bring content from a source workspace.
	 */
	private boolean isReplace(ComponentOperationDescriptionDTO dto) {
		if ((dto.operation.equals("REPLACE_COMPONENT")) || (dto.operation.equals("ADD_COMPONENT"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}

	/**
	 * Builds the added section, then the removed section, then a backup baseline row directly
	 * under parentItem. Within each section the order is: change sets outside any baseline,
	 * baseline rows, change sets under their baselines, then the truncation note.
	 * REPLACE_COMPONENT puts both sections under group rows, and DISCARD_BASIS does so only for
	 * removed items.
	 */
	private void createComponentNodes(AbstractItem parentItem, ComponentOperationDescriptionDTO componentOp) {
		boolean hasAddedBaseline = componentOp.baseline != null && componentOp.basisChanged;
		boolean hasRemovedBaseline = componentOp.removedBaselines != null && componentOp.removedBaselines.length > 0;
		boolean hasBackupBaseline = componentOp.backupBaseline != null;
		boolean hasAddedChangeSets = componentOp.addedChangeSets != null && componentOp.addedChangeSets.length > 0;
		boolean hasRemovedChangeSets = componentOp.removedChangeSets != null && componentOp.removedChangeSets.length > 0;
		String componentId = componentOp.component.component.itemId;
		JSMap<Object> additionalDetails = null;
		if (util.hasValue(componentOp.additionalDetailsJSON)) {
			// The details JSON is parsed once and shared by the truncation notes and every change
			// set's isCurrent check.
			additionalDetails = (JSMap<Object>)JsonIO.parse(componentOp.additionalDetailsJSON);
		}
		if (hasAddedBaseline || hasAddedChangeSets) {
			AbstractItem parentForAddedChangesets = parentItem;
			if (componentOp.operation.equals("REPLACE_COMPONENT")) { //$NON-NLS-1$
				TableItem added = createTableItem(util.createElement(HTMLTags.LABEL, messages.WorkspaceHistory_ChangeSetsAdded), CHANGESET_GROUP_ITEM);
				parentItem.addChild(added, Undefined.INT());
				hookContextMenu(added);
				parentForAddedChangesets = added;
			}
			// A baseline is listed as added only when basisChanged is set. If that array holds a
			// null baseline, createBaselineNodes skips it, and only loose change sets appear.
			BaselineDTO[] addedBaselines = componentOp.basisChanged ? new BaselineDTO[]{componentOp.baseline} : new BaselineDTO[0];
			// Change Sets not in a baseline appear first
			addChangeSetNodes(parentForAddedChangesets, componentOp.addedChangeSets, null, componentId, additionalDetails);
			// Added baselines appear before the change sets in that baseline
			JSMap<TableItem> baselineNodes = createBaselineNodes(parentForAddedChangesets, addedBaselines, componentOp.operation);
			// The second pass places only change sets whose baselineId matches a created baseline
			// row. A change set naming any other baseline is not shown in this section.
			addChangeSetNodes(parentForAddedChangesets, componentOp.addedChangeSets, baselineNodes, componentId, additionalDetails);
			addTruncatedNode(parentForAddedChangesets, additionalDetails, true);
		}
		if (hasRemovedChangeSets || hasRemovedBaseline) {
			AbstractItem parentForRemovedChangeSets = parentItem;
			if (componentOp.operation.equals("REPLACE_COMPONENT") || //$NON-NLS-1$
			    componentOp.operation.equals("DISCARD_BASIS")) { //$NON-NLS-1$
				TableItem removed = createTableItem(util.createElement(HTMLTags.LABEL, messages.WorkspaceHistory_ChangeSetsRemoved), CHANGESET_GROUP_ITEM);
				parentItem.addChild(removed, Undefined.INT());
				hookContextMenu(removed);
				parentForRemovedChangeSets = removed;
			}
			// Change Sets not in a baseline first
			addChangeSetNodes(parentForRemovedChangeSets, componentOp.removedChangeSets, null, componentId, additionalDetails);
			// Then removed baselines
			JSMap<TableItem> baselineNodes = createBaselineNodes(parentForRemovedChangeSets, componentOp.removedBaselines, null);
			addChangeSetNodes(parentForRemovedChangeSets, componentOp.removedChangeSets, baselineNodes, componentId, additionalDetails);
			addTruncatedNode(parentForRemovedChangeSets, additionalDetails, false);
		}
		if (hasBackupBaseline) {
			createBaselineNode(parentItem, componentOp.backupBaseline);
		}
	}

	/**
	 * Adds a note counting the items left out, read from the parsed details. Added sections check
	 * only the added change set count. Removed sections combine both counts when present; for
	 * example, changes 5 and baselines 2 give one note with 5 and 2. A null map or no matching key
	 * adds nothing.
	 */
	private void addTruncatedNode(AbstractItem parent, JSMap<Object> json, boolean added) {
		if (json == null) {
			return;
		}
		String truncationString = null;
		if (added) {
			if (json.contains(TRUNCATED_ADDED_CHANGES)) {
				truncationString = JSStrings.substitute(messages.WorkspaceHistory_AdditionalChangeSets, json.get(TRUNCATED_ADDED_CHANGES));
			}
		} else {
			if (json.contains(TRUNCATED_REMOVED_CHANGES) && json.contains(TRUNCATED_REMOVED_BASELINES)) {
				truncationString = JSStrings.substitute(messages.WorkspaceHistory_AdditionalChangeSetsAndBaselines, json.get(TRUNCATED_REMOVED_CHANGES),
						json.get(TRUNCATED_REMOVED_BASELINES));
			} else if (json.contains(TRUNCATED_REMOVED_CHANGES)) {
				truncationString = JSStrings.substitute(messages.WorkspaceHistory_AdditionalChangeSets, json.get(TRUNCATED_REMOVED_CHANGES));
			} else if (json.contains(TRUNCATED_REMOVED_BASELINES)) {
				truncationString = JSStrings.substitute(messages.WorkspaceHistory_AdditionalBaselines, json.get(TRUNCATED_REMOVED_BASELINES));
			}
		}
		if (truncationString != null) {
			HTMLElement labelElement = util.createElement(HTMLTags.LABEL, truncationString);
			HTMLElement div = util.createElement(HTMLTags.DIV);
			div.appendChild(labelElement);
			HTMLElement baselineDesc = util.createElement(HTMLTags.TD, null, "history-tree-table-cell"); //$NON-NLS-1$
			baselineDesc.appendChild(div);
			TableItem item = TableItem.createTableItem(baselineDesc);
			dojo.addClass(item.domNode, "history-tree-table-description history-tree-table-row"); //$NON-NLS-1$
			parent.addChild(item, Undefined.INT());
		}
	}

	/**
	 * Creates a row per non-null baseline and maps baseline item id to row for addChangeSetNodes.
	 * If two entries share an id, both rows are added but the map keeps the later one.
	 */
	private JSMap<TableItem> createBaselineNodes(AbstractItem parent, BaselineDTO[] baselines, String operation) {
		JSMap<TableItem> map = new JSMap<TableItem>();
		if (baselines != null && baselines.length > 0) {
			for (BaselineDTO baseline : baselines) {
				if (baseline != null) {
					TableItem baselineNode = createBaselineNode(parent, baseline, operation);
					map.put(baseline.baseline.itemId, baselineNode);
				}
			}
		}
		return map;
	}

	/**
	 * Runs in one of two modes. With a null map it adds only change sets that have no baselineId.
	 * With a map it adds only change sets whose baselineId is a key, each under that baseline's
	 * row.
	 */
	private void addChangeSetNodes(AbstractItem parentNode, ChangeSetPlusDTO[] changeSets, JSMap<TableItem> baselineNodes, String componentId,
			JSMap<Object> additionalDetails) {
		if (changeSets != null && changeSets.length > 0) {
			for (ChangeSetPlusDTO changeSet : changeSets) {


				if ((baselineNodes == null) && (changeSet.baselineId == null)){
					createChangeSetNode(parentNode, changeSet, componentId, additionalDetails);
				}else if ((baselineNodes != null) && (changeSet.baselineId != null) &&
					 baselineNodes.contains(changeSet.baselineId)) {
					createChangeSetNode(baselineNodes.get(changeSet.baselineId), changeSet, componentId, additionalDetails);
				}
			}
		}
	}

	/**
	 * Overload used for the backup baseline; passing JSConstants.VOID as the operation means the
	 * DISCARD_BASIS prefix is never added.
	 */
	@Overload
	private TableItem createBaselineNode(AbstractItem parentItem, final BaselineDTO baseline) {
		return createBaselineNode(parentItem, baseline, (String) JSConstants.VOID);
	}

	/**
	 * The label substitutes the numeric baseline id and the name into the BaselineLabel template.
	 * The creator and the parsed creationDate fill the other two cells. The double-click link to
	 * the baseline page is wired only without a rich client.
	 */
	private TableItem createBaselineNode(AbstractItem parentItem, final BaselineDTO baseline, String operation) {
		String id = String.valueOf(baseline.id);
		String name = baseline.name;
		String label = JSStrings.substitute(messages.WorkspaceHistory_BaselineLabel, id, name);
		HTMLElement div = util.createElement(HTMLTags.DIV);
		if ("DISCARD_BASIS".equals(operation)) { //$NON-NLS-1$
			div.appendChild(util.createElement(HTMLTags.LABEL, messages.WorkspaceHistory_DiscardedBasis));
		}
		HTMLElement span = util.createElement(HTMLTags.SPAN);
		dojo.addClass(span, "stream-history-baseline-icon"); //$NON-NLS-1$
		div.appendChild(span);
	 	HTMLElement labelElement = util.createElement(HTMLTags.LABEL, label);
	 	div.appendChild(labelElement);

		HTMLElement baselineDesc = util.createElement(HTMLTags.TD, null, "history-tree-table-cell"); //$NON-NLS-1$
		baselineDesc.appendChild(div);
		HTMLElement[] baselineCreatorAndDate = createContributorAndDateElement(baseline.creator, JSDate.parse(baseline.creationDate));
	 	TableItem item = TableItem.createTableItem(baselineDesc, WorkspaceHistoryTableItem.BASELINE_ITEM, baseline.baseline.itemId);
	 	item.addHTMLElement(baselineCreatorAndDate);
		dojo.addClass(item.domNode, "history-tree-table-description history-tree-table-row"); //$NON-NLS-1$

		if (!RichClientUtils.haveRichClient()) {
			dojo.connect(item.domNode, "ondblclick", new IEventHandler<MouseEvent>() { //$NON-NLS-1$
				@Override
				public void handle(MouseEvent event) {
					BrowserEnvironment.window.location.href = util.getBaselineURI(baseline.baseline.itemId);
				}
			});
		}
		parentItem.addChild(item, Undefined.INT());
		return item;

	}

	/**
	 * Builds a change set row: icon, an optional link to the first reason, the comment, and author
	 * and modification date cells. Only reasons[0] is shown even when there are more.
	 */
	private TableItem createChangeSetNode(AbstractItem parent, final ChangeSetPlusDTO changeSetPlus, String componentId, JSMap<Object> additionalDetails) {

	 	final ChangeSetDTO changeSet = changeSetPlus.changeSetDTO;

	 	HTMLElement div = util.createElement(HTMLTags.DIV);

		div.appendChild(WorkspaceHistoryImageUtil.getChangeSetIcon(changeSetPlus));

	 	HTMLAnchorElement anchor = null;

	 	boolean hasReason = util.hasValue(changeSet.reasons) && changeSet.reasons.length > 0;

	 	if (hasReason) {
	 		ReasonDTO reason = changeSet.reasons[0];

			// With a rich client the link goes to the work item resolved from the reason;
			// otherwise util.createReasonElement supplies the anchor.
			if (RichClientUtils.haveRichClient()) {
		 		anchor = (HTMLAnchorElement)util.createElement(HTMLTags.A, Html.unescape(reason.label));
	 			anchor.href = util.getWorkItemURI(util.getReasonWorkItemId(reason));
			} else {
				util.CreateReasonElementResult createReasonElement = util.createReasonElement(reason);
				anchor = createReasonElement.anchor;
			}

		 	div.appendChild(anchor);
	 	}

		// An empty or missing comment falls back to the StreamWorkspaceView_33 message. The " - "
		// separator is added only when a reason link comes before it.
		String comment = messages.StreamWorkspaceView_33;
	 	if (util.hasValue(changeSet.comment) && changeSet.comment.length() > 0) {
			comment = changeSet.comment;
	 	}

		HTMLLabelElement label = (HTMLLabelElement)(Object)util.createElement(HTMLTags.LABEL, hasReason ? " - " + comment : comment); //$NON-NLS-1$
		div.appendChild(label);

		HTMLElement changeSetDesc = util.createElement(HTMLTags.TD, null, "history-tree-table-cell"); //$NON-NLS-1$
	 	changeSetDesc.appendChild(div);

	 	HTMLElement[] changeSetAuthorAndDate = createContributorAndDateElement(changeSet.author, JSDate.parse(changeSet.dateModified));

		// For commit and relocate entries the change set item is created with details shown, and
		// the double-click navigation below is not wired.
		boolean showCSDetails = historyEntryDTO.operation.equals("COMMIT") || //$NON-NLS-1$
			historyEntryDTO.operation.equals("COMMIT_SUBCOMPONENT_DATA") || //$NON-NLS-1$
			historyEntryDTO.operation.equals("RELOCATE_CHANGES"); //$NON-NLS-1$

	 	ChangeSetTableItem item = ChangeSetTableItem.createChangeSetTableItem(changeSetDesc, changeSetPlus, historyEntryDTO.state.workspaceId, componentId, showCSDetails);

	 	// The row is marked current unless the details list this change set's state id.
	 	item.setIsCurrent(isCurrent(changeSetPlus, additionalDetails));

	 	item.addHTMLElement(changeSetAuthorAndDate);

	 	dojo.addClass(item.domNode, "history-tree-table-description history-tree-table-row"); //$NON-NLS-1$

	 	hookContextMenu(item);

	 	if (!showCSDetails) {
			dojo.connect(item.domNode, "ondblclick", new IEventHandler<MouseEvent>() { //$NON-NLS-1$

				@Override
				public void handle(MouseEvent event) {
					String url = null;
					if (RichClientUtils.haveRichClient()) {
						// Rich client links carry the entry's state; browser links open the change
						// set in the context of the entry's workspace.
						url = getItemURL(CHANGESET_URL_SEGMENT, changeSetPlus.changeSetDTO.itemId, historyEntryDTO.state);
					} else {
						url = util.getChangeSetInContextURI(historyEntryDTO.state.workspaceId, "com.ibm.team.scm.Workspace", changeSetPlus.changeSetDTO.itemId, null); //$NON-NLS-1$
					}
					BrowserEnvironment.window.location.href = url;
				}

			});
	 	}
		parent.addChild(item, Undefined.INT());
	 	return item;

	}

	/**
	 * Returns true when there are no details or no state map. Otherwise a change set is current
	 * only if its stateId is not a key of that map; for example, the map {s1: ...} makes stateId
	 * s1 not current.
	 */
	private boolean isCurrent(ChangeSetPlusDTO changeSet, JSMap<Object> additionalDetails) {
		if (!util.hasValue(additionalDetails)) {
			return true;
		}
		if (additionalDetails.contains(CHANGE_SET_STATES)) {
			JSMap<String> stateMap = (JSMap<String>)additionalDetails.get(CHANGE_SET_STATES);
			return !stateMap.contains(changeSet.stateId);
		}
		return true;
	}

	/**
	 * Unknown operation codes are shown raw. Otherwise the template is chosen by plurality and
	 * filled from details or from the component count. For example, DELIVER with
	 * numAffectedComponents 3 uses the plural template with "3", and with 1 uses the single
	 * template with the details.
	 */
	private String getLabelString() {

		String[] operationLabels = operationStrings.get(historyEntryDTO.operation);
		// details is the entry's own array when present, so the replacements below persist on the
		// DTO.
		String[] details = historyEntryDTO.details != null ? historyEntryDTO.details : new String[0];

		if (operationLabels == null || operationLabels.length == 0) {
			return historyEntryDTO.operation;
		}

		// CREATE_BASELINE_SET overrides this: no details means plural, which selects its
		// unknown-snapshot template.
		boolean plural = historyEntryDTO.numAffectedComponents > 1; // Is this a plural operation?

		if ("CREATE_BASELINE_SET".equals(historyEntryDTO.operation)) { //$NON-NLS-1$
			// Baseline Set (Snapshot) operations are treated as plural when they have no details
			plural = (details.length == 0);
		}
		// Operation Strings have two entries only if the string is different for single component operation.
		// If there is a single entry, treat it as both a single and multi-component location
		int labelIdx = (operationLabels.length > 1 ? (plural ? PLURAL_OPS : SINGLE_OPS) : SINGLE_OPS);
		// A template without a "${" placeholder is returned as is, without substitution.
		if (operationLabels[labelIdx].indexOf("${") == -1) { //$NON-NLS-1$
			return operationLabels[labelIdx];
		}

		// perform inaccessible detail substitution, if needed . . .
		for (int i = 0; i < details.length; i++) {
			if (INACCESSIBLE_ITEM.equals(details[i])) {
				details[i] = Html.unescape(messages.WorkspaceHistory_InaccessibleComponent);
			} else if (INACCESSIBLE_BASELINE.equals(details[i])) {
				details[i] = Html.unescape(messages.WorkspaceHistory_InaccessibleBaseline);
			}
		}

		// need to special case the rollback operation, which passes a date instead of number of affected components
		if ("ROLLBACK".equals(historyEntryDTO.operation)) { //$NON-NLS-1$
			// the first detail value represents the date to which a baseline is returning
			details[0] = date.formatDif(new JSDate(JSNumbers.parseInt(details[0])), true, false);
			return JSStrings.substitute(operationLabels[labelIdx],details);
		}

		// If the operation is not plural, it is being completed on a single component and does not require an affectedComponent parameter
		return JSStrings.substitute(operationLabels[labelIdx], plural ? new String[]{String.valueOf(historyEntryDTO.numAffectedComponents)} : details);
	}

	/**
	 * Builds protocol, "//", hostname, ":", port, "/" and the first pathname segment, then the
	 * prefix and item id. For example, pathname "/app/web" splits into "", "app", "web", so "app"
	 * is used. When wcs is given, the Workspace, Component and State query parameters are
	 * appended.
	 */
	private static String getItemURL(String itemPrefix, String itemId, WorkspaceComponentStateDTO wcs) {
		Location location = BrowserEnvironment.window.location;
		String url = location.protocol + "//" + location.hostname + ":" + location.port + String.valueOf('/') + JSStrings.split(location.pathname, String.valueOf('/'))[1]; //$NON-NLS-1$ //$NON-NLS-2$
	 	url = url + itemPrefix + itemId;
	 	if (wcs != null) {
	 		url = url + "?" + WORKSPACE_TYPE + "=" + wcs.workspaceId; //$NON-NLS-1$ //$NON-NLS-2$
	 		url = url + "&" + COMPONENT_TYPE + "=" + wcs.componentId; //$NON-NLS-1$ //$NON-NLS-2$
	 		url = url + "&" + STATE_TYPE + "=" + wcs.state; //$NON-NLS-1$ //$NON-NLS-2$
	 	}

	 	return url;
	}

}
