package com.ibm.rdm.ba.infra.ui.transaction.impl;

import com.ibm.rdm.ba.infra.ui.transaction.workspace.WorkspaceCommandStackImpl;

import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;

/**
 * The editing domain of the diagram editors: an EMF editing domain over one resource set whose
 * changes are made by operations executed on the workbench operation history (see
 * {@link WorkspaceCommandStackImpl} and
 * {@link com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation}), which record them
 * so they can be undone and redone.
 */
public class TransactionalEditingDomainImpl extends AdapterFactoryEditingDomain {

	/**
	 * Links a resource set to the domain that owns it, so the domain can be found from any object
	 * of the set.
	 */
	public static final class ResourceSetDomainLink extends AdapterImpl {
		private final TransactionalEditingDomainImpl domain;

		ResourceSetDomainLink(TransactionalEditingDomainImpl domain) {
			this.domain = domain;
		}

		public TransactionalEditingDomainImpl getDomain() {
			return domain;
		}

		@Override
		public boolean isAdapterForType(Object type) {
			// Only this exact class is claimed, so a lookup of adapters by type
			// ResourceSetDomainLink finds the link.
			return type == ResourceSetDomainLink.class;
		}
	}

	private String id;

	private boolean disposed;

	/**
	 * Creates a domain over the given resource set, whose changes are executed through the given
	 * workspace command stack.
	 */
	public TransactionalEditingDomainImpl(AdapterFactory adapterFactory, WorkspaceCommandStackImpl stack,
			ResourceSet resourceSet) {
		super(adapterFactory, stack, resourceSet);
		stack.setEditingDomain(this);
		// Without this link, getDomainFor and TransactionUtil cannot find the domain from the
		// resource set.
		resourceSet.eAdapters().add(new ResourceSetDomainLink(this));
	}

	/**
	 * Creates a domain over the given resource set with a command stack on the workbench
	 * operation history.
	 */
	public TransactionalEditingDomainImpl(AdapterFactory adapterFactory, ResourceSet resourceSet) {
		// Every domain built this way shares the one workbench operation history but gets its own
		// stack on it.
		this(adapterFactory, new WorkspaceCommandStackImpl(
				org.eclipse.core.commands.operations.OperationHistoryFactory.getOperationHistory()), resourceSet);
	}

	/**
	 * Creates a domain over a new resource set.
	 */
	public TransactionalEditingDomainImpl(AdapterFactory adapterFactory) {
		// Each call creates its own resource set, so domains built this way share no resources.
		this(adapterFactory, new ResourceSetImpl());
	}

	/**
	 * The domain that owns the given resource set, or null.
	 */
	public static TransactionalEditingDomainImpl getDomainFor(Notifier resourceSet) {
		if (resourceSet == null) {
			return null;
		}
		// If several domains were created over the same set, the first link found wins.
		for (Object adapter : resourceSet.eAdapters()) {
			if (adapter instanceof ResourceSetDomainLink) {
				return ((ResourceSetDomainLink) adapter).getDomain();
			}
		}
		return null;
	}

	/**
	 * The workspace command stack of this domain.
	 */
	public WorkspaceCommandStackImpl getWorkspaceCommandStack() {
		CommandStack stack = getCommandStack();
		return stack instanceof WorkspaceCommandStackImpl ? (WorkspaceCommandStackImpl) stack : null;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	/**
	 * Runs the runnable; changes made by the runnable are not recorded for undo.
	 */
	public Object runExclusive(Runnable runnable) {
		runnable.run();
		return null;
	}

	/**
	 * Detaches this domain from its resource set and releases its command stack.
	 */
	public void dispose() {
		// A second call does nothing, so the stack is disposed at most once.
		if (disposed) {
			return;
		}
		disposed = true;
		// Iterates over a copy because links are removed during the loop. Only this domain's links
		// go, so another domain on the same set stays findable.
		for (Object adapter : resourceSet.eAdapters().toArray()) {
			if (adapter instanceof ResourceSetDomainLink && ((ResourceSetDomainLink) adapter).getDomain() == this) {
				resourceSet.eAdapters().remove(adapter);
			}
		}
		WorkspaceCommandStackImpl stack = getWorkspaceCommandStack();
		if (stack != null) {
			stack.dispose();
		}
	}

	public boolean isDisposed() {
		return disposed;
	}
}
