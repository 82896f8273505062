/*
 * Supplies the base read-access validator with every lookup it needs by delegating each one to a
 * single ScmTransactionContext. These lookups cover fetching items, the items the context reports
 * as modified and its new non-current states. They also cover the mediator, services, process
 * areas, the logged-in contributor, component owners, the repository id and tracing. Permission
 * checks therefore run against whatever state that one context holds.
 */
package com.ibm.team.scm.service.internal.permissions;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.ManagedItemHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.STCItemProvider;

import java.util.List;
import java.util.Map;

public class StcValidator extends BaseReadAccessValidator implements IScmReadAccessValidator {

	/**
	 * The context shared by every override; it is set once in the constructor.
	 */
	private final ScmTransactionContext rtc;

	public StcValidator(ScmTransactionContext ctx)
	{
		this.rtc = ctx;
	}
	
	/**
	 * The unchecked cast covers the FetchUtil result; skipNotFound is passed through unchanged.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected List<? extends ManagedItem> fetchLatest(
			List<? extends IManagedItemHandle> values, boolean skipNotFound) throws TeamRepositoryException {
		return FetchUtil.fetchAllLatest(values,rtc,skipNotFound); 
	}
	@Override
	protected Map<UUID, ? extends IItemHandle> getModifiedItems(
			IItemType itemType) {
		return rtc.getModifiedItems(itemType);
	}
	@Override
	protected IScmDataMediator getMediator() {
		return rtc.getScmMediator();
	}
	@Override
	protected <T> T getService(Class<T> clazz) {
		return rtc.service(clazz);
	}
	@Override
	protected ManagedItem fetchLatest(ManagedItemHandle handle)
			throws TeamRepositoryException {
		return (ManagedItem) rtc.fetchLatest(handle);		
	}
	@Override
	protected boolean isRemote(IManagedItem item) {
		return rtc.isRemote(item);
	}
	/**
	 * The item provider wraps the same context, so process-area lookups also read through it.
	 */
	@Override
	protected IProcessAreaHandle getProcessArea(IManagedItem item) throws TeamRepositoryException {
		return ProcessUtils.getProcessArea(item, new STCItemProvider(rtc));
	}
	@Override
	protected IContributor getLoggedInContributor() throws TeamRepositoryException {
		return rtc.getLoggedInContributor();
	}
	@Override
	protected ComponentOwnerHandle getComponentOwnerRecord(Component component)
			throws TeamRepositoryException {
		return ComponentUtils.findOwner(component, rtc);
	}
	@Override
	protected Map<UUID, ? extends IItemHandle> getNewNoncurrentStates(
			IItemType itemType) {
		return rtc.getNonCurrentStatesInTransaction(itemType);
	}
	/**
	 * Built for this context. validateVersionables obtains it through the base class's
	 * getVersionablePermissionProvider and passes the context again on each call.
	 */
	@Override
	protected IVersionablePermissionProvider createVersionablePermissionProvider() {
		return VersionablePermissionsProvider.createFor(rtc);
	}
	@Override
	public boolean[] validateVersionables(IComponentHandle component,	IVersionableHandle... versionables) throws TeamRepositoryException {
		IVersionablePermissionProvider permissionService = getVersionablePermissionProvider();
		return permissionService.validateForRead(rtc, component, versionables);
	}
	/**
	 * The repository id is the item id of the repository root.
	 */
	@Override
	protected UUID getRepoId() throws TeamRepositoryException {
		return rtc.repositoryItemService().getRepositoryRoot().getItemId();
}

	/**
	 * Returns false, rather than throwing, when the context has no trace log.
	 */
	@Override
	protected boolean isTraceEnabled() {
		if (rtc.getTraceLog() != null && rtc.getTraceLog().isTraceEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * Messages are dropped without notice when the context has no trace log.
	 */
	@Override
	protected void trace(String message, Throwable arg) {
		if (rtc.getTraceLog() != null) {
			rtc.getTraceLog().trace(message, arg);
		}
	}
}
