/*
 * Wizard page for viewing and editing ignore rules on the projects being shared, with a resource
 * tree above a table of ignore patterns. Each time the page is shown, startJob builds a private
 * copy of the ignore manager off the UI thread, and refresh then reloads the tree, the pattern
 * table and the ignored-item count through two further background jobs. Add, remove and import run
 * as RuleUpdateJob instances that bump the shared opCount. performFinish waits for that count to
 * drop to zero, writes the copy's read-through filesystem to disk and deallocates the copy. A
 * change to the wizard's selected projects sets needsRefresh, so the next showing or finish
 * rebuilds the copy.
 */
package com.ibm.team.internal.filesystem.ui.ignore;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.TempHelper;
import com.ibm.team.filesystem.client.internal.ignore.DefaultIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreEvent;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreManager;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreRule;
import com.ibm.team.filesystem.client.internal.ignore.IgnoredItemSet;
import com.ibm.team.filesystem.client.internal.ignore.ReadThroughFilesystemAbstraction;
import com.ibm.team.internal.filesystem.ui.IgnorePatternDialog;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.labelproviders.ResourceLabelProvider;
import com.ibm.team.internal.filesystem.ui.util.ShareablesUtil;
import com.ibm.team.internal.filesystem.ui.wizards.sharing.SharingWizardInput;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.BaseLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.LabelColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTreeViewer;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.team.core.IIgnoreInfo;
import org.eclipse.team.core.Team;
import org.eclipse.ui.PlatformUI;

public class ConfigureIgnoresPage extends WizardPage implements IChangeListener {
	/**
	 * Base for background jobs that edit ignore rules on the copy; it keeps opCount raised from
	 * scheduling until its run ends, so performFinish can block until every edit has been applied.
	 */
	private abstract class RuleUpdateJob extends Job {

		public RuleUpdateJob(String name) {
			super(name);
		}
		
		@Override
		public boolean shouldSchedule() {
			// The count is raised only when scheduling is accepted; a refused job never runs, so
			// its decrement would never balance an increment.
			boolean shouldSchedule = super.shouldSchedule();
			if (shouldSchedule) {
				synchronized (opCount) {
					opCount[0]++;
				}
			}
			return shouldSchedule;
		}
		
		@Override
		protected final IStatus run(IProgressMonitor monitor) {
			// The decrement sits in finally so that a job whose internalRun throws still lets
			// performFinish stop waiting; notifyAll wakes that waiter before its 100 ms timeout.
			try {
				internalRun(monitor);
			} finally {
				synchronized (opCount) {
					opCount[0]--;
					opCount.notifyAll();
				}
			}
			return Status.OK_STATUS;
		}

		/**
		 * Subclasses must handle their own failures: run reports OK status whatever happens here.
		 */
		protected abstract void internalRun(IProgressMonitor monitor);
		
	}

	// number of rule update jobs still pending; performFinish waits for them
	final int[] opCount = new int[1];
	private SimpleTreeViewer projectTree;
	/**
	 * Hides ignored resources; refresh later gives it the computed IgnoredItemSet, and the filter
	 * checkbox adds or removes it.
	 */
	private final ProjectTreeFilter projectTreeFilter = new ProjectTreeFilter();
	private SimpleTableViewer<IgnoreRule> patterns;
	
	/**
	 * Snapshot of the projects to share, taken by refresh and read later by the import job.
	 */
	private List<IProject> currentProjects;
	
	/**
	 * The private copy made by initializeIgnoreProvider; null until startJob or performFinish has
	 * run it.
	 */
	private IgnoreManager ignoreManager;
	private DefaultIgnoreProvider ignoresProvider;
	
	private Link importTeamIgnoresLink;
	private Button addPatternButton;
	private Button removePatternButton;
	private Label statusBar;
	private Button filterButton;
	
