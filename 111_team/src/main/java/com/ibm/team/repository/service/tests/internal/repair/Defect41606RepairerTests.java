package com.ibm.team.repository.service.tests.internal.repair;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.internal.tests.ContentHolder;
import com.ibm.team.repository.internal.tests.ContentListHolder;
import com.ibm.team.repository.internal.tests.SingleContentHolder;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.migration.internal.repair.Defect41606Repairer;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Each test saves an item with real content, inserts extra CONTENT_STORAGE rows owned by that
 * item, runs the repairer and checks that only the item's genuine content rows remain. Every test
 * returns early on DB2 for z/OS.
 */
public class Defect41606RepairerTests extends AbstractRepositoryServiceTest{

    private static final String CONTENT_TEXT = "A snippet of content text";
    public Defect41606RepairerTests(String name) {
        super(name);
    }

    public void testSimpleCase() throws Exception{

        // not run on DB2 for z/OS
        if (isDb2z()){
            return;
        }

        // create a content holder with only a regular (single) content blob
        SingleContentHolder contentHolder = TestsFactory.eINSTANCE.createSingleContentHolder();
        contentHolder.initNew();
        contentHolder.setContextId(IContext.PUBLIC);
        contentHolder.setContent(newContent());

        contentHolder = (SingleContentHolder)getUnlockedItemService().saveItem(contentHolder);

        // The one-second pause comes before the extra rows go in, so their modified time, set ten
        // seconds in the past, is never later than the save of the real content.
        pause(1000);
        addBogusRows(5, contentHolder);

        runRepair();

        // make sure there is exactly one row in the ContentStorage table for the item
        int numRowsLeft;
        int numTries = 3;
        // The count is checked up to three times with five-second pauses, allowing about ten
        // seconds for the deletes to show. On the third mismatch the assertion fails and ends the
        // test.
        while( (numRowsLeft = getNumRowsForOwner(contentHolder)) != 1){
            if (--numTries == 0){
                assertEquals("should only be one row after running repair", 1, numRowsLeft);
            }
            pause(5000); // give the db an extra 5 seconds
        }

    }


    /**
     * verify the repair works when there are multiple single-valued content blobs
     * @throws Exception
     */
    public void testMultipleContent() throws Exception{

        // not run on DB2 for z/OS
        if (isDb2z()){
            return;
        }

        // now with the multiple regular content blobs
        ContentHolder contentHolder = TestsFactory.eINSTANCE.createContentHolder();
        contentHolder.initNew();
        contentHolder.setContextId(IContext.PUBLIC);
        contentHolder.setContent(newContent());
        // Two single-valued content attributes give two genuine rows, so after repair exactly two
        // must remain.
        contentHolder.setContent2(newContent());
        contentHolder = (ContentHolder)getUnlockedItemService().saveItem(contentHolder);

        pause(1000);
        addBogusRows(5, contentHolder);

        runRepair();

        // make sure there are exactly two rows in the ContentStorage table for the item
        int numRowsLeft;
        int numTries = 3;
        while( (numRowsLeft = getNumRowsForOwner(contentHolder)) != 2){
            if (--numTries == 0){
                assertEquals("should only be two rows after running repair", 2, numRowsLeft);
            }
            pause(5000); // give the db an extra 5 seconds
        }

    }

    /**
     * verify that repair works when there are multiple rows in the list-of-content table
     *
     * @throws Exception
     */
    public void testContentList() throws Exception{

        // not run on DB2 for z/OS
        if (isDb2z()){
            return;
        }

        // try with the list-of-content
        ContentListHolder contentListHolder = TestsFactory.eINSTANCE.createContentListHolder();
        contentListHolder.initNew();
        contentListHolder.setContextId(IContext.PUBLIC);
        // Three list entries mean three genuine rows to keep, so the expected count is 3.
        contentListHolder.getContent().add(newContent());
        contentListHolder.getContent().add(newContent());
        contentListHolder.getContent().add(newContent());

        contentListHolder = (ContentListHolder)getUnlockedItemService().saveItem(contentListHolder);

        pause(1000);
        addBogusRows(5, contentListHolder);

        runRepair();

        // make sure there are exactly three rows in the ContentStorage table for the item
        int numRowsLeft;
        int numTries = 3;
        while( (numRowsLeft = getNumRowsForOwner(contentListHolder)) != 3){
            if (--numTries == 0){
                assertEquals("should only be three rows after running repair", 3, numRowsLeft);
            }
            pause(5000); // give the db an extra 5 seconds
        }

    }


