/*
 * Resolves, once per incoming HTTP request, the project, component and configuration that a
 * publish request runs in, and hands that scope to callers. The constructor does all the work in a
 * fixed order: it reads the metadata flag, rejects conflicting configuration parameters, logs the
 * request, resolves a project from parameters or the request context, resolves a configuration
 * from parameters or headers, and then reconciles the two, filling gaps with defaults or the first
 * available project. The component is set as a side effect of both resolution steps through
 * setComponentIfApplicable, and setComponentURI refuses a second, different component. After
 * construction, prepParams and getScopeBasedExecutionContext turn the resolved scope into
 * parameter objects or a derived execution context.
 */
package com.ibm.rdm.fronting.server.rrs.publish.utils;

import com.google.common.base.Optional;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.Publish;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PubResourceContext;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PublishServiceUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.process.common.IProcessArea;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.eclipse.osgi.util.NLS;

/**
 * Represents the scope of a given request. Namely the Project, Component and Configuration in which the request is to
 * be executed.
 *
 */
public class RequestScope
{
	private static final Log _logger = LogFactory.getLog(RequestScope.class);

	/**
	 * Requests whose URI contains any of these fragments, anywhere in the URI as a plain
	 * substring, skip the first-project selection message and the scope log.
	 */
	private static final CharSequence PUBLISH_REPORT_CONTEXT_FRAGMENT = "/publish/report";
	private static final CharSequence PUBLISH_VERSION_CONTEXT_FRAGMENT = "/publish/version";
    private static final CharSequence PUBLISH_TEMPLATE_CONTEXT_FRAGMENT = "/publish/templateLibrary";

	private final PubResourceContext helper;
	private final InternalHttpExecutionContext context;
	private final HttpRequest request;
    /**
     * Starts true and is set false when only a non-default global configuration is given without a
     * project, or when no project URL could be resolved. prepParams and
     * getScopeBasedExecutionContext branch on it.
     */
    private boolean projectKnown = true;
    private String projectURL;
    private String projectUUID;
    /**
     * Written directly by obtainedOSLCConfigContextFromRequest and
     * obtainedConfigurationFromRequestParameters during construction, besides being assigned from
     * their callers' return values.
     */
    private ReportingConfiguration configuration;
    private final boolean metadata;
    private String componentURI;

    /**
     * Both services are fetched from the Activator when the field is initialised, which happens
     * before the constructor body runs, so they are available to every resolution step.
     */
    private final IProjectAreaService projectService = (IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class);
    private final IConfigurationCacheService configService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
    
