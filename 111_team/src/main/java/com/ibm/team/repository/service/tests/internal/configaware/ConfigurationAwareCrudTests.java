/*
 * Exercises the configuration-aware repository item service end to end: creating, updating and
 * fetching items and their historical states, deleting items, history and all states, storing
 * content, recording predecessor configurations, finding which streams and baselines hold an item
 * or state, and saving links in a common configuration. suite() decides which test methods run,
 * and setUp refuses to run unless a system property is set. Most tests build a tree of streams and
 * baselines with inherited helpers, then run IRepositoryRunnable blocks in a chosen configuration
 * or in a raw transaction and assert on what comes back. Several private helpers check database
 * tables directly with SQL passed through the query rewriter. The fetchAndValidateTestItem
 * overloads that take a configuration swap the shared TeamServiceContext configuration and restore
 * it in a finally block.
 */
package com.ibm.team.repository.service.tests.internal.configaware;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.internal.tests.ConfigurationAwareTestAuditable;
import com.ibm.team.repository.internal.tests.ConfigurationAwareTestAuditableHandle;
import com.ibm.team.repository.internal.tests.ConfigurationAwareTestSimpleItem;
import com.ibm.team.repository.internal.tests.ConfigurationAwareTestSimpleItemHandle;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.internal.tests.configaware.CAddress;
import com.ibm.team.repository.internal.tests.configaware.CAddressHandle;
import com.ibm.team.repository.internal.tests.configaware.CBook;
import com.ibm.team.repository.internal.tests.configaware.CBookHandle;
import com.ibm.team.repository.internal.tests.configaware.CContactInfo;
import com.ibm.team.repository.internal.tests.configaware.CEvent;
import com.ibm.team.repository.internal.tests.configaware.CFurniture;
import com.ibm.team.repository.internal.tests.configaware.CLibrary;
import com.ibm.team.repository.internal.tests.configaware.CLibraryHandle;
import com.ibm.team.repository.internal.tests.configaware.COffice;
import com.ibm.team.repository.internal.tests.configaware.COfficeHandle;
import com.ibm.team.repository.internal.tests.configaware.CPerson;
import com.ibm.team.repository.internal.tests.configaware.CPersonHandle;
import com.ibm.team.repository.internal.tests.configaware.ConfigawareFactory;
import com.ibm.team.repository.internal.tests.configaware.ConfigawarePackage;
import com.ibm.team.repository.internal.tests.configaware.Rating;
import com.ibm.team.repository.internal.tests.configaware.Website;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCAddressQueryModel;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCBookQueryModel;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

public class ConfigurationAwareCrudTests extends AbstractConfigurationAwareTest {
	/**
	 * System property that setUp reads through Boolean.getBoolean, which is true only when the
	 * property exists and equals "true" ignoring case. Any other value, including an unset
	 * property, makes every test in this class fail in setUp.
	 */
	private static final String CONFIGURATION_AWARE_OVERRIDE_PROPERTY_NAME =
		"com.ibm.team.repository.service.internal.configurationAware";
	
	public static Test suite() {
		Class<?> thisClass = ConfigurationAwareCrudTests.class;
		boolean multiConfigMode = SimpleServerDescription.INSTANCE.isMultipleConfigurationsEnabled();
		if (multiConfigMode)
			return new TestSuite(thisClass);
		
		TestSuite ts = new TestSuite(thisClass.getName());
		// getMethods returns public methods only, inherited ones included. A test method made
		// private or protected is therefore never picked up here, even if it carries the
		// annotation.
		Method[] methods = thisClass.getMethods();
		for (Method method : methods) {
			OkForSingleConfig annotation = method.getAnnotation(OkForSingleConfig.class);
			if(annotation!=null) {
				// TestSuite.createTest builds the test case through the String-name constructor
				// below, so that constructor has to stay public.
				Test test = TestSuite.createTest(thisClass, method.getName());
				ts.addTest(test);
			}
		}
		return ts;
	}

	/**
	 * Required by TestSuite and createTest, which create one instance per test method and pass the
	 * method name.
	 */
	public ConfigurationAwareCrudTests(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		// Boolean.getBoolean reads a JVM system property, not an environment variable, so the
		// property must be passed as -D on the test JVM.
		boolean testModeProperty = Boolean.getBoolean(CONFIGURATION_AWARE_OVERRIDE_PROPERTY_NAME);
		if (!testModeProperty)
			fail("These tests must have the property \""+CONFIGURATION_AWARE_OVERRIDE_PROPERTY_NAME+"\" set.");
	}

