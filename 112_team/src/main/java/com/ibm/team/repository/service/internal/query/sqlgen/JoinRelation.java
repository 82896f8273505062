/*
 * Describes one equi-join as two ordered column lists, source columns and target columns, paired
 * by position, plus an optional target table. The constructors accept columns as Column objects,
 * as ColumnMap objects (stored as their Column) or as raw String names, and fill the lists through
 * addColumn and addTargetColumn. equiJoinOn renders the pairs as alias.col = target joined by and,
 * with the target side being either a second alias or caller-supplied expressions.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.Relationship;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JoinRelation implements ISqlGenerator
{
    private Table fTargetTable;
    /**
     * These lists hold Strings or Columns only; ColumnMaps are unwrapped on insertion, so
     * columnNameFrom never sees one.
     */
    private List fColumns = new ArrayList();
    private List fTargetColumns = new ArrayList();

    public JoinRelation(Relationship relationship)
    {
        this(relationship.getParentColumns(), relationship.getChildColumns());
    }

    /**
     * Each child element sets the target table in turn, so the table of the last child wins.
     * Children that are Strings leave the target table unchanged.
     */
    public JoinRelation(List parent, List child)
    {
        Iterator it = parent.iterator();
        while (it.hasNext())
        {
            addColumn(it.next());
        }
        it = child.iterator();
        while (it.hasNext())
        {
            Object o = it.next();
            setTargetTable(o);
            addTargetColumn(o);
        }
    }

    public JoinRelation(Column col, Column target)
    {
        addColumn(col);
        setTargetTable(target);
        addTargetColumn(target);
    }

    public JoinRelation(ColumnMap col, ColumnMap target)
    {
        addColumn(col.getColumn());
        setTargetTable(target);
        addTargetColumn(target.getColumn());
    }

    public JoinRelation(String col, Column target)
    {
        addColumn(col);
        setTargetTable(target);
        addTargetColumn(target);
    }

    /**
     * String targets carry no table, so targetTable() stays null for this constructor and the two
     * below.
     */
    public JoinRelation(Column col, String target)
    {
        addColumn(col);
        addTargetColumn(target);
    }

    public JoinRelation(String col, String target)
    {
        addColumn(col);
        addTargetColumn(target);
    }

    public JoinRelation(
            ColumnMap col, String target)
    {
        addColumn(col);
        addTargetColumn(target);
    }

    /**
     * Accepts a ColumnMap, a Column or a Table. Any other non-null type leaves the current table
     * as it was.
     */
    public void setTargetTable(Object o)
    {
        if (o == null) fTargetTable = null;
        if (o instanceof ColumnMap)
        {
            fTargetTable = ((ColumnMap) o).getColumn().getTable();
        }
        else if (o instanceof Column)
        {
            fTargetTable = ((Column) o).getTable();
        }
        else if (o instanceof Table)
        {
            fTargetTable = (Table) o;
        }
    }

    /**
     * Null is ignored. Anything that is neither a String nor a Column is cast to ColumnMap, so
     * other types throw ClassCastException.
     */
    public void addColumn(Object o)
    {
        if (o == null) { return; }
        if (o instanceof String)
        {
            columns().add(o);
        }
        else if (o instanceof Column)
        {
            columns().add(o);
        }
        else
        {
            columns().add(((ColumnMap) o).getColumn());
        }
    }

    public void addTargetColumn(Object o)
    {
        if (o == null) { return; }
        if (o instanceof String)
        {
            targetColumns().add(o);
        }
        else if (o instanceof Column)
        {
            targetColumns().add(o);
        }
        else
        {
            targetColumns().add(((ColumnMap) o).getColumn());
        }
    }

    public List columns()
    {
        return fColumns;
    }

    public List targetColumns()
    {
        return fTargetColumns;
    }

    /**
     * Replaces the list itself, so later addColumn calls write into the caller's list.
     */
    public void columns(List c)
    {
        fColumns = c;
    }

    public void targetColumns(List c)
    {
        fTargetColumns = c;
    }

    public Table targetTable()
    {
        return fTargetTable;
    }

    /**
     * Strings are taken as ready-made column names; Columns contribute their database name.
     */
    private String columnNameFrom(Object o)
    {
        if (o instanceof String) { return (String) o; }
        return ((Column) o).getDbName();
    }

    /**
     * Walks both lists in step: columns [a, b] and targets [x, y] with aliases t1 and t2 give t1.a
     * = t2.x and t1.b = t2.y. There must be at least as many target columns as columns, or
     * it2.next() throws NoSuchElementException. Extra target columns are ignored, and an empty
     * column list appends nothing.
     */
    public void equiJoinOn(JazzStringBuilder b,
            String alias, String targetAlias)
    {
        Iterator it = columns().iterator();
        Iterator it2 = targetColumns().iterator();
        while (it.hasNext())
        {
            b.append(alias).append(".").append(
                    columnNameFrom(it.next())).append(
                    EQUALS).append(targetAlias).append(".").append(
                    columnNameFrom(it2.next()));
            if (it.hasNext())
            {
                b.append(AND);
            }
        }
    }

    /**
     * Same pairing, but each right-hand side is an expression taken from elements and appended
     * verbatim, without an alias.
     */
    public void equiJoinOn(JazzStringBuilder b,
            String alias, List<String> elements)
    {
        Iterator it = columns().iterator();
        Iterator<String> it2 = elements.iterator();
        while (it.hasNext())
        {
            b.append(alias).append(".").append(
                    columnNameFrom(it.next())).append(
                    EQUALS).append(it2.next());
            if (it.hasNext())
            {
                b.append(AND);
            }
        }
    }
}
