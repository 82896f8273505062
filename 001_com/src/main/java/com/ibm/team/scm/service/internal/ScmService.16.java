package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LineDelimiterHandlingEnum;
import com.ibm.team.scm.common.dto.ICustomAttributeList;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.INewWorkspaceConfigurationData;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.ComponentInfo;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.LineDelimiterHandling;
import com.ibm.team.scm.common.internal.dto2.NewWorkspaceConfigurationData;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import org.eclipse.osgi.util.NLS;

public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

    public LineDelimiterHandling getLineDelimiterHandling(IComponentHandle componentHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        LineDelimiterHandlingEnum serverLineDelimiterHandling =
            LineDelimiterHandlingEnum.getLineDelimiterHandling(getStringConfigProperty("server.default.line.delimiter.handling")); //$NON-NLS-1$
        LineDelimiterHandlingEnum componentLineDelimiterHandling = getProjectLineDelimiterHandling(componentHandle, monitor);

        LineDelimiterHandlingEnum useDelimiterHandling = LineDelimiterHandlingEnum.DEFAULT;
        // FORCE_NONE on the server overrides everything, including a component setting; otherwise
        // a defined component value wins over the server default, and DEFAULT is used only when
        // both are UNDEFINED.
        if (serverLineDelimiterHandling == LineDelimiterHandlingEnum.FORCE_NONE) {
            useDelimiterHandling = LineDelimiterHandlingEnum.NONE;
        } else if (componentLineDelimiterHandling != LineDelimiterHandlingEnum.UNDEFINED) {
            useDelimiterHandling = componentLineDelimiterHandling;
        } else if (serverLineDelimiterHandling != LineDelimiterHandlingEnum.UNDEFINED) {
            useDelimiterHandling = serverLineDelimiterHandling;
        }
        LineDelimiterHandling ldh = ScmDto2Factory.eINSTANCE.createLineDelimiterHandling();
        // Only the enum index is carried back to the caller, so the mapping between indexes and
        // LineDelimiterHandlingEnum values must stay the same on both sides.
        ldh.setFlags(useDelimiterHandling.getEnumIndex());
        return ldh;
    }    


    @Override
    public String validateModifiedChangesets(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Read-only transaction; the string result is traced before it is returned.
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>(){

        	public String run(IScmHistoryValidationService internal, 
                    IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.validateModifiedChangesets(monitorHandle);
            }

        }, monitor);
        traceServiceResult("validateModifiedChangesets", result); //$NON-NLS-1$
        return result;
    }

    public String validateWorkspace(final IWorkspaceHandle workspace, final String owner, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspace == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$
        }
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>(){

        	public String run(IScmHistoryValidationService internal,
        			IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        		// The outer monitor is handed to the internal call instead of monitorHandle.
        		return internal.validateWorkspace(workspace, owner, monitor);
        	}

        }, monitor);
        traceServiceResult("validateWorkspace", result); //$NON-NLS-1$

        return result;
    }

    public String validateChangeSet(final IChangeSet cs, final IComponent component, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        if (cs == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("cs cannot be null")); //$NON-NLS-1$
        }
        if (component == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("component cannot be null")); //$NON-NLS-1$
        }
        
        // Both the change set and its component are required before the read-only validation runs.
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>(){

        	public String run(IScmHistoryValidationService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.validateChangeSet(cs, component, monitorHandle);
            }

        }, monitor);
        traceServiceResult("validateChangeSet", result); //$NON-NLS-1$
        return result;
    }

    public String validateHistory(final IWorkspaceHandle workspace, final String owner, final IComponent component, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (component == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("component cannot be null")); //$NON-NLS-1$
        }
        if (workspace == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$
        }
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>(){

        	public String run(IScmHistoryValidationService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                // The outer monitor is handed to the internal call instead of monitorHandle.
                return internal.validateHistory(workspace, owner, component, monitor);
            }

        }, monitor);
        traceServiceResult("validateHistory", result); //$NON-NLS-1$
        return result;
    }

    public IVersionableHandle determineVersionableState(final IVersionableHandle versionable, final IVersionableIdentifier identifier,
    		IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (versionable == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("versionable cannot be null")); //$NON-NLS-1$
        }
        if (identifier == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("identifier cannot be null")); //$NON-NLS-1$
        } 
        // Both the short and the long version id are needed to identify one state.
        if (identifier.getShortVersionId() == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("identifier's version number cannot be null")); //$NON-NLS-1$
        } 
        if (identifier.getLongVersionId() == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("identifier's repository id cannot be null")); //$NON-NLS-1$
        } 
        // Passes a null monitor to runInTransaction, so progress is not reported for this call.
        IVersionableHandle result = runInTransaction(true, new IScmRunnable<IVersionableHandle>(){

        	public IVersionableHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.determineVersionableState(versionable, identifier, monitorHandle);
            }

        }, null);
        return result;
    }

    public IVersionableHandle[] determineVersionableStates(final IVersionableHandle versionable, final String versionId, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (versionable == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("versionable cannot be null")); //$NON-NLS-1$
        }
        if (versionId == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("version id cannot be null")); //$NON-NLS-1$
        } 
        IVersionableHandle[] result = runInTransaction(true, new IScmRunnable<IVersionableHandle[]>(){

            public IVersionableHandle[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.determineVersionableStates(versionable, versionId, monitorHandle);
            }

        }, null);
        return result;
    }
    
    public IVersionableIdentifier[] getVersionableIdentifiers(final IVersionableHandle[] states, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (states == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("states cannot be null")); //$NON-NLS-1$
        }
        // Each element must be non-null and carry a state id; the first bad element fails the
        // whole call before any transaction starts.
        for (IVersionableHandle state : states) {
            if (state == null) {
                throw new TeamRepositoryException(new IllegalArgumentException("states array cannot contain null elements")); //$NON-NLS-1$
            } 
            if (!state.hasStateId()) {
                throw new TeamRepositoryException(new IllegalArgumentException("states array must have elements with a state id")); //$NON-NLS-1$
            } 
        }
        IVersionableIdentifier[] result = runInTransaction(true, new IScmRunnable<IVersionableIdentifier[]>(){

            public IVersionableIdentifier[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                // The outer monitor is passed on, not the one given to run.
                return internal.getVersionableIdentifiers(states, monitor);
            }

        }, null);
        return result;
    }

	public ICustomAttributeList[] fetchCustomAttributesForVersionable(
			final IVersionableHandle[] versionableStates, IRepositoryProgressMonitorHandle repoMonitor)
			throws TeamRepositoryException {
        // An empty array is rejected here, while getVersionableIdentifiers accepts one.
        if ((versionableStates == null) || (versionableStates.length < 1)) {
            throw new TeamRepositoryException(new IllegalArgumentException(
					"'versionableStates' cannot be null or empty.")); //$NON-NLS-1$           
        }
        for (IVersionableHandle handle : versionableStates) {
            if (handle == null) {
                throw new TeamRepositoryException(new IllegalArgumentException("handles array cannot contain null elements")); //$NON-NLS-1$
            } 
            if (!handle.hasStateId()) {
                throw new TeamRepositoryException(new IllegalArgumentException("handles array must have elements with a state id")); //$NON-NLS-1$
            } 
		}
		
		return runInTransaction(true, new IScmRunnable<ICustomAttributeList[]>() {
			public ICustomAttributeList[] run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.fetchCustomAttributesForVersionable(versionableStates, monitor);
			}
		}, repoMonitor);
	}
	
	public ICustomAttributeList saveCustomAttributesForVersionable(
			final IVersionableHandle versionableState, final ICustomAttributeList customAttributes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
        if (versionableState == null) {
            throw new TeamRepositoryException(
            		new IllegalArgumentException("'versionableState' cannot be null.")); //$NON-NLS-1$
        }
        if (customAttributes == null) {
            throw new TeamRepositoryException(
            		new IllegalArgumentException("'customAttributes' cannot be null.")); //$NON-NLS-1$
        }
        
        // The list inside the wrapper is checked as well, so the save never receives a wrapper
        // with no list.
        if (customAttributes.getCustomAttributes() == null) {
            throw new TeamRepositoryException(
            		new IllegalArgumentException("'customAttributes.getCustomAttributes()' cannot be null.")); //$NON-NLS-1$
        }
		
		// Saving custom attributes is the only write transaction among these attribute calls.
		return runInTransaction(false, new IScmRunnable<ICustomAttributeList>() {
				public ICustomAttributeList run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
					return internal.saveCustomAttributesForVersionable(versionableState, customAttributes, monitor);
				}
			}, monitor);
	}

	/**
	 * parentComponents may be null here; only the workspace is checked.
	 */
	public IComponentHierarchyResult getComponentHierarchy(final IWorkspaceHandle workspace, final IComponentHandle[] parentComponents,
			IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if (workspace == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$
        }
		
		return runInTransaction(true, new IScmRunnable<IComponentHierarchyResult>() {
			public IComponentHierarchyResult run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.getComponentHierarchy(workspace, parentComponents, repoMonitor);
			}
		}, repoMonitor);
	}

	public IComponentHierarchyUpdateResult updateSubcomponentData(final IWorkspaceHandle workspace,
			final IComponentHandle parentComponent, final IComponentHandle[] subcomponentsToAdd,
			final IComponentHandle[] subcomponentsToRemove, final IChangeSetHandle changeSet,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if (workspace == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$
        }
        if (parentComponent == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("parentComponent cannot be null")); //$NON-NLS-1$
        }
		if (subcomponentsToAdd == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("subcomponentsToAdd cannot be null")); //$NON-NLS-1$
		}
		if (subcomponentsToRemove == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("subcomponentsToRemove cannot be null")); //$NON-NLS-1$
		}
		// Sync times are checked before the stream check and before any transaction is opened.
		checkSyncTimes(syncTimes);

		// Subcomponent data can be changed only in a workspace, never in a stream.
		assertNotStream(workspace, Messages.getString("ScmService.44")); //$NON-NLS-1$
		
		// Runs in a write transaction, unlike the read-only hierarchy queries.
		return runInTransaction(false, new IScmRunnable<IComponentHierarchyUpdateResult> () {
			public IComponentHierarchyUpdateResult run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				// The outer repoMonitor is passed on rather than the monitor given to run.
				return internal.updateSubcomponentData(workspace, parentComponent, subcomponentsToAdd, subcomponentsToRemove, changeSet, currentState, syncTimes, repoMonitor);
			}
		}, repoMonitor);
	}


	public IBaselineHierarchyResult getBaselineHierarchy(final IBaselineHandle baselineHandle,
			IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (baselineHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("baselineHandle cannot be null")); //$NON-NLS-1$
        }
		
		return runInTransaction(true, new IScmRunnable<IBaselineHierarchyResult>() {
			public IBaselineHierarchyResult run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.getBaselineHierarchy(baselineHandle, repoMonitor);
			}
		}, repoMonitor);
	}
	
	public INewWorkspaceConfigurationData getNewWorkspaceConfigurationData(IWorkspaceHandle seedStream,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Fetched with COMPLETE so that isStream, getName and getOwner can all be read from the
		// same item; a non-stream seed is rejected before any defaults are built.
		IWorkspace workspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(seedStream, IRepositoryItemService.COMPLETE);
		if (!workspace.isStream()) {
			throw new TeamRepositoryException(NLS.bind(Messages.getString("ScmService.42"), workspace.getName())); //$NON-NLS-1$
		}
		
		// Initialize NewWorkspaceConfigurationData with defaults
		NewWorkspaceConfigurationData result = ScmDto2Factory.eINSTANCE.createNewWorkspaceConfigurationData();
		result.setStream(seedStream);
		result.setProposedName(NLS.bind(Messages.getString("ScmService.43"), workspace.getName())); //$NON-NLS-1$
		result.setFlags(0);
		
		// Override defaults with settings from the PA's process configuration data
		IAuditableHandle owner = workspace.getOwner();
		// Only a process-area-owned stream can have process configuration; streams with any other
		// owner get the defaults set above.
		if (!(owner instanceof IProcessAreaHandle)) {
			return result;
		}
		IProcessArea processArea = (IProcessArea) getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
		IProcessServerService psService = (IProcessServerService)getService(IProcessServerService.class);
		IServerProcess process = psService.getServerProcess(processArea);
		// A null result means the process defines no new-workspace configuration, and the defaults
		// are returned as they are.
		IProcessConfigurationData configData = process.getProjectConfigurationData(
				"com.ibm.team.scm.service.newWorkspaceConfigurationData");  //$NON-NLS-1$
		if (configData != null) {
			
			for (IProcessConfigurationElement configurationElement : configData.getElements()) {
				// Every matching element is applied in order, so when several are present the last
				// one sets the name and flags.
				if ("newWorkspaceConfigurationData".equals(configurationElement.getName())) { //$NON-NLS-1$
					String namePattern = configurationElement.getAttribute("namePattern"); //$NON-NLS-1$
					if (namePattern != null && namePattern.length() > 0) {
						// Example: pattern "${stream-name} ${user-id}" on stream "Main" for user
						// "jdoe" gives "Main jdoe".
						String proposedName = namePattern.replace("${stream-name}", workspace.getName());  //$NON-NLS-1$
						if (namePattern.indexOf("${user-id}") != -1) { //$NON-NLS-1$
							// If the contributor cannot be fetched, the "${user-id}" token is left
							// in the proposed name rather than failing the whole call.
							try {
								IContributor contributor = (IContributor) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(getAuthenticatedContributor(), new String[] {IContributor.USERID_PROPERTY});
								proposedName = proposedName.replace("${user-id}", contributor.getUserId()); //$NON-NLS-1$
							} catch (TeamRepositoryException e) {
								// ignore
							}
						}
						result.setProposedName(proposedName);
					}
					String readScope = configurationElement.getAttribute("readScope"); //$NON-NLS-1$
					// An unrecognised readScope value leaves the flags as they were, either 0 or a
					// value set by an earlier element.
					if (readScope != null && readScope.length() > 0) {
						if (readScope.equals("public")) { //$NON-NLS-1$
							result.setFlags(3);
						} else if (readScope.equals("private")) { //$NON-NLS-1$
							result.setFlags(1);
						} else if (readScope.equals("project")) { //$NON-NLS-1$
							result.setFlags(5);
							// Only the "project" scope sets a read context; the other scopes leave
							// it as it was.
							result.setReadContext(processArea.getProjectArea());
						}
					}
				}
			}
		}
		return result;
	}

    /**
     * Sequentially resolves all the conflicted modified subcomponent data files that can be resolved by server
     * @param workspace
     * @param updateReport
     * @param monitor
     * @throws TeamRepositoryException
     */
    private void resolveSubcomponentConflicts(final IWorkspaceHandle workspace, final WorkspaceUpdateReportResult updateReport, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        
        final UpdateReport acceptUpdateReport = (UpdateReport) updateReport.getReport();
        // Get the list of subcomponent conflicts
        final Collection<IScmTransactionContextRunnable<?>> resolutionActions = (Collection) runInTransaction(true, 
            new IScmTransactionContextRunnable<Object>() {
                public Collection<IScmTransactionContextRunnable<?>> run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                        throws TeamRepositoryException {
                    Collection<IScmTransactionContextRunnable<?>> resolutionActions = NewCollection.arrayList();
                    for (Iterator<IItemConflictReport> conflictsIterator = acceptUpdateReport.conflicts().iterator(); conflictsIterator.hasNext();) {
                        IItemConflictReport conflict = conflictsIterator.next();
                        IScmTransactionContextRunnable<?> action = SubcomponentUtils.resolveIfSubcomponentDataFile(workspace, conflict, acceptUpdateReport, rtc);
                        if (action != null) {
                            resolutionActions.add(action);
                            // Resolved conflicts are removed from the report itself, so the caller
                            // sees only the conflicts the server could not handle.
                            conflictsIterator.remove();
                        }
                    }
                    return resolutionActions;
                }
            }, monitor);
        
        for (IScmTransactionContextRunnable<?> action : resolutionActions) {
            runInTransaction(false, action, monitor);
        }
        
        // The refresh runs only when at least one conflict was resolved; with no actions the
        // original refresh result in the report is kept unchanged.
        if (!resolutionActions.isEmpty()) {
            // resolve involves a change in files in the sandboxes in the workspace (for some components)
            // so we need to refresh the sandboxes so we can complete the accept processing
            WorkspaceRefreshResult newRefreshResult = (WorkspaceRefreshResult) runInTransaction(true,
                new IScmTransactionContextRunnable<Object>() {
                    public WorkspaceRefreshResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        WorkspaceRefreshResult acceptRefreshResult = updateReport.getRefreshResult();
                        // The refresh is limited to the components listed in the earlier refresh
                        // result, so components outside the accept are not re-read.
                        List<IComponentHandle> componentFilter = NewCollection.arrayList();
                        for (ComponentInfo info : acceptRefreshResult.getComponents()) {
                            componentFilter.add(info.getComponent());
                        }
                        return WorkspaceUtils.refresh(workspace, null, componentFilter, true, rtc);
                    }
                }, monitor);
            // Replaces the refresh result inside the caller's report, which is what later accept
            // processing reads.
            updateReport.setRefreshResult(newRefreshResult);
        }
    }

	@Override
	public boolean isHierarchicalComponentsEnabled(IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// The result is unboxed without a check, so the internal call must return a non-null
		// Boolean.
		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				return internal.isHierarchicalComponentsEnabled(monitorHandle);
			}
		}, monitor);
		return ((Boolean) finalResult).booleanValue();
	}

}
