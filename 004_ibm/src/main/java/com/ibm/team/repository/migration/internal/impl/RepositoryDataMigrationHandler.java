/*
 * Exports four sets of repository rows (context members, context URL mappings, subcontexts and the
 * VERSION table) to a stream as a sequence of DataOutputStream UTF records, and imports the same
 * records back into the database. exportData writes a version record, then each set between its
 * own begin and end marker records, then a lone "#" record. importData loops over the records,
 * hands each begin marker to the matching section reader, and stops at "#". Each data row becomes
 * one comma-joined, newline-terminated record. Database access goes through the internal
 * transaction service, and mediator dependencies and table metadata come from the component
 * metadata provider manager service.
 */
package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AbstractDataMigrationHandler;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.internal.service.IContributorIdentityMappingService;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.dataaccess.IRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.InsertVersionRow;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ContextMembersInserter;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ContextURLMappingInserter;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.SubContextMembersInserter;
import com.ibm.team.repository.service.internal.rdb.ConnectionRunnable;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Export and import must stay symmetric: every field order, separator and marker written by an
 * export method is parsed by the import method of the same section, so changing one side without
 * the other breaks the import of streams already written.
 */
public class RepositoryDataMigrationHandler extends AbstractDataMigrationHandler {

    /**
     * Separates fields in a record. Import splits on it with StringTokenizer, which treats
     * consecutive commas as one separator and returns no empty fields.
     */
    private static final String COMMA = ","; //$NON-NLS-1$
    /**
     * Appended to every data and marker record. Import cuts each data record at its first newline,
     * so a data record without one makes substring throw StringIndexOutOfBoundsException.
     */
    private static final String NEWLINE = "\n"; //$NON-NLS-1$
    /**
     * End-of-stream record. importData matches it with equals, so it is written without the
     * trailing newline that the section markers carry.
     */
    private static final String HASH = "#"; //$NON-NLS-1$

    /**
     * Prefix of the first record, which is written as "VERSION:1\n". importData skips any record
     * with this prefix, whatever number follows.
     */
    private static final String VERSION = "VERSION:"; //$NON-NLS-1$
    private static final String VERSION_ONE = "1"; //$NON-NLS-1$

    /**
     * Each marker is written as its own record followed by a newline, e.g.
     * "#BEGIN_CONTEXT_MEMBERS#\n". The readers match markers with startsWith, so the trailing
     * newline does not affect matching.
     */
    private static final String BEGIN_CONTEXT_MEMBERS = "#BEGIN_CONTEXT_MEMBERS#"; //$NON-NLS-1$
    private static final String END_CONTEXT_MEMBERS = "#END_CONTEXT_MEMBERS#"; //$NON-NLS-1$

    private static final String BEGIN_CONTEXT_URL_MAPPING = "#BEGIN_CONTEXT_URL_MAPPING#"; //$NON-NLS-1$
    private static final String END_CONTEXT_URL_MAPPING = "#END_CONTEXT_URL_MAPPING#"; //$NON-NLS-1$

    private static final String BEGIN_SUBCONTEXTS = "#BEGIN_SUBCONTEXTS#"; //$NON-NLS-1$
    private static final String END_SUBCONTEXTS = "#END_SUBCONTEXTS#"; //$NON-NLS-1$

    private static final String BEGIN_VERSION_TABLE = "#BEGIN_VERSION_TABLE#"; //$NON-NLS-1$
    private static final String END_VERSION_TABLE = "#END_VERSION_TABLE#"; //$NON-NLS-1$

    /**
     * Each query is passed through RepositoryQueryRewriter.rewriteQuery before it is prepared. The
     * column order here fixes the getString indexes used by the matching export loop.
     */
    private static final String ALL_CONTEXTS_MEMBERS_QUERY = "select {CONTEXT_UUID}, {MEMBER_UUID} from {REPOSITORY.CONTEXT_MEMBERS}"; //$NON-NLS-1$
    private static final String ALL_CONTEXT_URL_MAPPING_QUERY = "select {CONTEXT_URL}, {CONTEXT_UUID} from {REPOSITORY.CONTEXT_URL_MAPPING}"; //$NON-NLS-1$
    private static final String ALL_SUBCONTEXTS_QUERY = "select {CONTEXT_UUID}, {SUBCONTEXT_UUID}, {OWNING_CONTEXT_UUID} from {REPOSITORY.CONTEXT_SUBCONTEXTS}"; //$NON-NLS-1$

    /**
     * UUID string of the public context, used in every section to skip the row that relates the
     * public context only to itself.
     */
    private static final String PUBLIC_CONTEXT = IContext.PUBLIC.getUuidValue();

    private static final Log LOGGER = LogFactory.getLog(RepositoryDataMigrationHandler.class);

