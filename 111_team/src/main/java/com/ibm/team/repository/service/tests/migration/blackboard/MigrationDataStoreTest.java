/*
 * Exercises the migration blackboard store through its public interface and its internal view,
 * against the repository services that the base test class supplies. Most tests follow the same
 * pattern: build a handle, item or property set, store it, read it back with the matching fetch
 * call, and assert that item ids, state ids and property values survive the round trip. Null
 * arguments are expected to raise IllegalArgumentException, and lookups of keys that were never
 * stored are expected to raise ItemNotFoundException. The deferred-item tests save working copies
 * through the contributor service, so that one item has several states, and the content test
 * writes a temporary tar file that the store reads content from.
 */
package com.ibm.team.repository.service.tests.migration.blackboard;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.content.util.tar.TarOutputStream;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.internal.tests.LogAttachment;
import com.ibm.team.repository.internal.tests.LogProblem;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IMigrationDataStore;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardFactory;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItem;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import com.ibm.team.repository.migration.internal.export.ExportedAuditable;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.migration.internal.impl.TarFileContentLocator;
import com.ibm.team.repository.migration.internal.service.IInternalMigrationDataStore;
import com.ibm.team.repository.migration.internal.util.FileUtil;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.tests.common.IProblem;
import com.ibm.team.repository.tests.common.IReport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Suppresses warnings about the many literal strings used as keys, property names and messages.
 */
@SuppressWarnings("nls")
public class MigrationDataStoreTest extends AbstractRepositoryServiceTest {
	
	/**
	 * These bytes are written into the tar entry, hashed for the content checksum, and used for
	 * the content length, so all three describe the same data. The text is plain ASCII, so its 25
	 * characters encode to 25 bytes under an ASCII-compatible default charset.
	 */
	private static final String CONTENT_TEXT = "A snippet of content text";

	/**
	 * Public store API, used for replacements, unknown items and properties, deferred storage and
	 * arbitrary properties.
	 */
	private IMigrationDataStore dataStore;
	/**
	 * Internal view of the same store, used for calls the public interface lacks: deferred-state
	 * queries, deleted items, the content locator, and clearing all replacements.
	 */
	private IInternalMigrationDataStore internalDataStore;
	/**
	 * Used to save working copies, which gives a contributor further states, and to delete
	 * contributors that tests create.
	 */
	private IContributorService contributorService;
	
	/**
	 * Named-test constructor; the name is passed on to the base test class.
	 */
	public MigrationDataStoreTest(String name) {
		super(name);
	}

	/**
	 * Runs before each test, so every test starts with freshly looked-up services in the three
	 * fields.
	 */
	protected void setUp() throws Exception {
		// Called first because the service lookups below go through the base class.
		super.setUp();
		dataStore = getService(IMigrationDataStore.class);
		internalDataStore = getService(IInternalMigrationDataStore.class);
		contributorService = getService(IContributorService.class);
	}

	/**
	 * A replacement maps a dynamic handle (namespace URI, type name, item id, state id) to a real
	 * item. Once a handle has a replacement, a different one may not be stored under it.
	 */
	public void testStoreAndFetchReplacement() throws TeamRepositoryException {
		final UUID itemId = UUID.generate();
		final UUID stateId = UUID.generate();
		// The namespace and type name are arbitrary strings and need not name a real item type.
		// The random ids keep this handle distinct from handles in other tests.
		IDynamicItemHandle handle = BlackboardFactory.eINSTANCE.createDynamicItemHandle("nsuri", "typename", itemId.getUuidValue(), stateId.getUuidValue());
		// The contributor exists only in memory and is never saved. The test only compares item
		// ids after the fetch.
		IContributor contrib = (IContributor) IContributor.ITEM_TYPE.createItem();
		dataStore.storeReplacement(handle, contrib);
		IItemHandle replacement = dataStore.fetchReplacement(handle);
		// Compares item ids, because the fetch returns a handle rather than the stored contributor
		// object.
		assertEquals("replacement saved", contrib.getItemId(), replacement.getItemId());
		
		// Storing the same replacement again is allowed, a different one is not.
		dataStore.storeReplacement(handle, contrib);
		// A second new contributor has its own item id, so storing it under the same handle counts
		// as a change and must throw TeamRepositoryException.
		IContributor contrib2 = (IContributor) IContributor.ITEM_TYPE.createItem();
		try {
			dataStore.storeReplacement(handle, contrib2);
			fail("should not be able to update the replacement");
		} catch(TeamRepositoryException e) {
		}
		
		// Fetched replacement for unknown handle.
		IDynamicItemHandle unknownHandle = BlackboardFactory.eINSTANCE.createDynamicItemHandle("unknown-nsuri", "unknown-typeName",
				UUID.generate().getUuidValue(), UUID.generate().getUuidValue());
		// This handle's ids were never stored, so the lookup is expected to throw rather than
		// return null.
		try {
			dataStore.fetchReplacement(unknownHandle);
			fail("should throw ItemNotFoundException");
		} catch(ItemNotFoundException e) {
		}
		
		// Invalid input cases.
		try {
			// A null replacement is rejected before anything is stored.
			dataStore.storeReplacement(handle, null);
			fail("cannot store a null replacement");
		} catch(IllegalArgumentException e) {
		}
		
		try {
			// The fetched handle serves as a non-null replacement here, so that only the null
			// dynamic handle can trigger the argument check.
			dataStore.storeReplacement(null, replacement);
			fail("cannot store a null replacement");
		} catch(IllegalArgumentException e) {
		}
		
		try {
			// A null handle is rejected by the fetch as well.
			dataStore.fetchReplacement(null);
			fail("cannot fetch a null replacement");
		} catch(IllegalArgumentException e) {
		}
	}
	
