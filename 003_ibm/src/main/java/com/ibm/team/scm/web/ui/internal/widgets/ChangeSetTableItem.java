/*
 * Builds the tree-table row for one change set in the workspace history tree and, when the row is
 * first expanded, fetches that change set's details from the server and adds one child row per
 * change. The factory fills the fields. update() appends a "fetching" placeholder row when the
 * change set is active, details are enabled and nothing has been requested yet. setExpanded()
 * sends the one request only while that placeholder exists. The success callback hands the
 * response to createChangeSetDetails(), which swaps the placeholder for change rows, diff rows or
 * double-click handlers, and a truncation notice. The error callback swaps it for an error label
 * instead.
 */
package com.ibm.team.scm.web.ui.internal.widgets;

import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dom.BrowserEnvironment;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.dom.HTMLTableCellElement;
import com.ibm.jdojo.dom.HTMLTags;
import com.ibm.jdojo.dom.Location;
import com.ibm.jdojo.dom.events.IEventHandler;
import com.ibm.jdojo.dom.events.MouseEvent;
import com.ibm.jdojo.jazz.ui.tree.AbstractItem;
import com.ibm.jdojo.jazz.util.Html;
import com.ibm.jdojo.lang.reflection.Undefined;
import com.ibm.jdojo.repository.web.rest.TeamRepositoryExceptionData;
import com.ibm.jdojo.repository.web.transport.ServiceResponseHandler;
import com.ibm.jdojo.util.JSRegExp;
import com.ibm.jdojo.util.JSStrings;
import com.ibm.team.scm.web.client.internal.ScmClient;
import com.ibm.team.scm.web.client.internal.nls.Messages;
import com.ibm.team.scm.web.client.util;
import com.ibm.team.scm.web.client.utilNative;
import com.ibm.team.scm.web.dtos.ChangeDTO;
import com.ibm.team.scm.web.dtos.ChangeSetDTO;
import com.ibm.team.scm.web.dtos.ChangeSetPlusDTO;
import com.ibm.team.scm.web.ui.internal.view.browse.FileDiffView;
import com.ibm.team.scm.web.ui.internal.view.browse.impl.RichClientUtils;

/**
 * <p>
 * A {@link TableItem} for a change set representing a {@link ChangeSetDTO}. This item lazily loads the changes of
 * the given change set when it is first expanded.
 * </p>
 */
public class ChangeSetTableItem extends TableItem {

    /**
     * Item type tags: this row is tagged CHANGE_SET_ITEM by the factory, and every change row
     * built in createChangeSetDetails is tagged CHANGE_ITEM, so code walking the tree can tell the
     * two kinds of row apart.
     */
    public static final String CHANGE_SET_ITEM = "changeSet";
    public static final String CHANGE_ITEM = "change";

    /**
     * Maximum number of changes requested from the server.
     */
    private static final int MAX_CHANGES = 50;


    /**
     * Constant for the "com.ibm.team.filesystem.FileItem" type.
     */
    private static final String FILE_ITEM_TYPE = "com.ibm.team.filesystem.FileItem"; //$NON-NLS-1$
    /**
     * Constant for the "/resource/itemOid/com.ibm.team.filesystem.FileItem/" URL segment.
     */
    private static final String FILEITEM_URL_SEGMENT = "/resource/itemOid/com.ibm.team.filesystem.FileItem/"; //$NON-NLS-1$


    /**
     * Localized strings, shared by all instances, used for the placeholder, error, truncation and
     * change description texts.
     */
    private static Messages messages = utilNative.messages;

    /**
     * Starts as the summary given to the factory and is replaced by the server's detailed response
     * in createChangeSetDetails, so the getters below can return different values after a fetch.
     */
    private ChangeSetPlusDTO changeSet;

    /**
     * The workspace containing the specified change set.
     */
    private String workspaceId;

    /**
     * The id of the selected component.
     */
    private String componentId;

    /**
     * Placeholder row. It is non-null from update() until the response or the error removes it,
     * and setExpanded() only fetches while it is set.
     */
    private TableItem fetchingElement = null;

