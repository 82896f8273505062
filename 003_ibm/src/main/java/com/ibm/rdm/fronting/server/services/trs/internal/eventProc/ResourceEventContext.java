package com.ibm.rdm.fronting.server.services.trs.internal.eventProc;

import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;

import java.util.Collection;
import java.util.List;

/**
 * This class simplifies obtaining most of the data surrounding a {@link RRSEvent}.
 * It abstracts from the actual event type (Versioned, Unversioned etc.)
 */
public class ResourceEventContext
{
	private static final PerfLog.Logger logger =
	        PerfLog.getLogger(ResourceEventContext.class);
	
	/**
	 * Cached value of JAF deleted marker's Version
	 */
	private static final String JAF_DELETED_MARKER_VERSION = 
			LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion();
	
	private final Tracer _tracer = new Tracer(logger, logger);
	
	/**
	 * The singleton instance
	 */
	private final TrsEnvironment trsEnv;
	
	private final RRSEvent event;
	private final String sProjectUri;
	/**
	 * Resource Component needed for obtaining all sibling Configurations.
	 * In three scenarios, will be initialized:
	 * - When the event's project URI is an RM component URI.
	 * - When the event's project URI is a component project URI.
	 * - When the event carries a Configuration, obtained from that Configuration.
	 */
	private final String sComponentUri;
	
	private final String sConfigurationUri;
	private IProjectTypeSystem projectTypeSystem = null;
	
	
	/**
	 * Constructor
	 * @param event RRS Event
	 */
	public ResourceEventContext(RRSEvent event)
	{
		// The environment is fetched once here, so a context keeps the instance that was current
		// when it was built.
		this.trsEnv = TrsEnvironment.instance();
		this.event = event;
		this.sConfigurationUri = this.event.getConfiguration();
		
		String sEventProjectUri = this.event.getProjectURL();
		// The project URI is resolved in three ways. An RM component URI maps to its project. A
		// component project URI is split into project area and component. Any other URI is taken
		// as the project, and the component then comes from the Configuration when there is one.
		if (this.trsEnv.isRmComponentUri(sEventProjectUri))
		{
			this.sProjectUri = this.trsEnv.getProjectForComponent(sEventProjectUri);
			this.sComponentUri = sEventProjectUri;
		}
		else if (ComponentProjectUris.isComponentProjectUri(sEventProjectUri))
		{
			this.sProjectUri = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(sEventProjectUri);
			this.sComponentUri = ComponentProjectUris.componentResourceUriFromComponentProjectUri(sEventProjectUri);
		}
		else
		{
			this.sProjectUri = sEventProjectUri;
			// Determine the component URI from the event's Configuration
			if (this.sConfigurationUri == null)
				this.sComponentUri = null;
			else
				this.sComponentUri = this.trsEnv.getComponentForConfiguration(this.sConfigurationUri);
		}
		
		// A missing Configuration or project only logs an error. Construction still succeeds, and
		// later lookups run with null values.
		if (this.sConfigurationUri == null)
			logger.errorf("Configuration not specified in event (Will not be able to process it correctly): %s",
			              new Object[]{event});
		
		if (this.sProjectUri == null && this.sComponentUri == null)
			logger.errorf("Neither Project nor Component specified in event (Will not be able to process it correctly): %s",
			              new Object[]{event});
	}

	/**
	 * Check if a ChangeLog event details a version that is currently in use in an Opted-in configuration
	 * @return TRUE if a deletion event details a version that is currently in use in an Opted-in configuration
	 */
	public boolean isVersionInUse(String sConceptUri, String sVersionUri)
	{
		String _source = Tracer.getSource(this, "isVersionInUse");
		_tracer.call(_source, sConceptUri, sVersionUri);
		
		// When the version is null or the project is not opted in, the method reports the version
		// as not in use.
		if ((sVersionUri != null) && (TrsEnvironment.isProjectOptedIn(this.sProjectUri)))
		{
			// Determine the sibling Configurations for the affected concept and try
			// matching their mapped versions against the deleted one.
			
			Collection<String> listConfigurations = getAllSiblingConfiguration();
			// When neither component nor project is known, no sibling can be ruled out, so the
			// version is treated as in use to keep it.
			if (listConfigurations == null)
			{
				_tracer.endCall(_source);
				return true;
			}
			
			for (String sSiblingConfigurationUri : listConfigurations)
			{
				// The event's own Configuration is skipped, since only other Configurations can
				// still hold the deleted version.
				if (sSiblingConfigurationUri.equals(this.sConfigurationUri))
					continue;
				
				String sDeletedVersionMappedInThisConfiguration =
						this.trsEnv.getCurrentVersionInConfiguration(sSiblingConfigurationUri, sConceptUri);
		        if (sVersionUri.equals(sDeletedVersionMappedInThisConfiguration))
		        {
		        	logger.tracef("isVersionInUse: version <%s> is in config <%s>",
		        	              new Object[]{sVersionUri, sSiblingConfigurationUri});
		        	_tracer.endCall(_source);
					return true;
		        }
			}
			
			logger.tracef("isVersionInUse: version <%s> is not selected by any config", new Object[]{sVersionUri});
		}
		_tracer.endCall(_source);
		return false;
	}