    /**
     * The order of these calls defines the stream layout that importData reads. The
     * DataOutputStream is neither flushed nor closed here, so the caller keeps ownership of the
     * underlying stream.
     */
    @Override
    public void exportData(OutputStream outputStream) throws TeamRepositoryException {
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        storeVersionInfo(dataOutputStream);
        exportContextMembers(dataOutputStream);
        exportContextURLMapping(dataOutputStream);
        exportSubcontexts(dataOutputStream);
        exportVersionTable(dataOutputStream);
        storeEndOfFileMarker(dataOutputStream);
    }

    /**
     * Writes the single record "VERSION:1\n" through the same wrapper that converts write failures
     * into TeamRepositoryException.
     */
    private void storeVersionInfo(DataOutputStream outputStream) throws TeamRepositoryException {
        StringBuffer buffer = new StringBuffer(VERSION);
        buffer.append(VERSION_ONE);
        buffer.append(NEWLINE);
        storeStringToOutputStream(outputStream, buffer.toString());
    }

    /**
     * The markers are written even when the query yields no rows, so an empty section is a begin
     * marker directly followed by its end marker.
     */
    private void exportContextMembers(DataOutputStream outputStream) throws TeamRepositoryException {
        storeSingleLine(outputStream, BEGIN_CONTEXT_MEMBERS);
        doExportContextMembers(outputStream);
        storeSingleLine(outputStream, END_CONTEXT_MEMBERS);
    }

    /**
     * Runs the JDBC read inside a transaction-service call. outputStream is final so that the
     * anonymous ConnectionRunnable can capture it.
     */
    private void doExportContextMembers(final DataOutputStream outputStream) throws TeamRepositoryException {
        final IInternalTransactionService internalTransactionService = getInternalTransactionService();
        internalTransactionService.runInTransaction(true, new ConnectionRunnable(){

            @Override
            public void run(Connection connection) throws TeamRepositoryException {
                doExportContextMembers(connection, outputStream);
            }
        });
    }

