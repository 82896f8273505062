/*
 * Tests the server's configuration management service against a live repository. The service
 * builds root streams, child streams and baselines, copies item states between streams, leaves
 * chosen item types out of derived streams, enables configuration management per project area, and
 * reports which states belong to which configurations. Most tests build configurations through the
 * private createStream and createBaseline helpers. Before saving or fetching items they switch the
 * thread's current configuration on TeamServiceContext, then restore the previous one in a finally
 * block so later tests start from the same context. Some tests change repository properties,
 * either through the ModifiedRepositoryServiceProperty annotation or by setting a system property
 * directly and restoring it afterwards.
 */
package com.ibm.team.repository.service.tests.internal.configaware;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.tests.ModifiedRepositoryServiceProperty;
import com.ibm.team.repository.common.tests.utils.TestableProgressMonitor;
import com.ibm.team.repository.internal.tests.ConfigurationAwareTestAuditable;
import com.ibm.team.repository.internal.tests.ConfigurationAwareTestSimpleItem;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.internal.tests.configaware.CAddress;
import com.ibm.team.repository.internal.tests.configaware.CBook;
import com.ibm.team.repository.internal.tests.configaware.CLibrary;
import com.ibm.team.repository.internal.tests.configaware.CPerson;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCLibraryQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseConfigurationAwareTestAuditableQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseConfigurationAwareTestSimpleItemQueryModel;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService;
import com.ibm.team.repository.service.internal.vvc.PLEEnablementCache;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repository.service.vvc.query.IBaseConfigurationQueryModel;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EPackage;

public class ConfigurationManagementServiceTest extends AbstractConfigurationAwareTest {

    /**
     * Name of the system property that setUp requires to be true; without it, every test in the
     * class fails before the fixture is built.
     */
    private static final String CONFIGURATION_AWARE_OVERRIDE_PROPERTY_NAME = "com.ibm.team.repository.service.internal.configurationAware";

    /**
     * @see ModifiedRepositoryServiceProperty for usage
     */
    private static final String BATCH_SIZE_PROPERTY = "com.ibm.team.repository.service.internal.dataaccess.VersionTable.batchSize";

    /**
     * Used with MC_PROJECTAREA_PROPERTY_VALUE in the annotations on the opted-out tests. Under
     * that setting, a new stream whose project area has not been enabled reports
     * isConfigurationEnabled as false, as those tests assert first.
     */
    public static final String SINGLE_CONFIGURATION_ONLY = "com.ibm.team.repository.service.internal.singleConfigurationOnly";

    public static final String MC_PROJECTAREA_PROPERTY_VALUE = "projectArea";

