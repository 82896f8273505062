package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

import com.ibm.rational.rpe.api.docgen.LocalDocumentGenerator;
import com.ibm.rational.rpe.api.docspec.DocumentSpecificationBuilder;
import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.api.docspec.RPEVariable;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PublishServiceUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.FileLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PublishRPEReports  {

	private String config = ""; //$NON-NLS-1$
	private LocalDocumentGenerator docGen = null;
	private IInternalHttpServiceExecutionContext context = null;
	private static String RRDG_VERSION = ""; //$NON-NLS-1$
	
	/**
	 * Initialize the Document Generator.
	 * 
	 * @throws IOException
	 * @throws Exception
	 */
	public PublishRPEReports(IInternalHttpServiceExecutionContext context) throws Exception{

		docGen = new LocalDocumentGenerator();
		docGen.addStatusListener(new RPEReportListener());

		try {
			// Copy files over from bundle to RPE internal locations
			File configFolder = PublishRPEReportsUtils.copyConfigDirectory(getRRDGVersion());
			PublishRPEReportsUtils.copyUtilsDirectory(getRRDGVersion());
			
			//Set internal folders for RRDG
			AppUtils.setProductWorkArea(PublishRPEReportsUtils.getTempFolder());
			AppUtils.setProductHome(configFolder.getAbsolutePath());
			AppUtils.setHostLogger(LogFactory.getLog("com.ibm.rational.rrdg")); // //$NON-NLS-1$
			
			// The os.name check is a case-insensitive substring match, so any name containing
			// "win" counts as Windows.
			String os =System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
	        
	        // On non-Windows systems use the configured TrueType font directory for PDF output
			if (os.contains("win") == false) { //$NON-NLS-1$
				IConfig config = context.getService(IConfig.class);
                String trueTypeFontDir = config.getPublishPDFTrueTypeFontDir();
                if (trueTypeFontDir != null && !trueTypeFontDir.equals("")) { //$NON-NLS-1$
                    System.setProperty("com.ibm.rational.rpe.pdf.truetypefontdirectory", trueTypeFontDir); //$NON-NLS-1$
                }
            }

            // Have RPE trim the generated XHTML
			System.setProperty("com.ibm.rational.rpe.trimxhtml", "true"); //$NON-NLS-1$ //$NON-NLS-2$

			// Load the configuration
			config = docGen.getConfigurationPath(configFolder.toURI());
		} 
		catch(IOException e){
			PublishService.logger.error(PublishMessages.RRDG_UnableCreateConfDirectory, e);
			// The original IOException is logged here, and a new one without its message or cause
			// is thrown.
			throw new IOException();}
		catch (Exception e) {
			PublishService.logger.error(e);
			throw e;}

        // The context is stored only after setup succeeds; getParams relies on it for cookies and
        // the configuration service.
        this.context = context;
	}
	
	public static String getRRDGVersion(){
		// The version is read once per JVM and cached in a static field; if the XML lacks exactly
		// one matching build property, it stays empty and is looked up again on the next call.
		if(RRDG_VERSION.equals("")){ //$NON-NLS-1$
			URL configURL = FileLocator.find("com.ibm.rdm.fronting.server.rrs.publish",new Path("config/rpeconfig.xml")); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				InputStream in = configURL.openStream();
				Document rpeConfigDOM = PublishServiceUtil.loadDOMInputStream(in);
				NodeList buildVersion = PublishServiceUtil.xPathQuery(rpeConfigDOM, "//feature[@tag='engine']/property[@name='build']"); //$NON-NLS-1$
				if(buildVersion != null && buildVersion.getLength() == 1){
					RRDG_VERSION = buildVersion.item(0).getAttributes().getNamedItem("value").getNodeValue();	 //$NON-NLS-1$
				}
			}
			catch(IOException e){
				PublishService.logger.debug("Unable to load rpeconfig.xml file to determine the RRDG version, using default"); //$NON-NLS-1$
				RRDG_VERSION = "1_1_2"; //$NON-NLS-1$ //back to default of 1.1.2
			}
		}
		return RRDG_VERSION;

	}
	
	/**
	 * Create the XHTML or PDF Report according to the Document Specification.
	 * 
	 * @param dsxFile
	 * @throws RPEException
	 */
    public void runReport(RPEDocumentSpecification dsxFile ) throws RPEException {
		// This blocks until the document has been generated.
		docGen.publishSync(dsxFile);
	}

	public String getConfig() {
		return config;
	}

    /**
     * This method returns the parameter information for a given report in JSON
     * @param templateURLToUse
     * @param reportLabel
     *            - report label used for the rrm dsx
     * @param reportDesc
     *            - report description used for the rrm dsx
     * @param templateLocation
     *            - location the report template is loaded from
     * @return
     */
	public String getParams(HttpRequest request, String templateURLToUse, String reportLabel, String reportDesc, String templateLocation){
		String templateName = templateURLToUse.substring(templateURLToUse.lastIndexOf('/')+1);
		
		JSONObject response = null; 
		try{
			DocumentSpecificationBuilder docSpecBuilder = new DocumentSpecificationBuilder();
			
			// The template is loaded with empty user and password, using only the OAuth cookies
			// from the context.
			Credential reportCred = new Credential("","",PublishRPEReportsUtils.getOAuthCookies(context)); //$NON-NLS-1$ //$NON-NLS-2$

			RPETemplate templ = null;
			templ = docSpecBuilder.loadTemplate(getConfig(), templateLocation, reportCred);
			
			response = new JSONObject();
			response.put("name", templateName); //$NON-NLS-1$
			response.put("label", reportLabel); //$NON-NLS-1$
			response.put("description", reportDesc); //$NON-NLS-1$
			response.put("url", templateURLToUse); //$NON-NLS-1$
			
			List<RPEDataSource> sources = templ.getDataSources();
			JSONArray sourcesArray = new JSONArray();
			response.put("sources", sourcesArray); //$NON-NLS-1$

			// List the template's data sources, skipping private ones
			for(RPEDataSource source : sources){
				JSONObject sourceJSON = new JSONObject();
				String sourceName = source.getProperty("name").getValue().getRawValue(); //$NON-NLS-1$
				// Sources whose names start with "_" are left out of the response.
				if(sourceName.startsWith("_")){ //$NON-NLS-1$
					continue;// skip since this is a private data source
				}
				sourceJSON.put("name", sourceName); //$NON-NLS-1$
				sourceJSON.put("description", source.getProperty("description").getValue().getRawValue()); //$NON-NLS-1$ //$NON-NLS-2$
				
				sourcesArray.add(sourceJSON);
			}
			
			List<RPEVariable> variables = templ.getVariables();
			JSONArray paramsArray = new JSONArray();
			response.put("params", paramsArray); //$NON-NLS-1$

			for(RPEVariable variable : variables){
				JSONObject var = new JSONObject();

				String varName = variable.getProperty("name").getValue().getRawValue(); //$NON-NLS-1$
				// Variables with access "internal" or a name starting with "_" are hidden from the
				// parameter list.
				if(!variable.getProperty("access").getValue().getRawValue().equalsIgnoreCase("internal") && !varName.startsWith("_")){ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					String varType = ReportsConstants.ParamTypes.getDefault();
					String varRequired = "false"; //$NON-NLS-1$

					String varOps = ""; //$NON-NLS-1$
					var.put("name", varName.trim()); //$NON-NLS-1$
					String varDesc = variable.getProperty("description").getValue().getRawValue(); //$NON-NLS-1$
					// the description may end with options in parentheses, e.g. desc(type:string,required:true)
					if(varDesc.contains("(")){ //$NON-NLS-1$
						//get any vars found in ()
						try{
							// Only the last "(" counts, so a description like "a (b) (type:date)"
							// yields options "type:date" and keeps "a (b) " as text.
							String optionsText = varDesc.substring(varDesc.lastIndexOf('('));
							optionsText = optionsText.substring(1,optionsText.lastIndexOf(')'));
							String[] varOptions = optionsText.split(","); //$NON-NLS-1$
							for(String varOption : varOptions){
								String[] varParams = varOption.split(":"); //$NON-NLS-1$
								// Pairs that do not split into exactly two parts, such as "a:b:c"
								// or a bare word, are ignored.
								if(varParams.length == 2){//assuming param is (<param>:<value>)
									if(varParams[1].contains("|")){ //more than 1 option available //$NON-NLS-1$
										JSONArray varParamOpsArray = new JSONArray(); 
										// A value holding "|" must be wrapped in brackets: "[a|b]"
										// becomes the array ["a","b"]; substring(1, ...) drops the
										// first character whatever it is.
										varParams[1] = varParams[1].substring(1, varParams[1].lastIndexOf(']'));
										String[] varParamOps = varParams[1].split("\\|"); //$NON-NLS-1$
										for(String varParamOp : varParamOps){
											varParamOpsArray.add(varParamOp);
										}
										var.put(varParams[0], varParamOpsArray);
									}									
									else if(varParams[0].contains("type")){ //$NON-NLS-1$
										if(ReportsConstants.ParamTypes.isParamType(varParams[1])){
											varType = varParams[1];
										}
									}
									else if(varParams[0].contains("required")){ // required attribute //$NON-NLS-1$
										varRequired = varParams[1];
									}
									else{
										var.put(varParams[0].trim(), varParams[1].trim());
									}
								}
							}}
						catch(NullPointerException | IndexOutOfBoundsException e){
							PublishService.logger.debug("No options found, or incorrectly formated, for variable " + varName); //$NON-NLS-1$
						}
						// This runs even when option parsing failed, so text from the last "(" on
						// is always cut from the description.
						varDesc = varDesc.substring(0, varDesc.lastIndexOf('('));
					}
					if(varDesc == null || varDesc.equals("")){ //$NON-NLS-1$
						varDesc = PublishMessages.RRDG_Report_ParamDefault;
					}
					var.put("description", varDesc.trim());  //$NON-NLS-1$
					var.put("type", varType.trim()); //$NON-NLS-1$
					var.put("required", varRequired.trim()); //$NON-NLS-1$
					if(!varOps.equals("")){ //$NON-NLS-1$
						var.put("op", varOps.trim()); //$NON-NLS-1$
					}
					var.put("defaultValue", variable.getProperty("default").getValue().getRawValue().trim()); //$NON-NLS-1$ //$NON-NLS-2$


					paramsArray.add(var);					
				}
			}
			//add LegacyPDFDriver option, default comes from the server configuration
			JSONObject var = new JSONObject();
			var.put("name", "LegacyPDFDriver");	 //$NON-NLS-1$ //$NON-NLS-2$
			var.put("description", "Use old PDF generator(for reports over 3000 pages)"); //$NON-NLS-1$ //$NON-NLS-2$
			var.put("type", "boolean"); //$NON-NLS-1$ //$NON-NLS-2$
			var.put("required", "false"); //$NON-NLS-1$ //$NON-NLS-2$
			IConfig config = context.getService(IConfig.class);
			var.put("defaultValue", config.useOldPDFEngineAsDefault()); //$NON-NLS-1$
			paramsArray.add(var);
 
		}
		catch(RPEException rpee){
			PublishService.logger.error(rpee);
			throw new RuntimeException(rpee);
		}
		catch(NullPointerException npe){
			PublishService.logger.error(npe);
			throw npe;
		}
		// Errors above are logged and rethrown, so response is always set when this line runs.
		return response.toString();
	}

}
