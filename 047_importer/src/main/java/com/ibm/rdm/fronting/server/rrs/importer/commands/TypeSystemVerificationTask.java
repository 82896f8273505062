/*
 * Reads the XML metadata that describes a CSV import and passes its header columns to the importer
 * helper. validate() fetches that document from the import context's data set location. It copies
 * the export format, data location and CSV format settings into the ImportContext stored in the
 * execution context, including a CSVStreamParser and a header record built from the listed
 * columns. execute() later reads the header record and locale back from that same context, so it
 * relies on validate() having filled it first. The loadColumns result is kept in the success flag,
 * and a false result sends the report with status 403.
 */
package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.globalization.GlobalizationUtils;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.internal.RRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.importer.IImporterHelper;
import com.ibm.rdm.fronting.server.rrs.importer.ImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CSVStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.utils.ImportExportUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TypeSystemVerificationTask extends TransformationTaskBase {

    private static Log logger = LogFactory.getLog(TypeSystemVerificationTask.class);

    public static final String STATUS_START_MESSAGE = "Type system creation task started.";

    public static final String STATUS_DONE_MESSAGE = "Type system creation task completed.";

    /**
     * Class-wide count of execute runs, shared by every instance of the task.
     */
    private static int COUNTER = 0;

    /**
     * Relative path that goes one level up into the folder named after the Types service, ending
     * in a slash.
     */
    protected static final String TYPES_RELATIVE_STORAGE = "../" + RRCConstants.Service.Types.getName() + "/"; //$NON-NLS-1$

    /**
     * One factory serves every instance; each parse asks it for a new DocumentBuilder.
     */
    private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = createDocumentBuilderFactory();

    /**
     * Set by execute from the loadColumns result, or by setSuccess; false until then.
     */
    private boolean success = false;

    public TypeSystemVerificationTask(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
        super(context, domainService);
    }

    /**
     * Creates a parser factory that does not resolve external entities or DTDs.
     */
    private static DocumentBuilderFactory createDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // All three features share one try block, so if an earlier setFeature throws because the
        // parser does not support it, the later features are not attempted and only a warning is
        // logged.
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
        } catch (ParserConfigurationException e) {
            logger.warn("Unable to disable external entity resolution", e); //$NON-NLS-1$
        }
        // These two settings apply whether or not the feature calls above succeeded.
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /**
     * Any failure while loading or parsing the metadata, including a bad document shape, is
     * reported as a bad request that names the data set location.
     */
    @Override
    protected void validate() throws Exception {
        ImportContext importContext = (ImportContext) context.getObject("ImportContext"); //$NON-NLS-1$
        try {
            getImportDataMetadata(importContext);
        } catch (Exception e) {
            throw RRSException.newBadRequestException(NLS.bind(ImportServiceMessages.Error_Accessing_Import_Data,
                importContext.getImportedDataSetLocation()));
        }
    }

    /**
     * Requires the format context set by validate to be a CsvImportContext; the casts below fail
     * otherwise.
     */
    @Override
    protected void execute() throws Exception {
        publishStatus(STATUS_START_MESSAGE, 0);
        COUNTER++;

        try {
            ImportContext importContext = (ImportContext) context.getObject("ImportContext"); //$NON-NLS-1$
            StringBuilder stringBuilder = new StringBuilder();
            IImporterHelper importerHelper = context.getService(IImporterHelper.class);
            // loadColumns writes its messages into stringBuilder, and those messages become the
            // body of the report built next.
            success =
                importerHelper.loadColumns(httpContext, domainService,
                    ((CsvImportContext) importContext.getFormatContext()).getHeaderRecord(), stringBuilder,
                    ((CsvImportContext) importContext.getFormatContext()).getLocale());

            StringBuilder reportBuffer =
                ImportExportUtils.makeReport(importContext.getImportedDataSetLocation(), stringBuilder);
            // On failure the report goes back with status 403, and the early return skips the
            // completion status, so progress is left at 0.
            if (!success) {
                ImportExportUtils.writeResponse(httpContext, reportBuffer, new HashMap(), 403);
                return;
            }

        } catch (Exception e) {
            // The exception is rethrown unchanged, so any failure also skips the completion
            // status.
            throw e;
        }
        publishStatus(STATUS_DONE_MESSAGE, 100);

    }

    /**
     * Issues a GET for the metadata, parses the body, then copies recognised top-level elements
     * into the import context.
     */
    private void getImportDataMetadata(ImportContext importContext) throws Exception {
        DocumentBuilder documentBuilder;
        Document document = null;
        IImporterHelper importerHelper = context.getService(IImporterHelper.class);

        HttpResponse httpResponse =
            importerHelper.doGet(httpContext, domainService, importContext.getImportedDataSetLocation());
        try {
            documentBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
            document = documentBuilder.parse(httpResponse.getEntity().getContent());
        } finally {
            // Runs whether or not parsing succeeds, so the response is released in both cases.
            HttpResponseUtil.finalize(httpResponse);
        }
        // Takes the document's first child as the root and reads only the elements directly
        // beneath it; if a name repeats, the later element overwrites the earlier value.
        NodeList nodes = document.getChildNodes().item(0).getChildNodes();
        for (int s = 0; s < nodes.getLength(); s++) {
            Node node = nodes.item(s);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if ("exportFormat".equals(node.getNodeName())) { //$NON-NLS-1$
                    importContext.setExportFormat(node.getTextContent());
                }
                if ("dataLocation".equals(node.getNodeName())) { //$NON-NLS-1$
                    String dataLocation = node.getTextContent();
                    // Replaces the location that was just fetched; a dataLocation element placed
                    // before formatContext changes which resource parseFormatContext derives its
                    // id from.
                    importContext.setImportedDataSetLocation(dataLocation);
                }
                if ("formatContext".equals(node.getNodeName())) { //$NON-NLS-1$
                    parseFormatContext(importContext, node);
                }
            }
        }
    }

    /**
     * Attaches a fresh CsvImportContext before reading any children, then handles children in
     * document order, so the delimiter and columns branches see only the values that earlier
     * siblings have already set.
     */
    private void parseFormatContext(ImportContext importContext, Node formatContextNode) throws IOException, Exception {
        char delimiter;
        char textDelimiter;
        CSVStreamParser csvStreamParser;
        CsvImportContext csvImportContext = new CsvImportContext();
        importContext.setFormatContext(csvImportContext);
        NodeList nodes = formatContextNode.getChildNodes();
        for (int s = 0; s < nodes.getLength(); s++) {
            Node node = nodes.item(s);

            // No node-type check is needed here, because text nodes are named "#text" and match
            // none of the element names.
            if ("textDelimiter".equals(node.getNodeName())) {
                csvImportContext.setTextDelimiterStr(node.getTextContent());
            }
            if ("delimiter".equals(node.getNodeName())) {
                csvImportContext.setDelimiterStr(node.getTextContent());
                // The delimiter branch also fetches the CSV resource and builds the stream parser,
                // so textDelimiter and charset must come before delimiter to be in effect.
                IServiceInfoRegistry serviceInfoRegistry =
                    context.getService(IServiceInfoRegistry.class);
                IConfig configService = httpContext.getService(IConfig.class);
                String frontingServerUrl = configService.getRDMFrontSideURL();
                String jfsStorageUrl = configService.getJFSStorageUrl();
                // Takes the segment after the last slash, for example "a/b/res42" gives "res42";
                // with no slash, lastIndexOf returns -1 and the whole string is kept.
                String resourceId =
                    importContext.getImportedDataSetLocation().substring(
                        importContext.getImportedDataSetLocation().lastIndexOf('/') + 1);
                IRRSResourceMapping resourceMapping =
                    new RRSResourceMapping(resourceId, serviceInfoRegistry.getServiceInfo(RRCConstants.Service.Resources
                        .name()), frontingServerUrl, jfsStorageUrl);
                IJFSServices jfsServices = httpContext.getJFSServices(domainService);
                HttpResponse resourceResponse = jfsServices.getResource(resourceMapping);
                try {
                    InputStream csvInputStream = resourceResponse.getEntity().getContent();
                    // Only the first character of each delimiter string is used, so "\t;" yields a
                    // tab; an empty string throws StringIndexOutOfBoundsException.
                    delimiter = csvImportContext.getDelimiterStr().charAt(0);
                    textDelimiter = csvImportContext.getTextDelimiterStr().charAt(0);
                    CharSet charSet = CharSet.createCanonical(csvImportContext.getCharset());
                    csvStreamParser = new CSVStreamParser(csvInputStream, charSet, delimiter, textDelimiter);
                    csvImportContext.setCsvStreamParser(csvStreamParser);
                } finally {
                    // The resource response is finalized once the parser is built, and also when
                    // building it throws.
                    jfsServices.finalizeResponse(resourceResponse);
                }
            }
            if ("locale".equals(node.getNodeName())) {
                // Converts the ISO code text into a Locale, which execute later passes to
                // loadColumns.
                csvImportContext.setLocale(GlobalizationUtils.getLocaleForIsoCode(node.getTextContent()));
            }
            if ("charset".equals(node.getNodeName())) {
                csvImportContext.setCharset(node.getTextContent());
            }
            if ("folderLocationUrl".equals(node.getNodeName())) {
                csvImportContext.setFolderLocationUrl(node.getTextContent());
            }
            // Builds the header record that execute passes to loadColumns, with one field per
            // column element in document order.
            if ("columns".equals(node.getNodeName())) {
                NodeList columns = node.getChildNodes();
                List<CSVStreamParser.Field> fields = new ArrayList<CSVStreamParser.Field>();
                // Every child element becomes a field, and each text value is XML-unescaped before
                // it is wrapped.
                for (int c = 0; c < columns.getLength(); c++) {
                    Node columnNode = columns.item(c);
                    if (columnNode.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    // Re-read for every column, so textDelimiter must appear before columns among
                    // the formatContext children.
                    textDelimiter = csvImportContext.getTextDelimiterStr().charAt(0);
                    CSVStreamParser.Field field =
                        new CSVStreamParser.Field(StringEscapeUtils.unescapeXml(columnNode.getTextContent()), textDelimiter);
                    fields.add(field);
                }
                // The record uses the first character of the delimiter string, as the parser does.
                delimiter = csvImportContext.getDelimiterStr().charAt(0);
                CSVStreamParser.Record headerRecord = new CSVStreamParser.Record(fields, delimiter);
                csvImportContext.setHeaderRecord(headerRecord);
            }
        }
    }

    /**
     * Lets a caller override the flag that execute sets from loadColumns.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

}
