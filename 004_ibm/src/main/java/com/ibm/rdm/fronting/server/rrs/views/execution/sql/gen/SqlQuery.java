/*
 * Builds the shared pieces of generated SQL select statements that limit rows to the repository
 * contexts the current user may see, and turns numbered placeholders in generated text into JDBC
 * "?" markers that are bound in order. The constructor fixes three pieces once per instance: a
 * leading WITH clause, an optional join and an optional predicate. Each is chosen by whether the
 * caller is a Jazz admin and by the database vendor, and building them registers UUID parameters
 * for the public context and for each identity of the current contributor.
 * replaceParametersWithQuestionMarks records the order of placeholders in the final text, and
 * passParameters then binds each recorded placeholder from mapParameters. The static
 * prepareTempTables loads large in-lists into temporary tables, one per value type.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.run.DirectSqlExecutor;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract parent of all classes that generate SQL select queries.
 */
public abstract class SqlQuery {
    /**
     * Delimiters of every placeholder; the "$" characters are why replacement text is quoted in
     * replaceParametersWithValuesToDebug.
     */
    private static final String PLACEHOLDER_START = "$#~";
    private static final String PLACEHOLDER_END = "~#$";
    /**
     * Matches only numbered placeholders such as "$#~7~#$", so the named placeholders below pass
     * through both replace methods unchanged.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("(\\$#~\\d+~#\\$)"); //$NON-NLS-1$

    /**
     * Named placeholders share the delimiters but hold letters, not digits, so PLACEHOLDER never
     * treats them as parameters.
     */
    protected static final String PLACEHOLDER_TableAlias = PLACEHOLDER_START + "T" + PLACEHOLDER_END; //$NON-NLS-1$
    protected static final String PLACEHOLDER_ItemTypeCondition = PLACEHOLDER_START + "ITC" + PLACEHOLDER_END; //$NON-NLS-1$
    protected static final String PLACEHOLDER_True = PLACEHOLDER_START + "True" + PLACEHOLDER_END; //$NON-NLS-1$
    protected static final String PLACEHOLDER_False = PLACEHOLDER_START + "False" + PLACEHOLDER_END; //$NON-NLS-1$
    protected static final String PLACEHOLDER_RecentComment = PLACEHOLDER_START + "RecentComment" + PLACEHOLDER_END; //$NON-NLS-1$


    /**
     * Set once by the constructor from the admin check and the vendor at that moment; later
     * changes to either don't reach this instance.
     */
    private final String sQueryFirstPart; // never NULL, maybe empty
    private final String sContextJoin; // never NULL, maybe empty
    private final String sContextPredicate; // maybe NULL

    /**
     * Only grows, so placeholders generated within one instance are all distinct.
     */
    private int nParameterPlaceholderCount = 0;
    /**
     * Filled by addParameter, including the context UUID parameters the constructor registers; a
     * second parameter with the same placeholder replaces the first.
     */
    private final HashMap<String, SqlQueryParameter> mapParameters = new HashMap<String, SqlQueryParameter>();
    /**
     * Placeholders in the order they occur in the last text given to
     * replaceParametersWithQuestionMarks, repeats included, so entries line up one to one with the
     * "?" markers.
     */
    private final ArrayList<String> listParametersOrder = new ArrayList<String>();

    /**
     * Created lazily by their getters under the instance lock and then reused, so a placeholder
     * repeated in the SQL maps to one registered parameter.
     */
    private String sContextPublicParamPlaceholder = null;
    private ArrayList<String> listContextUserParamPlaceholders = null;

    /**
     * Cache for hasSelectFieldAlias: after its first check a label sits in exactly one of the two
     * sets.
     */
    private final HashSet<String> setFieldAliassesInQuery = new HashSet<String>();
    private final HashSet<String> setFieldAliassesNotInQuery = new HashSet<String>();

    /**
     * Each format call may register parameters, which works because field initializers run before
     * the constructor body; the calls are private or static, so subclasses can't override them
     * while their own fields are unset. For non-admins an unsupported vendor makes construction
     * throw IllegalStateException.
     */
    protected SqlQuery() {
        this.sQueryFirstPart = formatQueryFirstPart();
        this.sContextJoin = formatContextJoin();
        this.sContextPredicate = formatContextPredicate();
    }