    public RequestScope(InternalHttpExecutionContext context, PubResourceContext helper) throws Exception
	{
       	this.context = context;
		this.request = context.getRequest();
		this.helper = helper;
		
		// Any non-blank value counts, so metadata=false still marks a metadata request.
		metadata = !CharUtil.isNullOrBlank(getParamValue("metadata"));
		
		// Runs before any lookup, so mismatched snapshot, baseline and configuration parameters
		// fail with a bad request before services are called.
		checkRequestForParamConflicts();
		
		logHeaders();
		
		//figure out project, config, component based on rules
		projectURL = getProjectScopeFromRequest();

		// Can be null when the request names no configuration, or when it names the implicit
		// global default together with resource, module or collection parameters.
		configuration = getConfigurationScopeFromRequest();
		
		if (CharUtil.isNullOrBlank(projectURL))
		{
			// Reached with no project; a non-default configuration is the only remaining clue to
			// the scope.
			if (configuration != null && !configuration.isGlobalDefault())
			{
				// LC specific GC but no project context parameter - resolve project
				if (configuration.isLocal())
				{
					// The local configuration's owning project becomes the scope project. If the
					// lookup yields nothing, the final blank check below marks the project
					// unknown.
					projectURL = configService.findProjectForConfiguration(configuration.getLocalUri());
					setComponentIfApplicable(configuration);
				}
				// GC specific request but no project context
				// there is an edge case - we don't know the project for the user
				else if (configuration.isGlobal())
				{
					// A global configuration can span projects, so no single project is chosen and
					// projectURL stays blank.
					projectKnown = false;
				}
			}
			else if(!knownReportingParametersArePresentInTheRequest()){
				// constructProjectURL returns null when no project id is available, so projectURL
				// may stay null and the configuration becomes IMPLICIT_GC.
				projectURL = constructProjectURL(selectFirstAvailableProjectUUID());
				setDefaultConfigurationAndComponent();
				
				// Re-sets the configuration to the project's default, or to IMPLICIT_GC, unless
				// the URI is a report, version or template library request.
				logProjectSelectionMessageIfApplicable();
			}
			else{
				// Null when none of resourceURI, moduleURI or collectionURI is set, or when the
				// given resources come from different projects. The default configuration then
				// falls back to IMPLICIT_GC.
				projectURL = getProjectBasedOnReliableParameters();
				setDefaultConfigurationAndComponent();
			}
		}
		// project context parameter supplied - verify with the configuration
		else 
		{
			// A project without a configuration takes the project's default configuration.
			if(configuration == null)
			{
				configuration = helper.getDefaultConfiguration(projectURL);
				setComponentIfApplicable(configuration);
			}
			else if (configuration.isLocal())
			{
				String configurationProject = configService.findProjectForConfiguration(configuration.getLocalUri());
				// Converted to the same JTS project URL form as projectURL, so the equals check
				// below compares like with like.
				configurationProject = PublishServiceUtil.convertToJTSProjectUrl(configurationProject);

				// A local configuration owned by another project is a bad request; the message
				// names both the configuration and the project.
				if (!projectURL.equals(configurationProject))
				{
					throw RRSException.newBadRequestException(NLS.bind(((PublishMessages)RRSNLS.getNLS(PublishMessages.class)).RRDG_Configuration_Project_Conflict, configuration.getLocalUri(), projectURL)); 
				}
				setComponentIfApplicable(configuration);
			}			
		}
		
		// Catches every path above that left the project blank, including a failed lookup from a
		// local configuration.
		if (CharUtil.isNullOrBlank(projectURL))
		{
			projectKnown = false;
		}

		logScopeInfo();
	}
    
    /**
     * Called only on paths where no project was given in the request.
     */
    private void setDefaultConfigurationAndComponent() throws BadConfigurationException{
		// if projectURL null; set configuration to the implicit global default
		if (CharUtil.isNullOrBlank(projectURL))
		{
			configuration = ReportingConfiguration.IMPLICIT_GC;
		}
		else
		{
			configuration = helper.getDefaultConfiguration(projectURL);
			setComponentIfApplicable(configuration);
		}

    }
    
    /**
     * Derives a project from resource-like parameters, or returns null when they are absent or
     * disagree.
     */
    private String getProjectBasedOnReliableParameters() throws URISyntaxException{
    	if(!reliableParametersArePresentInTheRequest()){
    		return null;
    	}
    	
    	// Only the first parameter that has any value is used. For example, with resourceURI=a and
    	// moduleURI=b, only a's project is considered and b is ignored.
    	String[] paramsToConsiderForSettingTheProject = {"resourceURI","moduleURI","collectionURI"}; //if any of these parameter(s) is/are present the project is set based on it/them.
    	//Please note that the order of the parameters is important. If multiple of these are present, the first one present determines which project is the project.
    	
    	for (String paramToConsider : paramsToConsiderForSettingTheProject){
    		Set<String> resourceURIvals = RequestHelper.getAllParamValues(request, paramToConsider);
    		if(resourceURIvals.size() > 0){
    			// The value may be a bare UUID, which the helper turns into a URI. "First" is
    			// whichever value the set yields first.
    			String firstURI = helper.getUriIfUUID(resourceURIvals.iterator().next());
    			if(1 == resourceURIvals.size()) //We have only one resource - the scope project is the resource's project
    				return helper.getResourceProject(firstURI);
    			else{ //we have multiple resources
    				String projectUrl = helper.getResourceProject(firstURI);
    				// With several values, the first value's project is the reference. If any
    				// other value belongs to a different project, null is returned so no single
    				// project is forced on a mixed set.
    				if(helper.resourcesHaveDifferentProjects(resourceURIvals,projectUrl)) //we have multiple resources and they don't all come from the same project -> we are only going to proceed if all the resources come from the same project as that will avoid mangling 
    					return null;
    				else//we have multiple resources and they all come from the same project
    					return projectUrl;
    			}
    		}
    	}
    	
    	return null;
    }
    
    
    /**
     * Logs the outcome of selecting the first available project and sets the configuration to match it,
     * except for publish report, version and template library requests.
     */
    private void logProjectSelectionMessageIfApplicable() throws BadConfigurationException
    {
    	String requestURI = request.getRequestLine().getUri();
    	if(requestURI.contains(PUBLISH_REPORT_CONTEXT_FRAGMENT) || requestURI.contains(PUBLISH_VERSION_CONTEXT_FRAGMENT)
    			|| requestURI.contains(PUBLISH_TEMPLATE_CONTEXT_FRAGMENT))
    		return;
    	
    	String logMsg = "No project resolved from request; ";
    	// projectURL is null here only when selectFirstAvailableProjectUUID found no project.
    	if (projectURL == null)
		{
			logMsg += "no available projects to select";
			configuration = ReportingConfiguration.IMPLICIT_GC;
		}
		else
		{
			logMsg += "selected first available project: " + getProjectUUID();
			configuration = helper.getDefaultConfiguration(projectURL);
		}
		// The same message goes to the request tracer at debug level and to the class log at info
		// level.
		helper.getTracer().debug(logMsg, projectURL);
		_logger.info(logMsg);
    }

