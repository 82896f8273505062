package com.ibm.rdm.ba.infra.ui.transaction.workspace;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.commands.operations.ICompositeOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * The undo context of one resource: it matches the contexts of the same resource, and operations
 * that changed the resource get it.
 */
public class ResourceUndoContext implements IUndoContext {

	/** Operations that know the resources they changed. */
	public interface IAffectedResourcesProvider {
		Set<Resource> getAffectedResources();
	}

	private final TransactionalEditingDomainImpl domain;

	/**
	 * May be null; the label is then empty, and such a context matches only contexts whose
	 * resource is also null.
	 */
	private Resource resource;

	public ResourceUndoContext(TransactionalEditingDomainImpl domain, Resource resource) {
		this.domain = domain;
		this.resource = resource;
	}

	public Resource getResource() {
		return resource;
	}

	public TransactionalEditingDomainImpl getEditingDomain() {
		return domain;
	}

	public String getLabel() {
		return resource == null ? "" : resource.getURI().lastSegment(); //$NON-NLS-1$
	}

	/**
	 * Matching compares only the resource, by identity, so contexts of the same resource in
	 * different domains match each other. Equals also requires the same domain.
	 */
	public boolean matches(IUndoContext context) {
		return this == context || (context instanceof ResourceUndoContext
				&& ((ResourceUndoContext) context).resource == resource);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ResourceUndoContext && ((ResourceUndoContext) obj).resource == resource
				&& ((ResourceUndoContext) obj).domain == domain;
	}

	@Override
	public int hashCode() {
		// Hashing on the resource alone stays consistent with equals, because contexts that are
		// equal share the same resource.
		return resource == null ? 0 : resource.hashCode();
	}

	/**
	 * The resources changed by the operation: those recorded by EMF operations, including the
	 * children of composite and proxy operations. Other operations change no known resource.
	 */
	public static Set<Resource> getAffectedResources(IUndoableOperation operation) {
		Set<Resource> result = new LinkedHashSet<Resource>();
		collect(operation, result);
		// An empty result is returned as the shared immutable empty set, so callers must not add
		// to it.
		return result.isEmpty() ? Collections.<Resource>emptySet() : result;
	}

	private static void collect(IUndoableOperation operation, Set<Resource> result) {
		// The order of these checks matters. An EMF operation or a provider reports its own
		// resources, and any children it has are never visited.
		if (operation instanceof AbstractEMFOperation) {
			result.addAll(((AbstractEMFOperation) operation).getAffectedResources());
		} else if (operation instanceof IAffectedResourcesProvider) {
			result.addAll(((IAffectedResourcesProvider) operation).getAffectedResources());
		} else if (operation instanceof ICompositeOperation && operation instanceof Iterable) {
			for (Object child : (Iterable<?>) operation) {
				if (child instanceof IUndoableOperation) {
					collect((IUndoableOperation) child, result);
				}
			}
		}
	}
}
