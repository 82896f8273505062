package com.ibm.rqm.oslc;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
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
 * Shared base for OSLC lifecycle managers that write QM properties into a Jena RDF model, one
 * literal or linked resource per property.
 */
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements
        IMultivaluedPropertyManager<T>, IOslcConstants {

    /**
     * Adds rqm_qm:isLocked only when both the property list and the select allow it. A null or
     * empty list places no limit, so the property is written when neither list is given.
     */
    protected void addIsLockedToResource(boolean isLocked, IOslcServiceUri serviceUri,
            Resource resource) {
        IOslcPropertyList propertyList = serviceUri.getPropertyList();
        IOslcPropertyList select = serviceUri.getSelect();
        // Both filters must pass. A property named in the property list but left out of a
        // non-empty select is not written.
        if (((propertyList == null || propertyList.isEmpty()) || propertyList
                .hasProperty("rqm_qm:isLocked"))
                && ((select == null || select.isEmpty()) || select
                        .hasProperty("rqm_qm:isLocked"))) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isLocked");
            resource.addLiteral(property, isLocked);
        }
    }

    /**
     * Declares the nine script step counter properties on the resource shape. Each one is a
     * required single xsd:integer, so every name here needs a matching literal from
     * addScriptStepCountersToResource.
     */
    protected void createResourceShapeForScriptStepCounters(IOslcServiceUri serviceUri,
            Resource resourceShapeResource) {
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountAttempted", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountBlocked", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountDeferred", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountSkipped", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountFailed", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountInconclusive", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountPassed", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountPermFailed", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCount", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
    }

    /**
     * Declares only the total step count. It is for resources that report the total without the
     * per-result counters.
     */
    protected void createResourceShapeForScriptStepCount(IOslcServiceUri serviceUri,
            Resource resourceShapeResource) {
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCount", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
    }

    /**
     * Writes the total and then each per-result counter. Each property passes through its own
     * shouldAddPropertyToResource check, so a select can ask for any subset of them.
     */
    protected void addScriptStepCountersToResource(IOslcServiceUri serviceUri, Resource resource,
            int scriptStepCountTotal, int scriptStepCountAttempted, int scriptStepCountBlocked,
            int scriptStepCountDeferred, int scriptStepCountSkipped, int scriptStepCountFailed,
            int scriptStepCountInconclusive, int scriptStepCountPassed,
            int scriptStepCountPermFailed) throws TeamRepositoryException {
        // The total goes through the same helper as addScriptStepCountToResource, so both paths
        // write rqm_qm:scriptStepCount the same way.
        addScriptStepCountTotalToResource(serviceUri, resource, scriptStepCountTotal);
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountAttempted")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountAttempted");
            resource.addLiteral(property, scriptStepCountAttempted);
        }
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountBlocked")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountBlocked");
            resource.addLiteral(property, scriptStepCountBlocked);
        }
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountDeferred")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountDeferred");
            resource.addLiteral(property, scriptStepCountDeferred);
        }
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountSkipped")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountSkipped");
            resource.addLiteral(property, scriptStepCountSkipped);
        }
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountFailed")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountFailed");
            resource.addLiteral(property, scriptStepCountFailed);
        }
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountInconclusive")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountInconclusive");
            resource.addLiteral(property, scriptStepCountInconclusive);
        }
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountPassed")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountPassed");
            resource.addLiteral(property, scriptStepCountPassed);
        }
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountPermFailed")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountPermFailed");
            resource.addLiteral(property, scriptStepCountPermFailed);
        }
    }

    /**
     * Writes only the total step count. This is the single-count form of
     * addScriptStepCountersToResource.
     */
    protected void addScriptStepCountToResource(IOslcServiceUri serviceUri, Resource resource,
            int scriptStepCount) throws TeamRepositoryException {
        addScriptStepCountTotalToResource(serviceUri, resource, scriptStepCount);
    }

    /**
     * Shared writer for rqm_qm:scriptStepCount. The value is stored as given, so zero or a
     * negative count is written unchanged.
     */
    private void addScriptStepCountTotalToResource(IOslcServiceUri serviceUri, Resource resource,
            int scriptStepCountTotal) throws TeamRepositoryException {
        Model model = resource.getModel();
        if (shouldAddPropertyToResource(serviceUri, resource, "rqm_qm:scriptStepCount")) {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCount");
            resource.addLiteral(property, scriptStepCountTotal);
        }
    }

    /**
     * Adds one rqm_qm:snapshot link per entry in the array. An empty array adds nothing, and a
     * null array throws when the loop starts.
     */
    protected void addSnapshotToResource(Resource resource, IOslcServiceUri serviceUri,
            URI reportableResourceUri, SnapshotInfo[] snapshotInfoArray,
            IOslcService oslcService, IProcessServerService processService)
            throws TeamRepositoryException {
        for (SnapshotInfo snapshotInfo : snapshotInfoArray) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "snapshot");

            // The snapshot URI is the reportable resource URI with the revision appended. For
            // example, ".../resource" with revision 3 gives ".../resource?revision=3". Two entries
            // with the same revision therefore describe the same RDF node.
            String snapshotUri = new StringBuilder(reportableResourceUri.toString())
                    .append("?revision=").append(snapshotInfo.getRevision()).toString();
            Resource snapshotResource = model.createResource(snapshotUri);
            snapshotResource.addProperty(RDF.type,
                    model.createResource("http://galbenia.net/ns/qm/rqm#Snapshot"));
            String instanceShapeUri = createLocalResourceShapeUri(oslcService, serviceUri,
                    "Snapshot");
            snapshotResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
                    model.createResource(instanceShapeUri));
            // Each snapshot node carries its own service provider and project area, so it can be
            // read on its own.
            addServiceProvider(snapshotResource, serviceUri, oslcService);
            addProjectAreaToResource(serviceUri, snapshotResource, processService);
            snapshotResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                    snapshotInfo.getName());
            snapshotResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "revision"),
                    snapshotInfo.getRevision());
            // The description is written only when it is present and not empty. A blank
            // description is never stored as an empty literal.
            if (snapshotInfo.getDescription() != null && !snapshotInfo.getDescription().isEmpty()) {
                snapshotResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),
                        snapshotInfo.getDescription());
            }
            snapshotResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "modified"),
                    RdfUtils.createXsdDateTimeLiteral(snapshotInfo.getCreated()));
            model.add(snapshotResource.getModel());
            // The link from the parent is added after the snapshot node is fully populated.
            resource.addProperty(property, snapshotResource);
        }
    }

    /**
     * Writes rqm_qm:testSchedule links for the given test phases. It is gated by the property list
     * and the select in the same way as isLocked.
     */
    protected void addTestScheduleToResource(ITestPhaseHandle[] testPhaseHandles,
            IOslcServiceUri serviceUri, Resource resource,
            IIntegrationService integrationService,
            IContributorService contributorService,
            IRepositoryItemService itemService, IProcessServerService processService,
            IOslcService oslcService) throws TeamRepositoryException {
        IOslcPropertyList propertyList = serviceUri.getPropertyList();
        IOslcPropertyList select = serviceUri.getSelect();
        if (((propertyList == null || propertyList.isEmpty()) || propertyList
                .hasProperty("rqm_qm:testSchedule"))
                && ((select == null || select.isEmpty()) || select
                        .hasProperty("rqm_qm:testSchedule"))) {
            // A null or empty handle array adds nothing. A null handle, or a handle whose phase
            // cannot be loaded, is skipped without failing the rest.
            if (testPhaseHandles != null && testPhaseHandles.length > 0) {
                Model model = resource.getModel();
                Map<String, String[]> emptyMap = Collections.emptyMap();

                // All phases share one instance shape, so its URI is computed once before the
                // loop.
                String scheduleShapeUri = createLocalResourceShapeUri(oslcService, serviceUri,
                        "TestPhase");

                for (ITestPhaseHandle handle : testPhaseHandles) {
                    if (handle != null) {
                        ITestPhase phase = (ITestPhase) getSubItemFromRepository(handle);
                        if (phase != null) {
                            // The item type name is lowercased with Locale.ROOT so the URI segment
                            // does not depend on the server locale. For example, under a Turkish
                            // default locale "I" would not map to "i".
                            IIntegrationServiceURI phaseUri = integrationService
                                    .createInternalIdURI(serviceUri.getProjectAreaHandle(), handle
                                            .getItemType().getName().toLowerCase(Locale.ROOT),
                                            phase.getId(), emptyMap);
                            Resource phaseResource = model.createResource(phaseUri.toString());
                            phaseResource.addProperty(RDF.type,
                                    model.createResource("http://galbenia.net/ns/qm/rqm#TestPhase"));
                            phaseResource.addProperty(model.createProperty("http://open-services.net/ns/core#",
                                    "instanceShape"), model.createResource(scheduleShapeUri));
                            addServiceProvider(phaseResource, serviceUri, oslcService);
                            addProjectAreaToResource(serviceUri, phaseResource, processService);
                            // The identifier is the handle's item UUID, not the phase id used in
                            // the resource URI.
                            phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"),
                                    handle.getItemId().getUuidValue());
                            phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "modified"),
                                    RdfUtils.createXsdDateTimeLiteral(phase.modified()));
                            if (phase.getName() != null && !phase.getName().isEmpty()) {
                                phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                                        phase.getName());
                            }
                            if (phase.getDescription() != null && !phase.getDescription().isEmpty()) {
                                phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/",
                                        "description"), phase.getDescription());
                            }
                            // Every phase links to an iteration. The shown code does not check for
                            // a missing iteration handle.
                            Resource iterationResource = model.createResource(processService
                                    .getFixedResourceURLForProcessItemHandle(phase.getIteration()));
                            phaseResource.addProperty(model.createProperty("http://galbenia.net/ns/process#", "iteration"),
                                    iterationResource);
                            // The start, end and expected dates are optional. Each one is written
                            // only when set.
                            if (phase.getStartDate() != null) {
                                phaseResource.addLiteral(
                                        model.createProperty("http://galbenia.net/ns/qm/rqm#", "startDate"),
                                        RdfUtils.createXsdDateTimeLiteral(phase.getStartDate()));
                            }
                            if (phase.getEndDate() != null) {
                                phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "endDate"),
                                        RdfUtils.createXsdDateTimeLiteral(phase.getEndDate()));
                            }
                            if (phase.getExpectedStartDate() != null) {
                                phaseResource.addLiteral(
                                        model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedStartDate"),
                                        RdfUtils.createXsdDateTimeLiteral(phase
                                                .getExpectedStartDate()));
                            }
                            if (phase.getExpectedEndDate() != null) {
                                phaseResource.addLiteral(
                                        model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedEndDate"),
                                        RdfUtils.createXsdDateTimeLiteral(phase
                                                .getExpectedEndDate()));
                            }
                            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "duration"),
                                    phase.getDuration());
                            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
                                    "expectedDuration"), phase.getExpectedDuration());
                            // The expected defect count is a long narrowed to int. A value beyond
                            // the int range wraps instead of failing.
                            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
                                    "expectedDefectNumber"),
                                    new Integer(Long.valueOf(phase.getExpectedDefects()).intValue()));
                            // The expected validity rate is narrowed from long to int in the same
                            // way, with the same wrap on overflow.
                            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
                                    "expectedValidityRate"),
                                    new Integer(
                                            Long.valueOf(phase.getExpectedValidityRate()).intValue()));
                            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
                                    "expectedTotalPoints"), phase.getExpectedTotalPoints());
                            // The detail list is iterated without a null check, so a phase must
                            // return a list, even an empty one.
                            List<ITestPhaseDetail> planDetails = phase.getPhaseDetails();
                            // All plan details share one instance shape URI, computed once for
                            // each phase.
                            String planDetailShapeUri = createLocalResourceShapeUri(oslcService,
                                    serviceUri, "PlanDetail");
                            for (ITestPhaseDetail planDetail : planDetails) {
								// A null detail, or a detail without a date, is skipped because
								// the date is what forms its URI.
								if (planDetail != null) {
									Timestamp date = planDetail.getDate();
									if (date != null) {
										// The detail URI is keyed by the date in epoch
										// milliseconds under the phase URI. Two details with the
										// same timestamp resolve to one node, so their properties
										// merge onto it.
										Resource planDetailResource = model.createResource(createLocalResourceUri(phaseUri,
												"PlanDetail", String.valueOf(date.getTime())));
										planDetailResource.addProperty(RDF.type,
												model.createResource("http://galbenia.net/ns/qm/rqm#PlanDetail"));
										planDetailResource.addProperty(model.createProperty("http://open-services.net/ns/core#",
												"instanceShape"), model.createResource(planDetailShapeUri));
										addServiceProvider(planDetailResource, serviceUri, oslcService);
										addProjectAreaToResource(serviceUri, planDetailResource, processService);
										// The title is the calendar form of the date, so it can be
										// read without parsing the xsd:dateTime.
										planDetailResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
												TimeUtils.resolveCalendar(date).toString());
										planDetailResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "date"),
												RdfUtils.createXsdDateTimeLiteral(date));
										// The comment is written only when it is present and not
										// empty.
										if (planDetail.getComment() != null && !planDetail.getComment().isEmpty()) {
											planDetailResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
													"comment"), planDetail.getComment());
										}
										// Attempted and completed points are always written,
										// including zero.
										planDetailResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
												"pointsAttempted"), new Integer(planDetail.getPointsAttempted()));
										planDetailResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
												"pointsCompleted"), new Integer(planDetail.getPointsCompleted()));
										phaseResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#",
												"planDetail"), planDetailResource);
									}
								}
                            }
                            // The phase is linked to the parent only after all its details have
                            // been attached.
                            resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSchedule"),
                                    phaseResource);
                        }
                    }
                }
            }
        }
    }

}
