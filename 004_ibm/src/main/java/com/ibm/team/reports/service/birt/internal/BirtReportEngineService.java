/*
 * Connects stored report designs to the BIRT engine. It lists a design's parameters as DTOs,
 * computes the selectable values of single parameters and cascading groups, renders reports to
 * embeddable HTML or streams them to an HTTP response, and records a descriptor's data sets and
 * data caching support. Each public operation opens the design, builds a ReportEngine, creates a
 * parameter-definition task whose app context is filled by setupContextMap, and releases the
 * engine in a finally block. closeEngine and processReportDescriptor both call clean, which shares
 * a locked counter and clears a static BIRT script cache on every hundredth call. Long-running
 * BIRT tasks are handed to the progress monitor through BirtCancelHelper, so a cancel request
 * reaches the running engine task.
 */
package com.ibm.team.reports.service.birt.internal;

import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.IDataSet;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.dto.IReportBaseParameter;
import com.ibm.team.reports.common.dto.IReportEngineDescriptor;
import com.ibm.team.reports.common.dto.IReportParameter;
import com.ibm.team.reports.common.dto.IReportParameterGroup;
import com.ibm.team.reports.common.dto.IReportParameterGroupValues;
import com.ibm.team.reports.common.dto.IReportParameterValues;
import com.ibm.team.reports.common.service.ReportContentsInvalidException;
import com.ibm.team.reports.service.AbstractReportEngineService;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.reports.service.IReportEngineService;
import com.ibm.team.reports.service.IReportJobProgressMonitor;
import com.ibm.team.reports.service.birt.internal.nls.Messages;
import com.ibm.team.reports.service.internal.IReportsContentService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.ICascadingParameterGroup;
import org.eclipse.birt.report.engine.api.ICascadingParameterSelectionChoice;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IImage;
import org.eclipse.birt.report.engine.api.IParameterDefn;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterGroupDefn;
import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.eclipse.birt.report.engine.script.internal.DataSetScriptExecutor;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.ParameterGroupHandle;
import org.eclipse.birt.report.model.api.ParameterHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.core.runtime.Platform;

/**
 * The only mutable state is the clean counter and its lock, which every request handled by the
 * same service instance shares; everything else is created per call and closed before the call
 * returns.
 */
@SuppressWarnings({ "boxing", "restriction", "deprecation", "nls", "unchecked", "rawtypes" })
public class BirtReportEngineService extends AbstractReportEngineService implements IReportEngineService {

    // Adapts one BIRT engine task to the progress monitor's cancel hook. Each operation creates a
    // new helper right before its long-running query or run, so cancelJob always targets the task
    // currently doing the work.
    private static final class BirtCancelHelper implements IReportJobProgressMonitor.ICancelHelper {
        /**
         * The task to cancel; set once in the constructor and never replaced.
         */
        private final IEngineTask task;

        private BirtCancelHelper(IEngineTask task) {
            this.task = task;
        }

        public void cancelJob() {
            task.cancel();
        }

    }

    // Parameter value that stands for all values. Before a value reaches the run task,
    // internalGetRenderedReport and rawRenderReport replace it with two single quotes, so a
    // request value of '*' is passed on as an empty quoted string.
    private static final String SELECT_ALL_VALUE = "'*'";

    // Name of the user property read from a scalar parameter in createParameterDTO; when the
    // property is present, its value becomes the DTO's display hint.
    private static final String WIDGET_TYPE_PROPERTY = "com.ibm.team.reports.parameter.widgetType";

