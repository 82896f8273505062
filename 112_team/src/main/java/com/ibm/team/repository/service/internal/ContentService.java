/*
 * Stores, reads and compares repository content blobs by running work inside transactions from the
 * internal transaction service and reaching storage through an IRepositoryDataMediator. On writes,
 * the content is checked, then doPut wraps the caller's stream in line-delimiter verification, a
 * length check and hash computation. internalStoreContent then picks RAW, GZIP or DELTA storage,
 * buffering in memory or in a temp file, and hands the chosen stream to a StreamPersister that
 * saves or updates a StoredContent. On reads, AbstractContentReceiver callbacks record metadata
 * and copy, undelta or spool the bytes, with an optional IContentLocator as fallback. activate
 * must run first, because the thresholds, the temp directories and the cleanup lock object all
 * come from initialize.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
import com.ibm.team.repository.common.internal.content.ByteArrayContentSource;
import com.ibm.team.repository.common.internal.content.FileContentSource;
import com.ibm.team.repository.common.internal.content.RandomAccessContentSource;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.service.IContentComparisonService;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.utils.HashComputingInputStream;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.team.repository.common.utils.UnsynchronizedBufferedInputStream;
import com.ibm.team.repository.common.utils.VerifyLineDelimiterInputStream;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.db.filestorage.CompressionMethod;
import com.ibm.team.repository.service.internal.db.filestorage.ContentStorageDelta;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.permission.read.content.AppManagedContentReadAccessChecker;
import com.ibm.team.repository.service.internal.permission.read.content.IContentReadPermissionChecker;
import com.ibm.team.repository.service.internal.permission.read.content.RepoContentReadAccessChecker;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

/**
 * A threading note: care must be taken to avoid database calls inside of synchronized code.
 */
