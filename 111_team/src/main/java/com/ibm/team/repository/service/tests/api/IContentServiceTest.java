/*
 * Exercises the repository content service end to end: it stores byte streams through the several
 * store and update entry points, reads them back, and checks the metadata, line delimiter counts,
 * hash checks and error cases the service enforces. Small inner data classes generate the bytes
 * and remember the expected type, encoding, delimiter and length. Generic helpers feed them to
 * storeContent3/updateContent or storeContent2/updateContent2 and compare the retrieved bytes one
 * by one. UpdateStateTestData drives a second flow: it saves a chain of item states that each
 * point at new content, then rewrites each recorded state in place with updateState and checks
 * that identity fields survive. Other tests cover the transport-level put, the byte comparison
 * service, temp file cleanup, content moving between items, and attachments on problem items. The
 * migrating-repository property, the system property, the cleanup settings and the log filters are
 * restored in finally blocks.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.ContentStorageException;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.ContributorDetails;
import com.ibm.team.repository.common.model.LicenseKey;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.query.BaseContributorDetailsQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IContentComparisonService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.ContentGenerator;
import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.utils.ContentLineDelimiterError;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.utils.HashComputingOutputStream;
import com.ibm.team.repository.internal.tests.ContentHelper;
import com.ibm.team.repository.internal.tests.ContentHolder;
import com.ibm.team.repository.internal.tests.HelperListWithContentHolder;
import com.ibm.team.repository.internal.tests.Log;
import com.ibm.team.repository.internal.tests.LogAttachment;
import com.ibm.team.repository.internal.tests.LogEntry;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.tests.util.randomdata.CountingOutputStream;
import com.ibm.team.repository.service.tests.util.randomdata.RandomByteInputStream;
import com.ibm.team.repository.tests.common.ILogVerticalFactory;
import com.ibm.team.repository.tests.common.IProblem;
import com.ibm.team.repository.tests.common.IReport;
import com.ibm.team.repository.tests.common.ITeam;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Test class driven by the JUnit 3 naming convention, so every public void method whose name
 * starts with "test" runs as a test. getService, getRepoItemService, getNewContrib and
 * getAuthenticatedContributorHandle come from the superclass; the service fields below are filled
 * once per test in setUp.
 */
public class IContentServiceTest extends AbstractRepositoryServiceTest {
    private IContentService contentService;
    /**
     * Internal view of the content service. It provides updateContent and updateContent2, which
     * rewrite an existing content id, and also the content locator, cleanup period and temp
     * lifespan settings that individual tests change.
     */
    private IInternalContentService internalContentService;
    /**
     * Transport-level service used only by the tests that hand a fully described TeamContent to
     * put, so that size, hash and content id can be set to deliberately inconsistent values.
     */
    private ITeamContentService teamContentService;
    /**
     * Used only by the byte identity tests, which compare two stored contents by id without
     * retrieving them here.
     */
    private IContentComparisonService comparisonService;
    private IRepositoryItemService itemService;
    private IContributorService contribService;
    private ILogService logService;
    /**
     * Twenty-five ASCII characters. newAttachmentContent passes CONTENT_TEXT.length() as the byte
     * count, which matches getBytes() only because every character is one byte;
     * addAttachmentToProblemAndVerify compares retrieved bytes against this same string.
     */
    private final static String CONTENT_TEXT="A snippet of content text";
    private final static String TEXT_HTML_TYPE = "text/html";
    
    /**
     * Selects the branch in UpdateStateTestData.updateData. Auditable items keep a state history
     * that fetchAllStates and fetchState can read, while simple items are checked only through
     * fetchItem.
     */
    enum ITEM_TYPE {
    	SIMPLE,
    	AUDITABLE;
    }

    /**
     * Chooses which store helper UpdateStateTestData uses. STORE_CONTENT_3 goes through
     * storeContent3/updateContent with a precomputed hash; STORE_CONTENT_2 goes through
     * storeContent2/updateContent2, which take no hash or delimiter.
     */
    enum METHOD_TYPE {
    	STORE_CONTENT_2,
    	STORE_CONTENT_3;
    }
    
    /**
     * INSERT stores new content and lets the service pick the id. UPDATE rewrites the content
     * whose id is carried in ContentTestData.contentId, and changes what assertEquivalentContent
     * expects of the returned id.
     */
    enum OP_TYPE {
    	INSERT,
    	UPDATE;
    }
    
    /**
     * Describes one content to store: generateData produces the bytes, and the remaining fields
     * are both the arguments passed to the service and the values the result is checked against.
     * One instance is used for a single store or update call.
     */
    abstract class ContentTestData {
    	OP_TYPE opType;
    	/**
    	 * Target id for UPDATE. For INSERT it is normally null, because the insert paths in the
    	 * helpers ignore it.
    	 */
    	UUID contentId;
    	String contentType;
    	String characterEncoding;
    	/**
    	 * Exact number of bytes generateData fills. The helpers also pass bytes.length as the
    	 * declared length, and assertEquivalentContent checks it against getRawLength.
    	 */
    	int byteCount; 
    	/**
    	 * Passed to ContentGenerator for text data. Binary data sets it to -1 and never reads it.
    	 */
    	int maxLineLength; 
    	LineDelimiter lineDelimiter;
    	/**
    	 * When true, an UPDATE is expected to produce a content with a new id rather than reuse
    	 * contentId; see assertEquivalentContent.
    	 */
    	boolean isDeltaCompression = false;
    	/**
    	 * Id of an earlier content passed as the last-but-one argument to the store and update
    	 * calls in the delta compression helpers; null means no predecessor.
    	 */
    	UUID parentId;
    	public ContentTestData(OP_TYPE opType, UUID contentId, String contentType, String characterEncoding, int byteCount, int maxLineLength, LineDelimiter lineDelimiter) {
    		this.opType = opType;
    		this.contentId = contentId;
    		this.contentType = contentType;
    		this.characterEncoding = characterEncoding;
    		this.byteCount = byteCount;
    		this.maxLineLength = maxLineLength;
    		this.lineDelimiter = lineDelimiter;
    	}
    	
    	public ContentTestData(OP_TYPE opType, UUID contentId, String contentType, String characterEncoding, int byteCount, int maxLineLength, LineDelimiter lineDelimiter, UUID parentId, boolean isDeltaCompression) {
    		this(opType, contentId, contentType, characterEncoding, byteCount, maxLineLength, lineDelimiter);
    		this.parentId = parentId;
    		this.isDeltaCompression = isDeltaCompression;
    	}
    	
    	/**
    	 * Checks the stored content against the expected metadata. The id rule depends on the
    	 * operation: an UPDATE must keep the same id unless delta compression is on, in which case
    	 * it must yield a different id. INSERT results only need a non-null id.
    	 */
    	public void assertEquivalentContent(IContent content) {
    		assertNotNull("Content should not be null after storing.", content.getContentId());
    		assertNotNull("Content should not be null after storing.", content);
    		assertEquals(this.contentType, content.getContentType());
    		assertEquals(this.characterEncoding, content.getCharacterEncoding());
    		assertEquals(this.lineDelimiter, content.getLineDelimiter());
    		assertEquals(this.byteCount, content.getRawLength());
    		// For example, testMultipleUpdates passes contentId with isDeltaCompression false, so
    		// each of its seven updates must return exactly that id.
    		if (OP_TYPE.UPDATE == this.opType) {
    			if(this.isDeltaCompression){
    				assertNotEquals(this.contentId, content.getContentId());
    			}else {
    				assertEquals(this.contentId, content.getContentId());
    			}
    		}
    	}
    	
    	/**
    	 * Must run before assertEquivalentContent, because the text subclasses record the expected
    	 * line delimiter count here.
    	 */
    	public abstract byte[] generateData();
    }
    
    /**
     * Random binary content stored as "application/unknown" with no line delimiter, so the service
     * is not asked to check line endings.
     */
    class BinaryTestData extends ContentTestData {
    	public BinaryTestData(OP_TYPE opType, UUID contentId, String characterEncoding, int byteCount) {
    		super(opType, contentId, "application/unknown" ,characterEncoding, byteCount, -1, LineDelimiter.LINE_DELIMITER_NONE);
    	}

    	public BinaryTestData(OP_TYPE opType, UUID contentId, String characterEncoding, int byteCount, UUID parentId, boolean isDeltaCompression) {
    		super(opType, contentId, "application/unknown" ,characterEncoding, byteCount, -1, LineDelimiter.LINE_DELIMITER_NONE, parentId, isDeltaCompression);
    	}

    	@Override
		public byte[] generateData() {
    		// A new unseeded Random per call, so each call yields different bytes.
    		// testUpdateDeltaCompression relies on its data being random and then copies a prefix
    		// of it to build related content.
    		byte[] bytes = new byte[byteCount];
			Random random = new Random();
			random.nextBytes(bytes);
			return bytes;
		}
    }
    
    /**
     * Plain text content whose bytes are produced by ContentGenerator with the requested
     * delimiter, so the service's own delimiter count can be compared with what was generated.
     */
    class TextTestData extends ContentTestData {
    	/**
    	 * Stays 0 until generateData runs. It holds the count returned by ContentGenerator for the
    	 * last generated buffer.
    	 */
    	int lineDelimiterCount = 0;
    	public TextTestData(OP_TYPE opType, UUID contentId, String characterEncoding, int byteCount, int maxLineLength, LineDelimiter lineDelimiter) {
    		super(opType, contentId, "text/plain", characterEncoding, byteCount, maxLineLength, lineDelimiter);
    	}
    	
    	@Override
		public byte[] generateData() {
    		byte[] bytes = new byte[byteCount];
    		// The return value of getRandomContent is kept as the expected number of delimiters.
    		// Regenerating the data replaces it.
    		lineDelimiterCount = ContentGenerator.getRandomContent(bytes, this.maxLineLength, true, this.lineDelimiter);
			return bytes;
		}

		@Override
		public void assertEquivalentContent(IContent content) {
			super.assertEquivalentContent(content);
			// getLineDelimiterCount is only on the Content implementation, hence the cast. The int
			// is widened to long so that the assertEquals(long, long) overload is chosen.
			assertEquals((long)lineDelimiterCount, ((Content)content).getLineDelimiterCount());
		}


    }
    
    /**
     * Same as TextTestData but stored as "text/html". The zero-length tests use it with byteCount
     * 0, where getRandomContent fills nothing and the expected delimiter count stays 0.
     */
    class HTMLTestData extends ContentTestData {
    	int lineDelimiterCount = 0;
    	public HTMLTestData(OP_TYPE opType, UUID contentId, String characterEncoding, int byteCount, int maxLineLength, LineDelimiter lineDelimiter) {
    		super(opType, contentId, TEXT_HTML_TYPE, characterEncoding, byteCount, maxLineLength, lineDelimiter);
    	}
    	
    	@Override
		public byte[] generateData() {
    		byte[] bytes = new byte[byteCount];
    		this.lineDelimiterCount = ContentGenerator.getRandomContent(bytes, this.maxLineLength, true, this.lineDelimiter);
			return bytes;
		}
    	
		@Override
		public void assertEquivalentContent(IContent content) {
			super.assertEquivalentContent(content);
			assertEquals((long)lineDelimiterCount, ((Content)content).getLineDelimiterCount());
		}
    }
    
    /**
     * Looks up every service before each test. The two assertNotNull checks stop the test early if
     * the content or item service is missing, instead of failing later with a
     * NullPointerException.
     */
    @Override
	protected void setUp() throws Exception {
		super.setUp();
		this.contentService = getService(IContentService.class);
		this.internalContentService = (IInternalContentService )getService(IInternalContentService.class);
		this.comparisonService = getService(IContentComparisonService.class);
		this.itemService = getRepoItemService();
        this.contribService = getService(IContributorService.class);
        this.logService = getService(ILogService.class);
        this.teamContentService = getService(ITeamContentService.class);
		assertNotNull("Cannot continue without a Content service", contentService);
		assertNotNull("Cannot continue without an Item service", itemService);
	}
	
    /**
     * Drops the service references after the superclass teardown so that a following test cannot
     * reuse them.
     */
    @Override
    protected void tearDown() throws Exception  {
		super.tearDown();
        this.contentService = null;
        this.comparisonService = null;
        this.itemService = null;
        this.contribService = null;
        this.logService = null;
        this.teamContentService = null;
	}
    
    public IContentServiceTest(String name) {
		super(name);
	}
	
	/**
	 * Stores 100 random bytes through the four-argument storeContent with an arbitrary "binary"
	 * type and encoding, then expects no line delimiter, a zero delimiter count, a hash computed
	 * by the service and a byte-for-byte identical readback.
	 */
	public void testStoreContent() throws Exception {
        String contentType = "binary";
        String characterEncoding = "binary";
        byte [] bytes = new byte[100];
        Random random = new Random();
        random.nextBytes(bytes);
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		IContent content = null;
		content = contentService.storeContent(contentType,
                    characterEncoding, inStream, bytes.length);
		assertNotNull("Content should not be null after storing.", content);
		assertEquals(contentType, content.getContentType());
        assertEquals(characterEncoding, content.getCharacterEncoding());
        // No delimiter is passed to this storeContent overload, so LINE_DELIMITER_NONE and a count
        // of 0 are the expected defaults.
        assertEquals(LineDelimiter.LINE_DELIMITER_NONE, content.getLineDelimiter());
        assertEquals(0, ((Content)content).getLineDelimiterCount());
        assertEquals(bytes.length, content.getRawLength());
        assertNotNull(content.getRawHashCode());
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		contentService.retrieveContent(content, outStream);
		byte [] outputBytes = outStream.toByteArray();
		assertEquals(bytes.length, outputBytes.length);
		// Compares each byte rather than the whole array, so a failure reports the first differing
		// value.
		for (int i = 0; i < outputBytes.length; i++) {
			assertEquals(bytes[i], outputBytes[i]);
		}
	}
	
	/**
	 * Same checks as testStoreContent with 1101001 bytes, so the content spans more than one
	 * megabyte.
	 */
	public void testStoreContentLarge() throws Exception {
        String contentType = "binary";
        String characterEncoding = "binary";
        byte [] bytes = new byte[1101001];
        Random random = new Random();
        random.nextBytes(bytes);
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		IContent content = null;
		content = contentService.storeContent(contentType,
                    characterEncoding, inStream, bytes.length);
		assertNotNull("Content should not be null after storing.", content);
		assertEquals(contentType, content.getContentType());
        assertEquals(characterEncoding, content.getCharacterEncoding());
        assertEquals(LineDelimiter.LINE_DELIMITER_NONE, content.getLineDelimiter());
        assertEquals(0, ((Content)content).getLineDelimiterCount());
        assertEquals(bytes.length, content.getRawLength());
        assertNotNull(content.getRawHashCode());
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		contentService.retrieveContent(content, outStream);
		byte [] outputBytes = outStream.toByteArray();
		assertEquals(bytes.length, outputBytes.length);
		for (int i = 0; i < outputBytes.length; i++) {
			assertEquals(bytes[i], outputBytes[i]);
		}
	}
	
	public void tttestStoreContentMax() throws Exception {
        String contentType = "binary";
        String characterEncoding = "binary";
        long len = 1024 * 1024 * 1024;
		InputStream inStream = new RandomByteInputStream(len);
		IContent content = null;
		System.out.println("storing max content...");
		content = contentService.storeContent(contentType,
                    characterEncoding, inStream, len);
		assertNotNull("Content should not be null after storing.", content);
		assertEquals(contentType, content.getContentType());
        assertEquals(characterEncoding, content.getCharacterEncoding());
        assertEquals(LineDelimiter.LINE_DELIMITER_NONE, content.getLineDelimiter());
        assertEquals(0, ((Content)content).getLineDelimiterCount());
        assertEquals(len, content.getRawLength());
        assertNotNull(content.getRawHashCode());
        System.out.println("finished store, starting read...");
        CountingOutputStream outStream = new CountingOutputStream();
		contentService.retrieveContent(content, outStream);
		System.out.println("finished read");
		assertEquals(len, outStream.numBytes());
	}
	
