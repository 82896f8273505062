/*
 * Handles a multipart CSV upload in two steps: validate() reads the form fields into a
 * CsvImportContext and rejects bad input, and execute() reads the CSV header row, stores the data,
 * and writes a report. execute() relies on csvInputStream and importContext, which only validate()
 * sets, so it must run after validate(). The header row must have a Type column, and
 * IImporterHelper.loadColumns turns it into report text. persistImportData() saves the rest of the
 * CSV and then the import context as XML as two resources. The report points to the second
 * resource.
 */
package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.GlobalizationUtils;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.internal.RRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.importer.IImporterHelper;
import com.ibm.rdm.fronting.server.rrs.importer.ImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CSVStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.internal.ImportServiceInternal;
import com.ibm.rdm.fronting.server.rrs.importer.utils.ImportExportUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

/**
 * Parses an uploaded CSV file and stores it together with the import metadata.
 */
public class ImportDataCommand extends TransformationTaskBase {

	private InputStream csvInputStream;
	private ImportContext importContext;
	
    /**
     * Charsets a client may name in the "charset" field. validate() matches the name against each
     * entry's Java canonical form.
     */
    public static final CharSet[] IMPORT_SUPPORTED_CHARSETS = {
    	CharSet.CP1250, CharSet.CP1251, CharSet.CP1252, CharSet.CP1253, CharSet.CP1254, CharSet.CP1257, CharSet.ISO8859_1, 
    	CharSet.ISO8859_13, CharSet.ISO8859_15, CharSet.ISO8859_2, CharSet.ISO8859_4, CharSet.ISO8859_5, CharSet.ISO8859_7, 
    	CharSet.ISO8859_9, CharSet.KOI8_R, CharSet.US_ASCII, CharSet.Utf8, CharSet.UTF16, CharSet.UTF16BE, CharSet.UTF16LE, CharSet.Utf8
    };

    /**
     * Built as "../" plus the Types service name plus "/", which gives a path relative to the
     * current service's storage.
     */
    protected static final String TYPES_RELATIVE_STORAGE = new StringBuilder("../").append(RRCConstants.Service.Types.getName()).append("/").toString();	
	