    /* A project area handle to an IProjectArea with NULL_ID. */
    private static IProjectAreaHandle NULL_PROJECT_AREA =
            (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(ISnapshotService.NULL_ID, null);

    // Number of clean calls since the script cache was last cleared. It is read and written only
    // while holding lock, and it goes back to 0 when it reaches 100.
    private int count = 0;

    // Monitor guarding count and the reflective cache clear, so concurrent requests cannot both
    // pass the threshold or race on the increment.
    private Object lock = new Object();

    // Builds the parameter DTO list in design order. A cascading group becomes one group DTO with
    // its scalar members nested inside it. A plain group is flattened so its scalars appear at top
    // level, but the group is still passed along so getParameterFlags can fall back to the group's
    // data set. Ungrouped scalars get a null group, and any definition that is not scalar is
    // dropped. Every failure inside the try is wrapped in TeamRepositoryException, and the engine
    // is closed on every path.
    @Override
    public IReportBaseParameter[] getParameters(IReportDescriptor reportDescriptor) throws TeamRepositoryException {
        List<IReportBaseParameter> parameterDTOs = new LinkedList<IReportBaseParameter>();
        // The design stream and the engine are created before the try, so exceptions from these
        // two steps propagate as thrown instead of being wrapped.
        InputStream reportStream = getReportService().openReportDesign(reportDescriptor);
        ReportEngine engine = new ReportEngine(getReportService(), reportDescriptor, getServletContext());

        try {
            // open the report design
            IReportRunnable design = engine.openReportDesign(reportStream);
            // Definitions are requested with a null time zone, whereas the value and render paths
            // pass the caller's time zone.
            IGetParameterDefinitionTask parameterTask =
                    engine.createGetParameterDefinitionTask(design, getClientLocales(), null);
            // Passing true asks BIRT to keep the group structure, so groups come back as group
            // definitions with contents instead of as a flat list of scalars.
            Collection definitions = parameterTask.getParameterDefns(true);
            for (Iterator defnIter = definitions.iterator(); defnIter.hasNext();) {
                Object obj = defnIter.next();
                // The cascading test must come before the plain group test, because a cascading
                // group is also an IParameterGroupDefn and would otherwise be flattened.
                if (obj instanceof ICascadingParameterGroup) {
                    IParameterGroupDefn group = (IParameterGroupDefn) obj;

                    IReportParameterGroup paramGroupDTO = createReportParameterGroup();
                    paramGroupDTO.setName(group.getName());
                    paramGroupDTO.setDisplayName(group.getPromptText());
                    List contents = group.getContents();
                    for (Iterator iterator = contents.iterator(); iterator.hasNext();) {
                        Object content = iterator.next();
                        if (content instanceof IScalarParameterDefn) {
                            IScalarParameterDefn parameter = (IScalarParameterDefn) content;
                            paramGroupDTO.getParameters().add(createParameterDTO(group, parameter));
                        }
                    }
                    // The group DTO is added even when none of its members is scalar, so an empty
                    // cascading group still appears in the list.
                    parameterDTOs.add(paramGroupDTO);
                } else if (obj instanceof IParameterGroupDefn) {
                    IParameterGroupDefn group = (IParameterGroupDefn) obj;
                    List contents = group.getContents();
                    for (Iterator iterator = contents.iterator(); iterator.hasNext();) {
                        Object content = iterator.next();
                        if (content instanceof IScalarParameterDefn) {
                            IScalarParameterDefn parameter = (IScalarParameterDefn) content;
                            parameterDTOs.add(createParameterDTO(group, parameter));
                        }
                    }
                } else if (obj instanceof IScalarParameterDefn) {
                    IScalarParameterDefn parameter = (IScalarParameterDefn) obj;
                    parameterDTOs.add(createParameterDTO(null, parameter));
                }
            }
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        } finally {
            // closeEngine also counts this call toward the periodic cache clear in clean.
            closeEngine(engine);
        }
        return parameterDTOs.toArray(new IReportBaseParameter[parameterDTOs.size()]);
    }

    // Returns the selection choices of one named parameter that is not a group. It fetches the
    // full project area for the app context, opens the design, and builds a context with rcpCall
    // false and an empty server URL. It then asks BIRT for the parameter's selection list and
    // converts each choice through addParameterDTOValues. Because IllegalArgumentExceptions raised
    // inside the try are caught by the outer catch, a wrong name reaches the caller wrapped in
    // TeamRepositoryException.
    public IReportParameterValues getParameterValues(IReportDescriptor reportDescriptor, String parameterName,
            boolean showArchived, String timeZone, IReportJobProgressMonitor progressMonitor)
            throws TeamRepositoryException {
        // Null arguments are rejected before any service call or engine creation takes place.
        if (reportDescriptor == null) {
            throw new IllegalArgumentException();
        }
        if (parameterName == null) {
            throw new IllegalArgumentException();
        }
        IRepositoryItemService itemService = getItemService();
        // The project area is fetched in full because setupContextMap places it in the app context
        // under PROJECT_AREA for report scripts to use.
        IProjectArea projectArea =
                (IProjectArea) itemService.fetchItem(reportDescriptor.getProjectArea(),
                        IRepositoryItemService.COMPLETE);
        // The engine starts as null so closeEngine in the finally block also works when a failure
        // happens before the engine exists.
        ReportEngine engine = null;
        try {
            InputStream reportStream = getReportService().openReportDesign(reportDescriptor);
            engine = new ReportEngine(getReportService(), reportDescriptor, getServletContext());
            IReportRunnable design = engine.openReportDesign(reportStream);
            HashMap contextMap = new HashMap();
            setupContextMap(contextMap, projectArea, reportDescriptor, showArchived, false, "", progressMonitor);
            IGetParameterDefinitionTask parameterTask =
                    engine.createGetParameterDefinitionTask(design, getClientLocales(), timeZone);
            try {
                // An unknown name or a group name does not yield an IParameterDefn, so the
                // instanceof check rejects both.
                IParameterDefnBase parameter = parameterTask.getParameterDefn(parameterName);
                if (!(parameter instanceof IParameterDefn)) {
                    throw new IllegalArgumentException(parameterName + " is not a parameter");
                }
                IReportParameterValues dto = createReportParameterValues();
                // The app context must be attached before getSelectionList runs, so the data sets
                // behind dynamic lists can see the services and the project area.
                parameterTask.setAppContext(contextMap);
                // The cancel helper is registered before the selection query, which can be the
                // slow step, so a cancel issued during the query reaches this task.
                progressMonitor.setCancelHelper(new BirtCancelHelper(parameterTask));
                Collection selectionList = parameterTask.getSelectionList(parameterName);
                // Checked once the query returns and before any choice is copied into the DTO.
                progressMonitor.assertNotCancelled();
                dto.setParameterName(parameterName);
                addParameterDTOValues((IParameterDefn) parameter, dto, selectionList);
                return dto;
            } finally {
                // The parameter task is closed in the inner finally, so it is always released
                // before the outer finally closes the engine.
                parameterTask.close();
            }
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        } finally {
            closeEngine(engine);
        }
    }

    // Returns the value tree of one cascading parameter group. The flow matches
    // getParameterValues, but BIRT's selection tree for the whole group is used, and
    // addParameterGroupDTOValues nests one child DTO per choice for each deeper member of the
    // group.
    public IReportParameterGroupValues getParameterGroupValues(IReportDescriptor reportDescriptor, String groupName,
            boolean showArchived, String timeZone, IReportJobProgressMonitor progressMonitor)
            throws TeamRepositoryException {
        // Applies the same argument checks as getParameterValues, and likewise runs them before
        // the project area fetch.
        if (reportDescriptor == null) {
            throw new IllegalArgumentException();
        }
        if (groupName == null) {
            throw new IllegalArgumentException();
        }
        IRepositoryItemService itemService = getItemService();
        IProjectArea projectArea =
                (IProjectArea) itemService.fetchItem(reportDescriptor.getProjectArea(),
                        IRepositoryItemService.COMPLETE);
        ReportEngine engine = null;
        try {
            InputStream reportStream = getReportService().openReportDesign(reportDescriptor);
            engine = new ReportEngine(getReportService(), reportDescriptor, getServletContext());
            IReportRunnable design = engine.openReportDesign(reportStream);
            HashMap contextMap = new HashMap();
            setupContextMap(contextMap, projectArea, reportDescriptor, showArchived, false, "", progressMonitor);
            IGetParameterDefinitionTask parameterTask =
                    engine.createGetParameterDefinitionTask(design, getClientLocales(), timeZone);
            try {
                // Only a group definition is accepted; a scalar parameter name or an unknown name
                // is rejected here and then wrapped by the outer catch.
                IParameterDefnBase parameter = parameterTask.getParameterDefn(groupName);
                if (!(parameter instanceof IParameterGroupDefn)) {
                    throw new IllegalArgumentException(groupName + " is not a parameter group");
                }
                IReportParameterGroupValues dto = createReportParameterGroupValues();
                dto.setGroupName(groupName);
                IParameterGroupDefn group = (IParameterGroupDefn) parameter;
                List contents = group.getContents();
                // For a group with no members, the DTO is returned carrying only its name, and no
                // selection tree is queried or cancel helper registered.
                if (!contents.isEmpty()) {
                    parameterTask.setAppContext(contextMap);
                    progressMonitor.setCancelHelper(new BirtCancelHelper(parameterTask));
                    // The recursion starts at member index 0 with the top-level tree. For a group
                    // [Country, City], this yields one Country DTO whose choices each carry their
                    // own City DTO listing that country's cities.
                    addParameterGroupDTOValues(projectArea, group, dto.getParameters(), contents, 0,
                            parameterTask.getSelectionTreeForCascadingGroup(groupName));
                    progressMonitor.assertNotCancelled();
                }
                return dto;
            } finally {
                parameterTask.close();
            }
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        } finally {
            closeEngine(engine);
        }
    }

    // Renders a stored report as an HTML fragment inside a wrapper div. The image options point
    // BIRT at a folder named by the descriptor's item UUID under the service temp folder, and the
    // image handler rewrites image URLs. Two context maps are built with the same entries: one for
    // the parameter task and one, which also carries the HTTP request when present, for the run
    // task. If a visible required parameter has neither a value nor a default, the report body is
    // skipped and only the empty wrapper is returned.
    public String getRenderedReport(IReportDescriptor reportDescriptor, Map<String, String> parameters,
            boolean showArchived, boolean rcpCall, String urlPrefix, String serverURL, String requestId,
            String globalConfig, String timeZone, IReportJobProgressMonitor progressMonitor)
            throws TeamRepositoryException {
        IRepositoryItemService itemService = getItemService();
        IProjectArea projectArea = (IProjectArea) itemService.fetchItem(
                reportDescriptor.getProjectArea(), 
                IRepositoryItemService.COMPLETE);
        // The wrapper HTML accumulates in this in-memory buffer through the PrintWriter; getHtml
        // closes the writer and then reads the buffer.
        CharArrayWriter mainWriter = new CharArrayWriter();
        PrintWriter writer = new PrintWriter(mainWriter);
        ReportEngine engine = null;
        try {
            // create a render option object to specify options to the
            // viewer engine
            String imageFolder = reportDescriptor.getItemId().getUuidValue();
            HTMLRenderOption options = new HTMLRenderOption();
            // Image URLs are routed through the reports content service: urlPrefix, then
            // "service/", then the interface name, then "/images/", then the folder.
            options.setBaseImageURL(urlPrefix + "service/" + IReportsContentService.class.getName() + "/images/"
                    + imageFolder);
            options.setEnableInlineStyle(true);
            String imagesDirectory = getReportService().getTempFolder() + "/" + imageFolder;
            File directory = new File(imagesDirectory);
            // The folder must exist before BIRT writes extracted images into it during the render.
            ensureDirectoryExists(directory);
            options.setImageDirectory(directory.getAbsolutePath());
            options.setImageHandler(createImageHandler());

            // The run task's context; besides the standard entries it may also hold the servlet
            // request.
            HashMap contextMap = new HashMap();
            setupContextMap(contextMap, projectArea, reportDescriptor, showArchived, rcpCall, serverURL,
                    progressMonitor);
            HttpServletRequest req = getHttpRequest();
            if (req != null) {
                // Exposes the current servlet request to report scripts under this key; the entry
                // is skipped when no request is bound to the current thread.
                contextMap.put("BIRT_VIEWER_HTTPSERVET_REQUEST", req);
            }
            InputStream reportStream = getReportService().openReportDesign(reportDescriptor);
            engine = new ReportEngine(getReportService(), reportDescriptor, getServletContext());

            // open the report design
            IReportRunnable design = engine.openReportDesign(reportStream);
            IGetParameterDefinitionTask parameterTask =
                    engine.createGetParameterDefinitionTask(design, getClientLocales(), timeZone);
            // The parameter task gets a separate map with the same standard entries but without
            // the request entry.
            HashMap parameterMap = new HashMap();
            setupContextMap(parameterMap, projectArea, reportDescriptor, showArchived, rcpCall, serverURL,
                    progressMonitor);
            parameterTask.setAppContext(parameterMap);
            // check for all the required parameters and use their default value if none is specified
            // in the URL.
            parameters = processRequiredParameters(parameterTask, parameters);
            String reportString = null;
            if (parameters != null) {
                reportString = internalGetRenderedReport(engine, design, parameterTask, parameters, options,
                        contextMap, timeZone, progressMonitor);
            }
            // getHtml closes the parameter task as well as the writer, so no other close call for
            // it is needed here.
            return getHtml(parameterTask, mainWriter, writer, reportString);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        } finally {
            closeEngine(engine);
        }
    }

    // Renders a design that is packaged in a plug-in bundle, located by symbolic name and path,
    // instead of a stored descriptor. With no descriptor or project area available, the context
    // uses NULL_PROJECT_AREA, omits the REPORT entry and sets rcpCall to false. The image folder
    // comes from the bundle name and path, and it is checked to resolve inside the temp folder
    // before anything is created.
    public String getRenderedReportFromBundle(String bundleSymbolicName, String path, Map<String, String> parameters,
            boolean showArchived, String urlPrefix, String serverURL, String timeZone, IReportJobProgressMonitor progressMonitor)
            throws TeamRepositoryException {
        CharArrayWriter mainWriter = new CharArrayWriter();
        PrintWriter writer = new PrintWriter(mainWriter);
        ReportEngine engine = null;
        try {
            // create a render option object to specify options to the viewer engine
            String imageFolder = sanitizePathComponent(bundleSymbolicName) + sanitizePathComponent(path);
            HTMLRenderOption options = new HTMLRenderOption();
            options.setBaseImageURL(urlPrefix + "service/" + IReportsContentService.class.getName() + "/images/" + imageFolder);
            options.setEnableInlineStyle(true);
            // String.valueOf turns a null temp folder into the text "null" instead of throwing.
            String tempFolder = String.valueOf(getReportService().getTempFolder());
            String imagesDirectory = tempFolder + "/" + imageFolder;
            File directory = new File(imagesDirectory);
            // The check runs on canonical paths before ensureDirectoryExists, so no directory is
            // created for a folder that resolves outside the temp folder.
            if (!isInsideFolder(new File(tempFolder + "/"), directory)) {
                throw new TeamRepositoryException("Invalid report path: " + bundleSymbolicName + " " + path);
            }
            ensureDirectoryExists(directory);
            options.setImageDirectory(directory.getAbsolutePath());
            options.setImageHandler(createImageHandler());

            HashMap contextMap = new HashMap();
            setupContextMap(contextMap, NULL_PROJECT_AREA, null, showArchived, false, serverURL, progressMonitor);
            HttpServletRequest req = getHttpRequest();
            if (req != null) {
                contextMap.put("BIRT_VIEWER_HTTPSERVET_REQUEST", req);
            }
            InputStream reportStream = getReportService().openReportResourceFromBundle(bundleSymbolicName, path);
            // The engine is bound to the bundle itself rather than to the report service and a
            // descriptor.
            engine = new ReportEngine(Platform.getBundle(bundleSymbolicName), getServletContext());

            // open the report design
            IReportRunnable design = engine.openReportDesign(reportStream);
            IGetParameterDefinitionTask parameterTask =
                    engine.createGetParameterDefinitionTask(design, getClientLocales(), timeZone);
            HashMap parameterMap = new HashMap();
            setupContextMap(parameterMap, NULL_PROJECT_AREA, null, showArchived, false, serverURL, progressMonitor);
            parameterTask.setAppContext(parameterMap);
            // check for all the required parameters and use their default value if none is specified
            // in the URL.
            parameters = processRequiredParameters(parameterTask, parameters);
            String reportString = null;
            if (parameters != null) {
                reportString = internalGetRenderedReport(engine, design, parameterTask, parameters, options,
                    contextMap, timeZone, progressMonitor);
            }
            return getHtml(parameterTask, mainWriter, writer, reportString);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        } finally {
            closeEngine(engine);
        }
    }

    // Streams a stored report directly to the HTTP response in the requested export format. Unlike
    // the HTML path, this method always adds the given request to the context, skips parameters
    // whose names start with "__", and writes to resp.getOutputStream(). After the run, a
    // particular task status is turned into a localised failure even though run returned normally.
    public void rawRenderReport(IReportDescriptor reportDescriptor, String format, Map<String, String> parameters,
            boolean showArchived, String urlPrefix, HttpServletRequest req, HttpServletResponse resp,
            String globalConfiguration, String timeZone, IReportJobProgressMonitor progressMonitor)
            throws TeamRepositoryException {
        IProjectArea projectArea =
                (IProjectArea) getItemService().fetchItem(reportDescriptor.getProjectArea(),
                        IRepositoryItemService.COMPLETE);
        ReportEngine engine = null;
        try {
            // create a render option object to specify options to the
            // viewer engine
            String imageFolder = reportDescriptor.getItemId().getUuidValue();

            Map contextMap = new HashMap();
            setupContextMap(contextMap, projectArea, reportDescriptor, showArchived, false, "", progressMonitor);
            // The given request is stored without a null check, unlike the HTML paths, which use
            // the thread's request only when one is present.
            contextMap.put("BIRT_VIEWER_HTTPSERVET_REQUEST", req);

            InputStream reportStream = getReportService().openReportDesign(reportDescriptor);
            engine = new ReportEngine(getReportService(), reportDescriptor, getServletContext());

            // open the report design
            IReportRunnable design = engine.openReportDesign(reportStream);
            IGetParameterDefinitionTask parameterTask =
                    engine.createGetParameterDefinitionTask(design, getClientLocales(), timeZone);
            HashMap parameterMap = new HashMap();
            setupContextMap(parameterMap, projectArea, reportDescriptor, showArchived, false, "", progressMonitor);
            parameterTask.setAppContext(parameterMap);
            // check for all the required parameters and use their default value if none is specified
            // in the URL.
            parameters = processRequiredParameters(parameterTask, parameters);

            IRunAndRenderTask task = engine.createRunAndRenderTask(design, getClientLocales(), timeZone);
            task.setAppContext(contextMap);
            // createRenderOptions falls back to HTML for an unknown or null format.
            RenderOption options = createRenderOptions(format, imageFolder, urlPrefix);
            options.setOutputStream(resp.getOutputStream());
            task.setRenderOption(options);
            for (Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator(); i.hasNext();) {
                Map.Entry<String, String> entry = i.next();
                String param = entry.getKey();
                String value = entry.getValue();
                // Entries whose names begin with "__" are never passed to the task as report
                // parameters.
                if (param.startsWith("__")) {
                    continue;
                }
                if (value.equals(SELECT_ALL_VALUE)) {
                    value = "''"; //$NON-NLS-1$
                }
                IParameterDefnBase defn = parameterTask.getParameterDefn(param);
                setParameterValue(task, defn, param, value);
            }
            // The cancel helper is registered only after all parameter values are set, immediately
            // before the run begins.
            progressMonitor.setCancelHelper(new BirtCancelHelper(task));
            try {
                // The task is closed in a finally block so it is released even when run throws;
                // its status is read after the close.
                task.run();
            } finally {
                task.close();
            }
            // This exception is thrown inside the try, so the catch below wraps it in a second
            // TeamRepositoryException.
            if (task.getStatus() == 4) {
                throw new TeamRepositoryException(Messages.getString("BirtReportEngineService.11")); //$NON-NLS-1$
            }
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        } finally {
            closeEngine(engine);
        }

    }


    // Describes this engine to clients: the title is shown, archived data is supported, and five
    // export formats are offered. Values and labels are appended in matching order, so index i of
    // the export values pairs with index i of the labels. The values are the same format names
    // that createRenderOptions recognises.
    public IReportEngineDescriptor getReportEngineDescriptor() {
        IReportEngineDescriptor descriptor = createReportEngineDescriptor();
        descriptor.setTitleHidden(false);
        descriptor.setSupportsArchived(true);
        descriptor.getExportValues().add("pdf");
        descriptor.getExportLabels().add(Messages.getString("BirtReportEngineService.1"));
        descriptor.getExportValues().add("ps");
        descriptor.getExportLabels().add(Messages.getString("BirtReportEngineService.3"));
        descriptor.getExportValues().add("xls");
        descriptor.getExportLabels().add(Messages.getString("BirtReportEngineService.5"));
        descriptor.getExportValues().add("doc");
        descriptor.getExportLabels().add(Messages.getString("BirtReportEngineService.7"));
        descriptor.getExportValues().add("ppt");
        descriptor.getExportLabels().add(Messages.getString("BirtReportEngineService.9"));
        return descriptor;
    }

    // Recomputes the descriptor's data sets and caching flag, then stores each parameter's flags
    // as int extensions. An EngineException caused by a DesignFileException becomes
    // ReportContentsInvalidException carrying the deepest message available.
    // TeamRepositoryExceptions pass through unwrapped, and everything else is wrapped. Parameter
    // extraction runs in the finally block unless the design was marked invalid, and clean runs
    // last in every case.
    public void processReportDescriptor(IReportDescriptor descriptor, int options) throws TeamRepositoryException {
        if (descriptor == null) {
            throw new IllegalArgumentException();
        }
        boolean isValid = true;
        try {
            computeDataSets(descriptor, options);
        } catch (EngineException e) {
            if ((options | 2) != 0) {
                // One more cause level is unwrapped when present, so the message comes from the
                // deepest cause, falling back to the DesignFileException's own message.
                Throwable dfe = e.getCause();
                if (dfe instanceof DesignFileException) {
                    Throwable cause = dfe.getCause();
                    // isValid is cleared before the throw so the finally block does not run
                    // parameter extraction on a design that failed to load.
                    isValid = false;
                    if (cause != null) {
                        throw new ReportContentsInvalidException(cause.getMessage());
                    } else {
                        throw new ReportContentsInvalidException(dfe.getMessage());
                    }
                }
            }
            throw new TeamRepositoryException(e);
        } catch (Exception e) {
            // rethrow repository exceptions without wrapping them
            if (e instanceof TeamRepositoryException) {
                throw (TeamRepositoryException) e;
            }
            throw new TeamRepositoryException(e);
        } finally {
            try {
                if (isValid) {
                    IReportBaseParameter[] parameters = getParameters(descriptor);
                    if (parameters != null) {
                        checkForSpecialParameters(descriptor, Arrays.asList(parameters));
                    }
                }
            } finally {
                // Counts this call toward the periodic cache clear, even when extraction above
                // throws.
                clean();
            }
        }
    }

    // Delegates to the static ReportEngine cleanup; no per-instance state is touched.
    public void cleanup() throws TeamRepositoryException {
        ReportEngine.cleanup();
    }

    // Tolerates a null engine, which lets callers that failed before creating one still call it.
    // clean runs even when close throws.
    private void closeEngine(ReportEngine engine) {
        try {
            if (engine != null) {
                engine.close();
            }
        } finally {
            clean();
        }
    }

    // Removes every ".." pair in a single regex pass, for example "../x" becomes "/x" and "..."
    // becomes ".". A null segment throws NullPointerException.
    private static String sanitizePathComponent(String pathSegment) {
        return pathSegment.replaceAll("\\.\\.", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // Compares canonical paths, which resolve "." and ".." segments. Equal paths count as inside;
    // otherwise the file path must start with the base path plus a separator, so "/tmp/abc" is not
    // inside "/tmp/ab". An IOException from canonicalisation propagates to the caller.
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(basePath)) {
            return true;
        }
        // The separator is appended only when it is missing, for example "/tmp" becomes "/tmp/",
        // so a sibling that shares the prefix cannot match.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    // Rebuilds the descriptor's data set list from the design. Each ODA data set whose data source
    // has a string "snapshot" property and which has a string "fact" property adds one entry for
    // that snapshot and table, deduplicated by qualified name. It also settles data caching
    // support, starting from the descriptor's current flag; the checks run only when bit 1 of
    // options is set. A table that is an item or data descriptor turns caching off. So does a
    // table with a project area column, unless some parameter's default mentions the current
    // project area.
    private void computeDataSets(IReportDescriptor descriptor, int options) throws IOException, TeamRepositoryException, EngineException {
        InputStream reportStream = openReportDesign(descriptor);
        ReportEngine engine = new ReportEngine(getReportService(), descriptor, getServletContext());
        try {
            IReportRunnable design = engine.openReportDesign(reportStream);
            List<IDataSet> dataSets = descriptor.getDataSets();
            // The descriptor's own list is cleared in place, so its earlier entries are gone even
            // if a later step throws.
            dataSets.clear();
            Set<String> visited = new HashSet<String>();
            boolean supportsDataCaching = descriptor.supportsDataCaching();
            ReportDesignHandle designHandle = (ReportDesignHandle) design.getDesignHandle();
            for (Object s : designHandle.getDataSets().getContents()) {
                if (s instanceof OdaDataSetHandle) {
                    DataSetHandle dataSetHandle = (DataSetHandle) s;
                    DataSourceHandle dataSourceHandle = dataSetHandle.getDataSource();
                    Object snapshot = dataSourceHandle.getProperty("snapshot");
                    if (snapshot instanceof String) {
                        String snapshotName = (String) snapshot;
                        ISnapshotDescriptor snapshotDescriptor =
                                getDataWarehouseService().fetchSnapshotDescriptorByName(snapshotName);
                        Object table = dataSetHandle.getProperty("fact");
                        if (table instanceof String) {
                            String tableName = (String) table;
                            // For example, snapshot "S" and table "T" give "S.T"; the qualified
                            // name is used only for deduplication and in the error message.
                            String tableQName = snapshotName + '.' + tableName;
                            // A table that has already been seen is skipped entirely, including
                            // the caching checks, so two data sets over the same table produce a
                            // single entry.
                            if (!visited.contains(tableQName)) {
                                ITableDescriptor tableDescriptor = snapshotDescriptor.getTableDescriptor(tableName);
                                if (tableDescriptor == null) {
                                    throw new TeamRepositoryException(Messages.getString("ReportEngine.3") + ' ' + tableQName); //$NON-NLS-1$
                                }
                                // Once supportsDataCaching is false, the checks are skipped for
                                // later tables, so the flag can only stay as it was or become
                                // false.
                                if (supportsDataCaching && (options & 1) != 0) {
                                    // Item and data descriptor tables turn caching off whatever
                                    // the parameters contain.
                                    if (tableDescriptor instanceof IItemDescriptor || tableDescriptor instanceof IDataDescriptor) {
                                        supportsDataCaching = false;
                                    } else if (hasProjectAreaColumn(tableDescriptor)) {
                                        // test whether the project area parameter has been turned on
                                        boolean currentProjectArea = false;
                                        // Both grouped and ungrouped parameters are scanned for a
                                        // string default containing the current project area
                                        // marker. A break inside a group ends only that group's
                                        // scan, but the result is the same.
                                        for (Object o : designHandle.getFlattenParameters()) {
                                            if (o instanceof ParameterGroupHandle) {
                                                ParameterGroupHandle group = (ParameterGroupHandle) o;
                                                for (Object c : group.getParameters().getContents()) {
                                                    if (c instanceof ParameterHandle) {
                                                        ParameterHandle p = (ParameterHandle) c;
                                                        Object property = p.getProperty("defaultValue");
                                                        if (property != null && property instanceof String
                                                                && ((String) property).indexOf("{Current Project Area}") != -1) {
                                                            currentProjectArea = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            } else if (o instanceof ParameterHandle) {
                                                ParameterHandle p = (ParameterHandle) o;
                                                Object property = p.getProperty("defaultValue");
                                                if (property != null && property instanceof String
                                                        && ((String) property).indexOf("{Current Project Area}") != -1) {
                                                    currentProjectArea = true;
                                                    break;
                                                }
                                            }
                                        }
                                        // A table scoped by project area keeps caching only if
                                        // some parameter defaults to the current project area.
                                        if (!currentProjectArea) {
                                            supportsDataCaching = false;
                                        }
                                    }
                                }
                                visited.add(tableQName);
                                // A new data set helper is created for each distinct snapshot and
                                // table pair and appended in design order.
                                IDataSet dataSet = (IDataSet) IDataSet.HELPER_TYPE.createHelper();
                                dataSet.setSnapshot(snapshotName);
                                dataSet.setTable(tableName);
                                dataSets.add(dataSet);
                            }
                        }
                    }
                }
            }
            // The flag is written back once, after every data set has been examined.
            descriptor.setDataCachingSupport(supportsDataCaching);
        } finally {
            // The engine is closed directly rather than through closeEngine; clean for this path
            // is run by processReportDescriptor's finally block.
            engine.close();
        }
    }

    // Walks the parameter DTOs, descending into group DTOs, and stores each scalar parameter's
    // flags as an int extension whose key is a fixed prefix followed by the parameter name.
    private void checkForSpecialParameters(IReportDescriptor descriptor, List<IReportBaseParameter> parameters) {
        for (IReportBaseParameter baseParameter : parameters) {
            if (baseParameter instanceof IReportParameterGroup) {
                checkForSpecialParameters(descriptor, ((IReportParameterGroup) baseParameter).getParameters());
            } else if (baseParameter instanceof IReportParameter) {
                IReportParameter parameter = (IReportParameter) baseParameter;
                int flags = parameter.getFlags();
                descriptor.setIntExtension(new StringBuilder("com.ibm.team.reports.").append(parameter.getName()).toString(), flags);
            }
        }
    }

    // Reaches the servlet context through the current request's session and returns null when no
    // request is bound. Per the servlet API, getSession() creates a session when the request has
    // none.
    private ServletContext getServletContext() {
        HttpServletRequest req = getHttpRequest();
        if (req == null) {
            return null;
        }
        HttpSession session = req.getSession();
        if (session == null) {
            return null;
        }
        return session.getServletContext();
    }

    // Reads the request from the thread's TeamServiceContext; the result is null outside a
    // request-bound service call.
    private HttpServletRequest getHttpRequest() {
        TeamServiceContext current = TeamServiceContext.getCurrent();
        if (current == null) {
            return null;
        }
        return current.getHttpServletRequest();
    }

    // Searches a table's fields, and recursively the tables they reference, for a field that has
    // either of two flag bits set. A field with a third bit set is skipped entirely, together with
    // its reference, so its referenced table is not searched through it.
    private boolean hasProjectAreaColumn(ITableDescriptor table) {
        for (IFieldDescriptor field : table.getFieldDescriptors()) {
            if ((field.getFlags() & 0x100000) != 0) {
                continue;
            }
            if ((field.getFlags() & 0x4000) != 0 || (field.getFlags() & 0x80) != 0) {
                return true;
            }
            ITableDescriptor reference = field.getReference();
            if (reference != null) {
                if (hasProjectAreaColumn(reference)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Runs and renders the design into an in-memory HTML fragment and returns it decoded as UTF-8.
    // Unlike rawRenderReport, every map entry is passed, including names that start with "__". The
    // cancellation check comes after the task is closed, so a cancelled run yields no text.
    private String internalGetRenderedReport(ReportEngine engine, IReportRunnable design,
            IGetParameterDefinitionTask parameterTask, Map<String, String> parameters, HTMLRenderOption options, HashMap contextMap, String timeZone,
            IReportJobProgressMonitor progressMonitor) throws ParseException, EngineException, UnsupportedEncodingException, TeamRepositoryException {
        String reportString;
        IRunAndRenderTask task = engine.createRunAndRenderTask(design, getClientLocales(), timeZone);
        task.setAppContext(contextMap);
        // The embeddable option makes BIRT emit a fragment without html and body tags, which
        // getHtml then places inside its own div.
        options.setOutputFormat("html"); //$NON-NLS-1$
        ByteArrayOutputStream reportOutputStream = new ByteArrayOutputStream();
        options.setOutputStream(reportOutputStream);
        options.setEmbeddable(true);
        task.setRenderOption(options);
        for (Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, String> entry = i.next();
            String param = entry.getKey();
            String value = entry.getValue();
            // Applies the select-all replacement before type conversion, so for numeric parameters
            // the stripped empty value fails to parse and the parameter is left unset.
            if (value.equals(SELECT_ALL_VALUE)) {
                value = "''"; //$NON-NLS-1$
            }
            // A name with no scalar definition ends up in setParameterValue's else branch and is
            // passed as the raw string.
            IParameterDefnBase defn = parameterTask.getParameterDefn(param);
            setParameterValue(task, defn, param, value);
        }
        progressMonitor.setCancelHelper(new BirtCancelHelper(task));
        try {
            task.run();
        } finally {
            task.close();
        }
        progressMonitor.assertNotCancelled();
        // The buffer holds the bytes BIRT wrote, and it is read only after the run task is closed.
        reportString = reportOutputStream.toString("UTF-8"); //$NON-NLS-1$
        return reportString;
    }

    // Wraps the report text, or nothing when it is null, in a div preceded by an HTML comment. The
    // parameter task and then the writer are closed even when writing fails. Every occurrence of
    // "AUTOGENBOOKMARK" then gets the current millisecond count appended, so bookmark ids from
    // renders made in different milliseconds do not clash when shown on one page.
    private String getHtml(IGetParameterDefinitionTask parameterTask, CharArrayWriter mainWriter, PrintWriter writer,
            String reportString) {
        try {
            writer.println("<!-- BIRT 2.3.2 --><div id=\"report\">"); //$NON-NLS-1$
            if (reportString != null) {
                writer.print(reportString);
            }
            writer.println("</div>"); //$NON-NLS-1$
        } finally {
            // end the engine handling to release system resources
            try {
                parameterTask.close();
            } finally {
                writer.close();
            }
        }
        String html = mainWriter.toString();
        if (html != null) {
            html = html.replace("AUTOGENBOOKMARK", "AUTOGENBOOKMARK" + System.currentTimeMillis());
        }
        return html;
    }

    // Recursively fills the value DTOs of a cascading group. It creates a DTO for the member at
    // index, appends it to dtos and adds each choice of selectionList to it. When a deeper member
    // exists and a choice is cascading, it recurses with that choice's child list into the DTO's
    // children, so every choice adds its own child DTO. For members [A, B] with choices a1 and a2,
    // this gives an A DTO with values [a1, a2] and children [B for a1, B for a2].
    private void addParameterGroupDTOValues(IProjectArea projectArea, IParameterGroupDefn group, List dtos,
            List parameters, int index, Collection selectionList) throws TeamRepositoryException {
        // Precondition: index is below parameters.size(). The first call is guarded by the
        // caller's non-empty check, and deeper calls by the index test in the loop.
        IParameterDefn parameter = (IParameterDefn) parameters.get(index);
        IReportParameterValues dto = createReportParameterValues();
        String parameterName = parameter.getName();
        dto.setParameterName(parameterName);
        dtos.add(dto);
        dto.setFlags(getParameterFlags(group, parameter));
        // The index is advanced once before the loop, so every child DTO created below describes
        // the next member.
        index++;
        // A null list leaves the DTO with only its name and flags.
        if (selectionList == null) {
            return;
        }
        for (Object c : selectionList) {
            IParameterSelectionChoice choice = (IParameterSelectionChoice) c;
            addChoice(dto, choice);
            if (index < parameters.size()) {
                if (choice instanceof ICascadingParameterSelectionChoice) {
                    ICascadingParameterSelectionChoice cascadingChoice = (ICascadingParameterSelectionChoice) c;
                    addParameterGroupDTOValues(projectArea, group, dto.getChildren(), parameters, index,
                            cascadingChoice.getChildSelectionList());
                }
            }
        }
    }

    // Sets the parameter's flags without a group fallback, then appends one value and label pair
    // per choice; a null list leaves the DTO with flags only.
    private void addParameterDTOValues(IParameterDefn parameter, IReportParameterValues dto, Collection selectionList)
            throws TeamRepositoryException {
        dto.setFlags(getParameterFlags(null, parameter));
        if (selectionList == null) {
            return;
        }
        for (Object c : selectionList) {
            IParameterSelectionChoice choice = (IParameterSelectionChoice) c;
            addChoice(dto, choice);
        }
    }

    // Appends one value and label pair, keeping the two lists the same length. A null value
    // becomes "". A missing or empty label falls back to the value when that is a non-empty
    // string, and otherwise to a localised message; labels "{Null}" and "info not available", in
    // any case, get the same message. Only String and Integer values are accepted. For example,
    // Integer 5 with a null label gives the value "5" and the localised label. Any other type
    // throws before either list changes.
    private void addChoice(IReportParameterValues dto, IParameterSelectionChoice choice)
            throws TeamRepositoryException {
        Object value = choice.getValue();
        if (value == null) {
            value = "";
        }
        String label = choice.getLabel();
        if (label == null || label.length() == 0) {
            if (value instanceof String && !value.equals("")) {
                label = (String) value;
            } else {
                label = Messages.getString("BirtReportEngineService.10"); //$NON-NLS-1$
            }
        }
        if (label.equalsIgnoreCase("{Null}") || label.equalsIgnoreCase("info not available")) { //$NON-NLS-1$//$NON-NLS-2$
            label = Messages.getString("BirtReportEngineService.10"); //$NON-NLS-1$
        }
        if (value instanceof String) {
            dto.getValues().add((String) value);
        } else if (value instanceof Integer) {
            dto.getValues().add(value.toString());
        } else {
            throw new TeamRepositoryException(Messages.getString("BirtReportEngineService.11")); //$NON-NLS-1$
        }
        dto.getLabels().add(label);
    }

    // Returns the warehouse field flags behind a dynamic parameter, or 0 when a lookup fails. The
    // data set name comes from the parameter's dataSetName, then its dataSet, then the same two
    // properties of the group. A value expression is required, and the field name comes from the
    // label expression when present, otherwise from the value expression. It finds the ODA data
    // set with that name, strips the row wrapper from the field name, and looks the field up in
    // the data set's snapshot table.
    private int getParameterFlags(IParameterGroupDefn group, IParameterDefn parameter) throws TeamRepositoryException {
        String valueType = (String) parameter.getHandle().getStringProperty("valueType");
        if (!"dynamic".equals(valueType)) {
            return 0;
        }
        String dataSetName = (String) parameter.getHandle().getStringProperty("dataSetName");
        if (dataSetName == null) {
            dataSetName = (String) parameter.getHandle().getStringProperty("dataSet");
        }
        if (dataSetName == null && group != null) {
            dataSetName = (String) group.getHandle().getStringProperty("dataSetName");
            if (dataSetName == null) {
                dataSetName = (String) group.getHandle().getStringProperty("dataSet");
            }
        }
        if (dataSetName == null) {
            return 0;
        }
        String valueExpr = (String) parameter.getHandle().getStringProperty("valueExpr");
        if (valueExpr == null) {
            return 0;
        }
        String fieldName = null;
        String labelExpr = (String) parameter.getHandle().getStringProperty("labelExpr");
        if (labelExpr != null) {
            fieldName = labelExpr;
        } else {
            fieldName = valueExpr;
        }
        IInternalDataWarehouseService service = getDataWarehouseService();
        List dataSets = parameter.getHandle().getModuleHandle().getAllDataSets();
        for (Object s : dataSets) {
            if (s instanceof OdaDataSetHandle) {
                DataSetHandle dataSetHandle = (DataSetHandle) s;
                // Only the data set whose name matches is examined; any other data set is skipped.
                if (!dataSetName.equals(dataSetHandle.getName())) {
                    continue;
                }
                DataSourceHandle dataSourceHandle = dataSetHandle.getDataSource();
                Object snapshotValue = dataSourceHandle.getProperty("snapshot");
                if (snapshotValue instanceof String) {
                    String snapshotName = (String) snapshotValue;
                    Object tableValue = dataSetHandle.getProperty("fact");
                    if (tableValue instanceof String) {
                        String tableName = (String) tableValue;
                        String rowPrefix = null;
                        if (valueExpr.startsWith("dataSetRow")) {
                            rowPrefix = "dataSetRow";
                        } else {
                            rowPrefix = "row";
                        }
                        // Removes the first row prefix with its opening bracket and quote, then
                        // the first closing quote and bracket, so row["summary"] becomes summary.
                        fieldName =
                                fieldName.replaceFirst(rowPrefix + "\\[\"",
                                        "").replaceFirst("\"\\]", "");
                        ISnapshotDescriptor snapshot = service.fetchSnapshotDescriptorByName(snapshotName);
                        // A missing snapshot or table moves on to the next data set instead of
                        // failing.
                        if (snapshot == null) {
                            continue;
                        }
                        ITableDescriptor table = snapshot.getTableDescriptor(tableName);
                        if (table == null) {
                            continue;
                        }
                        IFieldDescriptor field = findField(table, fieldName);
                        if (field != null) {
                            return field.getFlags();
                        }
                    }
                }
            }
        }
        return 0;
    }

    // Tries a direct lookup first, then searches depth first through the tables referenced by the
    // public fields and returns the first match; null when nothing is found.
    private IFieldDescriptor findField(ITableDescriptor table, String fieldName) {
        IFieldDescriptor field = table.getFieldDescriptor(fieldName);
        if (field != null) {
            return field;
        }
        for (IFieldDescriptor f : table.getPublicFieldDescriptors()) {
            ITableDescriptor reference = f.getReference();
            if (reference != null) {
                field = findField(reference, fieldName);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    // Copies a BIRT scalar parameter into a DTO. Display codes: a list box gets 1 when its type is
    // not string or it allows new values, and 2 otherwise; control type 0 gets 3, control type 2
    // gets 1, and anything else gets 0. For example, a closed string list box gets display 2. The
    // sort code compares columns after extractColumn: the value column gives 1 for "asc" and 2
    // otherwise, and the label column gives 3 for "asc" and 4 otherwise.
    private IReportParameter createParameterDTO(IParameterGroupDefn group, IScalarParameterDefn parameter)
            throws TeamRepositoryException {
        IReportParameter paramDTO = createReportParameter();
        paramDTO.setDefaultValue(parameter.getDefaultValue());
        paramDTO.setRequired(parameter.isRequired());
        paramDTO.setConcealed(parameter.isHidden());
        paramDTO.setName(parameter.getName());
        paramDTO.setKind(parameter.getDataType());
        paramDTO.setFlags(getParameterFlags(group, parameter));
        paramDTO.setValueConcealed(parameter.isValueConcealed());
        if (parameter.getControlType() == IScalarParameterDefn.LIST_BOX) {
            if (parameter.getDataType() != IScalarParameterDefn.TYPE_STRING) {
                paramDTO.setDisplay(1);
            } else if (parameter.allowNewValues()) {
                paramDTO.setDisplay(1);
            } else {
                paramDTO.setDisplay(2);
            }
        } else if (parameter.getControlType() == 0) {
            paramDTO.setDisplay(3);
        } else if (parameter.getControlType() == 2) {
            paramDTO.setDisplay(1);
        } else {
            paramDTO.setDisplay(0);
        }
        paramDTO.setDisplayName(parameter.getPromptText());
        String widgetType = parameter.getUserPropertyValue(WIDGET_TYPE_PROPERTY);
        if (widgetType != null) {
            paramDTO.setDisplayHint(widgetType);
        }
        String valueExpr = extractColumn((String) parameter.getHandle().getStringProperty("valueExpr"));
        String labelExpr = extractColumn((String) parameter.getHandle().getStringProperty("labelExpr"));
        String sortByColumn = extractColumn((String) parameter.getHandle().getStringProperty("sortByColumn"));
        String sortDirection = (String) parameter.getHandle().getStringProperty("sortDirection");
        // With both sortByColumn and valueExpr unset, each extracts to "", they match, and a value
        // sort code is chosen. Any direction other than "asc", including null, gives the
        // descending code.
        if (sortByColumn.equals(valueExpr)) {
            if ("asc".equals(sortDirection)) {
                paramDTO.setSort(1);
            } else {
                paramDTO.setSort(2);
            }
        } else if (sortByColumn.equals(labelExpr)) {
            if ("asc".equals(sortDirection)) {
                paramDTO.setSort(3);
            } else {
                paramDTO.setSort(4);
            }
        } else {
            paramDTO.setSort(0);
        }
        return paramDTO;
    }

    // Returns the text from the first '[' onward, so row["id"] and dataSetRow["id"] both give
    // ["id"] and compare equal. A null expression gives "", and an expression without a bracket is
    // returned unchanged.
    private String extractColumn(String expr) {
        if (expr == null) {
            return "";
        }
        int index = expr.indexOf('[');
        if (index == -1) {
            return expr;
        }
        return expr.substring(index);
    }

    // Works on a copy, leaving the caller's map untouched. For each scalar in the flat definition
    // list, a missing name is filled with a non-empty default, and this happens for hidden
    // parameters too. Null is returned as soon as a visible required parameter is still absent.
    // For example, a required "owner" with default "" that was not supplied gives null, while a
    // hidden required one with no value is simply left out.
    private Map<String, String> processRequiredParameters(IGetParameterDefinitionTask paramsTask,
        Map<String, String> params) {
        params = new HashMap<String, String>(params);
        Iterator it = paramsTask.getParameterDefns(false).iterator();
        while (it.hasNext()) {
            IParameterDefn def = (IParameterDefn) it.next();
            if (def instanceof IScalarParameterDefn) {
                IScalarParameterDefn scalar = (IScalarParameterDefn) def;
                String name = scalar.getName();
                String defaultValue = scalar.getDefaultValue();
                if (!params.containsKey(name) && defaultValue != null && defaultValue.length() > 0) {
                    params.put(name, defaultValue);
                }

                if (scalar.isHidden()) {
                    continue;
                }
                if (!scalar.isRequired()) {
                    continue;
                }
                if (!params.containsKey(name)) {
                    // the mandatory parameter is not specified and has no default value
                    return null;
                }
            }
        }
        return params;
    }

    // Maps an export value to BIRT render options. "pdf" turns hyphenation on, and "ps" maps to
    // the engine's "postscript" format. Any other value, null included, gets HTML options set up
    // like getRenderedReport's, with the per-report image folder and base URL but without the
    // custom image handler.
    private RenderOption createRenderOptions(String format, String imageFolder, String urlPrefix)
            throws TeamRepositoryException {
        if ("pdf".equals(format)) {
            RenderOption options = new RenderOption();
            options.setOutputFormat("pdf");
            options.setOption("pdfRenderOption.hyphenation", Boolean.TRUE);
            return options;
        }
        if ("xls".equals(format)) {
            RenderOption options = new RenderOption();
            options.setOutputFormat("xls");
            return options;
        }
        if ("doc".equals(format)) {
            RenderOption options = new RenderOption();
            options.setOutputFormat("doc");
            return options;
        }
        if ("ps".equals(format)) {
            RenderOption options = new RenderOption();
            options.setOutputFormat("postscript");
            return options;
        }
        if ("ppt".equals(format)) {
            RenderOption options = new RenderOption();
            options.setOutputFormat("ppt");
            return options;
        }
        // default to HTML
        HTMLRenderOption options = new HTMLRenderOption();
        options.setBaseImageURL(urlPrefix + "service/" + IReportsContentService.class.getName() + "/images/"
                + imageFolder);
        options.setEnableInlineStyle(true);
        String imagesDirectory = getReportService().getTempFolder() + "/" + imageFolder;
        File directory = new File(imagesDirectory);
        ensureDirectoryExists(directory);
        options.setImageDirectory(directory.getAbsolutePath());
        options.setOutputFormat("html");
        return options;
    }

    // Fills the entries that report scripts and data sources read from the app context. REPORT is
    // added only for a non-null descriptor, which the bundle path does not have. The booleans are
    // boxed, and an existing key is overwritten.
    private void setupContextMap(Map contextMap, IProjectAreaHandle projectArea, IReportDescriptorHandle report,
        boolean showArchived, boolean rcpCall, String serverURL, IReportJobProgressMonitor progressMonitor) {
        contextMap.put("DATAWAREHOUSE_SERVICE", getDataWarehouseService());
        contextMap.put("REPORT_SERVICE", getReportService());
        contextMap.put("PROJECT_AREA", projectArea);
        if (report != null) {
            contextMap.put("REPORT", report);
        }
        contextMap.put("SHOW_ARCHIVED", showArchived);
        contextMap.put("RCP_CALL", rcpCall);
        contextMap.put("SERVER_URL", serverURL);
        contextMap.put("PROGRESS_MONITOR", progressMonitor);
    }

    // Converts the string value to the Java type of the scalar parameter. For float, decimal,
    // boolean and integer parameters, one pair of surrounding single quotes is removed first, so
    // "'42'" becomes Integer 42. Dates use dd/MM/yyyy, times use H:mm, and date-times use both,
    // with no quote stripping. When parsing fails, the catch leaves the parameter unset; the
    // single character "'" fails the same way in substring. String, unlisted types and non-scalar
    // definitions get the raw value with any quotes kept.
    private void setParameterValue(IRunAndRenderTask task, IParameterDefnBase defn, String param, String value)
            throws ParseException, UnsupportedEncodingException {
        if (defn instanceof IScalarParameterDefn) {
            IScalarParameterDefn scalar = (IScalarParameterDefn) defn;
            switch (scalar.getDataType()) {
            case IScalarParameterDefn.TYPE_FLOAT:
                try {
                    if (value.startsWith("'") && value.endsWith("'")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    task.setParameterValue(param, Double.valueOf(value));
                } catch (Exception e) {
                }
                break;
            case IScalarParameterDefn.TYPE_DECIMAL:
                try {
                    if (value.startsWith("'") && value.endsWith("'")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    task.setParameterValue(param, new BigDecimal(value));
                } catch (Exception e) {
                }
                break;
            case IScalarParameterDefn.TYPE_DATE_TIME:
                try {
                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy H:mm");
                    Timestamp dateTime = new Timestamp(dateTimeFormat.parse(value).getTime());
                    task.setParameterValue(param, dateTime);
                } catch (Exception e) {
                }
                break;
            case IScalarParameterDefn.TYPE_BOOLEAN:
                try {
                    if (value.startsWith("'") && value.endsWith("'")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    // Boolean.valueOf never throws, so an empty value, for example the stripped
                    // select-all replacement, sets false instead of leaving the parameter unset.
                    task.setParameterValue(param, Boolean.valueOf(value));
                } catch (Exception e) {
                }
                break;
            case IScalarParameterDefn.TYPE_INTEGER:
                try {
                    if (value.startsWith("'") && value.endsWith("'")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    task.setParameterValue(param, Integer.valueOf(value));
                } catch (Exception e) {
                }
                break;
            case IScalarParameterDefn.TYPE_DATE:
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    Date date = new java.sql.Date(dateFormat.parse(value).getTime());
                    task.setParameterValue(param, date);
                } catch (Exception e) {
                }
                break;
            case IScalarParameterDefn.TYPE_TIME:
                try {
                    SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm");
                    Time time = new Time(timeFormat.parse(value).getTime());
                    task.setParameterValue(param, time);
                } catch (Exception e) {
                }
                break;
            case IScalarParameterDefn.TYPE_STRING:
            default:
                task.setParameterValue(param, value);
                break;
            }
        } else {
            task.setParameterValue(param, value);
        }
    }

    // Lets BIRT's server image handler write the image and build its URL, then rewrites that URL
    // through processImageURL. If the rewrite fails, the original URL is returned so the render
    // continues.
    private HTMLServerImageHandler createImageHandler() {
        return new HTMLServerImageHandler() {
            @Override
            protected String handleImage(IImage image, Object context, String prefix, boolean needMap) {
                String url = super.handleImage(image, context, prefix, needMap);
                try {
                    return processImageURL(url);
                } catch (Exception e) {
                    return url;
                }
            }
        };
    }

    // Splits the URL at its first "images/": the part before is kept as the prefix, and the part
    // after names the image in the reports content service. The extension starts at the last '.'
    // of the whole URL. A copy of the image is stored in the image cache under contents/ with a
    // fresh UUID, so for example .../images/abc/img1.png becomes .../contents/<uuid>.png. Because
    // each call generates a new UUID, the same image rendered twice is stored twice.
    private String processImageURL(String url) throws IOException, TeamRepositoryException {
        int index = url.indexOf("images/");
        if (index == -1) {
            return url;
        }
        String prefix = url.substring(0, index);
        int len = url.length();
        String postfix = url.substring(index + "images/".length(), len);
        index = url.lastIndexOf('.');
        if (index == -1) {
            return url;
        }
        String extension = url.substring(index, len);
        TeamContent content = getReportsContentService().get("images/" + postfix);
        String relativeURL = "contents/" + UUID.generate().getUuidValue() + extension;
        getStorageService().putContent("com.ibm.team.reports.image.cache", relativeURL, null, content.getInputStream());
        return prefix + relativeURL;
    }

    // Counts calls under the lock. Calls 1 to 99 return early, and call 100 resets the count and
    // clears the static scopeCache map of DataSetScriptExecutor through reflection; call 200
    // clears it again, and so on. Any reflective failure, such as a missing field or refused
    // access, is swallowed so callers never fail here.
    private void clean() {
        synchronized (lock) {
            count++;
            if (count < 100) {
                return;
            }
            count = 0;
            try {
                Field field = DataSetScriptExecutor.class.getDeclaredField("scopeCache");
                if (field == null) {
                    return;
                }
                field.setAccessible(true);
                Map<Object, Object> cache = (Map<Object, Object>) field.get(null);
                if (cache == null) {
                    return;
                }
                cache.clear();
            } catch (Exception e) {
            }
        }
    }

    // Each accessor looks its service up through the inherited getService on every call; nothing
    // is cached in fields.
    private IRepositoryItemService getItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }

    private IReportsContentService getReportsContentService() {
        return (IReportsContentService) getService(IReportsContentService.class);
    }

    private IInternalDataWarehouseService getDataWarehouseService() {
        return (IInternalDataWarehouseService) getService(IInternalDataWarehouseService.class);
    }

    private IInternalReportStorageService getStorageService() {
        return (IInternalReportStorageService) getService(IInternalReportStorageService.class);
    }

}
