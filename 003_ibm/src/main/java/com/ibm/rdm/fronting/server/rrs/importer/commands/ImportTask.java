package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Literal;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.links.internal.util.LinkedResourceInfoRetriever;
import com.ibm.rdm.fronting.server.core.nav.BookmarkParams;
import com.ibm.rdm.fronting.server.core.nav.IBookmarkService;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.importer.FormatImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.IRecord;
import com.ibm.rdm.fronting.server.rrs.importer.ImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.csv.InvalidCsvException;
import com.ibm.rdm.fronting.server.rrs.importer.xls.InvalidXlsException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.IChangeSetExecutor;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.impl.ChangeSetExecutor;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configure.ConfigureMessages;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.util.IConfig;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;

/**
 * Task that imports requirement artifacts from CSV or spreadsheet data.
 */
public class ImportTask extends TransformationTaskBase {

    private static final Log log = LogFactory.getLog(ImportTask.class);
    public static final String STATUS_START_MESSAGE = "Requirement creation task started."; //$NON-NLS-1$    
    public static final String STATUS_DONE_MESSAGE = "Requirement creation task completed."; //$NON-NLS-1$    
    private static final int QUERY_SIZE = 500;
    protected static final String TYPES_RELATIVE_STORAGE = "../" + RRCConstants.Service.Types.getFrontingName() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
    private final Map<String, Binding> preparedBindings = new HashMap<String, Binding>();
    private final Map<String, List<String>> bindingTags = new HashMap<String, List<String>>();
    private final Map<String, Binding> moduleStructureCache = new HashMap<String, Binding>();
    private final Map<String, IRecord> artifactURIRecordMap = new HashMap<String, IRecord>();
    private final Map<String, Module> updatedModules = new HashMap<String, Module>();
    List<Tag> allProjectTags = null;
    List<String> deletedIds = null;
    Map<String, String> deletedBindings = Maps.newHashMap();
    private ImportFormatReport importReport;
    private final IModuleStorage storage;


    private ImportPermissions importPermissions;

    /**
     * Some patterns appear twice, so trying them in order just repeats the same parse attempt.
     */
    public static final String[] DATE_FORMATS = {
        "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss'Z'", 
        "EEE, dd MMM yyyy HH:mm:ss z", "EEEE, dd-MMM-yy HH:mm:ss z", "MMM dd, yyyy hh:mm:ss aa zzz", "yyyy-MM-dd'T'HH:mm:ss", 
        "EEE MMM d HH:mm:ss yyyy", "yyyy-MM-dd", "hh:mm:ss aa zzz", "HH:mm:ss", "dd/MM/yyyy", "dd-MMM-yy"
    };    
    public static final int[] FormatStyles = { DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT };
    /**
     * Keyed by Locale.toString(), for example "en_US"; only the US and UK locales have patterns
     * here.
     */
    public static final Map<String, String> ISO_LOCALE_DATE_PATTERN_MAP;
    private boolean isCsv;
    private final LinkedResourceInfoRetriever retrieverInfo;
    static {
        ISO_LOCALE_DATE_PATTERN_MAP = new HashMap<String, String>();
        ISO_LOCALE_DATE_PATTERN_MAP.put(Locale.US.toString(), "MM/dd/yyyy"); //$NON-NLS-1$
        ISO_LOCALE_DATE_PATTERN_MAP.put(Locale.UK.toString(), "dd/MM/yyyy"); //$NON-NLS-1$
    }
    public ImportTask(InternalHttpExecutionContext context) {

        this(context, ModuleStorage.create(context));
    }

    public ImportTask(InternalHttpExecutionContext context, IModuleStorage moduleStorage) {

        super(context);
        this.storage = moduleStorage;
        retrieverInfo = new LinkedResourceInfoRetriever(context);
    }

    @Override
    protected void validate() throws Exception {

    }
    
    /**
     * Holds a resource URI or a literal. isResource is true whenever literalValue is null,
     * including when both fields are null.
     */
    private class AttributeValue {
        public String resourceValue = null;
        public Literal literalValue = null;
        
        AttributeValue(String resourceValue) {
            this.resourceValue = resourceValue;
        }
        
        AttributeValue(Literal literalValue) {
            this.literalValue = literalValue;
        }
        
        boolean isResource() {
            if (literalValue == null) {
                return true;
            } else {
                return false;
            }
        }
    }