    private void logScopeInfo()
	{
    	// Uses the same skip rule as logProjectSelectionMessageIfApplicable. The configuration is
    	// printed through its own toString.
    	String requestURI = request.getRequestLine().getUri();
    	if(requestURI.contains(PUBLISH_REPORT_CONTEXT_FRAGMENT) || requestURI.contains(PUBLISH_VERSION_CONTEXT_FRAGMENT)
    			|| requestURI.contains(PUBLISH_TEMPLATE_CONTEXT_FRAGMENT))
    		return;
    	
    	_logger.info("Request Scope [");
		String logMsg = "\tSelected scope project: " + projectURL;
		_logger.info(logMsg);
		logMsg = "\tSelected scope component: " + componentURI;
		_logger.info(logMsg);
		logMsg = "\tSelected scope configuration: " + configuration;
		_logger.info(logMsg);
		_logger.info("]");
	}

private void logHeaders() throws UnsupportedEncodingException
	{
		String headerValue;

		// The URI is decoded as UTF-8 only for the log line. An UnsupportedEncodingException
		// propagates out of the constructor.
		String requestURI = URLDecoder.decode(request.getRequestLine().getUri(), CharSet.Utf8.getJavaNioCanonicalForm());
		_logger.info(request.getRequestLine().getMethod() + ": " +  requestURI);
		
		// Only these two configuration headers are logged, and only when non-blank.
		headerValue = getHeaderValue("vvc.configuration");
		if (!CharUtil.isNullOrBlank(headerValue))
		{
			_logger.info("\tvvc.configuration header: " +  headerValue);
		}
		headerValue = getHeaderValue("Configuration-Context");
		if (!CharUtil.isNullOrBlank(headerValue))
		{
			_logger.info("\tConfiguration-Context header: " +  headerValue);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("Request Scope [Project: ");
		sb.append(CharUtil.isNullOrBlank(projectURL) ? "NULL" : projectURL);
		sb.append(" ; FGC: ");
		sb.append(CharUtil.isNullOrBlank(componentURI) ? "NULL" : componentURI);
		sb.append(" ; Configuration: ");
		sb.append(configuration == null ? "NULL" : configuration.getUri());
		sb.append(" ; Global? ");
		// A null configuration is reported as global, matching prepParams, which treats a null
		// configuration as IMPLICIT_GC.
		sb.append(configuration == null ? Boolean.TRUE : configuration.isGlobal());
		sb.append("]");
		return sb.toString();
	}

	public boolean isProjectKnown()
	{
		return projectKnown;
	}

	public String getProjectURL()
	{
		return projectURL;
	}

	public String getComponentURI()
	{
		return componentURI;
	}

	/**
	 * The first non-blank value wins, and setting the same value again does nothing. A different
	 * value, including null after "A" was set, fails because "A".equals(null) is false. A blank
	 * argument is stored when nothing is set yet.
	 */
	public void setComponentURI(String componentURI)
	{
		// only one component is allowed per request scope
		if (!CharUtil.isNullOrBlank(getComponentURI()))
		{
			if (!getComponentURI().equals(componentURI))
			{
				throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MultipleComponentsInConflict);
			}
		}
		else
		{
			this.componentURI = componentURI;
		}

		
	}

