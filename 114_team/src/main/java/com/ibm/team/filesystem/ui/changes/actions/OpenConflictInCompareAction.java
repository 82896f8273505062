/*
 * Opens a single selected conflict in a compare editor. run() accepts only a one-element selection
 * holding an openable IConflictItem. It shows an information box and stops when there is no
 * conflict report, when the component is disconnected, or when neither contributor state is
 * present. Otherwise it schedules a background Job that checks whether any registered sandbox
 * loads the item. If none does, the user is told from the UI thread; if one does, a compare input
 * is built and opened, the reusable editor field is updated and the optional listener is notified.
 * The static helpers build slash-separated paths from a logical change's path hints.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.ide.ui.internal.compare.DelegatingSaveableCompareEditorInput;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.progress.UIJob;

public class OpenConflictInCompareAction extends Action {

	private IStructuredSelection selection;
	/**
	 * Optional receiver, null when built with the two-argument constructor; when set, it is handed
	 * each created compare input and the editor that shows it.
	 */
	private ICompareEditorListener listener;
	private final IWorkbenchPage page;
	/**
	 * Editor passed to openCompareEditor for reuse. After each successful open it is replaced by
	 * the editor found for the new input, so later runs of the same instance reuse it.
	 */
	private IReusableEditor editor;
	
	public OpenConflictInCompareAction(IWorkbenchPage page, IStructuredSelection selection, IReusableEditor editor, ICompareEditorListener listener){
		this.page = page;
		this.selection = selection;
		this.editor = editor;
		this.listener = listener;
	}
	
	/**
	 * Builds an action with no editor to reuse and no listener.
	 */
	public OpenConflictInCompareAction(IWorkbenchPage page, IStructuredSelection selection) {
		this(page, selection, null, null);
	}

	public void run() {
		List list = selection.toList();
		// Any selection that is empty or has more than one element is ignored without feedback.
		if (list.size() == 1) {
			Object o = list.get(0);
			if (o instanceof IConflictItem) {
				final IConflictItem conflict = (IConflictItem)o;
				// Items rejected by isOpenable are ignored silently, with no message.
				if (!isOpenable(conflict)) {
					return;
				}
				// Without a conflict report nothing opens. Only a change of type 8 explains this
				// to the user; any other change type returns silently.
				if (conflict.getItemConflictReport() == null) {
					if(conflict.getLogicalChange().isChangeType(8)) {
						MessageBox messageBox = new MessageBox(page.getActivePart().getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
						messageBox.setText(Messages.OpenConflictInCompareAction_0);
						messageBox.setMessage(NLS.bind(Messages.OpenConflictInCompareAction_1, conflict.getName(false)));
						messageBox.open();
					}
					return;
				}
				IComponentSyncContext context = conflict.getOutgoingActivitySource().getModel();
				// A conflict cannot be opened while the component is disconnected
				if (ComponentSyncUtil.isDisconnected(context)) {
					MessageBox messageBox = new MessageBox(page.getActivePart().getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
					messageBox.setText(Messages.OpenConflictInCompareAction_2);
					messageBox.setMessage(NLS.bind(Messages.OpenConflictInCompareAction_3,context.getComponent().getName()));
					messageBox.open();
					return;
				}
				// Check that at least one of the states is present
				if(conflict.getItemConflictReport().getProposedContributorState() == null && conflict.getItemConflictReport().getSelectedContributorState() == null) {
					MessageBox messageBox = new MessageBox(page.getActivePart().getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
					messageBox.setText(Messages.OpenConflictInCompareAction_4);
					messageBox.setMessage(Messages.OpenConflictInCompareAction_5);
					messageBox.open();
					return;
				}
				// Open the compare editor in the background if the project is loaded
				final Shell shell = page.getActivePart().getSite().getShell();
				Job job = new Job(Messages.OpenConflictInCompareAction_6) {
					protected IStatus run(IProgressMonitor monitor) {
						try {
							// The sandbox scan runs inside the job because isLoaded queries every
							// registered sandbox and reports progress for each.
							if (!isProjectLoaded(conflict, monitor)) {
								// Tell the user in the UI thread that the project is not loaded
								new UIJob(Messages.OpenConflictInCompareAction_7) {
									public IStatus runInUIThread(IProgressMonitor monitor) {
										if (shell.isDisposed()) {
											return Status.OK_STATUS;
										}
										MessageBox mb = new MessageBox(page.getActivePart().getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
										mb.setText(Messages.OpenConflictInCompareAction_8);
										mb.setMessage(Messages.OpenConflictInCompareAction_9);
										mb.open();
										return Status.OK_STATUS;
									}
								}.schedule();
								return Status.OK_STATUS;
							}
							CompareEditorInput input = DelegatingSaveableCompareEditorInput.createInput(page, conflict, false);
							OpenInCompareAction.openCompareEditor(input, page, editor);
							// The editor is looked up by the input just opened, so the field and
							// the listener both receive the editor actually showing this conflict.
							editor = (IReusableEditor)page.findEditor(input);
							if(listener != null){
								listener.created(input);
								listener.setEditor(editor);
							}
						} catch (FileSystemException e) {
							// A FileSystemException from the sandbox scan or from creating the
							// input ends the job with an error status built from the exception.
							return StatusUtil.newStatus(this, e);
						}
						return Status.OK_STATUS;
					}				
				};
				job.schedule();
			}
		}
	}
	
	/**
	 * 
	 * @param change the logical change to be queried
	 * @param beforeState the path before the change if {@code true}, otherwise the new path
	 */
	public static IPath getPath(ILogicalChange change, boolean beforeState) {
		String pathString = getPathString(change, beforeState);
		return Path.fromOSString(pathString);
	}
	
	/**
	 * Prefixes each segment with '/' and concatenates them; for example, the hint {"proj", "src",
	 * "A.java"} gives "/proj/src/A.java", and an empty hint gives "". For the after state the new
	 * path hint is used, falling back to the old hint when the new one is null.
	 */
	public static String getPathString(ILogicalChange change, boolean beforeState) {
		String[] pathHint;
		if (beforeState) {
			pathHint = change.getPathHint();
		} else {
			pathHint = change.getNewPathHint();
			if (pathHint == null) {
				pathHint = change.getPathHint();
			}
		}
		StringBuffer path = new StringBuffer();
		for (int i=0; i < pathHint.length; i++) {
			path.append('/').append(pathHint[i]);
		}
		return path.toString();
	}
	
	public static boolean isProjectLoaded(IConflictItem conflict, IProgressMonitor monitor) throws FileSystemException {
		// The context handle and the component both come from the outgoing side's sync model, and
		// they scope the sandbox lookup.
		IComponentSyncContext ctx = conflict.getOutgoingActivitySource().getModel();
		final IContextHandle context = ctx.getOutgoingTeamPlace().getContextHandle();
		final IComponentHandle component = ctx.getComponent();
		final List<List<INameItemPair>> ancestorReports;

		// Change type 8 is checked against the new ancestor path hint and every other change type
		// against the ancestor path hint. Either hint is wrapped in a one-element list so the
		// lookup asks about exactly one item.
		if (conflict.getLogicalChange().isChangeType(8)) {
			ancestorReports = Collections.singletonList(conflict.getLogicalChange().getNewAncestorPathHint());
		} else {
			ancestorReports = Collections.singletonList(conflict.getLogicalChange().getAncestorPathHint());
		}
		return isLoaded(context, component, ancestorReports, monitor);
	}

	/**
	 * The given monitor is split into one unit per registered sandbox. Each sandbox is asked where
	 * the ancestor path lies relative to its shares, and the first non-null location ends the loop
	 * with true. When no sandbox reports one, the result is false.
	 */
	private static boolean isLoaded(final IContextHandle context, final IComponentHandle component, final List<List<INameItemPair>> ancestorReports, IProgressMonitor monitor) throws FileSystemException {
		Collection<ISandbox> sandboxes = FileSystemCore.getSharingManager().getRegisteredSandboxes();
		SubMonitor progress = SubMonitor.convert(monitor, sandboxes.size());
		for (ISandbox sandbox : sandboxes) {
			List<IRelativeLocation> location = sandbox.getPathRelativeToShares(context, component, ancestorReports, progress.newChild(1));
			if (location.get(0) != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true for file or symbolic-link items, and for any item whose logical change passes
	 * isModificationChange(16) or has change type 1 or 2; every other case returns false.
	 */
	public static boolean isOpenable(IConflictItem conflict) {
		if(conflict.getItem() instanceof IFileItemHandle) {
			return true;
		} else if(conflict.getItem() instanceof ISymbolicLinkHandle) {
			return true;
		} else if(conflict.getLogicalChange().isModificationChange(16)) {
			return true;
		} else if(conflict.getLogicalChange().isChangeType(1)) {
			return true;
		} else if(conflict.getLogicalChange().isChangeType(2)) {
			return true;
		} else {
			return false;
		}
	}
}
