/*
 * Supplies a JUnit base class for URL mapping tests. It wipes stored mappings, the queryable
 * mapping table and mapping events around every test, builds test items, links and random server
 * URLs, and reads data back either through the item cache or straight from the database. Each
 * fetch helper builds an item query, runs it in a transaction and returns the first hit or null.
 * The raw-SQL helpers find the physical table and column through the item table map, and join the
 * queryable mapping table when the provider keeps URL hashes. serverRename raises the rename
 * progress flags, processes one event and lowers the flags again even on failure.
 */
package com.ibm.team.repository.service.tests.internal.urlmapping;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.jpimapping.algorithm.IPersistentUriPairOperations;
import com.ibm.team.jfs.app.util.urlmapping.IURLMappingEvent;
import com.ibm.team.jfs.app.util.urlmapping.internal.URLMappingEvent;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel.AuditableLinkQueryModel;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.JPIMapping;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.URLChangeEvent;
import com.ibm.team.repository.common.model.query.BaseJPIMappingQueryModel.JPIMappingQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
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
import com.ibm.team.repository.internal.tests.jpimappingtest.JpimappingtestFactory;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPIAuditableInheritedQueryModel.JPIAuditableInheritedQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPIAuditableQueryModel.JPIAuditableQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPIAuditableSmallStringQueryModel.JPIAuditableSmallStringQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPIAuditableWithHelperListQueryModel.JPIAuditableWithHelperListQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPIAuditableWithHelperListSmallStringQueryModel.JPIAuditableWithHelperListSmallStringQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPIAuditableWithHelperQueryModel.JPIAuditableWithHelperQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPIAuditableWithHelperSmallStringQueryModel.JPIAuditableWithHelperSmallStringQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPIEmbeddedURLItemQueryModel.JPIEmbeddedURLItemQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPISimpleItemBadExtensionQueryModel.JPISimpleItemBadExtensionQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPISimpleItemSmallStringQueryModel.JPISimpleItemSmallStringQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPISimpleItemTooLongStringQueryModel.JPISimpleItemTooLongStringQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPISimpleItemWithHelperQueryModel.JPISimpleItemWithHelperQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPISimpleItemWithHelperSmallStringQueryModel.JPISimpleItemWithHelperSmallStringQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPISimpleItemWithTwoURLsQueryModel.JPISimpleItemWithTwoURLsQueryModel;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.rdb.IDbHeartbeatService;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.schemagen.util.DBStringBuffer;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IPotentialURLMappingService;
import com.ibm.team.repository.service.mapping.internal.IInternalGlobalServerRenameProgressService;
import com.ibm.team.repository.service.mapping.internal.IInternalJPIMappingService;
import com.ibm.team.repository.service.mapping.internal.IInternalMappingEventService;
import com.ibm.team.repository.service.mapping.internal.IInternalServerRenameProgressService;
import com.ibm.team.repository.service.mapping.internal.IInternalServerRenameService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Subclasses pass a test name to the superclass constructor and inherit the setUp and tearDown
 * cleanup along with every helper below. nls warnings are suppressed because the class holds many
 * literal URL and SQL fragments.
 */
@SuppressWarnings("nls")
public class AbstractJPIMappingServiceTest extends AbstractRemoteServiceTestCase {

    /**
     * Both flags are compile-time true, so setUp and tearDown always run the three clear steps.
     * Setting one to false leaves mappings or events from a previous test in place, which can
     * break count-based checks such as getMappingCount.
     */
    private static final boolean CLEAR_MAPPINGS_BEFORE_EACH_TEST = true;
    private static final boolean CLEAR_MAPPINGS_AFTER_EACH_TEST = true;

    /**
     * Passed as the bypassCache argument of doFetchItem. False sends the handle through the
     * mediator's fetchItems call instead of fetchStateBypassCache.
     */
    protected static final boolean FETCH_FROM_ITEM_CACHE = false;

    /**
     * True makes doFetchItem call fetchStateBypassCache, reading stored state rather than going
     * through fetchItems.
     */
    protected static final boolean FETCH_FROM_DB = true;

    /**
     * Value for the isSaveInTxn flag of saveItem. False routes the save through the unlocked
     * service's saveItem, with no transaction opened by this class.
     */
    protected static final boolean SAVE = false;

    /**
     * True makes saveItem wrap the save in runInTransaction via saveItemInTxn.
     */
    protected static final boolean SAVE_IN_TXN = true;

    /**
     * getEmbeddedURLText places these markers directly before and after the URL, with no separator
     * between marker and URL.
     */
    private static final String START_URL_MARKER = "START_URL";

    private static final String END_URL_MARKER = "END_URL";

    /**
     * Table name in brace notation. Every SQL string here that contains it passes through
     * RepositoryQueryRewriter.rewriteQuery before it is prepared.
     */
    private static final String QUERYABLE_JPI_MAPPING_QN = "{REPOSITORY.QUERYABLE_JPI_MAPPING}";

    public AbstractJPIMappingServiceTest(String name) {
        super(name);
    }

    /**
     * Runs the superclass setup first, then the clear steps, which reach their services through
     * getService. clearMappings and clearMappingEvents assert emptiness, so a store that cannot be
     * emptied fails the test before its body runs.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        if (CLEAR_MAPPINGS_BEFORE_EACH_TEST) {
            clearMappings();
            clearQueryablePropertyMappings();
            clearMappingEvents();
        }
    }

    /**
     * Clears the same three stores after the superclass teardown, so data written by a test that
     * failed midway does not reach the next test. The assertions inside the clear helpers can
     * themselves make tearDown fail.
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        if (CLEAR_MAPPINGS_AFTER_EACH_TEST) {
            clearMappings();
            clearQueryablePropertyMappings();
            clearMappingEvents();
        }
    }

    /**
     * Each getter below looks its service up by interface class on every call. Nothing is cached
     * in this class, so the getters are also used freely inside transaction callbacks.
     */
    protected IInternalJPIMappingService getInternalJPIMappingService() {
        return getService(IInternalJPIMappingService.class);
    }

    protected IJPIMappingService getJPIMappingService() {
        return getService(IJPIMappingService.class);
    }

    protected IPotentialURLMappingService getPotentialURLMappingService() {
        return getService(IPotentialURLMappingService.class);
    }

    protected IInternalPrimitiveTransactionService getInternalTransactionService() {
        return getService(IInternalPrimitiveTransactionService.class);
    }

    protected IMappingService getMappingService() {
        return getService(IMappingService.class);
    }

    protected IInternalMappingEventService getInternalMappingEventService() {
        return getService(IInternalMappingEventService.class);
    }

    protected IUnlockedRepositoryItemService getUnlockedRepositoryItemService() {
        return getService(IUnlockedRepositoryItemService.class);
    }

    protected IInternalServerRenameService getInternalServerRenameService() {
        return getService(IInternalServerRenameService.class);
    }

    protected IInternalServerRenameProgressService getInternalServerRenameProgressService() {
        return getService(IInternalServerRenameProgressService.class);
    }

    protected IDbHeartbeatService getDbHeartbeatService() {
        return getService(IDbHeartbeatService.class);
    }

