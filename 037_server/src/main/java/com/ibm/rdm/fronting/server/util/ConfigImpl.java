/*
 * Loads fronting.properties into mostly static fields, checks the required keys, and exposes the
 * values through getters and through a name-keyed table of FrontingProperty accessors that let
 * callers read or change many of them at run time. The constructor stores the context info, makes
 * sure the temp directory exists and calls loadProperties, which parses every key, resets and
 * refills the RMWEB_CONFIGURATION map, and then runs postInitialisation for friends config, the
 * OAuth consumer and the context root. JFS service URLs are fetched lazily: getJFSServices and its
 * sibling getters call init under propertiesInitialisationLock, which reads the server's
 * rootservices document through the provider given to setProvider and caches name-to-URL pairs and
 * XML snippets. setHostName and setPathName rewrite the URL-valued keys in the file, store it and
 * reload. Because most values are static, every instance shares one configuration, and each reload
 * overwrites it.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.bootstrap.IAppStaticContextInfo;
import com.ibm.rdm.fronting.server.bootstrap.RRSAppInitializer;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.core.config.IJtsInteractionListenerConfig;
import com.ibm.rdm.fronting.server.core.config.JtsInteractionListenerConfig;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.properties.PropertyNotFoundException;
import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.jfs.app.cache.ICache.CacheAffinity;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains the logic for loading and checking various Jazz properties
 * provided by fronting.properties.  
 * 
 */
public class ConfigImpl implements IConfig {

    /**
     * Sets the static errorLoadingFriendsConfig flag, which is shared by every instance of this
     * class.
     */
    public static void setErrorLoadingFriendsConfig(boolean err) {
		ConfigImpl.errorLoadingFriendsConfig = err;
	}
    
    
    /**
     * A FrontingProperty is specific RRC property that can be manipulated by regular config access rules in the UI
     */
    public static abstract class FrontingProperty {
    	
    	/**
    	 * @return Whether property is changeable while server is running (false), or not (true)
    	 */
    	public boolean isReadOnly() {
    		// Default for accessors that don't override it; the entries for URL-valued keys such
    		// as the frontside URL return true instead. setFrontingPropertyValue does not consult
    		// this flag, so it only tells callers such as a UI how to present the property.
    		return false;
    	}
    	
    	/**
    	 * @return value of property
    	 */
    	public abstract String getValue();
    	
    	/**
    	 * sets new value of property
    	 * 
    	 * @param propertyValue
    	 */
    	public abstract void setValue(String propertyValue);
    };

    /**
     * Per-instance listener settings: loadProperties and the four interaction fronting properties
     * write into it, and getJtsInteractionListenerConfig hands out this same object.
     */
    private IJtsInteractionListenerConfig jtsInteractConfig = new JtsInteractionListenerConfig();
    
    /**
     * Fixed release markers returned by getReleaseInfo and getNextReleaseInfo; they are not read
     * from the properties file.
     */
    private static final ReleaseInfo CURRENT_RELEASE = ReleaseInfo.RRC3010;
    private static final ReleaseInfo NEXT_RELEASE = ReleaseInfo.RRC3011_M2;
    
    /**
     * Upper bound, in days, for both recent-items modified-since durations; loadProperties cuts
     * larger configured values down to this.
     */
    private static final int RDM_MAX_DAYS_FOR_RECENTLY_MODIFIED_SINCE_QUERY_DURATION = 90;
    
    /**
     * init runs while this lock is held, so when several threads make the first lookup at once,
     * one fetches and the rest wait, then find the caches filled.
     */
    private Object propertiesInitialisationLock = new Object(); // all access to _jfsServices, _jfsRootServiceProperties, rrsRootServiceProperties should be done synchronized on this object
    /**
     * Stays null until a rootservices fetch returns 200, so each later getter call retries init
     * until one succeeds.
     */
    private Map<String, String> jfsServices; //Mapping of human friendly jfs baseUrls
    /**
     * Built in the same successful pass as jfsServices; it holds only entries whose names start
     * with jd:, jfs:, jp06: or jdb:, plus a final widget catalog entry.
     */
    private List<String> jfsRootServiceProperties;  //XML strings of the entire jfs rootservices document
    /**
     * Rebuilt on every init call, before the remote fetch, because it depends only on the
     * frontside URL and the service names.
     */
    private List<String> rrsRootServiceProperties;  //XML strings of the RRS root service entries    
    /**
     * Built once per instance by initFrontingPropertyMap; the wrapper stops callers from adding or
     * removing names, but each accessor still writes the shared static fields.
     */
    private final Map<String, FrontingProperty> frontingProperties = Collections.unmodifiableMap(initFrontingPropertyMap());
    
    /** Name of the fonting.properties file */
	public static final String _propFileName = "fronting.properties"; //$NON-NLS-1$
	
	/** Property name for JFS Server URL */
	public static final String _serverBaseUrlProp	= "com.ibm.rdm.fronting.server.serverBaseUrl"; //$NON-NLS-1$
	
	/** Property name for remote proxy */
	public static final String _serverFrontsideURLProp = "com.ibm.rdm.fronting.server.RDMFrontsideURL"; //$NON-NLS-1$
	
	/** Property name for remote converter server */
	public static final String _serverConverterURLProp = "com.ibm.rdm.fronting.server.ConverterURL"; //$NON-NLS-1$
	
	/** Property name for root of the site with Email Notification Settings */
	public static final String _notificationsCommentsProp = "com.ibm.rdm.fronting.server.notifications.comments"; //$NON-NLS-1$
	
	/** Property name for Base URL that will be used in Web Client Requests */
	public static final String _serverWebAppDataRedirectUrlProp = "com.ibm.rdm.fronting.server.RDMWebAppDataRedirectUrl"; //$NON-NLS-1$

	/** Property name for Base URL that will be used in Web Client Revision Artifact Requests */
	public static final String _serverWebAppDataRevisionRedirectUrlProp = "com.ibm.rdm.fronting.server.RDMWebAppDataRevisionRedirectUrl"; //$NON-NLS-1$

	/** Property name for URL that can be used to get a list of projects in a JTS Server */
	public static final String _serverWebAppProjectUrlProp = "com.ibm.rdm.fronting.server.RDMWebAppProjectUrl"; //$NON-NLS-1$
	
	/** Property name for URL that can be used to get a list of requirements in a project area */
	public static final String _serverWebAppReqPickerUrlProp = "com.ibm.rdm.fronting.server.RDMWebAppRequirementPickerUrl"; //$NON-NLS-1$
	
	/** Property name for hint of the width that can be used to pop up requirement picker dialog */
	public static final String _serverWebAppReqPickerWidthProp = "com.ibm.rdm.fronting.server.RDMWebAppRequirementPickerUrl.WidthHint"; //$NON-NLS-1$
	
	/** Property name for hint of the height that can be used to pop up requirement picker dialog */
	public static final String _serverWebAppReqPickerHeightProp = "com.ibm.rdm.fronting.server.RDMWebAppRequirementPickerUrl.HeightHint"; //$NON-NLS-1$

	/** Property name for URL  that can be used to get a list of requirement collections in a project area */
	public static final String _serverWebAppCollectionPickerUrlProp = "com.ibm.rdm.fronting.server.RDMWebAppCollectionPickerUrl"; //$NON-NLS-1$
	
	/** Property name for hint of the width that can be used to pop up requirement collection picker dialog */
	public static final String _serverWebAppCollectionPickerWidthProp = "com.ibm.rdm.fronting.server.RDMWebAppCollectionPickerUrl.WidthHint"; //$NON-NLS-1$
	
	/** Property name for hint of the height that can be used to pop up requirement collection picker dialog */
	public static final String _serverWebAppCollectionPickerHeightProp = "com.ibm.rdm.fronting.server.RDMWebAppCollectionPickerUrl.HeightHint"; //$NON-NLS-1$

	
	/** Property name for URL that can be used to create requirements in a project area */
	public static final String _serverRequirementFactoryProp = "com.ibm.rdm.fronting.server.RDMRequirementFactoryUrl"; //$NON-NLS-1$
	
	/** Property name for URL that can be used to create requirements in a project area */
	public static final String _serverWebAppReqCreationUrlProp = "com.ibm.rdm.fronting.server.RDMWebAppReqCreationUrl"; //$NON-NLS-1$
	
	/** Property name for hint of the width that can be used to pop up requirement creation dialog */
	public static final String _serverWebAppReqCreationUrlWidthProp = "com.ibm.rdm.fronting.server.RDMWebAppReqCreationUrl.WidthHint"; //$NON-NLS-1$
	
	/** Property name for hint of the height that can be used to pop up requirement creation dialog */
	public static final String _serverWebAppReqCreationUrlHeightProp = "com.ibm.rdm.fronting.server.RDMWebAppReqCreationUrl.HeightHint"; //$NON-NLS-1$

	/** Property name for URL that can be used to create requirement collection in a project area */
	public static final String _serverWebAppColCreationUrlProp = "com.ibm.rdm.fronting.server.RDMWebAppCollectionCreationUrl"; //$NON-NLS-1$
	
	/** Property name for hint of the width that can be used to pop up requirement collection creation dialog */
	public static final String _serverWebAppColCreationUrlWidthProp = "com.ibm.rdm.fronting.server.RDMWebAppCollectionCreationUrl.WidthHint"; //$NON-NLS-1$
	
	/** Property name for hint of the height that can be used to pop up requirement collection creation dialog */
	public static final String _serverWebAppColCreationUrlHeightProp = "com.ibm.rdm.fronting.server.RDMWebAppCollectionCreationUrl.HeightHint"; //$NON-NLS-1$

	/** Property name for redirect Url_for context root requests*/
	public static final String _serverContextRootRedirectUrl = "com.ibm.rdm.fronting.server.RDMContextRootRedirectUrl"; //$NON-NLS-1$
	
	/** Property name for tag count update interval*/
	public static final String _serverTagCountUpdateInterval = "com.ibm.rdm.fronting.server.RDMTagCountUpdate.interval"; //$NON-NLS-1$
	/**
	 * Keys read by loadProperties and also registered as fronting properties; the update intervals
	 * are in milliseconds, as the five-minute fallbacks of 5*60*1000 in loadProperties show.
	 */
	private static final String _serverRecentCommentsUpdateInterval = "com.ibm.rdm.fronting.server.RDMRecentCommentsUpdate.interval"; //$NON-NLS-1$
	private static final String _serverRecentArtifactsUpdateInterval = "com.ibm.rdm.fronting.server.RDMRecentArtifactsUpdate.interval"; //$NON-NLS-1$
	private static final String _serverRecentRequirementsUpdateInterval = "com.ibm.rdm.fronting.server.RDMRecentRequirementsUpdate.interval"; //$NON-NLS-1$
	private static final String _serverReportsCleanupInterval = "com.ibm.rdm.fronting.server.RDMNotStoredReportsLifeTimeCleanup.interval"; //$NON-NLS-1$
	private static final String _serverRRDGReportsPageSize = "com.ibm.rdm.fronting.server.RDMPublishReportsPage.size"; //$NON-NLS-1$
	private static final String _serverRRDGReportsRunners = "com.ibm.rdm.fronting.server.RDMPublishReportsRunners"; //$NON-NLS-1$
	/**
	 * Optional key: when it is absent, loadProperties logs a warning and keeps the current font
	 * name.
	 */
	private static final String _serverRRDGReportsPDFFont = "com.ibm.rdm.fronting.server.publish.PDFFont"; //$NON-NLS-1$
	private static final String _serverRRDGReportsPDFTrueTypeFontDir = "com.ibm.rdm.fronting.server.publish.PDFTrueTypeFontDirectory";
	/**
	 * Both durations are counted in days; loadProperties clamps them, while the fronting property
	 * setters store them as given.
	 */
	private static final String _serverRecentCommentsQueryModifiedSinceDuration = "com.ibm.rdm.fronting.server.RDMRecentComments.query.modifiedsince.duration"; //$NON-NLS-1$
	private static final String _serverRecentRequirementsQueryModifiedSinceDuration = "com.ibm.rdm.fronting.server.RDMRecentRequirements.query.modifiedsince.duration"; //$NON-NLS-1$
	/**
	 * Parsed as a long in loadProperties and narrowed to int when stored in
	 * RDM_NOT_STORED_REPORTS_LIFE_TIME.
	 */
	private static final String _serverNotStoredReportsLifeTime = "com.ibm.rdm.fronting.server.RDMNotStoredReportsLifeTime"; //$NON-NLS-1$
	private static final String _serverCounterService = "com.ibm.rdm.fronting.server.RDMCountersService"; //$NON-NLS-1$
	/**
	 * An unparsable cache tolerance falls back to 0, while an unparsable max item count or
	 * expiration keeps its current value.
	 */
	private static final String _serverCacheTolerance = "com.ibm.rdm.fronting.server.RDMCacheTolerance"; //$NON-NLS-1$
	private static final String _serverCacheMaxItems = "com.ibm.rdm.fronting.server.RDMCacheMaxItems"; //$NON-NLS-1$
	private static final String _serverCacheExpiration = "com.ibm.rdm.fronting.server.RDMCacheExpiration"; //$NON-NLS-1$
	/**
	 * loadProperties never reads this key, so RDM_MULTIFETCH_DESCRIBE_SIZE keeps its initial -1
	 * until its fronting property setter is called.
	 */
	private static final String _serverMultiFetchDescribeSize = "com.ibm.rdm.fronting.server.RDMMultiFetchDescribeSize"; //$NON-NLS-1$
	
	/**
	 * Passed to OAuthConsumerPropertiesLoader; the startup error message shows this name resolved
	 * to an absolute path against the working directory.
	 */
	private static final String _friendsConfigFileName = "friendsconfig.rdf"; //$NON-NLS-1$

	/**
	 * Listed in hostNameProperties so host and path rewrites reach it, although no getter or
	 * fronting property in this class reads it.
	 */
	private static final String _serverWebAppPresentationServletURL = "com.ibm.rdm.fronting.server.RDMWebAppPresentationServletUrl"; //$NON-NLS-1$
	
	/** Property to enable/disable redirect to webapp from direct requests to RRS */
	public static final String _serverWebAppRedirect = "com.ibm.rdm.fronting.server.RDMWebAppRedirect"; //$NON-NLS-1$
	
	/** Property to enable/disable automatic private request status header */
	public static final String _serverAutomaticPrivateHeader = "com.ibm.rdm.fronting.server.RDMWebPrivateRequests"; //$NON-NLS-1$
	
	/** Property to enable debugging in rmWeb.  Used for all rm web debugging issues */
	public static final String _serverDebugEnabled = "com.ibm.rdm.fronting.server.debug.enabled"; //$NON-NLS-1$

	/** Property to enable/disable (default) Reqpro Migration into an existing RRC Module Artifact Project option */
	public static final String _reqproMigrationIntoExistingProjEnabled = "com.ibm.rdm.fronting.server.reqpromigration.into.integratedrrcproj.enabled"; //$NON-NLS-1$

	/** Property to enable/disable ignored types on RRC Module Artifact Project option */
	public static final String _reqproMigrationIgnoreDocTypesEnabled = "com.ibm.rdm.fronting.server.reqpromigration.ignoredoctypes.enabled"; //$NON-NLS-1$

	/** Property to disable all properties screen */
	public static final String _serverPropertiesDisabled = "ccom.ibm.rdm.fronting.server.properties.disabled"; //$NON-NLS-1$
	
	/** Property to disable validation in MPA Validation */
	public static final String _serverDebugDisableValidation = "com.ibm.rdm.fronting.server.debug.validation.disable"; //$NON-NLS-1$

	/**
	 * The three connection settings are optional; a missing or unparsable value keeps the current
	 * one, which starts at 0.
	 */
	private static final String _serverConnectionTimeout = "com.ibm.rdm.fronting.server.connection.timeout"; //$NON-NLS-1$

	private static final String _serverMaxConnection = "com.ibm.rdm.fronting.server.connection.max"; //$NON-NLS-1$

	private static final String _serverMaxRouteConnection = "com.ibm.rdm.fronting.server.connection.route.max"; //$NON-NLS-1$
	/**
	 * The plain key sets the default affinity returned by getRDMCacheAffinity.
	 */
	private static final String _cacheAffinity = "com.ibm.rdm.fronting.server.cacheAffinity"; //$NON-NLS-1$
	/**
	 * Each key starting with this prefix, trailing dot included, sets the affinity for one cache
	 * type named by the rest of the key.
	 */
	private static final String _cacheAffinitiesPrefix = "com.ibm.rdm.fronting.server.cacheAffinity."; //$NON-NLS-1$
	
	/**
	 * Comma-separated server list; tokens are stored exactly as they appear between commas,
	 * without trimming.
	 */
	private static final String _memcachedServers = "com.ibm.rdm.fronting.server.memcached.servers"; //$NON-NLS-1$
	private static final String _serverInfocenterRootProp = "com.ibm.rdm.fronting.server.infocenterRoot"; //$NON-NLS-1$
	/**
	 * Thread count, polling duration and transaction log quantity are kept as strings and parsed
	 * only when their getters run, so a non-numeric value fails at that call, not during loading.
	 */
	private static final String _maximumNumberOfSynchronisationThreads = "com.ibm.rdm.fronting.server.MaximumNumberOfSynchronisationThreads"; //$NON-NLS-1$
	private static final String _pollingDuration = "com.ibm.rdm.fronting.server.PollingDuration"; //$NON-NLS-1$
	private static final String _totalQuantityOfTLogs = "com.ibm.rdm.fronting.server.TotalQuantityOfTLogs"; //$NON-NLS-1$
	private static final String _synchronizing = "com.ibm.rdm.fronting.server.synchronizing"; //$NON-NLS-1$
	/**
	 * Read as an int after trimming; an absent key keeps the current delay, which starts at 60.
	 */
	private static final String _rqSyncQueryDelay = "com.ibm.rdm.fronting.server.RQSyncQueryDelay"; //$NON-NLS-1$
	private static final String _useReqWebTLogProjectList = "com.ibm.rdm.fronting.server.UseReqWebTLogProjectList"; //$NON-NLS-1$
	public static final String _rdmImportMode = "com.ibm.rdm.fronting.server.import.mode"; //$NON-NLS-1$
	public static final String _permittedRolesForArtifactDelete = "com.ibm.rdm.fronting.server.permittedRolesForArtifactDelete"; //$NON-NLS-1$

	/**
	 * A missing value keeps the default of 32 and logs a warning; a non-numeric value throws
	 * NumberFormatException out of loadProperties.
	 */
	private static final String _maxAsyncTaskThreads = "com.ibm.rdm.fronting.server.asyncTaskThreads"; //$NON-NLS-1$
	
	/**
	 * The first key switches the interaction listener on or off; the four keys below control
	 * request and response content logging and validation on the same jtsInteractConfig.
	 */
	private static final String _interactionsLoggingEnabled = "com.ibm.rdm.fronting.server.rrs.interactions.logging"; //$NON-NLS-1$

	private static final String _interactionsLoggingResponseContentEnabled = "com.ibm.rdm.fronting.server.rrs.interactions.logging.response"; //$NON-NLS-1$

	private static final String _interactionsLoggingRequestContentEnabled = "com.ibm.rdm.fronting.server.rrs.interactions.logging.request"; //$NON-NLS-1$