    /**
     * Set once before the request is sent and never reset, so an item issues at most one details
     * request, even after an error.
     */
    private boolean requestedDetails = false;

    private boolean showDetails;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean isCurrent = false;

    /**
     * Create a new ChangeSetTableItem
     * 
     * @param param
     */
    protected ChangeSetTableItem(AbstractItem.AbstractItemParameters param) {
        super(param);
    }

    /**
     * The constructor gets null parameters, so all state is assigned directly on the new instance
     * before it is returned.
     */
    public static ChangeSetTableItem createChangeSetTableItem(HTMLElement element, ChangeSetPlusDTO changeSet, String workspaceId,
            String componentId, boolean showCSDetails) {
        ChangeSetTableItem item = new ChangeSetTableItem(null);
        item.setItemType(CHANGE_SET_ITEM);
        item.addHTMLElement(element);
        item.changeSet = changeSet;
        item.showDetails = showCSDetails;
        item.workspaceId = workspaceId;
        item.componentId = componentId;
        return item;
    }

    public boolean isActive() {
        return changeSet.active;
    }

    public String getChangeSetID() {
        return changeSet.changeSetDTO.itemId;
    }

    public String getChangeSetStateId() {
        return changeSet.stateId;
    }

    public String getContainingWorkspaceID() {
        return workspaceId;
    }

    @Override()
    protected void update() {
        // The fetchingElement check keeps repeated update() calls from stacking several
        // placeholders. Inactive change sets, or ones with showDetails off, never get one and so
        // never fetch.
        if (changeSet.active && showDetails && !requestedDetails && fetchingElement == null) {
            fetchingElement = TableItem.createTableItem(util.createElement(HTMLTags.LABEL,
                    new String[] { messages.WorkspaceHistory_fetching }));
            // Passing the current child count as the index puts the placeholder after any existing
            // children.
            addChild(fetchingElement, getChildren().length);
        }
    }

    @Override()
    public void setExpanded(boolean expanded) {
        // Only a collapsed-to-expanded transition counts, so collapsing or re-expanding an already
        // expanded row sends nothing.
        boolean expanding = expanded && !isExpanded();
        if (expanding && !requestedDetails && null != fetchingElement) {
            requestedDetails = true;
            ServiceResponseHandler.IServiceResponseCallback<ChangeSetPlusDTO> callback = new ServiceResponseHandler.IServiceResponseCallback<ChangeSetPlusDTO>() {
                public void invoke(ChangeSetPlusDTO changeSetPlus) {
                    // The response is asynchronous. If the row's DOM node is gone by then, the
                    // result is dropped rather than built into a missing row.
                    if (util.hasValue(treeTableItem)) {
                        createChangeSetDetails(changeSetPlus);
                    }
                }
            };
            ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData> errorCallback = new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() {
                public void invoke(TeamRepositoryExceptionData error) {
                    if (util.hasValue(treeTableItem)) {
                        onError(error);
                    }
                }
            };
            ServiceResponseHandler<ChangeSetPlusDTO> handler = new ServiceResponseHandler<ChangeSetPlusDTO>(callback, errorCallback);
            ScmClient.ParmsCreateChangeSetPath parms = new ScmClient.ParmsCreateChangeSetPath();
            // The change set is addressed in the context of its containing workspace, using the
            // item id and state id from the current DTO.
            parms.contextItemType = "com.ibm.team.scm.Workspace"; //$NON-NLS-1$
            parms.contextItemId = workspaceId;
            parms.changeSetItemId = changeSet.changeSetDTO.itemId;
            parms.changeSetStateId = changeSet.stateId;
            // Asks for at most MAX_CHANGES changes. createChangeSetDetails compares the reported
            // total with this same limit to compute the truncation notice.
            ScmClient.getChangeSetPlus(handler, ScmClient.createChangeSetPath(parms), MAX_CHANGES, true);
        }
        // The parent expansion runs after the request is sent, so the placeholder row is what
        // shows while the response is pending.
        super.setExpanded(expanded);
    }

