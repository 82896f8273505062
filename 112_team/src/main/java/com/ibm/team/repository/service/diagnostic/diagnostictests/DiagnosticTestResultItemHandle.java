package com.ibm.team.repository.service.diagnostic.diagnostictests;

import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResultHandle;

/**
 * A representation of the model object '<em><b>DiagnosticTestResultItemHandle</b></em>'.
 * @generated
 */
public interface DiagnosticTestResultItemHandle extends SimpleItemHandle, IDiagnosticTestResultHandle {
} // DiagnosticTestResultItemHandle