    protected IInternalGlobalServerRenameProgressService getInternalGlobalServerRenameProgressService() {
        return getService(IInternalGlobalServerRenameProgressService.class);
    }

    protected IServerModeService getServerModeService() {
        return getService(IServerModeService.class);
    }

    /**
     * Counts what getAllMappings on the internal service returns. clearMappings checks this same
     * call separately from its two database queries.
     */
    protected int getMappingCount() throws TeamRepositoryException {
        return getInternalJPIMappingService().getAllMappings().size();
    }

    /**
     * Uses two independently generated random hosts, so the old and new URLs almost surely differ,
     * plus a fresh event id. The mapping returned is the one read back for the new URL.
     */
    protected JPIMapping createMapping() throws TeamRepositoryException {
        String oldUrl = getRandomHostPublicUri();
        String newUrl = getRandomHostPublicUri();
        UUID mappingEventId = UUID.generate();

        return doCreateMapping(oldUrl, newUrl, mappingEventId);
    }

    /**
     * Registers one old-to-new pair, then reads back the mapping for the new URL and asserts that
     * it exists and carries the same URL and event id. A failing assertion stops the test before
     * anything is returned.
     */
    protected JPIMapping doCreateMapping(String oldUrl, String newUrl, UUID mappingEventId) throws TeamRepositoryException {
        URIPair uriPair = new URIPair(oldUrl, newUrl);

        // The result of addMappings2 is not used here. doCreateMappingAndMappingEvent reads it to
        // get the pairs it reports back, each with its derived flag.
        getInternalJPIMappingService().addMappings2(Collections.singletonList(uriPair), mappingEventId);

        // Looked up by the target URL; the assertions below require the mapping's URL to equal
        // newUrl.
        JPIMapping mapping = getInternalJPIMappingService().getMappingForUrl(newUrl);
        assertNotNull(mapping);
        assertEquals(newUrl, mapping.getUrl());
        assertEquals(mappingEventId, mapping.getMappingEventId());

        return mapping;
    }

    /**
     * Single-pair convenience: it wraps the two URLs in a singleton list and delegates to the list
     * version.
     */
    protected MappingAndMappingEventWrapper doCreateMappingAndMappingEvent(String oldUrl, String newUrl, UUID mappingEventId) throws TeamRepositoryException {
        URIPair uriPair = new URIPair(oldUrl, newUrl);
        return doCreateMappingAndMappingEvent(Collections.singletonList(uriPair), mappingEventId);
    }

    /**
     * pairs must not be empty, because the first pair's target URL drives the lookup. Only that
     * first pair's mapping is put in the wrapper, even when several pairs are added.
     */
    protected MappingAndMappingEventWrapper doCreateMappingAndMappingEvent(List<URIPair> pairs, UUID mappingEventId)
            throws TeamRepositoryException {
        IPersistentUriPairOperations operations = getInternalJPIMappingService().addMappings2(pairs, mappingEventId);

        JPIMapping mapping = getInternalJPIMappingService().getMappingForUrl(pairs.get(0).targetUri);
        assertNotNull(mapping);
        assertEquals(pairs.get(0).targetUri, mapping.getUrl());
        assertEquals(mappingEventId, mapping.getMappingEventId());

        // Builds the event by hand from what addMappings2 reported, under the public context,
        // instead of asking the mapping event service to create it. It is saved only after the
        // mapping assertions pass.
        MappingEvent mappingEvent = (MappingEvent) MappingEvent.ITEM_TYPE.createItem();
        mappingEvent.setEventId(mappingEventId);
        mappingEvent.setContextId(IContext.PUBLIC);
        // Adds one URL change per reported pair, copying the source, the target and the derived
        // flag. The change count follows getUrlMappings, not the input list.
        for (URIPair urlMapping : operations.getUrlMappings()) {
            URLChangeEvent newChangeEvent = RepositoryFactory.eINSTANCE.createURLChangeEvent();
            newChangeEvent.setOldURL(urlMapping.sourceUri);
            newChangeEvent.setNewURL(urlMapping.targetUri);
            newChangeEvent.setDerived(urlMapping.derived);
            mappingEvent.getURLChanges().add(newChangeEvent);
        }
        getInternalMappingEventService().saveMappingEvent(mappingEvent);

        return new MappingAndMappingEventWrapper(mapping, mappingEvent);
    }

    /**
     * Checks emptiness three ways: the service's own view, a database query loaded through
     * fetchItems, and one loaded through fetchStateBypassCache. A stale cached copy and a leftover
     * row each fail an assertion.
     */
    protected void clearMappings() throws TeamRepositoryException {
        getInternalJPIMappingService().clearMappings();

        // Verify there are no mappings remaining in the cache and the DB
        assertEquals(0, getInternalJPIMappingService().getAllMappings().size());
        assertEquals(0, getAllMappingsFromDb(false).size());
        assertEquals(0, getAllMappingsFromDb(true).size());
    }

    /**
     * Re-reads events after clearing and asserts that the returned list is empty, so events that
     * survive from earlier tests fail the test at once.
     */
    protected void clearMappingEvents() throws TeamRepositoryException {
        getInternalMappingEventService().clearMappingEvents();

        // Verify there are no mapping events remaining in the DB
        List<MappingEvent> mappingEvents = getInternalMappingEventService().getMappingEvents(null);
        assertEquals(0, mappingEvents.size());
    }

    /**
     * Creates an unsaved item whose URL lives only in a helper object that has its own freshly
     * generated internal id. Tests read it back through jpiHelper().uri, not through a top-level
     * uri.
     */
    protected JPISimpleItemWithHelper createJPISimpleItemWithHelper(String uri) {
        JPISimpleItemWithHelper newItem = (JPISimpleItemWithHelper) JPISimpleItemWithHelper.ITEM_TYPE.createItem();

        JPIHelper helper = JpimappingtestFactory.eINSTANCE.createJPIHelper();
        helper.setInternalId(UUID.generate());
        helper.setUri(uri);
        newItem.setJpiHelper(helper);

        return newItem;
    }

    /**
     * Same as the one-argument version but also attaches the given content to the helper. A null
     * content is handed to setContent unchanged.
     */
    protected JPISimpleItemWithHelper createJPISimpleItemWithHelper(String uri, IContent content) {
        JPISimpleItemWithHelper newItem = (JPISimpleItemWithHelper) JPISimpleItemWithHelper.ITEM_TYPE.createItem();

        JPIHelper helper = JpimappingtestFactory.eINSTANCE.createJPIHelper();
        helper.setInternalId(UUID.generate());
        helper.setUri(uri);
        helper.setContent(content);
        newItem.setJpiHelper(helper);

        return newItem;
    }

    /**
     * Returns an unsaved item; it reaches the database only when passed to saveItem.
     */
    protected JPISimpleItem createJPISimpleItem(String uri) {
        JPISimpleItem newItem = (JPISimpleItem) JPISimpleItem.ITEM_TYPE.createItem();
        newItem.setUri(uri);
        return newItem;
    }

