/*
 * Drives a five-page wizard that promotes the selected work items through a promotion build
 * definition. Every page shares one configuration object, and page navigation skips the
 * impacted-files page whenever impacted files are not included. On finish, the wizard saves the
 * chosen options to dialog settings, lets the selection page commit its state and collects the
 * chosen definition's working-copy properties. performPromotion then calls the promotion client in
 * a cancellable background task and posts a confirmation naming the target stream and build before
 * opening build history. A failure becomes a dialog: gaps rerun change-set analysis, and an
 * overrulable precondition failure offers a retry that ignores build-map validation.
 */
package com.ibm.team.enterprise.internal.promotion.ui.wizards;

import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.internal.ui.views.query.ShowHistoryAction;
import com.ibm.team.enterprise.automation.internal.ui.wizards.AbstractWorkItemAutomationWizard;
import com.ibm.team.enterprise.build.common.DependencyBuildPropertyFactory;
import com.ibm.team.enterprise.internal.promotion.ui.PromotionUIPlugin;
import com.ibm.team.enterprise.internal.promotion.ui.dialogs.PromotionErrorDialog;
import com.ibm.team.enterprise.internal.promotion.ui.nls.Messages;
import com.ibm.team.enterprise.promotion.client.IPromotionClient;
import com.ibm.team.enterprise.promotion.common.PromotionPreconditionException;
import com.ibm.team.enterprise.promotion.common.PromotionPreconditionOverruleException;
import com.ibm.team.enterprise.promotion.common.build.PromotionBuildPropertyFactory;
import com.ibm.team.enterprise.promotion.ui.PromotionDefinitionQueryNode;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNode;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.rcp.ui.WorkItemUI;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Promotion wizard with work item integration
 */
public class WorkItemPromotionWizard extends AbstractWorkItemAutomationWizard {

    /**
     * Name of the promotion definition property that picks whose build history opens after
     * promotion; its value is compared case-insensitively against the constants below.
     */
    public static String PROMOTION_TARGET_OVERRIDE = "team.enterprise.promotion.wi.buildResult.behavior"; //$NON-NLS-1$

    /**
     * Any value other than the two below, this one included, leaves no definition chosen, so no
     * history view opens.
     */
    public static String PROMOTION_TARGET_OVERRIDE_NONE = "None"; //$NON-NLS-1$

    /**
     * This value, or the property being absent, opens the history of the promotion definition
     * itself.
     */
    public static String PROMOTION_TARGET_PROMOTION = "PromotionBuild"; //$NON-NLS-1$

    /**
     * This value opens the history of the target build definition that the promotion definition
     * refers to.
     */
    public static String PROMOTION_TARGET_BUILD = "TargetBuild"; //$NON-NLS-1$

    /**
     * Created in init and handed to every page in addPages; performPromotion and the navigation
     * overrides read the options the pages stored here.
     */
    private IPromotionWizardConfiguration configuration;

    private PromotionWorkItemWizardPage workItemSelectionPage;

    private PromotionWorkItemChangeSetAnalysisWizardPage changeSetAnalysisPage;

    /**
     * Held as a field so the navigation overrides can compare pages by identity and skip this one.
     */
    private IWizardPage impactedFilesPage;

    private IWizardPage promotionSummaryPage;

    private IWizardPage previewPromotionPage;

    private String EMPTY = ""; //$NON-NLS-1$

    /**
     * Filled by performFinish from the chosen definition's working copy with addAll, which appends
     * rather than replaces; removeUnwantedProperties later prunes this same list in place.
     */
    public List<IBuildProperty> workingCopyProperties = new ArrayList<IBuildProperty>();

    /**
     * Its first element may be a promotion definition query node, which then overrides the
     * definition chosen in the wizard.
     */
    private IStructuredSelection selection;

    /**
     * Constructor
     * 
     * @param selection selected objects for the Promotion
     */
    public WorkItemPromotionWizard(IStructuredSelection selection) {
        // Runs before the pages exist, so the configuration that addPages hands to each page is
        // already in place.
        init(selection);
        setWindowTitle(Messages.WorkItemPromotionWizard_TITLE);
        // Required because performPromotion runs its work through the container with a progress
        // monitor.
        setNeedsProgressMonitor(true);
    }

    /**
     * Initialize the configuration
     */
    public void init(IStructuredSelection selection) {
        this.selection = selection;
        // A new configuration on every init call; init must run before addPages so that all pages
        // share this instance.
        configuration = new PromotionWizardConfiguration();
    }