    /**
     * Streams each CONTEXT_MEMBERS row to the output as it is read, without collecting the rows in
     * memory. Catching Exception also turns an IOException from writeUTF, or any runtime
     * exception, into an InternalRepositoryException that carries the query text.
     */
    private void doExportContextMembers(Connection connection, DataOutputStream outputStream) throws TeamRepositoryException {
        String query = getQueryRewriter().rewriteQuery(ALL_CONTEXTS_MEMBERS_QUERY);
        Object[] parameters = new Object[] {};
        PreparedStatement ps = prepareQuery(connection, query, parameters);
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            // If no ResultSet comes back, the loop is skipped and the section stays empty.
            if (rs != null) {
                while (rs.next()) {
                    String contextId = rs.getString(1);
                    String memberUUID = rs.getString(2);
                    addContextMemberInfoToStream(outputStream, contextId, memberUUID);
                }
            }
        } catch (Exception e) {
            String exceptionMessage = handleException(query, parameters);
            throw new InternalRepositoryException(exceptionMessage, e);
        } finally {
            // Cleanup runs after both success and failure, and closes the result set before its
            // statement.
            closeResultSet(rs);
            closePreparedStatement(ps);
        }
    }

    /**
     * Writes one record per member: context C and member M become "C,M\n". Only the row whose
     * context and member are both the public context is skipped; a row where just one of them is
     * public is still exported. userContext must be non-null because equals is called on it.
     */
    private void addContextMemberInfoToStream(DataOutputStream outputStream, String userContext, String memberUUID) throws IOException {
        // Ignore system context data
        if ((userContext.equals(PUBLIC_CONTEXT)) && (memberUUID.equals(PUBLIC_CONTEXT))) {
            return;
        }
        // 55 is only an initial capacity; the buffer grows for longer values.
        StringBuffer buffer = new StringBuffer(55);
        buffer.append(userContext);
        buffer.append(COMMA);
        buffer.append(memberUUID);
        buffer.append(NEWLINE);
        // writeUTF prefixes a two-byte length and throws UTFDataFormatException when the encoded
        // record exceeds 65535 bytes.
        outputStream.writeUTF(buffer.toString());
    }

    private void exportContextURLMapping(DataOutputStream outputStream) throws TeamRepositoryException {
        storeSingleLine(outputStream, BEGIN_CONTEXT_URL_MAPPING);
        doExportContextURLMapping(outputStream);
        storeSingleLine(outputStream, END_CONTEXT_URL_MAPPING);
    }

    /**
     * Same wrapper pattern as the member export. Each section is read in its own runInTransaction
     * call.
     */
    private void doExportContextURLMapping(final DataOutputStream outputStream) throws TeamRepositoryException {
        final IInternalTransactionService internalTransactionService = getInternalTransactionService();
        internalTransactionService.runInTransaction(true, new ConnectionRunnable(){

            @Override
            public void run(Connection connection) throws TeamRepositoryException {
                doExportContextURLMapping(connection, outputStream);
            }
        });
    }

    /**
     * Column 1 is the URL and column 2 the context UUID, as in ALL_CONTEXT_URL_MAPPING_QUERY, and
     * the record is written in that same order.
     */
    private void doExportContextURLMapping(Connection connection, DataOutputStream outputStream) throws TeamRepositoryException {
        String query = getQueryRewriter().rewriteQuery(ALL_CONTEXT_URL_MAPPING_QUERY);
        Object[] parameters = new Object[] {};
        PreparedStatement ps = prepareQuery(connection, query, parameters);
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    String contextURL = rs.getString(1);
                    String contextId = rs.getString(2);
                    addContextURLMappingInfoToStream(outputStream, contextURL, contextId);
                }
            }
        } catch (Exception e) {
            String exceptionMessage = handleException(query, parameters);
            throw new InternalRepositoryException(exceptionMessage, e);
        } finally {
            closeResultSet(rs);
            closePreparedStatement(ps);
        }
    }

    /**
     * Skips only the built-in mapping from the literal URL "_PUBLIC_CONTEXT" to the public context
     * UUID. Any other pair, e.g. URL U and context C, becomes the record "U,C\n".
     */
    private void addContextURLMappingInfoToStream(DataOutputStream outputStream, String contextURL, String contextId) throws IOException {
        // Ignore system context data
        if ((contextURL.equals("_PUBLIC_CONTEXT")) && (contextId.equals(PUBLIC_CONTEXT))) { //$NON-NLS-1$
            return;
        }
        StringBuffer buffer = new StringBuffer(55);
        buffer.append(contextURL);
        buffer.append(COMMA);
        buffer.append(contextId);
        buffer.append(NEWLINE);
        outputStream.writeUTF(buffer.toString());
    }

    private void exportSubcontexts(DataOutputStream outputStream) throws TeamRepositoryException {
        storeSingleLine(outputStream, BEGIN_SUBCONTEXTS);
        doExportSubcontexts(outputStream);
        storeSingleLine(outputStream, END_SUBCONTEXTS);
    }

    private void doExportSubcontexts(final DataOutputStream outputStream) throws TeamRepositoryException {
        final IInternalTransactionService internalTransactionService = getInternalTransactionService();
        internalTransactionService.runInTransaction(true, new ConnectionRunnable(){

            @Override
            public void run(Connection connection) throws TeamRepositoryException {
                doExportSubcontexts(connection, outputStream);
            }
        });
    }

    /**
     * Unlike the other two section exports, this one catches only SQLException and IOException. It
     * wraps SQL failures with wrapInternalException, and runtime exceptions propagate unchanged.
     */
    private void doExportSubcontexts(Connection connection, DataOutputStream outputStream) throws TeamRepositoryException {
        String query = getQueryRewriter().rewriteQuery(ALL_SUBCONTEXTS_QUERY);
        Object[] parameters = new Object[] {};
        PreparedStatement ps = prepareQuery(connection, query, parameters);
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    String contextId = rs.getString(1);
                    String subcontextId = rs.getString(2);
                    String owningContextId = rs.getString(3);
                    addSubcontextInfoToStream(outputStream, contextId, subcontextId, owningContextId);
                }
            }
        } catch (SQLException e) {
            String exceptionMessage = handleException(query, parameters);
            throw TeamRepositoryExceptionHelper.wrapInternalException(exceptionMessage, e);
        } catch (IOException e) {
            String exceptionMessage = handleException(query, parameters);
            throw new InternalRepositoryException(exceptionMessage, e);
        } finally {
            closeResultSet(rs);
            closePreparedStatement(ps);
        }
    }

    /**
     * Writes a three-field record "context,subcontext,owning\n". The row is skipped only when all
     * three ids are the public context.
     */
    private void addSubcontextInfoToStream(DataOutputStream outputStream, String contextId, String subcontextId, String owningContextId) throws IOException {
        // Ignore system context data
        if ((contextId.equals(PUBLIC_CONTEXT)) && (subcontextId.equals(PUBLIC_CONTEXT)) && (owningContextId.equals(PUBLIC_CONTEXT))) {
            return;
        }
        StringBuffer buffer = new StringBuffer(78);
        buffer.append(contextId);
        buffer.append(COMMA);
        buffer.append(subcontextId);
        buffer.append(COMMA);
        buffer.append(owningContextId);
        buffer.append(NEWLINE);
        outputStream.writeUTF(buffer.toString());
    }

    /**
     * Takes the VERSION table from schema metadata, so column and table names come from the model
     * rather than from a fixed query string. Debug output goes to a logger named after this class
     * plus ".versionTable".
     */
    private void exportVersionTable(DataOutputStream outputStream) throws TeamRepositoryException {
        JazzLog versionTableLogger = JazzLog.getLog(RepositoryDataMigrationHandler.class.getName() + ".versionTable"); //$NON-NLS-1$
        Table versionTable = getVersionTable();

        storeSingleLine(outputStream, BEGIN_VERSION_TABLE);

        doExportVersionTable(versionTable, outputStream, versionTableLogger);

        storeSingleLine(outputStream, END_VERSION_TABLE);

    }

    /**
     * Uses IRepositoryRunnable rather than ConnectionRunnable because the mediator also supplies
     * the database provider, and the provider's getTimestamp reads column 8.
     */
    private void doExportVersionTable(Table versionTable, final DataOutputStream outputStream, JazzLog versionTableLogger) throws TeamRepositoryException {
        versionTableLogger.debug("Start export of table {0}", new Object[] { versionTable.getQualifiedName() }); //$NON-NLS-1$

        final String query = getQueryForAllRows(versionTable);
        // One-element array lets the anonymous runnable pass the row count back for the final
        // debug log, since locals it captures cannot be reassigned.
        final int[] countHolder = new int[1];
        final IInternalTransactionService internalTransactionService = getInternalTransactionService();
        internalTransactionService.runInTransaction(true, new IRepositoryRunnable(){

            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection connection = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
                IDbProvider provider = ((IRdbRepositoryDataMediator) txMediator).getProvider();
                // The generated query has no placeholders, so the parameter array is empty.
                PreparedStatement ps = prepareQuery(connection, query, new Object[] {});
                ResultSet rs = null;
                try {
                    rs = ps.executeQuery();
                    int count = 0;
                    // Indexes 1 to 11 follow the column order built by getQueryForAllRows;
                    // reordering either one breaks the mapping.
                    while (rs.next()) {
                        String itemId = rs.getString(1);
                        String stateId = rs.getString(2);
                        String configId = rs.getString(3);
                        String changeSetId = rs.getString(4);
                        String contributorId = rs.getString(5);
                        int isCurrent = rs.getInt(6);
                        String currentUuid = rs.getString(7);
                        Timestamp created = provider.getTimestamp(rs, 8);
                        boolean ignored = rs.getBoolean(9);
                        boolean internal = rs.getBoolean(10);
                        int itemTypeDbid = rs.getInt(11);
                        // The stored numeric type DBID is turned into its type URI string, so the
                        // stream carries the type name and not the number. importVersionTable maps
                        // it back through ItemTypesToDBIDs.getTypesMap.
                        ItemType itemType = ItemTypesToDBIDs.INSTANCE.getType(itemTypeDbid);
                        String typeURI = ItemUtil.itemType2String(itemType);
                        addVersionRowToStream(outputStream, itemId, stateId, configId, changeSetId, contributorId, isCurrent, currentUuid,
                                created, ignored, internal, typeURI);
                        count++;
                    }
                    // Set only after the loop finishes; when an exception is thrown the count
                    // stays 0, but the exception propagates anyway.
                    countHolder[0] = count;
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapException(e);
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                } finally {
                    closeResultSet(rs);
                    closePreparedStatement(ps);
                }
                return null;
            }});

        versionTableLogger.debug("End export of table {0}, processed {1} entries", new Object[] { versionTable.getQualifiedName(), countHolder[0] }); //$NON-NLS-1$
    }

    /**
     * Builds a plain select of eleven columns with no where clause, so every row of the table is
     * exported. Each column name is looked up from its model name through the Table.
     */
    private String getQueryForAllRows(Table versionTable) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(versionTable.getColumnName("ITEM_ID")); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(", ").append(versionTable.getColumnName("STATE_ID")); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(", ").append(versionTable.getColumnName("CONFIG_ID")); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(", ").append(versionTable.getColumnName("CHANGE_SET_ID")); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(", ").append(versionTable.getColumnName("CONTRIBUTOR_ID")); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(", ").append(versionTable.getColumnName("IS_CURRENT")); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(", ").append(versionTable.getColumnName("CURRENT_UUID")); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(", ").append(versionTable.getColumnName("CREATED")); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(", ").append(versionTable.getColumnName("IGNORED")); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(", ").append(versionTable.getColumnName("INTERNAL")); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(", ").append(versionTable.getColumnName("ITEM_TYPE_DBID")); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(" from ").append(versionTable.getQualifiedName()); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Joins the eleven values in query order into one record. Appending the Timestamp uses its
     * toString form yyyy-mm-dd hh:mm:ss.fffffffff, which Timestamp.valueOf accepts on import.
     * Booleans become "true" or "false", and a null String value is appended as the text "null".
     */
    private void addVersionRowToStream(DataOutputStream outputStream, String itemId, String stateId, String configId, String changeSetId, String contributorId,
            int isCurrent, String currentUuid, Timestamp created, boolean ignored, boolean internal, String itemType) throws IOException {
        outputStream.writeUTF(new StringBuilder(200).append(itemId).append(COMMA).append(stateId).append(COMMA).append(configId).append(COMMA)
                .append(changeSetId).append(COMMA).append(contributorId).append(COMMA).append(isCurrent)
                .append(COMMA).append(currentUuid).append(COMMA).append(created).append(COMMA).append(ignored).append(COMMA).append(internal).append(COMMA).append(itemType)
                .append(NEWLINE)
                .toString());

    }

    /**
     * Writes a marker as one record with a trailing newline.
     */
    private void storeSingleLine(DataOutputStream outputStream, String line) throws TeamRepositoryException {
        StringBuffer buffer = new StringBuffer(line);
        buffer.append(NEWLINE);
        storeStringToOutputStream(outputStream, buffer.toString());
    }

    /**
     * Reads records until the "#" record. Records matching no known prefix are ignored, and each
     * section reader consumes records up to its own end marker, so sections may come in any order
     * or be absent. Reaching the end of the stream before "#" makes readUTF throw EOFException,
     * which is reported as a TeamRepositoryException. The stream is not closed here.
     */
    @Override
    public void importData(InputStream inputStream) throws TeamRepositoryException {
        if (inputStream == null) {
            throw new IllegalArgumentException("Stream is null"); //$NON-NLS-1$
        }

        DataInputStream dataInputStream = new DataInputStream(inputStream);

        String value = null;
        try {
            for (;;) {
                value = dataInputStream.readUTF();
                if (value.startsWith(VERSION)) {
                    continue;
                } else if (value.startsWith(BEGIN_CONTEXT_MEMBERS)) {
                    importContextMembers(dataInputStream);
                } else if (value.startsWith(BEGIN_CONTEXT_URL_MAPPING)) {
                    importContextURLMapping(dataInputStream);
                } else if (value.startsWith(BEGIN_SUBCONTEXTS)) {
                    importSubcontexts(dataInputStream);
                } else if (value.startsWith(BEGIN_VERSION_TABLE)) {
                    importVersionTable(dataInputStream);
                } else if (value.equals(HASH)) {
                    break;
                }
            }
        } catch (IOException e) {
            // Only IOExceptions from this loop's own readUTF arrive here; the section readers wrap
            // theirs with their own messages.
            throw new TeamRepositoryException("Error read context member information from tar", e); //$NON-NLS-1$
        }
    }

    /**
     * Each member row goes through a separate runInTransaction call, unlike the version-table
     * import, which inserts all of its rows inside one call.
     */
    private void writeContextMember(final String contextId, final String memberId) throws TeamRepositoryException {
        final IInternalTransactionService internalTransactionService = getInternalTransactionService();
        internalTransactionService.runInTransaction(false, new ConnectionRunnable(){

            @Override
            public void run(Connection connection) throws TeamRepositoryException {
                doWriteContextMembers(connection, contextId, memberId);
            }
        });
    }

    /**
     * Both ids must parse with UUID.valueOf before a ContextMembersInserter row is handed to the
     * row receiver for this connection.
     */
    private void doWriteContextMembers(Connection connection, String contextIdAsString, String memberIdAsString) throws TeamRepositoryException {
        UUID contextId = UUID.valueOf(contextIdAsString);
        UUID memberId = UUID.valueOf(memberIdAsString);

        IRowReceiver rowReceiver = IRowReceiver.Locator.getRowReceiver(connection, getMediatorDependencies());
        IRow row = new ContextMembersInserter(contextId, memberId);
        rowReceiver.receiveInsert(row);
    }

    /**
     * Example: the record "C,M\n" is cut at the newline to "C,M" and split into C and M. A missing
     * token makes nextToken throw NoSuchElementException, and extra tokens are ignored. The member
     * id may be replaced by a primary identity id before the row is written.
     */
    private void importContextMembers(DataInputStream inputStream) throws TeamRepositoryException {
        String value = null;
        try {
            for (;;) {
                value = inputStream.readUTF();
                if (value.startsWith(END_CONTEXT_MEMBERS)) {
                    break;
                }
                String contextAndMemberId = value.substring(0, value.indexOf(NEWLINE));
                StringTokenizer tokenizer = new StringTokenizer(contextAndMemberId, COMMA);
                String contextId = tokenizer.nextToken();
                String memberId = tokenizer.nextToken();

                String primaryIdentityId = getPrimaryIdentityId(memberId);

                writeContextMember(contextId, primaryIdentityId);
            }
        } catch (IOException e) {
            throw new TeamRepositoryException("Error reading context member information from tar", e); //$NON-NLS-1$
        }
    }


    /**
     * Returns the id of the replacement primary identity for the given member,
     * or the member id itself when no replacement applies.
     */
    private String getPrimaryIdentityId(String memberId) {
        if (memberId == null) {
            return memberId;
        }

        // Replacement is skipped when the migration parameters report that tables were created,
        // and also when the run is not an application data import. The mapping service is
        // consulted only when neither applies.
        if (isTablesCreated(getMigrationParameters())) {
            return memberId;
        }

        if (!isApplicationDataImport(getMigrationParameters())) {
            return memberId;
        }

        // A null answer from the mapping service means there is no replacement, so the original id
        // is kept. Otherwise the swap is logged and the replacement id is returned.
        UUID primaryIdentityId = getContributorIdentityMappingService().getReplacementIdentityId(UUID.valueOf(memberId));
        if (primaryIdentityId == null) {
            return memberId;
        }

        String primaryIdentityIdString = primaryIdentityId.getUuidValue();
        logMemberChangedToPrimaryIdentity(memberId, primaryIdentityIdString);
        return primaryIdentityIdString;
    }

    /**
     * Logs at debug level only. The pattern comes from the server message bundle and is bound with
     * the original id first and the replacement id second.
     */
    private void logMemberChangedToPrimaryIdentity(String originalMemberId, String primaryIdentityItemId) {
        String pattern = Messages.getServerString("RepositoryDataMigrationHandler.MemberIdReplacedWithPrimaryIdentityId"); //$NON-NLS-1$
        String message = NLS.bind(pattern, originalMemberId, primaryIdentityItemId);
        LOGGER.debug(message);
    }

    /**
     * Same record format as the member reader: the URL is the first comma-separated token and the
     * context UUID the second. Each mapping is written in its own transaction.
     */
    private void importContextURLMapping(DataInputStream inputStream) throws TeamRepositoryException {
        String value = null;
        try {
            for (;;) {
                value = inputStream.readUTF();
                if (value.startsWith(END_CONTEXT_URL_MAPPING)) {
                    break;
                }
                String contextURLAndId = value.substring(0, value.indexOf(NEWLINE));
                StringTokenizer tokenizer = new StringTokenizer(contextURLAndId, COMMA);
                String contextURL = tokenizer.nextToken();
                String contextId = tokenizer.nextToken();

                writeContextURLMapping(contextURL, contextId);
            }
        } catch (IOException e) {
            throw new TeamRepositoryException("Error reading context URL mapping information from tar", e); //$NON-NLS-1$
        }
    }

    private void writeContextURLMapping(final String contextURL, final String contextId) throws TeamRepositoryException {
        final IInternalTransactionService internalTransactionService = getInternalTransactionService();
        internalTransactionService.runInTransaction(false, new ConnectionRunnable(){

            @Override
            public void run(Connection connection) throws TeamRepositoryException {
                doWriteContextURLMapping(connection, contextURL, contextId);
            }
        });
    }

    /**
     * The URL is stored as given; only the context id is parsed into a UUID.
     */
    private void doWriteContextURLMapping(Connection connection, String contextURL, String contextIdAsString) throws TeamRepositoryException {
        UUID contextId = UUID.valueOf(contextIdAsString);
        IRowReceiver rowReceiver = IRowReceiver.Locator.getRowReceiver(connection, getMediatorDependencies());
        IRow row = new ContextURLMappingInserter(contextURL, contextId);
        rowReceiver.receiveInsert(row);
    }

    /**
     * Reads three-token records "context,subcontext,owning\n" until the end marker. Each row is
     * written in its own transaction.
     */
    private void importSubcontexts(DataInputStream inputStream) throws TeamRepositoryException {
        String value = null;
        try {
            for (;;) {
                value = inputStream.readUTF();
                if (value.startsWith(END_SUBCONTEXTS)) {
                    break;
                }
                String contextAndMemberId = value.substring(0, value.indexOf(NEWLINE));
                StringTokenizer tokenizer = new StringTokenizer(contextAndMemberId, COMMA);
                String contextId = tokenizer.nextToken();
                String subcontextId = tokenizer.nextToken();
                String owningContextId = tokenizer.nextToken();

                writeSubcontext(contextId, subcontextId, owningContextId);
            }
        } catch (IOException e) {
            throw new TeamRepositoryException("Error reading subcontext information from tar", e); //$NON-NLS-1$
        }
    }

    private void writeSubcontext(final String contextId, final String subcontextId, final String owningContextId) throws TeamRepositoryException {
        final IInternalTransactionService internalTransactionService = getInternalTransactionService();
        internalTransactionService.runInTransaction(false, new ConnectionRunnable(){

            @Override
            public void run(Connection connection) throws TeamRepositoryException {
                doWriteSubcontext(connection, contextId, subcontextId, owningContextId);
            }
        });
    }

    /**
     * All three ids must parse as UUIDs before the SubContextMembersInserter row is built.
     */
    private void doWriteSubcontext(Connection connection, String contextIdAsString, String subcontextIdAsString, String owningContextIdAsString)
            throws TeamRepositoryException {
        UUID contextId = UUID.valueOf(contextIdAsString);
        UUID subcontextId = UUID.valueOf(subcontextIdAsString);
        UUID owningContextId = UUID.valueOf(owningContextIdAsString);
        IRowReceiver rowReceiver = IRowReceiver.Locator.getRowReceiver(connection, getMediatorDependencies());
        IRow row = new SubContextMembersInserter(contextId, subcontextId, owningContextId);
        rowReceiver.receiveInsert(row);
    }

    /**
     * Unlike the other imports, every version row is inserted inside one runInTransaction call
     * that uses one row receiver. Any parse or lookup failure throws out of that single call.
     */
    private void importVersionTable(final DataInputStream inputStream) throws TeamRepositoryException {
        JazzLog versionTableLogger = JazzLog.getLog(RepositoryDataMigrationHandler.class.getName() + ".versionTable"); //$NON-NLS-1$
        final Table versionTable = getVersionTable();
        versionTableLogger.debug("Importing data for version table {0}", new Object[] { versionTable.getQualifiedName() }); //$NON-NLS-1$

        final int[] countHolder = new int[1];
        final IInternalTransactionService internalTransactionService = getInternalTransactionService();
        internalTransactionService.runInTransaction(false, new ConnectionRunnable(){

            @Override
            protected void run(Connection connection) throws TeamRepositoryException {
                String value;
                // The type-URI-to-DBID map is fetched once and used for every row.
                Map<String, Integer> typesMap = ItemTypesToDBIDs.INSTANCE.getTypesMap();
                IRowReceiver rowReceiver = IRowReceiver.Locator.getRowReceiver(connection, getMediatorDependencies());
                int count = 0;
                while (true) {
                    try {
                        // The IOException has to be wrapped because run declares only
                        // TeamRepositoryException.
                        value = inputStream.readUTF();
                    } catch (IOException e) {
                        throw new TeamRepositoryException(e);
                    }
                    if (value.startsWith(END_VERSION_TABLE)) {
                        break;
                    }

                    // Cut at the newline, then split into the eleven fields written by
                    // addVersionRowToStream, in the same order.
                    String versionRowInfo = value.substring(0, value.indexOf(NEWLINE));

                    StringTokenizer tokenizer = new StringTokenizer(versionRowInfo, COMMA);

                    // Ids
                    String itemIdString = tokenizer.nextToken();
                    String stateIdString = tokenizer.nextToken();
                    String configIdString = tokenizer.nextToken();
                    String changeSetIdString = tokenizer.nextToken();
                    String contributorIdString = tokenizer.nextToken();

                    String isCurrentString = tokenizer.nextToken();

                    String currentUuidString = tokenizer.nextToken();
                    String createdString = tokenizer.nextToken();

                    String ignoredString = tokenizer.nextToken();
                    String internalString = tokenizer.nextToken();

                    String itemTypeUriString = tokenizer.nextToken();

                    UUID itemId = UUID.valueOf(itemIdString);
                    UUID stateId = UUID.valueOf(stateIdString);
                    UUID configId = UUID.valueOf(configIdString);
                    UUID changeSetId = UUID.valueOf(changeSetIdString);
                    UUID contributorId = UUID.valueOf(contributorIdString);
                    // Parsing reverses the export formatting: isCurrent is read with
                    // Integer.parseInt, which throws NumberFormatException on non-numeric text.
                    // created is read with Timestamp.valueOf, which needs the yyyy-mm-dd
                    // hh:mm:ss[.f...] form produced by Timestamp.toString.
                    int isCurrent = Integer.parseInt(isCurrentString);

                    UUID currentUuid = UUID.valueOf(currentUuidString);
                    Timestamp created = Timestamp.valueOf(createdString);
                    // Boolean.valueOf returns true only for "true" in any letter case; any other
                    // text reads as false.
                    boolean ignored = Boolean.valueOf(ignoredString);
                    boolean internal = Boolean.valueOf(internalString);
                    // An unknown type URI stops the import with a TeamRepositoryException that
                    // names the type, instead of a NullPointerException from unboxing a missing
                    // map value.
                    if (!typesMap.containsKey(itemTypeUriString)) {
                        throw new TeamRepositoryException(MessageFormat.format("No DBID found for type {0}", itemTypeUriString)); //$NON-NLS-1$
                    }
                    int itemTypeDbid = typesMap.get(itemTypeUriString);

                    writeVersionRow(rowReceiver, versionTable, itemId, stateId, configId, changeSetId, contributorId,
                            isCurrent, currentUuid, created, ignored, internal, itemTypeDbid);
                    count++;
                }
                countHolder[0] = count;
            }
        });
        versionTableLogger.debug("Finished importing data for version table {0}, processed {1} items", new Object[] { versionTable.getQualifiedName(), countHolder[0] }); //$NON-NLS-1$
    }

    /**
     * Both export and import use this same Table lookup, so table and column names match on both
     * sides.
     */
    private Table getVersionTable() throws InternalRepositoryException {
        return findTable("com.ibm.team.repository", "VERSION");  //$NON-NLS-1$//$NON-NLS-2$
    }

    /**
     * The provider for the package URI is dereferenced directly, so it must exist for the lookup
     * to succeed.
     */
    private Table findTable(String packageURI, String tableName) throws InternalRepositoryException {
        IComponentMetadataProvider cmp = getComponentMetadataProviderManagerService().getProviderForPackage(packageURI);
        return cmp.getSchemaMap().getSchema().getTable(tableName);
    }

    private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
        return getService(IComponentMetadataProviderManagerService.class);
    }

    /**
     * Builds the insert through InsertVersionRow.forImport and passes it to the receiver shared by
     * the whole import transaction.
     */
    private void writeVersionRow(IRowReceiver rowReceiver, Table versionTable, UUID itemId, UUID stateId, UUID configId, UUID changeSetId, UUID contributorId,
            int isCurrent, UUID currentUuid, Timestamp created, boolean ignored, boolean internal, int itemTypeDbid)
            throws TeamRepositoryException {
        IRow row = InsertVersionRow.forImport(versionTable, itemId, stateId, configId, changeSetId, contributorId,
                isCurrent, currentUuid, created, ignored, internal, itemTypeDbid);
        rowReceiver.receiveInsert(row);
    }

    /**
     * Written without a newline, because importData compares it with equals.
     */
    private void storeEndOfFileMarker(DataOutputStream outputStream) throws TeamRepositoryException {
        storeStringToOutputStream(outputStream, HASH);
    }

    /**
     * Wraps any failure, including UTFDataFormatException for records over 65535 encoded bytes, in
     * a TeamRepositoryException.
     */
    private void storeStringToOutputStream(DataOutputStream dataOutputStream, String value) throws TeamRepositoryException {
        try {
            dataOutputStream.writeUTF(value);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Binds parameters by position starting at 1, so array element 0 goes to placeholder 1. If
     * binding fails, the statement is closed before the exception is rethrown, and the message
     * names the 1-based index that failed. A null array skips binding; every caller here passes an
     * empty array.
     */
    private PreparedStatement prepareQuery(Connection conn, String sqlQuery, Object[] nonNullParameters) throws InternalRepositoryException {
        PreparedStatement ps;
        try {
            ps = conn.prepareStatement(sqlQuery);
        } catch (SQLException e1) {
            String message = NLS.bind("Error preparing query {0}", sqlQuery, new Object[0]); //$NON-NLS-1$
            throw TeamRepositoryExceptionHelper.wrapInternalException(message, e1);
        }
        if (nonNullParameters != null) {
            int i = 0;
            try {
                for (i = 1; i <= nonNullParameters.length; i++) {
                    Object parameter = nonNullParameters[i - 1];
                    ps.setObject(i, parameter);
                }
            } catch (SQLException e) {
                closePreparedStatement(ps);
                String message = NLS.bind("Error setting parameter {0} in query {1}",i ,new Object[] {sqlQuery}); //$NON-NLS-1$
                throw TeamRepositoryExceptionHelper.wrapInternalException(message, e);
            }
        }
        return ps;
    }

    /**
     * Builds error text from a fixed message key, the SQL statement and each parameter on its own
     * line. The same message text is used for all three section queries.
     */
    private String handleException(String query, Object[] parameters) {
        StringBuilder sb = new StringBuilder();

        sb.append(Messages.getServerString("Error fetching context members")).append(NEWLINE); //$NON-NLS-1$
        sb.append("SQL Statement = ").append(query); //$NON-NLS-1$
        for (int i = 0; i < parameters.length; i++) {
            Object object = parameters[i];
            sb.append("\n  parameter[").append(i).append("] = ").append(object);//$NON-NLS-1$//$NON-NLS-2$
        }
        return sb.toString();
    }

    /**
     * Swallows close failures, so cleanup in finally blocks does not replace an exception already
     * being thrown.
     */
    private void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException ignoredNestedException) {
                rs = null;
            }
        }
    }

    /**
     * Same rule as closeResultSet: a failed close is ignored so that it cannot mask the original
     * exception.
     */
    private void closePreparedStatement(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException ignoredNestedException) {
                ps = null;
            }
        }
    }

    /**
     * The query rewriter and the mediator dependencies both come from the metadata provider
     * manager service, which is looked up again on every call.
     */
    private RepositoryQueryRewriter getQueryRewriter() throws TeamRepositoryException {
        return getMediatorDependencies().getQueryRewriter();
    }

    private MediatorDependencies getMediatorDependencies() throws InternalRepositoryException {
        return getComponentMetadataProviderManagerService().getMediatorDependencies();
    }

    /**
     * Services are fetched through getService each time they are needed instead of being held in
     * fields.
     */
    private IInternalTransactionService getInternalTransactionService() {
        return getService(IInternalTransactionService.class);
    }

    private IContributorIdentityMappingService getContributorIdentityMappingService() {
        return getService(IContributorIdentityMappingService.class);
    }

}
