/*
 * Runs a caller's task under another contributor's identity. The four public entry points take
 * either a contributor handle, whose record is looked up by identity, or a contributor record
 * handle, whose first identity becomes the contributor handle. All four then call
 * pushImpersonation, run the task, and restore the saved context in a finally block.
 * pushImpersonation requires the JazzAdmins role, fetches the full record, checks that the
 * contributor belongs to it and is not archived, and pushes the impersonation onto
 * TeamServiceContext. Failures while resolving or pushing surface as TeamRepositoryException,
 * while anything thrown by the task is wrapped in ExecutionException.
 */
package com.ibm.team.repository.service.internal.permission;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LoginFailureException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class ImpersonationService extends AbstractService implements IImpersonationService {
	
	/**
	 * Message key looked up through Messages.getServerString when an archived contributor is
	 * refused.
	 */
	private final static String NLS_CANNOT_IMPERSONATE_ARCHIVED_USER = "ImpersonationService.CannotImpersonateArchivedUser"; //$NON-NLS-1$
	
	/**
	 * Resolves a contributor id to its record handle through IContributorService; the result goes
	 * straight to pushImpersonation, which throws LoginFailureException if it is null.
	 */
	private IContributorRecordHandle getContributorRecordForIdentity(UUID identity) throws TeamRepositoryException {
		
        IContributorService contributorService = getService(IContributorService.class);

        IContributorIdentity contribIdentity = IContributorIdentity.FACTORY.create(identity);
		return contributorService.fetchContributorRecordByIdentity(contribIdentity);		
	}

	/**
	 * Maps a record handle to a contributor handle. A missing record, or one with no identities,
	 * becomes a LoginFailureException, and when the record has several identities only the first
	 * is used.
	 */
	private IContributorHandle getContributorForRecord(IContributorRecordHandle recordHandle) throws TeamRepositoryException {
		IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
		
		ContributorRecord record;
		try {
			record = (ContributorRecord)repositoryItemService.fetchItem(recordHandle, IRepositoryItemService.COMPLETE); 
        } catch (ItemNotFoundException ex)
		{
			throw new LoginFailureException(ex);
		}
		List identities = record.getIdentities();
		if (identities.isEmpty())
			throw new LoginFailureException();
		
		return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(((IContributorIdentity)identities.get(0)).getId(), null);
	}
    
    /* (non-Javadoc)
	 * @see com.ibm.team.repository.service.IImpersonationService#runAs(com.ibm.team.repository.common.IContributorHandle, com.ibm.team.repository.service.IImpersonationService.ImpersonationRunnable)
	 */
    public void runAs(IContributorHandle runAsUser, ImpersonationRunnable task)
        throws TeamRepositoryException, ExecutionException {
    	
    	// Resolution and the push happen before the try, so their exceptions propagate unwrapped
    	// and no pop is attempted for a push that never happened.
    	IContributorRecordHandle recordHandle = getContributorRecordForIdentity(runAsUser.getItemId());
        TeamServiceContext  savedContext = pushImpersonation(runAsUser, recordHandle);
        try {
            task.run();
        } catch (Throwable cause) {
            // Catching Throwable means even a TeamRepositoryException or Error from the task
            // reaches the caller wrapped in ExecutionException, after the finally block has popped
            // the context.
            throw new ExecutionException(cause);
        } finally {
            // Restores the context saved by the push; without it the impersonation would stay in
            // effect for later work on this context.
            TeamServiceContext.popImpersonation(savedContext);
        }
    }

    /* (non-Javadoc)
	 * @see com.ibm.team.repository.service.IImpersonationService#runAsContributorRecord(com.ibm.team.repository.common.IContributorRecordHandle, com.ibm.team.repository.service.IImpersonationService.ImpersonationRunnable)
	 */
    public void runAsContributorRecord(IContributorRecordHandle runAsUser, ImpersonationRunnable task)
        throws TeamRepositoryException, ExecutionException {
    	
 		// Same flow as runAs, but the contributor handle is built from the record's first
 		// identity, so the membership check in pushImpersonation is satisfied by construction.
 		IContributorHandle contributorHandle = getContributorForRecord(runAsUser);  
 		TeamServiceContext  savedContext = pushImpersonation(contributorHandle, runAsUser);
 		try {
 			task.run();
 		} catch (Throwable cause) {
 	 		throw new ExecutionException(cause);
       } finally {
 			TeamServiceContext.popImpersonation(savedContext);
 		}
     }

    /* (non-Javadoc)
	 * @see com.ibm.team.repository.service.IImpersonationService#callAs(com.ibm.team.repository.common.IContributorHandle, java.util.concurrent.Callable)
	 */
    public <T> T callAs(IContributorHandle runAsUser, Callable<T> task)
        throws TeamRepositoryException, ExecutionException {
    	
    	IContributorRecordHandle recordHandle = getContributorRecordForIdentity(runAsUser.getItemId());
        TeamServiceContext  savedContext = pushImpersonation(runAsUser, recordHandle);
        try {
            // The task's return value reaches the caller only after the finally block has popped
            // the impersonation.
            return task.call();
        } catch (Throwable cause) {
            throw new ExecutionException(cause);
        } finally {
            TeamServiceContext.popImpersonation(savedContext);
        }
    }

    /* (non-Javadoc)
	 * @see com.ibm.team.repository.service.IImpersonationService#callAsContributorRecord(com.ibm.team.repository.common.IContributorRecordHandle, java.util.concurrent.Callable)
	 */
    public <T> T callAsContributorRecord(IContributorRecordHandle runAsUser, Callable<T> task)
        throws TeamRepositoryException, ExecutionException {
    	
 		IContributorHandle contributorHandle = getContributorForRecord(runAsUser);
 		TeamServiceContext  savedContext = pushImpersonation(contributorHandle, runAsUser);
 		try {
 			return task.call();
 		} catch (Throwable cause) {
 			throw new ExecutionException(cause);
       } finally {
 			TeamServiceContext.popImpersonation(savedContext);
 		}
     }

	/**
	 * Validates and installs an impersonation, returning the context the caller must restore. The
	 * admin role check runs first, so a caller without JazzAdmins gets a permission failure even
	 * when the record handle is null or unknown.
	 */
	private TeamServiceContext pushImpersonation(IContributorHandle handle, IContributorRecordHandle recordHandle) throws TeamRepositoryException {	
		IPermissionService permissionService = getService(IPermissionService.class);
        // assert that the current user is a Jazz admin
        permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
        
        // find the user we want to impersonate
        if (recordHandle == null) {
            // A null record handle is treated as a login failure rather than as a lookup error.
            throw new LoginFailureException();
        }
        IRepositoryItemService itemServer = getService(IRepositoryItemService.class);

        ContributorRecord user = null;
        try {
            user = (ContributorRecord)itemServer.fetchItem(recordHandle, IRepositoryItemService.COMPLETE); 
        } catch (ItemNotFoundException ex)
		{
			throw new LoginFailureException(ex);
		}
        
        UUID contributorId = handle.getItemId();
        // Copies every identity id of the record into an array while checking membership. With
        // identities [A, B] and a handle whose id is B, the array becomes [A, B] and found is
        // true; a handle with id C leads to the exception below.
        UUID[] identities = new UUID[user.getIdentities().size()];
        int i = 0;
        boolean found = false;
        for (Iterator iter = user.getIdentities().iterator(); iter.hasNext(); i++) {
            IContributorIdentity id = (IContributorIdentity) iter.next();
            identities[i] = id.getId();
            if (identities[i].equals(contributorId)) {
                found = true;
            }
        }
        
         if (!found) {
        	throw new LoginFailureException("Identity must be part of contributor record", null);
         }
        
         List userIds = user.getUserIds();
         // Uses the first user id, or an empty string when the record has none; the empty string
         // makes the archived message fall back to the record's name.
         String userId = (userIds.isEmpty() ? "" : ((IContributorUserId)userIds.get(0)).getUserId()); //$NON-NLS-1$
       
         // We cannot impersonate the user if he was archived
         if (user.isArchived()) {
        	String cannotImpersonateArchivedUserInfo = Messages.getServerString(NLS_CANNOT_IMPERSONATE_ARCHIVED_USER);
            String formatedMessage = NLS.bind(cannotImpersonateArchivedUserInfo, userId.length() == 0 ? user.getName() : userId);
            throw new LoginFailureException(formatedMessage, null);
        }
         
        // Installs the user id, the impersonated contributor id, the record id and all of the
        // record's identities; the returned context must be handed to popImpersonation.
        return TeamServiceContext.pushImpersonation(userId,
                contributorId, user.getItemId(), identities);
	}
	

}
