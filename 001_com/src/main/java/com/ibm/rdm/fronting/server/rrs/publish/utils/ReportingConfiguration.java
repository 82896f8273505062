package com.ibm.rdm.fronting.server.rrs.publish.utils;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.UriUtil;

import org.eclipse.osgi.util.NLS;

/**
 * Model/storage for reporting context. The context can be either project
 * global or specific to individual local configuration.
 */
public class ReportingConfiguration {
	
	/**
	 * Make sure we strip the query parameters from the configuration URI
	 * so that other components only handle the "clean" URI.
	 */
	private final boolean STRIP_QUERY = true;
	
	/**
	 * Shared instance for the implicit global configuration; it is the only one built by the
	 * private constructor.
	 */
	public static final ReportingConfiguration IMPLICIT_GC = new ReportingConfiguration();

	private String uri;
	private boolean global = false;
	
	/**
	 * Default instance represents the implicit global configuration
	 */
	private ReportingConfiguration(){
		// This marker URI is what isGlobalDefault compares against, so the two must stay
		// identical.
		this.uri = "http://DEFAULT.GC";
		this.global = true;
	}
	/**
	 * Local configurations are validated on creation.
	 */
	public ReportingConfiguration(String configuration, boolean global) 
	throws BadConfigurationException {
		// The stored URI has its query stripped, but validation below uses the original string
		// with the query.
		this.uri = STRIP_QUERY ? 
			UriUtil.stripQuery(configuration) : configuration;
		this.global = global;
		// Global configurations are never validated; a local one must be a known, unarchived local
		// configuration or construction fails.
		if (!global)
			validateLC(configuration);
	}
	
	/**
	 * Defaults to a local configuration
	 * @see {@link #ReportingConfiguration(String, boolean)}
	 */
	public ReportingConfiguration(String configuration)
	throws BadConfigurationException {
		this(configuration, false);
	}
	
	public String getUri(){
		return uri;
	}
	
	public boolean isGlobal(){
		return global;
	}
	
	public boolean isLocal(){
		return !global;
	}
	
	/**
	 * Is this configuration the special 'no-configurable-GC' case
	 */
	public boolean isGlobalDefault(){
		PublishService.logger.debug(
			"ReportingConfiguration - " +
			"isGlobalDefault - [" + isGlobal() + "] && [" + "http://DEFAULT.GC".equals(getUri()) + "]");
		// True only for the global configuration carrying the marker URI; a local configuration
		// with that URI does not count.
		return (isGlobal() && "http://DEFAULT.GC".equals(getUri()));
	}
	
	public void apply(CoreParams params){
		// A null params is ignored without error.
		if (params == null)
			return;
		if (isLocal())
			params.setConfigurationUri(getUri());
		else {
			params.setGlobalConfigurationUri(getUri());
			
			// The implicit GC flag is only set when a project context is given.
			if (!CharUtil.isNullOrBlank(params.getProjectContext()))
				params.setShouldApplyImplicitGc(isGlobalDefault());
		}
	}
	
	/**
	 * @return the URI of the local configuration or null if is a 
	 * global context
	 */
	public String getLocalUri(){
		if (isGlobal())
			return null;
		return getUri();
	}
	
	/**
	 * @return the URI of the global configuration or null if it
	 * is a local context
	 */
	public String getGlobalUri(){
		if (isLocal())
			return null;
		return getUri();
	}
	
	private static void validateLC(String configuration) 
	throws BadConfigurationException {
		IConfigurationCacheService cache = 
			(IConfigurationCacheService) 
			Activator.getInstance().getService(IConfigurationCacheService.class);
		// Throws BadConfigurationException when the URI is not a local configuration or is
		// archived.
		if (!cache.isLocalConfiguration(configuration) || 
			cache.isConfigurationArchived(configuration)) {
			throw new BadConfigurationException(
				NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_Bad_Configuration,  
					configuration));
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ReportingConfiguration))
			return false;
		ReportingConfiguration that = (ReportingConfiguration) obj;
		boolean equal = true;
		if (uri == null)
			equal &= that.getUri() == null;
		else
			equal &= uri.equals(that.getUri());
		return equal;
	}
	
	@Override
	public int hashCode() {
		if (uri == null)
			return 0;
		return uri.hashCode();	
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("ReportingConfig { ");
		s.append(isLocal() ? "local" : "global");
		s.append(" ; ");
		s.append(getUri());
		s.append(" }");
		return s.toString();
	}
}
