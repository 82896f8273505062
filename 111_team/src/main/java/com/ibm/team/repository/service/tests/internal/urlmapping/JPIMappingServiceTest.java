/*
 * Exercises the JPI mapping service, which stores pairs of a jpi and a current server URL and
 * translates between them when items are saved, fetched, updated and queried. Most tests create
 * mappings, save a test item whose URI field holds a mapped URL, and check two things: the fetched
 * item returns the URL, and the raw database column holds the jpi. Boolean flags passed to shared
 * doTest helpers repeat each scenario with and without cache bypass and in-transaction saving.
 * Other tests cover the etag and last-modified metadata, the queryable mapping table filled by
 * loadInitialQueryableURLMappings and updateQueryableURLMappings, eq, notEq and like queries, and
 * the list of potential rename URLs. The mapping store persists between tests, so some tests call
 * clearMappings first and others only check the entries they add.
 */
package com.ibm.team.repository.service.tests.internal.urlmapping;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.renameurlprovider.URLInfo;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.JPIMapping;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditable;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditableInherited;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditableSmallString;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditableWithHelper;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditableWithHelperList;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditableWithHelperListSmallString;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditableWithHelperSmallString;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIEmbeddedURLItem;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIHelper;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIHelperSmallString;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItem;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItemBadExtension;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItemSmallString;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItemTooLongString;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItemWithHelper;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItemWithHelperSmallString;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItemWithTwoURLs;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPISimpleItemQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPISimpleItemSmallStringQueryModel;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.emf.ecore.EPackage;

/**
 * Most public test methods are thin wrappers that pass a bypassCache flag and an isSaveItemInTxn
 * flag into a private doTest method, so a scenario is changed in one place. The DebugMode variants
 * run the same body with the server rename debug system property set to true.
 */
@Secure
public class JPIMappingServiceTest extends AbstractJPIMappingServiceTest {

	// The source server url represents the original, pre-rename url of the server.
	// The target server url represents the post-rename url.
	// A JPI can be mapped to the current server url (jpi->url) and a current
	// server url can be mapped back to its JPI (url->jpi).

	private String sourcePrefixUrl1 = "https://source.example:9443/jazz";
	private String sourcePrefixUrl2 = "https://source.example:9443/ccm";
	private String sourcePrefixUrl3 = "https://source.example:9443/rqm";
	private String sourcePrefixUrl4 = "https://source.example:9443/rm";

	// target urls

	private String targetPrefixUrl1 = "https://target.example:9443/jts";
	/**
	 * Each targetPrefixUrlN is the renamed form of the sourcePrefixUrlN with the same N, and
	 * saveJpiUrlConversionMappings maps them pairwise. The host and the context root both change
	 * in every pair.
	 */
	private String targetPrefixUrl2 = "https://target.example:9443/rtc";
	private String targetPrefixUrl3 = "https://target.example:9443/rq";
	private String targetPrefixUrl4 = "https://target.example:9443/rrc";

	// JPIs that match a mapping

	private String hitUrl1 = sourcePrefixUrl1 + "/service/workitem/1";
	/**
	 * Each hitUrlN is sourcePrefixUrlN plus a path. Only the prefix matches a mapping, so the path
	 * must come through translation unchanged.
	 */
	private String hitUrl2 = sourcePrefixUrl2 + "/requirements/2";
	private String hitUrl3 = sourcePrefixUrl3 + "/some/path/2300";
	private String hitUrl4 = sourcePrefixUrl4 + "/some/other/path/2301";

	// the urls to which the hit urls should map

	private String expectedUrl1 = targetPrefixUrl1 + "/service/workitem/1";
	/**
	 * expectedUrlN puts the hitUrlN path on the target prefix. For example, hitUrl1 is the /jazz
	 * source prefix plus /service/workitem/1, so it should become the /jts target prefix plus
	 * /service/workitem/1, and urlToJpi should turn it back.
	 */
	private String expectedUrl2 = targetPrefixUrl2 + "/requirements/2";
	private String expectedUrl3 = targetPrefixUrl3 + "/some/path/2300";
	private String expectedUrl4 = targetPrefixUrl4 + "/some/other/path/2301";

	// these JPIs should not match anything, and should remain unchanged 

	private String missUrl1 = "https://source.example:9444/jazz/service/workitem/1"; // bad port
	/**
	 * Each miss URL changes one part of a source prefix: the port (9444 instead of 9443), the
	 * host, the first path segment (rrqmm does not start with rqm because the second character
	 * differs), or the scheme (http instead of https). All four must stay unchanged, so a match
	 * has to agree on scheme, host, port and path prefix.
	 */
	private String missUrl2 = "https://source04.example:9443/rm/requirements/2"; // bad host name
	private String missUrl3 = "https://source.example:9443/rrqmm/some/path/2300"; // bad path
	private String missUrl4 = "http://source.example:9443/ccm/some/other/path/2301"; // bad protocol

	// Strings which will be recognised as bad rewriter extensions
	
	private final static String BAD_EXTENSION_EXCEPTION_STRING_SAVE = "ExceptionSave";
	/**
	 * The bad rewriter extension tests append these markers to a mapping's source URL. For such a
	 * mapping, JPISimpleItemBadExtension is expected to throw a TeamRepositoryException on save
	 * with the first marker, or on fetch with the second.
	 */
	private final static String BAD_EXTENSION_EXCEPTION_STRING_FETCH = "ExceptionFetch";

	// Size of the small string URI fields
	private static final int SMALL_STRING_SIZE = 250;
	// Size of the medium string URI fields
	private static final int MEDIUM_STRING_SIZE = 1000;
	
	/**
	 * The field is static but is rebuilt in every setUp. It always wraps the content and mapping
	 * services obtained during the latest setUp.
	 */
	private static ContentServiceMapper contentServiceMapper;

	/**
	 * Serves as the initial capacity of the long host name in testStartsWithQuery, whose 435- and
	 * 450-character host names reach this length. The over-900 test pads its URL to 451
	 * characters, one past this length.
	 */
	protected final static int MAX_SQL_SERVER_INDEX_LENGTH = 450;

	public JPIMappingServiceTest(String name) {
		super(name);
	}

	/**
	 * super.setUp runs before the mapper is built, because the mapper needs the services that
	 * getService and getJPIMappingService return.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		contentServiceMapper = new ContentServiceMapper(getService(IContentService.class),
				getJPIMappingService());
	}

	/**
	 * Creates one mapping and checks, through validateMapping, that it can be read back by URL and
	 * by jpi from the database and from the item cache, and translated both ways.
	 */
	public void testAddMapping() throws Exception {
		JPIMapping mapping = createMapping();
		validateMapping(mapping);
	}

	// tests mapping after some renames
	public void testAddMapping_updateMapping() throws Exception {
		// Simulates three more renames after the first mapping.
		JPIMapping mapping = createMapping();
		validateMapping(mapping);
		UUID mappingEventId = getRandomMappingEventId();
		String url1 = mapping.getUrl();
		String url2 = getRandomHostPublicUri();
		// Each rename uses the previous URL as its source: url1 to url2, then url2 to url3, then
		// url3 to url4. The service must accept a current URL as the old name and return a mapping
		// that validateMapping accepts every time.
		JPIMapping updatedMapping = doCreateMapping(url1, url2, mappingEventId);
		validateMapping(updatedMapping);
		
		// simulate the 2nd rename ...
		mappingEventId = getRandomMappingEventId();
		String url3 = getRandomHostPublicUri();
		updatedMapping = doCreateMapping(url2, url3, mappingEventId);
		validateMapping(updatedMapping);
		
		// simulate the 3rd rename ...
		mappingEventId = getRandomMappingEventId();
		String url4 = getRandomHostPublicUri();
		updatedMapping = doCreateMapping(url3, url4, mappingEventId);
		validateMapping(updatedMapping);
	}

	/**
	 * Each of the next five tests gives addMappings2 one bad pair, or a null event id, and passes
	 * if any Exception is thrown. The fail call is reached only when addMappings2 returns
	 * normally.
	 */
	public void testAddMapping_NullJpi() {
		UUID mappingEventId = getRandomMappingEventId();
		String url = getRandomHostPublicUri();
		try {
			// The URIPair constructor takes the jpi side first and the URL side second, the same
			// order used by the rename tests below.
			URIPair uriPair = new URIPair(null, url);
			getInternalJPIMappingService().addMappings2(Collections.singletonList(uriPair), mappingEventId);
			fail("a null jpi should throw an exception");
		} catch (Exception e) {
		}
	}

	public void testAddMapping_NullUri() {
		UUID mappingEventId = getRandomMappingEventId();
		String jpi = getRandomHostPublicUri();
		try {
			URIPair uriPair = new URIPair(jpi, null);
			getInternalJPIMappingService().addMappings2(Collections.singletonList(uriPair), mappingEventId);
			fail("a null url should throw an exception");
		} catch (Exception e) {
		}
	}

	public void testAddMapping_NullMappingEventId() {
		String jpi = getRandomHostPublicUri();
		String url = getRandomHostPublicUri();
		try {
			URIPair uriPair = new URIPair(jpi, url);
			getInternalJPIMappingService().addMappings2(Collections.singletonList(uriPair), null);
			fail("a null mappingEventId should throw an exception");
		} catch (Exception e) {
		}
	}

	/**
	 * getInvalidUri supplies a jpi that is not a valid URI, and addMappings2 must reject it.
	 */
	public void testAddMapping_InvalidJpi() {
		String jpi = getInvalidUri();
		String url = getRandomHostPublicUri();
		UUID mappingEventId = getRandomMappingEventId();
		try {
			URIPair uriPair = new URIPair(jpi, url);
			getInternalJPIMappingService().addMappings2(Collections.singletonList(uriPair), mappingEventId);
			fail("a null jpi should throw an exception");
		} catch (Exception e) {
		}
	}

	/**
	 * Same as the invalid jpi case, with the bad value on the URL side.
	 */
	public void testAddMappingInvalidUri() {
		String jpi = getRandomHostPublicUri();
		String url = getInvalidUri();
		UUID mappingEventId = getRandomMappingEventId();
		try {
			URIPair uriPair = new URIPair(jpi, url);
			getInternalJPIMappingService().addMappings2(Collections.singletonList(uriPair), mappingEventId);
			fail("a null url should throw an exception");
		} catch (Exception e) {
		}
	}

	/**
	 * Adds ten mappings, clears them, then checks that hasMappings, a read through the item cache
	 * and a direct database read all report none. Both the store and the cache must be emptied by
	 * clearMappings.
	 */
	public void testClearMappings() throws Exception {
		// add some mappings to the db ...
		int count = 10;
		for (int i = 0; i < count; i++) {
			createMapping();
		}

		assertTrue(getJPIMappingService().hasMappings());

		clearMappings();

		assertFalse(getJPIMappingService().hasMappings());

		// check the item cache ...
		List<JPIMapping> mappings = getAllMappingsFromDb(false);
		// A mapping left in the item cache after clearMappings would show up here even if the
		// database were empty, so both reads are checked.
		assertEquals(0, mappings.size());

		// check the database ...
		mappings = getAllMappingsFromDb(true);
		assertEquals(0, mappings.size());
	}

	/**
	 * Compares three views of the stored mappings: the service's getAllMappings, a direct database
	 * read and an item cache read.
	 */
	public void testGetAllMappings() throws Exception {
		// add mappings to db ...
		List<JPIMapping> mappings = new ArrayList<>();
		int count = 10;
		for (int i = 0; i < count; i++) {
			JPIMapping mapping = createMapping();
			mappings.add(mapping);
		}

		// now query the service for mappings ...
		List<JPIMapping> mappingsFromService = getInternalJPIMappingService().getAllMappings();
		Map<String, String> mapFromService = getMapFromJPIMappings(mappingsFromService);

		// ... and directly from the database ...
		List<JPIMapping> mappingsFromDatabase = getAllMappingsFromDb(true);
		Map<String, String> mapFromDatabase = getMapFromJPIMappings(mappingsFromDatabase);

		// ... and directly from the item cache ...
		List<JPIMapping> mappingsFromItemCache = getAllMappingsFromDb(false);
		Map<String, String> mapFromItemCache = getMapFromJPIMappings(mappingsFromItemCache);

		// Verify that each source has the pairs at least
		for (JPIMapping mapping : mappings) {
			String jpi = mapping.getJpi();
			String url = mapping.getUrl();
			assertTrue(mapFromService.containsKey(jpi));
			assertEquals(url, mapFromService.get(jpi));

			assertTrue(mapFromDatabase.containsKey(jpi));
			assertEquals(url, mapFromDatabase.get(jpi));

			assertTrue(mapFromItemCache.containsKey(jpi));
			assertEquals(url, mapFromItemCache.get(jpi));
		}

		// Check that the three sources contain the same set
		assertEquals(mappingsFromService.size(), mappingsFromDatabase.size());
		assertEquals(mappingsFromService.size(), mappingsFromItemCache.size());

		// Map sizes are compared as well as list sizes, because getMapFromJPIMappings merges
		// entries that share a jpi. A view holding the same jpi twice would have a longer list
		// than its map. After the size checks, the loop requires every service entry to appear
		// with the same URL in the other two views.
		assertEquals(mapFromService.size(), mapFromDatabase.size());
		assertEquals(mapFromService.size(), mapFromItemCache.size());
		for (Iterator<Map.Entry<String, String>> it = mapFromService.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			String jpiFromService = entry.getKey();
			String urlFromService = entry.getValue();

			assertTrue(mapFromDatabase.containsKey(jpiFromService));
			assertEquals(urlFromService, mapFromDatabase.get(jpiFromService));

			assertTrue(mapFromItemCache.containsKey(jpiFromService));
			assertEquals(urlFromService, mapFromItemCache.get(jpiFromService));
		}
	}

	/**
	 * Builds a jpi-to-URL map from the mappings. If two mappings share a jpi, the one later in the
	 * list wins.
	 */
	private Map<String, String> getMapFromJPIMappings(List<JPIMapping> mappings) {
		Map<String, String> map = new HashMap<>();
		for (JPIMapping mapping : mappings) {
			String jpi = mapping.getJpi();
			String url = mapping.getUrl();
			map.put(jpi, url);
		}
		return map;
	}

	/**
	 * A random host with no mapping must come back unchanged from both jpiToUrl and urlToJpi, so
	 * translating an unmapped value does nothing.
	 */
	public void testIdempotentMapping() throws Exception {
		String uri = getRandomHostPublicUri();
		String result = getJPIMappingService().jpiToUrl(uri);
		assertEquals(uri, result);
		result = getJPIMappingService().urlToJpi(uri);
		assertEquals(uri, result);
	}

	// tests that an existing mapping keeps its values (mapping event id etc)
	public void testAddMapping_SameMappingTwice() throws Exception {
		// The mapping returned by createMapping must match the one getMappingForUrl finds
		// afterwards in item id, jpi, URL and mapping event id.
		JPIMapping mapping = createMapping();
		validateMapping(mapping);
		UUID oldMappingEventId = mapping.getMappingEventId();

		// look the mapping up again
		int mappingCountBefore = getInternalJPIMappingService().getAllMappings().size();
		JPIMapping sameMapping = getInternalJPIMappingService().getMappingForUrl(mapping.getUrl());

		// the mapping id and mapping event id are unchanged
		assertEquals(mapping.getItemId(), sameMapping.getItemId());
		assertEquals(mapping.getJpi(), sameMapping.getJpi());
		assertEquals(mapping.getUrl(), sameMapping.getUrl());
		assertEquals(oldMappingEventId, sameMapping.getMappingEventId());
		// Looking the mapping up must not add a mapping, so the total count stays the same.
		int mappingCountAfter = getInternalJPIMappingService().getAllMappings().size();
		assertEquals(mappingCountBefore, mappingCountAfter);
	}

	// tests that a single rename maps in both directions
	public void testServerRename_noMapping() throws Exception {
		// Both URLs are random hosts without a prior mapping, so renaming A to B gives a mapping
		// with jpi A and URL B.
		UUID mappingEventId = getRandomMappingEventId();
		String serverUrlA = getRandomHostPublicUri();
		String serverUrlB = getRandomHostPublicUri();

		// rename a to b
		JPIMapping mapping = doCreateMapping(serverUrlA, serverUrlB, mappingEventId);
		assertEquals(serverUrlA, mapping.getJpi());
		assertEquals(serverUrlB, mapping.getUrl());
		assertTrue(getJPIMappingService().hasMappings());

		// verify the rename now (jpi: a -> url: b)
		String url = getJPIMappingService().jpiToUrl(serverUrlA);
		// After the rename, jpiToUrl(A) gives B and urlToJpi(B) gives A.
		assertEquals(serverUrlB, url);

		String jpi = getJPIMappingService().urlToJpi(serverUrlB);
		assertEquals(serverUrlA, jpi);
	}

	// tests that the last renames back, so the mapping is reset
	public void testServerRename_renameBack() throws Exception {
		// Same setup as the single rename test: A is renamed to B under one event id.
		UUID mappingEventId = getRandomMappingEventId();
		String serverUrlA = getRandomHostPublicUri();
		String serverUrlB = getRandomHostPublicUri();

		// rename a to b
		JPIMapping mapping = doCreateMapping(serverUrlA, serverUrlB, mappingEventId);
		assertEquals(serverUrlA, mapping.getJpi());
		assertEquals(serverUrlB, mapping.getUrl());
		assertTrue(getJPIMappingService().hasMappings());

		// rename b back to a
		URIPair uriPair = new URIPair(serverUrlB, serverUrlA);
		// Adding the reverse pair B to A under the same event id renames the server back to its
		// original URL. The service is expected to drop the mapping rather than store A to A, so
		// getMappingForUrl(A) returns null.
		getInternalJPIMappingService().addMappings2(Collections.singletonList(uriPair), mappingEventId);

		// is the mapping gone?
		mapping = getInternalJPIMappingService().getMappingForUrl(serverUrlA);
		assertNull(mapping);
	}

	public void testJpiUrlConversion() throws Exception {

		// Stores the four prefix mappings under one event id before the translation checks.
		saveJpiUrlConversionMappings();
		assertTrue(getJPIMappingService().hasMappings());

		// test mapping jpi -> url ...

		// services tests
		String newUrl;
		// Prefix replacement: hitUrl1 keeps /service/workitem/1 and swaps sourcePrefixUrl1 for
		// targetPrefixUrl1.
		newUrl = getJPIMappingService().jpiToUrl(hitUrl1);
		assertEquals(expectedUrl1, newUrl);
		newUrl = getJPIMappingService().jpiToUrl(hitUrl2);
		assertEquals(expectedUrl2, newUrl);
		newUrl = getJPIMappingService().jpiToUrl(hitUrl3);
		assertEquals(expectedUrl3, newUrl);
		newUrl = getJPIMappingService().jpiToUrl(hitUrl4);
		assertEquals(expectedUrl4, newUrl);

		// test mapping url -> jpi ...

		// services tests
		newUrl = getJPIMappingService().urlToJpi(expectedUrl1);
		assertEquals(hitUrl1, newUrl);
		newUrl = getJPIMappingService().urlToJpi(expectedUrl2);
		assertEquals(hitUrl2, newUrl);
		newUrl = getJPIMappingService().urlToJpi(expectedUrl3);
		assertEquals(hitUrl3, newUrl);
		newUrl = getJPIMappingService().urlToJpi(expectedUrl4);
		assertEquals(hitUrl4, newUrl);

		// test non matches ...

		// services test
		newUrl = getJPIMappingService().jpiToUrl(missUrl1);
		// Values that match no mapping prefix pass through unchanged in both directions.
		assertEquals(missUrl1, newUrl);
		newUrl = getJPIMappingService().jpiToUrl(missUrl2);
		assertEquals(missUrl2, newUrl);
		newUrl = getJPIMappingService().jpiToUrl(missUrl3);
		assertEquals(missUrl3, newUrl);
		newUrl = getJPIMappingService().jpiToUrl(missUrl4);
		assertEquals(missUrl4, newUrl);

		// services test
		newUrl = getJPIMappingService().urlToJpi(missUrl1);
		assertEquals(missUrl1, newUrl);
		newUrl = getJPIMappingService().urlToJpi(missUrl2);
		assertEquals(missUrl2, newUrl);
		newUrl = getJPIMappingService().urlToJpi(missUrl3);
		assertEquals(missUrl3, newUrl);
		newUrl = getJPIMappingService().urlToJpi(missUrl4);
		assertEquals(missUrl4, newUrl);
	}