	/**
	 * Jobs from the latest refresh, kept so that the next refresh can cancel them before
	 * scheduling replacements.
	 */
	private Job ignoreFileLocatorJob;
	private Job findIgnoreSetJob;
	private final Job startJob;
	
	private SharingWizardInput input;
	
	/**
	 * Starts true so the first showing initializes; handleChange sets it again, and it is cleared
	 * only just before refresh runs.
	 */
	private boolean needsRefresh = true;

	/**
	 * A checked box means show everything, so the filter is removed; unchecked puts it back. The
	 * box starts unchecked, which matches createControl installing the filter.
	 */
	private void updateResourceFilter() {
		if (this.filterButton.getSelection()) {
			projectTree.removeFilter(projectTreeFilter);
		} else { 
			projectTree.addFilter(projectTreeFilter);
		}
	}

	/**
	 * For every enabled global Team ignore pattern, builds rules covering all current projects and
	 * adds them to the copy. Disabled patterns only advance progress, so the monitor still totals
	 * one unit per pattern. A failure on one pattern is logged and the loop goes on to the next.
	 */
	private void importTeamIgnores() {
		RuleUpdateJob job = new RuleUpdateJob(Messages.ConfigureIgnoresPage_3) {
			@Override
			protected void internalRun(IProgressMonitor progress) {
				IIgnoreInfo[] teamIgnores = Team.getAllIgnores();
				SubMonitor mon = SubMonitor.convert(progress, Messages.ConfigureIgnoresPage_3, teamIgnores.length);
				// Conversion happens once, outside the loop; every pattern is applied to the same
				// project list.
				List<? extends IShareable> shareables = projectsAsShareables(currentProjects);
				for (IIgnoreInfo info : teamIgnores) {
					if (info.getEnabled()) {
						List<IgnoreRule> rules = ignoresProvider.getIgnoreRulesFor(info.getPattern(), shareables, true);
						try {
							ignoresProvider.addIgnoreRules(rules, mon.newChild(1));
						} catch (FileSystemException e) {
							StatusUtil.log("com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
								"Could not add pattern " + info.getPattern() + " to projects " + shareables, //$NON-NLS-1$ //$NON-NLS-2$
								e);
						}
					} else {
						mon.worked(1);
					}
				}
			}
		};
		
		job.schedule();
	}

	/**
	 * The dialog runs synchronously on the UI thread, and only the resulting rules are applied in
	 * the background. If the user cancels, displayIgnorePatternDialog throws
	 * OperationCanceledException, no job is scheduled, and the Add button's listener swallows the
	 * exception.
	 */
	private void addPattern() throws FileSystemException {
		
		final Collection<IgnoreRule> rules = displayIgnorePatternDialog();
		
		new RuleUpdateJob(Messages.ConfigureIgnoresPage_3) {
			@Override
			protected void internalRun(IProgressMonitor progress) {
				SubMonitor monitor = SubMonitor.convert(progress);
				// One unit of work per rule, with each rule added under its own child monitor; a
				// rule that fails is logged and the rest are still added.
				monitor.beginTask("", rules.size()); //$NON-NLS-1$
				for (IgnoreRule rule : rules) {
					monitor.subTask(NLS.bind(Messages.ConfigureIgnoresPage_31, rule.getMatcher().getPattern()));
					try {
						ignoresProvider.addIgnoreRule(rule, monitor.newChild(1));
					} catch (FileSystemException e) {
						StatusUtil.log("com.ibm.team.filesystem.ide.ui", IStatus.ERROR, //$NON-NLS-1$
								"Could not install ignore rule " + rule, e); //$NON-NLS-1$
					}
				}
			}
		}.schedule();
	}

