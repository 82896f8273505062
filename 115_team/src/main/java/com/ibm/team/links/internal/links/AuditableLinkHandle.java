package com.ibm.team.links.internal.links;

import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.repository.common.model.AuditableHandle;

/**
 * A representation of the model object '<em><b>AuditableLinkHandle</b></em>'.
 * @generated
 */
public interface AuditableLinkHandle extends AuditableHandle, ILinkHandle {
} // AuditableLinkHandle
