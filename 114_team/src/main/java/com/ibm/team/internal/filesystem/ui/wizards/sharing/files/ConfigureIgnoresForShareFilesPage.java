/*
 * Lets the user add and remove ignore rules for files that are about to be shared, and shows which
 * of those files the rules ignore. Showing the page schedules startJob; when needsRefresh is set,
 * that job builds a private copy of the ignore manager off the UI thread and then calls refresh on
 * the UI thread. refresh starts one job that fills the rule table and another that computes the
 * ignored set used to filter and label the resource tree. Rule edits run as RuleUpdateJob
 * instances counted in opCount, and performFinish waits for that count to reach zero before
 * writing the copy's changes to disk. performFinish and performCancel each end by releasing the
 * copy through done.
 */
package com.ibm.team.internal.filesystem.ui.wizards.sharing.files;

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
import com.ibm.team.internal.filesystem.ui.ignore.IgnoredResourceLabelProvider;
import com.ibm.team.internal.filesystem.ui.ignore.IgnoresPatternQuery;
import com.ibm.team.internal.filesystem.ui.ignore.ProjectTreeFilter;
import com.ibm.team.internal.filesystem.ui.ignore.ResourceComparator;
import com.ibm.team.internal.filesystem.ui.ignore.ResourceTreeProvider;
import com.ibm.team.internal.filesystem.ui.labelproviders.ResourceLabelProvider;
import com.ibm.team.internal.filesystem.ui.util.ShareablesUtil;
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
import org.eclipse.jface.window.Window;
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

/**
 * Page for adding ignore rules to pending shareables and showing which
 * content is ignored.
 */
public class ConfigureIgnoresForShareFilesPage extends WizardPage implements IChangeListener {

    /*
     * Tracks how many ignore rule operations are currently running.
     * Synchronized on this object, also used to wait for completion of
     * operations on finish.
     */
    final int[] opCount = new int[1];

    /**
     * Base for background jobs that change ignore rules. Each job counts itself in opCount from
     * scheduling until its run ends, so performFinish can wait for pending edits before writing
     * anything to disk.
     */
    private abstract class RuleUpdateJob extends Job {
        public RuleUpdateJob(String name) {
            super(name);
        }

        @Override
        public boolean shouldSchedule() {
            // The counter is raised only when the framework agrees to schedule the job, so a
            // refused schedule leaves no count that a run would have to undo.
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
            // The decrement sits in finally so that an exception thrown from internalRun still
            // lowers the count; notifyAll wakes the wait loop in performFinish.
            try {
                internalRun(monitor);
            } finally {
                synchronized (opCount) {
                    opCount[0]--;
                    opCount.notifyAll();
                }
            }
            // Failures are logged inside each internalRun implementation, so the job itself
            // reports OK.
            return Status.OK_STATUS;
        }

        /**
         * Subclasses make the rule change here and must leave opCount alone, because run already
         * balances it.
         */
        protected abstract void internalRun(IProgressMonitor monitor);
    }

    /**
     * Tree of the resources being shared. It is filtered by projectTreeFilter and labelled from
     * the ignored set that findIgnoreSetJob computes.
     */
    private SimpleTreeViewer projectTree;
    /**
     * Installed while the filter check box is clear. It receives the ignored item set after each
     * computation in refresh.
     */
    private final ProjectTreeFilter projectTreeFilter = new ProjectTreeFilter();
    /**
     * Table of ignore rules. Its input is the IgnoresPatternQuery that ignoreFileLocatorJob
     * initializes.
     */
    private SimpleTableViewer<IgnoreRule> patterns;

    /**
     * Snapshot of input.getFilesToShare() taken at each refresh. The import job and the
     * ignored-set job both read it.
     */
    private List<IShareable> currentFiles;

    /**
     * Copy of the global ignore manager made by initializeIgnoreProvider. It stays null until
     * startJob or performFinish initializes it, and it is released in done.
     */
    private IgnoreManager ignoreManager;
    /**
     * The copy's "default" provider. Every add, import and remove goes through it, and its
     * filesystem is what performFinish copies to disk.
     */
    private DefaultIgnoreProvider ignoresProvider;

