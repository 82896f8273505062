/*
 * Builds PrintJobDTO objects in three ways: from the arguments of a new print request, as a child
 * of an existing DTO, or from a stored IPrintJob. Each path takes a fresh builder from the
 * BuilderFactory singleton, sets fields on it and returns toDTO(), so no DTO state is shared
 * between calls. activate must run first, because it supplies the content service, the factory and
 * both loggers; deactivate clears the factory and the Commons logger. When rebuilding from a
 * stored job, history parameters, script step layout and filter arguments are read from the job's
 * string extensions, and target items are turned into service URIs whose project alias depends on
 * the Config singleton.
 */
package com.ibm.rqm.print.service.dto.build;

import com.ibm.rational.test.lm.logging.ILogger;
import com.ibm.rational.test.lm.logging.RlmLogger;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.CommonUtils.ContentDeferred;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants.ResourceType;
import com.ibm.rqm.integration.service.history.IHistoryRestService.ParamsGetHistory;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.print.common.IPrintJob;
import com.ibm.rqm.print.common.IPrintJobHandle;
import com.ibm.rqm.print.common.constants.PrintingFrameworkConstants;
import com.ibm.rqm.print.common.exception.PrintRuntimeException;
import com.ibm.rqm.print.common.model.PrintJobType;
import com.ibm.rqm.print.common.model.TextDir;
import com.ibm.rqm.print.common.rest.dto.PrintJobDTO;
import com.ibm.rqm.print.common.rest.dto.RestFactory;
import com.ibm.rqm.print.common.rest.dto.TargetItemDTO;
import com.ibm.rqm.print.common.util.MimeType;
import com.ibm.rqm.print.common.util.PrintType;
import com.ibm.rqm.print.common.util.PrintUtils;
import com.ibm.rqm.print.common.util.ScriptStepLayout;
import com.ibm.rqm.print.render.fop.config.Config;
import com.ibm.rqm.print.service.dto.build.impl.BuilderFactory;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manager that assists in building the PrintJobDTO objects.
 *
 */
public class PrintJobDtoBuildManager extends AbstractService implements IPrintJobDtoBuildManager {

    /**
     * Used only by copyIContent to read and re-store rendering details content.
     */
    private IContentService contentService;

    /**
     * Each build method asks this factory for a new builder; it is null before activate and after
     * deactivate, so building only works in between.
     */
    private BuilderFactory builderFactory;

    /**
     * Commons logger for failures in buildFromParent and buildTargetItemList.
     */
    private Log logger;
    
    /**
     * Passed as the source class to the ILogger error call in buildFromPrintJob.
     */
    private static final Class<?> CLASS = PrintJobDtoBuildManager.class;

    /**
     * Logs failures to read filter arguments; unlike the Commons logger, deactivate does not clear
     * it.
     */
    private ILogger _logger;


    protected void activate() {
        contentService = getService(IContentService.class);
        builderFactory = BuilderFactory.INSTANCE;
        logger = LogFactory.getLog(PrintJobDtoBuildManager.class);
		// The logger is named after the print service bundle rather than this class.
		_logger = RlmLogger.getLogger(PrintingFrameworkConstants.BUNDLE_SERVICE.getName());
    }

    protected void deactivate() {
        builderFactory = null;
        logger = null;
    }

