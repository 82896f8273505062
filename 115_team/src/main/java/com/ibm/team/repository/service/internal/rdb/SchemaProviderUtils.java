package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.db.provider.IView;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.RdbFactory;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.rdbmodel.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the tables and views of a contributed schema into the repository's schema model, so they
 * can be saved with the persistent mapping. The contributed names serve as both logical and
 * database names.
 */
public final class SchemaProviderUtils {

    private SchemaProviderUtils() {
    }

    /**
     * Returns the table itself when it is one of the model, else a copy of its columns and indexes.
     */
    public static Table buildTable(ITable table) {
        // A model table is returned itself, not copied, so changes to the result also change the
        // argument.
        if (table instanceof Table) {
            return (Table) table;
        }
        Table result = RdbFactory.eINSTANCE.createTable();
        result.setLogicalName(table.getName());
        result.setDbName(table.getName());
        // Columns are kept by name so the index loop links indexes to the copies, not to the
        // contributed columns.
        Map<String, Column> byName = new HashMap<String, Column>();
        for (IColumn column : table.getColumns()) {
            Column c = RdbFactory.eINSTANCE.createColumn();
            c.setLogicalName(column.getName());
            c.setDbName(column.getName());
            c.setDbType(column.getDbType());
            result.getColumns().add(c);
            // With a duplicate column name both copies go into the table, but the map keeps only
            // the later one.
            byName.put(column.getName(), c);
        }
        for (IIndex index : table.getIndices()) {
            Index i = RdbFactory.eINSTANCE.createIndex();
            i.setLogicalName(index.getName());
            i.setDbName(index.getName());
            i.setUnique(index.isUnique());
            for (IColumn column : index.getColumns()) {
                // Index columns that are not among the table's columns are dropped, so an index
                // may end up with none.
                Column c = byName.get(column.getName());
                if (c != null) {
                    i.getColumns().add(c);
                }
            }
            result.getIndices().add(i);
        }
        return result;
    }

    /**
     * Returns the view itself when it is one of the model, else a copy of its name and select.
     */
    public static View buildView(IView view) {
        // As with tables, a model view is returned itself.
        if (view instanceof View) {
            return (View) view;
        }
        View result = RdbFactory.eINSTANCE.createView();
        result.setLogicalName(view.getName());
        result.setDbName(view.getName());
        result.setDbSelect(view.getDbSelect());
        return result;
    }
}