    /**
     * The static overload further down does this work for a list of LargeSqlQueryParamList.
     */
    public abstract void prepareTempTables(DirectSqlExecutor.TempTableHandler oTempTHandler);
    // If needed, creates, fills up, TEMPORARY tables for big In-Lists used by this query's class

    public abstract String build(DirectSqlExecutor.Rewriter replacer);
    // Builds the complete SQL text of this query

    public abstract String buildWithParametersToDebug(DirectSqlExecutor.Rewriter oQueryRewriter);
    // To facilitate debugging, replace all parameters placeholders (which represent Java variables) with Java variable values
    // that are stored in appropriate Parameter objects in this.mapParameters

    public abstract void passParameters(PreparedStatement oPS, IDbProvider oDbProvider) throws SQLException;


    /**
     * Binds from nPreviousParamIndex + 1 and returns the last index used, so several queries'
     * parameters can be chained into one statement; e.g. start 2 with three recorded placeholders
     * binds 3, 4, 5 and returns 5. It reads listParametersOrder, so the text must first pass
     * through replaceParametersWithQuestionMarks; before that it binds nothing and returns the
     * input index.
     */
    public int passParameters(
            int nPreviousParamIndex,
            PreparedStatement oPS,
            IDbProvider oDbProvider) throws SQLException {
        int nParamIndex = nPreviousParamIndex;

        for (String sPlaceholder: listParametersOrder) {
            final SqlQueryParameter oParameter = mapParameters.get(sPlaceholder);
            // A placeholder in the text with no registered parameter would leave a "?" unbound, so
            // it fails here instead.
            if (oParameter == null) {
                throw new IllegalStateException("Cannot find parameter " + sPlaceholder); //$NON-NLS-1$
            }

            // Pre-increment makes the first bound index one above the previous one, matching
            // 1-based JDBC numbering when started from 0.
            nParamIndex++;

            oParameter.generate(oPS, oDbProvider, nParamIndex);
        }

        return nParamIndex;
    }


    /**
     * Calls checkIfHasSelectFieldAlias only the first time a label is asked about; both outcomes
     * are cached and the cache is never cleared.
     */
    public boolean hasSelectFieldAlias(String sColumnLabel) {
        // Can be changed in descendants to a cheaper check for very simple queries

        if (setFieldAliassesInQuery.contains(sColumnLabel)) {
            return true;
        } else if (setFieldAliassesNotInQuery.contains(sColumnLabel)) {
            return false;
        } else {
            final boolean bRet = checkIfHasSelectFieldAlias(sColumnLabel);

            if (bRet) {
                setFieldAliassesInQuery.add(sColumnLabel);
            } else {
                setFieldAliassesNotInQuery.add(sColumnLabel);
            }

            return bRet;
        }
    }

    protected abstract boolean checkIfHasSelectFieldAlias(String sColumnLabel); // Result is cached by hasSelectFieldAlias()


    protected String getQueryFirstPart() {
        return sQueryFirstPart;
    }


    /**
     * The join text still holds the table alias placeholder; callers need replaceTableAlias on it.
     */
    protected String getContextJoin() {
        return sContextJoin;
    }


    /**
     * Null where the vendor and admin combination filters by join or not at all; otherwise the
     * alias is substituted, e.g. "R" gives "R.CONTEXT_ID in ( select ctx_uuid from ctx )".
     */
    protected String getContextPredicate(String sTableAlias) {
        if (sContextPredicate == null) {
            return null;
        } else {
            return replaceTableAlias(sContextPredicate, sTableAlias);
        }
    }


    /**
     * Synchronized so concurrent callers on one instance never get the same number; yields
     * "$#~0~#$", "$#~1~#$" and so on.
     */
    protected synchronized String generateParameterPlaceholder() {
        return PLACEHOLDER_START + nParameterPlaceholderCount++ + PLACEHOLDER_END;
    }