	/**
	 * The table selection is captured before scheduling, so later clicks do not change which rules
	 * are removed. An empty selection returns at once and leaves the status text alone.
	 */
	private void removePattern() {
		final IStructuredSelection selection = patterns.getSelection();
		
		if (selection.isEmpty()) {
			return;
		}
		
		statusBar.setText(Messages.ConfigureIgnoresPage_7);
		
		new RuleUpdateJob(Messages.ConfigureIgnoresPage_7) {
			
			@Override
			protected void internalRun(IProgressMonitor monitor) {
				for (Iterator<?>  i = selection.iterator(); i.hasNext(); ) {
					IgnoreRule rule = (IgnoreRule) i.next();
					try {
						ignoresProvider.removeIgnoreRule(rule, TempHelper.MONITOR);
					} catch (FileSystemException e) {
						StatusUtil.log("com.ibm.team.filesystem.ide.ui", IStatus.ERROR, //$NON-NLS-1$
								"Could not remove ignore rule " + rule, e); //$NON-NLS-1$
					}
				}
			}
		}.schedule();
	}

	/**
	 * Turns each selected tree resource into its shareable and opens IgnorePatternDialog modally
	 * over them. Any result other than OK becomes OperationCanceledException; on OK the rules
	 * built by the dialog are returned. Every tree element is cast to IResource.
	 */
	private Collection<IgnoreRule> displayIgnorePatternDialog() throws FileSystemException {
		final IgnorePatternDialog[] toQuery = new IgnorePatternDialog[1];
		final int[] result = new int[] { -1 };
		final FileSystemException[] exception = new FileSystemException[1];

		ITreeSelection selection = projectTree.getSelection();
		
		final ArrayList<IShareable> shareables = new ArrayList<IShareable>(selection.size());
		for (Iterator<?> i = selection.iterator(); i.hasNext(); ) {
			IResource resource = (IResource) i.next();
			IShareable shareable = ShareablesUtil.getShareableWithoutSandbox(resource);
			shareables.add(shareable);
		}
		
		final IgnorePatternDialog dialog = new IgnorePatternDialog(getShell(), shareables, ignoreManager, ignoresProvider);
		dialog.setBlockOnOpen(true);
		result[0] = dialog.open();
		toQuery[0] = dialog;
		
		if (exception[0] != null) {
			throw exception[0];
		}
		
		if (result[0] != Dialog.OK) {
			throw new OperationCanceledException();
		}
		
		return toQuery[0].getRules();
		
	}

	/**
	 * Callable from background jobs: the text is set through asyncExec, and the update is skipped
	 * if the status label has not been created yet.
	 */
	private void setStatus(final String message) {
		asyncExec(new Runnable() {
			public void run() {
				if (statusBar == null) {
					return;
				}
				
				statusBar.setText(message);
			}
		});
	}

