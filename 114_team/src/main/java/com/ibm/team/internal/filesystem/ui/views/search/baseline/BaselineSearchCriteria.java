/*
 * Holds the criteria for a baseline search in one repository, built with create and chained
 * setters that each return this. getQuery binds a new BaselineSearchQuery to this object, and that
 * query reads the fields through the getters each time it fetches. Unset criteria are represented
 * by null item IDs, an empty text and null dates. getSearchName turns the criteria that are set
 * into a readable label, fetching the named contributor and component from the repository.
 */
package com.ibm.team.internal.filesystem.ui.views.search.baseline;

import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.RepositoryUtils;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchInput;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class BaselineSearchCriteria extends AbstractSearchInput<BaselineWrapper> {

	private ITeamRepository repo;
	/**
	 * A null item of the contributor type means no creator filter; callers test it with isNull
	 * rather than against null.
	 */
	private ItemId<IContributor> createdBy= ItemId.getNullItem(IContributor.ITEM_TYPE);
	private ItemId<IComponent> component= ItemId.getNullItem(IComponent.ITEM_TYPE);
	private String fullText= ""; //$NON-NLS-1$
	private Date modifiedBefore= null;
	private Date modifiedAfter= null;

	private BaselineSearchCriteria(ITeamRepository repo) {
		this.repo= repo;
	}

	public static BaselineSearchCriteria create(ITeamRepository repo) {
		return new BaselineSearchCriteria(repo);
	}
	
	@Override
	public ISetWithListeners<BaselineWrapper> getQuery(IOperationRunner operationRunner, boolean lazyUpdates) {
		return new BaselineSearchQuery(operationRunner, this);
	}
	
	public String getSearchName(IProgressMonitor monitor) throws TeamRepositoryException {
		// The contributor and component are fetched together in one call, even when they are null
		// items. A missing result only matters when that criterion is set, and then it falls back
		// to an "unknown" name.
		Map<ItemId<IItem>, IItem> fetched= RepoFetcher.fetchCurrents(repo, monitor, createdBy, component);
		IContributor contributor= (IContributor)fetched.get(createdBy);
		IComponent fetchedComponent= (IComponent)fetched.get(component);
		String contributorName= contributor == null ? Messages.BaselineSearchCriteria_unknownContributorName : contributor.getName();
		String componentName= fetchedComponent == null ? Messages.BaselineSearchCriteria_unknownComponentName : fetchedComponent.getName();
		// Each set criterion wraps the label built so far in another phrase. For example, a
		// creator plus the text "rel" gives the noun, then the created-by phrase around it, then
		// the containing-text phrase around that, and finally the repository phrase.
		String searchName= Messages.BaselineSearchCriteria_baselinesNoun; 
		if (!createdBy.isNull())
			searchName= NLS.bind(Messages.BaselineSearchCriteria_nounCreatedByPhrase, searchName, contributorName); 
		if (!component.isNull())
			searchName= NLS.bind(Messages.BaselineSearchCriteria_nounBelongingToComponentPrase, searchName, componentName); 
		if (!fullText.equals("")) //$NON-NLS-1$
			searchName= NLS.bind(Messages.BaselineSearchCriteria_nounContainingTextPhrase, searchName, fullText); 
		// Dates use the default locale's date style. When both dates are set, the between-dates
		// phrase takes the after date first and the before date second.
		DateFormat format= DateFormat.getDateInstance(); 
		if (modifiedBefore != null && modifiedAfter != null)
			searchName= NLS.bind(Messages.BaselineSearchCriteria_nounModifiedBetweenDatesPhrase, new String[] { searchName, format.format(modifiedAfter), format.format(modifiedBefore)}); 
		else if (modifiedBefore != null)
			searchName= NLS.bind(Messages.BaselineSearchCriteria_nounModifiedBeforeDatePhrase, searchName, format.format(modifiedBefore)); 
		else if (modifiedAfter != null)
			searchName= NLS.bind(Messages.BaselineSearchCriteria_nounModifiedAfterDatePhrase, searchName, format.format(modifiedAfter)); 
		searchName= NLS.bind(Messages.AbstractSearchInput_searchNameOnRepository, searchName, RepositoryUtils.getLabel(repo)); 
		return searchName;
	}
	
	public ITeamRepository getRepo() {
		return repo;
	}
	
	public ItemId<IContributor> getCreatedBy() {
		return createdBy;
	}
	
	public ItemId<IComponent> getComponent() {
		return component;
	}
	
	public String getFullText() {
		return fullText;
	}
	
	public Date getModifiedBefore() {
		return modifiedBefore;
	}
	
	public Date getModifiedAfter() {
		return modifiedAfter;
	}
	
	public BaselineSearchCriteria setRepo(ITeamRepository repo) {
		this.repo= repo;
		return this;
	}
	
	public BaselineSearchCriteria setCreatedBy(ItemId<IContributor> createdBy) {
		this.createdBy= createdBy;
		return this;
	}
	
	public BaselineSearchCriteria setComponent(ItemId<IComponent> component) {
		this.component= component;
		return this;
	}
	
	public BaselineSearchCriteria setFullText(String fullText) {
		this.fullText= fullText;
		return this;
	}
	
	public BaselineSearchCriteria setModifiedBefore(Date modifiedBefore) {
		this.modifiedBefore= modifiedBefore;
		return this;
	}
	
	public BaselineSearchCriteria setModifiedAfter(Date modifiedAfter) {
		this.modifiedAfter= modifiedAfter;
		return this;
	}
}
