/*
 * Drives the refresh-pending-changes toolbar button and its drop-down menu. A plain click
 * refreshes remote changes through the component sync model. If the "SANDBOXES" preference is set
 * and at least one sandbox is registered, a click instead refreshes local changes in every
 * registered sandbox and then remote changes. The drop-down offers both of those actions, plus one
 * entry per registered sandbox sorted by root path; each entry prompts for shareables and
 * refreshes either them or the whole sandbox. All work is queued on the shared IOperationRunner.
 * Preference and sharing-manager listeners keep the icon, tooltip and cached menu current; dispose
 * detaches them.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ICopyFileAreaEvent;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.OfflineManager;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Serves as its own menu creator, sharing-manager listener and preference listener; the
 * constructor registers the last two and dispose removes them.
 */
public class RefreshSandboxAction extends Action implements IMenuCreator, ICopyFileAreaListener, IPropertyChangeListener{
	/**
	 * Built lazily by getMenu and thrown away by reset or dispose; null means the next getMenu
	 * call builds a new menu.
	 */
	private MenuManager menuManager;
	/**
	 * Runs a local refresh of all registered sandboxes followed by a remote refresh; it is the
	 * second item of the drop-down.
	 */
	private Action findRemoteChangesAndSandboxes;
	/**
	 * Runs the remote-only refresh; it is the first item of the drop-down and the click fallback.
	 */
	private Action findRemoteChangesAction;
	/**
	 * Queue on which every refresh in this class is enqueued, so none of them runs on the caller's
	 * thread.
	 */
	private IOperationRunner runner; 
	private final Shell shell;
	/**
	 * Read on each decision about the click target, icon, tooltip and default menu item, so a
	 * preference change takes effect without rebuilding anything.
	 */
	private IPreferenceStore prefStore;