	/**
	 * Unlike storeReplacement, storeNewReplacement refuses any second store for the same handle,
	 * even with the same contributor.
	 */
	public void testStoreAndFetchNewReplacement() throws TeamRepositoryException {
		final UUID itemId = UUID.generate();
		// Fresh ids keep this handle separate from the one in the previous test.
		final UUID stateId = UUID.generate();
		IDynamicItemHandle handle = BlackboardFactory.eINSTANCE.createDynamicItemHandle("nsuri", "typename", itemId.getUuidValue(), stateId.getUuidValue());
		IContributor contrib = (IContributor) IContributor.ITEM_TYPE.createItem();
		dataStore.storeNewReplacement(handle, contrib);
		try {
			// Same handle and same contributor as the call above, yet it is still expected to
			// fail. Any exception type is accepted.
			dataStore.storeNewReplacement(handle, contrib);
			fail("Should have thrown an exception trying to save the replacement");
		} catch (Exception e) {
		}
		// The failed second store must leave the first mapping in place.
		IItemHandle replacement = dataStore.fetchReplacement(handle);
		assertEquals("replacement saved", contrib.getItemId(), replacement.getItemId());
		
		// Fetched replacement for unknown handle.
		IDynamicItemHandle unknownHandle = BlackboardFactory.eINSTANCE.createDynamicItemHandle("unknown-nsuri", "unknown-typeName",
				UUID.generate().getUuidValue(), UUID.generate().getUuidValue());
		try {
			// A handle that was never stored still gives ItemNotFoundException with this storage
			// path.
			dataStore.fetchReplacement(unknownHandle);
			fail("should throw ItemNotFoundException");
		} catch(ItemNotFoundException e) {
		}
		
		// Invalid input cases.
		try {
			// Null argument checks for storeNewReplacement mirror those for storeReplacement.
			dataStore.storeNewReplacement(handle, null);
			fail("cannot store a null replacement");
		} catch(IllegalArgumentException e) {
		}
		try {
			dataStore.storeNewReplacement(null, replacement);
			fail("cannot store a null replacement");
		} catch(IllegalArgumentException e) {
		}
		try {
			// Checks that fetching with a null handle is rejected.
			dataStore.fetchReplacement(null);
			fail("cannot fetch a null replacement");
		} catch(IllegalArgumentException e) {
		}
		// Fetching again shows that the rejected calls above did not disturb the stored mapping.
		replacement = dataStore.fetchReplacement(handle);
		assertEquals("replacement saved", contrib.getItemId(), replacement.getItemId());
		// Clears every replacement mapping in the store, not just this test's, so the fetch after
		// it must find nothing.
		internalDataStore.removeAllReplacementItems();
		try {
			// The same handle that resolved just before now has no replacement.
			replacement = dataStore.fetchReplacement(handle);
			fail("should throw ItemNotFoundException");
		} catch(ItemNotFoundException e) {
		}
	}
	
	/**
	 * An unknown item is stored as a dynamic item with loose string properties. It is fetched by a
	 * handle built from namespace, type name, item id and state id.
	 */
	public void testStoreAndFetchUnknownItem() throws TeamRepositoryException {
		try {
			// Null store and fetch arguments are checked before any data is set up.
			dataStore.storeUnknownItem(null);
			fail("Should not store a null unknown item");
		} catch(IllegalArgumentException e) {
		}
		
		try {
			dataStore.fetchUnknownItem(null);
			fail("Should not fetch a null unknown item");
		} catch(IllegalArgumentException e) {
		}
		
		// The cast to the implementation class gives access to setStateId. The fetch handle below
		// is built from this state id, so it must be set.
		Contributor contrib = (Contributor) IContributor.ITEM_TYPE.createItem();
		contrib.setStateId(UUID.generate());
		
		// Store a dynamic item.
		DynamicItem handle = BlackboardFactory.eINSTANCE.createDynamicItem(contrib);
		handle.setString("testprop", "testvalue");
		// Null property values must be stored too, and read back as null.
		handle.setString("nullprop", null);
		// Stored as the string "true" but read back through getBoolean, so the test expects the
		// string to be converted when read.
		handle.setString("booleanprop", String.valueOf(true));
		// Null set through setString is expected to read back as null through getUUID as well.
		handle.setString("nulluuidprop", null);
		dataStore.storeUnknownItem(handle);
		
		// Check that it was actually stored.
		String nsURI = contrib.getItemType().getNamespaceURI();
		String typeName = contrib.getItemType().getName();
		// getUuidValue turns each UUID into the string form that the factory method accepts.
		IDynamicItemHandle handleToFetch = BlackboardFactory.eINSTANCE.createDynamicItemHandle(nsURI, typeName, 
				contrib.getItemId().getUuidValue(), contrib.getStateId().getUuidValue());
		IDynamicItem fetchedItem = dataStore.fetchUnknownItem(handleToFetch);
		assertNotNull("fetched item", fetchedItem);
		assertEquals("fetched itemId", handle.getItemId(), fetchedItem.getItemId());
		assertEquals("fetched stateId", handle.getStateId(), fetchedItem.getStateId());
		// The string property must survive the round trip unchanged.
		assertEquals("testprop", "testvalue", fetchedItem.getString("testprop"));
		assertEquals("fetched booleanprop", null, fetchedItem.getString("nullprop"));
		// The string "true" must come back as the boolean true.
		assertEquals("fetched booleanprop", true, fetchedItem.getBoolean("booleanprop"));
		assertEquals("fetched booleanprop", null, fetchedItem.getUUID("nulluuidprop"));
		
		// Fetch an unknown item that was never stored.
		DynamicItemHandle dynamicItemHandle = BlackboardFactory.eINSTANCE.createDynamicItemHandle();
		dynamicItemHandle.setNamespaceURI("test");
		dynamicItemHandle.setTypeName("test");
		dynamicItemHandle.setItemId(UUID.generate());
		dynamicItemHandle.setStateId(UUID.generate());
		try {
			dataStore.fetchUnknownItem(dynamicItemHandle);
			fail("cannot fetch an invalid unknown item");
		} catch(ItemNotFoundException e) {
		}
	}
	
