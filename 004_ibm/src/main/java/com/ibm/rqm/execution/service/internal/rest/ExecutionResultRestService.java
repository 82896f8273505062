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
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.ApprovalTrackingsInfo;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.process.factory.ProcessAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import java.util.List;
import java.util.concurrent.Callable;
import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.buildintegration.common.service.IBuildRecordService;
import com.ibm.rqm.buildintegration.common.service.rest.IBuildIntegrationRestService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.IDatapoolHandle;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.model.KeywordStepType;
import com.ibm.rqm.execution.common.model.StepResultUpdateStatus;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService.DefaultExecutionState;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeValueRestService;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.service.util.StringUtils;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.ITransactionService;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionElementResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IRichTextCustomAttributeValue;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IReference;
import java.util.Collections;
import java.util.Set;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import java.util.TreeSet;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.execution.common.IVariableName;
import com.ibm.rqm.execution.common.IVariableNameHandle;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultStateRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultStateDTO;
import com.ibm.rqm.execution.common.web.rest.dto.HistoricalArtifactDTO;
import com.ibm.rqm.execution.common.web.rest.dto.MinimalResultDTO;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ITestCaseRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseDTO;
import com.ibm.rqm.planning.common.web.rest.dto.VariableMapEntryDTO;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rqm.buildintegration.common.model.BuildintegrationPackage;
import com.ibm.rqm.buildintegration.common.web.rest.dto.BuildRecordDTO;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Handle;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.MergeResultStepWithScriptData;
import com.ibm.rqm.planning.common.service.rest.ScriptStepStepResult;
import com.ibm.rqm.planning.common.web.editor.dto.ArtifactAttribute;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptType;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.rqm.template.common.service.ITemplateSectionRestService;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionPropertyDTO;
import com.ibm.rqm.planning.common.web.rest.dto.CustomAttributeValueDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkDTO;
import com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService;
import com.ibm.rqm.requirement.common.ICalmRequirement;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.repository.common.service.IQueryService;
import java.util.HashSet;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.rqm.common.IExecutionVariable;
import com.ibm.rqm.common.IExecutionVariableHandle;
import com.ibm.rqm.common.IExecutionVariableValue;
import com.ibm.rqm.common.IExecutionVariableValueHandle;
import com.ibm.rqm.common.service.save.TransactionParameterWrapper;
import com.ibm.rqm.execution.common.web.rest.dto.ManualStepFromStepResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ManualStepsFromStepResultDTO;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.internal.registry.ExecutionElementTypeRegistry;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionElementDTO;
import com.ibm.team.foundation.common.internal.text.HTML2TextReader;
import com.ibm.team.foundation.common.text.PlainTextHandler;
import java.sql.Timestamp;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import java.util.ListIterator;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.integration.common.LockException;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.service.internal.utils.AutoLockUtil;
import com.ibm.rqm.planning.service.internal.utils.ProcessWorkflowUtil;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactRestCommon;
import com.ibm.team.repository.common.IManagedItem;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.rest.MutableBool;
import com.ibm.rqm.planning.common.model.impl.PropertyEntryImpl;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.rqm.execution.common.ITestCaseLogsModifiedEventHandler;
import com.ibm.rqm.execution.service.internal.TestCaseLogsModifiedRegistry;
import com.ibm.rqm.process.repo.TeamAreaRepository;
import com.ibm.rqm.common.service.rest.ICountSearchRestService;
import com.ibm.rqm.common.service.util.TestArtifact;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResult;
import com.ibm.rqm.execution.common.IInstruction;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.model.InstructionType;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.planning.common.web.rest.dto.CopiedArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.CopiesDTO;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.internal.common.rest.IterationDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IField;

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

	
	
	@Override
	public IExecutionResult postExecutionResult(final ParamsPostExecResult params) throws TeamRepositoryException {


		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		List<String> actions = new ArrayList<String>();
		List<String> secondaryActions = new ArrayList<String>();
		List<IProcessArea> secondaryAreas = new ArrayList<>();
		final SaveOperationParameters<IExecutionResult> saveParams = new SaveOperationParameters<IExecutionResult>();

		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(rSvc, params);
		IProcessArea processArea = null;
		IExecutionResult executionResult = null;
		actions.add(params.newExecutionResult ? "create" : "edit"); //$NON-NLS-1$ //$NON-NLS-2$
		String terName = null;
		if (params.newExecutionResult) {
			IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
			processArea = ProcessAreaRepository.make(getItemService()).read(processAreaHandle,
					new String[] { ProcessAreas.Properties.projectArea() });

			ITestcaseExecutionRecord ter = ExecutionRestServiceUtil.fetchEWI(rSvc, params.ewiItemId, null);
			executionResult = (IExecutionResult) IExecutionResult.ITEM_TYPE.createItem();
			if (!ProcessUtil.isTeamArea(rSvc, processAreaHandle.getItemId())) {

				terName = ter.getName();
				IProcessAreaHandle terProcessArea = ter.getProcessArea();
				if (ProcessUtil.isTeamArea(rSvc, terProcessArea.getItemId())) {
					processAreaHandle = terProcessArea;
					processArea = ProcessAreaRepository.make(getItemService()).read(processAreaHandle,
							new String[] { ProcessAreas.Properties.projectArea() });
				}

			}
			executionResult.setConfiguration(ter.getConfiguration());
			executionResult.setProcessArea(processAreaHandle);
		} else {
			if (params.resultItemId != null) {
				IExecutionResultHandle resultHande = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE
						.createItemHandle(params.resultItemId, params.resultStateId);
				executionResult = (IExecutionResult) rSvc.fetchItem(resultHande, null);
			} else if (params.id != null) {
				executionResult = getExecutionResultService().findExecutionResultWithId(params.id, params.includeArchived, projectArea);
			}
			else if (params.externalId != null) {
				executionResult = getExecutionResultService().findExecutionResultWithExternalId(params.externalId, params.includeArchived, false,projectArea);
			}
			else throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.4")); //$NON-NLS-1$
			if (params.incrementStateOnly) {
				return getExecutionResultService().save((IExecutionResult) executionResult.getWorkingCopy(), false);
			}
			IProcessAreaHandle processAreaHandle = executionResult.getProcessArea();
			processArea = ProcessAreaRepository.make(getItemService()).read(processAreaHandle,new String[] { ProcessAreas.Properties.projectArea() });
		}
		boolean buildUniqueName=false;
		String newName=null;
		if (RestUtils.isParameterSet(params.name)) {
			newName =Util.trimToSmallString(params.name.trim());
		} else if (executionResult.isNewItem()) { 
			//if ter creation and name is not set manually set it to ter name and uniquify
			newName= terName;
			buildUniqueName=true;
		}
		
		if (newName!=null) {
			newName = getExecutionResultService().nameUniquenessConstraint(projectArea, executionResult, newName, buildUniqueName);
			executionResult = (IExecutionResult) executionResult.getWorkingCopy();
			executionResult.setName(newName);
		}
		/* update team area */
		IProcessArea erProcessArea = (IProcessArea) rSvc.fetchItem(executionResult.getProcessArea(),
				new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });
		if (params.updateTeamArea &&
				(RestUtils.isParameterSet(params.teamArea) && !RestUtils.sameUUID(executionResult.getProcessArea().getItemId(),
						processArea.getItemId().getUuidValue())
						|| !RestUtils.sameUUID(executionResult.getProcessArea().getItemId(), processArea.getItemId().getUuidValue())
								&& erProcessArea.getProjectArea().getItemId().getUuidValue().equals(params.projectArea))) {
			secondaryActions.add("edit"); //$NON-NLS-1$
			secondaryAreas.add(erProcessArea);
		}

		saveParams.setItem(executionResult);

		String state = executionResult.getWorkflowState();
		if (state == null || state.equals("")) {
			state = params.workflowState;
		}

		if (!getService(IWorkflowService.class).isValidState(projectArea, IWorkflowService.WorkflowType.TESTCASERESULT.name(), state)) {
			StateInfo stateInfo = getService(IWorkflowService.class).getInitialStateInfo(projectArea,
					IWorkflowService.WorkflowType.TESTCASERESULT.name());
			state = stateInfo.getId();
		}
		saveParams.addAttribute("state", state); //$NON-NLS-1$
		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTCASERESULT.name());//$NON-NLS-1$
		String workflowAction = null;
		if (RestUtils.isParameterSet(params.workflowAction)) {
			workflowAction = params.workflowAction;
		}
		else if (!params.isNewItem && !params.newExecutionResult && RestUtils.isParameterSet(params.workflowState)) {
			workflowAction = findWorkflowAction(projectArea, executionResult, params.workflowState,
					IWorkflowService.WorkflowType.TESTCASERESULT);
		}
		if (workflowAction == null) { // fall back to the workflow action and
			// target state tracked by a pending approval, if any
			ApprovalTrackingsInfo info = ApprovalTrackingsInfo.getInfo();
			if (info != null) {
				workflowAction = info.getWorkflowAction();
				params.workflowState = info.getTargetState();
			}
			ApprovalTrackingsInfo.unSet();
		}
		if (workflowAction != null) {
			actions.add(IWorkflowService.WorkflowType.TESTCASERESULT.actionPath(workflowAction));
			saveParams.addAttribute("workflowAction", workflowAction); //$NON-NLS-1$
		}
		ParamsAdvisor advParam = new ParamsAdvisor();
		advParam.defectIds = params.defectIds;
		advParam.removeDefectIds = params.removeDefectIds;
		advParam.elementResultJsonString = params.elementResultJsonString;
		advParam.updatedElementResultJsonString = params.updatedElementResultJsonString;
		advParam.elementResultParams = params.elementResultParams;
		advParam.state = params.state;
		advParam.projectArea = projectArea.getItemId().getUuidValue();
		advParam.hasDefect = params.hasDefect;
		advParam.isNewResult = params.newExecutionResult;
		advParam.isWebUi = params.isWebUI;
		advParam.workflowState = params.workflowState;
		advParam.script = params.script;
		advParam.scriptStateId = params.scriptStateId;
		final ParamsPostReturn returnParams = new ParamsPostReturn();
		if (RestUtils.isParameterSet(params.variableJson)) {
			returnParams.variableJson = params.variableJson;
		}
		saveParams.addAttribute("ParamsAdvisor", advParam);//$NON-NLS-1$
		String artifactItemTypeName = executionResult.getItemType().getName(); 
		String artifactPackageUri = executionResult.getItemType().getNamespaceURI();
		final IApprovalRestService.ParamsPostBatchUpdate approvalParams = getApprovalParams(executionResult.getItemId().getUuidValue(),
				params.approvalJson, params.approvalGeneralComment, artifactPackageUri, artifactItemTypeName, params.esignPassword, params.esignComment);
		// The admin user and cancelled executions bypass the process advice.

		if (!getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID) && !params.isCancelExecution) {
			try {
				final IServerProcess serverProcess = getService(IProcessServerService.class).getServerProcess(processArea);
				AdvisableOperation advisableOperation = new AdvisableOperation("com.ibm.rqm.execution.result.save", saveParams, //$NON-NLS-1$
						processArea) {

					@Override
					public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
							throws TeamRepositoryException {
						IExecutionResult item = saveParams.getItem();
						IExecutionResult newItem = doPostExecutionResult(item, params, returnParams);
						returnParams.er =newItem;
						saveParams.setItem(newItem);
						return null;
					}

					@Override
					public String[] getActions() throws TeamRepositoryException {
						return actions.toArray(new String[actions.size()]);
					}

					@Override
					public String[] getSecondaryActions(IProcessArea processArea) throws TeamRepositoryException {
						return secondaryActions.toArray(new String[secondaryActions.size()]);
					}

					@Override
					public IProcessArea[] getSecondaryProcessAreas() {
						return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
					}

				};
				if (approvalParams != null) {
					runInTransaction(false, new ITransactionRunnable<Object>() {
						@Override
						public Object run() throws TeamRepositoryException {
							if (params.newExecutionResult) {
								serverProcess.adviseAndExecute(advisableOperation);
								getService(IApprovalRestService.class).postBatchUpdate(approvalParams);
							} else {
								getService(IApprovalRestService.class).postBatchUpdate(approvalParams);
								serverProcess.adviseAndExecute(advisableOperation);
							}
							return null;
						}
					});
				} else serverProcess.adviseAndExecute(advisableOperation);
				} catch (TeamOperationCanceledException e) {
					IOperationReport report = e.getReport();
					String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
					throw new TeamRepositoryException(message, e);
				}
				

			executionResult = saveParams.getItem();
			if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
				setPredecessorConfiguration(executionResult, params.mergedFromConfigItemId,rSvc,
						getService(IConfigurationAwareRepositoryItemService.class));
			}
			postUpdate(returnParams);
			return executionResult;
		}
		else {
			if (approvalParams != null) {
				final IExecutionResult _executionResult = executionResult;
				try {
					runInTransaction(false, new ITransactionRunnable<Object>() {
						@Override
						public Object run() throws TeamRepositoryException {
							IExecutionResult retResult = doPostExecutionResult(_executionResult, params, returnParams);
							getService(IApprovalRestService.class).postBatchUpdate(approvalParams);
							returnParams.er =retResult;
							return null;
						}
					});
				}catch (TeamOperationCanceledException e) {
					IOperationReport report = e.getReport();
					String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
					throw new TeamRepositoryException(message, e);
				}
			} else {
				IExecutionResult retResult = doPostExecutionResult(executionResult, params, returnParams);
				returnParams.er =retResult;
			}
			if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
				setPredecessorConfiguration(returnParams.er, params.mergedFromConfigItemId,rSvc,
						getService(IConfigurationAwareRepositoryItemService.class));
			}
			postUpdate(returnParams);
			return returnParams.er;
		}

	}
	private IExecutionResult doPostExecutionResult(IExecutionResult executionResult, final ParamsPostExecResult params,final ParamsPostReturn returnParam) throws TeamRepositoryException {
		IRepositoryItemService rSvc=getService(IRepositoryItemService.class);
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
		if (params.newExecutionResult) {
			TestArtifactCommon.setCreationDate(executionResult);
			if (!RestUtils.isParameterSet(params.ewiItemId)) {
				throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemIdNotProvided_1")); //$NON-NLS-1$
			}
		} else {
			if (params.resultStateId != null && !params.resultStateId.equals(CommonUtils.resolveStateId(executionResult, rSvc))) {
				processAndThrowStaleDataException(executionResult, null);
			}
			assertArtifactLock(projectArea, executionResult, params.state, params.isWorkflowStateOnlyModified);
		}
		boolean done = false;
		do {
			try {
				final IExecutionResult _er = executionResult;
				executionResult =((IQualityManagerConfigurationExecutionService)getService(IQualityManagerConfigurationExecutionService.class)).runWithActiveSubcomponentUUID(new Callable<IExecutionResult>() {
					@Override
					public IExecutionResult call() throws Exception {
						return modifyER(_er, params, returnParam);
					}
				}, params.componentUUID);
				done = true;				
			} catch (StaleDataException sde) {
				if (params.resultStateId != null) {
					processAndThrowStaleDataException(executionResult, sde);
				}
				executionResult = (IExecutionResult) rSvc.fetchItem(executionResult, null );
			}
		} while (!done);
		if(params.removeDefectIds != null && params.removeDefectIds.length > 0){
			for (int i = 0; i < params.removeDefectIds.length; i ++) {
				getExecutionResultService().removeDefect(executionResult, params.removeDefectIds[i]);
			}
		}
		if (params.defectIds != null && params.defectIds.length > 0) {
			for (int i = 0; i < params.defectIds.length; i++) {
				getExecutionResultService().linkDefect(executionResult, params.defectIds[i]);
			}
		}
		if (!params.isWebUI) {
			getService(IAuditEventService.class).createEvent(executionResult, com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent")); //$NON-NLS-1$
		}
		return executionResult;
	}
	private boolean isResultContainRemoteScript(IExecutionResult er) throws TeamRepositoryException {
		IVersionedExecutionScriptHandle vScriptHandle = er.getVScript();
		if (vScriptHandle==null) return false;
		IExecutionScript script = getService(IExecutionScriptService.class).getExecutionScriptByHandle(vScriptHandle);
		if(script instanceof IRemoteExecutionScript) {
			return true;
		}
		return false;
	}
	
	private IExecutionResult modifyER(IExecutionResult executionResult,
			ParamsPostExecResult params, ParamsPostReturn returnParams)
			throws TeamRepositoryException {

		// Get the working copy so we can modify
		executionResult = (IExecutionResult) executionResult.getWorkingCopy();
		
		// resolve services
		IRepositoryItemService itemSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		IOptionRestService optSvc = (IOptionRestService) this.getService(IOptionRestService.class);
		IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) this.getService(IExecutionResultStateService.class);
		ILinkServiceLibrary linkServiceLibrary = ((ILinkServiceLibrary) ((ILinkService) this.getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class));

		ITestcaseExecutionRecord ter = null;
		boolean needToManageTestedByUpdates = false;
		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IProcessArea processArea = ((IProcessArea) itemSvc.fetchItem(processAreaHandle, new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()}));
		IProjectAreaHandle projectArea = processArea.getProjectArea();

		IProcessArea erProcessArea = ((IProcessArea) itemSvc.fetchItem(executionResult.getProcessArea(), new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()}));

		// Initialize the state for rollup
		IExecutionResultStateHandle oldStateHandle = executionResult.getState();
		IExecutionResultState oldState = oldStateHandle != null ? resultStateSvc.findState(oldStateHandle.getItemId(), projectArea) : null;
		Integer oldSeverity = (oldState != null) ? oldState.getSeverity() : null;

		// Can we change the team area?
		if (params.updateTeamArea && ((
				RestUtils.isParameterSet(params.teamArea) && !RestUtils.sameUUID(executionResult.getProcessArea().getItemId(), processArea.getItemId().getUuidValue())
				// the same team area may also appear in a different project area
			|| !RestUtils.sameUUID(executionResult.getProcessArea().getItemId(), processArea.getItemId().getUuidValue()) && erProcessArea.getProjectArea().getItemId().getUuidValue().equals(params.projectArea)))) {
			executionResult.setProcessArea(processAreaHandle);
		}

		executionResult.setArchived(params.archive);
		
		if (params.newExecutionResult && RestUtils.isParameterSet(params.externalId)) {
			final UUID itemId = executionResult.getItemId();
			ArtifactExternalIdConstraint ExecutionResultExternalIdConstraint = new ArtifactExternalIdConstraint(itemSvc, (ITransactionService) getService(ITransactionService.class), executionResult.getItemType()) {
				@Override
				public String getExternalId(IItemHandle handle)
						throws TeamRepositoryException {
					IExecutionResult duplicatedExecutionResult = (IExecutionResult) itemSvc
							.fetchItem(handle,
									IRepositoryItemService.COMPLETE);
					return duplicatedExecutionResult.getExternalId();
				}

				@Override
				public IItemHandle[] findInRepository(boolean includeArchived)
						throws TeamRepositoryException {
					return ExecutionResultRestService.this.getExecutionResultService().findDuplicateExecutionResultsWithExternalIdInAllConfigurations(projectArea, itemId, params.externalId, false);
				}           	
			};
		    String externalId = ExecutionResultExternalIdConstraint.assertExternalId(params.externalId);
	        executionResult.setExternalId(externalId);
			
		}
		
		if (params.machine != null) {
			executionResult.setMachine(params.machine);
		}

		if (params.buildId != null) {
			executionResult.setBuildId(params.buildId);
		}
		
		// Initialize the TER-specific attributes for a new execution result
		if (params.newExecutionResult) {
			if (params.ewiItemId == null) {
				throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.3"));
			}

			// Resolve the parent TER
			ter = (ITestcaseExecutionRecord) this.fetchItem(getItemHandle(ITestcaseExecutionRecord.ITEM_TYPE, params.ewiItemId, params.ewiStateId), itemSvc);
			
			// Set the parents
			executionResult.setExecutionRecord(ter);
			executionResult.setConfiguration(ter.getConfiguration());

			// TestCase
			IVersionedTestCaseHandle vTestCaseHandle = ter.getTestCase();
			if (vTestCaseHandle != null) {
				executionResult.setTestCase(vTestCaseHandle);
				IVersionedTestCase vTestCase = (IVersionedTestCase) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(vTestCaseHandle, null);
				ITestCase testCase = (ITestCase) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(vTestCase.getTestCase(), null);
				executionResult.setHistoricalTestCase(testCase);

				// If this is a new item then we add the pre- and post-condition sections from the testcase to the result
				if (params.newExecutionResult) {
					for (ISection section : testCase.getSections()) {
						String sectionId = section.getId();
						if (sectionId.equalsIgnoreCase("com.ibm.rqm.planning.editor.section.testCasePreCondition")
										|| sectionId.equalsIgnoreCase("com.ibm.rqm.planning.editor.section.testCasePostCondition")) {
							ISection newSection = (ISection) ISection.HELPER_TYPE.createHelper();							
							newSection.setId(sectionId);
							newSection.setName(section.getName());
							newSection.setDescription(section.getDescription());
							
							String contentString = fromIContent(section.getContent());
							if (RestUtils.isParameterSet(contentString)) {
								IContent content = createIContent(contentString, "application/xhtml+xml");
								newSection.setContent(content);
							}

							executionResult.getSections().add(newSection);
						}
					}
				}
			}

			// Weight
			if (params.weight == null) {
				executionResult.setWeight(ter.getWeight());
			}

			// Phase
			executionResult.setPhase(ter.getPhase());

			// TestPlan
			IVersionedTestPlanHandle vTestPlanHandle = ter.getTestPlan();
			if (vTestPlanHandle != null) {
				executionResult.setVTestPlan(vTestPlanHandle);
				IVersionedTestPlan vTestPlan = (IVersionedTestPlan) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(vTestPlanHandle, null);
				ITestPlan testPlan = (ITestPlan) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(vTestPlan.getTestPlan(), null);
				executionResult.setHistoricalTestPlan(testPlan);
			}

			// Script
			if (params.script != null) {
				IItemType itemType = IVersionedExecutionScript.ITEM_TYPE;
				IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) getItemHandle(itemType, params.script, params.scriptStateId);
				
				IExecutionScript script = ((IExecutionScriptService)this.getService(IExecutionScriptService.class)).getExecutionScriptByHandle(vScriptHandle);
				UUID stateSc = CommonUtils.resolveStateId(script,itemSvc);
				executionResult.setVScript(vScriptHandle);
				executionResult.setScriptState(stateSc.getUuidValue());
				executionResult.setHistoricalTestScript(script);
			}

			if (params.owner != null) {
			    IContributorHandle owner = ((IContributorService) this.getService(IContributorService.class)).fetchContributorByUserId(params.owner);
			    if (owner == null) {
		            owner = getAuthenticatedContributor();
			    }
			    
			    if( owner != null){
			        executionResult.setOwner(owner);
			    }
			} else if (params.owner == null) {
			    IContributorHandle owner = getAuthenticatedContributor();
	            if (owner != null) {
	                executionResult.setOwner(owner);
	            }
			}
			
			executionResult.setOriginator( getAuthenticatedContributor() );
			executionResult.getTestedBy().add( getAuthenticatedContributor() );
		} else {
			ter = (ITestcaseExecutionRecord) itemSvc.fetchItem(executionResult.getExecutionRecord(), null);
			// update the owner
            if (params.owner != null) {
                IContributorHandle owner = ((IContributorService) this.getService(IContributorService.class)).fetchContributorByUserId(params.owner);
                if (owner != null) {
                    executionResult.setOwner(owner);
                }
            }
		}
		
		String originalState = executionResult.getWorkflowState();
		if( RestUtils.isParameterSet(params.sectionJsonString))
		{
		    JSONArray jsonArray = JSONUtil.toJSONArray(params.sectionJsonString);
		    JSONObject[] jObjects = (JSONObject[])jsonArray.toArray(new JSONObject[jsonArray.size()]);
		    // only the first section is processed
		    for( JSONObject sectionJSON : jObjects)
            {
		        
		    	String sectionId = (String) sectionJSON.get("id");
	            
		        if(!"com.ibm.rqm.execution.editor.section.testresult.custom".equals(sectionId)) {
		            throw new TeamRepositoryException("Custom sections are not supported");
		        }
		        
		        processSections(processAreaHandle,  executionResult.getSections(), sectionJSON, "com.ibm.rqm.execution.editor.executionLog");
		        break;
             }
		}
		
		// Update iterations. Not valid on a step
		if (params.iterations > 0 && params.iterations != executionResult.getIterations()) {
			executionResult.setIterations(params.iterations);
		}

		// Update the content
		if (params.content != null) {
			if( params.content.trim().length() > 0){
				executionResult.setContent(createIContent(params.content, params.contentType) );
			} else {
				executionResult.setContent(null) ;
			}
		}

		// Update start time
		if(params.startTime != 0){
			executionResult.setStartTime(params.startTime);
		} else if (params.startTime == 0 && (params.isNewItem || params.newExecutionResult)) {
			executionResult.setStartTime(System.currentTimeMillis());
		}
		
		// Update end time
		long oldEndTime = 0;
		if (params.endTime != 0) {
			oldEndTime = executionResult.getEndTime();
			executionResult.setEndTime(params.endTime);
		}

		// Update weight
		if( params.weight != null){
			executionResult.setWeight(params.weight);
		}

		// Points
		boolean isPointsProvided = ExecutionRestServiceUtil.validateAndSetPoints(executionResult, params.pointsPassed, params.pointsFailed, params.pointsAttempted, params.pointsBlocked, params.pointsInconclusive, params.pointsPermFailed, params.pointsDeferred, params.pointsSkipped);

		// Update the log
		if (params.log != null) {
			if( RestUtils.isParameterSet(params.log) ){
				executionResult.setLog(createIContent(params.log, "text/plain"));
			} else {
				executionResult.setLog(null);
			}
		}

		// Custom Attributes
		if (params.customAttributesJson != null) {
			processCustomAttributes(executionResult, params.customAttributesJson, (ICustomAttributeRestService) this.getService(ICustomAttributeRestService.class), projectArea);
		}

		//History
    	final ApprovalESignatureRecordsInfo eSignRecordinfo = ApprovalESignatureRecordsInfo.getInfo();
    	if(eSignRecordinfo != null)
    	{
    		executionResult.addESignatureRecord(createESignatureRecord(eSignRecordinfo));
    	}
		TestArtifactCommon.createAuditEvents((IAuditEventService) this.getService(IAuditEventService.class),
				                             executionResult, params.isWebUI );
		ApprovalESignatureRecordsInfo.unSet();		
		
		//Planning - categories
		IColumnMappingService columnMapper = ((IColumnMappingService) this.getService(IColumnMappingService.class));
		if (params.categories != null) {
			columnMapper.replaceCategoriesCollection(executionResult, IColumnMappingService.ArtifactType.EXECUTIONRESULT, projectArea, params.categories, params.sortableCategories);
		} else {
			//Set the default category on creation if needed. Also try to assert invariant for required categories.
			if (params.newExecutionResult) {
				columnMapper.setDefaultCategories(executionResult, IColumnMappingService.ArtifactType.EXECUTIONRESULT, projectArea);
			}
			
			if (!params.isExecution) {
				columnMapper.assertRequiredCategoriesAreSet(executionResult, IColumnMappingService.ArtifactType.EXECUTIONRESULT, projectArea);
			}
		}

		IInternalOslcService internalOslcSvc = (IInternalOslcService) this.getService(IInternalOslcService.class);
    	ILinkService linkService = (ILinkService)this.getService(ILinkService.class);
		IAuditEventService auditService = (IAuditEventService) this.getService(IAuditEventService.class);
		IBuildDefinitionService buildDefSvc = (IBuildDefinitionService)this.getService(IBuildDefinitionService.class);
		
		//Set Datapool item
    	if (params.datapoolItemId != null){
        	executionResult.setDatapool((IDatapoolHandle)IDatapool.ITEM_TYPE.createItemHandle(UUID.valueOf(params.datapoolItemId), null));
        }
					
		//Set ExecutedOn (Lab Resource)
		if (RestUtils.isParameterSet(params.labResourceItemId)){
			LabResourceHandle testExecutedOn = (LabResourceHandle) ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.createItemHandle(params.labResourceItemId, null);
	        executionResult.setExecutedOn(testExecutedOn);			
		}
		
		/* BEGIN: Attachment and channel related updates */
		if (RestUtils.isParameterSet(params.removeAttachmentItemIds)) {
			this.removeAttachments(executionResult, params.removeAttachmentItemIds);					
		}
		
		if (RestUtils.isParameterSet(params.addAttachmentItemIds)) {
			this.addAttachments(executionResult, params.addAttachmentItemIds);					
		}

		boolean isChannelUpdated = false;
		if (RestUtils.isParameterSet(params.removeChannelItemIds)) {
			this.removeChannels(executionResult, params.removeChannelItemIds);
			isChannelUpdated = true;
		}
		
		if (RestUtils.isParameterSet(params.addChannelItemIds)) {
			this.addChannels(executionResult, params.addChannelItemIds);
			isChannelUpdated = true;
		}
		
		if (!isChannelUpdated) {
			List<ChannelHandle> chaanelList = executionResult.getChannels();
			if (chaanelList == null || chaanelList.size() == 0) {
				IExecutionRequest request = ((IAdapterRequestService)this.getService(IAdapterRequestService.class))
		                   .findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult);
				if (request != null) {
					ChannelHandle channelHForReq = request.getChannel();
					if (channelHForReq != null) {
					    chaanelList.add(channelHForReq);
					}
				}
			}
		}
		
		/* END: Attachment and channel related updates */

	    /* add link for contribution */
		if (RestUtils.isParameterSet(params.linkContributionsJson)) {
			Collection<ILink> existingLinks = this.getExecutionResultService().findLinks(executionResult, LinkEndpoints.ER_LINK_CONTRIBUTION.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
			if (existingLinks != null) { // remove all old links
			    linkServiceLibrary.deleteLinks(existingLinks);
			}
			Collection<ILink> allLinks = new ArrayList<ILink>();
			JSONArray linkContributionsArray = JSONUtil.toJSONArray(params.linkContributionsJson);
			for (Object jsObj : linkContributionsArray) {
				JSONObject jsonContribution = (JSONObject) jsObj;
				URI linkUri = null;
				try {
					linkUri = new URI((String) jsonContribution.get("value"));
				} catch (URISyntaxException e) {
					log.warn(Messages.getClientString(
							"ExecutionResultRestService.41",
							new Object[] { executionResult.getName() }), e);
					continue;
				}
				IURIReference source = IReferenceFactory.INSTANCE.createReferenceFromURI(linkUri,
						(String) jsonContribution.get("name"));
				IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(executionResult);
				allLinks.add(linkServiceLibrary.createLink(
						"com.ibm.rqm.execution.linktype.linkContributionToExecutionResult", source, target));
			}
			if (allLinks.size() > 0) {
				linkServiceLibrary.saveLinks(allLinks);
			}
		}

		/* BEGIN: Update Properties */
		
		List<IPropertyEntry> properties = null;
		try {
			if (null != params.propsJsonString && params.propsJsonString.length() > 0) {
				properties = fromJSONStringToProperties(params.propsJsonString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		

		if (null != properties) {
			executionResult.getProperties().clear();
			executionResult.getProperties().addAll(properties);
		}
		
		/* END: Update Properties */
		
		Map<UUID, IExecutionElementResultHandle> obsoleteStepsMap = null;
		boolean isResultOfStepResultChanged = false;
		boolean pointOrStateOrCountChanged = false;
		
		IExecutionResultState resultState = null;
		// Result state
		if (params.state != null) {
			resultState = resultStateSvc.findStateById(params.state, projectArea);
			if (resultState == null) {
				resultState = resultStateSvc.findStateByName(params.state, projectArea);
				if (resultState == null) {
					throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionResultRestService_1", new Object []{params.state}));
				}
			} 
			executionResult.setState(resultState);
		} else if (params.newExecutionResult) {
			resultState = resultStateSvc.findStateById(DefaultExecutionState.IN_PROGRESS.getId(), projectArea);
			executionResult.setState(resultState);
		}

		// Variables
		Map<String, IVariableValue> varMap = new HashMap<String, IVariableValue>();

		IExecutionScript script = null;
		if(executionResult.getVScript() != null) {
			IExecutionScriptService scriptSvc = (IExecutionScriptService) this.getService(IExecutionScriptService.class);
		        IVersionedExecutionScriptHandle vScriptH = (IVersionedExecutionScriptHandle) executionResult.getVScript();
		        IVersionedExecutionScript vScript = (IVersionedExecutionScript) itemSvc.fetchItem(vScriptH, null);
		        
		        script = scriptSvc.getExecutionScript(vScript);
		}
		
		if (params.variableJson != null) {
			// Get the full varmap structure and modify values
			ExecutionVariableUtil.fromJsonToVariableMap(!params.newExecutionResult && !params.appendVariableMap, varMap, params.variableJson);

			// add built in variables
			if(executionResult != null && executionResult.getVScript() != null && script != null && script.isIncludeBuiltInVars()){
				varMap.put("RQM_TESTCASE_RESULT_WEBID", ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getId())));
				varMap.put("RQM_TESTCASE_RESULT_NAME", ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getName())));
			}
			
			ExecutionRestServiceUtil.updateVariablesInResult(executionResult, !params.newExecutionResult && !params.appendVariableMap, varMap, getExecutionResultService(), getItemService());
		} else if (RestUtils.isParameterSet(params.variableProperties)) {
			ExecutionVariableUtil.fromJsonToVariableMap(!params.newExecutionResult && !params.appendVariableMap, varMap, params.variableProperties);

			// add built in variables
			if(executionResult != null && executionResult.getVScript() != null && script != null && script.isIncludeBuiltInVars()){
			    varMap.put("RQM_TESTCASE_RESULT_WEBID", ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getId())));
			    varMap.put("RQM_TESTCASE_RESULT_NAME", ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getName())));
			}
			ExecutionRestServiceUtil.updateVariablesInResult(executionResult, !params.newExecutionResult && !params.appendVariableMap, varMap, getExecutionResultService(), getItemService());
		}
		
         boolean isBuildSet = false;
         //keep the old build record here, will use to compare with the new build record to determine
         //the updates of build-related attribute of TER( UniqueBuildName, CurrentForBuild)
         IBuildRecordHandle oldBuildRecord = executionResult.getBuildRecord();
         boolean oldCurrentForBuild = executionResult.isCurrentForBuild();
         //set a build link
         if(script != null){
             String buildDefName = getExecutionVariableValue("RQM_BUILDDEFINITION_NAME", executionResult);
             IBuildRecordService buildRecSvc = (IBuildRecordService)this.getService(IBuildRecordService.class);
             IBuildIntegrationRestService buildIntegrationSvc = (IBuildIntegrationRestService) this.getService(IBuildIntegrationRestService.class);

             IBuildDefinition buildDef = null;
             if(RestUtils.isParameterSet(buildDefName)){
                 IBuildDefinition[] buildDefs =  buildDefSvc.findAllBuildDefinitionByName(buildDefName, false, projectArea);
                 // if not found create lazily
                 if(buildDefs == null || buildDefs.length == 0){
                     IBuildIntegrationRestService.ParametersPostBuildDefinition  buildDefParam =new IBuildIntegrationRestService.ParametersPostBuildDefinition();
                     buildDefParam.projectArea =projectArea.getItemId().getUuidValue();
                     buildDefParam.newBuildDefinition = true;
                     buildDefParam.name = buildDefName;
                     buildDef =  buildIntegrationSvc.postBuildDefinition(buildDefParam);
                 }else if (buildDefs.length == 1){
                     buildDef = buildDefs[0];
                 }
                 else {
	                 String buildDefId = getExecutionVariableValue("RQM_BUILDDEFINITION_WEBID", executionResult );
	                 if(RestUtils.isParameterSet(buildDefId)){
	                     buildDef = buildDefSvc.findBuildDefinitionWithId(Integer.parseInt(buildDefId ), false, projectArea);
	                 }
                 }
             }
             
             IBuildRecord buildRecord= null;
             String buildRecName = getExecutionVariableValue("RQM_BUILDRECORD_NAME", executionResult );
             if(RestUtils.isParameterSet(buildRecName)){
                 IBuildRecord[] buildRecs =  buildRecSvc.findAllBuildRecordByName(buildRecName, false, projectArea);
                 if(buildRecs == null || buildRecs.length == 0){
                     IBuildIntegrationRestService.ParametersPostBuildRecord  buildRecParam = new IBuildIntegrationRestService.ParametersPostBuildRecord();
                     buildRecParam.newBuildRecord = true;
                     buildRecParam.projectArea = projectArea.getItemId().getUuidValue();
                     buildRecParam.name = buildRecName;
                     buildRecParam.state = "com.ibm.rqm.buildintegration.buildstate.complete";
                     buildRecParam.status = "com.ibm.rqm.buildintegration.buildstatus.ok";
                     buildRecParam.endTime = System.currentTimeMillis();
                     buildRecParam.providerTypeId = "com.ibm.rqm.buildintegration.common.manualProvider";
                     if(buildDef != null){
                         buildRecParam.parentBuildDefinitionItemId = buildDef.getItemId().getUuidValue();
                     }
                     buildRecord =  buildIntegrationSvc.postBuildRecord(buildRecParam);
                 }else if (buildRecs.length == 1){
                     buildRecord = buildRecs[0];
                 }
                 else {
	                 String buildRecId = getExecutionVariableValue("RQM_BUILDRECORD_WEBID", executionResult );
	                 if (RestUtils.isParameterSet(buildRecId)) {
	                	 buildRecord = buildRecSvc.findBuildRecordById(Integer.parseInt(buildRecId));
	                 }
                 }
             }
             if(buildRecord != null){
            	 ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, (IBuildRecordHandle)buildRecord.getItemHandle(), executionResult, 
	         					auditService, internalOslcSvc, linkService, buildDefSvc, true);
            	 isBuildSet = true;
             }
         }
         if (!isBuildSet){
             
             if(RestUtils.isParameterSet(params.buildRecordItemId)){
                 IBuildRecordHandle buildRecordH = (IBuildRecordHandle)IBuildRecord.ITEM_TYPE.createItemHandle(UUID.valueOf(params.buildRecordItemId), null);
                 ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink( projectArea, itemSvc, buildRecordH, executionResult,
	                     auditService, internalOslcSvc, linkService, buildDefSvc, true);
                 
             }else if(RestUtils.isParameterSet(params.ewiItemId) && params.newExecutionResult && !params.removeBuildLink
            		 && RestUtils.isParameterSet(params.script)){ // make link to the same build record. 
                 try {
		             // find the TCER which has link earlier to buildrecord. We will make sure that we always link to the same tcer, which has latest build used.
	        			 ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle)ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(UUID.valueOf(params.ewiItemId), null);
	        			 Collection<ILink> links = getExecutionResultService().findLinks(
	        					 ewiHandle,
	        					 LinkEndpoints.LATEST_BUILD_FOR_TER
	        					 .getLinkType(),
	        					 ITestArtifactCommon.EndpointType.SOURCE);
	        			 // only the first link is used
	        			 if (links.size() > 0) {
	        				 ILink link = links.iterator().next();
	        				// Get the buildrecord from the link 
	        				IBuildRecordHandle buildRecordH = (IBuildRecordHandle)link.getTargetRef().resolve();
	        				if (buildRecordH != null) {
	            				 ExecutionBuildInfoUtil
	     	     				 .setExecutionResultBuildRecordURILink(
	     	     	     					projectArea, itemSvc, buildRecordH,
	     	     	     					executionResult, auditService,internalOslcSvc, linkService, buildDefSvc, true);
	        				}
	        				
	        			 } 				
                 } catch (TeamRepositoryException e) {
                	 LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_REST_SVC_ERROR1", new Object[]{e.getMessage()}); 
                }       
             }else if(params.removeBuildLink) {
            	 // remove the build link
            	 ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, null, executionResult, 
	         					auditService, internalOslcSvc, linkService, buildDefSvc, true);
            	 executionResult.setCurrentForBuild(false);
             }
         }
         //get the new build values 
         IBuildRecordHandle newBuildRecord = executionResult.getBuildRecord();
         
		// Elements - full update
		if( RestUtils.isParameterSet(params.elementResultJsonString)){
			executionResult.getStepResults().clear();
			boolean saveElements = true;
			executionResult.getStepResults().addAll(Arrays.asList(fromJSONString(itemSvc, params.elementResultJsonString, saveElements, executionResult)));
			needToManageTestedByUpdates = true;
			isResultOfStepResultChanged = true;
			if (isResultOfStepResultChanged) {
				pointOrStateOrCountChanged = true;
				if(!isPointsProvided) {
					//when absent points in the request body , auto-calculate points by the result of steps
					ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), true, true,itemSvc, optSvc );
				}else{
					ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), false, true,itemSvc, optSvc);
				}
			}
		}else{
		    // Add or modify steps of the result in a single call
		    if( RestUtils.isParameterSet(params.elementApplyAllJsonString)){
		        if (IS_ACTUALSTEPRESULT_MUST){
                    throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.31"));                
                }
		        IContentService contentSvc = (IContentService)this.getService(IContentService.class);
	            IMappingContentService mapContentSvc = (IMappingContentService) this.getService(IMappingContentService.class);
		        JSONArray jsArray =  JSONUtil.toJSONArray(params.elementApplyAllJsonString);
		        IExecutionResultService erSvc = (IExecutionResultService)this.getService(IExecutionResultService.class);

		        for( Object jsObj : jsArray){
		            //Range is optional.
		            List<IExecutionElementResultHandle> stepResults = executionResult.getStepResults();
		            int totalSteps = stepResults.size();
		            JSONObject object = (JSONObject)jsObj;
		            // Mandatory
		            String resultId = object.get("result") != null ? object.get("result").toString():null;
		            // Optional at the start and end or jump back
		            Integer startIndex = object.get("startIndex") != null ? Integer.valueOf(object.get("startIndex").toString()):0;
		            Integer endIndex = object.get("endIndex") != null ? Integer.valueOf(object.get("endIndex").toString()) : totalSteps -1;
		            String autoFillExecutionResult = object.get("autoFillExeResult") != null ? object.get("autoFillExeResult").toString() :  null;
		            String autoFillExecutionResultContent = object.get("autoFillExeResultContent") != null ? object.get("autoFillExeResultContent").toString() :  null;
		            
		            JSONArray jsArrayIndices  = object.get("stepIndices") != null ? (JSONArray)object.get("stepIndices") :  null;
		            if( (startIndex< 0) || (endIndex >= totalSteps)){
		                throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("ExecutionResultRestService.13"), startIndex, endIndex, totalSteps));
		            }
		            
		            int[] stepIndices = null;
		            if( jsArrayIndices != null){
		                stepIndices = new int[jsArrayIndices.size()];
		                int i = 0;
		                for(Object index : jsArrayIndices){
		                    int stepIndex = Integer.valueOf(index.toString());
		                    stepIndices[i++] = stepIndex;
		                }
		                
		            }else{
		                stepIndices = new int[(endIndex - startIndex) + 1];
		                int j = 0;
		                for(int i = startIndex; i <= endIndex; i++){
		                    stepIndices[j++] = i;
		                }
		            }
		    		long endTime = params.endTime == 0 ? System.currentTimeMillis() : params.endTime;
		    		//Only set the end time when the last element has a result and the user did not input the end time, or when step indices are given.
		    		if(((endIndex+1 == totalSteps) && (params.endTime == 0)) || (jsArrayIndices !=null)){
		    			executionResult.setEndTime(endTime);
		    		}
		    				
		    		DefaultExecutionState stateT = DefaultExecutionState.getStateById(resultId);
		    		if(stateT == null){
		                throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.14", new Object[]{resultId}));
		            }
		    		boolean stepExecutionCompleted = (DefaultExecutionState.NOTRUN.getSeverity() < stateT.getSeverity());
		            for( int k =0 ; k <= stepIndices.length - 1 ; k++){
		                int index = stepIndices[k];
	        			IExecutionElementResult stepResult = (IExecutionElementResult)itemSvc.fetchItem(stepResults.get(index), null).getWorkingCopy();
	        			//only not-run steps are updated, keyword steps are skipped unless they are information steps
	        			if((stepResult.getKeywordType() != KeywordStepType.MANUALKEYWORD_LITERAL || (IManualExecutionScript.INFORMATION_ELEMENT_TYPE.equals(stepResult.getStepType()))) && stepResult.getResult().equals(DefaultExecutionState.NOTRUN.getId())){
	        					stepResult.setResult(stateT.getId());
			        			if (stepExecutionCompleted) {
			        				if (stepResult.getStartTime() <= 0) {
			        					stepResult.setStartTime(endTime);
			        				}
			        				stepResult.setEndTime(endTime);
			        			}

	        					//need to replace datapool and variables values anyway.
		        				//replace the variables here
        						String desc = ExecutionRestServiceUtil.replaceDatapoolAndVariables(CommonUtils.fromContentDeferred(contentSvc, mapContentSvc,stepResult.getDescriptionCD()), null, null, executionResult, itemSvc, erSvc);
	        					if(desc != null){
	        						stepResult.setDescriptionCD(createContentDeferred(desc, "application/xhtml+xml"));
	        					}
		        				//Expected result
        						String exptResult = ExecutionRestServiceUtil.replaceDatapoolAndVariables(CommonUtils.fromContentDeferred(contentSvc, mapContentSvc,stepResult.getExpectedResultCD()),null,null, executionResult, itemSvc, erSvc);
		        				if(exptResult != null){
		        					stepResult.setExpectedResultCD(createContentDeferred(exptResult, "application/xhtml+xml"));
		        				}
		        				
		        				CommonUtils.ContentDeferred actualResultCD = stepResult.getActualResultCD();
		        				//auto-fill the actual result if with expected result if it is passed.
		        				if( ("EXP".equals(autoFillExecutionResult) || "CUST".equals(autoFillExecutionResult)) && DefaultExecutionState.PASSED.equals(stateT) && (actualResultCD == null || actualResultCD.isEmpty())){
				       				String actualResultContent = exptResult;
				       				if (autoFillExecutionResult.equals("CUST")) {
				       					actualResultContent = autoFillExecutionResultContent;
				       				}
				       				if (!StringUtils.isEmpty(actualResultContent)){
				       					stepResult.setActualResultCD(createContentDeferred(actualResultContent, "application/xhtml+xml"));
				       				}
		    					}
		        				
		        				//set the tester once the step has a result
		        				if (!stepResult.getResult().equals(DefaultExecutionState.NOTRUN.getId())){
		        					stepResult.setTestedBy(getAuthenticatedContributor());
		        				}
		        				needToManageTestedByUpdates = true;
		        				isResultOfStepResultChanged = true;
			        			stepResult = (IExecutionElementResult)TransactionUtils.saveItem(itemSvc, stepResult);	        
			        			//Send an update event when the result is not archived.
			        			if(executionResult.isArchived()){
			        				// result being archived - delete element result
			        				((ITrsEventService) getService(ITrsEventService.class)).createItemDeletedEvent(stepResult, executionResult.getProcessArea());
			        			}else{
			        				((ITrsEventService) getService(ITrsEventService.class)).createItemModifiedEvent(stepResult, executionResult.getProcessArea());
			        			}
	        				}
		            }
		        }
		        if(isResultOfStepResultChanged){
					pointOrStateOrCountChanged = true;
					if(!isPointsProvided) {
	    				//when absent points in the request body , auto-calculate points by the result of steps
						ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), true, true,itemSvc, optSvc);
					}else{
						ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), false, true,itemSvc, optSvc);
					}
		        }
		    }else if( RestUtils.isParameterSet(params.updatedElementResultJsonString)){
		        // JSON object to steps to be updated. Has a command "update/add/remove"
                JSONArray jsArray =  JSONUtil.toJSONArray(params.updatedElementResultJsonString);
                ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) this.getService(ICustomAttributeValueRestService.class);
                IContentService contentSvc = (IContentService)this.getService(IContentService.class);
                IMappingContentService mapContentSvc = (IMappingContentService) this.getService(IMappingContentService.class);
                // Using the rollup state of the results list to unblock or block the result.
                for( Object obj : jsArray){
                    JSONObject object = (JSONObject)obj;
                    // Mandatory
                    String itemId = object.get("elementID") != null ? object.get("elementID").toString():null;
                    // command can be "update", "add" or "remove". if this attribute is not set,
                    // default to update.
                    String command = object.get("command") != null ? object.get("command").toString():"update";

                    if(itemId == null && command.equalsIgnoreCase("update")){
                        throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.32", new Object[]{object.toString()}));
                    }
                    
                    String addAfterStepItemId = null;
                    IExecutionElementResult matchingResult = null;
                    UUID itemIdToFind = null;
                    if(command.equalsIgnoreCase("add")){
                        addAfterStepItemId = object.get("addAfterStep") != null ? object.get("addAfterStep").toString(): null;
                        //addAfterStepItemId can be the "firstStep" value. Need to catch this before any
                        //UUID validation logic is applied.
                        if((addAfterStepItemId != null) && !addAfterStepItemId.equals("firstStep")){
                            itemIdToFind = UUID.valueOf(addAfterStepItemId);
                        }
                        
                    }else{
                        itemIdToFind = UUID.valueOf(itemId);
                    }

                    List<IExecutionElementResultHandle> stepResults = executionResult.getStepResults();
                    
                    if(command.equalsIgnoreCase("remove")){
                    	int index = -1;
                    	boolean found = false;
                    	
                        for( IExecutionElementResultHandle stepResultH : stepResults){
                        	index++;
                        	if( stepResultH.getItemId().getUuidValue().equals(itemId)){
                        		found = true;
                        		break;
                        	}
                            
                        }
                        if(found){
                        	stepResults.remove(index);
                        	executionResult.setStepResultsUpdateStatus(StepResultUpdateStatus.MODIFIED_LITERAL);
                        	isResultOfStepResultChanged = true;
                        	//rollup
                        	resultState = ExecutionRestServiceUtil.rollupState(resultStateSvc, itemSvc, stepResults, projectArea);
                        	if (resultState != null) {
                        		executionResult.setState(resultState);
                			} 
                        }
                        continue;
                    }

                	int topLevelIndex = 0;
                    int keywordIndex = 0;
                    int machingIndex = 0;
                    String stepIndex = "";
                    if (itemIdToFind != null && !"firstStep".equals(addAfterStepItemId)){
                        //compute the display index of the step (top level index and keyword sub-index)
                        for(IExecutionElementResultHandle stepResultH : stepResults){
                            IExecutionElementResult stepResult = ((IExecutionElementResult)itemSvc.fetchItem(stepResultH, null));
                            int type = stepResult.getKeywordType().getValue();
                            if(type == 3){
                            	keywordIndex++;
                            }else{
                            	topLevelIndex++;
                            	keywordIndex = 0;
                            }
                            if(stepResultH.getItemId().equals(itemIdToFind)){
                                matchingResult = stepResult;
                                machingIndex++;
                                break;
                            }
                            machingIndex++;
                        }
                        String keywordIndexStr = "";
                        if(keywordIndex >0){
                        	keywordIndexStr = new StringBuilder(".").append(keywordIndex).toString();
                        }
                        stepIndex = new StringBuilder(String.valueOf(topLevelIndex)).append(keywordIndexStr).toString();
                        if(matchingResult == null && command.equalsIgnoreCase("update")){
                        	throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.33", new Object[]{itemId, object.toString()}));
                        }
                    }
                    
                    IExecutionElementResult effectedStep  = null;
                    String stepType = (String) (object.get("stepType") != null ? object.get("stepType").toString() : null);
                    //Run from this line for add command.
                    if(command.equalsIgnoreCase("add")){
                        effectedStep = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
                		effectedStep.setStepType(IManualExecutionScript.EXECUTION_ELEMENT_TYPE);
                		effectedStep.setResult( DefaultExecutionState.NOTRUN.getId());
                        executionResult.setStepResultsUpdateStatus(StepResultUpdateStatus.MODIFIED_LITERAL);
                        isResultOfStepResultChanged = true;
                    }else{
                        // effectedStep is in no less editable state against working copy. so fetch the working copy for editing.
                        effectedStep = matchingResult;
                        effectedStep  = (IExecutionElementResult)effectedStep.getWorkingCopy();
                    }
                    
                    if (null != stepType) {
                        //unknown step types fall back to execution steps
                        if(!IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(stepType) && !IManualExecutionScript.INFORMATION_ELEMENT_TYPE.equals(stepType) && !IManualExecutionScript.REPORTING_ELEMENT_TYPE.equals(stepType) && !IManualExecutionScript.VARIABLE_ELEMENT_TYPE.equals(stepType)){
                            stepType = IManualExecutionScript.EXECUTION_ELEMENT_TYPE;
                        }
                        effectedStep.setStepType(stepType);
                        isResultOfStepResultChanged = true;
                    }

                	String result = (String) (object.get("result") != null ? object.get("result").toString(): null);
                    String actualResult = object.get("actualResult") != null ? object.get("actualResult").toString().trim() : null;
                    String customAttributes = object.get("customAttributes") != null ? object.get("customAttributes").toString().trim() : null;
                    String currentActualResult = CommonUtils.fromContentDeferred(contentSvc, mapContentSvc, effectedStep.getActualResultCD());
                    String comment = object.get("comment") != null ? object.get("comment").toString().trim()  : null;
                    String compare = object.get("compare") != null ? object.get("compare").toString().trim() : null;

                    //A comment may be required before the result or actual result of a step is changed
                    if(!RestUtils.isParameterSet(comment)){
                        
                        //Flag to check if there are changes to the result step object that would result in a required comment change
                        boolean interestingObjectsChanged = false;
                        
                        //checks on result and actual result to mandate the comment if required.
                        if(result != null && !result.equals(effectedStep.getResult())){
                        	interestingObjectsChanged = true;
                        }
                        if( actualResult != null){
                            if( currentActualResult != null){
                           	 String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(actualResult));
                                if(!unescapedActualResult.equals(currentActualResult)){
                               	 interestingObjectsChanged = true;
                                }                                
                            }else if(actualResult.length() != 0){
                                interestingObjectsChanged = true;
                            }
                        }

                        //True if the server configuration is enabled to check for comments on update
                        boolean requireCommentOnUpdate = getBooleanConfigProperty("service.step.requireCommentOnUpdate");
                        if(interestingObjectsChanged && requireCommentOnUpdate){
                            throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.34", new Object[]{command.equalsIgnoreCase("update")?stepIndex:topLevelIndex+1}));
                        }
                    }

					boolean isStepDirty = false;
                    if (customAttributes != null) {
                    	String oldAttribute = getCustomAttributeForStepAsString(effectedStep, itemSvc);
                        // 	Clear the existing and then group
						effectedStep.getEnumeratedCustomAttributeValues().clear();
                        if (script != null && script instanceof IManualExecutionScript) {
							IManualExecutionScriptService manualScriptSvc = (IManualExecutionScriptService) this.getService(IManualExecutionScriptService.class);
							List<ICustomAttribute> requiredAttribute = PlanningRestUtil.getRequiredCustomAttributeForManualStep(
									(IManualExecutionScript)script, itemSvc, manualScriptSvc);
							PlanningRestUtil.processExtendedCustomAttributes(effectedStep, customAttributes, itemSvc, valueSvc, contentSvc,
									mapContentSvc, (ICustomAttributeRestService) this.getService(ICustomAttributeRestService.class),
									projectArea, requiredAttribute);
							//Should not mark as modified if custom attributes dont change
							String newAttribute = getCustomAttributeForStepAsString(effectedStep, itemSvc);
							if (oldAttribute != null && newAttribute != null && !newAttribute.equals(oldAttribute)) {
							   	executionResult.setStepResultsUpdateStatus(StepResultUpdateStatus.MODIFIED_LITERAL);
	                        	isStepDirty = true;
							}
						}
                    }   
                     
                    String expectedResult = (String) object.get("expectedResult");
                    String description = (String) object.get("description");
                    
                    if (RestUtils.isParameterSet(description)) {
                      	if(command.equalsIgnoreCase("update")){
                            String oldDescription = CommonUtils.fromContentDeferred(contentSvc, mapContentSvc, effectedStep.getDescriptionCD());
                            //check if the client changed the step description while it is being executed.
                        	String unescapedDescription = CommonUtils.unEscapeUnicode(CommonUtils.unescape(oldDescription));
                            if(!unescapedDescription.equals(description)){
                               	executionResult.setStepResultsUpdateStatus(StepResultUpdateStatus.MODIFIED_LITERAL);
                            }
                        }
                        //mark step change even when new step is added.
                        effectedStep.setDescriptionCD(createContentDeferred(description, "application/xhtml+xml"));
                        isStepDirty = true;
                    }

                    if (expectedResult != null) {
                    	if(command.equalsIgnoreCase("update")){
	                        String oldExpectedResult = CommonUtils.fromContentDeferred(contentSvc, mapContentSvc, effectedStep.getExpectedResultCD());
	                        //check if the client changed the expected result while it is being executed.
	                        if(oldExpectedResult !=null && expectedResult != null){
                                //Need to unescape here to compare apples to apples.
                            	String unescapedExpectedResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(oldExpectedResult));
                                if(!unescapedExpectedResult.equals(expectedResult)){
                                	executionResult.setStepResultsUpdateStatus(StepResultUpdateStatus.MODIFIED_LITERAL);
                                  	isStepDirty = true;
                                }
                            }
                    	}
	                    effectedStep.setExpectedResultCD(createContentDeferred(expectedResult , "application/xhtml+xml"));
                    }
                    
					String oldResult = effectedStep.getResult();
                    if (result != null && !result.equals(effectedStep.getResult())) {
                    	effectedStep.setResult(result);
                    	isStepDirty = true;
                    	isResultOfStepResultChanged = true;
                    	effectedStep.setTestedBy(getAuthenticatedContributor());
                    	needToManageTestedByUpdates = true;
                 	}

                    if(result != null){
				        String testedBy = object.get("testedBy") != null ? object.get("testedBy").toString():null;
				       	if(RestUtils.isParameterSet(testedBy)){
				       		effectedStep.setTestedBy((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(testedBy), null));
				       	}
				       	Long startTime  = (Long) (object.get("startTime") != null ? object.get("startTime"): null);
				       	if(startTime != null){
				           	effectedStep.setStartTime(startTime);
                    	}
				       	Long endTime  = (Long) (object.get("endTime") != null ? object.get("endTime"): null);
				       	if(endTime != null){
				           	effectedStep.setEndTime(endTime);
                    	}
			       		if (effectedStep.getEndTime() == 0) {
				           	endTime = executionResult.getEndTime();
				           	if(endTime !=0){
				           		effectedStep.setEndTime(endTime);
				           	}else{
				           		effectedStep.setEndTime(System.currentTimeMillis());
				           	}
			       		}
			     		if (effectedStep.getStartTime() == 0) {
			     			startTime = executionResult.getStartTime();
				           	if(startTime !=0){
				           		effectedStep.setStartTime(startTime);
				           	}else{
				           		effectedStep.setStartTime(System.currentTimeMillis());
				           	}
			     		}
                    }

                    if (actualResult != null){
                        String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(actualResult));                        
                        boolean actualResultUpdated = false;
                        if(currentActualResult != null){
                            if(!unescapedActualResult.equals(currentActualResult)){
                               	effectedStep.setActualResultCD(createContentDeferred(unescapedActualResult, "application/xhtml+xml"));
                              	isStepDirty = true;
                              	actualResultUpdated = true;
                             }
                        }else{
                           	effectedStep.setActualResultCD(createContentDeferred(unescapedActualResult, "application/xhtml+xml"));
                         	isStepDirty = true;
                         	actualResultUpdated = true;
                        }
                        //An empty actual result is rejected,
                        //only checked when IS_ACTUALSTEPRESULT_MUST is set true
                        if( IS_ACTUALSTEPRESULT_MUST && !isResultContainRemoteScript(executionResult) && !IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(effectedStep.getStepType())                        
                        		&& actualResultUpdated && actualResult.trim().length() == 0){
                            throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[]{stepIndex}));             
                        }
                    }
                    
                    if(comment != null){
                       	effectedStep.setComment2(comment);
                       	isStepDirty = true;
                    }	

                    if(compare != null){
                       	effectedStep.setCompare(compare);
                       	isStepDirty = true;
                    }
                     
                    String removedStepAttachmentIdsJson = object.get("removeStepAttachmentItemIds")!= null ? object.get("removeStepAttachmentItemIds").toString().trim() : null;
                    if (removedStepAttachmentIdsJson != null) {
                     	//remove comma's from json string to get String[]
                    	String[] removedAttachmentItemIdsArr = toStringArrayFromJsonString(removedStepAttachmentIdsJson);
                    	removeStepAttachments(executionResult, effectedStep, removedAttachmentItemIdsArr);
                    	isStepDirty = true;
                    }
                    
                    String addedStepAttachmentIdsJson = object.get("addStepAttachmentItemIds") != null ? object.get("addStepAttachmentItemIds").toString().trim() : null;
                    if (addedStepAttachmentIdsJson != null) {
                     	//remove comma's from json string to get String[]
                    	String[] addtAttachmentItemIdsArr = toStringArrayFromJsonString(addedStepAttachmentIdsJson);
                    	addStepAttachments(executionResult, effectedStep, addtAttachmentItemIdsArr);
                    	isStepDirty = true;
                    }
                    
                    String updateWorkItemProps = object.get("updateWorkItemProperties")!= null ? object.get("updateWorkItemProperties").toString().trim() : null;
                    if(updateWorkItemProps != null) {
                    	List<IPropertyEntry> workItemProps = fromJSONStringToProperties(updateWorkItemProps);
                    	updateWorkItemProperties(effectedStep, workItemProps);
                    }
					if (isStepDirty) {
						effectedStep = (IExecutionElementResult)TransactionUtils.saveItem(itemSvc, effectedStep);

						if (command.equalsIgnoreCase("update")) {        	                 		
							if(executionResult.isArchived()){
								// result being archived - delete element result
								((ITrsEventService) getService(ITrsEventService.class)).createItemDeletedEvent(effectedStep, erProcessArea);
							}else{
								((ITrsEventService)getService(ITrsEventService.class)).createItemModifiedEvent(effectedStep, erProcessArea);
							}
						} else {
							((ITrsEventService)getService(ITrsEventService.class)).createItemCreatedEvent(effectedStep, erProcessArea);
							isResultOfStepResultChanged = true;
							stepResults.add(machingIndex, effectedStep);
						}
						if (result != null && !result.equalsIgnoreCase(oldResult)) {
	                      	//rollup
	                     	resultState = ExecutionRestServiceUtil.rollupState(resultStateSvc,itemSvc,stepResults, projectArea);
	                       	if(resultState != null){
	                       		executionResult.setState(resultState);
	                       	}
	                    }
					}
                }
                if(isResultOfStepResultChanged){
					pointOrStateOrCountChanged = true;
					if(!isPointsProvided) {
						//when absent points in the request body , auto-calculate points by the result of steps
						ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), true, true,itemSvc, optSvc);
					}else{
						ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), false, true,itemSvc, optSvc);
					}
                }
			}else if(params.elementResultParams != null){
			    // Use for tracking removed steps
			    IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
			    obsoleteStepsMap = new HashMap<UUID,IExecutionElementResultHandle>(executionResult.getStepResults().size());
			    for(IExecutionElementResultHandle stepH : executionResult.getStepResults()){
			    	obsoleteStepsMap.put( stepH.getItemId(), stepH);
			    }
				//clear the world. The updated results will be added later, keep others unchanged
	        	executionResult.getStepResults().clear();
				
				IContentService contentSvc = (IContentService)this.getService(IContentService.class);
	            IMappingContentService mapContentSvc = (IMappingContentService) this.getService(IMappingContentService.class);
			    // add custom attribute in steps
			    ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) this.getService(ICustomAttributeValueRestService.class);
			    List<IExecutionElementResultHandle> stepResults = executionResult.getStepResults();
				for( int i = 0; i< params.elementResultParams.length; i++ ){
					IExecutionElementResult stepResult = null;
					boolean isChanged = false;
					// Element Id shows that the element existed but maybe removed from the test step.
					UUID stepItemId = params.elementResultParams[i].stepResultItemId;
					IExecutionElementResultHandle stepH = stepItemId != null ? obsoleteStepsMap.remove(stepItemId) : null;
					if(stepH != null){
	            		//Ok we found this item again, update it. Otherwise create a complete new item.
						try{
	                    	stepResult = (IExecutionElementResult) itemSvc.fetchItem(stepH, null).getWorkingCopy();
						}catch(ItemNotFoundException e){
						    // Probably being re-added after it was deleted
	                    	stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
	                    	stepResult.setItemId( stepH.getItemId());
						}
					}else{
	            		stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
	                    //Mark dirty since it is new item.
	                    isChanged = true;
					}

					//Need to update the data pool number
					if( (params.elementResultParams[i].datapoolRowNumber != null) && (params.elementResultParams[i].datapoolRowNumber != 0) 
							&& stepResult.getDatapoolRowNumber() != params.elementResultParams[i].datapoolRowNumber){
	       				stepResult.setDatapoolRowNumber((Integer)params.elementResultParams[i].datapoolRowNumber);
	                    isChanged = true;
	       			}
					//TestedBy is set to the authenticated user
					stepResult.setTestedBy(getAuthenticatedContributor());
               		needToManageTestedByUpdates = true;
               		
					//Prepare for content update
					if (params.elementResultParams[i].expectedResult != null) {
						String oldExpectedResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(CommonUtils.fromContentDeferred(contentSvc, mapContentSvc, stepResult.getExpectedResultCD())));
	        			if (isStringContentChanged(oldExpectedResult, params.elementResultParams[i].expectedResult )) {
							isChanged = true;
							if (RestUtils.isParameterSet(params.elementResultParams[i].expectedResult)) 	{
		        				stepResult.setExpectedResultCD(createContentDeferred(params.elementResultParams[i].expectedResult, "application/xhtml+xml"));
		        			}else{
		        				stepResult.setExpectedResultCD(null);
		        			}
	        			}
					}

					boolean isKeywordStep = IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(stepResult.getStepType());
					JSONObject execPre = ExecutionRestServiceUtil.checkForAutoPopulate(projectArea.getItemId(),  (IOptionRestService) this.getService(IOptionRestService.class));
					String actualResult = params.elementResultParams[i].actualResult;
					if (execPre != null) {
						String expectedResult = stepResult.getExpectedResultCD() != null ? stepResult.getExpectedResultCD().getValue() : null;
						actualResult = ExecutionRestServiceUtil.autoPopulateActualResult(execPre, params.state, actualResult, expectedResult);
                     }
					
					if (actualResult != null) {
                     	//check if updated actual result is empty string or not
                    	if (IS_ACTUALSTEPRESULT_MUST && !isResultContainRemoteScript(executionResult) && !RestUtils.isParameterSet(actualResult) && !isKeywordStep){
                         	throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[]{Integer.valueOf(i + 1)}));             
                        }
        				
        				//mark as Modified only when the actual result changes
        				String oldActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(CommonUtils.fromContentDeferred(contentSvc, mapContentSvc, stepResult.getActualResultCD())));
        				if (isStringContentChanged(oldActualResult, actualResult )){
							isChanged = true;
	        				if(RestUtils.isParameterSet(actualResult)){
	        					stepResult.setActualResultCD(createContentDeferred(actualResult, "application/xhtml+xml"));
	        				}else{
	        					stepResult.setActualResultCD(null);
	        				}
        				}
                     } else if (IS_ACTUALSTEPRESULT_MUST && !isResultContainRemoteScript(executionResult) && stepResult.isNewItem() && !isKeywordStep) {
           				throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[]{Integer.valueOf(i + 1)}));             
					}
                     
					if( params.elementResultParams[i].resultElementStateTypeId != null){
                           DefaultExecutionState stateT = DefaultExecutionState.getStateById(params.elementResultParams[i].resultElementStateTypeId);
					       if (stateT != null && (stepResult.getResult() != null)
									&& !stepResult.getResult().equals(stateT.getId())) {
								stepResult.setResult(stateT.getId());
								isResultOfStepResultChanged = true;
								isChanged = true;
							}
					}
					
					if(params.elementResultParams[i].startTime != 0 && (params.elementResultParams[i].startTime != stepResult.getStartTime())){
                            stepResult.setStartTime(params.elementResultParams[i].startTime);
                            isChanged = true;
                     }else if(stepResult.getStartTime() == 0){
                         String resultId = stepResult.getResult();
                         //If the step has been run, initialize its start time
                         //as the start time of execution result.
                         if (resultId != null && !resultId.equals(DefaultExecutionState.NOTRUN.getId())){
                             long startTime = executionResult.getStartTime();
                             if(startTime !=0 ){
                                 stepResult.setStartTime(startTime);
                             }else{
                                 stepResult.setStartTime(System.currentTimeMillis());
                             }
                         }
                     }
					
				   if(params.elementResultParams[i].endTime != 0 && (params.elementResultParams[i].endTime != stepResult.getEndTime())){
                        stepResult.setEndTime(params.elementResultParams[i].endTime);
                        isChanged = true;
                 }else if(stepResult.getEndTime() == 0){
                     String resultId = stepResult.getResult();
                     if (resultId != null && !resultId.equals(DefaultExecutionState.NOTRUN.getId())){
                         long endTime = executionResult.getEndTime();
                         if(endTime !=0 ){
                             stepResult.setEndTime(endTime);
                         }else{
                             stepResult.setEndTime(System.currentTimeMillis());
                         }
                     }
                 }
					
					if(params.elementResultParams[i].description != null){
					    //Compare steps in terms of html content equality.
					    String oldDescription = CommonUtils.unEscapeUnicode(CommonUtils.unescape(CommonUtils.fromContentDeferred(contentSvc, mapContentSvc, stepResult.getDescriptionCD())));
						if(isStringContentChanged(oldDescription, params.elementResultParams[i].description)){
							stepResult.setDescriptionCD(createContentDeferred(params.elementResultParams[i].description, "application/xhtml+xml"));
							isChanged = true;
						}
					}
					if( params.elementResultParams[i].comment != null ){
                        String oldComment = stepResult.getComment(); // For old steps
                        if (!RestUtils.isParameterSet(oldComment)) {
                            oldComment = stepResult.getComment2(); // For new steps
                        }
                        if (oldComment != null && !oldComment.equals(params.elementResultParams[i].comment)) {
                            isChanged = true;
                        } else if (oldComment == null && params.elementResultParams[i].comment != null) {
                            isChanged = true;
                        }
					    stepResult.setComment2(params.elementResultParams[i].comment );
					}
					if( params.elementResultParams[i].compare != null ){
                        String oldCompare = stepResult.getCompare();
                        if (oldCompare != null && !oldCompare.equals(params.elementResultParams[i].compare)) {
                            isChanged = true;
                        } else if (oldCompare == null && params.elementResultParams[i].compare != null) {
                            isChanged = true;
                        }
					    stepResult.setCompare(params.elementResultParams[i].compare );
					}					 
                   if( (params.elementResultParams[i].stepType != null) && (!params.elementResultParams[i].stepType.equals(stepResult.getStepType())) ){
                        stepResult.setStepType(params.elementResultParams[i].stepType);
                        isChanged = true;
                    }
                   if( params.elementResultParams[i].keywordStepType != null){
                       stepResult.setKeywordType(KeywordStepType.get(params.elementResultParams[i].keywordStepType.intValue()));
                    }
                    if(params.elementResultParams[i].removeStepAttachmentItemIds != null && params.elementResultParams[i].removeStepAttachmentItemIds.length >0){
					    isChanged = true;
					    removeStepAttachments(executionResult, stepResult, params.elementResultParams[i].removeStepAttachmentItemIds);        					
					}
					
					if(params.elementResultParams[i].addStepAttachmentItemIds != null && params.elementResultParams[i].addStepAttachmentItemIds.length > 0){
					    isChanged = true;
					    addStepAttachments(executionResult, stepResult, params.elementResultParams[i].addStepAttachmentItemIds);
					}
					
					// properties come in triples: type, key, value
					if( params.elementResultParams[i].addProperties != null && params.elementResultParams[i].addProperties.length > 0 
							&& ( params.elementResultParams[i].addProperties.length % 3 ) == 0 ){
						
						List<IPropertyEntry> oldPropertyList = null;
						oldPropertyList = ( stepResult != null ? stepResult.getProperties() : new ArrayList<IPropertyEntry>() );
						
						for (int propIndex = 0; propIndex < params.elementResultParams[i].addProperties.length; propIndex = propIndex + 3) {
	    					IPropertyEntry propEntry = (IPropertyEntry)IPropertyEntry.HELPER_TYPE.createHelper();
	    	 				propEntry.setKey(params.elementResultParams[i].addProperties[propIndex+1]);
	    	 				propEntry.setValue(params.elementResultParams[i].addProperties[propIndex+2]);
	    	 				propEntry.setPropertyType(params.elementResultParams[i].addProperties[propIndex]);
	    	 				
	    	 	        	for(IPropertyEntry entry : oldPropertyList){
	    	 	        		if(entry.getKey().equals(params.elementResultParams[i].addProperties[propIndex+1]) && entry.getValue() != null && entry.getValue().equals(params.elementResultParams[i].addProperties[propIndex+2])){
	    	 	        			isChanged = false;
	    	 	        			break;
	    	 	        		}
	    	 	        	}
	     					stepResult.getProperties().add(propEntry);
	    	 			}
					}
						
					if( params.elementResultParams[i].customAttributeJson != null ){
						String oldAttribute = getCustomAttributeForStepAsString(stepResult, rSvc);
						// 	Clear the existing and then group
						stepResult.getEnumeratedCustomAttributeValues().clear();
						if (script != null && script instanceof IManualExecutionScript) {
                            IManualExecutionScriptService manualScriptSvc = (IManualExecutionScriptService) this.getService(IManualExecutionScriptService.class);
                            List<ICustomAttribute> requiredAttribute = PlanningRestUtil.getRequiredCustomAttributeForManualStep(
                                    (IManualExecutionScript)script, itemSvc, manualScriptSvc); 							
							PlanningRestUtil.processExtendedCustomAttributes(stepResult, params.elementResultParams[i].customAttributeJson.toString(), itemSvc, valueSvc, contentSvc,
					                   mapContentSvc, (ICustomAttributeRestService) this.getService(ICustomAttributeRestService.class), projectArea, requiredAttribute);
							//Should not mark as modified if custom attributes dont change
							String newAttribute = getCustomAttributeForStepAsString(stepResult, rSvc);
							if (oldAttribute != null && newAttribute != null && !newAttribute.equals(oldAttribute)) {
								isChanged = true;
							}
							
						}
					}
					
					if (isChanged) {
						stepResult = (IExecutionElementResult)TransactionUtils.saveItem(itemSvc, stepResult);
						if(executionResult.isArchived()){
							// result being archived - delete element result
							((ITrsEventService) getService(ITrsEventService.class)).createItemDeletedEvent(stepResult, erProcessArea);
						}else{
							((ITrsEventService)getService(ITrsEventService.class)).createItemModifiedEvent(stepResult, erProcessArea);
						}
					}else if(stepH != null){
	            		stepResult = (IExecutionElementResult) itemSvc.fetchItem(stepH, null);
					}
					stepResults.add(stepResult);
				}
				if (!isPointsProvided && (isResultOfStepResultChanged || stepResults.size()== 0)) {
					//when absent points in the request body , auto-calculate points by the result of steps
					if ( stepResults.size()>0 ){
						ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), true, true,itemSvc, optSvc);
					}else{
						if(resultState != null){
							ExecutionRestServiceUtil.fillPointsByState(executionResult, executionResult.getWeight(), resultState);			            
						}
					}
					pointOrStateOrCountChanged = true;
				}else{
					//If the steps are not updated, it means 'steps update' parameter is not applied at all.
					//Then existing execution result counts can be kept.
				    if(isResultOfStepResultChanged){
				    	pointOrStateOrCountChanged = true;
				        ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), false, true,itemSvc, optSvc);	
				    }
				}
			}
			
		}
		
		int inProgressSeverity = DefaultExecutionState.IN_PROGRESS.getSeverity();
		// use explicit state, instead of rolling up from steps.
		if(resultState!= null){
			if (oldSeverity != null && oldSeverity != resultState.getSeverity() && oldSeverity > inProgressSeverity) {
				((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(processAreaHandle, "com.ibm.rqm.execution.result.save", "editActualResult");
			}
			executionResult.setState(resultState);
			
           	//point value and state should be aligned
           	makeSureNoNotRunStepsLeft(executionResult, resultState, executionResult.getStepResults(), isPointsProvided, projectArea, optSvc);
           	pointOrStateOrCountChanged = true;
		} else if( ( (oldSeverity == null) || (oldSeverity <= inProgressSeverity)) && executionResult.getStepResults().size() >0){
			//do not change the result to "in progress" if it has been executed
			resultState = ExecutionRestServiceUtil.rollupState(resultStateSvc,itemSvc,executionResult.getStepResults(), projectArea);
		
			if (resultState != null) {
				executionResult.setState(resultState);
			}
		}
		
		if( (resultState != null) && (resultState.getSeverity() > inProgressSeverity) ){
			//endtime should be set when the state changes to Passed, Failed, Blocked, etc
			if(executionResult.getEndTime() <=0){
				executionResult.setEndTime(System.currentTimeMillis());
			}
		}
		// Disallow invalid state
		this.fixupInvalidState(executionResult, projectArea, IWorkflowService.WorkflowType.TESTCASERESULT.name());
		
		// State changes happen last
		if (params.workflowState != null){
			setState(projectArea,executionResult, params.workflowState, IWorkflowService.WorkflowType.TESTCASERESULT, params.isWebUI);
		}
		
		autoLockIfNecessary(processArea, executionResult, originalState, params.workflowState, ExecutionPackage.eINSTANCE.getExecutionTaskResult_Locked());
		
		//Need to manage this after the actual result is set
		if (needToManageTestedByUpdates) {
			manageTestedByUpdates(itemSvc, executionResult);
		}
		
		//create requested unique build name for new execution result
		boolean isBuildUniqueName = false ;
		if( !RestUtils.isParameterSet(params.name) && executionResult.isNewItem()){ 
			isBuildUniqueName = true;
		}
		executionResult = handleResultSaveWithBuildRecordChange(executionResult, oldBuildRecord , newBuildRecord,  getExecutionResultService(),projectArea, false, oldCurrentForBuild, false, isBuildUniqueName);
		
		//Delete obsolete steps from the test
        if( obsoleteStepsMap != null){
	        for( IExecutionElementResultHandle oldStep : obsoleteStepsMap.values() ){
	           ((ITrsEventService) getService(ITrsEventService.class)).createItemDeletedEvent(oldStep, erProcessArea);
	           itemSvc.deleteItemInTxn(oldStep);
	        }
	        obsoleteStepsMap.clear();
        }
		
		
		if( resultState != null && (resultState.getSeverity() > inProgressSeverity)&& (oldState == null || oldState.getSeverity() <= inProgressSeverity) ){
		    returnParams.isUpdateRequest = true;
		}

		if(ter != null && params.newExecutionResult){
			// Set the result as the current EWI.
            returnParams.isSetCurrentEWI = true;
		}
	
		boolean isExecutionCompleted = ((oldSeverity != null) && (oldSeverity == inProgressSeverity)) && ((resultState != null) && (resultState.getSeverity() > inProgressSeverity));
            // Used to know if the change must be propagated up to higher level suites.
		if ( (isPointsProvided || pointOrStateOrCountChanged ) && (isExecutionCompleted || !params.doNotUpdateSuitePointAndVerdict) ) {
            returnParams.isNotifyPointOrStateUpdated = true;
        }
        ter = (ITestcaseExecutionRecord) ter.getWorkingCopy();
        boolean isTerUpdated = false;
		//the estimate of the TER may be updated automatically after execution
		if(((oldSeverity == null) || (oldSeverity == inProgressSeverity)) && ((resultState != null) && (DefaultExecutionState.PASSED.getSeverity() == resultState.getSeverity())) 
				&& script != null && !(script instanceof IManualExecutionScript)&& ExecutionRestServiceUtil.isAutomaticallyCalculateEstimateAfterTCERExecution(projectArea.getItemId(),optSvc)){
			ter.setEstimate(ExecutionRestServiceUtil.calculateTimeSpent(executionResult,itemSvc));
            isTerUpdated = true;
		}
		//the time spent of the TER may be updated automatically when the end time changes
		if(ExecutionRestServiceUtil.isAutomaticallyCalculateTimeSpentAfterTCERExecution(projectArea.getItemId(), optSvc) && (oldEndTime != executionResult.getEndTime())){
			ter.setTimeSpent(ExecutionRestServiceUtil.calculateTimeSpent(executionResult, itemSvc));
            isTerUpdated = true;
		}
		if(isTerUpdated){
			((ITestcaseExecutionRecordService)getService(ITestcaseExecutionRecordService.class)).save(ter);
		}
		
		return executionResult;
	}

    private static final String PROPERTY_TYPE_RTC_DEFECT_VIEW = "rtcdefectView";

    private static final String PROPERTY_TYPE_RTC_TESTITEM_VIEW = "rtctestitemView";

    /**
     * Builds one string from all custom attributes of a step result: plain, enumerated and
     * rich-text values keyed by the attribute UUID. When the same attribute appears in more than
     * one list, the later loop overwrites the earlier entry.
     */
    @SuppressWarnings("unchecked")
    String getCustomAttributeForStepAsString(IExecutionElementResult stepResult, IRepositoryItemService rSvc)
        throws TeamRepositoryException {
        HashMap<String, String> attributeMap = new HashMap<String, String>();
        List<ICustomAttributeHandle> attrs = stepResult.getCustomAttributes();
        for (ICustomAttributeHandle attr : attrs) {
            ICustomAttribute attribute = (ICustomAttribute) rSvc.fetchItem(attr, null);
            Object value = getCustomAttributeValue(stepResult, attribute);
            if (value != null) {
                attributeMap.put(attr.getItemId().getUuidValue(), value.toString());
            }
        }
        List<ICustomAttributeValueHandle> enumValues = stepResult.getEnumeratedCustomAttributeValues();
        for (ICustomAttributeValueHandle valueH : enumValues) {
            ICustomAttributeValue value = (ICustomAttributeValue) rSvc.fetchItem(valueH, null);
            attributeMap.put(value.getCustomAttribute().getItemId().getUuidValue(), value.getName());
        }
        List<IRichTextCustomAttributeValue> rt = stepResult.getRichTextCustomAttributeValues();
        for (IRichTextCustomAttributeValue value : rt) {
            attributeMap.put(value.getCustomAttribute().getItemId().getUuidValue(), fromIContent(value.getValue()));
        }

        // Keys are sorted so the same set of attribute values always gives the same string,
        // whatever the HashMap's iteration order. The result is a plain concatenation of key then
        // value with no separator, so it is only fit for comparing two snapshots, not for parsing
        // back.
        Set<String> keySet = attributeMap.keySet();
        ArrayList<String> list = new ArrayList<String>();
        for (String key : keySet) {
            list.add(key);
        }
        Collections.sort(list);
        StringBuffer attribute = new StringBuffer();
        for (String key : list) {
            attribute.append(key);
            // A key whose value is not set still contributes its UUID, so an attribute that is
            // present but empty differs from an attribute that is absent.
            if (RestUtils.isParameterSet(attributeMap.get(key))) {
                attribute.append(attributeMap.get(key));
            }
        }
        return attribute.toString();
    }

    /**
     * Reports a change when exactly one side is null, and no change when both are null. XHTML on
     * either side is reduced to plain text before comparing, so markup-only edits count as
     * unchanged. For example, "<p>a</p>" against "a" gives false when the first is recognized as
     * XHTML.
     */
    boolean isStringContentChanged(String oldString, String newString) {
        if (oldString == null && newString != null) {
            return true;
        } else if (oldString != null && newString == null) {
            return true;
        } else if (oldString != null && newString != null) {
            if (CommonUtils.isXHTMLString(oldString)) {
                oldString = XMLString.createFromXMLText(oldString).getPlainText();
            }
            if (CommonUtils.isXHTMLString(newString)) {
                newString = XMLString.createFromXMLText(newString).getPlainText();
            }
            return !oldString.equals(newString);
        } else {
            return false;
        }
    }

    /**
     * Returns true only if some entry of the defect-view or test-item-view type has a value
     * exactly equal to the URI. Entries of other types are ignored even when their value matches.
     */
    private boolean inPropertyList(String workItemUri, List<IPropertyEntry> properties) {
        for (int i = 0; i < properties.size(); i++) {
            String value = properties.get(i).getValue();
            String pType = properties.get(i).getPropertyType();
            if (pType != null
                && (pType.equals(PROPERTY_TYPE_RTC_DEFECT_VIEW) || pType.equals(PROPERTY_TYPE_RTC_TESTITEM_VIEW))) {
                if (value != null && workItemUri.equals(value)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Deletes defect and test-item links on this step result whose source work item URI no longer
     * appears in the submitted properties. Links with a missing source, or a source that is not a
     * URI reference, are left in place. New links are not created here.
     */
    private void updateWorkItemProperties(IExecutionElementResult element, List<IPropertyEntry> properties)
        throws TeamRepositoryException {
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService
            .getServiceLibrary(ILinkServiceLibrary.class);
        IExecutionElementResultHandle elementH = (IExecutionElementResultHandle) element.getItemHandle();
        Collection<ILink> links = getExecutionResultService().findLinks(elementH,
            LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(),
            ITestArtifactCommon.EndpointType.TARGET);
        // Relies on the collection returned by findLinks being modifiable, since both link types
        // are merged into it.
        links.addAll(getExecutionResultService().findLinks(elementH,
            LinkEndpoints.LINK_TYPE_TESTITEM_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(),
            ITestArtifactCommon.EndpointType.TARGET));
        for (ILink link : links) {
            IReference sourceReference = link.getSourceRef();
            IURIReference workItemUri = null;
            if (sourceReference != null && sourceReference.isURIReference()) {
                workItemUri = (IURIReference) sourceReference;
                if (workItemUri != null && !inPropertyList(workItemUri.getURI().toString(), properties)) {
                    linkServiceLibrary.deleteLink(link);
                }
            }
        }
    }

    /**
     * Rebuilds testedBy from scratch out of the current step results. Clearing first drops entries
     * from steps that have been removed or changed. This costs one item fetch per step.
     */
    private static void manageTestedByUpdates(IRepositoryItemService itemSvc, IExecutionResult executionResult)
        throws TeamRepositoryException {
        executionResult.getTestedBy().clear();

        // Fetch each step result to repopulate the result's testedBy
        for (IExecutionElementResultHandle elementResultHandle : executionResult.getStepResults()) {

            IExecutionElementResult elementResult = (IExecutionElementResult) itemSvc.fetchItem(elementResultHandle,
                null);
            executionResult.updateTestedBy(elementResult);
        }
    }

    /**
     * Follow-up work after a result is posted, each part gated by its flag. The process area is
     * fetched with its project area property so getProjectArea can be read.
     */
    private void postUpdate(ParamsPostReturn returnParams) throws TeamRepositoryException {
        IExecutionResult executionResult = returnParams.er;
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProcessArea processArea = (IProcessArea) itemSvc.fetchItem(executionResult.getProcessArea(),
            new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
        IProjectAreaHandle projectArea = processArea.getProjectArea();

        if (returnParams.isNotifyPointOrStateUpdated) {
            notifyPointOrStateUpdated(projectArea, executionResult);
        }

        // Makes this result the current one on its execution record.
        if (returnParams.isSetCurrentEWI) {
            ITestcaseExecutionRecordHandle terH = (ITestcaseExecutionRecordHandle) executionResult.getExecutionRecord();
            ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) itemSvc.fetchItem(terH, null);
            IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
            ITrsEventService trsEventService = (ITrsEventService) getService(ITrsEventService.class);
            ITestcaseExecutionRecordService executionRecordService = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);

            ExecutionRestServiceUtil.setEWICurrentResult(itemSvc, ter, executionResult, projectArea, optSvc,
                trsEventService, executionRecordService);
        }

        if (returnParams.isUpdateRequest) {
            helperUpdateRequest(projectArea,
                executionResult,
                "com.ibm.rqm.executionframework.common.requeststate.complete",
                returnParams.variableJson);
        }
    }

    /**
     * Returns null for null input. Otherwise every array element must be a String, or a
     * ClassCastException is thrown.
     */
    private String[] toStringArrayFromJsonString(String jsonString) throws TeamRepositoryException {
        String[] rtn = null;

        if (jsonString != null) {
            JSONArray values = JSONUtil.toJSONArray(jsonString);

            List<String> valuesList = new ArrayList<String>();
            for (Object obj : values) {
                String object = (String) obj;
                valuesList.add(object);
            }
            rtn = valuesList.toArray(new String[valuesList.size()]);
            return rtn;
        }

        return rtn;

    }

    @Override
    public ExecutionResultDTO postExecutionResultDTO(final ParamsPostExecResult params) throws TeamRepositoryException {
        IExecutionResult result = postExecutionResult(params);
        if (result != null) {
            // Setting resolveDefects before conversion makes the full DTO include defect data. The
            // minimal DTO path ignores it.
            params.resolveDefects = true;
            if (!params.minimalDTO) {
                return executionResultToDTO(result, params);
            }
            return executionResultToMinimalDTO(result);
        }
        // A null result from the post yields a null DTO rather than an error.
        return null;
    }

    @Override
    public ExecutionElementResultDTO postApplyStep(final ParamsPostStepExecution params) throws TeamRepositoryException {
        ITransactionService transactionSvc = (ITransactionService) getService(ITransactionService.class);
        int exceptionCount = 0;
        // Retries the whole step application when the transaction fails on stale data, which a
        // concurrent save of the same item can cause. Each attempt runs doApplyStep in a fresh
        // transaction. After the tenth StaleDataException the last one is rethrown. Any other
        // exception leaves the loop at once on the first attempt.
        do {
            try {
                return transactionSvc.runInTransaction(false, new ITransactionRunnable<ExecutionElementResultDTO>() {
                    @Override
                    public ExecutionElementResultDTO run() throws TeamRepositoryException {
                        return doApplyStep(params);
                    }
                });
            } catch (StaleDataException sde) {
                ++exceptionCount;
                if (exceptionCount >= 10) {
                    throw sde;
                }
            }
        } while (true);
    }
    
    
    /**
     * Applies one step result, and optionally result-level changes, to an execution result and
     * saves what changed. It returns the step as a DTO that carries the result's state id. With
     * skipStepUpdate set, no step is touched, finalApplyStep stays true and the returned DTO is
     * empty apart from that state id.
     */
    private ExecutionElementResultDTO doApplyStep(IExecutionResultRestService.ParamsPostStepExecution params) 
                         throws TeamRepositoryException {
        
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
        IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        boolean needToManageTestedByUpdates = false;
        
        IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
        IProcessArea processArea = (IProcessArea) rSvc.fetchItem(processAreaHandle, 
                new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
        
        IProjectAreaHandle projectArea = processArea.getProjectArea();
        
        // #1 Make sure that all parameters are in order
        if (params.executionResult == null || (params.stepIndex != null && params.stepIndex < 0)) {
        	// A missing result id or a negative index returns null instead of throwing. A null
        	// index is allowed here, because stepItemId may be used instead.
        	return null;
        }
        
        boolean isResultModified = false;
        // #2 Fetch the ExecutionResult entity, either from the current state, or the latest state depending
        // if the state ID has been passed in
        IExecutionResultHandle handle = (IExecutionResultHandle) getItemHandle(
                IExecutionResult.ITEM_TYPE, params.executionResult, params.resultStateId);
        
        IExecutionResult result = null;
        if (RestUtils.isParameterSet(params.resultStateId)) {
            result = (IExecutionResult) fetchState(handle);
        } else {
            result = (IExecutionResult) fetchItem(handle, null);
        }
        
        IExecutionElementResultHandle elementResultH = null;        
        
        // for security check project area should be same
        IProcessArea erProcessArea = (IProcessArea) rSvc.fetchItem(result.getProcessArea(), 
                new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
        
        // The result must belong to the project area named in the request. Otherwise the call is
        // refused before any permission check or change.
        if (!erProcessArea.getProjectArea().getItemId().getUuidValue().equals(params.projectArea)) {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_6")); //$NON-NLS-1$
        }
        
        // Check the permission on the testcase execution record, not the ExecutionResult
        ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) rSvc.fetchItem(result.getExecutionRecord(), null);
        
        // Permission is checked against the execution record's process area, which can differ from
        // the result's own.
        permSvc.assertPermissionProcessAreaHandle(
                ter.getProcessArea(), "com.ibm.rqm.planning.testcase.execute", //$NON-NLS-1$
                "execute"); //$NON-NLS-1$
        
        // final step apply is the flag which set to true when all the steps have results in the TER Result
        boolean finalApplyStep = true;

        //working copy
        IExecutionResult workingCopy = (IExecutionResult) result.getWorkingCopy();
        
        
        //remove the iteration step results
        if (params.iterations != null && params.iterations > 0) {
            // Only a reduction is acted on. An equal or larger iteration count leaves the steps
            // and the count unchanged.
            if (params.iterations < workingCopy.getIterations()) {
                // Step results are taken to be laid out iteration after iteration, each of equal
                // size. With 12 step results over 3 iterations, iterationSize is 4. A request for
                // 2 iterations keeps indexes 0..7 and discards 8..11. Integer division drops any
                // remainder.
                int iterationSize = workingCopy.getStepResults().size()  / workingCopy
                        .getIterations();
                List<IExecutionElementResultHandle> discardStepResults = new ArrayList<IExecutionElementResultHandle>();
                // subList is a view of the live step list, so it is copied before removeAll
                // changes that list.
                discardStepResults.addAll(workingCopy.getStepResults().subList(iterationSize * params.iterations, workingCopy.getStepResults().size()));
                workingCopy.getStepResults().removeAll(discardStepResults);

                if (discardStepResults != null) {
                    for (IExecutionElementResultHandle elementResult : discardStepResults) {
                        ((ITrsEventService) getService(ITrsEventService.class)).createItemDeletedEvent(elementResult, erProcessArea);
                        // A deleted event is raised for each discarded step before its item is
                        // deleted, so TRS consumers see the removal.
                        itemSvc.deleteItemInTxn(elementResult);
                    }
                }
                
                needToManageTestedByUpdates = true;
                workingCopy.setIterations(params.iterations);
                isResultModified = true;
            }           
        }
        
        IExecutionElementResult elementResult = null;
        IExecutionResultStateService.DefaultExecutionState resolvedType = null;
        if (!params.skipStepUpdate) {
            
            if (params.resultElementStateTypeId != null) {
                resolvedType = IExecutionResultStateService.DefaultExecutionState.getStateById(params.resultElementStateTypeId);
            }
            
	        // #3 Fetch by index the corresponding element result
	        Integer stepIndex;
	        // When stepItemId is given it wins over stepIndex, and the index is derived from it.
	        if (RestUtils.isParameterSet(params.stepItemId)) {
	            stepIndex = getElementResultIndexFromResult(workingCopy, UUID.valueOf(params.stepItemId));
	            if (stepIndex == null) {
	                throw new TeamRepositoryException(new StringBuilder("Testcase Result step not found with id ").append(params.stepItemId).toString()); //$NON-NLS-1$
	            }
	            elementResultH = (IExecutionElementResultHandle) workingCopy.getStepResults().get(stepIndex);
	        } else {
	            if (params.stepIndex == null) {
	                throw new TeamRepositoryException(Messages.getClientString(
	                        "ExecutionResultRestService.19", new Object[] { workingCopy.getName() })); //$NON-NLS-1$
	            }
	            // An index past the end of the step list fails here with the list's out-of-bounds
	            // exception. The range is only checked from below.
	            elementResultH = (IExecutionElementResultHandle) workingCopy.getStepResults().get(params.stepIndex);
	            stepIndex = params.stepIndex;
	        }
	        
	        
	        elementResult = (IExecutionElementResult) rSvc.fetchItem(elementResultH, null).getWorkingCopy();
 
	        // #4 Update the element with the corresponding fields
	        long startTime = (params.startTime != 0 ? params.startTime : System.currentTimeMillis());
	        long endTime = (params.endTime != 0 ? params.endTime : startTime);
	        
	        
	        // An unknown state type id resolves to null and leaves the step's result unchanged.
	        if (params.resultElementStateTypeId != null && resolvedType != null) {
	            elementResult.setResult(resolvedType.getId());
	        }
 
	        if (RestUtils.isParameterSet(params.stepType)) {
	            elementResult.setStepType(params.stepType);
	        }
 
	        ///set keywordType
	       if(params.keywordStepType != null)
	       {
	    	   elementResult.setKeywordType(KeywordStepType.get(params.keywordStepType));
	       }
	       
	        if (params.actualResult != null) {
	            // A blank or whitespace-only actual result clears the stored one. A null actual
	            // result leaves it as it was.
	            if (params.actualResult.trim().length() > 0) {
	                // Unescape the actual result, including escaped unicode characters
	                String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(params.actualResult));
	                elementResult.setActualResultCD(createContentDeferred( 
	                		unescapedActualResult,
	                        "application/xhtml+xml")); //$NON-NLS-1$
	            } else {
	                elementResult.setActualResultCD(null);
	            }
	        // else, actual result has not been sent, so do not modify
	        // User might be calling step-update here it needs not to have actual result
	        } else {
	        	// For manual & hybrid needs to add actual result while updating the step results
	            boolean isKeywordStep = (IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(elementResult.getStepType()));
	        	// This only throws when the static flag is set and the step is neither
	        	// keyword-driven nor from a remote script, and it has no stored actual result. The
	        	// message shows the step number 1-based.
	        	if(IS_ACTUALSTEPRESULT_MUST && !isResultContainRemoteScript(workingCopy) && !isKeywordStep && (elementResult.getActualResultCD()) == null) {
		            throw new TeamRepositoryException(Messages.getClientString(
		                    "ExecutionResultRestService.30", new Object[]{stepIndex+1})); //$NON-NLS-1$
		        }
	        }
 
	        // Find out if every step has been run, so we know if we should set the endtime
	        // on the execution result
	        List<IExecutionElementResultHandle> stepResults = result.getStepResults();
	        // The step list comes from the fetched result, not the working copy. For the step
	        // being updated, the in-memory copy is checked so that its new result counts. NOTRUN
	        // keyword and information steps do not block completion. Any other NOTRUN step means
	        // the run is not finished.
	        for (IExecutionElementResultHandle stepResultH : stepResults) {
	            if (stepResultH.sameItemId(elementResult)) {
	                if (elementResult.getResult().equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId())
	                        && (!(elementResult.getStepType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE)) &&
	                                (!(elementResult.getStepType().equals(IManualExecutionScript.INFORMATION_ELEMENT_TYPE))))) {
	                    finalApplyStep = false;
	                    break;
	                }
	            } else {
	                IExecutionElementResult stepResult = (IExecutionElementResult) rSvc.fetchItem(stepResultH, null);
	                if (stepResult.getResult().equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId())
	                        && (!(stepResult.getStepType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE)) && ((!(stepResult.getStepType().equals(IManualExecutionScript.INFORMATION_ELEMENT_TYPE)))))) {
	                    finalApplyStep = false;
	                    break;
	                }
	            }
	        }
 
	        // Only set the end time on the final step
	        if (finalApplyStep) {
	            workingCopy.setEndTime(endTime);
	            isResultModified = true;
	        }
 
	        // Only set the starttime on the first step
	        if (stepIndex == 0 && workingCopy.getStartTime() == 0) {
	            workingCopy.setStartTime(startTime);
	            isResultModified = true;
	        }
 
	        elementResult.setStartTime(startTime);
	        elementResult.setEndTime(endTime);
	        
	        // The tester is recorded only when the step's state was sent, not for text-only edits.
	        if (RestUtils.isParameterSet(params.resultElementStateTypeId)) {
	            elementResult.setTestedBy(getAuthenticatedContributor());
	            
	        }
 
	        if (RestUtils.isParameterSet(params.expectedResult)) {
	            elementResult.setExpectedResultCD(createContentDeferred(
	            		params.expectedResult,
	                    "application/xhtml+xml")); //$NON-NLS-1$
	        }
	        
	        if (RestUtils.isParameterSet(params.description)) {
	            elementResult.setDescriptionCD(createContentDeferred(
	            		params.description,
	                    "application/xhtml+xml")); //$NON-NLS-1$
	        }
	        if (params.comment != null) {
	            elementResult.setComment2(params.comment);
	        }
	        // Step custom attributes (CA and CAV)
	        if (params.customAttributeJson != null)
	        {
	            // Clear values as new values will be added later below
	            elementResult.getEnumeratedCustomAttributeValues().clear();
	            
  
	            IVersionedExecutionScriptHandle vScriptHandle = result.getVScript();
	            if (vScriptHandle != null) {
	                IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptHandle,
	                        new String[]{ IVersionedExecutionScript.EXECUTION_SCRIPT_PROPERTY });
	                IExecutionScript script = (IExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), null);
	                if (script instanceof IManualExecutionScript) {
	                    IManualExecutionScriptService manualScriptSvc = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
	                    List<ICustomAttribute> requiredAttributes = PlanningRestUtil.getRequiredCustomAttributeForManualStep(
	                            (IManualExecutionScript) script, rSvc, manualScriptSvc);
	                    ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class);
	                    PlanningRestUtil.processExtendedCustomAttributes(elementResult, 
	                            params.customAttributeJson.toString(), 
	                            rSvc, 
	                            valueSvc, 
	                            (IContentService) getService(IContentService.class),
	                            (IMappingContentService) getService(IMappingContentService.class),	                            
	                            (ICustomAttributeRestService) getService(ICustomAttributeRestService.class),
	                            projectArea,
	                            requiredAttributes);
	                }
	            }
	            
	        }
 
	        if (RestUtils.isParameterSet(params.compare)) {
	            elementResult.setCompare(params.compare);
	        }
 
	        if (RestUtils.isParameterSet(params.removeStepAttachmentItemIds)) {
	            removeStepAttachments(workingCopy, elementResult, params.removeStepAttachmentItemIds);
	        }
 
	        if (RestUtils.isParameterSet(params.addStepAttachmentItemIds)) {
	            addStepAttachments(workingCopy, elementResult, params.addStepAttachmentItemIds);
	        }
	        
	        // Step properties
	        if (RestUtils.isParameterSet(params.stepPropsJsonString)) {
	            try {
	                List<IPropertyEntry> propertiesStep = null;
	                List<IPropertyEntry> propertiesStepLocal = new ArrayList<IPropertyEntry>();
	                propertiesStep = fromJSONStringToProperties(params.stepPropsJsonString);
	                if (propertiesStep != null) {
	                    // Delete the work item to test step links that are no longer part of the properties
	                    removeStepWorkItemLinkIfNotPartOfProperty (elementResult, propertiesStep);
	                    elementResult.getProperties().clear();
	                    // The work item's title is kept in "key"; truncate it for work item properties
	                    for (IPropertyEntry property : propertiesStep) {
	                        // Properties without a type are dropped.
	                        if(property.getPropertyType() != null) {	                            
	                            if (property.getPropertyType().equals("rtcdefectView") //$NON-NLS-1$
	                                    || property.getPropertyType().equals("rtctestitemView")) { //$NON-NLS-1$
	                                // Only work-item view properties have their key, which holds
	                                // the title, truncated.
	                                property.setKey(StringUtils.truncateSmall(property.getKey()));
	                            }
	                            propertiesStepLocal.add(property);
	                        }
	                    }
	                    elementResult.getProperties().addAll(propertiesStepLocal);
	                }
	            } catch (Exception e) {
	                LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_REST_SVC_ERROR2", new Object[] { //$NON-NLS-1$ //$NON-NLS-2$
	                    params.stepPropsJsonString });
	            }
	        }
 
	        // Save element result
	        elementResult = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, elementResult);
	        
	        if (result != null) {
	            // Archived results get a deleted event instead of a modified one, so TRS never
	            // exposes a step of an archived result as live.
	            if (result.isArchived()) {
	                // TRS update with delete event for an archived result
	                ((ITrsEventService) getService(ITrsEventService.class)).createItemDeletedEvent(elementResult, erProcessArea);
	            } else {
	                // TRS update with modified event
	                ((ITrsEventService) getService(ITrsEventService.class)).createItemModifiedEvent(elementResult, erProcessArea);
	                
	            }
	        }
	        needToManageTestedByUpdates = true;
	    }//End of skipstep update if 
        
        // Update fields on result entity
        if (RestUtils.isParameterSet(params.owner)) {
            IContributorHandle owner = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(
                    params.owner);
            // An unknown user id is ignored silently and the owner stays unchanged.
            if (owner != null) {
                workingCopy.setOwner(owner);
                isResultModified = true;
            }
        }
 
        if (RestUtils.isParameterSet(params.machine)) {
            workingCopy.setMachine(params.machine);
            isResultModified = true;
        }
  
        IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
        IExecutionResultStateHandle resultStateHandle = null;
 
        if (RestUtils.isParameterSet(params.resultState)) {
  
            resultStateHandle = resultStateSvc.findStateById(params.resultState, projectArea);
            
            // Nothing happens when the requested state is unknown or already current, so pause
            // timing is not disturbed.
            if (resultStateHandle != null && !resultStateHandle.sameItemId(workingCopy.getState())) {
                
                String pausedId = IExecutionResultStateService.DefaultExecutionState.PAUSED.getId();
              
                IExecutionResultState currState = (IExecutionResultState)((IRepositoryItemService)getService(IRepositoryItemService.class))
                        .fetchItem(workingCopy.getState(), IRepositoryItemService.COMPLETE);
                boolean currIsPaused = currState.getId().equalsIgnoreCase(pausedId);
                
                // Entering PAUSED starts the timer. Leaving PAUSED adds the elapsed pause to the
                // total. For example, pausedAt 1000, now 4000 and a prior duration of 500 give
                // 3500, and pausedAt is reset to 0.
                if (params.resultState.equalsIgnoreCase(pausedId) && !currIsPaused) {
                    // Start the paused timer
                    workingCopy.setPausedAtTime(System.currentTimeMillis());
                } else if (currIsPaused) {
                    // Get the paused timer start time
                    // deduct from the current time
                    long lastPaused = workingCopy.getPausedAtTime();
                    long curTime = System.currentTimeMillis();
                    // A zero pause start, or a clock that has not moved forward, adds nothing and
                    // leaves the timer as it is.
                    if (lastPaused > 0 && (curTime > lastPaused)) {
                        long totalPausedTime = workingCopy.getPausedDuration() + (curTime - workingCopy.getPausedAtTime());
                        // add delta to the total paused time
                        workingCopy.setPausedDuration(totalPausedTime);
                        // clear pausedAtTime
                        workingCopy.setPausedAtTime(0);
                    }
                }
                
                workingCopy.setState(resultStateHandle);
                isResultModified = true;
            }
        } else {
            // Go ahead and roll up the element results
            resultStateHandle = ExecutionRestServiceUtil.rollupState(resultStateSvc, rSvc, workingCopy.getStepResults(),
                    projectArea);
 
            workingCopy.setState(resultStateHandle);
            isResultModified = true;
        }
        
        // Points and counts are recomputed only when a valid step state was applied.
        if (params.resultElementStateTypeId != null && resolvedType != null) {
            // Compute the points and counts by default step
            ExecutionRestServiceUtil.fillPointsAndCountsByStep(workingCopy, projectArea, workingCopy.getWeight(),
                    true, true, rSvc, optSvc);
            isResultModified = true;
        }

        if (params.isStepUpdated) {
            workingCopy.setStepResultsUpdateStatus(StepResultUpdateStatus.MODIFIED_LITERAL);
            isResultModified = true;
        }
        
        if (RestUtils.isParameterSet(params.removeAttachmentItemIds)) {
            removeAttachments(workingCopy, params.removeAttachmentItemIds);
            isResultModified = true;
        }

        if (RestUtils.isParameterSet(params.addAttachmentItemIds)) {
            addAttachments(workingCopy, params.addAttachmentItemIds);
            isResultModified = true;
        }	
       	  
        // Tested-by data is refreshed after any step change or iteration trim, before the result
        // is saved.
        if (needToManageTestedByUpdates) {
        		manageTestedByUpdates(rSvc,workingCopy);
        }
        
        if (isResultModified) {
            if (finalApplyStep) {
            	// Always save when all steps are executed
	            if (workingCopy.getBuildRecord() != null && !workingCopy.isCurrentForBuild()) {
	                workingCopy = ((IExecutionResultService)getService(IExecutionResultService.class))
	                        .setCurrentForBuildAndSaveResult(workingCopy, false);
	            } else {
	                workingCopy = getExecutionResultService().save(workingCopy, false);
	            }
            } else {
            	// finalApplyStep is always false on this branch.
            	workingCopy = getExecutionResultService().save(workingCopy, finalApplyStep);
            }
        }
        
        if (finalApplyStep) {
            // The record is re-fetched after the result is saved, so its working copy is built
            // from the latest state.
            ter = (ITestcaseExecutionRecord) rSvc.fetchItem(ter, null);
            ter = (ITestcaseExecutionRecord) ter.getWorkingCopy();
            
            // The record points at this result only once every runnable step has a result.
            if (ter.getCurrentResult(rSvc) == null || !ter.getCurrentResult(rSvc).sameItemId(workingCopy)) {
                ter.setCurrentResult(workingCopy);
            }
            
            // An unchanged result is still made current for its build when the run is complete.
            if (!isResultModified && workingCopy.getBuildRecord() != null && !workingCopy.isCurrentForBuild()) {
                workingCopy = ((IExecutionResultService)getService(IExecutionResultService.class))
                          .setCurrentForBuildAndSaveResult(workingCopy, false);
            }
            
            
            // Time spent is written to the record only when the project option is on. The record
            // is saved only in that case.
            if (ExecutionRestServiceUtil.isAutomaticallyCalculateTimeSpentAfterTCERExecution(projectArea.getItemId(), optSvc)) {
                ter.setTimeSpent(ExecutionRestServiceUtil.calculateTimeSpent(workingCopy, rSvc));
                ((ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class)).save(ter);
            }
            notifyPointOrStateUpdated(projectArea, handle);
        } 

        // Defects are linked after the save, one at a time, against the saved working copy.
        if (params.defectIds != null && params.defectIds.length > 0) {
            for (int i = 0 ; i < params.defectIds.length; i++) {
                getExecutionResultService().linkDefect(workingCopy, params.defectIds[i]);
            }
        }
        // Update the keyword execution log in case of an automated keyword based test case
        if(RestUtils.isParameterSet(params.variableJson) && params.isAutomatedKeywordExecution){
            // Keyword variables are appended to the matching adapter request. When no request is
            // found they are dropped.
            IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class)).findExecutionRequestByTerResult(projectArea, workingCopy);
            if(request != null){
                IAdapterRequestRestService.ParamsPostRequest paramsRequest = new IAdapterRequestRestService.ParamsPostRequest();
                paramsRequest.projectAreaItemId = projectArea.getItemId().getUuidValue(); 
                paramsRequest.itemId = request.getItemId();
                paramsRequest.variableJson = params.variableJson;
                paramsRequest.appendVariableMap = true;
                ((IAdapterRequestRestService) getService(IAdapterRequestRestService.class)).postCreateRequest(paramsRequest);
            }
           
        }


        ExecutionElementResultDTO elementResultDto = null; 
        
        if (params.skipStepUpdate) {
        	elementResultDto= RestFactory.eINSTANCE.createExecutionElementResultDTO();
        } else {
        	 if (elementResult==null)
 	        {
 	        	// Apart from skipStepUpdate, a step was always fetched above, so reaching here
 	        	// without one is an internal error.
 	        	throw new NullPointerException();
 	        }
	        

	        boolean includeStepDescription = false;
	        boolean includeExpectedResult = false;
	        // Description and expected result appear in the DTO only when the project lets manual
	        // execution update steps.
	        if ( PlanningRestUtil.isUpdateStepsInManualExecution(optSvc, processArea.getProjectArea().getItemId()))
	        {
	    	   // If the options are set to update step results, include the description and expected result
	    	   includeStepDescription = true;
	    	   includeExpectedResult = true;
	        }
	        
	        Set<Integer> datapoolRowNumberSet = new TreeSet<Integer>();

	        elementResultDto = executionElementResultToDTO(rSvc, null, null, null, result, elementResult, datapoolRowNumberSet,
	                includeStepDescription, includeExpectedResult, false);
        }
        // A modified result reports the state id of the freshly saved copy. Otherwise it reports
        // the state of the result as originally fetched.
        if (isResultModified) {
            elementResultDto.setResultStateId(CommonUtils.resolveStateIdValue(workingCopy,rSvc));
        } else {
            elementResultDto.setResultStateId(CommonUtils.resolveStateIdValue(result, rSvc));
        }
        return elementResultDto;

}

    public ExecutionResultDTO[] getExecutionResultDTOs(ParamsGetExecResult params) throws TeamRepositoryException {
        return toDTO(getExecutionResult(params), params);
    }

    public ExecutionResultSummaryDTO[] getExecutionResultSummaryDTOs(ParamsGetExecResult params)
            throws TeamRepositoryException {
        // Summaries never include archived results, whatever the caller asked for.
        params.includeArchived = false;
        return toSummaryDTO(getExecutionResult(params), params);
    }

    /**
     * Adds to mapTestCase the test cases for results whose versioned test case is not yet in the
     * map, using two batched fetches: versioned test cases first, then their test cases.
     */
    private void updateTestCaseMap(HashMap<UUID, ITestCase> mapTestCase, IExecutionResult[] results)
            throws TeamRepositoryException {
        HashMap<UUID, IItemHandle> vtcHandles = new HashMap<UUID, IItemHandle>();
        for (IExecutionResult er : results) {
            IVersionedTestCaseHandle vtch = er.getTestCase();
            // Results with no test case are left out, and a handle already in the map is not
            // fetched again.
            if (vtch != null && !mapTestCase.containsKey(vtch.getItemId())) {
                vtcHandles.put(vtch.getItemId(), vtch);
            }
        }
        if (vtcHandles.size() > 0) {
            IItemHandle[] vtchs = vtcHandles.values().toArray(new IItemHandle[vtcHandles.size()]);
            IItem[] vtcs = getItemService().fetchItems(vtchs, IRepositoryItemService.COMPLETE);
            List<IItemHandle> tcHandleList = new ArrayList<IItemHandle>();
            for (IItem item : vtcs) {
                // Items that could not be fetched come back as null and are skipped.
                if (item != null) {
                    IVersionedTestCase vtc = (IVersionedTestCase) item;
                    tcHandleList.add(vtc.getTestCase());
                }
            }
            if (tcHandleList.size() > 0) {
                IItemHandle[] tcHandles = tcHandleList.toArray(new IItemHandle[tcHandleList.size()]);
                IItem[] tcs = getItemService().fetchItems(tcHandles, IRepositoryItemService.COMPLETE);
                // test cases are keyed by the versioned test case id
                for (int i = 0; i < tcs.length; i++) {
                    // Test cases are stored under the versioned test case id, not the test case
                    // id, because summary building looks them up from the result's versioned
                    // handle.
                    mapTestCase.put(vtchs[i].getItemId(), (ITestCase) tcs[i]);
                }
            }
        }
    }

    /**
     * Adds to mapTestScript the execution scripts for results whose versioned script is not yet in
     * the map. Scripts are keyed by the versioned script id.
     */
    private void updateTestScriptMap(HashMap<UUID, IExecutionScript> mapTestScript, IExecutionResult[] results)
            throws TeamRepositoryException {
        HashMap<UUID, IItemHandle> vtsHandles = new HashMap<UUID, IItemHandle>();
        for (IExecutionResult er : results) {
            IVersionedExecutionScriptHandle vtsh = er.getVScript();
            if (vtsh != null) {
                UUID uuid = vtsh.getItemId();
                if (!mapTestScript.containsKey(uuid)) {
                    vtsHandles.put(uuid, vtsh);
                }
            }
        }
        if (vtsHandles.size() > 0) {
            IRepositoryItemService rSvc = getItemService();
            IExecutionScriptService esSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
            IItemHandle[] vtshs = vtsHandles.values().toArray(new IItemHandle[vtsHandles.size()]);
            // Failures are swallowed so that a missing or unreadable script leaves that entry out
            // of the map instead of failing the summary.
            try {
                IItem[] vtss = rSvc.fetchItems(vtshs, IRepositoryItemService.COMPLETE);
                int i = 0;
                for (IItem item : vtss) {
                    try {
                        IVersionedExecutionScript vts = (IVersionedExecutionScript) item;
                        IExecutionScript script = esSvc.getExecutionScript(vts);
                        // The position counter advances only after a script resolves, so it tracks
                        // successful entries.
                        mapTestScript.put(vtshs[i++].getItemId(), script);
                    } catch (Exception e) {
                        // scripts that cannot be resolved are skipped
                    }
                }
            } catch (Exception e) {
                // scripts that cannot be fetched are skipped
            }
        }
    }

    /**
     * Returns the value stored under the execution variable named variableName, or null when the
     * result has no variables or none has that name. The value is read from the medium string
     * extension keyed by the variable's item id.
     */
    private String getExecutionVariableValue(String variableName, IExecutionResult executionResult)
            throws TeamRepositoryException {
        List<IVariableNameHandle> execVarNames = executionResult.getExecutionVariableNames();
        if (execVarNames != null) {
            for (IVariableNameHandle varNameH : execVarNames) {
                // Each variable name is fetched one at a time until a match is found.
                IVariableName varName = ((IExecutionResultService) getService(IExecutionResultService.class))
                        .fetchVariableName(varNameH);
                if (varName.getName().equals(variableName)) {
                    return executionResult.getMediumStringExtension(varNameH.getItemId().getUuidValue());
                }
            }
        }
        return null;
    }

    /**
     * Adds to mapExecutionResultState the states of results whose state is not yet in the map,
     * using one batched fetch keyed by state id.
     */
    private void updateExecutionResultMap(HashMap<UUID, IExecutionResultState> mapExecutionResultState,
            IExecutionResult[] results) throws TeamRepositoryException {
        HashMap<UUID, IItemHandle> ersHandles = new HashMap<UUID, IItemHandle>();
        for (IExecutionResult er : results) {
            IExecutionResultStateHandle ersh = er.getState();
            if (ersh != null) {
                UUID uuid = ersh.getItemId();
                if (!mapExecutionResultState.containsKey(uuid)) {
                    ersHandles.put(uuid, ersh);
                }
            }
        }
        if (ersHandles.size() > 0) {
            IItemHandle[] ershs = ersHandles.values().toArray(new IItemHandle[ersHandles.size()]);
            IItem[] erss = getItemService().fetchItems(ershs, IRepositoryItemService.COMPLETE);
            for (int i = 0; i < erss.length; i++) {
                UUID uuid = ershs[i].getItemId();
                mapExecutionResultState.put(uuid, (IExecutionResultState) erss[i]);
            }
        }
    }

    /**
     * Builds a full DTO for every non-null result, then, for global configurations, adds defects
     * and test items found in the link index.
     */
    @Override
    public ExecutionResultDTO[] toDTO(IExecutionResult[] executionResults, ParamsToExecResultDTO params)
            throws TeamRepositoryException {
        String projectAreaUUID = (params.projectArea != null ? params.projectArea : params.processArea);
        // The multi-stream check runs only when a project or process area id was given; with
        // neither, no link index lookups happen below.
        params.isPLEEnabledInProject = (projectAreaUUID != null ? this.isPLEMultiStreamEnabledInProject(projectAreaUUID)
                : false);
        List<ExecutionResultDTO> dtos = new ArrayList<ExecutionResultDTO>();
        for (IExecutionResult executionResult : executionResults) {
            if (executionResult != null) {
                // When no process area is passed in, the first non-null result supplies it, and
                // that value is kept for the rest of the call, including the project area handle
                // used for OSLC URIs.
                if (params.processArea == null) {
                    params.processArea = executionResult.getProcessArea().getItemId().getUuidValue();
                }
                dtos.add(executionResultToDTO(executionResult, params));
            }
        }
        
        IQualityManagerConfigurationExecutionService qmceSvc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
        // Link index lookups need all of these: at least one result, a multi-stream project and a
        // global configuration URL. A local configuration skips every remote defect and test item
        // link.
        if (executionResults.length > 0 && params.isPLEEnabledInProject && params.gcConfigValue != null && qmceSvc.isGlobalConfigurationURL(params.gcConfigValue)) {
            try {
                IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
            	
				IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(
						IRQMLinkIndexService.class);
				List<String> targetURLsList = new ArrayList<>();
				for (IExecutionResult executionResult : executionResults) {
					if (null != executionResult) {
						// Target URLs are built in the same order as the DTOs so the link results
						// can be matched back by position.
						targetURLsList.add(URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle,
								executionResult).toString());
					}
				}
				String[] targetURLs = targetURLsList.toArray(new String[targetURLsList.size()]);

				// The link index is queried only when the link type is not stored locally; local
				// links are expected to be filled in while each DTO is built.
				if (params.resolveDefects && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {
					ILinkIndexService.LinkQueryResults linkResults = rqmLinkIndexService.queryForLinksToTarget(
							targetURLs, params.gcConfigValue, new String[] { "http://open-services.net/ns/cm#affectsTestResult" });

					Map<String, List<TestArtifactWorkItemDTO>> defectsDTOMap = new HashMap<>();
					// Links are grouped by target URL, so one result with several incoming links
					// gets all of them, and a result with no link gets no entry.
					for (ILinkIndexService.LinkTriple remoteLink : linkResults.links) {
						List<TestArtifactWorkItemDTO> defects = defectsDTOMap.get(remoteLink.targetURL);

						if (defects == null) {
							defects = new ArrayList<>();
							defectsDTOMap.put(remoteLink.targetURL, defects);
						}

						WorkItemDTO workItemDto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE
								.createWorkItemDTO();
						// Only the source URL is known from the link index, so the work item DTO
						// carries that URL as its id and nothing else.
						workItemDto.setItemId(remoteLink.sourceURL);

						TestArtifactWorkItemDTO defect = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
								.createTestArtifactWorkItemDTO();
						defect.setWorkItem(workItemDto);

						// Placeholder section to conform to the schema.
						defect.setSection("SECTION NEEDED"); // $NON-NLS-1$
						defects.add(defect);
					}

					// The index into targetURLs is used as the index into dtos, so a URL is paired
					// with the DTO built in the same position; both lists skip null results in the
					// same order.
					for (int i = 0; i < targetURLs.length; ++i) {
						List<TestArtifactWorkItemDTO> defects = defectsDTOMap.get(targetURLs[i]);

						if (defects != null) {
							dtos.get(i).getDefects().addAll(defects);
						}
					}
				}

				// Same grouping as for defects, but for related test result links, which go into
				// the test items list.
				if (params.resolveTestItems && !LinkIndexUtil.isLocalLinkType("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult")) {
					ILinkIndexService.LinkQueryResults linkResults = rqmLinkIndexService.queryForLinksToTarget(
							targetURLs, params.gcConfigValue,
							new String[] { "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult" });
					Map<String, List<TestArtifactWorkItemDTO>> testItemsDTOMap = new HashMap<>();
					for (ILinkIndexService.LinkTriple remoteLink : linkResults.links) {
						List<TestArtifactWorkItemDTO> testItems = testItemsDTOMap.get(remoteLink.targetURL);

						if (testItems == null) {
							testItems = new ArrayList<>();
							testItemsDTOMap.put(remoteLink.targetURL, testItems);
						}

						WorkItemDTO workItemDto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE
								.createWorkItemDTO();
						workItemDto.setItemId(remoteLink.sourceURL);

						TestArtifactWorkItemDTO testItem = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
								.createTestArtifactWorkItemDTO();
						testItem.setWorkItem(workItemDto);

						// Placeholder section to conform to the schema.
						testItem.setSection("SECTION NEEDED");
						testItems.add(testItem);
					}

					for (int i = 0; i < targetURLs.length; ++i) {
						List<TestArtifactWorkItemDTO> testItems = testItemsDTOMap.get(targetURLs[i]);
						if (testItems != null) {
							dtos.get(i).getTestItems().addAll(testItems);
						}
					}
				}
			} catch (TeamRepositoryException teamExp) {
				log.error(teamExp.getMessage());
			}
        }

        return dtos.toArray(new ExecutionResultDTO[dtos.size()]);
    }

    /**
     * Builds minimal DTOs and skips null results; no linked data is resolved.
     */
    @Override
    public ExecutionResultDTO[] toMinimalDTO(IExecutionResult[] executionResults) throws TeamRepositoryException {
        List<ExecutionResultDTO> dtos = new ArrayList<ExecutionResultDTO>();
        for (IExecutionResult executionResult : executionResults) {
            if (executionResult != null) {
                dtos.add(executionResultToMinimalDTO(executionResult));
            }
        }
        return dtos.toArray(new ExecutionResultDTO[dtos.size()]);
    }

    /**
     * Builds summary DTOs after loading test cases, scripts and states in bulk, so each summary is
     * built from the maps without further fetches. A null params uses defaults.
     */
    @Override
    public ExecutionResultSummaryDTO[] toSummaryDTO(IExecutionResult[] executionResults, ParamsToExecResultDTO params)
            throws TeamRepositoryException {
        HashMap<UUID, ITestCase> mapTestCase = new HashMap<UUID, ITestCase>();
        HashMap<UUID, IExecutionScript> mapTestScript = new HashMap<UUID, IExecutionScript>();
        HashMap<UUID, IExecutionResultState> mapExecutionResultState = new HashMap<UUID, IExecutionResultState>();

        List<IExecutionResult> resultList = Arrays.asList(executionResults);
        int nResults = executionResults.length;
        for (int cursor = 0; cursor < nResults;) {
            // Results are processed in chunks of at most 2048 so each batched fetch stays bounded;
            // with 5000 results the chunks are 0-2048, 2048-4096 and 4096-5000. The maps carry
            // over between chunks, so an item fetched in an earlier chunk is not fetched again.
            int toIndex = Math.min((cursor + 2048), nResults);
            IExecutionResult[] resultChunk = resultList.subList(cursor, toIndex)
                    .toArray(new IExecutionResult[toIndex - cursor]);
            cursor = toIndex;

            updateTestCaseMap(mapTestCase, resultChunk);
            updateTestScriptMap(mapTestScript, resultChunk);
            updateExecutionResultMap(mapExecutionResultState, resultChunk);
        }

        if (params == null) {
            params = new ParamsToExecResultDTO();
        }

        List<ExecutionResultSummaryDTO> dtos = new ArrayList<ExecutionResultSummaryDTO>();
        // Unlike toDTO, null results are not skipped here, so the output has one entry per input.
        for (IExecutionResult executionResult : executionResults) {
            ExecutionResultSummaryDTO erDTO = executionResultToSummaryDTO(executionResult, mapTestCase, mapTestScript,
                    mapExecutionResultState, params);
            dtos.add(erDTO);
        }

        log.debug("toSummaryDTO: execution results[" + executionResults.length + "] resolve defects["
                + params.resolveDefects + "] isPLE[" + params.isPLEEnabledInProject + "] gcConfigValue["
                + params.gcConfigValue + "]");

        IQualityManagerConfigurationExecutionService qmceSvc = (IQualityManagerConfigurationExecutionService) getService(
                IQualityManagerConfigurationExecutionService.class);
        if (executionResults.length > 0 && params.isPLEEnabledInProject && params.gcConfigValue != null
                && qmceSvc.isGlobalConfigurationURL(params.gcConfigValue)) {
            try {
                IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
                if (params.resolveDefects
                        && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {
                    // Defects are added by the shared helper; linked files below use the
                    // references link type.
                    augmentDTOsWithLinkIndexDefects(this, dtos, projectAreaHandle, params.gcConfigValue);
                }

                if (params.resolveLinkedFiles) {
                    addLinkIndexLinksToDTO(params.processArea, params.gcConfigValue, executionResults, null, dtos,
                            "http://galbenia.net/ns/ccm#References");
                }

				// Test item links are resolved here the same way as in toDTO, matched to summaries
				// by position.
				if (params.resolveTestItems && !LinkIndexUtil.isLocalLinkType("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult")) {
					IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(
							IRQMLinkIndexService.class);
					List<String> targetURLsList = new ArrayList<>();
					for (IExecutionResult executionResult : executionResults) {
						if (null != executionResult) {
							targetURLsList.add(URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle,
									executionResult).toString());
						}
					}
					String[] targetURLs = targetURLsList.toArray(new String[targetURLsList.size()]);
					ILinkIndexService.LinkQueryResults linkResults = rqmLinkIndexService.queryForLinksToTarget(
							targetURLs, params.gcConfigValue,
							new String[] { "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult" });
					Map<String, List<TestArtifactWorkItemDTO>> testItemsDTOMap = new HashMap<>();
					for (ILinkIndexService.LinkTriple remoteLink : linkResults.links) {
						List<TestArtifactWorkItemDTO> testItems = testItemsDTOMap.get(remoteLink.targetURL);

						if (testItems == null) {
							testItems = new ArrayList<>();
							testItemsDTOMap.put(remoteLink.targetURL, testItems);
						}

						WorkItemDTO workItemDto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE
								.createWorkItemDTO();
						workItemDto.setItemId(remoteLink.sourceURL);

						TestArtifactWorkItemDTO testItem = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
								.createTestArtifactWorkItemDTO();
						testItem.setWorkItem(workItemDto);

						// Placeholder section to conform to the schema.
						testItem.setSection("SECTION NEEDED");
						testItems.add(testItem);
					}

					for (int i = 0; i < targetURLs.length; ++i) {
						List<TestArtifactWorkItemDTO> testItems = testItemsDTOMap.get(targetURLs[i]);
						if (testItems != null) {
							dtos.get(i).getTestItems().addAll(testItems);
						}
					}
				}
            } catch (TeamRepositoryException teamExp) {
                log.error(teamExp.getMessage());
            }
        }
		return dtos.toArray(new ExecutionResultSummaryDTO[dtos.size()]);
	}

    /**
     * Returns a map from each execution result to the defects that link to it through the link
     * index. The map is empty when the configuration is not a global configuration or nothing
     * links in.
     */
    public static Map<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>> findLinkIndexDefects(AbstractService service,
            IExecutionResultHandle[] executionResults, IProjectAreaHandle projectAreaHandle, String gcConfigValue)
            throws TeamRepositoryException {
        Map<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>> returnValue = new HashMap<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>>();

        IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) service.getService(IRQMLinkIndexService.class);
        IQualityManagerConfigurationExecutionService qmceSvc = (IQualityManagerConfigurationExecutionService) service
                .getService(IQualityManagerConfigurationExecutionService.class);
        // Link index defects are only looked up for global configurations
        if (qmceSvc.isGlobalConfigurationURL(gcConfigValue)) {

            // Each result is converted to its public OSLC URI because the link index stores
            // targets as URLs, not item handles.
            String[] targetURLs = new String[executionResults.length];
            for (int i = 0; i < executionResults.length; i++) {
                targetURLs[i] = URLUtil.toOslcURI(service.getPublicRepositoryURL(), projectAreaHandle, executionResults[i])
                        .toString();
            }

            // Only links of the affectsTestResult type from OSLC change management are queried, so
            // other link types to the same result are ignored.
            ILinkIndexService.LinkQueryResults linkQueryResults = rqmLinkIndexService.queryForLinksToTarget(targetURLs, gcConfigValue,
                    new String[] { "http://open-services.net/ns/cm#affectsTestResult" });

            Map<String, Collection<TestArtifactWorkItemDTO>> linkDTOs = new HashMap<String, Collection<TestArtifactWorkItemDTO>>();
            // Groups links by target URL so several defects affecting one result share a single
            // collection.
            for (ILinkIndexService.LinkTriple remoteLink : linkQueryResults.links) {
                Collection<TestArtifactWorkItemDTO> targetLinks = linkDTOs.get(remoteLink.targetURL);
                if (targetLinks == null) {
                    targetLinks = new ArrayList<TestArtifactWorkItemDTO>();
                    linkDTOs.put(remoteLink.targetURL, targetLinks);
                }

                WorkItemDTO workItemDto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE
                        .createWorkItemDTO();
                // The work item DTO carries only the source URL as its item id; no other work item
                // fields are filled in.
                workItemDto.setItemId(remoteLink.sourceURL);
                TestArtifactWorkItemDTO result = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
                        .createTestArtifactWorkItemDTO();
                result.setWorkItem(workItemDto);
                result.setSection("SECTION NEEDED");
                targetLinks.add(result);
            }

            // Results are matched back by position, so targetURLs[i] must stay aligned with
            // executionResults[i]; an execution result with no incoming links gets no map entry at
            // all.
            for (int i = 0; i < targetURLs.length; i++) {
                if (linkDTOs.containsKey(targetURLs[i])) {
                    returnValue.put(executionResults[i], linkDTOs.get(targetURLs[i]));
                }
            }
        }
        return returnValue;
    }

    public static void augmentDTOsWithLinkIndexDefects(AbstractService service, List<ExecutionResultSummaryDTO> dtos,
            IProjectAreaHandle projectAreaHandle, String gcConfigValue) throws TeamRepositoryException {

        // Handles are built in list order so index i refers to the same result in dtos and
        // executionResults. An item id that is not a valid UUID string fails here, before any
        // query.
        IExecutionResultHandle[] executionResults = new IExecutionResultHandle[dtos.size()];
        for (int i = 0; i < dtos.size(); i++) {
            ExecutionResultSummaryDTO dto = dtos.get(i);
            UUID itemId = UUID.valueOf(dto.getItemId());
            executionResults[i] = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(itemId, null);
        }

        Map<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>> results = findLinkIndexDefects(service,
                executionResults, projectAreaHandle, gcConfigValue);

        // DTOs without linked defects are left unchanged, including their defect count.
        for (int i = 0; i < executionResults.length; i++) {
            Collection<TestArtifactWorkItemDTO> links = results.get(executionResults[i]);
            if (links != null) {
                ExecutionResultSummaryDTO dto = dtos.get(i);
                // Defects are appended to any already on the DTO, and the count is recomputed from
                // the merged list rather than from the links alone.
                dto.getDefects().addAll(links);
                dto.setDefectCount(dto.getDefects().size());
            }
        }
    }
    
    public ExecutionResultDTO executionResultToDTO(IExecutionResult executionResult, ParamsToExecResultDTO params) throws TeamRepositoryException
    {
        ExecutionResultDTO dto = RestFactory.eINSTANCE.createExecutionResultDTO();
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IExecutionResultService erSvc = getExecutionResultService();  
        
        dto.setName(executionResult.getName());
        dto.setStartTime(executionResult.getStartTime());
        dto.setEndTime(executionResult.getEndTime());
        dto.setPausedDuration(executionResult.getPausedDuration());
        dto.setItemId(executionResult.getItemId().getUuidValue());
		String[] teamAreaData = getTeamAreaData(executionResult.getProcessArea());
		if (teamAreaData != null) {
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}
        dto.setExternalId(executionResult.getExternalId());
        dto.setStepResultUpdateStatus(executionResult.getStepResultsUpdateStatus().getValue());
        dto.setStateId(CommonUtils.resolveStateIdValue(executionResult, itemSvc));
        dto.setWorkflowState(executionResult.getWorkflowState());
        dto.setId(executionResult.getId());
        dto.setArchived(executionResult.isArchived());
        dto.setPurged(executionResult.isPurged());
        dto.setTeamArea(toTeamAreaUUID(executionResult.getProcessArea()));
        dto.setClonedForSnapshot(executionResult.isClonedForSnapshot());
 
        IContent logContent = executionResult.getLog();
        if(logContent != null)
        {
            dto.setLog(fromIContent(logContent)); 
        }
        
        LabResourceHandle executedOnMachine =  executionResult.getExecutedOn();
        if(executedOnMachine != null) {
        	LabResource executedOnName = (LabResource) itemSvc.fetchItem(executedOnMachine, new String[]{LmPackage.eINSTANCE.getLabResource_Name().getName()});
        	dto.setMachine(executedOnName.getName());
        	dto.setMachineItemId(executedOnMachine.getItemId().getUuidValue());
        }else if(executionResult.getMachine() != null){
        	dto.setMachine(executionResult.getMachine());
        }
        
        dto.setWeight(executionResult.getWeight());
        UUID projectAreaId = executionResult.getProcessArea().getItemId();
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
				.createItemHandle(projectAreaId, null);
		dto.setLocked(getExecutionResultService().isLocked(executionResult, projectArea));
		
		dto.setRollupResult(executionResult.isRollupResult());
        
        IVersionedTestPlanHandle vPlanH = executionResult.getVTestPlan();
        if (vPlanH != null){
            IVersionedTestPlan vTestPlan = (IVersionedTestPlan) itemSvc.fetchItem(executionResult.getVTestPlan(), null);
            
            ITestPhaseHandle testPhaseHandle = executionResult.getPhase();
            if (testPhaseHandle != null && itemSvc.itemExists(testPhaseHandle)){ 
                ITestPhase testPhase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(executionResult, itemSvc);
                ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(ISnapshotMapService.class);
                dto.setPhaseName(TestPhaseUtil.getTestPhaseName(itemSvc, snapshotMapSvc, vTestPlan, testPhase));
                dto.setPhaseItemId(testPhaseHandle.getItemId().getUuidValue());
            }
            
            ITestPlan testPlan = (ITestPlan) itemSvc.fetchItem(vTestPlan.getTestPlan(), new String[]{ITestPlan.NAME_PROPERTY, ITestPlan.ID_PROPERTY });
            if (vTestPlan.isSnapshot()){
            	IAuditableHandle testPlanHandle = (IAuditableHandle) ITestPlan.ITEM_TYPE.createItemHandle(vTestPlan.getTestPlan().getItemId(), vTestPlan.getVersionStateId());
                testPlan = (ITestPlan) itemSvc.fetchState(testPlanHandle, null);
                dto.setTestPlanName(new StringBuilder(String.valueOf(testPlan.getName())).append(" (").append(vTestPlan.getName()).append(")").toString());
            } else{
                dto.setTestPlanName(testPlan.getName());
            }
            dto.setTestPlanId(String.valueOf(testPlan.getId()));
            
            if(executionResult.isSetHistoricalTestPlan())
            {
                HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
                historicalDto.setWorkflowState(executionResult.getHistoricalTestPlanWorkflowStateId());
                dto.setHistoricalTestPlan(historicalDto);
            }
            
        
        }
        
        IContent content = executionResult.getContent();
        if (content != null) {
        	dto.setContent(fromIContent(content));
        }
        
        if(executionResult.modified() != null){
            dto.setModified(Long.valueOf(executionResult.modified().getTime()).toString());
        } else {
            dto.setModified(Long.valueOf(System.currentTimeMillis()).toString());
        }
        
        IContributorHandle ownerhandle = executionResult.getOwner();
        if (ownerhandle != null)
        {
        	IContributor owner = (IContributor)getItemService().fetchItem(ownerhandle, null);
            dto.setOwner( ContributorDTOManager.getInstance().getContributorDTO(owner) );
        }
        
        IContributorHandle originatorhandle = executionResult.getOriginator();
        if (originatorhandle != null)
        {
        	IContributor originator = (IContributor)getItemService().fetchItem(originatorhandle, null);
        	dto.setOriginator( ContributorDTOManager.getInstance().getContributorDTO(originator));
        }
        
        for(IContributorHandle testedByHandle : executionResult.getTestedBy())
        {
            if (testedByHandle != null)
            {
            	IContributor testedBy = (IContributor)getItemService().fetchItem(testedByHandle, null);
            	dto.getTestedBy().add(ContributorDTOManager.getInstance().getContributorDTO(testedBy));
            }
        }
        
        IVersionedTestCase vtestCase = null;
        if(executionResult.getTestCase() != null){
            try{
                vtestCase = (IVersionedTestCase) (getItemService().fetchItem(executionResult.getTestCase(), null));
            }catch(ItemNotFoundException e){               
            }
            if (vtestCase != null){
            	ITestCaseRestService.ParamsToTestCaseDTO dtoParam  = new ITestCaseRestService.ParamsToTestCaseDTO();
            	dtoParam.processArea = params.processArea;
            	dtoParam.resolveMinimalTestCase = params.resolveMinimalTestCase;
            	
            	ITestCaseRestService testcaseSvc = getService(ITestCaseRestService.class);
            	TestCaseDTO[] testcaseDTO = testcaseSvc.toTestCasesDTO(new IVersionedTestCase[]{vtestCase},  dtoParam);
                dto.setTestCase(testcaseDTO[0]);
                
                ITestCase testcase = (ITestCase) (getItemService().fetchItem(vtestCase.getTestCase(), null));
                ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[]) testcase.getCollections().toArray(new ICategoryHandle[testcase.getCollections().size()]);
                CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles, (ICategoryRestService) getService(ICategoryRestService.class), (ITestArtifactCommon) getService(ITestCaseService.class), testcase, executionResult.getProcessArea());
                for(CategoryDTO parentCategoryDTO : parentCategoryDTOs){
                	parentCategoryDTO.setParentArtifactCategory(true);
                }
                dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
            }
            
            if(executionResult.isSetHistoricalTestCase())
            {
                HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
                historicalDto.setWorkflowState(executionResult.getHistoricalTestCaseWorkflowStateId());
                dto.setHistoricalTestCase(historicalDto);
            }
        }
        
        if (executionResult.getStepResults() != null && executionResult.getStepResults().size() > 0){
        	Set<java.lang.Integer> datapoolRowNumberSet = new TreeSet<java.lang.Integer>();
        	Boolean isComparableWithScript = Boolean.FALSE;
        	ExecutionElementResultDTO[] elementsDTO = executionElementResultDTOs(params, executionResult, 
        			datapoolRowNumberSet, isComparableWithScript, itemSvc, erSvc);
        	dto.getElementResults().addAll(Arrays.asList(elementsDTO));
        	dto.getDatapoolRows().addAll(datapoolRowNumberSet);
        	dto.setComparableWithScript(isComparableWithScript);
        }
        
        
        IVersionedExecutionScriptHandle vScriptH = executionResult.getVScript();
        if (vScriptH != null){
            IVersionedExecutionScript vScript = null;
            try{
                vScript = (IVersionedExecutionScript) itemSvc.fetchItem(vScriptH, null);
            }catch(ItemNotFoundException e){
            }
            if(vScript != null){
            	updateExecutionResultDTOWithScript(vScript, dto, false, executionResult.getScriptState());
            
	            if(executionResult.isSetHistoricalTestScript())
	            {
	                HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
	                historicalDto.setWorkflowState(executionResult.getHistoricalTestScriptWorkflowStateId());
	                dto.setHistoricalTestScript(historicalDto);
	            }
            }
        }
        
        dto.setPointsPassed(executionResult.getPointsPassed());
        dto.setPointsFailed(executionResult.getPointsFailed());
        dto.setPointsAttempted(executionResult.getPointsAttempted());
        dto.setPointsBlocked(executionResult.getPointsBlocked());
        dto.setPointsInconclusive(executionResult.getPointsInconclusive());
        dto.setPointsPermFailed(executionResult.getPointsPermFailed());
        dto.setPointsDeferred(executionResult.getPointsDeferred());
        dto.setPointsSkipped(executionResult.getPointsSkipped());
        
        if(executionResult.getState() != null)
        {
        	IExecutionResultState state = (IExecutionResultState) getItemService().fetchItem(executionResult.getState(),IRepositoryItemService.COMPLETE);
        	if(state != null) {
	            ExecutionResultStateDTO stateDTO = ((IExecutionResultStateRestService)getService(IExecutionResultStateRestService.class)).stateToDTO(state);
	            dto.setState(stateDTO);
	        }
        }
     
		if (params.resolveCustomAttributes) {
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionResult));
		}
		if (params.resolveESignatureRecords) {
			dto.getESignatureRecords().addAll(getESignatureRecordsDTOs(executionResult.getESignatureRecords()));
		}

        ICategoryHandle[] categoryHandles = (ICategoryHandle[]) executionResult.getCollections().toArray(new ICategoryHandle[executionResult.getCollections().size()]);
        CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles, (ICategoryRestService)getService(ICategoryRestService.class), getExecutionResultService(),executionResult, executionResult.getProcessArea());
        dto.getCategories().addAll(Arrays.asList(categoryDTOs));
        
        dto.getSections().addAll(sectionsToDTOs(executionResult.getSections()));

        // Custom section content is returned with its XML escaping undone.
        for (Object sectionDtoObj : dto.getSections()) {
            SectionDTO sctionDto = (SectionDTO) sectionDtoObj;
            if ("com.ibm.rqm.execution.editor.section.testresult.custom".equals(sctionDto.getId())) {
                sctionDto.setContent(Util.unescapeXML(sctionDto.getContent()));
            }
        }
        
        
        if(params.resolveDefects && !executionResult.isArchived() && (!params.isPLEEnabledInProject || params.gcConfigValue == null || LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"))) {
            Collection<ILink> groupLinks = getExecutionResultService().findLinks(executionResult, LinkEndpoints.RESULT_RELATEDTO_DEFECT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
            for(ILink link: groupLinks) {
                TestArtifactWorkItemDTO wiDTO = createTestArtifactWorkItemDTO(link);
                if(wiDTO != null) {
                    dto.getDefects().add(wiDTO);
                } else {
                    log.debug("Result to defect link could not be resolved.  link: " + link);
                }
            }
        }
        if(params.resolveTestItems && !executionResult.isArchived() && (!params.isPLEEnabledInProject || params.gcConfigValue == null || LinkIndexUtil.isLocalLinkType("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult"))) {
            Collection<ILink> groupLinks = getExecutionResultService().findLinks(executionResult, LinkEndpoints.RELATED_TEST_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
            for(ILink link: groupLinks) {
                TestArtifactWorkItemDTO wiDTO = createTestArtifactWorkItemDTO(link);
                if(wiDTO != null) {
                    dto.getTestItems().add(wiDTO);
                } else {
                    log.debug("Result to test item link could not be resolved.  link: " + link);
                }
            }
        }
        
    	IIntegrationService integSvc = (IIntegrationService) this.getService(IIntegrationService.class);
        ILinkService         linkService         = (ILinkService)       getService(ILinkService.class);
        IInternalOslcService internalOslcSvc     = (IInternalOslcService)getService(IInternalOslcService.class);


        IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec
                           (
                              getPublicRepositoryURL(), 
                              executionResult, 
                              executionResult, 
                              linkService, 
                              integSvc,
                              internalOslcSvc,
                              itemSvc
                           );
        if(brH != null){
        	setExeResultDTOBuildInfo(executionResult, brH, dto);
        }
        
        if(executionResult.getDatapool() != null){
        	dto.setDatapoolItemId(executionResult.getDatapool().getItemId().getUuidValue());

        	IDatapool dp = null;
            try{
            	dp = (IDatapool) (itemSvc.fetchItem(executionResult.getDatapool(),IDatapool.NAME_PROFILE));
            } catch (ItemNotFoundException e){

            }
            if(dp != null){
                dto.setDatapoolName(dp.getName());
                UUID datapoolStateId = executionResult.getDatapoolStateId();
                if( datapoolStateId != null ){
					if (dp.getStateId().getUuidValue().equals(datapoolStateId.getUuidValue())) {
						dto.setDatapoolModified(false);
					} else {
						dto.setDatapoolModified(true);
					}
				}
            }
		}

        dto.setIterations(executionResult.getIterations());
        dto.setIterationSize(executionResult.getStepResults().size()/executionResult.getIterations());
        
        AssetConfigurationHandle confH = executionResult.getConfiguration();
        ITestcaseExecutionRecord ewi = null;

        try{
            ewi = (ITestcaseExecutionRecord) (itemSvc.fetchItem(executionResult.getExecutionRecord(), null));
        }catch(ItemNotFoundException e){
        }
        
        if(ewi != null){
            dto.setEwiName(ewi.getName());
            dto.setEwiItemId(ewi.getItemId().getUuidValue());
            dto.setEwiId(ewi.getId());
            
            ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[]) ewi.getCollections().toArray(new ICategoryHandle[ewi.getCollections().size()]);
            CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles, (ICategoryRestService) getService(ICategoryRestService.class), (ITestArtifactCommon) getService(ITestcaseExecutionRecordService.class), ewi, executionResult.getProcessArea());
            for(CategoryDTO parentCategoryDTO : parentCategoryDTOs){
            	parentCategoryDTO.setParentArtifactCategory(true);
            }
            dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
            
            if(confH == null){
            	confH = ewi.getConfiguration();
           }
        }
        if(confH != null){
            dto.setConfigurationItemId(confH.getItemId().getUuidValue());
            dto.setConfigurationName(ExecutionRestServiceUtil.getConfigurationName(itemSvc, confH));
        }

        dto.getAttachments().addAll(toAttachmentDTO(executionResult.getAttachments(), params.includeArchivedAttachments));
        
        if(params.resolveProperties){
        	dto.getProperties().addAll(toPropertyDTO(executionResult.getProperties()));
        }
        
        IProcessArea processArea = (IProcessArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem( executionResult.getProcessArea(), new String[] {
                ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
        IExecutionRequest request = ((IAdapterRequestService)getService(IAdapterRequestService.class)).findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult);
        if (request != null){
        	dto.setRequestId(java.lang.Integer.toString(request.getId()));
            dto.setRequestItemId(request.getItemId().getUuidValue());
            dto.setRequestStateId(CommonUtils.resolveStateIdValue(request, itemSvc));
            dto.setRequestProgress(request.getProgress());
        }
        
        if(params.resolveVariables){
        	Map<String, IVariableValue> varMap = executionResult.getVariableMap();
        	Set<String> variables = varMap.keySet();
        	for(String variableName : variables){
        		IVariableValue value = varMap.get(variableName);
        		VariableMapEntryDTO varDto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createVariableMapEntryDTO();
        		varDto.setName(variableName);
        		varDto.setValue(value.getValue());
        		dto.getVariableMap().add(varDto);
        	}
        	List<IVariableNameHandle> execVarNames = executionResult.getExecutionVariableNames();
        	if(execVarNames != null){
        		for(IVariableNameHandle varNameH : execVarNames){
        			IVariableName varName = ((IExecutionResultService)getService(IExecutionResultService.class)).fetchVariableName(varNameH);
        			String value = ((IExecutionResult)executionResult).getMediumStringExtension(varNameH.getItemId().getUuidValue());
        			VariableMapEntryDTO varDto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createVariableMapEntryDTO();
            		varDto.setName(varName.getName());
            		varDto.setValue(value);
            		dto.getVariableMap().add(varDto);
        		}
        	}
        }
        
        if(params.resolveChannel){
        	List<ChannelDTO> channels = getChannelDtos(executionResult);
        	if(channels != null){
        		dto.getChannels().addAll(channels);
        	}
        }
        
        if(params.resolveRollupResult) {
        	List<IExecutionTaskResultHandle> taskResultList = executionResult.getRollupFromPreviousResults();
 			int totalDuration = 0;
			int totalPauseDuration = 0;
 			if(taskResultList != null && taskResultList.size() > 0){
 				for(IExecutionTaskResultHandle taskResult : taskResultList){
 					IExecutionResult er = (IExecutionResult) itemSvc.fetchItem(taskResult, null);
 					MinimalResultDTO rollupResultDTO = RestFactory.eINSTANCE.createMinimalResultDTO();
 					rollupResultDTO.setId(String.valueOf(er.getId()));
 					rollupResultDTO.setItemId(er.getItemId().getUuidValue());
 					rollupResultDTO.setName(er.getName());
 					
 					if(er.getState() != null)
 			        {
 			        	IExecutionResultState state = (IExecutionResultState) getItemService().fetchItem(er.getState(),IRepositoryItemService.COMPLETE);
 			        	if(state != null) {
 				            rollupResultDTO.setVerdict(state.getId());
 				        }
 			        }
 					
 					dto.getRolledUpFromPreviousExecution().add(rollupResultDTO);
					totalDuration = (int) (totalDuration + (er.getEndTime() - er.getStartTime()));
					if (er.getPausedDuration() > 0) {
						totalDuration = (int) (totalDuration - er.getPausedDuration());
					}
					totalPauseDuration = (int) (totalPauseDuration + er.getPausedDuration());
 				}
 				dto.setTotalExecutionDurationForRollupResults(totalDuration);
				dto.setPausedDuration(totalPauseDuration);
 			}
        }
        
        Collection<ILink> linkContributions = erSvc.findLinks(executionResult, LinkEndpoints.ER_LINK_CONTRIBUTION.getLinkType(), ITestArtifactCommon.EndpointType.TARGET );
        if(linkContributions != null){
        	for(ILink link : linkContributions)
		    {
        		dto.getLinkContributions().add(linkToLinkDTO(link, true));
		    }
        }
        
        dto.setFgc(getService(IQualityManagerConfigurationExecutionService.class).getFGCInfoDTO(executionResult));
        
        return dto;
    }

	private List<ChannelDTO> getChannelDtos(IExecutionResult executionResult) throws TeamRepositoryException {
		List<ChannelHandle> channelHandleList = executionResult.getChannels();
		if (channelHandleList != null && channelHandleList.size() != 0) {
			// The service is looked up only when there is at least one channel, so results without
			// channels cost no service call.
			ISavedChannelRestService cSvc = (ISavedChannelRestService)getService(ISavedChannelRestService.class);
			UUID[] channelIds = new UUID[channelHandleList.size()];
			int i = 0;
			for(ChannelHandle channelH : channelHandleList) {
				channelIds[i++] = channelH.getItemId();
			}
			// The channel DTOs come back in the order of the result's channel handles, since the
			// id array is filled in list order.
			ChannelDTO[] channelDtos = cSvc.getChannels(channelIds, false);
			return Arrays.asList(channelDtos);
		}
		// Callers get null, not an empty list, when the result has no channels or an empty channel
		// list.
		return null;
	}
	
	
	/**
	 * Copies build details from the first build record returned for this handle in the result's
	 * project area; the build item id is set even when no record comes back.
	 */
	private void setExeResultDTOBuildInfo(IExecutionResult executionResult, IItemHandle brH, ExecutionResultDTO dto) throws TeamRepositoryException{
		IBuildIntegrationRestService.ParametersGetBuildRecord getBuildRecordParams = new IBuildIntegrationRestService.ParametersGetBuildRecord();
		getBuildRecordParams.itemId = brH.getItemId().getUuidValue();
		getBuildRecordParams.projectArea = executionResult.getProcessArea().getItemId().getUuidValue();
		BuildRecordDTO[] br =  ((IBuildIntegrationRestService)getService(IBuildIntegrationRestService.class)).getBuildRecordsDTO(getBuildRecordParams);
		dto.setBuildItemId(brH.getItemId().getUuidValue());
		// With a null or empty lookup the name, id, parent definition and record stay unset on the
		// DTO.
		if(br != null && br.length > 0){
			dto.setBuildName(br[0].getName());
			dto.setBuildId(br[0].getId());
			dto.setParentBuildDefName(br[0].getParentBuildDefName());
			dto.setBuildRecord(br[0]);
		}
	}
	
	/**
	 * Builds a light DTO for lists: scalar fields, owner and originator, points, test case,
	 * script, state, build, machine, configuration, request and historical workflow states. Script
	 * details are filled in minimal mode, so manual step attributes and template are left out.
	 */
	public ExecutionResultDTO  executionResultToMinimalDTO(IExecutionResult executionResult) throws TeamRepositoryException {
		ExecutionResultDTO dto = RestFactory.eINSTANCE.createExecutionResultDTO();
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		dto.setItemId(executionResult.getItemId().getUuidValue());
		dto.setId(executionResult.getId());
		dto.setMachine(executionResult.getMachine());
		dto.setWeight(executionResult.getWeight());
		dto.setName(executionResult.getName());
		dto.setStartTime(executionResult.getStartTime());
		dto.setEndTime(executionResult.getEndTime());
		dto.setPausedDuration(executionResult.getPausedDuration());
		IContributorHandle ownerH = executionResult.getOwner();
		if(ownerH != null) {
			IContributor owner = (IContributor)rSvc.fetchItem(ownerH, null);
			dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
		}
		IContributorHandle originatorH = executionResult.getOriginator();
		if(originatorH != null) {
			IContributor originator = (IContributor)rSvc.fetchItem(originatorH, null);
			dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(originator));
		}
		dto.setPointsPassed(executionResult.getPointsPassed());
		dto.setPointsFailed(executionResult.getPointsFailed());
		dto.setPointsAttempted(executionResult.getPointsAttempted());
		dto.setPointsBlocked(executionResult.getPointsBlocked());
		dto.setPointsInconclusive(executionResult.getPointsInconclusive());
		dto.setPointsPermFailed(executionResult.getPointsPermFailed());
		dto.setPointsDeferred(executionResult.getPointsDeferred());
		dto.setPointsSkipped(executionResult.getPointsSkipped());
		dto.setTeamArea(toTeamAreaUUID(executionResult.getProcessArea()));
		dto.setArchived(executionResult.isArchived());
		dto.setPurged(executionResult.isPurged());
		if(executionResult.getTestCase() != null) {
			IVersionedTestCase vTestCase = null;
			// A result may point at a test case version that no longer exists; the lookup failure
			// is swallowed and the DTO simply has no test case.
			try {
				vTestCase = (IVersionedTestCase)rSvc.fetchItem(executionResult.getTestCase(), null);
			} catch(ItemNotFoundException e){
				/* Indicates that the versioned test case doesn't exist */
			}
			if(vTestCase != null) {
				TestCaseDTO testcaseDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestCaseDTO();
				// Only the name and id properties are fetched, which is all the nested test case
				// DTO needs.
				ITestCase testCase = (ITestCase)rSvc.fetchItem(vTestCase.getTestCase(), new String[]{ITestCase.NAME_PROPERTY, ITestCase.ID_PROPERTY});
				testcaseDTO.setName(testCase.getName());
				testcaseDTO.setId(testCase.getId());
				testcaseDTO.setVersionableItemId(vTestCase.getItemId().getUuidValue());
				dto.setTestCase(testcaseDTO);
			}
		}
		
		if(executionResult.getVScript() != null) {
			// Any failure while reading the script is logged and swallowed so one bad script does
			// not stop the rest of the DTO from being built.
			try {
				IVersionedExecutionScript vScript = (IVersionedExecutionScript)rSvc.fetchItem(executionResult.getVScript(), null);
				// Passing true keeps this call in minimal mode; the result's script state id is
				// handed on for the non-minimal path.
				updateExecutionResultDTOWithScript(vScript, dto, true, executionResult.getScriptState());
			}catch(Exception e){
				LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_REST_SVC_ERROR3", new Object[]{e.getMessage()});
			}
		}
		if(executionResult.getState() != null) {
			IExecutionResultState state = (IExecutionResultState)rSvc.fetchItem(executionResult.getState(), IRepositoryItemService.COMPLETE);
			if(state != null) {
				ExecutionResultStateDTO stateDTO = RestFactory.eINSTANCE.createExecutionResultStateDTO();
				stateDTO.setName(ExecutionResultUtil.getResultStateDisplayName(state));
				stateDTO.setId(state.getId());
				dto.setState(stateDTO);
			}
		}
		IIntegrationService integSvc = (IIntegrationService) getService(IIntegrationService.class);
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		IInternalOslcService internalOslcSvc = (IInternalOslcService)getService(IInternalOslcService.class);

		// The result is passed twice, once as the item whose links are resolved and once as the
		// execution result itself; a null handle means no local build record and the build fields
		// stay unset.
		IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), 
				executionResult, executionResult, linkService, integSvc, internalOslcSvc, rSvc);
		if(brH != null) {
			setExeResultMinimalDTOBuildInfo(brH, dto, rSvc);
		}
				
		/*
		 * check if executed on machine is set?
		 */
		LabResourceHandle executedOnMachine = executionResult.getExecutedOn();
		// A linked lab resource overrides the machine text set earlier with its own name and also
		// supplies the machine item id; otherwise the plain machine string is kept.
		if (executedOnMachine != null) {
			LabResource executedOnName = (LabResource)rSvc.fetchItem(executedOnMachine, new String[] { LmPackage.eINSTANCE.getLabResource_Name().getName() });
			dto.setMachine(executedOnName.getName()); 
			dto.setMachineItemId(executedOnMachine.getItemId().getUuidValue());
		}else if(executionResult.getMachine() != null) {
			dto.setMachine(executionResult.getMachine());
		}
		
		AssetConfigurationHandle confH = executionResult.getConfiguration();
		// When the result has no configuration of its own, the configuration of its execution
		// record is used instead.
		if(confH == null) {
			ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)rSvc.fetchItem(executionResult.getExecutionRecord(), null);
			confH = ter.getConfiguration();
		}
		if(confH != null) {
			dto.setConfigurationItemId(confH.getItemId().getUuidValue());
			dto.setConfigurationName(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
		}

		// Only the project area property is fetched, as it is the single value needed to find the
		// execution request.
		IProcessArea processArea = (IProcessArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(executionResult.getProcessArea(), new String[]{ ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
		IExecutionRequest request = ((IAdapterRequestService)getService(IAdapterRequestService.class)).findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult );
		// The request fields stay unset when no request was found for this result; the numeric
		// request id is sent as a string.
		if(request != null) {
			dto.setRequestId(Integer.toString(request.getId()));
			dto.setRequestItemId(request.getItemId().getUuidValue());
			dto.setRequestStateId(CommonUtils.resolveStateIdValue(request, rSvc));
			dto.setRequestProgress(request.getProgress());
		}
		// Each historical DTO is created only when its matching attribute is set on the result, so
		// unset ones stay absent rather than empty.
		if (executionResult.isSetHistoricalTestCase()) {
			HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
			historicalDto.setWorkflowState(executionResult.getHistoricalTestCaseWorkflowStateId());
			dto.setHistoricalTestCase(historicalDto);	
		}
		if (executionResult.isSetHistoricalTestPlan()) {
			HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
			historicalDto.setWorkflowState(executionResult.getHistoricalTestPlanWorkflowStateId());
			dto.setHistoricalTestPlan(historicalDto);					
		}
		if (executionResult.isSetHistoricalTestScript()) {
			HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
			historicalDto.setWorkflowState(executionResult.getHistoricalTestScriptWorkflowStateId());
			dto.setHistoricalTestScript(historicalDto);						
		}
		return dto;						
	}
		
		
		
	/**
	 * Fetches just the id and name of the build record, enough for the minimal DTO, unlike the
	 * fuller lookup in setExeResultDTOBuildInfo.
	 */
	private void setExeResultMinimalDTOBuildInfo(IItemHandle buildRecHandle, ExecutionResultDTO dto, IRepositoryItemService rSvc) throws TeamRepositoryException {
		IBuildRecord buildRecord = (IBuildRecord)rSvc.fetchItem(buildRecHandle, new String[]{BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(), BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName()});
		dto.setBuildItemId(buildRecord.getItemId().getUuidValue());
		dto.setBuildName(buildRecord.getName());
		dto.setBuildId(buildRecord.getId());
	}
		
	/**
	 * Marks each listed result as merged with its script without touching step results. An unset
	 * id list is rejected before any save.
	 */
	public void postNullMergeWithScriptSteps(IExecutionResultRestService.ParamsPostNullMergeWithScript params) throws TeamRepositoryException {
		if(! RestUtils.isParameterSet(params.executionResultItemIds)){
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new String[]{"executionResultItemIds"}));
		}
		for(String executionResultItemId : params.executionResultItemIds){
			IExecutionResultHandle resultH = (IExecutionResultHandle)IExecutionResult.ITEM_TYPE.createItemHandle(UUID.valueOf(executionResultItemId), null);
			IExecutionResult result = (IExecutionResult)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(resultH, null).getWorkingCopy();
			// Results whose status value is 2 are left alone and not saved; all others are set to
			// merged and saved.
			if (result.getStepResultsUpdateStatus().getValue() != 2) {
				result.setStepResultsUpdateStatus(StepResultUpdateStatus.MERGED_LITERAL);
				((IExecutionResultService)getService(IExecutionResultService.class)).save(result, false);
			}
		}
	}
	
	/**
	 * Re-points each step result at the manual script step given in the merge data, then marks the
	 * whole result as merged. Null merge data or a null step list does nothing.
	 */
	public void updateResultFromScriptMerge(MergeResultStepWithScriptData mergeResultData) throws TeamRepositoryException {
		if(mergeResultData == null){
			return;
		}
		List<ScriptStepStepResult> scriptStepStepResultList = mergeResultData.getScriptStepStepResultList();
		if(scriptStepStepResultList == null){
			return;
		}
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		ITrsEventService trsEventService = (ITrsEventService)getService(ITrsEventService.class);
		UUID executionResultItemId = mergeResultData.getExecutionResultItemId();
		IExecutionResultHandle resultH = (IExecutionResultHandle)IExecutionResult.ITEM_TYPE.createItemHandle(executionResultItemId, null);
		// The working copy of the parent result is fetched once, before the loop, and saved once,
		// after it.
		IExecutionResult result = (IExecutionResult)rSvc.fetchItem(resultH, null).getWorkingCopy();
		for(ScriptStepStepResult scriptStepStepResult : scriptStepStepResultList){
			IExecutionElementResultHandle stepResultHandle = (IExecutionElementResultHandle)IExecutionElementResult.ITEM_TYPE.createItemHandle(scriptStepStepResult.resultStepItemId, null);
			IExecutionElement2Handle scriptStepHandle = (IExecutionElement2Handle)IExecutionElement2.ITEM_TYPE.createItemHandle(scriptStepStepResult.manualStepItemId, null);
			IExecutionElementResult stepResult = (IExecutionElementResult)rSvc.fetchItem(stepResultHandle, null).getWorkingCopy();
			stepResult.setScriptStep(scriptStepHandle);
			// Each step result is saved on its own, so a failure partway through leaves earlier
			// steps already re-pointed.
			TransactionUtils.saveItem(rSvc, stepResult);
			// An archived result reports its step results as deleted to the tracked resource event
			// stream; live ones report them as modified. Every step also gets an audit event.
			if(result.isArchived()){
				trsEventService.createItemDeletedEvent(stepResult, result.getProcessArea());
			}else{
				trsEventService.createItemModifiedEvent(stepResult, result.getProcessArea());
			}
			((IAuditEventService)getService(IAuditEventService.class)).createEvent(stepResult, Messages.getClientString("ExecutionElementResultRestService_MergeScriptEvent"));
		}
		// Same status rule as postNullMergeWithScriptSteps: a status value of 2 is kept and the
		// result is not saved again.
		if (result.getStepResultsUpdateStatus().getValue() != 2) {
			result.setStepResultsUpdateStatus(StepResultUpdateStatus.MERGED_LITERAL);
			((IExecutionResultService)getService(IExecutionResultService.class)).save(result, false);
		}
	}
		
	/**
	 * Fills the script id, name, type and snapshot details. Manual script attributes and template
	 * are added only when not minimal. Null script does nothing.
	 */
	private void updateExecutionResultDTOWithScript(IVersionedExecutionScript vScript, ExecutionResultDTO resultDto, boolean isMinimalDTO,
			String scriptStateId) throws TeamRepositoryException {
		if(vScript != null) {
			IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
			IExecutionScript script = scriptSvc.getExecutionScript(vScript);
			resultDto.setScriptVersionableItemId(vScript.getItemId().getUuidValue());
			resultDto.setScriptId(script.getId());
			resultDto.setScriptName(script.getName());
			
			ExecutionScriptType type = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
			if (type != null) {
				resultDto.setScriptTypeId(type.getId());
				resultDto.setScriptTypeName(type.getName());
				resultDto.setScriptCustomType(type.isCustomType());
			}
			// A snapshot keeps its name and revision on the DTO and gets a postfix after the
			// script name, replacing the plain name set above.
			if (vScript.isSnapshot()) {
				SnapshotInfo snapshotInfo = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSnapshotInfo();
				snapshotInfo.setName(vScript.getName());
				snapshotInfo.setRevision(vScript.getRevision());
				resultDto.setScriptSnapshotName(vScript.getName());
				resultDto.setScriptSnapshotRevision(vScript.getRevision());
				resultDto.setScriptName(new StringBuilder(String.valueOf(script.getName())).append(getSnapshotPostfixName(snapshotInfo)).toString());
			}else {
				resultDto.setScriptName(script.getName());
			}

			/*
			 * If this is manual execution script add additional information like templateId 
			 * and attributes
			 */
			if(script instanceof IManualExecutionScript && ! isMinimalDTO) {
				IProcessAreaHandle processAreaHandle = script.getProcessArea(); 
				IProcessArea processArea = (IProcessArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(processAreaHandle, null);
				List<ArtifactAttribute> artifactAttributes = ((ITemplateSectionRestService)getService(ITemplateSectionRestService.class)).getManualStepAttribute(processArea.getProjectArea().getItemId());
				resultDto.getManualScriptStepAllAttributes().addAll(artifactAttributes);
				// With a script state id the manual script is read at that state, so its
				// attributes and template match the version used by the result rather than the
				// current one.
				if(RestUtils.isParameterSet(scriptStateId)){
					IManualExecutionScriptHandle scriptHandle = (IManualExecutionScriptHandle)IManualExecutionScript.ITEM_TYPE.createItemHandle(script.getItemId(), UUID.valueOf(scriptStateId));
					script = (IExecutionScript)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchState(scriptHandle, null);
				}
				IManualExecutionScript manualScript = (IManualExecutionScript)script;
				List<ArtifactAttribute> existingStepAttributes = resultDto.getManualScriptStepExistingAttributes();
				IManualExecutionScriptService manualScriptSvc = (IManualExecutionScriptService)getService(IManualExecutionScriptService.class);
				ITemplate template = manualScriptSvc.getTemplateFromScript(manualScript);
				// The template of the manual script is assumed present here; a null template would
				// throw.
				resultDto.setManualScriptTemplateId(template.getId());
				ArtifactAttribute[] attributes = ((IManualExecutionScriptRestService)getService(IManualExecutionScriptRestService.class)).getManualStepAttributeForScript(manualScript);
				for(ArtifactAttribute attribute : attributes) {
					existingStepAttributes.add(attribute); 
				}
			}
		}
	}
  
  /**
   * Turns an execution result into its summary DTO, filling in the optional parts the params ask for.
   */
  private ExecutionResultSummaryDTO executionResultToSummaryDTO(IExecutionResult executionResult, Map<UUID, 
      ITestCase> mapTestCase, Map<UUID, IExecutionScript> mapTestScript, Map<UUID, 
      IExecutionResultState> mapExecutionResultState, IExecutionResultRestService.ParamsToExecResultDTO params) 
      throws TeamRepositoryException {

    ExecutionResultSummaryDTO dto = RestFactory.eINSTANCE.createExecutionResultSummaryDTO();
    IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
    UUID erUUID = executionResult.getItemId();
    dto.setItemId(erUUID.getUuidValue());
    
    // A print command needs only the item id, so every other field, including the optional ones
    // the params ask for, is skipped and no fetches are made.
    if (params.isPrintCmd) {  // Only ItemId for Print Command
      return dto;
    }
    
    dto.setId(executionResult.getId());
    dto.setName(executionResult.getName());
    dto.setLocked(executionResult.isLocked());
    dto.setRollupResult(executionResult.isRollupResult());
    dto.setStepResultUpdateStatus(executionResult.getStepResultsUpdateStatus().getValue());
    dto.setCurrentForBuild(executionResult.isCurrentForBuild());

    if (executionResult.modified() != null) {
      dto.setModified(Long.toString(executionResult.modified().getTime()));
    }
    IContributorHandle modifiedBy = executionResult.getModifiedBy();
    // The modifying contributor is fetched only for archived or purged results, so live results
    // carry a modified time but no modifiedBy.
    if (modifiedBy != null && (executionResult.isArchived() || 
      executionResult.isPurged())) {
      IContributor contributor = (IContributor) itemService.fetchItem(modifiedBy, null);
      dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
    }
    dto.setArchived(executionResult.isArchived());
    dto.setPurged(executionResult.isPurged());
    // A purged result returns here with only the id, name, flags, archive state and modified info;
    // times, links, points and state are never filled in for it.
    if (executionResult.isPurged()) { // purged results only carry the fields set so far
      return dto;
    }

    dto.setEndTime(executionResult.getEndTime());
    dto.setStartTime(executionResult.getStartTime());
    
    // A paused duration of zero or less is left unset on the DTO rather than written as zero.
    if (executionResult.getPausedDuration() > 0) {
      dto.setPausedDuration(executionResult.getPausedDuration());
    }

    for (IContributorHandle testedByHandle : executionResult.getTestedBy()) {
      if (testedByHandle != null) {
        IContributor testedBy = (IContributor) itemService.fetchItem(testedByHandle, null);
        dto.getTestedBy().add(ContributorDTOManager.getInstance().getContributorDTO(testedBy));
      }
    }

    String[] teamAreaData = getTeamAreaData(executionResult.getProcessArea());
    if (teamAreaData != null) {
      dto.setTeamArea(teamAreaData[0]);
      dto.setTeamAreaName(teamAreaData[1]);
    }

    dto.setWorkflowState(executionResult.getWorkflowState());
    dto.setClonedForSnapshot(executionResult.isClonedForSnapshot());
    
    dto.setStateId(CommonUtils.resolveStateIdValue(executionResult, itemService));
    ITestcaseExecutionRecord ter = null;
    // A missing execution record is not an error: ter stays null and every later step that needs
    // it is skipped, including the current-result check, so such a result is always reported as
    // NotCurrent.
    try {
      ter = (ITestcaseExecutionRecord) itemService.fetchItem(executionResult.getExecutionRecord(),null);
    } catch (ItemNotFoundException e) {
      log.debug("Test case result with id " + executionResult.getId() + " does not have any associated execution record");
    }

    IVersionedTestCaseHandle vTestCase = executionResult.getTestCase();
    if (vTestCase == null) {
      log.debug("Test case result with id " + executionResult.getId() + " does not have any associated tst case");
    }
    // When the result has no test case of its own, the test case of its execution record is used
    // instead, so the test case name, parent custom attributes and requirement links can still be
    // resolved.
    if (vTestCase == null && ter != null) {
      vTestCase = ter.getTestCase();
    }
    
    if (params.resolveTestCase && vTestCase != null) {
      // The test case comes from the caller's map keyed by the versioned handle's item id; a test
      // case missing from the map leaves the name, id and its categories unset without failing.
      ITestCase testcase = mapTestCase.get(vTestCase.getItemId());
      if (testcase != null) {
        // Populate Test Case Name and Id
        dto.setTestCaseName(testcase.getName());
        dto.setTestCaseId(testcase.getId());
        dto.setTestCaseVersionableItemId(vTestCase.getItemId().getUuidValue());

        ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[])testcase.getCollections()
        		.toArray(new ICategoryHandle[testcase.getCollections().size()]);
	    // Categories of the test case are marked as parent-artifact categories so they can be told
	    // apart from the result's own categories added further down.
	    CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles, 
	        (ICategoryRestService) getService(ICategoryRestService.class), 
	        (ITestArtifactCommon) getService(ITestCaseService.class), testcase, executionResult.getProcessArea());
	    for (CategoryDTO parentCategoryDTO : parentCategoryDTOs) {
	      parentCategoryDTO.setParentArtifactCategory(true);
	    }
	    dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
      }
    }

    // This overwrites the team area set from getTeamAreaData above, so the final value is always
    // the UUID form of the process area.
    dto.setTeamArea(toTeamAreaUUID(executionResult.getProcessArea()));

    if (executionResult.isSetHistoricalTestCase()) {
      dto.setTestCaseAtExecutionWorkflowState(executionResult.getHistoricalTestCaseWorkflowStateId());
    }

    if (executionResult.isSetHistoricalTestPlan()) {
      dto.setTestPlanAtExecutionWorkflowState(executionResult.getHistoricalTestPlanWorkflowStateId());
    }

    if (executionResult.isSetHistoricalTestScript()) {
      dto.setTestScriptAtExecutionWorkflowState(executionResult.getHistoricalTestScriptWorkflowStateId());
    }

    if (params.resolveCategories) {
      ICategoryHandle[] categoryHandles = (ICategoryHandle[])executionResult.getCollections()
      		.toArray(new ICategoryHandle[executionResult.getCollections().size()]);
      CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles, 
          (ICategoryRestService) getService(ICategoryRestService.class), 
          getExecutionResultService(), executionResult, executionResult.getProcessArea());
      dto.getCategories().addAll(Arrays.asList(categoryDTOs));
    }

    if (params.resolveCustomAttributes) {
      dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionResult));
    }

    if (vTestCase != null && params.resolveParentCustomAttributes) {
      // Unlike the block above, this does not check the map lookup, so the test case for this id
      // must be present in mapTestCase whenever parent custom attributes are requested.
      ITestCase testcase = mapTestCase.get(vTestCase.getItemId());
      dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(testcase));
    }

    if (params.resolveTestPlan) { 
      IVersionedTestPlan vTestPlan = null;
      // vTestPlan stays null when the result has no test plan, and that null is still handed on to
      // the phase name lookup below.
      if (executionResult.getVTestPlan() != null) {
        vTestPlan = (IVersionedTestPlan) itemService.fetchItem(executionResult.getVTestPlan(), null);
        ITestPlan testPlan = (ITestPlan) itemService.fetchItem(vTestPlan.getTestPlan(),
            new String[] { ITestPlan.NAME_PROPERTY, ITestPlan.ID_PROPERTY });
        dto.setTestPlanName(testPlan.getName());
        dto.setTestPlanId(String.valueOf(testPlan.getId()));
        dto.setTestPlanVersionableItemId(vTestPlan.getItemId().getUuidValue());
      }

      // Test phase resolution is nested inside test plan resolution, so asking for the phase
      // without the plan yields no phase name.
      if (params.resolveTestPhase) {
        ITestPhaseHandle testPhaseHandle = executionResult.getPhase();
        // The phase is resolved only if its handle still points to an existing item, so a deleted
        // phase leaves the phase name unset.
        if (testPhaseHandle != null && itemService.itemExists(testPhaseHandle)) {
          ITestPhase testPhase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(executionResult, itemService);
          ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(ISnapshotMapService.class);
          dto.setPhaseName(TestPhaseUtil.getTestPhaseName(itemService, snapshotMapSvc, vTestPlan, testPhase));
        }
      }
    }
    
    if (executionResult.getVScript() != null) {
      IVersionedExecutionScript vScript = null;
      // A script version that can no longer be found is ignored and leaves all script fields
      // unset.
      try {
        vScript = (IVersionedExecutionScript) itemService.fetchItem(executionResult.getVScript(), null);
      } catch (ItemNotFoundException enf) {
      }
      if (vScript != null) {
        IExecutionScript script = mapTestScript.get(executionResult.getVScript().getItemId());
        if (script != null) {
          dto.setScriptId(script.getId());
          // Snapshot versions show the version name after the script name, for example a script
          // "Login" in version "Baseline 1" becomes "Login (Baseline 1)".
          if (vScript.isSnapshot()) {
            dto.setScriptName(new StringBuilder(String.valueOf(script.getName())).append(" (").append(vScript.getName()).append(")").toString());
          } else {
            dto.setScriptName(script.getName());
          }
          IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
          SimpleExtensionType resolvedType = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
          dto.setScriptTypeId(resolvedType.getId());
          dto.setScriptTypeName(resolvedType.getName());
          dto.setScriptVersionableItemId(vScript.getItemId().getUuidValue());
        }
      }
    }

    if (params.resolveOwner) {
      IContributorHandle ownerhandle = executionResult.getOwner();
      if (ownerhandle != null) {
        IContributor owner = (IContributor) itemService.fetchItem(ownerhandle,
            new String[] { IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY });
        if (owner != null) {
          dto.setOwnerUserId(owner.getUserId());
          dto.setOwnerName(owner.getName());
        }
      }
    }
    
    if (params.resolveOriginator) {
      IContributorHandle originatorhandle = executionResult.getOriginator();
      if (originatorhandle != null) {
        IContributor originator = (IContributor) itemService.fetchItem(originatorhandle,
            new String[] { IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY });
        if (originator != null) {
          dto.setOriginatorUserId(originator.getUserId());
          dto.setOriginatorName(originator.getName());
        }
      }
    }

    // The creator is filled from the originator whether or not resolveOriginator is set; only the
    // originator name and user id depend on that flag.
    if (executionResult.getOriginator() != null) {
      IContributor createdBy = (IContributor) getItemService().fetchItem(executionResult.getOriginator(), null);
      dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(createdBy));
    }

    boolean isCurrent = false;
    
    if (ter != null) {
      // The result is marked current only when its item id equals the record's current result; any
      // other case, including no current result, stays NotCurrent.
      IExecutionResultHandle currentResultHandle = ter.getCurrentResult(itemService);
      if (currentResultHandle != null &&
          currentResultHandle.getItemId().equals(executionResult.getItemId())) {
        isCurrent = true;
      }
      ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[])ter.getCollections()
    		  .toArray(new ICategoryHandle[ter.getCollections().size()]);
      CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles, 
          (ICategoryRestService) getService(ICategoryRestService.class), 
          (ITestArtifactCommon) getService(ITestcaseExecutionRecordService.class), 
          ter, executionResult.getProcessArea());
      for (CategoryDTO parentCategoryDTO : parentCategoryDTOs) {
        parentCategoryDTO.setParentArtifactCategory(true);
      }
      dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
    }
    

    dto.setIsCurrent(isCurrent ? "Current" : "NotCurrent");

    AssetConfigurationHandle confH = executionResult.getConfiguration();
    // The result's own configuration wins; the record's configuration is used only when the result
    // has none.
    if (ter != null && confH == null) {
      confH = ter.getConfiguration();
    } 
    if (confH != null) {
      dto.setConfigurationItemId(confH.getItemId().getUuidValue());
      dto.setConfigurationName(ExecutionRestServiceUtil.getConfigurationName(itemService, confH));
    }
    
    if (params.resolveTER && ter != null) {
      dto.setEwiName(ter.getName());
      dto.setEwiItemId(ter.getItemId().getUuidValue());
      dto.setEwiId(ter.getId());
    }
    
    if (params.resolveBuild) {
      IIntegrationService integSvc = (IIntegrationService) getService(IIntegrationService.class);
      ILinkService linkService = (ILinkService) getService(ILinkService.class);
      IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class); 
      IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), executionResult, executionResult, linkService, 
          integSvc, internalOslcSvc, itemService);
      if (brH != null) {
        setExeResultSummaryDTOBuildInfo(brH, dto, itemService);
      }     
    }
    
    // With PLE on and a global configuration set, defect links are read here only if the
    // affects-test-result link type is indexed locally; otherwise no defects are listed and the
    // defect count stays unset.
    if (params.resolveDefects && 
        (!params.isPLEEnabledInProject || 
            params.gcConfigValue == null || 
            LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"))) {
      Collection<ILink> groupLinks = 
        ((ITestcaseExecutionRecordService)getService(ITestcaseExecutionRecordService.class)).findLinks(executionResult, 
              LinkEndpoints.RESULT_RELATEDTO_DEFECT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
      for (ILink link : groupLinks) {
        TestArtifactWorkItemDTO wiDTO = createTestArtifactWorkItemDTO(link);
        if (wiDTO != null) {
          dto.getDefects().add(wiDTO);
        }
        else {
          log.debug("Result to defect link could not be resolved.  link: " + link);
        }
      }
      // The count is the number of links that resolved to a work item DTO, not the number of links
      // found; unresolved links are only logged.
      dto.setDefectCount(dto.getDefects().size());
    }

    // Test item links follow the same PLE and global configuration rule as defects, using the
    // related-test-result link type.
    if (params.resolveTestItems && 
        (!params.isPLEEnabledInProject || 
            params.gcConfigValue == null || 
            LinkIndexUtil.isLocalLinkType("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult"))) {
      Collection<ILink> groupLinks = 
        ((ITestcaseExecutionRecordService)getService(ITestcaseExecutionRecordService.class)).findLinks(executionResult, 
              LinkEndpoints.RELATED_TEST_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
      for (ILink link : groupLinks) {
        TestArtifactWorkItemDTO wiDTO =  createTestArtifactWorkItemDTO(link);
        if (wiDTO != null) {
          dto.getTestItems().add(wiDTO);
        }
        else {
          log.debug("Result to test item link could not be resolved.  link: " + link);
        }
      }
    }
    
    if (params.resolveChannel) {
      List<ChannelDTO> channels = getChannelDtos(executionResult);
      // A null channel list is treated as no channels.
      if (channels != null) {
        dto.getChannels().addAll(channels);
      }
    }
    
    if (params.resolveRequirements && vTestCase != null) {
      IVersionedTestCase versionedCase = (IVersionedTestCase) itemService.fetchItem(vTestCase, null);
      // fetch the validates requirement link type
      TestArtifactLinkTypeDTO linkTypeDTO = getLinkTypeDTOByType(versionedCase, "com.ibm.rqm.planning.linktype.testcase.validatesRequirement");
      if (linkTypeDTO != null) {
        dto.getLinkTypeDTOs().add(linkTypeDTO);
      }
    }
    
    if (executionResult.getState() != null) {
      // The state comes from the caller's map, which must hold an entry for every referenced state
      // id, since the state is used without a null check.
      IExecutionResultState state = mapExecutionResultState.get(executionResult.getState().getItemId());
      dto.setState(state.getId());
      dto.setStateName(ExecutionResultUtil.getResultStateDisplayName(state));

      // A pending execution request is looked up only for in-progress or paused results, as only
      // those can still have one running; the request is searched within the project area of the
      // result's process area.
      if (IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(state.getId()) ||
          IExecutionResultStateService.DefaultExecutionState.PAUSED.getId().equals(state.getId())) {
        
        IRepositoryItemService repoItemSvc = (IRepositoryItemService)
            getService(IRepositoryItemService.class);
        // Only the project area property is fetched, since nothing else of the process area is
        // read here.
        IProcessArea processArea = (IProcessArea) repoItemSvc.fetchItem(
            executionResult.getProcessArea(), 
  	        new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
  	    IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class)).
  	        findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult);
  	    if (request != null) {
          dto.setRequestId(Integer.toString(request.getId()));
  	    }
      }
    }

    dto.setPointsAttempted(executionResult.getPointsAttempted());
    dto.setPointsBlocked(executionResult.getPointsBlocked());
    dto.setPointsFailed(executionResult.getPointsFailed());
    dto.setPointsInconclusive(executionResult.getPointsInconclusive());
    dto.setPointsPassed(executionResult.getPointsPassed());
    dto.setPointsPermFailed(executionResult.getPointsPermFailed());
    dto.setPointsDeferred(executionResult.getPointsDeferred());
    dto.setPointsSkipped(executionResult.getPointsSkipped());

    dto.setWeight(executionResult.getWeight());
    dto.setScriptStepCount(executionResult.getScriptStepCount());
    dto.setScriptStepCountAttempted(executionResult.getScriptStepCountAttempted());
    dto.setScriptStepCountBlocked(executionResult.getScriptStepCountBlocked());
    dto.setScriptStepCountDeferred(executionResult.getScriptStepCountDeferred());
    dto.setScriptStepCountSkipped(executionResult.getScriptStepCountSkipped());
    dto.setScriptStepCountFailed(executionResult.getScriptStepCountFailed());
    dto.setScriptStepCountInconclusive(executionResult.getScriptStepCountInconclusive());
    dto.setScriptStepCountPassed(executionResult.getScriptStepCountPassed());
    dto.setScriptStepCountPermFailed(executionResult.getScriptStepCountPermFailed());
    
    // A linked lab resource takes priority and also provides the machine item id; the plain
    // machine string is a fallback that carries a name only.
    LabResourceHandle executedOnMachine = executionResult.getExecutedOn();
    if (executedOnMachine != null) {
      LabResource executedOnName = (LabResource) itemService.fetchItem(executedOnMachine, null);
      dto.setMachine(executedOnName.getName());
      dto.setMachineItemId(executedOnMachine.getItemId().getUuidValue());
    }
    else if (executionResult.getMachine() != null) {
      dto.setMachine(executionResult.getMachine());
    }
    
    // global configuration info
    dto.setFgc(
        ((IQualityManagerConfigurationExecutionService)
            getService(IQualityManagerConfigurationExecutionService.class)).getFGCInfoDTO(executionResult));
    
    addCopiedArtifactsToDTO(executionResult, dto);

    return dto;
  }

	/**
	 * Copies the id, name and item id of the build record into the summary DTO.
	 */
	private void setExeResultSummaryDTOBuildInfo(IItemHandle buildRecHandle,
			ExecutionResultSummaryDTO dto, IRepositoryItemService itemService) throws TeamRepositoryException {
		// Only the id and name properties are fetched, which keeps the fetch small; the item id is
		// available on any fetched item.
		IBuildRecord buildRecord = (IBuildRecord) itemService.fetchItem(buildRecHandle,
				new String[]{BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(), 
						BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName()});
		dto.setBuildItemId(buildRecord.getItemId().getUuidValue());
		dto.setBuildName(buildRecord.getName());
		dto.setBuildId(buildRecord.getId());
	}

	/**
	 * Returns the position (0-based) of the execution element result in the list of the results of the execution result
	 * or null if the execution element result doesn't belong to the execution result
	 * @param result
	 * @param stepResultItemId
	 * @return element result index or null
	 */
	private Integer getElementResultIndexFromResult(IExecutionResult result, UUID stepResultItemId) {
		int index = 0;
		for (IExecutionElementResultHandle elementH : result.getStepResults()) {
			if (elementH.getItemId().equals(stepResultItemId))
				return index;
			index++;
		}
		return null;
	}

	/**
	 * @return The execution result service
	 */
	private IExecutionResultService getExecutionResultService() {
		return (IExecutionResultService) getService(IExecutionResultService.class);
	}

	@Override
	public ExecutionResultDTO postPauseExecution(ParamsPostStepExecution params)
			throws TeamRepositoryException {
		// The permission check uses the process area of the execution record, not that of the
		// result.
		IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
		ITrsEventService trsEventService = (ITrsEventService) getService(ITrsEventService.class);
		ITestcaseExecutionRecordService executionRecordService =  (ITestcaseExecutionRecordService)getService(ITestcaseExecutionRecordService.class);
		//Get the result
		IExecutionResultHandle handle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.executionResult), null);
		IExecutionResult result = (IExecutionResult) rSvc.fetchItem(handle, null);

		//Get the execution record
		ITestcaseExecutionRecord ter =  (ITestcaseExecutionRecord) rSvc.fetchItem(result.getExecutionRecord(), null);
		//Check for permission when getting the result
		permSvc.assertPermissionProcessAreaHandle(
				ter.getProcessArea(),
				"com.ibm.rqm.planning.testcase.execute",
				"execute");

		// The project area comes from the result's process area and is used both to update the
		// request state and to set the current result on the work item.
		IProcessArea processArea = (IProcessArea) rSvc.fetchItem(result.getProcessArea(), 
				new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
		IProjectAreaHandle projectArea = processArea.getProjectArea();

		IExecutionResultService resultSvc = (IExecutionResultService) getService(IExecutionResultService.class);
		IExecutionResult resultPaused = resultSvc.pauseExecution(result);

		// After pausing, the related request moves to the paused state; the variable JSON from the
		// request goes with it.
		helperUpdateRequest(projectArea, resultPaused, "com.ibm.rqm.executionframework.common.requeststate.paused", params.variableJson);

		// The work item is pointed at this result again after the state change, using the item and
		// state ids from the request.
		ExecutionRestServiceUtil.setEWICurrentResult(rSvc,ExecutionRestServiceUtil.fetchEWI(rSvc, params.ewiItemId, params.ewiStateId), handle,
			    projectArea,
			    optSvc, trsEventService, executionRecordService);
		

		//Return the result
		return toDTO(new IExecutionResult[] {resultPaused}, new ParamsToExecResultDTO())[0];
	}

	@Override
	public ExecutionResultDTO postResumeExecution(ParamsPostStepExecution params) throws TeamRepositoryException {
		IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
		ITrsEventService trsEventService = (ITrsEventService) getService(ITrsEventService.class);
		ITestcaseExecutionRecordService executionRecordService =  (ITestcaseExecutionRecordService)getService(ITestcaseExecutionRecordService.class);
		//Get the result
		IExecutionResultHandle handle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.executionResult), null);
		IExecutionResult result = (IExecutionResult) rSvc.fetchItem(handle, null);
		
		//Get the execution record
		ITestcaseExecutionRecord ter =  (ITestcaseExecutionRecord) rSvc.fetchItem(result.getExecutionRecord(), null);

		//Get the project area of the result's process area
		IProcessArea processArea = (IProcessArea) rSvc.fetchItem(result.getProcessArea(), 
				new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
		IProjectAreaHandle projectArea = processArea.getProjectArea();
		
		// Unlike pausing, here the record and project area are fetched before the permission
		// check, but the check still comes before any change.
		permSvc.assertPermissionProcessAreaHandle(
				ter.getProcessArea(),
				"com.ibm.rqm.planning.testcase.execute",
				"execute");

		IExecutionResult resultResumed = getExecutionResultService().resumeExecution(result);

		// Resuming moves the request back to the taken state.
		helperUpdateRequest(projectArea, resultResumed, "com.ibm.rqm.executionframework.common.requeststate.taken", params.variableJson);

		ExecutionRestServiceUtil.setEWICurrentResult(rSvc,ExecutionRestServiceUtil.fetchEWI(rSvc, params.ewiItemId, params.ewiStateId), handle,
				projectArea,
				optSvc, trsEventService, executionRecordService);

		//Return the result
		return toDTO(new IExecutionResult[] {resultResumed}, new ParamsToExecResultDTO())[0];
	}

	/**
	 * Converts each element result with default options and no parent result; every element gets
	 * its own row set, which is discarded, and descriptions, expected results and testers are
	 * always included.
	 */
	public ExecutionElementResultDTO[] elementResultToDTO(final IExecutionElementResult[] element)
			throws TeamRepositoryException {
		List<ExecutionElementResultDTO> dtos = new ArrayList<ExecutionElementResultDTO>();
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IAttachmentRestService attachService = null;
		IQueryService qSvc = (IQueryService) getService(IQueryService.class);
		ParamsToExecResultDTO params = null;
		IExecutionResult result = null;

		attachService = (IAttachmentRestService) getService(IAttachmentRestService.class);

		for (IExecutionElementResult executionElementResult : element) {
			Set<Integer> datapoolRowNumberSet = new HashSet<Integer>();
			dtos.add(executionElementResultToDTO(rSvc, attachService, qSvc, params, result, executionElementResult, datapoolRowNumberSet, true, true, true));
		}
		return dtos.toArray(new ExecutionElementResultDTO[dtos.size()]);
	}

	/**
	 * @param datapoolRowNumberSet - out parameter with datapool rows indices used in external properties
	 * @param includeStepDescription whether to include the description of the step or not
	 * @param includeExpectedResult whether to include the expected result of the step or not
	 * @param includeContributor whether to include the testedBy or not
	 * @throws TeamRepositoryException
	 */
	private ExecutionElementResultDTO executionElementResultToDTO(
			IRepositoryItemService rSvc, IAttachmentRestService attachService,
			IQueryService qSvc, ParamsToExecResultDTO params,
			IExecutionResult result,
			IExecutionElementResultHandle executionElementResultH,
			Set<Integer> datapoolRowNumberSet, 
			final boolean includeStepDescription, final boolean includeExpectedResult, final boolean includeContributor) 
			throws TeamRepositoryException{
		IContentService contentSvc = (IContentService) getService(IContentService.class);
		IMappingContentService mapContentSvc = (IMappingContentService) getService(IMappingContentService.class);

		IExecutionElementResult executionElementResult = null;
		// The handle may already be a full item, in which case no fetch is made; otherwise the
		// whole item is fetched.
		if (executionElementResultH instanceof IExecutionElementResult) {
			executionElementResult = (IExecutionElementResult) executionElementResultH;
		} else {
			executionElementResult = (IExecutionElementResult) rSvc
					.fetchItem(executionElementResultH, null);
		}
		// A null params object means default options, so callers such as elementResultToDTO may
		// pass null.
		if (params == null) {
			params = new ParamsToExecResultDTO();
		}

		ExecutionElementResultDTO dto = RestFactory.eINSTANCE
				.createExecutionElementResultDTO();

		if (RestUtils.isParameterSet(executionElementResult.getItemId())) {
			dto.setInternalId(executionElementResult.getItemId());
		}

		// Row number 0 is treated as no datapool row: it is neither added to the out set nor set
		// on the DTO, so only rows from 1 up are reported.
		if (executionElementResult.getDatapoolRowNumber() != 0) {
			datapoolRowNumberSet
					.add(Integer.valueOf(executionElementResult.getDatapoolRowNumber()));
			dto.setDatapoolRow(executionElementResult.getDatapoolRowNumber());
		}

		IExecutionResultStateService.DefaultExecutionState state = IExecutionResultStateService.DefaultExecutionState
				.getStateById(executionElementResult.getResult());
		if (state != null) {
			SimpleExtensionType stateType = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
					.createSimpleExtensionType();
			stateType.setId(state.getId());
			stateType.setName(state.getName());
			dto.setResult(stateType);
		}
		dto.setStartTime(executionElementResult.getStartTime());
		dto.setEndTime(executionElementResult.getEndTime());
		if (executionElementResult.getScriptStep() != null) {
			dto.setScriptStepItemId(executionElementResult.getScriptStep()
					.getItemId().getUuidValue());
		}
		if (includeContributor) {
			IContributorHandle testedByHandle = executionElementResult.getTestedBy();
			if (testedByHandle != null) {
				IContributor testedBy = (IContributor) getItemService().fetchItem(testedByHandle, null);
				dto.setTestedBy(ContributorDTOManager.getInstance().getContributorDTO(testedBy));
			}
		}
		// The description is read even when it is not put on the DTO, because the inline image
		// scan below still needs it; the expected result is read for the same reason.
		String description = CommonUtils.fromContentDeferred(contentSvc,
				mapContentSvc, executionElementResult.getDescriptionCD());
		if (includeStepDescription) {
			dto.setDescription(description);
		}
		// The newer comment field wins; the older one is used only when the newer is null or blank
		// after trimming.
		String comment = executionElementResult.getComment2();
		if (comment == null || comment.trim().length() == 0) {
			comment = executionElementResult.getComment();
		}
		dto.setComment(comment);
		dto.setCompare(executionElementResult.getCompare());
		dto.setKeywordStepType(executionElementResult.getKeywordType()
				.getValue());
		String expectedResult = CommonUtils.fromContentDeferred(contentSvc,
				mapContentSvc, executionElementResult.getExpectedResultCD());
		if (includeExpectedResult) {
			dto.setExpectedResult(expectedResult);
		}
		String actualResult = CommonUtils.fromContentDeferred(contentSvc,
				mapContentSvc, executionElementResult.getActualResultCD());
		dto.setActualResult(actualResult);

		dto.setStepType(executionElementResult.getStepType());

		List<IPropertyEntry> localProps = new ArrayList<IPropertyEntry>();
		// Properties of the two view types are skipped here because equivalent entries are rebuilt
		// from the live links below; keeping both would list each defect or test item twice.
		for (IPropertyEntry prop : executionElementResult.getProperties()) {
			// defect and test item views are built from the links below
			if (prop.getPropertyType() != null
					&& (prop.getPropertyType().equals(
							"rtcdefectView") || prop
							.getPropertyType()
							.equals("rtctestitemView")))
				continue;
			localProps.add(prop);
		}
		if (params.resolveProperties) {
			dto.getProperties().addAll(toPropertyDTO(localProps));
		}

		List<ExecutionPropertyDTO> props = new ArrayList<ExecutionPropertyDTO>();

		// PLE is enabled in the context and defect link type is global -- defect links will be resolved from the link index
		// otherwise, defect links resolved from the comment, as available
		boolean consultLinkIndex = params.isPLEEnabledInProject && (params.gcConfigValue != null) && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult");
		Collection<ILink> links = 
			getExecutionResultService().findLinks(executionElementResultH,
					LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(),
					ITestArtifactCommon.EndpointType.TARGET);
		for (ILink link : links) {
			IURIReference sourceRef = (IURIReference) link.getSourceRef();
			if (sourceRef != null) {
				String propertyName = sourceRef.getComment();
				URI defectUri = sourceRef.getURI();
				// A defect link is kept only when it has a URI and either the link index will
				// resolve its name or the link comment can serve as the name; otherwise it is
				// logged and dropped, so a link with a URI but no comment disappears when the
				// index is not consulted.
				if (defectUri != null && (consultLinkIndex || (propertyName != null))) {
					String propertyType = "rtcdefectView";
					String propertyValue = defectUri.toString();
					ExecutionPropertyDTO _dto = RestFactory.eINSTANCE.createExecutionPropertyDTO();
					// When the link index is consulted the property name is left unset, so the
					// name comes from the index rather than from a possibly stale link comment.
					if (!consultLinkIndex) {
						// We will not resolve this defect link from the link index; set property name from the link
						_dto.setPropertyName(propertyName);
					}
					_dto.setPropertyType(propertyType);
					_dto.setPropertyValue(propertyValue);	
					props.add(_dto);
				} else {
					log.warn(new StringBuilder("Ommitting defect link to step result ") //$NON-NLS-1$
					.append(executionElementResult.getItemId().getUuidValue())
					.append(" with defectUri-> ").append(defectUri==null?"null":defectUri).append(", Defect Comment ->").append(propertyName)
					.toString());
				}
			}
		}

		// PLE is enabled in the context and test item link type is global -- test item links will be resolved from the link index
		// otherwise, test item links resolved from the comment, as available
		boolean consultTestItemLinkIndex = params.isPLEEnabledInProject && (params.gcConfigValue != null) && !LinkIndexUtil.isLocalLinkType("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult");
		Collection<ILink> testItemLinks = 
			getExecutionResultService().findLinks(executionElementResultH,
					LinkEndpoints.LINK_TYPE_TESTITEM_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(),
					ITestArtifactCommon.EndpointType.TARGET);
		for (ILink link : testItemLinks) {
			IURIReference sourceRef = (IURIReference) link.getSourceRef();
			if (sourceRef != null) {
				String propertyName = sourceRef.getComment();
				URI testItemUri = sourceRef.getURI();
				// Same rule as for defect links: a test item link needs a URI plus either the link
				// index or a comment to name it.
				if (testItemUri != null && (consultTestItemLinkIndex || (propertyName != null))) {
					String propertyType = "rtctestitemView";
					String propertyValue = testItemUri.toString();
					ExecutionPropertyDTO _dto = RestFactory.eINSTANCE.createExecutionPropertyDTO();
					if (!consultTestItemLinkIndex) {
						// We will not resolve this test item link from the link index; set property name from the link
						_dto.setPropertyName(propertyName);
					}
					_dto.setPropertyType(propertyType);
					_dto.setPropertyValue(propertyValue);	
					props.add(_dto);
				} else {
					log.warn(new StringBuilder("Ommitting test item link to step result ") //$NON-NLS-1$
					.append(executionElementResult.getItemId().getUuidValue()) 
					.append(" with testItemUri-> ").append(testItemUri==null?"null":testItemUri).append(", Test item Comment ->").append(propertyName)
					.toString());
				}
			}
		}

		dto.getProperties().addAll(props);
		// Step attachments and general attachments both land in the step attachment list.
		dto.getStepAttachments().addAll(
				toAttachmentDTO(executionElementResult.getStepAttachments(), params.includeArchivedAttachments));
		dto.getStepAttachments().addAll(
				toAttachmentDTO(executionElementResult.getAttachments(), params.includeArchivedAttachments));
		// TODO: put some attachments under dto.attachments in order to
		// make the difference with elementResultToDTO.
		dto.getAttachments();

		// Both services are fetched here if the caller passed null, so callers need not supply
		// them unless inline images are wanted.
		if (params.resolveInlineImages) {
			if (null == attachService) {
				attachService = (IAttachmentRestService) getService(IAttachmentRestService.class);
			}

			if (null == qSvc) {
				qSvc = (IQueryService) getService(IQueryService.class);
			}

			dto.getInlineImages().addAll(
					ExecutionRestServiceUtil.getInlineAttachments(rSvc,
							attachService, qSvc, description));
			dto.getInlineImages().addAll(
					ExecutionRestServiceUtil.getInlineAttachments(rSvc,
							attachService, qSvc, expectedResult));
			dto.getInlineImages().addAll(
					ExecutionRestServiceUtil.getInlineAttachments(rSvc,
							attachService, qSvc, actualResult));
		}

		if (params.resolveStepRequirements) {
			List<ILink> existingCalmReqLinks = Util.findLinksFrom(rSvc, "com.ibm.rqm.calmrequirement.linkType.testResultStep", executionElementResultH, (ILinkService)getService(ILinkService.class));
			TestArtifactLinkTypeDTO linkTypeDTO = linkTypeToDTO(ILinkTypeRegistry.INSTANCE.getLinkType("com.ibm.rqm.calmrequirement.linkType.testResultStep").getTargetEndPointDescriptor());
			for (ILink link : existingCalmReqLinks) {
				IReference target = link.getTargetRef();
				// Item references point to requirement items stored in the repository; other
				// targets are treated as URI references and their URI is used directly.
				if (target.isItemReference()) {
					IItemReference ref = (IItemReference)link.getTargetRef();
					IItemHandle handle = ref.getReferencedItem();
					try {
						ICalmRequirement calmRqmt = (ICalmRequirement) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
						TestArtifactLinkDTO linkDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestArtifactLinkDTO();
						linkDTO.setUrl(calmRqmt.getCalmLink());
						linkDTO.setComment(ref.getComment());
						linkTypeDTO.getLinkDTOs().add(linkDTO);
					}
					catch (ItemNotFoundException e) {
						String msg = null;
						// The message names the parent result when one was given, and falls back
						// to the step result itself otherwise.
						if (result != null) {
							msg = CommonUtils.getMissingCalmRequirementMessage(result.getProcessArea(), result.getItemType(), result.getName(), result.getId(), rSvc);
						}
						else {
							msg = CommonUtils.getMissingCalmRequirementMessage(executionElementResult);
						}
						log.debug(msg);
					}
				}
				else {
					TestArtifactLinkDTO linkDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestArtifactLinkDTO();
					URI reqUri = ((IURIReference)target).getURI();
					linkDTO.setUrl(reqUri.toString());
					linkDTO.setComment(target.getComment());
					linkTypeDTO.getLinkDTOs().add(linkDTO);
				}
			}
			// The link type DTO is added even when it holds no links, so clients always see the
			// requirement link type once step requirements are asked for.
			dto.getLinkTypeDTOs().add(linkTypeDTO);
		}
		
		List<CustomAttributeValueDTO> customAttributeDtos =  getElementCustomAttributeValueDTOs(executionElementResult);
		// Existing custom attributes are replaced only when a non-empty list comes back; a null or
		// empty list leaves the DTO as built.
		if (customAttributeDtos != null && customAttributeDtos.size() > 0) {
			dto.getCustomAttributes().clear();
			dto.getCustomAttributes().addAll(customAttributeDtos);
		}

		return dto;
	}
		
	@Override
	public ExecutionResultDTO getExecutionResultDTO(IExecutionResultRestService.ParamsGetExecResult params) throws TeamRepositoryException {
		IExecutionResult execResult = null;
		// A result item id takes priority over a numeric id. A numeric id of 0 means no lookup,
		// and null is returned.
		if (params.resultItemId != null) {
			IExecutionResultHandle resultHandle = (IExecutionResultHandle) 
				getItemHandle(IExecutionResult.ITEM_TYPE, params.resultItemId, params.resultStateId);
			if (resultHandle != null) {
				execResult = (IExecutionResult) getItemService().fetchItem(resultHandle, null);
			}
		} else if(params.id != 0) {
			IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
			execResult = getExecutionResultService().findExecutionResultWithId(params.id, params.includeArchived, projectArea);
		}
		if(null != execResult) {
			// Converts through the array form of toDTO and takes the single element.
			ExecutionResultDTO dto = this.toDTO(new IExecutionResult[] {execResult}, params)[0];
			return dto;
		} else {
			return null;
		}
	}

	/**
	 * Falls back to the registered item service when none is passed in.
	 */
	private IItem fetchItem(IItemHandle handle, IRepositoryItemService itemService) throws TeamRepositoryException
	{
		if(null == itemService) {
			itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		}
		return itemService.fetchItem(handle, null);
	}

	@SuppressWarnings("unused")
	private IAuditable fetchState(IAuditableHandle handle) throws TeamRepositoryException
	{
		return getItemService().fetchState(handle, null);
	}

	/**
	 * Adds enumerated values, using the value name, and rich text values, converted from content,
	 * after the artifact's common custom attribute values. The artifact must be an
	 * IExecutionElementResult.
	 */
	protected List<CustomAttributeValueDTO> getElementCustomAttributeValueDTOs(ICustomAttributeItem artifact) throws TeamRepositoryException
	{
		List<CustomAttributeValueDTO> dtos = getCustomAttributeValueDTOs(artifact);
		IExecutionElementResult element = (IExecutionElementResult)artifact;
		List<ICustomAttributeValueHandle> values = element.getEnumeratedCustomAttributeValues();
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		for (ICustomAttributeValueHandle handle : values) {
			// One item fetch per enumerated value handle.
			ICustomAttributeValue value = (ICustomAttributeValue)rSvc.fetchItem(handle, null);
			CustomAttributeValueDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createCustomAttributeValueDTO();
			dto.setItemId(value.getCustomAttribute().getItemId().getUuidValue());
			dto.setValue(value.getName());
			dtos.add(dto);
		}
		List<IRichTextCustomAttributeValue> rtValues = element.getRichTextCustomAttributeValues();
		for (IRichTextCustomAttributeValue value : rtValues) {
			CustomAttributeValueDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createCustomAttributeValueDTO();
			dto.setItemId(value.getCustomAttribute().getItemId().getUuidValue());
			dto.setValue(fromIContent(value.getValue()));
			dtos.add(dto);
		}
		return dtos;
	}

	/**
	 * Deletes defect and test item links on a step result whose source URI is not the value of any
	 * property of the same view type. With an empty property list, every such link is deleted.
	 */
	private void removeStepWorkItemLinkIfNotPartOfProperty(IExecutionElementResult elementResult, List<IPropertyEntry> propertiesStep) throws TeamRepositoryException
	{
		
		Collection<ILink> links = (getExecutionResultService()).findLinks(elementResult, LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
		java.util.Collection<ILink> testItemLinks = (getExecutionResultService()).findLinks(elementResult, LinkEndpoints.LINK_TYPE_TESTITEM_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
		// Test item links are appended to the defect link collection returned by the service, so
		// both kinds go through one pass.
		links.addAll(testItemLinks);
		
		ILink link;
		
		for(Iterator<ILink> iterator = links.iterator(); iterator.hasNext();) {
			
			link = iterator.next();
			String linkUri  = link.getSourceRef().createURI().toString();
			boolean foundLink = false;
			for (IPropertyEntry property : propertiesStep) {
				if (property.getPropertyType() != null &&
			        (property.getPropertyType().equals("rtcdefectView") || property.getPropertyType().equals("rtctestitemView")) &&
				    linkUri.equals(property.getValue())) {
					foundLink = true;
					break;
				}
			}
			if (!foundLink) {				
				ILinkService linkService = (ILinkService) getService(ILinkService.class);
				ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
				linkServiceLibrary.deleteLink(link);
			}			
		}		
	}

	/**
	 * Builds one DTO per step result in the order returned by getStepResults. The
	 * isComparableWithScript argument is reassigned locally, so the caller's Boolean is not
	 * changed by this method.
	 */
	private ExecutionElementResultDTO[] executionElementResultDTOs(IExecutionResultRestService.ParamsToExecResultDTO params,
			IExecutionResult executionResult, Set<Integer> datapoolRowNumberSet, Boolean isComparableWithScript, IRepositoryItemService rSvc, IExecutionResultService erSvc) throws TeamRepositoryException {
		
		
		IExecutionElementResultHandle[] elementResults = (IExecutionElementResultHandle[]) executionResult.getStepResults().toArray(new IExecutionElementResultHandle[executionResult.getStepResults().size()]);
		
		List<ExecutionElementResultDTO> workItemDTOs = new ArrayList<ExecutionElementResultDTO>();
		IAttachmentRestService attachService = 
				(IAttachmentRestService)getService(IAttachmentRestService.class);
		IQueryService qSvc = (IQueryService)getService(IQueryService.class);
		
		boolean isDoneComapreValidity = false;
		for (IExecutionElementResultHandle executionElementResultH : elementResults) {
			IExecutionElementResult executionElementResult = (IExecutionElementResult) rSvc.fetchItem(
					executionElementResultH, null);
			
			// Comparability with the script is decided once, by the first step that settles it. A
			// keyword step of type 1 or 2 with no keyword settles it as false; otherwise the first
			// step that has a script step settles it as true.
			if (!isDoneComapreValidity) {
				KeywordStepType keywordType = executionElementResult.getKeywordType();
				if (keywordType != null && (keywordType.getValue() == 1 || keywordType.getValue() == 2)) {
					if(executionElementResult.getKeyword() == null) {
						/*
						 * A keyword step of these types without a keyword makes the
						 * result not comparable with the script.
						 */
						isDoneComapreValidity = true;
						isComparableWithScript = false;						
					}
				}
			}		
			
			if (!isDoneComapreValidity && executionElementResult.getScriptStep() != null) {
				isDoneComapreValidity = true;
				isComparableWithScript = true;
			}
			
				
			ExecutionElementResultDTO workItemDTO = this.executionElementResultToDTO(
					rSvc, attachService, qSvc, params, executionResult, executionElementResult, datapoolRowNumberSet, true, true, true);	
			
			workItemDTOs.add(workItemDTO);	
		}
		
		
		if (params.includePreviousStepResult) {			
			// Only the project area feature is requested, since only the project area handle is
			// needed.
			IProcessArea processArea = (IProcessArea)rSvc.fetchItem(executionResult.getProcessArea(), new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
			IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();
						
			int pointOfInterest = 0;
			
			
			List<IExecutionResult> previousResults = new ArrayList<IExecutionResult>();		
			
			int numberOfResultRow = elementResults.length;
			int datapoolRows = datapoolRowNumberSet.size();
			
			// With a datapool, the step list repeats once per datapool row. For example, 15 step
			// results over 3 rows gives 5 steps per row, which is the size a previous result must
			// divide by.
			if (datapoolRows > 0) {
				//if there is datapool, then the number of steps will be (number of datapool row * number of actual steps)
				numberOfResultRow = (numberOfResultRow / datapoolRows);
			}
			ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord)rSvc.fetchItem(executionResult.getExecutionRecord(), null);
			// Fetches results of this execution record through the result service, passing 4 as a
			// limit argument. The first entry is skipped below, so the loop relies on that entry
			// being the current result.
			IExecutionResult[] ers = erSvc.findExecutionResultOrderById(tcer, false, projectAreaHandle, 4 ,false); 
			IVersionedExecutionScriptHandle vScriptH = executionResult.getVScript();
			
			int count = 0;
			for (IExecutionResult er : ers) {
				count ++;
				if (count == 1) continue;
			
				// Only results run against the same versioned script are compared, since their
				// steps line up by position.
				if (vScriptH.sameItemId(er.getVScript())) {
					int size = er.getStepResults().size();
					// A previous result whose step count is not a multiple of the per-row step
					// count stops the scan, so later results after it are never used either. A
					// zero quotient (fewer steps than rows) would throw here.
					if (size % numberOfResultRow != 0) {
						break;
					}
					previousResults.add(er);
				}
			}
			
			// Keeps a read cursor per previous result, keyed by item UUID. A value of -1 marks a
			// previous result whose steps are used up.
			Map<String, Integer> runningDatapoolMap = new HashMap<String, Integer>();
			
			for (IExecutionResult previousResult : previousResults) {
				runningDatapoolMap.put(previousResult.getItemId().getUuidValue(), pointOfInterest);
			}
			
			// For each current step, every previous result contributes exactly one entry, either
			// its state or NOTRUN, so each DTO's previous-result list has one slot per matched
			// previous result in the same order.
			for (ExecutionElementResultDTO workItemDTO : workItemDTOs) {				
				for (IExecutionResult previousResult : previousResults) {
					int index = runningDatapoolMap.get(previousResult.getItemId().getUuidValue());
					boolean isNotRun = true;
					
					if (index < 0) {
						//The previous results for the respective datapool rows has finished.
					} else {
						List<IExecutionElementResultHandle> steps = previousResult.getStepResults();
						// A cursor equal to the step count means this previous result has no
						// further rows to match. It is marked finished and NOTRUN is reported for
						// this step.
						if (index == steps.size()) {
							//The previous result like the current datapool i.e 3, 4 , 5 has finished its 5, 10, 15 steps but there is no row in the current execution.
							runningDatapoolMap.put(previousResult.getItemId().getUuidValue(), -1);
						} else {				
							IExecutionElementResultHandle elementH = steps.get(index);		
							IExecutionElementResult element = (IExecutionElementResult) rSvc.fetchItem(elementH, null);
							
							// The cursor advances only when the previous step's datapool row
							// matches the current step's row and the state id is known. Otherwise
							// the same previous step is retried against the next current step and
							// NOTRUN is recorded now.
							if (workItemDTO.getDatapoolRow() == element.getDatapoolRowNumber()) {	
								IExecutionResultStateService.DefaultExecutionState state = IExecutionResultStateService.DefaultExecutionState.getStateById(element.getResult());
								if (state != null) {
									isNotRun = false;
									runningDatapoolMap.put(previousResult.getItemId().getUuidValue(), ++index);
									SimpleExtensionType stateType = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSimpleExtensionType();
									stateType.setId(state.getId());
									stateType.setName(state.getName());
									workItemDTO.getPreviousResult().add(stateType);
								}											
							}												
						}
					}
					
					if (isNotRun) {
						SimpleExtensionType stateType = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSimpleExtensionType();
						stateType.setId(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId());
						stateType.setName(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getName());
						workItemDTO.getPreviousResult().add(stateType);
					}
				}																					
			}
		}
		
		// Link filtering runs only for a PLE-enabled project with a configuration value, and only
		// when neither OSLC link type is served locally.
		if (params.isPLEEnabledInProject && params.gcConfigValue != null) {
			/* Only execute this code when neither link type is a local link type. */
			if (!(LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult") || LinkIndexUtil.isLocalLinkType("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult"))) {
				IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
				IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) this.getService(IRQMLinkIndexService.class);
			
				String[] targetURLs = new String[]{URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle, executionResult).toString()};
	
				ILinkIndexService.LinkQueryResults results = rqmLinkIndexService.queryForLinksToTarget(targetURLs, 
					params.gcConfigValue,
					new String[]{"http://open-services.net/ns/cm#affectsTestResult", "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult"});

				/* If the execution result is associated with a global configuration, filter execution result properties accordingly. */
				IQualityManagerConfigurationExecutionService qmceSvc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
				if (qmceSvc.isGlobalConfigurationURL(params.gcConfigValue)) {
					Map<String, ILinkIndexService.LinkTriple> resultsMap = new HashMap<String, ILinkIndexService.LinkTriple>();
					// Indexes remote links by source URL. With duplicate sources the last one
					// wins.
					for (ILinkIndexService.LinkTriple remoteLink : results.links) {
						resultsMap.put(remoteLink.sourceURL, remoteLink);
					}
					for (ExecutionElementResultDTO dto : workItemDTOs) {
						List<ExecutionPropertyDTO> executionPropertyDTOs = dto.getProperties();
						for (Iterator<ExecutionPropertyDTO> executionPropertyDTOsIterator = executionPropertyDTOs.iterator(); executionPropertyDTOsIterator.hasNext();) {
							ExecutionPropertyDTO property = executionPropertyDTOsIterator.next();
							/* Loop through valid local link types. */
							if ("rtcdefectView".equals(property.getPropertyType()) || "rtctestitemView".equals(property.getPropertyType())) {
								ILinkIndexService.LinkTriple remoteLink = resultsMap.get(property.getPropertyValue());
								if (remoteLink == null) {
									/*
									 * If there is no matching remote link result for a
									 * local link type remove it from the DTO list.
									 */
									executionPropertyDTOsIterator.remove();
								} else {
									// A matched property is renamed to the link's source URL.
									property.setPropertyName(remoteLink.sourceURL);
								}
							}
						}
					}
				}
			}
		}
		
		return workItemDTOs.toArray(new ExecutionElementResultDTO[workItemDTOs.size()]);
	}

	/**
	 * Retrieves manual steps from an execution result.
	 * 
	 * 
	 * @param params
	 *            - The Transaction Parameter Wraper containing
	 *            <ul>
	 * <li><b>itemId</b> - The Identifier of the execution result</li>
	 * </ul>
	 * @return a data transfer object containing the details of the manual execution script steps
	 * @throws TeamRepositoryException
	 *             an error occurred while retrieving the manual steps
	 */
	public ManualStepsFromStepResultDTO getManualStepsFromResult(TransactionParameterWrapper params)
			throws TeamRepositoryException {

		if (!RestUtils.isParameterSet(params.itemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[] { "itemIds" })); //$NON-NLS-1$
		}
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IContentService contentSvc = (IContentService) getService(IContentService.class);
		IMappingContentService mapContentSvc = (IMappingContentService) getService(IMappingContentService.class);

		// Load the result
		IExecutionResultHandle handle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.itemId), null);
		// Result, versioned script and script are fetched in that order. Each fetch needs the
		// handle read from the item fetched before it.
		IExecutionResult er = (IExecutionResult) rSvc.fetchItem(handle, null);

		// Obtain the script from the result
		IVersionedExecutionScriptHandle vScriptHandle = er.getVScript();
		IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptHandle, null);
		IExecutionScript script = (IExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), null);
		ManualStepsFromStepResultDTO dto = RestFactory.eINSTANCE.createManualStepsFromStepResultDTO();
		// Any non-manual script returns an empty DTO.
		if (!(script instanceof IManualExecutionScript)) {
			// Steps can only be processed for manual scripts
			return dto;
		}

		IManualExecutionScriptStepLookupService mslSvc = (IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class);

		IManualExecutionScriptRestService msrSvc = (IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class);

		IManualExecutionScript manual = (IManualExecutionScript) script;

		IManualExecutionScriptStepLookup lookup = mslSvc.findScriptStepLookupByScript_StateId(manual,
				manual.getStateId());

		List<IExecutionElement2Helper> elem2helpers = lookup.getElement2Helpers();

		// A lookup with no element helpers yields an empty result DTO.
		if (elem2helpers == null || elem2helpers.size() <= 0) {
			return dto;
		}

		// Get the script DTOs in order to modify the DTOs for the results

		ExecutionElementDTO[] elementsDto = msrSvc.element2sToDTOs(elem2helpers, vScript,
				manual.getExecutionVariables(), lookup.getManualExecutionScript(), lookup.getScriptStateIdentifier(),
				vScript.isArchived());

		// Put the script DTOs in a map
		Map<String, ExecutionElementDTO> scriptStepMap = new HashMap<String, ExecutionElementDTO>();
		// Script step DTOs are keyed by item id, so result steps can be matched to their script
		// step below. Duplicate ids keep the last DTO.
		for (ExecutionElementDTO elementDto : elementsDto) {
			scriptStepMap.put(elementDto.getItemId(), elementDto);
		}

		// Retrieve the steps results
		List<IExecutionElementResultHandle> elementResults = er.getStepResults();

		// Iterate on all steps handles
		for (IExecutionElementResultHandle elementResultHandle : elementResults) {
			IExecutionElementResult executionElementResult = (IExecutionElementResult) rSvc.fetchItem(
					elementResultHandle, null);
			ManualStepFromStepResultDTO stepDto = RestFactory.eINSTANCE.createManualStepFromStepResultDTO();

			String typeId = executionElementResult.getStepType();

			KeywordStepType keywordType = executionElementResult.getKeywordType();

			// Keyword steps of type 3 are not reported. Types 1 and 2 are added to the list right
			// here, before the fields below are set on the same DTO object.
			if (keywordType != null) {
				// Skip keyword steps of type 3
				if ((keywordType.getValue() == 3)) {
					continue;
				}

				// Keyword steps of type 1 and 2 take their content from the keyword,
				// wrapped in an XHTML div
				if (keywordType.getValue() == 1 || keywordType.getValue() == 2) {
					// One unresolved keyword discards every step gathered so far and returns an
					// empty DTO.
					if (executionElementResult.getKeyword() == null) {
						// The keyword cannot be matched, avoid sending any steps
						return RestFactory.eINSTANCE.createManualStepsFromStepResultDTO();
					}
					msrSvc.setKeyworkInDTO(vScript, stepDto, executionElementResult.getKeyword());
					stepDto.setContent("<div xmlns=\"http://www.w3.org/1999/xhtml\">" + stepDto.getContent() + "</div>");
					dto.getElements().add(stepDto);
				}
			}

			stepDto.setModified((executionElementResult.modified().getTime()));
			stepDto.setItemIdInResult(executionElementResult.getItemId().getUuidValue());
			SimpleExtensionType type = ExecutionElementTypeRegistry.getInstance().getTypeById(typeId);
			stepDto.setElementType(type);
			IExecutionElement2 element = null;

			IExecutionElement2Handle scriptStep = executionElementResult.getScriptStep();
			ExecutionElementDTO manualStepDto = null;
			if (scriptStep != null) {
				manualStepDto = scriptStepMap.get(scriptStep.getItemId().getUuidValue());
			}
			// A result step counts as present in the script only when its script step's id appears
			// in the map built above.
			if (manualStepDto != null) {
				stepDto.setItemId(scriptStep.getItemId().getUuidValue());

				// Keyword steps of type 1 and 2 were already added above
				if (keywordType != null && (keywordType.getValue() == 1 || keywordType.getValue() == 2)) {
					// Type 1 and 2 keyword steps were already added to the list. Continuing here
					// keeps the same DTO from being added a second time at the end of the loop.
					continue;
				}

				// The script step may no longer exist in the repository. The script modification
				// time is set only when it does.
				if (rSvc.itemExists(scriptStep)) {
					element = (IExecutionElement2) rSvc.fetchItem(scriptStep, null);
					stepDto.setModifiedTimeInScript(element.modified().getTime());
				}
				boolean copyFromScript = false;
				// Variable-type steps take their content, expected result, keyword references and
				// custom attributes from the script step DTO rather than from the stored result.
				if(typeId.equalsIgnoreCase(IManualExecutionScript.VARIABLE_ELEMENT_TYPE)) {
					copyFromScript = true;
				}
				if(copyFromScript) {
					stepDto.setContent(manualStepDto.getContent());
					stepDto.setElementType(manualStepDto.getElementType());
					stepDto.setExpectedResult(manualStepDto.getExpectedResult());
					stepDto.setKeywordDefaultScriptRefSnapshotItemId(manualStepDto.getKeywordDefaultScriptRefSnapshotItemId());
					stepDto.setKeywordItemId(manualStepDto.getKeywordItemId());
					stepDto.setKeywordScriptRefSnapshotItemId(manualStepDto.getKeywordScriptRefSnapshotItemId());
					stepDto.setKeywordStateId(manualStepDto.getKeywordStateId());
					stepDto.setSummary(manualStepDto.getSummary());
					stepDto.getCustomAttributes().addAll(manualStepDto.getCustomAttributes());

				}else {
					String description = CommonUtils.fromContentDeferred(contentSvc, mapContentSvc,
						executionElementResult.getDescriptionCD());
					String escpaedDescription = CommonUtils.unescape(description);
					// Only descriptions with execution-variable value spans go through the
					// rewrite. The summary is then taken from the rewritten text.
					if(escpaedDescription.contains("type=\"ExecVariableValue\"")){
						String desc = processExecutionVariablesInScript(escpaedDescription, stepDto, rSvc);
						stepDto.setContent(desc);
						stepDto.setSummary(removeHtmlFronString(desc));
					}else {
						stepDto.setContent(description);
						stepDto.setSummary(removeHtmlFronString(escpaedDescription));
					}
					
					String expectedResult = CommonUtils.fromContentDeferred(contentSvc, mapContentSvc,
						executionElementResult.getExpectedResultCD());
					String escpaedExpectedResult = CommonUtils.unEscapeUnicode(expectedResult);
					
					// The expected result is set only when stored content exists.
					if (expectedResult != null) {
						if(escpaedExpectedResult.contains("type=\"ExecVariableValue\"")) {
							String exptResult = processExecutionVariablesInScript(escpaedExpectedResult, stepDto, rSvc);
							stepDto.setExpectedResult(exptResult);
						}else {
							stepDto.setExpectedResult(expectedResult);
						}
					}
					updateCustomATtributeInStepDto(executionElementResult, stepDto, rSvc);	
				}
			} else {
				String description = CommonUtils.fromContentDeferred(contentSvc, mapContentSvc,
					executionElementResult.getDescriptionCD());
				String escpaedDescription = CommonUtils.unescape(description);
				if(escpaedDescription.contains("type=\"ExecVariableValue\"")){
					String desc = processExecutionVariablesInScript(escpaedDescription, stepDto, rSvc);
					stepDto.setContent(desc);
					// In this branch the summary is built from the unescaped original text, not
					// from the rewritten button markup.
					stepDto.setSummary(removeHtmlFronString(escpaedDescription));
				}else {
					stepDto.setContent(description);
					stepDto.setSummary(removeHtmlFronString(escpaedDescription));
				}
				
				String expectedResult = CommonUtils.fromContentDeferred(contentSvc, mapContentSvc,
					executionElementResult.getExpectedResultCD());
				String escpaedExpectedResult = CommonUtils.unEscapeUnicode(expectedResult);
				if (expectedResult != null) {
					if(escpaedExpectedResult.contains("type=\"ExecVariableValue\"")) {
						String exptResult = processExecutionVariablesInScript(escpaedExpectedResult, stepDto, rSvc);
						stepDto.setExpectedResult(exptResult);
					}else {
						stepDto.setExpectedResult(expectedResult);
					}
				}

				updateCustomATtributeInStepDto(executionElementResult, stepDto, rSvc);
				// A step that still references a script step not found in the map has been removed
				// from the script since the result was recorded.
				if (executionElementResult.getScriptStep() != null) {
					stepDto.setIsDeletedFromScript(true);
				}
			}

			dto.getElements().add(stepDto);
		}

		return dto;
	}

	/**
	 * Copies the three kinds of custom attributes into the step DTO: plain attributes, enumerated
	 * values (by name) and rich-text values. Each kind may be null and is then skipped.
	 */
	private void updateCustomATtributeInStepDto(IExecutionElementResult executionElementResult,
			ExecutionElementDTO stepDto, IRepositoryItemService rSvc) throws TeamRepositoryException {
		List<ICustomAttributeHandle> customAttributes = executionElementResult.getCustomAttributes();
		if (customAttributes != null) {
			for (ICustomAttributeHandle attr : customAttributes) {
				ICustomAttribute attribute = (ICustomAttribute) rSvc.fetchItem(attr, null);
				CustomAttributeValueDTO custdto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
						.createCustomAttributeValueDTO();
				custdto.setItemId(attr.getItemId().getUuidValue());
				Object value = getCustomAttributeValue(executionElementResult, attribute);
				
				// A null value still adds a DTO, carrying only the attribute id.
				if (value != null) {
					if (value instanceof Timestamp)
					{
						// Dates are sent as milliseconds
						custdto.setValue(String.valueOf(((Timestamp) value).getTime()));
					} else {
						custdto.setValue(value.toString());
					}
				}

				stepDto.getCustomAttributes().add(custdto);
			}
		}

		List<ICustomAttributeValueHandle> values = executionElementResult.getEnumeratedCustomAttributeValues();
		if (values != null) {
			for (ICustomAttributeValueHandle valueH : values) {
				ICustomAttributeValue value = (ICustomAttributeValue) rSvc.fetchItem(valueH, null);
				CustomAttributeValueDTO custdto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
						.createCustomAttributeValueDTO();
				custdto.setItemId(value.getCustomAttribute().getItemId().getUuidValue());
				custdto.setValue(value.getName());
				stepDto.getCustomAttributes().add(custdto);
			}
		}

		List<IRichTextCustomAttributeValue> rtValues = executionElementResult.getRichTextCustomAttributeValues();
		if (rtValues != null) {
			for (IRichTextCustomAttributeValue value : rtValues) {
				CustomAttributeValueDTO custdto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
						.createCustomAttributeValueDTO();
				custdto.setItemId(value.getCustomAttribute().getItemId().getUuidValue());
				custdto.setValue(fromIContent(value.getValue()));
				stepDto.getCustomAttributes().add(custdto);
			}
		}
	}
	/**
	 * Rewrites each execution-variable span in the text into a disabled HTML button labelled with
	 * the id or the resolved name. The surrounding text is kept in order.
	 */
	private String processExecutionVariablesInScript(String escpaedDescription, ManualStepFromStepResultDTO stepDto, IRepositoryItemService rSvc)
			throws TeamRepositoryException {
		// Precondition: callers pass text that contains a "<span". If none is found, indexOf gives
		// -1 and substring(0, -1) throws.
		int startIndex = escpaedDescription.indexOf("<span");
		StringBuilder newDesc = new StringBuilder(escpaedDescription.substring(0, startIndex));
		String nextDesc = escpaedDescription.substring(startIndex+5);
		// The loop keeps going while a further "<span" is found at index 2 or later. A span at
		// index 0 or 1 in the remaining text ends the loop without converting it.
		while(startIndex > 1) {
			newDesc = newDesc.append("<button class=\"executionVariable \" disabled=\"true\"");
			int varIndex = nextDesc.indexOf("name=\"ExecVariable\"");
			String id = null;
			if(varIndex == -1 ) {
				varIndex = nextDesc.indexOf("name=\"ExecVariableValue\"");
				// Here varIndex is the position of name="ExecVariableValue". The output keeps the
				// span's attributes up to and including that name on the new button.
				newDesc = newDesc.append(nextDesc.substring(0, varIndex+"name=\"ExecVariableValue\"".length()));
				id = nextDesc.substring(nextDesc.indexOf("id=\"")+4, nextDesc.indexOf("\" name=\"ExecVariableValue\""));
				// The text is cut forward by the length of the quote-prefixed name, which is one
				// character longer than the name just copied. So one extra character after the
				// name is skipped.
				nextDesc = nextDesc.substring(varIndex + "\" name=\"ExecVariableValue\"".length());
			}else {
				newDesc = newDesc.append(nextDesc.substring(0, varIndex+"name=\"ExecVariable\"".length()));
				// The id is the text between the first id=" and the quote that comes just before
				// the name attribute. This assumes id comes before name within the span.
				id = nextDesc.substring(nextDesc.indexOf("id=\"")+4, nextDesc.indexOf("\" name=\"ExecVariable\""));
				nextDesc = nextDesc.substring(varIndex + "name=\"ExecVariable\"".length());
			}
			
			// Ids without the project-variable markers are printed as they stand. Marked ids are
			// resolved to the repository name of the variable or value, and the button gets a
			// different background colour.
			if(id.indexOf("StartProjectExecutionVariable_") == -1) {
				newDesc = newDesc.append(" style=\"border:solid thin #D8D8D8;background:#EEFFFF;font-size:10pt;font-family:monospace;margin:0 0.5em;\" type=\"button\">");
				newDesc = newDesc.append(id);
			}else {
				newDesc = newDesc.append(" style=\"border:solid thin #D8D8D8;background:#DFD5EA;font-size:10pt;font-family:monospace;margin:0 0.5em;\" type=\"button\">");
				String variableItemId = 
						id.substring("StartProjectExecutionVariable_".length(), id.indexOf("_EndProjectExecutionVariable"));
				int index = id.indexOf("StartProjectExecutionVariableValue_");
				// When a value marker is also present, the value's name is shown instead of the
				// variable's name.
				if(index > -1) {
					String variableValueItemId = 
							id.substring(index+"StartProjectExecutionVariableValue_".length(), id.indexOf("_EndProjectExecutionVariableValue"));
					IExecutionVariableValueHandle valueH = (IExecutionVariableValueHandle) IExecutionVariableValue.ITEM_TYPE.createItemHandle(
							UUID.valueOf(variableValueItemId), null);
					IExecutionVariableValue value = (IExecutionVariableValue) rSvc.fetchItem(valueH, null);
					newDesc = newDesc.append(value.getName());
				}
				else{
					IExecutionVariableHandle variableHandle = (IExecutionVariableHandle) IExecutionVariable.ITEM_TYPE.
							createItemHandle(UUID.valueOf(variableItemId), null);
					IExecutionVariable variable = (IExecutionVariable) rSvc.fetchItem(variableHandle, null);
					newDesc = newDesc.append(variable.getName());
				}
			}
			newDesc = newDesc.append("</button>");
			int endTagIndex = nextDesc.indexOf("</span>");
			// Everything up to and including the first "</span>" after the name is dropped,
			// because the button replaces the whole span.
			nextDesc = nextDesc.substring(endTagIndex+"</span>".length());
			startIndex = nextDesc.indexOf("<span");
			if(startIndex > -1) {
				newDesc = newDesc.append(nextDesc.substring(0, startIndex));
				nextDesc = nextDesc.substring(startIndex+5);
			}else {
				// If no further span remains, the rest of the text is appended once. startIndex is
				// then -1, so the loop ends.
				newDesc = newDesc.append(nextDesc.substring(0, nextDesc.length()));
			}
		}
		return newDesc.toString();
	}
	/**
	 * Turns HTML into a plain-text summary of at most 50 characters. For example, a 60-character
	 * text whose last space within the first 50 is at index 44 becomes its first 44 characters.
	 */
	private String removeHtmlFronString(String escapedStrContent) throws TeamRepositoryException {
		PlainTextHandler textHandler = new PlainTextHandler();
		HTML2TextReader.parse(XMLString.createFromXMLText(escapedStrContent), textHandler);

		String plainText = textHandler.getText().trim();

		// Empty text becomes a non-breaking space, long text is cut at the last space within 50 characters
		if (plainText.length() == 0) {
			// An empty summary becomes a non-breaking space entity rather than an empty string.
			plainText = "&nbsp;"; //$NON-NLS-1$
		} else if (plainText.length() > 50) {
			plainText = plainText.substring(0, 50);
			int indexOfLastSpace = plainText.lastIndexOf(" "); //$NON-NLS-1$
			// With no space in the first 50 characters, the text is simply cut at 50.
			if (indexOfLastSpace > -1) {
				plainText = plainText.substring(0, indexOfLastSpace);
			}
		}
		return plainText;
	}

    /**
     * Create or update an execution element from the JSON input.
     * 
     * @param rSvc
     * @param asJSON
     * @return the element created or updated
     * @throws TeamRepositoryException 
     */
    private IExecutionElementResult fromJSONObject(final IRepositoryItemService rSvc, final JSONObject asJSON, boolean saveElement, IExecutionResult executionResult) throws TeamRepositoryException {
        // Find the project area needed to process the custom attributes
        IProcessAreaHandle processAreaHandle = (IProcessAreaHandle)executionResult.getProcessArea();
        IProjectAreaHandle projectArea = ((IProcessArea)rSvc.fetchItem(processAreaHandle, null)).getProjectArea();
            
        String result = (String)asJSON.get("result");
        String startTime = null;
        if (asJSON.get("startTime") != null) {
            startTime = asJSON.get("startTime").toString();
        }
        String endTime = null;
        if (asJSON.get("endTime") != null) {
            endTime = asJSON.get("endTime").toString();
        }
        String actualResult = (String)asJSON.get("actualResult");
        String expectedResult = (String)asJSON.get("expectedResult");
        String description = (String)asJSON.get("description");
        String comment = (String)asJSON.get("comment");
        
        String compare = (String)asJSON.get("compare");
        String stepType = (String)asJSON.get("stepType");
        
        JSONArray customAttributesArray = (JSONArray)asJSON.get("customAttributes");
        String customAttributes = null;
        // Custom attributes are passed on as their JSON text. They are applied only when the
        // result has a versioned script whose script is manual, and are silently dropped
        // otherwise.
        if (customAttributesArray != null) customAttributes = customAttributesArray.toString();
        
        String keyworsStepType = null;
        if(asJSON.get("keywordStepType") != null){
        	keyworsStepType =  asJSON.get("keywordStepType").toString();
        }
        
        // A result is required unless the JSON marks the step as a keyword step. This check uses
        // the incoming "stepType", not the stored one.
        if ((result == null || result.length() == 0) && 
        		!(IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(stepType))) {
        	throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[] {"result"}));
        }
        if (startTime == null || startTime.length() == 0) {
            startTime = "0";
        }            
        if (endTime == null || endTime.length() == 0) {
            endTime = "0";
        }            
        
        String elementId = (String)asJSON.get("elementID");
        IExecutionElementResult element = null;
        IExecutionElementResultHandle existingElementH = null;
        
        // An elementID that is not a valid UUID is ignored, and a new element is created below.
        // Errors from fetching a well-formed id are not caught and propagate.
        if (elementId != null) {
            try {
                existingElementH = (IExecutionElementResultHandle)IExecutionElementResult.ITEM_TYPE.createItemHandle(UUID.valueOf(elementId), null);
                element = (IExecutionElementResult) rSvc.fetchItem(existingElementH, null).getWorkingCopy();
            } catch (IllegalArgumentException e) {
                 //Ignore this means the element id is wrong
            }
        }

        if (element == null) {
            element = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
        }
        
        // An unrecognised or missing result id resolves to null, and the element keeps whatever
        // result it already had.
        IExecutionResultStateService.DefaultExecutionState resolvedType = IExecutionResultStateService.DefaultExecutionState.getStateById(result);
        if(resolvedType != null) element.setResult(resolvedType.getId());
        // Missing or empty times default to "0". Any other non-numeric text fails here with a
        // NumberFormatException rather than a TeamRepositoryException.
        element.setStartTime(new Long(startTime));
        
        element.setEndTime(new Long(endTime));
        
        if (expectedResult != null) {
        	if (RestUtils.isParameterSet(expectedResult)) {
        		element.setExpectedResultCD(createContentDeferred(expectedResult, "application/xhtml+xml"));
        	} else {
        		element.setExpectedResultCD(null);
        	}
        }
        
        // This reads the step type already stored on the element, before the JSON "stepType" is
        // applied further down, so a new element counts as a keyword step here only if its stored
        // step type is already the keyword type.
        boolean isKeywordStep = IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(element.getStepType());
        
        if (actualResult != null) {
        	
			// With the global flag on, an actual result that is present but blank is rejected,
			// except for keyword steps and results containing a remote script.
			if(IS_ACTUALSTEPRESULT_MUST == true && !isResultContainRemoteScript(executionResult) && !RestUtils.isParameterSet(actualResult) && !isKeywordStep) {
				throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[] { "" }));
			}
        	
        	if (RestUtils.isParameterSet(actualResult)) {
				// The text is unescaped first and then Unicode-unescaped, in that order, before it
				// is stored.
				String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(actualResult));
        		element.setActualResultCD(createContentDeferred(unescapedActualResult, "application/xhtml+xml"));
        	} else {
        		element.setActualResultCD(null);
        	}
        } else if (IS_ACTUALSTEPRESULT_MUST == true && !isResultContainRemoteScript(executionResult) && element.isNewItem() && !isKeywordStep) {
			// With the flag on, a new non-keyword element must bring an actual result. Existing
			// elements may omit it and keep their stored value.
			throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[] { "" }));
		}     
               
        if (description != null) {
            element.setDescriptionCD(createContentDeferred(description, "application/xhtml+xml"));
        }

        if (comment != null) {
            element.setComment2(comment);
        }
        if (compare != null) {
            element.setCompare(compare);
        }
        if (stepType != null) {
            element.setStepType(stepType);
        }
        
        
        
        if(keyworsStepType != null){
        	element.setKeywordType(KeywordStepType.get(keyworsStepType));
        }
        
        
        
        
        if (customAttributes != null) {
            IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle)executionResult.getVScript();
            if (vScriptHandle != null) {
                IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptHandle, new String[] {IVersionedExecutionScript.EXECUTION_SCRIPT_PROPERTY});
                IExecutionScript script = (IExecutionScript)rSvc.fetchItem(vScript.getExecutionScript(), null);
                if (script instanceof IManualExecutionScript) {
                    IManualExecutionScriptService manualScriptSvc  = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
                    // These required attributes come from the manual script and are handed to the
                    // custom attribute processing below.
                    List<ICustomAttribute> requiredAttributes = PlanningRestUtil.getRequiredCustomAttributeForManualStep((IManualExecutionScript) script, rSvc, manualScriptSvc);
                            
                    PlanningRestUtil.processExtendedCustomAttributes(element, customAttributes, rSvc, (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class),
                            (IContentService) getService(IContentService.class), (IMappingContentService) getService(IMappingContentService.class),
                            (ICustomAttributeRestService) getService(ICustomAttributeRestService.class), projectArea, requiredAttributes);
                }
            }
        }
        
        // Attachment handles are appended to the element's existing lists, so ids already present
        // can appear twice.
        extractAttachmentsfromJsonArray((JSONArray)asJSON.get("stepAttachments"),element.getStepAttachments());
        extractAttachmentsfromJsonArray((JSONArray)asJSON.get("attachments"),element.getAttachments());
        if (saveElement) {
            // This first save happens before the link target is built from the element's handle at
            // 207, so moved links point at the saved item.
            element = (IExecutionElementResult) ((IExecutionElementResult) TransactionUtils.saveItem(rSvc, element)).getWorkingCopy();
            // An archived result reports its elements as deleted rather than modified to the TRS
            // event service.
            if (executionResult.isArchived()) {
                ((ITrsEventService)getService(ITrsEventService.class)).createItemDeletedEvent(element, executionResult.getProcessArea());
            } else {
                ((ITrsEventService)getService(ITrsEventService.class)).createItemModifiedEvent(element, executionResult.getProcessArea());
            }
        }

        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
        IReferenceFactory factory = linkServiceLibrary.referenceFactory();
        IItemReference target = factory.createReferenceToItem(element.getItemHandle());
        String internalId = (String)asJSON.get("internalId");

        IExecutionElementResultHandle previousElementH = null;
        if (internalId != null) {
            // internalId names the previous element whose defect and test item links may be moved
            // here. If it is absent, the handle stays null and is still passed to findLinks.
            previousElementH = (IExecutionElementResultHandle)IExecutionElementResult.ITEM_TYPE.createItemHandle(UUID.valueOf(internalId), null);
        }
        JSONArray properties = (JSONArray) asJSON.get("properties");
        // The stored properties are replaced only when a non-empty array is sent. A missing or
        // empty array leaves the existing properties unchanged.
        if (properties != null && properties.size() > 0) {
            List<IPropertyEntry> propertyMap = element.getProperties();
            // Any invalid entry later in the array throws after this clear, so a partially rebuilt
            // list is never saved by this call.
            propertyMap.clear();
            for (int i=0; i < properties.size(); i++) {
                String name = (String)((JSONObject)properties.get(i)).get("propertyName");
                String value = (String)((JSONObject)properties.get(i)).get("propertyValue");
                String pType = (String)((JSONObject)properties.get(i)).get("propertyType");
                if (name == null || name.length() == 0) {
                    throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[] {"propertyName"}));
                }
                if (value == null || value.length() == 0) {
                    throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[] {"propertyValue"}));
                }
                // Defect and test item view properties are never stored as property entries. They
                // only move the matching link from the previous element to this one.
                if (pType != null && (pType.equals("rtcdefectView") || pType.equals("rtctestitemView"))) {
                    // Move the defect or test item link whose source URI matches the property value
                    // from the previous element to this element.
                    Collection<ILink> prevLinks;
                    if (pType.equals("rtcdefectView")) {
                        prevLinks = getExecutionResultService().findLinks(previousElementH, LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
                    } else {
                        prevLinks = getExecutionResultService().findLinks(previousElementH, LinkEndpoints.LINK_TYPE_TESTITEM_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
                    }
                    for (ILink link : prevLinks) {
                        IReference sourceReference = link.getSourceRef();
                        IURIReference workItemUri = null;
                        if (sourceReference != null && sourceReference.isURIReference()) {
                            workItemUri = (IURIReference)sourceReference;
                            // The link matches when its source URI string equals the property
                            // value exactly.
                            if (workItemUri != null && value != null && workItemUri.getURI().toString().equals(value)) {
                                // Re-create the link and destroy the old link
                                ILink newLink = null;
                                if (pType.equals("rtcdefectView")) {
                                    newLink = linkServiceLibrary.createLink("com.ibm.rqm.execution.linktype.defect.relatedToExecutionElementResult", sourceReference, target);
                                } else {
                                    newLink = linkServiceLibrary.createLink("com.ibm.rqm.execution.linktype.testitem.relatedToExecutionElementResult", sourceReference, target);
                                }
                                // The new link is saved before the old one is deleted.
                                linkService.saveAuditableLinkInTxn(newLink);
                                linkServiceLibrary.deleteLink(link);
                                break; // Only the first matching link is moved.
                            }
                        }
                    }
                } else {
                    IPropertyEntry propertyEntry = (IPropertyEntry)IPropertyEntry.HELPER_TYPE.createHelper();
                    propertyEntry.setKey(name);
                    propertyEntry.setValue(value);
                    propertyEntry.setPropertyType(pType);
                    propertyMap.add(propertyEntry);
                }
            }
        }
        // Save again so that the properties set above are persisted.
        if (saveElement) {
            // This second save persists the property and link changes made after the first save.
            // It repeats the same TRS event choice.
            element = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, element);
            if (executionResult.isArchived()) {
                ((ITrsEventService)getService(ITrsEventService.class)).createItemDeletedEvent(element, executionResult.getProcessArea());
            } else {
                ((ITrsEventService)getService(ITrsEventService.class)).createItemModifiedEvent(element, executionResult.getProcessArea());
            }
        }
        return element;
    }
    
    /**
     * Null entries, blank ids and ids that are not valid UUIDs are skipped. Any non-string entry
     * fails on the cast.
     */
    private void extractAttachmentsfromJsonArray(JSONArray jsonStepAttachments, List<IAttachmentHandle> attachmentList) {
        if (jsonStepAttachments != null) {
            for (Object jsonObject: jsonStepAttachments) {
                if (jsonObject == null) 
                    continue;
                String attachItemId = (String)jsonObject;
                if (!RestUtils.isParameterSet(attachItemId))
                    continue;
                try {
                    IAttachmentHandle attachH = (IAttachmentHandle)IAttachment.ITEM_TYPE.createItemHandle(UUID.valueOf(attachItemId), null);
                    attachmentList.add(attachH);
                } catch (IllegalArgumentException e) {
                    // The attachment item id is not a valid UUID; log it and skip it.
                    log.warn(Messages.getClientString("ExecutionResultRestService.29", new Object[] {attachItemId}), e);
                }
            }
        }
    }

    /**
     * Create or update all the execution elements represented in the JSON.
     * 
     * @param rSvc
     * @param jsonString
     *            the string representation of the JSON to create/update
     */
    private IExecutionElementResult[] fromJSONString(final IRepositoryItemService rSvc, final String jsonString, boolean saveElements, IExecutionResult executionResult) throws TeamRepositoryException {
        JSONArray jsArray = JSONUtil.toJSONArray(jsonString);
        List<IExecutionElementResult> elements = new ArrayList<IExecutionElementResult>();
        // Elements are processed in array order, and the returned array keeps that order. An
        // exception on one element stops the elements after it.
        for (ListIterator<JSONObject> jsIt = jsArray.listIterator(); jsIt.hasNext();) {
            elements.add(fromJSONObject(rSvc, jsIt.next(), saveElements, executionResult));
        }
        return elements.toArray(new IExecutionElementResult[elements.size()]);
    }
    
    /**
     * Create a property entry object from the JSON input.
     * 
     * @param asJSON
     * @return the object created
     * @throws TeamRepositoryException 
     */
    private IPropertyEntry fromJSONPropObject(final JSONObject asJSON) throws TeamRepositoryException {
        // Try both propertyName and key for the key/name
        String name = asJSON.get("propertyName") != null? asJSON.get("propertyName").toString() : null;
        // When "propertyName" is absent, "key" is read instead, and a missing "key" fails on
        // toString.
        if (name == null) {
            name = asJSON.get("key").toString();
        }
        // Try both propertyValue and value for the value
        String value = asJSON.get("propertyValue") != null? asJSON.get("propertyValue").toString() : null;
        // When "propertyValue" is absent, "value" is read instead in the same way.
        if (value == null) {
            value = asJSON.get("value").toString();
        }
        // Read the property type
        String type = asJSON.get("propertyType") != null? asJSON.get("propertyType").toString() : null;                
        if (type == null) {
            type = asJSON.get("propertyType") != null? asJSON.get("propertyType").toString() : null;                
        }
        // An empty name or value is rejected. The type may stay null.
        if (name == null || name.length() == 0) {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[] {"propertyName"}));
        }
            
        if (value == null || value.length() == 0) {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[] {"propertyValue"}));
        }
        IPropertyEntry propertyEntry = (IPropertyEntry)IPropertyEntry.HELPER_TYPE.createHelper();
        propertyEntry.setKey(name);
        propertyEntry.setValue(value);
        propertyEntry.setPropertyType(type);
        return propertyEntry;
    }

    /**
     * Create the property entries represented in the JSON.
     * 
     * @param jsonString
     *            the string representation of the JSON array of properties
     */
    private List<IPropertyEntry> fromJSONStringToProperties(final String jsonString) throws TeamRepositoryException {
        // Each array element must be a JSON object. The result keeps the array's order.
        JSONArray jsArray = JSONUtil.toJSONArray(jsonString);
            List<IPropertyEntry> props = new ArrayList<IPropertyEntry>();            
            for (ListIterator<JSONObject> jsIt = jsArray.listIterator(); jsIt.hasNext();) {
                IPropertyEntry prop = fromJSONPropObject(jsIt.next());
                props.add(prop);
            }
        return props;
    }
	@Override
	public int postArchiveER(final IExecutionResultRestService.ParamsArchive params) throws TeamRepositoryException {
		final IRepositoryItemService rSvc = getItemService();
		final IQualityManagerConfigurationExecutionService qualityManagerConfigurationExecutionService = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
		final IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		final IProcessArea processArea = (IProcessArea) rSvc.fetchItem(processAreaHandle, new String[]{
				ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()
		});
		final IProjectAreaHandle projectArea = processArea.getProjectArea();
		// The built-in admin skips both the permission assertion and the process advice run during
		// archiving.
		final boolean isInternalAdmin = Contributor.ADMIN_UUID.equals(getAuthenticatedContributor().getItemId());

		if (log.isDebugEnabled()) {
			// get the currently active configuration and component
			UUID configurationUuid = null;
			UUID componentUuid = null;
			final IConfigurationHandle configurationHandle = qualityManagerConfigurationExecutionService.getActiveConfiguration();
			if (configurationHandle != null) {
				configurationUuid = configurationHandle.getItemId();
				try {
					// get the component from the active configuration
					final IConfiguration configuration = (IConfiguration) rSvc.fetchItem(configurationHandle,
							IRepositoryItemService.COMPLETE);
					final IComponentHandle componentHandle = configuration.getComponent();
					if (componentHandle != null) {
						componentUuid = componentHandle.getItemId();
					}
				} catch (TeamRepositoryException e) {
					// skip
				}
			}

			// note: this can be fairly expensive, use the log level plus
			// "isDebugEnabled" wrapping
			log.debug(new StringBuilder().append(params.archive ? "Archiving" : "Unarchiving")
					.append(" the following ").append(IExecutionResult.class.getName())
					.append(RestUtils.isParameterSet(params.uuids) && params.uuids.length == 1 ? "" : "s")
					.append(" in project area ").append(StringUtils.serialize(projectArea.getItemId())).append(" (")
					.append("component: ").append(StringUtils.serialize(componentUuid)).append(", ")
					.append("configuration: ").append(StringUtils.serialize(configurationUuid)).append("): ")
					.append(RestUtils.isParameterSet(params.uuid_er) && !RestUtils.isParameterSet(params.uuids)
							? new StringBuilder().append(StringUtils.serialize(params.uuid_er)).append(" (")
							.append("state: ").append(StringUtils.serialize(params.resultStateId)).append(")")
							.toString()
							: new StringBuilder().append(StringUtils.serialize(params.uuids)).append(" (")
							.append("states: ").append(StringUtils.serialize(params.stateIds)).append(")")
							.toString())
					.toString());
		}

		final IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
		if (!isInternalAdmin) {
			permSvc.assertPermissionProcessAreaHandle(processAreaHandle, "com.ibm.rqm.execution.result.save", "archive");
		}

		boolean multiple = RestUtils.isParameterSet(params.uuids);
		// A one-element array so the anonymous transaction runnables can increment the count; a
		// plain local would have to be final.
		final int[] modifiedArray = new int[1];
		int nUuids = multiple ? params.uuids.length : 1;
		IItemHandle[] handles = new IItemHandle[nUuids];
		// The uuids list takes precedence; uuid_er is used only when no uuids are given.
		if (!RestUtils.isParameterSet(params.uuid_er) || multiple) {
			// State ids are paired with uuids by index, and only when both arrays have the same
			// length; otherwise every handle is built without a state id.
			final boolean hasStateIds = params.stateIds != null && params.stateIds.length == params.uuids.length;
			for (int i = 0; i < nUuids; i++) {
				String uuid = params.uuids[i];
				String stateId = hasStateIds ? params.stateIds[i] : null;
				handles[i] = getItemHandle(IExecutionResult.ITEM_TYPE, uuid, stateId);
			}
		} else {
			String uuid = params.uuid_er;
			String stateId = params.resultStateId;
			handles[0] = getItemHandle(IExecutionResult.ITEM_TYPE, uuid, stateId);
		}

		final IProjectAreaHandle projectAreaHandle = ProcessAreaRepository.make(rSvc).readProjectAreaProperty(
				processAreaHandle);
		final IExecutionResultService erSvc = getExecutionResultService();
		final ITestcaseExecutionRecordService ewiService = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
		final ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
		final ITrsEventService trsEventService = (ITrsEventService) getService(ITrsEventService.class);

		// Each fetched result is processed in its own transaction, so a failure on one item stops
		// the loop but leaves earlier items committed.
		IItem[] items = fetchItemsBulk(handles);
		for (int i = 0; i < items.length; i++) {
			final IItem item = items[i];
			transactionService.runInTransaction(false, new ITransactionRunnable<IExecutionResult>() {
				@Override
				public IExecutionResult run() throws TeamRepositoryException {
					IExecutionResult tcr = (IExecutionResult) item;
					// make sure the item belongs to the project area
					IProcessArea erProcessArea = (IProcessArea) getItemService().fetchItem(tcr.getProcessArea(),
							new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
					// Rejects any result whose project area differs from the one in the request,
					// even though the permission check was done on the request's process context.
					if (!erProcessArea.getProjectArea().getItemId().getUuidValue().equals(params.projectArea)) {
						throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_6"));
					}

					if (params.archive != tcr.isArchived()) {
						// Only results whose archived flag will change are lock-checked and
						// counted; the count rises before the save, so a later exception still
						// leaves it incremented within this call.
						AutoLockUtil.assertItemNotLocked(tcr, rSvc);

						modifiedArray[0]++;

						IExecutionResult er = (IExecutionResult) tcr.getWorkingCopy();
						TestArtifactCommon.resolveReviewWorkItem(ExecutionResultRestService.this, er,
								"com.ibm.rqm.process.linktype.testcaseResultApproval");

						if (params.archive) {
							// transition artifact to valid state
							SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
							// An archived result must carry a valid workflow state; an unknown
							// state falls back to the workflow's initial state.
							String state = er.getWorkflowState();
							IProjectAreaHandle projectAreaHandle = erProcessArea.getProjectArea();
							if (!((IWorkflowService) getService(IWorkflowService.class)).isValidState(
									projectAreaHandle, IWorkflowService.WorkflowType.TESTCASERESULT.name(), state)) {
								StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class))
										.getInitialStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTCASERESULT.name());
								state = stateInfo.getId();
							}
							saveParams.addAttribute("state", state);
							saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTCASERESULT.name());

							IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class))
									.getServerProcess(erProcessArea);
							final List<String> actions = new ArrayList<String>();
							actions.add("archive");
							try {
								if (!isInternalAdmin) {
									// The operation itself does nothing; it is run only so that
									// process advisors can veto the archive action.
									serverProcess.adviseAndExecute(new AdvisableOperation(
											"com.ibm.rqm.execution.result.save", saveParams,
											erProcessArea) {
										public IOperationReport run(IBehaviorConfiguration configuration,
												IProgressMonitor monitor) throws TeamRepositoryException {
											return null;
										}

										public String[] getActions() throws TeamRepositoryException {
											return actions.toArray(new String[actions.size()]);
										}
									});
								}
							} catch (TeamOperationCanceledException e) {
								// A veto surfaces as a canceled operation; its report is turned
								// into a readable message.
								IOperationReport report = e.getReport();
								String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
								throw new TeamRepositoryException(message, e);
							}
						}

						er.setArchived(params.archive);

						try {
							// Change the execution state to Inconclusive, if the State is In Progress when archiving.
							// Only those within an execution request.
							if (params.archive && er.getState() != null) {
								IExecutionResultState state = (IExecutionResultState) getItemService().fetchItem(
										er.getState(), IRepositoryItemService.COMPLETE);
								if (state != null
										&& IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(state.getId())) {
									IProcessArea stateProcessArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class))
											.fetchItem(er.getProcessArea(), new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
									IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class))
											.findExecutionRequestByTerResult(stateProcessArea.getProjectArea(), er);
									if (request != null) {
										// cancel the execution requests
										// related to this result
										ITestcaseExecutionRecordRestService.ParametersCancelExecution cancelParams = new ITestcaseExecutionRecordRestService.ParametersCancelExecution();
										UUID processAreaItemId = stateProcessArea.getItemId();
										if (ProcessUtil.isTeamArea(rSvc, processAreaItemId)) {
											cancelParams.teamArea = processAreaItemId
													.getUuidValue();
										}
										cancelParams.projectArea = stateProcessArea
												.getProjectArea().getItemId().getUuidValue();
										cancelParams.resultItemId = er.getItemId();
										// The result's state is set here instead, so the cancel
										// call must not update it as well.
										cancelParams.updateResultState = false;
										int updatedRequests = postCancelExecution(cancelParams);
										if (updatedRequests > 0) {
											// Change the state
											IExecutionResultState inconclusiveResultState = ((IExecutionResultStateService) ExecutionResultRestService.this
													.getService(IExecutionResultStateService.class)).findStateById(IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE
													.getId(), projectArea);
											er.setState(inconclusiveResultState);
										}
									}
								}
							}

							IItemHandle erSavedHandle = null;
							final IBuildRecordHandle buildRecH = er.getBuildRecord();
							boolean needToSetCurrentForBuildRecord = false;
							if (buildRecH != null) {
								// Archiving the current-for-build result clears its flag here;
								// another result is promoted after the save.
								if (params.archive && er.isCurrentForBuild()) {
									er.setCurrentForBuild(false);
									needToSetCurrentForBuildRecord = true;
								}
								// The bucket lock key joins the execution record uuid with the
								// build record uuid, so saves for the same record and build are
								// serialized.
								String bucketLockString = new StringBuilder().append(er.getExecutionRecord().getItemId().getUuidValue())
										.append(buildRecH.getItemId().getUuidValue()).toString();
								erSavedHandle = (IItemHandle) ((IBucketLockService) getService(IBucketLockService.class)).runInTransactionS(
										new ITransactionRunnable<IExecutionResultHandle>() {
											@Override
											public IExecutionResultHandle run() throws TeamRepositoryException {
												// Inside the lock only unarchiving does work: it
												// decides whether the restored result should become
												// current for its build again.
												if (!params.archive) {
													List<IItem> currentResults = ((IExecutionResultService) getService(IExecutionResultService.class)).getExecutionResultsByBuildRecordAndTCEROrderByEndTime(
															projectArea,
															(ITestcaseExecutionRecordHandle) er.getExecutionRecord(),
															buildRecH, er, true, true, false, Integer.MAX_VALUE);
													IExecutionResult currentResult = null;
													if (currentResults != null
															&& currentResults.size() > 0) {
														currentResult = (IExecutionResult) currentResults
																.get(0);
													}
													boolean isCurrentForBuildRequiredToSet = ExecutionRestServiceUtil
															.shouldChangeCurrentResult(er,
																	currentResult);
													if (isCurrentForBuildRequiredToSet) {
														er.setCurrentForBuild(true);
														// clear the current-for-build flag on the other results
														for (IItem executionResult : currentResults) {
															IExecutionResult currentForBuild = (IExecutionResult) executionResult
																	.getWorkingCopy();
															currentForBuild.setCurrentForBuild(false);
															TransactionUtils.saveItem(rSvc, currentForBuild);
	
															if (currentForBuild.isArchived()) {
																trsEventService.createItemDeletedEvent(
																		currentForBuild, processArea);
															} else {
																trsEventService.createItemModifiedEvent(
																		currentForBuild, processArea);
															}
														}
														// A non-null return here means the result was
														// already saved, so the save below is skipped.
														return (IExecutionResult) rSvc.saveItemInTxn(er);
													}
												}
	
												return null;
											}
										},
										projectAreaHandle,
										IExecutionResult.ITEM_TYPE.getName(),
										bucketLockString);
							}

							// Covers archiving, results without a build record, and unarchived
							// results that do not become current.
							if (erSavedHandle == null) {
								erSavedHandle = rSvc.saveItemInTxn(er);
							}

							// Runs after the save so the archived result is no longer a candidate
							// when a new current-for-build result is chosen.
							if (needToSetCurrentForBuildRecord) {
								((IExecutionResultService) getService(IExecutionResultService.class))
										.findAndUpdateCurrentForBuildAndTCER(
												(ITestcaseExecutionRecordHandle) er.getExecutionRecord(),
												buildRecH, er);
							}

							if (params.archive) {
								((IAuditEventService) getService(IAuditEventService.class)).createItemArchivedEvent(
										erSavedHandle, er.getName());
								IProcessAreaHandle processAreaHandle =  er.getProcessArea();
								trsEventService.createItemArchivedEvent(erSavedHandle, processAreaHandle);
								erSvc.createStepResultsEvent(er, true);
							}

							// get the execution record whose current result is this result
							ITestcaseExecutionRecord ewi = ewiService.findExecutionWorkitemsWithCurrentResult(er,
									true, projectArea);
							if (ewi != null) {
								// If this result was the execution record's current result, the
								// next latest result takes its place.
								IExecutionResult erLatest = erSvc.findNextLatestResultInTER(ewi, er, projectArea);
								IOptionRestService optSvc = (IOptionRestService) ExecutionResultRestService.this
										.getService(IOptionRestService.class);
								if (erLatest != null) {
									// point the execution record to the next latest result
									ewi = ((ITestcaseExecutionRecord) ewi.getWorkingCopy());
									ewi.setCurrentResult(erLatest);
									if (ExecutionRestServiceUtil.isAutomaticallyCalculateTimeSpentAfterTCERExecution(
											projectArea.getItemId(), optSvc)) {
										ewi.setTimeSpent(ExecutionRestServiceUtil.calculateTimeSpent(erLatest, rSvc));
									}
									ewiService.saveEWI(ewi);
								} else {
									if (ewi.getCurrentResult((IRepositoryItemService) ExecutionResultRestService.this
											.getService(IRepositoryItemService.class)) != null) {
										// no other result left, clear the current result
										ewi = ((ITestcaseExecutionRecord) ewi.getWorkingCopy());
										ewi.setCurrentResult(null);
										if (ExecutionRestServiceUtil
												.isAutomaticallyCalculateTimeSpentAfterTCERExecution(
														projectArea.getItemId(), optSvc)) {
											// With no result left, -1 is stored as the time spent
											// when automatic calculation is on.
											ewi.setTimeSpent(-1L);
										}
										ewiService.saveEWI(ewi);
									}
								}
							}
						} catch (StaleDataException e) {
							// A concurrent modification during save is reported through the shared
							// stale-data handling.
							processAndThrowStaleDataException(er, e);
						}
					}
					return null;
				}
			});
		}

		return modifiedArray[0];
	}

	/**
	 * Throws a {@link TeamRepositoryException} caused by a {@link LockException} if the
	 * {@link IExecutionResult} is locked, unless the target workflow state overrides the lock.
	 *
	 * @param projectArea project area to check lock on
	 * @param executionResult execution result to check lock on
	 * @param workflowStateId workflow state id for the save request
	 * @param isWorkflowStateOnlyModified flag for whether only state is being modified
	 * @throws TeamRepositoryException
	 */
	protected void assertArtifactLock(IProjectAreaHandle projectArea, IExecutionResult executionResult,
			String workflowStateId, boolean isWorkflowStateOnlyModified) throws TeamRepositoryException {
		final IWorkflowService.WorkflowType workflowType = ProcessWorkflowUtil.getWorkflowForItemType(executionResult.getItemType());

		boolean locked = getExecutionResultService().isLocked(executionResult, projectArea);

		if (locked) {
			StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class)).getStateInfo(projectArea,
					workflowType.name(), workflowStateId);
			if (stateInfo != null && isOverrideLock(isWorkflowStateOnlyModified, stateInfo.getGroupInfo().getCategory())) {
				return;
			}

			LockException le = new LockException();

			IContributorHandle lockingUser = executionResult.getModifiedBy();

			if (lockingUser != null) {
				IContributor lockedBy = (IContributor) getItemService().fetchItem(lockingUser,
						IRepositoryItemService.COMPLETE);
				throw new TeamRepositoryException(com.ibm.rqm.process.deployment.internal.Messages.getClientString(
						"Planning_ArtifactLockedBy", new Object[] { lockedBy.getName() }), le);
			} else {
				throw new TeamRepositoryException(com.ibm.rqm.process.deployment.internal.Messages.getClientString(
						"Planning_ArtifactLocked"), le);
			}
		}
	}

    /**
     * Utility method for finding attachments owned by steps (not execution results) for the given execution result working copy.
     * <p>
     * Steps have 2 types of attachments: step attachments (the "Attachments" column) and inline attachments (inside Execution Results
     * hidden in XHTML). Therefore, this method finds all of them.
     * </p>
     * 
     * @param rSvc the repository item service.
     * @param attachmentSvc the attachment service.
     * @param contentSvc the content service.
     * @param querySvc the query service.
     * @param erWorkingCopy a working copy of the execution result from which find attachments
     *            for all its steps
     * @return a Map containing (UUID attachmentItemId, IAttachmentHandle attachmentItemHandle) matches
     * @throws TeamRepositoryException
     */
    public static Map<UUID, IAttachmentHandle> findStepOwnedAttachments(IRepositoryItemService rSvc, IAttachmentRestService attachmentSvc,
            IContentService contentSvc, IQueryService querySvc, IExecutionResult erWorkingCopy) throws TeamRepositoryException {
        /*
         * Method Steps:
         * 1. Find all attachments for the execution results.
         * 2. Find all attachments for the steps ("step attachments", the Attachments column).
         * 3. Find all inline attachments.
         */
        Map<UUID, IAttachmentHandle> foundAttachments = new HashMap<UUID, IAttachmentHandle>();

        /*
         * 1. Loop through all execution results attachments.
         */
        for (IAttachmentHandle attachmentH : erWorkingCopy.getAttachments()) {
            // The map is keyed by item id, so an attachment found by several routes is listed
            // once, and the last handle stored wins.
            foundAttachments.put(attachmentH.getItemId(), attachmentH);
        }

        /*
         * 2. Loop through steps, and inside each step: 2.1 find step attachments (the
         * Attachments column)
         */
        for (IExecutionElementResultHandle stepH : erWorkingCopy.getStepResults()) {
            // Handles may carry no full state; fall back to a complete fetch so step fields can be
            // read below.
            IExecutionElementResult step = (IExecutionElementResult) stepH.getFullState();
            if (step == null) {
                step = (IExecutionElementResult) rSvc.fetchItem(stepH, IRepositoryItemService.COMPLETE);
            }

            /*
             * 2.1 Find all step attachments ("step attachments", the Attachments column).
             */
            // Check if "Attachments" in step includes the attachment.
            List<IAttachmentHandle> stepAtachments = step.getStepAttachments();
            if (stepAtachments.size() > 0) {
                boolean isStepDirty = false;
                for (IAttachmentHandle stepAttachmentH : stepAtachments) {
                    //isDeleteSafe if attachment is not on the Execution Results itself.
                    boolean deleteSafe = true;
                    // A step attachment also listed among the step's own attachments is kept out
                    // of the result map.
                    for (IAttachmentHandle attachmentH : step.getAttachments()) {
                        if (attachmentH.sameItemId(stepAttachmentH)) {
                            //Do not delete attachments owned by execution results:
                            deleteSafe = false;
                            break;
                        }
                    }
                    if (deleteSafe) {
                        //Mark it for deletion:
                        foundAttachments.put(stepAttachmentH.getItemId(), stepAttachmentH);
                        isStepDirty = true;
                    }
                }
                // The working copy is taken only when a step attachment was added to the map; the
                // loop never saves or modifies it.
                if (isStepDirty) {
                    step = (IExecutionElementResult) step.getWorkingCopy();
                }

            }

            /*
             * 2.2 Find all inline attachments in the actual result field.
             */
            String actualResult = null;
            // An unreadable actual result is treated as empty, so one bad step does not stop the
            // whole search.
            try {
                actualResult = CommonUtils.fromContentDeferred(contentSvc, step.getActualResultCD());
            } catch (TeamRepositoryException tre) {
                // Do nothing, actualResult is not set.
            }
            if (RestUtils.isParameterSet(actualResult)) {
                //Find inline attachments:
                List<UUID> uuids = new ArrayList<UUID>();
                // Two detection passes are combined: one on the raw content and one on the
                // unescaped XHTML. The same id can appear in both, and the map keyed by item id
                // removes duplicates.
                ArrayList<UUID> actualResultAttachments = ExecutionRestServiceUtil.getInlineAttachments(rSvc, attachmentSvc, querySvc,
                        actualResult);
                uuids.addAll(actualResultAttachments);

                // URL escapes are undone first, then clean-code escapes, then unicode escapes, so
                // references hidden under layered encoding can be matched.
                String unEscapedResult = Util.unEscapeCleanCode(CommonUtils.unEscapeURL(actualResult));
                unEscapedResult = CommonUtils.unEscapeUnicode(unEscapedResult);
                List<UUID> xhtmlAttachments = TestArtifactRestCommon.findAttachmentReferencesInString(unEscapedResult);
                uuids.addAll(xhtmlAttachments);
                //Mark them for deletion:
                for (UUID attachItemId : uuids) {
                    // A handle without a state id is enough to identify the attachment for later
                    // deletion.
                    IAttachmentHandle attachmentH = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(attachItemId, null);
                    foundAttachments.put(attachmentH.getItemId(), attachmentH);
                }
            }
        }

        return foundAttachments;
    }

    public ExecutionResultDTO postLockExecutionResult(final IExecutionResultRestService.ParamsLock params) throws TeamRepositoryException {

        // The item id is required; without it there is nothing to fetch, so the request fails
        // before any process work is done.
        if (!RestUtils.isParameterSet(params.versionableItemId)) {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[] { //$NON-NLS-1$
                        "versionableItemId" })); //$NON-NLS-1$
        }
        final List<String> actions = new ArrayList<String>();
        // Exactly one action, "lock" or "unlock", is reported to process advisors for this
        // operation.
        actions.add(params.lock ? "lock" : "unlock"); //$NON-NLS-1$ //$NON-NLS-2$

        final SaveOperationParameters<IExecutionResult> saveParams = new SaveOperationParameters<IExecutionResult>();
        saveParams.addAttribute("esignPassword", params.esignPassword); //$NON-NLS-1$
        saveParams.addAttribute("esignComment", params.esignComment); //$NON-NLS-1$
        saveParams.addAttribute("esignReason", params.esignReason); //$NON-NLS-1$

        IRepositoryItemService itemSvc = getItemService();
        final IExecutionResult ER = (IExecutionResult) itemSvc.fetchItem(
                getItemHandle(IExecutionResult.ITEM_TYPE, params.versionableItemId), IRepositoryItemService.COMPLETE);

        IProcessAreaHandle processAreaHnadle = ER.getProcessArea();
        // The process area is read so the operation runs under that area's process rules and
        // preconditions.
        IProcessArea processArea = ProcessAreaRepository.make(getItemService()).read(processAreaHnadle, new String[] {});

        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(processArea);
        saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTCASERESULT.name()); //$NON-NLS-1$
        // The current workflow state is passed along, so advisors judge the item as it is before
        // the lock change.
        saveParams.addAttribute("state", ER.getWorkflowState()); //$NON-NLS-1$
        // The fetched item is set first, so saveParams holds a result even if run returns early
        // without saving.
        saveParams.setItem(ER);
        try {
            serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.result.save", saveParams, processArea) { //$NON-NLS-1$
                        @Override
                        public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
                                throws TeamRepositoryException {
                            // Unlocking checks permission even when the item is already unlocked,
                            // so a user who may not unlock gets an error rather than a no-op.
                            if (!params.lock) {
                                IProjectAreaHandle projectArea = getProcessArea().getProjectArea();
                                boolean unlockable = getExecutionResultService().isUnlockable(ER, projectArea);
                                if (!unlockable) {
                                    throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.39")); //$NON-NLS-1$
                                }
                                if (!ER.isLocked() && unlockable) {
                                    //if ER is already unlocked, do nothing.
                                    saveParams.setItem(ER);
                                    return null;
                                }
                            }
                            //if ER is already locked, do nothing.
                            if (params.lock && ER.isLocked()) {
                                saveParams.setItem(ER);
                                return null;
                            }

                            IExecutionResult workingCopy = (IExecutionResult) ER.getWorkingCopy();
                            workingCopy.setLocked(params.lock);
                            // A signature record is added only when a password is given; the
                            // reason and comment alone do not trigger one.
                            if (RestUtils.isParameterSet(params.esignPassword)) {
                                workingCopy.addESignatureRecord(createESignatureRecord(params.esignAction, params.esignComment,
                                        params.esignReason));
                            }
                            IExecutionResult current = getExecutionResultService().save(workingCopy, false);

                            if (RestUtils.isParameterSet(params.esignPassword)) {
                                // Reason and comment each produce a separate signature event on
                                // the saved version.
                                if (RestUtils.isParameterSet(params.esignReason))
                                    ((IAuditEventService) getService(IAuditEventService.class)).createSignatureEvent(current, params.esignReason);
                                if (RestUtils.isParameterSet(params.esignComment))
                                    ((IAuditEventService) getService(IAuditEventService.class)).createSignatureEvent(current, params.esignComment);
                            }

                            if (RestUtils.isParameterSet(params.comment)) {
                                ((IAuditEventService) getService(IAuditEventService.class)).createEvent(current, params.comment);
                            }
                            // The saved version replaces the fetched one so the returned DTO
                            // reflects the new state.
                            saveParams.setItem(current);
                            return null;
                        }

                        @Override
                        public String[] getActions() throws TeamRepositoryException {
                            return actions.toArray(new String[actions.size()]);
                        }

                    });

        } catch (TeamOperationCanceledException e) {
            // A canceled operation is turned into a repository exception whose message is built
            // from the advisors' report.
            IOperationReport report = e.getReport();
            String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
            throw new TeamRepositoryException(message, e);
        }
        // This is the original item when nothing changed, or the newly saved version otherwise.
        IExecutionResult current = (IExecutionResult) saveParams.getItem();

        return executionResultToDTO(current, params);
    }

    private void processAndThrowStaleDataException(IExecutionResult item, StaleDataException sde) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
        UUID itemId;
        UUID stateId;
        // With a stale data exception the conflicting ids come from its message; if either id
        // cannot be parsed, the original exception is rethrown unchanged instead of a friendlier
        // message.
        if (sde != null) {
            itemId = ExecutionResultRestService.parseItemId(sde.getMessage());
            stateId = ExecutionResultRestService.parseStateId(sde.getMessage());
            if ((itemId == null) || (stateId == null)) {
                throw sde;
            }
        } else {
            itemId = item.getItemId();
            stateId = CommonUtils.resolveStateId(item, rSvc);
        }

        // The handle pins the exact state, so the modifier and time reported are those of the
        // conflicting version, not necessarily the latest one.
        IItemHandle itemHandle = item.getItemType().createItemHandle(itemId, stateId);
        IAuditable auditable = (IAuditable) rSvc.fetchState((IAuditableHandle) itemHandle, new String[] { IManagedItem.MODIFIED_BY_PROPERTY,
                IManagedItem.MODIFIED_PROPERTY });
        IContributor contributor = (IContributor) rSvc.fetchItem(auditable.getModifiedBy(), new String[] { IContributor.NAME_PROPERTY });
        String relativeTime = ExecutionResultRestService.getRelativeTime(auditable.modified());
        // A fresh StaleDataException is attached as the cause so callers can still detect the
        // conflict by exception type.
        throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_4", new Object[] { //$NON-NLS-1$
                    contributor.getName(), relativeTime }), new StaleDataException());
    }

    private static UUID parseStateId(String message) {
        return getResult(message, ItemIdType.stateId);
    }

    private static UUID parseItemId(String message) {
        return getResult(message, ItemIdType.itemId);
    }

    /**
     * @param message
     *            {code: 500, message: "[COMPLETED] There is a more recent version
     *            Current @ itemId: [UUID bzp4Ecx7EeWKaJVNx5zTCw], stateId:
     *            [UUID QHZdsCx9Ee2KaJVNx5zTCw], instance: localhost:9443, replicaId:
     *            null #Alpha=1 #Beta=1 #Worked=1 #Aborted=0"}
     * @return the id of the given type from the message, or null if none is found.
     */
    private static UUID getResult(String message, final ItemIdType type) {
        // The lazy ".*?" after "Current" picks the first "itemId:" or "stateId:" that follows it,
        // and the UUID group stops at the first "]". The trailing ",\s" means an id must be
        // followed by a comma and whitespace, so a message whose id is last and unpunctuated
        // yields null.
        String regEx = "Current.*?" + type.name() + ":\\s\\[UUID\\s(.*?)\\],\\s"; //$NON-NLS-1$ //$NON-NLS-2$
        Pattern p = Pattern.compile(regEx);
        // Match the pattern with the string to check
        Matcher m = p.matcher(message);
        // Only the first match is used; a message without the "Current" marker or the expected id
        // layout returns null, and callers treat null as "cannot describe the conflict".
        if (m.find()) {
            final String uuid = m.group(1);
            return UUID.valueOf(uuid);
        }
        return null;
    }

    private static String getRelativeTime(Date date) {
        long modified = date.getTime();
        long current = System.currentTimeMillis();
        // Integer division truncates, e.g. 119999 ms elapsed gives 1 minute. A modified time
        // slightly in the future gives a negative or zero count, and zero picks the first message.
        long minElapsed = (current - modified) / (1000 * 60);
        if (minElapsed == 0) {
            return Messages.getClientString("Execution_RestService_Common_1"); //$NON-NLS-1$
        } else if (minElapsed == 1) {
            return Messages.getClientString("Execution_RestService_Common_2"); //$NON-NLS-1$
        } else {
            return Messages.getClientString("Execution_RestService_Common_3", new Object[] { //$NON-NLS-1$
                        minElapsed });
        }
    }

    @Override
    public IPagedSearchService getPagedSearchService() {
        return (IPagedSearchService) getService(IExecutionResultService.class);
    }

    @Override
    public ICountSearchService getCountSearchService() {
        return (ICountSearchService) getService(IExecutionResultService.class);
    }

	/**
	 * Builds the execution result search predicate from the paged search parameters. Unset text
	 * parameters are passed on as null, unset numeric filters as -1, and empty list entries are
	 * stripped first.
	 */
	public IPredicate buildQueryPredicateEx(IQuery searchQuery, ArrayList<Object> queryParamList, IPagedSearchRestService.PagedSearchParamWrapper pagingParams,
			MutableBool requiresDistinct) throws TeamRepositoryException {

		// Validate that process area has been provided
		if (!RestUtils.isParameterSet(pagingParams.processArea)) {
			// A project area is required because the project area handle and the team area lookup
			// below are both derived from it.
			throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemRestService_3"));
		}

		// Create Process Area handle
		IProjectAreaHandle paHandle = createProjectAreaHandle(pagingParams.processArea);

		// Get Team Area Process Handles
		IProcessAreaHandle[] teamAreas = getTeamAreasProcessHandles(pagingParams.teamAreas, pagingParams.processArea);

		// Parse Name
		String name = RestUtils.isParameterSet(pagingParams.name) ? pagingParams.name : null;
		// Blank parameters become null so the predicate builder can treat them as absent rather
		// than as a match on an empty value.
		String locked = RestUtils.isParameterSet(pagingParams.locked) ? pagingParams.locked : null;

		// Parse Owners
		UUID[] owners = parseContributorsUUID(pagingParams.ownerUUIDs);

		// Parse Originators
		UUID[] originators = parseContributorsUUID(pagingParams.originatorUUIDs);

		// Names
		String[] testedBy = RestUtils.removeEmptyElements(pagingParams.testedBy);
		String[] categories = RestUtils.removeEmptyElements(pagingParams.categories);
		String[] parentArtifactCategories = RestUtils.removeEmptyElements(pagingParams.parentArtifactCategories);
		String[] stateIds = RestUtils.removeEmptyElements(pagingParams.stateIds);
		String defects = RestUtils.isParameterSet(pagingParams.defects) ? pagingParams.defects : null;
		String reqTCLink = RestUtils.isParameterSet(pagingParams.reqTCLink) ? pagingParams.reqTCLink : null;
		String testItems = RestUtils.isParameterSet(pagingParams.testItems) ? pagingParams.testItems : null;
		String[] documentStateIds = RestUtils.removeEmptyElements(pagingParams.documentStateIds);

		// Name
		String testCaseName = RestUtils.isParameterSet(pagingParams.testCaseName) ? pagingParams.testCaseName : null;

		// Parse Test Cases
		UUID[] vTestCaseUUIDs = RestUtils.parseUUID(pagingParams.vTestCaseUUIDs);

		// Rollup Result and Test Script Name
		String rollupResult = RestUtils.isParameterSet(pagingParams.rollupResult) ? pagingParams.rollupResult : null;
		String testScriptName = RestUtils.isParameterSet(pagingParams.testScriptName) ? pagingParams.testScriptName : null;

		// Parse Test Scripts
		String[] vScriptUUIDs = RestUtils.removeEmptyElements(pagingParams.vScriptUUIDs);

		// Start and End Date
		Long startFrom = pagingParams.startFrom;
		Long startTo = pagingParams.startTo;

		if ((startFrom != null) && (startTo != null)) {

			// The range is checked only when both ends are given. Equal bounds are allowed, so a
			// single instant is a valid range.
			if (startTo.compareTo(startFrom) < 0) {
				throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_8"));
			}
		}

		// Completed and Modified Dates
		Boolean isCompleted = pagingParams.isCompleted;
		Long completedFrom = pagingParams.completedFrom;
		Long completedTo = pagingParams.completedTo;

		Long modifiedFrom = pagingParams.modifiedFrom;
		Long modifiedTo = pagingParams.modifiedTo;
		String modifiedBy = pagingParams.modifiedBy;

		// Validate End_Date
		if (Boolean.TRUE.equals(isCompleted) && (completedFrom != null) && (completedTo != null)) {

			// This range is validated only when isCompleted is true. With isCompleted false or
			// null, an inverted completed range is passed through unchecked.
			if (completedTo.compareTo(completedFrom) < 0) {
				throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_8"));
			}
		}

		// Parse Channel IDs
		String[] channelIds = RestUtils.removeEmptyElements(pagingParams.channelIds);

		// Build Filters
		String buildRecordNameText = RestUtils.isParameterSet(pagingParams.buildRecordNameText) ? pagingParams.buildRecordNameText : null;
		String buildRecordNameComparator = RestUtils.isParameterSet(pagingParams.buildRecordNameComparator) ? pagingParams.buildRecordNameComparator : null;

		// Configuration Filters
		String configurationNameText = RestUtils.isParameterSet(pagingParams.configurationNameText) ? pagingParams.configurationNameText : null;
		String configurationNameComparator = RestUtils.isParameterSet(pagingParams.configurationNameComparator) ? pagingParams.configurationNameComparator : null;

		String testPlanName = RestUtils.isParameterSet(pagingParams.testPlanName) ? pagingParams.testPlanName : null;
		String[] vTestPlanUUIDs = RestUtils.removeEmptyElements(pagingParams.vTestPlanItemIds);

		// Weight
		String weightComparator = RestUtils.isParameterSet(pagingParams.weightComparator) ? pagingParams.weightComparator : null;
		// A value of -1 means no weight filter. The text is trimmed before parsing, but a
		// non-numeric value throws NumberFormatException rather than TeamRepositoryException.
		int weightValue = RestUtils.isParameterSet(pagingParams.weightValue) ? Integer.parseInt(pagingParams.weightValue.trim()) : -1;

		// Parse State IDs at execution time
		String[] testCaseAtExecutionDocumentStateIds = RestUtils.removeEmptyElements(pagingParams.testCaseAtExecutionDocumentStateIds);
		String[] testPlanAtExecutionDocumentStateIds = RestUtils.removeEmptyElements(pagingParams.testPlanAtExecutionDocumentStateIds);
		String[] testScriptAtExecutionDocumentStateIds = RestUtils.removeEmptyElements(pagingParams.testScriptAtExecutionDocumentStateIds);

		// Host Name filter
		String hostNameText = RestUtils.isParameterSet(pagingParams.hostNameText) ? pagingParams.hostNameText : null;
		String hostNameComparator = RestUtils.isParameterSet(pagingParams.hostNameComparator) ? pagingParams.hostNameComparator : null;

		// Step Count filters
		int scriptStepCountValue = RestUtils.isParameterSet(pagingParams.scriptStepCountValue) ? Integer.parseInt(pagingParams.scriptStepCountValue.trim()) : -1;
		int scriptStepCountPassedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountPassedValue) ? Integer.parseInt(pagingParams.scriptStepCountPassedValue.trim())
				: -1;
		int scriptStepCountFailedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountFailedValue) ? Integer.parseInt(pagingParams.scriptStepCountFailedValue.trim()) : -1;
		int scriptStepCountBlockedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountBlockedValue) ? Integer.parseInt(pagingParams.scriptStepCountBlockedValue.trim()) : -1;
		int scriptStepCountInconclusiveValue = RestUtils.isParameterSet(pagingParams.scriptStepCountInconclusiveValue) ? Integer.parseInt(pagingParams.scriptStepCountInconclusiveValue
				.trim()) : -1;
		int scriptStepCountDeferredValue = RestUtils.isParameterSet(pagingParams.scriptStepCountDeferredValue) ? Integer.parseInt(pagingParams.scriptStepCountDeferredValue.trim()) : -1;
		int scriptStepCountSkippedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountSkippedValue) ? Integer.parseInt(pagingParams.scriptStepCountSkippedValue.trim()) : -1;
		int scriptStepCountPermFailedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountPermFailedValue) ? Integer.parseInt(pagingParams.scriptStepCountPermFailedValue.trim())
				: -1;
		int scriptStepCountAttemptedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountAttemptedValue) ? Integer.parseInt(pagingParams.scriptStepCountAttemptedValue.trim())
				: -1;

		// Get Execution Result Service
		IExecutionResultService resultSvc = (IExecutionResultService) getService(IExecutionResultService.class);

		// Build and return Filter Predicate
		return resultSvc.getExecutionResultFilterPredicate(searchQuery, queryParamList, paHandle, teamAreas, pagingParams.includeArchived, pagingParams.isArchived, pagingParams.isPurged,
				pagingParams.id, name, owners, originators, testedBy, categories, parentArtifactCategories, stateIds, testCaseName, vTestCaseUUIDs, testScriptName,
				pagingParams.isForNoneScript, vScriptUUIDs, testPlanName, vTestPlanUUIDs, pagingParams.includeUnassignedTestPlan, pagingParams.testPhases, buildRecordNameText,
				buildRecordNameComparator, configurationNameText, configurationNameComparator, startFrom, startTo, pagingParams.isCurrent, isCompleted, completedFrom, completedTo,
				modifiedFrom, modifiedTo, modifiedBy, documentStateIds, weightComparator, weightValue, new ParamsCustomAttributes(pagingParams), channelIds,
				pagingParams.terItemId, testCaseAtExecutionDocumentStateIds, testPlanAtExecutionDocumentStateIds, testScriptAtExecutionDocumentStateIds, pagingParams.approval,
				locked, defects, reqTCLink, testItems, hostNameText, hostNameComparator, rollupResult, scriptStepCountValue, pagingParams.scriptStepCountComparator,
				scriptStepCountPassedValue, pagingParams.scriptStepCountPassedComparator, scriptStepCountFailedValue, pagingParams.scriptStepCountFailedComparator,
				scriptStepCountBlockedValue, pagingParams.scriptStepCountBlockedComparator, scriptStepCountInconclusiveValue, pagingParams.scriptStepCountInconclusiveComparator,
				scriptStepCountDeferredValue, pagingParams.scriptStepCountDeferredComparator, scriptStepCountSkippedValue, pagingParams.scriptStepCountSkippedComparator,
				scriptStepCountPermFailedValue, pagingParams.scriptStepCountPermFailedComparator, scriptStepCountAttemptedValue, pagingParams.scriptStepCountAttemptedComparator,
				pagingParams.stepsStatus, pagingParams.currentForBuild, pagingParams.copiedRoot, pagingParams.copiedFrom, requiresDistinct);
	}

	/**
	 * Converts the result handles into summary DTOs. With null params, every resolve flag keeps
	 * its ParamsToExecResultDTO default.
	 */
	public List<?> toSearchResultsDTO(List<IItemHandle> results, IPagedSearchRestService.PagedSearchParamWrapper params) throws TeamRepositoryException {

		ParamsToExecResultDTO dtoParams = new ParamsToExecResultDTO();

		if (null != params) {
			dtoParams.processArea = params.processArea;
			dtoParams.isPLEEnabledInProject = isPLEMultiStreamEnabledInProject(params.processArea);
			dtoParams.gcConfigValue = params.gcConfigValue;

			// If traceability view then resolving defects
			if (params.traceabilityViewType) {
				// Resolve Defects
				dtoParams.resolveDefects = true;
			} else {
				// This only ever sets resolveDefects to true. When params.resolveDefects is false,
				// the DTO default is left in place.
				if (params.resolveDefects) {
					// Resolve Defects
					dtoParams.resolveDefects = params.resolveDefects;
				}
			}

			// Resolving Attributes
			if (params.resolveAttributes) {
				dtoParams.resolveCustomAttributes = params.resolveAttributes;
			}

			dtoParams.resolveTestItems = params.resolveTestItems;
			dtoParams.resolveLinkedFiles = params.resolveLinkedFiles;
			dtoParams.resolveParentCustomAttributes = params.resolveParentAttributes;
			dtoParams.resolveRequirements = params.resolveRequirements;

			// Whether invoked as a print command
			dtoParams.isPrintCmd = params.isPrintCmd;

			// Resolve Categories
			dtoParams.resolveCategories = params.resolveCategories;
			// This assignment always runs after the resolveAttributes branch above, so the final
			// resolveCustomAttributes value comes from params.resolveCustomAttributes alone.
			dtoParams.resolveCustomAttributes = params.resolveCustomAttributes;
		}

		// Resolved Summary DTO
		return Arrays.asList(toSummaryDTO(results.toArray(new IExecutionResult[results.size()]), dtoParams));
	}

	/**
	 * Adds the given attachment ids to the element result's step attachments. An id is skipped if
	 * it is already present either as a step attachment or as an element-level attachment.
	 */
	private void addStepAttachments(IExecutionResult result, IExecutionElementResult eer, String[] attachmentItemIds) throws TeamRepositoryException {
		List<IAttachmentHandle> attachments = eer.getStepAttachments();

		// Ids are compared as UUID strings, so an incoming id only matches when its text equals
		// getUuidValue exactly.
		Set<String> existingIds = new HashSet<String>();

		for (int i = 0; i < attachments.size(); i++) {
			existingIds.add(attachments.get(i).getItemId().getUuidValue());
		}
		for (IAttachmentHandle attachmentH : eer.getAttachments()) {
			existingIds.add(attachmentH.getItemId().getUuidValue());
		}
		// Duplicates within attachmentItemIds itself are not filtered, since existingIds is not
		// updated as handles are added.
		for (int i = 0; i < attachmentItemIds.length; i++) {
			if (!existingIds.contains(attachmentItemIds[i])) {
				IAttachmentHandle attachmentH = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(UUID.valueOf(attachmentItemIds[i]), null);
				attachments.add(attachmentH);
			}
		}
	}

	/**
	 * Removes the given ids from the step attachments first, then from the element result's own
	 * attachments.
	 */
	private void removeStepAttachments(IExecutionResult result, IExecutionElementResult eer, String[] attachmentItemIds) throws TeamRepositoryException {
		int removed = 0;
		// binarySearch needs a sorted array. This sorts the caller's array in place, so its order
		// changes after the call.
		Arrays.sort(attachmentItemIds);
		for (Iterator<IAttachmentHandle> iterator = eer.getStepAttachments().iterator(); iterator.hasNext();) {
			IAttachmentHandle attachmentH = iterator.next();
			// binarySearch returns a non-negative index only on a match, so > -1 means the id was
			// requested.
			if (Arrays.binarySearch(attachmentItemIds, attachmentH.getItemId().getUuidValue()) > -1) {
				iterator.remove();
				removed++;
			}
		}

		// if the step attachments don't hold all those items check the element result's attachments
		if (removed < attachmentItemIds.length) {
			for (Iterator<IAttachmentHandle> iterator = eer.getAttachments().iterator(); iterator.hasNext();) {
				IAttachmentHandle attachmentH = iterator.next();
				if (Arrays.binarySearch(attachmentItemIds, attachmentH.getItemId().getUuidValue()) > -1) {
					iterator.remove();
					removed++;
				}
			}
		}

	}

	/**
	 * Unlike the step and channel variants, this appends every id without checking for one already
	 * attached, so repeated ids produce repeated handles.
	 */
	private void addAttachments(IExecutionResult result, String[] attachmentItemIds) throws TeamRepositoryException {
		for (int i = 0; i < attachmentItemIds.length; i++) {
			IAttachmentHandle attachmentH = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(UUID.valueOf(attachmentItemIds[i]), null);
			result.getAttachments().add(attachmentH);
		}
	}

	/**
	 * Removes every attachment whose UUID string appears in attachmentItemIds. Ids that are not
	 * attached are ignored.
	 */
	private void removeAttachments(IExecutionResult result, String[] attachmentItemIds) throws TeamRepositoryException {

		List<IAttachmentHandle> attachments = result.getAttachments();

		Iterator<IAttachmentHandle> iterator = attachments.iterator();

		while (iterator.hasNext()) {
			IAttachmentHandle attachmentH = iterator.next();
			// Sorting happens inside the loop and reorders the caller's array in place. An empty
			// attachment list leaves the array unsorted.
			Arrays.sort(attachmentItemIds);
			if (Arrays.binarySearch(attachmentItemIds, attachmentH.getItemId().getUuidValue()) > -1) {
				iterator.remove();
			}
		}
	}

	/**
	 * Adds channel handles for ids not already on the result. The comparison is an exact string
	 * match against getUuidValue.
	 */
	private void addChannels(IExecutionResult result, String[] channelItemIds) throws TeamRepositoryException {
		List<ChannelHandle> channels = result.getChannels();
		boolean exists = false;
		for (int i = 0; i < channelItemIds.length; i++) {
			exists = false;
			// The handle is built before the existence check, so a malformed id fails here even if
			// it would have been skipped.
			ChannelHandle channelH = (ChannelHandle) ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(UUID.valueOf(channelItemIds[i]), null);
			// Only channels present before the call are scanned, since channels and
			// result.getChannels() are fetched separately. A repeated id in channelItemIds can
			// therefore be added twice.
			for (ChannelHandle ch : channels) {
				if (ch.getItemId().getUuidValue().equals(channelItemIds[i])) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				result.getChannels().add(channelH);
			}
		}
	}

	/**
	 * Removes every channel whose UUID string is listed. Listed ids that are not attached are
	 * ignored.
	 */
	private void removeChannels(IExecutionResult result, String[] channelItemIds) throws TeamRepositoryException {
		List<ChannelHandle> channels = result.getChannels();

		Iterator<ChannelHandle> iterator = channels.iterator();

		while (iterator.hasNext()) {
			ChannelHandle channelH = iterator.next();
			// Required for binarySearch. This sorts the caller's array in place.
			Arrays.sort(channelItemIds);
			if (Arrays.binarySearch(channelItemIds, channelH.getItemId().getUuidValue()) > -1) {
				iterator.remove();
			}
		}
	}

	/**
	 * Copies key, type and value into DTOs in list order. Entries that are not PropertyEntryImpl
	 * are skipped silently, and an empty list yields an empty result.
	 */
	private List<ExecutionPropertyDTO> toPropertyDTO(List<IPropertyEntry> properties) {
		List<ExecutionPropertyDTO> propertyItems = new ArrayList<>();

		for (Iterator<IPropertyEntry> iterator = properties.iterator(); iterator.hasNext();) {
			IPropertyEntry property = iterator.next();
			if (property instanceof PropertyEntryImpl) {
				PropertyEntryImpl entry = (PropertyEntryImpl) property;
				String propertyName = entry.getKey();
				String propertyType = entry.getPropertyType();
				String propertyValue = entry.getValue();

				ExecutionPropertyDTO _dto = RestFactory.eINSTANCE.createExecutionPropertyDTO();
				_dto.setPropertyName(propertyName);
				_dto.setPropertyType(propertyType);
				_dto.setPropertyValue(propertyValue);
				propertyItems.add(_dto);
			}
		}
		return propertyItems;
	}

	@Override
	public ExecutionResultSummaryDTO[] postBulkChangeExecutionResultSummaryDTO( final ParamsPostBulkChangeExecResult params) throws TeamRepositoryException {
		final IColumnMappingService columnMapper = (IColumnMappingService) getService ( IColumnMappingService.class );
		final IRepositoryItemService itemSvc = (IRepositoryItemService) getService ( IRepositoryItemService.class );
		final IInternalOslcService internalOslcSvc = ( IInternalOslcService ) getService ( IInternalOslcService.class );
		final ILinkService linkService = ( ILinkService ) getService ( ILinkService.class );
		final IAuditEventService auditService = ( IAuditEventService ) getService ( IAuditEventService.class );
		final IExecutionResultService executionResultSvc = getExecutionResultService();
		final IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService ( IExecutionResultStateService.class );
		final IBuildDefinitionService buildDefSvc =(IBuildDefinitionService )getService(IBuildDefinitionService.class);
		IExecutionResult[] results = runInTransaction(false,new ITransactionRunnable<IExecutionResult[]>()
		{
			public IExecutionResult[] run() throws TeamRepositoryException
			{
				List<IExecutionResult> lstExecResult = new ArrayList<>();
				IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
				IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned( params.teamArea, params.projectArea);
				IProcessArea processArea = teamAreaHandle != null ? TeamAreaRepository.make( getItemService()).read(teamAreaHandle, new String[0]) : null;

				for (UUID resultId : params.resultIds)
				{
					IExecutionResultHandle handle = (IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE, resultId.getUuidValue(), null);
					IExecutionResult executionResult = (IExecutionResult) fetchItem(handle,null);

					// A missing result aborts the whole transaction, so no result of the batch is
					// saved.
					if ( executionResult == null ) 
					{
						throw new ItemNotFoundException(Messages.getClientString( "Execution_Internal_Error"));
					}
					// Edits go to a working copy; the fetched item itself must not be modified.
					executionResult = (IExecutionResult) executionResult.getWorkingCopy();
					
					// With no team area supplied, the process area is taken from the first result
					// and then reused for every later result in the loop, so all results are
					// advised under that same area.
					if ( processArea == null ) 
					{
						processArea = (IProcessArea) getItemService().fetchItem(executionResult.getProcessArea(), 
								new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
					}
					IProjectAreaHandle projectArea = processArea.getProjectArea();
					assertArtifactLock(projectArea, executionResult, params.state, params.isWorkflowStateOnlyModified);
					final List<String> actions = new ArrayList<>();
					final List<String> secondaryActions = new ArrayList<>();
					final List<IProcessArea> secondaryAreas = new ArrayList<>();
					IServerProcess serverProcess = ( ( IProcessServerService ) getService ( IProcessServerService.class ) ).getServerProcess ( processArea );
					final SaveOperationParameters<IExecutionResult> saveParams = new SaveOperationParameters(executionResult);

					actions.add ( "edit" );
					// An invalid workflow state is repaired before a workflow action is looked up,
					// since the action is derived from the current state.
					fixupInvalidState ( executionResult, projectArea, IWorkflowService.WorkflowType.TESTCASERESULT.name ( ) );
					// A null action means no transition is required; then only the "edit" action
					// is checked.
					final String workflowAction = findWorkflowAction(projectArea, executionResult, params.workflowState, IWorkflowService.WorkflowType.TESTCASERESULT );
					if ( workflowAction != null )
					{
						actions.add ( IWorkflowService.WorkflowType.TESTCASERESULT.actionPath ( workflowAction ) );
						saveParams.addAttribute ( "workflowAction", workflowAction );
					}
					// When the result belongs to a different area than the one the operation runs
					// under, an extra "edit" check is requested on the result's own area, so
					// permission is needed in both areas.
					if ( ! RestUtils.sameUUID ( processArea.getItemId(),executionResult.getProcessArea().getItemId()) )
					{
						secondaryActions.add( "edit" );
						secondaryAreas.add( ProcessAreaRepository.make( getItemService() ).read(executionResult.getProcessArea(),new String[0]));
					}
					saveParams.addAttribute ( "ParamsAdvisor", new ParamsAdvisor ());
					saveParams.addAttribute("state", executionResult.getWorkflowState ( ));
					saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTCASERESULT.name ( ));
					saveParams.setBulkChange(true);
					try
					{
						serverProcess.adviseAndExecute ( new AdvisableOperation ("com.ibm.rqm.execution.result.save",saveParams,processArea)
						{
							public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException
							{
								IExecutionResult er = saveParams.getItem();
								//here just set the value based on the input
								
								if ( teamAreaHandle != null )
								{
									er.setProcessArea(teamAreaHandle);
								}

								if ( params.categories != null && params.categoryTypeIds != null ) 
								{
									columnMapper.updateCategoriesCollection( er, IColumnMappingService.ArtifactType.EXECUTIONRESULT , projectArea, 
											 params.categoryTypeIds, params.categories, params.sortableCategories);
								}

								if ( params.customAttributesJson != null ) 
								{
									updateCustomAttributes(er, params.customAttributesJson,
										(ICustomAttributeRestService) getService(ICustomAttributeRestService.class),projectArea);	
								}
								
								// The build record and flag are captured before any change so
								// handleResultSaveWithBuildRecordChange can tell whether the build
								// link moved.
								IBuildRecordHandle oldBuildRecord = er.getBuildRecord();
								boolean oldCurrentForBuild = er.isCurrentForBuild();
								/**
								 * not only save buildrecord to table, but also set the build uniquename back to 
								 * object based on build info table.
								 */
								if ( RestUtils.isParameterSet(params.buildRecordItemId) ) {
									IBuildRecordHandle buildRecordH = (IBuildRecordHandle) 
											IBuildRecord.ITEM_TYPE.createItemHandle(params.buildRecordItemId, null);
									ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, buildRecordH,
											er, auditService, internalOslcSvc, linkService,buildDefSvc, true);
								} else if ( params.removeBuildLink ) {
									ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, null,
											er, auditService, internalOslcSvc, linkService,buildDefSvc, true);
									er.setCurrentForBuild(false);
								}
								IBuildRecordHandle newBuildRecord = er.getBuildRecord();
								// Auto-locking is checked before setState, while er still holds
								// its old workflow state, so the old and requested states can be
								// compared.
								autoLockIfNecessary ( getProcessArea(), er, er.getWorkflowState(),
										params.workflowState,ExecutionPackage.eINSTANCE.getExecutionTaskResult_Locked());
								if ( RestUtils.isParameterSet(params.workflowState) ) {
									setState ( projectArea, er, params.workflowState, IWorkflowService.WorkflowType.TESTCASERESULT,params.isWebUI);
								}
								
								if ( RestUtils.isParameterSet(params.weight) )
								{
									er.setWeight ( params.weight);
								}
								if ( RestUtils.isParameterSet(params.ownerId))
								{
									er.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.ownerId));
								}
								if ( RestUtils.isParameterSet(params.state))
								{
									// The state parameter may be an id or a name; the id is tried
									// first and the name only as a fallback.
									IExecutionResultState resultState = resultStateSvc.findStateById(params.state, projectArea );
									if ( resultState == null ) 
									{
										resultState = resultStateSvc.findStateByName( params.state, projectArea );
									}
									// An unknown state is ignored silently rather than rejected,
									// and the edit-actual-result permission is checked only when a
									// state will really be set.
									if ( resultState != null ) 
									{
										permSvc.assertPermissionProcessAreaHandle(er.getProcessArea(), 
												"com.ibm.rqm.execution.result.save", "editActualResult" );
										
										er.setState(resultState);
									}
								}

								try
								{
									er = handleResultSaveWithBuildRecordChange(er, oldBuildRecord, newBuildRecord, executionResultSvc,
										projectArea, false, oldCurrentForBuild, false, false);
									// Only saved results are collected; a stale save goes to
									// processAndThrowStaleDataException instead and is not added.
									lstExecResult.add(er);
								}
								catch (StaleDataException e)
								{
									processAndThrowStaleDataException(er, e);
								}
								// The saved results are returned through the list, not through the
								// operation report.
								return null;
							}
							public String[] getActions() throws TeamRepositoryException
							{
								return actions.toArray( new String[actions.size()]);
							}
							public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException
							{
								return secondaryActions.toArray( new String[secondaryActions.size()]);
							}
							public IProcessArea[] getSecondaryProcessAreas() {
								
								return secondaryAreas.toArray( new IProcessArea[secondaryAreas.size()]);
							}
						});

					}
					catch(TeamOperationCanceledException e )
					{
						IOperationReport report = e.getReport();
						String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
						throw new TeamRepositoryException(message,e);
					}
				}
				// The array holds the results in the order of params.resultIds.
				return lstExecResult.toArray(new IExecutionResult[lstExecResult.size()]);
			}
		});
		
		return toSummaryDTO(results, params);
	}

	
	/**
	 * Saves the result and keeps the current-for-build flag consistent when the build record changed.
	 *
	 * @param er the result to save
	 * @param oldBuildRecord the build record before the change
	 * @param newBuildRecord the build record after the change
	 * @param executionResultSvc the execution result service
	 * @param projectArea the project area
	 * @param newExecutionResult whether the result is a new one
	 * @param oldCurrentForBuild the current-for-build flag before the change
	 * @param isGenerateTrsEvenetForElementResult whether TRS events are generated for the element results
	 * @param isBuildUniqueName whether the unique name is built on save
	 * @return the saved result
	 * @throws TeamRepositoryException
	 */
	IExecutionResult handleResultSaveWithBuildRecordChange ( IExecutionResult er,
			IBuildRecordHandle oldBuildRecord, 
			IBuildRecordHandle newBuildRecord,
			IExecutionResultService executionResultSvc, IProjectAreaHandle projectArea, boolean newExecutionResult, boolean oldCurrentForBuild,
			boolean isGenerateTrsEvenetForElementResult, boolean isBuildUniqueName) throws TeamRepositoryException {
		/**
		 * if the new build record is not null, it may become the current execution result when
		 * 1.it is a new object
		 * 2.old build record is null
		 * 3.old build record not equal to current build record
		 */
		boolean isCurrentForBuildRequiredToSet = false;
		if  ( newBuildRecord != null ) {
			if ( newExecutionResult ) {
				isCurrentForBuildRequiredToSet = true;
			} else {
				if ( (oldBuildRecord == null) || 
						( (oldBuildRecord != null )  && !oldBuildRecord.sameItemId(newBuildRecord)) ) {
					// The flag is cleared first so the saved result does not keep a stale claim;
					// shouldChangeCurrentResult then decides whether this result replaces the
					// latest other one.
					er.setCurrentForBuild(false);
					//find the latest other result for this build and record to decide which one is current
					List<IItem> currentResults = ((IExecutionResultService) getService(IExecutionResultService.class)).getExecutionResultsByBuildRecordAndTCEROrderByEndTime
							(projectArea, (ITestcaseExecutionRecordHandle) er.getExecutionRecord(), newBuildRecord, er,
							true,  true, false, 1);
					IExecutionResult currentResult = null;;
					if ( currentResults != null && currentResults.size() > 0 ) {
						currentResult = (IExecutionResult ) currentResults.get(0);
					}
					isCurrentForBuildRequiredToSet = ExecutionRestServiceUtil.shouldChangeCurrentResult(er,currentResult);
				}
			}
		}
		if ( isCurrentForBuildRequiredToSet ) {
			er = executionResultSvc.setCurrentForBuildAndSaveResult(er,isGenerateTrsEvenetForElementResult);
		} else {
			er = executionResultSvc.saveWithUniqueName(er,isGenerateTrsEvenetForElementResult,true,isBuildUniqueName);
		}
		//if old build record is not null and its current for build set to true and current new one is changed, then we need to 
		//re-calculate current for build result
		if ( oldCurrentForBuild ) {
			// Nothing is recalculated when only a build record was added (old record null),
			// because no build lost its current result.
			if ( ((oldBuildRecord != null) && (newBuildRecord == null )) ||
				( (oldBuildRecord != null) && (newBuildRecord != null) && !oldBuildRecord.sameItemId(newBuildRecord) )
			   ) {
				executionResultSvc.findAndUpdateCurrentForBuildAndTCER((ITestcaseExecutionRecordHandle) er.getExecutionRecord(),
							oldBuildRecord,er);
			}
		}
		return er;
	}

	/**
	 * Helper method to update (or cancel) the underlying request corresponding to the given result.
	 *
	 * @param projectArea The project area.
	 * @param result      The result to check for an underlying request.
	 * @param state       The new state of the underlying request.
	 * @param variableJson the variable json
	 *
	 * @return IExecutionRequest for the result if any
	 * @throws TeamRepositoryException the team repository exception
	 */
	private IExecutionRequest helperUpdateRequest(IProjectAreaHandle projectArea, IExecutionResult result, String state, String variableJson) throws TeamRepositoryException
	{
		IAdapterRequestService requestSvc = (IAdapterRequestService) getService(IAdapterRequestService.class); 
		IExecutionRequest request = requestSvc. findExecutionRequestByTerResult ( projectArea, result );
		if ( request != null )
		{
			// Only a request that is unfinished (progress below 100) and not cancelled is updated;
			// otherwise nothing is posted and null is returned.
			if ( request.getProgress() < 100 && ! request.getState().equals("com.ibm.rqm.executionframework.common.requeststate.cancelled") ) 
			{
				IAdapterRequestRestService requestRestSvc = (IAdapterRequestRestService) getService ( IAdapterRequestRestService.class );
				IAdapterRequestRestService.ParamsPostRequest requestParam = new IAdapterRequestRestService.ParamsPostRequest ();
				requestParam.id = request.getId();
				// isNew false makes postCreateRequest update the existing request with this id
				// instead of creating one.
				requestParam.isNew = false;
				requestParam.projectAreaItemId = projectArea.getItemId().getUuidValue();
				// Moving to complete also forces progress to 100 so the request no longer counts
				// as unfinished.
				if ( state.equals ( "com.ibm.rqm.executionframework.common.requeststate.complete") )
				{
					requestParam.progress = 100;
				}
				requestParam.state = state;
				if ( RestUtils.isParameterSet(variableJson)  )
				{
					requestParam.variableJson = variableJson;
				}
				return requestRestSvc.postCreateRequest(requestParam);
			}
		}
		return null;
	}

	public Boolean getIsActualStepResultMust() {
		return IS_ACTUALSTEPRESULT_MUST;
	}
	

	/**
	 * Notifies the registered handlers that the points or state of a result were updated.
	 *
	 * @param projectArea the project area
	 * @param resultH the handle of the updated result
	 */
	private void notifyPointOrStateUpdated(IProjectAreaHandle projectArea, IExecutionResultHandle resultH) throws TeamRepositoryException {
		ITestCaseLogsModifiedEventHandler.ParamsTestCaseLogsModified notifyParam = new ITestCaseLogsModifiedEventHandler.ParamsTestCaseLogsModified();
		notifyParam.projectAreaH = projectArea;
		notifyParam.testCaseLogs = new IExecutionResultHandle[]{resultH};
		TestCaseLogsModifiedRegistry.getInstance().notifyHandlers(notifyParam);
	}

	
	/**
	 * Make sure no not run steps left, it is to mark it to corresponding 
	 * results
	 * 
	 * @param result the result
	 * @param resultState the result state
	 * @param steps the step results to check
	 * @param isPointsProvided the pointsProvided
	 * @param projectArea the project area
	 * @param optSvc the option service
	 * @throws TeamRepositoryException if checking process is failed
	 */
	private void makeSureNoNotRunStepsLeft(IExecutionResult result, IExecutionResultState resultState, List<IExecutionElementResultHandle> steps, boolean isPointsProvided, IProjectAreaHandle projectArea, IOptionRestService optSvc) throws TeamRepositoryException {
		int index  = 0;
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IExecutionResultStateService.DefaultExecutionState stepResultType = ExecutionRestServiceUtil.mapResultStateToStepResult(resultState);
		boolean stepUpdated = false;
		for (IExecutionElementResultHandle stepH: steps)
		{
			IExecutionElementResult step = (IExecutionElementResult) stepH.getFullState();
			if ( step == null ) {
				step = (IExecutionElementResult) rSvc.fetchItem(stepH, null);
			}
			// Information elements are never changed; only not-run steps of other types are given
			// the state mapped from the result state.
			if ( "com.ibm.rqm.execution.common.state.notrun".equals(step.getResult()) && ! IManualExecutionScript.INFORMATION_ELEMENT_TYPE.equals(step.getStepType())) {
				
				// When actual step results are required, a not-run step without one fails the
				// whole check; the message gives a 1-based position, so the third step reports 3.
				// Keyword elements are exempt.
				if ( IS_ACTUALSTEPRESULT_MUST && step.getActualResultCD() == null
					&& ! IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(step.getStepType())) {
					throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30",
							new Object[] { Integer.valueOf(index+1) }));
				}
				step = (IExecutionElementResult) step.getWorkingCopy();
				// Keyword elements pass the check but are never changed themselves.
				if ( ! IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(step.getStepType())) {
					step.setResult(stepResultType.getId());
					try {
						step = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, step);
						// An archived result reports its steps as deleted to TRS, any other result
						// reports them as modified.
						if ( result.isArchived()) {
							((ITrsEventService) getService(ITrsEventService.class)).
								createItemDeletedEvent(step,result.getProcessArea());
						} else {
							((ITrsEventService) getService(ITrsEventService.class)).
								createItemModifiedEvent(step,result.getProcessArea());
						}
					} catch (StaleDataException e) {
						step = (IExecutionElementResult) rSvc.fetchItem(stepH, null).getWorkingCopy();
						step.setResult(stepResultType.getId());
						step = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, step);
						if ( result.isArchived()) {
							((ITrsEventService) getService(ITrsEventService.class)).
								createItemDeletedEvent(step,result.getProcessArea());
						} else {
							((ITrsEventService) getService(ITrsEventService.class)).
								createItemModifiedEvent(step,result.getProcessArea());
						}
					}
					stepUpdated = true;
				}
			}
			// The index counts every step, skipped ones included, so the reported position matches
			// the step's place in the list.
			index++;
		}

		// Points and counts are recalculated only when at least one step changed; the fourth
		// argument is true only when the caller supplied no points.
		if ( stepUpdated ) {
			if ( ! isPointsProvided ) {
				ExecutionRestServiceUtil.fillPointsAndCountsByStep(result,projectArea, result.getWeight(), true, true, rSvc, optSvc);
			} else {
				ExecutionRestServiceUtil.fillPointsAndCountsByStep(result,projectArea, result.getWeight(), false, true, rSvc, optSvc);
			}
		}
	}

	@Override
	public int postCancelExecution(ITestcaseExecutionRecordRestService.ParametersCancelExecution params) throws TeamRepositoryException {

		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IProcessArea processArea =
				(IProcessArea) getItemService().fetchItem(processAreaHandle,
						new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });
		IProjectAreaHandle projectArea = processArea.getProjectArea();
		IExecutionRequest request = null;
		if (params.requestItemIds != null && params.requestItemIds.length > 0) {
			int totalCancelled = 0;
			for (UUID requestItemId : params.requestItemIds) {
				IExecutionRequestHandle requestH =
						(IExecutionRequestHandle) IExecutionRequest.ITEM_TYPE.createItemHandle(requestItemId, null);
				IRepositoryItemService rSvc =
						(IRepositoryItemService) getService(IRepositoryItemService.class);
				request = (IExecutionRequest) rSvc.fetchItem(requestH, null);
				totalCancelled +=
						internalCancelRequest(processArea, request, params.updateResultState);
			}
			return totalCancelled;
		} else if (params.requestId != null) {
			IAdapterRequestService adapterSvc =
					(IAdapterRequestService) getService(IAdapterRequestService.class);
			request = adapterSvc.findRequestById(params.requestId, projectArea);
			return internalCancelRequest(processArea, request, params.updateResultState);
		} else if (params.resultItemId != null) {
			IExecutionResultHandle erH =
					(IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(params.resultItemId, null);
			IAdapterRequestService requestSvc =
					(IAdapterRequestService) getService(IAdapterRequestService.class);
			request = requestSvc.findExecutionRequestByTerResult(projectArea, erH);
			// Only the result-based lookup is checked for null here; it has no request to cancel,
			// so the call fails instead of counting zero.
			if (request == null) {
				throw new TeamRepositoryException("There is no request to cancel execution");
			}
			return internalCancelRequest(processArea, request, params.updateResultState);
		}

		// Reached when none of the three ways to find a request was supplied, including an empty
		// list of request item ids.
		throw new TeamRepositoryException(
				"Not enought parameters provided to find out the execution request to cancel");

	}

	/**
	 * Marks one request cancelled, tells its selected adapter to cancel and, when asked, moves its
	 * result to a terminal state. Returns 1 when the request was cancelled here and 0 when it was
	 * already cancelled or complete.
	 */
	private int internalCancelRequest(IProcessArea processArea, IExecutionRequest request, boolean updateResultState)
			throws TeamRepositoryException {

		// A request already cancelled or complete is left untouched and counts as zero
		// cancellations; the state names are compared without regard to case, and a null state
		// counts as still active.
		boolean isCancelledOrCompletedRequest =
				request.getState() == null ? false : request.getState().equalsIgnoreCase("com.ibm.rqm.executionframework.common.requeststate.cancelled") || request.getState().equalsIgnoreCase("com.ibm.rqm.executionframework.common.requeststate.complete");
		if (isCancelledOrCompletedRequest) {
			return 0;
		}
		// The owner of the request may cancel without further checks; anyone else must hold the
		// execute permission on the project area, or the assertion throws.
		if (!getAuthenticatedContributor().sameItemId(request.getOwner())) {
			((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(
					processArea.getProjectArea(), "com.ibm.rqm.planning.testcase.execute",
					"cancel");
		}
		// mark request as canceled
		IAdapterRequestRestService.ParamsPostRequest requestParam = new IAdapterRequestRestService.ParamsPostRequest();
		requestParam.isNew = false;
		requestParam.projectAreaItemId = processArea.getProjectArea().getItemId().getUuidValue();
		requestParam.itemId = request.getItemId();
		requestParam.state = "com.ibm.rqm.executionframework.common.requeststate.cancelled";
		IAdapterRequestRestService execRequestRestSvc =
				(IAdapterRequestRestService) getService(IAdapterRequestRestService.class);
		// From here on, request is the item returned by the update call, not the one passed in,
		// and its configuration and result are read from it.
		request = execRequestRestSvc.postCreateRequest(requestParam);

		final IRepositoryItemService rSvc =
				(IRepositoryItemService) getService(IRepositoryItemService.class);
		IConfigurationHandle configH = request.getConfiguration();

		IConfiguration configuration = null;
		// The anonymous Callable must capture an effectively final variable, so the reassigned
		// request is copied here.
		final IExecutionRequest finalRequest = request;
		if (configH != null) {
			configuration = (IConfiguration) rSvc.fetchItem(configH, null);
			// When the request carries a configuration, the adapter and result updates run with
			// that configuration active so both are written against it; with no configuration they
			// run in the current context.
			runWithActiveConfiguration(new Callable<IItem>() {
				@Override
				public IItem call() throws Exception {
					updateAdapterRegistryForCancel(processArea, finalRequest, rSvc);
					if (updateResultState) {
						updateResultForCancel(processArea, finalRequest.getTerResult());
					}
					return null;
				}

			}, configuration);
		} else {
			updateAdapterRegistryForCancel(processArea, request, rSvc);
			if (updateResultState) {
				updateResultForCancel(processArea, finalRequest.getTerResult());
			}
		}

		return 1;
	}

	/**
	 * Sends a cancel instruction to the adapter selected for the request. Nothing is sent when no
	 * adapter was selected or the adapter item no longer exists.
	 */
	private void updateAdapterRegistryForCancel(IProcessArea processArea, IExecutionRequest request,
			IRepositoryItemService rSvc) throws TeamRepositoryException {

		// send cancel instuction to associated adapter
		IToolAdapterHandle adapterH = request.getSelectedAdapter();
		if (adapterH != null && rSvc.itemExists(adapterH)) {
			IToolAdapterRegistrationRestService.ParamsPostAdapterRegistry toolParam =
					new IToolAdapterRegistrationRestService.ParamsPostAdapterRegistry();
			toolParam.projectAreaItemId = processArea.getProjectArea().getItemId().getUuidValue();
			toolParam.isNew = false;
			toolParam.uuid = adapterH.getItemId();
			IInstruction cancelInstruction =
					(IInstruction) IInstruction.HELPER_TYPE.createHelper();
			cancelInstruction.setInstructionType(InstructionType.CANCEL_LITERAL.getName());
			// The adapter matches the instruction by the numeric request id written as text.
			cancelInstruction.setRequestId(String.valueOf(request.getId()));
			toolParam.instructions = new IInstruction[] { cancelInstruction };
			IToolAdapterRegistrationRestService adapterRegistryRestSvc =
					(IToolAdapterRegistrationRestService) getService(IToolAdapterRegistrationRestService.class);
			adapterRegistryRestSvc.postRegister(toolParam);
		}

	}

	/**
	 * Moves the result to deferred or inconclusive, following the project option, by posting an
	 * update; a null result handle means there is nothing to update.
	 */
	private void updateResultForCancel(IProcessArea processArea,
			IExecutionTaskResultHandle erHandle) throws TeamRepositoryException {

		// update the state of the result
		if (erHandle != null) {

			IExecutionResultRestService.ParamsPostExecResult resultParams =
					new IExecutionResultRestService.ParamsPostExecResult();
			resultParams.newExecutionResult = false;
			resultParams.projectArea = processArea.getProjectArea().getItemId().getUuidValue();
			// The team area is set only when the process area is a team area, so a project-area
			// context leaves it unset.
			if (ProcessUtil.isTeamArea(getItemService(), processArea.getItemId())) {
				resultParams.teamArea = processArea.getItemId().getUuidValue();
			}
			resultParams.isCancelExecution = true;
			resultParams.resultItemId = erHandle.getItemId();
			if (PlanningRestUtil.isSetDeferredVerdictOnExecCancel(
					(IOptionRestService) getService(IOptionRestService.class),
					processArea.getProjectArea().getItemId())) {
				resultParams.state = IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId();
			} else {
				resultParams.state = IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId();
			}

			postExecutionResult(resultParams);
		}

	}

	/**
	 * Returns null when no approval JSON is given, so callers can skip the approval update
	 * altogether.
	 */
	private IApprovalRestService.ParamsPostBatchUpdate getApprovalParams(String itemId, String approvalJson,
			String generalComment, String artifactPackageUri, String artifactItemTypeName,
			String esignPassword, String esignComment) {

		if (!RestUtils.isParameterSet(approvalJson)) {
			return null;
		}

		IApprovalRestService.ParamsPostBatchUpdate approveParams =
				new IApprovalRestService.ParamsPostBatchUpdate();
		approveParams.artifactItemId = itemId;
		approveParams.operationJson = approvalJson;
		approveParams.artifactItemTypeName = artifactItemTypeName;
		approveParams.artifactPackageUri = artifactPackageUri;
		approveParams.comment = generalComment;
		approveParams.esignPassword = esignPassword;
		approveParams.esignComment = esignComment;

		return approveParams;

	}

	/**
	 * Only task results carry a workflow state; other items are ignored here and read back as
	 * null.
	 */
	protected void setState(IManagedItem item, String state) {

		if (item instanceof IExecutionTaskResult) {
			((IExecutionTaskResult) item).setWorkflowState(state);
		}

	}

	protected String getState(IManagedItem item) {

		String result = null;
		if (item instanceof IExecutionTaskResult) {
			result = ((IExecutionTaskResult) item).getWorkflowState();
		}
		return result;

	}

	public String getWorkflowType() {

		return IWorkflowService.WorkflowType.TESTCASERESULT.name();
	}

	@Override
	protected String getFieldName(String countField, String id, IProjectAreaHandle projectArea)
			throws TeamRepositoryException {

		// State ids are shown by their display name instead of the raw id; other count fields fall
		// back to the parent class.
		if (countField.equals("stateIds")) {
			return ExecutionResultUtil
					.getResultStateDisplayName(((IExecutionResultStateService) getService(IExecutionResultStateService.class))
							.findStateById(id, projectArea));
		}

		return super.getFieldName(countField, id, projectArea);
	}

	/**
	 * Test phases are ordered as the iterations appear in each development line of the project
	 * area, parents before their children. Keys not matching any iteration label keep their order
	 * and go last; every other field is sorted naturally in place.
	 */
	protected List<String> sortField(String field, IProjectAreaHandle pah, List<String> keys)
			throws TeamRepositoryException {

		if (field.equals("testPhases")) {
			// Works on a copy so the caller's list is not emptied; removing each match also keeps
			// a label that occurs in several lines from being added twice.
			List<String> dupKeys = new ArrayList<String>();
			dupKeys.addAll(keys);
			List<String> sortedList = new ArrayList<String>();
			IProcessWebUIService processSvc =
					(IProcessWebUIService) getService(IProcessWebUIService.class);
			for (IDevelopmentLineHandle handle : ProjectAreaRepository.make(getItemService())
					.readDevelopmentLinesProperty(pah)) {
				IProcessRestService.ParmsGetIterations parmsGetIterations = new IProcessRestService.ParmsGetIterations();
				parmsGetIterations.includeArchived = false;
				parmsGetIterations.uuid = handle.getItemId().getUuidValue();
				IterationDTO[] ds = processSvc.getIterations(parmsGetIterations);
				for (IterationDTO itrDto : ds) {
					String name = itrDto.getLabel();
					if (dupKeys.contains(name)) {
						sortedList.add(name);
						dupKeys.remove(name);
					}

					// Only one level of child iterations is visited; deeper iterations are not
					// matched by label.
					List<IterationDTO> childIterations = itrDto.getIterations();
					processChildIteration(childIterations, dupKeys, sortedList);

				}

			}
			sortedList.addAll(dupKeys);
			return sortedList;
		}

		Collections.sort(keys);
		return keys;
	}

	private void processChildIteration(List<IterationDTO> childIterations, List<String> dupKeys,
			List<String> sortedList) {

		for (IterationDTO itrDto : childIterations) {
			String name = itrDto.getLabel();
			if (dupKeys.contains(name)) {
				sortedList.add(name);
				dupKeys.remove(name);
			}
		}
	}

	public String getNameForResult(IExecutionResultRestService.ParamsGetResultName params) throws TeamRepositoryException {

		if (!RestUtils.isParameterSet(params.projectArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_ProjectAreaNotProvided"));
		}
		IProjectAreaHandle projectArea =
				(IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectArea), null);
		return ((IExecutionResultService) getService(IExecutionResultService.class))
				.nameUniquenessConstraintForNewResult(projectArea, params.suggestedName);
	}

	public IDataQuery getStepCountSearchQueryWithResult(ICountSearchRestService.CountSearchParamWrapper pagingParams,
			ArrayList<Object> queryParamList) throws TeamRepositoryException {

		BaseExecutionResultQueryModel.ExecutionResultQueryModel model = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
		query.filter(filterPredicate);

		// The trailing numbers give the column position of each selected value in the result rows,
		// so readers of the rows depend on this order; insert new columns after these or renumber
		// their readers.
		query.select(query.sum(model.scriptStepCountPassed())); // 0
		query.select(query.sum(model.scriptStepCountFailed())); // 1
		query.select(query.sum(model.scriptStepCountBlocked())); // 2
		query.select(query.sum(model.scriptStepCountInconclusive())); // 3
		query.select(query.sum(model.scriptStepCountAttempted())); // 4
		query.select(query.sum(model.scriptStepCount())); // 5
		query.select(query.sum(model.scriptStepCountPermFailed())); // 6
		query.select(query.sum(model.scriptStepCountDeferred())); // 7
		query.select(query.sum(model.scriptStepCountSkipped())); // 8

		// Column 9 counts distinct results, so a result is counted once however many rows the
		// filter joins in.
		query.select(query.countDistinct(model.itemId())); // 9
		IProjectAreaHandle pa = null;
		// The project area is resolved only when a non-empty process area id is given; otherwise
		// the count field is looked up with a null project area.
		if (pagingParams.processArea != null && pagingParams.processArea.length() > 0) {
			pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(pagingParams.processArea), null);
		}

		ICountSearchService svc =getCountSearchService();

		IField countField = svc.getCountField(pagingParams.countField, pa);

		// With a count field the sums are split into one row per value of that field; without one
		// the query returns a single total row.
		if (countField != null) {
			query.select(countField);
			query.groupBy(countField);
		}

		return query;
	}

	public IDataQuery getStepCountSearchQueryWithoutResult(ICountSearchRestService.CountSearchParamWrapper pagingParams,
			ArrayList<Object> queryParamList) throws TeamRepositoryException {

		return null;
	}

	private void addCopiedArtifactsToDTO(IExecutionResult executionResult,
			final ExecutionResultSummaryDTO dto) throws TeamRepositoryException {

		// Only copied-from and copied-root links are filled in; copied-to links are neither
		// resolved nor added.
		addCopiedArtifactsToDTO(executionResult, new TestArtifactRestCommon.SetCopyInfoOnDTO(this) {
			public boolean resolveCopiedToReferences() {

				return false;
			}

			public void addCopiedToArtifacts(List<CopiedArtifactLinkDTO> linkDTOs) {
			}

			public void addCopiedFromArtifact(CopiedArtifactLinkDTO linkDTO) {

				dto.setCopiedFromArtifact(linkDTO);
			}

			public void addCopiedRootArtifact(CopiedArtifactLinkDTO linkDTO) {

				dto.setCopiedRootArtifact(linkDTO);
			}
		});
	}

	public CopiesDTO[] getCopies(IExecutionResultRestService.ParamsGetExecResult params) throws TeamRepositoryException {

		List<CopiesDTO> copiesDTOs = new ArrayList<CopiesDTO>();
		// Returns an empty array unless copy info is requested and a result item id is given; at
		// most one entry is ever returned.
		if (params.resolveCopiedArtifactInfo && params.resultItemId != null) {
			IExecutionResultHandle resultHandle =
					(IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE, params.resultItemId, params.resultStateId);
			if (resultHandle != null) {
				IExecutionResult executionResultItem =
						(IExecutionResult) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(resultHandle, null);
				CopiesDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createCopiesDTO();
				dto.setItemId(executionResultItem.getItemId().getUuidValue());
				dto.setName(executionResultItem.getName());
				addCopiedArtifactsToDTO(executionResultItem, dto);
				copiesDTOs.add(dto);
			}
		}
		return copiesDTOs.toArray(new CopiesDTO[copiesDTOs.size()]);
	}

	protected IItemHandle getCopiedFrom(IItem currentItem) {

		if (currentItem instanceof IExecutionResult) {
			return ((IExecutionResult) currentItem).getCopiedFrom();
		}
		return null;
	}

	protected IItemHandle getCopiedRoot(IItem currentItem) {

		if (currentItem instanceof IExecutionResult) {
			return ((IExecutionResult) currentItem).getCopiedRoot();
		}
		return null;
	}

	protected IProcessAreaHandle getProcessArea(IItem currentItem) {

		if (currentItem instanceof IExecutionResult) {
			return ((IExecutionResult) currentItem).getProcessArea();
		}
		return null;
	}

	protected String getItemName(IItemHandle handle) throws TeamRepositoryException {

		IItem fullState = getFullState(handle);
		if (fullState instanceof IExecutionResult) {
			return ((IExecutionResult) fullState).getName();
		}
		return null;
	}

	/**
	 * Returns -1 when the handle does not resolve to an execution result.
	 */
	protected int getId(IItemHandle handle) throws TeamRepositoryException {

		IItem fullState = getFullState(handle);
		if (fullState instanceof IExecutionResult) {
			return ((IExecutionResult) fullState).getId();
		}
		return -1;
	}

	/**
	 * A copied root counts only when it exists and is not archived.
	 */
	protected boolean isValidCopiedRootArtifact(TestArtifact testArtifact) {

		if (testArtifact != null && !testArtifact.isArchived()) {
			return true;
		}
		return false;
	}

	protected IItemQuery getCopiedFromQuery() {

		BaseExecutionResultQueryModel.ExecutionResultQueryModel model = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		// Finds unarchived results in one project area that were copied from one item; the first
		// handle argument is the project area and the second the source item.
		query.filter(model.processArea().projectArea()._eq(query.newItemHandleArg())._and(model
				.copiedFrom()._eq(query.newItemHandleArg())._and(model.archived()._isFalse())));
		return query;
	}
}