	/**
	 * @return The project URI associated with the event
	 */
	public String getProjectUri()
	{
		return this.sProjectUri;
	}
	
	/**
	 * @return The Configuration URI associated with the event
	 */
	public String getConfigurationUri()
	{
		return this.sConfigurationUri;
	}

	/**
	 * Check if event pertains to the Default configuration
	 * @return TRUE if event pertains to the Default configuration
	 */
	public boolean isDefaultConfiguration()
	{
		String _source = Tracer.getSource(this, "isDefaultConfiguration");
		_tracer.call(_source);
		
		if ((this.sConfigurationUri != null) && (this.sProjectUri != null))
		{
			String sDefaultConfigurationUri = this.trsEnv.getProjectDefaultConfiguration(this.sProjectUri);
			if (sDefaultConfigurationUri != null)
			{
				_tracer.endCall(_source);
				return sDefaultConfigurationUri.equals(this.sConfigurationUri);
			}
			
			logger.errorf("Cannot detect the default configuration for event context - %s", new Object[]{this.event});
		}
		_tracer.endCall(_source);
		return false;
	}
	
	/**
	 * The type system is computed on first call and then cached. A null result is looked up again
	 * on every call.
	 */
	public IProjectTypeSystem getProjectTypeSystem()
	{
		if (this.projectTypeSystem == null)
			this.projectTypeSystem =
					this.trsEnv.getProjectTypeSystem(this.sProjectUri, this.sConfigurationUri);
		
		return this.projectTypeSystem;
	}

	/**
	 * Get the last version of a concept in this event's Configuration, skipping a leading deleted marker
	 * @param srcConceptUri The concept to check
	 * @return the version before deletion, null if none is found
	 */
	public String getVersionBeforeDeleted(String srcConceptUri) {
		String _source = Tracer.getSource(this, "getVersionBeforeDeleted");
		_tracer.call(_source, srcConceptUri);
		
		List<IVersionHistoryEntry> listVersionHistory = this.trsEnv.getVersionHistoryInConfiguration(this.sConfigurationUri, srcConceptUri);
		
		// Entry 0 is taken as the latest version. A deleted marker there means the concept was
		// deleted, so entry 1 is the version just before deletion. When only the marker exists,
		// the result is null.
		if (listVersionHistory.size() > 0) {
			IVersionHistoryEntry entryVersionHistory = listVersionHistory.get(0);
			String sLastVersionUri = entryVersionHistory.getVersion();
			
			if (!JAF_DELETED_MARKER_VERSION.equals(sLastVersionUri)) {
				_tracer.endCall(_source);
				return sLastVersionUri;
			} else if (listVersionHistory.size() > 1) {
				entryVersionHistory = listVersionHistory.get(1);
				// The try/finally makes sure endCall runs after getVersion returns, the same as on
				// the other return paths.
				try {
					return entryVersionHistory.getVersion();
				} finally {
					_tracer.endCall(_source);
				}
			}
		}
		_tracer.endCall(_source);
		return null;
	}
		
	
	/**
	 * Determine if event has TRS 2.0 Exposure by determining it occurred on an Opted-in Project/Configuration
	 * @return TRUE if event has TRS 2.0 Exposure
	 */
	protected boolean isTrs20Exposed()
	{
		// The global TRS 2.0 switch is checked first, so disabled exposure skips the per-context
		// lookup.
		if (!this.trsEnv.PROP_TRS20Enabled)
			return false;
		
		return this.trsEnv.isTrs20ExposedContext(this.sProjectUri, this.sConfigurationUri);
	}
	
	/**
	 * Get the version mapped to a given concept as defined per this event
	 * @param sConceptUri The concept to check
	 * @return the version mapped to the given concept, null if it cannot be retrieved
	 */
	protected String getMappedVersion(String sConceptUri)
	{
		try
		{
			// Any exception from the lookup is logged and becomes null. Callers cannot tell a
			// failure from an unmapped concept.
			return this.trsEnv.getCurrentVersionInConfiguration(this.sConfigurationUri, sConceptUri);
		}
		catch (Exception e)
		{
			logger.errorf(e,
					      "Cannot retrieve a version for <%s> using configuration <%s>",
					      new Object[]{sConceptUri, this.sConfigurationUri});
			return null;
		}
	}
	
	protected QueryParams newQueryParams()
	{
		QueryParams params = new QueryParams();
		params.setProjectContext(this.sProjectUri);
		params.setConfigurationUri(this.sConfigurationUri);
		
		return params;
	}
	
	/**
	 * Get All Configurations related to event
	 */
	private Collection<String> getAllSiblingConfiguration()
	{
		// The component takes precedence because its Configurations are the siblings. The project
		// is only a fallback.
		if (this.sComponentUri != null)
			return this.trsEnv.getAllConfigurationsForComponent(this.sComponentUri);
		else if (this.sProjectUri != null)
			return this.trsEnv.getAllConfigurationsForProject(this.sProjectUri);
		else
			return null;
	}
	
}