	/**
	 * All four mappings share one mapping event id, like a single rename of several context roots.
	 * The returned list holds the created mappings in order, source 1 to source 4.
	 */
	private List<JPIMapping> saveJpiUrlConversionMappings() throws TeamRepositoryException {
		UUID mappingEventId = getRandomMappingEventId();
		List<JPIMapping> mappings = new ArrayList<>();

		// add mappings
		JPIMapping mapping = doCreateMapping(sourcePrefixUrl1, targetPrefixUrl1, mappingEventId);
		mappings.add(mapping);

		mapping = doCreateMapping(sourcePrefixUrl2, targetPrefixUrl2, mappingEventId);
		mappings.add(mapping);

		mapping = doCreateMapping(sourcePrefixUrl3, targetPrefixUrl3, mappingEventId);
		mappings.add(mapping);

		mapping = doCreateMapping(sourcePrefixUrl4, targetPrefixUrl4, mappingEventId);
		mappings.add(mapping);
		return mappings;
	}

	public void testEtagLastModified() throws Exception {
		doTestEtagLastModified();
	}

	/**
	 * Keeps every etag and last-modified pair seen so far, so each new value is checked against
	 * all earlier ones and not just the previous one.
	 */
	public void doTestEtagLastModified() throws Exception {
		List<MappingMetaData> metaDataHistory = new ArrayList<>();

		// the initial etag is null unless mappings already exist
		MappingMetaData currentMetadata = getCurrentMetadata();
		// Whether mappings already exist depends on earlier tests, so the first check branches on
		// hasMappings.
		assertInitialMetadata(currentMetadata);
		metaDataHistory.add(currentMetadata);

		// sleep before doing next set of mappings so that
		// timestamps change
		Thread.sleep(1000);
		
		// add a mapping and check etag and lastModified values
		JPIMapping mappingA = createMapping();
		// Keeps the first mapping's URL to use as the source of the simulated rename further down.
		String url1 = mappingA.getUrl();
		currentMetadata = getCurrentMetadata();
		// Adding a mapping must change both the etag and the last-modified value, and the etag
		// must be quoted.
		assertMetadataChanged(metaDataHistory, currentMetadata);
		metaDataHistory.add(currentMetadata);

		// sleep before doing next set of mappings
		Thread.sleep(1000);
		
		// add a second mapping and check etag and lastModified values
		createMapping();
		currentMetadata = getCurrentMetadata();
		assertMetadataChanged(metaDataHistory, currentMetadata);
		metaDataHistory.add(currentMetadata);

		// sleep before simulating a server rename
		Thread.sleep(1000);
		
		// simulate a server rename and check etag and lastModified values
		String url2 = getRandomHostPublicUri();
		UUID mappingEventId = getRandomMappingEventId();
		// Renaming an existing mapping's URL must also produce new metadata values.
		doCreateMapping(url1, url2, mappingEventId);
		currentMetadata = getCurrentMetadata();

		assertMetadataChanged(metaDataHistory, currentMetadata);
		metaDataHistory.add(currentMetadata);

		// Delete the mappings
		clearMappings();

		// With every mapping gone, both values are null again, as in the no-mappings branch of
		// assertInitialMetadata. This null entry also goes into the history.
		currentMetadata = getCurrentMetadata();
		assertNull(currentMetadata.eTag);
		assertNull(currentMetadata.lastModified);
		metaDataHistory.add(currentMetadata);

		// sleep before doing next set of mappings
		Thread.sleep(1000);
		
		// Add mapping and check etag and lastModified
		createMapping();
		// After the clear and the re-add, the new values must differ from every earlier entry,
		// including those recorded before the clear. The etag therefore cannot return to an
		// earlier value.
		currentMetadata = getCurrentMetadata();
		// Make sure the last modified time differs from
		// all the previous timestamps
		assertMetadataChanged(metaDataHistory, currentMetadata);
	}

	/**
	 * Holds one etag and last-modified pair. Both fields are null when no mappings exist.
	 */
	private class MappingMetaData {
		String eTag;
		String lastModified;

		public MappingMetaData(String eTag, String lastModified) {
			this.eTag = eTag;
			this.lastModified = lastModified;
		}
	}

	/**
	 * Takes a snapshot of the service's current etag and last-modified strings.
	 */
	private MappingMetaData getCurrentMetadata() throws Exception {
		String currentEtag = getJPIMappingService().getMappingsEtag();
		String currentLastModified = getJPIMappingService().getMappingsLastModified();
		return new MappingMetaData(currentEtag, currentLastModified);
	}

	// Make sure the etag and last modified time has changed since the metaDataHistory entries
	private void assertMetadataChanged(List<MappingMetaData> metaDataHistory, MappingMetaData currentMetaData) throws Exception {
		// The current etag and last-modified must differ from those of every past entry. The
		// current etag must also be non-null here, because the quote check calls startsWith on it.
		assertNotNull(currentMetaData);
		for (MappingMetaData pastMetaData : metaDataHistory) {
			assertNotEquals(pastMetaData.eTag, currentMetaData.eTag);
			assertETagStartsAndEndsWithQuote(currentMetaData.eTag);
			assertNotEquals(pastMetaData.lastModified, currentMetaData.lastModified);
		}
	}

	private void assertInitialMetadata(MappingMetaData currentMetaData) throws Exception {
		// If mappings exist, both values must be set and the etag must be quoted; otherwise both
		// must be null.
		if (getJPIMappingService().hasMappings()) {
			// these values should be non-null
			assertNotNull(currentMetaData.eTag);
			assertETagStartsAndEndsWithQuote(currentMetaData.eTag);
			assertNotNull(currentMetaData.lastModified);
		} else {
			// these values should be null
			assertNull(currentMetaData.eTag);
			assertNull(currentMetaData.lastModified);
		}
	}

	/**
	 * The etag must begin and end with a double quote character, the quoted form HTTP ETag headers
	 * use.
	 */
	private void assertETagStartsAndEndsWithQuote(String eTag) {
		assertTrue(eTag.startsWith("\""));
		assertTrue(eTag.endsWith("\""));
	}

	// Item tests (annotated with some type of URI (meaning either URN or URL) field) ...
	public void testMapping_fetchSaveUpdateSimpleItem() throws Exception {
		// Together with the three methods below, runs one scenario under all four combinations of
		// cache bypass and in-transaction save.
		doTestMapping_fetchSaveUpdateSimpleItem(false, false);
	}

