/*
 * An Eclipse form editor for a repository workspace, stream or snapshot, all of it built around
 * one TeamPlaceWorkingCopy. The editor creates the working copy once from its input and registers
 * an item-change listener on the underlying workspace or snapshot item. It then builds the header
 * and the single overview page on that same working copy. Saving goes through the inner
 * TeamPlaceSaveable: it validates synchronously, then returns a job that saves and, on the UI
 * thread, may switch the input to edit the saved workspace. dispose removes the listeners and
 * releases the working copy.
 */
package com.ibm.team.filesystem.ui.views;

import com.ibm.team.filesystem.ui.editors.ScmItemEditor;
import com.ibm.team.filesystem.ui.editors.ScmItemEditorHeader;
import com.ibm.team.filesystem.ui.editors.ScmItemWorkingCopy;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.WorkbenchUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.Operation;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IShowEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.actions.TextActionHandler;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.progress.IJobRunnable;

/**
 * Editor part for a repository workspace, stream or snapshot.
 */
public class TeamPlacePart2 extends ScmItemEditor implements IShowEditorInput {

	/**
	 * Editor id used by both open methods, so workspace, stream and snapshot inputs all open in
	 * this editor.
	 */
	public static final String ID= "com.ibm.team.filesystem.ide.ui.TeamPlacePart"; //$NON-NLS-1$

	private TeamPlaceWorkingCopy fWorkingCopy;
	private TeamPlaceHeader fHeader;
	private TeamPlaceOverviewPage fOverviewPage;
	
	private Saveable fSaveable;

	/**
	 * A PartInitException is only logged, so the caller gets no sign that the editor failed to
	 * open.
	 */
	public static void open(IWorkbenchPage page, TeamPlaceEditorInput input) {
		try {
			page.openEditor(input, ID);
		} catch (PartInitException e) {
			StatusUtil.log(TeamPlacePart2.class, e);
		}
	}
	
	/**
	 * Snapshot variant; setInput accepts only this input type and TeamPlaceEditorInput.
	 */
	public static void open(IWorkbenchPage page, SnapshotEditorInput input) {
		try {
			page.openEditor(input, ID);
		} catch (PartInitException e) {
			StatusUtil.log(TeamPlacePart2.class, e);
		}
	}
	

	@Override
	protected void createWorkingCopy() {
		// The null guard creates the working copy only once; the header, the page and the saveable
		// all share this one instance.
		if (fWorkingCopy == null) {
			fWorkingCopy = new TeamPlaceWorkingCopy(getEditorInput(), getPartSiteJobRunner(), getSite().getShell());
			fWorkingCopy.addListener(getWorkingCopyChangeListener());
			// Picks the item to watch: the original snapshot for snapshots, otherwise the wrapped
			// workspace. When there is no wrapper, item stays null and no listener is added here.
			IItem item = null;
			if(fWorkingCopy.isSnapshot()) {
				item = fWorkingCopy.getOriginalSnapshot();
			} else {
				if(fWorkingCopy.getWorkspaceWrapper() != null) {
					item = fWorkingCopy.getWorkspaceWrapper().getWorkspace();
				}
			}
			if(item != null) {
				registerWorkspaceDeletedListener(item, fWorkingCopy.getRepository());
			}		}
	}
	
	/**
	 * The listener is added to the repository's item manager; dispose must remove the same
	 * listener for the same item.
	 */
	private void registerWorkspaceDeletedListener(IItem item, ITeamRepository repo) {
        repo.itemManager().addItemChangeListener(item,getScmItemDeletedListener());		
	}

	@Override
	public ScmItemWorkingCopy getWorkingCopy() {
		return fWorkingCopy;
	}
	
	@Override
	public Object getAdapter(Class adapter) {
		// Lets callers that ask for the TeamPlaceWorkingCopy adapter reach the shared working
		// copy; any other class falls through to the superclass.
		if (adapter == TeamPlaceWorkingCopy.class)
			return fWorkingCopy;
		return super.getAdapter(adapter);
	}