	/**
	 * Builds the filter checkbox and the Add button in a bar under the tree; Add starts disabled
	 * until a suitable selection appears.
	 */
	private void createAddPatternButtons(Composite parent) {
		Composite buttonBar = new Composite(parent, SWT.NONE);
		filterButton = new Button(buttonBar, SWT.CHECK);
		filterButton.setText(Messages.ConfigureIgnoresPage_11);
		filterButton.setSelection(false);
		filterButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) { updateResourceFilter(); }
		});
				
		addPatternButton = new Button(buttonBar, SWT.NONE);
		addPatternButton.setText(Messages.ConfigureIgnoresPage_12);
		addPatternButton.setToolTipText(Messages.ConfigureIgnoresPage_13);
		addPatternButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					addPattern();
				} catch (OperationCanceledException e) {
					// do nothing
				} catch (FileSystemException e) {
					// A FileSystemException from the dialog is both logged and shown to the user;
					// a cancel is ignored.
					StatusUtil.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", Messages.ConfigureIgnoresPage_14, e)); //$NON-NLS-1$
					MessageDialog.openError(
							getShell(),
							Messages.ConfigureIgnoresPage_15,
							Messages.ConfigureIgnoresPage_16);
				}
			}
		});
		addPatternButton.setEnabled(false);
		// Add is enabled only when the selection is non-empty and every item is a file or folder.
		// For example, selecting a file together with a project disables it, because the project
		// reaches the early return.
		projectTree.getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				ITreeSelection selection = projectTree.getSelection();
				for (Object item : selection.toList()) {
					IResource resource = (IResource) item;
					if (resource.getType() == IResource.FILE || resource.getType() == IResource.FOLDER) {
						continue;
					}
					addPatternButton.setEnabled(false);
					return;
				}
				addPatternButton.setEnabled(projectTree.getSelection().size() > 0);
			}
		});
		
		GridLayoutFactory.fillDefaults().generateLayout(buttonBar);
	}

	/**
	 * The import link on the left grabs spare width and wraps, and the Remove button sits on the
	 * right. Remove stays enabled only while the pattern table has a selection.
	 */
	private Composite createRemovePatternButtons(Composite parent) {
		Composite buttonBar = new Composite(parent, SWT.NONE);
		importTeamIgnoresLink = new Link(buttonBar, SWT.WRAP | SWT.MULTI);
		importTeamIgnoresLink.setText(Messages.ConfigureIgnoresPage_17);
		importTeamIgnoresLink.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				importTeamIgnores();
			}
		});
		removePatternButton = new Button(buttonBar, SWT.NONE);
		removePatternButton.setText(Messages.ConfigureIgnoresPage_18);
		removePatternButton.setToolTipText(Messages.ConfigureIgnoresPage_19);
		removePatternButton.setEnabled(false);
		removePatternButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				removePattern();
			}
		});
		
		patterns.getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				removePatternButton.setEnabled(patterns.getSelection().size() > 0);
			}
		});
		
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.BEGINNING, SWT.CENTER).applyTo(importTeamIgnoresLink);
		GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(buttonBar);
		
		return buttonBar;
	}

	/**
	 * Builds a vertical sash. The top group holds the resource tree, its button bar and the status
	 * label in two columns. The bottom group holds the pattern table, with columns for the
	 * pattern, recursive yes or no, and the root path, above its own button bar. The tree starts
	 * with a label provider that has no ignored-item set, and with the ignore filter on; refresh
	 * later swaps in a provider built on the computed set. The page also registers for changes to
	 * the selected projects, and dispose removes that registration.
	 */
	public void createControl(Composite parent) {
		WidgetToolkit toolkit = WidgetToolkit.createSwtToolkit();
		
		GridLayoutFactory layoutFactory = GridLayoutFactory.fillDefaults().extendedMargins(LayoutConstants2.getGroupMargins());
		Composite page = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(page);
		final SashForm sash = new SashForm(page, SWT.VERTICAL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sash);
		
		Group groupProjects = new Group(sash, SWT.NONE);
		groupProjects.setText(Messages.ConfigureIgnoresPage_20);
		
		final Tree tree = toolkit.createTree(groupProjects, SWT.BORDER | SWT.MULTI);
        final ResourceLabelProvider projectTreeLabelProvider = new IgnoredResourceLabelProvider(null, getShell().getDisplay().getSystemColor(SWT.COLOR_BLUE));
		projectTree = new SimpleTreeViewer(tree, new ResourceTreeProvider(new JobRunner(Messages.ConfigureIgnoresPage_21, false)));
		projectTree.setInput(input.getProjectsToShare());
		projectTree.setSorter(ResourceComparator.getInstance());
		projectTree.setLabelProvider(projectTreeLabelProvider);
        projectTree.addFilter(projectTreeFilter);
        
        projectTree.getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
        	public void selectionChanged(SelectionChangedEvent event) {
        		projectTreeSelectionChanged(event);
        	}
        });
        input.getSelectedProjects().addChangeListener(this);
			
		createAddPatternButtons(groupProjects);
		
		statusBar = new Label(groupProjects, SWT.CENTER);
		statusBar.setText(Messages.ConfigureIgnoresPage_22);
		
		// The height hint is four times the largest font height: a 9-point font gives a hint of
		// 36.
		GridDataFactory.fillDefaults().grab(true, true).hint(100, guessItemHeightFor(tree) * 4).applyTo(tree);
		layoutFactory.copy().numColumns(2).generateLayout(groupProjects);
		Group groupPatterns = new Group(sash, SWT.NONE);
		groupPatterns.setText(Messages.ConfigureIgnoresPage_23);
			
		final Table table = new Table(groupPatterns, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		// The table viewer is given the configuration-scope node from getConfigPrefs.
		patterns = new SimpleTableViewer<IgnoreRule>(table, getConfigPrefs(), null);

		new LabelColumn(patterns, Messages.ConfigureIgnoresPage_24, 200, new BaseLabelProvider() {
			@Override
			public void updateLabel(ViewerLabel label, Object element) {
				IgnoreRule rule = (IgnoreRule) element;
				label.setText(rule.getMatcher().getPattern());
			}
		});
		
		// The second column shows one of two messages depending on whether the rule is recursive.
		new LabelColumn(patterns, Messages.ConfigureIgnoresPage_25, 75, new BaseLabelProvider() {
			@Override
			public void updateLabel(ViewerLabel label, Object element) {
				IgnoreRule rule = (IgnoreRule) element;
				label.setText(rule.isRecursive() ? Messages.ConfigureIgnoresPage_26 : Messages.ConfigureIgnoresPage_27);
			}
		});
		
		new LabelColumn(patterns, Messages.ConfigureIgnoresPage_28, 200, new BaseLabelProvider() {
			@Override
			public void updateLabel(ViewerLabel label, Object element) {
				IgnoreRule rule = (IgnoreRule) element;
				label.setText(rule.getRootShareableLocalPath().toString());
			}
		});
		
		createRemovePatternButtons(groupPatterns);
		
		GridDataFactory.fillDefaults().grab(true, true).hint(100, guessItemHeightFor(table) * 4).applyTo(table);
		
		layoutFactory.generateLayout(groupPatterns);
		
		GridLayoutFactory.fillDefaults().numColumns(1).generateLayout(page);
		
		Dialog.applyDialogFont(page);
		
		setControl(page);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(page, "com.ibm.team.filesystem.ide.ui.wizard_share_configureignores"); //$NON-NLS-1$
	}
	
	/**
	 * Undoes the change-listener registration made in createControl.
	 */
	@Override
	public void dispose() {
		input.getSelectedProjects().removeChangeListener(this);
		super.dispose();
	}

	/**
	 * Returns the largest height among the font's FontData entries, in points, or -1 when there
	 * are none.
	 */
	private int guessItemHeightFor(Control control) {
		FontData[] data = control.getFont().getFontData();
		int maxHeight = -1;
		for (FontData datum : data) {
			maxHeight = Math.max(datum.getHeight(), maxHeight);
		}
		return maxHeight;
	}
	
	/**
	 * Collects the rules that cause each selected resource to be ignored, selects those rules in
	 * the pattern table and scrolls to one of them. Resources whose reason is null are not ignored
	 * and are skipped. The set merges duplicates when several resources are ignored by the same
	 * rule. If nothing selected is ignored, the table selection stays as it was.
	 */
	private void projectTreeSelectionChanged(SelectionChangedEvent event) {
		
		ITreeSelection selection = projectTree.getSelection();
		final Set<IIgnoreProvider.IIgnoreRule> ignoreRules = new HashSet<IIgnoreProvider.IIgnoreRule>();
		for (Object item : selection.toList()) {
			IResource resource = (IResource) item;
			IShareable shareable = ShareablesUtil.getShareableWithoutSandbox(resource);
			IIgnoreManager.IIgnoreReason reason = ignoreManager.findIgnoreReasons(shareable, TempHelper.MONITOR);
			if (reason == null) {
				continue;
			}
			ignoreRules.addAll(reason.getRules());
		}
		
		if (ignoreRules.size() <= 0) {
			return;
		}
		
		patterns.setSelectionCriteria(new IFilter() {
			public boolean select(Object toTest) {
				return ignoreRules.contains(toTest);
			}
		});
		
		// HashSet order is unspecified, so which matching rule is scrolled into view is arbitrary.
		patterns.reveal(ignoreRules.iterator().next());
	}

	/**
	 * Runs on the UI thread after initializeIgnoreProvider, from startJob or performFinish. It
	 * resets the tree input to the current projects and replaces two background jobs, cancelling
	 * their predecessors. One job fills an IgnoresPatternQuery for the table; the other computes
	 * the set of ignored items and installs it in the tree filter and label provider. If the shell
	 * is gone nothing is scheduled; if the query cannot be built the error is printed and the
	 * method returns.
	 */
	private void refresh() {
		
		currentProjects = this.input.getProjectsToShare();
		final Shell shell = getShell();
		if (shell == null || shell.isDisposed()) {
			return;
		}
		
		final IgnoresPatternQuery query;
		try {
			query = new IgnoresPatternQuery(shell.getDisplay(), ignoreManager, ignoresProvider);
		} catch (FileSystemException e) {
			e.printStackTrace();
			return;
		}
		
		projectTree.setInput(currentProjects);
		
		if (ignoreFileLocatorJob != null) {
			ignoreFileLocatorJob.cancel();
		}
		
		ignoreFileLocatorJob = new Job(Messages.ConfigureIgnoresPage_29) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The query is filled off the UI thread, and only the finished query is handed to
				// the table on the UI thread.
				query.init(currentProjects);
					
				asyncExec(new Runnable() {
					public void run() {
						if (patterns == null) {
							return;
						}
						
						patterns.setInput(query);
					}
					
				});
				return Status.OK_STATUS;
			}
			
		};
		ignoreFileLocatorJob.schedule();
		
		if (findIgnoreSetJob != null) {
			findIgnoreSetJob.cancel();
		}
		
		// The roots are computed on the UI thread before the job starts, from the same project
		// snapshot.
		final Collection<? extends IShareable> roots = projectsAsShareables(currentProjects);
		
        findIgnoreSetJob = new Job(Messages.ConfigureIgnoresPage_30) {
        	
        	@Override
        	protected IStatus run(IProgressMonitor monitor) {
        		// The progress and complete listeners are registered before populateFrom, so the
        		// status text tracks the running count during population and shows the total at
        		// the end.
        		final IgnoredItemSet ignoredItems = new IgnoredItemSet(ignoreManager);
        		ignoredItems.addGenericListener("progress", new IListener() { //$NON-NLS-1$
        			@SuppressWarnings("unchecked")
					public void handleEvents(List events) {
        				for (IEvent genericEvent : (List<IEvent>) events) {
        					IgnoredItemSet.IgnoredItemSetProgressEvent event = (IgnoredItemSet.IgnoredItemSetProgressEvent) genericEvent;
							setStatus(NLS.bind(Messages.ConfigureIgnoresPage_33,
									Long.valueOf(event.getIgnoreCount())));
						}
					}
				});
        		
        		ignoredItems.addGenericListener("complete", new IListener() { //$NON-NLS-1$
        			@SuppressWarnings("unchecked")
					public void handleEvents(List events) {
        				setStatus(NLS.bind(Messages.ConfigureIgnoresPage_35,
        						Long.valueOf(ignoredItems.getTotalIgnored())));
        			}
        		});
        		
        		try {
					// If population fails, the error is printed and whatever set was built is
					// still installed below.
					ignoredItems.populateFrom(roots, monitor);
				} catch (FileSystemException e) {
					e.printStackTrace();
				}
				
				// Installation happens on the UI thread. syncExec returns false when the shell is
				// gone, and then no lasting listener is attached.
				boolean ran = syncExec(new Runnable() {
					public void run() {
						if (projectTree == null || projectTree.getControl().isDisposed()) {
							return;
						}
						
						projectTreeFilter.setIgnoreItemSet(ignoredItems);
						
						IgnoredResourceLabelProvider provider = new IgnoredResourceLabelProvider(ignoredItems, shell.getDisplay().getSystemColor(SWT.COLOR_BLUE));
						provider.setIgnoreManager(ignoreManager);
						projectTree.setLabelProvider(provider);
						projectTree.refresh();
						statusBar.setText(NLS.bind(Messages.ConfigureIgnoresPage_36, Long.valueOf(ignoredItems.getTotalIgnored())));
					}
				});

				if (!ran) {
					return Status.OK_STATUS;
				}
				
				// After installation, any later ignore event refreshes the tree and the count, so
				// labels stay in step with rules added or removed by the RuleUpdateJobs.
				ignoredItems.addGenericListener(IIgnoreEvent.ALL_EVENTS, new IListener() {
					@SuppressWarnings("unchecked")
					public void handleEvents(List events) {
						asyncExec(new Runnable() {
							public void run() {
								if (projectTree == null || projectTree.getControl().isDisposed()) {
									return;
								}

								projectTree.refresh();
								statusBar.setText(NLS.bind(Messages.ConfigureIgnoresPage_38,
										Long.valueOf(ignoredItems.getTotalIgnored())));
							}
						});
					}
				});
				
				return Status.OK_STATUS;
        	}
        };
        
        findIgnoreSetJob.schedule();
        
		
	}

	/**
	 * On the UI thread the runnable runs directly and true is returned. Otherwise the call blocks
	 * until the UI thread handles it, and it returns false without running the runnable when the
	 * page's shell is null or disposed.
	 */
	private boolean syncExec(final Runnable runnable) {
		if (Display.getCurrent() != null) {
			runnable.run();
			return true;
		}
		
		final boolean[] result = new boolean[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				Shell shell = getShell();
				if (shell == null || shell.isDisposed()) {
					return;
				}
				
				runnable.run();
				result[0] = true;
			}
		});
		
		return result[0];
	}

	/**
	 * Queues the runnable on the default display without waiting; when it comes up, it is dropped
	 * if the page's shell is null or disposed.
	 */
	private void asyncExec(final Runnable runnable) {
		if (Display.getCurrent() != null) {
			runnable.run();
		}
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				Shell shell = getShell();
				if (shell == null || shell.isDisposed()) {
					return;
				}
				
				runnable.run();
			}
		});
	}

	/**
	 * Maps each project to its shareable, keeping list order.
	 */
	private static List<? extends IShareable> projectsAsShareables(List<IProject> projects) {
		ArrayList<IShareable> shareables = new ArrayList<IShareable>(projects.size());
		for (IProject project : projects) {
			shareables.add(ShareablesUtil.getShareableWithoutSandbox(project));
		}
		return shareables;
	}
	
	/**
	 * The page counts as complete from the start, so the wizard can finish without it ever being
	 * shown. In that case performFinish, seeing needsRefresh still set, initializes on its own.
	 */
	public ConfigureIgnoresPage(SharingWizardInput input) {
		super(Messages.ConfigureIgnoresPage_0, Messages.ConfigureIgnoresPage_1, null);
		this.input = input;
		setMessage(Messages.ConfigureIgnoresPage_2);
        setPageComplete(true);
        
        // Runs each time the page is shown. While needsRefresh is set it builds the ignore manager
        // copy off the UI thread and then refreshes on the UI thread.
        startJob = new Job(Messages.ConfigureIgnoresPage_INITIALIZE_JOB_TITLE) {
        	protected IStatus run(IProgressMonitor monitor) {
        		if (needsRefresh) {
        			// The flag is checked again on the UI thread and cleared there before refresh,
        			// so repeated showings without a project change skip both initialization and
        			// refresh.
        			initializeIgnoreProvider(SubMonitor.convert(monitor, 1).newChild(1));
        		}
				syncExec(new Runnable() {
					public void run() {
						if (needsRefresh) {
							needsRefresh = false;
							refresh();
							projectTree.getControl().setFocus();
						}
					}
				});
				return Status.OK_STATUS;
			}
        };
        // As a system job at interactive priority, it runs promptly when the page is shown.
        startJob.setSystem(true);
        startJob.setPriority(Job.INTERACTIVE);
	}

	/**
	 * Copies the global IgnoreManager, swapping the default provider's filesystem abstraction for
	 * a new ReadThroughFilesystemAbstraction, then looks up that provider under the id "default".
	 * Every later rule edit goes to this copy until performFinish calls copyToDisk. Both casts
	 * assume these concrete types.
	 */
	private void initializeIgnoreProvider(SubMonitor monitor) {
		ignoreManager = (IgnoreManager) IgnoreManager.getInstance().createCopy(Collections.singleton(new DefaultIgnoreProvider.IDefaultIgnoreProviderCopyReason() {
			public DefaultIgnoreProvider.IFilesystemAbstraction useFilesystemAbstraction(DefaultIgnoreProvider.IFilesystemAbstraction abs) {
				return new ReadThroughFilesystemAbstraction();
			}
		}), monitor.newChild(1));
     	ignoresProvider = (DefaultIgnoreProvider) ignoreManager.getIgnoreProvider("default", monitor.newChild(1)); //$NON-NLS-1$
	}
	
	
	/**
	 * Polls every 100 ms until all RuleUpdateJobs have finished, throwing
	 * OperationCanceledException if progress is cancelled; an interrupt ends the wait early. If
	 * the page is stale, it initializes and refreshes first. It then copies the read-through
	 * filesystem to disk and deallocates the copy. Of the four units, two go to initialization,
	 * and whatever remains is reset to one for the copy.
	 */
	public void performFinish(IProgressMonitor progress) throws FileSystemException {
		final SubMonitor monitor = SubMonitor.convert(progress, 4);
		synchronized (opCount) {
			while (opCount[0] > 0) {
				try {
					opCount.wait(100);
				} catch (InterruptedException e) {
					break;
				}
				if (progress.isCanceled()) {
					throw new OperationCanceledException();
				}
			}
		}
		if (needsRefresh) {
			initializeIgnoreProvider(monitor.newChild(2));
			// refresh touches widgets, so it is run on the UI thread, and the flag is cleared
			// there just as startJob does.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					needsRefresh = false;
					refresh();
				}
			});
		}
		// The remaining work is reset to one unit so the copy gets the rest of the bar, whether or
		// not initialization ran.
		monitor.setWorkRemaining(1);
		((ReadThroughFilesystemAbstraction)ignoresProvider.getFilesystem()).copyToDisk(monitor.newChild(1));
		done();
	}

	@SuppressWarnings("deprecation")
	protected IEclipsePreferences getConfigPrefs() {
		return new ConfigurationScope().getNode("com.ibm.team.filesystem.ide.ui/" + getClass().getName()); //$NON-NLS-1$
	}
	
	/**
	 * Releases the copy without writing anything to disk.
	 */
	public void performCancel() {
		done();
	}

	/**
	 * The null check covers a page whose ignore manager was never created, for example one
	 * cancelled before it was ever shown.
	 */
	private void done() {
		if (this.ignoreManager != null) {
			this.ignoreManager.deallocate();
		}
	}
	
	/**
	 * Every showing schedules startJob; whether it actually reinitializes depends on needsRefresh.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			startJob.schedule();
		}
	}

	/**
	 * Only marks the page stale; the rebuild waits for the next showing or for performFinish.
	 */
	public void handleChange(ChangeEvent event) {
		needsRefresh = true;
	}
}