    /**
     * This method creates a new and fully populated instance of the PrintJobDTO interface.
     *
     * @param requester requester
     * @param locale the locale
     * @param projectArea projectArea
     * @param printType printType
     * @param queryToken queryToken
     * @param targetItemType targetItemType
     * @param targetItemList targetItemList
     * @param mimeType mimeType
     * @param historyParams historyParams
     * @param renderingDetails renderingDetails
     * @param scriptStepLayout scriptStepLayout
     * @param textDir textDir
     * @return PrintJobDTO object
     */
    @Override
    public PrintJobDTO build (
            IContributorHandle requester,
            String locale,
            IProjectAreaHandle projectArea,
            PrintType printType,
            String queryToken,
            ResourceType targetItemType,
            List<TargetItemDTO> targetItemList,
            MimeType mimeType,
            ParamsGetHistory historyParams,
            IContent renderingDetails,
            ScriptStepLayout scriptStepLayout,
            TextDir textDir,
            String filterArgsJson){

        // A new builder per call keeps concurrent builds from touching each other's fields.
        IPrintJobDtoBuilder builder = builderFactory.newPrintJobDtoBuilder();
        builder.setRequester(requester);
        builder.setLocale(locale);
        builder.setProjectArea(projectArea);
        builder.setPrintType(printType);
        builder.setQueryToken(queryToken);
        builder.setTargetItemType(targetItemType);
        builder.addAllTargetItems(targetItemList);
        builder.setMimeType(mimeType);
        // History parameters survive only for HISTORY prints; for example a DETAIL request with
        // historyParams set still gets null.
        builder.setHistoryParams((printType == PrintType.HISTORY) ? historyParams : null);
        builder.setRenderingDetails(renderingDetails);
        builder.setScriptStepLayout(scriptStepLayout);
        builder.setTextDir(textDir);
        // Filter arguments are set only when RestUtils reports the JSON as set, so the builder's
        // default is kept otherwise.
        if(RestUtils.isParameterSet(filterArgsJson)){
        builder.setFilterArgsJson(filterArgsJson);
        }

        return builder.toDTO();
    }

    //this method assumes that the parent's print job DTO has already been fully populated by the original
    //information it originally received from the build manager
    /**
     * This method creates a new and fully populated instance of the PrintJobDTO interface. The newly created PrintJobDTO will be linked to the
     * parent DTO by setting its parent id and root id
     *
     * @param parent PrintJobDTO
     * @return PrintJobDTO object
     */
    @Override
    public PrintJobDTO buildFromParent (PrintJobDTO parent){
        // Only locale, root, parent, project area, text direction, history and rendering details
        // pass to the child; print type, targets, mime type and requester are not set here.
        IPrintJobDtoBuilder builder = builderFactory.newPrintJobDtoBuilder();
        builder.setLocale(parent.getLocale());
        // The child keeps the parent's root but records the parent's own job handle as its parent,
        // so every job in a tree points back to the same root.
        builder.setRoot(parent.getRoot());
        builder.setParent(parent.getJobHandle());
        builder.setProjectArea(parent.getProjectArea());
        builder.setTextDir(parent.getTextDir());

        if (parent.getHistoryParams() != null){
            // The child gets its own ParamsGetHistory built from the parent's, instead of holding
            // the parent's instance.
            builder.setHistoryParams(new ParamsGetHistory(parent.getHistoryParams()));
        }

        if (parent.getRenderingDetails() != null){
            IContent renderingDetails;
            try {
                // The rendering details are stored again as new content, so the child refers to
                // its own copy rather than to the parent's content.
                renderingDetails = copyIContent(parent.getRenderingDetails());

                builder.setRenderingDetails(renderingDetails);
            }catch(Exception e){
                // A copy failure is only logged; the child is still built, just without rendering
                // details.
                logger.error("Encountered an unexpected error while trying to copy the rendering details from parent job: "+parent.getJobHandle().getItemId(), e);
            }
        }

        return builder.toDTO();
    }

    /**
     * Reads the whole content into memory, hashes the bytes and stores them as new content with
     * the same content type and no line-delimiter conversion; memory use grows with the content
     * size.
     */
    private IContent copyIContent(IContent content) throws TeamRepositoryException, IOException{
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        contentService.retrieveContent(content, byteOut);

        byte[] documentBytes = byteOut.toByteArray();
        // The hash and the store each need a stream, so both are built over the same byte array,
        // because one stream is used up once read.
        HashCode hashCode = HashCode.createHashCode(new ByteArrayInputStream(documentBytes));
        content = contentService.storeContent3(content.getContentType(), null, LineDelimiter.LINE_DELIMITER_NONE,
                new ByteArrayInputStream(documentBytes), documentBytes.length,
                null, hashCode);

        return content;
    }

