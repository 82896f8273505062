/*
 * Serves the server's configuration. It resolves and caches the RM public URI and the configured
 * JTS URI from the server description service, and it answers typed lookups of named configuration
 * properties through the inherited getters. Activation sets the XML pooling flags and runs doInit,
 * which fills the URI caches, creates java.io.tmpdir, initialises the view namespaces and posts a
 * LOADED_PROPERTIES event. It then registers a listener that clears the caches and reruns doInit
 * when URL or registration keys change. Many URL getters append a fixed path to the cached RM or
 * JTS string, and string properties pass through injectSystemProperty, which expands ${key}
 * placeholders.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.TransformerFactoryUtil;
import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.PublishingRecentlyModifiedFeedsWorker;
import com.ibm.team.jfs.app.cache.ICache;
import com.ibm.team.jfs.app.config.AbstractConfigurationPropertyChangeListener;
import com.ibm.team.jfs.app.config.ConfigurationPropertyException;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.app.config.IConfigurationPropertyChange;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.repository.provision.IAppConfDirectoryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Implementation of {@link IConfig}: provides the RM and JTS server URLs and
 * the values of the configuration properties of the server.
 */
public class ConfigImpl extends AbstractService implements IConfig {

	/**
	 * String form of the public URI root, filled only together with rmPublicUri by getRmURI.
	 * getRDMFrontSideURL returns it, so every URL builder that calls that method appends its path
	 * to this value.
	 */
	private String rmCachedUri = null;
	/**
	 * Parsed form of rmCachedUri. Null means no root has been fetched yet, and getRmURI asks the
	 * service again on each call until it gets a non-null root.
	 */
	private URIUtil.ParsedURI rmPublicUri = null;

	/**
	 * String and parsed forms of the configured JTS URI, filled together by getJtsURI. The change
	 * listener clears only jtsPublicUri, so this string keeps its old value until the next
	 * getJtsURI call replaces it; doInit makes that call whenever the listener reruns it.
	 */
	private String jtsCachedUri = null;
	private URIUtil.ParsedURI jtsPublicUri = null;

	/**
	 * Root services helper for this server. It is built on the first successful
	 * getRDMInfocenterRoot call and then reused for the life of the instance.
	 */
	private RootServicesUtil rmRootServices = null;
	
	/**
	 * Static, so every instance shares it. It is null before the first check and true while the
	 * last scan found a .mappingEvent file, and both make isRenameInProgress scan again. It turns
	 * false once a scan finds none, and after that no scan happens.
	 */
	private static Boolean isRenameInProgress = null;

	/**
	 * Kept so that deactivate unregisters the same listener object that activate added. It stays
	 * null if activation fails before the listener is created.
	 */
	private AbstractConfigurationPropertyChangeListener changeListener = null;

	/**
	 * Called by OSGi.
	 * 
	 */
	protected void activate() {
		// Any failure during activation is logged, and a missing service or a failing doInit
		// leaves the component active without the change listener; the three pool flags are only
		// set if they are read before the failure.
		try {
			// These static pooling flags are read only here. The listener below does not watch
			// their keys, so changing these properties takes effect only on the next activation.
			TransformerFactoryUtil.RECYCLE_TRANSFORMERS = getBooleanConfigProperty("xml.pool.transformer");
			SAXParserUtil.RECYCLE_SAXPARSER = getBooleanConfigProperty("xml.pool.saxparser");
			XMLDocumentBuilderUtil.RECYCLE_DOCUMENT_BUILDER = getBooleanConfigProperty("xml.pool.docbuilder");
			doInit();
			IConfigurationPropertiesService service = getService(IConfigurationPropertiesService.class);
			// The listener gets changes in batches. It records whether any URL or registration key
			// changed and then calls doInit at most once after the loop, however many such keys
			// changed.
			changeListener = new AbstractConfigurationPropertyChangeListener() {
				public void configurationChanged(Collection<IConfigurationPropertyChange> changes) throws ConfigurationPropertyException {
					boolean doInit = false;
					for (Iterator<IConfigurationPropertyChange> iterator = changes.iterator(); iterator.hasNext();) {
						IConfigurationPropertyChange iConfigurationPropertyChange = iterator.next();
						// Each change is matched against the interval key first, and only when
						// that fails against the four URL and registration keys. A change to any
						// other key is ignored.
						if (iConfigurationPropertyChange.affectsKey("com.ibm.rdm.fronting.server.RDMRecentArtifactsUpdate.interval")) {
							// An interval change only restarts the timer on the shared worker. It
							// leaves the URI caches untouched.
							PublishingRecentlyModifiedFeedsWorker.INSTANCE.restartFeedTimer();
						} else if(iConfigurationPropertyChange.affectsKey("com.ibm.team.repository.server.jts.url") 
								|| iConfigurationPropertyChange.affectsKey("com.ibm.team.repository.server.webapp.url")
								|| iConfigurationPropertyChange.affectsKey("com.ibm.team.repository.setup.registration.pendingJtsFriend") 
								|| iConfigurationPropertyChange.affectsKey("com.ibm.team.repository.setup.registration.pendingOauthConsumer")) {
							// The parsed URIs and the RM string are cleared, so getRmURI and getJtsURI query
							// the server description service again on their next call.
							jtsPublicUri = null;
							rmPublicUri = null;
							rmCachedUri = null;
							doInit = true;
						}
					}
					// Example: a batch that changes both the webapp URL and the JTS URL clears the
					// caches twice but runs doInit once, which fetches both URIs again from the
					// server description service.
					if (doInit){
						doInit();
					}
				}
			};
			// Registration comes after the first doInit has finished. Changes made before this
			// point are not delivered, so they cannot rerun doInit during initial activation.
			service.addPropertyChangeListener(changeListener);
		} catch (Exception e) {
			getLog().error("Error occurred while activating the configuration service.", e);
		}
	}

	/**
	 * Called by OSGi.
	 * 
	 */
	protected void deactivate() {
		// Looks the service up again instead of keeping the reference from activate. When the
		// service is not available, nothing is unregistered.
		IConfigurationPropertiesService service = getService(IConfigurationPropertiesService.class);
		if (service != null) {
			service.removePropertyChangeListener(changeListener);
		}
	}

