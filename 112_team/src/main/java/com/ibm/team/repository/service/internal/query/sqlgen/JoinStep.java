/*
 * Models one step in a chain of SQL joins: a table, under its own alias, joined to the alias of a
 * previous step through a JoinRelation that pairs columns. Each public constructor sets the table
 * and relation, links the step to its predecessor, adds itself to that predecessor's next() list,
 * and records path and alias. equiJoinOn later builds the ON condition from the previous step's
 * alias and this step's alias. Two flags control rendering: whether the step appears in the from
 * part (default yes) and whether it is an inner join (default no).
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureKind;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * Represents a step in a join of tables, specifically:
 *
 *     (table or inline-query) alias ON (previous alias . columnString = alias . otherColumnString)
 *
 */
public class JoinStep extends AbstractJoinStep
{
    /**
     * Supplies the left-hand alias for equiJoinOn and equiJoinForSubselectOn, so it must be set
     * before either is called.
     */
    private IJoinStep fPreviousJoinStep;
        /**
         * columns(), targetColumns(), targetTable() and both equijoin methods all delegate to this
         * relation, so it must be set before any of them runs.
         */
        private JoinRelation fRelation;
    /**
     * True if we need to include this step in the from part of the join.
     */
    private boolean fInclude = true;
    /**
     * True if this step is to be rendered as an inner join.
     */
    private boolean fInnerJoin = false;

        /**
         * Construct a new join step representing an equijoin of the columns mapped by
         * prev and this on the specified alias.
         */
        public JoinStep(IMappingService mappingService, MultivaluedFeatureMap m, IJoinStep prev, String aPath, String anAlias) throws InternalRepositoryException
        {
                // For a multivalued feature, the joined table is the feature map's child table,
                // and the columns come from the feature's owning relationship.
                this(mappingService);

                table(m.getChildTableMap().getTable());
                previous(prev);
                // Registers this step with the predecessor so that its next() list reaches this
                // step; nothing else here makes the link in that direction.
                prev.next().add(this);
                path(aPath);
                alias(anAlias);
                relation(new JoinRelation(m.getOwningRelationship()));
        }

        /**
         * Links nothing and sets no table or relation, so a subclass using it must call previous,
         * next().add, path, alias and relation itself, as the subclasses do.
         */
        protected JoinStep(IMappingService mappingService) {
                super(mappingService);
        }

        /**
         * Construct a new join step representing an equijoin of the columns mapped by
         * prev and this on the specified alias. Specifically,
         * WE are joining to the itemId columns, rather than any "real" user foreign key
         * columns.
         */
        public JoinStep(IMappingService mappingService, SingleValuedFeatureMap m, AbstractORMap targetMap, IJoinStep prev, String aPath, String anAlias) throws InternalRepositoryException
        {
                this(mappingService);

                // Helper references and built-in literal kinds are rejected before any table
                // lookup is made.
                if (m.isHelperRef()) throw new IllegalArgumentException("No need to join on single valued helpers.");

                if (m.getKind() == FeatureKind.ITEM_BUILTIN_LITERAL) throw new IllegalArgumentException("No need to join built-in types.");

                // The joined table is the item table for the item class of the reference type, not
                // the table of the reference type itself.
                EClass targetClass = ItemUtil.getItemEClass(m.getEReferenceType());
                ItemTableMap tableMap = mappingService.getTableMapForEClass(targetClass);

                table(tableMap.getTable());

                // refId is the itemId column on the referencing side and joinId is the itemId
                // column of the target table, so the ON condition matches item ids.
                Column refId = m.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getFirstAttributeColumn().getColumn();
                Column joinId = tableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getFirstAttributeColumn().getColumn();
                relation(new JoinRelation(refId, joinId));
                previous(prev);
                prev.next().add(this);
                path(aPath);
                alias(anAlias);
        }

    /**
     * Same itemId equijoin as the constructor above, but the target table comes from the explicit
     * cast class aCast instead of the reference type. Only helper references are rejected here;
     * there is no built-in-literal check.
     */
    public JoinStep(IMappingService mappingService, SingleValuedFeatureMap m, AbstractORMap targetMap, IJoinStep prev, String aPath, String anAlias, EClass aCast) throws InternalRepositoryException {
        this(mappingService);

                if (m.isHelperRef()) throw new IllegalArgumentException("No need to join on single valued helpers.");

                EClass targetClass = aCast;
                ItemTableMap tableMap = mappingService.getTableMapForEClass(targetClass);

                table(tableMap.getTable());

                Column refId = m.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getFirstAttributeColumn().getColumn();
                Column joinId = tableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getFirstAttributeColumn().getColumn();
                relation(new JoinRelation(refId, joinId));
                previous(prev);
                prev.next().add(this);
                path(aPath);
                alias(anAlias);
    }

        public IJoinStep previous() {
                return fPreviousJoinStep;
        }

        public void previous(IJoinStep t) {
                fPreviousJoinStep = t;
        }

        public List columns() {
                return relation().columns();
        }

        public List targetColumns() {
                return relation().targetColumns();
        }

        protected JoinRelation relation() {
                return fRelation;
        }

        protected void relation(JoinRelation r) {
                fRelation = r;
        }

        public Table targetTable() {
                return relation().targetTable();
        }

        public void equiJoinOn(JazzStringBuilder b) {
                // The previous step's alias goes on the left and this step's alias on the right.
                relation().equiJoinOn(b, previous().alias(), alias());
        }

        @Override
        public String toString() {
                JazzStringBuilder b = new JazzStringBuilder();

                // Produces text such as "JoinStep(path, alias - " followed by the ON condition and
                // a closing parenthesis.
                b.append(getClass().getSimpleName()).append("(").append(path()).append(", ").append(alias()).append(" ").append("-").append(" ");

                equiJoinOn(b);

                b.append(")");

                return b.toString();
        }

    @Override
    public void doNotInclude(){
        // One-way: this class offers no way to include the step again.
        fInclude = false;
    }

        @Override
        public boolean isIncluded()
        {
                return fInclude;
        }

    @Override
    public boolean isRoot() {
        return false;
    }

    public void equiJoinForSubselectOn(JazzStringBuilder b) {
        // Renders the same condition but names this step's side with the fixed alias "x1", so the
        // subselect must give this table that alias.
        relation().equiJoinOn(b, previous().alias(), "x1");
    }

    @Override
    public boolean isInnerJoin() {
        return fInnerJoin;
    }

    @Override
    public void setToInnerJoin() {
        // One-way: this class offers no way to go back to a non-inner join.
        fInnerJoin = true;
    }

}