    public void addPages() {
        // The order of the addPage calls sets navigation order; the impacted-files page sits third
        // so the overrides can step over it.
        workItemSelectionPage = new PromotionWorkItemWizardPage(getShell(), selection, configuration);
        changeSetAnalysisPage = new PromotionWorkItemChangeSetAnalysisWizardPage(getShell(), configuration);
        impactedFilesPage = new PromotionWorkItemImpactedFilesWizardPage(getShell(), configuration);
        promotionSummaryPage = new PromotionWorkItemSummaryWizardPage(getShell(), configuration);
        previewPromotionPage = new PromotionWorkItemPreviewWizardPage(getShell(), configuration);
        addPage(workItemSelectionPage);
        addPage(changeSetAnalysisPage);
        addPage(impactedFilesPage);
        addPage(promotionSummaryPage);
        addPage(previewPromotionPage);
    }

    /**
     * @return Wizard's configuration
     */
    @Override
    public IPromotionWizardConfiguration getConfiguration() {
        return configuration;
    }

    public boolean performFinish() {
        // When the plugin has no settings, a new in-memory settings object is used instead; note
        // that isSourceAndBinaries stores the negation of isSourceOnly.
        IDialogSettings dialogSettings = PromotionUIPlugin.getDefault().getDialogSettings();
        if (dialogSettings == null)
            dialogSettings = new DialogSettings("promotionSettings"); //$NON-NLS-1$
        dialogSettings.put("isSourceAndBinaries", !configuration.isSourceOnly()); //$NON-NLS-1$
        dialogSettings.put("isIncludeChildren", configuration.isIncludeChildren()); //$NON-NLS-1$
        dialogSettings.put("isOpenReportWorkItem", configuration.isOpenReportWorkItem()); //$NON-NLS-1$
        dialogSettings.put("isConsiderIgnoreChanges", configuration.isConsiderIgnoreChanges()); //$NON-NLS-1$
        dialogSettings.put("isIncludeImpactedFiles", configuration.isIncludeImpactedFiles()); //$NON-NLS-1$

        // The selection page commits its final state first, so the chosen definition and its
        // working copy read next are current.
        workItemSelectionPage.performFinish();
        // Assumes the working copy is an IBuildDefinition; its properties become the new values
        // sent to the promotion.
        workingCopyProperties.addAll(((IBuildDefinition)getConfiguration().getChosenDefinition().getWorkingCopy())
            .getProperties());
        // The first attempt enforces build-map validation; only the overrule dialog retries with
        // true.
        return performPromotion(false);
    }

