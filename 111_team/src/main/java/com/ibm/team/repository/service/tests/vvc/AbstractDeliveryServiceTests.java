/*
 * Base class for delivery-service tests that supplies the services, builder helpers and assertions
 * the subclasses share. setUp fetches the configuration, internal configuration and delivery
 * services into fields and registers a participant that maps every concept to a version that also
 * serves as its own storage. Builder helpers create components, streams, baselines, change sets
 * and sessions, each named from the current test name plus a tag through getUniqueName. Assertion
 * helpers compare what the delivery and configuration services report with the internal ChangeSet
 * items. Because every helper uses the fields, setUp must run before any of them.
 */
package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.repository.service.internal.vvc.IInternalDeliveryService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.DeliverSession;
import com.ibm.team.repository.service.vvc.IDeliveryService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.LocalConfigurationManagementParticipant;
import com.ibm.team.repository.service.vvc.SelectedVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Abstract base test class for delivery service related tests.
 */
abstract class AbstractDeliveryServiceTests extends AbstractVVCServiceTest {

	protected Logger logger;
	protected ILocalConfigurationManagementService configService;
	protected IInternalConfigurationManagementService internalConfigService;
	protected IDeliveryService	deliveryService;
	protected IInternalDeliveryService internalDeliveryService;

	protected AbstractDeliveryServiceTests(String name) {
		super(name);
 	}
	
	public void setUp() throws Exception {
		super.setUp();
		
		// The logger is named after the concrete subclass, so output shows which test class wrote
		// it.
		logger = Logger.getLogger(getClass());

		configService = getService(ILocalConfigurationManagementService.class);
        // The participant is registered before the other services are fetched, so it is in place
        // before any helper creates configurations.
        configService.registerParticipant(getParticipant());

        internalConfigService = getService(IInternalConfigurationManagementService.class);
		deliveryService = getService(IDeliveryService.class);
		internalDeliveryService = getService(IInternalDeliveryService.class);
	}

	/**
	 * String.format is called only when the level is enabled, so disabled messages cost no
	 * formatting.
	 */
	protected void warn(String fmt, Object... args) {
		if(logger.isEnabledFor(Level.WARN)) {
			   logger.warn(String.format(fmt, args));
		}		
	}
	
	protected void info(String fmt, Object... args) {
		if(logger.isInfoEnabled()) {
			   logger.info(String.format(fmt, args));
		}		
	}
	
	protected void debug(String fmt, Object... args) {
		if(logger.isDebugEnabled()) {
			logger.debug(String.format(fmt, args));
		}		
	}
	
	private LocalConfigurationManagementParticipant getParticipant() {
		// maps each concept to a version that is also used as its storage
		return new LocalConfigurationManagementParticipant() {
			@Override
			public Map<String, IVersionInfo> getConceptAndVersionURIs(String configId, Map<String, String> conceptAndVersionURIStrings) {
				Map<String, IVersionInfo> ret = new HashMap<String, IVersionInfo>();
				
				for(Map.Entry<String, String> entry : conceptAndVersionURIStrings.entrySet()) {
					String concept = entry.getKey();
					String version = entry.getValue();
					// The same string is passed as both version and storage, so the storage of
					// each concept is its version text.
					ret.put(concept, new IVVCConfigurationCacheService.VersionAndStorage(version, version));
				}
				
				return ret;
			}
		};
	}

	protected String createComponent(String nameTag) throws TeamRepositoryException {
		String name = getUniqueName(getName() + "_" + nameTag);
		return configService.createComponent(name, name, null);
	}

	protected String createRootStream(String componentId, String nameTag) throws TeamRepositoryException {
		String name = getUniqueName(getName() + "_" + nameTag);
		return configService.createRootStream(componentId, name, "");
	}
	
	/**
	 * Shortcut that leaves the change set uncompleted but commits it.
	 */
	protected String updateConfiguration(String streamContextId, String nameTag, String ...conceptAndVersions) throws TeamRepositoryException {
		return updateConfiguration(streamContextId, nameTag, false, true, conceptAndVersions);
	}
	
