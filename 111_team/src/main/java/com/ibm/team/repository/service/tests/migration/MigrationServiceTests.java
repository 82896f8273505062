/*
 * Tests two server-side migration operations: processing an exported item before import, and
 * replacing the stored repository root. The two processing tests wrap change events and log
 * problems in export records. They register contributor identity replacements and check which
 * contributor references come back substituted, under different values of the createTables and
 * applicationDataImport parameters. Replacements registered in the identity mapping service build
 * up within a test, so each later step still sees the earlier ones. The repository root test trims
 * the database to one root, then calls deleteAndRecreateRepositoryRoot with different flag pairs
 * and reads the root back through a transaction.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryMode;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.model.RepositoryRootHandle;
import com.ibm.team.repository.common.model.query.BaseRepositoryRootQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.internal.tests.LogProblem;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.migration.internal.export.ExportFactory;
import com.ibm.team.repository.migration.internal.export.ExportedAuditable;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.migration.internal.service.IContributorIdentityMappingService;
import com.ibm.team.repository.migration.internal.service.IInternalMigrationInfoService;
import com.ibm.team.repository.migration.internal.service.IInternalMigrationService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.tests.common.IProblem;
import com.ibm.team.repository.tests.common.IReport;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * Holds no fields; every service is looked up through the base class's getService on each call, so
 * nothing is cached between tests.
 */
@Secure
public class MigrationServiceTests extends AbstractRemoteServiceTestCase {

    public MigrationServiceTests ()  {
       // nothing to do
    }

    /**
     * Forwards the test name to the base test case.
     */
    public MigrationServiceTests (String name) {
        super(name);
    }

