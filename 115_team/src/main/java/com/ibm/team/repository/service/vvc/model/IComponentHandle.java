/*
 * Marker type for references to component items; adds no members.
 */
package com.ibm.team.repository.service.vvc.model;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IComponentHandle extends IAuditableHandle {
}
