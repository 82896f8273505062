/*
 * Joins a previous step to a pivot table under this step's alias. The pivot table is rendered
 * either as a named common table expression or as a parenthesized inline query. The relation pairs
 * the first parent column of the feature's owning relationship with the pivot table's join column.
 * The step's path is taken from the pivot table rather than passed in, and the superclass's
 * protected constructor is used, so all linking is done here.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;

/**
 * A PivotTableJoinStep consists of a join step where the correlating portion is a Common Table Expression
 * (CTE) or an inlined query in the same query.
 */
public class PivotTableJoinStep extends JoinStep
{
    private final OrderByPivotTable fPivotTable;


    public PivotTableJoinStep(IMappingService mappingService,
            MultivaluedFeatureMap m, OrderByPivotTable cteTable,
            IJoinStep prev, String anAlias) throws InternalRepositoryException
    {
        super(mappingService);
        fPivotTable = cteTable;

        previous(prev);
        prev.next().add(this);
        path(cteTable.path());
        alias(anAlias);

        // Only the first parent column is used, so the owning relationship must have at least one
        // parent column.
        relation(new JoinRelation((ColumnMap) m.getOwningRelationship().getParentColumns().get(0), cteTable.joinColumn()));
    }



    public OrderByPivotTable pivotTable()
    {
        return fPivotTable;
    }

    public String cteName()
    {
            return pivotTable().cteTable();
    }

    public void addPivotTable(JazzStringBuilder b)
    {
        // The inline query wins whenever it is present; the CTE name is written only when it is
        // absent.
        if (pivotTable().inLinedQuery() == null)
        {
            b.append(cteName());
        }
        else
        {
            b.parens(pivotTable().inLinedQuery());
        }
    }

    @Override
    public String toString()
    {
        JazzStringBuilder b = new JazzStringBuilder();

        // Shows the CTE name where the superclass's toString shows the path.
        b.append(getClass().getSimpleName()).
                openParen().
                append(pivotTable().cteTable()).
                commaSpace().
                append(alias()).
                space().
                hyphen().
                space();

        equiJoinOn(b);

        b.closeParen();

        return b.toString();
    }
}
