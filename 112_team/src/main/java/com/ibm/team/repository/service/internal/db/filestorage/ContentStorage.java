/*
 * Stores content rows in the CONTENT_STORAGE table over one JDBC connection and keeps each row's
 * claim state, owner and delta chain consistent. saveContent inserts new rows. updateContent
 * either rewrites a row in place or, when the row is part of a delta chain, copies it under a new
 * id and repoints the old row. All reads share one column layout, which
 * createStroredContentFromRow decodes while leaving out rows whose owner is partially deleted.
 * claimOrConfirmContent compares a caller's content description with the stored metadata and then
 * binds an unclaimed row to its owner item. Two cleanup passes follow delta parent chains so that
 * a row another kept row depends on is not deleted.
 */
package com.ibm.team.repository.service.internal.db.filestorage;

import com.ibm.team.repository.common.ContentStorageException;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.utils.UnsynchronizedByteArrayInputStream;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IContentClaimInfo;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IStoredContentExtractor;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.dataaccess.delete.ItemCleanup;
import com.ibm.team.repository.service.internal.db.util.DBUUID;
import com.ibm.team.repository.service.internal.permission.read.content.IContentReadPermissionChecker;
import com.ibm.team.repository.service.internal.rdb.DbDataValidityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads and writes content files in the database.
 * 
 */
public class ContentStorage { 
	private static final Log logger = LogFactory.getLog(ContentStorage.class);
	/**
	 * Bound with the content id, its size and the limit when checkContentLimit rejects a row.
	 */
	public static String CONTENT_FILE_TOO_LARGE_MSG = com.ibm.team.repository.service.internal.nls.Messages.getServerString("ContentStorage.contentFileSize"); //$NON-NLS-1$
	/**
	 * Value written to and matched against the claimed column for content no item has claimed;
	 * claimContent only updates rows that still hold it, and unclaimContent writes it back.
	 */
	private static final boolean UNCLAIMED_CONTENT = false;
	
	/**
	 * Each message is loaded once and filled by NLS.bind with the arguments of the failing call.
	 */
	static final String ONE_CONTENT_ROW_MSG = com.ibm.team.repository.service.internal.nls.Messages.getServerString("ContentStorage.moreThanOneContent"); //$NON-NLS-1$
	static final String DOES_NOT_EXIST_MSG = com.ibm.team.repository.service.internal.nls.Messages.getServerString("ContentStorage.noSuchContent"); //$NON-NLS-1$
	static final String UNEXPECTED_MSG = com.ibm.team.repository.service.internal.nls.Messages.getServerString("ContentStorage.unexpectedIdentifier"); //$NON-NLS-1$
	static final String EXPECTED_UNIQUE_MSG = com.ibm.team.repository.service.internal.nls.Messages.getServerString("ContentStorage.expectedUnique"); //$NON-NLS-1$
	static final String EXPECTED_UPDATE_ROW_MSG = com.ibm.team.repository.service.internal.nls.Messages.getServerString("ContentStorage.expectedOneUpdate"); //$NON-NLS-1$
	static final String FAILED_TO_CLAIM_MSG = com.ibm.team.repository.service.internal.nls.Messages.getServerString("ContentStorage.failedClaim"); //$NON-NLS-1$
	static final String FILED_SAVED_DOES_NOT_MATCH_MSG = com.ibm.team.repository.service.internal.nls.Messages.getServerString("ContentStorage.attributeDoesNotMatch"); //$NON-NLS-1$
	static final String CANNOT_CALIM_DIFF_ITEM_MSG = com.ibm.team.repository.service.internal.nls.Messages.getServerString("ContentStorage.cannotClaimContent"); //$NON-NLS-1$
	/**
	 * Attribute names passed to wrongAttributeValue, so the mismatch message says which stored
	 * value differs from the caller's.
	 */
	static final String SIZE = "size"; //$NON-NLS-1$
	static final String MIME_TYPE = "mime type"; //$NON-NLS-1$
	static final String CHARACTER_ENCODING = "character encoding"; //$NON-NLS-1$
	static final String LINE_DELIMITER = "line delimiter"; //$NON-NLS-1$
	static final String CONTENT_HASH_CODE = "content hash code"; //$NON-NLS-1$
	static final String OWNER_ITEMID = "owner itemId"; //$NON-NLS-1$
	
	
	/**
	 * Column names in braces are resolved by the query rewriter. Both getInsertStmt overloads bind
	 * the fourteen placeholders in this column order; content_bytes comes last, so its stream is
	 * parameter 14.
	 */
	private static final String INSERT_QUERY = "insert into {REPOSITORY.CONTENT_STORAGE} (" //$NON-NLS-1$
		+ "{uuid}, {claimed}, {owner_item_uuid}, {owner_item_type_dbid}, " //$NON-NLS-1$
		+ "{file_size}, " //$NON-NLS-1$
		+ "{mime_type}, {modified}, {delta_parent}, " //$NON-NLS-1$
		+ "{compression_method}, {line_delimiter}, " //$NON-NLS-1$
		+ "{content_hash_code}, {character_encoding}, {stored_length}, {content_bytes}) values (" //$NON-NLS-1$
		+ "?, ?, ?, ?, " //$NON-NLS-1$
		+ "?, " //$NON-NLS-1$
		+ "?, ?, ?, " //$NON-NLS-1$
		+ "?, ?, " //$NON-NLS-1$ 
		+ "?, ?, ?, ?)"; //$NON-NLS-1$
	
	/**
	 * Rewrites every data column of one row but leaves the claim and owner columns alone; the id
	 * is parameter 11.
	 */
	private static final String UPDATE_CONTENT_SQL =
		  "update {REPOSITORY.CONTENT_STORAGE} set {file_size} = ?, {mime_type} = ?, {modified} = ?, {delta_parent} = ?, {compression_method} = ?, {line_delimiter} = ?, {content_hash_code} = ?, {character_encoding} = ?, {stored_length} = ?, {content_bytes} = ?"  //$NON-NLS-1$
	    + " where {uuid} = ?"; //$NON-NLS-1$
	/**
	 * The claimed = ? guard makes the update match only a row that is still unclaimed, so once a
	 * row is claimed, a later claim matches no row.
	 */
	private static final String UPDATE_CLAIM = "update {REPOSITORY.CONTENT_STORAGE} set {owner_item_uuid} = ?, {owner_item_type_dbid} = ?, {claimed} = ? where {uuid} = ? and {claimed} = ?"; //$NON-NLS-1$
	