	private static final String _interactionsValidationRequestContentEnabled = "com.ibm.rdm.fronting.server.rrs.interactions.validation.request"; //$NON-NLS-1$
	
	private static final String _interactionsValidationResponseContentEnabled = "com.ibm.rdm.fronting.server.rrs.interactions.validation.response"; //$NON-NLS-1$
	
	/**
	 * When this key parses as true, the four keys after it become required, and loadProperties
	 * throws IllegalStateException if any of them is missing.
	 */
	private static final String _externalIntegration                    = "com.ibm.rdm.fronting.server.ExternalIntegration";  //$NON-NLS-1$
	private static final String _externalIntegrationServiceLocation     = "com.ibm.rdm.fronting.server.ExternalIntegrationServiceLocation"; //$NON-NLS-1$
	private static final String _externalIntegrationImageLocation       = "com.ibm.rdm.fronting.server.ExternalIntegrationImageLocation"; //$NON-NLS-1$
	private static final String _externalIntegrationIframeHeight        = "com.ibm.rdm.fronting.server.ExternalIntegrationIframeHeight"; //$NON-NLS-1$
	private static final String _externalIntegrationIframeWidth         = "com.ibm.rdm.fronting.server.ExternalIntegrationIframeWidth";  //$NON-NLS-1$
	private static final String _enableOSLCV2Consumption            = "com.ibm.rdm.fronting.server.EnableOSLCV2Consumption";  //$NON-NLS-1$

	/**
	 * Indexer polling values and both query timeouts are parsed with parseInt or Long.valueOf and
	 * no fallback, so a malformed number stops loading with NumberFormatException.
	 */
	public static final String _indexerPollingInterval               = "com.ibm.rdm.fronting.server.indexer.polling.interval"; //$NON-NLS-1$
	private static final String _indexerPollingTimeout                = "com.ibm.rdm.fronting.server.indexer.polling.timeout"; //$NON-NLS-1$
	private static final String _queryClientTimeout                   = "com.ibm.rdm.fronting.server.query.client.timeout"; //$NON-NLS-1$
	private static final String _queryServerTimeout                   = "com.ibm.rdm.fronting.server.query.timeout"; //$NON-NLS-1$
	
	/**
	 * The publish and import-export flags are read with Boolean.parseBoolean, so only "true" in
	 * any letter case enables one; a missing key keeps the current value and logs it.
	 */
	private static final String _publishUseHarvester                 = "com.ibm.rdm.fronting.server.publish.useHarvester"; //$NON-NLS-1$
	private static final String _impexpAcceptEmptyReferer 			 = "com.ibm.rdm.fronting.server.impexp.emptyReferer"; //$NON-NLS-1$
	private static final String _publishUseOldPDFEngineOnPrint = "com.ibm.rdm.fronting.server.publish.useOldPDFEngineOnPrint"; //$NON-NLS-1$
	private static final String _publishUseOldPDFEngineAsDefault = "com.ibm.rdm.fronting.server.publish.useOldPDFEngineAsDefault"; //$NON-NLS-1$
	private static final String _publishAutorefreshWordTOC = "com.ibm.rdm.fronting.server.publish.autorefreshWordTOC"; //$NON-NLS-1$
	private static final String _publishOldPDFEngineNumberedHeading = "com.ibm.rdm.fronting.server.publish.pdf.legacy.useNumberingHeaders"; //$NON-NLS-1$
	
	/**
	 * Both keys are loaded into static booleans and also kept as RMWEB_CONFIGURATION entries, and
	 * the public getters read the map entries.
	 */
	public static final String _reviewCommentsOnVoteEnabled			  = "com.ibm.rdm.fronting.server.RDMReviewCommentOnVoteEnabled"; //$NON-NLS-1$
	public static final String _tagCountsEnabled					  = "com.ibm.rdm.fronting.server.RDMTagCountEnabled"; //$NON-NLS-1$
	

	/**
	 * Path segments appended to the frontside URL when init builds the RRS root service entries.
	 */
	public static final String PROCESS_OPERATION_DECLARATIONS = "process-operation-declarations"; //$NON-NLS-1$
	public static final String PROCESS_OPERATION_CATEGORIES = "process-operation-categories"; //$NON-NLS-1$
	public static final String PROJECT_AREA_INITALIZATION = "projectAreaInitializeService"; //$NON-NLS-1$
	
	/**
	 * Shared key-to-string map handed to the web UI through getRmWebConfiguration;
	 * RmWebProperty.reset clears it and restores the defaults, and loadProperties then overlays
	 * values from the file.
	 */
	private static final Map<String, String> RMWEB_CONFIGURATION = new HashMap<String, String>();
	
	/**
	 * Static flag written by setErrorLoadingFriendsConfig; friends config loading in this class
	 * decides failure from the loader's result.
	 */
	private static boolean errorLoadingFriendsConfig = false; 

    /**
     * The 13 keys whose URLs setHostName and setPathName rewrite; keys absent from the file are
     * skipped.
     */
    private static final String[] hostNameProperties = {
    	_serverFrontsideURLProp,
    	_serverWebAppReqPickerUrlProp,
    	_serverWebAppPresentationServletURL,
    	_serverWebAppDataRedirectUrlProp,
        _serverWebAppDataRevisionRedirectUrlProp,
        _serverConverterURLProp,
        _serverWebAppCollectionPickerUrlProp,
        _serverWebAppProjectUrlProp,
        _serverRequirementFactoryProp,
    	_serverWebAppReqCreationUrlProp,
        _serverWebAppColCreationUrlProp,
        _serverInfocenterRootProp,
        _serverContextRootRedirectUrl
        };
         
    //-------------------------
    // static fields
    //-------------------------
    
	private static Log logger = LogFactory.getLog(ConfigImpl.class);
    /**
     * Built lazily by initOAuthProvider on the first getOAuthProviderProperties call; static, so
     * every instance shares it.
     */
    private static OAuthProviderProperties provider = null;
    /**
     * Replaced by loadOAuthConsumerProperties on each load; static and shared like the provider.
     */
    private static OAuthConsumerProperties consumer = null;
    
    /**
     * Set through setProvider and read by init to obtain the HTTP client, so it has to be set
     * before the first JFS service lookup.
     */
    private IInternalServiceProvider serviceProvider;
    	
	/**
	 * Keys whose values are exposed to the web UI, each with an optional default string. The
	 * defaults are read from the static fields they name once, when the enum is first initialized,
	 * so they hold whatever those fields contain at that moment and do not follow later changes to
	 * them.
	 */
	private enum RmWebProperty {

    	EXTERNAL_INTEGRATION(_externalIntegration, "false"),
    	/**
    	 * A null default means reset leaves no map entry, so the matching fronting property
    	 * returns null until the key is loaded or set.
    	 */
    	EXTERNAL_INTEGRATION_SERVICE_LOCATION(_externalIntegrationServiceLocation, null),
    	EXTERNAL_INTEGRATION_IMAGE_LOCATION(_externalIntegrationImageLocation, null),
    	EXTERNAL_INTEGRATION_IFRAME_HEIGHT(_externalIntegrationIframeHeight, null),
    	EXTERNAL_INTEGRATION_IFRAME_WIDTH(_externalIntegrationIframeWidth, null),
    	
    	ENABLE_OSLCV2_CONSUMPTION(_enableOSLCV2Consumption, "true"),
    	    	
    	/**
    	 * These defaults are strings made from the numeric and boolean fields, for example an
    	 * indexer interval of 1000 becomes "1000".
    	 */
    	DOORSRP_INDEXER_POLLING_INTERVAL(_indexerPollingInterval, String.valueOf(ConfigImpl.RDM_INDEXER_POLLING_INTERVAL)),
    	DOORSRP_INDEXER_POLLING_TIMEOUT(_indexerPollingTimeout, String.valueOf(ConfigImpl.RDM_INDEXER_POLLING_TIMEOUT)),
    	DOORSRP_QUERY_CLIENT_TIMEOUT(_queryClientTimeout, String.valueOf(ConfigImpl.RDM_QUERY_CLIENT_TIMEOUT)),
    	    	
    	RM_TAG_COUNTS_ENABLED(_tagCountsEnabled, String.valueOf(ConfigImpl.RM_TAG_COUNTS_ENABLED)),
    	RM_COMMENT_ON_VOTE_ENABLED(_reviewCommentsOnVoteEnabled, String.valueOf(ConfigImpl.RM_COMMENT_ON_VOTE_ENABLED));
    	
    	private final String _propertyName;
    	private final String _defaultValue;
    	
    	private RmWebProperty(String propertyName, String defaultValue) {
    		this._propertyName = propertyName;
    		this._defaultValue = defaultValue;
    	}
    	
    	public String getPropertyName() {
    		return _propertyName;
    	}
    	
    	public String getDefaultValue() {
    		return _defaultValue;
    	}
    	
    	/**
    	 * Clears the shared map and restores every non-null default, so right after a reset
    	 * EXTERNAL_INTEGRATION maps to "false" and ENABLE_OSLCV2_CONSUMPTION to "true", while the
    	 * four integration location and size keys have no entry.
    	 */
    	public static void reset() {
    		RMWEB_CONFIGURATION.clear();
    		
    		for (RmWebProperty rmWebProperty : values()) {
				if (rmWebProperty._defaultValue != null) {
					RMWEB_CONFIGURATION.put(rmWebProperty._propertyName, rmWebProperty._defaultValue);
				}
			}
    	}
    	
    }
    
    
    //-------------------------
    // properties initialization
    //-------------------------
    
