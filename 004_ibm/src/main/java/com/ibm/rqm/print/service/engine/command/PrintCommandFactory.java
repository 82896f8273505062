/*
 * Turns print requests into stored print jobs, and later turns a stored job back into the print
 * command that will render it. An external request carries XML parameters, a project id or alias
 * and artifact URIs; these are resolved into target items, folded into a PrintJobDTO by the DTO
 * build manager, given a filename and persisted through the print job service. An internal job
 * copies its settings from a parent job and takes explicit item handles. When a stored job still
 * needs a query, buildPrintCommandFromHandle with INITIALIZE first pages through the matching
 * search service to collect targets, then picks the command by mime type, print type and target
 * resource type. activate must run before the other methods, because it creates the logger,
 * tracer, build manager and default URI parameters they use.
 */
package com.ibm.rqm.print.service.engine.command;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.rational.test.lm.logging.ILogger;
import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmLogger;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rational.test.lm.sequencer.common.IExecutionSequence;
import com.ibm.rational.test.lm.sequencer.common.IExecutionSequenceHandle;
import com.ibm.rational.test.lm.sequencer.common.IExecutionSequenceResult;
import com.ibm.rational.test.lm.sequencer.common.IExecutionSequenceResultHandle;
import com.ibm.rational.test.lm.sequencer.common.service.rest.IExecutionSequenceRestService;
import com.ibm.rational.test.lm.sequencer.common.service.rest.IExecutionSequenceSearchRestService;
import com.ibm.rational.test.lm.sequencer.common.web.rest.dto.BuildRecordWithStatisticsDTO;
import com.ibm.rational.test.lm.sequencer.common.web.rest.dto.ExecutionSequenceResultSummaryDTO;
import com.ibm.rational.test.lm.sequencer.common.web.rest.dto.ExecutionSequenceSummaryDTO;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.web.rest.dto.BuildRecordDTO;
import com.ibm.rqm.common.rest.dto.PagedSearchResultDTO;
import com.ibm.rqm.common.service.IOptionService;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService.PagedSearchParamWrapper;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.IDatapoolHandle;
import com.ibm.rqm.datapool.common.service.rest.IDatapoolRestService;
import com.ibm.rqm.datapool.common.web.rest.dto.DatapoolDTO;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionScriptSearchRestService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordSummaryDTO;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IntegrationServiceURIException;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants.ResourceType;
import com.ibm.rqm.integration.service.IntegrationServiceURI;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.IKeywordHandle;
import com.ibm.rqm.keyword.common.service.rest.IKeywordRestService;
import com.ibm.rqm.keyword.common.web.rest.dto.KeywordDTO;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.rest.ITestCaseRestService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.service.rest.ITestSuiteRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestSuiteDTO;
import com.ibm.rqm.print.common.IPrintJob;
import com.ibm.rqm.print.common.IPrintJobHandle;
import com.ibm.rqm.print.common.constants.Error;
import com.ibm.rqm.print.common.constants.PrintingFrameworkConstants;
import com.ibm.rqm.print.common.exception.InvalidPrintRequestException;
import com.ibm.rqm.print.common.exception.InvalidPrintTypeException;
import com.ibm.rqm.print.common.exception.NotImplementedException;
import com.ibm.rqm.print.common.exception.PrintException;
import com.ibm.rqm.print.common.model.TextDir;
import com.ibm.rqm.print.common.rest.dto.ExecutionScriptPrintJobDTO;
import com.ibm.rqm.print.common.rest.dto.PrintJobDTO;
import com.ibm.rqm.print.common.rest.dto.RestFactory;
import com.ibm.rqm.print.common.rest.dto.TargetItemDTO;
import com.ibm.rqm.print.common.service.IDocumentRenderingService;
import com.ibm.rqm.print.common.service.IPrintJobService;
import com.ibm.rqm.print.common.util.MimeType;
import com.ibm.rqm.print.common.util.PrintType;
import com.ibm.rqm.print.common.util.ScriptStepLayout;
import com.ibm.rqm.print.csv.service.ICSVService;
import com.ibm.rqm.print.csv.service.IExecutionSequenceCSVService;
import com.ibm.rqm.print.csv.service.IExecutionSequenceSearchCSVService;
import com.ibm.rqm.print.csv.service.IKeywordCSVService;
import com.ibm.rqm.print.csv.service.ITestCaseCSVService;
import com.ibm.rqm.print.csv.service.ITestCaseExecutionRecordCSVService;
import com.ibm.rqm.print.csv.service.ITestCaseResultCSVService;
import com.ibm.rqm.print.csv.service.ITestPlanCSVService;
import com.ibm.rqm.print.csv.service.ITestScriptCSVService;
import com.ibm.rqm.print.csv.service.ITestSuiteCSVService;
import com.ibm.rqm.print.csv.service.ITestSuiteExecutionRecordCSVService;
import com.ibm.rqm.print.csv.service.ITestSuiteResultCSVService;
import com.ibm.rqm.print.render.fop.config.Config;
import com.ibm.rqm.print.service.dto.build.IPrintJobDtoBuildManager;
import com.ibm.rqm.print.service.engine.concurrent.impl.Action;
import com.ibm.rqm.print.service.param.IXmlParamReader;
import com.ibm.rqm.print.service.param.XmlParams;
import com.ibm.rqm.print.service.util.Messages;
import com.ibm.rqm.print.service.util.PrintUtils;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.process.factory.ProjectAreas;
import com.ibm.rqm.requirement.common.service.rest.IRequirementWorkItemRestService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collaborating services are looked up on demand through the inherited getService rather than kept
 * in fields. The one exception is the DTO build manager, which activate caches.
 */
public class PrintCommandFactory extends AbstractService implements IPrintCommandFactory {
	/**
	 * Assigned in activate; until then it is null, so no method that logs through it may run
	 * before activation.
	 */
	private ILogger logger;
	private ITracer tracer;
	/**
	 * Request parameter holding the search filter arguments as JSON. It is stored on the job, and
	 * addTargetItemsFromQuery parses it back into search parameters to rebuild a query whose token
	 * has expired.
	 */
	private static final String FILTER_ARGS_JSON = "filterArgsJson"; // $NON-NLS-1$
	
	/**
	 * Cached in activate and used in three ways: to build a DTO from a request, from a parent job
	 * (buildFromParent) and from a stored job (buildFromPrintJob).
	 */
	private IPrintJobDtoBuildManager dtoBuildManager;
	
    /**
     * Passed as the source class to every tracer and logger call so that entries are attributed to
     * this factory.
     */
    private static final Class<?> CLASS = PrintCommandFactory.class;
    /**
     * Commons-logging log, separate from the logger field, used for the per-item messages written
     * when a target is skipped.
     */
    private static final Log _logger = LogFactory.getLog(PrintCommandFactory.class);
	/**
	 * Query parameters attached to the URIs of targets built from search results: etlmode=true and
	 * oslclinks=false. Created in activate and set to null in deactivate.
	 */
	private Map<String, String[]> defaultUriParams;
	/**
	 * How many times one query may be rebuilt after a QueryExpiredException. With the value 1, the
	 * first expiry triggers a rebuild and a second expiry is rethrown to the caller.
	 */
	private static final int TOKEN_EXPRIES_QUERY_RETRY_MAX_TIMES = 1;