	/**
	 * Synchronized so that activation and the change listener cannot run two initialisations at
	 * once. The URI getters called here fill the shared cache fields as a side effect.
	 */
	private synchronized void doInit() {
		getLog().info(RRSNLS.getNLS(ServerMessages.class).ConfigInitialize); //$NON-NLS-1$
		
		// During a repotools run the URI caches are still filled, but the temp directory check,
		// the view namespace setup and the loaded-properties event are all skipped.
		if (isMigrationInProgress()) {
			getRmURI();
			getJtsURI();
			return;
		}
		
		// If the jts url is not set, then don't initialize
		if (getJtsURI() != null){
			
			// make sure java.io.tmpdir exists, create it otherwise
			ensureJavaIoTmpDirExists();
			
			// initialise the view namespaces with the front side url
			ViewNs.initialise(getRDMFrontSideURL());
			
			// In OSGi, postEvent delivers asynchronously, so handlers of the LOADED_PROPERTIES
			// topic may run after doInit returns. The event carries no properties, so handlers
			// must read any values they need from this service.
			EventAdmin ea = (EventAdmin) getService(EventAdmin.class);
			ea.postEvent(new Event("com/ibm/rdm/ConfigEvent/LOADED_PROPERTIES", (Map)null));
		}
	}

	// Check if the web application is started by repotools
	private boolean isMigrationInProgress() {
		// Boolean.getBoolean is true only when the JVM system property exists and equals "true",
		// ignoring case. Any other value, or no property at all, gives false.
		return Boolean.getBoolean("com.ibm.rdm.isRepotoolsRunning");
	}

	/**
	 * Get the parsed public URI root of this server. Caches it locally.
	 * 
	 * @see IConfig#getRmURI()
	 */
	@Override
	public URIUtil.ParsedURI getRmURI() {
		// Caching is lazy. While the service returns null nothing is stored and the next call asks
		// again, so callers must handle a null result.
		if (rmPublicUri == null) {
			String currentUri = getService(IServerDescriptionService.class).getPublicUriRoot();
			if (currentUri != null) {
				// Both fields are set in the same step, which keeps the string and parsed forms in
				// agreement.
				rmCachedUri = currentUri;
				rmPublicUri = URIUtil.parse(rmCachedUri);
			}
		}

		return rmPublicUri;
	}

	/**
	 * Get the parsed URI of the configured Jazz Team Server. Caches it locally.
	 * 
	 * @see IConfig#getJtsURI()
	 */
	@Override
	public URIUtil.ParsedURI getJtsURI() {
		// Same lazy pattern as getRmURI, applied to the configured JTS URI. A null from the
		// service leaves both JTS fields unchanged.
		if (jtsPublicUri == null) {
			String currentUri = getService(IServerDescriptionService.class).getConfiguredJazzTeamServerURI();
			if (currentUri != null) {
				jtsCachedUri = currentUri;
				jtsPublicUri = URIUtil.parse(jtsCachedUri);
			}
		}
		return jtsPublicUri;
	}
		
	/**
	 * Get a list of the root services URLs (as Strings) of the friends
	 * registered with the current application server.
	 */
	@Override
	public List<String> getFriendsRootServicesURL() {
		
		// The caller always gets a new list. It is empty when there is no friends configuration or
		// no friend list.
		List<String> listOfFriends = new ArrayList<String>();
		
		if (FriendsConfig.getFriendsConfig() != null) {
			List<IFriend> friends = FriendsConfig.getFriendsConfig().getFriends();
			
			if (null != friends) {
				for (IFriend friend : friends) {
	    			
	    			// Each entry is the string form of one friend's root services location, kept
	    			// in the order the friends configuration lists them.
	    			String friendURL = friend.getRootServicesLocation().toString();
	    			listOfFriends.add(friendURL);
	    			
				}
				return listOfFriends;
			}
		}
		return listOfFriends;
	}
	
	private void ensureJavaIoTmpDirExists()
	{
		// Runs on every doInit that finds a JTS URI, so a temp directory removed while the server
		// runs is created again at the next reinitialisation.
		ensureTmpDirExists(System.getProperty("java.io.tmpdir"));
	}
		