    /**
     * verify the repair works when there are many bogus rows to delete
     * @throws Exception
     */
    public void testLotsOfContentToDelete() throws Exception{

        // not run on DB2 for z/OS
        if (isDb2z()){
            return;
        }

        // create a content holder with only a regular (single) content blob
        SingleContentHolder contentHolder = TestsFactory.eINSTANCE.createSingleContentHolder();
        contentHolder.initNew();
        contentHolder.setContextId(IContext.PUBLIC);
        contentHolder.setContent(newContent());

        contentHolder = (SingleContentHolder)getUnlockedItemService().saveItem(contentHolder);

        pause(1000);
        // 1024 extra rows exercise the repairer on a large batch of deletes for a single owner.
        addBogusRows(1024, contentHolder);

        runRepair();

        // make sure there is exactly one row in the ContentStorage table for the item
        int numRowsLeft;
        int numTries = 3;
        while( (numRowsLeft = getNumRowsForOwner(contentHolder)) != 1){
            if (--numTries == 0){
                assertEquals("should only be one row after running repair", 1, numRowsLeft);
            }
            pause(5000); // give the db an extra 5 seconds
        }

    }

    // ==== Data Setup (and utility) methods =====

    /**
     * create and store a new content blob
     * @return - IContent for the new blob
     */
    private IContent newContent() throws TeamRepositoryException, IOException{
        // The stream is read once to compute the hash and then rewound with reset(), which works
        // because a ByteArrayInputStream has a mark at position 0. Without the reset,
        // storeContent3 would get an exhausted stream.
        InputStream in = new ByteArrayInputStream(CONTENT_TEXT.getBytes("UTF-8")); //$NON-NLS-1$
        HashCode contentHashCode = HashCode.createHashCode(in);
        in.reset();
        return getContentService().storeContent3(
                "text/plain", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, in, CONTENT_TEXT.length(), null, contentHashCode); //$NON-NLS-1$
    }


    /**
     * add the requisite number of bogus rows to the content_storage table
     * @param numRows
     * @param contentHolder
     */
    private void addBogusRows(int numRows, Item contentHolder) throws TeamRepositoryException{
        // try the insert several times to make sure it works
        int numTries = 3;
        // The rows are inserted and then the owner's total row count is read. If the total is
        // still 5 or fewer, another full batch is inserted on the next pass, so a retry can add
        // numRows more each time.
        while(true){
            addBogusRowsToContentStorageTable(contentHolder, numRows);
            int rowsInDb = getNumRowsForOwner(contentHolder);
            // The threshold is fixed at 5 whatever numRows is. Above 5, at least some extra rows
            // must be present, since every test item owns at most three genuine rows.
            if (rowsInDb > 5){
                return;
            }
            if (--numTries <= 0){
                // This runs on the third failed pass, and the assertion is false here, so setup
                // ends with a failure message that includes the count.
                assertTrue("setup of test failed - not enough bogus rows in content_storage table: "+rowsInDb , rowsInDb > 5);
            }
            pause(1000);
        }
    }

    private void addBogusRowsToContentStorageTable(IItemHandle owningItem, int numRows) throws TeamRepositoryException{
        for(int i=0; i<numRows; i++){
            addBogusRowToContentStorageTable(owningItem);
        }
    }


