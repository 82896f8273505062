/*
 * Writes an item of one class as an INSERT into its table, optionally followed by the rows of its
 * collections. The statement and its savers are built lazily by init, which every save reaches
 * through savePrimaryRow before collector or sql is used. init adds a parameter for each
 * collection id column and a literal for the inheritance discriminator. savePrimaryRow binds the
 * feature savers first and then those id parameters. saveState then writes nested rows with the
 * item id as root key, and writes the top-level collections with keyOf's value as the default
 * parent key.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.ISaveItem;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Writes the states of one item class into its table: one row per item (the features stored in
 * the row, the ids of the item's collections for configuration-aware items, the row's class in an
 * inheritance hierarchy), and the rows of the collections.
 */
class SaveItem implements ISaveItem {

    private final EClass eClass;

    private final ItemTableMap tableMap;

    private final boolean saveCollections;

    /**
     * Set by init together with sql; null until the first save.
     */
    private WriterCollector collector;

    private String sql;

    /** parameter position -> collection whose id the column holds */
    private final Map<Integer, SaveCollection> collectionIdColumns = new LinkedHashMap<Integer, SaveCollection>();

    SaveItem(EClass eClass, ItemTableMap tableMap, boolean saveCollections) {
        this.eClass = eClass;
        this.tableMap = tableMap;
        this.saveCollections = saveCollections;
    }

    /**
     * The statement is prepared on first use, in a transaction (the class's type id is looked up
     * in the database).
     */
    private synchronized void init() throws TeamRepositoryException {
        // A non-null sql marks the statement as built, so later calls reuse it.
        if (this.sql != null) {
            return;
        }
        WriterCollector c = new WriterCollector(this.tableMap, this.eClass);
        SaveObjectFactory.createSaveEObjectFeatures(c);
        // Collections embedded in single-valued references are included, so their id columns also
        // go into the item's row.
        List<ISaveCollection> all = new ArrayList<ISaveCollection>(c.getCollectionSavers());
        for (ISaveFeature saver : c.getFeatureSavers()) {
            all.addAll(saver.getEmbeddedCollections());
        }
        for (ISaveCollection saver : all) {
            SaveCollection collection = (SaveCollection) saver;
            ColumnMap idColumn = collection.featureMap.getCollectionIdColumn();
            if (idColumn != null) {
                // The value returned by addColumnToSet is kept as the column's parameter position,
                // and the binder later binds the collection id there.
                this.collectionIdColumns.put(Integer.valueOf(c.addColumnToSet(idColumn)), collection);
            }
        }
        ColumnMap discriminator = this.tableMap.getInheritanceDiscriminatorColumn();
        if (discriminator != null) {
            // The class's DBID becomes a literal in the SQL rather than a parameter, so the binder
            // never sets it.
            c.setLiteral(discriminator, String.valueOf(ItemTypesToDBIDs.INSTANCE.getDBID(this.eClass)));
        }
        this.sql = SaveObjectFactory.createInsertStatement(c);
        this.collector = c;
    }

    public void savePrimaryRow(final Item item, IRowReceiver rr) throws TeamRepositoryException {
        init();
        final EObject object = (EObject) item;
        rr.receiveInsert(new InsertRow(this.sql, (ItemHandle) item, new InsertRow.Binder() {
            public void bind(PreparedStatement ps) throws TeamRepositoryException {
                // Feature savers bind first, then each collection id is bound at its recorded
                // position.
                for (ISaveFeature saver : collector.getFeatureSavers()) {
                    saver.save(ps, object);
                }
                for (Map.Entry<Integer, SaveCollection> entry : collectionIdColumns.entrySet()) {
                    SaveCollection collection = entry.getValue();
                    // This cast is reached only when some collection has an id column, because
                    // init records entries only for such collections.
                    UUID id = ((com.ibm.team.repository.common.IConfigurationAwareItem) item).getCollectionIdForFeature(collection.featureMap.getFeature());
                    ColumnMap column = collection.featureMap.getCollectionIdColumn();
                    try {
                        ColumnValues.bind(ps, entry.getKey().intValue(), column, id);
                    } catch (SQLException e) {
                        throw new RepositoryUpdateException(column.computeFeaturePath(), e);
                    }
                }
            }
        }));
    }

    public void saveState(Item item, IRowReceiver rr) throws TeamRepositoryException {
        // savePrimaryRow runs init, so collector is set before the loops below use it.
        savePrimaryRow(item, rr);
        if (!this.saveCollections) {
            return;
        }
        EObject object = (EObject) item;
        UUID rootId = item.getItemId();
        for (ISaveFeature saver : this.collector.getFeatureSavers()) {
            saver.saveNestedRows(object, rootId, rr);
        }
        // For a table keyed by state id, collections owned directly by the item default to the
        // state id as parent key; parentIdFor may still replace it with a collection id.
        UUID key = keyOf(item);
        for (ISaveCollection saver : this.collector.getCollectionSavers()) {
            SaveCollection collection = (SaveCollection) saver;
            saver.generateSaveRows(object, SaveCollection.parentIdFor(object, collection.featureMap, key), rootId, rr);
        }
    }

    /**
     * The value of the item row's primary key (the item id, or the state id where the row is keyed
     * by state), which the rows of its collections refer to.
     */
    private UUID keyOf(Item item) {
        List<?> keyColumns = this.tableMap.getPrimaryKeyColumns();
        // Only the first key column is checked. If its feature is the item handle's state id, the
        // state id is returned; otherwise, including when the key list is empty, the item id is
        // returned.
        if (!keyColumns.isEmpty() && ((ColumnMap) keyColumns.get(0)).getParent() instanceof FeatureMap) {
            FeatureMap key = (FeatureMap) ((ColumnMap) keyColumns.get(0)).getParent();
            if (key.getFeature() == RepositoryPackage.eINSTANCE.getItemHandle_StateId()) {
                return item.getStateId();
            }
        }
        return item.getItemId();
    }
}
