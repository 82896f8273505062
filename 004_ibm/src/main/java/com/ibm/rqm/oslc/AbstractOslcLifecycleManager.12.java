package com.ibm.rqm.oslc;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IRestHandler;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskFactor;
import com.ibm.rqm.risk.common.service.IRiskFactorService;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.rqm.risk.common.service.rest.IRiskRestService;
import com.ibm.rqm.rqmprocess.common.model.query.BaseTestPhaseQueryModel;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for OSLC lifecycle managers. It resolves RDF references to test schedules and writes risk
 * assessments for test artifacts, using services looked up through AbstractService.
 */
public abstract class AbstractOslcLifecycleManager<T>
        extends AbstractService
        implements IMultivaluedPropertyManager<T>, IOslcConstants {

    /**
     * Resolves each rqm:testSchedule of propertyStmtBase to a schedule UUID in the project area of
     * uri. A URI object is resolved directly. An inline resource is matched by dc:identifier or
     * title and iteration, plus optional plan, date, duration and rate fields. Any unresolvable
     * entry throws OslcInvalidXMLException.
     */
    protected List<String> getTestScheduleUUIDs(IOslcServiceUri uri,
            Resource propertyStmtBase, Model model, boolean errorIfMultiple,
            IQueryService queryService, IIntegrationService integrationService,
            IProcessServerService processService, IOslcService oslcService,
            IRepositoryItemService itemService) throws TeamRepositoryException {
        List<String> testSchedulesUUIDs = new ArrayList<String>();
        // property testSchedule
        Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSchedule");
        // A null object matches any value, so this lists every testSchedule statement on the
        // subject.
        List<Statement> phaseStmts = model.listStatements(propertyStmtBase, p, (RDFNode)null).toList();

        if (phaseStmts.size() > 0) {
            // When errorIfMultiple is set, a second testSchedule statement on the same subject is
            // rejected before any query runs. Otherwise every statement is resolved and
            // contributes one UUID, in the order the model lists them.
            if (errorIfMultiple == true && phaseStmts.size() > 1) {
                throw new OslcInvalidXMLException(
                        "Only one instance of property allowed: testSchedule");
            }
            BaseTestPhaseQueryModel.TestPhaseQueryModel queryModel = BaseTestPhaseQueryModel.TestPhaseQueryModel.ROOT;

            for (Statement phaseStmt : phaseStmts) {
                List<Object> arguments = new ArrayList<Object>();
                IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
                // add the project area
                IPredicate pred = queryModel.projectArea()._eq(
                        query.newItemHandleArg());
                // The query binds its arguments by position. Every newXxxArg() placed in the
                // predicate must be matched by exactly one arguments.add() in the same order, so
                // the project area handle comes first here. Adding a criterion without its
                // argument, or the reverse, shifts every later binding.
                arguments.add(uri.getProjectAreaHandle());

                Resource phaseResource = null;
                try {
                    // either an ID/href or an RDF:Description
                    phaseResource = phaseStmt.getObject().asResource();

                    if (phaseResource.isURIResource()) {
                        java.net.URI link = java.net.URI.create(phaseResource.getURI());
                        // resolve the href to an integration service URI
                        IIntegrationServiceURI isUri = integrationService.resolveHref(link);
                        IItemHandle testScheduleH = integrationService.resolve(isUri);
                        // The schedule item itself is compared to the resolved handle. For a URI
                        // reference this, together with the project area, is the whole filter.
                        pred = pred._and(queryModel._eq(query.newItemHandleArg()));
                        arguments.add(testScheduleH);
                    } else {

                        // An inline resource with an identifier is looked up by item UUID instead
                        // of by name and iteration.
                        p = model.createProperty("http://purl.org/dc/terms/", "identifier");
                        StmtIterator i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            String uuid = i.next().getString();
                            pred = pred._and(queryModel.itemId()._eq(
                                    query.newUUIDArg()));
                            try {
                                arguments.add(UUID.valueOf(uuid));
                            } catch (IllegalArgumentException e) {
                                throw new OslcInvalidXMLException("invalidUUID: "+uuid, e); //$NON-NLS-1$
                            }
                        } else {
                            // no identifier, so find by other properties
                            // add the Name to the selection criteria
                            p = model.createProperty("http://purl.org/dc/terms/", "title");
                            i = model.listStatements(phaseResource, p,
                                    (RDFNode) null);
                            // When there is no title, the schedule is found only by project area
                            // plus whatever later properties exist. With none of them, any
                            // schedule in the project area can match.
                            if (i.hasNext()) {
                                String title = i.next().getString();
                                pred = pred._and(queryModel.name()._eq(
                                        query.newStringArg()));
                                arguments.add(title);
                            }
    
                            // add the iteration ref to the selection criteria
                            p = model.createProperty("http://galbenia.net/ns/process#", "iteration");
                            i = model.listStatements(phaseResource, p, (RDFNode) null);
                            if (i.hasNext()) {
                                RDFNode iterationProp = i.next().getObject();
                                // A literal or blank iteration value is only warned about, logged
                                // as NULL, and left out of the criteria.
                                if (iterationProp.isURIResource()) {
                                    String iterationURI = iterationProp.asResource().getURI();
                                    try {
                                        IProcessItemHandle iterHInRepository = (IProcessItemHandle) processService
                                                .getProcessItemHandleForResourceURL(iterationURI,
                                                        IIteration.ITEM_TYPE);
                                        if (iterHInRepository != null) {
                                            IIteration iterInRepo = (IIteration) getSubItemFromRepository(iterHInRepository);
                                            if (iterInRepo != null
                                                    && iterInRepo.getItemType()
                                                            .equals(IIteration.ITEM_TYPE)) {
                                                pred = pred._and(queryModel.iteration()
                                                        ._eq(query.newItemHandleArg()));
                                                arguments.add(iterInRepo.getItemHandle());
                                            }
                                        }
                                    } catch (Exception e) {
                                        getLog().warn(Messages.getClientString("LifecycleManagerInvalidIterationURL",
                                                new Object[] { iterationURI }), e);
                                    }
                                } else {
                                    getLog().warn(Messages.getClientString("LifecycleManagerInvalidIterationURL",
                                            new Object[] { "NULL" }));
                                }
                            }
                        }
                        // add the targetTestPlan ref to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "targetTestPlan");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            RDFNode testPlanProp = i.next().getObject();
                            if (testPlanProp.isURIResource()) {
                                String testPlanOslcUriStr = testPlanProp.asResource().getURI();
                                IOslcServiceUri testPlanOslcUri = oslcService.createUri(testPlanOslcUriStr);
                                // The plan criterion is added only when the URI names a single
                                // versioned test plan resource with an item id. Any other URI is
                                // ignored silently rather than rejected.
                                if (testPlanOslcUri.getRequestType() == IOslcServiceUri.RequestType.RESOURCE
                                        && IVersionedTestPlan.ITEM_TYPE.equals(testPlanOslcUri.getItemType())
                                        && testPlanOslcUri.getItemId() != null) {
                                    pred = pred._and(queryModel.targetTestPlan().itemId()
                                            ._eq(query.newUUIDArg()));
                                    arguments.add(testPlanOslcUri.getItemId());
                                }
                            }
                        }
                        // add the startDate to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "startDate");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            String prop = i.next().getString();
                            // An empty date string adds no criterion. A non-empty one is parsed,
                            // and a parse failure falls into the outer catch.
                            if (null != prop && !prop.isEmpty()) {
                                pred = pred._and(queryModel.startDate()
                                        ._eq(query.newDateTimeArg()));
                                arguments.add(TimeUtils.parseDate(prop));
                            }
                        }

                        // add the endDate to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "endDate");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            String prop = i.next().getString();
                            if (null != prop && !prop.isEmpty()) {
                                pred = pred._and(queryModel.endDate()
                                        ._eq(query.newDateTimeArg()));
                                arguments.add(TimeUtils.parseDate(prop));
                            }
                        }

                        // add the expectedStartDate to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedStartDate");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            String prop = i.next().getString();
                            if (null != prop && !prop.isEmpty()) {
                                pred = pred._and(queryModel.expectedStartDate()
                                        ._eq(query.newDateTimeArg()));
                                arguments.add(TimeUtils.parseDate(prop));
                            }
                        }

                        // add the expectedEndDate to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedEndDate");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            String prop = i.next().getString();
                            if (null != prop && !prop.isEmpty()) {
                                pred = pred
                                        ._and(queryModel.expectedEndDate()
                                                ._eq(query.newDateTimeArg()));
                                arguments.add(TimeUtils.parseDate(prop));
                            }
                        }

                        // add the duration to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "duration");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            // Duration, expected duration, defects and validity rate have no
                            // empty-value guard. A non-numeric literal throws and aborts the whole
                            // lookup.
                            int duration = i.next().getInt();
                            pred = pred._and(queryModel.duration()._eq(
                                    query.newIntegerArg()));
                            arguments.add(duration);
                        }

                        // add the expectedDuration to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedDuration");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            int expectedDuration = i.next().getInt();
                            pred = pred
                                    ._and(queryModel.expectedDuration()
                                            ._eq(query.newIntegerArg()));
                            arguments.add(expectedDuration);
                        }

                        // add the expectedDefects to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedDefectNumber");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            long expectedDefectNum = i.next().getLong();
                            pred = pred
                                    ._and(queryModel.expectedDefects()
                                            ._eq(query.newLongArg()));
                            arguments.add(expectedDefectNum);
                        }

                        // add the expectedValidityRate to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedValidityRate");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            int rate = i.next().getInt();
                            pred = pred
                                    ._and(queryModel.expectedValidityRate()
                                            ._eq(query.newIntegerArg()));
                            arguments.add(rate);
                        }
                    }
                } catch (Exception ex) {
                    throw new OslcInvalidXMLException(
                                    "testSchedule properties must either provide a resource URL or an inline TestSchedule resource with necessary properties", ex);
                }

                query.filter(pred);
                // Distinct keeps a schedule matched through several paths from appearing more than
                // once on the page.
                query.distinct();
                IItemQueryPage theResults = queryService.queryItems(query,
                        arguments.toArray(new Object[arguments.size()]), 512);
                // An empty result is an input error, not an empty list, so a caller never gets a
                // list shorter than the number of testSchedule statements.
                if (theResults.getResultSize() == 0) {
                    throw new OslcInvalidXMLException(
                            "the referenced TestSchedule does not exist in the project area");
                }
                testSchedulesUUIDs.add(theResults.handlesAsArray()[0].getItemId().getUuidValue());
            }
            // Both branches return the same list. When no testSchedule property exists, the result
            // is empty, never null.
            return testSchedulesUUIDs;
        } else {
            return testSchedulesUUIDs;
        }
    }

    /**
     * Returns the risk posted for the test artifact described in inputModel, or null whenever the
     * artifact, its type, its risk or its factors are missing or unusable. Callers must handle
     * null as "no risk written".
     */
    protected IRisk putRisk(IProjectAreaHandle project,
            Model inputModel, Resource testArtifactResource,
            IItemHandle resolvedItemHandle,
            IRestHandler.RestHandlerPutParams riskPutParams) throws TeamRepositoryException  {

        if (testArtifactResource == null) {
            return null;
        }

        IRiskRestService.ParamsPostRisk params = new IRiskRestService.ParamsPostRisk();
        // there are only a few artifact types can add risk to 
        // TestPlan, TestCase, TestSuite
        List<Statement> rdfTypeStatement = 
                testArtifactResource.listProperties(RDF.type).toList();
        // Exactly one rdf:type is required. Zero types or several types both skip the risk with
        // only a debug message.
        if (rdfTypeStatement != null && rdfTypeStatement.size() == 1) {
            Statement rdfTypeStmt = rdfTypeStatement.get(0);
            Resource rdfResource = rdfTypeStmt.getObject().asResource();
            String rdfTypeURI = rdfResource.getURI().toString();
            // Only test plans, test cases and test suites accept a risk. Each OSLC type URI is
            // mapped to the matching item type name expected by the risk service.
            if (rdfTypeURI.equals("http://open-services.net/ns/qm#TestPlan")) {
                params.artifactType = "com.ibm.rqm.planning.TestPlan";
            } else if (rdfTypeURI.equals("http://open-services.net/ns/qm#TestCase")) {
                params.artifactType = "com.ibm.rqm.planning.TestCase";
            } else if (rdfTypeURI.equals("http://galbenia.net/ns/qm/rqm#TestSuite")) {
                params.artifactType = "com.ibm.rqm.planning.TestSuite";
            } else {
                getLog().debug("This artifact type: " + rdfTypeURI + " does not support adding a risk "
                        + "to it, so no risk will be added to this item");
                return null; 
            }
        } else {
            getLog().debug("Unable to get this artifact type, so no risk will be added to this item");
            return null; 
        }
        
        // The weight is copied only when put parameters were given. Otherwise the service default
        // applies.
        if (null != riskPutParams) {
            params.artifactWeight = riskPutParams.artifactWeight;
        }
        // The project area UUID is used as the process area of the risk.
        params.processArea = project.getItemId().getUuidValue();
        // A null handle marks the risk as belonging to an item not yet stored. Only an existing
        // item supplies an itemId.
        if (resolvedItemHandle == null){
            params.isNewItem = true;
        } else {
            params.isNewItem = false;
            params.itemId = resolvedItemHandle.getItemId().getUuidValue();
        }
        
        IRiskFactorService factorSvc = (IRiskFactorService) getService(IRiskFactorService.class);
        IRiskRestService riskSvc = (IRiskRestService) getService(IRiskRestService.class);
        
        Resource riskResource = getRiskResource(inputModel, testArtifactResource);
        if (riskResource != null) {
            List<Resource> riskFactorResources = getRiskFactorResources(inputModel, riskResource);
            // A risk resource with no riskFactor statements posts nothing and falls through to
            // return null, the same as having no risk at all.
            if (riskFactorResources != null && riskFactorResources.size() > 0) {
                int size = riskFactorResources.size();
                IRiskService.RiskFactorValue[] values = new IRiskService.RiskFactorValue[size];
                for (int i = 0; i < size; i++) {
                    Resource riskFactor = riskFactorResources.get(i);
                    IRiskService.RiskFactorValue f = new IRiskService.RiskFactorValue();
                    // shortId
                    Integer id = RdfUtils.getPropertyIntegerValue(riskFactor, 
                            inputModel.createProperty("http://open-services.net/ns/core#", "shortId"));
                    // Without a shortId the factor is still sent, but with no riskFactorItemId
                    // set.
                    if (id != null) {
                        // find risk factor by shortId
                        IRiskFactor factorItem = factorSvc.findRiskFactorById(id);
                        // One unknown shortId stops the whole risk update. Nothing is posted and
                        // null is returned, even if the other factors are valid.
                        if (factorItem == null) {
                            getLog().warn(Messages.getClientString("LifecycleManagerRiskIdNotExisted",
                                    new Object[] { id }));
                            return null;
                        }
                        f.riskFactorItemId = factorItem.getItemId(); 
                    }
                    // probability
                    f.likelihood = RdfUtils.getPropertyIntegerValue(riskFactor, 
                            inputModel.createProperty("http://galbenia.net/ns/qm/rqm#", "probability"));
                    // cost
                    f.impact = RdfUtils.getPropertyIntegerValue(riskFactor, 
                            inputModel.createProperty("http://galbenia.net/ns/qm/rqm#", "cost"));
                    // currentImpact
                    f.currentImpact = RdfUtils.getPropertyIntegerValue(riskFactor, 
                            inputModel.createProperty("http://galbenia.net/ns/qm/rqm#", "currentImpact"));
                    // mitigationAction
                    f.mitigationAction = RdfUtils.getPropertyStringValue(riskFactor, 
                            inputModel.createProperty("http://galbenia.net/ns/qm/rqm#", "mitigationAction"));
                    // importance
                    f.importance = RdfUtils.getPropertyIntegerValue(riskFactor, 
                            inputModel.createProperty("http://galbenia.net/ns/qm/rqm#", "probability"));
                    values[i] = f;
                }
                
                // create assessmentsJSON
                params.assessmentsJSON = com.ibm.rqm.risk.service.internal.rest.Util.measurementsToJSON(values).toString();
                // get stateID
                if (resolvedItemHandle != null && resolvedItemHandle.getStateId() != null) {
                    IRisk risk = (IRisk) getSubItemFromRepository(resolvedItemHandle);
                    if (risk != null) {
                        params.stateId = risk.getStateId().getUuidValue();
                    }
                }
                
                // comment
                Resource commentResource = getRiskCommentResource(inputModel, riskResource); 
                // The comment is optional. Without exactly one riskComment, the risk is posted
                // with no comment.
                if (commentResource != null) {
                    params.comment = RdfUtils.getPropertyStringValue(commentResource, 
                            inputModel.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"));
                }
                
                // A null reply from the risk service is logged and turned into a null return
                // rather than an exception.
                IRisk risk = riskSvc.postRisk(params);
                if ( risk == null ) {
                    getLog().warn(Messages.getClientString("LifecycleManagerRiskNotExisted"));
                    return null;
                } else {
                    return risk;
                }
            }
        }

        return null;
    }

    /**
     * Returns the single rqm:risk object of the resource. Zero or several risk statements give
     * null. A literal value makes asResource() throw.
     */
    private Resource getRiskResource(Model model, Resource resource) {
        Property riskProperty = 
                model.createProperty("http://galbenia.net/ns/qm/rqm#", "risk");
        List<Statement> rdfTypeStatement = 
                model.listStatements(resource, riskProperty, (RDFNode)null).toList();
        if (rdfTypeStatement != null && rdfTypeStatement.size() == 1) {
            Statement rdfTypeStmt = rdfTypeStatement.get(0);
            Resource riskResource = rdfTypeStmt.getObject().asResource();
            return riskResource;
        }
        return null;
    }
    
    /**
     * Same rule as getRiskResource: exactly one rqm:riskComment, otherwise null.
     */
    private Resource getRiskCommentResource(Model model, Resource resource) {
        Property riskCommentProperty = 
                model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskComment");
        List<Statement> rdfTypeStatement = 
                model.listStatements(resource, riskCommentProperty, (RDFNode)null).toList();
        if (rdfTypeStatement != null && rdfTypeStatement.size() == 1) {
            Statement rdfTypeStmt = rdfTypeStatement.get(0);
            Resource riskResource = rdfTypeStmt.getObject().asResource();
            return riskResource;
        }
        return null;
    }
    
    /**
     * Returns null rather than an empty list when the resource has no riskFactor statements, so
     * callers must check for null. Each object must be a resource or asResource() throws.
     */
    private List<Resource> getRiskFactorResources(Model model, Resource resource) {
        List<Resource> riskFactors = null;
        Property riskFactorProperty = 
                model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskFactor");
        List<Statement> rdfTypeStatement = 
                model.listStatements(resource, riskFactorProperty, (RDFNode)null).toList();
        if (rdfTypeStatement != null && rdfTypeStatement.size() > 0) {
            riskFactors = new ArrayList<Resource>();
            for (Statement stmt : rdfTypeStatement) {
                Resource riskFactorResource = stmt.getObject().asResource();
                riskFactors.add(riskFactorResource);
            }
            return riskFactors;
        }
        return riskFactors;
    }

    /**
     * A handle to the repository's null contributor, with no state id, used where an owner is
     * required but none was given.
     */
    protected IContributorHandle getDefaultOwner() {
        return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
                DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
    }

}
