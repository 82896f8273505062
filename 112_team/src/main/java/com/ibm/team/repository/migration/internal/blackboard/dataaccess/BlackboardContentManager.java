/*
 * Copies the content blobs of items into the blackboard deferred content table and later writes
 * them back out as files under the temporary "unclaimed" directory. On the save path,
 * saveAllContents gathers an item's contents. For each content not already stored, it fetches the
 * bytes from the content locator, normalizes line delimiters when needed, and inserts one row. On
 * the read path, readAllContents queries each content id and streams the stored bytes into a file
 * named by that id. The query rewriter and temp directory are fixed in the constructor, while the
 * content locator is injected separately and used only when saving.
 */
package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.ContentStorageException;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.team.repository.common.utils.VerifyLineDelimiterInputStream;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IContentLocator;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.ServerConfiguration;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.db.filestorage.CompressionMethod;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;
import com.ibm.team.repository.service.internal.db.util.DBUUID;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.replication.util.ReplicationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

@SuppressWarnings("restriction")
/**
 * Stores the contents of items in the blackboard deferred content storage table
 * and reads them back into the temporary "unclaimed" content directory.
 */
public class BlackboardContentManager {

	private static final String NLS_UNABLE_TO_READ_CONTENT_FILE = "BlackboardContentManager.UnableToReadContentFile"; //$NON-NLS-1$
	private static final String NLS_CANNOT_RETRIEVE_CONTENT = "BlackboardContentManager.CannotRetrieveContent"; //$NON-NLS-1$
	private static final String NLS_MORE_THAN_ONE_CONTENT_WITH_SAME_IDENTIFIER = "BlackboardContentManager.MoreThanOneContentWithSameIdentifier"; //$NON-NLS-1$
	/**
	 * Selects a constant only, so the result tells just whether a row with the given content UUID
	 * exists.
	 */
	private static final String EXISTS_QUERY =	"select 1 from {BLACKBOARD.DEFERRED_ITEMS_CONTENT_STORAGE} where {uuid} = ?"; //$NON-NLS-1$
	/**
	 * The eleven placeholders are filled by position in prepareInsertContentStatement, so the
	 * column order here and the indices 1 to 11 there must change together.
	 */
	public static final String INSERT_QUERY = "Insert into {BLACKBOARD.DEFERRED_ITEMS_CONTENT_STORAGE} " + //$NON-NLS-1$
	        "({uuid}, {owner_item_uuid}, {file_size}, {mime_type}, {modified}, {delta_parent}, {compression_method}, {content_bytes}, {line_delimiter}, {content_hash_code}, {character_encoding}) "+ //$NON-NLS-1$
			"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$
	/**
	 * Columns are read by index 1 to 8 in createNewStoredContent, so reordering them here breaks
	 * that mapping.
	 */
	private static final String READ_CONTENT_QUERY = "Select {mime_type}, {file_size}, {delta_parent}, {owner_item_uuid}, {line_delimiter}, {content_hash_code}, {character_encoding}, {content_bytes} from {BLACKBOARD.DEFERRED_ITEMS_CONTENT_STORAGE} where {uuid} = ?"; //$NON-NLS-1$
	/**
	 * The "unclaimed" subdirectory of the configured repository tmpdir;
	 * readAndStoreContentInTempDir writes one file per content UUID into it.
	 */
	private File contentTempDir;
	/**
	 * Must be set through setContentLocator before saveAllContents runs, because saveContent calls
	 * it without a null check.
	 */
	private IContentLocator contentLocator;
	/**
	 * Built from the blackboard schema; it turns the braced table and column names in the queries
	 * above into SQL for that schema.
	 */
	private RepositoryQueryRewriter blackboardQueryRewriter;
	
	public BlackboardContentManager(Schema blackboardSchema) {
		initialize(blackboardSchema);
	}

	private void initialize(Schema blackboardSchema) {
		// Setup the temp directory
		String transientStorageDirName = ServerConfiguration.INSTANCE.getStringConfigProperty("com.ibm.team.repository", "tmpdir"); //$NON-NLS-1$ //$NON-NLS-2$
		File transientStorageDir = new File(transientStorageDirName);
		contentTempDir = new File(transientStorageDir, "unclaimed"); //$NON-NLS-1$
		// Setup the Blackboard query re-writer
		blackboardQueryRewriter = new RepositoryQueryRewriter(blackboardSchema);
	}
	
	public void setContentLocator(IContentLocator contentLocator) {
		this.contentLocator = contentLocator;
	}

	/*
	 * Public methods
	 */
	
	public void saveAllContents(Item item, IRdbRepositoryDataMediator txMediator, IInternalContentService intContentSvc) throws TeamRepositoryException {
		// Each content is saved on its own, and ones already present are skipped, so saving the
		// same item twice adds no duplicate rows.
		List<Content> contents = new ArrayList<Content>();
		ReplicationUtil.INSTANCE.getContents((EObject) item, contents);	
		for (Content content : contents) {
			saveContent(item, content, txMediator, intContentSvc);			
		}
	}
	
