/*
 * Creates or updates an execution result from an XML payload bound to Executionresult, and can
 * also apply a single step result to an existing execution result. handle gives an id-less PUT an
 * id before the superclass handles the request, and unmarshal receives the parsed payload together
 * with the request URI. unmarshal first looks up any existing result. It then copies plain fields
 * into a ParamsPostExecResult and resolves linked artifacts through GET handlers registered with
 * IIntegrationService. Step results are converted by jaxbStepResultToStepResult, and add and
 * remove sets for attachments, channels and defects are computed against the stored result. After
 * IExecutionResultRestService saves the data, enhanceProcess and enhanceCmIntegration add
 * approvals and change-management links, and an Atom entry with the new ids may be written to the
 * response.
 */
package com.ibm.rqm.oslc.service.internal.integration.handler.put;

import com.google.common.collect.ImmutableSet;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.defects.service.internal.rest.ICmIntegrationRestService;
import com.ibm.rqm.defects.service.internal.rest.ICmIntegrationRestService.ParamsPostNewLink;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService.DefaultExecutionState;
import com.ibm.rqm.execution.common.service.IToolAdapterRegistrationService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService.ParamsPostExecResult;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService.ParamsPostUpdateStepResult;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionElementResultDTO;
import com.ibm.rqm.execution.service.ExecutionRestPathConstants;
import com.ibm.rqm.http.status.BadRequestError;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IRetryableURIHandler;
import com.ibm.rqm.integration.common.IURIHandler;
import com.ibm.rqm.integration.common.IntegrationServiceURIException;
import com.ibm.rqm.integration.common.InvalidPropertyException;
import com.ibm.rqm.integration.common.MissingRequiredPropertyException;
import com.ibm.rqm.integration.handler.error.UnexpectedHttpStatusError;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.internal.URIHandlerRegistryReader;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.internal.util.CategoryUtils;
import com.ibm.rqm.oslc.internal.util.Weights;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IRichTextCustomAttributeValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.editor.PropertyJSONUtil;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.RemoteExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryValueSetRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService.ParamsGetCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.integration.jaxb.JaxbUtils;
import com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService;
import com.ibm.rqm.requirement.service.integration.AbstractProcessEnablePostHandler;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.rqm.string.StringUtils;
import com.ibm.rqm.xml.bind.Approvals;
import com.ibm.rqm.xml.bind.Details;
import com.ibm.rqm.xml.bind.Executionresult;
import com.ibm.rqm.xml.bind.Owner;
import com.ibm.rqm.xml.bind.StepResult;
import com.ibm.rqm.xml.bind.StepResult.CustomAttributes;
import com.ibm.rqm.xml.bind.StepResult.CustomAttributes.CustomAttribute;
import com.ibm.rqm.xml.bind.StepResult.Properties.Property;
import com.ibm.rqm.xml.bind.StepResult.StepAttachment;
import com.ibm.team.interop.common.IExternalProxy;
import com.ibm.team.interop.common.service.IInteropService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Generic on Executionresult, the JAXB type that the request body is bound to. It is retryable
 * through shouldRetryOnException, and it gets its approval handling from the process-enabled post
 * handler it extends.
 */
public class ExecutionResultPutHandler extends AbstractProcessEnablePostHandler<Executionresult> implements ExecutionRestPathConstants, IRetryableURIHandler<Executionresult>
{
	/**
	 * The defect link type string in the XML message.
	 */
	public static final String LINK_DEFECT = "defect";
	
	/**
	 * Name of the unqualified step-result attribute that is read as the actual result when the
	 * actualResult element is missing or has no content.
	 */
	public static final String ACTUAL_RESULT = "actualResult"; 
	
