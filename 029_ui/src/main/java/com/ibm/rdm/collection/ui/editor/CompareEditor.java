/*
 * Read-only editor that compares two versions of a collection on a single ComparePage. init takes
 * a PathEditorInput whose data is an Object array holding, in order, the two selected indices, the
 * revision entries, the snapshot names and the added, removed, modified and other change lists. It
 * copies these into protected fields and derives the collection URI and repository from the input
 * URI. createPartControl builds the page, and dispose releases the page and then the local
 * resource manager.
 */
package com.ibm.rdm.collection.ui.editor;

import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.actions.CompareCollectionAction;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.utils.PathEditorInput;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

public class CompareEditor extends EditorPart {
	
	public static final String ID = "com.ibm.rdm.collection.ui.editor.CompareEditor";  //$NON-NLS-1$
	
	/**
	 * Owns the images and colours allocated through getResourceManager; disposed in dispose, so
	 * nothing taken from it may outlive the editor.
	 */
	private ResourceManager localResourceManager = new LocalResourceManager(JFaceResources.getResources());
	private CompareEditorContents currentContents;
	protected int firstIndex;
	protected int secondIndex;
	protected List<Entry> revisionEntries;
	protected List<String> snapshotNames;
	protected List<CompareCollectionAction.ChangeEntry> addedList;
	protected List<CompareCollectionAction.ChangeEntry> removedList;
	protected List<CompareCollectionAction.ChangeEntry> modifiedList;
	protected List<CompareCollectionAction.ChangeEntry> otherList;
	private Repository repo;
	protected URI resourceUri;

	/**
	 * Lets dispose and setFocus reach the page without depending on its concrete type.
	 */
	interface CompareEditorContents {

		void dispose();

		void setFocus();

	}

	/**
	* Disposes the page contents and the resource manager.
	*/
	@Override
	public void dispose() {	
		// Null when createPartControl never ran.
		if(currentContents != null) {
			currentContents.dispose();
		}
		localResourceManager.dispose();
		
		super.dispose();
	}

	ResourceManager getResourceManager() {
		return localResourceManager;
	}

	public void doSave(IProgressMonitor monitor) {
		// nop for single page editor
	}

	public void doSaveAs() {
		// nop for single page editor
	}

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		PathEditorInput editorinput = (PathEditorInput) input;
		// The input is rewrapped in a CompareEditorInput, which has no persistable form, keeping
		// the caller's data.
		CompareEditorInput newinput = new CompareEditorInput(editorinput.getURI());
		newinput.setData(editorinput.getData());
		setSite(site);
		setInput(newinput);

		// Extract the revision entries and the snapshots names from the input data.
		Object[] data = (Object[]) newinput.getData();
		// Unchecked casts: data must be an Object[] of at least eight elements with Integers at
		// indices 0 and 1, or init ends with a ClassCastException or
		// ArrayIndexOutOfBoundsException.
		firstIndex = (Integer) data[0];
		secondIndex = (Integer) data[1];
		revisionEntries = (List<Entry>) data[2];
		snapshotNames = (List<String>) data[3];
		
		// lists of the artifact differences (ChangeEntry lists)
		addedList = (List<CompareCollectionAction.ChangeEntry>) data[4];
		removedList = (List<CompareCollectionAction.ChangeEntry>) data[5];
		modifiedList = (List<CompareCollectionAction.ChangeEntry>) data[6];
		otherList = (List<CompareCollectionAction.ChangeEntry>) data[7];

		// Extract the collection URI and the repository
		URI uri = ((URIEditorInput)input).getURI();
		String str = uri.toString();
		// Keeps the text before the first '?', so base?query gives base; the input URI must
		// contain a '?'.
		resourceUri = URI.createURI(str.substring(0, str.indexOf('?')));
		// The repository is looked up with the full URI, query included.
		repo = RepositoryList.getInstance().findRepository(uri.toString());
	}

	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void createPartControl(Composite parent) {
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		parent.setLayout(gl);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Created after init has filled the fields.
		currentContents = new ComparePage(parent, this);

		refreshTabTitle();
		setTitleToolTip(CollectionUIMessages.Compare_Collection_Versions);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, RDMUIExplorerPlugin.getPluginId() + ".home0100");  //$NON-NLS-1$
	}

	public void refreshTabTitle() {
		setPartName(CollectionUIMessages.Compare_Versions);
	}

	public String getTitleToolTip() {
		return CollectionUIMessages.Compare_Versions;
	}

	public Repository getRepository() { 
		return repo; 
	}

	public URI getResourceUri() {
		return resourceUri;
	}

	public void setFocus() {
		currentContents.setFocus();
	}
}
