/*
 * Specializes the repository tree panel so that only repositories and their projects are browsed
 * and one project can be picked. The tree root is an invisible node holding one child per
 * repository from the repository list, and it is built only when no root exists yet. The name
 * filter always lets repository nodes through, so matching projects beneath them stay reachable.
 * Selecting a URI records the repository node to expand and the project node to select, then
 * schedules the repository's expand query. isComplete turns the current tree selection into the
 * chosen project.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIMessages;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A tree panel to browse repositories and projects
 * @see ExistingResourcePanel
 *
 */
public class ExistingProjectPanel extends ExistingResourcePanel {

	/**
	 * Invisible root of the tree: it passes the current repository to the RepositoryNode
	 * constructor, reports the given repository nodes as its children, and has empty labels and no
	 * image.
	 */
	protected class RepositoryListNode  extends RepositoryNode
	{
		ArrayList<RepositoryNode> repositoryNodeList = new ArrayList<RepositoryNode>();
		
		protected RepositoryListNode(ArrayList<RepositoryNode> repositoryList) {
			super(currentRepository);
			repositoryNodeList = repositoryList;
		}
		
		@Override
		protected boolean childrenRetrieved() {
			// Children come from the list handed to the constructor, so there is nothing to fetch.
			return true;
		}


		@Override
		public boolean equals(Object object) {
			if (object instanceof RepositoryListNode)
			{
				RepositoryListNode repoNode = (RepositoryListNode)object;
				if (repositoryNodeList == null || repoNode.repositoryNodeList == null)
					return false;
				// Two roots are equal when each list contains the other's nodes and the sizes
				// match, regardless of order; the size check stops a list from matching a larger
				// superset. With duplicates, [a,a,b] and [a,b,b] still compare equal.
				if (repositoryNodeList.containsAll(repoNode.repositoryNodeList) && repositoryNodeList.size()==repoNode.repositoryNodeList.size())
					return true;
			}
			return false;	
		}
		
		@Override
		protected TreeNode[] getChildren() {
			return repositoryNodeList.toArray(new TreeNode[repositoryNodeList.size()]);
		}

		@Override
		protected Image getImage() {
			return null;
		}
		@Override
		protected String getLabel() {
			return ""; //$NON-NLS-1$
		}
		@Override
		protected String getShortLabel() {
			return ""; //$NON-NLS-1$
		}
		@Override
		public boolean hasChildren() {
			return true;
		}
		
	}
	/**
	 * Filter the UI content based on the name of the resource.
	 * 
	 */
	protected class ProjectNameFilter extends RepositoryTreeViewerNameFilter {

		public ProjectNameFilter(String pattern) {
			super(pattern);
		}

		/* (non-Jdoc)
		 * @see com.ibm.rdm.ui.widget.ExistingResourcePanel.RepositoryTreeViewerNameFilter#shouldGetFreePass(java.lang.Object)
		 */
		protected boolean shouldGetFreePass(Object element) {
			// A repository node always passes so that its projects can still be matched beneath
			// it; any other element falls back to the superclass rule.
			if (!super.shouldGetFreePass(element) && !(element instanceof RepositoryNode))
				return false;
			return true;
		}		
	}
	
	
	/**
	 * A null project leaves the repository unset; otherwise the project's repository is applied
	 * before the resource and tag flags are cleared.
	 */
	public ExistingProjectPanel(Composite parent, Project project, int style) {
		super(parent, style);
		currentProject = project;
		if (currentProject != null) {
			setRepository(currentProject.getRepository());
		}
		showResources = false;
		showTags = false;
	}
	

	/*
	 * @see Panel#isComplete()
	 */
	public boolean isComplete() {
		// Only the first selected node counts. If it is a project node, its project becomes
		// currentProject and the panel is complete; any other selection, or none, clears
		// currentProject so a stale choice is never returned.
		if (!selectedNodes.isEmpty() && selectedNodes.get(0) instanceof ProjectNode) {
			currentProject = ((ProjectNode)selectedNodes.get(0)).getProject();
			return true;
		}
		currentProject = null;
		return false;
	}
	
	/**
	 * Left empty: every repository appears under the root, so no repository picker is built.
	 */
	protected void createRepositoryControl(final Composite parent) {
	}
	
	protected void createSearchField(Composite parent) {
		createFilterField(parent);
	}
	
	protected ViewerFilter[] getFilters() {
		ViewerFilter[] filters = new ViewerFilter[1];
		// The filter is rebuilt from whatever is in the search field at the time of the call.
		filters[0]=new ProjectNameFilter(searchText.getText());
		return filters;
	}
	
	protected void initializeControls() {
		// The search field stays disabled while the superclass initializes and the tree is
		// expanded two levels from the root, then it is enabled again.
		searchText.setEnabled(false);
		super.initializeControls();
		repositoryTreeViewer.expandToLevel(treeRoot,2);
		searchText.setEnabled(true);
	}
	
	protected void updateRepository(Repository repository) {
		// The root is built once; later calls leave the existing tree untouched.
		if (treeRoot == null)
		{
			ArrayList<RepositoryNode> repositoryNodes = new ArrayList<RepositoryNode>();
			Iterator<Repository> repoIt = RepositoryList.getInstance().getRepositories().iterator();
			while (repoIt.hasNext()) {
				Repository someRepository = repoIt.next();
				RepositoryNode repositoryNode = new RepositoryNode(someRepository);
				repositoryNodes.add(repositoryNode);
			}
			treeRoot = new RepositoryListNode(repositoryNodes);
			repositoryTreeViewer.setInput(treeRoot);
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void selectURI(ArrayList<URI> uris) {
		// Only the first URI is used; null or empty input does nothing.
		if (uris != null && !uris.isEmpty()) {
			URI uri = uris.get(0);
			String uriString = uri.toString();
			Repository repository;
			try {
				repository = RepositoryList.getInstance().findRepositoryForJFSResourceUrl(uriString);
				RepositoryNode repoNode = new RepositoryNode(repository);
				// The URI string is used as the project's URL; a string that is not a valid URL
				// lands in the catch and is only logged.
				ProjectNode projectNode = new ProjectNode(repoNode, new URL(uriString), ""); //$NON-NLS-1$
				Project project = projectNode.getProject();
				setStatus(MessageFormat.format(RDMUIMessages.ExistingFolderPanel_selecting, new Object[] {project.getName()}));
				// The expansion path is reset to just the repository node and the project node is
				// stored as the one to select, both before the expand query is scheduled.
				expandSegments = new ArrayList<FolderNode>();
				expandSegments.add(repoNode);
				selectNode = projectNode;
				
				repoNode.scheduleExpandQuery();
			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
			}
		}
	}
	
	/*
	 * @see Panel#getRepositoryForSelectedURI(String)
	 */
	protected Repository getRepositoryForSelectedURI(String uri) {
		return RepositoryList.getInstance().findRepositoryForJFSResourceUrl(uri);
	}
}
