/*
 * Serves report parameters and renders reports through the RPE document-generation engine. The
 * parameter, rendering and validation entry points call setRPEHome(null) so the engine's product
 * home is the temp "rpe" folder, and they restore the previous home in a finally block.
 * loadRPEReport streams the descriptor's template and optional .dsx specification to a per-report
 * temp folder, copies the bundled utils and config folders, and builds the template and
 * specification objects. getParameters turns external variables and data sources into parameter
 * DTOs, and getParameterValuesWithFilter resolves a parameter's request URL, fetches XML from it
 * and reads values and labels with XPath. internalRenderReport rewrites data-source and output
 * properties, attaches OAuth or bearer credentials to each engine request, and publishes into a
 * fresh UUID directory that getRenderedReport and rawRenderReport read back. A shared lock object
 * serializes the temp-file and template work.
 */
package com.ibm.team.reports.service.rpe.internal;

import com.ibm.rational.rpe.api.docgen.LocalDocumentGenerator;
import com.ibm.rational.rpe.api.docgen.RRDGEngineParameters;
import com.ibm.rational.rpe.api.docspec.DocumentSpecificationBuilder;
import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.api.docspec.RPEResult;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.api.docspec.RPEVariable;
import com.ibm.rational.rpe.common.auth.AuthenticationException;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.template.api.TemplateDocumentBuilder;
import com.ibm.rational.rpe.common.template.api.TemplateException;
import com.ibm.rational.rpe.common.template.model.ConfigurationMetadata;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.IConnectionConfigurator;
import com.ibm.rational.rpe.common.utils.Pair;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.engine.RRDGEngine;
import com.ibm.team.datawarehouse.service.util.FriendsUtil;
import com.ibm.team.integration.auth.sdk.BearerTokenProviderFactory;
import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.util.oauth.OAuthAccessTokenStorageService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.dto.IReportBaseParameter;
import com.ibm.team.reports.common.dto.IReportEngineDescriptor;
import com.ibm.team.reports.common.dto.IReportParameter;
import com.ibm.team.reports.common.dto.IReportParameterValues;
import com.ibm.team.reports.common.service.ReportContentsInvalidException;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.reports.service.AbstractReportEngineService;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.reports.service.IReportEngineService;
import com.ibm.team.reports.service.IReportJobProgressMonitor;
import com.ibm.team.reports.service.rpe.internal.nls.Messages;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IResponseProcessor;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.oauth.OAuthException;

import org.apache.commons.logging.Log;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHttpRequest;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings("restriction")
public class RPEReportEngineService extends AbstractReportEngineService implements IReportEngineService {

	/**
	 * Regex for the short variable syntax: a dollar sign followed by word characters.
	 * replaceVariables uses it to turn "$name" into "${name}", so "$public/rs" becomes
	 * "${public}/rs".
	 */
	private static final String OLD_VARIABLE_FORMAT="\\$(\\w+)";
	/**
	 * Variable names that resolveVariables(ConfigurationMetadata, Map) fills with server root
	 * URLs. Together with userInput and projectAreaUUID they make up knownParameterVariables, so a
	 * parameter that depends only on these is not flagged as depending on other parameters. Note
	 * that the rm variable is resolved through the "$rrc" friend.
	 */
	private static final String PUBLIC_VARIABLE ="public";
	private static final String QM_VARIABLE 		= "qm";
	private static final String RM_VARIABLE 		= "rm";
	private static final String JTS_VARIABLE 		= "jts";
	private static final String CM_VARIABLE 		= "cm";
	/**
	 * Keys read by parseParameters from the key = value lines inside a description's { ... }
	 * block.
	 */
	private static final String PARAM_DISPLAY_X_PATH = "displayXPath";
	private static final String PARAM_IDENTIFIER_X_PATH = "identifierXPath";
	private static final String PARAM_REQUEST_URL = "requestUrl";
	private static final String PARAM_TYPE = "type";
	/**
	 * userInput carries the search filter text in getParameterValuesWithFilter; projectAreaUUID
	 * carries the report's project area UUID into URL resolution.
	 */
	private static final String USER_INPUT_VARIABLE="userInput";
	private static final String PROJECT_UUID_VARIABLE="projectAreaUUID";
	/**
	 * Fixed names used when the design and the specification are copied into the report's temp
	 * folder by copyContentToTempFile.
	 */
	private static final String TEMPLATE_FILE = "template.dta";
	private static final String SPECIFICATION_FILE = "spec.dsx";
	/**
	 * getPath returns the temp folder plus "/<uuid>/output"; readers append the extension from
	 * extensionMap, for example output.html for the HTML view.
	 */
	private static final String OUTPUT_FILE_PREFIX="output";
	/**
	 * getRenderedReport throws once the stored count for a requestId exceeds this. The first call
	 * stores 1 and call n finds n-1, so call 102 is the first rejected if no earlier call
	 * succeeded and cleared the count.
	 */
	private static final int MAX_ATTEMPTS=100;
	
	/**
	 * Outcome of internalRenderReport: a status plus the progress messages the engine's listener
	 * collected. logOutput is null when a data source still needs the user to authorize with a
	 * friend.
	 */
	private static final class ReportGenerationResult {

		private final GenerationStatus generationStatus;
		private final List<String> logOutput;

		/**
		 * SUCCESS means the engine finished and output was stored; ERROR covers engine errors,
		 * interruptions and any other status; AUTHENTICATION_REQUIRED means credentials are
		 * missing for a friend server.
		 */
		private enum GenerationStatus {
			SUCCESS, 
			ERROR, 
			AUTHENTICATION_REQUIRED,
		};
		
		public ReportGenerationResult(GenerationStatus generationStatus, List<String> logOutput) {
			this.generationStatus=generationStatus;
			this.logOutput=logOutput;
		}

	}
	
	/**
	 * Static, so attempt counts are shared by every instance, keyed by requestId. The map is
	 * synchronized, but getRenderedReport still wraps its remove-check-put sequence in a
	 * synchronized block so the increment is atomic.
	 */
	private static final Map<String, Integer> reportRenderAttempts = Collections.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * Maps a requested format to the RPE output type name compared with each output's "type"
	 * property. An unknown format maps to null, which makes every output with a non-empty type be
	 * removed.
	 */
	private static final Map<String, String> formatMap = new HashMap<>();
	/**
	 * Per-instance monitor that serializes temp-file copies, RPE home copying and template
	 * loading.
	 */
	private Object lock = new Object();
	
	/**
	 * Lazily cached by getAppRootURL, always stored without a trailing slash.
	 */
	private String appRootURL;

	static {
		formatMap.put("doc", "Word");
		formatMap.put("pdf", "PDF");
		formatMap.put("html", "Html");
		formatMap.put("xslfo", "XslFo");
	}
	
	
	/**
	 * Text and element nodes return getTextContent, which for an element joins the text of all
	 * descendants; attribute nodes return their value; every other node type yields null, which a
	 * StringBuilder appends as "null".
	 */
	private static String getTextValue(Node node) {
		
		switch (node.getNodeType()) {
		case Node.TEXT_NODE:
		case Node.ELEMENT_NODE: {
			return node.getTextContent();
		}
		case Node.ATTRIBUTE_NODE: {
			return node.getNodeValue();
		}

		default:
			return null;
		}

	}

	/**
	 * True only for a non-null, non-empty string; whitespace-only strings count as set.
	 */
	private static boolean isSet(String value) {
		if(value==null || value.isEmpty()){
			return false;
		}
		return true;
	}

	/**
	 * True only when the value exists, has content, and its raw text is non-empty.
	 */
	private static boolean isSet(Value value) {
		if(value==null || value.getContent()==null || !isSet((String)value.getRawValue())){
			return false;
		}
		return true;
	}

	
	/**
	 * Deletes children before the directory itself because File.delete fails on a non-empty
	 * directory. The return value reflects only the final delete, so a child that could not be
	 * removed shows up as a false result here.
	 */
	private static boolean deleteFile(File file) {
		if(file.isDirectory()) {
			for(String child : file.list()) {
				File childFile=new File(file, child);
				deleteFile(childFile);
			}
		}
		return file.delete();
	} 
	
	
	/**
	 * Returns the text between a matching pair of double or single quotes, or null when the
	 * segment is not a quoted literal and should be treated as an XPath expression. Expects a
	 * non-empty, trimmed segment; for example ' - ' gives " - ".
	 */
	private static String getPlainText(String displaySegment) {	
		
		//Check whether it is a plain text, if so strip the quotes and return it
		char firstChar=displaySegment.charAt(0);
		char lastChar=displaySegment.charAt(displaySegment.length()-1);
		if((firstChar=='"' && lastChar=='"') || (firstChar=='\'' && lastChar=='\'')) {
			return displaySegment.substring(1, displaySegment.length()-1);
		}
		return null;
	}

	/**
	 * Null passes through unchanged so parseParameters can tell missing keys apart from present
	 * ones.
	 */
	private static String replaceVariables(String value) {
		if(value ==null) {
			return null;
		}
		Pattern oldVariableFormat=Pattern.compile(OLD_VARIABLE_FORMAT);
		Matcher matcher=oldVariableFormat.matcher(value);
		// In the replacement, "\\$" emits a literal dollar and $1 the captured name, so "$rm/x"
		// becomes "${rm}/x"; names already in ${...} form do not match because "{" is not a word
		// character.
		value=matcher.replaceAll("\\${$1}");
		return value;
	}



	/**
	 * File extension for each output format; xslfo output is written with the ".fo" extension.
	 */
	private static final Map<String, String> extensionMap = new HashMap<>();
	
	/**
	 * Variables resolved from the environment or the request rather than from other report
	 * parameters.
	 */
	private static final Collection<String> knownParameterVariables = new HashSet<>();
	
	static {
		extensionMap.put("doc", "doc");
		extensionMap.put("pdf", "pdf");
		extensionMap.put("html", "html");
		extensionMap.put("xslfo", "fo");
		knownParameterVariables.add(PUBLIC_VARIABLE);
		knownParameterVariables.add(RM_VARIABLE);
		knownParameterVariables.add(JTS_VARIABLE);
		knownParameterVariables.add(QM_VARIABLE);
		knownParameterVariables.add(CM_VARIABLE);
		knownParameterVariables.add(USER_INPUT_VARIABLE);
		knownParameterVariables.add(PROJECT_UUID_VARIABLE);
	}
	
	/**
	 * ORs the flag into the existing settings, so flags accumulate: adding 1 and then 2 leaves 3.
	 */
	private static void addSettingFlag(IReportParameter paramDTO, int flag) {
		paramDTO.setSettings(flag | paramDTO.getSettings());
	}