	/**
	 * Only a PUT whose URI has no id is changed: it gets the id getIdPrefix() plus
	 * getExternalId(uri, request), so an id is present before super.handle processes the request.
	 * Every other method, and every PUT that already carries an id, passes straight through
	 * unchanged.
	 */
	@Override
	public void handle(IIntegrationServiceURI uri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException {

		// The method name is compared without regard to case, so "put" and "PUT" are treated the
		// same.
		if ("PUT".equalsIgnoreCase(request.getMethod()) && !uri.hasId()) {

			log.warn("PUT request for the ExecutionResult artifact without an id is improper usage; please provide a known id in the PUT request url. To avoid this warning message adopt Adapter Library of version 4.0 or above.");

			uri.setId(getIdPrefix() + getExternalId(uri, request));
			
		}
		
		super.handle(uri, request, response);
	}
	
	/**
	 * Builds one ParamsPostExecResult from the payload and posts it, or, when stepResultItemId is
	 * set, applies only that step to the existing result. Problems with optional links are logged
	 * and skipped. A missing or unresolvable execution work item, an invalid weight, a bad custom
	 * attribute or a missing step description fails the whole request with an exception.
	 */
	@Override
	protected void unmarshal(Executionresult jaxbER, IIntegrationServiceURI iuri, UUID stateID, HttpServletResponse response) throws TeamRepositoryException {
		
		IQueryService querySvc = getService(IQueryService.class);
		IAttachmentRestService attachService = getService(IAttachmentRestService.class);
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		
		IExecutionResultRestService executionResultRestService = getService(IExecutionResultRestService.class);
		IExecutionResultService resultSvc = getService(IExecutionResultService.class);
		
		// postParams collects every value derived below. isExecution is always true on this path,
		// and the project area comes from the request URI rather than from the payload.
		ParamsPostExecResult postParams = new ParamsPostExecResult();
		IProjectAreaHandle projectArea = iuri.getProjectArea();
		postParams.projectArea = projectArea.getItemId().getUuidValue();
		postParams.isExecution = true;

		Integer resultId = null;
		String externalId = null;

		// Id precedence: an internal id wins. Otherwise an id that starts with the executionresult
		// URN prefix yields the number after that prefix, and any other id is kept as an external
		// id. Example: "urn:com.ibm.rqm:executionresult:42" gives resultId 42, while "run-7" sets
		// externalId and postParams.externalId to "run-7". A non-numeric suffix after the prefix
		// makes Integer.valueOf throw NumberFormatException.
		if(iuri.hasInternalId()){
			resultId = Integer.valueOf(iuri.getInternalId());
		}else if(iuri.hasId()){
			String id = iuri.getId();
			if(id.startsWith("urn:com.ibm.rqm:executionresult:")){
				String idString = id.substring("urn:com.ibm.rqm:executionresult:".length());
				resultId = Integer.valueOf(idString);
			}else{
				externalId = id;
				postParams.externalId = externalId;
			}
		}

		IExecutionResult result = null;
		// A failed lookup is only logged. result then stays null, and the request continues as the
		// creation of a new result.
		try {
			if(resultId != null){
				result = resultSvc.findExecutionResultWithId(resultId, false, projectArea);
			}else if(externalId != null){
				result = resultSvc.findExecutionResultWithExternalId(externalId, false, false, projectArea);
			}
		} catch (TeamRepositoryException e) {
			log.warn(e.getMessage());
		}

		// A null result marks a creation (201). An existing one is updated (200), and its item id
		// is recorded. The status set here is provisional, because sendResponseForResultCreated
		// sets it again when it runs.
		if (result == null){
			response.setStatus(HttpServletResponse.SC_CREATED);
			postParams.newExecutionResult = true;
		}else {
			response.setStatus(HttpServletResponse.SC_OK);
			postParams.newExecutionResult = false;
			postParams.resultItemId = result.getItemId();
			// The state id for an update comes from the URI if it has one, and otherwise from a
			// non-blank stateid element in the payload. If neither is present, resultStateId stays
			// unset.
			if (stateID == null) {
				// Compensate for this being null in the URI in some cases.
				String stateId = jaxbER.getStateid();
				if (stateId != null && stateId.trim().length() > 0) {
					stateID = UUID.valueOf(jaxbER.getStateid());
				}
			}
			if (stateID != null) {
				postParams.resultStateId = stateID;
			}
		}

		String title = jaxbER.getTitle();
		// Titles of 60 or more characters are passed through Util.trimToSmallString. Shorter
		// titles and a null title are used unchanged as the name.
		if(title != null && title.length() >= 60){
			title = Util.trimToSmallString(title);
		}
		
		postParams.name = title;
		// State and approval state are copied only when their elements are present, so an absent
		// element leaves the params field untouched.
		if(jaxbER.getState() != null) postParams.state = jaxbER.getState().getContent();
		if(jaxbER.getApprovalstate() != null) postParams.workflowState = jaxbER.getApprovalstate().getContent();
		
		Owner jaxbOwner = jaxbER.getOwner();
		if(jaxbOwner != null){
			String ownerUserId = jaxbOwner.getContent();
			// A blank or whitespace-only owner id is sent as null instead of an empty user id.
			postParams.owner = isSet(ownerUserId) ? ownerUserId : null;
		}

		// A start time made only of digits is taken directly as a long, so "12345" becomes 12345L.
		// Any other text is parsed as a date by Util.parseDate. A missing element gives 0.
		if(jaxbER.getStarttime() != null){
			String xmlStartDate = jaxbER.getStarttime().toXMLFormat();
			if( xmlStartDate.matches("\\d+") ){
				postParams.startTime = Long.valueOf(xmlStartDate);
			}else if(xmlStartDate != null){
				postParams.startTime = Util.parseDate(xmlStartDate).getTime();
			}
		}else{
			postParams.startTime = 0L;
		}

		// End time follows the same rules as start time: digits are read as a long, other text is
		// parsed as a date, and a missing element gives 0.
		if(jaxbER.getEndtime() != null){
			String xmlEndDate = jaxbER.getEndtime().toXMLFormat();
			if(xmlEndDate != null && xmlEndDate.matches("\\d+")){
				postParams.endTime = Long.valueOf(xmlEndDate);
			}else if(xmlEndDate != null){
				postParams.endTime = Util.parseDate(xmlEndDate).getTime();
			}
		}else{
			postParams.endTime = 0L;
		}

		postParams.variableJson = JaxbUtils.toVariablesJson(jaxbER.getVariables());

		// Any failure while building the custom attribute JSON is logged. Only
		// InvalidPropertyException is rethrown, so other errors just leave customAttributesJson
		// unset and the save goes ahead.
		try
		{
			ICustomAttributeRestService customAttrService = getService(ICustomAttributeRestService.class);
			postParams.customAttributesJson = JaxbUtils.getCustomAttributeJSON(customAttrService, projectArea, ItemScope.TESTCASE_RESULT_LITERAL, jaxbER.getCustomAttributes());
		}
		catch(Exception e)
		{
			log.warn("Error creating custom attributes for execution result " + postParams.name, e);
			if(e instanceof InvalidPropertyException){
				throw(InvalidPropertyException) e;
			}
		}
		
		// Adapter that lets the shared CategoryUtils code read term and value from this payload's
		// category type. It casts without checking, so only Executionresult.Category objects may
		// be passed to it.
		CategoryUtils.JaxbCategoryHandler jaxbCategoryHandler = new CategoryUtils.JaxbCategoryHandler()
		{
			@Override
			public String getTerm(Object category)
			{
				return ((Executionresult.Category) category).getTerm();
			}
			
			@Override
			public String getValue(Object category)
			{
				return ((Executionresult.Category) category).getValue();
			}
		};
		
		// The category list is copied into an Object array and resolved against the project area
		// for the execution result item type. The service instances are passed through to
		// CategoryUtils.processCategories.
		postParams.categories = CategoryUtils.processCategories(jaxbER.getCategory().toArray(new Object[jaxbER.getCategory().size()]), 
				jaxbCategoryHandler, iuri.getProjectArea(), IExecutionResult.ITEM_TYPE, 
				jaxbER.getTitle(), this.log, 
				getService(ICategoryRestService.class), getService(ICategoryTypeRestService.class), getService(ICategoryValueSetRestService.class), getService(IRepositoryItemService.class), getService(ITransactionService.class));
		
		Details jaxbDetails = jaxbER.getDetails();
		// Details with content are serialized as UTF-8 rich text and tagged application/xhtml+xml.
		// Missing or empty details leave content and contentType unset.
		if(jaxbDetails != null && jaxbDetails.getContent().size()>0){
			String richText = getRichTextString(jaxbDetails.getContent(), "UTF-8");
			postParams.content = richText;
			postParams.contentType = "application/xhtml+xml";
		}
		IIntegrationService integrationService = getService(IIntegrationService.class);

		Executionresult.Labresource jaxbLabresource = jaxbER.getLabresource();
		// The lab resource href is resolved relative to the request URI and looked up with the
		// registered labresource GET handler. Both a handle that is not found and a bad href are
		// logged, and labResourceItemId stays null so that the adapter fallbacks below can still
		// fill it.
		if(jaxbLabresource != null){
			IURIHandler<?> labResourceGetHandler = integrationService.getHandler("labresource", "GET");
			String href = jaxbLabresource.getHref();
			try{
				IIntegrationServiceURI linkURI = iuri.resolveHref(href);
				IItemHandle resourceHandle = (IItemHandle) labResourceGetHandler.getItem(linkURI);
				if(resourceHandle != null){
					postParams.labResourceItemId = resourceHandle.getItemId();
				}else{
					log.warn("no target lab resource found for link " + href + " from execution result " + jaxbER.getTitle());
				}
			}catch(IntegrationServiceURIException e){
				log.warn("Invalid Labresource link " + href, e);
			}
		}
		
		/**
		 * Lookup lab resource id when the adapter id is presented, the lab resource is not presented or invalid and it
		 * is the case of a creation of the execution result.
		 */
		String adapterId =  jaxbER.getAdapterId(); 
		// On an update this fallback is skipped, so an adapter id never supplies the lab resource
		// of an existing result.
		if(postParams.newExecutionResult && postParams.labResourceItemId == null && isSet(adapterId)){
			postParams.labResourceItemId = getMachineId(iuri, adapterId);
		}
		
		postParams.buildId = jaxbER.getBuildid();
		postParams.log = jaxbER.getLog();
		

        // Default for remoteExecution when the payload gives none: true only if the existing
        // result's versioned script points at a RemoteExecutionScriptHandle, and false for a new
        // result.
        boolean isRemoteExecutionScript = false;

		if (result != null) {
			IVersionedExecutionScriptHandle versionedExecutionScriptHandle = result.getVScript();
			if (versionedExecutionScriptHandle != null) {
				// The complete script is fetched just to inspect its execution script handle.
				IVersionedExecutionScript versionedExecutionScript = (IVersionedExecutionScript) rSvc
						.fetchItem(versionedExecutionScriptHandle, IRepositoryItemService.COMPLETE);
				if (versionedExecutionScript.getExecutionScript() instanceof RemoteExecutionScriptHandle) {
					isRemoteExecutionScript = true;
				}
			}
		}
		// An explicit remoteexecution flag overrides the value derived from the stored script.
		// This must be settled before step results are converted, because
		// jaxbStepResultToStepResult reads remoteExecution to decide whether a step description is
		// required.
		Boolean isRemote = jaxbER.isRemoteexecution();
		if (isRemote != null) {
			postParams.remoteExecution = isRemote;
		} else {
			postParams.remoteExecution = isRemoteExecutionScript;
		}

		// Iterations are copied only when present, so an update without the element does not
		// overwrite the stored value.
		Integer iterations = jaxbER.getIterations();
		if (iterations != null) {
			postParams.iterations = iterations;
		}
		
		// Step results are flattened into one array. index counts every converted entry, top-level
		// steps and keyword children alike, and jaxbStepResultToStepResult uses it to pick the
		// stored element at the same position. Example: steps A, K with children k1 and k2, then B
		// get indexes 0, 1, 2, 3 and 4.
		List<StepResult> stepResultList = null;
		if (jaxbER.getStepResults() != null) {
			stepResultList = jaxbER.getStepResults().getStepResult();
			List<ParamsPostUpdateStepResult> stepResultsParams = new ArrayList<ParamsPostUpdateStepResult>();

			int index = 0;
			String projectAreaItemId = projectArea.getItemId().getUuidValue();
			for (StepResult stepResult : stepResultList) {
				ParamsPostUpdateStepResult params = jaxbStepResultToStepResult(querySvc, rSvc, attachService,
						projectAreaItemId, result, postParams, index, stepResult, iuri.isEtlMode());
				index++;
				// keywordStepType codes: 0 is a normal top-level step, 1 a top-level keyword that
				// carries child results, 2 a top-level keyword without them, 3 a child step, and 4
				// a keyword nested as a child.
				if (stepResult.getStepType() != null
						&& stepResult.getStepType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE)) {
					// Keyword execution:
					// The top keyword is marked if it was requested by the sender to calculate the
					// result or not
					params.keywordStepType = stepResult.getStepResults() != null ? 1 : 2;
				} else {
					// normal step
					params.keywordStepType = 0;
				}
				stepResultsParams.add(params);
				// Only one level of children is read. A child keyword gets code 4, but its own
				// stepResults are not traversed.
				if (stepResult.getStepResults() != null) {
					List<StepResult> keywordStepResults = stepResult.getStepResults().getStepResult();
					Iterator<StepResult> keywordIterator = keywordStepResults.iterator();
					while (keywordIterator.hasNext()) {
						StepResult jaxbKeywordStepResult = keywordIterator.next();
						ParamsPostUpdateStepResult keyParams = jaxbStepResultToStepResult(querySvc, rSvc, attachService,
								projectAreaItemId, result, postParams, index, jaxbKeywordStepResult, iuri.isEtlMode());
						index++;
						if (jaxbKeywordStepResult.getStepType() != null
								&& jaxbKeywordStepResult.getStepType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE)) {
							// Nested Keyword:;
							keyParams.keywordStepType = 4;
						} else {
							keyParams.keywordStepType = 3;
						}
						stepResultsParams.add(keyParams);
					}
				}
			}
			// The flattened list keeps the payload order, with each keyword's children directly
			// after it.
			postParams.elementResultParams = stepResultsParams
					.toArray(new ParamsPostUpdateStepResult[stepResultsParams.size()]);
		} else {
			// A missing stepResults element sends an empty array rather than null.
			postParams.elementResultParams = new ParamsPostUpdateStepResult[0];
		}
		