    @Override
    protected void execute() throws Exception {

        ConfigureMessages msgs = (ConfigureMessages) RRSNLS.getNLS(ConfigureMessages.class);
        publishStatus(STATUS_START_MESSAGE, msgs.PublishStatus_Started_title, 0);
        ImportContext importContext = (ImportContext) getContext().getObject("ImportContext"); //$NON-NLS-1$
        FormatImportContext formatImportContext = (FormatImportContext) importContext.getFormatContext();
        isCsv = importContext.getFormatContext().isCsv();
        importPermissions = new ImportPermissions(getContext());
        importReport = new ImportFormatReport(context);
        try {
            // Update/create/delete. This needs to be done first so that there are records when trying to create links.
            try {
                formatImport(importContext);
                if (artifactURIRecordMap.size() > 0) {
                    processLinks(artifactURIRecordMap, formatImportContext);
                    artifactURIRecordMap.clear();
                }
            } catch(CsvImportErrorReportException e) {
                // case exception has been thrown due to errors in import to be written in record report of the zip file that will be sent to user
            } catch (XlsImportErrorReportException e) {
                // case exception has been thrown due to errors in import to be written in record report of the zip file that will be sent to user
            }
            // Add the created artifacts and modules to the target folder.
            if (formatImportContext.getFolderLocationUrl() != null) {
                // Folder association still runs after an error report was caught, so artifacts
                // created before the failure are still filed into the target folder.
                int responseCode = addArtifactsToFolder(importContext);
                if (responseCode != 200) {
                    throw RRSException.newBadRequestException(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Folder_Association_Failed);
                }

            }
        } finally {
            // clean storage artifacts 
            removeTemporaryFiles(importContext);
        }

    }
    
