/*
 * Decides whether the current request may act in a named role, throwing PermissionDeniedException
 * when it may not. JazzGuests is always granted. Any other role is first checked against role
 * membership on the current TeamServiceContext, and on a miss several fallbacks may still grant
 * it. Once granted, JazzAdmins and JazzProjectAdmins also go through a CSRF check, so a caller
 * holding the role can still be refused. shouldEnablePermission only reports the enable.permission
 * configuration flag.
 */
package com.ibm.team.repository.service.internal.permission;

import com.ibm.team.repository.common.CSRFException;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.permission.SecurityHelper;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PermissionService extends AbstractService implements IPermissionService {
	/**
	 * Message keys resolved through Messages.getClientString when building the denial message.
	 */
	private static final String NLS_UNKNOWN_USER = "_NoId.PermissionService.UnknownUser"; //$NON-NLS-1$
	private static final String NLS_USER_IS_NOT_AUTHORIZED_TO_PERFORM_THE_OPERATION = "_NoId.PermissionService.UserIsNotAuthorizedToPerformTheOperation"; //$NON-NLS-1$
	private static final String NLS_USER_IS_NOT_AUTHORIZED_TO_PERFORM_THE_OPERATION_GENERIC = "_NoId.PermissionService.UserIsNotAuthorizedToPerformTheOperationGeneric"; //$NON-NLS-1$
	private static final Logger LOGGER = Logger.getLogger(PermissionService.class);
	static {
		LOGGER.setLevel(Level.INFO);
	}
	
    public boolean shouldEnablePermission()
	{
		// The result is just the value of the enable.permission configuration property.
		boolean enablePermission = getBooleanConfigProperty("enable.permission"); //$NON-NLS-1$
		if (enablePermission) {
			return true;
		}
		return false;
	}
	
	public void assertPermission(String roleName) throws PermissionDeniedException
	{
		assertPermissionWithMessage(roleName, null);
	}
	
	public void assertPermissionWithMessage(String roleName, String operationDescription) throws PermissionDeniedException {
		// JazzGuests returns before any context lookup or CSRF check.
		if (roleName.equals("JazzGuests")) { //$NON-NLS-1$
			// the guest role is granted to every request
			return;
		}
		assertPermissionUsingJ2EERoles(roleName, operationDescription);
	}                                                                                    
	
    /*
     * We check whether the current context impersonates a user (to follow with disjunction checks)
     */                                            
	private boolean isImpersonatingUser()
	{
		TeamServiceContext context = TeamServiceContext.getCurrent();
		return context.isImpersonatingUser();
	}
	
    /*
     * We check whether the user is a system admin (to follow with disjunction checks)
     */
    private boolean isAdmin() {
		// Compares the authenticated record's id with the built-in admin record id; it is
		// consulted only after the context role check has failed.
		IContributorRecordHandle handle = getAuthenticatedContributorRecord();
		return handle.getItemId().equals(ContributorRecord.ADMIN_UUID);
    }
    
    private boolean isAdminRole(String roleName)
    {
		return roleName.equals("JazzAdmins"); //$NON-NLS-1$
    }
    
    private boolean isProjectAdminRole(String roleName)
    {
    	return roleName.equals("JazzProjectAdmins"); //$NON-NLS-1$
    }
    
    private boolean isUserRole(String roleName)
    {
    	return roleName.equals("JazzUsers"); //$NON-NLS-1$
    }
    
    /**
     * Builds the denial text. With no operation description, the generic message gets the user id
     * and role; otherwise it gets the user id, description and role. A null user id is replaced by
     * the localized unknown-user text.
     */
    private String constructPermissionDeniedExceptionMessage(String roleName,
			String operationDescription) {
		String contributorUserId = getLoggedInContributorUserId();
		if (contributorUserId == null) {
			contributorUserId = Messages
					.getClientString(NLS_UNKNOWN_USER);
		}
		if (operationDescription == null) {
			return NLS
					.bind(
							Messages
									.getClientString(NLS_USER_IS_NOT_AUTHORIZED_TO_PERFORM_THE_OPERATION_GENERIC),
							contributorUserId, new Object[] {roleName});
		} 
		return NLS.bind(Messages.getClientString(NLS_USER_IS_NOT_AUTHORIZED_TO_PERFORM_THE_OPERATION),
				contributorUserId, new Object[] { operationDescription, roleName });
	}

	private void assertPermissionUsingJ2EERoles(String roleName, String operationDescription) throws PermissionDeniedException
	{
		ITeamServiceContext context = getContext();
		boolean userInRole = context.isUserInRole(roleName);
		if (!userInRole) {
			// Any one of the checks below grants the role, and all are evaluated. For example, a
			// JazzAdmins member asking for JazzProjectAdmins passes, and a JazzProjectAdmins
			// member asking for JazzUsers passes. A JazzUsers member asking for JazzProjectAdmins
			// is refused unless impersonating or signed in as the admin record.
			boolean allowRoleAssert = false;
			if(isImpersonatingUser())
			{
				allowRoleAssert = true;
			}
			if(isAdmin())
			{
				allowRoleAssert = true;
			}
			// Membership in JazzAdmins covers every role except JazzAdmins itself, which must be
			// held directly or granted by the impersonation or admin-record checks.
			if(!isAdminRole(roleName))
			{
				if(context.isUserInRole("JazzAdmins")) //$NON-NLS-1$
				{
					allowRoleAssert = true;
				}
			}
			if(isUserRole(roleName))
			{
				if(context.isUserInRole("JazzProjectAdmins")) //$NON-NLS-1$
				{
					allowRoleAssert = true;
				}
			}
			if (!allowRoleAssert) {
				String message = constructPermissionDeniedExceptionMessage(roleName, operationDescription);
				throw new PermissionDeniedException(message);
			}
			
		}
		
		// Runs whether the role was held directly or granted by a fallback.
		if (isRoleProtectedFromCSRF(roleName)) {
			preventCSRF();
		}
		
	}
	
	private boolean isRoleProtectedFromCSRF(String roleName)
	{
		if (isAdminRole(roleName) || isProjectAdminRole(roleName)) {
			return true;
		}
		return false;
	}

	private void preventCSRF() throws PermissionDeniedException {
	
		// SecurityHelper judges whether the request may be forged; the message tells a client to
		// send X-Jazz-CSRF-Prevent carrying the current JSESSIONID value.
		if (SecurityHelper.couldBeCSRFAttack()) {
			throw new CSRFException("The user has the roles required to perform this operation, but the permission has been denied "+ //$NON-NLS-1$
					"because this request might have been forged by a malicous website. "+  //$NON-NLS-1$
					"To prove that this request is not part of a CSRF attack "+ //$NON-NLS-1$
					"add a new HTTP header with the name 'X-Jazz-CSRF-Prevent' and "+//$NON-NLS-1$
					"use the current JSESSIONID value as the value."); //$NON-NLS-1$
		}	
	}
	
	private ITeamServiceContext getContext()
	{
		return TeamServiceContext.getCurrent();
	}
	
	private String getLoggedInContributorUserId() {
		return getContext().getUserid();
	}
   
}