    /**
     * Processes change events one step at a time and adds identity replacements between steps. The
     * author (set through setItem), the two contributors and the process area must each keep their
     * id or take the matching replacement id. The last two steps flip one parameter each and
     * expect every reference to keep its original id, even though the replacements stay
     * registered.
     */
    public void testProcessItemToBeImported() throws Exception {
        // Ids are generated on every run, so an expected id can only show up when the code under
        // test copies or substitutes it, never by coincidence.
        UUID contributorItemId1 = UUID.generate();
        UUID contributorItemId2 = UUID.generate();
        UUID contributorItemId3 = UUID.generate();
        UUID contributorItemId4 = UUID.generate();
        UUID replacementItemId1 = UUID.generate();
        UUID replacementItemId2 = UUID.generate();
        UUID replacementItemId3 = UUID.generate();
        UUID replacementItemId4 = UUID.generate();

        IInternalMigrationService migrationService = getInternalMigrationService();

        // preparing needed migration parameters
        Map<String, String> migrationParameters = new HashMap<String, String>(5);
        // Parameter values are the strings "false" and "true" from Boolean.toString. The first two
        // groups of steps run with createTables false and applicationDataImport true, the only
        // combination for which the test expects substitution.
        migrationParameters.put("createTables", Boolean.FALSE.toString());
        migrationParameters.put("applicationDataImport", Boolean.TRUE.toString());
        // Parameters, phase and the auditable-to-simple-item mapping are all set on the info
        // service's dispatcher before the first processItemToBeImported call. Every step in this
        // test depends on that setup.
        getMigrationInfoService().getMigrationHandlerDispatcher().setMigrationParameters(migrationParameters);
        getMigrationInfoService().setPhase("fullOfflineExport");
        getMigrationInfoService().getMigrationHandlerDispatcher().initializeAuditableToSimpleItemMapping();

        // Each step builds new handle lists and a new event, so no step receives objects already
        // returned by an earlier call.
        List<IContributorHandle> otherContributors = createContributorHandleList(contributorItemId2, contributorItemId3);
        IChangeEvent changeEvent = createChangeEvent(createContributorHandle(contributorItemId1), otherContributors);

        ExportedItem exportedItem = createExportedItem(changeEvent);
        // The result is cast back to IChangeEvent because the assertions read it as the same item
        // type that went in. The null and the two booleans are the same in every call in both
        // tests; only the parameter map changes.
        IChangeEvent eventToSave = (IChangeEvent)migrationService.processItemToBeImported(exportedItem, null, true, false, migrationParameters);
        
        assertNotNull(eventToSave);
        // The author is stored with setItem, so getItem returns the author handle. With no
        // replacements registered yet, all three ids must come back unchanged.
        assertEquals(contributorItemId1, eventToSave.getItem().getItemId());
        assertEquals(contributorItemId2, ((IContributorHandle)eventToSave.getContributors().get(0)).getItemId());
        assertEquals(contributorItemId3, ((IContributorHandle)eventToSave.getContributors().get(1)).getItemId());

        // replacing the author of the change event
        otherContributors = createContributorHandleList(contributorItemId2, contributorItemId3);
        // The replacement identity is the first argument and the original the second; the
        // assertions below depend on this order. Replacing id 1 must change only the author.
        getIdentityMappingService().addIdentityReplacement(createContributorIdentity(replacementItemId1), createContributorIdentity(contributorItemId1));
        changeEvent = createChangeEvent(createContributorHandle(contributorItemId1), otherContributors);
        exportedItem = createExportedItem(changeEvent);
        eventToSave = (IChangeEvent)migrationService.processItemToBeImported(exportedItem, null, true, false, migrationParameters);
        assertNotNull(eventToSave);
        assertEquals(replacementItemId1, eventToSave.getItem().getItemId()); //replaced
        assertEquals(contributorItemId2, ((IContributorHandle)eventToSave.getContributors().get(0)).getItemId());
        assertEquals(contributorItemId3, ((IContributorHandle)eventToSave.getContributors().get(1)).getItemId());

        // replacing one of the other contributors of the change event, but not the change event author
        otherContributors = createContributorHandleList(contributorItemId2, contributorItemId3);
        // The id 1 replacement from the previous step is still registered, so the author stays
        // replaced while contributor 2 is newly replaced and contributor 3 is untouched.
        getIdentityMappingService().addIdentityReplacement(createContributorIdentity(replacementItemId2), createContributorIdentity(contributorItemId2));
        changeEvent = createChangeEvent(createContributorHandle(contributorItemId1), otherContributors);
        exportedItem = createExportedItem(changeEvent);
        eventToSave = (IChangeEvent)migrationService.processItemToBeImported(exportedItem, null, true, false, migrationParameters);
        assertNotNull(eventToSave);
        assertEquals(replacementItemId1, eventToSave.getItem().getItemId()); //replaced in the previous iteration
        assertEquals(replacementItemId2, ((IContributorHandle)eventToSave.getContributors().get(0)).getItemId()); //replaced
        assertEquals(contributorItemId3, ((IContributorHandle)eventToSave.getContributors().get(1)).getItemId());

        // replacing the remaining contributor, plus the process area
        otherContributors = createContributorHandleList(contributorItemId2, contributorItemId3);
        // Id 4 is a contributor handle placed in the process area slot. The test expects the
        // process area reference to go through the same identity substitution as the contributors.
        getIdentityMappingService().addIdentityReplacement(createContributorIdentity(replacementItemId3), createContributorIdentity(contributorItemId3));
        getIdentityMappingService().addIdentityReplacement(createContributorIdentity(replacementItemId4), createContributorIdentity(contributorItemId4));
        // The three-argument overload also sets the process area, which the earlier steps leave
        // unset.
        changeEvent = createChangeEvent(createContributorHandle(contributorItemId1), otherContributors, createContributorHandle(contributorItemId4));
        exportedItem = createExportedItem(changeEvent);
        eventToSave = (IChangeEvent)migrationService.processItemToBeImported(exportedItem, null, true, false, migrationParameters);
        assertNotNull(eventToSave);
        assertEquals(replacementItemId1, eventToSave.getItem().getItemId()); //replaced in the previous iteration
        assertEquals(replacementItemId2, ((IContributorHandle)eventToSave.getContributors().get(0)).getItemId()); //replaced in the previous iteration
        assertEquals(replacementItemId3, ((IContributorHandle)eventToSave.getContributors().get(1)).getItemId()); //replaced
        assertEquals(replacementItemId4, eventToSave.getProcessArea().getItemId()); //replaced
    
        // with createTables == true, nothing is replaced
        migrationParameters.clear();
        // All four replacements are still registered here. Keeping the originals can therefore
        // only come from createTables being true, not from an empty mapping.
        migrationParameters.put("createTables", Boolean.TRUE.toString());
        migrationParameters.put("applicationDataImport", Boolean.TRUE.toString());
        otherContributors = createContributorHandleList(contributorItemId2, contributorItemId3);
        changeEvent = createChangeEvent(createContributorHandle(contributorItemId1), otherContributors, createContributorHandle(contributorItemId4));
        exportedItem = createExportedItem(changeEvent);
        eventToSave = (IChangeEvent)migrationService.processItemToBeImported(exportedItem, null, true, false, migrationParameters);
        assertNotNull(eventToSave);
        assertEquals(contributorItemId1, eventToSave.getItem().getItemId()); //original
        assertEquals(contributorItemId2, ((IContributorHandle)eventToSave.getContributors().get(0)).getItemId()); //original
        assertEquals(contributorItemId3, ((IContributorHandle)eventToSave.getContributors().get(1)).getItemId()); //original
        assertEquals(contributorItemId4, eventToSave.getProcessArea().getItemId()); //original
        
        // with applicationDataImport == false, nothing is replaced
        migrationParameters.clear();
        // Same check with createTables back to false and applicationDataImport false; the
        // registered replacements must again be ignored.
        migrationParameters.put("createTables", Boolean.FALSE.toString());
        migrationParameters.put("applicationDataImport", Boolean.FALSE.toString());
        otherContributors = createContributorHandleList(contributorItemId2, contributorItemId3);
        changeEvent = createChangeEvent(createContributorHandle(contributorItemId1), otherContributors, createContributorHandle(contributorItemId4));
        exportedItem = createExportedItem(changeEvent);
        eventToSave = (IChangeEvent)migrationService.processItemToBeImported(exportedItem, null, true, false, migrationParameters);
        assertNotNull(eventToSave);
        assertEquals(contributorItemId1, eventToSave.getItem().getItemId()); //original
        assertEquals(contributorItemId2, ((IContributorHandle)eventToSave.getContributors().get(0)).getItemId()); //original
        assertEquals(contributorItemId3, ((IContributorHandle)eventToSave.getContributors().get(1)).getItemId()); //original
        assertEquals(contributorItemId4, eventToSave.getProcessArea().getItemId()); //original
    }

