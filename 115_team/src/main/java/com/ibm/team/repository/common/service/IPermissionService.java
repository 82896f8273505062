package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.PermissionDeniedException;
/**
 * The assert methods report a missing role by throwing PermissionDeniedException; they return
 * nothing.
 */
public interface IPermissionService {

    /**
     * The groups (J2EE roles) of the repository's users; a user of the server is in at least one of
     * them.
     */
    String[] ALL_GROUPS = { "JazzAdmins", "JazzDWAdmins", "JazzProjectAdmins", "JazzUsers", "JazzGuests" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

    void assertPermission(String roleName) throws PermissionDeniedException;

    void assertPermissionWithMessage(String roleName, String operationDescription) throws PermissionDeniedException;
}
