package com.ibm.team.scm.service.internal.rest.rich;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IBaselineSetSearchCriteria;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.dto2.NewWorkspaceConfigurationData;
import com.ibm.team.scm.common.internal.rich.rest.dto.RichRestDTOFactory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmContributor;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmNewWorkspaceConfigurationData;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmServerInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmSnapshot;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmSnapshotList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspace;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspace2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspaceList;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.rest.IScmRichClientRestService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.rest.ServiceHelperForScm;
import com.ibm.team.scm.service.internal.rest.search.SearchRestUtil;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScmRichClientRestService extends AbstractScmService implements IScmRichClientRestService {

	/**
	 * Extract the search parameters from the request and use it to create the search
	 * criteria. Then perform the query and convert the results to DTO.
	 */
	private ScmWorkspaceList doGetSearchWorkspaces(ParmsSearchWorkspaces parms) throws TeamRepositoryException {
		IWorkspaceSearchCriteria crit = IWorkspaceSearchCriteria.FACTORY.newInstance();
		// An unrecognised workspaceKind matches no branch and leaves the kind at whatever default
		// the new criteria carries. It does not fall back to 3 (both), which only an absent kind
		// gets.
		if (parms.workspaceKind == null) {
			// default is both
			crit.setKind(3);
		} else {
			if (parms.workspaceKind.equals("both")) {
				crit.setKind(3);
			} else if (parms.workspaceKind.equals("streams")) {
				crit.setKind(1);
			} else if (parms.workspaceKind.equals("workspaces")) {
				crit.setKind(2);
			}
		}

		// determine owner name filters
		if (parms.ownerName != null) {
			// The ownerNameKind must be non-null whenever ownerName is set, or equals throws a
			// NullPointerException. A kind outside the three strings adds no owner-name filter at
			// all.
			if (parms.ownerNameKind.equals("partial ignorecase")) {
				crit.setPartialOwnerNameIgnoreCase(parms.ownerName);
			}
			if (parms.ownerNameKind.equals("partial")) {
				crit.setPartialOwnerName(parms.ownerName);
			}
			if (parms.ownerNameKind.equals("exact")) {
				crit.setExactOwnerName(parms.ownerName);
			}
		}

		// determine workspace name filters
		if (parms.workspaceName != null) {
			// The same rule holds for the workspace name. A non-null workspaceNameKind is needed,
			// and an unknown kind silently drops the name filter.
			if (parms.workspaceNameKind.equals("partial ignorecase")) {
				crit.setPartialNameIgnoreCase(parms.workspaceName);
			}
			if (parms.workspaceNameKind.equals("partial")) {
				crit.setPartialName(parms.workspaceName);
			}
			if (parms.workspaceNameKind.equals("exact")) {
				crit.setExactName(parms.workspaceName);
			}
		}

		if (parms.unionOwnerAndWorkspaceName) {
			crit.setRequireNameFilterUnion(true);
		}

		if (parms.ownerItemId != null) {
			for (int i = 0; i < parms.ownerItemId.length; i += 1) {
				// Both ownerType and ownerItemId are indexed by i, so ownerType must be at least
				// as long as ownerItemId. An unknown type throws IllegalArgumentException, and a
				// malformed id fails in UUID.valueOf.
				IItemType type = itemTypeFor(parms.ownerType[i]);
				// create the owner handle
				IAuditableHandle ownerHandle = (IAuditableHandle) type.createItemHandle(
						UUID.valueOf(parms.ownerItemId[i]), null);
				crit.getFilterByOwnerOptional().add(ownerHandle);
			}
		}

		// process Filter by Read Scope
		if (parms.readScopeType != null) {
			List<IReadScope> readScope = SearchRestUtil.getReadScopes(parms.readScopeType,
					parms.readScopeContextId, new ServiceHelperForScm(this, getClientLocale()));
			crit.getFilterByReadScopeOptional().addAll(readScope);
		}

		if (parms.flowFilterItemId != null) {
			IWorkspaceHandle ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(
					UUID.valueOf(parms.flowFilterItemId), null);
			// The flow type stays 0 when parms.flowType is neither "accept" nor "deliver". A null
			// flowType throws a NullPointerException here, so callers must send one whenever
			// flowFilterItemId is set.
			int flowType = 0;
			if (parms.flowType.equals("accept")) {
				flowType = 1;
			} else if (parms.flowType.equals("deliver")) {
				flowType = 2;
			}
			crit.setFlowFilter(ws, flowType);
		}

		// populate modified before and after
		if (parms.modifiedAfter > 0L) {
			crit.setModifiedAfterOptional(new Date(parms.modifiedAfter));
		}

		if (parms.modifiedBefore > 0L) {
			crit.setModifiedBeforeOptional(new Date(parms.modifiedBefore));
		}

		// default max result size
		int maxResultSize = parms.maxResultSize;
		// A zero or negative limit means "unset" and becomes 512. There is no upper cap here,
		// unlike the snapshot search, which goes through SearchRestUtil.getMaxResultSize.
		if (maxResultSize <= 0) {
			maxResultSize = 512;
		}

		IScmQueryService queryService = (IScmQueryService) this.getService(IScmQueryService.class);
		ItemQueryResult queryResult = queryService.findWorkspaces(crit, maxResultSize, null);

		IRepositoryItemService itemService = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		List handleList = queryResult.getItemHandles();
		// The handles are fetched in one batch, and each fetched item is cast to IWorkspace. The
		// findWorkspaces query must therefore return only workspace handles.
		IItemHandle[] itemHandles = (IItemHandle[]) handleList.toArray(new IItemHandle[handleList.size()]);
		IItem[] workspaces = itemService.fetchItems(itemHandles, IRepositoryItemService.COMPLETE);

		ScmWorkspaceList list = RichRestDTOFactory.eINSTANCE.createScmWorkspaceList();
		for (IItem workspaceAsItem : workspaces) {
			IWorkspace ws = (IWorkspace) workspaceAsItem;

			// now package up the answer
			if (!(parms.includeReadScope || parms.includeLockOwner)) {
				ScmWorkspace out = asScmWorkspaceDTO(ws);
				list.getWorkspaces().add(out);
			} else {
				// more information is desired. Read Scope or Lock held by
				ScmWorkspace2 out = asScmWorkspace2DTO(ws);
				list.getWorkspaces().add(out);
			}
		}

		// all done.
		return list;
	}

	private ScmWorkspace asScmWorkspaceDTO(IWorkspace ws) {
		ScmWorkspace out = RichRestDTOFactory.eINSTANCE.createScmWorkspace();
		populateScmWorkspace(ws, out);
		return out;
	}

	private ScmWorkspace2 asScmWorkspace2DTO(IWorkspace ws) {
		ScmWorkspace2 out = RichRestDTOFactory.eINSTANCE.createScmWorkspace2();
		populateScmWorkspace(ws, out);
		populateReadScope(ws, out);
		out.setLockOwner(ws.getLockOwnerName());
		return out;
	}

	private void populateReadScope(IWorkspace ws, ScmWorkspace2 out) {
		// Mode 1 and mode 2 are decided by the mode alone. Every other mode falls through to the
		// custom-context checks below, and their order matters: the CUSTOM_PRIVATE context wins
		// over a process-area owner, and a null context means public only for non-process-area
		// owners.
		int readPermMode = ((Workspace) ws).getReadPermissionMode();
		if (readPermMode == 1) {
			out.setReadScope("team_area_private_scope");
		} else if (readPermMode == 2) {
			// we need to know if we can process this...
			if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)){
				// pre 601 did not have this
				// TODO I18N this.
				out.setReadScope("unknown_scope");
			} else {
			// An access group so is this
			out.setReadScope("access_group_scope");
			
			// populate the access group
			// we use the item type rather than create handle from context id
			// so we don't have to know the namespace
			ScmHandle accessHandle = createHandle(IAccessGroup.ITEM_TYPE.createItemHandle(((Workspace) ws).getCustomContext(), null));
			out.setReadDefersTo(accessHandle);
			}

		} else {
			UUID customContext = ((Workspace) ws).getCustomContext();
			// The constant goes first in this comparison, so a null custom context reaches the
			// null check further down instead of throwing here.
			if (ReadAccessUtils.CUSTOM_PRIVATE.equals(customContext)) {
				// a personal workspace
				out.setReadScope("private_scope");
			} else {
				if (((Workspace) ws).getOwner() instanceof IProcessAreaHandle) {
					// a Team area workspace
					out.setReadScope("process_area_scope");
				} else {
					// Only a workspace with no owning process area and no custom context is
					// reported as public. A non-null context is read as the project area the read
					// access defers to.
					if (customContext == null) {
						out.setReadScope("public_scope");
					} else {
						// a project area workspace
						out.setReadScope("contributor_deferring_scope");
						// we use the item type rather than create handle from context id
						// so we don't have to know the namespace
						ScmHandle projectAreaHandle = createHandle(IProjectArea.ITEM_TYPE.createItemHandle(customContext, null));
						out.setReadDefersTo(projectAreaHandle);
					}
				}
			}
		}
	}

	private void populateScmWorkspace(IWorkspace ws, ScmWorkspace out) {
		out.setName(ws.getName());
		out.setDescription(ws.getDescription());
		out.setItemId(ws.getItemId().getUuidValue());
		out.setOwner(createHandle(ws.getOwner()));
		out.setDateModified(new Timestamp(ws.modified().getTime()));
		out.setStream(ws.isStream());
	}

	private IItemType itemTypeFor(String ownerType) {
		if ("contributor".equals(ownerType)) {
			return IContributor.ITEM_TYPE;
		} else if ("projectarea".equals(ownerType)) {
			return IProjectArea.ITEM_TYPE;
		} else if ("teamarea".equals(ownerType)) {
			return ITeamArea.ITEM_TYPE;
		}

		throw new IllegalArgumentException("Unknown owner type: " + ownerType);
	}

	public ScmNewWorkspaceConfigurationData getNewWorkspaceConfigurationData(
			ParmsNewWorkspaceConfigurationData parms) throws TeamRepositoryException {
		// The stream handle is read before the transaction starts, and the runnable captures it as
		// a final local.
		final IWorkspaceHandle stream = parms.getStreamHandle();
		ScmNewWorkspaceConfigurationData data = runInTransaction(true,
				new IScmTransactionContextRunnable<ScmNewWorkspaceConfigurationData>() {
					public ScmNewWorkspaceConfigurationData run(ScmTransactionContext rtc,
							IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
						return getNewWorkspaceConfigurationData(stream, rtc);
					}
				}, null);
		return data;

	}

	protected ScmNewWorkspaceConfigurationData getNewWorkspaceConfigurationData(IWorkspaceHandle stream,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		ScmNewWorkspaceConfigurationData result = RichRestDTOFactory.eINSTANCE
				.createScmNewWorkspaceConfigurationData();
		// A null stream returns an empty DTO with no proposed name and no read scope.
		if (stream != null) {
			IScmService scm = rtc.service(IScmService.class);
			NewWorkspaceConfigurationData configData = (NewWorkspaceConfigurationData) scm
					.getNewWorkspaceConfigurationData(stream, null);

			result.setProposedName(configData.getProposedName());
			// bit 1 marks a read context; bits 2 and 4 hold the read scope
			if ((configData.getFlags() & 1) != 0) {
				// Masking with 6 keeps only bits 2 and 4, so readScope is 0, 2, 4 or 6. The value
				// 6, with both bits set, matches no case and leaves the read scope unset, as does
				// a clear bit 1.
				int readScope = configData.getFlags() & 6;
				switch (readScope) {
				case 0:
					result.setReadScope("private_scope");
					break;
				case 2:
					result.setReadScope("public_scope");
					break;
				case 4: {
					result.setReadScope("contributor_deferring_scope");
					// The read context from the configuration data is sent back as the handle that
					// read access defers to.
					ScmHandle projectAreaHandle = createHandle(configData.getReadContext());
					result.setReadDefersTo(projectAreaHandle);
				}
					break;
				}
			}
		}
		return result;
	}

	/**
	 * A malformed id is turned into a TeamRepositoryException that wraps a fresh
	 * IllegalArgumentException. The original message is not carried over.
	 */
	private void checkUuid(String uuid) throws TeamRepositoryException {
		try {
			UUID.valueOf(uuid);
		} catch (IllegalArgumentException e) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
	}

	/**
	 * A name without a kind is rejected. A kind without a name is accepted, and its value is not
	 * checked.
	 */
	private void checkNameAndKind(String name, String kind) throws TeamRepositoryException {
		if (name != null) {
			if (kind == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			checkNameKind(kind);
		}
	}

	private void checkNameKind(String kind) throws TeamRepositoryException {
		if (kind.equals("partial ignorecase")) {
			return;
		}
		if (kind.equals("partial")) {
			return;
		}
		if (kind.equals("exact")) {
			return;
		}
		throw new TeamRepositoryException(new IllegalArgumentException());
	}

	/**
	 * This runs before the transaction and mutates parms. maxResultSize is overwritten with the
	 * capped or defaulted value that the helper later passes to the query.
	 */
	private void validate(final ParmsSearchSnapshots parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		// optional fields...
		// if specified, then validate.
		checkNameAndKind(parms.baselineSetName, parms.baselineSetNameKind);
		// The ids are checked here so that UUID.valueOf in getSnapshotSearchCriteria cannot fail
		// on these two fields.
		if (parms.workspaceItemId != null) {
			checkUuid(parms.workspaceItemId);
		}
		if (parms.processAreaItemItemId != null) {
			checkUuid(parms.processAreaItemItemId);
		}

		// cap and or default the max result size
		parms.maxResultSize = SearchRestUtil.getMaxResultSize(parms.maxResultSize);
	}

	public ScmSnapshotList getSearchSnapshots(final ParmsSearchSnapshots parms) throws TeamRepositoryException {
		validate(parms);
		ScmSnapshotList data = runInTransaction(true, new IScmTransactionContextRunnable<ScmSnapshotList>() {
			@Override
			public ScmSnapshotList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return getSearchSnapshotsHelper(parms);
			}
		}, null);
		return data;
	}

	private ScmSnapshotList getSearchSnapshotsHelper(ParmsSearchSnapshots parms) throws TeamRepositoryException {
		IBaselineSetSearchCriteria criteria = getSnapshotSearchCriteria(parms);

		// now call existing service
		ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
		IScmQueryService querySvc = serviceHelper.getScmQueryService();
		ItemQueryResult queryResult = querySvc.findBaselineSets(criteria, parms.maxResultSize, null);

		IItemHandle[] snapshotItemHandles = (IItemHandle[]) queryResult.getItemHandles().toArray(
				new IItemHandle[queryResult.getItemHandles().size()]);
		IRepositoryItemService itemService = (IRepositoryItemService) this
				.getService(IRepositoryItemService.class);
		IItem[] snapshotItems = itemService.fetchItems(snapshotItemHandles, IRepositoryItemService.COMPLETE);
		ScmSnapshotList snapshotList = RichRestDTOFactory.eINSTANCE.createScmSnapshotList();

		for (IItem snapshotItem : snapshotItems) {
			snapshotList.getSnapshots().add(createScmSnapshot((IBaselineSet) snapshotItem));
		}
		return snapshotList;
	}

	private IBaselineSetSearchCriteria getSnapshotSearchCriteria(ParmsSearchSnapshots parms) {
		IBaselineSetSearchCriteria criteria = IBaselineSetSearchCriteria.FACTORY.newInstance();

		if (parms.workspaceItemId != null) {
			criteria.setOwnerWorkspaceOptional((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(
					UUID.valueOf(parms.workspaceItemId), null));
		}

		if (parms.baselineSetName != null) {
			if (parms.baselineSetNameKind.equals("partial ignorecase")) {
				criteria.setPartialNameIgnoreCase(parms.baselineSetName);
			}
			if (parms.baselineSetNameKind.equals("partial")) {
				criteria.setPartialName(parms.baselineSetName);
			}
			if (parms.baselineSetNameKind.equals("exact")) {
				criteria.setExactName(parms.baselineSetName);
			}
		}

		// recreate the process area item handle
		if (parms.processAreaItemItemId != null) {
			// The process-area type and namespace are not validated. ItemUtil.itemTypeFor resolves
			// them, and the handle it builds is cast to IProcessAreaHandle.
			IItemType itemType = ItemUtil.itemTypeFor(parms.processAreaItemType, parms.processAreaItemTypeNamespace);

			IProcessAreaHandle processAreaHandle = (IProcessAreaHandle) itemType.createItemHandle(UUID
					.valueOf(parms.processAreaItemItemId), null);

			criteria.setProcessArea(processAreaHandle);
		}

		// populate modified before and after
		if (parms.modifiedAfter > 0L) {
			criteria.setModifiedAfterOptional(new Date(parms.modifiedAfter));
		}
		if (parms.modifiedBefore > 0L) {
			criteria.setModifiedBeforeOptional(new Date(parms.modifiedBefore));
		}

		return criteria;
	}

	private void validate(final ParmsGetSnapshot parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// An empty or missing id list is rejected up front. The ids themselves are not validated,
		// so a malformed one fails later in UUID.valueOf inside the transaction.
		if ((parms.snapshotItemIds == null) || (parms.snapshotItemIds.length <= 0)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
	}

	public ScmSnapshotList getSnapshots(final ParmsGetSnapshot parms) throws TeamRepositoryException {
		validate(parms);

		ScmSnapshotList data = runInTransaction(true, new IScmTransactionContextRunnable<ScmSnapshotList>() {
			@Override
			public ScmSnapshotList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return getSnapshot0(parms);
			}
		}, null);
		return data;
	}

	private ScmSnapshotList getSnapshot0(ParmsGetSnapshot parms) throws TeamRepositoryException {
		List<IBaselineSetHandle> toFetch = NewCollection.arrayList();
		// One handle is built per requested id, and all of them are fetched in a single batch.
		for (int i = 0; i < parms.snapshotItemIds.length; i += 1) {
			String itemID = parms.snapshotItemIds[i];
			IBaselineSetHandle handle = (IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(
					UUID.valueOf(itemID), null);
			toFetch.add(handle);
		}
		IRepositoryItemService itemService = (IRepositoryItemService) this
				.getService(IRepositoryItemService.class);

		IItem[] baselineSets = itemService.fetchItems(toFetch.toArray(new IBaselineSetHandle[toFetch.size()]),
				IRepositoryItemService.COMPLETE);

		ScmSnapshotList result = RichRestDTOFactory.eINSTANCE.createScmSnapshotList();
		for (IItem baselineSet : baselineSets) {
			result.getSnapshots().add(createScmSnapshot((IBaselineSet) baselineSet));
		}
		return result;
	}

	/**
	 * Returns the first of the client's locales.
	 */
	protected Locale getClientLocale() {
		// This takes only the first element and assumes the enumeration is non-empty. If it is
		// empty, nextElement throws NoSuchElementException.
		return (Locale) getClientLocales().nextElement();
	}

	private ScmSnapshot createScmSnapshot(IBaselineSet baselineSet) throws TeamRepositoryException {
		ScmSnapshot result = RichRestDTOFactory.eINSTANCE.createScmSnapshot();
		result.setName(baselineSet.getName());
		result.setComment(baselineSet.getComment());

		IRepositoryItemService repoItemService = (IRepositoryItemService) this
				.getService(IRepositoryItemService.class);
		// The creator is fetched with an extra call for each snapshot, so a list of N snapshots
		// costs N creator fetches plus N owner fetches.
		Contributor creator = (Contributor) repoItemService.fetchItem(baselineSet.getCreator(),
				IRepositoryItemService.COMPLETE);
		ScmContributor contributorDTO = createContributor(creator);

		result.setCreator(contributorDTO);
		result.setCreationDate(new Timestamp(baselineSet.getCreationDate().getTime()));
		result.setModificationDate(new Timestamp(baselineSet.modified().getTime()));
		for (IBaselineHandle baselineHandle : baselineSet.getBaselines()) {
			result.getBaselineItemIds().add(baselineHandle.getItemId().getUuidValue());
		}
		IWorkspaceHandle workspaceHandle = baselineSet.getOwner();
		// If the owning workspace has been deleted, the snapshot is still returned. Its owner DTO
		// then carries only the item id and a placeholder name built from that id.
		try {
			// attempt to fetch the workspace and if it is not found, we fall back to returning just the handle
			IWorkspace workspace = (IWorkspace) repoItemService.fetchItem(workspaceHandle,
					IRepositoryItemService.COMPLETE);

			ScmWorkspace wDTO = asScmWorkspaceDTO(workspace);

			result.setOwner(wDTO);
		} catch (ItemNotFoundException e) {
			final ScmWorkspace out = RichRestDTOFactory.eINSTANCE.createScmWorkspace();

			// set a placeholder name since we don't know what it was
			out.setName(NLS.bind(Messages.getString("ScmRichClientRestService.1"), workspaceHandle
					.getItemId().getUuidValue()));
			out.setItemId(workspaceHandle.getItemId().getUuidValue());
			result.setOwner(out);
		}
		result.setItemId(baselineSet.getItemId().getUuidValue());
		return result;
	}

	public ScmServerInfo getServerInfo() throws TeamRepositoryException {
		ScmServerInfo info = RichRestDTOFactory.eINSTANCE.createScmServerInfo();
		// Only the component-hierarchy flag is reported, and it is read on every call.
		info.setComponentHierarchiesEnabled(getScmService().isHierarchicalComponentsEnabled(null));
		return info;
	}

}
