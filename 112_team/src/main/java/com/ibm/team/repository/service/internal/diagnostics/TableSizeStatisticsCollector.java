/*
 * Counts the rows in every table of the schemas behind the registered component packages, and
 * keeps a bounded history of those counts. latest() takes a new snapshot: allTables lists the
 * table names package by package, and doTableSize runs a count query for each one on the current
 * pooled connection and appends a name/count row to the snapshot's DataSet. The snapshot is then
 * appended to fHistory, and the oldest entry is dropped once historySize is reached. first, last,
 * get and createTimeSeries read that history. artifactNameFrom and its helpers pull the object
 * name out of a CREATE or ALTER statement.
 */
package com.ibm.team.repository.service.internal.diagnostics;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.db.util.DataSet;
import com.ibm.team.repository.service.internal.db.util.TableSizes;
import com.ibm.team.repository.service.internal.query.crud.util.VapStringReader;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionRunnable;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EPackage;

public class TableSizeStatisticsCollector {

    private final IComponentMetadataProviderManagerService cmpms;
    private final IComponentService componentService;
    private final IConnectionPoolService connectionPoolService;
    /**
     * Holds TableSizes snapshots, with the oldest at index 0 and the newest at the end.
     */
    private final List fHistory;
    private static final String SELECT_COUNT = "select count(*) from ";     //$NON-NLS-1$
    /**
     * Static, so the sort order chosen here applies to the printing done by every instance.
     */
    public static boolean SORT_BY_NAME = false;
    /**
     * A value of zero or less stops latest() from recording snapshots at all.
     */
    public int historySize;         // keep last X snapshots

    public TableSizeStatisticsCollector(IComponentMetadataProviderManagerService componentMetadataProviderManager, 
            IComponentService componentService, IConnectionPoolService connectionPoolService) {
        fHistory = new ArrayList();
        historySize = 10;
        this.cmpms = componentMetadataProviderManager;
        this.componentService = componentService;
        this.connectionPoolService = connectionPoolService;
    }

    public void setHistorySize(int size) {
        historySize = size;
    }

    public int getHistorySize() {
        return historySize;
    }

    /**
     * Each call takes and records a new snapshot; it does not reprint the last one.
     */
    public void printTabDelimitedTableSizes(PrintStream out) throws TeamRepositoryException {
        if (SORT_BY_NAME) {
            latest().printTabDelimitedOnSortByName(out);
        } else {
            latest().printTabDelimitedOnSortBySize(out);
        }
    }

    /**
     * Duplicate names are kept, so a table that appears in two schemas is counted twice.
     */
    private List<String> allTables() throws TeamRepositoryException {
        List<String> tableNames = new ArrayList<String>();
        EPackage[] sorted = getAllPackagesSorted(false);
        for (int i = 0; i < sorted.length; i++) {
            ISchema schema = getSchema(sorted[i].getNsURI());
            for (ITable table : schema.getTables()) {
                tableNames.add(table.getName());
            }
        }
        return tableNames;
    }

    private ISchema getSchema(String packageNsUri) throws TeamRepositoryException {
        return cmpms.getSchema(packageNsUri);
    }

    private EPackage[] getAllPackagesSorted(boolean rootFirst) {
        Collection verticalPackages = componentService.getComponentPackages();
        return EMFPackageUtil.INSTANCE.asDependencySortedArray((EPackage[]) verticalPackages.toArray(new EPackage[verticalPackages.size()]), rootFirst);
    }

    /**
     * Example: for "create table REPO.ITEMS (id int)" the first token is create and the second is
     * table, so the name read next is REPO.ITEMS. For "create unique index IX1 on T" the extra
     * unique branch reads index and returns IX1. Any other statement kind throws a
     * RuntimeException that quotes the statement.
     */
    public String artifactNameFrom(String aCreate) {
        VapStringReader aReader = new VapStringReader(aCreate);
        aReader.skipSpaces();
        String token = aReader.gatherUntil(' ');
        if (!token.equalsIgnoreCase("create") && !token.equalsIgnoreCase("alter")) //$NON-NLS-1$ //$NON-NLS-2$
            throw new RuntimeException("unexpected token = > "+ token); //$NON-NLS-1$
        aReader.skipChar(" "); //$NON-NLS-1$
        token = aReader.gatherUntil(' ');
        if (token.equalsIgnoreCase("table") || token.equalsIgnoreCase("tablespace") || token.equalsIgnoreCase("view") || token.equalsIgnoreCase("index")) { //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
            aReader.skipSpaces();
            return nextSQLElementName(aReader, false);
        }
        if (token.equalsIgnoreCase("unique")) { //$NON-NLS-1$
            aReader.skipSpaces();
            token = aReader.gatherUntil(' ');
            if (token.equalsIgnoreCase("index")) { //$NON-NLS-1$
                aReader.skipSpaces();
                return nextSQLElementName(aReader, false);
            }
        }
        String msg = NLS.bind("Unexpected token \"{0}\" in statement => {1}", token, new Object[] { aCreate });
        throw new RuntimeException(msg);
    }