		// Each extension element in the any list with non-blank text becomes a property entry
		// keyed by its local name. Elements with blank text are skipped before the adapterId check
		// below.
		List<IPropertyEntry> props = new ArrayList<IPropertyEntry>();
		for (Element element : jaxbER.getAny())
		{
			String localName = element.getLocalName();
			String xmlNameSpace = element.getNamespaceURI();
			
			if(!isSet(element.getTextContent())){
				continue;
			}
			
			String value = element.getTextContent();
			
			/**
			 * For Execution result creation, extra attribute adapterId may also be used as the lab resource reference 
			 * in the event that link to lab resource is not available.
			 */
			if (postParams.newExecutionResult && postParams.labResourceItemId == null && isSet(value) && "adapterId".equals(localName)) {
				postParams.labResourceItemId = getMachineId(iuri, value);
			}
			
			// The element's namespace becomes the property type. Elements without a namespace get
			// a fixed default executionresult namespace instead.
			if (xmlNameSpace != null)
			{
				props.add(createProperty(localName, value, xmlNameSpace));
			}
			else
			{
				props.add(createProperty(localName, value, "http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1"));
			}
		}
		
		// The plain machine name is used only when no lab resource item was resolved from the
		// link, the adapterId element or an adapterId extension element.
		if(postParams.labResourceItemId == null){
			// if no labresource
			postParams.machine = jaxbER.getMachine();
		}
		

		// A marshalling failure is logged with the property list and leaves propsJsonString unset.
		// It does not fail the request.
		try 
		{
			String propJson = PropertyJSONUtil.createPropertiesJSONString(props);
			postParams.propsJsonString = propJson;
		}
		catch (MarshallingException marshallingException)
		{
			LogUtils.error("com.ibm.rqm.execution.service", marshallingException, "EXEC_RESULT_PUT_HANDLER_MARSHAL_ERROR", props);
		}
		


		// Ids are collected from the payload links. For an update these lists are later reduced to
		// just the entries that still have to be added.
		List<String> attachmentIds = new ArrayList<String>();
		List<Integer> defectIds = new ArrayList<Integer>();
		List<String> channelIds = new ArrayList<String>();
		
		// GET handlers are looked up by resource type name and are used below to turn resolved
		// hrefs into item handles.
		IURIHandler<?> testcaseGetHandler = integrationService.getHandler("testcase", "GET");

		IURIHandler<?> testscriptGetHandler = integrationService.getHandler("testscript", "GET");
		IURIHandler<?> remotescriptGetHandler = integrationService.getHandler("remotescript", "GET");
		IURIHandler<?> datapoolGetHandler = integrationService.getHandler("datapool", "GET");
		IURIHandler<?> terGetHandler = integrationService.getHandler("executionworkitem", "GET");
		IURIHandler<?> buildRecordGetHandler = integrationService.getHandler("buildrecord", "GET");	
        IURIHandler<?> channelGetHandler = integrationService.getHandler("channel", "GET");

        
        // A defect link with rel=affectedby marks the request as not coming from an adapter
        boolean isProbablyRequestFromAdapter = true;
        
		// Each attachment href is turned into an attachment handle by JaxbUtils.getAttachment,
		// using the IRI prefix, and is kept as its UUID string.
		if (jaxbER.getAttachment() != null)
		{
			List<Executionresult.Attachment> attachments = jaxbER.getAttachment();
			for (Executionresult.Attachment attachment : attachments)
			{
				try {
					// Attachment hrefs that do not resolve to an attachment are skipped. An
					// invalid link is logged and skipped without stopping the loop.
					IAttachmentHandle attachmentH = JaxbUtils.getAttachment(querySvc, attachService, attachment.getHref(), getIRIPrefix());
					if(attachmentH != null){
						attachmentIds.add(attachmentH.getItemId().getUuidValue());
					}
				} catch (IntegrationServiceURIException e) {
					log.warn("Invalid link id" + e);
				}
			}
		}

		
		// Each channel href must resolve and must belong to the request's project area, which
		// sameProjectArea checks. A failing channel is logged and skipped while the other channels
		// are still read.
		try {
			if (jaxbER.getChannel() != null)
            {
                List<Executionresult.Channel> channels = jaxbER.getChannel();
                for (Executionresult.Channel channel : channels)
                {
                    try {
                        IIntegrationServiceURI channelUri = iuri.resolveHref(channel.getHref());
                        iuri.sameProjectArea(channelUri);
                        ChannelHandle channelH = (ChannelHandle) channelGetHandler.getItem(channelUri);
                        if(channelH != null){
                            channelIds.add(channelH.getItemId().getUuidValue());
                        }
                    } catch(IntegrationServiceURIException e){
                        log.warn("cannot create reference to channel " + channel.getHref() + " from execution result", e);
                    }
                }
            }
		} catch (IntegrationServiceURIException e) {
			log.warn("Invalid channel link id" + e);
		}

		
		// Contributions are passed on as a JSON array of name and value objects, with the href as
		// the value. The array is serialized even when empty, giving "[]".
		JSONArray linkContributionsArray = new JSONArray();
		if (jaxbER.getContribution() != null)
		{
			List<Executionresult.Contribution> contributions = jaxbER.getContribution();
			for (Executionresult.Contribution contribution : contributions)
			{
			    JSONObject jsonContribution = new JSONObject();
			    jsonContribution.put("name", contribution.getName());
			    jsonContribution.put("value", contribution.getHref());
			    linkContributionsArray.add(jsonContribution);
			}
		}
		postParams.linkContributionsJson = linkContributionsArray.toString();
		try {
			if (jaxbER.getDefect() != null)
			{
				List<Executionresult.Defect> defects = jaxbER.getDefect();
				for (Executionresult.Defect defect : defects)
				{
					// An href that contains "defect/CQ" is resolved through the interop proxy. Any
					// other href is resolved as an integration URI.
					String defectURI = defect.getHref();
					// The id starts right after the "defect/CQ/" segment: indexOf("defect/CQ")
					// plus 6 for LINK_DEFECT, 3 for "/CQ" and 1 for the following slash. Example:
					// ".../defect/CQ/ABC1" yields "ABC1".
					if (defectURI.contains("defect/CQ")) {
						// Resolve the work item through the interop proxy of the defect
						String defectId = defectURI
								.substring(defectURI.indexOf("defect/CQ") + LINK_DEFECT.length() + "/CQ".length() + 1);
						// Reserved characters are percent-encoded before the proxy lookup, so
						// "a@b:c/d" becomes "a%40b%3Ac%2Fd".
						defectId = defectId.replaceAll("@", "%40");
						defectId = defectId.replaceAll(":", "%3A");
						defectId = defectId.replaceAll("/", "%2F");

						IInteropService interopService = (IInteropService) getService(IInteropService.class);
						// If the interop service, the proxy or the fetched work item is missing,
						// that defect is left out without a warning.
						if (interopService != null) {
							IExternalProxy proxy = interopService.findProxybyUri(defectId);
							if (proxy != null) {
								IItemHandle handle = interopService.getTargetItem(proxy);
								IWorkItem wi = (IWorkItem) RepositoryUtils.fetchItem(rSvc, handle);
								if (wi != null) {
									defectIds.add(wi.getId());
								}
							}
						}
					} else {
						
						// Defects with rel affectedby, in any letter case, are not collected here.
						// enhanceCmIntegration links them after the save, and seeing one
						// suppresses the XML response body.
						if(defect.getRel() != null && defect.getRel().toLowerCase(Locale.ROOT).equals("affectedby")) {
							isProbablyRequestFromAdapter = false;
							continue;
						}
						// An unresolvable defect href is caught outside the loop, so any defects
						// after it in the list are not read.
						IIntegrationServiceURI defectUri = iuri.resolveHref(defectURI);
						String defectId = defectUri.getInternalId();
						// Without an internal id, the text after the last "<IRI prefix>workitem:"
						// is used as the defect number, including a prefix found at position 0.
						if (!isSet(defectId)) { //remove defect Uri prefix to extract defect number
							defectId = defectUri.getId();
							String prefix = getIRIPrefix() + "workitem" + ":";
							int index = defectId.lastIndexOf(prefix);
							if (index >= 0) {
								defectId = defectId.substring(index + prefix.length());
							}
						}
						
						// A non-numeric id is logged and skipped, and the remaining defects are
						// still processed.
						try{
							defectIds.add(Integer.valueOf(defectId));
						}catch(NumberFormatException e){
							log.warn("Invalid workitem id:" + defectId, e);
						}
					}
				}
			}
		} catch (IntegrationServiceURIException e) {
			log.warn("Invalid link id" + e);
		}

