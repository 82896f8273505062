/*
 * Tests item constraint checking through the item validator service and the internal validator.
 * Most cases build a Log with a single LogEntry whose name, text, contributor and time are set to
 * valid, oversized, empty or null values. Each case then checks the returned status: its severity,
 * whether it is a MultiStatus, its number of children and each child's code. The verify helpers
 * match code -2 to non-null, -3 to string size and -4 to empty-string failures. The duplicate
 * tests expect -5 for a repeated item reference and -6 for a repeated helper internal id, and two
 * of them also expect saving through the log service to throw PropertyConstraintException.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.validation.IInternalItemValidator;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.validation.IPropertyConstraintErrorStatus;
import com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.internal.tests.Log;
import com.ibm.team.repository.internal.tests.LogEntry;
import com.ibm.team.repository.internal.tests.LogProblem;
import com.ibm.team.repository.internal.tests.ProblemState;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.internal.tests.refpatterns.RefHelper;
import com.ibm.team.repository.internal.tests.refpatterns.RefItem;
import com.ibm.team.repository.internal.tests.refpatterns.RefpatternsFactory;
import com.ibm.team.repository.service.IItemValidatorService;
import com.ibm.team.repository.tests.common.ILogVerticalFactory;
import com.ibm.team.repository.tests.common.IProblem;
import com.ibm.team.repository.tests.common.IReport;
import com.ibm.team.repository.tests.common.ITeam;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

@Secure
public class ItemValidatorServiceTests extends AbstractRemoteServiceTestCase {

	/**
	 * printStatus returns at once while this is false; set it to true to print the status
	 * messages.
	 */
	private static boolean DEBUG = false;
	
	public ItemValidatorServiceTests() {
		super();
	}

	public ItemValidatorServiceTests(String name) {
		super(name);
	}	
	
	/**
	 * A single UUID value for the name and for the entry text stays within the limits. The test
	 * checks that the OK_STATUS singleton comes back as the same object, which shows no
	 * MultiStatus was built when nothing failed.
	 */
	public void testValidateNoErrors() throws Exception {
		Log log = createLog(createSmallString(), createSmallString(), createContributor("test"), now());
		IStatus status = getItemValidatorService().validateItem(log, IItemValidatorService.VALIDATE_ALL_PROPERTIES);
		printStatus(status);
		assertTrue("Status should be OK", status.isOK());
		assertTrue("Should not be a new status or multi-status", status == Status.OK_STATUS);
	}
	
	/**
	 * A null property list makes the service check every property, unlike the empty array in
	 * testValidateLengthConstraintsForFeature4. Both the name and the entry text are too long
	 * here, so two size children are expected.
	 */
	public void testValidateLengthConstraints() throws Exception {
		Log log = createLog(createExceededShortString(), createExceededLongString(), createContributor("test"), now());
		IStatus status = getItemValidatorService().validateItem(log, null);
		printStatus(status);
		assertTrue("Should be an error status", status.getSeverity() == IStatus.ERROR);
		assertTrue("Status should have multiple errors", status instanceof MultiStatus);
		MultiStatus multi = (MultiStatus)status;
		IStatus[] children  = multi.getChildren();
		assertTrue("Status should have exactly two errors", children.length == 2);
		verifyItWasASizeConstraint(children[0], log);
		verifyItWasASizeConstraint(children[1], log);
	}
	
	public void testValidateLengthConstraintsForFeature1() throws Exception {
		Log log = createLog(createExceededShortString(), createExceededLongString(), createContributor("test"), now());
		// The entry text is still oversized, but only "name" is listed, so exactly one size error
		// must come back.
		String[] propertiesToValidate = new String[]{"name"};
		IStatus status = getItemValidatorService().validateItem(log, propertiesToValidate);
		printStatus(status);
		assertTrue("Should be an error status", status.getSeverity() == IStatus.ERROR);
		assertTrue("Status should have multiple errors", status instanceof MultiStatus);
		MultiStatus multi = (MultiStatus)status;
		IStatus[] children  = multi.getChildren();
		assertTrue("Status should have exactly one error", children.length == 1);
		verifyItWasASizeConstraint(children[0], log);
	}
	
	public void testValidateLengthConstraintsForFeature2() throws Exception {
		Log log = createLog(createExceededShortString(), createExceededLongString(), createContributor("test"), now());
		// A dotted path reaches into the helper list: "logEntries.text" selects the text of each
		// LogEntry, and the name is skipped.
		String[] propertiesToValidate = new String[]{"logEntries.text"};
		IStatus status = getItemValidatorService().validateItem(log, propertiesToValidate);
		printStatus(status);
		assertTrue("Should be an error status", status.getSeverity() == IStatus.ERROR);
		assertTrue("Status should have multiple errors", status instanceof MultiStatus);
		MultiStatus multi = (MultiStatus)status;
		IStatus[] children  = multi.getChildren();
		assertTrue("Status should have exactly one error", children.length == 1);
		verifyItWasASizeConstraint(children[0], log);
	}
	
	public void testValidateLengthConstraintsForFeature3() throws Exception {
		Log log = createLog(createExceededShortString(), createExceededLongString(), createContributor("test"), now());
		// Listing both paths must give the same two errors as validating everything with a null
		// list.
		String[] propertiesToValidate = new String[]{"name", "logEntries.text"};
		IStatus status = getItemValidatorService().validateItem(log, propertiesToValidate);
		printStatus(status);
		assertTrue("Should be an error status", status.getSeverity() == IStatus.ERROR);
		assertTrue("Status should have multiple errors", status instanceof MultiStatus);
		MultiStatus multi = (MultiStatus)status;
		IStatus[] children  = multi.getChildren();
		assertTrue("Status should have exactly two errors", children.length == 2);
		verifyItWasASizeConstraint(children[0], log);
		verifyItWasASizeConstraint(children[1], log);
	}
	
	public void testValidateLengthConstraintsForFeature4() throws Exception {
		Log log = createLog(createExceededShortString(), createExceededLongString(), createContributor("test"), now());
		// An empty array selects no properties. The result is OK even though both strings exceed
		// their limits, while null means all properties.
		String[] propertiesToValidate = new String[]{};
		IStatus status = getItemValidatorService().validateItem(log, propertiesToValidate);
		printStatus(status);
		assertTrue("Status should be OK", status.isOK());
		assertTrue("Should not be a new status or multi-status", status == Status.OK_STATUS);
	}
	
	/**
	 * The log is built by hand, and its entry's text, contributor and time are never set. The
	 * assertions depend on child order: two non-null errors come first, and an empty-string error
	 * for the unset text comes third.
	 */
	public void testValidateUnsetHelperProperties() throws TeamRepositoryException {
		Log log = (Log)ILogVerticalFactory.LOG_ITEM_TYPE.createItem();
		log.setName(createSmallString());
		log.setContextId(IContext.PUBLIC);
		LogEntry entry = TestsFactory.eINSTANCE.createLogEntry();
		log.getLogEntries().add(entry);
		IStatus status = getItemValidatorService().validateItem(log, null);
		printStatus(status);
		assertTrue("Should be an error status", status.getSeverity() == IStatus.ERROR);
		assertTrue("Status should have multiple errors", status instanceof MultiStatus);
		MultiStatus multi = (MultiStatus)status;
		IStatus[] children  = multi.getChildren();
		assertTrue("Status should have exactly 3 errors", children.length == 3);
		
		verifyItWasANonNullConstraint(children[0], log);
		verifyItWasANonNullConstraint(children[1], log);
		verifyItWasAnEmptyStringConstraint(children[2], log);
	}
	
	
	/**
	 * Passing null for all four values should give one non-null error each for the name, text,
	 * contributor and time.
	 */
	public void testNonNullConstraints() throws Exception {
		Log log = createLog(null, null, null, null);
		IStatus status = getItemValidatorService().validateItem(log, null);
		printStatus(status);
		assertTrue("Should be an error status", status.getSeverity() == IStatus.ERROR);
		assertTrue("Status should have multiple errors", status instanceof MultiStatus);
		MultiStatus multi = (MultiStatus)status;
		IStatus[] children  = multi.getChildren();
		assertTrue("Status should have exactly 4 errors", children.length == 4);
		verifyItWasANonNullConstraint(children[0], log);
		verifyItWasANonNullConstraint(children[1], log);
		verifyItWasANonNullConstraint(children[2], log);
		verifyItWasANonNullConstraint(children[3], log);
	}
	
	/**
	 * Empty strings fail a different check than null (code -4). The contributor and time are
	 * valid, so only the two string properties fail.
	 */
	public void testEmptyStringConstraints() throws Exception {
		Log log = createLog("", "", createContributor("test"), now());
		IStatus status = getItemValidatorService().validateItem(log, null);
		printStatus(status);
		assertTrue("Should be an error status", status.getSeverity() == IStatus.ERROR);
		assertTrue("Status should have multiple errors", status instanceof MultiStatus);
		MultiStatus multi = (MultiStatus)status;
		IStatus[] children  = multi.getChildren();
		assertTrue("Status should have exactly 2 errors", children.length == 2);
		verifyItWasAnEmptyStringConstraint(children[0], log);
		verifyItWasAnEmptyStringConstraint(children[1], log);
	}
	
	/**
	 * The internal validator is called directly with no property filter. The child order is not
	 * assumed here, so each child is matched by its property path instead.
	 */
	public void testEmptyStringAndNonNullConstraints() throws Exception {
		Log log = createLog("", "", null, null);
		IStatus status = IInternalItemValidator.INSTANCE.validateConstraints(log);
		printStatus(status);
		assertTrue("Should be an error status", status.getSeverity() == IStatus.ERROR);
		assertTrue("Status should have multiple errors", status instanceof MultiStatus);
		MultiStatus multi = (MultiStatus)status;
		IStatus[] children  = multi.getChildren();
		assertTrue("Status should have exactly 4 errors", children.length == 4);
		
		for (int i = 0; i < children.length; i++) {
			IPropertyConstraintErrorStatus constraint = (IPropertyConstraintErrorStatus)children[i];
			// A one-element path is a property of the item itself, and two-element paths start
			// with the helper list "logEntries".
			if (constraint.getPropertyPath().length == 1 && constraint.getPropertyPath()[0].equals("name")) {
				verifyItWasAnEmptyStringConstraint(constraint, log);
			}
			else if (constraint.getPropertyPath().length == 2 &&
					constraint.getPropertyPath()[0].equals("logEntries") &&
					constraint.getPropertyPath()[1].equals("who")) {
				verifyItWasANonNullConstraint(constraint, log);
			}
			else if (constraint.getPropertyPath().length == 2 &&
					constraint.getPropertyPath()[0].equals("logEntries") &&
					constraint.getPropertyPath()[1].equals("time")) {
				verifyItWasANonNullConstraint(constraint, log);
			}
			else if (constraint.getPropertyPath().length == 2 &&
					constraint.getPropertyPath()[0].equals("logEntries") &&
					constraint.getPropertyPath()[1].equals("text")) {
				verifyItWasAnEmptyStringConstraint(constraint, log);
			}
			else {
				// Any child whose path matches none of the expected four fails the test.
				fail("Unexpected validation error:" + constraint.getMessage());
			}
			
		}
	}

	/**
	 * A contributor item and a handle made from that same item's id both go into the contributors
	 * list. Both point at one item, so one duplicate-reference error (-5) is expected.
	 */
	public void testDuplicateItemHandle() {
		IContributor contributor = (IContributor)IContributor.ITEM_TYPE.createItem();
		IContributorHandle contributorHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(contributor.getItemId(), null);
		List<IContributorHandle> contributorsList = new ArrayList<IContributorHandle>(2);
		contributorsList.add(contributor);
		contributorsList.add(contributorHandle);
		IChangeEvent ce = (IChangeEvent)IChangeEvent.ITEM_TYPE.createItem();
		ce.setContextId(IContext.PUBLIC);
		ce.setContributors(contributorsList);
		IStatus status = IInternalItemValidator.INSTANCE.validateConstraints(ce);
		
		assertEquals("Should be an error status", IStatus.ERROR, status.getSeverity());
		MultiStatus multi = (MultiStatus)status;
		IStatus[] children  = multi.getChildren();
		assertEquals("Number of status children", 1, children.length);
		IPropertyConstraintErrorStatus constraint = (IPropertyConstraintErrorStatus)children[0];
		// duplicate item reference
		assertEquals("Error code", -5, constraint.getCode());
	}
	
	/**
	 * Two distinct helpers in one many-valued list share a single internal id. This should give
	 * exactly one duplicate-helper error (-6).
	 */
	public void testDuplicateHelperReference() {
		RefItem refItem = (RefItem)RefItem.ITEM_TYPE.createItem();
		refItem.setContextId(IContext.PUBLIC);
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		RefHelper helper2 = RefpatternsFactory.eINSTANCE.createRefHelper();
		
		refItem.getManyHelpers().add(helper);
		refItem.getManyHelpers().add(helper2);
		
		// The ids are assigned after both helpers are in the list. testDuplicateHelperReference2
		// shows that adding a copied helper to a list can leave its internal id null.
		UUID uuid = UUID.generate();
		helper.setInternalId(uuid);
		helper2.setInternalId(uuid);
		
		IStatus status = IInternalItemValidator.INSTANCE.validateConstraints(refItem);
		
		assertEquals("Should be an error status", IStatus.ERROR, status.getSeverity());
		MultiStatus multi = (MultiStatus)status;
		IStatus[] children  = multi.getChildren();
		assertEquals("Number of status children", 1, children.length);
		IPropertyConstraintErrorStatus constraint = (IPropertyConstraintErrorStatus)children[0];
		// duplicate helper
		assertEquals("Error code", -6, constraint.getCode());
	}

	/**
	 * A generated UUID in the name makes each run's saved log distinct.
	 */
	public void testDuplicateHelperReference2() throws Exception {
		String name = "TestDupRef" + UUID.generate();
		Log log = createLog(name, "Entry1", createContributor("test"), now());
		// The saved log returned by the service is used from here on, so entry1 already has an
		// internal id that the copy can inherit.
		log = (Log)getLogService().save(log);
		LogEntry entry1 = (LogEntry)log.getLogEntries().get(0);
		
		//the copy keeps the internal id until it is added to the working copy
		LogEntry entry2 = (LogEntry)EcoreUtil.copy((EObject)entry1);
		assertNotNull(entry2.getInternalId());
		
		// Edits go through the working copy of the saved log. Adding the copy clears its id, and
		// the next assertion checks exactly that.
		log = (Log)log.getWorkingCopy();
		log.getLogEntries().add(entry2);
		assertNull(entry2.getInternalId());
		// The cleared id is replaced with entry1's id, which forces two entries in one list to
		// share an internal id.
		entry2.setInternalId(entry1.getInternalId());
		IStatus status = IInternalItemValidator.INSTANCE.validateConstraints(log);
		
		assertEquals("Should be an error status", IStatus.ERROR, status.getSeverity());
		MultiStatus multi = (MultiStatus)status;
		IStatus[] children  = multi.getChildren();
		assertEquals("Number of status children", 1, children.length);
		IPropertyConstraintErrorStatus constraint = (IPropertyConstraintErrorStatus)children[0];
		assertEquals("Error code", -6, constraint.getCode());
		
		// The server-side save must reject the same duplicate that the local validator found. Any
		// return from save means the check was missed.
		try {
			getLogService().save(log);
			fail("Should not have been able to save duplicate UUIDs");
		} catch (PropertyConstraintException e) {
			//do nothing
		}
	}
	

	/**
	 * This test repeats the duplicate internal-id check using the reports of a problem item, which
	 * are reached through the IReport and Helper types.
	 */
	public void testDuplicateHelperReference3() throws Exception {
		ITeam team = (ITeam)ITeam.ITEM_TYPE.createItem();
		team.setName("Some team" + EcoreUtil.generateUUID());
		team.setContextId(IContext.PUBLIC);
		// The team is saved first so the problem's teamResponsible reference points at a stored
		// item.
		getLogService().save(team);
		
		IProblem problem = (LogProblem)IProblem.ITEM_TYPE.createItem();
		problem.setProblemstate(ProblemState.SUBMITTED_LITERAL);
		problem.setTeamResponsible(team);
		problem.setSummary("summary");
		problem.setContextId(IContext.PUBLIC);
		
		
		IReport report = TestsFactory.eINSTANCE.createLogReport();
		report.setSymptoms("1stSave");
		report.setReporter(createContributor("test"));
		report.setDate(new Date());
		report.setResponse("Response");
		
		problem.addReport(report);
		// The report read back from the saved problem carries an internal id, so its copy inherits
		// one.
		problem = (IProblem)getLogService().save(problem);
		
		IReport report1 = (IReport)problem.getReports().get(0);
		IReport report2 = (IReport)EcoreUtil.copy((EObject)report1);
		assertNotNull(((Helper)report2).getInternalId());
		
		// Adding the copy to the working copy's report list clears its id. The cast to Helper is
		// needed to read and set that id through the IReport interface.
		problem =  (IProblem)problem.getWorkingCopy();
		problem.getReports().add(report2);
		assertNull(((Helper)report2).getInternalId());
		((Helper)report2).setInternalId(((Helper)report1).getInternalId());
		
		IStatus status = IInternalItemValidator.INSTANCE.validateConstraints(problem);
		
		assertEquals("Should be an error status", IStatus.ERROR, status.getSeverity());
		MultiStatus multi = (MultiStatus)status;
		IStatus[] children  = multi.getChildren();
		assertEquals("Number of status children", 1, children.length);
		IPropertyConstraintErrorStatus constraint = (IPropertyConstraintErrorStatus)children[0];
		assertEquals("Error code", -6, constraint.getCode());
		
		try {
			// As with the log, saving the duplicate must throw PropertyConstraintException rather
			// than succeed.
			getLogService().save(problem);
			fail("Should not have been able to save duplicate UUIDs");
		} catch (PropertyConstraintException e) {
			//do nothing
		}
	}
	
	/**
	 * Every log built through this method gets the public context, so the context id is never the
	 * property that fails validation.
	 */
	private Log createLog(String name, String entryText, IContributor who, Timestamp when) {
		Log log = createLogWithoutContext(name, entryText, who, when);
		log.setContextId(IContext.PUBLIC);
		return log;
	}
	/**
	 * Builds a log with exactly one entry. Each argument goes straight to its setter without a
	 * check, which is how the tests plant null or empty values.
	 */
	private Log createLogWithoutContext(String name, String entryText, IContributor who, Timestamp when) {
		Log log = (Log)ILogVerticalFactory.LOG_ITEM_TYPE.createItem();
		log.setName(name);
		LogEntry entry = TestsFactory.eINSTANCE.createLogEntry();
		entry.setText(entryText);
		entry.setWho(who);
		entry.setTime(when);
		log.getLogEntries().add(entry);
		return log;
	}

	/**
	 * The loop runs for i from 0 to 10 inclusive, so it appends 11 UUID values, which the size
	 * tests expect to exceed the name limit.
	 */
	private String createExceededShortString() {
		StringBuffer sb = new StringBuffer();
		for (long i = 0; i <= 10L; i++) {
			sb.append(UUID.generate().getUuidValue());
		}
		return sb.toString();
	}
	
	/**
	 * The loop runs for i from 0 to 1424 inclusive and appends 1425 UUID values, which the size
	 * tests expect to exceed the entry text limit.
	 */
	private String createExceededLongString() {
		StringBuffer sb = new StringBuffer();
		for (long i = 0; i <= 1424L; i++) {
			sb.append(UUID.generate().getUuidValue());
		}
		return sb.toString();
	}
	
	private String createSmallString() {
		return UUID.generate().getUuidValue();
	}
	
	/**
	 * The contributor is created only in memory with a user id; it is never saved.
	 */
	private IContributor createContributor(String userid) {
		IContributor contributor = (IContributor)IContributor.ITEM_TYPE.createItem();
		contributor.setUserId(userid);
		return contributor;
	}
	
	/**
	 * The check accepts either max size, 32768 or 250, so it holds for both the name and the text
	 * child. That lets callers check the children without knowing their order. The root type is
	 * compared by identity with the validated item's type.
	 */
	private void verifyItWasASizeConstraint(IStatus status, IItem validated) {
		assertTrue("Should be a size constraint", status.getCode() == -3);
		assertTrue("Should be a size constraint", status instanceof IStringSizeConstraintErrorStatus);
		IStringSizeConstraintErrorStatus stringStatus = (IStringSizeConstraintErrorStatus)status;
		assertTrue(stringStatus.getRootType() == validated.getItemType());
		assertTrue(stringStatus.getMaxSize() == 32768L || stringStatus.getMaxSize() == 250L );
	}
	
	/**
	 * Non-null failures are expected to have code -2 and to report the validated item's type as
	 * their root type.
	 */
	private void verifyItWasANonNullConstraint(IStatus status, IItem validated) {
		assertTrue("Should be a non-null constraint", status.getCode() == -2);
		assertTrue("Should be a non-null constraint", status instanceof IPropertyConstraintErrorStatus);
		IPropertyConstraintErrorStatus errStatus = (IPropertyConstraintErrorStatus)status;
		assertTrue(errStatus.getRootType() == validated.getItemType());
	}
	
	/**
	 * Empty-string failures are expected to have code -4, with the same root-type identity check
	 * as the other verify helpers.
	 */
	private void verifyItWasAnEmptyStringConstraint(IStatus status, IItem validated) {
		assertTrue("Should be an empty string constraint", status.getCode() == -4);
		assertTrue("Should be an empty string constraint", status instanceof IPropertyConstraintErrorStatus);
		IPropertyConstraintErrorStatus errorStatus = (IPropertyConstraintErrorStatus)status;
		assertTrue(errorStatus.getRootType() == validated.getItemType());
	}
	
	
	
	/**
	 * Prints the top-level message, then each child's message on its own tab-indented line. A
	 * plain status prints only its own message.
	 */
	private void printStatus(IStatus status) {
		if (!DEBUG) return;
		System.out.println(status.getMessage());
		if (status instanceof MultiStatus) {
			IStatus[] children = ((MultiStatus)status).getChildren();
			for (IStatus child:children) {
				System.out.println('\t' + child.getMessage());
			}
		}
	}
	
	/**
	 * Builds the time for new log entries from the current wall-clock milliseconds.
	 */
	private Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}
	
	/**
	 * Both service lookups go through getService from the base test case, cast to the requested
	 * interface.
	 */
	private IItemValidatorService getItemValidatorService() {
		return (IItemValidatorService)getService(IItemValidatorService.class);
	}
	private ILogService getLogService() {	
		return (ILogService)getService(ILogService.class);
	}
}
