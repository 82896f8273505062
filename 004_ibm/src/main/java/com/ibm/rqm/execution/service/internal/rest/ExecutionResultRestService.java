package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {

    private enum ItemIdType {
       itemId,
       stateId;
    }
    
	/**
	 * A public mutable static, so any code in the same class loader can change it for all callers
	 * at once.
	 */
	public static boolean IS_ACTUALSTEPRESULT_MUST = false;

	private static final String RTC_DEFECT_VIEW_TYPE = "rtcdefectView";
	private static final String RTC_TESTITEM_VIEW_TYPE = "rtctestitemView";
	
	private static final String EXEC_RESULT_FETCH_ALL_ERROR = "EXEC_RESULT_FETCH_ALL_ERROR"; //$NON-NLS-1$
	
	private static final String EXEC_VALUE_TYPE = "type=\"ExecVariableValue\"";
	private static final String SPAN = "<span";
	private static final String BUTTON_DISABLED = "<button class=\"executionVariable \" disabled=\"true\"";
	private static final String ID = "id=\"";
	private static final String NAMEEXECVARIABLE = "\" name=\"ExecVariable\"";
	private static final String NAME_EXEC_VARIABLE_VALUE = "\" name=\"ExecVariableValue\"";
	private static final String START_PROJECT_EXECUTION_VARIABLE = "StartProjectExecutionVariable_";
	private static final String END_PROJECT_EXECUTION_VARIABLE = "_EndProjectExecutionVariable";
	private static final String START_PROJECT_EXECUTION_VARIABLE_VALUE = "StartProjectExecutionVariableValue_";
	private static final String END_PROJECT_EXECUTION_VARIABLE_VALUE = "_EndProjectExecutionVariableValue";
	private static final String END_BUTTON = "</button>";
	private static final String END_SPAN = "</span>";
	private static final String EXEC_VARIABLE_STYLE = " style=\"border:solid thin #D8D8D8;background:#EEFFFF;font-size:10pt;font-family:monospace;margin:0 0.5em;\" type=\"button\">";
	private static final String PROJECT_EXEC_VARIABLE_STYLE = " style=\"border:solid thin #D8D8D8;background:#DFD5EA;font-size:10pt;font-family:monospace;margin:0 0.5em;\" type=\"button\">";
	private static final String KEYWORD_DIV = "<div xmlns=\"http://www.w3.org/1999/xhtml\">";
	private static final String END_DIV = "</div>";
	private static final String CURRENT = "Current";
	private static final String NOTCURRENT = "NotCurrent";

    /**
     * Finds the results run on the machine of the first adapter that matches the external id in
     * the project area; returns an empty array when no external id is given or no adapter matches.
     */
    private IExecutionResultHandle[] getExecutionResultHandlesForMachine(ParamsGetExecResult params)
			throws TeamRepositoryException {
		if (params.adapterExternalId != null) {
			IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry pGetA = new IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry(); 
			pGetA.externalId = params.adapterExternalId; 
			pGetA.projectAreaItemId = params.projectArea;
			IToolAdapterRegistrationRestService tS = (IToolAdapterRegistrationRestService) getService(IToolAdapterRegistrationRestService.class);
			IToolAdapter[] adapterList = tS.getAdapters(pGetA);
			// When several adapters share the external id, only the first one's machine is used.
			IToolAdapter adapter = (adapterList.length > 0) ? adapterList[0] : null;
			if (adapter == null) {
				return new IExecutionResultHandle[0];
			}
			IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
			return getExecutionResultService().findAllExecutionResultHandlesByMachine(adapter.getMachine(), params.includeArchived, projectArea);
		}
		return new IExecutionResultHandle[0];
	}
    
	public void postLinkHostChange(ParamsPostResultLinkHostChange params) throws TeamRepositoryException {
		try {
			ParamsGetExecResult getParams = new ParamsGetExecResult();
			getParams.adapterExternalId = params.adapterExternalId;
			getParams.projectArea = params.projectArea;
			IExecutionResultHandle[] validResults = getExecutionResultHandlesForMachine(getParams);
			if(validResults != null && validResults.length > 0)
			{
				ILinkService linkService = (ILinkService) this.getService(ILinkService.class);
				ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
				ArrayList<IExecutionResultHandle> lockedOrStaleItems = new ArrayList<IExecutionResultHandle>();
				
				for(IExecutionResultHandle validResult : validResults)
				{
					try{
						// Only links where the result is the target end are read, so the source
						// end is the one holding the old host.
						Collection<ILink> linkContributions = getExecutionResultService().findLinks(validResult, LinkEndpoints.ER_LINK_CONTRIBUTION.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
						for(ILink link : linkContributions)
						{
							if(link.getSourceRef() instanceof IURIReference)
							{
								IURIReference sourceRef = (IURIReference) link.getSourceRef();
								// Only links whose source comment equals targetLinkId are moved; a
								// link with no comment or no URI is left alone.
								if(sourceRef.getComment() != null && sourceRef.getURI() != null && sourceRef.getComment().compareTo(params.targetLinkId) == 0)
								{				
									// keep the path of the old source URI and put it behind the new protocol, host and port
									String path = sourceRef.getURI().toString();
									path = path.substring(path.indexOf("//") + 2);
									// Keeps everything from the first slash after host and port,
									// so "old:9080/jazz/x" becomes "/jazz/x"; a URI with no path
									// after the host makes indexOf return -1 and substring throws,
									// which the outer catch turns into a TeamRepositoryException.
									path = path.substring(path.indexOf('/'));
									// newProtHostPort must carry scheme, host and optional port
									// with no trailing slash, since the kept path already starts
									// with one.
									String newURIString = params.newProtHostPort + path ;
									URI newURI = new URI(newURIString);
									IURIReference source = IReferenceFactory.INSTANCE.createReferenceFromURI(newURI, params.targetLinkId);
									IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(validResult);
									((Reference)source).setComment(sourceRef.getComment());
									if(link.getTargetRef().getComment() != null)
										((Reference)target).setComment(link.getTargetRef().getComment());

									// replace the old link with one pointing at the new host
									linkServiceLibrary.deleteLink(link);
									
									// The new link must use the same link type that findLinks
									// searched for, otherwise the next host change would not see
									// it.
									ILink newLink = linkServiceLibrary.createLink("com.ibm.rqm.execution.linktype.linkContributionToExecutionResult", source, target);
									linkService.saveAuditableLinkInTxn(newLink);
								}
							}
						}
					}catch ( TeamRepositoryException e){
						// remember the result whose links could not be updated and go on with the next one
						lockedOrStaleItems.add(validResult);
					}
				}
				if(lockedOrStaleItems.size() > 0){
					LogUtils.warning("com.ibm.rqm.execution.service", "EXEC_RESULT_REST_SERVICE_ERROR_UPDATING_HOST_LINKS", new Object [] {Integer.valueOf(lockedOrStaleItems.size()).toString()});
				}
			}
		}catch(Throwable e){
			LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_REST_SVC_ERROR1", new Object[]{e.getMessage()}); //$NON-NLS-1$
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Lookup keys are tried in a fixed order: item id, numeric id, external id, then owner, name,
	 * state and time range; the first one set decides the query and the rest are ignored.
	 */
	public IExecutionResult[] getExecutionResult(ParamsGetExecResult params) throws TeamRepositoryException {
		
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);

		if (params.resultItemId != null) {
			// resultStateId may be null; the handle is then built from the item id alone.
			IExecutionResultHandle resultHande = (IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE, params.resultItemId, params.resultStateId);
			IRepositoryItemService itemService =  (IRepositoryItemService)getService(IRepositoryItemService.class);
			IExecutionResult result = (IExecutionResult) itemService.fetchItem(resultHande, null);
			return new IExecutionResult[] {result};

		} else if (params.id != 0) {
			IExecutionResult result = getExecutionResultService().findExecutionResultWithId(params.id, params.includeArchived, projectArea);
			// A missing result gives an empty array rather than null.
			if (result == null) {
				return new IExecutionResult[0];
			}
			return new IExecutionResult[] {result};
			
		} else if (params.externalId != null) {
			IExecutionResult result = getExecutionResultService().findExecutionResultWithExternalId(params.externalId, params.includeArchived, params.includeCloneForSnapshot, projectArea);
			if (result == null) {
				return new IExecutionResult[0];
			}
			return new IExecutionResult[] {result};
			
		} else {
			IContributorHandle owner = null;
			if (params.owner != null) {
				IContributorService cS = (IContributorService) getService(IContributorService.class);
				owner = cS.fetchContributorByUserId(params.owner);
				return getExecutionResultService().findAllExecutionResultsByOwner(owner, params.includeArchived, projectArea);
			}
			else if (params.name != null) {
				return getExecutionResultService().findAllExecutionResultsByName(params.name, params.includeArchived, projectArea);
			}
			else if (params.state != null) {
				return getExecutionResultService().findAllExecutionResultsByState(params.state, params.includeArchived, projectArea);
			}
			else if (params.startTime != 0 || params.endTime != 0) {
				return getExecutionResultService().findAllExecutionResultsByTime(params.startTime, params.endTime, params.includeArchived, projectArea);
			}
		}
		// fetching all results without any filter is refused
        String projectAreaName = ((IProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(projectArea, null)).getName();
		String userid = getAuthenticatedUserId();
        LogUtils.error("com.ibm.rqm.execution.service", EXEC_RESULT_FETCH_ALL_ERROR, new Object []{projectAreaName, userid});
		throw new IllegalArgumentException(LogUtils.getMessage("com.ibm.rqm.execution.service", EXEC_RESULT_FETCH_ALL_ERROR, new Object []{projectAreaName, userid}));
	}
}