	/**
	 * Inserts 16003 bytes generated with LF endings and line length argument 45, then updates the
	 * same id with 1600 bytes and line length argument 10. The update must keep the id and report
	 * the new delimiter count.
	 */
	public void testStoreLFContent() throws Exception {
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_LF));
		genericStoreContent3(new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 1600, 10, LineDelimiter.LINE_DELIMITER_LF));		
	}

	/**
	 * CR variant of testStoreLFContent with the same sizes.
	 */
	public void testStoreCRContent() throws Exception {
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_CR));
		genericStoreContent3(new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 1600, 10, LineDelimiter.LINE_DELIMITER_CR));		
	}
	
	/**
	 * CRLF variant, where each delimiter is two bytes but must still be counted once per line
	 * break by the service.
	 */
	public void testStoreCRLFContent() throws Exception {
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_CRLF));
		genericStoreContent3(new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 1600, 10, LineDelimiter.LINE_DELIMITER_CRLF));		
	}
	
	/**
	 * Inserts 1660103 bytes with LF, then updates to a much smaller 60103 bytes, so the update has
	 * to shrink stored content.
	 */
	public void testStoreLargeLFContent() throws Exception {
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 1660103, 45, LineDelimiter.LINE_DELIMITER_LF));
		genericStoreContent3(new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 60103, 10, LineDelimiter.LINE_DELIMITER_LF));		
	}

	/**
	 * CR variant with a large update of 1660100 bytes, three bytes shorter than the insert.
	 */
	public void testStoreLargeCRContent() throws Exception {
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 1660103, 45, LineDelimiter.LINE_DELIMITER_CR));
		genericStoreContent3(new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 1660100, 10, LineDelimiter.LINE_DELIMITER_CR));		
	}
	
	/**
	 * CRLF variant. The update uses line length argument 5, so there are many more delimiters than
	 * in the insert.
	 */
	public void testStoreLargeCRLFContent() throws Exception {
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 1660103, 45, LineDelimiter.LINE_DELIMITER_CRLF));
		genericStoreContent3(new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 1660100, 5, LineDelimiter.LINE_DELIMITER_CRLF));		
	}
	
	/**
	 * Updates one id seven times, switching between text with each delimiter and binary of 100 to
	 * 1660100 bytes. Each update must keep the original id, and the metadata must follow the
	 * latest update only.
	 */
	public void testMultipleUpdates() throws Exception {
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 1660103, 45, LineDelimiter.LINE_DELIMITER_CRLF));
		genericStoreContent3(new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 100, 5, LineDelimiter.LINE_DELIMITER_LF));
		genericStoreContent3(new BinaryTestData(OP_TYPE.UPDATE, contentId, "UTF-8", 500));
		genericStoreContent3(new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 1660100, 30, LineDelimiter.LINE_DELIMITER_CR));
		genericStoreContent3(new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 100, 1, LineDelimiter.LINE_DELIMITER_CRLF));
		genericStoreContent3(new BinaryTestData(OP_TYPE.UPDATE, contentId, "UTF-8", 500));
		genericStoreContent3(new BinaryTestData(OP_TYPE.UPDATE, contentId, "UTF-8", 50000));
		genericStoreContent3(new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 1660100, 5, LineDelimiter.LINE_DELIMITER_LF));		
	}

	/**
	 * Stores or updates one ContentTestData through the hash-checked API, checks the returned
	 * metadata, retrieves the bytes and compares them. It returns the content id so that callers
	 * can chain an UPDATE onto a prior INSERT.
	 */
	private UUID genericStoreContent3(ContentTestData testData) throws Exception {
		byte[] bytes = testData.generateData();
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		// createHashCode reads the stream to compute the hash, so the reset on the next line
		// rewinds the ByteArrayInputStream to position 0. Without it the service would read no
		// bytes and the declared length and hash would not match.
		HashCode contentHashCode = HashCode.createHashCode(inStream);
		inStream.reset();
		IContent content = null;
		if(OP_TYPE.INSERT == testData.opType)
			content = contentService.storeContent3(testData.contentType, testData.characterEncoding, testData.lineDelimiter, inStream, bytes.length, null, contentHashCode);
		else if(OP_TYPE.UPDATE == testData.opType)
			content = internalContentService.updateContent(testData.contentId, testData.contentType, testData.characterEncoding, testData.lineDelimiter, inStream, bytes.length, null, contentHashCode);
		// Checked both before and after retrieval, so retrieveContent must not alter the metadata
		// held by the returned IContent.
		testData.assertEquivalentContent(content);		
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		contentService.retrieveContent(content, outStream);
		testData.assertEquivalentContent(content);		
		byte [] outputBytes = outStream.toByteArray();
		assertEquals(bytes.length, outputBytes.length);
		for (int i = 0; i < outputBytes.length; i++)
			assertEquals(bytes[i], outputBytes[i]);
		// The id the service assigned. For an UPDATE without delta compression it equals
		// testData.contentId.
		return content.getContentId();
	}

	/**
	 * Each wrong-delimiter test first tries an insert that declares the wrong delimiter, then
	 * stores correct content and tries a wrong-delimiter update of that id. Here the data has CRLF
	 * endings and LF is declared.
	 */
	public void testStoreWrongDelimiterContent() throws Exception {
		genericStoreWrongDelimiterContent(LineDelimiter.LINE_DELIMITER_LF,
				new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_CRLF));
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_CRLF));
		genericStoreWrongDelimiterContent(LineDelimiter.LINE_DELIMITER_LF,
				new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_CRLF));		
	}
	
	/**
	 * Data with LF endings declared as CRLF, for both insert and update.
	 */
	public void testStoreWrongDelimiterContent2() throws Exception {
		genericStoreWrongDelimiterContent(LineDelimiter.LINE_DELIMITER_CRLF,
				new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_LF));
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_LF));
		genericStoreWrongDelimiterContent(LineDelimiter.LINE_DELIMITER_CRLF,
				new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_LF));		
	}

	/**
	 * Data with CRLF endings declared as CR.
	 */
	public void testStoreWrongDelimiterContent3() throws Exception {
		genericStoreWrongDelimiterContent(LineDelimiter.LINE_DELIMITER_CR,
				new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_CRLF));
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_CRLF));
		genericStoreWrongDelimiterContent(LineDelimiter.LINE_DELIMITER_CR,
				new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_CRLF));		
	}

	/**
	 * Same as testStoreWrongDelimiterContent with 6196003 bytes, so the mismatch has to be found
	 * in a large stream.
	 */
	public void testStoreLargeWrongDelimiterContent() throws Exception {
		genericStoreWrongDelimiterContent(LineDelimiter.LINE_DELIMITER_LF,
				new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 6196003, 45, LineDelimiter.LINE_DELIMITER_CRLF));
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 6196003, 45, LineDelimiter.LINE_DELIMITER_CRLF));
		genericStoreWrongDelimiterContent(LineDelimiter.LINE_DELIMITER_LF,
				new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 6196003, 45, LineDelimiter.LINE_DELIMITER_CRLF));		
	}
	
	/**
	 * Large LF data declared as CRLF. The update uses line length argument 5 instead of 45.
	 */
	public void testStoreLargeWrongDelimiterContent2() throws Exception {
		genericStoreWrongDelimiterContent(LineDelimiter.LINE_DELIMITER_CRLF,
				new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 6196003, 45, LineDelimiter.LINE_DELIMITER_LF));
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 6196003, 45, LineDelimiter.LINE_DELIMITER_LF));
		genericStoreWrongDelimiterContent(LineDelimiter.LINE_DELIMITER_CRLF,
				new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 6196003, 5, LineDelimiter.LINE_DELIMITER_LF));		
	}

	/**
	 * Large LF data declared as CR.
	 */
	public void testStoreLargeWrongDelimiterContent3() throws Exception {
		genericStoreWrongDelimiterContent(LineDelimiter.LINE_DELIMITER_CR,
				new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 6196003, 45, LineDelimiter.LINE_DELIMITER_LF));
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 6196003, 45, LineDelimiter.LINE_DELIMITER_LF));
		genericStoreWrongDelimiterContent(LineDelimiter.LINE_DELIMITER_CR,
				new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 6196003, 45, LineDelimiter.LINE_DELIMITER_LF));		
	}

	/**
	 * Generates data with testData's real delimiter but passes badDelimiter to the service, and
	 * requires the call to fail. The hash is correct, so the delimiter check is what must reject
	 * the content.
	 */
	private void genericStoreWrongDelimiterContent(LineDelimiter badDelimiter, ContentTestData testData) throws Exception {
		byte[] bytes = testData.generateData();
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		HashCode contentHashCode = HashCode.createHashCode(inStream);
		inStream.reset();
		try {
			if(OP_TYPE.INSERT == testData.opType)
				contentService.storeContent3(testData.contentType, testData.characterEncoding, badDelimiter, inStream, bytes.length, null, contentHashCode);
			else if(OP_TYPE.UPDATE == testData.opType)
				internalContentService.updateContent(testData.contentId, testData.contentType, testData.characterEncoding, badDelimiter, inStream, bytes.length, null, contentHashCode);
			fail("Should have detected the delimiter did not match expected");
		} catch (TeamRepositoryException e) {
			// The mismatch may surface as a delimiter error or as a general storage error wrapped
			// in TeamRepositoryException; any other cause fails the test.
			assertTrue("Wrong type of failure", e.getCause() instanceof ContentLineDelimiterError || e.getCause() instanceof ContentStorageException);
		}
	}


    /**
     * For text/plain with an LF delimiter, updateContent must reject a null encoding and a blank "
     * " encoding with IllegalArgumentException. The valid content inserted first supplies a real
     * id to update.
     */
    public void testStoreMissingEncodingUpdate() throws Exception {
    	UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 603, 45, LineDelimiter.LINE_DELIMITER_LF));
		String contentType = "text/plain";
        byte [] bytes = new byte[603];
        // 603 bytes of LF text with line length argument 45. Its delimiter count is not needed
        // here.
        ContentGenerator.getRandomContent(bytes, 45, true, LineDelimiter.LINE_DELIMITER_LF);
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		HashCode contentHashCode = HashCode.createHashCode(inStream);
		inStream.reset();
		try {
			internalContentService.updateContent(contentId, contentType, null, LineDelimiter.LINE_DELIMITER_LF, inStream, bytes.length, null, contentHashCode);
			fail("Should have detected missing encoding");
		} catch (IllegalArgumentException e) {
		}
		// A fresh stream for the second attempt, because the first rejected call may already have
		// read from the previous one. The hash is reused because the bytes are unchanged.
		inStream = new ByteArrayInputStream(bytes);
		try {
			internalContentService.updateContent(contentId, contentType, " ", LineDelimiter.LINE_DELIMITER_LF, inStream, bytes.length, null, contentHashCode);
			fail("Should have detected missing encoding");
		} catch (IllegalArgumentException e) {
		}
    }

    /**
     * storeContent3 must reject a null or blank encoding for LF text. The second half shows that
     * with LINE_DELIMITER_NONE a null or empty encoding is accepted and the content can be
     * attached as a contributor's photo.
     */
    public void testStoreMissingEncodingInsert() throws Exception {
		String contentType = "text/plain";
        byte [] bytes = new byte[603];
        ContentGenerator.getRandomContent(bytes, 45, true, LineDelimiter.LINE_DELIMITER_LF);
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		HashCode contentHashCode = HashCode.createHashCode(inStream);
		inStream.reset();
		try {
			contentService.storeContent3(contentType, null, LineDelimiter.LINE_DELIMITER_LF, inStream, bytes.length, null, contentHashCode);
			fail("Should have detected missing encoding");
		} catch (IllegalArgumentException e) {
		}
		inStream = new ByteArrayInputStream(bytes);
		try {
			contentService.storeContent3(contentType, " ", LineDelimiter.LINE_DELIMITER_LF, inStream, bytes.length, null, contentHashCode);
			fail("Should have detected missing encoding");
		} catch (IllegalArgumentException e) {
		}
		ITeam team = (ITeam) ITeam.ITEM_TYPE.createItem();
        team.setName("Some team" + EcoreUtil.generateUUID());
        team.setContextId(IContext.PUBLIC);
        team = (ITeam) logService.save(team);
		IContributor contrib = getNewContrib();
		IContributorDetails details = (IContributorDetails) itemService.fetchItem(contrib.getDetails(), IRepositoryItemService.COMPLETE);
		inStream = new ByteArrayInputStream(bytes);
		// Same bytes and hash as the rejected calls, but with LINE_DELIMITER_NONE the null
		// encoding is accepted.
		IContent content = contentService.storeContent3(contentType, null, LineDelimiter.LINE_DELIMITER_NONE, inStream, bytes.length, null, contentHashCode);
		IContributorDetails detailsWorkingCopy = (IContributorDetails)details.getWorkingCopy();
		detailsWorkingCopy.setPhoto(content);
		contribService.setContributorDetails(contrib, detailsWorkingCopy);
		inStream = new ByteArrayInputStream(bytes);
		// The empty string is accepted as well with no delimiter. The details are fetched again
		// before the second setContributorDetails so that the working copy comes from the state
		// saved just before.
		content = contentService.storeContent3(contentType, "", LineDelimiter.LINE_DELIMITER_NONE, inStream, bytes.length, null, contentHashCode);
		details = (IContributorDetails) itemService.fetchItem(contrib.getDetails(), IRepositoryItemService.COMPLETE);
		detailsWorkingCopy = (IContributorDetails)details.getWorkingCopy();
		detailsWorkingCopy.setPhoto(content);
		contribService.setContributorDetails(contrib, detailsWorkingCopy);
    }
    
    /**
     * A null hash must be rejected with IllegalArgumentException on insert, and on update of a
     * content that was stored correctly first.
     */
    public void testStoreMissingHashCode() throws Exception {
		genericStoreMissingHashCode(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 403, 45, LineDelimiter.LINE_DELIMITER_LF));
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 403, 45, LineDelimiter.LINE_DELIMITER_LF));
		genericStoreMissingHashCode(new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 403, 45, LineDelimiter.LINE_DELIMITER_LF));		
    }

	/**
	 * Passes null as the hash to both APIs. IllegalArgumentException is the only exception caught,
	 * so a failure of any other kind ends the test.
	 */
	private void genericStoreMissingHashCode(ContentTestData testData) throws Exception {
		byte[] bytes = testData.generateData();
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		try {
			if(OP_TYPE.INSERT == testData.opType)
				contentService.storeContent3(testData.contentType, testData.characterEncoding, testData.lineDelimiter, inStream, bytes.length, null, null);
			else if(OP_TYPE.UPDATE == testData.opType)
				internalContentService.updateContent(testData.contentId, testData.contentType, testData.characterEncoding, testData.lineDelimiter, inStream, bytes.length, null, null);
			fail("Should have detected the hash code was missing");
		} catch (IllegalArgumentException e) {
		}
	}



	/**
	 * Stores content whose declared hash belongs to other bytes of the same length, first as an
	 * insert and then as an update of a valid id.
	 */
	public void testStoreWrongHashCode() throws Exception {
		genericStoreWrongHashCode(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_LF));
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_LF));
		genericStoreWrongHashCode(new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 16003, 45, LineDelimiter.LINE_DELIMITER_LF));		
	}

	/**
	 * Same as testStoreWrongHashCode with 6173862 bytes and line length argument 55.
	 */
	public void testStoreLargeWrongHashCode() throws Exception {
		genericStoreWrongHashCode(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 6173862, 55, LineDelimiter.LINE_DELIMITER_LF));
		UUID contentId = genericStoreContent3(new TextTestData(OP_TYPE.INSERT, null, "us-ascii", 6173862, 55, LineDelimiter.LINE_DELIMITER_LF));
		genericStoreWrongHashCode(new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 6173862, 55, LineDelimiter.LINE_DELIMITER_LF));		
	}

	/**
	 * Computes the hash of the first generated buffer, then regenerates the same array in place,
	 * so the length still matches but the hash does not. Any TeamRepositoryException counts as the
	 * expected rejection.
	 */
	private void genericStoreWrongHashCode(ContentTestData testData) throws Exception {
		byte[] bytes = testData.generateData();
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		HashCode contentHashCode = HashCode.createHashCode(inStream); // get a correct hashcode
		inStream.reset();
		ContentGenerator.getRandomContent(bytes, testData.maxLineLength, true, testData.lineDelimiter); // make some different content
		inStream = new ByteArrayInputStream(bytes); // use that
		// The declared hash still belongs to the buffer as it was before the regeneration, so only
		// the hash check can tell the two apart.
		try {
			if(OP_TYPE.INSERT == testData.opType)
				contentService.storeContent3(testData.contentType, testData.characterEncoding, testData.lineDelimiter, inStream, bytes.length, null, contentHashCode);
			else if(OP_TYPE.UPDATE == testData.opType)
				internalContentService.updateContent(testData.contentId, testData.contentType, testData.characterEncoding, testData.lineDelimiter, inStream, bytes.length, null, contentHashCode);
			fail("Should have detected the hash code did not match");
		} catch (TeamRepositoryException e) {
		}
	}


	/**
	 * Stores empty HTML content twice with no delimiter. Both calls are inserts, so the id passed
	 * to the second is not used by the helper.
	 */
	public void testStoreAndRetrieveZeroLengthContent() throws Exception {
		UUID contentId = genericTestStoreAndRetrieveZeroLengthContent(new HTMLTestData(OP_TYPE.INSERT, null, "UTF-8", 0, 0, LineDelimiter.LINE_DELIMITER_NONE));
		genericTestStoreAndRetrieveZeroLengthContent(new HTMLTestData(OP_TYPE.INSERT, contentId, "UTF-8", 0, 0, LineDelimiter.LINE_DELIMITER_NONE));
	}
	
	/**
	 * Empty content declared with LF, which holds no delimiters to check.
	 */
	public void testStoreAndRetrieveZeroLengthContentLF() throws Exception {
		UUID contentId = genericTestStoreAndRetrieveZeroLengthContent(new HTMLTestData(OP_TYPE.INSERT, null, "UTF-8", 0, 0, LineDelimiter.LINE_DELIMITER_LF));
		genericTestStoreAndRetrieveZeroLengthContent(new HTMLTestData(OP_TYPE.INSERT, contentId, "UTF-8", 0, 0, LineDelimiter.LINE_DELIMITER_LF));
	}
	
	/**
	 * Empty content declared with CRLF.
	 */
	public void testStoreAndRetrieveZeroLengthContentCRLF() throws Exception {
		UUID contentId = genericTestStoreAndRetrieveZeroLengthContent(new HTMLTestData(OP_TYPE.INSERT, null, "UTF-8", 0, 0, LineDelimiter.LINE_DELIMITER_CRLF));
		genericTestStoreAndRetrieveZeroLengthContent(new HTMLTestData(OP_TYPE.INSERT, contentId, "UTF-8", 0, 0, LineDelimiter.LINE_DELIMITER_CRLF));
	}

	/**
	 * Stores zero bytes with the hash of an empty stream, then retrieves it. It checks only that a
	 * content object comes back, and returns its id.
	 */
	private UUID genericTestStoreAndRetrieveZeroLengthContent(ContentTestData testData) throws Exception {
		InputStream inStream = new ByteArrayInputStream(new byte[0]);
		// Hashing the empty stream leaves it at position 0, so the reset after it changes nothing
		// but keeps the same sequence as the other helpers.
		HashCode contentHashCode = HashCode.createHashCode(inStream);
		inStream.reset();
		IContent content = null;
		if(OP_TYPE.INSERT == testData.opType)
			content = contentService.storeContent3(testData.contentType, testData.characterEncoding, testData.lineDelimiter, inStream, 0, null, contentHashCode);
		else if(OP_TYPE.UPDATE == testData.opType)
			content = internalContentService.updateContent(testData.contentId, testData.contentType, testData.characterEncoding, testData.lineDelimiter, inStream, 0, null, contentHashCode);
		assertNotNull("Content should not be null after storing.", content);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		contentService.retrieveContent(content, outStream);
		assertNotNull("Content should not be null after storing.", content);
		return content.getContentId();
	}

	/**
	 * Updates a freshly generated id that was never stored. The service is expected to fail with a
	 * ContentStorageException as the cause.
	 */
	public void testUpdateUUIDDNE() throws Exception {
		UUID contentId = UUID.generate();
		ContentTestData testData = new TextTestData(OP_TYPE.UPDATE, contentId, "us-ascii", 1660100, 5, LineDelimiter.LINE_DELIMITER_CRLF);
		byte[] bytes = testData.generateData();
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		HashCode contentHashCode = HashCode.createHashCode(inStream);
		inStream.reset();
		try {
			internalContentService.updateContent(testData.contentId, testData.contentType, testData.characterEncoding, testData.lineDelimiter, inStream, bytes.length, null, contentHashCode);
			fail("Should have detected the UUID DNE so it cannot be updated");
		} catch (TeamRepositoryException e) {
			assertTrue("Wrong type of failure", e.getCause() instanceof ContentStorageException);
			System.out.println("TeamRepoException");
		}
		catch (Exception e) {
			System.out.println("Other exception");
		}
    }
	
	
	/**
	 * Like genericStoreContent3 but it also passes testData.parentId as the predecessor and takes
	 * the bytes from the caller, so related buffers can share a prefix. It checks the readback and
	 * returns the content, leaving the metadata assertions to the caller.
	 */
	private IContent genericStoreContentUpdateDeltaCompression(ContentTestData testData, byte[] bytes) throws Exception{
		
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		HashCode contentHashCode = HashCode.createHashCode(inStream);
		inStream.reset();
		IContent content = null;
		if(OP_TYPE.INSERT == testData.opType)
			content = contentService.storeContent3(testData.contentType, testData.characterEncoding,
					testData.lineDelimiter, inStream, bytes.length, testData.parentId,	contentHashCode);
		else if(OP_TYPE.UPDATE == testData.opType)
			content = internalContentService.updateContent(testData.contentId, testData.contentType, testData.characterEncoding, testData.lineDelimiter, inStream, bytes.length, testData.parentId, contentHashCode);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		contentService.retrieveContent(content, outStream);
		byte [] outputBytes = outStream.toByteArray();
		assertEquals(bytes.length, outputBytes.length);
		for (int i = 0; i < outputBytes.length; i++) {
			assertEquals(bytes[i], outputBytes[i]);
		}
		return content;
	}
	
	/**
	 * Builds a delta chain: a 10000-byte parent, a 10001-byte child whose first 10000 bytes copy
	 * the parent (the last byte stays 0) and that names the parent as predecessor, then updates
	 * both to 10010 and 10011 bytes in the same way.
	 */
	public void testUpdateDeltaCompression() throws Exception {

		BinaryTestData testDataParent = new BinaryTestData(OP_TYPE.INSERT, null, "UTF-8", 10000, null, true);
    	byte[] bytes = testDataParent.generateData();
    	IContent parentContent = genericStoreContentUpdateDeltaCompression(testDataParent, bytes);
    	
    	ContributorDetails details = (ContributorDetails)IContributorDetails.ITEM_TYPE.createItem();
    	details.setPhoto(parentContent);
    	// The parent content is attached as a photo and saved, so it is referenced by an item
    	// before a child names it as predecessor.
    	ContributorDetails savedDetails = (ContributorDetails)getService(IUnlockedRepositoryItemService.class).saveItem(details);
    	
    	// For example, bytes2[0..9999] equals bytes and bytes2[10000] is 0, so the child differs
    	// from the parent only by one trailing byte.
    	byte[] bytes2 = new byte[10001];
    	System.arraycopy(bytes, 0, bytes2, 0, bytes.length);
    	BinaryTestData testDataChild = new BinaryTestData(OP_TYPE.INSERT, null, "UTF-8", bytes2.length, parentContent.getContentId(), true);
    	IContent childContent = genericStoreContentUpdateDeltaCompression(testDataChild, bytes2);
    	
    	//set photo on details    	
    	savedDetails = (ContributorDetails)savedDetails.getWorkingCopy();
    	savedDetails.setPhoto(childContent);
    	// Both inserts only need a non-null id and matching metadata, because the id rule applies
    	// only to updates.
    	testDataParent.assertEquivalentContent(parentContent);
    	testDataChild.assertEquivalentContent(childContent);
    	
    	// Update of the parent id with isDeltaCompression true, so assertEquivalentContent
    	// requires the returned id to differ from the parent id.
    	BinaryTestData testDataParentPrime = new BinaryTestData(OP_TYPE.UPDATE, parentContent.getContentId(), "UTF-8", 10010, null, true);
    	byte[] bytes3 = testDataParentPrime.generateData();
    	IContent parentContentPrime = genericStoreContentUpdateDeltaCompression(testDataParentPrime, bytes3);
    	// 10011 bytes, the first 10010 copied from the updated parent, and predecessor set to the
    	// updated parent's id rather than the original one.
    	byte[] bytes4 = new byte[10011];
    	System.arraycopy(bytes3, 0, bytes4, 0, bytes3.length);
    	BinaryTestData testDataChildPrime = new BinaryTestData(OP_TYPE.UPDATE, childContent.getContentId(), "UTF-8", bytes4.length, parentContentPrime.getContentId(), true);
    	IContent childContentPrime = genericStoreContentUpdateDeltaCompression(testDataChildPrime, bytes4);
    	testDataParentPrime.assertEquivalentContent(parentContentPrime);
    	testDataChildPrime.assertEquivalentContent(childContentPrime);
    }


	/**
	 * Template for the update-state tests. insertData saves chainLength states of one item, each
	 * referencing fresh content; updateData then rewrites every recorded state in place and checks
	 * that the identity fields are unchanged. Subclasses decide which item type holds the content
	 * and which extra properties are set and checked.
	 */
	abstract class UpdateStateTestData {
    	/**
    	 * The content size grows by 1 for every stored content, over inserts and updates alike.
    	 * With chainLength 2 the inserts use 11 and 12 bytes and the updates use 13 and 14.
    	 */
    	int byteCount = 10;
    	int byteCountIncrementor = 1;
    	int chainLength = 0;
    	List<IItem> originalItemStateHistory = new ArrayList<IItem>(chainLength);
    	List<IContent> originalContentHistory = new ArrayList<IContent>(chainLength);
    	List<IItem> updatedItemStateHistory = new ArrayList<IItem>(chainLength);
		ITEM_TYPE testItemType;
		METHOD_TYPE methodType;
    	
		protected UpdateStateTestData(METHOD_TYPE methodType, ITEM_TYPE testItemType, int chainLength) {
			this.methodType = methodType;
			this.testItemType = testItemType;
			this.chainLength = chainLength;
		}
    	
		/**
		 * On the first pass itemToSave is null, so the subclass creates a new item; later passes
		 * save a working copy of the previous result, which adds one state per pass. For auditable
		 * items, fetchAllStates after pass i must return i+1 states.
		 */
		public void insertData() throws Exception {
			IItem savedItem = null;
			IContent savedContent = null;
			int stateCount = 0;
	    	for(int i=0; i < chainLength; i++){
	    		byteCount += byteCountIncrementor;
	    		stateCount += 1;
		    	BinaryTestData testData = new BinaryTestData(OP_TYPE.INSERT, null, "UTF-8", byteCount, null, true);
		    	byte[] bytes = testData.generateData();
	    		savedContent = (methodType == METHOD_TYPE.STORE_CONTENT_3) 
	    			? genericStoreContentUpdateDeltaCompression(testData, bytes) 
	    			: genericStoreContentUpdateDeltaCompression2(testData, bytes); 
	    		// Passing the previous result's working copy is what makes each pass a new state
	    		// of the same item rather than a new item.
	    		IItem itemToSave = (savedItem == null) ? null : savedItem.getWorkingCopy();
	    		Map<String, Object> queryableProperties = new HashMap<String, Object>();
	    		savedItem = setContentAndSave(itemToSave, savedContent, queryableProperties);
	    		// Only auditable items can be fetched by state. Simple items are fetched by item,
	    		// and the fetched copy is what updateData later treats as the state to rewrite.
	    		if(savedItem.isAuditable()){
		    		IAuditableHandle[] allFetchedStates = getRepoItemService().fetchAllStates((IAuditable)savedItem);
		    		assertEquals(stateCount, allFetchedStates.length);
		    		IAuditable fetchedItem = (IAuditable)getRepoItemService().fetchState((IAuditable)savedItem, IRepositoryItemService.COMPLETE);
		    		assertNotNull(fetchedItem);
		    		originalItemStateHistory.add(fetchedItem);
		    		originalContentHistory.add(savedContent);
	    		}else {
		    		ISimpleItem fetchedItem = (ISimpleItem)getRepoItemService().fetchItem(savedItem, IRepositoryItemService.COMPLETE);
		    		assertNotNull(fetchedItem);
		    		originalItemStateHistory.add(fetchedItem);
		    		originalContentHistory.add(savedContent);
	    		}
	    	}
		}
		
		/**
		 * For each recorded state it stores new content, applies updateState with a working copy
		 * that references that content, and fetches the same state again. The state id,
		 * predecessor, merge predecessor, context and modifier must match the original, because
		 * updateState changes a state in place instead of adding one.
		 */
		public void updateData() throws Exception {
			if(ITEM_TYPE.AUDITABLE == this.testItemType){
		    	for(int i=0; i < chainLength; i++){
		    		byteCount += byteCountIncrementor;
		    		IItem savedItem = originalItemStateHistory.get(i);
		    		IContent savedContent = originalContentHistory.get(i);
			    	BinaryTestData testDataPrime = new BinaryTestData(OP_TYPE.UPDATE, savedContent.getContentId(), "UTF-8", byteCount, null, true);
			    	byte[] bytes3 = testDataPrime.generateData();
			    	savedContent = (methodType == METHOD_TYPE.STORE_CONTENT_3) 
		    			? genericStoreContentUpdateDeltaCompression(testDataPrime, bytes3) 
		    			: genericStoreContentUpdateDeltaCompression2(testDataPrime, bytes3);
		    		// The working copy comes from the recorded state, not from the current item,
		    		// so the older states in the chain are the ones being rewritten.
		    		IItem workingCopy = savedItem.getWorkingCopy();
		    		Map<String, Object> queryableProperties = new HashMap<String, Object>();
		    		setContentAndUpdate(savedItem, workingCopy, savedContent, queryableProperties);
		    		IAuditable fetchedUpdatedItem = (IAuditable)getRepoItemService().fetchState((IAuditable)savedItem, IRepositoryItemService.COMPLETE);
		    		validateContent(fetchedUpdatedItem, savedContent);
		    		validateProperties(fetchedUpdatedItem, queryableProperties);
		    		IAuditable itemBeforeUpdate = (IAuditable)originalItemStateHistory.get(i );
		    		assertEquals(itemBeforeUpdate.getItemId(), fetchedUpdatedItem.getItemId());
		    		assertEquals(itemBeforeUpdate.getItemType(), fetchedUpdatedItem.getItemType());
		    		// Equal state ids show that no new state was created by the update.
		    		assertEquals(itemBeforeUpdate.getStateId(), fetchedUpdatedItem.getStateId());
		    		assertEquals(itemBeforeUpdate.getContextId(), fetchedUpdatedItem.getContextId());
		    		assertEquals(itemBeforeUpdate.getModifiedBy().getItemId(), fetchedUpdatedItem.getModifiedBy().getItemId());
		    		UUID expectedMergePredecessorUUID = (itemBeforeUpdate.getMergePredecessorState() == null) ? null : itemBeforeUpdate.getMergePredecessorState().getStateId();
		    		UUID actualMergePredecessorUUID = (fetchedUpdatedItem.getMergePredecessorState()== null) ? null : fetchedUpdatedItem.getMergePredecessorState().getStateId();
		    		assertEquals(expectedMergePredecessorUUID, actualMergePredecessorUUID);
		    		UUID expectedPredecessorUUID = (itemBeforeUpdate.getPredecessorState() == null) ? null : itemBeforeUpdate.getPredecessorState().getStateId();
		    		UUID actualPredecessorUUID = (fetchedUpdatedItem.getPredecessorState()== null) ? null : fetchedUpdatedItem.getPredecessorState().getStateId();
		    		assertEquals(expectedPredecessorUUID, actualPredecessorUUID);
		    		updatedItemStateHistory.add(fetchedUpdatedItem);
		    		// Reached on the last pass. The last recorded state is the item's current
		    		// state, so fetching the item must return the state that was just rewritten.
		    		if(updatedItemStateHistory.size() == chainLength){
			    		IItem fetchedCurrentState = getRepoItemService().fetchItem(savedItem, IRepositoryItemService.COMPLETE);
			    		assertEquals(fetchedUpdatedItem.getStateId(), fetchedCurrentState.getStateId());
			    		assertEquals(fetchedUpdatedItem.getItemId(), fetchedCurrentState.getItemId());
		    		}
		    	}
			}else if(ITEM_TYPE.SIMPLE == this.testItemType){
		    	// Simple items have no predecessor links, so only the identity, type, modifier,
		    	// state id and context are compared, using a fresh fetchItem after each update.
		    	for(int i=0; i < chainLength; i++){
		    		byteCount += byteCountIncrementor;
		    		IItem savedItem = originalItemStateHistory.get(i);
		    		IContent savedContent = originalContentHistory.get(i);
			    	BinaryTestData testDataPrime = new BinaryTestData(OP_TYPE.UPDATE, savedContent.getContentId(), "UTF-8", byteCount, null, true);
			    	byte[] bytes3 = testDataPrime.generateData();
			    	savedContent = (methodType == METHOD_TYPE.STORE_CONTENT_3) 
		    			? genericStoreContentUpdateDeltaCompression(testDataPrime, bytes3) 
		    			: genericStoreContentUpdateDeltaCompression2(testDataPrime, bytes3);
		    		IItem workingCopy = savedItem.getWorkingCopy();
		    		Map<String, Object> queryableProperties = new HashMap<String, Object>();
		    		setContentAndUpdate(savedItem, workingCopy, savedContent, queryableProperties);
		    		IItem fetchedUpdatedItem = getRepoItemService().fetchItem(savedItem, IRepositoryItemService.COMPLETE);
		    		validateContent(fetchedUpdatedItem, savedContent);
		    		validateProperties(fetchedUpdatedItem, queryableProperties);
		    		ISimpleItem itemBeforeUpdate = (ISimpleItem)originalItemStateHistory.get(i );
		    		assertEquals(itemBeforeUpdate.getItemId(), fetchedUpdatedItem.getItemId());
		    		assertEquals(itemBeforeUpdate.getItemType(), fetchedUpdatedItem.getItemType());
		    		assertEquals(itemBeforeUpdate.getModifiedBy().getItemId(), fetchedUpdatedItem.getModifiedBy().getItemId());
		    		assertEquals(itemBeforeUpdate.getStateId(), fetchedUpdatedItem.getStateId());
		    		assertEquals(itemBeforeUpdate.getContextId(), fetchedUpdatedItem.getContextId());
		    		updatedItemStateHistory.add(fetchedUpdatedItem);
		    	}
			}
		}
		
		/**
		 * insertData must come first, because updateData reads the state and content histories it
		 * fills.
		 */
		public void execute() throws Exception {
			insertData();
			updateData();
		}
		
		
		/**
		 * Pairs each original state with its updated one. It reads updatedItemStateHistory by
		 * index, so it must run only after updateData has filled all chainLength entries.
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("\nTest Results:");
			for(int i=0; i < chainLength; i++){
				sb.append("\nOriginal State:\n\t");
				sb.append(originalItemStateHistory.get(i).toString());
				sb.append("\nUpdated State :\n\t");
				sb.append(updatedItemStateHistory.get(i).toString());
			}
			return sb.toString();
		}

		/**
		 * Hooks for the subclasses. setContentAndSave creates the item when given null;
		 * setContentAndUpdate applies updateState; and the validate methods check what the hooks
		 * stored in the properties map.
		 */
		public abstract IItem setContentAndSave(IItem itemToSave, IContent newContent, Map<String, Object> properties) throws Exception ;
		public abstract void setContentAndUpdate(IItem originalState, IItem workingCopy, IContent newContent, Map<String, Object> properties) throws Exception ;
		public abstract void validateContent(IItem itemState, IContent content) throws Exception ;
		public abstract void validateProperties(IItem itemState, Map<String, Object> properties) throws Exception ;
		
    }

    /**
     * Uses contributor details, an auditable item, with the content stored as the photo. No extra
     * properties are recorded, so validateProperties expects an empty map.
     */
    class UpdateStateTestDataContributorDetails extends UpdateStateTestData {
		public UpdateStateTestDataContributorDetails(int chainLength) {
			super(METHOD_TYPE.STORE_CONTENT_3, ITEM_TYPE.AUDITABLE, chainLength);
		}
		public UpdateStateTestDataContributorDetails(METHOD_TYPE methodType, int chainLength) {
			super(methodType, ITEM_TYPE.AUDITABLE, chainLength);
		}
		@Override
		public IItem setContentAndSave(IItem itemToSave, IContent newContent, Map<String, Object> properties) throws Exception {
			// Both branches set the photo and save through the unlocked item service; only the
			// first call has to create the item.
			ContributorDetails details = (ContributorDetails)itemToSave;	
			ContributorDetails savedDetails = null;
			if(details == null){
				details = (ContributorDetails)IContributorDetails.ITEM_TYPE.createItem();
	    		details.setPhoto(newContent);
	    		savedDetails = (ContributorDetails)((IUnlockedRepositoryItemService)IContentServiceTest.this.getService(IUnlockedRepositoryItemService.class)).saveItem(details);
			}else{
				details.setPhoto(newContent);
				savedDetails = (ContributorDetails)((IUnlockedRepositoryItemService)IContentServiceTest.this.getService(IUnlockedRepositoryItemService.class)).saveItem(details);
			}
			return savedDetails;
		}
		/**
		 * Sets the new content as the photo on the working copy and asks the internal item service
		 * to overwrite originalState with it.
		 */
		@Override
		public void setContentAndUpdate(IItem originalState, IItem workingCopy, IContent newContent, Map<String, Object> properties) throws Exception {
			ContributorDetails details = (ContributorDetails)workingCopy;
			details.setPhoto(newContent);
			((IInternalRepositoryItemService)IContentServiceTest.this.getService(IInternalRepositoryItemService.class)).updateState(originalState, details);
		}
		/**
		 * The photo of the fetched state must now point at the new content id and length, which
		 * shows the rewrite reached stored data.
		 */
		@Override
		public void validateContent(IItem itemState, IContent content) throws Exception {
			ContributorDetails details = (ContributorDetails)itemState;
			assertEquals(content.getContentId(), details.getPhoto().getContentId());
			assertEquals(content.getRawLength(), details.getPhoto().getRawLength());
		}
		/**
		 * Nothing is put into the map for this item type, so any entry would mean a hook changed.
		 */
		public void validateProperties(IItem itemState, Map<String, Object> properties) {
			assertEquals(0, properties.size());
		}
    }

    /**
     * Uses a log item from the test model, with a name, one string and one int extension and two
     * entries, so that updateState is tested on an item with nested objects and extension maps.
     * The constants are the keys of the properties map.
     */
    class UpdateStateTestDataLog extends UpdateStateTestData {
		static final String LOG_NAME = "Name";
		static final String LOG_STR_EXTENSION = "StringExtension";
		static final String LOG_INT_EXTENSION = "IntExtension";
		static final int NUM_LOG_ENTRIES = 2;
		static final String ENTRY_TEXT = "EntryText";
		static final String ENTRY_TIMESTAMP = "EntryTimestamp";
		static final String ENTRY_TEXT_2 = "EntryText2";
		static final String ENTRY_TIMESTAMP_2 = "EntryTimestamp2";
		public UpdateStateTestDataLog(int chainLength) {
			super(METHOD_TYPE.STORE_CONTENT_3, ITEM_TYPE.AUDITABLE, chainLength);
		}
		public UpdateStateTestDataLog(METHOD_TYPE methodType, int chainLength) {
			super(methodType, ITEM_TYPE.AUDITABLE, chainLength);
		}
		@Override
		public IItem setContentAndSave(IItem itemToSave, IContent newContent, Map<String, Object> properties) throws Exception {
			Log log = (Log)itemToSave;	
			Log savedLog = null;
			// Fills the map with "Original_" values on every call. The else branch then overwrites
			// every key with "Saved_" values, so the map always describes what was just saved.
			generateProperties("Original_", properties);
			if(log == null){
				log = (Log) ILogVerticalFactory.LOG_ITEM_TYPE.createItem();
    			log.setContextId(IContext.PUBLIC);
    			log.setName((String)properties.get(LOG_NAME));
    			log.setStringExtension(LOG_STR_EXTENSION, (String)properties.get(LOG_STR_EXTENSION));
    			log.setIntExtension(LOG_INT_EXTENSION, (Integer)properties.get(LOG_INT_EXTENSION));
				IContributor newContributor = getNewContrib();
    			LogEntry entry = TestsFactory.eINSTANCE.createLogEntry();
    			entry.setText((String)properties.get(ENTRY_TEXT));
    			entry.setWho(newContributor);
    			entry.setTime((Timestamp)properties.get(ENTRY_TIMESTAMP));
    			LogEntry entry2 = TestsFactory.eINSTANCE.createLogEntry();
    			entry2.setText((String)properties.get(ENTRY_TEXT_2));
    			entry2.setWho(newContributor);
    			entry2.setTime((Timestamp)properties.get(ENTRY_TIMESTAMP_2));
    			log.getLogEntries().add(entry);
    			log.getLogEntries().add(entry2);
	    		savedLog = (Log)((IUnlockedRepositoryItemService)IContentServiceTest.this.getService(IUnlockedRepositoryItemService.class)).saveItem(log);
			}else{
				// Entries 0 and 1 exist because the first save added exactly two, and later saves
				// reuse the same working copies.
				LogEntry entry = (LogEntry)log.getLogEntries().get(0);	
				LogEntry entry2 = (LogEntry)log.getLogEntries().get(1);	
    			generateProperties("Saved_", properties);
    			log.setName((String)properties.get(LOG_NAME));
    			log.setStringExtension(LOG_STR_EXTENSION, (String)properties.get(LOG_STR_EXTENSION));
    			log.setIntExtension(LOG_INT_EXTENSION, (Integer)properties.get(LOG_INT_EXTENSION));
    			entry.setText((String)properties.get(ENTRY_TEXT));
    			entry.setTime((Timestamp)properties.get(ENTRY_TIMESTAMP));
    			entry2.setText((String)properties.get(ENTRY_TEXT_2));
    			entry2.setTime((Timestamp)properties.get(ENTRY_TIMESTAMP_2));
	    		savedLog = (Log)((IUnlockedRepositoryItemService)IContentServiceTest.this.getService(IUnlockedRepositoryItemService.class)).saveItem(log);
			}
			return savedLog;
		}
		@Override
		public void setContentAndUpdate(IItem originalState, IItem workingCopy, IContent newContent, Map<String, Object> properties) throws Exception {
			// The working copy must still hold exactly two entries; the two are rewritten with
			// "Updated_" values before updateState.
			Log log = (Log)workingCopy;
			assertEquals(2, log.getLogEntries().size());
			LogEntry entry = (LogEntry)log.getLogEntries().get(0);	
			LogEntry entry2 = (LogEntry)log.getLogEntries().get(1);	
			generateProperties("Updated_", properties);
			log.setName((String)properties.get(LOG_NAME));
			log.setStringExtension(LOG_STR_EXTENSION, (String)properties.get(LOG_STR_EXTENSION));
			log.setIntExtension(LOG_INT_EXTENSION, (Integer)properties.get(LOG_INT_EXTENSION));
			entry.setText((String)properties.get(ENTRY_TEXT));
			entry.setTime((Timestamp)properties.get(ENTRY_TIMESTAMP));
			entry2.setText((String)properties.get(ENTRY_TEXT_2));
			entry2.setTime((Timestamp)properties.get(ENTRY_TIMESTAMP_2));
			((IInternalRepositoryItemService)IContentServiceTest.this.getService(IInternalRepositoryItemService.class)).updateState(originalState, log);
		}
		@Override
		public void validateContent(IItem itemState, IContent content) throws Exception {
		}
		/**
		 * Checks that the rewritten state carries the "Updated_" values, with exactly one string
		 * and one int extension. The two entries are accepted in either order.
		 */
		public void validateProperties(IItem itemState, Map<String, Object> properties) {
			assertNotNull(itemState);
			Log log = (Log)itemState;
			assertEquals(2, log.getLogEntries().size());
			assertEquals(properties.get(LOG_NAME), log.getName());
			assertEquals(1, log.getStringExtensions().size());
			assertEquals(properties.get(LOG_STR_EXTENSION), log.getStringExtension(LOG_STR_EXTENSION));
			assertEquals(1, log.getIntExtensions().size());
			assertEquals(properties.get(LOG_INT_EXTENSION), Integer.valueOf(log.getIntExtension(LOG_INT_EXTENSION)));
			LogEntry entry = (LogEntry)log.getLogEntries().get(0);	
			LogEntry entry2 = (LogEntry)log.getLogEntries().get(1);	
			// The order of the entries read back is not assumed, so the text of entry 0 decides
			// which expected pair goes with which entry.
			if(properties.get(ENTRY_TEXT).equals(((LogEntry)log.getLogEntries().get(0)).getText())){
				assertEquals(properties.get(ENTRY_TEXT), entry.getText());
				assertEquals(properties.get(ENTRY_TIMESTAMP), entry.getTime());
				assertEquals(properties.get(ENTRY_TEXT_2), entry2.getText());
				assertEquals(properties.get(ENTRY_TIMESTAMP_2), entry2.getTime());
			}else{
				assertEquals(properties.get(ENTRY_TEXT), entry2.getText());
				assertEquals(properties.get(ENTRY_TIMESTAMP), entry2.getTime());
				assertEquals(properties.get(ENTRY_TEXT_2), entry.getText());
				assertEquals(properties.get(ENTRY_TIMESTAMP_2), entry.getTime());
			}
		}

		/**
		 * Produces unique strings from generated UUIDs, a random int and two current timestamps,
		 * and stores them under the class's key constants, replacing any earlier values in the
		 * map.
		 */
		private void generateProperties(String prefix, Map<String, Object> properties) throws Exception {
			String name = prefix+LOG_NAME+"_"+EcoreUtil.generateUUID();
			String strExtension = prefix+"StrExt_"+EcoreUtil.generateUUID();
			// Creates a Random by reflection and draws any int, including negative ones;
			// validateProperties compares it through Integer.valueOf.
			int intExtension = Random.class.newInstance().nextInt();
			String entryText = prefix+"Text_"+EcoreUtil.generateUUID();
			Timestamp entryTimestamp = new Timestamp(System.currentTimeMillis());
			String entryText2 = prefix+"Text2_"+EcoreUtil.generateUUID();
			Timestamp entryTimestamp2 = new Timestamp(System.currentTimeMillis());
			properties.put(LOG_NAME, name);
			properties.put(LOG_STR_EXTENSION, strExtension);
			properties.put(LOG_INT_EXTENSION, intExtension);
			properties.put(ENTRY_TEXT, entryText);
			properties.put(ENTRY_TIMESTAMP, entryTimestamp);
			properties.put(ENTRY_TEXT_2, entryText2);
			properties.put(ENTRY_TIMESTAMP_2, entryTimestamp2);
		}
		
    }
    
    /**
     * Uses a license key, a simple item, with the content set directly. The only property recorded
     * is its type, a unique string chosen on each save or update.
     */
    class UpdateStateTestDataLicenseKey extends UpdateStateTestData {
		static final String LICENSE_KEY_TYPE = "type";
		public UpdateStateTestDataLicenseKey(int chainLength) {
			super(METHOD_TYPE.STORE_CONTENT_3, ITEM_TYPE.SIMPLE, chainLength);
		}
		public UpdateStateTestDataLicenseKey(METHOD_TYPE methodType, int chainLength) {
			super(methodType, ITEM_TYPE.SIMPLE, chainLength);
		}
		@Override
		public IItem setContentAndSave(IItem itemToSave, IContent newContent, Map<String, Object> properties) throws Exception {
			LicenseKey key = (LicenseKey)itemToSave;	
			LicenseKey savedKey = null;
    		// A new type string per call, so validateProperties can tell whether the latest value
    		// was written.
    		String type = "SomeType" + EcoreUtil.generateUUID();
    		properties.put(LICENSE_KEY_TYPE, type);
			if(key == null){
				key = (LicenseKey)LicenseKey.ITEM_TYPE.createItem();
    			key.setId("SomeID"+EcoreUtil.generateUUID());
    			key.setType(type);
    			key.setContent(newContent);
    			key.setContextId(IContext.PUBLIC);
	    		savedKey = (LicenseKey)((IUnlockedRepositoryItemService)IContentServiceTest.this.getService(IUnlockedRepositoryItemService.class)).saveItem(key);
			}else{
				key.setContent(newContent);
    			key.setType(type);
	    		savedKey = (LicenseKey)((IUnlockedRepositoryItemService)IContentServiceTest.this.getService(IUnlockedRepositoryItemService.class)).saveItem(key);
			}
			return savedKey;
		}
		@Override
		public void setContentAndUpdate(IItem originalState, IItem workingCopy, IContent newContent, Map<String, Object> properties) throws Exception {
			LicenseKey key = (LicenseKey)workingCopy;
			key.setContent(newContent);
    		String type = "SomeType" + EcoreUtil.generateUUID();
    		properties.put(LICENSE_KEY_TYPE, type);
			key.setType(type);
			((IInternalRepositoryItemService)IContentServiceTest.this.getService(IInternalRepositoryItemService.class)).updateState(originalState, key);
		}
		@Override
		public void validateContent(IItem itemState, IContent content) throws Exception {
			LicenseKey key = (LicenseKey)itemState;
			assertEquals(content.getContentId(), key.getContent().getContentId());
			assertEquals(content.getRawLength(), key.getContent().getRawLength());
		}
		/**
		 * The map must hold only the type key, and the fetched key must carry the type set by the
		 * last setContentAndUpdate.
		 */
		public void validateProperties(IItem itemState, Map<String, Object> properties) {
			assertEquals(1, properties.size());
			LicenseKey key = (LicenseKey)itemState;
			String type = (String)properties.get(LICENSE_KEY_TYPE);
			assertNotNull(type);
			assertEquals(type, key.getType());
		}
    }
    
    /**
     * Runs the contributor details chains of length 1, 2 and 4 through storeContent3, then the log
     * chains of the same lengths through storeContent2. Each execute uses its own item.
     */
    public void testUpdateState() throws Exception {
    	
    	UpdateStateTestDataContributorDetails testData1 = new UpdateStateTestDataContributorDetails(1);
    	testData1.execute();

    	UpdateStateTestDataContributorDetails testData2 = new UpdateStateTestDataContributorDetails(2);
    	testData2.execute();

    	UpdateStateTestDataContributorDetails testData4 = new UpdateStateTestDataContributorDetails(4);
    	testData4.execute();

    	UpdateStateTestDataLog testDataLog1 = new UpdateStateTestDataLog(METHOD_TYPE.STORE_CONTENT_2, 1);
    	testDataLog1.execute();

    	UpdateStateTestDataLog testDataLog2 = new UpdateStateTestDataLog(METHOD_TYPE.STORE_CONTENT_2, 2);
    	testDataLog2.execute();

    	UpdateStateTestDataLog testDataLog4 = new UpdateStateTestDataLog(METHOD_TYPE.STORE_CONTENT_2, 4);
    	testDataLog4.execute();
    }
	
    /**
     * Saves contributor details, takes a working copy, deletes the item, and then requires
     * updateState on the deleted state to throw ItemNotFoundException.
     */
    public void testUpdateState_ItemNotFound() throws TeamRepositoryException {
		IContributor contrib = getNewContrib();
		
		IContributorDetails details = (IContributorDetails)IContributorDetails.ITEM_TYPE.createItem();
		details = (ContributorDetails)getService(IContributorService.class).setContributorDetails(contrib, details);
		IContributorDetails workingCopy = (IContributorDetails) details.getWorkingCopy();
		// Deleting after the working copy is taken means the copy still refers to a state that no
		// longer exists.
		getService(IUnlockedRepositoryItemService.class).deleteItem(details);
		try {
			getService(IInternalRepositoryItemService.class).updateState(details, workingCopy);
			fail("An ItemNotFoundException should have been thrown");
		}catch(ItemNotFoundException e) {
			// This is expected
		}
    }
    /**
     * Creates a first state, saves a second state with one extension value, then rewrites the
     * first, older state with a different value. A query for that new value is expected to find
     * nothing, because only the current state is searched.
     */
    public void testUpdateState_NotCurrent() throws TeamRepositoryException {
		IContributor contrib = getNewContrib();
		
		IContributorDetails details = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();
		details = getService(IContributorService.class).setContributorDetails(contrib, details);
		IContributorDetails workingCopy2 = (IContributorDetails)details.getWorkingCopy();
		workingCopy2.setStringExtension("test", UUID.generate().getUuidValue());
		IContributorDetails details2 = (IContributorDetails) getService(IContributorService.class).setContributorDetails(contrib, workingCopy2);
		String uuidValue = UUID.generate().getUuidValue();
		IContributorDetails workingCopy = (IContributorDetails) details.getWorkingCopy();
		workingCopy.setStringExtension("test", uuidValue);
		// details is no longer the current state here, so this updateState rewrites history rather
		// than the current item.
		getService(IInternalRepositoryItemService.class).updateState(details, workingCopy);
		
		BaseContributorDetailsQueryModel.ContributorDetailsQueryModel r = BaseContributorDetailsQueryModel.ContributorDetailsQueryModel.ROOT;

        // Filters on the "test" string extension equal to uuidValue, the value written only into
        // the older state.
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
        query.filter(r.stringExtensions()._eqKeyValue("test", query.newStringArg()));
        IItemQueryResult results = getService(IServerQueryService.class).queryItems(query, new Object[] {uuidValue});
        try {
			if(results.hasNext()) {
				IItemHandle handle = results.nextHandle();
				fail("An item was found, but should not have been");
				details2.getStateId().equals(handle.getStateId());
			}
        }finally {
        	// Closed in finally so the server query result is released even when the assertion
        	// fails.
        	results.close();
        }
    }
    
	/**
	 * Insert then update of binary content through storeContent2/updateContent2, which take
	 * neither a hash nor a delimiter.
	 */
	public void testStoreContent2() throws Exception {
		UUID contentId = genericStoreContent2(new BinaryTestData(OP_TYPE.INSERT, null, "UTF-8", 160));
		genericStoreContent2(new BinaryTestData(OP_TYPE.UPDATE, contentId, "UTF-8", 1600));
	}
	
	/**
	 * Inserts 1660103 bytes and updates the same id down to 60103 bytes.
	 */
	public void testStoreLargeContent2() throws Exception {
		UUID contentId = genericStoreContent2(new BinaryTestData(OP_TYPE.INSERT, null, "UTF-8", 1660103));
		genericStoreContent2(new BinaryTestData(OP_TYPE.UPDATE, contentId, "UTF-8", 60103));
	}
	
	/**
	 * Four successive sizes on one id: 1660, 5000, 500 and 4000 bytes, so the content both grows
	 * and shrinks.
	 */
	public void testMultipleUpdates2() throws Exception {
		UUID contentId = genericStoreContent2(new BinaryTestData(OP_TYPE.INSERT, null, "UTF-8", 1660));
		genericStoreContent2(new BinaryTestData(OP_TYPE.UPDATE, contentId, "UTF-8", 5000));
		genericStoreContent2(new BinaryTestData(OP_TYPE.UPDATE, contentId, "UTF-8", 500));
		genericStoreContent2(new BinaryTestData(OP_TYPE.UPDATE, contentId, "UTF-8", 4000));
	}
	
	/**
	 * Counterpart of genericStoreContent3 for the two-argument API: no hash is computed, so the
	 * stream is passed unread. The metadata is checked before and after retrieval, and the id is
	 * returned for chaining.
	 */
	private UUID genericStoreContent2(ContentTestData testData) throws Exception {
		byte[] bytes = testData.generateData();
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		IContent content = null;
		if(OP_TYPE.INSERT == testData.opType)
			content = contentService.storeContent2(testData.contentType, testData.characterEncoding, inStream, bytes.length, null);
		else if(OP_TYPE.UPDATE == testData.opType)
			content = internalContentService.updateContent2(testData.contentId, testData.contentType, testData.characterEncoding, inStream, bytes.length, null);
		testData.assertEquivalentContent(content);		
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		contentService.retrieveContent(content, outStream);
		testData.assertEquivalentContent(content);		
		byte [] outputBytes = outStream.toByteArray();
		assertEquals(bytes.length, outputBytes.length);
		for (int i = 0; i < outputBytes.length; i++)
			assertEquals(bytes[i], outputBytes[i]);
		return content.getContentId();
	}

	/**
	 * Counterpart of genericStoreContentUpdateDeltaCompression for storeContent2/updateContent2.
	 * It passes parentId as the predecessor and checks only the readback.
	 */
	private IContent genericStoreContentUpdateDeltaCompression2(ContentTestData testData, byte[] bytes) throws Exception{
		
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		IContent content = null;
		if(OP_TYPE.INSERT == testData.opType)
			content = contentService.storeContent2(testData.contentType, testData.characterEncoding,
					inStream, bytes.length, testData.parentId);
		else if(OP_TYPE.UPDATE == testData.opType)
			content = internalContentService.updateContent2(testData.contentId, testData.contentType, testData.characterEncoding, inStream, bytes.length, testData.parentId);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		contentService.retrieveContent(content, outStream);
		byte [] outputBytes = outStream.toByteArray();
		assertEquals(bytes.length, outputBytes.length);
		for (int i = 0; i < outputBytes.length; i++) {
			assertEquals(bytes[i], outputBytes[i]);
		}
		return content;
	}
	/**
	 * Same chains as testUpdateState, but the contributor details chains also use storeContent2.
	 */
	public void testUpdateState2() throws Exception {
    	
    	UpdateStateTestDataContributorDetails testData1 = new UpdateStateTestDataContributorDetails(METHOD_TYPE.STORE_CONTENT_2, 1);
    	testData1.execute();

    	UpdateStateTestDataContributorDetails testData2 = new UpdateStateTestDataContributorDetails(METHOD_TYPE.STORE_CONTENT_2, 2);
    	testData2.execute();

    	UpdateStateTestDataContributorDetails testData4 = new UpdateStateTestDataContributorDetails(METHOD_TYPE.STORE_CONTENT_2, 4);
    	testData4.execute();

    	UpdateStateTestDataLog testDataLog1 = new UpdateStateTestDataLog(METHOD_TYPE.STORE_CONTENT_2, 1);
    	testDataLog1.execute();

    	UpdateStateTestDataLog testDataLog2 = new UpdateStateTestDataLog(METHOD_TYPE.STORE_CONTENT_2, 2);
    	testDataLog2.execute();

    	UpdateStateTestDataLog testDataLog4 = new UpdateStateTestDataLog(METHOD_TYPE.STORE_CONTENT_2, 4);
    	testDataLog4.execute();
    }
	
    /**
     * Builds an unsaved problem owned by a new team and contributor, then has the helper add an
     * attachment and read its content before the problem is saved.
     */
    public void testRetrieveUnclaimedContent () throws Exception {
        ITeam team = (ITeam) ITeam.ITEM_TYPE.createItem();
        team.setName("Some team" + EcoreUtil.generateUUID());
        team.setContextId(IContext.PUBLIC);
        team = (ITeam) logService.save(team);
		IContributor contrib = getNewContrib();
		IProblem problem = (IProblem) IProblem.ITEM_TYPE.createItem();
		assertNotNull ("could not create problem", problem);
		IReport report = TestsFactory.eINSTANCE.createLogReport();
		assertNotNull ("could not create report", report);
		report.setSymptoms("1stSave");
		report.setReporter(contrib);
		report.setDate(new java.util.Date());
		report.setResponse("Response");
		problem.addReport(report);
		problem.setTeamResponsible(team);
		problem.setSummary("summary");
		// Because the item is not yet saved, its content is not yet referenced by any stored item;
		// the retrieval that verifyUnclaimedFirst triggers checks that such content can still be
		// read.
		problem.setContextId(IContext.PUBLIC); // allow people to see unowned item before saving it
		// now add an attachment and verify that we can get it back without saving
		addAttachmentToProblemAndVerify(problem, true, 1);
    }

    /**
     * After the first attachment is saved, two working copies are taken from the same current
     * state. Saving through the first must succeed and saving through the second must raise
     * StaleDataException.
     */
    public void testRetrieveUnclaimedContentWithSaveConflict () throws Exception {
        ITeam team = (ITeam) ITeam.ITEM_TYPE.createItem();
        team.setName("Some team" + EcoreUtil.generateUUID());
        team.setContextId(IContext.PUBLIC);
        team = (ITeam) logService.save(team);
		IContributor contrib = getNewContrib();
		IProblem problem = (IProblem) IProblem.ITEM_TYPE.createItem();
		assertNotNull ("could not create problem", problem);
		IReport report = TestsFactory.eINSTANCE.createLogReport();
		assertNotNull ("could not create report", report);
		report.setSymptoms("1stSave");
		report.setReporter(contrib);
		report.setDate(new java.util.Date());
		report.setResponse("response");
		problem.addReport(report);
		problem.setTeamResponsible(team);
		problem.setSummary("summary");
		problem.setContextId(IContext.PUBLIC); // allow people to see unowned item before saving it
		// now add an attachment and verify that we can get it back without saving
		addAttachmentToProblemAndVerify(problem, true, 1); // one that we can stick around
		// Both copies start from this one state, so only the first save can be based on the
		// current state.
		IProblem current = (IProblem)itemService.fetchItem(problem, IRepositoryItemService.COMPLETE);
		IProblem wc1 = (IProblem)current.getWorkingCopy();
		IProblem wc2 = (IProblem)current.getWorkingCopy();
		addAttachmentToProblemAndVerify(wc1, true, 2); // save that should work
		StaleDataException e = null;
		try{
			// Expected to throw; the exception is kept so the assertNotNull below can show it was
			// raised.
			addAttachmentToProblemAndVerify(wc2, true, 2); // another save  but by another wc which is stale
		} catch (StaleDataException sde) {
			e = sde;
		}
		assertNotNull(e);
		// Go around again a save and this time the attachments are merged.
		current = (IProblem)itemService.fetchItem(problem, IRepositoryItemService.COMPLETE);
		IProblem wc3 = (IProblem)current.getWorkingCopy();
		// Takes the attachment at index 1 of wc2 and adds it to a copy of the newest state, which
		// saves because wc3 is not stale.
		wc3.getAttachments().add(wc2.getAttachments().get(1)); // just steal the extra attachment
		logService.save(wc3); // this should work.
    }

    
    /**
     * Registers four known bytes under a fresh id in a TestContentLocator, sets that locator on
     * the internal content service, and retrieves a Content carrying only that id.
     */
    public void testRetrieveContentFromLocator() throws TeamRepositoryException {
    	
    	
    	UUID contentId = UUID.generate();
    	byte[] bytes = new byte[]{0,1,2,3};
    	TestContentLocator locator = new TestContentLocator();
    	locator.addContent(contentId, bytes);
    	
    	IInternalContentService internalContentSvc = getService(IInternalContentService.class);
    	internalContentSvc.setContentLocator(locator);
    	
    	Content content = RepositoryFactory.eINSTANCE.createContent();
    	content.setContentId(contentId);
    	
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	contentService.retrieveContent(content, byteArrayOutputStream);
    }
    
    public void testRetreiveContentError(){
    	
    }
    
    /**
     * Saves a problem three times, changing a report and then adding a second one. It fetches each
     * saved state by handle to check that older states still hold their own report values, then
     * adds an attachment to the third state.
     */
    public void testRetrieveContent () throws Exception {
        ITeam team = (ITeam) ITeam.ITEM_TYPE.createItem();
        team.setName("Some team" + EcoreUtil.generateUUID());
        team.setContextId(IContext.PUBLIC);
        team = (ITeam) logService.save(team);
		IContributor contrib = getNewContrib();
		IProblem problem = (IProblem) IProblem.ITEM_TYPE.createItem();
		assertNotNull ("could not create problem", problem);
		IReport report = TestsFactory.eINSTANCE.createLogReport();
		assertNotNull ("could not create report", report);
		report.setSymptoms("1stSave");
		report.setReporter(contrib);
		report.setDate(new java.util.Date());
		report.setResponse("Response");
		problem.addReport(report);
		problem.setSummary("summary");
		problem.setContextId(IContext.PUBLIC); // allow people to see unowned item before saving it
		// make sure the problem was constructed dynamically
		EClass eClass = (EClass)problem.getAdapter(EClass.class);
		// These adapter lookups must all succeed for the dynamically built problem type before it
		// is saved.
		assertNotNull ("converted the problem to an EClass", eClass);
		EObject eProblem = (EObject)problem.getAdapter(EObject.class);
		assertNotNull ("converted the problem to an EObject", eProblem);
		EPackage ePkg = (EPackage)problem.getAdapter(EPackage.class);
		assertNotNull ("converted the problem to an EPackage", ePkg);
		problem.setTeamResponsible(team);
		assertNotNull ("set team responsible", problem.getTeamResponsible());
		// problem1, problem2 and problem3 keep the state returned by each save, so fetchState can
		// later read each one.
		problem = (IProblem) logService.save(problem);
		IProblem problem1 = problem;
		
		// Each save returns an immutable state, so a new working copy is needed before the next
		// change.
		problem = (IProblem) problem.getWorkingCopy();
		List<?> reports = problem.getReports();
		assertEquals("wrong number of reports", 1, reports.size());
		report = (IReport) reports.get(0);
		report.setSymptoms("2ndSave");
		problem = (IProblem) logService.save(problem);
		IProblem problem2 = problem;
		problem = (IProblem) problem.getWorkingCopy();
		((IReport) problem.getReports().get(0)).setSymptoms("3rdSave");
		report = TestsFactory.eINSTANCE.createLogReport();
		report.setSymptoms("3rdSaveReport2");
		report.setReporter(contrib);
		report.setDate(new java.util.Date());
		report.setResponse("Response");
		problem.addReport(report);
		problem = (IProblem) logService.save(problem);
		IProblem problem3 = problem;

		IProblem firstSave=null;
		// The first state must still report "1stSave" and one report, even though two saves
		// followed.
		firstSave = (IProblem)itemService.fetchState(problem1,IRepositoryItemService.COMPLETE);
		report = (IReport) firstSave.getReports().get(0);
		assertNotNull("lost the report", report);
		assertEquals("Not most recent value", "1stSave", report.getSymptoms());
		assertEquals("wrong number of reports", 1, firstSave.getReports().size());
		
		IProblem secondSave=null;
		secondSave = (IProblem)itemService.fetchState(problem2,IRepositoryItemService.COMPLETE);
		report = (IReport) secondSave.getReports().get(0);
		assertNotNull("lost the second report", report);
		assertEquals("lost second value", "2ndSave", report.getSymptoms());
		assertEquals("wrong number of reports on second save", 1, secondSave.getReports().size());
		
		IProblem thirdSave=null;
		thirdSave = (IProblem)itemService.fetchState(problem3,IRepositoryItemService.COMPLETE);
		// Two reports after the third save, in an order that is not fixed, so the symptoms are
		// checked as a pair in either arrangement.
		assertEquals("wrong number of reports on third save", thirdSave.getReports().size(), 2);
		
		String symptom1 = ((IReport)thirdSave.getReports().get(0)).getSymptoms();
		String symptom2 = ((IReport)thirdSave.getReports().get(1)).getSymptoms();
		assertTrue("missing symptom values <"+symptom1+"> <"+symptom2+">",
				("3rdSave".equals(symptom1) && "3rdSaveReport2".equals(symptom2)) ||
				("3rdSave".equals(symptom2) && "3rdSaveReport2".equals(symptom1)));
		// The third state has no attachments yet, so after the helper saves one the expected count
		// is 1.
		addAttachmentToProblemAndVerify(thirdSave, 1); // one that we can stick around
    }
    
    /**
     * Puts content "one" under a chosen id, then puts "two" with a correct hash under the same id.
     * The second put must throw because stored content cannot be replaced.
     */
    public void testContentOverwrite() throws Exception {
    	UUID uuid = UUID.generate(); 
        ByteArrayInputStream in = new ByteArrayInputStream("one".getBytes());
        HashCode contentHashCode = HashCode.createHashCode(new ByteArrayInputStream("one".getBytes()));
        TeamContent tc = new TeamContent().
        		setMediaType("application/unknown").
        		setSize(in.available()).
        		setInputStream(in).
        		setContentId(uuid).
        		setLineDelimiter(LineDelimiter.LINE_DELIMITER_NONE).
        		setContentHashCode(contentHashCode).
        		setCharacterEncoding("UTF-8");
        teamContentService.put(tc);
        
        ByteArrayInputStream in2= new ByteArrayInputStream("two".getBytes());
        contentHashCode = HashCode.createHashCode(new ByteArrayInputStream("two".getBytes()));
        TeamContent tc2 = new TeamContent().
        		setMediaType("application/unknown").
        		setSize(in2.available()).
        		setInputStream(in2).
        		setContentId(uuid). // here is where we want to overwrite
        		setLineDelimiter(LineDelimiter.LINE_DELIMITER_NONE).
        		setContentHashCode(contentHashCode).
        		setCharacterEncoding("UTF-8");
        // The log filter is installed only around the put that is expected to fail and is removed
        // in finally, so logging in later tests is unaffected.
        EliminateExpectedLogs.ILogFilter filter = EliminateExpectedLogs.filterByThread(null);
        EliminateExpectedLogs.installFilter(filter);
        try{
        	teamContentService.put(tc2);
        	fail("Should not be able to overwrite content");
        } catch (Exception e) { 
        	// expected
        }	finally {EliminateExpectedLogs.uninstallFilter(filter);}
    }
    
    /**
     * Test hash code being included, being wrong and not being there.
     */
    public void testHashCodes() throws Exception {
    	/* WRONG HASH CODE */
    	HashCode contentHashCode = HashCode.createHashCode(new ByteArrayInputStream("wrong content hashcode".getBytes()));
        // The declared hash is that of the string "wrong content hashcode", while the stream holds
        // "three", so put must refuse it.
        ByteArrayInputStream in3= new ByteArrayInputStream("three".getBytes());
        TeamContent tc3 = new TeamContent().
        		setMediaType("application/unknown").
        		setSize(in3.available()).
        		setInputStream(in3).
        		setContentId(UUID.generate()).
        		setLineDelimiter(LineDelimiter.LINE_DELIMITER_NONE).
        		setContentHashCode(contentHashCode).
        		setCharacterEncoding("UTF-8");
        EliminateExpectedLogs.ILogFilter filter = EliminateExpectedLogs.filterByThread(null);
        EliminateExpectedLogs.installFilter(filter);
        try{
        	teamContentService.put(tc3);
        	fail("Should not be able write wrong hash code");
        } catch (Exception e) {
        }	finally {EliminateExpectedLogs.uninstallFilter(filter);}

        /* MISSING HASH CODE */
        ByteArrayInputStream in4= new ByteArrayInputStream("four".getBytes());
        // No hash is set at all, and put must refuse this as well.
        TeamContent tc4 = new TeamContent().
        		setMediaType("application/unknown").
        		setSize(in4.available()).
        		setInputStream(in4).
        		setContentId(UUID.generate()).
        		setLineDelimiter(LineDelimiter.LINE_DELIMITER_NONE).
        		setCharacterEncoding("UTF-8");
        filter = EliminateExpectedLogs.filterByThread(null);
        EliminateExpectedLogs.installFilter(filter);
        try{
        	teamContentService.put(tc4);
        	fail("Should not be able write missing hash code");
        } catch (Exception e) {
        	// expected
        }	finally {EliminateExpectedLogs.uninstallFilter(filter);}
    }
    
    /**
     * Test calculated values
     */
    public void testLengths() throws Exception {
    	// The stream holds the four bytes of "five" and its hash is correct, but the declared size
    	// is 3, so only the length check can reject it.
    	ByteArrayInputStream in5= new ByteArrayInputStream("five".getBytes());
        HashCode contentHashCode = HashCode.createHashCode(in5);
        // The hash computation consumed the stream, so it is rewound before being handed to
        // TeamContent.
        in5.reset();
        TeamContent tc5= new TeamContent().
        		setMediaType("application/unknown").
        		setSize(3). // NOT WHAT IT SHOULD BE /* LENGTH MISMATCH ERROR */
        		setInputStream(in5).
        		setContentId(UUID.generate()).
        		setLineDelimiter(LineDelimiter.LINE_DELIMITER_NONE).
        		setContentHashCode(contentHashCode).
        		setCharacterEncoding("UTF-8");
        EliminateExpectedLogs.ILogFilter filter = EliminateExpectedLogs.filterByThread(null);
        EliminateExpectedLogs.installFilter(filter);
        try{
        	teamContentService.put(tc5);
        	fail("Should not be able write wrong length");
        } catch (Exception e) {
        	// expected
        }	finally {EliminateExpectedLogs.uninstallFilter(filter);}
    }
    
    /**
     * Repeats one random 50-byte chunk to fill the requested length, which keeps the content
     * highly compressible. For example, a length of 120 gives chunk bytes 0-49, 0-49 again, then
     * 0-19.
     */
    private byte[] generatePseudoRandomContent(int length) {
    	byte[] smallChunk = new byte[50];
        Random random = new Random();
        random.nextBytes(smallChunk);
        // add a token to see them in the diffs
        smallChunk[0] = 'B';
        smallChunk[1] = 'M';
        byte[] content = new byte[length];
        
    	int smallIndex = 0;
    	for (int contentIndex=0; contentIndex<content.length; contentIndex++) {
    		content[contentIndex] = smallChunk[smallIndex++];
    		// Wraps the chunk index after 50 bytes, so 'B' and 'M' appear at every offset that is
    		// a multiple of 50.
    		if (smallIndex >= smallChunk.length) {
    			smallIndex = 0;
    		}
    	}
    	
    	return content;
    }

    /**
     * Stores 1500 compressible bytes and checks that the length read back matches, then builds an
     * 11-chunk file of 11534600 bytes and checks that a full round trip through temp files keeps
     * the length.
     */
    public void testContentCompression() throws Exception {

    	// around 1k
    	byte[] inMemoryBytes = generatePseudoRandomContent(1500);
    	ByteArrayInputStream in = new ByteArrayInputStream(inMemoryBytes);

        HashCode contentHashCode = HashCode.createHashCode(in);
		in.reset();   
        
		IContent content = null;      
		content = contentService.storeContent3("application/unknown", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, in, inMemoryBytes.length, null, contentHashCode);
		assertNotNull("Content should not be null after storing.", content);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		contentService.retrieveContent(content, outStream);
		byte [] contentBytes = outStream.toByteArray();
		assertEquals(inMemoryBytes.length, contentBytes.length);
		
		// don't keep two buffers at the same time
		inMemoryBytes = null;
		
    	// around 11M
    	File tmpFile = File.createTempFile("tmpContent", null);
    	File tmpFile2 = File.createTempFile("tmpContent2", null);
    	try{
	    	// The stream computes the hash while the file is written, so the large content never
	    	// has to be read a second time to get the hash passed to storeContent3.
	    	HashComputingOutputStream out = new HashComputingOutputStream(new FileOutputStream(tmpFile));
	    	// 1048576 + 24 = 1048600 bytes per chunk, so eleven chunks give size 11534600.
	    	int oneMeg = 1024 * 1024 + 24;
	    	int size=0;
	    	for(int i=0; i<11; i++){
		    	byte[] largeBytes = generatePseudoRandomContent(oneMeg);
		    	out.write(largeBytes, 0, largeBytes.length);
		    	size += largeBytes.length;
	    	}
	    	out.flush();
	    	out.close();
	    	FileInputStream fileIn = new FileInputStream(tmpFile);
	    	content = null;
			// The file stream is passed with the exact byte count written and the hash collected
			// by the writer.
			content = contentService.storeContent3("application/unknown", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, fileIn, size, null, out.getHash());
			assertNotNull("Content should not be null after storing.", content);
			FileOutputStream fileOut = new FileOutputStream(tmpFile2);
			contentService.retrieveContent(content, fileOut);
			long fileLen = tmpFile2.length();
			// Only the length is compared, because the large data is not kept in memory.
			assertEquals(size, (int)fileLen);
		}finally{
			if (tmpFile != null){
				tmpFile.delete();
			}
			if (tmpFile2 != null){
				tmpFile2.delete();
			}
		}
	}
	
    /**
     * Runs only in the JTS test mode. Stores the same 1500 bytes twice, the second time naming the
     * first content as predecessor, attaching each to the signed-in contributor's photo, and then
     * stores the 11534600-byte file with the second content as predecessor.
     */
    @TestRunMode(mode=TestMode.JTS)
    public void testContentDeltaCompression() throws Exception {

    	// around 1k
    	byte[] inMemoryBytes = generatePseudoRandomContent(1500);
    	ByteArrayInputStream in = new ByteArrayInputStream(inMemoryBytes);

        HashCode contentHashCode = HashCode.createHashCode(in);
		in.reset();   
        
		IContent content = null;
		// ByteArrayInputStream ignores the read limit, so this simply marks position 0 for the
		// reset below.
		in.mark(0);
		content = contentService.storeContent3("application/unknown", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, in, inMemoryBytes.length, null, contentHashCode);
		IContributorDetails d = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();
		d.setPhoto(content);
		// The first content is referenced by a saved photo before the second store names it as
		// predecessor. The working copy returned here is reused for the next
		// setContributorDetails.
		d = (IContributorDetails) ((IContributorDetails)contribService.setContributorDetails(getAuthenticatedContributorHandle(), d)).getWorkingCopy();		
		in.reset();
		// The same bytes and hash are read again after the reset, with the first content's id as
		// the predecessor.
		content = contentService.storeContent3("application/unknown", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, in,	inMemoryBytes.length, content.getContentId(),	contentHashCode);
		d.setPhoto(content);
		contribService.setContributorDetails(getAuthenticatedContributorHandle(), d);
		assertNotNull("Content should not be null after storing.", content);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		contentService.retrieveContent(content, outStream);
		byte [] contentBytes = outStream.toByteArray();
		assertEquals(inMemoryBytes.length, contentBytes.length);
		
		// don't keep two buffers at the same time
		inMemoryBytes = null;
		
    	// around 11M
    	File tmpFile = File.createTempFile("tmpContent", null);
    	File tmpFile2 = File.createTempFile("tmpContent2", null);
    	try{
	    	HashComputingOutputStream out = new HashComputingOutputStream(new FileOutputStream(tmpFile));
	    	int oneMeg = 1024 * 1024 + 24;
	    	int size=0;
	    	for(int i=0; i<11; i++){
		    	byte[] largeBytes = generatePseudoRandomContent(oneMeg);
		    	out.write(largeBytes, 0, largeBytes.length);
		    	size += largeBytes.length;
	    	}
	    	out.flush();
	    	out.close();
	    	FileInputStream fileIn = new FileInputStream(tmpFile);
			// content now refers to the second 1500-byte store, so the large content names it as
			// predecessor even though the data is unrelated.
			content = contentService.storeContent3("application/unknown", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, fileIn, size, content.getContentId(), out.getHash());
			assertNotNull("Content should not be null after storing.", content);
			FileOutputStream fileOut = new FileOutputStream(tmpFile2);
			contentService.retrieveContent(content, fileOut);
			long fileLen = tmpFile2.length();
			assertEquals(size, (int)fileLen);
		}finally{
			if (tmpFile != null){
				tmpFile.delete();
			}
			if (tmpFile2 != null){
				tmpFile2.delete();
			}
		}
	}

    /**
     * With equalSize 0, contents 1 and 2 are empty and content 3 is one random byte, so they
     * differ by length alone. A content must also compare as identical to itself.
     */
    public void testAreBytesIdenticalEmpty() throws Exception {
        IContent contents[] = doTestAreBytesIdentical(0,0,1);
        IContent content1 = contents[0];
        boolean identical1and1 = comparisonService.areContentBytesIdentical(content1.getContentId(), content1.getContentId());
        assertTrue("Content should have compared as identical to itself", identical1and1);
    }

    /**
     * (4,3,1): content 3 copies three bytes and flips the fourth. (4096,4096,1): content 3 is 4097
     * bytes with a full matching prefix. (4097,4096,0): content 3 is one byte shorter. In each
     * case it must compare as different.
     */
    public void testAreBytesIdenticalSmall() throws Exception {
        IContent contents[] = doTestAreBytesIdentical(4,3,1);
        IContent content1 = contents[0];
        boolean identical1and1 = comparisonService.areContentBytesIdentical(content1.getContentId(), content1.getContentId());
        assertTrue("Content should have compared as identical to itself", identical1and1);
        doTestAreBytesIdentical(4*1024,4*1024,1);
        doTestAreBytesIdentical(4*1024+1,4*1024,0);
    }

    /**
     * Content 3 is the first 40000 bytes of 50000, so it differs only by being shorter.
     */
    public void testAreBytesIdenticalLarge() throws Exception {
        doTestAreBytesIdentical(50*1000,40*1000,0);
    }
	
	/**
	 * A content type with parameters must be kept verbatim, both on the stored IContent and on the
	 * TeamContent that get returns for the id string.
	 */
	public void testStoreContentWithContentTypeParameter() throws Exception {
        String contentType = "binary;param=value;param2=value2";
        String characterEncoding = "binary";
        byte [] bytes = new byte[100];
        Random random = new Random();
        random.nextBytes(bytes);
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		IContent content = null;
		content = contentService.storeContent(contentType,
                    characterEncoding, inStream, bytes.length);
		assertNotNull("Content should not be null after storing.", content);
		assertEquals(contentType, content.getContentType());
        assertEquals(characterEncoding, content.getCharacterEncoding());
        // get takes the id as a UUID string and returns the transport view, whose media type must
        // carry the same parameters.
        TeamContent fetchedContent = contentService.get(content.getContentId().getUuidValue());
        assertEquals(contentType, fetchedContent.getMediaType());
        assertEquals(characterEncoding, fetchedContent.getCharacterEncoding());
	}

	/**
	 * The transport view of stored binary content must report the disposition "attachment".
	 */
	public void testContentDisposition() throws IOException, TeamRepositoryException {
        String contentType = "binary;param=value;param2=value2";
        String characterEncoding = "binary";
        byte [] bytes = new byte[100];
		Random random = new Random();
        random.nextBytes(bytes);
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		IContent content = null;
		content = contentService.storeContent(contentType,
                    characterEncoding, inStream, bytes.length);
        TeamContent fetchedContent = contentService.get(content.getContentId().getUuidValue());
        assertEquals("attachment", fetchedContent.getContentDisposition());
	}
	
    /**
     * Stores content, saves an item referencing it with saveItemInTxn, and retrieves it, all
     * inside one transaction, so the content must be readable before the transaction commits.
     */
    public void testStoreAndRetrieveContent_saveInTxn() throws TeamRepositoryException {
    	getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Object>() {
    		public Object run() throws TeamRepositoryException {
    			BinaryTestData data = new BinaryTestData(OP_TYPE.INSERT, null, "UTF-8", 160);
    			IContent content;
    			try {
    				content = genericStoreContentUpdateDeltaCompression(data, data.generateData());
    			} catch (Exception e) {
    				// run may only throw TeamRepositoryException, so the helper's checked
    				// exceptions are wrapped.
    				throw new TeamRepositoryException(e);
    			}
    			IContributorDetails details = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();
    			details.setPhoto(content);
    			getService(IUnlockedRepositoryItemService.class).saveItemInTxn(details);
    			contentService.retrieveContent(content, new ByteArrayOutputStream(data.byteCount));

    			return null;
    		}
    	});
    }
    
    /**
     * With the migrating-repository property set to true, moves a photo from one contributor
     * details item to another. The old owner must end up without a photo, the new one with it, and
     * the old owner's earlier state must still reference content that can be retrieved.
     */
    public void testChangeContentOwnerAuditable() throws Exception {
    	IRepositoryItemService unlockedItemService = getService(IUnlockedRepositoryItemService.class);
    	// setMigratingProperty returns the previous value, which the finally block writes back.
    	String oldMigratingProp = setMigratingProperty(Boolean.TRUE.toString());
    	IAuditableHandle oldStateWithContent;
    	IContributorDetails d1;
    	IContributorDetails d2;
    	try {
	    	d1 = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();
	    	IContent content = newAttachmentContent();
	    	d1.setPhoto(content);
	    	d1 = (IContributorDetails) unlockedItemService.saveItem(d1);
	    	// The state that still references the content is kept so that it can be fetched after
	    	// the move.
	    	oldStateWithContent = (IAuditableHandle) d1.getStateHandle();
	
	    	d2 = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();
	    	d2 = (IContributorDetails) unlockedItemService.saveItem(d2);
	    	
	    	d1 = (IContributorDetails) d1.getWorkingCopy();
	    	content = d1.getPhoto();
	    	d1.setPhoto(null);
	    	// The photo is cleared on the working copy before removal; removeContentFromResult
	    	// returns the updated item.
	    	d1 = (IContributorDetails) removeContentFromResult(d1, content);
	    	d2 = (IContributorDetails) d2.getWorkingCopy();
	    	d2.setPhoto(content);
	    	d2 = (IContributorDetails) unlockedItemService.saveItem(d2);
    	} finally {
    		setMigratingProperty(oldMigratingProp);
    	}
    	
    	IContributorDetails fetched1 = (IContributorDetails) unlockedItemService.fetchItem(d1.getItemHandle(), IRepositoryItemService.COMPLETE);
    	assertNull(fetched1.getPhoto());
    	
    	IContributorDetails fetched2 = (IContributorDetails) unlockedItemService.fetchItem(d2.getItemHandle(), IRepositoryItemService.COMPLETE);
    	assertNotNull(fetched2.getPhoto());
    	
    	// Past states are not rewritten by the removal, so the old state still has its photo.
    	IContributorDetails fetchedOldState = (IContributorDetails) unlockedItemService.fetchState(oldStateWithContent, IRepositoryItemService.COMPLETE);
    	assertNotNull(fetchedOldState.getPhoto());
    	
    	assertTrue(doesContentExist(fetchedOldState.getPhoto()));
    }
    
    /**
     * Same move between two simple content holders. There is no older state to check, so only the
     * current items are compared.
     */
    public void testChangeContentOwnerSimple() throws Exception {
    	IRepositoryItemService unlockedItemService = getService(IUnlockedRepositoryItemService.class);
    	String oldMigratingProp = setMigratingProperty(Boolean.TRUE.toString());
    	ContentHolder d1;
    	ContentHolder d2;
    	try {
	    	d1 = (ContentHolder) ContentHolder.ITEM_TYPE.createItem();
	    	IContent content = newAttachmentContent();
	    	d1.setContent(content);
	    	d1 = (ContentHolder) unlockedItemService.saveItem(d1);
	
	    	d2 = (ContentHolder) ContentHolder.ITEM_TYPE.createItem();
	    	d2 = (ContentHolder) unlockedItemService.saveItem(d2);
	    	
	    	d1 = (ContentHolder) d1.getWorkingCopy();
	    	content = d1.getContent();
	    	d1.setContent(null);
	    	d1 = removeContentFromResult(d1, content);
	    	d2 = (ContentHolder) d2.getWorkingCopy();
	    	d2.setContent(content);
	    	d2 = (ContentHolder) unlockedItemService.saveItem(d2);
    	} finally {
    		setMigratingProperty(oldMigratingProp);
    	}
    	
    	ContentHolder fetched1 = (ContentHolder) unlockedItemService.fetchItem(d1.getItemHandle(), IRepositoryItemService.COMPLETE);
    	assertNull(fetched1.getContent());
    	
    	ContentHolder fetched2 = (ContentHolder) unlockedItemService.fetchItem(d2.getItemHandle(), IRepositoryItemService.COMPLETE);
    	assertNotNull(fetched2.getContent());
    }
    
    /**
     * Moves content from a simple holder to an auditable details item, checks both, then moves it
     * back and checks again. Each move runs with the migrating property set and restored.
     */
    public void testChangeContentOwnerMixed() throws Exception {
    	IRepositoryItemService unlockedItemService = getService(IUnlockedRepositoryItemService.class);
    	String oldMigratingProp = setMigratingProperty(Boolean.TRUE.toString());
    	ContentHolder simple;
    	IContributorDetails auditable;
    	try {
	    	simple = (ContentHolder) ContentHolder.ITEM_TYPE.createItem();
	    	IContent content = newAttachmentContent();
	    	simple.setContent(content);
	    	simple = (ContentHolder) unlockedItemService.saveItem(simple);
	
	    	auditable = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();
	    	auditable = (IContributorDetails) unlockedItemService.saveItem(auditable);
	    	
	    	simple = (ContentHolder) simple.getWorkingCopy();
	    	content = simple.getContent();
	    	simple.setContent(null);
	    	simple = removeContentFromResult(simple, content);
	    	auditable = (IContributorDetails) auditable.getWorkingCopy();
	    	auditable.setPhoto(content);
	    	auditable = (IContributorDetails) unlockedItemService.saveItem(auditable);
    	} finally {
    		setMigratingProperty(oldMigratingProp);
    	}
    	
    	ContentHolder fetched1 = (ContentHolder) unlockedItemService.fetchItem(simple.getItemHandle(), IRepositoryItemService.COMPLETE);
    	assertNull(fetched1.getContent());
    	
    	IContributorDetails fetched2 = (IContributorDetails) unlockedItemService.fetchItem(auditable.getItemHandle(), IRepositoryItemService.COMPLETE);
    	assertNotNull(fetched2.getPhoto());
    	
    	// A second window with the property set, for the move back to the simple item.
    	oldMigratingProp = setMigratingProperty(Boolean.TRUE.toString());
    	try {
	    	IContent content = auditable.getPhoto();
	    	auditable = (IContributorDetails) auditable.getWorkingCopy();
	    	content = auditable.getPhoto();
	    	auditable.setPhoto(null);
	    	auditable = (IContributorDetails) removeContentFromResult(auditable, content);
	    	simple = (ContentHolder) simple.getWorkingCopy();
	    	simple.setContent(content);
	    	simple = (ContentHolder) unlockedItemService.saveItem(simple);
    	} finally {
    		setMigratingProperty(oldMigratingProp);
    	}
    	
    	fetched1 = (ContentHolder) unlockedItemService.fetchItem(simple.getItemHandle(), IRepositoryItemService.COMPLETE);
    	assertNotNull(fetched1.getContent());
    	
    	fetched2 = (IContributorDetails) unlockedItemService.fetchItem(auditable.getItemHandle(), IRepositoryItemService.COMPLETE);
    	assertNull(fetched2.getPhoto());
    }
    
    /**
     * The photo is left set on the working copy, so removing that content must fail with
     * IllegalArgumentException while the item still references it.
     */
    public void testRemoveContentFailsWhenContentNotRemoved() throws Exception {
    	IRepositoryItemService unlockedItemService = getService(IUnlockedRepositoryItemService.class);
    	String oldMigratingProp = setMigratingProperty(Boolean.TRUE.toString());
    	try {
	    	ContributorDetails d1 = (ContributorDetails) ContributorDetails.ITEM_TYPE.createItem();
	    	IContent content = newAttachmentContent();
	    	d1.setPhoto(content);
	    	d1 = (ContributorDetails) unlockedItemService.saveItem(d1);

	    	d1 = (ContributorDetails) d1.getWorkingCopy();
	    	content = d1.getPhoto();
	    	try {
	    		d1 = (ContributorDetails) removeContentFromResult(d1, content);
	        	fail("Should not have been allowed to remove content");
	    	} catch (IllegalArgumentException e) {
	    		// expected - carry on
	    		System.out.println("");
	    	}

    	} finally {
    		setMigratingProperty(oldMigratingProp);
    	}

    }

    /**
     * Two contents are held in helper objects in a list. Removing the first while it is still in
     * the list must fail with IllegalArgumentException.
     */
    public void testRemoveContentFailsWhenContentInListNotRemoved() throws Exception {
    	IRepositoryItemService unlockedItemService = getService(IUnlockedRepositoryItemService.class);
    	HelperListWithContentHolder item = (HelperListWithContentHolder) HelperListWithContentHolder.ITEM_TYPE.createItem();
    	
    	String oldMigratingProp = setMigratingProperty(Boolean.TRUE.toString());
    	try {
	    	item = (HelperListWithContentHolder) HelperListWithContentHolder.ITEM_TYPE.createItem();
	    	IContent content1 = newAttachmentContent();
	    	IContent content2 = newAttachmentContent();
	    	item.getContentHelper().add(createContentHelper(content1));
	    	item.getContentHelper().add(createContentHelper(content2));
	    	item = (HelperListWithContentHolder) unlockedItemService.saveItem(item);

	    	item = (HelperListWithContentHolder) item.getWorkingCopy();
	    	content1 = ((ContentHelper) item.getContentHelper().get(0)).getContent();
	    	try {
	    		item = (HelperListWithContentHolder) removeContentFromResult(item, content1);
	        	fail("Should not have been allowed to remove content");
	    	} catch (IllegalArgumentException e) {
	    		// expected - carry on
	    	}

    	} finally {
    		setMigratingProperty(oldMigratingProp);
    	}
    }
    
    /**
     * Here the content is read from the saved item before the working copy is taken, whereas the
     * owner-change tests read it from the working copy. Removal must then be rejected with
     * IllegalArgumentException.
     */
    public void testRemoveContentFailsForWrongContent() throws Exception {
    	IRepositoryItemService unlockedItemService = getService(IUnlockedRepositoryItemService.class);
    	String oldMigratingProp = setMigratingProperty(Boolean.TRUE.toString());
    	try {
	    	ContributorDetails d1 = (ContributorDetails) ContributorDetails.ITEM_TYPE.createItem();
	    	IContent content = newAttachmentContent();
	    	d1.setPhoto(content);
	    	d1 = (ContributorDetails) unlockedItemService.saveItem(d1);

	    	content = d1.getPhoto();
	    	d1 = (ContributorDetails) d1.getWorkingCopy();
	    	d1.setPhoto(null);
	    	try {
	    		d1 = (ContributorDetails) removeContentFromResult(d1, content);
	        	fail("Should not have been allowed to remove wrong content");
	    	} catch (IllegalArgumentException e) {
	    		// expected - carry on
	    	}

    	} finally {
    		setMigratingProperty(oldMigratingProp);
    	}
    }
    
    /**
     * Saves one content holder three times in a single transaction, each time with two newly
     * stored contents. After commit, both contents referenced by the final state must still be
     * retrievable.
     */
    public void testSaveSimpleItemWithContentThriceInSameTransaction() throws Exception {
		final ContentHolder outerHolder = getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<ContentHolder>() {
			public ContentHolder run() throws TeamRepositoryException {
				try {
		    		ContentHolder ch = (ContentHolder) ContentHolder.ITEM_TYPE.createItem();
				
					IContent origContent = newAttachmentContent();
					ch.setContent(origContent);
					IContent origContent2 = newAttachmentContent();
					ch.setContent2(origContent2);
					IRepositoryItemService unlockedItemService = getService(IUnlockedRepositoryItemService.class);
					ch = (ContentHolder) unlockedItemService.saveItem(ch);
					ch = (ContentHolder) ch.getWorkingCopy();
									
					origContent = newAttachmentContent();
					ch.setContent(origContent);
					origContent2 = newAttachmentContent();
					ch.setContent2(origContent2);
					ch = (ContentHolder) unlockedItemService.saveItem(ch);
					ch = (ContentHolder) ch.getWorkingCopy();
									
					origContent = newAttachmentContent();
					ch.setContent(origContent);
					origContent2 = newAttachmentContent();
					ch.setContent2(origContent2);
					ch = (ContentHolder) unlockedItemService.saveItem(ch);
					return ch;
				} catch (IOException e) {
					throw new TeamRepositoryException(e);
				}
			}			
        });
		IRepositoryItemService unlockedItemService = getService(IUnlockedRepositoryItemService.class);
		// Fetched after the transaction has committed, so the check sees what was finally stored.
		ContentHolder result = (ContentHolder) unlockedItemService.fetchItem(outerHolder, null);
		assertTrue(doesContentExist(result.getContent()));
		assertTrue(doesContentExist(result.getContent2()));
    }
    
    /**
     * Drops a file into each transient storage subfolder, sets the cleanup period and maximum temp
     * lifespan to 0, waits until the clock passes the files' timestamps, and then expects a
     * content request to leave both folders empty. The original settings are restored in finally.
     */
    public void testPeriodicCleanup() throws IOException {
    	String transientStorageDirName = contentService.getTemporaryDirectoryPath();
    	long now = createTempFiles(transientStorageDirName);
    	
    	assertNotEquals("The temp files are not created", Integer.valueOf(0), Integer.valueOf(getTempFileCount(transientStorageDirName)));
    	
    	// Both setters return the previous values, kept so that the finally block can restore
    	// them.
    	int period = internalContentService.setCleanupPeriod(0);
    	int lifespan = internalContentService.setMaxTmpSpan(0);
    	
    	// Sleeps in 5 ms steps until the current time is past the latest file timestamp, so with a
    	// lifespan of 0 the files count as expired.
    	do {
	    	try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
			}
    	} while(System.currentTimeMillis() <= now);
    	
    	try {
    		// An empty id is not a valid UUID. The test expects an exception with message "invalid
    		// UUID" and, by then, no temp files left.
    		contentService.get("");
    	} catch (Exception e) {
    		assertEquals("The exception message is wrong","invalid UUID", e.getMessage());
    		assertEquals("The temp files are not cleaned up", 0, getTempFileCount(transientStorageDirName));
    		return;
    	} finally {
    		internalContentService.setCleanupPeriod(period);
    		internalContentService.setMaxTmpSpan(lifespan);
    	}
    }

	/**
	 * Counts the entries of the "unclaimed" and "compression" subfolders together. It returns 0
	 * when the folder or either subfolder is missing, and treats a null listing as empty.
	 */
	private int getTempFileCount(String tempStorageDirName) {
		File transientStorageDir = new File(tempStorageDirName);
		if (transientStorageDir.isDirectory()) {
			File unclaimed = new File(transientStorageDir, "unclaimed");
			File compression = new File(transientStorageDir, "compression");
			if (unclaimed.isDirectory() && compression.isDirectory()) {
				String[] list1 = unclaimed.list();
				String[] list2 = compression.list();
				return (list1 != null ? list1.length : 0) + (list2 != null ? list2.length : 0);
			}						
		} 
		return 0;
	}

	/**
	 * Creates one temp file in each of the two subfolders and returns the later of their
	 * modification times. If the folders are missing it creates nothing and returns the current
	 * time, so the wait loop ends almost at once.
	 */
	private long createTempFiles(String tempStorageDirName)
			throws IOException {
		File transientStorageDir = new File(tempStorageDirName);
		if (transientStorageDir.isDirectory()) {
			File unclaimed = new File(transientStorageDir, "unclaimed");
			File compression = new File(transientStorageDir, "compression");
			if (unclaimed.isDirectory() && compression.isDirectory()) {
				File f = File.createTempFile("content", "tmp", unclaimed);
				long creationTime1 = f.lastModified();
				f = File.createTempFile("content", "compression", compression);
				long creationTime2 = f.lastModified();
				return Math.max(creationTime1, creationTime2);
			}						
		} 
		return System.currentTimeMillis();
	}
    
    /**
     * Calls removeContentFromItem with the named system property set to "true" and sets it back
     * afterwards. An unset property is written back as "false" rather than cleared.
     */
    @SuppressWarnings("unchecked")
	private <T extends IManagedItem> T removeContentFromResult(T item, IContent content) throws TeamRepositoryException {
    	IRepositoryItemService unlockedItemService = getService(IUnlockedRepositoryItemService.class);
    	// System.setProperty returns the previous value, or null when the property was not set.
    	String oldSystemProp = System.setProperty("enablePreviewFunctionalityThatWillDefinitelyCorruptMyDatabase", "true");
    	try {
			return (T) unlockedItemService.removeContentFromItem(item, content);
    	} finally {
    		if (oldSystemProp == null) {
    			oldSystemProp = Boolean.FALSE.toString();
    		}
    		System.setProperty("enablePreviewFunctionalityThatWillDefinitelyCorruptMyDatabase", oldSystemProp);
    	}
	}

	/**
	 * Sets the migrating-repository service property, writing "false" for null, and returns the
	 * previous value, so a caller can pass the returned value back to restore it.
	 */
	private String setMigratingProperty(String oldProp) {
		if (oldProp == null) {
			oldProp = Boolean.FALSE.toString();
		}
		return RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", oldProp);
	}
    
    /**
     * Wraps content in a ContentHelper so that it can be placed in HelperListWithContentHolder's
     * list.
     */
    private ContentHelper createContentHelper(IContent content) {
		ContentHelper helper = TestsFactory.eINSTANCE.createContentHelper();
		helper.setContent(content);
		return helper;
	}

	/**
	 * Retrieves the content into a stream that discards every byte. It reports false if retrieval
	 * throws TeamRepositoryException and true otherwise, without keeping the data in memory.
	 */
	private boolean doesContentExist(IContent content) throws IOException {
		OutputStream nullOutputStream = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
			}
		};
		try {
			contentService.retrieveContent(content, nullOutputStream);
		} catch (TeamRepositoryException e) {
			return false;
		} finally {
			nullOutputStream.close();
		}
		return true;
	}
    
    /**
     * Store two content streams which are the same, and one that matches the first for a specified portion and
     * then has a different byte
     * @param equalSize	byte count for two of the streams
     * @param matchPortion	number of leading bytes which should match
     * @param mismatchPortion	number of bytes beyond the matching bytes which should mismatch
     * @throws Exception
     */
    
    private IContent[] doTestAreBytesIdentical(int equalSize, int matchPortion, int mismatchPortion) throws Exception {
    	// Contents 1 and 2 are stored from the same bytes and hash, so they must compare as
    	// identical even though they are two separate stores.
    	byte [] bytes1 = generatePseudoRandomContent(equalSize);
		ByteArrayInputStream in = new ByteArrayInputStream(bytes1);
        HashCode contentHashCode = HashCode.createHashCode(in);
		in.reset();
        IContent content1 = contentService.storeContent3("application/unknown", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, in, bytes1.length, null, contentHashCode);
		assertNotNull("Content should not be null after storing.", content1);
		in = new ByteArrayInputStream(bytes1);
        // A new stream because the first store read the previous one to its end; the hash is
        // reused because the bytes are the same.
        IContent content2 = contentService.storeContent3("application/unknown", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, in, bytes1.length, null, contentHashCode);
		assertNotNull("Content should not be null after storing.", content2);
		
		byte [] bytes3 = generatePseudoRandomContent(matchPortion + mismatchPortion);
		for (int ndx=0; ndx<matchPortion; ndx++) {
			bytes3[ndx] = bytes1[ndx];
		}
		// The byte at matchPortion is flipped only when it lies within bytes1 and a mismatch byte
		// exists. Otherwise content 3 differs from content 1 only in length, as with (4096,4096,1)
		// or (4097,4096,0).
		if (matchPortion < equalSize && mismatchPortion > 0) {
			bytes3[matchPortion] = (byte)~bytes1[matchPortion];
		}
		in = new ByteArrayInputStream(bytes3);
        contentHashCode = HashCode.createHashCode(in);
		in.reset();
        IContent content3 = contentService.storeContent3("application/unknown", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, in, bytes3.length, null, contentHashCode);
		assertNotNull("Content should not be null after storing.", content3);
		
		// 1 and 2 must match, and 1 and 3 must differ. All three contents are returned so callers
		// can run extra comparisons.
		boolean identical1and2 = comparisonService.areContentBytesIdentical(content1.getContentId(), content2.getContentId());
		assertTrue("Content should have compared as identical", identical1and2);
		boolean identical1and3 = comparisonService.areContentBytesIdentical(content1.getContentId(), content3.getContentId());
		assertFalse("Content should not have compared as identical", identical1and3);
        return new IContent [] {content1, content2, content3};
    }
    
    /**
     * Same as the three-argument form without reading the content before the save.
     */
    private void addAttachmentToProblemAndVerify(IProblem aProblem, int size) throws TeamRepositoryException, IOException {
    	addAttachmentToProblemAndVerify(aProblem, false, size);
    }
	/**
	 * Adds a named attachment holding newly stored CONTENT_TEXT to a working copy of aProblem,
	 * optionally reads the content before saving, and then saves. It checks that the state
	 * changed, that the attachment count equals size, and that the saved attachment has the same
	 * name, description, encoding, id and bytes.
	 */
	private void addAttachmentToProblemAndVerify(IProblem aProblem, boolean verifyUnclaimedFirst, int size) throws TeamRepositoryException, IOException {
		IProblem wc;
		wc = (IProblem)aProblem.getWorkingCopy();
		LogAttachment attch = TestsFactory.eINSTANCE.createLogAttachment();
		String name = "Test Content";
		String desc = "A simple string of bytes";
		attch.setName(name);
		attch.setDescription(desc);
		wc.getAttachments().add(attch);
		IContent content = null;
		content = newAttachmentContent();
		attch.setContent(content);
		if (verifyUnclaimedFirst) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			contentService.retrieveContent(content, out);
			assertEquals("Content should be the same", CONTENT_TEXT, out.toString());
		}
		UUID stateId = aProblem.getStateId();
		logService.save(wc);
		IProblem current = (IProblem)itemService.fetchItem(aProblem, IRepositoryItemService.COMPLETE);
		// The save must have produced a new current state, so the current state id must differ
		// from the one aProblem had.
		assertTrue("State ids should be different", !current.getStateId().equals(stateId));
		assertTrue("There should be one attachment", current.getAttachments().size()==size);
		// With size 1 the new attachment is the only one; otherwise it is expected at index 1,
		// after the one from the earlier call.
		if(size==1) { 
			attch = (LogAttachment)current.getAttachments().get(0);
		} else {
			attch = (LogAttachment)current.getAttachments().get(1);
		}
		assertEquals(name, attch.getName());
		assertEquals(desc, attch.getDescription());
		IContent savedContent = attch.getContent();
		assertNotNull("Content should not be null", savedContent);
		assertEquals(content.getCharacterEncoding(), savedContent.getCharacterEncoding());
		assertEquals(content.getContentId(), savedContent.getContentId());
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		contentService.retrieveContent(savedContent, out);
		assertEquals("Content should be the same", CONTENT_TEXT, out.toString());
	}
	/**
	 * Stores CONTENT_TEXT as us-ascii text/plain with no delimiter and a precomputed hash; each
	 * call creates new content.
	 */
	private IContent newAttachmentContent() throws TeamRepositoryException,
			IOException {
		InputStream in = new ByteArrayInputStream(CONTENT_TEXT.getBytes());
        HashCode contentHashCode = HashCode.createHashCode(in);
		in.reset();
		// CONTENT_TEXT.length() is 25, the same as its byte count in us-ascii, so the declared
		// length matches what the stream yields.
		return contentService.storeContent3("text/plain", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, in, CONTENT_TEXT.length(), null, contentHashCode);
	}

}
