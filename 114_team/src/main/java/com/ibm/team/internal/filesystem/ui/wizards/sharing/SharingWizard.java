/*
 * Runs the Eclipse Team "share project" wizard, which either shares selected projects into a
 * repository workspace component or reconnects projects that can be autoconnected. The input set
 * by init or by the adapter's init decides the page set, so it must exist before addPages runs.
 * addPages builds the pages, getPageOrder picks which of them are shown, and performFinish turns
 * the page choices into a TargetWorkspaceConfiguration. performShare then queues a background
 * repository job that checks where the sandbox sits and applies the ignore settings. The job then
 * autoconnects, creates or reuses a workspace and component, and runs a share operation whose
 * handler shows warning dialogs on the UI thread.
 */
package com.ibm.team.internal.filesystem.ui.wizards.sharing;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.client.operations.IMultipleSandboxShare;
import com.ibm.team.filesystem.client.operations.IShareOperation;
import com.ibm.team.filesystem.client.util.ConnectionUtil;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.ui.internal.util.StatusDialog;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.ignore.ConfigureIgnoresPage;
import com.ibm.team.internal.filesystem.ui.util.SymbolicLinkDetailsDialog;
import com.ibm.team.internal.filesystem.ui.util.WarnShareUser;
import com.ibm.team.internal.filesystem.ui.wizards.TeamAreaSelectionPage;
import com.ibm.team.internal.filesystem.ui.wizards.TeamPlaceSelectionPage;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.wizards.BaseWizardPage;
import com.ibm.team.repository.rcp.ui.wizards.ChainedWizard;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.ui.IConfigurationWizard;
import org.eclipse.team.ui.IConfigurationWizardExtension;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("restriction")
public class SharingWizard extends ChainedWizard implements IConfigurationWizard, IAdaptable {
	
    private TeamPlaceSelectionPage teamPlacePage;
    private TeamAreaSelectionPage teamAreaPickerPage;
    private AutoconnectProjectPage autoConnectPage;
    private UnsharedProjectSelectionPage projectSelectionPage;
    private ConfigureIgnoresPage configureIgnoresPage;
    
    /**
     * Replaced wholesale by init or by the adapter's init; every page and both finish paths read
     * it, so it must be set before addPages.
     */
    private SharingWizardInput input;
    /**
     * Placeholder page added after all real pages and never listed by getPageOrder; its createBody
     * is used only to call the wizard's initialized() hook.
     */
    private IWizardPage tempPage = new BaseWizardPage("temp", "temp", null) { //$NON-NLS-1$ //$NON-NLS-2$
		protected void createBody(Composite parent) {
			SharingWizard.this.initialized();
    	}
    };;
    
    
    public void addPages() {
    	ImageDescriptor banner = ImagePool.WIZ_SHARING;
	    
		setWindowTitle(Messages.SharingWizard_shareProjectsWindowTitle);
	    // In autoconnect mode only the autoconnect page and the project selection page are built,
	    // so teamPlacePage, teamAreaPickerPage and configureIgnoresPage stay null; performCancel
	    // checks for that.
	    if (input.isAutoconnect()) {
	    	autoConnectPage = new AutoconnectProjectPage("AutoconnectPage", input, banner); //$NON-NLS-1$
	    	addPage(autoConnectPage);
	    } else {
		    teamPlacePage = new TeamPlaceSelectionPage("TeamPlacePage", Messages.SharingWizard_selectComponentPageName, banner, true, "com.ibm.team.filesystem.ide.ui.page_teamplaceselection_sharing"); //$NON-NLS-1$ //$NON-NLS-2$
		    teamPlacePage.setDescription(Messages.SharingWizard_selectComponentPageDescription);
	    	addPage(teamPlacePage);
	    	// The area picker is built from the place page so it can read the repository and
	    	// workspace choices made there.
	    	teamAreaPickerPage = new TeamAreaSelectionPage(teamPlacePage);
	    	addPage(teamAreaPickerPage);
	    	configureIgnoresPage = new ConfigureIgnoresPage(input);
	    	addPage(configureIgnoresPage);
	    }
	    projectSelectionPage = new UnsharedProjectSelectionPage("UnsharedProjectsPage",  //$NON-NLS-1$
	    	Messages.SharingWizard_unsharedProjectsPageName,
	    	banner,
	    	input);
	    addPage(projectSelectionPage);
	    // The chained superclass adds its pages after this wizard's own, and tempPage goes last of
	    // all.
	    super.addPages();
	    addPage(tempPage);
    }
    
