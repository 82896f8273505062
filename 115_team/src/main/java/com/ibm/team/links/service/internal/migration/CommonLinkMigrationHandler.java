/*
 * Migrates links when item types become configuration-aware: preSave tags each saved item with the
 * public context, and getVersionRowIterator assigns every AuditableLink a configuration id. For
 * each newly config-aware type, one query matches links whose source is an item of that type and
 * another matches links whose target is, when the source type is not config-aware. A final query
 * gives every link whose two ends are both outside the set the common config id. QueryIterator
 * runs these queries in order, and each row becomes a NewConfigAwareVersionRow.
 */
package com.ibm.team.links.service.internal.migration;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.impl.NewConfigAwareVersionRow;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.db.util.IQueryIterator;
import com.ibm.team.repository.service.internal.db.util.QueryIterator;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

public class CommonLinkMigrationHandler extends AbstractLinkMigrationHandler {

    @Override
    public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
        // Applies the inherited public-context setting and returns the same item.
        setPublicContext(item);
        return item;
    }

    @Override
    public IQueryIterator<NewConfigAwareVersionRow> getVersionRowIterator(Connection c, List<IItemType> newConfigAwareTypes) throws TeamRepositoryException {
        // Returning early also avoids an empty "not in ()" list, which would be invalid SQL.
        if (newConfigAwareTypes.isEmpty()) {
            return IQueryIterator.EMPTY_ITERATOR;
        }
        RepositoryQueryRewriter qr = getMetadataProviderService().getMediatorDependencies().getQueryRewriter();
        @SuppressWarnings("nls")
        StringBuilder allConfigAwareTypeIds = new StringBuilder();
        // Builds a comma-separated list of type DB ids for the not-in clauses; for example, ids 12
        // and 15 give "12, 15".
        for (IItemType t : newConfigAwareTypes) {
            if (allConfigAwareTypeIds.length() > 0) allConfigAwareTypeIds.append(", "); //$NON-NLS-1$
            allConfigAwareTypeIds.append(ItemTypesToDBIDs.INSTANCE.getDBID(t));
        }

        try {
            // Keeps result sets open across commits, so rows can still be read if the connection
            // commits partway through.
            c.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
            List<String> queries = new LinkedList<String>();
            String commonConfigId = TeamServiceContext.COMMON_CONFIG_ID.getUuidValue();
            for (IItemType caType : newConfigAwareTypes) {
                TableMap tm = getMappingService().getTableMapFor(caType);
                int caTypeId = ItemTypesToDBIDs.INSTANCE.getDBID(caType);
                // Version table name and column names come from the type's table map, because they
                // differ by type.
                String vTable = tm.getVersionTable().getQualifiedName();
                String vConfigId = tm.getVersionTable().getColumnName("CONFIG_ID"); //$NON-NLS-1$
                String vItemId = tm.getVersionTable().getColumnName("ITEM_ID"); //$NON-NLS-1$
                String sql;
                // 1) links 
                sql = new StringBuilder()
                    .append("select V.").append(vConfigId) //$NON-NLS-1$
                    .append(", {A.itemId}, {A.stateId}, {A.modified}, {A.name}") //$NON-NLS-1$
                    .append(" from {LINKS.AuditableLink A}, ") //$NON-NLS-1$
                    .append(vTable).append(" V") //$NON-NLS-1$
                    .append(" where {A.sourceRef.referencedItem.itemId} = V.").append(vItemId) //$NON-NLS-1$
                    .append(" and {A.JZ_referencedItem_DISCRIMINATOR,0} = ").append(caTypeId) //$NON-NLS-1$
                    .toString();
                // The rewriter turns the {...} item-property references into real SQL before the
                // query is stored.
                sql = qr.rewriteQuery(sql);
                queries.add(sql);
                // Target-side query: it skips links whose source type is in the config-aware list,
                // so a link with both ends config-aware comes only from the source query. For
                // example, with the list "12, 15", a link from type 12 to type 15 matches the
                // source query for 12 and is excluded here for 15. A null source discriminator
                // counts as not config-aware.
                sql = new StringBuilder()
                    .append("select V.").append(vConfigId) //$NON-NLS-1$
                    .append(", {A.itemId}, {A.stateId}, {A.modified}, {A.name}") //$NON-NLS-1$
                    .append(" from {LINKS.AuditableLink A}, ") //$NON-NLS-1$
                    .append(vTable).append(" V") //$NON-NLS-1$
                    .append(" where {A.targetRef.referencedItem.itemId} = V.").append(vItemId) //$NON-NLS-1$
                    .append(" and {A.JZ_referencedItem_DISCRIMINATOR,1} = ").append(caTypeId) //$NON-NLS-1$
                    .append(" and ({A.JZ_referencedItem_DISCRIMINATOR,0} is null or {A.JZ_referencedItem_DISCRIMINATOR,0} not in (").append(allConfigAwareTypeIds).append("))") //$NON-NLS-1$ //$NON-NLS-2$
                    .toString();
                sql = qr.rewriteQuery(sql);
                queries.add(sql);
            }
            // 2) common links
            {
                // Links with neither end config-aware take the common config id as a literal first
                // column. The three kinds never overlap, but a link can still give one row per
                // matching version row.
                String sql = new StringBuilder()
                    .append("select '").append(commonConfigId).append("', {A.itemId}, {A.stateId}, {A.modified}, {A.name}") //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" from {LINKS.AuditableLink A}") //$NON-NLS-1$
                    .append(" where ({A.JZ_referencedItem_DISCRIMINATOR,0} is null or {A.JZ_referencedItem_DISCRIMINATOR,0} not in (").append(allConfigAwareTypeIds).append("))") //$NON-NLS-1$ //$NON-NLS-2$
                    .append(" and ({A.JZ_referencedItem_DISCRIMINATOR,1} is null or {A.JZ_referencedItem_DISCRIMINATOR,1} not in (").append(allConfigAwareTypeIds).append("))") //$NON-NLS-1$ //$NON-NLS-2$
                    .toString();
                sql = qr.rewriteQuery(sql);
                queries.add(sql);
            }
 
            // The queries run in list order on the same connection, through the metadata
            // provider's DB provider.
            return new QueryIterator<NewConfigAwareVersionRow>(c, getMetadataProviderService().getDbProvider(), queries) {
                @SuppressWarnings("synthetic-access")
                @Override
                protected NewConfigAwareVersionRow getNext(ResultSet rs) throws SQLException {
                    // Columns follow the select order. The modified column is passed as the
                    // created timestamp, and the link name as the extra info.
                    UUID configId = UUID.valueOf(rs.getString(1));
                    UUID itemId = UUID.valueOf(rs.getString(2));
                    UUID stateId = UUID.valueOf(rs.getString(3));
                    Timestamp created = getDbProvider().getTimestamp(rs, 4);
                    String extraInfo = rs.getString(5);
                    return new NewConfigAwareVersionRow(itemId, stateId, configId, created, extraInfo);
                }
            };
        } catch (SQLException e) {
            // Only SQLExceptions thrown while setting up, such as from setHoldability, are wrapped
            // here; failures while iterating surface from the iterator.
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }
    
    private IMappingService getMappingService() {
        // Looked up on each call instead of being held in a field.
        return getService(IMappingService.class);
    }

    private IComponentMetadataProviderManagerService getMetadataProviderService() {
        return getService(IComponentMetadataProviderManagerService.class);
    }

}
