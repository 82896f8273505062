package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.discovery.utils.AboutServicesUtil;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.repository.service.AbstractConfigurationPropertyValidator;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.util.HttpClientUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public abstract class AbstractRepositoryConfigurationPropertyValidator extends AbstractConfigurationPropertyValidator {

	private static final String IPv4_ADDR_REGEXP = "\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b";
	private static final Pattern IPv4_ADDR_PATTERN = Pattern.compile(IPv4_ADDR_REGEXP);

	//This is a bit overgeneralized: any host containing a colon is treated as an IPv6 address
	private static final String IPv6_MARKER = ":";

	//Allow one trailing slash
	private static final Pattern TRAILING_SEGMENT = Pattern.compile(".*[/]{2,}\\s*$");

	//At most one leading and one trailing slash around a single non-empty segment
	private static final Pattern SINGLE_SEGMENT = Pattern.compile("[/]{0,1}[^/]{1,}[/]{0,1}");

	private static final String IPv4_LOOPBACK = "127.";
	/**
	 * URI.getHost keeps the square brackets of an IPv6 literal, so the loopback forms are compared
	 * with brackets.
	 */
	private static final String IPv6_LOOPBACK_1 = "[0:0:0:0:0:0:0:1]";
	private static final String IPv6_LOOPBACK_2 = "[::1]";

	private static final String ROOTSERVICES = "rootservices";

	/**
	 * The overall severity is ERROR if any child is an error, else WARNING if any is a warning,
	 * else OK; an empty list gives OK.
	 */
	protected MultiStatus createMultiStatus(List<IStatus> statuses) {

		int overallStatusCode = IStatus.OK;
		boolean hasErrors = hasErrors(statuses);
		boolean hasWarnings = hasWarnings(statuses);
		if (hasErrors && hasWarnings) {
			overallStatusCode = IStatus.ERROR;
		} else if (hasErrors) {
			overallStatusCode = IStatus.ERROR;
		} else if (hasWarnings) {
			overallStatusCode = IStatus.WARNING;
		}
		return new MultiStatus(RepoServiceBundleActivator.getBundleSymbolicName(), overallStatusCode,
				statuses.toArray(new IStatus[statuses.size()]), null, null);
	}

	protected IStatus createError(String message) {
		return new Status(IStatus.ERROR, RepoServiceBundleActivator.getBundleSymbolicName(), message);
	}

	protected IStatus createError(String message, int code) {
		return createError(message, code, null);
	}

	protected IStatus createError(String message, Throwable throwable) {
		return new Status(IStatus.ERROR, RepoServiceBundleActivator.getBundleSymbolicName(), message, throwable);
	}

	protected IStatus createError(String message, int code, Throwable throwable) {
		return new Status(IStatus.ERROR, RepoServiceBundleActivator.getBundleSymbolicName(), code, message, throwable);
	}

	protected IStatus createWarning(String message) {
		return new Status(IStatus.WARNING, RepoServiceBundleActivator.getBundleSymbolicName(), message);
	}

	protected IStatus createInfo(String message) {
		return new Status(IStatus.INFO, RepoServiceBundleActivator.getBundleSymbolicName(), message);
	}

	/**
	 * Delegates to the two-argument variant; the services are ignored.
	 */
	public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast, Map<String, Object> services) {

		return validateProperties(properties, fast);
	}

	/**
	 * Validate only when this server provides the core integration services.
	 */
	protected boolean shouldValidate(Map<String, Object> properties, boolean fast, Map<String, Object> serviceDependencies)  {

		// Requires the server description service under its class name in the map; a missing entry
		// makes the next line throw NullPointerException.
		IServerDescriptionService descSvc = (IServerDescriptionService) serviceDependencies.get(IServerDescriptionService.class.getName());
		
		return descSvc.providesCoreIntegrationServices();
	}

	/**
	 * Central place for the URI syntax sanity checks. Errors and warnings are added to the given list.
	 * 
	 * @param statuses the list that receives the validation statuses
	 * @param uri the URI to check
	 * @param requireSingleSegment true if only a single path segment is allowed (and the path must have at least one segment);
	 * false if any path segments are allowed
	 * @param allowTrailingEmptySegment false if the path may not end in more than one slash
	 */
	protected void syntaxValidateUri(List<IStatus> statuses, String uri, boolean requireSingleSegment, boolean allowTrailingEmptySegment) {

		URI rootUri = null;
		try {
			rootUri = new URI(uri);
		} catch (URISyntaxException e) {
			//error, couldn't even parse as URI
			String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UriSyntaxError"), uri); //$NON-NLS-1$
			statuses.add(createError(msg, e));
			return;
		}

		// Only http and https, in any letter case, pass; a relative URI has no scheme and is
		// rejected here.
		String scheme = rootUri.getScheme();
		
		if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) { //$NON-NLS-1$ //$NON-NLS-2$
			String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UriMissingScheme"), uri); //$NON-NLS-1$
			statuses.add(createError(msg));
			return;
		}
		
		//Verify that authority is present
		String authority = rootUri.getAuthority();
		// The checks stop at the first structural error, so at most one error is added before the
		// host checks.
		if (authority == null) {
			String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UriMissingAuthority"), uri); //$NON-NLS-1$
			statuses.add(createError(msg));
			return;
		}
		
		// For example "/ccm" and "/ccm/" pass the single-segment rule, while "/a/b" and the bare
		// "/" do not; "/jazz/secure" is the one two-segment path accepted.
		String path = rootUri.getPath();
		if (requireSingleSegment) {
			if (!path.equals("/jazz/secure") && !path.equals("/jazz/secure/") && !SINGLE_SEGMENT.matcher(path).matches()) { //$NON-NLS-1$ //$NON-NLS-2$
				//Only "/jazz/secure", "/jazz/secure/" or a single path segment is accepted
				String msg = NLS.bind(Messages.getClientString("AbstractRepositoryConfigurationPropertyValidator.MultipleSegmentError"), uri); //$NON-NLS-1$
				statuses.add(createError(msg));
				return;
			}
		} else if (!allowTrailingEmptySegment && TRAILING_SEGMENT.matcher(path).matches()) {
			String msg = NLS.bind(Messages.getClientString("AbstractRepositoryConfigurationPropertyValidator.0"), uri); //$NON-NLS-1$
			statuses.add(createError(msg));
			return;
		}
		
		//Warn about host names that are unlikely to work from other machines
		String hostname = rootUri.getHost();
		//null hostname means the host part could not be parsed
		if (hostname == null || hostname.length() == 0) {
			String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UriNullHostname"), uri); //$NON-NLS-1$
			statuses.add(createError(msg));
		} else {
			// A host counts as IPv6 when it holds a colon, which getHost leaves only in bracketed
			// literals since the port is split off.
			boolean isIPv4 = IPv4_ADDR_PATTERN.matcher(hostname).matches();
			boolean isIPv6 = hostname.contains(IPv6_MARKER);
			
			if (!isIPv4 && !isIPv6) {
				//a host name rather than an IP address
				if ("localhost".equals(hostname)) { //$NON-NLS-1$
					String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UriLocalhost"), hostname); //$NON-NLS-1$
					statuses.add(createWarning(msg));
				} else {
					// A name with no dot, such as "server1", warns, because other machines may not
					// resolve it.
					if (!hostname.contains(".")) {//log no warning if the hostname is fully qualified //$NON-NLS-1$
						String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UriShortname"), hostname); //$NON-NLS-1$
						statuses.add(createWarning(msg));
					}
				}
			} else {
				//we know that it's an IPv{4|6} address
				//Now determine whether it is a loopback address
				if ((isIPv4 && hostname.startsWith(IPv4_LOOPBACK)) || (isIPv6 && (IPv6_LOOPBACK_1.equals(hostname) || (IPv6_LOOPBACK_2.equals(hostname))))) {
					String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UriLoopbackHostname"), hostname); //$NON-NLS-1$
					statuses.add(createWarning(msg));
				} else {
					String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UriIPAddress"), hostname); //$NON-NLS-1$
					statuses.add(createWarning(msg));
				}
			}
		}
	}

	
	protected static IStatus okStatus() {
		return new Status(IStatus.OK, RepoServiceBundleActivator.getBundleSymbolicName(), null);
	}
	
	/**
	 * Returns the application identifier from the about-services document, or null after adding
	 * one error status for whichever step failed.
	 */
	protected String getApplicationType(List<IStatus> statuses, String uri) {
		String appIdentifier = null; 
		String rootServicesUri = uri.endsWith("/") ? new StringBuilder(uri).append(ROOTSERVICES).toString() : new StringBuilder(uri).append('/').append(ROOTSERVICES).toString(); //$NON-NLS-1$
		try {
			RootServicesUtil util = RootServicesUtil.instance(rootServicesUri);
			RootServicesUtil.IStatus rootServicesStatus = util.initRootServicesDoc();
			if (!rootServicesStatus.isOK()) {
				String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UriRootServicesError"), rootServicesUri); //$NON-NLS-1$
				statuses.add(createError(msg));
			} else {
				String aboutServiceUri = util.getAboutServicesUrl();
				if (aboutServiceUri == null) {
					String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UriRootServicesError2"), rootServicesUri, uri); //$NON-NLS-1$
					statuses.add(createError(msg));
					
				} else {
					try {
						AboutServicesUtil aboutUtil = AboutServicesUtil.instance(aboutServiceUri);
						
						appIdentifier = aboutUtil.getIdentifier();
						if (appIdentifier == null) {
							String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UnknownApp"), uri); //$NON-NLS-1$
							statuses.add(createError(msg));
						}

					} catch (Exception e) {
						String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UriAboutServicesError"), aboutServiceUri); //$NON-NLS-1$
						statuses.add(createError(msg));
					}
					
				}
			}
		} catch (Exception ex) {
			String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UriUnknownValidationError"), uri, ex.getMessage()); //$NON-NLS-1$
			statuses.add(createError(msg));
		}
		
		return appIdentifier;
	}
	
	protected void networkValidateUri(List<IStatus> statuses, String uri) {
		URI rootUri = null;
		try {
			rootUri = new URI(uri);
		} catch (URISyntaxException e) {
			//error, couldn't even parse as URI
			String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UriSyntaxError"), uri); //$NON-NLS-1$
			statuses.add(createError(msg, e));
			return;
		}
		HttpClient httpClient = new DefaultHttpClient();
		try { 
			HttpGet getRequest = new HttpGet(rootUri);
			
			// Only the connect time is capped, at 7000 ms; a server that accepts but never answers
			// is not covered by this timeout.
			HttpConnectionParams.setConnectionTimeout(getRequest.getParams(), 7000);//Millis

			//Check for network connectivity
			HttpResponse httpResponse = httpClient.execute(getRequest);
			HttpClientUtil.cleanupResponse(httpResponse);
		} catch (Exception e) {
			String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.UriAboutServicesError"), uri); //$NON-NLS-1$
			statuses.add(createError(msg, e));
			return;
		} finally {
			//shut down the connections so that they are not leaked
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Only the first status from the list is kept for the property; with no failure the map is
	 * left untouched.
	 */
	protected void networkValidateUri(String propName, Map<String, IStatus> propStatus, String uri) {
		final List<IStatus> statuses = new ArrayList<IStatus>();
		networkValidateUri(statuses, uri);
		if (statuses.size() > 0) {
			propStatus.put(propName, statuses.get(0));
		}
	}

	/**
	 * Determine whether the list of statuses indicates that any validation errors
	 * exist.
	 * 
	 * @param propStatus The map to be checked for any error validation status
	 * @return {@code true} if any error status was found in the {@code Map},
	 *         {@code false} if no errors were found.
	 */
	protected boolean hasErrors(Map<String, IStatus> propStatus) {
		for (IStatus status : propStatus.values()) {
			if (status.getSeverity() == IStatus.ERROR) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Determine whether any statuses indicate that any validation errors
	 * exist.
	 * 
	 * @param statuses The list of statuses to be checked for any error validation status
	 * @return {@code true} if any error status was found in the {@code List},
	 *         {@code false} if no errors were found.
	 */
	protected boolean hasErrors(List<IStatus> statuses) {
		for (IStatus status : statuses) {
			if (status.getSeverity() == IStatus.ERROR) {
				return true;
			}
		}
		
		return false;
	}
	

	/**
	 * Determine whether the map of statuses indicates that any validation warnings
	 * exist.
	 * 
	 * @param propStatus The map to be checked for any warning validation status
	 * @return {@code true} if any warning status was found in the {@code Map},
	 *         {@code false} if no warnings were found.
	 */
	protected boolean hasWarnings(Map<String, IStatus> propStatus) {
		for (IStatus status : propStatus.values()) {
			if (status.getSeverity() == IStatus.WARNING) {
				return true;
			}
		}
		
		return false;
	}

	protected boolean hasWarnings(List<IStatus> statuses) {
		for (IStatus status : statuses) {
			if (status.getSeverity() == IStatus.WARNING) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Builds a readable description of a status and its children.
	 * 
	 * @param status The status whose (nested?) information should be wrapped.
	 * @param propName The name of the property the status belongs to.
	 * @return A consolidated status String composed of the IStatus's properties.
	 */
	protected String getStatusString(IStatus status, String propName) {
		
		final StringBuffer sb = new StringBuffer();
		sb.append("\nProperty Name:\t" + propName); //$NON-NLS-1$
		sb.append(getIndividualStatusString(status));
		
		if (status.isMultiStatus()) {
			IStatus[] statuses = status.getChildren();
			if (statuses != null && statuses.length > 0) {
				sb.append("\nChild Count:\t" + statuses.length); //$NON-NLS-1$
				for (IStatus childStatus : statuses) {
					sb.append("\nChild Status:"); //$NON-NLS-1$
					sb.append(getIndividualStatusString(childStatus));
				}
			}
		} 
		
		return sb.toString();
	}
	
	/**
	 * Builds a readable description of a single status.
	 * 
	 * @param status The status whose information should be wrapped.
	 * @return A consolidated status String created from the IStatus's properties.
	 */
	private String getIndividualStatusString(IStatus status) {
		final StringBuffer sb = new StringBuffer();
		sb.append("\nSeverity:\t" + mapSeverityToString(status.getSeverity())); //$NON-NLS-1$
		// The code goes through the severity mapper, so a code that equals no severity value
		// prints as an empty string.
		sb.append("\nCode:\t" + mapSeverityToString(status.getCode())); //$NON-NLS-1$
		sb.append("\nMessage:\t" + status.getMessage()); //$NON-NLS-1$
		sb.append("\nMultistatus?\t" + status.isMultiStatus()); //$NON-NLS-1$
		sb.append("\nIsOK?\t" + status.isOK()); //$NON-NLS-1$

		return sb.toString();
	}
	
	/**
	 * Map the integer severity values to the English-language 
	 * equivalent, as per IStatus.  Just for pretty printing.
	 */
	private String mapSeverityToString(int severity) {
		switch (severity) {
		case IStatus.OK:
			return "OK";
		case IStatus.INFO:
			return "INFO";
		case IStatus.WARNING:
			return "WARNING";
		case IStatus.ERROR:
			return "ERROR";
		default:
			return "";
		}
	}
	
}
