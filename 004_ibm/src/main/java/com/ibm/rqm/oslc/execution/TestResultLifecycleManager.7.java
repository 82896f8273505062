package com.ibm.rqm.oslc.execution;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.model.BuildintegrationPackage;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.service.internal.rest.ExecutionBuildInfoUtil;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IURIHandler;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.ITestScriptStepResultService;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.common.OslcServiceUriException;
import com.ibm.rqm.oslc.suite.TestResultAbstractLifecycleManager;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ItemArchivedDeletedException;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// Manages test result lifecycle operations: validating RDF properties, resolving build and
// channel references, loading test results and their step results, and building the
// parameters sent to the execution result services.
public class TestResultLifecycleManager extends TestResultAbstractLifecycleManager {
	
	private boolean setBuildParams(IIntegrationService integrationSvc, IRepositoryItemService repositoryItemService,
			IInternalOslcService internalOslcSvc, IExecutionResultRestService.ParamsPostExecResult params,
			 List<Statement> exeOnBuildStatements) throws OslcLifecycleOperationException, TeamRepositoryException, OslcServiceUriException {
		boolean resourceModified = false;
	   	// No executedOnBuild statement leaves params untouched and returns false; more than one is
	   	// rejected before any build lookup.
	   	if (exeOnBuildStatements.size() > 0) {
			if (exeOnBuildStatements.size() > 1) {
                throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:executedOnBuild");
            }
			Statement stmt = exeOnBuildStatements.get(0); 
			RDFNode exeOnBuildObject = stmt.getObject();
			// A literal object is skipped silently; only a URI resource is treated as a build
			// reference.
			if (exeOnBuildObject.isURIResource()) {
				String buildURL = stmt.getResource().getURI();
				try {
					URI buildURI = new URI(buildURL);
					IBuildRecordHandle brHandle = ExecutionBuildInfoUtil.resolve2LocalBuildRec(getPublicRepositoryURL(), integrationSvc, internalOslcSvc, repositoryItemService, buildURI);
					// A build URI that does not resolve to a local build record is ignored without
					// error, and false is returned.
					if (brHandle != null) {
					 IBuildRecord buildRecord = (IBuildRecord) repositoryItemService.fetchItem(brHandle, 
			 			new String[] { BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(), 
             				BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName()});
					 
					 params.buildId = Integer.toString(buildRecord.getId());
					 params.buildRecordItemId = buildRecord.getItemId().getUuidValue();
					 // Setting a resolved build also cancels any removal of the build link that
					 // the params may have requested.
					 params.removeBuildLink = false;
					 resourceModified = true;
					}
				} catch (URISyntaxException e) {
					// Only a malformed URI string gives this error; an unknown but well-formed URI
					// is handled by the null check above.
					throw new OslcInvalidXMLException("Build Resource URI - ["+buildURL+"]does not have the right URI format");
				} 
			}
		}
		return resourceModified;
	}
    
