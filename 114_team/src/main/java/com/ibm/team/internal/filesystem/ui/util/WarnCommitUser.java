/*
 * Answers the commit operation's dilemma callbacks by showing JFace dialogs on the workbench
 * display and turning the user's choice into integer codes for the caller. Most prompts run
 * through Display.syncExec, so the calling thread waits for the answer, and each answer comes back
 * through a one-element array. Out-of-sync and backup questions go to a nested handler and to one
 * WarnBackupUser built with the same shell and title. Shares reported through refreshed() or
 * unsupportedOutOfSync() collect in a set that commitComplete() later reads to offer a background
 * refresh, so those callbacks must come before commitComplete(). Line delimiter and encoding
 * failures are shown in a selection dialog, and the entries the user checks get flags set on the
 * failure objects.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IEncodingUploadFailure;
import com.ibm.team.filesystem.client.operations.ILineDelimiterUploadFailure;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IUploadFailure;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.DetailsDialog;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.ListDetailsDialog;
import com.ibm.team.filesystem.rcp.ui.internal.util.CollisionListSelectionDialog;
import com.ibm.team.filesystem.rcp.ui.internal.util.StatusDialog;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnBackupUser;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.labelproviders.ShareableLabelProvider;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.internal.utils.BaseLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Dilemma handler implementation for commit operations
 * <ul>
 * <li>handle line delimiter errors - prompt user to force line delimiters</li>
 * <li>handle non-patchable content (zip files) - prompt to commit or not</li>
 * <li>handle deleted content - prompt to commit or not</li>
 * <li>handle unreadable files - only warn if preference requires it</li>
 * </ul>
 */
public class WarnCommitUser extends CommitDilemmaHandler {

	/**
	 * Used as the title of every dialog this handler opens, and also passed to the WarnBackupUser.
	 */
	private String title;
	/**
	 * Parent for every dialog; the status and selection dialogs pass it through
	 * DialogUtil.checkShell first, while the others use it as it is.
	 */
	private Shell shell;
	/**
	 * Created once in the constructor and returned both by getBackupDilemmaHandler and by each
	 * out-of-sync handler, so all backup questions share this one instance.
	 */
	private WarnBackupUser warnBackupUser;

	/*
	 * If this is non-null, it has been populated via calls to refreshed().
	 */
	private HashSet<IShare> sharesToRefresh = null;  
	
	/**
	 * Needs a shell and title up front, because every prompt and the shared backup handler depend
	 * on them.
	 */
	public WarnCommitUser(Shell shell, String title) {
		super();
		this.shell = shell;
		this.title = title;
		warnBackupUser = new WarnBackupUser(shell, title);
	}
	
	/**
	 * Return the direction string to pass to the warn of out of sync
	 * status dialog when local changes are present.
	 */
	protected String getDirectionWhenLocalChanges() {
		// Subclasses can override this text; outOfSync uses it only when the out-of-sync shares
		// have pending local changes, and uses Messages.WarnCommitUser_1 otherwise.
		return Messages.WarnCommitUser_0;
	}