	private void saveContent(IItem item, Content content, IRdbRepositoryDataMediator txMediator, IInternalContentService intContentSvc) throws TeamRepositoryException {
		UUID contentId = content.getContentId();
		Connection conn = txMediator.getTxConnection();
		// An existing row for this content UUID ends the method early, which keeps saves
		// idempotent per content id.
		if (contentExists(contentId, conn)) {
			return;
		}
		try {
			InputStream inputStream = contentLocator.getInputStream(contentId.getUuidValue());
			// With no stream from the locator, the content is left unstored and no error is
			// raised.
			if (inputStream == null) {
				return;
			}
			LineDelimiter actualDelimiter = content.getLineDelimiter();
			// Resolve a type of "platform" to an actual line delimiter
			if (actualDelimiter == LineDelimiter.LINE_DELIMITER_PLATFORM) {
				actualDelimiter = LineDelimiter.LINE_DELIMITER_LF;
			}
			// Deal with any line delimiter conversions
			if (content.getLineDelimiter() != LineDelimiter.LINE_DELIMITER_NONE) {
				inputStream =
						new ReaderToInputStream(new VerifyLineDelimiterInputStream(inputStream, content.getCharacterEncoding(), actualDelimiter));
			}
	        // The stream now belongs to the inner saveContent, which closes it after the insert
	        // whether or not the insert succeeds.
	        StoredContent storedContent =
					new StoredContent(contentId, true, item.getItemId(), -1, inputStream, content.getContentLength(), content.getContentType(), actualDelimiter, null, content.getRawHashCode(),
							content.getCharacterEncoding());
			saveContent(storedContent, conn, txMediator.getProvider());
		} catch (IOException ioException) {
			// Only I/O failures from the locator or stream setup land here; SQL failures surface
			// as ContentStorageException from the calls above.
			throw new TeamRepositoryException(Messages.getServerString(NLS_CANNOT_RETRIEVE_CONTENT), ioException);
		}
	}
	
