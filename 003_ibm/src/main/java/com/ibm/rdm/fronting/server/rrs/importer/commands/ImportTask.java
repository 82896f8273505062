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
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.IImporterHelper;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.csv.FormatColumnMap;
import com.ibm.rdm.fronting.server.rrs.importer.utils.ImportExportUtils;
import com.ibm.rdm.fronting.server.services.requirements.IAttributeDenormalizerHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.users.IJazzUsers;
import java.util.ArrayList;
import org.eclipse.osgi.util.NLS;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.common.tag.Tags;
import com.ibm.rdm.fronting.server.common.util.CreatedBindingResource;
import com.ibm.rdm.fronting.server.common.util.CreatedResource;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.rrs.importer.IStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvModuleBindingUpdateStrategy;
import com.ibm.rdm.fronting.server.rrs.importer.xls.XlsStreamParser;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdatePlanner;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateStrategy;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleUpdater;
import com.ibm.rdm.fronting.server.services.tags.internal.TagServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import java.io.ByteArrayInputStream;
import java.util.Collection;
import org.eclipse.core.runtime.NullProgressMonitor;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.artifacts.isrs.AbstractDeleteModuleJAF;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinksFromDeletedReqDeleted;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.spi.EmptyResponsePassthruServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.DefaultChangeSetListener;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;
import java.math.BigInteger;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.UriUtil;
import java.util.Set;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeType;
import com.ibm.rdm.fronting.server.common.requirements.Attribute.Type;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleCreator;
import com.ibm.rdm.fronting.server.services.tags.internal.ArtifactTagger;
import com.ibm.rdm.fronting.server.util.Formatter;
import java.util.StringTokenizer;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.rdm.fronting.server.common.util.CreatedModule;
import java.util.UUID;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import java.text.ParseException;
import java.util.Date;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.rrs.importer.linkbyattribute.internal.processor.ImportLinkCreator;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementCommandHelper;
import com.ibm.rdm.fronting.server.util.Config;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Task that imports requirement artifacts from CSV or spreadsheet data.
 */
public class ImportTask extends TransformationTaskBase {

    private static final Log log = LogFactory.getLog(ImportTask.class);
    public static final String STATUS_START_MESSAGE = "Requirement creation task started."; //$NON-NLS-1$    
    public static final String STATUS_DONE_MESSAGE = "Requirement creation task completed."; //$NON-NLS-1$    
    /**
     * Batch size for SPARQL lookups: identifier and URI lists are split with Lists.partition into
     * groups of this many, so 1,203 identifiers make three queries of 500, 500 and 203.
     */
    private static final int QUERY_SIZE = 500;
    /**
     * Relative path prefix to the types service, built from its fronting name.
     */
    protected static final String TYPES_RELATIVE_STORAGE = "../" + RRCConstants.Service.Types.getFrontingName() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * New bindings created during this import, keyed by binding ID, or by the negative row-number
     * ID given to a row without one; isNew and parent lookups both read it, so membership here is
     * what marks a binding as new.
     */
    private final Map<String, Binding> preparedBindings = new HashMap<String, Binding>();
    /**
     * Tag URIs waiting for a binding to be created, keyed by the binding's placeholder URL; they
     * are matched against CreatedBindingResource.getPlaceholder once the module or module binding
     * has been written.
     */
    private final Map<String, List<String>> bindingTags = new HashMap<String, List<String>>();
    /**
     * Module structure bindings keyed by module URL, filled when a module is first loaded, so the
     * parent-binding comparison in buildArtifactFromRecord can reuse them instead of loading the
     * structure again.
     */
    private final Map<String, Binding> moduleStructureCache = new HashMap<String, Binding>();
    /**
     * Maps each created or updated artifact or binding URL to the row it came from; execute hands
     * it to processLinks after the import so that link columns can be resolved, then clears it.
     */
    private final Map<String, IRecord> artifactURIRecordMap = new HashMap<String, IRecord>();
    /**
     * Modules loaded for binding updates, keyed by URL; their bindings are written back after all
     * rows are read, unless modules were prepared from the file in this run.
     */
    private final Map<String, Module> updatedModules = new HashMap<String, Module>();
    /**
     * Project tags, loaded only when the file has a Tags column; tag names in cells are matched
     * against their titles by getTagUri.
     */
    List<Tag> allProjectTags = null;
    /**
     * IDs listed in the exported-IDs metadata but absent from the file. findDeletedRecordIds
     * creates the list and importArtifacts clears it and sets it to null when it ends, so it is
     * only valid between those two calls.
     */
    List<String> deletedIds = null;
    /**
     * Bound identifier to binding URL for the bindings of missing rows found in updated modules;
     * importArtifacts fills it, and deleteArtifacts and createLink read it afterwards.
     */
    Map<String, String> deletedBindings = Maps.newHashMap();
    /**
     * Collects created, updated, unchanged and deleted items and per-row errors; created fresh in
     * execute for every run.
     */
    private ImportFormatReport importReport;
    private final IModuleStorage storage;


    /**
     * Created in execute; supplies the folder process area and the per-type create and update
     * checks.
     */
    private ImportPermissions importPermissions;

    /**
     * Patterns tried in order by getUTCDate and getStandardDate, each with lenient parsing off;
     * the first pattern that parses the value wins, so the order decides which reading a value
     * gets.
     */
    public static final String[] DATE_FORMATS = {
        "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss'Z'", 
        "EEE, dd MMM yyyy HH:mm:ss z", "EEEE, dd-MMM-yy HH:mm:ss z", "MMM dd, yyyy hh:mm:ss aa zzz", "yyyy-MM-dd'T'HH:mm:ss", 
        "EEE MMM d HH:mm:ss yyyy", "yyyy-MM-dd", "hh:mm:ss aa zzz", "HH:mm:ss", "dd/MM/yyyy", "dd-MMM-yy"
    };    
    /**
     * Styles from longest to shortest; getDateTime tries every date and time pairing of them,
     * sixteen in all, while getDate and getTime try each one on its own.
     */
    public static final int[] FormatStyles = { DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT };
    /**
     * Locale string to a fixed numeric date pattern, tried before anything else by
     * getStandardDate; the text 03/04/2020 reads as March 4 with the US entry and as April 3 with
     * the UK entry.
     */
    public static final Map<String, String> ISO_LOCALE_DATE_PATTERN_MAP;
    /**
     * Set in execute from the format context; decides whether throwFormatException raises a CSV or
     * a spreadsheet exception and whether CSV sanitising is undone on cell values.
     */
    private boolean isCsv;
    /**
     * Resolves link target IDs to URLs for restricted link types in retrieveLinksUriToCreate.
     */
    private final LinkedResourceInfoRetriever retrieverInfo;
    static {
        ISO_LOCALE_DATE_PATTERN_MAP = new HashMap<String, String>();
        ISO_LOCALE_DATE_PATTERN_MAP.put(Locale.US.toString(), "MM/dd/yyyy"); //$NON-NLS-1$
        ISO_LOCALE_DATE_PATTERN_MAP.put(Locale.UK.toString(), "dd/MM/yyyy"); //$NON-NLS-1$
    }
    /**
     * Uses a module storage created from the same context; the two-argument constructor lets a
     * caller supply its own storage.
     */
    public ImportTask(InternalHttpExecutionContext context) {

        this(context, ModuleStorage.create(context));
    }

    public ImportTask(InternalHttpExecutionContext context, IModuleStorage moduleStorage) {

        super(context);
        this.storage = moduleStorage;
        retrieverInfo = new LinkedResourceInfoRetriever(context);
    }

    /**
     * No checks run before execute.
     */
    @Override
    protected void validate() throws Exception {

    }
    