    private boolean performPromotion(final boolean ignoreBuildMapValidation) {

        // Result handed back to JFace: true closes the wizard, false keeps it open. It becomes
        // false only on cancellation or when the user accepts the gap-analysis prompt.
        final boolean[] rc = { true };

        // Read here, on the thread that opened the wizard, because the runnable below runs forked
        // and later code needs the page to open editors.
        final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        final IWorkbenchPage activePage = window != null ? window.getActivePage() : null;

        try {
            // fork and cancelable are both true; a cancel surfaces as InterruptedException, and
            // any wrapped failure surfaces as InvocationTargetException on the calling thread.
            getContainer().run(true, true, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("", IProgressMonitor.UNKNOWN); //$NON-NLS-1$

                    try {

                        File htmlPreviewFile = new File("c:/report.html"); //$NON-NLS-1$
                        File xmlPreviewFile = new File("c:/report.xml"); //$NON-NLS-1$

                        boolean promoteSourceOnly = configuration.isSourceOnly();
                        boolean includeWorkItemChildren = configuration.isIncludeChildren();
                        boolean isConsiderIgnoreChanges = configuration.isConsiderIgnoreChanges();
                        boolean isIncludeImpactedFiles = configuration.isIncludeImpactedFiles();
                        String[] excludedImpactedFiles = configuration.getExcludedImpactedFiles();

                        // When this is null, nothing is promoted and the task ends without a
                        // confirmation dialog.
                        ItemHandleAwareHashSet<IWorkItemHandle> selectedHandles = configuration.getAllWorkItems();

                        ITeamRepository targetRepository = configuration.getTeamRepository();
                        boolean ignoreDoNotCalcImpactedFiles = configuration.isIgnoreValidationErrorForImpactedFiles();

                        IPromotionClient promotionClient = (IPromotionClient)targetRepository.getClientLibrary(IPromotionClient.class);

                        Object selectedElement = selection.getFirstElement();
                        IBuildDefinition promotionDefinition = selectedElement instanceof PromotionDefinitionQueryNode ?
                                ((PromotionDefinitionQueryNode)selection.getFirstElement())
                                    .getBuildDefinition() : configuration.getChosenDefinition();

                        if (selectedHandles != null) {
                            IWorkItemHandle[] workItemHandles = selectedHandles
                                .toArray(new IWorkItemHandle[selectedHandles.size()]);

                            // Positional arguments whose order matters: source and binaries,
                            // include children, consider ignore changes, a constant false, include
                            // impacted files, the excluded list or null, ignore build-map
                            // validation and ignore impacted-file validation errors. For example,
                            // excluded files {a, b} with impacted files on give "a b ".
                            String[] properties = new String[] { String.valueOf(!promoteSourceOnly), String.valueOf(includeWorkItemChildren), String.valueOf(isConsiderIgnoreChanges), 
                                    String.valueOf(false),
                                String.valueOf(isIncludeImpactedFiles), (isIncludeImpactedFiles && excludedImpactedFiles != null && excludedImpactedFiles.length != 0) ? getExcludedImpactedFilesString(excludedImpactedFiles) : null,
                                    String.valueOf(ignoreBuildMapValidation),
                                String.valueOf(ignoreDoNotCalcImpactedFiles)};

                            final List<IBuildProperty> originalBuildProperties = promotionDefinition.getProperties();
                            List<IBuildProperty> workingCopyBuildProperties = getWorkingCopyProperties();
                            final List<IBuildProperty> deletedBuildProperties = new ArrayList<IBuildProperty>();
                            // Pruned before the diff, so an unwanted property also present in the
                            // original ends up deleted. Example: original {A, buildLabelPrefix}
                            // and working copy {A, buildLabelPrefix, C} give new {A, C} and
                            // deleted {buildLabelPrefix}.
                            removeUnwantedProperties(workingCopyBuildProperties);
                            // collect the original properties that are no longer in the working copy
                            for (IBuildProperty originalProperty : originalBuildProperties) {
                                boolean deleted = true;

                                for (IBuildProperty newProperty : workingCopyBuildProperties) {
                                    // Properties are matched by name only; value changes count as
                                    // kept, not deleted.
                                    if (newProperty.getName().equals(originalProperty.getName())) {
                                        deleted = false;
                                        break;
                                    }
                                }
                                if (deleted)
                                    deletedBuildProperties.add(originalProperty);
                            }
                            IBuildProperty[] newProperties = workingCopyBuildProperties
                                .toArray(new IBuildProperty[workingCopyBuildProperties.size()]);
                            IBuildProperty[] deletedProperties = deletedBuildProperties
                                .toArray(new IBuildProperty[deletedBuildProperties.size()]);

                            // A work item handle returned here is the promotion report, which
                            // opens in an editor on the UI thread when the user asked for it and a
                            // page is available.
                            final Object resultItem = promotionClient.promoteWorkItems6(workItemHandles,
                                promotionDefinition, properties, newProperties, deletedProperties, htmlPreviewFile,
                                xmlPreviewFile, monitor);

                            if (resultItem != null && resultItem instanceof IWorkItemHandle
                                && configuration.isOpenReportWorkItem() && activePage != null) {
                                Display.getDefault().asyncExec(new Runnable() {
                                    /* @see java.lang.Runnable#run() */
                                    @Override
                                    public void run() {
                                        WorkItemUI.openEditor(activePage, resultItem);
                                    }
                                });
                            }

                            // Looks up the configuration element under which the promotion
                            // definition stores the UUID of its target build definition.
                            String promotionElementId = PromotionBuildPropertyFactory.getInstance()
                                .resolvePropertyId("com.ibm.team.enterprise.promotion.build", promotionDefinition); //$NON-NLS-1$
                            String targetBuildUUID = promotionDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.targetDefinition", null); //$NON-NLS-1$

                            IBuildDefinitionHandle handle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(targetBuildUUID), null);
                            // The target definition supplies the build workspace whose deliver
                            // flow names the stream shown to the user.
                            IBuildDefinition targetDefinition = (IBuildDefinition) targetRepository.itemManager().fetchCompleteItem(handle, 0, monitor);

                            String workspaceElementId = DependencyBuildPropertyFactory.getInstance().resolvePropertyId("teamz.scm.workspaceUUID", targetDefinition); //$NON-NLS-1$
                            String buildWorkspaceUUID = targetDefinition.getPropertyValue(workspaceElementId, null);

                            IWorkspaceHandle wsHandle = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(
                                UUID.valueOf(buildWorkspaceUUID), null);

                            IWorkspaceManager wsManager = SCMPlatform.getWorkspaceManager(targetRepository);
                            IWorkspaceConnection wsConnection = wsManager.getWorkspaceConnection(wsHandle, monitor);
                            IFlowTable flowTable = wsConnection.getFlowTable();
                            // Follows the build workspace's current deliver flow; streamName is
                            // set only when that flow node is a stream.
                            IFlowEntry flowEntry = flowTable.getCurrentDeliverFlow();

                            IFlowNodeHandle flowHandle = flowEntry.getFlowNode();
                            IFlowNode flowNode = (IFlowNode) targetRepository.itemManager()
                                .fetchCompleteItem(flowHandle, 0, monitor);

                            String streamName = null;
                            if (flowNode instanceof IWorkspace) {
                                IWorkspace flowWorkspace = (IWorkspace)flowNode;
                                if (flowWorkspace.isStream()) {
                                    streamName = flowWorkspace.getName();
                                }
                            }

                            // The stream is always listed, while the build definition id is added
                            // only when binaries are promoted too.
                            String messageString = Messages.PromotionAction_ConfirmationDialog_Message_Stream +
                            /* */"\n\n   " + streamName; //$NON-NLS-1$

                            if (configuration.isSourceOnly()) {
                                // if source only - ignore any build operation
                            } else {
                                messageString += "\n\n" + //$NON-NLS-1$
                                /* */Messages.PromotionAction_ConfirmationDialog_Message_Build +
                                /* */"\n\n   " + promotionDefinition.getId() + "\n\n"; //$NON-NLS-1$ //$NON-NLS-2$
                            }

                            final String dialogString = messageString;
                            // Posted to the UI thread, so it runs after the background task; the
                            // information dialog blocks until dismissed, then the history view
                            // opens.
                            Display.getDefault().asyncExec(new Runnable() {
                                @Override
                                public void run() {

                                    MessageDialog.openInformation(
                                        /* */getShell(),
                                        Messages.PromotionAction_ConfirmationDialog_Title,
                                        dialogString);

                                    String behavior = null;
                                    IBuildProperty prop = promotionDefinition
                                        .getProperty(PROMOTION_TARGET_OVERRIDE);
                                    if (prop != null) {
                                        behavior = prop.getValue();
                                    }
                                    IBuildDefinition buildDefToUse = null;

                                    // Example: an absent property or "promotionbuild" selects the
                                    // promotion definition, "TARGETBUILD" selects the target
                                    // definition, and "None" selects neither.
                                    if (behavior == null
                                        || behavior.equalsIgnoreCase(PROMOTION_TARGET_PROMOTION)) {
                                        buildDefToUse = promotionDefinition;
                                    } else if (behavior.equalsIgnoreCase(PROMOTION_TARGET_BUILD)) {
                                        buildDefToUse = targetDefinition;
                                    }

                                    if (buildDefToUse != null) {
                                        Action action = new ShowHistoryAction(buildDefToUse, null);
                                        action.run();
                                    }

                                }
                            });
                        }
                    } catch (TeamRepositoryException e) {
                        // Wrapping lets JFace rethrow the failure on the calling thread, where the
                        // catch below maps it to a dialog.
                        throw new InvocationTargetException(e);
                    } finally {
                        // Ends the progress task on success and on failure alike.
                        monitor.done();
                    }
                }
            });
        } catch (InterruptedException e) {
            rc[0] = false;
        } catch (InvocationTargetException e) {
            // Unwraps the real failure and falls back to the wrapper when no target exception is
            // set.
            Throwable target = e.getTargetException() == null ? e : e.getTargetException();
            // Tests the cause of the unwrapped exception, so a gap reported inside a repository
            // exception is recognized here.
            if (target.getCause() instanceof GapException) {
                MessageDialog dialog = new MessageDialog(
                    /**/getShell(),
                    /**/Messages.Promote_ErrorLabel,
                    /**/null,
                    /**/Messages.PromotionFailedGapsFound,
                    /**/MessageDialog.ERROR,
                    /**/new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0);
                // Yes (0) keeps the wizard open and reruns analysis, immediately when that page is
                // current, otherwise on its next view after jumping to it; No leaves rc true and
                // the wizard closes.
                switch (dialog.open()) {
                    case 0: {
                        rc[0] = false;
                        if (getContainer().getCurrentPage() == changeSetAnalysisPage) {
                            changeSetAnalysisPage.runAnalysis();
                        } else {
                            changeSetAnalysisPage.runAnalysisOnNextView();
                            getContainer().showPage(changeSetAnalysisPage);
                        }
                    }
                }
            } else if (target instanceof PromotionPreconditionOverruleException) {
                // The final true builds the dialog with the option to ignore build-map validation,
                // which the first choice uses.
                PromotionErrorDialog dialog = new PromotionErrorDialog(/**/getShell(),
                    /**/Messages.Promote_ErrorLabel,
                    /**/Messages.PromotionIgnoreBuildMapValidation,
                    /**/Messages.PromotionOverruleException,
                    /**/target.getLocalizedMessage(),
                    /**/true);
                switch (dialog.open()) {
                    case 0:
                        // Retries the whole promotion and returns its result directly, skipping
                        // the report-opening step below; other choices leave rc true.
                        return performPromotion(true);
                    default:
                }
            } else {
                // A plain precondition failure gets the same dialog without the retry option; like
                // the generic error below, it is logged and the wizard still closes.
                if (target instanceof PromotionPreconditionException) {
                    PromotionErrorDialog dialog = new PromotionErrorDialog(/**/getShell(),
                        /**/Messages.Promote_ErrorLabel,
                        /**/null,
                        /**/Messages.PromotionOverruleException,
                        /**/target.getLocalizedMessage(),
                        /**/false);
                    dialog.open();
                } else {
                    MessageDialog.openError(
                        /**/getContainer().getShell(), Messages.Promote_ErrorLabel, NLS.bind(
                            Messages.Promote_ErrorMessage2, target.getLocalizedMessage()));
                }
                PromotionUIPlugin.log(target);
            }
            // Show the report work item attached to a TeamRepositoryException, if any
            if (rc[0] && configuration.isOpenReportWorkItem() && target instanceof TeamRepositoryException
                /*
                 * XXX If the open happened while we are still in background it has no Perspective and no page
                 */
                && activePage != null) {
                final Object data = ((TeamRepositoryException)target).getData();
                if (data instanceof IWorkItemHandle) {

                    // Rebuilds the handle with the configuration's repository as its origin before
                    // the editor opens it.
                    final IItemHandle handle = IWorkItem.ITEM_TYPE.createItemHandle(
                        configuration.getTeamRepository(), ((IWorkItemHandle)data).getItemId(), null);

                    Display.getDefault().asyncExec(new Runnable() {
                        /* @see java.lang.Runnable#run() */
                        @Override
                        public void run() {
                            WorkItemUI.openEditor(activePage, handle);
                        }
                    });
                }
            }
        }
        return rc[0];
    }

    /**
     * Joins the excluded impacted files, each followed by a space.
     */
    private static String getExcludedImpactedFilesString(String[] excludedImpactedFiles) {
        // Each name is followed by a space, so {a.cbl, b.cbl} yields "a.cbl b.cbl " with a
        // trailing space; 100 is only the initial capacity.
        StringBuilder buf = new StringBuilder(100);
        for (String next : excludedImpactedFiles) {
            buf.append(next);
            buf.append(' ');
        }
        return buf.toString();
    }

    /**
     * Removes the properties that are not passed on to the promotion.
     * @param workingCopyBuildProperties the properties to clean up
     */
    private void removeUnwantedProperties(List<IBuildProperty> workingCopyBuildProperties) {
        // Removes through the iterator so the list can shrink during the loop without a concurrent
        // modification error.
        for (Iterator<IBuildProperty> it = workingCopyBuildProperties.iterator(); it.hasNext();) {
            String name = it.next().getName();
            if ("team.enterprise.promotion.componentList".equals(name) //$NON-NLS-1$
                || "teamz.build.dependency.previewBuild".equals(name) //$NON-NLS-1$
                || "buildLabelPrefix".equals(name)) //$NON-NLS-1$
                it.remove();
        }
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {

        // Skips at most one page, which is enough because the impacted-files page is followed by
        // the summary page.
        IWizardPage next = super.getNextPage(page);

        // Checked on every call, so changing the option on an earlier page takes effect at once.
        if (!configuration.isIncludeImpactedFiles() && next == impactedFilesPage) {
            next = super.getNextPage(next);
        }

        return next;
    }

    @Override
    public IWizardPage getPreviousPage(IWizardPage page) {

        IWizardPage prev = super.getPreviousPage(page);

        // Mirrors getNextPage, so Back skips the same page that Next skipped.
        if (!configuration.isIncludeImpactedFiles() && prev == impactedFilesPage) {
            prev = super.getPreviousPage(prev);
        }

        return prev;
    }

    /**
     * Returns the live field, so removeUnwantedProperties changes what later callers see.
     */
    public List<IBuildProperty> getWorkingCopyProperties() {
        return workingCopyProperties;
    }
}