	private static final String EXISTS_QUERY = "select 1 from {REPOSITORY.CONTENT_STORAGE} where {uuid} = ?"; //$NON-NLS-1$
	private static final String DELTA_PREDECESSOR_QUERY = "select {delta_parent} from {REPOSITORY.CONTENT_STORAGE} where {uuid} = ?"; //$NON-NLS-1$
	/**
	 * Selects the ids of the rows that name the given id as their delta parent, not the parent
	 * itself.
	 */
	private static final String IS_DELTA_PREDECESSOR_QUERY = "select {uuid} from {REPOSITORY.CONTENT_STORAGE} where {delta_parent} = ?"; //$NON-NLS-1$
	private static final String GET_CLAIM_QUERY = "select {claimed}, {owner_item_uuid}, {owner_item_type_dbid} from {REPOSITORY.CONTENT_STORAGE} where {uuid} = ?"; //$NON-NLS-1$
	/**
	 * Used only by markOldContent, which repoints the owner and leaves the claimed flag as it is.
	 */
	private static final String UPDATE_CLAIM_NULL = "update {REPOSITORY.CONTENT_STORAGE} set {owner_item_uuid} = ? where {uuid} = ?"; //$NON-NLS-1$
	
	private static final String UPDATE_UNCLAIM = "update {REPOSITORY.CONTENT_STORAGE} set {claimed} = ? where {uuid} = ?"; //$NON-NLS-1$
	private static final String OWNED_CONTENT_QUERY = "select {uuid}, {delta_parent} from {REPOSITORY.CONTENT_STORAGE} where {owner_item_uuid} = ?"; //$NON-NLS-1$
	private static final String CLAIMED_CONTENT_QUERY = "select {uuid}, {delta_parent}, {owner_item_uuid}, {owner_item_type_dbid} from {REPOSITORY.CONTENT_STORAGE} where {claimed} = ?"; //$NON-NLS-1$
	private static final String DELETE_CONTENT = "delete from {REPOSITORY.CONTENT_STORAGE} where {uuid} = ?"; //$NON-NLS-1$
	
	/**
	 * This column order fixes the indexes that createStroredContentFromRow reads (1 to 13, with
	 * content bytes at 14); reordering it means changing those indexes too.
	 */
	private static final String SELECT_CLAUSE = "select {uuid}, {mime_type}, {file_size}, {delta_parent}, {claimed}, {owner_item_uuid}, {owner_item_type_dbid}, {compression_method}, {modified}, {line_delimiter}, {content_hash_code}, {character_encoding}, {stored_length}"; //$NON-NLS-1$
	private static final String CONTENT_BYTES = ", {content_bytes}"; //$NON-NLS-1$
	
	/**
	 * Ends at the id column, so readQuery can append either an equality test or the start of an in
	 * list.
	 */
	private static final String FROM_CLAUSE = " from {REPOSITORY.CONTENT_STORAGE} where {uuid} "; //$NON-NLS-1$
	private static final String EQUALS_ARG = " = ?"; //$NON-NLS-1$
	private static final String IN = "in "; //$NON-NLS-1$
	/**
	 * A freshly generated id, set once when the class loads, that markOldContent writes as the
	 * owner of rows replaced by a cloned copy.
	 */
	private static UUID UUID_OLD_CONTENT = UUID.generate();
	
	private Connection fConnection;
	private final MediatorDependencies dependencies;
	
	/**
	 * Every statement is prepared on this connection; the dependencies supply the database
	 * provider and the query rewriter on each call.
	 */
	public ContentStorage(Connection c, MediatorDependencies dependencies) {
		setConnection(c);
		this.dependencies = dependencies;
	}

	private IDbProvider dbProvider() {
		return dependencies.getDbProvider();
	}

	private RepositoryQueryRewriter getQueryRewriter() {
		return dependencies.getQueryRewriter();
	}
	