	@Override
	protected void createHeaderContents(IManagedForm headerForm) {
		// The header is built once and bound to the working copy, so the working copy should exist
		// before this runs.
		if (fHeader == null) {
			fHeader = new TeamPlaceHeader(this, headerForm, fWorkingCopy);
			headerForm.addPart(fHeader);
		}
	}
		
	@Override
	public ScmItemEditorHeader getEditorHeader() {
		return fHeader;
	}
	
	@Override
	protected void addPages() {
		try {
			// The overview page receives the part-site job runner, and its text controls are
			// hooked to the text action handler when one exists.
			fOverviewPage = new TeamPlaceOverviewPage(this, fWorkingCopy, getPartSiteJobRunner());
			addPage(fOverviewPage);
			TextActionHandler textActionHandler= getTextActionHandler();
			if (textActionHandler != null)
				fOverviewPage.addTextControls(textActionHandler);
		} catch (PartInitException e) {
			// On failure the error is only logged and fOverviewPage stays null, so setFocus falls
			// back to the superclass.
			StatusUtil.log(this, e);
		}
	}

	@Override
	public String getHelpID() {
		String helpID = null;
		// Maps the working-copy mode to a help context: both stream modes share one id, both
		// workspace modes share another, and any other mode returns null.
		TeamPlaceWorkingCopy.MODE mode = fWorkingCopy.getMode();
		if (mode == TeamPlaceWorkingCopy.MODE.EDIT_STREAM || mode == TeamPlaceWorkingCopy.MODE.NEW_STREAM) {
			helpID = "com.ibm.team.filesystem.ide.ui.editor_stream"; //$NON-NLS-1$
		} else if (mode == TeamPlaceWorkingCopy.MODE.EDIT_WORKSPACE || mode == TeamPlaceWorkingCopy.MODE.NEW_WORKSPACE) {
			helpID = "com.ibm.team.filesystem.ide.ui.editor_repositoryworkspace"; //$NON-NLS-1$
		} else if (mode == TeamPlaceWorkingCopy.MODE.EDIT_SNAPSHOT) {
			helpID = "com.ibm.team.filesystem.ide.ui.editor_snapshot"; //$NON-NLS-1$
		} 
		return helpID;
	}

	@Override
	public void setFocus() {
		if (fOverviewPage != null)
			fOverviewPage.setFocus();
		else
			super.setFocus();
	}

	@Override
	public void updateTitle() {
		// The part name stays empty until a working copy exists, and the title image is set only
		// when a resource manager is available.
		String name = "";//$NON-NLS-1$
		if (fWorkingCopy != null) {
			name = fWorkingCopy.getNameableName();
			ResourceManager resourceManager = getResourceManager();
			if (resourceManager != null) 
				setTitleImage(getResourceManager().createImageWithDefault(fWorkingCopy.getNameableImage()));
		}
		setPartName(name);
	}
	
	@Override
	public String getItemNotFoundExceptionMessage() {
		// Returns null while there is no working copy, leaving the message to the caller.
		if (fWorkingCopy != null)
			return NLS.bind(Messages.TeamPlacePart2_1, fWorkingCopy.getPlaceName());
		return null;
	}
	
	@Override
	public String getLicenseNotGrantedExceptionMessage() {
		if (fWorkingCopy != null)  {
			// Stream is checked first, then snapshot; anything else gets the workspace message.
			if (fWorkingCopy.isStream())
				return NLS.bind(Messages.TeamPlacePart2_3, fWorkingCopy.getPlaceName());
			else if (fWorkingCopy.isSnapshot())
				return NLS.bind(Messages.TeamPlacePart2_5, fWorkingCopy.getPlaceName());
			return NLS.bind(Messages.TeamPlacePart2_4, fWorkingCopy.getPlaceName());
		}
		return null;
	}
	
	
	@Override
	public void dispose() {
		if (fWorkingCopy != null) {
			// Recomputes the item exactly as createWorkingCopy chose it, so the listener removed
			// is the one that was added.
			IItem item = null;
			if(fWorkingCopy.isSnapshot()) {
				item = fWorkingCopy.getOriginalSnapshot();
			} else {
				if(fWorkingCopy.getWorkspaceWrapper() != null) {
					item = fWorkingCopy.getWorkspaceWrapper().getWorkspace();
				}
			}
			if(item != null)
				fWorkingCopy.getRepository().itemManager().removeItemChangeListener(item, getScmItemDeletedListener());
			
			fWorkingCopy.removeListener(getWorkingCopyChangeListener());
			fWorkingCopy.dispose();
			fWorkingCopy = null;
		}
		// Drops the remaining references after super-class cleanup input is no longer needed, so a
		// late caller sees null rather than a disposed object.
		fSaveable = null;
		fOverviewPage = null;
		fHeader = null;
		super.dispose();
	}
	
