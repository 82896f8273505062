/*
 * Declares the server's configuration contract: release identity, OAuth settings, URLs of JFS
 * services and web-app pages, cache, timeout, connection and synchronisation tuning, PDF
 * publishing options, and access to fronting properties by name. Two nested enums list the known
 * releases and products, and each ReleaseInfo constant pairs one Product with a version string.
 * Implementations receive a service provider through setProvider, and refreshProperties is
 * declared to throw Exception; the interface itself sets no order of calls.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.core.config.IJtsInteractionListenerConfig;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.services.properties.PropertyNotFoundException;
import com.ibm.team.jfs.app.cache.ICache;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpRequest;

public interface IConfig {
	/**
	 * The constant name, not the version string, is what byLiteralValue matches, so RRC_200X has
	 * the name "RRC_200X" but the version "200X".
	 */
	public enum ReleaseInfo {
		RRC_200X(Product.RRC2000, "200X"),
		RRC3010(Product.RRC3010, "RRC3010"),
		RRC3011_M2(Product.RRC3011, "RRC3011_M2"), 
		DOORS_9X(Product.DOORS, "9X"),
		DOORS_10(Product.DOORS, "10");
		
		/**
		 * Both fields are final and set once in the constructor, so each constant keeps its
		 * product and version.
		 */
		private final Product product;
		private final String version;
		
		private ReleaseInfo(Product product, String version) {
			this.product = product;
			this.version = version;
		}
		
		public Product getProduct(){
			return product;
		}
		
		public String getVersion(){
			return version;
		}
		
		/**
		 * Scans values() in declaration order and compares stringValue with each constant's name,
		 * case-sensitively: "DOORS_10" returns DOORS_10, while "10" or "doors_10" returns null. A
		 * null argument throws NullPointerException because equals is called on it.
		 */
		public static ReleaseInfo byLiteralValue(String stringValue){
			for (ReleaseInfo releaseInfo : ReleaseInfo.values()){
				if (stringValue.equals(releaseInfo.name())){
					return releaseInfo;
				}
			}
			return null;
		}
	}
	
	/**
	 * DOORS backs both DOORS_9X and DOORS_10, while RRS3000 is paired with no ReleaseInfo
	 * constant.
	 */
	public enum Product{
		DOORS, RRS3000, RRC2000, RRC3010, RRC3011;
	}

	/**
	 * Both release getters return ReleaseInfo constants, so results can be compared with the enum
	 * constants directly.
	 */
	public abstract ReleaseInfo getReleaseInfo();
	public abstract ReleaseInfo getNextReleaseInfo();
	public abstract OAuthProviderProperties getOAuthProviderProperties();
	public abstract OAuthConsumerProperties getOAuthConsumerProperties();
	public abstract String getJFSServerURL();
	public abstract String getJFSStorageUrl();
	public abstract String getJFSSearchUrl();
	public abstract String getJFSSearchHistoryUrl();
	public abstract String getJFSBaseQueryUrl();
	public abstract String getJFSBaseSearchUrl();
	public abstract String getJFSQueryUrl();
	/**
	 * Overload that takes the execution context and a query name, next to the no-argument form, so
	 * an implementation can build the query URL per call.
	 */
	public abstract String getJFSQueryUrl(IInternalHttpServiceExecutionContext execContext, String quryName);
	public abstract String getJFSHistoryUrl();
	public abstract String getJFSRevisionsHistoryUrl();
	public abstract String getJFSProjectAreasUrl();
	public abstract String getJFSBaselinesUrl();
	public abstract String getJFSChangesUrl();
	public abstract String getAuthCheckUrl();
	public abstract String getJFSRealm();
	public abstract String getRDMFrontSideURL();
	public abstract String getConverterURL();
	public abstract String getRDMWebAppDataRedirectURL();
	public abstract String getRDMWebAppDataRevisionRedirectURL();
	public abstract String getRDMWebAppProjectURL();
	public abstract String getRDMContextRootRedirectUrl();
	/**
	 * The one boolean among the string-valued web-app getters; the picker and creation widths and
	 * heights below are also returned as strings, not numbers.
	 */
	public abstract boolean getRDMWebAppRedirect();
	public abstract String getRDMWebAppRequirementPickerURL();
	public abstract String getRDMWebAppRequirementPickerWidth();
	public abstract String getRDMWebAppRequirementPickerHeight();
	public abstract String getRDMWebAppCollectionPickerURL();
	public abstract String getRDMWebAppCollectionPickerWidth();
	public abstract String getRDMWebAppCollectionPickerHeight();
	public abstract String getRDMWebAppReqCreationURL();
	public abstract String getRDMWebAppReqCreationWidth();
	public abstract String getRDMWebAppReqCreationHeight();
	public abstract String getRDMWebAppColCreationURL();
	public abstract String getRDMWebAppColCreationWidth();
	public abstract String getRDMWebAppColCreationHeight();
	public abstract String getRDMRequirementFactoryURL();
	public abstract String getRDMNotificationsComments();
	/**
	 * There are two affinity lookups: a general one and one chosen by the cache's class, so
	 * affinity can differ per cache type.
	 */
	public abstract ICache.CacheAffinity getRDMCacheAffinity();
	public abstract ICache.CacheAffinity getCacheAffinity(Class<?> cacheType);
	public abstract List<String> getRDMMemcachedServers();
	/**
	 * Intervals and timeouts are long, while the modified-since durations, limits and sizes are
	 * int; the interface fixes no units.
	 */
	public abstract long getRDMTagCountUpdateInterval();
	public abstract long getRDMRecentCommentsUpdateInterval();
	public abstract int getRDMRecentCommentsQueryModifiedSinceDuaration();
	public abstract long getRDMRecentArtifactsUpdateInterval();
	public abstract long getRDMRecentRequirementsUpdateInterval();
	public abstract int getRDMRecentRequirementsQueryModifiedSinceDuaration();
	public abstract boolean getRDMCounterServiceEnablement();
	public abstract int getRDMCacheTolerance();
	public abstract int getRDMCacheMaxItems();
	public abstract long getRDMCacheExpiration();
	public abstract String getRDMInfocenterRoot();
	public abstract long getRDMQueryTimeout();
	public abstract long getRDMClientQueryTimeout();
	public abstract long getRDMConnectionTimeout();
	public abstract int getRDMMaxConnection();
	public abstract int getRDMMaxRouteConnection();
	public abstract int getRDMMultiFetchDescribeSize();
	/**
	 * A single JFS service is looked up by name, next to the full string map of services and the
	 * lists of JFS and RRS service properties.
	 */
	public abstract String getJFSServiceFor(String name);
	public abstract Map<String,String> getJFSServices();
	public abstract List<String> getJFSServiceProperties();
	public abstract List<String> getRRSServiceProperties();
	public abstract Map<String, String> getRmWebConfiguration();
	/**
	 * The host and path getters and setters may throw any checked Exception, and each setter also
	 * receives an HttpRequest alongside the new value.
	 */
	public abstract String getHostName() throws Exception;
	public abstract void setHostName(HttpRequest request, String hostName) throws Exception;
	public abstract String getPathName() throws Exception;
	public abstract void setPathName(HttpRequest request, String pathname) throws Exception;
	public abstract void loadOAuthConsumerProperties();
	public abstract int getMaximumNumberOfSynchronisationThreads();
	public abstract int getTotalQuantityOfTransactionLogs();
	public abstract int getPollingDuration();
	/**
	 * Seconds that a ReqPro synchronisation query window stays behind the current time.
	 */
	public abstract int getRQSyncQueryDelay();
	/**
	 * Whether the ReqWeb transaction log project list keeps being used after it answered 400.
	 */
	public abstract boolean useReqWebTLogProjectList();
	/**
	 * Declared to throw Exception, so callers must handle failure; the boolean state queries that
	 * follow declare no exceptions.
	 */
	public abstract void refreshProperties() throws Exception;
	public abstract boolean isSynchonising();
	public abstract boolean isRDMImportMode();
	public abstract int getMaxAsyncTaskThreads();
	public abstract boolean isInteractionsLoggingEnabled();
	public abstract String getRDMContextRoot();
	public abstract String getJazzContextRoot();
	public abstract Properties getFrontingProperties();
	public abstract String getAppContextConfigDir();
	/**
	 * The file and the Properties are both chosen by the contextRoot argument, and a separate
	 * string getter covers the config directory.
	 */
	public abstract File getAppContextConfigFile(String contextRoot);
	public abstract Properties getAppContextConfigProps(String contextRoot);
	public abstract String getTextFromFile(File file);
	public abstract void setProvider(IInternalServiceProvider provider);
	public abstract boolean getRDMPrivateRequests();
	public abstract boolean getRDMDebugEnabled();
	public abstract boolean getRDMReqProMigrationIntoExistingProjEnabled();
	public abstract boolean getRDMReqProMigrationIgnoreDocTypesEnabled();
	public abstract boolean getRDMDebugDisableValidation();
	public abstract String getJFSIndexingUrl();
	
	public abstract String getRepositoryVersionUrl();
	public abstract String getJFSBulkOperationsUrl();
	
	public abstract boolean usePublishHarvester();

	public abstract boolean acceptsEmptyReferer();

	public abstract String getPublishPDFFont();
	public abstract String getPublishPDFTrueTypeFontDir();
	public abstract boolean useOldPDFEngineOnPrint();
	public abstract boolean useOldPDFEngineNumberedHeadings();	
    
	/**
	 * Returns a String, unlike the boolean use* switches around it.
	 */
	public abstract String useAutorefreshWordTOC();
	
	public abstract IJtsInteractionListenerConfig getJtsInteractionListenerConfig();
	
	/**
	 * Access to properties by name; getting and setting may throw PropertyNotFoundException, and
	 * the map exposes ConfigImpl.FrontingProperty entries keyed by string.
	 */
	public abstract void setFrontingPropertyValue(String property, String value) throws PropertyNotFoundException;
	public abstract String getFrontingPropertyValue(String property)throws PropertyNotFoundException;
	public abstract Map<String, ConfigImpl.FrontingProperty> getFrontingPropertyMap();

	public abstract boolean getRDMPropertiesDisabled();
	
	public abstract String getRDMPermittedRolesForArtifactDelete();
	
	public abstract boolean useOldPDFEngineAsDefault();

	public abstract boolean getRDMReviewCommentOnVoteEnabled();
	
	public abstract boolean getRDMTagCountEnabled();
}
