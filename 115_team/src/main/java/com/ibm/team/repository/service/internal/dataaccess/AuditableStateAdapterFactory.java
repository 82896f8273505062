package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.util.NLS;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;

/**
 * Gives each auditable state its {@link AuditableStateAdapter} (made on first use).
 */
public class AuditableStateAdapterFactory extends AdapterFactoryImpl {

	/**
	 * One shared factory. It keeps no per-item state, only creates adapters.
	 */
	public static final AuditableStateAdapterFactory INSTANCE = new AuditableStateAdapterFactory();

	@Override
	public boolean isFactoryForType(Object type) {
		return type == AuditableStateAdapter.class;
	}

	@Override
	protected Adapter createAdapter(Notifier target) {
		return new AuditableStateAdapter();
	}

	/**
	 * Records on the auditable state whether it is the current state (1) or not (0). The flag can
	 * only be recorded through the adapter; if none can be made, the read fails rather than
	 * returning a state without it.
	 */
	public static void addAuditableStateAdapter(Auditable item, int currentFlag) throws InternalRepositoryException {
		EObject eObject = (EObject) item.getAdapter(EObject.class);
		// adapt returns the adapter already on the object, or makes and attaches one. Repeated
		// calls therefore reuse a single adapter.
		AuditableStateAdapter auditableStateAdapter = (AuditableStateAdapter) INSTANCE.adapt(eObject, AuditableStateAdapter.class);
		if (auditableStateAdapter == null)
			throw new InternalRepositoryException(NLS.bind(
					com.ibm.team.repository.service.internal.dataaccess.read2.Messages.getServerString("AuditableReader.unableToCreate"), //$NON-NLS-1$
					eObject.eClass().getName()));
		// The last call wins; a later read of the same state overwrites the flag.
		auditableStateAdapter.setState(currentFlag);
	}
}