		// A testscript link takes precedence over a remotescript link. Either one sets
		// postParams.script to the script's UUID, or to null when the handler finds nothing.
		try {
			if (jaxbER.getTestscript() != null)
			{
				IIntegrationServiceURI linkURI = iuri.resolveHref(jaxbER.getTestscript().getHref());
				IItemHandle testScriptHandle = (IItemHandle) testscriptGetHandler.getItem(linkURI);
				postParams.script = testScriptHandle != null ? testScriptHandle.getItemId().getUuidValue() : null;
			}else if(jaxbER.getRemotescript() != null){
				IIntegrationServiceURI linkURI = iuri.resolveHref(jaxbER.getRemotescript().getHref());
				IItemHandle remoteScriptHandle = (IItemHandle) remotescriptGetHandler.getItem(linkURI);
				postParams.script = remoteScriptHandle != null ? remoteScriptHandle.getItemId().getUuidValue() : null;
			}
		} catch (IntegrationServiceURIException e) {
			log.warn("Invalid testscript link " + (jaxbER.getTestscript()!= null? jaxbER.getTestscript().getHref():jaxbER.getRemotescript().getHref()), e);
		}

		// An unresolved datapool leaves datapoolItemId unset. A bad href is logged and does not
		// stop the request.
		try {
			if (jaxbER.getDatapool() != null)
			{
				IIntegrationServiceURI linkURI = iuri.resolveHref(jaxbER.getDatapool().getHref());
				IItemHandle datapoolHandle = (IItemHandle) datapoolGetHandler.getItem(linkURI);
				if(datapoolHandle != null){
					postParams.datapoolItemId = datapoolHandle.getItemId().getUuidValue();
				}
			}
		} catch (IntegrationServiceURIException e) {
			log.warn("Invalid datapool link " + jaxbER.getDatapool().getHref(), e);
		}

		// An unresolved test case leaves testCase unset. A bad href is logged and does not stop
		// the request.
		try {
			if (jaxbER.getTestcase() != null){
				IIntegrationServiceURI linkURI = iuri.resolveHref(jaxbER.getTestcase().getHref());
				IItemHandle vtestCaseHandle = (IItemHandle) testcaseGetHandler.getItem(linkURI);
				if(vtestCaseHandle != null){
					postParams.testCase = vtestCaseHandle.getItemId().getUuidValue();
				}
			}
		} catch (IntegrationServiceURIException e) {
			log.warn("Invalid testcase link " + jaxbER.getTestcase().getHref(), e);
		}

		// The execution work item is the only link the payload is required to carry.
		Executionresult.Executionworkitem tcer = jaxbER.getExecutionworkitem();

		// BadRequestError, UnexpectedHttpStatusError and MissingRequiredPropertyException are
		// rethrown as they are. Every other exception, including a bad href, becomes
		// InvalidPropertyException with the generic invalid executionworkitem message.
		try {
			if (tcer == null){
				throw new MissingRequiredPropertyException(
						Messages.getClientString("Integration_OslcService_22", "executionworkitem"));
			}

			IIntegrationServiceURI tcerLocation;

			// With an href, the work item must already exist. With only an identifier, the
			// embedded work item is first created or updated through the registered
			// executionworkitem PUT handler and is then looked up at that same location.
			if(isSet(tcer.getHref())){
				tcerLocation = iuri.resolveHref(tcer.getHref());
			}else{
				//execution work item link lacks href which will contain pointer to the
				//tcer artifact but instead there is an "identifier" element.
				if(!isSet(tcer.getIdentifier())){
					final String message = "An attempt was made to PUT an executionresult (%s) but its child executionworkitem has no href attribute or identifier element.  One or the other is required.";
					throw new BadRequestError(String.format(message, iuri));
				}
				tcerLocation = iuri.resolveHref(tcer.getIdentifier());

				try {
					IURIHandler execWorkItemPutHandler = URIHandlerRegistryReader.getInstance().getURIHandler("executionworkitem", "PUT");
					// No state id is passed to the PUT handler. Only 200 or 201 count as success,
					// and any other status raises UnexpectedHttpStatusError.
					int statusCode = execWorkItemPutHandler.createOrUpdate(tcerLocation, tcer, null);
					ImmutableSet<Integer> validCodes = ImmutableSet.of(HttpServletResponse.SC_OK,
							HttpServletResponse.SC_CREATED);
					if(!validCodes.contains(statusCode)) {
						throw new UnexpectedHttpStatusError(validCodes, statusCode);
					}
				} catch (DuplicateResourceException e) {
					final String message = "An attempt was made to create a new TCER (%s) while handling the PUT request for an executionresult (%s) but such a TCER already exists (%s).";
					throw new BadRequestError(String.format(message, tcerLocation, iuri, e.getItem().getItemId()));
				}
			}

			// When no work item is found, fetchItemId's InvalidPropertyException reaches the
			// generic catch, which replaces it with one carrying the same message.
			postParams.ewiItemId = fetchItemId(terGetHandler, tcerLocation);
		}
		catch(BadRequestError e){
			throw e;
		}
		catch(UnexpectedHttpStatusError e){
			throw e;
		}
		catch(MissingRequiredPropertyException m){
			throw m;
		}
		catch (Exception e)
		{
			String message = Messages.getClientString("Integration_OslcService_23", "executionworkitem");
			if(tcer == null) { // couldn't even find the href element
				log.warn("Missing TCER link", e);
			} else {
				log.warn("Invalid TCER link " + tcer.getHref(), e);
			}
			throw new InvalidPropertyException(message);
		}

		try {
			// The build record is read only when a buildrecord GET handler is registered.
			// Otherwise the link is ignored without a warning.
			if (jaxbER.getBuildrecord() != null && buildRecordGetHandler != null){
				IIntegrationServiceURI linkURI = iuri.resolveHref(jaxbER.getBuildrecord().getHref());
				IItemHandle buildRecordHandle = (IItemHandle) buildRecordGetHandler.getItem(linkURI);
				if(buildRecordHandle != null){
					postParams.buildRecordItemId = buildRecordHandle.getItemId().getUuidValue();
				}else{
					log.warn("no target build record found for link " + linkURI.getPath() + " from execution result " + jaxbER.getTitle());
				}
			}
		} catch (IntegrationServiceURIException e) {
			log.warn("Invalid BuildRecord link " + jaxbER.getBuildrecord().getHref(), e);
		}

		// A weight that Weights.isValidWeight accepts is copied. A missing weight leaves the field
		// alone, and any other value fails the request.
		Integer weight = jaxbER.getWeight();
		if(Weights.isValidWeight(weight)){	
			postParams.weight = weight;
		}else if(weight != null){
			throw new InvalidPropertyException(Messages.getClientString("Integration_OslcService_23", "Weight"));
		}
		
		// Point counts are copied as they are, so counts missing from the payload pass on as null.
		postParams.pointsFailed = jaxbER.getPointsfailed();
		postParams.pointsPassed = jaxbER.getPointspassed();
		postParams.pointsAttempted = jaxbER.getPointsattempted();
		postParams.pointsBlocked = jaxbER.getPointsblocked();
		postParams.pointsInconclusive = jaxbER.getPointsinconclusive();
		postParams.pointsPermFailed = jaxbER.getPointspermfailed();
		postParams.pointsDeferred = jaxbER.getPointsdeferred();
		postParams.pointsSkipped = jaxbER.getPointsskipped();

		

		// Attachment diff for updates: stored attachments that were not sent are scheduled for
		// removal, and ones already stored are dropped from the add list. Example: stored {a, b}
		// and sent {b, c} give add {c} and remove {a}. For a new result every sent attachment is
		// added and none is removed.
		if(attachmentIds!=null){
			List<String> attachmentsToRemove = new ArrayList<String>();
			if(result != null){
				List<IAttachmentHandle> attachments = result.getAttachments();
				for (Iterator<IAttachmentHandle> iterator = attachments.iterator(); iterator.hasNext();)
				{
					IAttachmentHandle attachmentH = iterator.next();
					String itemId = attachmentH.getItemId().getUuidValue();
					if(!attachmentIds.contains(itemId)){
						attachmentsToRemove.add(itemId);
					}else{
						attachmentIds.remove(itemId);
					}	
				}
			}

			postParams.addAttachmentItemIds = attachmentIds.toArray(new String[attachmentIds.size()]);
			postParams.removeAttachmentItemIds = attachmentsToRemove.toArray(new String[attachmentsToRemove.size()]);
		}
		