    /**
     * Keyed by the parameter's own placeholder; it is bound only if that placeholder appears in
     * the text passed to replaceParametersWithQuestionMarks.
     */
    protected void addParameter(SqlQueryParameter oParam) {
        mapParameters.put(oParam.getPlaceholder(), oParam);
    }


    protected static String replaceTableAlias(String sSubQuery, String sTableAlias) {
        return sSubQuery.replace(PLACEHOLDER_TableAlias, sTableAlias);
    }

    /**
     * Clears and rebuilds the order list on every call, so only the last text processed can be
     * bound. Each occurrence becomes its own "?" and list entry; e.g. the public placeholder used
     * three times in the DB2 WITH clause is bound three times.
     */
    protected String replaceParametersWithQuestionMarks(String sQuery) {
        listParametersOrder.clear();
        final Matcher oMatch = PLACEHOLDER.matcher(sQuery);
        final StringBuffer oBuff = new StringBuffer();
        while (oMatch.find()) {
            listParametersOrder.add(oMatch.group());
            // "?" holds no "$" or backslash, so it needs no quoting.
            oMatch.appendReplacement(oBuff, "?"); //$NON-NLS-1$
        }
        oMatch.appendTail(oBuff);
        return oBuff.toString();
    }

    /**
     * Leaves listParametersOrder alone, so it can run for logging without disturbing binding.
     */
    protected String replaceParametersWithValuesToDebug(String sQuery) {
        final Matcher oMatch = PLACEHOLDER.matcher(sQuery);
        final StringBuffer oBuff = new StringBuffer();
        while (oMatch.find()) {
            final String sPlaceholder = oMatch.group();
            final SqlQueryParameter oParameter = mapParameters.get(sPlaceholder);
            if (oParameter == null) {
                // Unknown placeholders stay in the text; quoting is needed because the placeholder
                // itself contains "$", which appendReplacement would read as a group reference.
                oMatch.appendReplacement(oBuff, Matcher.quoteReplacement(sPlaceholder));
            } else {
                oMatch.appendReplacement(oBuff, Matcher.quoteReplacement(oParameter.generateSqlToDebug()));
            }
        }
        oMatch.appendTail(oBuff);
        return oBuff.toString();
    }


    /**
     * Lists with equal values share one table through overrideTempTable and are filled once; at
     * most one STRING and one UUID table are created per call, filled under each distinct list's
     * predicate id. E.g. A (STRING), B (UUID), C (STRING, equal to A): the string table is created
     * and filled for A, the UUID table for B, and C points at A's table with no fill. An empty
     * input creates nothing.
     */
    protected static void prepareTempTables(
            DirectSqlExecutor.TempTableHandler oTempTHandler,
            ArrayList<LargeSqlQueryParamList> listLargeValueLists) {
        if (listLargeValueLists.isEmpty()) {
            return;
        }

        String sTempTableName_UUID = null;
        String sTempTableName_String = null;

        final ArrayList<LargeSqlQueryParamList> listProcessedParamLists = new ArrayList<LargeSqlQueryParamList>();

        for (LargeSqlQueryParamList oParamList: listLargeValueLists) {
            boolean bTableAssigned = false;

            // Compares with every list already processed, so cost grows with the square of the
            // list count.
            for (LargeSqlQueryParamList oParamList_Processed: listProcessedParamLists) {
                if (oParamList_Processed.isEqual(oParamList)) {
                    // If two lists with the same values are there, making 2nd (and later) ref to the same table
                    oParamList.overrideTempTable(oParamList_Processed);
                    bTableAssigned = true;
                    break;
                }
            }

            if (bTableAssigned) {
                continue;
            }

            switch (oParamList.getParamType()) {
                case STRING:
                    // Creation waits for the first list of each type, so a call with only UUID
                    // lists never creates a string table.
                    if (sTempTableName_String == null) {
                        sTempTableName_String = oTempTHandler.createTempTable(IDbProvider.IN_LIST_SOURCE_TYPE.STRING);
                    }
                    oParamList.setTempTable(sTempTableName_String);
                    oTempTHandler.fillUpTempTable(
                            sTempTableName_String,
                            IDbProvider.IN_LIST_SOURCE_TYPE.STRING,
                            oParamList.getPredicateId(),
                            oParamList.getValues());
                    break;

                case UUID:
                    if (sTempTableName_UUID == null) {
                        sTempTableName_UUID = oTempTHandler.createTempTable(IDbProvider.IN_LIST_SOURCE_TYPE.UUID);
                    }
                    oParamList.setTempTable(sTempTableName_UUID);
                    oTempTHandler.fillUpTempTable(
                            sTempTableName_UUID,
                            IDbProvider.IN_LIST_SOURCE_TYPE.UUID,
                            oParamList.getPredicateId(),
                            oParamList.getValues());
                    break;
                default:
                    // Any other parameter type is rejected rather than skipped.
                    throw new IllegalStateException("Unimplemented temporary table type " + oParamList.getParamType().toString()); //$NON-NLS-1$
            }

            // Only lists that got their own fill are recorded, so later duplicates point at the
            // first list, not at another duplicate.
            listProcessedParamLists.add(oParamList);
        }
    }