    /**
     * Replaces the placeholder with an error label. Because requestedDetails stays true, expanding
     * again does not retry.
     */
    protected void onError(TeamRepositoryExceptionData error) {
        if (null != fetchingElement) {
            removeChild(fetchingElement, false);
            fetchingElement = null;
        }

        // With no server message, the localized template is filled with an empty string. The
        // message is HTML-unescaped first so entities read as plain text in the label.
        String exceptionMessage = "";
        if (util.hasValue(error.message)) {
            exceptionMessage = Html.unescape(error.message);
        }
        String errorMessage = JSStrings.substitute(messages.WorkspaceHistory_fetchFailed, exceptionMessage);

        HTMLElement newElement = util.createElement(HTMLTags.LABEL, new String[] { errorMessage });

        this.addChild(TableItem.createTableItem(newElement), Undefined.INT());
    }

    private void createChangeSetDetails(ChangeSetPlusDTO changeSetPlus) {
        // The details are applied only if the placeholder is still the first child. Otherwise the
        // response is ignored and the row is left as it is.
        if (getChildren()[0] != fetchingElement) {
            return;
        }

        ((WorkspaceHistoryTree) tree).deselectItem(fetchingElement);

        removeChild(fetchingElement, false);
        fetchingElement = null;
        // From here on the getters reflect the server's copy, for example its stateId.
        changeSet = changeSetPlus;

        // A change set with no changes ends up with no child rows at all, since the placeholder is
        // already removed.
        if (!util.hasValue(changeSet.changeSetDTO.changes)) {
            return;
        }

        for (int i = 0; i < changeSet.changeSetDTO.changes.length; i++) {
            final ChangeDTO change = changeSet.changeSetDTO.changes[i];
            HTMLElement icon = WorkspaceHistoryImageUtil.getChangeIcon(change);
            HTMLElement label = util.createElement(HTMLTags.LABEL, new String[] { getChangeDescription(change) });
            HTMLElement div = util.createElement(HTMLTags.DIV, new String[]{});
            // The icon and the description share one div, which is wrapped in a cell styled like
            // the other history cells.
            div.setAttribute("colspan", "2"); //$NON-NLS-1$ //$NON-NLS-2$
            div.appendChild(icon);
            div.appendChild(label);

            HTMLElement td = util.createElement(HTMLTags.TD, new String[] {});
            dojo.addClass(td, "history-tree-table-cell"); //$NON-NLS-1$
            td.appendChild(div);

            TableItem changeItem = TableItem.createTableItem(td, ChangeSetTableItem.CHANGE_ITEM);
            dojo.addClass(changeItem.domNode, "history-tree-table-description history-tree-table-row"); //$NON-NLS-1$
            this.addChild(changeItem, Undefined.INT());
            // Columns are resized after each added row so the widths follow the new content.
            resizeColumns(changeItem.domNode);

            // -1 marks an unknown status. With 3 changes and a contentStatuses array of length 2,
            // the third change gets -1 and relies on the add/delete flags or its diff.
            int contentStatus = -1;
            if (changeSetPlus.contentStatuses != null && changeSetPlus.contentStatuses.length > i) {
                contentStatus = changeSetPlus.contentStatuses[i];
            }

            // A diff is shown for additions, deletions, changes with a diff or with a known content status
            boolean isAdded = (change.changeType & change.CHANGE_TYPE_ADD) != 0;
            boolean isDeleted = (change.changeType & change.CHANGE_TYPE_DELETE) != 0;
            if (isAdded || isDeleted || util.hasValue(change.diff) || contentStatus > 0) {
                createDiffItem(changeItem, changeSet.changeSetDTO, change, contentStatus);
            }
        }

        // Shows how many changes were not fetched. With totalChanges 73 and the limit of 50, the
        // notice is filled with 23.
        if (changeSetPlus.totalChanges > MAX_CHANGES) {
            String truncationString = JSStrings.substitute(messages.WorkspaceHistory_AdditionalChanges,
                    Integer.valueOf(changeSetPlus.totalChanges - MAX_CHANGES));

            HTMLElement labelElement = util.createElement(HTMLTags.LABEL, new String[] { truncationString });
            HTMLElement div = util.createElement(HTMLTags.DIV, new String[] {});
            div.appendChild(labelElement);

            HTMLElement baselineDesc = util
                    .createElement(HTMLTags.TD, new String[] { null, "history-tree-table-cell" }); //$NON-NLS-1$
            baselineDesc.appendChild(div);

            TableItem item = TableItem.createTableItem(baselineDesc);
            dojo.addClass(item.domNode, "history-tree-table-description history-tree-table-row"); //$NON-NLS-1$
            this.addChild(item, Undefined.INT());
            resizeColumns(item.domNode);
        }
    }

