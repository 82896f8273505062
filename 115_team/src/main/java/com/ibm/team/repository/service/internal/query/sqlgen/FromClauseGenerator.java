/*
 * Builds the FROM clause of a generated SQL query from the join steps held by tableJoins(),
 * appending text to a JazzStringBuilder. The root step contributes its table and alias, and each
 * included non-root step contributes an inner or left outer join whose ON condition the step
 * itself writes. A table reference can become a parenthesized subselect when the step carries
 * discriminators, or when read access control applies to a table with a context id. The
 * parameterized access-control forms add input arguments as their placeholders are written. Both
 * wrappers can nest, giving a discriminator subselect around an access-control subselect.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import java.util.Iterator;

public class FromClauseGenerator extends AbstractSqlGenerator {

    public FromClauseGenerator(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService) {
        super(cmpms, mappingService);
    }

    public void toSqlOn(JazzStringBuilder builder) throws InternalRepositoryException {

        builder.append(" from ");
        // The root is written with no join keyword, so the text is well formed only when the root
        // step comes first in joins(). A step that is neither a RootJoinStep nor a
        // JoinStepWithJoinTable is cast to JoinStep and throws ClassCastException if it is not
        // one.
        for (Iterator it = tableJoins().joins().iterator(); it.hasNext();) {
            IJoinStep each = (IJoinStep) it.next();
            if (each instanceof RootJoinStep) {
                addRoot((RootJoinStep) each, builder);
            } else if (each instanceof JoinStepWithJoinTable) {
                addHiddenTableJoin((JoinStepWithJoinTable) each, builder);
            } else {
                addSimpleJoin((JoinStep) each, builder);
            }
        }
    }

    /**
     * Wraps the step's table as "(select * from T D where <discriminator>)", where D is the
     * discriminator collection's alias. The caller then appends the step alias, so the filtered
     * rows are visible under the same alias an unwrapped table would have. Because T goes through
     * addQualifiedTable, an access-controlled table appears here as its own nested subselect.
     */
    private void addInLineTableExpressionForDiscriminator(IJoinStep aStep, JazzStringBuilder builder) throws InternalRepositoryException {

        builder.openParen().append("select ").append("*").append(" from ");
        addQualifiedTable(aStep.table(), builder);
        builder.space().append(aStep.discriminators().alias()).append(" where ");
        aStep.discriminators().addDiscriminator(builder);
        builder.closeParen();

    }

    /**
     * Steps whose isIncluded() is false produce no text at all, not even a join keyword.
     */
    private void addSimpleJoin(JoinStep aStep, JazzStringBuilder builder) throws InternalRepositoryException {
        if (!aStep.isIncluded())
            return;
        if (aStep.isInnerJoin()) {
            builder.append(" inner join ");
        } else {
            builder.append(" left outer join ");
        }
        // Discriminators are checked before the pivot case, so a PivotTableJoinStep that has
        // discriminators is written as a discriminator subselect and addPivotTable is not called.
        if (aStep.discriminators() != null) {
            addInLineTableExpressionForDiscriminator(aStep, builder);
        } else if (aStep instanceof PivotTableJoinStep) {
            ((PivotTableJoinStep) aStep).addPivotTable(builder);
        } else {
            addQualifiedTable(aStep.table(), builder);
        }
        // Result shape: " left outer join T A on (<condition>)", with the condition written by the
        // step's equiJoinOn.
        builder.space().append(aStep.alias()).append(" on ").openParen();
        aStep.equiJoinOn(builder);
        builder.closeParen();

    }

    /**
     * Emits two joins that share one join type. First comes the intermediate join table under
     * joinAlias with hiddenTableEquiJoinOn, then the target table under the step alias with
     * equiJoinOn, so the join table's alias is already in scope when the second ON condition is
     * written.
     */
    private void addHiddenTableJoin(JoinStepWithJoinTable aStep, JazzStringBuilder builder) throws InternalRepositoryException {
        if (!aStep.isIncluded())
            return;
        if (aStep.isInnerJoin()) {
            builder.append(" inner join ");
        } else {
            builder.append(" left outer join ");
        }
        // Only the target table can receive the discriminator wrapper. The intermediate join table
        // is always referenced through addQualifiedTable, and there is no pivot-table case on this
        // path.
        addQualifiedTable(aStep.joinTable(), builder);
        builder.space().append(aStep.joinAlias()).append(" on ").openParen();
        aStep.hiddenTableEquiJoinOn(builder);
        builder.closeParen();
        if (aStep.isInnerJoin()) {
            builder.append(" inner join ");
        } else {
            builder.append(" left outer join ");
        }
        if (aStep.discriminators() != null) {
            addInLineTableExpressionForDiscriminator(aStep, builder);
        } else {
            addQualifiedTable(aStep.table(), builder);
        }
        builder.space().append(aStep.alias()).append(" on ").openParen();
        aStep.equiJoinOn(builder);
        builder.closeParen();
    }

    private void addRoot(RootJoinStep aRoot, JazzStringBuilder builder) throws InternalRepositoryException {
        // When tableJoins() reports the discriminator in the where clause, the root uses its plain
        // table, so the discriminator filter is not also applied through a subselect here.
        if (aRoot.discriminators() == null || tableJoins().hasDiscriminatorInWhereClause()) {
            addQualifiedTable(aRoot.table(), builder);
        } else {
            addInLineTableExpressionForDiscriminator(aRoot, builder);
        }
        builder.space().append(aRoot.alias());
    }

    /**
     * Chooses among four forms. The plain qualified name is used when read access control is off
     * or the table has no context id. Otherwise the table becomes a subselect restricted by
     * user-supplied context ids, by the ctx table, or by the current contributor identities, tried
     * in that order.
     */
    private void addQualifiedTable(Table aTable, JazzStringBuilder builder) throws InternalRepositoryException {
        if (!readAccessControl()) {
            builder.append(toQualifiedName(aTable));
        } else {
            if (!hasContextId(aTable))
                builder.append(toQualifiedName(aTable));
            else {
                if (userSuppliedContextInfo() != null)
                    addQualifiedTableForReadAccessWithContextIds(aTable, builder);
                else if (supportsTempTableQuery())
                    addQualifiedTableForReadAccessControlTempTable(aTable, builder);
                else
                    addQualifiedTableForReadAccessControlNoTempTable(aTable, builder);
            }

        }
    }

    /**
     * We want this expression to eventually generate something like: select * from REPOSITORY_ITEM r1 where contextId in
     * (select ctx_uuid from ctx)
     */
    private void addQualifiedTableForReadAccessControlTempTable(Table aTable, JazzStringBuilder builder) {
        // Adds no input arguments; the statement relies on a table named ctx with a ctx_uuid
        // column being visible when it runs. The inner alias r1 is local to the subselect, so it
        // does not clash when several joined tables are wrapped this way.
        builder.openParen().append("select ").append("*").append(" from ").append(toQualifiedName(aTable)).
                space().append("r1").append(" where ").append(toQualifiedName("r1", aTable.getColumnName("contextId"))).
                append(" in").openParen().append("select ").append("ctx_uuid").append(" from ").append("ctx").
                closeParen().closeParen();
    }

    /**
     * This is like the comment below, but with a parametarized set of contextIds
     */
    private void addQualifiedTableForReadAccessWithContextIds(Table aTable, JazzStringBuilder builder) throws MappingException {
        // The CONTEXT_UUID column name is read from CONTEXT_MEMBERS and also applied to
        // CONTEXT_SUBCONTEXTS, so both tables must map it to the same column name.
        Table contextMemberTable = getRepoTable("CONTEXT_MEMBERS");
        Table subContextTable = getRepoTable("CONTEXT_SUBCONTEXTS");
        String contextUuidCol = contextMemberTable.getColumnName("CONTEXT_UUID");
        String memberUuidCol = contextMemberTable.getColumnName("MEMBER_UUID");
        String contextIdCol = aTable.getColumnName("contextId");
        String subContextUuidCol = subContextTable.getColumnName("SUBCONTEXT_UUID");
        // Writes one placeholder per element of userSuppliedContextInfo() in each of three lists,
        // 3n in total. For example, two entries give "?, ?" three times and six input arguments,
        // added in textual order. The comma is skipped after the last element of each list.
        builder.openParen().append("select ").append("*").append(" from ").append(toQualifiedName(aTable)).
                space().append("r1").append(" where ").append(toQualifiedName("r1", aTable.getColumnName("contextId"))).
                append(" in").openParen();
        // populate context ids
        for (int i = 0; i < userSuppliedContextInfo().length; i++) {
            addInputArg(newInputArg(4), builder);
            if (i < userSuppliedContextInfo().length - 1)
                builder.commaSpace();
        }
        // first sub query of union
        builder.closeParen().append(" or ").append(" exists (").append("select ").append("distinct ").append(
                subContextTable.getQualifiedName()).append(".").append(contextUuidCol);
        builder.append(" from ").append(subContextTable.getQualifiedName()).append(" join ").append(
                contextMemberTable.getQualifiedName()).append(" on ").append(
                contextMemberTable.getQualifiedName()).append(".").append(contextUuidCol).append(" = ").append(
                subContextTable.getQualifiedName()).append(".").append(subContextUuidCol).append(" where ").append(
                toQualifiedName("r1", contextIdCol)).append(" = ").append(subContextTable.getQualifiedName()).append(".").append(contextUuidCol).append(
                " and ").append(contextMemberTable.getQualifiedName()).append(".").append(memberUuidCol).append(" in").openParen();
        // populate sub query 1 context arg
        for (int i = 0; i < userSuppliedContextInfo().length; i++) {
            addInputArg(newInputArg(4), builder);
            if (i < userSuppliedContextInfo().length - 1)
                builder.commaSpace();
        }
        // second sub query of union
        builder.closeParen().space().append(" union ").space().append("select ").append("distinct ").append(
                contextUuidCol).append(" from ").append(contextMemberTable.getQualifiedName()).append(" where ").append(
                toQualifiedName("r1", contextIdCol)).append(" = ").append(contextMemberTable.getQualifiedName()).append(".").append(
                contextUuidCol).append(" and ").append(memberUuidCol).append(" in").openParen();
        // populate sub query 2 context arg
        for (int i = 0; i < userSuppliedContextInfo().length; i++) {
            addInputArg(newInputArg(4), builder);
            if (i < userSuppliedContextInfo().length - 1)
                builder.commaSpace();
        }
        // Closes, in order, the last member list, the exists subquery and the outer subselect
        // opened at the start. The paren after exists is written as literal text but is closed
        // here.
        builder.closeParen().closeParen().closeParen();
    }

    /**
     * Generates something like: (select * from REPOSITORY_ITEM r1 where r1.contextId in (?, ...) or exists (select
     * distinct CONTEXT_SUBCONTEXTS.CONTEXT_UUID from CONTEXT_SUBCONTEXTS join CONTEXT_MEMBERS on
     * CONTEXT_MEMBERS.CONTEXT_UUID = CONTEXT_SUBCONTEXTS.SUBCONTEXT_UUID where r1.contextId =
     * CONTEXT_SUBCONTEXTS.CONTEXT_UUID and CONTEXT_MEMBERS.MEMBER_UUID in (?, ...) union select distinct CONTEXT_UUID
     * from CONTEXT_MEMBERS where r1.contextId = CONTEXT_MEMBERS.CONTEXT_UUID and MEMBER_UUID in (?, ...)))
     */
    private void addQualifiedTableForReadAccessControlNoTempTable(Table aTable, JazzStringBuilder builder) throws MappingException {
        Table contextMemberTable = getRepoTable("CONTEXT_MEMBERS");
        Table subContextTable = getRepoTable("CONTEXT_SUBCONTEXTS");
        String contextUuidCol = contextMemberTable.getColumnName("CONTEXT_UUID");
        String memberUuidCol = contextMemberTable.getColumnName("MEMBER_UUID");
        String contextIdCol = aTable.getColumnName("contextId");
        String subContextUuidCol = subContextTable.getColumnName("SUBCONTEXT_UUID");
        // Each list gets one leading placeholder plus one per contributor identity. With argCnt =
        // 2, every list reads "?, ?, ?" and nine arguments are added in total; a list is never
        // empty, even when argCnt is 0.
        int argCnt = TeamServiceContext.getCurrent().getContributorIdentities().length;
        builder.openParen().append("select ").append("*").append(" from ").append(toQualifiedName(aTable)).
                space().append("r1").append(" where ").append(toQualifiedName("r1", contextIdCol)).
                append(" in").openParen();
        addInputArg(newInputArg(4), builder);
        for (int i = 0; i < argCnt; i++) {
            builder.commaSpace();
            addInputArg(newInputArg(4), builder);
        }
        // first sub query of union
        builder.closeParen().append(" or ").append(" exists (").append("select ").append("distinct ").append(
                subContextTable.getQualifiedName()).append(".").append(contextUuidCol);
        builder.append(" from ").append(subContextTable.getQualifiedName()).append(" join ").append(
                contextMemberTable.getQualifiedName()).append(" on ").append(
                contextMemberTable.getQualifiedName()).append(".").append(contextUuidCol).append(" = ").append(
                subContextTable.getQualifiedName()).append(".").append(subContextUuidCol).append(" where ").append(
                toQualifiedName("r1", contextIdCol)).append(" = ").append(subContextTable.getQualifiedName()).append(".").append(contextUuidCol).append(
                " and ").append(contextMemberTable.getQualifiedName()).append(".").append(memberUuidCol).append(" in").openParen();
        addInputArg(newInputArg(4), builder);
        for (int i = 0; i < argCnt; i++) {
            builder.commaSpace();
            addInputArg(newInputArg(4), builder);
        }
        // second sub query of union
        builder.closeParen().space().append(" union ").space().append("select ").append("distinct ").append(
                contextUuidCol).append(" from ").append(contextMemberTable.getQualifiedName()).append(" where ").append(
                toQualifiedName("r1", contextIdCol)).append(" = ").append(contextMemberTable.getQualifiedName()).append(".").append(
                contextUuidCol).append(" and ").append(memberUuidCol).append(" in").openParen();
        addInputArg(newInputArg(4), builder);
        for (int i = 0; i < argCnt; i++) {
            builder.commaSpace();
            addInputArg(newInputArg(4), builder);
        }
        builder.closeParen().closeParen().closeParen();
    }
}
