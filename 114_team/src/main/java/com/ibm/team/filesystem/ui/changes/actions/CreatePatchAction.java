/*
 * Builds a patch from a mixed selection of remote change summaries, activities, activity folders,
 * change sets, local changes and change folders, then shows it in a patch dialog. run gathers and
 * de-duplicates these on the caller's thread. An enqueued repository operation then logs in to
 * each repository involved, turns each group into a ConfigurationChange, merges them, and builds a
 * description from the change sets. The dialog opens on the display thread with a chain of path
 * resolvers: the copy file area first, then the snapshots of any in-context change sets.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.common.changemodel.ChangeDescription;
import com.ibm.team.filesystem.common.changemodel.ConfigurationChange;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ConfigurationChangeFactory;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.CopyFileAreaPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.FallbackPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivityFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SnapshotPathResolver;
import com.ibm.team.filesystem.ui.changemodel.UIConfigurationChangeFactory;
import com.ibm.team.filesystem.ui.item.AdapterUtil;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetInContextWrapper;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.patches.ChangeFolder;
import com.ibm.team.internal.filesystem.ui.patches.CreatePatchPart;
import com.ibm.team.internal.filesystem.ui.util.PendingChangesUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Action delegate which creates a patch out of the selected changes. The action
 * runs at two levels:
 * <ol>
 * <li>Synchronously, for collecting the changes from the selection.</li>
 * <li>Asynchronously, for computing the patch</li>
 * </ol>
 */
public class CreatePatchAction extends AbstractActionDelegate {

    /**
     * Everything the background operation uses is computed before it is enqueued, so the selection
     * is read once, at the moment the action runs.
     */
    @Override
    public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
        List sel = selection.toList();
        final Set<IRemoteChangeSummary> changes = getRemoteChangeSummaries(sel);

        // Only the first of the filter's sets is used, the one for ILocalChange.
        final Set<ILocalChange> localChanges = ComponentSyncUtil.filter(sel, new Class[] { ILocalChange.class })[0];

        final List<ChangeSetWrapper> changeSets = NewCollection.arrayList();
        Set<ChangeSetWrapper> changeSetSet = NewCollection.hashSet();
        List<ChangeSetWrapper> unfilteredChangeSets = NewCollection.arrayList();
        // Change sets come both from the selection itself and from adapting each selected
        // activity.
        unfilteredChangeSets.addAll(getChangeSetWrappers(sel));

        List<IRemoteActivity> activities = getRemoteActivities(sel);
        unfilteredChangeSets.addAll(getChangeSetWrappers(activities));

        // changeSetSet drops repeats while changeSets keeps first-seen order; for example, a
        // change set selected directly and again through its activity appears once, at its first
        // position.
        for (ChangeSetWrapper next : unfilteredChangeSets) {
            if (changeSetSet.add(next)) {
                changeSets.add(next);
            }
        }

        // A hash set, so a file change reached both directly and through a change folder counts
        // once; each folder contributes both its file changes and its folder changes.
        Set<FileChange> fileChanges = NewCollection.hashSet();
        fileChanges.addAll(AdapterUtil.adaptList(sel, FileChange.class));
        List<ChangeFolder> changeFolders = AdapterUtil.adaptList(sel, ChangeFolder.class);
        for (ChangeFolder folders : changeFolders) {
            fileChanges.addAll(folders.getChanges());
            fileChanges.addAll(folders.getFolderChanges());
        }