    private boolean isValidProperty(Property p, boolean isCreate, Set<String> customAttrPropsSet,
    		String customAttributeNSPrefix, String customAttributeNS) {
    	// Returns true only for a property listed for its namespace, or for a custom attribute
    	// that is known or newly registered on create.
    	boolean validProperty = false;
    	
		// See if it is in the list of read-only and updatable properties
		String namespace = p.getNameSpace();
		String name = p.getLocalName();
		if ("http://purl.org/dc/terms/".equals(namespace)) {
			if ("title".equals(name) ||
				"contributor".equals(name)) {
				validProperty = true;
			}
		} else if ("http://open-services.net/ns/qm#".equals(namespace)) {
			if ("status".equals(name) ||
			    "affectedByChangeRequest".equals(name) ||
				"relatedChangeRequest".equals(name) ||
				"executesTestScript".equals(name) ||
				"producedByTestExecutionRecord".equals(name) ||
				"reportsOnTestCase".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
			if ("category".equals(name) ||
			    "verdict".equals(name) ||
				"executedOnDeployment".equals(name) ||
				"executedOnBuild".equals(name) ||
				"startTime".equals(name) ||
				"endTime".equals(name) ||
				"numberOfIterations".equals(name) ||
				"log".equals(name) ||
				"pointsAttempted".equals(name) ||
				"pointsBlocked".equals(name) ||
				"pointsFailed".equals(name) ||
				"pointsInconclusive".equals(name) ||
				"pointsPassed".equals(name) ||
				"pointsDeferred".equals(name) ||
				"pointsSkipped".equals(name) ||
				"pointsPermFailed".equals(name) ||
				"containsStepResult".equals(name) ||
				"weight".equals(name) ||
				"teamArea".equals(name) ||
				"formalReview".equals(name) ||
				"channel".equals(name) ||
				"eSignature".equals(name) ||
				"variable".equals(name) ||
				"attachment".equals(name) ||
				"rqm_qm:stepResultsUpdateStatus".equals(name) ||
				"richTextSection".equals(name) ||
				"copiedFrom".equals(name) ||
				"copiedRoot".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/ns/auto/rqm#".equals(namespace)) {
			if ("executedOnMachine".equals(name)) {
                validProperty = true;
			}
			
		} else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)) {
			// Every property in the RDF syntax namespace is accepted, whatever its local name.
			validProperty = true;
		} else if ("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/".equals(namespace)) {
			if ("hasWorkflowState".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/ns/process#".equals(namespace)) {
			if ("projectArea".equals(name) ||
					"teamArea".equals(name)) {
				validProperty = true;
			}
		} else if (customAttributeNS.equals(namespace)) {
	   		StringBuilder fullPropName = new StringBuilder(customAttributeNSPrefix);

			fullPropName.append(":");
			fullPropName.append(name);
			// Custom attributes are matched by the prefixed name "prefix:localName", so the set
			// must hold entries in that same form.
			if (customAttrPropsSet.contains(fullPropName.toString())) {			
				validProperty = true;
			} else if (isCreate) {
				// On create, register a new custom attribute unless it clashes with a supported property
				if (! isSupportedProperty(fullPropName.toString())) { 
					// This adds to the caller's set, so later properties in the same create
					// request with this name are accepted without checking again.
					customAttrPropsSet.add(fullPropName.toString());
					validProperty = true;
				}
			}
		}
  
    	return validProperty;
    }
    
    public URI resolveReportableResourceUri( IOslcServiceUri uri ) throws TeamRepositoryException
    {
		// Loading the result also fills the step result cache, as a side effect of resolving the
		// URI.
		return createReportableResourceUrl(uri, getTestResult(uri).getId());
    }
    
    private IExecutionResult getTestResult(IOslcServiceUri uri) throws TeamRepositoryException {
    	
		IExecutionResultHandle resultHandle = (IExecutionResultHandle)IExecutionResult.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId()); 
		IExecutionResult er = null;
		try {
		  
		  er = (IExecutionResult)getItemFromRepository(resultHandle);
		} catch (ClassCastException cce)  {
			 // A handle that resolves to some other item type is reported as a repository error
			 // rather than a ClassCastException.
			 throw new TeamRepositoryException (cce);
		}

		if (er == null) {
			throw new ItemNotFoundException("TestResult not found with id " + uri.getItemId());
		}
		
		// An archived result may still be a clone made for snapshot support; such clones
		// can be retrieved, so they are not rejected here.
		if (er.isArchived() && !er.isClonedForSnapshot()) {
			throw new ItemArchivedDeletedException("TestResult is archived and cannot be retrieved from this request type.");
		}
		
		// Cache each step result together with the result and its 1-based index
		List<IExecutionElementResultHandle> stepresults = er.getStepResults();
		for(int index = 0; index < stepresults.size(); index++) {
			IExecutionElementResultHandle step = stepresults.get(index);
			// Step indexes are 1-based, so the third step handle in the list is cached with index
			// 3.
			ITestScriptStepResultService.ResultWithIndex resultWithIndex = new ITestScriptStepResultService.ResultWithIndex(er,index+1);
			// Each step result is cached by its own item id together with its parent result, so it
			// can be looked up without loading the parent again.
			TestScriptStepResultService.putOnCache(step.getItemId(), resultWithIndex);
		}
			
		
		return er;
	}
    
    private UUID getChannelUUID(IIntegrationServiceURI uri, IIntegrationService integrationService)
			throws TeamRepositoryException {
    	
		IURIHandler<?> channelGetHandler = integrationService.getHandler("channel", "GET");
		
        // The handler for channel GET requests is expected to return a ChannelHandle; null means
        // no channel was found for the URI.
        ChannelHandle channelH = (ChannelHandle) channelGetHandler.getItem(uri);
		if (channelH != null) {

			return channelH.getItemId();
		}

		return null;
	}
    
    
    protected IOslcService getOslcService() {
		return (IOslcService)getService(IOslcQmService.class);
	}
  
    private IExecutionResultGroup[] getExecutionResultGroup(IExecutionResult er) throws TeamRepositoryException {
		IExecutionResultGroupRestService ergService = (IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class);
		IExecutionResultGroupRestService.ParamsGetExecResultGroup paramsErg = new IExecutionResultGroupRestService.ParamsGetExecResultGroup();
		IProcessAreaHandle processAreaHandle = er.getProcessArea();
		// Without a process area the group query is sent with no project area, and only the result
		// id narrows it.
		if (processAreaHandle != null) {
			paramsErg.projectArea = processAreaHandle.getItemId().getUuidValue();
		}
		paramsErg.resultId = er.getId();
		IExecutionResultGroup[] suiteResults = ergService.getExecutionResultGroup(paramsErg);
		return suiteResults;
	}
  
