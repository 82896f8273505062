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
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for managing OSLC lifecycle specs and artifacts.
 */
@SuppressWarnings("restriction")
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements
		IMultivaluedPropertyManager<T>, IOslcConstants {	

	protected List<String> getTestScheduleUUIDs(IOslcServiceUri projectAreaUri, Resource parentResource, Model model,
			boolean allowOnlyOne, IQueryService querySvc, IIntegrationService integrationSvc, IProcessServerService processService,
			IOslcService oslcService, IRepositoryItemService itemService)
			throws TeamRepositoryException {
		// Create a model query for the test phase given the values of the
		// existing RDF Statements
		List<String> phaseUUIDs = new ArrayList<String>();
		Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSchedule"); //$NON-NLS-1$
		List<Statement> phaseStmts = model.listStatements(parentResource, p, (RDFNode) null).toList();
		// No testSchedule statements means no lookup at all, and an empty list is returned.
		if (phaseStmts.size() > 0) {
			// Only one test phase may be referenced when allowOnlyOne is set
			if (allowOnlyOne && phaseStmts.size() > 1) {
				throw new OslcInvalidXMLException("Only one instance of property allowed: testSchedule");
			}
			BaseTestPhaseQueryModel.TestPhaseQueryModel queryModel = BaseTestPhaseQueryModel.TestPhaseQueryModel.ROOT;
			for (Statement phaseStmt : phaseStmts) {
				List<Object> params = new ArrayList<Object>();
				// A new query and params list are built for each statement, so the filters of one
				// referenced phase never leak into the next.
				IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
				IPredicate predicate = queryModel.projectArea()._eq(query.newItemHandleArg());
				params.add(projectAreaUri.getProjectAreaHandle());
				Resource phaseResource = null;
				try {
					phaseResource = phaseStmt.getObject().asResource();
					// A URL reference is resolved to its item and matched by handle. A blank node
					// is treated as an inline phase and matched on its own properties.
					if (phaseResource.isURIResource()) {
						URI phaseUri = URI.create(phaseResource.getURI());
						IIntegrationServiceURI phaseIntegrationUri = integrationSvc.resolveHref(phaseUri);
						IItemHandle phaseHandle = (IItemHandle)integrationSvc.resolve(phaseIntegrationUri);
						predicate = predicate._and(queryModel._eq(query.newItemHandleArg()));
						params.add(phaseHandle);
					} else { // synthetic test phase
						// Get the testSchedule identifier and name
						Property prop = model.createProperty("http://purl.org/dc/terms/", "identifier");

						StmtIterator iter = model.listStatements(phaseResource, prop, (String) null);
						// An identifier takes precedence. Title and iteration are matched only
						// when no identifier is given, while targetTestPlan, dates, durations and
						// rates below are added in both cases.
						if (iter.hasNext()) {
							String phaseUUID = iter.next().getString();
							predicate = predicate._and(queryModel.itemId()._eq(query.newUUIDArg()));
							try {
								params.add(UUID.valueOf(phaseUUID));
							} catch (IllegalArgumentException e) {									
								throw new OslcInvalidXMLException("invalidUUID: "+phaseUUID, e);
							}								
						} else {
							prop = model.createProperty("http://purl.org/dc/terms/", "title");
							iter = model.listStatements(phaseResource, prop, (String) null);
							if (iter.hasNext()) {
								String phaseTitle = iter.next().getString();
								predicate = predicate._and(queryModel.name()._eq(query.newStringArg()));
								params.add(phaseTitle);								
							}
							// Get the process:iteration property
							prop = model.createProperty("http://galbenia.net/ns/process#", "iteration");
							iter = model.listStatements(phaseResource, prop, (String) null);
							if (iter.hasNext()) {
								RDFNode rdfNode = iter.next().getObject();
								if (rdfNode.isURIResource()) {
									String iterationUri = rdfNode.asResource().getURI();
									try {
										// A failed iteration lookup only logs a warning and adds
										// no iteration filter, so the query matches more broadly
										// instead of failing.
										IProcessItemHandle iterationH = processService.getProcessItemHandleForResourceURL(iterationUri, IIteration.ITEM_TYPE);
										if (iterationH!=null){
											IIteration iteration = (IIteration) itemService.fetchItem(iterationH, IRepositoryItemService.COMPLETE);
											// The iteration filter is added only when the fetched
											// item really is an iteration.
											if (iteration != null && iteration.getItemType().equals(IIteration.ITEM_TYPE)){
												predicate = predicate._and(queryModel.iteration()._eq(query.newItemHandleArg()));
												params.add(iteration.getItemHandle());
											}							
										}							
									} catch (Exception e) {
										getLog().warn(Messages.getClientString("LifecycleManagerInvalidIterationURL", //$NON-NLS-1$
														new Object[] { iterationUri }), e);
									}																
								} else {
									getLog().warn(Messages.getClientString("LifecycleManagerInvalidIterationURL", //$NON-NLS-1$
											new Object[] { "NULL" })); //$NON-NLS-1$
								}
							}
						}
						// get targetTestPlan property family (so we filter on it as well if there is one)
						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "targetTestPlan");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							RDFNode rdfNode = iter.next().getObject();
							if (rdfNode.isURIResource()) {
								String testPlanOslcUriStr = rdfNode.asResource().getURI();
								IOslcServiceUri testPlanOslcUri = oslcService.createUri(testPlanOslcUriStr);
								// Only a URL that resolves to a single versioned test plan
								// resource with an item id narrows the query. Any other URL is
								// ignored.
								if(testPlanOslcUri.getRequestType() == IOslcServiceUri.RequestType.RESOURCE && IVersionedTestPlan.ITEM_TYPE.equals(testPlanOslcUri.getItemType()) && testPlanOslcUri.getItemId() != null){
									predicate = predicate._and(queryModel.targetTestPlan().itemId()._eq(query.newUUIDArg()));
									params.add(testPlanOslcUri.getItemId());
								}
							}
						}

						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "startDate");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							String dateStr = iter.next().getString();
							// An empty date string adds no date filter.
							if (dateStr != null && !dateStr.isEmpty()) {
								predicate = predicate
										._and(queryModel.startDate()._eq(query.newDateTimeArg()));
								params.add(TimeUtils.parseDate(dateStr));
							}
						}
						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "endDate");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							String dateStr = iter.next().getString();
							if (dateStr != null && !dateStr.isEmpty()) {
								predicate = predicate
										._and(queryModel.endDate()._eq(query.newDateTimeArg()));
								params.add(TimeUtils.parseDate(dateStr));
							}
						}

						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedStartDate");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							String dateStr = iter.next().getString();
							if (dateStr != null && !dateStr.isEmpty()) {
								predicate = predicate
										._and(queryModel.expectedStartDate()._eq(query.newDateTimeArg()));
								params.add(TimeUtils.parseDate(dateStr));
							}
						}

						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedEndDate");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							String dateStr = iter.next().getString();
							if (dateStr != null && !dateStr.isEmpty()) {
								predicate = predicate
										._and(queryModel.expectedEndDate()._eq(query.newDateTimeArg()));
								params.add(TimeUtils.parseDate(dateStr));
							}
						}

						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "duration");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							int duration = iter.next().getInt();
							predicate = predicate
									._and(queryModel.duration()._eq(query.newIntegerArg()));
							params.add(duration);
						}

						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedDuration");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							int expectedDuration = iter.next().getInt();
							predicate = predicate
									._and(queryModel.expectedDuration()._eq(query.newIntegerArg()));
							params.add(expectedDuration);
						}

						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedDefectNumber");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							long expectedDefectNum = iter.next().getLong();
							predicate = predicate._and(queryModel.expectedDefects()
									._eq(query.newLongArg()));
							params.add(expectedDefectNum);
						}

						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedValidityRate");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {									
							int rate = iter.next().getInt();
							predicate = predicate._and(queryModel.expectedValidityRate()
									._eq(query.newIntegerArg()));
							params.add(rate);
						}
					} // synthetic test phase
				}
				catch (Exception e) {
					throw new OslcInvalidXMLException("testSchedule properties must either provide a resource URL or an inline TestSchedule resource with necessary properties",
							e);			
				}			
				query.filter(predicate);
				query.distinct();
				// Each placeholder added to the predicate is paired with the entry at the same
				// position in params. The project area handle is always first, and every later
				// _and must be followed by its params.add in the same order. For example, an
				// inline phase with a title and a startDate gives [projectArea, title, date].
				IItemQueryPage page = querySvc.queryItems(query, params.toArray(new Object[params.size()]), 512);
				if (page.getResultSize() == 0) {
					throw new OslcInvalidXMLException("the referenced TestSchedule does not exist in the project area");
				}				
				// Only the first matching handle is used. If the inline properties match several
				// test phases, one of them is picked, and query.distinct() only removes duplicate
				// rows.
				phaseUUIDs.add(page.handlesAsArray()[0].getItemId().getUuidValue());				
			}		
			return phaseUUIDs;
		} else { // statements.size() == 0
			return phaseUUIDs;
		}
	}
	/**
	 * "PUT" or update risk information to a test artifact.
	 * @param project The containing project.
	 * @param model The model containing the input data
	 * @param testArtifactResource The RDF resource for the test artifact in the model
	 * @param riskHandle The current risk handle, if it exists. If this value is null a new risk will be created. 
	 * @param riskPutParams Extra parameters to use when PUTTING/creating a new risk.
	 * @return The new risk (if one or more was created), null if no matching risk could be found.
	 * @throws TeamRepositoryException
	 */
	protected IRisk putRisk(IProjectAreaHandle project, Model model, Resource testArtifactResource, IItemHandle riskHandle, IRestHandler.RestHandlerPutParams riskPutParams) throws TeamRepositoryException{
		if (testArtifactResource == null){
			return null;
		}			
		IRiskRestService.ParamsPostRisk params = new IRiskRestService.ParamsPostRisk();
		List<Statement> rdfTypeStatement = testArtifactResource.listProperties(RDF.type).toList();
		// The artifact must carry exactly one rdf:type. Zero or several types add no risk.
		if (rdfTypeStatement != null && rdfTypeStatement.size() == 1){
			Statement rdfTypeStmt = rdfTypeStatement.get(0);
			Resource rdfResource = rdfTypeStmt.getObject().asResource();
			String rdfTypeURI = rdfResource.getURI().toString();
			if (rdfTypeURI.equals("http://open-services.net/ns/qm#TestPlan")){
				params.artifactType = "com.ibm.rqm.planning.TestPlan";	
			} else if (rdfTypeURI.equals("http://open-services.net/ns/qm#TestCase")){
				params.artifactType = "com.ibm.rqm.planning.TestCase";
			} else if (rdfTypeURI.equals("http://galbenia.net/ns/qm/rqm#TestSuite")){
				params.artifactType = "com.ibm.rqm.planning.TestSuite";
			} else {
				getLog().debug("This artifact type: " + rdfTypeURI + " does not support adding a risk to it, so no risk will be added to this item");
				return null;
			}	
			if (riskPutParams != null){
				params.artifactWeight = riskPutParams.artifactWeight;
			}
			params.processArea = project.getItemId().getUuidValue();
			// A null risk handle means a new risk is posted. Otherwise the existing item id is
			// sent so that one is updated.
			if (riskHandle == null){
				params.isNewItem = true;
			} else {
				params.isNewItem = false;
				params.itemId = riskHandle.getItemId().getUuidValue();
			}
			IRiskFactorService factorSvc = (IRiskFactorService)getService(IRiskFactorService.class);
			IRiskRestService riskSvc = (IRiskRestService)getService(IRiskRestService.class);
			Resource riskResource = getRiskResource(model, testArtifactResource);
			if (riskResource != null){
				List<Resource> riskFactorResources = getRiskFactorResources(model, riskResource);
				// With no risk resource, or a risk without factors, nothing is posted and null is
				// returned.
				if (riskFactorResources != null && riskFactorResources.size() > 0){
					IRiskService.RiskFactorValue[] values = new IRiskService.RiskFactorValue[riskFactorResources.size()];
					int size = riskFactorResources.size();
					for (int i = 0; i < size; i++){
						Resource riskFactor = riskFactorResources.get(i);
						IRiskService.RiskFactorValue f = new IRiskService.RiskFactorValue();
						Integer id = RdfUtils.getPropertyIntegerValue(riskFactor, model.createProperty("http://open-services.net/ns/core#", "shortId"));
						// A factor without a shortId is sent with no factor item id. A shortId
						// that names no known factor aborts the whole put, and no risk is posted.
						if (id != null){
							IRiskFactor factorItem = factorSvc.findRiskFactorById(id);
							if (factorItem == null){
								getLog().warn(
										Messages.getClientString("LifecycleManagerRiskIdNotExisted", //$NON-NLS-1$
												new Object[] { id }));
								return null;
							}	
							f.riskFactorItemId = factorItem.getItemId();
						}
						f.likelihood = RdfUtils.getPropertyIntegerValue(riskFactor, model.createProperty("http://galbenia.net/ns/qm/rqm#", "probability"));
						f.impact = RdfUtils.getPropertyIntegerValue(riskFactor, model.createProperty("http://galbenia.net/ns/qm/rqm#", "cost"));
						f.currentImpact = RdfUtils.getPropertyIntegerValue(riskFactor, model.createProperty("http://galbenia.net/ns/qm/rqm#", "currentImpact"));
						f.mitigationAction = RdfUtils.getPropertyStringValue(riskFactor, model.createProperty("http://galbenia.net/ns/qm/rqm#", "mitigationAction"));			
						f.importance = RdfUtils.getPropertyIntegerValue(riskFactor, model.createProperty("http://galbenia.net/ns/qm/rqm#", "probability"));
						values[i] = f;
					}

					params.assessmentsJSON = com.ibm.rqm.risk.service.internal.rest.Util.measurementsToJSON(values).toString();
					
					// The state id sent is taken from the freshly fetched risk. The handle's own
					// state id is only checked for presence.
					if (riskHandle != null && riskHandle.getStateId() != null){
						IRepositoryItemService repositoryItemService = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
						IRisk risk = (IRisk) repositoryItemService.fetchItem(riskHandle, null);
						params.stateId = risk.getStateId().getUuidValue();
					}				
					// The comment is optional. It is read only when exactly one riskComment
					// resource is present.
					Resource commentResource = getRiskCommentResource(model, riskResource);
					if (commentResource != null){
						params.comment = RdfUtils.getPropertyStringValue(commentResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"));
					}
					IRisk risk = riskSvc.postRisk(params);
					return risk;									
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			getLog().debug("Unable to get this artifact type, so no risk will be added to this item");
			return null;
		}								
	}
	
	/**
	 * Returns the single rqm:risk object. Zero or several risk statements give null.
	 */
	private Resource getRiskResource(Model model, Resource artifactResource){
		Property riskProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "risk");
		List<Statement> rdfTypeStatement = model.listStatements(artifactResource, riskProperty, (String)null).toList();		
		if (rdfTypeStatement != null && rdfTypeStatement.size() == 1){
			Resource riskResource = rdfTypeStatement.get(0).getObject().asResource();						
			return riskResource;
		} else {
			return null;
		}
	}
	
	private Resource getRiskCommentResource(Model model, Resource riskResource){
		Property riskCommentProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskComment");
		List<Statement> statements = model.listStatements(riskResource, riskCommentProperty, (String)null).toList();
		if (statements != null && statements.size() == 1){
			Resource riskCommentResource = statements.get(0).getObject().asResource();						
			return riskCommentResource;
		} else {
			return null;
		}		
	}
		
	/**
	 * Returns null, not an empty list, when the risk has no riskFactor statements. Callers must
	 * check for null.
	 */
	private List<Resource> getRiskFactorResources(Model model, Resource riskResource){				
		ArrayList<Resource> riskFactors = null;
		Property riskFactorProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskFactor");
		List<Statement> rdfTypeStatement = model.listStatements(riskResource, riskFactorProperty, (String)null).toList();		
		if (rdfTypeStatement != null && rdfTypeStatement.size() > 0){
			riskFactors = new ArrayList<Resource>();
			for (Statement stmt : rdfTypeStatement){
				Resource riskFactorResource = stmt.getObject().asResource();
				riskFactors.add(riskFactorResource);
			}						
			return riskFactors;
		} else {
			return riskFactors;
		}
	}
	
	/**
	 * A handle to the null contributor, built without a state id. It stands in when no owner is
	 * supplied.
	 */
	protected IContributorHandle getDefaultOwner(){
		return (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null); 
	}	
}
