/*
 * Runs the UI plugin as a singleton and persists two kinds of state. restoreState and saveState
 * copy EMF's global URI map to and from a workbench memento. restoreRepositoryState and
 * saveRepositoryState read and write the repository list as a UTF-8 XML file in the repository
 * client plugin's state location. When a workbench is running, start loads the repositories,
 * schedules their save for workbench shutdown and registers one ResourceListener with two
 * notifiers, and stop unregisters it. The TAG constants are shared between the two repository
 * methods, so renaming one stops files already written from being read back.
 */
package com.ibm.rdm.ui;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.AcceptancePolicy;
import com.ibm.rdm.repository.client.cache.CachingScheme;
import com.ibm.rdm.repository.client.cache.EvictionPolicy;
import com.ibm.rdm.repository.client.cache.EvictionStrategy;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public final class RDMUIPlugin extends AbstractUIPlugin {

    /**
     * Each saved URI mapping becomes one child memento of this type, holding a source string and a
     * target string.
     */
    protected static final String MEMENTO_TYPE_URI_MAPPING = "com.ibm.rdm.ui.uri_mapping";
    protected static final String MEMENTO_KEY_SOURCE = "source";
    protected static final String MEMENTO_KEY_TARGET = "target";
    protected static final String MEMENTO_KEY_URI_HISTORY = "com.ibm.rdm.ui.uri_history";
    protected static final String MEMENTO_KEY_FACTORY_ID = "factory";
    protected static final String MEMENTO_KEY_HISTORY = "history";

    /**
     * The filename to use when persisting repository state
     */
    public static final String FILENAME = "repositories.xml";
    /**
     * On read, presence alone sets the flag: restoreRepositoryState checks this tag and
     * cacheEnabled only for non-null, so the "true" written for them is never parsed.
     */
    public static final String TAG_IS_DEFAULT = "default";
    public static final String TAG_REPO = "entry";
    public static final String TAG_REPO_LIST = "repositories";
    public static final String TAG_REPO_NAME = "name";
    public static final String TAG_REPO_URL = "url";
    public static final String TAG_REPO_USERID = "user";
    public static final String TAG_IS_CACHE_ENABLED = "cacheEnabled";
    /**
     * The caching ID tags store policy class names and the ARG tags store each policy's memento
     * string. On restore, the factory create methods get them back exactly as written.
     */
    public static final String TAG_REPO_CACHING_ACCEPTANCE_ID = "cachingAcceptancePolicyId";
    public static final String TAG_REPO_CACHING_ACCEPTANCE_ARG = "cachingAcceptancePolicyArgument";
    public static final String TAG_REPO_CACHING_EVICTION_ID = "cachingEvictionPolicyId";
    public static final String TAG_REPO_CACHING_EVICTION_ARG = "cachingEvictionPolicyArgument";
    public static final String TAG_REPO_CACHING_ALGORITHM_ID = "cachingEvictionStrategyId";
    /**
     * Written for every repository as a boolean, but on restore it is applied only when it reads
     * true.
     */
    public static final String TAG_REPO_EXCLUDE_FROM_PROXY = "noProxy"; //$NON-NLS-1$
    public static final String UTF_8 = "utf-8";
    public static final String OPEN_WITH_PREFERENCE_PREFIX = "com.ibm.rdm.ui.openWith.";
    public static final String OPEN_EMBEDDED_PREFERENCE = "com.ibm.rdm.ui.win32.RDMOleEditor";
    public static final String OPEN_EXTERNAL_PREFERENCE = "com.ibm.rdm.ui.external.editors.RDMExternalEditor";
    
    //context sensitive help IDs
    public static String PREFERENCES_CSH = "com.ibm.rdm.ui.pref0100";
    public static String ATTRIBUTE_GROUP_EDITOR_CSH = "com.ibm.rdm.ui.age0100";
    public static String ATTRIBUTE_GROUP_SELECTION_CSH = "com.ibm.rdm.ui.modatt0100";
    public static String NEW_REPOSITORY_CSH = "com.ibm.rdm.ui.rep0100";
    public static String DOWNLOAD_FROM_SERVER_CSH = "com.ibm.rdm.ui.downsrv0100";
    public static String UPLOAD_TO_SERVER_CSH = "com.ibm.rdm.ui.upsrv0100";
    public static String ADD_ATTRIBUTE_CSH = "com.ibm.rdm.ui.adat0100";

    
    // The com.ibm.rdm.ui plugin id 
    public static final String PLUGIN_ID = "com.ibm.rdm.ui";
    
    /**
     * One listener object serves both the resource-change notifier and the repository list, so the
     * same instance must be removed from both in stop.
     */
    private final ResourceListener repoListener = new ResourceListener();

    // The shared instance.
    private static RDMUIPlugin plugin;
    
    /**
     * The constructor.
     */
    public RDMUIPlugin() {
        // The static instance is set when the framework constructs the plugin. Icons and
        // getPluginId go through getDefault, so they need this to have happened first.
        plugin = this;
    }

    /**
     * Returns the shared instance.
     */
    public static RDMUIPlugin getDefault() {
        return plugin;
    }

    public static String getPluginId() {
        // Reads the name from the bundle at runtime rather than returning PLUGIN_ID.
        return getDefault().getBundle().getSymbolicName();
    }

    /**
     * Rebuilds entries of EMF's process-wide URIConverter.URI_MAP. Children missing either string
     * are skipped. A source that is already mapped keeps its current target, so restored values
     * never replace mappings set earlier. A malformed URI is logged as a warning and the loop goes
     * on, so OK is returned even when some entries were dropped.
     */
    public IStatus restoreState(IMemento memento) {

        // restore URI mappings
        IMemento[] children = memento.getChildren(MEMENTO_TYPE_URI_MAPPING);
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                String source = children[i].getString(MEMENTO_KEY_SOURCE);
                if (source == null)
                    continue;
                String target = children[i].getString(MEMENTO_KEY_TARGET);
                if (target == null)
                    continue;
                try {
                	URI sourceURI = URI.createURI(source);
                	if(!URIConverter.URI_MAP.containsKey(sourceURI)) {
                        URIConverter.URI_MAP.put(sourceURI, URI.createURI(target));
                	}
                } catch (IllegalArgumentException iae) {
                    Status status = new Status(IStatus.WARNING, getBundle().getSymbolicName(), 0, iae.getLocalizedMessage(), iae);
                    getDefault().getLog().log(status);
                }
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * Writes every entry in the global map, including mappings added by other code at runtime, not
     * only those restored earlier, in the map's iteration order.
     */
    public IStatus saveState(IMemento memento) {

        // save URI mappings
        Iterator<Map.Entry<URI, URI>> iter = URIConverter.URI_MAP.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<URI, URI> entry = iter.next();
            IMemento child = memento.createChild(MEMENTO_TYPE_URI_MAPPING);
            child.putString(MEMENTO_KEY_SOURCE, entry.getKey().toString());
            child.putString(MEMENTO_KEY_TARGET, entry.getValue().toString());
        }
        return Status.OK_STATUS;
    }

    /**
     * Loads repositories.xml if it exists, and a missing file leaves the list unchanged. Each
     * entry is added to the shared list before its caching, default and proxy settings are
     * applied. Any exception, such as a bad URL, is logged and ends the loop, so entries read
     * before it stay loaded while later ones are not.
     */
    public void restoreRepositoryState() {
        RepositoryList repoList = RepositoryList.getInstance();
        File stateFile = getStateFile();
        if (stateFile.exists()) {
            try {
                FileInputStream input = new FileInputStream(stateFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, UTF_8));
                IMemento memento = XMLMemento.createReadRoot(reader);
                for (IMemento child : memento.getChildren(TAG_REPO)) {
                    String name = child.getString(TAG_REPO_NAME);
                    String url = child.getString(TAG_REPO_URL);
                    String userid = child.getString(TAG_REPO_USERID);
                    Repository repo = Factory.createRepository(name, userid, new URL(url));
                    repoList.addRepository(repo);
                    // Without the cacheEnabled attribute, caching is cleared explicitly. With it,
                    // the policy and strategy objects are rebuilt from the stored class names and
                    // arguments.
                    if(child.getString(TAG_IS_CACHE_ENABLED) == null) {
                        repo.setCachingScheme(null);
                    } else {
                        repo.setCachingScheme(CachingScheme.create(
                                AcceptancePolicy.create(child.getString(TAG_REPO_CACHING_ACCEPTANCE_ID),child.getString(TAG_REPO_CACHING_ACCEPTANCE_ARG)), 
                                EvictionPolicy.create(child.getString(TAG_REPO_CACHING_EVICTION_ID),child.getString(TAG_REPO_CACHING_EVICTION_ARG)), 
                                EvictionStrategy.create(child.getString(TAG_REPO_CACHING_ALGORITHM_ID))));
                    }
                    if (child.getString(TAG_IS_DEFAULT) != null) {
                        repoList.setDefaultRepository(repo);
                    }
                    // getBoolean returns null when the attribute is absent. Only a stored true is
                    // applied, so an absent or false value leaves the repository's own setting.
                    Boolean noProxy = child.getBoolean(TAG_REPO_EXCLUDE_FROM_PROXY);
                    if(noProxy != null && noProxy){
                        repo.setExcludeFromProxy(noProxy);
                    }
                }                
                reader.close();
            } catch (Exception e) {
                RDMPlatform.log(PLUGIN_ID, e);
            }
        }
    }

    /**
     * Rebuilds the whole file from the current list and overwrites it, so repositories removed
     * during the session also disappear from disk.
     */
    public void saveRepositoryState() {
        RepositoryList repoList = RepositoryList.getInstance();
        List<Repository> repositories = repoList.getRepositories();
        XMLMemento memento = XMLMemento.createWriteRoot(TAG_REPO_LIST);
        for (Repository repo : repositories) {
            IMemento entry = memento.createChild(TAG_REPO);
            entry.putString(TAG_REPO_NAME, repo.getName());
            entry.putString(TAG_REPO_URL, repo.getUrl().toString());
            entry.putString(TAG_REPO_USERID, repo.getUserId());
            CachingScheme cachingScheme = repo.getCachingScheme();
            if(cachingScheme != null) {
                entry.putString(TAG_IS_CACHE_ENABLED, "true");
                entry.putString(TAG_REPO_CACHING_ACCEPTANCE_ID,cachingScheme.getAcceptancePolicy().getClass().getName());
                entry.putString(TAG_REPO_CACHING_ACCEPTANCE_ARG,cachingScheme.getAcceptancePolicy().getMemento());
                entry.putString(TAG_REPO_CACHING_EVICTION_ID,cachingScheme.getEvictionPolicy().getClass().getName());
                entry.putString(TAG_REPO_CACHING_EVICTION_ARG,cachingScheme.getEvictionPolicy().getMememto());
                entry.putString(TAG_REPO_CACHING_ALGORITHM_ID,cachingScheme.getEvictionStrategy().getClass().getName());
            }
            // Compares by identity: the entry is marked default only if it is the very object the
            // list returns as its default.
            if (repo == repoList.getDefaultRepository()) {
                entry.putString(TAG_IS_DEFAULT, "true");
            }
            
            entry.putBoolean(TAG_REPO_EXCLUDE_FROM_PROXY, repo.isExcludeFromProxy());
        }

        File file = getStateFile();
        try {
            FileOutputStream stream = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(stream, UTF_8);
            memento.save(writer);
            writer.close();
        } catch (IOException e) {
            // un expected IO error but we shouldn't bother the user -
            // just log?
            RDMPlatform.log(RDMUIPlugin.PLUGIN_ID, e);
        }
    }

    private File getStateFile() {
        // The file lives in the repository client plugin's state location, not in this plugin's
        // own.
        return RDMRepositoryClientPlugin.getDefault().getStateLocation().append(FILENAME).toFile();
    }

    /**
     * Without a running workbench, everything after super.start is skipped, so repositories are
     * neither loaded nor saved and no listeners are registered.
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        
        if (PlatformUI.isWorkbenchRunning()) {
            restoreRepositoryState();
            
            PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener(){
                public void postShutdown(IWorkbench workbench) {
                }
                // The save runs before shutdown goes ahead. Returning true never vetoes the
                // shutdown, even when saving logged an error.
                public boolean preShutdown(IWorkbench workbench, boolean forced) {
                    saveRepositoryState();
                    return true;
                }
            });
            ResourceChangeNotifier.getInstance().addListener(repoListener);
            RepositoryList.getInstance().addListener(repoListener);
        }
    }

    /**
     * Removes the listener from both notifiers, even when start skipped registering it, before the
     * superclass stops the bundle.
     */
    public void stop(BundleContext context) throws Exception {
        RepositoryList.getInstance().removeListener(repoListener);
        ResourceChangeNotifier.getInstance().removeListener(repoListener);
        super.stop(context);
    }
    
    public static final String INTERNAL_PREF_ID = "com.ibm.rdm.ui.webbrowser.useinternal";
    public static final String RRC_PARAMETER_PREFIX = "rrc";
    
    /**
     * Seeds only the default value of the internal-browser preference. A value stored explicitly
     * in the store still takes precedence.
     */
    protected void initializeDefaultPreferences(IPreferenceStore store) {
        store.setDefault(INTERNAL_PREF_ID, true);
    }
}