    /**
     * Add an entry to the CONTENT_STORAGE table that corresponds to the given owner item
     */
    private void addBogusRowToContentStorageTable(IItemHandle owningItem) throws TeamRepositoryException{

        // this is the info we need about the row

        final String uuid = UUID.generate().getUuidValue();
        // Each row gets a fresh UUID but points at the real item as its owner, so the count by
        // owner includes it.
        final String ownerItemUuid = owningItem.getItemId().getUuidValue();
        final int ownerItemTypeDbid = ItemTypesToDBIDs.INSTANCE.getDBID(owningItem.getItemType());
        final int fileSize = CONTENT_TEXT.length(); // note bogus!!
        final String mimeType = null; // note some bogusities here
        // The modified time is set ten seconds in the past, putting the row earlier than the real
        // content saved after the test's pause.
        final Timestamp modified = new Timestamp(System.currentTimeMillis() - 10000);
        final String deltaParent = null;
        final int compressionMethod = 0;
        final int lineDelimiter = 0; // none
        // Any fixed value works as the stored hash. It only has to fill the column and does not
        // need to match the bytes.
        final long contentHashCode = 0x2A; // = 42
        final String characterEncoding = null;
        final int storedLength = CONTENT_TEXT.length(); // bogus

        InputStream contentBytes;
        try{
            contentBytes = new ByteArrayInputStream(CONTENT_TEXT.getBytes("UTF-8"));
        }
        catch(UnsupportedEncodingException e){
            fail("Could not find UTF-8 (should never happen)");
            // fail() throws, so this return exists only to satisfy the compiler's
            // definite-assignment check on contentBytes.
            return;
        }

        try{
            IRepositoryRunnable<Object> runnable = new IRepositoryRunnable<Object>() {
                @Override
                public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    // The cast assumes a relational mediator, which is needed to reach the raw
                    // JDBC connection and the provider.
                    IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator)txMediator;
                    Connection c = rdbMediator.getTxConnection();
                    IDbProvider provider = rdbMediator.getProvider();
                    PreparedStatement ps = null;
                    try{
                        ps = getInsertIntoContentStorageSql(c, provider, uuid, true, ownerItemUuid, ownerItemTypeDbid, fileSize, mimeType, modified,
                                deltaParent, compressionMethod, lineDelimiter, contentHashCode, characterEncoding, storedLength, contentBytes);
                        // The statement is only executed inside the transaction. The stream is
                        // closed in the outer finally after the transaction has ended.
                        ps.executeUpdate();
                    }
                    catch(SQLException e){
                        throw TeamRepositoryExceptionHelper.wrapException(e);
                     }
                    finally {
                        if (ps != null){
                            try{
                                ps.close();
                            }
                            catch(SQLException e){
                                throw TeamRepositoryExceptionHelper.wrapException(e);
                            }
                        }
                    }
                    return null;
                }
            };
            // Passing false runs a writable transaction, which is needed for the insert to take
            // effect.
            getInternalTransactionService().runInTransaction(false, runnable);
        }
        finally{
            try{
                contentBytes.close();
            }
            catch(IOException e){
                fail("close of ByteArrayInputStream failed (should never happen)");
            }
        }
    }

    /**
     * Get the appropriated prepared statement to execute an 'insert into content_storage'
     * @param c - the DB connection
     * @param provider -the DB provider
     * @param uuid - the UUID for the row - an INSERT into the CONTENT_STORAGE columns
     * @param claimed - flag whether the content in this row is claimed
     * @param ownerItemUuid - the UUID of the owner item of the blob in this row
     * @param ownerItemTypeDbid - the ITEM_TYPES db id of the owner item
     * @param fileSize - content size
     * @param mimeType - known mime type of the blob
     * @param modified - modification time of the row
     * @param characterEncoding - known encoding
     * @return a prepared statement for 'inserting into' the content_storage table
     * @throws TeamRepositoryException if any of a number of errors occur
     */
    private PreparedStatement getInsertIntoContentStorageSql(Connection c, IDbProvider provider, String uuid, boolean claimed, String ownerItemUuid,
            final int ownerItemTypeDbid, final long fileSize, final String mimeType, final Timestamp modified, final String deltaParent,
            final int compressionMethod, final int lineDelimiter, final long contentHashCode, final String characterEncoding, final long storedLength,
            final InputStream contentBytes) throws SQLException, TeamRepositoryException {
        String sql;
        // The brace-wrapped table and column names are logical names. The rewriter maps them to
        // the physical schema names before the SQL is prepared.
        sql = "INSERT INTO {REPOSITORY.CONTENT_STORAGE} " + //$NON-NLS-1$
            "({uuid}, {claimed}, {owner_item_uuid}, {owner_item_type_dbid}, {file_size}, {mime_type}, " + //$NON-NLS-1$
            "{modified}, {delta_parent}, {compression_method}, {line_delimiter}, {content_hash_code}, " + //$NON-NLS-1$
            "{character_encoding}, {stored_length}, {content_bytes}) VALUES " +
            "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$

        sql = getRewriter().rewriteQuery(sql);
        PreparedStatement ps = c.prepareStatement(sql);

        // bind the insert arguments, including the content bytes
        int argPos = 1;
        ps.setString(argPos++, uuid);
        ps.setBoolean(argPos++, claimed);
        ps.setString(argPos++, ownerItemUuid);
        ps.setInt(argPos++, ownerItemTypeDbid);
        // fileSize is narrowed to int. Values beyond Integer.MAX_VALUE would wrap.
        ps.setInt(argPos++, (int)fileSize);
        if (mimeType == null) {
            // Null columns are bound with setNull and an explicit SQL type, because some JDBC
            // drivers reject setString(null).
            ps.setNull(argPos++, Types.CHAR);
        } else {
            ps.setString(argPos++, mimeType);
        }
        // The timestamp is bound through the provider so that each database's timestamp handling
        // is respected.
        provider.setTimestampArg(ps, argPos++, modified);
        if (deltaParent == null) {
            ps.setNull(argPos++, Types.CHAR);
        } else {
            ps.setString(argPos++, deltaParent);
        }
        ps.setInt(argPos++, compressionMethod);
        ps.setInt(argPos++, lineDelimiter);
        ps.setLong(argPos++, contentHashCode);
        if (characterEncoding == null) {
            ps.setNull(argPos++, Types.CHAR);
        } else {
            ps.setString(argPos++, characterEncoding);
        }
        ps.setLong(argPos++, storedLength);
        // The length-less setBinaryStream overload leaves the driver to read until the end of the
        // stream, and the stream must stay open until executeUpdate has run.
        ps.setBinaryStream(argPos++, contentBytes);

        return ps;
    }


    /**
     * @param item
     * @return the number of rows in the content_storage table for the owner given by itemID
     * @throws TeamRepositoryException
     */
    private int getNumRowsForOwner(final Item item) throws TeamRepositoryException{

        IRepositoryRunnable<Integer> runnable = new IRepositoryRunnable<Integer>() {
            @Override
            public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator)txMediator;
                Connection c = rdbMediator.getTxConnection();
                // This counts every row for the owner, genuine content and extra rows alike.
                String sql = "select count(*) from {REPOSITORY.CONTENT_STORAGE} where {OWNER_ITEM_UUID}=?";
                sql = getRewriter().rewriteQuery(sql);
                try{
                    PreparedStatement ps = c.prepareStatement(sql);
                    try{
                        ps.setString(1, item.getItemId().getUuidValue());
                        ResultSet rs = ps.executeQuery();
                        try{
                            if (rs.next()){
                                int result = rs.getInt(1);
                                // count(*) always returns exactly one row, so a second row or no
                                // row at all means the query is wrong.
                                if (rs.next()){
                                    fail("Too many results from num rows query");
                                }
                                return result;
                            }
                            fail("No results from num rows query");
                            // This is reached only after fail() has thrown. The return null just
                            // satisfies the compiler.
                            return null;
                        }
                        finally{
                            rs.close();
                        }
                    }
                    finally{
                        ps.close();
                    }
                }
                catch(SQLException e){
                    throw TeamRepositoryExceptionHelper.wrapException(e);
                }
            }
        };

        // Passing true runs the count in a read-only transaction.
        return getInternalTransactionService().runInTransaction(true, runnable);
    }

    private void runRepair() throws TeamRepositoryException{
        IInternalTransactionService transactionService = getInternalTransactionService();
        Defect41606Repairer repairer = new Defect41606Repairer(transactionService);
        // The repairer is given the internal transaction service and runs synchronously, but the
        // tests still poll because deletions may not be visible right away.
        repairer.repairTables();
    }

    private static final String PACKAGE_NS_URI = "com.ibm.team.repository"; //$NON-NLS-1$

    private RepositoryQueryRewriter getRewriter() throws MappingException{
        IComponentMetadataProviderManagerService providerManagerService = getService(IComponentMetadataProviderManagerService.class);

        // get the repository schema for the rewriter
        Schema schema = providerManagerService.getSchema(PACKAGE_NS_URI);
        return new RepositoryQueryRewriter(new Schema[]{schema});
    }

    private void pause(long ms){
        try{
            Thread.sleep(ms);
        }catch(InterruptedException e){
            // ignore
        }
    }

    private IContentService getContentService() { return getService(IContentService.class); }
    private IInternalTransactionService getInternalTransactionService() { return getService(IInternalTransactionService.class); }
    private IRepositoryItemService getUnlockedItemService() { return getService(IUnlockedRepositoryItemService.class); }

}
