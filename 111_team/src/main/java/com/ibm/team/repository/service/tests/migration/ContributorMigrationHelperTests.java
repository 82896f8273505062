/*
 * Checks that ContributorMigrationHelper.replaceContributorReferenceWithItsPrimaryIdentity
 * rewrites contributor handles inside repository items, using replacements registered with the
 * server's IContributorIdentityMappingService. Each test builds one helper and then repeats a
 * cycle: register more identity replacements, build a fresh change event or log problem from the
 * original ids, run the helper, and assert which handles now carry replacement ids. Replacements
 * accumulate across the steps of a test, so later steps expect every earlier mapping to still
 * apply. The private factories create handles and identities from the same UUIDs, and that shared
 * UUID is what links a registered mapping to a handle.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.internal.tests.LogProblem;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.migration.internal.service.ContributorMigrationHelper;
import com.ibm.team.repository.migration.internal.service.IContributorIdentityMappingService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.tests.common.IProblem;
import com.ibm.team.repository.tests.common.IReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Secure
public class ContributorMigrationHelperTests extends AbstractRemoteServiceTestCase {

	public ContributorMigrationHelperTests() {
		// empty
	}

	public ContributorMigrationHelperTests(String name) {
		super(name);
	}

	/**
	 * Covers an IChangeEvent's item, its contributors list and its process area. Each step adds
	 * more mappings and expects only the mapped slots to change, while the others keep their
	 * original ids.
	 */
	public void testReplaceContributorReferenceWithPrimaryIdentity() {

		UUID contributorItemId1 = UUID.generate();
		UUID contributorItemId2 = UUID.generate();
		UUID contributorItemId3 = UUID.generate();
		UUID contributorItemId4 = UUID.generate();
		UUID replacementItemId1 = UUID.generate();
		UUID replacementItemId2 = UUID.generate();
		UUID replacementItemId3 = UUID.generate();
		UUID replacementItemId4 = UUID.generate();

		// The helper receives the service only once, but the mappings are added later through new
		// getService lookups. The assertions can only pass if the helper sees those later
		// registrations.
		ContributorMigrationHelper contributorMigrationHelper = new ContributorMigrationHelper(getIdentityMappingService());

		/* no replacements registered yet, nothing should be modified */
		List<IContributorHandle> otherContributors = createContributorHandleList(contributorItemId2, contributorItemId3);
		IChangeEvent changeEvent = createChangeEvent(createContributorHandle(contributorItemId1), otherContributors);
		// No result is captured and the assertions read back the same event object, so the helper
		// is expected to change the event in place.
		contributorMigrationHelper.replaceContributorReferenceWithItsPrimaryIdentity((IChangeEvent) changeEvent);
		assertNotNull(changeEvent);
		assertEquals(contributorItemId1, changeEvent.getItem().getItemId());
		assertEquals(contributorItemId2, changeEvent.getContributors().get(0).getItemId());
		assertEquals(contributorItemId3, changeEvent.getContributors().get(1).getItemId());

		/* test replacement */
		/* first test the item */
		otherContributors = createContributorHandleList(contributorItemId2, contributorItemId3);
		// The replacement identity comes first and the original second, so handles built from
		// contributorItemId1 should afterwards read back as replacementItemId1.
		getIdentityMappingService().addIdentityReplacement(
				createContributorIdentity(replacementItemId1),
				createContributorIdentity(contributorItemId1));
		// A new list and event are built for each step so the input holds the original ids again
		// and not handles that the previous run may already have rewritten.
		changeEvent = createChangeEvent(createContributorHandle(contributorItemId1), otherContributors);
		contributorMigrationHelper.replaceContributorReferenceWithItsPrimaryIdentity((IChangeEvent) changeEvent);
		assertNotNull(changeEvent);
		assertEquals(replacementItemId1, changeEvent.getItem().getItemId());
		assertEquals(contributorItemId2, changeEvent.getContributors().get(0).getItemId());
		assertEquals(contributorItemId3, changeEvent.getContributors().get(1).getItemId());

		/* now contributorItemId2 is to be replaced with replacementItemId2 */
		otherContributors = createContributorHandleList(contributorItemId2, contributorItemId3);
		getIdentityMappingService().addIdentityReplacement(
				createContributorIdentity(replacementItemId2),
				createContributorIdentity(contributorItemId2));
		// The id1 mapping from the previous step still applies, so the item stays replaced, and
		// now contributor 0 changes too.
		changeEvent = createChangeEvent(createContributorHandle(contributorItemId1), otherContributors);
		contributorMigrationHelper.replaceContributorReferenceWithItsPrimaryIdentity((IChangeEvent) changeEvent);
		assertNotNull(changeEvent);
		assertEquals(replacementItemId1, changeEvent.getItem().getItemId());
		assertEquals(replacementItemId2, changeEvent.getContributors().get(0).getItemId());
		assertEquals(contributorItemId3, changeEvent.getContributors().get(1).getItemId());

		/* now contributorItemId3 is to be replaced with replacementItemId3 and also
		 * test process area to be replaced */
		otherContributors = createContributorHandleList(contributorItemId2, contributorItemId3);
		getIdentityMappingService().addIdentityReplacement(
				createContributorIdentity(replacementItemId3),
				createContributorIdentity(contributorItemId3));
		// contributorItemId4 appears only as the process area handle below, so this mapping shows
		// that the helper also rewrites that field.
		getIdentityMappingService().addIdentityReplacement(
				createContributorIdentity(replacementItemId4),
				createContributorIdentity(contributorItemId4));
		// The three-argument overload also sets the process area, which the two-argument form
		// leaves unset.
		changeEvent = createChangeEvent(createContributorHandle(contributorItemId1), otherContributors, createContributorHandle(contributorItemId4));
		contributorMigrationHelper.replaceContributorReferenceWithItsPrimaryIdentity((IChangeEvent) changeEvent);
		assertNotNull(changeEvent);
		assertEquals(replacementItemId1, changeEvent.getItem().getItemId());
		assertEquals(replacementItemId2, changeEvent.getContributors().get(0).getItemId());
		assertEquals(replacementItemId3, changeEvent.getContributors().get(1).getItemId());
		assertEquals(replacementItemId4, changeEvent.getProcessArea().getItemId());

	}

	/**
	 * Runs the same cycle on an IProblem: modifiedBy, the reporter of each report, and the
	 * LogProblem's emergency contacts list.
	 */
	public void testReplaceContributorReferenceWithPrimaryIdentity2() throws Exception {

		UUID contributorItemId1 = UUID.generate();
		UUID contributorItemId2 = UUID.generate();
		UUID contributorItemId3 = UUID.generate();
		UUID contributorItemId4 = UUID.generate();
		UUID contributorItemId5 = UUID.generate();
		UUID replacementItemId1 = UUID.generate();
		UUID replacementItemId2 = UUID.generate();
		UUID replacementItemId3 = UUID.generate();
		UUID replacementItemId4 = UUID.generate();
		UUID replacementItemId5 = UUID.generate();

		ContributorMigrationHelper contributorMigrationHelper = new ContributorMigrationHelper(getIdentityMappingService());

		/* no replacements registered yet, nothing should be modified */
		List<IContributorHandle> reporters = createContributorHandleList(contributorItemId2, contributorItemId3);
		// reporters must hold at least two handles, because createLogProblem reads indexes 0 and
		// 1.
		IProblem problem = createLogProblem( createContributorHandle(contributorItemId1), reporters);
		contributorMigrationHelper.replaceContributorReferenceWithItsPrimaryIdentity(problem);
		assertNotNull(problem);
		assertEquals(contributorItemId1, problem.getModifiedBy().getItemId());
		assertEquals(contributorItemId2, problem.getReports().get(0).getReporter().getItemId());
		assertEquals(contributorItemId3, problem.getReports().get(1).getReporter().getItemId());

		/* test replacement */
		/* first test modifiedBy and the first reporter */

		reporters = createContributorHandleList(contributorItemId2, contributorItemId3);
		// Two mappings are registered together, so modifiedBy and the first reporter change while
		// the second reporter (contributorItemId3, still unmapped) keeps its id.
		getIdentityMappingService().addIdentityReplacement(
				createContributorIdentity(replacementItemId1),
				createContributorIdentity(contributorItemId1));
		getIdentityMappingService().addIdentityReplacement(
				createContributorIdentity(replacementItemId2),
				createContributorIdentity(contributorItemId2));
		problem = createLogProblem( createContributorHandle(contributorItemId1), reporters);
		contributorMigrationHelper.replaceContributorReferenceWithItsPrimaryIdentity(problem);
		assertNotNull(problem);
		assertEquals(replacementItemId1, problem.getModifiedBy().getItemId());
		assertEquals(replacementItemId2, problem.getReports().get(0).getReporter().getItemId());
		assertEquals(contributorItemId3, problem.getReports().get(1).getReporter().getItemId());

		/* now contributorItemId3 is to be replaced with replacementItemId3 */
		reporters = createContributorHandleList(contributorItemId2, contributorItemId3);
		List<IContributorHandle> emergencyContacts = createContributorHandleList(contributorItemId4, contributorItemId5);
		getIdentityMappingService().addIdentityReplacement(
				createContributorIdentity(replacementItemId3),
				createContributorIdentity(contributorItemId3));
		// Emergency contacts 4 and 5 have no mapping yet, so they must come back unchanged even
		// though every other slot is now mapped.
		problem = createLogProblemWithEmergencyContacts( createContributorHandle(contributorItemId1), reporters, emergencyContacts);
		contributorMigrationHelper.replaceContributorReferenceWithItsPrimaryIdentity(problem);
		assertNotNull(problem);
		assertEquals(replacementItemId1, problem.getModifiedBy().getItemId());
		assertEquals(replacementItemId2, problem.getReports().get(0).getReporter().getItemId());
		assertEquals(replacementItemId3, problem.getReports().get(1).getReporter().getItemId());

		// The cast is needed because getEmergencyContacts exists only on LogProblem, not on
		// IProblem.
		assertEquals(contributorItemId4, ((LogProblem) problem).getEmergencyContacts().get(0).getItemId());
		assertEquals(contributorItemId5, ((LogProblem) problem).getEmergencyContacts().get(1).getItemId());

		/* now also emergency contacts 4 and 5 are to be replaced with replacement ids */
		reporters = createContributorHandleList(contributorItemId2, contributorItemId3);
		emergencyContacts = createContributorHandleList(contributorItemId4, contributorItemId5);
		// Once 4 and 5 are mapped, every contributor reference in the problem is expected to carry
		// a replacement id.
		getIdentityMappingService().addIdentityReplacement(
				createContributorIdentity(replacementItemId4),
				createContributorIdentity(contributorItemId4));
		getIdentityMappingService().addIdentityReplacement(
				createContributorIdentity(replacementItemId5),
				createContributorIdentity(contributorItemId5));
		problem = createLogProblemWithEmergencyContacts( createContributorHandle(contributorItemId1), reporters, emergencyContacts);
		contributorMigrationHelper.replaceContributorReferenceWithItsPrimaryIdentity(problem);
		assertNotNull(problem);
		assertEquals(replacementItemId1, problem.getModifiedBy().getItemId());
		assertEquals(replacementItemId2, problem.getReports().get(0).getReporter().getItemId());
		assertEquals(replacementItemId3, problem.getReports().get(1).getReporter().getItemId());

		assertEquals(replacementItemId4, ((LogProblem) problem).getEmergencyContacts().get(0).getItemId());
		assertEquals(replacementItemId5, ((LogProblem) problem).getEmergencyContacts().get(1).getItemId());

	}

	/**
	 * Builds an unsaved change event whose item is a contributor handle. Callers pass a newly
	 * built contributors list each step.
	 */
	private IChangeEvent createChangeEvent(IContributorHandle contributorItemTarget, List<IContributorHandle> otherContributors){
		IChangeEvent changeEvent = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		changeEvent.setItem(contributorItemTarget);
		changeEvent.setContributors(otherContributors);

		return changeEvent;
	}

	private IChangeEvent createChangeEvent(IContributorHandle contributorItemTarget, List<IContributorHandle> otherContributors,
			IContributorHandle processHandle){
		IChangeEvent changeEvent = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		changeEvent.setItem(contributorItemTarget);
		changeEvent.setContributors(otherContributors);
		changeEvent.setProcessArea(processHandle);

		return changeEvent;
	}

	/**
	 * The identity id is the same UUID as the contributor item id, and that match is what lets a
	 * registered replacement apply to handles created from that id.
	 */
	private IContributorIdentity createContributorIdentity(UUID identityId){
		return ContributorIdentity.FACTORY.create(identityId);
	}

	/**
	 * Builds a LogProblem with modifiedBy set and two reports whose reporters are reporters.get(0)
	 * and reporters.get(1). A list shorter than two throws IndexOutOfBoundsException. The tests
	 * expect getReports().get(i) to match reporters.get(i).
	 */
	private IProblem createLogProblem( IContributorHandle modifiedBy, List<IContributorHandle> reporters){
		// create the problem item and set it up
		IProblem problem = (IProblem) IProblem.ITEM_TYPE.createItem();
		((LogProblem) problem).setStateId(UUID.generate());
		((LogProblem) problem).setWorkingCopy(false);
		((LogProblem) problem).setModifiedBy(modifiedBy);

		// create the reports
		IReport report1 = TestsFactory.eINSTANCE.createLogReport();
		// The symptoms and dates are filler, because only the reporter is asserted.
		report1.setSymptoms("1stSave");
		report1.setDate(new Date());
		report1.setReporter(reporters.get(0));
		problem.addReport(report1);

		IReport report2 = TestsFactory.eINSTANCE.createLogReport();
		report2.setSymptoms("2ndSave");
		report2.setDate(new Date());
		report2.setReporter(reporters.get(1));
		problem.addReport(report2);

		return problem;

	}

	/**
	 * The contacts go straight into the list that getEmergencyContacts() returns, and the tests
	 * later read them back from that same accessor.
	 */
	private IProblem createLogProblemWithEmergencyContacts( IContributorHandle modifiedBy, List<IContributorHandle> reporters, List<IContributorHandle> emergencyContacts){
		// create the problem item and add the emergency contacts
		IProblem problem = createLogProblem( modifiedBy, reporters);
		((LogProblem) problem).getEmergencyContacts().addAll(emergencyContacts);

		return problem;
	}

	/**
	 * Only the item id matters to the assertions, and null is passed as the second argument of
	 * createItemHandle.
	 */
	private IContributorHandle createContributorHandle(UUID contributorItemId) {
		return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(contributorItemId, null);
	}

	/**
	 * Returns a two-element list in argument order. Indexes 0 and 1 feed the contributors or
	 * reporters assertions.
	 */
	private List<IContributorHandle> createContributorHandleList(UUID contributorItemId, UUID contributorItemId2) {
		List<IContributorHandle> otherContributors = new ArrayList<IContributorHandle>(2);
		otherContributors.add(createContributorHandle(contributorItemId));
		otherContributors.add(createContributorHandle(contributorItemId2));
		return otherContributors;
	}

	/**
	 * The service is looked up on every call rather than cached, which is why the helper and the
	 * registrations must share server-side state.
	 */
	private IContributorIdentityMappingService getIdentityMappingService() {
		return (IContributorIdentityMappingService) getService(IContributorIdentityMappingService.class);
	}

}
