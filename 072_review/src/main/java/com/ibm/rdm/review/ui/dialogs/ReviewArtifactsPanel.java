/*
 * Provides the repository tree in which a user picks artifacts to add to a review. The inherited
 * panel is narrowed to a tree holding one project: artifacts already in the review are excluded,
 * as are collection and baseline resources, the search, status and selection-label parts are left
 * empty, and tree nodes are compared by URI. Each selection change enables the owning dialog's OK
 * button only when at least one item is selected and every selected item is a resource node.
 * getReviewURIs then returns the URIs of those nodes.
 */
package com.ibm.rdm.review.ui.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.widget.ExistingResourcePanel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class ReviewArtifactsPanel extends ExistingResourcePanel {
	
	private Project project;
	/**
	 * Dialog whose OK button follows the tree selection.
	 */
	private AddArtifactsDialog dialog;

	public ReviewArtifactsPanel(Composite parent, int style, Project project, URL[] existingURLs, AddArtifactsDialog dialog) {
		super(parent, style);
		this.project = project;
		this.dialog = dialog;
		
		// Exclusions are registered before setRepository so they are already in place when the
		// tree is built for the repository.
		init(existingURLs);
		
		setRepository(project.getRepository());
	}

	private void init(URL[] existingURLS){
		for (int i = 0; i < existingURLS.length; i++) {
			excludeURLs.add(existingURLS[i]);
		}
		List<MimeType> exclude = new ArrayList<MimeType>();
		exclude.add(MimeTypeRegistry.COLLECTION);
		exclude.add(MimeTypeRegistry.BASELINE);
		setExcludeMimeTypes(exclude);
	}

	protected void createOptionalControl(Composite composite) {
		// Do nothing, not needed
	}

	protected void createSearchField(Composite composite) {
		// Do nothing, not needed		
	}

	protected void createStatusLabel(Composite composite) {
		// Do nothing, not needed
	}

	protected void createSelectionLabel(Composite composite) {
		// Do nothing, not needed
	}

	protected void updateSelectionLabel(String text, Image image) {
		// Do nothing, not needed
	}

	protected void setStatus(String status) {
		// Do nothing, not needed
	}

	protected void createRepositoryTreeViewer(Composite composite) {
		// SWT.MULTI allows several artifacts to be selected at once, and getReviewURIs returns
		// them together.
		repositoryTreeViewer = new TreeViewer(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		 
		configureTreeViewer();
	}
	
	protected void configureTreeViewer() {
		super.configureTreeViewer();
		// Two TreeNodes count as equal when both have a non-null URI and the URIs are equal; a
		// non-TreeNode, or a node without a URI, never equals anything, not even itself.
		repositoryTreeViewer.setComparer(new IElementComparer() {
			public boolean equals(Object a, Object b) {
				if (!(a instanceof TreeNode) || !(b instanceof TreeNode)) {
					return false;
				}
				URI uri1 = ((TreeNode)a).getURI();
				URI uri2 = ((TreeNode)b).getURI();
				if (uri1 == null || uri2 == null) return false;
				return uri1.equals(uri2);
	        }

	        public int hashCode(Object element) {
	        	// Hashes use the element's own hashCode, not its URI.
	        	return element.hashCode();   
	        }
	    });
	}

	private Object[] getSelectedElements(){
		IStructuredSelection selection = (IStructuredSelection)repositoryTreeViewer.getSelection();
		return selection.toArray();
	}
	
	/**
	 * Selected nodes that are not ResourceNodes are skipped, and an empty selection gives an empty
	 * array.
	 */
	public URI[] getReviewURIs(){
		Object[] elements = getSelectedElements();
		List<URI> list = new ArrayList<URI>();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] instanceof ResourceNode){
				ResourceNode node = (ResourceNode)elements[i];
				list.add(node.getURI());
			}
		}
		URI[] result = new URI[list.size()];
		list.toArray(result);
		return result;
	}
	
	protected void updateRepository(Repository repository) {
		// The root is built from the panel's project rather than from the repository argument, so
		// the tree always shows just that project.
		treeRoot = new RootNode(project);
		repositoryTreeViewer.setInput(treeRoot);
		
		// Old selections are cleared because they belong to the previous tree input.
		selectedNodes.clear();
		updateResourceName();
		updateFolderMap(repository);

	}
	
	protected void treeSelectionChanged(SelectionChangedEvent e) {
		Object[] elements = getSelectedElements();
		// An empty selection disables OK, and so does a single non-resource element among several
		// selected ones.
		boolean enable = (elements.length == 0)?false:true;
		for (int i = 0; i < elements.length; i++) {
			if (!(elements[i] instanceof ResourceNode)){
				enable = false;	
				break;
			}
		}
		dialog.updateOKButtonState(enable);
	}
	
	protected class ReviewProjectNode extends ProjectNode {
		
		protected ReviewProjectNode(Project project){
			// No parent node; the node is identified by the project's URL and the project MIME
			// type.
			super(null, project.getURL(), MimeTypeRegistry.PROJECT.getMimeType());
		}
		
	}
	
	/**
	 * Invisible root with no image, an empty label and exactly one child, the project node.
	 */
	protected class RootNode extends FolderNode {

		private Project project;
		
		public RootNode(Project project) {
			super(null, project.getRepository().getUrl());
			this.project = project;
		}
		
		/**
		 * Reports true only once the inherited children field has been set.
		 */
		public boolean childrenRetrieved() {
	        if (children != null) {
	            return true;
	        } else {
	            return false;
	        }
	     }

	     protected TreeNode[] getChildren() {
	         return new TreeNode[] { new ReviewProjectNode(project) };
	     }

	     protected Image getImage() {
	        return null;
	     }

	     protected String getLabel() {
	         return new String();
	     }
		
		public boolean hasChildren() {
			return true;
		}
	}
	
}