    /**
     * Double-checked lazy creation: the first call numbers the placeholder and registers a
     * UuidParameter for IContext.PUBLIC; later calls return the same text.
     */
    private String getContextPublicParamPlaceholder() {
        if (sContextPublicParamPlaceholder == null) {
            synchronized (this) {
                if (sContextPublicParamPlaceholder == null) {
                    this.sContextPublicParamPlaceholder = generateParameterPlaceholder();
                    final SqlQueryParameter.UuidParameter oParamPublic = new SqlQueryParameter.UuidParameter(sContextPublicParamPlaceholder, IContext.PUBLIC);
                    addParameter(oParamPublic);
                }
            }
        }
        return sContextPublicParamPlaceholder;
    }


    /**
     * One placeholder and UuidParameter per identity of the current contributor, read from
     * TeamServiceContext on the first call, which happens during construction, so the instance
     * stays tied to the user current then. No identities gives an empty list, and the
     * comma-separated parts built from it become empty strings.
     */
    private ArrayList<String> getContextUserParamPlaceholders() {
        if (listContextUserParamPlaceholders == null) {
            synchronized (this) {
                if (listContextUserParamPlaceholders == null) {
                    this.listContextUserParamPlaceholders = new ArrayList<String>();

                    for (UUID oContributorUuid: TeamServiceContext.getCurrent().getContributorIdentities()) {
                        final String sContextUserParamPlaceholder = generateParameterPlaceholder();
                        final SqlQueryParameter.UuidParameter oParamUser = new SqlQueryParameter.UuidParameter(sContextUserParamPlaceholder, oContributorUuid);
                        addParameter(oParamUser);
                        this.listContextUserParamPlaceholders.add(sContextUserParamPlaceholder);
                    }
                }
            }
        }
        return listContextUserParamPlaceholders;
    }


