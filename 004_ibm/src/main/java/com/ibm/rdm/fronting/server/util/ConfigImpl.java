/*
 * Supplies server configuration values and derived service URLs, and refreshes its cached server
 * addresses when certain configuration keys change. On activation it sets the XML pooling flags,
 * runs doInit and registers a change listener; doInit warms the URI caches, prepares and cleans
 * temporary directories, initialises the view namespace table and posts a loaded-properties event.
 * The string and parsed URI fields are filled lazily from IServerDescriptionService by getRmURI
 * and getJtsURI; most URL getters append a fixed path to the string form. Property getters read
 * keys through the inherited config accessors, and some supply defaults, clamp values or expand
 * ${key} placeholders through injectSystemProperty.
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
import com.ibm.rdm.fronting.server.core.URIUtil.ParsedURI;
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
 * Config settings for RDM
 *
 */
public class ConfigImpl extends AbstractService implements IConfig {

    /**
     * String form of the public URI root; getRDMFrontSideURL returns it, and every front-side URL
     * builder below appends to it. It is set only together with rmPublicUri, so both describe the
     * same address.
     */
    private String rmCachedUri = null;
    /**
     * Parsed form of the public URI root; null means it has not been read yet or the change
     * listener has cleared it, and getRmURI then fetches it again.
     */
    private ParsedURI rmPublicUri = null;

    /**
     * String form of the configured server URI, returned by getSharedJFSServerURL. The listener
     * clears only jtsPublicUri, so this value is replaced the next time getJtsURI reads a non-null
     * URI, which doInit does straight after the listener runs.
     */
    private String jtsCachedUri = null;
    /**
     * Parsed server URI; while it is null, each call to getJtsURI asks the server description
     * service again.
     */
    private ParsedURI jtsPublicUri = null;

    /**
     * Root services helper built on first use by getRDMInfocenterRoot; nothing in this class
     * clears it, so later changes to the public URI do not rebuild it.
     */
    private RootServicesUtil rmRootServices = null;
    /**
     * Static three-state flag shared by all instances: null means the config directory has not
     * been scanned yet, true makes every call scan again, and false is kept and returned without
     * another scan.
     */
    private static Boolean isRenameInProgress = null;

    /**
     * Kept in a field so that deactivate unregisters the same listener object that activate
     * registered.
     */
    private AbstractConfigurationPropertyChangeListener changeListener = null;


    /**
     * The steps run in order: the pooling flags are set, then doInit, then the listener is
     * registered. An exception at any step is logged and not rethrown, so a failure in doInit also
     * means that no listener is registered.
     */
    protected void activate() {
        try {
            // The three static pooling switches are read once, here; the change listener does not
            // re-read them, so a change takes effect only on the next activation.
            TransformerFactoryUtil.RECYCLE_TRANSFORMERS = getBooleanConfigProperty("xml.pool.transformer");
            SAXParserUtil.RECYCLE_SAXPARSER = getBooleanConfigProperty("xml.pool.saxparser");
            XMLDocumentBuilderUtil.RECYCLE_DOCUMENT_BUILDER = getBooleanConfigProperty("xml.pool.docbuilder");

            doInit();
            IConfigurationPropertiesService service = (IConfigurationPropertiesService) getService(IConfigurationPropertiesService.class);

            // Each batch of changes is scanned key by key. The feed interval key only restarts the
            // feed timer, while any of the four URL and registration keys invalidates the cached
            // URIs and schedules a single re-initialisation.
            changeListener = new AbstractConfigurationPropertyChangeListener(){
                @Override
                public void configurationChanged(Collection<IConfigurationPropertyChange> changes) throws ConfigurationPropertyException
                {
                    // Collected across the whole batch so that doInit runs at most once, even when
                    // several URL keys change together.
                    boolean doInit = false;
                    Iterator<IConfigurationPropertyChange> iterator = changes.iterator();
                    while (iterator.hasNext())
                    {
                        IConfigurationPropertyChange iConfigurationPropertyChange = (IConfigurationPropertyChange) iterator.next();
                        if (iConfigurationPropertyChange.affectsKey("com.ibm.rdm.fronting.server.RDMRecentArtifactsUpdate.interval")){
                            // Restarting the timer lets the feed worker pick up the new interval;
                            // the URI caches are left as they are for this key.
                            PublishingRecentlyModifiedFeedsWorker.INSTANCE.restartFeedTimer();
                        } else if (iConfigurationPropertyChange.affectsKey("com.ibm.team.repository.server.jts.url")
                                || iConfigurationPropertyChange.affectsKey("com.ibm.team.repository.server.webapp.url")
                                || iConfigurationPropertyChange.affectsKey("com.ibm.team.repository.setup.registration.pendingJtsFriend")
                                || iConfigurationPropertyChange.affectsKey("com.ibm.team.repository.setup.registration.pendingOauthConsumer")) {
                            // drop the cached URIs so they are re-read on the next initialisation
                            jtsPublicUri = null;
                            // The parsed URIs and the RM string are cleared, so getRmURI and
                            // getRDMFrontSideURL read the new URI on their next call.
                            rmPublicUri = null;
                            rmCachedUri = null;
                            // jtsCachedUri is left unchanged here. doInit calls getJtsURI, which
                            // sees the null parsed field and overwrites the string once the
                            // service returns a URI.
                            doInit = true;
                        }
                    }
                    // Runs after the loop so the caches are refilled from the state left by all
                    // the changes in the batch.
                    if (doInit) {
                        doInit();
                    }
                }
            };

            service.addPropertyChangeListener(changeListener);
        } catch (Exception e) {
            // Covers the service lookup, doInit and the listener registration alike; activation
            // itself does not fail.
            getLog().error("Error occurred while activating the configuration service.", e);
        }
    }

    /**
     * Unregisters the listener only when the properties service is still available; otherwise
     * nothing is done.
     */
    protected void deactivate() {
        IConfigurationPropertiesService service = (IConfigurationPropertiesService) getService(IConfigurationPropertiesService.class);
        if (service != null){
            service.removePropertyChangeListener(changeListener);
        }
    }

    /**
     * Synchronized so that the activation call and listener-triggered calls cannot overlap while
     * the URI caches are refilled and the temp directories are cleaned.
     */
    private synchronized void doInit() {
        getLog().info(RRSNLS.getNLS(ServerMessages.class).ConfigInitialize);
        // During a repository tools run only the two URI caches are warmed; temp cleanup, the
        // namespace table and the event are skipped.
        if (isMigrationInProgress()) {
            getRmURI();
            getJtsURI();
            return;
        }
        // When the service returns no server URI, getJtsURI returns null and nothing is done
        // besides the log message.
        if (getJtsURI() != null) {
            // The tmp directory is created first, so the later scans of it and of its temp_export
            // subfolder find an existing directory.
            ensureJavaIoTmpDirExists();
            deleteWordImportTemporalFiles();
            deleteExportTemporalFiles();
            // init the view namespaces table
            ViewNs.initialise(getRDMFrontSideURL());

            // publish the loaded properties event
            EventAdmin eventAdmin = (EventAdmin) getService(EventAdmin.class);
            // postEvent hands the event to EventAdmin for asynchronous delivery and carries no
            // properties. It is posted after each completed initialisation, including those
            // started by the change listener.
            eventAdmin.postEvent(new Event("com/ibm/rdm/ConfigEvent/LOADED_PROPERTIES", (Map<String,Object>) null));
        }
    }