	/**
	 * Reads one row with its bytes and hands it to the extractor while the result set is still
	 * open, because the content stream comes from that row and the finally block closes it. A
	 * missing row, or one whose owner is partially deleted, is reported as missing content. A
	 * second row is detected only after the extractor has run.
	 */
	public void readContent(UUID uuid, IStoredContentExtractor anExtractor) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) logger.debug(createMsg("readFile -> ", uuid)); //$NON-NLS-1$
		PreparedStatement ps = null;
		ResultSet rs = null;
		InputStream s = null;
		try {
			ps = statement(uuid, getQueryRewriter().rewriteQuery(readQuery(true, true)));
			rs = ps.executeQuery();
			if (!rs.next()) {
				throw new ContentStorageException(NLS.bind(DOES_NOT_EXIST_MSG, uuid));
			} else {
				StoredContent storedContent = createStroredContentFromRow(rs, true);
				if (storedContent == null) {
					throw new ContentStorageException(NLS.bind(DOES_NOT_EXIST_MSG, uuid));
				}
				
				anExtractor.extract(storedContent);
				
				if(rs.next()){
					throw new ContentStorageException(NLS.bind(ONE_CONTENT_ROW_MSG, uuid));
				}

			}
		} catch (SQLException e) {
			// SQL and stream errors are logged and wrapped; a ContentStorageException raised in
			// the try block passes through unchanged.
			logger.error(e);
			throw new ContentStorageException(e);
		} catch (IOException e) {
			logger.error(e);
			throw new ContentStorageException(e);
		} catch (ContentStorageException e) {
			throw e;
		} finally {
			close(rs);
			close(ps);
			close(s);
		}
	}

	/**
	 * Rejects content whose plain size is above the LOB limit, before any statement is prepared.
	 * Example: with a limit of n, a size of n is accepted and a size of n + 1 is rejected, with
	 * the id, size and limit in the message.
	 */
	private void checkContentLimit(StoredContent aContent) throws ContentStorageException {
		UUID uuid = aContent.uuid();
		int fileLength = (int)aContent.size();
		
		long n =  DbDataValidityUtil.MAX_LOB_FILE_SIZE;
		if (fileLength > n) {
			throw new ContentStorageException(NLS.bind(CONTENT_FILE_TOO_LARGE_MSG, uuid, new Integer(fileLength), new Long(n)));
		}
	}

	/**
	 * Stores a copy of the given content under a new id, keeping the claim
	 * data of the existing row.
	 * 
	 * @return the id of the new content
	 * @throws ContentStorageException 
	 */
	public UUID cloneAndSaveContent(StoredContent aContent) throws ContentStorageException {
		UUID oldUUID = aContent.uuid();
		UUID newUUID = UUID.generate();
		String ownerItemId = null;
		int ownerItemTypeDBId = -1;
		boolean isClaimed = false;
		
		if (logger.isDebugEnabled()) logger.debug(createMsg("cloneAndSaveContent -> ", oldUUID)); //$NON-NLS-1$
		
		// step 1: get the claim data
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try{
			// The new row takes its claimed flag, owner id and owner type from the existing row;
			// if that row is missing, the clone stops before anything is written.
			ps = statement(oldUUID, getQueryRewriter().rewriteQuery(GET_CLAIM_QUERY));
			rs = ps.executeQuery();
			if (!rs.next()) {
				throw new ContentStorageException(NLS.bind(DOES_NOT_EXIST_MSG, oldUUID));
			}
			isClaimed = rs.getBoolean(1);
			ownerItemId = rs.getString(2);
			ownerItemTypeDBId = rs.getInt(3);
			
		} catch (SQLException e) {
			logger.error(e);
			throw new ContentStorageException(e);
		} finally {
			close(rs);
			close(ps);
		}
		
		// insert a new content
		ps = null;
		try {
			
			// Metadata and bytes come from aContent, the id is new and the old row is left
			// unchanged. This method does not check the size limit itself; updateContent checks it
			// before calling.
			ps = getInsertStmt(aContent, newUUID, isClaimed, ownerItemId, ownerItemTypeDBId);
			int i = dependencies.getDbProvider().executeUpdate(ps);
			
			// Any count other than one, like any exception from building or running the insert,
			// ends in a ContentStorageException.
			if (i != 1 ) {
				throw new ContentStorageException("no row returned!"); //$NON-NLS-1$
			}
		} catch (Exception e) {
			logger.error(e);
			throw new ContentStorageException(e);
		} finally {
			close(ps);
		}
		
		return newUUID;
	}

	/**
	 * @param aContent the content to insert
	 * @return the number of inserted rows
	 * @throws ContentStorageException
	 */
	public int saveContent(StoredContent aContent) throws ContentStorageException {
		// The size is checked before the statement is built, so oversized content never reaches
		// the database.
		checkContentLimit(aContent);
		UUID uuid = aContent.uuid();
		int fileLength = (int)aContent.size();
    	if (logger.isDebugEnabled()) logger.debug(createMsg("saveFile -> ", uuid, fileLength)); //$NON-NLS-1$
		PreparedStatement ps = null;
		
		try {
			// The row takes its id, claim flag and owner from aContent itself; a null owner id
			// fails while binding and is wrapped below.
			ps = getInsertStmt(aContent);
            int i = dependencies.getDbProvider().executeUpdate(ps);
            return i;
		} catch (Exception e) {
			logger.error(e);
			throw new ContentStorageException(e);
		} finally {
			close(ps);
		}
	}
	
	/**
	 * Reads the rows of the given content ids and passes each one to the visitor.
	 * Skips the rows whose owner item is partially deleted.
	 */
	private void visitContentById2(List contentToVisit, boolean includeContentStream,
				IRepositoryDataMediator.IContentReceiver visitor) 
				throws TeamRepositoryException {
		
		// A null or foreign element in the list aborts the visit before any query runs.
		String[] rawContentIds = convertVistor(contentToVisit);
		
		ResultSet rs = null;
		try {
			// readQuery with isSingle set to false ends in 'in ', so QueryByBlocksFactory.exec
			// completes the query from the raw id array. Nothing orders the rows, and ids with no
			// row simply produce no row.
			String query = readQuery(includeContentStream, false);
			query = getQueryRewriter().rewriteQuery(query);
			
			rs = QueryByBlocksFactory.exec(getConnection(), query, null, rawContentIds, ""); //$NON-NLS-1$
			
            // When exec gives no result set, the loop visits nothing.
            while(rs != null && rs.next()){
				StoredContent storedContent = createStroredContentFromRow(rs, includeContentStream);
				// A row with a partially deleted owner is skipped without an error, and the rows
				// after it are still visited.
				if (storedContent == null) continue;
					
				visitor.receiveContent(storedContent);
			}
		} catch (SQLException e1) {
			logger.error(e1);
			throw new ContentStorageException(e1);
		} finally {
			close(rs);
		}
	}
	
	/**
	 * Performs the same read as visitContentById2, but each row is checked by
	 * readPermissionChecker before the visitor gets it; if a check throws, the visit stops and the
	 * rows after it are not delivered.
	 */
	public void visitContentById(List contentToVisit, boolean includeContentStream,
            IRepositoryDataMediator.IContentReceiver visitor, IContentReadPermissionChecker readPermissionChecker) 
            throws TeamRepositoryException {
        
        String[] rawContentIds = convertVistor(contentToVisit);
        
        ResultSet rs = null;
        try {
            String query = readQuery(includeContentStream, false);
            query = getQueryRewriter().rewriteQuery(query);
            
            rs = QueryByBlocksFactory.exec(getConnection(), query, null, rawContentIds, ""); //$NON-NLS-1$
            
            while(rs != null && rs.next()){
                StoredContent storedContent = createStroredContentFromRow(rs, includeContentStream);
                // As in visitContentById2, a row with a partially deleted owner is skipped silently. The
                // permission check runs only on rows that are handed to the visitor.
                if (storedContent == null) continue;
                readPermissionChecker.assertPermission(storedContent);
                visitor.receiveContent(storedContent);
            }
        } catch (SQLException e1) {
            logger.error(e1);
            throw new ContentStorageException(e1);
        } finally {
            close(rs);
        }
    }

	/**
	 * Turns a list of UUIDs or Content objects into raw id strings in list order. Any other
	 * element, null included, fails both instanceof tests and raises InternalRepositoryException
	 * naming the element.
	 */
	private String[] convertVistor(List contentToVisit) throws InternalRepositoryException {
		String[] rawContentIds = new String[contentToVisit.size()];
		int index = 0;
		for (Iterator itr = contentToVisit.iterator(); itr.hasNext(); ) {
			Object o = itr.next();
			if(o instanceof UUID) {
				UUID id = (UUID)o;
				rawContentIds[index] = id.getUuidValue();
			} else if(o instanceof Content) {
				Content content = (Content)o;
				rawContentIds[index] = content.getContentId().getUuidValue();
			} else {
				throw new InternalRepositoryException(NLS.bind(UNEXPECTED_MSG, o));
			}
			index++;
		}
		return rawContentIds;
	}

	/**
	 * Decodes one row in the SELECT_CLAUSE layout into a StoredContent. The claim columns 5 to 7
	 * are read first, because the owner id decides whether the row is skipped.
	 */
	private StoredContent createStroredContentFromRow(ResultSet rs,
			boolean includesStream) throws SQLException,
			TeamRepositoryException {
		// read values from cursor
		boolean isClaimed = rs.getBoolean(5);
		UUID ownerItemId = DBUUID.valueOfNullable(rs.getString(6));
		int ownerItemTypeDBId = rs.getInt(7);
		
		// Rows whose owner item is partially deleted give null. Every caller treats null as "not
		// found" or "skip".
		if (ItemCleanup.isPartiallyDeleted(ownerItemId)){
			return null;
		}
		UUID contentId = DBUUID.valueOfNullable(rs.getString(1));
		String mimeType = rs.getString(2);
		long fileSize = rs.getLong(3);
		UUID deltaParent = DBUUID.valueOfNullable(rs.getString(4));
		int rawCompressionMethod = rs.getInt(8);
		Timestamp modified = getTimestamp(rs, 9);			
		int rawLineDelimiter = rs.getInt(10);	
		HashCode contentHashCode = new HashCode(rs.getLong(11));
		InputStream fileStream = null;
		String encoding = rs.getString(12); // character encoding can be null
		long storedSize = rs.getLong(13); // stored size (differs from plain length if compression is used/line delimiter changed)
		// Column 14 exists only when the query included content bytes; without it the stream stays
		// null. A null bytes column becomes an empty stream, so a reader that asks for bytes
		// always gets a stream.
		if (includesStream) {
			fileStream = rs.getBinaryStream(14);
			if (fileStream == null) {
				fileStream = new UnsynchronizedByteArrayInputStream(new byte[0]);
			}
		}
		// Raw column numbers are mapped back to the enums whose columnValue the insert and update
		// statements wrote.
		LineDelimiter lineDelimiter = LineDelimiter.getLineDelimiter(rawLineDelimiter);
		CompressionMethod compressionMethod = CompressionMethod.getCompressionMethod(rawCompressionMethod);
		return new StoredContent(contentId, isClaimed, ownerItemId, ownerItemTypeDBId,  
				fileStream, fileSize, storedSize, mimeType, lineDelimiter, modified, deltaParent, compressionMethod, contentHashCode, encoding);
	}
	
	/**
	 * Delegated to the database provider, which also binds timestamps on the write side.
	 */
	private Timestamp getTimestamp(ResultSet rs, int i) throws SQLException {
		return dbProvider().getTimestamp(rs, i);
	}
	


	/**
	 * Collects metadata without bytes and without a permission check. Ids that have no row, or
	 * whose owner is partially deleted, are missing from the result, so the list may be shorter
	 * than the input and is not in input order.
	 */
	public List<StoredContent> getContentMetadata(List contentToVisit) throws TeamRepositoryException {
		final List<StoredContent> result = new ArrayList<StoredContent>();
		IRepositoryDataMediator.IContentReceiver visitor = new IRepositoryDataMediator.IContentReceiver() {
			public void receiveContent(StoredContent storedContent) {
				result.add(storedContent);
			}
		};
		visitContentById2(contentToVisit, false, visitor);
		return result;
	}
	

	/**
	 * Claim a contents.
	 * 
	 * @return
	 * 		true if the claim succeeded.
	 * @throws TeamRepositoryException 
	 */
	public boolean claimOrConfirmContent(Content content, UUID ownerItemId, int ownerItemTypeDBId, boolean allowMissingPredecessor) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) logger.debug(createMsg("claimOrConfirmContent -> ", content.toString())); //$NON-NLS-1$
		
		// Get the content metadata and predecessor's metadata
		final List<UUID> contentList;
		// The content and its predecessor are fetched in one query, so at most two rows are
		// expected.
		if (content.getDeltaPredecessor() == null) {
			contentList = Collections.singletonList(content.getContentId());
		}
		else {
			contentList = new ArrayList<UUID>(2);
			contentList.add(content.getContentId());
			contentList.add(content.getDeltaPredecessor());
		}
		List<StoredContent> metadataList = getContentMetadata(contentList);
		
		// No usable row means the content itself is not stored; the caller gets false rather than
		// an exception.
		if (metadataList.isEmpty()) {
			return false; // Not found
		}
		
		// More rows than ids asked for means an id matched several rows.
		if (metadataList.size() > contentList.size()) {
			throw new InternalRepositoryException(NLS.bind(EXPECTED_UNIQUE_MSG, Integer.valueOf(metadataList.size())));
		}
		
		// Fish out the main and predecessor content from the metadata list
		StoredContent deltaPredecessor = null;
		// Rows are not ordered, so the first one may be the predecessor. Example: asked for C with
		// predecessor P, rows [P, C] make P the predecessor and C the content, while rows [P]
		// alone return false because C is missing.
		StoredContent storedContent = metadataList.get(0);
		if (!storedContent.uuid().equals(content.getContentId())) {
			if (content.getDeltaPredecessor() == null) {
				throw new InternalRepositoryException("Incorrect content id returned, asked " + content.getContentId() + " got " + storedContent.uuid()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (metadataList.size() == 1) {
				return false; // Not found
			}
			
			deltaPredecessor = storedContent;
			storedContent = metadataList.get(1);
			if (!storedContent.uuid().equals(content.getContentId())) {
				return false; // Not found
			}
		}
		else if (content.getDeltaPredecessor() != null) {
			// Example: asked for C with predecessor P, rows [C] alone throw unless
			// allowMissingPredecessor is set; if it is set, deltaPredecessor stays null and the
			// checks below let it pass.
			if (metadataList.size() == 1) {
				if (allowMissingPredecessor) {
					// This is alright, we can resolve this content without the predecessor.
				}
				else {
					throw new TeamRepositoryException("Failed to find delta predecessor " + content.getDeltaPredecessor()); //$NON-NLS-1$
				}
			}
			else {
				deltaPredecessor = metadataList.get(1);
			}
		}

		// Now validate the predecessor and that we have them if we need them
		if (content.getDeltaPredecessor() != null && deltaPredecessor == null && !allowMissingPredecessor) {
			// This content needs a predecessor, but we have not fetched it
			throw new InternalRepositoryException("Did not fetch a delta predecessor even though it was required"); //$NON-NLS-1$
		}
		if (deltaPredecessor != null && content.getDeltaPredecessor() == null) {
			// This content does not need a predecessor nor do we have it
			throw new InternalRepositoryException("Fetched a predecessor even though it doesn't exist?"); //$NON-NLS-1$
		}
		if (deltaPredecessor != null && !deltaPredecessor.uuid().equals(content.getDeltaPredecessor())) {
			// The predecessor of this content is supposed to be one that we do not have, bad!
			throw new InternalRepositoryException("Incorrect predecessor returned, asked " + content.getDeltaPredecessor() + " got " + deltaPredecessor.uuid()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Confirm each of the metadata elements
		if (storedContent.size() != content.getContentLength()) {
			// Each mismatch throws through wrongAttributeValue, which names the attribute with the
			// stored value first and the caller's value second.
			wrongAttributeValue(SIZE, storedContent.size(), content.getContentLength());
		}
		if (!storedContent.mimeType().equals(content.getContentType())) {
			wrongAttributeValue(MIME_TYPE, storedContent.mimeType(), content.getContentType());
		}
		// A null encoding on either side counts as the empty string, so null and empty encodings
		// match.
		String storedEncoding = storedContent.characterEncoding()==null ? "" : storedContent.characterEncoding(); //$NON-NLS-1$
		String contentEncoding = content.getCharacterEncoding()==null ? "" : content.getCharacterEncoding(); //$NON-NLS-1$
		if (!storedEncoding.equals(contentEncoding)) {
			wrongAttributeValue(CHARACTER_ENCODING, storedEncoding, contentEncoding);
		}
		// Line delimiters are compared only when the caller asks for the platform delimiter. In
		// that case a stored LF or a stored platform delimiter is accepted. Any other delimiter
		// from the caller is not checked at all.
		if (content.getLineDelimiter()==LineDelimiter.LINE_DELIMITER_PLATFORM 
				&& storedContent.lineDelimiter()!=LineDelimiter.LINE_DELIMITER_LF 
				&& storedContent.lineDelimiter()!=content.getLineDelimiter()) {
			wrongAttributeValue(LINE_DELIMITER, storedContent.lineDelimiter(), content.getLineDelimiter());
		}
		if (!storedContent.contentHashCode().equals(content.getRawHashCode())) {
			wrongAttributeValue(CONTENT_HASH_CODE, storedContent.contentHashCode(), content.getRawHashCode());
		}
		
		// Check if we can claim this and perform the claim if we can
		if (!storedContent.isClaimed()) {
			// An unclaimed row is validated and then claimed; claimContent throws if the row was
			// claimed between the read and the update.
			validateContentToClaim(storedContent, deltaPredecessor, content, ownerItemId);
			claimContent(content, ownerItemId, ownerItemTypeDBId);
			return true;
		}
		else {
			// If the same owner has already claimed the row, validation runs again but nothing is
			// written, so a repeated claim acts as a confirmation. A different owner throws a
			// mismatch naming both owner ids.
			if (ownerItemId.equals(storedContent.ownerItemId())) {
				validateContentToClaim(storedContent, deltaPredecessor, content, ownerItemId);
				return true;
			}
			else {
				wrongAttributeValue(OWNER_ITEMID, storedContent.ownerItemId(), ownerItemId);
				return false;
			}
		}
	}

	/**
	 * Checks delta ownership before a claim or confirm. A fetched predecessor must belong to the
	 * claiming item. If the stored row has a delta parent, the caller must name a predecessor;
	 * when the two names differ, a fetched predecessor is accepted only if its own parent is the
	 * stored parent. Example: C is stored with parent X and the caller names P, whose parent is X,
	 * so the check passes; if C is still unclaimed, X is then read and must be owned by the
	 * claiming item.
	 */
	private void validateContentToClaim(StoredContent storedContent, StoredContent deltaPredecessor, Content content, UUID ownerItemId) throws TeamRepositoryException {
		if (deltaPredecessor != null && !deltaPredecessor.ownerItemId().equals(ownerItemId)) {
			throw new TeamRepositoryException(CANNOT_CALIM_DIFF_ITEM_MSG);
		}
		
		if (storedContent.deltaParent() != null) {
			if (content.getDeltaPredecessor()==null) {
				throw new TeamRepositoryException("The stored content has a predecessor but the IContent does not"); //$NON-NLS-1$
			}
			if (!storedContent.deltaParent().equals(content.getDeltaPredecessor())) {
				// If we have an explicit predecessor then only complain if that doesn't match
				if (deltaPredecessor != null && (deltaPredecessor.deltaParent() == null || !deltaPredecessor.deltaParent().equals(storedContent.deltaParent()))) {
					throw new TeamRepositoryException("Different predecessors specified in put() and IContent"); //$NON-NLS-1$
				}

				if (!storedContent.isClaimed()) {
					// Reads the stored parent's metadata; a missing row or a partially deleted
					// owner leaves the list empty and fails the check below.
					List<StoredContent> realParent = getContentMetadata(Collections.singletonList(storedContent.deltaParent()));
					if (realParent.size() != 1 || !realParent.get(0).uuid().equals(storedContent.deltaParent())) {
						throw new InternalRepositoryException("Failed to fetch delta parent"); //$NON-NLS-1$
					}
					if (!realParent.get(0).ownerItemId().equals(ownerItemId)) {
						throw new TeamRepositoryException("The delta parent is owned by a different item than the specified predecessor."); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * Binds the owner and sets claimed to true, matching only a row whose claimed column still
	 * holds UNCLAIMED_CONTENT. Zero rows means the row is gone or has already been claimed, and
	 * that is reported as an error.
	 */
	private void claimContent(Content content, UUID ownerItemId, int ownerItemTypeDBId) throws InternalRepositoryException {
		String stmt = getQueryRewriter().rewriteQuery(UPDATE_CLAIM);
		PreparedStatement ps = null;
		try {
			ps = getConnection().prepareStatement(stmt); 
			
			ps.setString(1, ownerItemId.getUuidValue());
			ps.setInt(2, ownerItemTypeDBId);
			ps.setBoolean(3, true);
			ps.setString(4, content.getContentId().getUuidValue()); 
			ps.setBoolean(5, UNCLAIMED_CONTENT);
			int rows = dependencies.getDbProvider().executeUpdate(ps);

			if (rows != 1) { 
				throw new InternalRepositoryException(NLS.bind(EXPECTED_UPDATE_ROW_MSG, Integer.valueOf(rows), content));
			}
		} catch (SQLException e) {
			throw new InternalRepositoryException(NLS.bind(FAILED_TO_CLAIM_MSG, content), e);
		} finally {
			close(ps);
		}
	}

	/**
	 * Repoints the row's owner column to UUID_OLD_CONTENT and leaves the claimed flag alone, so
	 * the row no longer belongs to its earlier item; exactly one row must change.
	 */
	private void markOldContent(StoredContent aContent) throws ContentStorageException {
		String stmt = getQueryRewriter().rewriteQuery(UPDATE_CLAIM_NULL);
		PreparedStatement ps = null;
		try {
			ps = getConnection().prepareStatement(stmt); 
			
			ps.setString(1, UUID_OLD_CONTENT.getUuidValue());
			ps.setString(2, aContent.uuid().getUuidValue());
			
			int rows = dependencies.getDbProvider().executeUpdate(ps);
			
			if (rows != 1) { 
				throw new ContentStorageException(NLS.bind(EXPECTED_UPDATE_ROW_MSG, Integer.valueOf(rows), aContent));
			}
		} catch (SQLException e) {
			logger.error(e);
			throw new ContentStorageException(e);
		} finally {
			close(ps);
		}
		
	}

	/**
	 * Updates the stored content in place, or stores a copy under a new id when
	 * the content is part of a delta chain.
	 * 
	 * @param aContent the new content
	 * @return the id under which the content is stored
	 * @throws ContentStorageException
	 */
	public UUID updateContent(StoredContent aContent) throws ContentStorageException {
		checkContentLimit(aContent);
		UUID uuid = aContent.uuid();
		UUID newUUID = uuid;
		int fileLength = (int)aContent.size();
		
		if (logger.isDebugEnabled()) logger.debug(createMsg("updateFile -> ", uuid, fileLength)); //$NON-NLS-1$
		
		try {
			// A row in a delta chain, whether it has a parent or is the parent of another row, is
			// not overwritten. Its new bytes go to a new id and the old row is retired with
			// markOldContent, so rows built from it still find their base. The caller must use the
			// returned id from then on.
			if (aContent.hasDeltaParent() || isDeltaParent(uuid)) {
				newUUID = cloneAndSaveContent(aContent);
				markOldContent(aContent);
			}
			else {
				PreparedStatement ps = null;
				try {
					// Otherwise the row is rewritten in place under its own id, and the claim and
					// owner columns keep their values.
					ps = getUpdateStmt(aContent);
					int rows = dependencies.getDbProvider().executeUpdate(ps);
					// Zero rows means no row has this id.
					if (rows == 0) {
						throw new ContentStorageException(NLS.bind(DOES_NOT_EXIST_MSG, uuid));
					}
				} catch (Exception e) {
					throw new ContentStorageException(e);
				} finally {
					close(ps);
				} 
			}
			return newUUID;
		} catch (ContentStorageException e) {
			String msg = NLS.bind(com.ibm.team.repository.service.internal.nls.Messages.getServerString("RdbRepositoryDataMediator.FailedToUpdate"), aContent); //$NON-NLS-1$
			logger.error(msg, e);
			throw new ContentStorageException(msg, e);
		}
	}

	
	/**
	 * Never returns normally; the message names the attribute, then the stored value, then the
	 * caller's value.
	 */
	private static void wrongAttributeValue(String attributeName, Object oldVal, Object newVal) throws TeamRepositoryException {
		throw new TeamRepositoryException(NLS.bind(FILED_SAVED_DOES_NOT_MATCH_MSG , attributeName, oldVal, newVal));
	}

	/**
	 * @param uuid the content id
	 * @return true if a content row with the given id exists
	 * @throws ContentStorageException 
	 */
	public boolean contentExists(UUID uuid) throws ContentStorageException {
		if (logger.isDebugEnabled()) logger.debug(createMsg("contentExists -> ", uuid)); //$NON-NLS-1$
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			boolean result = false;
			// No columns are read; any row with the id counts, whatever its owner or claim state.
			ps = statement(uuid, getQueryRewriter().rewriteQuery(EXISTS_QUERY));
			rs = ps.executeQuery();
			if (rs.next()) {
				result = true;
			} else {
				result = false;
			}
			rs.close();
			return result;
		} catch (SQLException e) {
			logger.error(e);
			throw new ContentStorageException(e);
		} finally {
			close(rs);
			close(ps);
		}
	}

	/**
	 * @param uuid the content id
	 * @return true if some stored content uses the given content as its delta parent
	 * @throws ContentStorageException 
	 */
	public boolean isDeltaParent(UUID uuid) throws ContentStorageException {
		if (logger.isDebugEnabled()) logger.debug(createMsg("isDeltaPredecessor -> ", uuid)); //$NON-NLS-1$
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			boolean result = false;
			UUID deltaParent = null;
			// Looks up the rows that use uuid as their delta parent, and the first row decides. A
			// null or empty id in that row gives false, and so does having no row at all.
			ps = statement(uuid, getQueryRewriter().rewriteQuery(IS_DELTA_PREDECESSOR_QUERY));
			rs = ps.executeQuery();
			if (rs.next()) {
				String deltaParentIdStr = rs.getString(1);
				if (deltaParentIdStr != null && !deltaParentIdStr.equals("")) { //$NON-NLS-1$
				    result = true;
					deltaParent = UUID.valueOf(deltaParentIdStr);
				} else {
					result = false;
				}
			} else {
				result = false;
			}
			return result;
		} catch (SQLException e) {
			logger.error(e);
			throw new ContentStorageException(e);
		} finally {
			close(rs);
			close(ps);
		}
	}
	
	/**
     * @param uuid the content id
     * @return the delta parent of the content, or null if it has none
     */
    public UUID getDeltaPredecessor(UUID uuid) throws ContentStorageException {
        if (logger.isDebugEnabled()) logger.debug(createMsg("getDeltaPredecessor -> ", uuid)); //$NON-NLS-1$
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            UUID result = null;
            ps = statement(uuid, getQueryRewriter().rewriteQuery(DELTA_PREDECESSOR_QUERY));
            rs = ps.executeQuery();
            if (rs.next()) {
                // A null or empty column means no predecessor. A missing row also gives null, so
                // the result cannot tell a missing row from one without a parent.
                String deltaParentIdStr = rs.getString(1);
                if (deltaParentIdStr != null && !deltaParentIdStr.equals("")) { //$NON-NLS-1$
	                result = UUID.valueOf(deltaParentIdStr);
	            } else {
	                result = null;
	            }
            }
            return result;
        } catch (SQLException e) {
            logger.error(e);
            throw new ContentStorageException(e);
        } finally {
            close(rs);
            close(ps);
        }
    }


	/**
	 * Prepares the query, after passing it through the rewriter, with the id string bound as
	 * parameter 1; every query used with this method has exactly one placeholder.
	 */
	private PreparedStatement statement(UUID uuid, String query) throws SQLException {
		query = getQueryRewriter().rewriteQuery(query);
		PreparedStatement ps = getConnection().prepareStatement(query); 
		
		ps.setString(1, uuid.getUuidValue());
		return ps;
	}

	/**
	 * @param aContent the content to insert
	 * @return the prepared insert statement
	 * @throws ContentStorageException
	 * @throws SQLException
	 */
	private PreparedStatement getInsertStmt(StoredContent aContent) throws ContentStorageException, SQLException {
		String stmt = getQueryRewriter().rewriteQuery(INSERT_QUERY);
		PreparedStatement ps = getConnection().prepareStatement(stmt); 
		
		// The id, claim flag and owner come from the content itself, so the owner id must not be
		// null here.
		ps.setString(1, aContent.uuid().getUuidValue());
		ps.setBoolean(2, aContent.isClaimed());
		ps.setString(3, aContent.ownerItemId().getUuidValue());
		ps.setInt(4, aContent.ownerItemTypeDBId());
		// file_size takes the plain size; parameters 13 and 14 use storedSize instead.
		ps.setInt(5, (int)aContent.size());
		if (aContent.mimeType() == null){
			ps.setNull(6, Types.CHAR);
		} else {
			ps.setString(6, aContent.mimeType());
		}
		// The modified column records the time of this write, not any time carried by aContent.
		Timestamp mod = now();
		dbProvider().setTimestampArg(ps, 7, mod);
		UUID parentDelta = aContent.deltaParent();
		if (parentDelta == null) {
			ps.setNull(8, Types.CHAR);
		}else {
			ps.setString(8, parentDelta.getUuidValue());
		}
		ps.setInt(9, aContent.compressionMethod().columnValue());
		ps.setInt(10, aContent.lineDelimiter().columnValue());
		ps.setLong(11, aContent.contentHashCode().getValue());
		ps.setString(12, aContent.characterEncoding());
		ps.setLong(13, (int)aContent.storedSize());
        // the stream length is the number of stored bytes, not the content size
		ps.setBinaryStream(14, aContent.getContentStream(), (int)aContent.storedSize());	
		return ps;
	}

	/**
	 * @param aContent
	 * @param newUUID
	 * @param isClaimed
	 * @param ownerItemId
	 * @param ownerItemTypeDBId
	 * @return the prepared insert statement
	 * @throws ContentStorageException
	 * @throws SQLException
	 */
	private PreparedStatement getInsertStmt(StoredContent aContent, UUID newUUID, boolean isClaimed, String ownerItemId, int ownerItemTypeDBId) 
			throws ContentStorageException, SQLException {
		// Binds the same values as the other overload, except that the id, claim flag and owner
		// come from the arguments. The owner id is bound as a raw string, so a null owner read
		// from the old row is written back as null.
		String stmt = getQueryRewriter().rewriteQuery(INSERT_QUERY);
		PreparedStatement ps = getConnection().prepareStatement(stmt); 
		
		ps.setString(1, newUUID.getUuidValue());
		ps.setBoolean(2, isClaimed);
		ps.setString(3, ownerItemId);
		ps.setInt(4, ownerItemTypeDBId);
		
		ps.setInt(5, (int)aContent.size());
		if (aContent.mimeType() == null){
			ps.setNull(6, Types.CHAR);
		} else {
			ps.setString(6, aContent.mimeType());
		}
		Timestamp mod = now();
		dbProvider().setTimestampArg(ps, 7, mod);
		UUID parentDelta = aContent.deltaParent();
		if (parentDelta == null) {
			ps.setNull(8, Types.CHAR);
		}else {
			ps.setString(8, parentDelta.getUuidValue());
		}
		ps.setInt(9, aContent.compressionMethod().columnValue());
		ps.setInt(10, aContent.lineDelimiter().columnValue());
		ps.setLong(11, aContent.contentHashCode().getValue());
		ps.setString(12, aContent.characterEncoding());
		ps.setLong(13, (int)aContent.storedSize());
        // the stream length is the number of stored bytes, not the content size
		ps.setBinaryStream(14, aContent.getContentStream(), (int)aContent.storedSize());	
		return ps;
	}
	
	/**
	 * @param aContent the new content
	 * @return the prepared update statement
	 * @throws ContentStorageException
	 * @throws SQLException
	 */
	 private PreparedStatement getUpdateStmt(StoredContent aContent) throws ContentStorageException, SQLException {
			// Parameters 1 to 10 follow the set list of UPDATE_CONTENT_SQL and parameter 11 is the
			// id in the where clause; the modified column is set to the current time.
			String stmt = getQueryRewriter().rewriteQuery(UPDATE_CONTENT_SQL);
			PreparedStatement ps = getConnection().prepareStatement(stmt);
			
			ps.setInt(1, (int)aContent.size());
			
			if (aContent.mimeType() == null){
				ps.setNull(2, Types.CHAR);
			} else {
				ps.setString(2, aContent.mimeType());
			}
			Timestamp mod = now();
			dbProvider().setTimestampArg(ps, 3, mod);
			UUID parentDelta = aContent.deltaParent();
			if (parentDelta == null) {
				ps.setNull(4, Types.CHAR);
			}else {
				ps.setString(4, parentDelta.getUuidValue());
			}
			ps.setInt(5, aContent.compressionMethod().columnValue());
			ps.setInt(6, aContent.lineDelimiter().columnValue());
			ps.setLong(7, aContent.contentHashCode().getValue());
			ps.setString(8, aContent.characterEncoding());
			ps.setLong(9, (int)aContent.storedSize());
            // the stream length is the number of stored bytes, not the content size
			ps.setBinaryStream(10, aContent.getContentStream(), (int)aContent.storedSize());	
			ps.setString(11, aContent.uuid().getUuidValue());
            return ps;
		}
	 
	/**
	 * @return Returns the connection.
	 */
	/**
	 * Fetches the item that owns content, for {@link ContentStorage#findAndRemoveOldUnreferencedContent(ItemFetcher)}.
	 */
	public interface ItemFetcher {
		/**
		 * findAndRemoveOldUnreferencedContent treats an ItemNotFoundException from this method as
		 * the owner being gone; any other exception ends the cleanup.
		 */
		Item doFetchItem(ItemHandle itemHandle) throws TeamRepositoryException;
	}

	/**
	 * The claim state of one content.
	 */
	private static final class ClaimInfo implements IContentClaimInfo {
		private final boolean claimed;
		private final UUID ownerItemId;
		private final int ownerItemTypeDBId;

		/**
		 * Holds the three claim columns of one row as getClaimInfo read them; the values are fixed
		 * at construction.
		 */
		ClaimInfo(boolean claimed, UUID ownerItemId, int ownerItemTypeDBId) {
			this.claimed = claimed;
			this.ownerItemId = ownerItemId;
			this.ownerItemTypeDBId = ownerItemTypeDBId;
		}

		public boolean isClaimed() {
			return claimed;
		}

		public UUID getOwnerItemId() {
			return ownerItemId;
		}

		public int getOwnerItemTypeDBId() {
			return ownerItemTypeDBId;
		}

		@Override
		public String toString() {
			return "claimed=" + claimed + ", owner=" + ownerItemId + ", ownerType=" + ownerItemTypeDBId; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * @return the claim state of the content, or null when there is no such content
	 */
	public IContentClaimInfo getClaimInfo(UUID uuid) throws ContentStorageException {
		// No row gives null rather than an exception, and, unlike the row readers, this method
		// does not filter out a partially deleted owner.
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = statement(uuid, getQueryRewriter().rewriteQuery(GET_CLAIM_QUERY));
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return new ClaimInfo(rs.getBoolean(1), DBUUID.valueOfNullable(rs.getString(2)), rs.getInt(3));
		} catch (SQLException e) {
			logger.error(e);
			throw new ContentStorageException(e);
		} finally {
			close(rs);
			close(ps);
		}
	}

	/**
	 * Marks the content as not claimed by any item, so it is cleaned up like content that was
	 * never claimed.
	 */
	public void unclaimContent(UUID uuid) throws ContentStorageException {
		PreparedStatement ps = null;
		try {
			// Only the claimed column changes; the owner id and type stay in the row. Exactly one
			// row must change, so a missing id throws.
			ps = getConnection().prepareStatement(getQueryRewriter().rewriteQuery(UPDATE_UNCLAIM));
			ps.setBoolean(1, UNCLAIMED_CONTENT);
			ps.setString(2, uuid.getUuidValue());
			int rows = dbProvider().executeUpdate(ps);
			if (rows != 1) {
				throw new ContentStorageException(NLS.bind(EXPECTED_UPDATE_ROW_MSG, Integer.valueOf(rows), uuid));
			}
		} catch (SQLException e) {
			logger.error(e);
			throw new ContentStorageException(e);
		} finally {
			close(ps);
		}
	}

	/**
	 * Removes the content owned by the item that is not among the contents to keep. The delta
	 * parents of kept content are kept too, since the kept content is rebuilt from them.
	 * 
	 * @param contentsToKeep {@link Content}s or content ids
	 */
	public void removeUnreferencedContent(IItemHandle owner, List<?> contentsToKeep) throws ContentStorageException {
		// Maps each row owned by the item to its delta parent; only rows whose owner column equals
		// the item id are loaded, whatever their claim state.
		Map<UUID, UUID> parents = new HashMap<UUID, UUID>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = statement(owner.getItemId(), getQueryRewriter().rewriteQuery(OWNED_CONTENT_QUERY));
			rs = ps.executeQuery();
			while (rs.next()) {
				parents.put(DBUUID.valueOfNullable(rs.getString(1)), DBUUID.valueOfNullable(rs.getString(2)));
			}
		} catch (SQLException e) {
			logger.error(e);
			throw new ContentStorageException(e);
		} finally {
			close(rs);
			close(ps);
		}
		Set<UUID> keep = new HashSet<UUID>();
		// Each kept id pulls in its chain of parents. keep.add returns false for an id already
		// seen, which ends the walk, so shared chains are walked once. Example: owned rows A
		// (parent B), B (parent C), C and D with the keep list [A] keep A, B and C and delete D.
		for (Object o : contentsToKeep) {
			// Elements must be Content or UUID, and any other type fails the cast. A null element
			// ends its walk at once.
			UUID id = o instanceof Content ? ((Content) o).getContentId() : (UUID) o;
			while (id != null && keep.add(id)) {
				id = parents.get(id);
			}
		}
		// A parent owned by another item is never among this map's keys, so it is not deleted
		// here.
		for (UUID id : parents.keySet()) {
			if (!keep.contains(id)) {
				deleteContent(id);
			}
		}
	}

	/**
	 * Content repair: removes claimed content whose owner item no longer exists (such as content
	 * superseded by an update), unless other remaining content is delta compressed against it.
	 */
	public void findAndRemoveOldUnreferencedContent(ItemFetcher fetcher) throws TeamRepositoryException {
		// Gathers every claimed row: parents maps each id to its delta parent, byOwner groups ids
		// by owner, and ownerTypes keeps the type from the first row seen for each owner.
		Map<UUID, UUID> parents = new HashMap<UUID, UUID>();
		Map<UUID, List<UUID>> byOwner = new HashMap<UUID, List<UUID>>();
		Map<UUID, Integer> ownerTypes = new HashMap<UUID, Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = getConnection().prepareStatement(getQueryRewriter().rewriteQuery(CLAIMED_CONTENT_QUERY));
			ps.setBoolean(1, true);
			rs = ps.executeQuery();
			while (rs.next()) {
				UUID id = DBUUID.valueOfNullable(rs.getString(1));
				parents.put(id, DBUUID.valueOfNullable(rs.getString(2)));
				UUID owner = DBUUID.valueOfNullable(rs.getString(3));
				// A row without an owner still counts as a possible parent, but there is no owner
				// to check for it.
				if (owner == null) {
					continue;
				}
				List<UUID> owned = byOwner.get(owner);
				if (owned == null) {
					owned = new ArrayList<UUID>();
					byOwner.put(owner, owned);
					ownerTypes.put(owner, Integer.valueOf(rs.getInt(4)));
				}
				owned.add(id);
			}
		} catch (SQLException e) {
			logger.error(e);
			throw new ContentStorageException(e);
		} finally {
			close(rs);
			close(ps);
		}
		Set<UUID> unreferenced = new HashSet<UUID>();
		// When an owner's fetch throws ItemNotFoundException, all of its rows become candidates
		// for deletion; when the fetch returns, none of them do.
		for (Map.Entry<UUID, List<UUID>> entry : byOwner.entrySet()) {
			ItemType type;
			try {
				// The stored type number is mapped back to an item type; for an unknown number the
				// owner is skipped, so its rows are kept.
				type = ItemTypesToDBIDs.INSTANCE.getType(ownerTypes.get(entry.getKey()).intValue());
			} catch (InternalRepositoryException e) {
				// a type no longer known: its items cannot be fetched, so nothing is decided
				continue;
			}
			try {
				// Only a handle with the owner id is built, and the fetched item itself is not
				// used.
				fetcher.doFetchItem((ItemHandle) type.createItemHandle(entry.getKey(), null));
			} catch (ItemNotFoundException e) {
				unreferenced.addAll(entry.getValue());
			}
		}
		// Ancestors of every row that stays are protected. Each walk starts at the row's parent,
		// not the row itself, and stops at an ancestor that is already protected, since its own
		// ancestors were added then. Only claimed rows are in parents, so a chain ends at an
		// unclaimed row. Example: owner O is gone and owns X; a remaining row Y with parent X
		// keeps X, while a row of O with no remaining child is deleted.
		Set<UUID> stillParents = new HashSet<UUID>();
		for (Map.Entry<UUID, UUID> entry : parents.entrySet()) {
			if (!unreferenced.contains(entry.getKey())) {
				UUID parent = entry.getValue();
				while (parent != null && stillParents.add(parent)) {
					parent = parents.get(parent);
				}
			}
		}
		// Only rows of vanished owners that no remaining row depends on are deleted.
		for (UUID id : unreferenced) {
			if (!stillParents.contains(id)) {
				deleteContent(id);
			}
		}
	}

	/**
	 * The affected row count is not checked, so deleting an id that has no row does nothing.
	 */
	private void deleteContent(UUID uuid) throws ContentStorageException {
		if (logger.isDebugEnabled()) logger.debug(createMsg("deleteContent -> ", uuid)); //$NON-NLS-1$
		PreparedStatement ps = null;
		try {
			ps = statement(uuid, getQueryRewriter().rewriteQuery(DELETE_CONTENT));
			dbProvider().executeUpdate(ps);
		} catch (SQLException e) {
			logger.error(e);
			throw new ContentStorageException(e);
		} finally {
			close(ps);
		}
	}

	protected Connection getConnection() {
		return fConnection;
	}

	/**
	 * @param c the connection to use
	 */
	protected void setConnection(Connection c) {
		fConnection = c;
	}
	
	protected boolean hasConnection() {
		if (fConnection != null) {
			return true;
		}
		else {
			return false;
		}
	}

	private String createMsg(String aMsg, Object anArg) {
		StringBuffer msg = new StringBuffer();
		msg.append(aMsg).append(anArg);
		return msg.toString();
	}

	private String createMsg(String aMsg, Object anArg, int l) {
		StringBuffer msg = new StringBuffer();
		msg.append(aMsg).append(anArg).append(" length: ").append(l); //$NON-NLS-1$
		return msg.toString();
	}

	private Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * @return the select query for one id, or the prefix of an "in" query for several ids
	 */
	private String readQuery(boolean includeContent, boolean isSingle) throws ContentStorageException {
		StringBuilder b = new StringBuilder();
		b.append(SELECT_CLAUSE);
		if (includeContent) {
			b.append(CONTENT_BYTES);
		}
		b.append(FROM_CLAUSE);
		if (isSingle) {
			b.append(EQUALS_ARG);
		} else {
			b.append(IN);
		}
		return b.toString();
	}

	/**
	 * Close errors are logged and not rethrown, so a failing close in a finally block never hides
	 * the exception already being thrown.
	 */
	private void close(PreparedStatement ps) {
		if (ps != null) {
			try {
				ps.close();
				ps = null;
			} catch (SQLException e) {
				logger.error(e);
			}
		}
	}

	private void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
				rs = null;
			} catch (SQLException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Works like the other close methods, but for streams.
	 */
	private void close(InputStream s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException ex) {
				logger.error(ex);
			}
		}
	}


}
