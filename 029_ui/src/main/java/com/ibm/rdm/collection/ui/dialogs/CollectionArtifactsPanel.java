/*
 * Reduced existing-resource tree that AddArtifactsDialog uses to pick resources from one project.
 * It drops the search, status and selection-label parts of the base panel and excludes URLs
 * already in the collection as well as collections and baselines. The tree is rooted at a single
 * node for the given project. Selection changes enable OK only when every selected node is a
 * resource, and getCollectionURIs returns those nodes' URIs.
 */
package com.ibm.rdm.collection.ui.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.widget.ExistingResourcePanel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class CollectionArtifactsPanel extends ExistingResourcePanel  {
	
	private Project project;
	private AddArtifactsDialog dialog;

	public CollectionArtifactsPanel(Composite parent, int style, Project project, URL[] existingURLs, AddArtifactsDialog dialog) {
		super(parent, style);
		this.project = project;
		this.dialog = dialog;
		init(existingURLs);
		// project must be non-null here, since its repository is read right away.
		setRepository(project.getRepository());
	}

	private void init(URL[] existingURLS) {
		// existingURLS may hold null slots for URLs that could not be parsed, and these are added
		// as they are.
		for (int i=0; i < existingURLS.length; i++){
			this.excludeURLs.add(existingURLS[i]);
		}
		
		List<MimeType> exclude = new ArrayList<MimeType>();
		exclude.add(MimeTypeRegistry.COLLECTION);
		exclude.add(MimeTypeRegistry.BASELINE);
		setExcludeMimeTypes(exclude);
	}

	@Override
	protected void createOptionalControl(Composite composite) { }

	@Override
	protected void createSearchField(Composite composite) { }

	@Override
	protected void createStatusLabel(Composite composite) { }

	@Override
	protected void createSelectionLabel(Composite composite) { }

	@Override
	protected void updateSelectionLabel(String text, Image image) { }

	@Override
	protected void setStatus(String status) { }

	@Override
	protected void createRepositoryTreeViewer(Composite composite) {
		// SWT.MULTI allows several resources to be chosen at once.
		repositoryTreeViewer = new TreeViewer(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        configureTreeViewer();	
	}
	
	@Override
	protected void configureTreeViewer() {
		super.configureTreeViewer();
	}
	
	private Object[] getSelectedElements(){
		IStructuredSelection selection = (IStructuredSelection)repositoryTreeViewer.getSelection();
		return selection.toArray();
	}
	
	public URI[] getCollectionURIs(){
		Object[] elements = getSelectedElements();
		List<URI> list = new ArrayList<URI>();
		for(int i = 0; i < elements.length; i++){
			// Only ResourceNode instances contribute; other nodes in the selection are skipped.
			if(elements[i] instanceof ResourceNode){
				ResourceNode node = (ResourceNode)elements[i];
				list.add(node.getURI());
			}
		}
		URI[] result = new URI[list.size()];
		list.toArray(result);
		return result;
	}
	
	protected class RootNode extends FolderNode {
		private Project project;
		
		public RootNode(Project project) {
			super(null, project.getRepository().getUrl());
			this.project = project;
		}
		
		/**
		 * True once the children field is filled; getChildren here builds a new array on each call
		 * and does not set it.
		 */
		public boolean childrenRetrieved(){
			if (children != null)
				return true;
			return false;
		}

		@Override
		protected TreeNode[] getChildren() {
			 // The only child is a node for the project, so browsing stays inside that project.
			 return new TreeNode[] {new ReviewProjectNode(project)};
		}
		
		@Override
		protected Image getImage() {
			return null;
		}

		@Override
		protected String getLabel() {
			// The root is the viewer input, which a TreeViewer does not display, so its label and
			// image are empty.
			return new String();
		}

		@Override
		public boolean hasChildren() {
			return true;
		}
		
	}
	
	protected class ReviewProjectNode extends ProjectNode {
		
		protected ReviewProjectNode(Project project) {
			super(null, project.getURL(), MimeTypeRegistry.PROJECT.getMimeType());
		}
	}
	
	@Override
	protected void updateRepository(Repository repository) {
		// The root always comes from this panel's project, whatever repository is passed in; the
		// repository is used only for the folder map.
		treeRoot = new RootNode(project);
		repositoryTreeViewer.setInput(treeRoot);
		selectedNodes.clear();
		updateResourceName();
		updateFolderMap(repository);
	}
	
	@Override
	protected void treeSelectionChanged(SelectionChangedEvent e) {
		Object[] elements = getSelectedElements();
		// Example: one resource plus one folder gives false, two resources give true, and an empty
		// selection gives false.
		boolean enable =  elements.length != 0;
		for(int i = 0; i < elements.length; i++){
			if(!(elements[i] instanceof ResourceNode)){
				enable = false;
				break;
			}
		}
		dialog.updateOKButtonState(enable);
	}

}