    private boolean isMigrationInProgress() {
        // Boolean.getBoolean reads a JVM system property, not a configuration key, and is true
        // only when the property equals "true", ignoring case.
        return Boolean.getBoolean("com.ibm.rdm.isRepotoolsRunning");
    }

    /**
     * Lazily fetches the public URI root. If the service returns null, both fields stay null, the
     * method returns null and the next call asks the service again.
     */
    public ParsedURI getRmURI() {
        if (rmPublicUri == null) {
            IServerDescriptionService serverDesc = (IServerDescriptionService)getService(IServerDescriptionService.class);
            String currentUri = serverDesc.getPublicUriRoot();
            if (currentUri != null){
                rmCachedUri = currentUri;
                // The string is stored before parsing, so getRDMFrontSideURL and getRmURI work
                // from the same value.
                rmPublicUri = URIUtil.parse(rmCachedUri);
            }
        }
        return rmPublicUri;
    }

    /**
     * Same lazy pattern as getRmURI, using the configured server URI; it returns null while no
     * server URI is configured.
     */
    public ParsedURI getJtsURI() {
        if (jtsPublicUri == null) {
            IServerDescriptionService serverDesc = (IServerDescriptionService) getService(IServerDescriptionService.class);
            String currentUri = serverDesc.getConfiguredJazzTeamServerURI();
            if (currentUri != null){
                jtsCachedUri = currentUri;
                jtsPublicUri = URIUtil.parse(jtsCachedUri);
            }
        }
        return jtsPublicUri;
    }

    /**
     * Returns one string per configured friend, in the order getFriends gives them. When there is
     * no friends configuration or no friend list, the result is an empty list rather than null.
     */
    public List<String> getFriendsRootServicesURL() {
        List<String> listOfFriends = new ArrayList<String>();
        if (FriendsConfig.getFriendsConfig() != null){
            List<IFriend> friends = FriendsConfig.getFriendsConfig().getFriends();
            if (friends != null){
                for (IFriend friend : friends) {
                    // The root services location object is converted with toString, so the list
                    // holds the URL text exactly as that object renders it.
                    String friendURL = friend.getRootServicesLocation().toString();
                    listOfFriends.add(friendURL);
                }
                return listOfFriends;
            }
        }
        return listOfFriends;
    }