public class ContentService extends AbstractService implements IContentService, IInternalContentService,
IContentComparisonService {

    /**
     * Model class of Content. saveAllContent compares a reference's target class to it by identity
     * to decide whether a contained value is content to persist or an object to recurse into.
     */
    private static final EClass CONTENT = RepositoryPackage.eINSTANCE.getContent();

    /**
     * Messages for IllegalArgumentExceptions thrown by the parameter checks, put and
     * uncompressToStream when a required argument is null or negative.
     */
    private static final String    CONTENT_IS_NULL_ERROR                   = "Content cannot be null.";
    private static final String    OUTPUT_STREAM_IS_NULL_ERROR             = "Output Stream cannot be null.";
    private static final String    INPUT_STREAM_IS_NULL_ERROR              = "Input Stream cannot be null.";
    private static final String    MEDIA_TYPE_IS_NULL_ERROR                = "Media Type cannot be null.";
    private static final String    CHARACTER_ENCODING_IS_NULL_ERROR        = "Character Encoding cannot be null.";
    private static final String    LENGTH_IS_NEGATIVE_ERROR                = "Length cannot be negative.";
    
    public static final String     DELTA_RATIO_KEY = "com.ibm.team.repository.common.internal.content.CompressionRatio";

    /**
     * Configuration key read on each call to getTemporaryDirectoryPath. Its value is the root
     * under which initialize creates the "unclaimed" and "compression" working directories.
     */
    public static final String FILE_CONTENT_SERVICE_TEMPDIR = "tmpdir";

    /**
     * Configuration keys are read only in initialize. The ratio key holds a whole percentage, the
     * size keys hold byte counts and the switches are booleans.
     */
    private static final String    DELTA_COMPRESSION_ON                    = "compression.delta.on";
    private static final String    DELTA_COMPRESSION_MINIMUM_COMPRESSION_SIZE =
        "compression.delta.minsize";
    private static final String    DELTA_COMPRESSION_MINIMUM_COMPRESSION_RATIO =
        "compression.delta.minratio";
    private static final String COMPRESSION_MAXIMUM_BUFFER_SIZE = "compression.maxbuffer";
    private static final String COMPRESSION_GZIP_ON = "compression.gzip.on";

    /**
     * Templates logged at debug level by initialize after each setting is loaded. Their {0}
     * placeholder is filled by NLS.bind with the loaded value.
     */
    private static final String    MSG_CLEANUP_PERIOD =
        "Content service parameter setting: cleanup period = {0}.";
    private static final String    MSG_DELTA_COMPRESSION_ON =
        "Delta compression was turned on by server configuration file.";
    private static final String    MSG_DELTA_COMPRESSION_OFF =
        "Delta compression was turned off by server configuration file.";
    private static final String    MSG_GZIP_CONTENT =
        "Content service parameter setting: gzip content = {0}.";
    private static final String    MSG_MAXIMUM_COMPRESSION_BUFFER_SIZE =
        "Content service parameter setting: maximum compression buffer size = {0}.";
    private static final String    MSG_MINIMUM_COMPRESSION_RATIO =
        "Content service parameter setting: minimum compression ratio = {0}.";
    private static final String    MSG_MINIMUM_FILE_SIZE =
        "Content service parameter setting: minimum file size for compression = {0}.";
    private static final String    MSG_TEMPFILE_LIFESPAN =
        "Content service parameter setting: tempfile lifespan = {0} seconds.";


    /**
     * Prefix for temp files made by createTempContentFile and ContentToTemp. periodicCleanup
     * deletes by age only, so files with any name in those directories are subject to removal.
     */
    private static final String    TEMP_CONTENT_FILE_PREFIX                = "content";

    /**
     * Both values are in seconds. periodicCleanup multiplies the lifespan by 1000 and
     * cleanupIfNecessary multiplies the period by 1000 before comparing them with millisecond
     * clock readings.
     */
    private static final String    CONTENT_CLEANUP_LIFESPAN                = "content.cleanup.lifespan";
    private static final String    CONTENT_CLEANUP_PERIOD                  = "content.cleanup.period";

    /**
     * Root working directory, set in initialize. It is also the monitor for cleanupIfNecessary, so
     * any content call made before activation fails when it synchronizes on null.
     */
    protected File                 transientStorageDir                  = null;
    
    /**
     * Secondary source consulted when the database has no row for a content id, both on reads and
     * on import-mode persistence. initialize clears it, so it must be set after activation.
     */
    private IContentLocator contentLocator = null;
    /**
     * When true, internalPersistAndMaybeCompressStoredContent stores missing content from the
     * locator instead of only claiming it, and internalStoreContent tolerates a predecessor that
     * has no metadata row.
     */
    private boolean inImportMode = false;
    
    /**
     * Fraction between stored and original size that counts as good enough compression, for both
     * the gzip sample test and the delta test. A configured 60 becomes 0.6.
     */
    private double                 MINIMUM_DELTA_COMPRESSION_RATIO;
    /**
     * Content shorter than this byte count is never delta compressed, even when a claimed
     * predecessor exists.
     */
    private long                   MINIMUM_DELTA_COMPRESSION_SIZE;
    /**
     * Upper byte limit for buffering content in memory, used by okToBufferInMemory and passed to
     * every RandomAccessContentExtractor.
     */
    private long                   MAXIMUM_IN_MEMORY_SIZE;
    /**
     * 8 KiB. Content at or below this size is always buffered in memory, whatever
     * MAXIMUM_IN_MEMORY_SIZE and free heap say. It is also the gzip sample size and the gzip
     * stream buffer size.
     */
    private final int               SMALL_ENOUGH_TO_BUFFER_INMEMORY = 1024*8;
    private int                    MAX_TMPFILE_LIFESPAN;
    /**
     * Placeholder value until initialize replaces it with the configured period.
     * cleanupIfNecessary treats the value as seconds.
     */
    private int CLEANUP_PERIOD               = 1000*30;
    /**
     * Concrete delimiter that internalStoreContent substitutes for LINE_DELIMITER_PLATFORM, so
     * stored metadata always records LF in that case rather than PLATFORM.
     */
    private final LineDelimiter PLATFORM_LINE_DELIMITER
                                                = LineDelimiter.LINE_DELIMITER_LF;

    /**
     * Millisecond time of the last triggered cleanup. It is read and written only while holding
     * the transientStorageDir monitor.
     */
    private long                   lastCleanupTime;
    /**
     * "unclaimed" subdirectory for raw or gzip spill files and delta working files.
     * compressionTempDir holds ContentToTemp spill files and extractor files. periodicCleanup ages
     * out both.
     */
    private File contentTempDir;
    private File compressionTempDir;

    /**
     * Defaults only, because initialize overwrites both switches from configuration.
     */
    private boolean USE_DELTA_COMPRESSION = false;
    private boolean USE_GZIP_COMPRESSION = true;

    /**
     * Input stream over a file channel that truncates the channel and deletes the file when closed.
     */
    public static class DeleteOnCloseFileInputStream extends InputStream {
        private File file;
        private InputStream input;
        private FileChannel channel;

        /**
         * Takes ownership of both the file and the open channel. Reads start at the channel's
         * current position, which is why ContentToTemp rewinds the channel to 0 before wrapping
         * it.
         */
        public DeleteOnCloseFileInputStream(File f, FileChannel channel) throws IOException {
            file = f;
            this.channel = channel;
            // A closed channel is refused up front, because close relies on isOpen to detect a
            // second close.
            if (!channel.isOpen()) {
                throw new IllegalArgumentException("The channel must be open");
            }
            // All three read overloads delegate to this channel-backed stream, so reading advances
            // the shared channel position.
            input = Channels.newInputStream(channel);
        }

        @Override
        public int read() throws IOException {
            return input.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return input.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return input.read(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // A second close finds the channel already shut by the first and only logs a warning.
            // The file deletion therefore happens at most once per stream.
            if (!this.channel.isOpen()) {
                Logger.getLogger(DeleteOnCloseFileInputStream.class)
                        .warn("Closing an already closed DeleteOnCloseFileInputStream");
                return;
            }
            try {
                try {
                    // Truncating to zero first frees the disk space even if the later delete
                    // fails. Closing input closes the underlying channel.
                    this.channel.truncate(0L);
                } finally {
                    input.close();
                }
            } finally {
                // Delete runs in an outer finally so that the file is removed even when truncate
                // or close throws.
                file.delete();
            }
        }
    }
    

    @Override
   protected void activate( ) {
        initialize();
    }

    private void initialize() {
        // Activation starts in normal mode and with no locator, so callers must call
        // setIsInImportMode and setContentLocator again after each activation.
        inImportMode = false;
        // Set the last invocation times to now
        lastCleanupTime = System.currentTimeMillis();

        int integerProperty;
        String message;
        Log log = getLog();
        
        // Load the rest of the parameters from the config file
        USE_DELTA_COMPRESSION = getBooleanConfigProperty(DELTA_COMPRESSION_ON);
        // Only the on or off state is logged, because the switch itself carries no value to bind.
        message = (USE_DELTA_COMPRESSION ? MSG_DELTA_COMPRESSION_ON : MSG_DELTA_COMPRESSION_OFF);
        log.debug(message);
        integerProperty = getIntegerConfigProperty(DELTA_COMPRESSION_MINIMUM_COMPRESSION_RATIO);
        // Integer percentage to fraction, for example 25 gives 0.25. After this, a
        // compressed-to-original ratio at or below 0.25 counts as worthwhile.
        MINIMUM_DELTA_COMPRESSION_RATIO = (double) integerProperty;
        MINIMUM_DELTA_COMPRESSION_RATIO /= 100.00;
        message = NLS.bind(MSG_MINIMUM_COMPRESSION_RATIO, MINIMUM_DELTA_COMPRESSION_RATIO);
        log.debug(message);
        // Widened from the integer property, so the configurable limit stays within int range even
        // though comparisons are made against long lengths.
        MINIMUM_DELTA_COMPRESSION_SIZE =
                getIntegerConfigProperty(DELTA_COMPRESSION_MINIMUM_COMPRESSION_SIZE);
        message = NLS.bind(MSG_MINIMUM_FILE_SIZE, MINIMUM_DELTA_COMPRESSION_SIZE);
        log.debug(message);
        MAXIMUM_IN_MEMORY_SIZE = getIntegerConfigProperty(COMPRESSION_MAXIMUM_BUFFER_SIZE);
        message = NLS.bind(MSG_MAXIMUM_COMPRESSION_BUFFER_SIZE, MAXIMUM_IN_MEMORY_SIZE);
        log.debug(message);
        USE_GZIP_COMPRESSION = getBooleanConfigProperty(COMPRESSION_GZIP_ON);
        message = NLS.bind(MSG_GZIP_CONTENT, USE_GZIP_COMPRESSION);
        log.debug(message);
        MAX_TMPFILE_LIFESPAN = getIntegerConfigProperty(CONTENT_CLEANUP_LIFESPAN);
        message = NLS.bind(MSG_TEMPFILE_LIFESPAN, MAX_TMPFILE_LIFESPAN);
        log.debug(message);
        CLEANUP_PERIOD = getIntegerConfigProperty(CONTENT_CLEANUP_PERIOD);
        message = NLS.bind(MSG_CLEANUP_PERIOD, CLEANUP_PERIOD);
        log.debug(message);

        try {
            // Directory setup order matters: the root must exist and be writable before the two
            // subdirectories are created beneath it. A failure here is a RuntimeException thrown
            // from the helpers, which is not caught below.
            String transientStorageDirName = getTemporaryDirectoryPath();
            transientStorageDir = new File(transientStorageDirName);
            ensureDirectoryExists(transientStorageDir);
            canWriteInDirectory(transientStorageDir);

            contentTempDir = new File( transientStorageDir, "unclaimed" );
            ensureDirectoryExists(contentTempDir);
            compressionTempDir = new File( transientStorageDir, "compression" );
            ensureDirectoryExists(compressionTempDir);

            // Clears any locator left over from an earlier activation.
            contentLocator = null;
        } catch ( SecurityException e ) {
            // Only SecurityException from the file system is caught here. It is logged with the
            // root path and rethrown unchecked, so activation fails.
            final String pattern = Messages.getServerString("ContentService.SecurityExceptionCreatingStorageDirectory");
            final String path = transientStorageDir.getAbsolutePath();

            final String message2 = NLS.bind(pattern, path);

            message = message2;
            log.error( message );
            throw new RuntimeException( message, e );
        } 
    }
    
    /**
     * Not synchronized; readers copy the field into a local before using it, so one read sees a
     * consistent value.
     */
    public void setContentLocator(IContentLocator contentLocator) {
        this.contentLocator = contentLocator;
    }
    
    public void setIsInImportMode(boolean importing) {
        this.inImportMode = importing;
    }

    /**
     * Looked up on every call rather than cached, so each operation uses whatever service instance
     * is currently registered.
     */
    private IInternalTransactionService getInternalTransactionService() {
        return getService( IInternalTransactionService.class );
    }

    private IReadOnlyContextManagerService getReadOnlyContextManagerService() {
        return getService( IReadOnlyContextManagerService.class);
    }

    /**
     * Re-reads configuration on each call. Only initialize uses the result to build the directory
     * fields, so later changes do not move the working directories.
     */
    public String getTemporaryDirectoryPath() {
        return getStringConfigProperty(FILE_CONTENT_SERVICE_TEMPDIR);
    }

    public LineDelimiter getPlatformLineDelimiter() {
        return PLATFORM_LINE_DELIMITER;
    }

    /**
     * Reads under the repository read-permission checker. The output stream is always closed when
     * this returns or throws.
     */
    public void retrieveContent(final IContent content, final OutputStream outStream) throws TeamRepositoryException{
        final IContentReadPermissionChecker contentReadChecker = createRepoContentReadAccessChecker();
        doRetrieveContent( content, outStream, contentReadChecker );
    }

    /**
     * Same flow as retrieveContent, but permission is decided by the application-managed checker.
     */
    public void retrieveApplicationManagedContent( final IContent content, final OutputStream outStream ) throws TeamRepositoryException{
        final IContentReadPermissionChecker contentReadAccessChecker = new AppManagedContentReadAccessChecker(getReadOnlyContextManagerService());

        doRetrieveContent(content, outStream, contentReadAccessChecker);
    }
    
    private void doRetrieveContent( final IContent content, final OutputStream outStream,
            final IContentReadPermissionChecker contentReadPermissionChecker ) throws TeamRepositoryException{
        // Cleanup may run here before any validation, so even a rejected call can trigger the
        // periodic temp-file sweep.
        cleanupIfNecessary();
        // Checked outside the try so that a null stream is never passed to close in the finally
        // block.
        if(outStream == null) {
            throw new IllegalArgumentException(OUTPUT_STREAM_IS_NULL_ERROR);
        }
        
        boolean finished = false;
        try {
            // Checked inside the try so that the caller's stream is still closed when content is
            // null.
            if(content == null) {
                throw new IllegalArgumentException(CONTENT_IS_NULL_ERROR);
            }
            IRepositoryRunnable<Object> runnable = new IRepositoryRunnable<Object>(){

                public Object run( IRepositoryDataMediator txMediator ) throws TeamRepositoryException{
                    doRetrieveContent( content, outStream, contentReadPermissionChecker, txMediator );
                    return null;
                }
                
            };
            // Read-uncommitted transaction; the inner doRetrieveContent does the fetch and any
            // fallback to the locator.
            getInternalTransactionService().runReadUncommittedTransaction( runnable );
            finished = true;
        } finally {
            try {
               outStream.close();
            } catch (IOException e) {
                // A close failure is raised only when the transfer succeeded. Otherwise the
                // original exception from the transaction is left to propagate unmasked.
                if (finished) {
                    throw new InternalRepositoryException(e);
                }
            }
        }
    }
    
    private StoredContent getUnclaimedStoredContent(String contentType, 
	            LineDelimiter lineDelimiter, UUID contentId,
				UUID parentId, InputStream in, long length, 
				long storedLength, CompressionMethod compressionMethod,
				HashCode contentHashCode, String encoding) throws InternalRepositoryException {
        // The owner is the calling contributor rather than an item. claimOrConfirmContent later
        // ties the row to the item that references it.
        final UUID contributorId = TeamServiceContext.getCurrent().getContributorRecordUUID();
        final int contributorTypeDBId = ItemTypesToDBIDs.INSTANCE.getDBID(IContributorRecord.ITEM_TYPE);
		// Built with a null last-modified value. length is the declared uncompressed size, while
		// storedLength is the size of the bytes actually being persisted.
		return new StoredContent(contentId, 
				false, // not claimed yet 
				contributorId, 
				contributorTypeDBId, 
				in, length, storedLength, 
				contentType, lineDelimiter, 
				null, parentId, 
				compressionMethod, 
				contentHashCode, encoding);
	}

    /**
     * Rules: the media type is required, and the delimiter must be one of the five known values. A
     * non-blank encoding is required unless the delimiter is NONE, in which case a null or blank
     * encoding is accepted. The stream, a length of at least zero and a hash are required. For
     * example, LF with encoding "  " fails with the encoding message.
     */
    private void checkContentParameters(String contentType, String characterEncoding,
            LineDelimiter lineDelimiter, final InputStream inStream, long length,
            HashCode contentHashCode) {
        if (contentType == null) {
            throw new IllegalArgumentException(MEDIA_TYPE_IS_NULL_ERROR);
        }
        if (lineDelimiter != LineDelimiter.LINE_DELIMITER_NONE
                && lineDelimiter != LineDelimiter.LINE_DELIMITER_PLATFORM
                && lineDelimiter != LineDelimiter.LINE_DELIMITER_LF
                && lineDelimiter != LineDelimiter.LINE_DELIMITER_CRLF
                && lineDelimiter != LineDelimiter.LINE_DELIMITER_CR) {
            // Unknown delimiter values, including null, fail here with no message.
            throw new IllegalArgumentException();
        }
        // Parsed as (non-blank encoding) OR (delimiter NONE), so with NONE even a null encoding
        // passes into the remaining checks.
        if (characterEncoding != null && characterEncoding.trim().length() != 0
                || lineDelimiter == LineDelimiter.LINE_DELIMITER_NONE) {
            if (inStream == null) {
                throw new IllegalArgumentException(INPUT_STREAM_IS_NULL_ERROR);
            }
            if (length < 0) {
                throw new IllegalArgumentException(LENGTH_IS_NEGATIVE_ERROR);
            }

            if (contentHashCode == null) {
                throw new IllegalArgumentException("The content hashcode cannot be null");
            }
	    } else {
	        throw new IllegalArgumentException(CHARACTER_ENCODING_IS_NULL_ERROR);
	    }
	}
    
    /**
     * Looser check used by the hashless store and update paths: no delimiter or encoding rules and
     * no hash required, because the hash is computed from the stream.
     */
    private void checkContentParameters2(String contentType, String characterEncoding,
            final InputStream inStream, long length) {
        if (contentType == null) {
            throw new IllegalArgumentException(MEDIA_TYPE_IS_NULL_ERROR);
        }
        if (inStream == null) {
            throw new IllegalArgumentException(INPUT_STREAM_IS_NULL_ERROR);
        }
        if (length < 0) {
            throw new IllegalArgumentException(LENGTH_IS_NEGATIVE_ERROR);
        }
    }

	/**
	 * Length is the UTF-8 byte count, not the character count. For example, "é" has one char but
	 * stores 2 bytes. The content is stored with delimiter NONE and a computed hash.
	 */
	public IContent storeText( 
	        final String contentType, final String content, final UUID predecessorId) throws TeamRepositoryException{
	    byte[] bytes = null;
        try {
            // UTF-8 support is required of every Java runtime, so this catch exists only to
            // satisfy the checked exception.
            bytes = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("ContentService.EncodingFailure"), "UTF-8"), e);
        }
        final ByteArrayInputStream input = new ByteArrayInputStream(bytes);

        return storeContent2( contentType, "UTF-8", input, bytes.length, predecessorId);
	}
	
	public IContent storeContent(String contentType, String characterEncoding, InputStream inStream, long length) throws TeamRepositoryException {
	    return storeContent2(contentType, characterEncoding, inStream, length, null);
	}
	
    /**
     * The new id is generated inside the transaction, and the hash is left null so that
     * internalStoreContent computes it from the stream rather than verifying one.
     */
    public IContent storeContent2(final String contentType, final String characterEncoding, 
            final InputStream inStream, final long length, final UUID predecessorId) throws TeamRepositoryException{

        this.checkContentParameters2( contentType, characterEncoding, inStream, length );

        Object retVal = getInternalTransactionService().runInTransaction( false, new IRepositoryRunnable() {
            
            public Object run(IRepositoryDataMediator txMediator ) throws TeamRepositoryException{
                final UUID uuid = UUID.generate();
                return
                    doStoreContent( uuid, contentType, characterEncoding, LineDelimiter.LINE_DELIMITER_NONE, inStream, length, predecessorId,
                            null, false);
            }
        } );
        return (IContent)retVal;
    }
    
	/**
	 * Like storeContent2, but the caller supplies a delimiter to verify and a hash. The hash is
	 * checked against the bytes actually read, and a mismatch aborts the transaction with an
	 * exception.
	 */
	public IContent storeContent3( final String contentType, final String characterEncoding, final LineDelimiter lineDelimiter, 
	        final InputStream inStream, final long length, final UUID parentContent,
            final HashCode contentHashCode) throws TeamRepositoryException {
        checkContentParameters( contentType, characterEncoding, lineDelimiter, inStream, length, contentHashCode );
        
        Object retVal = getInternalTransactionService().runInTransaction( false, new IRepositoryRunnable() {
            
            public Object run(IRepositoryDataMediator txMediator ) throws TeamRepositoryException{
                final UUID uuid = UUID.generate();
                return
                    doStoreContent( uuid, contentType, characterEncoding, lineDelimiter, inStream, length, parentContent,
                            contentHashCode, false);
            }
        } );
        return (IContent)retVal;
    }
	
	/**
	 * Keeps the caller's content id and marks the store as an update. The mediator's updateContent
	 * may return a different id, which replaces contentId in the result.
	 */
	public IContent updateContent(final UUID contentId,
	        final String contentType, 
	        final String characterEncoding,
	        final LineDelimiter lineDelimiter,
	        final InputStream inStream, 
	        final long length,
	        final UUID predecessor,
	        final HashCode contentHashCode) throws TeamRepositoryException{
	    checkContentParameters( contentType, characterEncoding, lineDelimiter, inStream, length, contentHashCode );
	    
	    Object retVal = getInternalTransactionService().runInTransaction( false, new IRepositoryRunnable() {
	        
	        public Object run(IRepositoryDataMediator txMediator ) throws TeamRepositoryException{
	            return
	                doStoreContent( contentId, contentType, characterEncoding, lineDelimiter, inStream, length, predecessor,
	                        contentHashCode, true);
	        }
	    } );
	    
	    return (IContent) retVal;
	}
	
	/**
	 * Update counterpart of storeContent2: no delimiter handling, and the hash is computed from
	 * the stream.
	 */
	public IContent updateContent2( final UUID contentId, final String contentType,
            final String characterEncoding, final InputStream inStream, final long length,
            final UUID predecessorId) throws TeamRepositoryException {

        this.checkContentParameters2( contentType, characterEncoding, inStream, length );
        Object retVal = getInternalTransactionService().runInTransaction( false, new IRepositoryRunnable() {

            public Object run(IRepositoryDataMediator txMediator ) throws TeamRepositoryException{
                return
                    doStoreContent( contentId, contentType, characterEncoding, LineDelimiter.LINE_DELIMITER_NONE, inStream, length, predecessorId,
                            null, true);
            }
        } );
        return (IContent)retVal;
    }

	/**
	 * Shared body of every store and update entry point. It persists through doPut, then copies
	 * the caller's metadata onto the returned Content. The input stream is closed whatever
	 * happens, and IOException is rethrown as TeamRepositoryException.
	 */
	private IContent doStoreContent(final UUID contentId, String contentType, String characterEncoding, LineDelimiter lineDelimiter,
			final InputStream inStream, long length, UUID parentContent, HashCode contentHashCode, boolean isUpdate) throws TeamRepositoryException {
	    
	    
	    // Store the content
        Content content;
        try {
            try {
                content = doPut(contentType, characterEncoding, lineDelimiter, contentId, parentContent, 
                    inStream, length, contentHashCode, isUpdate);
            } finally {
                // Closing here means callers of the store methods give up ownership of their
                // stream, even when doPut fails.
                inStream.close();
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
        // Finish initializing the object properties and return
        if(!isUpdate){
            // On update the id is left as internalStoreContent set it, which is either the id
            // returned by the mediator or unset.
            content.setContentId(contentId);
        }
        content.setContentType(contentType);
        content.setCharacterEncoding(characterEncoding);
        content.setLineDelimiter(lineDelimiter);
        // Records the declared uncompressed length, not the stored size after compression or delta
        // encoding.
        content.setContentLength(length);
        // Records the caller's predecessor, which may differ from the stored delta base when the
        // predecessor was itself delta-stored.
        content.setDeltaPredecessor(parentContent);
        return content;
    }

	//
	//  U T I L I T Y
	//
    private static void ensureDirectoryExists(File dirname) {
	    // A path that exists but is a plain file is a hard error. A missing path is created along
	    // with any missing parents, and a failed mkdirs throws.
	    if(dirname.exists()) {
	        if(!dirname.isDirectory()) {
	            throw new RuntimeException(NLS.bind(Messages.getServerString("ContentService.TempdirIsNotADirectory"), dirname.getAbsolutePath()));
	        }
	    } else {
	        if(!dirname.mkdirs()) {
	            throw new RuntimeException(NLS.bind(Messages.getServerString("ContentService.CouldNotCreateTempDirectory"), dirname.getAbsolutePath()));
	        }
	    }
	}

	/**
	 * @param dirName
	 * @throws RuntimeException if the database server cannot write to the directory
	 */
	private static void canWriteInDirectory(File dirName) {
	    // Only File.canWrite is consulted; no probe file is written.
	    if(!dirName.canWrite()) {
	        final String message = NLS.bind(Messages.getServerString("ContentService.ReadOnlyTempDirectory"), dirName.getAbsolutePath());
	        throw new RuntimeException(message);
	    }
	}
	
	private boolean okToBufferInMemory(long length) {
	    // 8192 bytes or less always qualifies, even if MAXIMUM_IN_MEMORY_SIZE is configured lower.
	    if(length <= SMALL_ENOUGH_TO_BUFFER_INMEMORY ) {
	        return true;
	    } else {
	        if(length > MAXIMUM_IN_MEMORY_SIZE) {
	            return false;
	        } else {
	            // Otherwise the length must be within the configured cap and within one percent of
	            // the heap's reported free memory. For example, with 200 MB free, up to 2 MB is
	            // buffered; with 50 MB free, a 1 MB item is not.
	            final long reportedRemaining = Runtime.getRuntime().freeMemory();
	            final long freeish = reportedRemaining / 100L;
	            return (length <= freeish);
	        }
	    }
	}
	
	private int getLengthForInitialCompress(long length) {
	    // Sample size for the gzip test: min(length, 8192) as an int. For example, 3000 gives 3000
	    // and 1,000,000 gives 8192.
	    return (length < SMALL_ENOUGH_TO_BUFFER_INMEMORY ? (int)length :
	        SMALL_ENOUGH_TO_BUFFER_INMEMORY);
	}
	
	/**
	 * Decides gzip for content too large to buffer by compressing only a leading sample. mark and
	 * reset leave the stream positioned at its start, so the caller later reads the sampled bytes
	 * again from the buffer.
	 */
	private boolean shouldGZipCompressContent(UnsynchronizedBufferedInputStream in, long length) throws IOException {
	    if( in == null ) {
	        throw new IllegalArgumentException( INPUT_STREAM_IS_NULL_ERROR );
	    }
	    // But we can at least stop here if gzip compression is turned off
	    if (!USE_GZIP_COMPRESSION) {
	        return false;
	    }
	    // The sample buffer also serves as the capacity of the buffered stream the caller built,
	    // so mark(toRead+2) stays within what that stream was sized for.
	    final int toRead = getLengthForInitialCompress(length);
	    final ByteArrayOutputStream out = new ByteArrayOutputStream(toRead);
	    final byte[] rawBuffer = new byte[toRead];
	    int off = 0;
	    int read = 0;
	    in.mark(toRead+2);
	    // This is *now* mandated to return {@code toRead} bytes. If not, {@code in} was fooling us by
	    // saying that it had more than {@code toRead} bytes available.
	    while(off!=toRead){
	        read = in.read(rawBuffer, off, toRead-off);
	        if(read==-1){
	            // The sample must be filled completely. Content shorter than toRead, and therefore
	            // shorter than its declared length, aborts with a premature-EOF IOException.
	            throw new IOException(Messages.getServerString("ContentService.PrematureEndOfFile"));
	        }
	        off+=read;
	    }
	    // Rewinds the buffered stream so the caller can pump the whole content, including the
	    // sampled bytes.
	    in.reset();
	    // Gzip compress what we have read with the default compression
	    GZIPOutputStream gzipOuput = new GZIPOutputStream(out, SMALL_ENOUGH_TO_BUFFER_INMEMORY); 
	    gzipOuput.write(rawBuffer, 0, toRead);
	    // finish flushes the gzip trailer into out without closing it, so out.size() includes
	    // header and trailer overhead.
	    gzipOuput.finish();
	    
	    final int gzippedLength = out.size();
	    // For example, an 8192-byte sample that compresses to 2048 bytes gives 0.25. With a
	    // minimum of 0.6 the whole content is then gzipped, because the ratio is at or below the
	    // threshold.
	    final double compressionRatio = ((double)(gzippedLength))/((double)toRead);
	    if(compressionRatio<=MINIMUM_DELTA_COMPRESSION_RATIO) {
	        return true;
	    } else {
	        return false;
	    }
	}

    /**
     * Runs internalStoreContent inside its own transaction. The anonymous persister decides how
     * the final stream is written: insert saves an unclaimed row, and update calls the mediator's
     * updateContent and records the id it returns.
     */
    protected Content doPut(final String mediaType, final String encoding, 
    		final LineDelimiter lineDelimiter,
            final UUID contentId, final UUID parentContent,
			final InputStream in, final long length,
			final HashCode contentHashCode, final boolean isUpdate) throws IOException, TeamRepositoryException {

        IRepositoryRunnable<Object> block = new IRepositoryRunnable<Object>() {

            public Object run(IRepositoryDataMediator txMediator ) throws TeamRepositoryException{
                try {
                    if (!isUpdate) {
                        // Insert path: the persister receives the stored size and method chosen by
                        // internalStoreContent, plus the resolved delimiter, and saves an
                        // unclaimed row.
                        return internalStoreContent(length, lineDelimiter, parentContent, in, encoding, contentHashCode, txMediator, new StreamPersisterInsert() {
                            public void persistOrUpdate(InputStream in, long compressedSize, UUID deltaParent, LineDelimiter actualLineDelimiter, HashCode hashCode, CompressionMethod method) throws IOException, TeamRepositoryException {
                                // length is the original size, while compressedSize is the stored
                                // byte count. For RAW storage both are equal.
                                final StoredContent storedContent = getUnclaimedStoredContent(mediaType, actualLineDelimiter, contentId, deltaParent, in, length, compressedSize, method, hashCode, encoding);
                                txMediator.saveContent(storedContent);
                            }
                        });
                    } else { // isUpdate
                        return internalStoreContent(length, lineDelimiter, parentContent, in, encoding, contentHashCode, txMediator, new StreamPersisterUpdate() {
                            public void persistOrUpdate(InputStream in, long compressedSize, UUID deltaParent, LineDelimiter actualLineDelimiter, HashCode hashCode, CompressionMethod method) throws IOException, TeamRepositoryException {
                                final StoredContent storedContent = getUnclaimedStoredContent(mediaType, actualLineDelimiter, contentId, deltaParent, in, length, compressedSize, method, hashCode, encoding);
                                // The id returned by the mediator is kept on the persister so
                                // internalStoreContent can put it on the returned Content.
                                setUpdatedUUID(txMediator.updateContent(storedContent));
                            }
                        });
                    }
                } catch( IOException e ) {
                    // IOException from compression, temp files or the persister is rethrown as the
                    // checked repository exception.
                    throw new TeamRepositoryException(e);
                }
            }
        };
        
        return (Content)getInternalTransactionService().runInTransaction( false, block );
    }
    
    /**
     * Core write routine. It validates the predecessor, wraps the stream in verification, length
     * and hash layers, chooses memory buffering, file buffering or a direct raw copy, and calls
     * the persister. It returns a Content carrying only the checksum, the encoding and any
     * delimiter count.
     */
    private Content internalStoreContent(final long length, LineDelimiter lineDelimiter, final UUID parentContent, InputStream in, final String encoding, HashCode contentHashCode, IRepositoryDataMediator txMediator, final StreamPersister persister) throws IOException, TeamRepositoryException {
        StoredContent parentMetadata = null;
        if ( parentContent != null ) {
            // The predecessor must resolve to exactly one metadata row with the same id, and that
            // row must already be claimed.
            final List<StoredContent> result = txMediator.getContentMetadata(Collections.singletonList(parentContent));
            if ( result.size() != 1 ) {
                // In import mode a missing predecessor is tolerated. parentMetadata then stays
                // null, so neither buffering routine attempts delta compression for this content.
                if( inImportMode && result.isEmpty() ) {
                    // no op, this just means the parent was in the transient 
                } else {
                    throw new TeamRepositoryException("Parent content not found " + parentContent);
                }
            } else {
                parentMetadata = result.get(0);
                if (!parentMetadata.uuid().equals(parentContent)) {
                    throw new TeamRepositoryException("Wrong metadata retrieved: asked " + parentContent + " got " + parentMetadata.uuid());
                }
                if (!parentMetadata.isClaimed()) {
                    // Delta compression against content that is not yet claimed is refused, so an
                    // unclaimed base cannot disappear under its successor.
                    throw new TeamRepositoryException("Must claim predecessor before storing successor content");
                }
            }
        }

        VerifyLineDelimiterInputStream verifyLineDelimiterInputStream = null;
        // The order of wrappers matters: delimiter verification decodes with the given encoding,
        // ReaderToInputStream re-encodes it, LengthCheckingInputStream compares against the
        // declared length, and the hash stream sits outermost. The hash therefore covers the bytes
        // as they leave the length check.
        if(lineDelimiter != LineDelimiter.LINE_DELIMITER_NONE){
            if ( lineDelimiter == LineDelimiter.LINE_DELIMITER_PLATFORM ) {
                // PLATFORM is resolved before verification, and the resolved value is what gets
                // persisted and returned.
                lineDelimiter = PLATFORM_LINE_DELIMITER;
            }
            
            verifyLineDelimiterInputStream = new VerifyLineDelimiterInputStream(in, encoding, lineDelimiter);
            in = new LengthCheckingInputStream(new ReaderToInputStream(verifyLineDelimiterInputStream), length);
        } else {
            in = new LengthCheckingInputStream( in, length );
        }

        //Note that the length of the file written out may differ from length ie: foreign platform line
        //delimited files

        final HashComputingInputStream inHashComputed = (HashComputingInputStream) new HashComputingInputStream(in);

        // Do we try compressing this content?
        // Try compressing if any compression techniques are turned on and the input
        // is non-zero-length and larger than the minimum file size for delta compression (if
        // delta compression is on and we're dealing with delta predecessor content)
        if ((length!=0) &&
                (USE_GZIP_COMPRESSION ||
                        (USE_DELTA_COMPRESSION && parentContent != null && length>=MINIMUM_DELTA_COMPRESSION_SIZE)
                )) {

            // Load the contents into an in-memory buffer
            // Sometimes we can't do effective in-memory buffering, such as when the content is
            // larger than our configured maximum size.
            if(okToBufferInMemory(length) && length<Integer.MAX_VALUE) {
                // Memory path when the size qualifies and fits a Java array index; the second test
                // guards the (int) cast used there for the array size.
                internalStoreContentMemoryBuffer(length, parentMetadata, inHashComputed, lineDelimiter, contentHashCode, txMediator, persister );
            } else {
                // Slower...
                internalStoreContentFileBuffer(length, parentMetadata, inHashComputed, lineDelimiter, contentHashCode, txMediator, persister );
            }
        } else {
        	// We're not buffering (either we don't use compression at all or the
        	// file is too small be compressed).
            // We instead copy the input stream to a temp file and send it to the 
            // content mediator in its raw form
        	File outputFile = null;
            // Raw path, taken when length is 0 or neither compression applies. With a supplied
            // hash, the stream goes straight to the persister and is verified afterwards. Without
            // one, the bytes are first buffered in memory or spooled to a file so that the hash
            // exists before persisting.
            try {
                final InputStream contentToPersist;
                if (contentHashCode == null) {
                    if (okToBufferInMemory(length)) {
                        // The array is sized from the declared length. LengthCheckingInputStream
                        // sits under the hash stream to police that length.
                        final byte[] content = new byte[(int) length];
                        int off = 0;
                        while (off != content.length) {
                            final int read = inHashComputed.read(content, off, content.length - off);
                            off += read;
                        }
                        //one byte extra needed to be read to read the hash
                        inHashComputed.read();
                        contentToPersist = new ByteArrayInputStream(content);
                    } else {
                        // Spills content too large for memory to a file in contentTempDir. The
                        // finally block below deletes it, and if that fails periodicCleanup
                        // removes it later by age.
                        outputFile = createTempContentFile();
                        final OutputStream out = new FileOutputStream(outputFile);
                        try {
                            BytePump pump = new BytePump();
                            pump.pump(inHashComputed, out, length);
                        } finally {
                            out.close();
                        }
                        contentToPersist = new FileInputStream(outputFile);
                    }
                    // The hash is taken only after the whole stream has been read, because it
                    // covers every byte.
                    contentHashCode = new HashCode(inHashComputed.getHash());
                } else {
                    contentToPersist = inHashComputed;
                }
                try {
                    // RAW storage: the stored size equals the declared length and there is no
                    // delta base.
                    persister.persistOrUpdate(contentToPersist, length, null, lineDelimiter, contentHashCode, CompressionMethod.RAW);
                } finally {
                    contentToPersist.close();
                }
                // With a supplied hash, this detects corruption only after persisting, and the
                // exception then rolls back through the enclosing transaction. When the hash was
                // computed above, the comparison is against itself.
                checkHashesMatch(contentHashCode, inHashComputed);
            } finally {
                if (outputFile != null) {
                    outputFile.delete();
                }
            }
        }
        // A fresh Content with only the fields computed here. doStoreContent fills in type,
        // length, predecessor and, for inserts, the id.
        final Content content = RepositoryFactory.eINSTANCE.createContent();

        // The delimiter count is available only when verification ran, that is when the delimiter
        // was not NONE.
        if(verifyLineDelimiterInputStream != null){
            content.setLineDelimiterCount(verifyLineDelimiterInputStream.getLineDelimiterCount());
        }

        // The checksum is the hash of the bytes read, which for a supplied hash has already been
        // checked against it.
        content.setChecksum(inHashComputed.getHash());
        content.setCharacterEncoding( encoding );

        // Finish initializing the object properties and return
        cleanupIfNecessary();

        if(persister.isUpdate()){
            // Only update persisters carry an id. A null return leaves the id unset here, and
            // doStoreContent does not set it on updates either.
            UUID updatedUUID = ((StreamPersisterUpdate)persister).getUpdatedUUID();
            if( updatedUUID != null ){
                content.setContentId( updatedUUID );
            }
        }

        return content;
    }
    
    /**
     * Throws if the supplied or computed hash differs from the hash of the bytes consumed so far.
     * The hash argument must not be null.
     */
    private void checkHashesMatch(HashCode contentHashCode, HashComputingInputStream inHashComputed) throws TeamRepositoryException{
        if( !contentHashCode.equalsHash(inHashComputed.getHash()) ) {
            throw new TeamRepositoryException(Messages.getServerString("ContentService.ContentChecksumMismatch"));
        }
    }

    //  This is content that is getting delta-compressed.
    private void internalStoreContentMemoryBuffer(
            final long length,
            final StoredContent parentMetadata,
            final HashComputingInputStream in,
            final LineDelimiter lineDelimiter,
            HashCode contentHashCode,
            final IRepositoryDataMediator txMediator,
            final StreamPersister persister
    ) throws IOException, TeamRepositoryException {
        //	Read the bytes from the input stream into a byte array
        final byte[] content = new byte[(int)length];
        // Reads the whole content into one array, then tries storage methods in order: gzip if it
        // shrinks the data and delta is not wanted, then delta if it beats both the ratio and
        // gzip, then gzip if smaller at all, and otherwise raw.
        int off = 0;
        while(off != content.length) {
            final int read = in.read(content,off,content.length-off);
            off += read;
        }
        //one byte more needs to be read to compute the hash
        in.read();
        // The hash is settled before anything is persisted, so a mismatch here aborts without
        // writing.
        if (contentHashCode == null) {
            contentHashCode = new HashCode(in.getHash());
        } else {
            checkHashesMatch(contentHashCode, in);
        }

        // Try GZIP compression first
        byte gzippedBytes[] = null;
        if (USE_GZIP_COMPRESSION) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The gzip buffer is sized to the content length; out grows as needed.
            GZIPOutputStream gzipOut = new GZIPOutputStream(out, content.length);
            gzipOut.write(content);
            gzipOut.finish();
            gzippedBytes = out.toByteArray();
            // Calculate the compression ratio
            final double ratio = (double)gzippedBytes.length / (double)length;
            // Delta is still worth trying when gzip missed the ratio. For example, with length
            // 100000, gzip output 70000 and a minimum of 0.6, the ratio is 0.7 and delta is
            // attempted if a claimed predecessor exists and the size minimum is met. Gzip output
            // of 50000 is stored at once.
            final boolean needDeltaCompression =  (USE_DELTA_COMPRESSION && parentMetadata != null && length >= MINIMUM_DELTA_COMPRESSION_SIZE && 
                    ratio > MINIMUM_DELTA_COMPRESSION_RATIO);
            // If we compressed sufficiently, store the content
            if(gzippedBytes.length < length && !needDeltaCompression) {
                final UUID deltaParent = null;
                final LineDelimiter actualLineDelimiter = lineDelimiter;
                    // Store the content
                    final ByteArrayInputStream gzippedStream = new ByteArrayInputStream(gzippedBytes);
                    persister.persistOrUpdate(gzippedStream, gzippedBytes.length, deltaParent, actualLineDelimiter, contentHashCode, CompressionMethod.GZIP);
                    return;
            }            
        }

        // If we got here, GZIP compression is not in use or GZIP hasn't provided sufficient compression.
        // So if we're planning to use delta compression, give it a try with the in-memory byte buffer
        if(USE_DELTA_COMPRESSION && length>=MINIMUM_DELTA_COMPRESSION_SIZE && parentMetadata!=null) {
        	// first, extract the byte array to use as the "original" (reference) content
        	final UUID baseContentId;
        	// A new delta is always computed against a non-chained base: the predecessor itself
        	// when it is stored whole, or the predecessor's own base when it is a delta.
        	if(parentMetadata.deltaParent()==null){
        		baseContentId = parentMetadata.uuid();
        	} else {
        		baseContentId = parentMetadata.deltaParent();
        	}
        	final RandomAccessContentExtractor rex =
        	    newRandomAccessContentExtractor();
        	// The mediator streams the base content into the extractor, which exposes it as a
        	// random-access source for delta computation.
        	txMediator.readContent(baseContentId, rex);
        	final RandomAccessContentSource baseContentSource = rex.contentSource();
        	// using the reference content source and our current content,
        	// compute the delta content source
        	ContentStorageDelta delta = null;
        	try {
        	    try {
        			// our current content
        			final RandomAccessContentSource newContentSource = new ByteArrayContentSource(content);
        			// Delta working files go to contentTempDir. The base source is closed in the
        			// inner finally whether or not computeDelta succeeds.
        			delta = ContentStorageDelta.computeDelta(baseContentSource,newContentSource,contentTempDir);
        		} finally {
        			baseContentSource.close();
        		}
        		// Retrieve the delta length
        		final long deltaLength = delta.getLength();
        		// For example, a 5000-byte delta for 100000 bytes of content gives 0.05. It is
        		// stored as DELTA when 0.05 is within the minimum and 5000 is below any gzip size.
        		final double compressionRatio = ((double)deltaLength)/(double)content.length;
        		// If using delta compression sufficiently compresses the content
        		// (and compresses it more than gzip -- if gzip is in use), persist the delta
        		if((compressionRatio<=MINIMUM_DELTA_COMPRESSION_RATIO) && (gzippedBytes==null || deltaLength<gzippedBytes.length)) {
        			// Store the content
        			final InputStream din = delta.getDeltaInputStream();
        			try {
        				// Persisted with the base content id as parent, which readers later use to
        				// fetch the base and apply the delta.
        				persister.persistOrUpdate(din, deltaLength, baseContentId, lineDelimiter, contentHashCode, CompressionMethod.DELTA);
        			} finally {
        				din.close();
        			}
        			return;
        		}
        	} finally {
        	    if (delta != null) {
        	        // The delta's resources are released on every exit, including after a
        	        // successful persist and on exceptions.
        	        delta.dispose();
        	    }
        	}
        }

        // Final fallback. Gzip output that was smaller but missed the ratio is still preferred
        // over raw, and gzip output at least as large as the content gives way to raw bytes.
        if (gzippedBytes != null && gzippedBytes.length < length) {
            // GZIP compression only
            final ByteArrayInputStream gzippedStream = new ByteArrayInputStream(gzippedBytes);
            persister.persistOrUpdate(gzippedStream, gzippedBytes.length, null, lineDelimiter, contentHashCode, CompressionMethod.GZIP);
        } else {
            // Either this stream cannot be compressed or it is not desirable to do so.
            // Persist it uncompressed.
            final InputStream inputStream = new ByteArrayInputStream(content);
            persister.persistOrUpdate(inputStream,length,null, lineDelimiter, contentHashCode, CompressionMethod.RAW);
        }  
    }
    
    /**
     * We go through the trouble of nicely formatting the error message string for any IOException we see.
     * However, usually the only real useful information contained in the string is the absolute path, and 
     * the IOException doesn't contain any. So we might as well do all of the formatting here.
     */
    private File createTempContentFile() throws IOException, TeamRepositoryException {
        try {
            // Created in contentTempDir and not registered for deletion on exit. Callers delete it
            // in finally blocks, and periodicCleanup removes leftovers by age.
            return File.createTempFile(TEMP_CONTENT_FILE_PREFIX, "tmp", contentTempDir);
        } catch ( IOException e ) {
            // The IOException is wrapped with the directory's absolute path, because the exception
            // from createTempFile names no path.
            final String message = NLS.bind(Messages.getServerString("ContentService.FailedToCreateTemporaryFile"), contentTempDir.getAbsolutePath());
            throw new TeamRepositoryException( message, e );
        }
    }

    private void internalStoreContentFileBuffer(
    		final long length,
    		final StoredContent parentMetadata,
    		final HashComputingInputStream in,
    		final LineDelimiter lineDelimiter,
    		HashCode contentHashCode,
    		final IRepositoryDataMediator txMediator,
    		final StreamPersister persister
    ) throws IOException, TeamRepositoryException {
        // Streaming variant for content too large for memory. outputFile is created at most once
        // on any path and is deleted in the outer finally. out is closed in the inner finally if a
        // path leaves it open.
        File outputFile = null;
        // Starts as the hash stream. If gzip sampling runs it switches to the buffered wrapper,
        // because after reset the sampled bytes live in that wrapper's buffer.
        InputStream contentToPersist = in;
        try {
            FileOutputStream out = null;
            try {
                // If gzip compression is on, try to gzip compress the
                // incoming stream. If the gzip compression results in
                // enough savings, return without trying delta compression.
                if (this.USE_GZIP_COMPRESSION) {
                    // In order to be able to do the gzip compression first,
                    // and then do delta compression if the compression is
                    // not sufficient, we use a buffered input stream with
                    // a small buffer to allow us to scan a little ahead.
                    // This is necessary because the input stream
                    // can't be scanned ahead (no mark methods)
                    UnsynchronizedBufferedInputStream bufStream = 
                        new UnsynchronizedBufferedInputStream(in, getLengthForInitialCompress(length));
                    contentToPersist = bufStream;
                    // The decision rests on the leading sample only. On a good sample the whole
                    // stream is gzipped and stored without measuring the final ratio, and no delta
                    // is attempted.
                    if(shouldGZipCompressContent(bufStream, length)) {
                        // gzip compression was sufficient
                        // gzip to a temp file
                        outputFile = createTempContentFile();
                        out = new FileOutputStream( outputFile );
                        GZIPOutputStream gzOut = new GZIPOutputStream(out, SMALL_ENOUGH_TO_BUFFER_INMEMORY);
                        BytePump pump = new BytePump();
                        // The hash is read only after pumping, because the hash stream sees bytes
                        // as the buffer refills from it.
                        pump.pump(bufStream, gzOut, length);
                        if (contentHashCode == null) {
                            contentHashCode = new HashCode(in.getHash());
                        } else {
                            checkHashesMatch(contentHashCode, in);
                        }

                        // Closing gzOut writes the gzip trailer and closes the file stream, so
                        // outputFile.length() below is the complete stored size.
                        gzOut.close();
                        UUID deltaParent = null;
                        LineDelimiter actualLineDelimiter = lineDelimiter;
                        // Store the content
                        final InputStream gzippedStream = new FileInputStream(outputFile);
                        try {
                            persister.persistOrUpdate(gzippedStream, outputFile.length(), deltaParent, actualLineDelimiter, contentHashCode, CompressionMethod.GZIP);
                        } finally {
                            gzippedStream.close();
                        }
                        // Return without trying any kind of delta compression
                        // because gzip compression was sufficient
                        return;
                    }
                }
                // Delta path: the full content is copied to a temp file first, because
                // computeDelta needs random access to both the new and the base content.
                if(USE_DELTA_COMPRESSION && parentMetadata!=null && length>=MINIMUM_DELTA_COMPRESSION_SIZE) {
                    outputFile = createTempContentFile();
                    out = new FileOutputStream( outputFile );
                    // archive the incoming stream to a temporary random access file
                    final BytePump pump = new BytePump();
                    pump.pump(contentToPersist,out,length);
                    if (contentHashCode == null) {
                        contentHashCode = new HashCode(in.getHash());
                    } else {
                        checkHashesMatch(contentHashCode, in);
                    }
                    // Closed before FileContentSource reopens the file, so all bytes are flushed
                    // to disk.
                    out.close();
                    // extract the reference content
                    final UUID baseContentId;
                    if(parentMetadata.deltaParent()==null){
                        baseContentId = parentMetadata.uuid();
                    } else {
                        baseContentId = parentMetadata.deltaParent();
                    }
                    final RandomAccessContentExtractor rex =
                        newRandomAccessContentExtractor();
                    txMediator.readContent(baseContentId, rex);
                    final RandomAccessContentSource baseContentSource = rex.contentSource();
                    // using the reference content source and our current content,
                    // compute the delta content source
                    ContentStorageDelta delta = null;
                    try {
                        try {
                            // our current content
                            final RandomAccessContentSource newContentSource = new FileContentSource(outputFile, false);
                            try {
                                delta = ContentStorageDelta.computeDelta(baseContentSource,newContentSource,contentTempDir);
                            } finally {
                                newContentSource.close();
                            }
                        } finally {
                            baseContentSource.close();
                        }
                        // Retrieve the delta length
                        final long deltaLength = delta.getLength();
                        final double compressionRatio = ((double)deltaLength)/(double)length;
                        // If using delta compression sufficiently compresses the content (and compresses it more than gzip
                        // if gzip is in use, which we'll know if we get here), persist the delta
                        if(compressionRatio<=MINIMUM_DELTA_COMPRESSION_RATIO) {
                            final InputStream din = delta.getDeltaInputStream();
                            try {
                                persister.persistOrUpdate(din, deltaLength,
                                        baseContentId, lineDelimiter, contentHashCode, CompressionMethod.DELTA);
                            } finally {
                                din.close();
                            }
                            return;  //  Note that we return rather than break
                        }
                    } finally {
                        if (delta != null) {
                            delta.dispose();
                        }
                    }
                }

                // Raw fallback picks its source: the temp copy left by a delta attempt, a new temp
                // copy when the hash is still unknown and must exist before persisting, or
                // otherwise the live stream, whose hash is verified after persisting.
                final InputStream toStore;
                if (outputFile != null) {
                    toStore = new FileInputStream(outputFile);
                } else if (contentHashCode == null) {
                    outputFile = createTempContentFile();
                    out = new FileOutputStream(outputFile);
                    BytePump pump = new BytePump();
                    pump.pump(contentToPersist, out, length);
                    out.close();
                    contentHashCode = new HashCode(in.getHash());
                    toStore = new FileInputStream(outputFile);
                } else {
                    toStore = contentToPersist;
                }

                try {
                    // We are here because delta compression is off or because delta compression
                    // did not provide sufficient savings. In either case, we store the content
                    // uncompressed.
                    final UUID deltaParent = null;
                    final LineDelimiter actualLineDelimiter = lineDelimiter;

                    // The stored size is the declared length, because raw bytes are stored
                    // unchanged.
                    persister.persistOrUpdate(toStore, length, deltaParent, actualLineDelimiter, contentHashCode, CompressionMethod.RAW);
                } finally {
                    toStore.close();
                }
                // The live stream has been fully consumed by now, so the hash is final. On the
                // temp-file branches this compares the hash with itself.
                checkHashesMatch(contentHashCode, in);
            } finally {
                if(out != null) {
                    out.close();
                }
            }
        } finally {
            // Deleted after toStore and any gzip stream have been closed, so the file is not open
            // when it is deleted.
            if (outputFile != null) {
                //unconditional; this handles two cases
                // 1. A compressed version was written only to be used as input to ContentStorageDelta
                // 2. The content, for whatever reason cannot be delta compressed
                outputFile.delete();
            }
        }
    }
    
    private RandomAccessContentExtractor newRandomAccessContentExtractor() {
        // Passes the in-memory limits and compressionTempDir, the same parameters used for reading
        // delta bases both when storing and when uncompressing.
        return new RandomAccessContentExtractor(MAXIMUM_IN_MEMORY_SIZE,SMALL_ENOUGH_TO_BUFFER_INMEMORY, 
                compressionTempDir);
    }
    
    /**
     * Fetches into a stream-writing callback. postProcess turns "callback never invoked" into
     * ContentNotFound, which triggers the locator fallback. Any other failure propagates.
     */
    private void doRetrieveContent(final IContent content, final OutputStream outStream, 
            final IContentReadPermissionChecker contentReadPermissionChecker, final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        try {
            final ContentDirectToStream callback = new ContentDirectToStream( content, outStream, txMediator );
            txMediator.fetchContent( content.getContentId(), callback, contentReadPermissionChecker );
            callback.postProcess();
        } catch ( final ContentNotFound exp ) {
            doRetrieveContentFromLocator(content, outStream, exp);
        }
    }
    
    private void doRetrieveContentFromLocator(IContent content, OutputStream output, ContentNotFound notFound) throws TeamRepositoryException {
        // Copied to a local once, so a concurrent setContentLocator cannot change the locator
        // between the null check and its use.
        final IContentLocator locator = this.contentLocator;
        if( locator != null ) {
            final String contentId = content.getContentId().getUuidValue();
            try {
                if( locator.contentExists(contentId) ) {
                    final InputStream input = locator.getInputStream(contentId);
                    try {
                        final BytePump pump = new BytePump();
                        // A length of -1 is passed, and the stream is then closed in finally
                        // whether or not pumping succeeds.
                        pump.pump( input, output, -1 );
                    } finally {
                        input.close();
                    }
                    return;
                }
            } catch ( final IOException exp ) {
                throw new TeamRepositoryException(
                    NLS.bind(Messages.getServerString( "ContentService.FailedToRetrieveContentFromLocator" ), contentId),
                    exp );
            }
        }
        // throw back the original exception from the database
        throw notFound;
    }
    
    /**
     * Cleans up rogue temporary files from lots of sources like crashed servers. This is somewhat less than
     * elegant. However, unless we want to run a process for scanning the file system and kill files
     * whose file handles are still valid (let your imagination run free) then at the very least
     * this approach is an ok way of cleaning up misc. garbage.
     *
     */
    private void cleanupIfNecessary() {

        // Only the check and timestamp update are under the lock; the file scan runs outside it.
        // Each period therefore triggers at most one sweep, and other callers do not wait on file
        // I/O.
        boolean runCleanup = false;
        long interval = 0;
        synchronized(transientStorageDir){
            final long currentTime = System.currentTimeMillis();
            // With a period of 30 this compares against 30000 ms. The first sweep happens no
            // sooner than one period after initialize set lastCleanupTime.
            if(currentTime-lastCleanupTime > (CLEANUP_PERIOD*1000)){
                runCleanup = true;
                interval = currentTime - lastCleanupTime;
                // The timestamp is reset before the sweep starts, so a concurrent caller sees the
                // new time and skips.
                lastCleanupTime = System.currentTimeMillis();
            }
        }
        if(runCleanup){
            getLog().debug(NLS.bind("###  Cleanup triggered after {0} ms", Long.valueOf(interval)));
            periodicCleanup();
        }
    }

    /**
     * Deletes every entry in both working directories whose last-modified time is older than the
     * lifespan. For example, a lifespan of 3600 removes anything untouched for over an hour. A
     * null listing, meaning the directory could not be read, is only logged.
     */
    private void periodicCleanup() {
        // Grab the file listing from the content temp directory
        final String[] unclaimedContentTempFiles = contentTempDir.list();
        if ( unclaimedContentTempFiles != null ) {
            // For each temp file, check its last-modified time and delete it if it's too old
            for(int i=0; i < unclaimedContentTempFiles.length; ++i){
                final String tmpFileName = unclaimedContentTempFiles[i];
                final File tmpFile = new File(contentTempDir, tmpFileName);
                // lastModified is 0 for a file that has vanished, so such an entry counts as old
                // and the delete attempt simply fails.
                final long creationTime = tmpFile.lastModified();
                if(System.currentTimeMillis()-creationTime > (MAX_TMPFILE_LIFESPAN*1000)){
                    // The result of delete is ignored; an undeletable file is retried on the next
                    // sweep.
                    tmpFile.delete();
                }
            }
        } else {
            final String pattern = Messages.getServerString("ContentService.FailedToAccessContentTempDir");
            final String path = contentTempDir.getAbsolutePath();
            final String message = NLS.bind(pattern, path);
            getLog().warn(message);
        }
        
        // The compression directory is swept the same way, with the same lifespan.
        final String[] lingeringCompressionFiles = compressionTempDir.list();
        if( lingeringCompressionFiles != null ) {
	        for(int i=0; i < lingeringCompressionFiles.length; ++i){
	        	final String tmpFileName = lingeringCompressionFiles[i];
	        	final File tmpFile = new File( compressionTempDir, tmpFileName );
	        	final long creationTime = tmpFile.lastModified();
	        	// older than MAX_TMPFILE_LIFESPAN seconds: delete it
	        	if(System.currentTimeMillis()-creationTime > (MAX_TMPFILE_LIFESPAN*1000)){
	        		tmpFile.delete();
	        	}
	        }
        } else {
            final String pattern = Messages.getServerString("ContentService.FailedToAccessCompressionTempDir");
            final String path = compressionTempDir.getAbsolutePath();
            final String message = NLS.bind(pattern, path);
        	getLog().warn(message);
        }
    }

    /**
     * Persists the content referenced by an item. In normal mode the content was uploaded earlier
     * and is only claimed with the flag false. In import mode, content absent from the database is
     * loaded from the locator and stored already claimed; content that exists is claimed with the
     * flag true.
     */
    public void internalPersistAndMaybeCompressStoredContent( final IItem item, final Content content,
            final IRepositoryDataMediator txMediator ) throws TeamRepositoryException {

        if(!inImportMode){
            txMediator.claimOrConfirmContent((Item) item, content, false);
        } else {
            // Only import mode triggers cleanup here; the normal path goes straight to claiming.
            cleanupIfNecessary();

            final UUID contentId = content.getContentId();
            if( !txMediator.contentExists(contentId) ) {
                try {
                    final IContentLocator locator = contentLocator;
                    if( locator == null ) {
                        // Reaching here means import mode with no locator, so missing content
                        // cannot be recovered and the transaction fails.
                        final String message = String.format(
                                "The content service could not find the %s content in the DB, and no content locator ", contentId);
                        throw new TeamRepositoryException( message );
                    } else {
                        if( !locator.contentExists(contentId.getUuidValue()) ) {
                            throw new TeamRepositoryException(
                                    String.format("Transient stored content not found: %s", contentId));
                        } else {
                            // proceed with persisting
                            final InputStream in = locator.getInputStream(contentId.getUuidValue());
                            try {
                                // Re-runs the full store pipeline with the Content's own length,
                                // delimiter, predecessor, encoding and raw hash. The stream is
                                // therefore verified against the recorded hash, and it may be gzip
                                // or delta compressed.
                                internalStoreContent(content.getContentLength(),
                                        content.getLineDelimiter(), content.getDeltaPredecessor(), in,
                                        content.getCharacterEncoding(), content.getRawHashCode(), txMediator, new StreamPersisterInsert() {
                                            public void persistOrUpdate(InputStream in, long compressedSize, UUID deltaParent, LineDelimiter actualLineDelimiter, HashCode contentHashCode, CompressionMethod method) throws IOException, TeamRepositoryException {
                                                // Unlike uploads, this row is created claimed, with
                                                // the item as owner and the item type's database id.
                                                StoredContent storedContent = new StoredContent(
                                                        contentId,
                                                        true,
                                                        item.getItemId(),
                                                        ItemTypesToDBIDs.INSTANCE.getDBID(item.getItemType()).intValue(),
                                                        in,
                                                        content.getContentLength(),
                                                        compressedSize,
                                                        content.getContentType(),
                                                        actualLineDelimiter,
                                                        null,
                                                        deltaParent,
                                                        method,
                                                        contentHashCode,
                                                        content.getCharacterEncoding());

                                                txMediator.saveContent(storedContent);
                                            }
                                });
                            } finally {
                                // The locator stream is closed here regardless of outcome, because
                                // internalStoreContent does not close its input.
                                in.close();
                            }
                        }
                    }
                } catch ( final IOException e ) {
                    throw new TeamRepositoryException(
                            Messages.getServerString("ContentService.IOExceptionPersistingContent"), e);
                }
            } else {
                // Claim the content
                txMediator.claimOrConfirmContent((Item) item, content, true);
            }
        }
    }
    
            
	//
    //  content calls
    //
    
    /**
     * Gets an input stream and reports the size in a bean
     */
    public TeamContent get( final String uri) throws IOException, TeamRepositoryException{
    	// Returns a TeamContent whose stream the caller owns. When the bytes were spooled to a
    	// file, closing that stream deletes the file.
    	cleanupIfNecessary();
       
    	// The URI is parsed as a UUID.
    	final UUID uuid = UUID.valueOf(uri);
        
        IRepositoryRunnable<StoredContent> block = new IRepositoryRunnable<StoredContent>() {
            public StoredContent run( IRepositoryDataMediator txMediator ) throws TeamRepositoryException{
                return internalDoGetContent(uuid, txMediator);
            }
        };

        try{
            // internalDoGetContent materializes the bytes in memory or in a temp file inside the
            // transaction, so the returned stream stays readable after the transaction ends.
            final StoredContent content = getInternalTransactionService().runReadUncommittedTransaction(block);
            return
                new TeamContent().setContentId(uuid).setInputStream(content.contentStream())
                        .setSize((int)content.size()).setLineDelimiter(content.lineDelimiter())
                        .setPredecessorContentId(content.deltaParent()).setLastModified(content.lastModified())
                        .setContentHashCode(content.contentHashCode()).setMediaType(content.mimeType())
                        .setCharacterEncoding(content.characterEncoding());
        } catch(InternalRepositoryException e){
            // Both repository exception types are turned into IOException with the cause attached,
            // so callers see a single checked type.
            final IOException ex = new IOException(Messages.getServerString("ContentService.IOExceptionReadingContent"));
            ex.initCause(e);
            throw ex;
        } catch(TeamRepositoryException e){
            final IOException ex = new IOException(Messages.getServerString("ContentService.RepositoryExceptionReadingContent"));
            ex.initCause(e);
            throw ex;
        }
    }
    
    /**
     * Returns content information to a receiver. This is exposed via an IDirectWritingContentService
     * so the receiver usually writes this out to HTTP, although it could do pretty much anything. 
     */
    public void getWithReceiver(final String uri, 
            final IDirectWritingContentService.ITeamContentReceiver receiver) throws IOException, TeamRepositoryException{
        // Reads under the repository checker.
        doGetWithReceiver(uri, receiver, false);
    }
    
    public void getWithReceiverApplicationManaged( final String uri, final IDirectWritingContentService.ITeamContentReceiver receiver )
                throws IOException, TeamRepositoryException{
        // Reads under the application-managed checker.
        doGetWithReceiver(uri, receiver, true);
    }
    
    /**
     * Streams content to a receiver inside a read-uncommitted transaction without spooling. Delta
     * content is undeltaed through a second fetch of its base, and other content is passed on with
     * its stored stream. There is no locator fallback; a missing id surfaces as an IOException
     * wrapping ContentNotFound.
     */
    public void doGetWithReceiver( final String uri, 
            final IDirectWritingContentService.ITeamContentReceiver receiver, final boolean isApplicationManaged ) 
                    throws IOException, TeamRepositoryException{
        cleanupIfNecessary();
        
        final UUID uuid = UUID.valueOf(uri);

        IRepositoryRunnable<Object> block = new IRepositoryRunnable<Object>(){
            public Object run( IRepositoryDataMediator txMediator ) throws TeamRepositoryException {

                AbstractContentReceiver callback = new AbstractContentReceiver( uuid, txMediator ){
                    public void dispose() {
                    }
                    
                    public void receiveContent( final StoredContent content ) throws InternalRepositoryException {
                        // Records metadata before any work, so postProcess can tell that the fetch
                        // found the row.
                        setMetadata( content );
                        try {
                            // the following lines are duplicative to the TeamContent setting below, which needs to be
                            // fixed so that this code is not needed
                            if( content.compressionMethod() == CompressionMethod.DELTA ){
                                // Delta content is handed to UndeltaStreamReceiver, which builds
                                // the same TeamContent fields around an undeltaing stream.
                                uncompressToCallback( receiver, contentMediator, content );
                                return;
                            } //else
                            
                            InputStream in = content.contentStream();
                            // A null stored stream becomes an empty stream, so the receiver always
                            // gets a non-null input.
                            if(in==null){
                                in = new ByteArrayInputStream(new byte[0]);
                            }
                              
                            final TeamContent result =
                                new TeamContent().setContentId(content.uuid()).setSize((int)content.size())
                                        .setContentType(SecurityHelper.getContentTypeForUntrustedRequest(content.mimeType()))
                                        .setLineDelimiter(content.lineDelimiter())
                                        .setPredecessorContentId(content.deltaParent())
                                        .setLastModified(content.lastModified())
                                        .setContentHashCode(content.contentHashCode()).setInputStream(in);
                            receiver.receiveContent(result);
                        } catch (IOException e) {
                            throw new InternalRepositoryException(NLS.bind(Messages.getServerString("ContentService.FailedToMoveOutputStream"), content.toString()), e);
                        }
                    }
                };
                IContentReadPermissionChecker checker = null;
                
                // The checker is created inside the transaction, after the callback is built, and
                // governs the fetch below.
                if( isApplicationManaged ){   
                    checker = createAppManagedContentReadAccessChecker();
                } else {
                    checker = createRepoContentReadAccessChecker();
                }

                txMediator.fetchContent( uuid, callback, checker );
                // Throws ContentNotFound if the mediator never invoked the callback.
                callback.postProcess();
                return null;           
             }
         };
             
        // Fetch the content (possibly using the transient fallback facility)
        // and eventually set the input stream and content description
        try{
            getInternalTransactionService().runReadUncommittedTransaction(block);
        } catch(InternalRepositoryException e){
            final IOException ex = new IOException(Messages.getServerString("ContentService.IOExceptionReadingContent"));
            ex.initCause(e);
            throw ex;
        } catch(TeamRepositoryException e){
            final IOException ex = new IOException(Messages.getServerString("ContentService.RepositoryExceptionReadingContent"));
            ex.initCause(e);
            throw ex;
        }
    }
    
    private IContentReadPermissionChecker createRepoContentReadAccessChecker(){            
        // Repository checker; it also needs the transaction service, unlike the
        // application-managed checker.
        return new RepoContentReadAccessChecker(
                getReadOnlyContextManagerService(), getInternalTransactionService());
    }
    
    private IContentReadPermissionChecker createAppManagedContentReadAccessChecker( ){           
        return new AppManagedContentReadAccessChecker(getReadOnlyContextManagerService());
    }
          
    
    /**
     * Always inserts a new unclaimed row under the caller's content id. Validation matches
     * checkContentParameters, except that only a null encoding is rejected with a delimiter and a
     * blank encoding passes. Whatever the outcome, the rest of the input is drained and closed.
     */
    public void put(final TeamContent teamContent) throws IOException, TeamRepositoryException{
            // TODO does not support Application managed content yet, move it up to
            // IDirectWritingContentService

        boolean fault = true;
        if(teamContent == null){
            throw new IllegalArgumentException();
        }
        final InputStream inputStream = teamContent.getInputStream();
        if(inputStream == null){
            throw new IllegalArgumentException(INPUT_STREAM_IS_NULL_ERROR);
        }
        try{

            final String mediaType = teamContent.getMediaType();
            final String encoding = teamContent.getCharacterEncoding();
            final UUID contentId = teamContent.getContentId();
            final UUID parentId = teamContent.getPredecessorContentId();
            final LineDelimiter lineDelimiter = teamContent.getLineDelimiter();
            final HashCode contentHashCode = teamContent.getContentHashCode();
            final long length = teamContent.getSize();
            // put has no update mode; an existing id is passed to the mediator's saveContent as an
            // insert.
            final boolean isUpdate = false;

            if(mediaType == null){
                throw new IllegalArgumentException(MEDIA_TYPE_IS_NULL_ERROR);
            }
            if(lineDelimiter != LineDelimiter.LINE_DELIMITER_NONE
                    && lineDelimiter != LineDelimiter.LINE_DELIMITER_PLATFORM
                    && lineDelimiter != LineDelimiter.LINE_DELIMITER_LF
                    && lineDelimiter != LineDelimiter.LINE_DELIMITER_CRLF
                    && lineDelimiter != LineDelimiter.LINE_DELIMITER_CR){
                throw new IllegalArgumentException();
            }
            // For example, delimiter CRLF with a null encoding fails here, while NONE with a null
            // encoding is accepted.
            if(lineDelimiter != LineDelimiter.LINE_DELIMITER_NONE && encoding == null){
                throw new IllegalArgumentException("Character encoding is required when line delimiter management is requested");
            }
            if(length < 0){
                throw new IllegalArgumentException(LENGTH_IS_NEGATIVE_ERROR);
            }

            // A hash is always required here, even without delimiter handling, so the stored
            // content is always checked against a hash supplied by the caller.
            if(contentHashCode == null){
                throw new IllegalArgumentException();
            }

            doPut(mediaType, encoding, lineDelimiter, contentId, parentId, inputStream, length,
                    contentHashCode, isUpdate);
            
            // Set only after doPut returns normally; it decides below whether a drain failure may
            // surface.
            fault = false;
        }finally{
            // Draining consumes any bytes doPut left unread before the stream is closed.
            final byte[] bytes = new byte[4096];
            try{
                try{
                    // drain the remaining input
                    while(inputStream.read(bytes)>-1){
                        
                    }
                }finally{
                    inputStream.close();
                }
            }catch(IOException iox){
                //ignored
            }catch(RuntimeException re){
                // Runtime errors while draining surface only after a successful put, so a put
                // failure is never replaced by a drain error.
                if(!fault){
                    throw re;
                }
            }
                        
        }
    }
    
    private void uncompressToChannel(FileChannel channel, IRepositoryDataMediator contentMediator, StoredContent content) throws IOException, InternalRepositoryException, FileNotFoundException {
        // Writes start at the channel's current position. ContentToTemp calls this on a freshly
        // opened channel and rewinds it afterwards.
        OutputStream out = Channels.newOutputStream(channel);
        uncompressToStream(out, contentMediator, content);
    }

    /**
     * Rebuilds delta-stored content into out. It fetches the delta base through the mediator with
     * DeltaUncompressContent, which applies this content's delta stream to the base. The
     * repository checker governs the base fetch.
     */
    private void uncompressToStream(final OutputStream out, final IRepositoryDataMediator contentMediator, final StoredContent content)
    		throws IOException, InternalRepositoryException, FileNotFoundException {
	    if(out == null){
	    	throw new IllegalArgumentException( OUTPUT_STREAM_IS_NULL_ERROR );
	    }
	    
        if( content.compressionMethod() != CompressionMethod.DELTA ){
            throw new IllegalArgumentException("Content was not stored delta compressed");
        }
        if(content.deltaParent() == null){
            throw new IllegalArgumentException("Delta parent of content is null");
        }
		try {
			final DeltaUncompressContent undeltaCallback 
			    = new DeltaUncompressContent(content.deltaParent(), content.contentStream(), out);
			final IContentReadPermissionChecker checker = createRepoContentReadAccessChecker();
			// The base must exist; postProcess throws ContentNotFound if the mediator never
			// delivered it.
			contentMediator.fetchContent(content.deltaParent(), undeltaCallback, checker);
			undeltaCallback.postProcess();
		} catch (TeamRepositoryException tre) {
			// Checked repository exceptions are wrapped as InternalRepositoryException, the only
			// type the receiver callbacks may throw.
			throw new InternalRepositoryException(tre);
		}
	}
    
    /**
     * Receiver counterpart of uncompressToStream. UndeltaStreamReceiver hands the receiver a
     * stream that undeltas against the base while the base source is still open.
     */
    private void uncompressToCallback(final IDirectWritingContentService.ITeamContentReceiver receiver, final IRepositoryDataMediator contentMediator, final StoredContent content) throws InternalRepositoryException {
        if( content.compressionMethod() != CompressionMethod.DELTA ){
            throw new IllegalArgumentException("Content was not stored delta compressed");
        }
        if(content.deltaParent() == null){
            throw new IllegalArgumentException("Delta parent of content is null");
        }
        try {
            final UndeltaStreamReceiver undeltaCallback 
                = new UndeltaStreamReceiver(content, receiver);
            final IContentReadPermissionChecker checker = createRepoContentReadAccessChecker();
            contentMediator.fetchContent(content.deltaParent(), undeltaCallback, checker);
            undeltaCallback.postProcess();
        } catch (TeamRepositoryException tre) {
            throw new InternalRepositoryException(tre);
        }
    }
    
    private void saveContentToChannel(final StoredContent content, final FileChannel channel) throws IOException {
        // Copies exactly size bytes to position 0. For example, size 1000 with only 900 copied
        // raises the "failed to be copied" message, listing the expected size, the actual size and
        // the content description.
        final long size = content.size();
        final ReadableByteChannel inputChannel = Channels.newChannel(content.contentStream());
        try {
            long copied = channel.transferFrom(inputChannel, 0, size);
            if (copied != size) {
                final String message;
                if (copied < size) {
                    message = Messages.getServerString("ContentService.FullContentFailedToBeCopied");
                } else {
                    message = Messages.getServerString("ContentService.ContentWasLargerThanExpected");
                }
                final StringBuilder builder = new StringBuilder();
                builder.append(message);
                builder.append("\n\t");
                builder.append(NLS.bind(Messages.getServerString("_NoId.ContentService.Expected"), Long.valueOf(size)));
                builder.append("\n\t");
                builder.append(NLS.bind(Messages.getServerString("_NoId.ContentService.Actual"), Long.valueOf(copied)));
                builder.append("\n\t");
                builder.append(NLS.bind(Messages.getServerString("_NoId.ContentService.ContentInfo"), content.toString()));
                throw new IOException(builder.toString());
            }
        } finally {
            // Only the wrapping channel is closed here; closing it also closes the content's
            // stream.
            inputChannel.close();
        }
    }

        
	/**
	 * Entry point that walks the item's EMF containment tree, persisting every Content it holds.
	 */
	public void saveAllContent(Item item, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
	    final EObject eitem = (EObject) item;
	    saveAllContent(item, eitem, txMediator);
	}
    
    private void saveAllContent(Item item, EObject currentChild,  IRepositoryDataMediator txMediator) throws TeamRepositoryException{
        
        
        // Only containment references that are set are visited. Many-valued references are
        // iterated element by element, and a null single value is skipped.
        List<EReference> features = currentChild.eClass().getEAllReferences();
        
        List<?> values = null;
        for(int i=0; i<features.size(); i++){
            EReference reference = (EReference)features.get(i);
            if(reference.isContainment()){
                if(currentChild.eIsSet(reference)){
                    final Object value = currentChild.eGet(reference);
                    // Decided per reference from its target class, so every element of a
                    // many-valued content reference is saved and every element of any other
                    // reference is recursed into.
                    final boolean isContent = ItemUtil.getTargetClassIfFacade( reference ) == CONTENT;
                    if(reference.isMany()){
                        values = (List<?>)value; 
                        for(int j=0; j<values.size(); j++) {
                            if( isContent ) {
                                saveContent( item, (Content) values.get(j), txMediator);
                            } else {
                                saveAllContent(item, (EObject)values.get(j), txMediator);
                            }
                        }
                    } else {
                        if( value != null ) {
                            if( isContent ) {
                                saveContent( item, (Content) value, txMediator);
                            } else {
                                saveAllContent(item, (EObject)value, txMediator);
                            }
                        }
                    } 
                }
    	    } 
        }
    }  
    
    /**
     * Simple items may not carry content with a delta predecessor; violating this throws before
     * anything is persisted.
     */
    private void saveContent(IItem item, final Content content, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Check if the content has an invalid predecessor
        if(item.isSimple() && content.getDeltaPredecessor() != null) {
            throw new IllegalArgumentException("Predecessor must be null for SimpleItems");
        }
        internalPersistAndMaybeCompressStoredContent(item, content, txMediator);
    }

    private StoredContent internalDoGetContent(final UUID contentID, final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // A null tmpFile lets ContentToTemp create its own file in compressionTempDir when the
        // content is too large for memory.
        final ContentToTemp callback = new ContentToTemp( contentID, null, txMediator );
        InputStream in = null;
        try {
            final IContentReadPermissionChecker checker =  createRepoContentReadAccessChecker();
            txMediator.fetchContent( contentID, callback, checker );
            callback.postProcess();
            StoredContent content = callback.getMetadata();
            in = callback.releaseInputStream();
            // Rebuilds the metadata around the released stream. GZIP is reported as RAW to match
            // the uncompressed stream ContentToTemp produces, and other methods pass through
            // unchanged.
            content = new StoredContent( 
                content.uuid(),
                content.isClaimed(),
                content.ownerItemId(),
                content.ownerItemTypeDBId(),
                in,
                content.size(),
                content.storedSize(),
                content.mimeType(),
                content.lineDelimiter(),
                content.lastModified(),
                content.deltaParent(),
                content.compressionMethod() == CompressionMethod.GZIP ? CompressionMethod.RAW : content.compressionMethod(),
                content.contentHashCode(),
                content.characterEncoding() );

            in = null;
                      
            // Ownership of the stream has moved into the returned StoredContent, and in was
            // cleared above so the finally block does not close it. dispose closes only a stream
            // that was never released.
            return content;
        } finally {
            try {
                if( in != null ) {
                    in.close();
                }
            } catch ( final IOException e ) {
                // Just eat the exception
            } finally {
                callback.dispose();
            }
        }
    }
    
    /**
     * Compares content bytes, not ids. Equal ids return true without a fetch, and differing sizes
     * return false after both contents have been fetched.
     */
    public boolean areContentBytesIdentical( final UUID content1, final UUID content2 ) throws TeamRepositoryException{
        
        if( content1 == null || content2 == null ) {
            throw new IllegalArgumentException("Content id arguments must not be null");
        }
        if( content1.equals( content2 ) ) {
            return true;
        }
        
        final IRepositoryRunnable<Boolean> block = new IRepositoryRunnable<Boolean>(){

            public Boolean run( final IRepositoryDataMediator txMediator ) throws TeamRepositoryException{
                StoredContent sc1 = null;
                StoredContent sc2 = null;
                InputStream in1 = null;
                InputStream in2 = null;
                try{
                    try{
                        // Each content is materialized in memory or a temp file; both streams are
                        // closed in finally, which for file-backed streams deletes the spill
                        // files.
                        sc1 = internalDoGetContent( content1, txMediator );
                        in1 = sc1.contentStream();
                        sc2 = internalDoGetContent( content2, txMediator );
                        in2 = sc2.contentStream();
                        if( sc1.size() != sc2.size() ) {
                            return Boolean.FALSE;
                        }
                        final byte[] buffer1 = new byte[4096];
                        final byte[] buffer2 = new byte[buffer1.length];
                        while( true ) {
                            final int size1 = in1.read( buffer1 );
                            // use a minimum size to detect end of File on s2 if end of File on s1
                            final int size2 = in2.read( buffer2, 0, size1 > 0 ? size1 : 1 );
                            // Both at end together means every chunk matched, so the contents are
                            // identical.
                            if( size1 == -1 && size2 == -1 ) {
                                return Boolean.TRUE;
                            }
                            if( size2 != size1 ) {
                                return Boolean.FALSE;
                            }
                            // buffers are bigger than size1 and contain the same bytes
                            for( int ndx = 0; ndx < size1; ndx++ ) {
                                if( buffer1[ndx] != buffer2[ndx] ) {
                                    return Boolean.FALSE;
                                }
                            }
                        }
                    }finally{
                        try{
                            if( in1 != null ) {
                                in1.close();
                            }
                        }finally{                            
                            if( in2 != null ) {
                                in2.close();
                            }
                        }
                    }
                }catch(IOException ex){
                    // I/O failures are wrapped unchecked so that they leave the transaction
                    // runnable.
                    throw new InternalRepositoryException(ex);
                }
            }
        };
        
        IInternalTransactionService svc = getInternalTransactionService();
        return svc.runReadUncommittedTransaction( block ).booleanValue();
    }
    
	
	
	/**
	 * Builds a descriptor by fetching the whole content through internalDoGetContent. The
	 * materialized stream is then closed, which deletes any temp file, and only the metadata is
	 * kept.
	 */
	public IContent fetchContentDescriptor(UUID contentID) throws TeamRepositoryException {

		IRepositoryRunnable<StoredContent> block = new IRepositoryRunnable(){
            public StoredContent run( IRepositoryDataMediator txMediator ) throws TeamRepositoryException{
                return internalDoGetContent(contentID, txMediator);
            }
        };	
		
		IContent content = null;
		StoredContent sc = getInternalTransactionService().runReadUncommittedTransaction(block);
		// A null StoredContent gives a null descriptor rather than an exception.
		if (sc != null) {		
		    try {
		        content = convertToContent(sc);
		    } finally {
		        InputStream in = sc.contentStream();
		        if (in != null) {
		            try {
		                in.close();
		            } catch (IOException e) {
		            }
		        }
		    }
		}		
		return content;
		
	}

	
	/**
	 * Copies the stored metadata into a new model object. The checksum is the recorded raw hash,
	 * so delta-stored content needs no base fetch.
	 */
	private IContent convertToContent(StoredContent sc) {
		Content content = RepositoryFactory.eINSTANCE.createContent();
		content.setContentId(sc.uuid());
		content.setCharacterEncoding(sc.characterEncoding());
		content.setContentLength(sc.size());
		content.setDeltaPredecessor(sc.deltaParent());
		content.setContentType(sc.mimeType());
		content.setLineDelimiter(sc.lineDelimiter());
		// to avoid delta resolution, always return raw hash.
		content.setChecksum(sc.contentHashCode().getValue());
		return content;
	}
	

	/**
	 * Asks the mediator whether a row exists; the locator is not consulted.
	 */
	public boolean contentExists(final UUID contentId) throws TeamRepositoryException {
		
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run( IRepositoryDataMediator txMediator ) throws TeamRepositoryException {
				return txMediator.contentExists(contentId);
			}	
		};
	
		Object finalResult = getInternalTransactionService().runInTransaction(true, block);
		return ((Boolean)finalResult).booleanValue();	
	}


    /**
     * Receives the delta parent content and applies the delta stream to it,
     * writing the uncompressed content to an output stream.
     */
    private class DeltaUncompressContent extends AbstractContentReceiver {
 
        /**
         * Delta stream of the content being rebuilt; the base arrives through receiveContent.
         */
        private InputStream deltaStream;
        
        private OutputStream out;

        public DeltaUncompressContent(UUID parentId, InputStream deltaStream, OutputStream out) {
            // The base id is what the mediator fetches. No mediator is kept, because applying the
            // delta needs no further fetches.
            super( parentId, null );
            this.deltaStream = deltaStream;
            this.out = out;
        }

        public void dispose() {
            // Nothing to do
        }

        /**
         * Materializes the base into a random-access source and applies the delta stream to it,
         * writing the rebuilt bytes to out. The base source is closed afterwards even if apply
         * fails.
         */
        public void receiveContent( StoredContent parentContent ) throws InternalRepositoryException {
            setMetadata( parentContent );
            if(deltaStream == null) {
                throw new InternalRepositoryException("Delta cannot be null");
            }
            if(out == null) {
                throw new InternalRepositoryException("Output stream cannot be null for uncompressing delta");
            }
            if(parentContent == null){
                throw new InternalRepositoryException("Delta parent cannot be null");                
            }
            try {
                final RandomAccessContentExtractor rex =
                    newRandomAccessContentExtractor();
                // The extractor's limits decide whether the base is held in memory or spilled to
                // compressionTempDir.
                rex.extract(parentContent);
                final RandomAccessContentSource parentSource = rex.contentSource();
                try {
                    ContentStorageDelta.apply(parentSource, deltaStream, out);
                } finally {
                    parentSource.close();
                }
            } catch ( IOException ioexc ) {
            	throw new InternalRepositoryException( 
            			Messages.getServerString("ContentService.FailedToInflateCompressedContent"), ioexc);
            }
        }
    }
    
    /**
     * Receives the delta base and hands the outer receiver a TeamContent describing the
     * delta-stored content, whose stream rebuilds the bytes from the base and the stored delta.
     * The base source is closed as soon as receiver.receiveContent returns.
     */
    private class UndeltaStreamReceiver extends AbstractContentReceiver  {
 
        private IDirectWritingContentService.ITeamContentReceiver receiver;
        private StoredContent content;

        public UndeltaStreamReceiver(
                final StoredContent content, final IDirectWritingContentService.ITeamContentReceiver receiver
                ) throws InternalRepositoryException {
            // Fetches the base, so the id checked by postProcess is the base id rather than the
            // content id.
            super( content.deltaParent(), null );
            if(receiver == null) {
                throw new InternalRepositoryException("Receiver cannot be null");
            }
            this.receiver = receiver;
            this.content = content;
        }

        public void dispose() {

        }

        public void receiveContent( final StoredContent parentContent ) throws InternalRepositoryException {
            // Metadata recorded is the base's, while the TeamContent below describes the content
            // being rebuilt.
            setMetadata( parentContent );
            if(parentContent == null){
                throw new InternalRepositoryException("Delta parent cannot be null");                
            }
            try {
                final RandomAccessContentExtractor rex =
                    newRandomAccessContentExtractor();
                rex.extract(parentContent);
                final RandomAccessContentSource parentSource = rex.contentSource();

                try{
                    final InputStream in =
                        ContentStorageDelta.getUncompressedStream(parentSource, content.contentStream());
                    final TeamContent result =
                        new TeamContent().setContentId(content.uuid()).setSize((int)content.size())
                                .setContentType(SecurityHelper.getContentTypeForUntrustedRequest(content.mimeType()))
                                .setLineDelimiter(content.lineDelimiter())
                                .setPredecessorContentId(content.deltaParent())
                                .setLastModified(content.lastModified())
                                .setContentHashCode(content.contentHashCode()).setInputStream(in);
                    receiver.receiveContent(result);
                }finally{
                    parentSource.close();
                }
                
            } catch ( IOException ioexc ) {
                throw new InternalRepositoryException( 
                        Messages.getServerString("ContentService.FailedToInflateCompressedContent"), ioexc);
            }
        }
    }
   
    
    /**
     * Class that wraps a correctly configured IRepositoryDataMediator.IContentReceiver
     * so that prior to the stream being called we can determine if a requested content
     * if found or not.
     */
    private abstract class AbstractContentReceiver implements IRepositoryDataMediator.IContentReceiver {
        
        /**
         * Id reported in ContentNotFound when the mediator never delivers content; for delta
         * receivers this is the base id.
         */
        protected final UUID contentId;
        /**
         * Null until the mediator delivers a row. It doubles as the "found" flag for postProcess
         * and as the guard against a second delivery.
         */
        protected StoredContent fetchedContent = null;
        /**
         * Used by subclasses to fetch a delta base; null for the delta receivers, which do no
         * further fetching.
         */
        protected final IRepositoryDataMediator contentMediator;

        public AbstractContentReceiver( final UUID contentId, final IRepositoryDataMediator contentMediator ){
            this.contentId = contentId;
            this.contentMediator = contentMediator;
        }
        
        public AbstractContentReceiver( final IContent content, final IRepositoryDataMediator contentMediator ){
            this.contentId = content.getContentId();
            this.contentMediator = contentMediator;
        }
        
        /**
         * Throws ContentNotFound if set was never called.
         */
        public void postProcess() throws ContentNotFound, InternalRepositoryException{
            // Must be called after fetchContent returns, because the mediator signals absence only
            // by never invoking the callback.
            if( fetchedContent == null ) {
                throw new ContentNotFound(contentId);
            }
        }

        /**
         * Sets the metadata from the original saved content, if you are messing with fetched content that's
         * delta compressed, you might need this
         */
        protected void setMetadata( final StoredContent original ) throws InternalRepositoryException {
            // A receiver accepts one content only; a second call throws.
            if( fetchedContent != null ) {
                throw new InternalRepositoryException( "Already fetched content" );
            } 
            // The metadata is cloned, so later changes to the mediator's object do not affect what
            // getMetadata returns.
            fetchedContent = original.clone();
        }
        
        public StoredContent getMetadata() {
            return fetchedContent;
        }
        
        public abstract void dispose();
    }

    /**
     * Callback for GetContent; writes out the received content directly to an output stream
     */
    private class ContentDirectToStream extends AbstractContentReceiver implements IRepositoryDataMediator.IContentReceiver {

        /**
         * Owned by the caller; doRetrieveContent closes it, not this callback.
         */
        private final OutputStream output;
        
        public ContentDirectToStream( final UUID contentId, final OutputStream output, final IRepositoryDataMediator contentMediator ) {
            super(contentId, contentMediator);
            this.output = output;
        }

        public ContentDirectToStream( final IContent content, final OutputStream output, final IRepositoryDataMediator contentMediator ) {
            super(content, contentMediator);
            this.output = output;
        }

        /**
         * Delta content is rebuilt through a nested fetch of its base. Other content is pumped by
         * BytePump.pumpFromContent, which receives the StoredContent itself.
         */
        public void receiveContent( final StoredContent content ) throws InternalRepositoryException {
            setMetadata(content);
            try {
                if( content.compressionMethod() == CompressionMethod.DELTA ){
                    uncompressToStream( output, contentMediator, content );
                } else {
                    final BytePump pump = new BytePump();
                    pump.pumpFromContent( content, output );
                }
                return;
            } catch (IOException e) {
                throw new InternalRepositoryException(NLS.bind(Messages.getServerString("ContentService.FailedToMoveOutputStream"), content.toString()), e);
            }
        }

        public void dispose() {
            //nothing to do here
        }
    }
    
    /**
     * Callback for getting fetched content into an un-compressed input stream. Small content is
     * put into a byte array which is then wrapped in an InputStream; larger content is fetched to
     * a temporary file and a wrapped InputStream over that file is returned.
     */
    private class ContentToTemp extends AbstractContentReceiver implements IRepositoryDataMediator.IContentReceiver {
        
        /**
         * Either supplied by the caller or created lazily in compressionTempDir. It is cleared
         * once ownership passes to the result stream.
         */
        private File tmpFile;
        
        /**
         * Set by receiveContent. releaseInputStream hands it over, and dispose closes it only if
         * it was never released.
         */
        private InputStream resultStream;

        public ContentToTemp( final UUID contentId, final File tmpFile, final IRepositoryDataMediator contentMediator ) {
            super(contentId, contentMediator);

            this.tmpFile = tmpFile;
        }

        public ContentToTemp( final IContent content, final File tmpFile, final IRepositoryDataMediator contentMediator  ) {
        	super(content, contentMediator);
            this.tmpFile = tmpFile;
        }
                
        /**
         * Decides by the stored content's size whether to collect the bytes in a byte array or in
         * a temp file. Either way resultStream ends up readable from the first byte.
         */
        public void receiveContent( final StoredContent content ) throws InternalRepositoryException {
            setMetadata(content);
            final long origSize = content.size();

            if(okToBufferInMemory(origSize)) {
                final InputStream s = content.contentStream();
                final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                try {
                    if( content.compressionMethod() == CompressionMethod.DELTA ){
                        uncompressToStream(bytesOut, contentMediator, content);
                    } else {
                        final BytePump pump = new BytePump();
                        // Exactly origSize bytes are pumped from the stored stream.
                        pump.pump( s, bytesOut, origSize );
                    }
                    bytesOut.close();
                } catch (IOException e) {
                    throw new InternalRepositoryException(Messages.getServerString("ContentService.FailedToMoveByteArray")+content.toString(), e);
                }
                // Just load the resulting byte array into the result stream
                final byte[] bytes = bytesOut.toByteArray();
                resultStream = new ByteArrayInputStream(bytes);
            } else {
                // The file path: create or open the temp file, pre-size it, write through its
                // channel, rewind, then hand everything to a DeleteOnCloseFileInputStream.
                final long length = origSize;
                RandomAccessFile raFile = null;
                FileChannel channel = null;
                try {
                    if( tmpFile == null ) {
                        try {
                            tmpFile = File.createTempFile(TEMP_CONTENT_FILE_PREFIX, null, compressionTempDir);
                        } catch ( final IOException e ) {
                            final String message = NLS.bind(Messages.getServerString("ContentService.FailedToCreateTemporaryFile"), compressionTempDir.getAbsolutePath());
                            throw new InternalRepositoryException( message, e );
                        }
                    }
                    
                    try {
                        raFile = new RandomAccessFile(tmpFile, "rw");
                    } catch( FileNotFoundException e ) {
                        final String message = NLS.bind(Messages.getServerString("ContentService.FailedToOpenTemporaryFile"), tmpFile.toString());
                        throw new InternalRepositoryException( message, e );
                    }
                    
                    try{
                        // Grow the file to the content size up front
                        raFile.setLength(length);
                    } catch( final IOException e ) {
                        final String message = NLS.bind(Messages.getServerString("ContentService.FailedToGrowTemporaryFile"), tmpFile.toString(),
                                new Object[]{content.toString()});
                        throw new InternalRepositoryException( message, e );
                    }
                    // save to a file channel opened on the random access file
                    channel = raFile.getChannel();
                    try {
                        if( content.compressionMethod() == CompressionMethod.DELTA ){
                            // Both writers start at channel position 0 on the new file;
                            // saveContentToChannel writes explicitly at position 0.
                            uncompressToChannel(channel, contentMediator, content);
                        } else {
                            saveContentToChannel(content, channel);
                        }
                    } catch( IOException e ) {
                        String message = NLS.bind(Messages.getServerString("ContentService.FailedToMoveTemporaryFile"), tmpFile.toString(),
                                new Object[]{content.toString()});
                        throw new InternalRepositoryException( message, e );
                    }
                    // Prepare to return the result stream
                    try {
                        // Rewound so the result stream reads from the start; the constructor reads
                        // from the current position.
                        channel.position(0);
                        resultStream = new DeleteOnCloseFileInputStream(tmpFile, channel);
                    } catch( IOException e ) {
                        String message = NLS.bind(Messages.getServerString("ContentService.FailedToPrepareInputStream"), tmpFile.toString(),
                                new Object[]{content.toString()});
                        throw new InternalRepositoryException( message, e );
                    }

                    // The result stream now owns the channel, file and temporary file
                    channel = null;
                    raFile = null;
                    tmpFile = null;
                } finally {
                    try {
                        try {
                            if( channel != null ){
                                // On failure the partial file is truncated, its handle closed and
                                // the file deleted. Close errors are ignored so that deletion is
                                // still attempted.
                                channel.truncate(0);
                            }
                        } finally {
                            if( raFile != null ){
                                raFile.close();
                            }
                        }
                    } catch ( final IOException e ) {
                        // ignore
                    } finally {
                        if( tmpFile != null ) {
                            tmpFile.delete();
                        }
                    }
                }                
            }
        }

        /**
         * Transfers ownership to the caller; afterwards dispose no longer closes the stream.
         */
        public InputStream releaseInputStream() throws InternalRepositoryException {
            final InputStream tmp = resultStream;
            resultStream = null;
            return tmp;
        }

        /**
         * Closes an unreleased stream, which for the file path also truncates and deletes the temp
         * file.
         */
        public void dispose() {
            if( resultStream != null ) {
                try {
                    resultStream.close();
                } catch ( final IOException e ) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * Callback through which internalStoreContent writes its chosen stream. On a successful store
     * it is called once, with the stored stream, the stored size, the delta base or null, the
     * resolved delimiter, the hash and the compression method.
     */
    static abstract class StreamPersister{
        
        /**
         * Read by internalStoreContent to decide whether to cast to StreamPersisterUpdate and take
         * the id returned by the mediator.
         */
        private final boolean isUpdate;
        
        public StreamPersister(final boolean isUpdate){
            this.isUpdate = isUpdate;
        }
        
        public final boolean isUpdate(){
            return this.isUpdate;
        }

        /**
         * Despite its name, actualContentType receives the resolved line delimiter. length is the
         * stored byte count, which differs from the original size for GZIP and DELTA.
         */
        public abstract void persistOrUpdate(final InputStream stream, final long length, final UUID parentId, 
                final LineDelimiter actualContentType, 
                final HashCode contentHashCode, 
                final CompressionMethod compressionMethod) 
            throws IOException, TeamRepositoryException;

    }
    
    static abstract class StreamPersisterInsert extends StreamPersister{
        
        /**
         * Marks the persister as an insert, so no updated id is read back.
         */
        public StreamPersisterInsert(){
            super(false);
        }
        
    }
    
    
    static abstract class StreamPersisterUpdate extends StreamPersister{
        /**
         * Null until an update persister records the id returned by the mediator. A null value
         * leaves the returned Content's id unchanged.
         */
        private UUID updatedUUID = null;
        
        public StreamPersisterUpdate(){
            super(true);
        }
        
        public final UUID getUpdatedUUID(){
            return updatedUUID;
        }
        
        protected void setUpdatedUUID(final UUID updatedUUID){
            this.updatedUUID = updatedUUID;
        }
    }
    

}