	private boolean contentExists(UUID contentId, Connection connection) throws ContentStorageException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String query = blackboardQueryRewriter.rewriteQuery(EXISTS_QUERY);
			ps = prepareStatement(connection, query, contentId);
			rs = ps.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			throw new ContentStorageException(e);
		} finally {
			// Both helpers swallow close failures, so a failed close cannot replace the query's
			// result or its exception.
			closePreparedStatement(ps);
			closeResultSet(rs);
		}
	}

	private void saveContent(StoredContent storedContent, Connection conn, IDbProvider provider) throws ContentStorageException {
		PreparedStatement ps = null;
		try {
			ps = prepareInsertContentStatement(conn, storedContent);
			provider.executeUpdate(ps);
		} catch (SQLException e) {
			throw new ContentStorageException(e);
		} finally {
			closePreparedStatement(ps);
			// Closed even when the insert throws, so callers never have to close the content
			// stream themselves.
			closeInputStream(storedContent.contentStream());
		}

	}

	private PreparedStatement prepareInsertContentStatement(Connection connection, StoredContent storedContent) throws SQLException {
		String query = blackboardQueryRewriter.rewriteQuery(INSERT_QUERY);
		PreparedStatement ps = connection.prepareStatement(query);
		// fill in the parameters
		ps.setString(1, storedContent.uuid().getUuidValue());
		ps.setString(2, storedContent.ownerItemId().getUuidValue());
		// The same size is passed again as the stream length at index 8, so file_size and the
		// stored byte count are taken from one value.
		ps.setInt(3, (int) storedContent.size());
		if (storedContent.mimeType() == null) {
			ps.setNull(4, Types.CHAR);
		} else {
			ps.setString(4, storedContent.mimeType());
		}
		// The modified column records the time of insertion, not any time carried by the content.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		IDbProvider dbProvider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
		dbProvider.setTimestampArg(ps, 5, now);
		if (storedContent.deltaParent() == null) {
			ps.setNull(6, Types.CHAR);
		} else {
			ps.setString(6, storedContent.deltaParent().getUuidValue());
		}
		// Bytes are written exactly as the stream yields them, so the compression column is always
		// RAW.
		ps.setInt(7, CompressionMethod.RAW.columnValue());
		ps.setBinaryStream(8, storedContent.contentStream(), (int)storedContent.size());
		ps.setInt(9, storedContent.lineDelimiter().columnValue());
		ps.setLong(10, storedContent.contentHashCode().getValue());
		if (storedContent.characterEncoding() == null) {
			ps.setNull(11, Types.CHAR);
		} else {
			ps.setString(11, storedContent.characterEncoding());
		}
		return ps;
	}
	
	public void readAllContents(Item item, Connection conn) throws TeamRepositoryException {
		List<Content> contents = new ArrayList<Content>();
		ReplicationUtil.INSTANCE.getContents((EObject) item, contents);	
		for (IContent content : contents) {
			// Each content id is looked up separately, and an id with no row is skipped silently.
			readAndStoreContentInTempDir(item, content.getContentId(), conn);
		}
	}
	
	private void readAndStoreContentInTempDir(IItem item, UUID contentId, Connection conn) throws TeamRepositoryException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String query = blackboardQueryRewriter.rewriteQuery(READ_CONTENT_QUERY);
			ps = prepareStatement(conn, query, contentId);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return;
			}
			StoredContent storedContent = createNewStoredContent(item, contentId, rs);
			// The file is named by the content UUID; if it already exists it is kept, and this
			// row's bytes are not read.
			File tmpFile = new File(contentTempDir, contentId.getUuidValue());
			if (!tmpFile.exists()) {
				try {
					// The row's binary stream is consumed here, before the cursor moves at the
					// duplicate check below.
					saveContentToFile(storedContent, tmpFile);
				} catch (IOException e) {
					String message = NLS.bind(Messages.getServerString(NLS_UNABLE_TO_READ_CONTENT_FILE), tmpFile.getName());
					throw new TeamRepositoryException(message, e);
				}
			}
			// The duplicate check runs after the first row has been written to file, so a file may
			// exist even when this exception is thrown.
			if (rs.next()) {
				String message = NLS.bind(Messages.getServerString(NLS_MORE_THAN_ONE_CONTENT_WITH_SAME_IDENTIFIER), contentId);
				throw new ContentStorageException(message);
			}
		} catch (SQLException e) {
			throw new ContentStorageException(e);
		} catch (ContentStorageException e) {
			throw e;
		} finally {
			closePreparedStatement(ps);
			closeResultSet(rs);
		}
		
	}
	
	/**
	 * Columns are read by position in READ_CONTENT_QUERY order; the owner item type id comes from
	 * the passed item's type, not from the row.
	 */
	private StoredContent createNewStoredContent(IItem item, UUID contentId, ResultSet rs) throws TeamRepositoryException, SQLException {
		String mimeType = rs.getString(1);
		int fileSize = rs.getInt(2);
		UUID deltaParent = DBUUID.valueOfNullable(rs.getString(3));
		UUID ownerItemId = UUID.valueOf(rs.getString(4));
		LineDelimiter lineDelimiter = LineDelimiter.getLineDelimiter(rs.getInt(5));
		HashCode contentHashCode = new HashCode(rs.getLong(6));
		String encoding = rs.getString(7);
		InputStream inputStream = rs.getBinaryStream(8);
		int ownerItemTypeDBId = ItemTypesToDBIDs.INSTANCE.getDBID(item.getItemType());
		return new StoredContent(contentId, false, ownerItemId, ownerItemTypeDBId, inputStream, fileSize, mimeType,
				lineDelimiter, null, deltaParent, contentHashCode, encoding);
	}
	
	private void saveContentToFile(StoredContent content, File file) throws IOException {
	    // The file is opened before the null checks, so a null content or stream leaves an empty
	    // file behind.
	    FileOutputStream output = new FileOutputStream(file);
	    try {
	        if (content == null) {
	            return;
	        }
	        InputStream input = content.contentStream();
	        if (input == null) {
	            return;
	        }
	        try {
	            // The declared size only picks the buffer length; copying runs to end of stream,
	            // so a stream longer or shorter than the size is copied as is.
	            pump(input, output, content.size());
	        } finally {
	            // close the content stream.
	            input.close();
	        }
	    } finally {
	        output.close();
	    }
	}
	
	private void pump(InputStream in, OutputStream out, long inputSize) throws IOException {
        // Examples: size 10000 gives a 10000-byte buffer, size 0 or -1 gives 1024 bytes, and size
        // 262144 or more gives 262144 bytes.
        byte[] buffer =   null;
        // Contents smaller than 256k get a buffer of their own size
        if (inputSize < 256 * 1024) {
            // keep a minimal buffer when no size is known
            if (inputSize <= 0) {
                buffer = new byte[1024];
            } else {
                // -- guaranteed to be smaller than 256k by the first test clause.
                buffer = new byte[ (int)inputSize ];
            }
        } else {
            // Large contents get a 256k sized buffer.
            buffer = new byte[256 * 1024];
        }
        
        int numbytes = in.read(buffer);
        // Only -1 ends the loop; a read of zero bytes writes nothing and the loop reads again.
        while (numbytes != -1) {
            out.write(buffer, 0, numbytes);
            numbytes = in.read(buffer);
        }
    }
	
	
	/*
	 * Statement helpers
	 */
	private PreparedStatement prepareStatement(Connection connection, String query, UUID contentId) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(query);
		// fill in the parameter
		ps.setString(1, contentId.getUuidValue());
		return ps;
	}
	
	private void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				// The close failure is dropped; the caller gets no signal that closing failed.
				rs = null;
			}
		}
	}
	
	private void closePreparedStatement(PreparedStatement ps) {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				ps = null;
			}
		}
	}
	
	private void closeInputStream(InputStream inputStream) {
		try {
			// Close errors are ignored because the insert has already succeeded or thrown by this
			// point.
			inputStream.close();
		} catch (IOException e) {
			// Ignore
		}	
	}
	
}