    private boolean isSet(String value) {
		// Null and the empty string both count as unset, but whitespace counts as set.
		if (value == null || value.length() == 0) {
			return false;
		}
		
		return true;
	}

	private IExecutionResultRestService.ParamsPostUpdateStepResult setStepResultParams(IExecutionElementResult stepResult) throws TeamRepositoryException {
        IContentService contentService = (IContentService) getService(IContentService.class);

		IExecutionResultRestService.ParamsPostUpdateStepResult params = new IExecutionResultRestService.ParamsPostUpdateStepResult();
        params.stepResultItemId = stepResult.getItemId();
        
        params.resultElementStateTypeId = stepResult.getResult();
        
        // flatten the properties into type, key, value triples
        List<IPropertyEntry> properties = stepResult.getProperties();
	    List<String> props = new ArrayList<String>();
	    for (IPropertyEntry property : properties) {
		  props.add(property.getPropertyType());
		  props.add(property.getKey());
		  props.add(property.getValue());
	    }
	    // Each property takes three slots in the order type, key, value, so two properties give an
	    // array of length 6. An empty list is sent as null, not as an empty array.
	    params.addProperties = props.size() > 0 ? props.toArray(new String[props.size()]) : null;
        
        
        params.startTime = stepResult.getStartTime();
        params.endTime = stepResult.getEndTime();
        params.actualResult = CommonUtils.fromContentDeferred(contentService, stepResult.getActualResultCD());
        params.expectedResult = CommonUtils.fromContentDeferred(contentService, stepResult.getExpectedResultCD());
        params.description = CommonUtils.fromContentDeferred(contentService, stepResult.getDescriptionCD());
        params.compare = stepResult.getCompare();
        params.comment =  stepResult.getComment2();
        // The comment from getComment2 is used first; getComment is used only when it is null,
        // empty or only whitespace.
        if(params.comment == null || params.comment.trim().length() == 0){
       	 params.comment = stepResult.getComment();
        }
        params.stepType = stepResult.getStepType();
        // A step with no step type is sent as an execution element.
        if (params.stepType == null) {
        	params.stepType = IManualExecutionScript.EXECUTION_ELEMENT_TYPE;
        }
        // The keyword type is read only for keyword steps; for other step types keywordStepType is
        // not set.
        if((stepResult.getStepType() != null) && (stepResult.getStepType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE) ) ) {
        	params.keywordStepType=stepResult.getKeywordType().getValue();
        }
        params.datapoolRowNumber = stepResult.getDatapoolRowNumber();
        
        return params;
	}

	// Resolves the channels referenced in the Jena model to their item ids
    protected List<String> getChannelIDs(IIntegrationService integrationSvc, IIntegrationServiceURI integrationSvcUri, Model model, Resource resource) throws TeamRepositoryException {
		Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "channel");
		
	    List<String> channelIDs = new ArrayList<String>();
	     	
	    // A null object matches every value of the channel property on this resource.
	    List<Statement> channelStates = model.listStatements(resource, p, (RDFNode)null).toList();
	    if (channelStates.size() > 0) {
	    	for (Statement stmt : channelStates) {
	    		RDFNode channelObject = stmt.getObject();
	    		// A literal channel value fails the whole request rather than being skipped.
	    		if( !channelObject.isResource()) {
	    			throw new OslcInvalidXMLException("Channel not specified as integration URI");
	    		}

	    		String channelUriStr = stmt.getResource().getURI();
	    	    IIntegrationServiceURI channelUri = integrationSvcUri.resolveHref(channelUriStr);
	    	    UUID id = getChannelUUID(channelUri, integrationSvc);
	    	    // A channel URI that resolves to no channel is left out, so the list can be
	    	    // shorter than the number of statements.
	    	    if (id != null) {
	    	    	channelIDs.add(id.getUuidValue());
	    	    }
	    	}
	    	// The result is never null; with no channel statements it is an empty list.
	    	return channelIDs;
	    }
	    
	    return channelIDs;
    }
    
    protected IContent createIContent(String content, String contentType) throws TeamRepositoryException
    {
        // A null content type is stored as plain text. XHTML content goes to the mapping content
        // service, and any other type goes to the content service.
        if(contentType == null) 
        {
        	contentType = "text/plain";
        }
        else if (CommonUtils.isXHTMLContentType(contentType)) 
        {
    	    return ((IMappingContentService)getService(IMappingContentService.class)).storeText(content, contentType);
        }
        
       
        IContentService contentService = (IContentService)getService(IContentService.class);
        return contentService.storeText(contentType, content, null);
	}
    
	
}
