/*
 * Plug-in activator that keeps one static instance and starts and stops the ignore-manager event
 * connector over the bundle's life. It also exposes static helpers for logging and for configuring
 * operations from preferences. The constructor records the instance, start() makes sure the
 * resources workspace exists before the connector starts, and stop() halts the connector and the
 * external compare tool threads before clearing the instance. log() and configureOperation() reach
 * the plug-in through getDefault(), so they need the instance set: after construction and before
 * stop() clears it.
 */
package com.ibm.team.filesystem.rcp.core.internal;

import com.ibm.team.filesystem.client.operations.ICheckinOptions;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.client.operations.IRefreshingOperation;
import com.ibm.team.filesystem.rcp.core.internal.changes.ActiveWorkspaceManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.IActiveWorkspaceManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.compare.ExternalCompareToolsUtil;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.IgnoreManagerEventConnector;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Preferences;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
@SuppressWarnings( { "restriction", "deprecation" } )
public class FileSystemResourcesPlugin extends Plugin {

    public static final String ID = "com.ibm.team.filesystem.rcp.core"; //$NON-NLS-1$

    public static final String PROVIDER_ID = "com.ibm.team.filesystem.rcp.core.provider"; //$NON-NLS-1$

    // preference names
    public static final String SHOW_ALL_FLOW_TARGETS_PREFERENCE = "show_all_flow_targets"; //$NON-NLS-1$
    public static final boolean SHOW_ALL_FLOW_TARGETS_PREFERENCE_DEFAULT = false;

    public static final String SHOW_ALL_BASELINES_PREFERENCE = "show_all_baselines"; //$NON-NLS-1$
    public static final boolean SHOW_ALL_BASELINES_PREFERENCE_DEFAULT = true;

    public static final String MAX_CHANGES_PER_CHANGE_SET = "max_changes_per_change_set"; //$NON-NLS-1$
    public static final int MAX_CHANGES_PER_CHANGE_SET_DEFAULT = 1000;

    public static final String LOGICAL_MODEL_SUPPORT = "logical_model_support"; //$NON-NLS-1$
    public static final boolean LOGICAL_MODEL_SUPPORT_DEFAULT = false;

    public static final String BACKUP_IN_SHED_ENABLED = "backup_in_shed_enabled"; //$NON-NLS-1$
    public static final boolean BACKUP_IN_SHED_ENABLED_DEFAULT = false;

    public static final String BACKUP_IN_SHED_MAX_FILE_SIZE = "backup_in_shed_max_file_size"; //$NON-NLS-1$
    public static final int BACKUP_IN_SHED_MAX_FILE_SIZE_DEFAULT = 1;

    public static final String BACKUP_IN_SHED_LIFESPAN = "backup_in_shed_lifespan"; //$NON-NLS-1$
    public static final int BACKUP_IN_SHED_LIFESPAN_DEFAULT = 7;

    public static final String NON_ATOMIC_COMMIT_PREFERENCE = "non_atomic_commit"; //$NON-NLS-1$
    public static final String NON_ATOMIC_COMMIT_FILE_UPDATE_LIMIT_PREFERENCE = "non_atomic_commit_file_update_limit"; //$NON-NLS-1$

    public static final String AUTO_REFRESH_ENABLED = "autorefresh_enabled"; //$NON-NLS-1$
    public static final boolean AUTO_REFRESH_ENABLED_DEFAULT = false;

    // Shared instance, set by the constructor and reset to null at the end of stop(); getDefault()
    // returns null outside that window.
    private static FileSystemResourcesPlugin plugin;

    /**
     * The constructor
     */
    public FileSystemResourcesPlugin() {
        // A second construction while the first instance is still recorded throws. Once stop() has
        // reset the field to null, a new instance is accepted.
        if (plugin != null) {
            throw new IllegalStateException("FileSystemResourcesPlugin is being instantiated twice."); //$NON-NLS-1$
        }
        plugin = this;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // make sure the resources workspace is available before starting
        ResourcesPlugin.getWorkspace();
        // Runs only after the workspace call above has returned. In stop() it is halted first,
        // before the compare-tool threads and the superclass shutdown.
        IgnoreManagerEventConnector.getInstance().start();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        IgnoreManagerEventConnector.getInstance().stop();
        ExternalCompareToolsUtil.stopAllThreads();
        super.stop(context);
        // Cleared only after super.stop, so getDefault(), and with it log() and
        // configureOperation(), still return the instance while the superclass stops.
        plugin = null;
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static FileSystemResourcesPlugin getDefault() {
        return plugin;
    }

    public static IActiveWorkspaceManager getActiveWorkspaceManager() {
        return ActiveWorkspaceManager.getInstance();
    }

    public static IComponentSyncModel getComponentSyncModel() {
        return ComponentSyncModel.getInstance();
    }

    public static void log(Throwable t) {
        // Needs getDefault() to be non-null. Wraps the throwable in a status tied to this bundle
        // and writes it to the plug-in's log.
        getDefault().getLog().log(StatusUtil.newStatus(getDefault().getBundle(), t));
    }

    /**
     * Configure any IFileSystemOperation as required including but not limited to:
     * <ul>
     * <li>set IRefreshable.setRefreshBeforeRun(false)</li>
     * <li>Setup attributes from preferences, etc.</li>
     * </ul>
     * 
     * @param operation
     *            The operation that needs configuring. May be null.
     */
    public static void configureOperation(IFileSystemOperation operation) {
        // The preferences are read before the type checks, so getDefault() must be non-null even
        // when the operation is null or matches neither interface.
        Preferences prefStore = getDefault().getPluginPreferences();
        // A null operation fails both instanceof tests and is left untouched. An operation
        // implementing both interfaces gets both settings.
        if (operation instanceof IRefreshingOperation) {
            ((IRefreshingOperation) operation).setRefreshBeforeRun(false);
        }
        if (operation instanceof ICheckinOptions) {
            // Non-atomic commit is switched on or off from preferences on every call. When it is
            // on, the upload limit comes from its own preference, e.g. a stored limit of 50 gives
            // enableNonAtomicCommit(50). No default constants exist for these two keys, so unset
            // values read as the Preferences fallbacks false and 0.
            boolean enabled = prefStore.getBoolean(NON_ATOMIC_COMMIT_PREFERENCE);
            if (enabled) {
                int numberUploads = prefStore.getInt(NON_ATOMIC_COMMIT_FILE_UPDATE_LIMIT_PREFERENCE);
                ((ICheckinOptions) operation).enableNonAtomicCommit(numberUploads);
            } else {
                ((ICheckinOptions) operation).disableNonAtomicCommit();
            }
        }
    }
}