    /**
     * The two URLs go into separate attributes. fetchJPISimpleItemWithMultipleURLs must be given
     * both to find the item, because it matches uri1 and uri2 together.
     */
    protected JPISimpleItemWithTwoURLs createJPISimpleItemWithMultipleURLs(String uri1, String uri2) {
        JPISimpleItemWithTwoURLs newItem = (JPISimpleItemWithTwoURLs) JPISimpleItemWithTwoURLs.ITEM_TYPE.createItem();
        newItem.setUri1(uri1);
        newItem.setUri2(uri2);
        return newItem;
    }

    /**
     * Auditable counterpart of createJPISimpleItem, with the URL stored on the item itself.
     */
    protected JPIAuditable createJPIAuditable(String uri) {
        JPIAuditable newItem = (JPIAuditable) JPIAuditable.ITEM_TYPE.createItem();
        newItem.setUri(uri);
        return newItem;
    }

    /*
     * Create an item whose two text attributes (one plain, one with the URL annotation) both hold the
     * given embedded URL text
     */
    protected JPIEmbeddedURLItem createJPIEmbeddedURLItem(String embeddedURLText) {
        JPIEmbeddedURLItem newItem = (JPIEmbeddedURLItem) JPIEmbeddedURLItem.ITEM_TYPE.createItem();
        newItem.setTextWithEmbeddedURLs(embeddedURLText);
        newItem.setTextWithEmbeddedURLsAndAnnotation(embeddedURLText);
        return newItem;
    }

    protected JPIAuditableInherited createJPIAuditableInherited(String uri) {
        JPIAuditableInherited newItem = (JPIAuditableInherited) JPIAuditableInherited.ITEM_TYPE.createItem();
        newItem.setUri(uri);
        return newItem;
    }

    /**
     * Auditable helper variant: as with createJPISimpleItemWithHelper, the URL can be reached only
     * through the helper, which gets a new internal id.
     */
    protected JPIAuditableWithHelper createJPIAuditableWithHelper(String uri) {
        JPIAuditableWithHelper newItem = (JPIAuditableWithHelper) JPIAuditableWithHelper.ITEM_TYPE.createItem();

        JPIHelper helper = JpimappingtestFactory.eINSTANCE.createJPIHelper();
        helper.setInternalId(UUID.generate());
        helper.setUri(uri);
        newItem.setJpiHelper(helper);

        return newItem;
    }

    /**
     * Sets the item's own uri and adds one helper per entry in helperURLs, each with a new
     * internal id. An empty list gives an item with no helpers, and duplicate URLs give duplicate
     * helpers with distinct ids.
     */
    protected JPIAuditableWithHelperList createJPIAuditableWithHelperList(String uri, List<String> helperURLs) {
        JPIAuditableWithHelperList newItem = (JPIAuditableWithHelperList) JPIAuditableWithHelperList.ITEM_TYPE.createItem();
        newItem.setUri(uri);
        for (String helperURL : helperURLs) {
            JPIHelper helper = JpimappingtestFactory.eINSTANCE.createJPIHelper();
            helper.setInternalId(UUID.generate());
            helper.setUri(helperURL);
            newItem.getJpiHelpers().add(helper);
        }
        return newItem;
    }

    /**
     * The small-string creators that follow mirror the methods above, using the small-string item
     * and helper types instead.
     */
    protected JPISimpleItemWithHelperSmallString createJPISimpleItemWithHelperSmallString(String uri) {
        JPISimpleItemWithHelperSmallString newItem = (JPISimpleItemWithHelperSmallString) JPISimpleItemWithHelperSmallString.ITEM_TYPE.createItem();

        JPIHelperSmallString helper = JpimappingtestFactory.eINSTANCE.createJPIHelperSmallString();
        helper.setInternalId(UUID.generate());
        helper.setUri(uri);
        newItem.setJpiHelper(helper);

        return newItem;
    }

    protected JPISimpleItemWithHelperSmallString createJPISimpleItemWithHelperSmallString(String uri, IContent content) {
        JPISimpleItemWithHelperSmallString newItem = (JPISimpleItemWithHelperSmallString) JPISimpleItemWithHelperSmallString.ITEM_TYPE.createItem();

        JPIHelperSmallString helper = JpimappingtestFactory.eINSTANCE.createJPIHelperSmallString();
        helper.setInternalId(UUID.generate());
        helper.setUri(uri);
        helper.setContent(content);
        newItem.setJpiHelper(helper);

        return newItem;

    }

    protected JPISimpleItemSmallString createJPISimpleItemSmallString(String uri) {
        JPISimpleItemSmallString newItem = (JPISimpleItemSmallString) JPISimpleItemSmallString.ITEM_TYPE.createItem();
        newItem.setUri(uri);
        return newItem;
    }

    protected JPIAuditableSmallString createJPIAuditableSmallString(String uri) {
        JPIAuditableSmallString newItem = (JPIAuditableSmallString) JPIAuditableSmallString.ITEM_TYPE.createItem();
        newItem.setUri(uri);
        return newItem;
    }

    protected JPIAuditableWithHelperSmallString createJPIAuditableWithHelperSmallString(String uri) {
        JPIAuditableWithHelperSmallString newItem = (JPIAuditableWithHelperSmallString) JPIAuditableWithHelperSmallString.ITEM_TYPE.createItem();

        JPIHelperSmallString helper = JpimappingtestFactory.eINSTANCE.createJPIHelperSmallString();
        helper.setInternalId(UUID.generate());
        helper.setUri(uri);
        newItem.setJpiHelper(helper);

        return newItem;
    }

    /**
     * Mirrors createJPIAuditableWithHelperList with small-string helpers, so the same rules for
     * empty lists and duplicates apply.
     */
    protected JPIAuditableWithHelperListSmallString createJPIAuditableWithHelperListSmallString(String uri, List<String> helperURLs) {
        JPIAuditableWithHelperListSmallString newItem = (JPIAuditableWithHelperListSmallString) JPIAuditableWithHelperListSmallString.ITEM_TYPE.createItem();
        newItem.setUri(uri);
        for (String helperURL : helperURLs) {
            JPIHelperSmallString helper = JpimappingtestFactory.eINSTANCE.createJPIHelperSmallString();
            helper.setInternalId(UUID.generate());
            helper.setUri(helperURL);
            newItem.getJpiHelpers().add(helper);
        }
        return newItem;
    }

    /**
     * Builds an unsaved link whose source and target references are created from the parsed URI
     * together with the raw string. A string that java.net.URI cannot parse throws
     * URISyntaxException before any item is created.
     */
    protected AuditableLink createLink(String sourceUri, String targetUri) throws URISyntaxException {
        IURIReference sourceRef = IReferenceFactory.INSTANCE.createReferenceFromURI(new URI(sourceUri), sourceUri);
        IURIReference targetRef = IReferenceFactory.INSTANCE.createReferenceFromURI(new URI(targetUri), targetUri);
        AuditableLink link = (AuditableLink) AuditableLink.ITEM_TYPE.createItem();
        // A fresh UUID as the name gives each link a distinct name. fetchLink finds links by
        // source URI, not by name.
        link.setName(UUID.generate().getUuidValue());
        link.setSourceRef(sourceRef);
        link.setTargetRef(targetRef);
        return link;
    }

    /**
     * Same shape as createJPISimpleItem, for the bad-extension item type.
     */
    protected JPISimpleItemBadExtension createJPISimpleItemBadExtension(String uri) {
        JPISimpleItemBadExtension newItem = (JPISimpleItemBadExtension) JPISimpleItemBadExtension.ITEM_TYPE.createItem();
        newItem.setUri(uri);
        return newItem;
    }

