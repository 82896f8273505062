/*
 * Runs read checks against the mediator service that handles one item type, with one test instance
 * for each chosen type and read scenario. Each scenario writes a generated initial state, then in
 * a loop reads and checks the stored states and writes a generated successor as an update of the
 * previous state. Reads cover single states, several states at once, partial states restricted to
 * subsets of features, and the latest state. setUp fetches the service for the test's EClass. The
 * local writeNew records each new item so tearDown can delete it afterwards.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.service.tests.generic.BasicItemGenerator;
import com.ibm.team.repository.service.tests.generic.IItemGenerator;
import com.ibm.team.repository.service.tests.utils.ModelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class MediatorServiceReadTests extends AbstractRawMediatorServiceTest {
	
	/**
	 * Each scenario loop runs three times and reads before it writes: on the first pass it checks
	 * [s0], then writes s1; on the second it checks [s0, s1]; on the third [s0, s1, s2]. The last
	 * successor, s3, is written but never read.
	 */
	private static final int NUM_STATES = 3;
	private final ItemType itemType;
	private final EClass eClass;
	private final String instanceClassName;
	protected IMediatorService service;
	private String testMethod;
	/**
	 * Filled only by the local writeNew when a write is expected to succeed; tearDown deletes
	 * these items.
	 */
	private final List<ItemHandle> itemsToDelete = new ArrayList<ItemHandle>();

	/**
	 * Builds seven tests for each item type that passes the filter. The two scenarios named
	 * testReadMultipleCurrents* are not added.
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite(MediatorServiceReadTests.class.getCanonicalName());
		
		final IItemType[] allTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
		// Sorting by name gives the suite the same test order on every run, whatever order the
		// registry returns.
		Arrays.sort(allTypes, new Comparator<IItemType>() {
			public int compare(IItemType o1, IItemType o2) {
				return o1.getName().compareTo(o2.getName());
			};
		});
		
		for (int i=0; i<allTypes.length; i++) {
			ItemType type = (ItemType)allTypes[i];
			EClass eClass = (EClass)type.getAdapter(EClass.class);
			String className = eClass.getInstanceClassName();
			// A type is kept only if it can be persisted to the database, its package namespace
			// URI does not start with either excluded prefix, and it is not configuration aware.
			if (ItemUtil.isDBPersistable(eClass)
					&& !eClass.getEPackage().getNsURI().startsWith("com.ibm.team.scm")
					&& !eClass.getEPackage().getNsURI().startsWith("com.ibm.team.filesystem")
					&& !type.isConfigurationAware())
			{
				// The test name and the instance class name are passed separately; the constructor
				// joins them with a space.
				Test t = new MediatorServiceReadTests("testReadState", className, type);
				suite.addTest(t);
				t = new MediatorServiceReadTests("testReadStatePartial", className, type);
				suite.addTest(t);
				t = new MediatorServiceReadTests("testReadMultipleStates", className, type);
				suite.addTest(t);
				t = new MediatorServiceReadTests("testReadMultipleStatesPartial", className, type);
				suite.addTest(t);
				t = new MediatorServiceReadTests("testReadAllStatesPartial", className, type);
				suite.addTest(t);
				t = new MediatorServiceReadTests("testReadCurrent", className, type);
				suite.addTest(t);
				t = new MediatorServiceReadTests("testReadCurrentPartial", className, type);
				suite.addTest(t);
			}
		}
		
		return suite;
	}

	// from suite
	public MediatorServiceReadTests(String testMethod, String className, IItemType itemType) {
		// The name "testMethod className" keeps reports for the same method on different types
		// apart. setUp later sets the name back to the bare method name.
		super(testMethod + " " + className);
		this.itemType = (ItemType)itemType;
		this.eClass = (EClass)itemType.getAdapter(EClass.class);
		this.instanceClassName = className;
		this.testMethod = testMethod;
	}
	
	// from text runner
	public MediatorServiceReadTests(String name) {
		super(name);
		// The name must contain a space, as in "testReadState com.example.Foo". Without one,
		// parts[1] throws ArrayIndexOutOfBoundsException.
		String[] parts = name.split(" ");
		this.testMethod = parts[0];
		this.instanceClassName = parts[1];
		this.eClass = ModelUtils.instanceClassNameToEClass(instanceClassName);
	    itemType = ItemUtil.itemTypeFor(this.eClass);
	}

	protected void setUp() throws Exception {
		super.setUp();
		// A JUnit 3 TestCase finds the method to run by reflection from getName(), so the combined
		// "method class" name from the constructor is replaced by the bare method name before the
		// test runs.
		super.setName(testMethod);
		// Every helper call in the tests goes through this service, so a type with no mediator
		// fails here instead of partway through a scenario.
		service = getService(IComponentMetadataProviderManagerService.class).getMediatorService(eClass);
		assertNotNull("Unable to find service for class " + eClass.getName(), service);
	}
	
	protected void tearDown() throws Exception {
		if (!itemsToDelete.isEmpty()) {
			ContributorHandle contributor = RepositoryFactory.eINSTANCE.createContributorHandle();
			// The items are deleted on behalf of the contributor of the current service context.
			contributor.setItemId(TeamServiceContext.getCurrent().getContributorUUID());
			delete(itemsToDelete, true, contributor, false);
		}
		super.tearDown();
	}

	public void testReadState() throws Exception {
		IItemGenerator generator = new BasicItemGenerator(itemType);
		List<Item> allStates = new ArrayList<Item>();
		Item item = generator.generateInitialState();
		writeNew(item, true);
		Item currentState = item;
		allStates.add(currentState);
		for (int i=1; i<=NUM_STATES; i++) {
			readAndVerifyStates(allStates);
			item = generator.generateSuccessor();
			update(currentState, item, true);
			currentState = item;
			// If is simple prune allStates
			if (itemType.isSimple()) {
				// For simple item types only the newest state is kept, so later reads check just
				// that state and not earlier ones.
				allStates.clear();
			}
			allStates.add(currentState);
		}
	}

	public void testReadStatePartial() throws Exception {
		IItemGenerator generator = new BasicItemGenerator(itemType);
		// The handle uses the generator's item id, so it refers to the item that the generated
		// states are written for.
		ItemHandle itemHandle = (ItemHandle)itemType.createItemHandle(generator.getItemId(), null);
		List<Item> allStates = new ArrayList<Item>();
		Item item = generator.generateInitialState();
		writeNew(item, true);
		Item currentState = item;
		allStates.add(currentState);
		for (int i=1; i<=NUM_STATES; i++) {
			// The class is looked up again from the handle on each pass, not taken from the eClass
			// field.
			EClass clazz = itemClassFor(itemHandle);
			List<EStructuralFeature> allFeatures = getAllAttributes(clazz);
			// Each state is read five times, each time restricted to a different feature set: all
			// attributes, single-valued features, many-valued features, and the odd and even
			// subsets.
			readAndVerifyStatesPartial(itemHandle, allFeatures, allStates);
			List<EStructuralFeature> singleValuedFeatures = getAllSingleValuedFeatures(clazz);
			readAndVerifyStatesPartial(itemHandle, singleValuedFeatures, allStates);
			List<EStructuralFeature> manyValuedFeatures = getAllManyValuedFeatures(clazz);
			readAndVerifyStatesPartial(itemHandle, manyValuedFeatures, allStates);
			List<EStructuralFeature> oddFeatures = getOddFeatures(clazz);
			readAndVerifyStatesPartial(itemHandle, oddFeatures, allStates);
			List<EStructuralFeature> evenFeatures = getEvenFeatures(clazz);
			readAndVerifyStatesPartial(itemHandle, evenFeatures, allStates);
			// allStates may be pruned here
			item = generator.generateSuccessor();
			update(currentState, item, true);
			currentState = item;
			// If is simple prune allStates
			if (itemType.isSimple()) {
				allStates.clear();
			}
			allStates.add(currentState);
		}
	}

	public void testReadAllStatesPartial() throws Exception {
		IItemGenerator generator = new BasicItemGenerator(itemType);
		ItemHandle itemHandle = (ItemHandle)itemType.createItemHandle(generator.getItemId(), null);
		List<Item> allStates = new ArrayList<Item>();
		Item item = generator.generateInitialState();
		writeNew(item, true);
		Item currentState = item;
		allStates.add(currentState);
		for (int i=1; i<=NUM_STATES; i++) {
			EClass clazz = itemClassFor(itemHandle);
			List<EStructuralFeature> allFeatures = getAllAttributes(clazz);
			readAndVerifyStatesPartial(itemHandle, allFeatures, allStates);
			List<EStructuralFeature> singleValuedFeatures = getAllSingleValuedFeatures(clazz);
			readAndVerifyStatesPartial(itemHandle, singleValuedFeatures, allStates);
			List<EStructuralFeature> manyValuedFeatures = getAllManyValuedFeatures(clazz);
			readAndVerifyStatesPartial(itemHandle, manyValuedFeatures, allStates);
			List<EStructuralFeature> oddFeatures = getOddFeatures(clazz);
			readAndVerifyStatesPartial(itemHandle, oddFeatures, allStates);
			List<EStructuralFeature> evenFeatures = getEvenFeatures(clazz);
			readAndVerifyStatesPartial(itemHandle, evenFeatures, allStates);
			// allStates may be pruned here
			item = generator.generateSuccessor();
			update(currentState, item, true);
			currentState = item;
			// If is simple prune allStates
			if (itemType.isSimple()) {
				allStates.clear();
			}
			allStates.add(currentState);
		}
	}

	/**
	 * Reads all known states together in one request, while testReadState checks them through
	 * readAndVerifyStates.
	 */
	public void testReadMultipleStates() throws Exception {
		IItemGenerator generator = new BasicItemGenerator(itemType);
		ArrayList<Item> allStates = new ArrayList<Item>();
		Item currentState = null;
		Item item = generator.generateInitialState();
		writeNew(item, true);
		currentState = item;
		allStates.add(currentState);
		for (int i=1; i<=NUM_STATES; i++) {
			readMultipleStatesAndVerify(allStates);
			item = generator.generateSuccessor();
			update(currentState, item, true);
			currentState = item;
			// If is simple prune allStates
			if (itemType.isSimple()) {
				allStates.clear();
			}
			allStates.add(currentState);
		}
	}
	
	public void testReadMultipleStatesPartial() throws Exception {
		IItemGenerator generator = new BasicItemGenerator(itemType);
		ArrayList<Item> allStates = new ArrayList<Item>();
		Item currentState = null;
		Item item = generator.generateInitialState();
		writeNew(item, true);
		currentState = item;
		allStates.add(currentState);
		for (int i=1; i<=NUM_STATES; i++) {
			// This scenario takes its feature lists from the eClass field of the test, not from a
			// class looked up through a handle.
			List<EStructuralFeature> allFeatures = getAllAttributes(eClass);
			readMultipleStatesPartialAndVerify(allStates, allFeatures);
			List<EStructuralFeature> singleValuedFeatures = getAllSingleValuedFeatures(eClass);
			readMultipleStatesPartialAndVerify(allStates, singleValuedFeatures);
			List<EStructuralFeature> manyValuedFeatures = getAllManyValuedFeatures(eClass);
			readMultipleStatesPartialAndVerify(allStates, manyValuedFeatures);
			List<EStructuralFeature> oddFeatures = getOddFeatures(eClass);
			readMultipleStatesPartialAndVerify(allStates, oddFeatures);
			List<EStructuralFeature> evenFeatures = getEvenFeatures(eClass);
			readMultipleStatesPartialAndVerify(allStates, evenFeatures);
			item = generator.generateSuccessor();
			update(currentState, item, true);
			currentState = item;
			// If is simple prune allStates
			if (itemType.isSimple()) {
				allStates.clear();
			}
			allStates.add(currentState);
		}
	}
	
	/**
	 * Only the latest state is checked, so allStates is not kept and simple types need no pruning.
	 */
	public void testReadCurrent() throws Exception {
		IItemGenerator generator = new BasicItemGenerator(itemType);
		ItemHandle itemHandle = (ItemHandle)itemType.createItemHandle(generator.getItemId(), null);
		Item item = generator.generateInitialState();
		writeNew(item, true);
		Item currentState = item;
		for (int i=1; i<=NUM_STATES; i++) {
			readLatestAndVerify(itemHandle, currentState);
			item = generator.generateSuccessor();
			update(currentState, item, true);
			currentState = item;
		}
	}

	public void testReadCurrentPartial() throws Exception {
		IItemGenerator generator = new BasicItemGenerator(itemType);
		ItemHandle itemHandle = (ItemHandle)itemType.createItemHandle(generator.getItemId(), null);
		Item item = generator.generateInitialState();
		writeNew(item, true);
		Item currentState = item;
		for (int i=1; i<=NUM_STATES; i++) {
			EClass clazz = itemClassFor(itemHandle);
			List<EStructuralFeature> allFeatures = getAllAttributes(clazz);
			readLatestPartialAndVerify(itemHandle, currentState, allFeatures);
			List<EStructuralFeature> singleValuedFeatures = getAllSingleValuedFeatures(clazz);
			readLatestPartialAndVerify(itemHandle, currentState, singleValuedFeatures);
			List<EStructuralFeature> manyValuedFeatures = getAllManyValuedFeatures(clazz);
			readLatestPartialAndVerify(itemHandle, currentState, manyValuedFeatures);
			List<EStructuralFeature> oddFeatures = getOddFeatures(clazz);
			readLatestPartialAndVerify(itemHandle, currentState, oddFeatures);
			List<EStructuralFeature> evenFeatures = getEvenFeatures(clazz);
			readLatestPartialAndVerify(itemHandle, currentState, evenFeatures);
			item = generator.generateSuccessor();
			update(currentState, item, true);
			currentState = item;
		}
	}

	public void testReadMultipleCurrentsPartial() throws Exception {
	}

	public void testReadMultipleCurrents() throws Exception {
	}
	
	private void writeNew(Item item, boolean expectSuccess) throws Exception {
		// The service receives a copy, so the object kept in allStates for later comparison is not
		// the instance that was written.
		Item copy = (Item) ItemEmfUtils.copyPersistent((EObject) item);
		// For simple items the predecessor is set on the copy from the original item before the
		// write.
		if(item.isSimple()) {
			((SimpleItem) copy).setPredecessor(((SimpleItem) item).getPredecessor());
		}
		super.writeNew(service, copy, expectSuccess);
		if (expectSuccess) {
			// The handle comes from the original item, not from the copy, and is kept for deletion
			// in tearDown.
			itemsToDelete.add((ItemHandle)item.getItemHandle());
		}
	}
	
	private void update(Item predecessor, Item item, boolean expectSuccess) throws Exception {
		Item copy = (Item) ItemEmfUtils.copyPersistent((EObject) item);
		// An unmanaged item, or one with no predecessor, is stored with a plain write. Any other
		// item is written as an update of its predecessor. The tests here always pass a non-null
		// predecessor.
		if (predecessor == null || item.isUnmanaged()) {
			super.write(service, copy, expectSuccess);
		}
		else {
			super.update(service, predecessor, copy, expectSuccess);
		}
	}

}