    /**
     * Same pattern as the change-event test, but on a log problem. Covers the modifier, the
     * reporter inside each report, and the emergency contacts list held directly on the problem.
     * Replacements accumulate: ids 1 and 2 first, then 3, then 4 and 5. Each assertion marked
     * "before" depends on a replacement added in an earlier step.
     */
    public void testProcessItemToBeImported2() throws Exception {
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

        IInternalMigrationService migrationService = getInternalMigrationService();

        // preparing needed migration parameters
        Map<String, String> migrationParameters = new HashMap<String, String>(5);
        migrationParameters.put("createTables", Boolean.FALSE.toString());
        migrationParameters.put("applicationDataImport", Boolean.TRUE.toString());
       // Same setup order as the first test: parameters, then phase, then mapping initialisation,
       // all before processing.
       getMigrationInfoService().getMigrationHandlerDispatcher().setMigrationParameters(migrationParameters);
        getMigrationInfoService().setPhase("fullOfflineExport");
        getMigrationInfoService().getMigrationHandlerDispatcher().initializeAuditableToSimpleItemMapping();

        List<IContributorHandle> reporters = createContributorHandleList(contributorItemId2, contributorItemId3);
        // Contributor 1 becomes modifiedBy, and contributors 2 and 3 become the reporters of the
        // first and second report.
        IProblem problem = createLogProblem(createContributorHandle(contributorItemId1), reporters);

        ExportedItem exportedItem = createExportedItem(problem);
        // Cast back to IProblem so the modifier and reports can be read off the returned item.
        IProblem problemToSave = (IProblem)migrationService.processItemToBeImported(exportedItem, null, true, false, migrationParameters);
        assertNotNull(problemToSave);
        assertEquals(contributorItemId1, problemToSave.getModifiedBy().getItemId());
        // Reports are read by position, so these checks rely on the reports keeping the order in
        // which createLogProblem added them.
        assertEquals(contributorItemId2, ((IReport)problemToSave.getReports().get(0)).getReporter().getItemId());
        assertEquals(contributorItemId3, ((IReport)problemToSave.getReports().get(1)).getReporter().getItemId());

        // replacing the modifier and the first reporter
        reporters = createContributorHandleList(contributorItemId2, contributorItemId3);
        // Two replacements are added at once. The second reporter has none yet and must keep its
        // id, which shows that only registered identities change.
        getIdentityMappingService().addIdentityReplacement(createContributorIdentity(replacementItemId1), createContributorIdentity(contributorItemId1));
        getIdentityMappingService().addIdentityReplacement(createContributorIdentity(replacementItemId2), createContributorIdentity(contributorItemId2));
        problem = createLogProblem(createContributorHandle(contributorItemId1), reporters);
        exportedItem = createExportedItem(problem);
        problemToSave = (IProblem)migrationService.processItemToBeImported(exportedItem, null, true, false, migrationParameters);
        assertNotNull(problemToSave);
        assertEquals(replacementItemId1, problemToSave.getModifiedBy().getItemId()); //replaced
        assertEquals(replacementItemId2, ((IReport)problemToSave.getReports().get(0)).getReporter().getItemId()); //replaced
        assertEquals(contributorItemId3, ((IReport)problemToSave.getReports().get(1)).getReporter().getItemId()); //unchanged

        // replacing only one contributor
        reporters = createContributorHandleList(contributorItemId2, contributorItemId3);
        // Emergency contacts 4 and 5 have no replacement in this step and must come through
        // unchanged while reporter 3 is newly replaced.
        List<IContributorHandle> emergencyContacts = createContributorHandleList(contributorItemId4, contributorItemId5);
        getIdentityMappingService().addIdentityReplacement(createContributorIdentity(replacementItemId3), createContributorIdentity(contributorItemId3));
        problem = createLogProblemWithEmergencyContacts(createContributorHandle(contributorItemId1), reporters, emergencyContacts);
        exportedItem = createExportedItem(problem);
        problemToSave = (IProblem)migrationService.processItemToBeImported(exportedItem, null, true, false, migrationParameters);
        assertNotNull(problemToSave);
        assertEquals(replacementItemId1, problemToSave.getModifiedBy().getItemId()); //replaced before
        assertEquals(replacementItemId2, ((IReport)problemToSave.getReports().get(0)).getReporter().getItemId()); //replaced before
        assertEquals(replacementItemId3, ((IReport)problemToSave.getReports().get(1)).getReporter().getItemId()); //replaced now
        // The emergency contacts are reached by casting to LogProblem, the concrete type
        // createLogProblem builds.
        assertEquals(contributorItemId4, ((IContributorHandle)((LogProblem)problemToSave).getEmergencyContacts().get(0)).getItemId()); //unchanged
        assertEquals(contributorItemId5, ((IContributorHandle)((LogProblem)problemToSave).getEmergencyContacts().get(1)).getItemId()); //unchanged

        // replacing the emergency contacts
        reporters = createContributorHandleList(contributorItemId2, contributorItemId3);
        emergencyContacts = createContributorHandleList(contributorItemId4, contributorItemId5);
        // With ids 4 and 5 now registered, every reference on the problem (modifier, both
        // reporters, both contacts) is expected to carry a replacement id.
        getIdentityMappingService().addIdentityReplacement(createContributorIdentity(replacementItemId4), createContributorIdentity(contributorItemId4));
        getIdentityMappingService().addIdentityReplacement(createContributorIdentity(replacementItemId5), createContributorIdentity(contributorItemId5));
        problem = createLogProblemWithEmergencyContacts(createContributorHandle(contributorItemId1), reporters, emergencyContacts);
        exportedItem = createExportedItem(problem);
        problemToSave = (IProblem)migrationService.processItemToBeImported(exportedItem, null, true, false, migrationParameters);
        assertNotNull(problemToSave);
        assertEquals(replacementItemId1, problemToSave.getModifiedBy().getItemId()); //replaced before
        assertEquals(replacementItemId2, ((IReport)problemToSave.getReports().get(0)).getReporter().getItemId()); //replaced before
        assertEquals(replacementItemId3, ((IReport)problemToSave.getReports().get(1)).getReporter().getItemId()); //replaced before
        assertEquals(replacementItemId4, ((IContributorHandle)((LogProblem)problemToSave).getEmergencyContacts().get(0)).getItemId()); //replaced
        assertEquals(replacementItemId5, ((IContributorHandle)((LogProblem)problemToSave).getEmergencyContacts().get(1)).getItemId()); //replaced

        // with createTables == true, nothing is replaced
        migrationParameters.clear();
        // Every contributor id now has a replacement, so this step is the strongest check that
        // createTables true turns substitution off for all five references.
        migrationParameters.put("createTables", Boolean.TRUE.toString());
        migrationParameters.put("applicationDataImport", Boolean.TRUE.toString());
        reporters = createContributorHandleList(contributorItemId2, contributorItemId3);
        emergencyContacts = createContributorHandleList(contributorItemId4, contributorItemId5);
        problem = createLogProblemWithEmergencyContacts(createContributorHandle(contributorItemId1), reporters, emergencyContacts);
        exportedItem = createExportedItem(problem);
        problemToSave = (IProblem)migrationService.processItemToBeImported(exportedItem, null, true, false, migrationParameters);
        assertNotNull(problemToSave);
        assertEquals(contributorItemId1, problemToSave.getModifiedBy().getItemId());
        assertEquals(contributorItemId2, ((IReport)problemToSave.getReports().get(0)).getReporter().getItemId());
        assertEquals(contributorItemId3, ((IReport)problemToSave.getReports().get(1)).getReporter().getItemId());
        assertEquals(contributorItemId4, ((IContributorHandle)((LogProblem)problemToSave).getEmergencyContacts().get(0)).getItemId());
        assertEquals(contributorItemId5, ((IContributorHandle)((LogProblem)problemToSave).getEmergencyContacts().get(1)).getItemId());

        // with applicationDataImport == false, nothing is replaced
        migrationParameters.clear();
        // applicationDataImport false must likewise turn substitution off for all five references.
        migrationParameters.put("createTables", Boolean.FALSE.toString());
        migrationParameters.put("applicationDataImport", Boolean.FALSE.toString());
        reporters = createContributorHandleList(contributorItemId2, contributorItemId3);
        emergencyContacts = createContributorHandleList(contributorItemId4, contributorItemId5);
        problem = createLogProblemWithEmergencyContacts(createContributorHandle(contributorItemId1), reporters, emergencyContacts);
        exportedItem = createExportedItem(problem);
        problemToSave = (IProblem)migrationService.processItemToBeImported(exportedItem, null, true, false, migrationParameters);
        assertNotNull(problemToSave);
        assertEquals(contributorItemId1, problemToSave.getModifiedBy().getItemId());
        assertEquals(contributorItemId2, ((IReport)problemToSave.getReports().get(0)).getReporter().getItemId());
        assertEquals(contributorItemId3, ((IReport)problemToSave.getReports().get(1)).getReporter().getItemId());
        assertEquals(contributorItemId4, ((IContributorHandle)((LogProblem)problemToSave).getEmergencyContacts().get(0)).getItemId());
        assertEquals(contributorItemId5, ((IContributorHandle)((LogProblem)problemToSave).getEmergencyContacts().get(1)).getItemId());
    }