	/**
	 * Stores two states of one contributor as deferred, the first as not current and the second as
	 * current. It then checks the order and current flags of the states read back.
	 */
	public void testFetchDeferredItemStates() throws TeamRepositoryException {
		IContributor savedContrib = getNewContrib();
		// The false flag marks this first state as not current. No unknown properties are
		// attached.
		dataStore.storeDeferredItem(savedContrib, false, null);
		
		// Editing a working copy and saving it yields a second state of the same item with a new
		// state id.
		IContributor workingCopyContrib = (IContributor) savedContrib.getWorkingCopy();
		// A random email address only ensures the working copy differs, so the save produces a new
		// state.
		workingCopyContrib.setEmailAddress(UUID.generate().getUuidValue());
		IContributor savedContrib2 = contributorService.saveContributor(workingCopyContrib);
		
		// The second state is stored with the current flag set.
		dataStore.storeDeferredItem(savedContrib2, true, null);
		
		// Although queried with the first state, the call returns every deferred state of the
		// item, with the current state expected first and the older one second.
		IItemHandle[] deferredItems = internalDataStore.fetchDeferredItemStates(savedContrib);
		assertNotNull("Deferred items must not be null", deferredItems);
		assertTrue("Must have 2 deferred item states", deferredItems.length == 2);
		assertTrue("Current Deferred item must be first state", deferredItems[0].getStateId().equals(savedContrib2.getStateId()));
		assertTrue("Current Deferred item must not be last", deferredItems[1].getStateId().equals(savedContrib.getStateId()));
		
		// Fetching by the first returned handle yields the exported form of the current state.
		ExportedItem exportedItem = internalDataStore.fetchDeferredItemState(deferredItems[0]);		
		assertNotNull("Deferred item state must not be null", exportedItem);
		assertNotNull("Deferred item state must not be null", exportedItem.getItem());				
		// The cast relies on a contributor's deferred state being exported as an auditable, which
		// carries the current flag.
		ExportedAuditable auditable = (ExportedAuditable) exportedItem;
		assertTrue("Current deferred item must be the first state", auditable.isCurrent());
		
		// The second handle yields the older state, which was stored with the current flag false.
		exportedItem = internalDataStore.fetchDeferredItemState(deferredItems[1]);		
		assertNotNull("Deferred item state must not be null", exportedItem);
		assertNotNull("Deferred item state must not be null", exportedItem.getItem());				
		auditable = (ExportedAuditable) exportedItem;
		assertFalse("Current deferred item must not be the last state", auditable.isCurrent());
	}
	
	/**
	 * deferredItemExists looks an item up by its item id, while deferredItemStateExists also needs
	 * the matching state.
	 */
	public void testDeferredItemExists() throws TeamRepositoryException {
		IContributor savedContrib = getNewContrib();
		dataStore.storeDeferredItem(savedContrib, false, null);
		
		// After one stored state the item is known.
		boolean deferredItemExists = internalDataStore.deferredItemExists(savedContrib);
		assertTrue("Deferred item does not exists", deferredItemExists);
		
		IContributor workingCopyContributor = (IContributor) savedContrib.getWorkingCopy();
		workingCopyContributor.setEmailAddress(UUID.generate().getUuidValue());
		
		IContributor savedContrib2 = contributorService.saveContributor(workingCopyContributor);
		dataStore.storeDeferredItem(savedContrib2, true, null);
		
		// The second state's own state id is also found.
		deferredItemExists = internalDataStore.deferredItemStateExists(savedContrib2);
		assertTrue("Deferred item does not exists", deferredItemExists);
		
		// Asking with the second state still finds the item, because both states share one item
		// id.
		deferredItemExists = internalDataStore.deferredItemExists(savedContrib2);
		assertTrue("Deferred item does not exists", deferredItemExists);		
	}
	
	/**
	 * Each state stored must be found by its own state id, while a contributor that was never
	 * deferred must not be found.
	 */
	public void testDeferredItemStateExists() throws TeamRepositoryException {
		IContributor savedContrib = getNewContrib();
		dataStore.storeDeferredItem(savedContrib, false, null);
		
		boolean deferredItemExists = internalDataStore.deferredItemStateExists(savedContrib);
		assertTrue("Deferred item does not exists", deferredItemExists);
		
		IContributor workingCopyContributor = (IContributor) savedContrib.getWorkingCopy();
		workingCopyContributor.setEmailAddress(UUID.generate().getUuidValue());
		
		IContributor savedContrib2 = contributorService.saveContributor(workingCopyContributor);
		dataStore.storeDeferredItem(savedContrib2, true, null);
		
		deferredItemExists = internalDataStore.deferredItemStateExists(savedContrib2);
		assertTrue("Deferred item does not exists", deferredItemExists);
		
		// A third state, made the same way from the second one.
		workingCopyContributor = (IContributor) savedContrib2.getWorkingCopy();
		workingCopyContributor.setEmailAddress(UUID.generate().getUuidValue());
		IContributor savedContrib3 = contributorService.saveContributor(workingCopyContributor);
		
		dataStore.storeDeferredItem(savedContrib3, true, null);
		
		deferredItemExists = internalDataStore.deferredItemStateExists(savedContrib3);
		assertTrue("Deferred item does not exists", deferredItemExists);
		
		// A new contributor that was never passed to storeDeferredItem must report false.
		IContributor savedContrib4 = getNewContrib();			
		deferredItemExists = internalDataStore.deferredItemStateExists(savedContrib4);
		assertFalse("Deferred item must not be present in the blackboard", deferredItemExists);			
	}
	