    @Override
    public boolean performCancel() {
    	// The finally block makes the ignores page cancel its changes even if the superclass
    	// cancel throws; the null check covers autoconnect mode.
    	try {
    		return super.performCancel();
    	} finally {
    		if (configureIgnoresPage != null)
    			configureIgnoresPage.performCancel();
    	}
    }
    
    public boolean performFinish() {
		SharingWizardInput.TargetWorkspaceConfiguration twc;
		// With nothing to share, a null configuration tells performShare to do only the
		// autoconnect work.
		if (input.getProjectsToShare().isEmpty())
			twc = null;
		else {
			twc = new SharingWizardInput.TargetWorkspaceConfiguration();
			twc.setWorkspaceName(teamPlacePage.getWorkspaceName());
			twc.setCreatingNewWorkspace(teamPlacePage.creatingNewWorkspace());
			twc.setCollaborate(!teamAreaPickerPage.dontCollaborate());
			// Picks the team area source: a new collaborating workspace uses the picker's
			// selection, a new stand-alone workspace uses null, and an existing workspace uses the
			// place page's selection.
			twc.setTeamAreaSelection(twc.isCreatingNewWorkspace() ?
					(twc.isCollaborate() ? teamAreaPickerPage.getTeamAreaSelection() : null) :
					teamPlacePage.getTeamSelection());
			twc.setRepository(teamPlacePage.getRepository());
		}
		performShare(twc);
		// Returns at once because the work runs in a queued job, so the wizard closes before
		// sharing ends and failures surface through the job.
		return true;
	}
  