	public void testMapping_fetchSaveUpdateSimpleItemBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItem(true, false);
	}

	public void testMapping_fetchSaveUpdateSimpleItemSaveItemInTxn() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItem(false, true);
	}

	public void testMapping_fetchSaveUpdateSimpleItemSaveItemInTxnBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItem(true, true);
	}

	/**
	 * Saves an item holding mapping A's URL and checks that the fetch returns the URL while the
	 * column holds A's jpi. It then points the item at mapping B and checks both again.
	 */
	private void doTestMapping_fetchSaveUpdateSimpleItem(boolean bypassCache, boolean isSaveItemInTxn) throws Exception {
		JPIMapping mappingA = createMapping();
		JPIMapping mappingB = createMapping();

		JPISimpleItem fetchedItem = null;
		try {
			// Save 1st item ..
			JPISimpleItem itemToSave = createJPISimpleItem(mappingA.getUrl());
			// With isSaveItemInTxn true, the save runs inside a transaction. The fetch that
			// follows must see the URL form either way.
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchJPISimpleItem(mappingA.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(mappingA.getUrl(), fetchedItem.getUri());

			// Fetch (directly from the database) item ...
			String dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
			// getDbUriValueForItem reads the named column as stored. The column must hold the jpi
			// even though the item's getter returns the URL.
			assertEquals(mappingA.getJpi(), dbUriValue);

			// Update 1st item (so that it points to the other mapped URL) ...
			itemToSave = (JPISimpleItem) fetchedItem.getWorkingCopy();
			// The change is made on a working copy of the fetched item and saved as its next
			// state. On that save, the new URL must be stored as B's jpi.
			itemToSave.setUri(mappingB.getUrl());
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (again) item ...
			fetchedItem = fetchJPISimpleItem(mappingB.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(mappingB.getUrl(), fetchedItem.getUri());

			// Fetch (directly from the database) item ...
			dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
			assertEquals(mappingB.getJpi(), dbUriValue);
		} finally {
			// cleanup
			if (fetchedItem != null) {
				// Both saves act on the same item, so deleting the last fetched copy removes it.
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}

	public void testMapping_fetchSaveUpdateSimpleItemSmallString() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemSmallString(false, false);
	}

	public void testMapping_fetchSaveUpdateSimpleItemSmallStringBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemSmallString(true, false);
	}

	public void testMapping_fetchSaveUpdateSimpleItemSmallStringSaveItemInTxn() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemSmallString(false, true);
	}

	public void testMapping_fetchSaveUpdateSimpleItemSmallStringSaveItemInTxnBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemSmallString(true, true);
	}

	/**
	 * Same scenario as the simple item test, run on the type whose URI field has the small string
	 * size.
	 */
	private void doTestMapping_fetchSaveUpdateSimpleItemSmallString(boolean bypassCache, boolean isSaveItemInTxn) throws Exception {
		JPIMapping mappingA = createMapping();
		JPIMapping mappingB = createMapping();

		JPISimpleItemSmallString fetchedItem = null;
		try {
			// Save 1st item ..
			JPISimpleItemSmallString itemToSave = createJPISimpleItemSmallString(mappingA.getUrl());
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchJPISimpleItemSmallString(mappingA.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(mappingA.getUrl(), fetchedItem.getUri());

			// Fetch (directly from the database) item ...
			String dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
			assertEquals(mappingA.getJpi(), dbUriValue);

			// Update 1st item (so that it points to the other mapped URL) ...
			itemToSave = (JPISimpleItemSmallString) fetchedItem.getWorkingCopy();
			itemToSave.setUri(mappingB.getUrl());
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (again) item ...
			fetchedItem = fetchJPISimpleItemSmallString(mappingB.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(mappingB.getUrl(), fetchedItem.getUri());

			// Fetch (directly from the database) item ...
			dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
			assertEquals(mappingB.getJpi(), dbUriValue);
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithMultipleURLs() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithMultipleURLs(false, false);
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithMultipleURLsBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithMultipleURLs(true, false);
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithMultipleURLsSaveItemInTxn() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithMultipleURLs(false, true);
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithMultipleURLsSaveItemInTxnBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithMultipleURLs(true, true);
	}

	/**
	 * Uses four mappings so the two URI fields can be repointed separately. First uri1 moves from
	 * A to C while uri2 stays on B, then uri2 moves to D. After each save, both columns are
	 * checked for the matching jpi.
	 */
	private void doTestMapping_fetchSaveUpdateSimpleItemWithMultipleURLs(boolean bypassCache, boolean isSaveItemInTxn)
			throws Exception {
		JPIMapping mappingA = createMapping();
		JPIMapping mappingB = createMapping();
		JPIMapping mappingC = createMapping();
		JPIMapping mappingD = createMapping();

		JPISimpleItemWithTwoURLs fetchedItem = null;
		try {
			// Save 1st item ...
			JPISimpleItemWithTwoURLs itemToSave = createJPISimpleItemWithMultipleURLs(mappingA.getUrl(), mappingB.getUrl());
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchJPISimpleItemWithMultipleURLs(mappingA.getUrl(), mappingB.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(mappingA.getUrl(), fetchedItem.getUri1());
			assertEquals(mappingB.getUrl(), fetchedItem.getUri2());

			// Each URI field has its own column, named uri1 and uri2.
			String dbUriValue = getDbUriValueForItem(fetchedItem, "uri1");
			assertEquals(mappingA.getJpi(), dbUriValue);

			dbUriValue = getDbUriValueForItem(fetchedItem, "uri2");
			assertEquals(mappingB.getJpi(), dbUriValue);

			// Update 1st item (so that it points to the other mapped URL) ...
			itemToSave = (JPISimpleItemWithTwoURLs) fetchedItem.getWorkingCopy();
			itemToSave.setUri1(mappingC.getUrl());
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (again) item ...
			fetchedItem = fetchJPISimpleItemWithMultipleURLs(mappingC.getUrl(), mappingB.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(mappingC.getUrl(), fetchedItem.getUri1());
			assertEquals(mappingB.getUrl(), fetchedItem.getUri2());

			// Fetch (directly from the database) item ...
			dbUriValue = getDbUriValueForItem(fetchedItem, "uri1");
			assertEquals(mappingC.getJpi(), dbUriValue);

			dbUriValue = getDbUriValueForItem(fetchedItem, "uri2");
			// uri2 was not edited in this save but must still hold B's jpi after uri1 changed.
			assertEquals(mappingB.getJpi(), dbUriValue);

			// Update 1st item (so that it points to the other mapped URL) ...
			itemToSave = (JPISimpleItemWithTwoURLs) fetchedItem.getWorkingCopy();
			itemToSave.setUri2(mappingD.getUrl());
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (again) item ...
			fetchedItem = fetchJPISimpleItemWithMultipleURLs(mappingC.getUrl(), mappingD.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(mappingC.getUrl(), fetchedItem.getUri1());
			assertEquals(mappingD.getUrl(), fetchedItem.getUri2());

			// Fetch (directly from the database) item ...
			dbUriValue = getDbUriValueForItem(fetchedItem, "uri1");
			assertEquals(mappingC.getJpi(), dbUriValue);

			dbUriValue = getDbUriValueForItem(fetchedItem, "uri2");
			assertEquals(mappingD.getJpi(), dbUriValue);

		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}
	

	/**
	 * Clears the store, then records a chain of three renames, jpi to url1, url1 to url2 and url2
	 * to url3, each with its own event id. After each rename, getLastProcessedMappingEventId must
	 * return the event id just used, and it must return null while the store is empty.
	 */
	public void testMappingWithEventId_SingleMapping() throws Exception {
		String jpi = getRandomHostPublicUri();
		String url1 = getRandomHostPublicUri();
		String url2 = getRandomHostPublicUri();
		String url3 = getRandomHostPublicUri();

		UUID eventId1 = getRandomMappingEventId();
		UUID eventId2 = getRandomMappingEventId();
		UUID eventId3 = getRandomMappingEventId();

		UUID lastMappingEventId = null;

		clearMappings();
		lastMappingEventId = getInternalJPIMappingService().getLastProcessedMappingEventId();
		assertEquals(null, lastMappingEventId);

		doCreateMapping(jpi, url1, eventId1);
		lastMappingEventId = getInternalJPIMappingService().getLastProcessedMappingEventId();
		assertEquals(eventId1, lastMappingEventId);

		doCreateMapping(url1, url2, eventId2);
		lastMappingEventId = getInternalJPIMappingService().getLastProcessedMappingEventId();
		assertEquals(eventId2, lastMappingEventId);

		doCreateMapping(url2, url3, eventId3);
		lastMappingEventId = getInternalJPIMappingService().getLastProcessedMappingEventId();
		assertEquals(eventId3, lastMappingEventId);

	}

	/**
	 * The last processed event id must equal the one on the most recently created mapping. It must
	 * become null once the store is cleared.
	 */
	public void testMappingWithEventId_MultipleMappings() throws Exception {
		int numMappings = 5;
		List<JPIMapping> mappings = new ArrayList<>(numMappings);
		for (int i = 0; i < numMappings; i++) {
			JPIMapping mapping = createMapping();
			mappings.add(mapping);
		}

		UUID expectedLastMappingEventId = mappings.get(numMappings - 1).getMappingEventId();
		UUID actualLastMappingEventId = getInternalJPIMappingService().getLastProcessedMappingEventId();
		assertEquals(expectedLastMappingEventId, actualLastMappingEventId);

		clearMappings();
		actualLastMappingEventId = getInternalJPIMappingService().getLastProcessedMappingEventId();
		assertEquals(null, actualLastMappingEventId);
	}

	public void testMapping_fetchSaveUpdateAuditable() throws Exception {
		doTestMapping_fetchSaveUpdateAuditable(false, false);
	}

	public void testMapping_fetchSaveUpdateAuditableBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateAuditable(true, false);
	}

	public void testMapping_fetchSaveUpdateAuditableSaveItemInTxn() throws Exception {
		doTestMapping_fetchSaveUpdateAuditable(false, true);
	}

	public void testMapping_fetchSaveUpdateAuditableSaveItemInTxnBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateAuditable(true, true);
	}

	/**
	 * Same scenario as the simple item test, run on the JPIAuditable type.
	 */
	private void doTestMapping_fetchSaveUpdateAuditable(boolean bypassCache, boolean isSaveItemInTxn) throws Exception {
		JPIMapping mappingA = createMapping();
		JPIMapping mappingB = createMapping();

		JPIAuditable fetchedItem = null;
		try {
			// Create 1st item ..
			JPIAuditable itemToSave = createJPIAuditable(mappingA.getUrl());

			// Save 1st item ...
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchJPIAuditable(mappingA.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(mappingA.getUrl(), fetchedItem.getUri());

			// Fetch (directly from the database) item ...
			String dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
			assertEquals(mappingA.getJpi(), dbUriValue);

			// Update 1st item (so that it points to the other mapped URL) ...
			itemToSave = (JPIAuditable) fetchedItem.getWorkingCopy();
			itemToSave.setUri(mappingB.getUrl());
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (again) item ...
			fetchedItem = fetchJPIAuditable(mappingB.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(mappingB.getUrl(), fetchedItem.getUri());

			// Fetch (directly from the database) item ...
			dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
			assertEquals(mappingB.getJpi(), dbUriValue);
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}

	public void testMapping_fetchSaveUpdateAuditableSmallString() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableSmallString(false, false);
	}

	public void testMapping_fetchSaveUpdateAuditableBypassCacheSmallString() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableSmallString(true, false);
	}

	public void testMapping_fetchSaveUpdateAuditableSaveItemInTxnSmallString() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableSmallString(false, true);
	}

	public void testMapping_fetchSaveUpdateAuditableSaveItemInTxnBypassCacheSmallString() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableSmallString(true, true);
	}

	/**
	 * Auditable item type with the small string URI field.
	 */
	private void doTestMapping_fetchSaveUpdateAuditableSmallString(boolean bypassCache, boolean isSaveItemInTxn)
			throws Exception {
		JPIMapping mappingA = createMapping();
		JPIMapping mappingB = createMapping();

		JPIAuditableSmallString fetchedItem = null;
		try {
			// Save 1st item ..
			JPIAuditableSmallString itemToSave = createJPIAuditableSmallString(mappingA.getUrl());
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchJPIAuditableSmallString(mappingA.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(mappingA.getUrl(), fetchedItem.getUri());

			// Fetch (directly from the database) item ...
			String dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
			assertEquals(mappingA.getJpi(), dbUriValue);

			// Update 1st item (so that it points to the other mapped URL) ...
			itemToSave = (JPIAuditableSmallString) fetchedItem.getWorkingCopy();
			itemToSave.setUri(mappingB.getUrl());
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (again) item ...
			fetchedItem = fetchJPIAuditableSmallString(mappingB.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(mappingB.getUrl(), fetchedItem.getUri());

			// Fetch (directly from the database) item ...
			dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
			assertEquals(mappingB.getJpi(), dbUriValue);
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}

	/**
	 * The flags are (bypass cache, rewrite). No cached no-rewrite variant exists, because only the
	 * bypass-cache fetch accepts a rewrite flag.
	 */
	public void testMapping_updateState() throws Exception {
		doTestMapping_updateState(false, true); // cache, rewrite
	}

	public void testMapping_updateStateBypassCacheRewrite() throws Exception {
		doTestMapping_updateState(true, true); // bypass cache, rewrite
	}

	public void testMapping_updateStateBypassCacheNoRewrite() throws Exception {
		doTestMapping_updateState(true, false); // bypass cache, no rewrite
	}

	/**
	 * Builds an item with five states, overwrites each earlier state in place with updateState,
	 * and checks what a fetch of that state returns.
	 */
	private void doTestMapping_updateState(boolean isBypassCache, boolean isRewrite) throws Exception {
		int chainLength = 5;
		List<String> originalValues = new ArrayList<>(chainLength);
		List<JPIMapping> mappings = new ArrayList<>(chainLength);
		List<JPIAuditable> originalItemStateHistory = new ArrayList<>(chainLength);

		// originalValues are random hosts that are never mapped. The five mappings are created
		// separately and are used only in the update phase.
		for (int i = 0; i < chainLength; i++) {
			String originalValue = getRandomHostPublicUri();
			originalValues.add(originalValue);
			JPIMapping mapping = createMapping();
			mappings.add(mapping);
		}

		try {
			// saved state
			JPIAuditable savedItem = null;
			for (int j = 0; j < chainLength; j++) {
				// create the saved item
				JPIAuditable itemToSave = null;
				// The first pass creates the item. Later passes edit a working copy of the last
				// saved state, so each pass adds exactly one state.
				if (savedItem == null) {
					itemToSave = createJPIAuditable(originalValues.get(0));
				} else {
					itemToSave = (JPIAuditable) savedItem.getWorkingCopy();
				}

				itemToSave.setUri(originalValues.get(j));
				savedItem = (JPIAuditable) getUnlockedRepositoryItemService().saveItem(itemToSave);

				IAuditableHandle[] allFetchedStates = getRepoItemService().fetchAllStates(savedItem);
				// After pass j the item has j + 1 states; for example, 3 after the third save.
				assertEquals(j + 1, allFetchedStates.length);

				IAuditable fetchedState = getRepoItemService().fetchState(savedItem, IRepositoryItemService.COMPLETE);
				assertNotNull(fetchedState);
				// The recorded states become the targets of updateState below, with index 0 the
				// oldest.
				originalItemStateHistory.add((JPIAuditable) fetchedState);
			}

			// now lets try updating with different states
			// from earliest to most recent
			for (int k = 0; k < chainLength; k++) {
				// State k receives mapping k's URL. With rewrite, the fetch turns the stored jpi
				// back into that URL. Without rewrite, the raw stored value comes back, which
				// shows that updateState stored the jpi form.
				JPIAuditable state = originalItemStateHistory.get(k);
				JPIMapping mapping = mappings.get(k);

				// this is the value that we expect to get back after an update and then a fetch
				final String expectedValue = (isRewrite) ? mapping.getUrl() : mapping.getJpi();

				// generate a working copy
				JPIAuditable workingCopy = (JPIAuditable) state.getWorkingCopy();
				// change the URL
				String url = mapping.getUrl();
				workingCopy.setUri(url);

				// Now update the outdated state with the workingCopy
				getService(IInternalRepositoryItemService.class).updateState(state, workingCopy);

				// The bypass path fetches through a transaction's data mediator so the rewrite
				// flag can be passed. The normal state fetch is used only with rewrite on.
				if (isBypassCache) {
					// look for the expected value
					getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<Object>() {
						@Override
						public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
							// The third argument is the rewrite flag. With false, the stored jpi
							// is returned untranslated.
							IAuditable fetchedState = (IAuditable) txMediator.fetchStateBypassCache(state,
									IRepositoryItemService.COMPLETE, isRewrite);
							String value = ((JPIAuditable) fetchedState).getUri();
							assertEquals(expectedValue, value);
							return null;
						}
					});
				} else {
					IAuditable fetchedState = getRepoItemService().fetchState(state, IRepositoryItemService.COMPLETE);
					String value = ((JPIAuditable) fetchedState).getUri();
					assertEquals(expectedValue, value);
				}
			}
		} finally {
			// One delete through the first recorded state is the cleanup for the whole item.
			if (!originalItemStateHistory.isEmpty()) {
				getUnlockedRepositoryItemService().deleteItem(originalItemStateHistory.get(0));
			}
		}
	}

	public void testMapping_fetchSaveUpdateEmbeddedURLs() throws Exception {
		doTestMapping_fetchSaveUpdateEmbeddedURLs(false, false);
	}

	public void testMapping_fetchSaveUpdateEmbeddedURLsBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateEmbeddedURLs(true, false);
	}

	public void testMapping_fetchSaveUpdateEmbeddedURLsSaveItemInTxn() throws Exception {
		doTestMapping_fetchSaveUpdateEmbeddedURLs(false, true);
	}

	public void testMapping_fetchSaveUpdateEmbeddedURLsSaveItemInTxnBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateEmbeddedURLs(true, true);
	}

	/**
	 * Checks URLs embedded inside text rather than whole-field URIs. getEmbeddedURLText wraps a
	 * URL in surrounding text. The fetch must return the text with the URL, while the column holds
	 * the same text with the jpi in its place.
	 */
	private void doTestMapping_fetchSaveUpdateEmbeddedURLs(boolean bypassCache, boolean isSaveItemInTxn) throws Exception {
		JPIMapping mappingA = createMapping();
		JPIMapping mappingB = createMapping();

		String embeddedJPIText = getEmbeddedURLText(mappingA.getJpi());
		String embeddedURLText = getEmbeddedURLText(mappingA.getUrl());

		String embeddedJPIText2 = getEmbeddedURLText(mappingB.getJpi());
		String embeddedURLText2 = getEmbeddedURLText(mappingB.getUrl());

		JPIEmbeddedURLItem fetchedItem = null;
		try {
			// Save 1st item (text item with embedded non-jpis url)
			JPIEmbeddedURLItem itemToSave = createJPIEmbeddedURLItem(embeddedURLText);
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchJPIEmbeddedURLItem(embeddedJPIText, bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(embeddedURLText, fetchedItem.getTextWithEmbeddedURLs());

			// Fetch (directly from the database) item ...
			String dbUriValue = getDbUriValueForItem(fetchedItem, "textWithEmbeddedURLs");
			assertEquals(embeddedJPIText, dbUriValue);

			// Update 1st item (so that it points to the other mapped URL) ...
			itemToSave = (JPIEmbeddedURLItem) fetchedItem.getWorkingCopy();
			itemToSave.setTextWithEmbeddedURLs(embeddedURLText2);
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (again) item ...
			fetchedItem = fetchJPIEmbeddedURLItem(embeddedJPIText2, bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(embeddedURLText2, fetchedItem.getTextWithEmbeddedURLs());

			// Fetch (directly from the database) item ...
			dbUriValue = getDbUriValueForItem(fetchedItem, "textWithEmbeddedURLs");
			assertEquals(embeddedJPIText2, dbUriValue);
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}

	public void testMapping_fetchSaveUpdateInheritedURL() throws Exception {
		doTestMapping_fetchSaveUpdateInheritedURL(false, false);
	}

	public void testMapping_fetchSaveUpdateInheritedURLBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateInheritedURL(true, false);
	}

	public void testMapping_fetchSaveUpdateInheritedURLSaveItemInTxn() throws Exception {
		doTestMapping_fetchSaveUpdateInheritedURL(false, true);
	}

	public void testMapping_fetchSaveUpdateInheritedURLSaveItemInTxnBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateInheritedURL(true, true);
	}

	/**
	 * Same scenario as the auditable test, run on the JPIAuditableInherited type.
	 */
	private void doTestMapping_fetchSaveUpdateInheritedURL(boolean bypassCache, boolean isSaveItemInTxn) throws Exception {
		JPIMapping mappingA = createMapping();
		JPIMapping mappingB = createMapping();

		JPIAuditableInherited fetchedItem = null;
		try {
			// Create 1st item ..
			JPIAuditableInherited itemToSave = createJPIAuditableInherited(mappingA.getUrl());

			// Save 1st item ...
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchJPIAuditableInherited(mappingA.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(mappingA.getUrl(), fetchedItem.getUri());

			// Fetch (directly from the database) item ...
			String dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
			assertEquals(mappingA.getJpi(), dbUriValue);

			// Update 1st item (so that it points to the other mapped URL) ...
			itemToSave = (JPIAuditableInherited) fetchedItem.getWorkingCopy();
			itemToSave.setUri(mappingB.getUrl());
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (again) item ...
			fetchedItem = fetchJPIAuditableInherited(mappingB.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(mappingB.getUrl(), fetchedItem.getUri());

			// Fetch (directly from the database) item ...
			dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
			assertEquals(mappingB.getJpi(), dbUriValue);
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithHelper() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithHelper(false, false);
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithHelperBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithHelper(true, false);
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithHelperSaveItemInTxn() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithHelper(false, true);
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithHelperSaveItemInTxnBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithHelper(true, true);
	}

	/**
	 * The URI sits in a helper object held by the item. getDbUriValueForItem takes the dotted path
	 * jpiHelper.uri to read that helper's column.
	 */
	private void doTestMapping_fetchSaveUpdateSimpleItemWithHelper(boolean bypassCache, boolean isSaveItemInTxn) throws Exception {
		JPIMapping mappingA = createMapping();
		JPIMapping mappingB = createMapping();

		JPISimpleItemWithHelper fetchedItem = null;
		try {
			// Create 1st item ..
			JPISimpleItemWithHelper itemToSave = createJPISimpleItemWithHelper(mappingA.getUrl());

			// Save 1st item ...
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchJPISimpleItemWithHelper(mappingA.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			JPIHelper helper = fetchedItem.getJpiHelper();
			assertNotNull(helper);

			assertEquals(mappingA.getUrl(), helper.getUri());

			// Fetch (directly from the database) item's helper ...

			String dbUriValue = getDbUriValueForItem(fetchedItem, "jpiHelper.uri");
			assertEquals(mappingA.getJpi(), dbUriValue);

			// Update 1st item's helper(so that it points to the other mapped URL) ...
			itemToSave = (JPISimpleItemWithHelper) fetchedItem.getWorkingCopy();
			// Only the helper's URI changes, and the save must still store the nested value as B's
			// jpi.
			itemToSave.getJpiHelper().setUri(mappingB.getUrl());
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (again) item ...
			fetchedItem = fetchJPISimpleItemWithHelper(mappingB.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			helper = fetchedItem.getJpiHelper();
			assertNotNull(helper);
			assertEquals(mappingB.getUrl(), helper.getUri());

			// Fetch (directly from the database) item's helper ...
			dbUriValue = getDbUriValueForItem(fetchedItem, "jpiHelper.uri");
			assertEquals(mappingB.getJpi(), dbUriValue);
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithHelperSmallString() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithHelperSmallString(false, false);
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithHelperSmallStringBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithHelperSmallString(true, false);
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithHelperSmallStringSaveItemInTxn() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithHelperSmallString(false, true);
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithHelperSmallStringSaveItemInTxnBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithHelperSmallString(true, true);
	}

	/**
	 * Helper variant using the small string URI field.
	 */
	private void doTestMapping_fetchSaveUpdateSimpleItemWithHelperSmallString(boolean bypassCache, boolean isSaveItemInTxn)
			throws Exception {
		JPIMapping mappingA = createMapping();
		JPIMapping mappingB = createMapping();

		JPISimpleItemWithHelperSmallString fetchedItem = null;
		try {
			// Create 1st item ..
			JPISimpleItemWithHelperSmallString itemToSave = createJPISimpleItemWithHelperSmallString(mappingA.getUrl());

			// Save 1st item ...
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchJPISimpleItemWithHelperSmallString(mappingA.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			JPIHelperSmallString helper = fetchedItem.getJpiHelper();
			assertNotNull(helper);

			assertEquals(mappingA.getUrl(), helper.getUri());

			// Fetch (directly from the database) item's helper ...

			String dbUriValue = getDbUriValueForItem(fetchedItem, "jpiHelper.uri");
			assertEquals(mappingA.getJpi(), dbUriValue);

			// Update 1st item's helper(so that it points to the other mapped URL) ...
			itemToSave = (JPISimpleItemWithHelperSmallString) fetchedItem.getWorkingCopy();
			itemToSave.getJpiHelper().setUri(mappingB.getUrl());
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (again) item ...
			fetchedItem = fetchJPISimpleItemWithHelperSmallString(mappingB.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			helper = fetchedItem.getJpiHelper();
			assertNotNull(helper);
			assertEquals(mappingB.getUrl(), helper.getUri());

			// Fetch (directly from the database) item's helper ...
			dbUriValue = getDbUriValueForItem(fetchedItem, "jpiHelper.uri");
			assertEquals(mappingB.getJpi(), dbUriValue);
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}

	// helper with a content field
	public void testMapping_fetchSaveUpdateSimpleItemWithHelperAndContent() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithHelperAndContent(false, false);
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithHelperAndContentBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithHelperAndContent(true, false);
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithHelperAndContentSaveItemInTxn() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithHelperAndContent(false, true);
	}

	public void testMapping_fetchSaveUpdateSimpleItemWithHelperAndContentSaveItemInTxnBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItemWithHelperAndContent(true, true);
	}

	/**
	 * Stores content whose text is mapping A's URL through ContentServiceMapper, which saves the
	 * jpi form, and attaches that content to the helper.
	 */
	private void doTestMapping_fetchSaveUpdateSimpleItemWithHelperAndContent(boolean bypassCache, boolean isSaveItemInTxn)
			throws Exception {
		JPIMapping mappingA = createMapping();

		JPISimpleItemWithHelper fetchedItem = null;
		try {
			// get some test content
			String contentString = mappingA.getUrl();
			IContent content = contentServiceMapper.storeContent(contentString);

			// Create 1st item with content and mapped url in the helper..
			JPISimpleItemWithHelper itemToSave = createJPISimpleItemWithHelper(mappingA.getUrl(), content);

			// Save 1st item ...
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchJPISimpleItemWithHelper(mappingA.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			JPIHelper helper = fetchedItem.getJpiHelper();
			assertNotNull(helper);
			assertEquals(mappingA.getUrl(), helper.getUri());
			
			// Retrieval must give the URL again. ContentServiceMapper does that conversion, not
			// the content service.
			contentString = contentServiceMapper.retrieveContent(helper.getContent());
			assertEquals(mappingA.getUrl(), contentString);
			
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}

	public void testMapping_fetchSaveUpdateAuditableItemWithHelper() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableItemWithHelper(false, false);
	}

	public void testMapping_fetchSaveUpdateAuditableItemWithHelperBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableItemWithHelper(true, false);
	}

	public void testMapping_fetchSaveUpdateAuditableItemWithHelperSaveItemInTxn() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableItemWithHelper(false, true);
	}

	public void testMapping_fetchSaveUpdateAuditableItemWithHelperSaveItemInTxnBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableItemWithHelper(true, true);
	}

	/**
	 * Helper scenario on an auditable item: the helper's URI moves from A to B, and the nested
	 * column is checked after each save.
	 */
	private void doTestMapping_fetchSaveUpdateAuditableItemWithHelper(boolean bypassCache, boolean isSaveItemInTxn)
			throws Exception {
		JPIMapping mappingA = createMapping();
		JPIMapping mappingB = createMapping();

		JPIAuditableWithHelper fetchedItem = null;
		try {
			// Create 1st item ...
			JPIAuditableWithHelper itemToSave = createJPIAuditableWithHelper(mappingA.getUrl());

			// Save 1st item ...
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchJPIAuditableWithHelper(mappingA.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			JPIHelper helper = fetchedItem.getJpiHelper();
			assertNotNull(helper);

			assertEquals(mappingA.getUrl(), helper.getUri());

			// Fetch (directly from the database) item's helper ...
			String dbUriValue = getDbUriValueForItem(fetchedItem, "jpiHelper.uri");
			assertEquals(mappingA.getJpi(), dbUriValue);

			// Update 1st item's helper (so that it points to the other mapped URL) ...
			itemToSave = (JPIAuditableWithHelper) fetchedItem.getWorkingCopy();
			itemToSave.getJpiHelper().setUri(mappingB.getUrl());
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (again) item ...
			fetchedItem = fetchJPIAuditableWithHelper(mappingB.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			helper = fetchedItem.getJpiHelper();
			assertNotNull(helper);
			assertEquals(mappingB.getUrl(), helper.getUri());

			// Fetch (directly from the database) item's helper ...
			dbUriValue = getDbUriValueForItem(fetchedItem, "jpiHelper.uri");
			assertEquals(mappingB.getJpi(), dbUriValue);
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}

	public void testMapping_fetchSaveUpdateAuditableItemWithHelperSmallString() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableItemWithHelperSmallString(false, false);
	}

	public void testMapping_fetchSaveUpdateAuditableItemWithHelperSmallStringBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableItemWithHelperSmallString(true, false);
	}

	public void testMapping_fetchSaveUpdateAuditableItemWithHelperSmallStringSaveItemInTxn() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableItemWithHelperSmallString(false, true);
	}

	public void testMapping_fetchSaveUpdateAuditableItemWithHelperSmallStringSaveItemInTxnBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableItemWithHelperSmallString(true, true);
	}

	/**
	 * Auditable helper scenario using the small string URI field.
	 */
	private void doTestMapping_fetchSaveUpdateAuditableItemWithHelperSmallString(boolean bypassCache, boolean isSaveItemInTxn)
			throws Exception {
		JPIMapping mappingA = createMapping();
		JPIMapping mappingB = createMapping();

		JPIAuditableWithHelperSmallString fetchedItem = null;
		try {
			// Create 1st item ...
			JPIAuditableWithHelperSmallString itemToSave = createJPIAuditableWithHelperSmallString(mappingA.getUrl());

			// Save 1st item ...
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchJPIAuditableWithHelperSmallString(mappingA.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			JPIHelperSmallString helper = fetchedItem.getJpiHelper();
			assertNotNull(helper);

			assertEquals(mappingA.getUrl(), helper.getUri());

			// Fetch (directly from the database) item's helper ...
			String dbUriValue = getDbUriValueForItem(fetchedItem, "jpiHelper.uri");
			assertEquals(mappingA.getJpi(), dbUriValue);

			// Update 1st item's helper (so that it points to the other mapped URL) ...
			itemToSave = (JPIAuditableWithHelperSmallString) fetchedItem.getWorkingCopy();
			itemToSave.getJpiHelper().setUri(mappingB.getUrl());
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (again) item ...
			fetchedItem = fetchJPIAuditableWithHelperSmallString(mappingB.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			helper = fetchedItem.getJpiHelper();
			assertNotNull(helper);
			assertEquals(mappingB.getUrl(), helper.getUri());

			// Fetch (directly from the database) item's helper ...
			dbUriValue = getDbUriValueForItem(fetchedItem, "jpiHelper.uri");
			assertEquals(mappingB.getJpi(), dbUriValue);
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}

	public void testMapping_fetchSaveUpdateAuditableItemWithHelperList() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableItemWithHelperList(false, false);
	}

	public void testMapping_fetchSaveUpdateAuditableItemWithHelperListBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableItemWithHelperList(true, false);
	}

	public void testMapping_fetchSaveUpdateAuditableItemWithHelperListSaveItemInTxn() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableItemWithHelperList(false, true);
	}

	public void testMapping_fetchSaveUpdateAuditableItemWithHelperListSaveItemInTxnBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableItemWithHelperList(true, true);
	}

	/**
	 * The item has its own uri plus a list of three helpers: two holding mapped URLs and one
	 * holding an unmapped URL. The update moves the item to mapping B and changes only the helper
	 * holding A1 to B1. The other two helpers must stay as they were.
	 */
	private void doTestMapping_fetchSaveUpdateAuditableItemWithHelperList(boolean bypassCache, boolean isSaveItemInTxn)
			throws Exception {
		JPIMapping mappingA = createMapping();
		JPIMapping mappingA1 = createMapping();
		JPIMapping mappingA2 = createMapping();
		// urlForHelper has no mapping, so it must be stored and returned as it is.
		String urlForHelper = getRandomHostPublicUri();
		JPIMapping mappingB = createMapping();
		JPIMapping mappingB1 = createMapping();

		JPIAuditableWithHelperList fetchedItem = null;
		try {
			// Create 1st item ...
			List<String> urlsForHelper = new ArrayList<>(2);
			urlsForHelper.add(mappingA1.getUrl());
			urlsForHelper.add(mappingA2.getUrl());
			urlsForHelper.add(urlForHelper);
			JPIAuditableWithHelperList itemToSave = createJPIAuditableWithHelperList(mappingA.getUrl(), urlsForHelper);

			// Save 1st item ...
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchJPIAuditableWithHelperList(mappingA1.getUrl(), bypassCache);
			// The item is looked up by a helper's URL, A1, not by its own uri.
			assertNotNull(fetchedItem);
			assertEquals(mappingA.getUrl(), fetchedItem.getUri());

			List<JPIHelper> helpers = fetchedItem.getJpiHelpers();
			assertNotNull(helpers);
			assertTrue("Must have 3 helpers", helpers.size() == 3);
			// Helper order is not assumed. Each flag records that one expected URL was seen among
			// the three helpers.
			boolean found1 = false;
			boolean found2 = false;
			boolean found3 = false;
			for (int i = 0; i < 3; i++) {
				JPIHelper helper = helpers.get(i);
				if (helper.getUri().equals(mappingA1.getUrl())) {
					found1 = true;
				}
				if (helper.getUri().equals(mappingA2.getUrl())) {
					found2 = true;
				}
				if (helper.getUri().equals(urlForHelper)) {
					found3 = true;
				}
			}
			if (!(found1 && found2 && found3)) {
				// we did not find all the uris
				fail("urls in the helpers do not match with the urls in the saved item");
			}

			// Update 1st item's helpers(so that it points to the other mapped URL) ...
			itemToSave = (JPIAuditableWithHelperList) fetchedItem.getWorkingCopy();
			itemToSave.setUri(mappingB.getUrl());
			helpers = itemToSave.getJpiHelpers();
			// Edits the working copy's helper objects in place, matching them by URI because
			// positions are not assumed.
			for (int i = 0; i < 3; i++) {
				JPIHelper helper = helpers.get(i);
				if (helper.getUri().equals(mappingA1.getUrl())) {
					helper.setUri(mappingB1.getUrl());
				}
			}
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (again) item ...
			fetchedItem = fetchJPIAuditableWithHelperList(mappingB1.getUrl(), bypassCache);
			// The lookup now uses B1, which only the edited helper holds.
			assertEquals(mappingB.getUrl(), fetchedItem.getUri());

			helpers = fetchedItem.getJpiHelpers();
			assertNotNull(helpers);
			assertTrue("Must have 3 helpers", helpers.size() == 3);
			found1 = false;
			found2 = false;
			found3 = false;
			for (int i = 0; i < 3; i++) {
				JPIHelper helper = helpers.get(i);
				if (helper.getUri().equals(mappingB1.getUrl())) {
					found1 = true;
				}
				if (helper.getUri().equals(mappingA2.getUrl())) {
					found2 = true;
				}
				if (helper.getUri().equals(urlForHelper)) {
					found3 = true;
				}
			}
			if (!(found1 && found2 && found3)) {
				// we did not find all the uris
				fail("urls in the helpers do not match with the urls in the saved item");
			}
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}

	public void testMapping_fetchSaveUpdateAuditableSmallStringItemWithHelperList() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableSmallStringItemWithHelperList(false, false);
	}

	public void testMapping_fetchSaveUpdateAuditableSmallStringItemWithHelperListBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableSmallStringItemWithHelperList(true, false);
	}

	public void testMapping_fetchSaveUpdateAuditableSmallStringItemWithHelperListSaveItemInTxn() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableSmallStringItemWithHelperList(false, true);
	}

	public void testMapping_fetchSaveUpdateAuditableSmallStringItemWithHelperListSaveItemInTxnBypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateAuditableSmallStringItemWithHelperList(true, true);
	}

	/**
	 * Helper-list scenario on the auditable type with small string fields.
	 */
	private void doTestMapping_fetchSaveUpdateAuditableSmallStringItemWithHelperList(boolean bypassCache, boolean isSaveItemInTxn)
			throws Exception {
		JPIMapping mappingA = createMapping();
		JPIMapping mappingA1 = createMapping();
		JPIMapping mappingA2 = createMapping();
		String urlForHelper = getRandomHostPublicUri();
		JPIMapping mappingB = createMapping();
		JPIMapping mappingB1 = createMapping();

		JPIAuditableWithHelperListSmallString fetchedItem = null;
		try {
			// Create 1st item ...
			List<String> urlsForHelper = new ArrayList<>(2);
			urlsForHelper.add(mappingA1.getUrl());
			urlsForHelper.add(mappingA2.getUrl());
			urlsForHelper.add(urlForHelper);
			JPIAuditableWithHelperListSmallString itemToSave = createJPIAuditableWithHelperListSmallString(mappingA.getUrl(),
					urlsForHelper);

			// Save 1st item ...
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchJPIAuditableWithHelperListSmallString(mappingA1.getUrl(), bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(mappingA.getUrl(), fetchedItem.getUri());
			List<JPIHelperSmallString> helpers = fetchedItem.getJpiHelpers();
			assertNotNull(helpers);
			assertTrue("Must have 3 helpers", helpers.size() == 3);
			boolean found1 = false;
			boolean found2 = false;
			boolean found3 = false;
			for (int i = 0; i < 3; i++) {
				JPIHelperSmallString helper = helpers.get(i);
				if (helper.getUri().equals(mappingA1.getUrl())) {
					found1 = true;
				}
				if (helper.getUri().equals(mappingA2.getUrl())) {
					found2 = true;
				}
				if (helper.getUri().equals(urlForHelper)) {
					found3 = true;
				}
			}
			if (!(found1 && found2 && found3)) {
				// we did not find all the uris
				fail("urls in the helpers do not match with the urls in the saved item");
			}

			// Update 1st item's helpers(so that it points to the other mapped URL) ...
			itemToSave = (JPIAuditableWithHelperListSmallString) fetchedItem.getWorkingCopy();
			itemToSave.setUri(mappingB.getUrl());
			helpers = itemToSave.getJpiHelpers();
			for (int i = 0; i < 3; i++) {
				JPIHelperSmallString helper = helpers.get(i);
				if (helper.getUri().equals(mappingA1.getUrl())) {
					helper.setUri(mappingB1.getUrl());
				}
			}
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (again) item ...
			fetchedItem = fetchJPIAuditableWithHelperListSmallString(mappingB1.getUrl(), bypassCache);
			assertEquals(mappingB.getUrl(), fetchedItem.getUri());

			helpers = fetchedItem.getJpiHelpers();
			assertNotNull(helpers);
			assertTrue("Must have 3 helpers", helpers.size() == 3);
			found1 = false;
			found2 = false;
			found3 = false;
			for (int i = 0; i < 3; i++) {
				JPIHelperSmallString helper = helpers.get(i);
				if (helper.getUri().equals(mappingB1.getUrl())) {
					found1 = true;
				}
				if (helper.getUri().equals(mappingA2.getUrl())) {
					found2 = true;
				}
				if (helper.getUri().equals(urlForHelper)) {
					found3 = true;
				}
			}
			if (!(found1 && found2 && found3)) {
				// we did not find all the uris
				fail("urls in the helpers do not match with the urls in the saved item");
			}
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}

	public void testMapping_fetchSaveUpdateAuditableLink() throws Exception {
		doTestMapping_fetchSaveAuditableLink(false, false);
	}

	public void testMapping_fetchSaveUpdateAuditableLinkBypassCache() throws Exception {
		doTestMapping_fetchSaveAuditableLink(true, false);
	}

	public void testMapping_fetchSaveUpdateAuditableLinkSaveItemInTxn() throws Exception {
		doTestMapping_fetchSaveAuditableLink(false, true);
	}

	public void testMapping_fetchSaveUpdateAuditableLinkSaveItemInTxnBypassCache() throws Exception {
		doTestMapping_fetchSaveAuditableLink(true, true);
	}

	/**
	 * Creates a link whose source and target references both use mapping A's URL. After saving,
	 * the fetched references must give back that URL in both the uri and the comment.
	 */
	private void doTestMapping_fetchSaveAuditableLink(boolean bypassCache, boolean isSaveItemInTxn) throws Exception {
		JPIMapping mappingA = createMapping();

		AuditableLink fetchedItem = null;
		Reference sourceRef = null;
		Reference targetRef = null;

		try {
			// Create an auditable link (with source and target uris)
			ILink itemToSave = createLink(mappingA.getUrl(), mappingA.getUrl());

			// Save link ...
			saveItem(itemToSave, isSaveItemInTxn);

			// Fetch (either from the transaction cache or from the item cache) item ...
			fetchedItem = fetchLink(mappingA.getUrl(), bypassCache);

			assertNotNull(fetchedItem);
			sourceRef = (Reference) fetchedItem.getSourceRef();
			targetRef = (Reference) fetchedItem.getSourceRef();
			assertEquals(mappingA.getUrl(), sourceRef.getUri());
			assertEquals(mappingA.getUrl(), sourceRef.getComment()); // the Reference URL and comment are the same

			assertEquals(mappingA.getUrl(), targetRef.getUri());
			assertEquals(mappingA.getUrl(), targetRef.getComment()); // the Reference URL and comment are the same

		} finally {

			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}

	}

	/**
	 * The mapping source ends with the save marker. Saving an item that holds the mapped URL must
	 * throw a TeamRepositoryException.
	 */
	public void testMapping_BadRewriterExtension_Save() throws Exception {
		String oldUrl = getRandomHostPublicUri() + BAD_EXTENSION_EXCEPTION_STRING_SAVE;
		String newUrl = getRandomHostPublicUri();
		JPIMapping mappingA = doCreateMapping(oldUrl, newUrl, getRandomMappingEventId());

		JPISimpleItemBadExtension fetchedItem = null;
		try {
			// Save 1st item should throw an exception ..
			JPISimpleItemBadExtension itemToSave = createJPISimpleItemBadExtension(mappingA.getUrl());
			// When the exception comes, the catch returns and the finally runs with fetchedItem
			// still null, so nothing is deleted.
			getUnlockedRepositoryItemService().saveItem(itemToSave);
			fail("Saving JPISimpleItemBadExtension should throw an exception");
		} catch (TeamRepositoryException e) {
			//expected
			return;
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}

	}

	public void testMapping_BadRewriterExtension_Fetch() throws Exception {
		// The fetch bypasses the cache. The save is expected to succeed, and this fetch is the
		// call expected to throw.
		boolean bypassCache = true;
		String oldUrl = getRandomHostPublicUri() + BAD_EXTENSION_EXCEPTION_STRING_FETCH;
		String newUrl = getRandomHostPublicUri();
		JPIMapping mappingA = doCreateMapping(oldUrl, newUrl, getRandomMappingEventId());

		JPISimpleItemBadExtension fetchedItem = null;
		try {

			// Save 1st item ...
			JPISimpleItemBadExtension itemToSave = createJPISimpleItemBadExtension(mappingA.getUrl());
			getUnlockedRepositoryItemService().saveItem(itemToSave);

			// Fetch should throw an exception ...
			try {
				fetchedItem = fetchJPISimpleItemBadExtension(mappingA.getUrl(), bypassCache);
				fail("Fetching JPISimpleItemBadExtension should throw an exception");
			} catch (TeamRepositoryException e) {
				//expected
			}
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}


	// Builds a random artifact uri padded with 'a's and ending in 'b', maxSize characters long
	private String getPaddedRandomArtifactUri(String serverUri, int maxSize) {
		// Builds serverUri, then /artifact/, then a fresh UUID, pads with 'a' up to maxSize - 1
		// characters and ends with 'b', for exactly maxSize characters. For example, a
		// 60-character base with maxSize 250 gets 189 'a's plus 'b'. If the base already has
		// maxSize - 1 or more characters, no padding is added and the result is the base plus 'b'.
		StringBuffer sb = new StringBuffer();
		sb.append(serverUri);
		sb.append("/artifact/");
		sb.append(UUID.generate().getUuidValue());
		int size = sb.length();
		for (int i=size; i<maxSize -1; i++) {
			sb.append("a");
		} 
		sb.append("b");
		return sb.toString();
	}

	// tests that saving an item whose mapped URL exceeds the storable length fails
	public void testMapping_StringOverflow_Save() throws Exception {
		// Each mapping's source is a random host with an extra trailing 'a', and its target is
		// another random host. An artifact URL padded to exactly the field size on the target side
		// is expected to overflow the field once converted to its jpi form, so the save must
		// throw.
		int rewriterUriSize = SMALL_STRING_SIZE;
		int annotationUriSize = MEDIUM_STRING_SIZE;
		String sourceUrlRewriter = getRandomHostPublicUri() + "a";
		String targetUrlRewriter = getRandomHostPublicUri();
		String sourceUrlAnnotation = getRandomHostPublicUri() + "a";
		String targetUrlAnnotation = getRandomHostPublicUri();
		
		JPIMapping mappingRewriter = doCreateMapping(sourceUrlRewriter, targetUrlRewriter, getRandomMappingEventId());
		JPIMapping mappingAnnotation = doCreateMapping(sourceUrlAnnotation, targetUrlAnnotation, getRandomMappingEventId());

		boolean isSaveItemInTxn = false;

		// test in and out of transaction
		for (int i = 0; i <= 1; i++) {
			// test rewriter overflow
			try {
				String artifactUrl = getPaddedRandomArtifactUri(mappingRewriter.getUrl(), rewriterUriSize);
				// The second argument fills the rewriter field, sized by SMALL_STRING_SIZE, and
				// the first fills the annotation field, sized by MEDIUM_STRING_SIZE. Each case
				// sets only one of the two.
				JPISimpleItemTooLongString itemToSave = createJPISimpleItemTooLongString(null, artifactUrl);
				saveItem(itemToSave, isSaveItemInTxn);
				fail("Saving JPISimpleItemTooLongString should throw an exception");
			} catch (TeamRepositoryException e) {
				//expected
			}

			// test annotation overflow
			try {
				String artifactUrl = getPaddedRandomArtifactUri(mappingAnnotation.getUrl(), annotationUriSize);
				JPISimpleItemTooLongString itemToSave = createJPISimpleItemTooLongString(artifactUrl, null);

				saveItem(itemToSave, isSaveItemInTxn);
				fail("Saving JPISimpleItemTooLongString should throw an exception");
			} catch (TeamRepositoryException e) {
				//expected
			}
			// The first pass saves outside a transaction and the second pass inside one.
			isSaveItemInTxn = true;
		}
	}

	// saving does not throw an exception if an item is saved before a mapping
	// that makes its value too long is introduced, but a fetch does throw an exception
	public void _testMapping_StringOverflow_Fetch() throws Exception {

		// The reverse of the save overflow case: here the target carries the extra 'a'. An item
		// saved under an unmapped source URL fits, and the fetch after the mapping is added is
		// expected to throw when it produces the longer URL.
		int rewriterUriSize = SMALL_STRING_SIZE;
		int annotationUriSize = MEDIUM_STRING_SIZE;
		String sourceUrlRewriter = getRandomHostPublicUri();
		String targetUrlRewriter = getRandomHostPublicUri() + "a";
		String sourceUrlAnnotation = getRandomHostPublicUri();
		String targetUrlAnnotation = getRandomHostPublicUri() + "a";

		// Save 1st item (jpi rewriter field which doesn't match
		// any prefix in the mapping service should save OK ...
		String artifactSourceUrl = getPaddedRandomArtifactUri(sourceUrlRewriter, rewriterUriSize);
		JPISimpleItemTooLongString itemToSave = createJPISimpleItemTooLongString(null, artifactSourceUrl);
		getUnlockedRepositoryItemService().saveItem(itemToSave);

		doCreateMapping(sourceUrlRewriter, targetUrlRewriter, getRandomMappingEventId());
		// fetch should throw exception ...
		try {
			fetchJPISimpleItemTooLongString(itemToSave, null, null, true);
			fail("Fetching JPISimpleItemTooLongString should throw an exception");
		} catch (TeamRepositoryException e) {
			//expected
		}

		// Save 1st item (jpi annotation field which doesn't match
		// any prefix in the mapping service) should save OK ...
		artifactSourceUrl = getPaddedRandomArtifactUri(sourceUrlAnnotation, annotationUriSize);
		itemToSave = createJPISimpleItemTooLongString(artifactSourceUrl, null);
		getUnlockedRepositoryItemService().saveItem(itemToSave);

		// simulate a mapping which yields a too long URL ...
		doCreateMapping(sourceUrlAnnotation, targetUrlAnnotation, getRandomMappingEventId());
		// fetch should throw exception ...
		String artifactTargetUrl = artifactSourceUrl.replace(sourceUrlAnnotation, targetUrlAnnotation);
		try {
			// artifactTargetUrl is the source artifact URL with the annotation host replaced by
			// its longer target form.
			fetchJPISimpleItemTooLongString(itemToSave, artifactTargetUrl, null, true);
			fail("Fetching JPISimpleItemTooLongString should throw an exception");
		} catch (TeamRepositoryException e) {
			//expected
		}

	}

	// server renames must be case sensitive
	public void testMapping_CaseSensitivity() throws Exception {
		// Builds three pairs of mappings that differ only in case. In the first pair the sources
		// differ by case, in the second the targets differ by case, and in the third the new
		// source equals an existing target apart from case. The second mapping of each pair must
		// be rejected.
		String lowerCaseString = "casestring";

		String baseUrl_1 = getRandomHostPublicUri();
		String oldUrl_1 = baseUrl_1 + lowerCaseString;
		String newUrl_1 = getRandomHostPublicUri();

		String oldUrl_2 = baseUrl_1 + lowerCaseString.toUpperCase();
		String newUrl_2 = getRandomHostPublicUri();

		// Simulate a mapping that should succeed first
		doCreateMapping(oldUrl_1, newUrl_1, getRandomMappingEventId());

		// Then a mapping that should fail
		try {
			doCreateMapping(oldUrl_2, newUrl_2, getRandomMappingEventId());
			fail("Creating a mapping with different case sensitive source URLs should fail");
		} catch (TeamRepositoryException e) {
			//expected
		}

		String baseUrl_2 = getRandomHostPublicUri();
		String oldUrl_3 = getRandomHostPublicUri();
		String newUrl_3 = baseUrl_2 + lowerCaseString;

		String oldUrl_4 = getRandomHostPublicUri();
		String newUrl_4 = baseUrl_2 + lowerCaseString.toUpperCase();

		// Simulate a mapping that should succeed first
		doCreateMapping(oldUrl_3, newUrl_3, getRandomMappingEventId());

		// Then a mapping that should fail
		try {
			doCreateMapping(oldUrl_4, newUrl_4, getRandomMappingEventId());
			fail("Creating a mapping with different case sensitive target URLs should fail");
		} catch (TeamRepositoryException e) {
			//expected
		}

		String baseUrl_3 = getRandomHostPublicUri();
		String oldUrl_5 = getRandomHostPublicUri();
		String newUrl_5 = baseUrl_3 + lowerCaseString;

		// oldUrl_6 equals newUrl_5 apart from case, so the new source collides with an existing
		// target.
		String oldUrl_6 = baseUrl_3 + lowerCaseString.toUpperCase();
		String newUrl_6 = getRandomHostPublicUri();

		// Simulate a mapping that should succeed first
		doCreateMapping(oldUrl_5, newUrl_5, getRandomMappingEventId());

		// Then a mapping that should fail
		try {
			doCreateMapping(oldUrl_6, newUrl_6, getRandomMappingEventId());
			fail("Creating a mapping with different case sensitive target URLs should fail");
		} catch (TeamRepositoryException e) {
			//expected
		}
	}

	/**
	 * clearMappings runs first so that the false check does not depend on earlier tests.
	 */
	public void testHasMappings() throws Exception {
		// delete the mappings
		clearMappings();
		assertFalse(getJPIMappingService().hasMappings());

		// add some mappings
		JPIMapping mapping = createMapping();
		validateMapping(mapping);

		// Verify the service sees them
		assertTrue(getJPIMappingService().hasMappings());
	}

	// long mapping tests

	public void testMapping_fetchSaveUpdateSimpleItem_URLGreaterThan900Chars() throws Exception {
		// Only the cache and bypass-cache variants exist, and both save outside a transaction.
		doTestMapping_fetchSaveUpdateSimpleItem_URLGreaterThan900Chars(false, false);
	}

	public void testMapping_fetchSaveUpdateSimpleItem_URLGreaterThan900Chars_BypassCache() throws Exception {
		doTestMapping_fetchSaveUpdateSimpleItem_URLGreaterThan900Chars(true, false);
	}

	public void doTestMapping_fetchSaveUpdateSimpleItem_URLGreaterThan900Chars(boolean bypassCache, boolean isSaveItemInTxn)
			throws Exception {
		JPIMapping mappingA = createMapping();

		JPISimpleItem fetchedItem = null;
		try {
			// Pads the URL to 451 characters, one past MAX_SQL_SERVER_INDEX_LENGTH, then
			// overwrites that URL's jpi in the queryable mapping table. The fetch must still
			// return the full URL, so reading the item is expected not to use that table row.
			String artifactUrl = getPaddedRandomArtifactUri(mappingA.getUrl(), 451);
			JPISimpleItem itemToSave = createJPISimpleItem(artifactUrl);
			saveItem(itemToSave, isSaveItemInTxn);
			// now corrupt the queryable mapping table...
			corruptUrlColumn(artifactUrl);

			fetchedItem = fetchJPISimpleItem(artifactUrl, bypassCache);
			assertNotNull(fetchedItem);
			assertEquals(artifactUrl, fetchedItem.getUri());
		} finally {
			// cleanup
			if (fetchedItem != null) {
				getUnlockedRepositoryItemService().deleteItem(fetchedItem);
			}
		}
	}

	/**
	 * Overwrites the JPI column of the queryable mapping table row for the given URL with a fixed
	 * marker, then prints how many rows hold the marker. It does this only when the database
	 * provider is named SQLSERVER and returns without changes otherwise.
	 */
	protected void corruptUrlColumn(String url) throws TeamRepositoryException {
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);

		if (!cmpms.getDbProvider().getName().equalsIgnoreCase("SQLSERVER")) {
			// the column is only corrupted on SQLSERVER
			return;
		}

		// corrupt the jpi column for the given url
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<Object>() {
			@Override
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
				String sql = "update {REPOSITORY.QUERYABLE_JPI_MAPPING} set {JPI}='corrupt' where {URL}=?";
				// The braces mark logical table and column names. The query rewriter turns them
				// into the database's real names, so each statement is rewritten before it is
				// prepared.
				sql = mediator.getQueryRewriter().rewriteQuery(sql);
				System.out.println(sql);
				// Uses the transaction's own connection so the update runs inside this
				// runInTransaction call. The connection is not closed here.
				Connection conn = mediator.getTxConnection();
				try {
					PreparedStatement ps = conn.prepareStatement(sql);
					try {
						ps.setString(1, url);
						ps.execute();
					} finally {
						ps.close();
					}
					String querySql = "select count(*) from {REPOSITORY.QUERYABLE_JPI_MAPPING} where {JPI}='corrupt'";
					querySql = mediator.getQueryRewriter().rewriteQuery(querySql);
					ps = conn.prepareStatement(querySql);
					try {
						System.out.println(querySql);
						ResultSet rs = ps.executeQuery();
						try {
							// count(*) always returns exactly one row, so the result of rs.next is
							// not checked.
							rs.next();
							System.out.println("result is " + rs.getInt(1));
						} finally {
							rs.close();
						}
					} finally {
						ps.close();
					}
					return null;
				} catch (SQLException e) {
					// SQLException is wrapped as a TeamRepositoryException to fit the runnable's
					// throws clause.
					throw TeamRepositoryExceptionHelper.wrapException(e);
				}
			}
		});
	}

	/**
	 * Checks equality queries on JPISimpleItem's uri column in three forms: a literal value, a
	 * string argument, and the column compared with itself. The saved value is under a mapped
	 * host.
	 */
	public void testEqQueryHashedColumns() throws TeamRepositoryException {

		// save an item
		JPIMapping mappingA = createMapping();
		String artifactURL = getRandomArtifactUri(mappingA.getUrl());
		JPISimpleItem itemToSave = createJPISimpleItem(artifactURL);
		JPISimpleItem savedItem = (JPISimpleItem) getUnlockedRepositoryItemService().saveItem(itemToSave);
		try {

			// Create a query on the uri column
			String uri = savedItem.getUri();
			BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel model = BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			// uri is read back from the saved item and must match exactly one row, the one just
			// saved.
			query.filter(model.uri()._eq(uri));

			IItemQueryResult queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
			IItemHandle[] itemHandles = queryResult.toHandleArray();
			assertEquals(1, itemHandles.length);

			// Create a query on the uri column using string args
			query = IItemQuery.FACTORY.newInstance(model);
			IStringInputArg arg = query.newStringArg();
			query.filter(arg._eq(model.uri()));

			queryResult = getServerQueryService().queryItems(query, new String[] { uri });
			itemHandles = queryResult.toHandleArray();
			assertEquals(1, itemHandles.length);

			// also compare the column with itself
			query = IItemQuery.FACTORY.newInstance(model);
			// Comparing the column with itself matches every row that has a value, and rows from
			// other tests may match too, so only a non-empty result is required.
			query.filter(model.uri()._eq(model.uri()));
			queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
			itemHandles = queryResult.toHandleArray();
			assertTrue(itemHandles.length > 0);

		} finally {
			// now delete the item
			getUnlockedRepositoryItemService().deleteItem(savedItem);
		}

	}

	/**
	 * Saves two items under the same mapped host. A notEq on A's uri must leave A out and include
	 * B. Other rows may appear, so the loop checks only these two items.
	 */
	public void testNotEqQueryHashedColumns() throws TeamRepositoryException {

		// save an item
		JPIMapping mappingA = createMapping();
		String artifactURL = getRandomArtifactUri(mappingA.getUrl());
		JPISimpleItem itemToSave = createJPISimpleItem(artifactURL);
		JPISimpleItem savedItemA = (JPISimpleItem) getUnlockedRepositoryItemService().saveItem(itemToSave);
		try {

			// create another item
			String uri = savedItemA.getUri();
			artifactURL = getRandomArtifactUri(mappingA.getUrl());
			itemToSave = createJPISimpleItem(artifactURL);
			JPISimpleItem savedItemB = (JPISimpleItem) getUnlockedRepositoryItemService().saveItem(itemToSave);
			try {

				// Query items using a not equals on the uri
				BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel model = BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel.ROOT;
				IItemQuery query = IItemQuery.FACTORY.newInstance(model);
				query.filter(model.uri()._notEq(uri));
				IItemQueryResult queryResult = getServerQueryService().queryItems(query,
						IServerQueryService.EMPTY_PARAMETERS);
				IItemHandle itemHandle;
				boolean foundItemB = false;

				while (queryResult.hasNext()) {
					itemHandle = queryResult.nextHandle();
					assertFalse(itemHandle.sameItemId(savedItemA));
					if (itemHandle.sameItemId(savedItemB)) {
						foundItemB = true;
					}
				}
				assertTrue(foundItemB);
			} finally {
				// The nested finally blocks delete B, then A, even when an assertion fails.
				getUnlockedRepositoryItemService().deleteItem(savedItemB);
			}

		} finally {
			getUnlockedRepositoryItemService().deleteItem(savedItemA);
		}

	}

	/**
	 * Runs the like-query checks with a short host, then a 435-character host, then a
	 * 450-character host. The last is built by appending 15 characters to the second: 435 + 15 =
	 * 450, which equals MAX_SQL_SERVER_INDEX_LENGTH.
	 */
	public void testStartsWithQuery() throws TeamRepositoryException {

		//test a short host name
		doTestStartsWithQuery("testStartsWithQuery");
	
		//test a 435 character host name
		StringBuffer sb = new StringBuffer(MAX_SQL_SERVER_INDEX_LENGTH);
		for (int i=0; i<435; i++) {
			sb.append('q');
		}
		doTestStartsWithQuery(sb.toString());

		//test a 450 character host name
		for (int i=0; i<15; i++) {
			sb.append('w');
		}
		doTestStartsWithQuery(sb.toString());
	}

	// measures performance of a mapping rename operation on a large number of unique URLs
	public void _testPerformanceOnHashedURLs() throws TeamRepositoryException {
		//Simulate a mapping rename
		String oldUrl = getRandomHostPublicUri2();
		// Adding the int 2 to a String appends the character 2, so newUrl is oldUrl followed by
		// "2".
		String newUrl = oldUrl+2;
		System.err.println(String.format("oldUrl=[%s], newUrl=[%s]", oldUrl, newUrl));
		
		BaseJPISimpleItemSmallStringQueryModel.JPISimpleItemSmallStringQueryModel smallUrlItemModel = BaseJPISimpleItemSmallStringQueryModel.JPISimpleItemSmallStringQueryModel.ROOT;
		BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel mediumUrlItemModel = BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel.ROOT;

		// 150 and 300 'x' characters form the small and medium URL bases. Each row then adds
		// /rowNum/x to them.
		char[] c = new char[150];
		Arrays.fill(c, 'x');
		String smallUrl = oldUrl+"/"+new String(c);

		c = new char[300];
		Arrays.fill(c, 'x');
		String mediumUrl = oldUrl+"/"+new String(c);

		// Ten stages of 2000 rows each. The rename happens at the start of stage index 5, and each
		// stage runs three timed queries of every kind.
		int NUM_ROWS_PER_STAGE = 2000;
		int NUM_STAGES = 10;
		int RENAME_STAGE = 5;
		int NUM_QUERIES = 3;

		int nextRowNum = 0;
		Random random = new Random();

		for (int stage=0; stage<NUM_STAGES; stage++) {

			StringBuilder times = new StringBuilder();

			// query for old URL up to rename, then new URL afterward
			int lowerRange = (stage >= RENAME_STAGE ? RENAME_STAGE : stage+1) * NUM_ROWS_PER_STAGE;
			// Rows below lowerRange were inserted before the rename, and rows from lowerRange up
			// after it. At stage 2, lowerRange is 6000 and upperRange is 0. At stage 7, lowerRange
			// is 10000 and upperRange is 6000, so the second batch picks rows 10000 to 15999, all
			// of which exist by then.
			int upperRange = (stage < RENAME_STAGE ? 0 : stage-RENAME_STAGE+1) * NUM_ROWS_PER_STAGE;

			if (stage == RENAME_STAGE) {
				System.err.println("Perform server rename...");
				UUID mappingEventId = UUID.generate();
				doCreateMapping(oldUrl, newUrl, mappingEventId);
				// After the rename, the queryable table is loaded, stored URLs are rehashed, and
				// both URL bases switch to the new host. Later rows are saved under the new host,
				// and older rows are queried through the mapping.
				getInternalJPIMappingService().loadInitialQueryableURLMappings();
				updateURLsWithHashes();
				smallUrl = smallUrl.replace(oldUrl, newUrl);
				mediumUrl = mediumUrl.replace(oldUrl, newUrl);
			}

			// do inserts
			long startTime = System.currentTimeMillis();
			for (int row=0; row<NUM_ROWS_PER_STAGE; row++) {
				int rowNum = nextRowNum++;
				JPISimpleItemSmallString item = createJPISimpleItemSmallString(smallUrl+"/"+rowNum+"/x");
				saveItem(item, false);
				JPISimpleItem item2 = createJPISimpleItem(mediumUrl+"/"+rowNum+"/x");
				saveItem(item2, false);
			}
			// Load time per row is the total divided by 2000, although each row saves two items.
			times.append(String.format("Stage %2d: load=[%4dms], ", stage+1, (System.currentTimeMillis()-startTime)/NUM_ROWS_PER_STAGE));

			// do equal queries on small URLs
			startTime = System.currentTimeMillis();
			int rowNum;
			for (int i=0; i<NUM_QUERIES; i++) {
				// random.nextInt(lowerRange) picks a row from the earlier range, and every query
				// must match exactly one item.
				rowNum = random.nextInt(lowerRange);
				IItemQuery query = IItemQuery.FACTORY.newInstance(smallUrlItemModel);
				query.filter(smallUrlItemModel.uri()._eq(smallUrl+"/"+rowNum+"/x"));
				assertOneRow(query);
			}
			times.append(String.format("small+equals=[%4dms], ", (System.currentTimeMillis()-startTime)/NUM_QUERIES));
			if (upperRange > 0) {
				startTime = System.currentTimeMillis();
				for (int i=0; i<NUM_QUERIES; i++) {
					rowNum = lowerRange + random.nextInt(upperRange);
					IItemQuery query = IItemQuery.FACTORY.newInstance(smallUrlItemModel);
					query.filter(smallUrlItemModel.uri()._eq(smallUrl+"/"+rowNum+"/x"));
					assertOneRow(query);
				}
				times.append(String.format("[%4dms], ", (System.currentTimeMillis()-startTime)/NUM_QUERIES));
			} else {
				times.append("          ");
			}

			// do like queries on small URLs
			startTime = System.currentTimeMillis();
			for (int i=0; i<NUM_QUERIES; i++) {
				rowNum = random.nextInt(lowerRange);
				IItemQuery query = IItemQuery.FACTORY.newInstance(smallUrlItemModel);
				query.filter(smallUrlItemModel.uri()._like(smallUrl+"/"+rowNum+"/%"));
				assertOneRow(query);
			}
			times.append(String.format("small+like=[%4dms], ", (System.currentTimeMillis()-startTime)/NUM_QUERIES));
			if (upperRange > 0) {
				startTime = System.currentTimeMillis();
				for (int i=0; i<NUM_QUERIES; i++) {
					rowNum = lowerRange + random.nextInt(upperRange);
					IItemQuery query = IItemQuery.FACTORY.newInstance(smallUrlItemModel);
					query.filter(smallUrlItemModel.uri()._like(smallUrl+"/"+rowNum+"/%"));
					assertOneRow(query);
				}
				times.append(String.format("[%4dms], ", (System.currentTimeMillis()-startTime)/NUM_QUERIES));
			} else {
				times.append("          ");
			}

			// do equal queries on medium URLs
			startTime = System.currentTimeMillis();
			for (int i=0; i<NUM_QUERIES; i++) {
				rowNum = random.nextInt(lowerRange);
				IItemQuery query = IItemQuery.FACTORY.newInstance(mediumUrlItemModel);
				query.filter(mediumUrlItemModel.uri()._eq(mediumUrl+"/"+rowNum+"/x"));
				assertOneRow(query);
			}
			times.append(String.format("medium+equals=[%4dms], ", (System.currentTimeMillis()-startTime)/NUM_QUERIES));
			if (upperRange > 0) {
				startTime = System.currentTimeMillis();
				for (int i=0; i<NUM_QUERIES; i++) {
					rowNum = lowerRange + random.nextInt(upperRange);
					IItemQuery query = IItemQuery.FACTORY.newInstance(mediumUrlItemModel);
					query.filter(mediumUrlItemModel.uri()._eq(mediumUrl+"/"+rowNum+"/x"));
					assertOneRow(query);
				}
				times.append(String.format("[%4dms], ", (System.currentTimeMillis()-startTime)/NUM_QUERIES));
			} else {
				times.append("          ");
			}

			// do like queries on medium URLs
			startTime = System.currentTimeMillis();
			for (int i=0; i<NUM_QUERIES; i++) {
				rowNum = random.nextInt(lowerRange);
				IItemQuery query = IItemQuery.FACTORY.newInstance(mediumUrlItemModel);
				query.filter(mediumUrlItemModel.uri()._like(mediumUrl+"/"+rowNum+"/%"));
				assertOneRow(query);
			}
			times.append(String.format("medium+like=[%4dms]", (System.currentTimeMillis()-startTime)/NUM_QUERIES));
			if (upperRange > 0) {
				startTime = System.currentTimeMillis();
				for (int i=0; i<NUM_QUERIES; i++) {
					rowNum = lowerRange + random.nextInt(upperRange);
					IItemQuery query = IItemQuery.FACTORY.newInstance(mediumUrlItemModel);
					query.filter(mediumUrlItemModel.uri()._like(mediumUrl+"/"+rowNum+"/%"));
					assertOneRow(query);
				}
				times.append(String.format("[%4dms]", (System.currentTimeMillis()-startTime)/NUM_QUERIES));
			} else {
				times.append("          ");
			}

			System.err.println(times);
		}

		// delete all the rows
		long startTime = System.currentTimeMillis();
		// Cleanup deletes every handle returned by a query over each of the two item types.
		IItemQuery query = IItemQuery.FACTORY.newInstance(smallUrlItemModel);
		IItemQueryResult queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
		query.filter(smallUrlItemModel.uri()._like("http://testThingyMediumURLs/%"));
		IItemHandle[] itemHandles = queryResult.toHandleArray();
		for (IItemHandle itemHandle:itemHandles) {
			getUnlockedRepositoryItemService().deleteItem(itemHandle);
		}
		query = IItemQuery.FACTORY.newInstance(mediumUrlItemModel);
		queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
		query.filter(mediumUrlItemModel.uri()._like("http://testThingyMediumURLs/%"));
		itemHandles = queryResult.toHandleArray();
		for (IItemHandle itemHandle:itemHandles) {
			getUnlockedRepositoryItemService().deleteItem(itemHandle);
		}
		System.err.println("Deleted all rows in ["+(System.currentTimeMillis()-startTime)+"ms]");
	}

	/**
	 * Runs the query with no parameters and fails, putting the handle count in the message, unless
	 * exactly one item matches.
	 */
	private void assertOneRow(IItemQuery query) throws TeamRepositoryException {
		IItemQueryResult queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
		IItemHandle[] itemHandles = queryResult.toHandleArray();
		assertTrue("item handles=["+itemHandles.length+"]", itemHandles.length == 1);
	}

	/**
	 * Returns every component package's namespace URI in dependency order.
	 */
	private List<String> getAllComponents() {
		Collection<EPackage> ePackages = getService(IComponentService.class).getComponentPackages();
	    // Sort packages so that packages are processed before the packages that depend on them.
	    EPackage[] sorted = EMFPackageUtil.INSTANCE.asDependencySortedArray(ePackages.toArray(new EPackage[ePackages.size()]), true);

	    List<String> packageStrings = new ArrayList<String>(sorted.length);
	    for(EPackage ePackage:sorted) {
	    	packageStrings.add(ePackage.getNsURI());
	    }
	    return packageStrings;
	}
	
	/**
	 * Casts the mediator to RdbRepositoryDataMediator, which throws ClassCastException for any
	 * other mediator type. It then rehashes stored URLs for all component packages in one
	 * transaction.
	 */
	private void updateURLsWithHashes() throws TeamRepositoryException {
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<Object>() {
			@Override
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				((RdbRepositoryDataMediator)txMediator).updateURLsWithHashes(getAllComponents());
				return null;
			}
		});
	}

	private void doTestStartsWithQuery(String hostname) throws TeamRepositoryException {
		String oldUrl = "https://old.org";
		String newUrl = String.format("https://%s.net", hostname);
		UUID mappingEventId = UUID.generate();
		doCreateMapping(oldUrl, newUrl, mappingEventId);

		// create different test url formats
		String[] artifactURLs = new String[] {
				"https://%s.net",
				"https://%s.net/jts",
				"https://%s.net/jazz",
				"https://not%s.org/jts",
				"https://%s.net/jts/item/1234",
				"https://%s.net/jts/item/5678",
				"https://%s.net/jts/work/1234",
		};
		JPISimpleItem[] savedItems = new JPISimpleItem[artifactURLs.length];

		try {
			// add a test item to the repository with the new url 
			for(int j=0; j<artifactURLs.length; j++) {
				// String.format puts the hostname in place of each %s.
				String artifactUrl = String.format(artifactURLs[j], hostname);
				JPISimpleItem itemToSave = createJPISimpleItem(artifactUrl);
				savedItems[j] = (JPISimpleItem) getUnlockedRepositoryItemService().saveItem(itemToSave);
			}

			BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel model = BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel.ROOT;

			// test a query with a wildcard % in the like query
			IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			String queryUri = String.format("https://%s.net/%%", hostname);
			query.filter(model.uri()._like(queryUri));

			// 5 of the items saved by this test have a path under the host
			IItemQueryResult queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
			IItemHandle[] itemHandles = queryResult.toHandleArray();
			assertEquals(5, itemHandles.length);

			// the same query using string args
			query = IItemQuery.FACTORY.newInstance(model);
			IStringInputArg arg = query.newStringArg();
			query.filter(model.uri()._like(arg));
			queryResult = getServerQueryService().queryItems(query, new String[] { queryUri });
			itemHandles = queryResult.toHandleArray();
			assertEquals(5, itemHandles.length);

			// a like query without wildcards
			model = BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel.ROOT;
			query = IItemQuery.FACTORY.newInstance(model);
			queryUri = String.format("https://%s.net/jts/work/1234", hostname);
			query.filter(model.uri()._like(queryUri));
			queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
			itemHandles = queryResult.toHandleArray();
			assertEquals(1, itemHandles.length);

			// add a special query with a '/%/'
			model = BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel.ROOT;
			query = IItemQuery.FACTORY.newInstance(model);
			queryUri = String.format("https://%s.net/jts/%%/1234", hostname);
			query.filter(model.uri()._like(queryUri));
			queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
			itemHandles = queryResult.toHandleArray();
			assertEquals(2, itemHandles.length);

			// add a special query with several '/%/'
			model = BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel.ROOT;
			query = IItemQuery.FACTORY.newInstance(model);
			queryUri = String.format("https://%s.%%/%%/%%/1234", hostname);
			query.filter(model.uri()._like(queryUri));
			queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
			itemHandles = queryResult.toHandleArray();
			assertEquals(2, itemHandles.length);

			// add a special query with a '%//' 
			model = BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel.ROOT;
			query = IItemQuery.FACTORY.newInstance(model);
			// %://h.net/% leaves the scheme open and still matches the same five items.
			queryUri = String.format("%%://%s.net/%%", hostname);
			query.filter(model.uri()._like(queryUri));
			queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
			itemHandles = queryResult.toHandleArray();
			assertEquals(5, itemHandles.length);

			// test a query with a case sensitivity when there is a match without case sensitivity
			query = IItemQuery.FACTORY.newInstance(model);
			// Upper-case .NET matches nothing with _like, so like is case sensitive. It matches
			// all five with _ignoreCaseLike below.
			queryUri = String.format("https://%s.NET/%%", hostname);
			query.filter(model.uri()._like(arg));
			queryResult = getServerQueryService().queryItems(query, new String [] { queryUri });
			itemHandles = queryResult.toHandleArray();
			assertEquals(0, itemHandles.length);

			// test a query with ignoring case sensitivity when there is a match without case sensitivity
			query = IItemQuery.FACTORY.newInstance(model);
			queryUri = String.format("https://%s.NET/%%", hostname);
			query.filter(model.uri()._ignoreCaseLike(arg));
			queryResult = getServerQueryService().queryItems(query, new String [] { queryUri });
			itemHandles = queryResult.toHandleArray();
			assertEquals(5, itemHandles.length);

			// test a not like query
			query = IItemQuery.FACTORY.newInstance(model);
			queryUri = String.format("https://%s.net%%", hostname);
			query.filter(model.uri()._like(arg)._not());
			queryResult = getServerQueryService().queryItems(query, new String [] { queryUri });
			itemHandles = queryResult.toHandleArray();
			// only the item on the other host does not match
			assertEquals(1, itemHandles.length);
		} finally {
			// delete the saved items
			for(int i=0; i<artifactURLs.length; i++) {
				// Only slots that were saved are deleted. A failure partway through leaves the
				// later slots null.
				if (savedItems[i]!=null) {
					getUnlockedRepositoryItemService().deleteItem(savedItems[i]);
				}
			}
		}
	}

	/**
	 * Turns on the server rename debug system property. The DebugMode tests reset it in a finally
	 * block because system properties are shared by everything in the JVM.
	 */
	private void enableServerRenameWithDebug() {
		System.setProperty("com.ibm.team.serverrename.debug", Boolean.TRUE.toString());
	}

	/**
	 * Sets the property to false rather than removing it.
	 */
	private void disableServerRenameWithDebug() {
		System.setProperty("com.ibm.team.serverrename.debug", Boolean.FALSE.toString());
	}

	public void testLoadInitialQueryableMappings() throws Exception {
		doTestLoadInitialQueryableMappings();
	}

	public void testLoadInitialQueryableMappingsInDebugMode() throws Exception {
		try {
			enableServerRenameWithDebug();
			doTestLoadInitialQueryableMappings();
		} finally {
			disableServerRenameWithDebug();
		}
	}

	/**
	 * Starts with no mappings and saves two items, one under an unmapped host and one under the
	 * jpi host. It checks that the queryable table has neither, then adds the jpi-to-url mapping
	 * and loads the table. The expected result: the unmapped artifact maps to itself, and the
	 * other maps to its own URI with jpi replaced by url.
	 */
	public void doTestLoadInitialQueryableMappings() throws Exception {
		assertFalse(getJPIMappingService().hasMappings());
		UUID mappingEventId = getRandomMappingEventId();
		String jpi = getRandomHostPublicUri();
		String url = getRandomHostPublicUri();
		String urlWithoutMapping = getRandomHostPublicUri();
		List<JPISimpleItem> items = new ArrayList<>();
		Map<String, String> expectedMappings = new HashMap<>();

		// create a number of items to be saved
		int numItems = 2;
		assertFalse(getJPIMappingService().hasMappings());

		try {
			// insert test items into the repository
			for (int i = 0; i < numItems; i++) {
				assertFalse(getJPIMappingService().hasMappings());
				// The artifact is first built under jpi and replaced by an unmapped one when i is
				// even. With two items, i = 0 is unmapped and i = 1 is mapped.
				String artifactJPI = getRandomArtifactUri(jpi);
				if (i % 2 == 0) {
					artifactJPI = getRandomArtifactUri(urlWithoutMapping);
					expectedMappings.put(artifactJPI, artifactJPI);
				} else {
					// String.replace swaps the jpi text for url to give the expected URL.
					String artifactURL = artifactJPI.replace(jpi, url);
					expectedMappings.put(artifactJPI, artifactURL);
				}
				JPISimpleItem itemToSave = createJPISimpleItem(artifactJPI);
				getUnlockedRepositoryItemService().saveItem(itemToSave);
				items.add(itemToSave);
			}

			assertFalse(getJPIMappingService().hasMappings());

			Map<String, String> actualMappings = getQueryablePropertyMappings();
			verifyArtifactsNotInMappings(expectedMappings, actualMappings);

			// create the jpi to url mapping
			doCreateMapping(jpi, url, mappingEventId);
			// Items saved before the mapping existed are expected in the queryable table only
			// after this load call.
			getInternalJPIMappingService().loadInitialQueryableURLMappings();

			// validate the mappings
			actualMappings = getQueryablePropertyMappings();
			verifyArtifactsInMappings(expectedMappings, actualMappings);
		} finally {
			// delete all the items
			for (JPISimpleItem item : items) {
				getUnlockedRepositoryItemService().deleteItem(item);
			}
		}
	}
	
	public void testLoadInitialQueryableMappings_OverlappingContextRoots() throws Exception {
		doTestLoadInitialQueryableMappings_OverlappingContextRoots();
	}

	public void testLoadInitialQueryableMappings_OverlappingContextRoots_DebugMode() throws Exception {
		try  {
			enableServerRenameWithDebug();
			doTestLoadInitialQueryableMappings_OverlappingContextRoots();
		} finally {
			disableServerRenameWithDebug();
		}
	}

	public void doTestLoadInitialQueryableMappings_OverlappingContextRoots() throws Exception {
		UUID mappingEventId = getRandomMappingEventId();
		
		// Three jpis come from getRandomHostPublicURI_OverlappingContextRoots, each mapped to its
		// own random URL, plus an unmapped host built with the jazz context root.
		String[] jpis = getRandomHostPublicURI_OverlappingContextRoots(3);
		String jpi1 = jpis[0];
		String url1 = getRandomHostPublicUri2();
		String jpi2 = jpis[1];
		String url2 = getRandomHostPublicUri2();
		String jpi3 = jpis[2];
		String url3 = getRandomHostPublicUri2();
		String urlWithoutMapping = getRandomHostPublicUri("jazz");
		
		List<JPISimpleItem> items = new ArrayList<>();
		Map<String, String> expectedMappings = new HashMap<>();
		
		// create some items that should be under each mapping
		int numItems = 20;
		try {
			// insert items into the repository
			for (int i = 0; i < numItems; i++) {
				String artifactJPI = "";
				String artifactURL = "";
				
				// loop thru each mapping
				switch(i%4) {
					// i % 4 cycles through the three mapped jpis and the unmapped host, so 20
					// items give five per case. Unmapped items map to themselves.
					case 0:
						artifactJPI = getRandomArtifactUri2(jpi1);
						artifactURL = artifactJPI.replace(jpi1, url1);
						break;
					case 1:
						artifactJPI = getRandomArtifactUri2(jpi2);
						artifactURL = artifactJPI.replace(jpi2, url2);
						break;
					case 2:
						artifactJPI = getRandomArtifactUri2(jpi3);
						artifactURL = artifactJPI.replace(jpi3, url3);
						break;
					case 3:
						artifactJPI = getRandomArtifactUri2(urlWithoutMapping);
						artifactURL = artifactJPI;
						break;
				}

				expectedMappings.put(artifactJPI, artifactURL);

				JPISimpleItem itemToSave = createJPISimpleItem(artifactJPI);
				getUnlockedRepositoryItemService().saveItem(itemToSave);
				items.add(itemToSave);
			}

			Map<String, String> actualMappings = getQueryablePropertyMappings();
			verifyArtifactsNotInMappings(expectedMappings, actualMappings);

			// create the jpi to url mapping
			doCreateMapping(jpi1, url1, mappingEventId);
			doCreateMapping(jpi2, url2, mappingEventId);
			doCreateMapping(jpi3, url3, mappingEventId);
			// All three mappings share one event id and are loaded in a single pass. Each artifact
			// must map through its own jpi.
			getInternalJPIMappingService().loadInitialQueryableURLMappings();
			
			actualMappings = getQueryablePropertyMappings();
			verifyArtifactsInMappings(expectedMappings, actualMappings);
		} finally {
			// delete all the items
			for (JPISimpleItem item : items) {
				getUnlockedRepositoryItemService().deleteItem(item);
			}
		}
	}

	public void testLoadInitialQueryableMappings_OverlappingContextRoots_ExactMatch() throws Exception {
		doTestLoadInitialQueryableMappings_OverlappingContextRoots_ExactMatch();
	}
	
	public void testLoadInitialQueryableMappings_OverlappingContextRoots_ExactMatch_DebugMode() throws Exception {
		try  {
			enableServerRenameWithDebug();
			doTestLoadInitialQueryableMappings_OverlappingContextRoots_ExactMatch();
		} finally {
			disableServerRenameWithDebug();
		}
	}
	
	/**
	 * Adds three mappings one at a time and reloads the queryable table after each. The items
	 * include the jpis themselves and artifacts under each jpi. Before mapping N is added, items
	 * belonging to mapping N and later mappings must still map to themselves.
	 */
	public void doTestLoadInitialQueryableMappings_OverlappingContextRoots_ExactMatch() throws Exception {
		String[] jpis = getRandomHostPublicURI_OverlappingContextRoots(3);
		String jpi1 = jpis[0];
		String url1 = getRandomHostPublicUri2();
		String jpi2 = jpis[1];
		String url2 = getRandomHostPublicUri2();
		String jpi3 = jpis[2];
		String url3 = getRandomHostPublicUri2();
		String urlWithoutMapping = getRandomHostPublicUri("jazz");
		
		List<JPISimpleItem> items = new ArrayList<>();
		Map<String, String> expectedMappingsAfterOneMapping = new HashMap<>();
		Map<String, String> expectedMappingsAfterTwoMapping = new HashMap<>();
		Map<String, String> expectedMappingsAfterAllMapping = new HashMap<>();
		
		// create some items that should be under each mapping 
		// or should have expected mappings remain the same  
		int numItems = 35;
		try {
			// insert items into the repository
			for (int i = 0; i < numItems; i++) {
				String artifactJPI = "";
				String artifactURL = "";
				
				// i % 7 gives seven cases, so 35 items give five of each. An exact-match item uses
				// the jpi itself as its URI.
				switch(i%7) {
					case 0:
						// 1 exact match to the 1st mapping
						artifactJPI = jpi1;
						artifactURL = artifactJPI.replace(jpi1, url1);
						expectedMappingsAfterOneMapping.put(artifactJPI, artifactURL);
						expectedMappingsAfterTwoMapping.put(artifactJPI, artifactURL);
						expectedMappingsAfterAllMapping.put(artifactJPI, artifactURL);
						break;
					case 1:
						// 1 sub match to the 1st mapping
						artifactJPI = getRandomArtifactUri2(jpi1);
						artifactURL = artifactJPI.replace(jpi1, url1);
						expectedMappingsAfterOneMapping.put(artifactJPI, artifactURL);
						expectedMappingsAfterTwoMapping.put(artifactJPI, artifactURL);
						expectedMappingsAfterAllMapping.put(artifactJPI, artifactURL);
						break;
					case 2:
						// 1 exact match to the 2nd mapping
						artifactJPI = jpi2;
						artifactURL = artifactJPI.replace(jpi2, url2);
						// The 2nd mapping does not exist yet at the first load, so its items are
						// expected to map to themselves in that first check.
						expectedMappingsAfterOneMapping.put(artifactJPI, artifactJPI);
						expectedMappingsAfterTwoMapping.put(artifactJPI, artifactURL);
						expectedMappingsAfterAllMapping.put(artifactJPI, artifactURL);
						break;
					case 3:
						// 1 sub match to the 2nd mapping
						artifactJPI = getRandomArtifactUri2(jpi2);
						artifactURL = artifactJPI.replace(jpi2, url2);
						expectedMappingsAfterOneMapping.put(artifactJPI, artifactJPI);
						expectedMappingsAfterTwoMapping.put(artifactJPI, artifactURL);
						expectedMappingsAfterAllMapping.put(artifactJPI, artifactURL);
						break;
					case 4:
						// 1 exact match to the 3rd mapping
						artifactJPI = jpi3;
						artifactURL = artifactJPI.replace(jpi3, url3);
						expectedMappingsAfterOneMapping.put(artifactJPI, artifactJPI);
						expectedMappingsAfterTwoMapping.put(artifactJPI, artifactJPI);
						expectedMappingsAfterAllMapping.put(artifactJPI, artifactURL);
						break;
					case 5:
						// 1 sub match to the 3rd mapping
						artifactJPI = getRandomArtifactUri2(jpi3);
						artifactURL = artifactJPI.replace(jpi3, url3);
						expectedMappingsAfterOneMapping.put(artifactJPI, artifactJPI);
						expectedMappingsAfterTwoMapping.put(artifactJPI, artifactJPI);
						expectedMappingsAfterAllMapping.put(artifactJPI, artifactURL);
						break;
					case 6:
						// 1 no match
						artifactJPI = getRandomArtifactUri2(urlWithoutMapping);
						artifactURL = artifactJPI;
						expectedMappingsAfterOneMapping.put(artifactJPI, artifactURL);
						expectedMappingsAfterTwoMapping.put(artifactJPI, artifactURL);
						expectedMappingsAfterAllMapping.put(artifactJPI, artifactURL);
						break;
				}

				JPISimpleItem itemToSave = createJPISimpleItem(artifactJPI);
				getUnlockedRepositoryItemService().saveItem(itemToSave);
				items.add(itemToSave);
			}
			

			// Validate no mappings in the queryable mapping table
			Map<String, String> actualMappings = getQueryablePropertyMappings();
			verifyArtifactsNotInMappings(expectedMappingsAfterOneMapping, actualMappings);
			
			// create the first mapping
			doCreateMapping(jpi1, url1, getRandomMappingEventId());
			// No remove is done before the first load. The later loads call
			// removeAllQueryableMappings first, so the table is rebuilt from all current mappings.
			getInternalJPIMappingService().loadInitialQueryableURLMappings();

			// Validate mappings only for 1st mapping
			actualMappings = getQueryablePropertyMappings();
			verifyArtifactsInMappings(expectedMappingsAfterOneMapping, actualMappings);
			
			// create the second mapping
			doCreateMapping(jpi2, url2, getRandomMappingEventId());
			getInternalJPIMappingService().removeAllQueryableMappings();
			getInternalJPIMappingService().loadInitialQueryableURLMappings();
			
			// Validate mappings for 1st and 2nd mapping
			actualMappings = getQueryablePropertyMappings();
			verifyArtifactsInMappings(expectedMappingsAfterTwoMapping, actualMappings);
			
			// create the third mapping
			doCreateMapping(jpi3, url3, getRandomMappingEventId());
			getInternalJPIMappingService().removeAllQueryableMappings();
			getInternalJPIMappingService().loadInitialQueryableURLMappings();
			
			// Validate mappings for all mappings
			actualMappings = getQueryablePropertyMappings();
			verifyArtifactsInMappings(expectedMappingsAfterAllMapping, actualMappings);

		} finally {
			// delete all the items
			for (JPISimpleItem item : items) {
				getUnlockedRepositoryItemService().deleteItem(item);
			}
		}
	}

	public void testLoadInitialQueryableMappings_OverlappingContextRoots_ExactMatch2() throws Exception {
		doTestLoadInitialQueryableMappings_OverlappingContextRoots_ExactMatch2();
	}
	
	public void testLoadInitialQueryableMappings_OverlappingContextRoots_ExactMatch2_DebugMode() throws Exception {
		try  {
			enableServerRenameWithDebug();
			doTestLoadInitialQueryableMappings_OverlappingContextRoots_ExactMatch2();
		} finally {
			disableServerRenameWithDebug();
		}
	}
	
	/**
	 * Like the exact match test, but both mappings are added together under one event id and
	 * loaded once.
	 */
	public void doTestLoadInitialQueryableMappings_OverlappingContextRoots_ExactMatch2() throws Exception {
		String[] jpis = getRandomHostPublicURI_OverlappingContextRoots(3);
		String jpi1 = jpis[0];
		String url1 = getRandomHostPublicUri2();
		String jpi2 = jpis[1];
		String url2 = getRandomHostPublicUri2();
		String urlWithoutMapping = getRandomHostPublicUri("jazz");
		
		List<JPISimpleItem> items = new ArrayList<>();
		Map<String, String> expectedMappingsAfterAllMapping = new HashMap<>();
		
		// create some items that should be under each mapping 
		// or should have expected mappings remain the same  
		int numItems = 25;
		try {
			// insert items into the repository
			for (int i = 0; i < numItems; i++) {
				String artifactJPI = "";
				String artifactURL = "";
				
				// i % 5 gives five cases, so 25 items give five of each.
				switch(i%5) {
					case 0:
						// 1 exact match to the 1st mapping
						artifactJPI = jpi1;
						artifactURL = artifactJPI.replace(jpi1, url1);
						expectedMappingsAfterAllMapping.put(artifactJPI, artifactURL);
						break;
					case 1:
						// 1 sub match to the 1st mapping
						artifactJPI = getRandomArtifactUri2(jpi1);
						artifactURL = artifactJPI.replace(jpi1, url1);
						expectedMappingsAfterAllMapping.put(artifactJPI, artifactURL);
						break;
					case 2:
						// 1 exact match to the 2nd mapping
						artifactJPI = jpi2;
						artifactURL = artifactJPI.replace(jpi2, url2);
						expectedMappingsAfterAllMapping.put(artifactJPI, artifactURL);
						break;
					case 3:
						// 1 sub match to the 2nd mapping
						artifactJPI = getRandomArtifactUri2(jpi2);
						artifactURL = artifactJPI.replace(jpi2, url2);
						expectedMappingsAfterAllMapping.put(artifactJPI, artifactURL);
						break;
					case 4:
						// 1 no match
						artifactJPI = getRandomArtifactUri2(urlWithoutMapping);
						artifactURL = artifactJPI;
						expectedMappingsAfterAllMapping.put(artifactJPI, artifactURL);
						break;
				}

				JPISimpleItem itemToSave = createJPISimpleItem(artifactJPI);
				getUnlockedRepositoryItemService().saveItem(itemToSave);
				items.add(itemToSave);
			}
			
			// Validate no mappings in the queryable mapping table
			Map<String, String> actualMappings = getQueryablePropertyMappings();
			verifyArtifactsNotInMappings(expectedMappingsAfterAllMapping, actualMappings);
			
			// create both mappings
			UUID mappingEventId = getRandomMappingEventId();
			doCreateMapping(jpi1, url1, mappingEventId);
			doCreateMapping(jpi2, url2, mappingEventId);
			getInternalJPIMappingService().loadInitialQueryableURLMappings();
			
			// Validate mappings for all mappings
			actualMappings = getQueryablePropertyMappings();
			verifyArtifactsInMappings(expectedMappingsAfterAllMapping, actualMappings);

		} finally {
			// delete all the items
			for (JPISimpleItem item : items) {
				getUnlockedRepositoryItemService().deleteItem(item);
			}
		}
	}
	
	public void testLoadQueryableMappings_URLsDifferenciatedWithSlash() throws Exception {
		doTestLoadQueryableMappings_URLsDifferenciatedWithSlash();
	}
	
	public void testLoadQueryableMappings_URLsDifferenciatedWithSlash_DebugMode() throws Exception {
		try  {
			enableServerRenameWithDebug();
			doTestLoadQueryableMappings_URLsDifferenciatedWithSlash();
		} finally {
			disableServerRenameWithDebug();
		}
	}

	/**
	 * Checks that a trailing slash does not break mapping: items stored as jpi1 and as jpi1/ must
	 * map to url1 and url1/.
	 */
	public void doTestLoadQueryableMappings_URLsDifferenciatedWithSlash() throws Exception {

		// create a few random URLs to be in a mapping
		String jpi1 = getRandomHostPublicUri2();
		// replaceAll treats its first argument as a regular expression, in which each dot matches
		// any character. The URL is the jpi with that text replaced.
		String url1 = jpi1.replaceAll("com.ibm.test", "com.ibm.new");
		String url12 = url1 + "/";
		String jpi2 = getRandomHostPublicUri2();
		String url2 = jpi2.replaceAll("com.ibm.test", "com.ibm.new");
		String url22 = url2 + "/";
		String jpi3 = getRandomHostPublicUri2();
		String url3 = jpi3.replaceAll("com.ibm.test", "com.ibm.new");
		String url32 = url3 + "/";
		
		List<JPISimpleItem> items = new ArrayList<>();
		Map<String, String> expectedMappingsAfterAllMapping = new HashMap<>();
		
		// create some items that should be under each mapping 
		// or should have expected mappings remain the same  
		int numItems = 18;
		try {
			// insert items into the repository
			for (int i = 0; i < numItems; i++) {
				String artifactJPI = "";
				String artifactURL = "";
				
				// i % 3 gives cases 0 to 2, six items each. Case 2 stores url2, the target of a
				// mapping rather than a jpi, and adds no expected entry.
				switch(i%3) {
					case 0:
						// no slash on mapping, no slash on gen urls
						artifactJPI = jpi1;
						artifactURL = url1;
						expectedMappingsAfterAllMapping.put(artifactJPI, artifactURL);
						break;
					case 1:
						// no slash on mapping, slash on gen urls
						artifactJPI = jpi1 + "/";
						artifactURL = url12;
						expectedMappingsAfterAllMapping.put(artifactJPI, artifactURL);
						break;
					case 2:
						artifactJPI = url2;
						break;
					case 3:
						artifactJPI = url22;
						break;
					case 4:
						artifactJPI = url3;
						break;
					case 5:
						artifactJPI = url32;
						break;
				}

				JPISimpleItem itemToSave = createJPISimpleItem(artifactJPI);
				getUnlockedRepositoryItemService().saveItem(itemToSave);
				items.add(itemToSave);
			}
			
			// Validate no mappings in the queryable mapping table
			Map<String, String> actualMappings = getQueryablePropertyMappings();
			// url2 has no expected entry, so neither check looks at its row.
			verifyArtifactsNotInMappings(expectedMappingsAfterAllMapping, actualMappings);
			
			// create both mappings
			UUID mappingEventId = getRandomMappingEventId();
			doCreateMapping(jpi1, url1, mappingEventId);
			doCreateMapping(jpi2, url2, mappingEventId);
			getInternalJPIMappingService().loadInitialQueryableURLMappings();
			
			// Validate mappings for all mappings
			actualMappings = getQueryablePropertyMappings();
			verifyArtifactsInMappings(expectedMappingsAfterAllMapping, actualMappings);

		} finally {
			// delete all the items
			for (JPISimpleItem item : items) {
				getUnlockedRepositoryItemService().deleteItem(item);
			}
		}
	}


	public void testLoadInitialQueryableMappingsForItemsWithInlinedHelper() throws Exception {
		doTestLoadInitialQueryableMappingsForItemsWithInlinedHelper();
	}

	public void testLoadInitialQueryableMappingsForItemsWithInlinedHelper_DebugMode() throws Exception {
		try {
			enableServerRenameWithDebug();
			doTestLoadInitialQueryableMappingsForItemsWithInlinedHelper();
		} finally {
			disableServerRenameWithDebug();
		}
	}

	/**
	 * Same as doTestLoadInitialQueryableMappings, but with ten items whose URI sits in a helper
	 * held by a JPISimpleItemWithHelper. The load must reach the helper's field.
	 */
	public void doTestLoadInitialQueryableMappingsForItemsWithInlinedHelper() throws Exception {
		UUID mappingEventId = getRandomMappingEventId();
		String jpi = getRandomHostPublicUri();
		String url = getRandomHostPublicUri();
		String urlWithoutMapping = getRandomHostPublicUri();
		List<JPISimpleItemWithHelper> items = new ArrayList<>();
		Map<String, String> expectedMappings = new HashMap<>();

		// create a number of items to be saved
		int numItems = 10;
		try {
			// insert test items into the repository
			for (int i = 0; i < numItems; i++) {
				String artifactJPI = getRandomArtifactUri(jpi);
				if (i % 2 == 0) {
					artifactJPI = getRandomArtifactUri(urlWithoutMapping);
					expectedMappings.put(artifactJPI, artifactJPI);
				} else {
					String artifactURL = artifactJPI.replace(jpi, url);
					expectedMappings.put(artifactJPI, artifactURL);
				}

				JPISimpleItemWithHelper itemToSave = createJPISimpleItemWithHelper(artifactJPI);
				getUnlockedRepositoryItemService().saveItem(itemToSave);
				items.add(itemToSave);
			}

			// validate that no mappings exists in the queryable properties table
			Map<String, String> actualMappings = getQueryablePropertyMappings();
			verifyArtifactsNotInMappings(expectedMappings, actualMappings);

			// create the jpi to url mapping
			doCreateMapping(jpi, url, mappingEventId);
			getInternalJPIMappingService().loadInitialQueryableURLMappings();

			// validate the mappings
			actualMappings = getQueryablePropertyMappings();
			verifyArtifactsInMappings(expectedMappings, actualMappings);
		} finally {
			// delete all the items
			for (JPISimpleItemWithHelper item : items) {
				getUnlockedRepositoryItemService().deleteItem(item);
			}
		}
	}

	public void testLoadInitialQueryableMappingsForInheritedURL() throws Exception {
		doTestLoadInitialQueryableMappingsForInheritedURL();
	}

	public void testLoadInitialQueryableMappingsForInheritedURL_DebugMode() throws Exception {
		try {
			enableServerRenameWithDebug();
			doTestLoadInitialQueryableMappingsForInheritedURL();
		} finally {
			disableServerRenameWithDebug();
		}
	}

	/**
	 * Same load scenario with ten JPIAuditableInherited items.
	 */
	public void doTestLoadInitialQueryableMappingsForInheritedURL() throws Exception {
		UUID mappingEventId = getRandomMappingEventId();
		String jpi = getRandomHostPublicUri();
		String url = getRandomHostPublicUri();
		String urlWithoutMapping = getRandomHostPublicUri();
		List<JPIAuditableInherited> items = new ArrayList<>();
		Map<String, String> expectedMappings = new HashMap<>();

		// create a number of items to be saved
		int numItems = 10;
		try {
			// insert test items into the repository
			for (int i = 0; i < numItems; i++) {
				String artifactJPI = getRandomArtifactUri(jpi);
				if (i % 2 == 0) {
					artifactJPI = getRandomArtifactUri(urlWithoutMapping);
					expectedMappings.put(artifactJPI, artifactJPI);
				} else {
					String artifactURL = artifactJPI.replace(jpi, url);
					expectedMappings.put(artifactJPI, artifactURL);
				}

				JPIAuditableInherited itemToSave = createJPIAuditableInherited(artifactJPI);
				getUnlockedRepositoryItemService().saveItem(itemToSave);
				items.add(itemToSave);
			}

			Map<String, String> actualMappings = getQueryablePropertyMappings();
			verifyArtifactsNotInMappings(expectedMappings, actualMappings);

			// create the jpi to url mapping
			doCreateMapping(jpi, url, mappingEventId);
			getInternalJPIMappingService().loadInitialQueryableURLMappings();

			// validate the mappings
			actualMappings = getQueryablePropertyMappings();
			verifyArtifactsInMappings(expectedMappings, actualMappings);
		} finally {
			// delete all the items
			for (JPIAuditableInherited item : items) {
				getUnlockedRepositoryItemService().deleteItem(item);
			}
		}
	}


	public void testLoadInitialQueryableMappingsForItemsWithHelperList() throws Exception {
		doTestLoadInitialQueryableMappingsForItemsWithHelperList();
	}

	public void testLoadInitialQueryableMappingsForItemsWithHelperList_DebugMode() throws Exception {
		try {
			enableServerRenameWithDebug();
			doTestLoadInitialQueryableMappingsForItemsWithHelperList();
		} finally {
			disableServerRenameWithDebug();
		}
	}

	/**
	 * Each of the ten items carries three URIs: one on the item and one in each of two helpers,
	 * each with its own jpi host and target. Even i puts all three under unmapped hosts, and odd i
	 * puts them under the three jpis. All three mappings share one event id.
	 */
	public void doTestLoadInitialQueryableMappingsForItemsWithHelperList() throws Exception {
		UUID mappingEventId = getRandomMappingEventId();
		String jpiForItem = getRandomHostPublicUri();
		String urlForItem = getRandomHostPublicUri();
		String itemURLWithoutMapping = getRandomHostPublicUri();
		String jpiForHelper1 = getRandomHostPublicUri();
		String urlForHelper1 = getRandomHostPublicUri();
		String helperURLWithoutMapping1 = getRandomHostPublicUri();
		String jpiForHelper2 = getRandomHostPublicUri();
		String urlForHelper2 = getRandomHostPublicUri();
		String helperURLWithoutMapping2 = getRandomHostPublicUri();
		List<JPIAuditableWithHelperList> items = new ArrayList<>();
		Map<String, String> expectedMappings = new HashMap<>();

		// create a number of items to be saved
		int numItems = 10;
		try {
			// insert test items into the repository
			for (int i = 0; i < numItems; i++) {
				String artifactJPIForItem = getRandomArtifactUri(jpiForItem);
				String artifactJPIForHelper1 = getRandomArtifactUri(jpiForHelper1);
				String artifactJPIForHelper2 = getRandomArtifactUri(jpiForHelper2);

				if (i % 2 == 0) {
					// add non-mapped jpis to the item and to the helpers
					artifactJPIForItem = getRandomArtifactUri(itemURLWithoutMapping);
					expectedMappings.put(artifactJPIForItem, artifactJPIForItem);
					artifactJPIForHelper1 = getRandomArtifactUri(helperURLWithoutMapping1);
					expectedMappings.put(artifactJPIForHelper1, artifactJPIForHelper1);
					artifactJPIForHelper2 = getRandomArtifactUri(helperURLWithoutMapping2);
					expectedMappings.put(artifactJPIForHelper2, artifactJPIForHelper2);
				} else {
					// add jpis that will be mapped to the item and the helpers
					String artifactURLForItem = artifactJPIForItem.replace(jpiForItem, urlForItem);
					expectedMappings.put(artifactJPIForItem, artifactURLForItem);
					String artifactURLForHelper1 = artifactJPIForHelper1.replace(jpiForHelper1, urlForHelper1);
					expectedMappings.put(artifactJPIForHelper1, artifactURLForHelper1);
					String artifactURLForHelper2 = artifactJPIForHelper2.replace(jpiForHelper2, urlForHelper2);
					expectedMappings.put(artifactJPIForHelper2, artifactURLForHelper2);
				}

				// The initial capacity of 2 matches the two helper URLs.
				List<String> helperURLs = new ArrayList<>(2);
				helperURLs.add(artifactJPIForHelper1);
				helperURLs.add(artifactJPIForHelper2);

				JPIAuditableWithHelperList itemToSave = createJPIAuditableWithHelperList(artifactJPIForItem, helperURLs);
				getUnlockedRepositoryItemService().saveItem(itemToSave);
				items.add(itemToSave);
			}

			// validate that mappings don't exist for all potential items and helpers
			Map<String, String> actualMappings = getQueryablePropertyMappings();
			verifyArtifactsNotInMappings(expectedMappings, actualMappings);

			// create the jpi to url mappings for the item and both helpers
			doCreateMapping(jpiForItem, urlForItem, mappingEventId);
			doCreateMapping(jpiForHelper1, urlForHelper1, mappingEventId);
			doCreateMapping(jpiForHelper2, urlForHelper2, mappingEventId);

			// load the mappings
			getInternalJPIMappingService().loadInitialQueryableURLMappings();

			// validate the mappings
			actualMappings = getQueryablePropertyMappings();
			verifyArtifactsInMappings(expectedMappings, actualMappings);
		} finally {
			// delete all the items
			for (JPIAuditableWithHelperList item : items) {
				getUnlockedRepositoryItemService().deleteItem(item);
			}
		}
	}

	/**
	 * Maps jpi to url1 and loads the table, then renames url1 to url2 as a new event and calls
	 * updateQueryableURLMappings for that event. Every artifact must then map to url2 under its
	 * original jpi, and no longer to url1.
	 */
	public void testUpdateQueryableMappings() throws Exception {
		
		UUID mappingEventId = getRandomMappingEventId();
		String jpi = getRandomHostPublicUri2();
		String url1 = getRandomHostPublicUri2();
		String url2 = getRandomHostPublicUri2();
		List<JPISimpleItem> items = new ArrayList<>();
		Map<String, String> expectedMappings = new HashMap<>();
		Map<String, String> expectedNewMappings = new HashMap<>();

		// create a number of items to be saved
		int numItems = 2;
		try {
			// insert test items into the repository
			for (int i = 0; i < numItems; i++) {
				String artifactJPI = getRandomArtifactUri2(jpi);
				String artifactURL = artifactJPI.replace(jpi, url1);
				expectedMappings.put(artifactJPI, artifactURL);
				
				// also create the expected new mapping that will occur later in the test
				String newArtifactURL = artifactJPI.replace(jpi, url2);
				// The url2 expectations are built here and checked not to hold before the second
				// event.
				expectedNewMappings.put(artifactJPI, newArtifactURL);

				JPISimpleItem itemToSave = createJPISimpleItem(artifactJPI);
				getUnlockedRepositoryItemService().saveItem(itemToSave);
				items.add(itemToSave);
			}

			Map<String, String> actualMappings = getQueryablePropertyMappings();
			verifyArtifactsNotInMappings(expectedMappings, actualMappings);
			verifyArtifactsNotInMappings(expectedNewMappings, actualMappings);

			// create the jpi to url mapping together with its mapping event
			MappingAndMappingEventWrapper mappingWrapper = doCreateMappingAndMappingEvent(jpi, url1, mappingEventId);
			getInternalJPIMappingService().loadInitialQueryableURLMappings();

			// validate the mappings
			actualMappings = getQueryablePropertyMappings();
			verifyArtifactsInMappings(expectedMappings, actualMappings);
			verifyArtifactURLSNotSameInMappings(expectedNewMappings, actualMappings);
			
			// create a new mapping event and update the queryable mapping table items
			UUID mappingEventId2 = getRandomMappingEventId();
			mappingWrapper = doCreateMappingAndMappingEvent(url1, url2, mappingEventId2);
			// The update takes the item id of the mapping event object, not the event id UUID
			// passed in.
			getInternalJPIMappingService().updateQueryableURLMappings(mappingWrapper.getMappingEvent().getItemId());
			
			// validate the mappings
			actualMappings = getQueryablePropertyMappings();
			verifyArtifactsInMappings(expectedNewMappings, actualMappings);
			verifyArtifactURLSNotSameInMappings(expectedMappings, actualMappings);
		} finally {
			// delete all the items
			for (JPISimpleItem item : items) {
				getUnlockedRepositoryItemService().deleteItem(item);
			}
		}
	}

	public void testQueryablePropertiesTable_addMapping() throws Exception {
		doTestQueryablePropertiesTable_AddMapping(false);
	}

	public void testQueryablePropertiesTableBypassCache_AddMapping() throws Exception {
		doTestQueryablePropertiesTable_AddMapping(true);
	}

	/**
	 * Saves two items with the same mapped URL and deletes them one at a time. After each step,
	 * the queryable table must still map the artifact's jpi to its URL, so the row is expected to
	 * survive both deletes.
	 */
	public void doTestQueryablePropertiesTable_AddMapping(boolean bypassCache) throws Exception {
		// Create a mapping
		JPIMapping mappingA = createMapping();
		
		String artifactURL  = getRandomArtifactUri(mappingA.getUrl());
		// The jpi form is built by swapping the URL prefix back for the mapping's jpi.
		String artifactJPI = artifactURL.replace(mappingA.getUrl(), mappingA.getJpi());
		Map<String, String> expectedMappings = new HashMap<>();
		expectedMappings.put(artifactJPI, artifactURL);


		// Create an item whose uri maps to the jpi in the mapping
		JPIAuditable itemToSave = createJPIAuditable(artifactURL);
		getUnlockedRepositoryItemService().saveItem(itemToSave);

		// Validate that the mapping is found in the queryable properties table
		Map<String, String> actualMappings = getQueryablePropertyMappings();
		verifyArtifactsInMappings(expectedMappings, actualMappings);

		// Save a second item with the same uri and make sure the queryable properties still yield the same mapping results
		JPIAuditable itemToSave2 = createJPIAuditable(artifactURL);
		getUnlockedRepositoryItemService().saveItem(itemToSave2);

		// Validate that the mapping is found in the queryable properties table
		actualMappings = getQueryablePropertyMappings();
		verifyArtifactsInMappings(expectedMappings, actualMappings);

		// Fetch an item and then delete it and make sure the queryable properties still yield the same mapping results
		JPIAuditable fetchedItem1 = fetchJPIAuditable(artifactURL, bypassCache);
		// bypassCache only decides which path the fetch uses before each delete.
		getUnlockedRepositoryItemService().deleteItem(fetchedItem1);

		// Validate that after this deletion the mapping exists
		actualMappings = getQueryablePropertyMappings();
		verifyArtifactsInMappings(expectedMappings, actualMappings);

		// Fetch an item and then delete it again
		JPIAuditable fetchedItem2 = fetchJPIAuditable(artifactURL, bypassCache);
		getUnlockedRepositoryItemService().deleteItem(fetchedItem2);

		// Validate that after this deletion the mapping still exists
		actualMappings = getQueryablePropertyMappings();
		verifyArtifactsInMappings(expectedMappings, actualMappings);
	}
	
	/**
	 * Checks one mapping through every read path: lookup by URL and by jpi, each from the database
	 * and from the item cache, then the full stored set, then service translation in both
	 * directions.
	 */
	private void validateMapping(JPIMapping mapping) throws Exception {
		String jpi = mapping.getJpi();
		String url = mapping.getUrl();

		// check url->mapping mapping (database) ...
		JPIMapping mappingFromURL_DB = getMappingForUrl(url, true);
		assertNotNull(mappingFromURL_DB);
		assertEquals(jpi, mappingFromURL_DB.getJpi());
		assertEquals(url, mappingFromURL_DB.getUrl());

		// check url->mapping mapping (item cache) ...
		JPIMapping mappingFromURL_ITEM_CACHE = getMappingForUrl(url, false);
		assertNotNull(mappingFromURL_ITEM_CACHE);
		assertEquals(jpi, mappingFromURL_ITEM_CACHE.getJpi());
		assertEquals(url, mappingFromURL_ITEM_CACHE.getUrl());

		// check jpi->url mapping (database) ...
		JPIMapping mappingFromJPI_DB = getMappingForJpi(jpi, true);
		assertNotNull(mappingFromJPI_DB);
		assertEquals(jpi, mappingFromJPI_DB.getJpi());
		assertEquals(url, mappingFromJPI_DB.getUrl());

		// check jpi->url mapping (item cache) ...
		JPIMapping mappingFromJPI_ITEM_CACHE = getMappingForJpi(jpi, false);
		assertNotNull(mappingFromJPI_ITEM_CACHE);
		assertEquals(jpi, mappingFromJPI_ITEM_CACHE.getJpi());
		assertEquals(url, mappingFromJPI_ITEM_CACHE.getUrl());

		// check the entire set of stored mappings ...
		assertStorageMatchesExpectedMappings();

		// check JPI->URL mapping (service)
		String mappedURL = getJPIMappingService().jpiToUrl(jpi);
		assertEquals(url, mappedURL);

		// check URL->JPI mapping (service)
		String mappedJPI = getJPIMappingService().urlToJpi(url);
		assertEquals(jpi, mappedJPI);
	}

	/**
	 * Asks each component package's metadata provider to clear its mediator services, visiting
	 * packages in dependency order.
	 */
	protected void clearMediatorServices() {
		List<String> packageStrings = getAllPackageStrings();
		for (String packageString:packageStrings) {
			IComponentMetadataProvider provider = getService(IComponentMetadataProviderManagerService.class).
					getProviderForPackage(packageString);
			provider.clearMediatorServices();
		}
	}

	/**
	 * Returns the namespace URIs of all component packages with dependencies first, the same
	 * result as getAllComponents.
	 */
	private List<String> getAllPackageStrings() {
		IComponentService componentService = getService(IComponentService.class);
		Collection<EPackage> ePackages = componentService.getComponentPackages();
		// sort packages so that packages are processed before the packages that depend on them
		EPackage [] sorted = EMFPackageUtil.INSTANCE.asDependencySortedArray(ePackages.toArray(new EPackage [ePackages.size()]), true);
		List<String> packageStrings = new ArrayList<String>(sorted.length);
		for(EPackage ePackage:sorted) {
			packageStrings.add(ePackage.getNsURI());
		}
		return packageStrings;
	}

	// Stores and retrieves content, mapping urls to jpis on store and back on retrieve
	class ContentServiceMapper {
		/**
		 * Holds the two services given at construction. setUp builds a new instance for every
		 * test.
		 */
		private IContentService contentService;
		private IJPIMappingService mappingService;
		
		public ContentServiceMapper(IContentService contentService, IJPIMappingService mappingService) {
			this.contentService = contentService;
			this.mappingService = mappingService;
		}
		/**
		 * Converts the text with urlToJpi, hashes the bytes, rewinds the stream and stores the
		 * result as plain us-ascii text with no line delimiter. For example, a string equal to a
		 * mapping's URL is stored as that mapping's jpi.
		 */
		public IContent storeContent(String contentString) throws TeamRepositoryException, IOException {
			String jpiContentString = mappingService.urlToJpi(contentString);
			// The text must be single-byte in the default charset, such as ASCII URLs, because the
			// length passed below counts chars while the stream holds bytes.
			InputStream in = new ByteArrayInputStream(jpiContentString.getBytes());
			HashCode contentHashCode = HashCode.createHashCode(in);
			// ByteArrayInputStream.reset goes back to the mark, which is position 0 when no mark
			// was set, so storeContent3 reads every byte the hash consumed.
			in.reset();
			return contentService.storeContent3("text/plain", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, in, jpiContentString.length(), null, contentHashCode);
		}
		/**
		 * Reads the stored bytes, decodes them with the default charset, and maps the jpi text
		 * back to a URL with jpiToUrl.
		 */
		public String retrieveContent (IContent content) throws TeamRepositoryException {
			ByteArrayOutputStream out = new ByteArrayOutputStream ();
			contentService.retrieveContent(content, out);
			String jpi = out.toString();
			return mappingService.jpiToUrl(jpi);
		}
	}
	
	/**
	 * Saves auditable items, simple items and links under mapped and unmapped hosts, then checks
	 * getAllPotentialMappingURLs three times: before any mapping, after renames to the 2 hosts,
	 * and after further renames to the 3 hosts. The expected set is the same every time.
	 */
	public void testGetAllPotentialMappingURLs() throws Exception {
		List<IManagedItem> allItems = new LinkedList<>();

		JPIAuditable[] jpiAuditables = new JPIAuditable[] {
				createJPIAuditable("http://auditable.not.mapped/a"),
				createJPIAuditable("http://auditable.not.mapped/a/a"),
				createJPIAuditable("https://auditable.not.mapped/b"),
				createJPIAuditable("https://auditable.not.mapped/c/c"),
				createJPIAuditable("ftp://auditable.not.mapped/d/d"),
				createJPIAuditable("ftps://auditable.not.mapped/e/e"),
				createJPIAuditable("bad://auditable.not.mapped/f"),
				
				createJPIAuditable("http://auditable.mapped/a"),
				createJPIAuditable("http://auditable.mapped/a/a"),
				createJPIAuditable("https://auditable.mapped/b"),
				createJPIAuditable("https://auditable.mapped/c/c"),
				createJPIAuditable("ftp://auditable.mapped/d/d"),
				createJPIAuditable("ftps://auditable.mapped/e/e"),
		};

		JPISimpleItem[] jpiSimpleItems = new JPISimpleItem [] {
				createJPISimpleItem("http://simple.not.mapped/a"),
				createJPISimpleItem("http://simple.not.mapped/a/a"),
				createJPISimpleItem("https://simple.not.mapped/b"),
				createJPISimpleItem("https://simple.not.mapped/c/c"),
				createJPISimpleItem("ftp://simple.not.mapped/d/d"),
				createJPISimpleItem("ftps://simple.not.mapped/e/e"),
				createJPISimpleItem("bad://simple.not.mapped/f"),
				
				createJPISimpleItem("http://simple.mapped/a"),
				createJPISimpleItem("http://simple.mapped/a/a"),
				createJPISimpleItem("https://simple.mapped/b"),
				createJPISimpleItem("https://simple.mapped/c/c"),
				createJPISimpleItem("ftp://simple.mapped/d/d"),
				createJPISimpleItem("ftps://simple.mapped/e/e"),
		};

		ILink[] auditableLinks = new ILink[] {
				// the source and target of this link are expected in the list
				createAuditableLink("GoodLink", "http://auditable.link.source/a", "http://auditable.link.target/a"),
				// the source and target of this textual reference link are not expected in the list
				createAuditableLink("com.ibm.team.workitem.linktype.textualReference", "http://auditable.link.source/b", "http://auditable.link.target/b"),
				createAuditableLink("GoodLink", "bad://auditable.link.source/b", "bad://auditable.link.target/b"),
		};
		
		allItems.addAll(Arrays.asList(jpiAuditables));
		allItems.addAll(Arrays.asList(jpiSimpleItems));
		allItems.addAll(Arrays.asList(auditableLinks));

		// Every item and link is saved outside a transaction.
		for (IManagedItem item : allItems) {
			saveItem(item, false);
		}

		try {

			// uri pairs (source + new target); the sources are ignored by getAllPotentialMappingURLs
			URIPair[] urlPairs = new URIPair [] {
					new URIPair( "http://auditable.mapped/a",   "http://auditable2.mapped/a"),
					new URIPair( "https://auditable.mapped/b",  "https://auditable2.mapped/b"),
					new URIPair( "https://auditable.mapped/c",  "https://auditable2.mapped/c"),
					new URIPair( "ftp://auditable.mapped/d",    "ftp://auditable2.mapped/d"),
					new URIPair( "ftps://auditable.mapped/e",   "ftps://auditable2.mapped/e"),
					new URIPair( "http://simple.mapped/a",   "http://simple2.mapped/a"),
					new URIPair( "https://simple.mapped/b",  "https://simple2.mapped/b"),
					new URIPair( "https://simple.mapped/c",  "https://simple2.mapped/c"),
					new URIPair( "ftp://simple.mapped/d",    "ftp://simple2.mapped/d"),
					new URIPair( "ftps://simple.mapped/e",   "ftps://simple2.mapped/e")
			};

			// The first round ignores the mapping sources, none of which has been added as a
			// mapping yet.
			Set<String> ignoreSet = new HashSet<>();
			for (URIPair p:urlPairs) {
				ignoreSet.add(p.sourceUri);
			}

			// let's call get all potential URL mappings first, before any mapping has been added to the service
			Set<String> actual = getPotentialMappingURLs(ignoreSet);
			verifyPotentialMappings(actual);
			
			// now add the mappings
			UUID mappingEventId = UUID.generate();
			// All ten pairs go in as one mapping event. The queryable table is then loaded and
			// stored URLs are rehashed.
			doCreateMappingAndMappingEvent(Arrays.asList(urlPairs), mappingEventId);
			getInternalJPIMappingService().loadInitialQueryableURLMappings();
			
			updateURLsWithHashes();
			// get the potential mappings again, ignoring the target urls
			ignoreSet = new HashSet<>();
			for (URIPair p : urlPairs) {
				ignoreSet.add(p.targetUri);
			}
			// The second round ignores the targets, and the mapped hosts must still be absent from
			// the result.
			actual = getPotentialMappingURLs(ignoreSet);
			verifyPotentialMappings(actual);
			
			// add mappings whose sources are the targets of the existing mappings
			URIPair[] urlPairs2 = new URIPair [] {
					new URIPair( "http://auditable2.mapped/a",   "http://auditable3.mapped/a"),
					new URIPair( "https://auditable2.mapped/b",  "https://auditable3.mapped/b"),
					new URIPair( "https://auditable2.mapped/c",  "https://auditable3.mapped/c"),
					new URIPair( "ftp://auditable2.mapped/d",    "ftp://auditable3.mapped/d"),
					new URIPair( "ftps://auditable2.mapped/e",   "ftps://auditable3.mapped/e"),
					new URIPair( "http://simple2.mapped/a",   "http://simple3.mapped/a"),
					new URIPair( "https://simple2.mapped/b",  "https://simple3.mapped/b"),
					new URIPair( "https://simple2.mapped/c",  "https://simple3.mapped/c"),
					new URIPair( "ftp://simple2.mapped/d",    "ftp://simple3.mapped/d"),
					new URIPair( "ftps://simple2.mapped/e",   "ftps://simple3.mapped/e")
			};

			mappingEventId = UUID.generate();
			MappingAndMappingEventWrapper wrapper = doCreateMappingAndMappingEvent(Arrays.asList(urlPairs2), mappingEventId);
			// The second event's renames are applied with updateQueryableURLMappings instead of a
			// full reload.
			getInternalJPIMappingService().updateQueryableURLMappings(wrapper.getMappingEvent().getItemId());
			
			ignoreSet = new HashSet<>();
			for (URIPair p:urlPairs2) {
				ignoreSet.add(p.targetUri);
			}

			// the potential mappings are still the same
			actual = getPotentialMappingURLs(ignoreSet);
			verifyPotentialMappings(actual);
		} finally {
			// Deletes every saved item, links included, even if a check failed.
			for (IManagedItem item : allItems) {
				getUnlockedRepositoryItemService().deleteItem(item);
			}
		}
	}
	
	private ILink createAuditableLink(String linkType, String sourceUrl, String targetUrl) throws TeamRepositoryException {
		IURIReference source = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(sourceUrl));
		IURIReference target = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(targetUrl));
		return getLinkServiceLibrary().createLink(linkType, source, target);
	}
	
	private void verifyPotentialMappings(Set<String> actual) {

		// verify the urls of the items that are not mapped, with their counts, for both 
		// auditable and simple items
		
		assertTrue(actual.contains("http://auditable.not.mapped/a,2"));
		assertTrue(actual.contains("https://auditable.not.mapped/b,1"));
		assertTrue(actual.contains("https://auditable.not.mapped/c,1"));
		assertTrue(actual.contains("ftp://auditable.not.mapped/d,1"));
		assertTrue(actual.contains("ftps://auditable.not.mapped/e,1"));
		assertFalse(actual.contains("bad://auditable.not.mapped/f,1"));

		assertTrue(actual.contains("http://simple.not.mapped/a,2"));
		assertTrue(actual.contains("https://simple.not.mapped/b,1"));
		assertTrue(actual.contains("https://simple.not.mapped/c,1"));
		assertTrue(actual.contains("ftp://simple.not.mapped/d,1"));
		assertTrue(actual.contains("ftps://simple.not.mapped/e,1"));
		assertFalse(actual.contains("bad://simple.not.mapped/f,1"));
		
		// verify the urls of the items that are mapped
		// are not included in the list of potential server renames
		
		assertFalse(actual.contains("http://auditable.mapped/a,2"));
		assertFalse(actual.contains("https://auditable.mapped/b,1"));
		assertFalse(actual.contains("https://auditable.mapped/c,1"));
		assertFalse(actual.contains("ftp://auditable.mapped/d,1"));
		assertFalse(actual.contains("ftps://auditable.mapped/e,1"));
		
		assertFalse(actual.contains("http://simple.mapped/a,2"));
		assertFalse(actual.contains("https://simple.mapped/b,1"));
		assertFalse(actual.contains("https://simple.mapped/c,1"));
		assertFalse(actual.contains("ftp://simple.mapped/d,1"));
		assertFalse(actual.contains("ftps://simple.mapped/e,1"));
		
		// verify only the source/target of the first link are returned
		assertTrue(actual.contains("http://auditable.link.source/a,1"));
		assertTrue(actual.contains("http://auditable.link.target/a,1"));
		assertFalse(actual.contains("http://auditable.link.source/b,1"));
		assertFalse(actual.contains("http://auditable.link.target/b,1"));
		assertFalse(actual.contains("bad://auditable.link.source/b,1"));
		assertFalse(actual.contains("bad://auditable.link.target/b,1"));

	}

	/**
	 * Turns each URLInfo into a url,count string and collects the strings in a sorted set so the
	 * checks can use contains. The second argument is passed as null.
	 */
	private Set<String> getPotentialMappingURLs(Collection<String> ignorePatterns) throws Exception {
		List<URLInfo> urls = getPotentialURLMappingService().getAllPotentialMappingURLs(ignorePatterns, null);
		Set<String> urlSet = new TreeSet<>();
		for (URLInfo urlInfo:urls) {
			urlSet.add(urlInfo.getUrl()+','+urlInfo.getCount());
		}
		return urlSet;
	}
	
	/**
	 * Casts the library returned for ILinkServiceLibrary.class to that interface.
	 */
	private ILinkServiceLibrary getLinkServiceLibrary() {
		return (ILinkServiceLibrary) getService(ILinkService.class).getServiceLibrary(ILinkServiceLibrary.class);
	}

}