	public ReportingConfiguration getConfiguration()
	{
		return configuration;
	}

    public boolean isMetadataRequest()
    {
		return metadata;
	}

	private void checkRequestForParamConflicts()
	{
		// Compares snapshotId and baselineURI with each other and with vvc.configuration and
		// oslc_config.context, in a fixed order. The first mismatching pair throws a bad request
		// naming both parameters.
		final String _source = Tracer.getSource(this, "checkRequestForParamConflicts");

		Tracer _tracer = helper.getTracer();
		_tracer.call(_source);

		String snapshot = getParamValue("snapshotId");
		_tracer.debug("Request param snapshotId", snapshot);
		String baseline = getParamValue("baselineURI");
		_tracer.debug("Request param baselineURI", baseline);
		String lc = getParamValue("vvc.configuration");
		_tracer.debug("Request param vvc.configuration", lc);
		String configParam = getParamValue("oslc_config.context");
		_tracer.debug("Request param oslc_config.context", configParam);

		String errorMessage = "The %s parameter value must match the %s parameter value!";

		if (different(snapshot, baseline))
			throw RRSException.newBadRequestException(String.format(
							errorMessage, "snapshotId", "baselineURI"));
		if (different(snapshot, lc))
			throw RRSException.newBadRequestException(String.format(errorMessage,
							"snapshotId", "vvc.configuration"));
		if (different(snapshot, configParam))
			throw RRSException.newBadRequestException(String.format(errorMessage,
							"snapshotId", "oslc_config.context"));

		if (different(baseline, lc))
			throw RRSException.newBadRequestException(String
					.format(errorMessage, "baselineURI",
							"vvc.configuration"));

		if (different(baseline, configParam))
			throw RRSException.newBadRequestException(String.format(errorMessage,
							"baselineURI", "oslc_config.context"));
		_tracer.endCall(_source);
	}

	/**
	 * A blank value on either side never counts as different, so a parameter given alone passes.
	 * For example, ("s1", null) gives false and ("s1", "s2") gives true.
	 */
	private static boolean different(String value1, String value2)
	{
		if (CharUtil.isNullOrBlank(value1)|| CharUtil.isNullOrBlank(value2))
			return false;
		return !value1.equals(value2);
	}
	
	/**
	 * Utility method to get a request parameter from the request
	 */
    public String getParamValue(String paramName)
	{
		if (CharUtil.isNullOrBlank(paramName))
		{
			return null;
		}
		String value = RequestUtils.getFirstParameterValue(request, paramName);
		if (CharUtil.isNullOrBlank(value))
		{
			return null;
		}
		return value;
	}

    /**
	 * Get parameter values if there are any. Returns null if the parameter name is blank
	 * @param paramName
	 * @return
	 */
    public String[] getParamValues(String paramName)
	{
		if (CharUtil.isNullOrBlank(paramName))
		{
			return null;
		}
		
		return RequestUtils.getParameterValues(request, paramName);
	}

    /**
     * Returns only the first header with that name, or null if it is absent.
     */
    private String getHeaderValue(String headerName)
	{
		if (CharUtil.isNullOrBlank(headerName))
		{
			return null;
		}
		Header header = request.getFirstHeader(headerName);
		if (header != null)
		{
			return header.getValue();
		}
		return null;
	}

	/**
	 * Cache for the check below; absent means it has not been computed yet for this request.
	 */
	private Optional<Boolean> knownReportingParametersArePresentInTheRequest = Optional.absent();
    public boolean knownReportingParametersArePresentInTheRequest()
	{
		if (knownReportingParametersArePresentInTheRequest.isPresent())
		{
			return knownReportingParametersArePresentInTheRequest.get();
		}

		// The scope parameter names are checked before the filter parameter names. The first
		// non-blank value in either list makes the result true and caches it.
		for (String paramName : Publish.knownScopeParams)
		{
			if (!CharUtil.isNullOrBlank(getParamValue(paramName)))
			{
				knownReportingParametersArePresentInTheRequest = Optional.of(true);
				return true;
			}
		}

		for (String paramName : Publish.knownFilterParams)
		{
			if (!CharUtil.isNullOrBlank(getParamValue(paramName)))
			{
				knownReportingParametersArePresentInTheRequest = Optional.of(true);
				return true;
			}
		}

		knownReportingParametersArePresentInTheRequest = Optional.of(false);
		return false;
	}
	