    /**
     * Builds the leading WITH clause defining "ctx" as the visible context UUIDs. For admins on
     * DB2 it lists every context found in the subcontext and member tables, with no parameters;
     * admins on other vendors get "".
     */
    private String formatQueryFirstPart() {
        if (RepositoryRoleCheck.INSTANCE.isJazzAdmin(null, null)) {
            if (DirectSqlExecutor.getDbVendor() == DirectSqlExecutor.DbVendor.DB2) { // It supports "with" clause
                return String.format(
                        "with " //$NON-NLS-1$
                        + "ctx(ctx_uuid) as (" //$NON-NLS-1$
                        + " select {ctx_sub.CONTEXT_UUID} from {REPOSITORY.CONTEXT_SUBCONTEXTS ctx_sub}" //$NON-NLS-1$
                        + " union select {ctx_memb2.CONTEXT_UUID} from {REPOSITORY.CONTEXT_MEMBERS ctx_memb2}" //$NON-NLS-1$
                        + " )\n" //$NON-NLS-1$
                        );
            }
            return ""; //$NON-NLS-1$
        } else {
            // Computed first, so identity placeholders get the lowest numbers and the public one
            // the next; e.g. two identities give "$#~0~#$" and "$#~1~#$", public "$#~2~#$". It
            // also registers them for Derby, which returns "" below.
            final String sUserParamPlaceholdersCS = toCommaSeparated(getContextUserParamPlaceholders(), false);

            switch (DirectSqlExecutor.getDbVendor()) {
                case DB2: // It supports "with" clause
                    // With that example each "in( %s%s )" becomes "in( $#~2~#$, $#~0~#$, $#~1~#$
                    // )" and the last branch "values ($#~2~#$), ($#~0~#$), ($#~1~#$)", so ctx
                    // holds contexts reached through membership plus the public and identity UUIDs
                    // themselves.
                    return String.format(
                            "with " //$NON-NLS-1$
                            + "ctx(ctx_uuid) as (" //$NON-NLS-1$
                            + " select {ctx_sub.CONTEXT_UUID} from {REPOSITORY.CONTEXT_SUBCONTEXTS ctx_sub} join {REPOSITORY.CONTEXT_MEMBERS ctx_memb} on {ctx_memb.CONTEXT_UUID} = {ctx_sub.SUBCONTEXT_UUID} where {ctx_memb.MEMBER_UUID} in( %s%s )" //$NON-NLS-1$
                            + " union select {ctx_memb2.CONTEXT_UUID} from {REPOSITORY.CONTEXT_MEMBERS ctx_memb2} where {ctx_memb2.MEMBER_UUID} in( %s%s )" //$NON-NLS-1$
                            + " union values (%s)%s )\n" //$NON-NLS-1$
                            ,
                            getContextPublicParamPlaceholder(),
                            sUserParamPlaceholdersCS,
                            getContextPublicParamPlaceholder(),
                            sUserParamPlaceholdersCS,
                            getContextPublicParamPlaceholder(),
                            toCommaSeparated(getContextUserParamPlaceholders(), true)
                            );

                case DERBY:
                    // No WITH clause here; formatContextPredicate inlines the filter for Derby.
                    return ""; //$NON-NLS-1$

                case DB2i:
                case DB2z:
                    // Same three-part union as DB2, but literal rows come from sysibm.sysdummy1
                    // with a cast to char(23), one union branch per identity built by
                    // toFormattedStrings.
                    return String.format(
                            "with " //$NON-NLS-1$
                            + "ctx(ctx_uuid) as (" //$NON-NLS-1$
                            + " select distinct {ctx_sub.CONTEXT_UUID} from {REPOSITORY.CONTEXT_SUBCONTEXTS ctx_sub} join {REPOSITORY.CONTEXT_MEMBERS ctx_memb} on {ctx_memb.CONTEXT_UUID} = {ctx_sub.SUBCONTEXT_UUID} where {ctx_memb.MEMBER_UUID} in( %s%s )" //$NON-NLS-1$
                            + " union select distinct {ctx_memb2.CONTEXT_UUID} from {REPOSITORY.CONTEXT_MEMBERS ctx_memb2} where {ctx_memb2.MEMBER_UUID} in( %s%s )" //$NON-NLS-1$
                            + " union ( select cast( %s as char(23)) from sysibm.sysdummy1 )%s )\n" //$NON-NLS-1$
                            ,
                            getContextPublicParamPlaceholder(),
                            sUserParamPlaceholdersCS,
                            getContextPublicParamPlaceholder(),
                            sUserParamPlaceholdersCS,
                            getContextPublicParamPlaceholder(),
                            toFormattedStrings(getContextUserParamPlaceholders(), " union ( select cast( %s as char(23)) from sysibm.sysdummy1 )") //$NON-NLS-1$
                            );

                case ORACLE: // It supports "with" clause
                    // Names the column inside the first select and uses "union all", so ctx can
                    // hold duplicates; this vendor's predicate adds distinct when reading it.
                    // Literal rows come from dual.
                    return String.format(
                            "with " //$NON-NLS-1$
                            + "ctx as (" //$NON-NLS-1$
                            + " select distinct {ctx_sub.CONTEXT_UUID} as ctx_uuid from {REPOSITORY.CONTEXT_SUBCONTEXTS ctx_sub} join {REPOSITORY.CONTEXT_MEMBERS ctx_memb} on {ctx_memb.CONTEXT_UUID} = {ctx_sub.SUBCONTEXT_UUID} where {ctx_memb.MEMBER_UUID} in( %s%s )" //$NON-NLS-1$
                            + " union all select distinct {ctx_memb2.CONTEXT_UUID} from {REPOSITORY.CONTEXT_MEMBERS ctx_memb2} where {ctx_memb2.MEMBER_UUID} in( %s%s )" //$NON-NLS-1$
                            + " union all (select %s from dual)%s )\n" //$NON-NLS-1$
                            ,
                            getContextPublicParamPlaceholder(),
                            sUserParamPlaceholdersCS,
                            getContextPublicParamPlaceholder(),
                            sUserParamPlaceholdersCS,
                            getContextPublicParamPlaceholder(),
                            toFormattedStrings(getContextUserParamPlaceholders(), " union all (select %s from dual)") //$NON-NLS-1$
                            );

                case SQL_SERVER: // It supports "with" clause
                    // Literal rows are selects without a FROM clause.
                    return String.format(
                            "with " //$NON-NLS-1$
                            + "ctx(ctx_uuid) as (" //$NON-NLS-1$
                            + " select distinct {ctx_sub.CONTEXT_UUID} from {REPOSITORY.CONTEXT_SUBCONTEXTS ctx_sub} join {REPOSITORY.CONTEXT_MEMBERS ctx_memb} on {ctx_memb.CONTEXT_UUID} = {ctx_sub.SUBCONTEXT_UUID} where {ctx_memb.MEMBER_UUID} in( %s%s )" //$NON-NLS-1$
                            + " union select distinct {ctx_memb2.CONTEXT_UUID} from {REPOSITORY.CONTEXT_MEMBERS ctx_memb2} where {ctx_memb2.MEMBER_UUID} in( %s%s )" //$NON-NLS-1$
                            + " union (select %s)%s )\n" //$NON-NLS-1$
                            ,
                            getContextPublicParamPlaceholder(),
                            sUserParamPlaceholdersCS,
                            getContextPublicParamPlaceholder(),
                            sUserParamPlaceholdersCS,
                            getContextPublicParamPlaceholder(),
                            toFormattedStrings(getContextUserParamPlaceholders(), " union (select %s)") //$NON-NLS-1$
                            );

                default:
                    throw new IllegalStateException(
                            "Unimplemented support for DB Vendor " + DirectSqlExecutor.getDbVendor()); //$NON-NLS-1$
            }
        }
    }


