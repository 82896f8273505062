/*
 * Lets the user turn a selection of shareables into ignore rules: by name, by extension or by a
 * custom pattern, placed either in each item's parent folder or recursively from a chosen ancestor
 * folder. Each change in the controls reaches validate, directly or through onChange; validate
 * rebuilds the rule list, cancels any running CollectJob and restarts it. CollectJob finds, off
 * the UI thread, the shareables the rules would ignore and keeps a copy for getIgnoreList. It then
 * calls showMatches, which sorts them against the selection into missing, extra and proper rows
 * and fills the table through display.asyncExec. A separate job fills the scope root combo once,
 * when the dialog area is built. The fields rules and resultIgnored are shared between threads
 * under lock, and OK stays disabled while resultIgnored is null.
 */
package com.ibm.team.internal.filesystem.ui;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.ignore.DefaultIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreRule;
import com.ibm.team.filesystem.client.internal.ignore.JazzIgnoreFile;
import com.ibm.team.filesystem.client.internal.utils.IgnoreUtils;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.jface.JazzResources;
import com.ibm.team.jface.internal.ImagePool;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class IgnorePatternDialog extends TrayDialog {

    /**
     * The selection the dialog was opened with, stored as the list passed in and read by the UI
     * thread and both background jobs.
     */
    private List<IShareable> originallySelected;
    /**
     * Snapshot of the last finished collection. It is null before the first run, while a run is
     * pending and after stop. It is guarded by lock, and whether it is null decides whether OK is
     * enabled.
     */
    private List<IShareable> resultIgnored = null;

    /**
     * Used by validate to turn each pattern into rules for a folder.
     */
    private final DefaultIgnoreProvider ignoreProvider;
    /**
     * Consulted by CollectJob.shouldSkip so shareables it already reports as ignored are passed
     * over.
     */
    private final IIgnoreManager ignoreManager;

    /**
     * Reverses a case-insensitive comparison of OS path strings. Example: "a/b" sorts before
     * "a/b/c" by the string order, so here "a/b/c" comes first and deeper folders lead their
     * parents. Paths differing only in case compare as 0, so a TreeMap keeps only one of them.
     */
    private static class InverseCaseInsensitiveOrderComparator implements Comparator<IPath> {
        public int compare(IPath path1, IPath path2) {
            String o1 = path1.toOSString();
            String o2 = path2.toOSString();
            int result = String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
            if (result == 0) return 0;
            if (result < 0) return 1;
            return -1;
        }
    }

    /**
     * Orders rows by State ordinal first (MISSING, EXTRA, PROPER), then by local path string. Two
     * rows with the same state and path compare equal, so a TreeSet keeps one.
     */
    private static class MatchedSharableComparator implements Comparator<MatchedShareable> {
        public int compare(MatchedShareable o1, MatchedShareable o2) {
            int cmp = o1.state.compareTo(o2.state);
            if (cmp != 0) {
                return cmp;
            }

            IRelativeLocation o1Path = o1.shareable.getLocalPath();
            IRelativeLocation o2Path = o2.shareable.getLocalPath();
            return o1Path.toString().compareTo(o2Path.toString());
        }
    }


    /**
     * Name of the dialog settings section that holds both the chosen action and, through
     * getDialogBoundsSettings, the dialog bounds.
     */
    private static final String PREF_KEY = "IgnorePatternDialog";

    private static final String ACTION_KEY ="Action";
    /**
     * These values are stored in the settings under ACTION_KEY, so changing them changes how saved
     * choices are read back.
     */
    private final static int ADD_NAME_ENTRY = 0;
    private final static int ADD_EXTENSION_ENTRY = 1;
    private final static int ADD_CUSTOM_ENTRY = 2;
    /**
     * The section for this dialog, created on first use in the constructor.
     */
    private IDialogSettings settings;

    private Button addNameEntryButton;
    private Button addExtensionEntryButton;
    private Button addCustomEntryButton;

    private Text customEntryText;
    private CLabel statusMessageLabel;
    private Button scopeLocalButton;
    private Button scopeRecursiveButton;
    private Combo scopeRootCombo;

    /**
     * One of the ADD_* values. It is loaded from settings, then updated from the radio buttons in
     * onChange and saved in okPressed.
     */
    private int selectedAction;
    private boolean isRecursive;
    /**
     * Display string of the chosen combo item, not a path. onChange compares it to detect a change
     * of root.
     */
    private String recursionRoot;
    /**
     * Rules built by the last validate, read by CollectJob under lock and returned by getRules.
     */
    private List<IgnoreRule> rules = null;

    private Table matchBox;

    /**
     * Horizontal indent in pixels that places labels and the text box under their radio button.
     */
    private final static int LABEL_INDENT_WIDTH=32;
    /**
     * Guards rules, resultIgnored and CollectJob's counters and monitor, which the UI thread and
     * job threads share.
     */
    Object lock = new Object();

    /**
     * Captured in the constructor so background jobs can post work to the UI thread with
     * asyncExec.
     */
    private final Display display;

    /**
     * One table row: the shareable, its State against the selection, and its resource type.
     */
    private static class MatchedShareable {

        final State state;
        final IShareable shareable;
        final ResourceType resourceType;

        /**
         * The resource type is fetched here, inside the job, so the UI runnable that builds rows
         * never calls into the file system; a failure propagates out of showMatches.
         */
        MatchedShareable(State state, IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
            this.state = state;
            this.shareable = shareable;
            this.resourceType = shareable.getResourceType(monitor);
        }
    }

    /**
     * Background job that applies the current rules to find what they would ignore, and receives
     * each hit through the IIgnoredForRuleController callbacks. Its request and start counters let
     * a request that arrives mid-run trigger another run.
     */
    private class CollectJob extends Job implements IgnoreUtils.IIgnoredForRuleController {

        public CollectJob(String name) {
            super(name);
        }

        /**
         * Filled through addIgnored during a run; showMatches later removes entries from it, which
         * is why run copies it first.
         */
        List<IShareable> wouldBeIgnored;
        /**
         * Monitor of the run in progress; null when idle or after stop, and run treats null as a
         * cancellation.
         */
        IProgressMonitor cancelMonitor = null;
        /**
         * Despite the names, these two are counters, not clock times. start sets the request value
         * one above the last start value, and run copies the request value into the start value
         * when it begins.
         */
        long lastStartTime = 0;
        long lastRequestTime = 0;

        /**
         * Delay in milliseconds before a scheduled run begins.
         */
        private static final int INITIAL_DELAY = 250;

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // A fresh list per run, so hits from an earlier run never mix in.
            wouldBeIgnored = new ArrayList<IShareable>();
            List<IgnoreRule> rules = null;
            // Takes a consistent snapshot under lock: clears the previous result, records which
            // request this run serves, and grabs the current rules so a later validate cannot
            // change them mid-run.
            synchronized (lock) {
                resultIgnored = null;
                lastStartTime = lastRequestTime;
                rules = IgnorePatternDialog.this.rules;
                cancelMonitor  = monitor;
            }
            try {
                IgnoreUtils.findIgnoresForRules(rules, this, monitor);
                synchronized (lock) {
                    // cancelMonitor is null here if stop ran during the search; then the partial
                    // result is dropped instead of being published.
                    if (cancelMonitor == null || monitor.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }
                }
            } catch (FileSystemException e) {
                return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
                    Messages.IgnorePatternDialog_3, e);
            } finally {
                // The finally block also runs on the early returns above. It clears the monitor
                // and, if start was called after this run began, schedules another run for the
                // newer rules.
                synchronized (lock) {
                    cancelMonitor = null;
                    if (shouldRunAgain()) {
                        schedule(INITIAL_DELAY);
                    }
                }
            }
            // The copy is published before showMatches, because showMatches removes entries from
            // wouldBeIgnored while classifying them.
            synchronized (lock) {
                resultIgnored = new ArrayList<IShareable>(wouldBeIgnored.size());
                resultIgnored.addAll(wouldBeIgnored);
            }
            SubMonitor progress = SubMonitor.convert(monitor);
            progress.setWorkRemaining(10);
            try {
                // The table is filled through asyncExec, so the job returns OK without waiting for
                // the UI to update.
                showMatches(wouldBeIgnored, rules, progress);
            } catch (FileSystemException e) {
                return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
                    Messages.IgnorePatternDialog_0, e);
            }

            return Status.OK_STATUS;
        }

        /**
         * Example: if the last run began with the start counter at 4, the request becomes 5;
         * shouldRunAgain is then true until a run starts and records 5.
         */
        protected void start() {
            synchronized(lock) {
                lastRequestTime = lastStartTime + 1;
                schedule(INITIAL_DELAY);
            }
        }

        /**
         * Cancels the run in progress and clears the published result. The next updateButtons then
         * disables OK until a new run finishes.
         */
        protected void stop() {
            synchronized (lock) {
                if (cancelMonitor != null) {
                    cancelMonitor.setCanceled(true);
                    cancelMonitor = null;
                }
                IgnorePatternDialog.this.resultIgnored = null;
            }
        }

        protected boolean shouldRunAgain() {
            synchronized (lock) {
                return lastRequestTime > lastStartTime;
            }
        }

        /**
         * Called for each shareable the rules would ignore; only the shareable is kept, not the
         * rule that matched.
         */
        public void addIgnored(IIgnoreProvider.IIgnoreRule rule, IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
            wouldBeIgnored.add(shareable);
        }

        /**
         * Answers true for shareables the ignore manager already ignores, which tells the search
         * to skip them.
         */
        public boolean shouldSkip(IIgnoreProvider.IIgnoreRule rule, IShareable shareable, IProgressMonitor monitor) {
            return ignoreManager.shouldBeIgnored(shareable, monitor);
        }
    }

    /**
     * A single job instance reused for every validate, so runs never overlap.
     */
    private CollectJob collectJob = new CollectJob(Messages.IgnorePatternDialog_1);

    public IgnorePatternDialog(Shell shell, List<IShareable> shareables, IIgnoreManager ignoreManager, DefaultIgnoreProvider ignoresProvider)
            throws FileSystemException {
        super(shell);
        this.ignoreManager = ignoreManager;
        this.ignoreProvider = ignoresProvider;
        originallySelected = shareables;
        // Makes the dialog resizable; the table grabs the extra space.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        // Marks the job as a system job, so it is not listed as a user task.
        collectJob.setSystem(true);
        display = shell.getDisplay();

        IDialogSettings workbenchSettings = UiPlugin.getDefault().getDialogSettings();
        settings = workbenchSettings.getSection(PREF_KEY);
        // On first use the section does not exist yet and is created, so settings is never null
        // afterwards.
        if (settings == null) {
            settings = workbenchSettings.addNewSection(PREF_KEY);
        }

        // Images from this manager are released when the shell is disposed, since the shell is its
        // owner.
        resourceManager = new LocalResourceManager(JFaceResources.getResources(), shell);
        ICON_WARN = (JazzResources.getImageWithDefault(resourceManager, ImagePool.WARN_ICON));
        ICON_ERROR = (JazzResources.getImageWithDefault(resourceManager, ImagePool.ERROR_ICON));
        // When no action has been saved yet, getInt cannot parse the missing value and throws
        // NumberFormatException, so the name action becomes the default.
        try {
            selectedAction = settings.getInt(ACTION_KEY);
        } catch (NumberFormatException e) {
            selectedAction = ADD_NAME_ENTRY;
        }

    }

    /**
     * Null until the first validate; afterwards the rules for the current choices, even while
     * their collection is still running.
     */
    public List<IgnoreRule> getRules() {
        return rules;
    }

    /**
     * Null until the current rules have been fully collected; otherwise the list of shareables
     * they would ignore.
     */
    public List<IShareable> getIgnoreList() {
        synchronized (lock) {
            return resultIgnored;
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, OK, IDialogConstants.OK_LABEL, true);
        createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.IgnorePatternDialog_4);

    }

    @Override
    protected Control createContents(Composite parent) {
        // Runs after the button bar exists: onChange reads the initial radio states into the
        // fields, and validate builds the first rules, which needs the OK button.
        Control control = super.createContents(parent);
        onChange();
        validate();
        return control;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        GridLayoutFactory layoutFactory = GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins());
        Composite top = new Composite(parent, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(top);
        // Radio buttons and the combo go through onChange, which calls validate only if a choice
        // really changed.
        Listener selectionListener = new Listener() {

            public void handleEvent(Event event) {
                onChange();
            }
        };
        // Edits to the custom text change the pattern but not the action, so they call validate
        // directly.
        Listener modifyListener = new Listener() {

            public void handleEvent(Event event) {
                validate();
            }
        };

        // Picks singular or plural wording for the name and extension choices.
        boolean isPlural = originallySelected.size() > 1;
        //create top level group.
        Group groupType = new Group(top, SWT.NONE);
        groupType.setText(Messages.IgnorePatternDialog_5);

        //create entry type buttons
        addNameEntryButton = new Button(groupType, SWT.RADIO);
        addNameEntryButton.setText((isPlural) ? Messages.IgnorePatternDialog_6
                                             : Messages.IgnorePatternDialog_7);
        addNameEntryButton.addListener(SWT.Selection, selectionListener);
        addNameEntryButton.setSelection(selectedAction == ADD_NAME_ENTRY);
        
        addExtensionEntryButton = createRadioButton(groupType, (isPlural) ? Messages.IgnorePatternDialog_8 : Messages.IgnorePatternDialog_9);
        addExtensionEntryButton.addListener(SWT.Selection, selectionListener);
        addExtensionEntryButton.setSelection(selectedAction == ADD_EXTENSION_ENTRY);
        createIndentedLabel(groupType, getMatchedExtensionText(), LABEL_INDENT_WIDTH);
        addCustomEntryButton = createRadioButton(groupType, Messages.IgnorePatternDialog_10);
        addCustomEntryButton.addListener(SWT.Selection, selectionListener);
        addCustomEntryButton.setSelection(selectedAction == ADD_CUSTOM_ENTRY);
        // A fixed sample showing the form a custom pattern takes.
        createIndentedLabel(groupType, "*.htm*", LABEL_INDENT_WIDTH); //$NON-NLS-1$
        String text = ""; //$NON-NLS-1$
        // The custom text starts with the name of the first selected item. For an empty selection
        // it stays empty.
        if (originallySelected.size() > 0) {
            text = originallySelected.get(0).getLocalPath().getName();
        }
        customEntryText = createIndentedText(groupType, text, LABEL_INDENT_WIDTH);
        customEntryText.addListener(SWT.Modify, modifyListener);

        layoutFactory.generateLayout(groupType);

        Group groupScope = new Group(top, SWT.NONE);
        groupScope.setText(Messages.IgnorePatternDialog_13);
        scopeLocalButton = createRadioButton(groupScope, Messages.IgnorePatternDialog_14);
        scopeLocalButton.addListener(SWT.Selection, selectionListener);
        scopeLocalButton.setSelection(true);
        scopeRecursiveButton = createRadioButton(groupScope, Messages.IgnorePatternDialog_15);
        scopeRecursiveButton.addListener(SWT.Selection, selectionListener);
        // Read-only and empty at first. PopulateScopeRootsJob fills it and stores the matching
        // DirectoryEntry list as its data.
        scopeRootCombo = new Combo(groupScope, SWT.READ_ONLY);
        scopeRootCombo.addListener(SWT.Selection, selectionListener);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.horizontalIndent = 32;
        scopeRootCombo.setLayoutData(data);

        layoutFactory.generateLayout(groupScope);

        Group groupMatch = new Group(top, SWT.NONE);
        groupMatch.setText(Messages.IgnorePatternDialog_16);
        matchBox = new Table(groupMatch, SWT.BORDER);
        // The result is a font height, so the hint for the table is that height times one more
        // than the number of selected items.
        int itemHeight = guessItemHeightFor(matchBox);
        GridDataFactory.fillDefaults().hint(SWT.DEFAULT, itemHeight * (1+originallySelected.size())).grab(true, true).applyTo(matchBox);
        statusMessageLabel = new CLabel(groupMatch, SWT.NONE);
        layoutFactory.generateLayout(groupMatch);
        (new PopulateScopeRootsJob()).schedule();

        Dialog.applyDialogFont(parent);
        layoutFactory.generateLayout(top);
        return top;
    }

    /**
     * A folder offered as a recursion root, with the share and sandbox of the selected item it was
     * found for.
     */
    private static class DirectoryEntry {
        private final IPath path;
        private final IShare share;
        private final ISandbox sandbox;

        public DirectoryEntry(IPath path, IShare share, ISandbox sandbox) {
            this.path = path;
            this.share = share;
            this.sandbox = sandbox;
        }
        public IPath getPath() {
            return path;
        }
        public IShare getShare() {
            return share;
        }
        public ISandbox getSandbox() {
            return sandbox;
        }
    }

    /**
     * Runs once, off the UI thread, to list the ancestor folders of the selection together with
     * the rule count of each folder's existing ignore file.
     */
    private class PopulateScopeRootsJob extends Job {
        PopulateScopeRootsJob() {
            super(Messages.IgnorePatternDialog_IGNORE_SCOPE_JOB_NAME);
            setSystem(true);
            setPriority(SHORT);
        }


        /**
         * The map sorts folders deepest first (see InverseCaseInsensitiveOrderComparator), and the
         * combo shows them in that order.
         */
        private void populateScopeRootCombo(SubMonitor subMonitor) {
            TreeMap<IPath, DirectoryEntry> paths = new TreeMap<IPath, DirectoryEntry>(
                    new InverseCaseInsensitiveOrderComparator());
            subMonitor.setWorkRemaining(originallySelected.size() * 2);
            for (IShareable shareable: originallySelected) {
                IPath path = shareable.getLocalPath().toPath();
                ISandbox sandbox = shareable.getSandbox();
                IShare share;
                try {
                    // A failure for one item is logged, and that item contributes no folders.
                    share = shareable.getShare(subMonitor.newChild(1));
                } catch (FileSystemException e) {
                    // Log the exception and continue looping
                    StatusUtil.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
                    continue;
                }
                // Folders are collected down to the share's own folder, or down to one segment
                // when there is no share. Example: share path with 1 segment and item
                // "proj/src/A.java" give "proj/src", then "proj", then the loop stops at 1
                // segment.
                int minSize = 1;
                if (share != null) minSize = share.getPath().segmentCount();
                while (minSize < path.segmentCount()) {
                    path = path.removeLastSegments(1);
                    // Reaching a folder already in the map stops the climb for this item.
                    if (paths.containsKey(path)) break;
                    paths.put(path, new DirectoryEntry(path, share, sandbox));
                }
            }
            List<String> markedUpPaths = new ArrayList<String>(paths.size());
            final List<DirectoryEntry> shares = new ArrayList<DirectoryEntry>(paths.size());

            // Resets the work to one unit for loading the default provider plus one per folder.
            subMonitor.setWorkRemaining(paths.size()+1);
            DefaultIgnoreProvider dip = DefaultIgnoreProvider.getDefault(subMonitor.newChild(1));

            for(Map.Entry<IPath,DirectoryEntry> entry : paths.entrySet()) {
                IPath path = entry.getKey();
                JazzIgnoreFile jif = null;
                IShare share = entry.getValue().getShare();
                if (share != null){
                    try {
                        jif = dip.getIgnoreFileForFolder(share.getShareable(),
                                new RelativeLocation(path.segments()), false, subMonitor.newChild(1));
                    } catch (FileSystemException e) {
                        // Log the exception and continue looping
                        StatusUtil.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
                    }
                }

                // Folders without a share or without an ignore file get no annotation.
                String jifAnnotation = ""; //$NON-NLS-1$
                if (jif != null){
                    int ruleCount = jif.getRules().size();
                    // The singular message is used only for exactly one rule; zero and larger
                    // counts use the plural one.
                    if(ruleCount == 1){
                        jifAnnotation = NLS.bind(Messages.IgnorePatternDialog_RULE_COUNT_SINGULAR, ruleCount);
                    } else {
                        jifAnnotation = NLS.bind(Messages.IgnorePatternDialog_RULE_COUNT, ruleCount);
                    }
                }

                markedUpPaths.add(NLS.bind(Messages.IgnorePatternDialog_27, path.toOSString(), jifAnnotation));
                // The list stays index-aligned with markedUpPaths, and validate relies on that to
                // map a combo index back to its folder.
                shares.add(entry.getValue());
            }
            final String[] scopedStrings = markedUpPaths.toArray(new String[markedUpPaths.size()]);
            // The widget update runs on the UI thread and is dropped if the display or combo was
            // disposed meanwhile, for example when the dialog closed first.
            if (!display.isDisposed()) {
                display.asyncExec(new Runnable() {
                    public void run() {
                        if (!IgnorePatternDialog.this.scopeRootCombo.isDisposed()) {
                            IgnorePatternDialog.this.scopeRootCombo.setItems(scopedStrings);
                            IgnorePatternDialog.this.scopeRootCombo.select(0);
                            IgnorePatternDialog.this.scopeRootCombo.setData(shares);
                            // recursionRoot is set here because selecting programmatically does
                            // not run onChange.
                            recursionRoot = (scopedStrings.length > 0) ? scopedStrings[0] : null;
                        }
                    }
                });
            }
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            populateScopeRootCombo(SubMonitor.convert(monitor));
            return Status.OK_STATUS;
        }
    }

    /**
     * Returns the largest height among the control's font data, or -1 if there is none.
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
     * A HashSet keeps each suffix pattern once, so its iteration order decides the join order.
     * Example: "a.java", "b.java" and "Makefile" yield "*.java" and "Makefile", joined by the
     * separator message.
     */
    private String getMatchedExtensionText() {
        Set<String> patterns = new HashSet<String>(originallySelected.size());
        for (IShareable toIgnore : originallySelected) {
            patterns.add(generateSuffixPatternFor(toIgnore));
        }
        StringBuffer buf = new StringBuffer();
        for (String pattern : patterns) {
            if (buf.length() > 0) {
                buf.append(Messages.IgnorePatternDialog_17);
            }
            buf.append(pattern);
        }
        return buf.toString();
    }

    @Override
    protected void okPressed() {
        // The chosen action is saved before closing, so it is preselected next time; cancelling
        // does not save it.
        settings.put(ACTION_KEY, selectedAction);
        super.okPressed();
    }

    private Label createIndentedLabel(Composite parent, String text, int indent) {
        Label label = new Label(parent, SWT.LEFT);
        label.setText(text);

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.horizontalIndent = indent;
        label.setLayoutData(data);

        return label;
    }

    private Text createIndentedText(Composite parent, String text, int indent) {
        Text textbox = new Text(parent, SWT.BORDER);
        textbox.setText(text);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.horizontalIndent = indent;
        textbox.setLayoutData(data);
        return textbox;
    }


    private Button createRadioButton(Composite parent, String text) {
        Button button = new Button(parent, SWT.RADIO);
        button.setText(text);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(button);
        return button;
    }
    private void onChange() {
        // The previous values are kept so that validate, which restarts the collection, runs only
        // when the scope, the action or the root really changed.
        final boolean oldIsGlobal = isRecursive;
        final int oldSelectedAction = selectedAction;
        final String oldRecursionRoot = recursionRoot;
        isRecursive = scopeRecursiveButton.getSelection();
        scopeRootCombo.setEnabled(isRecursive);
        int index = scopeRootCombo.getSelectionIndex();
        // Index -1 means the combo has no selection yet, so the previous root is kept.
        if (index != -1 ) {
            recursionRoot = scopeRootCombo.getItem(index);
        }


        // If no radio is selected, for instance when the saved value matches none, selectedAction
        // keeps its previous value.
        if (addNameEntryButton.getSelection()) {
            selectedAction = ADD_NAME_ENTRY;
        } else if (addExtensionEntryButton.getSelection()) {
            selectedAction = ADD_EXTENSION_ENTRY;
        } else if (addCustomEntryButton.getSelection()) {
            selectedAction = ADD_CUSTOM_ENTRY;
        }
        // The text box is editable only while the custom action is chosen.
        customEntryText.setEnabled(selectedAction == ADD_CUSTOM_ENTRY);

        if (oldIsGlobal!=isRecursive || oldSelectedAction != selectedAction || (oldRecursionRoot != null && !oldRecursionRoot.equals(recursionRoot))) {
            validate();
        }
    }

    /**
     * Example: "src/Foo.java" gives "*.java". "Makefile", or a name ending in a dot where the
     * extension is empty, gives the last segment itself.
     */
    private final static String generateSuffixPatternFor(IShareable s) {
        IPath path = s.getLocalPath().toPath();
        String extension = path.getFileExtension();
        if (extension == null || extension.length() == 0) {
            //no extension: use the file name itself as the pattern
            extension = path.lastSegment();
        } else {
            extension = "*." + extension;//$NON-NLS-1$
        }
        return extension;
    }

    private void validate() {
        // Stopping first cancels the run in progress and clears the old result, so OK stays
        // disabled until results for the new rules arrive.
        collectJob.stop();
        String pattern;
        List<IgnoreRule> localRules = null;
        // The combo data is the DirectoryEntry list stored by PopulateScopeRootsJob; it is null
        // until that job has finished.
        List<DirectoryEntry> entries = (List<DirectoryEntry>) scopeRootCombo.getData();
        IShareable installationPoint = null;
        IShare share = null;
        int selectionIndex = scopeRootCombo.getSelectionIndex();
        // A folder is chosen as the installation point only in recursive mode, when the combo
        // holds a valid selection.
        if (isRecursive && entries != null && selectionIndex >= 0 && selectionIndex < entries.size()) {
            DirectoryEntry entry = entries.get(selectionIndex);
            share = entry.getShare();
            if (share != null) {
                // The folder is looked up in the share's sandbox when the entry has a share,
                // otherwise in the entry's own sandbox.
                installationPoint = share.getSandbox().findShareable(new RelativeLocation(entry.getPath().segments()),
                    ResourceType.FOLDER);
            } else {
                installationPoint = entry.getSandbox().findShareable(new RelativeLocation(entry.getPath().segments()),
                    ResourceType.FOLDER);
            }
        }

        localRules = new ArrayList<IgnoreRule>();

        for (IShareable shareable : originallySelected) {
            pattern = null;
            // Items in a different sandbox from the chosen folder get no rule.
            if (installationPoint != null && !installationPoint.getSandbox().equals(shareable.getSandbox())) {
                continue;
            }

            // Items outside the chosen entry's share get no rule.
            if (share != null && !share.getShareable().getLocalPath().isPrefixOf(shareable.getLocalPath())) {
                continue;
            }

            if (selectedAction == ADD_NAME_ENTRY) {
                pattern = shareable.getLocalPath().getName();
            } else if (selectedAction == ADD_EXTENSION_ENTRY) {
                pattern = generateSuffixPatternFor(shareable);
            } else if (selectedAction == ADD_CUSTOM_ENTRY) {
                pattern = customEntryText.getText();
            }
            // Without an installation point, the rule goes into the item's parent folder;
            // otherwise every rule goes into the chosen folder.
            IShareable inst = (installationPoint == null)
                                    ? ((Shareable)shareable).getParent()
                                    : installationPoint;
            localRules.addAll(ignoreProvider.getIgnoreRulesFor(pattern, Collections.singletonList(inst), isRecursive));
        }
        // Rules the utility finds contained in others are removed from the list before it is
        // published.
        IgnoreUtils.removeContainedRules(localRules);

        // The new list is published under lock, so CollectJob reads either the old rules or the
        // new ones.
        synchronized(lock) {
            rules = localRules;
        }
        // start bumps the request counter, so a run already underway will be followed by one for
        // these rules.
        collectJob.start();
        setStatus(Messages.IgnorePatternDialog_18);
        // OK is disabled here, because stop above cleared resultIgnored.
        updateButtons();
    }

    /**
     * Shows text in the error color with the error icon; null clears the text and icon.
     */
    private void setError(String text) {
        if (text == null) {
            statusMessageLabel.setText(""); //$NON-NLS-1$
            statusMessageLabel.setImage(null);
        } else {
            statusMessageLabel.setText(text);
            statusMessageLabel.setForeground(JFaceColors.getErrorText(getShell().getDisplay()));
            statusMessageLabel.setImage(ICON_ERROR);
        }
    }

    /**
     * Shows text in the banner color with no icon; null clears the label.
     */
    private void setStatus(String text) {
        if (text == null) {
            statusMessageLabel.setText(""); //$NON-NLS-1$
            statusMessageLabel.setImage(null);
        } else {
            statusMessageLabel.setText(text);
            statusMessageLabel.setForeground(JFaceColors.getBannerForeground(display));
            statusMessageLabel.setImage(null);
        }
    }
    /**
     * Shows text in the banner color with the warning icon; null clears the label.
     */
    private void setWarning(String text) {
        if (text == null) {
            statusMessageLabel.setText(""); //$NON-NLS-1$
            statusMessageLabel.setImage(null);
        } else {
            statusMessageLabel.setText(text);
            statusMessageLabel.setForeground(JFaceColors.getBannerForeground(display));
            statusMessageLabel.setImage(ICON_WARN);
        }
    }

    /**
     * Declaration order is the sort order of rows. MISSING: selected but not matched. EXTRA:
     * matched but not selected. PROPER: both.
     */
    private enum State {
        MISSING,
        EXTRA,
        PROPER
    }
    /**
     * Runs in CollectJob's thread; only the final table update is posted to the UI thread. It
     * removes the entries it classifies from wouldBeIgnored.
     */
    private void showMatches(Collection<IShareable> wouldBeIgnored, List<IgnoreRule> rules, IProgressMonitor progress) throws FileSystemException {
        SortedSet<MatchedShareable> items = new TreeSet<MatchedShareable>(new MatchedSharableComparator());
        List<IShareable> uncontained = new ArrayList<IShareable>();
        uncontained.addAll(originallySelected);

        // A selected item lying strictly below a matched folder is dropped from the rows, because
        // its ancestor covers it. Example: with "proj/bin" matched, a selected "proj/bin/a.class"
        // is not listed, and "proj/bin" itself shows as EXTRA.
        for (IShareable wouldBe : wouldBeIgnored) {
            IRelativeLocation wouldBePath = wouldBe.getLocalPath();
            for (IShareable selected : originallySelected) {
                IRelativeLocation selectedPath = selected.getLocalPath();
                if (wouldBePath.isPrefixOf(selectedPath)
                        && !wouldBePath.equals(selectedPath)) {
                    uncontained.remove(selected);
                }
            }
        }
        SubMonitor monitor = SubMonitor.convert(progress, uncontained.size() + wouldBeIgnored.size());
        for (final IShareable shareable : uncontained) {
            // remove both tests for a match and takes it out, so only unselected matches remain
            // for the EXTRA loop.
            if (wouldBeIgnored.remove(shareable)) {
                items.add(new MatchedShareable(State.PROPER, shareable, monitor.newChild(1)));
            } else {
                items.add(new MatchedShareable(State.MISSING, shareable, monitor.newChild(1)));
            }
        }
        for (final IShareable shareable : wouldBeIgnored) {
            items.add(new MatchedShareable(State.EXTRA, shareable, monitor.newChild(1)));
        }
        // Widgets may only be touched on the UI thread. The runnable also returns early if the
        // table was disposed, for example when the dialog closed while the job was running.
        display.asyncExec(new Runnable() {
            public void run() {
                if (matchBox.isDisposed()) return;
                Color extraColor = display.getSystemColor(SWT.COLOR_BLUE);
                Color missingColor = JFaceColors.getErrorText(display);
                int properCount = 0;
                int missingCount = 0;
                int extraCount = 0;

                matchBox.removeAll();
                for (MatchedShareable matched : items) {
                    // A separator is placed once, before the first row that is not MISSING and
                    // only if MISSING rows exist; after that row a count other than missingCount
                    // is above zero, so the test fails.
                    if (missingCount > 0 && properCount == 0 && extraCount == 0 && matched.state != State.MISSING) {
                        TableItem separator = new TableItem(matchBox, SWT.SEPARATOR);
                        separator.setText("-------------------"); //$NON-NLS-1$
                    }
                    TableItem tableItem = new TableItem(matchBox, SWT.NONE);
                    String path = matched.shareable.getLocalPath().toString();
                    String text = path;

                    // Folders pass null instead of their path to the image lookup; the row text
                    // still shows the path.
                    if (matched.resourceType == ResourceType.FOLDER) {
                        path = null;
                    }

                    switch (matched.state) {
                        case MISSING:
                            tableItem.setImage(ICON_ERROR);
                            tableItem.setForeground(missingColor);
                            text = NLS.bind(Messages.IgnorePatternDialog_22, text);
                            missingCount++;
                            break;
                        case EXTRA:
                            tableItem.setImage(getImage(UiPlugin.getFileSystemImageDescriptor(path)));
                            tableItem.setForeground(extraColor);
                            text = NLS.bind(Messages.IgnorePatternDialog_23, text);
                            extraCount++;
                            break;
                        case PROPER:
                            tableItem.setImage(getImage(UiPlugin.getFileSystemImageDescriptor(path)));
                            properCount++;
                            break;
                    }
                    tableItem.setText(text);
                }
                // Missing items take precedence over extra ones when choosing the status message;
                // with neither, the status is cleared.
                if (missingCount > 0) {
                    setError(Messages.IgnorePatternDialog_24);
                } else if (extraCount > 0) {
                    setWarning(Messages.IgnorePatternDialog_25);
                } else {
                    setStatus(null);
                }
                // resultIgnored was published before showMatches ran, so this normally enables OK,
                // unless a newer validate has cleared it in the meantime.
                updateButtons();
            }
        });
    }

    private LocalResourceManager resourceManager;
    private Image ICON_WARN;
    private Image ICON_ERROR;

    /**
     * Reuses an image the manager already holds for the descriptor; otherwise creates one that the
     * manager owns and frees with the shell.
     */
    protected final Image getImage(ImageDescriptor descriptor) {
        Object o = resourceManager.find(descriptor);
        if (o instanceof Image)
            return (Image) o;
        return resourceManager.createImageWithDefault(descriptor);
    }

    /**
     * OK is enabled only when a finished collection is published.
     */
    private void updateButtons() {
        boolean enable = false;
        synchronized (lock) {
            enable = resultIgnored != null;
        }
        getButton(OK).setEnabled(enable);
    }

    /**
     * Reusing the dialog's own section stores the window bounds alongside the saved action.
     */
    protected IDialogSettings getDialogBoundsSettings() {
        return settings;
    }

}