    private void createDiffItem(final TableItem changeItem, final ChangeSetDTO changeSet, final ChangeDTO change, int contentStatus) {
        // With the rich client available and a compare function present, file changes get a
        // double-click that opens the compare view instead of an inline diff. A non-file change,
        // or any change without the rich client, gets an inline diff only if it has a diff or a
        // positive content status. So a plain add or delete with neither gets nothing here.
        if (RichClientUtils.haveRichClient() && RichClientUtils.getRichClientSupport().getCompareHistoriesFunction() != null
                && change.itemType.equals(FILE_ITEM_TYPE)) { // Double-click to open the compare editor
                                                                                   // of the file changes
            dojo.connect(changeItem.domNode, "ondblclick", new IEventHandler<MouseEvent>() { //$NON-NLS-1$
                public void handle(MouseEvent event) {
                    // Navigates the whole browser window to the change URL rather than opening a
                    // new one.
                    BrowserEnvironment.window.location.href = getChangeURL(change);
                }
            });
        } else if (util.hasValue(change.diff) || contentStatus > 0) {
            HTMLElement div = util.createElement(HTMLTags.DIV, new String[] {});
            div.setAttribute("colspan", "2"); //$NON-NLS-1$ //$NON-NLS-2$

            dojo.addClass(div, "diff-section-div"); //$NON-NLS-1$

            HTMLTableCellElement td = (HTMLTableCellElement) util.createElement(HTMLTags.TD, new String[] {});
            dojo.addClass(td, "history-tree-table-cell"); //$NON-NLS-1$
            td.appendChild(div);
            TableItem diffItem = TableItem.createTableItem(td);

            FileDiffView view = new FileDiffView();
            // FileDiffView fills the div with the diff for this change, using the content status
            // and the containing change set.
            view.populateDiff(div, contentStatus, change, changeSet);

            // The diff row is nested under the change row, not under this change set item.
            changeItem.addChild(diffItem, Undefined.INT());
            resizeColumns(diffItem.domNode);
        }
    }