	/**
	 * Creates an auditable inside a block, then validates it twice: once as the transaction sees
	 * it and once after the block's own mediator cache is dropped, so the second read has to come
	 * from stored rows.
	 */
	@OkForSingleConfig
	public void testBasicCreateAuditable() throws TeamRepositoryException {
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// uniqueName keeps the data string distinct between runs, so the equality checks
				// cannot match a leftover item from an earlier run.
				String data = uniqueName("testBasicCreateAuditable");
				// In this file the flag is true where the block uses the result as an already
				// saved item, and false where the caller saves it afterwards through saveItemInTxn
				// or saveItemInConfiguration.
				ConfigurationAwareTestAuditable item = createTestAuditable(data, true);
				// fetchAndValidateTestItem clears the transaction cache in its own transaction and
				// then fetches twice; the invalidation that follows also clears the mediator this
				// block runs with.
				fetchAndValidateTestItem((ConfigurationAwareTestAuditableHandle)item.getItemHandle(), data);
				//Cause cache invalidation, to make sure we get correct data out of the DB itself
				((RdbRepositoryDataMediator)txMediator).invalidateCache();
				fetchAndValidateTestItem((ConfigurationAwareTestAuditableHandle)item.getItemHandle(), data);
				return null;
			}
		};
		
		executeTestForBlock(block);
	}

	/**
	 * Same create, validate, invalidate and validate sequence as the auditable test, but for the
	 * simple item type, which is handled through its own handle class.
	 */
	@OkForSingleConfig
	public void testBasicCreateSimple() throws TeamRepositoryException {
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				String data = uniqueName("testBasicCreateSimple");
				ConfigurationAwareTestSimpleItem item = createTestSimpleItem(data, true);
				fetchAndValidateTestItem((ConfigurationAwareTestSimpleItemHandle)item.getItemHandle(), data);
				//Cause cache invalidation, to make sure we get correct data out of the DB itself
				((RdbRepositoryDataMediator)txMediator).invalidateCache();
				fetchAndValidateTestItem((ConfigurationAwareTestSimpleItemHandle)item.getItemHandle(), data);
				return null;
			}
		};
		
		executeTestForBlock(block);
	}

	/**
	 * Creates an auditable and saves an updated copy in the same block, then checks that the item
	 * handle resolves to the updated data both before and after the cache is invalidated.
	 */
	@OkForSingleConfig
	public void testBasicUpdateAuditable() throws TeamRepositoryException {
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				String data = uniqueName("testBasicUpdateAuditable");
				ConfigurationAwareTestAuditable item = createTestAuditable(data, true);
				// The "u1 " prefix makes the expected value differ from the created one, so a
				// fetch that returned the first state would fail the comparison.
				data = "u1 "+data;
				// updateTestAuditable returns the saved item, and its handle is the one validated
				// below.
				item = updateTestAuditable(item, data);
				fetchAndValidateTestItem((ConfigurationAwareTestAuditableHandle)item.getItemHandle(), data);
				((RdbRepositoryDataMediator)txMediator).invalidateCache();
				fetchAndValidateTestItem((ConfigurationAwareTestAuditableHandle)item.getItemHandle(), data);
				return null;
			}
		};
		
		executeTestForBlock(block);
	}

	/**
	 * Simple-item version of the update test. testTxnCacheScrub calls this method 250 times in a
	 * row, so it must leave no state behind that would break a later call.
	 */
	@OkForSingleConfig
	public void testBasicUpdateSimple() throws TeamRepositoryException {
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				String data = uniqueName("testBasicUpdateSimple");
				ConfigurationAwareTestSimpleItem item = createTestSimpleItem(data, true);
				data = "u1 "+data;
				item = updateTestSimpleItem(item, data);
				fetchAndValidateTestItem((ConfigurationAwareTestSimpleItemHandle)item.getItemHandle(), data);
				((RdbRepositoryDataMediator)txMediator).invalidateCache();
				fetchAndValidateTestItem((ConfigurationAwareTestSimpleItemHandle)item.getItemHandle(), data);
				return null;
			}
		};
		
		executeTestForBlock(block);
	}

	/**
	 * Saves two unsaved simple items with saveItemInTxn in one block, then validates them in a
	 * second block run in the same stream c. Splitting the work into two blocks means the reads
	 * happen only after the first block has finished.
	 */
	@OkForSingleConfig
	public void testSaveSimpleItemsInTxn() throws TeamRepositoryException {
		final String data0 = uniqueName("testSaveSimpleItemsInTxn0");
		final String data1 = uniqueName("testSaveSimpleItemsInTxn1");
		// A null argument gives a stream with no parent baseline. Every root stream in this file
		// is made this way, and child streams pass a baseline instead.
		IConfiguration c = getTestStream(null);
		IRepositoryRunnable<ConfigurationAwareTestSimpleItemHandle[]> block = new IRepositoryRunnable<ConfigurationAwareTestSimpleItemHandle[]>() {
			public ConfigurationAwareTestSimpleItemHandle[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				ConfigurationAwareTestSimpleItem item0 = createTestSimpleItem(data0, false);
				ConfigurationAwareTestSimpleItem item1 = createTestSimpleItem(data1, false);
				// saveItemInTxn returns only a handle, not the saved item, so the handles are
				// returned from the block and used for the later fetches.
				ConfigurationAwareTestSimpleItemHandle handle0 = (ConfigurationAwareTestSimpleItemHandle) getUnlockedRepoItemService().saveItemInTxn(item0);
				ConfigurationAwareTestSimpleItemHandle handle1 = (ConfigurationAwareTestSimpleItemHandle) getUnlockedRepoItemService().saveItemInTxn(item1);
				return new ConfigurationAwareTestSimpleItemHandle[] {handle0, handle1};
			}
		};
		// executeBlockInConfiguration hands back whatever the block's run method returned, here
		// the array of two handles.
		final ConfigurationAwareTestSimpleItemHandle[] handles = executeBlockInConfiguration(block, c);
		assertEquals(2, handles.length);
		// Reusing the generic variable for a raw IRepositoryRunnable compiles with an unchecked
		// warning; this block returns null and the result is ignored.
		block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				fetchAndValidateTestItem(handles[0], data0);
				fetchAndValidateTestItem(handles[1], data1);
				return null;
			}
		};
		executeBlockInConfiguration(block, c);
	}

	/**
	 * Three phases in stream c. The first saves two new auditables in a transaction and validates
	 * them. The second updates item0 twice and item1 once within a single block. The last checks
	 * the final values, which are data0_1 for the first handle and data1_0 for the second.
	 */
	@OkForSingleConfig
	public void testSaveAuditablesInTxn() throws TeamRepositoryException {
		final String data0 = uniqueName("testSaveAuditablesInTxn0");
		final String data0_0 = uniqueName("testSaveAuditablesInTxn0_0");
		final String data0_1 = uniqueName("testSaveAuditablesInTxn0_1");
		final String data1 = uniqueName("testSaveAuditablesInTxn1");
		final String data1_0 = uniqueName("testSaveAuditablesInTxn1_0");
		IConfiguration c = getTestStream(null);
		IRepositoryRunnable<ConfigurationAwareTestAuditableHandle[]> block = new IRepositoryRunnable<ConfigurationAwareTestAuditableHandle[]>() {
			public ConfigurationAwareTestAuditableHandle[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				ConfigurationAwareTestAuditable item0 = createTestAuditable(data0, false);
				ConfigurationAwareTestAuditable item1 = createTestAuditable(data1, false);
				ConfigurationAwareTestAuditableHandle handle0 = (ConfigurationAwareTestAuditableHandle) getUnlockedRepoItemService().saveItemInTxn(item0);
				ConfigurationAwareTestAuditableHandle handle1 = (ConfigurationAwareTestAuditableHandle) getUnlockedRepoItemService().saveItemInTxn(item1);
				return new ConfigurationAwareTestAuditableHandle[] {handle0, handle1};
			}
		};
		final ConfigurationAwareTestAuditableHandle[] handles = executeBlockInConfiguration(block, c);
		assertEquals(2, handles.length);
		block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				fetchAndValidateTestItem(handles[0], data0);
				fetchAndValidateTestItem(handles[1], data1);
				return null;
			}
		};
		executeBlockInConfiguration(block, c);
		
		// Make two separate saveItemInTxn calls for each handle
		block = new IRepositoryRunnable<ConfigurationAwareTestAuditableHandle[]>() {
			// Both items are fetched again at the start so their working copies start from the
			// states saved in the first phase.
			public ConfigurationAwareTestAuditableHandle[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				ConfigurationAwareTestAuditable item0 =
					(ConfigurationAwareTestAuditable)getRepoItemService().fetchItem(handles[0], IRepositoryItemService.COMPLETE);
				ConfigurationAwareTestAuditable item1 =
					(ConfigurationAwareTestAuditable)getRepoItemService().fetchItem(handles[1], IRepositoryItemService.COMPLETE);
				
				// getWorkingCopy is needed before setData; the fetched item itself is not modified
				// here.
				item0 = (ConfigurationAwareTestAuditable)item0.getWorkingCopy();
				item0.setData(data0_0);
				ConfigurationAwareTestAuditableHandle handle0 = (ConfigurationAwareTestAuditableHandle) getUnlockedRepoItemService().saveItemInTxn(item0);
				
				item1 = (ConfigurationAwareTestAuditable)item1.getWorkingCopy();
				item1.setData(data1_0);
				ConfigurationAwareTestAuditableHandle handle1 = (ConfigurationAwareTestAuditableHandle) getUnlockedRepoItemService().saveItemInTxn(item1);
				
				// item0 is fetched again through the handle returned by the save just above, so
				// the second working copy starts from that pending state rather than from the copy
				// fetched at the start of the block.
				item0 = (ConfigurationAwareTestAuditable)getRepoItemService().fetchItem(handle0, IRepositoryItemService.COMPLETE);
				item0 = (ConfigurationAwareTestAuditable)item0.getWorkingCopy();
				item0.setData(data0_1);
				handle0 = (ConfigurationAwareTestAuditableHandle) getUnlockedRepoItemService().saveItemInTxn(item0);
				
				// handle0 here is the one from the second save of item0; the validation block
				// below expects data0_1 through it.
				return new ConfigurationAwareTestAuditableHandle[] {handle0, handle1};
			}
		};
		// This run returns the handles of the last saves; the check below only confirms that both
		// were returned.
		final ConfigurationAwareTestAuditableHandle[] handles2 = executeBlockInConfiguration(block, c);
		assertEquals(2, handles2.length);
		block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// Only the last value written for each item must be visible, so data0_0 must not
				// come back for the first handle.
				fetchAndValidateTestItem(handles2[0], data0_1);
				fetchAndValidateTestItem(handles2[1], data1_0);
				return null;
			}
		};
		executeBlockInConfiguration(block, c);
	
	}	

	public void testSaveInTxnMultipleConfigs() throws TeamRepositoryException {
		// The current configuration is global to TeamServiceContext and is changed inside the
		// block and after it, so it is captured here and put back in the finally block.
		final IConfiguration originalConfig = TeamServiceContext.getCurrent().getConfiguration();
		try {
			final String config0Data = uniqueName("testSaveInTxnMultipleConfigs_0");
			final ConfigurationAwareTestAuditable config0Item = createTestAuditable(config0Data, false);
			final IConfiguration config0 = getTestStream(null);
			final String config1Data = uniqueName("testSaveInTxnMultipleConfigs_1");
			final ConfigurationAwareTestAuditable config1Item = createTestAuditable(config1Data, false);
			final IConfiguration config1 = getTestStream(null);

			// The configuration is set inside run, so each saveItemInTxn call is made with the
			// configuration chosen just before it.
			IRepositoryRunnable runnable =  new IRepositoryRunnable() {
				public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					TeamServiceContext.getCurrent().setConfiguration(config0);
					getUnlockedRepoItemService().saveItemInTxn(config0Item);
					
					TeamServiceContext.getCurrent().setConfiguration(config1);
					getUnlockedRepoItemService().saveItemInTxn(config1Item);
					
					return null;
				}
			};
			// The block runs straight through the transaction service rather than through
			// executeBlockInConfiguration, so the configurations set inside the block are the only
			// ones in effect.
			IInternalTransactionService txService = 
	    		(IInternalTransactionService)getService(IInternalTransactionService.class);
	    	// In this file, blocks that save or invalidate pass false to runInTransaction, and
	    	// blocks that only read through SQL pass true.
	    	txService.runInTransaction(false, runnable);
	    	
	    	// Clear txn cache, and make sure both values are correct
	    	clearTxnCache();
	    	// Fetches happen outside any block here, using the configuration just set on the
	    	// current context.
	    	TeamServiceContext.getCurrent().setConfiguration(config0);
			IItem fetchedConfig0Item = getRepoItemService().fetchItem(config0Item.getItemHandle(), null);
			assertNotNull(fetchedConfig0Item);
			
	    	TeamServiceContext.getCurrent().setConfiguration(config1);
	    	IItem fetchedConfig1Item = getRepoItemService().fetchItem(config1Item.getItemHandle(), null);
			assertNotNull(fetchedConfig1Item);
		} finally {
			// Restoring the original configuration prevents a later test in the same thread from
			// inheriting config1.
			TeamServiceContext.getCurrent().setConfiguration(originalConfig);
		}
	}
	
	/**
	 * Runs the shared multi-fetch check with IRepositoryItemService.COMPLETE as the property list.
	 */
	@OkForSingleConfig
	public void testMultiFetchSimpleItemsComplete() throws TeamRepositoryException {
		doTestMultiFetchSimpleItems(IRepositoryItemService.COMPLETE);
	}

	@OkForSingleConfig
	public void testMultiFetchSimpleItemsPartial() throws TeamRepositoryException {
		// Derives the property name of the data field from the model package, so the partial fetch
		// asks for exactly the one field that the asserts read.
		String dataProperty = TestsPackage.eINSTANCE.getConfigurationAwareTestSimpleItem_Data().getName();
		String[] properties = new String[] { dataProperty };
		doTestMultiFetchSimpleItems(properties);
	}

	/**
	 * Creates two simple items and fetches them with a single fetchItems call, using either the
	 * complete or the partial property list. The asserts rely on the results coming back in the
	 * order of the handles: index 0 must be data0 and index 1 must be data1.
	 */
	private void doTestMultiFetchSimpleItems(final String[] properties) throws TeamRepositoryException {
		final String data0 = uniqueName("testMultiFetchSimpleItems0");
		final String data1 = uniqueName("testMultiFetchSimpleItems1");
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				ConfigurationAwareTestSimpleItem item0 = createTestSimpleItem(data0, true);
				ConfigurationAwareTestSimpleItem item1 = createTestSimpleItem(data1, true);
				
				ConfigurationAwareTestSimpleItemHandle[] handlesToFetch = {
						(ConfigurationAwareTestSimpleItemHandle)item0.getItemHandle(),
						(ConfigurationAwareTestSimpleItemHandle)item1.getItemHandle()};
				// properties is final so that this anonymous block can read it.
				IItem[] fetchedItems = getRepoItemService().fetchItems(handlesToFetch, properties);
				assertEquals(data0, ((ConfigurationAwareTestSimpleItem)fetchedItems[0]).getData());
				assertEquals(data1, ((ConfigurationAwareTestSimpleItem)fetchedItems[1]).getData());
				
				((RdbRepositoryDataMediator)txMediator).invalidateCache();
				// Repeats the same fetch after invalidation, so both the cached results and the
				// results rebuilt from the database are checked.
				fetchedItems = getRepoItemService().fetchItems(handlesToFetch, properties);
				assertEquals(data0, ((ConfigurationAwareTestSimpleItem)fetchedItems[0]).getData());
				assertEquals(data1, ((ConfigurationAwareTestSimpleItem)fetchedItems[1]).getData());
				return null;
			}
		};
		
		executeTestForBlock(block);
	}

	@OkForSingleConfig
	public void testMultiFetchAuditablesComplete() throws TeamRepositoryException {
		doTestMultiFetchAuditables(IRepositoryItemService.COMPLETE);
	}

	@OkForSingleConfig
	public void testMultiFetchAuditablesPartial() throws TeamRepositoryException {
		String dataProperty = TestsPackage.eINSTANCE.getConfigurationAwareTestAuditable_Data().getName();
		String[] properties = new String[] { dataProperty };
		doTestMultiFetchAuditables(properties);
	}

	/**
	 * Auditable version of the multi-fetch check. The same two-element order rule applies, and
	 * both fetches (before and after invalidation) must give data0 then data1.
	 */
	private void doTestMultiFetchAuditables(final String[] properties) throws TeamRepositoryException {
		final String data0 = uniqueName("testMultiFetchAuditables0");
		final String data1 = uniqueName("testMultiFetchAuditables1");
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				ConfigurationAwareTestAuditable item0 = createTestAuditable(data0, true);
				ConfigurationAwareTestAuditable item1 = createTestAuditable(data1, true);
				
				ConfigurationAwareTestAuditableHandle[] handlesToFetch = {
						(ConfigurationAwareTestAuditableHandle)item0.getItemHandle(),
						(ConfigurationAwareTestAuditableHandle)item1.getItemHandle()};
				IItem[] fetchedItems = getRepoItemService().fetchItems(handlesToFetch, properties);
				assertEquals(data0, ((ConfigurationAwareTestAuditable)fetchedItems[0]).getData());
				assertEquals(data1, ((ConfigurationAwareTestAuditable)fetchedItems[1]).getData());
				
				((RdbRepositoryDataMediator)txMediator).invalidateCache();
				fetchedItems = getRepoItemService().fetchItems(handlesToFetch, properties);
				assertEquals(data0, ((ConfigurationAwareTestAuditable)fetchedItems[0]).getData());
				assertEquals(data1, ((ConfigurationAwareTestAuditable)fetchedItems[1]).getData());
				return null;
			}
		};
		
		executeTestForBlock(block);
	}

	/**
	 * Fetches a simple item and an auditable in one fetchItems call. Each result is cast to the
	 * type of the handle at the same position, so a result returned in the wrong slot fails with a
	 * ClassCastException or an assertion error.
	 */
	@OkForSingleConfig
	public void testMultiFetchMixed() throws TeamRepositoryException {
		final String data0 = uniqueName("testMultiFetchMixed0");
		final String data1 = uniqueName("testMultiFetchMixed1");
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				ConfigurationAwareTestSimpleItem item0 = createTestSimpleItem(data0, true);
				ConfigurationAwareTestAuditable item1 = createTestAuditable(data1, true);
				
				IItemHandle[] handlesToFetch = {
						item0.getItemHandle(),
						item1.getItemHandle()};
				// The handle array is typed as IItemHandle so that both item types can be passed
				// in one call.
				IItem[] fetchedItems = getRepoItemService().fetchItems(handlesToFetch, IRepositoryItemService.COMPLETE);
				assertEquals(data0, ((ConfigurationAwareTestSimpleItem)fetchedItems[0]).getData());
				assertEquals(data1, ((ConfigurationAwareTestAuditable)fetchedItems[1]).getData());
				
				((RdbRepositoryDataMediator)txMediator).invalidateCache();
				fetchedItems = getRepoItemService().fetchItems(handlesToFetch, IRepositoryItemService.COMPLETE);
				assertEquals(data0, ((ConfigurationAwareTestSimpleItem)fetchedItems[0]).getData());
				assertEquals(data1, ((ConfigurationAwareTestAuditable)fetchedItems[1]).getData());
				return null;
			}
		};
		
		executeTestForBlock(block);
	}

	@OkForSingleConfig
	public void testFetchCompleteState() throws TeamRepositoryException {
		doTestFetchState(IRepositoryItemService.COMPLETE);
	}
	
	@OkForSingleConfig
	public void testFetchPartialState() throws TeamRepositoryException {
		String dataProperty = TestsPackage.eINSTANCE.getConfigurationAwareTestAuditable_Data().getName();
		String[] properties = new String[] { dataProperty };
		doTestFetchState(properties);
	}
	
	/**
	 * Builds two states of one auditable, state0 with data0 and then state1 with data1. It then
	 * fetches each state by its state handle with the given properties. Both states must resolve
	 * to their own data before and after the cache is invalidated.
	 */
	private void doTestFetchState(final String[] properties) throws TeamRepositoryException {
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				String data0 = uniqueName("testFetchState0");
				String data1 = uniqueName("testFetchState1");
				ConfigurationAwareTestAuditable state0 = createTestAuditable(data0, true);
				// The working copy keeps the item id. Saving it gives a new state, while state0
				// still refers to the first state.
				ConfigurationAwareTestAuditable state1 = (ConfigurationAwareTestAuditable)state0.getWorkingCopy();
				state1.setData(data1);
				state1 = (ConfigurationAwareTestAuditable)getUnlockedRepoItemService().saveItem(state1);
				
				ConfigurationAwareTestAuditable fetchedState;
				
				// Passing getStateHandle rather than getItemHandle asks for one specific
				// historical state, so state0 must still read data0 even though the current state
				// is state1.
				fetchedState = (ConfigurationAwareTestAuditable)getRepoItemService().fetchState((IAuditableHandle)state0.getStateHandle(), properties);
				assertEquals(data0, fetchedState.getData());
				
				fetchedState = (ConfigurationAwareTestAuditable)getRepoItemService().fetchState((IAuditableHandle)state1.getStateHandle(), properties);
				assertEquals(data1, fetchedState.getData());
				
				((RdbRepositoryDataMediator)txMediator).invalidateCache();
				
				// The same two fetches are repeated after invalidation to make sure historical
				// states are also read correctly from the database.
				fetchedState = (ConfigurationAwareTestAuditable)getRepoItemService().fetchState((IAuditableHandle)state0.getStateHandle(), properties);
				assertEquals(data0, fetchedState.getData());
				
				fetchedState = (ConfigurationAwareTestAuditable)getRepoItemService().fetchState((IAuditableHandle)state1.getStateHandle(), properties);
				assertEquals(data1, fetchedState.getData());
				
				return null;
			}
		};
		
		executeTestForBlock(block);
	}
	
	@OkForSingleConfig
	public void testFetchCompleteStates() throws TeamRepositoryException {
		doTestFetchStates(IRepositoryItemService.COMPLETE);
	}

	@OkForSingleConfig
	public void testFetchPartialStates() throws TeamRepositoryException {
		String dataProperty = TestsPackage.eINSTANCE.getConfigurationAwareTestAuditable_Data().getName();
		String[] properties = new String[] { dataProperty };
		doTestFetchStates(properties);
	}

	/**
	 * Batch version of the state test. fetchStates receives the two state handles in order, and
	 * the results must line up with them: index 0 holds data0 and index 1 holds data1.
	 */
	private void doTestFetchStates(final String[] properties) throws TeamRepositoryException {
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				String data0 = uniqueName("testFetchState0");
				String data1 = uniqueName("testFetchState1");
				ConfigurationAwareTestAuditable state0 = createTestAuditable(data0, true);
				ConfigurationAwareTestAuditable state1 = (ConfigurationAwareTestAuditable)state0.getWorkingCopy();
				state1.setData(data1);
				state1 = (ConfigurationAwareTestAuditable)getUnlockedRepoItemService().saveItem(state1);
				
				// The handle array is built again for each call, in the same order both times.
				IAuditable[] fetchedStates = getRepoItemService().fetchStates(new IAuditableHandle[] {(IAuditableHandle)state0.getStateHandle(), (IAuditableHandle)state1.getStateHandle()}, properties);
				assertEquals(data0, ((ConfigurationAwareTestAuditable)fetchedStates[0]).getData());
				assertEquals(data1, ((ConfigurationAwareTestAuditable)fetchedStates[1]).getData());
				
				((RdbRepositoryDataMediator)txMediator).invalidateCache();
				
				fetchedStates = getRepoItemService().fetchStates(new IAuditableHandle[] {(IAuditableHandle)state0.getStateHandle(), (IAuditableHandle)state1.getStateHandle()}, properties);
				assertEquals(data0, ((ConfigurationAwareTestAuditable)fetchedStates[0]).getData());
				assertEquals(data1, ((ConfigurationAwareTestAuditable)fetchedStates[1]).getData());
				
				return null;
			}
		};
		
		executeTestForBlock(block);
	}

	/**
	 * Creates two states of one auditable and checks the order of fetchAllStates. The newest state
	 * comes first: index 0 holds data1, from the update, and index 1 holds data0, from the create.
	 */
	@OkForSingleConfig
	public void testSimpleFetchAllStates() throws TeamRepositoryException {
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				String data0 = uniqueName("testFetchAllStates0");
				String data1 = uniqueName("testFetchAllStates1");
				ConfigurationAwareTestAuditable state0 = createTestAuditable(data0, true);
				ConfigurationAwareTestAuditable state1 = (ConfigurationAwareTestAuditable)state0.getWorkingCopy();
				state1.setData(data1);
				state1 = (ConfigurationAwareTestAuditable)getUnlockedRepoItemService().saveItem(state1);

				// fetchAllStates takes the item handle and returns state handles, each of which
				// can be passed to fetchState.
				IAuditableHandle[] fetchedStateHandles = 
					getRepoItemService().fetchAllStates((IAuditableHandle)state1.getItemHandle());
				// Fetching with COMPLETE returns the full state, so getData can be read.
				IAuditable fetchedState = getRepoItemService().fetchState(fetchedStateHandles[0], IRepositoryItemService.COMPLETE);
				assertEquals(data1, ((ConfigurationAwareTestAuditable)fetchedState).getData());
				fetchedState = getRepoItemService().fetchState(fetchedStateHandles[1], IRepositoryItemService.COMPLETE);
				assertEquals(data0, ((ConfigurationAwareTestAuditable)fetchedState).getData());

				((RdbRepositoryDataMediator)txMediator).invalidateCache();
				
				fetchedStateHandles = 
					getRepoItemService().fetchAllStates((IAuditableHandle)state1.getItemHandle());
				fetchedState = getRepoItemService().fetchState(fetchedStateHandles[0], IRepositoryItemService.COMPLETE);
				assertEquals(data1, ((ConfigurationAwareTestAuditable)fetchedState).getData());
				fetchedState = getRepoItemService().fetchState(fetchedStateHandles[1], IRepositoryItemService.COMPLETE);
				assertEquals(data0, ((ConfigurationAwareTestAuditable)fetchedState).getData());

				return null;
			}
		};
		
		executeTestForBlock(block);
	}

	/**
	 * Builds a two-level tree. The root holds states r_0 and r_1, with baseline0 taken after r_0
	 * and baseline1 after r_1. stream0 is created from baseline0 and gets states 0_0 and 0_1.
	 * stream1 is created from baseline1 and gets states 1_0 and 1_1. A baseline follows each child
	 * update. Every configuration is then checked against its expected newest-first history. For
	 * example, stream1 sees four states (1_1, 1_0, r_1, r_0), while baseline0 sees only r_0.
	 */
	public void testHierarchyFetchAllStates() throws TeamRepositoryException {
		
		final IConfiguration root = getTestStream(null);
		final String data_r_0 = uniqueName("testHierarchyFetchAllStates_r_0");
		ConfigurationAwareTestAuditable state_r_0 = createTestAuditable(data_r_0, false);
		state_r_0 = saveItemInConfiguration(state_r_0, root);
		
		// Taken before the second root update, so baseline0 keeps r_0 as the current state.
		IConfiguration baseline0 = getTestBaseline(root);
		final String data_r_1 = uniqueName("testHierarchyFetchAllStates_r_1");
		ConfigurationAwareTestAuditable state_r_1 = (ConfigurationAwareTestAuditable)state_r_0.getWorkingCopy();
		state_r_1.setData(data_r_1);
		state_r_1 = saveItemInConfiguration(state_r_1, root);
		
		final IConfiguration baseline1 = getTestBaseline(root);
		// stream0 is created from baseline0 only after r_1 has been saved in the root, yet it must
		// still start from r_0.
		IConfiguration stream0 = getTestStream(baseline0);
		
		final String data_0_0 = uniqueName("testHierarchyFetchAllStates_0_0");
		// The item is fetched inside stream0 first, so the working copy starts from the state the
		// stream inherits (r_0) and the new state 0_0 has r_0 as its predecessor.
		ConfigurationAwareTestAuditable state_0_0 = (ConfigurationAwareTestAuditable)fetchItemInConfiguration(state_r_0.getItemHandle(), stream0);
		state_0_0 = (ConfigurationAwareTestAuditable)state_0_0.getWorkingCopy();
		state_0_0.setData(data_0_0);
		state_0_0 = saveItemInConfiguration(state_0_0, stream0);
		IConfiguration baseline_0_0 = getTestBaseline(stream0);
		
		final String data_0_1 = uniqueName("testHierarchyFetchAllStates_0_1");
		ConfigurationAwareTestAuditable state_0_1 = (ConfigurationAwareTestAuditable)state_0_0.getWorkingCopy();
		state_0_1.setData(data_0_1);
		state_0_1 = saveItemInConfiguration(state_0_1, stream0);
		IConfiguration baseline_0_1 = getTestBaseline(stream0);
		
		IConfiguration stream1 = getTestStream(baseline1);
		
		final String data_1_0 = uniqueName("testHierarchyFetchAllStates_1_0");
		// Here the inherited state is r_1 from baseline1, so stream1's history continues r_1 and
		// r_0 below its own states.
		ConfigurationAwareTestAuditable state_1_0 = (ConfigurationAwareTestAuditable)fetchItemInConfiguration(state_r_1.getItemHandle(), stream1);
		state_1_0 = (ConfigurationAwareTestAuditable)state_1_0.getWorkingCopy();
		state_1_0.setData(data_1_0);
		state_1_0 = saveItemInConfiguration(state_1_0, stream1);
		IConfiguration baseline_1_0 = getTestBaseline(stream1);
		
		
		final String data_1_1 = uniqueName("testHierarchyFetchAllStates_1_1");
		ConfigurationAwareTestAuditable state_1_1 = (ConfigurationAwareTestAuditable)state_1_0.getWorkingCopy();
		state_1_1.setData(data_1_1);
		state_1_1 = saveItemInConfiguration(state_1_1, stream1);
		IConfiguration baseline_1_1 = getTestBaseline(stream1);
		
		// Every state belongs to the same item, so one item handle is checked in each
		// configuration and only the configuration changes.
		final ConfigurationAwareTestAuditableHandle itemHandle = (ConfigurationAwareTestAuditableHandle)state_r_0.getItemHandle();
		// The lists run from the newest state to the oldest. verifyHistoricalStates walks the
		// predecessor chain in exactly that order.
		verifyHistoricalStates(root, itemHandle, Arrays.asList(new String[]{data_r_1, data_r_0}));
		verifyHistoricalStates(baseline0, itemHandle, Arrays.asList(new String[]{data_r_0}));
		verifyHistoricalStates(baseline1, itemHandle, Arrays.asList(new String[]{data_r_1, data_r_0}));
		verifyHistoricalStates(stream0, itemHandle, Arrays.asList(new String[]{data_0_1, data_0_0, data_r_0}));
		verifyHistoricalStates(baseline_0_0, itemHandle, Arrays.asList(new String[]{data_0_0, data_r_0}));
		verifyHistoricalStates(baseline_0_1, itemHandle, Arrays.asList(new String[]{data_0_1,  data_0_0, data_r_0}));
		verifyHistoricalStates(stream1, itemHandle, Arrays.asList(new String[]{data_1_1, data_1_0, data_r_1, data_r_0}));
		verifyHistoricalStates(baseline_1_0, itemHandle, Arrays.asList(new String[]{data_1_0, data_r_1, data_r_0}));
		verifyHistoricalStates(baseline_1_1, itemHandle, Arrays.asList(new String[]{data_1_1, data_1_0, data_r_1, data_r_0}));
	}

	/**
	 * Runs two checks in config. First it walks getPredecessorState from the current state and
	 * compares each state's data with stateData in order; the chain has to end, with a null
	 * predecessor, exactly when the list does. Then fetchAllStates must return the same number of
	 * handles, the first one must be the current state, and each state's data must appear in the
	 * list.
	 */
	private void verifyHistoricalStates(IConfiguration config, final ConfigurationAwareTestAuditableHandle handleToCheck, final List<String> stateData) throws TeamRepositoryException {
		IRepositoryRunnable block_r = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				//Test predecessor walking behaviour first
				ConfigurationAwareTestAuditableHandle predHandle = handleToCheck;
				// The item handle resolves to the configuration's current state, which must match
				// the first entry in stateData.
				ConfigurationAwareTestAuditable currentState = (ConfigurationAwareTestAuditable)getRepoItemService().fetchItem(predHandle, IRepositoryItemService.COMPLETE);
				ConfigurationAwareTestAuditable testPred = currentState;
				for (String data : stateData) {
					assertNotNull(predHandle);
					assertEquals(data, testPred.getData());
					// The predecessor handle is read before any fetch, so a state with no
					// predecessor leaves predHandle null.
					predHandle = (ConfigurationAwareTestAuditableHandle)testPred.getPredecessorState();
					// The fetch is skipped when there is no predecessor. If the chain is shorter
					// than the list, the next pass fails on assertNotNull. If it is longer, the
					// assertNull after the loop fails.
					if (predHandle!=null)
						testPred = (ConfigurationAwareTestAuditable)getRepoItemService().fetchState(predHandle, IRepositoryItemService.COMPLETE);
				}
				// Confirms the chain ended exactly at the last expected entry; a further
				// predecessor would mean history the configuration should not see.
				assertNull(predHandle);
				// Now, test fetchAllStates()
				IAuditableHandle[] fetchedStateHandles = 
					getRepoItemService().fetchAllStates(handleToCheck);
				// Only the count and the first element are checked by position; the remaining
				// handles are only checked for having their data in the list.
				assertEquals(stateData.size(), fetchedStateHandles.length);
				assertTrue(currentState.sameStateId(fetchedStateHandles[0]));
				for (IAuditableHandle fetchedStateHandle : fetchedStateHandles) {
					IAuditable state = getRepoItemService().fetchState(fetchedStateHandle, IRepositoryItemService.COMPLETE);
					assertTrue(stateData.contains(((ConfigurationAwareTestAuditable)state).getData()));
				}
				return null;
			}
		};
		executeBlockInConfiguration(block_r, config);
	}
	
	/**
	 * The root builds an address and is baselined. Two streams are created from that baseline.
	 * stream1 updates the address twice and is baselined, and stream2 updates it once. Then
	 * stream1's latest state is copied from its baseline into stream2. In stream2, fetchAllStates
	 * must then return three handles: address12, address2 and addressRoot. stream1's intermediate
	 * state, address11, is not among them.
	 */
	public void testFetchAllStatesWithCopyToStream() throws TeamRepositoryException {
		IConfiguration root = getTestStream(null);
		final CAddress addressRoot = getModelUtils().addressBuilder().buildIt(root);
		IConfiguration rootBaseline = getTestBaseline(root);
		
		IConfiguration stream1 = getTestStream(rootBaseline);
		IConfiguration stream2 = getTestStream(rootBaseline);
		
		CAddress address11 = getModelUtils().addressUpdater(addressRoot).updateIt(stream1);
		final CAddress address12 = getModelUtils().addressUpdater(address11).updateIt(stream1);
		IConfiguration baseline1 = getTestBaseline(stream1);
		
		final CAddress address2 = getModelUtils().addressUpdater(addressRoot).updateIt(stream2);
		
		// copyToStream takes a source baseline, a target stream and the item to copy; here the
		// state current in baseline1 is address12.
		getService(IConfigurationManagementService.class).copyToStream(baseline1, stream2, address12);
		
		IRepositoryRunnable verifyBlock = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// The CAddress object is passed where a handle is expected; the item itself serves
				// as its handle.
				IItemHandle[] historicalStates = getRepoItemService().fetchAllStates(address12);
				// With three states, the copied state sits on top of stream2's own update, which
				// in turn sits on the root state.
				assertEquals(3, historicalStates.length);
				assertEquals(address12.getStateId(), historicalStates[0].getStateId());
				assertEquals(address2.getStateId(), historicalStates[1].getStateId());
				assertEquals(addressRoot.getStateId(), historicalStates[2].getStateId());
				return null;
			}
		};
		executeBlockInConfiguration(verifyBlock, stream2);
		
	}

	/**
	 * The baseline is taken of an empty root stream, and the address is first created in the child
	 * stream. Its history must therefore contain exactly one state, the one just built.
	 */
	public void testFetchAllStatesWithAnEmptyParentBaseline() throws TeamRepositoryException {
		IConfiguration root = getTestStream(null);
		IConfiguration baseline = getTestBaseline(root);
		IConfiguration stream = getTestStream(baseline);
		
		final CAddress address = getModelUtils().addressBuilder().buildIt(stream);

		IRepositoryRunnable verifyBlock = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// One handle, and it must have the same state id as the built address.
				IItemHandle[] historicalStates = getRepoItemService().fetchAllStates((IAuditableHandle)address.getItemHandle());
				assertEquals(1, historicalStates.length);
				assertTrue(address.sameStateId(historicalStates[0]));
				return null;
			}
		};
		executeBlockInConfiguration(verifyBlock, stream);
	}

	/**
	 * Builds an address, updates it to a remembered street, records that state's handle and
	 * updates once more. It then fetches the remembered state outside any block. The street values
	 * are fresh UUID strings, so matching the street identifies exactly the middle state.
	 */
	public void testFetchStateWithoutCurrentConfiguration() throws TeamRepositoryException {
		IConfiguration stream = getTestStream(null);
		CAddress address = getModelUtils().addressBuilder().street(UUID.generate().getUuidValue()).buildIt(stream);
		String rememberedStreet = UUID.generate().getUuidValue();
		address = getModelUtils().addressUpdater(address).street(rememberedStreet).updateIt(stream);
		// getStateHandle pins this particular state; the update on the next line creates a new
		// state but does not change this handle.
		CAddressHandle addressHandle = (CAddressHandle)address.getStateHandle();
		getModelUtils().addressUpdater(address).street(UUID.generate().getUuidValue()).updateIt(stream);
		// A null property list is passed here, and the test still reads the street from the
		// result.
		CAddress addressState = (CAddress) getRepoItemService().fetchState(addressHandle, null);
		assertEquals(rememberedStreet, addressState.getStreet());
	}
	
	/**
	 * Records item values at two baselines and then checks each configuration. The auditable goes
	 * A0 to A1, and the simple item is created with S1; baseline1 is taken. Then they move to A2
	 * and S2, and baseline2 is taken. They are updated again to A3 and S3 in stream c. Expected
	 * values: c gives A3 and S3, baseline1 gives A1 and S1, and baseline2 gives A2 and S2.
	 */
	public void testFetchInBaseline() throws TeamRepositoryException {
		IConfiguration c = getTestStream(null);
		String dataA0 = uniqueName("testFetchInBaselineA0");
		String dataA1 = uniqueName("testFetchInBaselineA1");
		String dataA2 = uniqueName("testFetchInBaselineA2");
		String dataA3 = uniqueName("testFetchInBaselineA3");
		String dataS1 = uniqueName("testFetchInBaselineS1");
		String dataS2 = uniqueName("testFetchInBaselineS2");
		String dataS3 = uniqueName("testFetchInBaselineS3");
		
		// These overloads take the configuration as the last argument and are called outside any
		// block, unlike the private two-argument update helpers of this class.
		ConfigurationAwareTestAuditable auditable = createTestAuditable(dataA0, c);
		auditable = updateTestAuditable(auditable, dataA1, c);
		ConfigurationAwareTestSimpleItem simple = createTestSimpleItem(dataS1, c);
		IConfiguration baseline1 = getTestBaseline(c);
		ConfigurationAwareTestAuditable a2 = updateTestAuditable(auditable, dataA2, c);
		ConfigurationAwareTestSimpleItem s2 = updateTestSimpleItem(simple, dataS2, c);
		IConfiguration baseline2 = getTestBaseline(c);
		updateTestAuditable(a2, dataA3, c);
		updateTestSimpleItem(s2, dataS3, c);
		
		// The anonymous class can only capture final or effectively final locals, and auditable
		// was reassigned above, so final copies are made for the block.
		final IConfiguration baseline1_final = baseline1;
		final ConfigurationAwareTestAuditable auditable_final = auditable;
		final IConfiguration baseline2_final = baseline2;
		final ConfigurationAwareTestSimpleItem simple_final = simple;
		
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				ConfigurationAwareTestAuditableHandle auditableHandle = 
					(ConfigurationAwareTestAuditableHandle)auditable_final.getItemHandle();
				fetchAndValidateTestItem(auditableHandle, dataA3);
				
				ConfigurationAwareTestSimpleItemHandle simpleHandle = 
					(ConfigurationAwareTestSimpleItemHandle)simple_final.getItemHandle();
				fetchAndValidateTestItem(simpleHandle, dataS3);
				
				fetchAndValidateTestItem(auditableHandle, baseline1_final, dataA1);
				fetchAndValidateTestItem(simpleHandle, baseline1_final, dataS1);
				
				fetchAndValidateTestItem(auditableHandle, baseline2_final, dataA2);
				fetchAndValidateTestItem(simpleHandle, baseline2_final, dataS2);
				
				return null;
			}
		};
		executeBlockInConfiguration(block, c);
	}
	
	/**
	 * Two auditables each reach state _1 before baseline s is taken, then move on to _2 and _3 in
	 * stream c. Inside a block running in c, the current configuration is switched to s just for
	 * one fetchItems call. The results must be the baseline values dataA0_1 and dataA1_1.
	 */
	public void testMultiFetchInBaseline() throws TeamRepositoryException {
		IConfiguration c = getTestStream(null);
		String dataA0_0 = uniqueName("testMultiFetchInBaselineA0_0");
		String dataA0_1 = uniqueName("testMultiFetchInBaselineA0_1");
		String dataA0_2 = uniqueName("testMultiFetchInBaselineA0_2");
		String dataA0_3 = uniqueName("testMultiFetchInBaselineA0_3");
		String dataA1_0 = uniqueName("testMultiFetchInBaselineA1_0");
		String dataA1_1 = uniqueName("testMultiFetchInBaselineA1_1");
		String dataA1_2 = uniqueName("testMultiFetchInBaselineA1_2");
		String dataA1_3 = uniqueName("testMultiFetchInBaselineA1_3");
		ConfigurationAwareTestAuditable auditable0_baseline = createTestAuditable(dataA0_0, c);
		auditable0_baseline = updateTestAuditable(auditable0_baseline, dataA0_1, c);
		ConfigurationAwareTestAuditable auditable1_baseline = createTestAuditable(dataA1_0, c);
		auditable1_baseline = updateTestAuditable(auditable1_baseline, dataA1_1, c);
		// s is final so the block can switch to it; it holds the _1 states of both auditables.
		final IConfiguration s = getTestBaseline(c);
		ConfigurationAwareTestAuditable auditable0_ws = updateTestAuditable(auditable0_baseline, dataA0_2, c);
		ConfigurationAwareTestAuditable auditable1_ws = updateTestAuditable(auditable1_baseline, dataA1_2, c);
		updateTestAuditable(auditable0_ws, dataA0_3, c);
		updateTestAuditable(auditable1_ws, dataA1_3, c);
		
		final ConfigurationAwareTestAuditable auditable0_final = auditable0_ws;
		final ConfigurationAwareTestAuditable auditable1_final = auditable1_ws;
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				ConfigurationAwareTestAuditableHandle[] handlesToFetch = {
						(ConfigurationAwareTestAuditableHandle)auditable0_final.getItemHandle(),
						(ConfigurationAwareTestAuditableHandle)auditable1_final.getItemHandle() };
				
				// The block runs in c, and the switch to s applies only to the fetchItems call
				// placed between the set and the restore.
				TeamServiceContext currentTSC = TeamServiceContext.getCurrent();
				IConfiguration oldConfiguration = currentTSC.getConfiguration();
				currentTSC.setConfiguration(s);
				IItem[] fetchedItems;
				try {
					fetchedItems = getRepoItemService().fetchItems(handlesToFetch, IRepositoryItemService.COMPLETE);
				} finally {
					// Restored in finally so that the rest of the block, and the configuration
					// handling that wraps it, see c again even if the fetch throws.
					currentTSC.setConfiguration(oldConfiguration);
				}
				assertEquals(dataA0_1, ((ConfigurationAwareTestAuditable)fetchedItems[0]).getData());
				assertEquals(dataA1_1, ((ConfigurationAwareTestAuditable)fetchedItems[1]).getData());
				return null;
			}
		};
		executeBlockInConfiguration(block, c);
	}
	
	/**
	 * Creates an auditable in stream c, takes baseline s, and then tries to save a changed working
	 * copy while the baseline is the current configuration. The save must throw
	 * TeamRepositoryException.
	 */
	public void testUpdateItemInBaseline() throws TeamRepositoryException {
		IConfiguration c = getTestStream(null);
		IRepositoryRunnable<ConfigurationAwareTestAuditable> block = new IRepositoryRunnable<ConfigurationAwareTestAuditable>() {
			public ConfigurationAwareTestAuditable run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				String data = uniqueName("testUpdateItemInBaseline0");
				return createTestAuditable(data, true);
			}
		};
		final ConfigurationAwareTestAuditable created = executeBlockInConfiguration(block, c);
		final IConfiguration s = getTestBaseline(c);
		
		block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				ConfigurationAwareTestAuditable workingCopy = (ConfigurationAwareTestAuditable) created.getWorkingCopy();
				workingCopy.setData("Should not be allowd from baseline");
				// fail throws an AssertionFailedError, which this catch does not handle, so the
				// test fails if the save succeeds.
				try {
					getUnlockedRepoItemService().saveItem((IItem)workingCopy);
					fail("Should not have been allowed to make this update on a baseline");
				} catch (TeamRepositoryException e) {
					//Expected
				}
				return null;
			}
		};
		// Runs in the baseline rather than in c; that is the only difference from a normal update.
		executeBlockInConfiguration(block, s);
	}

	/**
	 * A simple item created in c must be visible in a stream made from a baseline of c. The same
	 * block is run in two such streams, one from a baseline taken right after creation and one
	 * from a second baseline taken later. Both must return the created data.
	 */
	public void testFetchSimpleItemCopiedIntoStream() throws TeamRepositoryException {
		final String data = uniqueName("testFetchSimpleItemCopiedIntoStream0");
		IConfiguration c = getTestStream(null);
		final ConfigurationAwareTestSimpleItem created = createTestSimpleItem(data, c);
		final IConfiguration s = getTestBaseline(c);
		IConfiguration newStream = getTestStream(s);

		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				fetchAndValidateTestItem((ConfigurationAwareTestSimpleItemHandle)created.getItemHandle(), data);
				// Fetching with the item object as its own handle must also succeed in the child
				// stream.
				getRepoItemService().fetchItem(created, IRepositoryItemService.COMPLETE);
				return null;
			}
		};
		executeBlockInConfiguration(block, newStream);
		// The second baseline is taken with no change in between, so it holds the same state as s.
		final IConfiguration s2 = getTestBaseline(c);
		IConfiguration newStream2 = getTestStream(s2);
		executeBlockInConfiguration(block, newStream2);
	}
	
	/**
	 * Auditable version of the visibility test. The item is created inside a block in c and
	 * returned, and the returned item is then used in both child streams.
	 */
	public void testFetchAuditableCopiedIntoStream() throws TeamRepositoryException {
		final String data = uniqueName("testFetchAuditableCopiedIntoStream0");
		IConfiguration c = getTestStream(null);
		IRepositoryRunnable block = new IRepositoryRunnable() {
			// The run method declares a more specific return type than the raw interface's Object,
			// which Java allows as a covariant override.
			public ConfigurationAwareTestAuditable run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return createTestAuditable(data, true);
			}
		};
		final ConfigurationAwareTestAuditable created = executeBlockInConfiguration(block, c);
		final IConfiguration s = getTestBaseline(c);
		IConfiguration newStream = getTestStream(s);

		block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				fetchAndValidateTestItem((ConfigurationAwareTestAuditableHandle)created.getItemHandle(), data);
				getRepoItemService().fetchItem(created, IRepositoryItemService.COMPLETE);
				return null;
			}
		};
		executeBlockInConfiguration(block, newStream);
		final IConfiguration s2 = getTestBaseline(c);
		IConfiguration newStream2 = getTestStream(s2);
		executeBlockInConfiguration(block, newStream2);
	}
	
	/**
	 * A simple item created in c is updated in a child stream made from baseline s. Reading the
	 * item in each configuration must show that the update stays in the child: c and s return
	 * data0, and newStream returns data1.
	 */
	public void testFetchSimpleItemModifiedInStream() throws TeamRepositoryException {
		final String data0 = uniqueName("testFetchSimpleItemCopiedIntoStream0");
		final String data1 = uniqueName("testFetchSimpleItemCopiedIntoStream1");
		IConfiguration c = getTestStream(null);
		IRepositoryRunnable<ConfigurationAwareTestSimpleItem> block = new IRepositoryRunnable<ConfigurationAwareTestSimpleItem>() {
			public ConfigurationAwareTestSimpleItem run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return createTestSimpleItem(data0, true);
			}
		};
		final ConfigurationAwareTestSimpleItem created = executeBlockInConfiguration(block, c);
		final IConfiguration s = getTestBaseline(c);
		IConfiguration newStream = getTestStream(s);

		block = new IRepositoryRunnable<ConfigurationAwareTestSimpleItem>() {
			public ConfigurationAwareTestSimpleItem run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return updateTestSimpleItem(created, data1);
			}
		};
		// The returned item is only used for its item handle, which is the same in every
		// configuration.
		final ConfigurationAwareTestSimpleItem updated = executeBlockInConfiguration(block, newStream);
		IRepositoryRunnable<String> block2 = new IRepositoryRunnable<String>() {
			public String run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				ConfigurationAwareTestSimpleItem fetched = 
					(ConfigurationAwareTestSimpleItem)
						getRepoItemService().fetchItem(updated.getItemHandle(), IRepositoryItemService.COMPLETE);
				return fetched.getData();
			}
		};
		// The same fetch block is run in three configurations, and each run returns that
		// configuration's data string.
		String origStreamResult = executeBlockInConfiguration(block2, c);
		assertEquals(data0, origStreamResult);
		// s2 is just another name for s; no new baseline is taken here.
		final IConfiguration s2 = s;
		String baselineResult = executeBlockInConfiguration(block2, s2);
		assertEquals(data0, baselineResult);
		String newStreamResult = executeBlockInConfiguration(block2, newStream);
		assertEquals(data1, newStreamResult);
	}

	/**
	 * Creates an address and a library that refers to it, with contact information. The test has
	 * no assertions and passes if both saves complete without an exception.
	 */
	@OkForSingleConfig
	public void testCreateLibrary() throws TeamRepositoryException {
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// The item type is looked up by the model class name plus a namespace string, and
				// createItem gives a new, unsaved instance.
				IItemType itemType = IItemType.IRegistry.INSTANCE.getItemType(ConfigawarePackage.eINSTANCE.getCAddress().getName(), "com.ibm.team.repository.tests.configaware");
				CAddress address = (CAddress)itemType.createItem();
				address.setStreet("123 Anywhere Lane");
				address.setCity("Apex");
				address.setState("NC");
				address.setZip("98765");
				// The address is saved first, so the library refers to a saved address.
				address = (CAddress)getUnlockedRepoItemService().saveItem(address);
				// Contact information is created through the factory and set on the library; it is
				// never saved on its own in this test.
				CContactInfo info = ConfigawareFactory.eINSTANCE.createCContactInfo();
				info.setPhone("919-555-1212");
				info.setEmail("email@example.org");
				itemType = IItemType.IRegistry.INSTANCE.getItemType(ConfigawarePackage.eINSTANCE.getCLibrary().getName(), "com.ibm.team.repository.tests.configaware");
				CLibrary library = (CLibrary)itemType.createItem();
				library.setContactInfo(info);
				library.setAddress(address);
				library = (CLibrary)getUnlockedRepoItemService().saveItem(library);
				return null;
			}
		};
		executeTestForBlock(block);
		
	}
	
	/**
	 * Creates an auditable in root and takes a baseline. Two streams are made from that baseline,
	 * and each updates the item to its own value. Root and the baseline must keep origData, while
	 * leaf1 shows data1 and leaf2 shows data2.
	 */
	public void testForkSimpleItem() throws TeamRepositoryException {
		IConfiguration root = getTestStream(null);
		final String origData = uniqueName("testForkSimpleItem");
		final String data1 = uniqueName("testForkSimpleItem fork1");
		final String data2 = uniqueName("testForkSimpleItem fork2");
		
		IRepositoryRunnable<ConfigurationAwareTestAuditableHandle> block = new IRepositoryRunnable<ConfigurationAwareTestAuditableHandle>() {
			public ConfigurationAwareTestAuditableHandle run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				ConfigurationAwareTestAuditable item = createTestAuditable(origData, true);
				return (ConfigurationAwareTestAuditableHandle)item.getItemHandle();
			}
		};
		
		// The handle is final so that the update blocks below can fetch through it.
		final ConfigurationAwareTestAuditableHandle h = executeBlockInConfiguration(block, root);
		
		IConfiguration baseline = getTestBaseline(root);
		IConfiguration leaf1 = getTestStream(baseline);
		block = new IRepositoryRunnable<ConfigurationAwareTestAuditableHandle>() {
			public ConfigurationAwareTestAuditableHandle run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				ConfigurationAwareTestAuditable item = (ConfigurationAwareTestAuditable)getRepoItemService().fetchItem(h, IRepositoryItemService.COMPLETE);
				updateTestAuditable(item, data1);
				return null;
			}
		};
		executeBlockInConfiguration(block, leaf1);

		IConfiguration leaf2 = getTestStream(baseline);
		block = new IRepositoryRunnable<ConfigurationAwareTestAuditableHandle>() {
			public ConfigurationAwareTestAuditableHandle run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				ConfigurationAwareTestAuditable item = (ConfigurationAwareTestAuditable)getRepoItemService().fetchItem(h, IRepositoryItemService.COMPLETE);
				updateTestAuditable(item, data2);
				return null;
			}
		};
		executeBlockInConfiguration(block, leaf2);

		// These calls use the overload that takes a configuration, so they work outside any block.
		fetchAndValidateTestItem(h, root, origData);
		fetchAndValidateTestItem(h, baseline, origData);
		fetchAndValidateTestItem(h, leaf1, data1);
		fetchAndValidateTestItem(h, leaf2, data2);
	}
	
	/**
	 * A person is built in root and baselined. Two streams from that baseline each give the person
	 * a different stored text as its photo, and each stream is then baselined. Each stream and its
	 * own baseline must return that stream's text. Reading the content bytes back is what confirms
	 * the match.
	 */
	public void testConfigurationAwareContent() throws TeamRepositoryException {
		IConfiguration root = getTestStream(null);
		CPerson person = getModelUtils().personBuilder().buildIt(root);
		IConfiguration baseline = getTestBaseline(root);
		
		IConfiguration leafStart = getTestStream(baseline);
		String poemStart = "Oh freddled gruntbuggly, Thy micturitions are to me, " +
				"As plurdled gabbleblotchits, On a lurgid bee";
		IContent contentStart = getService(IContentService.class).storeText("text/plain", poemStart, null);
		// The person is fetched in leafStart first, so the working copy starts from the state that
		// stream inherits from the baseline.
		person = (CPerson)fetchItemInConfiguration(person.getItemHandle(), leafStart);
		person = (CPerson)person.getWorkingCopy();
		person.setPhoto(contentStart);
		saveItemInConfiguration(person, leafStart);
		IConfiguration baselineStart = getTestBaseline(leafStart);

		IConfiguration leafEnd = getTestStream(baseline);
		String poemEnd = "Or else I shall rend thee in the gobberwarts with my blurglecruncheon, " +
				"See if I don't.";
		IContent contentEnd = getService(IContentService.class).storeText("text/plain", poemEnd, null);
		person = (CPerson)fetchItemInConfiguration(person.getItemHandle(), leafEnd);
		person = (CPerson)person.getWorkingCopy();
		person.setPhoto(contentEnd);
		saveItemInConfiguration(person, leafEnd);
		IConfiguration baselineEnd = getTestBaseline(leafEnd);
		
		// Each fetch reuses person's item handle, which stays the same across all configurations.
		person = (CPerson)fetchItemInConfiguration(person.getItemHandle(), leafStart);
		assertStringContentMatches(person.getPhoto(), poemStart);
		
		person = (CPerson)fetchItemInConfiguration(person.getItemHandle(), baselineStart);
		assertStringContentMatches(person.getPhoto(), poemStart);
		
		person = (CPerson)fetchItemInConfiguration(person.getItemHandle(), leafEnd);
		assertStringContentMatches(person.getPhoto(), poemEnd);
		
		person = (CPerson)fetchItemInConfiguration(person.getItemHandle(), baselineEnd);
		assertStringContentMatches(person.getPhoto(), poemEnd);
	
	}

	/**
	 * Reads the stored content fully into memory and decodes it as UTF-8 before comparing it with
	 * expected, so the stored bytes must round-trip through that encoding.
	 */
	private void assertStringContentMatches(IContent content, String expected) throws TeamRepositoryException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		getService(IContentService.class).retrieveContent(content, baos);
		// The charset is named explicitly, so the result does not depend on the JVM's default
		// encoding.
		String contentString = new String(baos.toByteArray(), Charset.forName("UTF-8"));
		assertEquals(expected, contentString);
	}
	
	/**
	 * A person with one string extension is saved again from an unchanged working copy. The test
	 * has no assertions and passes if the save completes.
	 */
	@OkForSingleConfig
	public void testSaveStateExtension() throws TeamRepositoryException {
		IConfiguration stream = getTestStream(null);
		CPerson person = getModelUtils().personBuilder().addStringExtension("key", "value").buildIt(stream);
		person = (CPerson)person.getWorkingCopy();
		// Saving a working copy with no changes must not throw even when the state carries an
		// extension.
		person = saveItemInConfiguration(person, stream);
	}
	
	/**
	 * Deletes a book in its stream. Fetching it must then throw ItemNotFoundException, and a query
	 * on its title must return nothing. The title is a fresh UUID string, so the query can only
	 * match this book.
	 */
	@OkForSingleConfig
	public void testBasicDeleteSimpleItem() throws TeamRepositoryException {
		IConfiguration stream = getTestStream(null);
		String title = UUID.generate().getUuidValue();
		CBook book = getModelUtils().bookBuilder().title(title).buildIt(stream);
		CBookHandle bookHandle = (CBookHandle)book.getItemHandle();
		
		// Items are deleted through a helper that takes the handle and the stream.
		deleteItemInStream(bookHandle, stream);
		try {
			fetchItemInConfiguration(bookHandle, stream);
			fail("Successfully fetched deleted item");
		} catch (ItemNotFoundException e) {}
		// false means the query result must have no rows.
		queryForBookInConfig(title, stream, false);
	}
	
	/**
	 * Baselines are taken before and after deleting a book, and child streams are created from
	 * both. The book must still be visible in the baseline taken before the delete and in its
	 * child stream. It must be gone from the stream, the later baseline and that baseline's child.
	 * Title queries must show the same split.
	 */
	public void testDeleteSimpleItem() throws TeamRepositoryException {
		IConfiguration stream = getTestStream(null);
		String title = UUID.generate().getUuidValue();
		CBook book = getModelUtils().bookBuilder().title(title).buildIt(stream);
		CBookHandle bookHandle = (CBookHandle)book.getItemHandle();
		
		// Taken while the book still exists, so it keeps the book after the delete.
		IConfiguration baselineBeforeDelete = getTestBaseline(stream);
		deleteItemInStream(bookHandle, stream);
		IConfiguration baselineAfterDelete = getTestBaseline(stream);
		IConfiguration childStreamBeforeDelete = getTestStream(baselineBeforeDelete);
		IConfiguration childStreamAfterDelete = getTestStream(baselineAfterDelete);
		
		// A successful fetch here confirms that deletion in a stream leaves its earlier baselines
		// untouched.
		assertNotNull(fetchItemInConfiguration(bookHandle, baselineBeforeDelete));
		assertNotNull(fetchItemInConfiguration(bookHandle, childStreamBeforeDelete));
		try {
			fetchItemInConfiguration(bookHandle, stream);
			fail("Successfully fetched deleted item");
		} catch (ItemNotFoundException e) {}
		try {
			fetchItemInConfiguration(bookHandle, baselineAfterDelete);
			fail("Successfully fetched deleted item");
		} catch (ItemNotFoundException e) {}
		
		// The transaction cache is cleared before the fetch in the later child stream, so the
		// lookup cannot be served from the cache.
		clearTxnCache();
		try {
			fetchItemInConfiguration(bookHandle, childStreamAfterDelete);
			fail("Successfully fetched deleted item");
		} catch (ItemNotFoundException e) {}

		// true for the two configurations made before the delete, and false for the three made
		// after it.
		queryForBookInConfig(title, baselineBeforeDelete, true);
		queryForBookInConfig(title, childStreamBeforeDelete, true);
		queryForBookInConfig(title, stream, false);
		queryForBookInConfig(title, baselineAfterDelete, false);
		queryForBookInConfig(title, childStreamAfterDelete, false);
	}
	
	/**
	 * Builds an address with four states: the build plus three updates, the last one setting
	 * cleanStreetValue. deleteHistory must leave one state, and that state must be the current one
	 * with the clean street.
	 */
	@OkForSingleConfig
	public void testDeleteHistorySingleConfig() throws TeamRepositoryException {
		IConfiguration stream = getTestStream(null);
		String dirtyStreetValue = UUID.generate().getUuidValue();
		String cleanStreetValue = UUID.generate().getUuidValue();
		CAddress address = getModelUtils().addressBuilder().street(dirtyStreetValue).buildIt(stream);
		address = getModelUtils().addressUpdater(address).updateIt(stream);
		address = getModelUtils().addressUpdater(address).updateIt(stream);
		address = getModelUtils().addressUpdater(address).street(cleanStreetValue).updateIt(stream);
		final IAuditableHandle addressHandle = (IAuditableHandle)address.getItemHandle();
		
		IRepositoryRunnable<Void> block = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				assertEquals(4, getRepoItemService().fetchAllStates(addressHandle).length);
				// deleteHistory takes the item handle; after the call the state count goes from 4
				// to 1.
				getUnlockedRepoItemService().deleteHistory(addressHandle);
				assertEquals(1, getRepoItemService().fetchAllStates(addressHandle).length);
				CAddress postDeleteHistoryAddress = 
					(CAddress)getRepoItemService().fetchItem(addressHandle, IRepositoryItemService.COMPLETE);
				assertEquals(cleanStreetValue, postDeleteHistoryAddress.getStreet());
				return null;
			}
		};
		executeBlockInConfiguration(block, stream);
	}
	
	/**
	 * The address first has three states, the build plus two updates. In one block, a fourth state
	 * with the clean street is saved through saveItemInTxn, and deleteHistory is called on the
	 * returned handle. A later block must see one state carrying the clean street, so
	 * deleteHistory has to act on the pending state from the same transaction.
	 */
	@OkForSingleConfig
	public void testDeleteHistorySingleConfigUsingSaveItemInTxn() throws TeamRepositoryException {
		IConfiguration stream = getTestStream(null);
		String dirtyStreetValue = "dirty"+UUID.generate().getUuidValue();
		final String cleanStreetValue = "clean"+UUID.generate().getUuidValue();
		CAddress address = getModelUtils().addressBuilder().street(dirtyStreetValue).buildIt(stream);
		address = getModelUtils().addressUpdater(address).updateIt(stream);
		address = getModelUtils().addressUpdater(address).updateIt(stream);
		final CAddress finalAddress = address;
		final IAuditableHandle addressHandle = (IAuditableHandle)address.getItemHandle();
		
		IRepositoryRunnable<Void> deleteHistoryBlock = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				CAddress workingAddress = (CAddress)finalAddress.getWorkingCopy();
				workingAddress.setStreet(cleanStreetValue);
				// The handle returned from saveItemInTxn refers to the pending state, and
				// deleteHistory is given that handle.
				CAddressHandle newHandle = (CAddressHandle)getUnlockedRepoItemService().saveItemInTxn(workingAddress);
				getUnlockedRepoItemService().deleteHistory(newHandle);
				return null;
			}
		};
		// Validation runs in a separate block, so it sees the finished transaction rather than its
		// pending state.
		executeBlockInConfiguration(deleteHistoryBlock, stream);

		IRepositoryRunnable<Void> validateBlock = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				assertEquals(1, getRepoItemService().fetchAllStates(addressHandle).length);
				CAddress postDeleteHistoryAddress = 
					(CAddress)getRepoItemService().fetchItem(addressHandle, IRepositoryItemService.COMPLETE);
				assertEquals(cleanStreetValue, postDeleteHistoryAddress.getStreet());
				return null;
			}
		};
		executeBlockInConfiguration(validateBlock, stream);
	}
	
	/**
	 * The root builds an address and is baselined, then updates it again in the root. A child
	 * stream from the baseline updates the address twice, ending with the clean street. In the
	 * child, history has three states, because the root's later update is not part of it. After
	 * deleteHistory in the child and the cleanup of partial deletions, the child, the baseline and
	 * the root must each report one state with the clean street.
	 */
	public void testDeleteHistory() throws TeamRepositoryException {
		IConfiguration rootStream = getTestStream(null);
		String baselineDirtyStreetValue = UUID.generate().getUuidValue();
		String rootDirtyStreetValue = UUID.generate().getUuidValue();
		String childDirtyStreetValue = UUID.generate().getUuidValue();
		String cleanStreetValue = UUID.generate().getUuidValue();
		CAddress origAddress = getModelUtils().addressBuilder().street(baselineDirtyStreetValue).buildIt(rootStream);
		
		IConfiguration baseline = getTestBaseline(rootStream);
		getModelUtils().addressUpdater(origAddress).street(rootDirtyStreetValue).updateIt(rootStream);
		
		IConfiguration childStream = getTestStream(baseline);
		// Starts from origAddress, the state held by the baseline, rather than from the root's
		// later update.
		CAddress address2 = getModelUtils().addressUpdater(origAddress).street(childDirtyStreetValue).updateIt(childStream);
		address2 = getModelUtils().addressUpdater(address2).street(cleanStreetValue).updateIt(childStream);
		
		final IAuditableHandle addressHandle = (IAuditableHandle)address2.getItemHandle();
		
		IRepositoryRunnable<Void> deleteHistoryBlock = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// Three states: the original, the child's first update and the clean update.
				assertEquals(3, getRepoItemService().fetchAllStates(addressHandle).length);
				getUnlockedRepoItemService().deleteHistory(addressHandle);
				return null;
			}
		};
		executeBlockInConfiguration(deleteHistoryBlock, childStream);
		
		// Deletion work left pending by deleteHistory is completed here, and the checks that
		// follow run after it.
		getService(IItemCleanupService.class).completePartialItemDeletions();
		
		IRepositoryRunnable<Void> verifyBlock = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				assertEquals(1, getRepoItemService().fetchAllStates(addressHandle).length);
				CAddress postDeleteHistoryAddress = 
					(CAddress)getRepoItemService().fetchItem(addressHandle, IRepositoryItemService.COMPLETE);
				assertEquals(cleanStreetValue, postDeleteHistoryAddress.getStreet());
				return null;
			}
		};
		// The same check block runs in all three configurations, and each must show exactly one
		// state with the clean street.
		executeBlockInConfiguration(verifyBlock, childStream);
		executeBlockInConfiguration(verifyBlock, baseline);
		executeBlockInConfiguration(verifyBlock, rootStream);
	}
	
	/**
	 * Builds an item query with a title-equals filter on a string parameter and runs it in config
	 * with title as the argument. It asserts only whether at least one row came back, compared
	 * with expected.
	 */
	private void queryForBookInConfig(final String title, final IConfiguration config, final boolean expected) throws TeamRepositoryException {
		BaseCBookQueryModel.CBookQueryModel m = BaseCBookQueryModel.CBookQueryModel.ROOT;
		// The query is built once, outside the block, and made final so the block can run it.
		final IItemQuery q = (IItemQuery)IItemQuery.FACTORY.newInstance(m);
		// newStringArg adds a parameter slot that the Object array passed to queryItems fills.
		q.filter(m.title()._eq(q.newStringArg()));
		executeBlockInConfiguration(new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IItemQueryResult result = getServerQueryService().queryItems(q, new Object[] {title});
				try {
					// Only hasNext is checked, so one row and several rows are treated the same.
					assertEquals(expected, result.hasNext());
				} finally {
					// The result is closed in finally, so it is released even when the assertion
					// fails.
					result.close();
				}
				return null;
			}
		}, config);
		
	}
	
	/**
	 * An address with four states is removed with deleteAllStates inside a block. fetchAllStates
	 * must then throw ItemNotFoundException. After the cleanup of partial deletions, no row for
	 * the item id may remain in the item states table.
	 */
	@OkForSingleConfig
	public void testDeleteAllStatesSingleConfig() throws TeamRepositoryException {
		IConfiguration stream = getTestStream(null);
		CAddress address = getModelUtils().addressBuilder().buildIt(stream);
		address = getModelUtils().addressUpdater(address).updateIt(stream);
		address = getModelUtils().addressUpdater(address).updateIt(stream);
		address = getModelUtils().addressUpdater(address).updateIt(stream);
		final IConfigurationAwareItemHandle addressHandle = (IConfigurationAwareItemHandle)address.getItemHandle();
		
		//Important to validate that we successfully complete deletion of a non-broken item

		IRepositoryRunnable<Void> block = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				assertEquals(4, getRepoItemService().fetchAllStates((IAuditableHandle) addressHandle).length);
				// The configuration-aware service removes every state of the item, not just the
				// current one.
				getUnlockedConfigurationAwareRepositoryItemService().deleteAllStates(addressHandle);
				try {
					IAuditableHandle[] handles = getRepoItemService().fetchAllStates((IAuditableHandle) addressHandle);
					fail("Should not have found any states of item "+addressHandle.getItemId().getUuidValue()+" but instead found "+handles.length);
				} catch (ItemNotFoundException e) {
				}
				return null;
			}
		};
		executeBlockInConfiguration(block, stream);
		// assertNoStateRemains checks the table directly, so it runs only after pending deletions
		// have been completed.
		getService(IItemCleanupService.class).completePartialItemDeletions();
		assertNoStateRemains(address.getItemId());
	}

	/**
	 * Same tree as testDeleteHistory: a root, a baseline, a later root update and two child
	 * updates. deleteAllStates is called outside any block. The item must be gone from the root,
	 * the baseline and the child stream, and after cleanup no item-state row may remain.
	 */
	public void testDeleteAllStates() throws TeamRepositoryException {
		IConfiguration rootStream = getTestStream(null);
		String baselineDirtyStreetValue = UUID.generate().getUuidValue();
		String rootDirtyStreetValue = UUID.generate().getUuidValue();
		String childDirtyStreetValue = UUID.generate().getUuidValue();
		String cleanStreetValue = UUID.generate().getUuidValue();
		CAddress origAddress = getModelUtils().addressBuilder().street(baselineDirtyStreetValue).buildIt(rootStream);
		
		IConfiguration baseline = getTestBaseline(rootStream);
		getModelUtils().addressUpdater(origAddress).street(rootDirtyStreetValue).updateIt(rootStream);
		
		IConfiguration childStream = getTestStream(baseline);
		CAddress address2 = getModelUtils().addressUpdater(origAddress).street(childDirtyStreetValue).updateIt(childStream);
		address2 = getModelUtils().addressUpdater(address2).street(cleanStreetValue).updateIt(childStream);
		
		final IConfigurationAwareItemHandle addressHandle = (IConfigurationAwareItemHandle)address2.getItemHandle();
		
		//Important to validate that we successfully complete deletion of a non-broken item
		getUnlockedConfigurationAwareRepositoryItemService().deleteAllStates(addressHandle);
		
		IRepositoryRunnable<Void> block = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				try {
					IAuditableHandle[] handles = getRepoItemService().fetchAllStates((IAuditableHandle) addressHandle);
					fail("Should not have found any states of item "+addressHandle.getItemId().getUuidValue()+" but instead found "+handles.length);
				} catch (ItemNotFoundException e) {
				}
				return null;
			}
		};
		// The same block runs in every configuration, and each run must get ItemNotFoundException.
		executeBlockInConfiguration(block, rootStream);
		executeBlockInConfiguration(block, baseline);
		executeBlockInConfiguration(block, childStream);
		getService(IItemCleanupService.class).completePartialItemDeletions();
		assertNoStateRemains(address2.getItemId());
	}
	
	/**
	 * Three rounds of deleteAllStates, on a library, on a person and on an office. Each item has
	 * child collections. In each round, the table keys for the item and its collections are
	 * collected first. The item is then deleted, the test checks that no states can be fetched in
	 * the stream or the baseline, partial deletions are completed, and every collected key must
	 * then match zero rows.
	 */
	public void testDeleteAllStatesWithChildCollections() throws TeamRepositoryException {
		IConfiguration rootStream = getTestStream(null);
		CBook book1 = getModelUtils().bookBuilder().buildIt(rootStream);
		CBook book2 = getModelUtils().bookBuilder().buildIt(rootStream);
		CPerson person = getModelUtils().personBuilder().addStringExtension("key", "value").buildIt(rootStream);
		Rating rating = getModelUtils().ratingBuilder().buildIt();
		CEvent event = getModelUtils().eventBuilder().addPerson(person).addRating(rating).buildIt();
		Website website = getModelUtils().websiteBuilder().buildIt();
		CContactInfo contactInfo = getModelUtils().contactInfoBuilder().addWebsite(website).buildIt();
		// The library holds two books, a member, an event that refers to the person and a rating,
		// and contact information that includes a website.
		CLibrary library = getModelUtils().libraryBuilder().addBook(book1).addBook(book2).addMember(person).addEvent(event).contactInfo(contactInfo).buildIt(rootStream);
		
		IConfiguration baseline = getTestBaseline(rootStream);
		CBook book3 = getModelUtils().bookBuilder().buildIt(rootStream);
		// A third book is added after the baseline, so the library has two states, one held by the
		// baseline and one current in the stream.
		getModelUtils().libraryUpdater(library).addBook(book3).updateIt(rootStream);
		
		CLibraryHandle libraryHandle = (CLibraryHandle)library.getItemHandle();
		// Keys are read before the delete, because addChildRows looks up collection ids in the
		// item's own rows and asserts that it finds at least one.
		List<QueryTableKeyStruct> queryTableKeys = getLibraryQueryTableKeys(libraryHandle);
		getUnlockedConfigurationAwareRepositoryItemService().deleteAllStates(library);
		// Validate that the library and its covered items are gone in rootStream and baseline
		assertNoStatesFetched(libraryHandle, rootStream);
		// The baseline held an older state of the library, and that state must be gone too.
		assertNoStatesFetched(libraryHandle, baseline);
		getService(IItemCleanupService.class).completePartialItemDeletions();
		assertTablesCleared(queryTableKeys);
		
		// The person was a library member and an event participant; it is deleted on its own after
		// the library.
		queryTableKeys = getPersonQueryTableKeys(person);
		getUnlockedConfigurationAwareRepositoryItemService().deleteAllStates(person);
		// Validate that the person and its covered items are gone in rootStream and baseline
		assertNoStatesFetched(person, rootStream);
		assertNoStatesFetched(person, baseline);		
		getService(IItemCleanupService.class).completePartialItemDeletions();
		assertTablesCleared(queryTableKeys);

		// The office and its furniture are created after the first baseline, so baseline2 is taken
		// to give them a baseline of their own.
		CFurniture furniture = getModelUtils().furnitureBuilder().buildIt(rootStream);
		COffice office = getModelUtils().officeBuilder().addFurniture(furniture).buildIt(rootStream);
		IConfiguration baseline2 = getTestBaseline(rootStream);
		queryTableKeys = getOfficeQueryTableKeys(office);
		getUnlockedConfigurationAwareRepositoryItemService().deleteAllStates(office);
		// Validate that the office and its covered items are gone in rootStream and baseline
		assertNoStatesFetched(office, rootStream);
		assertNoStatesFetched(office, baseline2);		
		getService(IItemCleanupService.class).completePartialItemDeletions();
		assertTablesCleared(queryTableKeys);		
	}
	
	/**
	 * One table, column and value triple. assertTableCleared counts the rows where the column
	 * equals the value and expects zero.
	 */
	private static class QueryTableKeyStruct {
		public final String tableName;
		public final String columnName;
		public final String keyValue;
		
		public QueryTableKeyStruct(String t, String c, String k) {
			this.tableName = t;
			this.columnName = c;
			this.keyValue = k;
		}
	}

	/**
	 * Collects the keys for a library: its item-state rows by KEY_UUID, its own rows by itemId,
	 * and one child-table key for each collection id read from its BOOKS, EVENTS and MEMBERS
	 * columns.
	 */
	private List<QueryTableKeyStruct> getLibraryQueryTableKeys(CLibraryHandle libraryHandle) 
			throws TeamRepositoryException {
		String itemId = libraryHandle.getItemId().getUuidValue();
		List<QueryTableKeyStruct> keys = new LinkedList<QueryTableKeyStruct>();
		keys.add(new QueryTableKeyStruct("REPOSITORY.ITEM_STATES", "KEY_UUID", itemId));
		keys.add(new QueryTableKeyStruct("CONFIGAWARE.CLIBRARY", "itemId", itemId));
		// The arguments are the key list, the item id, the parent table, the column holding the
		// collection id, the key column in the parent table, the child table, and the child
		// table's link column back to the collection.
		addChildRows(keys, itemId, "CONFIGAWARE.CLIBRARY", "BOOKS", "itemId", "CONFIGAWARE.CLIBRARY.BOOKS", "JZ_PARENT_ID");
		addChildRows(keys, itemId, "CONFIGAWARE.CLIBRARY", "EVENTS", "itemId", "CONFIGAWARE.CLIBRARY.EVENTS", "JZ_PARENT_ID");
		addChildRows(keys, itemId, "CONFIGAWARE.CLIBRARY", "MEMBERS", "itemId", "CONFIGAWARE.CLIBRARY.MEMBERS", "JZ_PARENT_ID");
		return keys;
	}
	
	/**
	 * Collects the keys for a person: item states, its own rows, and its string-extension child
	 * rows linked by collection id.
	 */
	private List<QueryTableKeyStruct> getPersonQueryTableKeys(CPersonHandle personHandle)
			throws TeamRepositoryException {
		String itemId = personHandle.getItemId().getUuidValue();
		List<QueryTableKeyStruct> keys = new LinkedList<QueryTableKeyStruct>();
		keys.add(new QueryTableKeyStruct("REPOSITORY.ITEM_STATES", "KEY_UUID", itemId));
		keys.add(new QueryTableKeyStruct("CONFIGAWARE.CPERSON", "itemId", itemId));
		addChildRows(keys, itemId, "CONFIGAWARE.CPERSON", "stringExtensions", "itemId", "CONFIGAWARE.CPERSON.stringExtensions", "JZ_PARENT_ID");
		return keys;
	}
	
	/**
	 * Collects the keys for an office, using the table and column names exactly as given here,
	 * plus one furniture child-table key for each collection id found.
	 */
	private List<QueryTableKeyStruct> getOfficeQueryTableKeys(COfficeHandle officeHandle)
			throws TeamRepositoryException {
		String itemId = officeHandle.getItemId().getUuidValue();
		List<QueryTableKeyStruct> keys = new LinkedList<QueryTableKeyStruct>();
		keys.add(new QueryTableKeyStruct("REPOSITORY.ITEM_STATES", "KEY_UUID", itemId));
		keys.add(new QueryTableKeyStruct("CONFIGAWARE.CCAPITAL", "itemId", itemId));
		addChildRows(keys, itemId, "CONFIGAWARE.CCAPITAL", "COfficeFurniture", "itemId", "CONFIGAWARE.COFFICE.FURNITURE", "JZ_PARENT_ID");
		return keys;
	}
	

	/**
	 * Reads collection ids from tableName for the given key and adds one child-table key per row
	 * returned, so two matching parent rows give two child keys. The query runs in its own
	 * transaction. It asserts that at least one row was found, so it must be called while the item
	 * still exists.
	 */
	private void addChildRows(final List<QueryTableKeyStruct> keys, final String key, final String tableName,
			final String collectionIdColName, final String keyColName,
			final String childTableName, final String parentLinkColName) throws TeamRepositoryException {
		// Table and column names go in braces and are resolved by rewriteQuery below; the key
		// value is bound as a parameter rather than written into the SQL text.
		String findCollectionIdPatternSql = String.format(
				"select {%s} from {%s} where {%s}=?", collectionIdColName, tableName, keyColName);
		// Rewritten once, outside the block, and final so the block can use it.
		final String findCollectionIdSql = getQueryRewriter().rewriteQuery(findCollectionIdPatternSql);
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
				PreparedStatement ps = null;
				ResultSet rs = null;
				try {
					ps = mediator.getTxConnection().prepareStatement(findCollectionIdSql);
					ps.setString(1, key);
					rs = ps.executeQuery();
					boolean foundResult = false;
					// Every row is added, not only the first one.
					while (rs.next()) {
						foundResult = true;
						String collectionId = rs.getString(1);
						keys.add(new QueryTableKeyStruct(childTableName, parentLinkColName, collectionId));
					}
					// The assertion runs inside the transaction, and its error propagates out of
					// runInTransaction to the test.
					assertTrue("Did not find expected data in table " + tableName, foundResult);
				} catch (SQLException e) {
					// run can only throw TeamRepositoryException, so SQL errors are wrapped.
					throw TeamRepositoryExceptionHelper.wrapException(e);
				} finally {
					// The result set is closed before the statement; either may still be null if
					// an earlier step failed.
					DbUtil.close(rs);
					DbUtil.close(ps);
				}
				return null;
			}
		};
		// In this file, true is passed for blocks that only read through SQL.
		getService(IInternalTransactionService.class).runInTransaction(true, block);
	}

	/**
	 * Asserts that fetchAllStates on the handle throws ItemNotFoundException in config. If states
	 * are returned instead, the failure message includes the item id and the number of states
	 * found.
	 */
	private void assertNoStatesFetched(final IAuditableHandle handle, IConfiguration config) throws TeamRepositoryException {
		IRepositoryRunnable<Void> block = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				try {
					IAuditableHandle[] handles = getRepoItemService().fetchAllStates(handle);
					fail("Should not have found any states of item "+handle.getItemId().getUuidValue()+
							" but instead found "+handles.length);
				} catch (ItemNotFoundException e) {
				}
				return null;
			}
		};
		executeBlockInConfiguration(block, config);
	}
	
	/**
	 * Counts item-state rows whose KEY_UUID is the item id. A count(*) query returns exactly one
	 * row, so the code checks that there is one row, that its value is 0, and that no second row
	 * follows.
	 */
	private void assertNoStateRemains(final UUID itemId) throws TeamRepositoryException {
		final String findStateSql = 
			getQueryRewriter().rewriteQuery("select count(*) from {REPOSITORY.ITEM_STATES} where {KEY_UUID}=?");
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
				PreparedStatement ps = null;
				ResultSet rs = null;
				try {
					ps = mediator.getTxConnection().prepareStatement(findStateSql);
					ps.setString(1, itemId.getUuidValue());
					rs = ps.executeQuery();
					// A missing first row would mean the count query itself returned nothing.
					assertTrue(rs.next());
					int rowCount = rs.getInt(1);
					assertEquals(0, rowCount);
					assertFalse(rs.next());
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapException(e);
				} finally {
					DbUtil.close(rs);
					DbUtil.close(ps);
				}
				return null;
			}
		};
		getService(IInternalTransactionService.class).runInTransaction(true, block);
	}
	
	/**
	 * Checks every collected key in turn; the first one with remaining rows fails the test.
	 */
	private void assertTablesCleared(List<QueryTableKeyStruct> queryTableKeys)
			throws TeamRepositoryException {
		for (QueryTableKeyStruct queryTableKey : queryTableKeys) {
			assertTableCleared(queryTableKey);
		}
	}

	/**
	 * Counts the rows in one table where one column equals the stored value, using its own
	 * transaction, and asserts the count is zero.
	 */
	private void assertTableCleared(final QueryTableKeyStruct queryTableKey)
			throws TeamRepositoryException {
		// The table and column names are inserted into the braces of the pattern and resolved by
		// rewriteQuery; only the value is bound.
		String sqlPattern = String.format("select count(*) from {%s} where {%s}=?",
				queryTableKey.tableName,queryTableKey.columnName);
		final String sql = getQueryRewriter().rewriteQuery(sqlPattern);
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
				PreparedStatement ps = null;
				ResultSet rs = null;
				try {
					ps = mediator.getTxConnection().prepareStatement(sql);
					ps.setString(1, queryTableKey.keyValue);
					rs = ps.executeQuery();
					assertTrue(rs.next());
					int rowCount = rs.getInt(1);
					assertEquals(0, rowCount);
					assertFalse(rs.next());
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapException(e);
				} finally {
					DbUtil.close(rs);
					DbUtil.close(ps);
				}
				return null;
			}
		};
		getService(IInternalTransactionService.class).runInTransaction(true, block);
	}	
	
	/**
	 * Three texts are stored as content. A person gets the first as its photo and is updated to
	 * the second. A baseline is taken, and the person is updated to the third. After
	 * deleteAllStates and cleanup, the person must have no states, no item-state rows and no
	 * content-storage rows owned by its item id. That includes the content referenced by the state
	 * the baseline held.
	 */
	public void testDeleteAllStatesWithContent() throws TeamRepositoryException {
		IConfiguration stream = getTestStream(null);
		String swedishChef1 = "The flim is okee-dokee.  Flim is rooling!";
		String swedishChef2 = "Gersh gurndy morn-dee burn-dee, burn-dee, flip-flip-flip-flip-flip-flip-flip-flip-flip.";
		String swedishChef3 = "Shern de shern de herf! Sher de chicky en de farney hug!";
		
		IContent content1 = getService(IContentService.class).storeText("text/plain", swedishChef1, null);
		IContent content2 = getService(IContentService.class).storeText("text/plain", swedishChef2, null);
		IContent content3 = getService(IContentService.class).storeText("text/plain", swedishChef3, null);
		
		// Each state refers to a different stored content, so the states reference three content
		// rows between them.
		CPerson person = getModelUtils().personBuilder().photo(content1).buildIt(stream);
		person = getModelUtils().personUpdater(person).photo(content2).updateIt(stream);
		
		// The baseline object is not kept; taking it makes the second state one held by a baseline
		// when the delete runs.
		getTestBaseline(stream);
		person = getModelUtils().personUpdater(person).photo(content3).updateIt(stream);
		
		// Ok, now that we're all set up, we can do what we came here to do: delete all states
		getUnlockedConfigurationAwareRepositoryItemService().deleteAllStates(person);
		
		// The content and state checks below read tables directly, so partial deletions must be
		// completed first.
		getService(IItemCleanupService.class).completePartialItemDeletions();
		
		//Now, validate state of the world
		assertNoStatesFetched(person, stream);
		assertNoStateRemains(person.getItemId());
		// Content rows are looked up by their owner item id, which is the person's item id, not a
		// state id.
		assertContentRemoved(person.getItemId().getUuidValue());
	}

	/**
	 * Counts content-storage rows owned by the given item id and asserts there are none, using the
	 * same single-row count(*) pattern as the other table checks.
	 */
	private void assertContentRemoved(String itemId) throws TeamRepositoryException {
        // OWNER_ITEM_UUID is bound to the item id string passed in.
        final String sql = getQueryRewriter().rewriteQuery("select count(*) from {REPOSITORY.CONTENT_STORAGE} where {OWNER_ITEM_UUID}=?");
        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                PreparedStatement ps = null;
                ResultSet rs = null;
                try {
                    ps = mediator.getTxConnection().prepareStatement(sql);
                    ps.setString(1, itemId);
                    rs = ps.executeQuery();
                    assertTrue(rs.next());
                    int rowCount = rs.getInt(1);
                    assertEquals(0, rowCount);
                    assertFalse(rs.next());
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapException(e);
                } finally {
                    DbUtil.close(rs);
                    DbUtil.close(ps);
                }
                return null;
            }
        };
        getService(IInternalTransactionService.class).runInTransaction(true, block);
	}	
	
	/**
	 * An address starts with no predecessor configurations in its stream. After
	 * setPredecessorConfiguration it has exactly one, and that one is the predecessor stream.
	 * After a further update, the old state still reports one predecessor while the new state
	 * reports none, because the link belongs to the state it was set on.
	 */
	@OkForSingleConfig
	public void testPredecessorConfiguration() throws TeamRepositoryException {
		IConfiguration stream = getTestStream(null);
		IConfiguration predecessor = getTestStream(null);
		final CAddress address = getModelUtils().addressBuilder().buildIt(stream);
		IRepositoryRunnable<Void> block = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				List<IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp> fetchedPredecessors = 
					((IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class)).
						getPredecessorConfigurations(address, stream);
					// 0 here shows that building an item records no predecessor configuration by
					// itself.
					assertEquals(0, fetchedPredecessors.size());
					((IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class)).
						setPredecessorConfiguration(address, predecessor);
					fetchedPredecessors = ((IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class)).
						getPredecessorConfigurations(address, stream);
					// One entry, and its configuration field must have the same item id as the
					// predecessor stream.
					assertEquals(1, fetchedPredecessors.size());
					assertTrue(fetchedPredecessors.get(0).configuration.sameItemId(predecessor));
				return null;
			}
		};
		executeBlockInConfiguration(block, stream);

		// The update runs outside the block; address keeps the old state and updatedAddress holds
		// the new one.
		CAddress updatedAddress = getModelUtils().addressUpdater(address).updateIt(stream);
		// The predecessor configuration is associated with the pre-state state, so it should be
		// gone now that we've updated it here in this configuration.
		List<IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp> fetchedPredecessors = ((IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class)).
			getPredecessorConfigurations(address, stream);
		// The query uses the old state object, so the link set earlier is still found.
		assertEquals(1, fetchedPredecessors.size());
		fetchedPredecessors = ((IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class)).
			getPredecessorConfigurations(updatedAddress, stream);
		assertEquals(0, fetchedPredecessors.size());
	}
	
	/**
	 * Same as the predecessor test, but the predecessor is set on a state saved with saveItemInTxn
	 * and not yet committed. After the block, the committed state is fetched and updated once
	 * more. The earlier state then reports one predecessor and the newer state reports none.
	 */
	@OkForSingleConfig
	public void testPredecessorConfigurationWithPendingStates() throws TeamRepositoryException {
		IConfiguration stream = getTestStream(null);
		IConfiguration predecessor = getTestStream(null);
		final CAddress address = getModelUtils().addressBuilder().buildIt(stream);
		IRepositoryRunnable<Void> block = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				CAddress updatedAddress = (CAddress)address.getWorkingCopy();
				// The returned handle refers to the pending state, and the predecessor calls in
				// this block use that handle.
				CAddressHandle updatedHandle = (CAddressHandle)getUnlockedRepoItemService().saveItemInTxn(updatedAddress);
				List<IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp> fetchedPredecessors = 
					((IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class)).
						getPredecessorConfigurations(updatedHandle, stream);
					assertEquals(0, fetchedPredecessors.size());
					((IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class)).
						setPredecessorConfiguration(updatedHandle, predecessor);
					fetchedPredecessors = ((IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class)).
						getPredecessorConfigurations(updatedHandle, stream);
					assertEquals(1, fetchedPredecessors.size());
					assertTrue(fetchedPredecessors.get(0).configuration.sameItemId(predecessor));
				return null;
			}
		};
		executeBlockInConfiguration(block, stream);

		// After the block, the current state in the stream is the one saved through saveItemInTxn,
		// so this fetch returns it.
		CAddress updatedAddressInTxn = 
			(CAddress) fetchItemInConfiguration(address, stream);
		CAddress updatedAddress = getModelUtils().addressUpdater(updatedAddressInTxn).updateIt(stream);
		// The predecessor configuration is associated with the pre-state state, so it should be
		// gone now that we've updated it here in this configuration.
		List<IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp> fetchedPredecessors = ((IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class)).
			getPredecessorConfigurations(updatedAddressInTxn, stream);
		// The state saved in the transaction keeps the predecessor set on it.
		assertEquals(1, fetchedPredecessors.size());
		fetchedPredecessors = ((IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class)).
			getPredecessorConfigurations(updatedAddress, stream);
		assertEquals(0, fetchedPredecessors.size());
	}
	
	/**
	 * Checks which stream is recorded as the original one for each state. The address is built in
	 * root, then updated from that same first state once in root (state1) and once in s1 (state2).
	 * The first state and state1 must map to root, and state2 must map to s1. The other streams
	 * and baselines exist only so that the later configurations are present.
	 */
	public void testGetOriginalStreamForState() throws TeamRepositoryException {
		IConfiguration root = getTestStream(null);
		CAddress origAddress = getModelUtils().addressBuilder().buildIt(root);
		IConfiguration b1 = getTestBaseline(root); // t0 - root creates
		
		smallDerbyInspiredSleep(); // Make sure the timestamps differ
		IConfiguration s1 = getTestStream(b1);
		CAddress state1 = getModelUtils().addressUpdater(origAddress).updateIt(root); // t1 - root updates
		CAddress state2 = getModelUtils().addressUpdater(origAddress).updateIt(s1); // t2 - s1 updates
		IConfiguration b2 = getTestBaseline(root); // t3
		
		smallDerbyInspiredSleep();
		@SuppressWarnings("unused")
		IConfiguration s1a = getTestStream(b2); // t4
		IConfiguration b1a = getTestBaseline(s1); // t5
		
		smallDerbyInspiredSleep();
		@SuppressWarnings("unused")
		IConfiguration s1b = getTestStream(b1a); // t6
		
		// The service is asked for each state in turn; the result is a configuration handle
		// compared by item id.
		IConfigurationHandle handleForOrigAddress = getService(IConfigurationAwareRepositoryItemService.class). // must be root
			getOriginalStreamForState(origAddress);
		assertEquals(root.getItemId(), handleForOrigAddress.getItemId());
		IConfigurationHandle handleForState1 = getService(IConfigurationAwareRepositoryItemService.class). // must be root
			getOriginalStreamForState(state1);
		assertEquals(root.getItemId(), handleForState1.getItemId());
		IConfigurationHandle handleForState2 = getService(IConfigurationAwareRepositoryItemService.class). // must be s1
			getOriginalStreamForState(state2);
		// state2 was saved in s1, so s1 is the stream where that state began.
		assertEquals(s1.getItemId(), handleForState2.getItemId());
	}
	
	/**
	 * An address is created in s1 and copied into s2 from a baseline of s1. Its original stream
	 * must still be s1. It is then copied back into s1 from a baseline of s2, and the original
	 * stream must still be s1, so copying does not change where the state began.
	 */
	public void testGetOriginalStreamAfterCopyToStream() throws TeamRepositoryException {
		IConfiguration root = getTestStream(null);
		IConfiguration b1 = getTestBaseline(root); // t0
		IConfiguration s1 = getTestStream(b1);
		IConfiguration b2 = getTestBaseline(root); // t1
		IConfiguration s2 = getTestStream(b2);

		final CAddress origAddress = getModelUtils().addressBuilder().buildIt(s1);
		IConfiguration b1a = getTestBaseline(s1); // t2
		smallDerbyInspiredSleep();
		// The sleep helper just before the copy is there so the copy gets a later timestamp than
		// baseline b1a.
		getService(IConfigurationManagementService.class).copyToStream(b1a, s2, origAddress);
		IConfigurationHandle handleForOrigAddress = getService(IConfigurationAwareRepositoryItemService.class). // must be s1
			getOriginalStreamForState(origAddress);
		assertEquals(s1.getItemId(), handleForOrigAddress.getItemId());
		IConfiguration b2a = getTestBaseline(s2); // t3
		// Copying back into the first stream must not make s2 the original stream either.
		getService(IConfigurationManagementService.class).copyToStream(b2a, s1, origAddress);
		handleForOrigAddress = getService(IConfigurationAwareRepositoryItemService.class). // must still be s1
			getOriginalStreamForState(origAddress);
		assertEquals(s1.getItemId(), handleForOrigAddress.getItemId());
	}
	
	/**
	 * Builds expected id lists and compares them with the service. Two addresses are built in
	 * root. b1, s1, b1a and s1a follow. The first address is updated in root and baselined as b2,
	 * with stream s2 from it. The updated state is then deleted in root, b3 is taken, and the
	 * address is copied from b2 back into root. With false, only streams are returned. For the
	 * item: s1, s1a, s2 and root. With true, baselines are added, giving seven: b1, s1, b1a, s1a,
	 * b2, s2 and root. The lists for each state split these between the first state and the
	 * updated one.
	 */
	public void testGetConfigurationsContainingItem() throws TeamRepositoryException {
		List<UUID> expectedConfigurationsItem = new LinkedList<UUID>();
		List<UUID> expectedStreamsItem = new LinkedList<UUID>();
		List<UUID> expectedConfigurationsOrigState = new LinkedList<UUID>();
		List<UUID> expectedConfigurationsUpdatedState = new LinkedList<UUID>();
		List<UUID> expectedStreamsOrigState = new LinkedList<UUID>();
		List<UUID> expectedStreamsUpdatedState = new LinkedList<UUID>();
		IConfiguration root = getTestStream(null);
		final CAddress origAddress = getModelUtils().addressBuilder().buildIt(root);
		final CAddress secondAddress = getModelUtils().addressBuilder().buildIt(root);
		IConfiguration b1 = getTestBaseline(root);
		IConfiguration s1 = getTestStream(b1);
		IConfiguration b1a = getTestBaseline(s1);
		IConfiguration s1a = getTestStream(b1a);
		expectedConfigurationsItem.add(b1.getItemId());
		expectedConfigurationsOrigState.add(b1.getItemId());
		expectedConfigurationsItem.add(s1.getItemId());
		expectedConfigurationsOrigState.add(s1.getItemId());
		expectedConfigurationsItem.add(b1a.getItemId());
		expectedConfigurationsOrigState.add(b1a.getItemId());
		expectedConfigurationsItem.add(s1a.getItemId());
		expectedConfigurationsOrigState.add(s1a.getItemId());
		expectedStreamsItem.add(s1.getItemId());
		expectedStreamsOrigState.add(s1.getItemId());
		expectedStreamsItem.add(s1a.getItemId());
		expectedStreamsOrigState.add(s1a.getItemId());
		
		CAddress updatedAddress = getModelUtils().addressUpdater(origAddress).updateIt(root);
		IConfiguration b2 = getTestBaseline(root);
		IConfiguration s2 = getTestStream(b2);
		expectedConfigurationsItem.add(b2.getItemId());
		expectedConfigurationsUpdatedState.add(b2.getItemId());
		expectedConfigurationsItem.add(s2.getItemId());
		expectedConfigurationsUpdatedState.add(s2.getItemId());
		expectedStreamsItem.add(s2.getItemId());
		expectedStreamsUpdatedState.add(s2.getItemId());
		
		deleteItemInStream(updatedAddress, root);
		IConfiguration b3 = getTestBaseline(root);
		getTestStream(b3);
		// The copy takes the state held by b2, which is the updated state, so root is counted
		// under the updated state and not under the first one.
		getService(IConfigurationManagementService.class).copyToStream(b2, root, origAddress);
		expectedConfigurationsItem.add(root.getItemId());
		expectedConfigurationsUpdatedState.add(root.getItemId());
		expectedStreamsItem.add(root.getItemId());
		expectedStreamsUpdatedState.add(root.getItemId());

		// The item lists are the same whether the first state or the updated state is passed,
		// because both are the same item.
		List<IConfigurationHandle> foundConfigs = getService(IConfigurationAwareRepositoryItemService.class).
			getConfigurationsContainingItem(origAddress, false);
		assertFoundConfigurationsMatchExpected(foundConfigs, expectedStreamsItem);
		foundConfigs = getService(IConfigurationAwareRepositoryItemService.class).
			getConfigurationsContainingItem(updatedAddress, false);
		assertFoundConfigurationsMatchExpected(foundConfigs, expectedStreamsItem);
		foundConfigs = getService(IConfigurationAwareRepositoryItemService.class).
			getConfigurationsContainingItem(origAddress, true);
		assertFoundConfigurationsMatchExpected(foundConfigs, expectedConfigurationsItem);
		foundConfigs = getService(IConfigurationAwareRepositoryItemService.class).
			getConfigurationsContainingItem(updatedAddress, true);
		assertFoundConfigurationsMatchExpected(foundConfigs, expectedConfigurationsItem);
		
		// getConfigurationsContainingState narrows the answer to one state. The first state maps
		// to s1 and s1a, plus b1 and b1a when baselines are included.
		foundConfigs = getService(IConfigurationAwareRepositoryItemService.class).
			getConfigurationsContainingState(origAddress, false);
		assertFoundConfigurationsMatchExpected(foundConfigs, expectedStreamsOrigState);
		foundConfigs = getService(IConfigurationAwareRepositoryItemService.class).
			getConfigurationsContainingState(updatedAddress, false);
		assertFoundConfigurationsMatchExpected(foundConfigs, expectedStreamsUpdatedState);
		foundConfigs = getService(IConfigurationAwareRepositoryItemService.class).
			getConfigurationsContainingState(origAddress, true);
		assertFoundConfigurationsMatchExpected(foundConfigs, expectedConfigurationsOrigState);
		foundConfigs = getService(IConfigurationAwareRepositoryItemService.class).
			getConfigurationsContainingState(updatedAddress, true);
		assertFoundConfigurationsMatchExpected(foundConfigs, expectedConfigurationsUpdatedState);

		// Check support for predecessor baselines
		foundConfigs = getService(IConfigurationAwareRepositoryItemService.class).
			getConfigurationsContainingItem(secondAddress, true);
		// Only membership of b3 is checked for the second address, since b3 was taken after the
		// first address was deleted in root but the second address was still there.
		boolean containsB3 = false;
		for (IConfigurationHandle foundConfig : foundConfigs) {
			if (foundConfig.sameItemId(b3)) {
				containsB3 = true;
				break;
			}
		}
		assertTrue(containsB3);
	}

	/**
	 * Compares sizes and then checks that each found id is among the expected ids; order is
	 * ignored. For example, expected [A, B] and found [B, A] passes, while found [A] fails on
	 * size.
	 */
	private void assertFoundConfigurationsMatchExpected(
			List<IConfigurationHandle> foundConfigs,
			List<UUID> expectedConfigs) {
		assertEquals(expectedConfigs.size(), foundConfigs.size());
		for (IConfigurationHandle foundConfig : foundConfigs) {
			assertTrue(expectedConfigs.contains(foundConfig.getItemId()));
		}
	}

	/**
	 * Creates a link whose source and target both refer to the stream, then saves it again with a
	 * new name. The test has no assertions and passes if both saves succeed in the stream.
	 */
	@OkForSingleConfig
	public void testUpdateItemWithReferenceIncludingDiscriminator() throws TeamRepositoryException {
		final IConfiguration stream = getTestStream(null);
		IRepositoryRunnable<AuditableLink> createLinkBlock = new IRepositoryRunnable<AuditableLink>() {
			public AuditableLink run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				AuditableLink link = (AuditableLink)AuditableLink.ITEM_TYPE.createItem();
				IReference src = IReferenceFactory.INSTANCE.createReferenceToItem(stream);
				IReference trg = IReferenceFactory.INSTANCE.createReferenceToItem(stream);
				link.setName(UUID.generate().getUuidValue());
				link.setSourceRef(src);
				link.setTargetRef(trg);
				return (AuditableLink)getUnlockedRepoItemService().saveItem(link);
			}
		};
		final AuditableLink link = executeBlockInConfiguration(createLinkBlock, stream);
		
		IRepositoryRunnable<AuditableLink> updateLinkBlock = new IRepositoryRunnable<AuditableLink>() {
			public AuditableLink run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// The update starts from the saved link returned by the first block, which is kept
				// in a final local.
				AuditableLink linkWC = (AuditableLink)link.getWorkingCopy();
				linkWC.setName(UUID.generate().getUuidValue());
				return (AuditableLink)getUnlockedRepoItemService().saveItem(linkWC);
			}
		};
		executeBlockInConfiguration(updateLinkBlock, stream);
	}
	
	/**
	 * Two links between stream1 and stream2 are saved in the common configuration inside a stream1
	 * block, one through the direct call and one through the InTxn call. Both must be found
	 * through fetchItem, itemExists, fetchItems and fetchItemsPermissionAware in stream1, in
	 * stream2 and with no configuration. One is then deleted from each stream, and afterwards
	 * neither may be found from either stream.
	 */
	@OkForSingleConfig
	public void testCommonConfiguration() throws TeamRepositoryException {
		final IConfiguration stream1 = getTestStream(null);
		final IConfiguration stream2 = getTestStream(null);
		IRepositoryRunnable<IItemHandle[]> block = new IRepositoryRunnable<IItemHandle[]>() {
			public IItemHandle[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				AuditableLink link = (AuditableLink)AuditableLink.ITEM_TYPE.createItem();
				IReference src = IReferenceFactory.INSTANCE.createReferenceToItem(stream1);
				IReference trg = IReferenceFactory.INSTANCE.createReferenceToItem(stream2);
				link.setName(UUID.generate().getUuidValue());
				link.setSourceRef(src);
				link.setTargetRef(trg);
				// The direct call returns the saved item, so its handle is read from it.
				link = (AuditableLink)getUnlockedConfigurationAwareRepositoryItemService().saveItemInCommonConfiguration(link);
				IItemHandle handle1 = link.getItemHandle();
				link = (AuditableLink)AuditableLink.ITEM_TYPE.createItem();
				src = IReferenceFactory.INSTANCE.createReferenceToItem(stream1);
				trg = IReferenceFactory.INSTANCE.createReferenceToItem(stream2);
				link.setName(UUID.generate().getUuidValue());
				link.setSourceRef(src);
				link.setTargetRef(trg);
				// The InTxn variant returns only a handle.
				IItemHandle handle2 = getUnlockedConfigurationAwareRepositoryItemService().saveItemInCommonConfigurationInTxn(link);
				return new IItemHandle[] {handle1, handle2};
			}
		};
		// The block runs in stream1, yet the checks below expect the links in stream2 too, because
		// they were saved in the common configuration.
		final IItemHandle[] commonLinkHandles = executeBlockInConfiguration(block, stream1);
		
		IRepositoryRunnable<Void> validationBlock = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				for (IItemHandle commonLinkHandle : commonLinkHandles) {
					assertNotNull(getRepoItemService().fetchItem(commonLinkHandle, IRepositoryItemService.COMPLETE));
					assertTrue(getRepoItemService().itemExists(commonLinkHandle));
					IItem[] fetchedItems = getRepoItemService().fetchItems(new IItemHandle[] {commonLinkHandle}, IRepositoryItemService.COMPLETE);
					assertNotNull(fetchedItems[0]);
				}
				IItem[] fetchedItems = getRepoItemService().fetchItems(commonLinkHandles, IRepositoryItemService.COMPLETE);
				for (IItem oneOfTheFetchedItems : fetchedItems) {
					assertNotNull(oneOfTheFetchedItems);
				}
				// hasNotFoundItems must be false, so both handles count as found through the
				// permission-aware fetch.
				IFetchResult fetchResult = getRepoItemService().fetchItemsPermissionAware(commonLinkHandles, IRepositoryItemService.COMPLETE);
				assertFalse(fetchResult.hasNotFoundItems());
				return null;
			}
		};
		executeBlockInConfiguration(validationBlock, stream1);
		executeBlockInConfiguration(validationBlock, stream2);
		// A null configuration is passed as well, and the links must still be found.
		executeBlockInConfiguration(validationBlock, null);

		IRepositoryRunnable<Void> deleteItem1Block = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// The second link is deleted from stream1 and the first from stream2, so each
				// delete is made from a different stream than the other.
				getUnlockedRepoItemService().deleteItem(commonLinkHandles[1]);
				return null;
			}
		};
		executeBlockInConfiguration(deleteItem1Block, stream1);
		
		IRepositoryRunnable<Void> deleteItem0Block = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// Deletion inside a transaction is used for the first link, matching the InTxn
				// save used for the second.
				getUnlockedRepoItemService().deleteItemInTxn(commonLinkHandles[0]);
				return null;
			}
		};
		executeBlockInConfiguration(deleteItem0Block, stream2);

		// Each handle must report itemExists false and throw ItemNotFoundException, checked in
		// both streams.
		IRepositoryRunnable<Void> validateDeletesBlock = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				for (IItemHandle commonLinkHandle : commonLinkHandles) {
					assertFalse(getRepoItemService().itemExists(commonLinkHandle));
					try {
						getRepoItemService().fetchItem(commonLinkHandle, IRepositoryItemService.COMPLETE);
						fail("Above line should have thrown an ItemNotFoundException");
					} catch (ItemNotFoundException e) {
						// expected
					}
				}
				return null;
			}
		};
		executeBlockInConfiguration(validateDeletesBlock, stream1);
		executeBlockInConfiguration(validateDeletesBlock, stream2);
	}
	
	/**
	 * A link saved in the common configuration is updated twice there, giving three states, and is
	 * then removed with deleteAllStates. Afterwards fetchAllStates for its item must throw
	 * ItemNotFoundException in stream1.
	 */
	public void testDeleteAllStatesInCommonConfiguration() throws TeamRepositoryException {
		final IConfiguration stream1 = getTestStream(null);
		IRepositoryRunnable<AuditableLink> createLinkBlock = new IRepositoryRunnable<AuditableLink>() {
			public AuditableLink run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				AuditableLink link = (AuditableLink)AuditableLink.ITEM_TYPE.createItem();
				IReference src = IReferenceFactory.INSTANCE.createReferenceToItem(stream1);
				IReference trg = IReferenceFactory.INSTANCE.createReferenceToItem(stream1);
				link.setName(UUID.generate().getUuidValue());
				link.setSourceRef(src);
				link.setTargetRef(trg);
				return (AuditableLink)getUnlockedConfigurationAwareRepositoryItemService().saveItemInCommonConfiguration(link);
			}
		};
		// A one-element array lets the blocks read the latest saved link while the local variable
		// itself stays final; each run stores its result back into the array.
		final AuditableLink linkHolder[] = new AuditableLink[1];
		linkHolder[0] = executeBlockInConfiguration(createLinkBlock, stream1);

		IRepositoryRunnable<AuditableLink> updateLinkBlock = new IRepositoryRunnable<AuditableLink>() {
			public AuditableLink run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				AuditableLink link = (AuditableLink)linkHolder[0].getWorkingCopy();
				link.setName(UUID.generate().getUuidValue());
				return (AuditableLink)getUnlockedConfigurationAwareRepositoryItemService().saveItemInCommonConfiguration(link);
			}
		};
		
		// Run twice, and each run starts from the state saved by the previous one.
		linkHolder[0] = executeBlockInConfiguration(updateLinkBlock, stream1);
		linkHolder[0] = executeBlockInConfiguration(updateLinkBlock, stream1);

		// deleteAllStates is given the latest saved link, which also identifies the item.
		IRepositoryRunnable<Void> deleteAllStatesBlock = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				getUnlockedConfigurationAwareRepositoryItemService().deleteAllStates(linkHolder[0]);
				return null;
			}
		};
		executeBlockInConfiguration(deleteAllStatesBlock, stream1);
		
		IRepositoryRunnable<Void> validateBlock = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				try {
					IAuditableHandle[] handles = getRepoItemService().fetchAllStates((IAuditableHandle)linkHolder[0].getItemHandle());
					fail("Should not have found any states of item "+linkHolder[0].getItemId().getUuidValue()+" but instead found "+handles.length);
				} catch (ItemNotFoundException e) {
				}
				return null;
			}
		};
		executeBlockInConfiguration(validateBlock, stream1);
	}
	
    /**
     * Runs testBasicUpdateSimple 250 times within one test method, each time with fresh unique
     * data. It passes only if every run passes.
     */
    @OkForSingleConfig
    public void testTxnCacheScrub() throws TeamRepositoryException {
        // Each iteration runs its own block with its own cache invalidations; nothing carries over
        // between iterations except what the service keeps.
        for (int i = 0; i < 250; i++) {
            testBasicUpdateSimple();
        }
    }
    
	/**
	 * An auditable is created in root1, baselined, and copied into root2. It is then deleted in
	 * root2, and root1 is baselined again. Asked for configurations containing the item, including
	 * baselines, the service must return root1, the first baseline and the later root1 baseline.
	 * root2 is not included because the item was deleted there.
	 */
	public void testDefect347834() throws TeamRepositoryException {
		IConfiguration root1 = getTestStream(null);
		IConfiguration root2 = getTestStream(null);
		ConfigurationAwareTestAuditable testAuditable = createTestAuditable("Defect 347834 Test Auditable", root1);
		smallDerbyInspiredSleep();
		
		IConfiguration copyFromBaseline = getTestBaseline(root1);
		smallDerbyInspiredSleep();
		
		// The copy brings the state held by the baseline into root2.
		getConfigurationManagementService().copyToStream(copyFromBaseline, root2, testAuditable);
		smallDerbyInspiredSleep();

		// Deleting in root2 removes root2 from the expected list but leaves root1 and its
		// baselines unaffected.
		deleteItemInStream(testAuditable, root2);
		smallDerbyInspiredSleep();
		
		IConfiguration testBaseline = getTestBaseline(root1);
		
		// true includes baselines, so both root1 baselines are expected.
		List<IConfigurationHandle> foundConfigs = getService(IConfigurationAwareRepositoryItemService.class).
			getConfigurationsContainingItem(testAuditable, true);
		List<UUID> expectedIDs = new ArrayList<UUID>();
		expectedIDs.add(root1.getItemId());
		expectedIDs.add(copyFromBaseline.getItemId());
		expectedIDs.add(testBaseline.getItemId()); // Should be included because it came from a baseline containing the item
		
		assertFoundConfigurationsMatchExpected(foundConfigs, expectedIDs);
	}
    
	/**
	 * Same setup as the previous test but with no delete. Asked for configurations containing the
	 * state, the service must return root1, root2, the first baseline and the later baseline,
	 * because the copy puts the same state into root2.
	 */
	public void testDefect347836() throws TeamRepositoryException {
		IConfiguration root1 = getTestStream(null);
		IConfiguration root2 = getTestStream(null);
		ConfigurationAwareTestAuditable testAuditable = createTestAuditable("Defect 347836 Test Auditable", root1);
		smallDerbyInspiredSleep();
		
		IConfiguration copyFromBaseline = getTestBaseline(root1);
		smallDerbyInspiredSleep();
		
		getConfigurationManagementService().copyToStream(copyFromBaseline, root2, testAuditable);
		smallDerbyInspiredSleep();
		
		IConfiguration testBaseline = getTestBaseline(root1);
		
		// A state query is used here, so the copied state counts in root2 as well.
		List<IConfigurationHandle> foundConfigs = getService(IConfigurationAwareRepositoryItemService.class).
			getConfigurationsContainingState(testAuditable, true);
		List<UUID> expectedIDs = new ArrayList<UUID>();
		expectedIDs.add(root1.getItemId());
		expectedIDs.add(root2.getItemId());
		expectedIDs.add(copyFromBaseline.getItemId());
		expectedIDs.add(testBaseline.getItemId()); // Should be included because it came from a baseline containing the item
		
		assertFoundConfigurationsMatchExpected(foundConfigs, expectedIDs);
	}

	/**
	 * An auditable is created and then deleted in root1 before the baseline is taken, so the
	 * baseline does not hold it. Copying it from that baseline must throw ItemNotFoundException.
	 * Afterwards no configuration may contain the item, and the expected list is empty.
	 */
	public void testDefect349130() throws TeamRepositoryException {
		IConfiguration root1 = getTestStream(null);
		ConfigurationAwareTestAuditable testAuditable = createTestAuditable("Defect 349130 Test Auditable", root1);
		smallDerbyInspiredSleep();
		deleteItemInStream(testAuditable, root1);
		smallDerbyInspiredSleep();
		IConfiguration copyFromBaseline = getTestBaseline(root1);
		smallDerbyInspiredSleep();
		IConfiguration testTarget = getTestStream(null);
		try {
			// fail throws an error that the catch below does not handle, so a copy that succeeds
			// fails the test.
			getConfigurationManagementService().copyToStream(copyFromBaseline, testTarget, testAuditable);
			fail("Copy from baseline to stream of an item that is not in the baseline " +
					"should have thrown an ItemNotFoundException, but did not.");
		} catch (ItemNotFoundException e) {
			// Ok.
		}
		// An empty expected list means the found list must be empty too.
		List<IConfigurationHandle> foundConfigs = getService(IConfigurationAwareRepositoryItemService.class).
			getConfigurationsContainingItem(testAuditable, true);
		List<UUID> expectedIDs = new ArrayList<UUID>();
		assertFoundConfigurationsMatchExpected(foundConfigs, expectedIDs);
	}
	
	/**
	 * Collects state ids newest first by inserting each one at the front of the list. Step by
	 * step: S1 gives [S1]; S2 gives [S2, S1]; S3 and S4 are added in the child stream and give
	 * [S4, S3, S2, S1]; copying S2 into stream1d gives [S2, S4, S3, S2, S1]. fetchAllStates in
	 * stream1d must return exactly that list, with S2 appearing twice.
	 */
	public void testDefect350408() throws TeamRepositoryException {
		IConfiguration root1 = getTestStream(null);

		// A list of id strings is used, so both the order and the repeated entry take part in the
		// comparison.
		final List<String> expectedResults = new LinkedList<String>();
		
		
		ConfigurationAwareTestAuditable testAuditableS1 = createTestAuditable("Defect 350408 Test Auditable S1", root1);
		// add(0, ...) puts each new id at the front, matching the newest-first order of
		// fetchAllStates.
		expectedResults.add(0, testAuditableS1.getStateId().getUuidValue());
		smallDerbyInspiredSleep();
		
		ConfigurationAwareTestAuditable testAuditableS2 = updateTestAuditable(testAuditableS1, "Defect 350408 Test Auditable S2", root1);
		expectedResults.add(0, testAuditableS2.getStateId().getUuidValue());
		smallDerbyInspiredSleep();
		
		IConfiguration baseline1a = getTestBaseline(root1);
		smallDerbyInspiredSleep();
		
		IConfiguration stream1b = getTestStream(baseline1a);
		smallDerbyInspiredSleep();
		
		ConfigurationAwareTestAuditable testAuditableS3 = updateTestAuditable(testAuditableS2, "Defect 350408 Test Auditable S3", stream1b);
		expectedResults.add(0, testAuditableS3.getStateId().getUuidValue());
		smallDerbyInspiredSleep();
		
		ConfigurationAwareTestAuditable testAuditableS4 = updateTestAuditable(testAuditableS3, "Defect 350408 Test Auditable S4", stream1b);
		expectedResults.add(0, testAuditableS4.getStateId().getUuidValue());
		smallDerbyInspiredSleep();
		
		// The item is deleted in stream1b before baseline1c is taken, so stream1d starts without
		// the item until the copy.
		deleteItemInStream(testAuditableS4, stream1b);
		IConfiguration baseline1c = getTestBaseline(stream1b);
		smallDerbyInspiredSleep();
		
		IConfiguration stream1d = getTestStream(baseline1c);
		smallDerbyInspiredSleep();

		// The copy source is baseline1a, whose current state is S2, so S2 becomes the head of
		// stream1d's history.
		getService(IConfigurationManagementService.class).copyToStream(baseline1a, stream1d, testAuditableS2);
		expectedResults.add(0, testAuditableS2.getStateId().getUuidValue());
		
        // check against the expected results
		IRepositoryRunnable block_r = new IRepositoryRunnable() {
			// Returns the state ids in the order fetchAllStates gives them.
			public List<String> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {

				IAuditableHandle[] fetchedStateHandles = getRepoItemService().fetchAllStates(testAuditableS2);
				List<String> result = new LinkedList<String>();
				
				for (IAuditableHandle fetchedStateHandle : fetchedStateHandles) {
					result.add(fetchedStateHandle.getStateId().getUuidValue());
				}
				
				return result;
			}
		};
		
		List<String> fetchedStates = executeBlockInConfiguration(block_r, stream1d);
		// List equality compares element by element, so the order and the duplicate S2 must match
		// exactly.
		assertEquals(expectedResults, fetchedStates);
	}
	
	/**
	 * An auditable is created in root1 and baselined, then deleted in root1, and a new stream is
	 * made from the baseline. With baselines included, the item must be found only in that
	 * baseline and the new stream; root1 is no longer included.
	 */
	public void testDeletionFromParentHiding() throws TeamRepositoryException {
		// Test to check behavior of deleting within a configuration,
		// and then checking that the item in the baseline is not deleted.
		
		IConfiguration root1 = getTestStream(null);
		ConfigurationAwareTestAuditable testAuditable = createTestAuditable("Test deletion hiding Test Auditable", root1);
		smallDerbyInspiredSleep();
		
		IConfiguration copyFromBaseline = getTestBaseline(root1);
		smallDerbyInspiredSleep();
		
		// The delete comes after the baseline, so the baseline still holds the item.
		deleteItemInStream(testAuditable, root1);

		IConfiguration testStream = getTestStream(copyFromBaseline);

		// The new stream inherits the item from the baseline even though root1 no longer has it.
		List<IConfigurationHandle> foundConfigs = getService(IConfigurationAwareRepositoryItemService.class).
			getConfigurationsContainingItem(testAuditable, true);
		List<UUID> expectedIDs = new ArrayList<UUID>();
		expectedIDs.add(copyFromBaseline.getItemId());
		expectedIDs.add(testStream.getItemId());
		assertFoundConfigurationsMatchExpected(foundConfigs, expectedIDs);
	}

	/**
	 * Checks isStateInConfiguration for four states of one address in three configurations. The
	 * first state is in root and the baseline but not the child. The state held by the baseline is
	 * in all three. The child's update is only in the child, and the root's later update is only
	 * in root.
	 */
	public void testIsStateInConfiguration() throws TeamRepositoryException {
		IConfiguration rootStream = getTestStream(null);
		CAddress rootOnlyState = getModelUtils().addressBuilder().buildIt(rootStream);
		CAddress baselineState = getModelUtils().addressUpdater(rootOnlyState).updateIt(rootStream);
		IConfiguration baseline = getTestBaseline(rootStream);
		IConfiguration childStream = getTestStream(baseline);
		CAddress updatedChildState = getModelUtils().addressUpdater(baselineState).updateIt(childStream);
		CAddress updatedRootState = getModelUtils().addressUpdater(baselineState).updateIt(rootStream);
		
		// The first state was already replaced in root before the baseline was taken, yet it is
		// reported as present in root and in the baseline.
		assertTrue(getService(IConfigurationAwareRepositoryItemService.class).
			isStateInConfiguration(rootOnlyState, rootStream));
		assertTrue(getService(IConfigurationAwareRepositoryItemService.class).
			isStateInConfiguration(rootOnlyState, baseline));
		// The child stream was created from the baseline, but the first state is reported as
		// absent there.
		assertFalse(getService(IConfigurationAwareRepositoryItemService.class).
			isStateInConfiguration(rootOnlyState, childStream));

		assertTrue(getService(IConfigurationAwareRepositoryItemService.class).
			isStateInConfiguration(baselineState, rootStream));
		assertTrue(getService(IConfigurationAwareRepositoryItemService.class).
			isStateInConfiguration(baselineState, baseline));
		assertTrue(getService(IConfigurationAwareRepositoryItemService.class).
			isStateInConfiguration(baselineState, childStream));

		assertFalse(getService(IConfigurationAwareRepositoryItemService.class).
			isStateInConfiguration(updatedChildState, rootStream));
		assertFalse(getService(IConfigurationAwareRepositoryItemService.class).
			isStateInConfiguration(updatedChildState, baseline));
		assertTrue(getService(IConfigurationAwareRepositoryItemService.class).
			isStateInConfiguration(updatedChildState, childStream));

		// The root's own later update must appear only in root, not in the earlier baseline or in
		// the child.
		assertTrue(getService(IConfigurationAwareRepositoryItemService.class).
			isStateInConfiguration(updatedRootState, rootStream));
		assertFalse(getService(IConfigurationAwareRepositoryItemService.class).
			isStateInConfiguration(updatedRootState, baseline));
		assertFalse(getService(IConfigurationAwareRepositoryItemService.class).
			isStateInConfiguration(updatedRootState, childStream));
	}
		
	/**
	 * Here state is the address's state field, not an item state. The address's state field is set
	 * to a random value, then to baselineState, after which a baseline is taken, and then to
	 * another random value in root. A query in the baseline for address state equal to
	 * baselineState must return exactly one row.
	 */
	public void testKeepRowBecauseOfBaseline() throws TeamRepositoryException {
		final String baselineState = UUID.generate().getUuidValue();
		IConfiguration root = getTestStream(null);
		// Each value is a fresh UUID string, so only the state held by the baseline carries
		// baselineState.
		CAddress addr = getModelUtils().addressBuilder().state(UUID.generate().getUuidValue()).buildIt(root);
		addr = getModelUtils().addressUpdater(addr).state(baselineState).updateIt(root);
		IConfiguration baseline = getTestBaseline(root);
		getModelUtils().addressUpdater(addr).state(UUID.generate().getUuidValue()).updateIt(root);
		
		// History for the item in the baseline is now:
		// 1. initial state of item created in root configuration
		// 2. suppressed state created and added to the baseline
		// 3. later state created in the root configuration, superceding the state in the baseline
		
		// When we query this item using the queryable name field, we expect to find the second
		// state, not the later/current state.  To ensure that this works properly, we must
		// make sure that the initial state is not deleted when the second state is created.

		BaseCAddressQueryModel.CAddressQueryModel m = BaseCAddressQueryModel.CAddressQueryModel.ROOT;
		// Built from the address query model, with one string parameter for the state field.
		IItemQuery q = (IItemQuery)IItemQuery.FACTORY.newInstance(m);
		q.filter(m.state()._eq(q.newStringArg()));
		// Runs the query in the given configuration and expects the stated number of rows; here
		// the baseline's row must still be in the query table.
		checkQueryResultCountInConfiguration(q, new Object[] {baselineState}, baseline, 1);
	}
	
	/**
	 * The state field goes from a random value to baselineState, and a baseline is taken. A child
	 * stream then changes it again. The query for baselineState must return one row both in the
	 * baseline and in root, since root was not updated after the baseline.
	 */
	public void testKeepRowBecauseOfInitialStateInStream() throws TeamRepositoryException {
		final String baselineState = UUID.generate().getUuidValue();
		IConfiguration root = getTestStream(null);
		CAddress addr = getModelUtils().addressBuilder().state(UUID.generate().getUuidValue()).buildIt(root);
		addr = getModelUtils().addressUpdater(addr).state(baselineState).updateIt(root);
		IConfiguration baseline = getTestBaseline(root);
		IConfiguration childStream = getTestStream(baseline);
		getModelUtils().addressUpdater(addr).state(UUID.generate().getUuidValue()).updateIt(childStream);

		// History for the item in the baseline is now:
		// 1. initial state of item created in root configuration
		// 2. initial state created in the child stream for the root configuration
		// 3. later state created in the child stream
		
		// When we query this item using the queryable name field, we expect to find the second
		// state, not the initial state or later state.  To ensure that this works properly, we must
		// make sure that the initial state is not deleted when the second state is created.

		BaseCAddressQueryModel.CAddressQueryModel m = BaseCAddressQueryModel.CAddressQueryModel.ROOT;
		IItemQuery q = (IItemQuery)IItemQuery.FACTORY.newInstance(m);
		q.filter(m.state()._eq(q.newStringArg()));
		// root still has baselineState as its current value, so it must also return one row.
		checkQueryResultCountInConfiguration(q, new Object[] {baselineState}, baseline, 1);
		checkQueryResultCountInConfiguration(q, new Object[] {baselineState}, root, 1);
	}
	
	/**
	 * The state field goes from a random value to baselineState in stream1, which is then
	 * baselined. The address is copied into stream2 and updated there. The query for baselineState
	 * must return one row in the baseline and one in stream1, because neither the copy nor
	 * stream2's update may remove that row.
	 */
	public void testKeepRowBecauseOfCopyToStream() throws TeamRepositoryException {
		final String baselineState = UUID.generate().getUuidValue();
		IConfiguration stream1 = getTestStream(null);
		IConfiguration stream2 = getTestStream((IConfiguration)null);
		CAddress addr = getModelUtils().addressBuilder().state(UUID.generate().getUuidValue()).buildIt(stream1);
		addr = getModelUtils().addressUpdater(addr).state(baselineState).updateIt(stream1);
		IConfiguration baseline = getTestBaseline(stream1);
		// The copy takes the state held by the baseline into stream2, and the update that follows
		// happens only in stream2.
		getService(IConfigurationManagementService.class).copyToStream(baseline, stream2, addr);
		getModelUtils().addressUpdater(addr).state(UUID.generate().getUuidValue()).updateIt(stream2);
		
		// History for the item in the baseline is now:
		// 1. initial state of item created in root configuration
		// 2. suppressed state created and added to the baseline
		// 3. A Version Insertion into the chain, copied into stream2
		// 4. later state created in the stream2 configuration, superceding the state in the baseline
		
		// When we query this item using the queryable name field, we expect to find the second
		// state, not the current or inited state.  To ensure that this works properly, we must
		// make sure that the initial state is not deleted when the later state is created.

		BaseCAddressQueryModel.CAddressQueryModel m = BaseCAddressQueryModel.CAddressQueryModel.ROOT;
		IItemQuery q = (IItemQuery)IItemQuery.FACTORY.newInstance(m);
		q.filter(m.state()._eq(q.newStringArg()));
		// Both stream1 and its baseline still have baselineState as their value.
		checkQueryResultCountInConfiguration(q, new Object[] {baselineState}, baseline, 1);
		checkQueryResultCountInConfiguration(q, new Object[] {baselineState}, stream1, 1);
	}
	
	/**
	 * An address gets three states in a single stream, with no baseline or copy holding the middle
	 * one. The queryable table must then contain no row for the middle state, unlike the three
	 * tests above where a baseline or a copy keeps it.
	 */
	public void testRowIsDeleted() throws TeamRepositoryException {
		IConfiguration stream = getTestStream(null);
		final CAddress addr = getModelUtils().addressBuilder().buildIt(stream);
		CAddress shouldBeRemoved = getModelUtils().addressUpdater(addr).updateIt(stream);
		getModelUtils().addressUpdater(shouldBeRemoved).updateIt(stream);
		
		// Only the middle state is checked; the first and last states are not examined here.
		verifyQueryableTableDoesNotContainState(shouldBeRemoved);
	}
	
	/**
	 * Counts rows in the address's queryable table whose stateId column equals the given state's
	 * id, and asserts the count is zero. The table and column names come from the model metadata
	 * provider for the test package, so no rewriting is needed.
	 */
	private void verifyQueryableTableDoesNotContainState(final CAddress shouldBeRemoved) throws TeamRepositoryException {
		IComponentMetadataProvider testModelMetadataProvider = 
			getService(IComponentMetadataProviderManagerService.class).getProviderForPackage("com.ibm.team.repository.tests.configaware");
		// The table map is found through the address model class, giving the table object that
		// supplies both the qualified table name and the column name.
		Table cAddressTable = 
			testModelMetadataProvider.getSchemaMap().getTableMap(ConfigawarePackage.eINSTANCE.getCAddress()).getTable();
		StringBuilder sb = new StringBuilder();
		// The state id is bound as a parameter; only the table and column names are written into
		// the SQL text.
		sb.append("select count(*)").append(" from ").append(cAddressTable.getQualifiedName()).
			append(" where ").append(cAddressTable.getColumnName("stateId")).append("=?");
		final String sql = sb.toString();
		IRepositoryRunnable<Integer> block = new IRepositoryRunnable<Integer>() {
			public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				try {
					PreparedStatement ps = ((IRdbRepositoryDataMediator)txMediator).getTxConnection().prepareStatement(sql);
					try {
						ps.setString(1, shouldBeRemoved.getStateId().getUuidValue());
						ResultSet rs = ps.executeQuery();
						try {
							assertTrue(rs.next());
							// The value is returned inside the try, and the finally blocks still
							// close the result set and then the statement.
							return rs.getInt(1);
						} finally {
							rs.close();
						}
					} finally {
						ps.close();
					}
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapException(e);
				}
			}
		};
		// runInTransaction returns the block's Integer, which is cast and unboxed here.
		int count = (Integer)getService(IInternalTransactionService.class).runInTransaction(true, block);
		assertEquals("State id "+shouldBeRemoved.getStateId().getUuidValue()+" was not removed", 0, count);
	}

	/**
	 * Saves a working copy of item with newData in whatever configuration is current and returns
	 * the saved item. The overloads that take a configuration argument are not part of this class.
	 */
	private ConfigurationAwareTestAuditable updateTestAuditable(ConfigurationAwareTestAuditable item, String newData) throws TeamRepositoryException {
		ConfigurationAwareTestAuditable wc = (ConfigurationAwareTestAuditable)item.getWorkingCopy();
		wc.setData(newData);
		return (ConfigurationAwareTestAuditable)getUnlockedRepoItemService().saveItem(wc);
	}
	
	/**
	 * Simple-item version: working copy, set the data, save, and return what was saved.
	 */
	private ConfigurationAwareTestSimpleItem updateTestSimpleItem(ConfigurationAwareTestSimpleItem item, String newData) throws TeamRepositoryException {
		ConfigurationAwareTestSimpleItem wc = (ConfigurationAwareTestSimpleItem)item.getWorkingCopy();
		wc.setData(newData);
		return (ConfigurationAwareTestSimpleItem)getUnlockedRepoItemService().saveItem(wc);
	}

	/**
	 * Sets config as the current configuration, runs the two-argument validation, and restores the
	 * previous configuration in finally, so a failed assertion does not leave the context changed.
	 */
	private ConfigurationAwareTestSimpleItem fetchAndValidateTestItem(ConfigurationAwareTestSimpleItemHandle simpleItemHandle, IConfiguration config, String expectedData) throws TeamRepositoryException {
		TeamServiceContext currentTSC = TeamServiceContext.getCurrent();
		IConfiguration oldConfiguration = currentTSC.getConfiguration();
		currentTSC.setConfiguration(config);
		try {
			return fetchAndValidateTestItem(simpleItemHandle, expectedData);
		} finally {
			// The old value is restored even if it was null.
			currentTSC.setConfiguration(oldConfiguration);
		}
	}
	
	/**
	 * Clears the transaction cache and then fetches the item twice with COMPLETE, asserting
	 * expectedData both times. The first fetch follows the cache clear, and the second repeats it,
	 * so both results must agree with the expected value.
	 */
	private ConfigurationAwareTestSimpleItem fetchAndValidateTestItem(ConfigurationAwareTestSimpleItemHandle simpleItemHandle, String expectedData) throws TeamRepositoryException {
		clearTxnCache();
		// The handle resolves in whatever configuration is current when this runs.
		ConfigurationAwareTestSimpleItem s = 
			(ConfigurationAwareTestSimpleItem)getRepoItemService().fetchItem(simpleItemHandle, IRepositoryItemService.COMPLETE);
		assertEquals(expectedData, s.getData());
		// A second identical fetch; a mismatch here and not in the first would show the two
		// fetches returning different data.
		s = 
			(ConfigurationAwareTestSimpleItem)getRepoItemService().fetchItem(simpleItemHandle, IRepositoryItemService.COMPLETE);
		assertEquals(expectedData, s.getData());
		return s;
	}
	
	/**
	 * Auditable version of the configuration swap, delegating to the two-argument validation and
	 * restoring the previous configuration in finally.
	 */
	private ConfigurationAwareTestAuditable fetchAndValidateTestItem(ConfigurationAwareTestAuditableHandle auditableHandle, IConfiguration config, String expectedData) throws TeamRepositoryException {
		TeamServiceContext currentTSC = TeamServiceContext.getCurrent();
		IConfiguration oldConfiguration = currentTSC.getConfiguration();
		currentTSC.setConfiguration(config);
		try {
			return fetchAndValidateTestItem(auditableHandle, expectedData);
		} finally {
			currentTSC.setConfiguration(oldConfiguration);
		}
	}

	/**
	 * Auditable version of the clear-then-fetch-twice check.
	 */
	private ConfigurationAwareTestAuditable fetchAndValidateTestItem(ConfigurationAwareTestAuditableHandle auditableHandle, String expectedData) throws TeamRepositoryException {
		clearTxnCache();
		ConfigurationAwareTestAuditable a = 
			(ConfigurationAwareTestAuditable)getRepoItemService().fetchItem(auditableHandle, IRepositoryItemService.COMPLETE);
		assertEquals(expectedData, a.getData());
		a = 
			(ConfigurationAwareTestAuditable)getRepoItemService().fetchItem(auditableHandle, IRepositoryItemService.COMPLETE);
		assertEquals(expectedData, a.getData());
		return a;
	}
	
	/**
	 * Runs a separate transaction whose only work is invalidating the cache of the mediator it
	 * gets; the cast assumes that mediator is an RdbRepositoryDataMediator.
	 */
	private void clearTxnCache() throws TeamRepositoryException {
		// false is passed here, as for the other blocks in this file that change state rather than
		// only read through SQL.
		getService(IInternalTransactionService.class).runInTransaction(false, new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				((RdbRepositoryDataMediator)txMediator).invalidateCache();
				return null;
			}
		});
	}
}