	protected String updateConfiguration(String streamContextId, String nameTag, boolean complete, boolean commit, String ...conceptAndVersions) throws TeamRepositoryException {
		Map<String,IVersionInfo> conceptsToUpsert = new HashMap<String,IVersionInfo>();
		Set<String> conceptsToRemove = new HashSet<String>();
		// Arguments are read as concept/version pairs; for example ("a", "v1", "b", null) upserts
		// a with v1 and removes b. An odd count throws ArrayIndexOutOfBoundsException at i+1.
		for(int i=0; i < conceptAndVersions.length; i+=2) {
			String concept = conceptAndVersions[i];
			String version = conceptAndVersions[i+1];
			if(version == null) {
				conceptsToRemove.add(concept);
			} else {
				// VersionInfo is built from the version string used twice, matching how the
				// registered participant treats version and storage.
				conceptsToUpsert.put(concept, new VersionInfo(version, version));
			}
		}
		String name = getUniqueName(getName() + "_" + nameTag);
		String changeSetId = configService.createChangeSet(streamContextId, name, name);
		// All upserts and removals go into the one new change set in a single call, before it is
		// completed or committed.
		configService.updateConfiguration(changeSetId, null, conceptsToUpsert, conceptsToRemove, null);
		// When both flags are set, completion happens before commit.
		if(complete) {
			configService.completeChangeSet(changeSetId);
		}
		if(commit) {
			configService.commitChangeSet(changeSetId);
		}
		return changeSetId;
	}
	
	protected String createSession(DeliverSession.Type sessionType, String sourceId, String targetId, String nameTag) throws TeamRepositoryException {
		String name = getUniqueName(getName() + "_" + nameTag);
		return deliveryService.createSession(sessionType, sourceId, targetId, name);
	}
	
	protected void deleteSession(String sessionId) throws TeamRepositoryException {
		// Returns quietly when the id is null or the session is already gone, so tear-down code
		// can call this unconditionally.
		if(sessionId != null && getSession(sessionId) != null) {
			deliveryService.deleteSession(sessionId);
		}
	}

	protected DeliverSession getSession(String sessionId) throws TeamRepositoryException {
		// returns null instead of throwing when the session is not found
		try { 
			return deliveryService.getSession(sessionId);
		} catch(ItemNotFoundException e) {
			return null;
		}
	}
	
	protected void assertChangeSets(Collection<ChangeSetInfo> theirChangeSetInfos, String... expectedChangeSetIds) throws TeamRepositoryException {
		// Counts are compared first, so an extra change set fails even when every expected id is
		// found.
		assertEquals(expectedChangeSetIds.length, theirChangeSetInfos.size());

		for(String expectedChangeSetId : expectedChangeSetIds) {
			// Each expected id restarts a linear scan over the returned infos; reaching the end
			// without a match fails the test with that id.
			Iterator<ChangeSetInfo> it = theirChangeSetInfos.iterator();
			while(true) {
			    if (!it.hasNext()) {
			        fail("expected change set missing: " + expectedChangeSetId);
			        break;
			    }
				ChangeSetInfo theirChangeSetInfo = it.next();
				if (expectedChangeSetId.equals(theirChangeSetInfo.getChangeSetId())) {
					assertChangeSet(expectedChangeSetId, theirChangeSetInfo);
					break;
				}
			}
		}		
	}

	protected void assertChangeSet(String expectedChangeSetId, ChangeSetInfo theirChangeSetInfo) throws TeamRepositoryException {
		assertEquals(expectedChangeSetId, theirChangeSetInfo.getChangeSetId());
		
		// The internal ChangeSet is the reference that the delivery service's ChangeSetInfo must
		// agree with on name, state and creator.
		ChangeSet ourChangeSet = internalConfigService.getInternalChangeSet(expectedChangeSetId);
		assertEquals(ourChangeSet.getName(), theirChangeSetInfo.getChangeSetName());
		// The internal state's numeric value is mapped by hand: 0 open, 1 completed, 2 committed,
		// 3 discarded; any other value fails the test.
		switch(ourChangeSet.getState().getValue()) {
		case 0: 
			assertEquals(ChangeSetInfo.State.open, theirChangeSetInfo.getState()); break;
		case 1: 
			assertEquals(ChangeSetInfo.State.completed, theirChangeSetInfo.getState()); break;
		case 2: 
			assertEquals(ChangeSetInfo.State.committed, theirChangeSetInfo.getState()); break;
		case 3: 
			assertEquals(ChangeSetInfo.State.discarded, theirChangeSetInfo.getState()); break;
		default:
		    fail("unexpected expected change set state: " + ourChangeSet.getState());
		}
		assertEquals(ourChangeSet.getCreator().getItemId(), theirChangeSetInfo.getCreator().getItemId());
	}
	