	/**
	 * Stores one current state, then checks that fetching by the saved contributor returns an item
	 * with the same item id and state id.
	 */
	public void testFetchDeferredItem() throws TeamRepositoryException {
		IContributor savedContrib = getNewContrib();
		// The true flag marks this state as current, which the isCurrent assertion below depends
		// on.
		dataStore.storeDeferredItem(savedContrib, true, null);
		
		ExportedItem exportedItem = internalDataStore.fetchDeferredItemState(savedContrib);
		// The exported wrapper holds the stored item, which is compared by id to the original.
		IItem deferredItem = (IItem)exportedItem.getItem();
		assertEquals("deferred itemid", savedContrib.getItemId(), deferredItem.getItemId());
		assertEquals("deferred stateid", savedContrib.getStateId(), deferredItem.getStateId());
				
		assertEquals("current", true, ((ExportedAuditable)exportedItem).isCurrent());
		
		
		try {
			// A handle with random item and state ids that were never deferred, so the fetch must
			// throw ItemNotFoundException.
			IContributorHandle unknownHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
				UUID.generate(), UUID.generate());
			internalDataStore.fetchDeferredItemState(unknownHandle);
			fail("should throw ItemNotFoundException");
		} catch(ItemNotFoundException e) {
		}
		
		// Removes the contributor this test created. The null check below does not depend on it.
		contributorService.deleteContributor(savedContrib);
		
