/*
 * Drives a multi-page load wizard whose pages are all built on one LoadWizardInput, and branches
 * page order and finish eligibility on that input's numeric load type. getNextPage picks the page
 * that follows and sets needsEvaluation when the incoming-handler page comes next.
 * handlePageChanging and performFinish2 call evaluate, which refreshes and evaluates load requests
 * in a cancelable progress runnable and turns the outcome into a status. From construction until
 * dispose, the wizard listens to the input's overlaps-on-disk status and shows an error dialog on
 * each change. For load type 7, finishing is left to an extra load wizard obtained from
 * getCurrentExtraLoadWizard.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;

public class LoadWizard extends Wizard implements IPageChangingListener, IValueChangeListener {

	/**
	 * Status code that evaluate uses when load type 5 ends with no selected folders;
	 * performFinish2 accepts an error status carrying this code as a finish, so the wizard closes
	 * after the information dialog.
	 */
	private static final int CLOSE_WIZARD_CODE = 1476;

	private BlindLoadPage blindLoadPage;
	private SelectFoldersToLoadPage foldersToLoadPage;
	private SelectProjectsToLoadPage projectsToLoadPage;
	private LoadRulePage loadRulePage;
	private LoadHandlerIncomingPage loadHandlerIncomingPage;
	private LoadHandlerRemovePage loadHandlerRemovePage;

	/**
	 * Set by getNextPage when the incoming-handler page follows a page, and cleared after
	 * evaluateLoadRequests returns or when no collisions are reported; handlePageChanging
	 * re-evaluates only while it is true.
	 */
	boolean needsEvaluation;
	LoadWizardInput loadOp;

	/**
	 * Binds the first two entries of selection into the message, so the array must hold at least
	 * two elements or indexing throws.
	 */
	static String selectionString(int[] selection) {
		return NLS.bind(Messages.CheckoutSelectedWizard_6, Integer.valueOf(selection[0]), Integer
				.valueOf(selection[1]));
	}

	public LoadWizard(LoadWizardInput loadOp) {
		this.loadOp = loadOp;
		this.setWindowTitle(Messages.CheckoutSelectedWizard_7);
		this.setNeedsProgressMonitor(true);
		this.setForcePreviousAndNextButtons(true);

		// This registration is paired with the removal in dispose; between the two, every change
		// of the overlaps status opens an error dialog through handleValueChange.
		this.loadOp.getOverlapsOnDiskStatus().addValueChangeListener(this);
	}

	@Override
	public void dispose() {
		super.dispose();
		this.loadOp.getOverlapsOnDiskStatus().removeValueChangeListener(this);
	}

	@Override
	public void addPages() {

		setDefaultPageImageDescriptor(ImagePool.CHECKOUT_SELECTED_WIZBAN);

		this.blindLoadPage = new BlindLoadPage(this.loadOp);
		this.foldersToLoadPage = new SelectFoldersToLoadPage(this.loadOp);
		this.projectsToLoadPage = new SelectProjectsToLoadPage(this.loadOp);
		this.loadRulePage = new LoadRulePage(this.loadOp);
		this.loadHandlerIncomingPage = new LoadHandlerIncomingPage(this.loadOp);
		this.loadHandlerRemovePage = new LoadHandlerRemovePage(this.loadOp);

		// The addPage order fixes the sequence used by super.getStartingPage and by
		// super.getNextPage for pages not routed explicitly.
		addPage(this.blindLoadPage);
		addPage(this.foldersToLoadPage);
		addPage(this.projectsToLoadPage);
		addPage(this.loadRulePage);
		addPage(this.loadHandlerIncomingPage);
		addPage(this.loadHandlerRemovePage);
	}

	@Override
	public boolean canFinish() {

		IWizardPage currentPage = this.getContainer().getCurrentPage();
		int loadType = this.loadOp.getLoadType();
		IExtraLoadWizard extraLoadWizard = this.loadOp.getCurrentExtraLoadWizard();

		// On the first page, finishing depends only on the load type and the sandbox: types 3, 6
		// and 7 never finish here, type 5 needs any sandbox path, and every other type needs a
		// sandbox whose storage id is the hfs id.
		if (currentPage == this.blindLoadPage) {
			if (loadType == 3
					|| loadType == 6) {
				return false;
			} else if (loadType == 7) {
				// load type 7 is completed by the extra load wizard
				return false;
			} else if (loadType == 5) {
				if (this.loadOp.getSandboxPath() != null) {
					return true;
				}
				return false;
			} else {
				if (this.loadOp.getSandboxPath() != null
						&& "com.ibm.team.filesystem.hfs".equals(this.loadOp //$NON-NLS-1$
								.getSandboxPath().getStorageId())) {
					return true;
				}
				return false;
			}
		} else if (currentPage == this.foldersToLoadPage) {
			// A selection page allows finishing only when it is complete and getNextPage returns
			// null, that is, when no project collisions send the user to the incoming-handler
			// page.
			if (this.foldersToLoadPage.isPageComplete() && this.foldersToLoadPage.getNextPage() == null) {
				return true;
			}
			return false;
		} else if (currentPage == this.projectsToLoadPage) {
			if (this.projectsToLoadPage.isPageComplete() && this.projectsToLoadPage.getNextPage() == null) {
				return true;
			}
			return false;
		} else if (currentPage == this.loadRulePage) {
			if (this.loadRulePage.isPageComplete() && this.loadRulePage.getNextPage() == null) {
				return true;
			}
			return false;
		} else if (loadType != 7) {
			boolean allComplete = ((loadType == 1 && this.projectsToLoadPage
					.isPageComplete()))
					|| ((loadType == 6 && this.loadRulePage
							.isPageComplete()))
					|| ((loadType != 1 && loadType != 6 && this.loadOp
							.getSandboxPath() != null));

			allComplete = allComplete && this.loadHandlerIncomingPage.isPageComplete() &&
					   this.loadHandlerRemovePage.isPageComplete();

			if (allComplete && currentPage.getNextPage() == null) {
				return true;
			}
		} else {
			// For type 7 the extra load wizard decides; with none set, the method falls through to
			// false.
			if (extraLoadWizard != null) {
				return extraLoadWizard.canFinish();
			}
		}
		return false;
	}

	@Override
	public IWizardPage getStartingPage() {
		/*
		 * If there is an initial selection and we are not loading through an extra load wizard,
		 * start with the folders page.
		 */
		if (this.loadOp.hasInitialSelection() && this.loadOp.getLoadType() != 7) {
			return this.foldersToLoadPage;
		}
		return super.getStartingPage();
	}

	@Override
	public boolean performFinish() {
		// loadOp.finished runs only after performFinish2 returns true, so a finish vetoed by a
		// dialog or by a failed evaluation does not finish the input.
		if (this.loadOp.getLoadType() != 7) {
			boolean finish = performFinish2();
			if (finish) {
				this.loadOp.finished();
			}
			return finish;
		} else {
			/*
			 * Return true, and let the extra load wizard complete
			 */
			return true;
		}
	}

	private boolean performFinish2() {
		IWizardPage currentPage = this.getContainer().getCurrentPage();
		// Evaluation runs only from the first page (type 4 finishes there without it) and from the
		// three selection pages; finishing from any other page returns true with no further
		// evaluation.
		if (currentPage == this.blindLoadPage) {
			if (this.loadOp.getLoadType() == 4) {
				return true;
			}
		} else if (currentPage == this.foldersToLoadPage || currentPage == this.projectsToLoadPage || currentPage == this.loadRulePage) {
			// Proceed
		} else {
			return true;
		}

		IStatus status = evaluate(currentPage);
		// evaluate returns CANCEL_STATUS after it has reported load problems; the user is sent
		// back to the projects page for type 1, or to the folders page for every type except 6,
		// and the check below then returns false because that status is not OK.
		if (status == Status.CANCEL_STATUS) {
			if (this.loadOp.getLoadType() == 1) {
				this.getContainer().showPage(this.projectsToLoadPage);
			} else if (this.loadOp.getLoadType() != 6) {
				this.getContainer().showPage(this.foldersToLoadPage);
			}
		} else if (status.isOK()) {

			IWizardPage nextPage = null;
			String message = null;

			// Outside type 5, collisions take precedence over shares to be removed; either one
			// shows the matching handler page and returns false, so the user must resolve it and
			// finish again.
			if (this.loadOp.getLoadType() != 5) {
				if (this.loadOp.getCollisions().size() > 0) {
					nextPage = this.loadHandlerIncomingPage;
					message = Messages.CheckoutSelectedWizard_14;
				} else if (this.loadOp.getSharesToBeRemoved().size() > 0) {
					nextPage = this.loadHandlerRemovePage;
					message = Messages.CheckoutSelectedWizard_15;
				}
			}

			if (nextPage != null) {
				this.getContainer().showPage(nextPage);

				IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
				// The info_load_problems preference gates this notice; the toggle is stored
				// inverted, so checking it turns off future notices, and it is saved only when the
				// dialog returned OK.
				boolean prompt = store.getBoolean("info_load_problems"); //$NON-NLS-1$
				if (prompt) {
					MessageDialogWithToggle dialog = MessageDialogWithToggle
							.openInformation(this.getShell(), Messages.CheckoutSelectedWizard_13,
									message, Messages.CheckoutSelectedWizard_18,
									false, null, null);
					if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
						store.setValue("info_load_problems", !dialog.getToggleState()); //$NON-NLS-1$
					}
				}
				return false;
			}

			// When no Eclipse-specific options are set, the user must confirm loading without
			// creating projects; Cancel aborts the finish, and OK stores the inverted toggle.
			if (this.loadOp.getEclipseSpecificOptions() == 0) {
				IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
				boolean prompt = store.getBoolean("prompt_load_without_project_creation"); //$NON-NLS-1$
				if (prompt) {
					MessageDialogWithToggle dialog = MessageDialogWithToggle
							.openOkCancelConfirm(this.getShell(),
									Messages.LoadWizard_ConfirmNoProjectsTitle,
									Messages.LoadWizard_ConfirmNoProjectsMessage,
									Messages.CheckoutSelectedWizard_18,
									false, null, null);
					if (dialog.getReturnCode() != IDialogConstants.OK_ID) {
						return false;
					} else {
						store.setValue("prompt_load_without_project_creation", !dialog.getToggleState()); //$NON-NLS-1$
					}
				}
			}
		}

		// Any status that is not OK aborts the finish, except a status with CLOSE_WIZARD_CODE,
		// which lets the wizard close.
		if (!status.isOK() && status.getCode() != CLOSE_WIZARD_CODE) {
			return false;
		}

		return true;
	}

	/**
	 * Runs the evaluation forked and cancelable inside the container, then maps the outcome to a
	 * status: a failure becomes its error status with a dialog, reported problems become
	 * CANCEL_STATUS after an info dialog, a type 5 load with no selected folders becomes the
	 * CLOSE_WIZARD_CODE status, and anything else is OK_STATUS.
	 */
	private IStatus evaluate(final IWizardPage currentPage) {
		try {
			this.getContainer().run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {
					// Three work units: the folder refresh when starting from the first page,
					// workspace initialization for type 6 without a connection, and the
					// evaluation; setWorkRemaining(1) keeps the last unit whether or not the first
					// two ran.
					SubMonitor sub = SubMonitor.convert(monitor, Messages.CheckoutSelectedWizard_17, 3);
					try {
						if (currentPage == LoadWizard.this.blindLoadPage) {
							// force a refresh of the selected folders, which we
							// will need to identify them during load.
							LoadWizard.this.loadOp.refreshSelectedFolders(sub.newChild(1));
						}
						if (LoadWizard.this.loadOp.getLoadType() == 6) {
							if (LoadWizard.this.loadOp.getWorkspaceConnection() == null) {
								LoadWizard.this.loadOp.initialize(sub.newChild(1));
							}
						}
						sub.setWorkRemaining(1);
						LoadWizard.this.loadOp.evaluateLoadRequests(sub.newChild(1));
						// Cleared only after evaluateLoadRequests returns, so a failure leaves the
						// flag set and the next page change retries the evaluation.
						LoadWizard.this.needsEvaluation = false;
					} catch (FileSystemException e) {
						// Checked exceptions are wrapped because run may throw only
						// InvocationTargetException or InterruptedException; the catch below
						// unwraps the cause to build the status.
						throw new InvocationTargetException(e);
					} catch (TeamRepositoryException e) {
						throw new InvocationTargetException(e);
					}
				}
			});
			// Runs on the calling thread after the runnable, and only when the runnable ended
			// without an exception.
			this.loadOp.promptInvalidLoadRequests(getShell());
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			IStatus status = cause != null ? FileSystemStatusUtil.getStatusFor(cause)
					: FileSystemStatusUtil.getStatusFor(e);
			ErrorDialog.openError(getShell(), Messages.SelectFromRepoPart_0, null, status);
			return status;
		} catch (InterruptedException e) {
			Throwable cause = e.getCause();
			return cause != null ? FileSystemStatusUtil.getStatusFor(cause)
					: FileSystemStatusUtil.getStatusFor(e);
		}

		// A non-null problem message means the evaluation found problems; the description shown
		// differs for type 6, and the caller receives CANCEL_STATUS.
		String message = this.loadOp.getProblems().getErrorMessage();

		if (message != null) {
			String description;
			if (this.loadOp.getLoadType() == 6) {
				description = Messages.CheckoutSelectedWizard_22;
			} else {
				description = Messages.CheckoutSelectedWizard_19;
			}
			ErrorDialog.openError(getShell(), Messages.CheckoutSelectedWizard_13,
					description, FileSystemStatusUtil.getStatusFor(IStatus.INFO, message, null));
			return Status.CANCEL_STATUS;
		} else if (this.loadOp.getLoadType() == 5
				&& this.loadOp.getSelectedFolders().isEmpty()) {
			IStatus status = StatusUtil.newStatus(this, IStatus.ERROR, CLOSE_WIZARD_CODE,
					Messages.LoadWizard_NoOutOfSyncMessage);
			MessageDialog.openInformation(getShell(), Messages.LoadWizard_NoOutOfSyncTitle, status
					.getMessage());
			return status;
		}

		return Status.OK_STATUS;
	}

	/**
	 * Moving to any selection page refreshes stale selected folders first and vetoes the move if
	 * the refresh does not complete. Moving to the incoming-handler page runs evaluate while
	 * needsEvaluation is set, unless coming back from the remove page. Leaving the first page
	 * under type 7 also ensures a fresh selection.
	 */
	public void handlePageChanging(PageChangingEvent event) {
		Object targetPage = event.getTargetPage();
		IWizardPage currentPage = (IWizardPage) event.getCurrentPage();

		if (targetPage == this.foldersToLoadPage || targetPage == this.projectsToLoadPage || targetPage == this.loadRulePage) {
			event.doit = ensureSelectionAvailable();
		} else if (targetPage == this.loadHandlerIncomingPage) {
			if (currentPage != this.loadHandlerRemovePage && this.needsEvaluation) {
				IStatus status = evaluate(currentPage);
				event.doit = status.isOK();
			}
		} else if (currentPage == this.blindLoadPage && this.loadOp.getLoadType() == 7) {
			event.doit = ensureSelectionAvailable();
		}
	}

	/**
	 * Refreshes the selected folders only when they are stale; returns false after a failure (with
	 * an error dialog) or after cancellation, which handlePageChanging uses to block the page
	 * change.
	 */
	private boolean ensureSelectionAvailable() {
		if (this.loadOp.getSelectedFolders().isStale()) {
			try {
				this.getContainer().run(true, true, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException,
							InterruptedException {
						try {
							LoadWizard.this.loadOp.refreshSelectedFolders(monitor);
						} catch (TeamRepositoryException e) {
							throw new InvocationTargetException(e);
						}
					}
				});
				return true;
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				IStatus status = cause != null ? FileSystemStatusUtil.getStatusFor(cause)
						: FileSystemStatusUtil.getStatusFor(e);
				ErrorDialog.openError(getShell(), Messages.SelectFromRepoPart_0, null, status);
			} catch (InterruptedException e) {
			}
			return false;
		}
		return true;
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {

		int loadType = this.loadOp.getLoadType();
		// From the first page, the load type picks the next page, and null for type 4 ends
		// navigation; type 7 hands over to the extra wizard's starting page when one is set, and
		// otherwise falls back to the folders page.
		if (page == this.blindLoadPage) {
			if (loadType == 4) {
				return null;
			} else if (loadType == 1) {
				return this.projectsToLoadPage;
			} else if (loadType == 5) {
				this.needsEvaluation = true;
				return this.loadHandlerIncomingPage;
			} else if (loadType == 6) {
				return this.loadRulePage;
			} else if (loadType == 7 && this.loadOp.getCurrentExtraLoadWizard() != null) {
				return this.loadOp.getCurrentExtraLoadWizard().getStartingPage();
			}
			return this.foldersToLoadPage;
		} else if (page == this.foldersToLoadPage || page == this.projectsToLoadPage) {
			if (!page.isPageComplete()) {
				return null;
			} else {
				if (this.loadOp.getProblems().hasProjectCollisions()) {
					this.needsEvaluation = true;
					return this.loadHandlerIncomingPage;
				}
				this.needsEvaluation = false;
				return null;
			}
		} else if (page == this.loadRulePage) {
			return null;
		} else if (page == this.loadHandlerIncomingPage) {
			// The remove page follows the incoming page only when some shares are to be removed.
			if (this.loadOp.getSharesToBeRemoved().size() == 0) {
				return null;
			}
			return this.loadHandlerRemovePage;
		} else if (loadType == 7 && this.loadOp.getCurrentExtraLoadWizard() != null) {
			return this.loadOp.getCurrentExtraLoadWizard().getNextPage(page);
		}
		return super.getNextPage(page);
	}

	
	private void showOverlapsOnDiskError(final IStatus status) {
		ErrorDialog.openError(getShell(), Messages.SelectFromRepoPart_19, Messages.SelectFromRepoPart_20,
				status);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.databinding.observable.value.IValueChangeListener#
	 * handleValueChange(org.eclipse.core.databinding.observable.value.ValueChangeEvent )
	 */
	public void handleValueChange(ValueChangeEvent event) {
		// The observed value is cast to IStatus; every change opens the error dialog, whatever the
		// status severity.
		IStatus status = (IStatus) event.getObservableValue().getValue();
		showOverlapsOnDiskError(status);
	}
}
