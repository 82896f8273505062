/*
 * Builds an RPE document specification for one report request and can also run a stored
 * specification through the engine. constructDocSpec parses the JSON request and loads the
 * requested template with cookie credentials taken from the service context. It then fills the
 * template's external variables from the request and points each data source at the publish
 * service or at a source URI supplied in the request. It adds outputs for each requested format
 * inside the temp folder and sets the output locale from the request's Accept-Language header. The
 * parsed request is kept in a field that getReportRequest returns, so that getter holds null until
 * constructDocSpec has run, and afterwards reflects the latest call together with the output paths
 * it recorded. loadDocSpec is a separate static path: it loads a specification file, runs the
 * engine and waits for it to finish.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

import com.ibm.rational.rpe.api.docspec.DocumentSpecificationBuilder;
import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.api.docspec.RPEResult;
import com.ibm.rational.rpe.api.docspec.RPERuntime;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.api.docspec.RPEVariable;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.URIUtils;
import com.ibm.rational.rpe.engine.core.RPEEngine;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.globalization.GlobalizationUtils;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.ViewExecutor;
import com.ibm.rdm.fronting.server.rrs.publish.internal.ViewResultsCache;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ConfigImpl;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.eclipse.osgi.util.NLS;

public class PublishRPEDSXFiles {
	private final IInternalDomainService domainService;
	private IInternalHttpServiceExecutionContext context;
	
	
	private RPEReportRequest reportRequest = null;

	
	public PublishRPEDSXFiles(IInternalDomainService domainService, IInternalHttpServiceExecutionContext context) {
		this.domainService = domainService;
		this.context = context;
		
	}

	@SuppressWarnings("unchecked")
	public RPEDocumentSpecification constructDocSpec(String config, HttpRequest request, JSONObject report) throws RPEException, IOException, RRSException {
		// Each call replaces the stored request; output locations are added to this same object
		// further down.
		this.reportRequest = new RPEReportRequest(report);
		DocumentSpecificationBuilder builder = new DocumentSpecificationBuilder();
		//Getting default DocSpec
		RPEDocumentSpecification docSpec = builder.create(config);
		
		// The user name and password are empty; only the cookies carry authentication, and they
		// are later attached as a "cookies" property to the template, each data source and the
		// Word outputs that have a template location.
		Credential credentials = new Credential("","", PublishRPEReportsUtils.getOAuthCookies(this.context));

		long startTime = System.currentTimeMillis();
		PublishService.logger.debug("Attempt to load template using: \n" + "Config folder: " + config + "\nTemplate URL: " + reportRequest.getTemplateURL());

		//Loading the template
		RPETemplate template = builder.loadTemplate(config, reportRequest.getTemplateURL(),credentials);
		PublishService.logger.info((System.currentTimeMillis() - startTime) + " ms " +"to load template " + reportRequest.getTemplateURL());
		// A request that does not fit the loaded template is rejected before anything is added to
		// the runtime.
		if (!reportRequest.isValid(template)) {
			PublishService.logger.debug("Report request is not valid for template " + reportRequest.getTemplateURL());
			PublishService.logger.debug("Errors: "+ reportRequest.getRequestErrors());
			throw RRSException.newBadRequestException(reportRequest.getRequestErrors());
		}


		// The following read at index 0 refers to the added template only when the runtime started
		// with no templates.
		docSpec.getRuntime().addTemplate(template);
		//retrieve the copy of the loaded template
		template = docSpec.getRuntime().getTemplates().get(0);
		
		//Adding credential to the template
		Property credentialProperty = PropertyUtils.makeProperty("cookies", "", credentials.getCookies());
		template.addProperty(credentialProperty);
		
		String requestURIParameters = "";
		String template_macroName= "";
		String variableName = "";
		
				
		// Only variables whose access is "external" are filled. The value comes from the request
		// parameter of the same name. Example: a "_filter" variable marked "publishParameter:true"
		// with no request value and default "x" adds "&filter=x" to the parameters that are later
		// appended to every generated data source URI.
		for(int i =0; i < template.getVariables().size(); i++){
			try{
				RPEVariable rev = template.getVariables().get(i);
			
				String variableAccessType = rev.getProperty("access").getValue().getRawValue();

				if (variableAccessType.equalsIgnoreCase("external")){
					variableName = rev.getProperty("name").getValue().getRawValue();
					String value = reportRequest.getParam(variableName);
					// The default of a variable marked as the macro name is passed to Word outputs
					// in setOutput.
					if (hasVariableProperty(rev, "isMacroName:true")){
						template_macroName = rev.getProperty("default").getValue().getRawValue();
					}
					if (hasVariableProperty(rev, "publishParameter:true")){
						//Params name in viewLets should not have the "_" before the name
						String varName = "";
						if (variableName.startsWith("_")){
							varName = variableName.replaceFirst("_", "");
						}
						else {
							varName = variableName;
						}
						// The default replaces a missing request value only for publish
						// parameters; other external variables with no request value are left as
						// they are.
						if (value == null){
							value = rev.getProperty("default").getValue().getRawValue();
						}
						requestURIParameters += "&" + varName + "=" + value;
					}
					if (value != null) {
						if (getVariableType(rev).equals("image") && !value.equals("")){
							value = value + "?private=true&accept";
						}
						setPropertyValue(rev, "value", value);
					}
				}
			}catch (Exception e){
				PublishService.logger.error(NLS.bind(PublishMessages.RRDG_Request_IncorrectParam, variableName));
				throw new IllegalArgumentException(e);
			}
		}	
		
		
		for(RPEDataSource ds : template.getDataSources()){
			String sourceValue = null;
			String sourceURI = null;
			try{
				String sourcePageName = ds.getProperty("name").getValue().getRawValue();			

				// For a name with a leading underscore, only that underscore is removed and no URI
				// is computed, so sourceURI is still null when it is written below.
				if (sourcePageName.startsWith("_")){
					sourcePageName = sourcePageName.replaceFirst("_", "");
				}
				else {
					sourceURI = "";
					// A source URI given explicitly in the request is used unchanged and gets
					// neither the publish parameters nor the page size.
					if (reportRequest.containsSource(sourcePageName)){
						sourceURI = reportRequest.getSource(sourcePageName);
					}
					else {
					// Jazz source
						sourceValue = sourcePageName;
						// Exactly one selector is added, checked in this order: artifacts, then
						// saved view, then unsaved view content. Example: name "reqs" with
						// artifacts "a,b" gives front URL + "/publish/reqs?resourceURI=a,b",
						// followed by the publish parameters and the size.
						sourceURI = Config.getInstance().getRDMFrontSideURL()+"/publish/"+sourcePageName;
						if(!reportRequest.getArtifacts().equals("")){
							sourceURI += "?resourceURI="+reportRequest.getArtifacts();	
							
						}
						else if (!reportRequest.getView().equals("")){
							sourceURI += "?viewURI="+reportRequest.getView();
							if (!reportRequest.getAddArtifacts().equals("")){
								sourceURI += "&addResourceURI="+reportRequest.getAddArtifacts();
							}
							if (!reportRequest.getRemoveArtifacts().equals("")){
								sourceURI += "&removeResourceURI="+reportRequest.getRemoveArtifacts();
							}

						} 
						else if (!reportRequest.getViewContent().equals("")){
							// Resolve the unsaved view content to resource ids
							String viewContent = reportRequest.getViewContent();
							ViewExecutor vex = new ViewExecutor(domainService, context);
							String addRIDs = reportRequest.getAddArtifacts();
							String rmRIDs = reportRequest.getRemoveArtifacts();
							// When the add or remove lists are empty, split(",") yields an array
							// holding one empty string, not an empty array.
							String resourceIds = vex.getResourceIds(viewContent, addRIDs.split(","), rmRIDs.split(","));
							//generate random cache id and cache it
							ViewResultsCache cache = new ViewResultsCache(Activator.getInstance());
							// The URI carries only a random cache key; the resolved resource IDs
							// are stored in the cache under that key.
							String cacheId = UUID.randomUUID().toString();
							cache.addToCache(cacheId, resourceIds);
							sourceURI += "?resourceCacheId="+cacheId;
						} 
						else {
							// This exception is caught by the handler below and reaches the caller
							// wrapped in an IllegalArgumentException.
							throw RRSException.newBadRequestException(NLS.bind(PublishMessages.RRDG_Request_ValidationErrorOn, sourcePageName));
						}
						
						// add url params
						sourceURI += requestURIParameters;
						
						// Add url param for size of retrieved artifacts
						if (ConfigImpl.RDM_RRDG_REPORTS_PAGE_SIZE > 0) {
							sourceURI += "&size=" + ConfigImpl.RDM_RRDG_REPORTS_PAGE_SIZE;
						}
					}
				}
				ds.addProperty(credentialProperty);

				setPropertyValue(ds, "URI", sourceURI);
			}catch (Exception e) {
				PublishService.logger.error(NLS.bind(PublishMessages.RRDG_Request_ErrorOnSource, sourceValue));
				throw new IllegalArgumentException(e);
			}
		}
		
		String outputName = reportRequest.getOutputName();
		
		String tempFolder = PublishRPEReportsUtils.getTempFolder();
		String tempLocation = tempFolder + File.separator;
		// Each requested format is handled in turn against the same runtime; any failure is logged
		// and rethrown as IllegalArgumentException.
		for (OutputFormat output : reportRequest.getOutputFormat()){
			try{
				// For every format other than DOC and NEW_PDF, the template variable "_useWordDOT"
				// is set to "true" when the template defines it.
				if (output == OutputFormat.DOC || output == OutputFormat.NEW_PDF);
				else  {
					RPEVariable var = template.getVariable("_useWordDOT");
					if (var != null) {
						setPropertyValue(var, "value", "true");	
					}
				}
				// NEW_PDF adds an output of type "New PDF" to the specification, so that setOutput
				// below has an output of that type to configure.
				if (output == OutputFormat.NEW_PDF){
					builder.addOutput(docSpec, OutputFormat.NEW_PDF.getRPEFormatName(), null);
				}
				String filename = output.getUploadFilename(outputName.trim());
				String outputFilename = tempLocation + filename;
				// Canonical paths resolve ".." segments, so an output name such as "../x" that
				// would land outside the temp folder is rejected.
				if (!isInsideFolder(tempFolder, outputFilename)) {
					throw RRSException.newBadRequestException(NLS.bind(PublishMessages.RRDG_Request_ErrorOnOutput, output));
				}
				// The calls are made in order, one per format; every call also removes outputs
				// whose type matches no requested format, and the chosen path is recorded on the
				// request.
				setOutput(context, outputFilename, output, reportRequest.getOutputFormat(), docSpec.getRuntime(), credentialProperty, reportRequest.isNumberedHeaders(), template_macroName);
				reportRequest.addLocation(outputFilename);
			}catch (Exception e) {
				PublishService.logger.error(NLS.bind(PublishMessages.RRDG_Request_ErrorOnOutput, output), e);
				throw new IllegalArgumentException(e);
			}
		}
		
		//Add the locale to the output locale metadata property
		Property outputLocaleProp = docSpec.getRuntime().getMetadata().getProperty("output locale");
		Value outputLocaleVal = outputLocaleProp.getValue();
		if ("".equals(outputLocaleVal.getContent())){
			Header langHeader = request.getFirstHeader("Accept-Language");
			if (langHeader != null) {
				Locale locale = GlobalizationUtils.getLocaleForAcceptHeader(langHeader.getValue());
				if (locale != null) {
					if (langHeader.getValue().toUpperCase().startsWith("ZH-TW")) {
						// special case 
						outputLocaleVal.setContent("zhTW");
					}
					else if (langHeader.getValue().toUpperCase().startsWith("ZH-HK")) {
						// special case 
						outputLocaleVal.setContent("zhHK");
					}
					else {
						outputLocaleVal.setContent(locale.toString());
					}
				}
			}
		}
		return docSpec;
	}
	
	public RPEReportRequest getReportRequest(){
		return this.reportRequest;
	}

	/**
	 * The trailing separator stops a sibling folder from matching: with base "/tmp/rpe", the path
	 * "/tmp/rpe2/a" fails while "/tmp/rpe/a" passes.
	 */
	private static boolean isInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return new File(path).getCanonicalPath().startsWith(prefix);
	}
	
	/**
	 * Configures every runtime output whose type equals the RPE name of the given format. Word and
	 * "New PDF" outputs get the cookies, the Word template as stylesheet, the field-refresh
	 * setting and the macro, but only when the format has a template location. PDF outputs get
	 * unicode output, a font and numbered headings. Every matching output gets the path.
	 */
	private static void setOutput(IInternalHttpServiceExecutionContext context, String outputLocation, OutputFormat outputFormat, Set<OutputFormat> requestedFormats, RPERuntime rpeRuntime, Property credentialProperty, boolean useNumberedHeaders, String macroName) throws RPEException{
		List<RPEOutput> outputs =  rpeRuntime.getOutputs();
		List<RPEOutput> rpeOutputToRemove = new LinkedList<RPEOutput>();
		String outputType;
		// An output whose type matches none of the requested formats is removed, so once all
		// formats are processed only outputs of requested types are left. Outputs with no type, or
		// an empty type, are left in place.
		for (RPEOutput rpeOutput : outputs){
			Property outputTypeProperty =  rpeOutput.getProperty("type");
			if ( outputTypeProperty != null ){
				outputType = outputTypeProperty.getValue().getRawValue();
				if (outputType != null && !outputType.equalsIgnoreCase("")) {
					if (outputType.equalsIgnoreCase(outputFormat.getRPEFormatName())){
						if (outputType.equalsIgnoreCase(OutputFormat.DOC.getRPEFormatName()) ||
								outputType.equalsIgnoreCase(OutputFormat.NEW_PDF.getRPEFormatName())){
							if (outputFormat.getWordTemplateLocation() != null){
								rpeOutput.addProperty(credentialProperty);
								setPropertyValue(rpeOutput, "stylesheet", outputFormat.getWordTemplateLocation());
								setPropertyValue(rpeOutput, "update fields", context.getService(IConfig.class).useAutorefreshWordTOC());
								if (!macroName.equals("")){
									setPropertyValue(rpeOutput, "macro", macroName);
								}
							}			
						}
						if (outputType.equalsIgnoreCase(OutputFormat.PDF.getRPEFormatName())){
							setPropertyValue(rpeOutput, "unicode output", "true");
							setPropertyValue(rpeOutput, "default font", context.getService(IConfig.class).getPublishPDFFont());
							setPropertyValue(rpeOutput, "numbered headings", String.valueOf(useNumberedHeaders));
						}
						setPropertyValue(rpeOutput, "path", outputLocation);
					}
					else {
						boolean requested = false;
						for (OutputFormat format : requestedFormats) {
							requested |= outputType.equalsIgnoreCase(format.getRPEFormatName());
						}
						if (!requested) {
							rpeOutputToRemove.add(rpeOutput);
						}
					}
				}
			}
		}	
		// Removal waits until the loop has finished, so the list is not changed while it is being
		// iterated.
		outputs.removeAll(rpeOutputToRemove);
	}
	
	
	/**
	 * Only outputs, data sources and variables are accepted; any other object throws RPEException.
	 * An existing property gets a new value, and a missing one is created and added.
	 */
	private static void setPropertyValue(Object obj, String propertyName, String value) throws RPEException{
		Property property = null;
		if (obj instanceof RPEOutput){
			property = ((RPEOutput)obj).getProperty(propertyName);
		}
		else if (obj instanceof RPEDataSource){
			property = ((RPEDataSource)obj).getProperty(propertyName);
		}
		else if (obj instanceof RPEVariable){
			property = ((RPEVariable)obj).getProperty(propertyName);
		}
		else {
			throw new RPEException(PublishMessages.RRDG_IncorrectProperty);
		}
		Value propValue = new Value(null, value);
		if (property != null){
			property.setValue(propValue);
		}
		else {
			property = new Property(propertyName,propValue);
			if (obj instanceof RPEOutput){
				((RPEOutput)obj).addProperty(property);
			}
			else if (obj instanceof RPEDataSource){
				((RPEDataSource)obj).addProperty(property);
			}
			else if (obj instanceof RPEVariable){
				((RPEVariable)obj).addProperty(property);
			}
		}
	}


	/**
	 * A plain substring test on the description, so the marker counts wherever it appears in the
	 * text.
	 */
	public boolean hasVariableProperty(RPEVariable var, String contains){
		String description = var.getProperty("description").getValue().getRawValue();
		if (description.contains(contains)){
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The first marker found wins, checked in the order image, user, boolean, date, text; an empty
	 * string means no marker was found.
	 */
	public String getVariableType(RPEVariable var){
		String description = var.getProperty("description").getValue().getRawValue();
		if (description.contains("type:image")) {
			return "image"; 
		} 
		else if (description.contains("type:user")) {
			return "user"; 
		} 
		else if (description.contains("type:boolean")){
			return "boolean";
		} 
		else if (description.contains("type:date")){
			return "date";
		} 
		else if (description.contains("type:text")) {
			return "text";
		} 
		else {
			return "";
		}
	}


	
	/**
	 * Sets the product home only when config is non-null and uses the temp folder as the work
	 * area. A temp folder error or a missing file is only logged, and execution goes on.
	 */
	public static void loadDocSpec(String docSpecURL, boolean unlicensed, String config, String dataFolder) throws URISyntaxException, MalformedURLException {
		if (config != null){
			AppUtils.setProductHome(config);
		}
		try {
			AppUtils.setProductWorkArea(PublishRPEReportsUtils.getTempFolder());
		}
		catch (IOException e) {
			PublishService.logger.error("Temporary folder not found", e);	
		}
		File fileToS = new File(docSpecURL);
		if ( !fileToS.exists() ) {
			PublishService.logger.error(docSpecURL+" does not exists");
		}	                          
		docSpecURL = fileToS.toURI().toString();
		RPEEngine engine = new RPEEngine(unlicensed);
		engine.setDebugMode(false);

		DocumentSpecificationBuilder builder = new DocumentSpecificationBuilder();
		
		RPEReportListener listener = new RPEReportListener();
		engine.registerListener(listener);
		try {
			// The file path is turned into a file URI and encoded before loading.
			RPEDocumentSpecification docSpec = builder.load(config, URIUtils.encodeURI(docSpecURL));
			Property clientProperty = docSpec.getRuntime().getMetadata().getProperty("client");
			if (clientProperty != null){
				clientProperty.setValue(new Value("","RPE Programatic Example"));
			}
			// The engine runs on its own thread, and joining it makes this call block until the
			// run ends, so the status check below sees the final state.
			Thread engineThread = engine.runDocumentSpecification(docSpec);
			if (engineThread.isAlive() && !engineThread.isInterrupted()){
				engineThread.join();
			}
			// Result paths are logged only on a finished status; interruption and engine errors
			// are printed and are not passed on to the caller.
			if (engine.getStatus() == RPEEngine.EngineStatus.finished) {
				PublishService.logger.info("Engine execution finished succesfully. The results are:");
				List<RPEResult> results = engine.getOutResults();
				for (RPEResult result : results) {
					PublishService.logger.info("\t" + result.getProperty("path").getValue().getRawValue());
				}
			}
		} catch (InterruptedException iue){
			iue.printStackTrace();
		}catch (RPEException rpee) {
			rpee.printStackTrace();
		}
	}

}