    /**
	 * Selects first available project to use
	 * 
	 * @return selected project UUID
	 * @throws Exception 
	 */
	private String selectFirstAvailableProjectUUID() throws Exception
	{
		// The lexicographically smallest eligible project id, or null when none qualify.
		List<String> ids = getAllProjectIdsSorted();
		if(ids != null && !ids.isEmpty())
		    return ids.get(0);
		else return null;
	}
	
	/**
	 * Filled once per instance by getAllProjectIdsSorted and returned as-is afterwards.
	 */
	private List<String> ids = null;
	
	/**
	 * Archived and CM-enabled projects are excluded. Lists of zero or one id are returned before
	 * sorting; larger lists are sorted in natural String order, e.g. "b2" and "a9" give ["a9",
	 * "b2"]. Callers receive the cached list itself.
	 */
	public synchronized List<String> getAllProjectIdsSorted() throws Exception
	{
		if(ids == null)
		{
			final List<IJAFProjectArea> projectResources = helper.getNonArchivedProjects();
			ids = new ArrayList<String>(projectResources == null ? 0 : projectResources.size());
			if(projectResources != null)
			{
				for (IJAFProjectArea project : projectResources)
				{
					if(project.isArchived() || project.isCmEnabled())
						continue;
				    ids.add(project.getId());
				}
				if(ids.isEmpty() || ids.size() == 1)
					return ids;
					
				// sort the project ids in natural string order
				Collections.sort(ids);
			}
		}
		return ids;
	}
	
	/***********************************************************************
	 * 
	 * init configuration for request
	 * 
	 **********************************************************************/

	private ReportingConfiguration getConfigurationScopeFromRequest() throws Exception
	{
		final String _source = Tracer.getSource(this, "getConfigurationScopeFromRequest");
		Tracer _tracer = helper.getTracer();
		_tracer.call(_source);

		// Besides returning a flag, this call stores any configuration it found in the
		// configuration field, which the next check reads.
		boolean gcNotSpecifiedInTheRequest = !obtainedOSLCConfigContextFromRequest();
		_tracer.debug("GC specified in the request", !gcNotSpecifiedInTheRequest);

		boolean implicitGCspecifiedInTheRequest= (configuration != null && configuration.isGlobalDefault());		//Implicit GC - no params
		_tracer.debug("Implicit GC specified in the request", implicitGCspecifiedInTheRequest);

		// An explicit non-default configuration from the configuration context is returned
		// unchanged. Otherwise the legacy parameters and header may supply one.
		if(gcNotSpecifiedInTheRequest || implicitGCspecifiedInTheRequest)
		{
			// Checked in short-circuit order snapshotId, baselineURI, vvc.configuration; the first
			// non-blank one becomes the configuration. checkRequestForParamConflicts has already
			// made sure that any of them that are set agree.
			if( obtainedConfigurationFromRequestParameters("snapshotId") ||
					obtainedConfigurationFromRequestParameters("baselineURI") ||
					obtainedConfigurationFromRequestParameters("vvc.configuration")
			){
				_tracer.endCall(_source);
				return configuration;
			}
			else if(implicitGCspecifiedInTheRequest && reliableParametersArePresentInTheRequest()){//implicit scope + next to resource(s)/module/collection there is no explicit reference to a project
				//return null so that the configuration is later derived from the project of the given resources
				_tracer.endCall(_source);
				return null;
			}
			
			// The vvc.configuration header is consulted only after every parameter. If it is also
			// blank, the current field value, possibly null, is returned.
			String headerValue = getHeaderValue("vvc.configuration");
			_tracer.debug("Header vvc.configuration", headerValue);
			if (!CharUtil.isNullOrBlank(headerValue))
			{
				_tracer.endCall(_source);
				return new ReportingConfiguration(headerValue);
			}
		}
		_tracer.endCall(_source);		
		return configuration; 
	}

