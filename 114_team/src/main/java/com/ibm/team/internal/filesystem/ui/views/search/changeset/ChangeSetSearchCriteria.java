/*
 * Turns a repository connection, a change set search criteria object and a result cap into
 * something the search view can run and name. getQuery builds a ChangeSetQuery from the three
 * values. getSearchName builds a readable title: it fetches the current author, component, context
 * and suspending contributor from the repository, then wraps each set criterion around the running
 * text with NLS.bind. getDescription is shared static help that turns a context handle into
 * stream, workspace or baseline wording.
 */
package com.ibm.team.internal.filesystem.ui.views.search.changeset;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.RepositoryUtils;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchInput;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.sql.Timestamp;
import java.text.DateFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class ChangeSetSearchCriteria extends AbstractSearchInput {
    private ITeamRepository repo;
    private IChangeSetSearchCriteria criteria;
	private int maxResults;
    
    /**
     * Package-private, so instances come from code in this package;
     * ChangeSetSearchCriteriaPart.getResult creates one from the state of its widgets.
     */
    ChangeSetSearchCriteria(ITeamRepository repo, IChangeSetSearchCriteria criteria, int maxResults) {
        this.repo = repo;
        this.criteria = criteria;
    	this.maxResults = maxResults;
    }
    
    public ISetWithListeners getQuery(IOperationRunner runner, boolean lazyUpdates) {
    	ChangeSetQuery query = new ChangeSetQuery(repo, criteria, maxResults, runner);
		// Lazy updates switch auto-update off, so the query refreshes only when asked rather than
		// tracking changes on its own.
		query.setAutoUpdate(!lazyUpdates);
        return query;
    }
    
    public String getSearchName(IProgressMonitor monitor) throws TeamRepositoryException {
        // The monitor is converted without a total, and each repository fetch below claims one
        // child tick, so progress advances once per looked-up item.
        SubMonitor progress = SubMonitor.convert(monitor);
        // Each non-null criterion wraps the text so far in its phrase. With an author and a
        // component set, the noun is first bound into the created-by phrase, and that result into
        // the in-component phrase, so phrases nest in the order the checks run.
        String searchName = Messages.ChangeSetSearchCriteriaPart_changeSetsNoun;
        
        IContributorHandle author = criteria.getAuthor();
        if (author != null) {
            IContributor contributor = (IContributor) RepoFetcher.fetchCurrent(repo, new ItemId(author),
                    progress.newChild(1));
            searchName = NLS.bind(Messages.ChangeSetSearchCriteriaPart_createdByPhrase, searchName,
                    contributor.getName());
        }
        IComponentHandle component = criteria.getComponent();
        if (component != null) {
            IComponent cmp = (IComponent) RepoFetcher.fetchCurrent(repo, new ItemId(component),
                    progress.newChild(1));
            searchName = NLS.bind(Messages.ChangeSetSearchCriteriaPart_inComponentPhrase, searchName,
                    cmp.getName());
        }
        IContextHandle context = criteria.getContext();
        // The context is not named directly; getDescription fetches it and picks stream, workspace
        // or baseline wording for it.
        if (context != null) {
            searchName = NLS.bind(Messages.ChangeSetSearchCriteriaPart_inLocationPhrase, searchName,
                    getDescription(repo, context,progress.newChild(1)));
        }
		IContributorHandle suspendedBy = criteria.getSuspendedBy();
		if (suspendedBy != null) {
			IContributor contributor = (IContributor) RepoFetcher.fetchCurrent(repo, new ItemId(suspendedBy), progress.newChild(1));
			searchName = NLS.bind(Messages.ChangeSetSearchCriteriaPart_suspendedByPhrase, searchName, contributor.getName());
		}
		// The date formatter uses the default style and locale, and one instance serves both date
		// bounds.
		DateFormat format = DateFormat.getDateInstance();
		Timestamp modifiedAfter = criteria.getModifiedAfter();
		if (modifiedAfter != null) {
			searchName = NLS.bind(Messages.ChangeSetSearchCriteriaPart_createdAfterPhrase, searchName, format.format(modifiedAfter));
		}
		Timestamp modifiedBefore = criteria.getModifiedBefore();
		if (modifiedBefore != null) {
			searchName = NLS.bind(Messages.ChangeSetSearchCriteriaPart_createdBeforePhrase, searchName, format.format(modifiedBefore));
		}
        // The repository label is applied last, so it always wraps the whole phrase, even when no
        // criterion is set and only the noun remains.
        searchName = NLS.bind(Messages.AbstractSearchInput_searchNameOnRepository, searchName, RepositoryUtils.getLabel(repo));
        return searchName;
    }

    /**
     * Get a user-friendly description of the given context 
     * @param repo - the repo connection
     * @param context - the context whose description is needed
     * @param progress - for reporting progress and cancellation
     * @return - a user-friendly description of the context
     * @throws TeamRepositoryException 
     */
	public static String getDescription(ITeamRepository repo, IContextHandle context, SubMonitor progress)
			throws TeamRepositoryException {
		IItem cmp = RepoFetcher.fetchCurrent(repo, new ItemId(context), progress);
		// Workspaces and streams share the IWorkspace type, so isStream decides which decorated
		// label is used.
		if (cmp instanceof IWorkspace) {
			IWorkspace workspace = (IWorkspace) cmp;
			if (workspace.isStream()) { 
				return NLS.bind(Messages.ChangeSetSearchCriteria_decorateStreamName, workspace.getName());
			} else {
				return NLS.bind(Messages.ChangeSetSearchCriteriaPart_decoratedWorkspaceName, workspace.getName());
			}
		} else if (cmp instanceof IBaseline) {
			IBaseline baseline = (IBaseline) cmp;
			return NLS.bind(Messages.ChangeSetSearchCriteriaPart_decoratedBaselineName, baseline.getName());
		}
		// A context that fetches as neither a workspace nor a baseline gets the generic
		// unknown-context text rather than an exception.
		return Messages.ChangeSetSearchCriteriaPart_unknownContext;
	}

}
