/*
 * Handles export requests over POST only, rejecting GET and HEAD with method-not-allowed. The POST
 * body is parsed as multipart form data with the import service's Uploader. Selected fields are
 * URL-decoded into an ExportContext, which is stored on the execution context under
 * "ExportContext". The export format then picks a handler whose export command is run through the
 * command runner.
 */
package com.ibm.rdm.fronting.server.rrs.importer.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.importer.ExportContext;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.format.FormatHandlerFactory;
import com.ibm.rdm.fronting.server.rrs.importer.format.IFormatHandler;
import com.ibm.rdm.fronting.server.rrs.importer.utils.ImportExportUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.eclipse.osgi.util.NLS;

public class ExportServiceInternal extends InternalDomainServiceBase {

	private static final String EXPORT_FORMAT_PARAM_NAME = "exportFormat";
	private static final String RESOURCE_CONTEXT_PARAM_NAME = "resourceContext";

	/**
	 * Constructs a new instance of the {@link ExportServiceInternal} class.
	 */
	public ExportServiceInternal() {
	}
	
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		
        // parse the request
		List<FileItem> items = new ImportServiceInternal.Uploader().parseRequest(context.getRequest());

		// definition of the data to be saved
        ExportContext exportContext = new ExportContext();
        // Renames form fields to parameter keys: timezone to timezoneParam, locale to localeParam,
        // delimiter to delimiterStr, textDelimiter to textDelimiterStr, viewDefinition to
        // viewDefinitionStr.
        Map<String, String> params = new HashMap<String, String>();
        
        // FIXME move these to constants once the export is done via forms

        // extract data from request
        String exportFormat = null;
        String resourceContextParam = null;
        // Fields are matched by name only; if a field name repeats, the last occurrence wins
        // because each match overwrites the earlier value.
        for (FileItem fi : items) {

        	// timezone
        	if ("timezone".equals(fi.getFieldName()))
        		params.put("timezoneParam", ImportExportUtils.urlDecode(fi.getString()));

        	// locale
        	if ("locale".equals(fi.getFieldName()))
        		params.put("localeParam", ImportExportUtils.urlDecode(fi.getString()));

        	// delimiter
        	if ("delimiter".equals(fi.getFieldName()))        		
        		params.put("delimiterStr", ImportExportUtils.urlDecode(fi.getString()));

        	// text delimiter
        	if ("textDelimiter".equals(fi.getFieldName()))        		
        		params.put("textDelimiterStr", ImportExportUtils.urlDecode(fi.getString()));

        	// view definition
        	if ("viewDefinition".equals(fi.getFieldName()))        		
        		params.put("viewDefinitionStr", ImportExportUtils.urlDecode(fi.getString()));
        	
        	// format
        	if (EXPORT_FORMAT_PARAM_NAME.equals(fi.getFieldName()))
        		exportFormat = ImportExportUtils.urlDecode(fi.getString());
        	
        	// resource context
        	if (RESOURCE_CONTEXT_PARAM_NAME.equals(fi.getFieldName()))
        		resourceContextParam = ImportExportUtils.urlDecode(fi.getString());
        }
        
        // add parameters to context
        exportContext.setParams(params);
 
        // The export context is stored before the format check, so it is already on the execution
        // context even when the request is then rejected for a missing format.
        context.putObject("ExportContext", exportContext);

        // no format parameter, throw exception
        if (null == exportFormat)
        	throw RRSException.newBadRequestException(NLS.bind(ImportServiceMessages.Missing_Parameter, EXPORT_FORMAT_PARAM_NAME));
        
        // add resource context header if missing
        Header resourceContext = context.getRequest().getFirstHeader("net.galbenia.jfs.owning-context");
        // A header already on the request takes precedence; the form field only fills it in when
        // absent, and the owning context is then reinitialised so it reflects the added header.
        if (resourceContext == null && resourceContextParam != null) {
        	BasicHeader header = new BasicHeader("net.galbenia.jfs.owning-context", resourceContextParam);
        	context.getRequest().addHeader(header);
        	((InternalHttpExecutionContext)context).initializeOwningContext();
        }

        // For the CSV MIME type the handler creates a new ExportExecutorCommand; runCommand is
        // used here, whereas the import reconcile step goes through runCommandAsync.
        IFormatHandler formatHandler = FormatHandlerFactory.getFormatHandler(exportFormat);
        ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
        RRSHttpCommandBase cmd = formatHandler.getExportCommand(context, this);
        commandRunner.runCommand(cmd);
	}
	
	@Override
	public boolean allowsDataRedirect() {
		return false;
	}

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// Reports the Links service regardless of the request URI.
		return RRCConstants.Service.Links;
	}
	
	@Override
	public boolean requiresLicenseCheck() {
	    return true;
	}
}