	protected void assertNullVersion(IVersionInfo versionInfo) {
		assertTrue(isNullVersion(versionInfo));
	}
	
	private boolean isNullVersion(IVersionInfo versionInfo) {
		// Counts both a missing info and an info with no version as a null version.
		return versionInfo == null || versionInfo.getVersion() == null;
	}

	protected void assertMergedFrom(ChangeSet changeSet, String ...expectedMergedFroms) throws TeamRepositoryException {
		assertEquals(expectedMergedFroms.length, changeSet.getMergedFrom().size());
		
		// Expected ids go into a set and each match is removed, so a fetched id that is not
		// expected, or appears twice, is not found and fails.
		Set<String> expectedChangeSetIds = new HashSet<String>(Arrays.asList(expectedMergedFroms));
		for(IChangeSetHandle mergedFromHandle : changeSet.getMergedFrom()) {
			// Each merged-from handle is fetched as a complete item so its id can be read.
			ChangeSet mergedFrom = (ChangeSet) getRepoItemService().fetchItem(mergedFromHandle, RepositoryItemService.COMPLETE);
			if(!expectedChangeSetIds.remove(mergedFrom.getId())) {
			    fail("missing expected merged from: " + mergedFrom.getId());
			}
		}
	}

	protected void assertSelectedVersionInfos(Set<SelectedVersionInfo> expected, Collection<SelectedVersionInfo> actuals) {
		// Sizes must match and every actual must be in the expected set, so the check depends on
		// how SelectedVersionInfo defines equality.
		assertEquals(expected.size(), actuals.size());
		for(SelectedVersionInfo actual : actuals) {
		    if(!expected.contains(actual)) {
		       fail("missing " + actual);
		    }
		}		
	}

	protected void assertSessionDoesNotExist(String sessionId) throws TeamRepositoryException {
		try { 
			// The test passes only if getSession throws ItemNotFoundException; the
			// AssertionFailedError from fail is not caught here and propagates.
			deliveryService.getSession(sessionId);
			fail("session exists: " + sessionId);
		} catch(ItemNotFoundException e) { }
	}

	protected void assertSessionDeliverables(String sessionId, String ...expected) throws TeamRepositoryException {
		Collection<ChangeSetInfo> deliverables = deliveryService.getSessionDeliverableChangeSets(sessionId);
		assertChangeSets(deliverables, expected);
	}
	
	protected void assertVersions(String configId, Object... conceptAndVersions) throws TeamRepositoryException {
	
		// Arguments are concept/expected pairs; each expected value is turned into a version
		// string by getVersion and compared with the version the configuration reports for that
		// concept.
		for(int i=0; i < conceptAndVersions.length; i+=2) {
			String concept = (String) conceptAndVersions[i];
			String expected = getVersion(conceptAndVersions[i+1]);
				 
			String actual = configService.getVersionInConfiguration(configId, concept);
			assertEquals("version mismatch", expected, actual);
		}
	}
	
	/**
	 * Accepts null, a String, or an IVersionInfo (using its version); any other type throws a
	 * RuntimeException so a mistyped argument in a test is reported at once.
	 */
	private String getVersion(Object expected) { //NB it may be IVersionInfo or String (or null)
		if(expected == null) {
			return null;
		} else if (expected instanceof String) { 
			return (String)expected;
		} else if(expected instanceof IVersionInfo) { 
			return ((IVersionInfo)expected).getVersion();
		}
		throw new RuntimeException("unexpected version type");
	}
	
	protected String createBaseline(String rootStreamId, String nameTag) throws TeamRepositoryException {
		String name = getUniqueName(getName() + "_" + nameTag);
		// The third argument is null, as in createComponent; createChildStream below likewise
		// passes null when branching a stream off a baseline.
		return configService.createBaseline(rootStreamId, name, null);
	}
	
	protected String createChildStream(String baselineId, String nameTag) throws TeamRepositoryException {
		String name = getUniqueName(getName() + "_" + nameTag);
		return configService.createStreamFromBaseline(baselineId, name, null);
	}

}