	@Override
	protected void setInput(IEditorInput input) {
		// Rejects any other input type; the save job also passes through here when it switches to
		// a TeamPlaceEditorInput for edit.
		Assert.isLegal(input instanceof TeamPlaceEditorInput || input instanceof SnapshotEditorInput);
		super.setInput(input);
	}
		
    @Override
	public synchronized Saveable[] getSaveables() {
    	// Created lazily and synchronized, so concurrent callers share one saveable; before the
    	// working copy exists an empty array is returned.
    	if (fSaveable == null) {
    		if (fWorkingCopy == null)
    			return new Saveable[0];
    		fSaveable= new TeamPlaceSaveable(fWorkingCopy);
    	}
		return new Saveable[] { fSaveable };
	}

	public void showEditorInput(IEditorInput editorInput) {
		fOverviewPage.showEditorInput(editorInput);
	}

	/**
	 * Adapts the working copy to the workbench save model; the name, image, tooltip and dirty
	 * state all come from the working copy.
	 */
	private class TeamPlaceSaveable extends Saveable {

		private final TeamPlaceWorkingCopy workingCopy;

		private TeamPlaceSaveable(TeamPlaceWorkingCopy workingCopy) {
			Assert.isNotNull(workingCopy);
			this.workingCopy = workingCopy;
		}
		
		TeamPlaceWorkingCopy getWorkingCopy() {
			return workingCopy;
		}
		
		/**
		 * Only the shell-provider variant below performs saves.
		 */
		public void doSave(final IProgressMonitor monitor) throws CoreException {
			throw new UnsupportedOperationException();
		}
		
