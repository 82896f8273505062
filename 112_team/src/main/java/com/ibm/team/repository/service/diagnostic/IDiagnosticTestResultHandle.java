/*
 * Handle type of a diagnostic test result, adding no members to ISimpleItemHandle.
 */
package com.ibm.team.repository.service.diagnostic;

import com.ibm.team.repository.common.ISimpleItemHandle;

public interface IDiagnosticTestResultHandle extends ISimpleItemHandle {
}