    private void ensureJavaIoTmpDirExists() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        ensureTmpDirExists(tmpDir);
    }

    /**
     * Removes files in java.io.tmpdir whose names start with the fixed word import prefix and end
     * in ".tmp". For example, a file named with that prefix followed by "abc.tmp" is deleted,
     * while one ending in ".txt" is kept. The results of delete are not checked.
     */
    private void deleteWordImportTemporalFiles() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        if (tmpDir != null){
            File temporalDir = new File(tmpDir);
            if (temporalDir.exists() && temporalDir.isDirectory()){
                FilenameFilter filenameFilter = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        // Both parts of the test must hold; a name with the prefix but another
                        // extension, or a ".tmp" file without the prefix, is left alone.
                        if (name.startsWith(getWordImportHeadIdentifier()) && name.endsWith(".tmp")){
                            return true;
                        } else {
                            return false;
                        }
                    }
                };
                File[] listOfFilesToDelete = temporalDir.listFiles(filenameFilter);
                for (File file : listOfFilesToDelete) {
                    file.delete();
                }
            }
        }
    }


    /**
     * Static, so it can be called without an instance. It deletes every direct entry of
     * tmpdir/temp_export; File.delete removes a subdirectory only when it is empty.
     */
    public static void deleteExportTemporalFiles() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        if (tmpDir != null){
            File temporalDir = new File(tmpDir + File.separator + "temp_export");
            if (temporalDir.exists() && temporalDir.isDirectory()){
                FilenameFilter filenameFilter = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        // Accepts every name, so all entries in temp_export are deletion
                        // candidates.
                        return true;
                    }
                };
                File[] listOfFilesToDelete = temporalDir.listFiles(filenameFilter);
                for (File file : listOfFilesToDelete) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Creates the directory and any missing parents with FileUtils.forceMkdir. Both the success
     * and the failure of the creation are logged at error level, and an existing directory is only
     * logged at debug level.
     */
    private void ensureTmpDirExists(String tmpDirLocation) {
        File tmpDir = new File(tmpDirLocation);
        if (!tmpDir.exists()){
            try {
                FileUtils.forceMkdir(tmpDir);
                getLog().error(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ConfigTempDirCreated, tmpDirLocation));
            } catch (IOException e) {
                getLog().error(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ConfigTempDirCreateError, tmpDirLocation));
            }
        } else {
            getLog().debug("CRRRS4120I  Set temporary directory: " + tmpDirLocation);
        }
    }

    /**
     * @see IConfig#getJFSServerURL()
     *
     */
    public String getJFSServerURL() {
        // getJFSServerURL, getLocalJAFURL and getRDMFrontSideURL all return the same string: the
        // cached public URI root.
        return getLocalJAFURL();
    }

    /**
     * @see IConfig#getLocalJAFURL()
     *
     */
    public String getLocalJAFURL() {
        return getRDMFrontSideURL();
    }

    /**
     * @see IConfig#getSharedJFSServerURL()
     *
     */
    public String getSharedJFSServerURL() {
        // A null string triggers getJtsURI to fill it; the method still returns null when no
        // server URI is configured.
        if (jtsCachedUri == null)
            getJtsURI(); // Trigger initialization so cached URL is pieced together
        return jtsCachedUri;
    }

    /**
     * @see IConfig#getRDMFrontSideURL()
     *
     */
    public String getRDMFrontSideURL() {
        // The public root string is filled on demand through getRmURI and is null when the server
        // has no public URI root. Each concat-based URL getter below calls concat on this result.
        if (rmCachedUri == null)
            getRmURI(); // Trigger initialization so cached URL is pieced together
        return rmCachedUri;
    }

    /**
     * Expands ${key} placeholders one at a time, then recurses on the result. Only the first "${"
     * in the string is examined on each pass, so expansion stops at the first placeholder that is
     * unterminated or whose key has no value. Example: "${java.io.tmpdir}/x/${nokey}" becomes
     * "<tmpdir>/x/${nokey}" and is then returned, while "${nokey}${java.io.tmpdir}" is returned
     * unchanged.
     */
    private String injectSystemProperty(String s) {
        if(s == null){
            return null;
        }
        int start = s.indexOf("${", 0);
        if (start == -1) {
            return s;
        }

        // The closing brace is searched from just after "${", so a brace earlier in the string is
        // not mistaken for the end of the placeholder.
        int stop = s.indexOf('}', start + 2);
        if (stop == -1) {
            return s;
        }

        // For "a${k}b", start is 1 and stop is 4, so the key is "k", the head is "a" and the tail
        // is "b".
        String key = s.substring(start + 2, stop);
        String value = getProperty(key);
        // An unknown key leaves the whole string as it is, including any later placeholders.
        if (value == null) {
            return s;
        }

        String head = s.substring(0, start);
        String tail = s.substring(stop + 1);

        s = String.format("%s%s%s", head, value, tail);

        // Each pass removes one placeholder; a substituted value that itself contains ${...} is
        // also expanded on the next pass.
        s = injectSystemProperty(s);
        return s;
    }

    /**
     * System properties take precedence. Only when no system property exists are four fixed keys
     * answered from the cached URIs, the ".host" forms using toServer. Any exception, such as a
     * URI not yet being available, makes the method return null, which leaves the placeholder in
     * place.
     */
    private String getProperty(String name) {
        String value = System.getProperty(name);
        try{
            if (value == null) {
                if ("com.ibm.team.repository.server.webapp.url".equals(name)) {
                    value = getRmURI().toString();
                }
                else if ("com.ibm.team.repository.server.webapp.url.host".equals(name)) {
                    value = getRmURI().toServer();
                }
                else if ("com.ibm.team.repository.server.jts.url".equals(name)) {
                    value = getJtsURI().toString();
                }
                else if ("com.ibm.team.repository.server.jts.url.host".equals(name)) {
                    value = getJtsURI().toServer();
                }
            }
        } catch(Exception e){
            return null;
        }
        return value;
    }

    /**
     * @see IConfig#getConverterURL()
     */
    public String getConverterURL() {
        // Example: a configured value of "${com.ibm.team.repository.server.webapp.url}/convert"
        // becomes the public root URI followed by "/convert", unless a system property with that
        // key takes precedence.
        return injectSystemProperty(getStringConfigProperty("ConverterURL"));
    }

    public String getDocumentPreviewFontDirectoriesUnix() {
        return injectSystemProperty(getStringConfigProperty("DocumentPreviewFontDirectoriesUnix"));
    }

    public String getRDMWebAppDataRedirectURL() {
        return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.showArtifactPage&artifactURI=");
    }

    public String getRDMWebAppDataModuleBindingRedirectURL() {
        // The {moduleURI} token is returned literally for the caller to replace, and the artifact
        // URI is appended after "artifactInModule=".
        return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.showArtifactPage&artifactURI={moduleURI}&artifactInModule=");
    }

    public String getRDMWebAppDataRevisionRedirectURL() {
        // The tokens {artifactURI}, {revision} and {versionMappingTime} are left for the caller to
        // fill. The %26 and %3D escapes stand for "&" and "=", so the version parameters stay
        // inside the revision value rather than becoming separate fragment parameters.
        return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.showArtifactHistory&artifactURI={artifactURI}&revision={revision}%26vvc.version%3Dtrue%26{versionMappingTime}&linkURI=true&curr.tab=rev");
    }

    public String getRDMWebAppDataReviewContextURL() {
        // All three braces-delimited tokens are returned as literal text for the caller to
        // substitute.
        return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.showArtifactInReviewContext&artifactURI={artifactURI}&revision={revision}&reviewId={reviewId}");
    }

    public String getRDMWebAppFolderURL() {
        // The folder id is appended by the caller after "folderId=".
        return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.showProjectDashboard&folderId=");
    }

    public String getRDMWebAppProjectURL() {
        return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.showProjectDashboard&componentURI=");
    }

    public String getRDMWebAppFoundationProjectDashboardURL() {
        return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.showFoundationProjectDashboard&componentURI=");
    }

    public String getRDMWebAppStreamEditorURL() {
        // The configuration URI is appended by the caller; the stream editor opens on its
        // snapshots tab.
        return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.editStream&tab=snapshots&configurationUri=");
    }

    public String getRDMWebAppBaselineEditorURL() {
        return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.editBaseline&tab=snapshots&configurationUri=");
    }

    public String getRDMWebAppChangeSetEditorURL() {
        return getRDMFrontSideURL().concat("/web#action=com.ibm.rdm.web.pages.editChangeSet&configurationUri=");
    }

    public String getRDMContextRootRedirectUrl(){
        return getRDMFrontSideURL().concat("/web");
    }

    public boolean getRDMWebAppRedirect() {
        return getBooleanConfigProperty("RDMWebAppRedirect");
    }

    public boolean isRecentFeedsEventsEnabled() {
        return getBooleanConfigProperty("enable.recentfeed.changeevents");
    }

    public String getAdditionalServiceProvidingGadgets() {
        String gadgets = getStringConfigProperty("com.ibm.rdm.fronting.additionalServiceProvidingGadgets");
        // A missing value is mapped to the empty string, so callers can split or concatenate
        // without a null check.
        return gadgets == null ? "" : gadgets;
    }

	@Override
	public long getAdditionalServiceProvidingGadgetsCacheExpiryMINS() {
		return getLongConfigProperty("com.ibm.rdm.fronting.additionalServiceProvidingGadgetsCacheExpiry");
	}

    public boolean isRequirementsRefactorEnabled() {
        return getBooleanConfigProperty("com.ibm.rdm.fronting.enableRequirementsRefactor");
    }

    public boolean isRepurposeCapabilityEnabled(){
        return getBooleanConfigProperty("repurpose.capability.enable");
    }

    public int getImageGenerationTimeoutLimit(){
        return getIntegerConfigProperty("image.generation.timeout");
    }

    public boolean isTemplateCommentsEnabled(){
      return getBooleanConfigProperty("enable.template.comments");
    }

    public boolean getRDMPrivateRequests() {
        return getBooleanConfigProperty("RDMWebPrivateRequests");
    }

    public boolean getRDMDebugEnabled(){
        boolean osgiDebugEnabled = getBooleanConfigProperty("debug.enabled");
        DebugOptions debugOptions = (DebugOptions) ServiceManager.getService(this, DebugOptions.class);
        if (debugOptions.isDebugEnabled() && osgiDebugEnabled){
            return true;
        }
        return osgiDebugEnabled;
    }


    public boolean getRDMDebugDisableValidation() {
        return getBooleanConfigProperty("debug.validation.disable");
    }

    public String getRDMWebAppRequirementPickerURL() {
        return getRDMFrontSideURL().concat("/pickers/com.ibm.rdm.web.RRCPicker?projectURL=");
    }

    public boolean getAllowOSLCPutWithOutIfMatchHeader() {
        return getBooleanConfigProperty("AllowOSLCPutWithOutIfMatchHeader");
    }

    public boolean getDisableLoginRequestForAssociatedProjects() {
        return getBooleanConfigProperty("DisableLoginRequestForAssociatedProjects");
    }

    public boolean getEnableDmOslcQueryPerformanceForSelectFilter() {
        return getBooleanConfigProperty("EnableDmOSLCQueryPerformanceForSelectFilter");
    }

    public String getRDMWebAppRequirementPickerWidth() {
        // A fixed CSS size string, not read from configuration; the other picker and creation
        // sizes below follow the same pattern.
        return "800px";
    }

    public String getRDMUploadTempDirectory() {
        // Placeholders are expanded, so a configured value such as "${java.io.tmpdir}/uploads"
        // becomes the JVM temp path followed by "/uploads".
        return injectSystemProperty(getStringConfigProperty("upload.tmpdir"));
    }

    public String getRDMDumpDirectory() {
        return injectSystemProperty(getStringConfigProperty("dump.dir"));
    }

    public boolean getValidityCommentsDisabled() {
        return getBooleanConfigProperty("validity.comments.disabled");
    }
    
	public boolean getDataPurgeEnabled() {
		return getBooleanConfigProperty("data.purge.enabled");
	}

    public String getRDMWebAppRequirementPickerHeight() {
        return "550px";
    }

    public String getRDMWebAppCollectionPickerHeight() {
        return "550px";
    }

    public String getRDMWebAppGenericPickerURL() {
        return getRDMFrontSideURL().concat("/pickers/com.ibm.rdm.web.GenericPicker?projectURL=");
    }

    public String getRDMWebAppCollectionPickerURL() {
        return getRDMFrontSideURL().concat("/pickers/com.ibm.rdm.web.CollectionPicker?projectURL=");
    }

    public String getRDMWebAppCollectionPickerWidth() {
        return "800px";
    }

    public String getRDMWebAppReqCreationURL() {
        return getRDMFrontSideURL().concat("/pickers/com.ibm.rdm.web.CreateArtifactPicker?projectURL=");
    }

    public String getRDMWebAppReqCreationWidth() {
        return "520px";
    }

    public String getRDMWebAppReqCreationHeight() {
        return "530px";
    }

    public String getRDMWebAppColCreationURL() {
        return getRDMFrontSideURL().concat("/pickers/com.ibm.rdm.web.CreateCollectionPicker?projectURL=");
    }

    public String getRDMWebAppColCreationWidth() {
        return "520px";
    }

    public String getRDMWebAppColCreationHeight() {
        return "530px";
    }

    public String getRDMRequirementFactoryURL() {
        return getRDMFrontSideURL().concat("/requirementFactory?projectURL=");
    }
    
    public String getDeliverySessionCreationFactoryURL() {
        return getRDMFrontSideURL().concat("/delivery-sessions");
    }
    
	public String getTypeImportSessionCreationFactoryURL() {
        return getRDMFrontSideURL().concat("/type-import-sessions");
    }

    public String getRDMConfigurationPickerUrl() {
        return getRDMFrontSideURL().concat("/configurationPicker/com.ibm.rdm.web.OslcConfigurationPickerPane");
    }

    public String getRDMComponentPickerUrl() {
        return getRDMFrontSideURL().concat("/componentPicker/com.ibm.rdm.web.OslcComponentPickerPane");
    }

    public String getRDMComponentBaseCreationUrl(){
        return getRDMFrontSideURL().concat("/cm/component/ldpc?project=");
    }

    public String getRDMNotificationsComments(){
        return injectSystemProperty(getStringConfigProperty("notifications.comments"));
    }

    public long getRDMRecentArtifactsUpdateInterval() {
        return getLongConfigProperty("RDMRecentArtifactsUpdate.interval");
    }

    public int getRDMRecentCommentsQueryModifiedSinceDuaration() {
        return getIntegerConfigProperty("RDMRecentComments.query.modifiedsince.duration");
    }

    public int getRDMRecentRequirementsQueryModifiedSinceDuaration() {
        return getIntegerConfigProperty("RDMRecentRequirements.query.modifiedsince.duration");
    }

    public String getRDMInfocenterRoot() {
        // Built once and kept. The root services document address is the public root with a
        // "rootservices" path segment appended. When the lookup returns null, the field stays
        // null, so the next call retries the refresh and lookup before throwing again.
        if (rmRootServices == null) {
            // ensure the serviceInfo cache it refreshed and contains the RMs
            RootServicesUtil.refresh(getRmURI().appendPath("rootservices").toString());

            rmRootServices = RootServicesUtil.instanceForLocalRootServices(getRmURI().appendPath("rootservices").toString(), getRmURI().toString());
            if (rmRootServices == null) {
                throw new IllegalStateException("Failure retrieving RM root services document");
            }
        }
        // Served from the cached helper, so later calls do not repeat the refresh.
        return rmRootServices.getInfoCenterRoot();
    }

    @Override
    public long getRDMClientQueryTimeout()
    {
        return getLongConfigProperty("query.client.timeout");
    }

    public boolean getRDMCounterServiceEnablement() {
        return getBooleanConfigProperty("RDMCountersService");
    }

    public boolean isRDMImportMode(){
    		return getBooleanConfigProperty("import.mode");
    }

    public boolean isEnabledOslcArtifactComparisonForLinksUpdateOnly()
    {
       return getBooleanConfigProperty("EnableOslcArtifactComparisonForLinksOnlyUpdates");
    }

    public boolean getPersistEvents() {
        return getBooleanConfigProperty("persistEvents");
    }

    public boolean isReqIFExportCommonNames() {
        return getBooleanConfigProperty("ReqIFExportCommonNames");
    }

    public int getReqIFImportTheadPoolSize(){
        return getIntegerConfigProperty("ReqIF.importThreadPoolSize");
    }

    public int getNeighborsTheadPoolSize() {
      
            // Values below 1 are raised to 1, so a configured 0 or -3 yields a pool of one thread.
            int ret = getIntegerConfigProperty("Neighbors.threadPoolSize");
            if (ret < 1)
                ret = 1;
            
            return ret;       
    }
    
    public boolean isNeighborsRepairAlways() {
        return getBooleanConfigProperty("Neighbors.repairAlways");
    }

    public int getProjectCreationDelay() {
        return getIntegerConfigProperty("ProjectCreation.creationDelay");
    }

    public boolean isProjectTemplatePerfomanceMonitoringEnabled(){
        return getBooleanConfigProperty("ProjectTemplate.projectTemplatePerformanceMonitoringEnabled");
    }

    public int getRDMBulkPartitionSize() {
        return getIntegerConfigProperty("bulk.partitionSize");
    }

    public int getRDMBulkRequestMaxThreads() {
        return getIntegerConfigProperty("bulk.requestMaxThreads");
    }

    public int getRDMBulkExecutionMaxThreads() {
        return getIntegerConfigProperty("bulk.executionMaxThreads");
    }


    public String getJFSStorageUrl(){
        return getRDMFrontSideURL().concat("/storage/");
    }

    public String getJFSBulkOperationsUrl(){
        return getRDMFrontSideURL().concat("/bulk");
    }

    public String getJFSBaseSearchUrl() {
        return getRDMFrontSideURL().concat("/search");
    }

    public String getJFSBaseQueryUrl() {
        return getRDMFrontSideURL().concat("/query");
    }

    /**
     * Builds on getJFSBaseQueryUrl, giving the root followed by "/query?query".
     */
    public String getJFSQueryUrl() {
        return getJFSBaseQueryUrl().concat("?query");
    }

    public String getJFSChangesUrl() {
        return getRDMFrontSideURL().concat("/changes");
    }

    public String getJFSIndexingUrl() {
        return getRDMFrontSideURL().concat("/indexing");
    }

    public String getJFSRevisionsHistoryUrl() {
        return getRDMFrontSideURL().concat("/history");
    }

    public String getJFSProjectAreasUrl(){
        return getRDMFrontSideURL().concat("/process/project-areas");
    }

    public String getJFSBaselinesUrl(){
       return getRDMFrontSideURL().concat("/baselines");
    }

    public String getJAFAuthCheckUrl(){
        return getRDMFrontSideURL().concat("/jauth-check-auth");
    }

    public String getRmOslcProvider(){
        return getRDMFrontSideURL().concat("/oslc_rm/catalog");
    }

    public String getJFSUsersUrl(){
        // The user, auth check, mailer and whoami URLs are derived from the shared server URI, not
        // from the public root.
        return getSharedJFSServerURL().concat("/users");
    }

    public String getAuthCheckUrl(){
        return getSharedJFSServerURL().concat("/jauth-check-auth");
    }

    @Override
    public String getViewletServiceRoot() {
        // Returns the shared server URI unchanged, with no path appended.
        return getSharedJFSServerURL();
    }

    public String getMailerService() {
        return getSharedJFSServerURL().concat("/mailer");
    }

    public String getCurrentUserService() {
        return getSharedJFSServerURL().concat("/whoami");
    }

    public com.ibm.team.jfs.app.cache.ICache.CacheAffinity getRDMCacheAffinity(){
        // Fixed value, not read from configuration.
        return ICache.CacheAffinity.LOCAL_ONLY;
    }

    public int getRDMCacheTolerance(){
        return getIntegerConfigProperty("RDMCacheTolerance");
    }

    public int getRDMCacheMaxItems(){
        return getIntegerConfigProperty("RDMCacheMaxItems");
    }

    public long getRDMCacheExpiration(){
        return getLongConfigProperty("RDMCacheExpiration");
    }

    public long getRDMTRSRebaseInterval(){
        return getLongConfigProperty("trs.rebase.interval");
    }

    public int getRDMTRSRebaseChangeLogPreserving(){
        return getIntegerConfigProperty("trs.rebase.changelog.preserve");
    }

    public long getRDMTRSCmSelectionCompactInterval(){
        return getLongConfigProperty("trs.trs20.configuration.selections.compact.interval");
    }

    public boolean getRDMTRSVersionedResourceDeleteUnused(){
        return getBooleanConfigProperty("trs.versionedResource.deleteUnused");
    }

    public boolean getRDMTRS20Enabled() {
        return getBooleanConfigProperty("trs.trs20.enable");
    }

    public int getRDMTRSBaseMembersPerPageMaxSize(){
        return getIntegerConfigProperty("trs.base.members.per.page.max.size");
    }

    public boolean getRDMTRS20RebasePreserveInterimProjectData() {
        return getBooleanConfigProperty("trs.trs20.rebase.preserveData");
    }

    public int getRDMConnectionTimeout() {
        return getIntegerConfigProperty("connection.timeout");
    }

    public int getRDMSocketTimeout() {
        return getIntegerConfigProperty("socket.timeout");
    }

    public int getRDMChangesetSocketTimeout() {
        return getIntegerConfigProperty("changeset.socket.timeout");
    }

    public String getRDMProxyHost() {
        return injectSystemProperty(getStringConfigProperty("proxyHost"));
    }

    public int getRDMMaxConnection() {
        return getIntegerConfigProperty("connection.max");
    }

    public int getRDMMaxRouteConnection() {
        return getIntegerConfigProperty("connection.route.max");
    }

    public int getMaxAsyncTaskThreads(){
        return getIntegerConfigProperty("asyncTaskThreads");
    }

    public boolean isFetchLocalDerivedLinksEnabled(){
      return getBooleanConfigProperty("rrs.FetchLocalDerivedLinksEnabled");
    }

    public boolean acceptsEmptyReferer(){
      return getBooleanConfigProperty("impexp.emptyReferer");
    }

    // Publish settings
    public String getPublishFont() {
        return injectSystemProperty(getStringConfigProperty("publish.Font"));
    }

    public String getPublishPDFTrueTypeFontDir(){
        return injectSystemProperty(getStringConfigProperty("publish.PDFTrueTypeFontDirectory"));
    }

    public long getReportsCleanupInterval(){
        return getLongConfigProperty("RDMNotStoredReportsLifeTimeCleanup.interval");
    }

    public int getReportsLifeTime(){
        return getIntegerConfigProperty("RDMNotStoredReportsLifeTime");
    }

    public long getRRDGReportsPageSize(){
        return getLongConfigProperty("RDMPublishReportsPage.size");
    }

    public String getRRDGReportsPaperSize(){
        return injectSystemProperty(getStringConfigProperty("publish.PaperSize"));
    }

    public int getRRDGReportsRunners(){
        return getIntegerConfigProperty("RDMPublishReportsRunners");
    }

    public boolean useAutorefreshWordTOC(){
        return getBooleanConfigProperty("publish.autorefreshWordTOC");
    }

    public boolean useOldPDFEngineNumberedHeadings() {
        return getBooleanConfigProperty("publish.pdf.legacy.useNumberingHeaders");
    }


    public boolean getRDMFolderCacheEnabled() {
        return getBooleanConfigProperty("folders.cache.enabled");
    }

    public boolean getRDMModuleCacheEnabled() {
        return getBooleanConfigProperty("modules.cache.enabled");
    }

    public String getRDMFolderCacheStrategy() {
        return injectSystemProperty(getStringConfigProperty("folders.cache.strategy"));
    }

    public boolean getJAFEnabled() {
        return getBooleanConfigProperty("jaf.enabled");
    }

    public String getRDMModuleCacheStrategy() {
        return injectSystemProperty(getStringConfigProperty("modules.cache.strategy"));
    }

    public long getRDMModuleCacheExpirationMs() {
        return getLongConfigProperty("modules.cache.expiryMs");
    }

    public int getRDMModuleCacheMaxCacheItems() {
        return getIntegerConfigProperty("modules.cache.maxCacheItems");
    }

    public long getRDMViewSchedulerCheckFreqMs() {
        return getLongConfigProperty("viewscheduler.checkFreqMs");
    }

    public long getRDMViewSchedulerUpdateFreqMs() {
        return getLongConfigProperty("viewscheduler.updateFreqMs");
    }

    public String getRDMViewFilteredResultsExecutor(){
        return injectSystemProperty(getStringConfigProperty("views.filteredResultsExecutor"));
    }

    public String getRDMViewFilteredResultsExecutorUris(){
        return injectSystemProperty(getStringConfigProperty("views.filteredResultsExecutorUris"));
    }

    public String getRDMModuleStructurePersistence() {
        return injectSystemProperty(getStringConfigProperty("modules.structure.persistence"));
    }

    public String getRDMModuleStructureStorageStrategy() {
        return injectSystemProperty(getStringConfigProperty("modules.structure.storage.strategy"));
    }

    public boolean getRDMModuleSplitEnabled() {
        return getBooleanConfigProperty("modules.split.enabled");
    }

    public int getRDMModuleBindingStorageBatchSize() {
        return getIntegerConfigProperty("modules.storage.bindingCreateBatchSize");
    }

    public boolean isRMFolderMergeEnabled() {
        return getBooleanConfigProperty("vvc.merge.folders.enabled");
    }

    public boolean isRMArtifactMergeEnabled() {
        return getBooleanConfigProperty("vvc.merge.artifacts.enabled");
    }

    public boolean isRMTypeSystemMergeEnabled() {
        return getBooleanConfigProperty("vvc.merge.types.enabled");
    }

    public int getRDMMultiFetchDescribeSize() {
        return getIntegerConfigProperty("RDMMultiFetchDescribeSize");
    }

    public String getAppContextConfigDir() {
        // getConfigDirectory returns null when the lookup fails, and this method then calls
        // getAbsolutePath on that result.
        File root = getConfigDirectory();
        return root.getAbsolutePath();
    }

    public File getAppContextConfigFile(String settingsFileName) {
        File root = getConfigDirectory();
        return new File(root, settingsFileName);
    }

    /**
     * Converts the service's URL into a file. It parses the external form, then parses again from
     * the decoded string, so escapes such as %20 become literal characters before the path is
     * built; for example, file:/opt/app%20conf/ resolves to /opt/app conf. Any exception prints
     * its stack trace and yields null.
     */
    private File getConfigDirectory() {
        try {
            IAppConfDirectoryService dir = (IAppConfDirectoryService)getService(IAppConfDirectoryService.class);
            URL url = dir.getConfDirectory();
            ParsedURI uri = URIUtil.parse(url.toExternalForm());
            uri = URIUtil.parse(uri.toDecodedString());
            return uri.toPath().toFile();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true only when the URI is non-null, starts with the public root string and the
     * service info registry has a resource mapping for it. Every exception along the way results
     * in false.
     */
    public boolean isValidFrontUri(String uri) {
        if (uri == null)
            return false;
        String frontUrl = null;
        try {
            frontUrl = getRDMFrontSideURL();
        } catch (Exception e) {
        }
        if (frontUrl == null)
            return false;
        // This is a plain string prefix test against the public root text.
        if (!uri.startsWith(frontUrl))
            return false;
        try {
            IServiceInfoRegistry serviceInfoReg = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
            // The registry lookup runs only for URIs that passed the prefix test; a null mapping
            // means the URI is not recognised.
            IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(uri, false);
            if (resourceMapping != null)
                return true;
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    public long getRDMLicenseCacheExpiration(){
        return getLongConfigProperty("RDMLicenseCacheExpiration");
    }

    public long getRDMPermissionProjectConfigurationsCacheExpiration(){
        return getLongConfigProperty("RDMPermissionProjectConfigurationsCacheExpiration");
    }

    public boolean getUseBulkModeForArtifactCSVImport(){
        return getBooleanConfigProperty("useBulkModeForArtifactCSVImport");
    }

    /**
     * Scans the config directory for a ".mappingEvent" marker file, but only while the flag is
     * null or true. Once a scan finds no marker, false is kept for the JVM's lifetime, because the
     * field is static. If the directory cannot be resolved, the resulting exception is logged and
     * the flag becomes false.
     */
    public boolean isRenameInProgress() {
        try{
            if (isRenameInProgress == null || isRenameInProgress){
                File configDir = getConfigDirectory();
                // Reset before the scan, so a marker file that has been removed switches the flag
                // off on the next call.
                isRenameInProgress = false;
                File[] listFiles = configDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        // Both sides are lowercased with Locale.ENGLISH, so ".MappingEvent" also
                        // matches and the comparison does not depend on the default locale.
                        return ".mappingEvent".toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH));
                    }
                });
                if (listFiles != null && listFiles.length > 0){
                    isRenameInProgress = true;
                }
            }
        } catch (Exception e){
            getLog().error("Error occurred while looking for .mappingEvent file.", e);
            isRenameInProgress = false;
        }
        return isRenameInProgress;
    }

    public IJPIMappingService getJPIMappingService(){
        return (IJPIMappingService) ServiceManager.getService(this, IJPIMappingService.class);
    }

    public boolean isShowingVersionLabel() {
        // A missing value reads as false rather than null.
        Boolean result = getBooleanConfigProperty("publish.ShowVersionLabel");
        if (result == null) {
            return false;
        }
        return result;
    }

    public boolean getJAFQueryEnabled() {
        return getBooleanConfigProperty("jaf.query.enabled");
    }

    public boolean getShouldRemovePublishSpaceGenerators(){
        return getBooleanConfigProperty("publish.removePublishSpaceGenerators");
    }

    public long getRDMPublishLinksCacheExpiration(){
        // An absent value yields -1.
        Long value = getLongConfigProperty("RDMPublishLinksCacheExpiration");
        if (value == null) {
            return -1;
        }
        return value;
    }

    public boolean shouldStoreTempReportsInRepository() {
        // The Boolean getters from here on map a missing value to a fixed default. This one
        // defaults to false, while the next two default to true.
        Boolean value = getBooleanConfigProperty("RDMPublishStoreTemporaryReportsInRepository");
        if (value == null){
            return false;
        }
        return value;
    }

    public boolean shouldDeleteTempReportsAfterRetrieval() {
        Boolean value = getBooleanConfigProperty("RDMPublishDeleteTemporaryReportsAfterRetrieval");
        if (value == null){
            return true;
        }
        return value;
    }

    public boolean addLinksToTheReportEmbeddedImages() {
        Boolean value = getBooleanConfigProperty("RDMPublishAddLinksToReportEmbeddedImages");
        if (value == null){
            return true;
        }
        return value;
    }


    public int getRepurposedArtifactStorageBatchSize(){
        return getIntegerConfigProperty("repurpose.storage.artifactBatchSize");
    }

    public boolean isLinkValidityEnabled(){
        return getBooleanConfigProperty("com.ibm.team.web.validity.enabled");
    }

    public int getTracerStepsNo() {
        // Defaults to 10 when unset; negative values are made positive, so -5 yields 5.
        Integer value = getIntegerConfigProperty("RDMTracerSteps");
        if (value == null){
            return 10;
        }
        return Math.abs(value);
    }

    public int getIndexerWarningThreshold() {
        // Defaults to 1000 when unset; the sign is dropped with Math.abs.
        Integer value =  getIntegerConfigProperty("RDMIndexerWaitingThreshold");
        if(value == null){
            return 1000;
        }
        return Math.abs(value);
    }

    public boolean exposeDescriptionsInReportCoverPage(){
        Boolean value = getBooleanConfigProperty("RDMPublishExposeDescriptionsInReportCoverPage");
        if (value == null){
            return true;
        }
        return value;
    }

    public String getReqIfOSLCExportCreationFactoryURL(){
        return getRDMFrontSideURL().concat("/reqif_oslc/export");
    }

    public String getReqIfOSLCImportCreationFactoryURL(){
        return getRDMFrontSideURL().concat("/reqif_oslc/import");
    }

    public boolean getRDMUseOriginalImageOnWordImport() {
        Boolean value = getBooleanConfigProperty("WordImport.UseOriginalImagesFromShapes");
        if (value == null){
            return false;
        }
        return value;
    }

    public boolean getWordImportMergeSections() {
        Boolean value = getBooleanConfigProperty("WordImport.MergeSections");
        if (value == null){
            return false;
        }
        return value;
    }

    public boolean useNewLinksCacheBuilder() {
        // A missing value selects false.
        Boolean value = getBooleanConfigProperty("RDMPublishUseNewLinksCacheBuilder");
        if (value == null){
            return false;
        }
        return value;
    }

    public long getRDMPublishLinksCacheInitializationTimeout(){
        // An absent timeout yields -1, the same as for the links cache expiration.
        Long value = getLongConfigProperty("RDMPublishLinksCacheInitializationTimeout");
        if (value == null) {
            return -1;
        }
        return value;
    }

    public boolean includeCommentsWhenNotExplicitlyRequired() {
        Boolean value = getBooleanConfigProperty("RDMPublishIncludeCommentsByDefault");
        if (value == null){
            return true;
        }
        return value;
    }

    public boolean filterOutBindingsWithInvalidModule() {
        Boolean value = getBooleanConfigProperty("RDMFilterOutBindingsWithInvalidModule");
        if (value == null){
            return false;
        }
        return value;
    }

    public boolean filterOutArtifactsWithDescribeFailure() {
        Boolean value = getBooleanConfigProperty("RDMFilterOutArtifactsWithDescribeFailure");
        if (value == null){
            return false;
        }
        return value;
    }

    public boolean shouldQueryForReviewCommentsDirectly() {
        Boolean value = getBooleanConfigProperty("RDMQueryForReviewCommentsDirectly");
        if (value == null){
            return true;
        }
        return value;
    }

    public boolean buildLinksCacheForETL() {
        Boolean value = getBooleanConfigProperty("RDMPublishBuildETLLinksCache");
        if (value == null){
            return true;
        }
        return value;
    }

    public boolean printRTFLinkedArtifacts(){
        Boolean value = getBooleanConfigProperty("RDMPrintRTFLinkedArtifacts");
        if (value == null){
            return true;
        }
        return value;
    }

    /**
     * A missing value reads as true.
     */
    public boolean _enabledPathForStylesheets(){
        Boolean value = getBooleanConfigProperty("RDMEnablePathUsageForRRDGReporting");
        if (value == null){
            return true;
        }
        return value;
    }

    public boolean rdmPublishIncludeImagesOnHeadings(){
        Boolean value = getBooleanConfigProperty("RDMPublishIncludeImagesOnHeadings");
        if (value == null){
            return true;
        }
        return value;
    }

    public boolean rdmFilterPublishRequests(){
        Boolean value = getBooleanConfigProperty("RDMValidateParamsForPublishRequests");
        if (value == null){
            return true;
        }
        return value;
    }

    public String getReqIFOSLCPackageCreationFactoryURL(){
        // Returns the same URL as getReqIfOSLCImportCreationFactoryURL: the root followed by
        // "/reqif_oslc/import".
        return getRDMFrontSideURL().concat("/reqif_oslc/import");
    }

    public boolean disableLinkTypesPaging() {
        Boolean value = getBooleanConfigProperty("RDMPublishForceSingleResponseForLinkTypes");
        if (value == null){
            return false;
        }
        return value;
    }

    public boolean useProjectModificationsCache() {
        Boolean value = getBooleanConfigProperty("RDMPublishUseProjectModificationsCache");
        if (value == null){
            return false;
        }
        return value;
    }

    public boolean allowAsyncModeForETL(){
        Boolean value = getBooleanConfigProperty("RDMPublishAllowAsyncModeForETL");
        if (value == null){
            return false;
        }
        return value;
    }

    public boolean filterReportFeedsInTracer(){
        Boolean value = getBooleanConfigProperty("RDMPublishFilterReportFeedsInTracer");
        if (value == null){
            return false;
        }
        return value;
    }

    public boolean filterTemplateLibraryInTracer(){
        Boolean value = getBooleanConfigProperty("RDMPublishFilterTemplatesInTracer");
        if (value == null){
            return false;
        }
        return value;
    }

    public boolean debugSearchesForMappings() {
        Boolean value = getBooleanConfigProperty("RDMDebugSearchesForMappings");
        if (value == null){
            return false;
        }
        return value;
	}

    public Boolean enableVersionedMethodMetrics() {
        Boolean value = getBooleanConfigProperty("RDMEnableVersionedMethodMetrics");
        if (value == null){
            return false;
        }
        return value;
    }

	public boolean autoDeleteTRS2ResourcesFromArchived() {
		Boolean value = getBooleanConfigProperty("trs.trs20.auto.delete.from.archived");
		// Missing means false; otherwise the unboxed value is returned.
		return value == null ? false : value.booleanValue();
	}

    public int getLQESparqlBatchSize() {
        // Defaults to 100; a configured -250 yields 250.
        Integer value = getIntegerConfigProperty("RDMLQESparqlQueryBatchSize");
        if (value == null) {
            value=100;
        }
        return Math.abs(value);
    }

    public int getRDMETLPrimaryTextMaxCharacters() {
        // Defaults to 32767 characters when unset, and the sign is dropped.
        Integer value = getIntegerConfigProperty("RDMETLPrimaryTextMaxSize");
        if (value == null) {
            value=32767;
        }
        return Math.abs(value);
    }

    public boolean getRDMUseDescribePT() {
        Boolean value = getBooleanConfigProperty("RDMETLUsePrimaryTextFromDescribe");
        // Defaults to true when the key is missing.
        if (value != null) return value;
        return true;
    }

    public boolean getRDMDefaultHtmlNamespace() {
        Boolean value = getBooleanConfigProperty("RDMSetDefaultNamespaceToXHtml");
        if (value != null) return value;
        return false;
    }

    public int getMaxTRSMaintenancePosts() {
        Integer value = getIntegerConfigProperty("trs.max.maintenance.posts");
        // Both null and 0 become 1, so at least one post is allowed; -4 yields 4.
        if (value == null || value == 0) {
            value = 1;
        }
        return Math.abs(value);
    }

    public boolean continueIfErrorsDuringFullRebase(){
        Boolean value = getBooleanConfigProperty("RDMIgnoreRebaseErrorsAndContinue");
        if (value != null) return value;  // we do no error processing against the value returned
        return false;
    }

    public int getMaxLQEResultSetSize() {
        Integer value = getIntegerConfigProperty("trs.max.lqe.resultset");
        // Both null and 0 become 3000; other values lose their sign.
        if (value == null || value == 0) {
            value = 3000;
        }
        return Math.abs(value);
    }

    public boolean getRDMPublishUseLocaleForCommentsTimestamp() {
        Boolean value = getBooleanConfigProperty("RDMPublishUseLocaleForCommentsTimestamp");
        if (value != null) return value;
        return true;
    }

    public boolean shouldIgnoreLQEPermissionGrantErrors(){
        Boolean value = getBooleanConfigProperty("trs.ignore.lqe.grant.errors");
        if (value != null) return value;
        return true;
    }

    public boolean shouldGrantLQEPermissionAutomatically(){
        Boolean value = getBooleanConfigProperty("trs.auto.grant.access.lqe");
        if (value != null) return value;
        return true;
    }
    
	public boolean verifyVersionedURLs() {
		Boolean value = getBooleanConfigProperty("trs.validate.versioned.urls");
		if (value != null)
			return value;
		return true;
	}

    public int getDeletesOverlapPeriod() {
        // Defaults to 0 when unset; otherwise the absolute value is returned.
        Integer value = getIntegerConfigProperty("RDMPublishDeletesOverlapPeriod");
        if (value == null) {
            return 0;
        }
        return Math.abs(value);
    }

    public boolean enableSearchForDeletedArtifactsWhenValidatingLQE() {
        Boolean value = getBooleanConfigProperty("trs.validate.enable.thorough.search.for.deletes");
        if (value != null) return value;
        return true;
    }

    public boolean showMembersAsLinks() {
        Boolean value = getBooleanConfigProperty("RDMShowMembersAsLinks");
        if (value != null) return value;
        return true;
    }

    public boolean useWorkaroundFor103428(){
      // Defaults to false when the key is missing.
      Boolean value = getBooleanConfigProperty("trs.use.103428.workaround");
      if (value != null) return value;
      return false;
   }

    public String getReqIfOSLCDefinitionsCreationFactoryURL(){
        return getRDMFrontSideURL().concat("/reqif_oslc/definitions");
    }

    public String getReqIfOSLCDefinitionsQueryCapabilityURL(){
        // The query capability is the definitions creation factory path with "/query" appended.
        return getRDMFrontSideURL().concat("/reqif_oslc/definitions/query");
    }

    public String getViewsOSLCQueryCapabilityURL(){
        return getRDMFrontSideURL().concat("/views_oslc/query");
    }

	public boolean useLinkOwnershipParamToIdentifyETLRequests() {
        Boolean value = getBooleanConfigProperty("RDMPublishOwnLinksMeansETL");
        if (value != null) return value;
        return true;

	}

	public boolean reuseTextEmbedsDuringExtraction() {
        Boolean value = getBooleanConfigProperty("WordImport.reuseTextEmbedsDuringExtraction");
        if (value != null) return value;
        return true;

	}
	
	public String getLQEValidationTemporaryDirectory() {
		String value = getStringConfigProperty("lqe.validation.temp.dir");
		// A null or blank value, as judged by CharUtil.isNullOrBlank, yields null; any other value
		// has its placeholders expanded.
		if (CharUtil.isNullOrBlank(value))
			return null;
		return injectSystemProperty(value);
	}
	
    @Override
    public long getRogueQueryTimeout() {
        return getLongConfigProperty("query.rogue.timeout");
    }

    @Override
    public long getRogueQueryMonitorInterval() {
        return getLongConfigProperty("query.rogue.monitor.interval");
    }
    
	public boolean getView06DirectSqlEnabled() {
		// Defaults to false; the following query cache getter defaults to 0.
		Boolean value = getBooleanConfigProperty("view06.directSql.enabled");
		if (value != null)
			return value;
		return false;
	}
	
	public int getView06DirectSqlQueryCache() {
		Integer value = getIntegerConfigProperty("view06.directSql.queryCache");
		if (value != null)
			return value;
		return 0;
	}

    /**
     * Get the maximum number of results to return for a text search query.
     *
     * @return The number of expected results which should be returned for a search.
     */
    public int getGeneralTextSearchMaxResults() {
    	//the default is to grab one result
    	int returnValue = 1;
    	// Clamps the configured value to the range 1 to Integer.MAX_VALUE - 100. For example, 0
    	// becomes 1, 250 stays 250 and Integer.MAX_VALUE becomes Integer.MAX_VALUE - 100. A
    	// missing value or any Throwable from the lookup leaves the default of 1.
    	try{
    		Integer setValue = getIntegerConfigProperty("TextSearch.General.Trim");
    		if(setValue!=null){
    			returnValue = setValue.intValue();
    			if(returnValue<1){
    				returnValue = 1;
    			}
    			// Only the top 100 int values are affected, and they are lowered to
    			// Integer.MAX_VALUE - 100.
    			if(returnValue>Integer.MAX_VALUE - 100){
    				returnValue = Integer.MAX_VALUE - 100;
    			}
    		}
    	}catch(Throwable e){
    		//If we can not retrieve the configuration values just break out and do nothing.
    	}
    		return returnValue;
    }

    /**
     * Get the maximum number of results to return for a text search query in a module.
     *
     * @return The number of expected results which should be returned for a search.
     */
    public int getModuleTextSearchMaxResults() {
    	//the default is to grab one result
    	int returnValue = 1;
    	// Same clamping as the general search limit, but read from the module key: 1 when unset or
    	// failing, otherwise kept between 1 and Integer.MAX_VALUE - 100.
    	try{
    		Integer setValue = getIntegerConfigProperty("TextSearch.Module.Trim");
    		if(setValue!=null){
    			returnValue = ((Integer)setValue).intValue();
    			if(returnValue<1){
    				returnValue = 1;
    			}
    			if(returnValue>Integer.MAX_VALUE - 100){
    				returnValue = Integer.MAX_VALUE - 100;
    			}
    		}
    	}catch(Throwable e){
    		//If we can not retrieve the configuration values just break out and do nothing.
    	}
    		return returnValue;
    }

	public int getJAFStorageRetrieveMaxTryCount() {
		return getIntegerConfigProperty("JAFStorage.Retrieve.MaxTryCount");
	}

	public int getJAFStorageRetrieveTimeoutBetweenAttempts() {
		return getIntegerConfigProperty("JAFStorage.Retrieve.TimeoutBetweenAttempts");
	}

	public int getStorageTransactionPartitionSize() {
	      return getIntegerConfigProperty("ChangesetTransactionService.TransactionPartitionSize");
	}

	public boolean getEnableLinkConstraintsDuringClone() {
        // Defaults to false when the key is missing.
        Boolean value = getBooleanConfigProperty("enable.link.constraints.during.clone");
        if (value != null) return value;
        return false;
		
	}
	
	public boolean enableTRSBlackList() {
      // Defaults to false when the key is missing.
      Boolean value = getBooleanConfigProperty("trs2.enable.blacklist");
      if (value != null) return value;
      return false;
   
	}

	@Override
	public boolean getCoreBaseArtifactLinksWhenExporting() {
		return getBooleanConfigProperty("EnableCoreBaseArtifactLinksWhenExporting");
	}
	
	public int getIssueQueryResultsTTL() {
		return getIntegerConfigProperty("issue.query.ttl");
	}
	
	public boolean getAllowIbmNamespacesInSameAsUri() {
        Boolean value = getBooleanConfigProperty("allowIbmNamespacesInSameAsUri");
        // Defaults to true when the key is missing.
        if (value != null) return value;
        return true;
    }

	/**
	 * Fixed prefix of the head sections imported using word import.
	 * @return String containing the key value to identify head sections imported using word import
	 */
	public String getWordImportHeadIdentifier() {
		// This constant is also the filename prefix used by deleteWordImportTemporalFiles, so
		// changing it stops that cleanup from matching temp files created with the earlier prefix.
		return "_qHbAQNWcEemhqIPKrKXDcw";
	}

	public boolean useDiskBasedCollectionsForValidation(){
	    return getBooleanConfigProperty("useDiskBasedCollectionsForValidation");
	}

	public String getVDIAppenderName() {
		String value = getStringConfigProperty("rmVDI.appender.name");
		// A null or blank setting falls back to "rmVDI".
		if (CharUtil.isNullOrBlank(value))
			return "rmVDI";
		return value;
	} 
	
	public boolean showErrorsOnRPEReports() {
		Boolean value = getBooleanConfigProperty("show.errors.on.rpe.reports");
		// A missing value reads as false.
		return value != null ? value.booleanValue() : false;
	}
}