    /**
     * Sets the annotated uri and the plain uriNoAnnotation attribute independently, so a test can
     * store a different value in each.
     */
    protected JPISimpleItemTooLongString createJPISimpleItemTooLongString(String uri, String uriNoAnnotation) {
        JPISimpleItemTooLongString newItem = (JPISimpleItemTooLongString) JPISimpleItemTooLongString.ITEM_TYPE.createItem();
        newItem.setUri(uri);
        newItem.setUriNoAnnotation(uriNoAnnotation);
        return newItem;
    }

    /**
     * Every typed fetch below follows one pattern. It builds a query on the type's ROOT model,
     * filters a URL attribute by exact equality, then hands the query to fetchItemBypassCache or
     * fetchItemFromCache. When several items match, only the first handle is loaded.
     */
    protected JPISimpleItem fetchJPISimpleItem(String uri, boolean bypassCache) throws TeamRepositoryException {
        JPISimpleItemQueryModel model = JPISimpleItemQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(model.uri()._eq(uri));

        // True reads stored state directly; false goes through the mediator's fetchItems.
        if (bypassCache) {
            return (JPISimpleItem) fetchItemBypassCache(query);
        }
        return (JPISimpleItem) fetchItemFromCache(query);
    }

    protected JPISimpleItemSmallString fetchJPISimpleItemSmallString(String uri, boolean bypassCache) throws TeamRepositoryException {
        JPISimpleItemSmallStringQueryModel model = JPISimpleItemSmallStringQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(model.uri()._eq(uri));

        if (bypassCache) {
            return (JPISimpleItemSmallString) fetchItemBypassCache(query);
        }
        return (JPISimpleItemSmallString) fetchItemFromCache(query);
    }

    protected JPISimpleItemWithTwoURLs fetchJPISimpleItemWithMultipleURLs(String uri1, String uri2, boolean bypassCache) throws TeamRepositoryException {
        JPISimpleItemWithTwoURLsQueryModel model = JPISimpleItemWithTwoURLsQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Both attributes must match, so an item that shares only one of the two URLs is not
        // returned.
        query.filter(model.uri1()._eq(uri1)._and(model.uri2()._eq(uri2)));

        if (bypassCache) {
            return (JPISimpleItemWithTwoURLs) fetchItemBypassCache(query);
        }
        return (JPISimpleItemWithTwoURLs) fetchItemFromCache(query);
    }

    protected JPIAuditable fetchJPIAuditable(String uri, boolean bypassCache) throws TeamRepositoryException {
        JPIAuditableQueryModel model = JPIAuditableQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(model.uri()._eq(uri));

        if (bypassCache) {
            return (JPIAuditable) fetchItemBypassCache(query);
        }
        return (JPIAuditable) fetchItemFromCache(query);
    }

    protected JPIAuditableSmallString fetchJPIAuditableSmallString(String uri, boolean bypassCache) throws TeamRepositoryException {
        JPIAuditableSmallStringQueryModel model = JPIAuditableSmallStringQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(model.uri()._eq(uri));

        if (bypassCache) {
            return (JPIAuditableSmallString) fetchItemBypassCache(query);
        }
        return (JPIAuditableSmallString) fetchItemFromCache(query);
    }

    protected JPIEmbeddedURLItem fetchJPIEmbeddedURLItem(String embeddedURLText, boolean bypassCache) throws TeamRepositoryException {
        JPIEmbeddedURLItemQueryModel model = JPIEmbeddedURLItemQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Equality applies to the whole text. The argument must be the exact stored string, such
        // as a value built by getEmbeddedURLText, not just the URL inside it.
        query.filter(model.textWithEmbeddedURLs()._eq(embeddedURLText));

        if (bypassCache) {
            return (JPIEmbeddedURLItem) fetchItemBypassCache(query);
        }
        return (JPIEmbeddedURLItem) fetchItemFromCache(query);
    }

    protected JPIAuditableInherited fetchJPIAuditableInherited(String uri, boolean bypassCache) throws TeamRepositoryException {
        JPIAuditableInheritedQueryModel model = JPIAuditableInheritedQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(model.uri()._eq(uri));

        if (bypassCache) {
            return (JPIAuditableInherited) fetchItemBypassCache(query);
        }
        return (JPIAuditableInherited) fetchItemFromCache(query);
    }

    protected JPISimpleItemWithHelper fetchJPISimpleItemWithHelper(String uri, boolean bypassCache) throws TeamRepositoryException {
        JPISimpleItemWithHelperQueryModel model = JPISimpleItemWithHelperQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Filters on the helper's uri, which is the only place createJPISimpleItemWithHelper
        // stores the URL.
        query.filter(model.jpiHelper().uri()._eq(uri));

        if (bypassCache) {
            return (JPISimpleItemWithHelper) fetchItemBypassCache(query);
        }
        return (JPISimpleItemWithHelper) fetchItemFromCache(query);
    }

    protected JPISimpleItemWithHelperSmallString fetchJPISimpleItemWithHelperSmallString(String uri, boolean bypassCache) throws TeamRepositoryException {
        JPISimpleItemWithHelperSmallStringQueryModel model = JPISimpleItemWithHelperSmallStringQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(model.jpiHelper().uri()._eq(uri));

        if (bypassCache) {
            return (JPISimpleItemWithHelperSmallString) fetchItemBypassCache(query);
        }
        return (JPISimpleItemWithHelperSmallString) fetchItemFromCache(query);
    }

    protected JPIAuditableWithHelper fetchJPIAuditableWithHelper(String uri, boolean bypassCache) throws TeamRepositoryException {
        JPIAuditableWithHelperQueryModel model = JPIAuditableWithHelperQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(model.jpiHelper().uri()._eq(uri));

        if (bypassCache) {
            return (JPIAuditableWithHelper) fetchItemBypassCache(query);
        } else {
            return (JPIAuditableWithHelper) fetchItemFromCache(query);
        }
    }

    protected JPIAuditableWithHelperSmallString fetchJPIAuditableWithHelperSmallString(String uri, boolean bypassCache) throws TeamRepositoryException {
        JPIAuditableWithHelperSmallStringQueryModel model = JPIAuditableWithHelperSmallStringQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(model.jpiHelper().uri()._eq(uri));

        if (bypassCache) {
            return (JPIAuditableWithHelperSmallString) fetchItemBypassCache(query);
        } else {
            return (JPIAuditableWithHelperSmallString) fetchItemFromCache(query);
        }
    }

    protected JPIAuditableWithHelperList fetchJPIAuditableWithHelperList(String uri, boolean bypassCache) throws TeamRepositoryException {
        JPIAuditableWithHelperListQueryModel model = JPIAuditableWithHelperListQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Matches on the uri of the helpers in the list, not on the item's own uri set by
        // createJPIAuditableWithHelperList. Pass one of the helper URLs.
        query.filter(model.jpiHelpers().uri()._eq(uri));

        if (bypassCache) {
            return (JPIAuditableWithHelperList) fetchItemBypassCache(query);
        } else {
            return (JPIAuditableWithHelperList) fetchItemFromCache(query);
        }
    }

