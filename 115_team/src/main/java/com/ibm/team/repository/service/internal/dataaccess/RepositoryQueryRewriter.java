package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.juno.core.utils.StringUtils;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * A rewriter of Repository SQL queries. Repository queries refer to tables and columns by their logical names, which are replaced with the physical
 * names taken from the supplied com.ibm.team.repository.service.internal.rdbmodel.Schema instances.
 * </p>
 * <ul>
 * <li>Tables are referenced as {schemaLogicalName.tableLogicalName [alias]}</li>
 * <li>Columns are referenced as {[alias.]columnLogicalName[,n]}, where the optional n selects the n-th column with that logical name</li>
 * </ul>
 * 
 * @see com.ibm.team.repository.service.internal.rdbmodel.Schema
 * 
 */
public class RepositoryQueryRewriter {

    /**
     * Group 2 of the column pattern. Commas are allowed so that a ",n" occurrence suffix is
     * captured together with the logical column name.
     */
    private static final String COLUMN_NAME_PATTERN = "([\\w\\.,_]+)";
    /**
     * Group 1 of the column pattern. An optional single word character followed by a dot, so only
     * one-character aliases such as "a." are recognized before a column name.
     */
    private static final String TABLE_ALIAS_PATTERN = "(\\w\\.)?";

    private static final String EMPTY_STR = "";
    private final static String DOT_ESCAPE = "\\.";
    private final static String DOT = ".";
    private static final String SPACE = " ";

    // format for {tableAlias.columnName}
    private static final String COLUMN_REFERENCE_FORMAT = "\\{%s%s\\}";

    // Mapping of original query strings to rewritten query strings
    private final ConcurrentMap<String, String> mappedQueries = new ConcurrentHashMap<String, String>();
    /**
     * Cache of resolved tables keyed by schema plus upper-cased logical table name. It is shared
     * by all queries and never cleared.
     */
    private final ConcurrentMap<String, Table> tables = new ConcurrentHashMap<String, Table>();

    // Replaced by an updated copy under a lock whenever schemas are added
    private Map<Pattern, Schema> tablePatterns;
    // pattern used to match any column reference
    private static final Pattern columnPattern = getColumnMatchingPattern(COLUMN_NAME_PATTERN, TABLE_ALIAS_PATTERN);

    // logical names of the schemas whose table patterns have been registered
    private final Set<String> registeredSchemas = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Constructs a new RepositoryQueryRewriter populated with the table naming conventions for the given schemas.
     * 
     * @param schemas one or more schemas supplying the table name mappings
     */
    public RepositoryQueryRewriter(Schema... schemas) {
        // Must exist before the registration below, because registration copies the current map.
        tablePatterns = new HashMap<Pattern, Schema>();
        getTableMatchingPatterns(schemas);
    }

    /**
     * Adds the naming conventions of the supplied schemas to those of this query rewriter.
     * 
     * @param schemas one or more schemas supplying the table name mappings
     * @return this query rewriter
     */
    public RepositoryQueryRewriter addSchema(Schema... schemas) {
        getTableMatchingPatterns(schemas);
        return this;
    }

    /**
     * Rewrite the supplied query, replacing any references to Repository tables and columns with the correct physical name for the table and column.
     * Repository tables are referenced by encoding the logical schema and table names, with an optional alias, as
     * {schemaLogicalName.tableLogicalName [alias]}. References to columns are encoded as {alias.columnName} (see the class javadoc for more
     * information).
     * 
     * @param query the query to be rewritten
     * @return the rewritten query
     */
    public String rewriteQuery(String query) {

        // look for a previously rewritten query
        String mappedQuery = mappedQueries.get(query);
        if (mappedQuery != null) {
            return mappedQuery;
        }

        mappedQuery = internalRewriteQuery(query);

        // Several threads may rewrite the same query concurrently; only the first result is kept.
        String oldValue = mappedQueries.putIfAbsent(query, mappedQuery);
        if (oldValue == null) {
            // this thread put the original query mapping, so return its mapped query
            return mappedQuery;
        }
        // this thread did not put the original query mapping, so return the mapped query that was put
        return oldValue;
    }