	private void ensureTmpDirExists(String tmpDirLocation) {
		File tmpDir = new File(tmpDirLocation);

		// forceMkdir from Commons IO also creates any missing parent directories and throws
		// IOException when it cannot. That failure is logged with the path, and initialisation
		// continues either way.
		if (!tmpDir.exists()) {
			try {
				FileUtils.forceMkdir(tmpDir);

				getLog().error(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ConfigTempDirCreated,tmpDirLocation));
			} catch (IOException e) {
				// the directory could not be created, log an error
				getLog().error(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ConfigTempDirCreateError,tmpDirLocation));
			}
		} else {
			getLog().debug("CRRRS4120I  Set temporary directory: "+tmpDirLocation);
		}
	}

	/**
	 * @see IConfig#getJFSServerURL()
	 */
	@Override
	public String getJFSServerURL() {
		return getLocalJAFURL();
	}

	@Override
	public String getLocalJAFURL() {
		return getRDMFrontSideURL();
	}

	@Override
	public String getSharedJFSServerURL() {
		// Reads the cached string directly and falls back to getJtsURI only when the string was
		// never filled. The result is null when no JTS URI is configured.
		if (jtsCachedUri == null)
			getJtsURI();

		return jtsCachedUri;
	}

	/**
	 * The RM-relative URL builders below call this method and concat a path onto its result, so
	 * they need the public URI root to be known first.
	 */
	@Override
	public String getRDMFrontSideURL() {
		// In case for some reason we are called prior to the doInit method
		if (rmCachedUri == null)
			getRmURI();

		return rmCachedUri;
	}

	/**
	 * Expands the first ${key} placeholder with getProperty(key), then recurses on the whole new
	 * string, so later placeholders and any placeholder inside the inserted value are expanded in
	 * turn. Example: with system property base=/opt/data, "${base}/tmp" becomes "/opt/data/tmp". A
	 * null input returns null.
	 */
	private String injectSystemProperty(String value) {
		if (value == null)
			return null;

		// Search for ${ token
		int start = value.indexOf("${", 0);
		// A value with no placeholder, or with an unclosed one such as "${base/tmp", is returned
		// unchanged.
		if (start == -1)
			return value;

		// Search for } token
		int stop = value.indexOf('}', start + 2);
		if (stop == -1)
			return value;

		// Get property, bailing if we can't
		String key = value.substring(start + 2, stop);
		String property = getProperty(key);
		// An unknown key stops all expansion. "${missing}/${base}" comes back unchanged, because
		// the recursion starts only after a successful substitution.
		if (property == null)
			return value;

		// Inject argument value
		String head = value.substring(0, start);
		String tail = value.substring(stop + 1);
		// Rebuilds the string as head, property value and tail, dropping the ${ and } delimiters.
		value = String.format("%s%s%s", head, property, tail);

		value = injectSystemProperty(value);

		return value;
	}

	/**
	 * Resolves one placeholder key. A JVM system property of that name wins. Otherwise four URL
	 * keys map to the cached RM or JTS URI, using toString for the full URI and toServer for the
	 * .host variants. Any other key gives null.
	 */
	private String getProperty(String key) {

		String property = System.getProperty(key);

		try {
			if (property == null) {
				if ("com.ibm.team.repository.server.webapp.url".equals(key)) {
					property = getRmURI().toString();
				} else if ("com.ibm.team.repository.server.webapp.url.host".equals(key)) {
					property = getRmURI().toServer();
				} else if ("com.ibm.team.repository.server.jts.url".equals(key)) {
					property = getJtsURI().toString();
				} else if ("com.ibm.team.repository.server.jts.url.host".equals(key)) {
					property = getJtsURI().toServer();
				}
			}

		} catch (Exception e1) {
			// If a URI is not yet known, calling toString or toServer on null throws. This then
			// returns null, which leaves the placeholder in the text.
			return null;
		}

		return property;
	}

	/**
	 * 
	 * @see IConfig#getConverterURL()
	 */
	@Override
	public String getConverterURL() {
		// The result can still contain placeholders that injectSystemProperty could not resolve,
		// and it is null when the property is unset.
		return injectSystemProperty(getStringConfigProperty("ConverterURL"));
	}

	/**
	 * 
	 * @see IConfig#getDocumentPreviewFontDirectoriesUnix()
	 */
	@Override
	public String getDocumentPreviewFontDirectoriesUnix() {
		return injectSystemProperty(getStringConfigProperty("DocumentPreviewFontDirectoriesUnix"));
	}

	/**
	 * 
	 * @see IConfig#getRDMWebAppDataRedirectURL()
	 */
	@Override
	public String getRDMWebAppDataRedirectURL() {
		// The string ends with an empty artifactURI parameter, so an artifact URI can be appended
		// directly. Everything after # is a client-side fragment, so HTTP requests to it reach
		// only the /web path.
		return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.showArtifact&artifactURI="); //$NON-NLS-1$
	}

	/**
	 * 
	 * @see IConfig#getRDMWebAppDataModuleBindingRedirectURL()
	 */
	@Override
	public String getRDMWebAppDataModuleBindingRedirectURL() {
		// The braced {moduleURI} stays as literal text in the returned string, and the template
		// ends with an empty artifactInModule parameter.
		return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.showArtifact&artifactURI={moduleURI}&artifactInModule="); //$NON-NLS-1$
	}

	/**
	 * 
	 * @see IConfig#getRDMWebAppDataRevisionRedirectURL()
	 */
	@Override
	public String getRDMWebAppDataRevisionRedirectURL() {
		// %26 and %3D are the encoded forms of & and =. They keep vvc.version=true and the
		// {versionMappingTime} text inside the revision parameter value instead of splitting them
		// into separate fragment parameters.
		return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.showArtifactHistory&artifactURI={artifactURI}&revision={revision}%26vvc.version%3Dtrue%26{versionMappingTime}&linkURI=true&curr.tab=rev"); //$NON-NLS-1$
	}

	/**
	 * 
	 * @see IConfig#getRDMWebAppDataReviewContextURL()
	 */
	@Override
	public String getRDMWebAppDataReviewContextURL() {
		// The three braced names stay as literal text in the result.
		return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.showArtifactInReviewContext&artifactURI={artifactURI}&revision={revision}&reviewId={reviewId}"); //$NON-NLS-1$
	}

	/**
	 * 
	 * @see IConfig#getRDMWebAppProjectURL()
	 */
	@Override
	public String getRDMWebAppProjectURL() {
		return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.showProjectDashboard&componentURI="); //$NON-NLS-1$
	}

	@Override
	public String getRDMWebAppFoundationProjectDashboardURL() {
		return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.showFoundationProjectDashboard&componentURI="); //$NON-NLS-1$
	}

	/**
	 * @see com.ibm.rdm.fronting.server.util.IConfig#getRDMWebAppStreamEditorURL()
	 */
	@Override
	public String getRDMWebAppStreamEditorURL() {
		return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.editStream&tab=snapshots&configurationUri="); //$NON-NLS-1$
	}

	@Override
	public String getRDMWebAppBaselineEditorURL() {
		return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.editBaseline&tab=snapshots&configurationUri="); //$NON-NLS-1$
	}

	@Override
	public String getRDMWebAppChangeSetEditorURL() {
		return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.editChangeSet&configurationUri="); //$NON-NLS-1$
	}

	/**
	 * 
	 * @see IConfig#getRDMContextRootRedirectUrl()
	 */
	@Override
	public String getRDMContextRootRedirectUrl() {
		// Same base as the /web redirect templates above, with no fragment or parameters.
		String url = getRDMFrontSideURL().concat("/web"); //$NON-NLS-1$

		return url;
	}

	/**
	 * 
	 * @see IConfig#getRDMWebAppRedirect()
	 */
	@Override
	public boolean getRDMWebAppRedirect() {

		return getBooleanConfigProperty("RDMWebAppRedirect"); //$NON-NLS-1$
	}

	@Override
	public boolean isTemplateChangeEventsEnabled() {
		return getBooleanConfigProperty("enable.template.changeevents");
	}

	@Override
	public String getAdditionalServiceProvidingGadgets() {
		// An unset gadget list comes back as an empty string, not null.
		String s = getStringConfigProperty("com.ibm.rdm.fronting.additionalServiceProvidingGadgets");
		return s == null ? "" : s; //$NON-NLS-1$
	}

	@Override
	public long getAdditionalServiceProvidingGadgetsCacheExpiryMINS() {
		return getLongConfigProperty("com.ibm.rdm.fronting.additionalServiceProvidingGadgetsCacheExpiry");
	}

	@Override
	public boolean isRequirementsRefactorEnabled() {
		return getBooleanConfigProperty("com.ibm.rdm.fronting.enableRequirementsRefactor");
	}

	@Override
	public boolean isRepurposeCapabilityEnabled() {
		return getBooleanConfigProperty("repurpose.capability.enable");
	}

	@Override
	public int getImageGenerationTimeoutLimit() {
		return getIntegerConfigProperty("image.generation.timeout");
	}

	@Override
	public boolean isTemplateCommentsEnabled() {
		return getBooleanConfigProperty("enable.template.comments");
	}

	@Override
	public boolean getRDMPrivateRequests() {
		boolean allow = getBooleanConfigProperty("RDMWebPrivateRequests");

		return allow;
	}
	
	@Override
	public boolean getRDMDebugEnabled() {
		// The OSGi debug switch takes precedence. When it is on, debug is reported as enabled
		// whatever the debug.enabled property says.
		DebugOptions o = (DebugOptions)ServiceManager.getService(this, DebugOptions.class);
		
		if (o.isDebugEnabled()) {
			return true;
		} else {
			return getBooleanConfigProperty("debug.enabled");
		}
	}

	@Override
	public boolean getRDMDebugDisableValidation() {
		boolean allow = getBooleanConfigProperty("debug.validation.disable");

		return allow;
	}

	/**
	 * @see com.ibm.rdm.fronting.server.util.IConfig#getRDMWebAppRequirementPickerURL()
	 */
	@Override
	public String getRDMWebAppRequirementPickerURL() {
		String s;
		s = this.getRDMFrontSideURL().concat("/pickers/com.ibm.rdm.web.RRCPicker?projectURL="); //$NON-NLS-1$
		return s;
	}

	@Override
	public boolean getAllowOSLCPutWithOutIfMatchHeader() {
		boolean allow = getBooleanConfigProperty("AllowOSLCPutWithOutIfMatchHeader"); //$NON-NLS-1$
		return allow;
	}

	@Override
	public boolean getDisableLoginRequestForAssociatedProjects() {
		return getBooleanConfigProperty("DisableLoginRequestForAssociatedProjects");
	}

	/**
	 * The picker and creation dialog sizes here and below are fixed CSS lengths, not configuration
	 * properties.
	 */
	@Override
	public String getRDMWebAppRequirementPickerWidth() {
		return "800px"; //$NON-NLS-1$
	}

	/**
	 * @see com.ibm.rdm.fronting.server.util.IConfig#getRDMUploadTempDirectory()
	 */
	@Override
	public String getRDMUploadTempDirectory() {
		String s = getStringConfigProperty("upload.tmpdir"); //$NON-NLS-1$
		// Null when upload.tmpdir is unset, otherwise the value with its resolvable placeholders
		// expanded.
		return injectSystemProperty(s);
		
	}
	
	/**
	 * @see com.ibm.rdm.fronting.server.util.IConfig#getRDMDumpDirectory()
	 */
	@Override
	public String getRDMDumpDirectory() {
		String s = getStringConfigProperty("dump.dir"); //$NON-NLS-1$
		return injectSystemProperty(s);	
	}

	@Override
	public boolean getValidityCommentsDisabled() {
		return getBooleanConfigProperty("validity.comments.disabled"); //$NON-NLS-1$
	}

	@Override
	public boolean getDataPurgeEnabled() {
		return getBooleanConfigProperty("data.purge.enabled"); //$NON-NLS-1$
	}

	@Override
	public String getRDMWebAppRequirementPickerHeight() {
		return "550px"; //$NON-NLS-1$
	}

	@Override
	public String getRDMWebAppCollectionPickerHeight() {
		return "550px"; //$NON-NLS-1$
	}

	/**
	 * @see com.ibm.rdm.fronting.server.util.IConfig#getRDMWebAppCollectionPickerURL()
	 */
	@Override
	public String getRDMWebAppCollectionPickerURL() {
		String s;
		s = this.getRDMFrontSideURL().concat("/pickers/com.ibm.rdm.web.CollectionPicker?projectURL="); //$NON-NLS-1$
		return s;
	}

	@Override
	public String getRDMWebAppCollectionPickerWidth() {
		return "800px"; //$NON-NLS-1$
	}

	/**
	 * @see com.ibm.rdm.fronting.server.util.IConfig#getRDMWebAppReqCreationURL()
	 */
	@Override
	public String getRDMWebAppReqCreationURL() {
		String s;
		s = this.getRDMFrontSideURL().concat("/pickers/com.ibm.rdm.web.CreateArtifactPicker?projectURL="); //$NON-NLS-1$
		return s;
	}

	@Override
	public String getRDMWebAppReqCreationWidth() {
		return "520px"; //$NON-NLS-1$
	}

	@Override
	public String getRDMWebAppReqCreationHeight() {
		return "530px"; //$NON-NLS-1$
	}

	/**
	 * @see com.ibm.rdm.fronting.server.util.IConfig#getRDMWebAppColCreationURL()
	 */
	@Override
	public String getRDMWebAppColCreationURL() {
		String s;
		s = this.getRDMFrontSideURL().concat("/pickers/com.ibm.rdm.web.CreateCollectionPicker?projectURL="); //$NON-NLS-1$
		return s;
	}

	@Override
	public String getRDMWebAppColCreationWidth() {
		return "520px"; //$NON-NLS-1$
	}

	@Override
	public String getRDMWebAppColCreationHeight() {
		return "530px"; //$NON-NLS-1$
	}

	@Override
	public String getRDMRequirementFactoryURL() {
		// Ends with an empty projectURL parameter, so a project URL can be appended directly.
		String s = this.getRDMFrontSideURL().concat("/requirementFactory?projectURL="); //$NON-NLS-1$
		return s;
	}
	
	
	@Override
	public String getBatchCreationFactoryURL() {
		String s = this.getRDMFrontSideURL().concat("/batchFactory?projectURL="); //$NON-NLS-1$
		return s;
	}
	
	@Override
	public String getDeliverySessionCreationFactoryURL() {
		String s = this.getRDMFrontSideURL().concat("/delivery-sessions"); //$NON-NLS-1$
		return s;
	}

	@Override
	public String getRDMConfigurationPickerUrl() {
		String s = this.getRDMFrontSideURL().concat("/_ajax-modules/com.ibm.rdm.web.OslcConfigurationPickerPane"); //$NON-NLS-1$
		return s;
	}

	@Override
	public String getRDMComponentPickerUrl() {
		String s = this.getRDMFrontSideURL().concat("/_ajax-modules/com.ibm.rdm.web.OslcComponentPickerPane"); //$NON-NLS-1$
		return s;
	}
	
	@Override
	public String getRDMComponentBaseCreationUrl() {
		String s = this.getRDMFrontSideURL().concat("/cm/component/ldpc?project="); //$NON-NLS-1$
		return s;
	}

	@Override
	public String getRDMNotificationsComments() {
		String url = getStringConfigProperty("notifications.comments"); //$NON-NLS-1$
		return injectSystemProperty(url);
	}

	@Override
	public long getRDMRecentArtifactsUpdateInterval() {
		return getLongConfigProperty("RDMRecentArtifactsUpdate.interval");
	}

	@Override
	public int getRDMRecentCommentsQueryModifiedSinceDuaration() {
		return getIntegerConfigProperty("RDMRecentComments.query.modifiedsince.duration");
	}
	
	@Override
	public int getRDMRecentRequirementsQueryModifiedSinceDuaration() {
		return getIntegerConfigProperty("RDMRecentRequirements.query.modifiedsince.duration");
	}

	@Override
	public String getRDMInfocenterRoot() {
		if (rmRootServices == null) {
			// RootServicesUtil.refresh is called with the same rootservices URL just before the
			// instance is looked up. Once an instance is stored, later calls skip both steps.
			RootServicesUtil
			.refresh(getRmURI().appendPath("rootservices").toString()); //$NON-NLS-1$		
			rmRootServices = RootServicesUtil.instanceForLocalRootServices(getRmURI().appendPath("rootservices").toString(), getRmURI().toString()); //$NON-NLS-1$

			if (rmRootServices == null) {
				// A failed lookup throws and leaves rmRootServices null, so the next call tries
				// again.
				throw new IllegalStateException(
						"Failure retrieving RM root services document"); //$NON-NLS-1$
			}
		}

		return rmRootServices.getInfoCenterRoot();
	}
	
	@Override
	public long getRDMClientQueryTimeout(){
		return getLongConfigProperty("query.client.timeout"); 
	}
	
	@Override
	public boolean getRDMCounterServiceEnablement() {
		return getBooleanConfigProperty("RDMCountersService");
	}
	
	@Override
	public boolean isRDMImportMode(){
		return getBooleanConfigProperty("import.mode");
	}
	
	@Override
	public boolean isEnabledOslcArtifactComparisonForLinksUpdateOnly() {
		return getBooleanConfigProperty("EnableOslcArtifactComparisonForLinksOnlyUpdates");
	}
	
	@Override
	public boolean getPersistEvents(){
		 return getBooleanConfigProperty("persistEvents");
	}

	@Override
	public boolean isReqIFExportCommonNames() {
		return getBooleanConfigProperty("ReqIFExportCommonNames");
	}

	@Override
	public int getReqIFImportTheadPoolSize() {
		return getIntegerConfigProperty("ReqIF.importThreadPoolSize");
	}

	@Override
	public int getProjectCreationDelay() {
		return getIntegerConfigProperty("ProjectCreation.creationDelay");	
	}

	@Override
	public boolean  isProjectTemplatePerfomanceMonitoringEnabled() {
		return getBooleanConfigProperty("ProjectTemplate.projectTemplatePerformanceMonitoringEnabled"); 
	}
	
	@Override
	public int getRDMBulkPartitionSize() {
		return getIntegerConfigProperty("bulk.partitionSize");
	}
	
	@Override
	public int getRDMBulkRequestMaxThreads() {
		return getIntegerConfigProperty("bulk.requestMaxThreads");
	}	
	
	@Override
	public int getRDMBulkExecutionMaxThreads() {
		return getIntegerConfigProperty("bulk.executionMaxThreads");
	}

	@Override
	public String getJFSStorageUrl(){
		// Ends with a slash, unlike the other JFS paths, so a storage path can be appended without
		// adding one.
		return getRDMFrontSideURL().concat("/storage/");
	}

	@Override
	public String getJFSBulkOperationsUrl() {
		return getRDMFrontSideURL().concat("/bulk");
	}

	@Override
	public String getJFSBaseSearchUrl() {
		return getRDMFrontSideURL().concat("/search");
	}

	@Override
	public String getJFSBaseQueryUrl() {
		return getRDMFrontSideURL().concat("/query");
	}

	@Override
	public String getJFSQueryUrl() {
		// Builds on the base query URL, giving the front URL followed by /query?query.
		return getJFSBaseQueryUrl().concat("?query");
	}

	
	@Override
	public String getJFSChangesUrl() {
		return getRDMFrontSideURL().concat("/changes");
	}

	@Override
	public String getJFSIndexingUrl() {
		return getRDMFrontSideURL().concat("/indexing");
	}

	@Override
	public String getJFSRevisionsHistoryUrl() {
		return getRDMFrontSideURL().concat("/history");
	}

	@Override
	public String getJFSProjectAreasUrl() {
		return getRDMFrontSideURL().concat("/process/project-areas");
	}
	
	@Override
	public String getJFSBaselinesUrl() {
		return getRDMFrontSideURL().concat("/baselines");
	}
	
	@Override
	public String getJAFAuthCheckUrl(){
		return getRDMFrontSideURL().concat("/jauth-check-auth");
	}
	
	@Override
	public String getRmOslcProvider(){
		return getRDMFrontSideURL().concat("/oslc_rm/catalog");
	}
	
	@Override
	public String getJFSUsersUrl(){
		// JTS-relative URLs build on the cached JTS string rather than the RM one, so they need a
		// configured JTS URI.
		return getSharedJFSServerURL().concat("/users");
	}
	
	@Override
	public String getAuthCheckUrl(){
		return getSharedJFSServerURL().concat("/jauth-check-auth");
	}
	
	@Override
	public String getViewletServiceRoot(){
		// Returns the JTS URL itself, with no path added.
		return getSharedJFSServerURL();
	}

	@Override
	public String getMailerService() {
		return getSharedJFSServerURL().concat("/mailer");
	}	
	
	@Override
	public String getCurrentUserService() {
		return getSharedJFSServerURL().concat("/whoami");
	}
	
	@Override
	public ICache.CacheAffinity getRDMCacheAffinity() {
		// Constant result: the cache affinity is not read from configuration.
		return ICache.CacheAffinity.LOCAL_ONLY;
	}

	@Override
	public int getRDMCacheTolerance() {
		return getIntegerConfigProperty("RDMCacheTolerance");
	}

	@Override
	public int getRDMCacheMaxItems() {
		return getIntegerConfigProperty("RDMCacheMaxItems");
	}

	@Override
	public long getRDMCacheExpiration() {
		return getLongConfigProperty("RDMCacheExpiration");
	}

	@Override
	public long getRDMTRSRebaseInterval() {
		return getLongConfigProperty("trs.rebase.interval");
	}

	@Override
	public int getRDMTRSRebaseChangeLogPreserving() {
		return getIntegerConfigProperty("trs.rebase.changelog.preserve");
	}

	@Override
	public long getRDMTRSCmSelectionCompactInterval() {
		return getLongConfigProperty("trs.trs20.configuration.selections.compact.interval");
	}

	@Override
	public boolean getRDMTRSVersionedResourceDeleteUnused() {
		return getBooleanConfigProperty("trs.versionedResource.deleteUnused");
	}
	
	@Override
	public boolean getRDMTRS20Enabled() {
		return getBooleanConfigProperty("trs.trs20.enable");
	}
	
	@Override
	public int getRDMTRSBaseMembersPerPageMaxSize(){
		return getIntegerConfigProperty("trs.base.members.per.page.max.size");
	}
	
	@Override
	public int getRDMConnectionTimeout() {
		return getIntegerConfigProperty("connection.timeout");
	}

	@Override
	public int getRDMSocketTimeout() {
		return getIntegerConfigProperty("socket.timeout");
	}
	
	@Override
	public int getRDMChangesetSocketTimeout() {
		return getIntegerConfigProperty("changeset.socket.timeout");
	}

	@Override
	public String getRDMProxyHost() {
		String proxyHost = getStringConfigProperty("proxyHost");
		return injectSystemProperty(proxyHost);
	}

	@Override
	public int getRDMMaxConnection() {
		return getIntegerConfigProperty("connection.max");
	}

	@Override
	public int getRDMMaxRouteConnection() {
		return getIntegerConfigProperty("connection.route.max");
	}

	@Override
	public int getMaxAsyncTaskThreads() {
		return getIntegerConfigProperty("asyncTaskThreads");
	}
	
	@Override
	public boolean isFetchLocalDerivedLinksEnabled(){
		return getBooleanConfigProperty("rrs.FetchLocalDerivedLinksEnabled");
	}
	
	@Override
	public boolean acceptsEmptyReferer() {
		return getBooleanConfigProperty("impexp.emptyReferer");
	}

	@Override
	public String getPublishFont() {
		String publishFont = getStringConfigProperty("publish.Font");
		return injectSystemProperty(publishFont);
	}
	
	@Override
	public String getPublishPDFTrueTypeFontDir() {
		String rdmFontsDir = getStringConfigProperty("publish.PDFTrueTypeFontDirectory");
		return injectSystemProperty(rdmFontsDir);
	}
	
	@Override
	public long getReportsCleanupInterval() {
		return getLongConfigProperty("RDMNotStoredReportsLifeTimeCleanup.interval");
	}
	
	@Override
	public int getReportsLifeTime() {
		return getIntegerConfigProperty("RDMNotStoredReportsLifeTime");
	}
	
	@Override
	public long getRRDGReportsPageSize() {
		return getLongConfigProperty("RDMPublishReportsPage.size");
	}
	
	@Override
	public String getRRDGReportsPaperSize() {
		String paperSize = getStringConfigProperty("publish.PaperSize");
		return injectSystemProperty(paperSize);
	}
		
	@Override
	public int getRRDGReportsRunners() {
		return getIntegerConfigProperty("RDMPublishReportsRunners");
	}

	@Override
	public boolean useAutorefreshWordTOC() {
		return getBooleanConfigProperty("publish.autorefreshWordTOC");
	}

	@Override
	public boolean useOldPDFEngineNumberedHeadings() {
		return getBooleanConfigProperty("publish.pdf.legacy.useNumberingHeaders");
	}
	
	@Override
	public boolean getRDMFolderCacheEnabled() {
		return getBooleanConfigProperty("folders.cache.enabled");
	}

	@Override
	public boolean getRDMModuleCacheEnabled() {
		return getBooleanConfigProperty("modules.cache.enabled");
	}
	
	@Override
	public String getRDMFolderCacheStrategy() {
		return injectSystemProperty(getStringConfigProperty("folders.cache.strategy"));
	}

	@Override
	public boolean getJAFEnabled() {
		return getBooleanConfigProperty("jaf.enabled");
	}

	@Override
	public String getRDMModuleCacheStrategy() {
		return injectSystemProperty(getStringConfigProperty("modules.cache.strategy"));
	}

	@Override
	public long getRDMModuleCacheExpirationMs() {
		return getLongConfigProperty("modules.cache.expiryMs");
	}

	@Override
	public int getRDMModuleCacheMaxCacheItems() {
		return getIntegerConfigProperty("modules.cache.maxCacheItems");
	}

	@Override
	public long getRDMViewSchedulerCheckFreqMs() {
		return getLongConfigProperty("viewscheduler.checkFreqMs");
	}

	@Override
	public long getRDMViewSchedulerUpdateFreqMs() {
		return getLongConfigProperty("viewscheduler.updateFreqMs");
	}
	
	@Override
	public String getRDMViewFilteredSparqlExecutor() {
		String executorClassName = getStringConfigProperty("views.filteredSparqlExecutor");
		return injectSystemProperty(executorClassName);
	}
	
	@Override
	public String getRDMViewFilteredSparqlExecutorUris() {
		String sparqlEndpoints = getStringConfigProperty("views.filteredSparqlExecutorUris");
		return injectSystemProperty(sparqlEndpoints);
	}
	
	@Override
	public String getRDMModuleStructurePersistence() {
		return injectSystemProperty(getStringConfigProperty("modules.structure.persistence"));
	}

	@Override
	public String getRDMModuleStructureStorageStrategy() {
		return injectSystemProperty(getStringConfigProperty("modules.structure.storage.strategy"));
	}

	@Override
	public boolean getRDMModuleSplitEnabled() {
		return getBooleanConfigProperty("modules.split.enabled");
	}
	
	@Override
	public int getRDMModuleBindingStorageBatchSize(){
		return getIntegerConfigProperty("modules.storage.bindingCreateBatchSize");
	}
	
	@Override
	public boolean isRMFolderMergeEnabled(){
		return getBooleanConfigProperty("vvc.merge.folders.enabled");
	}
	@Override
	public boolean isRMArtifactMergeEnabled(){
		return getBooleanConfigProperty("vvc.merge.artifacts.enabled");
	}
	@Override
	public boolean isRMTypeSystemMergeEnabled(){
		return getBooleanConfigProperty("vvc.merge.types.enabled");
	}
	
	@Override
	public int getRDMMultiFetchDescribeSize() {
		return getIntegerConfigProperty("RDMMultiFetchDescribeSize");
	}
	
	@Override
	public String getAppContextConfigDir() {
		File root = this.getConfigDirectory();
		return root.getAbsolutePath();
	}
	
	@Override
	public File getAppContextConfigFile(String filename) {
		// Builds a child path under the config directory without checking whether the file exists.
		File root = this.getConfigDirectory();

		return new File(root, filename);
	}
	
	/**
	 * Converts the configuration directory URL from the service into a File. The URL is parsed,
	 * turned into its decoded string form and parsed again before being converted to a path. Any
	 * failure prints the stack trace and yields null.
	 */
	private File getConfigDirectory() {
		try{
			IAppConfDirectoryService dir = getService(IAppConfDirectoryService.class);
			URL url = dir.getConfDirectory();
			URIUtil.ParsedURI uri = URIUtil.parse(url.toExternalForm());
			uri = URIUtil.parse(uri.toDecodedString());
			return uri.toPath().toFile();
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Looks to see if the input uri is valid in this server, also checks if it starts with the Front URI
	 */
	@Override
	public boolean isValidFrontUri(String uri) {
		// A null URI is rejected before any service is consulted.
		if (uri==null) return false;
		
		String frontUrl = null;
		try {
			frontUrl = getRDMFrontSideURL();
		} catch(Exception e) {
			//We assume front side url is not ready yet
		}
		// A front URL that is unknown, whether null or thrown while resolving, means no URI can be
		// judged valid yet.
		if (frontUrl==null) return false;
		// Case-sensitive string prefix test. The mapping lookup below then decides whether the
		// path is one this server maps to a resource.
		if (!uri.startsWith(frontUrl)) return false;
		
		//check that we can get an IRRSResourceMapping for this URI. If it is not a supported URI, this will fail.
		try{
			IServiceInfoRegistry serviceInfoReg = Activator.getInstance().getService(IServiceInfoRegistry.class);
			// The false argument is passed through to the registry unchanged. Any exception from
			// the Activator or the registry counts as not valid.
			IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(uri, false);
			if(resourceMapping != null){
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			//ignore assume URI is not valid/accepted
		}
		return false;
	}

	@Override
	public long getRDMLicenseCacheExpiration() {
		return getLongConfigProperty("RDMLicenseCacheExpiration");
	}

	@Override
	public boolean getUseBulkModeForArtifactCSVImport(){
		return getBooleanConfigProperty("useBulkModeForArtifactCSVImport");
	}

	@Override
	public boolean isRenameInProgress() {
		try {
			// Scans again while the flag is null or true, so the end of a rename is noticed. Once
			// a scan finds no marker, the static false is returned without touching the file
			// system.
			if (isRenameInProgress == null || isRenameInProgress == true){
				File configDir = getConfigDirectory();
				// Set to false before listing, so a missing marker and a failed listing handled in
				// the catch below both end as false.
				isRenameInProgress = false;
				File[] mappingEventFiles = configDir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return ".mappingEvent".toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH));
					}
				});
				// listFiles returns null when the directory cannot be read. That case, like an
				// empty array, leaves the flag false.
				if (mappingEventFiles != null && mappingEventFiles.length > 0){
					isRenameInProgress = true;
				}
			}
		}
		catch (Exception e) {
			// Errors, including a null config directory, are logged and reported as no rename in
			// progress.
			getLog().error("Error occurred while looking for .mappingEvent file.", e);
			isRenameInProgress = false;
		}
		return isRenameInProgress;
	}
	
	@Override
	public IJPIMappingService getJPIMappingService() {
		return ServiceManager.getService(this, IJPIMappingService.class);
	}
	
	@Override
	public boolean isShowingVersionLabel() {
		// The Boolean check turns an unset property into false.
		Boolean result = getBooleanConfigProperty("publish.ShowVersionLabel");
		if (result==null) return false;
		return result;
	}
	
	@Override
	public boolean getJAFQueryEnabled() {
		return getBooleanConfigProperty("jaf.query.enabled");
	}
	
	@Override
	public boolean getShouldRemovePublishSpaceGenerators(){
		return getBooleanConfigProperty("publish.removePublishSpaceGenerators");
	}

	@Override
	public long getRDMPublishLinksCacheExpiration() {
		// An unset expiration is reported as -1. The initialization timeout further down uses the
		// same rule.
		Long value = getLongConfigProperty("RDMPublishLinksCacheExpiration");
		if (value == null){
			return -1;
		}
		return value;
	}
	
	@Override
	public boolean shouldStoreTempReportsInRepository(){
		Boolean value = getBooleanConfigProperty("RDMPublishStoreTemporaryReportsInRepository");
		if (value==null) return false;
		return value;
	}
	
	@Override
	public boolean shouldDeleteTempReportsAfterRetrieval(){
		// Defaults to true when the property is unset, as do several report flags below. The
		// remaining flags default to false.
		Boolean value = getBooleanConfigProperty("RDMPublishDeleteTemporaryReportsAfterRetrieval");
		if (value==null) return true;
		return value;
	}
	
	@Override
	public boolean addLinksToTheReportEmbeddedImages(){
		Boolean value = getBooleanConfigProperty("RDMPublishAddLinksToReportEmbeddedImages");
		if (value==null) return true;
		return value;
	}

	@Override
	public int getRepurposedArtifactStorageBatchSize() {
		return getIntegerConfigProperty("repurpose.storage.artifactBatchSize");
	}

	@Override
	public boolean isLinkValidityEnabled() {
		return getBooleanConfigProperty("com.ibm.team.web.validity.enabled");
	}
	
	@Override
	public int getTracerStepsNo() {
		// An unset value gives 10, and a negative setting is made positive, so -5 gives 5.
		Integer value = getIntegerConfigProperty("RDMTracerSteps");
		if (value == null){
			return 10;
		}
		return Math.abs(value);
	}
	
	@Override
	public int getIndexerWarningThreshold() {
		// Same rule with a default of 1000, so -200 becomes 200.
		Integer value = getIntegerConfigProperty("RDMIndexerWaitingThreshold");
		if (value == null){
			return 1000;
		}
		return Math.abs(value);
	}
	
	@Override
	public boolean exposeDescriptionsInReportCoverPage() {
		Boolean value = getBooleanConfigProperty("RDMPublishExposeDescriptionsInReportCoverPage");
		if (value==null) return true;
		return value;
	}
	
	@Override
	public String getReqIfOSLCExportCreationFactoryURL() {
		String s = this.getRDMFrontSideURL().concat("/reqif_oslc/export"); //$NON-NLS-1$
		return s;
	}
	
	@Override
	public String getReqIfOSLCImportCreationFactoryURL() {
		String s = this.getRDMFrontSideURL().concat("/reqif_oslc/import"); //$NON-NLS-1$
		return s;
	}
	
	@Override
	public boolean useNewLinksCacheBuilder(){
		Boolean value = getBooleanConfigProperty("RDMPublishUseNewLinksCacheBuilder");
		if (value==null) return false;
		return value;
	}
	
	@Override
	public long getRDMPublishLinksCacheInitializationTimeout() {
		Long value = getLongConfigProperty("RDMPublishLinksCacheInitializationTimeout");
		if (value == null){
			return -1;
		}
		return value;
	}
	
	@Override
	public boolean includeCommentsWhenNotExplicitlyRequired() {
		Boolean value = getBooleanConfigProperty("RDMPublishIncludeCommentsByDefault");
		if (value==null) return true;
		return value;
	}
	
	@Override
	public boolean filterOutBindingsWithInvalidModule() {
		Boolean value = getBooleanConfigProperty("RDMFilterOutBindingsWithInvalidModule");
		if (value==null) return false;
		return value;
	}

	@Override
	public boolean filterOutArtifactsWithDescribeFailure() {
		Boolean value = getBooleanConfigProperty("RDMFilterOutArtifactsWithDescribeFailure");
		if (value==null) return false;
		return value;
	}
	
	@Override
	public boolean shouldQueryForReviewCommentsDirectly() {
		Boolean value = getBooleanConfigProperty("RDMQueryForReviewCommentsDirectly");
		if (value==null) return true;
		return value;
	}
	
	@Override
	public boolean buildLinksCacheForETL() {
		Boolean value = getBooleanConfigProperty("RDMPublishBuildETLLinksCache");
		if (value==null) return true;
		return value;
	}
	
	@Override
	public boolean printRTFLinkedArtifacts() {
		Boolean value = getBooleanConfigProperty("RDMPrintRTFLinkedArtifacts");
		if (value==null) return true;
		return value;
	}	
	
	@Override
	public String getReqIFOSLCPackageCreationFactoryURL() {
		// Returns the same /reqif_oslc/import path as getReqIfOSLCImportCreationFactoryURL.
		String s = this.getRDMFrontSideURL().concat("/reqif_oslc/import"); //$NON-NLS-1$
		return s;
	}

	@Override
	public boolean disableLinkTypesPaging() {
		Boolean value = getBooleanConfigProperty("RDMPublishForceSingleResponseForLinkTypes");
		if (value==null) return false;
		return value;	
	}
	
	@Override
	public boolean useProjectModificationsCache() {
		Boolean value = getBooleanConfigProperty("RDMPublishUseProjectModificationsCache");
		if (value==null) return false;
		return value;	
	}
	@Override
	public boolean allowAsyncModeForETL() {
		Boolean value = getBooleanConfigProperty("RDMPublishAllowAsyncModeForETL");
		if (value==null) return false;
		return value;	
	}

	@Override
	public boolean filterReportFeedsInTracer() {
		Boolean value = getBooleanConfigProperty("RDMPublishFilterReportFeedsInTracer");
		if (value==null) return false;
		return value;	
	}
	
	@Override
	public boolean filterTemplateLibraryInTracer() {
		Boolean value = getBooleanConfigProperty("RDMPublishFilterTemplatesInTracer");
		if (value==null) return false;
		return value;	
	}


	@Override
	public boolean debugSearchesForMappings() {
		Boolean value = getBooleanConfigProperty("RDMDebugSearchesForMappings");
		if (value==null) return false;
		return value;
	}
	
	@Override
	public Boolean enableVersionedMethodMetrics() {
		Boolean value = getBooleanConfigProperty("RDMEnableVersionedMethodMetrics");
		// The return type is Boolean, but the value is never null: an unset property gives false.
		if (value==null) return false;
		return value;
	}
	
	@Override
	public boolean autoDeleteTRS2ResourcesFromArchived() {
		Boolean value = getBooleanConfigProperty("trs.trs20.auto.delete.from.archived");
		return value == null ? false : value;
	}
	
	@Override
	public int getLQESparqlBatchSize() {
		Integer value = getIntegerConfigProperty("RDMLQESparqlQueryBatchSize");
		// Only null becomes 100 here. Unlike the TRS limits below, an explicit 0 is kept and
		// returned as 0.
		if (value == null) value = 100;
		return Math.abs(value);
	}

	@Override
	public boolean getRDMDefaultHtmlNamespace(){
		Boolean value = getBooleanConfigProperty("RDMSetDefaultNamespaceToXHtml");
		if (value!=null) return value;
		return false;
	}

	@Override
	public int getMaxTRSMaintenancePosts() {
		Integer value = getIntegerConfigProperty("trs.max.maintenance.posts");
		// Both unset and 0 become 1, and -4 becomes 4, so any other setting yields its magnitude.
		if (value == null || value == 0) value = 1;
		return Math.abs(value);
	}

	@Override
	public boolean continueIfErrorsDuringFullRebase() {
		Boolean value = getBooleanConfigProperty("RDMIgnoreRebaseErrorsAndContinue");
		if (value!=null) return value;
		return false;
	}

	@Override
	public boolean retrieveFullSelectionFromLQE() {
		Boolean value = getBooleanConfigProperty("trs.retrieve.full.lqe.selection");
		if (value!=null) return value;
		return false;
	}
	
	@Override
	public int getMaxLQEResultSetSize() {
		Integer value = getIntegerConfigProperty("trs.max.lqe.resultset");
		// Unset or 0 gives 3000, and -50 gives 50.
		if (value == null || value == 0) value = 3000;
		return Math.abs(value);
	}
}