    /**
     * One converted cell value: a resource URI or a typed or plain Jena literal; each constructor
     * fills exactly one of the two.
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
        
        /**
         * Any value without a literal counts as a resource, so a value built with a null URI still
         * reports true.
         */
        boolean isResource() {
            if (literalValue == null) {
                return true;
            } else {
                return false;
            }
        }
    }



    /**
     * Reads the ImportContext stored on the task context, sets the per-run state (format flag,
     * permissions, report) and imports. The report exceptions thrown by checkExceptions are caught
     * here; their errors already sit in importReport, and catching them lets the folder step run
     * and the finally block delete the uploaded file whatever happens.
     */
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
                // Links are processed only after all rows are imported, because a link target may
                // be a row created in the same file; an empty map means nothing was imported and
                // no link work is done.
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
                // Folder imports bookmark their created artifacts and modules into the target
                // folder; any code other than 200 becomes a bad request.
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
    
    /**
     * Runs innerFormatImport inside a ChangeSetExecutor and makes sure a mapping change set exists
     * for it. Without a vvc.mapping.changeset header on the request, one is created, put on the
     * request, committed after success and rolled back on any failure; a change set supplied by
     * the caller is left to the caller. The header is removed afterwards only when this method
     * added it.
     */
    public void formatImport(final ImportContext importContext) throws Exception {
        IChangeSetExecutor executor = new ChangeSetExecutor(getContext());
        IMappingService mappingService = (IMappingService) Activator.getInstance().getService(IMappingService.class);
        MappingParameters mappingParams = (MappingParameters) context.getRestParams().init(new MappingParameters());
        Header[] mappings = context.getRequest().getHeaders("vvc.mapping.changeset"); //$NON-NLS-1$
        boolean createdMappingCS = false;
        if (mappings == null || mappings.length == 0) {
            String vvcChangeSet = mappingService.createMappingChangeSet(mappingParams);
            mappingParams.setMappingChangeSet(vvcChangeSet);
            context.getRequest().setHeader("vvc.mapping.changeset", vvcChangeSet); //$NON-NLS-1$
            createdMappingCS = true;
        }
        try {
            executor.execute(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return innerFormatImport(importContext);
                }
            }); 
            if (createdMappingCS)
                mappingService.commit(mappingParams);
        } catch (Exception e) {
            if (createdMappingCS)
                mappingService.rollbackMappings(mappingParams);
            throw e;
        } finally {
            if (createdMappingCS) {
                context.getRequest().removeHeaders("vvc.mapping.changeset"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Order matters here: findDeletedRecordIds must run before importArtifacts, which reads
     * deletedIds and then discards it, and deleteArtifacts must run after it because it relies on
     * the binding URLs and report entries importArtifacts produced. Row errors reach the report
     * before checkExceptions can stop the run, so they are kept even when a report exception is
     * thrown. Format parse failures that escape become bad-request errors.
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
            checkExceptions(recordErrorMap, format);
        } catch (InvalidCsvException e1) {
            throw RRSException.newBadRequestException(e1.getMessage());
        } catch (InvalidXlsException e2) {
            throw RRSException.newBadRequestException(e2.getMessage());
        }
        return true;
    }

    /**
     * Throws a report exception on the first error whose message does not mention a locked
     * resource; locked-resource errors alone let the import go on. A null format counts as csv,
     * xls and xlsx give the spreadsheet variant, and any other format throws nothing. Example:
     * errors on row 3 (locked resource) and row 5 (type not found) in a csv import end in
     * CsvImportErrorReportException because of row 5.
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
     * Marker thrown after row errors of a CSV import were recorded; execute catches it so the
     * report can still go back to the user.
     */
    static class CsvImportErrorReportException extends Exception {

        private static final long serialVersionUID = -2517934456083662216L;

    }

    /**
     * Spreadsheet counterpart of the CSV marker, thrown for xls and xlsx imports and caught in
     * execute in the same way.
     */
    static class XlsImportErrorReportException extends Exception {

        private static final long serialVersionUID = 7566415845996879115L;

    }

    /**
     * Deletes the stored upload at the imported data set location; a failure is only logged so it
     * never replaces the outcome of the import.
     */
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
        // Artifacts are bookmarked in one bulk call; modules follow in a second bulk call. Each
        // resource is addressed by the last path segment of its URL under the front-side
        // /resources path, so a created URL ending in /TX42 becomes the front-side URL followed by
        // /resources/TX42.
        for (Iterator<String> iterator = createdArtifacts.iterator(); iterator.hasNext();) {
            artifactUrl = iterator.next();
            String resourceUrl = frontingUrl + "/resources/" + artifactUrl.substring(artifactUrl.lastIndexOf('/') + 1); //$NON-NLS-1$
            BookmarkParams bookmarkParams = newBookMarkParams(importContext, projectContext);
            bookmarkParams.setResourceURL(resourceUrl);
            IServiceRequest serviceRequest = IBookmarkService.UPDATE.create(bookmarkParams);
            requests.add(serviceRequest);
        }
        CoreServices.bulk(context.getStorageParams(), requests, true, true);
        requests.clear();

        for (Iterator<String> iterator = createdModules.iterator(); iterator.hasNext();) {
            artifactUrl = iterator.next();
            String resourceUrl = frontingUrl + "/resources/" + artifactUrl.substring(artifactUrl.lastIndexOf('/') + 1); //$NON-NLS-1$
            BookmarkParams bookmarkParams = newBookMarkParams(importContext, projectContext);
            bookmarkParams.setResourceURL(resourceUrl);
            // For a module the parent folder is set directly through updateParent before its bulk
            // UPDATE request is queued.
            bookmarkService.updateParent(bookmarkParams);
            IServiceRequest serviceRequest = IBookmarkService.UPDATE.create(bookmarkParams);
            requests.add(serviceRequest);

        }
        CoreServices.bulk(context.getStorageParams(), requests, true, true);

        return 200;
    }

    /**
     * Copies the task parameters and sets RDF/XML content, the owning project context and the
     * target folder as parent; every call returns a new object, so the resource URL set by one
     * caller does not carry over to the next request.
     */
    private BookmarkParams newBookMarkParams(ImportContext importContext, ProjectContext projectContext) {
        BookmarkParams bookmarkParams = (BookmarkParams) getContext().getParams().copy(new BookmarkParams());
        bookmarkParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
        bookmarkParams.setProjectContext(projectContext.getOwningContextUrl());
        bookmarkParams.setParentFolder(((FormatImportContext) importContext.getFormatContext()).getFolderLocationUrl());
        return bookmarkParams;
    }

	/**
	 * Builds an RDF model for a new requirement from one row and wraps it in an artifact CREATE
	 * request; nothing is stored here. The type column selects the object type and its attribute
	 * definitions; the type, Primary Text and Name columns are handled specially and every other
	 * column is converted by its attribute type. Attribute definitions no column covered then
	 * receive their default values, and the model is denormalised before the request is made.
	 * Format problems throw through throwFormatException and importArtifacts records them against
	 * the row.
	 */
	private IServiceRequest createRequirement(ImportContext importContext, IRecord record, FormatColumnMap columnMap,
															   IProjectTypeSystem projectTypeSystem,
															   Map<RRMType.WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap,
															   AttributeType artifactsFormatResource,
															   IJazzUsers jazzUsers
	) throws Exception
	{
		FormatImportContext formatImportContext = (FormatImportContext)importContext.getFormatContext();
		String folderProcessArea = importPermissions.getFolderProcessArea(formatImportContext);

		CharSet charset = CharSet.createCanonical(formatImportContext.getCharset());
		Model model = RRMModel.initialiseRRMModel();

		// The artifact is the resource with the empty URI in this model; the process area and
		// every attribute value hang off it.
		Resource rrcSchemaResource = model.createResource("", RRMType.Artifact);
		rrcSchemaResource.addProperty(RRMOperation.processArea, rrcSchemaResource.getModel().createResource(folderProcessArea));

		IField typeField = record.getField(columnMap.getFieldIndex("Artifact Type"));
		// The type title is looked up trimmed first and then exactly as written, so a type whose
		// title really has surrounding spaces is still found.
		String typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset).trim(), false);
		if(typeUrl==null){
			// don't trim the string and try again
			typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset), false);
			if(typeUrl==null){
				throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found, typeField.getValue(charset)));
			}
		}
		Resource typeResource = makeResource(rrcSchemaResource.getModel(), typeUrl);
		rrcSchemaResource.addProperty(RRMType.ofType, typeResource);

		List<String> attributeDefinitions = new ArrayList<String>();
		List<String> systemAttributeDefinitions = new ArrayList<String>();
		// attributeDefinitions shrinks as columns consume definitions; whatever remains after the
		// row loop receives default values.
		getAttributeDefinitions(projectTypeSystem, typeUrl, attributeDefinitions, systemAttributeDefinitions);

		int count = 0;
		String titleValue = "No Title";
		for(IField field : record){
			// A row with more cells than the header has no column to map the extra cell to, so it
			// is rejected.
			if(formatImportContext.getHeaderRecord().size() == count){
				throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).More_Records_Than_Header, typeField.getValue(charset)));
			}

			if(count == columnMap.getFieldIndex("Artifact Type")){

				String artifactFormat = getDefaultFormat(projectTypeSystem, typeUrl);
				// Only types whose default format is text can be created here; a module type row
				// that reaches this method is refused.
				if("text".equals(artifactFormat.toLowerCase(Locale.ROOT))==false){
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Artifact_Format_Not_Permitted, artifactFormat));
				}
				// The format value is the artifact-formats type URL with the default format name
				// appended after a #.
				Resource artifactFormatRelativeResource = makeResource(rrcSchemaResource.getModel(), artifactsFormatResource.getUrl() + "#" + artifactFormat);

				rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel().createResource()
						.addProperty(RDF.value, artifactFormatRelativeResource)
						.addProperty(RRMType.hasAttrDef, wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.ArtifactFormat)));
			}
			else if(count == columnMap.getFieldIndex("Primary Text")){

				Map<String, String> idMapFromContext = new HashMap<String, String>();
				Map<String, String> idMapFromContext_image = new HashMap<String, String>();
				Map<String, String> idMapFromDB = new HashMap<String, String>();

				String text = field.getValue(charset);

				// CSV cells were sanitised when they were written; restoreSanitizedContent undoes
				// that before IDs and URIs are scanned.
				if (isCsv)
				{
					text = CsvStreamParser.restoreSanitizedContent(text);
				}
				// Links and embedded images in the text carry ids; the ids are looked up across
				// projects and the text rewritten so that each entry points at the matching stored
				// URI.
				idMapFromContext = ImportExportUtils.getIdUriMapFromContext(text);
				idMapFromContext_image = ImportExportUtils.getIdUriMapFromContextForImage(text);

				//Store the ids from context into an arraylist for querying Database in batches.
				List<String> IdlistfromContext = new ArrayList<String>(idMapFromContext.keySet());
				idMapFromDB = queryAcrossProjectsById(IdlistfromContext);

				//Find out the id of Images from the wrappedResourceMap and find corresponding uri in db 
				//and replace the uri with old uri of image accordingly in idMapFromDB;
				if (idMapFromContext_image.size() > 0)
					idMapFromDB = replaceWrappedResourcesUrl(idMapFromDB, idMapFromContext_image);

				//Find ids and uris from RM import format of primaryText and replace them with ids and uris of the records that are already imported.
				text = validateIdsUrisForLinksandImages(text, idMapFromDB);


				//Now replace the id uri specified in the Primary Text section with ids and uris of the records that are already imported.
				field.setValue(text);
				// The rewritten text is written back to the field first, so getRmXhtmlValue
				// converts the corrected text; the literal is created as well-formed XML.
				String rmXhtmlContent = field.getRmXhtmlValue(charset);

				rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel()
						.createResource()
						.addProperty(RDF.value, rrcSchemaResource.getModel().createLiteral(rmXhtmlContent, true))
						.addProperty(RRMType.hasAttrDef, wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.PrimaryText)));
				// Without a Name column, or while no Name value has been seen, the title is set
				// empty here; a Name column later in the row can still replace it.
				if(columnMap.getFieldIndex("Name")==-1 || ("No Title").equals(titleValue))
				{
					titleValue = "";                	
				}


			}
			else if(count == columnMap.getFieldIndex("Name")){

				String value = field.getValue(charset);

				if (isCsv)
				{
					value = CsvStreamParser.restoreSanitizedContent(value);				
				}
				// A blank name leaves the current title as it is.
				if(value!=null && !("").equals(value.trim())){
					titleValue = value;	
				}
			}
			else{

				AttributeValue[] values = null;
				boolean unknownAttribute = false;
				boolean systemAttribute = false;
				boolean ignoreAttribute = false;

				// The header field carries the attribute definition URL for this column; a null
				// URL marks a column that maps to nothing, and it is skipped.
				String attrDefUrl = formatImportContext.getHeaderRecord().getField(count).getUrl();
				if(attrDefUrl==null){
					unknownAttribute = true;
				}else if(attributeDefinitions.contains(attrDefUrl) || systemAttributeDefinitions.contains(attrDefUrl)){

					RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition =
							projectTypeSystem.getWellKnownAttributeDefinition(attrDefUrl);
					boolean artifactFormat = (wellKnownAttributeDefinition != null) &&
											 (RRMType.WellKnownAttributeDefinition.ArtifactFormat == wellKnownAttributeDefinition);
					// ArtifactFormat is special
					systemAttribute = projectTypeSystem.isSystemAttribute(attrDefUrl) || artifactFormat;
					if(!systemAttribute){

						// Removing the definition marks it as supplied by a column, so the
						// defaults pass after the loop adds no second value for it.
						attributeDefinitions.remove(attrDefUrl);

						IField headerField = formatImportContext.getHeaderRecord().getField(count);

						if(headerField.getModel()!=null){
							Model attributeDefinitionModel = formatImportContext.getHeaderRecord().getField(count).getModel();
							String attributeDefinitionModelUrl = formatImportContext.getHeaderRecord().getField(count).getUrl();
							boolean isMultiValued = ((IImporterHelper)Activator.getInstance().getService(IImporterHelper.class)).isMultiValued(attributeDefinitionModel);
							Statement mandatoryStatement = getMandatory(attributeDefinitionModel);
							// Mandatory is false when the definition has no mandatory statement.
							boolean mandatory = mandatoryStatement != null ? mandatoryStatement.getObject().asLiteral().getBoolean() : false;
							List<Statement> defaultValueStatements = getDefaultValues(attributeDefinitionModel);
							// Locate the attribute definition resource that carries the range;
							// only the first one is used
							ResIterator resIterator = attributeDefinitionModel.listResourcesWithProperty(RRMType.range);
							Resource attributeDefinition = resIterator.next();
							Statement range = attributeDefinition.getProperty(RRMType.range);
							Resource rangeResource = range.getResource();

							// The range type picks the converter: enumerations go to
							// handleCustomAttributeType, every other type to
							// handleWellKnownAttributeType by its value type. With no known type
							// or value type, values stays null and the column is dropped below.
							AttributeType attributeType = projectTypeSystem.getAttributeType(rangeResource.getURI());

							if(attributeType!=null && attributeType.getValueType() != null) {

								if (! attributeType.isEnumeration())
								{
									RRMType.WellKnownAttributeType wellKnownAttributeType = RRMType.WellKnownAttributeType.findWellKnownAttributeType(attributeType.getValueType());

									values = handleWellKnownAttributeType( attributeDefinitionModelUrl, wellKnownAttributeType, isMultiValued
											, importContext, field, charset, defaultValueStatements, jazzUsers, mandatory)
															 ;
								}
								else
								{
									values = handleCustomAttributeType(attributeType, field, charset, defaultValueStatements,
																	   isMultiValued, importContext, projectTypeSystem, attrDefUrl, jazzUsers, mandatory);
								}

							}

							// A null result always drops the column; a single null value is
							// dropped only for an optional attribute, while for a mandatory one it
							// reaches the loop below and raises Type_Not_Found.
							if(values==null || (values.length==1 && (values[0]==null) && !mandatory))
								ignoreAttribute = true;
						}
					}
				}else{
					// Definitions that belong neither to this type nor to the system attributes
					// are skipped without an error.
					ignoreAttribute = true;
				}

				if(!systemAttribute && !unknownAttribute && !ignoreAttribute){

					for(AttributeValue value : values){
						if(value==null){
							throwFormatException(isCsv, ((ImportServiceMessages)RRSNLS.getNLS(ImportServiceMessages.class)).Type_Not_Found);
						}

						RDFNode valueNode;
						// Literals are checked against their datatype first, so text such as abc
						// in an integer column fails the row here.
						if(!value.isResource()) {
							evaluateTypeVsValue(value.literalValue);
							valueNode = value.literalValue;
						}
						else{
							valueNode = model.createResource(value.resourceValue);
						}
						rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel().createResource()
								.addProperty(RDF.value, valueNode)
								.addProperty(RRMType.hasAttrDef, rrcSchemaResource.getModel().createResource(attrDefUrl)));
					}
				}
			}
			count++;
		}

		// The title is always written: the Name value, the empty text set by Primary Text, or No
		// Title when neither column set anything.
		rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel()
				.createResource()
				.addProperty(RDF.value, rrcSchemaResource.getModel().createTypedLiteral(titleValue, XSDDatatype.XSDstring))
				.addProperty(RRMType.hasAttrDef, wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.Title)));

		// Apply default values of the attribute definitions not set by the record
		for(String attrDefUrl : attributeDefinitions){

			// Defaults come from each definition's own model; definitions the type system cannot
			// resolve, or that have no model, are skipped.
			Resource attrDef = projectTypeSystem.getTypeResource(attrDefUrl);
			if(attrDef == null)
				continue;

			Model def = attrDef.getModel();				
			
			if(def == null)
				continue;

			List<Statement> defaultValueStatements = getDefaultValues(def);

			for(Statement defaultValueStatement : defaultValueStatements){

				// Three shapes of default are handled: a literal, a blank node whose rdf:value
				// holds the value, and a named resource such as an enumeration entry.
				if(defaultValueStatement.getObject().isLiteral()){
					String defaultValue = defaultValueStatement.getObject().asLiteral().getString();
					
					if(defaultValue != null && !("").equals(defaultValue)){

						RDFDatatype rdfDataType = defaultValueStatement.getObject().asLiteral().getDatatype();
						Literal defaultValueNode = null;

						// A default without a datatype becomes a plain literal; otherwise its
						// datatype is kept.
						if(rdfDataType==null){
							defaultValueNode = model.createLiteral(defaultValue);
						}else{
							defaultValueNode = model.createTypedLiteral(defaultValue, rdfDataType);
						}
						if(defaultValueNode==null)
							continue;

						// fails when the value does not match its datatype
						evaluateTypeVsValue(defaultValueNode);
						rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel()
								.createResource()
								.addProperty(RDF.value, defaultValueNode)
								.addProperty(RRMType.hasAttrDef, rrcSchemaResource.getModel().createResource(attrDefUrl)));
					}

				}else if(defaultValueStatement.getObject().isResource()){
					
					String defaultValue = defaultValueStatement.getObject().asResource().getURI();
					Resource defaultValueNode = null;

					// A default with no URI is a blank node; its rdf:value statement gives the
					// actual value.
					if(defaultValue==null){
						
						Resource objectResource = defaultValueStatement.getObject().asResource();
						Statement valueStatement = objectResource.getProperty(RDF.value);

						if(valueStatement.getObject().isLiteral()){
							Statement rangeStatement = attrDef.getProperty(RRMType.range);

							AttributeType attrType = null;
							if(rangeStatement != null){
								Resource range = rangeStatement.getResource();
								attrType = projectTypeSystem.getAttributeType(range.getURI());
							}

							// A blank-node literal default is added only when
							// validateInitialValues accepts it for the range type.
							if(validateInitialValues(attrType, defaultValueStatement.getObject())){ 
									Literal lit = valueStatement.getObject().asLiteral();
									evaluateTypeVsValue(lit);
									rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel()
											.createResource()
											.addProperty(RDF.value, lit)
											.addProperty(RRMType.hasAttrDef, rrcSchemaResource.getModel().createResource(attrDefUrl)));
								}
							}else if(valueStatement.getObject().isResource()){
								defaultValueNode = valueStatement.getObject().asResource();
								defaultValue = valueStatement.getObject().asResource().getURI();
								rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel()
										.createResource()
										.addProperty(RDF.value, defaultValueNode)
										.addProperty(RRMType.hasAttrDef, rrcSchemaResource.getModel().createResource(attrDefUrl)));
							}
						}
					else{
						
						// A named resource default, such as an enumeration entry URL, is used as
						// the value directly.
						defaultValueNode = defaultValueStatement.getObject().asResource();
						rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel()
								.createResource()
								.addProperty(RDF.value, defaultValueNode)
								.addProperty(RRMType.hasAttrDef, rrcSchemaResource.getModel().createResource(attrDefUrl)));
					}
				}
			}
		}

		// Fewer cells than header columns means a short row; this is checked after the loop
		// because count is only known then.
		if(formatImportContext.getHeaderRecord().size() > count){
			throwFormatException(isCsv, ((ImportServiceMessages)RRSNLS.getNLS(ImportServiceMessages.class)).Less_Records_Than_Header);
		}

		((IAttributeDenormalizerHelper)Activator.getInstance().getService(IAttributeDenormalizerHelper.class)).denormalize(getContext().getProjectContext(), getContext().getConfiguration(), model, false);
		// A null concept URI makes createServiceRequest build a CREATE request in the active
		// change set.
		IServiceRequest request = createServiceRequest( getContext(), getContext().getActiveChangeSet(), model, null );
		
		return request;
	}

	/**
	 * Collects the attribute definitions and the system attribute definitions of the object type.
	 * 
	 * @param projectTypeSystem
	 * @param typeUrl
	 * @param attributeDefinitions
	 * @param systemAttributeDefinitions
	 */
	private void getAttributeDefinitions(IProjectTypeSystem projectTypeSystem, String typeUrl, List<String> attributeDefinitions, List<String> systemAttributeDefinitions) {
		ObjectType objectType = projectTypeSystem.getObjectType(typeUrl);

		List<String> attributes = objectType.getHasAttributes();

		attributeDefinitions.addAll(attributes);

		List<String> systemAttributes = objectType.getHasSystemAttributes();
        
		systemAttributeDefinitions.addAll(systemAttributes);
	}

	/**
	 * Returns the type's default format name, or the empty text when the type or its default
	 * format is missing, so callers can lowercase the result without a null check.
	 */
	private String getDefaultFormat(IProjectTypeSystem projectTypeSystem, String typeUrl) {
		String artifactFormat = "";

		ObjectType objectType = projectTypeSystem.getObjectType(typeUrl);

		if (objectType != null) {
			String defaultFormat = objectType.getDefaultFormat();
			if (defaultFormat != null) {
				artifactFormat = defaultFormat;
			}
		}
		return artifactFormat;
	}

	/**
	 * Always throws: a CSV import gets InvalidCsvException and any other an InvalidXlsException.
	 * importArtifacts turns them into row errors, and innerFormatImport turns those that escape
	 * into bad requests. Callers rely on nothing after a call being reached when a lookup returned
	 * null.
	 */
	public void throwFormatException(boolean isCsv, String message){
		if(isCsv){
			throw new InvalidCsvException(message, new IllegalStateException());
		}else{
			throw new InvalidXlsException(message, new IllegalStateException());
		}
	}

	/**
	 * Accepts a default value unless the range type rules it out: an enumeration resource must
	 * equal one of the list item URLs, and when both bounds are set a literal's int must lie
	 * between them inclusive. Example: bounds 1 and 5 accept 5 and reject 7. Anything else, a
	 * missing type included, is accepted.
	 */
	private static boolean validateInitialValues(AttributeType attrType, RDFNode defaultValueNode) {

		if(attrType != null){

			if(attrType.isEnumeration()){
				if(defaultValueNode.isResource()){
					Resource defValResource = defaultValueNode.asResource();
					List<ListItem> enumItems = attrType.getListItems();

					for(ListItem enumItem : enumItems){
						if(enumItem.getUrl().equals(defValResource.getURI()))
							return true;
					}					
					return false;
				}
			}else if(attrType.getMaxValue() != null && attrType.getMinValue() != null){
				int max = Integer.parseInt(attrType.getMaxValue());
				int min = Integer.parseInt(attrType.getMinValue());
				if(defaultValueNode.isLiteral()){
					Literal l = defaultValueNode.asLiteral();
					int value = l.getInt();
					if(value <= max && value >= min)
						return true;					
					return false;					
				}
			}

		}
		return true;
	}

	/**
	 * Reads the literal through the Jena getter for its datatype URI, and those getters throw when
	 * the text does not fit the type, so callers use this as a check; some also use the returned
	 * text. Unlisted datatypes fall back to the plain string.
	 */
	private String evaluateTypeVsValue(Literal literal) throws Exception{
		if(ImportExportUtils.RMImportDataTypes.FLOAT.getValue().equals(literal.getDatatypeURI())){
			literal.getFloat(); 
			return String.valueOf(literal.getFloat());
		}
		else if(ImportExportUtils.RMImportDataTypes.DOUBLE.getValue().equals(literal.getDatatypeURI())){
			return String.valueOf(literal.getDouble()); 
		}
		else if(ImportExportUtils.RMImportDataTypes.SHORT.getValue().equals(literal.getDatatypeURI())){
			return String.valueOf(literal.getShort()); 
		}
		else if(ImportExportUtils.RMImportDataTypes.INT.getValue().equals(literal.getDatatypeURI())){
			return String.valueOf(literal.getInt()); 
		}
		else if(ImportExportUtils.RMImportDataTypes.LONG.getValue().equals(literal.getDatatypeURI())){
			return String.valueOf(literal.getLong()); 
		}
		else if(ImportExportUtils.RMImportDataTypes.BOOLEAN.getValue().equals(literal.getDatatypeURI())){
			return String.valueOf(literal.getBoolean()); 
		}
		return String.valueOf(literal.getString()); 
	}

	/**
	 * Builds, but does not run, an artifact service request carrying the model as RDF/XML in the
	 * given change set. A null concept URI means CREATE; any other value gives an UPDATE addressed
	 * to that URI.
	 */
	private IServiceRequest createServiceRequest( InternalHttpExecutionContext context, ChangeSet set, Model model, String conceptUri ) {
		ArtifactParams params = (ArtifactParams)context.getStorageParams().copy( new ArtifactParams() );
		params.setModel( model );
		params.setChangeSet( set );
		params.setContentType( HttpContentTypes.RdfXml.getMimeType() );
		
		if( conceptUri == null ) { // this is create
			return IArtifactService.CREATE.create( params );
		}
else { // this is update
			params.setURI( conceptUri );
			params.setConceptUri( conceptUri );
			return IArtifactService.UPDATE.create( params );
		}
	}

	/**
	 * Keeps requests and their rows in two lists at matching positions, so the n-th bulk response
	 * can be traced back to the n-th row for the report, links and tags.
	 */
	private class ServiceRequestRecordList {

		private final List<IRecord> records = new ArrayList<IRecord>();
		private final List<IServiceRequest> serviceRequests = new ArrayList<IServiceRequest>();

		ServiceRequestRecordList() {}

		public void addRequest(IRecord record, IServiceRequest serviceRequest) {
			records.add(record);
			serviceRequests.add(serviceRequest);
		}

		public List<IRecord> getRecords() {
			return records;
		}

		public List<IServiceRequest> getServiceRequests() {
			return serviceRequests;
		}

		public int size() {
			return records.size();
		}
	}

	/**
	 * Pairs a binding with its row number so positioning errors can be filed under that row. It
	 * does not override equals, so each instance is its own map key and two rows naming the same
	 * binding stay separate entries.
	 */
	private class BindingRow {
		private final int rowCount;
		private final Binding binding;

		public BindingRow(int rowCount, Binding binding) {
			this.rowCount = rowCount;
			this.binding = binding;
		}

		public int getRowCount() {
			return rowCount;
		}

		public Binding getBinding() {
			return binding;
		}
	}

	/**
	 * Reads every data row and sends it down one of four paths: a new module (folder import,
	 * module type), a new or matched binding (module import, or rows after a module prepared from
	 * the file), or a plain artifact to create or update (folder import). The first pass only
	 * prepares and collects. Afterwards bindings are positioned, artifacts are created or updated
	 * singly or in one bulk call, matched bindings are updated, module bindings are written and
	 * prepared modules are created. Failures are collected by row number and returned rather than
	 * thrown.
	 */
	private Map<Integer, RRSException> importArtifacts(ImportContext importContext) throws Exception {
		FormatImportContext formatImportContext = (FormatImportContext) importContext.getFormatContext();

		IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);
		// When set, artifact requests are queued and sent in one bulk call after the loop;
		// otherwise each runs as soon as it is built.
		boolean bulkImport = config.getUseBulkModeForArtifactCSVImport();

		FormatColumnMap fc = new FormatColumnMap(formatImportContext, getContext());

		// getting all the tags associated with the project area so that we don't have to query
		// service each time to get the list of tags

		if (fc.getFieldIndex("Tags") > -1) {

			// All project tags are fetched once here so that tag names in cells map to tag URIs
			// without a service call per row.
			String tagsUrl = ((IConfig) Activator.getInstance().getService(IConfig.class)).getRDMFrontSideURL() + "/"
					+ RRCConstants.Service.Tags.getFrontingName();

			String serialized = null;
			try {
				serialized = TagServiceUtil.doGetAllTags(tagsUrl, getContext());
			} catch (Exception ex) {
				logger.error(ex);
			}

			if (serialized != null) {
				Tags allTags = TagUtil.deserializeTags(new ByteArrayInputStream(serialized
						.getBytes(CharSet.Utf8.toString())));
				if (allTags != null) {
					allProjectTags = allTags.getTag();
				}
			}
		}

		Map<Integer, RRSException> recordErrorMap = new HashMap<Integer, RRSException>();

		String projectContext = getContext().getProjectContext();
		IProjectTypeSystemProvider projectTypeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance()
				.getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem projectTypeSystem = projectTypeSystemProvider.getProjectTypesystem(projectContext,
				getContext().getConfiguration());
		IJazzUsers jazzUsers = (IJazzUsers) Activator.getInstance().getService(IJazzUsers.class);

		Map<RRMType.WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap = new HashMap<RRMType.WellKnownAttributeDefinition, Resource>();
		// Every well-known attribute definition is resolved once into a shared model and handed to
		// the per-row builders.
		Model model = RRMModel.initialiseRRMModel();
		for (RRMType.WellKnownAttributeDefinition wellAttributeDefinition : RRMType.WellKnownAttributeDefinition.values()) {
			String typeAbsoluteResource = (projectTypeSystem.getWellKnownAttributeDefinition(wellAttributeDefinition))
					.getUrl();
			Resource typeResource = makeResource(model, typeAbsoluteResource);
			wellKnownAttributeDefinitionMap.put(wellAttributeDefinition, typeResource);
		}
		AttributeType dateTimeResource = projectTypeSystem
				.getWellKnownAttributeType(RRMType.WellKnownAttributeType.DateTime);
		AttributeType artifactsFormatResource = projectTypeSystem
				.getWellKnownAttributeType(RRMType.WellKnownAttributeType.ArtifactFormats);

		List<IRecord> bulkArtifactsToUpdate = Lists.newArrayList();
		List<String> artifactIdentifiers = Lists.newArrayList();
		// Linked maps keep file order, which positionBindings depends on when it places new
		// bindings relative to existing ones.
		Map<IRecord, Binding> bulkBindingsToUpdate = Maps.newLinkedHashMap();
		Map<BindingRow, Binding> bindingsToPosition = Maps.newLinkedHashMap();

		int rowCount = 0;

		try {
			IStreamParser parser = formatImportContext.getFormatStreamParser();
			IRecord record = parser.nextRecord();
			boolean xlsFile = false;

			// For spreadsheets the first record returned is discarded and processing starts with
			// the second.
			if (parser instanceof XlsStreamParser) {
				record = parser.nextRecord();
				xlsFile = true;
			}

			// Numbers the keys of modules that have no ID: null0, null1 and so on.
			int moduleNullIdCount = 0;
			Module module = null;
			Map<String, Module> modules = new HashMap<String, Module>();
			Map<String, Binding> structures = new HashMap<String, Binding>();
			// A folder location wins over a module URL; a module import applies only when no
			// folder is given.
			boolean importingIntoFolder = formatImportContext.getFolderLocationUrl() != null;
			boolean importingIntoModule = !importingIntoFolder && formatImportContext.getModuleUrl() != null;
			// Set once a module row has been prepared; from then on every later row is treated as
			// a binding of a prepared module.
			boolean modulesPreparedDuringImport = false;

			ServiceRequestRecordList requests = new ServiceRequestRecordList();

			// The loop ends at the end of the stream or, for spreadsheets, at the first metadata
			// record.
			while (record != null && (!xlsFile || !((XlsStreamParser.Record) record).isMetaData())) {
				if (record.isEmpty()) {
					// Ignore blank lines in the file
					record = parser.nextRecord();
					continue;
				}
				// rowCount counts only non-blank rows and is the key for this row's errors, so row
				// numbers in the report skip blank lines.
				rowCount++;
				record.setRowCount(rowCount);
				try {
					if (importingIntoFolder) {
						/*
						 * Check user is authorized to create and update types of concepts being imported.
						 */
						String typeURI = getArtifactType(formatImportContext, record, fc.getFieldIndex("Artifact Type"), projectTypeSystem);
						importPermissions.checkPermissions  (typeURI); 
					}
					// A module row in a folder import is prepared as a new module when matched
					// rows are not being updated, or when unmatched rows may be created and no
					// artifact with its numeric ID exists; otherwise the row falls through to the
					// paths below.
					if (isModuleArtifact(formatImportContext, record, fc.getFieldIndex("Artifact Type"), projectTypeSystem)
							&& importingIntoFolder) {
						String moduleId = getIdentifierFromRecord(record, fc.getFieldIndex("ID"));
						boolean create = !formatImportContext.getUpdateMatched();
						boolean createWhenNotFound = formatImportContext.getCreateUnmatched();
						if (moduleId != null) {
							createWhenNotFound = createWhenNotFound
									&& !doesArtifactExist(moduleId, wellKnownAttributeDefinitionMap);
						}
						if (create || createWhenNotFound) {
							log.debug("Creating new module");
							module = prepareModule(importContext, record, fc, projectTypeSystem,
									wellKnownAttributeDefinitionMap, dateTimeResource, artifactsFormatResource,
									jazzUsers);
							if (moduleId != null) {
								modules.put(moduleId, module);
							} else {
								// Modules without an ID get synthetic keys so several of them can
								// sit in the map together.
								modules.put("null" + (moduleNullIdCount++), module);
							}
							modulesPreparedDuringImport = true;
							// prepareModule consumes the whole row, so the loop advances here and
							// skips the common nextRecord at the end.
							record = formatImportContext.getFormatStreamParser().nextRecord();
							continue;
						}
					}
					// Import file is for binding update.
					if (importingIntoModule || modulesPreparedDuringImport) {
						// First binding row of a module import: the module is loaded once, its
						// structure is made to point back at it, and the full structure becomes
						// its root. The structure is cached by structure URL for later rows and by
						// module URL for parent comparisons.
						if (null == module) {
							module = storage.getModule(formatImportContext.getModuleUrl(), false, false, false);

							if (null == module.getStructure().getModule()) {
								module.getStructure().setModule(module.getUrl());
							}
							Binding moduleStructure = module.getStructure();
							String moduleStructureUrl = moduleStructure.getUrl();
							moduleStructure = structures.get(moduleStructureUrl);
							if (moduleStructure == null) {
								moduleStructure = storage.getModuleBinding(moduleStructureUrl, false, true, false);
								structures.put(moduleStructureUrl, moduleStructure);
								moduleStructureCache.put(module.getUrl(), moduleStructure);
							}
							if (moduleStructure == null) {
								throw RRSException
										.newJFS500Exception("Error getting module structure: " + moduleStructureUrl);
							}
							module.setRoot(moduleStructure);
							updatedModules.put(module.getUrl(), module);
						}

						// Rows of a folder import with a module column go to the prepared module
						// whose key matches that value; module imports always use the current
						// module.
						Module targetModuleForBinding = getTargetModule(importingIntoModule, fc, record, module,
								modules, isCsv);
						
						Binding existingBinding = null;
						Binding newParentBinding = null;
						// fetch existing binding object if updateMatches attribute is on
						if (!modulesPreparedDuringImport && formatImportContext.getUpdateMatched()) {
							String identifier = getIdentifierFromRecord(record, fc.getFieldIndex("ID"));
							if (identifier != null && fc.getFieldIndex("parentBinding") > -1) {
								IField parentBindingId = record.getField(fc.getFieldIndex("parentBinding"));

								Binding moduleStructure  = structures.get(module.getStructure().getUrl());
								String parentIdentifier = null;

								// When some rows are being deleted, the parent named in the row is
								// replaced by its nearest ancestor that is not being deleted, or
								// by null when that ancestor is the module root.
								if (deletedIds.size() > 0) {
									parentIdentifier = getParentIdentifier(module, parentBindingId.getValue());
								} else {
									parentIdentifier = parentBindingId.getValue();
								}

								// An empty parent, or one that is just two quote characters, puts
								// the binding directly under the module root.
								if (parentIdentifier == null || "\"\"".equals(parentIdentifier.trim())
										|| "".equals(parentIdentifier.trim())) {
									newParentBinding = module.getRoot();

								} else {
									// The parent is looked up among existing bindings first and
									// then among bindings created earlier in this file.
									newParentBinding = moduleStructure.findByBoundIdentifier(parentIdentifier);
									if (newParentBinding == null) {
										newParentBinding = preparedBindings.get(parentIdentifier);
									}
								}
								existingBinding = module.getRoot().findByBoundIdentifier(identifier);
							}
						}

						if (existingBinding == null) {
							// With no match a new binding is built when creating is allowed:
							// update-matched off, or create-unmatched on.
							if (!formatImportContext.getUpdateMatched() || formatImportContext.getCreateUnmatched()) {
								Map<String, Binding> prepared = createBinding(importContext,
										targetModuleForBinding, record, fc, projectTypeSystem,
										wellKnownAttributeDefinitionMap, dateTimeResource, artifactsFormatResource,
										jazzUsers);

								// createBinding returns a one-entry map keyed by the parent
								// identifier from the row, which may be null.
								String parentIdentifier = prepared.keySet().iterator().next();

								Binding parentBinding = null;

								Binding newBinding= prepared.get(parentIdentifier);

								// Tags cannot be applied yet because the binding only has a
								// placeholder URL, so they are remembered under it.
								if (fc.getFieldIndex("Tags") > -1) {
									rememberResourceTags(record, fc.getFieldIndex("Tags"),
											newBinding.getUrl());
								}

								// Parent resolution order: empty means the root, then bindings
								// prepared in this file, then the existing tree, and finally the
								// root when nothing matches.
								if (parentIdentifier == null || "\"\"".equals(parentIdentifier)
										|| "".equals(parentIdentifier)) {
									parentBinding = targetModuleForBinding.getRoot();
								} else {
									parentBinding = preparedBindings.get(parentIdentifier);
									if (parentBinding == null) {
										parentBinding = targetModuleForBinding.getRoot().findByBoundIdentifier(
												parentIdentifier);
									}
									if (parentBinding == null) {
										parentBinding = targetModuleForBinding.getRoot();
									}
								}

								// New bindings get a book order one past the last binding in
								// document order, found by descending into the last child; an
								// empty module starts at 1. Example: root children A(1) and B(2),
								// where B holds B1(3) and B2(4), give 5.
								List<Binding> bindingList = targetModuleForBinding.getRoot().getChildren();
								int bookOrder = 1;
								if (bindingList != null && !bindingList.isEmpty()) {
									bookOrder = calculateBookOrder(bindingList) + 1;
								}
								newBinding.setBookOrder(bookOrder);

								// Depth is one below the parent, so 3 under a parent at depth 2,
								// and 1 when the row names no parent or the parent has no depth.
								int depth = 1;
								if (parentIdentifier != null && !parentIdentifier.isEmpty() && parentBinding != null
										&& parentBinding.getDepth() != null) {
									depth = parentBinding.getDepth() + 1;
								}
								newBinding.setDepth(depth);

								// Placement waits for positionBindings so that new rows can be set
								// relative to existing bindings further down the file.
								bindingsToPosition.put(new BindingRow(record.getRowCount(), newBinding), parentBinding);

								// A row without an ID gets its negated row number, so row 7
								// becomes -7 and can still be keyed in preparedBindings.
								if (newBinding.getId() == null) {
									newBinding.setId(String.valueOf(record.getRowCount() * -1));
								}

								if (newBinding != null) {
									artifactURIRecordMap.put(newBinding.getUrl(), record);
								}

								// Registering the binding marks it as new for isNew and lets later
								// rows name it as their parent.
								preparedBindings.put(newBinding.getId(), newBinding);
							}
						} else {
							// Matched binding: its content update waits until the bound artifacts
							// are fetched in bulk, and its position may change with the row's
							// parent.
							bulkBindingsToUpdate.put(record, existingBinding);
							artifactURIRecordMap.put(existingBinding.getUrl(), record);

							bindingsToPosition.put(new BindingRow(record.getRowCount(), existingBinding),
									newParentBinding);

						}
					} else
					if (!importingIntoFolder) {
						// A row that belongs neither to a folder nor to a module has nowhere to
						// go, and the error names both missing parameters.
						throw RRSException.newBadRequestException(NLS.bind(
								((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Required_Parameter_Missing,
								"folderLocationUrl", "moduleUrl"));
					} else
					// Import file is for artifact creation
					if (formatImportContext.getUpdateMatched()) {
						// In update mode each numeric ID may occur once; a repeat fails only that
						// row, and the first occurrence is still imported.
						String identifier = getIdentifierFromRecord(record, fc.getFieldIndex("ID"));
						if (identifier != null) {
							if (artifactIdentifiers.contains(identifier)) {
								// Duplicated ID.This record will not be added in the
								// list to be imported.
								throw new RRSException(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).DuplicateID);
							} else {
								artifactIdentifiers.add(identifier);
							}
						}
						bulkArtifactsToUpdate.add(record);
					} else {
						bulkArtifactsToUpdate.add(record);
					}
				} catch (RRSException e) {
					// Row errors are kept and the loop moves on to the next row; other exceptions
					// are wrapped with the Unexpected_Exception message first.
					log.debug(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
							e.getMessage()), e);
					recordErrorMap.put(record.getRowCount(), e);
				} catch (Exception e) {
					log.error(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
							e.getMessage()), e);
					recordErrorMap.put(
							record.getRowCount(),
							new RRSException(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
									e.getMessage()), e));
				}
				// Every path except the module one advances the stream here, failed rows included.
				record = formatImportContext.getFormatStreamParser().nextRecord();
			} // end while loop for artifacts

			// Positioning errors join the row errors under the same row numbers.
			recordErrorMap.putAll(positionBindings(formatImportContext, module, bindingsToPosition));
			// Read through all of the cached records and convert them to either create or
			// update artifact service requests. In bulk mode they are written to the service
			// request record list, which is later used to make the bulk call to the service api.
			Map<String, Artifact> identifierToArtifactMap = findExistingRequirements(artifactIdentifiers);
			for (IRecord artifactRecord : bulkArtifactsToUpdate) {
				try {

					Artifact existingArtifact = null;
					// Without an ID column every row is treated as a new artifact.
					if (fc.getFieldIndex("ID") > -1) {
						IField csvId = artifactRecord.getField(fc.getFieldIndex("ID"));
						String identifier = csvId.getValue().trim();
						existingArtifact = identifierToArtifactMap.get(identifier);
					}

					// Create an individual service request
					IServiceRequest serviceRequest = createOrUpdateRequirement(importContext, formatImportContext,
							artifactRecord, existingArtifact, fc, projectTypeSystem, wellKnownAttributeDefinitionMap,
							artifactsFormatResource, jazzUsers);

					// if we were able to create the service request we either add it to the list
					// or execute it right away
					if (serviceRequest != null) {
						// In bulk mode requests and rows are queued in matching order; otherwise
						// the request runs now and its result is recorded at once.
						if (bulkImport) {
							requests.addRequest(artifactRecord, serviceRequest);
						} else {
							IServiceResponse response = serviceRequest.execute();
							String artifactUrl = response.getServerPathURI();
							artifactURIRecordMap.put(artifactUrl, artifactRecord);

							// The report category follows the request type: UPDATE reports the
							// concept URI, INTERNAL counts as an unchanged artifact, anything else
							// as a creation.
							if ("UPDATE".equals(serviceRequest.getRequestType().toString())) {
								String concept = ((CoreParams) serviceRequest.getParameters().copy(new CoreParams()))
										.getConceptUri();

								importReport.addUpdatedArtifact(concept);
							} else if ("INTERNAL".equals(serviceRequest.getRequestType().toString())) {
								importReport.addUnchangedArtifact(artifactUrl);
							} else {
								importReport.addCreatedArtifact(artifactUrl);
							}

							if (fc.getFieldIndex("Tags") > -1) {
								tagNewResource(artifactRecord, fc.getFieldIndex("Tags"),
										artifactUrl);
							}
						}
					}
				} catch (RRSException e) {
					log.debug(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
							e.getMessage()), e);
					recordErrorMap.put(artifactRecord.getRowCount(), e);
				} catch (Exception e) {
					log.error(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
							e.getMessage()), e);
					recordErrorMap.put(
							artifactRecord.getRowCount(),
							new RRSException(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
									e.getMessage()), e));
				}
			}
			// Bound artifacts of matched bindings are fetched in one bulk call and keyed by
			// concept URI.
			Map<String, Artifact> boundArtifacts = getBoundArtifacts(bulkBindingsToUpdate);
			for (IRecord bindingRecord : bulkBindingsToUpdate.keySet()) {
				Binding existingBinding = bulkBindingsToUpdate.get(bindingRecord);
				String boundArtifactURI = existingBinding.getBoundArtifact();
				Artifact existingBoundArtifact = boundArtifacts.get(boundArtifactURI);
				try {
					// updateBinding changes the binding object in memory; it is stored later
					// through the module binding update.
					boolean changed = updateBinding(existingBinding, existingBoundArtifact, importContext,
							bindingRecord, fc, projectTypeSystem, wellKnownAttributeDefinitionMap, dateTimeResource,
							artifactsFormatResource, jazzUsers);

					String id = getIdentifierFromRecord(bindingRecord, fc.getFieldIndex("ID"));
					if (changed) {
						importReport.addUpdatedBinding(id, existingBinding.getUrl());
						logger.debug(String.format("The binding (%s) has changed", existingBinding.getId()));
					} else {
						importReport.addUnchangedBinding(id, existingBinding.getUrl());
					}

					if (fc.getFieldIndex("Tags") > -1) {
						tagNewResource(bindingRecord, fc.getFieldIndex("Tags"), existingBinding.getUrl());
					}
				} catch (RRSException e) {
					log.debug(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
							e.getMessage()), e);
					recordErrorMap.put(bindingRecord.getRowCount(), e);
				} catch (Exception e) {
					log.error(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
							e.getMessage()), e);
					recordErrorMap.put(
							bindingRecord.getRowCount(),
							new RRSException(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
									e.getMessage()), e));
				}
			}

			// If we have found artifacts to be imported in bulk mode search records of the
			// servicerequestrecordlist since it holds all the updates and creates
			// and make a bulk call to the service.
			if (bulkImport && importingIntoFolder && requests.size() > 0) {
				Collection<IServiceExchange> bulk = CoreServices.bulk(context.getStorageParams(),
						requests.getServiceRequests(), true, true);

				IRecord[] recordArr = null;
				if (formatImportContext.getFormatStreamParser() instanceof XlsStreamParser) {
					recordArr = new XlsStreamParser.Record[requests.getRecords().size()];
				} else {
					recordArr = new CsvStreamParser.Record[requests
							.getRecords().size()];
				}
				IRecord[] records = requests.getRecords().toArray(recordArr);
				int index = 0;
				for (IServiceExchange exchange : bulk) {
					try {
						IServiceResponse response = exchange.getResponse();
						if (response != null) {
							String responseUri = response.getServerPathURI();
							String conceptUri = null;
							if ("UPDATE".equals(exchange.getRequest().getRequestType().toString())) {
								conceptUri = ((CoreParams) exchange.getRequest().getParameters()
										.copy(new CoreParams())).getConceptUri();

								importReport.addUpdatedArtifact(conceptUri);
							} else if ("INTERNAL".equals(exchange.getRequest().getRequestType().toString())) {
								importReport.addUnchangedArtifact(responseUri);
								conceptUri = responseUri;
							} else {
								importReport.addCreatedArtifact(responseUri);
								conceptUri = responseUri;
							}

							artifactURIRecordMap.put(conceptUri, records[index]);

							if (fc.getFieldIndex("Tags") != -1) {
								tagNewResource(records[index], fc.getFieldIndex("Tags"), conceptUri);
							}

							// index moves only for exchanges that have a response, keeping the
							// pairing of later responses with their rows.
							index++;
						}
					} catch (RRSException e) {
						log.debug(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
								e.getMessage()), e);
						recordErrorMap.put(records[index].getRowCount(), e);
					} catch (Exception e) {
						log.error(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
								e.getMessage()), e);
						recordErrorMap.put(records[index].getRowCount(), new RRSException(NLS.bind(
								((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
								e.getMessage()), e));
					}
				}
			}
			// Existing modules are written back only when no module was prepared from the file.
			if (!modulesPreparedDuringImport) {
				for (Module m : updatedModules.values()) {
					log.debug("Creating bindings in module");
					// Bindings of missing rows are located in the module tree and their URLs
					// remembered for deleteArtifacts and createLink.
					for (String bindingId : deletedIds) {
						Binding deletedBinding = m.getRoot().findByBoundIdentifier(bindingId);
						if (deletedBinding != null) {
							deletedBindings.put(bindingId, deletedBinding.getUrl());
						}
					}
					// Updater settings: no copy policy, core artifacts created for new bindings,
					// the project as resource context, the Complete strategy and the module's
					// asset folder for new artifacts.
					IModuleUpdater moduleUpdater = ModuleUpdater.create(getContext(), new NullProgressMonitor());
					IModuleUpdater.BindingCreationDetails bindingCreationDetails = new IModuleUpdater.BindingCreationDetails();
					bindingCreationDetails.setCopyPolicy(null);
					bindingCreationDetails.setCreateCoreArtifact(true);
					bindingCreationDetails.setResourceContext(projectContext);
					bindingCreationDetails.setStrategy(IBindingUpdateStrategy.StrategyType.Complete.create());
					bindingCreationDetails.setTargetAssetFolder(m.getAssetFolder());

					// only update the module binding if bindings were changed, deleted or prepared
					Collection<String> changedBindings = importReport.getUpdatedBindings().values();
					// Nothing is written when no binding changed, none is being deleted and none
					// was prepared.
					if ((changedBindings != null && changedBindings.size() > 0) || deletedIds.size() > 0
							|| preparedBindings.size() > 0) {
						IBindingUpdateStrategy updateStrategy = new CsvModuleBindingUpdateStrategy(
								module.getRoot(), bindingCreationDetails, true, changedBindings);

						/*
						 * Correct the parents and book orders of all bindings before the module binding is updated.
						 */

						updateParentBindings(module.getRoot());

						// Placeholder bindings become stored ones here; the result lists every
						// resource that was created.
						IBindingUpdatePlanner.BindingUpdatePlanResult result = moduleUpdater.updateModuleBinding(module.getRoot(),
								projectContext, updateStrategy);

						for (CreatedResource newResource : result.getCreated()) {
							if ((Object) newResource instanceof CreatedBindingResource) {
								CreatedBindingResource newBinding = (CreatedBindingResource) (Object) newResource;
								// Tags remembered under a placeholder are applied now that the
								// stored location is known.
								List<String> tags = bindingTags.get(newBinding.getPlaceholder());
								if (tags != null && tags.size() > 0) {
									tagNewResource(tags, newResource.getLocation());
								}
								importReport.addCreatedBinding(newBinding.getLocation());
							}
						}
					}
				}
			}
			if (importingIntoFolder) {
				// Prepared modules are created only when no row failed at all; a single row error
				// leaves every prepared module uncreated.
				if (recordErrorMap.keySet().size() == 0) {
					for (Module m : modules.values()) {
						createModule(m, importContext);
						module = null;
					}
				}
			}
		} catch (RRSException e) {
			// An RRSException outside the per-row handlers is filed under the last row counted.
			recordErrorMap.put(rowCount, e);
		}
		// deletedIds is released here; later steps work from deletedBindings instead.
		deletedIds.clear();
		deletedIds = null;		
		return recordErrorMap;
	}

	/**
	 * Drops children whose bound identifier is in deletedIds, at every depth, by rebuilding each
	 * child list; with no deleted IDs the tree is left alone. Recursion visits every child, kept
	 * or dropped, and the same root object is returned, changed in place.
	 */
	private Binding updateParentBindings(Binding parentBinding){
		if (deletedIds!=null && deletedIds.size() > 0){
			List<Binding> newChildren = new ArrayList<Binding>();
			for (Binding child: parentBinding.getChildren()){
				String boundId = child.getBoundIdentifier().toString();
				if (!deletedIds.contains(boundId))
					newChildren.add(child);
				if (child.getChildren() !=null)
					updateParentBindings(child);
			}
			parentBinding.setChildren(newChildren);
			return parentBinding;
		} else
			return parentBinding;
	}

	/**
	 * Returns the book order of the last binding in document order: the last child, or, when it
	 * has children, recursively the last of those. Example: A(1) and B(2) with children B1(3) and
	 * B2(4) return 4.
	 */
	private int calculateBookOrder(List<Binding> bindingList){
		int bookOrder = 0;
		Binding lastBinding = bindingList.get(bindingList.size() - 1);
		if (lastBinding!=null && lastBinding.getChildren()!=null && lastBinding.getChildren().size() > 0){
			bookOrder = calculateBookOrder(lastBinding.getChildren());
		} else {
			bookOrder = lastBinding.getBookOrder();
		}
		return bookOrder;
	}

	/**
	 * True when a single-ID lookup finds a stored artifact in the project with this numeric ID.
	 */
	private boolean doesArtifactExist(String moduleId, Map<RRMType.WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap) {
		List<String> moduleIdentifiers = Lists.newArrayList();
		moduleIdentifiers.add(moduleId);
		Map<String, Artifact> artifactMap = findExistingRequirements(moduleIdentifiers);
		Artifact artifact = artifactMap.get(moduleId);
		if (artifact != null) return true;
		return false;
	}

	/**
	 * Runs only with update-matched, delete-missing and metadata all present, and otherwise
	 * returns an empty error map.
	 */
	private Map<String, RRSException> deleteArtifacts(ImportContext importContext){
		FormatImportContext formatImportContext = (FormatImportContext) importContext.getFormatContext();
		Map<String, String> metadata = formatImportContext.getMetadata();
		if (formatImportContext.getUpdateMatched() && formatImportContext.getDeleteMissing() && metadata != null) {
			String exportedIds = metadata.get("Exported Artifact IDs");
			// Exported IDs are separated by a pipe, as in 10|11|12. An ID counts as missing when
			// no updated or unchanged binding reports it; only missing IDs with a binding URL in
			// deletedBindings are handled.
			String[] exportedIDArray = exportedIds.split("\\" + '|');
			// need to find out which ids are missing from the import file
			Map<String, String> updatedBindings = importReport.getUpdatedBindings();
			Map<String, String> unchangedBindings = importReport.getUnchangedBindings();
			List<String> removedBindings = Lists.newArrayList();
			for (String id : exportedIDArray) {
				if (!updatedBindings.containsKey(id) && !unchangedBindings.containsKey(id)) {
					// need to figure out the binding for this id
					String bindingUrl = deletedBindings.get(id);
					if (bindingUrl != null) removedBindings.add(bindingUrl);
				}
			}
			// Only links from these bindings are deleted here; the bindings themselves left the
			// module tree earlier through updateParentBindings.
			return deleteLinksFromBindings(removedBindings);
		}
		return new HashMap<String, RRSException>();
	}

	/**
	 * Finds links starting at the removed bindings with paged SPARQL built by
	 * AbstractDeleteModuleJAF and deletes them in bulk, filing errors under the Exported Artifact
	 * IDs key. A listener on the active change set posts a LinksFromDeletedReqDeleted event after
	 * commit.
	 */
	private Map<String, RRSException> deleteLinksFromBindings(List<String> removedBindings) {
		Map<String, RRSException> recordErrorMap = new HashMap<String, RRSException>();
		//collect links bound to deleted bindings
		List<String> links = new ArrayList<String>();
		int start = 0;
		while (true) {
			if (start >= removedBindings.size()) break;
			// Each pass queries from offset start in the binding list and steps by 500, so 1,200
			// bindings take offsets 0, 500 and 1000.
			String queryString = AbstractDeleteModuleJAF.buildLinksSparql(removedBindings, start);
			QueryParams params = new QueryParams();
			params.setAutoPage(true)
				.setProjectContext("globalProjectContext"); //$NON-NLS-1$
			params.setQuery(queryString);
			params.setPreauthorizedUser();
			IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
			IServiceResponse response = queryService.query(params);
			QueryResults queryResults = (QueryResults)response.getAdapter(QueryResults.class);
			if (queryResults != null) {
				List<Result> results = queryResults.getResults();
				for (Result result : results) {
					String linkUrl = result.getBindingByName("Link").getUri();
					// A link found through several bindings is deleted once.
					if (!links.contains(linkUrl)) { 
						links.add(linkUrl);
					}
				}
			}
			start += 500;
		}
		
		if (!links.isEmpty()) {
			//delete outgoing links from those bindings
			ArrayList<IServiceRequest> bulkDelete = new ArrayList<IServiceRequest>(Math.min(512, links.size()));
			for (String linkUri : links) {
				StorageParams storageParams = (StorageParams) getContext().getStorageParams().init(new StorageParams());
				storageParams.setURI(linkUri);
				storageParams.setChangeSet(getContext().getActiveChangeSet());
				bulkDelete.add(IStorageService.DELETE.create(storageParams));
				if (bulkDelete.size() >= 512) {
					CoreServices.bulk(context.getStorageParams(), bulkDelete, false);
					bulkDelete.clear();
				}
			}
			if (!bulkDelete.isEmpty()) {
				Collection<IServiceExchange> bulk = CoreServices.bulk(context.getStorageParams(), bulkDelete, true, true);
				for(IServiceExchange is : bulk) {
					try {
						IServiceResponse response = is.getResponse();
						if (response != null) {
							String responseUri = response.getServerPathURI();
							importReport.addDeletedBinding(responseUri);
						}
					} catch (GoneException e) {
						//already deleted, that's ok
					} catch (RRSException e) {
						log.debug(NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Unexpected_Exception, e.getMessage()), e);
						recordErrorMap.put("Exported Artifact IDs", e);
					} catch (Exception e) {
						log.error(NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Unexpected_Exception, e.getMessage()), e);
						recordErrorMap.put("Exported Artifact IDs", new RRSException(NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Unexpected_Exception, e.getMessage()), e));
					}
				}
			}
		}
		if (!links.isEmpty()) {
			final LinksFromDeletedReqDeleted linksDeletedEvent = new LinksFromDeletedReqDeleted(
					getContext().getStorageParams().getProjectContext(), getContext()
					.getStorageParams().getConfigurationUri(), links);
			ChangeSet changeSet = getContext().getActiveChangeSet();
			// The event is posted only after the change set commits, so an import that is rolled
			// back sends nothing.
			changeSet.addListener(new DefaultChangeSetListener(){

				@Override
				public void postCommit(StorageParams commitParams,
						IServiceResponse commitResponse) {
					RRSEventDispatcher eventDispatcher = (RRSEventDispatcher) Activator.getInstance().getService(RRSEventDispatcher.class);
					eventDispatcher.postEvent(linksDeletedEvent);
				}
				
			});
		}

		return recordErrorMap;
	}

	/**
	 * Places new and moved bindings among their siblings in file order. lastExistingBinding tracks
	 * the latest placed binding under an existing parent; new bindings seen before any such
	 * binding wait in bindingsToAddBefore and are inserted in front of it when the next row comes,
	 * and later new bindings go right after lastExistingBinding, which then moves to them. Example
	 * with create-unmatched on, rows N1, N2, E1, N3 under one existing parent end as N1, N2, E1,
	 * N3.
	 */
	private Map<Integer, RRSException> positionBindings(FormatImportContext formatImportContext, Module module, Map<BindingRow, Binding> bindingsToPosition) {
		Map<Integer, RRSException> recordErrorMap = new HashMap<Integer, RRSException>();
		Binding lastExistingBinding = null;
		List<BindingRow> bindingsToAddBefore = Lists.newArrayList();
		for (BindingRow bindingRow : bindingsToPosition.keySet()) {
			try {
				Binding binding = bindingRow.getBinding();
				Binding parentBinding = bindingsToPosition.get(bindingRow);
				//handle case where should not use a created binding as it's moved position
				if (!isNew(binding) && lastExistingBinding != null) {
					if (!isNewParent(binding, parentBinding)) {
						Integer currentBookOrder = binding.getBookOrder();
						Integer lastBindingCurrentBookOrder = lastExistingBinding.getBookOrder();
						if (lastBindingCurrentBookOrder != null && !lastBindingCurrentBookOrder.equals(currentBookOrder)) {
							parentBinding.getChildren().remove(binding);
							setChildPosition(formatImportContext, parentBinding, binding, lastExistingBinding, false);
						}
					} else {
						String existingParentBindingUrl = binding.getParentBinding();
						Binding existingParentBinding = module.getRoot().find(existingParentBindingUrl);
						existingParentBinding.getChildren().remove(binding);
						setChildPosition(formatImportContext, parentBinding, binding, lastExistingBinding, false);
						binding.setBookOrder(0);
					}
				}
				// Children of a new parent are simply appended in row order.
				if (isNew(parentBinding)) {
					if (isNew(binding)) setChildPosition(formatImportContext, parentBinding, binding, null, false);
				} else {
					if (lastExistingBinding != null) {
						//clean up any bindings that have not yet been positioned
						for (BindingRow beforeRow : bindingsToAddBefore) {
							try {
								Binding before = beforeRow.getBinding();
								Binding parentBindingBefore = bindingsToPosition.get(beforeRow);
								setChildPosition(formatImportContext, parentBindingBefore, before, lastExistingBinding, true);
							} catch (RRSException e) {
								log.debug(
										NLS.bind(
												RRSNLS.getNLS(
														ImportServiceMessages.class)
												.Unexpected_Exception,
												e.getMessage()),
												e);
								recordErrorMap.put(beforeRow.getRowCount(), e);
							} catch (Exception e) {
								log.error(
										NLS.bind(
												RRSNLS.getNLS(
														ImportServiceMessages.class)
												.Unexpected_Exception,
												e.getMessage()),
												e);
								recordErrorMap.put(beforeRow.getRowCount(),
										new RRSException(
												NLS.bind(
														RRSNLS.getNLS(
																ImportServiceMessages.class)
														.Unexpected_Exception,
														e.getMessage()),
														e));
							}
						}
						//now position existing binding
						bindingsToAddBefore = Lists.newArrayList();
						if (isNew(binding)) setChildPosition(formatImportContext, parentBinding, binding, lastExistingBinding, false);
						lastExistingBinding = binding;
					} else {
						//record this binding if it's new
						if (isNew(binding)) bindingsToAddBefore.add(bindingRow);
						else {
							//special case - if row is first and new parent
							if (bindingRow.getRowCount() == 1 && isNewParent(binding, parentBinding)) setChildPosition(formatImportContext, parentBinding, binding, null, false);
							lastExistingBinding = binding;
						}
					}
				}
			} catch (RRSException e) {
				log.debug(
						NLS.bind(
								RRSNLS.getNLS(
										ImportServiceMessages.class)
								.Unexpected_Exception,
								e.getMessage()),
								e);
				recordErrorMap.put(bindingRow.getRowCount(), e);
			} catch (Exception e) {
				log.error(
						NLS.bind(
								RRSNLS.getNLS(
										ImportServiceMessages.class)
								.Unexpected_Exception,
								e.getMessage()),
								e);
				recordErrorMap.put(bindingRow.getRowCount(),
						new RRSException(
								NLS.bind(
										RRSNLS.getNLS(
												ImportServiceMessages.class)
										.Unexpected_Exception,
										e.getMessage()),
										e));
			}
		}
		//position any remaining new bindings - just add to end
		for (BindingRow beforeRow : bindingsToAddBefore) {
			try {
				// New bindings never followed by an existing one are appended to the end of their
				// parent.
				Binding before = beforeRow.getBinding();
				Binding parentBinding = bindingsToPosition.get(beforeRow);
				parentBinding.addChild(before);
			} catch (RRSException e) {
				log.debug(
						NLS.bind(
								RRSNLS.getNLS(
										ImportServiceMessages.class)
								.Unexpected_Exception,
								e.getMessage()),
								e);
				recordErrorMap.put(beforeRow.getRowCount(), e);
			} catch (Exception e) {
				log.error(
						NLS.bind(
								RRSNLS.getNLS(
										ImportServiceMessages.class)
								.Unexpected_Exception,
								e.getMessage()),
								e);
				recordErrorMap.put(beforeRow.getRowCount(),
						new RRSException(
								NLS.bind(
										RRSNLS.getNLS(
												ImportServiceMessages.class)
										.Unexpected_Exception,
										e.getMessage()),
										e));
			}
		}
		return recordErrorMap;
	}

	/**
	 * New means registered in preparedBindings by ID, which only createBinding results are.
	 */
	private boolean isNew(Binding binding) {
		if (preparedBindings.get(binding.getId()) != null) return true;
		return false;
	}

	/**
	 * True when the target parent's URL differs from the parent URL recorded on the binding; a
	 * binding with no recorded parent always counts as moved.
	 */
	private boolean isNewParent(Binding binding, Binding parentBinding) {
		String existingParentBindingUrl = binding.getParentBinding();
		return !parentBinding.getUrl().equals(existingParentBindingUrl);
	}

	/**
	 * With create-unmatched on, inserts the binding next to lastBinding among the parent's
	 * children: before it when before is true, otherwise right after. Example: children A, B, C
	 * with lastBinding B put the binding at index 1 when before, at index 2 otherwise. When
	 * lastBinding is not a child, before inserts at the front; after inserts at the front when
	 * lastBinding is the parent itself and at the end otherwise. In all other cases the binding is
	 * appended.
	 */
	private void setChildPosition(FormatImportContext formatImportContext, Binding parentBinding, Binding newBinding, Binding lastBinding, boolean before) {
		if (formatImportContext.getCreateUnmatched()) {
			List<Binding> children = parentBinding.getChildren();
			if (children == null || lastBinding == null) {
				parentBinding.addChild(newBinding);
			} else {
				int targetIndex = -1;
				for (int i = 0; i < children.size(); i++) {
					Binding childBinding = children.get(i);
					if (childBinding.getUrl().equals(lastBinding.getUrl())) {
						targetIndex = i;
						break;
					}
				}
				if (before) {
					if (targetIndex < 0) targetIndex = 0;
					children.add(targetIndex, newBinding);
				} else {
					if (targetIndex == -1) {
						//must be first child
						if (parentBinding.getUrl().equals(lastBinding.getUrl())) children.add(0, newBinding);
						else parentBinding.addChild(newBinding);
					}
					else
						 children.add(targetIndex + 1, newBinding);
				}
			}
		} else {
			parentBinding.addChild(newBinding);
		}
	}

	/**
	 * Fetches each matched binding's bound artifact at its current version in one bulk call.
	 * Responses are matched back through the version-to-concept map by their server path, so the
	 * result is keyed by the concept URI the bindings hold.
	 */
	private Map<String, Artifact> getBoundArtifacts(Map<IRecord, Binding> bulkBindingsToUpdate) {
		Map<String,String> versionToConceptMap = Maps.newHashMap();
		List<IServiceRequest> requests = Lists.newArrayList();
		for(Binding existingBinding : bulkBindingsToUpdate.values()) {
			String boundArtifactURI = existingBinding.getBoundArtifact();
			String version = getContext().getVersion(boundArtifactURI);
			versionToConceptMap.put(version, boundArtifactURI);
			StorageParams p = context.getOauthStorageParams().setURI(version).setConfigurationUri(context.getConfiguration());
			IServiceRequest req = IStorageService.RETRIEVE.create(p);
			requests.add(req);
		}
		Collection<IServiceExchange> bulk = CoreServices.bulk(context.getStorageParams(), requests, true, true);
		Map<String, Artifact> boundArtifacts = Maps.newHashMap();
		for(IServiceExchange is : bulk) {
			Model existingModel = (Model) is.getResponse().getAdapter(Model.class);
			Artifact existingBoundArtifact = ImportExportUtils.getArtifact(getContext(), existingModel);
			String version = is.getResponse().getServerPathURI();
			boundArtifacts.put(versionToConceptMap.get(version), existingBoundArtifact);
		}
		return boundArtifacts;
	}

	// returns the numeric value of the record's identifier field, or null if it is absent or not numeric
	private String getIdentifierFromRecord(IRecord record, int identifierFieldIndex) {
		if (identifierFieldIndex > -1) {
			// find the field
			IField csvId = record.getField(identifierFieldIndex);
			if (csvId != null) {
				try {
					// Parsing through long drops spaces and leading zeros, so " 0042 " gives 42,
					// while text with letters, such as TX42, or a number past the long range gives
					// null.
					BigInteger bigInt = BigInteger.valueOf(Long.parseLong(csvId.getValue().trim()));
					return String.valueOf(bigInt);
				} catch (NumberFormatException e) {
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Turns numeric IDs into stored artifacts: one batched query maps ID to URI, then each found
	 * URI, or its version URI when the request names one, is retrieved in a single bulk call. The
	 * ID travels with each request as user data so responses can be matched back. IDs with no
	 * stored artifact are absent from the result, and an empty input returns an empty map without
	 * querying.
	 */
	private Map<String,Artifact> findExistingRequirements(List<String> artifactIdentifiers) {
		//bulk load existing artifacts - use query service first
		if (artifactIdentifiers.size() == 0) return Maps.newHashMap();
		Map<String, String> identifierToUriMap = queryById(artifactIdentifiers);
		VersionRequestUtils versionRequestUtils = new VersionRequestUtils();
		RestParams restParams = context.getRestParams();
		List<IServiceRequest> requests = Lists.newArrayList();
		for (String identifier: artifactIdentifiers) {
			String resourceUri = identifierToUriMap.get(identifier);
			if (resourceUri != null) { 
				String version = resourceUri;
				if (versionRequestUtils.isStorageResourceVersionPresent(restParams, resourceUri)) {
					version = versionRequestUtils.getVersionUri(restParams, resourceUri);
				}
				StorageParams p = context.getOauthStorageParams().setURI(version).setConfigurationUri(context.getConfiguration());
				p.setUserData("identifier", identifier);
				IServiceRequest req = IStorageService.RETRIEVE.create(p);
				requests.add(req);
			}
		}
		Collection<IServiceExchange> bulk = CoreServices.bulk(context.getStorageParams(), requests, true, true);
		Map<String, Artifact> identifierToArtifactMap = Maps.newHashMap();
		for (IServiceExchange is : bulk) {
			Model existingModel = (Model) is.getResponse().getAdapter(Model.class);
			String identifier = (String) is.getRequest().getParameters().getUserData("identifier");
			String uri = identifierToUriMap.get(identifier);
			Artifact existingArtifact = ImportExportUtils.getArtifact(getContext(), existingModel, uri);
			identifierToArtifactMap.put(identifier,existingArtifact);
		}
		return identifierToArtifactMap;
	}

	/**
	 * Returns an update request for a matched artifact, a create request when creating is allowed,
	 * or null when update-matched is on, create-unmatched is off and nothing matched; null gives
	 * the row no request and no report entry.
	 */
	private IServiceRequest createOrUpdateRequirement(ImportContext importContext, FormatImportContext formatImportContext, IRecord record,
			Artifact existingArtifact, FormatColumnMap columnMap, IProjectTypeSystem projectTypeSystem,
			Map<RRMType.WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap, 
			AttributeType artifactsFormatResource, IJazzUsers jazzUsers)
					throws Exception {
		
		IServiceRequest serviceRequest = null;
		if ( existingArtifact != null) {
			serviceRequest = updateRequirement(existingArtifact,importContext,
					record, columnMap,
					projectTypeSystem,
					wellKnownAttributeDefinitionMap,
					jazzUsers);
		} else if (!formatImportContext.getUpdateMatched() || formatImportContext.getCreateUnmatched()) {
			serviceRequest = createRequirement(importContext, record, columnMap, 
					projectTypeSystem,
					wellKnownAttributeDefinitionMap,
					artifactsFormatResource,
					jazzUsers);
		}
		return serviceRequest;
	}

	/**
	 * Merges the row into the existing artifact in memory and returns an UPDATE only if something
	 * changed; otherwise a pass-through request answers with the artifact URI, so the caller still
	 * gets the URL without a storage write.
	 */
	private IServiceRequest updateRequirement(Artifact existingArtifact,
			ImportContext importContext, IRecord record,
			FormatColumnMap columnMap,
			IProjectTypeSystem projectTypeSystem, 
			
			Map<RRMType.WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap, IJazzUsers jazzUsers)
					throws Exception {
		// otherwise we need to build the artifact from the columns
		boolean changed = buildArtifactFromRecord(importContext,
				existingArtifact, null, record, columnMap, 
				projectTypeSystem, 
				
				wellKnownAttributeDefinitionMap, jazzUsers);
		String resourceUri = existingArtifact.getUrl();
		if (changed) {
			return createServiceRequest(getContext(), getContext().getActiveChangeSet(), existingArtifact.getModel(), resourceUri);
		} else {
			RMRestResponse response = new RMRestResponse();
			response.setURI(resourceUri);
			return new EmptyResponsePassthruServiceRequest(response);
		}
	}

	/**
	 * Applies a row's cells to an existing artifact or binding held in memory and returns whether
	 * anything differs. For bindings the bound artifact's format, primary text, title, attributes
	 * and types are copied onto the binding first, so the comparison runs against the bound
	 * content. Each column is then compared: primary text in flattened form, Name directly,
	 * isHeading and parentBinding only for bindings, and the rest as sets of attribute values. The
	 * row's type must already be one of the artifact's types.
	 */
	private boolean buildArtifactFromRecord(final ImportContext importContext, Artifact existingArtifact,
			Artifact existingBoundArtifact,  IRecord record, FormatColumnMap columnMap,
			IProjectTypeSystem projectTypeSystem, Map<RRMType.WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap, IJazzUsers jazzUsers)
			throws Exception {

		FormatImportContext formatImportContext = (FormatImportContext) importContext.getFormatContext();
		boolean changed = false;

		CharSet charset = CharSet.createCanonical(formatImportContext.getCharset());

		Attribute attr = null;
		
		if (existingArtifact instanceof Binding) {
        Binding binding = (Binding)existingArtifact;

            // Update artifactFormat
            String artifactFormatAd = wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.ArtifactFormat)
                .getURI();
            attr = existingBoundArtifact.getAttributeIfExists(artifactFormatAd);
            existingArtifact.setAttrVal(attr);

			// Update primary text
            String primaryTextAd = wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.PrimaryText)
                .getURI();
            attr = existingBoundArtifact.getAttributeIfExists(primaryTextAd);
            if (attr != null) {
                existingArtifact.setAttrVal(attr);
            }

			// Update title
            String titleAd = wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.Title).getURI();
            // A binding with a server-generated title gets an empty title instead of the bound
            // artifact's.
            if(binding.hasServerGeneratedTitle()) {
                existingArtifact.addAttrVal(titleAd, "");
            } else {
                attr = existingBoundArtifact.getAttributeIfExists(titleAd);
                existingArtifact.setAttrVal(attr);
            }

            // Copy the attributes of the bound artifact
            for (Attribute boundArtifactAttr : existingBoundArtifact.getAttrValList()) {
                // Multi-valued attributes are added; single-valued ones are set only where the
                // binding has no value yet.
                if(projectTypeSystem.getAttributeDefinition(boundArtifactAttr.getAttrDef()).isMultiValued()) {
                    binding.addAttrVal(boundArtifactAttr);
                } else {
                    // only set the value if it hasn't already been!
                    if(binding.getAttributeIfExists(boundArtifactAttr.getAttrDef()) == null) {
                        binding.setAttrVal(boundArtifactAttr);
                    }
                }
            }

            // Copy the types of the bound artifact
            for(String type : existingBoundArtifact.getOfTypeList()) {
                existingArtifact.addOfType(type);
            }
		}
		
		// Resolve the type
		IField typeField = record.getField(columnMap.getFieldIndex("Artifact Type"));
        String typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset).trim(), false);

        if (typeUrl == null) {
            typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset), false);
			if (typeUrl == null) {
				throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found, typeField.getValue(charset)));
			}
		}

        // Changing an artifact's type through import is refused.
        if (!existingArtifact.getOfTypeList().contains(typeUrl)) {
            throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Change_Not_Allowed, typeField.getValue(charset)));
		}

		// Get the type attribute definitions from the type system and build up a list
		List<String> attributeDefinitions = new ArrayList<String>();
		List<String> systemAttributeDefinitions = new ArrayList<String>();
		getAttributeDefinitions(projectTypeSystem, typeUrl, attributeDefinitions, systemAttributeDefinitions);

		int count = 0;
		
		for (IField field : record) {
			if (formatImportContext.getHeaderRecord().size() == count) {

				// Need to complain, there are more fields than
				// headers
				throwFormatException(isCsv, RRSNLS.getNLS(ImportServiceMessages.class).More_Records_Than_Header);

			}
			if (count == columnMap.getFieldIndex("Primary Text")) { // primary text
	            String text = field.getValue(charset);
	            if(isCsv) {
        			text  = CsvStreamParser.restoreSanitizedContent(text);
	            }
				Map<String, String> idMapFromContext = new HashMap<String,String>();
				Map<String, String> idMapFromContext_image = new HashMap<String,String>();
				Map<String, String> idMapFromDB = new HashMap<String,String>();

				// Update primary text
				String primaryTextAd = wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.PrimaryText)
						.getURI();
				// Primary text is compared only when the artifact already has one; otherwise the
				// column is ignored.
				attr = existingArtifact.getAttributeIfExists(primaryTextAd);
				if (attr != null) {
					idMapFromContext = ImportExportUtils.getIdUriMapFromContext(text);
					idMapFromContext_image = ImportExportUtils.getIdUriMapFromContextForImage(text);

					List<String> IdlistfromContext = new ArrayList<String>(idMapFromContext.keySet());
					idMapFromDB = queryAcrossProjectsById(IdlistfromContext);
					if(idMapFromContext_image.size() >0){
						idMapFromDB = replaceWrappedResourcesUrl(idMapFromDB, idMapFromContext_image);
					}
					text = validateIdsUrisForLinksandImages(text, idMapFromDB);
					field.setValue(text);

					String importText;
					// CSV text is compared as it is; spreadsheet text is first converted to RM
					// XHTML, formatted for the locale and its link URIs replaced, and one leading
					// CRLF is dropped before the comparison.
					String mimeType = importContext.getExportFormat();
					if (mimeType.equals(HttpContentTypes.TextCsv.getMimeType())){
						importText = text;
					} else {
						importText = ImportExportUtils.convertTextToRmXhtmlForXLS(text);
						importText = ImportExportUtils.formatPrimaryText(importText,importContext.getFormatContext().getLocale());
						importText = ImportExportUtils.replaceLinkUri(importText);
						char[] CRLF = {'\r','\n'};
						if(importText.startsWith(String.valueOf(CRLF))){
							importText =importText.replaceFirst(String.valueOf(CRLF),"");
						}
					}

					// Both sides are compared in flattened form; a difference stores the field's
					// converted XHTML and marks a change.
					String flattened = ImportExportUtils.formatPrimaryText(attr.getAttrValue(),importContext.getFormatContext().getLocale());
					if(!ImportExportUtils.flattenedTextEquals(importText,flattened)){
						String rmXhtmlContent = field.getRmXhtmlValue(charset);
						existingArtifact.setAttrVal(new Attribute(primaryTextAd, rmXhtmlContent));
						changed = true;
					}
					//for XLS
					if(!changed && (!mimeType.equals(HttpContentTypes.TextCsv.getMimeType()))) {
						if(!ImportExportUtils.flattenedTextEquals(importText, flattened)){
							importText = ImportExportUtils.convertTextToRmXhtmlForXLS(text);
							if(!importText.equals(attr.getAttrValue())){
								existingArtifact.setAttrVal(new Attribute(primaryTextAd, importText));
								changed = true;
							}
						}
					}
				}
            } else if (count == columnMap.getFieldIndex("Name")) { // Name
                String title = field.getValue(charset);
                if(isCsv) {
                	title = CsvStreamParser.restoreSanitizedContent(title);
                }
                String titleAd = wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.Title).getURI();
                attr = existingArtifact.getAttributeIfExists(titleAd);
                if (attr != null) {
                    // The title is replaced only when it differs exactly, case and spaces
                    // included; an artifact without a title attribute is left without one.
                    if(!title.equals(attr.getAttrValue())) {
                        existingArtifact.setAttrVal(new Attribute(titleAd, title));
                        changed = true;
                    }
                }
			} else if (count == columnMap.getFieldIndex("isHeading")) { // heading
				if (existingArtifact instanceof Binding) {
						// Any text other than true, ignoring case, reads as false, and a missing
						// heading flag on the binding counts as false.
						Boolean isHeading = new Boolean(field.getValue());
						Binding binding = (Binding)existingArtifact;
						boolean existingValue = binding.isHeading() == null ? false : binding.isHeading();
						boolean newValue = isHeading.booleanValue();
 						if(existingValue != newValue) {
							binding.setHeading(newValue);
							changed = true;
						}
				} 
			} else if (count == columnMap.getFieldIndex("parentBinding")) { // parent binding
                    if (existingArtifact instanceof Binding) {
                        String NewparentBindingValue = field.getValue();
                        Binding binding = (Binding)existingArtifact;
						// An empty parent on a top-level binding (depth 1) needs no check.
						// Otherwise the current parent's bound identifier comes from the cached
						// structure or from loading the module, and a case-insensitive difference
						// from the cell marks a change; the move itself happens in
						// positionBindings.
						if (!(NewparentBindingValue.equals("") && binding.getDepth().intValue() == 1)) {
							String existingParentBindingUrl = binding.getParentBinding();
							String parentBindingID = null;
	
							Binding moduleStructure = moduleStructureCache.get(binding.getModule());
							if (moduleStructure != null) {
								Binding parentBinding = moduleStructure.find(existingParentBindingUrl);
								parentBindingID = parentBinding.getBoundIdentifier() == null ? null : parentBinding.getBoundIdentifier().toString();
					
							} else {
								Module module = storage.getModule(formatImportContext.getModuleUrl(), false, true, false);
								if (module != null) {
									moduleStructure = module.getStructure();
									moduleStructure = storage.getModuleBinding(moduleStructure.getUrl(), false, true,false);
									if (moduleStructure != null) {
										moduleStructureCache.put(module.getUrl(), moduleStructure);
										Binding parentBinding = moduleStructure.find(existingParentBindingUrl);
										parentBindingID = parentBinding.getBoundIdentifier() == null ? null : parentBinding.getBoundIdentifier().toString();
								
									}
								}
							} 
								if (!NewparentBindingValue.equalsIgnoreCase(parentBindingID)) {
									changed = true;
								}
						}	
					} 

					
				} else { //attributes

			AttributeValue[] values = null;
			boolean unknownAttribute = false;

			boolean systemAttribute = false;
			boolean ignoreAttribute = false;

			// Columns are classified as in createRequirement: no URL is unknown, a definition
			// outside the type is ignored, and system attributes and the artifact format are left
			// alone.
			String attrDefUrl = formatImportContext.getHeaderRecord().getField(count).getUrl();
			if (attrDefUrl == null) {
				unknownAttribute = true;
			} else if (!attributeDefinitions.contains(attrDefUrl)
					&& !systemAttributeDefinitions.contains(attrDefUrl)) {
				ignoreAttribute = true;
			} else {

				RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(attrDefUrl);
				
				boolean artifactFormat =
                    wellKnownAttributeDefinition != null && RRMType.WellKnownAttributeDefinition.ArtifactFormat == wellKnownAttributeDefinition ? true : false; 
						
				systemAttribute = projectTypeSystem.isSystemAttribute(attrDefUrl) || artifactFormat;
				if (!systemAttribute) {	
					attributeDefinitions.remove(attrDefUrl);					
											
				IField headerField = formatImportContext.getHeaderRecord().getField(count);
				if (headerField.getModel() != null) {
					Model attributeDefinitionModel = formatImportContext.getHeaderRecord().getField(count).getModel();
					String attributeDefinitionModelUrl = formatImportContext.getHeaderRecord().getField(count).getUrl();
					 boolean isMultiValued = Activator.getInstance().getService(IImporterHelper.class).isMultiValued(attributeDefinitionModel);
					 // mandatory stays false here, so an empty cell never raises a mandatory-value
					 // error during an update.
					 boolean mandatory = false;
					 List<Statement> defaultValueStatements = getDefaultValues(attributeDefinitionModel);
					 ResIterator iterator = attributeDefinitionModel.listResourcesWithProperty(RRMType.range);
                	Resource attributeDefinition = iterator.next();
                    Statement range = attributeDefinition.getProperty(RRMType.range);
                    Resource rangeResource = range.getResource();

					AttributeType  attributeType  = projectTypeSystem.getAttributeType(rangeResource.getURI());
                     if (attributeType == null || attributeType.getValueType() == null){ 
                    	 
                    	 // no value type, nothing to convert
                   		} else if (!attributeType.isEnumeration()) {  
						RRMType.WellKnownAttributeType wellKnownAttributeType = RRMType.WellKnownAttributeType.findWellKnownAttributeType(attributeType.getValueType());
						// An empty cell skips conversion for non-enumeration types and leaves
						// values null.
						if (!field.getValue().isEmpty())
							 values = handleWellKnownAttributeType(attributeDefinitionModelUrl, wellKnownAttributeType,
				                        isMultiValued, importContext, field, charset, defaultValueStatements, jazzUsers, mandatory);
					} else {
						values = handleCustomAttributeType(attributeType, field, charset, defaultValueStatements,
                        isMultiValued, importContext, projectTypeSystem, attrDefUrl, jazzUsers, mandatory);
					}
					// When the cell yields no value and is empty, any existing value is removed
					// and counts as a change; the column is then left out of the set comparison
					// below.
					if ((values == null || (values.length == 1 && values[0] == null)) && !mandatory) {
						if (field.getValue().isEmpty()){
							attr = existingArtifact.getAttributeIfExists(attrDefUrl);
								if (attr != null){						
							existingArtifact.removeAttributeValue(attr.getAttrValue());
							changed = true;
							}
						}
					ignoreAttribute = true;
					}
				}
				}
			}

			if (!systemAttribute && !unknownAttribute && !ignoreAttribute) {	


				// An empty value list removes all existing values of the attribute
				if(values != null && values.length == 0) {
					existingArtifact.removeAllAttributes(attrDefUrl);
					changed = true;
				}
				else {

						// Check the attribute values first
						// if the values are the same just leave them as they are
						Map<String, Boolean> attributeValueMap = new HashMap<String,Boolean>();
						// Add them
						for (AttributeValue value : values) {
						    if(value == null) {
	                            throwFormatException(isCsv, RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found);
	                        }
	                        // New values are gathered as text keys, true for resources and false
	                        // for literals; literal text passes through evaluateTypeVsValue, which
	                        // checks it against its datatype, and empty literal texts are left
	                        // out.
	                        String newValue = null;
	                        if(!value.isResource()) {
	                            newValue = evaluateTypeVsValue(value.literalValue);
        		                if(isCsv) {
        		                	 newValue = CsvStreamParser.restoreSanitizedContent(newValue);
        		                }
	                            if(!newValue.isEmpty()) {
	                                attributeValueMap.put(newValue, false);
	                            }
	                        }
	                        else {
	                            attributeValueMap.put(value.resourceValue, true);
	                        }
			            }

					
					
					// Existing values missing from the new set are removed, the whole attribute
					// for a single-valued definition and one value otherwise; matching values are
					// kept and taken off the pending set, and what remains is added. Example:
					// existing A and B with the cell A,C on a multi-valued attribute remove B,
					// keep A and add C.
					List<Attribute> attrList = existingArtifact.getAttributesIfExist(attrDefUrl);
					if (attrList != null) {
						 Set<String> attributeValues = attributeValueMap.keySet();
						 List<String> currentAttributeValues = new ArrayList<String>();
						for (Attribute attribute : attrList) {
							if (!attributeValues.contains(attribute.getAttrValue())) {

								AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(attrDefUrl);
								if (!attributeDefinition.isMultiValued()) {
									existingArtifact.removeAttribute(attrDefUrl);
								} else {
									existingArtifact.removeAttributeValue(attribute.getAttrValue());
								}
								changed = true;
							} else {
								attributeValueMap.remove(attribute.getAttrValue());
			                    currentAttributeValues.add(attribute.getAttrValue());
							}
						}
						 attributeValues = attributeValueMap.keySet();
						for (String attributeValue  : attributeValues) {
							if (!currentAttributeValues.contains(attributeValue)) {
			                    if (attributeValueMap.get(attributeValue)) {
			                        existingArtifact.addAttrVal(new Attribute(attrDefUrl, attributeValue, Attribute.Type.RESOURCE));
			                    } else {
			                        existingArtifact.addAttrVal(new Attribute(attrDefUrl, attributeValue));
			                    }
			                    changed = true;
							}
						}
					}
					else {
						// With no existing values, every new value is added and marks a change.
						Set<String> attributeValues = attributeValueMap.keySet();
						for (String attributeValue  : attributeValues) {
			                    if (attributeValueMap.get(attributeValue)) {
			                        existingArtifact.addAttrVal(new Attribute(attrDefUrl, attributeValue, Attribute.Type.RESOURCE));
			                    } else {
			                        existingArtifact.addAttrVal(new Attribute(attrDefUrl, attributeValue));
			                    }
				                changed = true;
						}						
					}
				}
			}

		}
			++count;
		}
		
		if (formatImportContext.getHeaderRecord().size() > count) {
			// Need to complain, there are more header values than records
			throwFormatException(isCsv, RRSNLS.getNLS(ImportServiceMessages.class).Less_Records_Than_Header);

		}

        return changed;
    }

        /**
         * Binding updates reuse buildArtifactFromRecord with the bound artifact supplied; the
         * binding object changes in place and only the change flag comes back.
         */
        private boolean updateBinding(Binding existingBinding, Artifact existingBoundArtifact, ImportContext importContext, IRecord record, FormatColumnMap columnMap,
			IProjectTypeSystem projectTypeSystem, Map<RRMType.WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap, AttributeType dateTimeResource, AttributeType artifactsFormatResource, IJazzUsers jazzUsers)
			throws Exception {
		boolean changed = buildArtifactFromRecord(importContext, existingBinding, existingBoundArtifact,  record, columnMap, projectTypeSystem, wellKnownAttributeDefinitionMap, jazzUsers);

		return changed;
	}

	/**
	 * Completes the id-to-URI map for embedded images. An image id already in the map has its
	 * stored URI collected for a second query; otherwise the image's own URI, without its query
	 * string, must be a wrapped resource URI of some artifact, and the id is mapped to it, else
	 * the import fails. The collected URIs are then looked up and must all be found; their
	 * identifier-to-wrapped-URI results are merged in and replace earlier entries.
	 */
	private Map<String,String> replaceWrappedResourcesUrl( Map<String, String> idMapFromDB, Map<String, String> idMapFromContext_image){
		List<String> artifactIdentifiers = new ArrayList<String>();
		String uri = null;
		for(Map.Entry<String, String>entry : idMapFromContext_image.entrySet()){
			if(idMapFromDB.containsKey(entry.getKey())){
				artifactIdentifiers.add(idMapFromDB.get(entry.getKey()));
			}else {
				uri = entry.getValue();
				uri = UriUtil.stripQuery(uri);
				if(queryByWrappedUri(uri)){
					idMapFromDB.put(entry.getKey(),uri);
				} else {
					throw new InvalidCsvException(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_id_Uri_provided, new IllegalStateException());
				}
			}
		}
		Map<String, String> resultMap = new HashMap<String,String>();
		if(artifactIdentifiers.size() > 0){
			resultMap = queryByUri(artifactIdentifiers);
			if(resultMap.size() < artifactIdentifiers.size()){
				throw new InvalidCsvException(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_id_Uri_provided, new IllegalStateException());
			}
			idMapFromDB.putAll(resultMap);
		}
		return idMapFromDB;
	}

	/**
	 * Maps numeric IDs to artifact URIs within the current project in SPARQL batches of
	 * QUERY_SIZE, with each ID written through toSparqlTerm. IDs with no match are missing from
	 * the result, and when several artifacts share an ID the last result wins.
	 */
	private Map<String, String> queryById(List<String> artifactIdentifiers) {

		Map<String, String> identifierToUriMap = Maps.newHashMap();

		List<List<String>> partitions = Lists.partition(artifactIdentifiers, QUERY_SIZE);
		for (List<String> partition : partitions) {
			StringBuilder sparql = new StringBuilder();
			sparql.append(new StringBuilder("PREFIX dc:<").append(DCTerms.getURI()).append("> \n").toString());
			sparql.append("SELECT ?uri ?id \n");
			sparql.append("WHERE {\n");
			sparql.append("VALUES ?id { \n");
			for (String identifier : partition) {
				sparql.append(new StringBuilder(toSparqlTerm(identifier)).append(" ").toString());
			}
			sparql.append("} . \n");
			sparql.append("  ?uri dc:identifier ?id .\n");
			sparql.append("}");

			 QueryParams qp = context.getRestParams().init(new QueryParams());
			 qp.setProjectContext(getContext().getProjectContext());
             QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), context.getRestParams(), qp, null, true, false);
			 List<Result> results = queryResults.getResults();
			for (Result result : results) {
				String uri = result.getUri("uri");
				String id = result.getString("id");
				identifierToUriMap.put(id, uri);
			}
		}

		return identifierToUriMap;
	}

	/**
	 * Renders an identifier as a SPARQL term: all digits stay a bare number, and anything else
	 * becomes a double-quoted string with backslash, both quote kinds, newline, return, tab,
	 * backspace and form feed escaped. Example: 42 gives 42, and ab"c gives "ab\"c". A null
	 * identifier becomes the text null.
	 */
	private static String toSparqlTerm(String identifier) {
		String value = String.valueOf(identifier).trim();
		if (value.matches("\\d+")) {
			return value;
		}
		StringBuilder term = new StringBuilder("\"");
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': term.append("\\\\"); break;
			case '"': term.append("\\\""); break;
			case '\'': term.append("\\'"); break;
			case '\n': term.append("\\n"); break;
			case '\r': term.append("\\r"); break;
			case '\t': term.append("\\t"); break;
			case '\b': term.append("\\b"); break;
			case '\f': term.append("\\f"); break;
			default: term.append(c);
			}
		}
		return term.append('"').toString();
	}

	/**
	 * Checks that a value can be placed in a SPARQL IRI reference without breaking out of it.
	 */
	private static boolean isSafeIri(String iri) {
		if (iri == null) {
			return false;
		}
		for (int i = 0; i < iri.length(); i++) {
			char c = iri.charAt(i);
			// Characters up to and including the space, which covers whitespace and control
			// characters, and the listed delimiters such as angle brackets, quotes, braces and
			// backslash all fail the check.
			if (c <= ' ' || "<>\"{}|^`\\".indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks up the given artifact URIs in the system, in batches of 500.
	 * @param uriList : artifact URIs to look up
	 * @return : map of each found artifact's identifier to its wrapped resource URI
	 */
	private Map<String, String> queryByUri(List<String> uriList) {

		List<List<String>> partitions = Lists.partition(uriList, QUERY_SIZE);
		Map<String, String> uriToIdMap = Maps.newHashMap();
		
		for ( List<String> partition : partitions ) {
			StringBuilder sparql = new StringBuilder();
					
			sparql.append("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>");
			sparql.append("PREFIX dc:<http://purl.org/dc/terms/>");
			sparql.append("SELECT ?id ?title ?uri ?wrappedResourceURI \n");
			sparql.append("WHERE {\n");

			sparql.append("VALUES ?uri { \n");
			for ( String identifier : partition ) {
				// URIs that fail isSafeIri are left out of the query and produce no result, so
				// replaceWrappedResourcesUrl then sees fewer results than URIs.
				if (!isSafeIri(identifier)) {
					continue;
				}
				sparql.append(" <" + identifier + "> ");
			}
			sparql.append("} . \n");
			
			sparql.append("  ?uri dc:identifier ?id.\n" + "?uri dc:title ?title.\n" + "?uri rm:wrappedResourceURI ?wrappedResourceURI.\n"); 

			
			sparql.append("}");
		
			QueryParams qp = context.getRestParams().init(new QueryParams());									
			qp.setProjectContext("globalProjectContext");
			QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), context.getRestParams(), qp, null, true,false);
			List<Result> results = queryResults.getResults();
		
			for ( Result result : results ) {
				String replaceId = result.getString("id");
				String wrappedUri = result.getUri("wrappedResourceURI");
				// Results are keyed by the artifact's identifier, not by the queried URI, and hold
				// its wrapped resource URI.
				uriToIdMap.put(replaceId, wrappedUri);
			}
		}
		return uriToIdMap;
	}

	/**
	 * @param wrappedUri : wrapped resource URI to look up
	 * @return : true if an artifact wrapping this URI exists in the system
	 */
	private boolean queryByWrappedUri(String wrappedUri) {
	
		boolean flag = false;
		// A URI that fails isSafeIri counts as not found and no query is sent.
		if (!isSafeIri(wrappedUri)) {
			return flag;
		}
		StringBuilder sparql = new StringBuilder();
				
		sparql.append("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>");
		sparql.append("PREFIX dc:<http://purl.org/dc/terms/>");
		sparql.append("SELECT ?id ?title ?uri ?wrappedResourceURI \n");
		sparql.append("WHERE {\n");

		sparql.append("VALUES ?wrappedResourceURI { \n");
			sparql.append(" <" + wrappedUri + "> ");
		sparql.append("} . \n");
		
		sparql.append("  ?uri dc:identifier ?id.\n" + "?uri dc:title ?title.\n" + "?uri rm:wrappedResourceURI ?wrappedResourceURI.\n"); 

		
		sparql.append("}");
	
		QueryParams qp = context.getRestParams().init(new QueryParams());									
		qp.setProjectContext("globalProjectContext");
		QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), context.getRestParams(), qp, null, true,false);
		List<Result> results = queryResults.getResults();
	
		for ( Result result : results ) {
				
				wrappedUri = result.getUri("wrappedResourceURI");
				flag = true;
		}
		return flag;
	}

	/**
	 * True when the URI, searched across all projects, names a resource with an identifier and a
	 * title; a null URI or one that fails isSafeIri gives false without a query.
	 */
	private boolean validateUri(String inputuri) {
		
		boolean flag = false;
		if (!isSafeIri(inputuri)) {
			return flag;
		}
		StringBuilder sparql = new StringBuilder();
		
		sparql.append("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>");
		sparql.append("PREFIX dc:<http://purl.org/dc/terms/>");
		sparql.append("SELECT ?id ?title ?uri  \n");
		sparql.append("WHERE {\n");
		
		sparql.append("VALUES ?uri { \n");
		
		sparql.append(" <" + inputuri + "> ");
		
		sparql.append("} . \n");
		
		sparql.append("  ?uri dc:identifier ?id.\n"+"?uri dc:title ?title.\n");
		
		sparql.append("}");
	
		QueryParams qp = context.getRestParams().init(new QueryParams());									
		qp.setProjectContext("globalProjectContext");
		QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), context.getRestParams(), qp, null, true,false);
		List<Result> results = queryResults.getResults();
	
		for ( Result result : results ) {
			
			inputuri = result.getUri("uri");
				
			flag = true;		
		}
		return flag;
	}

	/**
	 * Get the module named in the CSV data, or the current module if not
	 * identified.
	 * 
	 * @param isCsv
	 *            if true the input is CSV stream
	 * @param columnMap
	 * @param record
	 * @param currentModule
	 * @param allImportedModulesSoFar
	 * @return
	 */	
	private Module getTargetModule(boolean importingIntoModule, FormatColumnMap columnMap, IRecord record, Module currentModule, Map<String, Module> allImportedModulesSoFar, boolean isCsv) {
		// Without an ID column, or in a module import, rows always go to the current module.
		if (importingIntoModule || columnMap.getFieldIndex("ID") < 0)
			return currentModule;

		Module targetModuleForBinding = currentModule;
		
		if(columnMap.getFieldIndex("module") >=0){
			
			IField moduleIdField = record.getField(columnMap.getFieldIndex("module"));
			
			String targetCSVmoduleID = moduleIdField.getValue();
		
			if (targetCSVmoduleID != null) {
				targetCSVmoduleID = targetCSVmoduleID.trim();

				// The module column must name a module prepared earlier in the file by its map
				// key; an unknown value, or one whose module comes later, fails the row.
				if (!allImportedModulesSoFar.containsKey(targetCSVmoduleID)) {
					String msg = RRSNLS.getNLS(ImportServiceMessages.class).Invalid_ModuleId;
					throwFormatException(isCsv, NLS.bind(msg, targetCSVmoduleID));
				}

				targetModuleForBinding = allImportedModulesSoFar.get(targetCSVmoduleID);
			}
		}
		
		return targetModuleForBinding;
		
	}

	/**
	 * Update the tags map with the specified bindings
	 * @param record
	 * @param tagsIndex
	 * @param placeholder
	 * @throws Exception
	 */
	private void rememberResourceTags(IRecord record, int tagsIndex, String placeholder) throws Exception {
		IField tagsField = record.getField(tagsIndex);

		if (tagsField == null)
			return;

		// A tag cell is a comma list with surrounding quotes removed; names are trimmed and only
		// those matching a project tag title exactly are kept, so "Alpha, Beta" stores the URIs of
		// the tags titled Alpha and Beta. Nothing is stored when no name matches.
		String tags = CsvStreamParser.unwrapQuotes(tagsField.getValue());
		StringTokenizer tokenizer = new StringTokenizer(tags, ",");

		// process list of tags
		List<String> tagValues = new ArrayList<String>();

		while (tokenizer.hasMoreElements()) {
			String next = tokenizer.nextToken();
			String tagUri = getTagUri(next.trim(), allProjectTags);
			if(tagUri != null){
				tagValues.add(tagUri);
			}
		}

		if(tagValues.size() == 0){
			return;
		}else{
			bindingTags.put(placeholder, tagValues);
		}
	}

	/**
	 * Parses the tag cell like rememberResourceTags, but the resource already has its stored URL,
	 * so the tags are applied at once.
	 */
	private void tagNewResource(IRecord record, int tagsIndex,String artifactUrl) throws Exception {
		IField tagsField = record.getField(tagsIndex);

		if (tagsField == null)
			return;

		String tags = CsvStreamParser.unwrapQuotes(tagsField.getValue());
		StringTokenizer tokenizer = new StringTokenizer(tags, ",");

		// process list of tags
		List<String> tagValues = new ArrayList<String>();

		while (tokenizer.hasMoreElements()) {
			String next = tokenizer.nextToken();
			String tagUri = getTagUri(next.trim(), allProjectTags);
			if(tagUri != null){
				tagValues.add(tagUri);
			}
		}
		
		tagNewResource(tagValues,artifactUrl);
	
	}

	/**
	 * Applies the tag URIs to the resource through ArtifactTagger; a null or empty list does
	 * nothing.
	 */
	private void tagNewResource(List<String> tags,String artifactUrl) throws Exception {
		
		
		if(tags == null  || tags.size() == 0){
			return;
		}
		
		ArtifactTagger tagger = Activator.getInstance().getService(ArtifactTagger.class);
		
		BookmarkParams tagParams = getContext().getParams().copy(new BookmarkParams());
		tagParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
		tagParams.setTags(tags);									
		tagParams.setResourceURL(artifactUrl);
		tagger.tagResources(tagParams, getContext());
	
	}

	/**
	 * Returns the about URI of the first tag whose title equals the name exactly, or null for a
	 * blank or unknown name.
	 */
	private String getTagUri(String tag, List<Tag> tags) {
		if (tag == null || "".equals(tag.trim())) {
			return null;
		}else {

			for (Tag t : tags ) {
				if(tag.equals(t.getTitle())) {
					return t.getAbout();
				}
			}

			return null;
		}
	}

	/**
	 * Each call builds a fresh module storage and module creator with a progress monitor that
	 * ignores progress.
	 */
	private IModuleCreator getModuleCreator() throws Exception {

		IModuleStorage moduleStorage = ModuleStorage.create(getContext());
		IProgressMonitor progressMonitor = new NullProgressMonitor();
		return ModuleCreator.create(getContext(), moduleStorage, progressMonitor);
	}

	/**
	 * Resolves the row's type title to a type URL, trimmed first and then as written; an unknown
	 * title throws a format error.
	 */
	protected String getArtifactType(FormatImportContext formatImportContext, IRecord record, int typeColumnIdx, IProjectTypeSystem projectTypeSystem) throws Exception {
		String typeUrl = null;
		CharSet charset = CharSet.createCanonical(formatImportContext.getCharset());

		// determine artifact type
		IField typeField = record.getField(typeColumnIdx);
			typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset).trim(), false);
			if (typeUrl == null) {
				typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset), false);
				if (typeUrl == null)
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found, typeField.getValue(charset)));
			}
		return typeUrl;
	}

	/**
	 * Same lookup as getArtifactType, then true when the type's default format is module, ignoring
	 * case.
	 */
	protected boolean isModuleArtifact(FormatImportContext formatImportContext, IRecord record, int typeColumnIdx, IProjectTypeSystem projectTypeSystem) throws Exception {
		String typeUrl = null;
		CharSet charset = CharSet.createCanonical(formatImportContext.getCharset());

		// determine artifact type
		IField typeField = record.getField(typeColumnIdx);
			typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset).trim(), false);
			if (typeUrl == null) {
				typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset), false);
				if (typeUrl == null)
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found, typeField.getValue(charset)));
			}
		
		String artifactFormat = getDefaultFormat(projectTypeSystem,typeUrl);
		
		return "module".equals(artifactFormat.toLowerCase(Locale.ROOT));
		
	}

	/**
	 * 
	 * @param importContext
	 * @param record
	 * @param columnMap
	 * @param projectTypeSystem
	 * @param wellKnownAttributeDefinitionMap
	 * @param dateTimeResource
	 * @param artifactsFormatResource
	 * @param jazzUsers
	 * @return
	 * @throws Exception
	 */
	private Module prepareModule(ImportContext importContext, IRecord record, FormatColumnMap columnMap, IProjectTypeSystem projectTypeSystem, Map<WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap, AttributeType dateTimeResource,AttributeType artifactsFormatResource, IJazzUsers jazzUsers) throws Exception
	{
		// Builds an in-memory Module from a module row without storing it: type, format, title,
		// attribute values and defaults for unmapped attributes. Unlike the other builders, the
		// type title is looked up trimmed only, and the ID column is kept as written. The module
		// gets the storage placeholder URL; createModule stores it later.
		FormatImportContext formatImportContext = (FormatImportContext)importContext.getFormatContext();
		
		CharSet charset = CharSet.createCanonical(formatImportContext.getCharset());

		// create module
		Module module = new Module();

		
		
		String csvIdentifier = null;
		
		
		// get artifact type
		IField typeField = record.getField(columnMap.getFieldIndex("Artifact Type"));
		String typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset).trim(), false);
		if (typeUrl == null) {
			throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found, typeField.getValue(charset)));
		}
		
		module.addOfType(typeUrl);

		// get list of attributes for this artifact type
		List<String> attributeDefinitions = new ArrayList<String>();
		List<String> systemAttributeDefinitions = new ArrayList<String>();
		getAttributeDefinitions(projectTypeSystem, typeUrl, attributeDefinitions, systemAttributeDefinitions);

		// iterate fields (ie columns) of the record
		int count = 0;
		String titleValue = "No Title";
		for (IField field:record) {

			// check for more records than headers
			if (formatImportContext.getHeaderRecord().size() == count) {
				throwFormatException(isCsv, RRSNLS.getNLS(ImportServiceMessages.class).More_Records_Than_Header);
			}

			// process Artifact Type column
			if (count == columnMap.getFieldIndex("Artifact Type")) {
				
				
				String artifactFormat = getDefaultFormat(projectTypeSystem,typeUrl);
				
				//if artifact format comes as module it is a valid value
				if(!"module".equals(artifactFormat.toLowerCase(Locale.ROOT))){
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Artifact_Format_Not_Permitted, artifactFormat));
				}
				
				module.addAttrVal(wellKnownAttributeDefinitionMap.get(WellKnownAttributeDefinition.ArtifactFormat).getURI(), artifactsFormatResource.getUrl()+"#"+ artifactFormat, Type.RESOURCE);
				
			}

			// process Primary Text column (used for the title only if there is no Name column or no title yet)
			else if (count == columnMap.getFieldIndex("Primary Text"))
			{
				
				if(columnMap.getFieldIndex("Name") == -1 || "No Title".equals(titleValue))
				{
					
				    // decode field value
				    String rmXhtmlContent = field.getRmXhtmlValue(charset);
				    
				    // The title is the first line of the XHTML summarised with a limit of 256,
				    // falling back to No Title when the text or the summary is empty, and is then
				    // XML-unescaped, so &amp; becomes &.
				    String primaryTextSummary = 
				    		rmXhtmlContent.length() > 0 ? Formatter.summariseXhtmlFirstLine(rmXhtmlContent, 256) : "No Title";
				    
				    if(primaryTextSummary == null || primaryTextSummary.trim().length() == 0){
				    	primaryTextSummary = "No Title";
				    }
		
				    // ensure we set the title in the correct manner
						titleValue = StringEscapeUtils.unescapeXml(primaryTextSummary);
				}
		
			}


			// process Name column (overrides Primary Text!)
			else if (count == columnMap.getFieldIndex("Name"))
			{
				// if a Name column exists, then we should use that in preference to anything else
					String value = field.getValue(charset);
					if (value != null && !"".equals(value.trim())) 
					{
						titleValue = value;
				    }
			}

			else if(count == columnMap.getFieldIndex("ID")){
				// The raw ID text is kept and set on the module at the end.
				csvIdentifier = field.getValue();
			}

			// process all other columns
			else {
				// stores different values for the same attribute (ie same URI column)
				AttributeValue values[] = null;
				boolean unknownAttribute = false, systemAttribute = false, ignoreAttribute = false;

				// get the URI for this column (if null then it's a rogue column!)
				String attrDefUrl = formatImportContext.getHeaderRecord().getField(count).getUrl();
				String valueType = null;
				if (attrDefUrl == null) {
					unknownAttribute = true;
				}
				// make sure that this is an attribute which is suitable for this artifact type
				else if (!attributeDefinitions.contains(attrDefUrl) && !systemAttributeDefinitions.contains(attrDefUrl)) {
					ignoreAttribute = true;
				}
				
				else {
					WellKnownAttributeDefinition wellKnownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(attrDefUrl);
					boolean artifactFormat = wellKnownAttributeDefinition != null && WellKnownAttributeDefinition.ArtifactFormat == wellKnownAttributeDefinition;
					systemAttribute = projectTypeSystem.isSystemAttribute(attrDefUrl) || artifactFormat;
					// process non-system (and non-skipped) attributes
					if (!systemAttribute) {
						
						// mapped attributes get no defaults for missing columns
						attributeDefinitions.remove(attrDefUrl);
						
						IField headerField = formatImportContext.getHeaderRecord().getField(count);
						
						if(headerField.getModel()!=null){
						
							Model attributeDefinitionModel = formatImportContext.getHeaderRecord().getField(count).getModel();
							String attributeDefinitionModelUrl =  formatImportContext.getHeaderRecord().getField(count).getUrl();
							// determine if attribute is multi-valued and/or mandatory
							boolean isMultiValued = Activator.getInstance().getService(IImporterHelper.class).isMultiValued(attributeDefinitionModel);
							Statement mandatoryStatement = getMandatory(attributeDefinitionModel);
							boolean mandatory = mandatoryStatement != null
									&& mandatoryStatement.getObject().asLiteral().getBoolean();
		
							// determine default value (if any)
							List<Statement> defaultValueStatements = getDefaultValues(attributeDefinitionModel);
		
							// determine the type for the attribute
							ResIterator resIterator = attributeDefinitionModel.listResourcesWithProperty(RRMType.range);
							Resource attributeDefinition = resIterator.next();
							Statement range = attributeDefinition.getProperty(RRMType.range);
							Resource rangeResource = range.getResource();
							AttributeType attributeType = projectTypeSystem.getAttributeType(rangeResource.getURI());
							if (attributeType != null && attributeType.getValueType() != null) {
								valueType = attributeType.getValueType();
								// is it a well known (ie platform defined) attribute?
								if (!attributeType.isEnumeration()) {
									WellKnownAttributeType wellKnownAttributeType = WellKnownAttributeType.findWellKnownAttributeType(attributeType.getValueType());
									values = handleWellKnownAttributeType(attributeDefinitionModelUrl, wellKnownAttributeType, isMultiValued, importContext, field, charset, defaultValueStatements, jazzUsers, mandatory);
								}
								// attribute-type contains enumeration literals
								else {
									values = handleCustomAttributeType(attributeType, field, charset, defaultValueStatements, isMultiValued, importContext, projectTypeSystem, attrDefUrl, jazzUsers, mandatory);
								}
							}
							// check if this attribute should actually be ignored
							if (values == null || (values.length == 1 && values[0] == null && !mandatory)) {
								ignoreAttribute = true;
							}
						}
					}
				}
						

				if (!systemAttribute && !unknownAttribute && !ignoreAttribute) {
					// add to artifact
					for (AttributeValue value : values) {

						// a null value indicates something has gone
						// wrong with the mapping
						if (value == null) {
							throwFormatException(isCsv, RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found);
						}

						// resource attribute value
						if (value.isResource()) {
							module.addAttrVal(attrDefUrl, value.resourceValue, Type.RESOURCE);
						}
						// literal attribute value
						else {
							String val = value.literalValue.getValue().toString();
							//Removing "-T" in case of time values
							if(val!=null && val.startsWith("-T")) {
								val = val.substring(2);
							}
							// Literals are stored with the XSD datatype for the attribute's value
							// type.
							module.addAttrVal(attrDefUrl, val, AttributeType.getXSDDatatype(valueType));
						}
					}
				}
			}
			
			count++;
			
		}

		// ensure we set the title in the correct manner
		module.addAttrVal(wellKnownAttributeDefinitionMap.get(WellKnownAttributeDefinition.Title).getURI(), titleValue, XSDDatatype.XSDstring);

		// write out any values for any attributes which might be missing from the import column set (ie not mapped)
		setDefaultsForMissingColumns(module, attributeDefinitions, projectTypeSystem);

		// check for less records than headers
		if (formatImportContext.getHeaderRecord().size() > count) {
			throwFormatException(isCsv, RRSNLS.getNLS(ImportServiceMessages.class).Less_Records_Than_Header);
		}
		
		// set placeholder URL and CSV identifier
		String placeHolderUrl = storage.getPlaceHolderUrl();
		module.setUrl(placeHolderUrl);
		module.setId(csvIdentifier);
		
		
		return module;
	}

	/**
	 * Stores a prepared module in the target folder, reports its bindings as created, records its
	 * URL on the format context, applies tags remembered for its bindings and reports the module
	 * as created.
	 */
	private void createModule(Module module, ImportContext importContext) throws Exception {
		FormatImportContext formatImportContext = (FormatImportContext) importContext.getFormatContext();
		String targetFolder = formatImportContext.getFolderLocationUrl();
		CreatedModule newModule = getModuleCreator().createModule(module, targetFolder, getContext().getProjectContext());
		String importedModuleUrl = newModule.getModule().getUrl();

		// Register the bindings of the new module with the report
		List<Binding> kids = newModule.getModule().getStructure().getChildren();
		if (kids != null) {
			registerNewBindings(kids);
		}
		// and remember the module URL
		formatImportContext.setModuleUrl(importedModuleUrl);

		String csvIdentifier = module.getId(); // the ID column of the CSV
		if (csvIdentifier == null) {
			csvIdentifier = importedModuleUrl;
		}
		List<CreatedResource> newResources = newModule.getAllCreatedResources();

		// loop through the new artifacts for tagging
		for (CreatedResource newResource : newResources) {
			// only bindings are tagged
			if (newResource instanceof CreatedBindingResource) {
				List<String> tags = bindingTags.get(((CreatedBindingResource) newResource).getPlaceholder());
				if (tags != null && tags.size() > 0) {
					tagNewResource(tags, newResource.getLocation());
				}
			}
		}

		importReport.addCreatedModule(importedModuleUrl);
	}

	/**
	 * Reports every binding of the tree as created, depth first, each parent before its children.
	 */
	private void registerNewBindings(List<Binding> bindings) {
		if (bindings == null)
			return;
		for (Binding binding : bindings) {
			importReport.addCreatedBinding(binding.getUrl());
			if (binding.getChildren() != null) {
				registerNewBindings(binding.getChildren());
			}
		}
	}

	/**
	 * Builds an in-memory Binding for one row of a module import with a placeholder URL of its own
	 * and returns it in a one-entry map keyed by the row's parent identifier. With update-matched
	 * on, an artifact with the row's numeric ID becomes the bound artifact unless it is a module
	 * or a collection. Columns are handled as in createRequirement, plus parentBinding and
	 * isHeading, and defaults fill unmapped attributes.
	 */
	private Map<String, Binding> createBinding(ImportContext importContext, Module targetModule, IRecord record,
			FormatColumnMap columnMap, IProjectTypeSystem projectTypeSystem,
			Map<WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap,
			AttributeType dateTimeResource, AttributeType artifactsFormatResource, IJazzUsers jazzUsers)
			throws Exception {

		String currentParentIdentifier = null; // to hold the parent identifier value
		FormatImportContext formatImportContext = (FormatImportContext) importContext.getFormatContext();
		// charset for reading the field values
		CharSet charset = CharSet.createCanonical(formatImportContext.getCharset());

		// the result of this method
		Artifact artifact = new Binding();

		// set the ID
		if (columnMap.getFieldIndex("ID") > -1) {
			IField identifierField = record.getField(columnMap.getFieldIndex("ID"));
			String csvIdentifier = identifierField.getValue();
			artifact.setId(csvIdentifier);
		}

		boolean updateMatched = formatImportContext.getUpdateMatched();
		if (updateMatched) {
			List<String> artifactIdentifiers = Lists.newArrayList();
			// find the existing requirements with the same identifier
			String identifier = getIdentifierFromRecord(record, columnMap.getFieldIndex("ID"));
			if (identifier != null) {
				artifactIdentifiers.add(identifier);
			}
			Map<String, Artifact> identifierToArtifactMap = findExistingRequirements(artifactIdentifiers);

			// Get the corresponding artifact for the identifier
			Artifact boundArtifact = identifierToArtifactMap.get(identifier);
			// Put into the imported binding as the BoundArtifact the URL of the
			// artifact it is to bind
			if (boundArtifact != null) {
				String artifactFormatAd = wellKnownAttributeDefinitionMap.get(WellKnownAttributeDefinition.ArtifactFormat).getURI();
				Attribute attr = boundArtifact.getAttributeIfExists(artifactFormatAd);
				if (attr != null) {
					// The format value is a URL holding a # before the format name; the text after
					// the first # is taken, so a value ending in #Module gives Module.
					String artifactFormat = attr.getAttrValue().split("#")[1];
					if (("module".equals(artifactFormat.toLowerCase(Locale.ROOT)))
							|| ("collection".equals(artifactFormat.toLowerCase(Locale.ROOT)))) {
						throw new InvalidCsvException(NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Artifact_Format_Not_Permitted, 
								artifactFormat), new IllegalStateException());
					}
				}
				((Binding) artifact).setBoundArtifact(boundArtifact.getUrl());
			}
		}

		// the type must be defined here, and must be in the type
		// system of this project
		IField typeField = record.getField(columnMap.getFieldIndex("Artifact Type"));
		String typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset).trim(), false);

		if (typeUrl == null) {
			throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found, typeField.getValue(charset)));
		}

		artifact.addOfType(typeUrl);

		List<String> attributeDefinitions = new ArrayList<String>();
		List<String> systemAttributeDefinitions = new ArrayList<String>();
		getAttributeDefinitions(projectTypeSystem, typeUrl, attributeDefinitions, systemAttributeDefinitions);

		int count = 0;
		boolean serverGeneratedFlag = true;
		String titleValue = "No Title";
		for (Iterator iterator = record.iterator(); iterator.hasNext();) {
			IField field = (IField) iterator.next();

			if (formatImportContext.getHeaderRecord().size() == count) {
				throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).More_Records_Than_Header, typeField.getValue(charset)));
			}

			if (count == columnMap.getFieldIndex("Artifact Type")) {
				// Set the artifact format
				String artifactFormat = getDefaultFormat(projectTypeSystem, typeUrl);
				if (!("text".equals(artifactFormat.toLowerCase(Locale.ROOT)))) {
					throwFormatException(isCsv,
							NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Artifact_Format_Not_Permitted, typeField.getValue(charset)));
				}
				artifact.addAttrVal(wellKnownAttributeDefinitionMap.get(WellKnownAttributeDefinition.ArtifactFormat).getURI(), artifactsFormatResource.getUrl() + '#' + artifactFormat, Attribute.Type.RESOURCE);
			} else if (count == columnMap.getFieldIndex("Primary Text")) {
				String value = field.getValue(charset);
				String rmXhtmlContent = null;
				// CSV text is unsanitised and converted with the CSV converter; spreadsheet text
				// uses the spreadsheet converter.
				if(isCsv){
					value = CsvStreamParser.restoreSanitizedContent(value);
					rmXhtmlContent = ImportExportUtils.convertTextToRmXhtml(value);
				}else{
					rmXhtmlContent = ImportExportUtils.convertTextToRmXhtmlForXLS(value);
				}

				artifact.addAttrVal(wellKnownAttributeDefinitionMap.get(WellKnownAttributeDefinition.PrimaryText).getURI(), rmXhtmlContent, Attribute.Type.LITERAL);
				// Primary Text gives the title when there is no Name column
				// or no title has been found yet
				if (columnMap.getFieldIndex("Name") == -1 || "No Title".equals(titleValue)) {
					String primaryTextSummary = (rmXhtmlContent.length() > 0 ? Formatter.summariseXhtmlFirstLine(rmXhtmlContent, 256)
							 : "No Title");
					primaryTextSummary = primaryTextSummary == null || primaryTextSummary.trim().length() == 0 ? 
							"No Title" : primaryTextSummary;
					titleValue = StringEscapeUtils.unescapeXml(primaryTextSummary);
				}
			} else if (count == columnMap.getFieldIndex("Name")) {
				String value = field.getValue(charset);
				if(isCsv){
					value = CsvStreamParser.restoreSanitizedContent(value);
				}
				if (value != null && !"".equals(value.trim())) {
					serverGeneratedFlag = false;
					titleValue = value;
				}
			} else if (count == columnMap.getFieldIndex("parentBinding")) {
				currentParentIdentifier = field.getValue();
				if (currentParentIdentifier != null) {
					// Remove any quote characters that may be at the beginning or end of the string 
					currentParentIdentifier = removeQuotes(currentParentIdentifier);
					currentParentIdentifier = currentParentIdentifier.trim();
				}
			} else if (count == columnMap.getFieldIndex("isHeading")) {
				// isHeading is true only for the text true, ignoring case.
				Boolean isHeading = new Boolean(field.getValue());
				if (artifact instanceof Binding)
					((Binding) artifact).setHeading(isHeading.booleanValue());
			} else {
				AttributeValue[] values = null;
				boolean unknownAttribute = false;
				boolean systemAttribute = false;
				boolean ignoreAttribute = false;
				String attrDefUrl = formatImportContext.getHeaderRecord().getField(count).getUrl();
				String valueType = null; 

				if (attrDefUrl == null) {
					unknownAttribute = true;
				}

				// Ignore attribute definitions that belong neither to this type
				// nor to the system attributes
				else if (!attributeDefinitions.contains(attrDefUrl) && !systemAttributeDefinitions.contains(attrDefUrl)) {
					ignoreAttribute = true;
				} 
				else {
					// The well-known artifact format counts as a system attribute
					WellKnownAttributeDefinition wellKnownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(attrDefUrl);
					boolean artifactFormat = (wellKnownAttributeDefinition != null && WellKnownAttributeDefinition.ArtifactFormat == wellKnownAttributeDefinition);
					systemAttribute = projectTypeSystem.isSystemAttribute(attrDefUrl) || artifactFormat;

					if (!systemAttribute) {
						// Remove the attrDef from the list each time it is used  
						attributeDefinitions.remove(attrDefUrl);
						IField headerField = formatImportContext.getHeaderRecord().getField(count);

						if (headerField.getModel() != null) {
							Model attributeDefinitionModel = formatImportContext.getHeaderRecord().getField(count).getModel();
							String attributeDefinitionModelUrl = formatImportContext.getHeaderRecord().getField(count).getUrl();
							boolean isMultiValued = Activator.getInstance().getService(IImporterHelper.class).isMultiValued(attributeDefinitionModel);
							Statement mandatoryStatement = getMandatory(attributeDefinitionModel); 
							boolean mandatory = mandatoryStatement == null ? false : mandatoryStatement.getObject().asLiteral().getBoolean();  
							List<Statement> defaultValueStatements = getDefaultValues(attributeDefinitionModel);
							ResIterator resIterator = attributeDefinitionModel.listResourcesWithProperty(RRMType.range);
							Resource attributeDefinition = resIterator.next();
							Statement range = attributeDefinition.getProperty(RRMType.range);
							Resource rangeResource = range.getResource();

							AttributeType attributeType = projectTypeSystem.getAttributeType(rangeResource.getURI());

							if (attributeType != null && attributeType.getValueType() != null) {
								valueType = attributeType.getValueType();
								if (attributeType.isEnumeration()) {
									// enumeration attribute types
									values = handleCustomAttributeType(attributeType, field, charset, defaultValueStatements, isMultiValued, 
											importContext, projectTypeSystem, attrDefUrl, jazzUsers, mandatory);
								} else {
									// Server well known attribute types
									WellKnownAttributeType wellKnownAttributeType = WellKnownAttributeType.findWellKnownAttributeType(attributeType.getValueType());
									values = handleWellKnownAttributeType(attributeDefinitionModelUrl, wellKnownAttributeType, isMultiValued,
											importContext, field, charset, defaultValueStatements, jazzUsers, mandatory);
								}
							}

							// if the attribute value is not set at all, don't create it,
							// unless it is mandatory
							if (values == null || (values.length == 1 && values[0] == null && !mandatory)) ignoreAttribute = true;
						}
					}
				}

				if (!systemAttribute && !unknownAttribute && !ignoreAttribute) {
					for (AttributeValue value : values) {
						if (value == null) {
							throwFormatException(isCsv,
									NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found, typeField.getValue(charset)));
						}
						if (value.isResource()) {
							artifact.addAttrVal(attrDefUrl, value.resourceValue, Attribute.Type.RESOURCE);
						} else {
							String val = value.literalValue.getValue().toString();
							if(isCsv){
								val = CsvStreamParser.restoreSanitizedContent(val);
							}
							if(val != null  && val.startsWith("-T")){
								// strip the leading "-T" marker
								val = val.substring(2);
							}
							artifact.addAttrVal(attrDefUrl, val, AttributeType.getXSDDatatype(valueType));
						}
					}
				}
			}

			count++;
		}

		// Without a Name value, a title other than "No Title" is cleared
		if (serverGeneratedFlag && !titleValue.equalsIgnoreCase("No Title") ) {
			titleValue = "";
		}
		artifact.addAttrVal(wellKnownAttributeDefinitionMap.get(WellKnownAttributeDefinition.Title).getURI(), titleValue, XSDDatatype.XSDstring);

		// Set missing values to default value
		setDefaultsForMissingColumns(artifact, attributeDefinitions, projectTypeSystem);

		// check to see if there are more header fields than entries in this
		// row of the csv
		if (formatImportContext.getHeaderRecord().size() > count) {
			throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Less_Records_Than_Header, typeField.getValue(charset)));
		}

		// Give the binding a unique placeholder URL
		String placeholderURL = storage.getPlaceHolderUrl();
		// A placeholder URL ending in /placeholder has that segment replaced by a random UUID and
		// any other has a UUID appended, so every new binding of the run has its own key in the
		// tag and record maps.
		if (placeholderURL.endsWith("/placeholder")) {
			placeholderURL = placeholderURL.replace("/placeholder", '/'+String.valueOf(UUID.randomUUID()));
		} else {
			placeholderURL += String.valueOf(UUID.randomUUID());
		}
		artifact.setUrl(placeholderURL);
		((Binding) artifact).setModule(targetModule.getUrl());
		// keyed by the parent binding identifier
		Map<String, Binding> newBinding = new HashMap<String, Binding>(1);
		newBinding.put(currentParentIdentifier, (Binding)artifact);
		return newBinding;
	}

	/**
	 * Adds default values for attribute definitions no column supplied, in three shapes: a
	 * non-empty literal with its datatype, a blank node whose rdf:value is a literal (checked by
	 * evaluateTypeVsValue) or a resource, and a named resource URI. Definitions the type system
	 * cannot resolve, or without a model, are skipped.
	 */
	private void setDefaultsForMissingColumns(Artifact rrcSchemaResource, List<String> attributeDefinitions, IProjectTypeSystem projectTypeSystem) throws Exception {
		for (String attrDefUrl : attributeDefinitions) {
			Resource attrDef = projectTypeSystem.getTypeResource(attrDefUrl);
			if (attrDef == null) {
				continue;
			}

			Model def = attrDef.getModel();
			if (def == null) {
				continue;
			}

			List<Statement> defaultValueStatements = getDefaultValues(def);

			for (Statement defaultValueStatement : defaultValueStatements) {
				//Case 1 : literal default value
				if (defaultValueStatement.getObject().isLiteral()) {
					String defaultValue = defaultValueStatement.getObject().asLiteral().getString();
					if (defaultValue != null && !"".equals(defaultValue)) {
						RDFDatatype rdfDataType = defaultValueStatement.getObject().asLiteral().getDatatype();
						if(defaultValue  != null  && defaultValue.startsWith("-T")){
							// strip the leading "-T" marker
							defaultValue = defaultValue.substring(2);
						}
						rrcSchemaResource.addAttrVal(attrDefUrl, defaultValue, rdfDataType);
					}
				} else if (defaultValueStatement.getObject().isResource()) {
					String defaultValue = defaultValueStatement.getObject().asResource().getURI();
					if (defaultValue == null) {
						// blank node: the value is held in its rdf:value property
						Resource resource = defaultValueStatement.getObject().asResource();
						Statement valueStatement = resource.getProperty(RDF.value);
						//case 2 : literal value
						if (valueStatement.getObject().isLiteral()) {
							RDFDatatype rdfDataType = valueStatement.getObject().asLiteral().getDatatype();
							Literal lit = valueStatement.getObject().asLiteral();
							evaluateTypeVsValue(lit);
							rrcSchemaResource.addAttrVal(attrDefUrl, lit.getString(), rdfDataType);
						} else if (valueStatement.getObject().isResource()) {
							defaultValue = valueStatement.getObject().asResource().getURI();
							//Case 3 : resource default value
							rrcSchemaResource.addAttrVal(attrDefUrl, defaultValue, Attribute.Type.RESOURCE);
						}
					} else {
						defaultValue = defaultValueStatement.getObject().asResource().getURI();
						//Case 3 : resource default value
						rrcSchemaResource.addAttrVal(attrDefUrl, defaultValue, Attribute.Type.RESOURCE);
					}					
				}
			}
		}
	}

	/**
	 * Converts an enumeration cell into resource values that point at list items.
	 */
	private AttributeValue[] handleCustomAttributeType(AttributeType attributeType, IField field, 
			CharSet charset, List<Statement> defaultValueStatements, boolean isMultiValued, ImportContext importContext, 
			IProjectTypeSystem projectTypeSystem, String attrDefUrl, IJazzUsers jazzUsers, boolean mandatory) throws Exception {

		AttributeValue[] values = new AttributeValue[1];
		String csvValue = field.getValue(charset);
		if(isCsv) {
			csvValue = CsvStreamParser.restoreSanitizedContent(csvValue);
		}

		// Empty cell: return the default values
		if (csvValue.length() == 0) {
			// An empty cell returns the resource defaults, given directly or as a blank node whose
			// rdf:value is a resource; literal defaults are skipped, so the result may be empty,
			// which buildArtifactFromRecord treats as clearing the attribute.
			List<AttributeValue> retValue = new ArrayList<AttributeValue>();
			for (Statement defaultValueStatement : defaultValueStatements) {
				if (defaultValueStatement != null && defaultValueStatement.getObject().isResource()) {

					if (defaultValueStatement.getObject().asResource().getURI() != null) {
						AttributeValue value = new AttributeValue(defaultValueStatement.getObject().asResource().getURI());
						retValue.add(value);
					} else {
						Resource resource = defaultValueStatement.getObject().asResource();
						Statement valueStatement = resource.getProperty(RDF.value);

						if (valueStatement.getObject().isResource()) {
							AttributeValue value = new AttributeValue(valueStatement.getObject().asResource().getURI());
							retValue.add(value);
						}
					}
				} 
			}
			values = retValue.toArray(new AttributeValue[0]);
			return values;
		}

		String[] stringValues = null;

		// Multi-valued cells are split by getMultiValues from the field value; a single-valued
		// cell uses the unsanitised text as one value.
		if (isMultiValued) {
			stringValues = getMultiValues(field.getValue(charset), (FormatImportContext) importContext.getFormatContext());
		} else {
			stringValues = new String[]{ csvValue };
		}

		// Match each value against the enumeration entries
		List<ListItem> enumEntries = attributeType.getListItems();
		values = new AttributeValue[stringValues.length];

		for (int j = 0; j < stringValues.length; j++) {
			AttributeValue multiValue = null;
			for (ListItem enumEntry : enumEntries) {
				String title = enumEntry.getTitle();

				// Titles match ignoring case and surrounding spaces, so " high " matches High, and
				// the first matching entry wins.
				if (title.trim().toLowerCase().equals(stringValues[j].trim().toLowerCase())) {
					multiValue = new AttributeValue(enumEntry.getUrl());
					break;
				}
			}

			// We have an incorrect enumeration value
			if (multiValue == null) {
				// The error names the attribute by its title when it has one, else by its URL.
				String attrName = attrDefUrl;
				AttributeDefinition attrDef = projectTypeSystem.getAttributeDefinition(attrDefUrl);
				if (attrDef != null && attrDef.getTitle() != null) {
					attrName = attrDef.getTitle();
				}
				throwFormatException(isCsv,
						NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Enum_Value_Not_Found, stringValues[j].trim(), attrName));
			} 
			values[j] = multiValue;
		}

		// A mandatory attribute must yield at least one value; an empty split result raises the
		// enumeration error with an empty value.
		if (mandatory) {
			if (values.length == 0 || values[0] == null) {
				String attrName = attrDefUrl;
				AttributeDefinition attrDef = projectTypeSystem.getAttributeDefinition(attrDefUrl);
				if (attrDef != null && attrDef.getTitle() != null) {
					attrName = attrDef.getTitle();
				}
				throwFormatException(isCsv, NLS.bind(
						RRSNLS.getNLS(ImportServiceMessages.class).Enum_Value_Not_Found, "", attrName));
			}
		}

		return values;
	}

	/**
	 * Splits one cell into values by running a CsvStreamParser over the cell text: spreadsheets
	 * use a comma with the first character of the text delimiter, and CSV imports reuse the
	 * delimiters of the file's own parser. Each piece is decoded with the import charset.
	 */
	private String[] getMultiValues(String cellString, FormatImportContext importContext) {
		// create the csv format parser...
		String format = importContext.getFormat();
		IStreamParser streamParser = null;
		CsvStreamParser parser = null;
		if (format != null && (format.equals("xls") || format.equals("xlsx"))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			parser = new CsvStreamParser(',', importContext.getTextDelimiterStr().charAt(0));
		}
		else
		{
			CsvStreamParser csvStreamParser = (CsvStreamParser) importContext.getFormatStreamParser();
			parser = new CsvStreamParser(csvStreamParser.delimiter, csvStreamParser.textDelimiter);
		}

		List<IField> fields = new ArrayList<IField>();
		parser.readString(cellString, fields);
		String multiValues[] = new String[fields.size()];
		int i = 0;
		for (IField field : fields) {
			CharSet charSet = CharSet.createCanonical(importContext.getCharset());
			multiValues[i] = field.getValue(charSet);
			i++;
		}

		return multiValues;
	}

	/**
	 * Converts one cell, or each value of a multi-valued cell, into literals or resource URIs by
	 * well-known value type; only the first default statement counts. An empty value returns the
	 * default when there is one, fails for a mandatory attribute, returns null for date, time,
	 * user, boolean and numeric types, and otherwise becomes a literal of the empty text.
	 */
	private AttributeValue[] handleWellKnownAttributeType(String attributeDefinitionModelUrl, WellKnownAttributeType wellKnownType, boolean isMultiValued,
			ImportContext importContext, IField field, CharSet charset, List<Statement> defaultValueStatements, IJazzUsers jazzUsers, boolean mandatory) throws Exception {

		// grab the locale the data is exported in so we can convert dates etc back
		Locale locale = importContext.getFormatContext().getExportedLocale();

		Statement defaultValueStatement = null;
		if (defaultValueStatements != null && defaultValueStatements.size() > 0) {
			defaultValueStatement = defaultValueStatements.get(0);
		}

		boolean isMarkup = true;
		String value = null;

		String rawValue = field.getValue(charset);
		String[] rawValues = null;

		if (isMultiValued) {
			value = isCsv ? CsvStreamParser.restoreSanitizedContent(((CsvStreamParser.Field) field).getValue(charset, false)) : ((XlsStreamParser.Field) field).getValue(charset, false);
			rawValues = getMultiValues(value, (FormatImportContext) importContext.getFormatContext());
		} else {
			value = isCsv ? CsvStreamParser.restoreSanitizedContent(field.getValue(charset)) : field.getValue(charset);
			rawValues = new String[] { value };
		}

		Model model = RRMModel.initialiseRRMModel();

		AttributeValue[] values = new AttributeValue[rawValues.length];
		int counter = 0;
		for (String rawValue2 : rawValues) {
			rawValue = rawValue2;
			String defaultValue = ""; //$NON-NLS-1$
			AttributeValue defaultAttributeValue = null;
			boolean isResource = wellKnownType.isResource();

			// A literal default is used as it is, a blank-node default gives its rdf:value
			// literal, and resource types take the default's URI or the blank node's rdf:value
			// URI.
			if (!isResource && (defaultValueStatement != null && defaultValueStatement.getObject().isLiteral())) {
				defaultValue = defaultValueStatement.getObject().asLiteral().getString();
				if (defaultValue != null) {
					defaultAttributeValue = new AttributeValue(defaultValueStatement.getObject().asLiteral());
				}
			} else if (!isResource && (defaultValueStatement != null && defaultValueStatement.getObject().isResource())) {

				Resource resource = defaultValueStatement.getObject().asResource();
				Statement valueStatement = resource.getProperty(RDF.value);
				defaultValue = valueStatement.getObject().asLiteral().getString();
				defaultAttributeValue = new AttributeValue(valueStatement.getObject().asLiteral());
			} else if (isResource && (defaultValueStatement != null && defaultValueStatement.getObject().isResource())) {

				defaultValue = defaultValueStatement.getObject().asResource().getURI();
				if (defaultValue == null) {
					Resource resource = defaultValueStatement.getObject().asResource();
					Statement valueStatement = resource.getProperty(RDF.value);
					defaultValue = valueStatement.getObject().asResource().getURI();
				}

				defaultAttributeValue = new AttributeValue(defaultValue);
			}

			// An empty value with a default ends conversion and returns just the default, even
			// inside a multi-valued cell.
			if (rawValue.equals("") && defaultAttributeValue != null) { //$NON-NLS-1$
				return new AttributeValue[] { defaultAttributeValue };
			}

			if (mandatory && ("".equals(rawValue))) { //$NON-NLS-1$
				throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).No_Value_For_Mandatory_Attribute, "", attributeDefinitionModelUrl)); //$NON-NLS-1$
			}

			// Date-times are parsed by getDateTime and written in GMT as
			// yyyy-MM-dd'T'HH:mm:ss.SSS'Z', so 2020-01-02T10:00:00+0200 becomes
			// 2020-01-02T08:00:00.000Z.
			if (WellKnownAttributeType.DateTime.equals(wellKnownType)) {
				if ("".equals(rawValue)) { //$NON-NLS-1$
					return null;
				}

				rawValue = removeQuotes(rawValue);

				Date date = getDateTime(rawValue, locale);
				if (date == null) {
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_Date_Value, rawValue, "")); //$NON-NLS-1$
				}

				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$
				format.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
				String formattedString = format.format(date);

				Literal literal = model.createTypedLiteral(formattedString, wellKnownType.getResource().getURI());
				AttributeValue attributeValue = new AttributeValue(literal);
				values[counter] = attributeValue;
			} else if (WellKnownAttributeType.Date.equals(wellKnownType)) {

				if ("".equals(rawValue)) { //$NON-NLS-1$
					return null;
				}

				rawValue = removeQuotes(rawValue);

				// Dates are parsed with the export locale and written as yyyy-MM-dd through
				// DateFormatUtil.
				Date date = getDate(rawValue, locale);
				if (date == null) {
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_Date_Value, rawValue, "")); //$NON-NLS-1$
				}

				String formattedString = DateFormatUtil.formatWithTimezoneFromDate("yyyy-MM-dd", date, locale); //$NON-NLS-1$

				Literal literal = model.createTypedLiteral(formattedString, wellKnownType.getResource().getURI());
				AttributeValue attributeValue = new AttributeValue(literal);
				values[counter] = attributeValue;
			} else if (WellKnownAttributeType.Time.equals(wellKnownType)) {

				if ("".equals(rawValue)) { //$NON-NLS-1$
					return null;
				}

				rawValue = removeQuotes(rawValue);

				Date date = getTime(rawValue, locale);
				if (date == null) {
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_Date_Value, rawValue, "")); //$NON-NLS-1$
				}

				// Times are written as HH:mm:ss, with any fractional seconds DateFormatUtil finds
				// in the raw text appended after a dot.
				String formattedString = DateFormatUtil.formatWithTimezoneFromDate("HH:mm:ss", date, locale); //$NON-NLS-1$
				String fs = DateFormatUtil.getFractionalSecondsFromString(rawValue);
				if (fs != null && fs.length() > 0) {
					formattedString += '.';
					formattedString += fs;
				}

				Literal literal = model.createTypedLiteral(formattedString, wellKnownType.getResource().getURI());
				AttributeValue attributeValue = new AttributeValue(literal);
				values[counter] = attributeValue;
			} else if (WellKnownAttributeType.User.equals(wellKnownType)) {

				if ("".equals(rawValue)) { //$NON-NLS-1$
					return null;
				}

				// A user cell holds a name; the first matching user URL is used, and no match is a
				// format error.
				List<String> userUrls = jazzUsers.getJazzUsersByNameAsUrl(rawValue);
				if (userUrls.size() > 0) {
					AttributeValue attributeValue = new AttributeValue(userUrls.get(0));
					values[counter] = attributeValue;
				} else {
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).User_Not_Found, rawValue, "")); //$NON-NLS-1$
				}
			} else if (WellKnownAttributeType.Boolean.equals(wellKnownType)) {
				if ("".equals(rawValue)) { //$NON-NLS-1$
					return null;
				}

				// Boolean text is lowercased, so TRUE becomes true, and typed with the boolean
				// type.
				rawValue = rawValue.toLowerCase();

				Literal literal = model.createTypedLiteral(rawValue, wellKnownType.getResource().getURI());
				AttributeValue attributeValue = new AttributeValue(literal);
				values[counter] = attributeValue;
			} else {
				// Empty integer, float and duration cells give null; for the remaining types empty
				// text falls through to a literal.
				if ("".equals(rawValue) && (WellKnownAttributeType.Integer.equals(wellKnownType) //$NON-NLS-1$
						|| WellKnownAttributeType.Float.equals(wellKnownType) || WellKnownAttributeType.Duration.equals(wellKnownType))) {
					return null;
				}

				// Strings become plain literals; every other type becomes a literal typed with the
				// type's resource URI.
				isMarkup = (WellKnownAttributeType.String.equals(wellKnownType));
				AttributeValue attributeValue;
				if (!isMarkup) {
					attributeValue = new AttributeValue(model.createTypedLiteral(rawValue, wellKnownType.getResource().getURI()));
				} else {
					attributeValue = new AttributeValue(model.createLiteral(rawValue));
				}
				values[counter] = attributeValue;
			}

			counter++;
		}

		return values;
	}

	/**
	 * remove quote characters (") from the input string
	 */
	public static String removeQuotes(String str) {
		if (str == null) {
			return str;
		}

		// Every quote character is removed, not only outer ones, so a"b gives ab.
		if (str.contains("\"")) { //$NON-NLS-1$
			return str.replaceAll("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return str;
	}

	/**
	 * Collects every defaultValue statement of every resource in the definition model in iteration
	 * order; handleWellKnownAttributeType uses only the first.
	 */
	private List<Statement> getDefaultValues(Model attributeDefinition) {

		List<Statement> statements = new ArrayList<Statement>();

		ResIterator resIterator = attributeDefinition.listResourcesWithProperty(RRMType.defaultValue);
		while (resIterator.hasNext()) {

			Resource resource = resIterator.next();

			StmtIterator pit = resource.listProperties(RRMType.defaultValue);

			while (pit.hasNext()) {
				Statement statement = pit.next();
				if (statement != null) {
					statements.add(statement);
				}
			}
		}
		return statements;

	}

	/**
	 * Returns the mandatory statement of the first resource that has one, or null.
	 */
	private Statement getMandatory(Model attributeDefinition) {
		ResIterator resIterator = attributeDefinition.listResourcesWithProperty(RRMType.mandatory);
		if (resIterator.hasNext()) {
			Resource resource = resIterator.next();
			Statement statement = resource.getProperty(RRMType.mandatory);

			return statement;
		}

		return null;
	}

	private Resource makeResource(Model model, String url) {

		Resource relativeResource = model.createResource(url);

		return relativeResource;
	}

	/**
	 * Tries the fixed GMT patterns first, then every date and time style pairing for the locale
	 * from FULL down to SHORT; null when nothing parses.
	 */
	private Date getDateTime(String dateString, Locale locale) {

		Date parseDate = getUTCDate(dateString);
		if (parseDate != null) {
			return parseDate;
		}

		for (int dateStyle : FormatStyles) {
			for (int timeStyle : FormatStyles) {
				DateFormat dateFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
				try {
					return dateFormat.parse(dateString);
				} catch (ParseException e) {
					// nothing to do
				}
			}
		}
		return null;
	}

	/**
	 * Tries getStandardDate first, then the locale's date styles from FULL down to SHORT; null
	 * when nothing parses.
	 */
	private Date getDate(String dateString, Locale locale) {

		Date parseDate = getStandardDate(dateString, locale);
		if (parseDate != null) {
			return parseDate;
		}

		for (int style : FormatStyles) {
			DateFormat dateFormat = DateFormat.getDateInstance(style, locale);
			try {
				return dateFormat.parse(dateString);
			} catch (ParseException e) {
				// nothing to do
			}
		}
		return null;
	}

	/**
	 * XSD time text is tried first through Formatter.timeFromXsdString, then the locale's time
	 * styles; null when nothing parses.
	 */
	private Date getTime(String dateString, Locale locale) {

		Date parseDate = null;
		try {
			// Check if the time should be in XSD time format
			parseDate = Formatter.timeFromXsdString(dateString);
		} catch (Exception e) {
			// nothing to do
		}

		if (parseDate != null) {
			return parseDate;
		}

		for (int style : FormatStyles) {
			DateFormat dateFormat = DateFormat.getTimeInstance(style, locale);
			try {
				return dateFormat.parse(dateString);
			} catch (ParseException e) {
				// nothing to do
			}
		}
		return null;
	}

	/**
	 * Parses with each DATE_FORMATS pattern in turn, non-lenient and in GMT, returning the first
	 * success; patterns without a zone read the text as GMT.
	 */
	private Date getUTCDate(String dateString) {

		for (String dateFormat : DATE_FORMATS) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(dateFormat);
				format.setLenient(false);
				format.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$

				return format.parse(dateString);
			} catch (Exception e) {
				// nothing to do
			}
		}

		return null;
	}

	/**
	 * The locale's numeric pattern, for the US or UK, goes first; then DATE_FORMATS with the
	 * locale's symbols and without a time zone set.
	 */
	private Date getStandardDate(String dateString, Locale locale) {
		String datePattern = ISO_LOCALE_DATE_PATTERN_MAP.get(locale.toString());
		if(datePattern != null) {
			try {
				return parseDate(dateString, datePattern, locale);
			} catch (Exception e) {
				// either date string format is not in this Locale pattern or this Locale is unsupported
			}
		}

		for (String dateFormat : DATE_FORMATS) {
			try {
				return parseDate(dateString, dateFormat, locale);
			} catch (Exception e) {
				// nothing to do
			}
		}

		return null;
	}

	/**
	 * Parsing is not lenient, so 31/02/2020 with dd/MM/yyyy fails instead of rolling over into
	 * March.
	 */
	private Date parseDate(String dateString, String dateFormat, Locale locale) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat(dateFormat, locale);
		format.setLenient(false);

		return format.parse(dateString);
	}

	/**
	 * Builds the RDF report model from everything recorded during the run.
	 */
	public Model createImportReport() {
		return importReport.createReport();
	}

	/**
	 * Resolves ids from link and image text across all projects: an id with a dot, such as 7.15,
	 * is a module-scoped binding id, and any other is a plain artifact id. Both lookups run and
	 * the plain-artifact results are merged last, so they win on a clash; null ids are dropped.
	 */
	private Map<String,String> queryAcrossProjectsById(List<String> ids) {

		List<String> artifactIdentifiers = Lists.newArrayList();
		List<String> moduleArtifactIdentifiers = Lists.newArrayList();
		for (String id : ids) {
			if (id != null && id.contains(".")) { //$NON-NLS-1$
				// this identifier contains a '.' character, therefore it's a module artifact request
				moduleArtifactIdentifiers.add(id);
			}
			else if(id != null) {
				artifactIdentifiers.add(id);
			}
		}

		Map<String,String> artifactIDToURIMap = queryArtifactsById(artifactIdentifiers);
		Map<String,String> idToURIMap = queryByIdInModules(moduleArtifactIdentifiers);
		for (String key : artifactIDToURIMap.keySet()) {
			idToURIMap.put(key, artifactIDToURIMap.get(key));
		}
		return idToURIMap;
	}

	/**
	 * Like queryById, but across all projects.
	 */
	private Map<String,String> queryArtifactsById(List<String> artifactIdentifiers) {

		final Map<String,String> identifierToUriMap = Maps.newHashMap();

		if (artifactIdentifiers.isEmpty()) {
			return identifierToUriMap;
		}

		final List<List<String>> partitions = Lists.partition(artifactIdentifiers, QUERY_SIZE);

		for (List<String> partition : partitions) {

			final StringBuilder sparql = new StringBuilder();

			sparql.append("PREFIX dc:<" + DCTerms.getURI() + "> \n");//$NON-NLS-1$ //$NON-NLS-2$
			sparql.append("SELECT ?uri ?id \n"); //$NON-NLS-1$
			sparql.append("WHERE {\n"); //$NON-NLS-1$
			sparql.append("VALUES ?id { \n");//$NON-NLS-1$

			for (String identifier : partition) {
				sparql.append(toSparqlTerm(identifier) + " "); //$NON-NLS-1$
			}

			sparql.append("} . \n");//$NON-NLS-1$
			sparql.append("  ?uri dc:identifier ?id .\n");//$NON-NLS-1$
			sparql.append("}");//$NON-NLS-1$

			final RestParams p = context.getRestParams();
			QueryParams qp = (QueryParams)p.init(new QueryParams());
			qp.setProjectContext("globalProjectContext"); //$NON-NLS-1$

			final QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), p, qp, null, true, false);

			final List<Result> results = queryResults.getResults();
			for (Result result : results) {
				final String uri = result.getUri("uri"); //$NON-NLS-1$
				final String id =  result.getString("id"); //$NON-NLS-1$
				identifierToUriMap.put(id, uri);

			}
		}

		return identifierToUriMap;
	}

	/**
	 * For module-scoped ids such as 7.15, queries bindings whose bound identifier is 15 along with
	 * their module's identifier and keeps a result only when the rebuilt text, here 7.15, was
	 * requested, which drops bindings with the same bound id in other modules.
	 */
	private Map<String,String> queryByIdInModules(List<String> moduleArtifactIdentifiers) {

		final Map<String,String> identifierToUriMap = Maps.newHashMap();

		if (moduleArtifactIdentifiers.isEmpty()) {
			return identifierToUriMap;
		}

		final List<List<String>> partitions = Lists.partition(moduleArtifactIdentifiers, QUERY_SIZE);

		for (List<String> partition : partitions) {

			final StringBuilder sparql = new StringBuilder();
			sparql.append("PREFIX dc:<" + DCTerms.getURI() + "> \n");//$NON-NLS-1$ //$NON-NLS-2$
			sparql.append("PREFIX rm:<" + XmlNamespaces.RRS30.getURL() + "> \n");//$NON-NLS-1$ //$NON-NLS-2$
			sparql.append("SELECT ?uri ?id ?moduleID \n"); //$NON-NLS-1$
			sparql.append("WHERE {\n"); //$NON-NLS-1$
			sparql.append("VALUES ?id { \n");//$NON-NLS-1$

			for (String identifier : partition) {

				// only add module request identifiers which contain a '.' character
				if(identifier != null && identifier.contains(".")) { //$NON-NLS-1$
					// strip off the module identifier to get the requested identifier
					String reqIdentifier = identifier.substring(identifier.indexOf(".") + 1); //$NON-NLS-1$
					sparql.append(toSparqlTerm(reqIdentifier) + " "); //$NON-NLS-1$
				}
			}

			sparql.append(" } . \n");//$NON-NLS-1$
			sparql.append("  ?uri rm:boundIdentifier ?id .\n");//$NON-NLS-1$
			sparql.append("  ?uri rm:module  ?moduleURI .\n");//$NON-NLS-1$
			sparql.append("  ?moduleURI dc:identifier ?moduleID .\n");//$NON-NLS-1$
			sparql.append("}");//$NON-NLS-1$

			final RestParams p = context.getRestParams();
			QueryParams qp = (QueryParams)p.init(new QueryParams());
			qp.setProjectContext("globalProjectContext"); //$NON-NLS-1$

			final QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), p, qp, null, true, false);

			final List<Result> results = queryResults.getResults();
			for (Result result : results) {
				final String uri = result.getUri("uri"); //$NON-NLS-1$
				final String id =  result.getString("id"); //$NON-NLS-1$
				final String modID = result.getString("moduleID"); //$NON-NLS-1$

				// combine the module and artifact identifiers separated by a '.'
				// this is to distinguish artifact identifiers which exist in multiple modules
				String identifier = modID + "." + id; //$NON-NLS-1$
				if(moduleArtifactIdentifiers.contains(identifier)) {
					// only add identifier module requests which were actually requested
					// this allows us to filter out duplicates coming from other modules which haven't been requested
					identifierToUriMap.put(identifier, uri);
				}
			}
		}
		return identifierToUriMap;
	}

    /**
     * Creates links named in the row's link-type columns for the artifact at artifactURL. A column
     * is a link column when its header URL is a link type in the project; its header title picks
     * the direction, the subject-to-object label meaning outgoing and the object-to-subject label
     * incoming. Each cell holds entries in braces, resolved to target URLs by
     * retrieveLinksUriToCreate; back links are made for queued external targets and direct links
     * through createLink, with errors going to the report.
     */
    private void verifyAndCreateLinks(FormatImportContext formatImportContext, IRecord record , String artifactURL){

      int count=0;
      String typeURL=null;
      Map<String, String> incomingLinkTypetoLinks = new HashMap<String,String>();
      Map<String, String> outgoingLinkTypetoLinks = new HashMap<String,String>();
      Map<String, String> linkTypeNameMap = new HashMap<String,String>();
      Map<Integer, RRSException> recordErrors= null;
      

      IProjectTypeSystem typeSystem  =  Activator.getInstance().getProjectTypeSystem(getContext().getProjectContext(), getContext().getConfiguration());

      if(record != null && formatImportContext!= null){
        // verify link column names and data
        for (IField field : record){
          // If two columns map to the same link type, the later column's cell replaces the earlier
          // one in the maps.
          typeURL = formatImportContext.getHeaderRecord().getField(count).getUrl();
          if (typeSystem.containsType(typeURL))
          {
            String value = field.getValue().trim();
            if (value!= null && !value.equals(""))
            {
              String columnName = formatImportContext.getHeaderRecord().getField(count).getValue();
              LinkType linkType =  typeSystem.getLinkType(typeURL);
              if(linkType!=null){
                if(columnName.equals(linkType.getSubjectToObjectLabel())){
                  //candidate for link creation
                  outgoingLinkTypetoLinks.put(typeURL,value);
                  linkTypeNameMap.put(typeURL, linkType.getSameAs());
                }
                else if(columnName.equals(linkType.getObjectToSubjectLabel())){
                  incomingLinkTypetoLinks.put(typeURL,value);
                  linkTypeNameMap.put(typeURL, linkType.getSameAs());
                }
              }
            }
          }
          count++;
        }


        // parse existing links
        Set<String> keys= incomingLinkTypetoLinks.keySet();
        for (String key : keys) {
          String value = incomingLinkTypetoLinks.get(key);

          if(value!=null && !value.trim().equals("")){
            // Entries are split at } and the brace put back, so {LINK id=1}{LINK id=2} gives {LINK
            // id=1} and {LINK id=2}; text between entries stays attached to the next one.
            String[] links = value.split("}");

            for(String link: links){
              link=link+"}";
              Map<String, String> idUriMap = ImportExportUtils.parseUri(link);

              // Needed to create new links
              List<String> sourceArtifactURLs = new ArrayList<String>();
              Map<String, List<Map.Entry<String, String>>> targetSourceTypeMap = new HashMap<String, List<Map.Entry<String, String>>>();

              if(idUriMap !=null && idUriMap.size()> 0)
              {
                String wellKnownLinkTypeUrl = linkTypeNameMap.get(key);
                retrieveLinksUriToCreate(idUriMap, sourceArtifactURLs, targetSourceTypeMap,artifactURL,wellKnownLinkTypeUrl,true);
              }

              OSLCUtil.createBackLinks(targetSourceTypeMap, context,true);

              for (String url: sourceArtifactURLs){
                // For incoming links the found URL is the subject and this artifact the object.
                recordErrors = createLink(url, artifactURL, key);
                if ( recordErrors!= null && recordErrors.size() > 0){
                  importReport.addRecordImportExceptions(recordErrors);
                }
              }

            }

          }
        }

        keys =null;
        keys= outgoingLinkTypetoLinks.keySet();
        for (String key : keys) {
          String value = outgoingLinkTypetoLinks.get(key);

          if(value!=null && !value.trim().equals("")){
            String[] links = value.split("}");

            for(String link: links){
              link=link+"}";
              Map<String, String> idUriMap = ImportExportUtils.parseUri(link);

              // Needed to create new links
              List<String> sourceArtifactURLs = new ArrayList<String>();
              Map<String, List<Map.Entry<String, String>>> targetSourceTypeMap = new HashMap<String, List<Map.Entry<String, String>>>();

              if(idUriMap !=null && idUriMap.size()> 0)
              {
                String wellKnownLinkTypeUrl = linkTypeNameMap.get(key);
                
                // An outgoing References link requires this artifact's project to be associated,
                // checked before any target is resolved.
                if(OSLCLinkType.References.getWellKnownURI().equals(wellKnownLinkTypeUrl) &&
                    !DiscoveredLinksUtil.isUriForAnAssociatedProject(wellKnownLinkTypeUrl, context.getProjectContext(), artifactURL)) {         
                  throw RRSException.newCommandErrorException(RRSNLS.getNLS(ImportServiceMessages.class).No_Oslc_Association_For_Importing);
                }
                retrieveLinksUriToCreate(idUriMap, sourceArtifactURLs, targetSourceTypeMap,artifactURL,wellKnownLinkTypeUrl,false);
              }

              OSLCUtil.createBackLinks(targetSourceTypeMap, context,true);
              for (String url: sourceArtifactURLs){
                // For outgoing links this artifact is the subject.
                recordErrors =createLink(artifactURL, url, key);
                if ( recordErrors!= null && recordErrors.size() > 0){
                  importReport.addRecordImportExceptions(recordErrors);
                }
              }
            }
          }
        }
      }
    }

  // @param isIncomingLink - true when processing incoming links
  public void retrieveLinksUriToCreate(Map<String, String> linkMap, List<String> sourceURIList 
      , Map<String, List<Map.Entry<String, String>>> targetSourceTypeMap, String artifactUrl, String wellKnownLinkTypeUrl,
      boolean isIncomingLink) { 
    
    // Resolves one parsed entry, by uri or by id, to a target URL and files it. Local URLs and
    // unrestricted external ones go to sourceURIList for direct links; external targets of
    // restricted, design-management or incoming References types are checked against project
    // associations and queued in targetSourceTypeMap for back links, and outgoing ones outside the
    // design-management types also go to sourceURIList. A uri is used trimmed; an id is looked up
    // through association data for restricted and References types, or by queryAcrossProjectsById
    // otherwise.
    if(linkMap.containsKey("uri") || linkMap.containsKey("id")) {

      String uri= linkMap.get("uri");
      if (uri==null)
      {
        String idToImport = linkMap.get("id");
        if (idToImport != null)
        {
          idToImport = idToImport.trim();

          // For restricted and References types the id is resolved through the associated
          // providers, which must all share one server base, else
          // Conflict_With_Project_Associations is thrown.
          if(DiscoveredLinksUtil.restrictedOSLCLinkTypes.contains(wellKnownLinkTypeUrl) ||
              OSLCLinkType.References.getWellKnownURI().equals(wellKnownLinkTypeUrl)) {
            // for these link types we will not query across DAS, we will use the association info
            String projectContextURL = context.getProjectContext();
            List<String> associations = DiscoveredLinksUtil.getOSLCServiceProviderURLAssociatedProjects(wellKnownLinkTypeUrl, projectContextURL);
            boolean conflictAssociation = false;
            if (associations.size() > 0) {
            	
              String firstOne = associations.get(0);
              URIUtil.ParsedURI parse = URIUtil.parse(firstOne);
              String base = parse.getBaseUri().toServer();
              for (String association : associations) {
                if (null == association)
                {
                  continue;
                }
                URIUtil.ParsedURI parseIn = URIUtil.parse(association);
                String baseIn = parseIn.getBaseUri().toServer();
                if (baseIn != null && !baseIn.equals(base)) {
                  conflictAssociation = true;
                }
              }
              if (!conflictAssociation) {

                String currentConfiguration = context.getConfiguration();
                Model reqModel = RequirementCommandHelper.getExistingModelContent(currentConfiguration, artifactUrl);
                String endPointArtifactType = RDFUtil.getValue(reqModel.getResource(artifactUrl), (reqModel.getProperty(XmlNamespaces.RRS30Types.getURL() + "ArtifactFormat")));

                // This artifact's own format, module or collection, is passed to
                // getResourceURLFromID as the isCollection flag.
                boolean isCollection = false;
                if (endPointArtifactType != null &&
                	(endPointArtifactType.endsWith(RRMType.ArtifactFormats.Module
				.getName()) ||
                    endPointArtifactType.endsWith(RRMType.ArtifactFormats.Collection
				.getName()))) {
                  isCollection = true;
                }

                uri = retrieverInfo.getResourceURLFromID(idToImport, wellKnownLinkTypeUrl, projectContextURL, isCollection);
                if (uri == null) {
                  throw RRSException.newCommandErrorException(NLS.bind(
          					RRSNLS.getNLS(ImportServiceMessages.class).TargetArtifactIDNotFound, idToImport));
                }
              }
              else
              {
                throw RRSException.newCommandErrorException(RRSNLS.getNLS(ImportServiceMessages.class).Conflict_With_Project_Associations);
              }
            }
          }
         else {
          
            List<String> idList = Lists.newArrayList();
            idList.add(idToImport);
            Map<String, String> idUriByQuery = queryAcrossProjectsById(idList);
            uri= idUriByQuery.get(idToImport);
            // An id that matches nothing fails the link with TargetArtifactIDNotFound.
            if (uri == null && !DiscoveredLinksUtil.restrictedOSLCLinkTypes.contains(wellKnownLinkTypeUrl)) 
            {					
          	throw RRSException.newCommandErrorException(NLS.bind(
          		RRSNLS.getNLS(ImportServiceMessages.class).TargetArtifactIDNotFound, idToImport));

            }
          }
        }
      }
      else
      {
        uri = uri.trim();

      }

      // An entry without a usable uri or id creates nothing.
      if (uri == null) {
        return;
      }

      // URLs on this server's front side are linked directly.
      if (uri.startsWith(Config.getInstance().getRDMFrontSideURL()))  {

        sourceURIList.add(uri);
      }
      else if (!DiscoveredLinksUtil.restrictedOSLCLinkTypes.contains(wellKnownLinkTypeUrl)
          && !DiscoveredLinksUtil.OSLCLinkTypesForDesignManagement.contains(wellKnownLinkTypeUrl)
          && (!OSLCLinkType.References.getWellKnownURI().equals(wellKnownLinkTypeUrl) || !isIncomingLink)) {
        // no association checks needed, add it to the list
        if (OSLCLinkType.References.getWellKnownURI().equals(wellKnownLinkTypeUrl)) {
          sourceURIList.add(uri);
        }
        else {
          sourceURIList.add(uri);
        }
      }
      else {
        if(!DiscoveredLinksUtil.isUriForAnAssociatedProject(wellKnownLinkTypeUrl, context.getProjectContext(), uri))
        {				
          throw RRSException.newCommandErrorException(RRSNLS.getNLS(ImportServiceMessages.class).No_Oslc_Association_For_Importing);
        }

        boolean isCmEnabled=ProjectAreaService.isCMEnabled(context.getProjectContext());

        if(!targetSourceTypeMap.containsKey(uri))
        {
          targetSourceTypeMap.put(uri, new ArrayList<Map.Entry<String,String>>());
        }

        targetSourceTypeMap.get(uri).add(new AbstractMap.SimpleEntry<String, String>(artifactUrl, wellKnownLinkTypeUrl));

        // With configuration management enabled, back links need a real global configuration;
        // none, or the default one, clears the queued back links and fails.
        if(isCmEnabled) {
          String gc = context.getGlobalConfiguration();
          if(gc == null || gc.equalsIgnoreCase("http://DEFAULT.GC")){
            targetSourceTypeMap.clear();
            throw RRSException.newCommandErrorException(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_Global_Configuration_Context);
          }
        }

        if (!DiscoveredLinksUtil.OSLCLinkTypesForDesignManagement.contains(wellKnownLinkTypeUrl) && !isIncomingLink)
        {
          sourceURIList.add(uri);
        }
      }
    }
  }

  /**
   * Extracts the id and optional uri from braced link entries: group 2 is the numeric id and group
   * 4 the uri, which must start with http or https. Example: {LINK id=42} maps 42 to null. A later
   * entry with the same id replaces an earlier one.
   */
  public Map<String, String> getLinkURL(String inputString){
    Map<String, String > idUriMap = Maps.newHashMap();

    String id = null;
    String uri =null;
    Pattern pattern = Pattern.compile(
    "\\{\\w+?\\s+?([^\\}]+\\s+)?id=(\\d+)\\s*(uri=(https?[^\\}]*))?\\}");
    Matcher matcher = pattern.matcher(inputString);

    while (matcher.find())
    {
      id = matcher.group(2);
      uri = matcher.group(4);
      if (id !=null && uri !=null)
      {
        idUriMap.put(id, uri);
      }
      else if(id!=null)
      {
        idUriMap.put(id, null);
      }
      id=null;
      uri=null;

    }
    return idUriMap;
  }

  /**
   * Skips links whose object is the binding of a missing row and returns null; otherwise
   * ImportLinkCreator makes the link and returns its errors by row.
   */
  private Map<Integer, RRSException> createLink(String subject, String object, String predicate) {

    if(deletedBindings.containsValue(object)) {
    	return null;
    }
    else {
      ImportLinkCreator impLinkProcessor = new ImportLinkCreator(getContext().getRestParams()); 

      return  impLinkProcessor.create(subject, object, predicate);
    }
  }

	/**
	 * Runs link creation for each imported URL with its row; blank URLs and missing rows are
	 * skipped.
	 */
	private void processLinks(Map<String, IRecord> map, FormatImportContext formatImportContext){
		Set<String> keys = map.keySet();
		Iterator<String> itr = keys.iterator();
		String resourceURL = null;
		IRecord record = null;

		if (itr.hasNext()) {
			do{
				resourceURL = itr.next();
				if(resourceURL != null && !resourceURL.equals("")){
					record = map.get(resourceURL);
					if(record!= null)
						verifyAndCreateLinks(formatImportContext, record , resourceURL);
				}
			}while(itr.hasNext());
		}
	}

  /** Validates the ids and uris in linked text. For ids found in mapfromDb the uri is
   * replaced with, or extended by, the uri from the map. For an {EMBEDDED ...} entry whose
   * id is not in the map, the uri must be valid. */
  public String validateIdsUrisForLinksandImages(String inputString, Map<String, String> mapfromDb){


    // ids may contain letters, digits, underscores and dashes
    Pattern pattern = Pattern.compile(
    "\\{\\w+?\\s+?id=(_?[(\\d+)(\\w*)(\\-*)]*)\\s?([^\\}]+\\s+)?\\s*(uri=(https?[^\\}]*))?\\}");

    // Group 1 is the id (letters, digits, underscores and dashes) and group 4 the uri. Example:
    // with 12 mapped to U, {LINK id=12} becomes {LINK id=12 uri=U}, and an entry for 12 that
    // already carries an http uri has that uri replaced by U.
    Matcher matcher = pattern.matcher(inputString);

    while (matcher.find())
    {

      String idFromInput = matcher.group(1);
      String uriFromInput = matcher.group(4);
      String oldValue = matcher.group(0);
      // check if uuid exits, if yes then do the replacement
      if(mapfromDb.containsKey(idFromInput)){
        //check if uri exists in input string
        //if yes, replace.
        if( uriFromInput!= null)
        {
          String uriValueFromDb = mapfromDb.get(idFromInput);

          String newValue = oldValue.replace(uriFromInput, uriValueFromDb);
          // Only the first occurrence of the matched entry text is replaced, and the entry is
          // quoted so its braces are matched literally.
          inputString = inputString.replaceFirst(Pattern.quote(oldValue), newValue);
        }
        else
        {
          //append uri at the end
          String uriValueFromDb = mapfromDb.get(idFromInput);
          String newValue = oldValue.substring(0, oldValue.length()-1)+" "+"uri="+uriValueFromDb+"}";
          inputString = inputString.replaceFirst(Pattern.quote(oldValue), newValue);              
        }          
      }
      else {
        // No matching id in the map: an embedded image must carry a valid uri
        if(matcher.group(0).contains("{EMBEDDED")){
        	 if(!validateUri(uriFromInput)){
        		 throw new InvalidCsvException(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_id_Uri_provided, new IllegalStateException());
        	 }
        }
        
      }


    }
    return inputString;
  }

  /**
   * Fills deletedIds with the IDs in the Exported Artifact IDs metadata that no row of the file
   * carries, only when update-matched and delete-missing are both on. Example: metadata 10|11|12
   * with rows for 10 and 12 gives 11. A list containing ... is truncated, so an error goes to the
   * report and nothing is marked. The file is read from the start with a second parser, and any
   * failure is printed and leaves deletedIds as built so far.
   */
  void findDeletedRecordIds(ImportContext importContext){
	
	  deletedIds = Lists.newArrayList();
	  FormatImportContext formatImportContext = (FormatImportContext) importContext.getFormatContext();
	  Map<String, String> metadata = formatImportContext.getMetadata();
	  
	  Map<String,IRecord> idToRecord = new HashMap<String,IRecord>();
	  
	  try{
		  if(formatImportContext.getUpdateMatched() && formatImportContext.getDeleteMissing() && metadata != null)  {
			  String exportedIds = metadata.get("Exported Artifact IDs");
			  if(exportedIds.contains("...")) {
				  Map<Integer, RRSException> recordErrorMap = new HashMap<Integer,RRSException>();
                  String errorMessage = RRSNLS.getNLS(ImportServiceMessages.class).Cannot_Delete_Bindings_Truncated_Data;
                  recordErrorMap.put(4240, RRSException.newForbiddenException(errorMessage));
                  importReport.addRecordImportExceptions(recordErrorMap);

			  }
			  else {
				  // The escape is the pipe character, so IDs are split at each |.
				  String [] exportedIDArray = exportedIds.split("\\" + '\u007C');
			      IRecord record = null;
			      String idPresent = null;
			   	  Object formatStreamParser = formatImportContext.getFormatStreamParser();
			         
				  FormatColumnMap columnMap = new FormatColumnMap(formatImportContext, getContext());
				  InputStream stream = ((IStreamParser)formatStreamParser).getInputStream();
			           
				  // For spreadsheets the stream is reset, copied and a new parser is set on the
				  // format context, which importArtifacts then reads; CSV gets a local parser over
				  // the same stream.
				  if(formatStreamParser instanceof XlsStreamParser){
					  stream.reset();
					  byte[] bytes = StreamUtil.toBytes(stream);
					  formatImportContext.setFormatStreamParser(new XlsStreamParser(new ByteArrayInputStream(bytes), null));
			      }
			      else {
			      String charsetName = formatImportContext.getCharset();
			      CharSet charset = CharSet.createCanonical(charsetName);
				  CsvStreamParser csvParser = (CsvStreamParser)formatStreamParser;
			      formatStreamParser = new CsvStreamParser(stream, charset, csvParser.delimiter, csvParser.textDelimiter); 
			      }
			      record = ((IStreamParser)formatStreamParser).nextRecord();
			      while(record != null) {
			    	  idPresent = getIdentifierFromRecord(record, columnMap.getFieldIndex("ID"));
			    	  if(idPresent != null) {
			    		  idToRecord.put(idPresent, record);
			    	  }
			    	  record = ((IStreamParser)formatStreamParser).nextRecord();

			      }
			       
			      for(String id : exportedIDArray){
			    	  if(!idToRecord.containsKey(id)){
			    		  deletedIds.add(id);
			    	  }
      
			      }
			  }
		  }
	   }
	  catch(Exception e){
			  e.printStackTrace();
        }
  }

  /**
   * Returns the row's parent id unless that parent is being deleted, in which case it climbs to
   * the nearest ancestor that is not, returning null when the climb reaches the module root.
   * Example: parent 5 is being deleted and sits under binding 3, which is not, so 3 is returned;
   * had 5 been directly under the root, the result would be null.
   */
  String getParentIdentifier(Module module, String id) {
	  
	  String parentIdentifier = null;
	  if(!deletedIds.contains(id)){
		  parentIdentifier = id;
	  }
	  
	  else {
		  Binding binding = module.getRoot().findByBoundIdentifier(id);
		  Binding parent = module.getRoot().find(binding.getParentBinding());
		  if(parent.equals(module.getRoot())){
			  parentIdentifier = null;
		  }
		  else {
			  parentIdentifier = getParentIdentifier(module, parent.getBoundIdentifier().toString()); 
		  }
	  }
	  return parentIdentifier;
}
}