    /**
     * Java picks this overload or the one below from the static type of the argument. This one
     * wraps a simple item in a plain ExportedItem with no extra flags.
     */
    private ExportedItem createExportedItem(ISimpleItem simpleItem) {
        ExportedItem exportedItem = ExportFactory.eINSTANCE.createExportedItem();
        exportedItem.setItem((EObject)simpleItem);
        return exportedItem;
    }

    /**
     * Wraps an auditable in an ExportedAuditable marked current and returns it as its ExportedItem
     * supertype, so callers can handle both kinds the same way.
     */
    private ExportedItem createExportedItem(IAuditable auditable) {
        ExportedAuditable exportedAuditable = ExportFactory.eINSTANCE.createExportedAuditable();
        exportedAuditable.setItem((EObject)auditable);
        exportedAuditable.setCurrent(true);
        return exportedAuditable;
    }

    /**
     * Puts the given contributor into the event's item slot and stores the list as the event's
     * contributors. The process area is left unset.
     */
    private IChangeEvent createChangeEvent(IContributorHandle contributorHandle, List<IContributorHandle> otherContributors) {
        IChangeEvent changeEvent = (IChangeEvent)IChangeEvent.ITEM_TYPE.createItem();
        changeEvent.setItem(contributorHandle);
        changeEvent.setContributors(otherContributors);
        return changeEvent;
    }

