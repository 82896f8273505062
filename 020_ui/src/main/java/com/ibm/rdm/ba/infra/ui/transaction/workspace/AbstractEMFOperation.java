package com.ibm.rdm.ba.infra.ui.transaction.workspace;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.ResourceChange;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * An undoable operation that changes EMF models of an editing domain. The changes made by
 * {@link #doExecute(IProgressMonitor, IAdaptable)} are recorded; undo reverts them and redo
 * applies them again. An execution ending with an error or cancel status is rolled back.
 */
public abstract class AbstractEMFOperation extends AbstractOperation {

	private final TransactionalEditingDomainImpl domain;

	private final Map<?, ?> options;

	/** The recorded changes: what undo applies, and after undo what redo applies. */
	private ChangeDescription change;

	private final Set<Resource> affectedResources = new LinkedHashSet<Resource>();

	private boolean executed;

	/**
	 * Creates an operation on the given domain.
	 */
	public AbstractEMFOperation(TransactionalEditingDomainImpl domain, String label) {
		this(domain, label, null);
	}

	/**
	 * Creates an operation on the given domain with options.
	 */
	public AbstractEMFOperation(TransactionalEditingDomainImpl domain, String label, Map<?, ?> options) {
		super(label == null ? "" : label); //$NON-NLS-1$
		this.domain = domain;
		// Replaced by an empty map, so getOptions never returns null.
		this.options = options == null ? Collections.emptyMap() : options;
	}

	/**
	 * The editing domain whose models this operation changes.
	 */
	public TransactionalEditingDomainImpl getEditingDomain() {
		return domain;
	}

	/**
	 * The options given at creation (never null).
	 */
	public Map<?, ?> getOptions() {
		return options;
	}

	/**
	 * The resources whose contents the last execution, undo or redo changed.
	 */
	public Set<Resource> getAffectedResources() {
		// A read-only view of the live set, so it shows the changes of later runs.
		return Collections.unmodifiableSet(affectedResources);
	}

	/**
	 * Makes the changes of this operation. Runs while the changes are recorded.
	 */
	protected abstract IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public final IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Recording starts before doExecute so every change it makes is captured. With no domain
		// or resource set the recorder is null and nothing is recorded.
		ChangeRecorder recorder = startRecording();
		IStatus status;
		try {
			status = doExecute(monitor, info);
		} catch (ExecutionException e) {
			// Changes made before the exception are reverted and the exception is rethrown.
			// Clearing change leaves the operation unable to undo.
			rollback(recorder);
			throw e;
		} catch (RuntimeException e) {
			rollback(recorder);
			throw e;
		}
		change = stopRecording(recorder);
		// A null status counts as OK.
		if (status == null) {
			status = Status.OK_STATUS;
		}
		// Error and cancel revert the recorded changes, and clearing change makes canUndo and
		// canRedo false. Warnings and infos keep the changes.
		if (status.getSeverity() >= IStatus.ERROR || status.getSeverity() == IStatus.CANCEL) {
			if (change != null) {
				change.apply();
				change = null;
			}
		}
		executed = true;
		return status;
	}

	@Override
	public boolean canUndo() {
		// Also false before the first execute, and when there was no resource set to record.
		return change != null;
	}

	@Override
	public boolean canRedo() {
		return change != null;
	}

	@Override
	public final IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		IStatus status = doUndo(monitor, info);
		return status == null ? Status.OK_STATUS : status;
	}

	@Override
	public final IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		IStatus status = doRedo(monitor, info);
		return status == null ? Status.OK_STATUS : status;
	}

	/**
	 * Reverts the recorded changes.
	 */
	protected IStatus doUndo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		if (change != null) {
			// Read before reverting, while the model is in its executed state. Redo reads it after
			// reapplying, in that same state.
			collectAffectedResources(change);
			// applyAndReverse reverts the model and turns the description into the redo changes,
			// so undo and redo alternate on one object.
			change.applyAndReverse();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Applies the recorded changes again.
	 */
	protected IStatus doRedo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		if (change != null) {
			change.applyAndReverse();
			collectAffectedResources(change);
		}
		return Status.OK_STATUS;
	}

	@Override
	public void dispose() {
		super.dispose();
		change = null;
		// After dispose the operation can neither undo nor redo.
		affectedResources.clear();
	}

	private ChangeRecorder startRecording() {
		Notifier target = domain == null ? null : domain.getResourceSet();
		if (target == null) {
			return null;
		}
		ChangeRecorder recorder = new ChangeRecorder();
		// Proxies are not resolved while recording, so recording does not load other resources.
		recorder.setResolveProxies(false);
		// Recording the whole resource set catches changes in any of its resources, including
		// resources added or removed.
		recorder.beginRecording(Collections.singleton(target));
		return recorder;
	}

	private ChangeDescription stopRecording(ChangeRecorder recorder) {
		if (recorder == null) {
			return null;
		}
		ChangeDescription description = recorder.endRecording();
		// Disposed at once, so the recorder stops listening to the models.
		recorder.dispose();
		if (description != null) {
			// The set is refilled from the newest recording only.
			affectedResources.clear();
			collectAffectedResources(description);
			if (description.getObjectChanges().isEmpty() && description.getResourceChanges().isEmpty()
					&& description.getObjectsToAttach().isEmpty() && description.getObjectsToDetach().isEmpty()) {
				// nothing changed: keep an empty description so the operation can still be undone
				return description;
			}
		}
		return description;
	}

	private void rollback(ChangeRecorder recorder) {
		ChangeDescription description = stopRecording(recorder);
		if (description != null) {
			description.apply();
		}
		change = null;
	}

	private void collectAffectedResources(ChangeDescription description) {
		// The keys are the changed objects. Their current resource is used, and addResource skips
		// objects that are in no resource.
		for (EObject changed : description.getObjectChanges().keySet()) {
			addResource(changed.eResource());
		}
		for (Object resourceChange : description.getResourceChanges()) {
			addResource(((ResourceChange) resourceChange).getResource());
		}
		for (EObject attached : description.getObjectsToAttach()) {
			addResource(attached.eResource());
		}
		for (EObject detached : description.getObjectsToDetach()) {
			addResource(detached.eResource());
		}
	}

	private void addResource(Resource resource) {
		if (resource != null) {
			affectedResources.add(resource);
		}
	}
}
