package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAccessGroupScope;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.dto.IPrivateScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IPublicScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.dto.CustomVisibility;
import com.ibm.team.scm.common.internal.dto.ProcessAreaScope;
import com.ibm.team.scm.common.internal.dto.PublicScope;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.common.internal.util.ReadScopeUtils;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.service.internal.process.StreamFlowChange;
import com.ibm.team.scm.service.internal.process.StreamPropertyChange;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import org.eclipse.osgi.util.NLS;

public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

    @Override
    public IWorkspace setWorkspaceProperty(final IWorkspaceHandle workspace, final String propertyName, final String propertyValue, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		/* Simple argument checking */
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException ());
		}
		
		if (propertyName == null) {
			throw new TeamRepositoryException(new IllegalArgumentException ());
		}
		
		// Rejects names with leading or trailing whitespace. Because trim() would shorten them, a
		// name such as " a" fails here, before the length checks.
		if (propertyName.trim ().length() != propertyName.length ()) {
			throw new TeamRepositoryException (new IllegalArgumentException (NLS.bind(Messages.getString("ScmService.30"), propertyName))); //$NON-NLS-1$
		}
		
		// The limit of 128 counts UTF-16 chars, so a name of exactly 128 passes.
		if (propertyName.length () > 128) {
			throw new TeamRepositoryException (new IllegalArgumentException (NLS.bind(Messages.getString("ScmService.31"), propertyName))); //$NON-NLS-1$
		}
		
		// This empty-name check can only be reached by "", because any whitespace-only name
		// already failed the trim check.
		if (propertyName.length () == 0) {
			throw new TeamRepositoryException (new IllegalArgumentException (NLS.bind(Messages.getString("ScmService.32"), propertyValue))); //$NON-NLS-1$
		}
		
		// Names beginning with "scm" are reserved and rejected. The match is case-sensitive, so
		// "SCM" passes.
		if (propertyName.startsWith("scm")) { //$NON-NLS-1$
			throw new TeamRepositoryException (new IllegalArgumentException (NLS.bind(Messages.getString("ScmService.33"), propertyName))); //$NON-NLS-1$
		}
		
		// Validation happens before the transaction, so invalid names never open a write
		// transaction.
		IWorkspace result = (IWorkspace)runInTransaction (/*readOnly*/false, new IScmRunnable () {
			@Override
			public Object run (IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.setWorkspaceProperty (workspace, propertyName, propertyValue, syncTimes, monitorHandle);
			}			
		}, repoMonitor);

		 return result;
    }  
    
    @Override
    public IWorkspace removeWorkspaceProperty(final IWorkspaceHandle workspace, final String propertyName, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		/* Simple argument checking */
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException ());
		}
		
		if (propertyName == null) {
			throw new TeamRepositoryException(new IllegalArgumentException ());
		}
		
		// These are the same name rules as setWorkspaceProperty, so a property that cannot be set
		// also cannot be removed.
		if (propertyName.trim ().length() != propertyName.length ()) {
			throw new TeamRepositoryException (new IllegalArgumentException (NLS.bind(Messages.getString("ScmService.30"), propertyName))); //$NON-NLS-1$
		}
		
		if (propertyName.length () > 128) {
			throw new TeamRepositoryException (new IllegalArgumentException (NLS.bind(Messages.getString("ScmService.31"), propertyName))); //$NON-NLS-1$
		}
		
		if (propertyName.length () == 0) {
			throw new TeamRepositoryException (new IllegalArgumentException (Messages.getString("ScmService.removeWorkspaceProperty.property.required"))); //$NON-NLS-1$
		}
		
		if (propertyName.startsWith("scm")) { //$NON-NLS-1$
			throw new TeamRepositoryException (new IllegalArgumentException (NLS.bind(Messages.getString("ScmService.33"), propertyName))); //$NON-NLS-1$
		}
		
		IWorkspace result = (IWorkspace)runInTransaction (/*readOnly*/false, new IScmRunnable () {
			@Override
			public Object run (IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.removeWorkspaceProperty (workspace, propertyName, syncTimes, monitorHandle);
			}			
		}, repoMonitor);

		 return result;
    }    
    
    public IWorkspace setWorkspaceVisibility(IWorkspaceHandle workspace, CustomVisibility visibility, IAuditableHandle optionalContext, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspace == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        IReadScope scope = convertVisibilityToReadScope(visibility, optionalContext);
        // NOOP_OWNER keeps the current owner, so only the read scope can change. It still goes
        // through the full owner and scope validation.
        return setWorkspaceOwnerAndVisibility(workspace, NOOP_OWNER, scope, syncTimes, monitor);
    }

    @Override
    public IWorkspace setWorkspaceCustomAttributes (final IWorkspaceHandle stream, final IGenericAttributes attributesToAdd, final String[] attributesToRemove,
    		final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException{
		if (stream == null) {
			throw new TeamRepositoryException(new IllegalArgumentException ("'workspace' cannot be null.")); //$NON-NLS-1$
		}
		
		// Either list may be null, but not both; an empty array still counts as non-null.
		if (attributesToAdd == null && attributesToRemove == null) {
			throw new TeamRepositoryException(new IllegalArgumentException ("'attributesToAdd' and 'attributesToRemove' cannot both be null.")); //$NON-NLS-1$
		}
		
		checkSyncTimes (syncTimes);
				
		IWorkspace result = (IWorkspace)runInTransaction (/*readOnly*/false, new IScmRunnable () {
			@Override
			public IWorkspace run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.setWorkspaceCustomAttributes(stream, attributesToAdd, attributesToRemove, syncTimes, monitorHandle);
			}
		},monitor);
		
		return result;
    }

    @Override
    public IWorkspace setWorkspaceOwnerAndVisibility(final IWorkspaceHandle streamHandle, final IAuditableHandle newOwner, final IReadScope newScope, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle mon)
            throws TeamRepositoryException {
        if (streamHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("Stream may not be null")); //$NON-NLS-1$
        }
        
        checkSyncTimes (syncTimes);
        
		final Workspace stream = (Workspace)getRepositoryItemServiceForScm ().fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
        // Both sentinels together mean the caller asked for nothing, so the fetched item is
        // returned unchanged, without checking sync times against it or checking permissions.
        if (newOwner == NOOP_OWNER && newScope == DEFAULT_VISIBILITY) {
            // Really a noop
            return stream;
        }
		
        final IAuditableHandle finalNewOwner;
        final IReadScope finalNewScope;

        // A NOOP_OWNER with an explicit scope keeps the stored owner; the scope is still validated
        // against that owner further down.
        if (newOwner == NOOP_OWNER) {
        	// Use existing owner
        	finalNewOwner = stream.getOwner ();
        	finalNewScope = newScope;
            
        } else if (newScope == DEFAULT_VISIBILITY) {
            finalNewOwner = newOwner;

            // Choose a default scope
            if (newOwner instanceof IProjectAreaHandle) {
                // The only possible scope is the project area scope
                finalNewScope = IReadScope.FACTORY.createProcessAreaScope();
            } else if (newOwner instanceof ITeamAreaHandle) {
                // If the current owner is a team area, keep the current scope, else default to team area private
                if (stream.getOwner () instanceof ITeamAreaHandle) {
                    finalNewScope = stream.getReadScope();
                } else {
                    finalNewScope = IReadScope.FACTORY.createTeamAreaPrivateScope();
                }
                
            } else if (newOwner instanceof IContributorHandle) {
                // If the current owner is a contributor, keep the current scope, else default to private
                if (stream.getOwner () instanceof IContributorHandle) {
                    finalNewScope = stream.getReadScope();
                } else {
                    finalNewScope = IReadScope.FACTORY.createPrivateScope();
                }
            
            } else {
                // Unknown owner type, neither contributor nor team nor process area
                throw new TeamRepositoryException (new IllegalArgumentException("Don't know how to find default visibility for " + newOwner.getClass().getName())); //$NON-NLS-1$
            }

        } else {
            finalNewOwner = newOwner;
            finalNewScope = newScope;
            
        }        
        
		return internalSetWorkspaceOwnerAndVisibility (stream, finalNewOwner, finalNewScope, syncTimes, mon);
    }
    
    /**
     * Runs validation, permission checks and auditing outside any transaction; only the final save
     * inside runInTransaction writes. Every rejection below throws before anything is persisted.
     */
    private IWorkspace internalSetWorkspaceOwnerAndVisibility(final IWorkspace stream, final IAuditableHandle newOwner, final IReadScope newScope, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle mon)
            throws TeamRepositoryException {
    	// Validate the owner and scope combination, check permissions, then save the change.
        
    	if (stream.isStream ()) {
    		// Only stream - restriciton
    		if (! (newOwner instanceof IProcessAreaHandle)) {    		
    			throw new TeamRepositoryException (new IllegalArgumentException ("Stream may only have process area owners, not: " + newScope.getClass().getName())); //$NON-NLS-1$
    		}
    	} else {
    		if (!(newOwner instanceof IContributorHandle)) {
    			throw new TeamRepositoryException (new IllegalArgumentException ("Workspace may only have contributor owners, not: " + newScope.getClass().getName())); //$NON-NLS-1$    			
    		}
    	}
    	
        // Check the scope rules
        if (newOwner instanceof IProjectAreaHandle) {
            // Process area and team private scopes are bound to the new owner by mutating the
            // passed-in scope object, which is the one later saved.
            if (newScope instanceof IProcessAreaScope) {
                ((ProcessAreaScope)newScope).setProcessArea(newOwner);                
            } else if (newScope instanceof AccessGroupScope) {
                // nothing to do
            } else {
                throw new TeamRepositoryException (new IllegalArgumentException ("Invalid scope for Project Area owner: " + newScope.getClass().getName())); //$NON-NLS-1$
            }
            
        } else if (newOwner instanceof ITeamAreaHandle) {
            if (newScope instanceof IProcessAreaScope) {
                ((ProcessAreaScope)newScope).setProcessArea(newOwner);
            } else if (newScope instanceof ITeamAreaPrivateScope) {
                ((TeamAreaPrivateScope)newScope).setTeamArea(newOwner);
            } else if (newScope instanceof AccessGroupScope) {
                // nothing to do
            } else {
                throw new TeamRepositoryException (new IllegalArgumentException ("Invalid scope for Team Area owner: " + newScope.getClass().getName())); //$NON-NLS-1$
            }
            
        } else if (newOwner instanceof IContributorHandle) {
            if (newScope instanceof IPublicScope) {
                ((PublicScope)newScope).setOwner(newOwner);
            } else if (newScope instanceof IPrivateScope) {
            	// nothing to do
            } else if (newScope instanceof AccessGroupScope) {
            	// nothing to do
            } else if (newScope instanceof IContributorDeferringScope) {
            	// A contributor-deferring scope is accepted for a contributor owner only when its
            	// target is a project area; the later step also checks that the target exists.
            	IAuditableHandle scope = ((IContributorDeferringScope)newScope).getScope ();
            	if (scope instanceof IProjectAreaHandle) {
            		// nothing to do
            	} else {
                    throw new TeamRepositoryException (new IllegalArgumentException ("Invalid scope target for IContributorDeferringScope: " + newScope.getClass().getName()));             		
            	}
            } else {
                throw new TeamRepositoryException (new IllegalArgumentException ("Invalid scope for Contributor owner: " + newScope.getClass().getName()));                
            }
            
        } else {
            throw new TeamRepositoryException (new IllegalArgumentException ("Owner must be a project area or team area, not a: " + newOwner.getClass().getName())); //$NON-NLS-1$
        }
        
    	// Additional rules for when the scope refers to another object
    	if (newScope instanceof IContributorDeferringScope) {
    		IAuditableHandle scope = ((IContributorDeferringScope)newScope).getScope ();
    		// A missing target surfaces as an IllegalArgumentException wrapped in
    		// TeamRepositoryException, not as ItemNotFoundException, so it matches the other
    		// invalid-argument errors.
    		try {
				getRepositoryItemServiceForScm ().fetchItem(scope, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
                throw new TeamRepositoryException (new IllegalArgumentException ("Invalid scope target for IContributorDeferringScope", e)); //$NON-NLS-1$           			
			}
    	} else if (newScope instanceof IAccessGroupScope) {
    		IAccessGroupService accessGroupService = (IAccessGroupService)getService (IAccessGroupService.class);
    		// The access group is looked up by context id; a null result rejects the scope before
    		// any permission check.
    		if (accessGroupService.getAccessGroupForGroupContextId (((IAccessGroupScope)newScope).getAccessGroupId()) == null) {
                throw new TeamRepositoryException (new IllegalArgumentException ("Access group not found for IAccessGroupScope")); //$NON-NLS-1$
    		}
    	}
    	
        // Check if we've actually changed anything before checking access and/or performing an updating save.
        final IAuditableHandle currentOwner = (IAuditableHandle)getRepositoryItemServiceForScm ().fetchItem(stream.getOwner(), IRepositoryItemService.COMPLETE);
        // An unchanged owner and an equal read scope return early, before the permission check and
        // the save. A caller lacking modify rights therefore gets success on a no-op request.
        if (newOwner.sameItemId (currentOwner)) {
            // Owner is the same
            if (ReadScopeUtils.equals (stream.getReadScope(), newScope)) {
                // Read scope is the same
                // No change - we can safely ignore test and set request as the client already knows the current state so doesn't need a synched timestamp  
                return stream;
            }
        }

		// For auditing purposes, pass in the old and new values (before the change was committed)
		ModifyStreamOperationData opData = null;
		// Audit data is built only for streams. For workspaces opData stays null and no owner or
		// visibility changes are recorded.
		if (stream.isStream ()) {
			opData = new ModifyStreamOperationData (stream, 4);
			// The owner and visibility changes are recorded independently, so a request that
			// changes only one of them produces a single audit entry.
			if (! newOwner.sameItemId(currentOwner)) {
				StreamPropertyChange ownerChange = new StreamPropertyChange("com.team.ibm.scm.owner", currentOwner, newOwner); //$NON-NLS-1$
				opData.addChange (ownerChange);
			}
			if (! ReadScopeUtils.equals (stream.getReadScope (), newScope)) {
				StreamPropertyChange readScopeChange = new StreamPropertyChange("com.team.ibm.scm.visibility", stream.getReadScope(), newScope); //$NON-NLS-1$
				opData.addChange (readScopeChange);
			}
		}
		
        // Do we have modify stream permission in the project area?
		ProcessOverride processOverride;
		IProcessArea newProjectArea;
		String[] targetAllPermissions;
		String[] sourceAllPermissions;
        if (newOwner instanceof IProcessAreaHandle) {
            // Check process area permission, *both* in the new owner and the old owner - changing owner
            newProjectArea = (IProcessArea)getRepositoryItemServiceForScm ().fetchItem(newOwner, IRepositoryItemService.COMPLETE);
            // The new owner's id is compared with the current owner's id. When they match, only
            // the stream's owner attribute permission is required in the current area; no create
            // or delete permission is needed.
            if (currentOwner.sameItemId (newProjectArea)) {
                // Same owner, only changing the visibility
            	newProjectArea = null;
                targetAllPermissions = new String[0];
                sourceAllPermissions = new String[] { ProcessUtils.computeStreamAttributeActionPaths(IWorkspace.OWNER_PROPERTY)[0] };
            } else {
                // Moving from one project area to another, check delete from old, and add to new
                assertAllPermissions(newProjectArea, null, "com.ibm.team.scm.server.modifyStream", new String[]{ "modify/stream/create" }, new String[0], opData, null); //$NON-NLS-1$ //$NON-NLS-2$
                // newProjectArea is cleared after the destination check, so the later
                // assertAllPermissions call checks only the source side, with an empty target
                // list.
                newProjectArea = null;
                targetAllPermissions = new String[0];
                sourceAllPermissions = new String[] { ProcessUtils.computeStreamAttributeActionPaths(IWorkspace.OWNER_PROPERTY)[0], "modify/stream/delete" }; //$NON-NLS-1$
            }
            processOverride = null;
            
        } else {
            newProjectArea = null;
            // Not changing project area
            sourceAllPermissions = ProcessUtils.computeStreamAttributeActionPaths(IWorkspace.OWNER_PROPERTY);
            targetAllPermissions = new String[0];
            processOverride = new WorkspaceOwnershipProcessOverride (this, stream, getAuthenticatedContributor ());            
        }
        
        assertAllPermissions (stream, newProjectArea, "com.ibm.team.scm.server.modifyStream", sourceAllPermissions, targetAllPermissions, opData, processOverride); //$NON-NLS-1$
		        
		IWorkspace result = (IWorkspace)runInTransaction (/*readOnly*/false, new IScmRunnable () {
			@Override
			public Object run (IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				// The request is delegated with the already resolved owner and scope, never with
				// the sentinel values. The result is wrapped so the returned item reflects the
				// state after the save.
				return new ItemCurrentAfterSave (internal.setWorkspaceOwnerAndVisibility (stream, newOwner, newScope, syncTimes, monitorHandle));
			}			
		}, mon);

		 return result;
    }

    @Override
    public IWorkspace setWorkspaceDescription(IWorkspaceHandle workspace, String desiredDescription, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // The description goes through modifyWorkspace, so null is allowed and the stream audit
        // and attribute permission checks apply.
        return modifyWorkspace (workspace, desiredDescription, IWorkspace.DESCRIPTION_PROPERTY, syncTimes);
    } 
    
    public IWorkspace setWorkspaceOwner(IWorkspaceHandle workspaceHandle, IAuditableHandle desiredOwner, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        } else if (desiredOwner == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // DEFAULT_VISIBILITY lets setWorkspaceOwnerAndVisibility pick a scope suited to the new
        // owner type.
        return setWorkspaceOwnerAndVisibility (workspaceHandle, desiredOwner, DEFAULT_VISIBILITY, syncTimes, monitor);
    }

    /**
     * Modify the named attribute (name, description or flows) of a workspace or stream.
     */
    private IWorkspace modifyWorkspace(final IWorkspaceHandle workspaceHandle, final Object newValue, final String attributeName, final ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        /* Simple argument checking */
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        } else if (newValue == null && !attributeName.equals(IWorkspace.DESCRIPTION_PROPERTY)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        } 
        
        checkSyncTimes (syncTimes);
        
        IWorkspace targetWorkspace = (IWorkspace)getRepositoryItemServiceForScm ().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);

        // For auditing purposes, pass in the old and new values (before the change was committed)
		ModifyStreamOperationData opData = null;
		if (targetWorkspace.isStream ()) {
			// Audit data is recorded for streams only. An attribute other than name, description
			// or flows gets an empty change set here, and the transaction below rejects it.
			opData = new ModifyStreamOperationData (workspaceHandle, 4);
			if (attributeName.equals (IWorkspace.NAME_PROPERTY)) {
				StreamPropertyChange change = new StreamPropertyChange("com.team.ibm.scm.name", targetWorkspace.getName (), newValue); //$NON-NLS-1$
				opData.addChange (change);
			} else if (attributeName.equals (IWorkspace.DESCRIPTION_PROPERTY)) {
				StreamPropertyChange change = new StreamPropertyChange("com.team.ibm.scm.description", targetWorkspace.getDescription (), newValue); //$NON-NLS-1$
				opData.addChange (change);
			} else if (attributeName.equals (Workspace.FLOWS_PROPERTY)) {
				StreamFlowChange change = new StreamFlowChange((ProcessUtils.FlowArgument)newValue);
				opData.addChange (change);
			}
		}
		// The permission check uses the action paths for the specific attribute being changed. It
		// runs before the transaction, so a denied request writes nothing.
		assertAllPermissions (workspaceHandle, ProcessUtils.computeStreamAttributeActionPaths (attributeName), opData);
        
        // Update the workspace...
        IWorkspace result = (IWorkspace)runInTransaction (/*readOnly*/false, new IScmRunnable () {
            @Override
            public Object run (IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                IWorkspace response;
                if (attributeName.equals (IWorkspace.NAME_PROPERTY)) {
                    response = internal.setWorkspaceName (workspaceHandle, (String)newValue, syncTimes, /*monitor*/ null);
                } else if (attributeName.equals (IWorkspace.DESCRIPTION_PROPERTY)) {
                    response = internal.setWorkspaceDescription (workspaceHandle, (String)newValue, syncTimes, null);
                } else if (attributeName.equals (Workspace.FLOWS_PROPERTY)) {
                	// The flow argument is unpacked into the separate flow arrays that
                	// setWorkspaceFlows expects; its cast matches the one used for auditing.
                	ProcessUtils.FlowArgument arg = (ProcessUtils.FlowArgument)newValue;
					response = internal.setWorkspaceFlows (workspaceHandle, arg.acceptFlows, arg.deliverFlows, arg.currentFlows, arg.components, arg.componentCurrentFlows, syncTimes, /*monitor*/ null);
                } else {
                    // Unknown attributes are logged and thrown as InternalRepositoryException from
                    // inside the transaction, so nothing is saved.
                    InternalRepositoryException ire = new InternalRepositoryException("Undefined attribute: " + attributeName); //$NON-NLS-1$
                    ScmService.this.getLog ().error (LogMessageUtil.getIREMessage (), ire);
                    throw ire;
                }
                return new ItemCurrentAfterSave (response);
            }
        }, /*monitor*/ null);
           
        return result;
    }    
        
}
