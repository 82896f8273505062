/*
 * Renders a join that takes two hops. First, the previous step's alias reaches the feature's child
 * table, held under joinAlias(), through the owning relationship. Second, that child table reaches
 * this step's own table, held under alias(), through a pair of itemId columns. The constructor
 * stores the child table as joinTable() and the table of its joinTable parameter as table(), so
 * the names are swapped relative to the parameter. equiJoinOn renders only the itemId hop and
 * hiddenTableEquiJoinOn only the relationship hop; a complete join needs both. The subselect
 * variants use the fixed aliases x1 and x2.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.List;

public class JoinStepWithJoinTable extends JoinStep
{
        /**
         * Holds the feature map's child table, not the table of the constructor's joinTable
         * parameter.
         */
        private Table fJoinTable;
        /**
         * Pairs the child table's itemId column (left) with the target table's itemId column
         * (right).
         */
        private JoinRelation fJoinTableRelation;
    /**
     * Alias under which the child table appears; it sits between the previous step's alias and
     * this step's alias.
     */
    private String fJoinAlias;

        public JoinStepWithJoinTable(IMappingService mappingService, MultivaluedFeatureMap m, TableMap joinTable, IJoinStep prev, String aPath, String anAlias, String joinAlias) throws InternalRepositoryException
        {
                super(mappingService);

                previous(prev);
                prev.next().add(this);
                path(aPath);
                alias(anAlias);

                ChildTableMap childTable = m.getChildTableMap();

                // childId belongs to the child table and joinId to the target map's table;
                // together they form the second hop.
                Column childId = childTable.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getFirstAttributeColumn().getColumn();
                Column joinId = joinTable.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getFirstAttributeColumn().getColumn();

                joinTable(childTable.getTable());
                joinRelation(new JoinRelation(childId, joinId));

                table(joinTable.getTable());
                relation(new JoinRelation(m.getOwningRelationship()));
                joinAlias(joinAlias);
        }

        public Table joinTable()
        {
                return fJoinTable;
        }

        public void joinTable(Table t)
        {
                fJoinTable = t;
        }

        private void joinRelation(JoinRelation r)
        {
                fJoinTableRelation = r;
        }

        private JoinRelation joinRelation()
        {
                return fJoinTableRelation;
        }

        public String joinAlias()
        {
                return fJoinAlias;
        }

        public void joinAlias(String a)
        {
                fJoinAlias = a;
        }

        @Override
        public void equiJoinOn(JazzStringBuilder b)
        {
                // Unlike the superclass, this does not use the previous step: it joins the
                // child-table alias to this step's alias on itemId.
                joinRelation().equiJoinOn(b, joinAlias(), alias());
        }

        public void hiddenTableEquiJoinOn(JazzStringBuilder b)
        {
                // Uses the stored joinAlias; the overload below lets a caller put another alias in
                // place of the child table.
                hiddenTableEquiJoinOn(b, joinAlias());
        }

        public void hiddenTableEquiJoinOn(JazzStringBuilder b, String joinAlias)
        {
                // The first hop: previous step's alias to the given child-table alias, through the
                // owning relationship.
                relation().equiJoinOn(b, previous().alias(), joinAlias);
        }

        public List joinColumns()
        {
                return joinRelation().columns();
        }

        @Override
        public String toString()
        {
                JazzStringBuilder b = new JazzStringBuilder();

                b.append(getClass().getSimpleName()).
                        openParen().
                        append(path()).
                        commaSpace().
                        append(alias()).
                        space().
                        append("-").
                        space();

                equiJoinOn(b);

                // Output looks like "JoinStepWithJoinTable(path, alias - <itemId hop> and
                // <relationship hop>)".
                b.append(" and ");

                hiddenTableEquiJoinOn(b);

                b.closeParen();

                return b.toString();
        }

    @Override
    public void equiJoinForSubselectOn(JazzStringBuilder b) {
        // In the subselect, x1 names the child table and x2 the target table, so both aliases must
        // be used in that subselect's from part.
        relation().equiJoinOn(b, previous().alias(), "x1");
        b.append(" and ");
        joinRelation().equiJoinOn(b, "x1", "x2");
    }


    /**
     * Same first hop into x1, but the second hop pairs x1 with the given list of strings through
     * JoinRelation's list overload instead of a second alias.
     */
    public void equiJoinForSubselectInIsMemberOn(JazzStringBuilder b, List<String> element) {
        relation().equiJoinOn(b, previous().alias(), "x1");
        b.append(" and ");
        joinRelation().equiJoinOn(b, "x1", element);
    }
}