    /**
     * Only DB2i and DB2z filter by joining ctx, and for them formatContextPredicate returns null;
     * the alias placeholder appears three times, e.g. "R" gives " INNER JOIN ctx R_CTX ON
     * R.CONTEXT_ID=R_CTX.ctx_uuid". Every other case yields "".
     */
    private static String formatContextJoin() {
        if (RepositoryRoleCheck.INSTANCE.isJazzAdmin(null, null)) {
            return ""; //$NON-NLS-1$
        } else {
            switch (DirectSqlExecutor.getDbVendor()) {
                case DB2: // no join is needed, context is filtered by the predicate
                case DERBY:
                case ORACLE:
                case SQL_SERVER:
                    return ""; //$NON-NLS-1$

                case DB2i:
                case DB2z:
                    return String.format(
                            " INNER JOIN ctx %s_CTX ON %s.CONTEXT_ID=%s_CTX.ctx_uuid", // to implement "where id in (select from ctx)" //$NON-NLS-1$
                            PLACEHOLDER_TableAlias,
                            PLACEHOLDER_TableAlias,
                            PLACEHOLDER_TableAlias
                            );

                default:
                    throw new IllegalStateException(
                            "Unimplemented support for DB Vendor " + DirectSqlExecutor.getDbVendor()); //$NON-NLS-1$
            }
        }
    }