        // Channels use the same diff as attachments. Stored channels missing from the payload are
        // removed, and channels that are already stored are not added again.
        if(channelIds!=null){
            List<String> channelsToRemove = new ArrayList<String>();
            if(result != null){
                List<ChannelHandle> channels = result.getChannels();
                for (Iterator<ChannelHandle> iterator = channels.iterator(); iterator.hasNext();)
                {
                    ChannelHandle channelH = iterator.next();
                    String itemId = channelH.getItemId().getUuidValue();
                    if(!channelIds.contains(itemId)){
                        channelsToRemove.add(itemId);
                    }else{
                        channelIds.remove(itemId);
                    }   
                }
            }

            postParams.addChannelItemIds = channelIds.toArray(new String[channelIds.size()]);
            postParams.removeChannelItemIds = channelsToRemove.toArray(new String[channelsToRemove.size()]);
        }
        
		// Defect ids are passed as listed for a new result. On updates, add and remove sets are
		// computed against the existing related-defect links: stored defects not sent are removed,
		// and ones already linked are not added again.
		if(!postParams.newExecutionResult){
            List<Integer> defectsToRemove = new ArrayList<Integer>();
            ILinkService linkService = getService(ILinkService.class);
            // Existing defect links are found by the eresultrelatedtodefect link type. Only source
            // references that are item references to work items take part in the diff.
            List<ILink> foundLinks = Util.findLinksTo("com.ibm.rqm.execution.linktype.eresultrelatedtodefect", result, linkService);
            
            for(Iterator<ILink> iterator = foundLinks.iterator(); iterator.hasNext();){
            	ILink foundLink = iterator.next();
            	IReference ref = foundLink.getSourceRef();
                if(ref.isItemReference())
                {
                    IItemHandle itemHandle = (IItemHandle)ref.resolve();
                    if(itemHandle != null && itemHandle.getItemType() == IWorkItem.ITEM_TYPE) 
                    {
                        IWorkItem defectResolved = (IWorkItem)RepositoryUtils.fetchItem(rSvc,itemHandle, IWorkItem.SMALL_PROFILE.getPropertiesArray());
                        Integer id = defectResolved.getId();
                        if(!defectIds.contains(id)){
                            defectsToRemove.add(id);
                        }else{
                            // id is an Integer, so remove(Object) drops the matching value rather
                            // than the element at that position.
                            defectIds.remove(id);
                        }   
                    }
                }
            }

            postParams.removeDefectIds = defectsToRemove.toArray(new Integer[defectsToRemove.size()]);
		}
		// For a new result removeDefectIds stays unset, and every collected defect id is sent to
		// be added.
		postParams.defectIds = defectIds.toArray(new Integer[defectIds.size()]);

		// An explicit team area link is resolved by getTeamArea, and an unresolved one is logged.
		// Without a link, an update keeps the stored process area when that area is a team area.
		if(jaxbER.getTeamArea() != null){
			String href = jaxbER.getTeamArea().getUrl();
			ITeamAreaHandle teamAreaHandle = getTeamArea(href, iuri.getProjectAreaHandle(), rSvc);
			if(teamAreaHandle != null){
				postParams.teamArea = teamAreaHandle.getItemId().getUuidValue();
			}else{
				log.warn("no teamarea found for link " + href + " from execution result " + postParams.name);
			}
		}else{
			if(result != null && result.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE){
				postParams.teamArea = result.getProcessArea().getItemId().getUuidValue();
			}
		}
		