    private void getTableMatchingPatterns(Schema... schemas) {
        for (Schema schema : schemas) {
            String schemaName = schema.getLogicalName();
            // only add a pattern for a schema that hasn't already been registered
            if (!registeredSchemas.contains(schemaName)) {
                // Updates are serialized; readers see either the old or the new copy of the map.
                synchronized (this) {
                    // Copy-on-write: a query already iterating the old map is not disturbed, and a
                    // query started after the assignment sees the new schema.
                    Map<Pattern, Schema> patternsCopy = new HashMap<Pattern, Schema>(tablePatterns);
                    // the table pattern is a table that has a logical name within the given schema, followed by an optional alias
                    final String patternText = "\\{" + schemaName + "\\.([\\w\\._]+)(\\s+\\w+\\s*)?\\}";

                    // Case-insensitive so that "{repo.item}" and "{REPO.ITEM}" match the same
                    // schema. The schema name goes in unquoted, so regex characters in it would
                    // act as pattern syntax.
                    Pattern compiled = Pattern.compile(patternText, Pattern.CASE_INSENSITIVE);
                    patternsCopy.put(compiled, schema);
                    // This is set only after the pattern is built. A concurrent caller may also
                    // pass the contains check outside the lock and add a second pattern for the
                    // same schema.
                    registeredSchemas.add(schemaName);
                    tablePatterns = patternsCopy;
                }
            }
        }
    }

    private Pattern getTableMatchingPattern(String schemaName, String tableName, String shortName) {
        // The table name and alias are inserted unquoted. A dot in a table name therefore matches
        // any character in the replacement pattern.
        return Pattern.compile("\\{" + schemaName + "\\." + tableName + "(\\s+" + shortName + "\\s*)?\\}", Pattern.CASE_INSENSITIVE);
    }

    private static Pattern getColumnMatchingPattern(String colName, String tableAlias) {
        // Note that any dots in the string will be taken to mean pattern wildcards if not escaped
        if (colName.indexOf('.') != -1) {
            colName = colName.replace(DOT, DOT_ESCAPE);
        }
        // The empty string matches an alias pattern that is wholly optional, such as the static
        // "(\w\.)?", so no dot is appended. A literal alias like "A" does not match the empty
        // string, so it gets an escaped dot.
        if (!Pattern.matches(tableAlias, EMPTY_STR)) {
            // Only use a table alias in the pattern if there is one
            tableAlias += DOT_ESCAPE;
        }
        return Pattern.compile(String.format(Locale.ENGLISH, COLUMN_REFERENCE_FORMAT, tableAlias, colName), Pattern.CASE_INSENSITIVE);
    }

    private String internalRewriteQuery(String query) {
        Map<String, Table> tableRefs = new HashMap<String, Table>();

        // Tables must be replaced first, because column lookup depends on the alias-to-table map
        // filled here.
        query = findAndReplaceTableRefs(query, tableRefs);
        query = findAndReplaceColumnRefs(query, tableRefs);

        return query;
    }

    private String findAndReplaceColumnRefs(String query, Map<String, Table> tableRefs) {
        String replacedQuery = query;
        Matcher matcher = columnPattern.matcher(query);
        // The search runs on the original query while replacements go into replacedQuery. Every
        // occurrence of a reference is replaced at once, so a later find of the same reference
        // just replaces nothing again.
        while (matcher.find()) {
            String logicalColName = matcher.group(2);
            String tableAlias = matcher.group(1);
            if (tableAlias == null) {
                tableAlias = EMPTY_STR; // no alias given
            } else {
                tableAlias = tableAlias.trim();
                // This drops the trailing dot and upper-cases the alias to match the keys stored
                // by findAndReplaceTableRefs. For example, "a." becomes "A".
                tableAlias = tableAlias.substring(0, tableAlias.length() - 1).toUpperCase(Locale.ENGLISH);
            }
            // A column with no alias resolves only if some table was given without an alias, which
            // is stored under the empty key.
            Table table = tableRefs.get(tableAlias);
            if (table == null) {
                // the alias hasn't been used for any table in the query
                throw new IllegalArgumentException(NLS.bind("The query \"{0}\" has a column reference that try to use a non-existant alias \"{1}\"", query, tableAlias)); //$NON-NLS-1$
            }
            String colName = null;
            // check for ",n" where n is an optional integer
            int occurrence = 0;
            String columnName = logicalColName;
            int commaIndex = logicalColName.indexOf(','); // a comma rather than a period avoids conflict with pattern constructs
            if (commaIndex != -1) {
                // A non-numeric suffix throws NumberFormatException. For example, "name,1" selects
                // the second column logically named "name", and ",0" is the same as no suffix.
                occurrence = Integer.parseInt(logicalColName.substring(commaIndex + 1));
                columnName = logicalColName.substring(0, commaIndex);
            }
            for (Column column : table.getColumns()) {
                if (!columnName.equalsIgnoreCase(column.getLogicalName())) {
                    continue;
                }
                if (occurrence <= 0) {
                    colName = column.getDbName();
                    break;
                }
                occurrence--;
            }
            if (colName == null) {
                List<String> columnNames = new LinkedList<String>();
                for (Column column : table.getColumns()) {
                    columnNames.add(column.getLogicalName());
                }
                throw new IllegalArgumentException(NLS.bind("The query \"{0}\" has a non-existent column reference \"{1}\".  Valid columns = [{2}]", query, logicalColName, //$NON-NLS-1$
                        StringUtils.join(columnNames, ", ")));
            }
            // The pattern is rebuilt from the raw reference, including the ",n" suffix, so
            // "{a.name}" and "{a.name,1}" are replaced separately.
            Pattern specificColFinder = getColumnMatchingPattern(logicalColName, tableAlias);
            Matcher specificMatcher = specificColFinder.matcher(replacedQuery);
            // The output is physical only: "{a.name}" becomes "A.<dbName>", with the alias in
            // upper case.
            StringBuilder newColRef = new StringBuilder(tableAlias.length() + colName.length() + 1);
            if (tableAlias.length() > 0) {
                newColRef.append(tableAlias);
                newColRef.append(DOT);
            }
            newColRef.append(colName);
            replacedQuery = specificMatcher.replaceAll(newColRef.toString());
        }
        return replacedQuery;
    }