    /**
     * Returns the filter that matches formatQueryFirstPart: an IN over ctx where a WITH clause was
     * built, null where the join or nothing filters. For admins only DB2 filters, over all
     * contexts in ctx.
     */
    private String formatContextPredicate() {
        if (RepositoryRoleCheck.INSTANCE.isJazzAdmin(null, null)) {
            if (DirectSqlExecutor.getDbVendor() == DirectSqlExecutor.DbVendor.DB2) { // It supports "with" clause
                return String.format("%s.CONTEXT_ID in ( select ctx_uuid from ctx )", PLACEHOLDER_TableAlias); //$NON-NLS-1$
            }
            return null;
        } else {
            switch (DirectSqlExecutor.getDbVendor()) {
                case DB2: // It supports "with" clause
                case SQL_SERVER: // It supports "with" clause
                    return String.format("%s.CONTEXT_ID in ( select ctx_uuid from ctx )", PLACEHOLDER_TableAlias); //$NON-NLS-1$

                case ORACLE: // It supports "with" clause
                    return String.format("%s.CONTEXT_ID in ( select distinct ctx_uuid from ctx )", PLACEHOLDER_TableAlias); //$NON-NLS-1$

                case DB2i:
                case DB2z:
                    return null; // context is covered by the join

                // Without a WITH clause Derby tests the row's context against the public and
                // identity UUIDs directly, or through a correlated exists over the membership
                // tables. Identity placeholders come from the earlier formatQueryFirstPart call;
                // the public one is first created here, taking the next number.
                case DERBY:
                    {
                        final String sUserParamPlaceholdersCS = toCommaSeparated(getContextUserParamPlaceholders(), false);

                        return String.format(
                                "( %s.CONTEXT_ID in ( %s%s )" //$NON-NLS-1$
                                + " or exists ( select distinct {ctx_sub.CONTEXT_UUID} from {REPOSITORY.CONTEXT_SUBCONTEXTS ctx_sub} join {REPOSITORY.CONTEXT_MEMBERS ctx_memb} on {ctx_memb.CONTEXT_UUID} = {ctx_sub.SUBCONTEXT_UUID} where %s.CONTEXT_ID = {ctx_sub.CONTEXT_UUID} and {ctx_memb.MEMBER_UUID} in( %s%s )" //$NON-NLS-1$
                                + " union select distinct {ctx_memb2.CONTEXT_UUID} from {REPOSITORY.CONTEXT_MEMBERS ctx_memb2} where %s.CONTEXT_ID = {ctx_memb2.CONTEXT_UUID} and {ctx_memb2.MEMBER_UUID} in( %s%s )" //$NON-NLS-1$
                                + " ) )" //$NON-NLS-1$
                                ,
                                PLACEHOLDER_TableAlias,
                                getContextPublicParamPlaceholder(),
                                sUserParamPlaceholdersCS,
                                PLACEHOLDER_TableAlias,
                                getContextPublicParamPlaceholder(),
                                sUserParamPlaceholdersCS,
                                PLACEHOLDER_TableAlias,
                                getContextPublicParamPlaceholder(),
                                sUserParamPlaceholdersCS
                                );
                    }

                default:
                    throw new IllegalStateException("Unimplemented support for DB Vendor " + DirectSqlExecutor.getDbVendor()); //$NON-NLS-1$
            }
        }
    }


    /**
     * Prefixes each item with ", " so the result can follow a leading item directly; e.g. [a, b]
     * gives ", a, b", or ", (a), (b)" with parentheses; an empty list gives "".
     */
    private static String toCommaSeparated(ArrayList<String> listPlaceholders, boolean withParentheses) {
        final StringBuilder oSB = new StringBuilder();
        for (String sPlaceholder: listPlaceholders) {
            oSB.append(", ");
            if (withParentheses) oSB.append('(');
            oSB.append(sPlaceholder);
            if (withParentheses) oSB.append(')');
        }
        return oSB.toString();
    }


    /**
     * Concatenates one formatted copy of sFormat per item with no separator; an empty list gives
     * "".
     */
    private static String toFormattedStrings(ArrayList<String> listPlaceholders, String sFormat) {
        final StringBuilder oSB = new StringBuilder();
        for (String sPlaceholder: listPlaceholders) {
            oSB.append(String.format(sFormat, sPlaceholder));
        }
        return oSB.toString();
    }

}
