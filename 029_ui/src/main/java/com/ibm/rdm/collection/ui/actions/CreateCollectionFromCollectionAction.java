/*
 * Opens the new-collection wizard prefilled with a copy of the collection shown in the part. run
 * first offers to save unsaved editor changes, then turns each artifact into a repository entry
 * and passes them, with the source collection's URI, its name and any project snapshot, to the
 * wizard. Enablement requires a non-revision resource URL, a collection in the part and save
 * permission in the project resolved at construction.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.Icons;
import com.ibm.rdm.collection.ui.editor.CollectionRootContext;
import com.ibm.rdm.collection.ui.wizards.NewCollectionWizard;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.gef.contexts.RootContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;

public class CreateCollectionFromCollectionAction extends
		WorkbenchPartAction {

	/** action id */
	public static final String ID = "com.ibm.rdm.collection.ui.actions.CreateCollectionFromCollectionAction"; //$NON-NLS-1$
	
	/**
	 * Resolved once from the part's Resource URL in the constructor; it stays null when there is
	 * no resource or URL.
	 */
	private Project project;

	/**
	 * Constructor
	 * 
	 * @param part - workbench part
	 */
	public CreateCollectionFromCollectionAction(IWorkbenchPart part) {
		super(part);
		setId(ID);
		setProject(part);
		setText(CollectionUIMessages.CreateCollectionFromCollectionAction_CreateCollectionCopy);
		setImageDescriptor(Icons.COLLECTION);
	}

	protected boolean calculateEnabled() {
	    URL url = getURL();
	    // A URL that ResourceUtil reports as a revision disables the action, as does a part with
	    // no collection.
	    if (url != null && !ResourceUtil.isRevision(url.toString())) {
	        if(getCollection()!=null)
	        	return ProjectUtil.getInstance().hasPermission("com.ibm.rrs.saveResource",project);
	    }
		return false;
	}
	
	protected URL getURL() {
        if (getResource() != null) 
            return getResource().getURL();
        return null;
    }
    
    private Resource getResource() {
        IWorkbenchPart part = getWorkbenchPart();
        return part.getAdapter(Resource.class);
    }
	
	private ArtifactCollection getCollection() {
		CollectionRootContext context = getRootContext();
		if (context != null)
			return context.getCollection();
		
		return null;
	}
	
	
	public void run() {


		
		// Becomes false only when the unsaved-changes prompt is cancelled, which skips the wizard.
		boolean ok=true;
        CollectionRootContext context = getRootContext();
		if (context.getEditor().isDirty()) {

            String[] buttons = { CollectionUIMessages.UnsavedChangesDialog_Save, CollectionUIMessages.UnsavedChangesDialog_DoNotSave, CollectionUIMessages.UnsavedChangesDialog_Cancel };
            MessageDialog saveDialog = new MessageDialog(getWorkbenchPart().getSite().getShell(), CollectionUIMessages.UnsavedChangesDialog_UnsavedChanges, null, CollectionUIMessages.UnsavedChangesDialog_Message, MessageDialog.NONE, buttons, 0);
	
            int result = saveDialog.open();
            
            // Button indexes follow the buttons array: 0 saves first, 1 continues without saving,
            // 2 or -1 (dialog closed, for example with ESC) cancel.
            if (result == 0)
                context.getEditor().doSave(new NullProgressMonitor());
            else if(result== 2 ||result==-1){
            	//user pressed ESC or Cancel
                ok=false;
            }
            
		}
		 if(ok){
			
			IStructuredSelection selection;
		
			// An empty collection seeds the wizard with the workbench part itself instead of
			// entries.
			if(getCollection().getArtifacts().size()>0){
				selection = new StructuredSelection(getArtifactsInCollection());
			}else{
				selection = new StructuredSelection(getWorkbenchPart());
			}
			
			NewCollectionWizard wizard = new NewCollectionWizard();
			
			Artifact collectionProjectSnapshot = getCollection().getProjectSnapshot();
			// With a snapshot, its URI is passed as an extra leading argument; both branches pass
			// the collection's own URL as an EMF URI and the resource name.
			if(collectionProjectSnapshot!=null)
				wizard.init(getWorkbenchPart().getSite().getWorkbenchWindow().getWorkbench(), selection, 
					collectionProjectSnapshot.getUri(), org.eclipse.emf.common.util.URI.createURI(getURL().toString()),  getResource().getName());
			else
				wizard.init(getWorkbenchPart().getSite().getWorkbenchWindow().getWorkbench(), selection, 
						org.eclipse.emf.common.util.URI.createURI(getURL().toString()),  getResource().getName());
				
			WizardDialog dialog = new WizardDialog(getWorkbenchPart().getSite().getShell(), wizard);
			dialog.open();
		}
	}

	/**
	 * Returns the root context of this action's workbenchpart, null otherwise
	 */
	private CollectionRootContext getRootContext(){
		// The cast assumes any RootContext adapter of this part is a CollectionRootContext.
		return (CollectionRootContext) getWorkbenchPart().getAdapter(RootContext.class);
	}
	
	/**
	 * Each artifact is fetched by its URI with the revision stripped, for URL and content type
	 * only, then the entry's URL property is overwritten with the full artifact URI so the
	 * revision is kept. An artifact whose URI is not a valid URL is logged and left out, so the
	 * list can be shorter than the collection.
	 */
	private List<Entry> getArtifactsInCollection() {
		List<Entry> list = new LinkedList<Entry>();
		Iterator iter = getCollection().getArtifacts().iterator();
		while (iter.hasNext()) {
			Artifact a = (Artifact)iter.next();
			org.eclipse.emf.common.util.URI artifactURI;
			try {
				artifactURI = a.getUri();
				Entry entry = FetchProperties.fetch(
						new URL(ResourceUtil.getUriWithoutRevision(a.getUri().toString())),
						null,
						new QueryProperty[] {ResourceProperties.URL, ResourceProperties.CONTENT_TYPE});
				entry.setProperty(ResourceProperties.URL, java.net.URI.create(artifactURI.toString()), true);
				list.add(entry);
			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.collection.ui", e); //$NON-NLS-1$
			}
		}
		return list;
	}
    
    private void setProject( IWorkbenchPart part )
    {
        Resource resource = part.getAdapter( Resource.class );
        if (resource != null)
        {
            URL url = resource.getURL();
            if (url != null)
                project = ProjectUtil.getInstance().getProject( url).getJFSProject();
        }
    }

}