    /**
     * This method creates a new and fully populated instance of the PrintJobDTO interface whereby the properties are populates with content of the
     * provided IPrintJob instance
     *
     * @param printJob IPrintJob
     * @return PrintJobDTO object
     */
    @Override
    public PrintJobDTO buildFromPrintJob(IPrintJob printJob){
        IProjectAreaHandle projectArea = printJob.getProjectArea();
        // The target resource type comes from the "resourceType" extension rather than from a job
        // field.
        ResourceType targetItemType = ResourceType.resolve(printJob.getStringExtension("resourceType"));

        //detailed printing changes the print job type
        PrintType printType = "detail".equals(printJob.getStringExtension("printType")) ? PrintType.DETAIL :
            PrintType.resolve(printJob.getPrintType());

        IPrintJobDtoBuilder builder = builderFactory.newPrintJobDtoBuilder();
        // The job's item handle is cast to IPrintJobHandle so the DTO refers back to this stored
        // job.
        builder.setJobHandle((IPrintJobHandle) printJob.getItemHandle());
        builder.setRoot(printJob.getRoot());
        builder.setParent(printJob.getParent());
        builder.setProjectArea(projectArea);
        builder.setTargetItemType(targetItemType);
        // Handles that fail to resolve are skipped, so the DTO can hold fewer target items than
        // the job.
        builder.addAllTargetItems(buildTargetItemList(projectArea, targetItemType, printJob.getTargetItems(), printJob.getGlobalConfigurationURI()));
        builder.setLocale(printJob.getLocale());
        builder.setFileName(printJob.getName());
        builder.setRequester(printJob.getRequestor());
        builder.setRequested(printJob.getRequested());
        builder.setStatus(printJob.getStatus());
        builder.setStatusMessage(printJob.getStatusMessage());
        builder.setProgress(printJob.getProgress());
        builder.setCompleted(printJob.getCompleted());
        builder.setPrintType(printType);
        builder.setMimeType(MimeType.resolve(printJob.getMimeType()));
        // Here the rendering details are passed through as they are, not copied as in
        // buildFromParent.
        builder.setRenderingDetails(printJob.getRenderingDetails());
        builder.setQueryToken(printJob.getStringExtension("queryToken"));
        builder.setTextDir(printJob.getTextDir());

        ContentDeferred contentDeferred= printJob.getFilterArgs();                
        String filterArgsJson=null;

        try{
            // If the stored content cannot be read, the error is logged and filterArgsJson stays
            // null, so no filter arguments are set below.
            filterArgsJson=CommonUtils.fromContentDeferredWithoutEncoding(getService(IContentService.class), contentDeferred);
        } catch (TeamRepositoryException e) {
            _logger.error(CLASS, "buildFromPrintJob", com.ibm.rqm.print.common.constants.Error.RETRIEVING_FILTERAGRS.id(), e);
        }
        if(RestUtils.isParameterSet(filterArgsJson)){
            builder.setFilterArgsJson(filterArgsJson);
        }

        // printType is HISTORY only when the "printType" extension is not "detail", which keeps
        // the type check in extractHistoryParams from throwing on this path.
        if (printType == PrintType.HISTORY){
            builder.setHistoryParams(extractHistoryParams(printJob));
        }
        // Script step layout only applies to execution script targets and is left unset for every
        // other type.
        if (targetItemType == ResourceType.EXECUTION_SCRIPT){
            builder.setScriptStepLayout(extractScriptStepLayout(printJob));
        }

        return builder.toDTO();
    }