    private String findAndReplaceTableRefs(String query, Map<String, Table> tableRefs) {
        String replacedQuery = query;
        // The field is read once here. A concurrent addSchema swaps in a new map but does not
        // change the one being iterated.
        for (Map.Entry<Pattern, Schema> entry : tablePatterns.entrySet()) { // pick up the tablePatterns map atomically when we start to process the query
            Pattern pattern = entry.getKey();
            Schema schema = entry.getValue();
            // As with columns, matching runs on the unmodified query and replacing runs on the
            // accumulated result.
            Matcher matcher = pattern.matcher(query);
            while (matcher.find()) {
                String tableName = matcher.group(1);
                String shortName = matcher.group(2);
                if (shortName == null) {
                    shortName = EMPTY_STR; // no alias given
                } else {
                    shortName = shortName.trim();
                }
                String shortNameKey = shortName.toUpperCase(Locale.ENGLISH); // aliases are kept in upper case
                // Reusing an alias is allowed only for the same logical table. The comparison
                // ignores case.
                if (tableRefs.containsKey(shortNameKey) && !tableRefs.get(shortNameKey).getLogicalName().equalsIgnoreCase(tableName)) {
                    // two tables in the query are erroneously using the same alias
                    throw new IllegalArgumentException(NLS.bind("The query \"{0}\" has two tables that try to use the same reference letter \"{1}\"", query, //$NON-NLS-1$
                            shortName));
                }
                Table table = getTable(schema, tableName);
                tableRefs.put(shortNameKey, table);
                Pattern specificTableFinder = getTableMatchingPattern(schema.getLogicalName(), tableName, shortName);
                Matcher specificMatcher = specificTableFinder.matcher(replacedQuery);
                StringBuilder newTableRef = new StringBuilder(20);
                newTableRef.append(table.getQualifiedName());
                if (shortName.length() > 0) {
                    // keep the alias after the physical table name
                    newTableRef.append(SPACE);
                    newTableRef.append(shortName);
                }
                replacedQuery = specificMatcher.replaceAll(newTableRef.toString());
            }
        }
        return replacedQuery;
    }

    private Table getTable(Schema schema, String logicalName) {
        logicalName = logicalName.toUpperCase(Locale.ENGLISH);
        // The key uses the schema's toString, not its logical name.
        Table table = tables.get(schema + DOT + logicalName);
        if (table != null) {
            return table;
        }

        // linear search of the schema's tables; the result is cached
        for (Table candidate : schema.getTables()) {
            if (logicalName.equalsIgnoreCase(candidate.getLogicalName())) {
                // putIfAbsent keeps the first cached entry when threads race. Both threads return
                // the same schema table either way.
                tables.putIfAbsent(schema + DOT + logicalName, candidate);
                return candidate;
            }
        }
        throw new IllegalArgumentException(NLS.bind("There is no Repository table logically named \"{0}\"", logicalName)); //$NON-NLS-1$
    }

}
