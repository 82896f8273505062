package com.ibm.team.repository.service.internal.dataaccess;

import org.eclipse.emf.common.notify.impl.AdapterImpl;

/**
 * Records on a fetched auditable state whether it was the item's current state when it was read
 * (1) or not (0).
 */
public class AuditableStateAdapter extends AdapterImpl {

	public static final int NOT_CURRENT = 0;
	public static final int CURRENT = 1;

	/**
	 * A new adapter reads as not current until setState is called.
	 */
	private int state = NOT_CURRENT;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isCurrent() {
		return state == CURRENT;
	}

	@Override
	public boolean isAdapterForType(Object type) {
		// adapt finds an already attached adapter through this check, so a state keeps one
		// adapter, not one per call.
		return type == AuditableStateAdapter.class;
	}
}