	@Override
    public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
		// Each call builds a new anonymous handler, but it reads the enclosing shell, title and
		// warnBackupUser, so all of them share that state.
		return new OutOfSyncDilemmaHandler(){

			public BackupDilemmaHandler getBackupDilemmaHandler() {
				return warnBackupUser;
			}

			// Uses the out-of-sync variant of the message, so the user can tell which stage of the
			// commit is asking.
			@Override
			public int deletedContent(Collection<IShareable> contentDeleted) {
				// Same mapping as the outer deletedContent.
				return promptDeletedContentCode(contentDeleted, Messages.WarnCommitUser_contentDeletedMessage_outOfSyncHandler);
			}

			@Override
			public boolean willIgnoreAllSharesOutOfSync() {
				return false;
			}

			/* 
			 * Prompt user asking them to update before committing.
			 */
			@Override
			public int outOfSync(Collection<IShareOutOfSync> sharesOutOfSync) {
				// An empty collection returns 0 at once without a dialog; this also keeps the
				// single-status branch below from reading statuses[0] of an empty array.
				if (sharesOutOfSync.isEmpty()) {
					return 0;
				}
				// Held in an array so the Runnable can write it; it stays 1 when the workbench is
				// not running or the dialog closes with anything other than OK.
				final int[] result = new int[] { 1 };  // assume we fail unless user continues
				IShare[] shares = new IShare[sharesOutOfSync.size()];
				int i=0;
				for (IShareOutOfSync shareOutOfSync : sharesOutOfSync) {
					shares[i] = shareOutOfSync.getShare();
					i++;
				}
				// The pending changes are fetched for all out-of-sync shares together, so any
				// single pending change in any of them picks the local-changes direction text.
				ILocalChange[] changes = FileSystemCore.getSharingManager().getLocalChangeManager().getPendingChanges(shares);
				final String direction;
				if (changes.length > 0) {
					direction = getDirectionWhenLocalChanges();
				} else {
					direction = Messages.WarnCommitUser_1;
				}
				// Without a running workbench no dialog can be shown, so the method returns the
				// preset 1.
				if (PlatformUI.isWorkbenchRunning()) {
					final Display display = PlatformUI.getWorkbench().getDisplay();
					// syncExec blocks this thread until the dialog closes, which guarantees
					// result[0] is final before the return below.
					display.syncExec(new Runnable() {
						public void run() {
							IStatus[] statuses = new IStatus[sharesOutOfSync.size()];
							int i = 0;
							for (IShareOutOfSync shareOutOfSync : sharesOutOfSync) {
								// Stays empty when the share has no sharing descriptor, so the
								// message then shows only the path.
								String componentInfo = "";
								ISharingDescriptor desc = shareOutOfSync.getShare().getSharingDescriptor();
								if (desc != null) {
									componentInfo = NLS.bind(Messages.WarnCommitUser_workspaceAndComponentNameFormatString, desc.getConnectionName(), desc.getComponentName());
								}
								// One INFO status per share, built from its path and the
								// workspace/component text.
								statuses[i] = FileSystemStatusUtil.getStatusFor(
										IStatus.INFO,
										NLS.bind(Messages.WarnCommitUser_3,
												shareOutOfSync.getShare().getPath(),
												componentInfo));
								i++;
							}
							// Sort the list by message
							Arrays.sort(statuses, new Comparator(){
								public int compare(Object o1, Object o2) {
									String msg1 = ((IStatus)o1).getMessage();
									String msg2 = ((IStatus)o2).getMessage();
									return msg1.compareToIgnoreCase(msg2);
								}});
							IStatus status;
							// Two or more statuses are wrapped in a MultiStatus whose message
							// carries the count; for example three shares give one parent status
							// with three children, while a single share's status is shown
							// directly.
							if (statuses.length > 1) {
								status = new MultiStatus("com.ibm.team.filesystem.client", //$NON-NLS-1$
										4,
										statuses, 
										NLS.bind(Messages.WarnCommitUser_4, Integer.valueOf(statuses.length)),
										null); 
							} else {
								status = statuses[0];
							}
							StatusDialog dialog = new StatusDialog(DialogUtil.checkShell(shell), title, direction, "", status, //$NON-NLS-2$ //$NON-NLS-1$
									7);
							// Only OK turns the result to 0 so the commit continues; closing or
							// cancelling leaves 1.
							if (dialog.open() == MessageDialog.OK) {
								result[0] = 0;
							}
						}
					});
				}
				return result[0];
			}};
	}

	@Override
    public BackupDilemmaHandler getBackupDilemmaHandler() {
		// The same instance the out-of-sync handler returns.
		return warnBackupUser;
	}
	
	@Override
    public int lineDelimiterErrors(Collection<? extends ILineDelimiterUploadFailure> failedUploads, IProgressMonitor monitor) {
		// The monitor is not used; the answer depends only on the user's selection in
		// promptForConversion.
		return promptForConversion(failedUploads);
	}

	@Override
    public int nonPatchShareables(Collection<IShareable> nonPatchContent) {
		// Returns 0 only if the user picks check-in; any other answer returns 1.
		String message = Messages.WarnCommitUser_nonPatchContent;
		return promptNonPatchContent(nonPatchContent, message);
	}
	
	@Override
	public int encodingErrors(Collection<? extends IEncodingUploadFailure> failedUploads,
			IProgressMonitor monitor){
	    // Sized to the whole input, but it ends up holding only the failures that have no
	    // direction.
	    Collection<IEncodingUploadFailure> toPrompt = new ArrayList<IEncodingUploadFailure>(failedUploads.size());
	    // The superclass is called first for its own handling of every failure; its return value
	    // is ignored and this method decides the result.
	    super.encodingErrors(failedUploads, monitor);
		for (IEncodingUploadFailure fail : failedUploads) {
            // Failures that already have a direction are not shown to the user.
            if(!fail.hasDirection()){
                toPrompt.add(fail);
            }
        }
		// With nothing to ask about, the method returns 0 without a dialog; otherwise the dialog's
		// answer is returned.
		if(!toPrompt.isEmpty()){
		    return promptForEncoding(toPrompt);		    
		}
		return 0;
	}

	@Override
	public void refreshed(IShareable shareable, IProgressMonitor progress) {
		// The set is created on the first call even if that call fails below, so an empty but
		// non-null set tells notifyRefreshed that refreshes were reported but no share could be
		// found.
		if (sharesToRefresh == null) {
			sharesToRefresh = new HashSet<IShare>();
		}
		IShare share;
		// SubMonitor.convert also accepts a null monitor, so callers need not pass one.
		SubMonitor mon = SubMonitor.convert(progress);
		try {
			share = shareable.getShare(mon);
		} catch (FileSystemException e) {
			// A failed lookup is logged and skipped; the share is simply left out of the later
			// refresh offer.
			LoggingHelper.error("com.ibm.team.filesystem.ide.ui", "Couldn't get share", e); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		if (share == null) {
			// The new Exception is logged only so the entry carries a stack trace showing where
			// the missing share was found.
			LoggingHelper.error("com.ibm.team.filesystem.ide.ui", NLS.bind("Missing share for {0}", shareable.getFullPath()), new Exception()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		// Being a HashSet, it records a share once however many of its shareables were refreshed.
		sharesToRefresh.add(share);
	}
	
	@Override
	public void unsupportedOutOfSync(IShareable shareable, IProgressMonitor prog) {
		// Treated exactly like a refresh, so these shareables also end up in the refresh offer at
		// commitComplete.
		refreshed(shareable, prog);
	}

    @Override
    public void linkWarnings(boolean anyBrokenLinks, final boolean anyNonInteroperableLinks, final IShareable[] shareables, final String[] targets,
                             final Boolean[] directoryLinks, final Boolean[] broken, final Boolean[] nonInteroperable) {
        // Without a running workbench the warnings are dropped silently.
        if(PlatformUI.isWorkbenchRunning()){
            DialogUtil.pauseIfNeededBeforeShowingDialog();
            final IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
            // The checkinLinkWarnings preference picks the prompts: 0 asks about broken and
            // non-interoperable links, 1 asks only about broken ones, and any other value, such as
            // 2 written below, asks about neither.
            final boolean promptForBroken = (store.getInt("checkinLinkWarnings") == 0) //$NON-NLS-1$
                || (store.getInt("checkinLinkWarnings") == 1); //$NON-NLS-1$
            final boolean promptForNonInteroperable = store.getInt("checkinLinkWarnings") == 0; //$NON-NLS-1$
            // The dialog opens only if a kind of problem that is present is also enabled; for
            // example with the preference at 1 and only non-interoperable links, nothing is shown.
            if((anyBrokenLinks && promptForBroken) || (anyNonInteroperableLinks && promptForNonInteroperable)){
                // Runs on the shell's display and blocks until the dialog closes, so the
                // preference is updated before this method returns.
                shell.getDisplay().syncExec(new Runnable() { public void run() {
                    SymbolicLinkDetailsDialog dialog = new SymbolicLinkDetailsDialog(shell, promptForNonInteroperable,
                                                             shareables, targets, directoryLinks, broken, nonInteroperable);
                    dialog.open();
                    // If the user chose not to be asked again, the preference becomes 2, which
                    // turns off both prompts on later commits.
                    if(!dialog.shouldPromptAgain()) {
                        store.setValue("checkinLinkWarnings", 2); //$NON-NLS-1$
                    }
                }});
            }
        }
    }

    @Override
	public void commitComplete() {
		// Have we been informed of any resources that got refreshed?
		if (sharesToRefresh != null) {
			// Runs only if refreshed() or unsupportedOutOfSync() was called on this instance; the
			// set is not cleared here.
			notifyRefreshed();
		}
	}

	private void notifyRefreshed() {
		// An empty set means refreshes were reported but no share could be found, so only a plain
		// notice with a single OK button is shown.
		if (sharesToRefresh.size() == 0) {
			// We have a single ok button in this dialog.
			final MessageDialog dialog = new MessageDialog(
					shell,
					Messages.WarnCommitUser_REFRESHED_TITLE, null,
					Messages.WarnCommitUser_REFRESHED_TEXT,
					MessageDialog.INFORMATION,
					new String[] { IDialogConstants.OK_LABEL }, 0);
			// Opening without blocking through asyncExec lets commitComplete return without
			// waiting for the user.
			dialog.setBlockOnOpen(false);
			final Display display = PlatformUI.getWorkbench().getDisplay();
			display.asyncExec(new Runnable() {
				public void run() {
					dialog.open();
				}
			});

			return;
		}

		// Put up a dialog that lets them refresh the components or the shares
		final MessageDialog dialog = new MessageDialog(
				shell,
				Messages.WarnCommitUser_RESOURCES_REFRESHED_DIALOG_TITLE, null,
				Messages.WarnCommitUser_RESOURCES_REFRESHED_DIALOG_MESSAGE,
				MessageDialog.INFORMATION, new String[] {
						Messages.WarnCommitUser_BUTTON_COMPONENTS,
						Messages.WarnCommitUser_BUTTON_SHARES,
						Messages.WarnCommitUser_BUTTON_NONE }, 2);
		Display display = PlatformUI.getWorkbench().getDisplay();

		// Also queued with asyncExec; the buttons are components (0), shares (1) and none (2), and
		// none is the default.
		display.asyncExec(new Runnable() {
			public void run() {
				int r = dialog.open();
				// 0 schedules a job that refreshes all shares in the affected components, 1
				// schedules one that refreshes just the recorded shares, 2 does nothing, and any
				// other return value is logged as an error.
				if (r == 0) {
					// The job reads sharesToRefresh only when it runs on a job thread, and turns a
					// FileSystemException into an error status rather than throwing.
					Job job = new Job(Messages.WarnCommitUser_PROGRESS_REFRESHING_COMPONENTS) {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							try {
								refreshComponents(sharesToRefresh, monitor);
							} catch (FileSystemException e) {
								return FileSystemStatusUtil.getStatusFor(e);
							}
							return Status.OK_STATUS;
						}
					};
					job.schedule();
				} else if (r == 1) {
					Job job = new Job(Messages.WarnCommitUser_PROGRESS_REFRESHING_SHARES) {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							try {
								// Extract corresponding ishareables from each ishare
								ArrayList<IShareable> toRefresh = new ArrayList<IShareable>(
										sharesToRefresh.size());
								// refreshChanges works on shareables, so each recorded share is
								// mapped to its root shareable.
								for (IShare share : sharesToRefresh) {
									toRefresh.add(share.getShareable());
								}
								// Refreshes with a full traversal that also recomputes changes
								// already known for these shareables.
								FileSystemCore
										.getSharingManager()
										.getLocalChangeManager()
										.refreshChanges(
												toRefresh,
												ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN,
												monitor);
							} catch (FileSystemException e) {
								return FileSystemStatusUtil.getStatusFor(e);
							}
							return Status.OK_STATUS;
						}
					};
					job.schedule();
				} else if (r != 2) {
					// Something's gone bad.  Flag it.
					LoggingHelper
							.log("com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
									new TeamRepositoryException(
											"Unexpected return value from refresh dialog: " //$NON-NLS-1$
													+ r));
				}
			}
		});
	}

	/**
	 * Widens the refresh from the recorded shares to every share of the same component in the same
	 * sandbox and connection, queues them all, then runs one refresh.
	 */
	private void refreshComponents(HashSet<IShare> sharesInComps, IProgressMonitor progress)
    throws FileSystemException {
		SharingManager sm = SharingManager.getInstance();
		// Two work units are budgeted per share; for example three shares give 6, while a skipped
		// share reports only 1.
		SubMonitor mon = SubMonitor.convert(progress, sharesInComps.size() * 2);
		// Maps sandbox to connection item id to component item ids, so each sandbox, connection
		// and component is looked up only once.
		HashMap<ISandbox, HashMap<UUID, HashSet<UUID>>> visited =
			new HashMap<ISandbox, HashMap<UUID, HashSet<UUID>>>();

		// For each exemplar, refresh the components for other shares.
		for (IShare exemplar : sharesInComps) {
			ISandbox sb = exemplar.getSandbox();
			ISharingDescriptor desc = exemplar.getSharingDescriptor();
			HashMap<UUID, HashSet<UUID>> wsAndComp = visited.get(sb);
			// The first share seen in this sandbox starts its map with this connection and
			// component.
			if (wsAndComp == null) {
				HashSet<UUID> compSet = new HashSet<UUID>();
				compSet.add(desc.getComponent().getItemId());
				wsAndComp = new HashMap<UUID, HashSet<UUID>>() ;
				wsAndComp.put(desc.getConnectionHandle().getItemId(), compSet);
				visited.put(sb, wsAndComp);
			} else { // already a map for this sandbox
				HashSet<UUID> compSet =
					wsAndComp.get(desc.getConnectionHandle().getItemId());
				// The first share for this connection in a known sandbox adds a new component set.
				if (compSet == null) {
					HashSet<UUID> compSet2 = new HashSet<UUID>();
					compSet2.add(desc.getComponent().getItemId());
					wsAndComp.put(desc.getConnectionHandle().getItemId(), compSet2);
				} else {
					// For example, two recorded shares in the same component of the same sandbox
					// and connection: the second reaches here and skips the lookup.
					if (compSet.contains(desc.getComponent().getItemId())) {
						// Reduce the amount of work we do.  Nothing to add here.
						mon.worked(1);
						continue;
					}
					compSet.add(desc.getComponent().getItemId());
				}
			}
			// Finds every share under the sandbox root that belongs to this connection and
			// component, not just the recorded one.
			IShare[] allShares = sm.allShares(sb.getRoot(), desc.getConnectionHandle(), desc.getComponent(), mon.newChild(1));
			for (IShare toRefresh : allShares) {
				// addToRefresh only queues the shareable; nothing is recomputed until doRefresh
				// below.
				LocalChangeManager.getInstance().addToRefresh(toRefresh.getShareable(),
				    ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN);
			}
		}

		// Whatever budget is left, possibly less than the full 2 per share, collapses to one unit
		// for the single doRefresh call.
		mon.setWorkRemaining(1);
		LocalChangeManager.getInstance().doRefresh(mon.newChild(1));
	}

	private int promptForEncoding(final Collection<? extends IEncodingUploadFailure> lineDelimiterFailures) {
		// Stays 1 (cancel) unless the dialog closes with 0.
		final int[] result = new int[] { 1 };  // default to cancel
		final Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				// Every failure is cleared first, so after the dialog only the entries the user
				// selected have ignoreEncoding set; after a cancel all stay false.
				IEncodingUploadFailure[] failures = lineDelimiterFailures.toArray(new IEncodingUploadFailure[lineDelimiterFailures.size()]);
				for (int i = 0; i < failures.length; i++) {
					failures[i].setIgnoreEncoding(false);
				}
				// Sort by path.
				Arrays.sort(failures, new Comparator(){
					public int compare(Object o1, Object o2) {
						String msg1 = ((IEncodingUploadFailure)o1).getShareable().getLocalPath().toString();
						String msg2 = ((IEncodingUploadFailure)o2).getShareable().getLocalPath().toString();
						return msg1.compareToIgnoreCase(msg2);
					}
				});
				String msg = Messages.WarnCommitUser_2;
			    CollisionListSelectionDialog dialog = new CollisionListSelectionDialog(DialogUtil.checkShell(shell), failures, new ArrayContentProvider(),
			    		new UploadFailureLabelProvider(),
			            msg,
			            false,
			            "com.ibm.team.filesystem.ide.ui.dialog_warn_of_bad_encoding"); //$NON-NLS-1$
			    dialog.setTitle(title);
			    // A return of 0 means the user accepted; each selected failure is marked to ignore
			    // its encoding and the method returns 0.
			    if(dialog.open() == 0) {
			        Object[] toConvert = dialog.getResult();
			        for(int i = 0; i < toConvert.length; i++) {
			            IEncodingUploadFailure lineDelimiterFailure = (IEncodingUploadFailure)toConvert[i];
			            lineDelimiterFailure.setIgnoreEncoding(true);
			        }
			        result[0] = 0;
			    }
			}
		});
		
		return result[0];
	}

	/**
	 * Labels a failure with its local path, plus its encoding for encoding failures, and an icon
	 * from the workspace resource when one exists.
	 */
	private class UploadFailureLabelProvider extends BaseLabelProvider {

		@Override
        public void updateLabel(ViewerLabel label, Object element) {
			if(element instanceof IUploadFailure) {
				IUploadFailure failure = (IUploadFailure)element;
				String name = failure.getShareable().getLocalPath().toString();
				if(element instanceof IEncodingUploadFailure) {
					name = NLS.bind(Messages.WarnCommitUser_7, 
										 name, ((IEncodingUploadFailure)element).getEncoding());
				}
				label.setText(name);
				ImageDescriptor desc = getImageDescriptor(failure);
				// A failure with no image descriptor gets no image instead of a default one.
				label.setImage(desc == null ? null : getResources().createImageWithDefault(desc));
			}
		}
		
		private ImageDescriptor getImageDescriptor(IUploadFailure failure) {
			// Adapts the shareable to a workspace resource and then to a workbench adapter; if
			// either adaptation fails the label has no icon.
			IResource resource = (IResource)failure.getShareable().getAdapter(IResource.class);
			if(resource != null) {
				IWorkbenchAdapter wbAdapter = (IWorkbenchAdapter)resource.getAdapter(IWorkbenchAdapter.class);
				if(wbAdapter != null) {
					return wbAdapter.getImageDescriptor(resource);
				}
			}
			return null;
		}

	}
	/**
	 * Follows the same steps as promptForEncoding but sets setForceConsistentDelimiters: all are
	 * cleared, then only the selected ones are forced, and 0 is returned only on acceptance.
	 */
	private int promptForConversion(final Collection<? extends ILineDelimiterUploadFailure> lineDelimiterFailures) {
		final int[] result = new int[] { 1 };  // default to cancel
		final Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				ILineDelimiterUploadFailure[] failures = lineDelimiterFailures.toArray(new ILineDelimiterUploadFailure[lineDelimiterFailures.size()]);
				for (int i = 0; i < failures.length; i++) {
					failures[i].setForceConsistentDelimiters(false);
				}
				// Sort by path.
				Arrays.sort(failures, new Comparator(){
					public int compare(Object o1, Object o2) {
						String msg1 = ((ILineDelimiterUploadFailure)o1).getShareable().getLocalPath().toString();
						String msg2 = ((ILineDelimiterUploadFailure)o2).getShareable().getLocalPath().toString();
						return msg1.compareToIgnoreCase(msg2);
					}
				});
				String msg = Messages.WarnCommitUser_6;
			    CollisionListSelectionDialog dialog = new CollisionListSelectionDialog(DialogUtil.checkShell(shell), failures, new ArrayContentProvider(),
			    		new UploadFailureLabelProvider(),
			            msg,
			            false,
			            "com.ibm.team.filesystem.ide.ui.dialog_warn_of_inconsistent_line_delimiters"); //$NON-NLS-1$
			    dialog.setTitle(title);
			    if(dialog.open() == 0) {
			        Object[] toConvert = dialog.getResult();
			        for(int i = 0; i < toConvert.length; i++) {
			            ILineDelimiterUploadFailure lineDelimiterFailure = (ILineDelimiterUploadFailure)toConvert[i];
			            lineDelimiterFailure.setForceConsistentDelimiters(true);
			        }
			        result[0] = 0;
			    }
			}
		});
		
		return result[0];
	}

	@Override
    public int predecessorContentDeletedErrors(Collection<IShareable> failedUploads) {
		String message = Messages.WarnCommitUser_contentDeletedMessage;
		int result = promptDeletedContent(failedUploads, message);
		// Yes maps to 0, No to 3 and anything else, such as Cancel or closing the dialog, to 1;
		// this differs from promptDeletedContentCode, where No maps to 1.
		if (result == IDialogConstants.YES_ID) {
			return 0;
		} else if (result == IDialogConstants.NO_ID) {
			return 3;
		} else {
			return 1;
		}
	}

	@Override
    public int deletedContent(Collection<IShareable> contentDeleted) {
		return promptDeletedContentCode(contentDeleted, Messages.WarnCommitUser_contentDeletedMessage);
	}

	/**
	 * Turns the dialog answer into Yes 0, No 1 and anything else 2, for both the outer and
	 * out-of-sync deletedContent.
	 */
	private int promptDeletedContentCode(Collection<IShareable> contentDeleted, String message) {
		int result = promptDeletedContent(contentDeleted, message);
		if (result == IDialogConstants.YES_ID) {
			return 0;
		} else if (result == IDialogConstants.NO_ID) {
			return 1;
		} else {
			return 2;
		}
	}

	private int promptDeletedContent(final Collection<IShareable> deletedContent, final String message) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		// Starts at -1, which matches none of the button ids, so an unset result falls into each
		// caller's final branch.
		final int[] result = new int[] { -1 };
		display.syncExec(new Runnable() {
			public void run() {
				ListDetailsDialog dialog = new ListDetailsDialog(shell, title, message, 4,
							DetailsDialog.ButtonBar.YesNoDetails, deletedContent);
				// A LinkedHashMap keeps the insertion order, so initializeButtons gets Yes, No,
				// Cancel, Details in that order.
				LinkedHashMap<Integer, String> buttons = new LinkedHashMap<Integer, String>();
				buttons.put(IDialogConstants.YES_ID, Messages.WarnCommitUser_checkinButton);
				buttons.put(IDialogConstants.NO_ID, Messages.WarnCommitUser_skipButton);
				buttons.put(IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL);
				buttons.put(IDialogConstants.DETAILS_ID, IDialogConstants.SHOW_DETAILS_LABEL);
				dialog.initializeButtons(buttons);
				// No is the default button, so pressing Enter skips the deleted content instead of
				// checking it in.
				dialog.setDefaultButtonId(IDialogConstants.NO_ID);
				dialog.setLabelProvider(new ShareableLabelProvider());
				result[0] = dialog.open();
			}
		});
		return result[0];
	}
	
	private int promptNonPatchContent(final Collection<IShareable> nonPatchContent, final String message) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		final int[] result = new int[] { -1 };
		display.syncExec(new Runnable() {
			public void run() {
				ListDetailsDialog dialog = new ListDetailsDialog(shell, title, message, 4,
							DetailsDialog.ButtonBar.YesNoDetails, nonPatchContent);
				LinkedHashMap<Integer, String> buttons = new LinkedHashMap<Integer, String>();
				buttons.put(IDialogConstants.YES_ID, Messages.WarnCommitUser_checkinButton);
				// Unlike the deleted-content prompt there is no skip button, and Cancel is the
				// default.
				buttons.put(IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL);
				buttons.put(IDialogConstants.DETAILS_ID, IDialogConstants.SHOW_DETAILS_LABEL);
				dialog.initializeButtons(buttons);
				dialog.setDefaultButtonId(IDialogConstants.CANCEL_ID);
				dialog.setLabelProvider(new ShareableLabelProvider());
				result[0] = dialog.open();
			}
		});
		// Only the check-in button returns 0; cancel, details or closing all return 1.
		if (result[0] == IDialogConstants.YES_ID) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
    public int inaccessibleForUpdate(Collection<IShareable> shareables) {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		final IPreferenceStore prefStore = UiPlugin.getDefault().getPreferenceStore();
	
		// When the warn_commit_inaccessible_changes preference is false the dialog is skipped and
		// the method goes straight to its return of 0.
		final boolean prompt = prefStore.getBoolean("warn_commit_inaccessible_changes"); //$NON-NLS-1$
		if (prompt) {
			final Collection<IShareable> shareables2 = shareables;
			display.syncExec(new Runnable() {
			    public void run() {
			        ListDetailsDialog dialog = new ListDetailsDialog(shell, title, Messages.WarnCommitUser_inaccessibleForUpdateMessage, 8, DetailsDialog.ButtonBar.OkDetails, shareables2);
			        dialog.setLabelProvider(new ShareableLabelProvider());
			        dialog.setDefaultButtonId(IDialogConstants.OK_ID);
			        dialog.initializeToggleButtonDontShowMeThisAgain(prefStore, "warn_commit_inaccessible_changes"); //$NON-NLS-1$
			        dialog.open();
			        // After OK, the preference is set to the inverse of the toggle, so checking
			        // "don't show me this again" stores false and stops later prompts.
			        if (dialog.getReturnCode() == MessageDialog.OK) {
			        	prefStore.setValue("warn_commit_inaccessible_changes", ! dialog.getToggleState()); //$NON-NLS-1$
			        }
			    }
			});
		}
		// The result is always 0, so this warning never stops the commit.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.operations.CommitDilemmaHandler#siblingSharesToAdd(java.util.Collection)
	 */
	@Override
    public int siblingSharesToAdd(final Collection<IShareable> shareables) {
        final Display display = PlatformUI.getWorkbench().getDisplay();
        final int[] result = new int[] { 1 };  // default to cancel
        final IPreferenceStore prefStore = UiPlugin.getDefault().getPreferenceStore();
        // Starts as YES_ID; it is replaced either by the dialog's return code or by the remembered
        // decision.
        final int[] returnCode = new int[] { IDialogConstants.YES_ID };
        // The stored value is used as the return code when it is not -1; for example a remembered
        // NO_ID gives 3 without any dialog.
        int prompt = prefStore.getInt("prompt_sibling_shares_to_add"); //$NON-NLS-1$
        // -1 means no decision has been remembered yet
        if (prompt == -1) {
            display.syncExec(new Runnable() { public void run() {
                ListDetailsDialog dialog = new ListDetailsDialog(shell, title,
                              Messages.WarnCommitUser_siblingSharesToAddMessage, 4,
                              DetailsDialog.ButtonBar.YesNoDetails, shareables);
                dialog.setLabelProvider(new ShareableLabelProvider());
                dialog.setDefaultButtonId(IDialogConstants.NO_ID);
                dialog.initializeToggleButtonRememberMyDecision(prefStore, "prompt_sibling_shares_to_add"); //$NON-NLS-1$
                // openOrGetPreference is passed the display and shows the list with a
                // remember-my-decision toggle bound to prompt_sibling_shares_to_add.
                dialog.openOrGetPreference(display);
                returnCode[0] = dialog.getReturnCode();
            }});
        } else  {
            returnCode[0] = prompt;
        }
        // Yes maps to 0, No to 3, and any other code keeps the preset 1.
        if (returnCode[0] == IDialogConstants.YES_ID) {
            result[0] = 0;
        } else if (returnCode[0] == IDialogConstants.NO_ID) {
            result[0] = 3;
        }
        return result[0];
    }

}
