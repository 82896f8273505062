package com.ibm.team.repository.service.internal.db.metadata;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.MediatorServiceDelegator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The mediator service of change events: the generic one, plus the search of change events by category, item type,
 * author, contributor, process area and time that the change event service (and the feeds) use.
 * <p>
 * The search is SQL over the change event table, written with the logical table and column names the query rewriter
 * replaces (the change event table <code>{REPOSITORY.ChangeEvent}</code>, its contributors table
 * <code>{REPOSITORY.ChangeEvent.contributors}</code>, reference columns <code>feature.itemId</code>, the item type
 * discriminator <code>JZ_item_DISCRIMINATOR</code>); all values are parameters.
 */
public class ChangeEventMediatorService extends MediatorServiceDelegator {

    public ChangeEventMediatorService(IMediatorService realSvc) {
        super(realSvc);
    }

    /**
     * @param categories
     *            the categories the events may have (null or empty: any)
     * @param itemType
     *            the type of the item the events are about (null: any)
     * @param author
     *            the author of the events (null: any)
     * @param contrib
     *            a contributor of the events (null: any)
     * @param authorOrContrib
     *            with author and contributor given: true to find events of either, false of both
     * @param processAreaId
     *            the process area of the events (null: any)
     * @param since
     *            only events from this time on (null: all)
     * @param maxResults
     *            the most events found (0: no limit)
     * @return the change events found (IChangeEvent), newest first
     */
    public List findByQuery(IRdbRepositoryDataMediator mediator, IMappingService mappingService, List categories,
            IItemType itemType, IContributorHandle author, IContributorHandle contrib, boolean authorOrContrib,
            UUID processAreaId, Timestamp since, int maxResults) throws TeamRepositoryException {
        // "1=1" lets every optional filter below start with " and ".
        StringBuilder sql = new StringBuilder("select {C.itemId}, {C.stateId} from {REPOSITORY.ChangeEvent C} where 1=1"); //$NON-NLS-1$
        List<Object> parameters = new ArrayList<Object>();
        if (categories != null && !categories.isEmpty()) {
            sql.append(" and {C.eventCategory} in ("); //$NON-NLS-1$
            for (int i = 0; i < categories.size(); i++) {
                // Parameters are collected in the same order as their placeholders are appended;
                // every filter below must keep that pairing.
                sql.append(i == 0 ? "?" : ", ?"); //$NON-NLS-1$ //$NON-NLS-2$
                parameters.add(categories.get(i));
            }
            sql.append(')');
        }
        if (itemType != null) {
            sql.append(" and {C.JZ_item_DISCRIMINATOR} = ?"); //$NON-NLS-1$
            parameters.add(ItemTypesToDBIDs.INSTANCE.getDBID(itemType));
        }
        String authorPredicate = "{C.eventAuthor.itemId} = ?"; //$NON-NLS-1$
        String contribPredicate = "exists (select 1 from {REPOSITORY.ChangeEvent.contributors X} where {X.JZ_PARENT_ID} = {C.itemId} and {X.itemId} = ?)"; //$NON-NLS-1$
        if (author != null && contrib != null) {
            // For example, with author A, contributor B and authorOrContrib true, this gives
            // "(author = ? or exists(... = ?))" with parameters [A, B], so the author id is added
            // first.
            sql.append(" and (").append(authorPredicate).append(authorOrContrib ? " or " : " and ").append(contribPredicate).append(')'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            parameters.add(author.getItemId().getUuidValue());
            parameters.add(contrib.getItemId().getUuidValue());
        } else if (author != null) {
            sql.append(" and ").append(authorPredicate); //$NON-NLS-1$
            parameters.add(author.getItemId().getUuidValue());
        } else if (contrib != null) {
            sql.append(" and ").append(contribPredicate); //$NON-NLS-1$
            parameters.add(contrib.getItemId().getUuidValue());
        }
        if (processAreaId != null) {
            sql.append(" and {C.eventProcessArea.itemId} = ?"); //$NON-NLS-1$
            parameters.add(processAreaId.getUuidValue());
        }
        if (since != null) {
            sql.append(" and {C.eventTime} >= ?"); //$NON-NLS-1$
            parameters.add(since);
        }
        sql.append(" order by {C.eventTime} desc"); //$NON-NLS-1$

        String query = mediator.getQueryRewriter().rewriteQuery(sql.toString());
        Connection connection = mediator.getTxConnection();
        List<IItemHandle> handles = new ArrayList<IItemHandle>();
        try {
            PreparedStatement statement = connection.prepareStatement(query);
            try {
                for (int i = 0; i < parameters.size(); i++) {
                    Object value = parameters.get(i);
                    // Only the since value is a Timestamp; it goes through the provider's own
                    // binding rather than setObject.
                    if (value instanceof Timestamp) {
                        mediator.getProvider().setTimestampArg(statement, i + 1, (Timestamp) value);
                    } else {
                        statement.setObject(i + 1, value);
                    }
                }
                // A limit of 0 or less means no limit. The loop below enforces the limit too, so
                // the count holds even if the driver ignores setMaxRows.
                if (maxResults > 0) {
                    statement.setMaxRows(maxResults);
                }
                ResultSet rs = statement.executeQuery();
                try {
                    while (rs.next() && (maxResults <= 0 || handles.size() < maxResults)) {
                        // Surrounding blanks are stripped from the id text before it is parsed.
                        UUID itemId = UUID.valueOf(rs.getString(1).trim());
                        UUID stateId = UUID.valueOf(rs.getString(2).trim());
                        handles.add(IChangeEvent.ITEM_TYPE.createItemHandle(itemId, stateId));
                    }
                } finally {
                    rs.close();
                }
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }

        // States are fetched after the result set and statement are closed. Events whose current
        // state is not found are skipped, so the list can be shorter than the rows found, but it
        // stays newest first.
        List<IChangeEvent> result = new ArrayList<IChangeEvent>(handles.size());
        for (IItemHandle handle : handles) {
            // a change event is a simple item: it has no state rows, only its current one
            Item state = fetchCurrent(connection, handle.getItemId(), IMediatorService.COMPLETE);
            if (state != null) {
                result.add((IChangeEvent) state);
            }
        }
        return result;
    }
}