        final UIContext context = getContext();
        getOperationRunner().enqueue(Messages.CreatePatchAction_ComputingPatchJobName, new RepositoryOperation() {

            @Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException,
                    FileSystemException, OperationFailedException {

                // Summaries whose activity belongs to one of the collected change sets are
                // dropped, since that change set is converted as a whole below.
                List<IRemoteChangeSummary> filteredChanges = filterRemoteChanges(changes, changeSetSet);

                // One unit per change set, kept summary and local change, plus three more; for
                // example, 2 change sets, 1 kept summary and no local changes give 6 units.
                SubMonitor progress = SubMonitor.convert(monitor, 3 + changeSets.size() + filteredChanges.size() + localChanges.size());

                Set<ITeamRepository> repositories = NewCollection.hashSet();

                // Resolving each local change's share finds its repository; each share lookup
                // takes one unit of progress.
                for (ILocalChange next : localChanges) {
                    ITeamRepository repository = RepositoryUtils.getTeamRepository(next.getShareable().getShare(progress.newChild(1))
                            .getSharingDescriptor());
                    repositories.add(repository);
                }

                for (IRemoteChangeSummary nextSummary : filteredChanges) {
                    repositories.add(nextSummary.getActivity().getActivitySource().getModel().localTeamRepository());
                }

                // Snapshots of in-context change sets; they later give the dialog extra path
                // resolvers.
                final Set<SnapshotId> workspaces = new HashSet<SnapshotId>();

                for (ChangeSetWrapper next : changeSets) {
                    repositories.add(next.getRepository());
                    if (next instanceof ChangeSetInContextWrapper) {
                        // This context is the change-set wrapper and hides the outer UIContext
                        // only inside this block; the display lookup further down still uses the
                        // UIContext.
                        ChangeSetInContextWrapper context = (ChangeSetInContextWrapper)next;
                        workspaces.add(context.getSnapshot());
                    }
                }

                // A single progress unit split evenly among the distinct repositories; the set
                // ensures each repository is logged in once, before any change is built.
                SubMonitor loginProgress = progress.newChild(1).setWorkRemaining(repositories.size());

                for (ITeamRepository next : repositories) {
                    next.login(loginProgress.newChild(1));
                }

                // Problems found while converting local changes are passed on to the status
                // collector, and the patch is still built afterwards.
                List<IStatus> problemsFound = new ArrayList<IStatus>();
                final ConfigurationChange activityChanges = UIConfigurationChangeFactory.createChangeForChangeSets(changeSets,
                        progress.newChild(changeSets.size()));
                final ConfigurationChange individualChanges = ConfigurationChangeFactory.createChangeForSummaries(filteredChanges, true,
                        progress.newChild(filteredChanges.size()));
                final ConfigurationChange localConfigChange = ConfigurationChangeFactory.createChange(localChanges, true,
                        problemsFound, progress.newChild(localChanges.size()));

                for (IStatus status : problemsFound) {
                    problems.reportProblem(status);
                }

                final ConfigurationChange selectedChanges = new ConfigurationChange(fileChanges);
                // Merged in a fixed order: change sets, remaining summaries, local changes, then
                // directly selected file changes.
                final ConfigurationChange cc = activityChanges.merge(individualChanges).merge(localConfigChange).merge(selectedChanges);

                // The description is built only from the change sets; summaries, local changes and
                // file changes contribute nothing to it.
                final ChangeDescription description = UIConfigurationChangeFactory.createDescriptionForWrappers(changeSets,
                        progress.newChild(1));

                // Dialog work is handed to the display of the captured UIContext, together with
                // the shell captured when the action ran.
                SWTUtil.greedyExec(context.getDisplay(), shell, new Runnable() {
                    public void run() {
                        List<IPathResolver> resolvers = new ArrayList<IPathResolver>();
                        // Try the copy file area first, then the snapshots of the change sets' workspaces
                        resolvers.add(CopyFileAreaPathResolver.create());
                        for (SnapshotId nextId : workspaces) {
                            resolvers.add(SnapshotPathResolver.create(nextId));
                        }
                        // FallbackPathResolver receives the copy file area resolver followed by
                        // one resolver per snapshot, in the set's iteration order.
                        CreatePatchPart.showDialog(shell, cc, new FallbackPathResolver(resolvers), description);
                    }
                });
            }
        });
    }

    /**
     * Adapts each element to ChangeSetWrapper through AdapterUtil; used both on the selection and
     * on the list of selected activities.
     */
    private Collection<ChangeSetWrapper> getChangeSetWrappers(Collection sel) {
        return AdapterUtil.adaptList(sel, ChangeSetWrapper.class);
    }

    /**
     * Returns, in iteration order, the summaries whose activity's change set is not among
     * toFilter; change sets are matched through ItemId.forItem rather than by wrapper identity.
     */
    private static List<IRemoteChangeSummary> filterRemoteChanges(Collection<IRemoteChangeSummary> unfiltered,
            Set<? extends ChangeSetWrapper> toFilter) {
        Set<ItemId<IChangeSet>> changeSetsToFilter = NewCollection.hashSet();
        for (ChangeSetWrapper next : toFilter) {
            changeSetsToFilter.add(ItemId.forItem(next.getChangeSet()));
        }
        List<IRemoteChangeSummary> result = NewCollection.arrayList();
        for (IRemoteChangeSummary next : unfiltered) {
            if (!changeSetsToFilter.contains(PendingChangesUtil.getChangeSet(next.getActivity()))) {
                result.add(next);
            }
        }
        return result;
    }

    /**
     * A set, so a summary selected directly and also reached through its activity or activity
     * folder appears once; for a folder, only the changes getChanges returns for that folder are
     * taken.
     */
    private Set<IRemoteChangeSummary> getRemoteChangeSummaries(List sel) {
        Set<IRemoteChangeSummary> result = NewCollection.hashSet();
        for (Object next : sel) {
            if (next instanceof IRemoteChangeSummary) {
                IRemoteChangeSummary summary = (IRemoteChangeSummary)next;
                result.add(summary);
            } else if (next instanceof IRemoteActivity) {
                IRemoteActivity activity = (IRemoteActivity)next;
                List<IRemoteChangeSummary> changes = activity.getChanges();
                result.addAll(changes);
            } else if (next instanceof IActivityFolder) {
                IActivityFolder activityFolder = (IActivityFolder)next;
                IRemoteActivity activity = activityFolder.getActivity();
                List<IRemoteChangeSummary> changes = activity.getChanges(activityFolder);
                result.addAll(changes);
            }
        }

        return result;
    }

    /**
     * Only elements that are IRemoteActivity themselves; activity folders are not included, so
     * their change sets are not gathered.
     */
    private List<IRemoteActivity> getRemoteActivities(List sel) {
        List<IRemoteActivity> result = NewCollection.arrayList();
        for (Object next : sel) {
            if (next instanceof IRemoteActivity) {
                result.add((IRemoteActivity)next);
            }
        }
        return result;
    }
}