	public RefreshSandboxAction(Shell shell, IOperationRunner runner) {
		this.shell = shell;
		this.runner = runner;
        prefStore = UiPlugin.getDefault().getPreferenceStore();
        // Registering here lets propertyChange update the icon and tooltip as soon as the
        // refresh-action preference changes.
        prefStore.addPropertyChangeListener(this);
		setText(Messages.LocalWorkspaceChangesView_5);
		setImageDescriptor(getRefreshIcon());
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "com.ibm.team.filesystem.ide.ui.action_refreshpendingchanges"); //$NON-NLS-1$
		// Both sub-actions must exist before run or getMenu can be called, because those methods
		// use them without null checks.
		createLocalChangesAction();
		createRemoteChangesAction();
		setMenuCreator(this);
        ISharingManager sharingManager= FileSystemCore.getSharingManager();
        // Copy-file-area events reach change(), which resets the menu and icon when sandboxes are
        // added or removed.
        sharingManager.addListener(this);
	}
        
    /**
     * Reacts only to the refresh-action key and ignores every other preference. Because
     * getToolTipText is overridden to compute the text, calling setToolTipText(getToolTipText())
     * pushes the newly computed value to the action's listeners.
     */
    public void propertyChange(PropertyChangeEvent event) {
        String property= event.getProperty();
        if ("prefs_pending_changes_refresh_action".equals(property)) { //$NON-NLS-1$
            setImageDescriptor(getRefreshIcon());
            setToolTipText(getToolTipText());
        }
    }

    /**
     * Uses the same rule as run(). The sandbox icon appears only when the preference is
     * "SANDBOXES" and the sandbox count is nonzero; "SANDBOXES" with zero sandboxes still gives
     * REFRESH_ICON.
     */
    public ImageDescriptor getRefreshIcon(){
        ImageDescriptor icon= ImagePool.REFRESH_ICON;
        final String prefValue= prefStore.getString("prefs_pending_changes_refresh_action"); //$NON-NLS-1$
        if( prefValue.equals("SANDBOXES") ) { //$NON-NLS-1$
            if( FileSystemCore.getSharingManager().getRegisteredSandboxes().size() != 0){
                icon= ImagePool.REFRESH_SANDBOX_ENABLED_ICON;
            }
        }
        return icon;
    }

    /**
     * With "SANDBOXES" set, one sandbox selects RefreshSandboxAction_0 and two or more select
     * FindAllLocalChanges. Any other preference, or zero sandboxes, keeps
     * LocalWorkspaceChangesView_4.
     */
    public String getToolTipText() {
        String tooltipText= Messages.LocalWorkspaceChangesView_4;
        final String prefValue= prefStore.getString("prefs_pending_changes_refresh_action"); //$NON-NLS-1$
        if( prefValue.equals("SANDBOXES")){ //$NON-NLS-1$
            if(FileSystemCore.getSharingManager().getRegisteredSandboxes().size() != 0){
                int count= FileSystemCore.getSharingManager().getRegisteredSandboxes().size();
                tooltipText= count > 1 ? 
                             Messages.RefreshSandboxAction_FindAllLocalChanges :
                             Messages.RefreshSandboxAction_0 ;
            }
        }
        return tooltipText;
    }
    
    
    private void createRemoteChangesAction() {
        findRemoteChangesAction = new Action(Messages.RefreshSandboxAction_FindAllRemoteChanges) { 
            public void run() {
                // The repository list is read when the action runs, not when it is created, so
                // repositories added later are included.
                final List<ITeamRepository> repos = Arrays.asList(FileSystemResourcesPlugin.getComponentSyncModel().getTeamRepositories());
                runner.enqueue(Messages.LocalWorkspaceChangesView_1, new RepositoryOperation(repos) {
                    public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
                    throws TeamRepositoryException, OperationFailedException {
                       refreshRemoteChanges(monitor,problems);
                    }
                });
            }
        };
        // Binding to this command id lets a key binding for the command trigger the action.
        findRemoteChangesAction.setActionDefinitionId("com.ibm.team.filesystem.ide.ui.command.findAllRemoteChanges");  //$NON-NLS-1$
        findRemoteChangesAction.setImageDescriptor(ImagePool.REFRESH_ICON);
    }

    /**
     * The problem summary is set first so that any reported status appears under it. A
     * FileSystemException is turned into a status and reported rather than thrown. A
     * TeamRepositoryException propagates to the RepositoryOperation.
     */
    private void refreshRemoteChanges(IProgressMonitor monitor, IStatusCollector problems)
            throws TeamRepositoryException {
        try {
            problems.setProblemSummary(Messages.LocalWorkspaceChangesView_2,Messages.LocalWorkspaceChangesView_3);
            OfflineManager.getInstance().requestUpdate();
            IComponentSyncModel model = FileSystemResourcesPlugin.getComponentSyncModel();
            model.refresh(true, monitor);
        } catch (FileSystemException e) {
            problems.reportProblem(FileSystemStatusUtil.getStatusFor(e));
        }
    }
    
	private void createLocalChangesAction() {
	    findRemoteChangesAndSandboxes = new Action(Messages.RefreshSandboxAction_FindAllLocalChanges) { 
             public void run() {
                runner.enqueue(Messages.RefreshSandboxAction_FindAllLocalChangeTsask, new RepositoryOperation() {
                    public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
                            throws TeamRepositoryException, FileSystemException, OperationFailedException {
                        // Two ticks: one for the local sandbox refresh and one for the remote
                        // refresh. With no sandboxes the first tick is never claimed.
                        SubMonitor progress= SubMonitor.convert(monitor, 2);
                        ISharingManager sharingManager=FileSystemCore.getSharingManager();
                        Collection<ISandbox> sandboxes = sharingManager.getRegisteredSandboxes();
                        // With no registered sandboxes the local step is skipped, but the remote
                        // refresh below still runs.
                        if (!sandboxes.isEmpty()){
                            // A true value selects TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN and false
                            // selects OPTIMIZED_TRAVERSAL; refreshShareables and refreshSandbox
                            // make the same choice.
                            final boolean refreshEclipseResources = UiPlugin.getDefault().getPluginPreferences().getBoolean("prefs_skip_eclipse_resources_whenrefreshing"); //$NON-NLS-1$
                            sharingManager.getLocalChangeManager().refreshChanges(sandboxes.toArray(new ISandbox[sandboxes.size()]),
                                    refreshEclipseResources ? 
                                            ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN :
                                            ILocalChangeManager.RefreshType.OPTIMIZED_TRAVERSAL, 
                                    progress.newChild(1));
                            
                        }
                        // Runs after the local step inside the same operation, so local changes
                        // are recomputed before the remote model refreshes.
                        refreshRemoteChanges(progress.newChild(1),problems);
                        }
                });
            }
        };
        findRemoteChangesAndSandboxes.setActionDefinitionId("com.ibm.team.filesystem.ide.ui.command.findAllLocalChanges"); //$NON-NLS-1$
        findRemoteChangesAndSandboxes.setImageDescriptor(ImagePool.REFRESH_SANDBOX_ENABLED_ICON);
	}

    /**
     * Frees the cached menu and detaches both listeners. After this call, preference and sandbox
     * changes no longer update the action.
     */
    public void dispose() {
    	if (menuManager != null) {
    		menuManager.dispose();
    		menuManager = null;
    	}
        ISharingManager sharingManager=FileSystemCore.getSharingManager();
        sharingManager.removeListener(this);
        if (prefStore != null) {
            prefStore.removePropertyChangeListener(this);
        }
    }

	/**
	 * The first call builds and caches the menu. Later calls return the cached menu until reset
	 * clears it, so the per-sandbox entries reflect the sandboxes registered when the menu was
	 * built.
	 */
	public Menu getMenu(Control parent) {
		// Delayed creation of menu during which we look for the available sandboxes
		if (menuManager == null) {
			menuManager = new MenuManager();
			final Menu menu = menuManager.createContextMenu(parent);
			menu.addMenuListener(new MenuAdapter() {
                // Recomputed on every display because the sandbox count can change without the
                // menu being rebuilt.
                public void menuShown(MenuEvent e) {
                    MenuItem[] items = menu.getItems();
                    // items[1] is used below, so a menu with fewer than two items is left
                    // unchanged.
                    if( items.length <= 1){
                        return;
                    }
                    int count= FileSystemCore.getSharingManager().getRegisteredSandboxes().size();
                    // Index 0 is the remote-only action and index 1 the local-and-remote action,
                    // matching the add order below. For example, "SANDBOXES" with 3 sandboxes
                    // makes item 1 the default, mirroring run().
                    int defaultItem= 0;
                    final String prefValue= prefStore.getString("prefs_pending_changes_refresh_action"); //$NON-NLS-1$
                    if( prefValue.equals("SANDBOXES")){ //$NON-NLS-1$
                        if(count != 0){
                            defaultItem= 1;
                        }
                    }
                    menu.setDefaultItem(items[defaultItem]);
                    
                    // A count of 1 gives RefreshSandboxAction_0; a count of 0 or 2+ gives
                    // FindAllLocalChanges, and a count of 0 also disables the item on the next
                    // line.
                    String text= count > 1 ? 
                               Messages.RefreshSandboxAction_FindAllLocalChanges :
                               Messages.RefreshSandboxAction_0 ;
                               
                    items[1].setText(text);
                    items[1].setEnabled(count != 0 );
                }
            });
			// The order of these two adds fixes the item indexes that menuShown depends on.
			menuManager.add(findRemoteChangesAction);
			menuManager.add(findRemoteChangesAndSandboxes);
            ISharingManager sharingManager=FileSystemCore.getSharingManager();
            Collection<ISandbox> sandboxes = sharingManager.getRegisteredSandboxes();
			// The separator and sandbox entries are added only when at least one sandbox exists,
			// so an empty list leaves just the two global items.
			if (sandboxes.size() > 0) {
				menuManager.add(new Separator());
				addSandboxesToMenu(menuManager, sandboxes);
			}
			// Forces the SWT items to be created before the menu is returned, so menuShown finds
			// them.
			menuManager.update(true);
			return menu;
		}
		return menuManager.getMenu();
	}

   private void addSandboxesToMenu(MenuManager menuManager,
            Collection<ISandbox> sandboxes) {
        // Sorts a copy, leaving the sharing manager's collection untouched. String compareTo on OS
        // paths is case-sensitive and lexicographic, so "/a/x" sorts before "/b".
        List<ISandbox> result = new ArrayList<ISandbox>(sandboxes);
        Collections.sort(result, new Comparator<ISandbox>() {
            public int compare(ISandbox o1, ISandbox o2) {
                return o1.getRoot().toOSString()
                        .compareTo(o2.getRoot().toOSString());
            }
        });
        for (final ISandbox sandbox : result) {
            menuManager.add(createRefreshActionFor(sandbox));
        }
    }

	/**
	 * Each entry captures its own sandbox. A null result from the prompt means the dialog was
	 * cancelled and nothing is queued.
	 */
	private IAction createRefreshActionFor(final ISandbox sandbox) {
		String title = NLS.bind(Messages.RefreshSandboxAction_FindLocalChangesInSandbox,
                sandbox.getRoot().toOSString());
		Action refresh = new Action(title) {
			public void run() {
			    final Collection<IShareable> shareables = promptForSharablesToRefresh(sandbox, Messages.RefreshSandboxAction_1);
			    if (shareables == null) {
			        return;
			    }
                runner.enqueue(NLS.bind(Messages.RefreshSandboxAction_FindLocalChangesInSandboxTask, sandbox.getRoot().toOSString() ), 
                        new RepositoryOperation() {
                    public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
                            throws TeamRepositoryException, FileSystemException, OperationFailedException {
                        // An empty selection from the dialog means the whole sandbox is refreshed;
                        // otherwise only the chosen shareables are.
                        if (shareables.isEmpty()) {
                            refreshSandbox(sandbox, monitor);
                        } else {
                            refreshShareables(shareables, monitor);
                        }
                    }
                });
			}
		};
		return refresh;
	}

	public Menu getMenu(Menu parent) {
		// The drop-down has no cascading submenus.
		return null; // no sub-menus
	}

	/**
	 * Handles a plain button click with the same rule as the icon: the local-and-remote action
	 * runs only under "SANDBOXES" with at least one registered sandbox.
	 */
	public void run() {
	        Action actionToRun = findRemoteChangesAction;
            final String prefValue= prefStore.getString("prefs_pending_changes_refresh_action"); //$NON-NLS-1$
            if( prefValue.equals("SANDBOXES")){ //$NON-NLS-1$
                if(FileSystemCore.getSharingManager().getRegisteredSandboxes().size() != 0){
                    actionToRun = findRemoteChangesAndSandboxes; 
                }
            }
            actionToRun.run();
	}

	/**
	 * Clearing menuManager makes the next getMenu rebuild its sandbox entries. The icon and
	 * tooltip are then recomputed for the current sandbox count.
	 */
	void reset() {
		if (menuManager != null) {
			menuManager.dispose();
			menuManager = null;
		}
        setImageDescriptor(getRefreshIcon());
        setToolTipText(getToolTipText());
	}

	public void change(ICopyFileAreaEvent[] events) {
		boolean reset = false;
		// One matching event is enough, so the loop stops at the first one.
		for (ICopyFileAreaEvent event : events) {
			int reason = event.getReason();
			// sandboxes were added or removed
			if (reason == 9 
				|| reason == 10) {
				reset = true;
				break;
			}
		}
		if (reset) {
			// reset touches SWT menus and action state, so it is posted to the display thread
			// instead of running in the listener's thread.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					reset();
				}
			});
		}
	}

    /**
     * Returns null unless the dialog closed with OK; an OK result may be an empty collection,
     * which the caller treats as the whole sandbox.
     */
    Collection<IShareable> promptForSharablesToRefresh(final ISandbox sandbox, String title) {
        RefreshSandboxDialog dialog = new RefreshSandboxDialog(getShell(), sandbox, title);
        int result = dialog.open();
        if (result == Dialog.OK) {
            return dialog.getShareables();
        }
        return null;
    }

	private void refreshShareables(Collection<IShareable> shareables,
			IProgressMonitor monitor) throws FileSystemException {
		ISharingManager sharingManager = FileSystemCore.getSharingManager();
        final boolean refreshEclipseResources = UiPlugin.getDefault().getPluginPreferences().getBoolean("prefs_skip_eclipse_resources_whenrefreshing"); //$NON-NLS-1$
        ((LocalChangeManager)sharingManager.getLocalChangeManager()).refreshChanges(shareables, 
		        refreshEclipseResources ? 
		    		  ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN :
		    		  ILocalChangeManager.RefreshType.OPTIMIZED_TRAVERSAL,monitor);
	}

    /**
     * Wraps the single sandbox in an array and passes it to the same refreshChanges call used for
     * all sandboxes, with the same traversal-type preference.
     */
    void refreshSandbox(final ISandbox sandbox, IProgressMonitor monitor) throws FileSystemException {
        ISharingManager sharingManager = FileSystemCore.getSharingManager();
        final boolean refreshEclipseResources = UiPlugin.getDefault().getPluginPreferences().getBoolean("prefs_skip_eclipse_resources_whenrefreshing"); //$NON-NLS-1$
        sharingManager.getLocalChangeManager().refreshChanges(new ISandbox[] {sandbox}, 
                    refreshEclipseResources ?
                        ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN : 
                        ILocalChangeManager.RefreshType.OPTIMIZED_TRAVERSAL, 
                    monitor);
    }	
	
	public Shell getShell() {
		return shell;
	}
}
