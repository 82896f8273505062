package com.ibm.team.scm.service.internal;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.scm.common.DeliveryIntroducesConflictsException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.IllegalSuspendException;
import com.ibm.team.scm.common.OutstandingConflictsException;
import com.ibm.team.scm.common.dto.IItemInfoData;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.CustomVisibility;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.history.IVState;
import com.ibm.team.scm.service.internal.operations.CrossComponentMoveOperation;
import com.ibm.team.scm.service.internal.operations.ScmServiceOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.StateUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {
   
    private static final IBaselineHandle[] EMPTY_BASELINES = new IBaselineHandle[0];
    private static final IVState[] EMPTY_VSTATE_ARRAY = new IVState[0];

    private final ScmTransactionContext rtc;

    public static boolean FETCH_CHANGE_SETS_NOT_CHANGES = false;
    
    private static boolean INCLUDE_HIDDEN_COMPONENTS;

    static {
        // Both flags are read once, when the class loads, so changing the system properties later
        // has no effect; only a case-insensitive "true" turns a flag on, and any other value or an
        // absent property leaves it false.
        String prop = "com.ibm.team.scm.fetchChangeSetsNotChanges"; //$NON-NLS-1$
        String defaultValue = "false"; //$NON-NLS-1$
        String value = System.getProperty(prop, defaultValue);
        if ("true".equalsIgnoreCase(value)) //$NON-NLS-1$
            FETCH_CHANGE_SETS_NOT_CHANGES = true;
        else
            FETCH_CHANGE_SETS_NOT_CHANGES = false;

        prop = "com.ibm.team.scm.includeHiddenComponents";
        defaultValue = "false";
        value = System.getProperty(prop, defaultValue);
        if ("true".equalsIgnoreCase(value)) { //$NON-NLS-1$
            INCLUDE_HIDDEN_COMPONENTS = true;
        } else {
            INCLUDE_HIDDEN_COMPONENTS = false;
        }
    }
    
    /**
     * Factories let shared checks raise a specific exception type without knowing it; each one
     * only chooses the exception class built from the detail text.
     */
    private static final IExceptionFactory OUTSTANDING_CONFLICTS_FTY = new IExceptionFactory.AbstractExceptionFactory() {
        public TeamRepositoryException createException(String detail) {
            return new OutstandingConflictsException(detail);
        }
    };

    private static final IExceptionFactory INTRODUCES_CONFLICTS_FTY = new IExceptionFactory.AbstractExceptionFactory() {
        public TeamRepositoryException createException(String detail) {
            return new DeliveryIntroducesConflictsException(detail);
        }
        // Only IItemInfoData is accepted as data for this exception; null fails the instanceof
        // test and is rejected too.
        protected boolean assertData(Object data) {
            if (data instanceof IItemInfoData)
                return true;
            return false;
        }
    };

    private static final IExceptionFactory SUSPEND_ACTIVE_FROM_OTHER_WORKSPACE = new IExceptionFactory.AbstractExceptionFactory() {
        public TeamRepositoryException createException(String detail) {
            return new IllegalSuspendException(detail);
        }
    };

    /**
     * The mediator to use to access the database.
     * 
     * @return The mediator to use for repository access.
     */
    protected IRepositoryDataMediator getTxMediator() {
        return rtc.getMediator();
    }
    
    /**
     *  Construct the internal service object for the given service scope.
     *  
     * @param rtc The transaction service scope to use for this service operation.
    */    
    public ScmServiceInternal(ScmTransactionContext rtc) {
        this.rtc = rtc;
    }
    
    public IComponent createComponent(
            String componentName, 
            IAuditableHandle ownerHandle, 
            ISynchronizationTimes[] clientSyncTimes, 
            IRepositoryProgressMonitorHandle monitorHandle ) 
            throws TeamRepositoryException {
        validateSyncTimes(clientSyncTimes);
        rtc.checkCancelled(monitorHandle);
        
        // The component is registered with the transaction before its name is checked, so a failed
        // check is thrown inside the same transaction as the new item.
        Component c = ScmFactory.eINSTANCE.createComponent();
        rtc.initAndAddNewItem(c);        
    
        // check it is a valid name
        ComponentUtils.checkComponentName( rtc, null, componentName );        
        c.setRealName(componentName);
        
        // initialize the owner object for the new component
        ComponentOwner owner = ScmFactory.eINSTANCE.createComponentOwner();
        rtc.initAndAddNewItem(owner);
        owner.setComponent(c);
        owner.setOwner(ownerHandle);
        // A component owned by a contributor starts private, except for pure 3.0 clients, which
        // are not given a custom context.
        if (ownerHandle instanceof IContributorHandle && !CompatibilityUtil.isPure30Client()) {
            owner.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
        }
        
        // create the root folder
        Folder folder = ScmFactory.eINSTANCE.createFolder();
        folder.initNew();
        folder.setContextId(IContext.APPLICATION_MANAGED);
        c.setRootFolder(folder);
        ContributorHandle contributor = rtc.getLoggedInContributorHandle();
        // The root folder has to be saved first: its handle and state id are needed by the change,
        // the version identifier, the state selection and the configuration below.
        VersionableHandle folderHandle = internalSaveVersionable(rtc, folder, contributor, false);
        
        // Create the changeset to contain the root folder creation operation: 
        ChangeSet changeSet = ScmFactory.eINSTANCE.createChangeSet();
        rtc.initAndAddNewItem(changeSet);
        // The initial change set is created closed; it only records the root folder creation and
        // no further changes go into it.
        changeSet.setActive(false); 
        changeSet.setComponent( c );        
        changeSet.setComment( NLS.bind(Messages.getString("ScmServiceInternal.0"),componentName) ); //$NON-NLS-1$
        changeSet.setOwner(contributor);
        changeSet.setLastUpdatedDate(rtc.getTransactionTime());
        Change change = ScmFactory.eINSTANCE.createChange();
        change.setItem(folderHandle);
        change.setKind(1);
        // The change has only an after state, since the folder had no state before this operation.
        change.setAfter(folderHandle.getStateId());
        changeSet.changes().add(change);
        
        // set the initial version for the folder
        rtc.assignVersionIdentifier(folderHandle.getItemId(), folderHandle.getStateId(),
                                    StateUtils.getNextVersionNumber(rtc, folderHandle.getItemId()));
                
        // create the history graph node for the baseline and change set
        HistoryGraphNode hgn = rtc.createGraphNode(changeSet, null);
        
        // create the configuration for the baseline
        final Configuration config = rtc.createConfiguration(hgn, true);
        final StateSelection ss = ScmFactory.eINSTANCE.createStateSelection();
        ss.setItem(folderHandle);
        ss.setState(folderHandle.getStateId());
        // The initial configuration holds exactly one entry, the root folder at its new state,
        // with nothing deleted or modified.
        rtc.addConfigurationChanges(config, new IFinalizedStateSelections() {
            public Collection<StateSelection> getAdditions() {
                return Collections.singletonList(ss);
            }
            public List<StateSelection> getDeletions() {
                return Collections.EMPTY_LIST;
            }
            public List<StateSelection> getModifications() {
                return Collections.EMPTY_LIST;
            }
        });
        
        // Create baseline referencing history graph node
        Baseline bl = ScmFactory.eINSTANCE.createBaseline();
        rtc.initAndAddNewItem(bl);
        bl.setComponent(c);
        bl.setRealName( Messages.getString("ScmServiceInternal.15") ); //$NON-NLS-1$
        bl.setComment(NLS.bind(Messages.getString("ScmServiceInternal.1"),componentName)); //$NON-NLS-1$
        ChangeHistoryHandle changeHistoryHandle = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        // The baseline is tied to the graph node twice, by item id through the history handle and
        // by hash identifier, so the two must come from the same node.
        changeHistoryHandle.setItemId(hgn.getId());
        bl.setHistory(changeHistoryHandle);
        bl.setHistoryGraphNode(hgn.getHashIdentifier());
        bl.setId(BaselineUtils.computeMaxid(c, rtc));
        bl.setOwner(ownerHandle);
        bl.setCreator(contributor);
        bl.setCreationDate(rtc.getTransactionTime());
        
        // connect the baseline up to the component
        c.setInitialBaseline(bl);
        
        // now validate the new state of all newly created structures:
        ValidationUtils.checkPropertyConstraints(bl);
        ValidationUtils.checkPropertyConstraints(c);
        
        // create the appropriate Change event
        if (ownerHandle instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea) rtc.fetchLatest(ownerHandle);
            // User-supplied names are XML-escaped before binding and the result is cut to the
            // title length limit of a change event.
            String title = ValidationUtils.truncate(
                    IChangeEvent.ITEM_TYPE, 
                    IChangeEvent.TITLE_PROPERTY,
                    NLS.bind(Messages.getString("ScmServiceInternal.16"),
                            new Object[] {
                                    sanitize(rtc.getLoggedInContributor().getName()), 
                                    sanitize(c.getName())}));
            ScmChangeEventUtils.createChangeEvent(rtc, c, "com.ibm.team.scm.eventCategory.newComponent",
                    title, title, processArea, 15724800000L, null, null);
        }
        rtc.checkCancelled(monitorHandle);
          
        return c;
    }
    
    public IComponent renameComponent(IComponentHandle handle, String newName, 
            ISynchronizationTimes[] clientSyncTimes, 
            IRepositoryProgressMonitorHandle monitorHandle) 
            throws TeamRepositoryException
    {
        validateSyncTimes(clientSyncTimes);
        // check that the user has read access by fetching the component
        Component component = (Component)ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(handle);
        String oldName = component.getName();
        Component workingCopy = (Component) rtc.getWorkingCopy(component);
        // An unchanged name is not rechecked, so renaming a component to its current name
        // succeeds.
        if (!oldName.equals(newName)) {
            ComponentUtils.checkComponentName( rtc, handle, newName );        
        }
        workingCopy.setRealName(newName) ;
        ValidationUtils.checkPropertyConstraints(workingCopy); // check the new value for the name
        rtc.checkCancelled( monitorHandle );        
        
        // create the appropriate Change event
        ComponentOwner owner = (ComponentOwner) rtc.fetchLatest((ISimpleItemHandle) ComponentUtils.findOwner(handle, rtc));
        if (owner.getOwner() instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea) rtc.fetchLatest((IAuditableHandle) owner.getOwner());
            String title = ValidationUtils.truncate(
                    IChangeEvent.ITEM_TYPE, 
                    IChangeEvent.TITLE_PROPERTY,
                    NLS.bind(Messages.getString("ScmServiceInternal.17"),
                            new Object[] {
                                    sanitize(rtc.getLoggedInContributor().getName()),
                                    sanitize(oldName), sanitize(newName)}));
            ScmChangeEventUtils.createChangeEvent(rtc, component, 
                    "com.ibm.team.scm.eventCategory.component.name",  title, title, processArea, 
                    15724800000L, null, null);
        }
        
        // The working copy is returned, so the caller sees the new name rather than the stored
        // one.
        return workingCopy;
    }

    private String sanitize(String s) {
        return XMLString.createFromPlainText(s).getXMLText();
    }

    public IComponent setComponentOwner(IComponentHandle handle, IAuditableHandle ownerHandle, 
            ISynchronizationTimes[] clientSyncTimes,
            IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        validateSyncTimes(clientSyncTimes);
        // check that the user has read access by fetching the component
        Component component = (Component)ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(handle);
        // Ownership is held in a separate ComponentOwner record, so the component item itself is
        // not modified here.
        ComponentOwnerHandle ownerH = ComponentUtils.findOwner(handle, rtc);
        ComponentOwner co = (ComponentOwner) rtc.fetchLatest((ISimpleItemHandle) ownerH);
        ComponentOwner workingCopy = (ComponentOwner) rtc.getWorkingCopy(co);
        // The previous owner is captured before being overwritten, as the second event below
        // depends on it.
        IAuditableHandle previousOwner = workingCopy.getOwner();
        workingCopy.setOwner(ownerHandle);
        ValidationUtils.checkPropertyConstraints(workingCopy); // check the new value for the owner
        rtc.checkCancelled( monitorHandle );              
        
        // create the appropriate Change event
        if (ownerHandle instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea) rtc.fetchLatest(ownerHandle);
            IProcessArea oldArea = (previousOwner instanceof IProcessAreaHandle) ? 
                    (IProcessArea) rtc.fetchLatest(previousOwner) : null;
            String title = ValidationUtils.truncate(
                    IChangeEvent.ITEM_TYPE, 
                    IChangeEvent.TITLE_PROPERTY,
                    NLS.bind(Messages.getString("ScmServiceInternal.18"),
                            new Object[] {
                                    sanitize(rtc.getLoggedInContributor().getName()),
                                    sanitize(component.getName()), sanitize(processArea.getName())}));
            ScmChangeEventUtils.createChangeEvent(rtc, component, 
                    "com.ibm.team.scm.eventCategory.component.owner",  title, title, processArea, 
                    15724800000L, null, null);
            // The old area is notified too only when it lies in a different project area; within
            // the same project area the first event is enough.
            if (oldArea != null && !oldArea.getProjectArea().sameItemId(processArea.getProjectArea())) {
                ScmChangeEventUtils.createChangeEvent(rtc, component, 
                        "com.ibm.team.scm.eventCategory.component.owner",  title, title, oldArea, 
                        15724800000L, null, null);
            }
        }
        
        // The fetched component is returned, not the changed owner record.
        return component;
    }

    public IComponent setComponentVisibility(
            IComponentHandle componentHandle, 
            CustomVisibility customVisibility,
            IAuditableHandle optionalContext,
            ISynchronizationTimes[] clientSyncTimes, 
            IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        final Component component;
        validateSyncTimes(clientSyncTimes);
        // check that the user has read access by fetching the component
         component = (Component)ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);
         ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(componentHandle, rtc);
         
         ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest((ISimpleItemHandle) ownerRecordHandle);
         ComponentOwner workingCopy = (ComponentOwner) rtc.getWorkingCopy(ownerRecord);
         
         // A visibility value other than these three leaves the custom context as it was.
         if (customVisibility.equals(CustomVisibility.PUBLIC_LITERAL)) {
             // clear the custom context
             workingCopy.setCustomContext( null );
         } else if (customVisibility.equals(CustomVisibility.PRIVATE_LITERAL)) {
             // set the context to a private scope
             workingCopy.setCustomContext( ReadAccessUtils.CUSTOM_PRIVATE );
         } else if (customVisibility.equals(CustomVisibility.PROJECT_LITERAL)) {
             // set the context to the specified project scope
             IProjectAreaHandle project = (IProjectAreaHandle) optionalContext;
             // resolve the handle
             rtc.fetchLatest(project);
             workingCopy.setCustomContext( optionalContext.getItemId() );
         }                 
        return component;
    }

    public WorkspaceUpdateReportResult moveFoldersWithHistory(IWorkspaceHandle workspaceHandle, 
            IComponentHandle sourceComponentHandle, IComponentHandle targetComponentHandle, 
            IFolderHandle[] foldersToMove, IFolderHandle[] newParents, 
            String sourceChangeSetComment, String targetChangeSetComment, 
            WorkspaceRefreshParameter currentState, ISynchronizationTimes[] clientSyncTimes, 
            IRepositoryProgressMonitorHandle monitorHandle) 
            throws TeamRepositoryException {
        // lock the workspace:
        List<IComponentHandle> components = Arrays.asList(new IComponentHandle[] {
                sourceComponentHandle, targetComponentHandle });
        // Both components are locked in the workspace before the access check and before the
        // refresh parameter is captured, so no other operation can change them in between.
        rtc.lock(null, Collections.singletonMap(workspaceHandle, components), null, Collections.EMPTY_LIST, null, null);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle,
                new IComponentHandle[] { sourceComponentHandle, targetComponentHandle });
        // The refresh parameter is taken before the move runs, so the refresh below reports the
        // changes made by the move.
        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(
                    workspaceHandle, currentState, components, false, rtc);
        validateSyncTimes(clientSyncTimes);
        ScmServiceOperation op = new CrossComponentMoveOperation(workspaceHandle, 
                sourceComponentHandle, targetComponentHandle, foldersToMove, newParents, rtc,
                sourceChangeSetComment, targetChangeSetComment);
        // The operation runs under the locks taken above; its result is only completed with the
        // refresh afterwards.
        WorkspaceUpdateReportResult result = (WorkspaceUpdateReportResult) op.run(null);
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
        return result;
    }
    
    public WorkspaceUpdateReportResult moveVersionablesWithHistory(IWorkspaceHandle workspaceHandle, 
            IComponentHandle sourceComponentHandle, IComponentHandle targetComponentHandle, 
            IVersionableHandle[] versionablesToMove, IFolderHandle[] newParents, 
            String sourceChangeSetComment, String targetChangeSetComment, 
            WorkspaceRefreshParameter currentState, ISynchronizationTimes[] clientSyncTimes, 
            IRepositoryProgressMonitorHandle monitorHandle) 
            throws TeamRepositoryException {
        // lock the workspace:
        List<IComponentHandle> components = Arrays.asList(new IComponentHandle[] {
                sourceComponentHandle, targetComponentHandle });
        // Same locking order as moveFoldersWithHistory: lock, check read access, capture refresh
        // state, then run the move.
        rtc.lock(null, Collections.singletonMap(workspaceHandle, components), null, Collections.EMPTY_LIST, null, null);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle,
                new IComponentHandle[] { sourceComponentHandle, targetComponentHandle });
        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(
                    workspaceHandle, currentState, components, false, rtc);
        validateSyncTimes(clientSyncTimes);
        ScmServiceOperation op = new CrossComponentMoveOperation(workspaceHandle, 
                sourceComponentHandle, targetComponentHandle, versionablesToMove, newParents, rtc,
                sourceChangeSetComment, targetChangeSetComment);
        WorkspaceUpdateReportResult result = (WorkspaceUpdateReportResult) op.run(null);
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
        return result;
    }

    public IWorkspaceHandle createWorkspaceWithoutFlows(IContributorHandle scopeHandle, String workspaceName, String description,
			ISynchronizationTimes[] clientSyncTimes, IRepositoryProgressMonitorHandle monitorHandle)
			throws TeamRepositoryException {

    	validateSyncTimes(clientSyncTimes);

		Workspace ws = rtc.createWorkspace();
		ws.setRealName(workspaceName);
		ws.setDescription(description);
		ws.setOwner(scopeHandle);
		ws.setStream(false);
		// Workspace time starts at 1 for a new workspace.
		ws.setTime(1L); // start with initial time
		// The workspace starts with an empty CurrentFlows object, so it has no flow targets.
		ws.setCurrentFlows(ScmFactory.eINSTANCE.createCurrentFlows());
        // New workspaces are private unless the client is a pure 3.0 client, matching the rule
        // used for contributor-owned components.
        setNewWorkspaceToPrivate(ws);
		rtc.checkCancelled(monitorHandle);
		return (WorkspaceHandle) ItemUtil.newItemHandle(ws, false);
	}

    private void setNewWorkspaceToPrivate(Workspace ws) {
        // Pure 3.0 clients are never given a custom context, so their workspaces keep the default
        // visibility.
        if (!CompatibilityUtil.isPure30Client()) {
            ws.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
        }
    }


}
