/*
 * Lets the user pick an existing folder from a repository tree, building on ExistingResourcePanel
 * with resource display turned off. The tree is either the repository's project list or, when
 * showProjects is false, a single project under a SingleProjectRepositoryNode. Beside the
 * selection label, a button creates a new folder under the selected project or folder, and a
 * background query finds folders whose names start with the search text. Picking a search hit or
 * setting default tags leads to selectURI, which builds the chain of FolderNodes from a starting
 * node down to the target in expandSegments and selectNode and then schedules an expand query.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FolderEntry;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.NewFolderDialog;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class ExistingFolderPanel extends ExistingResourcePanel
{
	/**
	 * Push button beside the selection label that cancels any search and opens the new-folder
	 * dialog.
	 */
	Button createTagButton;
	/**
	 * Created only when showProjects is true; initializeControls checks the same flag before
	 * writing to it.
	 */
	Label repositoryName;
	Composite repositoryGroup;
	
	/**
	 * Repository node whose only child is a locally built ProjectNode for the given project, so
	 * the tree shows just that one project.
	 */
	class SingleProjectRepositoryNode extends RepositoryNode
	{
		Project project;
		
		protected SingleProjectRepositoryNode(Repository repository, Project project) {
			super(repository);
			this.project = project;
		}
		
		/**
		 * Returns true so the node counts as already populated; its child comes from getChildren
		 * rather than from the repository.
		 */
		@Override
		protected boolean childrenRetrieved() {
			return true;
		}
		
		/**
		 * Builds the single ProjectNode on the first call and caches it in children, so later
		 * calls return the same instance.
		 */
		protected TreeNode [] getChildren() {
			if (children == null)
				children = new TreeNode[] { new ProjectNode(this, project.getURL(), MimeTypeRegistry.PROJECT.getMimeType()) };
			return children;
		}
	}
	
	/**
	 * Clears the inherited showResources flag and records showProjects; with showProjects false,
	 * initializeValues roots the tree at the current project.
	 */
	public ExistingFolderPanel(Composite parent, int style, boolean showProjects)
	{
		super(parent,style); 
		showResources = false;
		this.showProjects = showProjects;
	}
	
	/**
	 * Shows the project list by default.
	 */
	public ExistingFolderPanel(Composite parent, int style)
	{
		this(parent, style, true);
	}
    
    /**
     * An empty selection counts as complete; otherwise the first selected node must be a
     * FolderNode.
     */
    public boolean isComplete()
    {
    	if(selectedNodes.isEmpty())
    		return true;
        return selectedNodes.get(0) instanceof FolderNode;
    }


    /**
     * Turns the hit's URL into an EMF URI, detaches the query listener and disposes the popup
     * before selectURI starts the tree walk; a null entry just returns focus to the search text.
     */
    public void searchEntrySelected(SearchResultsManager.SearchSelectionEvent event) {
        if(event.selectedEntry != null)
        {
            // create URI instance to emulate folder key and pass it to selectURI()
            URI uri = URI.createURI(event.selectedEntry.getUrl().toString());
            searchQuery.removeQueryListener(queryListener);
            if(searchPopupManager != null)
                searchPopupManager.dispose();
            searchPopupManager = null;
            ArrayList<URI> uris = new ArrayList<URI>();
            uris.add(uri);
            selectURI(uris);
        }
        else {
            searchText.setFocus();
        }
    }
	
	/**
	 * The parent folder comes from the first selected node: the project's root folder for a
	 * ProjectNode, the node's own folder for a FolderNode, or none when nothing is selected.
	 */
	protected void createTag()
	{
		FolderTag parentFolder = null;
		if(!selectedNodes.isEmpty())
		{
			TreeNode selectedNode = selectedNodes.get(0);
			if (selectedNode instanceof ProjectNode)
			{
				Project project = ((ProjectNode)selectedNode).getProject();
				parentFolder = FolderUtil.getRootProjectFolder(project);
			}
			else if (selectedNode instanceof FolderNode)
				parentFolder = ((FolderNode)selectedNode).folder;
		}
		
		Project project = getCurrentProject();
		// Without a current project, the project is rebuilt from the parent folder's repository
		// and project name; if there is no parent folder either, an error is shown and nothing is
		// created.
		if (project == null) {
			if (parentFolder == null) {
				MessageDialog.openError(getShell(), RDMUIMessages.ExistingFolderPanel_select_parent, RDMUIMessages.ExistingFolderPanel_error);
				return;
			} else {
				project = Factory.createProject(parentFolder.getRepository(), parentFolder.getProjectName());
			}
		}
		
		NewFolderDialog dialog = new NewFolderDialog(getShell(), project, parentFolder, Tag.Scope.PUBLIC);

		int result = dialog.open();

		if(result == Dialog.OK)
		{
			try {
				// The parent is set only when one is known, so a folder created with no selection
				// has none.
				FolderTag newFolder = new FolderTag(null, Tag.Term.FOLDER, project.getName(), dialog.getTagName(), dialog.getTagDescription());
				if (parentFolder != null) {
					newFolder.setParent(parentFolder);
				}
				// create on repository
				FolderUtil.createFolder(project, newFolder);
				
				// determine the parent node
				FolderNode parentNode = null;
				// Without a selection, the new node goes under treeRoot.
				if (!selectedNodes.isEmpty())
					parentNode = (FolderNode) selectedNodes.get(0);
				else
					parentNode = treeRoot;
			      
				// If the parent's children were never loaded, adding a child node locally would
				// not match the tree's contents, so the new folder is selected by URI and reached
				// through selectURI's expand query.
				if(parentNode.children == null)
				{
					URI newFolderUri = URI.createURI(newFolder.getURL().toString());
      	
					// select not-yet-expanded node
					ArrayList<URI> newFolderUris = new ArrayList<URI>();
					newFolderUris.add(newFolderUri);
					selectURI(newFolderUris);
				}
				else
				{
					// create and select new node
					FolderNode child = new FolderNode(parentNode, newFolder);
			         
					// Redraw is off so that adding, refreshing, expanding and selecting render as
					// one update.
					repositoryTreeViewer.getTree().setRedraw(false);
					parentNode.addChild(child);
					repositoryTreeViewer.refresh(parentNode,false);
					repositoryTreeViewer.expandToLevel(parentNode, 1);
					repositoryTreeViewer.setSelection(new StructuredSelection(child), true);
					repositoryTreeViewer.getTree().setRedraw(true);
				}
			} catch (IOException e)
			{
				// A failed creation is only logged; the dialog is already closed and the tree is
				// left unchanged.
				RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
			}
		}
	}
	
	protected void createSelectionLabel(Composite composite)
	{
		// Two-column group spanning two parent columns: the base selection label on the left, the
		// new-folder button on the right.
		Composite group = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		group.setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 2;
		group.setLayoutData(gridData);
		
		super.createSelectionLabel(group);

		// Must be here to override alignment of base class so that the button is layed out on the right side
		gridData = (GridData)resourceNameLabelComposite.getLayoutData();
		gridData.verticalAlignment = SWT.CENTER;
		// Span of one leaves the second column of the group free for the button.
		gridData.horizontalSpan = 1;
		resourceNameLabelComposite.setLayoutData(gridData);
		
		// add create button
		createTagButton = new Button(group, SWT.PUSH);
		// Icon is loaded relative to this class's resources and turned into an image by the
		// inherited createImage.
		ImageDescriptor imageDesc  = ImageDescriptor.createFromFile(getClass(), "/icons/full/etool16/newfolder.gif"); //$NON-NLS-1$
		Image buttonImage = createImage(imageDesc);
		createTagButton.setImage(buttonImage);
		createTagButton.setToolTipText(RDMUIMessages.ExistingFolderPanel_create_new);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		createTagButton.setLayoutData(gridData);
		createTagButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				cancelSearch();
				createTag();
			}
		});

	}

	/**
	 * Lays out the repository name on the left and the status label on the right; with
	 * showProjects false, neither label is created here.
	 */
	protected void createRepositoryControl(Composite composite) {
		if (showProjects) {
			repositoryGroup = new Composite(composite, SWT.NONE);
			GridLayout layout = new GridLayout(2, false);
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			layout.verticalSpacing = 0;
			repositoryGroup.setLayout(layout);
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 2;
			repositoryGroup.setLayoutData(gridData);
			repositoryName = new Label(repositoryGroup, SWT.LEFT);
	
			gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
			gridData.horizontalIndent = 3;
			repositoryName.setLayoutData(gridData);
			repositoryName.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
			// statusLabel is assigned here, which is why createStatusLabel is overridden to do
			// nothing.
			statusLabel = new Label(repositoryGroup, SWT.RIGHT);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			statusLabel.setLayoutData(gridData);
			statusLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		}
	}
	
	protected void createStatusLabel(Composite composite)
	{
		// override so we dont create it again in base class
	}
	
	/**
	 * Needs currentRepository to be set; computeSize and the deep layout let the group resize to
	 * the new name's width.
	 */
	protected void initializeControls()
	{
		if(showProjects)
		{
			// set repository name and size
			repositoryName.setText(currentRepository.getName() + RDMUIMessages.ExistingFolderPanel_repo);
			repositoryName.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			repositoryGroup.layout(true, true);
		}
	}
	
	/**
	 * Returns a one-element list with getNearestSelectedFolder's result, which is added even when
	 * it is null.
	 */
	public ArrayList<Tag> getSelectedTags()
	{
		ArrayList<Tag> tags = new ArrayList<Tag>();
		FolderTag tag = getNearestSelectedFolder(); 
		tags.add(tag);
		return tags;
	}

	/**
	 * Each tag URL becomes an EMF URI for setDefaultSelectedURIs; an empty tag list gives an empty
	 * URI list.
	 */
	public void setSelectedTags(ArrayList<Tag> tags)
	{
		ArrayList<URI> uris = new ArrayList<URI>();
		for(Tag tag:tags)
		{
			uris.add(URI.createURI(tag.getURL().toString()));
		}
		setDefaultSelectedURIs(uris);
	}
	
	
	/**
	 * Orders by lowercased name, e.g. "alpha" before "Beta"; it is applied only to matches, whose
	 * names are non-null.
	 */
	private static Comparator<FolderTag> folderTagNameComparator = new Comparator<FolderTag>() {
		public int compare(FolderTag o1, FolderTag o2) {
			return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
		}		
	};

	/**
	 * Empty text cancels the search, but the text is trimmed only after that check, so text made
	 * only of spaces searches with an empty string and matches every named folder.
	 */
	protected void runSearchQuery() {
		searchCanceled = false;
	    if(searchQuery != null) {
	        searchQuery.removeQueryListener(queryListener);
	    }
	    if(searchText.getText().length() == 0) {
	        cancelSearch();
	        return;
	    }
	    final String searchString = searchText.getText().trim();
	    
	    searchQuery = new QueryBasedSearchQuery(new Query() {

			@Override
			protected Results doRun() {
				// Loads every folder of the current project and keeps those whose names start with
				// the search string, ignoring case, e.g. "re" matches "Reports" and "requirements"
				// but not "Area".
				Results results = new Results(FolderEntry.class, currentProject.getRepository().getJFSRepository());

				Map<String, FolderTag> folders = FolderUtil.getFolders(currentProject);
				
				List<FolderTag> matches = new ArrayList<FolderTag>();
				for (FolderTag folderTag : folders.values()) {
					String name = folderTag.getName();
					if (name != null && name.toLowerCase().startsWith(searchString.toLowerCase())) {
						matches.add(folderTag);
					}
				}
				
				// now sort it and convert to jfs entries
				Collections.sort(matches, folderTagNameComparator);
				
				// Each sorted match becomes a folder-typed entry with name, URL and the project's
				// resource context id.
				for (FolderTag folderTag : matches) {
					Entry entry = results.newEntry();
					entry.setProperty(ResourceProperties.NAME, folderTag.getName());
					entry.setProperty(ResourceProperties.URL, java.net.URI.create(folderTag.getURL().toString()));
					entry.setProperty(ResourceProperties.CONTENT_TYPE, MimeTypeRegistry.FOLDER.getMimeType());
					entry.setProperty(ResourceProperties.RESOURCE_CONTEXT_ID, ProjectUtil.getInstance().getResourceContextId(currentProject.getJFSProject()));
				}
				return results;
			}
	       
	    });
	    // The listener is attached before scheduling so the query's results reach it.
	    searchQuery.addQueryListener(queryListener);
	    setStatus(RDMUIMessages.ExistingFolderPanel_searching);
	    searchQuery.schedule();
	}
	
	/**
	 * Only the first URI is used; the lookup runs through RepositoryConnectionFailedDialog.safeRun
	 * with the current project's repository.
	 */
	protected void selectURI(final ArrayList<URI> uris) {
		if(uris == null || uris.isEmpty()) {
			return;
		}
		
        RepositoryConnectionFailedDialog.safeRun(currentProject.getRepository(), new RepositoryConnectionFailedDialog.Runnable() {
			
			@Override
			public void run() throws IOException {
				// get top element from explicit keys
				URI uri = uris.get(0);
				FolderTag folderTag = FolderUtil.getFolderWithException(currentProject, new URL(uri.toString()));
				setStatus(MessageFormat.format(RDMUIMessages.ExistingFolderPanel_selecting, folderTag.getName()));
				expandSegments = new ArrayList<FolderNode>();

				// collect the parent folder hierarchy
				List<FolderTag> folders = new ArrayList<FolderTag>();
				// The hierarchy runs from the nearest parent up to the project, and the project at
				// the end is dropped; a folder with no parent leaves the list empty.
				if (folderTag.getParent() != null) {
					folders = FolderUtil.getFolderTagHierarchy(folders, currentProject, folderTag.getParent().getURL().toString(), null, null);
					
					// get rid of the project
					if (folders != null && !folders.isEmpty()) {
						folders.remove(folders.size() - 1);
					}
				}
				
				FolderNode tempNode;
				FolderNode startingPoint = null;
				RepositoryNode repoNode = new RepositoryNode(folderTag.getRepository());
				// A starting point is sought in this order: the repository node, then the current
				// project's node, then treeRoot itself if it is a ProjectNode; with none, the walk
				// stops without selecting anything.
				tempNode = (FolderNode)treeRoot.find(repoNode);
				if (tempNode != null) // first node is a repository (node is in the tree, its the user's project list)
				{
					startingPoint = tempNode;
					expandSegments.add(startingPoint);
				} else {
					// single project, try to find it
					tempNode = (FolderNode)treeRoot.find(new ProjectNode(repoNode, currentProject.getURL(), "")); //$NON-NLS-1$
					if (tempNode != null) {
						startingPoint = tempNode;
						expandSegments.add(startingPoint);
					} else if (treeRoot instanceof ProjectNode) {
						// don't have a starting point so use the tree root as the root of all expansions
						startingPoint = treeRoot;
						tempNode = treeRoot;
						expandSegments.add(tempNode);
					} else {
						return;
					}
				}

				// Walks the list backwards to build nodes top-down: for target /A/B/C the list is
				// [B, A], so nodes A then B are chained under the starting point.
				for(int i = folders.size()-1; i> -1; i--)
				{
					FolderNode node = new FolderNode(tempNode, folders.get(i));
					expandSegments.add(node);
					tempNode = node;
				}

				// The target node hangs under the deepest built node, or under the starting point
				// when the folder has no parent.
				selectNode = new FolderNode(tempNode, folderTag);
				if(expandSegments.isEmpty())
				{
					// no folders, just set the selection
					repositoryTreeViewer.setSelection(new StructuredSelection(selectNode), true);
					setStatus(""); //$NON-NLS-1$
				}
				else
				{
					// Starts expansion from the starting point; expandSegments and selectNode hold
					// the path and target built above.
					startingPoint.scheduleExpandQuery();
				}
			}
		});

	}

	/**
	 * Updates the selection label from the current tree selection.
	 */
	protected void updateResourceName()
	{
		// The label defaults to the root folder text with the project folder icon.
		StructuredSelection selection = (StructuredSelection)repositoryTreeViewer.getSelection();

		String text = RDMUIMessages.FolderChooser_root_folder_label;
		Image image = Icons.PROJECT_FOLDER_ICON.createImage();
		
		if(!selection.isEmpty())
		{
			TreeNode element = (TreeNode)selection.getFirstElement();
			
			if(element instanceof QueryingNode)
			{
				// A QueryingNode leaves the label and resourceName unchanged.
				return;
			}
			
			// A ProjectNode keeps the root folder text but shows its own image.
			if (!(element instanceof ProjectNode))
				text = element.getFullLabel();
			image = element.getImage();
		}
		// resourceName keeps the same text as the label.
		resourceName = text;
		resourceNameLabel.setText(text);
		resourceNameLabel.setImage(image);
	}
	
	protected void initializeValues()
	{
		// With the project list shown, the base class sets up the tree; otherwise the tree is
		// rooted at currentProject alone.
		if(showProjects)
		{
			super.initializeValues();
		}
		else
		{
			// The cast relies on an existing root being a SingleProjectRepositoryNode built by an
			// earlier call of this branch.
			if (currentRepository == null && treeRoot != null)
				currentRepository = ((SingleProjectRepositoryNode)treeRoot).getRepository();
			treeRoot = new SingleProjectRepositoryNode(currentProject.getRepository(), currentProject);
			repositoryTreeViewer.setInput(treeRoot);
			// Two levels show the repository node and its single project child.
			repositoryTreeViewer.expandToLevel(2);
			if (defaultSelectedURIs.isEmpty()) {
				// With no default URIs, the project node is selected.
				repositoryTreeViewer.setSelection(new StructuredSelection(treeRoot.getChildren()[0]));
			}
			updateFolderMap(currentRepository);
		}
	}
}
