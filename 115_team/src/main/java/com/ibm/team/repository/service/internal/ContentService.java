/*
 * Stores and retrieves repository content blobs, choosing for each blob between raw, GZIP and
 * delta storage, and moves bytes between caller streams, temporary files and the transaction
 * mediator. Store calls validate their arguments and run doStoreContent inside a write
 * transaction. doPut and internalStoreContent then wrap the input to check its length and line
 * delimiters and to compute a hash, and a memory or file buffering path picks the compression and
 * hands the bytes to a StreamPersister. Reads run in a read or read-uncommitted transaction and
 * pass an IContentReceiver to fetchContent; delta-stored content is rebuilt by fetching its base
 * and applying the delta, and a content locator is the fallback for missing content and the source
 * of bytes in import mode. Configuration, the temp directories and the cleanup clock are set once
 * in activate() and shared by all calls, and cleanupIfNecessary periodically deletes old files
 * from both temp directories.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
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
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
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
 * Holds the service-wide settings read at activation together with the import-mode flag and the
 * content locator; these are plain fields read by every store and fetch path, so setters such as
 * setIsInImportMode affect all later calls.
 */
public class ContentService 
    extends AbstractService
    implements  IContentService, 
                IInternalContentService,
                IContentComparisonService
{
    /**
     * EClass of the Content model type; saveAllContent compares each containment reference's
     * target class with it to decide which values are content to persist and which are objects to
     * walk into.
     */
    private static final EClass CONTENT= RepositoryPackage.eINSTANCE.getContent();
    /**
     * Argument-check messages thrown as IllegalArgumentException by the store, retrieve and put
     * entry points.
     */
    private static final String CONTENT_IS_NULL_ERROR= "Content cannot be null.";
    private static final String OUTPUT_STREAM_IS_NULL_ERROR= "Output Stream cannot be null.";
    private static final String INPUT_STREAM_IS_NULL_ERROR= "Input Stream cannot be null.";
    private static final String MEDIA_TYPE_IS_NULL_ERROR= "Media Type cannot be null.";
    private static final String CHARACTER_ENCODING_IS_NULL_ERROR= "Character Encoding cannot be null.";    
    private static final String LENGTH_IS_NEGATIVE_ERROR= "Length cannot be negative.";
    public static final String  DELTA_RATIO_KEY =   "com.ibm.team.repository.common.internal.content.CompressionRatio";
    /**
     * Configuration key whose string value getTemporaryDirectoryPath returns; initialize creates
     * the unclaimed and compression subdirectories beneath that path.
     */
    public static final String  FILE_CONTENT_SERVICE_TEMPDIR = "tmpdir"; 

    /**
     * Configuration keys read once by initialize. The minratio value is a percentage that
     * initialize divides by 100; minsize and maxbuffer are byte counts.
     */
    private static final String DELTA_COMPRESSION_ON = "compression.delta.on"; 
    private static final String DELTA_COMPRESSION_MINIMUM_COMPRESSION_SIZE = "compression.delta.minsize"; 
    private static final String DELTA_COMPRESSION_MINIMUM_COMPRESSION_RATIO = "compression.delta.minratio"; 
    private static final String COMPRESSION_MAXIMUM_BUFFER_SIZE = "compression.maxbuffer"; 
    private static final String COMPRESSION_GZIP_ON = "compression.gzip.on";
    
    /**
     * Debug messages logged by initialize after each setting is read, so the effective
     * configuration appears in the log.
     */
    private static final String MSG_CLEANUP_PERIOD = "Content service parameter setting: cleanup period = {0}."; 
    private static final String MSG_DELTA_COMPRESSION_ON = "Delta compression was turned on by server configuration file."; 
    private static final String MSG_DELTA_COMPRESSION_OFF = "Delta compression was turned off by server configuration file."; 
    private static final String MSG_GZIP_CONTENT = "Content service parameter setting: gzip content = {0}."; 
    private static final String MSG_MAXIMUM_COMPRESSION_BUFFER_SIZE = "Content service parameter setting: maximum compression buffer size = {0}."; 
    private static final String MSG_MINIMUM_COMPRESSION_RATIO = "Content service parameter setting: minimum compression ratio = {0}."; 
    private static final String MSG_MINIMUM_FILE_SIZE = "Content service parameter setting: minimum file size for compression = {0}."; 
    private static final String MSG_TEMPFILE_LIFESPAN = "Content service parameter setting: tempfile lifespan = {0} seconds."; 
    
    /**
     * Prefix for temp files made by createTempContentFile; ContentToTemp uses the same literal for
     * its own files in the compression directory.
     */
    private static final String TEMP_CONTENT_FILE_PREFIX = "content";
    
    /**
     * Keys for how old a temp file must be before periodicCleanup deletes it and how often cleanup
     * may run; both values are taken as seconds and multiplied by 1000 where they are used.
     */
    private static final String CONTENT_CLEANUP_LIFESPAN = "content.cleanup.lifespan";
    private static final String CONTENT_CLEANUP_PERIOD = "content.cleanup.period";

    /**
     * Root of the two temp subdirectories and also the lock object that cleanupIfNecessary
     * synchronizes on, so initialize must have set it before any store or fetch call, since
     * synchronizing on null throws.
     */
    protected File transientStorageDir= null;
    /**
     * Fallback source of content bytes, keyed by the UUID string. It is null after initialize
     * until setContentLocator is called; while null, missing content is reported as not found and
     * import mode cannot load absent content.
     */
    private IContentLocator contentLocator= null;
    

    // Delta compression parameters.  Will not use delta compression on 
    //  content smaller than MINIMUM_DELTA_COMPRESSION_SIZE, and will 
    //  only store with delta compression if the size of the delta compression 
    //  is less than MINIMUM_DELTA_COMPRESSION_RATIO times the size of the 
    //  original content
    private double MINIMUM_DELTA_COMPRESSION_RATIO;
    /**
     * Content shorter than this many bytes is never delta compressed, in both the memory and the
     * file buffering paths.
     */
    private long MINIMUM_DELTA_COMPRESSION_SIZE;
    /**
     * Upper bound for holding content in a byte array: okToBufferInMemory rejects anything larger
     * above 8192 bytes, and the random-access extractor receives the same value as its in-memory
     * limit.
     */
    private long MAXIMUM_IN_MEMORY_SIZE;

    /**
     * It is faster to buffer content of fixed length in memory if it is small enough. 
     */
    private static final int SMALL_ENOUGH_TO_BUFFER_INMEMORY = 8192;
    
    /**
     * Age in seconds after which periodicCleanup deletes a temp file; it is multiplied by 1000
     * before it is compared with a file age in milliseconds.
     */
    private int MAX_TMPFILE_LIFESPAN;
    /**
     * Minimum seconds between cleanup runs; the initial 30000 is replaced by the configured value
     * in initialize before any code reads it.
     */
    private int CLEANUP_PERIOD = 30000;
    
    /**
     * Value that LINE_DELIMITER_PLATFORM resolves to when storing; internalStoreContent
     * substitutes LF so the verifying stream always gets a concrete delimiter.
     */
    private final LineDelimiter PLATFORM_LINE_DELIMITER = LineDelimiter.LINE_DELIMITER_LF;
    
    /**
     * Millisecond time of the last cleanup run, or of initialize; read and written only while
     * holding the transientStorageDir lock.
     */
    private long lastCleanupTime;  
    
    // Unclaimed content tmpfs
    private File   contentTempDir;
    
    // Delta compression tmpfs
    private File   compressionTempDir;

    
    /**
     * These defaults are overwritten by initialize from configuration; GZIP is considered before
     * delta in both buffering paths.
     */
    private boolean USE_DELTA_COMPRESSION = false;
    private boolean USE_GZIP_COMPRESSION = true;
    
    /**
     * Runs initialize when the service is activated; every store and fetch path depends on the
     * directories, thresholds and lock object it sets.
     */
    @Override
    protected void activate() {       
        initialize();
    }    
    
    
    /**
     * Initialize the <code>ContentService</code> -- set default parameter values, 
     *  and read any parameter values from the configuration file.
     */
    private void initialize() {
        // Resets import mode and starts the cleanup clock at activation, so the first cleanup can
        // run only after one full period has passed.
        inImportMode= false;
        lastCleanupTime= System.currentTimeMillis();
        
        Log log = getLog(); 
        
        USE_DELTA_COMPRESSION =  getBooleanConfigProperty(DELTA_COMPRESSION_ON);
        String message =  USE_DELTA_COMPRESSION? MSG_DELTA_COMPRESSION_ON : MSG_DELTA_COMPRESSION_OFF;
        
        log.debug(message);
        
        // The ratio is configured as a whole percentage: a configured 60 becomes 0.6, meaning
        // compressed output may be at most 60% of the original size. The same threshold is also
        // used to judge GZIP.
        MINIMUM_DELTA_COMPRESSION_RATIO = getIntegerConfigProperty(DELTA_COMPRESSION_MINIMUM_COMPRESSION_RATIO);
        MINIMUM_DELTA_COMPRESSION_RATIO /= 100.0;
        


        message = NLS.bind(MSG_MINIMUM_COMPRESSION_RATIO, MINIMUM_DELTA_COMPRESSION_RATIO);
        
        log.debug(message);
        
        MINIMUM_DELTA_COMPRESSION_SIZE = getIntegerConfigProperty(DELTA_COMPRESSION_MINIMUM_COMPRESSION_SIZE);
        message =  NLS.bind(MSG_MINIMUM_FILE_SIZE, MINIMUM_DELTA_COMPRESSION_SIZE);
        log.debug(message);
        
        // This limit governs both compression buffering and the in-memory copy of fetched content
        // in ContentToTemp, through okToBufferInMemory.
        MAXIMUM_IN_MEMORY_SIZE = getIntegerConfigProperty(COMPRESSION_MAXIMUM_BUFFER_SIZE);
        
        message =  NLS.bind(MSG_MAXIMUM_COMPRESSION_BUFFER_SIZE, MAXIMUM_IN_MEMORY_SIZE);
        
        log.debug(message);
        
        USE_GZIP_COMPRESSION = getBooleanConfigProperty(COMPRESSION_GZIP_ON);
        message =  NLS.bind(MSG_GZIP_CONTENT, USE_GZIP_COMPRESSION);
        
        log.debug(message);
        
        MAX_TMPFILE_LIFESPAN = getIntegerConfigProperty(CONTENT_CLEANUP_LIFESPAN);
 
        message =  NLS.bind(MSG_TEMPFILE_LIFESPAN, MAX_TMPFILE_LIFESPAN);
        
        log.debug(message);
        
        
        CLEANUP_PERIOD= getIntegerConfigProperty(CONTENT_CLEANUP_PERIOD);
        message =  NLS.bind(MSG_CLEANUP_PERIOD, CLEANUP_PERIOD);
        
        log.debug(message);

        // The root must exist and be writable, while the two subdirectories are only created and
        // not checked for write access. ensureDirectoryExists and canWriteInDirectory throw
        // RuntimeException themselves, so only a SecurityException from the file checks reaches
        // the catch below.
        try {
            String transientStorageDirName =  getTemporaryDirectoryPath();
            transientStorageDir= new File(transientStorageDirName);
            ensureDirectoryExists(transientStorageDir);
            canWriteInDirectory(transientStorageDir);
            
            contentTempDir= new File(transientStorageDir, "unclaimed"); 
            ensureDirectoryExists(contentTempDir);
            
            compressionTempDir= new File(transientStorageDir, "compression");
            ensureDirectoryExists(compressionTempDir);

            contentLocator= null;    // No locator
        }
        catch(SecurityException e) {
            // A SecurityException from the file system is logged and rethrown as RuntimeException,
            // so activation fails instead of leaving the service without temp directories.
            String pattern = Messages.getServerString("ContentService.SecurityExceptionCreatingStorageDirectory"); //$NON-NLS-1$
            String path= transientStorageDir.getAbsolutePath();
            String error= NLS.bind(pattern, path);
            log.error(error);
            throw new RuntimeException(error, e);
        }
    }
    
    /**
     * Set the cleanup period for system temporary files; returns existing value.  
     */
    public int setCleanupPeriod(int newPeriod) {
        // Takes effect at the next cleanupIfNecessary check, which compares elapsed milliseconds
        // with this value times 1000.
        int oldPeriod= CLEANUP_PERIOD;
        CLEANUP_PERIOD= newPeriod;
        return oldPeriod;
    }
    
    /**
     * Set the maximum lifespan of system temporary files; returns existing value.  
     */
    public int setMaxTmpSpan(int newSpan) {
        // Applies to the next periodicCleanup scan: files whose age in milliseconds exceeds this
        // value times 1000 are deleted.
        int oldSpan = MAX_TMPFILE_LIFESPAN;
        MAX_TMPFILE_LIFESPAN = newSpan;
        return oldSpan;
    }
    /**
     * Add a content locator for transient storage.
     * 
     * @param contentLocator a content locator, using the string form of the
     *            item/content id to locate the content.
     */
    public void setContentLocator(IContentLocator contentLocator) {
        // The locator paths copy this field into a local once per call, so replacing it during a
        // call does not switch locators within that call.
        this.contentLocator= contentLocator;
    }
    
    /**
     * When true, storing tolerates a predecessor that is not yet stored, and claiming loads absent
     * content from the locator; initialize resets it to false.
     */
    private boolean inImportMode= false;
    
    /**
     * Set the import mode.
     */
    public void setIsInImportMode(boolean newSetting) {
        inImportMode= newSetting;
    }
     
    private IInternalPrimitiveTransactionService getInternalPrimitiveTransactionService() {
        return getService(IInternalPrimitiveTransactionService.class);
    }

    private IReadOnlyContextManagerService getReadOnlyContextManagerService() {
        return getService(IReadOnlyContextManagerService.class);
    }

    /**
     * Returns the configured path under which initialize creates the temp directories; the value
     * is read from configuration afresh on each call.
     */
    public String getTemporaryDirectoryPath() {
        return getStringConfigProperty(FILE_CONTENT_SERVICE_TEMPDIR);
     }
    
    public LineDelimiter getPlatformLineDelimiter() {
        return PLATFORM_LINE_DELIMITER;
    }
       
    /**
     * Reads with the repository read-access checker; the output stream is closed when the call
     * returns or fails.
     */
    public void retrieveContent(final IContent content, final OutputStream outStream) throws TeamRepositoryException {
        IContentReadPermissionChecker contentReadChecker = createRepoContentReadAccessChecker();
        doRetrieveContent(content, outStream, contentReadChecker);
    }
    
    /**
     * Same read path as retrieveContent, but permission is checked by the application-managed
     * checker, which needs only the read-only context manager.
     */
    public void retrieveApplicationManagedContent(final IContent content, final OutputStream outStream) throws TeamRepositoryException {
        IContentReadPermissionChecker contentReadAccessChecker = new AppManagedContentReadAccessChecker(getReadOnlyContextManagerService());
        doRetrieveContent(content, outStream, contentReadAccessChecker);
    }
    
    /**
     * Runs the cleanup check first and then reads inside a transaction. A null output stream is
     * rejected before the try, so there is nothing to close; a null content is rejected inside it,
     * so the stream is still closed.
     */
    private void doRetrieveContent(final IContent content, final OutputStream outStream, final IContentReadPermissionChecker contentReadPermissionChecker) throws TeamRepositoryException {
        cleanupIfNecessary();

        // The contract for this API is to close all of the streams, even if exceptions are thrown, so that it's not a leaky abstraction.
        if (outStream == null){
            throw new IllegalArgumentException(OUTPUT_STREAM_IS_NULL_ERROR);
        }
        
        // Records whether the read completed, so that a failure while closing is reported only
        // when no earlier exception is already propagating.
        boolean finished = false;
        try {
            
            if ( content == null) {
                throw new IllegalArgumentException(CONTENT_IS_NULL_ERROR);
            }        
            
            IInternalPrimitiveTransactionService transactionService= getInternalPrimitiveTransactionService();
            IRepositoryRunnable readBlock = new IRepositoryRunnable() {
                public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    doRetrieveContent(content, outStream, contentReadPermissionChecker, txMediator);
                    return null;
                }
            };
            // Depending on the current transaction type, read uncommitted or in a regular read transaction
            int transType= transactionService.currentTransactionType();
            // Transaction types 8 and 1 use read-uncommitted, and any other current type opens a
            // read-only transaction through runInTransaction(true, ...). Both branches run the
            // same block, which calls the four-argument overload with that transaction's mediator.
            if ((transType == 8) || (transType == 1)) {
                transactionService.runReadUncommittedTransaction(readBlock);
            } else {
                transactionService.runInTransaction(true, readBlock);
            }
            finished = true;
        } finally {
            try {
                outStream.close();
            } catch(IOException e) {
                // We do not want to wrap this exception if we are already throwing the other e, thrown above
                // just want to do our best to close everything in here
                if(finished) {
                    throw new InternalRepositoryException(e);
                }
            }
        }
    }
        
    /**
     * Builds the record for newly stored content. It is marked unclaimed, is owned by the current
     * request's contributor record rather than by an item, and carries both the original length
     * and the stored length after compression; an item later claims it through
     * claimOrConfirmContent.
     */
    private StoredContent getUnclaimedStoredContent(String contentType, LineDelimiter lineDelimiter, UUID contentId, UUID parentId, InputStream in, long length, 
                                                    long storedLength, CompressionMethod compressonMethod, HashCode contentHashCode, String encoding)
                                                    throws InternalRepositoryException {
        
        UUID contributorId= TeamServiceContext.getCurrent().getContributorRecordUUID();
        int contributorTypeDBId= ItemTypesToDBIDs.INSTANCE.getDBID(IContributorRecord.ITEM_TYPE);
        return new StoredContent(contentId, 
                                 false,     // This content is not yet claimed
                                 contributorId,
                                 contributorTypeDBId,
                                 in,
                                 length,
                                 storedLength,
                                 contentType,
                                 lineDelimiter,
                                 null,
                                 parentId,      // Handles delta compression between versions
                                 compressonMethod,
                                 contentHashCode,
                                 encoding);
    }    

    /**
     * Full check used by storeContent3 and updateContent. The line delimiter must be one of five
     * known values; an encoding that is null or only whitespace is rejected unless the delimiter
     * is NONE; a hash code is mandatory. For example, CRLF with encoding " " fails, while NONE
     * with a null encoding passes.
     */
    private void checkContentParameters(String contentType, String characterEncoding, LineDelimiter lineDelimiter, InputStream inStream, long length, final HashCode contentHashCode) {
        if (contentType == null) {
            throw new IllegalArgumentException(MEDIA_TYPE_IS_NULL_ERROR);
        }        
        if (lineDelimiter != LineDelimiter.LINE_DELIMITER_NONE &&
            lineDelimiter != LineDelimiter.LINE_DELIMITER_PLATFORM &&
            lineDelimiter != LineDelimiter.LINE_DELIMITER_LF &&
            lineDelimiter != LineDelimiter.LINE_DELIMITER_CRLF &&
            lineDelimiter != LineDelimiter.LINE_DELIMITER_CR) {
            throw new IllegalArgumentException();
        }
        if ((characterEncoding == null || characterEncoding.trim().length() == 0) &&
                lineDelimiter != LineDelimiter.LINE_DELIMITER_NONE) {
            throw new IllegalArgumentException(CHARACTER_ENCODING_IS_NULL_ERROR);
        }
        
        if(inStream == null) {
            throw new IllegalArgumentException(INPUT_STREAM_IS_NULL_ERROR);
        }
        if ( length < 0) {
            throw new IllegalArgumentException(LENGTH_IS_NEGATIVE_ERROR);
        }
        if(contentHashCode == null) {
            throw new IllegalArgumentException("The content hashcode cannot be null");
        }
    }
    
    /**
     * Reduced check for the entry points that store with LINE_DELIMITER_NONE and compute the hash
     * while reading, so neither an encoding nor a hash is required.
     */
    private void checkContentParameters2(String contentType, InputStream inStream, long length) {
        if (contentType == null) {
            throw new IllegalArgumentException(MEDIA_TYPE_IS_NULL_ERROR);
        }        
        if(inStream == null) {
            throw new IllegalArgumentException(INPUT_STREAM_IS_NULL_ERROR);
        }
        if ( length < 0) {
            throw new IllegalArgumentException(LENGTH_IS_NEGATIVE_ERROR);
        }
    }
    
    /*
     * @see com.ibm.team.repository.service.IContentService#storeText(java.lang.String, java.lang.String, com.ibm.team.repository.common.UUID)
     */
    @Override
    public IContent storeText(final String contentType, String content, UUID predecessorId) 
    throws TeamRepositoryException {
        byte contentBytes[];
        try {
            contentBytes = content.getBytes("UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("ContentService.EncodingFailure"), "UTF-8"), e);
        }//$NON-NLS-1$ //$NON-NLS-2$
        ByteArrayInputStream input = new ByteArrayInputStream(contentBytes);
        // The length passed on is the UTF-8 byte count, not the string length: "héllo" is 5
        // characters but 6 bytes, and 6 is what storeContent2 receives.
        return storeContent2(contentType, "UTF-8", input, contentBytes.length, predecessorId); //$NON-NLS-1$
    }


    public IContent storeContent(final String contentType, final String characterEncoding, final InputStream inStream, final long length) throws TeamRepositoryException
    {
        // Same as storeContent2 with no predecessor, so delta compression is never attempted for
        // this content.
        return storeContent2(contentType, characterEncoding, inStream, length, null);
    }


    public IContent storeContent2(final String contentType, final String characterEncoding, final InputStream inStream, final long length, final UUID predecessorId) throws TeamRepositoryException {
        // Arguments are checked before the transaction starts. The UUID is generated inside the
        // runnable, so every run of the block produces a fresh id.
        checkContentParameters2(contentType, inStream, length);
        Object content=getInternalPrimitiveTransactionService().runInTransaction(false, 
                                                                new IRepositoryRunnable() {
                public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    // Generate a new uuid as this is a new content
                    final UUID uuid= UUID.generate();
                    // NONE skips line-delimiter verification, and a null hash makes
                    // internalStoreContent compute the hash from the bytes as they are read.
                    return doStoreContent(uuid, contentType, characterEncoding, LineDelimiter.LINE_DELIMITER_NONE, inStream, length, predecessorId, null, false);

                }                    
            });
            return (IContent)content;
   }

    /**
     * Like storeContent2, but the caller supplies the line delimiter and the hash: the bytes are
     * verified against the delimiter, and a computed hash that differs from contentHashCode throws
     * TeamRepositoryException.
     */
    public IContent storeContent3(final String contentType, final String characterEncoding, final LineDelimiter lineDelimiter, final InputStream inStream, final long length, final UUID parentContent, final HashCode contentHashCode) throws TeamRepositoryException {
        checkContentParameters(contentType, characterEncoding, lineDelimiter, inStream, length, contentHashCode);

        Object content=getInternalPrimitiveTransactionService().runInTransaction(false, 
                                                                new IRepositoryRunnable() {
                public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    // Generate a new uuid as this is a new content
                    final UUID uuid= UUID.generate();
                    return doStoreContent(uuid, contentType, characterEncoding, lineDelimiter, inStream, length, parentContent, contentHashCode, false);
                }
                    
        });
        return (IContent)content;
    }


    /**
     * Rewrites existing content under the caller's contentId. isUpdate=true makes doPut use the
     * update persister, and the id in the result may come from the mediator's updateContent answer
     * rather than from contentId.
     */
    public IContent updateContent(final UUID contentId, final String contentType, final String characterEncoding, 
                                  final LineDelimiter lineDelimiter, final InputStream inStream, final long length, 
                                  final UUID predecessorId, final HashCode contentHashCode) throws TeamRepositoryException {
        checkContentParameters(contentType, characterEncoding, lineDelimiter, inStream, length, contentHashCode);
        Object updatedContent=getInternalPrimitiveTransactionService().runInTransaction(false, 
                                                                new IRepositoryRunnable() {
                public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    return doStoreContent(contentId, contentType, characterEncoding, lineDelimiter, 
                                                       inStream, length, predecessorId, contentHashCode, true);
                }
                    
        });
        return (IContent)updatedContent;
    }


    /**
     * Update counterpart of storeContent2: no delimiter handling, and the hash is computed from
     * the stream.
     */
    public IContent updateContent2(final UUID contentId, final String contentType, final String characterEncoding, 
            final InputStream inStream, final long length, 
            final UUID predecessorId) throws TeamRepositoryException {
        checkContentParameters2(contentType, inStream, length);
        Object updatedContent=getInternalPrimitiveTransactionService().runInTransaction(false, 
                new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doStoreContent(contentId, contentType, characterEncoding, LineDelimiter.LINE_DELIMITER_NONE, 
                           inStream, length, predecessorId, null, true);
            }

        });
        return (IContent)updatedContent;
    }


    /**
     * Stores the stream through doPut and then fills the descriptor's remaining fields from the
     * arguments. The input stream is closed whether or not doPut succeeds, and an IOException from
     * reading or closing becomes a TeamRepositoryException.
     */
    private IContent doStoreContent(final UUID contentId, final String contentType,
                                    final String characterEncoding, LineDelimiter lineDelimiter, final InputStream inStream,
                                    final long length, final UUID parentContent, final HashCode contentHashCode, final boolean isUpdate)
            throws TeamRepositoryException
    {
        Content content;
        try {
            try {
                content = doPut(contentType, characterEncoding, lineDelimiter, contentId, parentContent, inStream, length, contentHashCode, isUpdate);
            } finally {
                inStream.close();
            }
        }
        catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
        // Inserts get the id chosen by the caller; updates keep whatever id internalStoreContent
        // set from the update result.
        if(!isUpdate) {
            // Do not override the existing ContentId.
            content.setContentId(contentId);
        }
        content.setContentType(contentType);
        content.setCharacterEncoding(characterEncoding);
        // The delimiter is recorded as passed, so LINE_DELIMITER_PLATFORM stays PLATFORM in the
        // descriptor, while the stored record gets the resolved LF.
        content.setLineDelimiter(lineDelimiter);
        // This is the original uncompressed length, not the stored size.
        content.setContentLength(length);
        content.setDeltaPredecessor(parentContent);
        return content;
    }    
    
    /**
     * Given a <code>File</code>, believed to name a directory, create that directory if it doesn't already exist.  
     * If it exists, ensure that it is a directory.  If either of these attempts fails, throw a
     * <code>RuntimeException</code>.
     */
    private static void ensureDirectoryExists(File dirname) {
        if (dirname.exists()) {
            if (!dirname.isDirectory()) {
                throw new RuntimeException(NLS.bind(Messages.getServerString("ContentService.TempdirIsNotADirectory"), dirname.getAbsolutePath()));
            }
        } else {
            // mkdirs also creates missing parent directories; a false result stops activation with
            // a RuntimeException that names the path.
            if (!dirname.mkdirs()) {
                throw new RuntimeException(NLS.bind(Messages.getServerString("ContentService.CouldNotCreateTempDirectory"), dirname.getAbsolutePath()));
            }
        }
    }

    /**
     * Test that we can write in this directory
     */
    private static void canWriteInDirectory(File dirName) {
        if (!dirName.canWrite()) {
            String message= NLS.bind(Messages.getServerString("ContentService.ReadOnlyTempDirectory"), dirName.getAbsolutePath());
            throw new RuntimeException(message);
        }
    }

    
    /**
     * Return <code>true</code> if there currently is sufficient memory to keep   
     * the content in memory. Note that we always buffer small content.
     */
    private boolean okToBufferInMemory( long length )
    {
        // Anything up to 8192 bytes is accepted without looking at memory, even when
        // MAXIMUM_IN_MEMORY_SIZE is configured lower.
        if(length <= SMALL_ENOUGH_TO_BUFFER_INMEMORY)
        {
            return true;
        }

        // Check if content size is too large
        if ( length > MAXIMUM_IN_MEMORY_SIZE ) {
            return false;
        }
                
        // Between the two bounds the content must fit within 1% of the JVM's current free heap.
        // With 400,000,000 bytes free the limit is 4,000,000, so a 3 MB blob is buffered and a 5
        // MB blob goes to a temp file; the answer therefore changes with heap state from call to
        // call.
        long freeMemory= Runtime.getRuntime().freeMemory();
        long onePct= freeMemory / 100;
        
        // Return <code>true</code> if content is smaller than 1% of the free memory
        
        boolean ok= (length <= onePct);
        
        return ok;
    }
    
    
    /**
     * Size of the GZIP trial sample and of the buffered stream: the whole length when it is under
     * 8192, otherwise 8192. The file path only handles lengths over 8192, so it always gets 8192.
     */
    private int getLengthForInitialCompress(long length) {
        return length < SMALL_ENOUGH_TO_BUFFER_INMEMORY ? (int) length : SMALL_ENOUGH_TO_BUFFER_INMEMORY;
    }
    /** 
     * Take the decision if it makes sense to gzip compress the data or not.
     * To do this we get a window from the stream and check the compression ratio.
     * Depending on that we will spent CPU CYCLES to store the entire stream compressed.
     */
    private boolean shouldGZipCompressContent( UnsynchronizedBufferedInputStream in, long length ) 
    throws IOException
    {
        if(in == null)
        {
            throw new IllegalArgumentException(INPUT_STREAM_IS_NULL_ERROR);
        }
        if(!USE_GZIP_COMPRESSION)
        {
            return false;
        }
        
        // The decision for the whole stream is made from this prefix of at most 8192 bytes.
        int toRead = getLengthForInitialCompress(length);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(toRead);
        byte rawBuffer[] = new byte[toRead];
               
        // The mark leaves slack beyond the sample so that reset() can rewind after the sample has
        // been read in full; the caller then compresses or stores the stream from its first byte.
        in.mark(toRead+2);
        
        // Reads until the sample is full, since read may return fewer bytes than asked; a stream
        // that ends before toRead bytes is reported as a premature end of file.
        for (int off=0, read; off!=toRead; off += read ){
            read = in.read(rawBuffer, off, toRead-off);
            if (read == -1) {
                throw new IOException(Messages.getServerString("ContentService.PrematureEndOfFile"));
            }
        }

        in.reset();

        GZIPOutputStream gzipOuput = new GZIPOutputStream( byteOut, SMALL_ENOUGH_TO_BUFFER_INMEMORY);
        gzipOuput.write( rawBuffer, 0, toRead );
        gzipOuput.finish();
        
        int gzippedLength = byteOut.size();
        // The delta ratio threshold is applied to GZIP as well. An 8192-byte sample that gzips to
        // 2,048 bytes gives 0.25, which passes a configured 50% (0.5); one that gzips to 7,000
        // bytes gives about 0.85 and fails, so the content is not gzipped.
        double compressionRatio = (double) gzippedLength/toRead;        
        if(compressionRatio   <= MINIMUM_DELTA_COMPRESSION_RATIO )
        {
            return true;
        }
        return false;             
    }
         
    /**
     * Save the provided content in a write transaction.
     */
    protected Content doPut(String mediaType, final String encoding, final LineDelimiter lineDelimiter, final UUID contentId, final UUID parentContent, final InputStream in, final long length, 
                            final HashCode contentHashCode, final boolean isUpdate)
		throws IOException, TeamRepositoryException {
        
        // The block runs through runInTransaction(false, ...), the same call the other store entry
        // points use for writing. isUpdate chooses a persister that either inserts a new unclaimed
        // record or updates an existing one and keeps the id the mediator returns.
        IRepositoryRunnable<Object> block= new IRepositoryRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                try {
                    Content content;
                    if(!isUpdate) {
                        content= internalStoreContent(length, lineDelimiter, parentContent, in, encoding, contentHashCode, txMediator, 
                                                      new StreamPersisterInsert() {
                                                        public void persistOrUpdate(InputStream inStream, long compressedSize, UUID deltaParent, 
                                                                                    LineDelimiter actualLineDelimiter, HashCode hashCode, 
                                                                                    CompressionMethod method) throws IOException, TeamRepositoryException {
                                                            // Both persisters build the record from the outer
                                                            // mediaType, contentId and length, plus the actual
                                                            // delimiter, delta parent, stored size, method and
                                                            // hash chosen by internalStoreContent.
                                                            final StoredContent storedContent= getUnclaimedStoredContent(mediaType, 
                                                                                                                   actualLineDelimiter,
                                                                                                                   contentId,
                                                                                                                   deltaParent,
                                                                                                                   inStream, 
                                                                                                                   length,
                                                                                                                   compressedSize,
                                                                                                                   method, 
                                                                                                                   hashCode,
                                                                                                                   encoding);
                                                            // Inserted content stays unclaimed until an item
                                                            // claims it.
                                                            txMediator.saveContent(storedContent);
                                                        }
                                                    });
                    } else {
                        content= internalStoreContent(length, lineDelimiter, parentContent, in, encoding, contentHashCode, txMediator, 
                                                      new StreamPersisterUpdate() {
                                                        public void persistOrUpdate(InputStream inStream, long compressedSize, UUID deltaParent, 
                                                                                    LineDelimiter actualLineDelimiter, HashCode hashCode, 
                                                                                    CompressionMethod method) throws IOException, TeamRepositoryException {
                                                            final StoredContent storedContent= getUnclaimedStoredContent(mediaType, 
                                                                                                                   actualLineDelimiter,
                                                                                                                   contentId,
                                                                                                                   deltaParent,
                                                                                                                   inStream, 
                                                                                                                   length,
                                                                                                                   compressedSize,
                                                                                                                   method, 
                                                                                                                   hashCode,
                                                                                                                   encoding);
                                                            // The mediator's update answer is kept so
                                                            // internalStoreContent can put it into the returned
                                                            // descriptor; a null answer leaves the descriptor's
                                                            // id unchanged.
                                                            setUpdatedUUID(txMediator.updateContent(storedContent));
                                                        }
                                                    });
                    }
                    return content;
                } catch (IOException e) {
                    // IOExceptions are wrapped because the runnable may only throw
                    // TeamRepositoryException.
                    throw new TeamRepositoryException(e);
                }
            }
        };
        return (Content) getInternalPrimitiveTransactionService().runInTransaction(false, block);
    }
    
    /**
     * Storing pipeline shared by doPut and import mode. It validates the predecessor, wraps the
     * stream to check the length and delimiters and to hash the bytes, picks the memory, file or
     * uncompressed path, and builds a Content descriptor from what was actually read. A successful
     * store makes one persistOrUpdate call.
     */
    private Content internalStoreContent(final long length, LineDelimiter lineDelimiter, final UUID parentContent, InputStream in, final String encoding, 
                                         HashCode contentHashCode,
                                         final IRepositoryDataMediator txMediator, final StreamPersister persister)
            throws IOException, TeamRepositoryException
    {

        StoredContent parentMetadata= null;
        // A predecessor is needed only to choose a delta base. parentMetadata stays null when no
        // predecessor is given, or in import mode when the predecessor is not stored yet.
        if (parentContent != null) {
            // Look up the predecessor's metadata; it must already be stored and claimed.
            List<StoredContent> result= txMediator.getContentMetadata(Collections.singletonList(parentContent));
            if (result.size() != 1) {
                
                // If we are importing, then we may be calling with a parent content uuid that has not yet been 
                // saved if we are importing out of order, or importing not from a file system.
                if ( !inImportMode || !result.isEmpty() ) {
                    throw new TeamRepositoryException("Parent content not found "+parentContent); //$NON-NLS-1$
                }
            } else {
                parentMetadata= result.get(0);
                // Rejects a record whose id differs from the one asked for; the predecessor must
                // also be claimed before a successor can be delta-compressed against it.
                if (!parentMetadata.uuid().equals(parentContent)) {
                    throw new TeamRepositoryException("Wrong metadata retrieved: asked "+parentContent+" got "+parentMetadata.uuid()); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (!parentMetadata.isClaimed()) {
                    throw new TeamRepositoryException("Must claim predecessor before storing successor content"); //$NON-NLS-1$
                }
            }
        }
        
        // Wrap the input stream so we can discover the number of line delimiters.
        VerifyLineDelimiterInputStream verifyLineDelimiterInputStream= null;
        // With a delimiter, the bytes are decoded with the encoding, checked for that delimiter
        // and read back as bytes through ReaderToInputStream before the length check, so the
        // length and the hash apply to the bytes after this conversion. Without a delimiter the
        // raw bytes are only length-checked.
        if (lineDelimiter != LineDelimiter.LINE_DELIMITER_NONE) {
            if (lineDelimiter == LineDelimiter.LINE_DELIMITER_PLATFORM) {
                // PLATFORM is resolved to LF here, and the resolved value is what the persister
                // records.
                lineDelimiter = PLATFORM_LINE_DELIMITER;
            }
            verifyLineDelimiterInputStream = new VerifyLineDelimiterInputStream(in, encoding, lineDelimiter);
            in = new LengthCheckingInputStream(new ReaderToInputStream(verifyLineDelimiterInputStream), length);
        } else
        {
            in = new LengthCheckingInputStream(in, length); 
        }
        
        // Wrap the input stream so we can compute the hash for the content as it is read
        HashComputingInputStream inHashComputed= new HashComputingInputStream(in);

        // Compression is considered only for non-empty content, and only when GZIP is on, or when
        // delta is on with a predecessor id and at least the minimum size. For example, with GZIP
        // off, delta on, a predecessor given and a minimum of 1024, a 500-byte blob is stored raw,
        // while a 5000-byte blob goes on to buffering.
        if( length != 0 &&
                ( USE_GZIP_COMPRESSION ||
                    (USE_DELTA_COMPRESSION && parentContent != null && length >= MINIMUM_DELTA_COMPRESSION_SIZE ))){
            // Keep the entire content in memory and check if we can compress it in memory only
            if (okToBufferInMemory(length) && length < Integer.MAX_VALUE)
            {
                internalStoreContentMemoryBuffer(length, parentMetadata, inHashComputed, lineDelimiter, contentHashCode, txMediator, persister);
            }
            else
            {
                internalStoreContentFileBuffer(length, parentMetadata, inHashComputed, lineDelimiter, contentHashCode, txMediator, persister);
            }
        }
        else
        // Store content uncompressed.
        {
            // This temp file is used only when the hash must be computed first and the content is
            // too large for memory; it is deleted in the finally below.
            File outputFile= null;
            try 
            {
                // We need a content stream that we know the length of
                InputStream contentToPersist;

                // If we haven't computed the hash code yet, we do it now. 
                if(contentHashCode == null)
                {
                    // The persister needs the hash before it receives the stream, so an unknown
                    // hash forces a full read into memory or into a temp file first; the hash is
                    // taken from the wrapper after that read.
                    if (okToBufferInMemory(length)) 
                    {
                        byte content[]= new byte[(int)length];
                        for (int read= 0; read != content.length;) {
                            int r= inHashComputed.read(content, read, content.length - read);
                            read += r;
                        }
                        //check that this is the end
                        inHashComputed.read();
                        contentToPersist= new ByteArrayInputStream(content);
                    }
                    else
                    {
                        outputFile= createTempContentFile();
                        FileOutputStream out= new FileOutputStream(outputFile);
                        try {
                            // BytePump copies the hashed stream into the temp file using the
                            // declared length; the file is then reopened as the stream to persist.
                            new BytePump().pump(inHashComputed, out, length);
                        }
                        finally {
                            out.close();
                        }
                        
                        contentToPersist= new FileInputStream(outputFile);
                    }

                    contentHashCode= new HashCode(inHashComputed.getHash());
                }                   
                else
                {
                    // If we already know the hashcode, we persist the hash computing stream directly
                    contentToPersist= inHashComputed;
                }
                try {
                    // Raw storage records the original length as the stored size and has no delta
                    // parent.
                    persister.persistOrUpdate(contentToPersist, length, null, lineDelimiter, contentHashCode, CompressionMethod.RAW);
                } finally {
                    contentToPersist.close();
                }
                // A supplied hash is verified only after the persister has consumed the stream, so
                // a mismatch throws TeamRepositoryException after persistOrUpdate has already run.
                checkHashesMatch(contentHashCode, inHashComputed);
            } 
            finally {
                if (outputFile != null) {
                    outputFile.delete();
                }
            }
        }

        // The descriptor carries only what reading revealed: the checksum from the hashing
        // wrapper, the encoding, and the delimiter count when verification was on. doStoreContent
        // fills in the rest.
        Content content= RepositoryFactory.eINSTANCE.createContent();
        if (verifyLineDelimiterInputStream != null) {
            content.setLineDelimiterCount(verifyLineDelimiterInputStream.getLineDelimiterCount());
        }
        content.setChecksum(inHashComputed.getHash());
        content.setCharacterEncoding(encoding);
        // The temp-directory cleanup check also runs after every store.
        cleanupIfNecessary();
        // For updates, the id returned by the mediator replaces the descriptor's id. The cast
        // holds because, in the code shown, only StreamPersisterUpdate passes true to the
        // StreamPersister constructor.
        if(persister.isUpdate()) {
            UUID updatedUUID = ((StreamPersisterUpdate) persister).getUpdatedUUID();
            if(updatedUUID != null) {
                content.setContentId(updatedUUID);
            }
        }
        return content;
    }
    
    /**
     * Compares the expected hash with the hash the stream has accumulated so far, so the result is
     * meaningful only after the whole content has been read through that stream.
     */
    private void checkHashesMatch(HashCode contentHashCode, HashComputingInputStream inHashComputed) throws TeamRepositoryException {
        if(!contentHashCode.equalsHash(inHashComputed.getHash()))
        {
            throw new TeamRepositoryException(Messages.getServerString("ContentService.ContentChecksumMismatch"));
        }
    }
    
    /**
     * Store the content where we keep the entire thing in memory.
     * @param length
     * @param lineDelimiter
     * @param in
     * @param txMediator
     * @throws TeamRepositoryException
     */

    private void internalStoreContentMemoryBuffer(final long length, final StoredContent parentMetadata, final HashComputingInputStream in, 
                                                  final LineDelimiter lineDelimiter, HashCode contentHashCode, final IRepositoryDataMediator txMediator,
                                                  final StreamPersister persister) 
    throws IOException, TeamRepositoryException 
    {
        // internalStoreContent only calls this for lengths below Integer.MAX_VALUE, so the cast is
        // exact.
        final byte content[]= new byte[(int)length];
        
        // Reads until the array is full; read may return fewer bytes than asked, which is why this
        // is a loop.
        for (int read= 0; read != content.length;) {
            int r= in.read(content, read, content.length - read);
            read += r;
        }
        //checking if the stream has been read completely
        in.read();
        
        //computing the checksum here cheaply since the content is in memory
        //this will compute the checksum before any compression.
        if ( contentHashCode == null) {
            // With the whole content read, the hash is complete. A supplied hash is checked now,
            // before any compressed form is persisted, and a missing hash is taken from the
            // stream.
            contentHashCode= new HashCode(in.getHash());
        }  
        else
        {
            checkHashesMatch(contentHashCode, in);
        }              
                
        final long origLength = length;
        
        byte gzippedBuffer[]= null;
        // First do GZ compression if enabled. We just check if the entire size if fits the
        // constraints.
        if(USE_GZIP_COMPRESSION)
        {
            // GZIP output is produced for the whole buffer and kept even when it is not stored
            // right away, so the delta step and the final fallback can compare against it.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            GZIPOutputStream gzipOut = new GZIPOutputStream( byteOut, content.length);
            gzipOut.write(content);
            gzipOut.finish();
            
            gzippedBuffer = byteOut.toByteArray();
            
     
            // Store gzipped if it is smaller and delta compression is not an option or the gzip ratio is good enough.
            double ratio= (double)gzippedBuffer.length / origLength;
            // GZIP is stored right away when it shrinks the content and either delta is not
            // possible or the gzip ratio already meets the threshold. For example, 100,000 bytes
            // gzipped to 30,000 (0.3) with a threshold of 0.5 are stored as GZIP without computing
            // a delta; gzipped to 70,000 (0.7), a delta is tried first.
            if (gzippedBuffer.length < origLength &&
                    ( !USE_DELTA_COMPRESSION || parentMetadata == null || 
                            origLength < MINIMUM_DELTA_COMPRESSION_SIZE || ratio <= MINIMUM_DELTA_COMPRESSION_RATIO  
                          )
                    )
            {
                final ByteArrayInputStream gzippedStream= new ByteArrayInputStream(gzippedBuffer);
                persister.persistOrUpdate(gzippedStream, gzippedBuffer.length, null, lineDelimiter, contentHashCode, CompressionMethod.GZIP);
                return;
            }
        }
               
        // check if we can apply delta compression.
        if (USE_DELTA_COMPRESSION && length >= MINIMUM_DELTA_COMPRESSION_SIZE && parentMetadata != null) 
        {
                            
            // There is an initial parent content, so bring it over
            UUID baseContentId= parentMetadata.deltaParent();
            // When the predecessor is itself a delta, the new delta is computed against the
            // predecessor's base, so it shares that base instead of building on the predecessor's
            // own delta.
            if (baseContentId == null) {
                baseContentId= parentMetadata.uuid();
            }
            // Try to compute delta compression
            ContentStorageDelta delta= null;
            // The base is read within the same transaction into a random-access source, through an
            // extractor configured with the in-memory limits and the compression temp directory.
            RandomAccessContentExtractor rex= this.newRandomAccessContentExtractor();
            txMediator.readContent(baseContentId, rex);
            RandomAccessContentSource baseContentSource= rex.contentSource();
            try {
                try {
                    RandomAccessContentSource newContentSource= new ByteArrayContentSource(content);
                    // computeDelta gets the content temp directory for any scratch files. The base
                    // source is closed right after, and the delta is disposed in the outer finally
                    // whether or not it is used.
                    delta= 
                        ContentStorageDelta.computeDelta(
                                                    baseContentSource, newContentSource, 
                                                    contentTempDir);
                }
                finally {
                    baseContentSource.close();
                }

                long deltaLength = delta.getLength();
                double ratio= (double)deltaLength / origLength;
                
                // A delta is chosen only if it meets the ratio and is smaller than the gzip output
                // when gzip ran. For example, 100,000 bytes with gzip at 70,000 and a delta of
                // 20,000 (0.2 ≤ 0.5 and under 70,000) are stored as DELTA, with the base id as
                // deltaParent.
                if (ratio <= MINIMUM_DELTA_COMPRESSION_RATIO && 
                    (gzippedBuffer == null || deltaLength < gzippedBuffer.length)) 
                {
                    InputStream din= delta.getDeltaInputStream();
                    try {
                        // The stored size is the delta length; the original length still reaches
                        // the record through the persister's captured length.
                        persister.persistOrUpdate(din, deltaLength, baseContentId, lineDelimiter, contentHashCode, CompressionMethod.DELTA);
                    }
                    finally {
                        din.close();
                    }
                    return;
                }
            }
            finally {
                if (delta != null) {
                    delta.dispose();
                }
            }
        }
        
        // Don't do delta compression. Could do GZIP
        
        // Check whether the content has been GZ Compressed
        if(gzippedBuffer != null 
                && gzippedBuffer.length < length 
                )
        {
            ByteArrayInputStream gzippedStream = new ByteArrayInputStream(gzippedBuffer);
            persister.persistOrUpdate(gzippedStream, gzippedBuffer.length, null, lineDelimiter, contentHashCode, CompressionMethod.GZIP);
            return;
        }

        // Neither compression helped, for example already-compressed data whose gzip form grows,
        // so the buffered bytes are stored raw at full length.
        persister.persistOrUpdate(new ByteArrayInputStream(content), length, null, lineDelimiter, contentHashCode, CompressionMethod.RAW);
    }

    
    /**
     * Files are created in the unclaimed-content directory, where periodicCleanup removes any left
     * behind after MAX_TMPFILE_LIFESPAN; callers delete them in finally blocks.
     */
    private File createTempContentFile() throws TeamRepositoryException {
        try {
            return File.createTempFile(TEMP_CONTENT_FILE_PREFIX, "tmp", contentTempDir); //$NON-NLS-1$
        } catch (IOException e) {
            String message= NLS.bind(Messages.getServerString("ContentService.FailedToCreateTemporaryFile"), contentTempDir.getAbsolutePath());
            throw new TeamRepositoryException(message, e);
        }
    }

    
    /**
     * Handles content too large for memory. First a sample is trial-compressed, and if it passes
     * the whole stream goes through GZIP into a temp file. Otherwise, if delta applies, the
     * content is copied to a temp file and a delta is tried. Failing both, the content is stored
     * raw, copied to a temp file only when the hash must be known first. Every temp file is
     * deleted in the outer finally.
     */
    private void internalStoreContentFileBuffer(final long length, final StoredContent parentMetadata, final HashComputingInputStream in, 
                                                final LineDelimiter lineDelimiter, HashCode contentHashCode, final IRepositoryDataMediator txMediator,
                                                final StreamPersister persister)
        throws IOException, TeamRepositoryException
    {
        File outputFile= null;
        // Starts as the hashing stream and becomes the buffered wrapper when GZIP is on, so the
        // later steps read the bytes that were rewound after the sample.
        InputStream contentToPersist = in;
        long origLength = length;
        try {
            FileOutputStream out= null;
            try {
                // We have a large buffer and we check if we should do gzip compression
                if(USE_GZIP_COMPRESSION)
                {
                    // The buffer is sized to the sample so that mark/reset in
                    // shouldGZipCompressContent can replay the prefix.
                    UnsynchronizedBufferedInputStream bufStream = 
                        new UnsynchronizedBufferedInputStream(in, getLengthForInitialCompress(length));
                        

                    contentToPersist = bufStream;

                    // Check if we should compress the content or not
                    if(shouldGZipCompressContent(bufStream, origLength))
                    {
     
                        outputFile = createTempContentFile();
                        out = new FileOutputStream(outputFile);                    
                        
                        // The compressed stream writes into the temp file; the file's length, not
                        // the original length, is later passed as the stored size.
                        GZIPOutputStream gzOut = new GZIPOutputStream(out,SMALL_ENOUGH_TO_BUFFER_INMEMORY);                    
                        new BytePump().pump(bufStream, gzOut, origLength );

                        // Verify or compute the hash of the content that was read
                        if(contentHashCode != null)
                        {
                            // The pump has consumed the whole stream, so the hash over the
                            // original bytes is now final and can be checked or recorded.
                            checkHashesMatch(contentHashCode, in);
                        } else
                        {
                            contentHashCode= new HashCode(in.getHash());
                        }
                        // persist the gzip compressed content from the temp file
                        gzOut.close();

                        // gzOut was closed first so that the GZIP trailer is on disk before the
                        // file is reopened and its length measured.
                        FileInputStream fin = new FileInputStream(outputFile);
                        try {
                            persister.persistOrUpdate(fin, outputFile.length(), null, lineDelimiter, contentHashCode, CompressionMethod.GZIP);
                        }
                        finally {
                            fin.close();
                        }

                        // Once the sample passes, GZIP is final for large content and no delta is
                        // tried.
                        return;
                    }
                }

                // check if we can apply delta compression.
                if (USE_DELTA_COMPRESSION && parentMetadata != null   && length >= MINIMUM_DELTA_COMPRESSION_SIZE) 
                {
                    // Store it to a temp stream because the counter stream will not emit it.
                    outputFile = createTempContentFile();
                    // The full content is copied to a temp file so that the delta can be computed
                    // from a file source and, if the delta is rejected, the same file can be
                    // stored raw below.
                    out = new FileOutputStream(outputFile);
                    new BytePump().pump(contentToPersist, out, origLength);
                    if(contentHashCode != null)
                    {
                        checkHashesMatch(contentHashCode, in);
                    } else
                    {
                        contentHashCode= new HashCode(in.getHash());
                    }
                    out.close();

                    UUID baseContentId= parentMetadata.deltaParent();
                    // As in the memory path, the predecessor's own base is used when the
                    // predecessor is itself a delta.
                    if (baseContentId == null) {
                        baseContentId= parentMetadata.uuid();
                    }
                    // Try to compute delta compression
                    ContentStorageDelta delta= null;
                    RandomAccessContentExtractor rex= this.newRandomAccessContentExtractor();
                    txMediator.readContent(baseContentId, rex);
                    RandomAccessContentSource baseContentSource= rex.contentSource();
                    try {
                        try {
                            RandomAccessContentSource newContentSource= new FileContentSource(outputFile, false);
                            try {
                                // Both sources are closed before the delta is measured, and the
                                // delta object is disposed in the finally.
                                delta= 
                                    ContentStorageDelta.computeDelta(
                                                                baseContentSource, newContentSource, 
                                                                contentTempDir);
                            }
                            finally {
                                newContentSource.close();
                            }
                        }
                        finally {
                            baseContentSource.close();
                        }

                        long deltaLength = delta.getLength();
                        double ratio= (double)deltaLength / origLength;

                        // Unlike the memory path there is no gzip size to beat here, so meeting
                        // the ratio alone selects DELTA. For example, 1,000,000 bytes with a delta
                        // of 100,000 (0.1 ≤ 0.5) are stored as DELTA.
                        if (ratio <= MINIMUM_DELTA_COMPRESSION_RATIO )  
                        {
                            InputStream din= delta.getDeltaInputStream();
                            try {
                                persister.persistOrUpdate(din, deltaLength, baseContentId, lineDelimiter, contentHashCode, CompressionMethod.DELTA);
                            }
                            finally {
                                din.close();
                            }
                            return;
                        }
                    }
                    finally {
                        if (delta != null) {
                            delta.dispose();
                        }
                    }
                }
       
                // now persisting the content uncompressed.
                InputStream toStore;
                // check  if we have a temp file 
                if(outputFile != null)       
                {
                    // open it as a stream
                    toStore = new FileInputStream(outputFile);
                }            
                else 
                // no, direct upload with buffered input stream
                {
                    // If no temp file came from the delta step and the hash is unknown, the
                    // content is first copied to a temp file so the hash is complete before the
                    // persister sees the stream; with a known hash the buffered stream goes
                    // straight to the persister.
                    if(contentHashCode == null)
                    {
                        outputFile = createTempContentFile();
                        out = new FileOutputStream(outputFile);
                        // Copy to a temp file in order to get the checksum
                        new BytePump().pump(contentToPersist, out, origLength);
                        out.close();
                        contentHashCode= new HashCode(in.getHash());
                        toStore = new FileInputStream(outputFile);
                    }
                    else
                    {
                        toStore = contentToPersist;
                    }
                }

                // Store it
                try {
                    // Raw storage records the original length as the stored size.
                    persister.persistOrUpdate(toStore, origLength, null, lineDelimiter, contentHashCode, CompressionMethod.RAW);
                }
                finally {
                    toStore.close();
                }
                // Verifies a supplied hash after streaming; when the hash was computed earlier in
                // this method, it is compared with the hash of the same stream.
                checkHashesMatch(contentHashCode, in);
            }
            finally {
                // Closes any temp-file writer left open by an exception before the file is deleted
                // below.
                if (out != null) {
                    out.close();
                }
            }
        }
        finally {
            if (outputFile != null) {
                outputFile.delete();
            }                               
        }
    }

    /**
     * Extractors use the same in-memory limits as storing, and their overflow files go to the
     * compression temp directory, which periodicCleanup also scans.
     */
    private RandomAccessContentExtractor newRandomAccessContentExtractor() {
        return new RandomAccessContentExtractor(MAXIMUM_IN_MEMORY_SIZE, SMALL_ENOUGH_TO_BUFFER_INMEMORY, compressionTempDir);
    }

    
    /**
     * Fetches within the given transaction through a callback that writes straight into the output
     * stream. postProcess throws ContentNotFound when the mediator never called the callback, and
     * that exception, like one thrown by fetchContent, turns to the locator as a fallback.
     */
    private void doRetrieveContent(final IContent content, final OutputStream outStream, final IContentReadPermissionChecker contentReadPermissionChecker,
                                   IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        try {
            ContentDirectToStream callback= new ContentDirectToStream(content, outStream, txMediator);
            txMediator.fetchContent(content.getContentId(), callback, contentReadPermissionChecker);
            callback.postProcess();
        }
        catch(ContentNotFound exp) {
            doRetrieveContentFromLocator(content, outStream, exp);
        }
    }

     
    /**
     * Read the given content from the content locator.
     * The contents will be copied into the output stream. The <code>outStream<code> will not be closed.
     * The exception is rethrown if no locator has been provided or the locator does not have the content.
     */
    private void doRetrieveContentFromLocator(IContent content, OutputStream output, ContentNotFound notFound) throws TeamRepositoryException {
        // Copies from the locator with a length of -1 passed to BytePump as given; the input is
        // closed here, while the output is left for the caller to close.
        IContentLocator locator= contentLocator;
        if (locator != null) {
            String contentId= content.getContentId().getUuidValue();
            try {
                if (locator.contentExists(contentId)) {
                    InputStream input= locator.getInputStream(contentId);
                    try {
                        new BytePump().pump(input, output, -1l);
                    }
                    finally {
                        input.close();
                    }
                    return;
                }
            }
            catch(IOException exp) {
                throw new TeamRepositoryException(NLS.bind(Messages.getServerString("ContentService.FailedToRetrieveContentFromLocator"), contentId), exp);
            }
        }

        // Rethrows the original ContentNotFound when there is no locator or the locator has no
        // entry for the id, so callers see the same exception as from the database lookup.
        throw notFound;
    }
    
    
    /**
     * Periodically, scan the temporary directory for orphaned content, and delete it.
     */
    private void cleanupIfNecessary() {
        // Only the check and reset of lastCleanupTime hold the lock, so among concurrent callers
        // one sees the period expire and runs the scan while the others skip it, and the slow
        // directory scan runs outside the lock. For example, with a 30 s period, a call 31,000 ms
        // after the last run triggers cleanup and resets the clock.
        boolean runCleanup= false;
        long interval= 0;
        
        synchronized (transientStorageDir) {
            long currentTime= System.currentTimeMillis();
            if (currentTime - lastCleanupTime > CLEANUP_PERIOD * 1000) {
                runCleanup= true;
                interval= currentTime - lastCleanupTime;
                lastCleanupTime= System.currentTimeMillis();
            }
        }
        if (runCleanup) {
            getLog().debug(NLS.bind("###  Cleanup triggered after {0} ms", interval)); //$NON-NLS-1$
            periodicCleanup();
        }
    }


    /**
     * Delete all expired content buffer files found in the temporary directories.
     */
    private void periodicCleanup() {
        // Age is measured from lastModified. For example, with a lifespan of 3600 s, a file last
        // modified 3,700,000 ms ago is deleted and one modified 3,500,000 ms ago is kept.
        String uncaimedContentTmpFiles[]= contentTempDir.list();
        // list() returns null when the directory cannot be read; this is logged as a warning and
        // does not fail the store or fetch that triggered cleanup.
        if (uncaimedContentTmpFiles != null) {
            for (int i= 0; i < uncaimedContentTmpFiles.length; i++) {
                String tmpFileName= uncaimedContentTmpFiles[i];
                File tmpFile= new File(contentTempDir, tmpFileName);
                long creationTime= tmpFile.lastModified();
    
                if (System.currentTimeMillis() - creationTime > MAX_TMPFILE_LIFESPAN * 1000) {
                    // A failed delete is ignored; the file is listed and tried again at the next
                    // scan.
                    tmpFile.delete();
                }
            }
        } else {
            String pattern= Messages.getServerString("ContentService.FailedToAccessContentTempDir");
            String message= NLS.bind(pattern, contentTempDir.getAbsolutePath());
            getLog().warn(message);
        }
        
        // check compressed content files
        String lingeringCompressionFiles[]= compressionTempDir.list();
        if (lingeringCompressionFiles != null) {
            for (int i= 0; i < lingeringCompressionFiles.length; i++) {
                String tmpFileName= lingeringCompressionFiles[i];
                File tmpFile= new File(compressionTempDir, tmpFileName);
                long creationTime= tmpFile.lastModified();
    
                if (System.currentTimeMillis() - creationTime > MAX_TMPFILE_LIFESPAN * 1000)
                {
                    tmpFile.delete();
                }
            }

        } else {
            String pattern= Messages.getServerString("ContentService.FailedToAccessCompressionTempDir");
            String message= NLS.bind(pattern, compressionTempDir.getAbsolutePath());
            getLog().warn(message);
        }
    }
    
    ///////////////////////////////////////////////
    // Internal Service Interface Implementation //
    ///////////////////////////////////////////////
    
    /**
     * Claim the content for the item. In import mode, content that is not yet stored is
     * read from the content locator and stored as claimed content.
     */
    public void internalPersistAndMaybeCompressStoredContent(IItem item, Content content, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Outside import mode the content must already be stored, and claiming is left to the
        // mediator with the flag set to false.
        if (!inImportMode) {
            txMediator.claimOrConfirmContent((Item)item, content, false);
            return;
        }

        // Import mode: content already stored is claimed with the flag set to true; otherwise the
        // bytes come from the locator and are stored directly as claimed content owned by the
        // item.
        cleanupIfNecessary();
        final UUID contentId= content.getContentId();

        if(txMediator.contentExists(contentId)) {
            txMediator.claimOrConfirmContent((Item)item, content, true);
            return;
        }

        try {
            // A missing locator, or a locator without this id, fails the claim with a
            // TeamRepositoryException that names the content id.
            IContentLocator locator= contentLocator;
            if (locator == null) {
                String message= "The content service could not find the %s content in the DB, and no content locator "; //$NON-NLS-1$ //$NON-NLS-2$
                throw new TeamRepositoryException(String.format(message, contentId));
            }

            if (!locator.contentExists(contentId.getUuidValue())) {
                String message= "Transient stored content not found: %s"; //$NON-NLS-1$
                throw new TeamRepositoryException(String.format(message, contentId));
            }

            InputStream in= locator.getInputStream(contentId.getUuidValue());
            try {
                // The descriptor supplies the length, delimiter, predecessor, encoding and raw
                // hash, so imported bytes go through the same verification and compression choice
                // as ordinary stores; a predecessor not yet imported is tolerated here and only
                // rules out delta.
                internalStoreContent(content.getContentLength(), 
                        content.getLineDelimiter(),  
                        content.getDeltaPredecessor(),
                        in, 
                        content.getCharacterEncoding(),
                        content.getRawHashCode(),
                        txMediator,
                        new StreamPersisterInsert() {
                            public void persistOrUpdate(InputStream inStream, long compressedSize, UUID deltaParent, 
                                                        LineDelimiter actualLineDelimiter, HashCode hashCode, 
                                                        CompressionMethod method) throws IOException, TeamRepositoryException {
                                // Unlike getUnclaimedStoredContent, this record is marked claimed
                                // and is owned by the item and its item type rather than by the
                                // contributor.
                                final StoredContent storedContent= new StoredContent (contentId,
                                                       true,   // Content already claimed
                                                       item.getItemId(),
                                                       ItemTypesToDBIDs.INSTANCE.getDBID(item.getItemType()),
                                                       inStream,
                                                       content.getContentLength(),
                                                       compressedSize,
                                                       content.getContentType(),
                                                       actualLineDelimiter,
                                                       null,
                                                       deltaParent,
                                                       method,
                                                       hashCode,
                                                       content.getCharacterEncoding());
                                txMediator.saveContent(storedContent);
                            }
                        });
            }
            finally {
                in.close();
            }
        }
        catch(IOException e) {
            throw new TeamRepositoryException(Messages.getServerString("ContentService.IOExceptionPersistingContent"), e);
        }
    }
    
    ///////////////////////////////////////////////////////
    // IDirectWritingContentManager Implementation Block //
    ///////////////////////////////////////////////////////
    
    /**
     * Get the contents specified by id (note that ID == UUID string)
     */
    public TeamContent get(String uri) throws IOException, TeamRepositoryException {
        // Reads through a read-uncommitted transaction and returns a TeamContent whose stream the
        // caller must close; for large content that stream is backed by a temp file that is
        // deleted on close.
        cleanupIfNecessary();

        final UUID uuid= UUID.valueOf(uri);
        IRepositoryRunnable<StoredContent> block= new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return internalDoGetContent(uuid, txMediator);
            }
        };
        try {
            StoredContent content= getInternalPrimitiveTransactionService().runReadUncommittedTransaction(block);
            TeamContent result= new TeamContent().setContentId(uuid).setInputStream(content.contentStream()).setSize((int)content.size())
                .setLineDelimiter(content.lineDelimiter())
                .setPredecessorContentId(content.deltaParent())
                .setLastModified(content.lastModified())
                .setContentHashCode(content.contentHashCode())
                .setMediaType(content.mimeType()).setCharacterEncoding(content.characterEncoding());
            return result;
        }
        catch (InternalRepositoryException e) {
            // Repository exceptions are turned into IOExceptions with the original as the cause;
            // InternalRepositoryException and other TeamRepositoryExceptions get different
            // messages.
            IOException ex= new IOException(Messages.getServerString("ContentService.IOExceptionReadingContent"));
            ex.initCause(e);
            throw ex;
        }
        catch (TeamRepositoryException e) {
            IOException ex= new IOException(Messages.getServerString("ContentService.RepositoryExceptionReadingContent"));
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Stream the specified contents of a specified item into a specified stream.
     */
    public void getWithReceiver(String uri, final IDirectWritingContentService.ITeamContentReceiver receiver) throws IOException,
        TeamRepositoryException {
        // Repository-permission variant; getWithReceiverApplicationManaged differs only in the
        // checker used for the top-level fetch.
        doGetWithReceiver(uri, receiver, false);
    }
    
    public void getWithReceiverApplicationManaged(String uri, final IDirectWritingContentService.ITeamContentReceiver receiver) throws IOException,
    TeamRepositoryException {
        doGetWithReceiver(uri, receiver, true);
    }

    /**
     * The receiver is called inside the read-uncommitted transaction, with delta content rebuilt
     * from its base first. A null stored stream is replaced by an empty one, so the receiver never
     * gets a null stream.
     */
    public void doGetWithReceiver(String uri, final IDirectWritingContentService.ITeamContentReceiver receiver, final boolean isApplicationManaged) throws IOException,
        TeamRepositoryException {
        cleanupIfNecessary();

        final UUID uuid= UUID.valueOf(uri);
        IRepositoryRunnable<Object> block= new IRepositoryRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // The callback keeps the mediator, which uncompressToCallback uses to fetch the
                // delta base.
                AbstractContentReceiver callback= new AbstractContentReceiver(uuid, txMediator) {
                    public void dispose() {
                        // No cleanup needed
                    }
                    public void receiveContent(StoredContent content) throws InternalRepositoryException {
                        setMetadata(content);
                        try {
                            if (content.compressionMethod() == CompressionMethod.DELTA) {
                                uncompressToCallback(receiver, contentMediator, content);
                            }
                            else {
                                InputStream in= content.contentStream();
                                if (in == null) {
                                    in= new ByteArrayInputStream(new byte[0]);
                                }

                                // The stored media type passes through SecurityHelper before it
                                // reaches the receiver, as it also does in UndeltaStreamReceiver.
                                TeamContent result= new TeamContent().setContentId(content.uuid()).setSize((int)content.size())

                                    // We need to check for untrusted type because this may be called from internal API. 
                                    .setContentType(SecurityHelper.getContentTypeForUntrustedRequest(content.mimeType()))
                                    
                                    .setLineDelimiter(content.lineDelimiter())
                                    .setPredecessorContentId(content.deltaParent())
                                    .setLastModified(content.lastModified())
                                    .setContentHashCode(content.contentHashCode()).setInputStream(in);                            
                                receiver.receiveContent(result);
                            }
                        }
                        catch(IOException e) {
                            throw new InternalRepositoryException(NLS.bind(Messages.getServerString("ContentService.FailedToMoveOutputStream"), content.toString()), e);
                        }
                    }
                };
                
                // The chosen checker applies to this fetch only; a delta base fetched later by
                // uncompressToCallback always uses the repository checker.
                IContentReadPermissionChecker checker= null;
                if (isApplicationManaged) {
                    checker = createAppManagedContentReadAccessChecker();
                } else {
                    checker= createRepoContentReadAccessChecker();
                }
                
                txMediator.fetchContent(uuid, callback, checker);
                // Throws ContentNotFound if the mediator never delivered a record; unlike
                // retrieveContent, there is no locator fallback here.
                callback.postProcess();
                return null;
            }
        };
        try {
            getInternalPrimitiveTransactionService().runReadUncommittedTransaction(block);
        }
        catch (InternalRepositoryException e) {
            IOException ex= new IOException(Messages.getServerString("ContentService.IOExceptionReadingContent"));
            ex.initCause(e);
            throw ex;
        }
        catch (TeamRepositoryException e) {
            IOException ex= new IOException(Messages.getServerString("ContentService.RepositoryExceptionReadingContent"));
            ex.initCause(e);
            throw ex;
        }
    }
    
    private IContentReadPermissionChecker createRepoContentReadAccessChecker()
    {
        return new RepoContentReadAccessChecker(getReadOnlyContextManagerService(), getInternalPrimitiveTransactionService());
    }
    
    private IContentReadPermissionChecker createAppManagedContentReadAccessChecker()
    {
        return new AppManagedContentReadAccessChecker(getReadOnlyContextManagerService());
    }

    /**
     * Put the specified content.
     */
    public void put(TeamContent teamContent) throws IOException, TeamRepositoryException {
        // Stores under the id and predecessor carried by the TeamContent, always as an insert, and
        // requires a hash up front. The input stream is drained and closed in the finally, even
        // after a validation failure.
        if (teamContent == null) {
            throw new IllegalArgumentException();
        }
        
        // Stays true until doPut returns, and decides whether an error while draining may be
        // thrown.
        boolean fault= true;        // assume failure until successful
        InputStream inputStream= teamContent.getInputStream();
        if (inputStream == null) {
            throw new IllegalArgumentException(INPUT_STREAM_IS_NULL_ERROR);
        }

        try {
            String mediaType= teamContent.getMediaType();
            String encoding= teamContent.getCharacterEncoding();

            UUID contentId= teamContent.getContentId();    // provided by service request
            UUID parentId= teamContent.getPredecessorContentId();
            LineDelimiter lineDelimiter = teamContent.getLineDelimiter();
                        
            HashCode contentHashCode= teamContent.getContentHashCode();
            long length = teamContent.getSize();
            boolean isUpdate = false;

            if (mediaType == null) {
                throw new IllegalArgumentException(MEDIA_TYPE_IS_NULL_ERROR);
            }               
            if (lineDelimiter != LineDelimiter.LINE_DELIMITER_NONE &&
                lineDelimiter != LineDelimiter.LINE_DELIMITER_PLATFORM &&
                lineDelimiter != LineDelimiter.LINE_DELIMITER_LF &&
                lineDelimiter != LineDelimiter.LINE_DELIMITER_CRLF &&
                lineDelimiter != LineDelimiter.LINE_DELIMITER_CR) {
                throw new IllegalArgumentException();
            }
            // Only a null encoding is rejected here; a blank encoding passes, unlike in
            // checkContentParameters.
            if (lineDelimiter != LineDelimiter.LINE_DELIMITER_NONE && encoding == null) {
                throw new IllegalArgumentException("Character encoding is required when line delimiter management is requested"); //$NON-NLS-1$
            }
            if ( length < 0) {
                throw new IllegalArgumentException(LENGTH_IS_NEGATIVE_ERROR);
            }
            if(contentHashCode == null) {
                throw new IllegalArgumentException();
            }
            doPut(mediaType, encoding, lineDelimiter, contentId, parentId, inputStream, length, contentHashCode, isUpdate);
            fault= false;
        } finally {
            try {            
                // Reads and discards whatever the store left unread before closing. IOExceptions
                // here are dropped, and runtime errors are rethrown only after a successful store,
                // so they never hide the original failure.
                byte[] bytes= new byte[4096];
                try {
                    while (inputStream.read(bytes) > -1) {
                    }
                } finally {
                    inputStream.close();
                }
            } catch (IOException e) {
            } catch (RuntimeException e) {
                if (!fault) {
                    throw e;
                }
            }
        }
    }
    


    ////////////////////////
    // Support Structures //
    ////////////////////////

    /**
     * Expand the delta compressed content identified by the parent id and the content ServiceId,
     * and write it into the given file channel.  The results should be the same as the source of 
     * the delta compression, allowing for differences in character encoding (if any).
     */
    private void uncompressToChannel(
        FileChannel channel, IRepositoryDataMediator contentMediator, StoredContent content) throws InternalRepositoryException {
        // Wraps the channel as an OutputStream, so the rebuilt bytes are written from the
        // channel's current position.
        OutputStream out= Channels.newOutputStream(channel);
        uncompressToStream(out, contentMediator, content);
    }
    
    /**
     * Expand the delta compressed content identified by the parent id and the content ServiceId,
     * and write it into the given OutputStream.  The results should be the same as the source of 
     * the delta compression, allowing for differences in character encoding (if any).
     */
    private void uncompressToStream(
        OutputStream out, IRepositoryDataMediator contentMediator, StoredContent content) throws InternalRepositoryException {
        // Requires DELTA storage with a known parent. The parent is fetched through
        // DeltaUncompressContent, which applies this record's delta stream to the parent bytes and
        // writes the result into out.
        if (out == null) {
            throw new IllegalArgumentException(OUTPUT_STREAM_IS_NULL_ERROR);
        }
        if (content.compressionMethod() != CompressionMethod.DELTA) {
            throw new IllegalArgumentException("Content was not stored delta compressed");
        }
        if (content.deltaParent() == null) {
            throw new IllegalArgumentException("Delta parent of content is null");
        }
        try {
            DeltaUncompressContent undeltaCallback= new DeltaUncompressContent(content.deltaParent(), content.contentStream(), out);
            IContentReadPermissionChecker checker = createRepoContentReadAccessChecker();
            // The parent fetch uses the repository read checker however the delta content itself
            // was checked.
            contentMediator.fetchContent(content.deltaParent(), undeltaCallback, checker);
            undeltaCallback.postProcess();
        }
        catch(TeamRepositoryException tre) {
            // TeamRepositoryException is wrapped because the receiveContent callbacks that call
            // this method may only throw InternalRepositoryException.
            throw new InternalRepositoryException(tre);
        }
    }

    /**
     * Expand the delta compressed content identified by the parent id and the content ServiceId,
     * and hand it to the given <code>ITeamContentReceiver</code>.
     */
    private void uncompressToCallback(
        IDirectWritingContentService.ITeamContentReceiver receiver, IRepositoryDataMediator contentMediator, StoredContent content) throws InternalRepositoryException {
        // Same checks as uncompressToStream, but the rebuilt stream is handed to the receiver as a
        // TeamContent instead of being written out.
        if (content.compressionMethod() != CompressionMethod.DELTA) {
            throw new IllegalArgumentException("Content was not stored delta compressed");
        }
        if (content.deltaParent() == null) {
            throw new IllegalArgumentException("Delta parent of content is null");
        }
        try {
            UndeltaStreamReceiver undeltaCallback= new UndeltaStreamReceiver(content, receiver);
            IContentReadPermissionChecker checker = createRepoContentReadAccessChecker();
            contentMediator.fetchContent(content.deltaParent(), undeltaCallback, checker);
            undeltaCallback.postProcess();
        }
        catch(TeamRepositoryException tre) {
            throw new InternalRepositoryException(tre);
        }
    }

    /**
     * Save the content to the <code>FileChannel</code>
     */
    private void saveContentToChannel(final StoredContent content, final FileChannel channel) throws IOException {
        // transferFrom copies at most size bytes, starting at file offset 0. Any other count
        // raises an IOException listing the expected and actual counts and the record, with a
        // message that depends on whether fewer or more bytes were copied.
        final long size;
        
        size= content.size();
        ReadableByteChannel inputChannel = Channels.newChannel(content.contentStream());
        try {
            long copied= channel.transferFrom(inputChannel, 0, size);
            if(copied != size)
            {
                String message;
                if(copied < size)
                {
                    message= Messages.getServerString("ContentService.FullContentFailedToBeCopied");
                }
                else
                {
                    message=Messages.getServerString("ContentService.ContentWasLargerThanExpected");
                }
                StringBuilder builder=new StringBuilder();
                builder.append(message);
                builder.append("\n\t");
                builder.append(NLS.bind(Messages.getServerString("_NoId.ContentService.Expected"), size));
                builder.append("\n\t");
                builder.append(NLS.bind(Messages.getServerString("_NoId.ContentService.Actual"), copied));
                builder.append("\n\t");
                builder.append(NLS.bind(Messages.getServerString("_NoId.ContentService.ContentInfo"), content.toString()));
                throw new IOException( builder.toString());
            }
        } finally {
            // Closing the channel created by Channels.newChannel also closes the content stream it
            // wraps.
            inputChannel.close();
        }
    }
    
    //////////////////////////////////////////////////
    // IInternalContentService Implementation Block //
    //////////////////////////////////////////////////

    public void saveAllContent(Item item, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Starts the reflective walk at the item itself; every Content reached through containment
        // references is claimed or imported through saveContent.
        EObject eitem= (EObject) item;
        saveAllContent(item, eitem, txMediator);
    }
    
    /**
     * Recursively traverse the item until all content is found, and save that 
     * content to the permanent stores.
     */
    @SuppressWarnings("unchecked")
    private void saveAllContent(Item item, EObject currentChild, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Walks every reference of the object's class, inherited ones included, but follows only
        // containment references that are set; values that are not content are walked recursively,
        // so nested Content at any depth is found.
        List<EReference> features= currentChild.eClass().getEAllReferences();  // Completely reflexive saveAll()

        List<Object> values= null;
        
        for (int i= 0; i < features.size(); i++) {
            EReference reference= features.get(i);
            if (reference.isContainment() && currentChild.eIsSet(reference)) {
                Object value= currentChild.eGet(reference);
                // The target class is resolved through ItemUtil.getTargetClassIfFacade before it
                // is compared with the Content EClass.
                boolean isContent= (ItemUtil.getTargetClassIfFacade(reference) == CONTENT);
                
                // Multi-valued references are walked element by element; the values variable is
                // reused across references.
                if (reference.isMany()) {
                    values= (List<Object>) value;
                    for (int j= 0; j < values.size(); j++) {
                        if (isContent) {
                            saveContent(item, (Content) values.get(j), txMediator);
                        }
                        else {
                            saveAllContent(item, (EObject) values.get(j), txMediator);
                        }
                    }
                }
                else {
                    if (value != null) {
                        if (isContent) {
                            saveContent(item, (Content) value, txMediator);
                        }
                        else {
                            saveAllContent(item, (EObject) value, txMediator);
                        }
                    }
                }
            }
        }
    }

    /**
     * Given some content, move that content to permanent storage.
     */
    private void saveContent(IItem item, Content content, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Content of a simple item must have no delta predecessor; otherwise
        // IllegalArgumentException is thrown before anything is claimed.
        if (item.isSimple() && content.getDeltaPredecessor() != null) {
            throw new IllegalArgumentException("Predecessor must be null for SimpleItems");   //$NON-NLS-1$
        }
        internalPersistAndMaybeCompressStoredContent(item, content, txMediator);
    }
    

    /**
     * Return the identified contents, as represented by a <code>StoredContent</code> object with an
     * open <code>InputStream</code>.  The contents will be the same as the
     * original content, even if the original content was delta compressed, but the content will be
     * left open.  If the content is not found, <code>ContentNotFound</code> is thrown.
     */
    private StoredContent internalDoGetContent(UUID contentID, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // A null temp file lets ContentToTemp create one only when the content is too large for
        // memory.
        ContentToTemp callback= new ContentToTemp(contentID, null, txMediator);
        InputStream in= null;
        try {
            IContentReadPermissionChecker checker = createRepoContentReadAccessChecker();
            txMediator.fetchContent(contentID, callback, checker);
            callback.postProcess();
            // The metadata is the clone taken in setMetadata. releaseInputStream hands the stream
            // over to this method, so callback.dispose() will not close it.
            StoredContent content= callback.getMetadata();
            in = callback.releaseInputStream();
            // The returned record carries the open stream. A GZIP-stored record is reported as
            // RAW, while the other methods pass through unchanged.
            content= new StoredContent(content.uuid(), content.isClaimed(), content.ownerItemId(), 
                                            content.ownerItemTypeDBId(), in, 
                                                content.size(), content.storedSize(), content.mimeType(), 
                                                    content.lineDelimiter(), 
                                                    content.lastModified(), 
                                                        content.deltaParent(), 
                                                        content.compressionMethod() == CompressionMethod.GZIP?CompressionMethod.RAW:content.compressionMethod(), 
                                                            content.contentHashCode(), content.characterEncoding());
            in = null;
            return content;
        }
        finally {
            // If anything failed before the handoff, the stream is closed here, which deletes any
            // temp file behind it; dispose runs in every case.
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch(IOException exp) {
            }
            finally {
                callback.dispose();
            }
        }
    }
    

    /**
     *  Compare the bytes of the two contents.  Returns <code>true</code> if both ids are
     *  equal or both contents have the same size and the same bytes.
     */
    public boolean areContentBytesIdentical(final UUID content1, final UUID content2) throws TeamRepositoryException {
        if (content1 == null || content2 == null) {
            throw new IllegalArgumentException("Content id arguments must not be null");
        }
        // Equal ids return true without reading. Distinct ids are compared inside a
        // read-uncommitted transaction by fetching both contents in full.
        if (content1.equals(content2)) {
            return true;
        }
        else {
            IRepositoryRunnable<Boolean> block= new IRepositoryRunnable<Boolean>() {
                public Boolean run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    StoredContent sc1= null;
                    StoredContent sc2= null;
                    InputStream  in1= null;
                    InputStream  in2= null;
                    
                    try {
                        try {
                            sc1= internalDoGetContent(content1, txMediator);
                            in1= sc1.contentStream();
                            
                            sc2= internalDoGetContent(content2, txMediator);
                            in2= sc2.contentStream();

                            // Sizes from the metadata are compared first, so contents of different
                            // lengths are rejected without reading any bytes.
                            if (sc1.size() != sc2.size()) {
                                return Boolean.FALSE;
                            }
                            byte[] buffer1= new byte[4096];
                            byte[] buffer2= new byte[buffer1.length];
                            
                            while (true) {

                                int size1= in1.read(buffer1);
                            
                                // The second read asks for as many bytes as the first returned.
                                // When the first stream has ended it asks for one byte instead,
                                // because a zero-length read returns 0 rather than -1. For
                                // example, if in1 returns -1, in2 returning -1 means both ended
                                // (TRUE), while in2 returning 1 means in2 is longer (FALSE).
                                int size2= in2.read(buffer2, 0, (size1 > 0) ? size1 : 1);      // Read 1 byte at the end to distinguish between -1 and 0

                                if (size1 == -1 && size2 == -1) {
                                    return Boolean.TRUE;
                                }
                                
                                // Any difference in the counts is treated as a mismatch.
                                if (size2 != size1) {
                                    return Boolean.FALSE;
                                }

                                for (int ndx= 0; ndx < size1; ndx++) {
                                    if (buffer1[ndx] != buffer2[ndx]) {
                                        return Boolean.FALSE;
                                    }
                                }
                            }                         
                        }
                        finally {
                            // Both streams are closed even if closing the first one fails; closing
                            // may delete the temp files behind them.
                            try {
                                if (in1 != null) {
                                    in1.close();
                                }
                            }
                            finally {
                                if (in2 != null) {
                                    in2.close();
                                }
                            }
                        }
                    }
                    catch(IOException ex) {
                        throw new InternalRepositoryException(ex);
                    }
                }
            };
            
            IInternalPrimitiveTransactionService svc= this.getInternalPrimitiveTransactionService();
            boolean result= svc.runReadUncommittedTransaction(block).booleanValue();
            return result;
        }
    }
    
    
    ////////////////////////
    // Support Structures //
    ////////////////////////
    
    /**
     * <code>IContentReceiver</code> for which the result will be uncompressed into a given output stream.
     */
    private class DeltaUncompressContent extends AbstractContentReceiver {
        private InputStream deltaStream;
        private OutputStream out;
        
        public DeltaUncompressContent(UUID parentId, InputStream deltaStream, OutputStream out) {
            // The parent id is what the mediator is asked for. No mediator is kept, since this
            // receiver only reads the record it is handed.
            super(parentId, null);
            this.deltaStream= deltaStream;
            this.out= out;
        }
        
        public void dispose() {
            // Nothing to clean up;
        }
        
        /**
         * Records the parent metadata first, so postProcess treats the fetch as found even if
         * applying the delta fails afterwards.
         */
        public void receiveContent(StoredContent parentContent) throws InternalRepositoryException {
            setMetadata(parentContent);
            if (deltaStream == null) {
                throw new InternalRepositoryException("Delta cannot be null");
            }
            if (out == null) {
                throw new InternalRepositoryException("Output stream cannot be null for uncompressing delta");
            }
            if (parentContent == null) {
                throw new InternalRepositoryException("Delta parent cannot be null");
            }
            
            try {
                // The parent record is extracted into a random-access source, which is closed once
                // the delta has been applied into out.
                RandomAccessContentExtractor rex= newRandomAccessContentExtractor();
                rex.extract(parentContent);
                RandomAccessContentSource parentSource= rex.contentSource();
                try {
                    ContentStorageDelta.apply(parentSource, deltaStream, out);
                }
                finally {
                    parentSource.close();
                }
            }
            catch(IOException ioexc) {
                throw new InternalRepositoryException(Messages.getServerString("ContentService.FailedToInflateCompressedContent"), ioexc);
            }
        }
    }


    /**
     * <code>IContentReceiver</code> for which the result will be uncompressed into a given <code>ITeamContentReceiver</code>.
     */
    private class UndeltaStreamReceiver extends AbstractContentReceiver {
        private StoredContent content;
        private IDirectWritingContentService.ITeamContentReceiver receiver;
        
        public UndeltaStreamReceiver(StoredContent content, IDirectWritingContentService.ITeamContentReceiver receiver) throws InternalRepositoryException {
            // The fetch is for the delta parent's id, while the delta record itself is kept
            // because its id, size and metadata describe the result.
            super(content.deltaParent(), null);
            if (receiver == null) {
                throw new InternalRepositoryException("Receiver cannot be null");
            }
            this.receiver= receiver;
            this.content= content;
        }
        
        public void dispose() {
            // Nothing to clean up;
        }
        
        public void receiveContent(StoredContent parentContent) throws InternalRepositoryException {
            setMetadata(parentContent);
            if (parentContent == null) {
                throw new InternalRepositoryException("Delta parent cannot be null");
            }
            
            try {
                RandomAccessContentExtractor rex= newRandomAccessContentExtractor();
                rex.extract(parentContent);
                RandomAccessContentSource parentSource= rex.contentSource();
                try {
                    // The receiver gets a stream built from the parent source and the delta
                    // stream; parentSource is closed as soon as the receiver's receiveContent
                    // returns.
                    InputStream in= ContentStorageDelta.getUncompressedStream(parentSource, content.contentStream());
                    TeamContent result= new TeamContent().setContentId(content.uuid()).setSize((int)content.size())
                        .setContentType(SecurityHelper.getContentTypeForUntrustedRequest(content.mimeType()))
                        .setLineDelimiter(content.lineDelimiter())
                        .setPredecessorContentId(content.deltaParent())
                        .setLastModified(content.lastModified())
                        .setContentHashCode(content.contentHashCode()).setInputStream(in);

                    receiver.receiveContent(result);
                }
                finally {
                    parentSource.close();
                }
            }
            catch(IOException ioexc) {
                throw new InternalRepositoryException(Messages.getServerString("ContentService.FailedToInflateCompressedContent"), ioexc);
            }
        }
    }

    
    /**
     * Base <code>IContentReceiver</code> that records the metadata of the fetched content.
     */
    private abstract class AbstractContentReceiver implements IRepositoryDataMediator.IContentReceiver {
        /**
         * The id is what ContentNotFound reports. fetchedContent stays null until setMetadata
         * runs, which is how postProcess tells whether the mediator called back.
         */
        final protected UUID contentId;
        protected StoredContent fetchedContent= null;
        protected final IRepositoryDataMediator contentMediator;

        /**
         * This base implementation provides a number of convenience routines for its children
         */
        public AbstractContentReceiver(UUID contentId, IRepositoryDataMediator contentMediator) {
            this.contentId= contentId;
            this.contentMediator= contentMediator;
        }

        /**
         * This base implementation provides a number of convenience routines for its children
         */
        public AbstractContentReceiver(IContent content, IRepositoryDataMediator contentMediator) {
            contentId= content.getContentId();
            this.contentMediator= contentMediator;
        }

        /**
         * Throws <code>ContentNotFound</code> if no content was received.
         */
        public void postProcess() throws ContentNotFound, InternalRepositoryException {
            if (fetchedContent == null) {
                throw new ContentNotFound(contentId);
            }
        }
        
        protected void setMetadata(StoredContent original) throws InternalRepositoryException {
            // A receiver accepts a single record, and a second delivery is an internal error; the
            // copy kept is a clone of the delivered record.
            if (fetchedContent != null) {
                throw new InternalRepositoryException("Already fetched content");
            }
            fetchedContent= (StoredContent) original.clone();
        }
        
        public StoredContent getMetadata() {
            return fetchedContent;
        }
        
        public abstract void dispose();
    }

    
    /**
     * Content receiver that sends the content directly to the stream.
     */
    private class ContentDirectToStream extends AbstractContentReceiver implements IRepositoryDataMediator.IContentReceiver {
        private final OutputStream output;
        
        public ContentDirectToStream(UUID contentId, OutputStream output, IRepositoryDataMediator contentMediator) {
            super(contentId, contentMediator);
            this.output= output;
        }

        public ContentDirectToStream(IContent content, OutputStream output, IRepositoryDataMediator contentMediator) {
            super(content, contentMediator);
            this.output= output;
        }

        /**
         * Delta records are rebuilt from their base into the output; all other records are copied
         * by BytePump.pumpFromContent.
         */
        public void receiveContent(StoredContent content) throws InternalRepositoryException {
            setMetadata(content);
            try {
                if (content.compressionMethod() == CompressionMethod.DELTA) {
                    uncompressToStream(output, contentMediator, content);
                }
                else {
                    new BytePump().pumpFromContent(content, output);
                }
            }
            catch(IOException e) {
                throw new InternalRepositoryException(NLS.bind(Messages.getServerString("ContentService.FailedToMoveOutputStream"), content.toString()), e);
            }
        }
        
        public void dispose() {
            // Nothing to clean up;
        }
    }

    
    /**
     * Content receiver that makes the uncompressed content available as an input stream, either
     * from memory or from a temporary file that is deleted when the stream is closed.
     */
    private class ContentToTemp extends AbstractContentReceiver implements IRepositoryDataMediator.IContentReceiver {
        /**
         * tmpFile is null unless a caller supplies one; internalDoGetContent passes null, so a
         * file is created only when needed.
         */
        private File tmpFile= null;                  // The tmpFile used for holding the content
        private InputStream resultStream;           // Input stream to the content
        
        public ContentToTemp(UUID contentId, File tmpFile, IRepositoryDataMediator contentMediator) {
            super(contentId, contentMediator);
            this.tmpFile= tmpFile;
        }

        public ContentToTemp(IContent content, File tmpFile, IRepositoryDataMediator contentMediator) {
            super(content, contentMediator);
            this.tmpFile= tmpFile;
        }

        /**
         * Content within the okToBufferInMemory limits is copied into a byte array, with deltas
         * rebuilt; larger content is written into a temp file of exactly the original size and
         * exposed through a stream that deletes the file on close.
         */
        public void receiveContent(StoredContent content) throws InternalRepositoryException {
            setMetadata(content);
            long origSize=content.size();
            
            // If small enough, read the contents into a byte array, and pass it back
            if (okToBufferInMemory(origSize)) 
            {
                // The decision uses the original size, so even a small delta record of large
                // content goes to a temp file.
                InputStream s= content.contentStream();
                ByteArrayOutputStream bytesOut= new ByteArrayOutputStream();
                
                try {
                    if (content.compressionMethod() == CompressionMethod.DELTA) {
                        uncompressToStream(bytesOut, contentMediator, content);
                    } else {
                        new BytePump().pump(s, bytesOut, origSize);
                    }
                    bytesOut.close();
                }
                catch(IOException e) {
                    throw new InternalRepositoryException(new StringBuilder().append(Messages.getServerString("ContentService.FailedToMoveByteArray")).append(content.toString()).toString(), e); //$NON-NLS-1$
                }
                byte bytes[]= bytesOut.toByteArray();
                resultStream= new ByteArrayInputStream(bytes);
            }
            else // Get the content in a large temp file
            {
                RandomAccessFile raFile= null;
                FileChannel channel= null;
                
                try {
                    if (tmpFile == null) {
                        try {
                            // Created in the compression directory, so a file that escapes
                            // deletion is later removed by periodicCleanup.
                            tmpFile= File.createTempFile("content", null, compressionTempDir);  // delete in finally block //$NON-NLS-1$
                        }
                        catch (IOException e) {
                            String message= NLS.bind(Messages.getServerString("ContentService.FailedToCreateTemporaryFile"), compressionTempDir.getAbsolutePath());
                            throw new InternalRepositoryException(message, e);
                        }
                    }
                    
                    try {
                        raFile= new RandomAccessFile(tmpFile, "rw"); //$NON-NLS-1$
                    } catch (FileNotFoundException e) {
                        String message= NLS.bind(Messages.getServerString("ContentService.FailedToOpenTemporaryFile"), tmpFile.toString());
                        throw new InternalRepositoryException(message, e);
                    }
        
                    // Set the file to the exact content length
                    try {
                        // The file is sized to the original length in advance;
                        // saveContentToChannel then checks that exactly that many bytes arrived.
                        raFile.setLength(origSize);
                    } catch (IOException e) {
                        String message= NLS.bind(Messages.getServerString("ContentService.FailedToGrowTemporaryFile"), tmpFile.toString(), content.toString());
                        throw new InternalRepositoryException(message, e);
                    }

                    channel= raFile.getChannel();                   
                    try {
                        if(content.compressionMethod()==CompressionMethod.DELTA) {
                            uncompressToChannel(channel, contentMediator, content);
                        } else {
                            saveContentToChannel(content, channel);
                        }
                    }
                    catch(IOException e) {
                        String message= NLS.bind(Messages.getServerString("ContentService.FailedToMoveTemporaryFile"),
                            tmpFile.toString(), content.toString());
                        throw new InternalRepositoryException(message, e);
                    }
        
                    try {
                        // Rewinds after writing so the wrapping stream reads from the start; that
                        // stream now owns the channel and the file.
                        channel.position(0);            // Rewind for further reading
                        resultStream= new DeleteOnCloseFileInputStream(tmpFile, channel);
                    } catch (IOException e) {
                        String message= NLS.bind(Messages.getServerString("ContentService.FailedToPrepareInputStream"), tmpFile.toString(), content.toString());
                        throw new InternalRepositoryException(message, e);
                    }
                    // Clearing the locals marks success, so the finally below neither truncates,
                    // closes nor deletes what the result stream now owns.
                    channel= null;      // Don't close if all went according to plan
                    raFile= null;
                    tmpFile= null;
                }
                finally {
                    try {
                        try {
                            if (channel != null) {
                                // On failure the file is truncated, closed and deleted;
                                // IOExceptions during this cleanup are ignored so that the
                                // original error propagates.
                                channel.truncate(0);
                            }
                        }
                        finally {
                            if (raFile != null) {
                                raFile.close();
                            }
                        }
                    }
                    catch(IOException e) {
                    }
                    finally {
                        if (tmpFile != null) {
                            tmpFile.delete();
                        }
                    }
                }
            }
        }
        
        /**
         * Hands the stream to the caller and drops the reference, so dispose() will not close it
         * afterwards.
         */
        public InputStream releaseInputStream() throws InternalRepositoryException {
            InputStream tmp= resultStream;
            resultStream= null;
            return tmp;
        }

       /**
         * Clean up any resources that may be left over
         */
        public void dispose() {
            // Closes a stream that was never released, which for temp-file content also deletes
            // the file.
            if (resultStream != null) {
                try {
                    resultStream.close();
                }
                catch(IOException e) {
                }
            }
        }
    }
      
    /**
     * An <code>InputStream</code> that reads from a file channel and deletes the file when it is closed.
     */
    public static class DeleteOnCloseFileInputStream extends InputStream {
        /**
         * Reads go through a stream created over the channel, so they share and advance the
         * channel's position.
         */
        private File file;
        private InputStream input;
        private FileChannel channel;
        
        public DeleteOnCloseFileInputStream(File f, FileChannel channel) throws IOException {
            this.file= f;
            this.channel= channel;
            if (!channel.isOpen()) {
                throw new IllegalArgumentException("The channel must be open");
            }
            input= Channels.newInputStream(channel);
        }

        public int read() throws IOException {
            return input.read();
        }
        
        public int read(byte[] b) throws IOException {
            return input.read(b);
       }
        
        public int read(byte[] b, int off, int len) throws IOException {
            return input.read(b, off, len);
        }
        
        /**
         * If the channel is already closed, close logs a warning and returns, so a second close
         * does not try to delete again. Otherwise the file is emptied, the stream is closed
         * (closing the channel with it), and the file is deleted even if truncating or closing
         * failed.
         */
        public void close() throws IOException {
            if (!channel.isOpen()) {
                Logger.getLogger(DeleteOnCloseFileInputStream.class).warn("Closing an already closed DeleteOnCloseFileInputStream");
                return;
            }
            try {
                try {
                    channel.truncate(0);
                } finally {
                    input.close();
                }
            } finally {
                file.delete();
            }
        }
    }
    

    /**
     * Internal callback for persisting the stream.
     */
    static abstract class StreamPersister {
        /**
         * Tells internalStoreContent whether to read back an updated id; it is fixed at
         * construction by the two subclasses.
         */
        private final boolean isUpdate;

        public StreamPersister(boolean isUpdate) {
            this.isUpdate= isUpdate;
        }
        
        public final boolean isUpdate() {
            return isUpdate;
        }
        
        /**
         * Called once per successful store with the bytes in their stored form, the stored size,
         * the base id for DELTA (null otherwise), the resolved delimiter, the hash of the original
         * bytes and the compression method.
         */
        public abstract void persistOrUpdate(InputStream inStream, long compressedSize, UUID deltaParent, LineDelimiter actualLineDelimiter, HashCode hashCode, CompressionMethod method) throws IOException, TeamRepositoryException;
    }

    static abstract class StreamPersisterInsert extends StreamPersister {

        public StreamPersisterInsert() {
            super(false);
        }
    }

    static abstract class StreamPersisterUpdate extends StreamPersister {
        /**
         * Stays null unless persistOrUpdate sets it from the mediator's update answer;
         * internalStoreContent leaves the descriptor's id unchanged when it is null.
         */
        private UUID updatedUUID= null;

        public StreamPersisterUpdate() {
            super(true);
        }

        public final UUID getUpdatedUUID() {
            return updatedUUID;
        }
        
        protected void setUpdatedUUID(UUID updatedUUID) {
            this.updatedUUID= updatedUUID;
        }
    }
    
    /**
     * Convert internal <code>StoredContent</code> object into an <code>IContent</code> object.
     * @param sc A <code>StoredContent</code> object that represents some previously stored content.
     * @return <code>IContent</code> instance that captures all of the settable data of the passed in <code>StoredContent</code> object.
     */
    private IContent convertToContent(StoredContent sc) {
        // Builds a descriptor from stored metadata; sc.contentHashCode() must be non-null because
        // its value is read directly.
        Content content = RepositoryFactory.eINSTANCE.createContent();
        content.setContentId(sc.uuid());
        content.setCharacterEncoding(sc.characterEncoding());
        content.setContentLength(sc.size());
        content.setDeltaPredecessor(sc.deltaParent());
        content.setContentType(sc.mimeType());
        content.setLineDelimiter(sc.lineDelimiter());
        
        content.setChecksum(sc.contentHashCode().getValue());
        return content;
    }
    
    
    /**
     * Fetch the content descriptor for a previously stored content.
     * 
     * @param contentID Specifies the content unique identifier.
     * @return A <code>Content</code> instance representing the stored content.
     */
    public IContent fetchContentDescriptor(final UUID contentID) throws TeamRepositoryException {
        // Uses the full content fetch, so the bytes are copied into memory or a temp file just to
        // read the metadata; the stream is closed in the finally, which deletes any temp file.
        IRepositoryRunnable block= new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return internalDoGetContent(contentID, txMediator);
            }
        };
        IContent content= null;
        StoredContent sc= (StoredContent) getInternalPrimitiveTransactionService().runReadUncommittedTransaction(block);
        // Missing content surfaces as ContentNotFound from postProcess inside the block, so this
        // null check covers only a null transaction result.
        if (sc != null)
        {
            try {
                content= convertToContent(sc);
            } finally {
                InputStream in= sc.contentStream();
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
    *  Check if contentId exists on the server.
    *  @param contentId Specifies the content unique identifier.
    *  @return <code>true</code> if the contentId exists, <code>false</code> otherwise.
    */
    public boolean contentExists(final UUID contentId) throws TeamRepositoryException {
        Object finalResult =
            getInternalPrimitiveTransactionService().runInTransaction(true, new IRepositoryRunnable() {
                
                    public Object run(IRepositoryDataMediator txMediator)
                        throws TeamRepositoryException {
                                // Runs in a read-only transaction and returns the mediator's
                                // answer; content that only the locator holds counts as absent.
                                return txMediator.contentExists(contentId);
                            }
                });
        return ((Boolean)finalResult).booleanValue();
    }
                 
    /**
     * Get the <code>IItemHandle</code> for an item claimed by this content identifier if it exists; returns null if no one claims it.
     * 
     * @param contentId Specifies the content unique identifier.
     * @return handle to the owning item, or null if no one owns this content
     */
    public IItemHandle getContentOwner(final UUID contentId) throws TeamRepositoryException {
        IItemHandle ownerHandle= null;
        // A claimed record whose type DB id maps to no known type yields null, the same as
        // unclaimed content.
        IContentClaimInfo ci= getInternalPrimitiveTransactionService().runInTransaction(true, new IRepositoryRunnable<IContentClaimInfo>() {
            public IContentClaimInfo run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return txMediator.fetchContentClaimInfo(contentId);
            }
        });
        
        if (ci.isClaimed()) {
            IItemType type= ItemTypesToDBIDs.INSTANCE.getType(ci.getOwnerItemTypeDBId());
            if (type != null) {
                ownerHandle= type.createItemHandle(ci.getOwnerItemId(), null);
            }
        }
        
        return ownerHandle;
    }    

    /**
     * Removes the claim to the content. Only allowed when the preview functionality is
     * enabled and an offline migration is in progress.
     * 
     * @param content The Content descriptor for the content. Must not be
     *            <code>null</code>.
     * @throws IllegalArgumentException if parameter <code>content</code> is
     *             null.
     */
    public void unclaimContent(final IContent content) throws TeamRepositoryException {
        if(content == null) {
            throw new IllegalArgumentException("content must not be null"); //$NON-NLS-1$
        }

        // Both guards run before the transaction, so a disallowed call changes nothing.
        validateChangeContentIsAllowed();
        
        getInternalPrimitiveTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                txMediator.unclaimContent(content.getContentId());
                return null;
            }
        });
    }
    

    /**
     * Validates is changing content data is going to be allowed.
     */
    private void validateChangeContentIsAllowed() {
        // The system property must equal true, ignoring case, and the migration flag must then be
        // set; failing either check throws UnsupportedOperationException.
        String val = System.getProperty( "enablePreviewFunctionalityThatWillDefinitelyCorruptMyDatabase" ); //$NON-NLS-1$
        if( val == null || !val.equalsIgnoreCase( "true" ) ) { //$NON-NLS-1$
            throw new UnsupportedOperationException( "This functionality is not yet fully implemented" ); //$NON-NLS-1$
        }
        
        if (!isMigrationInProgress()) {
            throw new UnsupportedOperationException( "This functionality may only be called during offline migration" ); //$NON-NLS-1$
        }
    }
    
    private boolean isMigrationInProgress() {
        // Reads the migration flag from the repository service properties, defaulting to false
        // when it is unset.
        final boolean migratingRepository = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.migratingRepository", false); //$NON-NLS-1$
        return migratingRepository;
    }
        
}