		public IJobRunnable doSave(final IProgressMonitor monitor, final IShellProvider shellProvider) throws CoreException {
			// commit runs before validateForSave, so validation sees the state left after commit.
			// If validation fails, the error goes to the header, the monitor is cancelled and null
			// is returned, so no save job is run.
			commit(monitor);
			IStatus status = workingCopy.validateForSave();
			if(! status.isOK() ) {
				TeamPlacePart2.this.fHeader.setSaveError(NLS.bind(Messages.TeamPlacePart2_ErrorDuringSave,status.getMessage()));
				workingCopy.setShowingSavePermissionError(false);
				monitor.setCanceled(true);
				return null;
			}
			TeamPlacePart2.this.fHeader.setSaveError(null);
			// The display is captured here so the job can post UI updates back to it from whatever
			// thread it runs on.
			final Display display= shellProvider.getShell().getDisplay();
			// after save, the editor input is switched to edit the saved workspace
			final boolean fromWorkspaceOrSnapshot= (workingCopy.isWorkspace() || workingCopy.isStream()) && (workingCopy.getOriginalPlace() != null || workingCopy.getOriginalSnapshot() != null);
			final String name = workingCopy.getNameableName();
			final boolean bnewStream = workingCopy.isStream() && workingCopy.isCreation();
			return new IJobRunnable() {
				public IStatus run(final IProgressMonitor monitor) {
					try {
						// With no display on the current thread, the job is off the UI thread and
						// saves directly. On the UI thread, the save runs through
						// runBackgroundSave, bracketed by saveStarting and a finally that always
						// calls saveDone.
						if (Display.getCurrent() == null) {
							workingCopy.save(monitor);
						} else {
							workingCopy.saveStarting();
							try {
							WorkbenchUtil.runBackgroundSave(monitor, new Operation() {
								@Override
								public void run(IProgressMonitor mon, IStatusCollector status) throws OperationFailedException {
									try {
										workingCopy.save(mon);
									} catch (CoreException e) {
										// Operation.run may only throw OperationFailedException,
										// so the CoreException is wrapped as its status.
										throw new OperationFailedException(StatusUtil.newStatus(this, e));
									}
								}
							}, NLS.bind(Messages.TeamPlacePart2_0, name));
							} finally {
								workingCopy.saveDone();
							}
						}
						// Runs later on the UI thread; the isDisposed check skips it if the editor
						// was closed in the meantime.
						display.asyncExec(new Runnable() {
							public void run() {
								if (isDisposed())
									return;
								workingCopy.saveSucceeded();
								if (fromWorkspaceOrSnapshot || bnewStream)
									setInput(TeamPlaceEditorInput.newForEdit(workingCopy.getWorkspaceWrapper()));
								
							}

						});
						// A newly created workspace only gets a workspace to watch once it is
						// saved, so the listener is registered here.
						IItem item = null;
						if(workingCopy.isSnapshot()) {
							item = workingCopy.getOriginalSnapshot();
						} else {
							if(workingCopy.getWorkspaceWrapper() != null) {
								item = workingCopy.getWorkspaceWrapper().getWorkspace();
							}
						}
						if(item != null) {
							registerWorkspaceDeletedListener(item, workingCopy.getRepository());	
						}
						workingCopy.setShowingSavePermissionError(false);
						return Status.OK_STATUS;
					} 
					catch (CoreException e) {
						// The cause decides the result. A cancelled team operation returns OK
						// silently. Permission denied shows a header error and sets the flag, then
						// returns OK. Item not found gets a wrapped status with the not-found
						// message. Any other cause returns the original status.
						final Throwable t = e.getStatus().getException();
						if (t instanceof TeamOperationCanceledException)
							return Status.OK_STATUS;
						else if (t instanceof PermissionDeniedException) {
							display.asyncExec(new Runnable() {
								public void run() {
									if (isDisposed())
										return;
									final String msg = NLS.bind(Messages.TeamPlacePart2_ErrorDuringSave,t.getMessage());
									TeamPlacePart2.this.fHeader.setSaveError(msg);
									workingCopy.setShowingSavePermissionError(true);

								}
							});
							return Status.OK_STATUS;
						} else if (t instanceof ItemNotFoundException) {
							final String message = NLS.bind(Messages.TeamPlacePart2_1, workingCopy.getPlaceName());
							return StatusUtil.newStatus(this, message, 
									new CoreException(StatusUtil.newStatus(this, message, t)));
						} 
						return e.getStatus();
					}
					catch (OperationCanceledException e) {
					
						 // A cancelled monitor yields CANCEL_STATUS rather than an error.
						 return Status.CANCEL_STATUS;
					}

				}
			};
		}

		@Override
		public void disableUI(IWorkbenchPart[] dirtyParts, boolean closing) {
			// disableUI and enableUI bracket the workbench save with saveStarting and saveDone on
			// the working copy.
			workingCopy.saveStarting();
			super.disableUI(dirtyParts, closing);
		}

		@Override
		public void enableUI(IWorkbenchPart[] dirtyParts) {
			workingCopy.saveDone();
			super.enableUI(dirtyParts);
		}

		@Override
		public boolean equals(Object object) {
			// Two saveables are equal only when they hold the same working copy instance, and
			// hashCode matches this by using the working copy's hash.
			if (!(object instanceof TeamPlaceSaveable))
				return false;
			TeamPlaceSaveable other = (TeamPlaceSaveable) object;
			if (getWorkingCopy() == other.getWorkingCopy())
				return true;
			return false;
		}

		public ImageDescriptor getImageDescriptor() {
			return getWorkingCopy().getNameableImage();
		}

		public String getName() {
			return getWorkingCopy().getNameableName();
		}

		public String getToolTipText() {
			return getWorkingCopy().getToolTipText();
		}

		@Override
		public int hashCode() {
			return getWorkingCopy().hashCode();
		}

		public boolean isDirty() {
			return getWorkingCopy().isDirty();
		}

	}
	

}