    /**
     * Same as the two-argument version, but also stores the third handle as the process area.
     */
    private IChangeEvent createChangeEvent(IContributorHandle contributorHandle, List<IContributorHandle> otherContributors, IContributorHandle processHandle) {
        IChangeEvent changeEvent = (IChangeEvent)IChangeEvent.ITEM_TYPE.createItem();
        changeEvent.setItem(contributorHandle);
        changeEvent.setContributors(otherContributors);
        changeEvent.setProcessArea(processHandle);
        return changeEvent;
    }

    /**
     * Builds a log problem that is not a working copy and has a fresh state id. It has exactly two
     * reports in a fixed order. The reporters list must hold at least two handles; a shorter list
     * fails with an IndexOutOfBoundsException from get(1).
     */
    private IProblem createLogProblem(IContributorHandle modifiedBy, List<IContributorHandle> reporters) {
        IProblem problem = (IProblem)IProblem.ITEM_TYPE.createItem();
        ((LogProblem)problem).setStateId(UUID.generate());
        ((LogProblem)problem).setWorkingCopy(false);

        ((LogProblem)problem).setModifiedBy(modifiedBy);

        // The symptom text differs between the two reports so they can be told apart. The date is
        // the current time when the report is built.
        IReport report1 = TestsFactory.eINSTANCE.createLogReport();
        report1.setSymptoms("1stSave");
        report1.setDate(new Date());
        report1.setReporter(reporters.get(0));
        // Reports are added in order, first reporters.get(0) and then reporters.get(1). The
        // assertions read them back at positions 0 and 1.
        problem.addReport(report1);

        IReport report2 = TestsFactory.eINSTANCE.createLogReport();
        report2.setSymptoms("2ndSave");
        report2.setDate(new Date());
        report2.setReporter(reporters.get(1));
        problem.addReport(report2);

        return problem;
    }