    /**
     * Joins name chunks with the delimiter that follows each one, and stops at a comma, space or
     * open parenthesis. For example, with REPO.ITEMS the loop reads REPO, appends '.', reads
     * ITEMS, and returns when it reaches the space.
     */
    public String nextSQLElementName(VapStringReader aReader, boolean columnFlag) {
        StringBuffer aBuffer = new StringBuffer();
        do {
            nextDottedNameChunkOn(aReader, aBuffer);
            char ch = aReader.peek();
            if ((ch == ',') || (ch == ' ') || (ch == '('))
                return aBuffer.toString();
            aBuffer.append(aReader.next());
        } while (true);
    }

    /**
     * Returns the whole buffer built so far, not only the chunk added in this call; a quoted chunk
     * is read as one unit, so dots inside the quotes do not split it.
     */
    public String nextDottedNameChunkOn(VapStringReader aReader, StringBuffer aBuffer) {
        if (aReader.peek() == '"')
            aBuffer.append(aReader.nextDoubleQuotedChunk());
        else
            aBuffer.append(aReader.gatherUntil(" ,.("));    //$NON-NLS-1$
        return aBuffer.toString();
    }

    /**
     * Unquoted names are upper-cased and quoted names are left as they are; an empty name throws
     * because charAt(0) has no character to read.
     */
    public String normalize(String aName) {
        if (aName.charAt(0) != '"')
            return aName.toUpperCase();
        else
            return aName;
    }

    /**
     * Example: with historySize 10 and 10 entries, index 0 is removed before the new snapshot is
     * added, so the size stays at 10. Lowering historySize below the current size does not shrink
     * the list, because each call removes only one entry.
     */
    public TableSizes latest() throws TeamRepositoryException {
        TableSizes aTS = snapshotTableSizes();
        if (historySize > 0) {
            if (history().size() < historySize) {
                history().add(aTS);
            } else {
                history().remove(0);        //scraps first (oldest) element
                history().add(aTS);         //add new data at end
            }
        }
        return aTS;
    }

    public List history() {
        return fHistory;
    }

    public TableSizes last() {
        if (history().isEmpty())
            return null;
        else
            return (TableSizes) history().get(history().size() - 1);
    }

    public TableSizes first() {
        if (history().isEmpty())
            return null;
        else
            return (TableSizes) history().get(0);
    }

    /**
     * Returns null for any index outside the history rather than throwing.
     */
    public TableSizes get(int i) {
        if (i <= -1 || i >= history().size())
            return null;
        else
            return (TableSizes) history().get(i);
    }

    /**
     * Each table is counted through its own withCurrentConnection call, so the counts are taken
     * one after another rather than as a single consistent read.
     */
    private TableSizes snapshotTableSizes() throws TeamRepositoryException {
        TableSizes aTS = new TableSizes();
        Iterator it = allTables().iterator();
        while (it.hasNext()) {
            doTableSize((String) it.next(), aTS.data());
        }
        return aTS;
    }

    public void doTableSize(String tableName, final DataSet aDS) throws TeamRepositoryException {
        
        // An SQLException cannot pass through the runnable, so it is wrapped in a
        // TeamRepositoryException.
        getConnectionPoolService().withCurrentConnection(new IConnectionRunnable<Object>() {

            public Object run(Connection txConnection) throws TeamRepositoryException {
                try {
                    addTableSize(txConnection, tableName, aDS);
                    return null;
                } catch (SQLException e) {
                    throw new TeamRepositoryException(e);
                }
            }});
    }
    
    private IConnectionPoolService getConnectionPoolService() {
        return connectionPoolService;
    }

    private void addTableSize(Connection c, String tableName, DataSet aDS) throws SQLException {
        StringBuffer b = new StringBuffer();
        // The table name comes from the schema metadata and is appended straight into the SQL
        // text.
        b.append(SELECT_COUNT).append(tableName);
        PreparedStatement ps = c.prepareStatement(b.toString());
        try {
            ResultSet rs = ps.executeQuery();
            try {
                // A count(*) query always returns one row, so the result of next() is not checked.
                rs.next();
                aDS.add(new Object[] { tableName, Integer.valueOf(rs.getInt(1)) });
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Builds one row per snapshot: the creation time, then the counts taken from the snapshot's
     * data sorted by column 0. The columns are "time" plus the first snapshot's table names, and
     * the counts are copied by position, so each snapshot needs at least as many tables as the
     * first one. Returns null when the history is empty.
     */
    public DataSet createTimeSeries() {
        if (history().isEmpty())
            return null;
        Iterator it = history().iterator();
        List cols = new ArrayList();
        cols.add("time");       //$NON-NLS-1$
        cols.addAll(first().tableNames());
        DataSet aDS = new DataSet("sizes over time", cols); //$NON-NLS-1$
        it = history().iterator();
        while (it.hasNext()) {
            Object[] a = new Object[cols.size()];
            TableSizes each = (TableSizes) it.next();
            DataSet sorted = each.data().toSortedDataSet(0);
            a[0] = each.created().toString();
            List aCol = sorted.columnAt(1);
            for (int i = 0; i < cols.size() - 1; i++) {
                a[i + 1] = aCol.get(i);
            }
            aDS.add(a);
        }
        return aDS;
    }
}