		try {
			// A null handle is rejected with IllegalArgumentException.
			internalDataStore.fetchDeferredItemState(null);
			fail("cannot retrieve a null deferred item");
		} catch(IllegalArgumentException e) {
		}
	}
	
	/**
	 * A problem item is used because its attachments can carry content. The test sets up content
	 * in a temporary tar file, stores the problem as deferred, and reads its contents back through
	 * the internal store.
	 */
	public void testFetchDeferredItemWithContent() throws Exception {
		//We will be shoving most of the stuff into a Problem item as the problem item can have 
		//child attachments with contents
		IProblem problem = (IProblem)IProblem.ITEM_TYPE.createItem();		
		((LogProblem)problem).setStateId(UUID.generate());
		((LogProblem)problem).setWorkingCopy(false);
				
		// Adds one report so the stored problem has a child with a text and a date.
		IReport report = TestsFactory.eINSTANCE.createLogReport();
		report.setSymptoms("1stSave");
		report.setDate(new Date());
		problem.addReport(report);
		
		// This attachment is the child that receives the content, and its name and description are
		// checked at the end.
		LogAttachment attch = TestsFactory.eINSTANCE.createLogAttachment();
		String name = "Test Content";
		String desc = "A simple string of bytes";
		attch.setName(name);
		attch.setDescription(desc);
		
		problem.getAttachments().add(attch);		
		
		// Content metadata whose length and checksum are derived from CONTENT_TEXT. The content id
		// also names the tar entry, which is how the content is found.
		Content content = RepositoryFactory.eINSTANCE.createContent();
		content.setCharacterEncoding("us-ascii");
		content.setContentId(UUID.generate());
		content.setContentLength(CONTENT_TEXT.length());
		content.setContentType("text/plain");
		// Hashes the same bytes that the tar entry receives, so the checksum matches the stored
		// data.
		HashCode contentTextHashCode = HashCode.createHashCode(new ByteArrayInputStream(CONTENT_TEXT.getBytes()));
		content.setChecksum(contentTextHashCode.getValue());
		
		//Simulate a tar file with contents
		File file = File.createTempFile("test", ".tar");
		// The tar entry must be written and the archive closed before the locator below reads from
		// it.
		addContentToTestTarFile(file, content.getContentId().getUuidValue());
		attch.setContent(content);
		
		//Set the tar file as the blackboard contents
		internalDataStore.setBlackboardContentLocator(new TarFileContentLocator(file.getAbsolutePath()));
		
		//Let's store this in the blackboard as well as a deferred item
		dataStore.storeDeferredItem(problem, true, null);
		
		//Now issue a fetchDeferred
		ExportedItem exportedItem = internalDataStore.fetchDeferredItemState(problem);
		// The deferred copy of the problem, not the in-memory original, is the object whose
		// contents are read next.
		IProblem deferredProblem = (IProblem)exportedItem.getItem();
		
		//Now lets transfer the contents in the deferred service
		internalDataStore.readDeferredItemContents(deferredProblem);
		
		//Let's check the attachment of the deferred problem
		attch = (LogAttachment) deferredProblem.getAttachments().get(0);		
		assertEquals(name, attch.getName());
		assertEquals(desc, attch.getDescription());
	}
	
	/**
	 * Writes a one-entry tar archive whose entry holds CONTENT_TEXT under the path that the
	 * content locator is expected to look up.
	 */
	private void addContentToTestTarFile(File file, String contentId) throws IOException {	
		TarOutputStream tarOutputStream = new TarOutputStream(file);
		
		ByteArrayInputStream inputStream = new ByteArrayInputStream(CONTENT_TEXT.getBytes());
		try {
			// The entry path is core/Content/ followed by the content id and .bin. For an id value
			// X the entry is core/Content/X.bin.
			FileUtil.addTarEntry(tarOutputStream, new StringBuilder("core/Content/").append(contentId).append(".bin").toString(), inputStream);
		} finally {
			// The byte stream is closed in finally, even when adding the entry fails.
			inputStream.close();
		}
		// Closing the tar stream completes the archive on disk so it can be read afterwards.
		tarOutputStream.close();
	}
	
	/**
	 * Unknown properties can go in as the third argument of storeDeferredItem and are read back
	 * per item through the internal store.
	 */
	public void testFetchUnknownProperties() throws TeamRepositoryException {
		IContributor savedContrib = getNewContrib();
		
		UnknownProperties extraProperties = BlackboardFactory.eINSTANCE.createUnknownProperties();
		extraProperties.setString("testprop", "testvalue");
		dataStore.storeDeferredItem(savedContrib, false, extraProperties);
		
		// Looks the properties up with the same contributor that was deferred.
		IUnknownProperties unknownProperties = internalDataStore.fetchDeferredUnknownProperties(savedContrib);		
		assertEquals("dynamicProp", "testvalue", unknownProperties.getString("testprop"));		
	}
	
	/**
	 * Stores unknown properties for an item directly, without deferring it, and removes the
	 * contributor in finally even when an assertion fails.
	 */
	public void testStoreUnknownProperties() throws TeamRepositoryException {
		IContributor savedContrib = getNewContrib();
		
		try {
			UnknownProperties extraProperties = BlackboardFactory.eINSTANCE.createUnknownProperties();
			extraProperties.setString("testprop", "testvalue");
			dataStore.storeUnknownProperties(savedContrib, extraProperties);
			
			IUnknownProperties unknownProperties = dataStore.fetchUnknownProperties(savedContrib);		
			assertEquals("dynamicProp", "testvalue", unknownProperties.getString("testprop"));
		} finally {
			contributorService.deleteContributor(savedContrib);
		}		
	}
	
	/**
	 * The query returns deferred contributors from any test, so the loop searches for this item id
	 * rather than asserting a count.
	 */
	public void testFetchDeferredDynamicItemsByType() throws Exception {
		IContributor savedContrib = getNewContrib();
		try {
			dataStore.storeDeferredItem(savedContrib, false, null);
			
			IItemHandle[] deferredHandles = internalDataStore.fetchDeferredItemsForType(IContributor.ITEM_TYPE);
			boolean containsDeferredItem = false;
			for (IItemHandle handle : deferredHandles) {
				// Matches on item id only, because any state of the item would count.
				if (handle.getItemId().equals(savedContrib.getItemId()))
					containsDeferredItem = true;
			}
			assertTrue("Item was deferred", containsDeferredItem);
		} finally
		{
			contributorService.deleteContributor(savedContrib);
		}
	}
	
	/**
	 * A deleted item is recorded by dynamic handle, but the check is done by item id alone.
	 */
	public void testStoreAndFetchDeletedItems() throws Exception {
		IDynamicItemHandle handle = BlackboardFactory.eINSTANCE.createDynamicItemHandle("test.nsuri", "test.type",
				UUID.generate().getUuidValue(), UUID.generate().getUuidValue());
		internalDataStore.storeDeletedItem(handle);
		// Only the item id is passed, so the state id in the handle plays no part in the check.
		boolean containsDeletedItem = dataStore.isItemDeleted(handle.getItemId());
		assertTrue("The deleted item must be present in deleted items table", containsDeletedItem);
		
		try {
			// Null handle and null item id are both rejected with IllegalArgumentException.
			internalDataStore.storeDeletedItem(null);
			fail("Must not be able to store a null handle");
		} catch(IllegalArgumentException e) {
		}
		
		try {
			dataStore.isItemDeleted(null);
			fail("Must not be able to check a null UUID");
		} catch(IllegalArgumentException e) {
		}		
	}
	
	/**
	 * Arbitrary properties are stored under a string key, and storing again under the same key
	 * replaces them. Each block checks a different kind of value: booleans, strings, UUIDs,
	 * timestamps, longs, item handles and dynamic handles, single and in lists.
	 */
	public void testStoreAndFetchArbitraryProperties() throws Exception {		
		// The factory method is used under the name it has.
		IArbitraryProperties arbitraryProperties = IArbitraryProperties.FACTORY.createArtitraryProperties();
		arbitraryProperties.setBoolean("booleanProp", true);
		// A null UUID must read back as null.
		arbitraryProperties.setUUID("uuidProp", null);
		arbitraryProperties.setString("stringProp", "Test");
		
		// A random suffix makes the key unique, for example repository.test1 followed by a new
		// UUID, so repeated runs do not find or change entries from earlier runs.
		String key = new StringBuilder("repository.test1").append(UUID.generate()).toString();
		
		//The following call should go in the Blackboard
		dataStore.storeArbitraryProperties(key, arbitraryProperties);
		
		//Let's now fetch the arbitrary properties
		IArbitraryProperties fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key);
		
		assertNotNull("Fetched Arbitrary properties must not be null", fetchedArbitraryProperties);
		assertEquals("Boolean prop must be true", true, fetchedArbitraryProperties.getBoolean("booleanProp"));
		assertEquals(null, fetchedArbitraryProperties.getUUID("uuidProp"));
		assertEquals("Test", fetchedArbitraryProperties.getString("stringProp"));
		
		try {
			// The fixed key without a suffix is safe here, because the null value is expected to
			// be rejected before anything is stored.
			dataStore.storeArbitraryProperties("repository.test1", null);
			fail("Must have thrown a illegal arg exception");
		} catch(IllegalArgumentException e) {
				
		}
		
		try {
			// A null key is rejected with IllegalArgumentException.
			dataStore.storeArbitraryProperties(null, arbitraryProperties);
			fail("Must have thrown a illegal arg exception");
		} catch(IllegalArgumentException e) {
			
		}
		
		String key2 = new StringBuilder("repository.test2").append(UUID.generate()).toString();
		
		arbitraryProperties = IArbitraryProperties.FACTORY.createArtitraryProperties();
		arbitraryProperties.setBoolean("booleanProp", false);
		// An item handle with a null state id, which must read back with the same item id and a
		// null state id.
		IItemHandle handle = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);

		arbitraryProperties.setReferencedItem("itemRefProp", handle);
		
		//The following call should go in the Blackboard
		dataStore.storeArbitraryProperties(key2, arbitraryProperties);

		//Let's read it back
		fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key2);	
		
		assertNotNull("Fetched Arbitrary properties must not be null", fetchedArbitraryProperties);
		assertEquals("Boolean prop must be false", false, fetchedArbitraryProperties.getBoolean("booleanProp"));
		IItemHandle fetchedHandle = fetchedArbitraryProperties.getReferencedItem("itemRefProp");
		assertEquals(handle.getItemId(), fetchedHandle.getItemId());
		assertEquals(null, fetchedHandle.getStateId());
		
		//Now lets override the property
		arbitraryProperties.setBoolean("booleanProp", true);
		arbitraryProperties.setUUID("uuidProp", UUID.generate());
		
		//The following call should update the property in the Blackboard
		dataStore.storeArbitraryProperties(key2, arbitraryProperties);

		//Let's read it back
		fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key2);	
		
		assertNotNull("Fetched Arbitrary properties must not be null", fetchedArbitraryProperties);
		// The boolean read back must now be true, showing that the second store replaced the
		// first.
		assertEquals("Boolean prop must be false", true, fetchedArbitraryProperties.getBoolean("booleanProp"));
		// The newly set UUID must come back equal.
		assertEquals(arbitraryProperties.getUUID("uuidProp"), fetchedArbitraryProperties.getUUID("uuidProp"));
		fetchedHandle = fetchedArbitraryProperties.getReferencedItem("itemRefProp");
		// The item reference from the first store must still be present after the update.
		assertEquals(handle.getItemId(), fetchedHandle.getItemId());
		assertEquals(null, fetchedHandle.getStateId());
		
		String key3 = new StringBuilder("repository.test3").append(UUID.generate()).toString();
		
		arbitraryProperties = IArbitraryProperties.FACTORY.createArtitraryProperties();
		arbitraryProperties.setBoolean("booleanProp", false);
		// The timestamp is compared with equals, so it must round-trip with its exact value.
		arbitraryProperties.setTimestamp("timestampProp", new Timestamp(System.currentTimeMillis()));
		// 10 is stored as a long and compared against the long literal 10l.
		arbitraryProperties.setLong("longProp", 10);
		
		dataStore.storeArbitraryProperties(key3, arbitraryProperties);
		
		fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key3);
		
		assertNotNull("Fetched Arbitrary properties must not be null", fetchedArbitraryProperties);
		assertEquals("Boolean prop must be false", false, fetchedArbitraryProperties.getBoolean("booleanProp"));
		assertEquals(arbitraryProperties.getTimestamp("timestampProp"), fetchedArbitraryProperties.getTimestamp("timestampProp"));
		assertEquals(10l, fetchedArbitraryProperties.getLong("longProp"));		
		
		String key4 = new StringBuilder("repository.test4").append(UUID.generate()).toString();
		
		arbitraryProperties = IArbitraryProperties.FACTORY.createArtitraryProperties();
		// A list of two handles, one without and one with a state id. The order and null state id
		// must survive.
		handle = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		IItemHandle handle2 = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), UUID.generate());
		List<IItemHandle> handles = new ArrayList<IItemHandle>();
		handles.add(handle);
		handles.add(handle2);

		arbitraryProperties.setReferencedItems("itemRefs", handles);
		
		//The following call should go in the Blackboard
		dataStore.storeArbitraryProperties(key4, arbitraryProperties);

		//Let's read it back
		fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key4);	
		
		assertNotNull("Fetched Arbitrary properties must not be null", fetchedArbitraryProperties);
		List<IItemHandle> fetchedHandles = fetchedArbitraryProperties.getReferencedItems("itemRefs");
		assertNotNull(fetchedHandles);
		assertEquals(2, fetchedHandles.size());
		// Index 0 must be the handle without a state id, and index 1 the one with both ids.
		assertEquals(handle.getItemId(), fetchedHandles.get(0).getItemId());
		assertNull(fetchedHandles.get(0).getStateId());
		assertEquals(handle2.getItemId(), fetchedHandles.get(1).getItemId());
		assertEquals(handle2.getStateId(), fetchedHandles.get(1).getStateId());
		
		String key5 = new StringBuilder("repository.test5").append(UUID.generate()).toString();
		
		arbitraryProperties = IArbitraryProperties.FACTORY.createArtitraryProperties();
		arbitraryProperties.setBoolean("booleanProp", false);
		// A dynamic reference with a null state id. Its namespace, type name and item id must all
		// be kept.
		IDynamicItemHandle dynamicItemHandle = BlackboardFactory.eINSTANCE.createDynamicItemHandle(
				"com.ibm.team.repository", "Contributor", UUID.generate().getUuidValue(), null); 

		// Dynamic references keep namespace URI and type name, which plain item handles do not
		// carry.
		arbitraryProperties.setDynamicReferencedItem("itemRefProp", dynamicItemHandle);

		//The following call should go in the Blackboard
		dataStore.storeArbitraryProperties(key5, arbitraryProperties);

		//Let's read it back
		fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key5);		

		assertNotNull("Fetched Arbitrary properties must not be null", fetchedArbitraryProperties);
		assertEquals("Boolean prop must be false", false, fetchedArbitraryProperties.getBoolean("booleanProp"));
		IDynamicItemHandle fetchedDynamicItemHandle = fetchedArbitraryProperties.getDynamicReferencedItem("itemRefProp");
		assertEquals(dynamicItemHandle.getItemId(), fetchedDynamicItemHandle.getItemId());
		assertNull(fetchedDynamicItemHandle.getStateId());
		assertEquals(dynamicItemHandle.getNamespaceURI(), fetchedDynamicItemHandle.getNamespaceURI());
		assertEquals(dynamicItemHandle.getTypeName(), fetchedDynamicItemHandle.getTypeName());
		
		String key6 = new StringBuilder("repository.test6").append(UUID.generate()).toString();
		
		arbitraryProperties = IArbitraryProperties.FACTORY.createArtitraryProperties();
		dynamicItemHandle = BlackboardFactory.eINSTANCE.createDynamicItemHandle(
				"com.ibm.team.repository", "Contributor", UUID.generate().getUuidValue(), null);
		// The second dynamic handle has a different type name and a state id, so the list check
		// covers both shapes.
		IDynamicItemHandle dynamicHandle2 = BlackboardFactory.eINSTANCE.createDynamicItemHandle(
				"com.ibm.team.repository", "Role", UUID.generate().getUuidValue(), UUID.generate().getUuidValue());
		List<IDynamicItemHandle> dynamicHandles = new ArrayList<IDynamicItemHandle>(2);
		dynamicHandles.add(dynamicItemHandle);
		dynamicHandles.add(dynamicHandle2);

		// Stores both dynamic handles as one list property, whose order is checked below.
		arbitraryProperties.setDynamicReferencedItems("itemRefs", dynamicHandles);
		
		//The following call should go in the Blackboard
		dataStore.storeArbitraryProperties(key6, arbitraryProperties);

		//Let's read it back
		fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key6);	
		
		assertNotNull("Fetched Arbitrary properties must not be null", fetchedArbitraryProperties);
		List<IDynamicItemHandle> fetchedDynamicHandles = fetchedArbitraryProperties.getDynamicReferencedItems("itemRefs");
		assertNotNull(fetchedDynamicHandles);
		assertEquals(2, fetchedDynamicHandles.size());
		assertEquals("com.ibm.team.repository", fetchedDynamicHandles.get(0).getNamespaceURI());
		assertEquals("Contributor", fetchedDynamicHandles.get(0).getTypeName());
		assertEquals(dynamicItemHandle.getItemId(), fetchedDynamicHandles.get(0).getItemId());
		assertNull(fetchedDynamicHandles.get(0).getStateId());
		assertEquals("com.ibm.team.repository", fetchedDynamicHandles.get(1).getNamespaceURI());
		assertEquals("Role", fetchedDynamicHandles.get(1).getTypeName());
		assertEquals(dynamicHandle2.getItemId(), fetchedDynamicHandles.get(1).getItemId());
		assertEquals(dynamicHandle2.getStateId(), fetchedDynamicHandles.get(1).getStateId());
		
		// A fresh suffix gives a key that was never stored, so the fetch must throw
		// ItemNotFoundException.
		String key7 = new StringBuilder("repository.test5").append(UUID.generate()).toString();
		
		try {
			fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key7);
			fail("Should have thrown a ItemNotFound exception");
		} catch (ItemNotFoundException e) {
			
		}
		
	}

	/**
	 * Same round trips as the previous test, but through storeNewArbitraryProperties, which must
	 * refuse a second store under an existing key instead of replacing the values.
	 */
	public void testStoreAndFetchNewArbitraryProperties() throws Exception {
		IArbitraryProperties arbitraryProperties = IArbitraryProperties.FACTORY.createArtitraryProperties();
		arbitraryProperties.setBoolean("booleanProp", true);
		arbitraryProperties.setUUID("uuidProp", null);
		arbitraryProperties.setString("stringProp", "Test");
		
		String key = new StringBuilder("repository.test1").append(UUID.generate()).toString();
		
		//The following call should go in the Blackboard
		dataStore.storeNewArbitraryProperties(key, arbitraryProperties);
		
		//Let's now fetch the arbitrary properties
		IArbitraryProperties fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key);
		
		assertNotNull("Fetched Arbitrary properties must not be null", fetchedArbitraryProperties);
		assertEquals("Boolean prop must be true", true, fetchedArbitraryProperties.getBoolean("booleanProp"));
		assertEquals(null, fetchedArbitraryProperties.getUUID("uuidProp"));
		assertEquals("Test", fetchedArbitraryProperties.getString("stringProp"));
		
		try {
			// Null value and null key must still be rejected with IllegalArgumentException.
			dataStore.storeNewArbitraryProperties("repository.test1", null);
			fail("Must have thrown a illegal arg exception");
		} catch(IllegalArgumentException e) {
				
		}
		
		try {
			dataStore.storeNewArbitraryProperties(null, arbitraryProperties);
			fail("Must have thrown a illegal arg exception");
		} catch(IllegalArgumentException e) {
			
		}
		
		String key2 = new StringBuilder("repository.test2").append(UUID.generate()).toString();
		
		arbitraryProperties = IArbitraryProperties.FACTORY.createArtitraryProperties();
		arbitraryProperties.setBoolean("booleanProp", false);
		IItemHandle handle = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);

		arbitraryProperties.setReferencedItem("itemRefProp", handle);
		
		//The following call should go in the Blackboard
		dataStore.storeNewArbitraryProperties(key2, arbitraryProperties);

		//Let's read it back
		fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key2);	
		
		assertNotNull("Fetched Arbitrary properties must not be null", fetchedArbitraryProperties);
		assertEquals("Boolean prop must be false", false, fetchedArbitraryProperties.getBoolean("booleanProp"));
		IItemHandle fetchedHandle = fetchedArbitraryProperties.getReferencedItem("itemRefProp");
		assertEquals(handle.getItemId(), fetchedHandle.getItemId());
		assertEquals(null, fetchedHandle.getStateId());
		
		//Now lets override the property
		arbitraryProperties.setBoolean("booleanProp", true);
		arbitraryProperties.setUUID("uuidProp", UUID.generate());
		
		//Storing new properties under an existing key must fail
		try {
			// Any exception counts as the expected refusal, and the fetch below is not repeated
			// after it.
			dataStore.storeNewArbitraryProperties(key2, arbitraryProperties);
			fail("Should not be able to store the same arbitrary properties");
		} catch(Exception e) {
			
		}

		
		String key3 = new StringBuilder("repository.test3").append(UUID.generate()).toString();
		
		arbitraryProperties = IArbitraryProperties.FACTORY.createArtitraryProperties();
		arbitraryProperties.setBoolean("booleanProp", false);
		arbitraryProperties.setTimestamp("timestampProp", new Timestamp(System.currentTimeMillis()));
		arbitraryProperties.setLong("longProp", 10);
		
		// Each following block uses its own fresh key, so every storeNewArbitraryProperties call
		// here is a first store.
		dataStore.storeNewArbitraryProperties(key3, arbitraryProperties);
		
		fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key3);
		
		assertNotNull("Fetched Arbitrary properties must not be null", fetchedArbitraryProperties);
		assertEquals("Boolean prop must be false", false, fetchedArbitraryProperties.getBoolean("booleanProp"));
		// The timestamp stored through the new-only path must come back equal, as with the replace
		// path.
		assertEquals(arbitraryProperties.getTimestamp("timestampProp"), fetchedArbitraryProperties.getTimestamp("timestampProp"));
		assertEquals(10l, fetchedArbitraryProperties.getLong("longProp"));		
		
		String key4 = new StringBuilder("repository.test4").append(UUID.generate()).toString();
		
		arbitraryProperties = IArbitraryProperties.FACTORY.createArtitraryProperties();
		handle = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		IItemHandle handle2 = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), UUID.generate());
		List<IItemHandle> handles = new ArrayList<IItemHandle>();
		handles.add(handle);
		handles.add(handle2);

		// The referenced-item list stored through the new-only path must keep its order and its
		// null state id.
		arbitraryProperties.setReferencedItems("itemRefs", handles);
		
		//The following call should go in the Blackboard
		dataStore.storeNewArbitraryProperties(key4, arbitraryProperties);

		//Let's read it back
		fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key4);	
		
		assertNotNull("Fetched Arbitrary properties must not be null", fetchedArbitraryProperties);
		List<IItemHandle> fetchedHandles = fetchedArbitraryProperties.getReferencedItems("itemRefs");
		assertNotNull(fetchedHandles);
		assertEquals(2, fetchedHandles.size());
		assertEquals(handle.getItemId(), fetchedHandles.get(0).getItemId());
		assertNull(fetchedHandles.get(0).getStateId());
		assertEquals(handle2.getItemId(), fetchedHandles.get(1).getItemId());
		assertEquals(handle2.getStateId(), fetchedHandles.get(1).getStateId());
		
		String key5 = new StringBuilder("repository.test5").append(UUID.generate()).toString();
		
		arbitraryProperties = IArbitraryProperties.FACTORY.createArtitraryProperties();
		arbitraryProperties.setBoolean("booleanProp", false);
		IDynamicItemHandle dynamicItemHandle = BlackboardFactory.eINSTANCE.createDynamicItemHandle(
				"com.ibm.team.repository", "Contributor", UUID.generate().getUuidValue(), null); 

		// A single dynamic reference, whose namespace and type name are compared below.
		arbitraryProperties.setDynamicReferencedItem("itemRefProp", dynamicItemHandle);

		//The following call should go in the Blackboard
		dataStore.storeNewArbitraryProperties(key5, arbitraryProperties);

		//Let's read it back
		fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key5);		

		assertNotNull("Fetched Arbitrary properties must not be null", fetchedArbitraryProperties);
		assertEquals("Boolean prop must be false", false, fetchedArbitraryProperties.getBoolean("booleanProp"));
		IDynamicItemHandle fetchedDynamicItemHandle = fetchedArbitraryProperties.getDynamicReferencedItem("itemRefProp");
		assertEquals(dynamicItemHandle.getItemId(), fetchedDynamicItemHandle.getItemId());
		assertNull(fetchedDynamicItemHandle.getStateId());
		assertEquals(dynamicItemHandle.getNamespaceURI(), fetchedDynamicItemHandle.getNamespaceURI());
		assertEquals(dynamicItemHandle.getTypeName(), fetchedDynamicItemHandle.getTypeName());
		
		String key6 = new StringBuilder("repository.test6").append(UUID.generate()).toString();
		
		arbitraryProperties = IArbitraryProperties.FACTORY.createArtitraryProperties();
		dynamicItemHandle = BlackboardFactory.eINSTANCE.createDynamicItemHandle(
				"com.ibm.team.repository", "Contributor", UUID.generate().getUuidValue(), null);
		IDynamicItemHandle dynamicHandle2 = BlackboardFactory.eINSTANCE.createDynamicItemHandle(
				"com.ibm.team.repository", "Role", UUID.generate().getUuidValue(), UUID.generate().getUuidValue());
		List<IDynamicItemHandle> dynamicHandles = new ArrayList<IDynamicItemHandle>(2);
		dynamicHandles.add(dynamicItemHandle);
		dynamicHandles.add(dynamicHandle2);

		// The two-element dynamic list, checked element by element below.
		arbitraryProperties.setDynamicReferencedItems("itemRefs", dynamicHandles);
		
		//The following call should go in the Blackboard
		dataStore.storeNewArbitraryProperties(key6, arbitraryProperties);

		//Let's read it back
		fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key6);	
		
		assertNotNull("Fetched Arbitrary properties must not be null", fetchedArbitraryProperties);
		List<IDynamicItemHandle> fetchedDynamicHandles = fetchedArbitraryProperties.getDynamicReferencedItems("itemRefs");
		assertNotNull(fetchedDynamicHandles);
		assertEquals(2, fetchedDynamicHandles.size());
		assertEquals("com.ibm.team.repository", fetchedDynamicHandles.get(0).getNamespaceURI());
		assertEquals("Contributor", fetchedDynamicHandles.get(0).getTypeName());
		assertEquals(dynamicItemHandle.getItemId(), fetchedDynamicHandles.get(0).getItemId());
		assertNull(fetchedDynamicHandles.get(0).getStateId());
		assertEquals("com.ibm.team.repository", fetchedDynamicHandles.get(1).getNamespaceURI());
		assertEquals("Role", fetchedDynamicHandles.get(1).getTypeName());
		assertEquals(dynamicHandle2.getItemId(), fetchedDynamicHandles.get(1).getItemId());
		assertEquals(dynamicHandle2.getStateId(), fetchedDynamicHandles.get(1).getStateId());
		
		// A fresh suffix gives a key that was never stored, so the fetch must throw
		// ItemNotFoundException.
		String key7 = new StringBuilder("repository.test5").append(UUID.generate()).toString();
		
		try {
			fetchedArbitraryProperties = dataStore.fetchArbitraryProperties(key7);
			fail("Should have thrown a ItemNotFound exception");
		} catch (ItemNotFoundException e) {
			
		}
		
	}


}