    /**
     * Builds the problem through createLogProblem, then appends the contacts to the list returned
     * by getEmergencyContacts. The contacts keep the order of the given list.
     */
    private IProblem createLogProblemWithEmergencyContacts(IContributorHandle modifiedBy, List<IContributorHandle> reporters, List<IContributorHandle> emergencyContacts) {
        IProblem problem = createLogProblem(modifiedBy, reporters);
        ((LogProblem)problem).getEmergencyContacts().addAll(emergencyContacts);

        return problem;
    }

    /**
     * Creates an identity from the given UUID through the ContributorIdentity factory. The
     * identity mapping service is keyed by these identities, not by handles.
     */
    private IContributorIdentity createContributorIdentity(UUID identityId){
        return ContributorIdentity.FACTORY.create(identityId);
    }

    /**
     * Builds a contributor handle from the item id alone, passing null as the second argument of
     * createItemHandle.
     */
    private IContributorHandle createContributorHandle(UUID contributorItemId) {
        return (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(contributorItemId, null);
    }

    /**
     * Always returns a new two-element list, in argument order, so position 0 holds the first id
     * and position 1 the second.
     */
    private List<IContributorHandle> createContributorHandleList(UUID contributorItemId, UUID contributorItemId2) {
        List<IContributorHandle> otherContributors = new ArrayList<IContributorHandle>(2);
        otherContributors.add(createContributorHandle(contributorItemId));
        otherContributors.add(createContributorHandle(contributorItemId2));
        return otherContributors;
    }

    /**
     * Reduces the database to a single repository root, records its id, then replaces it three
     * times with new roots. The first flag decides whether anything is replaced. The second flag
     * decides whether modifiedBy is kept (true) or set to the admin contributor (false).
     * Predecessor states are expected to be null after every replacement, whether or not the new
     * root had them set.
     */
    @SuppressWarnings("boxing")
    public void testDeleteAndRecreateRepositoryRoot() throws Exception {
        IInternalMigrationService migrationService = getInternalMigrationService();
        // Service initialisation runs before any repository root is read or replaced.
        getInternalMigrationService().initializeServices();

        UUID contributorItemId1 = UUID.generate();
        UUID contributorItemId2 = UUID.generate();
        UUID contributorItemId3 = UUID.generate();
        UUID predecessor = UUID.generate();
        UUID mergePredecessor = UUID.generate();
        // Three separate uniqueName calls give three names, so each name assertion can only pass
        // for the root written in that step.
        String repoRootName1 = uniqueName("testDeleteAndRecreateRepositoryRoot");
        String repoRootName2 = uniqueName("testDeleteAndRecreateRepositoryRoot");
        String repoRootName3 = uniqueName("testDeleteAndRecreateRepositoryRoot");

        // keep only the first repository root, remove any extra ones
        IItemHandle[] itemHandles = getRepositoryRootHandles();
        // A database with no repository root fails the test at once, since fail throws before the
        // deletion loop is reached.
        if (itemHandles.length == 0) {
            fail("No repo root in db"); //$NON-NLS-1$
        }
        // Handles come back ordered by ascending modified time. Index 0, the least recently
        // modified root, is kept and every later one is deleted.
        if (itemHandles.length > 1) {
            for (int i = 1; i < itemHandles.length; i++) {
                // Each deletion uses a fresh handle carrying only the item id taken from the query
                // result.
                RepositoryRootHandle repoRootHandle = RepositoryFactory.eINSTANCE.createRepositoryRootHandle();
                repoRootHandle.setItemId(itemHandles[i].getItemId());
                getRepositoryImportService().deleteItemInTxn(repoRootHandle);
            }
        }
        // The id of this root is the baseline every later step compares against.
        IRepositoryRoot originalRepoRoot = fetchRepositoryRootFromDB();
        IContributorHandle modifiedBy1 = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(contributorItemId1, null);
        IContributorHandle modifiedBy2 = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(contributorItemId2, null);
        IContributorHandle modifiedBy3 = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(contributorItemId3, null);

        // The new root has its own generated item id and random predecessor ids. The test checks
        // that those predecessors are not carried into the stored root.
        RepositoryRoot newRepoRoot = createRepositoryRoot(repoRootName1, modifiedBy1, predecessor, mergePredecessor);

        // with the first flag false, the existing root is kept
        migrationService.deleteAndRecreateRepositoryRoot(newRepoRoot, false, true);

        IRepositoryRoot repoRootInDB = fetchRepositoryRootFromDB();
        assertNotNull(repoRootInDB);
        assertEquals(originalRepoRoot.getItemId(), repoRootInDB.getItemId()); // unchanged
        // With the first flag now true, the stored root must take the new item id, name and
        // modifiedBy, while both predecessor states come back null.
        migrationService.deleteAndRecreateRepositoryRoot(newRepoRoot, true, true);
        repoRootInDB = fetchRepositoryRootFromDB();
        assertNotNull(repoRootInDB);
        // Each step compares against the original root id, not the previous step's id. A step that
        // left the previous replacement in place would still pass this check; the name assertion
        // that follows tells the steps apart.
        assertNotEquals(originalRepoRoot.getItemId(), repoRootInDB.getItemId()); // changed
        assertEquals(repoRootName1, repoRootInDB.getName()); //updated name
        assertEquals(modifiedBy1.getItemId(), repoRootInDB.getModifiedBy().getItemId()); //updated modifiedBy
        assertNull(repoRootInDB.getPredecessorState()); //reset
        assertNull(repoRootInDB.getMergePredecessorState()); //reset

        // change the name, the modifiedBy and the predecessors
        newRepoRoot = createRepositoryRoot(repoRootName2, modifiedBy2, predecessor, mergePredecessor);
        // The second flag is now false. The given modifiedBy (contributor 2) is expected to be
        // replaced by the admin contributor's UUID.
        migrationService.deleteAndRecreateRepositoryRoot(newRepoRoot, true, false);
        repoRootInDB = fetchRepositoryRootFromDB();
        assertNotNull(repoRootInDB);
        assertNotEquals(originalRepoRoot.getItemId(), repoRootInDB.getItemId()); // changed
        assertEquals(repoRootName2, repoRootInDB.getName()); //updated name
        assertEquals(Contributor.ADMIN_UUID, repoRootInDB.getModifiedBy().getItemId()); //modifiedBy set to admin
        assertNull(repoRootInDB.getPredecessorState()); //reset
        assertNull(repoRootInDB.getMergePredecessorState()); //reset

        // use null for the predecessors
        newRepoRoot = createRepositoryRoot(repoRootName3, modifiedBy3, null, null);
        migrationService.deleteAndRecreateRepositoryRoot(newRepoRoot, true, true);
        repoRootInDB = fetchRepositoryRootFromDB();
        assertNotNull(repoRootInDB);
        assertNotEquals(originalRepoRoot.getItemId(), repoRootInDB.getItemId()); // changed
        assertEquals(repoRootName3, repoRootInDB.getName()); //updated name
        assertEquals(modifiedBy3.getItemId(), repoRootInDB.getModifiedBy().getItemId()); //updated modifiedBy
        assertNull(repoRootInDB.getPredecessorState());
        assertNull(repoRootInDB.getMergePredecessorState());
    }

    /**
     * Builds an in-memory root with fresh item and state ids, the public context, development
     * mode, no reset required and a modification time of now. Predecessor ids are set only when
     * non-null, so passing null leaves them at their defaults.
     */
    private RepositoryRoot createRepositoryRoot(String name, IContributorHandle handle, UUID predecessor, UUID mergePredecessor) {
        RepositoryRoot repositoryRoot = RepositoryFactory.eINSTANCE.createRepositoryRoot();

        repositoryRoot.setItemId(UUID.generate());
        repositoryRoot.setStateId(UUID.generate());
        repositoryRoot.setContextId(IContext.PUBLIC);
        repositoryRoot.setMode(RepositoryMode.DEVELOPMENT_LITERAL);
        repositoryRoot.setResetRequired(false);
        repositoryRoot.setName(name);
        repositoryRoot.setModifiedBy(handle);
        repositoryRoot.setModified(new Timestamp(System.currentTimeMillis()));
        if (predecessor != null) {
            repositoryRoot.setPredecessor(predecessor);
        }
        if (mergePredecessor != null) {
            repositoryRoot.setMergePredecessor(mergePredecessor);
        }

        return repositoryRoot;
    }

    /**
     * Runs the read inside a transaction and hands the mediator the metadata provider and mapping
     * services it needs. The anonymous runnable's RepositoryRoot result is returned as
     * IRepositoryRoot.
     */
    private IRepositoryRoot fetchRepositoryRootFromDB() throws TeamRepositoryException {
        return (IRepositoryRoot)getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<RepositoryRoot>() {

            @Override
            public RepositoryRoot run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return txMediator.getRepositoryRoot(getComponentMetadataProviderManagerService(), getMappingService());
            }
        });
    }

    /**
     * Queries every repository root with no query parameters, sorted by ascending modified time,
     * and returns only the handles. The ordering is what lets the test above keep the least
     * recently modified root.
     */
    private IItemHandle[] getRepositoryRootHandles() throws Exception{
        BaseRepositoryRootQueryModel.RepositoryRootQueryModel model = BaseRepositoryRootQueryModel.RepositoryRootQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
        query.orderByAsc(model.modified());
        IItemQueryResult result = getServerQueryService().queryItems(query, new Object[0]);
        return result.toHandleArray();
    }

    /**
     * This getter and the ones below fetch their service from the base class on every call and
     * keep no reference.
     */
    private IInternalMigrationService getInternalMigrationService() {
        return getService(IInternalMigrationService.class);
    }
    
    private IContributorIdentityMappingService getIdentityMappingService() {
        return getService(IContributorIdentityMappingService.class);
    }

    private IInternalMigrationInfoService getMigrationInfoService() {
        return getService(IInternalMigrationInfoService.class);
    }

    private IInternalTransactionService getInternalTransactionService() {
        return getService(IInternalTransactionService.class);
    }

    private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
        return getService(IComponentMetadataProviderManagerService.class);
    }

    private IMappingService getMappingService() {
        return getService(IMappingService.class);
    }

    private IRepositoryImportService getRepositoryImportService() {
        return getService(IRepositoryImportService.class);
    }
}