    /**
     * JUnit 3 style constructor: the test method name is handed to the superclass, and each public
     * void test method runs as its own case with setUp before it.
     */
    public ConfigurationManagementServiceTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case; an unset or misspelt value counts as false.
        boolean testModeProperty = Boolean.getBoolean(CONFIGURATION_AWARE_OVERRIDE_PROPERTY_NAME);
        if (!testModeProperty) {
            fail("These tests must have the property \"" + CONFIGURATION_AWARE_OVERRIDE_PROPERTY_NAME + "\" set.");
        }
        // The property check comes before super.setUp, so no base fixture is created when the run
        // is misconfigured.
        super.setUp();
    }

    public void testCreateAndUpdateStreamAndBaseline() throws TeamRepositoryException {
        String name = "testCreateStream" + UUID.generate().getUuidValue();
        String description = UUID.generate().getUuidValue();
        // A null parent makes the helper create a root stream with a freshly generated component
        // rather than deriving from a baseline.
        IConfiguration config = createStream(name, description, null);
        assertNotNull(config.getCreationTime());
        assertTrue(config.isStream());
        assertFalse(config.isBaseline());
        // The random UUID suffix keeps the name unique, which queryForConfigurationNamed needs
        // because it fails on zero or on more than one match.
        IConfiguration queried = queryForConfigurationNamed(name);
        assertEquals(config.getItemId().getUuidValue(), queried.getItemId().getUuidValue());
        assertEquals(description, config.getDescription());
        assertTrue(config.isStream());
        assertFalse(config.isBaseline());
        assertFalse(config.isImmutableConfiguration());

        // update the stream
        config = (IConfiguration) config.getWorkingCopy();
        // The description is changed on a working copy of the configuration, and the state that
        // updateConfiguration returns replaces config, so the later assertions see the saved
        // values.
        description = UUID.generate().getUuidValue();
        config.setDescription(description);
        config = getConfigurationManagementService().updateConfiguration(config);

        // check that the stream was updated
        queried = queryForConfigurationNamed(name);
        // The same item id after the update shows that updateConfiguration changed the existing
        // configuration instead of creating a new one.
        assertEquals(config.getItemId().getUuidValue(), queried.getItemId().getUuidValue());
        assertEquals(description, queried.getDescription());
        assertTrue(config.isStream());
        assertFalse(config.isBaseline());

        // create a baseline
        name = "testCreateBaseline" + UUID.generate().getUuidValue();
        description = UUID.generate().getUuidValue();
        // A baseline taken from the stream must be immutable, not a stream, and share the stream's
        // component, as the assertions below check.
        IConfiguration baseline = createBaseline(name, description, config);
        assertNotNull(baseline.getCreationTime());
        assertFalse(baseline.isStream());
        assertTrue(baseline.isBaseline());
        assertTrue(baseline.isImmutableConfiguration());
        assertTrue(config.getComponent().sameItemId(baseline.getComponent()));
        queried = queryForConfigurationNamed(name);
        assertEquals(baseline.getItemId().getUuidValue(), queried.getItemId().getUuidValue());
        assertEquals(description, queried.getDescription());
        assertFalse(baseline.isStream());
        assertTrue(baseline.isBaseline());


    }

    public void testCreateHierarchy() throws TeamRepositoryException {
        String streamName = "testCreateHierarchy stream" + UUID.generate().getUuidValue();
        IConfiguration config = createStream(streamName, "description", null);

        // Now create some items in the stream
        TeamServiceContext currentTSC = TeamServiceContext.getCurrent();
        // The current configuration is swapped only around the save, so the auditable is recorded
        // in the new stream. The finally block puts the original back even if the save throws, so
        // other tests do not inherit this stream.
        IConfiguration originalConfig = currentTSC.getConfiguration();
        currentTSC.setConfiguration(config);
        try {
            String data = "testCreateHierarchy " + new Timestamp(System.currentTimeMillis());
            createTestAuditable(data);
        }
        finally {
            currentTSC.setConfiguration(originalConfig);
        }

        // create a baseline
        String baselineName = "testCreateHierarchy baseline" + UUID.generate().getUuidValue();
        // The baseline is taken after the item is saved, so it captures a non-empty stream.
        IConfiguration baseline = createBaseline(baselineName, "description", config);

        // try to create a child stream of that baseline
        String childStreamName = "testCreateHierarchy child stream" + UUID.generate().getUuidValue();
        // A child stream derived from a baseline goes through createStreamExcludingTypes with no
        // excluded types; any failure surfaces as an exception, which fails the test.
        createStream(childStreamName, "description", baseline); // throws exception on failure
    }

    public void testCopyToStream() throws TeamRepositoryException {

        // Remembered so the finally block can restore whatever configuration the fixture had,
        // since this test changes it several times.
        IConfiguration originalConfig = TeamServiceContext.getCurrent().getConfiguration();
        try {
            // create two streams
            IConfiguration sourceStream = createStream("sourceStream", null, null);
            // Both streams are roots with their own new components; the target starts empty, so
            // anything fetched there later must have come through copyToStream.
            IConfiguration targetStream = createStream("targetStream", null, null);

            // create some work in the stream (including saving the work and creating a baseline)
            TeamServiceContext.getCurrent().setConfiguration(sourceStream);
            // The current configuration must be the source stream before the save, otherwise the
            // auditable would land in whatever configuration was current.
            ConfigurationAwareTestAuditable firstItem = createTestAuditable("data");
            // Kept so the last copy step can prove that the first state came back after the second
            // state had replaced it.
            UUID originalStateId = firstItem.getStateId();
            // baseline1 freezes the first state; copyToStream then takes that state of firstItem
            // as recorded in baseline1 and places it in targetStream.
            IConfiguration baseline1 = createBaseline("baseline1", null, sourceStream);

            // copy it to target
            getConfigurationManagementService().copyToStream(baseline1, targetStream, firstItem);

            // check that it is in the target stream
            TeamServiceContext.getCurrent().setConfiguration(targetStream);
            // Fetching with the target stream current returns the copied state, whose state id
            // must equal the source's.
            IItem copied = getRepoItemService().fetchItem(firstItem, IRepositoryItemService.COMPLETE);
            assertNotNull(copied);
            assertEquals(firstItem.getStateId(), copied.getStateId());
            // After one copy the target stream's history for this state records exactly one
            // predecessor configuration, baseline1.
            List<IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp> fetchedPredecessors = getService(IConfigurationAwareRepositoryItemService.class).getPredecessorConfigurations(firstItem, targetStream);
            assertEquals(1, fetchedPredecessors.size());
            assertTrue(fetchedPredecessors.get(0).configuration.sameItemId(baseline1));


            // create another baseline and prove that we can copy again without a failure
            IConfiguration targetBaseline = createBaseline("targetBaseline", null, targetStream);


            // modify it and save it, and create a baseline
            TeamServiceContext.getCurrent().setConfiguration(sourceStream);
            // Saving a working copy in the source stream creates a second state of the same item;
            // baseline2 then captures that newer state.
            ConfigurationAwareTestAuditable secondItem = (ConfigurationAwareTestAuditable) firstItem.getWorkingCopy();
            secondItem = (ConfigurationAwareTestAuditable) getService(IUnlockedRepositoryItemService.class).saveItem(secondItem);
            IConfiguration baseline2 = createBaseline("baseline2", null, sourceStream);

            // copy it to target
            TeamServiceContext.getCurrent().setConfiguration(null);
            // The current configuration is cleared before this copy, so copyToStream must rely
            // only on its explicit baseline and target arguments.
            getConfigurationManagementService().copyToStream(baseline2, targetStream, firstItem);

            // check that it is in the target stream
            TeamServiceContext.getCurrent().setConfiguration(targetStream);
            // The target now shows the second state, and its predecessor list holds only
            // baseline2.
            copied = getRepoItemService().fetchItem(firstItem, IRepositoryItemService.COMPLETE);
            assertNotNull(copied);
            assertEquals(secondItem.getStateId(), copied.getStateId());
            fetchedPredecessors = getService(IConfigurationAwareRepositoryItemService.class).getPredecessorConfigurations(secondItem, targetStream);
            assertEquals(1, fetchedPredecessors.size());
            assertTrue(fetchedPredecessors.get(0).configuration.sameItemId(baseline2));

            // Get the old one in there
            getConfigurationManagementService().copyToStream(baseline1, targetStream, firstItem);
            // check that it is in the target stream
            TeamServiceContext.getCurrent().setConfiguration(targetStream);
            // Copying from baseline1 again brings the original state back into the target,
            // overriding the second state there.
            copied = getRepoItemService().fetchItem(firstItem, IRepositoryItemService.COMPLETE);
            assertNotNull(copied);
            assertEquals(originalStateId, copied.getStateId());
            fetchedPredecessors = getService(IConfigurationAwareRepositoryItemService.class).getPredecessorConfigurations(firstItem, targetStream);
            // Looked up through the firstItem handle, the target stream now lists two predecessor
            // entries, both baseline1, because that state was copied from baseline1 twice; the
            // secondItem handle still lists only baseline2.
            assertEquals(2, fetchedPredecessors.size());
            assertTrue(fetchedPredecessors.get(0).configuration.sameItemId(baseline1));
            assertTrue(fetchedPredecessors.get(1).configuration.sameItemId(baseline1));
            fetchedPredecessors = getService(IConfigurationAwareRepositoryItemService.class).getPredecessorConfigurations(secondItem, targetStream);
            assertEquals(1, fetchedPredecessors.size());
            assertTrue(fetchedPredecessors.get(0).configuration.sameItemId(baseline2));

            // also check that the first item's history in the target baseline
            // is not affected by this load
            fetchedPredecessors = getService(IConfigurationAwareRepositoryItemService.class).getPredecessorConfigurations(firstItem, targetBaseline);
            // targetBaseline was taken after the first copy only, so its history for the first
            // state still has a single baseline1 entry; later copies into the stream do not reach
            // an existing baseline.
            assertEquals(1, fetchedPredecessors.size());
            assertTrue(fetchedPredecessors.get(0).configuration.sameItemId(baseline1));
            // also check that the first item's new history in the target stream
            // is the correct order
            fetchedPredecessors = getService(IConfigurationAwareRepositoryItemService.class).getPredecessorConfigurations(firstItem, targetStream);
            // The stream's history keeps baseline1 first after the reload.
            assertEquals(2, fetchedPredecessors.size());
            assertTrue(fetchedPredecessors.get(0).configuration.sameItemId(baseline1));

        }
        finally {
            // Restores the configuration captured at the start regardless of which assertion
            // failed.
            TeamServiceContext.getCurrent().setConfiguration(originalConfig);
        }
    }


    public void testDuplicateMoreThanOneBatch() throws TeamRepositoryException {
        final String propertyName = BATCH_SIZE_PROPERTY;
        // System.setProperty returns the previous value, or null if the property was unset; that
        // value decides how the finally block restores it.
        final String origPropertyValue = System.setProperty(propertyName, "10");

        IConfiguration childStream;
        try {
            IConfiguration stream = getTestStream(null);
            // Twenty-five libraries against the batch size of 10 set above means the copy into the
            // child stream exceeds one batch, the case the test name refers to.
            for (int i = 0; i < 25; i++) {
                getModelUtils().libraryBuilder().buildIt(stream);
            }

            IConfiguration baseline = createBaseline("testDuplicateMoreThanOneBatchBaseline", "testDuplicateMoreThanOneBatchBaseline", stream); //$NON-NLS-1$
            childStream = createStream("testDuplicateMoreThanOneBatchStream", "testDuplicateMoreThanOneBatchStream", baseline); //$NON-NLS-1$
        }
        finally {
            // reset property as soon as possible
            if (null == origPropertyValue) {
                // Restoring inside finally keeps the small batch size from leaking into later
                // tests even when building or copying fails. clearProperty is used when there was
                // no earlier value, because setProperty does not accept a null value.
                System.clearProperty(propertyName);
            }
            else {
                System.setProperty(propertyName, origPropertyValue);
            }
        }


        // check that the 25 items are present in the new stream
        BaseCLibraryQueryModel.CLibraryQueryModel m = BaseCLibraryQueryModel.CLibraryQueryModel.ROOT;
        // An unfiltered library query with no arguments must count exactly 25 in the child stream,
        // meaning every library from the baseline was copied across all batches.
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        checkQueryResultCountInConfiguration(q, new Object[]{}, childStream, 25);
    }

    public void testFilterTypeFromBaseline() throws TeamRepositoryException {
        IConfiguration stream = getTestStream(null);

        String data = UUID.generate().getUuidValue();
        // The simple item is saved in the parent stream before the baseline, so the baseline
        // contains it.
        ConfigurationAwareTestSimpleItem testItem = createTestSimpleItem(data, stream);

        IConfiguration baseline = getTestBaseline(stream);

        // The child stream is built by hand rather than through createStream because this test
        // must pass a non-empty exclusion list; the random suffix keeps the name unique.
        IConfiguration childStream = (IConfiguration) IConfiguration.ITEM_TYPE.createItem();
        String randomPortion = UUID.generate().getUuidValue();
        childStream.setName("config_name" + randomPortion);
        childStream.setContextId(IContext.PUBLIC);
        List<String> typesToExclude = new LinkedList<String>();
        // Types are excluded by their fully qualified class name, matching the
        // ConfigurationAwareTestSimpleItem type saved above.
        typesToExclude.add("com.ibm.team.repository.internal.tests.ConfigurationAwareTestSimpleItem");
        childStream = getConfigurationManagementService().createStreamExcludingTypes(childStream, baseline, typesToExclude, null);

        // check the item is in the parent stream and the baseline, but not
        // the child
        assertNotNull(fetchItemInConfiguration(testItem, stream));
        assertNotNull(fetchItemInConfiguration(testItem, baseline));
        // Fetching the item in the child stream must throw ItemNotFoundException; if it returns,
        // fail() raises an assertion error, which the catch below does not intercept.
        try {
            fetchItemInConfiguration(testItem, childStream);
            fail("Above line should have thrown an item not found exception");
        }
        catch (ItemNotFoundException e) {
            //expected
        }

        // now query for the item
        BaseConfigurationAwareTestSimpleItemQueryModel.ConfigurationAwareTestSimpleItemQueryModel model = BaseConfigurationAwareTestSimpleItemQueryModel.ConfigurationAwareTestSimpleItemQueryModel.ROOT;
        // The same filter on the data field is run in all three configurations: the excluded type
        // is found once in the stream and once in the baseline, but not in the child stream.
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        query.filter(model.data()._eq(query.newStringArg()));
        checkQueryResultCountInConfiguration(query, new Object[]{data}, stream, 1);
        checkQueryResultCountInConfiguration(query, new Object[]{data}, baseline, 1);
        checkQueryResultCountInConfiguration(query, new Object[]{data}, childStream, 0);
    }


    public void testConfigurationManagementEnablement() throws TeamRepositoryException {
        // A freshly generated id serves as the project area id, so no earlier test can have
        // enabled configuration management for it.
        IItemHandle projectAreaId = createItemHandle();
        IConfiguration config = getTestStreamWithProjectAreaId(projectAreaId.getItemId());

        // Before enabling, the service and PLEEnablementCache must both report the new stream's
        // project area as disabled; after enableConfigurationManagementForProjectArea both must
        // report it enabled.
        assertFalse(getService(IInternalConfigurationManagementService.class).isConfigurationManagementEnabledForProjectArea(projectAreaId));
        assertFalse(PLEEnablementCache.INSTANCE.isConfigurationEnabled(config));

        getService(IInternalConfigurationManagementService.class).enableConfigurationManagementForProjectArea(projectAreaId);

        assertTrue(getService(IInternalConfigurationManagementService.class).isConfigurationManagementEnabledForProjectArea(projectAreaId));
        assertTrue(PLEEnablementCache.INSTANCE.isConfigurationEnabled(config));
    }


    /**
     * Builds a handle of the configuration item type with a generated item id and null as the
     * second argument; callers use its item id as a project area id.
     */
    private IItemHandle createItemHandle() {
        return IConfiguration.ITEM_TYPE.createItemHandle(UUID.generate(), null);
    }

    /**
     * Tests that the PLEEnablementCache is appropriately updated if the current transaction enabling the configurations is committed.
     */
    public void testPLEEnablementCacheSuccessfulTxn() throws TeamRepositoryException {
        // The stream is created before the transaction, so enabling happens against a stream that
        // already exists.
        final IItemHandle projectAreaId = createItemHandle();
        final IConfiguration config = getTestStreamWithProjectAreaId(projectAreaId.getItemId());

        getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run() throws TeamRepositoryException {
                getService(IInternalConfigurationManagementService.class).enableConfigurationManagementForProjectArea(projectAreaId);

                // Inside the still-open transaction the cache already reports the configuration as
                // enabled.
                assertTrue(PLEEnablementCache.INSTANCE.isConfigurationEnabled(config));
                return null;
            }
        });

        // After runInTransaction returns normally, the transaction has committed, and the cache
        // must still report enabled.
        assertTrue(PLEEnablementCache.INSTANCE.isConfigurationEnabled(config));
    }

    /**
     * Tests that the PLEEnablementCache is not updated if the current transaction enabling the configurations is failed.
     */
    public void testPLEEnablementCacheFailedTxn() throws TeamRepositoryException {
        // Mirrors the successful-transaction test, except that the runnable throws after enabling.
        final IItemHandle projectAreaId = createItemHandle();
        final IConfiguration config = getTestStreamWithProjectAreaId(projectAreaId.getItemId());
        try {
            getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Void>() {

                @Override
                public Void run() throws TeamRepositoryException {
                    getService(IInternalConfigurationManagementService.class).enableConfigurationManagementForProjectArea(projectAreaId);

                    // The cache reports enabled inside the transaction before the exception is
                    // thrown.
                    assertTrue(PLEEnablementCache.INSTANCE.isConfigurationEnabled(config));
                    // Throwing from the runnable makes runInTransaction end the transaction
                    // without committing; the exception reaches the catch below.
                    throw new TeamRepositoryException("testing txn rollback");
                }
            });
        }
        catch (TeamRepositoryException e) {
            // expected
        }

        // After the rollback the cache must report disabled again, so its entries follow the
        // transaction's outcome rather than the moment enable was called.
        assertFalse(PLEEnablementCache.INSTANCE.isConfigurationEnabled(config));
    }


    private IConfiguration getTestStreamWithProjectAreaId(UUID projectAreaId) throws TeamRepositoryException {

        // Builds a root stream whose component records the given project area id; one random
        // suffix supplies both the configuration name and the component id.
        IConfiguration config = (IConfiguration) IConfiguration.ITEM_TYPE.createItem();
        String randomPortion = UUID.generate().getUuidValue();
        config.setName("config_name" + randomPortion);
        config.setContextId(IContext.PUBLIC);

        IComponent component = (IComponent) IComponent.ITEM_TYPE.createItem();
        component.setContextId(IContext.PUBLIC);
        component.setId("component" + randomPortion);
        ((Component) component).setProjectAreaId(projectAreaId);
        // setProjectAreaId is called through the Component class, so this relies on
        // IComponent.ITEM_TYPE.createItem returning a Component; any other class would throw
        // ClassCastException before the stream is created.
        config = getConfigurationManagementService().createRootStream(config, component);
        return config;
    }


    public void testIsInConfigurations() throws TeamRepositoryException {
        // create three configurations
        IConfiguration stream1 = getTestStream(null);
        // Three separate root streams; only stream1 and stream2 are ever passed as configurations
        // to check, so anything built only in stream3 must come back false.
        IConfiguration stream2 = getTestStream(null);
        IConfiguration stream3 = getTestStream(null);

        // create some items reflecting various usecases we want to check
        CAddress addr = getModelUtils().addressBuilder().buildIt(stream1);
        // Two addresses go into stream1, a book into stream2 and a library into stream3. A
        // baseline of stream1 is then taken before addr is updated, so baseline1 holds addr's
        // original state and addr2.
        CAddress addr2 = getModelUtils().addressBuilder().buildIt(stream1);
        CBook book = getModelUtils().bookBuilder().buildIt(stream2);
        CLibrary library = getModelUtils().libraryBuilder().buildIt(stream3);

        // take a baseline
        IConfiguration baseline1 = getTestBaseline(stream1);

        // modify the address
        CAddress updatedAddr = getModelUtils().addressUpdater(addr).updateIt(stream1);


        // now check that we can see that
        // - addr is in baseline1 but not stream1 (where it has been updated)
        // - addr2 is in stream1 and baseline1
        // - updatedAddr is only in stream1
        // - book is only in stream2
        // - library is only in stream3
        // - a null in the handle array will return false

        IItemHandle[] handles = {
                addr, // the old state has been overriden in stream1
                addr2, // this one has the same state in stream1 and baseline1
                updatedAddr, // the updated address is in stream1
                book, // this one is in stream2
                library, // not in any of the checked configurations
                null // a null entry
        };

        // The results arrays line up index by index with handles: 0 addr, 1 addr2, 2 updatedAddr,
        // 3 book, 4 library, 5 null.
        IConfigurationHandle[] configs = {
                stream1,
                stream2
        };

        // isInConfigurations tests the exact state in each handle. In stream1, addr's old state
        // has been replaced by updatedAddr, so index 0 is false and index 2 true; the null entry
        // yields false rather than an exception.
        boolean[] results = getService(IInternalConfigurationManagementService.class).isInConfigurations(handles, configs);
        assertEquals(handles.length, results.length);
        assertFalse("Result should have been overwritten by newer state", results[0]); //$NON-NLS-1$
        assertTrue("Current state of addr2 in stream1", results[1]); //$NON-NLS-1$
        assertTrue("Current state of addr in stream1", results[2]); //$NON-NLS-1$
        assertTrue("Current state of book in stream2", results[3]); //$NON-NLS-1$
        assertFalse("library not in any of the checked configurations", results[4]); //$NON-NLS-1$
        assertFalse("a null in the handle array should return false", results[5]); //$NON-NLS-1$

        // Judging by the assertions, this answer depends on the item rather than the state in the
        // handle. addr and updatedAddr are the same item and both get false in stream1, where the
        // first state has been replaced; addr2 was never updated and gets true.
        results = getService(IInternalConfigurationManagementService.class).isPrimordialStateInConfigurations(handles, configs);
        assertEquals(handles.length, results.length);
        assertFalse("Primordial state of addr is overridden in stream1", results[0]); //$NON-NLS-1$
        assertTrue("Primordial state of addr2 is in stream1", results[1]); //$NON-NLS-1$
        assertFalse("Primordial state of updatedAddr is overridden in stream1", results[2]); //$NON-NLS-1$
        assertTrue("Primordial state of book is in stream2", results[3]); //$NON-NLS-1$
        assertFalse("Primordial state of library is in stream3", results[4]); //$NON-NLS-1$
        assertFalse("a null in the handle array should return false", results[5]); //$NON-NLS-1$

        // ...check that we can poke at baseline too
        // now check that we can see that
        // - addr is in baseline1
        // - addr2 is in baseline1
        // - updatedAddr is only in stream1
        // - book is only in stream2
        // - library is only in stream3
        // - a null in the handle array will return false

        configs = new IConfigurationHandle[]{
                baseline1,
                stream2
        };

        // With baseline1 in place of stream1, addr's original state is current there, while
        // updatedAddr's state was created after the baseline was taken and so is not found (index
        // 2 false).
        results = getService(IInternalConfigurationManagementService.class).isInConfigurations(handles, configs);
        assertEquals(handles.length, results.length);
        assertTrue("Current state of addr in baseline1", results[0]); //$NON-NLS-1$
        assertTrue("Current state of addr2 in baseline1", results[1]); //$NON-NLS-1$
        assertFalse("This state did not exist when the baseline was taken", results[2]); //$NON-NLS-1$
        assertTrue("Current state of book in stream2", results[3]); //$NON-NLS-1$
        assertFalse("library not in any of the checked configurations", results[4]); //$NON-NLS-1$
        assertFalse("a null in the handle array should return false", results[5]); //$NON-NLS-1$


        // In baseline1 the first state of the addr item is still current, so both addr and
        // updatedAddr give true, the opposite of the stream1 results.
        results = getService(IInternalConfigurationManagementService.class).isPrimordialStateInConfigurations(handles, configs);
        assertEquals(handles.length, results.length);
        assertTrue("Primordial state of addr is in baseline1", results[0]); //$NON-NLS-1$
        assertTrue("Primordial state of addr2 is in baseline1", results[1]); //$NON-NLS-1$
        assertTrue("Primordial state of updatedAddr is in baseline1", results[2]); //$NON-NLS-1$
        assertTrue("Primordial state of book is in stream2", results[3]); //$NON-NLS-1$
        assertFalse("Primordial state of library is in stream3", results[4]); //$NON-NLS-1$
        assertFalse("a null in the handle array should return false", results[5]); //$NON-NLS-1$
    }


    /**
     * Create a stream that has multiple items (versions of items) to copy
     */
    public void testCreateStreamFromMultiElementBaseline() throws TeamRepositoryException {
        // Runs the shared scenario with the batch size the repository is configured with.
        createStreamFromMultiElementBaseline();
    }

    /**
     * Same scenario with the batch-size property at 3, so copying ten states into the derived
     * stream takes several batches.
     */
    @ModifiedRepositoryServiceProperty(propertyName = BATCH_SIZE_PROPERTY, propertyValue = "3")
    public void testCreateStreamFromMultiElementBaselineSmallBatches() throws TeamRepositoryException {
        createStreamFromMultiElementBaseline();
    }

    private void createStreamFromMultiElementBaseline() throws TeamRepositoryException {
        // The helper switches the current configuration three times; the original is restored in
        // finally.
        IConfiguration originalConfig = TeamServiceContext.getCurrent().getConfiguration();
        try {
            // Create a stream with several items
            IConfiguration root = createStream("rootStreamForMultiElementTest", null, null);
            // Ten auditables are saved in the root stream with it current, and their state ids are
            // gathered into a sorted set so the comparison ignores query result order.
            TeamServiceContext.getCurrent().setConfiguration(root);
            SortedSet<String> expectedStates = new TreeSet<String>();
            for (int i = 0; i < 10; i++) {
                expectedStates.add(createTestAuditable("data" + i).getStateId().getUuidValue());
            }
            IConfiguration baseline = createBaseline("baselineForMultiElementTest", null, root);
            smallDerbyInspiredSleep();
            // The test stream derives from a baseline of the root, so its contents must equal
            // exactly the ten saved states.
            IConfiguration testStream = createStream("testStreamForMultiElementTest", null, baseline);

            // Now query the stream to make sure you see the right items
            TeamServiceContext.getCurrent().setConfiguration(testStream);
            IQueryService qs = (IQueryService) getService(IQueryService.class);
            BaseConfigurationAwareTestAuditableQueryModel.ConfigurationAwareTestAuditableQueryModel model = BaseConfigurationAwareTestAuditableQueryModel.ConfigurationAwareTestAuditableQueryModel.ROOT;
            IItemQuery query = IItemQuery.FACTORY.newInstance(model);
            // A page size of 100 exceeds the ten items, so one page holds every handle and no
            // paging is needed.
            IItemQueryPage qp = qs.queryItems(query, IQueryService.EMPTY_PARAMETERS, 100);
            List<IItemHandle> fetchedHandles = qp.getItemHandles();
            SortedSet<String> fetchedStates = new TreeSet<String>();
            for (IItemHandle handle : fetchedHandles) {
                fetchedStates.add(handle.getStateId().getUuidValue());
            }
            assertEquals(expectedStates, fetchedStates);

            // Delete 2 items
            for (int i = 0; i < 2; i++) {
                // The first two fetched handles are deleted in the test stream, which is current,
                // and their state ids are dropped from the expected set, leaving eight.
                IItemHandle deleteHandle = fetchedHandles.get(i);
                getUnlockedRepoItemService().deleteItem(deleteHandle);
                expectedStates.remove(deleteHandle.getStateId().getUuidValue());
            }

            // And redo the baseline and test stream
            IConfiguration baselineWithDeletions = createBaseline("baselineWithDeletionsForMultiElementTest", null, testStream);
            // A new baseline of the test stream and a stream derived from it must show only the
            // eight remaining states, so deletions carry through baseline and copy.
            smallDerbyInspiredSleep();
            IConfiguration testStreamWithDeletions = createStream("testStreamWithDeletionsForMultiElementTest", null, baselineWithDeletions);

            // And query it again
            TeamServiceContext.getCurrent().setConfiguration(testStreamWithDeletions);
            qp = qs.queryItems(query, IQueryService.EMPTY_PARAMETERS, 100);
            fetchedHandles = qp.getItemHandles();
            fetchedStates = new TreeSet<String>();
            for (IItemHandle handle : fetchedHandles) {
                fetchedStates.add(handle.getStateId().getUuidValue());
            }
            assertEquals(expectedStates, fetchedStates);
        }
        finally {
            TeamServiceContext.getCurrent().setConfiguration(originalConfig);
        }
    }

    /**
     * This test checks special 'work' totals that depend on the implementation of
     * ConfigurationManagementService#createStreamExcludingTypes(IConfiguration, IConfiguration, List, IProgressMonitor).
     */
    @ModifiedRepositoryServiceProperty(propertyName = BATCH_SIZE_PROPERTY, propertyValue = "3")
    public void testCreateStreamFromBaselineProgressMonitor() throws TeamRepositoryException {
        // Captured so the finally block can undo the three configuration switches below.
        IConfiguration originalConfig = TeamServiceContext.getCurrent().getConfiguration();
        try {
            // Total version tables across every component package, with nothing excluded; the
            // expected progress totals below are built on this count.
            int vtCount = getCountAllVersionTables(null);

            IConfiguration root0 = createStream("rootStreamForProgressMonitorTest0", null, null);
            TeamServiceContext.getCurrent().setConfiguration(root0);
            IConfiguration baseline0 = createBaseline("baselineForProgressMonitorTest0", null, root0);
            smallDerbyInspiredSleep();
            // TestableProgressMonitor records the total work announced and the work reported done,
            // so both can be asserted after createStream.
            TestableProgressMonitor pm = new TestableProgressMonitor();
            createStream("testStreamForProgressMonitorTest0", null, baseline0, pm);
            // An empty baseline yields exactly one unit per version table. With one item the total
            // is one more, and with four items at batch size 3 it is two more (four states in
            // batches of 3 and 1). The totals thus imply one extra unit per batch of copied
            // states.
            assertEquals("Total work: ", 1 * vtCount, pm.getTotalWork()); //$NON-NLS-1$
            // Work done is compared as a Double, and must equal the total, so the monitor was
            // driven to completion.
            assertEquals("Work done: ", Double.valueOf(1.0d * vtCount), Double.valueOf(pm.getWorkDone())); //$NON-NLS-1$

            IConfiguration root1 = createStream("rootStreamForProgressMonitorTest1", null, null);
            TeamServiceContext.getCurrent().setConfiguration(root1);
            // Only the save matters here; the state id string is computed and discarded.
            createTestAuditable("data 1 - 1").getStateId().getUuidValue(); //$NON-NLS-1$
            IConfiguration baseline1 = createBaseline("baselineForProgressMonitorTest1", null, root1);
            smallDerbyInspiredSleep();
            pm = new TestableProgressMonitor();
            createStream("testStreamForProgressMonitorTest1", null, baseline1, pm);
            assertEquals("Total work: ", 1 * vtCount + 1, pm.getTotalWork()); //$NON-NLS-1$
            assertEquals("Work done: ", Double.valueOf(1.0d * vtCount + 1.0d), Double.valueOf(pm.getWorkDone())); //$NON-NLS-1$

            IConfiguration root2 = createStream("rootStreamForProgressMonitorTest2", null, null);
            TeamServiceContext.getCurrent().setConfiguration(root2);
            createTestAuditable("data 2 - 1").getStateId().getUuidValue(); //$NON-NLS-1$
            createTestAuditable("data 2 - 2").getStateId().getUuidValue(); //$NON-NLS-1$
            createTestAuditable("data 2 - 3").getStateId().getUuidValue(); //$NON-NLS-1$
            createTestAuditable("data 2 - 4").getStateId().getUuidValue(); //$NON-NLS-1$
            IConfiguration baseline2 = createBaseline("baselineForProgressMonitorTest2", null, root2);
            smallDerbyInspiredSleep();
            pm = new TestableProgressMonitor();
            createStream("testStreamForProgressMonitorTest2", null, baseline2, pm);
            assertEquals("Total work: ", 1 * vtCount + 2, pm.getTotalWork()); //$NON-NLS-1$
            assertEquals("Work done: ", Double.valueOf(1.0d * vtCount + 2.0d), Double.valueOf(pm.getWorkDone())); //$NON-NLS-1$
        }
        finally {
            TeamServiceContext.getCurrent().setConfiguration(originalConfig);
        }
    }

    @SuppressWarnings("unchecked")
    private int getCountAllVersionTables(List<String> typesToExclude) throws MappingException {
        // A null exclusion list is treated as empty so the provider call below always receives a
        // list.
        if (typesToExclude == null) {
            typesToExclude = Collections.emptyList();
        }
        // Each registered component package has a metadata provider, looked up by its namespace
        // URI; the sizes of their version-table lists are summed into one count.
        Collection<EPackage> packages = getService(IComponentService.class).getComponentPackages();
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);

        int count = 0;
        for (EPackage aPackage : packages) {
            IComponentMetadataProvider provider = cmpms.getProviderForPackage(aPackage.getNsURI());
            count += provider.getAllVersionTables(typesToExclude).size();
        }
        return count;
    }


    /**
     * Makes sure that we don't allow a baseline to be created in a transaction that also modifies it
     */
    public void testCreateBaselineInTxn() throws TeamRepositoryException {
        // The stream is shared by both runnables, so it is declared final to be captured by the
        // anonymous classes.
        final IConfiguration stream = getTestStream(null);

        // First, make sure that we can do it
        IRepositoryRunnable<Void> createBaselineClean = new IRepositoryRunnable<Void>() {
            // Control case: taking a baseline inside the block with no pending changes must
            // succeed.
            @Override
            public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                getTestBaseline(stream);
                return null;
            }
        };
        executeBlockInConfiguration(createBaselineClean, stream);

        // Now, make sure we can't do it if we modify it
        IRepositoryRunnable<Void> createBaselineDirty = new IRepositoryRunnable<Void>() {
            // Saves an auditable inside the running transaction and then asks for a baseline of
            // the same stream, which must throw IllegalStateException. If the baseline succeeds,
            // fail() throws an assertion error, which this catch does not take, so the test still
            // fails.
            @Override
            public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                ConfigurationAwareTestAuditable auditable = createTestAuditable(UUID.generate().getUuidValue(), false);
                getUnlockedRepoItemService().saveItemInTxn(auditable);

                try {
                    getTestBaseline(stream);
                    fail("Above line should have thrown an exception");//$NON-NLS-1$
                }
                catch (IllegalStateException e) {
                    // expected
                }
                return null;
            }
        };
        executeBlockInConfiguration(createBaselineDirty, stream);
    }

    private IConfiguration createStream(String name, String description, IConfiguration parent) throws TeamRepositoryException {
        // Convenience overload for callers that do not check progress; a NullProgressMonitor
        // discards all reports.
        return createStream(name, description, parent, new NullProgressMonitor());
    }

    public void testParallelStreamIsOptedIn() throws TeamRepositoryException {
        // A stream created after its project area is enabled must be enabled too, as must the
        // stream created before.
        IItemHandle projectAreaId = createItemHandle();
        IConfiguration config = getTestStreamWithProjectAreaId(projectAreaId.getItemId());

        getService(IInternalConfigurationManagementService.class).enableConfigurationManagementForProjectArea(projectAreaId);

        IConfiguration config2 = getTestStreamWithProjectAreaId(projectAreaId.getItemId());

        assertTrue(PLEEnablementCache.INSTANCE.isConfigurationEnabled(config));
        assertTrue(PLEEnablementCache.INSTANCE.isConfigurationEnabled(config2));

    }

    /**
     * Passed as postSetRunnable in the annotations below; it calls
     * resetMutlipleConfigurationsEnabled on the shared SimpleServerDescription after the property
     * is changed.
     */
    public static class ReinitializeMultipleConfigurationEnabled implements Runnable {

        @Override
        public void run() {
            SimpleServerDescription.INSTANCE.resetMutlipleConfigurationsEnabled();
        }
    }

    /**
     * With single-configuration-only set, a stream in a project area that has not been enabled is
     * opted out, which the first assertion checks.
     */
    @ModifiedRepositoryServiceProperty(propertyName = ConfigurationManagementServiceTest.SINGLE_CONFIGURATION_ONLY, propertyValue = MC_PROJECTAREA_PROPERTY_VALUE, postSetRunnable = ReinitializeMultipleConfigurationEnabled.class)
    public void testFetchAllStatesOptedOut() throws TeamRepositoryException {

        IItemHandle projectAreaId = createItemHandle();
        IConfiguration config = getTestStreamWithProjectAreaId(projectAreaId.getItemId());

        assertFalse(PLEEnablementCache.INSTANCE.isConfigurationEnabled(config));

        IConfiguration originalConfig = TeamServiceContext.getCurrent().getConfiguration();
        try {
            TeamServiceContext.getCurrent().setConfiguration(config);

            ConfigurationAwareTestAuditable aud1 = createTestAuditable("fetchAllStatesOptedOut auditable state 1");
            ConfigurationAwareTestAuditable aud2 = updateTestAuditable(aud1, "fetchAllStatesOptedOut auditable state 2", config);

            // fetchAllStates returns the item's states newest first: aud2 at index 0, then aud1.
            IAuditableHandle[] allStatesHandles = getRepoItemService().fetchAllStates(aud1);
            assertEquals("fetched states count", 2, allStatesHandles.length); //$NON-NLS-1$
            assertEquals("first state item id", aud2.getItemId(), allStatesHandles[0].getItemId()); //$NON-NLS-1$
            assertEquals("first state state id", aud2.getStateId(), allStatesHandles[0].getStateId()); //$NON-NLS-1$
            assertEquals("second state item id", aud1.getItemId(), allStatesHandles[1].getItemId()); //$NON-NLS-1$
            assertEquals("second state state id", aud1.getStateId(), allStatesHandles[1].getStateId()); //$NON-NLS-1$
        }
        finally {
            TeamServiceContext.getCurrent().setConfiguration(originalConfig);
        }
    }

    /**
     * Same opted-out setup; checks that fetchStatesModifiedSince returns only states saved after
     * the given timestamp.
     */
    @ModifiedRepositoryServiceProperty(propertyName = ConfigurationManagementServiceTest.SINGLE_CONFIGURATION_ONLY, propertyValue = MC_PROJECTAREA_PROPERTY_VALUE, postSetRunnable = ReinitializeMultipleConfigurationEnabled.class)
    public void testFetchStatesModifiedSinceOptedOut() throws TeamRepositoryException, InterruptedException {

        IItemHandle projectAreaId = createItemHandle();
        IConfiguration config = getTestStreamWithProjectAreaId(projectAreaId.getItemId());

        assertFalse(PLEEnablementCache.INSTANCE.isConfigurationEnabled(config));

        IConfiguration originalConfig = TeamServiceContext.getCurrent().getConfiguration();
        try {
            TeamServiceContext.getCurrent().setConfiguration(config);

            ConfigurationAwareTestAuditable aud1 = createTestAuditable("fetchAllStatesOptedOut auditable state 1");
            ConfigurationAwareTestAuditable aud2 = updateTestAuditable(aud1, "fetchAllStatesOptedOut auditable state 2", config);

            // Sleeping 100 ms on each side puts the timestamp clearly between the second and third
            // saves despite clock granularity, so exactly aud3 and aud4 come after it.
            Thread.sleep(100);
            Timestamp beforeLastTwoStates = new Timestamp(System.currentTimeMillis());
            Thread.sleep(100);

            ConfigurationAwareTestAuditable aud3 = updateTestAuditable(aud2, "fetchAllStatesOptedOut auditable state 3", config);
            ConfigurationAwareTestAuditable aud4 = updateTestAuditable(aud3, "fetchAllStatesOptedOut auditable state 4", config);

            SortedSet<String> expectedStates = new TreeSet<String>();
            expectedStates.add(aud3.getStateId().getUuidValue());
            expectedStates.add(aud4.getStateId().getUuidValue());

            // The two state ids are compared as sorted sets, so the order the service returns them
            // in does not matter.
            IAuditableHandle[] allStatesHandles = getService(IInternalRepositoryItemService.class).fetchStatesModifiedSince(aud1, beforeLastTwoStates);
            assertEquals("fetched states count", 2, allStatesHandles.length); //$NON-NLS-1$
            SortedSet<String> fetchedStates = new TreeSet<String>();
            for (IAuditableHandle handle : allStatesHandles) {
                fetchedStates.add(handle.getStateId().getUuidValue());
            }
            assertEquals(expectedStates, fetchedStates);

        }
        finally {
            TeamServiceContext.getCurrent().setConfiguration(originalConfig);
        }
    }

    /**
     * States 0 to 2 are saved while the project area is opted out, and 3 and 4 after enabling it;
     * all five must still be listed, newest first, so the history spans the opt-in.
     */
    @ModifiedRepositoryServiceProperty(propertyName = ConfigurationManagementServiceTest.SINGLE_CONFIGURATION_ONLY, propertyValue = MC_PROJECTAREA_PROPERTY_VALUE, postSetRunnable = ReinitializeMultipleConfigurationEnabled.class)
    public void testFetchStatesOptedOutThenOptedIn() throws TeamRepositoryException {

        IItemHandle projectAreaId = createItemHandle();
        IConfiguration config = getTestStreamWithProjectAreaId(projectAreaId.getItemId());

        assertFalse(PLEEnablementCache.INSTANCE.isConfigurationEnabled(config));

        IConfiguration originalConfig = TeamServiceContext.getCurrent().getConfiguration();
        try {
            TeamServiceContext.getCurrent().setConfiguration(config);

            ConfigurationAwareTestAuditable aud0 = createTestAuditable("testFetchStatesOptedOutThenOptedIn auditable state 0");
            smallDerbyInspiredSleep();
            ConfigurationAwareTestAuditable aud1 = updateTestAuditable(aud0, "testFetchStatesOptedOutThenOptedIn auditable state 1", config);
            smallDerbyInspiredSleep();
            ConfigurationAwareTestAuditable aud2 = updateTestAuditable(aud1, "testFetchStatesOptedOutThenOptedIn auditable state 2", config);
            getService(IInternalConfigurationManagementService.class).enableConfigurationManagementForProjectArea(projectAreaId);
            smallDerbyInspiredSleep();
            ConfigurationAwareTestAuditable aud3 = updateTestAuditable(aud2, "testFetchStatesOptedOutThenOptedIn auditable state 3", config);
            smallDerbyInspiredSleep();
            ConfigurationAwareTestAuditable aud4 = updateTestAuditable(aud3, "testFetchStatesOptedOutThenOptedIn auditable state 4", config);

            IAuditableHandle[] allStatesHandles = getRepoItemService().fetchAllStates(aud4);
            assertEquals("fetched states count", 5, allStatesHandles.length); //$NON-NLS-1$
            assertEquals("fourth state item id", aud4.getItemId(), allStatesHandles[0].getItemId()); //$NON-NLS-1$
            assertEquals("fourth state state id", aud4.getStateId(), allStatesHandles[0].getStateId()); //$NON-NLS-1$
            assertEquals("third state item id", aud3.getItemId(), allStatesHandles[1].getItemId()); //$NON-NLS-1$
            assertEquals("third state state id", aud3.getStateId(), allStatesHandles[1].getStateId()); //$NON-NLS-1$
            assertEquals("second state item id", aud2.getItemId(), allStatesHandles[2].getItemId()); //$NON-NLS-1$
            assertEquals("second state state id", aud2.getStateId(), allStatesHandles[2].getStateId()); //$NON-NLS-1$
            assertEquals("first state item id", aud1.getItemId(), allStatesHandles[3].getItemId()); //$NON-NLS-1$
            assertEquals("first state state id", aud1.getStateId(), allStatesHandles[3].getStateId()); //$NON-NLS-1$
            assertEquals("zeroth state item id", aud0.getItemId(), allStatesHandles[4].getItemId()); //$NON-NLS-1$
            assertEquals("zeroth state state id", aud0.getStateId(), allStatesHandles[4].getStateId()); //$NON-NLS-1$

            // A baseline of config captures aud4. A second stream in the same, now enabled,
            // project area then receives aud4 through copyToStream and is made current.
            IConfiguration baseline = getTestBaseline(config);
            IConfiguration config2 = getTestStreamWithProjectAreaId(projectAreaId.getItemId());
            TeamServiceContext.getCurrent().setConfiguration(config2);
            getConfigurationManagementService().copyToStream(baseline, config2, aud4);

            smallDerbyInspiredSleep();
            ConfigurationAwareTestAuditable aud5 = updateTestAuditable(aud4, "testFetchStatesOptedOutThenOptedIn auditable state 5", config2);

            // In config2 the history starts at the copied state: fetchAllStates for aud5 returns
            // only aud5 and aud4, not the three older states from config.
            IAuditableHandle[] allStatesHandles2 = getRepoItemService().fetchAllStates(aud5);
            assertEquals("fetched states count", 2, allStatesHandles2.length); //$NON-NLS-1$
            assertEquals("fifth state item id", aud5.getItemId(), allStatesHandles2[0].getItemId()); //$NON-NLS-1$
            assertEquals("fifth state state id", aud5.getStateId(), allStatesHandles2[0].getStateId()); //$NON-NLS-1$
            assertEquals("fourth state item id", aud4.getItemId(), allStatesHandles2[1].getItemId()); //$NON-NLS-1$
            assertEquals("fourth state state id", aud4.getStateId(), allStatesHandles2[1].getStateId()); //$NON-NLS-1$
        }
        finally {
            TeamServiceContext.getCurrent().setConfiguration(originalConfig);
        }
    }


    public void testGetUnreferencedHandlesByModifiedSince() throws TeamRepositoryException {
        List<UUID> expectedGroup1 = new LinkedList<UUID>();
        List<UUID> expectedGroup2 = new LinkedList<UUID>();
        List<UUID> notUnreferenced = new LinkedList<UUID>();

        IConfiguration stream = getTestStream(null);
        // Times come from UniqueTimestampProvider keyed on the stream, giving boundaries that fall
        // between the saves around them.
        long startTime = UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(stream).getTime();

        // some state that will remain unreferenced
        CAddress addr = getModelUtils().addressBuilder().buildIt(stream);
        // States 1 and 2 of the address are replaced before any baseline, so nothing references
        // them; state 3 is captured by the baseline taken below and must never be reported.
        expectedGroup1.add(addr.getStateId());

        addr = getModelUtils().addressUpdater(addr).updateIt(stream);
        expectedGroup1.add(addr.getStateId());
        addr = getModelUtils().addressUpdater(addr).updateIt(stream);
        notUnreferenced.add(addr.getStateId());

        getTestBaseline(stream);
        addr = getModelUtils().addressUpdater(addr).updateIt(stream);

        // The person's first state is replaced before splitTime, so it belongs to group 1; its
        // second state stays current and must not be reported.
        CPerson person = getModelUtils().personBuilder().buildIt(stream);
        expectedGroup1.add(person.getStateId());
        person = getModelUtils().personUpdater(person).updateIt(stream);
        notUnreferenced.add(person.getStateId());

        long splitTime = UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(stream).getTime();

        // Address state 4 was saved before splitTime but replaced after it, and it is expected in
        // group 2. By these groups, a state falls into the window in which it was replaced rather
        // than the one in which it was created.
        expectedGroup2.add(addr.getStateId());

        addr = getModelUtils().addressUpdater(addr).updateIt(stream);
        notUnreferenced.add(addr.getStateId());

        long endTime = UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(stream).getTime();


        // Each call returns handles for the window between its two times; the whole range must
        // contain both groups.
        List<IItemHandle> group1 = getService(IInternalConfigurationManagementService.class).getUnreferencedHandlesByModifiedSince(startTime, splitTime);
        List<IItemHandle> group2 = getService(IInternalConfigurationManagementService.class).getUnreferencedHandlesByModifiedSince(splitTime, endTime);
        List<IItemHandle> completeGroup = getService(IInternalConfigurationManagementService.class).getUnreferencedHandlesByModifiedSince(startTime, endTime);

        assertGroupsMatch(expectedGroup1, group1, notUnreferenced);
        assertGroupsMatch(expectedGroup2, group2, notUnreferenced);

        List<UUID> completeExpected = new LinkedList<UUID>();
        completeExpected.addAll(expectedGroup1);
        completeExpected.addAll(expectedGroup2);
        assertGroupsMatch(completeExpected, completeGroup, notUnreferenced);

    }

    private void assertGroupsMatch(List<UUID> stateIds, List<IItemHandle> handles, List<UUID> allUnmatched) {
        // Handles may outnumber the expected ids, so only a lower bound on the count is asserted.
        assertTrue(stateIds.size() <= handles.size());

        // Each expected state id must appear among the handles; the search is a linear scan for
        // each id.
        for (UUID stateId : stateIds) {
            boolean found = false;
            for (IItemHandle handle : handles) {
                if (handle.getStateId().equals(stateId)) {
                    found = true;
                    break;
                }
            }
            assertTrue("Did not find state for UUID " + stateId.getUuidValue(), found);
        }

        // No handle may carry a state id from allUnmatched, the states still referenced by the
        // baseline or still current.
        for (UUID unmatched : allUnmatched) {
            for (IItemHandle handle : handles) {
                assertFalse("Should not have marked handle as unreferenced: " + handle, handle.getStateId().equals(unmatched));
            }
        }
    }

    private IConfiguration createStream(String name, String description, IConfiguration parent, IProgressMonitor monitor) throws TeamRepositoryException {
        // A new configuration item in the public context; the name is used as given, so callers
        // choose unique names when they query by name.
        IConfiguration config = (IConfiguration) IConfiguration.ITEM_TYPE.createItem();
        config.setName(name);
        config.setDescription(description);
        config.setContextId(IContext.PUBLIC);
        // With no parent a root stream is created with a new component whose id is a random UUID.
        // Otherwise the stream is derived from parent with a null exclusion list, and the tests
        // expect every item to be copied in that case; the monitor is used only on this path.
        if (parent == null) {
            IComponent component = (IComponent) IComponent.ITEM_TYPE.createItem();
            component.setContextId(IContext.PUBLIC);
            component.setId(UUID.generate().getUuidValue());
            return getConfigurationManagementService().createRootStream(config, component);
        }
        else {
            return getConfigurationManagementService().createStreamExcludingTypes(config, parent, null, monitor);
        }
    }

    private IConfiguration createBaseline(String name, String description, IConfiguration parent) throws TeamRepositoryException {
        // The baseline is a new configuration item in the public context, created from parent's
        // current contents by the service.
        IConfiguration config = (IConfiguration) IConfiguration.ITEM_TYPE.createItem();
        config.setName(name);
        config.setDescription(description);
        config.setContextId(IContext.PUBLIC);
        return getConfigurationManagementService().createBaseline(config, parent);

    }

    private ConfigurationAwareTestAuditable createTestAuditable(String data) throws TeamRepositoryException {

        // The item type is looked up by the EMF class name and the namespace string given here,
        // and a new instance is made from it.
        ConfigurationAwareTestAuditable item = (ConfigurationAwareTestAuditable) IItemType.IRegistry.INSTANCE.getItemType(TestsPackage.eINSTANCE.getConfigurationAwareTestAuditable().getName(),
                "com.ibm.team.repository.tests").createItem();
        item.setData(data);
        item.setContextId(IContext.PUBLIC);

        // The save goes through the unlocked item service into whatever configuration is current
        // on TeamServiceContext, which is why callers switch it first; the saved state is
        // returned, not the unsaved item.
        return (ConfigurationAwareTestAuditable) getService(IUnlockedRepositoryItemService.class).saveItem(item);
    }

    private IConfiguration queryForConfigurationNamed(String name) throws TeamRepositoryException {
        IBaseConfigurationQueryModel.IConfigurationQueryModel model = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        // The query filters on name with one string argument supplied at run time.
        query.filter(model.name()._eq(query.newStringArg()));
        IItemQueryResult queryResult = getServerQueryService().queryItems(query, new Object[]{name});
        // Exactly one match is required: none fails with one message, a second match fails with
        // another.
        if (!queryResult.hasNext()) {
            fail("Did not find any configurations named " + name);
        }
        IItemHandle result = queryResult.nextHandle();
        if (queryResult.hasNext()) {
            fail("Too many configurations named " + name);
        }
        // The single handle is fetched as a complete item so callers can read description and
        // flags.
        return (IConfiguration) getRepoItemService().fetchItem(result, IRepositoryItemService.COMPLETE);
    }
}