	private void performShare(final SharingWizardInput.TargetWorkspaceConfiguration twc) {
		// The repository set is empty when twc is null, so the operation then has no repository to
		// log in to.
		Collection<ITeamRepository> repos = new HashSet<ITeamRepository>();
		if (twc != null)
			repos.add(twc.getRepository());
		
		final List<IProject> projectsToShare = input.getProjectsToShare();
		final Collection<IProject> projectsToConnect = input.getProjectsToConnect();
		JobRunner.enqueue(Messages.SharingWizard_shareProjectsJobName, true, 
		  new RepositoryOperation(repos) {
			public void repositoryRun(IProgressMonitor progress, IStatusCollector problems) 
			        throws TeamRepositoryException, FileSystemException, OperationFailedException {
				// Budget of 101 units: 1 for ignore files, 5 for autoconnect and the workspace
				// steps; later it is reset to 100 for the share itself.
				SubMonitor monitor = SubMonitor.convert(progress, 101);
				if (!projectsToShare.isEmpty()) {
					// Every project's parent is the Eclipse workspace root, so checking the first
					// project in it that has an enclosing sandbox is enough. The loop stops there
					// either way, and it throws only when a sandbox exists strictly above the
					// workspace root: with the root at /home/ws, a sandbox at /home/ws passes, but
					// one at /home fails.
					for (IProject project : projectsToShare) {
						if (!isInWorkspace(project)) continue;
						ILocation workspacePath = new PathLocation(project.getParent().getLocation());
						// May be null when no enclosing sandbox exists, and such a project is
						// skipped.
						ISandbox sandbox = findSandbox(workspacePath);
						if (sandbox == null) continue;
						ILocation sandboxPath = sandbox.getRoot();
						if (sandboxPath.equals(workspacePath)) break;
						if (sandboxPath.isPrefixOf(workspacePath)) {
							throw new FileSystemStatusException(
								StatusUtil.newStatus(this, NLS.bind(
									Messages.SharingWizard_0, workspacePath.toOSString(), 
									sandboxPath.toOSString())));
						}
						break;
					}
				
					// We know what component we want to share, now check if we need ignore files added
					configureIgnoresPage.performFinish(monitor.newChild(1));
				}
				// When nothing will be shared, the remaining work shrinks to the 5 autoconnect
				// units so the progress bar still reaches its end.
				if (projectsToConnect.size() > 0) {
					if (twc == null)
						monitor.setWorkRemaining(5);
					input.autoconnectProjects(projectsToConnect, monitor.newChild(5));
				}
				
				if (twc == null)
					return;
				
				monitor.setTaskName(Messages.SharingWizard_GETTING_REMOTE_WORKSPACE_PROGRESS); 
				// We have projects to share. Get the workspace and component handles of the component to share.
				WorkspaceComponentWrapper componentWrapper = null;
				IFolderHandle parentFolder = null;
				String[] path = null;
				// Three ways to get a target: a new workspace that joins a stream, a new workspace
				// with a new component, or a component chosen in an existing workspace.
				if (twc.isCreatingNewWorkspace()) {
					// Create the new workspace
					IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(twc.getRepository());
					IWorkspaceConnection workspace = wm.createWorkspace(twc.getRepository().loggedInContributor(), 
						twc.getWorkspaceName(), "", monitor.newChild(10)); //$NON-NLS-1$
					if (twc.isCollaborate()) {
						// Get the component from the stream
						WorkspaceComponentWrapper componentInStream = twc.getTeamAreaSelection().getComponent();
						// The selection may already hold the component; otherwise it is fetched
						// from the repository.
						if (componentInStream == null) {
							componentInStream = twc.getTeamAreaSelection().getComponent(twc.getRepository(), monitor.newChild(5));
						}
						
						IWorkspaceConnection streamConnection = ConnectionUtil.getConnection(twc.getRepository(), 
								twc.getTeamAreaSelection().getPlace().getWorkspace(),
								monitor.newChild(5));
						// Add the components
						List components = streamConnection.getComponents();
						List<IFlowNodeConnection.IComponentAdditionOp> addComponents = new ArrayList<IFlowNodeConnection.IComponentAdditionOp>();
						for (Iterator iterator = components.iterator(); iterator.hasNext();) {
							IComponentHandle next = (IComponentHandle) iterator.next();
							IFlowNodeConnection.IComponentAdditionOp op = workspace.componentOpFactory().addComponent(next, streamConnection, false);
							addComponents.add(op);
						}
						workspace.applyComponentOperations(addComponents, monitor.newChild(5));

						// Add the stream as a collaborator
						FlowTableUtil.addCollaboration(workspace, streamConnection, monitor.newChild(5));
						
						// Rebinds the chosen stream component to the new workspace so the share
						// goes into the new workspace, not the stream.
						componentWrapper = WorkspaceComponentWrapper.newWrapper(workspace, componentInStream.getComponent());
						parentFolder = twc.getTeamAreaSelection().getParentFolder();
						path = twc.getTeamAreaSelection().getPath();
					} else {
						// Create the new component
						IComponent newComponent = wm.createComponent(twc.getWorkspaceName(), twc.getRepository().loggedInContributor(),
								monitor.newChild(5));
						workspace.addComponent(newComponent, false, monitor.newChild(5));
						componentWrapper = WorkspaceComponentWrapper.newWrapper(workspace, newComponent);
						parentFolder = newComponent.getRootFolder();
						path = new String[0];
					}
				} else {
					// The existing stream contains the component
					componentWrapper = twc.getTeamAreaSelection().getComponent();
					if (componentWrapper == null) {
						componentWrapper = twc.getTeamAreaSelection().getComponent(twc.getRepository(), monitor.newChild(15));
					}
					parentFolder = twc.getTeamAreaSelection().getParentFolder();
					path = twc.getTeamAreaSelection().getPath();
				}
			
				// Leaves 100 units: 1 for share() and 99 for run(); the nested project steps come
				// after these.
				monitor.setWorkRemaining(100);
				IWorkspaceConnection connection = componentWrapper.getWorkspaceConnection();
				IComponent component = componentWrapper.getComponent();
				// Share the project into the new workspace and component
				FileSystemResourcesPlugin.getActiveWorkspaceManager().activate(connection.getResolvedWorkspace());
				LocalWorkspaceChangesView.requestShowPendingView();
				List<ILocation> pathsToShare = new ArrayList<ILocation>(projectsToShare.size());
				// Nested projects are left out of the share paths, because their files are already
				// under an enclosing shared project; they are autoconnected after the share.
				final Set<IProject> nestedProjects = findNestedProjects(projectsToShare);
				for (IProject project : projectsToShare) {
					if (nestedProjects.contains(project)) continue;
					org.eclipse.core.runtime.IPath projectPath = project.getLocation();
					// A project without a location is reported as a problem rather than thrown, so
					// the other projects are still shared.
					if (projectPath != null)
						pathsToShare.add(new PathLocation(projectPath));
					else
						problems.reportProblem(StatusUtil.newStatus(this, 
								NLS.bind(Messages.SharingWizard_UnableToShareProjectDueToLocationMissing, project.getName())));
				}
				
				// The share operation calls this handler from the job thread, so each dialog is
				// shown through Display.syncExec.
				WarnShareUser handler = new WarnShareUser(null, Messages.SharingWizard_shareProjectsHandlerTitle) {
					@Override
					public int multipleSandboxesForConfigurations(
							final Collection<? extends IMultipleSandboxShare> shares) {
						// Starts as CANCEL so any dialog result other than OK cancels; the
						// one-element array lets the Runnable hand its result back.
						final int[] result = new int[]{IDialogConstants.CANCEL_ID};
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								IStatus status = createStatus(shares);
								StatusDialog dialog = new StatusDialog(
									null,
									Messages.SharingWizard_MultiSandboxShareTitle,
									NLS.bind(Messages.SharingWizard_MultiSandboxShareMessage, component.getName()),
									null,
									status,
									7);
								if (dialog.open() == IDialogConstants.OK_ID) {
									result[0] = IDialogConstants.OK_ID;
								}
							}
						});
						return result[0];
					}

					IStatus createStatus(Collection<? extends IMultipleSandboxShare> shares) {
						List<IStatus> info = new ArrayList<IStatus>();
						for (IMultipleSandboxShare share : shares) {
							accumulateStatus(share, info);
						}
						// A single entry is returned as it is; zero or several entries are wrapped
						// in one multi-status.
						return info.size() == 1
							? info.get(0)
							: StatusUtil.newStatus(this, Messages.SharingWizard_MultipleSandboxSharesMultiStatus, info);
					}

					// Adds one status per pair of shareable and other sandbox: a shareable in S1
					// within a share listing S1, S2 and S3 adds two entries, for S2 and S3.
					private void accumulateStatus(IMultipleSandboxShare share, List<IStatus> info) {
						Collection<ISandbox> sandboxes = share.getSandboxes();
						Collection<IShareable> shareables = share.getShareables();
						String componentName = component.getName();
						for (IShareable shareable : shareables) {
							Collection<ISandbox> others = getOtherSandboxes(shareable, sandboxes);
							for (ISandbox other : others) {
								info.add(StatusUtil.newStatus(this, 
									NLS.bind(Messages.SharingWizard_MultipleSandboxSharesStatus, new Object[]{
										shareable.getFullPath().toOSString(),
										componentName,
										other.getRoot().toOSString()
									})));
							}
						}
					}

					private Collection<ISandbox> getOtherSandboxes(IShareable shareable, Collection<ISandbox> sandboxes) {
						Collection<ISandbox> result = new ArrayList<ISandbox>(sandboxes.size());
						for (ISandbox sandbox : sandboxes) {
							// A sandbox counts as "other" only if it is not equal to the sandbox
							// the shareable itself belongs to.
							if (! sandbox.equals(shareable.getSandbox())) {
								result.add(sandbox);
							}
						}
						return result;
					}
					
					/**
					 * Shows the symbolic link details when the links found need a prompt
					 * according to the link warning preference.
					 * 
					 * @param anyBrokenLinks <code>true</code> iff any of the links
					 *            found are broken
					 * @param anyNonInteroperableLinks <code>true</code> iff any of the
					 *            links found are non interoperable
					 * @param shareables the objects to be shared
					 * @param targets the linked to paths
					 * @param directoryLinks directoryLinks[i] indicates if shareables[i] is a link
					 * 		  to a directory
					 * @param broken broken[i] indicates if shareables[i] is a broken symbolic link
					 * @param nonInteroperable nonInteroperable[i] indicates if shareables[i] is a non
					 *            interoperable symbolic link
					 */
					public void linkWarnings(
						final boolean anyBrokenLinks,
						final boolean anyNonInteroperableLinks,
						final IShareable[] shareables,
						final String[] targets,
						final Boolean[] directoryLinks,
						final Boolean[] broken,
						final Boolean[] nonInteroperable
					) {
						// Does nothing outside a running workbench. The checkinLinkWarnings
						// preference sets the prompt: 0 prompts for broken and non-interoperable
						// links, 1 only for broken ones, and any other value never prompts.
						if (PlatformUI.isWorkbenchRunning()) {
							DialogUtil.pauseIfNeededBeforeShowingDialog();
							final IPreferenceStore store =
								UiPlugin.getDefault().getPreferenceStore();
							final boolean promptForBroken =
								(((store.getInt("checkinLinkWarnings") == 0)) || //$NON-NLS-1$
								 ((store.getInt("checkinLinkWarnings") == 1))); //$NON-NLS-1$
							final boolean promptForNonInteroperable =
								(((store.getInt("checkinLinkWarnings") == 0))); //$NON-NLS-1$

							// The dialog opens only when at least one kind of link that was found
							// is also a kind the preference prompts for.
							if ((anyBrokenLinks && promptForBroken) ||
									(anyNonInteroperableLinks && promptForNonInteroperable)) {
								Display.getDefault().syncExec(new Runnable() {
									public void run() {
										SymbolicLinkDetailsDialog dialog = new
											SymbolicLinkDetailsDialog(
												null,
												promptForNonInteroperable,
												shareables,
												targets,
												directoryLinks,
												broken,
												nonInteroperable
											);
										dialog.open();
										// If the user says not to ask again, stop prompting for any link warnings
										if (!dialog.shouldPromptAgain()) {
											// 2 matches neither prompt check, so later shares stop
											// showing link warnings.
											store.setValue("checkinLinkWarnings", 2); //$NON-NLS-1$
										}
									}
								});
							}
						}
					}
				};

				// share() is passed the connection, component, parent folder, path segments and
				// project paths, and run() then gets 99 of the 100 units.
				IShareOperation shareOp = IOperationFactory.instance.getShareOperation(handler);
				shareOp.share(connection, null, component, parentFolder, path, pathsToShare, true, monitor.newChild(1));
				shareOp.run(monitor.newChild(99));
				// Nested projects are skipped by the share, so their descriptions are built and
				// they are autoconnected here instead.
				if (nestedProjects.size() > 0) {
					input.buildProjectDescriptions(nestedProjects.toArray(new IProject[nestedProjects.size()]), monitor.newChild(1));
					input.autoconnectProjects(nestedProjects, monitor.newChild(1));
				}
			}
			
