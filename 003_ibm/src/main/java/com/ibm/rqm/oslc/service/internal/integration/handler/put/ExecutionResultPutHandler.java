/*
 * Takes an execution result sent as XML, turns it into a ParamsPostExecResult and hands it to the
 * execution result REST service, which creates or updates the stored result. handle fills in a
 * missing id on a PUT, then passes control to the base handler. unmarshal looks up an existing
 * result by internal id, URN-style id or external id, and resolves every linked resource through
 * the GET handlers registered with the integration service. It also diffs attachments, channels
 * and defects against what an existing result already holds. When the body names a step result
 * item id, a single step is applied instead of the whole result. Afterwards approvals and defect
 * links are added, and for requests without an affectedby defect a small Atom entry with the
 * result ids is written back.
 */
package com.ibm.rqm.oslc.service.internal.integration.handler.put;

import com.google.common.collect.ImmutableSet;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.defects.service.internal.rest.ICmIntegrationRestService;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.IToolAdapterRegistrationService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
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
import com.ibm.rqm.oslc.internal.util.CategoryUtils;
import com.ibm.rqm.oslc.internal.util.Weights;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.editor.PropertyJSONUtil;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryValueSetRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.integration.jaxb.JaxbUtils;
import com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService;
import com.ibm.rqm.requirement.service.integration.AbstractProcessEnablePostHandler;
import com.ibm.rqm.xml.bind.Approvals;
import com.ibm.rqm.xml.bind.Details;
import com.ibm.rqm.xml.bind.Executionresult;
import com.ibm.rqm.xml.bind.Owner;
import com.ibm.rqm.xml.bind.StepResult;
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
import com.ibm.team.workitem.common.model.IWorkItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Parameterised on the JAXB Executionresult type, which unmarshal receives and which the retryable
 * handler contract is declared for; shouldRetryOnException supplies that contract's retry
 * decision.
 */