    protected JPIAuditableWithHelperListSmallString fetchJPIAuditableWithHelperListSmallString(String uri, boolean bypassCache) throws TeamRepositoryException {
        JPIAuditableWithHelperListSmallStringQueryModel model = JPIAuditableWithHelperListSmallStringQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(model.jpiHelpers().uri()._eq(uri));

        if (bypassCache) {
            return (JPIAuditableWithHelperListSmallString) fetchItemBypassCache(query);
        } else {
            return (JPIAuditableWithHelperListSmallString) fetchItemFromCache(query);
        }
    }

    protected AuditableLink fetchLink(String uri, boolean bypassCache) throws TeamRepositoryException {
        AuditableLinkQueryModel model = AuditableLinkQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Finds links by source reference URI only. If several links share a source, the first
        // handle the query returns decides which one is loaded.
        query.filter(model.sourceRef().uri()._eq(uri));

        if (bypassCache) {
            return (AuditableLink) fetchItemBypassCache(query);
        } else {
            return (AuditableLink) fetchItemFromCache(query);
        }
    }

    protected JPISimpleItemBadExtension fetchJPISimpleItemBadExtension(String uri, boolean bypassCache) throws TeamRepositoryException {
        JPISimpleItemBadExtensionQueryModel model = JPISimpleItemBadExtensionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(model.uri()._eq(uri));

        if (bypassCache) {
            return (JPISimpleItemBadExtension) fetchItemBypassCache(query);
        }
        return (JPISimpleItemBadExtension) fetchItemFromCache(query);
    }

    /**
     * handle is always applied as a filter. uri and uriNoAnnation each add a filter only when
     * non-null, so passing null for both selects by handle alone.
     */
    protected JPISimpleItemTooLongString fetchJPISimpleItemTooLongString(IItemHandle handle, String uri, String uriNoAnnation, boolean bypassCache)
            throws TeamRepositoryException {
        JPISimpleItemTooLongStringQueryModel model = JPISimpleItemTooLongStringQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        if (uri != null) {
            query.filter(model.uri()._eq(uri));
        }

        if (uriNoAnnation != null) {
            query.filter(model.uriNoAnnotation()._eq(uriNoAnnation));
        }
        query.filter(model._eq(handle));

        if (bypassCache) {
            return (JPISimpleItemTooLongString) fetchItemBypassCache(query);
        }
        return (JPISimpleItemTooLongString) fetchItemFromCache(query);
    }

    protected String getInvalidUri() {
        // A string that is not a valid URI
        return "%sdw46423ege";
    }

    /**
     * Example: a value "a_b_c" becomes "aUbUc".
     */
    private String removeUnderscores(String uri) {
        // Convert any underscores to U to create valid URI.
        return uri.replace('_', 'U');
    }

    // Builds a public server URI whose host name is derived from a random UUID
    protected String getRandomHostPublicUri() {
        StringBuffer sb = new StringBuffer();
        sb.append("https://");
        sb.append(removeUnderscores(UUID.generate().getUuidValue()));
        sb.append(":9443");
        sb.append("/jts");
        return sb.toString();
    }

    // Version of getRandomHostPublicUri taking the context root as a String
    // Context root here does not include the leading slash
    protected String getRandomHostPublicUri(String contextRoot) {
        // Same host generation as above. The slash is appended before contextRoot, so "ccm" gives
        // a URL ending in ":9443/ccm", while "/ccm" would give a double slash.
        StringBuffer sb = new StringBuffer();
        sb.append("https://");
        sb.append(removeUnderscores(UUID.generate().getUuidValue()));
        sb.append(":9443/");
        sb.append(contextRoot);
        return sb.toString();
    }

    // Version of getRandomHostPublicUri that will be relatively likely to generate non-unique URLs
    protected String getRandomHostPublicUri2() {
        StringBuffer sb = new StringBuffer();
        sb.append("https://");
        // nextInt(10000) picks one of 10,000 hosts numbered 0 to 9999. After about 118 calls, the
        // chance of at least one repeated host passes one half.
        sb.append("com.ibm.test" + new Random().nextInt(10000));
        sb.append(":9443");
        sb.append("/jts");
        return sb.toString();
    }

    // Version of getRandomHostPublicUri for n URLs with each URL's context root a unique extension
    // with the same root.
    protected String[] getRandomHostPublicURI_OverlappingContextRoots(int n) {
        // n must be at least 1, because urls[0] is always written; an n of 0 throws
        // ArrayIndexOutOfBoundsException.
        String uniqueId = "com.ibm.test" + new Random().nextInt(10000);
        StringBuffer sb = new StringBuffer();
        sb.append("https://");
        sb.append(removeUnderscores(uniqueId));
        sb.append(":9443");
        sb.append("/jts");
        String[] urls = new String[n];
        urls[0] = sb.toString();
        // For n = 3 this returns .../jts, .../jts01 and .../jts02. From i = 10 the suffix becomes
        // "010", "011" and so on, and every URL keeps the first one as a string prefix.
        for (int i = 1; i < n; i++) {
            urls[i] = (sb.toString()) + "0" + i;
        }

        return urls;
    }

    // Create embedded URL text to be recognized in JPI Mapping processing
    protected String getEmbeddedURLText(String uri) {
        StringBuffer sb = new StringBuffer();
        sb.append(START_URL_MARKER);
        sb.append(uri);
        sb.append(END_URL_MARKER);
        return sb.toString();
    }

    /**
     * Appends /artifact/ and a fresh UUID to serverUri, so all artifacts under one server share
     * that prefix. A serverUri that ends in a slash yields a double slash.
     */
    protected String getRandomArtifactUri(String serverUri) {
        StringBuffer sb = new StringBuffer();
        sb.append(serverUri);
        sb.append("/artifact/");
        sb.append(UUID.generate().getUuidValue());
        return sb.toString();
    }

    // Version of getRandomArtifactUri that will be more likely to generate the exact same URL multiple
    // times
    protected String getRandomArtifactUri2(String serverUri) {
        StringBuffer sb = new StringBuffer();
        sb.append(serverUri);
        sb.append("/artifact/");
        // Only 10,000 suffixes are possible, so repeated calls with the same serverUri can return
        // identical artifact URLs.
        sb.append(new Random().nextInt(10000));
        return sb.toString();
    }

    protected UUID getRandomMappingEventId() {
        return UUID.generate();
    }

    /**
     * Thin wrapper that passes false as bypassCache.
     */
    protected Item fetchItemFromCache(final IItemQuery query) throws TeamRepositoryException {
        return doFetchItem(query, FETCH_FROM_ITEM_CACHE);
    }

    protected Item fetchItemBypassCache(final IItemQuery query) throws TeamRepositoryException {
        return doFetchItem(query, FETCH_FROM_DB);
    }

    /**
     * Runs inside runInTransaction with the flag true, the same flag the other read helpers pass.
     * Returns null when the query matches nothing. The finally block closes the query result on
     * every path, including that early null return.
     */
    private Item doFetchItem(final IItemQuery query, final boolean bypassCache) throws TeamRepositoryException {
        Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // No parameters are passed, so the query must carry its own filter values.
                IItemQueryResult queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);

