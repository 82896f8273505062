/*
 * Turns one item handle entry of a collection into an INSERT for the child table. The constructor
 * fixes the column list once, in the order the writer collector gives it, and that order must
 * match the placeholders in the given SQL. generateSaveRows hands the receiver an InsertRow whose
 * binder later walks that list. It numbers the parameters from 1 and asks valueOf for each
 * column's value, using the entry, parent id, root id and position captured at the call.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnKind;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Writes an item handle entry of a collection as a row of the child table: parent key, root key
 * and position where the table has them, the handle's ids and (for abstract targets) its type.
 */
public class HandleRowGenerator implements IRowGenerator {

    private final MultivaluedFeatureMap featureMap;

    private final String sql;

    private final List<ColumnMap> columns;

    /**
     * @param sql the INSERT of the columns in the order the collection's writer collector lists
     *            them
     */
    public HandleRowGenerator(MultivaluedFeatureMap featureMap, String sql) {
        this.featureMap = featureMap;
        this.sql = sql;
        // The collection's own columns come first, then those of each child feature map of the
        // collector's class; this order decides each column's parameter number.
        WriterCollector collector = new WriterCollector(featureMap);
        collector.addColumnsToSet(featureMap.getColumnMaps());
        for (FeatureMap child : featureMap.getFeatureMaps(collector.getEClass())) {
            collector.addColumnsToSet(child.getColumnMaps());
        }
        this.columns = collector.getColumnsToSet();
    }

    public void generateSaveRows(final EObject entry, final UUID parentId, final UUID rootUUID, final int position, IRowReceiver rr)
            throws TeamRepositoryException {
        rr.receiveInsert(new InsertRow(this.sql, null, new InsertRow.Binder() {
            public void bind(PreparedStatement ps) throws TeamRepositoryException {
                // index is raised before each bind, so the first column is parameter 1. column
                // keeps the column being bound, so a failure can name its feature path.
                int index = 0;
                ColumnMap column = null;
                try {
                    for (ColumnMap c : columns) {
                        column = c;
                        index++;
                        ColumnValues.bind(ps, index, c, valueOf(c, entry, parentId, rootUUID, position));
                    }
                } catch (SQLException e) {
                    throw new RepositoryUpdateException(column.computeFeaturePath(), e);
                }
            }
        }));
    }

    private Object valueOf(ColumnMap column, EObject entry, UUID parentId, UUID rootUUID, int position) throws TeamRepositoryException {
        // Columns with a fixed purpose take the call's arguments. For example, with position 2 the
        // POSITION column is bound to Integer 2, and a discriminator column gets
        // ColumnValues.typeDbId of the entry.
        switch (column.getKind().getValue()) {
        case ColumnKind.PARENT_KEY:
            return parentId;
        case ColumnKind.ROOT_KEY:
            return rootUUID;
        case ColumnKind.POSITION:
            return Integer.valueOf(position);
        case ColumnKind.REFERENCE_TARGET_DISCRIMINATOR:
            return ColumnValues.typeDbId(entry);
        default:
            // Any other column owned by a child feature map takes the entry's value of that map's
            // feature. A column owned by the collection's own map, or by a non-FeatureMap owner,
            // is bound as null.
            AbstractORMap owner = column.getParent();
            if (owner instanceof FeatureMap && owner != this.featureMap) {
                return entry.eGet(((FeatureMap) owner).getFeature());
            }
            return null;
        }
    }
}