	/**
	 * Replaces the five XML-special characters with entity references and copies all others, so
	 * "a<b" becomes "a&lt;b"; used before status messages are placed into error HTML.
	 */
	private static String escapeHTML(String unescapedString) {
		StringBuilder escapedString = new StringBuilder();
		for (int i = 0; i < unescapedString.length(); i++) {
			char c = unescapedString.charAt(i);
			switch (c) {
				case '>':
					escapedString.append("&gt;");
					break;
				case '<':
					escapedString.append("&lt;");
					break;
				case '&':
					escapedString.append("&amp;");
					break;
				case '\'':
					escapedString.append("&apos;");
					break;
				case '"':
					escapedString.append("&quot;");
					break;
				default:
					escapedString.append(c);
			}
		}
		return escapedString.toString();
	}	
	/**
	 * Clears the rpe/config and rpe/utils folders left in the temp folder, so the first
	 * copyRPEHomeDirectory after activation copies them again from the bundle rather than keeping
	 * files less than an hour old.
	 */
	@Override
	protected void activate() {
		super.activate();
		// Any failure is logged as a warning and activation carries on.
		try{
			// The RPE library logs through the host logger named by the rrdg.loggerID
			// configuration property.
			AppUtils.setHostLogger(LogFactory.getLog(getStringConfigProperty("rrdg.loggerID")));
			
			String tempFolderString = getReportService().getTempFolder();
			String configFolderString = tempFolderString + "/rpe/config";
			File tempFolder = new File(configFolderString);
			if(tempFolder.exists()) {
				boolean deleted = deleteFile(tempFolder);
				if(!deleted) {
					getLog().warn("Could not delete RPE config temp directory");
				}
			}
			
			String utilFolderString = tempFolderString + "/rpe/utils";
			tempFolder = new File(utilFolderString);
			if(tempFolder.exists()) {
				boolean deleted = deleteFile(tempFolder);
				if(!deleted) {
					getLog().warn("Could not delete RPE utils temp directory");
				}
			}
		}
		catch(Exception e){
			getLog().warn(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.reports.service.IReportEngineService#getParameters(com.ibm.team.reports.common.IReportDescriptor)
	 */
	@Override
	public IReportBaseParameter[] getParameters(IReportDescriptor reportDescriptor) throws TeamRepositoryException
	{
		// A LinkedList keeps the order: external template variables first, then data sources.
		List<IReportBaseParameter> parameterDTOs = new LinkedList<IReportBaseParameter>();
		// Returns the previous product home, which the finally block restores only when it is
		// non-null.
		String oldRPEHome = setRPEHome(null);
		try {
			LocalDocumentGenerator generator = createDocumentGenerator();
			RPEReport report = loadRPEReport(reportDescriptor, generator, false);
			RPEDocumentSpecification specification = report.specification;
			RPETemplate template = report.template;
			
			//Create DTOs for any top level external variables
			for(RPEVariable variable : template.getVariables()) {
				// Only variables whose access property is "external" become parameters; others
				// stay internal to the template.
				Property accessProp = variable.getProperty("access");
				if (accessProp != null) {
					Value value = accessProp.getValue();
					if ( value != null ) {
						String content = (String) value.getContent();
						if ("external".equals(content)) {
							//It has to have a name property!
							String name=(String)variable.getProperty("name").getValue().getContent();
							// Names starting with an underscore are hidden: "_internal" is skipped
							// while "my_param" is kept.
							if (name!=null && name.indexOf("_")!=0) {
								parameterDTOs.add(createParameterDTO(reportDescriptor, variable));
							}
						}
					}
				}
			}
			
			//Check template from document specification
			if (specification.getRuntime().getTemplates().size() != 0) {
				RPETemplate specTemplate = specification.getRuntime().getTemplates().get(0);
				if (specTemplate.isAvailable()) {
					template = specTemplate;
				}
			}
			
			for (RPEDataSource dataSource : template.getDataSources()) {
				Value value=dataSource.getProperty("name").getValue();
				if(value!=null) {
					String name=(String)value.getContent();
					if (name!=null && name.indexOf("_")!=0) {
						parameterDTOs.add(createParameterDTO(reportDescriptor, dataSource));
					}
				}
			}
		}
		catch (Exception e) {
			// Every failure, including an invalid template, reaches the caller wrapped in
			// TeamRepositoryException.
			throw new TeamRepositoryException(e);
		} finally {
			if (oldRPEHome != null) {
				setRPEHome(oldRPEHome);
			}
		}
		return parameterDTOs.toArray(new IReportBaseParameter[parameterDTOs.size()]);
	}	
	
	/**
	 * builder.loadTemplate runs under the shared lock, serialized with the temp-file copies.
	 */
	private RPETemplate loadTemplate(String tempFile, String config, DocumentSpecificationBuilder builder) throws RPEException {
		RPETemplate template;
		synchronized (lock)
		{
			template = builder.loadTemplate(config, tempFile);
		}
		return template;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.reports.service.IReportEngineService#getParameterValuesWithFilter(com.ibm.team.reports.common.IReportDescriptor, java.lang.String, boolean, java.lang.String, java.util.Map, java.lang.String)
	 */
	@Override
	public IReportParameterValues getParameterValuesWithFilter(IReportDescriptor reportDescriptor, String parameterName, boolean showArchived,	
			String filter, Map<String, String> parameterValues, IReportJobProgressMonitor progressMonitor, String globalConfiguration) throws TeamRepositoryException {
		// Resolves one parameter's metadata to a request URL, fetches XML from it and builds
		// parallel value and label lists. Returns a DTO holding only the name when there is no
		// request URL or the request needs login.
		String oldRPEHome = setRPEHome(null);					
		try {
			IReportParameterValues dto = createReportParameterValues();
			dto.setParameterName(parameterName);
			
			//Get metadata for parameter
			ConfigurationMetadata paramMetadata=getParameterDescription(reportDescriptor, parameterName);

			//Set up the variables that the parameter may need to be resolved
			Map<String, String> definedVariables=new HashMap<String,String>();
			// Order of the puts decides precedence: a caller parameter named userInput overrides
			// the filter, and the project area UUID put afterwards overrides any caller value of
			// that name.
			if (filter!=null) {
				definedVariables.put(USER_INPUT_VARIABLE, filter);
			}
			
			// parameterValues must not be null; putAll would throw and the error would be wrapped
			// below.
			definedVariables.putAll(parameterValues);

			// add project area contexts to variable values
			definedVariables.put(PROJECT_UUID_VARIABLE, reportDescriptor.getProjectArea().getItemId().getUuidValue());

			//Resolve any variables in the parameter
			paramMetadata = resolveVariables(paramMetadata, definedVariables);
			
			// After resolution the request URL holds concrete server roots and parameter values in
			// place of its variables.
			String requestUrl = paramMetadata.getRequestURL();
			
			if(!isSet(requestUrl)) {
				return dto;
			}
		

			//At this point the parameter should be completely descriptive
			//i.e. they have a requestUrl
			String selectionXPath=paramMetadata.getIdentifierXPath();
			// With an identifier XPath the parameter is a selection list; without one the resolved
			// URL itself becomes the single value and label.
			if (isSet(selectionXPath)) {
				
				Document doc=null;
				try {
				  // An explicit global configuration wins; otherwise the project area's
				  // configuration, which may be null, so no header is sent.
				  doc = doGet(requestUrl, globalConfiguration != null ? globalConfiguration : getLocalConfiguration(reportDescriptor));
				} catch (NotLoggedInException e) {
					//TODO provide a different error message here
					return dto;
				}

				// use XPath to extract the values and labels
				XPathFactory xPathFactory = XPathFactory.newInstance();
				XPath xPath = xPathFactory.newXPath();
				// Every node matched by the identifier XPath becomes one value, in document order.
				NodeList valueList = (NodeList) xPath.evaluate(selectionXPath, doc, XPathConstants.NODESET);
				List<String> selectionValues=new ArrayList<String>();
				for (int i =0; i < valueList.getLength(); i++) {
					selectionValues.add(getTextValue(valueList.item(i)));
				}
				dto.getValues().addAll(selectionValues);
								
				String displayXPath=paramMetadata.getDisplayXPath();
				// Without a display XPath each label equals its value.
				if (! isSet(displayXPath)) {
					// no display XPath expression, use values as labels
					dto.getLabels().addAll(selectionValues);
				} else {
					//Build labels from the displayXPath
					StringBuilder [] labelBuffers = new StringBuilder[selectionValues.size()];
					for (int i =0; i < labelBuffers.length; i++) {
						labelBuffers[i] = new StringBuilder();
					}
					// The display expression is split on "+" into segments that are either quoted
					// literals or XPath expressions. For "title + ' (' + id + ')'" with two
					// values, labels such as "Foo (1)" and "Bar (2)" are built segment by segment.
					String [] displaySegments = displayXPath.split("\\+");

					for (int i =0; i < displaySegments.length; i++) {
						String segment = displaySegments[i].trim();
						String plainText=getPlainText(segment);
						if(plainText==null) {
							NodeList result = (NodeList) xPath.evaluate(segment, doc, XPathConstants.NODESET);
							// Each XPath segment must return exactly one node per value so the
							// i-th node joins the i-th label; any other count aborts the request.
							if (result == null || result.getLength() != labelBuffers.length) {
								throw new TeamRepositoryException("Display expression returns invalid result");
							}
							int j=0;
							for(StringBuilder sBuilder : labelBuffers) {
								sBuilder.append(getTextValue(result.item(j++)));
							}
						} else {
							// A literal segment is appended unchanged to every label.
							for(StringBuilder sBuilder : labelBuffers) {
								sBuilder.append(plainText);
							}
						}
					}
					for(StringBuilder sBuilder : labelBuffers) {
						dto.getLabels().add(sBuilder.toString());
					}
				}
			} else {
				// No identifier XPath, so the URL is offered as the only choice.
				dto.getValues().add(requestUrl);
				dto.getLabels().add(requestUrl);
			}
			return dto;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		} finally {
			if (oldRPEHome != null) {
				setRPEHome(oldRPEHome);
			}
		}
	}
	
 
	/**
	 * Rebuilds the URL through the multi-argument URI constructor, which percent-encodes
	 * characters not allowed in a URI, such as a space becoming %20. Then checks the target, adds
	 * the configuration header, and sends the request through the authenticating client with a
	 * processor that parses the XML body. The result stays null if the processor never ran.
	 */
	private Document doGet(String url, String configuration)
			throws URISyntaxException, IOException, TeamRepositoryException {
		
		URL urlObj = new URL(url);
		URI encodedUrl = new URI(urlObj.getProtocol(),
				urlObj.getUserInfo(), urlObj.getHost(),
				urlObj.getPort(), urlObj.getPath(),
				urlObj.getQuery(), urlObj.getRef());
		url = encodedUrl.toString();
		// The check runs on the encoded form, the same string that is sent.
		checkRequestTarget(url);
		HttpHost host = new HttpHost(urlObj.getHost(), urlObj.getPort(), urlObj.getProtocol());
		HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(), url);
		if(configuration!=null){
			 request.addHeader(CONFIGURATION_HEADER, configuration);
		}
		
		XmlResponseProcessor responseProcessor = new XmlResponseProcessor();
		IAuthenticatingClientService clientService = getClientService();
		
		// A provider that still requires authentication becomes NotLoggedInException, which
		// getParameterValuesWithFilter turns into an empty result.
		IAuthenticatingClientService.ProviderStatus status = clientService.send(host, request, true, responseProcessor);
		if (status == IAuthenticatingClientService.ProviderStatus.PROVIDER_REQUIRES_AUTH) {
			throw new NotLoggedInException();
		}
		
		Document doc = responseProcessor.getDocument();
		
		return doc;
	}

	/**
	 * URLs under this server's root always pass, and so does any URL when OIDC mode is on;
	 * otherwise the URL must match a configured friend or the request is refused.
	 */
	private void checkRequestTarget(String url) throws IOException, TeamRepositoryException {
		if (url.startsWith(getAppRootURL()) || AppModeUtil.isOidcEnabled()) {
			return;
		}
		if (FriendsUtil.getFriendForUrl(url) == null) {
			throw new TeamRepositoryException("Cannot access non-friend URI " + url);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.reports.service.IReportEngineService#getRenderedReport(com.ibm.team.reports.common.IReportDescriptor, java.util.Map, boolean, boolean, java.lang.String, java.lang.String, java.lang.String, com.ibm.team.reports.service.IReportJobProgressMonitor, java.lang.String)
	 */
	@Override
	public String getRenderedReport(IReportDescriptor reportDescriptor, Map<String, String> parameters, boolean showArchived, 
		boolean rcpCall, String urlPrefix, String serverURL, String requestId, IReportJobProgressMonitor progressMonitor,String globalConfiguration)
		throws TeamRepositoryException {
		
		// Renders the report as HTML into a new UUID directory and returns the file's text, or
		// error HTML when the engine failed or authentication is needed.
		String oldRPEHome = setRPEHome(null);
		try {
			synchronized (reportRenderAttempts) {
			// Read, check and store as one step under the map's monitor, so concurrent calls with
			// the same requestId each see a distinct count.
			Integer attempts=reportRenderAttempts.remove(requestId);
			if(attempts==null) {
				attempts=0;
			}
			if(attempts>MAX_ATTEMPTS) {
				throw new TeamRepositoryException("Too many attempts to render report");
			}
			reportRenderAttempts.put(requestId,attempts+1);
			}
	
			UUID reportDirectoryUUID=UUID.generate();
			ReportGenerationResult renderResult = internalRenderReport(reportDescriptor, "html", parameters, reportDirectoryUUID, progressMonitor, globalConfiguration);
			if (renderResult.generationStatus == ReportGenerationResult.GenerationStatus.ERROR) {
				// Engine progress messages are shown, each HTML-escaped, under the generic error
				// heading.
				return getErrorHtml(renderResult.logOutput);
			} else if (renderResult.generationStatus == ReportGenerationResult.GenerationStatus.AUTHENTICATION_REQUIRED) {
				// The authentication case shows only the heading and the generic line, with no
				// messages.
				return getErrorHtml(Collections.<String> emptyList());
			}
	        
			String path=getPath(reportDirectoryUUID);
			// The engine's HTML output is read as UTF-8 in 1024-character chunks.
			FileInputStream fis=new FileInputStream(path+'.'+extensionMap.get("html"));
			InputStreamReader inputStreamReader= new InputStreamReader(fis,"UTF-8");
			StringBuilder result=new StringBuilder();
			char [] buf=new char[1024];
			for(int charsRead = inputStreamReader.read(buf); charsRead != -1; charsRead = inputStreamReader.read(buf))
			{
				result.append(buf, 0, charsRead);
			}
			inputStreamReader.close();
			// A successful render clears the count, so later attempts with the same requestId
			// start from zero.
			reportRenderAttempts.remove(requestId);
			return result.toString();
		}
		catch (Exception e) {
			throw new TeamRepositoryException(e);
		} finally {
			if (oldRPEHome != null) {
				setRPEHome(oldRPEHome);
			}
		}
	}
	
    
	/**
	 * Builds a div with a heading, a generic line and one escaped line per message.
	 */
	private String getErrorHtml(List<String> publishOutput) {

		StringBuilder html = new StringBuilder();
		html.append("<div id=\"report\">");
		html.append("<span style=\"font-size:16px\">" + Messages.getString("GenerateReportError.0") + "</span><br><br>");
		html.append(Messages.getString("GenerateReportError.1") + "<br>");

		for (String statusMessage : publishOutput) {
			html.append(escapeHTML(statusMessage) + "<br>");
		}

		html.append("</div>");

		return html.toString();
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.reports.service.IReportEngineService#rawRenderReport(com.ibm.team.reports.common.IReportDescriptor, java.lang.String, java.util.Map, boolean, java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.ibm.team.reports.service.IReportJobProgressMonitor, java.lang.String)
	 */
	@Override
	public void rawRenderReport(IReportDescriptor reportDescriptor, String format, Map<String, String> parameters, boolean showArchived, 
		String urlPrefix, HttpServletRequest req, HttpServletResponse resp, IReportJobProgressMonitor progressMonitor, String globalConfiguration)
		throws TeamRepositoryException {	
		// Renders in the requested format into a new UUID directory and streams the output file's
		// bytes straight to the servlet response.
		String oldRPEHome = setRPEHome(null);
		try{
			UUID reportDirectoryUUID=UUID.generate();
			internalRenderReport(reportDescriptor, format, parameters, reportDirectoryUUID, progressMonitor, globalConfiguration);
			
			//TODO handle render errors - check status codes
			String path=getPath(reportDirectoryUUID);
			try{
				// A null format uses "htm"; otherwise the extension comes from extensionMap.
				String fileExtension = getFileExtension(format);
	        	FileInputStream in = new FileInputStream(path+"."+fileExtension);
	        	ServletOutputStream outputStream = resp.getOutputStream();
	        	try {
	    			byte[] buffer = new byte[8192];
	    			// Copies in 8 KB blocks until read returns -1; both streams are closed in the
	    			// finally block even if writing fails.
	    			for (int charsRead = in.read(buffer); charsRead != -1; charsRead = in.read(buffer)) {
	    				outputStream.write(buffer, 0, charsRead);
	    			}
	    		} finally {
				    in.close();
				    outputStream.close();
	    		}
			}
			catch(FileNotFoundException e){
				throw new TeamRepositoryException(Messages.getString("GenerateReportError.0"));
			}
		}
		catch(Exception e){
			throw new TeamRepositoryException(e);
		} finally {
			if (oldRPEHome != null) {
				setRPEHome(oldRPEHome);
			}
		}
	}


	/* (non-Javadoc)
	 * @see com.ibm.team.reports.service.IReportEngineService#processReportDescriptor(com.ibm.team.reports.common.IReportDescriptor, int)
	 */
	@Override
	public void processReportDescriptor(IReportDescriptor reportDescriptor, int options) throws TeamRepositoryException {
		// option bit 2 requests validation of the report contents
		if((options & 2) != 0) {
			// Validation loads the report with validateOnly set, which checks the template version
			// and parses any specification but skips template loading; the result is discarded and
			// exceptions propagate as thrown.
			String oldRPEHome = setRPEHome(null);
			try {
				loadRPEReport(reportDescriptor, createDocumentGenerator(), true );
			} finally {
				if (oldRPEHome != null) {
					setRPEHome(oldRPEHome);
				}
			}
		}
		return;
	}
	
	
	/* (non-Javadoc)
	 * @see com.ibm.team.reports.service.IReportEngineService#getReportEngineDescriptor()
	 */
	@Override
	public IReportEngineDescriptor getReportEngineDescriptor() {
		// The export values and labels are parallel lists, so pdf pairs with "PDF", doc with
		// "Word" and xslfo with "XSL-FO"; html is not offered as an export.
		IReportEngineDescriptor descriptor=createReportEngineDescriptor();
		descriptor.setTitleHidden(false);
		// Declares that this engine accepts configuration contexts, which internalRenderReport
		// passes on through the Configuration-Context property.
		descriptor.setSupportsConfigurations(true);
		descriptor.getExportValues().add("pdf");
		descriptor.getExportLabels().add("PDF");
		descriptor.getExportValues().add("doc");
		descriptor.getExportLabels().add("Word");
		descriptor.getExportValues().add("xslfo");
		descriptor.getExportLabels().add("XSL-FO");
		return descriptor;
	}
	
	/**
	 * Copies the bundled utils and config folders into the temp rpe folder under the shared lock
	 * and returns that folder as the RPE home.
	 */
	private File copyRPEHomeDirectory() throws IOException, TeamRepositoryException {
		File rpeHome;
		synchronized (lock) {
			String tempFolderString = getReportService().getTempFolder();
			tempFolderString += "/rpe";
	
			rpeHome = new File(tempFolderString);

			copyFolderFromBundle("utils", rpeHome);
			copyFolderFromBundle("config", rpeHome);
		}
		return rpeHome;
	}
	


	
	/**
	 * Copies every file entry under the named bundle folder to the destination, keeping the
	 * bundle-relative path, so "/config/x" lands in destFolder/config/x.
	 */
	private void copyFolderFromBundle(String folderName, File destFolder)
			throws IOException, FileNotFoundException, TeamRepositoryException {
		Bundle bundle = Platform.getBundle("com.ibm.team.reports.service.rpe");
		
		// 3600000 ms is one hour; copies newer than this are reused instead of rewritten.
		long oneHourAgo=System.currentTimeMillis()-3600000;
		ensureDirectoryExists(destFolder);
		for(Enumeration<?> bundleFiles = bundle.findEntries("/"+folderName, null, true); bundleFiles.hasMoreElements();) {
			Object obj=bundleFiles.nextElement();
			if(obj instanceof URL) {
				URL url=(URL)obj;
				String path=url.getPath();
				// Directory entries end with "/" and are skipped; their contents arrive as
				// separate entries.
				if(path.endsWith("/")) {
					continue;
				}
				File f=new File(destFolder, path);				
				if (f.exists() && f.lastModified()>oneHourAgo) {
					continue;
				}
				File parent=f.getParentFile();
				if(parent!=null && ! parent.exists()) {
					// A parent directory that cannot be created aborts the copy with a message
					// naming the path.
					boolean ok=parent.mkdirs();
					if(!ok) {
						throw new TeamRepositoryException(NLS.bind(Messages.getString("ConfigFileNotCopied.0"), path));
					}
				}
				InputStream in=url.openStream();
				// Opened with append false, so a stale copy is overwritten completely.
				FileOutputStream out=new FileOutputStream(f,false);
		        try {
		            byte[] buffer = new byte[8192];
		            for (int charsRead = in.read(buffer); charsRead != -1; charsRead = in.read(buffer)) {
		                out.write(buffer, 0, charsRead);
		            }
		        } finally {
			        in.close();
			        out.close();
		        }
		    }
	    }
	}

	/**
	 * Reads only the text between the first "{" and the first "}" after it, one key = value per
	 * line, splitting on the first "=" so values may contain "=". For "x {\n requestUrl =
	 * $public/rs\n identifierXPath = //id\n}" the metadata gets "${public}/rs" and "//id". Lines
	 * without "=" are skipped and a repeated key keeps its last value.
	 */
	private static ConfigurationMetadata parseParameters(String params) {
		//Extract the parameters out of the descriptor
		//The descriptor holds a { ... } block with one
		//propertyKey = propertyValue pair per line
		
		ConfigurationMetadata metadata = new ConfigurationMetadata();
		
		//Default values, otherwise constructor defaults set metadata string parameters to null
		metadata.setRequestURL("");
		metadata.setIdentifierXPath("");
		metadata.setDisplayXPath("");
		
		Map<String, String> parameters=new LinkedHashMap<String,String>();
		// Null, a text without "{" or a block without "}" returns metadata holding only the
		// empty-string defaults.
		if (params==null) {
			return metadata;
		}
		params=params.trim();
		int index=params.indexOf('{');
		if (index==-1) {
			return metadata;
		}
		
		params=params.substring(index+1);
		index=params.indexOf('}');
		if (index==-1) {
			return metadata;
		}
		params=params.substring(0, index);
		params=params.trim();
		// Lines are split on "\n"; trim also removes a trailing "\r".
		String [] tokens=params.split("\n");
		for(String token : tokens) {
			token=token.trim();
			if(token.length()==0) {
				continue;
			}
			index=token.indexOf('=');
			if(index==-1){
				continue;
			}
			String name=token.substring(0,index).trim();
			String value=token.substring(index+1).trim();
			parameters.put(name, value);
		}
		// The type is set even when absent, in which case null is passed.
		String valueType = parameters.get(PARAM_TYPE);
		metadata.setValueType(valueType);
					
		String requestURL=replaceVariables(parameters.get(PARAM_REQUEST_URL));
		if(requestURL!=null) {
			metadata.setRequestURL(requestURL);
		}
	
		String identifierXPath=replaceVariables(parameters.get(PARAM_IDENTIFIER_X_PATH));
		if(identifierXPath!=null) {
			metadata.setIdentifierXPath(identifierXPath);
		}
		
		String displayXPath=replaceVariables(parameters.get(PARAM_DISPLAY_X_PATH));
		if(displayXPath!=null) {
			metadata.setDisplayXPath(displayXPath);
		}
		return metadata;
	}
	
	
	/**
	 * Writes the report design to template.dta in the report's temp folder under the shared lock.
	 */
	private String streamTemplateContentToDisk(IReportDescriptor reportDescriptor)
			throws TeamRepositoryException, IOException {
		String path;
		synchronized (lock)
		{
			path = copyContentToTempFile(reportDescriptor,
					getReportService().openReportDesign(reportDescriptor), TEMPLATE_FILE);
		}
		return path;
	}
	
	/**
	 * Copies the report content whose key equals contentName into the report's temp folder under
	 * that same name; returns null when no content has that key.
	 */
	private String streamReportContentToDisk(IReportDescriptor reportDescriptor,
			String contentName) throws IOException, TeamRepositoryException {
		synchronized (lock)
		{
			String path = null;
			for (Iterator<Map.Entry<String, IContent>> iter = reportDescriptor.getContents().entrySet().iterator() ; iter.hasNext(); ) {
				Map.Entry<String, IContent> entry = iter.next();
				String k = entry.getKey();
				if(entry.getKey().equals(contentName)){
					path = k;
					break;
				}
			}
			if (path == null) {
				return null;
			}		
			return copyContentToTempFile(reportDescriptor,
					getReportService().openReportResource(reportDescriptor, path),
					contentName);
		}
	}

	/**
	 * Copies the first content whose key ends with ".dsx", in the map's iteration order, to
	 * spec.dsx; returns null when there is none, which loadRPEReport treats as having no
	 * specification.
	 */
	private String streamSpecContentToDisk(IReportDescriptor reportDescriptor)
			throws TeamRepositoryException, IOException {
		String path;
		synchronized (lock)
		{
			path = null;
			for (Iterator<Map.Entry<String, IContent>> iter = reportDescriptor.getContents().entrySet().iterator() ; iter.hasNext(); ) {
				Map.Entry<String, IContent> entry = iter.next();
				String k = entry.getKey();
				if(k.endsWith(".dsx")){
					path = k;
					break;
				}
			}
			if (path == null) {
				return null;
			}		
			
			path = copyContentToTempFile(reportDescriptor,
					getReportService().openReportResource(reportDescriptor, path), SPECIFICATION_FILE);
		}
		return path;
	}

	/**
	 * Files live in a folder named by the report item's UUID. When the descriptor has no modified
	 * date, reportModified stays -1 and the file is always rewritten. For example, a copy written
	 * thirty minutes ago is rewritten if the report was modified after it, and kept otherwise.
	 */
	private String copyContentToTempFile(IReportDescriptor reportDescriptor,
			InputStream inputStream, String fileName)
			throws FileNotFoundException, TeamRepositoryException {
		String folder = reportDescriptor.getItemId().getUuidValue();
		folder = getReportService().getTempFolder() + "/" + folder;	
	
		File directory = new File(folder);
		ensureDirectoryExists(directory);
		String path = directory.getAbsolutePath() + "/" + fileName;
		File file = new File(path);
		long reportModified = -1;
		if (reportDescriptor.modified() != null) {
			reportModified = reportDescriptor.modified().getTime();
		}
		long oneHourAgo=System.currentTimeMillis()-3600000; 
		//Rewrite the file if it is missing, older than the report or older than an hour
		if (reportModified==-1 || !file.exists() || file.lastModified() < reportModified || file.lastModified()<oneHourAgo) {			
			// Opened with append false, so each rewrite replaces the whole file.
			FileOutputStream outputStream = new FileOutputStream(file, false);
			try {			
				Util.copy(inputStream, outputStream);
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			} finally {
				// Close failures are ignored so that the input stream is still closed.
				try {
					outputStream.close();
				} catch (IOException e) {
				}
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		
		} else {
			// The input stream is closed on this path too; the caller never has to close it.
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		return path;
	}

	/**
	 * Prepares the template and specification, then publishes synchronously and maps the engine
	 * status to a ReportGenerationResult. Precondition: parameter values are non-null, since they
	 * are checked for quotes.
	 */
	private ReportGenerationResult internalRenderReport(IReportDescriptor reportDescriptor, String format,
			Map<String, String> parameters, UUID reportDirectoryUUID, IReportJobProgressMonitor progressMonitor,
			String globalConfig) throws TeamRepositoryException {
		try {
			// Null for an unrecognized format, which later removes every typed output.
			String rpeFormat=formatMap.get(format);
			LocalDocumentGenerator generator = createDocumentGenerator();
			RPEReport report = loadRPEReport(reportDescriptor, generator, false);
			RPEDocumentSpecification specification = report.specification;
			RPETemplate template = report.template;
			
			//Empty cookies property shared by all data sources
			Property cookieProperty=PropertyUtils.makeProperty("cookies","", " ");
			//Replace the cookies property and switch authentication to OAuth on every data source
			
			for (RPEDataSource dataSource : template.getDataSources()) {
				// Any cookies property from the template is removed before the shared empty one is
				// added.
				Property cookieProp=dataSource.getProperty("cookies");
				if(cookieProp!=null) {
					dataSource.removeProperty(cookieProp);
				}
				dataSource.addProperty(cookieProperty);
				Property authProperty = dataSource.getProperty("authentication");
				// The authentication switch applies only where the data source already has that
				// property with a value.
				if (authProperty != null && authProperty.getValue() != null) {
					authProperty.getValue().setContent("oauth");
				}
			}
			// Data-source URIs are copied by position from the specification's template, with
			// server variables resolved.
			if (specification.getRuntime().getTemplates().size() > 0) {
				RPETemplate templateFromSpec = specification.getRuntime().getTemplates().get(0);
				modifyDataSourceProperties(template, templateFromSpec, reportDescriptor);
			}

			for (Map.Entry<String,String> entry : parameters.entrySet()) {
				String param = entry.getKey();
				String value = entry.getValue();
				// Strips one layer of surrounding single quotes, writing back into the caller's
				// map. Replacing the value of an existing key does not change the map's structure,
				// so iterating over entrySet while doing this is allowed.
				if (value.startsWith("'") && value.endsWith("'")){
					parameters.put(param, value.substring(1, value.length()-1));
				}
			}
			// Runs after the URIs from the specification, so a parameter named after a data source
			// overrides the URI copied from it.
			modifyDataSourceURLs(template, parameters, reportDescriptor);
		
			setUserLocale(specification);

			// The specification's templates are replaced by this modified template, so the engine
			// publishes only this one.
			specification.getRuntime().getTemplates().clear();
			specification.getRuntime().addTemplate(template);
			//Set any variables not bound to datasources

			Map<String,RPEVariable> variablesByName=new HashMap<String,RPEVariable>();
			// Keyed by the name property; of two variables with the same name, the later one wins.
			for(RPEVariable variable : template.getVariables()){
				variablesByName.put((String)variable.getProperty("name").getValue().getContent(), variable);
			}
			//Set incoming parameters
			for (Map.Entry<String,String> entry : parameters.entrySet()) {
				String param = entry.getKey();
				String value = entry.getValue();
				// Values were already unquoted once above, so this removes a second layer: ''a''
				// ends up as a.
				if (value.startsWith("'") && value.endsWith("'")){
					value=value.substring(1, value.length()-1);
				}
				RPEVariable variable=variablesByName.get(param);
				if (variable!=null) {
					// Only variables with a value property can take an incoming parameter; unknown
					// parameter names are ignored.
					Property property=variable.getProperty("value");
					if(property!=null){
						property.getValue().setContent(value);
					}
				}
			}
			//Default params if there is no incoming parameter
			for (Map.Entry<String,RPEVariable> entry : variablesByName.entrySet()) {
				RPEVariable variable=entry.getValue();
				Value value = variable.getProperty("value").getValue();
				if(!isSet(value)) {
					IReportParameter param = createParameterDTO(reportDescriptor, variable);
					String defaultValue=param.getDefaultValue();
					if(defaultValue!=null) {
						value.setContent(defaultValue);
					}
				}
			}
			//Handles configurations
			String configurationUrl = globalConfig != null ? globalConfig : getLocalConfiguration(reportDescriptor);
	
			// Every data source gets the Configuration-Context property, either replacing its
			// value or adding it.
			if (configurationUrl!=null) {
				getLog().debug("Setting configuration header property to " + configurationUrl);
				for (RPEDataSource datasource : template.getDataSources()) {
					Property configProperty = datasource.getProperty("Configuration-Context");
					Value configValue = new Value(null, configurationUrl);
					if (configProperty != null) {
						configProperty.setValue(configValue);
					} else {
						configProperty = new Property("Configuration-Context", configValue);
						datasource.addProperty(configProperty);
					}
				}
			}
			//Keep only outputs of the requested format and write them to the report directory
			String path=getPath(reportDirectoryUUID);
			Iterator<RPEOutput> outputIterator = specification.getRuntime().getOutputs().iterator();
			// Links inside the output point at the reports content service under this report
			// directory's UUID, where putOutputInContentService stores images and stylesheets.
			String outputPrefix = getPublicRepositoryURL()
					+ "service/com.ibm.team.reports.service.internal.IReportsContentService/contents/"
					+ reportDirectoryUUID.getUuidValue() + '/';
			while (outputIterator.hasNext()) {
				RPEOutput output=outputIterator.next();
				// The prefix is set on every output, including those removed a few steps later.
				Property outputPrefixProp = output.getProperty("prefix");
				if (outputPrefixProp==null) {
					Value prefixValue = new Value("prefix", "");
					outputPrefixProp = new Property("prefix", prefixValue);
					output.addProperty(outputPrefixProp);
				}
				outputPrefixProp.getValue().setContent(outputPrefix);
				Property outputTypeProperty = output.getProperty("type");		
				// Outputs without a type, or with an empty type, are kept as they are, with no
				// path set.
				if (outputTypeProperty==null){
					continue;
				}
				String outputType=outputTypeProperty.getValue().getRawValue();
				if (outputType==null || outputType.length()==0) {
					continue;
				}
				if (! outputType.equals(rpeFormat)) {
					outputIterator.remove();
					continue;
				}
				Property outputPathProperty=output.getProperty("path");
				Value newOutputValue=new Value(null,path);
				if (outputPathProperty!=null){
					outputPathProperty.setValue(newOutputValue);	
				} else {
					outputPathProperty=new Property("path",newOutputValue);
					output.addProperty(outputPathProperty);
				}
				// A stylesheet named by the output is copied from the report contents into the
				// report's temp folder; if the report has no such content only a warning is
				// logged.
				Property styleSheetProperty = output.getProperty("stylesheet");
				if (styleSheetProperty != null) {
					String styleSheetPath = (String) styleSheetProperty.getValue().getContent();
					if (styleSheetPath != null && !styleSheetPath.isEmpty()) {
						if (streamReportContentToDisk(reportDescriptor, styleSheetPath) == null) {
							getLog().warn(NLS.bind(Messages.getString("MissingStylesheetWarning.0"), styleSheetPath));
						}
					}
				}
			}
	

			// Null means a friend lacks a stored token and a 401 challenge has already been
			// written to the response.
			Map<IFriend, OAuthInfo> configDataMap = getOAuthInfoForDataSources(template);
			if (configDataMap != null) {

				// The entry under the null key is the local server's credentials; removing it
				// leaves a map of friends only. It is null when no data source points at this
				// server.
				OAuthInfo localInfo = configDataMap.remove(null);
				OAuthConnectionConfigurator connectionConfigurator = new OAuthConnectionConfigurator(TeamServiceContext
						.getCurrent().getUserid(), getAppRootURL(), localInfo, configDataMap);

				
				
				// register the listener to capture the generator output
				final List<String> publishStatusMessages = new ArrayList<String>();
				// Progress messages are collected into the list returned with the result, which
				// getErrorHtml shows on failure.
				RPEListener statusListener = new RPEListener() {
					public void progress(String status) {
						publishStatusMessages.add(status);
					}
				};
				generator.registerListener(statusListener);
				
				generator.setConnectionConfigurator(connectionConfigurator);
				// Lets the job's progress monitor stop the generator while publishSync is running.
				RPECancelHelper cancelHelper = new RPECancelHelper(generator);
				progressMonitor.setCancelHelper(cancelHelper);
				RRDGEngineParameters params = new RRDGEngineParameters(specification, 0);
				
				// Engine debug mode follows the debug level of the rrdg logger.
				Log log = (Log)LogFactory.getLog(getStringConfigProperty("rrdg.loggerID"));
				if (log!=null && log.isDebugEnabled()) {
					params.setDebugMode(true);
				}
			
				// Blocks until the engine finishes, fails or is stopped.
				RRDGEngine.EngineStatus publishStatus = generator.publishSync(params);

				if (publishStatus == RRDGEngine.EngineStatus.error) {
					progressMonitor.assertNotCancelled();

					// Each friend URL the configurator sent during publishing is probed again; any
					// status other than PROVIDER_RESPONDED reports AUTHENTICATION_REQUIRED, and if
					// all respond the failure is reported as ERROR.
					for (URL url : connectionConfigurator.friendToRequestedDataUrl.values()) {	
						IAuthenticatingClientService.ProviderStatus status;
						IAuthenticatingClientService clientService = getClientService();
						HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(), url.toString());
						HttpHost host = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
						status = clientService.send(host, request, true, null);
						
						if (status == IAuthenticatingClientService.ProviderStatus.PROVIDER_RESPONDED) {
							continue;
						} else {
							// Authentication is required for one of the requested friends
							return new ReportGenerationResult(ReportGenerationResult.GenerationStatus.AUTHENTICATION_REQUIRED, publishStatusMessages);
						}
						
					}
					
					// RPE encountered an error during report generation
					return new ReportGenerationResult(ReportGenerationResult.GenerationStatus.ERROR, publishStatusMessages);
				}

				if (publishStatus == RRDGEngine.EngineStatus.finished) {
					if(getLog().isDebugEnabled())
					{
						Iterator<RPEResult> iter = generator.getResults().iterator();
						while (iter.hasNext()) {
							RPEResult result = iter.next();
							String outputPath=(String)result.getProperty("path").getValue().getRawValue();
							getLog().debug("Report output written to " + outputPath);
						}
					}
					// now we must write generated files into content store
					putOutputInContentService(reportDescriptor, reportDirectoryUUID);
					return new ReportGenerationResult(ReportGenerationResult.GenerationStatus.SUCCESS, publishStatusMessages);
				}

				if (publishStatus == RRDGEngine.EngineStatus.interrupted) {
					progressMonitor.assertNotCancelled();
					
					// The publish was cancelled outside of the normal job-cancel monitor
					return new ReportGenerationResult(ReportGenerationResult.GenerationStatus.ERROR, publishStatusMessages);
				}
				
				// Any other status is treated as an error
				return new ReportGenerationResult(ReportGenerationResult.GenerationStatus.ERROR, publishStatusMessages);
				
			} else {

				// No local configuration data, this means authentication is being requested
				return new ReportGenerationResult(ReportGenerationResult.GenerationStatus.AUTHENTICATION_REQUIRED, null);
			}
		} catch (Exception e) {
			// Any failure, including an authentication challenge raised while sending, is wrapped.
			throw new TeamRepositoryException(e);
		}		
	}

	/**
	 * Returns the configuration's UUID, taken from the current request or from the project area's
	 * default configuration. Returns null when there is no project area, configuration management
	 * is off, or no configuration is found.
	 */
	private String getLocalConfiguration(IReportDescriptor reportDescriptor) throws TeamRepositoryException {
		// Handles configurations
		IProjectAreaHandle projectArea = reportDescriptor.getProjectArea();
		
		if (projectArea != null) {
			IInternalReportService service = getService(IInternalReportService.class);
			if (!service.isConfigurationManagementEnabled(projectArea)) {
				getLog().debug(
						NLS.bind("Project area for report {0} is not configuration aware.",
						reportDescriptor.getName()));
				return null;
			}
			IConfiguration configuration = TeamServiceContext.getCurrent().getConfiguration();
			if (configuration == null) {
				getLog().debug("No configuration set in request; using default configuration for project area.");
				UUID projectAreaItemId = projectArea.getItemId();
				if (projectAreaItemId != null) {
					configuration = getDefaultConfiguration(projectAreaItemId);
				}
			}
			if (configuration != null) {
				return configuration.getItemId().getUuidValue();
			}
		}
		return null;
	}

	/**
	 * Streams the template, rejects versions above 2 (a version 3 template fails), streams any
	 * specification, copies the RPE home, and then loads or creates the specification and loads
	 * the template. With validateOnly it stops after the specification and returns null.
	 */
	private RPEReport loadRPEReport(IReportDescriptor reportDescriptor, LocalDocumentGenerator generator, boolean validateOnly)
			throws ReportContentsInvalidException, TeamRepositoryException {
		String templateFile;
		try {
			templateFile = streamTemplateContentToDisk(reportDescriptor);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		URI templateURI=new File(templateFile).toURI();
		
		// check the template version
		try {
			int templateVersion = TemplateDocumentBuilder.getTemplateVersion(templateURI, null);
			if (templateVersion > 2) {
				throw new ReportContentsInvalidException(
						NLS.bind((Messages.getString("InvalidTemplateVersion.0")), templateVersion));
			}
		} catch (TemplateException e) {
			throw new ReportContentsInvalidException(e.getMessage());
		} catch (AuthenticationException e) {
			throw new TeamRepositoryException(e);
		}

		String docSpecPath;
		String config;
		try {
			docSpecPath = streamSpecContentToDisk(reportDescriptor);

			File rpeHome = copyRPEHomeDirectory();
			// The engine's configuration path is derived from the freshly copied RPE home.
			config = generator.getConfigurationPath(rpeHome.toURI());
			
			
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}

		DocumentSpecificationBuilder builder = new DocumentSpecificationBuilder();
		RPEDocumentSpecification specification = null;
		try {
			
			// Without a .dsx an empty specification is created for rendering; validation without
			// one leaves it null.
			if (docSpecPath != null) {
				specification=builder.load(config, (new File(docSpecPath)).toURI().toString());
			} else if (!validateOnly) {
				// doc spec does not exist.  Create a default empty one
				specification = builder.create(config);
			}
		} catch (RPEException e) {
			// Invalid document specification
			throw new ReportContentsInvalidException(e.getMessage());
		}
		
		if (validateOnly) {
			return null;
		}
		RPETemplate template;
		try {
			template = loadTemplate(templateFile, config, builder);
		} catch (RPEException e) {
			throw new TeamRepositoryException(e);
		}
		RPEReport report = new RPEReport();
		report.specification = specification;
		report.template = template;
		return report;
	}

	/**
	 * Holder pairing the loaded template with its specification.
	 */
	private static final class RPEReport {

		
		RPETemplate template;
		RPEDocumentSpecification specification;


	}

	/**
	 * Each call builds a new engine and generator, so listeners and connection configurators never
	 * carry over between requests.
	 */
	private LocalDocumentGenerator createDocumentGenerator() {
		RRDGEngine engine = new RRDGEngineImpl();
		return new LocalDocumentGenerator(engine);
	}

	/**
	 * Maps each data-source URL to credentials. A URL under this server stores local OAuth info
	 * under the null key unless OIDC is on; a non-friend URL is skipped in OIDC mode and refused
	 * otherwise; OAuth2 friends are left to the bearer-token path. A friend with a stored token
	 * gets its consumer key and token. The first friend without a token triggers a 401 challenge
	 * and a null return.
	 */
	private Map<IFriend, OAuthInfo> getOAuthInfoForDataSources(RPETemplate template)
			throws TeamRepositoryException, IOException {

		Map<IFriend, OAuthInfo> configDataMap = new HashMap<IFriend, OAuthInfo>();
		
		//For each data source, work out which OAuth properties are appropriate, if any
		for (RPEDataSource dataSource : template.getDataSources()) {
			Value dataSourceURI=dataSource.getProperty("URI").getValue();


			if(dataSourceURI!=null){
				Object content = dataSourceURI.getContent();
				if(content!=null){
					String url = content.toString();
					if (url.startsWith(getAppRootURL())) {
						if (AppModeUtil.isOidcEnabled()) {
							continue;
						} 
						configDataMap.put(null, getOAuthInfoForLocalRequest());
						continue;
					} 
					
					
					IFriend friend = FriendsUtil.getFriendForUrl(url);
					if (friend == null) {
						if (AppModeUtil.isOidcEnabled()) {
							continue;
						}
						throw new TeamRepositoryException("Cannot access non-friend URI " + url);
					}
					if (IFriend.AuthType.OAUTH2.equals(friend.getAuthType())) {
						continue;
					}
		
				
					OAuthAccessTokenStorageService accessTokenStorageService = OAuthAccessTokenStorageService.instance();
					String userId = getCurrentUserId();
					OAuthAccessToken accessToken;
					accessToken = accessTokenStorageService.getOAuthAccess(friend, userId, null);
		
					if (accessToken != null) {
						OAuthConsumerProperties consumerProperties = new OAuthConsumerProperties(
								friend.getOauthConsumerKey(), friend.getOauthConsumerSecret());
						configDataMap.put(friend, new OAuthInfo(consumerProperties, accessToken));
						continue;
					} else {
						// Then we need to make the user authorize with the friend
						TeamServiceContext context = TeamServiceContext.getCurrent();
						HttpServletResponse response = context.getHttpServletResponse();
						response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
						HttpServletRequest request = context.getHttpServletRequest();
						// legacyClient is the negation of this configuration check and is passed
						// on to the authentication URL request.
						boolean legacyClient = !isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation",
								new int[] { 4, 0 });
		
						URI uri = URI.create((request.getRequestURL().toString()));
						// The callback base is the request's scheme, raw authority and context
						// path, with no servlet path.
						String baseUrl = uri.getScheme() + "://" + uri.getRawAuthority() + request.getContextPath();
						String oauthUrl = OAuthAccessTokenStorageService.instance().requestAuthenticationURL(friend,
								context.getUserid(), null, baseUrl,
								request.getHeader("X-jazz-proxy-chained-callback"), legacyClient);
						
						// The client reads the authorization URL from this header; the
						// DownstreamAuth challenge with status 401 marks the response as needing
						// the user to authorize with the friend.
						response.setHeader("X-jazz-web-oauth-url", oauthUrl);
						response.setHeader("WWW-Authenticate", "DownstreamAuth");
						// Flushing commits the status and headers now, before the render returns
						// AUTHENTICATION_REQUIRED.
						response.flushBuffer();
						return null;
					}
				}
			}
		}
		return configDataMap;
	}

	/**
	 * Stores files from the report directory's img/ folder under "contents/<uuid>/img/<name>" and
	 * its top-level .css files under "contents/<uuid>/<name>" in the image cache, matching the
	 * output prefix set during rendering.
	 */
	private void putOutputInContentService(IReportDescriptor reportDescriptor, UUID reportDirectoryUUID)
			throws TeamRepositoryException {

		try {
			String outputFolder = reportDirectoryUUID.getUuidValue();
			outputFolder = getReportService().getTempFolder() + "/" + outputFolder + "/img/";
			File directory = new File(outputFolder);
			if (directory.exists()) {
				File[] files = directory.listFiles();
				for (File aFile : files) {
					String fileName = aFile.getName();
					FileInputStream fis = new FileInputStream(aFile);
					IInternalReportStorageService service = getService(IInternalReportStorageService.class);
					service.putContent("com.ibm.team.reports.image.cache",
							"contents/" + reportDirectoryUUID.getUuidValue() + "/img/" + fileName, null, fis);
				}
			}
			outputFolder = reportDirectoryUUID.getUuidValue();
			outputFolder = getReportService().getTempFolder() + "/" + outputFolder;
			directory = new File(outputFolder);
			if (directory.exists()) {
				File[] files = directory.listFiles();
				for (File aFile : files) {
					if (!aFile.isDirectory()) {
						String fileName = aFile.getName();
						if (fileName.endsWith(".css")) {
							FileInputStream fis = new FileInputStream(aFile);
							IInternalReportStorageService service = getService(IInternalReportStorageService.class);
							service.putContent("com.ibm.team.reports.image.cache",
									"contents/" + reportDirectoryUUID.getUuidValue() + "/" + fileName,
									null, fis);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} catch (TeamRepositoryException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Uses only the language of the first client locale, so a German locale yields "de"; the
	 * specification's metadata must have an "output locale" property.
	 */
	private void setUserLocale(RPEDocumentSpecification specification) {
		//Handles locale
	 	Enumeration<Locale> locales = getClientLocales();
		if (locales != null && locales.hasMoreElements()) {
			Property localeProperty=specification.getRuntime().getMetadata().getProperty("output locale");
			String language=locales.nextElement().getLanguage();
			localeProperty.getValue().setContent(language);
		}
	}

	/**
	 * Prefers the access token carried by the incoming request, leaving the consumer properties
	 * null; otherwise creates a key, secret and token for the reporting consumer and the current
	 * user. Which branch runs decides how OAuthInfo authorizes requests.
	 */
	private OAuthInfo getOAuthInfoForLocalRequest() throws TeamRepositoryException {

		OAuthConsumerProperties consumerProperties = null;
		OAuthAccessToken accessToken = null;
	    String userId=getCurrentUserId();
			
		// Local request: first try the access token of the incoming request
		accessToken = OAuthHelper.getAccessTokenFromRequest(TeamServiceContext.getCurrent().getHttpServletRequest());
		if (accessToken == null) {
			// Manufacture tokens for the Reporting service
			IOAuthImplicitKeyService oauthService = getService(IOAuthImplicitKeyService.class);
			try {
				IOAuthImplicitKeyService.KeyAndSecret keyAndSecret  = oauthService.getKeyAndSecret("com.ibm.rational.reporting.rrdg",userId);
				String tokenString = oauthService.getAccessToken(keyAndSecret.key, userId);
				accessToken = new OAuthAccessToken(tokenString, keyAndSecret.secret);
				consumerProperties = new OAuthConsumerProperties(keyAndSecret.key, keyAndSecret.secret);
			} catch (OAuthException e) {
				throw new TeamRepositoryException(e);
			}

		}
		return new OAuthInfo(consumerProperties, accessToken);
	}


	/**
	 * Fetches the full contributor item for the authenticated handle, since the handle alone
	 * carries no user id.
	 */
	private String getCurrentUserId() throws TeamRepositoryException {
		
		IContributorHandle contributorHandle = getAuthenticatedContributor();
		IContributor contributor = (IContributor) getItemService().fetchItem(contributorHandle,
				IRepositoryItemService.COMPLETE);
		return contributor.getUserId();
	}
	
	
	/**
	 * Credentials for one server: consumer properties together with an access token, or a token
	 * alone.
	 */
	private static class OAuthInfo {
		final OAuthConsumerProperties consumerProperties;
		final OAuthAccessToken accessToken;

		public OAuthInfo(OAuthConsumerProperties consumerProperties, OAuthAccessToken accessToken) {
			super();
			this.consumerProperties = consumerProperties;
			this.accessToken = accessToken;
		}

		/**
		 * With both parts a signed OAuth Authorization header is added; with a token alone the
		 * token and secret are sent as two cookies in one Cookie header; with no token nothing is
		 * added.
		 */
		public void addAuthorizationHeader(HttpRequest request, HttpHost host) throws IOException, URISyntaxException {
			if (consumerProperties != null && accessToken != null) {
				OAuthHelper.addAuthorizationHeader(request, host, consumerProperties, accessToken);
			} else if (accessToken != null) {
				String cookie = new String();
				cookie += "jfs-oauth-access-token0";
				cookie += "=";
				cookie += accessToken.token + ";";

				cookie += "jfs-oauth-access_token-secret0";
				cookie += "=";
				cookie += accessToken.secret+";";

				request.addHeader("Cookie", cookie);
			}
		}

	}

	/**
	 * Adds credentials to each HTTP request the engine makes, and records which friend URLs were
	 * requested so a failed render can probe them.
	 */
	private final class OAuthConnectionConfigurator implements IConnectionConfigurator {
		private final Map<IFriend, OAuthInfo> friendToOauthInfo;
		private final OAuthInfo localInfo;
		private final String appRootUrl;
		private final String userId;
		/**
		 * Only the last URL requested for each friend is kept, because put replaces earlier
		 * entries.
		 */
		private final Map<IFriend, URL> friendToRequestedDataUrl;

		private OAuthConnectionConfigurator(String userId, String appRootUrl, OAuthInfo localInfo,
				Map<IFriend, OAuthInfo> configurationData) {
			this.friendToOauthInfo = configurationData;
			this.friendToRequestedDataUrl = new HashMap<IFriend, URL>();
			this.localInfo = localInfo;
			this.appRootUrl = appRootUrl;
			this.userId=userId;

		}

		

		@Override
		public void configureHttpRequest(HttpRequest request) {

			OAuthInfo oauthInfo = null;
			try {
				String uri = request.getRequestLine().getUri();
				URL urlObj = new URL(uri);

				// URLs under this server's root use the local credentials; all others are matched
				// to a friend by OAuth domain.
				if (uri.startsWith(appRootUrl)) {
					oauthInfo = localInfo;
				} else {
					IFriend friend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(uri);
					oauthInfo = friendToOauthInfo.get(friend);
					if (friend != null) {
						friendToRequestedDataUrl.put(friend, urlObj);
					}
				}
				if (oauthInfo != null) {
					HttpHost host = new HttpHost(urlObj.getHost(), urlObj.getPort(), urlObj.getProtocol());
					oauthInfo.addAuthorizationHeader(request, host);
				} else {
					// With no stored credentials, an OAuth1 friend is logged as an error and gets
					// no header; any other target, including an unmatched one, gets a bearer token
					// for the user.
					IFriend friend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(uri);
					// Without OAuth data, fall back to bearer tokens unless the friend requires OAuth 1
					if (friend!=null && IFriend.AuthType.OAUTH1.equals(friend.getAuthType())) {
						getLog().error("Cannot find authentication configuration data for URL " + uri);
					} else {
						String bearerToken= getBearerTokenProviderFactory().createBearerTokenProvider(userId).provideBearerToken(false, uri);
						request.addHeader("Authorization", String.format("Bearer %s", bearerToken));
					}
				}
			} catch (final Exception e) {
				getLog().error(e.getMessage(), e);
			}
		}
	}

	
	/**
	 * Engine subclass with no-op begin and end hooks; its implementation data is a Callable
	 * yielding a Pair of nulls.
	 */
	private final class RRDGEngineImpl extends RRDGEngine {
		@Override
		protected Object beginDocgen() throws RPEException {
			return null;
		}

		@Override
		protected void endDocgen(Object docgenData) throws RPEException {

		}

		@Override
		protected Object getImplData() {
			return new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					return new Pair(null, null);
				}
			};
		}
	}

	
	/**
	 * Parses a 200 response body into a DOM document that getDocument returns afterwards; any
	 * other status throws with the code and reason, such as "404 Not Found".
	 */
	private final class XmlResponseProcessor implements IResponseProcessor {
		private Document doc = null;

		public Document getDocument() {
			return doc;
		}

		@Override
		public void processResponse(HttpResponse response) throws IOException, TeamRepositoryException {
			// status

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() != HttpServletResponse.SC_OK) {
				// TODO localize the exception
				String errorMessage = statusLine.getStatusCode() + " " + statusLine.getReasonPhrase();
				throw new TeamRepositoryException(errorMessage);
			}
			// parse response into a XML document
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			try {
				 // External general and parameter entities are turned off before the parser is
				 // built.
				 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				doc = builder.parse(response.getEntity().getContent());
			} catch (IllegalStateException e) {
				throw new TeamRepositoryException(e);
			} catch (SAXException e) {
				throw new TeamRepositoryException(e);
			} catch (ParserConfigurationException e) {
				throw new TeamRepositoryException(e);
			}
		}
	}

	//For cancel
	private static final class RPECancelHelper implements IReportJobProgressMonitor.ICancelHelper {

		/**
		 * The generator whose publishSync is running; cancelJob stops it.
		 */
		private final LocalDocumentGenerator generator;

		private RPECancelHelper(LocalDocumentGenerator generator) {
			this.generator = generator;
		}

		@Override
		public void cancelJob() {
			generator.stop();
		}
	}
	
	/**
	 * A null friend falls back to this server's own root, so a missing friend resolves to local
	 * URLs.
	 */
	private String getRootURLForFriend(IFriend friend) {
		String rootURL;
		if (friend == null) {
			rootURL = getAppRootURL();
		} else {
			rootURL = FriendsUtil.getRootUrlForFriend(friend);
		}
		return rootURL;
	}

	/**
	 * Copies URIs from the specification's template by index, resolving server variables. This
	 * runs only when both templates have the same non-zero number of data sources, because
	 * positions are paired directly.
	 */
	private void modifyDataSourceProperties(RPETemplate template, RPETemplate templateFromSpec,
			IReportDescriptor reportDescriptor) {
		if ((template.getDataSources().size() == 0) 
				|| (template.getDataSources().size() != templateFromSpec.getDataSources().size())) {
			return;
		}

		for (int i = 0; i < template.getDataSources().size(); i++) {
			Value dataSourceURI = template.getDataSources().get(i).getProperty("URI").getValue();
			Value realDataSourceURI = templateFromSpec.getDataSources().get(i).getProperty("URI").getValue();
			dataSourceURI.setContent(resolveVariables((String)realDataSourceURI.getContent(), reportDescriptor));
		}
	}
			
	/**
	 * Replaces only the first server token found in this order: $cm, $jts, $qm, $rrc, $rm,
	 * $public, $dm, so "$jts/rs" becomes the JTS root followed by "/rs". $projectAreaUUID is
	 * replaced separately when the report has a project area.
	 */
	private String resolveVariables(String url, IReportDescriptor reportDescriptor) {
        
		// Called only so that the root URL is cached before friends are resolved.
		getAppRootURL();
		if (url.toLowerCase(Locale.ENGLISH).contains("$cm")) {
			IFriend friend = FriendsUtil.getServerFriend("$cm", true);
			url = url.replace("$cm", getRootURLForFriend(friend));
		} else if (url.toLowerCase(Locale.ENGLISH).contains("$jts")) {
			IFriend friend = FriendsUtil.getServerFriend("$jts", true);
			url = url.replace("$jts", getRootURLForFriend(friend));
		} else if (url.toLowerCase(Locale.ENGLISH).contains("$qm")) {
			IFriend friend = FriendsUtil.getServerFriend("$qm", true);
			url = url.replace("$qm", getRootURLForFriend(friend));
		} else if (url.toLowerCase(Locale.ENGLISH).contains("$rrc")) {
			IFriend friend = FriendsUtil.getServerFriend("$rrc", true);
			url = url.replace("$rrc", getRootURLForFriend(friend));
		} else if (url.toLowerCase(Locale.ENGLISH).contains("$rm")) {
			IFriend friend = FriendsUtil.getServerFriend("$rm", true);
			url = url.replace("$rm", getRootURLForFriend(friend));
		} else if (url.toLowerCase(Locale.ENGLISH).contains("$public")) {
			url = url.replace("$public", getAppRootURL());
		} else if (url.toLowerCase(Locale.ENGLISH).contains("$dm")) {
			IFriend friend = FriendsUtil.getServerFriend("$dm", true);
			url = url.replace("$dm", getRootURLForFriend(friend));
		}
	
		if (url.contains("$projectAreaUUID") && reportDescriptor.getProjectArea() != null) {
			String uuid = reportDescriptor.getProjectArea().getItemId().getUuidValue();
			url = url.replace("$projectAreaUUID", uuid);
		}

		return url;
	}
	
	/**
	 * Caches the public repository URL on first use, dropping one trailing slash so that
	 * "$public/..." paths join with exactly one slash.
	 */
	private String getAppRootURL(){
		//Caches the public repository URL without a trailing slash
		if(appRootURL==null){
			appRootURL = getPublicRepositoryURL();
			if (appRootURL.endsWith("/")) {
				appRootURL = appRootURL.substring(0, appRootURL.length() - 1);
			}
		}
		
		return appRootURL;
	}

	/**
	 * A parameter named after a data source becomes its URI. Otherwise an empty URI is filled with
	 * the data source's default, which in that case can only come from the resolved request URL
	 * and may be null.
	 */
	private void modifyDataSourceURLs(RPETemplate template, Map<String, String> parameters, IReportDescriptor descriptor)
			throws TeamRepositoryException {
		for (RPEDataSource dataSource : template.getDataSources()) {
			String name = (String) dataSource.getProperty("name").getValue().getContent();
			Value dataSourceURI = dataSource.getProperty("URI").getValue();
			String value = parameters.get(name);

			if (value != null) {
				dataSourceURI.setContent(value);
			} else {
				if (!isSet(dataSourceURI)) {
					IReportParameter parameter = createParameterDTO(descriptor, dataSource);

					String defaultValue = parameter.getDefaultValue();
					dataSourceURI.setContent(defaultValue);
				}
			}
		}
	}

	/**
	 * For example, the temp folder plus "/<uuid>/output"; the engine output and both readers use
	 * this same base.
	 */
	private String getPath(UUID reportDirectoryUUID) throws TeamRepositoryException{
		String outputFolder = reportDirectoryUUID.getUuidValue();
		outputFolder = getReportService().getTempFolder() + "/" + outputFolder;
	
		File directory = new File(outputFolder);
		return directory.getAbsolutePath() + "/" + OUTPUT_FILE_PREFIX;
	}
	
	/**
	 * Null maps to "htm"; other formats go through extensionMap.
	 */
	private String getFileExtension(String format){
		if(format==null){
			return "htm" ;
		}
		return extensionMap.get(format);
	}
	
	/**
	 * Builds the shared DTO and then lets a non-empty "default" property override any default
	 * taken from the request URL.
	 */
	private IReportParameter createParameterDTO(IReportDescriptor reportDescriptor, RPEVariable variable)
			throws TeamRepositoryException {
		
		ConfigurationMetadata paramData=getConfigurationMetadata(variable);
		Property nameProp = variable.getProperty("name");
		String name = (String) nameProp.getValue().getContent();
		
		IReportParameter paramDTO = createParameterDTO(name, paramData, reportDescriptor);
		//If it has a default, set it!
		Property defaultProp = variable.getProperty("default");
		if(defaultProp!=null){
			Value value = defaultProp.getValue();
			if(value!=null) {
				String content = (String)value.getContent(); 
				if(content!=null && content.length() > 0) {
					paramDTO.setDefaultValue(content);
				}
			}
		}
		return paramDTO;
	}
	

	/**
	 * Same as the variable overload, except the non-empty URI serves as the default.
	 */
	private IReportParameter createParameterDTO(IReportDescriptor reportDescriptor, RPEDataSource dataSource)
			throws TeamRepositoryException {
		
		ConfigurationMetadata paramMetadata=getConfigurationMetadata(dataSource);
		Property nameProp = dataSource.getProperty("name");
		String name = (String) nameProp.getValue().getContent();
		
		IReportParameter paramDTO = createParameterDTO(name, paramMetadata, reportDescriptor);
		//If it has a default, set it!
		Property defaultProp = dataSource.getProperty("URI");
		if(defaultProp!=null){
			Value value = defaultProp.getValue();
			if(value!=null) {
				String content = (String)value.getContent(); 
				if(content!=null && content.length() > 0) {
					paramDTO.setDefaultValue(content);
				}
			}
		}
		return paramDTO;
	}

	/**
	 * Every parameter is required and named after itself; the display hint comes from the value
	 * type. Flags come from variable dependencies: {public, userInput} gives 1, {public, release}
	 * gives 2, and {userInput, release} gives 3.
	 */
	private IReportParameter createParameterDTO(String name, ConfigurationMetadata paramMetadata, IReportDescriptor reportDescriptor)
			throws TeamRepositoryException {

		IReportParameter paramDTO = createReportParameter();

		paramDTO.setName(name);
		paramDTO.setDisplayName(name);
		paramDTO.setRequired(true); 
		paramDTO.setKind(1);
		
		ConfigurationMetadata.ValueType type = paramMetadata.getValueType();
		if(type != null){
			String typeText = type.toString();
			paramDTO.setDisplayHint(typeText);
		} 
		
		paramDTO.setDisplay(getDisplayType(paramMetadata));
		
		String requestUrl=paramMetadata.getRequestURL();
		String idXPath=paramMetadata.getIdentifierXPath();
		if (isSet(requestUrl) && !(isSet(idXPath))) {
			//Take requestUrl as default and resolve variables in it using default values.
			ConfigurationMetadata resolved = resolveVariables(paramMetadata, Collections.singletonMap(PROJECT_UUID_VARIABLE, reportDescriptor.getProjectArea().getItemId().getUuidValue()));
			paramDTO.setDefaultValue(resolved.getRequestURL());
		}
		
		Collection<String> variableDependencies = paramMetadata.getVariableDependencies();
		if (variableDependencies.contains(USER_INPUT_VARIABLE)) {
			// search filter supported
			addSettingFlag(paramDTO, 1);
		}
		
		boolean hasDependencies = false;
		for (String variable : variableDependencies) {
			if(!knownParameterVariables.contains(variable)) {
				hasDependencies = true;
				break;
			}
		}
		
		if(hasDependencies){
			// depends on other parameters
			addSettingFlag(paramDTO, 2);
		}
		
		paramDTO.setSort(4);
		return paramDTO;
	}
	
	
	
	/**
	 * Selection lists need both a request URL and an identifier XPath to fetch choices.
	 */
	private int getDisplayType(ConfigurationMetadata paramMetadata){
		if (isSet(paramMetadata.getRequestURL()) && isSet(paramMetadata.getIdentifierXPath())) {
				// selection list
				return 4;
		} else {
			//we do not have meta-data to populate selection list
			return 3;
		}
	}	
	
	/**
	 * Same search as getParameters, matching by exact name: external variables first, then data
	 * sources of the specification's template when available. Returns null when no match is found.
	 */
	private ConfigurationMetadata getParameterDescription(IReportDescriptor reportDescriptor, String parameterName)
			throws TeamRepositoryException {
		try {
			LocalDocumentGenerator generator = createDocumentGenerator();
			RPEReport report = loadRPEReport(reportDescriptor, generator, false);
			RPEDocumentSpecification spec = report.specification;
			RPETemplate template = report.template;
			
			for(RPEVariable variable : template.getVariables()) {
				Property accessProp = variable.getProperty("access");
				if (accessProp != null) {
					Value value = accessProp.getValue();
					if ( value != null ) {
						String content = (String) value.getContent();
						if ("external".equals(content)) {
							//It has to have a name property!
							String name=(String)variable.getProperty("name").getValue().getContent();
							if (parameterName.equals(name)) {
								return getConfigurationMetadata(variable);
							}
						}
					}
				}
			}

			//Check template from document specification
			if (spec.getRuntime().getTemplates().size() != 0) {
				RPETemplate specTemplate = spec.getRuntime().getTemplates().get(0);
				if (specTemplate.isAvailable()) {
					template = specTemplate;
				}
			}
			
			for (RPEDataSource dataSource : template.getDataSources()) {
				Value value=dataSource.getProperty("name").getValue();
				if(value!=null) {
					String name=(String)value.getContent();
					if (parameterName.equals(name)) {
						return getConfigurationMetadata(dataSource);
					}
				}
			}
			return null;
		}
		catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Engine-supplied metadata wins when it has a request URL; otherwise the "description" text is
	 * parsed. With neither, the engine metadata is returned as is, possibly null.
	 */
	private ConfigurationMetadata getConfigurationMetadata(RPEVariable variable) throws TeamRepositoryException {
		ConfigurationMetadata metadata = variable.getConfigurationMetadata();
		if (metadata != null && metadata.getRequestURL() != null) {
			return metadata;
		}
		Property descriptionProp=variable.getProperty("description");
		if (descriptionProp!=null) {
			String description=(String)descriptionProp.getValue().getContent().toString();
			metadata = parseParameters(description);
		}
		return metadata;
	}
	
	
	private ConfigurationMetadata getConfigurationMetadata(RPEDataSource dataSource) throws TeamRepositoryException {
		ConfigurationMetadata metadata = dataSource.getConfigurationMetadata();
		if (metadata != null && metadata.getRequestURL() != null) {
			return metadata;
		}
		Property descriptionProp=dataSource.getProperty("description");
		if (descriptionProp!=null) {
			String description=(String)descriptionProp.getValue().getContent().toString();
			metadata = parseParameters(description);
		}
		return metadata;
	}
	
	
	private IConfiguration getDefaultConfiguration(UUID projectAreaUUID) throws TeamRepositoryException {
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectAreaUUID,
				null);
		try {
			return getConfigurationManagementService().getDefaultConfiguration(projectArea);
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(e);
		}
	}
	/**
	 * Metadata without a request URL is returned unchanged. Server roots are added after the
	 * caller's values, so a caller entry named like a server variable is overwritten. "dm" is
	 * resolved here although it is not in knownParameterVariables. For example, a dependency on
	 * "qm" gets the QM friend's root, or this server's root when no friend is returned.
	 */
	private ConfigurationMetadata resolveVariables(ConfigurationMetadata configurationMetadata,
			Map<String, String> additionalVariables) throws TeamRepositoryException {
		if (configurationMetadata.getRequestURL() == null)
			return configurationMetadata;

		List<String> variables = configurationMetadata.getVariableDependencies();
		Map<String, String> variableValues = new HashMap<String, String>();
		if (additionalVariables != null) {
			variableValues.putAll(additionalVariables);
		}
		
		getAppRootURL();

		for (String variable : variables) {
			if (variable.equals(CM_VARIABLE)) {
				IFriend friend = FriendsUtil.getServerFriend("$cm", true);
				variableValues.put(variable, getRootURLForFriend(friend));
			} else if (variable.equals(PUBLIC_VARIABLE)) {
				variableValues.put(variable, appRootURL);
			} else if ( variable.equals(JTS_VARIABLE)) {
				IFriend friend = FriendsUtil.getServerFriend("$jts", true);
				variableValues.put(variable, getRootURLForFriend(friend));
				
			}
			else if (variable.equals(RM_VARIABLE)) {
				IFriend friend = FriendsUtil.getServerFriend("$rrc", true);
				variableValues.put(variable, getRootURLForFriend(friend));		
			}

			else if (variable.equals(QM_VARIABLE)) {
				IFriend friend = FriendsUtil.getServerFriend("$qm", true);
				variableValues.put(variable, getRootURLForFriend(friend));		
			}
			
			else if (variable.equals("dm")) {
				IFriend friend = FriendsUtil.getServerFriend("$dm", true);
				variableValues.put(variable, getRootURLForFriend(friend));		
			}
		}

		try {
			configurationMetadata = configurationMetadata.getResolvedConfigurationMetadata(variableValues);
			return configurationMetadata;
		} catch (RPEException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
		
	
	private IAuthenticatingClientService getClientService() {
		return getService(IAuthenticatingClientService.class);
	}
	
	private IConfigurationManagementService getConfigurationManagementService() {
		return (IConfigurationManagementService) getService(IConfigurationManagementService.class);
	}

	/**
	 * Taken from the global service registry rather than through getService.
	 */
	private final IRepositoryItemService getItemService() {
		return (IRepositoryItemService) TeamServiceRegistry.INSTANCE.getService(IRepositoryItemService.class);
	}

	/**
	 * Created on first use by getBearerTokenProviderFactory.
	 */
	private BearerTokenProviderFactory bearerTokenProviderFactory = null;


	/**
	 * Returns null, without caching, until a servlet context exists, so a later call can still
	 * create the factory.
	 */
	private BearerTokenProviderFactory getBearerTokenProviderFactory() {
		if(bearerTokenProviderFactory==null) {	
			ServletContext servletContext=TeamServiceContext.getServletContext();
			if(servletContext==null) {
				getLog().debug("Unable to create BearerTokenProviderFactory at this time because the ServletContext has not been established");
				return null;
			} 
			bearerTokenProviderFactory = new BearerTokenProviderFactory(servletContext);
		}
		return bearerTokenProviderFactory;
	}


/**
 * Sets the RPE home to the one passed in and returns the previous entry.
 * @param rpeHome the RPE home to set, if null set it to the default value
 * @return the previous RPE home
 */
private String setRPEHome(String rpeHome) throws TeamRepositoryException {
	// Null selects the default temp folder plus "/rpe", the same folder copyRPEHomeDirectory
	// fills.
	if (rpeHome == null) {
		rpeHome=getReportService().getTempFolder()+"/rpe";
	}
	String oldRPEHome = null;
	try {
		// If the current home cannot be read the error is logged and null is returned, which
		// callers treat as nothing to restore.
		oldRPEHome = AppUtils.getProductHome();
	} catch (RPEException e) {
		getLog().error(e);
	}
	AppUtils.setProductHome(rpeHome);
	return oldRPEHome;
}

/**
 * Header name doGet uses to send the configuration; internalRenderReport sets a data-source
 * property with the same name.
 */
private static String CONFIGURATION_HEADER = "Configuration-Context";

 }