	private boolean obtainedOSLCConfigContextFromRequest() throws BadConfigurationException
	{
		final String _source = Tracer.getSource(this, "obtainedOSLCConfigContextFromRequest");
		Tracer _tracer = helper.getTracer();
		_tracer.call(_source);

		// Lookup order is the oslc_config.context parameter (its distinct values are checked),
		// then the legacy Configuration-Context parameter, then the Configuration-Context header.
		String uri = getConfigurationContextParamValueWithValidation("oslc_config.context");
		if (CharUtil.isNullOrBlank(uri))
			uri = getParamValue("Configuration-Context");		//legacy Configuration-Context param
		if (CharUtil.isNullOrBlank(uri))
			uri = getHeaderValue("Configuration-Context");
		if (CharUtil.isNullOrBlank(uri))
		{
			_tracer.debug("No GC related param found");
			_tracer.endCall(_source);		
			return false;
		}
		
		// A comma inside one value counts as several configurations and is rejected as a bad
		// request.
		checkForMultipleValues(uri);
		
		IGlobalConfigurationService gcService = ((IGlobalConfigurationService) Activator.getInstance().getService(IGlobalConfigurationService.class));
		
		// When the service gives an answer, the configuration is built with that global flag.
		Optional<Boolean> isGlobal = gcService.isGlobalConfigationUri(uri);
		
		if(isGlobal.isPresent()){
			configuration = new ReportingConfiguration(uri, isGlobal.get());
			_tracer.debug("GC identified", uri);
			_tracer.endCall(_source);		
			return true;
		}
		else if (isGlobal.isPresent() && (!isGlobal.isPresent() || isGlobal.get())){
			_tracer.endCall(_source);		
			return false;
		}
		// An absent answer from the service falls through to here, and the URI is treated as a
		// local configuration.
		_tracer.debug("Configuration context used to pass in an LC", uri);
		configuration = new ReportingConfiguration(uri);
		_tracer.endCall(_source);		
		return true;
	}

	private String getConfigurationContextParamValueWithValidation(String paramName)
	{
		String[] uris = getParamValues(paramName);
		if(uris == null)
			uris = new String[0];
				
		// Duplicates collapse: ["c1", "c1"] yields "c1", while ["c1", "c2"] is a bad request. No
		// values yield null.
		Set<String> sUris = new HashSet<String>(Arrays.asList(uris));
		if(sUris.size() > 1)
			throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MultipleConfigurationsNotAllowed);
		
		String uri = sUris.isEmpty() ? null : sUris.iterator().next();

