/*
 * Builds a review from settings passed in through the setters, saves it, and notifies resource
 * listeners of the new review. Callers set name, description, formality, artifacts and an optional
 * collection, then hand the operation to a runnable context, which calls run. run starts the
 * progress task and calls createModel, which fills the ReviewInfo and calls setCollectionInReview
 * when a collection is set. After the save, the review's URI is read back into the uri field,
 * which getResult returns; this replaces any value given to setURI.
 */
package com.ibm.rdm.review.ui.wizards;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.review.ReviewEvent;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ReviewInfo;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.util.ReviewRevisionsUtil;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CreateReviewOperation  implements IRunnableWithProgress { 

	private Project project;
	private String uri;
	protected String name = null;
	protected IProgressMonitor monitor;
	private String description;
	private List<URL> artifactsToReview = new ArrayList<URL>();
	private boolean formal;
	private ArtifactCollection collection;

	public CreateReviewOperation(Project project) { 
		this.project = project;
	} 
	
	/**
	 * Get the maximum number of units that are of work that is to be performed.
	 * 
	 * @return an estimate of the number of iterations to get through this operation
	 */
	private int getTotalWork() {
		// The estimate goes up by one when a collection is set, because setCollectionInReview
		// reports progress of its own after the artifact step.
		if(collection == null) return 2;
		else return 3;
	}
	
	public String getTitle() {
		return Messages.CreateReviewOperation_Create_A_Review;
	}	
	
	public void setDescription(String description) { 
		this.description = description;
	}
	
	public void addArtifact(URL urlToAdd) { 
		artifactsToReview.add(urlToAdd);
	}
	
	public void setFormal(boolean formal) { 
		this.formal = formal;
	}
	
	public void setCollection(ArtifactCollection collection) {
		this.collection = collection;
	}

	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		
		// The monitor is kept in a field because setCollectionInReview reads it from there rather
		// than taking it as a parameter.
		this.monitor = monitor;
		if (monitor != null)
			monitor.beginTask(Messages.CreateReviewOperation_Create_Review, getTotalWork());
		
		try {			
			ClientSideReview rev = createModel(monitor);
			rev.save();
			// The URI only exists once save has run, so it is read afterwards and used both for
			// the listener event and as the operation's result.
			uri = rev.getReviewInfo().getURI();
			ResourceChangeNotifier.getInstance().notifyListeners(new ReviewEvent(new URL(uri),"",2)); //$NON-NLS-1$  
		}
		catch (Exception e) {
			// Any failure is wrapped here as the runnable contract requires, including a malformed
			// URL built from the saved URI; the review may already be saved when the notify step
			// fails.
			throw new InvocationTargetException(e); 
		}
	} 	

	protected ClientSideReview createModel(IProgressMonitor monitor) { 
		
		monitor.setTaskName(Messages.CreateReviewOperation_Populating_Review);
		
		// The review is built with a null first argument and the project's JFS project; all later
		// fields are set on its ReviewInfo.
		ClientSideReview rev = new ClientSideReview(null, project.getJFSProject());
		ReviewInfo reviewInfo = rev.getReviewInfo();
		reviewInfo.setName(name);
		reviewInfo.setDescription(description);	
		// The owner is the user id of the project's repository connection, not a value chosen on
		// the page.
		reviewInfo.setOwner(project.getRepository().getUserId());
		
		GregorianCalendar calendar = new GregorianCalendar();
	    // add() carries into the year, so late in December the due date falls in January of the
	    // next year, a week ahead.
	    calendar.add(Calendar.DAY_OF_YEAR, 7);
	    reviewInfo.setDueDate(calendar.getTime());
		
		reviewInfo.setFormal(formal);
		
		// URLs are processed in the order they were added, and duplicates are not filtered out. A
		// URL whose current entry cannot be found is skipped without any error.
		for (URL artifactToReview : artifactsToReview) {
			
			Entry entry = ReviewRevisionsUtil.getCurrentEntry(artifactToReview);
			
			if (entry != null) {
				ArtifactInfo artifactInfo = new ArtifactInfo(rev);
				artifactInfo.setURI(artifactToReview.toString());
				
				// The entry's MIME type decides two things: collections are left out, and wrapper
				// entries are replaced by the MIME_TYPE property they carry.
				String contentType = entry.getMimeType();
				
				if (!MimeTypeRegistry.COLLECTION.getMimeType().equals(contentType)) { // Do not add collections as reviewable artifacts
					
					if (MimeTypeRegistry.WRAPPER.getMimeType().equals(contentType)) contentType = entry.getProperty(ResourceProperties.MIME_TYPE); // Wrapped artifacts report the content type they wrap
			        artifactInfo.setContentType(contentType);
					
					artifactInfo.setLastModifiedBy(entry.getLastModifiedBy());
					artifactInfo.setLastModifiedDate(entry.getLastModifiedDate());
					artifactInfo.setName(entry.getShortName());
					reviewInfo.addArtifact(artifactInfo);
				}
			}
		}		
		// One work unit covers populating the review and all of its artifacts, however many
		// artifacts there are.
		monitor.worked(1);
		
		if (collection != null) setCollectionInReview(rev);
		
		return rev;
	}

	/**
	 * The snapshot date is recorded only when the review is formal, the collection has a project
	 * snapshot and a baseline entry is found for it. The collection's URI and name are recorded in
	 * every case.
	 */
	private void setCollectionInReview(ClientSideReview rev) {

		monitor.setTaskName(Messages.CreateReviewOperation_Setting_Collection);
		
		Artifact projectSnapshot = collection.getProjectSnapshot();

		if (projectSnapshot != null && formal) { // A formal review on a collection that has a snapshot has these properties set
			monitor.subTask(Messages.CreateReviewOperation_Getting_Project_Snapshot);
			URI projectSnapshotURI = projectSnapshot.getUri();
			BaselineEntry baselineEntry = BaselineUtil.getBaselineEntry(project.getJFSProject(), projectSnapshotURI.toString());

			// When no baseline entry is found, the snapshot date stays unset, but the work unit is
			// still reported below.
			if (baselineEntry != null) {
				Date snapshotDate = baselineEntry.getCreatedDate();
				rev.getReviewInfo().setCollectionSnapshotDate(snapshotDate);				
			}
			monitor.worked(1);
		}

		// The collection URI comes from its EMF resource, so the collection must already belong to
		// a resource when this runs.
		String collURI = collection.eResource().getURI().toString();
		rev.getReviewInfo().setCollection(collURI);
		rev.getReviewInfo().setCollectionName(collection.getName());
		monitor.worked(1);
	}

	public void setURI(String uri) {
		this.uri = uri;
	}
	
	public void setName(String name) { 
		this.name = name;
	}
	
	public String getResult() { 
		return uri;
	}
}