	public ImportDataCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
	}

	/**
	 * Validates the uploaded form fields and builds the import context from them.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void validate() throws Exception
	{  
		// Each field is matched by name. If a field appears more than once, the last value wins.
		// Every value except the file stream is URL-decoded.
		List<FileItem> items = getFileItems();

		String folderLocationUrl= null;
		String delimiter = null;
		String textDelimiter = null;
		String locale = null;
		String charset = null;
		for(FileItem fileItem : items){
			if("folderLocationUrl".equals(fileItem.getFieldName()))
				folderLocationUrl = ImportExportUtils.urlDecode(fileItem.getString());
			if("locale".equals(fileItem.getFieldName()))
				locale = ImportExportUtils.urlDecode(fileItem.getString()).replace("-", "_"); //$NON-NLS-1$ //$NON-NLS-2$
			if("delimiter".equals(fileItem.getFieldName()))
				delimiter = ImportExportUtils.urlDecode(fileItem.getString());
			if("textDelimiter".equals(fileItem.getFieldName()))
				textDelimiter = ImportExportUtils.urlDecode(fileItem.getString());
			if("charset".equals(fileItem.getFieldName()))
				charset = ImportExportUtils.urlDecode(fileItem.getString());
			if ("dataStream".equals(fileItem.getFieldName()))
				csvInputStream = fileItem.getInputStream();
		}
		
		CsvImportContext formatContext = new CsvImportContext();
		formatContext.setDelimiterStr(delimiter);
		formatContext.setFolderLocationUrl(folderLocationUrl);
		// A missing charset or text delimiter leaves the CsvImportContext default in place, not
		// null.
		if (charset != null) {
			formatContext.setCharset(charset);
		}
		if (textDelimiter != null) {
		    formatContext.setTextDelimiterStr(textDelimiter);
		}
		
		// The owning-context header is checked here, before the locale lookup. A request without
		// it is rejected even when all form fields are valid.
		Header resourceContext = httpContext.getRequest().getFirstHeader("net.galbenia.jfs.owning-context");
		if(resourceContext == null)
			throw RRSException.newBadRequestException(ImportServiceMessages.Missing_ResourceContext);
		
		Header acceptLanguage = httpContext.getRequest().getFirstHeader("Accept-Language");
		// The locale comes from the first of these that exists: the explicit "locale" field, then
		// the Accept-Language header, then the JVM default. A value that cannot be resolved fails
		// the request. It does not fall through to the next source.
		if(locale != null){
			Locale alocale = GlobalizationUtils.getLocaleForIsoCode(locale);
			if(alocale == null)
				throw RRSException.newBadRequestException(NLS.bind(ImportServiceMessages.Invalid_Locale, locale));
			formatContext.setLocale(alocale);
		}else if(acceptLanguage != null){
			Locale alocale = GlobalizationUtils.getLocaleForAcceptHeader(acceptLanguage.getValue());
			if(alocale == null)
				throw RRSException.newBadRequestException(NLS.bind(ImportServiceMessages.Invalid_Locale, acceptLanguage.getValue()));
			formatContext.setLocale(alocale);	
		}else{
			formatContext.setLocale(Locale.getDefault());
		}

		importContext = new ImportContext();
		importContext.setExportFormat(HttpContentTypes.TextCsv.getMimeType());
		importContext.setFormatContext(formatContext);
		
		// Validate the contents of the ImportContext
		if (formatContext.getDelimiterStr() == null || formatContext.getDelimiterStr().length() != 1)
			throw RRSException.newBadRequestException(NLS.bind(ImportServiceMessages.Invalid_Delimiter, formatContext.getDelimiterStr()));    
		if (formatContext.getFolderLocationUrl() == null)
			throw RRSException.newBadRequestException(NLS.bind(ImportServiceMessages.Missing_Parameter, "folderLocationUrl")); //$NON-NLS-1$

		// The name must equal a supported Java canonical form exactly. Any other spelling is
		// rejected, even if Java would accept it as an alias.
		if (formatContext.getCharset() != null) {
			boolean found = false;
			for (CharSet supportedCharset : IMPORT_SUPPORTED_CHARSETS) {
				if (supportedCharset.getJavaCanonicalForm().equals(formatContext.getCharset()))
					found = true;
			}
			if (!found)
				throw RRSException.newBadRequestException(NLS.bind(ImportServiceMessages.Unsupported_Content, formatContext.getCharset()));
		}
		
		IFolderHelper folderService = context.getService(IFolderHelper.class);
		// The folder is fetched only to prove that it exists. Any status other than 200 counts as
		// not found.
		HttpResponse folderGetResponse = folderService.doGetFolder(folderLocationUrl, httpContext);        
		try {
			if(200 != folderGetResponse.getStatusLine().getStatusCode())
				throw RRSException.newBadRequestException(NLS.bind(ImportServiceMessages.Folder_Not_Found, "folderLocationUtl")); //$NON-NLS-1$
		} finally {
			// The response is released in finally, so its connection is freed whether the status
			// check passes or throws.
			HttpResponseUtil.finalize(folderGetResponse);	
		}
	}

	protected void execute() throws Exception
	{
		// loading the columns
		char delimeter = ((CsvImportContext) importContext.getFormatContext()).getDelimiterStr().charAt(0);
		// The text delimiter, such as a quote character, tells the parser which characters wrap a
		// field that contains the delimiter.
		char textDelimiter = ((CsvImportContext) importContext.getFormatContext()).getTextDelimiterStr().charAt(0);
		String charsetName = ((CsvImportContext) importContext.getFormatContext()).getCharset();
		CharSet charset = CharSet.createCanonical(charsetName);
		CSVStreamParser csvStreamParser = new CSVStreamParser(csvInputStream, charset, delimeter, textDelimiter);
		// The first record is treated as the header row. Its field values are column names, and
		// "Type" must be one of them.
		CSVStreamParser.Record record = csvStreamParser.nextRecord();			
		if (record.getFieldByValue("Type") == null) //$NON-NLS-1$
			throw RRSException.newBadRequestException(NLS.bind(ImportServiceMessages.Missing_Column, "Type"));	 //$NON-NLS-1$
		((CsvImportContext) importContext.getFormatContext()).setCsvStreamParser(csvStreamParser);
		StringBuilder stringBuffer = new StringBuilder();
		IImporterHelper  helper = context.getService(IImporterHelper.class);
		// loadColumns appends its column findings to stringBuffer, which becomes the body of the
		// report below.
		helper.loadColumns(httpContext, domainService, record, stringBuffer, ((CsvImportContext) importContext.getFormatContext()).getLocale());
		((CsvImportContext) importContext.getFormatContext()).setHeaderRecord(record);
		// Returns the Location of the stored metadata, which the report hands back so a later
		// request can find this import.
		String importMetadataUrl = persistImportData();
		// build report
		StringBuilder reportBuffer = ImportExportUtils.makeReport(importMetadataUrl, stringBuffer);
		// write report
		
		Map<String, String> headers = new HashMap<String, String>();
		
		ImportExportUtils.writeResponse(httpContext, reportBuffer, headers, 200);
	}
	private String persistImportData() throws Exception {
        // Drains whatever the parser's reader still yields, 1024 chars at a time. The loop stops
        // when read returns -1 at end of stream.
        Reader csvReader = ((CsvImportContext) importContext.getFormatContext()).getCsvStreamParser().getUnderlyingReader();
        StringBuffer csvContent = new StringBuffer();
        char[] chars = new char[1024];
        int n = 0;
        while ((n = csvReader.read(chars)) > 0) {
            csvContent.append(chars, 0, n);
        }
        String charSet = ((CsvImportContext) importContext.getFormatContext()).getCharset();

        IRRSResourceMapping resourceMapping = new RRSResourceMapping("",
                serviceInfoRegistry.getServiceInfo(RRCConstants.Service.Resources.name()), frontingServerUrl,
                jfsStorageUrl);

        IJFSServices services = httpContext.getJFSServices(domainService);
        // The CSV text is re-encoded with the charset the client submitted, so the stored bytes
        // keep the upload's encoding.
        HttpResponse csvResponse = services.createResource(resourceMapping, null, HttpContentTypes.TextPlain.getMimeType(),
                csvContent.toString().getBytes(charSet));
        HttpResponse metadataResponse = null;
        try {
            String csvLocation = csvResponse.getFirstHeader("Location").getValue();
            // The CSV's Location is written into importContext before asXml(), so the metadata XML
            // points at the stored data set.
            importContext.setImportedDataSetLocation(csvLocation);
            String contextAsXml = importContext.asXml();
            IRRSResourceMapping metadataMapping = new RRSResourceMapping("",
                    serviceInfoRegistry.getServiceInfo(RRCConstants.Service.Resources.name()), frontingServerUrl,
                    jfsStorageUrl);
            // The metadata XML is always stored as UTF-8, whatever charset the CSV used.
            metadataResponse = services.createResource(metadataMapping, null, HttpContentTypes.TextPlain.getMimeType(),
                    contextAsXml.getBytes(CharSet.Utf8.name()));
            return metadataResponse.getFirstHeader("Location").getValue();
        } finally {
            // Both responses are released. The metadata response is released only if its create
            // call was reached and returned.
            services.finalizeResponse(csvResponse);
            if (metadataResponse != null)
                services.finalizeResponse(metadataResponse);
        }
    }
	
	/**
	 * Retrieves the fileItems from the request.
	 */
	protected List<FileItem> getFileItems() throws FileUploadException {
		List<FileItem> items;
		// Parses the multipart body of the current request into its form fields and file parts.
		items = new ImportServiceInternal.Uploader().parseRequest(httpContext.getRequest());
		return items;
	}
}