		// Without stepResultItemId the whole result is created or updated. With it, only that step
		// is applied to the existing result.
		if(!isSet(jaxbER.getStepResultItemId())){
			// A component is taken from the payload only when a result is created. Its href must
			// belong to the request's project area.
			if(postParams.newExecutionResult){
				Executionresult.Component component = jaxbER.getComponent();
				if(component != null){
					IURIHandler<?> componentGetHandler = integrationService.getHandler("component", "GET");
					String href = component.getHref();
					IIntegrationServiceURI componentUri = iuri.resolveHref(href);
					iuri.sameProjectArea(componentUri);
					IComponentHandle componentHandle = (IComponentHandle) componentGetHandler.getItem(componentUri);
					postParams.componentUUID = componentHandle.getItemId();
				}
			}
			
			// postExecutionResult does the actual create or update from the assembled params and
			// returns the result that the approval and link steps work on.
			IExecutionResult exeResult = executionResultRestService.postExecutionResult(postParams);
			
			// The flag given to enhanceProcess is true on this path and false on the single-step
			// path. It is passed through to createArtifactApprovals.
			enhanceProcess(iuri, jaxbER, exeResult, true);
			
			enhanceCmIntegration(iuri, jaxbER, exeResult);
            
            // The XML body with the ids is written only when no affectedby defect link was seen.
            if (isProbablyRequestFromAdapter) {
                sendResponseForResultCreated(response, postParams, exeResult);
            }
            
            
		}else{
			//Update single step only according to stepResultItemId value
			IExecutionResultRestService.ParamsPostStepExecution params = new IExecutionResultRestService.ParamsPostStepExecution();
			// This path needs an existing result, because its item id is read below. It reuses the
			// work item, attachment diff, defect ids, times and variables computed above. Other
			// postParams fields, such as step results and custom attributes, are not forwarded.
			params.projectArea = projectArea.getItemId().getUuidValue();
			params.ewiItemId = postParams.ewiItemId;
			params.executionResult = result.getItemId().getUuidValue();
			params.stepItemId = jaxbER.getStepResultItemId();
			
			if(jaxbER.getState() != null) params.resultElementStateTypeId = jaxbER.getState().getContent();
			// These are the result-level attachment add and remove sets, now applied to the single
			// step.
			params.addStepAttachmentItemIds = postParams.addAttachmentItemIds;
			params.defectIds = postParams.defectIds;
			params.removeStepAttachmentItemIds = postParams.removeAttachmentItemIds;
			params.startTime = postParams.startTime;
			params.endTime = postParams.endTime;
			params.variableJson = postParams.variableJson;
			
			// Always true on this path.
			params.isAutomatedKeywordExecution = true;

			// The returned DTO supplies the resultStateId written to the response.
			ExecutionElementResultDTO stepDto = executionResultRestService.postApplyStep(params);
			
			enhanceProcess(iuri, jaxbER, result, false);
			
			enhanceCmIntegration(iuri, jaxbER, result);
			
			if(isProbablyRequestFromAdapter) {
			    sendResponseForStepCreated(response, stepDto);
			}
		}
	}


    /**
     * Writes an Atom entry holding only the step's resultStateId and sets the content type to XML.
     * The status set earlier in unmarshal is left as it is, and a write failure is logged rather
     * than thrown.
     */
    private void sendResponseForStepCreated(HttpServletResponse response, ExecutionElementResultDTO stepDto) {
        response.setContentType("application/xml");
        try {
            response.getWriter().write("<entry xmlns:rqm=\"http://schema.ibm.com/rqm/2007#executionresult\" xmlns=\"http://www.w3.org/2005/Atom\"><rqm:resultStateId "
                    + "xmlns:rqm=\"http://schema.ibm.com/rqm/2007#executionresult\">"+stepDto.getResultStateId()+"</rqm:resultStateId></entry>");
        } catch (IOException e) {
            LogUtils.error("com.ibm.rqm.execution.service", "EXEC_PUT_HANDLER_RESPONSE_ERROR", e);
        }
    }


    /**
     * Writes an Atom entry with the result's numeric id, item UUID and external id, and points
     * Content-Location at the external id. A result without an external id gets the URN form, so
     * id 42 gives "urn:com.ibm.rqm:executionresult:42".
     */
    private void sendResponseForResultCreated(HttpServletResponse response, ParamsPostExecResult postParams, IExecutionResult exeResult) {
        String externalId = exeResult.getExternalId();
		if(externalId == null || externalId.trim().length() == 0){
			externalId = "urn:com.ibm.rqm:executionresult:" + exeResult.getId();
		}
        // The status is set again from newExecutionResult: 201 for a creation and 200 for an
        // update.
        response.setStatus(postParams.newExecutionResult? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_OK);
		response.setContentType("application/xml");
		response.setHeader("Content-Location", externalId);
	    try {
            response.getWriter().write("<entry xmlns:rqm=\"http://schema.ibm.com/rqm/2007#executionresult\" xmlns=\"http://www.w3.org/2005/Atom\"><rqm:resultId "
                    + "xmlns:rqm=\"http://schema.ibm.com/rqm/2007#executionresult\">"+exeResult.getId()+"</rqm:resultId>"
                    + "<rqm:resultItemId "
                    + "xmlns:rqm=\"http://schema.ibm.com/rqm/2007#executionresult\">"+exeResult.getItemId().getUuidValue()+"</rqm:resultItemId>"
                    + "<rqm:resultExternalId "
                    + "xmlns:rqm=\"http://schema.ibm.com/rqm/2007#executionresult\">"+externalId+"</rqm:resultExternalId></entry>");
        } catch (IOException e) {
            LogUtils.error("com.ibm.rqm.execution.service", "EXEC_PUT_HANDLER_RESPONSE_ERROR", e);
        }
    }


    /**
     * Runs the registered executionworkitem PUT handler with a null state id. Only 200 or 201 are
     * accepted, and any other status throws UnexpectedHttpStatusError.
     */
    private void createOrUpdate(final Executionresult.Executionworkitem tcer,
			final IIntegrationServiceURI tcerLocation) throws TeamRepositoryException
	{
		IURIHandler execWorkItemPutHandler = URIHandlerRegistryReader.getInstance().getURIHandler("executionworkitem", "PUT");
		UUID stateId = null;
		int statusCode = execWorkItemPutHandler.createOrUpdate(tcerLocation, tcer, stateId);
		ImmutableSet<Integer> validCodes = ImmutableSet.of(HttpServletResponse.SC_OK, HttpServletResponse.SC_CREATED);
		if(!validCodes.contains(statusCode)) {
			throw new UnexpectedHttpStatusError(validCodes, statusCode);
		}
	}


	/**
	 * Resolves the work item's href relative to the given execution result URI.
	 */
	private IIntegrationServiceURI fromHref(final IIntegrationServiceURI executionResultUri, 
			final Executionresult.Executionworkitem tcer) throws IntegrationServiceURIException
	{
		return executionResultUri.resolveHref(tcer.getHref());
	}

	
	/**
	 * Looks up the work item through the given GET handler and returns its UUID string. A null
	 * handle becomes InvalidPropertyException with the invalid executionworkitem message.
	 */
	private String fetchItemId(IURIHandler<?> terGetHandler, IIntegrationServiceURI tcerLocation) 
	        throws TeamRepositoryException, IntegrationServiceURIException, InvalidPropertyException	{
        
        IItemHandle tcerHandle = (IItemHandle) terGetHandler.getItem(tcerLocation);
        if(tcerHandle != null)
        {
            return tcerHandle.getItemId().getUuidValue();
        }
        else
        { //the linked tcer was not found
            throw new InvalidPropertyException(Messages.getClientString("Integration_OslcService_23", "executionworkitem"));
        }
	}

	/**
	 * Only warns and never rejects. A POST addressed by internal id is logged with the resource
	 * type and the prefixed internal id, and every other request passes without a message.
	 */
	@Override
	protected void validateId(HttpServletRequest request, IIntegrationServiceURI uri) {
		if("POST".equals(request.getMethod()) && uri.hasInternalId()) {
			log.warn(com.ibm.rqm.integration.service.Messages.getServerString("Cannt_Create_Resource_By_Internal_Id", uri.getResourceType(), getInternalIdPrefix(uri)+uri.getInternalId()));
		}
	}
	
	/**
	 * Maps an adapter's external id to the lab resource of the tool adapter registered in the
	 * project area. It returns null when the id is null, when no adapter matches, or when the
	 * adapter has no machine.
	 */
	private UUID getMachineId(IIntegrationServiceURI iuri, String adapterId) throws TeamRepositoryException {
		if (adapterId != null) {
			IToolAdapterRegistrationService adapterSvc = getService(IToolAdapterRegistrationService.class);
			IToolAdapter adapter = adapterSvc.findToolAdapterByExternalId(adapterId, iuri.getProjectAreaHandle());
			
			if (adapter != null) {
				LabResourceHandle machineH = adapter.getMachine();		
				if (machineH != null){
					return machineH.getItemId();
				}
			}
		}
		return null;
	}
	
	/**
	 * True only for a non-null string that has non-whitespace content. Both "" and "  " count as
	 * unset.
	 */
	protected boolean isSet(String attribute){
		if(attribute == null || attribute.trim().length() == 0){
			return false;
		}else return true;
	}
	
	/**
	 * Builds a property entry through the helper factory. The third argument is stored as the
	 * property type, and unmarshal passes an XML namespace in it.
	 */
	private IPropertyEntry createProperty(String propertyName, String propertyValue, String propertyType)
	{
		IPropertyEntry entry = (IPropertyEntry)IPropertyEntry.HELPER_TYPE.createHelper();
		entry.setKey(propertyName);
		entry.setValue(propertyValue);
		entry.setPropertyType(propertyType);
		return entry;
	}

	/**
	 * Converts one step result into ParamsPostUpdateStepResult. result is null for a new execution
	 * result. index selects the stored element at the same flattened position, which supplies
	 * existing custom attribute values and attachments. The step's own id only links it to a
	 * stored step for stepResultItemId and its current description.
	 */
	private ParamsPostUpdateStepResult jaxbStepResultToStepResult(IQueryService querySvc, IRepositoryItemService rSvc,
			IAttachmentRestService attachService, String projectAreaItemId, 
			IExecutionResult result, ParamsPostExecResult postParams, int index, StepResult jaxbStepResult, boolean isEtlMode)
			throws TeamRepositoryException {
		ParamsPostUpdateStepResult params = new ParamsPostUpdateStepResult();
		// --- Attributes section
		Map<QName, String> attribMap = jaxbStepResult.getOtherAttributes();
		// Times come from the startTime element or from an unqualified startTime attribute, with
		// the element checked first. Digit-only text is read as a long and other text is parsed as
		// a date, and 0 means neither was given.
		if (jaxbStepResult.getStartTime() == null && attribMap.get(new QName("startTime")) == null) {
			params.startTime = 0L;
		} else {
			String xmlStartDate = jaxbStepResult.getStartTime() != null ? jaxbStepResult.getStartTime().toXMLFormat()
					: attribMap.get(new QName("startTime"));
			if (xmlStartDate.matches("\\d+")) {
				params.startTime = Long.valueOf(xmlStartDate);
			} else if (xmlStartDate != null) {
				params.startTime = Util.parseDate(xmlStartDate).getTime();
			}
		}

		// End time follows the same rules as start time: the element comes before the endTime
		// attribute, and 0 means neither was given.
		if (jaxbStepResult.getEndTime() == null && attribMap.get(new QName("endTime")) == null) {
			params.endTime = 0L;
		} else {
			String xmlEndDate = jaxbStepResult.getEndTime() != null ? jaxbStepResult.getEndTime().toXMLFormat()
					: attribMap.get(new QName("endTime"));
			if(xmlEndDate.matches("\\d+")){
				params.endTime = Long.valueOf(xmlEndDate);
			}else if(xmlEndDate != null){
				params.endTime = Util.parseDate(xmlEndDate).getTime();
			}
		}
		
		// A row number of 0 is treated as unset, so datapoolRowNumber is left empty.
		if (jaxbStepResult.getTestdatarownumber() != null && jaxbStepResult.getTestdatarownumber() != 0) {
			params.datapoolRowNumber = jaxbStepResult.getTestdatarownumber();
		}
		
		// --- Element section
		String id = jaxbStepResult.getId();
		String existingDesc = null;
		// A step id must be the UUID of one of the result's stored step results. Otherwise a
		// warning is logged and stepResultItemId stays null, but the conversion carries on.
		if (id != null) {
			try {
				UUID stepResultItemId = UUID.valueOf(id);
				if (result != null) {
					for (Iterator iterator2 = result.getStepResults().iterator(); iterator2.hasNext();) {
						IExecutionElementResultHandle elementH = (IExecutionElementResultHandle) iterator2.next();
						if (elementH.getItemId().equals(stepResultItemId)) {
							params.stepResultItemId = stepResultItemId;
							IExecutionElementResult stepResult = (IExecutionElementResult) RepositoryUtils
									.fetchItem(rSvc, elementH);
							// The stored description decides below whether an update may leave the
							// description out.
							existingDesc = stepResult != null ? stepResult.getDescriptionCD().getValue() : null;
							break;
						}
					}
				}
				if (params.stepResultItemId == null) {
					log.warn(stepResultItemId + " is not an UUID of existing step result in the execution result.");
				}
			} catch (IllegalArgumentException e) {
				log.warn(id + " is an invalid UUID.", e);
			}
		}

		StepResult.ExpectedResult expectedResult = jaxbStepResult.getExpectedResult();
		if (expectedResult != null && expectedResult.getContent().size() > 0) {
			params.expectedResult = getRichTextString(expectedResult.getContent(), "UTF-8");
		}

		StepResult.Description stepDescription = jaxbStepResult.getDescription();
		// A description is required unless the execution is remote, or the result already exists
		// and the matched stored step has a description. Example: a local update whose step id
		// matches a stored step with a description may omit it, but a new local result may not.
		if (stepDescription != null && stepDescription.getContent().size() > 0) {
			params.description = getRichTextString(stepDescription.getContent(), "UTF-8");
		} else if (!postParams.remoteExecution && (postParams.newExecutionResult || existingDesc == null)) {
			throw new MissingRequiredPropertyException(
					Messages.getClientString("Integration_OslcService_22",
							new Object[] {"description"}));
		}

		StepResult.ActualResult actualResult = jaxbStepResult.getActualResult();
		if(actualResult != null && actualResult.getContent().size()>0){
			params.actualResult = getRichTextString(actualResult.getContent(), "UTF-8");
		}else{
			// Fall back to the actual result sent as an attribute instead of an element
			params.actualResult = attribMap.get(new QName(ACTUAL_RESULT));
		}

		params.compare = jaxbStepResult.getCompare();
		params.comment = jaxbStepResult.getComment();

		// A missing step type defaults to a plain execution element.
		if (jaxbStepResult.getStepType() == null) {
			// Default step type
			params.stepType = IManualExecutionScript.EXECUTION_ELEMENT_TYPE;
		} else {
			params.stepType = jaxbStepResult.getStepType();
		}
		
		// The unqualified result attribute overrides the result element. Keyword steps always get
		// NOTRUN, with a warning when a different state was sent.
		String resultState = attribMap.get(new QName("result"))!=null?attribMap.get(new QName("result")):jaxbStepResult.getResult();
		if (!IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(params.stepType)) {
			// Only for manual step and manual keyword
			params.resultElementStateTypeId = resultState;
		} else {
			// Keyword step has no state to set, Could not set for nested option
			if (!DefaultExecutionState.NOTRUN.getId().equals(resultState)) {
				log.warn("Skipping result state for keyword step " + id);
			}
			params.resultElementStateTypeId = DefaultExecutionState.NOTRUN.getId();
		}
		
		
		// Matching is by position: this is the stored element at the same flattened index, if the
		// stored result has that many steps.
		IExecutionElementResult element = null;
		if (result != null && result.getStepResults().size() > index) {
			IExecutionElementResultHandle elementH = (IExecutionElementResultHandle) result.getStepResults().get(index);
			element = (IExecutionElementResult) RepositoryUtils.fetchItem(rSvc, elementH);
		}

		String customAttributesJson = null;

		CustomAttributes jaxbAttributes = jaxbStepResult.getCustomAttributes();
		// Each custom attribute needs an identifier and a name, and a definition looked up in the
		// manual-step scope with archived definitions included. Any missing piece skips that
		// attribute with a warning.
		if (jaxbAttributes != null && jaxbAttributes.getCustomAttribute() != null) {
			// Custom attributes
			JSONArray jsonArray = new JSONArray();

			IMappingContentService mapContentSvc = getService(IMappingContentService.class);

			List<CustomAttribute> jaxbAttList = jaxbAttributes.getCustomAttribute();
			ICustomAttributeRestService attrService = getService(ICustomAttributeRestService.class);

			for (CustomAttribute jaxbAttribute : jaxbAttList) {
				String identifier = jaxbAttribute.getIdentifier();
				String attrName = jaxbAttribute.getName();

				ICustomAttribute attribute = null;

				// Check Mandatory Input : Identifier and Name
				if (!RestUtils.isParameterSet(identifier)
						|| !RestUtils.isParameterSet(attrName)) {

					log.warn("Skipping custom attribute <" + identifier + "> unable to find all required information.");

				} else {
					// Get custom attribute definition
					ParamsGetCustomAttributes getParams = new ParamsGetCustomAttributes();
					getParams.processAreaUUID = UUID.valueOf(projectAreaItemId);
					getParams.identifier = identifier;
					getParams.scope = ItemScope.MANUAL_STEP_LITERAL.getName();
					getParams.includeArchived = true;

					// Process fetched attribute
					attribute = attrService.getCustomAttribute(getParams);
					if (attribute == null) {
						log.warn("Skipping custom attribute <" + identifier + ">, no definition found.");
						continue;
					}
					String type = attribute.getType().getName();

					String value = null;

					// When a stored element exists and the attribute has no additional editable
					// scope, the stored value is reused and the value sent in the payload is
					// ignored. Otherwise the sent value is checked against the attribute type.
					if (element != null && (attribute.getAdditionalEditableScope() == null
							|| ItemScope.NO_SCOPE_LITERAL == attribute.getAdditionalEditableScope())) {
						// EXISTING
						Object actualValue = element.getValue(attribute);

						if (actualValue != null) {
							// Link values are rewritten by the mapping content service and sent as
							// the string form of the resulting JSON object. Timestamps are
							// converted through a Gregorian calendar, which depends on the ETL
							// mode.
							if (CustomAttributeType.LINK_LITERAL.getName().equals(type)) {
								// Link: rewrite with value of the actual JSON object
								actualValue = mapContentSvc.rewriteContent(actualValue.toString(), null, true);
								JSONObject valueObj = JSONUtil.toJSONObject((String) actualValue);
								if (valueObj != null) {
									value = valueObj.toString();
								}
							} else if (actualValue instanceof Timestamp) {
								// date-time
								value = Util.getGregorianCalendar((Timestamp) actualValue, isEtlMode).toString();
							} else {
								// All other types
								value = actualValue.toString();
							}
						} else {
							// Enumeration: search for ICustomAttributeValue
							if (CustomAttributeType.ENUMERATION_LITERAL.getName().equals(type)) {
								// When getValue returns null, enumeration and rich text values are
								// looked for in the element's separate value lists by matching the
								// attribute's item id.
								List<ICustomAttributeValueHandle> values = element
										.getEnumeratedCustomAttributeValues();
								for (ICustomAttributeValueHandle valueH : values) {
									ICustomAttributeValue attribValue = (ICustomAttributeValue) rSvc
											.fetchItem(valueH, null);

									if (attribValue.getCustomAttribute().sameItemId(attribute)) {
										value = attribValue.getName();
										break;
									}
								}
							}
							// Rich Text: find IRichTextCustomAttributeValue
							else if (CustomAttributeType.RICH_TEXT_LITERAL.getName().equals(type)) {
								List<IRichTextCustomAttributeValue> rtValues = element
										.getRichTextCustomAttributeValues();
								for (IRichTextCustomAttributeValue rtValue : rtValues) {
									if (rtValue.getCustomAttribute().sameItemId(attribute)) {
										value = fromIContent(rtValue.getValue());
										break;
									}
								}
							}

						}
					} else {
						// NEW ATTRIBUTE XML DATA
						// RICH TEXT
						if (CustomAttributeType.RICH_TEXT_LITERAL.getName().equals(type)) {
							// Rich text accepts only richTextValue. A value or label in the
							// payload fails the request.
							if (jaxbAttribute.getValue() != null) {
								throw new InvalidPropertyException(com.ibm.rqm.integration.service.Messages
										.getClientString("InvalidCustomAttributePropertyForType", "value", type));
							}
							if (jaxbAttribute.getLabel() != null) {
								throw new InvalidPropertyException(com.ibm.rqm.integration.service.Messages
										.getClientString("InvalidCustomAttributePropertyForType", "label", type));
							}
							if (jaxbAttribute.getRichTextValue() != null) {
								value = getRichTextString(jaxbAttribute.getRichTextValue().getContent(), "UTF-8");
							}

						} else if (CustomAttributeType.LINK_LITERAL.getName().equals(type)) {
							// Links reject richTextValue. The value, after
							// URLUtil.appendProtocolScheme, must be set, and the label defaults to
							// that URL. The result is sent as a JSON object with label and url.
							if (jaxbAttribute.getRichTextValue() != null) {
								throw new InvalidPropertyException(com.ibm.rqm.integration.service.Messages.getClientString(
										"InvalidCustomAttributePropertyForType", "richTextValue", type));
							}
							String linkUrl = jaxbAttribute.getValue();
							linkUrl = URLUtil.appendProtocolScheme(linkUrl);
							if (StringUtils.isNotSet(linkUrl)) {
								throw new InvalidPropertyException(
										com.ibm.rqm.integration.service.Messages.getClientString("InvalidCustomAttributeValueForType", type));
							}
							String linkLabel = jaxbAttribute.getLabel();
							if (StringUtils.isNotSet(linkLabel)) {
								linkLabel = linkUrl;
							}
							JSONObject linkObj = new JSONObject();
							linkObj.put("label", linkLabel);
							linkObj.put("url", linkUrl);
							value = linkObj.toString();
						} else {
							// Every other type rejects richTextValue and label and takes the plain
							// value as it is.
							if (jaxbAttribute.getRichTextValue() != null) {
								throw new InvalidPropertyException(com.ibm.rqm.integration.service.Messages.getClientString(
										"InvalidCustomAttributePropertyForType", "richTextValue", type));
							}
							if (jaxbAttribute.getLabel() != null) {
								throw new InvalidPropertyException(com.ibm.rqm.integration.service.Messages
										.getClientString("InvalidCustomAttributePropertyForType", "label", type));
							}
							// All other types
							value = jaxbAttribute.getValue();
						}
					}

					// Unset values are handled by type: timestamps are skipped entirely, and every
					// other type is sent as an empty string.
					if (!RestUtils.isParameterSet(value)) {

						// Empty timestamp values are skipped
						if (type.equals(CustomAttributeType.TIMESTAMP_LITERAL.getName())) {
							continue;
						}

						// Other types get an empty string
						value = "";

					}

					// Archived definitions were fetched so they could be recognized here, and they
					// are skipped with a warning.
					if (attribute != null) {
						if (attribute.isArchived()) {
							log.warn("Skipping processing of archived custom attribute <" + identifier + ">.");
						} else {
							jsonArray.add(JaxbUtils.attributeToJSON(attribute, type, value));
						}
					}
				}
			}
			// An empty array leaves customAttributeJson unset instead of sending "[]".
			customAttributesJson = (jsonArray.size() > 0) ? jsonArray.toString() : null;
		}

		if (RestUtils.isParameterSet(customAttributesJson)) {
			params.customAttributeJson = JSONUtil.toJSONArray(customAttributesJson);
		}

		List<String> stepAttachmentIds = new ArrayList<String>();
		List<String> removeStepAttachmentIds = new ArrayList<String>();

		try {
			// Sent step attachment hrefs are resolved and added unless the element at the same
			// position already holds them.
			List<IAttachmentHandle> resultStepAttachments = element != null ? element.getStepAttachments() : null;
			if (jaxbStepResult.getStepAttachment() != null) {
				List<StepAttachment> stepAttachments = jaxbStepResult.getStepAttachment();
				for (StepAttachment stepAttachment : stepAttachments) {
					IAttachmentHandle attachmentH = JaxbUtils.getAttachment(querySvc, attachService, 
							stepAttachment.getHref(), getIRIPrefix());
					if (attachmentH != null && (resultStepAttachments == null || !resultStepAttachments.contains(attachmentH))) {
						stepAttachmentIds.add(attachmentH.getItemId().getUuidValue());
					}
				}
			}
			if (resultStepAttachments != null) {
				for (IAttachmentHandle attachmentHandle : resultStepAttachments) {
					if (!stepAttachmentIds.contains(attachmentHandle.getItemId().getUuidValue())) {
						removeStepAttachmentIds.add(attachmentHandle.getItemId().getUuidValue());
					}
				}
			}
		} catch (IntegrationServiceURIException e) {
			// An unresolvable href ends attachment handling for this step with a warning. The
			// lists built so far are still used.
			log.warn("Invalid step attachment link " + e);
		}

		params.addStepAttachmentItemIds = stepAttachmentIds.toArray(new String[stepAttachmentIds.size()]);
		params.removeStepAttachmentItemIds = removeStepAttachmentIds
				.toArray(new String[removeStepAttachmentIds.size()]);

		// Properties are flattened into triples of type, name and value, in that order. When the
		// propertyValue attribute is blank, the element text is used instead. Example: one
		// property with type t, name n and value v gives ["t", "n", "v"], and an empty list gives
		// null.
		if (jaxbStepResult.getProperties() != null) {
			List<Property> proprtyList = jaxbStepResult.getProperties().getProperty();
			List<String> properties = new ArrayList<String>();
			for (Property property : proprtyList) {
				String propertyName = property.getPropertyName();
				String propertyType = property.getPropertyType();
				String propertyValue = property.getPropertyValue();
				if (!isSet(propertyValue)) {
					propertyValue = property.getValue();
				}
				properties.add(propertyType);
				properties.add(propertyName);
				properties.add(propertyValue);
			}

			params.addProperties = properties.size() > 0 ? properties.toArray(new String[properties.size()]) : null;
			return params;
		}
		return params;
	}

	/**
	 * Creates the approvals from the payload. The result's owner is the default contributor, or
	 * getDefaultOwner() when the result has no owner.
	 */
	private void enhanceProcess(
			final IIntegrationServiceURI iuri,
			final Executionresult jaxbExeResult,
			final IExecutionResult exeResult, 
			boolean skipSave) throws TeamRepositoryException
	{
		Approvals jaxbApprovals = jaxbExeResult.getApprovals();
		IContributorHandle defaultContributor = exeResult.getOwner() == null ? getDefaultOwner() : exeResult.getOwner();
		this.createArtifactApprovals(exeResult, jaxbApprovals, defaultContributor, iuri, skipSave);
	}

	/**
	 * The name and package below identify this artifact type to the inherited approval code.
	 */
	@Override
	protected String getApprovalArtifactItemTypeName() {
		return "ExecutionResult";
	}

	@Override
	protected String getApprovalArtifactPackageUri() {
		return "com.ibm.rqm.execution";
	}

	/**
	 * Item type reported for the resources this handler works on.
	 */
	@Override
	public IItemType getItemType() {
		return IExecutionResult.ITEM_TYPE;
	}
	
	/**
	 * Posts change-management links after the result has been saved. Defects with rel affectedby
	 * get the eresultrelatedtodefect link type, test items with rel relatedby get
	 * relatedtestresult, and other rels are only warned about. Entries without an href or rel are
	 * ignored. The global configuration context is attached when set, and any failure is logged
	 * rather than thrown, so the saved result remains.
	 */
	private void enhanceCmIntegration(final IIntegrationServiceURI iuri, final Executionresult jaxbExeResult, final IExecutionResult exeResult) throws TeamRepositoryException {
		if(jaxbExeResult.getDefect()!= null || jaxbExeResult.getDefect().size() > 0) {
			ICmIntegrationRestService cmIntegrationService = getService(ICmIntegrationRestService.class);
			try {
				for(Executionresult.Defect defect: jaxbExeResult.getDefect()) {
					String href = defect.getHref();
					String rel = defect.getRel();
					if(href != null && rel != null) {
						ParamsPostNewLink postNewLink = new ParamsPostNewLink();
						postNewLink.cmUri = href;
						postNewLink.itemId = exeResult.getItemId().getUuidValue();
						postNewLink.summary = defect.getSummary();
						String globalConfigurationContextUri = iuri.getGlobalConfigurationContext();
						if(StringUtils.isSet(globalConfigurationContextUri)) {
							postNewLink.gcConfigValue = globalConfigurationContextUri;
						}
						if(rel.toLowerCase(Locale.ROOT).equals("affectedby")) {
							postNewLink.linkType = "com.ibm.rqm.execution.linktype.eresultrelatedtodefect";
							cmIntegrationService.postNewLink(postNewLink);
						} else {
							getLog().warn(com.ibm.rqm.integration.service.Messages.getClientString("ExecutionResultPutHandler.DEFECT_LINK_TYPE_UNSUPPORTED", rel));
						}
					}
				}
			} catch(Exception e) {
				getLog().error(com.ibm.rqm.integration.service.Messages.getClientString("ExecutionResultPutHandler.DEFECT_LINK_TYPE_CREATED_FAILED", iuri.toString()), e);
			}
		}
		
		if(jaxbExeResult.getTestItem()!= null || jaxbExeResult.getTestItem().size() > 0) {
			ICmIntegrationRestService cmIntegrationService = getService(ICmIntegrationRestService.class);
			try {
				for(Executionresult.TestItem testItem: jaxbExeResult.getTestItem()) {
					String href = testItem.getHref();
					String rel = testItem.getRel();
					if(href != null && rel != null) {
						ParamsPostNewLink postNewLink = new ParamsPostNewLink();
						postNewLink.cmUri = href;
						postNewLink.itemId = exeResult.getItemId().getUuidValue();
						postNewLink.summary = testItem.getSummary();
						String globalConfigurationContextUri = iuri.getGlobalConfigurationContext();
						if(StringUtils.isSet(globalConfigurationContextUri)) {
							postNewLink.gcConfigValue = globalConfigurationContextUri;
						}
						if(rel.toLowerCase(Locale.ROOT).equals("relatedby")) {
							postNewLink.linkType = "com.ibm.rqm.execution.linktype.relatedtestresult";
							cmIntegrationService.postNewLink(postNewLink);
						} else {
							getLog().warn(com.ibm.rqm.integration.service.Messages.getClientString("ExecutionResultPutHandler.TESTITEM_LINK_TYPE_UNSUPPORTED", rel));
						}
					}
				}
			} catch(Exception e) {
				getLog().error(com.ibm.rqm.integration.service.Messages.getClientString("ExecutionResultPutHandler.TESTITEM_LINK_TYPE_CREATED_FAILED", iuri.toString()), e);
			}
		}
	}
	
	/**
	 * Only StaleDataException is reported as retryable. Every other repository exception returns
	 * false.
	 */
	public boolean shouldRetryOnException(TeamRepositoryException e) {
		if(e instanceof StaleDataException) {
			return true;
		}
		return false;
	}
}
