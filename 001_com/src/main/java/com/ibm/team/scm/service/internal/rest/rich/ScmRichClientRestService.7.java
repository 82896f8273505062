package com.ibm.team.scm.service.internal.rest.rich;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReport;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto2.VersionableIdentifier;
import com.ibm.team.scm.common.internal.rich.rest.dto.RichRestDTOFactory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmContributor;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionable;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifierList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspaceList;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.common.rest.IScmRichClientRestService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.operations.FindGapFillingChangeSetsOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

@SuppressWarnings("restriction")
public class ScmRichClientRestService extends AbstractScmService implements IScmRichClientRestService {
    /* ---------------------------------------------------------------------- */
    /* API METHODS */
    /* exposed methods */
    /* ---------------------------------------------------------------------- */
    /** {@inheritDoc} */
	public ScmGapFillingChangeSetsReportList getChangeSetsFillingGap(
			ParmsFillGapChangeSets parms) throws TeamRepositoryException {
		// All arguments are checked and converted before the transaction opens, so malformed input
		// fails without any repository work.
		if (parms==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("null argument is illegal"));
		} else if (parms.workspaceItemId==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("no workspace item id specified"));
		} else if (parms.changeSetItemIds==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("no change set item ids specified"));
		}
		IChangeSetHandle[] changeSetHandles=new IChangeSetHandle[parms.changeSetItemIds.length];
		int index=0;
		for (String changeSetItemId : parms.changeSetItemIds) {
			if (changeSetItemId==null) {
				throw new TeamRepositoryException(new IllegalArgumentException("invalid change set item id"));
			}
			// A null id aborts the request before any transaction is opened, and each remaining id
			// becomes a handle at the same index, so the handles keep the order of the request.
			changeSetHandles[index++]=(IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(changeSetItemId), null);
		}
		final IWorkspaceHandle workspaceHandle=(IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceItemId), null);
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmGapFillingChangeSetsReportList>() {
			public ScmGapFillingChangeSetsReportList run(
					ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				ScmGapFillingChangeSetsReportList result=RichRestDTOFactory.eINSTANCE.createScmGapFillingChangeSetsReportList();
				// The workspace handle and change-set handles are read inside the transaction; the
				// operation's reports are copied one by one into the transport list, keeping their
				// order.
				final IGapFillingChangeSetsReportList reports=new FindGapFillingChangeSetsOperation(rtc, workspaceHandle, changeSetHandles, false).run(monitor);
				for (IGapFillingChangeSetsReport report : reports.getReports()) {
					result.getReports().add(createScmGapFillingChangeSetsReport(rtc, report));
				}
				return result;
			}			
		}, null);
	}

    /** {@inheritDoc} */
	public ScmVersionableIdentifierList postGetVersionableIdentifiers(
			ParmsGetVersionableIdentifiers parms) throws TeamRepositoryException {
		if (parms==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("parms cannot be null"));
		} else if (parms.versionableStateIds==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("state ids cannot be null"));
		}
		// States are built at the same indices as the request ids, so results can be matched back
		// to the caller's positions.
		final UUID[] states=new UUID[parms.versionableStateIds.length];
		for (int i=0; i<states.length; i++) {
			if (parms.versionableStateIds[i]==null) {
				throw new TeamRepositoryException(new IllegalArgumentException("states array cannot contain null elements"));
			}
			states[i]=UUID.valueOf(parms.versionableStateIds[i]);
		}
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmVersionableIdentifierList>() {
			public ScmVersionableIdentifierList run(ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				final IVersionableIdentifier[] identifiers=rtc.getVersionableIdentifiers(states);
				ScmVersionableIdentifierList result=RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifierList();
				Collection<ScmVersionableIdentifier> versionableIdentifiers=result.getVersionableIdentifiers();
				// The result has exactly one entry per requested state in request order; a state
				// with no identifier still gets an entry carrying only its state id.
				for (int i=0; i<identifiers.length; i++) {
					ScmVersionableIdentifier svi=RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
					svi.setStateId(states[i].getUuidValue());
					if (identifiers[i]!=null) {
						svi.setShortVersionId(identifiers[i].getShortVersionId());
						svi.setLongVersionId(identifiers[i].getLongVersionId());
					}
					versionableIdentifiers.add(svi);
				}
				return result;
			}			
		}, null);
	}

	/** {@inheritDoc} */
	public ScmVersionableIdentifier getVersionableIdentifierState(
			ParmsVersionableIdentifierState parms)
			throws TeamRepositoryException {
		if (parms==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("parms cannot be null"));
		} else if (parms.versionableItemId==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("item id cannot be null"));
		} else if (parms.versionNumber==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("version number cannot be null"));
		}
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmVersionableIdentifier>() {
			public ScmVersionableIdentifier run(ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				UUID[] states=null;
				UUID versionItemId=UUID.valueOf(parms.versionableItemId);
				ScmVersionableIdentifier result=RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
				// Without a repository id the lookup may return several states for the version
				// number and only the first is used; with one, exactly one state is asked for and
				// the long version id is filled even when no state is found.
				if (parms.repositoryId==null) {
					states=rtc.getStates(versionItemId, parms.versionNumber);
				} else {
					UUID repoId=UUID.valueOf(parms.repositoryId);
					states=new UUID[] {rtc.getState(versionItemId, parms.versionNumber, repoId)};
					VersionableIdentifier versionIdentifier=VersionableIdentifierUtil.createVersionIdentifier(parms.versionNumber, repoId);
					result.setLongVersionId(versionIdentifier.getLongVersionId());
				}
				// An empty or null first state leaves the state id and short version id unset
				// rather than failing.
				if (states.length>0 && states[0]!=null) {
					result.setStateId(states[0].getUuidValue());
					// the requested version number serves as the short version id
					result.setShortVersionId(parms.versionNumber);
				}
				return result;
			}			
		}, null);
		
	}

	/** {@inheritDoc} */
	public ScmVersionable getVersionable(ParmsGetVersionable parms)
			throws TeamRepositoryException {
		if (parms==null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} else if (parms.contextItemId==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace id cannot be null"));
		} else if (parms.componentItemId==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component id cannot be null"));
		} else if (parms.path==null && (parms.itemId==null || parms.itemType==null)) {
			throw new TeamRepositoryException(new IllegalArgumentException("must specify either path or the item's id and its item type"));
		} else if (parms.path!=null && parms.path.equals("")) {
			throw new TeamRepositoryException(new IllegalArgumentException("path must not be empty"));
		} else if (parms.path!=null && !parms.path.startsWith("/")) {
			throw new TeamRepositoryException(new IllegalArgumentException("path must have a leading slash"));
		}
		return (ScmVersionable)runInTransaction(true, new AbstractScmService.IScmTransactionContextRunnable<Object> () {
			public Object run(ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				IManagedItemHandle contextHandle=(IManagedItemHandle)extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
				IComponentHandle componentHandle=(IComponentHandle)extractHandle(IComponent.ITEM_TYPE.getName(), IComponent.ITEM_TYPE.getNamespaceURI(), parms.componentItemId);
				IScmService scm=rtc.service(IScmService.class);
				ServiceConfigurationProvider scp=createSCP(contextHandle, componentHandle, rtc);
				IVersionableHandle versionableHandle;
				if (parms.path!=null) {
					IPath path = new Path(parms.path);
					// url-decode each path segment before resolving it
					String[] segments = path.segments();
					// Segments arrive url-encoded, so each is decoded as UTF-8 before resolution;
					// without this a name such as "a%20b" would not match "a b".
					for (int i=0; i<segments.length ; i++) {
						String s = segments[i];
						segments[i] = RestServiceUtil.urlDecodeUtf8(s);
					}
					IComponent component = (IComponent)rtc.fetchLatest(componentHandle);
					// Resolution starts at the component's root folder as seen through the
					// context's configuration.
					versionableHandle=scm.configurationResolvePath(
							scp, 
							component.getRootFolder(), 
							segments, 
							null, 
							monitorHandle);
					// An unresolvable path is reported as not found instead of passing a null
					// handle on.
					if (versionableHandle==null) {
						throw new ItemNotFoundException(NLS.bind(Messages.getString("ScmRichClientRestService.VersionableItemNotFoundPath"), path)); //$NON-NLS-1$
					}
				} else {
					ItemType itemType = ItemUtil.itemTypeFor(parms.itemType, parms.itemNamespace);
					versionableHandle=(IVersionableHandle)ItemUtil.createItemHandle(
							itemType, 
							UUID.valueOf(parms.itemId), 
							parms.stateId==null?null:UUID.valueOf(parms.stateId));					
				}
				
				ScmVersionable result=RichRestDTOFactory.eINSTANCE.createScmVersionable();
				IVersionable versionable;
				if (parms.path!=null) {
					result.setPath(parms.path);
					versionable=scm.fetchState(versionableHandle, IScmService.COMPLETE, monitorHandle);
				} else {
					// Without a state id the current state in the context is fetched, and a
					// deleted item is reported as not found; with a state id that exact state is
					// fetched directly.
					if (versionableHandle.getStateId() == null) {
						versionable=scm.configurationFetch(scp, new IVersionableHandle[] {versionableHandle}, IScmService.COMPLETE, null, null)[0];
						if (versionable.getStateId().equals(ItemUtil.DELETED_UUID)) {
							throw new ItemNotFoundException(NLS.bind(Messages.getString("ScmRichClientRestService.VersionableItemNotFound"), versionableHandle)); //$NON-NLS-1$
						}
					} else {
						versionable=scm.fetchState(versionableHandle, IScmService.COMPLETE, monitorHandle);
					}
					// For an id-based request the path is computed from the configuration, while a
					// path-based request echoes the path the caller sent.
					result.setPath(RestServiceUtil.computePathname(versionable, scp, scm));
				}
				// The creator and label come from the last modifier of the fetched state.
				Contributor contributor=(Contributor)rtc.repositoryItemService().fetchItem(versionable.getModifiedBy(), IRepositoryItemService.COMPLETE);
				ScmContributor contributorDTO=createContributor(contributor);
				result.setCreator(contributorDTO);
				result.setLabel(NLS.bind(Messages.getString("ScmRichClientRestService.VersionableCreator"), contributor.getUserId(), contributor.getModified()));
				ScmHandle componentScmHandle=createHandle(componentHandle);
				result.setComponent(componentScmHandle);
				ScmHandle contextScmHandle=createHandle(contextHandle);
				result.setContext(contextScmHandle);
				result.setVersionable(versionable);
				if (versionable instanceof IFolder) {
					FolderEntryReport folderEntryReport=scm.configurationChildEntriesMultiple(
							scp, 
							new IFolderHandle[] {(IFolderHandle)versionable}, 
							null, 
							monitorHandle)[0];
					if (folderEntryReport==null) {
						throw new IllegalArgumentException("folder is missing");
					}
					// Only the first client locale is used, both for reading child names and for
					// sorting them.
					Locale locale=(Locale)getClientLocales().nextElement();
					List<IVersionable> children=RestServiceUtil.getChildrenFromFolderEntryReport(folderEntryReport, scm, locale);
					// Children are sorted before identifiers are requested, so identifiers[i]
					// lines up with children.get(i) and with the order the client sees.
					RestServiceUtil.sortVersionables(children, locale);
					result.getChildren().addAll(children);
					if (parms.includeVersionIdentifier) {
						IVersionableIdentifier[] identifiers=scm.getVersionableIdentifiers(children.toArray(new IVersionableHandle[children.size()]), monitorHandle);
						for (int i=0; i<identifiers.length; i++) {
							IVersionable child=children.get(i);
							ScmVersionableIdentifier identifier=RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
							identifier.setStateId(child.getStateId().getUuidValue());
							// Folder children get only their state id; version ids are filled just
							// for non-folders that have an identifier.
							if (!(child instanceof IFolderHandle) && identifiers[i]!=null) {
								identifier.setLongVersionId(identifiers[i].getLongVersionId());
								identifier.setShortVersionId(identifiers[i].getShortVersionId());
							}
							result.getChildrenVersionIdentifiers().add(identifier);
						}
					}
				} else if (parms.includeVersionIdentifier) {
					IVersionableIdentifier[] identifierResults=scm.getVersionableIdentifiers(new IVersionableHandle[]{versionable}, monitorHandle);
					// A single versionable without an identifier gets no identifier object at all.
					if (identifierResults[0]!=null) {
						ScmVersionableIdentifier identifier=RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
						identifier.setLongVersionId(identifierResults[0].getLongVersionId());
						identifier.setShortVersionId(identifierResults[0].getShortVersionId());
						identifier.setStateId(versionable.getStateId().getUuidValue());
						result.setVersionIdentifier(identifier);
					}
				}
				return result;
			}			
		}, null);
	}

	/** {@inheritDoc} */
	public ScmWorkspaceList getSearchWorkspaces(ParmsSearchWorkspaces parms)
			throws TeamRepositoryException {
		return runInTransaction(true, new AbstractScmService.IScmTransactionContextRunnable<ScmWorkspaceList> () {
			public ScmWorkspaceList run(ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				// The GET and POST search variants share this body and differ only in how the
				// parameters arrive.
				return ScmRichClientRestService.this.doGetSearchWorkspaces(parms);
			}}, null);
	}

	/** {@inheritDoc} */
	public ScmWorkspaceList postSearchWorkspaces(ParmsSearchWorkspaces parms)
			throws TeamRepositoryException {
		return runInTransaction(true, new AbstractScmService.IScmTransactionContextRunnable<ScmWorkspaceList> () {
			public ScmWorkspaceList run(ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				return ScmRichClientRestService.this.doGetSearchWorkspaces(parms);
			}}, null);
	}

    /* ---------------------------------------------------------------------- */
    /* HELPER CLASSES */
    /* ---------------------------------------------------------------------- */
    /**
     * Holds a hash that describes a given history state, together with the
     * component entry (for the live state of a component in a workspace) or the
     * baseline (for the state of a component in a baseline set) it was obtained
     * from, if any.
     */
    protected static class HashPlus {
        private final String hash;
        private final ComponentEntry entry;
        private final IBaselineHandle baseline;
        public String getHash() {
            return hash;
        }
        protected ComponentEntry getEntry() {
            return entry;
        }
        protected IBaselineHandle getBaseline() {
            return baseline;
        }
        /**
         * returns true iff this hash is a live hash
         */
        public boolean isLive() {
            // A hash is live only when it came from a workspace component entry; baseline-based
            // hashes are not live.
            if (getEntry()!=null) {
                return true;
            }
            return false;
        }
        /**
         * returns true iff either the entry or the baseline is specified.
         */
        public boolean isSane() {
            // A hash is sane when it records either a component entry or a baseline; hashes built
            // for a plain baseline or a change history record neither and so are not sane.
            if (getEntry()==null && getBaseline()==null) {
                return false;
            }
            return true;
        }
        public HashPlus(String hashValue, ComponentEntry entry, IBaselineHandle baseline) {
            super();
            this.hash=hashValue;
            this.entry=entry;
            this.baseline=baseline;
        }
    }
    
    /* ---------------------------------------------------------------------- */
    /* HELPER METHODS */
    /* ---------------------------------------------------------------------- */
    private static HashPlus getHistoryHash(ScmTransactionContext rtc, IManagedItemHandle context, IComponentHandle componentHandle)
    throws TeamRepositoryException {
        // Each branch checks read access for its context before any history data is read.
        IScmReadAccessValidator validator=ReadAccessUtils.getFactory().getValidator(rtc);
        HashPlus hash=null;
        if (context instanceof IWorkspaceHandle) {
            validator.checkReadAccess((IWorkspaceHandle)context, new IComponentHandle[] {componentHandle});
            ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace((IWorkspaceHandle)context, componentHandle, rtc);
            // When the component is not in the workspace, retrieving the workspace first raises
            // the usual error for a missing or unreadable workspace, and only then is the
            // not-in-workspace error thrown.
            if (entry==null) {
                // trigger a sane generic exception
                WorkspaceUtils.retrieve((IWorkspaceHandle)context, rtc);
                ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
            }
            hash = new HashPlus(entry.getHistoryGraphNode(), entry, null);
        } else if (context instanceof IBaselineSetHandle) {
            validator.checkReadAccess((IBaselineSetHandle)context);
            IBaselineHandle baseline=BaselineUtils.getBaselineForComponent((IBaselineSetHandle)context, componentHandle, rtc);
            // The baseline of the component within the set is kept so callers can tell where the
            // hash came from.
            hash = new HashPlus(HistoryGraphUtil.getHistoryGraphNodeHash(baseline, rtc), null, baseline);
        } else if (context instanceof IBaselineHandle) {
            validator.checkReadAccess((IBaselineHandle)context);
            hash=new HashPlus(HistoryGraphUtil.getHistoryGraphNodeHash((IBaselineHandle)context, rtc), null, null);
        } else if (context instanceof ChangeHistoryHandle) {
        	// For a change history context, access is checked on the change set the history node
        	// points at.
        	HistoryGraphNode hgn = rtc.fetchHistoryGraphNodeById(context.getItemId());
        	validator.checkReadAccess(new IChangeSetHandle[] {hgn.getChangeSetHandle()});
        	hash = new HashPlus(hgn.getHashIdentifier(), null, null);
        } else {
            // Any other context type is rejected rather than yielding a null hash.
            throw new IllegalStateException("Unknown context");
        }
        return hash;
    }

}