    private Link importTeamIgnoresLink;
    private Button addPatternButton;
    private Button removePatternButton;
    private Label statusBar;
    private Button filterButton;
    /**
     * Replaced on each refresh after the previous instance is asked to cancel.
     */
    private Job ignoreFileLocatorJob;
    private Job findIgnoreSetJob;
    /**
     * Created once in the constructor and scheduled again each time the page becomes visible.
     */
    private final Job startJob;
    private FileSharingWizardInput input;

    /**
     * Starts true so the first showing initializes. handleChange sets it again, and it is cleared
     * on the UI thread just before refresh runs.
     */
    private boolean needsRefresh = true;

    /**
     * The page is marked complete from the start, so the wizard can finish without this page ever
     * being shown; performFinish then performs the initialization itself.
     */
    public ConfigureIgnoresForShareFilesPage(final FileSharingWizardInput input) {
        super(Messages.ConfigureIgnoresPage_0, Messages.ConfigureIgnoresPage_1, null);
        this.input = input;
        setMessage(Messages.ConfigureIgnoresPage_2);
        setPageComplete(true);

        // The manager copy is built on this background thread, and the widgets are touched only
        // inside syncExec. needsRefresh is checked again and cleared on the UI thread, so refresh
        // runs at most once for each pending need.
        startJob = new Job(Messages.ConfigureIgnoresPage_INITIALIZE_JOB_TITLE) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                if (needsRefresh) {
                    // A one-unit monitor is split into a child that initializeIgnoreProvider
                    // divides again between its two steps.
                    initializeIgnoreProvider(SubMonitor.convert(monitor, 1).newChild(1));
                }
                // If the shell is already gone, syncExec skips the runnable and the job simply
                // ends.
                syncExec(new Runnable() {
                    @Override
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
        // As a system job it is kept out of the progress views. INTERACTIVE priority lets it start
        // ahead of ordinary background work.
        startJob.setSystem(true);
        startJob.setPriority(Job.INTERACTIVE);
    }

    /**
     * A checked box means show everything, so the filter is removed. A clear box puts the filter
     * back, which matches the state createControl starts in.
     */
    private void updateResourceFilter() {
        if (filterButton.getSelection()) {
            projectTree.removeFilter(projectTreeFilter);
        } else {
            projectTree.addFilter(projectTreeFilter);
        }
    }

    /**
     * Turns every enabled Team ignore pattern into rules for currentFiles and adds them to the
     * provider copy. A failure on one pattern is logged, and the loop continues with the next
     * pattern.
     */
    private void importTeamIgnores() {
        RuleUpdateJob job = new RuleUpdateJob(Messages.ConfigureIgnoresPage_3) {
            @Override
            protected void internalRun(IProgressMonitor progress) {
                IIgnoreInfo[] teamIgnores = Team.getAllIgnores();
                // The work total is the number of team ignores, so disabled entries must still
                // report one unit each. For example, with 5 patterns of which 2 are disabled, 3
                // rule sets are added and 2 worked(1) calls fill out the total of 5.
                SubMonitor mon = SubMonitor.convert(progress, Messages.ConfigureIgnoresPage_3, teamIgnores.length);
                for (IIgnoreInfo info : teamIgnores) {
                    if (info.getEnabled()) {
                        List<IgnoreRule> rules = ignoresProvider.getIgnoreRulesFor(info.getPattern(), currentFiles, true);
                        try {
                            ignoresProvider.addIgnoreRules(rules, mon.newChild(1));
                        } catch (FileSystemException e) {
                            StatusUtil.log(
                                    "com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
                                    "Could not add pattern " + info.getPattern() + " to projects " + currentFiles, e); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    } else {
                        // Keeps the progress total consistent for patterns that are skipped.
                        mon.worked(1);
                    }
                }
            }
        };
        job.schedule();
    }

    /**
     * The dialog runs first, on the calling UI thread. If it is cancelled it throws
     * OperationCanceledException, which the button listener catches, and no job is scheduled.
     * Otherwise the chosen rules are added in the background one at a time.
     */
    private void addPattern() throws FileSystemException {
        final Collection<IgnoreRule> rules = displayIgnorePatternDialog();
        new RuleUpdateJob(Messages.ConfigureIgnoresPage_3) {
            @Override
            protected void internalRun(IProgressMonitor progress) {
                SubMonitor monitor = SubMonitor.convert(progress);
                // Each rule is one unit of work. A rule that fails is logged, and the remaining
                // rules are still added.
                monitor.beginTask("", rules.size()); //$NON-NLS-1$
                for (IgnoreRule rule : rules) {
                    monitor.subTask(NLS.bind(Messages.ConfigureIgnoresPage_31, rule.getMatcher().getPattern()));
                    try {
                        ignoresProvider.addIgnoreRule(rule, monitor.newChild(1));
                    } catch (FileSystemException e) {
                        StatusUtil.log(
                                "com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
                                IStatus.ERROR,
                                "Could not install ignore rule " + rule, e); //$NON-NLS-1$
                    }
                }
            }
        }.schedule();
    }

    /**
     * The selection is read on the UI thread before the job starts, because the job must not touch
     * the table. With nothing selected, no job is scheduled.
     */
    private void removePattern() {
        final IStructuredSelection selection = patterns.getSelection();
        if (selection.isEmpty()) {
            return;
        }
        // The status text is set immediately so the user sees the removal begin before the job
        // runs.
        statusBar.setText(Messages.ConfigureIgnoresPage_7);
        new RuleUpdateJob(Messages.ConfigureIgnoresPage_7) {
            @Override
            protected void internalRun(IProgressMonitor monitor) {
                for (Iterator<?> i = selection.iterator(); i.hasNext();) {
                    IgnoreRule rule = (IgnoreRule) i.next();
                    try {
                        ignoresProvider.removeIgnoreRule(rule, TempHelper.MONITOR);
                    } catch (FileSystemException e) {
                        StatusUtil.log(
                                "com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
                                IStatus.ERROR,
                                "Could not remove ignore rule " + rule, e); //$NON-NLS-1$
                    }
                }
            }
        }.schedule();
    }

    /**
     * Turns each selected tree resource into its shareable and opens the pattern dialog for them.
     * The add button is enabled only when every selected item is a file or folder, so the cast
     * holds for the selections this path receives.
     */
    private Collection<IgnoreRule> displayIgnorePatternDialog() throws FileSystemException {
        final IgnorePatternDialog[] toQuery = new IgnorePatternDialog[1];
        final int[] result = { -1 };
        final FileSystemException[] exception = new FileSystemException[1];
        final ITreeSelection selection = projectTree.getSelection();
        ArrayList<IShareable> shareables = new ArrayList<IShareable>(selection.size());
        for (Iterator<?> i = selection.iterator(); i.hasNext();) {
            IResource resource = (IResource) i.next();
            IShareable shareable = ShareablesUtil.getShareableWithoutSandbox(resource);
            shareables.add(shareable);
        }
        IgnorePatternDialog dialog = new IgnorePatternDialog(getShell(), shareables, ignoreManager, ignoresProvider);
        // With blocking on, open returns only after the dialog closes, so the return code is final
        // when it is checked below.
        dialog.setBlockOnOpen(true);
        result[0] = dialog.open();
        toQuery[0] = dialog;

        if (exception[0] != null) {
            throw exception[0];
        }
        // Any close other than OK, such as Cancel or the window close box, becomes
        // OperationCanceledException, which the caller treats as a silent cancel.
        if (result[0] != Window.OK) {
            throw new OperationCanceledException();
        }

        return toQuery[0].getRules();
    }

    /**
     * Safe to call from any thread. The null check covers calls that arrive before createControl
     * has created the label.
     */
    private void setStatus(final String message) {
        asyncExec(new Runnable() {
            @Override
			public void run() {
                if (statusBar == null)
                    return;
                statusBar.setText(message);
            }
        });
    }

    /**
     * Builds the filter check box and the add-pattern button. It depends on projectTree already
     * existing, because it listens to the tree's selection.
     */
    private void createAddPatternButtons(Composite parent) {
        /* Buttons */
        Composite buttonBar = new Composite(parent, SWT.NONE);
        filterButton = new Button(buttonBar, SWT.CHECK);
        filterButton.setText(Messages.ConfigureIgnoresPage_11);
        // Starts cleared to match the filter that createControl installs.
        filterButton.setSelection(false);
        filterButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                updateResourceFilter();
            }
        });

        addPatternButton = new Button(buttonBar, SWT.NONE);
        addPatternButton.setText(Messages.ConfigureIgnoresPage_12);
        addPatternButton.setToolTipText(Messages.ConfigureIgnoresPage_13);
        addPatternButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                try {
                    addPattern();
                } catch (OperationCanceledException e) {
                    /* dialog cancelled */
                } catch (FileSystemException e) {
                    StatusUtil.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
                            Messages.ConfigureIgnoresPage_14, e));
                    MessageDialog.openError(getShell(), Messages.ConfigureIgnoresPage_15, Messages.ConfigureIgnoresPage_16);
                }
            }
        });
        // Disabled until the selection listener below finds a suitable selection.
        addPatternButton.setEnabled(false);
        projectTree.getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                ITreeSelection selection = projectTree.getSelection();
                /* Ignores can only be added for files and folders. */
                for (IResource resource : (IResource[]) selection.toList().toArray(new IResource[0])) {
                    if (resource.getType() == IResource.FILE ||
                            resource.getType() == IResource.FOLDER) {
                        continue;
                    }
                    addPatternButton.setEnabled(false);
                    return;
                }
                // Reached only when every selected item is a file or folder. An empty selection
                // gives size 0, so the button stays disabled.
                addPatternButton.setEnabled(projectTree.getSelection().size() > 0);
            }
        });
        GridLayoutFactory.fillDefaults().generateLayout(buttonBar);
    }

    /**
     * Builds the team-import link and the remove button. It must run after patterns is created,
     * because it registers on that table's selection.
     */
    private Composite createRemovePatternButtons(Composite parent) {
        Composite buttonBar = new Composite(parent, SWT.NONE);
        importTeamIgnoresLink = new Link(buttonBar, SWT.WRAP | SWT.MULTI);
        importTeamIgnoresLink.setText(Messages.ConfigureIgnoresPage_17);
        importTeamIgnoresLink.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                importTeamIgnores();
            }
        });

        removePatternButton = new Button(buttonBar, SWT.NONE);
        removePatternButton.setText(Messages.ConfigureIgnoresPage_18);
        removePatternButton.setToolTipText(Messages.ConfigureIgnoresPage_19);
        // Stays disabled until at least one rule row is selected.
        removePatternButton.setEnabled(false);
        removePatternButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                removePattern();
            }
        });
        patterns.getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                removePatternButton.setEnabled(patterns.getSelection().size() > 0);
            }
        });
        // The link takes the spare width in the first of the two columns, and the remove button
        // sits in the second.
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.BEGINNING, SWT.CENTER).applyTo(importTeamIgnoresLink);
        GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(buttonBar);
        return buttonBar;
    }

    /**
     * Builds a vertical sash with the resource group above the rule group. projectTree must exist
     * before createAddPatternButtons, and patterns before createRemovePatternButtons. The page
     * registers itself on the selected-files observable here, and dispose removes that
     * registration.
     */
    @Override
	public void createControl(Composite parent) {
        WidgetToolkit toolkit = WidgetToolkit.createSwtToolkit();
        GridLayoutFactory layoutFactory = GridLayoutFactory.fillDefaults().extendedMargins(
                LayoutConstants2.getGroupMargins());
        Composite page = new Composite(parent, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(page);

        /* Create draggable SashForm. */
        SashForm sash = new SashForm(page, SWT.VERTICAL);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(sash);

        /* Create project selector section. */
        Group groupProjects = new Group(sash, SWT.NONE);
        groupProjects.setText(Messages.ConfigureIgnoresPage_20);
        Tree tree = toolkit.createTree(groupProjects, SWT.BORDER | SWT.MULTI);

        // Starts with a null ignored set. It is replaced by a label provider backed by the
        // computed set once findIgnoreSetJob finishes.
        ResourceLabelProvider projectTreeLabelProvider =
                new IgnoredResourceLabelProvider(null, getShell().getDisplay().getSystemColor(
                        SWT.COLOR_BLUE));
        projectTree = new SimpleTreeViewer(tree,
                new ResourceTreeProvider(new JobRunner(Messages.ConfigureIgnoresPage_21,
                        false)));
        // Gives the tree content right away. refresh resets the input when the page is shown.
        projectTree.setInput(input.getFilesToShare());
        projectTree.setSorter(ResourceComparator.getInstance());
        projectTree.setLabelProvider(projectTreeLabelProvider);
        projectTree.addFilter(projectTreeFilter);
        projectTree.getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                projectTreeSelectionChanged(event);
            }
        });
        // Any change to the selected files only marks the page as needing a refresh; see
        // handleChange.
        input.getSelectedFiles().addChangeListener(this);

        createAddPatternButtons(groupProjects);

        statusBar = new Label(groupProjects, SWT.CENTER);
        statusBar.setText(Messages.ConfigureIgnoresPage_22);

        // The height hint is four times the font height from guessItemHeightFor. For example, a
        // 10-point font gives a hint of 40.
        GridDataFactory.fillDefaults().grab(true, true).hint(100, guessItemHeightFor(tree) * 4).applyTo(
                tree);
        layoutFactory.copy().numColumns(2).generateLayout(groupProjects);

        /* Create pattern selector section. */
        final Group groupPatterns = new Group(sash, SWT.NONE);
        groupPatterns.setText(Messages.ConfigureIgnoresPage_23);
        Table table = new Table(groupPatterns, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        // Table settings use the configuration preference node built by getConfigPrefs.
        patterns = new SimpleTableViewer<IgnoreRule>(table, getConfigPrefs(), null);

        // Three columns follow: the rule's pattern text, a recursive or non-recursive label, and
        // the local path of the rule's root shareable.
        new LabelColumn(patterns, Messages.ConfigureIgnoresPage_24, 200,
                        new BaseLabelProvider() {
                    @Override
                            public void updateLabel(ViewerLabel label, Object element) {
                        label.setText(((IgnoreRule) element).getMatcher().getPattern());
                    }
                });
        new LabelColumn(patterns, Messages.ConfigureIgnoresPage_25, 75,
                        new BaseLabelProvider() {
                    @Override
                            public void updateLabel(ViewerLabel label, Object element) {
                        label.setText((((IgnoreRule) element).isRecursive() ? Messages.ConfigureIgnoresPage_26 : Messages.ConfigureIgnoresPage_27));
                    }
                });
        new LabelColumn(patterns, Messages.ConfigureIgnoresPage_28, 200,
                        new BaseLabelProvider() {
                    @Override
                            public void updateLabel(ViewerLabel label, Object element) {
                        label.setText(((IgnoreRule) element).getRootShareableLocalPath().toString());
                    }
                });
        createRemovePatternButtons(groupPatterns);
        GridDataFactory.fillDefaults().grab(true, true).hint(100, guessItemHeightFor(table) * 4).applyTo(
                table);
        layoutFactory.generateLayout(groupPatterns);

        GridLayoutFactory.fillDefaults().numColumns(1).generateLayout(page);
        // The dialog font is applied after every child exists, so the whole page is covered before
        // setControl hands it to the wizard.
        Dialog.applyDialogFont(page);
        setControl(page);

        PlatformUI.getWorkbench().getHelpSystem().setHelp(page,
                "com.ibm.team.filesystem.ide.ui.wizard_share_configureignores"); //$NON-NLS-1$
    }

    @Override
    public void dispose() {
        // Undoes the listener registration made in createControl.
        input.getSelectedFiles().removeChangeListener(this);
        super.dispose();
    }

    /**
     * Returns the largest height among the font's FontData entries. For example, heights 9 and 11
     * give 11. A font with no entries leaves the initial -1.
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
     * Collects the ignore rules that explain why each selected resource is ignored, then selects
     * the matching table rows. Resources with no reason add nothing. When no rules are found, the
     * table selection is left as it was.
     */
    private void projectTreeSelectionChanged(SelectionChangedEvent event) {
        ITreeSelection selection = projectTree.getSelection();
        final Set<IIgnoreProvider.IIgnoreRule> ignoreRules = new HashSet<IIgnoreProvider.IIgnoreRule>();
        for (Object item : selection.toList()) {
            IResource resource = (IResource) item;
            IShareable shareable = ShareablesUtil.getShareableWithoutSandbox(resource);
            // This lookup runs synchronously on the UI thread against the manager copy.
            IIgnoreManager.IIgnoreReason reason = ignoreManager.findIgnoreReasons(shareable, TempHelper.MONITOR);
            if (reason == null) {
                continue;
            }
            ignoreRules.addAll(reason.getRules());
        }

        if (ignoreRules.size() <= 0) {
            return;
        }

        // Rows are selected by set membership, so one rule that covers several selected resources
        // is selected only once.
        patterns.setSelectionCriteria(new IFilter() {
            @Override
            public boolean select(Object toTest) {
                return ignoreRules.contains(toTest);
            }
        });
        // The row scrolled into view is the first one in HashSet iteration order, so which
        // matching rule is shown is not fixed.
        patterns.reveal(ignoreRules.iterator().next());
    }

    /**
     * Must run on the UI thread, where startJob and performFinish call it. It snapshots the files,
     * resets the tree input, and replaces both background jobs. It returns early if the shell is
     * gone or the pattern query cannot be built.
     */
    private void refresh() {
        currentFiles = input.getFilesToShare();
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

        // The tree shows the same file list that the ignored-set job will scan.
        projectTree.setInput(currentFiles);
        // Only a cancellation request is made; the new job is created and scheduled right after.
        if (ignoreFileLocatorJob != null) {
            ignoreFileLocatorJob.cancel();
        }

        /* Populate pattern table. */
        ignoreFileLocatorJob = new Job(Messages.ConfigureIgnoresPage_29) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // The query is loaded off the UI thread. Only setting the table input happens
                // inside asyncExec.
                query.init(null);
                asyncExec(new Runnable() {
                    @Override
					public void run() {
                        // Guards against a call made before the table exists.
                        if (patterns == null)
                            return;
                        patterns.setInput(query);
                    }
                });
                return Status.OK_STATUS;
            }
        };
        ignoreFileLocatorJob.schedule();

        /* Compute the ignored items shown in the project tree. */
        if (findIgnoreSetJob != null) {
            findIgnoreSetJob.cancel();
        }

        // Scans currentFiles for ignored items. It reports a running count through setStatus, then
        // installs the result into the tree filter and label provider.
        findIgnoreSetJob = new Job(Messages.ConfigureIgnoresPage_30) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                final IgnoredItemSet ignoredItems = new IgnoredItemSet(ignoreManager);
                // Each progress event updates the status with the count it carries, so the label
                // climbs while the scan runs.
                ignoredItems.addGenericListener("progress", new IListener() { //$NON-NLS-1$
                    @Override
                    public void handleEvents(List events) {
                        for (Iterator i = events.iterator(); i.hasNext();) {
                            IgnoredItemSet.IgnoredItemSetProgressEvent event = (IgnoredItemSet.IgnoredItemSetProgressEvent) i.next();
                            setStatus(NLS.bind(Messages.ConfigureIgnoresPage_33, Long.valueOf(event.getIgnoreCount())));
                        }
                    }
                });
                ignoredItems.addGenericListener("complete", new IListener() { //$NON-NLS-1$
                    @Override
                    public void handleEvents(List events) {
                        // Shows the final total once the scan reports completion.
                        setStatus(NLS.bind(Messages.ConfigureIgnoresPage_35, Long.valueOf(ignoredItems.getTotalIgnored())));
                    }
                });

                try {
                    // A scan failure is printed, and the job still installs whatever the set
                    // holds.
                    ignoredItems.populateFrom(currentFiles, monitor);
                } catch (FileSystemException e) {
                    e.printStackTrace();
                }

                // ran is false when the shell was disposed before the runnable could run. In that
                // case the page is gone and no further listener is attached.
                boolean ran = syncExec(new Runnable() {
                    @Override
					public void run() {
                        if (projectTree == null ||
                                projectTree.getControl().isDisposed()) {
                            return;
                        }
                        // The filter and the new label provider share one ignored set, so hiding
                        // and colouring stay in step.
                        projectTreeFilter.setIgnoreItemSet(ignoredItems);
                        IgnoredResourceLabelProvider provider =
                                new IgnoredResourceLabelProvider(ignoredItems, shell
                                        .getDisplay().getSystemColor(SWT.COLOR_BLUE));
                        // The label provider is given the same manager copy that the rule edits
                        // change.
                        provider.setIgnoreManager(ignoreManager);
                        projectTree.setLabelProvider(provider);
                        projectTree.refresh();
                        statusBar.setText(NLS.bind(Messages.ConfigureIgnoresPage_36, Long.valueOf(ignoredItems.getTotalIgnored())));
                    }
                });
                if (!ran) {
                    return Status.OK_STATUS;
                }

                // After installation, every later ignore event, such as a rule added or removed by
                // a RuleUpdateJob, refreshes the tree and the ignored count on the UI thread.
                ignoredItems.addGenericListener(IIgnoreEvent.ALL_EVENTS, new IListener() {
                    @Override
                    public void handleEvents(List events) {
                        asyncExec(new Runnable() {
                            @Override
							public void run() {
                                if (projectTree == null ||
                                        projectTree.getControl().isDisposed()) {
                                    return;
                                }
                                projectTree.refresh();
                                statusBar.setText(NLS.bind(Messages.ConfigureIgnoresPage_38, Long.valueOf(ignoredItems.getTotalIgnored())));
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
     * Executes the given runnable on the UI thread and waits for it to
     * complete. Returns true if the runnable was run, false if it was not run
     * because the shell is gone.
     */
    private boolean syncExec(final Runnable r) {
        // On the UI thread the runnable runs directly and true is returned, without the shell
        // check made on the other path.
        if (Display.getCurrent() != null) {
            r.run();
            return true;
        }
        // Stays false if the shell is null or disposed when the UI thread runs the wrapper.
        final boolean[] result = new boolean[1];
        Display.getDefault().syncExec(new Runnable() {
            @Override
			public void run() {
                Shell shell = getShell();
                if (shell == null || shell.isDisposed())
                    return;
                r.run();
                result[0] = true;
            }
        });
        return result[0];
    }

    /**
     * Executes the given runnable, synchronizing with the UI. This method will
     * return after the runnable has executed synchronously if called from the
     * UI thread, otherwise it will return immediately and the runnable will be
     * executed at some point in the future.
     */
    private void asyncExec(final Runnable r) {
        // On the UI thread the runnable runs immediately, so callers there see its effect before
        // this method returns.
        if (Display.getCurrent() != null) {
            r.run();
            return;
        }
        // The shell is checked when the queued runnable runs rather than when it is queued,
        // because the page may close in between.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
			public void run() {
                Shell shell = getShell();
                if (shell == null || shell.isDisposed())
                    return;
                r.run();
            }
        });
    }

    /**
     * Replaces ignoreManager with a copy of the global IgnoreManager whose default provider reads
     * through a ReadThroughFilesystemAbstraction, then takes that copy's "default" provider. It
     * consumes two child units of the monitor it is given.
     */
    private void initializeIgnoreProvider(SubMonitor monitor) {
        ignoreManager =
                (IgnoreManager) IgnoreManager.getInstance().createCopy(
                        Collections
                                .singleton(new DefaultIgnoreProvider.IDefaultIgnoreProviderCopyReason() {
                                    @Override
									public DefaultIgnoreProvider.IFilesystemAbstraction useFilesystemAbstraction(DefaultIgnoreProvider.IFilesystemAbstraction abs) {
                                        // The abstraction passed in is not used; a new
                                        // read-through abstraction takes its place.
                                        return new ReadThroughFilesystemAbstraction();
                                    }
                                }), monitor.newChild(1));
        // The cast to DefaultIgnoreProvider is what allows performFinish to reach getFilesystem
        // and copyToDisk later.
        ignoresProvider =
                (DefaultIgnoreProvider) ignoreManager.getIgnoreProvider("default", //$NON-NLS-1$
                        monitor.newChild(1));
    }

    /**
     * Uses four units of work: waiting, two for a possible reinitialization, and one for the disk
     * write. It waits for pending rule jobs, rebuilds the copy if the selected files changed since
     * the last refresh, writes the copy's files to disk, and releases the copy.
     */
    public void performFinish(IProgressMonitor progress) throws FileSystemException {
        SubMonitor monitor = SubMonitor.convert(progress, 4);
        synchronized (opCount) {
            // Polls every 100 ms so a cancelled progress monitor can stop the wait. An interrupt
            // ends the waiting early, and the method goes on to write.
            while (opCount[0] > 0) {
                try {
                    // wait releases the opCount lock, so finishing jobs can enter their
                    // synchronized block, decrement the count and notify.
                    opCount.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
                if (progress.isCanceled()) {
                    throw new OperationCanceledException();
                }
            }
        }
        // needsRefresh is still true if the page was never shown or the selected files changed
        // after it was shown. The copy is then built here, and the displayed ignores are reset on
        // the UI thread.
        if (needsRefresh) {
            initializeIgnoreProvider(monitor.newChild(2));
            /* Reset displayed ignores. */
            Display.getDefault().syncExec(new Runnable() {
                @Override
				public void run() {
                    needsRefresh = false;
                    refresh();
                }
            });
        }
        // When no reinitialization happened, this drops the unused units, so only the disk write
        // remains.
        monitor.setWorkRemaining(1);

        /* Write the buffered ignore changes to disk. */
        ((ReadThroughFilesystemAbstraction) ignoresProvider.getFilesystem()).copyToDisk(monitor
                .newChild(1));
        // Releases the manager copy after the write completes.
        done();
    }

    protected IEclipsePreferences getConfigPrefs() {
        // The node is keyed by plugin id and runtime class name, so a subclass gets its own
        // settings node.
        return new ConfigurationScope().getNode("com.ibm.team.filesystem.ide.ui/" + ConfigureIgnoresForShareFilesPage.this.getClass().getName()); //$NON-NLS-1$
    }

    public void performCancel() {
        // Releases the copy without writing anything, so rule edits made on this page are not
        // saved.
        done();
    }

    private void done() {
        // The manager exists only after initialization, which may never have happened if the page
        // was not shown.
        if (null != ignoreManager) {
            ignoreManager.deallocate();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Scheduled every time the page is shown. The job does work only while needsRefresh is
        // set.
        if (visible) {
            /* Launch a loading job for editing ignore patterns. */
            startJob.schedule();
        }
    }

    /*
     * Selection of resources changed.
     */
    @Override
    public void handleChange(ChangeEvent event) {
        // The page is not rebuilt here; the rebuild happens the next time startJob runs or in
        // performFinish.
        needsRefresh = true;
    }
}