	/**
	 * Expiry read in configurationChanged and passed to every command constructor except
	 * HistoryPrintCommand, which reads the property itself. It stays 0, the long default, until
	 * configurationChanged runs.
	 */
	private long configExpiresAfter;
	
    /**
     * Builds the state the other methods depend on: the logger and tracer named after the service
     * bundle, the cached build manager and the default URI parameter map.
     */
    protected void activate() {
    	logger = RlmLogger.getLogger(PrintingFrameworkConstants.BUNDLE_SERVICE.getName());
    	tracer = RlmTracer.getTracer(PrintingFrameworkConstants.BUNDLE_SERVICE.getName() );
    	dtoBuildManager = (IPrintJobDtoBuildManager) super.getService(IPrintJobDtoBuildManager.class);
    	defaultUriParams = new HashMap<String, String[]>();
    	defaultUriParams.put("etlmode", new String[]{"true"}); //$NON-NLS-1$ //$NON-NLS-2$
    	defaultUriParams.put("oslclinks", new String[]{"false"}); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The superclass runs first so that the configuration properties are current before the expiry
     * value is read from them.
     */
    protected void configurationChanged() {
        super.configurationChanged();
        configExpiresAfter = super.getLongConfigProperty("IPrintCommandFactory.expiresAfter");
    }
    
	/**
	 * setFilename runs first because its result is one of the values passed to createPrintJob. The
	 * step layout is passed only for ExecutionScriptPrintJobDTO and is null for every other DTO.
	 * The sub mime type is guarded against null before its literal is read. The stored job is then
	 * rebuilt into a new DTO, so the caller gets back whatever the service assigned, such as the
	 * job handle.
	 */
	private PrintJobDTO createPrintJob(PrintJobDTO dto, String globalConfigurationURI) throws TeamRepositoryException, PrintException {
		IPrintJobService printJobService = (IPrintJobService) super.getService(IPrintJobService.class);
		setFilename(dto);
		IPrintJob printJob = printJobService.createPrintJob(
				dto.getLocale(), 
				dto.getProjectArea(), 
				extractTargetItemHandles(dto), 
				dto.getTargetItemType(), 
				dto.getFilename(),
				dto.getPrintType().getLiteral(),
				dto.getMimeType().getLiteral(),
				(dto.getSubMimeType() != null) ? dto.getSubMimeType().getLiteral() : null,
				dto.getRequester(), 
				dto.getParent(), 
				dto.getRoot(), 
				dto.getHistoryParams(), 
				dto.getRenderingDetails(), 
				dto.getQueryToken(), 
				dto.getProcessArea(),
				dto.isQueryRequired(),
				(dto instanceof ExecutionScriptPrintJobDTO) ? ((ExecutionScriptPrintJobDTO) dto).getStepLayout() : null,
				globalConfigurationURI,
				dto.getTextDir(),
				dto.getFilterArgsJson());
		return dtoBuildManager.buildFromPrintJob(printJob);
	}

	/**
	 * Picks the filename from the number of targets. A CSV job or summary table is named after the
	 * resource type with that mime type's extension. A single target is named after the item.
	 * Several targets use the resource type plus the localized batch suffix and the ZIP extension.
	 * For example, three test plans printed as PDF become the plan type name, a space, the batch
	 * suffix, a dot and the ZIP extension.
	 */
	private void setFilename(PrintJobDTO dto) {
		ResourceType resourceType = dto.getTargetItemType();
		MimeType mimeType = dto.getMimeType();
		/*
		 * Note: CSV jobs must be treated like summary tables
		 */
		if(mimeType == MimeType.CSV || dto.getPrintType() == PrintType.SUMMARY_TABLE) {
			dto.setFilename(new StringBuilder(String.valueOf(resourceType.getHumanReadable())).append(".").append(mimeType.getFileExtension()).toString());
		} else { /* generate a filename based on the number of targets */
			if(dto.getTargetItems().size() == 1) {
				// PrintUtils needs the repository service to read the single target and derive a
				// base name from it.
				IRepositoryItemService repoService = (IRepositoryItemService) super.getService(IRepositoryItemService.class);
				dto.setFilename(new StringBuilder(String.valueOf(PrintUtils.generateBaseFilename(dto.getTargetItems().get(0), dto.getTargetItemType(), repoService))).append(".").append(mimeType.getFileExtension()).toString()); //$NON-NLS-1$
			} else {
				// The ZIP extension is forced here whatever the DTO's mime type. This matches
				// extractMimeType, which turns any multi-target job that is neither CSV nor a
				// summary table into ZIP.
				dto.setFilename(new StringBuilder(String.valueOf(resourceType.getHumanReadable())).append(" ").append(Messages.getServerString("Suffix_Batch")).append(".").append(MimeType.ZIP.getFileExtension()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Builds an array with one slot per target. The index advances only when a handle is stored,
	 * so the stored handles stay together at the front and each skipped target leaves a null slot
	 * at the end.
	 */
	private IItemHandle[] extractTargetItemHandles(PrintJobDTO dto) {
		int index = 0;
		IItemHandle[] handles = new IItemHandle[dto.getTargetItems().size()];
		for(TargetItemDTO target : dto.getTargetItems()) {
			try {
				// A null entry in the target list is passed over without logging.
				if(target == null) continue; //skip this invalid target
				// Per the handler below, getItemHandle throws IllegalArgumentException when the
				// target DTO fails validation; in that case nothing is stored and the index does
				// not move.
				handles[index++] = target.getItemHandle(); 
			} catch(IllegalArgumentException e) {
				//the TargetItemDTO failed to validate, try to generate the Bulk Print URI so we can tell the customer what failed
				try {
					IIntegrationServiceURI uri;
					// With no URI on the target, one is rebuilt from its handle only so the trace
					// message can name the item. In project-area item-id mode the alias shown is
					// the project area UUID.
					if(target.getUri() == null) {
						uri = com.ibm.rqm.print.common.util.PrintUtils.resolveHandle(target.getItemHandle(), dto.getProjectArea(), dto.getTargetItemType(), null);
						if(Config.INSTANCE.isInProjectAreaItemIdMode()) {
							IProjectAreaHandle projectAreaHandle = dto.getProjectArea();
							if(projectAreaHandle != null){
								uri.setProjectAlias(projectAreaHandle.getItemId().getUuidValue());
							}	
						}
					} else {
						uri = target.getUri();
					}
					
					// Only traced; the target is still left out of the returned array.
					tracer.trace(CLASS, "extractHandleSet", new StringBuilder("failed to add the target with uri=\"").append(uri).append("\" to the handleSet.  It may be a duplicate occurance of this target.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
				} catch(Exception e1) {
					_logger.error(new StringBuilder("failed to resolve the handle for the target item with itemId=\"").append(target.getItemHandle().getItemId().getUuidValue()).append("\".").toString(), e1);  //$NON-NLS-1$//$NON-NLS-2$
				}
			} catch(Exception e) {
				// Any other failure is logged with the item id, and the loop moves on to the next
				// target.
				_logger.error(new StringBuilder("An unexpected error occurred while trying to add the target item with itemId=\"").append(target.getItemHandle().getItemId().getUuidValue()).append("\" to the target item list.  This item will be skipped.").toString(), e);  //$NON-NLS-1$//$NON-NLS-2$
			}
		}
		return handles;
	}

	/**
	 * Gathers all request parameters, builds and persists the job, and returns the DTO of the
	 * stored job. Any exception raised on the way, including those from the helper methods, is
	 * logged once and wrapped in InvalidPrintRequestException. Callers therefore see a single
	 * exception type for a request that cannot be turned into a job.
	 */
	@Override
	public PrintJobDTO newExternalPrintJob(HttpServletRequest request) throws TeamRepositoryException, PrintException {
		tracer.traceEntry(CLASS, "newExternalPrintJob"); //$NON-NLS-1$
		try {
			IXmlParamReader reader = (IXmlParamReader) super.getService(IXmlParamReader.class);
			// The printRequest parameter is an XML document; the locale, print type, mime type,
			// text direction, history parameters and target URI and revision nodes all come from
			// it.
			XmlParams params = reader.readFromString(request.getParameter("printRequest")); //$NON-NLS-1$
			IProjectAreaHandle projectArea = null; 
			String projectId = request.getParameter("projectId"); //$NON-NLS-1$

			// A valid projectId UUID wins; only otherwise is the projectAlias parameter looked up
			// through the alias service.
			if (RestUtils.isValidUUID(projectId)) {
				projectArea = ProjectAreas.makeHandle(projectId);
			} else {
				IProjectAliasService projectAliasSvc = (IProjectAliasService) super.getService(IProjectAliasService.class);
				projectArea = projectAliasSvc.getProjectAreaByAlias(request.getParameter("projectAlias")); //$NON-NLS-1$
			}
			// The authenticated contributor is both the job's requester and the user whose stored
			// column options extractRenderingDetails falls back to.
			IContributorHandle requester = super.getAuthenticatedContributor();
			String locale = params.locale;
			PrintType printType = PrintType.resolve(params.printType);
			String queryToken = request.getParameter("queryToken"); //$NON-NLS-1$
			ResourceType targetItemType = extractTargetItemType(request);
			// Targets are resolved before the mime type is chosen, because the choice depends on
			// how many targets survived. For example, if two URIs are sent and one fails to
			// resolve, the count is 1 and the requested PDF is kept instead of becoming ZIP.
			List<TargetItemDTO> targetItemList = extractTargetItems(request, params);
			MimeType mimeType = extractMimeType(params, printType, targetItemList.size());
			// An explicit columnsProfile parameter overrides the user's stored options.
			IContent renderingDetails = extractRenderingDetails(request.getParameter("columnsProfile"), projectArea, requester); //$NON-NLS-1$ 
			ScriptStepLayout scriptStepLayout = extractScriptStepLayout(request.getParameter("scriptStepLayout")); //$NON-NLS-1$
			String globalConfigurationURI = request.getParameter("gcConfigValue"); //$NON-NLS-1$
			TextDir textDir = extractTextDir(params);
			String filterArgsJson = request.getParameter(FILTER_ARGS_JSON);
			
			/*
			 * will effectively flesh out the DTO 
			 */
			PrintJobDTO dto = dtoBuildManager.build(requester, locale, projectArea, printType, queryToken, targetItemType, targetItemList, mimeType, params.historyParams, renderingDetails, scriptStepLayout, textDir, filterArgsJson);	
			// The exit is traced before createPrintJob runs, so it is recorded even when
			// persisting the job then fails.
			tracer.traceExit(CLASS, "newExternalPrintJob"); //$NON-NLS-1$
			return createPrintJob(dto, globalConfigurationURI);
		} catch (Exception e) {
			logger.error(CLASS, "newExternalPrintJob", Error.INVALID_REQUEST.id(), e); //$NON-NLS-1$
			throw new InvalidPrintRequestException(e);
		}
	}

	/**
	 * A missing parameter leaves the layout unset. A name that does not match a ScriptStepLayout
	 * constant makes valueOf throw IllegalArgumentException, which newExternalPrintJob wraps as an
	 * invalid request.
	 */
	private ScriptStepLayout extractScriptStepLayout(String scriptStepLayout) {
		return (scriptStepLayout != null) ? ScriptStepLayout.valueOf(scriptStepLayout) : null;
	}

	/**
	 * CSV is always kept. Any other requested type is kept only for exactly one target or a
	 * summary table, and otherwise becomes ZIP. For example, PDF with three targets and DETAIL
	 * gives ZIP, while PDF with three targets and SUMMARY_TABLE stays PDF.
	 */
	private MimeType extractMimeType(XmlParams params, com.ibm.rqm.print.common.util.PrintType printType, int targetItemCount) {
		MimeType mimeType = MimeType.resolve(params.mimeType);
		if(mimeType == MimeType.CSV) return mimeType;
		if(targetItemCount == 1 || printType == com.ibm.rqm.print.common.util.PrintType.SUMMARY_TABLE) {
			return mimeType;			
		}
		return MimeType.ZIP;
	}
	
	/**
	 * Matching is case-insensitive, so "rtl" and "RTL" both give RTL_LITERAL; any other text gives
	 * NONE_LITERAL.
	 */
	private TextDir extractTextDir(XmlParams params) {
		if(params.textDir.equalsIgnoreCase("AUTO")) //$NON-NLS-1$
		    return TextDir.AUTO_LITERAL;
		if(params.textDir.equalsIgnoreCase("RTL")) //$NON-NLS-1$
		    return TextDir.RTL_LITERAL;
		if(params.textDir.equalsIgnoreCase("LTR")) //$NON-NLS-1$
		    return TextDir.LTR_LITERAL;
		return TextDir.NONE_LITERAL;
	}

	/**
	 * Pairs each target URI node with the revision node at the same index, builds a URI for it and
	 * resolves the URI to an item handle. A target that fails at any step is logged and skipped,
	 * so the list can be shorter than the number of URIs sent. Per the DOM NodeList contract, item
	 * returns null for an index past the end, which buildArtifactUri treats as no revision.
	 */
	private List<TargetItemDTO> extractTargetItems(HttpServletRequest request, XmlParams params) throws UnsupportedEncodingException {
		List<TargetItemDTO> targetItemList = new ArrayList<TargetItemDTO>();
		//get the projectAlias from the request
		String projectAlias = URLDecoder.decode(request.getParameter("projectAlias"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		IIntegrationService integrationService = (IIntegrationService) super.getService(IIntegrationService.class);
		NodeList uriNodeList = params.targetUris;
		NodeList revisionNodeList = params.targetRevisionNumbers;
		for(int i=0; i<uriNodeList.getLength(); i++) {
			try {
				TargetItemDTO targetDTO = RestFactory.eINSTANCE.createTargetItemDTO();
				IIntegrationServiceURI integrationServiceURI = buildArtifactUri(projectAlias, uriNodeList.item(i), revisionNodeList.item(i), request);
				
				//translate projectAlias to projectAreaId
				if(Config.INSTANCE.isInProjectAreaItemIdMode()) {
					String projectId = request.getParameter("projectId"); //$NON-NLS-1$					
					if (RestUtils.isValidUUID(projectId)) {
						integrationServiceURI.setProjectAlias(projectId);
					}
				}
				targetDTO.setUri(integrationServiceURI);
				// The integration service maps the URI to the repository item handle that the job
				// stores as its target.
				targetDTO.setItemHandle(integrationService.resolve(targetDTO.getUri()));
				targetItemList.add(targetDTO);
			} catch(Exception e) {
			    _logger.error("An unexpected error occurred while trying to extract a target item from the request XML.  This target item will be skipped.", e); //$NON-NLS-1$
			}
		}
		return targetItemList;
	}

	/**
	 * Both REMOTE_SCRIPT and TEST_SCRIPT become EXECUTION_SCRIPT, so script printing shares one
	 * resource type in every switch further on. Every other type is returned unchanged.
	 */
	private ResourceType extractTargetItemType(HttpServletRequest request) {
		ResourceType resourceType = ResourceType.resolve(request.getParameter("artifactType"));
		switch(resourceType) {
			case REMOTE_SCRIPT:
			case TEST_SCRIPT:
				return ResourceType.EXECUTION_SCRIPT;
			default:
				return resourceType;
		}
	}

	/**
	 * Without columnsProfile, the user's stored option for the project area is used, and if none
	 * exists the job gets no rendering details at all. In both cases the text is stored as
	 * application/json content from its UTF-8 bytes. A failure while reading the stored option is
	 * wrapped in PrintException with its cause attached.
	 */
	private IContent extractRenderingDetails(String columnsProfile, IProjectAreaHandle projectArea, IContributorHandle userContext) throws TeamRepositoryException, PrintException, IOException {
		String userPreferences;
		if(columnsProfile == null) {
			try {
				IOptionService optionService = (IOptionService) super.getService(IOptionService.class);		
				IOption options = optionService.getByAttributes(projectArea, userContext, null, false);
				if(options == null) {
					return null;
				} else {
					userPreferences = options.getValue();
				}
			} catch(Exception e) {
				throw new PrintException("an error occurred while trying to gather the rendering details for this printJob", e);  //$NON-NLS-1$
			}
		} else {
			userPreferences = columnsProfile;
		}
		return PrintUtils.convertToIContent("application/json", userPreferences.getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
	}// extractRenderingDetails

	/**
	 * Parses "resources/" + alias + "/" + href together with the revision parameters; for example,
	 * alias P and href testcase/5 give resources/P/testcase/5. The request URL is then set to the
	 * public repository URL followed by the integration service path. If parsing fails, the href
	 * is logged and null is returned.
	 */
	private IIntegrationServiceURI buildArtifactUri(String projectAlias, Node uriNode, Node revisionNode, HttpServletRequest request) {
		String href = uriNode.getTextContent();
		// A target without a revision node gets a null revision.
		String revision = (revisionNode != null) ? revisionNode.getTextContent() : null;
		try {
			IProjectAliasService aliasService = (IProjectAliasService) super.getService(IProjectAliasService.class);
			IRepositoryItemService repoService = (IRepositoryItemService) super.getService(IRepositoryItemService.class);
			IntegrationServiceURI uri = new IntegrationServiceURI(aliasService, repoService);
			uri.parse(new StringBuilder("resources/").append(projectAlias).append("/").append(href).toString(), buildParameterMap(revision)); //$NON-NLS-1$ //$NON-NLS-2$
			uri.setRequestURL(new StringBuilder(String.valueOf(getPublicRepositoryURL())).append("service/").append("com.ibm.rqm.integration.service.IIntegrationService").toString());  //$NON-NLS-1$ //$NON-NLS-2$
			return uri;
		} catch (IntegrationServiceURIException e) {
			this.logger.error(CLASS, "buildArtifactUri", Error.CANNOT_CREATE_IURI.id(),  //$NON-NLS-1$
					new Object[]{
						href
					});
		}
		return null;
	}// buildArtifactUri
	
	/**
	 * The revision key is added even when the revision is null. Links are requested with
	 * oslclinks=false and calmlinks=true, unlike defaultUriParams, which sets only etlmode and
	 * oslclinks.
	 */
	private Map<String, String[]> buildParameterMap(String revision) {
		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		parameterMap.put("revision", new String[]{revision}); //$NON-NLS-1$
		parameterMap.put("oslclinks", new String[]{"false"}); //$NON-NLS-1$ //$NON-NLS-2$
		parameterMap.put("calmlinks", new String[]{"true"}); //$NON-NLS-1$ //$NON-NLS-2$
		return parameterMap;
	}// buildParameterMap

	/**
	 * CSV jobs and other jobs use separate tables, and the same type can map differently. For
	 * example, BUILD_RECORD under CSV searches through the execution sequence service, but without
	 * CSV it is rejected. This switch and the one in buildTargetItemDTO(Object, PrintJobDTO) must
	 * list the same types, because each search row is cast to the DTO class of the service chosen
	 * here.
	 */
	private IPagedSearchRestService getPagedSearchRestService(PrintJobDTO printJobDTO) throws PrintException {
		ResourceType resourceType = printJobDTO.getTargetItemType();
		if(printJobDTO.getMimeType() == MimeType.CSV) {
			switch(resourceType) {
				case BUILD_RECORD:				return (IPagedSearchRestService) super.getService(IExecutionSequenceRestService.class);
				case EXECUTION_RESULT:			return (IPagedSearchRestService) super.getService(IExecutionResultRestService.class);
				case EXECUTION_SCRIPT:			return (IPagedSearchRestService) super.getService(IExecutionScriptSearchRestService.class);
				case EXECUTION_SEQUENCE:		return (IPagedSearchRestService) super.getService(IExecutionSequenceSearchRestService.class);
				case EXECUTION_WORK_ITEM:		return (IPagedSearchRestService) super.getService(ITestcaseExecutionRecordRestService.class);
				case KEYWORD:					return (IPagedSearchRestService) super.getService(IKeywordRestService.class);
				case SUITE_EXECUTION_RECORD:	return (IPagedSearchRestService) super.getService(ITestSuiteExecutionRecordRestService.class);
				case TEST_CASE:					return (IPagedSearchRestService) super.getService(ITestCaseRestService.class);
				case TEST_PLAN:					return (IPagedSearchRestService) super.getService(ITestPlanRestService.class);
				case TEST_SUITE:				return (IPagedSearchRestService) super.getService(ITestSuiteRestService.class);
				case TEST_SUITE_LOG:			return (IPagedSearchRestService) super.getService(IExecutionResultGroupRestService.class);
				default:
					throw new NotImplementedException("CSV support is not implemented for the resource type: "+resourceType); //$NON-NLS-1$
			}
		}
		// DATAPOOL, REQUIREMENT and EXECUTION_SEQUENCE_RESULT have a search service only in this
		// non-CSV table.
		switch(resourceType) {
			case ATTACHMENT:
			case BLOCKING_DEFECT:
			case BUILD_RECORD:
			case CONFIGURATION:
			case DEFECT:
			case LAB_RESOURCE:
			case TEST_PHASE:
			case WORK_ITEM:
				// These types raise NotImplementedException, which keeps them apart from types
				// that are not recognized at all; those raise a plain PrintException below.
				throw new NotImplementedException("Paging support is not implemented for the resource type: "+resourceType); //$NON-NLS-1$
			case DATAPOOL:					return (IPagedSearchRestService) super.getService(IDatapoolRestService.class);
			case REQUIREMENT:				return (IPagedSearchRestService) super.getService(IRequirementWorkItemRestService.class);
			case EXECUTION_RESULT:			return (IPagedSearchRestService) super.getService(IExecutionResultRestService.class);
			case EXECUTION_SCRIPT:			return (IPagedSearchRestService) super.getService(IExecutionScriptSearchRestService.class);
			case EXECUTION_SEQUENCE:		return (IPagedSearchRestService) super.getService(IExecutionSequenceSearchRestService.class);
			case EXECUTION_SEQUENCE_RESULT:	return (IPagedSearchRestService) super.getService(IExecutionSequenceRestService.class);
			case EXECUTION_WORK_ITEM:		return (IPagedSearchRestService) super.getService(ITestcaseExecutionRecordRestService.class);
			case KEYWORD:					return (IPagedSearchRestService) super.getService(IKeywordRestService.class);
			case SUITE_EXECUTION_RECORD:	return (IPagedSearchRestService) super.getService(ITestSuiteExecutionRecordRestService.class);
			case TEST_CASE:					return (IPagedSearchRestService) super.getService(ITestCaseRestService.class);
			case TEST_PLAN:					return (IPagedSearchRestService) super.getService(ITestPlanRestService.class);
			case TEST_SUITE:				return (IPagedSearchRestService) super.getService(ITestSuiteRestService.class);
			case TEST_SUITE_LOG:			return (IPagedSearchRestService) super.getService(IExecutionResultGroupRestService.class);
			default:
				throw new PrintException("The given resource type (" + resourceType + ") is not recognized."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Casts one search row to the DTO class that the matching search service returns for the job's
	 * type, then hands it to the typed overload. A row of another class raises ClassCastException,
	 * which addTargetItemsFromQuery logs before skipping the row. REQUIREMENT has a search service
	 * in getPagedSearchRestService, but every row of that type throws here and is skipped.
	 */
	private TargetItemDTO buildTargetItemDTO(Object dto, PrintJobDTO printJobDTO) throws PrintException, TeamRepositoryException {
		ResourceType resourceType = printJobDTO.getTargetItemType();
		IProjectAreaHandle projectArea = printJobDTO.getProjectArea();
		if(printJobDTO.getMimeType() == MimeType.CSV) {
			switch(resourceType) {
				case BUILD_RECORD:				return buildTargetItemDTO((BuildRecordWithStatisticsDTO)	dto, resourceType, projectArea);
				case EXECUTION_RESULT:			return buildTargetItemDTO((ExecutionResultSummaryDTO)		dto, resourceType, projectArea);
				case EXECUTION_SCRIPT:			return buildTargetItemDTO((ExecutionScriptSummaryDTO)		dto, resourceType, projectArea);
				case EXECUTION_SEQUENCE:		return buildTargetItemDTO((ExecutionSequenceSummaryDTO)		dto, resourceType, projectArea);
				case EXECUTION_WORK_ITEM:		return buildTargetItemDTO((ExecutionWorkItemSummaryDTO)		dto, resourceType, projectArea);
				case KEYWORD:					return buildTargetItemDTO((KeywordDTO)						dto, resourceType, projectArea);
				case SUITE_EXECUTION_RECORD:	return buildTargetItemDTO((TestSuiteExecutionRecordSummaryDTO) dto, resourceType, projectArea);
				case TEST_CASE:					return buildTargetItemDTO((TestCaseSummaryDTO)				dto, resourceType, projectArea);
				case TEST_PLAN:					return buildTargetItemDTO((TestPlanSummaryDTO)				dto, resourceType, projectArea);
				case TEST_SUITE:				return buildTargetItemDTO((TestSuiteDTO)					dto, resourceType, projectArea);
				case TEST_SUITE_LOG:			return buildTargetItemDTO((ExecutionResultGroupSummaryDTO)	dto, resourceType, projectArea);
				default:
					throw new NotImplementedException("CSV support is not implemented for the resource type: "+resourceType); //$NON-NLS-1$
			}
		}
		switch(resourceType) {
		case ATTACHMENT:
		case BLOCKING_DEFECT:
		case BUILD_RECORD:
		case CONFIGURATION:
		case DEFECT:
		case LAB_RESOURCE:
		case TEST_PHASE:
		case WORK_ITEM:
			throw new NotImplementedException("Paging support is not implemented for the resource type: "+resourceType); //$NON-NLS-1$
		case DATAPOOL:					return buildTargetItemDTO((DatapoolDTO)						dto, resourceType, projectArea);
		case EXECUTION_RESULT:			return buildTargetItemDTO((ExecutionResultSummaryDTO)		dto, resourceType, projectArea);
		case EXECUTION_SCRIPT:			return buildTargetItemDTO((ExecutionScriptSummaryDTO)		dto, resourceType, projectArea);
		case EXECUTION_SEQUENCE:		return buildTargetItemDTO((ExecutionSequenceSummaryDTO)		dto, resourceType, projectArea);
		case EXECUTION_SEQUENCE_RESULT:	return buildTargetItemDTO((ExecutionSequenceResultSummaryDTO) dto, resourceType, projectArea);
		case EXECUTION_WORK_ITEM:		return buildTargetItemDTO((ExecutionWorkItemSummaryDTO)		dto, resourceType, projectArea);
		case KEYWORD:					return buildTargetItemDTO((KeywordDTO)						dto, resourceType, projectArea);
		case REQUIREMENT:
			throw new NotImplementedException("ETM no longer supports document generation for requirements."); //$NON-NLS-1$
		case SUITE_EXECUTION_RECORD:	return buildTargetItemDTO((TestSuiteExecutionRecordSummaryDTO) dto, resourceType, projectArea);
		case TEST_CASE:					return buildTargetItemDTO((TestCaseSummaryDTO)				dto, resourceType, projectArea);
		case TEST_PLAN:					return buildTargetItemDTO((TestPlanSummaryDTO)				dto, resourceType, projectArea);
		case TEST_SUITE:				return buildTargetItemDTO((TestSuiteDTO)					dto, resourceType, projectArea);
		case TEST_SUITE_LOG:			return buildTargetItemDTO((ExecutionResultGroupSummaryDTO)	dto, resourceType, projectArea);
		default:
			throw new PrintException("The given resource type (" + resourceType + ") is not recognized."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	/**
	 * Wraps a handle in a target DTO. The URI is resolved only when setUri is true: query-derived
	 * targets pass true together with defaultUriParams, while internal jobs pass false and leave
	 * the URI unset. In project-area item-id mode with a known project area, the URI alias becomes
	 * the project area UUID.
	 */
	private TargetItemDTO buildTargetItemDTO(IItemHandle handle, IProjectAreaHandle projectArea, ResourceType resourceType, Map<String, String[]> parameterMap, boolean setUri) throws TeamRepositoryException {
		TargetItemDTO target = RestFactory.eINSTANCE.createTargetItemDTO();
		target.setItemHandle(handle);
		if(setUri) {
			IIntegrationServiceURI integrationServiceURI = com.ibm.rqm.print.common.util.PrintUtils.resolveHandle(handle, projectArea, resourceType, parameterMap);
	   		//in project area item id mode, use the project area id as the alias
	   		if(Config.INSTANCE.isInProjectAreaItemIdMode() && projectArea != null){
	   			integrationServiceURI.setProjectAlias(projectArea.getItemId().getUuidValue());	
	   		}		
			target.setUri(integrationServiceURI);
		}
		return target;
	}
	/**
	 * Test plans, suites, cases and scripts are keyed by getVersionableItemId, so the handle
	 * points at the versioned item. Execution records, results, sequence results and datapools use
	 * getItemId instead.
	 */
	private TargetItemDTO buildTargetItemDTO(TestPlanSummaryDTO dto, ResourceType resourceType, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		UUID versionedItemId = UUID.valueOf(dto.getVersionableItemId());
		IVersionedTestPlanHandle handle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(versionedItemId, null);
		return buildTargetItemDTO(handle, projectArea, resourceType, this.defaultUriParams, true);
	}
	private TargetItemDTO buildTargetItemDTO(TestSuiteDTO dto, ResourceType resourceType,	IProjectAreaHandle projectArea) throws TeamRepositoryException {
		UUID versionedItemId = UUID.valueOf(dto.getVersionableItemId());
		IVersionedTestSuiteHandle handle = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(versionedItemId, null);
		return buildTargetItemDTO(handle, projectArea, resourceType, this.defaultUriParams, true);
	}
	private TargetItemDTO buildTargetItemDTO(TestCaseSummaryDTO dto, ResourceType resourceType, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		UUID versionedItemId = UUID.valueOf(dto.getVersionableItemId());
		IVersionedTestCaseHandle handle = (IVersionedTestCaseHandle) IVersionedTestCase.ITEM_TYPE.createItemHandle(versionedItemId, null);
		return buildTargetItemDTO(handle, projectArea, resourceType, this.defaultUriParams, true);
	}
	private TargetItemDTO buildTargetItemDTO(ExecutionScriptSummaryDTO dto, ResourceType resourceType, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		UUID versionedItemId = UUID.valueOf(dto.getVersionableItemId());
		IVersionedExecutionScriptHandle handle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(versionedItemId, null);
		return buildTargetItemDTO(handle, projectArea, resourceType, this.defaultUriParams, true);
	}
	private TargetItemDTO buildTargetItemDTO(KeywordDTO dto, ResourceType resourceType, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		// The keyword's item id is passed to createItemHandle as it is, without parsing through
		// UUID.valueOf as the string-based overloads do.
		IKeywordHandle handle = (IKeywordHandle) IKeyword.ITEM_TYPE.createItemHandle(dto.getItemId(), null);
		return buildTargetItemDTO(handle, projectArea, resourceType, this.defaultUriParams, true);
	}
	private TargetItemDTO buildTargetItemDTO(ExecutionWorkItemSummaryDTO dto, ResourceType resourceType, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		UUID uuid = UUID.valueOf(dto.getItemId());
		ITestcaseExecutionRecordHandle handle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(uuid, null);
		return buildTargetItemDTO(handle, projectArea, resourceType, this.defaultUriParams, true);
	}
	private TargetItemDTO buildTargetItemDTO(ExecutionResultSummaryDTO dto, ResourceType resourceType, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		UUID uuid = UUID.valueOf(dto.getItemId());
		IExecutionResultHandle handle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(uuid, null);
		return buildTargetItemDTO(handle, projectArea, resourceType, this.defaultUriParams, true);
	}
	private TargetItemDTO buildTargetItemDTO(TestSuiteExecutionRecordSummaryDTO dto, ResourceType resourceType, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		UUID uuid = UUID.valueOf(dto.getItemId());
		ITestSuiteExecutionRecordHandle handle = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(uuid, null);
		return buildTargetItemDTO(handle, projectArea, resourceType, this.defaultUriParams, true);
	}
	private TargetItemDTO buildTargetItemDTO(ExecutionResultGroupSummaryDTO dto, ResourceType resourceType, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		UUID uuid = UUID.valueOf(dto.getItemId());
		IExecutionResultGroupHandle handle = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(uuid, null);
		return buildTargetItemDTO(handle, projectArea, resourceType, this.defaultUriParams, true);
	}
	private TargetItemDTO buildTargetItemDTO(BuildRecordWithStatisticsDTO dto, ResourceType resourceType,	IProjectAreaHandle projectArea) throws TeamRepositoryException {
		// A build record row wraps the record, so the id is read from the nested BuildRecordDTO
		// rather than from the row itself.
		BuildRecordDTO buildRecordDTO = dto.getBuildRecord();
		IBuildRecordHandle handle = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE.createItemHandle(UUID.valueOf(buildRecordDTO.getItemId()), null);
		return buildTargetItemDTO(handle, projectArea, resourceType, this.defaultUriParams, true);
	}
	private TargetItemDTO buildTargetItemDTO(ExecutionSequenceSummaryDTO dto, ResourceType resourceType, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		// Execution sequences take their id from getUuid and pass it straight to createItemHandle.
		IExecutionSequenceHandle handle = (IExecutionSequenceHandle) IExecutionSequence.ITEM_TYPE.createItemHandle(dto.getUuid(), null);
		return buildTargetItemDTO(handle, projectArea, resourceType, this.defaultUriParams, true);
	}
	private TargetItemDTO buildTargetItemDTO(ExecutionSequenceResultSummaryDTO dto, ResourceType resourceType,	IProjectAreaHandle projectArea) throws TeamRepositoryException {
		UUID uuid = UUID.valueOf(dto.getItemId());
		IExecutionSequenceResultHandle handle = (IExecutionSequenceResultHandle) IExecutionSequenceResult.ITEM_TYPE.createItemHandle(uuid, null);
		return buildTargetItemDTO(handle, projectArea, resourceType, this.defaultUriParams, true);
	}
	private TargetItemDTO buildTargetItemDTO(DatapoolDTO dto, ResourceType resourceType, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		UUID uuid = UUID.valueOf(dto.getItemId());
		IDatapoolHandle handle = (IDatapoolHandle) IDatapool.ITEM_TYPE.createItemHandle(uuid, null);
		return buildTargetItemDTO(handle, projectArea, resourceType, this.defaultUriParams, true);
	}


	/**
	 * The checks run in order: parent, targets, mime type, then print type. SUMMARY_TABLE and ZIP
	 * are rejected because those jobs come only from external requests. Targets are added before
	 * the type fields are set; this does not matter because addTargetItems passes setUri=false, so
	 * the target item type is never read. No global configuration URI is passed.
	 */
	@Override
	public PrintJobDTO newInternalPrintJob(PrintJobDTO parentJob, 
			IItemHandle[] targets, 
			ResourceType targetItemType, 
			PrintType printType,
			MimeType mimeType) throws TeamRepositoryException, PrintException {
		if(parentJob == null) {
			throw new InvalidPrintRequestException("parentJob cannot be null!  If you are trying to create a root job use IPrintCommandFactory#newExternalPrintJob()."); //$NON-NLS-1$
		}
		if(targets == null || targets.length < 1) {
			throw new InvalidPrintRequestException("You must specify at least one target for the printJob you are trying to create."); //$NON-NLS-1$
		}
		if(mimeType == null) {
			throw new InvalidPrintRequestException("No mimeType has been specified.  This is a required parameter for creating new printJobs."); //$NON-NLS-1$
		}
		if(printType == null || printType == PrintType.SUMMARY_TABLE || mimeType == MimeType.ZIP) {
			throw new InvalidPrintRequestException("Either no printType was specificed or the printType is not valid for internally created jobs.  Note that Batch and Table Summary jobs can only be created by IPrintCommandFactory#newExternalPrintJob("); //$NON-NLS-1$
		}
		// Locale, project area, requester and the other shared settings come from the parent; per
		// the createPrintJob call, the DTO's parent and root are what link the new job to it.
		PrintJobDTO dto = dtoBuildManager.buildFromParent(parentJob);
		addTargetItems(dto, targets);
		dto.setTargetItemType(targetItemType);
		dto.setPrintType(printType);
		dto.setMimeType(mimeType);
		return createPrintJob(dto, null);
	}// newInternalPrintJob
	
	
	/**
	 * Null handles are passed over. A handle that fails to convert is logged with its UUID and
	 * skipped, so the remaining handles are still added.
	 */
	private void addTargetItems(PrintJobDTO dto, IItemHandle[] targets) {
		for(IItemHandle handle : targets) {
			try {
				if(handle != null) {
					dto.getTargetItems().add(buildTargetItemDTO(handle, dto.getProjectArea(), dto.getTargetItemType(), this.defaultUriParams, false));
				}
			} catch(Exception e) {
				_logger.error(new StringBuilder("Encountered an unexpected error while trying to add the item with uuid=\"").append(handle.getItemId().getUuidValue()).append("\" to the target item list.  Skipping this item.").toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}// addTargetItems

	/**
	 * The query runs only when the job still needs one and the action is INITIALIZE. The collected
	 * target handles and the query flag, which is false after a full pass, are then written back
	 * to the job. A later load of the same job therefore uses the stored targets and does not run
	 * the query again.
	 */
	@Override
	public IPrintCommand buildPrintCommandFromHandle(IPrintJobHandle handle, Action action) throws TeamRepositoryException, PrintException {
		IPrintJobService printJobService = (IPrintJobService) super.getService(IPrintJobService.class);
		IPrintJob printJob = printJobService.fetch(handle, new String[] {});
		PrintJobDTO dto = dtoBuildManager.buildFromPrintJob(printJob);
		
		if(dto.isQueryRequired() && action == Action.INITIALIZE) {
			addTargetItemsFromQuery(dto, UUID.valueOf(dto.getQueryToken()), dto.getProcessArea());
			printJobService.updatePrintJobTargetItems(dto.getJobHandle(), Arrays.asList(extractTargetItemHandles(dto)), dto.isQueryRequired());
		}
		return buildPrintCommandFromDTO(dto);
	}// buildPrintCommandFromHandle

	/**
	 * Reads the query 100 rows per page, starting at page 0, and appends one target per row. For
	 * example, 250 results give 3 pages: pages 0, 1 and 2 are read, and after page 2 the check 2+1
	 * >= 3 ends the loop. An expired token is rebuilt once from the saved filter JSON; without
	 * that JSON, the expiry is rethrown to the caller.
	 */
	private void addTargetItemsFromQuery(PrintJobDTO printJobDTO, UUID queryToken, String processArea ) throws TeamRepositoryException, PrintException {
		PagedSearchParamWrapper params = new PagedSearchParamWrapper();
		params.queryToken = queryToken;
		params.page = 0;
		params.pageSize = 100; /* note, this is for the target extraction, not for the rendering */
		params.processArea = processArea;
		// The process area value is used for both the process area and the project area of the
		// search.
		params.projectArea = processArea;
		params.handleQueryExpired = false;
		params.isPrintCmd = true;
		int numberOfQueryExpiredRetry = 0;
		IPagedSearchRestService pagedSearchService = getPagedSearchRestService(printJobDTO);
		
		while(true) {
			PagedSearchResultDTO resultSet = null;
			try{
				resultSet = pagedSearchService.getPagedSearchResult(params);
			} catch (QueryExpiredException e) {
				/* In case if query token expires then retry by creating a new query */
				if(TOKEN_EXPRIES_QUERY_RETRY_MAX_TIMES <= numberOfQueryExpiredRetry)
					throw e;
				
				_logger.debug("Query expire while retrieving page "+params.page+" for exception :- "+e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				numberOfQueryExpiredRetry++;
				String filterArgsJson = printJobDTO.getFilterArgsJson();
				if(RestUtils.isParameterSet(filterArgsJson)) {
					// If the JSON cannot be parsed, the error is logged and the existing wrapper
					// is kept; the resets below still run on it.
					ObjectMapper mapper = new ObjectMapper();
					try{
						params = mapper.readValue(filterArgsJson, PagedSearchParamWrapper.class);
					} catch (Exception ex) {
						logger.error(CLASS, "addTargetItems", Error.DTO_EXTRACTION.id(), ex); //$NON-NLS-1$
					}
					// Setting these explicitly here from current values of local variables on which these are set initially before the loop 
					params.page = 0;
					params.pageSize = 100;
					params.processArea = processArea;
					params.projectArea = processArea;
					params.queryToken = null;
					params.isPrintCmd = true;
					// The first page of the new query is fetched here. The targets gathered under
					// the expired token are then cleared so that rows from the two queries are not
					// mixed.
					resultSet = pagedSearchService.getPagedSearchResult(params);
					printJobDTO.getTargetItems().clear();
					params.handleQueryExpired = false;
					// The new query's token is used for the following pages.
					params.queryToken = UUID.valueOf(resultSet.getQueryToken());
				} else {
					throw e;
				}
			}
			
			if(resultSet != null) {
				for(Object dto : resultSet.getResults()) {
					try {
						// Each row is converted on its own, so a row that cannot be converted
						// costs only that target.
						printJobDTO.getTargetItems().add(buildTargetItemDTO(dto, printJobDTO));
					} catch(Exception e) {
						/* note: we do not need to escalate the exception because all this will effectively do is skip this target */
						logger.error(CLASS, "addTargetItems", Error.DTO_EXTRACTION.id(), e); //$NON-NLS-1$
					}
				}
			}
			// Search result page is zero based, hence "currentPage + 1 >= totalPages"
			if((resultSet.getCurrentPage() + 1) >= resultSet.getTotalPages()) {
				// Clearing the flag marks the targets as complete; buildPrintCommandFromHandle
				// saves this flag with the target list.
				printJobDTO.setQueryRequired(false);
				return;
			}
			// Advances to the next zero-based page of the same query token.
			params.page = params.page + 1;
		}
	}// addTargetItemsFromQuery

	/**
	 * ZIP is checked before the print type, so any multi-target job becomes a batch command
	 * whatever its print type. Every other job is dispatched on its print type, then on the target
	 * type inside each create method.
	 */
	@Override
	public IPrintCommand buildPrintCommandFromDTO(PrintJobDTO dto) throws TeamRepositoryException, PrintException {
		if(dto.getMimeType() == MimeType.ZIP) {
			return createBatchPrintCommand(dto);
		}
		switch(dto.getPrintType()) {
			case ARTIFACT_SUMMARY:		return createArtifactSummaryPrintCommand(dto);
			case DETAIL:				return createDetailPrintCommand(dto);
			case COMPREHENSIVE:			return createComprehensivePrintCommand(dto);
			case SUMMARY_TABLE:			return createTableSummaryPrintCommand(dto);
			case HISTORY:				return createHistoryPrintCommand(dto);
			case CSV :					return createCSVPrintCommand(dto);
			default:
				throw new PrintException(new StringBuilder("the given PrintType (").append(dto.getPrintType()).append(") is not a valid PrintType").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private IPrintCommand createBatchPrintCommand(PrintJobDTO dto) throws PrintException {
		// The batch command gets only the DTO and the expiry, without the rendering service that
		// other commands receive.
		return new BatchPrintCommand(dto, configExpiresAfter);
	}

	private IPrintCommand createArtifactSummaryPrintCommand(PrintJobDTO dto) throws PrintException {
		IDocumentRenderingService docRenderingService = (IDocumentRenderingService) super.getService(IDocumentRenderingService.class);		
		return new ArtifactSummaryPrintCommand(dto, docRenderingService, configExpiresAfter);
	}
	
	/**
	 * Returns the parent job's first target only when that job targets test plans; otherwise, and
	 * when there is no parent, it returns null. Test case commands get this plan as extra context.
	 */
	private IVersionedTestPlanHandle extractParentTestPlan(PrintJobDTO dto) throws TeamRepositoryException {
		if(dto.getParent() == null) return null;
		IPrintJob printJob = ((IPrintJobService) getService(IPrintJobService.class)).fetch(dto.getParent(), new String[0]);
		ResourceType targetItemType = ((IPrintJobService) super.getService(IPrintJobService.class)).extractTargetResourceType(printJob);
		if(targetItemType != ResourceType.TEST_PLAN) {
			return null;
		}
		// The parent's type was checked as TEST_PLAN, and its first target is used as the plan
		// handle.
		return (IVersionedTestPlanHandle) printJob.getTargetItems().get(0);
	}
		
	/**
	 * Detail output exists only for test cases and test plans; any other type raises
	 * InvalidPrintTypeException.
	 */
	private IPrintCommand createDetailPrintCommand(PrintJobDTO dto) throws PrintException, TeamRepositoryException {
		switch(dto.getTargetItemType()) {
			case TEST_CASE:	return new TestcaseDetailPrintCommand(dto, extractParentTestPlan(dto), configExpiresAfter);
			case TEST_PLAN: return new TestplanDetailPrintCommand(dto, configExpiresAfter);
			default:
				throw new InvalidPrintTypeException(new StringBuilder("There is no detail print command for resourceType=").append(dto.getTargetItemType()).toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Comprehensive output covers seven target types; only the test case command also receives the
	 * parent test plan.
	 */
	private IPrintCommand createComprehensivePrintCommand(PrintJobDTO dto) throws PrintException, TeamRepositoryException {
		switch(dto.getTargetItemType()) {
			case EXECUTION_SEQUENCE:
				return new ExecutionSequenceComprehensivePrintCommand(dto, configExpiresAfter);
			case EXECUTION_WORK_ITEM:
				return new TERComprehensivePrintCommand(dto,configExpiresAfter);
			case KEYWORD:
				return new KeywordComprehensivePrintCommand(dto, configExpiresAfter);
			case SUITE_EXECUTION_RECORD:
				return new TSERComprehensivePrintCommand(dto, configExpiresAfter);
			case TEST_CASE:
				return new TestcaseComprehensivePrintCommand(dto, extractParentTestPlan(dto), configExpiresAfter);
			case TEST_PLAN: 
				return new TestplanComprehensivePrintCommand(dto, configExpiresAfter);
			case TEST_SUITE:
				return new TestsuiteComprehensivePrintCommand(dto, configExpiresAfter);
			default:
				throw new InvalidPrintTypeException(new StringBuilder("There is no comprehensive print command for resourceType=").append(dto.getTargetItemType()).toString()); //$NON-NLS-1$
		}
	}

	private IPrintCommand createHistoryPrintCommand(PrintJobDTO dto) throws PrintException {
		IDocumentRenderingService docRenderingService = (IDocumentRenderingService) super.getService(IDocumentRenderingService.class);
		// The expiry property is read again at the moment of the call instead of using the value
		// cached in configExpiresAfter.
		long expriesAfter = super.getLongConfigProperty("IPrintCommandFactory.expiresAfter");
		return new HistoryPrintCommand(dto, docRenderingService, expriesAfter);
	}

	private IPrintCommand createTableSummaryPrintCommand(PrintJobDTO dto) {
		IDocumentRenderingService docRenderingService = (IDocumentRenderingService) super.getService(IDocumentRenderingService.class);
		return new TableSummaryPrintCommand(dto, docRenderingService, configExpiresAfter);
	}
	
	/**
	 * The CSV service is chosen by target type, so an unsupported type fails here with
	 * NotImplementedException before any command is built.
	 */
	private IPrintCommand createCSVPrintCommand(PrintJobDTO dto) throws PrintException {
		ICSVService csvService = getRequiredCSVService(dto);
		return new CSVPrintCommand(dto, csvService, configExpiresAfter);
	}
	
	/**
	 * Maps the same eleven types as the CSV branch of getPagedSearchRestService. A type added to
	 * one of these tables needs a matching entry in the others.
	 */
	private ICSVService getRequiredCSVService(PrintJobDTO dto) {
		ResourceType resourceType = dto.getTargetItemType();
		switch(resourceType) {
			case BUILD_RECORD:				return (ICSVService) getService(IExecutionSequenceCSVService.class);
			case EXECUTION_RESULT:			return (ICSVService) getService(ITestCaseResultCSVService.class);
			case EXECUTION_SCRIPT:			return (ICSVService) getService(ITestScriptCSVService.class);
			case EXECUTION_SEQUENCE:		return (ICSVService) getService(IExecutionSequenceSearchCSVService.class);
			case EXECUTION_WORK_ITEM:		return (ICSVService) getService(ITestCaseExecutionRecordCSVService.class);
			case KEYWORD:					return (ICSVService) getService(IKeywordCSVService.class);
			case SUITE_EXECUTION_RECORD:	return (ICSVService) getService(ITestSuiteExecutionRecordCSVService.class);
			case TEST_CASE:					return (ICSVService) getService(ITestCaseCSVService.class);
			case TEST_PLAN:					return (ICSVService) getService(ITestPlanCSVService.class);
			case TEST_SUITE:				return (ICSVService) getService(ITestSuiteCSVService.class);
			case TEST_SUITE_LOG:			return (ICSVService) getService(ITestSuiteResultCSVService.class);
			default:
				throw new NotImplementedException("CSV support is not implemented for the resource type: "+resourceType); //$NON-NLS-1$
		}
	}
	
    /**
     * Releases the map built in activate.
     */
    protected void deactivate() {
        defaultUriParams = null;
    }
}