			// Compares each pair of projects once. If a later project contains p1, p1 is marked
			// and its scan ends; if p1 contains a later one, that one is marked. Projects without
			// a location are skipped. For [/a, /a/b, /a/c], /a/b and /a/c are nested; for [/a/b,
			// /a], /a/b is nested. When two paths are equal, the earlier project is marked,
			// because containment is tested with p1 as the inner path first.
			private Set<IProject> findNestedProjects(List<IProject> projectsToShare) {
				Set<IProject> nestedProjects = new HashSet<IProject>();
				for (int i = 0; i < projectsToShare.size();i++) {
					IProject p1 = projectsToShare.get(i);
					if (! nestedProjects.contains(p1)) {
						org.eclipse.core.runtime.IPath path1 = p1.getLocation();
						if (path1 == null)
							continue;
						for (int j = i+1; j < projectsToShare.size(); j++) {
							IProject p2 = projectsToShare.get(j);
							org.eclipse.core.runtime.IPath path2 = p2.getLocation();
							if (path2 == null)
								continue;
							if (path2.isPrefixOf(path1)) {
								nestedProjects.add(p1);
								// p1 is included so nothing more to check
								break;
							}
							if (path1.isPrefixOf(path2)) {
								nestedProjects.add(p2);
							}
						}
					}
				}
				// Return the projects whose sandboxes will be nested
				return nestedProjects;
			}
			
