package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;

import java.util.Locale;

/**
 * The correlated sub-query of an EXISTS predicate:
 * <code>select 1 from &lt;tables&gt; where &lt;correlation column&gt; = &lt;parent's column&gt; and (&lt;filter&gt;)</code>.
 * Its table aliases get the parent's alias prefix followed by "s", so they never hide the parent's
 * aliases the correlation refers to.
 */
public class SubqueryGenerator extends QueryGenerator {

    private FeaturePath fParentCorrelation;
    private FeaturePath fCorrelation;
    private QueryGenerator fParentQueryGenerator;

    public SubqueryGenerator(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService, Locale aLocale) {
        super(cmpms, mappingService, aLocale);
    }

    /**
     * The path, in the parent query, that the sub-query correlates with.
     */
    public void parentCorrelation(FeaturePath path) {
        fParentCorrelation = path;
    }

    /**
     * The path, in the sub-query, that must equal the parent's correlation path.
     */
    public void correlation(FeaturePath path) {
        fCorrelation = path;
    }

    /**
     * The generator whose tables the parent correlation path is read from.
     */
    public void parentQueryGenerator(QueryGenerator g) {
        // toSqlOn needs the parent generator, correlation and parent correlation all set, and
        // dereferences the parent generator.
        fParentQueryGenerator = g;
        // Without a parent the prefix is "ts"; a parent prefix "ts" yields "tss", so each nesting
        // level gets its own aliases.
        String parentPrefix = g == null ? null : g.tableAliasPrefix();
        tableAliasPrefix((parentPrefix == null ? "t" : parentPrefix) + "s"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void toSqlOn(JazzStringBuilder b) throws InternalRepositoryException {
        b.append("select 1"); //$NON-NLS-1$
        fromClause().toSqlOn(b);
        b.append(" where "); //$NON-NLS-1$
        addFieldColumn(fCorrelation, b);
        b.append(" = "); //$NON-NLS-1$
        // Written with the parent's aliases, which is why this query's prefix must differ from the
        // parent's.
        fParentQueryGenerator.addFieldColumn(fParentCorrelation, b);
        WhereClauseGenerator w = whereClause();
        // The filter follows the correlation with "and" instead of a second "where".
        w.continuesCondition(true);
        w.toSqlOn(b);
    }
}