                try {
                    if (!queryResult.hasNext()) {
                        return null;
                    }

                    // Only the first handle is taken; any further matches are left unread.
                    IItemHandle handle = queryResult.nextHandle();

                    IItem fetchedItem;
                    if (bypassCache) {
                        fetchedItem = txMediator.fetchStateBypassCache(handle);
                    } else {
                        // fetchItems takes a list, so the single handle is wrapped in one. The
                        // assertion fails if the mediator returns anything other than exactly one
                        // item.
                        List<IItemHandle> handles = new ArrayList<IItemHandle>(1);
                        handles.add(handle);
                        List<Item> fetchedItems = txMediator.fetchItems(handles);
                        assertEquals(1, fetchedItems.size());
                        fetchedItem = fetchedItems.get(0);
                    }

                    return fetchedItem;
                } finally {
                    queryResult.close();
                }
            }
        });

        return (Item) finalResult;
    }

    /*
     * Return the URI value for the given JPI test item, fetched directly by querying
     *
     * @param item The item whose URI value should be fetched. Must be a JPI Test Item
     *
     * @throws TeamRepositoryException
     */
    protected String getDbUriValueForItem(Item item, String columnName) throws TeamRepositoryException {
        // The item must already be saved, because its item id is the literal in the WHERE clause
        // of the raw SQL built below.
        String itemIdString = item.getItemId().getUuidValue();
        IItemType itemType = item.getItemType();

        // Do not use item cache and TxnStateMediator in order to directly access DB for URI
        // representation
        ItemTableMap tableMap = getMappingService().getTableMapFor(itemType);

        // logicalSchemaName is used only when the provider does not use a single schema; see
        // doGetDbUriValueForJPITestItem.
        String logicalSchemaName = tableMap.getTable().getSchema().getName();
        String physicalTableName = tableMap.getTable().getDbName();
        String physicalUriColumnName = null;
        String physicalItemIdColumnName = null;
        // Stays false unless the matched column's feature map is flagged as a URL string attribute
        // to hash.
        boolean isURLAttribute = false;

        EList<FeatureMap> featureMaps = tableMap.getFeatureMaps();
        // Every feature map is scanned with no early exit, so when several hold a column with the
        // requested logical name, the last one wins. The item id column is found in the same pass.
        // If nothing matches, the physical column name stays null.
        for (FeatureMap featureMap : featureMaps) {
            ColumnMap match = getMatchingColumn(featureMap, columnName);
            if (match != null) {
                physicalUriColumnName = match.getColumn().getDbName();
                isURLAttribute = isURLColumnThatNeedsHashing(match);
            }
            // itemId is matched by logical name just like the URL column, using the same search
            // that descends into helpers.
            ColumnMap itemIdMatch = getMatchingColumn(featureMap, "itemId");
            if (itemIdMatch != null) {
                physicalItemIdColumnName = itemIdMatch.getColumn().getDbName();
            }
        }

        return doGetDbUriValueForJPITestItem(logicalSchemaName, physicalTableName, physicalItemIdColumnName, physicalUriColumnName, itemIdString,
                isURLAttribute);
    }

    /**
     * Depth-first search. For a helper reference, its nested feature maps are searched recursively
     * and the first match wins. For any other feature map, each column's logical name is compared
     * with String.equals, so case matters. Returns null when nothing matches.
     */
    protected ColumnMap getMatchingColumn(FeatureMap featureMap, String columnName) {
        if (featureMap.isHelperRef()) {
            EList<FeatureMap> innerFeatureMaps = featureMap.getFeatureMaps();

            for (FeatureMap innerFeatureMap : innerFeatureMaps) {
                ColumnMap matchingCol = getMatchingColumn(innerFeatureMap, columnName);
                if (matchingCol != null) {
                    return matchingCol;
                }
            }
            // no match found after looking at all sub-features for this helper ref
            return null;

        } else {
            // just looking at columns directly associated with current feature map
            EList<ColumnMap> columnMaps = featureMap.getColumnMaps();
            for (ColumnMap columnMap : columnMaps) {
                Column column = columnMap.getColumn();
                String logicalColumnName = column.getLogicalName();
                if (logicalColumnName.equals(columnName)) {
                    // found match
                    return columnMap;
                }
            }
            // no match found
            return null;
        }
    }

    /**
     * A column counts as hashed only if its direct container is a FeatureMap flagged
     * isURLStringAttributeToHash. A column with no container, or with some other container, is
     * treated as not hashed.
     */
    private boolean isURLColumnThatNeedsHashing(ColumnMap aCol) {
        EObject container = aCol.eContainer();
        if (container == null) {
            return false;
        }
        if (!(container instanceof FeatureMap)) {
            return false;
        }
        FeatureMap aFeature = (FeatureMap) container;
        return aFeature.isURLStringAttributeToHash();
    }

    private String doGetDbUriValueForJPITestItem(final String logicalSchemaName, final String physicalTableName, final String physicalItemIdColumnName,
            final String physicalUriColumnName, final String itemIdString, final boolean isURLAttribute) throws TeamRepositoryException {
        Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                Connection connection = mediator.getTxConnection();
                RepositoryQueryRewriter rewriter = mediator.getQueryRewriter();
                IDbProvider dbProvider = mediator.getProvider();

                // A single-schema provider supplies the schema name itself, replacing the logical
                // name taken from the table map.
                String physicalSchemaName;
                if (dbProvider.useSingleSchema()) {
                    physicalSchemaName = dbProvider.getSingleSchemaName();
                } else {
                    physicalSchemaName = logicalSchemaName;
                }

                // The hashing join is built only when the provider reports needsUrlHashes and the
                // column belongs to a hashed URL attribute. If either is false, the query is a
                // plain select of the column.
                boolean computeHash = dbProvider.needsUrlHashes() && isURLAttribute;
                DBStringBuffer buffer = buildGetDbUriQuery(physicalUriColumnName, physicalTableName, physicalSchemaName, physicalItemIdColumnName, itemIdString,
                        computeHash);
                // The built text goes through rewriteQuery before it is prepared, as all SQL in
                // this class does.
                String actualSQL = rewriter.rewriteQuery(buffer.toString());

                ResultSet rs = null;

                try {

                    PreparedStatement statement = connection.prepareStatement(actualSQL);
                    try {
                        rs = statement.executeQuery();
                        // Exactly one row is expected for the item id. An item with no row fails
                        // here instead of returning null.
                        assertTrue(rs.next());

                        // Reads by column label. The hashed query aliases its selected value to
                        // the URI column name, so the same label works for both query shapes.
                        String value = rs.getString(physicalUriColumnName);
                        // The value passes through the provider's output conversion, as the rows
                        // in getQueryablePropertyMappings do.
                        return dbProvider.convertOutputStringData(value);
                    } finally {
                        statement.close();
                    }
                } catch (SQLException e) {
                    // SQL errors are rethrown as TeamRepositoryException, the only checked type
                    // this method declares.
                    throw TeamRepositoryExceptionHelper.wrapException(e);
                }
            }
        });

        return (String) finalResult;
    }

    /**
     * Builds one of two SELECT statements on the item's table, each filtered by the item id
     * written in as a literal.
     */
    private DBStringBuffer buildGetDbUriQuery(String physicalUriColumnName, String physicalTableName, String physicalSchemaName, String physicalItemIdColumnName,
            String itemIdString, boolean needsUrlHashes) {
        DBStringBuffer buffer;
        if (needsUrlHashes) {
            buffer = new DBStringBuffer(300);
            // Selects the queryable table's JPI column, aliased as the URI column, inner-joined
            // where that table's JPI_SHA1 equals the item's URI column. The value returned is
            // therefore the JPI whose JPI_SHA1 entry matches the stored column, not the stored
            // column itself. A stored value with no row in the queryable table yields no result
            // row and fails the caller's assertTrue.
            buffer.select().space().append(QUERYABLE_JPI_MAPPING_QN).dot().append("JPI").space().as().space().append(physicalUriColumnName).space().from().space()
                    .appendQualifiedName(physicalTableName, physicalSchemaName).space().innerJoin(QUERYABLE_JPI_MAPPING_QN).space().on().space().openParen()
                    .append(QUERYABLE_JPI_MAPPING_QN).dot().append("JPI_SHA1").equal(physicalUriColumnName).closeParen().space().where().space()
                    .appendQualifiedName(physicalTableName, physicalSchemaName).dot().append(physicalItemIdColumnName).equalLiteral(itemIdString);
        } else {
            // Plain form: select the column from the schema-qualified table where the item id
            // column equals the literal.
            buffer = new DBStringBuffer(100);
            buffer.select(physicalUriColumnName).space().from().space().appendQualifiedName(physicalTableName, physicalSchemaName).space()
                    .where(physicalItemIdColumnName).equalLiteral(itemIdString);
        }
        return buffer;
    }

    /**
     * Returns every stored mapping read from the database. bypassCache chooses
     * fetchStateBypassCache over fetchItems, as in doFetchItem.
     */
    protected List<JPIMapping> getAllMappingsFromDb(boolean bypassCache) throws TeamRepositoryException {
        JPIMappingQueryModel model = JPIMappingQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        return doFetchMappingsFromDb(query, IServerQueryService.EMPTY_PARAMETERS, bypassCache);
    }

    /**
     * Returns the first mapping whose url equals the argument, or null when none match.
     */
    protected JPIMapping getMappingForUrl(String url, boolean bypassCache) throws TeamRepositoryException {
        JPIMappingQueryModel model = JPIMappingQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(model.url()._eq(url));

        List<JPIMapping> mappings = doFetchMappingsFromDb(query, IServerQueryService.EMPTY_PARAMETERS, bypassCache);

        // there should only be zero or one mapping
        return (mappings.size() == 0) ? null : mappings.get(0);
    }

    /**
     * Same as getMappingForUrl but filters on the jpi attribute.
     */
    protected JPIMapping getMappingForJpi(String jpi, boolean bypassCache) throws TeamRepositoryException {
        JPIMappingQueryModel model = JPIMappingQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(model.jpi()._eq(jpi));

        List<JPIMapping> mappings = doFetchMappingsFromDb(query, IServerQueryService.EMPTY_PARAMETERS, bypassCache);

        // there should only be zero or one mapping
        return (mappings.size() == 0) ? null : mappings.get(0);
    }

    /**
     * Unlike doFetchItem, this loads every matching handle, one at a time, into a new list. An
     * empty result gives an empty list, never null.
     */
    private List<JPIMapping> doFetchMappingsFromDb(final IItemQuery query, final Object[] queryParams, final boolean bypassCache) throws TeamRepositoryException {
        Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                List<JPIMapping> fetchedMappings = new ArrayList<JPIMapping>();

                IItemQueryResult queryResult = getServerQueryService().queryItems(query, queryParams);

                try {
                    while (queryResult.hasNext()) {
                        IItemHandle handle = queryResult.nextHandle();

                        IItem fetchedItem;
                        if (bypassCache) {
                            fetchedItem = txMediator.fetchStateBypassCache(handle);
                        } else {
                            List<IItemHandle> handles = new ArrayList<IItemHandle>(1);
                            handles.add(handle);
                            List<Item> fetchedItems = txMediator.fetchItems(handles);
                            assertEquals(1, fetchedItems.size());
                            fetchedItem = fetchedItems.get(0);
                        }

                        // The cast relies on the query being built on the JPI mapping model, as
                        // every caller in this class builds it.
                        fetchedMappings.add((JPIMapping) fetchedItem);
                    }
                } finally {
                    queryResult.close();
                }

                return fetchedMappings;
            }
        });

        return (List<JPIMapping>) finalResult;
    }

    /**
     * Delegates to the service's own consistency check; the comparison happens inside that
     * service.
     */
    protected void assertStorageMatchesExpectedMappings() throws TeamRepositoryException {
        getInternalJPIMappingService().assertStorageMatchesExpectedMappings();
    }

    /*
     * @returns a Map of mappings from the queryable JPI mapping table
     */
    protected Map<String, String> getQueryablePropertyMappings() throws TeamRepositoryException {
        // Reads every row of the queryable mapping table in its own transaction and returns a map
        // from jpi to url. A jpi that appears twice keeps only the url of the last row read.
        return (Map<String, String>) getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<Map<String, String>>() {
            @Override
            public Map<String, String> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                Connection connection = mediator.getTxConnection();
                RepositoryQueryRewriter rewriter = mediator.getQueryRewriter();
                IDbProvider dbProvider = mediator.getProvider();

                // The rows below are read by position 1 and 2, so the column order JPI, URL here
                // must be kept.
                String query = rewriter.rewriteQuery("select {JPI}, {URL} from " + QUERYABLE_JPI_MAPPING_QN);
                Map<String, String> mappings = new HashMap<String, String>();

                try {
                    PreparedStatement stmt = connection.prepareStatement(query);

                    try {
                        ResultSet rs = stmt.executeQuery();

                        try {
                            while (rs.next()) {
                                String jpi = dbProvider.convertOutputStringData(rs.getString(1));
                                String url = dbProvider.convertOutputStringData(rs.getString(2));
                                mappings.put(jpi, url);
                            }
                        } finally {
                            rs.close();
                        }
                    } finally {
                        stmt.close();
                    }
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapException(e);
                }

                return mappings;
            }
        });
    }

    /**
     * Deletes every row of the queryable mapping table in a transaction opened with the flag
     * false, the same value the saving helper passes. Unlike clearMappings, it does not re-read
     * the table afterwards.
     */
    protected void clearQueryablePropertyMappings() throws TeamRepositoryException {
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                Connection connection = mediator.getTxConnection();
                RepositoryQueryRewriter rewriter = mediator.getQueryRewriter();

                String query = rewriter.rewriteQuery("delete from " + QUERYABLE_JPI_MAPPING_QN);

                try {
                    PreparedStatement stmt = connection.prepareStatement(query);

                    try {
                        stmt.execute();
                    } finally {
                        stmt.close();
                    }
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapException(e);
                }

                return null;
            }
        });
    }

    /**
     * One-way check: each expected jpi must be present with an equal url, while extra entries in
     * actualMappings are ignored. An empty expected map passes trivially.
     */
    protected void verifyArtifactsInMappings(Map<String, String> expectedMappings, Map<String, String> actualMappings) {
        assertNotNull(expectedMappings);
        assertNotNull(actualMappings);
        for (Iterator<Map.Entry<String, String>> it = expectedMappings.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            String jpi = entry.getKey();
            assertTrue("Did not find jpi " + jpi, actualMappings.containsKey(jpi));
            assertEquals(entry.getValue(), actualMappings.get(jpi));
        }
    }

    /**
     * Only keys are compared; the expected urls are not examined.
     */
    protected void verifyArtifactsNotInMappings(Map<String, String> expectedMappings, Map<String, String> actualMappings) {
        assertNotNull(expectedMappings);
        assertNotNull(actualMappings);
        for (Iterator<String> it = expectedMappings.keySet().iterator(); it.hasNext();) {
            String jpi = it.next();
            assertFalse(actualMappings.containsKey(jpi));
        }
    }

    /**
     * Each expected jpi must still be present but mapped to a different url. A missing jpi fails
     * before the url is compared.
     */
    protected void verifyArtifactURLSNotSameInMappings(Map<String, String> expectedMappings, Map<String, String> actualMappings) {
        assertNotNull(expectedMappings);
        assertNotNull(actualMappings);
        for (Iterator<Map.Entry<String, String>> it = expectedMappings.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            String jpi = entry.getKey();
            assertTrue(actualMappings.containsKey(jpi));
            // The expected url should not be equal to the actual url
            assertNotEquals(entry.getValue(), actualMappings.get(jpi));
        }
    }

    protected MappingEvent createMappingEvent(List<URIPair> urlMappings, UUID mappingEventId) throws TeamRepositoryException {
        return doCreateMappingEvent(urlMappings, mappingEventId);
    }

    private MappingEvent doCreateMappingEvent(List<URIPair> urlMappings, UUID mappingEventId) throws TeamRepositoryException {
        MappingEvent mappingEvent = null;
        // When this server is the application, the service returns an event that is not saved, and
        // its modified time is stamped with the current time here. Otherwise the service's
        // createMappingEvent is used. On both paths the event must have an item id and the given
        // event id, or an assertion fails.
        if (getServerModeService().isThisApplication()) {
            mappingEvent = getInternalMappingEventService().getUnsavedMappingEvent(urlMappings, mappingEventId);
            mappingEvent.setModified(new Timestamp(System.currentTimeMillis()));
        } else {
            mappingEvent = getInternalMappingEventService().createMappingEvent(urlMappings, mappingEventId);
        }
        assertNotNull(mappingEvent);
        assertNotNull(mappingEvent.getItemId());
        assertEquals(mappingEventId, mappingEvent.getEventId());
        return mappingEvent;
    }

    /**
     * mappingEventId is a String here, unlike the UUID the mapping helpers take, because
     * URLMappingEvent is constructed from a String.
     */
    protected void serverRename(String mappingEventId, List<URIPair> urlMappings, long mappingEventModificationTime) throws TeamRepositoryException {

        try {
            // Disable the dbHeartbeat service
            getDbHeartbeatService().disable();
            // Set these values for this VM instance to run
            // the server rename processing
            getInternalServerRenameProgressService().setServerDescriptionServiceActivationState(false);
            getInternalServerRenameProgressService().setServerRenameInProgress(true);
            getInternalGlobalServerRenameProgressService().setApplicationRenameProgress(true);

            // The event always starts with NOT_STARTED status and carries the modification time
            // the caller supplied.
            IURLMappingEvent urlMappingEvent = new URLMappingEvent(mappingEventId, urlMappings, mappingEventModificationTime,
                    IURLMappingEvent.RenameStatus.NOT_STARTED);
            List<IURLMappingEvent> events = new ArrayList<IURLMappingEvent>(1);
            events.add(urlMappingEvent);
            // Processed as a one-element list through the entry point that takes a list of events.
            getInternalServerRenameService().processMappingEvents(events);
        } finally {
            // Resets the progress flags and re-enables the heartbeat even if processing throws, so
            // a failing rename does not leave later tests running with the rename flags raised.
            getInternalServerRenameProgressService().setServerDescriptionServiceActivationState(false);
            getInternalServerRenameProgressService().setServerRenameInProgress(false);
            getInternalGlobalServerRenameProgressService().setApplicationRenameProgress(false);
            getDbHeartbeatService().enable();
        }
    }

    /**
     * Builds the same NOT_STARTED event that serverRename processes, without running it.
     */
    protected IURLMappingEvent createURLMappingEvent(String mappingEventId, List<URIPair> urlMappings, long mappingEventModificationTime) {
        return new URLMappingEvent(mappingEventId, urlMappings, mappingEventModificationTime, IURLMappingEvent.RenameStatus.NOT_STARTED);
    }

    /**
     * One pair drawn from two fresh random hosts; both URLs end in :9443/jts.
     */
    protected List<URIPair> createRandomURLMapping() {
        String serverUrlA = this.getRandomHostPublicUri();
        String serverUrlB = this.getRandomHostPublicUri();
        List<URIPair> urlMappings = new ArrayList<URIPair>(1);
        urlMappings.add(new URIPair(serverUrlA, serverUrlB));
        return urlMappings;
    }

    /**
     * A count of 0 returns an empty list. Each pair draws two new UUID hosts, so in practice no
     * URL repeats across pairs.
     */
    protected List<URIPair> createRandomURLMappings(int count) {
        List<URIPair> urlMappings = new ArrayList<URIPair>(count);
        for (int i = 0; i < count; i++) {
            String serverUrlA = this.getRandomHostPublicUri();
            String serverUrlB = this.getRandomHostPublicUri();
            urlMappings.add(new URIPair(serverUrlA, serverUrlB));
        }
        return urlMappings;
    }

    /**
     * Pass SAVE or SAVE_IN_TXN as isSaveInTxn.
     */
    protected void saveItem(IManagedItem itemToSave, boolean isSaveInTxn) throws TeamRepositoryException {
        if (isSaveInTxn) {
            saveItemInTxn(itemToSave);
        } else {
            // Persist the item using a call made outside of a transaction
            getUnlockedRepositoryItemService().saveItem(itemToSave);
        }
    }

    /**
     * Opens the transaction with the flag false, as clearQueryablePropertyMappings does. The save
     * itself goes through saveItemInTxn on the unlocked service inside that transaction.
     */
    private void saveItemInTxn(final IItem itemToSave) throws TeamRepositoryException {
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                getUnlockedRepositoryItemService().saveItemInTxn(itemToSave);
                return null;
            }
        });
    }

    /**
     * Pairs the mapping with the saved event returned by doCreateMappingAndMappingEvent. As a
     * non-static inner class, it can be created only from a test instance. Both fields are set
     * once in the constructor and have no setters.
     */
    protected class MappingAndMappingEventWrapper {
        private JPIMapping jpiMapping;

        private MappingEvent mappingEvent;

        public MappingAndMappingEventWrapper(JPIMapping jpiMapping, MappingEvent mappingEvent) {
            this.mappingEvent = mappingEvent;
            this.jpiMapping = jpiMapping;
        }

        public JPIMapping getJpiMapping() {
            return this.jpiMapping;
        }

        public MappingEvent getMappingEvent() {
            return this.mappingEvent;
        }
    }

}
