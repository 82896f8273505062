/*
 * Gives database access for one EMF item class and for the context membership and context URL
 * tables. The constructor derives the class's item type flags once, and the type's database id is
 * looked up lazily and read again when the shared types map changes. Existence checks go in a
 * fixed order: partial deletion status, then the import status the caller already knows, then the
 * item types table. Deletes, history pruning, state inserts and all context writes are queued on
 * the connection's row receiver, while context reads run as direct prepared-statement queries.
 * acquireLock executes pending changes before it locks a context's rows.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.dataaccess.delete.AbstractBackgroundDeleter;
import com.ibm.team.repository.service.internal.dataaccess.delete.AuditDelete;
import com.ibm.team.repository.service.internal.dataaccess.delete.ContentCleanup;
import com.ibm.team.repository.service.internal.dataaccess.delete.ItemCleanup;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.internal.util.ItemURLRewriter;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ContextMembersInserter;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ContextMembersRemover;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ContextURLMappingInserter;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ContextURLMappingRemover;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ContextURLMappingUpdater;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.IItemContextMediatorService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;

/**
 * Each instance is tied to the single EClass given at construction, and every item-type check
 * compares a type id fetched for an item with that class's id.
 */
abstract class BaseMediatorService extends AbstractDocumentMediatorService implements IMediatorService, IItemContextMediatorService,
        IMigrationMediatorService {

    /**
     * Result of getItemKnownStatus: deleted, present under this mediator's type, or not known at
     * all.
     */
    enum ItemKnownStatus {
        ITEM_DELETED, ITEM_EXISTS, ITEM_UNKNOWN
    }

    /**
     * Localized message templates; those bound with NLS.bind receive a status, handles or a row
     * count as arguments.
     */
    static final String ITEM_OF_ANOTHER_TYPE_MSG = Messages.getServerString("BaseMediatorService.itemOfAnotherType"); //$NON-NLS-1$

    static final String UNKNOWN_STATUS_MSG = Messages.getServerString("BaseMediatorService.unknownStatus"); //$NON-NLS-1$

    static final String ANOTHER_ITEM_EXISTS_MSG = Messages.getServerString("BaseMediatorService.sameItemId"); //$NON-NLS-1$

    static final String ITEM_IMPORTED_ALREADY_DELETED_MSG = Messages.getServerString("BaseMediatorService.itemToIMportAlreadyDeleted"); //$NON-NLS-1$

    static final String ITEM_TO_SAVE_ALREADY_DELETED_MSG = Messages.getServerString("BaseMediatorService.itemToSaveAlredayDeleted"); //$NON-NLS-1$

    static final String UNEXPECTED_NUMBER_OF_ROWS_MSG = Messages.getServerString("BaseMediatorService.unexpectedNumberOfRows"); //$NON-NLS-1$

    /**
     * The braced names in this and the other statements go through the query rewriter before they
     * are prepared; the item id is the only parameter.
     */
    private static final String SELECT_ITEM_TYPE = "Select {ITEM_UUID}, {ITEM_TYPE_DBID} " + //$NON-NLS-1$
            "from {REPOSITORY.ITEM_TYPES}  " + //$NON-NLS-1$
            "where {ITEM_UUID} = ?"; //$NON-NLS-1$
    
    /**
     * A membership row pairs a context UUID with a member UUID, and the queries below read that
     * pair table in each direction.
     */
    private static final String IS_CONTEXT_MEMBER_PRESENT_QUERY = "select {CONTEXT_UUID} from {REPOSITORY.CONTEXT_MEMBERS} Where {CONTEXT_UUID} = ? AND {MEMBER_UUID} = ?"; //$NON-NLS-1$
    private static final String CONTEXTS_FOR_USER_QUERY = "select {CONTEXT_UUID} from {REPOSITORY.CONTEXT_MEMBERS} Where {MEMBER_UUID} = ?"; //$NON-NLS-1$
    private static final String ALL_CONTEXTS_QUERY = "select {CONTEXT_UUID} from {REPOSITORY.CONTEXT_MEMBERS}"; //$NON-NLS-1$
    private static final String MEMBERS_OF_CONTEXT_QUERY = "select {MEMBER_UUID} from {REPOSITORY.CONTEXT_MEMBERS} Where {CONTEXT_UUID} = ?"; //$NON-NLS-1$
    /**
     * The update sets the context column to its own value, so running it changes no data but takes
     * row locks on every membership row of the context.
     */
    private static final String LOCK_CONTEXT_STATEMENT = "update {REPOSITORY.CONTEXT_MEMBERS} set {CONTEXT_UUID} = {CONTEXT_UUID} Where {CONTEXT_UUID} = ?"; //$NON-NLS-1$
    /**
     * Both URL mapping queries read the same table, one from URL to context id and one from
     * context id to URL.
     */
    private static final String CONTEXT_ID_FOR_CONTEXT_URL_QUERY = "select {CONTEXT_UUID} from {REPOSITORY.CONTEXT_URL_MAPPING} Where {CONTEXT_URL} = ?"; //$NON-NLS-1$
    private static final String CONTEXT_URL_FOR_CONTEXT_ID_QUERY = "select {CONTEXT_URL} from {REPOSITORY.CONTEXT_URL_MAPPING} Where {CONTEXT_UUID} = ?"; //$NON-NLS-1$

    /**
     * Fixed for the instance's lifetime; itemType is derived from clazz.
     */
    protected final EClass clazz;
    protected final ItemType itemType;

    /**
     * Set once in the constructor; isVersionable is taken from the item type's unmanaged flag, and
     * when it is false baseDelete also removes the current state id row.
     */
    protected final boolean isAuditable;
    protected final boolean isSimpleItem;
    protected final boolean isVersionable;
    protected final boolean isContentOwner;

    /**
     * The cached type id and the types map it was read from; initItemTypeDbId compares the map by
     * identity, and both fields are only written inside its block synchronized on this.
     */
    private Integer itemTypeDbId = null;
    private Object itemTypeInitializedFrom = null;

    /**
     * Reads every type flag once; isContentOwner needs a walk over the class's references, done by
     * hasContentReference.
     */
    protected BaseMediatorService(MediatorDependencies dependencies, EClass clazz) {
        super(dependencies);
        this.clazz = clazz;
        this.itemType = ItemUtil.itemTypeFor(clazz);
        this.isSimpleItem = itemType.isSimple();
        this.isAuditable = itemType.isAuditable();
        this.isVersionable = itemType.isUnmanaged();
        this.isContentOwner = hasContentReference(clazz);
    }

    /**
     * A reference whose target is this class or any subtype counts as content.
     */
    protected final static EClass CONTENT_CLASS = RepositoryPackage.eINSTANCE.getContent();

    /**
     * Depth-first search over persistent containment references: it answers true as soon as one
     * targets Content, or a contained class that holds content at any depth. For example, A
     * contains B and B contains Content gives true for A, while a plain (non-containment)
     * reference to Content is skipped.
     */
    private static boolean hasContentReference(EClass clazz) {
        List<EReference> references = clazz.getEAllReferences();
        for (EReference reference : references) {
            if (!ItemUtil.isPersistent(clazz, reference)) {
                continue;
            }
            if (!reference.isContainment()) {
                // only containment references are searched for content
                continue;
            }
            // The target class is resolved through ItemUtil before the Content test and before the
            // recursion.
            EClass refType = ItemUtil.getTargetClassIfFacade(reference);
            if (CONTENT_CLASS.isSuperTypeOf(refType)) {
                return true;
            } else {
                if(hasContentReference(refType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false and queues nothing for a partially deleted item or an id that has no row in
     * the item types table. An id registered under another type throws with the handle attached.
     * Otherwise it queues the type row delete, the current state id row delete when the type is
     * not versionable, and an audit delete row, then returns true.
     */
    protected boolean baseDelete(Connection conn, ItemHandle handle, ContributorHandle contributor) throws TeamRepositoryException {
        if (isPartiallyDeleted(handle)) {
            return false;
        }
        
        // fetch item type info
        Integer fetchedDbId = fetchItemType(conn, handle.getItemId());
        if (fetchedDbId == null) {
            return false;
        }
        if (!fetchedDbId.equals(getItemTypeDbId(conn))) {
            InternalRepositoryException ex = new InternalRepositoryException(ITEM_OF_ANOTHER_TYPE_MSG);
            ex.setData(handle);
            throw ex;
        }

        // remove the item type row and, for managed items, the current state id row
        IRowReceiver rowReceiver = getRowReciever(conn);
        DeleteItemRows.deleteItemTypeRow(handle, rowReceiver);
        if (!isVersionable) {
            DeleteItemRows.deleteCurrentStateIdRow(handle, rowReceiver);
        }

        // update audit table
        IRow row = new AuditDelete(handle, contributor.getItemId(), rowReceiver.transactionTime(), getItemTypeDbId(conn), !isContentOwner, false);
        rowReceiver.receiveInsert(row);
        return true;
    }

    /**
     * Gives the URLs the item holds in their stored (JPI) form back as URLs. A failure is an
     * internal failure of the fetch that asked for it.
     */
    public static void rewriteItem(Item item, IJPIMappingService jpiMappingService) throws InternalRepositoryException {
        if (jpiMappingService != null) {
            try {
                ItemURLRewriter.rewriteItemOnFetch(item, jpiMappingService);
            } catch (TeamRepositoryException e) {
                throw new InternalRepositoryException(e);
            }
        }
    }

    /**
     * Deletes the stored states of the auditable but the current one.
     */
    protected void baseDeleteHistory(Connection conn, AuditableHandle handle, UUID currentState) throws TeamRepositoryException {
        // DeleteHistoryRows accepts any count of deleted rows, so an item that has only its
        // current state passes without error.
        IRowReceiver rowReceiver = getRowReciever(conn);
        rowReceiver.receiveDelete(new DeleteHistoryRows(handle, currentState), 1, false);
    }

    /**
     * Public entry with the same arguments as baseDeleteHistory.
     */
    public void deleteHistory(Connection conn, AuditableHandle handle, UUID currentState) throws TeamRepositoryException {
        baseDeleteHistory(conn, handle, currentState);
    }

    /**
     * A new state goes into the item states table as every state does; it becomes the current
     * state only through the item currents table, which is left alone here.
     */
    public void saveItemStateOnly(Connection conn, Auditable state) throws TeamRepositoryException {
        // The row is keyed by the state's own state id, and the type id is refreshed if needed
        // before the row is built.
        getRowReciever(conn).receiveInsert(new InsertLOBRow(state, state.getStateId(), getItemTypeDbIdInt(conn), false));
    }

    /**
     * Deletes the item's states other than the current one from the item states table.
     */
    private static final class DeleteHistoryRows extends AbstractRow {
        private final UUID currentState;

        DeleteHistoryRows(ItemHandle handle, UUID currentState) {
            super(handle);
            this.currentState = currentState;
        }

        /**
         * Removes every state row of the item whose key differs from currentState; for states S1,
         * S2 and S3 with S3 current, S1 and S2 are deleted and S3 stays.
         */
        public String getSQL() {
            return "Delete From {REPOSITORY.ITEM_STATES} Where {ITEM_UUID} = ? And {KEY_UUID} <> ?"; //$NON-NLS-1$
        }

        /**
         * The braced names have to be rewritten before this statement can run.
         */
        @Override
        public boolean needsRewrite() {
            return true;
        }

        /**
         * Parameters follow the placeholders: the item id first, then the state key to keep.
         */
        public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
            setUUID(ps, "ITEM_UUID", 1, handle.getItemId()); //$NON-NLS-1$
            setUUID(ps, "KEY_UUID", 2, currentState); //$NON-NLS-1$
        }

        @Override
        public void validateResult(int result) throws TeamRepositoryException {
            // an item without history has nothing to delete
        }
    }

    /**
     * Runs a content cleanup for the item on the given connection, with failures handled by
     * runDeleter.
     */
    protected void baseBackgroundDelete(Connection conn, ItemHandle handle) throws TeamRepositoryException {
        AbstractBackgroundDeleter deleter = new ContentCleanup(handle);
        runDeleter(conn, handle, deleter);
    }

    /**
     * An SQLException from the deleter becomes a TeamRepositoryException that carries the handle
     * as data; TeamRepositoryException passes through unchanged.
     */
    protected void runDeleter(Connection conn, ItemHandle handle, AbstractBackgroundDeleter deleter) throws TeamRepositoryException {
        try {
            deleter.run(conn, getQueryRewriter());
        } catch (SQLException ex) {
            TeamRepositoryException wrapped = new TeamRepositoryException(ex);
            wrapped.setData(handle);
            throw wrapped;
        }
    }

    /**
     * A null import status makes getItemKnownStatus consult the item types table unless the item
     * is partially deleted; both deleted and unknown answer false, and an id held by another type
     * throws from getItemKnownStatus.
     */
    @Override
    public boolean itemExists(Connection conn, ItemHandle handle) throws TeamRepositoryException {
        ItemKnownStatus status = getItemKnownStatus(conn, handle, null);
        if (status == ItemKnownStatus.ITEM_EXISTS) {
            return true;
        } else if (status == ItemKnownStatus.ITEM_DELETED) {
            return false;
        } else if (status == ItemKnownStatus.ITEM_UNKNOWN) {
            return false;
        }
        throw new InternalRepositoryException(NLS.bind(UNKNOWN_STATUS_MSG, status));
    }

    /**
     * Looks up by id; checked failures from ItemCleanup surface as InternalRepositoryException.
     */
    protected boolean isPartiallyDeleted(UUID itemId) throws InternalRepositoryException {
        try {
            return ItemCleanup.isPartiallyDeleted(itemId);
        } catch (TeamRepositoryException e) {
            throw new InternalRepositoryException(e);
        }
    }

    /**
     * Static form that looks up by handle, with the same wrapping of failures.
     */
    protected static boolean isPartiallyDeleted(ItemHandle handle) throws InternalRepositoryException {
        try {
            return ItemCleanup.isPartiallyDeleted(handle);
        } catch (TeamRepositoryException e) {
            throw new InternalRepositoryException(e);
        }

    }

    protected ItemKnownStatus getItemKnownStatus(Connection conn, ItemHandle handle, ItemImportStatus itemStatus) throws TeamRepositoryException {
        /*
         * The partial deletion status is checked first, then the known import status,
         * and finally the item types table. An item id registered under a different
         * item type is an error.
         */
        int pdStatus = ItemCleanup.getPartialDeletionStatus(handle);
        // Partial deletion statuses 3 and 1 both count as deleted; any other value moves on to the
        // import status.
        if (pdStatus == 3) {
            return ItemKnownStatus.ITEM_DELETED;
        } else if (pdStatus == 1) {
            return ItemKnownStatus.ITEM_DELETED;
        }

        // A caller that already knows the import status gets an answer without a query; a null or
        // any other status falls through to the database lookup.
        if (itemStatus == ItemImportStatus.ITEM_ALREADY_IMPORTED) {
            return ItemKnownStatus.ITEM_EXISTS;
        } else if (itemStatus == ItemImportStatus.ITEM_IS_NEW) {
            return ItemKnownStatus.ITEM_UNKNOWN;
        }

        // No row in the item types table means the id has never been stored.
        Integer fetchedDbId = fetchItemType(conn, handle.getItemId());
        if (fetchedDbId == null) {
            return ItemKnownStatus.ITEM_UNKNOWN;
        }

        // Same type id as this mediator, so the item exists as this type.
        if (fetchedDbId.equals(getItemTypeDbId(conn))) {
            return ItemKnownStatus.ITEM_EXISTS;
        }

        // Another type owns the id: the message names the existing item as a handle of its
        // registered type, and the new item from its full state when the handle carries one.
        ItemType existingType = ItemTypesToDBIDs.INSTANCE.getType(fetchedDbId);
        IItemHandle existingHandle = existingType.createItemHandle(handle.getItemId(), null);
        IItemHandle newHandle = handle;
        if (newHandle.hasFullState()) {
            newHandle = newHandle.getFullState().getItemHandle();
        }
        String msg = NLS.bind(ANOTHER_ITEM_EXISTS_MSG, existingHandle, newHandle);

        TeamRepositoryException ex = new TeamRepositoryException(msg);
        ex.setData(handle);
        throw ex;
    }

    /**
     * Like itemExists, but a deleted item throws StaleDataException naming the status and the
     * handle instead of returning false; the caller's import status can settle the answer without
     * a query.
     */
    protected boolean itemExistsPreImport(Connection conn, ItemHandle handle, ItemImportStatus itemStatus) throws TeamRepositoryException {
        ItemKnownStatus status = getItemKnownStatus(conn, handle, itemStatus);
        if (status == ItemKnownStatus.ITEM_EXISTS) {
            return true;
        } else if (status == ItemKnownStatus.ITEM_UNKNOWN) {
            return false;
        }

        IItemHandle newHandle = handle;
        if (newHandle.hasFullState()) {
            newHandle = newHandle.getFullState().getItemHandle();
        }
        String msg = NLS.bind(ITEM_IMPORTED_ALREADY_DELETED_MSG, status, newHandle);
        throw new StaleDataException(msg, handle);
    }

    /**
     * Same as itemExistsPreImport with no import status, so the item types table is consulted
     * unless the item is partially deleted.
     */
    protected boolean itemExistsPreSave(Connection conn, ItemHandle handle) throws TeamRepositoryException {
        ItemKnownStatus status = getItemKnownStatus(conn, handle, null);
        if (status == ItemKnownStatus.ITEM_EXISTS) {
            return true;
        } else if (status == ItemKnownStatus.ITEM_UNKNOWN) {
            return false;
        }

        IItemHandle newHandle = handle;
        if (newHandle.hasFullState()) {
            newHandle = newHandle.getFullState().getItemHandle();
        }
        String msg = NLS.bind(ITEM_TO_SAVE_ALREADY_DELETED_MSG, status, newHandle);
        throw new StaleDataException(msg, handle);
    }

    /**
     * Reads the id again whenever ItemTypesToDBIDs hands out a different map instance than the one
     * last recorded, so a replaced types map is picked up; while the same instance is returned,
     * the cached id is reused.
     */
    private void initItemTypeDbId() throws InternalRepositoryException {
        synchronized (this) {
            Map currentAllTypes = ItemTypesToDBIDs.INSTANCE.getTypesMap();
            if (itemTypeInitializedFrom == currentAllTypes) {
                return;
            }
            itemTypeDbId = ItemTypesToDBIDs.INSTANCE.getDBID(clazz);
            itemTypeInitializedFrom = currentAllTypes;
        }
    }

    @Override
    public Integer getItemTypeDbId(Connection conn) throws InternalRepositoryException {
        // The connection argument is not needed, because the id comes from the shared types map.
        initItemTypeDbId();
        return itemTypeDbId;
    }

    @Override
    public int getItemTypeDbIdInt(Connection conn) throws InternalRepositoryException {
        // Auto-unboxes the Integer, so a null id would throw NullPointerException here.
        return getItemTypeDbId(conn);
    }

    /**
     * Returns null when the id has no row, the type id when there is exactly one row, and throws
     * when there are more; each fetched row is an Object array in select order, so index 1 holds
     * the type id.
     */
    protected Integer fetchItemType(Connection conn, UUID itemId) throws InternalRepositoryException {
        List data = MediatorUtils.fetchData(conn, getQueryRewriter().rewriteQuery(SELECT_ITEM_TYPE), new int[] { Types.INTEGER }, new Object[] { itemId },
                new int[] { 1, 2 }, 0);
        if (data.isEmpty()) {
            return null;
        }
        if (data.size() > 1) {
            throw new InternalRepositoryException(NLS.bind(UNEXPECTED_NUMBER_OF_ROWS_MSG, Integer.valueOf(data.size())));
        }

        Object obj[] = (Object[]) data.get(0);
        Integer fetchedDbId = null;

        // the value may come back as a BigDecimal or as an Integer
        fetchedDbId = (obj[1] instanceof BigDecimal) ? Integer.valueOf(((BigDecimal) obj[1]).intValue()) : ((Integer) obj[1]);
        return fetchedDbId;
    }

    @Override
    public void addUserToContext(Connection connection, UUID contributorId, UUID contextId) throws TeamRepositoryException {
        // Skips the insert when the direct query already finds the member row in the table.
        if (isUserInContext(connection, contributorId, contextId)) {
            return;
        }
        IRowReceiver rowReceiver = getRowReciever(connection);
        IRow row = new ContextMembersInserter(contextId, contributorId);
        rowReceiver.receiveInsert(row);
    }

    @Override
    public void addUsersToContext(Connection connection, IContributorHandle[] contributors, UUID contextId) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(connection);
        for (IContributorHandle contributor : contributors) {
            if (!isUserInContext(connection, contributor.getItemId(), contextId)) {
                IRow row = new ContextMembersInserter(contextId, contributor.getItemId());
                rowReceiver.receiveInsert(row);
            }
        }
    }

    @Override
    public void removeUserFromContext(Connection connection, IContributorHandle contributor, UUID contextId) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(connection);
        IRow row = new ContextMembersRemover(contextId, contributor.getItemId());
        rowReceiver.receiveDelete(row, 0, true);
    }

    @Override
    public void removeUsersFromContext(Connection connection, IContributorHandle[] contributors, UUID contextId) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(connection);
        for (IContributorHandle contributor : contributors) {
            IRow row = new ContextMembersRemover(contextId, contributor.getItemId());
            rowReceiver.receiveDelete(row, 0, false);
        }
    }

    @Override
    public List<String> setPublic(Connection connection, UUID contextId, boolean isPublic) throws TeamRepositoryException {
        if (isPublic) {
            List<String> members = fetchContextMembers(connection, contextId);
            IRowReceiver deleteRowReceiver = getRowReciever(connection);
            for (String member : members) {
                IRow deleteRow = new ContextMembersRemover(contextId, UUID.valueOf(member));
                deleteRowReceiver.receiveDelete(deleteRow, 1, true);
            }
            IRowReceiver insertRowReceiver = getRowReciever(connection);
            IRow insertRow = new ContextMembersInserter(contextId, IContext.PUBLIC);
            insertRowReceiver.receiveInsert(insertRow);
            return members;
        } else {
            IRowReceiver rowReceiver = getRowReciever(connection);
            IRow row = new ContextMembersRemover(contextId, IContext.PUBLIC);
            rowReceiver.receiveDelete(row, 1, true);
            // Passes the context id as both member and context, which checks for the self row
            // (C,C).
            if (isUserInContext(connection, contextId, contextId)) {
                return Collections.singletonList(IContext.PUBLIC.getUuidValue());
            }
            IRowReceiver insertRowReceiver = getRowReciever(connection);
            IRow insertRow = new ContextMembersInserter(contextId, contextId);
            insertRowReceiver.receiveInsert(insertRow);
            return Collections.singletonList(IContext.PUBLIC.getUuidValue());
        }
    }

    @Override
    public boolean isUserInContext(Connection connection, UUID contributorId, UUID contextId) throws TeamRepositoryException {
        // Parameters follow the placeholders, context first and then member, the reverse of this
        // method's argument order.
        String query = getQueryRewriter().rewriteQuery(IS_CONTEXT_MEMBER_PRESENT_QUERY);
        String[] parameters = new String[2];
        parameters[0] = contextId.getUuidValue();
        parameters[1] = contributorId.getUuidValue();
        return isPresent(connection, query, parameters);
    }
    
    /**
     * Counts result rows. It answers true for one or more rows, so only zero rows yield false.
     */
    private boolean isPresent(Connection conn, String query, Object[] parameters) throws InternalRepositoryException {
        PreparedStatement ps = prepareQuery(conn, query, parameters);
        ResultSet rs = null;
        int numberOfRows = 0;
        try {
            rs = ps.executeQuery();
            // A null result set counts as zero rows.
            if (rs != null) {
                while (rs.next()) {
                    numberOfRows++;
                }
            }
        } catch (Exception e) {
            String exceptionMessage = handleException(e, query, parameters);
            throw new InternalRepositoryException(exceptionMessage, e);
        } finally {
            closeResultSet(rs);
            closePreparedStatement(ps);
        }
        if (numberOfRows >= 1) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public List<String> fetchUserContexts(Connection connection, UUID contributorId) throws TeamRepositoryException {
        String query = getQueryRewriter().rewriteQuery(CONTEXTS_FOR_USER_QUERY);
        String[] parameters = new String[1];
        parameters[0] = contributorId.getUuidValue();
        return runContextQuery(connection, query, parameters);
    }

    @Override
    public List<String> fetchAllContexts(Connection connection) throws TeamRepositoryException {
        String query = getQueryRewriter().rewriteQuery(ALL_CONTEXTS_QUERY);
        String[] parameters = new String[0];
        return runContextQuery(connection, query, parameters);
    }

    /**
     * Collects column 1 of every row as a string, in result order and with duplicates kept; no
     * rows gives an empty list rather than null. The URL and membership queries also use it
     * because each selects a single string column.
     */
    private List<String> runContextQuery(Connection conn, String query, Object[] parameters) throws TeamRepositoryException {
        PreparedStatement ps = prepareQuery(conn, query, parameters);
        ResultSet rs = null;
        List<String> userContexts = new ArrayList<String>(10);
        String userContext = null;
        try {
            rs = ps.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    userContext = rs.getString(1);
                    userContexts.add(userContext);
                }
            }
        } catch (Exception e) {
            String exceptionMessage = handleException(e, query, parameters);
            throw new InternalRepositoryException(exceptionMessage, e);
        } finally {
            closeResultSet(rs);
            closePreparedStatement(ps);
        }
        return userContexts;
    }

    @Override
    public List<String> fetchContextMembers(Connection connection, UUID contextId) throws TeamRepositoryException {
        String query = getQueryRewriter().rewriteQuery(MEMBERS_OF_CONTEXT_QUERY);
        String[] parameters = new String[1];
        parameters[0] = contextId.getUuidValue();
        return runContextQuery(connection, query, parameters);
    }

    @Override
    public void addMembersToContext(Connection connection, ContextMember[] members, UUID contextId) throws TeamRepositoryException {
        for (ContextMember member : members) {
            addUserToContext(connection, member.getMemberId(), contextId);
        }
    }

    @Override
    public void removeMembersFromContext(Connection connection, ContextMember[] members, UUID contextId) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(connection);
        for (ContextMember member : members) {
            rowReceiver.receiveDelete(new ContextMembersRemover(contextId, member.getMemberId()), 1, false);
        }
    }

    @Override
    public boolean isMemberInContext(Connection connection, ContextMember member, UUID contextId, boolean includeSubContexts) throws TeamRepositoryException {
        if (isUserInContext(connection, member.getMemberId(), contextId)) {
            return true;
        }
        if (!includeSubContexts) {
            return false;
        }
        for (ContextMember subContextMember : getContextMembers(connection, contextId, true)) {
            if (subContextMember.equals(member)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ContextMember[] getContextMembers(Connection connection, UUID contextId, boolean includeSubContexts) throws TeamRepositoryException {
        Map<String, ContextMember> members = new LinkedHashMap<String, ContextMember>();
        Set<String> visited = new HashSet<String>();
        collectContextMembers(connection, contextId, fetchContextMembers(connection, contextId), includeSubContexts, members, visited);
        return members.values().toArray(new ContextMember[members.size()]);
    }

    /** Adds the context's members (memberIds, as fetched), and with includeSubContexts those of its sub-contexts. */
    private void collectContextMembers(Connection connection, UUID contextId, List<String> memberIds, boolean includeSubContexts,
            Map<String, ContextMember> members, Set<String> visited) throws TeamRepositoryException {
        // Marking the context before its members are listed ends cycles between contexts and
        // avoids listing a shared sub-context twice.
        if (!visited.add(contextId.getUuidValue())) {
            return;
        }
        for (String memberId : memberIds) {
            // A context's self row and the PUBLIC marker are not reported as members.
            if (memberId.equals(contextId.getUuidValue()) || memberId.equals(IContext.PUBLIC.getUuidValue())) {
                continue;
            }
            UUID member = UUID.valueOf(memberId);
            List<String> subMembers = fetchContextMembers(connection, member);
            // A member counts as a context exactly when it has member rows of its own; a context
            // with no rows is classed as a contributor.
            boolean isContext = !subMembers.isEmpty();
            // The first type recorded for an id wins if the id turns up again under another
            // parent.
            if (!members.containsKey(memberId)) {
                members.put(memberId, new ContextMember(member, isContext ? ContextMember.CONTEXT_MEMBER_TYPE.CONTEXT
                        : ContextMember.CONTEXT_MEMBER_TYPE.CONTRIBUTOR));
            }
            if (isContext && includeSubContexts) {
                collectContextMembers(connection, member, subMembers, true, members, visited);
            }
        }
    }

    @Override
    public List<String> fetchMemberContexts(Connection connection, ContextMember member) throws TeamRepositoryException {
        return containingContexts(connection, Collections.singletonList(member.getMemberId().getUuidValue()), false);
    }

    @Override
    public List<String> fetchPublicContexts(Connection connection) throws TeamRepositoryException {
        return fetchUserContexts(connection, IContext.PUBLIC);
    }

    @Override
    public List<String> fetchPubliclyVisibleContexts(Connection connection) throws TeamRepositoryException {
        return containingContexts(connection, fetchPublicContexts(connection), true);
    }

    /**
     * The contexts containing one of the given ids, and the contexts containing those, at any
     * depth (a context's own row does not count).
     * @param includeStart whether the given ids are in the result
     */
    private List<String> containingContexts(Connection connection, List<String> start, boolean includeStart) throws TeamRepositoryException {
        String query = getQueryRewriter().rewriteQuery(CONTEXTS_FOR_USER_QUERY);
        Set<String> result = new LinkedHashSet<String>();
        if (includeStart) {
            result.addAll(start);
        }
        List<String> toVisit = new ArrayList<String>(start);
        Set<String> visited = new HashSet<String>(start);
        // Depth-first with a list used as a stack; visited ends cycles and the result keeps the
        // order found. With start [M] and rows (C1,M) and (C2,C1), popping M adds C1 and popping
        // C1 adds C2, giving [C1, C2].
        while (!toVisit.isEmpty()) {
            String id = toVisit.remove(toVisit.size() - 1);
            for (String context : runContextQuery(connection, query, new String[] { id })) {
                // Skips the self row so that a context is not counted as containing itself.
                if (context.equals(id)) {
                    continue;
                }
                result.add(context);
                if (visited.add(context)) {
                    toVisit.add(context);
                }
            }
        }
        return new ArrayList<String>(result);
    }

    @Override
    public void removeContext(Connection connection, UUID contextId) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(connection);
        for (String member : fetchContextMembers(connection, contextId)) {
            rowReceiver.receiveDelete(new ContextMembersRemover(contextId, UUID.valueOf(member)), 1, false);
        }
        for (String container : fetchUserContexts(connection, contextId)) {
            if (!container.equals(contextId.getUuidValue())) {
                rowReceiver.receiveDelete(new ContextMembersRemover(UUID.valueOf(container), contextId), 1, false);
            }
        }
    }

    @Override
    public void acquireLock(Connection connection, UUID contextId) throws TeamRepositoryException {
        // pending changes are written first, then the context's rows are updated in place: the
        // database keeps them locked until the transaction ends
        IRowReceiver.Locator.executePendingChanges(connection, true);
        // This runs directly on the connection instead of through a row receiver; the statement is
        // closed on success and on failure, and an SQLException is reported with the statement and
        // the context id.
        String statement = getQueryRewriter().rewriteQuery(LOCK_CONTEXT_STATEMENT);
        try {
            PreparedStatement ps = connection.prepareStatement(statement);
            try {
                ps.setString(1, contextId.getUuidValue());
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new InternalRepositoryException(handleException(e, statement, new Object[] { contextId.getUuidValue() }), e);
        }
    }

    @Override
    public void initializeLock(Connection connection) throws TeamRepositoryException {
        // acquireLock locks the rows every context has (itself, the public marker or its members),
        // so there is nothing to create beforehand
    }

    /**
     * Builds the error text: a heading, the statement, then one line per parameter such as
     * parameter[0] = followed by its value.
     */
    private String handleException(Exception e, String query, Object[] parameters) {
        StringBuilder sb = new StringBuilder();
        sb.append(Messages.getServerString("Error fetching context members")); //$NON-NLS-1$
        sb.append("\n"); //$NON-NLS-1$
        sb.append("SQL Statement = "); //$NON-NLS-1$
        sb.append(query);
        for (int i = 0; i < parameters.length; i++) {
            Object object = parameters[i];
            sb.append("\n  parameter["); //$NON-NLS-1$
            sb.append(i);
            sb.append("] = "); //$NON-NLS-1$
            sb.append(object);
        }

        return sb.toString();
    }

    @Override
    public void addContextURLMapping(Connection connection, String contextURL, UUID contextId) throws TeamRepositoryException {
        UUID contextIdPresentInTable = fetchContextId(connection, contextURL);
        if (contextIdPresentInTable == null) {
            doAddContextURLMapping(connection, contextURL, contextId);
            return;
        }
        if (contextIdPresentInTable.equals(contextId)) {
            return;
        }
        doReplaceContextURLMapping(connection, contextURL, contextId);
    }
    
    private void doAddContextURLMapping(Connection connection, String contextURL, UUID contextId) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(connection);
        IRow row = new ContextURLMappingInserter(contextURL, contextId);
        rowReceiver.receiveInsert(row);
    }

    private void doReplaceContextURLMapping(Connection connection, String contextURL, UUID contextId) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(connection);
        IRow row = new ContextURLMappingUpdater(contextURL, contextId);
        rowReceiver.receiveUpdate(row);
    }

    @Override
    public void removeContextURLMapping(Connection connection, String contextURL) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(connection);
        IRow row = new ContextURLMappingRemover(contextURL);
        rowReceiver.receiveDelete(row, 0, true);
    }

    
    @Override
    public List<String> removeContextURLMapping(Connection connection, UUID contextId) throws TeamRepositoryException {
        List<String> urls = fetchContextURLsForID(connection, contextId);
        IRowReceiver rowReceiver = getRowReciever(connection);
        for (String url: urls) {
            IRow row = new ContextURLMappingRemover(url, contextId);
            rowReceiver.receiveDelete(row, 0, true);
        }
        return urls;
    }

    @Override
    public List<String> fetchContextURLsForID(Connection connection, UUID contextId) throws TeamRepositoryException {
        String query = getQueryRewriter().rewriteQuery(CONTEXT_URL_FOR_CONTEXT_ID_QUERY);
        String[] parameters = new String[1];
        parameters[0] = contextId.getUuidValue();
        return runContextQuery(connection, query, parameters);
    }

    @Override
    public UUID fetchContextId(Connection connection, String contextURL) throws TeamRepositoryException {
        String query = getQueryRewriter().rewriteQuery(CONTEXT_ID_FOR_CONTEXT_URL_QUERY);
        String[] parameters = new String[1];
        parameters[0] = contextURL;
        List<String>contexts = runContextQuery(connection, query, parameters);
        if (contexts == null || contexts.size() == 0) {
            return null;
        }
        if (contexts.size() != 1) {
            throw new TeamRepositoryException("More than 1 context id found for context URL");
        }
        return UUID.valueOf(contexts.get(0));
    }

}
