/*
 * Describes a change between two repository states of a versionable in a component, identified by
 * its repository and component id, and can be saved to and restored from preferences. The
 * accessors for file items, link targets, properties and charsets each call fetchItems first.
 * fetchItems retrieves both states in one RepoFetcher request and stores them in the before and
 * after fields. The repository is saved under both its UUID and its URI; restoring tries the UUID
 * first and falls back to the URI. equals and hashCode add the component and repository to the
 * superclass identity.
 */
package com.ibm.team.filesystem.rcp.core.internal.patches;

import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.IContentProperties;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.rcp.core.internal.InternalPreferencesUtil;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.patches.PatchOp;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.preferences.PreferencesUtil;
import com.ibm.team.repository.rcp.core.preferences.SerializationContext;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.prefs.Preferences;

public class PureStateChangeOp extends AbstractStateChangeOp {
	
	/**
	 * Preference keys shared by save and the restoring constructor; changing a value stops ops
	 * saved under the old key from being restored.
	 */
	static final String ATTR_COMPONENT = "component"; //$NON-NLS-1$
	static final String ATTR_REPOSITORY = "repo"; //$NON-NLS-1$
	static final String ATTR_REPOSITORY_ID = "repoId"; //$NON-NLS-1$

	private final ITeamRepository repository;
	private final ItemId<IComponent> component;
	/**
	 * Filled by fetchItems; null before the first fetch, and null whenever the fetched map lacks
	 * that state.
	 */
	private IVersionable afterFullState;
	private IVersionable beforeFullState;

	public PureStateChangeOp(SerializationContext ctxt,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// super(ctxt) restores the base state first. The component and repository are then read
		// from the same preferences, and any CoreException surfaces as a
		// FileSystemStatusException.
		super(ctxt);
		Preferences savedState = ctxt.getPrefs();
		try {
			component = InternalPreferencesUtil.getItemId(savedState, ATTR_COMPONENT);
			repository = getRepository(savedState, ATTR_REPOSITORY, ATTR_REPOSITORY_ID);
		} catch (CoreException e) {
			throw FileSystemStatusException.fromCoreException(null, e);
		}
		
	}

	public PureStateChangeOp(ITeamRepository repository,
			ItemId<IComponent> component, StateId beforeState,
			StateId afterState, VersionablePath knownPathSegments) {
		super(beforeState, afterState, knownPathSegments);
		this.repository = repository;
		this.component = component;
	}
	
	@Override
	public void save(SerializationContext ctxt, IProgressMonitor monitor) throws CoreException {
		super.save(ctxt, monitor);
		Preferences whereToSave = ctxt.getPrefs();
		
		InternalPreferencesUtil.putItemId(whereToSave, ATTR_COMPONENT, component);
		putRepository(whereToSave, ATTR_REPOSITORY, ATTR_REPOSITORY_ID, repository);
	}
	
	private static ITeamRepository getRepository(Preferences prefs, String key, String keyId)
	throws CoreException, TeamRepositoryException {
		ITeamRepository repo = null;
		try {
			// The UUID is tried first. A missing id, an unknown id or a CoreException while
			// reading it all fall through to the URI lookup, and the exception is only logged.
			String repoId = PreferencesUtil.getString(prefs, keyId);
			if (repoId!=null) {
				repo = RepositoryUtils.getTeamRepositoryById(UUID.valueOf(repoId));
				if (repo!=null)
					return repo;
			}
		} catch (CoreException e) {
			StatusUtil.log(e.getMessage(), e);
		}
		
		// fall back to looking the repository up by its URI
		String repoString = PreferencesUtil.getString(prefs, key);
		repo =  RepositoryUtils.getTeamRepository(repoString, 4);
		// If the URI lookup also fails, restoring fails with a TeamRepositoryException rather than
		// leaving repository null.
		if (repo == null) {
			throw new TeamRepositoryException(NLS.bind(Messages.PureStateChangeOp_0, Integer.valueOf(4)));
		}
		return repo;
	} 
	
	/**
	 * Both keys are written, so getRepository can resolve by UUID and still fall back to the URI.
	 */
	static void putRepository(Preferences prefs, String key, String keyId, ITeamRepository repo) {
		PreferencesUtil.putString(prefs, keyId, repo.getId().getUuidValue());
		PreferencesUtil.putString(prefs, key, repo.getRepositoryURI());
	}

	public ITeamRepository getRepository() {
		return repository;
	}

	public ItemId<IComponent> getComponent() {
		return component;
	}

