/*
 * Exercises the repository remote service's describe, dynamic-package, refresh and state-fetch
 * calls, checking argument validation, result order and read permissions. setUp turns on the
 * read-permission override and resolves two test users. tearDown deletes every struct that the
 * four pair helpers recorded, then removes the override. The pair helpers save each item twice and
 * return handles to the older and the newer state. The tests compare fetchOrRefreshItems, which
 * answers with the latest state or omits items that are already current, against fetchStates,
 * which returns exactly the state each handle names. The read-permission tests run as
 * TestJazzUser2 and count retrieved, denied and not-found items.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.model.FetchResult;
import com.ibm.team.repository.common.model.PackageDescription;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.ServerDescription;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.internal.applicationmanagedtest.ApplicationManagedAuditableStruct;
import com.ibm.team.repository.internal.applicationmanagedtest.ApplicationManagedTestStruct;
import com.ibm.team.repository.internal.tests.Log;
import com.ibm.team.repository.internal.tests.LogEntry;
import com.ibm.team.repository.internal.tests.LogEvent;
import com.ibm.team.repository.internal.tests.ReadAccessAuditableStruct;
import com.ibm.team.repository.internal.tests.ReadAccessTestStruct;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.readaccess.tests.util.ReadAccessControlUtil;
import com.ibm.team.repository.service.tests.readaccess.RepositoryReadAccessTestsInitializer;
import com.ibm.team.repository.tests.common.IFichier;
import com.ibm.team.repository.tests.common.ILogVerticalFactory;
import com.ibm.team.repository.tests.common.service.IApplicationManagedTestStructService;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

public class IRepositoryRemoteServiceTest extends AbstractRepositoryItemServiceTest {

	/**
	 * Looked up again in every setUp, and every test calls the service under test through this
	 * reference.
	 */
	private IRepositoryRemoteService repository;
	/**
	 * The log service saves and deletes the Log and LogEvent items built by getNewLog and
	 * getNewLogEvent.
	 */
	private ILogService logService;
	/**
	 * Filled lazily by getApplicationManagedTestStructService; setUp does not touch it.
	 */
	private IApplicationManagedTestStructService amtsService;
	/**
	 * Item ids of the two test contributors, used as context ids to make a struct private to one
	 * of them. The tests run as TestJazzUser2 and expect user2's private items to be readable and
	 * user1's to be denied.
	 */
	private UUID user1;
	private UUID user2;
	/**
	 * Cleanup lists filled by the create...Pair helpers. Each list holds the working copy that was
	 * saved last, and tearDown deletes every entry and then clears the list.
	 */
	private List<ReadAccessTestStruct> delTestStructs;
	private List<ReadAccessAuditableStruct> delAuditableStructs;
	private List<ApplicationManagedTestStruct> delAMTestStructs;
	private List<ApplicationManagedAuditableStruct> delAMAuditableStructs;

    public IRepositoryRemoteServiceTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Each service is fetched once per test. All later calls in the test method go through
        // these fields.
        repository = (IRepositoryRemoteService) getService(IRepositoryRemoteService.class);
        assertNotNull("Cannot continue without an IRepositoryRemoteService", repository);
        logService = (ILogService) getService(ILogService.class);
        assertNotNull("Cannot continue without an ILogService", repository);
        // The override is switched on before any test item is created, and tearDown sets it back
        // to null so it does not carry over past this test.
        ReadAccessControlUtil.getInstance().overrideReadPermissionConfiguration(true);
        // Resolves the two users by user id once per test. Only their item ids are kept, for use
        // as context ids.
        user1 = getContributorService().fetchContributorByUserId("TestJazzUser1").getItemId();
        user2 = getContributorService().fetchContributorByUserId("TestJazzUser2").getItemId();
        // New lists for each test, so tearDown only deletes the items created by the current test.
        delTestStructs = new ArrayList<ReadAccessTestStruct>();
        delAuditableStructs = new ArrayList<ReadAccessAuditableStruct>();
        delAMTestStructs = new ArrayList<ApplicationManagedTestStruct>();
        delAMAuditableStructs = new ArrayList<ApplicationManagedAuditableStruct>();
    }
    
	/**
	 * Deletes the recorded structs in four groups, each through the service that created it, and
	 * clears each list after its loop. The read-permission override is removed last.
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		for (ReadAccessTestStruct deleteMe : delTestStructs) {
			getReadAccessTestStructService().deleteTestStruct(deleteMe);
		}
		delTestStructs.clear();
		for (ReadAccessAuditableStruct deleteMe : delAuditableStructs) {
			getReadAccessTestStructService().deleteAuditablStruct(deleteMe);
		}
		delAuditableStructs.clear();
		for (ApplicationManagedTestStruct deleteMe : delAMTestStructs) {
			getApplicationManagedTestStructService().deleteApplicationManagedStruct(deleteMe);
		}
		delAMTestStructs.clear();
		for (ApplicationManagedAuditableStruct deleteMe : delAMAuditableStructs) {
			getApplicationManagedTestStructService().deleteApplicationManagedAuditable(deleteMe);
		}
		delAMAuditableStructs.clear();
		ReadAccessControlUtil.getInstance().overrideReadPermissionConfiguration(null);
	}
	
	/**
	 * Looks the service up on the first call and caches it in amtsService. Later calls on the same
	 * test object reuse the cached reference.
	 */
	private IApplicationManagedTestStructService getApplicationManagedTestStructService() {
		if (amtsService == null) {
			amtsService = (IApplicationManagedTestStructService) getService(IApplicationManagedTestStructService.class);
		}
		return amtsService;
	}
    
	/**
	 * Creates a read-access test struct in the given context and saves it twice. [0] is the handle
	 * of the first saved state. [1] is a state handle for the second save, whose text has "_new"
	 * appended, so data "public" gives text "public_new". The tests use [0] as the out-of-date
	 * handle and [1] as the current one.
	 */
	private IItemHandle[] createTestStructPair(String data, UUID context) throws TeamRepositoryException {
		IItemHandle[] pair = new IItemHandle[2];
		ReadAccessTestStruct st = (ReadAccessTestStruct) getReadAccessTestStructService().createTestStruct(data).getWorkingCopy();
		// The context id is set on the working copy before the first save. The permission tests
		// rely on it to decide whether TestJazzUser2 may read the struct.
		st.setContextId(context);
		st = getReadAccessTestStructService().saveTestStruct(st);
		pair[0] = st.getItemHandle();
		// A fresh working copy of the saved state is edited, so the second save produces a newer
		// state of the same item.
		st = (ReadAccessTestStruct) st.getWorkingCopy();
		st.setText(data + "_new");
		pair[1] = toStateHandle(getReadAccessTestStructService().saveTestStruct(st));
		delTestStructs.add(st);
		return pair;
	}
	
	/**
	 * Same two-save pattern for auditable structs, except both entries are state handles cast to
	 * IAuditableHandle, which is the type fetchStates takes.
	 */
	private IAuditableHandle[] createAuditableStructPair(String data, UUID context) throws TeamRepositoryException {
		IAuditableHandle[] pair = new IAuditableHandle[2];
		ReadAccessAuditableStruct st = (ReadAccessAuditableStruct) getReadAccessTestStructService().createAuditableStruct(data).getWorkingCopy();
		st.setContextId(context);
		st = getReadAccessTestStructService().saveAuditableStruct(st);
		pair[0] = (IAuditableHandle) toStateHandle(st);
		st = (ReadAccessAuditableStruct) st.getWorkingCopy();
		st.setText(data + "_new");
		pair[1] = (IAuditableHandle) toStateHandle(getReadAccessTestStructService().saveAuditableStruct(st));
		delAuditableStructs.add(st);
		return pair;
	}

	/**
	 * Application-managed variant. The context is always IContext.APPLICATION_MANAGED, so the data
	 * string is what separates items. The tests expect the struct created with "_private" to be
	 * denied to TestJazzUser2 and the one created with "public" to be readable.
	 */
	private IItemHandle[] createApplicationManagedStructPair(String data) throws TeamRepositoryException {
		IItemHandle[] pair = new IItemHandle[2];
		ApplicationManagedTestStruct st = (ApplicationManagedTestStruct) getApplicationManagedTestStructService().createApplicationManagedStruct(data).getWorkingCopy();
		st.setContextId(IContext.APPLICATION_MANAGED);
		st = getApplicationManagedTestStructService().saveApplicationManagedStruct(st);
		pair[0] = st.getItemHandle();
		st = (ApplicationManagedTestStruct) st.getWorkingCopy();
		st.setText(data + "_new");
		pair[1] = toStateHandle(getApplicationManagedTestStructService().saveApplicationManagedStruct(st));
		delAMTestStructs.add(st);
		return pair;
	}
	
	/**
	 * Auditable application-managed variant. Both entries are state handles, and the saved working
	 * copy is recorded in delAMAuditableStructs for tearDown.
	 */
	private IAuditableHandle[] createApplicationManagedAuditableStructPair(String data) throws TeamRepositoryException {
		IAuditableHandle[] pair = new IAuditableHandle[2];
		ApplicationManagedAuditableStruct st = (ApplicationManagedAuditableStruct) getApplicationManagedTestStructService().createApplicationManagedAuditable(data).getWorkingCopy();
		st.setContextId(IContext.APPLICATION_MANAGED);
		st = getApplicationManagedTestStructService().saveApplicationManagedAuditable(st);
		pair[0] = (IAuditableHandle) toStateHandle(st);
		st = (ApplicationManagedAuditableStruct) st.getWorkingCopy();
		st.setText(data + "_new");
		pair[1] = (IAuditableHandle) toStateHandle(getApplicationManagedTestStructService().saveApplicationManagedAuditable(st));
		delAMAuditableStructs.add(st);
		return pair;
	}
	
	/**
	 * Requires an authenticated contributor with a non-empty name. For every package description
	 * it requires a namespace URI, a Java URI and a version, and the namespace URI must resolve in
	 * the EMF global package registry, meaning the package is loaded locally.
	 */
	public void testDescribe() throws TeamRepositoryException {
		ServerDescription desc = repository.describe();
		assertNotNull("Null description returned from repo describe", desc);
		IContributor loggedInContrib = desc.getAuthenticatedContributor();
		assertNotNull("No authenticated user returned from repo describe", loggedInContrib);
		assertTrue("Logged in contributor must have a name", 
					loggedInContrib.getName() != null && loggedInContrib.getName().length() > 0);
		
		List packages = desc.getPackageDescriptions();
		assertNotNull("No installed packages returned from repo describe", packages);
		Iterator iter = packages.iterator();
		while(iter.hasNext()) {
			PackageDescription pkg = (PackageDescription) iter.next();
			assertNotNull("Package is missing namespace Uri: " + pkg, pkg.getNsURI());
			assertNotNull("Package is missing java URI: " + pkg, pkg.getJavaURI());
			assertNotNull("Package is missing version: : " + pkg, pkg.getVersion());
			
			// Use EMF to see if the package is valid and on the classpath 
			EPackage found = EPackage.Registry.INSTANCE.getEPackage(pkg.getNsURI());
			assertNotNull("Package cannot be resolved: " + pkg.getNsURI(), found);
		}
	}
	
    /**
     * Three invalid arguments must each throw IllegalArgumentException. After that, two namespace
     * strings are requested, and the two results are expected in request order: index 0 is
     * compared with RepositoryPackage and index 1 with TestsPackage.
     */
    public void testFetchDynamicPackages() throws Exception {
    	try {
    		repository.fetchDynamicPackages(null);
    		fail("null should be invalid arg");
    	} catch (IllegalArgumentException e) {
    		// should be caught
    	}
    	
    	try {
    		repository.fetchDynamicPackages(new String[0]);
    		fail("empty array should be invalid arg");
    	} catch (IllegalArgumentException e) {
    		// should be caught
    	}
    	
    	try {
    		// new String[1] is a one-element array whose only element is null.
    		repository.fetchDynamicPackages(new String[1]);
    		fail("null values in array should be invalid arg");
    	} catch (IllegalArgumentException e) {
    		// should be caught
    	}
    	
    	// Each returned string is a serialized package that demarshal turns back into an EPackage
    	// below.
    	String[] pkgs = repository.fetchDynamicPackages(new String[] {"com.ibm.team.repository", "com.ibm.team.repository.tests"});
    	assertNotNull("dynamic packages should not be null", pkgs);
    	assertTrue("there should be two dynamic packages returned", pkgs.length == 2);
    	
    	// Convert the array into EPackages
    	EPackage[] dynamicPackages = new EPackage[pkgs.length];
    	for (int i = 0; i < pkgs.length; i++) {
    		dynamicPackages[i] = demarshal(pkgs[i]);
    	}
    	comparePackages(RepositoryPackage.eINSTANCE, dynamicPackages[0]);
    	comparePackages(TestsPackage.eINSTANCE, dynamicPackages[1]);
    }

    
	/**
	 * Compares classifiers position by position, so the server's package must list its classifiers
	 * in the same order as the locally registered one. assertNotSame makes sure the compared
	 * package is a separately loaded copy and not the registered instance.
	 */
	private void comparePackages(EPackage expected, EPackage actual) {
		assertNotSame("Should be different package instances", expected, actual);
		List<EClassifier> expectedClassifiers = expected.getEClassifiers();
		List<EClassifier> actualClassifiers = actual.getEClassifiers();
		assertEquals("Package types should be same size", expectedClassifiers.size(), actualClassifiers.size());
		for (int i = 0; i < expectedClassifiers.size(); i++) {
			compareClassifier(expectedClassifiers.get(i), actualClassifiers.get(i));
		}
	}

	/**
	 * EClasses are compared feature by feature, by index. Each feature is checked by name, by the
	 * nsURI of its type's package and by its type name, because the demarshalled types are
	 * distinct objects and cannot be compared by identity. A classifier that is not an EClass only
	 * has to be an EDataType on the actual side.
	 */
	private void compareClassifier(EClassifier expected, EClassifier actual) {
		assertNotSame("Should be different classifier instances", expected, actual);
		assertEquals("classifier names should be equal", expected.getName(), actual.getName());
		
		if (expected instanceof EClass) {
			assertTrue("Classifier type mismatch", actual instanceof EClass);
			List expectedFeatures = ((EClass) expected).getEStructuralFeatures();
			List actualFeatures = ((EClass) actual).getEStructuralFeatures();
			assertEquals("Feature list size should match", expectedFeatures.size(), actualFeatures.size());
			
			EStructuralFeature expectedFeature = null;
			EStructuralFeature actualFeature = null;
			for (int i = 0; i < expectedFeatures.size(); i++) {
				expectedFeature = (EStructuralFeature) expectedFeatures.get(i);
				actualFeature = (EStructuralFeature) actualFeatures.get(i);
				assertEquals("Feature names should be the same", expectedFeature.getName(), actualFeature.getName());
				assertEquals("Feature types should be the same", expectedFeature.getEType().getEPackage().getNsURI(), actualFeature.getEType().getEPackage().getNsURI());
				assertEquals("Feature types should be the same", expectedFeature.getEType().getName(), actualFeature.getEType().getName());
			}
		} else {
			assertTrue("Classifier type mismatch", actual instanceof EDataType);
			// Nothing  left to check
		}
	}
	
	/**
	 * Parses one XMI string into an EPackage by loading it into a new resource and returning the
	 * first root object. Empty contents would make get(0) throw IndexOutOfBoundsException.
	 */
	private EPackage demarshal(String packageContents) throws IOException {
		// getBytes uses the platform default charset.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(packageContents.getBytes());
		// The URI only names the in-memory resource, since the content is read from the stream
		// passed to load.
		Resource resource = new XMIResourceFactoryImpl().createResource(URI.createURI("DynamicEPackage"));
		resource.load(inputStream, new HashMap());
		return (EPackage) resource.getContents().get(0);
	}
	
	/**
	 * Validates arguments first. It then builds seven items of three types (contributors, logs,
	 * log events), each with an initial state and a renamed current state. It checks that a
	 * refresh returns each item at its current state in handle order, omits items that are already
	 * current, and reports deleted items as missing.
	 */
	public void testFetchOrRefreshItems() throws Exception {
    	try {
    		repository.fetchOrRefreshItems(null, IRepositoryRemoteService.COMPLETE);
    		fail("fetchOrRefeshItems should fail with a null item handle list");
    	} catch (IllegalArgumentException e) {
    		// should be caught
    	}
    	try {
    		// new IItemHandle[1] holds a single null.
    		repository.fetchOrRefreshItems(new IItemHandle[1], IRepositoryRemoteService.COMPLETE);
    		fail("fetchOrRefresh Items should fail with a null item handle in the list");
    	} catch (IllegalArgumentException e) {
    		// should be caught
    	}

    	try {
    		// All 1025 slots are null, so this passes whichever check rejects the array, the size
    		// check or the null check.
    		repository.fetchOrRefreshItems(new IItemHandle[1025], IRepositoryRemoteService.COMPLETE );
    		fail("fetchOrRefresh Items should fail with a too many item handles in the list");
    	} catch (IllegalArgumentException e) {
    		// should be caught
    	}
    	
    	try {
    		// Mixes the test contributor with a freshly generated IFichier handle. Per the fail
    		// message, the request must be rejected because the IFichier handle is versionable.
    		IItemHandle[] testHandles = new IItemHandle[]{toItemHandle(getTestContrib()), IFichier.ITEM_TYPE.createItemHandle(UUID.generate(), null)};
    		
    		repository.fetchOrRefreshItems(testHandles, IRepositoryRemoteService.COMPLETE);
    		fail("fetchItems should fail with a Versionable item handle in the list");
    	} catch (IllegalArgumentException e) {
    		// should be caught
    	}

    	try {
    		IItemHandle[] testHandles = new IItemHandle[]{toItemHandle(getTestContrib())};
    		// An unknown property name. Any exception type is accepted here, not only
    		// IllegalArgumentException.
    		repository.fetchOrRefreshItems(testHandles, new String[]{"_property_name_that_does_not_exist"});
    		fail("fetchItems should fail with bogus property name");
    	} catch (Exception e) {
    		// should be caught
    	}
    	
     	
    	// Create some new IItems then test with dups, intermixed initial states, 
    	// intermixed current states, intermixed initial and current states, and missing objects
    	IContributor contrib1 = getNewContrib();
    	// Three handles per item: the state saved at creation, an item handle, and the state after
    	// the rename done by createNewStateContrib. For log events, the initial and item handles
    	// come from toItemHandle and toSimpleItemHandle instead.
    	IItemHandle contrib1InitialHandle = toStateHandle(contrib1);
    	IItemHandle contrib1ItemHandle = toItemHandle(contrib1);
    	IItemHandle contrib1CurrentHandle = createNewStateContrib(contrib1);

    	IContributor contrib2 = getNewContrib();
    	IItemHandle contrib2InitialHandle = toStateHandle(contrib2);
    	IItemHandle contrib2ItemHandle = toItemHandle(contrib2);
    	IItemHandle contrib2CurrentHandle = createNewStateContrib(contrib2);
    	
    	IContributor contrib3 = getNewContrib();
    	IItemHandle contrib3InitialHandle = toStateHandle(contrib3);
    	IItemHandle contrib3ItemHandle = toItemHandle(contrib3);
    	IItemHandle contrib3CurrentHandle = createNewStateContrib(contrib3);
    	
    	Log log1 = getNewLog();
    	IItemHandle log1InitialHandle = toStateHandle(log1);
    	IItemHandle log1ItemHandle = toItemHandle(log1);
    	IItemHandle log1CurrentHandle = createNewStateLog(log1);

    	Log log2 = getNewLog();
    	IItemHandle log2InitialHandle = toStateHandle(log2);
    	IItemHandle log2ItemHandle = toItemHandle(log2);
    	IItemHandle log2CurrentHandle = createNewStateLog(log2);
    	
    	LogEvent event1 = getNewLogEvent();
    	IItemHandle  event1InitialHandle = toItemHandle(event1);
    	IItemHandle  event1ItemHandle = toSimpleItemHandle(event1);
    	IItemHandle event1CurrentHandle = createNewStateEvent(event1);
    	
    	LogEvent event2 = getNewLogEvent();
    	IItemHandle  event2InitialHandle = toItemHandle(event2);
    	IItemHandle  event2ItemHandle = toSimpleItemHandle(event2);
    	IItemHandle event2CurrentHandle = createNewStateEvent(event2);
    	
    	// Test with some real item handles
    	IItemHandle[] itemHandles = new IItemHandle[]{contrib1ItemHandle, log1ItemHandle, event1ItemHandle, 
    												  contrib2ItemHandle, log2ItemHandle, event2ItemHandle, 
    												  contrib3ItemHandle};
    		
    	IItemHandle[] initialStates = new IItemHandle[]{contrib1InitialHandle, log1InitialHandle, event1InitialHandle, 
				  contrib2InitialHandle, log2InitialHandle, event2InitialHandle, 
				   contrib3InitialHandle};
    	
    	IItemHandle[] currentStates = new IItemHandle[]{contrib1CurrentHandle, log1CurrentHandle, event1CurrentHandle, 
				  contrib2CurrentHandle, log2CurrentHandle, event2CurrentHandle, 
				  contrib3CurrentHandle};
    	
    	try {
    		// A partial property list over a mix of item types is expected to be rejected.
    		repository.fetchOrRefreshItems(itemHandles, new String[]{"name"} );
    		fail("Should not be allowed to fetch or refresh heterogeneous types and partial states");
		} catch (IllegalArgumentException ex) {
			// should have been caught
		}
    	
    	try {
    		// contrib1ItemHandle appears twice, at index 0 and index 6, which must be rejected as
    		// a duplicate.
    		IItemHandle[] handlesWithDups = new IItemHandle[]{contrib1ItemHandle, log1ItemHandle, event1ItemHandle, 
    				  contrib2ItemHandle, log2ItemHandle, event2ItemHandle, 
    				  contrib1ItemHandle, contrib3ItemHandle};
    		repository.fetchOrRefreshItems(handlesWithDups, IRepositoryRemoteService.COMPLETE );
    		fail("Should not be allowed to pass in dups");
		} catch (IllegalArgumentException ex) {
			// should have been caught
		}
    	// Item handles are refreshed to the latest state, so the results are checked against
    	// currentStates in the same order.
    	FetchResult fetchResult = repository.fetchOrRefreshItems(itemHandles, IRepositoryRemoteService.COMPLETE );
    	verifyAllFetched(currentStates, fetchResult);

    	
    	// Retrieve the  original states to prove the item handles are actually refreshed to be the current state
    	fetchResult = repository.fetchOrRefreshItems(initialStates, IRepositoryRemoteService.COMPLETE );
    	verifyAllFetched(currentStates, fetchResult);
    	
    	// Current states should return no results --since they all match the current state
    	fetchResult = repository.fetchOrRefreshItems(currentStates, IRepositoryRemoteService.COMPLETE );
    	assertTrue("There should be no missing items", fetchResult.getMissingItems().isEmpty());
    	assertTrue("There should be no items fetched", fetchResult.getRetrievedItems().isEmpty());
    	
    	// Try intermixing states and fetching items that have been deleted
    	getContributorService().deleteContributor(contrib2);
    	logService.delete(event2);
    	
    	// Handle maintains original order but states are intermixed.  The results should come back in order of the 
    	// item handles not the original handle  
    	IItemHandle[] interleaved = new IItemHandle[]{contrib1InitialHandle, log1ItemHandle, event1CurrentHandle, contrib2CurrentHandle, log2InitialHandle, event2ItemHandle, contrib3CurrentHandle};
    	fetchResult = repository.fetchOrRefreshItems(interleaved, IRepositoryRemoteService.COMPLETE );
    	assertTrue("Result should have 2 missing items", fetchResult.getMissingItems().size() == 2);
    	
    	IItemHandle  missing = (IItemHandle) fetchResult.getMissingItems().get(0);
    	assertEquals("Contrib2 should be missing", contrib2ItemHandle.getItemId(), missing.getItemId());
    	
    	missing = (IItemHandle) fetchResult.getMissingItems().get(1);
    	assertEquals("event2 should be missing", event2ItemHandle.getItemId(), missing.getItemId());

    	assertTrue("Result should have 3 fetched items", fetchResult.getRetrievedItems().size() == 3);
    	IItem fetched = (IItem) fetchResult.getRetrievedItems().get(0);
    	verifyMatch(fetched, contrib1CurrentHandle);
    	
    	fetched = (IItem) fetchResult.getRetrievedItems().get(1);
    	verifyMatch(fetched, log1CurrentHandle);
    	
    	fetched = (IItem) fetchResult.getRetrievedItems().get(2);
    	verifyMatch(fetched, log2CurrentHandle);    	
    }
	
	/**
	 * Runs as TestJazzUser2. Of four out-of-date handles, protected1 is denied and counted both as
	 * missing and as permission-denied; the other three come back refreshed to their [1] states in
	 * input order. The second call passes current handles, so nothing is retrieved, yet protected1
	 * is still reported as denied.
	 */
	@Secure(userid="TestJazzUser2")
	public void testFetchOrRefreshItemsReadPermissions() throws TeamRepositoryException {
		IItemHandle[] protected1 = createTestStructPair("protected1", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
		IItemHandle[] protected2 = createTestStructPair("protected2", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID);
		IItemHandle[] pub = createTestStructPair("public", IContext.PUBLIC);
		IItemHandle[] private2 = createTestStructPair("private2", user2);
		
		IItemHandle[] stateArray = new IItemHandle[] {protected1[0], protected2[0], pub[0], private2[0]};
		FetchResult result = repository.fetchOrRefreshItems(stateArray, IRepositoryRemoteService.COMPLETE);
		assertEquals("Unexpected number of retrieved items", 3, result.getRetrievedItems().size());
		assertEquals("Unexpected number of missing items", 1, result.getMissingItems().size());
		// Not-found items are kept apart from denied ones. Missing items here consist only of the
		// permission-denied entry.
		assertEquals("Unexpected number of other missing items", 0, result.getNotFoundItems().size());
		assertEquals("Unexpected number of permission denied items", 1, result.getPermissionDeniedItems().size());
		// The denied entry must equal the handle passed in.
		assertEquals("Wrong permission denied item", protected1[0], result.getPermissionDeniedItems().get(0));
		verifyMatch((IItem) result.getRetrievedItems().get(0), protected2[1]);
		verifyMatch((IItem) result.getRetrievedItems().get(1), pub[1]);
		verifyMatch((IItem) result.getRetrievedItems().get(2), private2[1]);
		
		stateArray = new IItemHandle[] {protected1[1], protected2[1], pub[1]};
		result = repository.fetchOrRefreshItems(stateArray, IRepositoryRemoteService.COMPLETE);
		assertEquals("All items are current, none should have been refreshed", 0, result.getRetrievedItems().size());
		assertEquals("Should not have had permission to read protected1New", 1, result.getMissingItems().size());
		assertEquals("Unexpected number of other missing items", 0, result.getNotFoundItems().size());
		assertEquals("Should not have had permission to read protected1New", 1, result.getPermissionDeniedItems().size());
		assertEquals("Should not have had permission to read protected1New", protected1[1], result.getPermissionDeniedItems().get(0));
	}
	
	@Secure(userid="TestJazzUser2")
	public void testFetchOrRefreshItemsApplicationManaged() throws TeamRepositoryException {
		// Same pattern for application-managed structs. The "_private" struct is denied whether
		// its handle is stale or current. The public one is refreshed on the first call and
		// omitted on the second because it is already current.
		IItemHandle[] pub = createApplicationManagedStructPair("public");
		IItemHandle[] priv = createApplicationManagedStructPair("_private");
		
		IItemHandle[] stateArray = new IItemHandle[] {pub[0], priv[0]};
		FetchResult result = repository.fetchOrRefreshItems(stateArray, IRepositoryRemoteService.COMPLETE);
		assertEquals("Unexpected number of retrieved items", 1, result.getRetrievedItems().size());
		assertEquals("Unexpected number of other missing items", 0, result.getNotFoundItems().size());
		assertEquals("Unexpected number of permission denied items", 1, result.getPermissionDeniedItems().size());
		assertEquals("Unexpected number of missing items", 1, result.getMissingItems().size());
		assertEquals("Wrong permission denied item", priv[0], result.getPermissionDeniedItems().get(0));
		verifyMatch((IItem) result.getRetrievedItems().get(0), pub[1]);
		
		stateArray = new IItemHandle[] {priv[1], pub[1]};
		result = repository.fetchOrRefreshItems(stateArray, IRepositoryRemoteService.COMPLETE);
		assertEquals("All items are current, none should have been refreshed", 0, result.getRetrievedItems().size());
		assertEquals("Should not have had permission to read private item", 1, result.getMissingItems().size());
		assertEquals("Unexpected number of other missing items", 0, result.getNotFoundItems().size());
		assertEquals("Should not have had permission to read private item", 1, result.getPermissionDeniedItems().size());
		assertEquals("Should not have had permission to read private item", priv[1], result.getPermissionDeniedItems().get(0));
	}

	/**
	 * Unlike fetchOrRefreshItems, fetchStates returns the exact state each handle names, including
	 * older states, so initial handles come back as their initial states. The argument checks
	 * mirror the refresh test.
	 */
	public void testFetchStates() throws Exception {
    	try {
    		repository.fetchStates(null, IRepositoryRemoteService.COMPLETE);
    		fail("fetchStates should fail with a null item handle list");
    	} catch (IllegalArgumentException e) {
    		// should be caught
    	}
    	
    	try {
    		repository.fetchStates(new IAuditableHandle[1], IRepositoryRemoteService.COMPLETE);
    		fail("fetchStates should fail with a null item handle in the list");
    	} catch (IllegalArgumentException e) {
    		// should be caught
    	}

    	try {
    		repository.fetchStates(new IAuditableHandle[1025], IRepositoryRemoteService.COMPLETE);
    		fail("fetchStates should fail for too many item handles in the list");
    	} catch (IllegalArgumentException e) {
    		// should be caught
    	}
    	
    	try {
    		// fetchStates takes auditable handles, so the contributor's item handle is cast before
    		// the call.
    		IAuditableHandle[] testHandles = new IAuditableHandle[]{(IAuditableHandle) toItemHandle(getTestContrib())};
    		
    		repository.fetchStates(testHandles, new String[]{"_property_name_that_does_not_exist"});
    		fail("fetchItems should fail with bogus property name");
    	} catch (Exception e) {
    		// should be caught
    	}
     	
     	
    	// Create some new IItems then test with dups, intermixed initial states, 
    	// intermixed current states, intermixed initial and current states, and missing objects
    	IContributor contrib1 = getNewContrib();
    	// Only a creation state and a renamed state are kept per item here, and log events are not
    	// used in this test.
    	IAuditableHandle contrib1InitialHandle = (IAuditableHandle) toStateHandle(contrib1);
    	IAuditableHandle contrib1CurrentHandle = createNewStateContrib(contrib1);
    	
    	IContributor contrib2 = getNewContrib();
    	IAuditableHandle contrib2InitialHandle = (IAuditableHandle) toStateHandle(contrib2);
    	IAuditableHandle contrib2CurrentHandle = createNewStateContrib(contrib2);
    	
    	IContributor contrib3 = getNewContrib();
    	IAuditableHandle contrib3InitialHandle = (IAuditableHandle) toStateHandle(contrib3);
    	IAuditableHandle contrib3CurrentHandle = createNewStateContrib(contrib3);
    	
    	Log log1 = getNewLog();
    	IAuditableHandle log1InitialHandle = (IAuditableHandle) toStateHandle(log1);
    	IAuditableHandle log1CurrentHandle = (IAuditableHandle) createNewStateLog(log1);
    	
    	Log log2 = getNewLog();
    	IAuditableHandle log2InitialHandle = (IAuditableHandle) toStateHandle(log2);
    	IAuditableHandle log2CurrentHandle = (IAuditableHandle) createNewStateLog(log2);
    	
    	
    	// Test with some real item handles
    	IAuditableHandle[] initialStates = new IAuditableHandle[]{contrib1InitialHandle, log1InitialHandle, 
    				  contrib2InitialHandle, log2InitialHandle, contrib3InitialHandle};
    	
    	IAuditableHandle[] currentStates = new IAuditableHandle[]{contrib1CurrentHandle, log1CurrentHandle, 
				  contrib2CurrentHandle, log2CurrentHandle, contrib3CurrentHandle};
    	
    	// Contributors mixed with logs, together with a partial property list, is expected to be
    	// rejected.
    	try {
    		repository.fetchStates(initialStates, new String[]{"name"} );
    		fail("Should not be allowed to fetch or refresh heterogeneous types and partial states");
		} catch (IllegalArgumentException ex) {
			// should have been caught
		}
    	
    	try {
    		// contrib1InitialHandle appears twice, at index 0 and index 4.
    		IAuditableHandle[] handlesWithDups = new IAuditableHandle[]{contrib1InitialHandle, log1InitialHandle, 
    				  contrib2InitialHandle, log2InitialHandle,
    				   contrib1InitialHandle, contrib3InitialHandle};
    		repository.fetchStates(handlesWithDups, IRepositoryRemoteService.COMPLETE );
    		fail("Should not be allowed to pass in dups");
		} catch (IllegalArgumentException ex) {
			// should have been caught
		}
    	
    	// Get the current states and confirm those still match their original handles and vice versa
    	FetchResult states = repository.fetchStates(initialStates, IRepositoryRemoteService.COMPLETE );
    	verifyAllFetched(initialStates,  states);
    	
    	states = repository.fetchStates(currentStates, IRepositoryRemoteService.COMPLETE );
    	verifyAllFetched(currentStates,  states);
    	
    	// Try intermixing states and fetching a single item that has been deleted
    	getContributorService().deleteContributor(contrib2);
    	
    	// Handle maintains original order but states are intermixed.  The results should come back in order of the 
    	// item handles not the original handle  
    	IAuditableHandle[] interleaved = new IAuditableHandle[]{contrib1InitialHandle, log1InitialHandle, 
    			contrib2CurrentHandle, log2InitialHandle, contrib3CurrentHandle, contrib1CurrentHandle};
    	states = repository.fetchStates(interleaved, IRepositoryRemoteService.COMPLETE );
    	assertTrue("Contrib2 should be missing", states.getRetrievedItems().size() == 5);
    	
    	IItem  item = (IItem) states.getRetrievedItems().get(0);
    	verifyMatch(item, contrib1InitialHandle);
    	    	
    	item = (IItem) states.getRetrievedItems().get(1);
    	verifyMatch(item, log1InitialHandle);

    	item = (IItem) states.getRetrievedItems().get(2);
    	verifyMatch(item, log2InitialHandle);

    	item = (IItem) states.getRetrievedItems().get(3);
    	verifyMatch(item, contrib3CurrentHandle);

    	item = (IItem) states.getRetrievedItems().get(4);
    	verifyMatch(item, contrib1CurrentHandle);
    }
	
	/**
	 * Runs as TestJazzUser2. Retrieved items must match the requested state, not the latest one.
	 * Denied entries are compared by item id only and must not carry full state. private1 (user1's
	 * context) and protected1 are denied, while protected2, the public struct and private2 are
	 * returned, giving 3 retrieved and 2 denied.
	 */
	@Secure(userid="TestJazzUser2")
	public void testFetchStatesReadPermissions() throws TeamRepositoryException {
		IAuditableHandle[] protected1 = createAuditableStructPair("protected1", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
		IAuditableHandle[] protected2 = createAuditableStructPair("protected2", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID);
		IAuditableHandle[] pub = createAuditableStructPair("public", IContext.PUBLIC);
		IAuditableHandle[] private1 = createAuditableStructPair("private1", user1);
		IAuditableHandle[] private2 = createAuditableStructPair("private2", user2);
		
		IAuditableHandle[] states = new IAuditableHandle[] {protected1[0], protected2[0], pub[0], private1[0], private2[0]};
		FetchResult result = repository.fetchStates(states, IRepositoryRemoteService.COMPLETE);
		assertEquals("Unexpected number of retrieved items", 3, result.getRetrievedItems().size());
		assertEquals("Unexpected number of missing items", 2, result.getMissingItems().size());
		assertEquals("Unexpected number of other missing items", 0, result.getNotFoundItems().size());
		assertEquals("Unexpected number of permission denied items", 2, result.getPermissionDeniedItems().size());
		verifyMatch((IItem) result.getRetrievedItems().get(0), protected2[0]);
		verifyMatch((IItem) result.getRetrievedItems().get(1), pub[0]);
		verifyMatch((IItem) result.getRetrievedItems().get(2), private2[0]);
		assertTrue("Incorrect first permission denied item", ((IItemHandle) result.getPermissionDeniedItems().get(0)).sameItemId(protected1[0]));
		assertTrue("Incorrect first permission denied item", ((IItemHandle) result.getPermissionDeniedItems().get(1)).sameItemId(private1[0]));
		assertFalse(((IItemHandle) result.getPermissionDeniedItems().get(0)).hasFullState());
		assertFalse(((IItemHandle) result.getPermissionDeniedItems().get(1)).hasFullState());
		
		// Both states of protected1 and protected2 are requested. Each state of protected1 is
		// denied on its own, giving two denied and two retrieved, in input order.
		states = new IAuditableHandle[] {protected1[0], protected2[0], protected1[1], protected2[1]};
		result = repository.fetchStates(states, IRepositoryRemoteService.COMPLETE);
		assertEquals("Unexpected number of retrieved items", 2, result.getRetrievedItems().size());
		assertEquals("Unexpected number of missing items", 2, result.getMissingItems().size());
		assertEquals("Unexpected number of other missing items", 0, result.getNotFoundItems().size());
		assertEquals("Unexpected number of permission denied items", 2, result.getPermissionDeniedItems().size());
		verifyMatch((IItem) result.getRetrievedItems().get(0), protected2[0]);
		verifyMatch((IItem) result.getRetrievedItems().get(1), protected2[1]);
		assertTrue("Incorrect first permission denied item", ((IItemHandle) result.getPermissionDeniedItems().get(0)).sameItemId(protected1[0]));
		assertTrue("Incorrect second permission denied item", ((IItemHandle) result.getPermissionDeniedItems().get(1)).sameItemId(protected1[1]));
		assertFalse(((IItemHandle) result.getPermissionDeniedItems().get(0)).hasFullState());
		assertFalse(((IItemHandle) result.getPermissionDeniedItems().get(1)).hasFullState());
	}
	
	/**
	 * With the public and private states interleaved, retrieved and denied entries each keep input
	 * order, so priv[1] is reported before priv[0].
	 */
	@Secure(userid="TestJazzUser2")
	public void testFetchStatesApplicationManaged() throws TeamRepositoryException {
		IAuditableHandle[] pub = createApplicationManagedAuditableStructPair("public");
		IAuditableHandle[] priv = createApplicationManagedAuditableStructPair("_private");
		IAuditableHandle[] states = new IAuditableHandle[] {pub[0], priv[0]};
		FetchResult result = repository.fetchStates(states, IRepositoryRemoteService.COMPLETE);
		assertEquals("Unexpected number of retrieved items", 1, result.getRetrievedItems().size());
		assertEquals("Unexpected number of missing items", 1, result.getMissingItems().size());
		assertEquals("Unexpected number of other missing items", 0, result.getNotFoundItems().size());
		assertEquals("Unexpected number of permission denied items", 1, result.getPermissionDeniedItems().size());
		verifyMatch((IItem) result.getRetrievedItems().get(0), pub[0]);
		assertTrue("Incorrect first permission denied item", ((IItemHandle) result.getPermissionDeniedItems().get(0)).sameItemId(priv[0]));
		assertFalse(((IItemHandle) result.getPermissionDeniedItems().get(0)).hasFullState());
		
		states = new IAuditableHandle[] {pub[0], priv[1], priv[0], pub[1]};
		result = repository.fetchStates(states, IRepositoryRemoteService.COMPLETE);
		assertEquals("Unexpected number of retrieved items", 2, result.getRetrievedItems().size());
		assertEquals("Unexpected number of missing items", 2, result.getMissingItems().size());
		assertEquals("Unexpected number of other missing items", 0, result.getNotFoundItems().size());
		assertEquals("Unexpected number of permission denied items", 2, result.getPermissionDeniedItems().size());
		verifyMatch((IItem) result.getRetrievedItems().get(0), pub[0]);
		verifyMatch((IItem) result.getRetrievedItems().get(1), pub[1]);
		assertTrue("Incorrect first permission denied item", ((IItemHandle) result.getPermissionDeniedItems().get(0)).sameItemId(priv[1]));
		assertTrue("Incorrect second permission denied item", ((IItemHandle) result.getPermissionDeniedItems().get(1)).sameItemId(priv[0]));
		assertFalse(((IItemHandle) result.getPermissionDeniedItems().get(0)).hasFullState());
		assertFalse(((IItemHandle) result.getPermissionDeniedItems().get(1)).hasFullState());
	}

	/**
	 * Requires no missing items and exactly one retrieved item per expected handle. Items are
	 * compared by index, so the service must return results in the order of the request.
	 */
	private void verifyAllFetched(IItemHandle[] currents, FetchResult fetchResult) {
		assertTrue("There should be no missing items", fetchResult.getMissingItems().isEmpty());
    	assertEquals("Should have returned a matching set of items", currents.length, fetchResult.getRetrievedItems().size());
    	
    	IItem match = null;
    	IItemHandle aHandle = null;
    	for (int i = 0; i < currents.length; i++) {
    		match = (IItem) fetchResult.getRetrievedItems().get(i);
    		aHandle = currents[i];
    		verifyMatch(match, aHandle);
    	}
	}

	/**
	 * An item matches a handle when the type, item id and state id agree and the item is complete.
	 * Comparing state ids is what tells an initial state apart from a refreshed one.
	 */
	private void verifyMatch(IItem match, IItemHandle aHandle) {
		assertEquals("Item types should be the same", aHandle.getItemType(), match.getItemType());
    	assertTrue("Fetched item should be complete", match.isComplete());
    	assertEquals("Item does not match", aHandle.getItemId(), match.getItemId());
    	assertEquals("State id should match", aHandle.getStateId(), match.getStateId());
	}

	/**
	 * Appends "new" to the name and saves the change. Unlike the two helpers below, it returns the
	 * saved LogEvent itself rather than a state handle, and callers store it as an IItemHandle.
	 */
	private LogEvent createNewStateEvent(LogEvent event) throws TeamRepositoryException {
    	LogEvent workingCopy = (LogEvent) event.getWorkingCopy();
    	workingCopy.setName(workingCopy.getName() + "new");
    	return (LogEvent) logService.save(workingCopy);
	}

	/**
	 * Appends "new" to the name, saves through the log service and returns a state handle of the
	 * new state, so the item now has a newer state than the one from getNewLog.
	 */
	private IItemHandle createNewStateLog(Log log) throws TeamRepositoryException {
    	Log workingCopy = (Log) log.getWorkingCopy();
    	workingCopy.setName(workingCopy.getName() + "new");
    	Log newState = (Log) logService.save(workingCopy);
    	return toStateHandle(newState);
	}

	/**
	 * Same rename-and-save step for contributors through the contributor service. The result is
	 * cast to IContributorHandle so fetchStates can use it as an auditable handle.
	 */
	private IContributorHandle createNewStateContrib(
			IContributor contrib) throws TeamRepositoryException {
		IContributor workingCopy = (IContributor) contrib.getWorkingCopy();
    	workingCopy.setName(workingCopy.getName() + "new");
    	IContributor newState = getContributorService().saveContributor(workingCopy);
    	return (IContributorHandle) toStateHandle(newState);
	}

	/**
	 * Builds and saves a public Log with one entry. A generated UUID in the name gives each log a
	 * distinct name. Each call also creates a new contributor for the entry's who field.
	 */
	private Log getNewLog() throws TeamRepositoryException {
		Log log = (Log) ILogVerticalFactory.LOG_ITEM_TYPE.createItem();
    	assertTrue("Log created is not a working copy", log.isWorkingCopy());
    	assertTrue("Log created is not a new item", log.isNewItem());
    	log.setName("Test Log" + UUID.generate().getUuidValue());
    	LogEntry logEntry = TestsFactory.eINSTANCE.createLogEntry();
    	logEntry.setText("first log entry");
		logEntry.setWho((IContributorHandle) getNewContrib().getItemHandle());
		logEntry.setTime(now());
    	log.getLogEntries().add(logEntry);
    	log.setContextId(IContext.PUBLIC);

    	return (Log) logService.save(log);
	}
	
	/**
	 * Builds and saves a public LogEvent owned by the test contributor, with the current time in
	 * milliseconds appended to its name.
	 */
	private LogEvent getNewLogEvent() throws TeamRepositoryException {
		LogEvent event = (LogEvent) ILogVerticalFactory.LOGEVENT_ITEM_TYPE.createItem();
    	assertTrue("Log Event created is not a working copy", event.isWorkingCopy());
    	assertTrue("Log Event created is not a new item", event.isNewItem());
    	event.setName("Test Event" + System.currentTimeMillis());
    	event.setOwner(getTestContrib());
    	event.setContextId(IContext.PUBLIC);
    	return (LogEvent) logService.save(event);
	}
	

}
