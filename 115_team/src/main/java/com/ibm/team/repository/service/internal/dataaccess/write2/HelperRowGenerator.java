/*
 * Turns one helper entry of a collection into an INSERT of its child-table row, followed by the
 * rows nested in it. It does not walk a column list. Instead, the constructor gets fixed parameter
 * positions for the parent key, root key and position, and the feature savers bind the helper's
 * own features at their own positions. generateSaveRows hands over the helper row first, then the
 * feature savers' nested rows, then the rows of each collection the helper holds.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Writes a helper entry of a collection: its row in the child table (parent key, root key and
 * position where the table has them, then the helper's features) and the rows nested in it.
 */
public class HelperRowGenerator implements IRowGenerator {

    private final String sql;
    private final MultivaluedFeatureMap featureMap;
    private final List<ISaveFeature> featureSavers;
    private final List<ISaveCollection> collectionSavers;
    private final int parentIdIndex;
    private final int rootIdIndex;
    private final int positionIndex;

    /**
     * @param rootIdIndex the root key's parameter position, or -1 when the table has none
     * @param positionIndex the position's parameter position, or -1 when the table keeps none
     */
    public HelperRowGenerator(String sql, MultivaluedFeatureMap featureMap, List<ISaveFeature> featureSavers,
            List<ISaveCollection> collectionSavers, int parentIdIndex, int rootIdIndex, int positionIndex) {
        this.sql = sql;
        this.featureMap = featureMap;
        this.featureSavers = featureSavers;
        this.collectionSavers = collectionSavers;
        this.parentIdIndex = parentIdIndex;
        this.rootIdIndex = rootIdIndex;
        this.positionIndex = positionIndex;
    }

    public void generateSaveRows(final EObject entry, final UUID parentId, final UUID rootUUID, final int position, IRowReceiver rr)
            throws TeamRepositoryException {
        rr.receiveInsert(new InsertRow(this.sql, null, new InsertRow.Binder() {
            public void bind(PreparedStatement ps) throws TeamRepositoryException {
                try {
                    // The parent key is always bound. The root key and position are bound only
                    // when their index is above zero, so -1 skips them.
                    ColumnValues.bind(ps, parentIdIndex, featureMap.getChildTableMap().getParentKeyColumn(), parentId);
                    if (rootIdIndex > 0) {
                        ColumnValues.bind(ps, rootIdIndex, featureMap.getChildTableMap().getRootKeyColumn(), rootUUID);
                    }
                    if (positionIndex > 0) {
                        ColumnValues.bind(ps, positionIndex, featureMap.getChildTableMap().getPositionColumn(), Integer.valueOf(position));
                    }
                } catch (SQLException e) {
                    throw new RepositoryUpdateException(featureMap.computeFeaturePath(), e);
                }
                // The SQLException handler covers only the three key bindings; each feature saver
                // raises its own repository exception.
                for (ISaveFeature saver : featureSavers) {
                    saver.save(ps, entry);
                }
            }
        }));
        // These run after the helper's INSERT has been received, so the receiver gets the helper
        // row before any row nested in it.
        for (ISaveFeature saver : this.featureSavers) {
            saver.saveNestedRows(entry, rootUUID, rr);
        }
        for (ISaveCollection saver : this.collectionSavers) {
            SaveCollection collection = (SaveCollection) saver;
            // Every collection saver must be a SaveCollection. The default parent id here is null,
            // so the id must come from a configuration-aware top item's collection id or from the
            // helper's internal id; otherwise the exception below stops the save.
            UUID id = SaveCollection.parentIdFor(entry, collection.featureMap, null);
            if (id == null) {
                throw new InternalRepositoryException("No parent id for the entries of " + collection.featureMap.computeFeaturePath()); //$NON-NLS-1$
            }
            saver.generateSaveRows(entry, id, rootUUID, rr);
        }
    }
}
