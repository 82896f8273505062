package com.ibm.rdm.integration.ui;

import com.ibm.rdm.ui.integration.IRequirementIntegration;
import com.ibm.rdm.ui.integration.IntegrationTypes;

import org.eclipse.core.runtime.IAdapterFactory;

/**
 * Adapts the RequisitePro integration type to the ReqPro integration; every other object gives
 * null.
 */
public class ReqProIntegrationAdapterFactory implements IAdapterFactory {
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		// Matches by identity: only the RequisitePro constant itself adapts, and only to
		// IRequirementIntegration; it always returns the one shared instance.
		if (adaptableObject == IntegrationTypes.RequisitePro && adapterType == IRequirementIntegration.class) {
			return ReqProIntegration.getInstance();
		}
		return null;
	}

	/**
	 * Lists the only adapter type that getAdapter can return.
	 */
	public Class[] getAdapterList() {
		return new Class[] { IRequirementIntegration.class };
	}
}
