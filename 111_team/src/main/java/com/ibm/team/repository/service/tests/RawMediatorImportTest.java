package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.common.model.UnmanagedItemHandle;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.dataaccess.FlushingMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.repository.service.internal.rdb.ConnectionRunnable;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.service.tests.generic.BasicItemGenerator;
import com.ibm.team.repository.service.tests.generic.IItemGenerator;
import com.ibm.team.repository.service.tests.utils.ModelUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public class RawMediatorImportTest extends AbstractRawMediatorServiceTest 
{
	public static Test suite() 
	{
		TestSuite suite = new TestSuite(RawMediatorImportTest.class.getCanonicalName());
		
		// The registry order is not relied on; the sort below makes the generated suite order
		// repeatable between runs.
		IItemType[] allTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
		
		// sort the types alphabetically so that tests run in alpha order too
		Arrays.sort(allTypes, new Comparator<IItemType>() {
			public int compare(IItemType o1, IItemType o2) {
				return o1.getName().compareTo(o2.getName());
			}
			
		});
		
		for (int i=0; i<allTypes.length; i++) {
			ItemType type = (ItemType) allTypes[i];
			EClass eClass = (EClass) type.getAdapter(EClass.class);
			String className = eClass.getInstanceClassName();
			// Only database-persistable types are tested, and types from the scm and filesystem
			// namespaces and configuration-aware types are left out; each kept type gets the tests
			// for exactly one of the auditable, simple or versionable kinds.
			if ( ( ItemUtil.isDBPersistable(eClass) ) &&
				  ( ! eClass.getEPackage().getNsURI().startsWith("com.ibm.team.scm") ) &&
				  ( ! eClass.getEPackage().getNsURI().startsWith("com.ibm.team.filesystem") ) &&
				  (! type.isConfigurationAware() ) ) {

				// Auditable is checked before simple, so a type reporting both gets only the four
				// auditable tests.
				if (type.isAuditable()) {
					Test t = new RawMediatorImportTest("testImportAuditableCurrentFirst",className,type);
					suite.addTest(t);
					
					 t = new RawMediatorImportTest("testImportAuditableCurrentFirst_deferredInTransaction",className,type);
					suite.addTest(t);

					t = new RawMediatorImportTest("testImportAuditableCurrentSecond",className,type);
					suite.addTest(t);						

					t = new RawMediatorImportTest("testImportAuditableCurrentSecond_deferredInTransaction",className,type);
					suite.addTest(t);							
				} else if (type.isSimple()) { 
					Test t = new RawMediatorImportTest("testImportSimpleItem",className,type);
					suite.addTest(t);						
				} else {
					Test t = new RawMediatorImportTest("testImportVersionable",className,type);
					suite.addTest(t);						
				}
			}
		}
		
  	return suite;
  }

	private final ItemType itemType;
	private final EClass eClass;
	private final String instanceClassName;
	private String testMethod;

	public RawMediatorImportTest(String testMethod, String className, IItemType itemType) {
		// The display name is "<testMethod> <instance class name>", so the one-argument
		// constructor can rebuild the fixture by splitting on the space; a test method name
		// containing a space would break that round trip.
		super(testMethod + " " + className);
		this.testMethod = testMethod;
		this.instanceClassName = className;
		this.itemType = (ItemType) itemType;		
		eClass = (EClass) this.itemType.getAdapter(EClass.class);
	}

	public RawMediatorImportTest(String name) {
		super(name);
		
		// Expects exactly the "<method> <class>" form built by the other constructor; a name
		// without a space throws ArrayIndexOutOfBoundsException on parts[1].
		String[] parts = name.split(" ");
		testMethod = parts[0];
		instanceClassName = parts[1];
		eClass = ModelUtils.instanceClassNameToEClass(instanceClassName);

		itemType = ItemUtil.itemTypeFor(eClass);
	}
	
	protected void setUp() throws Exception {	
		super.setUp();
		// The suite-level name carries the class name for reporting, but JUnit dispatches by name,
		// so it is reset to the bare method name before the test runs.
		super.setName(testMethod);
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	
	/**
	 * The first state comes from generateInitialState only while the generator is at its start;
	 * every later state is a successor, so the returned list is in generation order and index 0 is
	 * the oldest state.
	 */
	private ArrayList<Item> generateStates(IItemGenerator gen, int numStates) {
		ArrayList<Item> result = new ArrayList<Item>();
		Item item;
		for (int ndx = 0; ndx < numStates; ndx++) {
			if (gen.atStart()) {
				item = gen.generateInitialState();
			} else {
				item = gen.generateSuccessor();
			}
			result.add(item);
		}
		return result;
	}

	/* Test case 1
	// [1] import current state of branch2
	// [0] import intermediate state of branch1
	// create a new branch (not first)
	// [3] import current state of branch3 (which links to branch1
	// [2] import intermediate state of branch3
	// verify that item chooses branch3 state as the current
	*/
	public void testImportAuditableCurrentFirst() throws Exception
	{
		// create item with multiple states, multiple tuples, and multiple branches
		IItemGenerator generator = new BasicItemGenerator(itemType);
		AuditableHandle handle = (AuditableHandle) generator.getItemHandle();
		
		ArrayList<Item> itemStates = generateStates(generator, 4);
		ArrayList<Item> itemStatesImported = new ArrayList<Item>();
		
		Item item;
		Item currentState;
		
		// [1] import current state of branch2
		item = itemStates.get(1);
		currentState = item;
		importAuditableCurrent(item, true);
		
		itemStatesImported.add(item);
		
		readLatestAndVerify(handle, currentState);
		fetchAllStatesAndVerify(handle, itemStatesImported);
		
		// [0] import intermediate state of branch1
		item = itemStates.get(0);
		importItem(item, true);
		
		itemStatesImported.add(item);
		
		readLatestAndVerify(handle, currentState);
		fetchAllStatesAndVerify(handle, itemStatesImported);
		
		// [3] import current state of branch3 (which links to branch1
		item = itemStates.get(3);
		currentState = item;
		importNewAuditableCurrent(item, true); // new auditable
		
		itemStatesImported.add(item);
		
		readLatestAndVerify(handle, currentState);
		fetchAllStatesAndVerify(handle, itemStatesImported);
		
		// [2] import intermediate state of branch3
		item = itemStates.get(2);		
		importItem(item, true);
				
		itemStatesImported.add(item);
		
		readLatestAndVerify(handle, currentState);
		fetchAllStatesAndVerify(handle, itemStatesImported);
		
		// verify that item chooses branch3 state as the current

		ContributorHandle contributor = RepositoryFactory.eINSTANCE.createContributorHandle();
		// Deletion is done as the contributor running the test so the item is removed and the next
		// test for this type starts without it.
		contributor.setItemId(TeamServiceContext.getCurrent().getContributorUUID());
		delete(handle, true, contributor, true);
	}
	
	/* Test case 1
	// [1] import another current state of branch2 (in a deferred transaction, with disabled flush)
	// [0] import another intermediate state of branch1 (in a deferred transaction, with disabled flush)
	// create a new branch (not first)
	// [3] import current state of branch3 (which links to branch1) (in a deferred transaction, with enabled flush)
	// [2] import another intermediate state of branch3 (in a deferred transaction, with enabled flush)
	// verify that item chooses branch3 state as the current
	*/
	public void testImportAuditableCurrentFirst_deferredInTransaction() throws Exception
	{
		setAllowNestedTransactions(true);
		
		// create item with multiple states, multiple tuples, and multiple branches
		IItemGenerator generator = new BasicItemGenerator(itemType);
		final AuditableHandle handle = (AuditableHandle) generator.getItemHandle();
		
		final ArrayList<Item> itemStates = generateStates(generator, 4);
		final ArrayList<Item> itemStatesImported = new ArrayList<Item>();
		
		// A one-element array so the anonymous runnables can replace the expected current state
		// while the variable itself stays final.
		final Item[] currentState = new Item[1];
		
		IInternalTransactionService txService = getService(IInternalTransactionService.class);
		
		txService.runInTransaction(false, new ConnectionRunnable() {
			protected void run(Connection txConnection) throws TeamRepositoryException {
				try {
					// Flushing is disabled for the whole runnable so both imports are held
					// together in the same transaction; the finally block turns it back on even
					// when an import fails, so later code runs with flushing enabled.
					FlushingMediatorService.disableFlush();
					Item item;
					
					// [1] import another current state of branch
					item = itemStates.get(1);
					currentState[0] = item;
					// The first import in the transaction is expected to report the item as new;
					// the second import of the same item in the same transaction is expected to
					// report it as already imported.
					importAuditableCurrent(item, true, ItemImportStatus.ITEM_IS_NEW);					
					itemStatesImported.add(item);
					
					// [0] import another intermediate state of branch1
					item = itemStates.get(0);
					importItem(item, true, ItemImportStatus.ITEM_ALREADY_IMPORTED);
					itemStatesImported.add(item);								
				} catch (Exception e) {
					// Checked exceptions from the import helpers are wrapped because run may only
					// throw TeamRepositoryException.
					throw new TeamRepositoryException(e);
				} finally {
					FlushingMediatorService.enableFlush();
				}					
				
			}
		});
		
		// Verification runs after the transaction completes, so it checks the state as it stands
		// once the deferred imports have been written.
		readLatestAndVerify(handle, currentState[0]);
		fetchAllStatesAndVerify(handle, itemStatesImported);		
		
		// This second block goes through the deprecated ITransactionService without disabling
		// flush, so the same import sequence is also exercised with flushing enabled.
		@SuppressWarnings("deprecation")
		ITransactionService service = getService(ITransactionService.class);
		service.runInTransaction(false, new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException {
				try {
					Item item;
					// [3] import current state of branch3 (which links to branch1) 
					item = itemStates.get(3);
					currentState[0] = item;
					// By now the item already exists from the first transaction, so even this new
					// current state is expected to report ITEM_ALREADY_IMPORTED.
					importNewAuditableCurrent(item, true, ItemImportStatus.ITEM_ALREADY_IMPORTED);  // new in this tx, but already part of the current version
					itemStatesImported.add(item);
					
					// [2] import another intermediate state of branch3 (which links to branch1)
					item = itemStates.get(2);
					importItem(item, true, ItemImportStatus.ITEM_ALREADY_IMPORTED);
					itemStatesImported.add(item);
					return null;
				} catch (Exception e) {
					throw new TeamRepositoryException(e);
				}					
			}
		});
		
		readLatestAndVerify(handle, currentState[0]);
		fetchAllStatesAndVerify(handle, itemStatesImported);

		ContributorHandle contributor = RepositoryFactory.eINSTANCE.createContributorHandle();
		contributor.setItemId(TeamServiceContext.getCurrent().getContributorUUID());
		delete(handle, true, contributor, true);
	}
	

	
	/* Test case 1
	// [0] import intermediate state of branch1
	// [1] import current state of branch2
	// [2] import intermediate state of branch3
	// [3] import new (current) state of branch3
	// verify that our latest current imported state is returned for the item
	// verify that fetching all states returns all imported states
	// we don't duplicate states, but we might have imported two tuples with the same state id
	*/
	public void testImportAuditableCurrentSecond() throws Exception
	{
		// create item with multiple states, multiple tuples, and multiple branches
		IItemGenerator generator = new BasicItemGenerator(itemType);
		AuditableHandle handle = (AuditableHandle) generator.getItemHandle();
		
		ArrayList<Item> itemStates = generateStates(generator, 4);
		ArrayList<Item> itemStatesImported = new ArrayList<Item>();
		
		Item item;
		Item currentState = null;
		
		// [0] import a specific state of branch0
		item = itemStates.get(0);
		importItem(item, true);
				
		itemStatesImported.add(item);
		
		// currentState is still null here, since only an intermediate state has been imported and
		// no current state has been set yet.
		readLatestAndVerify(handle, currentState);
		// fetching all states not currently done, since skipping a version state is very complicated to
		// be able to track

		// [1] import current state of branch1
		item = itemStates.get(1);
		importAuditableCurrent(item, true);
		currentState = item;

		itemStatesImported.add(item);
		
		readLatestAndVerify(handle, currentState);
		fetchAllStatesAndVerify(handle, itemStatesImported);
		
		// [2] import intermediate state of branch1
		item = itemStates.get(2);
		importItem(item, true);
						
		itemStatesImported.add(item);
		
		readLatestAndVerify(handle, currentState);
		fetchAllStatesAndVerify(handle, itemStatesImported);	
		
		// [3] import current (last) state of branch1
		item = itemStates.get(3);
		// State 3 is imported through the new-auditable path and then becomes the expected latest
		// state, replacing state 1.
		importNewAuditableCurrent(item, true);
		currentState = item;

		itemStatesImported.add(item);

		readLatestAndVerify(handle, currentState);
		fetchAllStatesAndVerify(handle, itemStatesImported);	
		
		// read individual states of all items, starting at the largest (last) importedState index, and go back
		readAndVerifyStates(itemStatesImported);
		
		// read individual parts of the latest state of the item
		readStatePartial(handle, itemStatesImported);

		ContributorHandle contributor = RepositoryFactory.eINSTANCE.createContributorHandle();
		contributor.setItemId(TeamServiceContext.getCurrent().getContributorUUID());
		delete(handle, true, contributor, true);
	}
	

	/* Test case 2
	// [0] import intermediate state of branch1 (in a deferred transaction, with disabled flush)
	// [1] import current state of branch2 (in a deferred transaction, with disabled flush)
	// [2] import another intermediate state of branch1 (in a deferred transaction, with disabled flush)
	// [3] import another current state of branch 2 (in a deferred transaction, with disabled flush)
	// verify that item chooses branch2 state as the current
	// verify that fetching all states returns all imported states
	// we don't duplicate states, but we might have imported two tuples with the same state id
	*/
	public void testImportAuditableCurrentSecond_deferredInTransaction() throws Exception
	{
		setAllowNestedTransactions(true);

		// create item with multiple states, multiple tuples, and multiple branches
		IItemGenerator generator = new BasicItemGenerator(itemType);
		final AuditableHandle handle = (AuditableHandle) generator.getItemHandle();
		
		final ArrayList<Item> itemStates = generateStates(generator, 4);
		final ArrayList<Item> itemStatesImported = new ArrayList<Item>();
		
		final Item[] currentState = new Item[1];
		
		IInternalTransactionService txService = getService(IInternalTransactionService.class);		
		txService.runInTransaction(false, new ConnectionRunnable() {
			protected void run(Connection txConnection) throws TeamRepositoryException {
				try {
					FlushingMediatorService.disableFlush();
					Item item;
					
					// [0] import another intermediate state of branch1
					item = itemStates.get(0);
					// Only the very first import of the item is expected to be ITEM_IS_NEW; every
					// later import in this test, including those in the second transaction,
					// expects ITEM_ALREADY_IMPORTED.
					importItem(item, true, ItemImportStatus.ITEM_IS_NEW);
					itemStatesImported.add(item);										

					// [1] import current state of branch2
					item = itemStates.get(1);
					importAuditableCurrent(item, true, ItemImportStatus.ITEM_ALREADY_IMPORTED);
					currentState[0] = item;
					itemStatesImported.add(item);							
				} catch (Exception e) {
					throw new TeamRepositoryException(e);
				} finally {
					FlushingMediatorService.enableFlush();
				}					
				
			}
		});
		
		readLatestAndVerify(handle, currentState[0]);
		fetchAllStatesAndVerify(handle, itemStatesImported);

		// A second, separate transaction with flushing disabled again, so the item created by the
		// first transaction must be recognised as already imported.
		txService.runInTransaction(false, new ConnectionRunnable() {
			protected void run(Connection txConnection) throws TeamRepositoryException {
				try {
					FlushingMediatorService.disableFlush();
					Item item;
					
					// [2] import another intermediate state of branch1
					item = itemStates.get(2);
					importItem(item, true, ItemImportStatus.ITEM_ALREADY_IMPORTED);					
					itemStatesImported.add(item);
															
					// [3] import current state of branch2
					item = itemStates.get(3);
					importNewAuditableCurrent(item, true, ItemImportStatus.ITEM_ALREADY_IMPORTED);					
					currentState[0] = item;
					itemStatesImported.add(item);							
				} catch (Exception e) {
					throw new TeamRepositoryException(e);
				} finally {
					FlushingMediatorService.enableFlush();
				}					
				
			}
		});
		
		readLatestAndVerify(handle, currentState[0]);
		fetchAllStatesAndVerify(handle, itemStatesImported);		

		// read individual states of all items, starting at the largest (last) importedState index, and go back
		readAndVerifyStates(itemStatesImported);
		
		// read individual parts of the latest state of the item
		readStatePartial(handle, itemStatesImported);

		ContributorHandle contributor = RepositoryFactory.eINSTANCE.createContributorHandle();
		contributor.setItemId(TeamServiceContext.getCurrent().getContributorUUID());
		delete(handle, true, contributor, true);
	}
	

	public void testImportSimpleItem() throws Exception
	{
		// create item with multiple states, multiple tuples, and multiple branches
		IItemGenerator generator = new BasicItemGenerator(itemType);
		SimpleItemHandle handle = (SimpleItemHandle) generator.getItemHandle();
		
		// Three states are generated; since reading a simple item returns only its latest state,
		// each import is checked with readLatestAndVerify alone.
		ArrayList<Item> itemStates = generateStates(generator, 3);

		// for each state, import that state
		Iterator<Item> iter = itemStates.iterator();
		while (iter.hasNext()) {
			Item item = iter.next();
			importItem(item, true);
					
			// don't need to call readAndVerify since read is same as fetchAll for simple item types
			
			readLatestAndVerify(handle, item);
		}

		ContributorHandle contributor = RepositoryFactory.eINSTANCE.createContributorHandle();
		contributor.setItemId(TeamServiceContext.getCurrent().getContributorUUID());
		delete(handle, true, contributor, true);
	}

	public void testImportVersionable() throws Exception
	{
		// create item with multiple states, multiple tuples, and multiple branches
		IItemGenerator generator = new BasicItemGenerator(itemType);
		UnmanagedItemHandle handle = (UnmanagedItemHandle) generator.getItemHandle();
		
		ArrayList<Item> itemStates = generateStates(generator, 3);
		ArrayList<Item> itemStatesImported = new ArrayList<Item>();
		
		// we can import versionable states in any order and our track and fetch logic should handle it
		// randomize these for each test run
		Collections.shuffle(itemStates);

		// for each state, import that state
		Iterator<Item> iter = itemStates.iterator();
		while (iter.hasNext()) {
			Item item = iter.next();
			importItem(item, true);
					
			itemStatesImported.add(item);
			
			// After each import, fetching all states must return exactly the states imported so
			// far, whatever order they arrived in.
			fetchAllStatesAndVerify(handle, itemStatesImported);
		}
		
		// read individual states of all items, starting at the largest (last) importedState index, and go back
		readAndVerifyStates(itemStatesImported);
		
		// read individual parts of the latest state of the item
		readStatePartial(handle, itemStatesImported);

		ContributorHandle contributor = RepositoryFactory.eINSTANCE.createContributorHandle();
		contributor.setItemId(TeamServiceContext.getCurrent().getContributorUUID());
		delete(handle, true, contributor, true);
	}
	
	/**
	 * Every import helper hands the base class a persistent copy rather than the generated state,
	 * so the original in itemStates stays unchanged and can later be compared against what the
	 * repository returns.
	 */
	private void importAuditableCurrent(Item item, boolean expectSuccess) throws Exception {
		Auditable copy = (Auditable) ItemEmfUtils.copyPersistent((EObject) item);
		super.importAuditableCurrent(copy, expectSuccess);
	}
	
	private void importAuditableCurrent(Item item, boolean expectSuccess, ItemImportStatus expectedImportStatus) throws Exception {
		Auditable copy = (Auditable) ItemEmfUtils.copyPersistent((EObject) item);
		super.importAuditableCurrent(copy, expectSuccess, expectedImportStatus);
	}
	
	private void importNewAuditableCurrent(Item item, boolean expectSuccess) throws Exception {
		Auditable copy = (Auditable) ItemEmfUtils.copyPersistent((EObject) item);
		super.importNewAuditableCurrent(copy, expectSuccess);
	}
	
	private void importNewAuditableCurrent(Item item, boolean expectSuccess, ItemImportStatus expectedImportStatus) throws Exception {
		Auditable copy = (Auditable) ItemEmfUtils.copyPersistent((EObject) item);
		super.importNewAuditableCurrent(copy, expectSuccess, expectedImportStatus);
	}

	protected void importItem(Item item, boolean expectSuccess) throws Exception {
		Item copy = (Item) ItemEmfUtils.copyPersistent((EObject) item);
		super.importItem(copy, expectSuccess);
	}
	
	protected void importItem(Item item, boolean expectSuccess, ItemImportStatus expectedImportStatus) throws Exception {
		Item copy = (Item) ItemEmfUtils.copyPersistent((EObject) item);
		super.importItem(copy, expectSuccess, expectedImportStatus);
	}
}