    private List<TargetItemDTO> buildTargetItemList(IProjectAreaHandle projectArea, ResourceType targetItemType, List<IItemHandle> targetItemList,
            String globalConfigurationURI) {

        // The result holds one DTO per handle that resolved, in the order of the input list.
        List<TargetItemDTO> dtoList = new ArrayList<TargetItemDTO>();
        for (IItemHandle handle : targetItemList){
            try {
                TargetItemDTO targetDTO = RestFactory.eINSTANCE.createTargetItemDTO();
                targetDTO.setItemHandle(handle);

                // Each item gets a new empty map, so nothing set while resolving one handle
                // reaches the next.
                IIntegrationServiceURI serviceURI = PrintUtils.resolveHandle(handle, projectArea, targetItemType, new HashMap<String, Object>());

                //If the projectAreaItemIdMode is turned on, then we uses the ProjectAreaItemId as the Project Area alias
                if(Config.INSTANCE.isInProjectAreaItemIdMode() &&
            projectArea != null){
                    // In project-area-item-id mode the alias becomes the project area's UUID
                    // string; with no project area the resolved alias is kept.
                    serviceURI.setProjectAlias(projectArea.getItemId().getUuidValue());
                }
                // The global configuration URI is set even when it is null.
                serviceURI.setGlobalConfigurationContext(globalConfigurationURI);
                //Add the option to resolve the link label for requirements and requirement collections
                serviceURI.setResolveLinkLabelMode(true);
                targetDTO.setUri(serviceURI);

                dtoList.add(targetDTO);
            } catch (TeamRepositoryException e) {
                // A failure on one item is logged with its UUID and the loop goes on with the next
                // handle.
                logger.error("an unexpected exception was thrown while trying to construct a TargetItemDTO for the item with uuid: "+handle.getItemId(), e);
            }
        }

        return dtoList;
    }



    private ParamsGetHistory extractHistoryParams(IPrintJob printJob){
        ParamsGetHistory params = new ParamsGetHistory();

        // The stored job type is checked, not the resolved PrintType, so a non-history job always
        // makes this throw.
        if (printJob.getPrintType() != PrintJobType.HISTORY_LITERAL){
            throw new PrintRuntimeException("The given print job is not of type HISTORY.  Only hisotry print jobs have history params associated with them.");
        }


        // The extension key is read exactly as spelled, so changing the spelling would no longer
        // find the stored value.
        params.itemTypeName = printJob.getStringExtension("hisotryItemType");
        params.itemTypeNamespace = printJob.getStringExtension("historyItemTypeNamespace");
        // Boolean.valueOf gives false for null or anything other than "true" in any case, so a
        // missing flag reads as false.
        params.includeContentDiff = Boolean.valueOf(printJob.getStringExtension("historyIncludeContentDiff"));
        params.includeContentNewValue = Boolean.valueOf(printJob.getStringExtension("historyIncludeContentNewValue"));
        params.includeContentOldValue = Boolean.valueOf(printJob.getStringExtension("historyIncludeContentOldValue"));
        params.filter = printJob.getStringExtension("historyFilter");
        // Long.valueOf throws NumberFormatException on a missing or non-numeric value, so for
        // example "1500" gives 1500 but null aborts the whole build.
        params.beforeDate = Long.valueOf(printJob.getStringExtension("historyBeforeDate"));
        params.afterDate = Long.valueOf(printJob.getStringExtension("historyAfterDate"));
        // Integer.valueOf has the same rule: a missing page size or timezone offset ends the build
        // with a NumberFormatException.
        params.maxStatesPerPage = Integer.valueOf(printJob.getStringExtension("historyMaxStatesPerPage"));
        params.token = printJob.getStringExtension("historyToken");
        params.timezoneOffset = Integer.valueOf(printJob.getStringExtension("timezoneOffset"));

        return params;
    }

    private ScriptStepLayout extractScriptStepLayout(IPrintJob printJob){
        String scriptStepLayout = printJob.getStringExtension("scriptStepLayout");
        if (scriptStepLayout != null){
            // valueOf needs the exact enum constant name and throws IllegalArgumentException for
            // any other text; a missing extension returns null instead.
            return ScriptStepLayout.valueOf(scriptStepLayout);
        }else {
            return null;
        }
    }

}