    private String getChangeURL(ChangeDTO change) {
        Location location = BrowserEnvironment.window.location;
        String url = new StringBuilder(String.valueOf(location.protocol)).append("//") //$NON-NLS-1$
                .append(location.hostname).append(":").append(location.port).append("/") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append(JSStrings.split(location.pathname, "/")[1]).toString(); //$NON-NLS-1$
        String result = new StringBuilder(String.valueOf(url)).append(FILEITEM_URL_SEGMENT).append(change.itemId).toString();

        // Tracks whether "?" has been written, so the first parameter gets "?" and each later one
        // "&". For example, afterPath "a/b/c.txt" with afterStateId "S1" gives
        // "?path=c.txt&afterState=S1".
        boolean addedQuery = false;
        // The after path wins over the path, and in both cases only the last name segment is sent.
        if (util.hasValue(change.afterPath)) {
            result = new StringBuilder(String.valueOf(result)).append(addedQuery ? "&" : "?").toString(); //$NON-NLS-1$ //$NON-NLS-2$
            result = new StringBuilder(String.valueOf(result)).append("path=").append(extractName(change.afterPath)).toString(); //$NON-NLS-1$
            addedQuery = true;
        } else if (util.hasValue(change.path)) {
            result = new StringBuilder(String.valueOf(result)).append(addedQuery ? "&" : "?").toString(); //$NON-NLS-1$ //$NON-NLS-2$
            result = new StringBuilder(String.valueOf(result)).append("path=").append(extractName(change.path)).toString(); //$NON-NLS-1$
            addedQuery = true;
        }

        if (change.afterStateId != null) {
            result = new StringBuilder(String.valueOf(result)).append(addedQuery ? "&" : "?").toString(); //$NON-NLS-1$ //$NON-NLS-2$
            result = new StringBuilder(String.valueOf(result)).append("afterState=").append(change.afterStateId).toString(); //$NON-NLS-1$
            addedQuery = true;
        }
        if (change.beforeStateId != null) {
            result = new StringBuilder(String.valueOf(result)).append(addedQuery ? "&" : "?").toString(); //$NON-NLS-1$ //$NON-NLS-2$
            result = new StringBuilder(String.valueOf(result)).append("beforeState=").append(change.beforeStateId).toString(); //$NON-NLS-1$
            addedQuery = true;
        }

        if (this.workspaceId != null) {
            result = new StringBuilder(String.valueOf(result)).append(addedQuery ? "&" : "?").toString(); //$NON-NLS-1$ //$NON-NLS-2$
            result = new StringBuilder(String.valueOf(result)).append("Workspace=").append(this.workspaceId).toString(); //$NON-NLS-1$
            if (this.componentId != null) {
                // Component is joined with "&" directly because the Workspace parameter is already
                // present, and it is only added when a workspace id exists.
                result = new StringBuilder(String.valueOf(result)).append("&Component=").append(this.componentId).toString(); //$NON-NLS-1$
            }
            addedQuery = true;
        }

        return result;
    }

    /**
     * Splits on both forward and back slashes and returns the last piece. For example,
     * "src\\pkg/File.java" gives "File.java", and an empty or missing path gives null.
     */
    private static String extractName(String path) {
        if (!util.hasValue(path)) {
            return null;
        }

        String[] split = JSStrings.split(path, new JSRegExp("[\\/]")); //$NON-NLS-1$
        if (split.length > 0) {
            return split[split.length - 1];
        }
        return path;
    }

    /**
     * Builds one suffix from the change-type bit flags in a fixed order: added, deleted, renamed,
     * moved. The rename and move texts each end with a space. With no flags set, for example a
     * pure content edit, only the path is returned. Otherwise the path and suffix fill the
     * item-changed template.
     */
    private String getChangeDescription(ChangeDTO change) {
        String suffix = ""; //$NON-NLS-1$
        if ((change.changeType & change.CHANGE_TYPE_ADD) != 0) {
            suffix = new StringBuilder(String.valueOf(suffix)).append(messages.FileDiffView_Added).toString();
        }
        if ((change.changeType & change.CHANGE_TYPE_DELETE) != 0) {
            suffix = new StringBuilder(String.valueOf(suffix)).append(messages.FileDiffView_Deleted).toString();
        }
        if ((change.changeType & change.CHANGE_TYPE_RENAME) != 0) {
            suffix = new StringBuilder(
                    String.valueOf(suffix)).append(JSStrings.substitute(messages.FileDiffView_Renamed, new String[] { change.path }))
                    .append(" ") //$NON-NLS-1$
                    .toString();
        }
        if ((change.changeType & change.CHANGE_TYPE_REPARENT) != 0) {
            suffix = new StringBuilder(
                    String.valueOf(suffix)).append(JSStrings.substitute(messages.FileDiffView_Moved, new String[] { change.path }))
                    .append(" ") //$NON-NLS-1$
                    .toString();
        }

        // The after path is preferred, so a renamed or moved item is listed under its new
        // location.
        String path = util.hasValue(change.afterPath) ? change.afterPath : change.path;
        if (suffix.length() > 0) {
            return JSStrings.substitute(messages.FileDiffView_ItemWasChanged, new String[] { path, suffix });
        }
        return path;
    }

    /**
     * Only records the flag for isCurrentState(); nothing in this class reads it.
     */
    public void setIsCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }
    
    public boolean isCurrentState() {
        return isCurrent;
    }
}
