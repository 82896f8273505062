/*
 * Runs a baseline search for a BaselineSearchCriteria and returns the matches as BaselineWrapper
 * objects. fetchResult converts the criteria into an IBaselineSearchCriteria, asks the
 * repository's workspace manager for at most maxToShow baseline handles, and then fetches those
 * baselines and their components to build the wrappers. The result cap comes from a system
 * property, with a default of 1024. No change listeners are attached, so results change only when
 * a fetch runs again.
 */
package com.ibm.team.internal.filesystem.ui.views.search.baseline;

import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.RepositoryQuery;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IBaselineSearchCriteria;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class BaselineSearchQuery extends RepositoryQuery<BaselineWrapper> {
	/**
	 * Used when SCM_MAX_BASELINE_QUERY_RESULTS is absent or rejected.
	 */
	private static final int DEFAULT_MAX_TO_SHOW = 1024;
	private int maxToShow = DEFAULT_MAX_TO_SHOW;
	private BaselineSearchCriteria criteria;

	/**
	 * With the property set to "500" the cap becomes 500. With "0" or "-3" the cap is reset to
	 * 1024 and the bad value is logged. With "abc" parseInt throws before any assignment, so the
	 * cap stays 1024 and the value is logged.
	 */
	private void initMaxToShow() {
		String userDefinedMaxToShow = System.getProperty("SCM_MAX_BASELINE_QUERY_RESULTS");
		if (userDefinedMaxToShow != null) {
			try {
				maxToShow = Integer.parseInt(userDefinedMaxToShow);
				if (maxToShow <= 0) {
					maxToShow = DEFAULT_MAX_TO_SHOW;
					StatusUtil.log(this, NLS.bind(Messages.BaselineSearchQuery_badProperty, userDefinedMaxToShow, "SCM_MAX_BASELINE_QUERY_RESULTS"));
				}
			} catch (NumberFormatException e) {
				StatusUtil.log(this, NLS.bind(Messages.BaselineSearchQuery_badProperty, userDefinedMaxToShow, "SCM_MAX_BASELINE_QUERY_RESULTS"));
			}
		}
	}

	/**
	 * Package-private; BaselineSearchCriteria.getQuery creates these, passing its repository to
	 * the superclass.
	 */
	BaselineSearchQuery(IOperationRunner operationRunner, BaselineSearchCriteria searchCriteria) {
		super(searchCriteria.getRepo(), operationRunner);
		this.criteria= searchCriteria;
		initMaxToShow();
	}
	
	protected List<BaselineWrapper> fetchResult(boolean needsRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
		// The search itself gets 75 of the 100 progress units and wrapping gets 20.
		SubMonitor progress= SubMonitor.convert(monitor, 100);
		IBaselineSearchCriteria criteria= createQuery();
		List<IBaselineHandle> handles= SCMPlatform.getWorkspaceManager(getRepository()).findBaselines(criteria, maxToShow, progress.newChild(75));
		List<ItemId<IBaseline>> baselineIds= ItemLists.handlesToIds(handles);
		return createWrappers(getRepository(), baselineIds, progress.newChild(20));
	}

	/**
	 * Baselines take 40 of the 50 progress units and components take 10. Components go through a
	 * set, so a component shared by many baselines is fetched once. The output keeps the search
	 * order of baselineIds, and any baseline or component that is missing from the fetched maps is
	 * left out.
	 */
	private static List<BaselineWrapper> createWrappers(ITeamRepository repo, List<ItemId<IBaseline>> baselineIds, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress= SubMonitor.convert(monitor, 50);
		List<BaselineWrapper> nextResult= new ArrayList<BaselineWrapper>();
		Map<ItemId<IBaseline>, IBaseline> fetchedBaselines= RepoFetcher.fetchCurrents(repo, baselineIds, progress.newChild(40));
		Set<ItemId<IComponent>> componentIds= new HashSet<ItemId<IComponent>>();
		for (IBaseline next : fetchedBaselines.values()) {
			componentIds.add(new ItemId<IComponent>(next.getComponent()));
		}
		Map<ItemId<IComponent>, IComponent> fetchedComponents= RepoFetcher.fetchCurrents(repo, componentIds, false, progress.newChild(10));
		for (ItemId<IBaseline> next : baselineIds) {
			IBaseline fetchedBaseline= fetchedBaselines.get(next);
			if (fetchedBaseline == null)
				continue;
			ItemId<IComponent> componentId= new ItemId<IComponent>(fetchedBaseline.getComponent());
			IComponent fetchedComponent= fetchedComponents.get(componentId);
			if (fetchedComponent == null)
				continue;
			BaselineWrapper wrapper= new BaselineWrapper(repo, fetchedBaseline, fetchedComponent);
			nextResult.add(wrapper);
		}
		return nextResult;
	}

	/**
	 * Only criteria that are set reach the search object. A null component or creator, null dates
	 * and empty text add no filter.
	 */
	private IBaselineSearchCriteria createQuery() {
		IBaselineSearchCriteria result= IBaselineSearchCriteria.FACTORY.newInstance();
		if (!criteria.getComponent().isNull())
			result.setComponentRequired((IComponentHandle)criteria.getComponent().toHandle());
		if (criteria.getModifiedAfter() != null)
			result.setModifiedAfterOptional(criteria.getModifiedAfter());
		if (criteria.getModifiedBefore() != null)
			result.setModifiedBeforeOptional(criteria.getModifiedBefore());
		if (!criteria.getCreatedBy().isNull())
			result.getFilterByCreatorOptional().add((IContributorHandle)criteria.getCreatedBy().toHandle());
		if (!criteria.getFullText().equals("")) //$NON-NLS-1$
			result.setPartialName(WorkspaceUtil.convertToQueryPattern(criteria.getFullText(), true, true));
		return result;
	}

	/**
	 * Left empty, so this query never signals changes by itself.
	 */
	@Override
	protected void attachListeners() {
	}

	@Override
	protected void detachListeners() {
	}

	@Override
	public String getName() {
		return Messages.BaselineSearchQuery_0; 
	}

}