    private Map<String, FrontingProperty> initFrontingPropertyMap() {
    	// Each entry binds one property key to an anonymous accessor. Setters parse with
    	// Boolean.parseBoolean, Boolean.valueOf, Integer.valueOf, Integer.parseInt or
    	// Long.valueOf, so a non-numeric string for a number property throws NumberFormatException
    	// to the caller, while boolean parsing turns any text other than "true" in any case into
    	// false.
    	ConcurrentHashMap<String, FrontingProperty> frontingProps = new ConcurrentHashMap<String, FrontingProperty>();
    	
  
    	// The publish flags below write the same static fields that loadProperties fills, so a
    	// change made here lasts only until the next reload.
    	frontingProps.put(_publishAutorefreshWordTOC, new FrontingProperty() {
    		public void setValue(String propertyValue) {
    			RDM_PUBLISH_AUTOREFRESH_WORD_TOC = Boolean.parseBoolean(propertyValue);
    		}
    		public String getValue() {
    			return Boolean.toString(RDM_PUBLISH_AUTOREFRESH_WORD_TOC);
    		}
    	});
    	frontingProps.put(_publishOldPDFEngineNumberedHeading, new FrontingProperty() {
    		public void setValue(String propertyValue) {
    			RDM_PUBLISH_OLD_PDF_NUMBERED_HEADINGS = Boolean.parseBoolean(propertyValue);
    		}
    		public String getValue() {
    			return Boolean.toString(RDM_PUBLISH_OLD_PDF_NUMBERED_HEADINGS);
    		}
    	});
    	frontingProps.put(_publishUseOldPDFEngineOnPrint, new FrontingProperty() {
    		public void setValue(String propertyValue) {
    			RDM_PUBLISH_PRINT_WITH_OLD_PDF_ENGINE = Boolean.parseBoolean(propertyValue);
    		}
    		public String getValue() {
    			return Boolean.toString(RDM_PUBLISH_PRINT_WITH_OLD_PDF_ENGINE);
    		}
    	});
    	frontingProps.put(_publishUseOldPDFEngineAsDefault, new FrontingProperty() {
    		public void setValue(String propertyValue) {
    			RDM_PUBLISH_OLD_PDF_ENGINE_DEFAULT_VALUE = Boolean.parseBoolean(propertyValue);
    		}
    		public String getValue() {
    			return Boolean.toString(RDM_PUBLISH_OLD_PDF_ENGINE_DEFAULT_VALUE);
    		}
    	});
    	frontingProps.put(_publishUseHarvester, new FrontingProperty() {
    		public void setValue(String propertyValue) {
    			RDM_PUBLISH_USE_HARVESTER = Boolean.parseBoolean(propertyValue);
    		}
    		public String getValue() {
    			return Boolean.toString(RDM_PUBLISH_USE_HARVESTER);
    		}
    	});
    	
    	frontingProps.put(_impexpAcceptEmptyReferer, new FrontingProperty() {
    		public void setValue(String propertyValue) {
    			RDM_IMPEXP_ACCEPT_EMPTY_REFERER = Boolean.parseBoolean(propertyValue);
    		}
    		public String getValue() {
    			return Boolean.toString(RDM_IMPEXP_ACCEPT_EMPTY_REFERER);
    		}
    	});
    	
    	// Long.valueOf throws NumberFormatException on text such as "10s", and the timeout then
    	// keeps its previous value.
    	frontingProps.put(_queryServerTimeout, new FrontingProperty() {
    		public void setValue(String propertyValue) {
    			RDM_QUERY_SERVER_TIMEOUT = Long.valueOf(propertyValue);
    		}
    		public String getValue() {
    			return Long.toString(RDM_QUERY_SERVER_TIMEOUT);
    		}
    	});
    	// URL-valued entries are flagged read-only; host and path changes go through setHostName
    	// and setPathName, which rewrite the file and reload it.
    	frontingProps.put(_serverFrontsideURLProp, new FrontingProperty() {
    		public boolean isReadOnly() {return true;};
    		public void setValue(String propertyValue) { RDM_FRONTSIDE_URL = propertyValue; }
    		public String getValue(){ return RDM_FRONTSIDE_URL; }
    	});
    	frontingProps.put(_serverConverterURLProp, new FrontingProperty() {
    		public boolean isReadOnly() {return true;};
    		public void setValue(String propertyValue) { CONVERTER_URL = propertyValue; }
    		public String getValue() { return CONVERTER_URL; }
    	});
    	// Writable at run time even though loadProperties treats this key as required when reading
    	// the file.
    	frontingProps.put(_notificationsCommentsProp, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_NOTIFICATIONS_COMMENTS = propertyValue; }
    		public String getValue() { return RDM_NOTIFICATIONS_COMMENTS; }
    	});
    	   	    	    	
    	frontingProps.put(_serverWebAppDataRedirectUrlProp, new FrontingProperty() {
    		public boolean isReadOnly() {return true;};
    		public void setValue(String propertyValue) { RDM_WEBAPP_DATA_REDIRECT_URL = propertyValue; }
    		public String getValue() { return RDM_WEBAPP_DATA_REDIRECT_URL; }
    	});
    	frontingProps.put(_serverWebAppDataRevisionRedirectUrlProp, new FrontingProperty() {
    		public boolean isReadOnly() {return true;};
    		public void setValue(String propertyValue) { RDM_WEBAPP_DATA_REVISION_REDIRECT_URL = propertyValue; }
    		public String getValue() { return RDM_WEBAPP_DATA_REVISION_REDIRECT_URL; }
    	});
    	frontingProps.put(_serverWebAppProjectUrlProp, new FrontingProperty() {
    		public boolean isReadOnly() {return true;};
    		public void setValue(String propertyValue) { RDM_WEBAPP_PROJECT_URL = propertyValue; }
    		public String getValue() { return RDM_WEBAPP_PROJECT_URL; }
    	});
    	frontingProps.put(_serverWebAppReqPickerUrlProp, new FrontingProperty() {
    		public boolean isReadOnly() {return true;};
    		public void setValue(String propertyValue) { RDM_WEBAPP_REQ_PICKER_URL = propertyValue; }
    		public String getValue() { return RDM_WEBAPP_REQ_PICKER_URL; }
    	});
    	
    	//Notification config    	
    	frontingProps.put(_serverTagCountUpdateInterval, new FrontingProperty() {
    		// Interval setters store the parsed number as given; the five-minute fallback for bad
    		// text exists only in loadProperties.
    		public void setValue(String propertyValue) {RDM_TAG_COUNT_UPDATE_INTERVAL = Long.valueOf(propertyValue); }
    		public String getValue() { return Long.toString(RDM_TAG_COUNT_UPDATE_INTERVAL); }
    	});
    	frontingProps.put(_serverRecentCommentsUpdateInterval, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_RECENT_COMMENTS_UPDATE_INTERVAL = Long.valueOf(propertyValue); }
    		public String getValue() { return Long.toString(RDM_RECENT_COMMENTS_UPDATE_INTERVAL); }
    	});
    	frontingProps.put(_serverRecentArtifactsUpdateInterval, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_RECENT_ARTIFACTS_UPDATE_INTERVAL = Long.valueOf(propertyValue); }
    		public String getValue() { return Long.toString(RDM_RECENT_ARTIFACTS_UPDATE_INTERVAL); }
    	});
    	frontingProps.put(_serverRecentRequirementsUpdateInterval, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_RECENT_REQUIREMENTS_UPDATE_INTERVAL = Long.valueOf(propertyValue); }
    		public String getValue() { return Long.toString(RDM_RECENT_REQUIREMENTS_UPDATE_INTERVAL); }
    	});
    	frontingProps.put(_serverReportsCleanupInterval, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_REPORTS_CLEANUP_INTERVAL = Long.valueOf(propertyValue); }
    		public String getValue() { return Long.toString(RDM_REPORTS_CLEANUP_INTERVAL); }
    	});
    	frontingProps.put(_serverRRDGReportsPageSize, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_RRDG_REPORTS_PAGE_SIZE = Long.valueOf(propertyValue); }
    		public String getValue() { return Long.toString(RDM_RRDG_REPORTS_PAGE_SIZE); }
    	});
    	frontingProps.put(_serverRRDGReportsRunners, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_RRDG_REPORTS_RUNNERS = Long.valueOf(propertyValue); }
    		public String getValue() { return Long.toString(RDM_RRDG_REPORTS_RUNNERS); }
    	});
    	frontingProps.put(_serverRecentCommentsQueryModifiedSinceDuration, new FrontingProperty() {
    		// The setter skips the 1 to 90 day clamp that loadProperties applies, so for example
    		// 365 is stored as given.
    		public void setValue(String propertyValue) {RDM_RECENT_COMMENTS_QUERY_MODIFIED_SINCE_DURATION = Integer.valueOf(propertyValue); }
    		public String getValue() { return Integer.toString(RDM_RECENT_COMMENTS_QUERY_MODIFIED_SINCE_DURATION); }
    	});
    	frontingProps.put(_serverRecentRequirementsQueryModifiedSinceDuration, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_RECENT_REQUIREMENTS_QUERY_MODIFIED_SINCE_DURATION = Integer.valueOf(propertyValue); }
    		public String getValue() { return Integer.toString(RDM_RECENT_REQUIREMENTS_QUERY_MODIFIED_SINCE_DURATION); }
    	});
    	frontingProps.put(_serverNotStoredReportsLifeTime, new FrontingProperty() {
    		// Integer.valueOf rejects values beyond int range here, whereas loadProperties parses
    		// a long and narrows it with intValue.
    		public void setValue(String propertyValue) {RDM_NOT_STORED_REPORTS_LIFE_TIME = Integer.valueOf(propertyValue); }
    		public String getValue() { return Integer.toString(RDM_NOT_STORED_REPORTS_LIFE_TIME); }
    	});
    	
    	frontingProps.put(_serverCounterService, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_COUNTER_SERVICE = Boolean.valueOf(propertyValue); }
    		public String getValue() { return Boolean.toString(RDM_COUNTER_SERVICE); }
    	});
    	   	
    	frontingProps.put(_serverCacheTolerance, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_CACHE_TOLERANCE = Integer.valueOf(propertyValue); }
    		public String getValue() { return Integer.toString(RDM_CACHE_TOLERANCE); }
    	});
    	    	
    	frontingProps.put(_serverCacheMaxItems, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_CACHE_MAXITEMS = Integer.valueOf(propertyValue); }
    		public String getValue() { return Integer.toString(RDM_CACHE_MAXITEMS); }
    	});
    	frontingProps.put(_serverCacheExpiration, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_CACHE_EXPIRATION = Long.valueOf(propertyValue); }
    		public String getValue() { return Long.toString(RDM_CACHE_EXPIRATION); }
    	});
    	
    	frontingProps.put(_serverWebAppRedirect, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_WEBAPP_REDIRECT = Boolean.valueOf(propertyValue); }
    		public String getValue() { return Boolean.toString(RDM_WEBAPP_REDIRECT); }
    	});
    	frontingProps.put(_serverAutomaticPrivateHeader, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_PRIVATE_HEADER = Boolean.valueOf(propertyValue); }
    		public String getValue() { return Boolean.toString(RDM_PRIVATE_HEADER); }
    	});
    	    
       	frontingProps.put(_serverRRDGReportsPDFFont, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_PUBLISH_PDF_FONT = propertyValue; }
    		public String getValue() { return RDM_PUBLISH_PDF_FONT; }
    	});
       	
       	frontingProps.put(_serverRRDGReportsPDFTrueTypeFontDir, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_PUBLISH_PDF_TRUETYPE_FONT_DIRECTORY = propertyValue; }
    		public String getValue() { return RDM_PUBLISH_PDF_TRUETYPE_FONT_DIRECTORY; }
    	});
       	
       	//properties for re-qpro migration
    	frontingProps.put(_serverDebugEnabled, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_DEBUG_ENABLED = Boolean.valueOf(propertyValue); }
    		public String getValue() { return Boolean.toString(RDM_DEBUG_ENABLED); }
    	});
    	frontingProps.put(_reqproMigrationIntoExistingProjEnabled, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_REQPRO_MIG_INTO_EXISTING_PROJ_ENABLED = Boolean.valueOf(propertyValue); }
    		public String getValue() { return Boolean.toString(RDM_REQPRO_MIG_INTO_EXISTING_PROJ_ENABLED); }
    	});
    	frontingProps.put(_reqproMigrationIgnoreDocTypesEnabled, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_REQPRO_MIG_IGNORE_DOCTYPES_ENABLED = Boolean.valueOf(propertyValue); }
    		public String getValue() { return Boolean.toString(RDM_REQPRO_MIG_IGNORE_DOCTYPES_ENABLED); }
    	});
    	frontingProps.put(_serverPropertiesDisabled, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_PROPERTIES_DISABLED = Boolean.valueOf(propertyValue); }
    		public String getValue() { return Boolean.toString(RDM_PROPERTIES_DISABLED); }
    	});
    	frontingProps.put(_serverDebugDisableValidation, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_DEBUG_DISABLE_VALIDATION = Boolean.valueOf(propertyValue); }
    		public String getValue() { return Boolean.toString(RDM_DEBUG_DISABLE_VALIDATION); }
    	});
    	    	
    	frontingProps.put(_interactionsLoggingEnabled, new FrontingProperty() {
    		public void setValue(String propertyValue) {INTERACTIONS_LOGGING_ENABLED = Boolean.valueOf(propertyValue); }
    		public String getValue() { return Boolean.toString(INTERACTIONS_LOGGING_ENABLED); }
    	});
    	
    	frontingProps.put(_interactionsLoggingResponseContentEnabled, new FrontingProperty() {
    		public void setValue(String propertyValue) {
    			// A null or empty value only logs false as the default and leaves the listener
    			// setting unchanged; otherwise only "true" in any case enables it. The three
    			// accessors below follow the same rule for their own setting.
    			if (propertyValue == null || propertyValue.length() == 0) {
    				logPropertyNotSetAndDisplayDefault(_interactionsLoggingResponseContentEnabled, String.valueOf(false)); 
    			} else {
    				jtsInteractConfig.setListenerResponseContentLoggingEnabled(Boolean.parseBoolean(propertyValue));
    			}
    		}
    		public String getValue() { return Boolean.toString(jtsInteractConfig.isListenerResponseContentLoggingEnabled()); }
    	});
    	frontingProps.put(_interactionsLoggingRequestContentEnabled, new FrontingProperty() {
    		public void setValue(String propertyValue) {
    			if (propertyValue == null || propertyValue.length() == 0) {
    				logPropertyNotSetAndDisplayDefault(_interactionsLoggingRequestContentEnabled, String.valueOf(false));
    			} else {
    				jtsInteractConfig.setListenerRequestContentLoggingEnabled(Boolean.parseBoolean(propertyValue));
    			}
    		}
    		public String getValue() { return Boolean.toString(jtsInteractConfig.isListenerRequestContentLoggingEnabled()); }
    	});
    	frontingProps.put(_interactionsValidationRequestContentEnabled, new FrontingProperty() {
    		public void setValue(String propertyValue) {
    			if (propertyValue == null || propertyValue.length() == 0) {
    				logPropertyNotSetAndDisplayDefault(_interactionsValidationRequestContentEnabled, String.valueOf(false));
    			} else {
    				jtsInteractConfig.setListenerRequestValidationEnabled(Boolean.parseBoolean(propertyValue));
    			}
    		}
    		public String getValue() { return Boolean.toString(jtsInteractConfig.isListenerRequestValidationEnabled()); }
    	});
    	frontingProps.put(_interactionsValidationResponseContentEnabled, new FrontingProperty() {
    		public void setValue(String propertyValue) {
    			if (propertyValue == null || propertyValue.length() == 0) {
    				logPropertyNotSetAndDisplayDefault(_interactionsValidationResponseContentEnabled, String.valueOf(false));
    			} else {
    				jtsInteractConfig.setListenerResponseValidationEnabled(Boolean.parseBoolean(propertyValue));
    			}
    		}
    		public String getValue() { return Boolean.toString(jtsInteractConfig.isListenerResponseValidationEnabled()); }
    	});
       	
       	//rmWeb configuration
    	frontingProps.put(_externalIntegrationServiceLocation, new FrontingProperty() {
    		// The integration accessors read and write RMWEB_CONFIGURATION, so values set here are
    		// replaced when loadProperties next calls RmWebProperty.reset.
    		public void setValue(String propertyValue) { RMWEB_CONFIGURATION.put(RmWebProperty.EXTERNAL_INTEGRATION_SERVICE_LOCATION.getPropertyName(),propertyValue); }
    		public String getValue() { return RMWEB_CONFIGURATION.get(RmWebProperty.EXTERNAL_INTEGRATION_SERVICE_LOCATION.getPropertyName()); }
    	});
    	frontingProps.put(_externalIntegration, new FrontingProperty() {
    		public void setValue(String propertyValue) {RMWEB_CONFIGURATION.put(RmWebProperty.EXTERNAL_INTEGRATION.getPropertyName(),propertyValue); }
    		public String getValue() { return RMWEB_CONFIGURATION.get(RmWebProperty.EXTERNAL_INTEGRATION.getPropertyName()); }
    	});
    	frontingProps.put(_externalIntegrationImageLocation, new FrontingProperty() {
    		public void setValue(String propertyValue) { RMWEB_CONFIGURATION.put(RmWebProperty.EXTERNAL_INTEGRATION_IMAGE_LOCATION.getPropertyName(),propertyValue); }
    		public String getValue() { return RMWEB_CONFIGURATION.get(RmWebProperty.EXTERNAL_INTEGRATION_IMAGE_LOCATION.getPropertyName()); }
    	});
    	frontingProps.put(_externalIntegrationIframeHeight, new FrontingProperty() {
    		public void setValue(String propertyValue) { RMWEB_CONFIGURATION.put(RmWebProperty.EXTERNAL_INTEGRATION_IFRAME_HEIGHT.getPropertyName(),propertyValue); }
    		public String getValue() { return RMWEB_CONFIGURATION.get(RmWebProperty.EXTERNAL_INTEGRATION_IFRAME_HEIGHT.getPropertyName()); }
    	});
    	
    	frontingProps.put(_externalIntegrationIframeWidth, new FrontingProperty() {
    		public void setValue(String propertyValue) { RMWEB_CONFIGURATION.put(RmWebProperty.EXTERNAL_INTEGRATION_IFRAME_WIDTH.getPropertyName(),propertyValue); }
    		public String getValue() { return RMWEB_CONFIGURATION.get(RmWebProperty.EXTERNAL_INTEGRATION_IFRAME_WIDTH.getPropertyName()); }
    	});
       	
    	frontingProps.put(_enableOSLCV2Consumption, new FrontingProperty() {
    		public void setValue(String propertyValue) {RMWEB_CONFIGURATION.put(RmWebProperty.ENABLE_OSLCV2_CONSUMPTION.getPropertyName(), propertyValue); }
    		public String getValue() { return RMWEB_CONFIGURATION.get(RmWebProperty.ENABLE_OSLCV2_CONSUMPTION.getPropertyName()); }
    	});
    	
    	frontingProps.put(_indexerPollingInterval, new FrontingProperty() {
    		// Writes only the map entry; the static RDM_INDEXER_POLLING_INTERVAL field keeps its
    		// value.
    		public void setValue(String propertyValue) { RMWEB_CONFIGURATION.put(RmWebProperty.DOORSRP_INDEXER_POLLING_INTERVAL.getPropertyName(),propertyValue); }
    		public String getValue() { return RMWEB_CONFIGURATION.get(RmWebProperty.DOORSRP_INDEXER_POLLING_INTERVAL.getPropertyName()); }
    	});
    	
    	frontingProps.put(_indexerPollingTimeout, new FrontingProperty() {
    		public void setValue(String propertyValue) { RMWEB_CONFIGURATION.put(RmWebProperty.DOORSRP_INDEXER_POLLING_TIMEOUT.getPropertyName(),propertyValue); }
    		public String getValue() { return RMWEB_CONFIGURATION.get(RmWebProperty.DOORSRP_INDEXER_POLLING_TIMEOUT.getPropertyName()); }
    	});
    	
    	frontingProps.put(_queryClientTimeout, new FrontingProperty() {
    		// Updates only the map entry; getRDMClientQueryTimeout reads the static field, which
    		// only loadProperties assigns.
    		public void setValue(String propertyValue) { RMWEB_CONFIGURATION.put(RmWebProperty.DOORSRP_QUERY_CLIENT_TIMEOUT.getPropertyName(),propertyValue); }
    		public String getValue() { return RMWEB_CONFIGURATION.get(RmWebProperty.DOORSRP_QUERY_CLIENT_TIMEOUT.getPropertyName()); }
    	});
    	

       	frontingProps.put(_serverConnectionTimeout, new FrontingProperty() {
       		public void setValue(String propertyValue) {RDM_CONNECTION_TIMEOUT = Long.valueOf(propertyValue); }
       		public String getValue() { return Long.toString(RDM_CONNECTION_TIMEOUT); }
       	});
       
       	frontingProps.put(_serverMaxConnection, new FrontingProperty() {
       		public void setValue(String propertyValue) {RDM_MAX_CONNECTION = Integer.valueOf(propertyValue); }
       		public String getValue() { return Integer.toString(RDM_MAX_CONNECTION); }
       	});
       	frontingProps.put(_serverMaxRouteConnection, new FrontingProperty() {
       		public void setValue(String propertyValue) {RDM_MAX_ROUTE_CONNECTION = Integer.valueOf(propertyValue); }
       		public String getValue() { return Integer.toString(RDM_MAX_ROUTE_CONNECTION); }
       	});
       	frontingProps.put(_cacheAffinity, new FrontingProperty() {
       		// Goes through determineAffinity: "1" gives LOCAL_ONLY, "2" REMOTE_ONLY, "0" null, any
       		// other number LOCAL_ONLY, and non-numeric text throws NumberFormatException.
       		public void setValue(String propertyValue) {RDM_CACHE_AFFINITY = determineAffinity(propertyValue); }
       		// If affinity 0 was configured, the field is null and this call returns
       		// "null".
       		public String getValue() { return String.valueOf(RDM_CACHE_AFFINITY); }
       	});
       	
       	frontingProps.put(_memcachedServers, new FrontingProperty() {
       		public void setValue(String propertyValue) {
				// Clearing first makes the new value replace the list rather than extend it;
				// "a:1,,b:2" gives two entries because StringTokenizer skips empty tokens.
				RDM_MEMCACHED_SERVERS.clear();
        	    StringTokenizer st = new StringTokenizer(propertyValue, ",");
       			while (st.hasMoreTokens()) {
       				String server = st.nextToken();
       				RDM_MEMCACHED_SERVERS.add(server);
       			}
       		}
       		public String getValue() {
       			// Joins the list with commas, so a value written through setValue reads back the
       			// same apart from skipped empty tokens; an empty list gives "".
       			StringBuffer buf = new StringBuffer();
       			boolean first = true;
       			for (String server : RDM_MEMCACHED_SERVERS) {
       				if (!first) {
       					buf.append(",");
       				} else {
       					first = false;
       				}
       				buf.append(server);
       			}
       			return buf.toString();
       		}
    	});
       	//root for infocenter docs url
    	frontingProps.put(_serverInfocenterRootProp, new FrontingProperty() {
       		public boolean isReadOnly() {return true;};
       		public void setValue(String propertyValue) { RDM_INFOCENTER_ROOT = propertyValue; }
       		public String getValue() { return RDM_INFOCENTER_ROOT; }
       	});
    	
    	frontingProps.put(_maximumNumberOfSynchronisationThreads, new FrontingProperty() {
       		// Stored as text; getMaximumNumberOfSynchronisationThreads parses it on each call, so
       		// a bad value only shows up there.
       		public void setValue(String propertyValue) { SYNC_MAXIMUM_NUMBER_OF_SYNCHRONISATION_THREADS = propertyValue; }
       		public String getValue() { return SYNC_MAXIMUM_NUMBER_OF_SYNCHRONISATION_THREADS; }
       	});
    	frontingProps.put(_pollingDuration, new FrontingProperty() {
       		public void setValue(String propertyValue) { SYNC_POLLING_DURATION = propertyValue; }
       		public String getValue() { return SYNC_POLLING_DURATION; }
       	});
    	frontingProps.put(_totalQuantityOfTLogs, new FrontingProperty() {
       		public void setValue(String propertyValue) { SYNC_TOTAL_QUANTITY_OF_TRANSACTION_LOGS = propertyValue; }
       		public String getValue() { return SYNC_TOTAL_QUANTITY_OF_TRANSACTION_LOGS; }
       	});

    	frontingProps.put(_rqSyncQueryDelay, new FrontingProperty() {
       		// parseInt is applied without trimming, unlike the load path, so " 60" throws
       		// NumberFormatException here.
       		public void setValue(String propertyValue) { SYNC_RQ_QUERY_DELAY = Integer.parseInt(propertyValue); }
       		public String getValue() { return Integer.toString(SYNC_RQ_QUERY_DELAY); }
       	});
    	frontingProps.put(_useReqWebTLogProjectList, new FrontingProperty() {
       		public void setValue(String propertyValue) { SYNC_USE_REQWEB_TLOG_PROJECT_LIST = Boolean.valueOf(propertyValue); }
       		public String getValue() { return Boolean.toString(SYNC_USE_REQWEB_TLOG_PROJECT_LIST); }
       	});
    	frontingProps.put(_synchronizing, new FrontingProperty() {
       		public void setValue(String propertyValue) { SYNCHRONIZING = Boolean.valueOf(propertyValue); }
       		public String getValue() { return Boolean.toString(SYNCHRONIZING); }
       	});
    	frontingProps.put(_rdmImportMode, new FrontingProperty() {
       		// Boolean.valueOf makes anything but "true" false, whereas loadProperties treats
       		// anything but "false" as true.
       		public void setValue(String propertyValue) { IS_RDM_IMPORT_MODE = Boolean.valueOf(propertyValue); }
       		public String getValue() { return Boolean.toString(IS_RDM_IMPORT_MODE); }
       	});
    	frontingProps.put(_permittedRolesForArtifactDelete, new FrontingProperty() {
       		public void setValue(String propertyValue) { RDM_PERMITTED_ROLES_FOR_ARTIFACT_DELETE = propertyValue; }
       		public String getValue() { return RDM_PERMITTED_ROLES_FOR_ARTIFACT_DELETE; }
       	});
    	
    	frontingProps.put(_maxAsyncTaskThreads, new FrontingProperty() {
       		public void setValue(String propertyValue) {RDM_MAX_ASYNC_TASK_THREADS = Integer.valueOf(propertyValue);}
       		public String getValue() {return Integer.toString(RDM_MAX_ASYNC_TASK_THREADS); }
       	});
    	frontingProps.put(_serverWebAppReqPickerWidthProp, new FrontingProperty() {
    		// Picker and creation widths and heights are kept as raw strings and passed on without
    		// checking that they are numbers.
    		public void setValue(String propertyValue) {RDM_WEBAPP_REQ_PICKER_WIDTH = propertyValue;}
    		public String getValue() {return RDM_WEBAPP_REQ_PICKER_WIDTH;} ;
    	});
    	
    	frontingProps.put(_serverWebAppReqPickerHeightProp, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_WEBAPP_REQ_PICKER_HEIGHT = propertyValue;}
    		public String getValue() {return RDM_WEBAPP_REQ_PICKER_HEIGHT;} ;
    	});
    	frontingProps.put(_serverWebAppCollectionPickerUrlProp, new FrontingProperty() {
    		public boolean isReadOnly() {return true;};
    		public void setValue(String propertyValue) {RDM_WEBAPP_COLLECTION_PICKER_URL = propertyValue;}
    		public String getValue() {return RDM_WEBAPP_COLLECTION_PICKER_URL;} ;
    	});
    	frontingProps.put(_serverWebAppCollectionPickerWidthProp, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_WEBAPP_COLLECTION_PICKER_WIDTH = propertyValue;}
    		public String getValue() {return RDM_WEBAPP_COLLECTION_PICKER_WIDTH;} ;
    	});
    	frontingProps.put(_serverWebAppCollectionPickerHeightProp, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_WEBAPP_COLLECTION_PICKER_HEIGHT = propertyValue;}
    		public String getValue() {return RDM_WEBAPP_COLLECTION_PICKER_HEIGHT;} ;
    	});
    	frontingProps.put(_serverRequirementFactoryProp, new FrontingProperty() {
    		public boolean isReadOnly() {return true;};
    		public void setValue(String propertyValue) {RDM_REQUIREMENT_FACTORY_URL = propertyValue;}
    		public String getValue() {return RDM_REQUIREMENT_FACTORY_URL;} ;
    	});
       	frontingProps.put(_serverWebAppReqCreationUrlProp, new FrontingProperty() {
    		public boolean isReadOnly() {return true;};
    		public void setValue(String propertyValue) {RDM_WEBAPP_REQ_CREATION_URL = propertyValue;}
    		public String getValue() {return RDM_WEBAPP_REQ_CREATION_URL;} ;
    	});
       	frontingProps.put(_serverWebAppReqCreationUrlWidthProp, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_WEBAPP_REQ_CREATION_WIDTH = propertyValue;}
    		public String getValue() {return RDM_WEBAPP_REQ_CREATION_WIDTH;} ;
    	});

       	frontingProps.put(_serverWebAppReqCreationUrlHeightProp, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_WEBAPP_REQ_CREATION_HEIGHT = propertyValue;}
    		public String getValue() {return RDM_WEBAPP_REQ_CREATION_HEIGHT;} ;
    	});
       	frontingProps.put(_serverWebAppColCreationUrlWidthProp, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_WEBAPP_COL_CREATION_WIDTH = propertyValue;}
    		public String getValue() {return RDM_WEBAPP_COL_CREATION_WIDTH;} ;
    	});
       	frontingProps.put(_serverWebAppColCreationUrlHeightProp, new FrontingProperty() {
    		public void setValue(String propertyValue) {RDM_WEBAPP_COL_CREATION_HEIGHT = propertyValue;}
    		public String getValue() {return RDM_WEBAPP_COL_CREATION_HEIGHT;} ;
    	});
       	frontingProps.put(_serverWebAppColCreationUrlProp, new FrontingProperty() {
    		public boolean isReadOnly() {return true;};
    		public void setValue(String propertyValue) {RDM_WEBAPP_COL_CREATION_URL = propertyValue;}
    		public String getValue() {return RDM_WEBAPP_COL_CREATION_URL;} ;
    	});
       	frontingProps.put(_serverContextRootRedirectUrl, new FrontingProperty() {
    		public boolean isReadOnly() {return true;};
    		public void setValue(String propertyValue) {RDM_CONTEXT_ROOT_REDIRECT_URL = propertyValue;}
    		public String getValue() {return RDM_CONTEXT_ROOT_REDIRECT_URL;} ;
    	});
       	frontingProps.put(_serverMultiFetchDescribeSize, new FrontingProperty() {
       		public boolean isReadOnly() {return true;};
    		// This accessor is the only code in this class that changes
    		// RDM_MULTIFETCH_DESCRIBE_SIZE from its initial -1.
    		public void setValue(String propertyValue) {RDM_MULTIFETCH_DESCRIBE_SIZE = Integer.valueOf(propertyValue);}
    		public String getValue() {return Integer.toString(RDM_MULTIFETCH_DESCRIBE_SIZE);} ;
    	});
      	
      	
    	// JTS
    	frontingProps.put(_serverBaseUrlProp, new FrontingProperty() {
    		public boolean isReadOnly() { return true; };   
    		public void setValue(String propertyValue)  { JFS_SERVER_BASE_URL = propertyValue; } 
    		public String getValue() { return JFS_SERVER_BASE_URL; } 
    	});
       	frontingProps.put(_tagCountsEnabled, new FrontingProperty() {
    		// Writes the map entry that getRDMTagCountEnabled reads; the static
    		// RM_TAG_COUNTS_ENABLED field is not touched.
    		public void setValue(String propertyValue) { RMWEB_CONFIGURATION.put(RmWebProperty.RM_TAG_COUNTS_ENABLED.getPropertyName(), propertyValue);  }
    		public String getValue() {return RMWEB_CONFIGURATION.get(RmWebProperty.RM_TAG_COUNTS_ENABLED.getPropertyName());}
    	});
    	frontingProps.put(_reviewCommentsOnVoteEnabled, new FrontingProperty() {
    		public void setValue(String propertyValue) { RMWEB_CONFIGURATION.put(RmWebProperty.RM_COMMENT_ON_VOTE_ENABLED.getPropertyName(),propertyValue); }
    		public String getValue() {return RMWEB_CONFIGURATION.get(RmWebProperty.RM_COMMENT_ON_VOTE_ENABLED.getPropertyName());}
    	});
    	
    	return frontingProps;
    }
    
    /**
     * Sets the specified server property
     * 
     * @param propertyName
     * @param propertyValue
     * @throws PropertyNotFoundException
     */
    public void setFrontingPropertyValue(String propertyName, String propertyValue) throws PropertyNotFoundException {
    	
    	// Lookup is by exact key; an unknown name throws PropertyNotFoundException, and parse
    	// errors from the accessor propagate unchanged.
    	FrontingProperty frontingProperty = frontingProperties.get(propertyName);
    	if (frontingProperty == null) {
    		throw new PropertyNotFoundException(propertyName);
    	}
    	
    	frontingProperty.setValue( propertyValue);
    }

	/**
	 * Returns the unmodifiable map itself, so callers can list the names and call setValue on the
	 * entries directly.
	 */
	public Map<String, FrontingProperty> getFrontingPropertyMap() {
		return frontingProperties;
	}
	
    /**
     * @param propertyName
     * @return specifed server property value
     * @throws PropertyNotFoundException
     */
	public String getFrontingPropertyValue(String propertyName) throws PropertyNotFoundException {
		
    	// Same exact-name lookup as the setter; the accessor formats the current value, for
    	// example a server query timeout of -1 as "-1".
    	FrontingProperty frontingProperty = frontingProperties.get(propertyName);
    	if (frontingProperty == null) {
    		throw new PropertyNotFoundException(propertyName);
    	}
		
		return frontingProperty.getValue();
	}
	

    
    /** Remote JTS URL */
    private static String JFS_SERVER_BASE_URL = null;
    
    /** Name of this server proxy - no trailing slash! */
	private static String RDM_FRONTSIDE_URL = null;
	
	/** Name of this converter proxy - no trailing slash! */
	private static String CONVERTER_URL = null;
	
	/** URL used to redirect to WebApp data pages. URL contains Template variable for Concept URI */
	private static String RDM_WEBAPP_DATA_REDIRECT_URL = null;
	
	/** URL used to redirect to WebApp Revision data pages. URL contains Template variable for Concept URI and
	 * template variable for revision.*/
	private static String RDM_WEBAPP_DATA_REVISION_REDIRECT_URL = null;
	
	/** URL used to redirect to WebApp requirement picker pages.*/
	private static String RDM_WEBAPP_REQ_PICKER_URL = null;
	
	/**
	 * Picker and creation sizes and URLs are the raw strings from the file; loadProperties
	 * requires every one of them.
	 */
	private static String RDM_WEBAPP_REQ_PICKER_WIDTH = null;
	private static String RDM_WEBAPP_REQ_PICKER_HEIGHT = null;
	private static String RDM_WEBAPP_REQ_CREATION_URL = null;
	private static String RDM_WEBAPP_REQ_CREATION_WIDTH = null;
	private static String RDM_WEBAPP_REQ_CREATION_HEIGHT = null;
	private static String RDM_WEBAPP_COL_CREATION_URL = null;
	private static String RDM_WEBAPP_COL_CREATION_WIDTH = null;
	private static String RDM_WEBAPP_COL_CREATION_HEIGHT = null;
	
	/** URL used to redirect to WebApp collection picker pages.*/
	private static String RDM_WEBAPP_COLLECTION_PICKER_URL = null;
	
	/** URL used to redirect to WebApp project picker pages. It contains Template variable for Group URI*/
	private static String RDM_WEBAPP_PROJECT_URL = null;
	
	/** URL used to redirect to WebApp creation redirect pages. */
	private static String RDM_REQUIREMENT_FACTORY_URL = null;

	private static String RDM_WEBAPP_COLLECTION_PICKER_WIDTH = null;
	
	private static String RDM_WEBAPP_COLLECTION_PICKER_HEIGHT = null;
	
	private static String RDM_CONTEXT_ROOT_REDIRECT_URL = null;
	
	/**
	 * Update intervals in milliseconds, 0 until a value is loaded.
	 */
	private static long RDM_TAG_COUNT_UPDATE_INTERVAL = 0;
	private static long RDM_RECENT_COMMENTS_UPDATE_INTERVAL = 0;
	private static int RDM_RECENT_COMMENTS_QUERY_MODIFIED_SINCE_DURATION = 14; // in days
	private static long RDM_RECENT_ARTIFACTS_UPDATE_INTERVAL = 0;
	private static long RDM_RECENT_REQUIREMENTS_UPDATE_INTERVAL = 0;
	private static int RDM_RECENT_REQUIREMENTS_QUERY_MODIFIED_SINCE_DURATION = 14;//in days
	/**
	 * 12 * 60 * 60 * 1000 is 43,200,000, which fits in an int.
	 */
	public static int RDM_NOT_STORED_REPORTS_LIFE_TIME = 12 * 60 * 60 * 1000; //12 hours
	public static long RDM_REPORTS_CLEANUP_INTERVAL = 12 * 60 * 60 * 1000; //12 hours
	/**
	 * 0 until configured, and also the fallback when the configured page size cannot be parsed.
	 */
	public static long RDM_RRDG_REPORTS_PAGE_SIZE = 0;
	/**
	 * 3 is also the fallback when the configured runner count cannot be parsed.
	 */
	public static long RDM_RRDG_REPORTS_RUNNERS = 3;
	/**
	 * Kept when the font key is missing, and then named in the warning loadProperties logs.
	 */
	public static String RDM_PUBLISH_PDF_FONT = "Arial Unicode MS"; //$NON-NLS-1$
	/**
	 * loadProperties assigns the file value directly, so this becomes null when the key is absent.
	 */
	public static String RDM_PUBLISH_PDF_TRUETYPE_FONT_DIRECTORY = ""; //$NON-NLS-1$
	
	private static boolean RDM_COUNTER_SERVICE = false;
	
	/**
	 * 0 is also used when the configured tolerance cannot be parsed.
	 */
	private static int RDM_CACHE_TOLERANCE = 0;

	/**
	 * Kept when the key is missing or cannot be parsed.
	 */
	private static int RDM_CACHE_MAXITEMS = 1000;

	private static long RDM_CACHE_EXPIRATION = 120000; //2min
		
	private static String RDM_NOTIFICATIONS_COMMENTS = null;
	
	/**
	 * Default CacheAffinity, configured as:
	 * 0 means no affinity (null)
	 * 1 means CacheAffinity.LOCAL_ONLY
	 * 2 means CacheAffinity.REMOTE_ONLY
	 * anything else, or no value, means CacheAffinity.LOCAL_ONLY
	 */
	private static CacheAffinity RDM_CACHE_AFFINITY = null;
	/**
	 * Affinity per cache type simple name, filled from prefixed keys; later loads overwrite
	 * entries with the same name and add new ones.
	 */
	private static final Map<String, CacheAffinity> CACHE_TYPE_AFFINITIES = new HashMap<String, CacheAffinity>();

	/**
	 * A list of memcached servers for a REMOTE cache.
	 */
	private static List<String> RDM_MEMCACHED_SERVERS = new ArrayList<String>();

	/**
	 * The URL for the infocenter root.
	 */
	private static String RDM_INFOCENTER_ROOT = null;
	/** Transport connection timeout in milliseconds */
	private static long RDM_CONNECTION_TIMEOUT = 0;
	/** Max number of open connections */
	private static int RDM_MAX_CONNECTION = 0;
	/** Max number of open route connections */
	private static int RDM_MAX_ROUTE_CONNECTION = 0;
	
	/**
	 * -1 until set through its fronting property.
	 */
	private static int RDM_MULTIFETCH_DESCRIBE_SIZE = -1;
	
	/**
	 * Stored as text from the file and parsed by their getters on each call.
	 */
	static private String SYNC_MAXIMUM_NUMBER_OF_SYNCHRONISATION_THREADS = null;
	static private String SYNC_TOTAL_QUANTITY_OF_TRANSACTION_LOGS = null;
	static private String SYNC_POLLING_DURATION = null;
	/**
	 * Used when the file lacks the key; a configured value is trimmed before parsing.
	 */
	static private int SYNC_RQ_QUERY_DELAY = 60;
	static private boolean SYNC_USE_REQWEB_TLOG_PROJECT_LIST = false;
    
	/**
	 * Filled by postInitialisation from the app context name; null before that.
	 */
	private static String RDM_CONTEXT_ROOT = null;
	/**
	 * Fixed; nothing in this class changes it, so getJazzContextRoot returns "jts".
	 */
	private static String JAZZ_CONTEXT_ROOT = "jts"; //$NON-NLS-1$
	
	/**
	 * Kept when the key is missing; a configured value replaces it.
	 */
	private static int RDM_MAX_ASYNC_TASK_THREADS = 32;
	
    /**
     * These values also feed the RmWebProperty defaults when that enum is first initialized; -1
     * for the server query timeout is the value kept when none is configured.
     */
    private static int RDM_INDEXER_POLLING_INTERVAL = 1000;
    private static int RDM_INDEXER_POLLING_TIMEOUT = 20000;
    private static long RDM_QUERY_SERVER_TIMEOUT = -1;
    private static long RDM_QUERY_CLIENT_TIMEOUT = 10000;
    
    private static boolean INTERACTIONS_LOGGING_ENABLED = false;
    
    private static boolean RDM_PUBLISH_USE_HARVESTER = false;
    
    private static boolean RDM_IMPEXP_ACCEPT_EMPTY_REFERER = false;
    
    private static String RDM_PERMITTED_ROLES_FOR_ARTIFACT_DELETE = null;
    
    private static boolean RDM_PUBLISH_PRINT_WITH_OLD_PDF_ENGINE = false;
    private static boolean RDM_PUBLISH_OLD_PDF_ENGINE_DEFAULT_VALUE = false;
	/**
	 * The only publish flag that starts as true.
	 */
	private static boolean RDM_PUBLISH_AUTOREFRESH_WORD_TOC = true;
	private static boolean RDM_PUBLISH_OLD_PDF_NUMBERED_HEADINGS = false;
    
	private static boolean RM_TAG_COUNTS_ENABLED = false;
	private static boolean RM_COMMENT_ON_VOTE_ENABLED = false;
    
	/**
	 * Stays true unless the file sets the redirect key to "false".
	 */
	private static boolean RDM_WEBAPP_REDIRECT = true;
    
	private static boolean RDM_PRIVATE_HEADER = false;
    
	private static boolean RDM_DEBUG_ENABLED = false;
    
	private static boolean RDM_REQPRO_MIG_INTO_EXISTING_PROJ_ENABLED = false;
    
	private static boolean RDM_REQPRO_MIG_IGNORE_DOCTYPES_ENABLED = false;
    
	private static boolean RDM_PROPERTIES_DISABLED = false;
    
	private static boolean RDM_DEBUG_DISABLE_VALIDATION = false;
    
	/**
	 * Initial values only; loadProperties always overwrites both, with SYNCHRONIZING defaulting to
	 * true and import mode to false when their keys are absent.
	 */
	private static boolean SYNCHRONIZING = true;
    
	private static boolean IS_RDM_IMPORT_MODE = true;
	

	private static String initializeRDM_CONTEXT_ROOT()
	{
		// Example: "/rm" becomes "rm", "/" stays "/" because the strip needs more than one
		// character, and an empty name becomes "rm".
		String rc = RRSAppInitializer.getAppStaticContextInfo().getContextName();
		if (rc.startsWith("/") && rc.length() > 1)
			rc = rc.substring(1);		
		if(rc==null || rc.length()==0){
			rc = "rm";
		}
		return rc;
	}


    /**
     * Source of the config directory and files; getAppContextConfigProps and the two file getters
     * depend on it.
     */
    private IAppStaticContextInfo appStaticContextInfo;
    
	/**
	 * Stores the context info first because loadProperties reads fronting.properties through it.
	 * Construction fails with IllegalStateException when the file or a required key is missing,
	 * with NumberFormatException for some malformed numbers, and with RuntimeException when the
	 * temp directory cannot be created.
	 */
	public ConfigImpl(IAppStaticContextInfo appStaticContextInfo) {
		this.appStaticContextInfo = appStaticContextInfo;
		ensureJavaIoTmpDirExists();
		
		loadProperties();
	}
	
	/**
	 * Creates java.io.tmpdir and any missing parent directories when the directory is absent,
	 * wrapping an IOException in RuntimeException so the constructor fails.
	 */
	private void ensureJavaIoTmpDirExists() {
		String javaIoTmpDirLocation = System.getProperty("java.io.tmpdir");
        File tmpDir = new File(javaIoTmpDirLocation);
        if (!tmpDir.exists()) {
        	try {
				FileUtils.forceMkdir(tmpDir);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
        }
	}

	/**
	 * Re-reads the whole file through loadProperties, which clears the cached root service data
	 * and replaces the shared static values.
	 */
	public void refreshProperties() throws Exception {
		loadProperties();
	}
	
	/**
	 * Returns the OAuthProviderProperties configured for this application. 
	 * @return
	 */
	public OAuthProviderProperties getOAuthProviderProperties() {
		// On the first call, and again after any call where the rootservices data was unavailable,
		// provider is null and initOAuthProvider runs; if that still fails, null is returned.
		if(provider == null)
			initOAuthProvider();
		return provider;
	}
	
	/**
	 * Returns the OAuthConsumerProperties configured for this application.
	 * @return
	 */
	public OAuthConsumerProperties getOAuthConsumerProperties() {
		// Set by loadOAuthConsumerProperties during postInitialisation.
		return consumer;
	}
	
	/**
	 * Returns the JFS server URL configured for this application.
	 * @return
	 */
	public String getJFSServerURL() {
		return JFS_SERVER_BASE_URL;
	}
	
	public String getRDMFrontSideURL(){
		return RDM_FRONTSIDE_URL;
	}
	
	public String getConverterURL(){
		return CONVERTER_URL;
	}
	
	/**
	 * Returns the template url for redirect to the WebApp or missing file.
	 * The template url contains only one template variable for the artifact URL.
	 * 
	 * @return
	 */
	public String getRDMWebAppDataRedirectURL() {
		return RDM_WEBAPP_DATA_REDIRECT_URL;
	}
	
	/**
	 * Returns the template url for revision artifact redirect to the WebApp or missing file.
	 * The template url contains template variables for the artifact URL and for the URI of the revision
	 * 
	 * @return
	 */
	public String getRDMWebAppDataRevisionRedirectURL() {
		return RDM_WEBAPP_DATA_REVISION_REDIRECT_URL;
	}
	
	/**
	 * Returns the template url for redirect to the WebApp project pages.
	 * The template url contains only one template variable for the project URL.
	 * 
	 * @return
	 */
	public String getRDMWebAppProjectURL() {
		return RDM_WEBAPP_PROJECT_URL;
	}
	
	public String getRDMContextRootRedirectUrl(){
		return RDM_CONTEXT_ROOT_REDIRECT_URL;
	}
	
    /**
     * Returns if requests sent to the RM Application will be automatically redirected to the web application
     * 
     * @return
     */
	public boolean getRDMWebAppRedirect() {
		return RDM_WEBAPP_REDIRECT;
	}

	/**
	 * Returns if requests sent to the RM Application will have a header telling the server to treat as 
	 * private request.
	 * 
	 * @return
	 */
	public boolean getRDMPrivateRequests() {
		return RDM_PRIVATE_HEADER;
	}
    
    /**
     * Returns if debug/testing properties are enabled/disabled (default=false). 
     * 
     * @return
     */
	public boolean getRDMDebugEnabled() {
		return RDM_DEBUG_ENABLED;
	}

    /**
     * Returns if re-qpro migration into an existing RRC Module Artifact Project option is enabled/disabled (default=false). 
     * 
     * @return
     */
	public boolean getRDMReqProMigrationIntoExistingProjEnabled() {
		return RDM_REQPRO_MIG_INTO_EXISTING_PROJ_ENABLED;
	}

	
    /**
     * Returns if re-qpro migration ignored types to RRC Module Artifact Project are enabled/disabled (default=false). 
     * 
     * @return
     */
	public boolean getRDMReqProMigrationIgnoreDocTypesEnabled() {
		return RDM_REQPRO_MIG_IGNORE_DOCTYPES_ENABLED;
	}

	
    /**
     * Returns if properties screen is disabled (default=false). 
     * 
     * @return
     */
	public boolean getRDMPropertiesDisabled() {
		return RDM_PROPERTIES_DISABLED;
	}

	
    /**
     * Returns if general validation rule execution is disabled (default=false). 
     * 
     * @return
     */
	public boolean getRDMDebugDisableValidation() {
		return RDM_DEBUG_DISABLE_VALIDATION; 
	}

	
	
    /**
     * Returns the root RM service context as a string.
     * @return
     */
	public String getRDMContextRoot() {
		// null until postInitialisation has computed the context root.
		return RDM_CONTEXT_ROOT;
	}
	
    /**
     * Returns the root JAZZ service context as a string.
     * @return
     */
	public String getJazzContextRoot() {
		return JAZZ_CONTEXT_ROOT;
	}
    
	/**
	 * Returns the template url for redirect to the WebApp requirement picker 
	 * or missing file.
	 * The template url contains only one template variable for the artifact URL.
	 * 
	 * @return
	 */
	public String getRDMWebAppRequirementPickerURL() {
		return RDM_WEBAPP_REQ_PICKER_URL;
	}

	public String getRDMWebAppRequirementPickerWidth() {
		return RDM_WEBAPP_REQ_PICKER_WIDTH;
	}

	public String getRDMWebAppRequirementPickerHeight() {
		return RDM_WEBAPP_REQ_PICKER_HEIGHT;
	}
	public String getRDMWebAppCollectionPickerHeight() {
		return RDM_WEBAPP_COLLECTION_PICKER_HEIGHT;
	}
	
	public String getRDMWebAppCollectionPickerURL() {
		return RDM_WEBAPP_COLLECTION_PICKER_URL;
	}
	public String getRDMWebAppCollectionPickerWidth() {
		return RDM_WEBAPP_COLLECTION_PICKER_WIDTH;
	}

	public String getRDMWebAppReqCreationURL() {
		return RDM_WEBAPP_REQ_CREATION_URL;
	}
	
	public String getRDMWebAppReqCreationWidth() {
		return RDM_WEBAPP_REQ_CREATION_WIDTH;
	}
	
	public String getRDMWebAppReqCreationHeight() {
		return RDM_WEBAPP_REQ_CREATION_HEIGHT;
	}


	public String getRDMWebAppColCreationURL() {
		return RDM_WEBAPP_COL_CREATION_URL;
	}
	
	public String getRDMWebAppColCreationWidth() {
		return RDM_WEBAPP_COL_CREATION_WIDTH;
	}
	
	public String getRDMWebAppColCreationHeight() {
		return RDM_WEBAPP_COL_CREATION_HEIGHT;
	}

	public String getRDMRequirementFactoryURL() {
		return RDM_REQUIREMENT_FACTORY_URL;
	}

	
	/**
	 * Returns the URL with the upstream site for notification settings
	 * @return
	 */
	public String getRDMNotificationsComments() {
		return RDM_NOTIFICATIONS_COMMENTS;
	}
	
	public long getRDMTagCountUpdateInterval() {
		return RDM_TAG_COUNT_UPDATE_INTERVAL;
	}
	
	public long getRDMRecentCommentsUpdateInterval() {
		return RDM_RECENT_COMMENTS_UPDATE_INTERVAL;
	}

	public long getRDMRecentArtifactsUpdateInterval() {
		return RDM_RECENT_ARTIFACTS_UPDATE_INTERVAL;
	}
	
	/**
	 * @return 
	 * the CSV roles need to allow for artifact delete operation
	 */
	public String getRDMPermittedRolesForArtifactDelete() {
		return RDM_PERMITTED_ROLES_FOR_ARTIFACT_DELETE;
	}
	
	public long getRDMRecentRequirementsUpdateInterval() {
		return RDM_RECENT_REQUIREMENTS_UPDATE_INTERVAL;
	}
	
	public int getRDMRecentCommentsQueryModifiedSinceDuaration() {
		return RDM_RECENT_COMMENTS_QUERY_MODIFIED_SINCE_DURATION;
	}
	
	public int getRDMRecentRequirementsQueryModifiedSinceDuaration() {
		return RDM_RECENT_REQUIREMENTS_QUERY_MODIFIED_SINCE_DURATION;
	}

	/**
	 * Returns the root URL of the infocenter
	 * @return
	 */
	public String getRDMInfocenterRoot() {
		return RDM_INFOCENTER_ROOT;
	}

	/**
	 * Returns the Query Server Timeout from query service 
	 * @return
	 */
	public long getRDMQueryTimeout() {
		return RDM_QUERY_SERVER_TIMEOUT;
	}

	/**
	 * Returns the Query Client Timeout from query service 
	 * @return
	 */
	public long getRDMClientQueryTimeout() {
		return RDM_QUERY_CLIENT_TIMEOUT;
	}

	/**
	 * Returns if CounterService is enabled 
	 * @return
	 */
	public boolean getRDMCounterServiceEnablement() {
		return RDM_COUNTER_SERVICE;
	}
	
	public int getMaximumNumberOfSynchronisationThreads() {
		// Parses on each call; loadProperties requires the key, so the failure left is non-numeric
		// text, which throws NumberFormatException.
		return Integer.parseInt(SYNC_MAXIMUM_NUMBER_OF_SYNCHRONISATION_THREADS);
	}
	
	public int getPollingDuration() {
		// Example: the default "-1" gives 30000 ms, while "2" gives 2*1000*60 = 120000 ms;
		// non-numeric text throws NumberFormatException.
		int pollingDuration = Integer.parseInt(SYNC_POLLING_DURATION);	
		// if it is negative 30 seconds for Short(as default)
		if(pollingDuration<=0)
			return 30*1000;
		// else it should be in minutes
		return pollingDuration*1000*60;
	}
	
	public boolean isSynchonising() {
		return SYNCHRONIZING;
	}
	
	public boolean isRDMImportMode() {
		return IS_RDM_IMPORT_MODE;
	}
	
	public int getRQSyncQueryDelay() {
		return SYNC_RQ_QUERY_DELAY;
	}
	
	public boolean useReqWebTLogProjectList() {
		return SYNC_USE_REQWEB_TLOG_PROJECT_LIST;
	}
	
	public int getTotalQuantityOfTransactionLogs() {
		// With the key absent the stored text is "0", so this returns 0; non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(SYNC_TOTAL_QUANTITY_OF_TRANSACTION_LOGS);
	}

	private void loadProperties() {
		// Dropping the cached root service data under the lock makes the next getJFSServices,
		// getJFSServiceProperties or getRRSServiceProperties call run init against the newly
		// loaded server URL.
		synchronized (propertiesInitialisationLock) {
			jfsServices = null;
			jfsRootServiceProperties = null;
			rrsRootServiceProperties = null;
		}

		// A missing or unreadable file makes getAppContextConfigProps return null, which is turned
		// into this exception.
		Properties props = getAppContextConfigProps(_propFileName);
		if (props == null) 	throw new IllegalStateException("Unable to retrieve application properties");
		
		// Shared template: each required key that is absent throws IllegalStateException naming
		// the key, and loading stops at the first such key with earlier fields already updated.
		String propErrMsg = "Unable to retrieve \"%s\" application property";
		
		// The JFS base URL is required and is used later by friends config and OAuth consumer
		// loading.
		JFS_SERVER_BASE_URL = props.getProperty(_serverBaseUrlProp);		
		if (JFS_SERVER_BASE_URL == null) throw new IllegalStateException(String.format(propErrMsg, _serverBaseUrlProp));

		
		RDM_FRONTSIDE_URL = props.getProperty(_serverFrontsideURLProp);
		if (RDM_FRONTSIDE_URL == null) throw new IllegalStateException(String.format(propErrMsg, _serverFrontsideURLProp));
		
		// Optional; becomes null when the key is absent.
		CONVERTER_URL = props.getProperty(_serverConverterURLProp);
		
		RDM_NOTIFICATIONS_COMMENTS = props.getProperty(_notificationsCommentsProp);
		if (RDM_NOTIFICATIONS_COMMENTS == null) throw new IllegalStateException(String.format(propErrMsg, _notificationsCommentsProp));
		
		RDM_WEBAPP_DATA_REDIRECT_URL = props.getProperty(_serverWebAppDataRedirectUrlProp);
		if (RDM_WEBAPP_DATA_REDIRECT_URL == null) throw new IllegalStateException(String.format(propErrMsg, _serverWebAppDataRedirectUrlProp));

		RDM_WEBAPP_DATA_REVISION_REDIRECT_URL = props.getProperty(_serverWebAppDataRevisionRedirectUrlProp);
		if (RDM_WEBAPP_DATA_REVISION_REDIRECT_URL == null) {
			// can be generated
			int index = RDM_WEBAPP_DATA_REDIRECT_URL.indexOf("#action=");
			if (index == -1) throw new IllegalStateException(String.format(propErrMsg, _serverWebAppDataRedirectUrlProp));
			
			RDM_WEBAPP_DATA_REVISION_REDIRECT_URL = RDM_WEBAPP_DATA_REDIRECT_URL.substring(0, index + "#action=".length())
				+ "com.ibm.rdm.web.pages.showArtifactHistory&artifactURI={artifactURI}&revision={revision}";
		}
		
		String redirect = props.getProperty(_serverWebAppRedirect);
		// Only "false" in any case disables redirects; a missing key or any other text keeps them
		// on.
		if ("false".equalsIgnoreCase(redirect)) RDM_WEBAPP_REDIRECT = false; else RDM_WEBAPP_REDIRECT = true;
		
		String privateHeader = props.getProperty(_serverAutomaticPrivateHeader);
		// Opposite sense: only "true" in any case enables this flag, so a missing key means false;
		// the four flags after it follow the same rule.
		if (privateHeader != null && privateHeader.equalsIgnoreCase("true")) RDM_PRIVATE_HEADER = true; else RDM_PRIVATE_HEADER = false;
		
		String debugEnabled = props.getProperty(_serverDebugEnabled);
		if (debugEnabled != null && debugEnabled.equalsIgnoreCase("true")) RDM_DEBUG_ENABLED = true; else RDM_DEBUG_ENABLED = false;
		
		String reqproMigIntoExistRRCProjEnabled = props.getProperty(_reqproMigrationIntoExistingProjEnabled);
		if (reqproMigIntoExistRRCProjEnabled != null && reqproMigIntoExistRRCProjEnabled.equalsIgnoreCase("true")) RDM_REQPRO_MIG_INTO_EXISTING_PROJ_ENABLED = true; else RDM_REQPRO_MIG_INTO_EXISTING_PROJ_ENABLED = false;
		
		String reqproMigIgnoreDocTypesEnabled = props.getProperty(_reqproMigrationIgnoreDocTypesEnabled);
		if (reqproMigIgnoreDocTypesEnabled != null && reqproMigIgnoreDocTypesEnabled.equalsIgnoreCase("true")) RDM_REQPRO_MIG_IGNORE_DOCTYPES_ENABLED = true; else RDM_REQPRO_MIG_IGNORE_DOCTYPES_ENABLED = false;

		String propsDisabled = props.getProperty(_serverPropertiesDisabled);
		if (propsDisabled != null && propsDisabled.equalsIgnoreCase("true")) RDM_PROPERTIES_DISABLED = true; else RDM_PROPERTIES_DISABLED = false;
		
		String debugDisableValidation = props.getProperty(_serverDebugDisableValidation);
		if (debugDisableValidation != null && debugDisableValidation.equalsIgnoreCase("true")) RDM_DEBUG_DISABLE_VALIDATION = true; else RDM_DEBUG_DISABLE_VALIDATION = false;
		
		// Each of the picker and creation keys below is required and stored as the raw string.
		RDM_WEBAPP_REQ_PICKER_URL = props.getProperty(_serverWebAppReqPickerUrlProp);
		if (RDM_WEBAPP_REQ_PICKER_URL == null)throw new IllegalStateException(String.format(propErrMsg, _serverWebAppReqPickerUrlProp));
		
		RDM_WEBAPP_REQ_PICKER_WIDTH = props.getProperty(_serverWebAppReqPickerWidthProp);
		if (RDM_WEBAPP_REQ_PICKER_WIDTH == null)throw new IllegalStateException(String.format(propErrMsg, _serverWebAppReqPickerWidthProp));
		
		RDM_WEBAPP_REQ_PICKER_HEIGHT = props.getProperty(_serverWebAppReqPickerHeightProp);
		if (RDM_WEBAPP_REQ_PICKER_HEIGHT == null)throw new IllegalStateException(String.format(propErrMsg, _serverWebAppReqPickerHeightProp));
		
	
		RDM_WEBAPP_REQ_CREATION_URL = props.getProperty(_serverWebAppReqCreationUrlProp);
		if (RDM_WEBAPP_REQ_CREATION_URL == null)throw new IllegalStateException(String.format(propErrMsg, _serverWebAppReqCreationUrlProp));
		
		RDM_WEBAPP_REQ_CREATION_WIDTH = props.getProperty(_serverWebAppReqCreationUrlWidthProp);
		if (RDM_WEBAPP_REQ_CREATION_WIDTH == null)throw new IllegalStateException(String.format(propErrMsg, _serverWebAppReqCreationUrlWidthProp));
		
		RDM_WEBAPP_REQ_CREATION_HEIGHT = props.getProperty(_serverWebAppReqCreationUrlHeightProp);
		if (RDM_WEBAPP_REQ_CREATION_HEIGHT == null)throw new IllegalStateException(String.format(propErrMsg, _serverWebAppReqCreationUrlHeightProp));

		RDM_WEBAPP_COL_CREATION_URL = props.getProperty(_serverWebAppColCreationUrlProp);
		if (RDM_WEBAPP_COL_CREATION_URL == null)throw new IllegalStateException(String.format(propErrMsg, _serverWebAppColCreationUrlProp));
		
		RDM_WEBAPP_COL_CREATION_WIDTH = props.getProperty(_serverWebAppColCreationUrlWidthProp);
		if (RDM_WEBAPP_COL_CREATION_WIDTH == null)throw new IllegalStateException(String.format(propErrMsg, _serverWebAppColCreationUrlWidthProp));
		
		RDM_WEBAPP_COL_CREATION_HEIGHT = props.getProperty(_serverWebAppColCreationUrlHeightProp);
		if (RDM_WEBAPP_COL_CREATION_HEIGHT == null)throw new IllegalStateException(String.format(propErrMsg, _serverWebAppColCreationUrlHeightProp));

		
		RDM_WEBAPP_COLLECTION_PICKER_URL = props.getProperty(_serverWebAppCollectionPickerUrlProp);
		if (RDM_WEBAPP_COLLECTION_PICKER_URL == null)throw new IllegalStateException(String.format(propErrMsg, _serverWebAppCollectionPickerUrlProp));
		
		RDM_REQUIREMENT_FACTORY_URL = props.getProperty(_serverRequirementFactoryProp);
		if (RDM_REQUIREMENT_FACTORY_URL == null)throw new IllegalStateException(String.format(propErrMsg, _serverRequirementFactoryProp));
		
		RDM_WEBAPP_COLLECTION_PICKER_HEIGHT = props.getProperty(_serverWebAppCollectionPickerHeightProp);
		if (RDM_WEBAPP_COLLECTION_PICKER_HEIGHT == null)throw new IllegalStateException(String.format(propErrMsg, _serverWebAppCollectionPickerHeightProp));
		
		RDM_WEBAPP_COLLECTION_PICKER_WIDTH =props.getProperty(_serverWebAppCollectionPickerWidthProp);
		if (RDM_WEBAPP_COLLECTION_PICKER_WIDTH == null)throw new IllegalStateException(String.format(propErrMsg, _serverWebAppCollectionPickerWidthProp));
		
		
		// Default "true": only "false" in any case stops synchronizing, so "no" still leaves it
		// on.
		String synchronising =props.getProperty(_synchronizing,"true");
		if(synchronising.equalsIgnoreCase("false"))
			SYNCHRONIZING = false;
		else
			SYNCHRONIZING  = true;
		
		// Default "false": any other text, such as "no", turns import mode on.
		String isRDMImportMode =props.getProperty(_rdmImportMode,"false");
		if(isRDMImportMode.equalsIgnoreCase("false"))
			IS_RDM_IMPORT_MODE = false;
		else
			IS_RDM_IMPORT_MODE  = true;
		
		//parse the permitted roles, if exist
		String permittedRoles =props.getProperty(_permittedRolesForArtifactDelete);
		// A blank or missing value leaves the previous roles in place; a present one is stored
		// trimmed, for example " admin,author " becomes "admin,author".
		if(permittedRoles!=null && permittedRoles.trim().length()>0)
			RDM_PERMITTED_ROLES_FOR_ARTIFACT_DELETE = permittedRoles.trim();
		
		// Required; kept as text and parsed only by its getter.
		SYNC_MAXIMUM_NUMBER_OF_SYNCHRONISATION_THREADS=props.getProperty(_maximumNumberOfSynchronisationThreads);
		if(SYNC_MAXIMUM_NUMBER_OF_SYNCHRONISATION_THREADS == null)throw new IllegalStateException(String.format(propErrMsg, _maximumNumberOfSynchronisationThreads));
		
		// Defaults to "-1", which getPollingDuration maps to 30 seconds.
		SYNC_POLLING_DURATION=props.getProperty(_pollingDuration,"-1");
		if(SYNC_POLLING_DURATION == null)throw new IllegalStateException(String.format(propErrMsg, _pollingDuration));
		
		// Defaults to "0" when absent. getTotalQuantityOfTransactionLogs parses it at call time.
		// A missing property keeps the current value, initially 60 seconds and false.
		SYNC_RQ_QUERY_DELAY = Integer.parseInt(props.getProperty(_rqSyncQueryDelay, Integer.toString(SYNC_RQ_QUERY_DELAY)).trim());
		// Boolean.valueOf after trimming: only "true" in any case gives true.
		SYNC_USE_REQWEB_TLOG_PROJECT_LIST = Boolean.valueOf(props.getProperty(_useReqWebTLogProjectList, Boolean.toString(SYNC_USE_REQWEB_TLOG_PROJECT_LIST)).trim());
		
		SYNC_TOTAL_QUANTITY_OF_TRANSACTION_LOGS=props.getProperty(_totalQuantityOfTLogs,"0");
		if(SYNC_TOTAL_QUANTITY_OF_TRANSACTION_LOGS == null)throw new IllegalStateException(String.format(propErrMsg, _totalQuantityOfTLogs));

		String affinityValue = props.getProperty(_cacheAffinity);
		// No key gives LOCAL_ONLY; a non-numeric value throws NumberFormatException from
		// determineAffinity and stops the load.
		RDM_CACHE_AFFINITY = determineAffinity(affinityValue);
		
		// Every key starting with the prefix maps one cache type: a key ending in ".FooCache" with
		// value 2 stores REMOTE_ONLY under "FooCache", which getCacheAffinity matches against a
		// class's simple name.
		for (Map.Entry<Object,Object> entry : props.entrySet()) {
			if (((String)entry.getKey()).startsWith(_cacheAffinitiesPrefix)) {
				CacheAffinity cacheAffinity = determineAffinity((String)entry.getValue());
				CACHE_TYPE_AFFINITIES.put(((String)entry.getKey()).replace(_cacheAffinitiesPrefix,""), cacheAffinity);
			}
		}
		
		String memcachedValue = props.getProperty(_memcachedServers); //$NON-NLS-1$
		// Tokens are appended in order; empty tokens between commas are skipped by
		// StringTokenizer.
		if (memcachedValue != null) {
		    StringTokenizer st = new StringTokenizer(memcachedValue, ","); //$NON-NLS-1$
			while (st.hasMoreTokens()) {
				String server = st.nextToken();
				RDM_MEMCACHED_SERVERS.add(server); 
			}
		}
		
		String tagCountInterval = props.getProperty(_serverTagCountUpdateInterval);
		// A missing key keeps the current interval, initially 0; an unparsable one falls back to
		// 300000 ms. The three intervals below work the same way.
		if (tagCountInterval != null) {
			try {
				Long interval = Long.valueOf(tagCountInterval); 
				RDM_TAG_COUNT_UPDATE_INTERVAL = interval;
			} catch (NumberFormatException e) {
				//if an error default to the hardcoded default
				RDM_TAG_COUNT_UPDATE_INTERVAL = 5*60*1000L; //5min
			}
		}
		
		String recentCommentsInterval = props.getProperty(_serverRecentCommentsUpdateInterval);
		if (recentCommentsInterval != null) {
			try {
				Long interval = Long.valueOf(recentCommentsInterval); 
				RDM_RECENT_COMMENTS_UPDATE_INTERVAL = interval;
			} catch (NumberFormatException e) {
				//if an error default to the hardcoded default
				RDM_RECENT_COMMENTS_UPDATE_INTERVAL = 5*60*1000L; //5min
			}
		}
		
		String recentArtifactsInterval = props.getProperty(_serverRecentArtifactsUpdateInterval);
		if (recentArtifactsInterval != null) {
			try {
				Long interval = Long.valueOf(recentArtifactsInterval); 
				RDM_RECENT_ARTIFACTS_UPDATE_INTERVAL = interval;
			} catch (NumberFormatException e) {
				//if an error default to the hardcoded default
				RDM_RECENT_ARTIFACTS_UPDATE_INTERVAL = 5*60*1000L; //5min
			}
		}
		
		String recentRequirementsInterval = props.getProperty(_serverRecentRequirementsUpdateInterval);
		if (recentRequirementsInterval != null) {
			try {
				Long interval = Long.valueOf(recentRequirementsInterval); 
				RDM_RECENT_REQUIREMENTS_UPDATE_INTERVAL = interval;
			} catch (NumberFormatException e) {
				//if an error default to the hardcoded default
				RDM_RECENT_REQUIREMENTS_UPDATE_INTERVAL = 5*60*1000L; //5min
			}
		}
		
		String recentRequirementsQueryModifiedSinceDur = props.getProperty(_serverRecentRequirementsQueryModifiedSinceDuration);
		// The value is clamped to 1 through RDM_MAX_DAYS_FOR_RECENTLY_MODIFIED_SINCE_QUERY_DURATION
		// (90) days. For example, 120 becomes 90, 0 or -3 becomes 14, and "abc" becomes 14. A
		// missing key keeps the current value.
		if (recentRequirementsQueryModifiedSinceDur != null) {
			try {
				int modSinceDuration = Integer.valueOf(recentRequirementsQueryModifiedSinceDur); 
				if (modSinceDuration > 0) {
					if (modSinceDuration > RDM_MAX_DAYS_FOR_RECENTLY_MODIFIED_SINCE_QUERY_DURATION) {
						RDM_RECENT_REQUIREMENTS_QUERY_MODIFIED_SINCE_DURATION = RDM_MAX_DAYS_FOR_RECENTLY_MODIFIED_SINCE_QUERY_DURATION;
					} else {
						RDM_RECENT_REQUIREMENTS_QUERY_MODIFIED_SINCE_DURATION = modSinceDuration;
					}
				} else {
					RDM_RECENT_REQUIREMENTS_QUERY_MODIFIED_SINCE_DURATION = 14;
				}
			} catch (NumberFormatException e) {
				//if an error default to the hardcoded default
				RDM_RECENT_REQUIREMENTS_QUERY_MODIFIED_SINCE_DURATION = 14;
			}
		}
		
		String recentCommentsQueryModifiedSinceDur = props.getProperty(_serverRecentCommentsQueryModifiedSinceDuration);
		// The same clamp applies as for requirements: values above
		// RDM_MAX_DAYS_FOR_RECENTLY_MODIFIED_SINCE_QUERY_DURATION become that maximum, and
		// non-positive or unparsable values become 14.
		if (recentCommentsQueryModifiedSinceDur != null) {
			try {
				int modSinceDuration = Integer.valueOf(recentCommentsQueryModifiedSinceDur); 
				if (modSinceDuration > 0) {
					if (modSinceDuration > RDM_MAX_DAYS_FOR_RECENTLY_MODIFIED_SINCE_QUERY_DURATION) {
						RDM_RECENT_COMMENTS_QUERY_MODIFIED_SINCE_DURATION = RDM_MAX_DAYS_FOR_RECENTLY_MODIFIED_SINCE_QUERY_DURATION;
					} else {
						RDM_RECENT_COMMENTS_QUERY_MODIFIED_SINCE_DURATION = modSinceDuration;
					}
				} else {
					RDM_RECENT_COMMENTS_QUERY_MODIFIED_SINCE_DURATION = 14;
				}
			} catch (NumberFormatException e) {
				//if an error default to the hardcoded default
				RDM_RECENT_COMMENTS_QUERY_MODIFIED_SINCE_DURATION = 14;
			}
		}
		
		String notStoredReportsLifeTime = props.getProperty(_serverNotStoredReportsLifeTime);
		// Parsed as a long and narrowed with intValue; an unparsable value restores 43,200,000 ms.
		if (notStoredReportsLifeTime != null) {
			try {
				Long interval = Long.valueOf(notStoredReportsLifeTime); 
				RDM_NOT_STORED_REPORTS_LIFE_TIME = interval.intValue();
			} catch (NumberFormatException e) {
				//if an error default to the hardcoded default
				RDM_NOT_STORED_REPORTS_LIFE_TIME = 12*60*60*1000; //12 hours
			}
		}

		String reportsCleanupInterval = props.getProperty(_serverReportsCleanupInterval);
		// A missing key keeps the current value; an unparsable one restores 12 hours.
		if (reportsCleanupInterval != null) {
			try {
				Long interval = Long.valueOf(reportsCleanupInterval); 
				RDM_REPORTS_CLEANUP_INTERVAL = interval;
			} catch (NumberFormatException e) {
				//if an error default to the hardcoded default
				RDM_REPORTS_CLEANUP_INTERVAL = 12 * 60 * 60 * 1000; //12 hours
			}
		}
		String reportsRRDGReportPageSize = props.getProperty(_serverRRDGReportsPageSize);
		// Page size and runner count keep their current values when missing and reset to 0 and 3
		// when unparsable.
		if (reportsRRDGReportPageSize != null) {
			try {
				Long interval = Long.valueOf(reportsRRDGReportPageSize); 
				RDM_RRDG_REPORTS_PAGE_SIZE = interval;
			} catch (NumberFormatException e) {
				//if an error default to the hardcoded default
				RDM_RRDG_REPORTS_PAGE_SIZE = 0; 
			}
		}
		
		String reportsRRDGReportRunners = props.getProperty(_serverRRDGReportsRunners);
		if (reportsRRDGReportRunners != null) {
			try {
				Long interval = Long.valueOf(reportsRRDGReportRunners); 
				RDM_RRDG_REPORTS_RUNNERS = interval;
			} catch (NumberFormatException e) {
				//if an error default to the hardcoded default
				RDM_RRDG_REPORTS_RUNNERS = 3; 
			}
		}
		
		String pdfFont = props.getProperty(_serverRRDGReportsPDFFont);
		// A missing font keeps the current name and logs it as the default.
		if (pdfFont != null) {
			RDM_PUBLISH_PDF_FONT = pdfFont;
		} else {

			String message = String.format("No value defined for property '%s'. Defaulting to %s.", _serverRRDGReportsPDFFont, RDM_PUBLISH_PDF_FONT);
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		}
		
		//cannot throw an IllegalStateException because this property is optional
		RDM_PUBLISH_PDF_TRUETYPE_FONT_DIRECTORY = props.getProperty(_serverRRDGReportsPDFTrueTypeFontDir);
		if (RDM_PUBLISH_PDF_TRUETYPE_FONT_DIRECTORY == null) {

			String message = String.format("No value defined for property '%s'. Defaulting to %d.", _serverRRDGReportsPDFTrueTypeFontDir, RDM_PUBLISH_PDF_TRUETYPE_FONT_DIRECTORY);
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		}
		
		String counterService = props.getProperty(_serverCounterService);
		// Boolean.valueOf turns any text other than "true" in any case into false.
		if (counterService != null) {
			try {
				RDM_COUNTER_SERVICE = Boolean.valueOf(counterService); 
			} catch (NumberFormatException e) {
				//if an error default to the hardcoded default
				RDM_COUNTER_SERVICE = false; 
			}
		}
		
		String cacheTolerance = props.getProperty(_serverCacheTolerance);
		// An unparsable tolerance resets to 0, unlike max items and expiration below, which keep
		// their current values.
		if (cacheTolerance != null) {
			try {
				Integer interval = Integer.valueOf(cacheTolerance); 
				RDM_CACHE_TOLERANCE = interval;
			} catch (NumberFormatException e) {
				//if an error default to the hardcoded default
				RDM_CACHE_TOLERANCE = 0; 
			}
		}
		
		String maxItems = props.getProperty(_serverCacheMaxItems);
		if (maxItems != null) {
			try {
				RDM_CACHE_MAXITEMS = Integer.valueOf(maxItems); 
			} catch (NumberFormatException e) {
				// if an error default to the hardcoded default
			}
		}
		
		String cacheExpiration = props.getProperty(_serverCacheExpiration);
		if (cacheExpiration != null) {
			try {
				RDM_CACHE_EXPIRATION = Long.valueOf(cacheExpiration); 
			} catch (NumberFormatException e) {
				// if an error default to the hardcoded default
			}
		}
		// Required; its absence stops the load after every earlier field has already been
		// replaced.
		RDM_INFOCENTER_ROOT = props.getProperty(_serverInfocenterRootProp);
		if (RDM_INFOCENTER_ROOT == null)
			throw new IllegalStateException(String.format(propErrMsg,_serverInfocenterRootProp));
		
		String connectionTimeout = props.getProperty(_serverConnectionTimeout);
		// Connection limits keep their current values when missing or unparsable.
		if (connectionTimeout != null) {
			try {
				RDM_CONNECTION_TIMEOUT = Long.valueOf(connectionTimeout); 
			} catch (NumberFormatException e) {
				// if an error default to the hardcoded default
			}
		}
		
		String maxConnection = props.getProperty(_serverMaxConnection);
		if (maxConnection != null) {
			try {
				RDM_MAX_CONNECTION = Integer.valueOf(maxConnection); 
			} catch (NumberFormatException e) {
				// if an error default to the hardcoded default
			}
		}
		
		String maxRouteConnection = props.getProperty(_serverMaxRouteConnection);
		if (maxRouteConnection != null) {
			try {
				RDM_MAX_ROUTE_CONNECTION = Integer.valueOf(maxRouteConnection); 
			} catch (NumberFormatException e) {
				// if an error default to the hardcoded default
			}
		}
		
		RDM_CONTEXT_ROOT_REDIRECT_URL = props.getProperty(_serverContextRootRedirectUrl);
		// Optional: a missing redirect is logged and the field becomes null.
		if (RDM_CONTEXT_ROOT_REDIRECT_URL == null) {
			String message = "No Redirect URL has been defined for context root requests (i.e. /rdm)."
				+ "To specify a redirect URL, define the property " + _serverContextRootRedirectUrl + " in " + _propFileName + ".";
			
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;

		}
		
		String maxAsyncTasksProp = props.getProperty(_maxAsyncTaskThreads);

		if(maxAsyncTasksProp == null) {
			String message = String.format("No value defined for property '%s'. Defaulting to %d.", _maxAsyncTaskThreads, RDM_MAX_ASYNC_TASK_THREADS); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
		
		}else{
			RDM_MAX_ASYNC_TASK_THREADS = Integer.parseInt(maxAsyncTasksProp);
		}
		
		String interactionsLoggingEnabled = props.getProperty(_interactionsLoggingEnabled);
		// A missing key keeps the current flag and logs it as the default.
		if(interactionsLoggingEnabled == null) {
			logPropertyNotSetAndDisplayDefault(_interactionsLoggingEnabled, String.valueOf(INTERACTIONS_LOGGING_ENABLED));
		}else{
			INTERACTIONS_LOGGING_ENABLED = Boolean.parseBoolean(interactionsLoggingEnabled.trim());
		}
		
		
        String jfsInteractionsLoggingRequestContentEnabled = props.getProperty(_interactionsLoggingRequestContentEnabled);

        String jfsInteractionsLoggingResponseContentEnabled = props.getProperty(_interactionsLoggingResponseContentEnabled);
        
        String jfsInteractionsValidateRequestContentEnabled = props.getProperty(_interactionsValidationRequestContentEnabled);
        
        String jfsInteractionsValidateResponseContentEnabled = props.getProperty(_interactionsValidationResponseContentEnabled);
		
		// The listener switch is set from the static flag on every load, while the four content
		// flags below change only when their keys are present.
		jtsInteractConfig.setListenerEnabled(INTERACTIONS_LOGGING_ENABLED);
		
		// When a key is missing the log names false as the default, but the existing value in
		// jtsInteractConfig is left unchanged.
		if (jfsInteractionsLoggingRequestContentEnabled == null) {
			logPropertyNotSetAndDisplayDefault(_interactionsLoggingRequestContentEnabled, String.valueOf(false)); 
		}else{
			jtsInteractConfig.setListenerRequestContentLoggingEnabled(Boolean.parseBoolean(jfsInteractionsLoggingRequestContentEnabled.trim()));
		} 
		
		if (jfsInteractionsLoggingResponseContentEnabled == null) {
			logPropertyNotSetAndDisplayDefault(_interactionsLoggingResponseContentEnabled, String.valueOf(false)); 
		}else{
			jtsInteractConfig.setListenerResponseContentLoggingEnabled(Boolean.parseBoolean(jfsInteractionsLoggingResponseContentEnabled.trim()));
		} 
		
		if (jfsInteractionsValidateRequestContentEnabled == null) {
			logPropertyNotSetAndDisplayDefault(_interactionsValidationRequestContentEnabled, String.valueOf(false)); 
		}else{
			jtsInteractConfig.setListenerRequestValidationEnabled(Boolean.parseBoolean(jfsInteractionsValidateRequestContentEnabled.trim()));
		} 
		
		if (jfsInteractionsValidateResponseContentEnabled == null) {
			logPropertyNotSetAndDisplayDefault(_interactionsValidationResponseContentEnabled, String.valueOf(false)); 
		}else{
			jtsInteractConfig.setListenerResponseValidationEnabled(Boolean.parseBoolean(jfsInteractionsValidateResponseContentEnabled.trim()));
		} 
		
		
        String indexerPollingIntervalProp = props.getProperty(_indexerPollingInterval);
        // Missing indexer settings keep the current values and are logged; present ones go through
        // parseInt with no fallback.
        if (indexerPollingIntervalProp == null) {
        	
			String message = String.format("No value defined for property '%s'. Defaulting to %d.", _indexerPollingInterval, RDM_INDEXER_POLLING_INTERVAL); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		} else {
			RDM_INDEXER_POLLING_INTERVAL = Integer.parseInt(indexerPollingIntervalProp);
		}

        String indexerPollingTimeoutProp = props.getProperty(_indexerPollingTimeout);
        if (indexerPollingTimeoutProp == null) {
        	
			String message = String.format("No value defined for property '%s'. Defaulting to %d.", _indexerPollingTimeout, RDM_INDEXER_POLLING_TIMEOUT); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		} else {
			RDM_INDEXER_POLLING_TIMEOUT = Integer.parseInt(indexerPollingTimeoutProp);
		}
        
        RDM_WEBAPP_PROJECT_URL = props.getProperty(_serverWebAppProjectUrlProp);		
		// Optional; a missing value leaves the field null and logs a warning.
		if (RDM_WEBAPP_PROJECT_URL == null) {
			
			String message = String.format("No value defined for property '%s'. Defaulting to \"\".", _serverWebAppProjectUrlProp); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		}
			
		String queryTimeoutProp = props.getProperty(_queryServerTimeout);
        // A missing key keeps the current timeout, initially -1; a present one has to parse as a
        // long or loading stops.
        if (queryTimeoutProp == null) {
        	
			String message = String.format("No value defined for property '%s'. Defaulting to %d.", _queryServerTimeout, RDM_QUERY_SERVER_TIMEOUT); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		} else {
			Long timeout = Long.valueOf(queryTimeoutProp); 
			RDM_QUERY_SERVER_TIMEOUT = timeout;
		}
		
		String publishUseHarvesting = props.getProperty(_publishUseHarvester);
		// Each publish flag uses Boolean.parseBoolean, so "yes" or "1" gives false; a missing key
		// keeps the current value and logs it.
		if (publishUseHarvesting == null) {
			
			String message = String.format("No value defined for property '%s'. Defaulting to %b.", _publishUseHarvester, RDM_PUBLISH_USE_HARVESTER); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		} else {
			RDM_PUBLISH_USE_HARVESTER = Boolean.parseBoolean(publishUseHarvesting);
		}
		
		String publishUseOldPDFEngineOnPrint = props.getProperty(_publishUseOldPDFEngineOnPrint);
		if (publishUseOldPDFEngineOnPrint == null) {
			
			String message = String.format("No value defined for property '%s'. Defaulting to %b.", _publishUseOldPDFEngineOnPrint, RDM_PUBLISH_PRINT_WITH_OLD_PDF_ENGINE); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		} else {
			RDM_PUBLISH_PRINT_WITH_OLD_PDF_ENGINE = Boolean.parseBoolean(publishUseOldPDFEngineOnPrint);
		}
		
		
		
		
		String publishUseOldPDFEngineAsDefault = props.getProperty(_publishUseOldPDFEngineAsDefault);
		if (publishUseOldPDFEngineAsDefault == null) {
			
			String message = String.format("No value defined for property '%s'. Defaulting to %b.", _publishUseOldPDFEngineAsDefault, RDM_PUBLISH_OLD_PDF_ENGINE_DEFAULT_VALUE); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		} else {
			RDM_PUBLISH_OLD_PDF_ENGINE_DEFAULT_VALUE = Boolean.parseBoolean(publishUseOldPDFEngineAsDefault);
		}
		
		
		String publishAutorefreshTOC = props.getProperty(_publishAutorefreshWordTOC);
		if (publishAutorefreshTOC == null) {
			
			String message = String.format("No value defined for property '%s'. Defaulting to %b.", _publishAutorefreshWordTOC, RDM_PUBLISH_AUTOREFRESH_WORD_TOC); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		} else {
			RDM_PUBLISH_AUTOREFRESH_WORD_TOC = Boolean.parseBoolean(publishAutorefreshTOC);
		}
		
		String publishOldPDFNumberedHeadings = props.getProperty(_publishOldPDFEngineNumberedHeading);
		if (publishOldPDFNumberedHeadings == null) {
			
			String message = String.format("No value defined for property '%s'. Defaulting to %b.", _publishOldPDFEngineNumberedHeading, RDM_PUBLISH_OLD_PDF_NUMBERED_HEADINGS); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		} else {
			RDM_PUBLISH_OLD_PDF_NUMBERED_HEADINGS = Boolean.parseBoolean(publishOldPDFNumberedHeadings);
		}
		
		String tagCountsEnabled = props.getProperty(_tagCountsEnabled);
		// These two booleans update the static fields, but getRDMTagCountEnabled and
		// getRDMReviewCommentOnVoteEnabled read RMWEB_CONFIGURATION, which reset fills from the
		// enum defaults.
		if (tagCountsEnabled == null) {
			
			String message = String.format("No value defined for property '%s'. Defaulting to %b.", _tagCountsEnabled, RM_TAG_COUNTS_ENABLED); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		} else {
			RM_TAG_COUNTS_ENABLED = Boolean.parseBoolean(tagCountsEnabled);
		}
		
		String reviewCommentOnVoteEnabled = props.getProperty(_reviewCommentsOnVoteEnabled);
		if (reviewCommentOnVoteEnabled == null) {
			
			String message = String.format("No value defined for property '%s'. Defaulting to %b.", _reviewCommentsOnVoteEnabled, RM_COMMENT_ON_VOTE_ENABLED); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		} else {
			RM_COMMENT_ON_VOTE_ENABLED = Boolean.parseBoolean(reviewCommentOnVoteEnabled);
		}
		
		
		String acceptEmptyReferer = props.getProperty(_impexpAcceptEmptyReferer);
		if (acceptEmptyReferer == null) {
			
			String message = String.format("No value defined for property '%s'. Defaulting to %b.", _impexpAcceptEmptyReferer, RDM_IMPEXP_ACCEPT_EMPTY_REFERER); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		} else {
			RDM_IMPEXP_ACCEPT_EMPTY_REFERER = Boolean.parseBoolean(acceptEmptyReferer);
		}
		
		// web ui config
		RmWebProperty.reset();
		 
		
		String externalIntegration = props.getProperty(RmWebProperty.EXTERNAL_INTEGRATION.getPropertyName());
		// File values replace the defaults only for keys that are present; a missing key is logged
		// with the enum default.
		if (externalIntegration == null) {
			
			String message = String.format("No value defined for property '%s'. Defaulting to %s.", RmWebProperty.EXTERNAL_INTEGRATION.getPropertyName(), RmWebProperty.EXTERNAL_INTEGRATION.getDefaultValue()); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		} else {
			RMWEB_CONFIGURATION.put(RmWebProperty.EXTERNAL_INTEGRATION.getPropertyName(), externalIntegration);
		}
		
		String enableOSLCV2Consumption = props.getProperty(RmWebProperty.ENABLE_OSLCV2_CONSUMPTION.getPropertyName());
		if (enableOSLCV2Consumption == null) {
			
			String message = String.format("No value defined for property '%s'. Defaulting to %s.", RmWebProperty.ENABLE_OSLCV2_CONSUMPTION.getPropertyName(), RmWebProperty.ENABLE_OSLCV2_CONSUMPTION.getDefaultValue()); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
		} else {
			RMWEB_CONFIGURATION.put(RmWebProperty.ENABLE_OSLCV2_CONSUMPTION.getPropertyName(), enableOSLCV2Consumption);
		}

		
		// parseBoolean on the merged value, so the check uses the file value when present and
		// "false" otherwise; all four related keys are then required and copied into the map.
		if (Boolean.parseBoolean(RMWEB_CONFIGURATION.get(RmWebProperty.EXTERNAL_INTEGRATION.getPropertyName()))) {
			// all of these properties are will be passed to UI if EXTERNAL_INTEGRATION is true, throw ISE if any of them are missing
			
			String externalIntegrationServiceLocation = props.getProperty(RmWebProperty.EXTERNAL_INTEGRATION_SERVICE_LOCATION.getPropertyName());
			String externalIntegrationImageLocation = props.getProperty(RmWebProperty.EXTERNAL_INTEGRATION_IMAGE_LOCATION.getPropertyName());
			String externalIntegrationIframeHeight = props.getProperty(RmWebProperty.EXTERNAL_INTEGRATION_IFRAME_HEIGHT.getPropertyName());
			String externalIntegrationIframeWidth = props.getProperty(RmWebProperty.EXTERNAL_INTEGRATION_IFRAME_WIDTH.getPropertyName());
			
			
			if (externalIntegrationServiceLocation == null)
				throw new IllegalStateException(String.format(propErrMsg, RmWebProperty.EXTERNAL_INTEGRATION_SERVICE_LOCATION.getPropertyName()));
			
			if (externalIntegrationImageLocation == null)
				throw new IllegalStateException(String.format(propErrMsg, RmWebProperty.EXTERNAL_INTEGRATION_IMAGE_LOCATION.getPropertyName()));

			if (externalIntegrationIframeHeight == null)
				throw new IllegalStateException(String.format(propErrMsg, RmWebProperty.EXTERNAL_INTEGRATION_IFRAME_HEIGHT.getPropertyName()));
				
			if (externalIntegrationIframeWidth == null)
				throw new IllegalStateException(String.format(propErrMsg, RmWebProperty.EXTERNAL_INTEGRATION_IFRAME_WIDTH.getPropertyName()));
			
			RMWEB_CONFIGURATION.put(RmWebProperty.EXTERNAL_INTEGRATION_SERVICE_LOCATION.getPropertyName(), externalIntegrationServiceLocation);
			RMWEB_CONFIGURATION.put(RmWebProperty.EXTERNAL_INTEGRATION_IMAGE_LOCATION.getPropertyName(), externalIntegrationImageLocation);
			RMWEB_CONFIGURATION.put(RmWebProperty.EXTERNAL_INTEGRATION_IFRAME_HEIGHT.getPropertyName(), externalIntegrationIframeHeight);
			RMWEB_CONFIGURATION.put(RmWebProperty.EXTERNAL_INTEGRATION_IFRAME_WIDTH.getPropertyName(), externalIntegrationIframeWidth);
			
		}
			
		String queryClientTimeoutProp = props.getProperty(_queryClientTimeout);
        // A present value sets both the static timeout behind getRDMClientQueryTimeout and the map
        // entry seen by the web UI; a missing one leaves both as they were, the map holding the
        // enum default.
        if (queryClientTimeoutProp == null) {
			
			String message = String.format("No value defined for property '%s'. Defaulting to %s.", _queryClientTimeout, RmWebProperty.DOORSRP_QUERY_CLIENT_TIMEOUT.getDefaultValue()); 
			logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
			
		} else {

			Long timeout = Long.valueOf(queryClientTimeoutProp); 
			RDM_QUERY_CLIENT_TIMEOUT = timeout;
			RMWEB_CONFIGURATION.put(RmWebProperty.DOORSRP_QUERY_CLIENT_TIMEOUT.getPropertyName(), queryClientTimeoutProp);
		}
        
		// Runs on every load, including reloads from refreshProperties, setHostName and
		// setPathName.
		postInitialisation();
	}
	
	/**
	 * Logs the shared warning text with the given default; it assigns nothing.
	 */
	private void logPropertyNotSetAndDisplayDefault(String propertyName, String defaultValue) {
		String message = String.format("No value defined for property '%s'. Defaulting to %s.", propertyName, defaultValue); 
		logger.warn("CRRRS4111W " + message); //$NON-NLS-1$;
	}
	
	/**
	 * Maps the configured number to an affinity: 0 gives null, 1 LOCAL_ONLY, 2 REMOTE_ONLY, and
	 * any other number or a null value LOCAL_ONLY, so "5" gives LOCAL_ONLY. Non-numeric text
	 * throws NumberFormatException from Integer.valueOf.
	 */
	private CacheAffinity determineAffinity(String affinityValue) {
		if ( affinityValue != null ) {
			int value = Integer.valueOf(affinityValue);
			switch (value)
			{
				case 0: return null;
				case 1: return CacheAffinity.LOCAL_ONLY;
				case 2: return CacheAffinity.REMOTE_ONLY;
			}
		}
		return CacheAffinity.LOCAL_ONLY;
	}
	
	/**
	 * Runs after the properties are in the static fields: friends config loading uses the JFS base
	 * URL and comes before loadOAuthConsumerProperties, then RRMType and ViewNs are initialised,
	 * ViewNs with the frontside URL, and the context root is computed last. Context info here
	 * comes from RRSAppInitializer, not from the instance field, and a friends config error throws
	 * IllegalStateException.
	 */
	public void postInitialisation() {
		// check and retrieve any OAuth server friendship
		initializeFriendsConfig(RRSAppInitializer.getAppStaticContextInfo(), JFS_SERVER_BASE_URL);
		//Now set the local OAuth consumer
		loadOAuthConsumerProperties();
		
		RRMType.initialise();
		ViewNs.initialise(getRDMFrontSideURL());
		
		// Computed last, so getRDMContextRoot returns null until the first load reaches this
		// point.
		RDM_CONTEXT_ROOT = initializeRDM_CONTEXT_ROOT();
	}
	
	/**
	 * Throws IllegalStateException with a bound message naming the absolute path of
	 * friendsconfig.rdf when the loader reports an error; a successful result is not kept here.
	 */
	private void initializeFriendsConfig(IAppStaticContextInfo staticContextInfo, String jfsBaseUrl) {
		OAuthConsumerPropertiesLoader.LoadResult loadResult = OAuthConsumerPropertiesLoader.getInstance().load(staticContextInfo, _friendsConfigFileName, jfsBaseUrl);
		if (loadResult.isErrorLoading()) {
			throw new IllegalStateException(ServerMessages.bind(ServerMessages.Startup_RRSAppInitializer_CouldNotStartServerFriendsConfigProblem, new File(_friendsConfigFileName).getAbsolutePath()));
		}
	}
	
	/**
	 * Initialiser method for the OAuth Provider - not called by default, but only when the {@link #getOAuthProviderProperties()} method if first called.
	 */
	protected void initOAuthProvider() {
		try {
			// getJFSServiceFor dereferences the jfsServices map, which is null when rootservices
			// could not be fetched; that NullPointerException is caught and logged, and provider
			// stays null so a later call retries.
			provider = new OAuthProviderProperties(getJFSServiceFor("jfs:oauthRequestTokenUrl"),
				getJFSServiceFor("jfs:oauthUserAuthorizationUrl"),getJFSServiceFor("jfs:oauthAccessTokenUrl"));
		} catch(NullPointerException npe) {
			logger.error("CRRRS4142E The JFS root services document is not available.");
		}
	}
	
	/**
	 * Returns String containing the uri for the specified JTS Service title
	 * @return
	 */
	public String getJFSServiceFor(String serviceTitle){
		// Keys are element names from the rootservices document, such as "jfs:storage"; an unknown
		// name returns null, and a failed fetch makes this throw NullPointerException.
		return getJFSServices().get(serviceTitle);
	}
	/**
	 * Returns Map of baseUrl's addressable by human friendly title 
	 * @return
	 */
	public Map<String,String> getJFSServices(){
		// The null check and init share the lock; the map is returned after the lock is released
		// and is null when the fetch did not return 200.
		synchronized (propertiesInitialisationLock) {
			if(jfsServices==null)
				init();	
		}
		return jfsServices;
	}

	/**
	 * Returns RDF serialized versions of the specified JTS Services
	 * @return
	 */
	public  List<String> getJFSServiceProperties(){
    	synchronized (propertiesInitialisationLock) {
			// The snippet list is built in the same pass as the service map, so it is null under
			// the same conditions.
			if(jfsRootServiceProperties==null)
				init();	
		}
		return jfsRootServiceProperties;		
	}
	public  List<String> getRRSServiceProperties(){
    	synchronized (propertiesInitialisationLock) {
			// This list is assigned before the remote fetch starts, so it is filled even when the
			// JFS server cannot be reached.
			if(rrsRootServiceProperties==null)
				init();	
		}
		return rrsRootServiceProperties;		
	}
	
	// rmWeb configuration for REST services
	public Map<String, String> getRmWebConfiguration(){
		// Returns the live shared map, so callers see later resets and setter changes.
		return RMWEB_CONFIGURATION;
	}
	/**
	 * Returns the base Storage Url 
	 * @return
	 */
	public String getJFSStorageUrl(){
		return getJFSServiceFor("jfs:storage")+"/";
	}
	
	/**
	 * Returns the base bulk operations url
	 * @return
	 */
	public String getJFSBulkOperationsUrl(){
		return getJFSServiceFor("jfs:bulkOperations")+"/";
	}
	
	/**
	 * Returns the url for performing text searches in JSF
	 * @return
	 */
	public String getJFSSearchUrl(){
		// Ends with "?q=" so the search text can follow directly.
		return getJFSServiceFor("jfs:search")+"?q="; 
	}
	
	/**
	 * Returns the url for performing text searches in JSF
	 * @return
	 */
	public String getJFSBaseSearchUrl(){
		return getJFSServiceFor("jfs:search"); 
	}
	
	/**
	 * Returns the url for performing historical text searches in JSF
	 * @return
	 */
	public String getJFSSearchHistoryUrl(){
		// Same search base with "?history.q=" appended instead.
		return getJFSServiceFor("jfs:search")+"?history.q="; 
	}
	
	public String getJFSBaseQueryUrl(){
		return getJFSServiceFor("jfs:query");	
	}
	
	/**
	 * Returns the url for performing queries in JFS
	 * @return
	 */
	public String getJFSQueryUrl(){
		// Appends "?query" with no value.
		return getJFSServiceFor("jfs:query") + "?query";		
	}
	
	public String getJFSQueryUrl(IInternalHttpServiceExecutionContext context, String baseline) {
		String queryUrl = null;
		if(baseline == null) {
			IConfig config = context.getService(IConfig.class);
			queryUrl = config.getJFSQueryUrl();
		} else {
			 queryUrl = Config.getInstance().getJFSHistoryUrl()+"&"+"baseline"+"="+baseline;
		}
		
		return queryUrl;
	}
	
	/**
	 * Returns the url for performing historical queries in JFS
	 * @return
	 */
	public String getJFSHistoryUrl(){
		// Appends "?history.query", which getJFSQueryUrl extends with a baseline parameter.
		return getJFSServiceFor("jfs:query") + "?history.query";		
	}
	
	/**
	 * Returns the url of the JFS changes service
	 * @return
	 */
	public String getJFSChangesUrl(){
		return getJFSServiceFor("jfs:changes"); 
	}
	
	/**
	 * Returns the url for indexing resources
	 * @return
	 */
	public String getJFSIndexingUrl() {
		return getJFSServiceFor("jfs:indexing");
	}

	public String getJFSRevisionsHistoryUrl() {
		return getJFSServiceFor("jfs:history");
	}

	/**
	 * Returns the url of the JFS project areas service
	 * @return
	 */
	public String getJFSProjectAreasUrl(){
		// Uses the jp06 prefix rather than jfs, matching the element name in rootservices.
		return getJFSServiceFor("jp06:projectAreas");
	}

	/**
	 * Returns the url of the JFS baselines service
	 * @return
	 */
	public String getJFSBaselinesUrl(){
		return getJFSServiceFor("jfs:baselines");
	}
	
	
	/**
	 * Returns the uri for performing Authorisation processing in JSF
	 * @return
	 */
	public String getAuthCheckUrl(){
		return getJFSServiceFor("jfs:jauthCheckAuthUrl");	
	}
	
	/**
	 * Returns the realm for the rdm app using oauth auth in JFS
	 * @return
	 */
	public String getJFSRealm(){
		return getJFSServiceFor("jfs:oauthRealmName");
	}
	
	/**
	 * Returns a uri for getting the repository version
	 * @return
	 */
	public String getRepositoryVersionUrl(){
		String repositoryVersionUrl = null;
		
		repositoryVersionUrl = RDM_FRONTSIDE_URL+"/"+RRCConstants.Service.Configurations.getName()+"/"+"repository-version";
		
		return repositoryVersionUrl;
	}
	
	public ReleaseInfo getReleaseInfo() {
		return CURRENT_RELEASE;
	}
	
	public ReleaseInfo getNextReleaseInfo() {
		return NEXT_RELEASE;
	}

	/**
	 * Get the name of this host
	 * @throws Exception
	 */
	public String getHostName() throws Exception {
		URL frontsideURL = new URL( getRDMFrontSideURL() );
		return frontsideURL.getHost();
	}

	/**
	 * Sets the new hostname to override the host name in the frontside URLs.<br>
	 * The frontside URL consists of the "protocol://hostname:port/context-path]" of the front end server. 
	 * 
	 * @param request
	 * @param hostName
	 * @throws Exception in case of an invalid URL
	 */
	public void setHostName( HttpRequest request, String hostName ) throws Exception {
		
		// Works on a fresh copy of the file rather than the static fields, so keys edited on disk
		// since the last load are kept when it is stored.
		Properties props = getAppContextConfigProps(_propFileName);
        boolean hostNameChanged = false;
        // Each present URL key is rebuilt with the new host; keys whose rebuilt URL equals the old
        // one do not count as changes.
        for (String hostNameProperty : hostNameProperties) {
        	String oldUrl = props.getProperty(hostNameProperty);
	    	if( oldUrl != null ) {
	            String newUrl = updatePropertyWithHostname(oldUrl,hostName,request);
	            if( ! oldUrl.equals(newUrl)) {
	            	props.setProperty(hostNameProperty, newUrl);
	                hostNameChanged = true;
	            }
	    	}
        }
    	// The file is written and reloaded only when at least one URL changed; reloading runs
    	// postInitialisation again with the new values.
    	if (hostNameChanged) {
            File propFile = getAppContextConfigFile(_propFileName);
            String comment = "Hostname updated";
            props.store(new FileOutputStream(propFile), comment);
            loadProperties();
        }
	}
	
	public String getPathName() throws Exception {
		URL frontsideURL = new URL( getRDMFrontSideURL() );
		return frontsideURL.getFile();
	}

	public void setPathName( HttpRequest request, String basePathName ) throws Exception {
		Properties props = getAppContextConfigProps(_propFileName);
		boolean pathNameChanged = false;

		//pick up the file (pathname) part of the frontside URL
		URL oldFrontsideURL = new URL( props.getProperty(ConfigImpl._serverFrontsideURLProp) );
		String prevBasePathName = oldFrontsideURL.getFile();
		
        for (String hostNameProperty : hostNameProperties) {
        	String oldUrl = props.getProperty(hostNameProperty);
	    	if( oldUrl != null ) {
	            String newUrl = updatePropertyWithPathname(oldUrl,prevBasePathName,basePathName,request);
	            if( ! oldUrl.equals(newUrl)) {
	            	props.setProperty(hostNameProperty, newUrl);
	                pathNameChanged = true;
	            }
	    	}
        }
    	// As with host changes, the file is stored and reloaded only when some URL changed.
    	if (pathNameChanged) {
            File propFile = getAppContextConfigFile(_propFileName);
            String comment = "Pathname updated";
            props.store(new FileOutputStream(propFile), comment);
            loadProperties();
        }
	}
	
	/*
	 * Performs configuration of the OAuthConsumerProperties for this application 
	 * using FriendsConfig and OAuthConsumerPropertiesLoader 
	 */
	public void loadOAuthConsumerProperties() {
		// Reads the current friends config and the JFS base URL and replaces the shared consumer
		// with the loader's result.
		FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
		OAuthConsumerPropertiesLoader.LoadResult loadResult = OAuthConsumerPropertiesLoader.getInstance().load(friendsConfig, JFS_SERVER_BASE_URL);
		consumer = loadResult.getConsumer();
	}
	
	/**
	 * Replaces the specified URL hostname (if it was different before) with the new hostname.<br>
	 * 
	 * @param serverBaseUrl the URL of the property
	 * @param hostname the new hostname
	 * @param request (HttpRequest)
	 * @return the updated property with the new hostname or the old property if the hostname was identical 
	 * @throws MalformedURLException if the URL is invalid in any way
	 */
	private String updatePropertyWithHostname( String serverBaseUrl, String hostname, HttpRequest request ) throws MalformedURLException {
		URL oldUrl = new URL(serverBaseUrl);
		// Take protocol/port from the request, but path-name from the previous URL.
		int port;
		String protocol;
		if( request == null ) {
			// getPort returns -1 when the URL has no explicit port, and the rebuilt URL then has
			// none either.
			port = oldUrl.getPort();
			protocol = oldUrl.getProtocol();
		} else {
			// With a request, protocol and port come from its URI, so a change from http to https
			// on the incoming request is carried into every rewritten key.
			String uri = RequestUtils.getRequestURI(request);
			URL currentUrl = new URL(uri);
			port = currentUrl.getPort();
			protocol = currentUrl.getProtocol();
		}
		URL newUrl = new URL( protocol, hostname, port, oldUrl.getFile() );
		String newUrlString = newUrl.toString();
		String ref = oldUrl.getRef();
		if( ref != null ) newUrlString += "#" + ref;
		return newUrlString;
	}
	
	/**
	 * Replaces the specified URL pathname with the new pathname.<br>
	 * 
	 * @param serverBaseUrl the URL of the property
	 * @param basePathName the new pathname
	 * @param request (HttpRequest)
	 * @return the updated property with the new pathname or the old property if the hostname was identical
	 * @throws MalformedURLException if the URL is invalid in any way
	 */
	private String updatePropertyWithPathname( String serverBaseUrl, String prevBasePathName, String newBasePathname, HttpRequest request ) throws MalformedURLException {
		URL oldUrl = new URL(serverBaseUrl);
		// Take hostname/port from the request, but path-name from the previous hostname URL.
		int port;
		String hostname;
		String protocol;
		if( request == null ) {
			port = oldUrl.getPort();
			hostname = oldUrl.getHost();
			protocol = oldUrl.getProtocol();
		} else {
			// With a request, host, port and protocol all come from its URI, so the call can move
			// keys to a new host as well as a new path.
			String uri = RequestUtils.getRequestURI(request);
			URL currentUrl = new URL(uri);
			port = currentUrl.getPort();
			hostname = currentUrl.getHost();
			protocol = currentUrl.getProtocol();
		}
		// replaceFirst treats the previous path as a regular expression and replaces only its
		// first match; for "/rm/web" with "/rm" and "/rdm" the file becomes "/rdm/web".
		URL newUrl = new URL( protocol, hostname, port, oldUrl.getFile().replaceFirst(prevBasePathName, newBasePathname) );
		String newUrlString = newUrl.toString();
		String ref = oldUrl.getRef();
		if( ref != null ) newUrlString += "#" + ref;
		return newUrlString;
	}
		
	//-------------------------
	// helpers
	//-------------------------
	
	//Initialises and populates _jfsServices, _jfsRootServiceProperties, rrsRootServiceProperties
	private void init(){
		// Needs serviceProvider from setProvider; with it unset this line throws before the try,
		// and the exception reaches the getter that triggered init.
		IHttpClientService httpClientService = this.serviceProvider.getService(IHttpClientService.class);
		HttpClientUtil httpClientUtil = new HttpClientUtil(null, null, httpClientService);
		
		HttpResponse jfsResponse = null;
		
		try{
			
			//Populate RRS service properties
			rrsRootServiceProperties = new ArrayList<String>();
			// Each RRS entry is an RDF XML fragment pointing at one of this server's own services
			// under the frontside URL, ending in a newline; eight are built in this fixed order.
			rrsRootServiceProperties.add(new StringBuilder().append("<fp:").append("processOperationDeclarations").append(" rdf:resource=\"")
					.append(getRDMFrontSideURL()).append("/").append(RRCConstants.Service.ProcessSecurity.getName()).append("/")
					.append(PROCESS_OPERATION_DECLARATIONS).append("\"/>\n").toString());
			rrsRootServiceProperties.add(new StringBuilder().append("<fp:").append("processOperationCategories").append("  rdf:resource=\"")
					.append(getRDMFrontSideURL()).append("/").append(RRCConstants.Service.ProcessSecurity.getName()).append("/")
					.append(PROCESS_OPERATION_CATEGORIES).append("\"/>\n").toString());
			
			rrsRootServiceProperties.add(new StringBuilder().append("<fp:").append("processProxy").append(" rdf:resource=\"")
					.append(getRDMFrontSideURL()).append("/").append(RRCConstants.Service.ProcessProxy.getName()).append("\"/>\n").toString());			
			rrsRootServiceProperties.add(new StringBuilder().append("<").append(XmlNamespaces.RRS30.getPrefix()).append(":").append("projectAreas")
					.append(" rdf:resource=\"").append(getRDMFrontSideURL()).append("/")
					.append(RRCConstants.Service.Projects.getName()).append("\"/>\n").toString());
			
			rrsRootServiceProperties.add(new StringBuilder().append("<").append(XmlNamespaces.JfsProcess10.getPrefix()).append(":").append("projectAreaInitService")
					.append("  rdf:resource=\"").append(getRDMFrontSideURL()).append("/")
					.append(RRCConstants.Service.ProjectAreaInitialize.getName()).append("/")
					.append(PROJECT_AREA_INITALIZATION).append("\"/>\n").toString());
			
			rrsRootServiceProperties.add(new StringBuilder().append("<").append(XmlNamespaces.Jfs.getPrefix()).append(":").append("setupWizardDescriptor")
					.append(" rdf:resource=\"").append(getRDMFrontSideURL()).append("/")
					.append(RRCConstants.Service.SetupWizardDescriptor.getName()).append("\"/>\n").toString());
			
			rrsRootServiceProperties.add(new StringBuilder().append("<").append(XmlNamespaces.JfsDiscovery.getPrefix()).append(":").append("registration")
					.append(" rdf:resource=\"").append(getRDMFrontSideURL()).append("/")
					.append(RRCConstants.Service.ConfigureRegistration.getName()).append("\"/>\n").toString());
			
			rrsRootServiceProperties.add(new StringBuilder().append("<").append(XmlNamespaces.RRS30.getPrefix()).append(":").append(RRMRequirements.glossaryTermsQuery.getLocalName())
					.append(" rdf:resource=\"").append(getRDMFrontSideURL()).append("/")
					.append(RRCConstants.Service.Glossary.getName()).append("/").append("termslookup")
					.append("\"/>\n").toString());
			
			//Populate JFS service properties
			jfsResponse = httpClientUtil.getResource(getJFSServerURL()+"/rootservices");
			// A null response is logged and then skipped by the status check below, leaving the
			// JFS caches null.
			if (jfsResponse == null) {
				logger.error("No response returned when contacting JTS server at " + getJFSServerURL()+"/rootservices");
			}
			
			// Only a 200 response replaces the caches, so a failed or non-200 fetch leaves
			// jfsServices null and the next getter call fetches again.
			if(jfsResponse != null && HttpStatus.SC_OK == jfsResponse.getStatusLine().getStatusCode()){
				//Reset - once successfully loaded
				jfsServices = new HashMap<String,String>();
				jfsRootServiceProperties = new ArrayList<String>();
						
				InputStream inputStream = jfsResponse.getEntity().getContent();
					
				//Initialize the DOM document for the rootServices XML
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				// harden xml processor against XXE
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				// These features turn off external entity expansion and enable secure processing;
				// a parser that rejects a feature throws, and the outer catch prints it.
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
				Document xmlDoc = docFactory.newDocumentBuilder().parse(inputStream);
					
				//loop through each of the jfs services urls
				NodeList entries = XPathParser.findNodes("//Description/*", xmlDoc);
				// Each child of a Description element is one service; its name is the element's
				// qualified name, such as "jfs:storage".
				for (int i = 0; i < entries.getLength(); i++) {
					Node node = entries.item(i);
					String name = node.getNodeName();
					String value = node.getTextContent();
					// Elements with no text carry the URL in the rdf:resource attribute instead.
					if (value.length() == 0) {
						value = ((Element)node).getAttribute("rdf:resource");
					}
					if (value.startsWith("\"")&&!value.endsWith("\""))// trim any leading double quotes for OAuth url"s
					   value = value.substring(1,value.length());
					// A repeated element name overwrites the earlier URL in the map, but each
					// occurrence still adds its own XML snippet below.
					jfsServices.put(name, value);
					
					//Now set the XML properties (once each)				
					Element el = (Element)node;
			  		StringBuffer buf = new StringBuffer();
					String nodeName = el.getNodeName();
					
					// Only these four prefixes are copied into the snippet list; other services
					// are kept in the map only.
					if(nodeName.startsWith("jd:") || nodeName.startsWith("jfs:") || nodeName.startsWith("jp06:") || nodeName.startsWith("jdb:")){

						// A few entries are rewritten to point at this server: oauthDomain becomes
						// the frontside URL followed by the original domain, viewletWebUIRoot and
						// homeMenu point at frontside paths, and projectAreas is routed through
						// the process proxy with the original URL in the uri parameter.
						if(nodeName.equals("jfs:oauthRealmName"))
							buf.append("<"+el.getNodeName()+">").append(el.getTextContent()).append("</"+el.getNodeName()+">");
						else if(nodeName.equals("jfs:oauthDomain"))
							buf.append("<"+el.getNodeName()+">").append(getRDMFrontSideURL()+", "+el.getTextContent()).append("</"+el.getNodeName()+">");
						else if(nodeName.equals("jd:viewletWebUIRoot"))
							buf.append("<"+el.getNodeName()).append(" rdf:resource=\"").append(getRDMFrontSideURL()).append("\"/>\n");
						else if(nodeName.equals("jdb:homeMenu"))
							buf.append("<"+el.getNodeName()).append(" rdf:resource=\"").append(getRDMFrontSideURL()).append("/")
							.append(RRCConstants.Service.HomeMenu.getName()).append("\"/>\n");
						else if(nodeName.equals("jp06:projectAreas")){
							// Reads the URL just put into jfsServices for this same element.
							buf.append("<"+el.getNodeName()).append(" rdf:resource=\"").append(getRDMFrontSideURL()).append("/")
							.append(RRCConstants.Service.ProcessProxy.getName()).append("?").append("uri=").append(jfsServices.get("jp06:projectAreas"))
							.append("\"/>\n");
						}
						else{//All the rest
							String r = el.getAttribute("rdf:resource");
							if(r != null)
								buf.append("<"+el.getNodeName()).append(" rdf:resource=\"").append(r).append("\"/>\n");
						}
						jfsRootServiceProperties.add(buf.toString());
					}
				}
				
				//finally add the widget catalog
				StringBuffer buf = new StringBuffer();
				// Appended after the loop, so the widget catalog entry is the last snippet of
				// every successful load.
				buf.append("<ju:widgetCatalog").append(" rdf:resource=\""+getRDMFrontSideURL()+"/WidgetCatalog"+"\"/>\n");
				jfsRootServiceProperties.add(buf.toString());
				
			}

			}catch(Exception e){
			// Any parse or I/O error is printed and swallowed; caches already assigned in this
			// pass remain, possibly only partly filled.
			e.printStackTrace();
		}finally{
			try {
				// Runs whether or not the fetch succeeded, including with a null response.
				httpClientUtil.finalizeResponse(jfsResponse);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	public CacheAffinity getRDMCacheAffinity()
	{
		return RDM_CACHE_AFFINITY;
	}
	
	public CacheAffinity getCacheAffinity(Class<?> cacheType)
	{
		// Looks up by simple class name, so two cache classes with the same simple name in
		// different packages share one entry; unconfigured types give null.
		return CACHE_TYPE_AFFINITIES.get(cacheType.getSimpleName());
	}
	
	public List<String> getRDMMemcachedServers()
	{
		// Returns the live static list that loadProperties appends to and the memcached fronting
		// property clears and refills.
		return RDM_MEMCACHED_SERVERS;
	}
	
	public int getRDMCacheTolerance()
	{
		return RDM_CACHE_TOLERANCE;
	}

	public int getRDMCacheMaxItems()
	{
		return RDM_CACHE_MAXITEMS;
	}

	public long getRDMCacheExpiration()
	{
		return RDM_CACHE_EXPIRATION;
	}
	
	public long getRDMConnectionTimeout() {
		return RDM_CONNECTION_TIMEOUT;
	}
	
	public int getRDMMaxConnection() {
		return RDM_MAX_CONNECTION;
	}
	
	public int getRDMMaxRouteConnection() {
		return RDM_MAX_ROUTE_CONNECTION;
	}

	public int getRDMMultiFetchDescribeSize(){
		return RDM_MULTIFETCH_DESCRIBE_SIZE;
	}
	public int getMaxAsyncTaskThreads(){
		return RDM_MAX_ASYNC_TASK_THREADS;
	}
	
	public boolean isInteractionsLoggingEnabled(){
		return INTERACTIONS_LOGGING_ENABLED;
	}
	

	
	public boolean usePublishHarvester(){
		return RDM_PUBLISH_USE_HARVESTER;
	}
	
	public boolean acceptsEmptyReferer(){
		return RDM_IMPEXP_ACCEPT_EMPTY_REFERER;
	}

	public String getPublishPDFFont() {
		return RDM_PUBLISH_PDF_FONT;
	}
	
	public String getPublishPDFTrueTypeFontDir() {
		return RDM_PUBLISH_PDF_TRUETYPE_FONT_DIRECTORY;
	}
	
	public boolean useOldPDFEngineOnPrint() {
		return RDM_PUBLISH_PRINT_WITH_OLD_PDF_ENGINE;
	}
	
	public boolean useOldPDFEngineAsDefault() {
		return RDM_PUBLISH_OLD_PDF_ENGINE_DEFAULT_VALUE;
	}
	
	public String useAutorefreshWordTOC() {
		// Returns the flag as the string "true" or "false", unlike the other publish getters,
		// which return booleans.
		return Boolean.toString(RDM_PUBLISH_AUTOREFRESH_WORD_TOC);
	}
    
	public String getAppContextConfigDir() {
		return appStaticContextInfo.getAppContextConfigDir().getAbsolutePath();
	}

	public File getAppContextConfigFile(String filename) {
		return appStaticContextInfo.getAppContextConfigFile(filename);
	}

	public Properties getAppContextConfigProps(String filename) {
		// A missing or unreadable file is logged with its absolute path and gives null rather than
		// an exception; loadProperties turns that null into IllegalStateException.
		File propFile = appStaticContextInfo.getAppContextConfigFile(filename);
		
	    Properties props = new Properties();
	    
	    try {
	        // Properties.load reads the stream as ISO 8859-1 and interprets backslash escapes.
	        props.load(new FileInputStream(propFile));
	    }
	    catch (FileNotFoundException fne) {
	        logger.error("Can not find file: " + propFile.getAbsolutePath());
	        return null;
	    }
	    catch (IOException e) {
	        logger.error("Can not load file: " + propFile.getAbsolutePath());
	        return null;
	    }
	    
	    return props;
	}

	public String getTextFromFile(File file) 
	{
		StringBuffer contents = new StringBuffer();
		BufferedReader input;
		try {
			input = new BufferedReader(new FileReader(file));
			try
			{
				
			    String line = null; 
			      // Each line is followed by CRLF whatever the file's own line endings, so "a\nb"
			      // becomes "a\r\nb\r\n".
			      while (( line = input.readLine()) != null){
			        contents.append(line);
			        contents.append("\r\n");
			      }
			} finally {
				input.close();
			}
		} catch (IOException ex){
		  // An I/O error is printed and whatever was read so far is returned, which is "" when the
		  // file cannot be opened.
		  ex.printStackTrace();
		}
		return contents.toString();
	}

	public Properties getFrontingProperties() {
		// Reads the file afresh on each call, so it reflects the disk rather than the loaded
		// static values, and returns null when the file is missing.
		return getAppContextConfigProps(ConfigImpl._propFileName);
	}

	public void setProvider(IInternalServiceProvider provider) {
		// Has to be called before the first JFS service lookup, since init reads this provider.
		this.serviceProvider = provider;
	}
	
	public IJtsInteractionListenerConfig getJtsInteractionListenerConfig(){
		// Returns this instance's own object, the same one the interaction fronting properties and
		// loadProperties update.
		return jtsInteractConfig;
	}
	
	public boolean useOldPDFEngineNumberedHeadings() {
		return RDM_PUBLISH_OLD_PDF_NUMBERED_HEADINGS;
	}

	public boolean getRDMReviewCommentOnVoteEnabled() {
		// Reads the RMWEB_CONFIGURATION entry through its fronting property; a missing entry or
		// any text other than "true" gives false.
		return Boolean.parseBoolean(frontingProperties.get(_reviewCommentsOnVoteEnabled).getValue());
	}

	
	public boolean getRDMTagCountEnabled() {
		// Same map-based lookup as the review setting, so the static RM_TAG_COUNTS_ENABLED field
		// does not affect the result.
		return Boolean.parseBoolean(frontingProperties.get(_tagCountsEnabled).getValue());
	}


	/**
	 * Returns the consumer identifier for interactions with the JTS. Reads the consumer properties 
	 * from the friends configuration
	 * @return
	 */
	public static String retrieveConsumerKey() {
		
		// Static, so it takes the JFS URL from the Config singleton; with no friends config loaded
		// it returns null.
		String consumerKey = null;
		
		FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
		if (friendsConfig != null) {
			OAuthConsumerPropertiesLoader.LoadResult loadResult = OAuthConsumerPropertiesLoader.getInstance().load(friendsConfig, Config.getInstance().getJFSServerURL());
			consumerKey = loadResult.getConsumer().consumerKey;
		}
		
		return consumerKey;
	}

}
