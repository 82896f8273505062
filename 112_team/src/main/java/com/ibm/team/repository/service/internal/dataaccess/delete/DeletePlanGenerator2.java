package com.ibm.team.repository.service.internal.dataaccess.delete;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * Makes the {@link ItemDeleter} of an item class stored in its own tables: one DELETE of the rows
 * of the item per table - the item table by the item id column, each child table (many-valued
 * features, at any depth) by its root key column - all taking the item id as their one parameter.
 */
public class DeletePlanGenerator2 {

    private final EClass itemClass;
    private final ItemTableMap map;

    public DeletePlanGenerator2(EClass itemClass, ItemTableMap map) {
        this.itemClass = itemClass;
        this.map = map;
    }

    public ItemDeleter generateItemDeleter() {
        List<ItemDeleter.StatementAndDepth> statements = new ArrayList<ItemDeleter.StatementAndDepth>();
        FeatureMap itemIdMap = map.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId());
        // The item table's row is deleted by its item id column. Its depth is at least 1 and a
        // child table's is at least 2, so no child table is given depth 1.
        statements.add(new ItemDeleter.StatementAndDepth(deleteStatement(map, itemIdMap.getFirstAttributeColumn().getDbName()),
                Math.max(1, map.getDepth()), hasUniqueIndex(map.getTable())));
        List<Object> children = new ArrayList<Object>();
        // Child tables are gathered into an untyped list; every entry is a ChildTableMap.
        map.collectAllChildTables(children);
        for (Object each : children) {
            ChildTableMap child = (ChildTableMap) each;
            // a table right below the item's table has no root key column: its parent key is the item's
            ColumnMap rootKey = child.getRootKeyColumn() != null ? child.getRootKeyColumn() : child.getParentKeyColumn();
            statements.add(new ItemDeleter.StatementAndDepth(deleteStatement(child, rootKey.getDbName()),
                    Math.max(2, child.getDepth()), hasUniqueIndex(child.getTable())));
        }
        return new ItemDeleter(itemClass, statements);
    }

    private static String deleteStatement(TableMap table, String keyColumn) {
        // Table and column names are pasted into the text; only the item id is a bound parameter.
        return "DELETE FROM " + table.getQualifiedName() + " WHERE " + keyColumn + " = ?"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * A table without a model gives false.
     */
    private static boolean hasUniqueIndex(Table table) {
        if (table == null) {
            return false;
        }
        for (Index index : table.getIndices()) {
            if (index.isUnique()) {
                return true;
            }
        }
        return false;
    }
}
