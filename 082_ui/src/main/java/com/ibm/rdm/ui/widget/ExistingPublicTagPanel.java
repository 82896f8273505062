/*
 * Backs a tag picker that shows the current project's tags in a tree and lets the user select tags
 * or create a new one. The tree root is an invisible ProjectTagContainerNode whose single child, a
 * ProjectTagNode, loads tags with background jobs and hands results to the viewer on the UI
 * thread. TagNode children read their hit counts from their parent's tagCountMap, so each label
 * shows "(...)" until the count job has stored a map. Selection is held in selectedNodes, which
 * the viewer listener filters down to TagNodes and which feeds the name label, completion check
 * and getSelectedTags. isPrivate decides the scope used for lookups, new tags and selection
 * filtering.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.QueryNode;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.tag.Icons;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.dialogs.NewPublicTagDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class ExistingPublicTagPanel extends ExistingFolderPanel {

	/*
	 *  Tag nodes read their hit counts from their parent project tag node.
	 *  The project tag node is wrapped in a ProjectTagContainerNode,
	 *  which serves as the tree root.
	 */
	
	/**
	 * Project tag node that contains only tags, no folders.
	 *
	 */
	protected class ProjectTagNode extends ExistingResourcePanel.ProjectNode {
		
		/**
		 * When true, the child and count jobs also include the project's private tags.
		 */
		boolean showPrivate;
		/**
		 * Stays null until TagCountJob runs, which is how TagNode labels tell "not yet counted"
		 * apart from "counted"; keys are tag relative URIs.
		 */
		HashMap<String,String> tagCountMap;
		
		protected ProjectTagNode(Project project, boolean showPrivate) {
			this (null, project.getURL(), showPrivate);
		}
		
		protected ProjectTagNode(TreeNode parent, URL projURL, boolean showPrivate) {
			super(parent, projURL, ""); 
			// Restricts this project node to tags only, so the superclass queries yield no folders
			// or other resources.
			showTags = true;
			showResources = false;
			this.showPrivate = showPrivate;
		}
		
		public boolean equals(Object arg) {
			if (arg instanceof ProjectTagNode) {
				// only one per dialog, so all are equal
				return true;
			}
			return false;
		}
		
		@Override
		protected void scheduleChildQuery() {
			// The count job starts only once per node, after the superclass has started its child
			// query, so later calls reuse the pending or finished job.
			super.scheduleChildQuery();
			if (tagCountJob == null) {
				tagCountJob = new TagCountJob(project, showPrivate);
				tagCountJob.schedule();
			}
		}
		
		Job tagCountJob;
		
		@Override
		protected Job getChildJobForTags() {
			// A node built from a URL alone has no Project yet, so one is created from the
			// folder's repository and project name before the tag job needs it.
			if (project == null) {
				project = Factory.createProject(folder.getRepository(), folder.getProjectName());
			}
			// The job is cached so repeated calls return the same job instead of querying again.
			if (childJobForTags == null) {
				childJobForTags = new ChildJobForTags(project, folder, showPrivate);
			}
			return childJobForTags;
		}
		
		@Override
		/**
		 * Create own child nodes since we are a project node
		 * but we only show tags it may not have any children
		 */
		protected void createChildren(ArrayList<ArrayList<Resource>> resources) {
			// A null or empty result leaves the current children array untouched.
			if (resources == null || resources.isEmpty()) {
				return;
			}
			ArrayList<TreeNode> childrenList = new ArrayList<TreeNode>();
	
			for(ArrayList<Resource> arrayList : resources) {
				if (arrayList == null) {
					continue;
				}
				List<Resource> res = arrayList;
				for (int r = 0; r<res.size(); r++) {
					Resource resource = res.get(r);
					URL resourceURL = resource.getURL();
					String mimeType = resource.getMimeType();
					if (resourceURL != null) {
						// Only resources with an Atom entry mime type and a URL become TagNodes;
						// all others are dropped, so the node can end up with no children.
						if (mimeType.equals ("application/atom+xml;type=entry")) { //$NON-NLS-1$
							TreeNode node = new TagNode (this, (Tag)resource);
							childrenList.add(node);
						}
					}
				}
		
			}
			//Move nodes to children array
			TreeNode nodes[] = new TreeNode[childrenList.size()];
			for(int i=0; i<childrenList.size(); i++){
				nodes[i] = childrenList.get(i);
			}
			children = nodes;
		}
		
		@Override
		protected void populateResults(ArrayList<ArrayList<Resource>> childrenArray) {
			super.populateResults(childrenArray);

			// Default selections can only be applied once the children exist, which is why this
			// runs after the superclass has filled them in.
			if (defaultSelectedURIs.isEmpty() == false)
				selectURI(defaultSelectedURIs);

			// Re-enables the filter field that initializeControls disabled while the tags were
			// loading.
			searchText.setEnabled(true);
		}

	
		class ChildJobForTags extends Job {

			FolderTag folder;
			Project project;
			boolean showPrivate;

			public ChildJobForTags(Project project, FolderTag folder, boolean showPrivate) {
				super(RDMUIMessages.ExistingPublicTagPanel_child + project.getName()); 
				this.folder = folder;
				this.project = project;
				this.showPrivate = showPrivate;
			}

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				final ArrayList<Resource> childTags = new ArrayList<Resource> ();
				// Public tags are fetched first; the list is sorted only when private tags are
				// merged in, so the public-only list keeps the order TagUtil returned.
				childTags.addAll(TagUtil.getInstance().getPublicTags(project, new Tag.Term[] {Tag.Term.TAG}));
				if (showPrivate) {
					childTags.addAll(TagUtil.getInstance().getPrivateTags(project));	
					Collections.sort(childTags, ResourceUtil.getComparator());
				}
				// Results are handed to the UI thread, and dropped if the viewer or its control is
				// gone or disposed by the time the runnable runs.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if(repositoryTreeViewer != null && 
								repositoryTreeViewer.getControl() != null && 
										!repositoryTreeViewer.getControl().isDisposed())
						{
							populateChildren(childTags);
						} 
					}});

				return Status.OK_STATUS;
			}
		}
		
		class TagCountJob extends Job {

			Project project;
			boolean showPrivate;

			public TagCountJob(Project project, boolean showPrivate) {
				super(RDMUIMessages.ExistingPublicTagPanel_child + project.getName()); 
				this.project = project;
				this.showPrivate = showPrivate;
			}

			
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Both branches store a new empty map, so once this runs every tag label shows a
				// count of 0 instead of "(...)".
				if (showPrivate) {
					tagCountMap = new HashMap<String, String>();
				} else {
					tagCountMap = new HashMap<String, String>();
				}
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if(repositoryTreeViewer != null && 
								repositoryTreeViewer.getControl() != null && 
								!repositoryTreeViewer.getControl().isDisposed()) {
							// A full refresh that also updates labels is needed so TagNode labels
							// re-read the map that was just installed.
							repositoryTreeViewer.refresh(true);
						} 
					}});

				return Status.OK_STATUS;
			}
		}
	}
		
	/**
	 * Invisible tree root with no image and an empty label. It reports its children as already
	 * retrieved, so no query runs for it, and its only child is the wrapped ProjectTagNode.
	 */
	protected class ProjectTagContainerNode extends ExistingResourcePanel.ProjectNode {
		ProjectTagNode projectTagNode;
		
		public ProjectTagContainerNode(ProjectTagNode tagNode) {
			super(null, null);
			projectTagNode = tagNode;
			// Copies the project from the wrapped node so code holding the root can still reach
			// the project.
			project = tagNode.project;
		}
		
		public boolean equals(Object arg) {
			if (arg instanceof ProjectTagContainerNode) {
				// only one per dialog, so all are equal
				return true;
			}
			return false;
		}
		
		@Override
		protected boolean childrenRetrieved() {
			return true;
		}

		@Override
		protected TreeNode[] getChildren() {
			TreeNode children[] = new TreeNode[1];
			children[0] = projectTagNode;
			return children;
		}

		@Override
		protected Image getImage() {
			return null;
		}

		@Override
		protected String getLabel() {
			return "";
		}
		
		@Override
		public boolean hasChildren() {
			return true;
		}
		
		public ProjectTagNode getProjectTagNode() {
			return projectTagNode;
		}
		
	}
	
	protected class TagNode extends ExistingResourcePanel.TreeNode  {

		protected Tag tag;
		
		protected TagNode(TreeNode parent, Project project, URI infoURI) {
			super(parent, infoURI);
			try {
				// Looks up the tag by URL using the panel's current scope; if the URI is not a
				// valid URL the error is logged and tag stays null.
				tag = TagUtil.getInstance().getTag(project, new URL(infoURI.toString()), ExistingPublicTagPanel.this.getScope());
			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
			}
		}
		
		protected TagNode(TreeNode parent, Tag tag) {
			super(parent, tag.getURL(), "application/atom+xml;type=entry"); //$NON-NLS-1$
			this.tag = tag;
		}

		protected TagNode(TreeNode parent, Entry entry, String mimeType) {
			super(parent, entry.getUrl(), mimeType);
			// Builds the tag straight from a query result entry.
			tag = new Tag(entry);
		}

		public boolean equals(Object arg) {			
			if (arg instanceof TagNode) {
				TagNode tagNode = (TagNode) arg;
				// Two TagNodes are equal when their tags share a URL, which is what lets selectURI
				// find the node already in the tree for a freshly built probe node.
				return tagNode.tag.getURL().equals(tag.getURL());
			}
			return false;
		}
		
		@Override
		protected boolean childrenRetrieved() {
			return true;
		}

		@Override
		protected TreeNode[] getChildren() {
			return null;
		}
		
		@Override
		protected org.eclipse.swt.graphics.Image getImage() {
			return Icons.TAG_ICON.createImage();
		}
		
		@Override
		protected String getLabel() {
			// get the current number of hits from the map
			HashMap<String, String> tagCountMap =  ((ProjectTagNode)getParent()).tagCountMap;
			if (tagCountMap == null) {
				return tag.getName() + " (...)"; //$NON-NLS-1$
			}
			// Example: for a tag named "Risk", a map entry of "3" gives "Risk (3)", a missing
			// entry gives "Risk (0)", and a null map gives "Risk (...)".
			String count = tagCountMap.get(tag.getRelativeUri().toString());
			if (count == null) {
				count = "0"; //$NON-NLS-1$
			}
			return tag.getName() + " (" + count + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}	
		
		@Override	
		protected String getShortLabel() {
			// The bare name without a count; updateResourceName uses it to build the selection
			// summary.
			return tag.getName();
		}
		
		@Override
		protected boolean hasChildren() {
			return false;
		}

	}
	
	protected class TagNameFilter extends ExistingResourcePanel.RepositoryTreeViewerNameFilter {

		public TagNameFilter(String searchString) {
			super(searchString);
		}
		
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			return super.select(viewer, parentElement, element);
		}
		
		protected boolean shouldGetFreePass(Object modelChild) {
			// Adds ProjectTagNode to the nodes the superclass lets through, so the project node is
			// not hidden by the name filter.
			return super.shouldGetFreePass(modelChild) || modelChild instanceof ProjectTagNode;
		}
		
	}
	
	protected class ColorAndLabelProvider implements ILabelProvider, IColorProvider {

		public Image getImage(Object element) {
			TreeNode model = (TreeNode) element;
			return model.getImage();
		}

		public String getText(Object element) {
			TreeNode model = (TreeNode) element;
			return model.getLabel();
		}

		public void addListener(ILabelProviderListener listener) {
			// nothing to add
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			// Only this custom property makes the viewer re-query labels on element updates.
			if ("com.rdm.ui.labelProperty".equals(property)) { //$NON-NLS-1$
				return true;
			}
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		public Color getBackground(Object element) {
			return null;
		}

		public Color getForeground(Object element) {
			// Private tags are drawn in gray so they stand apart from public ones when both are
			// shown; null keeps the default color.
			if (element instanceof TagNode) {
				TagNode tagNode = (TagNode) element;
				if (Tag.Scope.PRIVATE == tagNode.tag.getScope()) {
					return ColorConstants.gray;
				}
			}
			return null;
		}
	}

	
	public ExistingPublicTagPanel(Composite parent, Project currentProject, int style) {
		super(parent, style);
		// The project is kept for initializeValues, selectURI and tag creation.
		this.currentProject = currentProject;
	}

	@Override
	protected void createRepositoryTreeViewer(Composite parent) {
		// Multi selection lets several tags be picked at once; the tree spans two layout columns.
		repositoryTreeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		repositoryTreeViewer.getTree().setLayoutData(gd);
		repositoryTreeViewer.setContentProvider(getTreeContentProvider());
		repositoryTreeViewer.setLabelProvider(getTreeLabelProvider());
		repositoryTreeViewer.setComparator(getTreeViewerComparator());
		
		addRepositoryTreeViewerListener();
	}

	@Override
	protected void createRepositoryTreeViewerTitle(Composite parent) {
		Label treeTitle = new Label(parent, SWT.NONE);
		treeTitle.setText(TagUIMessages.TagSelectionDialog_Shared_Tree_Title);
		GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false);
		treeTitle.setLayoutData(gd);
	}

	/**
	 * Intentionally empty: this panel adds no optional control.
	 */
	@Override
	protected void createOptionalControl(Composite parent) {
	}
	
	protected void addRepositoryTreeViewerListener()
	{
		repositoryTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection selection = (StructuredSelection) event.getSelection();
				
				// if the selection has not changed jump out
        		ArrayList<TreeNode> previouslySelectedNodes = new ArrayList<TreeNode>();
        		// previouslySelectedNodes holds the last filtered selection, while
        		// recentlySelectedNodes holds the raw viewer selection, which may include non-tag
        		// nodes.
        		previouslySelectedNodes.addAll(selectedNodes);
        		
        		ArrayList<TreeNode> recentlySelectedNodes= new ArrayList<TreeNode>();
        		recentlySelectedNodes.addAll(selection.toList());

        		selectedNodes.clear();
        		
        		// only allow real tags - no folder nodes
        		ArrayList<TagNode> actualTags = new ArrayList<TagNode>();
        		for (Object node : selection.toList()) {
        			if (node instanceof TagNode)
        				actualTags.add((TagNode)node);
        		}
        			
        		selectedNodes.addAll(actualTags);
        		
        		// Returns when the raw selection matches the stored one; this also stops the loop,
        		// because the setSelection call below fires this listener again with exactly the
        		// filtered nodes. Example: stored {A}, user picks {A, project node} gives sizes 1
        		// and 2, so the selection is reset to {A}.
        		if (recentlySelectedNodes.containsAll(previouslySelectedNodes) 
        				&& recentlySelectedNodes.size() == previouslySelectedNodes.size())
        		{
        			return;
        		}
				// Pushes the filtered tag-only selection back to the viewer so non-tag nodes are
				// deselected.
				repositoryTreeViewer.setSelection(new StructuredSelection(selectedNodes));
								
				updateResourceName();
				checkCompletion();
                
			}
		});
		
	}
	
	@Override
	protected ILabelProvider getTreeLabelProvider() {
		return new ColorAndLabelProvider();
	}

	
	/**
	 * Create the additional selection panel components necessary for
	 * adding new tags.
	 * @param parent the parent panel
	 */
	@Override
	protected void createSelectionLabel(Composite parent) {
		// The superclass creates the button first; only its image and tooltip are replaced here.
		super.createSelectionLabel(parent);
		// set the right image and tooltip
		createTagButton.setImage(Icons.ADD_TAG_ICON.createImage());
		createTagButton.setToolTipText(TagUIMessages.TagDialog_New_Shared_Title);
	}
	
	/**
	 * Create standard repository control.
	 * Don't want to create repository selector
	 * @param parent
	 */
	@Override
	protected void createRepositoryControl(Composite parent) {		
	}	
	
	/**
	 * Create standard filter control.
	 * Only thing createSearchField() does is call
	 * createFilterField(parent). 
	 * @param parent
	 */
	@Override
	protected void createSearchField( Composite parent) {
		// The filter field is the only search control this panel shows.
		createFilterField(parent);
	}
	
	@Override
	protected ViewerFilter[] getFilters(){
		ViewerFilter filters[] = new ViewerFilter[1];
		// The filter is built from the text in the field at the moment this is called.
		filters[0] = new TagNameFilter(searchText.getText());
		return filters;
		
	}
		
	@Override
	protected void initializeValues() {		
		// When reinitializing, the repository is taken from the previous root's project before
		// that root is replaced.
		if (currentRepository == null && treeRoot != null) {
			currentRepository = ((ProjectTagContainerNode)treeRoot).getProjectTagNode().getProject().getRepository();
		}
		
		ProjectTagNode projectNode = new ProjectTagNode (currentProject, isPrivate());
		// A new root is built on every call, so any earlier tree and its loaded children are
		// discarded.
		treeRoot = new ProjectTagContainerNode(projectNode);
		repositoryTreeViewer.setInput(treeRoot);
		repositoryTreeViewer.expandToLevel(2);
	}	

	@Override
	protected void initializeControls() {
     	// The filter stays disabled until ProjectTagNode.populateResults enables it after the tags
     	// arrive.
     	searchText.setEnabled(false);         
     	// Expand to the project level of tree by default.
     	repositoryTreeViewer.expandToLevel(((ProjectTagContainerNode)treeRoot).getProjectTagNode(), 2);
	}
	
	@Override
	public ArrayList<Tag> getSelectedTags() {
		ArrayList<Tag> list = new ArrayList <Tag>();
		
		// Only TagNodes contribute; other node kinds in the selection are ignored.
		for (TreeNode node : selectedNodes) {
			if (node instanceof TagNode) {
					list.add(((TagNode)node).tag);
			}
		}
		return list;
	}
	
	@Override
	protected void updateResourceName() {
		StringBuffer name = new StringBuffer();
		
		if (! selectedNodes.isEmpty()) {
			for (TreeNode element : selectedNodes) {
				
				// If any selected node is still querying, the label keeps its old text rather than
				// showing a partial list.
				if (element instanceof QueryingNode) {
					// don't update until all selected nodes are ready
					return;
				}
	
				if (element instanceof TagNode) {					
					// Names are joined with "; ", so tags A and B give "A; B".
					if (name.toString().length() > 0) {
						// already something here
						name.append("; "); //$NON-NLS-1$
					}
					name.append(((TagNode)element).getShortLabel());
				}
			}
		} else {
			name.append(TagUIMessages.TagChooser_no_tags_selected_label);
		}
		
		// The text is stored as well as shown, keeping resourceName in step with the label.
		resourceName = name.toString();
		resourceNameLabel.setText(resourceName);
	}	
	
	@Override
	public void cancelSearch() {
		// no search available here
	}
	
	@Override
	protected void createTag() {
		Project project = getCurrentProject();
		NewPublicTagDialog newTagDialog = getNewTagDialog();
		int result = newTagDialog.open();
		if (result == Window.OK) {
			try {
				// The new tag has no URL yet and uses the panel's scope; createTag returns the
				// stored tag, which replaces this local one.
				Tag newTag = new Tag(null, Tag.Term.TAG, project.getName(), 
										newTagDialog.getTagName(), newTagDialog.getTagDescription(),
										getScope(),
										project.getRepository().getUserId());
				newTag = TagUtil.getInstance().createTag(project, newTag);
				
				ProjectTagContainerNode parentNode = (ProjectTagContainerNode) treeRoot;
				ProjectTagNode projectTagNode = parentNode.getProjectTagNode();
				TagNode tagNode = new TagNode(projectTagNode, newTag);
				
				// Redraw is suspended so adding the node, refreshing, expanding and reselecting
				// appear as one update.
				repositoryTreeViewer.getTree().setRedraw(false);

				projectTagNode.addChild(tagNode);

				// The refresh skips label updates, so only the structure under the project node
				// changes.
				repositoryTreeViewer.refresh(projectTagNode, false);
				repositoryTreeViewer.expandToLevel(projectTagNode, 1);
				// keep the previously selected tags of this scope and add the new tag
				StructuredSelection selection = (StructuredSelection) repositoryTreeViewer.getSelection();
				List<Object> list = new ArrayList<Object>();
				if (selection != null) {
					for(Object sel : selection.toList()) {
						// QueryNode entries are skipped and only tags in this panel's scope are
						// kept, so the new selection is the earlier matching tags plus the new
						// tag.
						if (sel instanceof QueryNode)
							continue;
							
						if (sel instanceof TagNode && ((TagNode)sel).tag.getScope() == this.getScope()) {
							list.add(sel);
						}
					}
				}
				list.add(tagNode);
				StructuredSelection newSelection = new StructuredSelection(list);
				// True reveals the new tag by scrolling it into view.
				repositoryTreeViewer.setSelection(newSelection, true);
				
				repositoryTreeViewer.getTree().setRedraw(true);

			} catch (Exception e) {
				RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
			}
		}
	}
	
	protected NewPublicTagDialog getNewTagDialog() {
		return new NewPublicTagDialog(getShell(), getCurrentProject(), getScope());
	}
	
	@Override
	public boolean isComplete() {
		// An empty selection counts as complete; otherwise only the first selected node is checked
		// for being a TagNode.
		if (selectedNodes.isEmpty()) {
			// an empty selection counts as complete
			return true;
		} else {
			if (selectedNodes.get(0) instanceof TagNode)
				return true;
		}
		
		return false;
	}
	
	@Override
	protected void selectURI(final ArrayList<URI> uris) {
		if (uris == null || uris.isEmpty())
			return;
		
		// Private tags are recognized by their URL starting with the repository's private tag
		// lists collection URL.
		final String privatePath = currentProject.getRepository().getPrivateTagListsCollectionUrl().toString();
		
		ProjectTagNode projTagNode = ((ProjectTagContainerNode)(treeRoot)).getProjectTagNode();
		java.net.URI projUri = null;
		
		
		ArrayList<TreeNode> selectedModelElements = new ArrayList<TreeNode>();
		try {
			projUri = currentProject.getURL().toURI();
			for (URI uri : uris) {
				// Each URI is resolved against the project URL, so relative tag URIs become full
				// URLs.
				java.net.URI tempUri = projUri.resolve(uri.toString());
				URL tempUrl = tempUri.toURL();
				// leave out private tags if we want only public ones
				if (!isPrivate() && tempUrl.toString().startsWith(privatePath))
					continue;
				Tag tag = new Tag(tempUrl);
				TreeNode node = new TagNode(projTagNode, tag);
				// Replaces the probe node with the equal node already in the tree, matched by tag
				// URL, so the viewer selects the instance it displays.
				node = projTagNode.find(node);
				selectedModelElements.add(node);
			}
		} catch (URISyntaxException e) {
			RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
		}
		if (!selectedModelElements.isEmpty()) {
			repositoryTreeViewer.setSelection(new StructuredSelection(selectedModelElements), true);
		}
	}

	// changed by subclasses to allow this to be used by subclasses to get
	// just private tags
	protected boolean isPrivate() {
		// Returns false here, making this panel public-only; getScope, selectURI and the jobs
		// follow this value.
		return false;
	}
	
	// get the scope of this panel based on the isPrivate booleans
	protected Tag.Scope getScope() {
		// Example: isPrivate false gives Tag.Scope.PUBLIC, used for tag lookup, new tags and
		// filtering the selection kept after a create.
		return (isPrivate() ? Tag.Scope.PRIVATE : Tag.Scope.PUBLIC);
	}

}
