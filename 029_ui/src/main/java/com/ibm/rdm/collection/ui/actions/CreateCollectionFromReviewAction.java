/*
 * Opens the new-collection wizard seeded with the artifacts of a review shown in the part. The
 * constructor records the review URL and project; enablement loads and caches the review, while
 * run loads it again to collect its artifacts as repository entries and to pick the date handed to
 * the wizard. Enablement requires a non-revision review URL and a review the server returns.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.Icons;
import com.ibm.rdm.collection.ui.wizards.NewCollectionWizard;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.util.ReviewServerUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;

public class CreateCollectionFromReviewAction extends WorkbenchPartAction {

	/** action id */
	public static final String ID = "com.ibm.rdm.collection.ui.actions.CreateCollectionFromReviewAction"; //$NON-NLS-1$
	/**
	 * Filled by the first enablement check that finds it null; run does not read it.
	 */
	private ClientSideReview cachedReview;
	private URL reviewURL;
	private Project project;
	

	/**
	 * Constructor
	 * 
	 * @param part - workbench part
	 */
	public CreateCollectionFromReviewAction(IWorkbenchPart part) {
		super(part);
		setId(ID);
		setText(CollectionUIMessages.CreateCollectionFromReviewAction_CreateCollection);
		setImageDescriptor(Icons.COLLECTION);
		// Captured once at construction; the project is resolved only when this URL exists, so
		// otherwise project stays null and the action is disabled.
		reviewURL = getURL();
		if (reviewURL != null)
			project = ProjectUtil.getInstance().getProject(reviewURL).getJFSProject();
	}

	protected boolean calculateEnabled() {
	    if (reviewURL != null && !ResourceUtil.isRevision(reviewURL.toString()))
	        if(getCachedReview() != null)
	        	return true;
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
	
	/**
	 * A null result is not cached, so each later call asks the server again until a review is
	 * found.
	 */
	private ClientSideReview getCachedReview() {
		if(cachedReview == null){
			cachedReview = getReview();
		}
		return cachedReview;
	}
	
	/**
	 * Asks the server every time, with no caching.
	 */
	private ClientSideReview getReview(){
		return ReviewServerUtil.getReview(project, reviewURL.toString());
	}
	
	
	public void run() {
		List<Entry> list = getArtifactEntries();
		
		IStructuredSelection selection;
		// A review with no usable artifacts seeds the wizard with the workbench part instead.
		if(list.size() > 0){
			selection = new StructuredSelection(list);
		}else{
			selection = new StructuredSelection(getWorkbenchPart());
		}
		
		NewCollectionWizard wizard = new NewCollectionWizard();
		ClientSideReview review = getReview();
		// Date fallback order: the review's collection snapshot date, else its start timestamp,
		// else its creation date.
		Date reviewCollectionDate = review.getReviewInfo().getCollectionSnapshotDate();
		if(reviewCollectionDate == null){	
			if(review.getStartTimestamp() != null){
				reviewCollectionDate = review.getStartTimestamp();
			}else{
				reviewCollectionDate = review.getReviewInfo().getCreatedDate();
			}
		}
		wizard.init(getWorkbenchPart().getSite().getWorkbenchWindow().getWorkbench(), selection, 
				org.eclipse.emf.common.util.URI.createURI(getURL().toString()), 
				getResource().getName(), reviewCollectionDate);
		WizardDialog dialog = new WizardDialog(getWorkbenchPart().getSite().getShell(), wizard);
		dialog.open();
	}
	
	/**
	 * Each review artifact URI is fetched with its revision stripped, for URL and content type
	 * only, and the entry's URL property is then reset to the full URI so the revision survives.
	 * URIs that are not valid URLs are logged and skipped, and the review is loaded from the
	 * server once more here.
	 */
	private List<Entry> getArtifactEntries() {
		List<Entry> list = new LinkedList<Entry>();
		List<ArtifactInfo> artifacts = getReview().getReviewInfo().getArtifacts();

		for (int i = 0; i < artifacts.size(); i++) {
			try {
				org.eclipse.emf.common.util.URI artifactURI = org.eclipse.emf.common.util.URI.createURI(artifacts.get(i).getURI());
				Entry entry = FetchProperties.fetch(
						new URL(ResourceUtil.getUriWithoutRevision(artifactURI.toString())),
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
	
}
