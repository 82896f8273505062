package com.ibm.team.repository.service.internal.query.sqlgen;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.OrderByStateExtensions;

/**
 * A generated table that turns the (key, value) rows of a state extension table into one row per
 * owner with a column per ordered key, so the query can be ordered by extension values: it is a
 * common table expression (by its name) or an inlined query.
 */
public class OrderByPivotTable {

    private final String cteTable;

    /**
     * This stays null until the setter is called after construction.
     */
    private String joinColumn;

    /**
     * Null means the table is a common table expression.
     */
    private String inlinedQuery;

    private final List<String> columns = new ArrayList<String>();

    private final List<OrderByStateExtensions> orderBys = new ArrayList<OrderByStateExtensions>();

    public OrderByPivotTable(String cteTable) {
        this.cteTable = cteTable;
    }

    /** The name of the table (common table expression). */
    public String cteTable() {
        return cteTable;
    }

    /** The column of the owner the table is joined on (also its group-by column). */
    public String joinColumn() {
        return joinColumn;
    }

    public void joinColumn(String column) {
        this.joinColumn = column;
    }

    /** The query that makes the table where it is inlined, or null for a common table expression. */
    public String inLinedQuery() {
        return inlinedQuery;
    }

    public void inlinedQuery(String query) {
        this.inlinedQuery = query;
    }

    /** The aliases of the pivot columns, one per ordered key. */
    public List<String> columns() {
        // This is the list itself, not a copy, so callers add columns through it.
        return columns;
    }

    public boolean hasColumn(String column) {
        return columns.contains(column);
    }

    /** The orderings on state extensions this table serves. */
    public List<OrderByStateExtensions> orderBys() {
        // This is the list itself, not a copy, so callers add orderings through it.
        return orderBys;
    }

    /** The query path of the state extensions the table pivots (that of its orderings). */
    public String path() {
        // At least one ordering must have been added, or get(0) throws IndexOutOfBoundsException.
        // The path is taken from the first ordering only.
        return orderBys.get(0).getField().getPath();
    }
}