public class ExecutionResultPutHandler extends AbstractProcessEnablePostHandler<Executionresult>
implements ExecutionRestPathConstants, IRetryableURIHandler<Executionresult> {

	
	
	public static final String LINK_DEFECT = "defect";
	/**
	 * Local name of the other attribute on a step result that supplies the actual result text when
	 * the actualResult element is missing or has no content.
	 */
	public static final String ACTUAL_RESULT = "actualResult"; //$NON-NLS-1$
	
	@Override
	public void handle(IIntegrationServiceURI uri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException {
		// Only a PUT without any id is changed here; a POST, or a PUT that already carries an id,
		// goes straight to the base handler. The new id is getIdPrefix() followed by the external
		// id taken from the request, so the lookup in unmarshal can still find an earlier result
		// stored under that external id.
		if ("PUT".equalsIgnoreCase(request.getMethod()) && !uri.hasId()){
			log.warn("PUT request for the ExecutionResult artifact without an id is improper usage; please provide a known id in the PUT request url. To avoid this warning message adopt Adapter Library of version 4.0 or above.");
			
			uri.setId(getIdPrefix() + getExternalId(uri, request));
			
		}
		super.handle(uri, request, response);
	}

	/**
	 * Fills postParams step by step and calls the REST service only at the end, so every link
	 * lookup runs before anything is written. A failed optional link is logged and its field left
	 * unset. A missing or unresolvable execution work item, an invalid weight or a step result
	 * conversion error aborts the request with an exception. The status is set early: 201 when no
	 * result is found, 200 otherwise.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void unmarshal(Executionresult jaxbER, IIntegrationServiceURI iuri, UUID stateID, HttpServletResponse response) throws TeamRepositoryException {
		IQueryService querySvc = getService(IQueryService.class);
		IAttachmentRestService attachService = getService(IAttachmentRestService.class);
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		IExecutionResultRestService executionResultRestService = getService(IExecutionResultRestService.class);
		IExecutionResultService resultSvc = getService(IExecutionResultService.class);
		IExecutionResultRestService.ParamsPostExecResult postParams = new IExecutionResultRestService.ParamsPostExecResult();
		IProjectAreaHandle projectArea = iuri.getProjectArea();
		// This project area UUID string is also used later as the scope for step custom attribute
		// definitions and for the step-apply request.
		postParams.projectArea = projectArea.getItemId().getUuidValue();
		postParams.isExecution=true;
		
		Integer resultId = null;
		String externalId = null;
		// Id resolution order: an internal id wins. Otherwise an id in the executionresult URN
		// form is unpacked to its number, so 'urn:com.ibm.rqm:executionresult:42' gives 42. Any
		// other id is treated as an external id and is also put on postParams, so a newly created
		// result keeps it.
		if (iuri.hasInternalId()) {
			resultId = Integer.valueOf(iuri.getInternalId());
		} else if (iuri.hasId()) {
			// Try to unpack resultId from id
			String id = iuri.getId();
			if (id.startsWith("urn:com.ibm.rqm:executionresult:")) {  //$NON-NLS-1$
				String idString = id.substring("urn:com.ibm.rqm:executionresult:".length()); //$NON-NLS-1$
				// Integer.valueOf throws NumberFormatException when the text after the URN prefix
				// is not a whole number; nothing in this method catches it.
				resultId = Integer.valueOf(idString);
			} else {
				externalId = id;
				postParams.externalId = externalId;
			}
		}
		
		// See if this resource already exists
		IExecutionResult result = null;
		// A lookup failure is only logged, so an error here leaves result null and the request
		// then proceeds as a create.
		try {
			if (resultId != null) {
				result = resultSvc.findExecutionResultWithId(resultId, false, projectArea);
			} else if (externalId != null) {
				result = resultSvc.findExecutionResultWithExternalId(externalId, false, false, projectArea);
			}
		} catch (TeamRepositoryException e) {
			log.warn(e.getMessage());
		}

		// Whether result is null decides create versus update for the rest of the method. It sets
		// the status code and newExecutionResult, allows the adapter-based lab resource fallback,
		// and decides whether attachments, channels and defects are diffed and whether a single
		// step can be applied.
		if (result == null) {
			response.setStatus(HttpServletResponse.SC_CREATED);
			postParams.newExecutionResult = true;
		} else {
			response.setStatus(HttpServletResponse.SC_OK);
			postParams.newExecutionResult = false;
			postParams.resultItemId = result.getItemId();
			// A state id passed in by the caller wins. Only when none was passed is the stateid
			// from the body parsed, and a blank one is ignored. With neither present,
			// resultStateId stays unset.
			if (stateID == null)
			{
				String stateId = jaxbER.getStateid();
				if ((stateId != null) && (stateId.trim().length() > 0))
				{
					stateID = UUID.valueOf(jaxbER.getStateid());
				}
			}
			if (stateID != null)
			{
				postParams.resultStateId = stateID;
			}
		}
		
		String title = jaxbER.getTitle();
		// Titles of 60 characters or more go through Util.trimToSmallString; shorter ones are sent
		// as is. The category warning text below still receives the untrimmed title.
		if (title != null && title.length() >= 60)
		{
			title = com.ibm.rqm.integration.service.Util.trimToSmallString(title);
		}
		
		// Set all the basic attributes
		postParams.name = title;
		// State and approval state are copied as their raw content strings; they are not checked
		// against any known values here.
		if (jaxbER.getState() != null) {
			postParams.state = jaxbER.getState().getContent();
		}
		if (jaxbER.getApprovalstate() != null) {
			postParams.workflowState = jaxbER.getApprovalstate().getContent();
		}

		Owner jaxbOwner = jaxbER.getOwner();
		if (jaxbOwner != null) {
			String ownerUserId = jaxbOwner.getContent();
			// A blank or whitespace-only owner is sent as null rather than as an empty string, so
			// the REST service sees no owner at all.
			postParams.owner = isSet(ownerUserId) ? ownerUserId : null;
		}

		// start/end times
		if (jaxbER.getStarttime() != null) {
			String xmlStartDate = jaxbER.getStarttime().toXMLFormat();
			// Times arrive either as a string of digits only, read as epoch milliseconds (e.g.
			// "1500" gives 1500L), or as an XML date string parsed by Util.parseDate. A missing
			// start time is sent as 0.
			if (xmlStartDate.matches("\\d+"))
				postParams.startTime = Long.valueOf(xmlStartDate);
			else if (xmlStartDate != null)
				postParams.startTime = Util.parseDate(xmlStartDate).getTime();
		} else {
			postParams.startTime = 0L;
		}

		// Same digits-or-date rule as the start time; a missing end time is sent as 0.
		if (jaxbER.getEndtime() != null) {
			String xmlEndDate = jaxbER.getEndtime().toXMLFormat();
			if (xmlEndDate != null && xmlEndDate.matches("\\d+"))
				postParams.endTime = Long.valueOf(xmlEndDate);
			else if (xmlEndDate != null)
				postParams.endTime = Util.parseDate(xmlEndDate).getTime();
		} else {
			postParams.endTime = 0L;
		}

		// variables
		postParams.variableJson = JaxbUtils.toVariablesJson(jaxbER.getVariables());

		// Custom attribute problems are logged and swallowed. The result is still posted, but
		// without customAttributesJson.
		try {
			postParams.customAttributesJson = JaxbUtils.getCustomAttributeJSON(getService(ICustomAttributeRestService.class),
					projectArea, ItemScope.TESTCASE_RESULT_LITERAL, jaxbER.getCustomAttributes());

		} catch (Exception e) {
			log.warn("Error creating custom attributes for execution result " + postParams.name, e); //$NON-NLS-1$
		}
		
		// Adapter through which CategoryUtils reads term and value; both casts assume every
		// element passed in is an Executionresult.Category.
		CategoryUtils.JaxbCategoryHandler jaxbCategoryHandler = new CategoryUtils.JaxbCategoryHandler() {
			public String getTerm(Object category) {
				return ((Executionresult.Category)category).getTerm();
			}

			public String getValue(Object category) {
				return ((Executionresult.Category)category).getValue();
			}
			
		};
		
		// The category list is copied into an Object array of the same size and resolved, with the
		// category, category type, value set, repository and transaction services, into the
		// categories form postParams expects.
		postParams.categories = CategoryUtils.processCategories(jaxbER.getCategory().toArray(new Object[jaxbER.getCategory().size()]), 
						jaxbCategoryHandler, iuri.getProjectArea(), IExecutionResult.ITEM_TYPE,
						jaxbER.getTitle(), log, getService(ICategoryRestService.class), getService(ICategoryTypeRestService.class),
						getService(ICategoryValueSetRestService.class), getService(IRepositoryItemService.class), 
						getService(ITransactionService.class));

		
		Details jaxbDetails = jaxbER.getDetails();
		// Details are sent only when they hold content. The rich text is serialised as UTF-8 and
		// always tagged application/xhtml+xml.
		if ((jaxbDetails != null) && (jaxbDetails.getContent().size() > 0)) {
			String richText = getRichTextString(jaxbDetails.getContent(), "UTF-8"); //$NON-NLS-1$
			postParams.content = richText;
			postParams.contentType = "application/xhtml+xml"; //$NON-NLS-1$
		}
		
		IIntegrationService integrationService = getService(IIntegrationService.class);
		
		// Create an internal reference to the lab resource
		Executionresult.Labresource jaxbLabresource  = jaxbER.getLabresource();
		if (jaxbLabresource!=null)
		{
			// The lab resource GET handler maps the resolved href to an item handle. A null handle
			// or a bad href only logs a warning and leaves labResourceItemId unset.
			IURIHandler<?> labResourceGetHandler = integrationService.getHandler("labresource", "GET"); //$NON-NLS-1$ //$NON-NLS-2$
			String href = jaxbLabresource .getHref();
			
			try {
				IIntegrationServiceURI linkURI = iuri.resolveHref(href);
				IItemHandle resourceHandle = (IItemHandle)labResourceGetHandler.getItem(linkURI);
				if (resourceHandle != null) {
					// add an internal reference to the lab resource
					postParams.labResourceItemId = resourceHandle.getItemId();
				} else {
					log.warn("no target lab resource found for link "+href+" from execution result "+jaxbER.getTitle()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (IntegrationServiceURIException e) {
				log.warn("Invalid Labresource link " + href, e); //$NON-NLS-1$
			}
		}
		String adapterId = jaxbER.getAdapterId();
		
		// First fallback for a new result with no lab resource link: the adapterId field names a
		// tool adapter, and that adapter's machine becomes the lab resource. getMachineId returns
		// null when no adapter or machine is found, so the field can stay empty.
		if (postParams.newExecutionResult && postParams.labResourceItemId == null && isSet(adapterId)) {
			postParams.labResourceItemId = getMachineId(iuri, adapterId);
		}
		
		postParams.buildId = jaxbER.getBuildid();
		postParams.log = jaxbER.getLog();

		// Remote execution and iterations are copied only when present, so absent values keep
		// whatever ParamsPostExecResult already holds.
		Boolean isRemote =jaxbER.isRemoteexecution();
		if(isRemote!=null){
			postParams.remoteExecution = isRemote;
		}
		
		Integer iterations = jaxbER.getIterations();
		if(iterations!=null){
			postParams.iterations =iterations;
		}

		// Step results
		List<StepResult> stepResultList = null;
		// Each top-level step result becomes one params entry, followed at once by entries for its
		// nested step results. The flat array therefore keeps each parent before its children.
		// index counts top-level steps only.
		if (jaxbER.getStepResults() != null) {	
			stepResultList = jaxbER.getStepResults().getStepResult();
			List<IExecutionResultRestService.ParamsPostUpdateStepResult> stepResultsParams = new ArrayList<IExecutionResultRestService.ParamsPostUpdateStepResult>();
			try {		
				int index = 0;
				String projectAreaItemId = projectArea.getItemId().getUuidValue();
				for (StepResult stepResult : stepResultList) {
					IExecutionResultRestService.ParamsPostUpdateStepResult params = jaxbStepResultToStepResult(querySvc, rSvc, attachService, projectAreaItemId, result, postParams, index, stepResult);
					
					// A keyword step is classed as top level or not by whether it carries nested
					// step results, not by where it appears in the list.
					if (stepResult.getStepType() != null && stepResult.getStepType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE)) {
						params.keywordStepType = (stepResult.getStepResults() != null ? 1 : 2); // TOP_LEVEL = 1, NON_TOP_LEVEL = 2
					} else {
						params.keywordStepType = 0; // NON_KEYWORD = 0
					}
					
					stepResultsParams.add(params);

					//If its a keyword step type, then we need to process additional child nodes
					if(stepResult.getStepResults() != null){						
						List<StepResult> keywordStepResults = stepResult.getStepResults().getStepResult();
						for(StepResult jaxbKeywordStepResult : keywordStepResults){
							IExecutionResultRestService.ParamsPostUpdateStepResult keyParams = jaxbStepResultToStepResult(querySvc, rSvc, attachService, projectAreaItemId, result, postParams, index, jaxbKeywordStepResult);
							
							if (jaxbKeywordStepResult.getStepType() != null && jaxbKeywordStepResult.getStepType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE)) {
								keyParams.keywordStepType = 4; // Sub-node keyword step = 4
							} else {
								keyParams.keywordStepType = 3; // Sub-node non-keyword step = 3
							}
							
							stepResultsParams.add(keyParams);
						}
					}
					
					// Incremented only after the children are handled, so children are converted
					// with their parent's index, which jaxbStepResultToStepResult uses to look up
					// an existing step by position.
					index++;
				}
				postParams.elementResultParams = stepResultsParams.toArray(new IExecutionResultRestService.ParamsPostUpdateStepResult[stepResultsParams.size()]);
			} 
			catch (Exception e) {
				// Any failure while converting step results rejects the request as an invalid
				// property.
				getLog().error(stepResultList, e);
				throw new InvalidPropertyException(com.ibm.rqm.oslc.Messages.getClientString("Integration_OslcService_23", new Object[] {"stepResults"})); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
		} else {
			// Without a stepResults element an empty array is sent rather than null.
			postParams.elementResultParams = new IExecutionResultRestService.ParamsPostUpdateStepResult[0];
		}

		List<IPropertyEntry> props = new ArrayList<IPropertyEntry>();

		// Extra elements become key/value properties keyed by local name and typed by their
		// namespace. Elements with blank text are skipped entirely, so they can neither add a
		// property nor supply an adapter id.
		for (Element element : jaxbER.getAny()) {

			String localName = element.getLocalName();
			String xmlNameSpace = element.getNamespaceURI();
			if (!isSet(element.getTextContent())) {
				continue;
			}
			String value = element.getTextContent();
			
			// Second lab resource fallback: an adapterId extra element, used only when neither the
			// lab resource link nor the adapterId field gave a machine.
			if (postParams.newExecutionResult && postParams.labResourceItemId == null && isSet(value) && "adapterId".equals(localName)) {
				postParams.labResourceItemId = getMachineId(iuri, value);
			}
			if (xmlNameSpace != null) {
				props.add(createProperty(localName, value, xmlNameSpace));
			} else {
				// Elements without a namespace get the default execution result property type
				props.add(createProperty(localName, value, "http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1")); //$NON-NLS-1$
			}
		}

		if (postParams.labResourceItemId == null) {
			// No lab resource reference could be resolved, so pass the machine name on instead
			postParams.machine = jaxbER.getMachine();
		}
		
		try {
			// If marshalling the properties fails, the error is logged, propsJsonString stays
			// unset and the post goes ahead without the properties.
			String propJson = PropertyJSONUtil.createPropertiesJSONString(props);
			postParams.propsJsonString = propJson;
		} catch (MarshallingException e1) {
			LogUtils.error("com.ibm.rqm.execution.service", e1, "EXEC_RESULT_PUT_HANDLER_MARSHAL_ERROR", new Object[] { props }); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// These lists first collect the ids the request names. Later, for an existing result, they
		// are cut down to additions only, and removals are computed alongside them.
		List<String> attachmentIds = new ArrayList<String>();
		List<Integer> defectIds = new ArrayList<Integer>();
		List<String> channelIds = new ArrayList<String>();
		
		// Each GET handler is looked up once by resource type name and reused for the link
		// resolution below.
		IURIHandler<?> testcaseGetHandler = integrationService.getHandler("testcase", "GET"); //$NON-NLS-1$ //$NON-NLS-2$
		IURIHandler<?> testscriptGetHandler = integrationService.getHandler("testscript", "GET"); //$NON-NLS-1$ //$NON-NLS-2$
		IURIHandler<?> remotescriptGetHandler = integrationService.getHandler("remotescript", "GET"); //$NON-NLS-1$ //$NON-NLS-2$
		IURIHandler<?> terGetHandler = integrationService.getHandler("executionworkitem", "GET"); //$NON-NLS-1$ //$NON-NLS-2$		
		IURIHandler<?> buildRecordGetHandler = integrationService.getHandler("buildrecord", "GET"); //$NON-NLS-1$	
		IURIHandler<?> channelGetHandler = integrationService.getHandler("channel", "GET"); //$NON-NLS-1$	

		// Stays true unless some defect link has rel affectedby. It decides at the end whether the
		// Atom entry describing the result is written to the response.
		boolean isProbablyRequesFromAdapter = true;
		
		if (jaxbER.getAttachment() != null) {
			List<Executionresult.Attachment> attachments = jaxbER.getAttachment();
			for (Executionresult.Attachment attachment : attachments) {
				try {
					// JaxbUtils resolves each attachment href against the IRI prefix. Unresolved
					// handles are dropped, a bad link is only logged, and the remaining
					// attachments are still processed.
					IAttachmentHandle attachmentH = JaxbUtils.getAttachment(querySvc, attachService, attachment.getHref(), getIRIPrefix());
					if (attachmentH != null) {
						attachmentIds.add(attachmentH.getItemId().getUuidValue());
					}
				} catch (IntegrationServiceURIException e) {
					log.warn("Invalid link id" + e); //$NON-NLS-1$
				}
			}
		}
		
		// Per-channel URI errors are caught inside the loop, so one bad channel href does not stop
		// the others; the outer catch only sees errors thrown outside that inner try.
		try {
			if (jaxbER.getChannel() != null) {
				List<Executionresult.Channel> channels = jaxbER.getChannel();
				for (Executionresult.Channel channel : channels) {
					try {
						IIntegrationServiceURI channelUri = iuri.resolveHref(channel.getHref());
						
						// use the same project area
						iuri.sameProjectArea(channelUri);
						
						// A channel href that resolves to no handle is silently left out of
						// channelIds.
						ChannelHandle channelH = (ChannelHandle)channelGetHandler.getItem(channelUri);
						if (channelH != null) {
							channelIds.add(channelH.getItemId().getUuidValue());
						}
					} catch (IntegrationServiceURIException e) {
						log.warn("cannot create reference to channel " + channel.getHref() + " from execution result", e); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		} catch (IntegrationServiceURIException e) {
			log.warn("Invalid channel link id" + e); //$NON-NLS-1$
		}
				
		// Contributions are copied verbatim as name/value pairs with the href as the value, with
		// no lookup. An absent or empty list gives "[]".
		JSONArray linkContributionsArray = new JSONArray();
		if (jaxbER.getContribution() != null) {
			List<Executionresult.Contribution> contributions = jaxbER.getContribution();
			for (Executionresult.Contribution contribution : contributions) {
				JSONObject jsonContribution = new JSONObject();
				jsonContribution.put("name", contribution.getName()); //$NON-NLS-1$
				jsonContribution.put("value", contribution.getHref()); //$NON-NLS-1$
				linkContributionsArray.add(jsonContribution);
			}
		}
        postParams.linkContributionsJson = linkContributionsArray.toString();
		
		
		try {
			if (jaxbER.getDefect() != null) {
				List<Executionresult.Defect> defects = jaxbER.getDefect();
				for (Executionresult.Defect defect : defects) {

					String defectURI = defect.getHref();
					
					// Hrefs containing "defect/CQ" go through the interop proxy. The id starts one
					// character after that marker, at index + 6 + 3 + 1, and '@', ':' and '/' are
					// percent-encoded; so ".../defect/CQ/a:b" gives "a%3Ab".
					if ((defectURI).contains("defect/CQ")){
						String defectId = defectURI.substring(defectURI.indexOf("defect/CQ")+"defect".length()+"/CQ".length()+1);
						defectId = defectId.replaceAll("@", "%40");
						defectId = defectId.replaceAll(":", "%3A");
						defectId = defectId.replaceAll("/", "%2F");
						// resolve the proxy item for the known domain id
						IInteropService  sIrvc = getService(IInteropService.class);
						
						if (sIrvc != null ){
							// Any null along the proxy, handle, work item chain leaves that defect
							// out without a warning.
							IExternalProxy proxy = sIrvc.findProxybyUri(defectId);
							
							if (proxy != null){ 
								IItemHandle handle = sIrvc.getTargetItem(proxy);
								IWorkItem wi = (IWorkItem) RepositoryUtils.fetchItem(rSvc, handle);
								if (wi != null) {
									defectIds.add(wi.getId());
								}
							}
						}
					} else{

						// A defect with rel affectedby (in any case) is not added to defectIds
						// here. enhanceCmIntegration links it later, and its presence stops the
						// XML entry from being written.
						if (defect.getRel() != null && defect.getRel().toLowerCase(Locale.ROOT).equals("affectedby")) //$NON-NLS-1$
						{
							isProbablyRequesFromAdapter = false;
						}
						else
						{
							// Other defect hrefs resolve to a work item number: the internal id if
							// present, else the id with everything up to and including the last
							// getIRIPrefix()+"workitem:" removed. With prefix P, "Pworkitem:17"
							// gives "17" and then 17.
							IIntegrationServiceURI defectUri = iuri.resolveHref(defectURI);
							String defectId = defectUri.getInternalId();
							if (!isSet(defectId)) {
								defectId = defectUri.getId();
								String prefix = getIRIPrefix()+"workitem:"; //$NON-NLS-1$
								int index = defectId.lastIndexOf(prefix);
								// The prefix is stripped wherever it is found, including at
								// position 0.
								if (index >= 0) {
									defectId = defectId.substring(index + prefix.length());
								}
							}
							try {
								// A non-numeric id is logged and skipped, and the loop goes on to
								// the next defect.
								defectIds.add(Integer.valueOf(defectId));
							} catch (NumberFormatException e) {
								log.warn("Invalid workitem id:" + defectId, e); //$NON-NLS-1$
							}
						}
					}
				}
			}
		} catch (IntegrationServiceURIException e) {
			log.warn("Invalid link id" + e); //$NON-NLS-1$
		}

		
		try {		
			IItemHandle testScriptHandle;
			// A test script link takes precedence over a remote script link. Both fill the same
			// script field, and a link that resolves to no handle sets it to null.
			if (jaxbER.getTestscript() != null) {
				IIntegrationServiceURI linkURI = iuri.resolveHref(jaxbER.getTestscript().getHref());
				testScriptHandle = (IItemHandle) testscriptGetHandler.getItem(linkURI);
				// set the script within the params if the handle is valid
				postParams.script = testScriptHandle != null ? testScriptHandle.getItemId().getUuidValue() : null;
			} else if (jaxbER.getRemotescript() != null) {
				IIntegrationServiceURI linkURI = iuri.resolveHref(jaxbER.getRemotescript().getHref());
				IItemHandle remoteScriptHandle = (IItemHandle) remotescriptGetHandler.getItem(linkURI);
				// set the script within the params if the handle is valid
				postParams.script = remoteScriptHandle != null ? remoteScriptHandle.getItemId().getUuidValue() : null;
			}

		} catch (IntegrationServiceURIException e) {
			// The message names whichever of the two links was being resolved when the error
			// occurred.
			log.warn("Invalid testscript link " + (jaxbER.getTestscript() != null ? jaxbER.getTestscript().getHref() : jaxbER.getRemotescript().getHref()), e); //$NON-NLS-1$
		}

		try {
			if (jaxbER.getTestcase() != null) {
				// The test case is optional; a bad link is logged and testCase stays unset.
				IIntegrationServiceURI linkURI = iuri.resolveHref(jaxbER.getTestcase().getHref());
				IItemHandle vtestCaseHandle = (IItemHandle) testcaseGetHandler.getItem(linkURI);
				if (vtestCaseHandle != null) {
					// add an internal reference to the testcase version
					postParams.testCase = vtestCaseHandle.getItemId().getUuidValue();
				}
			}
		} catch (IntegrationServiceURIException e) {
			log.warn("Invalid testcase link " + jaxbER.getTestcase().getHref(), e); //$NON-NLS-1$
		}

		// The execution work item is required. An href points at an existing one. An identifier
		// instead has the executionworkitem PUT handler create or update it from this embedded
		// element first. Either way its item id is then read through the GET handler.
		Executionresult.Executionworkitem tcer = jaxbER.getExecutionworkitem();
		try {
			if (tcer == null) {
				throw new MissingRequiredPropertyException(
						com.ibm.rqm.oslc.Messages.getClientString("Integration_OslcService_22", new Object[] {"executionworkitem"})); //$NON-NLS-1$ //$NON-NLS-2$
			}
			IIntegrationServiceURI tcerLocation;
			if (isSet(tcer.getHref())) {
				tcerLocation = iuri.resolveHref(tcer.getHref());
			} else if (isSet(tcer.getIdentifier())) {
				tcerLocation = iuri.resolveHref(tcer.getIdentifier());
				//Create/update the ExecutionWorkItem
				try {
	                IURIHandler execWorkItemPutHandler = URIHandlerRegistryReader.getInstance().getURIHandler("executionworkitem", "PUT"); //$NON-NLS-1$ //$NON-NLS-2$
	                int statusCode = execWorkItemPutHandler.createOrUpdate(tcerLocation, tcer, null);
	                // Only 200 and 201 from that nested create or update count as success; any
	                // other code is raised as UnexpectedHttpStatusError.
	                ImmutableSet<Integer> validCodes = ImmutableSet.of(HttpServletResponse.SC_OK, HttpServletResponse.SC_CREATED);
					if(!validCodes.contains(statusCode)) {
						throw new UnexpectedHttpStatusError(validCodes, statusCode);					
					}
				} catch(DuplicateResourceException e) {
					String message = "An attempt was made to create a new TCER (%s) while handling the PUT request for an executionresult (%s) but such a TCER already exists (%s)."; //$NON-NLS-1$
					// A duplicate found while creating the work item becomes a bad request naming
					// the work item location, this result's URI and the item id of the existing
					// work item.
					throw new BadRequestError(String.format(
							message, tcerLocation, iuri, e.getItem().getItemId()));
				}

			} else {
				String message = "An attempt was made to PUT an executionresult (%s) but its child executionworkitem has no href attribute or identifier element.  One or the other is required."; //$NON-NLS-1$
				throw new BadRequestError(String.format(message, iuri));
			}
			// fetchItemId throws InvalidPropertyException when the location resolves to no item.
			postParams.ewiItemId = fetchItemId(terGetHandler, tcerLocation);
		} catch(BadRequestError e) {
			throw e;
		} catch(UnexpectedHttpStatusError e) {
			throw e;
		} catch (MissingRequiredPropertyException m) {
			throw m;
		}catch (Exception e) {
			String message =  com.ibm.rqm.oslc.Messages.getClientString("Integration_OslcService_23", new Object[] {"executionworkitem"}); //$NON-NLS-1$ //$NON-NLS-2$
			if (tcer == null) {
				log.warn("Missing TCER link", e); //$NON-NLS-1$
			} else {
				log.warn("Invalid TCER link " + tcer.getHref(), e); //$NON-NLS-1$
			}
			throw new InvalidPropertyException(message);
		}
		try {
			// The build record is linked only when both the link and its GET handler exist; a link
			// that resolves to nothing only logs the resolved path.
			if (jaxbER.getBuildrecord() != null && buildRecordGetHandler != null) {
				IIntegrationServiceURI linkURI = iuri.resolveHref(jaxbER.getBuildrecord().getHref());
				IItemHandle buildRecordHandle = (IItemHandle) buildRecordGetHandler.getItem(linkURI);
				if (buildRecordHandle != null) {
					// add an internal reference to the buildrecord
					postParams.buildRecordItemId = buildRecordHandle.getItemId().getUuidValue();
				} else {
					log.warn("no target build record found for link " + linkURI.getPath()+" from execution result "+jaxbER.getTitle()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} catch (IntegrationServiceURIException e) {
			log.warn("Invalid BuildRecord link " + jaxbER.getBuildrecord().getHref(), e); //$NON-NLS-1$
		}
		Integer weight = jaxbER.getWeight();
		// Weights.isValidWeight decides. A rejected value fails the request unless it is null, in
		// which case weight stays unset.
		if(Weights.isValidWeight(weight)) {
			postParams.weight = weight;
		} else if(weight != null) {
			throw new InvalidPropertyException(com.ibm.rqm.oslc.Messages.getClientString("Integration_OslcService_23", new Object[] {"Weight"})); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Point counts are copied exactly as sent, nulls included.
		postParams.pointsFailed = jaxbER.getPointsfailed();
		postParams.pointsPassed = jaxbER.getPointspassed();
		postParams.pointsAttempted = jaxbER.getPointsattempted();
		postParams.pointsBlocked = jaxbER.getPointsblocked();
		postParams.pointsInconclusive = jaxbER.getPointsinconclusive();
		postParams.pointsPermFailed = jaxbER.getPointspermfailed();
		postParams.pointsDeferred = jaxbER.getPointsdeferred();
		
		// Diff against the existing result: requested ids that are already attached are dropped so
		// only new ones are added, and attached ids missing from the request are removed. Existing
		// {A,B} with request {B,C} gives add {C}, remove {A}. For a new result everything
		// requested is added and nothing removed.
		if (attachmentIds != null) {
			List<String> attachmentsToRemove = new ArrayList<String>();
			if (result != null) {
				// iterate over the current list of attachments
				List<IAttachmentHandle> attachments = result.getAttachments();
				for (IAttachmentHandle attachmentH : attachments) {
					String itemId = attachmentH.getItemId().getUuidValue();
					if (!attachmentIds.contains(itemId)) {
						// this attachment is currently linked to the execution result
						// but wasn't passed to the put handler; it should be removed
						attachmentsToRemove.add(itemId);
					} else {
						// this attachment is currently linked to the execution result
						// and was passed in the link list; it does not need to be remove
						// or updated.
						attachmentIds.remove(itemId);
					}
				}
			}
			postParams.addAttachmentItemIds = attachmentIds.toArray(new String[attachmentIds.size()]);
			postParams.removeAttachmentItemIds = attachmentsToRemove.toArray(new String[attachmentsToRemove.size()]);
		}
		// Same diff as for attachments: existing {X} with request {X,Y} gives add {Y} and an empty
		// remove list.
		if (channelIds != null) {
			List<String> channelsToRemove = new ArrayList<String>();
			if (result != null) {
				// iterate over the current list of channels
				List<ChannelHandle> channels = result.getChannels();
				for (ChannelHandle channelH : channels) {
					String itemId = channelH.getItemId().getUuidValue();
					if (!channelIds.contains(itemId)) {
						// this channel is currently linked to the execution result
						// but wasn't passed to the put handler; it should be removed
						channelsToRemove.add(itemId);
					} else {
						// this channel is currently linked to the execution result
						// and was passed in the channel list; it does not need to be removed
						// or updated.
						channelIds.remove(itemId);
					}
				}
			}
			postParams.addChannelItemIds = channelIds.toArray(new String[channelIds.size()]);
			postParams.removeChannelItemIds = channelsToRemove.toArray(new String[channelsToRemove.size()]);
		}
		
		// Defect ids are sent as listed for a new result; for an existing result they are reduced
		// to the difference with the defects already linked.
		if (!postParams.newExecutionResult) {
			// The existing defect links are read back so that defectIds keeps only new numbers and
			// the rest go to removeDefectIds.
			List<Integer> defectsToRemove = new ArrayList<Integer>();

			ILinkService linkService = getService(ILinkService.class);
			// Links of the eresultrelatedtodefect type are found with Util.findLinksTo. Only
			// sources that are item references to work items count, and each is fetched with the
			// small profile just to read its number.
			List<ILink> foundLinks = Util.findLinksTo("com.ibm.rqm.execution.linktype.eresultrelatedtodefect", result, linkService); //$NON-NLS-1$

			for (ILink foundLink : foundLinks) {
				IReference ref = foundLink.getSourceRef();
				if (ref.isItemReference()) {
					IItemHandle itemHandle = (IItemHandle)ref.resolve();
					if (itemHandle != null) {
						if(itemHandle.getItemType() == IWorkItem.ITEM_TYPE) {
							IWorkItem defectResolved = (IWorkItem) RepositoryUtils.fetchItem(rSvc, itemHandle, IWorkItem.SMALL_PROFILE.getPropertiesArray());
							Integer id = defectResolved.getId();
							// Existing {5,9} with requested {9,12} gives removeDefectIds {5} and
							// defectIds {12}.
							if (!defectIds.contains(id)) {
								defectsToRemove.add(id);
							} else {
								defectIds.remove(id);
							}
						}
					}
				}
			}
			postParams.removeDefectIds = defectsToRemove.toArray(new Integer[defectsToRemove.size()]);			
		}
		// Sent for both paths: the full list for a new result, only the additions for an existing
		// one.
		postParams.defectIds = defectIds.toArray(new Integer[defectIds.size()]);
		
		// Team Area
		if (jaxbER.getTeamArea() != null) {
			String href = jaxbER.getTeamArea().getUrl();
			
			// The team area href is resolved within the request's project area; a link that finds
			// nothing is logged and teamArea stays unset.
			ITeamAreaHandle teamAreaHandle = getTeamArea(href, iuri.getProjectAreaHandle(), rSvc);
			if (teamAreaHandle != null) {
				// add an internal reference to the team area
				postParams.teamArea = teamAreaHandle.getItemId().getUuidValue();
			} else {
				log.warn("no teamarea found for link " + href + " from execution result " + postParams.name);
			}
		}
		else if(result != null && result.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) {
			postParams.teamArea = result.getProcessArea().getItemId().getUuidValue();
		}
		
		//Apply all of the above execution result attributes
		if (!isSet(jaxbER.getStepResultItemId())){
			// The post comes first because approvals and defect links both need the stored result;
			// here approvals are attached to the result.
			IExecutionResult exeResult = executionResultRestService.postExecutionResult(postParams);
			enhanceProcess(iuri, jaxbER, exeResult, true);
			enhanceCmIntegration(iuri, jaxbER, exeResult);
			if (isProbablyRequesFromAdapter){
				externalId = exeResult.getExternalId();
				// The reported external id falls back to the URN form built from the numeric id,
				// so id 42 gives "urn:com.ibm.rqm:executionresult:42", the same form unmarshal
				// unpacks on a later PUT.
				if (externalId == null || externalId.trim().length() == 0) {
					externalId = "urn:com.ibm.rqm:executionresult:" + exeResult.getId(); //$NON-NLS-1$
				}
				response.setHeader("Content-Location", externalId); //$NON-NLS-1$
				// The response is cast to ServletResponseWrapper; status and content type are set
				// on the wrapped response, and the body is then written through the wrapper's
				// writer.
				ServletResponse servletReponse = ((ServletResponseWrapper) response).getResponse();
				((HttpServletResponse)servletReponse).setStatus(postParams.newExecutionResult ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_OK);
				servletReponse.setContentType("application/xml"); //$NON-NLS-1$
				try {		
					// The Atom entry carries the numeric id, the item UUID and the external id of
					// the stored result.
					response.getWriter().write("<entry xmlns:rqm=\"http://schema.ibm.com/rqm/2007#executionresult\" xmlns=\"http://www.w3.org/2005/Atom\"><rqm:resultId xmlns:rqm=\"http://schema.ibm.com/rqm/2007#executionresult\">"+ //$NON-NLS-1$
						exeResult.getId()+"</rqm:resultId>"+ //$NON-NLS-1$
						"<rqm:resultItemId xmlns:rqm=\"http://schema.ibm.com/rqm/2007#executionresult\">"+ //$NON-NLS-1$
						exeResult.getItemId().getUuidValue()+"</rqm:resultItemId>"+ //$NON-NLS-1$
						"<rqm:resultExternalId xmlns:rqm=\"http://schema.ibm.com/rqm/2007#executionresult\">"+  //$NON-NLS-1$
						externalId+
						"</rqm:resultExternalId>"+ //$NON-NLS-1$
						"</entry>"); //$NON-NLS-1$
				} catch (IOException e) {
					// A write failure is only logged; the result is already stored, so the request
					// is not failed.
					LogUtils.error("com.ibm.rqm.execution.service", "EXEC_PUT_HANDLER_RESPONSE_ERROR", e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} else {
			// Step application needs an existing result, found by the lookup above. It reuses
			// values already computed for the full post: work item, attachment diffs, defect ids,
			// times and variables.
			IExecutionResultRestService.ParamsPostStepExecution params = new IExecutionResultRestService.ParamsPostStepExecution();
			params.projectArea = projectArea.getItemId().getUuidValue();
			params.ewiItemId = postParams.ewiItemId;
			params.executionResult = result.getItemId().getUuidValue();
			params.stepItemId = jaxbER.getStepResultItemId();
			if (jaxbER.getState()!=null){
				params.resultElementStateTypeId = jaxbER.getState().getContent();
			}
			params.addStepAttachmentItemIds = postParams.addAttachmentItemIds;
			params.defectIds= postParams.defectIds;
			params.removeStepAttachmentItemIds =postParams.removeAttachmentItemIds;
			params.startTime = postParams.startTime;
			params.endTime = postParams.endTime;
			params.variableJson = postParams.variableJson;
			// Always true on this path, which is taken only when the body names a step result item
			// id.
			params.isAutomatedKeywordExecution = true;
			ExecutionElementResultDTO stepDto = executionResultRestService.postApplyStep(params);
			
			// Approvals are processed with attachToResult false here, and defect links are added
			// to the existing result.
			enhanceProcess(iuri, jaxbER, result, false);
			enhanceCmIntegration(iuri, jaxbER, result);
			if (isProbablyRequesFromAdapter){
				ServletResponse servletReponse = ((ServletResponseWrapper) response).getResponse();
				servletReponse.setContentType("application/xml"); //$NON-NLS-1$
				try {		
					// Only the result state id returned for the applied step is reported back.
					response.getWriter().write("<entry xmlns:rqm=\"http://schema.ibm.com/rqm/2007#executionresult\" xmlns=\"http://www.w3.org/2005/Atom\"><rqm:resultStateId xmlns:rqm=\"http://schema.ibm.com/rqm/2007#executionresult\">"+ //$NON-NLS-1$
							stepDto.getResultStateId()+"</rqm:resultStateId></entry>"); //$NON-NLS-1$
				} catch (IOException e) {
					LogUtils.error("com.ibm.rqm.execution.service", "EXEC_PUT_HANDLER_RESPONSE_ERROR", e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

    /**
     * Runs the executionworkitem PUT handler's create or update with a null state id and accepts
     * only 200 or 201, the same check unmarshal makes inline.
     */
    private void createOrUpdate(Executionresult.Executionworkitem tcer, IIntegrationServiceURI tcerLocation) throws TeamRepositoryException {
       
        IURIHandler execWorkItemPutHandler = URIHandlerRegistryReader.getInstance().getURIHandler("executionworkitem", "PUT"); //$NON-NLS-1$ //$NON-NLS-2$
        UUID stateId = null;
        int statusCode = execWorkItemPutHandler.createOrUpdate(tcerLocation, tcer, stateId);
        
        ImmutableSet<Integer> validCodes = ImmutableSet.of(HttpServletResponse.SC_OK, HttpServletResponse.SC_CREATED);
        if (!validCodes.contains(statusCode)) {
            throw new UnexpectedHttpStatusError(validCodes, statusCode);                
        }
    }

    /**
     * Resolves the work item's href against the request URI.
     */
    private IIntegrationServiceURI fromHref(IIntegrationServiceURI iuri, Executionresult.Executionworkitem tcer) throws IntegrationServiceURIException {
        return iuri.resolveHref(tcer.getHref());
    }

 
    /**
     * Maps the work item location to its item UUID string through the GET handler. A null handle
     * becomes InvalidPropertyException naming executionworkitem.
     */
    private String fetchItemId(IURIHandler<?> terGetHandler, IIntegrationServiceURI tcerLocation) throws TeamRepositoryException, IntegrationServiceURIException, InvalidPropertyException {

        IItemHandle tcerHandle = (IItemHandle) terGetHandler.getItem(tcerLocation);
 
        if (tcerHandle != null) {
            return tcerHandle.getItemId().getUuidValue();
        } else {
            throw new InvalidPropertyException(
                com.ibm.rqm.oslc.Messages.getClientString("Integration_OslcService_23", new Object[] {"executionworkitem"})); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
	
	/**
	 * Only warns when a POST carries an internal id and never rejects it; the request then
	 * continues and unmarshal uses that internal id for its lookup.
	 */
	@Override
	protected void validateId(HttpServletRequest request, IIntegrationServiceURI uri) {
		if ("POST".equals(request.getMethod()))
		{
			if (uri.hasInternalId())
			{
				log.warn(com.ibm.rqm.integration.service.Messages.getServerString("Cannt_Create_Resource_By_Internal_Id", new Object[] { uri.getResourceType(), getInternalIdPrefix(uri)+uri.getInternalId() }));
			}
		}
		
	}
	
	/**
	 * Finds the tool adapter by external id in the request's project area and returns its
	 * machine's item id. A null adapter id, an unknown adapter or an adapter without a machine
	 * gives null.
	 */
	private UUID getMachineId(IIntegrationServiceURI iuri, String adapterId) throws TeamRepositoryException {
		if (adapterId != null) {
			IToolAdapterRegistrationService adapterSvc = getService(IToolAdapterRegistrationService.class);
			IToolAdapter adapter = adapterSvc.findToolAdapterByExternalId(adapterId, iuri.getProjectAreaHandle());
			if (adapter != null) {
				LabResourceHandle machineH = adapter.getMachine();
				if (machineH != null) {
					return machineH.getItemId();
				}
			}
		} 
		return null;
	}
	
	/**
	 * Null, empty and whitespace-only strings count as unset; " " gives false and "a" gives true.
	 */
	protected boolean isSet(String attribute) {
		if (attribute == null || attribute.trim().length() == 0) {
			return false;

		}
		return true;
	}
	
	/**
	 * Builds a property entry from the helper type and fills key, value and property type, the
	 * namespace of the element it came from.
	 */
	private IPropertyEntry createProperty(String propertyName, String propertyValue, String propertyType) {
		IPropertyEntry entry = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
		entry.setKey(propertyName);
		entry.setValue(propertyValue);
		entry.setPropertyType(propertyType);
		return entry;
	}
	
	/**
	 * Converts one JAXB step result into update params. Times, result and actual result may come
	 * from elements or from other attributes. The existing result and index link the step to
	 * stored data: its id by membership in the step list, its attachments by position.
	 */
	private IExecutionResultRestService.ParamsPostUpdateStepResult jaxbStepResultToStepResult(IQueryService querySvc, IRepositoryItemService rSvc, IAttachmentRestService attachService, String projectAreaItemId, IExecutionResult result, IExecutionResultRestService.ParamsPostExecResult postParams, int index, StepResult jaxbStepResult) throws TeamRepositoryException {
		IExecutionResultRestService.ParamsPostUpdateStepResult params = new IExecutionResultRestService.ParamsPostUpdateStepResult();
		Map<QName,String> attribMap = jaxbStepResult.getOtherAttributes();
		// start/end times
		if (jaxbStepResult.getStartTime() == null && attribMap.get(new QName("startTime")) == null) { //$NON-NLS-1$
			params.startTime = 0L;
		} else {
			String xmlStartDate = jaxbStepResult.getStartTime() != null ? jaxbStepResult.getStartTime().toXMLFormat() : attribMap.get(new QName("startTime")); //$NON-NLS-1$
			if (xmlStartDate.matches("\\d+")) //$NON-NLS-1$
				params.startTime = Long.valueOf(xmlStartDate);
			else if (xmlStartDate != null)
				params.startTime = Util.parseDate(xmlStartDate).getTime();
		}

		if (jaxbStepResult.getEndTime() == null && attribMap.get(new QName("endTime")) == null) { //$NON-NLS-1$
			params.endTime = 0L;
		} else {
			// End time follows the same element-then-attribute order and parsing rule.
			String xmlEndDate = jaxbStepResult.getEndTime() !=null ? jaxbStepResult.getEndTime().toXMLFormat() : attribMap.get(new QName("endTime")); //$NON-NLS-1$
			if (xmlEndDate.matches("\\d+")) //$NON-NLS-1$
				params.endTime = Long.valueOf(xmlEndDate);
			else if (xmlEndDate != null)
				params.endTime = Util.parseDate(xmlEndDate).getTime();
		}
		
		// Row number 0 is treated like absent, leaving datapoolRowNumber unset.
		if (jaxbStepResult.getTestdatarownumber() != null && 
			jaxbStepResult.getTestdatarownumber().intValue() != 0) {
			params.datapoolRowNumber = (jaxbStepResult.getTestdatarownumber());
		}

		// A step id is kept only if it is a valid UUID matching one of the existing result's step
		// results. Otherwise a warning is logged and stepResultItemId stays null, so for a new
		// result every id is dropped.
		String id = jaxbStepResult.getId();
		if (id != null) {
			try {
				UUID stepResultItemId = UUID.valueOf(id);
				if (result != null) {
					// The labeled block lets break match end the search at the first matching
					// handle.
					match: {
						for (Object stepResultHandle : result.getStepResults()) {
							IExecutionElementResultHandle elementH = (IExecutionElementResultHandle) stepResultHandle;
							if (elementH.getItemId().equals(stepResultItemId)) {
								// the id matches an existing step result, no need to fetch the element
								params.stepResultItemId = stepResultItemId;
								break match;
							}
						}
					}
				}
				if (params.stepResultItemId == null) {
					log.warn(stepResultItemId + " is not an UUID of existing step result in the execution result.");					
				}
			} catch (IllegalArgumentException e) {
				log.warn(id + " is an invalid UUID.", e); //$NON-NLS-1$
			}
		}
		
		StepResult.ExpectedResult expectedResult = jaxbStepResult.getExpectedResult();
		// Expected result, description and actual result are each serialised as UTF-8 rich text
		// only when they hold content.
		if ((expectedResult != null) && (expectedResult.getContent().size() > 0)) {
			String richText = getRichTextString(expectedResult.getContent(), "UTF-8"); //$NON-NLS-1$
			params.expectedResult = richText;
		}

		StepResult.Description  stepDescription  = jaxbStepResult.getDescription();
		if ((stepDescription  != null) && (stepDescription .getContent().size() > 0)) {
			String richText = getRichTextString(stepDescription .getContent(), "UTF-8"); //$NON-NLS-1$
			params.description = richText;
		}
		
		StepResult.ActualResult  actualResult  = jaxbStepResult.getActualResult();
		if ((actualResult  != null) && (actualResult .getContent().size() > 0)) {
			String richText = getRichTextString(actualResult .getContent(), "UTF-8"); //$NON-NLS-1$
			params.actualResult = richText;
		} else {
			// Fall back to the "actualResult" other attribute
			params.actualResult = attribMap.get(new QName(ACTUAL_RESULT));
		}

		params.compare = jaxbStepResult.getCompare();
		params.comment = jaxbStepResult.getComment();
		// A step without a type is treated as an ordinary execution element.
		if (jaxbStepResult.getStepType() == null ) {
			params.stepType =IManualExecutionScript.EXECUTION_ELEMENT_TYPE;
		} else {
			params.stepType = jaxbStepResult.getStepType();
		}
		
		// The "result" other attribute takes precedence over the result element
		String resultState = attribMap.get(new QName("result")) != null ? attribMap.get(new QName("result")) : jaxbStepResult.getResult(); //$NON-NLS-1$
		
		// Keyword steps always get NOTRUN whatever was sent; any other sent value is only logged.
		if (!IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(params.stepType)) { 
			// This is not a reference to a keyword step
			params.resultElementStateTypeId = resultState;
		} else {
			// This is a reference to a keyword step
			if (!IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId().equals(resultState)) {
				log.warn("Skipping result state for keyword step " + id);
			}

			params.resultElementStateTypeId = IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId();
		}
		
		// Each step custom attribute needs both an identifier and a name. Its definition is looked
		// up in the manual step scope of the project area, archived ones included, and then
		// archived definitions are skipped.
		String customAttributesJson = null;
        StepResult.CustomAttributes jaxbAttributes = jaxbStepResult.getCustomAttributes();
        if ((jaxbAttributes != null) && (jaxbAttributes.getCustomAttribute() != null)) {
            JSONArray jsonArray = new JSONArray();

            List<StepResult.CustomAttributes.CustomAttribute> jaxbAttList = jaxbAttributes.getCustomAttribute();

            ICustomAttributeRestService attrService = getService(ICustomAttributeRestService.class);

            for (StepResult.CustomAttributes.CustomAttribute jaxbAttribute : jaxbAttList) {

                String identifier = null;
                identifier = jaxbAttribute.getIdentifier();

                String attrName = jaxbAttribute.getName();
                jaxbAttribute.getDescription();
                String type = jaxbAttribute.getType();
                String value = jaxbAttribute.getValue();
                jaxbAttribute.isRequired();
                jaxbAttribute.getExternalURI();

                if ((RestUtils.isParameterSet(identifier)) && (RestUtils.isParameterSet(attrName))) {

                    ICustomAttributeRestService.ParamsGetCustomAttributes getParams = new ICustomAttributeRestService.ParamsGetCustomAttributes();

                    getParams.processAreaUUID = UUID.valueOf(projectAreaItemId);
                    getParams.identifier = identifier;
                    getParams.scope = ItemScope.MANUAL_STEP_LITERAL.getName();
                    getParams.includeArchived = true;
                                      
                    ICustomAttribute attribute = attrService.getCustomAttribute(getParams);                        
                    
                    // A missing attribute definition is skipped before its type is read.
                    if (attribute == null) {
                        log.warn("Skipping custom attribute <" + identifier + ">, no definition found."); //$NON-NLS-1$ //$NON-NLS-2$
                        continue;
                    }
                    // The type sent in the body is replaced by the definition's type, which
                    // decides how the value is handled below.
                    type = attribute.getType().getName();
                    
                    //For some types, we can omit a value
                    if(!RestUtils.isParameterSet(value)) {
                    	if(type.equals(CustomAttributeType.TIMESTAMP_LITERAL.getName())) {
                    		continue;
                    	} else {
                    		value = ""; //$NON-NLS-1$
                    	}
                    }

                    if (attribute != null) {
                        if(attribute.isArchived()) {
                            log.warn("Skipping processing of archived custom attribute <" + identifier + ">."); //$NON-NLS-1$
                            continue;
                        } else {                        
                            jsonArray.add(JaxbUtils.attributeToJSON(attribute, type, value));
                        }
                    }
                } else {
                    log.warn("Skipping custom attribute <" + identifier + "> unable to find all required information."); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }            
            // An empty array becomes null, so customAttributeJson stays unset.
            customAttributesJson  = jsonArray.size() > 0 ? jsonArray.toString() : null;       
        }
        
        if (RestUtils.isParameterSet(customAttributesJson))
        {
        	// The collected string is parsed back into a JSON array for the params.
        	params.customAttributeJson = JSONUtil.toJSONArray(customAttributesJson);
        }

		List<String> stepAttachmentIds = new ArrayList<String>();
		List<String> removeStepAttachmentIds = new ArrayList<String>();
		try {
			IExecutionElementResult element = null;
			// The existing step element is found by position, not by id, and only when the result
			// has more than index step results.
			if ((result != null) && (result.getStepResults().size() > index)) {
				IExecutionElementResultHandle elementH = (IExecutionElementResultHandle) result.getStepResults().get(index);
				element = (IExecutionElementResult)RepositoryUtils.fetchItem(rSvc, elementH);
			}
			List<IAttachmentHandle> resultStepAttachments = element!=null?element.getStepAttachments():null;
			if (jaxbStepResult.getStepAttachment() != null) {
				List<StepResult.StepAttachment> stepAttachments = jaxbStepResult.getStepAttachment();
				for (StepResult.StepAttachment stepAttachment : stepAttachments) {
					IAttachmentHandle attachmentH = JaxbUtils.getAttachment(querySvc, attachService, stepAttachment.getHref(), getIRIPrefix());
					if (attachmentH != null) {
						// Attachments already on the existing step are not added again; only new
						// handles go into stepAttachmentIds.
						if (resultStepAttachments == null || !resultStepAttachments.contains(attachmentH)) {
							stepAttachmentIds.add(attachmentH.getItemId().getUuidValue());
						}
					}
				}
			}
			if (resultStepAttachments!=null){
				for (IAttachmentHandle attachmentHandle:resultStepAttachments){
					if (!stepAttachmentIds.contains(attachmentHandle.getItemId().getUuidValue())){
						removeStepAttachmentIds.add(attachmentHandle.getItemId().getUuidValue());
					}
				}
			}
		} catch (IntegrationServiceURIException e) {
			log.warn("Invalid step attachment link " + e); //$NON-NLS-1$
		}
		params.addStepAttachmentItemIds = stepAttachmentIds.toArray(new String[stepAttachmentIds.size()]);
		params.removeStepAttachmentItemIds = removeStepAttachmentIds.toArray(new String[removeStepAttachmentIds.size()]);
 
		// Properties are flattened into triples of type, name and value, so one property t/n/v
		// gives ["t","n","v"]. A blank propertyValue falls back to the element's text value, and
		// an empty list leaves addProperties null.
		if(jaxbStepResult.getProperties()!=null){
			List<StepResult.Properties.Property> proprtyList = jaxbStepResult.getProperties().getProperty();
			List<String> properties = new ArrayList<String>();
			
			for(StepResult.Properties.Property property : proprtyList){
				
				String propertyName = property.getPropertyName();
				String propertyType = property.getPropertyType();
				String propertyValue = property.getPropertyValue();
				if(!isSet(propertyValue)){
					propertyValue = property.getValue();
				}
				properties.add(propertyType);
				properties.add(propertyName);
				properties.add(propertyValue);
			}
		
			params.addProperties =properties.size()>0 ? properties.toArray(new String[properties.size()]) : null;
			
			return params;
		}
		return params;

	}
	
	/**
	 * Approvals default to the result's owner, or to getDefaultOwner() when the result has none.
	 */
	private void enhanceProcess(IIntegrationServiceURI iuri, Executionresult jaxbExeResult, IExecutionResult exeResult, boolean attachToResult) throws TeamRepositoryException {
		
		// approvals
		Approvals jaxbApprovals = jaxbExeResult.getApprovals();
		IContributorHandle defaultContributor = exeResult.getOwner() == null ?  getDefaultOwner() : exeResult.getOwner();
		createArtifactApprovals(exeResult, jaxbApprovals, defaultContributor, iuri, attachToResult);
	}
	
	/**
	 * Item type name reported to the inherited approval handling used by enhanceProcess.
	 */
	@Override
	protected String getApprovalArtifactItemTypeName() {
		return "ExecutionResult";
	}

	/**
	 * Package URI reported with the item type name for the same approval handling.
	 */
	@Override
	protected String getApprovalArtifactPackageUri() {
		return "com.ibm.rqm.execution";
	}

	public IItemType getItemType() {
		return IExecutionResult.ITEM_TYPE;
	}
	


	/**
	 * Posts a link for each defect that has both href and rel. Only rel affectedby, in any case,
	 * is supported; other rels are logged. The first failure is logged and ends the remaining
	 * links, but never fails the request.
	 */
	private void enhanceCmIntegration(IIntegrationServiceURI iuri, Executionresult jaxbExeResult,IExecutionResult exeResult) throws TeamRepositoryException {
		// defect link
		
		if( jaxbExeResult.getDefect() != null  && jaxbExeResult.getDefect().size() >0)
		{
			ICmIntegrationRestService cmIntegrationService = getService(ICmIntegrationRestService.class);
			try{
				for( Executionresult.Defect defect : jaxbExeResult.getDefect())
				{
					String href = defect.getHref();
					String rel = defect.getRel();
					
					if(href != null && rel != null){
						ICmIntegrationRestService.ParamsPostNewLink postNewLink = new ICmIntegrationRestService.ParamsPostNewLink();
						postNewLink.cmUri = href;
						postNewLink.itemId = exeResult.getItemId().getUuidValue();
						postNewLink.summary = defect.getSummary();
						if(rel.toLowerCase(Locale.ROOT).equals("affectedby")){ //$NON-NLS-1$
							postNewLink.linkType = "com.ibm.rqm.execution.linktype.eresultrelatedtodefect"; //$NON-NLS-1$
							cmIntegrationService.postNewLink(postNewLink);
						} 
						else
						{
							getLog().warn(com.ibm.rqm.integration.service.Messages.getClientString("ExecutionResultPutHandler.DEFECT_LINK_TYPE_UNSUPPORTED", new Object[] {rel})); //$NON-NLS-1$
						}
					}
				}
			}catch(Exception e){
				getLog().error(com.ibm.rqm.integration.service.Messages.getClientString("ExecutionResultPutHandler.DEFECT_LINK_TYPE_CREATED_FAILED", new Object[] {iuri.toString()}), e); //$NON-NLS-1$
			}
			}
	}
	
	/**
	 * Only a StaleDataException asks for a retry; every other repository exception is left to fail
	 * normally.
	 */
	public boolean shouldRetryOnException(TeamRepositoryException e)
    {
        if (e instanceof StaleDataException)
        {
          return true;
        }
        return false;
    }
}