    public void formatImport(final ImportContext importContext) throws Exception {
        IChangeSetExecutor executor = new ChangeSetExecutor(getContext());
        IMappingService mappingService = (IMappingService) Activator.getInstance().getService(IMappingService.class);
        MappingParameters mappingParams = (MappingParameters) context.getRestParams().init(new MappingParameters());
        Header[] mappings = context.getRequest().getHeaders("vvc.mapping.changeset"); //$NON-NLS-1$
        boolean createdMappingCS = false;
        // A mapping change set is created only when the request carries none. In that case this
        // task owns it: it commits, rolls back and removes the header itself, and leaves a change
        // set supplied by the caller alone.
        if (mappings == null || mappings.length == 0) {
            String vvcChangeSet = mappingService.createMappingChangeSet(mappingParams);
            mappingParams.setMappingChangeSet(vvcChangeSet);
            // The new change set is put on the request header so that calls made during the import
            // pick up the same mapping change set.
            context.getRequest().setHeader("vvc.mapping.changeset", vvcChangeSet); //$NON-NLS-1$
            createdMappingCS = true;
        }
        try {
            executor.execute(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return innerFormatImport(importContext);
                }
            }); 
            // The commit runs only after the whole change-set execution returns. Any exception
            // from it, including the error-report exceptions, rolls back the mappings before it is
            // rethrown.
            if (createdMappingCS)
                mappingService.commit(mappingParams);
        } catch (Exception e) {
            if (createdMappingCS)
                mappingService.rollbackMappings(mappingParams);
            throw e;
        } finally {
            // Removing the header in finally leaves the request without the header this task
            // added, whether the import succeeded or failed.
            if (createdMappingCS) {
                context.getRequest().removeHeaders("vvc.mapping.changeset"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Deleted ids are found before any import, so the deletion step works from the state before
     * this import. Returns true so the change-set executor treats the run as successful.
     */
    private boolean innerFormatImport(final ImportContext importContext) throws Exception {
        try {
            //find deleted record ids
            findDeletedRecordIds(importContext);
            String format = importContext.getFormatContext().getFormat();
            Map<Integer, RRSException> recordErrorMap;
            recordErrorMap = importArtifacts(importContext);
            importReport.addRecordImportExceptions(recordErrorMap);
            checkExceptions(recordErrorMap, format);
            Map<String, RRSException> metadataErrorMap;
            metadataErrorMap = deleteArtifacts(importContext);
            importReport.addMetadataImportExceptions(metadataErrorMap);
            // Only the record error map is checked here, so errors collected from deleteArtifacts
            // are added to the report but never turn into an error-report exception on their own.
            checkExceptions(recordErrorMap, format);
        } catch (InvalidCsvException e1) {
            // CSV and spreadsheet parse errors are turned into bad-request errors so the caller
            // gets a client error instead of a server failure.
            throw RRSException.newBadRequestException(e1.getMessage());
        } catch (InvalidXlsException e2) {
            throw RRSException.newBadRequestException(e2.getMessage());
        }
        return true;
    }

    /**
     * Throws on the first record error whose message does not contain "locked resource";
     * locked-resource errors are tolerated and the import carries on. A null format is treated as
     * CSV, and a format other than csv, xls or xlsx throws nothing.
     */
    private void checkExceptions(Map<Integer, RRSException> recordErrorMap, String format) throws Exception {
        for (RRSException currentException : recordErrorMap.values()) {
            if (!currentException.getMessage().contains("locked resource")) { //$NON-NLS-1$
                if ((format == null) || format.equals("csv")) {
                    throw new CsvImportErrorReportException();
                } else if (format.equals("xls") || format.equals("xlsx")) {
                    throw new XlsImportErrorReportException();
                }
            }
        }
    }

    /**
     * Thrown only to end the import early once record errors are in the report; execute catches it
     * so the errors go into the report sent back to the user and do not fail the request.
     */
    static class CsvImportErrorReportException extends Exception {

        private static final long serialVersionUID = -2517934456083662216L;

    }

    static class XlsImportErrorReportException extends Exception {

        private static final long serialVersionUID = 7566415845996879115L;

    }

    protected void removeTemporaryFiles(ImportContext importContext) {
        try {
            StorageParams params = getContext().getStorageParams();
            IStorageService storageService = (IStorageService) Activator.getInstance().getService(IStorageService.class);
            storageService.deleteResource(params.setURI(importContext.getImportedDataSetLocation()));
        }catch (Exception e) {
            log.error("Error removing CSV/spreadsheet file", e); //$NON-NLS-1$
        }

    }


    /**
     * Adds the created artifacts and modules to the folder of the import context.
     * 
     * @return The http response code for the add.
     */
    private int addArtifactsToFolder(ImportContext importContext) throws Exception {
        List<String> createdArtifacts = importReport.getCreatedArtifacts();
        List<String> createdModules = importReport.getCreatedModules();

        // Sized to hold both lists: the artifact entries come first, then the module entries, with
        // c running on across both loops.
        String[] folderIds = new String[createdArtifacts.size() + createdModules.size()];
        int c = 0;
        String artifactUrl;
        for (Iterator<String> iterator = createdArtifacts.iterator(); iterator.hasNext();) {
            artifactUrl = iterator.next();
            // following construct is valid only while art id and artId from folder location are same
            folderIds[c] = "../resources/" + artifactUrl.substring(artifactUrl.lastIndexOf('/') + 1); //$NON-NLS-1$
            c++;
        }
        for (Iterator<String> iterator = createdModules.iterator(); iterator.hasNext();) {
            artifactUrl = iterator.next();
            // following construct is valid only while art id and artId from folder location are same
            folderIds[c] = "../resources/" + artifactUrl.substring(artifactUrl.lastIndexOf('/') + 1); //$NON-NLS-1$
            c++;
        }
        ProjectContext projectContext = new ProjectContext(getRestParams().getProjectContext());
        final String frontingUrl = ((IConfig) Activator.getInstance().getService(IConfig.class)).getRDMFrontSideURL(); // The fronting side address. 
        IBookmarkService bookmarkService = (IBookmarkService) Activator.getInstance().getService(IBookmarkService.class);
        List<IServiceRequest> requests = Lists.newArrayList();
        for (Iterator<String> iterator = createdArtifacts.iterator(); iterator.hasNext();) {
            artifactUrl = iterator.next();
            // Artifacts get only a bookmark UPDATE for the target folder, sent in one bulk call.
            String resourceUrl = frontingUrl + "/resources/" + artifactUrl.substring(artifactUrl.lastIndexOf('/') + 1); //$NON-NLS-1$
            BookmarkParams bookmarkParams = newBookMarkParams(importContext, projectContext);
            bookmarkParams.setResourceURL(resourceUrl);
            IServiceRequest serviceRequest = IBookmarkService.UPDATE.create(bookmarkParams);
            requests.add(serviceRequest);
        }
        CoreServices.bulk(context.getStorageParams(), requests, true, true);
        // The list is cleared so the module bulk call does not send the artifact requests a second
        // time.
        requests.clear();

        for (Iterator<String> iterator = createdModules.iterator(); iterator.hasNext();) {
            artifactUrl = iterator.next();
            String resourceUrl = frontingUrl + "/resources/" + artifactUrl.substring(artifactUrl.lastIndexOf('/') + 1); //$NON-NLS-1$
            BookmarkParams bookmarkParams = newBookMarkParams(importContext, projectContext);
            bookmarkParams.setResourceURL(resourceUrl);
            // Modules also have their parent updated directly before the bulk update, which the
            // artifact loop does not do.
            bookmarkService.updateParent(bookmarkParams);
            IServiceRequest serviceRequest = IBookmarkService.UPDATE.create(bookmarkParams);
            requests.add(serviceRequest);

        }
        CoreServices.bulk(context.getStorageParams(), requests, true, true);

        // Always returns 200 when no exception was thrown, so the check in execute only fails if
        // this code changes.
        return 200;
    }

    private BookmarkParams newBookMarkParams(ImportContext importContext, ProjectContext projectContext) {
        // Each call copies the request parameters into a new BookmarkParams, so setting the
        // resource URL on one request does not change the others.
        BookmarkParams bookmarkParams = (BookmarkParams) getContext().getParams().copy(new BookmarkParams());
        bookmarkParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
        bookmarkParams.setProjectContext(projectContext.getOwningContextUrl());
        bookmarkParams.setParentFolder(((FormatImportContext) importContext.getFormatContext()).getFolderLocationUrl());
        return bookmarkParams;
    }
}
