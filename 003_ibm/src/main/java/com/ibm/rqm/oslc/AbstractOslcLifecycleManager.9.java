package com.ibm.rqm.oslc;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.deployment.model.ESignatureRecord;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseDetail;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.net.URI;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class for OSLC lifecycle managers. Its helpers add RDF statements to Jena resources, and
 * most of them first check whether the request's property list and select ask for the property.
 */
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {
    
    /**
     * Adds one rqm_qm:E-Signature resource per record and links each one from the resource through
     * rqm_qm:eSignature. A null or empty list adds nothing.
     */
    protected void addESignatureToResource(List<ESignatureRecord> esig, IOslcServiceUri uri, Resource resource, IOslcService oslcService,
            IProcessServerService processService) throws TeamRepositoryException {
        
        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();
        // The e-signature is written only when both the property list and the select allow it.
        // Each one allows it when it is null, empty, or names rqm_qm:eSignature.
        if (!((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:eSignature"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:eSignature")))) {
            return;
        }
        
        Model model = resource.getModel();
        
        if (esig == null || esig.isEmpty()) {
            return;
        }
        
        String signatureShapeUri = createLocalResourceShapeUri(oslcService, uri, "E-Signature");
        
        // The list is walked from the end, and record i-1 is titled "E-Signature_" + i, so titles
        // still follow list position. With 3 records, index 2 is added first as E-Signature_3 and
        // index 0 last as E-Signature_1.
        for (int i = esig.size(); i > 0; i--) {
            
            ESignatureRecord esigRecord = esig.get(i - 1);
            
            // Each local resource URI uses the record's internal UUID, so two signatures with
            // identical content still become separate resources.
            String localResourceUri = createLocalResourceUri(uri, ESignatureRecord.HELPER_TYPE.getName(), esigRecord.getInternalId().getUuidValue());
            Resource eSignature = model.createResource(localResourceUri);
            
            eSignature.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#E-Signature"));
            
            eSignature.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(signatureShapeUri));
            
            addServiceProvider(eSignature, uri, oslcService);
            addProjectAreaToResource(uri, eSignature, processService);
            
            addContributorToResource(eSignature, model, model.createProperty("http://purl.org/dc/terms/", "creator"), esigRecord.getSigner());
            eSignature.addLiteral(model.createProperty("http://purl.org/dc/terms/", "created"), TimeUtils.resolveCalendar(esigRecord.getSigned()));
            
            eSignature.addProperty(model.createProperty("http://purl.org/dc/terms/", "title"), "E-Signature_" + i);
            
            // Action, reason and comment are left out when null or empty, so no empty-string
            // literals are written.
            if (esigRecord.getAction() != null && !esigRecord.getAction().isEmpty()) {
                eSignature.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "action"), esigRecord.getAction());
            }
            
            if (esigRecord.getReason() != null && !esigRecord.getReason().isEmpty()) {
                eSignature.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "reason"), esigRecord.getReason());
            }
            
            if (esigRecord.getComment() != null && !esigRecord.getComment().isEmpty()) {
                eSignature.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"), esigRecord.getComment());
            }
            
            resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "eSignature"), eSignature);
        }
    }
    
    /**
     * When selected, the flag is always written as a boolean literal, false included.
     */
    protected void addIsLockedToResource(boolean isLocked, IOslcServiceUri uri, Resource resource) {
        
        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();
        if (!((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isLocked"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:isLocked")))) {
            return;
        }
        
        Model model = resource.getModel();
        
        Property isLockedProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isLocked");
        resource.addLiteral(isLockedProperty, isLocked);
        
    }
    
    /**
     * Declares the seven per-state counters and the total as integer properties with exactly-one
     * occurrence. This list must stay in step with the properties written by
     * addScriptStepCountersToResource.
     */
    protected void createResourceShapeForScriptStepCounters(IOslcServiceUri uri, Resource resourceShapeResource) {
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCountAttempted", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCountBlocked", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCountDeferred", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCountFailed", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCountInconclusive", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCountPassed", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCountPermFailed", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCount", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
    }
    
    /**
     * Shape for resources that report only the total step count and none of the per-state
     * counters.
     */
    protected void createResourceShapeForScriptStepCount(final IOslcServiceUri uri, final Resource resourceShapeResource) {
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCount", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
    }
    
    /**
     * Writes the total step count and then each per-state counter, each checked for the request on
     * its own. This lets a request select some counters and not others.
     */
    protected void addScriptStepCountersToResource(IOslcServiceUri uri, final Resource execution, final int total, final int countAttempted,
            final int countBlocked, final int countDeferred, final int countFailed, final int countInconclusive, final int countPassed,
            final int countPermFailed) throws TeamRepositoryException {
        
        // The total goes through the shared helper so this method and addScriptStepCountToResource
        // write rqm_qm:scriptStepCount the same way.
        addScriptStepCountTotalToResource(uri, execution, total);
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCountAttempted")) {
            Model model = execution.getModel();
            Property scriptStepCountAttemptedProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCountAttempted");
            execution.addLiteral(scriptStepCountAttemptedProperty, countAttempted);
        }
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCountBlocked")) {
            Model model = execution.getModel();
            Property scriptStepCountBlockedProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCountBlocked");
            execution.addLiteral(scriptStepCountBlockedProperty, countBlocked);
        }
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCountDeferred")) {
            Model model = execution.getModel();
            Property scriptStepCountDeferredProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCountDeferred");
            execution.addLiteral(scriptStepCountDeferredProperty, countDeferred);
        }
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCountFailed")) {
            Model model = execution.getModel();
            Property scriptStepCountFailedProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCountFailed");
            execution.addLiteral(scriptStepCountFailedProperty, countFailed);
        }
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCountInconclusive")) {
            Model model = execution.getModel();
            Property scriptStepCountInconclusiveProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCountInconclusive");
            execution.addLiteral(scriptStepCountInconclusiveProperty, countInconclusive);
        }
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCountPassed")) {
            Model model = execution.getModel();
            Property scriptStepCountPassedProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCountPassed");
            execution.addLiteral(scriptStepCountPassedProperty, countPassed);
        }
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCountPermFailed")) {
            Model model = execution.getModel();
            Property scriptStepCountPermFailedProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCountPermFailed");
            execution.addLiteral(scriptStepCountPermFailedProperty, countPermFailed);
        }
    }
    
    protected void addScriptStepCountToResource(IOslcServiceUri uri, final Resource execution, final int total) throws TeamRepositoryException {
        
        addScriptStepCountTotalToResource(uri, execution, total);
    }
    
    private void addScriptStepCountTotalToResource(IOslcServiceUri uri, final Resource execution, final int total) throws TeamRepositoryException {
        
        Model model = execution.getModel();
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCount")) {
            Property scriptStepCountProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCount");
            execution.addLiteral(scriptStepCountProperty, total);
        }
    }
    
    /**
     * Adds one rqm_qm:Snapshot resource per entry and links each one from publishInfo.
     * snapshotInfos must not be null; an empty array adds nothing.
     */
    protected void addSnapshotToResource(Resource publishInfo, IOslcServiceUri uri, URI publishedResourceUri, SnapshotInfo[] snapshotInfos,
            IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {
        
        for (SnapshotInfo snapshotInfo : snapshotInfos) {
            
            Model model = publishInfo.getModel();
            
            Property hasSnapshotProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "snapshot");
            
            // The snapshot URI is the published resource URI plus its revision. For example,
            // .../plan/5 with revision 3 gives .../plan/5?revision=3, so one revision always maps
            // to one resource in the model.
            String snapshotUri = publishedResourceUri.toString() + "?revision=" + snapshotInfo.getRevision();
            
            Resource snapshotResource = model.createResource(snapshotUri);
            snapshotResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Snapshot"));
            
            String shapeUri = createLocalResourceShapeUri(oslcService, uri, "Snapshot");
            snapshotResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(shapeUri));
            
            addServiceProvider(snapshotResource, uri, oslcService);
            addProjectAreaToResource(uri, snapshotResource, processService);
            
            snapshotResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), snapshotInfo.getName());
            
            snapshotResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "revision"), snapshotInfo.getRevision());
            
            // The description is written only when non-empty. Title, revision and modified are
            // always written.
            if (snapshotInfo.getDescription() != null && !snapshotInfo.getDescription().isEmpty()) {
                snapshotResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), snapshotInfo.getDescription());
            }
            
            snapshotResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "modified"), TimeUtils.resolveCalendar(snapshotInfo.getCreated()));
            
            model.add(snapshotResource.getModel());
            
            publishInfo.addProperty(hasSnapshotProperty, snapshotResource);
        }
    }
    
    /**
     * Adds the given test phases, with their plan details, to the resource as test schedule entries.
     */
    protected void addTestScheduleToResource(ITestPhaseHandle[] phases, IOslcServiceUri uri, Resource planResource,
            IIntegrationService integrationService, IContributorService contributorService, IRepositoryItemService itemService,
            IProcessServerService processService, IOslcService oslcService) throws TeamRepositoryException {
        
        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();
        // The same two-part check as for e-signatures, applied to rqm_qm:testSchedule.
        if (!((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testSchedule"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:testSchedule")))) {
            return;
        }
        
        // A null or empty array adds nothing.
        if (phases == null || phases.length <= 0) {
            return;
        }
        
        Model model = planResource.getModel();
        // An empty filter adds no query parameters to the internal id URI.
        Map<String, String[]> filter = Collections.emptyMap();
        
        String testphaseShapeUri = createLocalResourceShapeUri(oslcService, uri, "TestPhase");
        
        Resource phaseResource = null;
        
        for (ITestPhaseHandle testphaseHandle : phases) {
            // Null handles in the array are skipped without failing the rest.
            if (testphaseHandle == null) {
                continue;
            }
            
            // The phase is fetched in full because its id, name, dates and phase details are all
            // read below, and the handle alone does not carry them.
            ITestPhase testphase = (ITestPhase) itemService.fetchItem(testphaseHandle, IRepositoryItemService.COMPLETE);
            
            // The item type name is lowercased with Locale.ROOT so the URI segment does not change
            // with the server's default locale.
            IIntegrationServiceURI phaseUri = integrationService.createInternalIdURI(uri.getProjectAreaHandle(), testphaseHandle.getItemType().getName()
                    .toLowerCase(Locale.ROOT), testphase.getId(), filter);
            phaseResource = model.createResource(phaseUri.toString());
            
            phaseResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#TestPhase"));
            phaseResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(testphaseShapeUri));
            
            addServiceProvider(phaseResource, uri, oslcService);
            addProjectAreaToResource(uri, phaseResource, processService);
            
            phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), testphaseHandle.getItemId().getUuidValue());
            phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "modified"), TimeUtils.resolveCalendar(testphase.modified()));
            
            if (testphase.getName() != null && !testphase.getName().isEmpty()) {
                phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), testphase.getName());
            }
            
            if (testphase.getDescription() != null && !testphase.getDescription().isEmpty()) {
                phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), testphase.getDescription());
            }
            
            String iterationAsString = processService.getFixedResourceURLForProcessItemHandle(testphase.getIteration());
            Resource iterationResource = model.createResource(iterationAsString);
            phaseResource.addProperty(model.createProperty("http://galbenia.net/ns/process#", "iteration"), iterationResource);
            
            // Actual and expected dates are optional and are written only when set. The duration,
            // expected duration, defect, validity and points values that follow are always
            // written, zero included.
            if (testphase.getStartDate() != null) {
                phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "startDate"), TimeUtils.resolveCalendar(testphase.getStartDate()));
            }
            
            if (testphase.getEndDate() != null) {
                phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "endDate"), TimeUtils.resolveCalendar(testphase.getEndDate()));
            }
            
            if (testphase.getExpectedStartDate() != null) {
                phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedStartDate"), TimeUtils.resolveCalendar(testphase.getExpectedStartDate()));
            }
            
            if (testphase.getExpectedEndDate() != null) {
                phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedEndDate"), TimeUtils.resolveCalendar(testphase.getExpectedEndDate()));
            }
            
            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "duration"), testphase.getDuration());
            
            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedDuration"), testphase.getExpectedDuration());
            
            // The expected defect count is narrowed from long to int, so the literal is typed as
            // an int and only the low 32 bits of the value are kept.
            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedDefectNumber"), Integer.valueOf(Long.valueOf(testphase.getExpectedDefects()).intValue()));
            
            // The expected validity rate is narrowed from long to int in the same way, keeping
            // only the low 32 bits.
            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedValidityRate"), Integer.valueOf(Long.valueOf(testphase.getExpectedValidityRate()).intValue()));
            
            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedTotalPoints"), testphase.getExpectedTotalPoints());
            
            List<ITestPhaseDetail> phaseDetails = testphase.getPhaseDetails();
            String planDetailShapeUri = createLocalResourceShapeUri(oslcService, uri, "PlanDetail");
            Resource testPlanDetailResource = null;
            for (ITestPhaseDetail testPlanDetail : phaseDetails) {
                // Null details and details without a date are skipped, since the date is needed to
                // build their URI.
                if (testPlanDetail == null) {
                    continue;
                }
                Timestamp date = testPlanDetail.getDate();
                if (date == null) {
                    continue;
                }
                
                // Plan details are keyed by their date in epoch milliseconds. A date of 1000 gives
                // the local id "1000", so two details with the same timestamp map to one resource
                // and their properties pile up on it.
                String localResourceUri = createLocalResourceUri(phaseUri, "PlanDetail", String.valueOf(date.getTime()));
                testPlanDetailResource = model.createResource(localResourceUri);
                
                testPlanDetailResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#PlanDetail"));
                testPlanDetailResource
                        .addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(planDetailShapeUri));
                
                addServiceProvider(testPlanDetailResource, uri, oslcService);
                addProjectAreaToResource(uri, testPlanDetailResource, processService);
                
                // The title is the string form of the same calendar value that is stored in
                // dc:date.
                testPlanDetailResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), TimeUtils.resolveCalendar(date).toString());
                testPlanDetailResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "date"), TimeUtils.resolveCalendar(date));
                
                if (testPlanDetail.getComment() != null && !testPlanDetail.getComment().isEmpty()) {
                    testPlanDetailResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"), testPlanDetail.getComment());
                }
                
                testPlanDetailResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsAttempted"),
                        new Integer(testPlanDetail.getPointsAttempted()));
                testPlanDetailResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsCompleted"),
                        new Integer(testPlanDetail.getPointsCompleted()));
                
                phaseResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "planDetail"), testPlanDetailResource);
                
            }
            
            // Each phase is linked from the plan after all of its plan details are attached.
            planResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSchedule"), phaseResource);
        }
    }
    
}