		return uri;
	}
	
	/**
	 * On success, stores the configuration built from the parameter in the configuration field and
	 * returns true; a blank parameter returns false and leaves the field untouched.
	 */
	private boolean obtainedConfigurationFromRequestParameters(String parameterName) throws BadConfigurationException
	{
		final String _source = Tracer.getSource(this, "obtainedConfigurationFromRequestParameters");
		Tracer _tracer = helper.getTracer();
		_tracer.call(_source, parameterName);
		
		String uri = getConfigurationContextParamValueWithValidation(parameterName);
		if (CharUtil.isNullOrBlank(uri))
		{
			_tracer.endCall(_source);		
			return false;
		}
		
		_tracer.debug("Checking for multiple values", uri);
		checkForMultipleValues(uri);

		configuration = new ReportingConfiguration(uri);
		_tracer.endCall(_source);		
		return true;
	}

	private static void checkForMultipleValues(String uri)
	{
		if (CharUtil.isNullOrBlank(uri))
			return;
		if (uri.contains(","))
			throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MultipleConfigurationsNotAllowed);
	}


    /***********************************************************************
	 * 
	 * init project for request
	 * validate setting from request
	 * 
	 **********************************************************************/

	/**
	 * Resolves the project from the projectURI or projectName parameter, or else from the project context of the
	 * request
	 * 
	 * @return project URL or null if none found
	 * @throws Exception 
	 */
	private String getProjectScopeFromRequest() throws Exception
	{
		final String _source = Tracer.getSource(this, "getProjectScopeFromRequest");
		Tracer _tracer = helper.getTracer();
		_tracer.call(_source);

		String projectURI = getParamValue("projectURI");
		_tracer.debug("Project param: " + projectURI,  projectURI);
		// The component is taken from the raw parameter value, before it is converted to a JTS
		// project URL.
		setComponentIfApplicable(projectURI);
		
		String projectIdentifier = PublishServiceUtil.convertToJTSProjectUrl(projectURI);
		_tracer.debug("Project UUID: " + projectIdentifier, projectIdentifier);
		if (!CharUtil.isNullOrBlank(projectIdentifier))
		{
			// A comma means several projects were given, which is rejected as a bad request.
			if (projectIdentifier.contains(","))
			{
				throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MultipleProjectValuesNotAllowed);
			}
			try{
				// The parameter may be a full project URL or a bare UUID. A missing or archived
				// project becomes a not-found error.
				return validateProjectExists(constructProjectURL(projectIdentifier));
			}
			finally{
				_tracer.endCall(_source);		
			}
		}
		
		String projectName = getParamValue("projectName");
		if (!CharUtil.isNullOrBlank(projectName))
		{
			try{
				// The name is URL-decoded as UTF-8 before matching, so "My%20Project" matches the
				// project named "My Project".
				return getProjectURLFromName(URLDecoder.decode(projectName, CharSet.Utf8.getJavaNioCanonicalForm()));
			}
			finally{
				_tracer.endCall(_source);		
			}
		}
		
		
		// Returning null lets the constructor derive the project from the resource, module or
		// collection parameters instead of the request context.
		if(reliableParametersArePresentInTheRequest()){//implicit scope + next to resource(s)/module/collection there is no explicit reference to a project
			//return null so that the project is later derived from the given resources
			_tracer.endCall(_source);
			return null;
		}
		
		// Last resort: the project context carried by the execution context, which may also
		// identify a component.
		projectURI = context.getProjectContext();		
		setComponentIfApplicable(projectURI);

		try{
			return PublishServiceUtil.convertToJTSProjectUrl(projectURI);
		}
		finally{
			_tracer.endCall(_source);		
		}
	}
	
	private boolean reliableParametersArePresentInTheRequest(){
		// True when any one of the three parameters is non-blank.
		if (CharUtil.isNullOrBlank(getParamValue("resourceURI")) && CharUtil.isNullOrBlank(getParamValue("moduleURI")) && CharUtil.isNullOrBlank(getParamValue("collectionURI"))){
			return false;
		}
		else{
			return true;
		}
	}
	
    /**
     * 
     * @param projectIdentifier Can represent either the full project URL or just the project UUID (the last segment of the URI is the project UUID)
     * @return The project URL - base URL of the JFS project areas + / + the project UUID
     */
    public static String constructProjectURL(String projectIdentifier){
		// Given base B, "abc" becomes "B/abc" and "B/abc" is returned unchanged. The prefix check
		// includes the trailing slash. A blank identifier yields null.
		if (CharUtil.isNullOrBlank(projectIdentifier))
			return null;
		String projectContext = Config.getInstance().getJFSProjectAreasUrl()+"/";
		if (projectIdentifier.startsWith(projectContext))
		{
			return projectIdentifier;
		}
		return projectContext + projectIdentifier;
    }

	/**
	 * Check that the project context provided in the request actually exists. If it is missing or archived then a
	 * not-found error is thrown instead of a less meaningful 500 error elsewhere in the code.
	 * 
	 * @param projectURL
	 * 
	 * @return Project URI as supplied
	 */
	private String validateProjectExists(String projectURL)
	{
		final String _source = Tracer.getSource(this, "validateProjectExists");

		Tracer _tracer = helper.getTracer();
		_tracer.call(_source, projectURL);

        IProcessArea projectArea;
        try{
            projectArea = projectService.getProcessArea(projectURL);
        }catch(IllegalArgumentException iex){
            // An IllegalArgumentException from the service, e.g. for a malformed URL, is treated
            // as a missing project and leads to the not-found error below.
            _tracer.warn(iex.getMessage());
            projectArea = null;
        }
        
        if (projectArea == null || projectArea.isArchived())
		{
            String state = projectArea == null ? "not found" : "archived";
			_tracer.warn("Project is " + state);
			throw RRSException.newNotFoundException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_ProjectNotFound, projectURL));
		}
		else
		{
			_tracer.endCall(_source);
			return projectURL;
		}
	}

	/**
	 * 
	 * @param projectName
	 * 
	 * @return Project URI corresponding to the supplied project name
	 */
	private String getProjectURLFromName(String projectName)
	{

		final String _source = Tracer.getSource(this, "getProjectURLFromName");

		Tracer _tracer = helper.getTracer();
		_tracer.call(_source, projectName);
		
		// The first project whose name matches exactly, case-sensitively, decides. If that project
		// is archived, the search stops and not-found is thrown rather than looking for another
		// project with the same name.
		List<IJAFProjectArea> projects = projectService.getProjectAreas();
		for(IJAFProjectArea projectAreaResource : projects)
		{
			if (projectAreaResource.getName().equals(projectName))
			{
				if (!projectAreaResource.isArchived())
				{
					try{
						return projectAreaResource.getUrl();
					}
					finally{
						_tracer.endCall(_source);
					}
				}
				else
				{
					_tracer.warn("Project is archived", projectName);
					break;
				}
			}
		}
		_tracer.warn("Project not found", projectName);
		throw RRSException.newNotFoundException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_ProjectNotFound, projectName));
	}

	public String getProjectUUID()
	{
		if (projectURL == null)
			return null;
		// Parsed lazily from the last segment of projectURL and cached.
		if (projectUUID == null)
			projectUUID = URIUtil.parse(projectURL).toLastSegment();
		return projectUUID;
	}
	
	public HttpRequest getRequest() {
		return request;
	}
	
	private InternalHttpExecutionContext executionContext;
	/**
	 * Built once and cached. It carries only the original request line, an owning-context header
	 * when the project is known, the response status line, and the resolved project, component and
	 * configuration.
	 */
	public InternalHttpExecutionContext getScopeBasedExecutionContext() 
	{
		if(executionContext != null)
			return executionContext;
		
		HttpRequest exeRequest = new BasicHttpRequest(request.getRequestLine());
		
		if(isProjectKnown()){
			exeRequest.setHeader("net.galbenia.jfs.owning-context", projectURL);
		}
		
		HttpResponse exeResponse = new BasicHttpResponse(context.getResponse().getStatusLine());
		
		executionContext = new ExecutionContext(exeRequest, exeResponse, projectURL, componentURI, configuration);
		
		return executionContext;
	}
	
	/**
	 * Determine the appropriate FGC URI for a project based on the project context URI
	 * 
	 * @param projectURI
	 *            This is the URI form of the projectId
	 */
	private void setComponentIfApplicable(String projectURI)
	{
		// In ETL mode no component is resolved. Otherwise only a component-project URI yields a
		// component.
		if (helper.isEtlMode() || CharUtil.isNullOrBlank(projectURI))
			return;
			
		if (ComponentProjectUris.isComponentProjectUri(projectURI))
		{
			setComponentURI(ComponentProjectUris.componentResourceUriFromComponentProjectUri(projectURI));
		}
	}
	
	private void setComponentIfApplicable(ReportingConfiguration configuration){
		// Only local configurations carry a component; ETL mode and global configurations skip the
		// lookup.
		if (helper.isEtlMode() || !configuration.isLocal()){
			return;
		}
		
		setComponentURI(configService.getComponent(configuration.getLocalUri()));
	}
	
	public RestParams getRestParams() throws BadConfigurationException {
		// Each call builds fresh parameters from the request context, then overlays the resolved
		// scope through prepParams.
		return prepParams(context.getRestParams().init(new RestParams()));
	}
	
	public QueryParams getQueryParams() throws BadConfigurationException {
		return prepParams(context.getQueryParams().init(new QueryParams()));
	}
	
	/**
	 * Local configuration: apply it and set project and component. Implicit global default with a
	 * known project: apply the project's default configuration instead, plus project and
	 * component. Otherwise, including an unknown project or an explicit global configuration, only
	 * the configuration is applied.
	 */
	private <T extends CoreParams> T prepParams(T params) throws BadConfigurationException{
		ReportingConfiguration scopeConfiguration = getConfiguration();
		
		if(scopeConfiguration == null){
			scopeConfiguration = ReportingConfiguration.IMPLICIT_GC;
		}
		
		String projectURL = getProjectURL();
		String componentURL = getComponentURI();
		
		if(scopeConfiguration.isLocal()){
			scopeConfiguration.apply(params);
			params.setProjectContext(projectURL);
			params.setComponent(componentURL);
		}
		else if (scopeConfiguration.isGlobalDefault()){
			if(isProjectKnown()){
				ReportingConfiguration defaultC = helper.getDefaultConfiguration(projectURL); 
				defaultC.apply(params);
				params.setProjectContext(projectURL);
				params.setComponent(componentURL);
			}
			else{
				scopeConfiguration.apply(params);
			}
		}
		else{
			scopeConfiguration.apply(params);
		}
		
		return params;
	}
}