	@Override
	public String getAfterLinkTarget(SubMonitor monitor)
			throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// Each call refetches both states; only the after state is read, and anything other than a
		// symbolic link yields null.
		fetchItems(progress.newChild(100));
		if (afterFullState instanceof ISymbolicLink) {
			return ((ISymbolicLink) afterFullState).getTarget();
		}
		return null;
	}

	@Override
	public boolean getAfterLinkIsDirectory(SubMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		fetchItems(progress.newChild(100));
		if (afterFullState instanceof ISymbolicLink) {
			return ((ISymbolicLink)afterFullState).isDirectoryLink();
		}
		return false;
	}
	
    private void fetchItems(IProgressMonitor monitor)
        throws TeamRepositoryException {
        // Both ids go into one set, so a single RepoFetcher call retrieves them. If before and
        // after are equal, the set holds one id and both fields receive the same item.
        Set<StateId<IVersionable>> toFetch = new HashSet<StateId<IVersionable>>();
        toFetch.add(getBeforeState());
        toFetch.add(getAfterState());
        Map<StateId<IVersionable>, IVersionable> fetched = RepoFetcher
            .fetchItems(repository, toFetch, monitor);
        beforeFullState = fetched.get(getBeforeState());
        afterFullState = fetched.get(getAfterState());
    }


	@Override
	public PatchOp copy() {
		// The copy keeps only the identity fields; fetched items are not carried over and are
		// fetched again on demand.
		return new PureStateChangeOp(repository, component, getBeforeState(), getAfterState(), getKnownPathSegments());
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so ops that are equal by component and repository also
		// hash equally.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((component == null) ? 0 : component.hashCode());
		result = prime * result
				+ ((repository == null) ? 0 : repository.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		PureStateChangeOp other = (PureStateChangeOp) obj;
		if (component == null) {
			if (other.component != null)
				return false;
		} else if (!component.equals(other.component))
			return false;
		if (repository == null) {
			if (other.repository != null)
				return false;
		} else if (!repository.equals(other.repository))
			return false;
		return true;
	}

	@Override
	public String getAfterCharset(IProgressMonitor monitor) throws TeamRepositoryException {
		IFileItem item = getAfterFileItem(monitor);
		// A missing file item, or one with no recorded encoding, yields CHARACTER_ENCODING_UNKNOWN
		// rather than null.
		if (item != null && item.getContent().getCharacterEncoding()!=null)
			return item.getContent().getCharacterEncoding();
		
		return IContentProperties.CHARACTER_ENCODING_UNKNOWN;
	}

	@Override
	public String getBeforeCharset(IProgressMonitor monitor) throws TeamRepositoryException {
		IFileItem item = getBeforeFileItem(monitor);
		if (item != null && item.getContent().getCharacterEncoding()!=null)
			return item.getContent().getCharacterEncoding();
		
		return IContentProperties.CHARACTER_ENCODING_UNKNOWN;
	}

    /**
     * Returns the before state only when it is a file item. Folders, links and states that did not
     * fetch give null, which callers treat as having no file content.
     */
    protected IFileItem getBeforeFileItem(IProgressMonitor monitor)
        throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        fetchItems(progress.newChild(100));
        if (beforeFullState instanceof IFileItem)
            return (IFileItem) beforeFullState;
        return null;
    }

    protected IFileItem getAfterFileItem(IProgressMonitor monitor)
        throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        fetchItems(progress.newChild(100));
        if (afterFullState instanceof IFileItem)
            return (IFileItem) afterFullState;
        return null;
    }

    /**
     * Unlike the file-item getters, this returns the fetched versionable whatever its kind, or
     * null.
     */
    protected IVersionable getBeforeItem(IProgressMonitor monitor)
        throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        fetchItems(progress.newChild(100));
        return beforeFullState;
    }

    protected IVersionable getAfterItem(IProgressMonitor monitor)
        throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        fetchItems(progress.newChild(100));
        return afterFullState;
    }
    @Override
    public PropertyDelta getPropertyDelta(IProgressMonitor monitor) throws TeamRepositoryException {
        // A delete reports an empty delta, and neither state is fetched.
        if (isDelete())
            return PropertyDelta.getEmptyDelta();
    
        SubMonitor progress = SubMonitor.convert(monitor, 2);
        IVersionable beforeItem = getBeforeItem(progress.newChild(1));
        IVersionable afterItem = getAfterItem(progress.newChild(1));
        // A missing before item is compared as an empty property map. Past the delete check, the
        // after item is dereferenced directly, so it must resolve.
        if (beforeItem == null)
            return PropertyDelta.createDelta(new HashMap<String, String>(), afterItem.getUserProperties());
        return PropertyDelta.createDelta(beforeItem.getUserProperties(), afterItem.getUserProperties());
    }

    @Override
    protected Map<String, String> getBeforeProperties(IProgressMonitor monitor) throws TeamRepositoryException {
        IVersionable beforeItem = getBeforeItem(monitor);
        // No before item gives a fresh empty map instead of null.
        if (beforeItem == null)
            return new HashMap<String, String>();
        return beforeItem.getUserProperties();
    }

	@Override
	public boolean hasContentChange(SubMonitor progress)
			throws TeamRepositoryException {
		// Base ops report no content change; PureFileStateChangeOp overrides this to compare file
		// contents.
		return false;
	}


}
