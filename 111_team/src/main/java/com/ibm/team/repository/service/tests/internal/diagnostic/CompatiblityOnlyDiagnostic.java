package com.ibm.team.repository.service.tests.internal.diagnostic;

import com.ibm.team.repository.service.diagnostic.AbstractDiagnostic;

/** Test diagnostic that is only compatible with the dummy inactive service. */
public class CompatiblityOnlyDiagnostic extends AbstractDiagnostic {

	public static final String ID = "com.ibm.team.repository.service.tests.compatiblityDiagnostic";

	/**
	 * Defines no executeTest; it exists so the registry can show or hide it depending on whether
	 * the dummy inactive service is active.
	 */
	@Override
	public String getId() {
		return ID;
	}
}