			// Walks up the parent chain until the sharing manager reports an existing sandbox, or
			// returns null once the location is empty; getSandbox is called with false and its
			// result is tested with isExistingSandbox.
			private ISandbox findSandbox(ILocation location) {
				if (location.isEmpty())
					return null;
				ISandbox sandbox = FileSystemCore.getSharingManager().getSandbox(location, false);
				if (sandbox.isExistingSandbox())
					return sandbox;
				return findSandbox(location.getParent());
			}
			
			// True only when the project's location lies under its parent's location; a null
			// location on either side gives false.
			private boolean isInWorkspace(IProject project) {
				org.eclipse.core.runtime.IPath location = project.getLocation();
				if (location != null) {
					org.eclipse.core.runtime.IPath pl = project.getParent().getLocation();
					if (pl != null)
						return pl.isPrefixOf(location);
				}
				return false;
			}
		});
	}
	
    public void init(IWorkbench workbench, IProject project) {
    	// Single-project entry point; the adapter's init replaces this input when several projects
    	// are shared.
    	this.input = new SharingWizardInput(project);
    }
	
	/**
	 * Autoconnect shows its own page plus project selection only when there are several
	 * candidates. Sharing shows the place page, the area picker only for a new workspace
	 * (refreshed from the place page first), project selection only for several candidates, and
	 * the ignores page last.
	 */
	public List<IWizardPage> getPageOrder() {
		ArrayList<IWizardPage> result = NewCollection.arrayList();
	    if (input.isAutoconnect()) {
	    	result.add(autoConnectPage);
	    	if (input.hasMultipleCandidates())
	    		result.add(projectSelectionPage);
	    } else {
		    result.add(teamPlacePage);
		    if (teamPlacePage.creatingNewWorkspace()) {
		        teamAreaPickerPage.setRepo(teamPlacePage);
		    	result.add(teamAreaPickerPage);
		    }
		    if (input.hasMultipleCandidates())
		    	result.add(projectSelectionPage);
		    result.add(configureIgnoresPage);
	    }
		return result;
	}

	/**
	 * Only IConfigurationWizardExtension is supported; its init replaces input with a
	 * multi-project input, and every other adapter type gets null.
	 */
	@SuppressWarnings("unchecked")
    public Object getAdapter(Class adapter) {
        if (adapter == IConfigurationWizardExtension.class) {
            return new IConfigurationWizardExtension() {
                public void init(IWorkbench workbench, IProject[] projects) {
                	SharingWizard.this.input = new SharingWizardInput(projects);
                }
            };
        }
        return null;
    }
	
}
